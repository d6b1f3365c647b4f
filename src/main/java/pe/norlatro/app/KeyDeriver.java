package pe.norlatro.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HKDF-SHA256 (RFC 5869) giving the 32-byte bank key. */
final class KeyDeriver {
    private KeyDeriver() {
    }

    static byte[] derive(byte[] inputKey, byte[] salt, String info) throws GeneralSecurityException {
        byte[] pseudoRandomKey = hmac(salt, inputKey);
        // The 32 bytes asked for are one HMAC-SHA256 output, so the expansion needs only T(1) = HMAC(PRK, info | 0x01).
        return hmac(pseudoRandomKey, info.getBytes(StandardCharsets.UTF_8), new byte[]{1});
    }

    /** HMAC-SHA256 keyed with the key over the parts, one after another. */
    static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }
}
