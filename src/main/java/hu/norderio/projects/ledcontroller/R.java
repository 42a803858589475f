package hu.norderio.projects.ledcontroller;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int action_about=0x7f090006;
        public static final int action_settings=0x7f090005;
        public static final int btnNotificationSettings=0x7f090002;
        public static final int btnStartFlashing=0x7f090000;
        public static final int btnStopFlashing=0x7f090001;
        public static final int off=0x7f090004;
        public static final int on=0x7f090003;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_main=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_about=0x7f060000;
        public static final int action_settings=0x7f060001;
        public static final int allowed=0x7f060002;
        public static final int api_level_too_low=0x7f060003;
        public static final int app_name=0x7f060004;
        public static final int color=0x7f060005;
        public static final int credits=0x7f060006;
        public static final int disableFlashing=0x7f060007;
        public static final int disabled=0x7f060008;
        public static final int enableFlashing=0x7f060009;
        public static final int hello_world=0x7f06000a;
        public static final int hexa=0x7f06000b;
        public static final int notNull=0x7f06000c;
        public static final int notificationSettings=0x7f06000d;
        public static final int off=0x7f06000e;
        public static final int ok=0x7f06000f;
        public static final int on=0x7f060010;
        public static final int switchScreenOff=0x7f060011;
        public static final int toast_notification_settings=0x7f060012;
        public static final int wrongColorFormat=0x7f060013;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
