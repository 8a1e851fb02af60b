package me.brilevo.aspect_ratio_layout;

public final class R {
    private R() {}

    public static final class attr {
        public static final int aspect_height = 2130903099;
        public static final int aspect_orientation = 2130903100;
        public static final int aspect_width = 2130903101;
        public static final int relative_height = 2130903509;
        public static final int relative_width = 2130903510;
        private attr() {}
    }

    public static final class id {
        public static final int auto = 2131296303;
        public static final int height = 2131296433;
        public static final int width = 2131296739;
        private id() {}
    }

    public static final class styleable {
        public static final int[] FixedAspectRatio = new int[] {
                2130903099,
                2130903100,
                2130903101,
                2130903509,
                2130903510};
        public static final int FixedAspectRatio_aspect_height = 0;
        public static final int FixedAspectRatio_aspect_orientation = 1;
        public static final int FixedAspectRatio_aspect_width = 2;
        public static final int FixedAspectRatio_relative_height = 3;
        public static final int FixedAspectRatio_relative_width = 4;
        private styleable() {}
    }
}
