package com.lorvenia.panoramiowallpaper;

public final class R {
    public static final class array {
        public static final int pref_change_photo_period_titles=0x7f050000;
        public static final int pref_sync_change_photo_period_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int caption=0x7f020001;
        public static final int frame=0x7f020002;
        public static final int gm1=0x7f020003;
        public static final int gm2=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int picker_background=0x7f020006;
    }
    public static final class string {
        public static final int app_desc=0x7f040001;
        public static final int app_name=0x7f040000;
        public static final int pref_description_old_photo_look=0x7f040004;
        public static final int pref_title_change_photo_period=0x7f040005;
        public static final int pref_title_old_photo_look=0x7f040003;
        public static final int pref_title_refresh_location_period=0x7f040006;
        public static final int title_activity_settings=0x7f040002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class xml {
        public static final int prefs=0x7f030000;
        public static final int wallpaper=0x7f030001;
    }
}
