package com.velridor.flyword;

public final class R {
    public static final class drawable {
        public static int ic_launcher_background = 2131165279;
        public static int ic_launcher_foreground = 2131165280;
        public static int launch_background = 2131165281;
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }
    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;
    }
}
