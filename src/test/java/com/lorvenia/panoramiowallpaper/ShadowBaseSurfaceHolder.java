package com.lorvenia.panoramiowallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: Robolectric attaches no window to a wallpaper engine, so its surface holder has no
 * surface. This shadow gives it a display-sized bitmap to draw on, and setType asks for no new surface.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder {
	/** The last frame the engine drew. */
	static Bitmap screen;

	@Implementation
	protected Canvas lockCanvas() {
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		return new Canvas(screen);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
	}

	@Implementation
	protected void setType(int type) {
	}
}
