package com.st.stlinkupgrade.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 of the upgrade protocol.
 */
final class Crypto {

    private Crypto() {
    }

    /*
     * The key string's bytes are the 16-byte key as they are
     */
    static void loadKey(String key, byte[] out) {
        byte[] bytes = key.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, out.length));
    }

    /*
     * Encrypt the whole 16-byte blocks of the first size bytes; the bytes after the last whole
     * block are copied as they are.
     */
    static void encrypt(byte[] in, byte[] out, byte[] key, int size) {
        int whole = size - size % 16;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            cipher.doFinal(in, 0, whole, out, 0);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
        System.arraycopy(in, whole, out, whole, size - whole);
    }
}
