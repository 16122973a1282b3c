/*
 * Unchecked exception with a message and an optional cause; the tests expect SDK failures to come
 * out as this type.
 */
package com.brisatix.open;

/**
 * SDK运行时异常
 *
 */
public class SDKException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SDKException(String message) {
        super(message);
    }

    public SDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
