package com.calvirio.cdi.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the passwords of the config and of the login: AES/ECB/PKCS5Padding over Base64 text.
 */
public class AESUtils {

    private static final String KEY = "CalvirioIntsmart";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * @return the plain text; null or empty comes back unchanged
     * @throws IllegalArgumentException when the text is not such a ciphertext
     */
    public static String decrypt(String cipherText) {
        if (cipherText == null || cipherText.isEmpty()) {
            return cipherText;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.trim())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an AES ciphertext", e);
        }
    }
}
