package com.peldatia.android.appcataloglibrary;

public final class R {
    public static final class anim {
        public static final int slide_bottom_to_top_a=0x7f040001;
        public static final int slide_bottom_to_top_b=0x7f040002;
        public static final int slide_left_to_right_a=0x7f040003;
        public static final int slide_left_to_right_b=0x7f040004;
        public static final int slide_right_to_left_a=0x7f040005;
        public static final int slide_right_to_left_b=0x7f040006;
        public static final int slide_top_to_bottom_a=0x7f040007;
        public static final int slide_top_to_bottom_b=0x7f040008;
    }
    public static final class attr {
        public static final int image_type=0x7f010000;
    }
    public static final class drawable {
        public static final int bg_title=0x7f02007d;
        public static final int btn_back_p=0x7f020087;
        public static final int btn_blue_n=0x7f020088;
        public static final int btn_blue_p=0x7f020089;
        public static final int btn_catalogue2_n=0x7f02008a;
        public static final int btn_catalogue2_p=0x7f02008b;
        public static final int btn_catalogue_n_gray=0x7f02008d;
        public static final int btn_catalogue_p_gray=0x7f02008f;
        public static final int btn_cataloguenew_n=0x7f020090;
        public static final int btn_cataloguenew_n_gray=0x7f020091;
        public static final int btn_cataloguenew_p=0x7f020092;
        public static final int btn_cataloguenew_p_gray=0x7f020093;
        public static final int btn_green_n=0x7f0200a2;
        public static final int btn_green_p=0x7f0200a3;
        public static final int btn_grey_n=0x7f0200a4;
        public static final int btn_grey_p=0x7f0200a5;
        public static final int btn_yellow_n=0x7f0200bc;
        public static final int btn_yellow_p=0x7f0200bd;
        public static final int ic_launcher=0x7f0200be;
        public static final int ico_back=0x7f0200bf;
        public static final int ico_catalogue=0x7f0200c2;
        public static final int ico_event=0x7f0200cc;
        public static final int ico_hot=0x7f0200cf;
        public static final int ico_new=0x7f0200d6;
        public static final int ico_neworange=0x7f0200d7;
        public static final int ico_unable=0x7f0200e4;
        public static final int ico_unablegrey=0x7f0200e5;
        public static final int ico_upgrade=0x7f0200e6;
        public static final int no_icon=0x7f0200f2;
        public static final int selector_btn_back_black=0x7f0200f6;
        public static final int selector_btn_blue=0x7f0200f7;
        public static final int selector_btn_catalog=0x7f0200f8;
        public static final int selector_btn_catalog_gray=0x7f0200f9;
        public static final int selector_btn_catalog_new=0x7f0200fa;
        public static final int selector_btn_catalog_new_gray=0x7f0200fb;
        public static final int selector_btn_green=0x7f0200ff;
        public static final int selector_btn_grey=0x7f020100;
        public static final int selector_btn_yellow=0x7f02010b;
    }
    public static final class id {
        public static final int btn_back=0x7f0a0046;
        public static final int item_badge=0x7f0a007b;
        public static final int item_btn_event=0x7f0a007d;
        public static final int item_btn_func=0x7f0a007e;
        public static final int item_icon=0x7f0a007a;
        public static final int item_text_desc=0x7f0a007f;
        public static final int item_text_title=0x7f0a007c;
        public static final int layout_fail=0x7f0a0048;
        public static final int layout_title_bar=0x7f0a0045;
        public static final int list_view=0x7f0a0047;
    }
    public static final class integer {
        public static final int animation_delay=0x7f090000;
    }
    public static final class layout {
        public static final int activity_inven_main=0x7f03001b;
        public static final int item_app=0x7f03002b;
    }
    public static final class string {
        public static final int cancel_msg=0x7f070008;
        public static final int cannot_install_msg=0x7f07000c;
        public static final int err_msg_1=0x7f070009;
        public static final int err_msg_2=0x7f07000a;
        public static final int err_msg_3=0x7f07000b;
        public static final int inventory_name=0x7f070006;
        public static final int list_btn_cannot_install=0x7f070012;
        public static final int list_btn_event=0x7f07000d;
        public static final int list_btn_home=0x7f07000e;
        public static final int list_btn_install=0x7f070011;
        public static final int list_btn_run=0x7f070010;
        public static final int list_btn_update=0x7f07000f;
        public static final int loading_msg=0x7f070007;
        public static final int title_activity_install_receiver=0x7f070013;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080001;
        public static final int AppTheme=0x7f080002;

    }
    public static final class styleable {
        public static final int[] CatalogButton={
			0x7f010000
		};
        public static final int CatalogButton_image_type=0;
    }
}
