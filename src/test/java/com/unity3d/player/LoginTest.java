/*
 * Covers the Douyin and WeChat QR-code logins, which report to Unity through UnitySendMessage;
 * Device.awaitMessage reads the reports back from UnityPlayer.MESSAGES. The QR test also counts
 * the sign-in server's ticket requests and watches the threads a login starts. This shows that a
 * second login reuses the ticket and that only one listener answers. WechatQRCodeLogin is also
 * used directly, to check failure texts and that release silences a pending failure.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvevel.lightteam.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The expected login text has openid before access_token, each with its prefix. The opening
     * brace is escaped, while a lone closing brace is already literal in Java's regex.
     */
    private static final String TOKEN_JSON = "\\{\"openid\":\"o\\w+\",\"access_token\":\"ACCESS_\\w+\"}";

    @Test
    public void douyinLoginGivesTheServersTokenAndAWrongSecretFails() throws Exception {
        Game game = new Game();
        game.activity.registerDouyinApp(Game.DY_KEY, Game.DY_SECRET);
        assertTrue(game.activity.isDouyinInstalled());
        game.activity.sendDouyinLogin();
        // settle carries the login's activity start to the device's Douyin app and runs the main
        // looper for its answer.
        game.device.settle();
        // An empty part matches any text sent to that method.
        String success = game.device.awaitMessage("OnDouyinLoginSuccessCallback", "");
        assertTrue(success, success.matches(TOKEN_JSON));

        // Re-registering replaces the secret, so the next login fails.
        game.activity.registerDouyinApp(Game.DY_KEY, "wrong");
        game.activity.sendDouyinLogin();
        game.device.settle();
        assertNotNull(game.device.awaitMessage("OnDouyinLoginFailCallback", ""));
    }

    @Test
    public void weChatQrCodeLoginShowsTheCodeThenLogsInAndKeepsItsTicket() throws Exception {
        Game game = new Game();
        game.activity.registerWechatApp(Game.WX_APP, Game.WX_SECRET, Game.WX_MCH, Game.WX_KEY);
        game.activity.sendWechatLoginByQRCode();
        String success = game.device.awaitMessage("OnWechatLoginSuccessCallback", "");
        assertTrue(success, success.matches(TOKEN_JSON));
        byte[] png = Base64.getDecoder().decode(game.device.awaitMessage("OnWechatQRCodeReceived", ""));
        // Bytes 1 to 3 of the PNG signature spell PNG, so this checks that the text is Base64 of a
        // PNG image.
        assertEquals("PNG", new String(png, 1, 3));
        assertNotNull(game.device.awaitMessage("OnWechatQRCodeScanned", ""));

        // Ticket requests made so far; the second login must not add one.
        int tickets = game.device.server.requestCounts.get("/cgi-bin/ticket/getticket");
        // Cleared so that the list below holds only the second login's messages.
        UnityPlayer.MESSAGES.clear();
        Set<Thread> before = Device.threads();
        game.activity.sendWechatLoginByQRCode();
        assertNotNull(game.device.awaitMessage("OnWechatLoginSuccessCallback", "access_token"));
        // Waits until every thread started since the snapshot has ended or sits waiting, so a late
        // answer from the first login's listener would already have arrived.
        game.device.waitForWork(before, 20000);
        assertEquals(tickets, (int) game.device.server.requestCounts.get("/cgi-bin/ticket/getticket"));
        // one login, one listener: no answer from the first login's listener
        List<String> methods = new ArrayList<>();
        // Listeners append from their own threads, so reads lock the list.
        synchronized (UnityPlayer.MESSAGES) {
            UnityPlayer.MESSAGES.forEach(message -> methods.add(message[1]));
        }
        // Exactly one message of each kind, in this order.
        assertEquals(Arrays.asList("OnWechatQRCodeReceived", "OnWechatQRCodeScanned", "OnWechatLoginSuccessCallback"), methods);
    }

    @Test
    public void weChatQrCodeLoginFailsWithAWrongSecretOrNoRegistration() throws Exception {
        Game game = new Game();
        // Without registerWechatApp, the login fails.
        game.activity.sendWechatLoginByQRCode();
        assertNotNull(game.device.awaitMessage("OnWechatLoginFailCallback", ""));

        // a wrong secret, without registering it as the game's WeChat channel
        String[] failure = new String[1];
        WechatQRCodeLogin login = new WechatQRCodeLogin(game.activity);
        login.init(Game.WX_APP, "wrong");
        WechatQRCodeLogin.IWechatQRCodeCallback callback = new WechatQRCodeLogin.IWechatQRCodeCallback() {
            @Override public void onQRCodeReceived(String base64ImageData) { }
            @Override public void onQRCodeScanned() { }
            // A success is recorded too, so that it fails the comparison below.
            @Override public void onLoginSuccess(String openId, String accessToken) { failure[0] = "logged in"; }
            @Override public void onLoginFailed(String error) { failure[0] = error; }
        };
        login.setCallback(callback);
        login.startQRCodeLogin();
        game.device.waitFor(() -> failure[0] != null, 20000);
        // The error text nests the cause after a colon: the token failure sits inside the ticket
        // failure.
        assertEquals("Failed to get sdk_ticket: Failed to get access_token", failure[0]);

        // released while its failure waits for the UI thread: the owner hears nothing more
        failure[0] = null;
        WechatQRCodeLogin released = new WechatQRCodeLogin(game.activity);
        released.setCallback(callback);
        // startQRCodeLogin runs and returns on another thread, leaving its failure queued for the
        // main looper until settle.
        Thread thread = new Thread(released::startQRCodeLogin);
        thread.start();
        thread.join();
        // Released before settle runs the queued failure, so the callback must not be called.
        released.release();
        game.device.settle();
        assertNull(failure[0]);
    }
}
