package com.security.gm.sm4;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the outside com.security.gm library, which no registry serves: only the members
 * that the SDK calls, doing real SM4-CBC with PKCS7 padding through BouncyCastle. Ciphertext is
 * Base64; the key and IV are hex when hexString is true.
 */
public class SM4Utils {
    public String  secretKey;
    public String  iv;
    public boolean hexString;

    public String encryptData_CBC(String plainText) {
        return Base64.toBase64String(process(true, plainText.getBytes(StandardCharsets.UTF_8)));
    }

    public String decryptData_CBC(String cipherText) {
        return new String(process(false, Base64.decode(cipherText)), StandardCharsets.UTF_8);
    }

    private byte[] process(boolean encrypt, byte[] input) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(bytes(secretKey)), bytes(iv)));
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        try {
            length += cipher.doFinal(output, length);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("SM4 decryption failed", e);
        }
        return Arrays.copyOf(output, length);
    }

    private byte[] bytes(String value) {
        return hexString ? Hex.decode(value) : value.getBytes(StandardCharsets.UTF_8);
    }
}
