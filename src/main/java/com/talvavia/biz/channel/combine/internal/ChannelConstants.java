/*
 * Shared constants for channel code: string keys for config and payment JsonObjects, integer
 * result codes, and message texts loaded from resources.
 */
package com.talvavia.biz.channel.combine.internal;

import com.talvavia.biz.channel.combine.ApplicationHolder;
import com.talvavia.biz.channel.combine.R;

public interface ChannelConstants {

    /**
     * Key names for a platform's configuration values.
     */
    interface Keys {

        String APP_ID = "app_id";
        String APP_KEY = "app_key";
        String APP_NAME = "app_name";
        String APP_TYPE = "app_type";
        String MCH_ID = "mch_id";
        String APP_SECRET = "app_secret";
    }

    /**
     * Zero means success and every other code is negative: -1 is a general failure, -2 a cancel,
     * and -3 an unsupported method.
     */
    interface ResultCode {
        int SUCCESS = 0;
        int FAIL = -1;
        int CANCEL = -2;
        int NOT_SUPPORT_METHOD = -3;
    }

    /**
     * Keys for payment parameters. APP_ID here has the same name and value as Keys.APP_ID.
     */
    interface PayKeys {

        String PRODUCT_NAME = "product_name";
        String GOOD_ICON_RES_ID = "good_icon_res_id";
        String COUNT = "count";
        String ZONE_ID = "zone_id";
        String ORDER_ID = "order_id";
        String PRODUCT_ID = "product_id";
        String PRICE = "price";
        String NOTIFY_URL = "notify_url";
        String EXT = "ext";

        String APP_ID = "app_id";
        String ACCOUNT_ID = "account_id";
        String TIME_OUT = "time_out";
        String CURRENCY_TYPE = "currency_type";
        String PRODUCT_DETAIL = "product_detail";
        String SELLER_ID = "seller_id";
        String SIGN_TYPE = "sign_type";
        String SIGN = "sign";
        String GOODS_TOKEN_URL = "goods_token_url";

        String PREPAY_ID = "prepay_id";
        String OPENID = "openid";
    }

    /**
     * Interface fields are static, so these lookups run once, when StringConstants is first used.
     * ApplicationHolder must already hold the Application by then. Otherwise getApplication
     * returns null, class initialization fails, and every later access fails too. The texts are
     * fixed in the locale active at that moment and do not follow later language changes.
     */
    interface StringConstants {

        String LOGIN_FAILED = ApplicationHolder.getApplication().getString(R.string.login_failed);
        String LOGIN_CANCEL = ApplicationHolder.getApplication().getString(R.string.login_cancel);

        String PAY_FAILED = ApplicationHolder.getApplication().getString(R.string.pay_failed);
        String PAY_CANCEL = ApplicationHolder.getApplication().getString(R.string.pay_cancel);
        String PAY_ERROR = ApplicationHolder.getApplication().getString(R.string.pay_error);
        String PAY_DATA_ERROR = ApplicationHolder.getApplication().getString(R.string.pay_data_error);

        String IS_OPERATING = ApplicationHolder.getApplication().getString(R.string.operating);
        String NOT_SUPPORT_METHOD = ApplicationHolder.getApplication().getString(R.string.not_support_method);
        String NOT_SUPPORT_LOGOUT = ApplicationHolder.getApplication().getString(R.string.not_support_logout);
        String NOT_SUPPORT_SWITCH_AUTHOR = ApplicationHolder.getApplication().getString(R.string.not_support_switch_author);
    }
}
