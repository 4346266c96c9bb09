package online.lorlero.user;

public final class R {

    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class id {

        public static int user = 0x7f0801cc;
        public static int register = 0x7f08014f;
        public static int login = 0x7f0800d9;
        public static int openTool = 0x7f08012a;
        public static int loginCard = 0x7f0800da;
        public static int sub = 0x7f080190;
        public static int supportCard = 0x7f080193;
        public static int ledOnline = 0x7f0800d0;
        public static int title = 0x7f0801b3;
        public static int logout = 0x7f0800dd;
        public static int heroLed = 0x7f0800ba;
        public static int auth = 0x7f08004d;
        public static int loginFrame = 0x7f0800db;
        public static int mainRobot = 0x7f0800df;
        public static int loginLed = 0x7f0800dc;
        public static int center = 0x7f08005b;
        public static int robotAvatar = 0x7f080158;
        public static int toolCard = 0x7f0801b7;
        public static int footerLed = 0x7f0800ae;
        public static int registerFrame = 0x7f080150;
        public static int registerLed = 0x7f080151;
        public static int toolLed = 0x7f0801b8;

        private id() {}
    }

    public static final class drawable {
        public static int status_bg = 0x7f0700ea;
        public static int ic_telegram = 0x7f07009c;
        public static int bg = 0x7f070079;
        public static int ic_launcher_background = 0x7f070093;
        public static int led_dot = 0x7f07009e;
        public static int telegram_circle = 0x7f0700eb;
        public static int led_runner = 0x7f07009f;
        public static int robot = 0x7f0700e9;
        public static int logo_robot = 0x7f0700a0;
        public static int card_dark = 0x7f070082;
        public static int card_glow = 0x7f070083;

        private drawable() {}
    }

    public static final class color {

        public static int white = 0x7f050307;
        public static int navy = 0x7f0502ee;
        public static int blue = 0x7f050021;

        private color() {}
    }

    public static final class mipmap {

        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_Tool = 0x7f100274;

        private style() {}
    }

}
