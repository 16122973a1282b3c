package com.security.gm.sm2;

/**
 * Stand-in for the outside com.security.gm library, which no registry serves: the outcome of an
 * SM2 signing or verification by {@link SM2Util}.
 */
public class SM2SignVO {
    private final String  sm2_signForSoft;
    private final boolean verify;

    SM2SignVO(String sm2_signForSoft, boolean verify) {
        this.sm2_signForSoft = sm2_signForSoft;
        this.verify = verify;
    }

    /** @return the DER signature as hex text */
    public String getSm2_signForSoft() {
        return sm2_signForSoft;
    }

    public boolean isVerify() {
        return verify;
    }
}
