/*
 * Performs WeChat login as an IAuthor. It checks that the app is installed, sends an authorization
 * request through WeChatEntityActivity and, once a code is granted, exchanges it for an access
 * token over HTTP on a private single-thread executor. Token results are posted back to the main
 * thread before reaching the caller's callback, while cancel and error responses are reported
 * directly from the response handler. Logout, account switching and extra settings are not
 * supported.
 */
package com.talvavia.biz.channel.wechat;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.talvavia.biz.channel.combine.ApplicationHolder;
import com.talvavia.biz.channel.combine.internal.Callback;
import com.talvavia.biz.channel.combine.internal.ChannelConstants;
import com.talvavia.biz.channel.combine.internal.IAuthor;
import com.talvavia.biz.channel.wechat.base.WeChatEntityActivity;
import com.talvavia.biz.channel.wechat.base.WeChatSDKHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WeChatAuthor implements IAuthor {

    private static final String SCOPE = "snsapi_userinfo";
    /**
     * Returns token results to the main thread, since the exchange runs off it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One background thread per WeChatAuthor instance; WeChatChannel.getAuthor creates a new
     * instance on every call.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void login(Activity activity, Callback callback) {
        // Fails fast with FAIL and the localized not-installed text. The callback may be null
        // throughout, so every notification is guarded.
        if (!WeChatSDKHolder.getInstance().isInstallWeChat()) {
            if (callback != null) {
				callback.onFail(ChannelConstants.ResultCode.FAIL,
						ApplicationHolder.getApplication().getString(R.string.wx_not_install));
            }
            return ;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = SCOPE;
        // Transaction is "login_" followed by the current epoch milliseconds, tagging this
        // request.
        req.transaction = buildTransaction();
        WeChatEntityActivity.sendWeChatReq(activity, req, new SendAuth.Resp(), resp -> {
            int errCode = resp.errCode;
            String errStr = resp.errStr;
            // Only ERR_OK carries a usable code. The app id and secret are read now and captured
            // for the background task.
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                final String appId = WeChatSDKHolder.getInstance().getAppId();
                final String appSecret = WeChatSDKHolder.getInstance().getAppSecret();
                final String code = resp.code;
                // Android does not allow network calls on the main thread, so the exchange runs on
                // the executor and its outcome is reposted to mainHandler.
                executor.execute(() -> {
                    getAccessToken(appId, appSecret, code, new Callback() {
                        @Override
                        public void onSuccess(JsonObject data) {
                            mainHandler.post(() -> {
                                if (callback != null) {
                                    callback.onSuccess(data);
                                }
                            });
                        }

                        @Override
                        public void onFail(int errCode, String errStr) {
                            mainHandler.post(() -> {
                                if (callback != null) {
                                    callback.onFail(errCode, errStr);
                                }
                            });
                        }
                    });
                });
            } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // A user cancel maps to the channel's CANCEL code and text; any other code passes
                // the SDK's own errCode and errStr through.
                if (callback != null) {
					callback.onFail(ChannelConstants.ResultCode.CANCEL, ChannelConstants.StringConstants.LOGIN_CANCEL);
                }
            } else {
				if (callback != null) {
					callback.onFail(errCode, errStr);
				}
            }
        });
    }

    private String buildTransaction() {
        return "login_" + System.currentTimeMillis();
    }

    /**
     * Runs on the executor thread and reports synchronously through the given callback. The query
     * string joins app id, secret, code and the authorization_code grant type.
     */
    private void getAccessToken(String appId, String appSecret, String code, Callback callback) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://api.weixin.qq.com/sns/oauth2/access_token?");
        builder.append("appid=").append(appId);
        builder.append("&secret=").append(appSecret);
        builder.append("&code=").append(code);
        builder.append("&grant_type=authorization_code");
        try {
            URL url = new URL(builder.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            // Reads the whole body as UTF-8 and joins its lines with no separator before parsing
            // them as one JSON object.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            JsonObject jsonObject = JsonParser.parseString(sb.toString()).getAsJsonObject();
            // The service reports failure with an errcode field in the body; errmsg is optional
            // and defaults to empty. Any other object counts as success and is handed over whole.
            if (jsonObject.has("errcode")) {
                int errCode = jsonObject.get("errcode").getAsInt();
                String errMsg = "";
                if (jsonObject.has("errmsg")) {
                    errMsg = jsonObject.get("errmsg").getAsString();
                }
                if (callback != null) {
                    callback.onFail(errCode, errMsg);
                }
            } else {
                if (callback != null) {
                    callback.onSuccess(jsonObject);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            if (callback != null) {
				callback.onFail(ChannelConstants.ResultCode.FAIL, e.getMessage());
            }
        }
    }

    @Override
    public void logout(Activity activity, Callback callback) {
        if (callback != null) {
			callback.onFail(ChannelConstants.ResultCode.NOT_SUPPORT_METHOD, ChannelConstants.StringConstants.NOT_SUPPORT_METHOD);
        }
    }

    @Override
    public void switchAuthor(Activity activity, Callback callback) {
        if (callback != null) {
			callback.onFail(ChannelConstants.ResultCode.NOT_SUPPORT_METHOD, ChannelConstants.StringConstants.NOT_SUPPORT_METHOD);
        }
    }

    @Override
    public boolean isLogin() {
        return false;
    }

    @Override
    public void setExtra(JsonObject extra) {

    }

}
