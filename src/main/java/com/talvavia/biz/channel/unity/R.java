package com.talvavia.biz.channel.unity;

public final class R {
    private R(){}
}
