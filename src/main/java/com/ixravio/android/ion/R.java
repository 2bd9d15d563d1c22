package com.ixravio.android.ion;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int about_app_label_margin = 0x7f070054;

        private dimen() {}
    }

    public static final class id {
        public static final int abtapp_btn_acknowledgements = 0x7f0a000b;
        public static final int abtapp_btn_eIFU = 0x7f0a000c;
        public static final int abtapp_btn_license = 0x7f0a000d;
        public static final int abtapp_btn_patents = 0x7f0a000e;
        public static final int abtapp_txvw_app_name = 0x7f0a000f;
        public static final int abtapp_txvw_builddate_val = 0x7f0a0010;
        public static final int abtapp_txvw_device_id_val = 0x7f0a0011;
        public static final int abtapp_txvw_telemetry_id_val = 0x7f0a0012;
        public static final int abtapp_txvw_version_val = 0x7f0a0013;
        public static final int abtapp_vw_eIFU = 0x7f0a0014;
        public static final int ala_txvw = 0x7f0a0055;
        public static final int errorDetailTextView = 0x7f0a00d2;
        public static final int errorImageView = 0x7f0a00d3;
        public static final int errorTextMessageView = 0x7f0a00d4;
        public static final int permissionExplanation = 0x7f0a014c;
        public static final int permissionHeader = 0x7f0a014d;
        public static final int permissionList = 0x7f0a014e;
        public static final int permission_container = 0x7f0a014f;
        public static final int permissionsGlyph = 0x7f0a0150;
        public static final int progressBar = 0x7f0a0165;
        public static final int progressText = 0x7f0a0166;
        public static final int retryButton = 0x7f0a0171;
        public static final int settingsButton = 0x7f0a018f;
        public static final int textNotConnected = 0x7f0a01cc;
        public static final int toast_layout_not_connected = 0x7f0a01da;

        private id() {}
    }

    public static final class layout {
        public static final int activity_about_app = 0x7f0d001d;
        public static final int activity_legal_docs = 0x7f0d0023;
        public static final int fragment_error = 0x7f0d0038;
        public static final int not_connected_toast = 0x7f0d003f;
        public static final int permissions_screen = 0x7f0d004f;
        public static final int progress_with_text = 0x7f0d0062;

        private layout() {}
    }

    public static final class plurals {
        public static final int permissions_explanation = 0x7f100002;

        private plurals() {}
    }

    public static final class string {
        public static final int about_app_activity_title = 0x7f12001b;
        public static final int about_app_build_date_time = 0x7f12001c;
        public static final int about_app_device = 0x7f12001d;
        public static final int about_app_legal = 0x7f12001e;
        public static final int about_app_telemetry = 0x7f120020;
        public static final int about_app_version = 0x7f120021;
        public static final int acknowledgements = 0x7f120036;
        public static final int application_session_id_reset_body = 0x7f120051;
        public static final int application_session_id_reset_title = 0x7f120052;
        public static final int close = 0x7f120075;
        public static final int detail_network_error_message = 0x7f1200a1;
        public static final int eIFU = 0x7f1200a4;
        public static final int error_retry = 0x7f1200a9;
        public static final int license_agreement = 0x7f1200da;
        public static final int logout = 0x7f1200ef;
        public static final int network_error_message = 0x7f1200fc;
        public static final int network_error_title = 0x7f1200fd;
        public static final int patents = 0x7f120108;
        public static final int permissions_button_text = 0x7f120109;
        public static final int permissions_header = 0x7f12010a;
        public static final int permissions_image_content_description = 0x7f12010b;
        public static final int permissions_title = 0x7f12010c;
        public static final int retry = 0x7f12013e;
        public static final int server_error_message = 0x7f12014a;
        public static final int server_error_not_connected = 0x7f12014d;
        public static final int system_chrome_detail = 0x7f12015b;
        public static final int system_error_detail = 0x7f12015c;
        public static final int system_error_message = 0x7f12015d;
        public static final int wifi_content_description = 0x7f120182;

        private string() {}
    }

    public static final class style {
        public static final int AboutAppTheme = 0x7f130004;
        public static final int AboutAppTheme_HorizontalLine = 0x7f130005;
        public static final int AboutApp_Heading = 0x7f130000;
        public static final int AboutApp_Label = 0x7f130001;
        public static final int AboutApp_Label_Clickable = 0x7f130002;
        public static final int AboutApp_Value = 0x7f130003;
        public static final int BackgroundLightTheme = 0x7f13000d;
        public static final int LegalDocsTheme = 0x7f1300d4;
        public static final int LogoutIntersticialLayoutStyle = 0x7f1300d5;
        public static final int PermissionsTheme = 0x7f1300d7;
        public static final int PermissionsTheme_Outer = 0x7f1300d8;
        public static final int Permissions_Heading = 0x7f1300d6;
        public static final int WrappedTextView = 0x7f1301d3;

        private style() {}
    }
}
