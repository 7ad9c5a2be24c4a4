/*
 * Factory the channel framework uses; each create call builds a fresh WeChatChannel.
 */
package com.talvavia.biz.channel.wechat;

import com.talvavia.biz.channel.combine.internal.ChannelFactory;
import com.talvavia.biz.channel.combine.internal.IChannelMain;

public class WeChatChannelFactory implements ChannelFactory {

    @Override
    public IChannelMain create() {
        return new WeChatChannel();
    }

}
