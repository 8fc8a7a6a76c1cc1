package com.lanretro.lib.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secrets with the ICDx key: AES-GCM, with the key, 32 bytes in base64, in the system property
 * {@code symc_icdx_key}, which is read only once {@code symc_icdx_use_properties} is true (as it is when the ICDx
 * keys file has been loaded into the system properties).
 */
public final class CryptoTools {
    public static final String KEY_PROPERTY = "symc_icdx_key";
    public static final String USE_PROPERTIES = "symc_icdx_use_properties";

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoTools() {
    }

    /**
     * @param plainText the secret
     * @return base64 of a random 12-byte IV followed by the cipher text and its tag
     * @throws IllegalStateException when the key is not loaded or not a valid key
     */
    public static String encryptToString(String plainText) {
        String key = Boolean.getBoolean(USE_PROPERTIES) ? System.getProperty(KEY_PROPERTY) : null;
        if (key == null) {
            throw new IllegalStateException("The ICDx key " + KEY_PROPERTY + " is not loaded");
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Can't encrypt with the ICDx key " + KEY_PROPERTY, e);
        }
    }
}
