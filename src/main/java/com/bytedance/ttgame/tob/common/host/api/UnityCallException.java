/*
 * Unchecked exception that carries a numeric failure code beside its message. A caller of the
 * bridge can read getCode to tell one kind of failure from another without parsing the text.
 */
package com.bytedance.ttgame.tob.common.host.api;

/**
 * A failed GBUnityBridge call: 990 unexpected, 991 class not found, 992 method not found,
 * 993 service not registered, 994 methods not readable, 995 the method failed, 996 null params.
 */
public class UnityCallException extends RuntimeException {

    private final int code;

    public UnityCallException(int code, String message) {
        super(message);
        this.code = code;
    }

    public UnityCallException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
