/*
 * Fills 16 bytes from one shared SecureRandom and hex-encodes them into 32 lowercase hex digits;
 * LocalChecksTest uses it for both the key and the IV.
 */
package com.brisatix.open.util;

import java.security.SecureRandom;

import org.bouncycastle.util.encoders.Hex;

/**
 * @desc 随机SM4密钥
 *
 */
public class CipherUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return 新的128位SM4密钥，32位16进制
     */
    public static String getRandom() {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return Hex.toHexString(key);
    }
}
