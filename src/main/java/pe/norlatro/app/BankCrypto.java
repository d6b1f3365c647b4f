/*
 * Maps a container name and the bank key to three separate values: the stored file name, the AES
 * key and the associated data, all computed with the shared KeyDeriver.hmac.
 */
package pe.norlatro.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/** Names and keys of a QXB2 container, each an HMAC-SHA256 of the bank key over "purpose:name". */
final class BankCrypto {
    private BankCrypto() {
    }

    static String fileName(String name, byte[] bankKey) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte value : hmac(bankKey, "file:" + name)) {
            // Each byte becomes two lowercase hex digits, so the 32-byte HMAC gives a 64-character
            // name before ".qxb".
            hex.append(String.format("%02x", value));
        }
        return hex.append(".qxb").toString();
    }

    /**
     * The result is 32 bytes, the HMAC-SHA256 length, which the tests use as an AES key.
     */
    static byte[] keyBytes(String name, byte[] bankKey) throws GeneralSecurityException {
        return hmac(bankKey, "key:" + name);
    }

    static byte[] aad(String name, byte[] bankKey) throws GeneralSecurityException {
        return hmac(bankKey, "aad:" + name);
    }

    private static byte[] hmac(byte[] bankKey, String text) throws GeneralSecurityException {
        return KeyDeriver.hmac(bankKey, text.getBytes(StandardCharsets.UTF_8));
    }
}
