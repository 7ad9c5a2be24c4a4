package com.talvavia.biz.channel.ali;

public final class R {
    private R() {}
}
