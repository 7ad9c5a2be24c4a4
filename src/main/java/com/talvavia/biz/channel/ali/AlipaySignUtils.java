/*
 * Provides RSA signing of order text plus the string building used by the V2 pay flow. sign maps
 * the configured type to a JCA algorithm, builds a private key from PKCS#8 key text and returns
 * the Base64 signature. getSignV2 joins a parameter map into key=value pairs sorted by key, signs
 * that text and URL-encodes the result. buildOrderParam joins the same map in iteration order with
 * URL-encoded values for the request itself.
 */
package com.talvavia.biz.channel.ali;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 建议开发者使用支付宝新的RSA2加密算法，该算法的安全性更强
 * 
 */
public class AlipaySignUtils {
	/**
	 * RSA签名类型（SHA1加签）
	 */
    public static final String ALGORITHM_RSA_V1 = "RSA_V1";
    /**
     * RSA签名类型（SHA1加签，走V2支付接口）
     */
    public static final String ALGORITHM_RSA_V2 = "RSA_V2";
    /**
     * RSA2签名类型（SHA256加签，走V2支付接口）
     */
    public static final String ALGORITHM_RSA2 = "RSA2";

    /** 采用sha1加签 **/
    public static final String SIGN_ALGORITHMS_SHA1 = "SHA1WithRSA";
    /** 采用sha256加签 **/
    public static final String SIGN_ALGORITHMS_SHA256 = "SHA256WithRSA";

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public static String sign(String content, String rsaType, String rsaPrivate) {
	    try {
	        // RSA_V1 and RSA_V2 both sign with SHA1 and RSA2 with SHA256, all matched in any case.
	        // Any other type leaves this null, so getInstance fails below and the method returns
	        // null.
	        String signAlgo = null;
	        if (ALGORITHM_RSA_V1.equalsIgnoreCase(rsaType)
	                || ALGORITHM_RSA_V2.equalsIgnoreCase(rsaType)) {
	            signAlgo = SIGN_ALGORITHMS_SHA1;
	        } else if (ALGORITHM_RSA2.equalsIgnoreCase(rsaType)) {
	            signAlgo = SIGN_ALGORITHMS_SHA256;
	        }
	        // The key text is Base64-decoded and read as an unencrypted PKCS#8 RSA private key.
	        PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
	                Base64.decode(rsaPrivate));
	        KeyFactory keyf = KeyFactory.getInstance("RSA");
	        PrivateKey priKey = keyf.generatePrivate(priPKCS8);

	        Signature signature = Signature
	                .getInstance(signAlgo);

	        signature.initSign(priKey);
	        // The signed bytes are the UTF-8 encoding of content, so non-ASCII product names are
	        // signed as their UTF-8 bytes.
	        signature.update(content.getBytes(DEFAULT_CHARSET));

	        byte[] signed = signature.sign();

	        return Base64.encode(signed);
	    } catch (Exception e) {
	        // Any failure, such as bad key text, an unknown algorithm or a signing error, is
	        // printed and produces a null result.
	        e.printStackTrace();
	    }

		return null;
	}

	/**
	 * 拼接订单参数，值经过URL编码
	 */
	public static String buildOrderParam(Map<String, String> params) {
		// Expects at least one entry: the last pair is appended after the loop so that no trailing
		// & is written.
		List<String> keys = new ArrayList<String>(params.keySet());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.size() - 1; i++) {
			String key = keys.get(i);
			sb.append(buildKeyValue(key, params.get(key), true));
            sb.append("&");
		}
		String lastKey = keys.get(keys.size() - 1);
		sb.append(buildKeyValue(lastKey, params.get(lastKey), true));
		return sb.toString();
	}

	/**
	 * 拼接键值对
	 */
	public static String buildKeyValue(String key, String value, boolean isEncode) {
		StringBuilder sb = new StringBuilder();
		sb.append(key);
		sb.append("=");
		if (isEncode) {
			try {
				sb.append(URLEncoder.encode(value, DEFAULT_CHARSET));
			} catch (UnsupportedEncodingException e) {
				// Falls back to the unencoded value if UTF-8 is reported unsupported.
				sb.append(value);
			}
		} else {
			sb.append(value);
		}
		return sb.toString();
	}

    /**
     * 按键排序拼接参数后签名，返回URL编码后的 "sign=..." 串
     */
    public static String getSignV2(Map<String, String> params, String rsaType, String rsaPrivate) {
        List<String> keys = new ArrayList<String>(params.keySet());

        // Sorting makes the signed text independent of map order, for example
        // app_id=...&biz_content=...&charset=utf-8&method=...
        Collections.sort(keys);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            // Values stay unencoded here, so the signature covers the raw values while the request
            // carries them URL-encoded.
            sb.append(buildKeyValue(key, params.get(key), false));
            sb.append("&");
        }
        String lastKey = keys.get(keys.size() - 1);
        sb.append(buildKeyValue(lastKey, params.get(lastKey), false));
        String oriSign = sign(sb.toString(), rsaType, rsaPrivate);
        String encodedSign = "";
        try {
            // Encoded because the Base64 signature can contain +, / and =.
            encodedSign = URLEncoder.encode(oriSign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return "sign=" + encodedSign;
    }

}
