/*
 * Encrypts text to raw AES/CBC bytes and decrypts a hex string back to bytes, with a fixed key and
 * IV held in final fields. A caller stores bytesToHex(encrypt(text)) and later passes that string
 * to decrypt. The cipher uses the same key and IV each time, so equal texts always produce equal
 * ciphertext.
 */
package com.welritia.smarthome;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// cifratura AES degli acquisti e degli abbonamenti salvati su file
public class MCrypt {
    private final IvParameterSpec ivspec = new IvParameterSpec("edizioniDigitali".getBytes());
    private final SecretKeySpec keyspec = new SecretKeySpec("rivistaSmartHome".getBytes(), "AES");

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    /**
     * Expects the hex form that bytesToHex produces; a wrong key, IV or truncated data makes
     * doFinal throw instead of returning garbage.
     */
    public byte[] decrypt(String code) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(hexToBytes(code));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff turns negative bytes into 0..255, so each byte prints as exactly
            // two digits: -1 becomes "ff" and 10 becomes "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(String str) {
        // Two characters make one byte, so "0aff" gives {10, -1}; with an odd length the last
        // character is dropped.
        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return buffer;
    }
}
