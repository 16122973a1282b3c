/*
 * Pairs a token string with the time it was last set or refreshed; setTokenStr and
 * updateCreateTime both restart the window.
 */
package com.brisatix.open.common;

/**
 * 网关下发的访问令牌，获取或最近一次使用后在有效期内可用
 *
 */
public class Token {
    /** 令牌有效期（毫秒） */
    public static final long VALID_MILLIS = 30 * 60 * 1000L;

    private String tokenStr;
    private long   createTime;

    public Token(String tokenStr) {
        setTokenStr(tokenStr);
    }

    public String getTokenStr() {
        return tokenStr;
    }

    public void setTokenStr(String tokenStr) {
        this.tokenStr = tokenStr;
        updateCreateTime();
    }

    public boolean isValid() {
        // The check is a strict less-than, so at exactly 1,800,000 ms after the last refresh the
        // token is already invalid. A null string is never valid.
        return tokenStr != null && System.currentTimeMillis() - createTime < VALID_MILLIS;
    }

    public void updateCreateTime() {
        createTime = System.currentTimeMillis();
    }
}
