/*
 * The action and extra keys declared below are this stub's own format, not those of the real
 * Douyin open SDK.
 */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

/**
 * Stand-in for the Douyin open SDK (not served). authorize starts the Douyin app with the request
 * in an intent's extras; the app answers by starting the request's callerLocalEntry with the
 * EXTRA_RESP_* extras, which handleIntent turns into an Authorization.Response.
 */
public class DouYinOpenApiFactory {

    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String ACTION_AUTHORIZE = "com.bytedance.sdk.open.douyin.AUTHORIZE";
    public static final String EXTRA_CLIENT_KEY = "douyin.client_key";
    public static final String EXTRA_SCOPE = "douyin.scope";
    public static final String EXTRA_STATE = "douyin.state";
    public static final String EXTRA_CALLER_PACKAGE = "douyin.caller_package";
    public static final String EXTRA_CALLER_ENTRY = "douyin.caller_local_entry";
    public static final String EXTRA_RESP_TYPE = "douyin.resp_type";
    public static final String EXTRA_RESP_ERROR_CODE = "douyin.resp_error_code";
    public static final String EXTRA_RESP_AUTH_CODE = "douyin.resp_auth_code";
    public static final String EXTRA_RESP_STATE = "douyin.resp_state";

    private static DouYinOpenConfig sConfig;

    public static void init(DouYinOpenConfig config) {
        sConfig = config;
    }

    public static DouYinOpenApi create(final Activity activity) {
        final String clientKey = sConfig == null ? null : sConfig.clientKey;
        return new DouYinOpenApi() {
            @Override
            public boolean authorize(Authorization.Request request) {
                if (clientKey == null || !isAppInstalled()) {
                    return false;
                }
                Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(DOUYIN_PACKAGE)
                        .putExtra(EXTRA_CLIENT_KEY, clientKey)
                        .putExtra(EXTRA_SCOPE, request.scope)
                        .putExtra(EXTRA_STATE, request.state)
                        .putExtra(EXTRA_CALLER_PACKAGE, activity.getPackageName())
                        .putExtra(EXTRA_CALLER_ENTRY, request.callerLocalEntry);
                activity.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IApiEventHandler eventHandler) {
                if (intent == null || intent.getIntExtra(EXTRA_RESP_TYPE, 0) != Authorization.TYPE_RESPONSE) {
                    if (eventHandler != null) {
                        eventHandler.onErrorIntent(intent);
                    }
                    return false;
                }
                Authorization.Response response = new Authorization.Response();
                response.errorCode = intent.getIntExtra(EXTRA_RESP_ERROR_CODE, -1);
                response.authCode = intent.getStringExtra(EXTRA_RESP_AUTH_CODE);
                response.state = intent.getStringExtra(EXTRA_RESP_STATE);
                if (eventHandler != null) {
                    eventHandler.onResp(response);
                }
                return true;
            }

            @Override
            public boolean isAppInstalled() {
                try {
                    activity.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
