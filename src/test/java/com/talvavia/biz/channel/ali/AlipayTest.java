/*
 * Checks the Alipay channel from both ends: a pay request through the game's bridge, the mapping
 * of the SDK's result codes in both result handlers, and the RSA signatures that AlipaySignUtils
 * puts on orders. The signatures are not compared with fixed strings. Each is verified with
 * java.security against the public half of the key pair the private key comes from, so any sound
 * signature passes.
 */
package com.talvavia.biz.channel.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.google.gson.JsonObject;
import com.jalvevel.lightteam.Game;
import com.talvavia.biz.channel.combine.internal.ChannelConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

    @Test
    public void payMessageGoesThroughTheAlipaySdkAndItsUnpaidAnswerComesBack() throws Exception {
        Game game = new Game().withChannels();
        JsonObject answer = game.ask("pay", 51, "{\"channelId\":2,\"order_id\":\"A51\",\"product_name\":\"Gems\","
                + "\"product_detail\":\"60 gems\",\"price\":\"6\",\"time_out\":\"15m\"}");
        // The bridge answers this payment with code -1 and the PAY_FAILED text, the same pair the
        // handlers below give for 6001.
        assertEquals(-1, answer.get("code").getAsInt());
        assertEquals(ChannelConstants.StringConstants.PAY_FAILED, answer.get("msg").getAsString());
    }

    @Test
    public void sdkResultsMapToSuccessPayErrorOrPayFailed() throws Exception {
        new Game();
        Alipay alipay = new Alipay();
        // Each case pairs a resultStatus with the outcome text both handlers must produce: 9000
        // gives "success " plus the result, 8000 gives -1 with PAY_ERROR, and 6001 gives -1 with
        // PAY_FAILED.
        String[][] cases = {{"9000", "success {}"}, {"8000", "-1 " + ChannelConstants.StringConstants.PAY_ERROR},
                {"6001", "-1 " + ChannelConstants.StringConstants.PAY_FAILED}};
        for (String[] c : cases) {
            Game.Outcome v2 = new Game.Outcome();
            Map<String, String> map = new HashMap<>();
            map.put("resultStatus", c[0]);
            map.put("result", "{}");
            // handleMessage is called directly, with no looper. The V2 handler reads a map with
            // resultStatus and result keys, and for 9000 the result "{}" follows "success ".
            alipay.new PayHandlerV2(v2).handleMessage(Message.obtain(null, 1, map));
            assertEquals(c[1], v2.outcome);

            Game.Outcome v1 = new Game.Outcome();
            // The V1 handler gets the SDK's raw string instead, with each value in braces, and
            // PayResult parses the status out of it.
            alipay.new PayHandler(v1).handleMessage(Message.obtain(null, 1,
                    "resultStatus={" + c[0] + "};memo={};result={partner=\"2088\";success=\"true\"}"));
            assertEquals(c[1], v1.outcome);
        }
        // PayResult gives the text inside the braces after result=, here the quoted partner and
        // success pairs.
        assertEquals("partner=\"2088\";success=\"true\"",
                new PayResult("resultStatus={9000};memo={};result={partner=\"2088\";success=\"true\"}").getResult());
        // A string with no resultStatus= part leaves the status null rather than failing.
        assertNull(new PayResult("").getResultStatus());
    }

    @Test
    public void v2OrderIsSignedOverTheSortedParametersAndVerifies() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", "2021000000000001");
        params.put("biz_content", "{\"subject\":\"宝石\",\"total_amount\":\"6.00\"}");
        params.put("timestamp", "2026-12-15 10:00:00");
        params.put("sign_type", "RSA2");
        // getSignV2 returns "sign=" followed by the URL-encoded signature, so the check below
        // strips five characters and decodes before verifying.
        String signText = AlipaySignUtils.getSignV2(params, "RSA2", Game.aliPrivateKey());

        assertTrue(signText.startsWith("sign="));
        StringBuilder content = new StringBuilder();
        // The expected signed content is the parameters sorted by key in a TreeMap and joined as
        // key=value with &. Values stay unencoded and sign_type is included, so app_id comes first
        // and timestamp last.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            content.append(content.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String sign = URLDecoder.decode(signText.substring(5), "UTF-8");
        assertTrue(verify("SHA256withRSA", content.toString(), sign));
        // buildOrderParam, unlike the signed content, URL-encodes values: the opening brace and
        // quote of biz_content become %7B and %22.
        assertTrue(AlipaySignUtils.buildOrderParam(params).contains("biz_content=%7B%22subject%22"));
    }

    @Test
    public void v1AndRsaV2OrdersAreSignedWithSha1AndVerify() throws Exception {
        String order = "partner=\"2088\"&out_trade_no=\"A1\"&total_fee=\"6.00\"";
        // sign returns bare Base64, with no sign= prefix and no URL encoding. Both RSA_V1 and
        // RSA_V2 sign with SHA-1, unlike getSignV2 with RSA2.
        assertTrue(verify("SHA1withRSA", order, AlipaySignUtils.sign(order, "RSA_V1", Game.aliPrivateKey())));
        assertTrue(verify("SHA1withRSA", order, AlipaySignUtils.sign(order, "RSA_V2", Game.aliPrivateKey())));
    }

    /**
     * Verifies base64Sign over the UTF-8 bytes of content with the public key of Game.ALI_KEYS.
     * UTF-8 matters for the non-ASCII subject in biz_content. Base64 is not imported, so it is the
     * class of this package.
     */
    private static boolean verify(String algorithm, String content, String base64Sign) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        signature.initVerify(Game.ALI_KEYS.getPublic());
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.decode(base64Sign));
    }
}
