/*
 * Adapts the customer-service SDK's UnicornImageLoader to universal-image-loader: each request is
 * passed through, and the outcome is relayed to the SDK's listener. The shared ImageLoader is
 * initialised on first use with default settings built from the Application held in
 * ApplicationHolder.
 */
package com.unity3d.player;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.talvavia.biz.channel.combine.ApplicationHolder;

/**
 * The customer-service SDK's image loader, loading through universal-image-loader.
 */
public class UILImageLoader implements UnicornImageLoader {

    @Override
    public void loadImage(String uri, int width, int height, final ImageLoaderListener listener) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The check keeps any configuration already set elsewhere and avoids initialising twice.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(ApplicationHolder.getApplication()));
        }
        // A zero or negative side means no target size, so universal-image-loader falls back to
        // its default. For example, 0 x 200 passes null.
        ImageSize size = width > 0 && height > 0 ? new ImageSize(width, height) : null;
        imageLoader.loadImage(uri, size, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // With a null listener the load still runs, but nobody hears the result.
                if (listener != null) {
                    listener.onLoadComplete(loadedImage);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (listener != null) {
                    // The failure type is dropped; only its Throwable cause reaches the listener.
                    listener.onLoadFailed(failReason.getCause());
                }
            }
        });
    }
}
