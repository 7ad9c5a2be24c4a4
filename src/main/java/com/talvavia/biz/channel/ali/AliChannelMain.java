/*
 * Exposes only the payment capability for this channel: getPay creates one Alipay the first time
 * it is called, and init configures that same instance from the channel config. The author and
 * ID-verification getters return null.
 */
package com.talvavia.biz.channel.ali;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.talvavia.biz.channel.combine.internal.IAuthor;
import com.talvavia.biz.channel.combine.internal.IChannelMain;
import com.talvavia.biz.channel.combine.internal.IIDVerify;
import com.talvavia.biz.channel.combine.internal.IPay;

public class AliChannelMain extends IChannelMain {

    private Alipay mAlipay;

    @Override
    public void init(Activity activity, JsonObject channelConfig) {
        ((Alipay)getPay()).init(channelConfig);
    }

    @Override
    public IAuthor getAuthor() {
        return null;
    }

    @Override
    public IPay getPay() {
        // Creating the instance here on first use means init and later pay calls act on the same
        // configured instance.
        if (mAlipay == null) {
            mAlipay = new Alipay();
        }
        return mAlipay;
    }

    @Override
    public IIDVerify getIDVerify() {
        return null;
    }
}
