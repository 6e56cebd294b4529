/*
 * Runs the real wallpaper engine under Robolectric on a 360x640 dp xxhdpi screen, which is
 * 1080x1920 px, and checks what it draws and how it steps through its fade states.
 * ShadowBaseSurfaceHolder gives the engine a bitmap to draw on, read back through its static
 * screen field. setUp serves one red photo near LATITUDE, LONGITUDE, makes a fresh source and sets
 * a last known location. Each test starts the engine with startAndFetch and then advances the main
 * looper 40 ms per frame. The engine's private currentState is compared by its toString name.
 */
package com.lorvenia.panoramiowallpaper;

import static com.lorvenia.panoramiowallpaper.PanoramioSourceTest.LATITUDE;
import static com.lorvenia.panoramiowallpaper.PanoramioSourceTest.LONGITUDE;
import static com.lorvenia.panoramiowallpaper.PanoramioSourceTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.PhotoService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ShadowBaseSurfaceHolder.class)
public class PanoramioWallpaperEngineTest {
	Context app;
	PhotoService service;
	PanoramioSource source;
	WallpaperService.Engine engine;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		service = PanoramioSourceTest.startPhotoService(app, Files.createTempDirectory("photos").toFile(),
				new Object[] {3, "Charles Bridge", Color.RED, LATITUDE + 0.001, LONGITUDE});
		source = PanoramioSourceTest.newSource(app);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(locationManager.getBestProvider(new Criteria(), false),
				PanoramioSourceTest.location(LATITUDE, LONGITUDE));
	}

	@After
	public void tearDown() throws Exception {
		// engine is assigned only in startAndFetch, which every test calls.
		engine.onDestroy();
		service.stop();
	}

	/** Starts the wallpaper as the host does and lets the engine's own timer fetch the first photo. */
	void startAndFetch() throws Exception {
		engine = Robolectric.setupService(PanoramioWallpaperService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onSurfaceCreated(holder);
		// The size matches the display metrics from the qualifiers, so the surface and the
		// shadow's bitmap agree.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		// The engine's Timer fetches on its own thread, so idling the looper does not help; this
		// waits up to 300 × 100 ms = 30 s of real time.
		for (int i = 0; i < 300 && !source.isHasNewImage(); i++)
			Thread.sleep(100);
		assertTrue("the timer fetched a photo", source.isHasNewImage());
	}

	String state() throws Exception {
		Field state = engine.getClass().getDeclaredField("currentState");
		state.setAccessible(true);
		return state.get(engine).toString();
	}

	void frames(int count) {
		// At 40 ms a frame, 25 frames are 1 s and 250 frames are 10 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40 * count));
	}

	@Test
	public void drawsTheFetchedPhotoInItsFrameWithItsCaption() throws Exception {
		startAndFetch();
		frames(25);
		assertEquals("Shown", state());

		assertColor(0xFF2E3A4A, ShadowBaseSurfaceHolder.screen.getPixel(5, 5));
		// Integer division gives 765 / 8 = 95.
		int overlayAlpha = 3 * 255 / 8;
		// Red blended with the overlay colour 0x704214 at alpha 95: red (255 × 160 + 112 × 95) /
		// 255 = 201, green 66 × 95 / 255 = 24, blue 20 × 95 / 255 = 7.
		assertColor(Color.rgb((255 * (255 - overlayAlpha) + 0x70 * overlayAlpha) / 255, 0x42 * overlayAlpha / 255, 0x14 * overlayAlpha / 255),
				ShadowBaseSurfaceHolder.screen.getPixel(540, 960));
		assertColor(0xFFFFF3B0, ShadowBaseSurfaceHolder.screen.getPixel(540, 1615));
	}

	@Test
	public void fadesAShownPhotoOutWhenANewerOneIsReady() throws Exception {
		// With old_photo_look off, the centre ends plain red; the previous test leaves the setting
		// unset and expects the blended colour.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("old_photo_look", false).commit();
		startAndFetch();
		frames(25);
		assertEquals("Shown", state());
		frames(250);
		assertEquals("a shown photo holds", "Shown", state());

		// Calling refreshImage directly marks a newer photo as ready without waiting for the
		// timer.
		source.refreshImage();
		frames(250);
		assertEquals("the redraw 10 s later starts hiding", "Hiding", state());
		// Hiding lasts under 18 frames (720 ms), and Showing lasts under 17 more (680 ms).
		frames(18);
		assertEquals("Showing", state());
		frames(17);
		assertEquals("Shown", state());
		assertColor(Color.RED, ShadowBaseSurfaceHolder.screen.getPixel(540, 960));
	}
}
