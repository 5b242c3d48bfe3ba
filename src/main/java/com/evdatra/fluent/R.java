package com.evdatra.fluent;

/**
 * 资源 ID 常量，对应 res/ 目录下的布局、字符串等资源。
 */
public final class R {

    private R() {}

    /** 布局资源 ID。 */
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
    }

    /** 控件 ID。 */
    public static final class id {
        private id() {}
        public static int btn_back = 2131230821;
        public static int btn_copy = 2131230822;
        public static int btn_login = 2131230823;
        public static int btn_qr_login = 2131230824;
        public static int btn_record = 2131230825;
        public static int btn_save = 2131230826;
        public static int btn_settings = 2131230827;
        public static int et_cloud_api_key = 2131230910;
        public static int et_cloud_asr_model = 2131230911;
        public static int et_cloud_base_url = 2131230912;
        public static int et_cloud_llm_model = 2131230913;
        public static int et_server_url = 2131230914;
        public static int layout_cloud_api = 2131230969;
        public static int layout_fluent_server = 2131230970;
        public static int rb_cloud = 2131231096;
        public static int rb_fluent_server = 2131231097;
        public static int rg_engine = 2131231101;
        public static int tv_result = 2131231218;
        public static int tv_status = 2131231219;
        public static int tv_user = 2131231220;
    }

    /** 样式资源 ID。 */
    public static final class style {
        private style() {}
        public static int Theme_Fluent = 2131821095;
    }

    /** 颜色资源 ID。 */
    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int primary = 2131034865;
        public static int primary_dark = 2131034866;
        public static int surface = 2131034881;
        public static int text_primary = 2131034888;
        public static int text_secondary = 2131034889;
    }

    /** 字符串资源 ID。 */
    public static final class string {
        private string() {}
        public static int app_name = 2131755036;
    }

    /** mipmap 资源 ID。 */
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
}
