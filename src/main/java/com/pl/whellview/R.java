package com.pl.whellview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int isCyclic = 2130903190;
        public static final int isEnable = 2130903191;
        public static final int itemNumber = 2130903193;
        public static final int lineColor = 2130903204;
        public static final int lineHeight = 2130903205;
        public static final int maskDarkColor = 2130903219;
        public static final int maskLightColor = 2130903220;
        public static final int noEmpty = 2130903227;
        public static final int normalTextColor = 2130903228;
        public static final int normalTextSize = 2130903229;
        public static final int selectedTextColor = 2130903289;
        public static final int selectedTextSize = 2130903290;
        public static final int unitHeight = 2130903354;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099724;
        public static final int activity_vertical_margin = 2131099726;
        public static final int dimen_10 = 2131099754;
        public static final int dimen_12 = 2131099755;
        public static final int dimen_20 = 2131099756;
        public static final int dimen_40 = 2131099757;
        public static final int dimen_44 = 2131099758;

        private dimen() {
        }
    }

    public static final class id {
        public static final int timePicker = 2131231381;

        private id() {
        }
    }

    public static final class layout {
        public static final int fragment_time = 2131361940;

        private layout() {
        }
    }

    public static final class styleable {
        public static final int WheelView_isCyclic = 0;
        public static final int WheelView_isEnable = 1;
        public static final int WheelView_itemNumber = 2;
        public static final int WheelView_lineColor = 3;
        public static final int WheelView_lineHeight = 4;
        public static final int WheelView_maskDarkColor = 5;
        public static final int WheelView_maskLightColor = 6;
        public static final int WheelView_noEmpty = 7;
        public static final int WheelView_normalTextColor = 8;
        public static final int WheelView_normalTextSize = 9;
        public static final int WheelView_selectedTextColor = 10;
        public static final int WheelView_selectedTextSize = 11;
        public static final int WheelView_unitHeight = 12;
        public static final int[] WheelView = new int[]{R.attr.isCyclic, R.attr.isEnable, R.attr.itemNumber, R.attr.lineColor, R.attr.lineHeight, R.attr.maskDarkColor, R.attr.maskLightColor, R.attr.noEmpty, R.attr.normalTextColor, R.attr.normalTextSize, R.attr.selectedTextColor, R.attr.selectedTextSize, R.attr.unitHeight};

        private styleable() {
        }
    }
}
