/*
 * Drives a QR-code login through the WeChat OpenSDK's IDiffDevOAuth. startQRCodeLogin first makes
 * sure an sdk_ticket is cached, fetching an app access_token and then the ticket on a background
 * thread. It then signs an auth request with that ticket. The auth listener delivers the QR image,
 * a scanned notice and finally an auth code, which another background thread exchanges for an
 * openid and access_token. Every result reaches the caller's IWechatQRCodeCallback through notify
 * methods that post to the activity's UI thread. Expected order: construct, init, setCallback,
 * startQRCodeLogin, and release when done.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatQRCodeLogin {

    private static final String TAG = "WechatQRCodeLogin";
    private static final String SCOPE = "snsapi_userinfo";
    private static final int NONCE_STR_LENGTH = 32;
    private static final String URL_ACCESS_TOKEN = "https://api.weixin.qq.com/cgi-bin/token";
    private static final String URL_SDK_TICKET = "https://api.weixin.qq.com/cgi-bin/ticket/getticket";
    private static final String URL_OAUTH_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_OPEN_ID = "openid";
    private static final String KEY_TICKET = "ticket";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_ERR_CODE = "errcode";
    private static final String KEY_ERR_MSG = "errmsg";

    /**
     * Used only to post callback invocations onto the UI thread.
     */
    private Activity mActivity;
    private IWechatQRCodeCallback mCallback;
    /**
     * Obtained once in the constructor and reused for every login attempt.
     */
    private IDiffDevOAuth mDiffDevOAuth;
    private String mCurrentQRCodePath;
    private String mAppId;
    private String mAppSecret;
    /**
     * The ticket outlives a single login so later attempts can skip the two network calls.
     * mTicketExpireTime is wall-clock milliseconds, set five minutes before the server-stated
     * expiry.
     */
    private String mSdkTicket;
    private long mTicketExpireTime;

    /**
     * Continuation for ensureSdkTicket. It runs on the caller's thread on a cache hit and on the
     * fetch thread otherwise.
     */
    private interface TicketCallback {
        void onSuccess(String ticket);
        void onFailed(String error);
    }

    /**
     * Every method here is invoked on the activity's UI thread through the notify methods.
     */
    public interface IWechatQRCodeCallback {
        /**
         * @param base64ImageData 二维码图片的Base64编码数据
         */
        void onQRCodeReceived(String base64ImageData);
        void onQRCodeScanned();
        void onLoginSuccess(String openId,String accessToken);
        void onLoginFailed(String error);
    }
    public WechatQRCodeLogin(Activity activity) {
        this.mActivity = activity;
        mDiffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth(); // 获取 IDiffDevOAuth 实例
    }

    public void init(String appId, String appSecret) {
        this.mAppId = appId;
        this.mAppSecret = appSecret;
    }

    public void setCallback(IWechatQRCodeCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Failures are reported through onLoginFailed rather than thrown, including missing
     * configuration from init.
     */
    public void startQRCodeLogin() {
        if (mDiffDevOAuth == null) {
            notifyLoginFailed("OAuth service not initialized");
            return;
        }
        
        if (mAppId == null || mAppSecret == null) {
            notifyLoginFailed("AppId or AppSecret not configured");
            return;
        }

        // 有未过期的缓存则直接使用，否则重新获取
        ensureSdkTicket(new TicketCallback() {
            @Override
            public void onSuccess(String ticket) {
                // On a fetch this runs on the background thread, so auth may also be started off
                // the main thread.
                performAuth();
            }
            
            @Override
            public void onFailed(String error) {
                notifyLoginFailed("Failed to get sdk_ticket: " + error);
            }
        });
    }
    
    /**
     * 执行实际的授权操作
     */
    private void performAuth() {
        // The same nonce and seconds-based timestamp must go into both the signature and the auth
        // call, or the signature will not match.
        String nonceStr = generateNonceStr();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String signature = generateSignature(nonceStr, timestamp);

        // Stops any running session and detaches its listeners first, so an earlier attempt cannot
        // deliver a QR code or result alongside the new one.
        mDiffDevOAuth.stopAuth();
        mDiffDevOAuth.removeAllListeners();
        boolean result = mDiffDevOAuth.auth(
            mAppId,
            SCOPE,
            nonceStr,
            timestamp,
            signature,
            new OAuthListener() {
                @Override
                public void onAuthGotQrcode(String qrCodePath, byte[] imgBuf) {
                    handleQRCodeReceived(qrCodePath, imgBuf);
                }

                @Override
                public void onQrcodeScanned() {
                    handleQRCodeScanned();
                }

                @Override
                public void onAuthFinish(OAuthErrCode errCode, String authCode) {
                    handleAuthFinish(errCode, authCode);
                }
            }
        );
        
        // false means auth did not start, so the listener will receive no events and the caller
        // must be told here.
        if (!result) {
            notifyLoginFailed("Failed to start auth");
        }
    }

    private void handleQRCodeReceived(String qrCodePath, byte[] imgBuf) {
        mCurrentQRCodePath = qrCodePath;
        // 将图片数据转换为Base64编码字符串
        if (imgBuf != null && imgBuf.length > 0) {
            // NO_WRAP gives a single Base64 line with no newlines. A null or empty buffer becomes
            // a login failure instead of an empty image.
            String base64ImageData = Base64.encodeToString(imgBuf, Base64.NO_WRAP);
            notifyQRCodeReceived(base64ImageData);
        } else {
            notifyLoginFailed("Invalid QR code image data");
        }
    }

    private void handleQRCodeScanned() {
        notifyQRCodeScanned();
    }

    private void handleAuthFinish(OAuthErrCode errCode, String authCode) {
        // Only an OK code with a non-null auth code goes on to the token exchange. Every other
        // code is reported by its enum name.
        if (errCode == OAuthErrCode.WechatAuth_Err_OK && authCode != null) {
            requestAccessToken(authCode);
        } else {
            notifyLoginFailed("Auth failed with code: " + (errCode != null ? errCode.toString() : "unknown"));
        }
    }

    private void ensureSdkTicket(final TicketCallback callback) {
        // On a cache hit the callback runs synchronously. Otherwise a fetch replaces both the
        // ticket and its expiry.
        if (mSdkTicket != null && System.currentTimeMillis() < mTicketExpireTime) {
            callback.onSuccess(mSdkTicket);
        } else {
            fetchSdkTicket(callback);
        }
    }

    private void fetchSdkTicket(final TicketCallback callback) {
        // Network I/O runs on a new thread because Android forbids it on the main thread. Every
        // callback path below fires on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 1. 获取 access_token
                    String accessToken = fetchAccessToken();
                    if (accessToken == null) {
                        callback.onFailed("Failed to get access_token");
                        return;
                    }

                    // 2. 获取 sdk_ticket
                    String urlStr = URL_SDK_TICKET + "?access_token=" + accessToken + "&type=2";
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);

                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String response = readResponse(conn);
                        JSONObject jsonObject = new JSONObject(response);

                        // An errcode of 0 counts as success and falls through to read the ticket.
                        // Any other value ends the fetch with a failure.
                        if (jsonObject.has(KEY_ERR_CODE)) {
                            int errCode = jsonObject.getInt(KEY_ERR_CODE);
                            if (errCode != 0) {
                                String errMsg = jsonObject.optString(KEY_ERR_MSG, "Unknown error");
                                callback.onFailed("Error code: " + errCode + ", message: " + errMsg);
                                conn.disconnect();
                                return;
                            }
                        }

                        if (jsonObject.has(KEY_TICKET)) {
                            String ticket = jsonObject.getString(KEY_TICKET);
                            // Example: expiresIn 7200 gives 7200 * 1000 - 300000 = 6900000 ms, so
                            // the cache is treated as stale after 115 minutes. The long literal
                            // keeps the multiplication from overflowing int.
                            int expiresIn = jsonObject.optInt(KEY_EXPIRES_IN, 7200);

                            mSdkTicket = ticket;
                            // 提前5分钟过期
                            mTicketExpireTime = System.currentTimeMillis() + (expiresIn * 1000L - 300000L);

                            Log.d(TAG, "Got sdk_ticket, expires in " + expiresIn + " seconds");
                            callback.onSuccess(ticket);
                        } else {
                            callback.onFailed("Ticket not found in response");
                        }
                    } else {
                        callback.onFailed("HTTP error: " + responseCode);
                    }
                    conn.disconnect();
                } catch (JSONException e) {
                    Log.e(TAG, "JSON parsing error", e);
                    callback.onFailed("JSON parsing error: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Exception in fetchSdkTicket", e);
                    callback.onFailed("Exception: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Blocking call made only from the fetch thread. Returns null on a non-200 status, a non-zero
     * errcode, a missing access_token key or any exception, and fetchSdkTicket turns that null
     * into a failure.
     */
    private String fetchAccessToken() {
        try {
            String urlStr = URL_ACCESS_TOKEN + "?grant_type=client_credential&appid=" + mAppId + "&secret=" + mAppSecret;
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = readResponse(conn);
                JSONObject jsonObject = new JSONObject(response);

                // 检查错误码
                if (jsonObject.has(KEY_ERR_CODE)) {
                    int errCode = jsonObject.getInt(KEY_ERR_CODE);
                    if (errCode != 0) {
                        String errMsg = jsonObject.optString(KEY_ERR_MSG, "Unknown error");
                        Log.e(TAG, "Failed to get access_token: " + errMsg);
                        conn.disconnect();
                        return null;
                    }
                }

                if (jsonObject.has(KEY_ACCESS_TOKEN)) {
                    String token = jsonObject.getString(KEY_ACCESS_TOKEN);
                    Log.d(TAG, "Got access_token");
                    conn.disconnect();
                    return token;
                }
            }
            conn.disconnect();
        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing error in fetchAccessToken", e);
        } catch (Exception e) {
            Log.e(TAG, "Exception in fetchAccessToken", e);
        }
        return null;
    }

    private void requestAccessToken(final String authCode) {
        // Exchanges the one-time auth code for the user's openid and access_token on its own
        // thread. Success requires both keys in the response.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlStr = URL_OAUTH_TOKEN +
                            "?appid=" + mAppId +
                            "&secret=" + mAppSecret +
                            "&code=" + authCode +
                            "&grant_type=authorization_code";

                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);

                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String response = readResponse(conn);
                        JSONObject jsonObject = new JSONObject(response);

                        if (jsonObject.has(KEY_ERR_CODE)) {
                            int errCode = jsonObject.getInt(KEY_ERR_CODE);
                            if (errCode != 0) {
                                String errMsg = jsonObject.optString(KEY_ERR_MSG, "Unknown error");
                                notifyLoginFailed("Error code: " + errCode + ", message: " + errMsg);
                                conn.disconnect();
                                return;
                            }
                        }

                        if (jsonObject.has(KEY_OPEN_ID) && jsonObject.has(KEY_ACCESS_TOKEN)) {
                            String openId = jsonObject.getString(KEY_OPEN_ID);
                            String token = jsonObject.getString(KEY_ACCESS_TOKEN);
                            Log.d(TAG, "Login success, got openId and access_token");
                            notifyLoginSuccess(openId, token);
                        } else {
                            notifyLoginFailed("Invalid token response: missing openid or access_token");
                        }
                    } else {
                        notifyLoginFailed("HTTP error: " + responseCode);
                    }
                    conn.disconnect();
                } catch (JSONException e) {
                    Log.e(TAG, "JSON parsing error in requestAccessToken", e);
                    notifyLoginFailed("JSON parsing error: " + e.getMessage());
                } catch (Exception e) {
                    Log.e(TAG, "Exception in requestAccessToken", e);
                    notifyLoginFailed("Exception: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Draws 32 characters from a 62-character alphabet of letters and digits, for example a
     * 32-character string such as "aZ3k...".
     */
    private String generateNonceStr() {
        StringBuilder sb = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        for (int i = 0; i < NONCE_STR_LENGTH; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * Fields are joined in alphabetical key order (appid, noncestr, sdk_ticket, timestamp), then
     * SHA-1 hashed to 40 lowercase hex characters. It reads mSdkTicket, so ensureSdkTicket must
     * have succeeded first. An empty string is returned on failure.
     */
    private String generateSignature(String nonceStr, String timestamp) {
        try {
            // SHA-1(appid、noncestr、sdk_ticket、timestamp 拼接串)
            String concat = "appid=" + mAppId
                    + "&noncestr=" + nonceStr
                    + "&sdk_ticket=" + mSdkTicket
                    + "&timestamp=" + timestamp;

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(concat.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF maps the signed byte to 0–255, and a single digit gets a leading zero:
                // 0x0a becomes "a", then "0a".
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error generating signature", e);
            return "";
        }
    }

    private String readResponse(HttpURLConnection conn) throws Exception {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder response = new StringBuilder();
        String line;
        // Lines are concatenated without separators, which leaves JSON content intact.
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        return response.toString();
    }

    private void notifyQRCodeReceived(final String base64ImageData) {
        // The outer check avoids posting when no callback is set. The inner one covers release
        // clearing mCallback between the post and the run; the other notify methods follow the
        // same pattern.
        if (mCallback != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onQRCodeReceived(base64ImageData);
                    }
                }
            });
        }
    }
    
    private void notifyQRCodeScanned() {
        if (mCallback != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onQRCodeScanned();
                    }
                }
            });
        }
    }

    private void notifyLoginSuccess(final String openId,final String accessToken) {
        if (mCallback != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onLoginSuccess(openId,accessToken);
                    }
                }
            });
        }
    }

    private void notifyLoginFailed(final String errorMsg) {
        // Logged whether or not a callback is set.
        Log.e(TAG, "Login failed: " + errorMsg);
        if (mCallback != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onLoginFailed(errorMsg);
                    }
                }
            });
        }
    }

    /**
     * Clearing the cached ticket makes the next startQRCodeLogin fetch a fresh one. The app id and
     * secret from init are kept.
     */
    public void release() {
        mDiffDevOAuth.stopAuth();
        mCallback = null;
        mSdkTicket = null;
        mCurrentQRCodePath = null;
    }
}
