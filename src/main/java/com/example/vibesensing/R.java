package com.example.vibesensing;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int light_purple = 0x7f050060;
        public static int white = 0x7f050307;
    }

    public static final class drawable {
        private drawable() {}
        public static int chart_border = 0x7f070082;
        public static int edittext_background = 0x7f070088;
        public static int empty_circle = 0x7f070089;
        public static int ic_launcher_background = 0x7f070094;
        public static int ic_launcher_foreground = 0x7f070095;
        public static int spinning_top_circle = 0x7f0700e7;
    }

    public static final class id {
        private id() {}
        public static int KEMaxLabel = 0x7f080005;
        public static int KEMaxValue = 0x7f080006;
        public static int circleContainer = 0x7f080077;
        public static int coreMassInput = 0x7f080088;
        public static int coreMassResult = 0x7f080089;
        public static int coreRadiusInput = 0x7f08008a;
        public static int coreRadiusResult = 0x7f08008b;
        public static int inertiaOutput = 0x7f0800eb;
        public static int kineticEnergyOutput = 0x7f0800f3;
        public static int pauseButton = 0x7f080169;
        public static int psdGraph = 0x7f080172;
        public static int quitButton = 0x7f080173;
        public static int resetButton = 0x7f080178;
        public static int ringMassInput = 0x7f08017e;
        public static int ringMassResult = 0x7f08017f;
        public static int ringRadiusInput = 0x7f080180;
        public static int ringRadiusResult = 0x7f080181;
        public static int rpmDecay = 0x7f080184;
        public static int rpmDecayText = 0x7f080185;
        public static int rpmDisp = 0x7f080186;
        public static int rpmMaxText = 0x7f080187;
        public static int rpmText2 = 0x7f080188;
        public static int spinningTopCircle = 0x7f0801b1;
        public static int timerText = 0x7f0801e8;
        public static int timerText2 = 0x7f0801e9;
        public static int vibrationStrength = 0x7f080203;
        public static int vibrationStrengthText = 0x7f080204;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_VibeSensing = 0x7f100078;
        public static int Theme_VibeSensing = 0x7f100275;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
    }
}
