/*
 * Builds a signed Alipay order from the configured merchant values and the caller's order JSON.
 * The SDK payment then runs on a background thread, and the outcome reaches the caller's callback
 * on the main thread. init must run first, because every later step reads the five merchant fields
 * it fills. doPay picks one of two flows from the configured sign type: a quoted key-value order
 * string with the signature appended, or a parameter map that AlipaySignUtils signs with sorted
 * keys and URL-encodes into a query. Each flow hands the SDK's answer to its own Handler, which
 * maps the result status to onSuccess or onFail.
 */
package com.talvavia.biz.channel.ali;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.talvavia.biz.channel.combine.internal.ChannelConstants;
import com.talvavia.biz.channel.combine.internal.IPay;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class Alipay implements IPay {

    /**
     * Message code shared by both handlers; each handler reacts only to this value and ignores
     * other codes.
     */
    private static final int MSG_PAY_RESULT = 1;

    /**
     * Read from the config key app_id; sent as partner in the V1 string and as app_id in the V2
     * map.
     */
    private String mPartnerId;
    private String mSellerId;
    private String mNotifyUrl;
    /**
     * Private key text taken from the config key sign; passed unchanged to AlipaySignUtils for
     * every order.
     */
    private String mRsaPrivate;
    /**
     * Taken from sign_type; it decides both which flow doPay picks and which digest
     * AlipaySignUtils uses.
     */
    private String mRsaType;

    public Alipay() {

    }

    /**
     * app_id, notify_url, sign and sign_type are required: a missing key makes get return null and
     * getAsString then throws. seller_id is optional and becomes an empty string, so V1 still
     * sends seller_id="". A null config leaves every field null.
     */
    public void init(JsonObject channelConfig) {
        if (channelConfig == null) {
            return;
        }

        mPartnerId = channelConfig.get("app_id").getAsString();
        if (channelConfig.has("seller_id")) {
            mSellerId = channelConfig.get("seller_id").getAsString();
        } else {
            mSellerId = "";
        }
        mNotifyUrl = channelConfig.get("notify_url").getAsString();
        mRsaPrivate = channelConfig.get("sign").getAsString();
        mRsaType = channelConfig.get("sign_type").getAsString();
    }

    @Override
    public void doPay(Activity activity, JsonObject payInfo, com.talvavia.biz.channel.combine.internal.Callback callback) {
        // RSA_V2 must match exactly while RSA2 matches in any case; every other value, including
        // RSA_V1 and null, takes the V1 flow. Example: "rsa2" goes to V2, but "rsa_v2" goes to V1.
        if (AlipaySignUtils.ALGORITHM_RSA_V2.equals(mRsaType)
                || AlipaySignUtils.ALGORITHM_RSA2.equalsIgnoreCase(mRsaType)) {
            doPayV2(activity, payInfo, callback);
        } else {
            doPayV1(activity, payInfo, callback);
        }
    }

    private void doPayV1(final Activity activity, JsonObject payInfo, final com.talvavia.biz.channel.combine.internal.Callback callback) {
        String orderInfo = getOrderInfo(payInfo);
        // Signs the whole quoted order string exactly as it will be sent, before the sign fields
        // are appended.
        String sign = AlipaySignUtils.sign(orderInfo, mRsaType, mRsaPrivate);
        try {
            // The Base64 signature can contain +, / and =, which would be misread inside the query
            // unless encoded; if encoding throws, the raw signature is kept.
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // sign_type is written as RSA on this path whatever value mRsaType holds.
        final String signedOrderInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";

        // Created on the calling thread but bound to the main looper, so the callback runs on the
        // UI thread even though the result comes from the worker thread.
        final PayHandler handler = new PayHandler(callback);
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // Blocks until the Alipay flow returns a result string, which is why this runs on
                // its own thread.
                String result = alipay.pay(signedOrderInfo, true);
                Message msg = handler.obtainMessage();
                msg.what = MSG_PAY_RESULT;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Turns the V1 result string into exactly one callback call.
     */
    class PayHandler extends Handler {
        private final com.talvavia.biz.channel.combine.internal.Callback callback;

        public PayHandler(com.talvavia.biz.channel.combine.internal.Callback callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_RESULT:
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();
                    // Mapping: 9000 calls onSuccess with an empty JSON object, 8000 calls onFail
                    // with PAY_ERROR, and any other status, including a missing one, calls onFail
                    // with PAY_FAILED.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        callback.onSuccess(new JsonObject());
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            callback.onFail(ChannelConstants.ResultCode.FAIL, ChannelConstants.StringConstants.PAY_ERROR);
                        } else {
                            callback.onFail(ChannelConstants.ResultCode.FAIL, ChannelConstants.StringConstants.PAY_FAILED);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same threading as doPayV1, but the request is a map. buildOrderParam gives the URL-encoded
     * query in map iteration order, getSignV2 signs the same map with keys sorted and values raw,
     * and the two results are joined with &.
     */
    private void doPayV2(final Activity activity, JsonObject payInfo, final com.talvavia.biz.channel.combine.internal.Callback callback) {
        Map<String, String> params = getOrderInfoV2(payInfo);

        String orderParam = AlipaySignUtils.buildOrderParam(params);
        String signText = AlipaySignUtils.getSignV2(params, mRsaType, mRsaPrivate);
        final String orderInfo = orderParam + "&" + signText;
        final PayHandlerV2 handler = new PayHandlerV2(callback);
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(activity);
                // payV2 returns the result as a map, which PayHandlerV2 casts back before reading
                // the status.
                Map<String, String> result = payTask.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = MSG_PAY_RESULT;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Same status-to-callback mapping as PayHandler, but msg.obj holds the map returned by payV2.
     */
    class PayHandlerV2 extends Handler {
        private final com.talvavia.biz.channel.combine.internal.Callback callback;

        public PayHandlerV2(com.talvavia.biz.channel.combine.internal.Callback callback) {
            super(Looper.getMainLooper());
            this.callback = callback;
        }
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_RESULT:
                    PayResult payResult = new PayResult((Map<String, String>)msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        callback.onSuccess(new JsonObject());
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            callback.onFail(ChannelConstants.ResultCode.FAIL, ChannelConstants.StringConstants.PAY_ERROR);
                        } else {
                            callback.onFail(ChannelConstants.ResultCode.FAIL, ChannelConstants.StringConstants.PAY_FAILED);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Returns an empty string when checkArgs fails. Values are wrapped in double quotes with no
     * escaping. Example: order_id A1 and price 0.01 give
     * partner="P"&seller_id=""&out_trade_no="A1"&...&total_fee="0.01"&... followed by the fixed
     * fields.
     */
    private String getOrderInfo(JsonObject payInfo) {
        if (!checkArgs(payInfo)) {
            return "";
        }

        String orderId = payInfo.get("order_id").getAsString();// 唯一订单凭证
        String productName = payInfo.get("product_name").getAsString();
        String productDetail = payInfo.get("product_detail").getAsString();
        String price = payInfo.get("price").getAsString();
        String payCloseTime;
        // time_out is passed through as given, such as 15m, and ends up in it_b_pay.
        if (payInfo.has("time_out")) {
            payCloseTime = payInfo.get("time_out").getAsString();
        } else {
            payCloseTime = "30m";// 关闭时间
        }

        StringBuilder sb = new StringBuilder();
        sb.append("partner=" + "\"" + mPartnerId + "\"");
        sb.append("&seller_id=" + "\"" + mSellerId + "\""); // 商家账号
        sb.append("&out_trade_no=" + "\"" + orderId + "\""); // 订单号
        sb.append("&subject=" + "\"" + productName + "\""); // 商品名称
        sb.append("&body=" + "\"" + productDetail + "\""); // 商品详情
        sb.append("&total_fee=" + "\"" + price + "\""); // 商品金额
        sb.append("&notify_url=" + "\"" + mNotifyUrl + "\""); // 回调地址
        // 接口名称，固定值
        sb.append("&service=\"mobile.securitypay.pay\"");
        // 支付类型，固定值
        sb.append("&payment_type=\"1\"");
        // 参数编码，固定值
        sb.append("&_input_charset=\"utf-8\"");
        // 设置未付款交易的超时时间，默认30分钟
        sb.append("&it_b_pay=\"" + payCloseTime + "\"");
        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径，可空
        sb.append("&return_url=\"m.alipay.com\"");
        return sb.toString();
    }

    /**
     * Returns null when checkArgs fails. Otherwise returns eight top-level request parameters,
     * with the order fields packed as JSON text into biz_content.
     */
    private Map<String, String> getOrderInfoV2(JsonObject payInfo) {
        if (!checkArgs(payInfo)) {
            return null;
        }

        String orderId = payInfo.get("order_id").getAsString();// 唯一订单凭证
        String productName = payInfo.get("product_name").getAsString();
        String productDetail = payInfo.get("product_detail").getAsString();
        String price = payInfo.get("price").getAsString();
        String payCloseTime;
        if (payInfo.has("time_out")) {
            payCloseTime = payInfo.get("time_out").getAsString();
        } else {
            payCloseTime = "30m";// 关闭时间
        }

        // price must parse as a float, or this throws NumberFormatException; it is then rewritten
        // with two decimals, so "12.5" becomes "12.50".
        float priceNum = Float.parseFloat(price);
        Map<String, String> params = new HashMap<>();
        // 商户签约拿到的app_id
        params.put("app_id", mPartnerId);
        // 业务参数
        StringBuilder sb = new StringBuilder();
        // 设置未付款交易的超时时间，默认30分钟
        sb.append("{\"timeout_express\":\"");
        sb.append(payCloseTime);
        sb.append("\"");
        sb.append(",\"product_code\":\"QUICK_MSECURITY_PAY\"");
        // 订单总金额
        sb.append(",\"total_amount\":\"");
        sb.append(String.format("%.2f", priceNum));
        sb.append("\"");
        sb.append(",\"subject\":\"");
        sb.append(productName);   // 商品名称
        sb.append("\"");
        sb.append(",\"body\":\"");
        sb.append(productDetail); // 商品详情
        sb.append("\"");
        // 我们的订单号
        sb.append(",\"out_trade_no\":\"");
        sb.append(orderId);
        sb.append("\"");
        sb.append("}");
        // Stored as raw JSON text; buildOrderParam URL-encodes it later, while getSignV2 signs it
        // unencoded.
        params.put("biz_content", sb.toString());
        // 字符编码
        params.put("charset", "utf-8");
        // 接口名称
        params.put("method", "alipay.trade.app.pay");
        // 商户生成签名字符串所使用的签名算法类型
        String signType = AlipaySignUtils.ALGORITHM_RSA_V2.equals(mRsaType) ? "RSA" : "RSA2";
        params.put("sign_type", signType);
        // 发送请求的时间
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
        params.put("timestamp", timestamp);
        // 支付版本
        params.put("version", "1.0");
        // 服务器异步通知页面路径
        params.put("notify_url", mNotifyUrl);
        return params;
    }

    /**
     * Checks only that the four order keys are present; time_out is optional. A key present with a
     * JSON null value still passes here and fails later in getAsString.
     */
    private boolean checkArgs(JsonObject payInfo) {
        if (payInfo == null) {
            return false;
        }
        if (!payInfo.has("order_id")) {
            return false;
        }
        if (!payInfo.has("product_name")) {
            return false;
        }
        if (!payInfo.has("product_detail")) {
            return false;
        }
        if (!payInfo.has("price")) {
            return false;
        }
        return true;
    }

}
