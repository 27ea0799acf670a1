package cn.cytarex.scanner;

/** 资源常量（与 res/**\/*.xml 一致）。 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050033;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070057;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_scan = 0x7f0b001d;

        private layout() {}
    }

    public static final class id {
        public static int barcode_scanner = 0x7f08003e;
        public static int btnConnect = 0x7f080042;
        public static int btnDisable = 0x7f080043;
        public static int btnDiscover = 0x7f080044;
        public static int btnDownloadPc = 0x7f080045;
        public static int btnEnable = 0x7f080046;
        public static int btnReconnect = 0x7f080047;
        public static int btnScan = 0x7f080048;
        public static int btnScanWifi = 0x7f080049;
        public static int btnSend = 0x7f08004a;
        public static int btnTabBt = 0x7f08004b;
        public static int btnTabWifi = 0x7f08004c;
        public static int btnTestNet = 0x7f08004d;
        public static int btnUpgrade = 0x7f08004e;
        public static int deviceText = 0x7f08005c;
        public static int etIp = 0x7f080061;
        public static int etPort = 0x7f080062;
        public static int licText = 0x7f080072;
        public static int manualInput = 0x7f080077;
        public static int panelBt = 0x7f080083;
        public static int panelWifi = 0x7f080084;
        public static int scanStatus = 0x7f08008b;
        public static int statusText = 0x7f0800a5;

        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f100005;

        private style() {}
    }
}
