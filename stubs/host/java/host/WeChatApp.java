/*
 * Registers a signed WeChat package and its provider on the device; handle reads each command
 * intent, builds the SDK response bundle and sends it to the caller's .wxapi entry activity.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the WeChat app (package com.tencent.mm), installed on the Robolectric device. It
 * answers each request the app starts towards it the way WeChat does, through the SDK's public
 * MMessageActV2.send: SendAuth with an auth code that the sign-in server issues for the calling app
 * id, PayReq with user cancel unless a test's own call has set paid. It carries the signature that
 * the SDK checks WeChat for, read from the SDK, and answers the SDK's launchWXMiniprogram query on
 * WeChat's provider by opening the mini program (printed and kept).
 */
public final class WeChatApp {

    public static final String PACKAGE = "com.tencent.mm";

    private final Device device;
    private final Context context;
    /** Set by a test's own call only: the person cancels the login, or pays. */
    public boolean userCancels;
    public boolean paid;
    public PayReq lastPayReq;
    /** The last mini program opened: {appId, userName, path, miniprogramType}. */
    public String[] lastMiniProgram;

    WeChatApp(Device device) throws ReflectiveOperationException {
        this.device = device;
        this.context = new ContextWrapper(device.app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        install(true);
        ShadowContentResolver.registerProviderInternal("com.tencent.mm.sdk.comm.provider", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                if ("/launchWXMiniprogram".equals(uri.getPath())) {
                    lastMiniProgram = Arrays.copyOf(args, 4);
                    System.out.println("WeChat stand-in: opens mini program " + args[1] + " at " + args[2]
                            + " for app " + args[0] + ", type " + args[3]);
                }
                return null;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    public void install(boolean installed) throws ReflectiveOperationException {
        if (!installed) {
            shadowOf(device.app.getPackageManager()).removePackage(PACKAGE);
            return;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        // The signature is read from the SDK so its check on WeChat passes.
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(device.app.getPackageManager()).installPackage(info);
    }

    void handle(Intent intent) {
        Bundle extras = intent.getExtras();
        String caller = extras.getString(ConstantsAPI.APP_PACKAGE);
        String content = extras.getString(ConstantsAPI.CONTENT);
        String appId = content == null ? null : Uri.parse(content).getQueryParameter("appid");
        Bundle answer = new Bundle();
        String entry;
        int type = extras.getInt("_wxapi_command_type");
        if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Req req = new SendAuth.Req(extras);
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.transaction = req.transaction;
            resp.state = req.state;
            // Answered at once with no confirm screen, unlike WeChat, where the person accepts the
            // login.
            resp.errCode = userCancels ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
            resp.code = userCancels ? null : device.server.issueWeChatCode(appId);
            resp.toBundle(answer);
            entry = ".wxapi.WXEntryActivity";
        } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            PayReq req = new PayReq();
            req.fromBundle(extras);
            lastPayReq = req;
            PayResp resp = new PayResp();
            resp.transaction = req.transaction;
            resp.prepayId = req.prepayId;
            // paid is false unless set, so a payment ends as user cancel.
            resp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            resp.toBundle(answer);
            entry = ".wxapi.WXPayEntryActivity";
        } else {
            System.out.println("WeChat stand-in: opened with " + intent);
            return;
        }
        answer.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = caller;
        args.targetClassName = caller + entry;
        args.bundle = answer;
        MMessageActV2.send(context, args);
    }
}
