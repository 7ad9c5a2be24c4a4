/*
 * Registers a Douyin package on the device and answers authorize intents by starting the caller's
 * entry activity.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;

/**
 * Stand-in for the Douyin app, installed on the Robolectric device. It answers an authorize request
 * by starting the request's callerLocalEntry with an auth code that the sign-in server issues for
 * the request's client key, and the request's state.
 */
public final class DouyinApp {

    public static final String PACKAGE = DouYinOpenApiFactory.DOUYIN_PACKAGE;

    private final Device device;

    DouyinApp(Device device) {
        this.device = device;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(device.app.getPackageManager()).installPackage(info);
    }

    void handle(Intent request) {
        Intent answer = new Intent()
                .setClassName(request.getStringExtra(DouYinOpenApiFactory.EXTRA_CALLER_PACKAGE),
                        request.getStringExtra(DouYinOpenApiFactory.EXTRA_CALLER_ENTRY))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(DouYinOpenApiFactory.EXTRA_RESP_TYPE, Authorization.TYPE_RESPONSE)
                .putExtra(DouYinOpenApiFactory.EXTRA_RESP_ERROR_CODE, 0)
                .putExtra(DouYinOpenApiFactory.EXTRA_RESP_AUTH_CODE,
                        device.server.issueDouyinCode(request.getStringExtra(DouYinOpenApiFactory.EXTRA_CLIENT_KEY)))
                .putExtra(DouYinOpenApiFactory.EXTRA_RESP_STATE, request.getStringExtra(DouYinOpenApiFactory.EXTRA_STATE));
        device.app.startActivity(answer);
    }
}
