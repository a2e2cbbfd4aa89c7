package com.example.ui;

public final class R {
    public static final class attr {
        public static final int border_color=0x7f01000d;
        public static final int border_width=0x7f01000c;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02002b;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a CircleImageView.
         * @see #CircleImageView_border_color
         * @see #CircleImageView_border_width
         */
        public static final int[] CircleImageView = {
            0x7f01000c, 0x7f01000d
        };
        /**
          * <p>This symbol is the offset where the {@link com.example.ui.R.attr#border_color}
          * attribute's value can be found in the {@link #CircleImageView} array.
          * @see #CircleImageView
          */
        public static final int CircleImageView_border_color;
        /**
          * <p>This symbol is the offset where the {@link com.example.ui.R.attr#border_width}
          * attribute's value can be found in the {@link #CircleImageView} array.
          * @see #CircleImageView
          */
        public static final int CircleImageView_border_width;
        static {
            CircleImageView_border_color = 1;
            CircleImageView_border_width = 0;
        }
    }
}
