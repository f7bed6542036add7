package com.pridefen.keepalive;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int keepalive_channel_name = 2131624287;
        public static int keepalive_channel_desc = 2131624286;
    }
}
