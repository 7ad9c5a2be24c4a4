package com.talvavia.biz.channel.wechat;

public final class R {

    private R(){}

    public static final class string {

        public static final int wx_not_install = 2131690014;

        private string() {}
    }

}
