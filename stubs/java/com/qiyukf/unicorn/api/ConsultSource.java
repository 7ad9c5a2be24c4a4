package com.qiyukf.unicorn.api;

/**
 * Stand-in for the customer-service SDK (not served): where a consultation starts from.
 */
public class ConsultSource {

    public final String desc;
    public final String picUrl;
    public final String url;
    public long groupId;
    public long shortcutTemplateId;

    public ConsultSource(String desc, String picUrl, String url) {
        this.desc = desc;
        this.picUrl = picUrl;
        this.url = url;
    }
}
