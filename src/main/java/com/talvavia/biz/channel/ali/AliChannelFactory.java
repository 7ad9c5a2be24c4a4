/*
 * Supplies a new AliChannelMain on every create call, with no caching or configuration.
 */
package com.talvavia.biz.channel.ali;

import com.talvavia.biz.channel.combine.internal.ChannelFactory;
import com.talvavia.biz.channel.combine.internal.IChannelMain;

public class AliChannelFactory implements ChannelFactory {
    @Override
    public IChannelMain create() {
        return new AliChannelMain();
    }
}
