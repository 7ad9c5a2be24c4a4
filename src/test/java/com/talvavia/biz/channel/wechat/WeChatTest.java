/*
 * Drives the WeChat channel: login and pay through the game's bridge, and WeChatAuthor called
 * directly. The device's WeChat app answers the requests, and the sign-in server exchanges the
 * login code for a token. Flags on the device's WeChat app (userCancels, paid, install) choose
 * each answer. lastPayReq keeps the last pay request so its fields and signature can be checked.
 */
package com.talvavia.biz.channel.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.jalvevel.lightteam.Game;
import com.jalvevel.unityplayer.R;
import com.talvavia.biz.channel.combine.internal.ChannelConstants;
import com.talvavia.biz.channel.wechat.base.WeChatSDKHolder;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    @Test
    public void loginThroughTheBridgeExchangesWeChatsCodeForAToken() throws Exception {
        Game game = new Game().withChannels();
        JsonObject answer = game.ask("login", 61, "{\"channelId\":1}");
        // Success gives code 200, with msg holding the token JSON. It is matched loosely, so other
        // fields may sit around access_token and openid as long as they come in that order.
        assertEquals(200, answer.get("code").getAsInt());
        assertTrue(answer.get("msg").getAsString().matches(".*\"access_token\":\"ACCESS_\\w+\".*\"openid\":\"o\\w+\".*"));
    }

    @Test
    public void loginCancelledOrWithoutWeChatFails() throws Exception {
        Game game = new Game().withChannels();
        // Cancellation is checked while WeChat is still installed and gives -2 with LOGIN_CANCEL.
        game.device.weChat.userCancels = true;
        JsonObject cancelled = game.ask("login", 62, "{\"channelId\":1}");
        assertEquals(-2, cancelled.get("code").getAsInt());
        assertEquals(ChannelConstants.StringConstants.LOGIN_CANCEL, cancelled.get("msg").getAsString());

        // With WeChat removed, login gives -1 with the wx_not_install string rather than a cancel.
        game.device.weChat.install(false);
        assertFalse(game.activity.isWechatInstalled());
        JsonObject missing = game.ask("login", 63, "{\"channelId\":1}");
        assertEquals(-1, missing.get("code").getAsInt());
        assertEquals(game.activity.getString(R.string.wx_not_install), missing.get("msg").getAsString());
    }

    @Test
    public void aWrongSecretGivesTheServersErrcode() throws Exception {
        Game game = new Game();
        assertTrue(game.activity.isWechatInstalled());
        // Recreates the shared WXAPI with a wrong secret, so the token exchange fails on the
        // server's side.
        WeChatSDKHolder.getInstance().createWXAPI(game.device.app, Game.WX_APP, "wrong", Game.WX_MCH, Game.WX_KEY);
        Game.Outcome result = new Game.Outcome();
        new WeChatAuthor().login(game.activity, result);
        // Login answers from another thread, so the wait settles the main looper for up to 20 s
        // until an outcome is set.
        game.device.waitFor(() -> result.outcome != null, 20000);
        // A server error comes back as its errcode and errmsg joined by a space, not as -1.
        assertEquals("40125 invalid appsecret", result.outcome);

        Game.Outcome logout = new Game.Outcome();
        new WeChatAuthor().logout(game.activity, logout);
        // Logout and switchAuthor are not supported: both give -3 with NOT_SUPPORT_METHOD.
        assertEquals("-3 " + ChannelConstants.StringConstants.NOT_SUPPORT_METHOD, logout.outcome);
        Game.Outcome switchAuthor = new Game.Outcome();
        new WeChatAuthor().switchAuthor(game.activity, switchAuthor);
        assertEquals(logout.outcome, switchAuthor.outcome);
    }

    @Test
    public void payRequestIsSignedAndWeChatsAnswerComesBack() throws Exception {
        Game game = new Game().withChannels();
        // With paid left false, the WeChat app answers the pay request as cancelled: -2 with
        // PAY_CANCEL. The request was still sent, so its fields can be checked below.
        JsonObject cancelled = game.ask("pay", 64, "{\"channelId\":1,\"prepay_id\":\"wx2026121500001\"}");
        assertEquals(-2, cancelled.get("code").getAsInt());
        assertEquals(ChannelConstants.StringConstants.PAY_CANCEL, cancelled.get("msg").getAsString());

        PayReq req = game.device.weChat.lastPayReq;
        assertEquals(Game.WX_APP, req.appId);
        assertEquals(Game.WX_MCH, req.partnerId);
        assertEquals("wx2026121500001", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        // The signature string lists the request fields in alphabetical key order, with package
        // fixed as Sign=WXPay. It then appends &key= and the merchant key before MD5.
        String signed = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=Sign=WXPay&partnerid="
                + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp + "&key=" + Game.WX_KEY;
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // %032X prints the digest as 32 uppercase hex digits and restores the leading zeros that
        // BigInteger drops, so a digest starting with byte 0x0A still begins with "0A".
        assertEquals(String.format("%032X", new BigInteger(1, md5)), req.sign);

        game.device.weChat.paid = true;
        // Once paid is set, the same kind of request gives 200.
        assertEquals(200, game.ask("pay", 65, "{\"channelId\":1,\"prepay_id\":\"wx2026121500002\"}").get("code").getAsInt());

        // A pay request without prepay_id gives -1 with PAY_DATA_ERROR.
        JsonObject noPrepay = game.ask("pay", 66, "{\"channelId\":1}");
        assertEquals(-1, noPrepay.get("code").getAsInt());
        assertEquals(ChannelConstants.StringConstants.PAY_DATA_ERROR, noPrepay.get("msg").getAsString());
    }
}
