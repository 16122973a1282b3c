package com.security.gm.sm2;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the outside com.security.gm library, which no registry serves: only the members
 * that the SDK calls, doing real SM2 on sm2p256v1 with BouncyCastle. Signatures are DER with the
 * default user ID; ciphertext is C1C3C2 as Base64.
 */
public class SM2Util {
    private static final X9ECParameters     CURVE    = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN   = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN());
    private static final SM2Util            INSTANCE = new SM2Util();

    public static SM2Util getInstance() {
        return INSTANCE;
    }

    public ECPoint decodePubKey(byte[] encodedPublicKey) {
        return CURVE.getCurve().decodePoint(encodedPublicKey);
    }

    /** @param privateKey the private scalar, read as unsigned */
    public SM2SignVO sign(byte[] privateKey, byte[] data) throws CryptoException {
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN)));
        signer.update(data, 0, data.length);
        return new SM2SignVO(Hex.toHexString(signer.generateSignature()), true);
    }

    public SM2SignVO signVerify(byte[] encodedPublicKey, byte[] data, byte[] signature) {
        SM2Signer signer = new SM2Signer();
        signer.init(false, new ECPublicKeyParameters(decodePubKey(encodedPublicKey), DOMAIN));
        signer.update(data, 0, data.length);
        return new SM2SignVO(null, signer.verifySignature(signature));
    }

    public String encrypt(String data, ECPoint publicKey) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicKey, DOMAIN)));
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        return Base64.toBase64String(engine.processBlock(bytes, 0, bytes.length));
    }
}
