package com.belralix.app;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int forward=0x7f020001;
        public static final int home=0x7f020002;
        public static final int hot=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int loding=0x7f020005;
        public static final int menus=0x7f020006;
        public static final int reload=0x7f020007;
        public static final int splash=0x7f020008;
        public static final int taobao=0x7f020009;
        public static final int tuancu=0x7f02000a;
        public static final int tuancuback=0x7f02000b;
        public static final int vip=0x7f02000c;
    }
    public static final class id {
        public static final int action_settings=0x7f080011;
        public static final int back_btn=0x7f08000a;
        public static final int bfr_btns=0x7f080008;
        public static final int forward_btn=0x7f08000b;
        public static final int go_about=0x7f080014;
        public static final int go_exit=0x7f080013;
        public static final int go_index=0x7f080012;
        public static final int go_left=0x7f080000;
        public static final int go_reload=0x7f080005;
        public static final int go_taobao0=0x7f080003;
        public static final int go_tuancu=0x7f080001;
        public static final int go_tuancu0=0x7f080002;
        public static final int home_btn=0x7f08000d;
        public static final int menu_btn=0x7f080006;
        public static final int reload_btn=0x7f08000c;
        public static final int text_about=0x7f080010;
        public static final int text_exit=0x7f08000f;
        public static final int text_index=0x7f08000e;
        public static final int title_text=0x7f080004;
        public static final int webview=0x7f080007;
        public static final int webview2=0x7f080009;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int popupwindowmenu=0x7f030001;
        public static final int splash=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int about_text=0x7f050005;
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int exit_text=0x7f050004;
        public static final int hello_world=0x7f050002;
        public static final int index_text=0x7f050003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
