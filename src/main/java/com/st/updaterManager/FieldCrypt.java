package com.st.updaterManager;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Decrypts the fields that the updater settings keep encrypted, such as the proxy password.
 */
public class FieldCrypt {

    /**
     * The 16 UTF-8 bytes give an AES-128 key. The field must have been encrypted with the same
     * key.
     */
    static final SecretKeySpec KEY = new SecretKeySpec(
            "UpdaterFieldKey1".getBytes(StandardCharsets.UTF_8), "AES");

    /**
     * Decrypt a Base64 AES field
     *
     * @param data the encrypted field
     * @return the plain text
     */
    public static String decryptData(String data) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // No IV is read, so the Base64 text holds the ciphertext alone, and its length is a
        // multiple of 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY);
        // A wrong key or damaged data usually ends in BadPaddingException, which is thrown to the
        // caller.
        return new String(cipher.doFinal(Base64.decodeBase64(data)), StandardCharsets.UTF_8);
    }
}
