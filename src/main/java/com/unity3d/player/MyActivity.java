/*
 * Hosts the Unity player and connects it to native login, payment, customer-service and permission
 * code. Each lifecycle callback runs the base class first and then forwards to a hook that is
 * loaded once by reflection. Script-facing methods such as initSdk and the register methods store
 * SDK handles in fields that later calls rely on. registerDouyinApp must run before
 * sendDouyinLogin or isDouyinInstalled, and registerWechatApp before QR login. Results reach Unity
 * only through UnitySendMessage on the NativeBridge object, sometimes from a worker thread.
 */
package com.unity3d.player;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.google.gson.JsonObject;
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.talvavia.biz.channel.ali.AliChannelFactory;
import com.talvavia.biz.channel.combine.ChannelCombineKit;
import com.talvavia.biz.channel.combine.ChannelPlatform;
import com.talvavia.biz.channel.unity.ChannelCombineKitWrapper;
import com.talvavia.biz.channel.unity.IUnityPlayer;
import com.talvavia.biz.channel.wechat.WeChatChannelFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyActivity extends UnityPlayerActivity implements IApiEventHandler {
    /**
     * Holds the base context after attachBaseContext, then the activity itself from onCreate on,
     * so openServiceActivity hands Unicorn an activity context.
     */
    private Context mContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mContext = base;

        // The hook sees the base context before onCreate, and getHook creates it here on first
        // use.
        getHook().attachBaseContext(this, base);
    }

    /**
     * While true, onPause leaves the Unity player running. setCocosing(false) later cycles the
     * player so it runs again.
     */
    private boolean cocosing = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mContext = this;
        getHook().onCreate(bundle, mUnityPlayer);
    }

    /**
     * Passing true only records the flag. Passing false schedules one task a second later that
     * pauses and resumes the Unity player on the UI thread and gives it focus again.
     */
    public void setCocosing(boolean cocosing) {
        this.cocosing = cocosing;
        if (cocosing) {
            return;
        }

        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                // The scheduler's own thread is not the UI thread, so the player calls are posted
                // back to the main looper.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUnityPlayer.pause();
                        mUnityPlayer.resume();
                        mUnityPlayer.requestFocus();
                    }
                });
            }
        }, 1, TimeUnit.SECONDS);
        // A fresh executor is made per call, and shutting it down at once still lets the queued
        // delayed task run, because a scheduled executor keeps delayed tasks after shutdown by
        // default; its thread then ends.
        scheduledExecutorService.shutdown();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        getHook().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        getHook().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 如果处于 cocos 下时不需要 unity 的暂停逻辑
        if (!cocosing) {
            mUnityPlayer.pause();
        }

        getHook().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume runs even while cocosing is true, unlike the pause in onPause.
        mUnityPlayer.resume();

        getHook().onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getHook().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getHook().onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getHook().onNewIntent(intent);

        // 回调会从触发 onNewIntent 触发
        if (_douYinOpenApi != null) {
            // Reached only after registerDouyinApp has set the API. handleIntent reads the
            // returned auth result and calls onReq, onResp or onErrorIntent on this activity.
            _douYinOpenApi.handleIntent(intent, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getHook().onActivityResult(requestCode, resultCode, data);
    }

    private IHook mHook;

    /**
     * Tries the named class once. Any failure (class absent, not an IHook, no public no-arg
     * constructor) falls back to EmptyHook, so mHook is never null after this returns and later
     * calls skip the lookup.
     */
    private IHook getHook() {
        if (mHook == null) {
            try {
                mHook = (IHook) Class.forName("com.wejoy.weland.delegate.UnityHookImpl").newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                mHook = new EmptyHook();
            }
        }

        return mHook;
    }

    /**
     * Records, before the microphone request, whether the rationale was hidden.
     * onRequestPermissionsResult compares it with the state after a denial.
     */
    private AtomicBoolean isForeverDeny;

    /**
     * Before a request the rationale is hidden both on a first request and after the prompt has
     * been blocked, so the flag alone can't tell these apart. The result handler checks again
     * after the answer.
     */
    public void RequestMicroPhonePermission() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO};

        isForeverDeny = new AtomicBoolean();
        isForeverDeny.set(!PermissionHelper.shouldShowRequestPermissionRationale(this, permissions[0])); // 为了检测用户拒绝并不再询问
        // Request code 100 sends the answer to the microphone branch of
        // onRequestPermissionsResult.
        requestPermissions(permissions, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        NotificationPermissionHelper.handlePermissionResult(this, requestCode, grantResults);

        getHook().onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            // An empty grantResults, which the system returns when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.OnMicroPhonePermissionState(mUnityPlayer, true);
            } else {
                // Example: on a first request the rationale is hidden, so the flag is true. A
                // plain denial makes the rationale visible, so the else branch only reports "0".
                // Once the prompt is blocked, the rationale stays hidden before and after, so the
                // settings page opens.
                if (isForeverDeny.get() && !PermissionHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    PermissionHelper.OnMicroPhonePermissionState(mUnityPlayer, false);
                    PermissionHelper.gotoSetting(this);
                } else {
                    PermissionHelper.OnMicroPhonePermissionState(mUnityPlayer, false);
                    // Refreshes the flag from the state after the denial.
                    // RequestMicroPhonePermission overwrites it again before the next request.
                    isForeverDeny.set(!PermissionHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO));
                }
            }
        }
    }

    public void RequestWriteStoragePermission() {
    }

    public void openAuthSetting() {
        PermissionHelper.gotoSetting(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getHook().onBackPressed();
    }

    @Override
    protected void onDestroy() {
        try {
            // Exceptions from the base teardown are swallowed so that the hook's onDestroy still
            // runs.
            super.onDestroy();
        } catch (Exception ignored) {
        }
        getHook().onDestroy();
    }

    public long getBuildCode() {
        return 0;
    }

    private boolean mSdkInited = false;

    /**
     * The first call gives the channel wrapper an IUnityPlayer that exposes this activity and
     * forwards content to NativeBridge.NativeCallUnity, then initialises the wrapper. Later calls
     * return at once.
     */
    public void initSdk() {
        if (mSdkInited) return;

        ChannelCombineKitWrapper.setUnityPlayer(new IUnityPlayer() {
            @Override
            public Activity getCurrentActivity() {
                return MyActivity.this;
            }

            @Override
            public void UnitySendMessage(String content) {
                UnityPlayer.UnitySendMessage("NativeBridge", "NativeCallUnity", content);
            }
        });

        ChannelCombineKitWrapper.init();

        mSdkInited = true;
    }

    /**
     * Builds a channel config from the four arguments and registers it. It then makes a new QR
     * login helper whose callbacks each forward to a NativeBridge method, so calling this again
     * replaces the helper.
     */
    public void registerWechatApp(String appId, String appSecret, String mchId, String key) {
        JsonObject config = new JsonObject();
        config.addProperty("app_id", appId);
        config.addProperty("app_secret", appSecret);
        config.addProperty("app_key", key);
        config.addProperty("mch_id", mchId);

        // Registered under channel key 1; registerAliApp uses key 2.
        ChannelCombineKit.getInstance().register(1, new ChannelPlatform(new WeChatChannelFactory(), config));
        _wechatQRCodeLogin = new WechatQRCodeLogin(this);
        _wechatQRCodeLogin.init(appId, appSecret);
        _wechatQRCodeLogin.setCallback(new WechatQRCodeLogin.IWechatQRCodeCallback() {
            @Override
            public void onQRCodeReceived(String url) {
                UnityPlayer.UnitySendMessage("NativeBridge", "OnWechatQRCodeReceived", url);
            }
            
            @Override
            public void onQRCodeScanned() {
                UnityPlayer.UnitySendMessage("NativeBridge", "OnWechatQRCodeScanned", "");
            }
            
            @Override
            public void onLoginSuccess(String openId, String accessToken) {
                // 构建JSON字符串
                String json = "{\"openid\":\"" + openId + "\",\"access_token\":\"" + accessToken + "\"}";
                // Unity receives the same openid/access_token object shape as on the Douyin
                // success path.
                UnityPlayer.UnitySendMessage("NativeBridge", "OnWechatLoginSuccessCallback", json);
            }
            
            @Override
            public void onLoginFailed(String error) {
                // The error text is dropped and Unity gets an empty string.
                UnityPlayer.UnitySendMessage("NativeBridge", "OnWechatLoginFailCallback", "");
            }
        });
    }

    private DouYinOpenApi _douYinOpenApi;
    private String _douyinAppId;
    private String _douyinAppSecret;
    private WechatQRCodeLogin _wechatQRCodeLogin;

    /**
     * Binds the API to this activity using the client key. The key and secret are kept for the
     * token exchange in requestDyToken.
     */
    public void registerDouyinApp(String clientKey, String clientSecret) {
        DouYinOpenConfig config = new DouYinOpenConfig(clientKey);
        DouYinOpenApiFactory.init(config);

        _douYinOpenApi = DouYinOpenApiFactory.create(this);

        _douyinAppId = clientKey;
        _douyinAppSecret = clientSecret;
    }

    /**
     * Registers channel key 2. sign_type is always RSA2, and the other values pass through as
     * given.
     */
    public void registerAliApp(String appId, String sellerId, String notifyUrl, String sign) {
        JsonObject config = new JsonObject();
        config.addProperty("app_id", appId);
        config.addProperty("seller_id", sellerId);
        config.addProperty("notify_url", notifyUrl);
        config.addProperty("sign", sign);
        config.addProperty("sign_type", "RSA2");

        ChannelCombineKit.getInstance().register(2, new ChannelPlatform(new AliChannelFactory(), config));
    }

    /**
     * Initialises Unicorn with the given key, a default status-bar notification config and
     * UILImageLoader for images.
     */
    public void initQiYu(String key, String name) {
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        Unicorn.init(this, key, options, new UILImageLoader());
    }

    /**
     * Opens the consult screen only when Unicorn reports the service as available. Otherwise
     * nothing happens and Unity is not told.
     */
    public void openServiceActivity(long groupID, long templateID, String title, String desc, String pic_url, String url) {
        ConsultSource source = new ConsultSource(desc, pic_url, url);
        source.groupId = groupID;
        source.shortcutTemplateId = templateID;
        if (Unicorn.isServiceAvailable()) {
            Unicorn.openServiceActivity(mContext, title, source);
        }
    }

    /**
     * getPackageInfo throws when the named package is absent, and any exception here counts as not
     * installed.
     */
    public boolean isWechatInstalled() {
        try {
            getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isAliPayInstalled() {
        try {
            getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
            return true;
        } catch (Exception e) {
            // If the package lookup fails, the method asks whether any activity handles this URI
            // scheme, so an app that registers the scheme still counts as installed.
            Uri uri = Uri.parse("alipays://platformapi/startApp");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            ComponentName cn = it.resolveActivity(getPackageManager());
            return cn != null;
        }
    }

    public boolean isDouyinInstalled() {
        return _douYinOpenApi.isAppInstalled();
    }

    public void sendWechatLoginByQRCode() {
        // Without registerWechatApp there is no helper, so Unity gets the failure callback right
        // away rather than no answer.
        if (_wechatQRCodeLogin != null) {
            _wechatQRCodeLogin.startQRCodeLogin();
        } else {
            UnityPlayer.UnitySendMessage("NativeBridge", "OnWechatLoginFailCallback", "");
        }
    }

    public void sendDouyinLogin() {
        //  登录授权
        Authorization.Request request = new Authorization.Request();
        request.scope = "user_info";
        request.state = "dy_login"; // 用于保持请求和回调的状态，授权请求后原样带回给第三方。
        // Names this activity as the entry the auth result returns to. The result arrives through
        // onNewIntent and goes on to onResp.
        request.callerLocalEntry = "com.unity3d.player.MyActivity";
        // _douYinOpenApi stays null until registerDouyinApp has run.
        _douYinOpenApi.authorize(request);
    }

    /**
     * The token is sent as the user data field. Unicorn exceptions are printed and otherwise
     * ignored, so Unity gets no signal on failure.
     */
    public void setQiYuUserInfo(String accId, String token) {
        try {
            YSFUserInfo userInfo = new YSFUserInfo();
            userInfo.userId = accId;
            userInfo.data = token;
            Unicorn.setUserInfo(userInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void logoutQiYu() {
        Unicorn.logout();
    }

    /**
     * Passes the platform code and URL as the extras payPlatform and payUrl. startActivity is
     * used, so no result comes back here.
     */
    public void h5Pay(int payPlatform, String url) {
        Intent intent = new Intent(MyActivity.this, H5PayActivity.class);
        intent.putExtra("payPlatform", payPlatform);
        intent.putExtra("payUrl", url);
        startActivity(intent);
    }

    @Override
    public void onErrorIntent(Intent intent) {

    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * Only authorization responses are handled. On success, the code is exchanged for a token only
     * when the state matches the "dy_login" set in sendDouyinLogin, so a success with another
     * state sends nothing to Unity.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        // 2: 授权登录的回调类型
        if (baseResp.getType() == 2) {
            Authorization.Response response = (Authorization.Response) baseResp;
            if (baseResp.isSuccess()) {
                String authCode = response.authCode;
                if ("dy_login".equals(response.state)) {
                    requestDyToken(authCode);
                }
            } else {
                UnityPlayer.UnitySendMessage("NativeBridge", "OnDouyinLoginFailCallback", "");
            }
        }
    }

    /**
     * Runs on a new thread because network I/O is not allowed on the main thread. It posts a JSON
     * body with the stored key, secret and code, and reports to Unity from that worker thread. Any
     * exception reports failure.
     */
    private void requestDyToken(String authCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlStr = "https://open.douyin.com/oauth/access_token/";
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);

                    String postData = "{\"client_key\":\"" + _douyinAppId +
                            "\",\"client_secret\":\"" + _douyinAppSecret +
                            "\",\"code\":\"" + authCode +
                            "\",\"grant_type\":\"authorization_code\"}";

                    OutputStream os = conn.getOutputStream();
                    os.write(postData.getBytes("UTF-8"));
                    os.close();

                    // Any status other than 200 reports failure without reading the error body.
                    if (conn.getResponseCode() == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuffer response = new StringBuffer();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();

                        // 解析返回的token
                        String responseStr = response.toString();
                        // 构建JSON字符串
                        String json = "{\"openid\":\"" + extractValue(responseStr, "open_id") + "\",\"access_token\":\"" + extractValue(responseStr, "access_token") + "\"}";
                        // Values come from extractValue, so a missing key gives an empty field
                        // inside a success message rather than a failure.
                        UnityPlayer.UnitySendMessage("NativeBridge", "OnDouyinLoginSuccessCallback", json);
                    } else {
                        UnityPlayer.UnitySendMessage("NativeBridge", "OnDouyinLoginFailCallback", "");
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    UnityPlayer.UnitySendMessage("NativeBridge", "OnDouyinLoginFailCallback", "");
                }
            }
        }).start();
    }

    /**
     * Finds the first "key":" with no space after the colon and returns the text up to the next
     * double quote. Example: open_id in {"data":{"open_id":"u1"}} gives u1. A missing key, a space
     * after the colon, or a non-string value gives "".
     */
    private String extractValue(String json, String key) {
        // 查找指定key对应的值
        String searchKey = "\"" + key + "\":\"";
        int startIndex = json.indexOf(searchKey);
        if (startIndex == -1) {
            return "";
        }
        startIndex += searchKey.length();
        int endIndex = json.indexOf("\"", startIndex);
        if (endIndex == -1) {
            return "";
        }
        return json.substring(startIndex, endIndex);
    }
}
