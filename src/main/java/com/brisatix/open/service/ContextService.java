/*
 * The three steps share one Context and Config, and each works on what the step before it left
 * there, so their order is fixed.
 */
package com.brisatix.open.service;

import com.brisatix.open.common.Config;
import com.brisatix.open.common.Context;
import com.brisatix.open.util.Constants;
import com.brisatix.open.util.DecrytAndSignCheckUtil;
import com.brisatix.open.util.HttpPostUtil;
import com.brisatix.open.util.SignAndEncryptUtil;

/**
 * 服务调用流程：加签加密、发送请求（设置了SOCKS5代理时经代理发送）、解密验签
 *
 */
public class ContextService {

    public void invoke(Context ctx, Config conf) {
        SignAndEncryptUtil.process(ctx, conf);
        // SOCKS_IP is a static value read on every call, so setting or clearing it changes the
        // transport for every SDK instance in the JVM.
        if (Constants.SOCKS_IP != null) {
            HttpPostUtil.postSockts(ctx, conf);
        } else {
            HttpPostUtil.post(ctx, conf);
        }
        DecrytAndSignCheckUtil.process(ctx, conf);
    }
}
