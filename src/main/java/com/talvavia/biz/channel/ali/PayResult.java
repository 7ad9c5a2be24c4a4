/*
 * Pulls resultStatus and result out of either form of the Alipay answer; memo and any other key
 * are ignored. Both fields stay null when the input is null or empty, or when a key is absent, so
 * callers must null-check the getters.
 */
package com.talvavia.biz.channel.ali;

import android.text.TextUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Alipay SDK's answer: the "resultStatus={..};memo={..};result={..}" text of PayTask.pay, or the
 * Map of PayTask.payV2.
 */
public class PayResult {

    /**
     * Group 1 is the key and group 2 the lazily matched value. The lookahead lets a value contain
     * '}' as long as it is not followed by ';key={' or the end. Example:
     * 'resultStatus={9000};result={a}b}' gives 9000 and 'a}b'.
     */
    private static final Pattern PART = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // each part is key={value}, up to the next ";key={" or the end
        Matcher matcher = PART.matcher(rawResult);
        while (matcher.find()) {
            if ("resultStatus".equals(matcher.group(1))) {
                // A later part with the same key overwrites the earlier one.
                resultStatus = matcher.group(2);
            } else if ("result".equals(matcher.group(1))) {
                result = matcher.group(2);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
