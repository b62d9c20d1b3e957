package com.github.glomadrian.codeinputlib;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int codes = 2130968727;
        public static final int hint_color = 2130968854;
        public static final int hint_text = 2130968855;
        public static final int text_color = 2130969164;
        public static final int underline_color = 2130969197;
        public static final int underline_selected_color = 2130969198;

        private attr() {
        }
    }

    public static final class color {
        public static final int hintColor = 2131099753;
        public static final int textColor = 2131099846;
        public static final int underline_default_color = 2131099853;
        public static final int underline_selected_color = 2131099854;

        private color() {
        }
    }

    public static final class dimen {
        public static final int hint_margin_bottom = 2131165350;
        public static final int hint_size = 2131165353;
        public static final int hint_small_size = 2131165354;
        public static final int section_reduction = 2131165427;
        public static final int text_margin_bottom = 2131165433;
        public static final int text_size = 2131165434;
        public static final int underline_stroke_width = 2131165443;
        public static final int underline_width = 2131165444;
        public static final int view_height = 2131165445;

        private dimen() {
        }
    }

    public static final class integer {
        public static final int animation_duration = 2131427330;

        private integer() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820582;

        private string() {
        }
    }

    public static final class styleable {
        public static final int core_area_codes = 0;
        public static final int core_area_hint_color = 1;
        public static final int core_area_hint_text = 2;
        public static final int core_area_text_color = 3;
        public static final int core_area_underline_color = 4;
        public static final int core_area_underline_selected_color = 5;
        public static final int[] core_area = new int[]{
                R.attr.codes,
                R.attr.hint_color,
                R.attr.hint_text,
                R.attr.text_color,
                R.attr.underline_color,
                R.attr.underline_selected_color,
        };

        private styleable() {
        }
    }
}
