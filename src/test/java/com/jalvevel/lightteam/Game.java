/*
 * Test fixture that launches MyActivity on the host Device and wraps the steps tests repeat. These
 * are registering the WeChat and Alipay channels, sending a request the way Unity does and reading
 * its reply, and recording what a channel callback was told. The Alipay key pair is generated at
 * class load and shared by every test in the same run.
 */
package com.jalvevel.lightteam;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvavia.biz.channel.combine.internal.Callback;
import com.talvavia.biz.channel.unity.UnityNativeService;
import com.unity3d.player.MyActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import host.Device;

/** The game as the tests play it: MyActivity on the host device, with the sample's accounts. */
public final class Game {

    public static final String WX_APP = "wx5a1c0d2e3f4b6789";
    public static final String WX_SECRET = "3b2e8d904e38a8835b327be244bf043d";
    public static final String WX_MCH = "1900000109";
    public static final String WX_KEY = "8934e7d15453e97507ef794cf7b0519d";
    public static final String DY_KEY = "awk7c2e9f4a1b3d5e6";
    public static final String DY_SECRET = "9f9b5de362e0d018f919bce8eec3568c";
    /**
     * Built once in the static initialiser, so every test in the run signs with the same 1024-bit
     * key.
     */
    public static final KeyPair ALI_KEYS = rsa();

    public final Device device;
    public final MyActivity activity;

    public Game() throws Exception {
        device = new Device();
        activity = device.launch(MyActivity.class, new Intent());
    }

    public static String aliPrivateKey() {
        // The private key's PKCS#8 encoding in standard Base64, the form registerAliApp receives.
        return Base64.getEncoder().encodeToString(ALI_KEYS.getPrivate().getEncoded());
    }

    /** Registers WeChat and Alipay as the game does, then initSdk. */
    public Game withChannels() {
        activity.registerWechatApp(WX_APP, WX_SECRET, WX_MCH, WX_KEY);
        activity.registerAliApp("2021000000000001", "2088000000000001", "https://pay.example/notify", aliPrivateKey());
        activity.initSdk();
        device.settle();
        return this;
    }

    /** Sends Unity's request and waits for the answer with its reqId: the rspData. */
    public JsonObject ask(String uri, int reqId, String reqData) {
        JsonObject msg = new JsonObject();
        msg.addProperty("uri", uri);
        // type 1 marks a request; replies from Unity carry type 2.
        msg.addProperty("type", 1);
        msg.addProperty("reqId", reqId);
        if (reqData != null) {
            msg.addProperty("reqData", reqData);
        }
        UnityNativeService.UnityCallNative(msg.toString());
        // The trailing comma keeps reqId 4 from matching a message whose reqId is 41.
        String answer = device.awaitMessage("NativeCallUnity", "\"reqId\":" + reqId + ",");
        assertNotNull("no answer to " + msg, answer);
        // rspData is a JSON string inside the message, so it is parsed a second time.
        String rsp = JsonParser.parseString(answer).getAsJsonObject().get("rspData").getAsString();
        return JsonParser.parseString(rsp).getAsJsonObject();
    }

    /** Records what a channel callback was told. */
    public static class Outcome implements Callback {
        /**
         * Null until the callback fires. It then holds "success " plus the data's JSON, or the
         * code and message.
         */
        public String outcome;

        @Override
        public void onSuccess(JsonObject data) {
            outcome = "success " + data;
        }

        @Override
        public void onFail(int resultCode, String msg) {
            outcome = resultCode + " " + msg;
        }
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wrapping keeps the static initialiser free of checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
