package com.zalrevio.push.common;

public final class R {

    private R() {
    }

    public static final class string {

        public static final int app_name = 2131755052;

        public static final int default_notification_channel_id;

        static {
            default_notification_channel_id = 2131755128;
        }

        private string() {
        }

    }

}
