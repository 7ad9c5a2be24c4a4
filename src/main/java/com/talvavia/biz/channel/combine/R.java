package com.talvavia.biz.channel.combine;

public final class R {

    private R() {

    }

    public static final class bool {

        public static final int channel_auto_install = 0x7f040003;

        private bool() {

        }
    }

    public static final class string {

        public static final int login_cancel = 0x7f0f0130;
        public static final int login_failed = 0x7f0f0131;
        public static final int not_support_logout = 0x7f0f0135;
        public static final int not_support_method = 0x7f0f0136;
        public static final int not_support_switch_author = 0x7f0f0137;
        public static final int operating = 0x7f0f0138;
        public static final int pay_cancel = 0x7f0f016f;
        public static final int pay_data_error = 0x7f0f0170;
        public static final int pay_error = 0x7f0f0171;
        public static final int pay_failed = 0x7f0f0172;

        private string() {

        }
    }
}
