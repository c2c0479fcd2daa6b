package com.example.placeholder.sharedui;

public final class R {
    public static final class font {
        public static int cairo_variable = 0x7f090000;

        private font() {
        }
    }
    public static final class drawable {
        public static int amanakone_mark = 0x7f08007a;

        private drawable() {
        }
    }
    private R() {
    }
}
