/*
 * Formats bytes as hex text.
 */
package ru.bravanor.cryptoservice.utils;

public class IOUtil {

    private IOUtil() {
    }

    /**
     * Two lowercase hex digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble is masked after the shift, so (byte) 0xA5 gives 'a' then '5'.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
