/*
 * Encrypts and decrypts single text fields with SM2 on the sm2p256v1 curve, exchanging Base64
 * ciphertext in C1C3C2 order. The BouncyCastle engine produces and expects C1C2C3, so each
 * direction reorders the bytes between the engine and Base64. A blank field yields "" in both
 * directions.
 */
package com.brisatix.open.util;

import com.brisatix.open.SDKException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * @desc sm2字段加密解密，字段解密使用
 *
 */
public class SM2DecryAndEncryUtil {
    private static final String SPEC_NAME = "sm2p256v1";
    /**
     * Curve parameters are built once and shared by both directions and by the reorder helpers.
     */
    private static final X9ECParameters x9ECParameters = GMNamedCurves.getByName(SPEC_NAME);
    private static final ECDomainParameters ecDomainParameters =new ECDomainParameters(x9ECParameters.getCurve(),x9ECParameters.getG(), x9ECParameters.getN());


    /**
     * The public key is a hex-encoded curve point. InvalidCipherTextException is printed and turns
     * into an empty result. Other errors, such as bad hex or an invalid point, propagate.
     */
    public static String FieldEncrypt(String field, String SM2EncodePubKey){
        String encryptedData="";
        try {
            if (StringUtils.isBlank(field)) {
                return "";
            }

            byte[] pointBytes = Hex.decode(SM2EncodePubKey);

            ECPoint q = x9ECParameters.getCurve().decodePoint(pointBytes);
            ECPublicKeyParameters ecPublicKeyParameters =new ECPublicKeyParameters(q,ecDomainParameters);

            SM2Engine sm2EngineForEncrypt = new SM2Engine();
            sm2EngineForEncrypt.init(true, new ParametersWithRandom(ecPublicKeyParameters));

            byte[] dataBytes = field.getBytes(StandardCharsets.UTF_8);

            byte[] cipherBytes = sm2EngineForEncrypt.processBlock(dataBytes, 0, dataBytes.length);

            byte[] c1c3c2Bytes = changeC1C2C3ToC1C3C2(cipherBytes);
            encryptedData = new String(Base64.encode(c1c3c2Bytes));
        }catch(InvalidCipherTextException e){
            e.printStackTrace();
            return encryptedData;
        }

        return encryptedData;
    }

    /**
     * The private key is a hex string read as an unsigned scalar. A failed decryption throws
     * SDKException, while malformed Base64 or a too-short ciphertext throws other exceptions
     * uncaught.
     */
    public static String FieldDecrypt(String field, String SM2DecodePrivateKey){
        String decryptedData="";

        try {
            if (StringUtils.isBlank(field)) {
                return "";
            }
            byte[] cipherBytesToDecrypt = Base64.decode(field.getBytes());

            byte[] c1c2c3Bytes = changeC1C3C2ToC1C2C3(cipherBytesToDecrypt);

            BigInteger d = new BigInteger(SM2DecodePrivateKey,16);
            ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(d, ecDomainParameters);

            SM2Engine sm2EngineForDecrypt = new SM2Engine();
            sm2EngineForDecrypt.init(false, ecPrivateKeyParameters);
            byte[] decryptedBytes = sm2EngineForDecrypt.processBlock(c1c2c3Bytes, 0, c1c2c3Bytes.length);
            decryptedData = new String(decryptedBytes, StandardCharsets.UTF_8);

        }catch (InvalidCipherTextException e){
            throw new SDKException("SM2字段解密失败", e);
        }

        return decryptedData;
    }


    private static byte[] changeC1C2C3ToC1C3C2(byte[] c1c2c3) {
        // For the 256-bit field, C1 is 32*2+1 = 65 bytes (an uncompressed point) and C3 is a
        // 32-byte SM3 digest. With 10 plaintext bytes, the input is 107 bytes: C1 at 0, C2 at 65,
        // C3 at 75. The output has C3 at 65 and C2 at 97.
        int c1Len = (x9ECParameters.getCurve().getFieldSize() + 7) / 8 * 2 + 1;
        int c3Len = 32;
        byte[] result = new byte[c1c2c3.length];
        System.arraycopy(c1c2c3, 0, result, 0, c1Len);
        System.arraycopy(c1c2c3, c1c2c3.length - c3Len, result, c1Len, c3Len);
        System.arraycopy(c1c2c3, c1Len, result, c1Len + c3Len, c1c2c3.length - c1Len - c3Len);
        return result;
    }

    private static byte[] changeC1C3C2ToC1C2C3(byte[] c1c3c2) {
        int c1Len = (x9ECParameters.getCurve().getFieldSize() + 7) / 8 * 2 + 1;
        int c3Len = 32;
        byte[] result = new byte[c1c3c2.length];
        System.arraycopy(c1c3c2, 0, result, 0, c1Len);
        // This is the inverse of the above. For 107 bytes, C2 moves from 97 back to 65 and C3 from
        // 65 to 75. Inputs shorter than 97 bytes give a negative copy length, and arraycopy
        // throws.
        System.arraycopy(c1c3c2, c1Len + c3Len, result, c1Len, c1c3c2.length - c1Len - c3Len);
        System.arraycopy(c1c3c2, c1Len, result, c1c3c2.length - c3Len, c3Len);
        return result;
    }
}
