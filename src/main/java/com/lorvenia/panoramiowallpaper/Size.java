package com.lorvenia.panoramiowallpaper;

/**
 * A width and height in pixels, as the wallpaper engine fits photos, the frame and the caption band.
 */
public class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
