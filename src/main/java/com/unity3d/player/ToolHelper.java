/*
 * Static helpers called from the Unity side with a Context or the current Unity activity. They
 * open outside screens: a Facebook page, this app's system settings page, or a WeChat SDK request
 * to launch a released mini game. They also report device facts: version name, ABI, SoC name and
 * memory figures. getMemoryInfo combines device-wide memory from ActivityManager with this
 * process's resident size read by getProcessRealMemory. Nothing is cached, so every call reads the
 * system afresh.
 */
package com.unity3d.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.github.noodle1983.Boostrap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

public class ToolHelper {
    // 获取FB请求链接
    public static String getFacebookPageURL(Context context, String pageId) { 
        // The plain web address is returned when the Facebook app is absent, and both app-scheme
        // forms below are built around it.
        String FACEBOOK_PAGE_URL = "https://www.facebook.com/" + pageId;
        PackageManager packageManager = context.getPackageManager(); 
        try { 
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // falls through to the web address. An installed app with a versionCode at or above
            // the threshold gets the facewebmodal form, and a lower one gets the page form.
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode; 
            if (versionCode >= 3002850) { //newer versions of fb app 
                return "fb://facewebmodal/f?href=" + FACEBOOK_PAGE_URL; 
            } else { //older versions of fb app 
                return "fb://page/" + FACEBOOK_PAGE_URL; 
            } 
        } catch (PackageManager.NameNotFoundException e) { 
            return FACEBOOK_PAGE_URL; 
            //normal web url 
        } 
    } 

    // 打开FB社区按钮接口
    public static void openFaceBook(Context context, String pageId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getFacebookPageURL(context, pageId)));
        // The scheme chosen by getFacebookPageURL decides whether the Facebook app or a browser
        // handles the view intent. If no activity matches, startActivity throws
        // ActivityNotFoundException to the caller.
        context.startActivity(intent);//如果是服务里调用，必须加入FLAG_ACTIVITY_NEW_TASK
    }

    /**
     * Any NameNotFoundException passes out through the declared Exception, although looking up the
     * calling package's own info normally succeeds.
     */
    public static String getVersionName(Context context) throws Exception{
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(
                context.getPackageName(), 0);
        // 当前应用的版本名称
        return packageInfo.versionName;
    }

    public static String getAbi(){
        return Boostrap.getAbi();
    }
    /**
     * Tries three sources in order and returns the first that yields a value: the ro.soc.model
     * system property read by reflection, then the Hardware line of /proc/cpuinfo, then
     * Build.HARDWARE.
     */
    public static String getCpuName() {
        String socName = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            // get is static, so the receiver passed to invoke is ignored. The empty default turns
            // a missing property into a fall-through to /proc/cpuinfo.
            String model = (String) c.getDeclaredMethod("get", String.class, String.class).invoke(c, "ro.soc.model", "");
            if (!TextUtils.isEmpty(model)) {
                return model;
            }
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        try (FileReader fr = new FileReader("/proc/cpuinfo"); BufferedReader br = new BufferedReader(fr)) {
            String text;
            // socName keeps the last line read, so with no Hardware line it ends up holding the
            // file's final line and the check below fails.
            while ((text = br.readLine()) != null) {
                socName = text;
                if (socName.contains("Hardware")) {
                    break;
                }
            }
            if (socName.contains("Hardware")) {
                // Splits once at the first colon followed by whitespace, so "Hardware\t: abc"
                // gives ["Hardware\t", "abc"] and returns "abc".
                String[] array = socName.split(":\\s+", 2);
                return array[1];
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the property is empty and /proc/cpuinfo has no Hardware line or cannot be
        // read.
        return Build.HARDWARE;
    }
    /**
     * Builds the JSON by hand. maxMemory and availMemory are device-wide byte counts from
     * MemoryInfo, and usedMemory is this process's resident size in bytes, or -1 if it could not
     * be read.
     */
    public static String getMemoryInfo(Context context){
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        long usedMemory = getProcessRealMemory();

        return String.format("{\"maxMemory\":%d,\"availMemory\":%d,\"usedMemory\":%d}",
                memoryInfo.totalMem, memoryInfo.availMem, usedMemory );

    }
    // 得到程序实际使用的内存大小
    public static long getProcessRealMemory(){
        // Per-process status file of the running process, whose VmRSS line reads like "VmRSS:
        // 20480 kB".
        String file = "/proc/"+android.os.Process.myPid()+"/status";
        BufferedReader bufferedReader = null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
            bufferedReader = new BufferedReader(reader);
            for (String line; null != (line = bufferedReader.readLine());) {
                if (!TextUtils.isEmpty(line) && line.contains("VmRSS")) {
                    // Example: "VmRSS:\t 20480 kB" splits at ':' to " 20480 kB", trims to "20480
                    // kB" and takes "20480". 20480 * 1024L gives 20971520 bytes, and the long
                    // factor keeps the product from overflowing int.
                    String subStr = line.split(":")[1].trim();
                    String memory = subStr.split(" ")[0];
                    memory = memory.replace("-","");
                    int memInt = Integer.parseInt(memory);
                    return Math.abs(memInt) * 1024L;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if(bufferedReader != null) bufferedReader.close();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Returned when no VmRSS line exists or reading or parsing fails.
        return -1;
    }

    public static void requestNotificationPermission() {
        // Both notification helpers act on UnityPlayer.currentActivity, so they need a live Unity
        // activity.
        NotificationPermissionHelper.requestNotificationPermissionIfNeeded(UnityPlayer.currentActivity);
    }

    public static boolean hasNotificationPermission() {
        return NotificationPermissionHelper.hasNotificationPermission(UnityPlayer.currentActivity);
    }

    /**
     * 打开当前应用的系统设置页面
     * @param context 上下文
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI scheme with this app's package name makes the settings intent open
        // this app's own details page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * 拉起微信小游戏
     * @param context 上下文
     * @param appId 微信AppId
     * @param userName 要跳转的小游戏原始ID（即gh_开头的小游戏原始ID）
     * @param path 小游戏页面路径（可为空字符串）
     */
    public static void launchMiniGame(Context context, String appId, String userName, String path) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 小游戏原始ID
        req.path = path; // 小游戏页面路径
        // Targets the released build of the mini game named by its original ID. The boolean
        // returned by sendReq is not checked.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; // 正式版小游戏

        api.sendReq(req);
    }
}
