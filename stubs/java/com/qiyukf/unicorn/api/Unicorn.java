package com.qiyukf.unicorn.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Stand-in for the customer-service SDK (not served; its service window is not rebuilt). It keeps
 * the SDK's state: available once init has a key, the user set and cleared, and the last service
 * window asked for, which it prints; the source's picture is loaded through the app's image loader.
 */
public class Unicorn {

    private static boolean sAvailable;
    private static UnicornImageLoader sImageLoader;
    private static YSFUserInfo sUserInfo;
    private static String sLastTitle;
    private static ConsultSource sLastSource;
    private static Bitmap sLastPicture;

    public static void init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        sAvailable = context != null && !TextUtils.isEmpty(appKey) && options != null;
        sImageLoader = imageLoader;
    }

    public static boolean isServiceAvailable() {
        return sAvailable;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        sLastTitle = title;
        sLastSource = source;
        sLastPicture = null;
        System.out.println("Unicorn.openServiceActivity(" + title + ", " + source.desc + ", " + source.url
                + ", group " + source.groupId + ", template " + source.shortcutTemplateId
                + ", user " + (sUserInfo == null ? null : sUserInfo.userId) + ")");
        if (sImageLoader != null && !TextUtils.isEmpty(source.picUrl)) {
            sImageLoader.loadImage(source.picUrl, 0, 0, new UnicornImageLoader.ImageLoaderListener() {
                @Override
                public void onLoadComplete(Bitmap bitmap) {
                    sLastPicture = bitmap;
                }

                @Override
                public void onLoadFailed(Throwable e) {
                    System.out.println("Unicorn: picture not loaded: " + e);
                }
            });
        }
    }

    public static boolean setUserInfo(YSFUserInfo userInfo) {
        sUserInfo = userInfo;
        return true;
    }

    public static void logout() {
        sUserInfo = null;
    }

    public static YSFUserInfo getUserInfo() {
        return sUserInfo;
    }

    public static String getLastTitle() {
        return sLastTitle;
    }

    public static ConsultSource getLastSource() {
        return sLastSource;
    }

    public static Bitmap getLastPicture() {
        return sLastPicture;
    }
}
