/*
 * Requests the notification permission on Android 13 and later and reports a permanent refusal or
 * a grant to Unity through NativeBridge. Below API 33 the permission counts as held and nothing is
 * asked. The activity must forward its permission results to handlePermissionResult, which acts
 * only on its own request code.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NotificationPermissionHelper {
    /**
     * Must differ from the activity's other request codes, such as 100 for the microphone, because
     * every result passes through handlePermissionResult.
     */
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 1001;
    
    /**
     * 请求推送权限（仅在需要时）
     */
    public static void requestNotificationPermissionIfNeeded(Activity activity) {
        if (hasNotificationPermission(activity)) {
            return;
        }
        
        // Android 13+ 需要请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission(activity);
        }
    }
    
    /**
     * 检查是否有推送权限
     */
    public static boolean hasNotificationPermission(Context context) {
        // Android 12 及以下默认有权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        
        // Android 13+ 检查权限
        return ContextCompat.checkSelfPermission(context, 
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * 请求推送权限（Android 13+）
     */
    private static void requestNotificationPermission(Activity activity) {
        // Re-checks the version and the grant, so a direct call on an older system or after a
        // grant does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_CODE_NOTIFICATION_PERMISSION);
            }
        }
    }
    
    /**
     * 权限请求结果处理
     */
    public static void handlePermissionResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_CODE_NOTIFICATION_PERMISSION) {
            // An empty result array, which comes from an interrupted request, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限被同意，回调 C#
                UnityPlayer.UnitySendMessage("NativeBridge", "OnNotificationPermissionAccept", "");
            } else {
                // 权限被拒绝，区分"拒绝"和"永久拒绝"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Read after the denial, so it reflects the choice just made. A plain refusal
                    // sends Unity no message at all.
                    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.POST_NOTIFICATIONS);
                    
                    if (!shouldShowRationale) {
                        // 用户勾选了"不再询问"，永久拒绝
                        UnityPlayer.UnitySendMessage("NativeBridge", "OnNotificationPermissionRefuse", "");
                    }
                    // 用户点击拒绝但未勾选"不再询问"，不处理
                }
            }
        }
    }
}
