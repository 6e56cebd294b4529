/*
 * Tests PanoramioSource against a local HTTP photo service (stubs.PhotoService) that serves JPEGs
 * written for each test. setUp makes two solid-colour photos, one 0.001° north of LATITUDE,
 * LONGITUDE and one a full degree north, starts the service and stores its URL in the
 * photo_service_url preference; tearDown stops it. Each test gets a fresh source from newSource,
 * sets or simulates a location, calls refreshImage and reads back the image, caption and flags.
 * Private fields are reached by reflection, so renaming instance or imagesInfo in PanoramioSource
 * breaks these tests.
 */
package com.lorvenia.panoramiowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.PhotoService;

/**
 * Native graphics gives Bitmap encoding, decoding and getPixel real pixel data, which the colour
 * checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanoramioSourceTest {
	static final double LATITUDE = 50.0875, LONGITUDE = 14.4213;

	Context app;
	PhotoService service;
	File photos;

	/** Writes each photo (id, title, colour, latitude, longitude) as a JPEG with an index, starts the stand-in and points the app at it. */
	static PhotoService startPhotoService(Context app, File folder, Object[]... entries) throws Exception {
		// Each line is id, title, latitude, longitude and file, tab-separated: the column order
		// that PhotoService.index reads.
		StringBuilder index = new StringBuilder();
		for (Object[] e : entries) {
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor((Integer) e[2]);
			try (FileOutputStream out = new FileOutputStream(new File(folder, e[0] + ".jpg"))) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
			index.append(e[0]).append('\t').append(e[1]).append('\t').append(e[3]).append('\t').append(e[4]).append('\t').append(e[0]).append(".jpg\n");
		}
		// The index is written after every photo file exists, so the service never lists a photo
		// it cannot find.
		Files.write(new File(folder, "index.txt").toPath(), index.toString().getBytes("UTF-8"));
		// Port 0 lets the system pick a free port; url() reports the port actually bound.
		PhotoService service = new PhotoService(new InetSocketAddress("127.0.0.1", 0), folder);
		// commit writes synchronously, so the source reads this URL on its very next request.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("photo_service_url", service.url()).commit();
		return service;
	}

	/** PanoramioSource is a singleton: each test starts with a new one. */
	static PanoramioSource newSource(Context app) throws Exception {
		// getInstance returns the cached static instance, so clearing it is the only way to drop
		// the previous test's location and photo list.
		Field instance = PanoramioSource.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return PanoramioSource.getInstance(app);
	}

	static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/**
	 * The tests read only whether this is null: null means the source holds no photo list for its
	 * location.
	 */
	static Object imagesInfo(PanoramioSource source) throws Exception {
		Field field = PanoramioSource.class.getDeclaredField("imagesInfo");
		field.setAccessible(true);
		return field.get(source);
	}

	static int centerColor(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static void assertColor(int expected, int actual) {
		// JPEG is lossy, so each channel may differ from the written colour by up to 11.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 12 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		photos = Files.createTempDirectory("photos").toFile();
		service = startPhotoService(app, photos,
				new Object[] {1, "Charles Bridge", Color.RED, LATITUDE + 0.001, LONGITUDE},
				new Object[] {12, "Old Town \"Square\"", Color.BLUE, LATITUDE + 1, LONGITUDE});
	}

	@After
	public void tearDown() {
		service.stop();
	}

	@Test
	public void followsTheLocationWhileActive() throws Exception {
		PanoramioSource source = newSource(app);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(locationManager);
		String provider = locationManager.getBestProvider(new Criteria(), false);
		shadow.setLastKnownLocation(provider, location(LATITUDE, LONGITUDE));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("refresh_location_period", "5").commit();

		source.activate();
		assertEquals(LATITUDE, source.getCurrentLocation().getLatitude(), 1e-9);
		// The interval is 5 × 60 × 1000 = 300000 ms, so refresh_location_period is read in
		// minutes.
		assertEquals(5 * 60 * 1000, shadow.getLocationRequests(provider).get(0).getIntervalMillis());

		source.refreshImage();
		assertNotNull(imagesInfo(source));
		shadow.simulateLocation(location(LATITUDE + 0.008, LONGITUDE));
		// Location callbacks go through the main looper and arrive only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LATITUDE + 0.008, source.getCurrentLocation().getLatitude(), 1e-9);
		assertNotNull("a move of 890 m keeps the photo list", imagesInfo(source));
		// The clock moves forward one refresh period before the larger move, so that move lands in
		// a later update.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		shadow.simulateLocation(location(LATITUDE + 0.02, LONGITUDE));
		shadowOf(Looper.getMainLooper()).idle();
		// A 0.008° move keeps the list, while a 0.02° move five minutes later clears it, so the
		// next refreshImage asks the service again.
		assertNull("a move of 1300 m drops the photo list", imagesInfo(source));

		source.deactivate();
		// deactivate must remove every update request, not only the best provider's.
		assertTrue(shadow.getLocationRequests(provider).isEmpty());

		// With the best provider switched off, updates come from one that is on.
		shadow.setProviderEnabled(provider, false);
		source.activate();
		Location network = location(LATITUDE, LONGITUDE);
		network.setProvider(LocationManager.NETWORK_PROVIDER);
		shadow.simulateLocation(network);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LATITUDE, source.getCurrentLocation().getLatitude(), 1e-9);
	}

	@Test
	public void refreshImageFetchesANearbyPhotoAndCachesIt() throws Exception {
		PanoramioSource source = newSource(app);
		source.setCurrentLocation(location(LATITUDE, LONGITUDE));
		// Photo 12 is cached but lies outside the box: photo 1 must not be taken for it.
		File cache = app.getExternalCacheDir();
		// Moving the file also takes photo 12 off the service folder.
		new File(photos, "12.jpg").renameTo(new File(cache, "12-Old+Town.jpg"));

		source.refreshImage();
		assertTrue(source.isHasNewImage());
		assertEquals("Charles Bridge", source.getCurrentImageCaption());
		assertColor(Color.RED, centerColor(source.getCurrentImage()));
		// Reading the image clears the new-image flag.
		assertFalse(source.isHasNewImage());
		// The cache file is named id-URL-encoded-title.jpg, here 1-Charles+Bridge.jpg.
		assertTrue(new File(cache, "1-" + URLEncoder.encode("Charles Bridge", "UTF-8") + ".jpg").isFile());

		// The service can no longer give the photo: it comes from the cache.
		new File(photos, "1.jpg").delete();
		// A fresh source holds nothing in memory, so the photo can only come from the cache file.
		source = newSource(app);
		source.setCurrentLocation(location(LATITUDE, LONGITUDE));
		source.refreshImage();
		assertTrue(source.isHasNewImage());
		assertEquals("Charles Bridge", source.getCurrentImageCaption());
		assertColor(Color.RED, centerColor(source.getCurrentImage()));
	}

	@Test
	public void aPlaceWithNoPhotosGivesNoImage() throws Exception {
		PanoramioSource source = newSource(app);
		// Negating the latitude puts the search box far south of both photos, so the service
		// reports a count of 0.
		source.setCurrentLocation(location(-LATITUDE, LONGITUDE));
		try {
			source.refreshImage();
			fail("no photo to pick");
		} catch (IllegalArgumentException expected) {
		}
		// The failed refresh leaves the source with no new image and no current image.
		assertFalse(source.isHasNewImage());
		assertNull(source.getCurrentImage());
	}
}
