package com.peldatia.android.library.ui;

public final class R {
    public static final class anim {
        public static final int anim_zoom_in_2 = 2130968576;
    }

    public static final class color {
        public static final int holo_blue = 2131099648;
    }

    public static final class drawable {
        public static final int bg_black = 2130837619;
        public static final int bg_listitem_mytoplist_pressed = 2130837798;
        public static final int bg_listitem_recent_pressed = 2130837797;
        public static final int bg_listitem_search_pressed = 2130837796;
        public static final int btn_mypage_option_menu = 2130837672;
        public static final int btn_top_cancel = 2130837687;
        public static final int btn_top_cancel_normal = 2130837688;
        public static final int btn_top_cancel_press = 2130837689;
        public static final int ic_launcher = 2130837694;
        public static final int transparent = 2130837799;
    }

    public static final class id {
        public static final int LinearLayout_ScrollView = 2131362029;
        public static final int copyright = 2131361912;
        public static final int description = 2131361911;
        public static final int icon = 2131361909;
        public static final int imageView_Cancel = 2131362028;
        public static final int popup_window = 2131362026;
        public static final int textView_Title = 2131362027;
        public static final int title = 2131361910;
    }

    public static final class layout {
        public static final int dodol_apps = 2130903081;
        public static final int popupwindow_moremenu = 2130903096;
        public static final int popupwindow_moremenu_item = 2130903097;
        public static final int popupwindow_share = 2130903098;
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int logHelper_send_email_to_developer = 2131165185;
        public static final int update_content = 2131165186;
        public static final int update_later = 2131165187;
        public static final int update_now = 2131165188;
        public static final int update_title = 2131165189;
    }

    public static final class style {
        public static final int Animation_PopupWindow_2 = 2131230720;
    }
}
