/*
 * Checks the manifest's wallpaper declaration end to end: exactly one service in this package
 * answers WallpaperService.SERVICE_INTERFACE, guarded by BIND_WALLPAPER and pointing at
 * R.xml.wallpaper. WallpaperInfo parses that resource, its description is compared with app_desc,
 * and the class it names is started to check that it makes a PanoramioWallpaperEngine. The last
 * step checks that onDestroy cancels the engine's Timer.
 */
package com.lorvenia.panoramiowallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanoramioWallpaperServiceTest {

	/** The service that the manifest declares for the wallpaper action, as the wallpaper picker finds it. */
	static List<ResolveInfo> wallpaperServices(Context app) {
		// Without GET_META_DATA the resolved serviceInfo carries no metaData; setPackage limits
		// the query to this app.
		return app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
	}

	@Test
	public void theManifestsWallpaperServiceStartsAndMakesItsEngine() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = wallpaperServices(app);
		assertEquals(1, found.size());
		assertEquals("android.permission.BIND_WALLPAPER", found.get(0).serviceInfo.permission);
		assertEquals(R.xml.wallpaper, found.get(0).serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
		WallpaperInfo info = new WallpaperInfo(app, found.get(0));
		assertEquals(app.getString(R.string.app_desc), info.loadDescription(app.getPackageManager()).toString());

		@SuppressWarnings("unchecked")
		Class<? extends WallpaperService> serviceClass = (Class<? extends WallpaperService>) Class.forName(info.getServiceName());
		WallpaperService.Engine engine = Robolectric.setupService(serviceClass).onCreateEngine();
		assertTrue(engine.getClass().getName().endsWith("PanoramioWallpaperEngine"));

		// Destroying the engine ends its photo timer.
		engine.onDestroy();
		Field timer = engine.getClass().getDeclaredField("timer");
		timer.setAccessible(true);
		// java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
		// the empty task never runs.
		try {
			((Timer) timer.get(engine)).schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the timer still runs");
		} catch (IllegalStateException expected) {
		}
	}
}
