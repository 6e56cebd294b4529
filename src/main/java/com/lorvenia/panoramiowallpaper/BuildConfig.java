package com.lorvenia.panoramiowallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
