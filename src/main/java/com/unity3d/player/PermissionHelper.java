/*
 * Static helpers that check microphone and notification state and report microphone and storage
 * results to Unity as "1" or "0" through NativeBridge. They also open this app's system settings
 * page. MyActivity calls them around its permission requests.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

public class PermissionHelper {
    /**
     * 是否有录音权限
     */
    public static boolean isMicroPermission(UnityPlayerActivity uActivity) {
        // A throwable during the check is printed and the method falls through to true, so only an
        // explicit non-grant returns false.
        try {
            if (uActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }

    public static boolean isNotifyPermission(UnityPlayerActivity uActivity) {
        try {
            // As with the microphone check, an error here counts as enabled.
            if (!NotificationManagerCompat.from(uActivity).areNotificationsEnabled()) {
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return true;
    }

    public static void OnWriteStoragePermissionState(UnityPlayer mUnityPlayer, boolean pass) {
        UnityPlayer.UnitySendMessage("NativeBridge", "OnWriteStoragePermissionState", pass ? "1" : "0");
    }

    public static void OnMicroPhonePermissionState(UnityPlayer mUnityPlayer, boolean pass) {
        // Sends "1" for granted and "0" otherwise to OnSetMicroPhonePermission.
        UnityPlayer.UnitySendMessage("NativeBridge", "OnSetMicroPhonePermission", pass ? "1" : "0");
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void gotoSetting(Activity activity) {
        // Does nothing for a null activity. Otherwise it opens the app-details settings screen for
        // this package, where a blocked permission can be granted by hand.
        if (activity == null) {
            return;
        }

        //显示系统设置App信息的界面
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, 101);
    }
}
