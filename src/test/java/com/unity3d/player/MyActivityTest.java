/*
 * Exercises the Android side of the Unity player: the privacy consent screen, MyActivity's
 * handling of UnityPlayer across its lifecycle, and the microphone and notification permission
 * flows. It also covers StatusBarHelper's window flags, ToolHelper's device info and external
 * links, install checks, customer service through Unicorn, and H5 payment. Each test builds a
 * fresh Device, directly or through Game, and that clears UnityPlayer.MESSAGES. Answers to Unity
 * are read from that list by lastMessage. Activity starts are either read from the application's
 * start queue or carried on by Device.settle.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.jalvevel.lightteam.Game;
import com.jalvevel.unityplayer.R;
import com.qiyukf.unicorn.api.Unicorn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /**
     * Shorthands for the grant results passed to onRequestPermissionsResult.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void privacyScreenAgreeStoresConsentOpensTheGameAndIsSkippedAfter() throws Exception {
        Device device = new Device();
        PrivacyPolicyActivity privacy = device.launch(PrivacyPolicyActivity.class, new Intent());
        // Each link starts an activity whose data is the agreement page address with a timestamp
        // query parameter appended.
        privacy.findViewById(R.id.privacy_policy_link).performClick();
        assertTrue(shadowOf(device.app).getNextStartedActivity().getDataString()
                .startsWith("https://app.example/agreement/privacy.html?timestamp="));
        privacy.findViewById(R.id.user_agreement_text).performClick();
        assertTrue(shadowOf(device.app).getNextStartedActivity().getDataString()
                .startsWith("https://app.example/agreement/user.html?timestamp="));

        // Agree stores consent and starts MyActivity. settle carries that start, so the game
        // activity is running afterwards.
        privacy.findViewById(R.id.agree_button).performClick();
        device.settle();
        assertTrue(privacy.isFinishing());
        assertNotNull(device.current(MyActivity.class));

        // Built outside Device so that its start stays queued for the check below. With consent
        // already stored, the screen finishes at once and goes straight to MyActivity.
        PrivacyPolicyActivity again = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MyActivity.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyScreenCancelClosesWithoutConsent() throws Exception {
        Device device = new Device();
        PrivacyPolicyActivity privacy = device.launch(PrivacyPolicyActivity.class, new Intent());
        privacy.findViewById(R.id.cancel_button).performClick();
        assertTrue(privacy.isFinishing());
        // Consent is kept in the PrivacyPolicyPrefs preferences under isAgreed, which stays false
        // after cancel.
        assertFalse(device.app.getSharedPreferences("PrivacyPolicyPrefs", 0).getBoolean("isAgreed", false));
    }

    @Test
    public void unityPlayerFollowsTheActivityUnlessCocosRuns() throws Exception {
        Device device = new Device();
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity activity = controller.get();
        // MyActivity adds the UnityPlayer as the first child of its content view and sets itself
        // as UnityPlayer.currentActivity.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(activity, UnityPlayer.currentActivity);
        assertFalse(player.isPaused());
        // Pausing the activity pauses the player.
        controller.pause();
        assertTrue(player.isPaused());
        controller.resume();
        // While setCocosing(true) holds, an activity pause leaves the player running.
        activity.setCocosing(true);
        controller.pause();
        assertFalse(player.isPaused());

        controller.newIntent(new Intent());

        player.pause();
        // The threads are snapshotted so that those started by setCocosing(false) can be joined,
        // each for up to 5 s.
        Set<Thread> before = Device.threads();
        activity.setCocosing(false);
        for (Thread thread : Device.threads()) {
            if (!before.contains(thread)) {
                thread.join(5000);
            }
        }
        assertTrue(player.isPaused()); // the scheduler hands the player to the UI thread
        // Only running the main looper, which waitFor does, lets the player resume.
        assertTrue(device.waitFor(() -> !player.isPaused(), 5000));
        assertEquals(0, activity.getBuildCode());
    }

    @Test
    public void microphonePermissionGrantedDeniedAndDeniedForGood() throws Exception {
        Device device = new Device();
        MyActivity granted = Robolectric.buildActivity(MyActivity.class).setup().get();
        // A new app has no microphone permission yet.
        assertFalse(PermissionHelper.isMicroPermission(granted));
        granted.RequestMicroPhonePermission();
        // The request asks for RECORD_AUDIO, and the result is answered with request code 100, the
        // code the activity handles it under.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(granted).getLastRequestedPermission().requestedPermissions[0]);
        granted.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{GRANTED});
        // A grant is reported to Unity as "1" through OnSetMicroPhonePermission.
        assertEquals("1", lastMessage("OnSetMicroPhonePermission"));

        MyActivity denied = Robolectric.buildActivity(MyActivity.class).setup().get();
        denied.RequestMicroPhonePermission();
        // a first denial: no rationale before the request, a rationale after it
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Clearing the start queue makes the null check below depend only on this denial.
        shadowOf(device.app).clearNextStartedActivities();
        denied.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{DENIED});
        // A denial is reported as "0". While a rationale would be shown, no settings screen opens.
        assertEquals("0", lastMessage("OnSetMicroPhonePermission"));
        assertNull(shadowOf(device.app).getNextStartedActivity());

        // No rationale after a denial means the user denied for good. The activity then opens the
        // app's settings page as well as sending "0".
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        MyActivity forGood = Robolectric.buildActivity(MyActivity.class).setup().get();
        forGood.RequestMicroPhonePermission();
        shadowOf(device.app).clearNextStartedActivities();
        forGood.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{DENIED});
        assertEquals("0", lastMessage("OnSetMicroPhonePermission"));
        assertAppSettings(shadowOf(device.app).getNextStartedActivity());
        // openAuthSetting opens the same settings page directly.
        forGood.openAuthSetting();
        assertAppSettings(shadowOf(device.app).getNextStartedActivity());

        shadowOf(device.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The check follows a grant made outside the request flow.
        assertTrue(PermissionHelper.isMicroPermission(forGood));
    }

    @Test
    public void notificationPermissionAcceptedOrRefusedForGood() throws Exception {
        Device device = new Device();
        MyActivity accepting = Robolectric.buildActivity(MyActivity.class).setup().get();
        // ToolHelper's calls take no activity. The request lands on the activity built most
        // recently, as the next assertion expects.
        assertFalse(ToolHelper.hasNotificationPermission());
        ToolHelper.requestNotificationPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(accepting).getLastRequestedPermission().requestedPermissions[0]);
        // Notification results use request code 1001. A grant reports
        // OnNotificationPermissionAccept to Unity with empty text.
        accepting.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{GRANTED});
        assertEquals("", lastMessage("OnNotificationPermissionAccept"));

        MyActivity refusing = Robolectric.buildActivity(MyActivity.class).setup().get();
        ToolHelper.requestNotificationPermission();
        refusing.onRequestPermissionsResult(1001, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{DENIED});
        // A denial reports OnNotificationPermissionRefuse, also with empty text.
        assertEquals("", lastMessage("OnNotificationPermissionRefuse"));

        shadowOf(device.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, both ToolHelper and PermissionHelper see it.
        assertTrue(ToolHelper.hasNotificationPermission());
        assertTrue(PermissionHelper.isNotifyPermission(refusing));
    }

    @Test
    public void statusBarModesSetTheWindowFlags() throws Exception {
        Activity activity = new Game().activity;
        // Full screen hides the status and navigation bars and asks the window to draw the system
        // bar backgrounds.
        StatusBarHelper.setFullScreen(activity);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 && (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);

        // The light status bar mode leaves full screen and sets the light-bar flag. The flags are
        // read again after each call.
        StatusBarHelper.setNotFullScreenLightStatusBar(activity);
        flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertTrue((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        // Plain not-full-screen clears both flags but keeps LAYOUT_FULLSCREEN, so content still
        // lays out behind the status bar.
        StatusBarHelper.setNotFullScreen(activity);
        flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(0, flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        assertTrue((flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        Activity activity = new Game().activity;
        assertEquals("1.3.71", ToolHelper.getVersionName(activity));
        // getAbi gives the first of the device's supported ABIs.
        assertEquals(Build.SUPPORTED_ABIS[0], ToolHelper.getAbi());
        assertFalse(ToolHelper.getCpuName().isEmpty());
        assertTrue(ToolHelper.getProcessRealMemory() > 0);
        // The JSON must hold exactly these three fields in this order, all numeric, with
        // usedMemory nonzero.
        assertTrue(ToolHelper.getMemoryInfo(activity).matches("\\{\"maxMemory\":\\d+,\"availMemory\":\\d+,\"usedMemory\":[1-9]\\d*}"));
    }

    @Test
    public void facebookLinkFollowsTheInstalledAppsVersion() throws Exception {
        Game game = new Game();
        // Without the Facebook app, the link is the plain web page.
        assertEquals("https://www.facebook.com/team", ToolHelper.getFacebookPageURL(game.activity, "team"));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // versionCode 3002850 and up gives the facewebmodal form. One below, 3002849, gives the
        // page form. Both wrap the web page address.
        facebook.versionCode = 3002850;
        shadowOf(game.device.app.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/team", ToolHelper.getFacebookPageURL(game.activity, "team"));
        facebook.versionCode = 3002849;
        // Installing the same package again replaces its version.
        shadowOf(game.device.app.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/https://www.facebook.com/team", ToolHelper.getFacebookPageURL(game.activity, "team"));

        // openFaceBook starts an activity with the link for the installed version, here the page
        // form.
        ToolHelper.openFaceBook(game.activity, "team");
        assertEquals("fb://page/https://www.facebook.com/team", shadowOf(game.device.app).getNextStartedActivity().getDataString());
        ToolHelper.openAppSettings(game.activity);
        assertAppSettings(shadowOf(game.device.app).getNextStartedActivity());
        // The mini program request reaches the WeChat app with app id, user name and path; the
        // fourth recorded value is "0".
        ToolHelper.launchMiniGame(game.activity, Game.WX_APP, "gh_0123456789ab", "pages/index");
        assertArrayEquals(new String[]{Game.WX_APP, "gh_0123456789ab", "pages/index", "0"}, game.device.weChat.lastMiniProgram);
    }

    @Test
    public void installedChecksFollowThePackages() throws Exception {
        Game game = new Game();
        // Alipay counts as installed only once its package is present.
        assertFalse(game.activity.isAliPayInstalled());
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(game.device.app.getPackageManager()).installPackage(alipay);
        assertTrue(game.activity.isAliPayInstalled());
        // Game's device has WeChat installed from the start, and install(false) removes it.
        assertTrue(game.activity.isWechatInstalled());
        game.device.weChat.install(false);
        assertFalse(game.activity.isWechatInstalled());
    }

    @Test
    public void customerServiceOpensOnlyWhenAvailableWithTheUsersPicture() throws Exception {
        Game game = new Game();
        game.activity.initQiYu("", "team");
        game.activity.openServiceActivity(1, 2, "closed", "desc", "", "https://app.example/1");
        // After this first initQiYu, openServiceActivity must not open the service screen with the
        // given title.
        assertFalse("closed".equals(Unicorn.getLastTitle()));

        // A small real PNG in the cache folder serves as the user's picture and is passed as a
        // file URI.
        File picture = new File(game.device.app.getCacheDir(), "source.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        game.activity.initQiYu("5e0b4c8a1f2d3e4a", "team");
        game.activity.setQiYuUserInfo("player-7", "token-7");
        game.activity.openServiceActivity(264117, 1001, "客服", "充值问题", "file://" + picture.getPath(), "https://app.example/7");
        assertEquals("客服", Unicorn.getLastTitle());
        // The first two arguments become the source's groupId and shortcutTemplateId, and the
        // title becomes the screen title.
        assertEquals(264117, Unicorn.getLastSource().groupId);
        assertEquals(1001, Unicorn.getLastSource().shortcutTemplateId);
        assertEquals("player-7", Unicorn.getUserInfo().userId);
        // The picture is loaded in the background, so the wait settles the looper for up to 10 s
        // until Unicorn has it.
        assertTrue(game.device.waitFor(() -> Unicorn.getLastPicture() != null, 10000));
        // logoutQiYu clears the user info set above.
        game.activity.logoutQiYu();
        assertNull(Unicorn.getUserInfo());
    }

    @Test
    public void h5PayShowsThePageAndHandsAppLinksToTheSystem() throws Exception {
        Game game = new Game();
        // h5Pay starts H5PayActivity. settle carries the start, so the activity is then current.
        game.activity.h5Pay(1, "https://pay.example/h5/7");
        game.device.settle();
        H5PayActivity pay = game.device.current(H5PayActivity.class);
        // The WebView is the activity's only content view.
        WebView web = (WebView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://pay.example/h5/7", shadowOf(web).getLastLoadedUrl());
        // Web pages stay inside the WebView (false). A weixin scheme link is taken over (true) and
        // started as an activity for the system to resolve.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://pay.example/h5/8"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=7"));
        assertEquals("weixin://wap/pay?prepayid=7", shadowOf(game.device.app).getNextStartedActivity().getDataString());
    }

    /**
     * Checks that the intent opens this package's details page in the system settings.
     */
    private static void assertAppSettings(Intent intent) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.jalvevel.lightteam", intent.getDataString());
    }

    /**
     * Scans from newest to oldest and returns the text (index 2) of the last message to method
     * (index 1), or null if there is none. The list is locked because answers may be appended from
     * other threads.
     */
    private static String lastMessage(String method) {
        synchronized (UnityPlayer.MESSAGES) {
            for (int i = UnityPlayer.MESSAGES.size() - 1; i >= 0; i--) {
                if (UnityPlayer.MESSAGES.get(i)[1].equals(method)) {
                    return UnityPlayer.MESSAGES.get(i)[2];
                }
            }
        }
        return null;
    }
}
