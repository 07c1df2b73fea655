package com.example.wireguardsbp;

public final class R {
    private R() { }

    public static final class color {
        public static int accent_red = 2130968603;
        public static int background = 2130968606;
        public static int button_blue = 2130968617;
        public static int connected_green = 2130968631;
        public static int white = 2130968678;

        private color() { }
    }

    public static final class drawable {
        public static int elbrus_background = 2131099761;
        public static int ic_attach = 2131099764;
        public static int ic_elbrus_notification = 2131099765;
        public static int ic_launcher_background = 2131099766;
        public static int ic_launcher_elbrus_preview = 2131099767;
        public static int ic_launcher_foreground = 2131099768;
        public static int ic_mic = 2131099769;
        public static int ic_refresh = 2131099770;
        public static int ic_shield = 2131099771;
        public static int ic_support = 2131099772;
        public static int ic_whatsapp = 2131099773;
        public static int info_panel_background = 2131099774;
        public static int mode_button_normal = 2131099775;
        public static int mode_button_selected = 2131099776;
        public static int pay_button_background = 2131099789;

        private drawable() { }
    }

    public static final class id {
        public static int allAppsModeButton = 2131165256;
        public static int attachButton = 2131165265;
        public static int attachmentText = 2131165266;
        public static int backgroundImage = 2131165272;
        public static int backgroundScrim = 2131165273;
        public static int blockedAppsModeButton = 2131165280;
        public static int clearChatButton = 2131165299;
        public static int connectButton = 2131165303;
        public static int controlsPanel = 2131165308;
        public static int infoPanel = 2131165367;
        public static int inputPanel = 2131165368;
        public static int messageInput = 2131165385;
        public static int messagesContainer = 2131165386;
        public static int messagesScroll = 2131165387;
        public static int payButton = 2131165411;
        public static int pingText = 2131165413;
        public static int refreshButton = 2131165421;
        public static int sendButton = 2131165442;
        public static int serverButton = 2131165443;
        public static int snowfallView = 2131165452;
        public static int statusText = 2131165470;
        public static int subscriptionRow = 2131165474;
        public static int subscriptionText = 2131165475;
        public static int supportButton = 2131165476;
        public static int supportTitle = 2131165478;
        public static int testModeText = 2131165488;
        public static int trafficText = 2131165500;
        public static int whatsappButton = 2131165513;

        private id() { }
    }

    public static final class layout {
        public static int activity_main = 2131361820;
        public static int activity_support = 2131361821;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int connect = 2131558447;
        public static int connected = 2131558448;
        public static int connecting = 2131558449;
        public static int disconnect = 2131558450;
        public static int gcm_defaultSenderId = 2131558452;
        public static int google_api_key = 2131558453;
        public static int google_app_id = 2131558454;
        public static int google_crash_reporting_api_key = 2131558455;
        public static int google_storage_bucket = 2131558456;
        public static int mode_all_apps = 2131558457;
        public static int mode_blocked_apps = 2131558458;
        public static int not_connected = 2131558459;
        public static int pay = 2131558460;
        public static int ping_empty = 2131558461;
        public static int ping_template = 2131558462;
        public static int project_id = 2131558463;
        public static int refresh_stats = 2131558464;
        public static int server_label = 2131558466;
        public static int server_loading = 2131558467;
        public static int server_select_title = 2131558468;
        public static int subscription_unknown = 2131558470;
        public static int subscription_until = 2131558471;
        public static int support_attach = 2131558472;
        public static int support_clear = 2131558473;
        public static int support_hint = 2131558474;
        public static int support_send = 2131558475;
        public static int support_title = 2131558476;
        public static int test_mode = 2131558477;
        public static int traffic_empty = 2131558478;
        public static int traffic_template = 2131558479;
        public static int vpn_notification_text = 2131558480;
        public static int vpn_notification_title = 2131558481;
        public static int whatsapp_support = 2131558482;

        private string() { }
    }

    public static final class style {
        public static int AppTheme = 2131623941;

        private style() { }
    }

    public static final class xml {
        public static int network_security_config = 2131755008;

        private xml() { }
    }
}
