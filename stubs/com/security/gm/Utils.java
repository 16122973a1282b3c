package com.security.gm;

import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the outside com.security.gm library, which no registry serves: only the member
 * that the SDK calls, done with BouncyCastle.
 */
public class Utils {

    public static byte[] hexStringToBytes(String hex) {
        return Hex.decode(hex);
    }
}
