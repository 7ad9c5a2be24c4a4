/*
 * ChannelPlatform calls create once, in its constructor, to build its channel.
 */
package com.talvavia.biz.channel.combine.internal;

public interface ChannelFactory {

    IChannelMain create();
}
