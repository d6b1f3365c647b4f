/*
 * Seals JSON the way the app's containers are built and checks that MainActivity's request
 * interception serves it back decrypted. Asset names come from BankCrypto.fileName, and requests
 * use the plain name under bank-data or flash-data. One test pins the derivation outputs to fixed
 * values. The other tests check that every wrong name, foreign key, bad magic or truncated
 * container gets a 404. The bank key is rebuilt from the certificate that Host.start signs with,
 * so that test and app agree.
 */
package pe.norlatro.app;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankCryptoTest {
    private static final String QUESTIONS =
            "{\"questions\":[{\"q\":\"¿Válvula mitral?\",\"a\":1},{\"q\":\"¿Aorta?\",\"a\":0}]}";

    /** The bank key of a build signed with the certificate, as the app derives it. */
    private static byte[] bankKey(byte[] certificate) throws Exception {
        // The app's private salt is read by reflection so the test derives exactly the key the app
        // does; get(null) works because the field is static.
        Field salt = MainActivity.class.getDeclaredField("derivationSalt");
        salt.setAccessible(true);
        // The HKDF input key is the SHA-256 fingerprint of the signing certificate, so a different
        // certificate gives an unrelated bank key.
        byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate);
        return KeyDeriver.derive(fingerprint, (byte[]) salt.get(null), "qxlite");
    }

    /** A QXB2 container of the JSON, sealed for the name under the bank key. */
    private static byte[] seal(byte[] bankKey, String name, String json) throws Exception {
        // Closing the GZIP stream before gzip.toByteArray writes its trailer; without that, the
        // compressed data would be incomplete.
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream output = new GZIPOutputStream(gzip)) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A fresh random 12-byte nonce on each call means sealing the same JSON twice gives
        // different containers.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Both the key and the AAD depend on the name, so a container sealed for one name fails
        // GCM authentication when opened as another.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BankCrypto.keyBytes(name, bankKey), "AES"),
                new GCMParameterSpec(128, nonce));
        cipher.updateAAD(BankCrypto.aad(name, bankKey));
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        // Layout: 4 ASCII magic bytes, the 12-byte nonce, then the ciphertext with its 16-byte tag
        // appended by doFinal, so the header is 16 bytes.
        container.write("QXB2".getBytes(StandardCharsets.US_ASCII));
        container.write(nonce);
        container.write(cipher.doFinal(gzip.toByteArray()));
        return container.toByteArray();
    }

    private static String fetchOk(WebView webView, String url) throws Exception {
        WebResourceResponse response = Host.fetch(webView, url);
        // Host.status turns an unset status of 0 into 200.
        assertEquals(200, Host.status(response));
        assertEquals("application/json", response.getMimeType());
        return Host.body(response);
    }

    @Test
    public void questionBankIsDecryptedFromBankvault() throws Exception {
        MainActivity activity = Host.start();
        byte[] key = bankKey(Host.CERTIFICATE);
        // The asset is stored under the hashed name, while the URL uses "cardio-01" with a query
        // that must not affect which container is read.
        Host.addAssets(activity, Map.of("bankvault/" + BankCrypto.fileName("cardio-01", key),
                seal(key, "cardio-01", QUESTIONS)));
        assertEquals(QUESTIONS, fetchOk(Host.webView(activity), "https://quiz-app.example/bank-data/cardio-01.json?v=2"));
    }

    @Test
    public void flashcardDataIsDecryptedFromFlashvault() throws Exception {
        MainActivity activity = Host.start();
        byte[] key = bankKey(Host.CERTIFICATE);
        String deck = "{\"cards\":[{\"front\":\"Corazón\",\"back\":\"Cuatro cámaras\"}]}";
        Host.addAssets(activity, Map.of("flashvault/" + BankCrypto.fileName("deck-1", key), seal(key, "deck-1", deck)));
        assertEquals(deck, fetchOk(Host.webView(activity), "https://quiz-app.example/flash-data/deck-1.json"));
    }

    @Test
    public void derivationAndContainerNamesMatchPinnedValues() throws Exception {
        HexFormat hex = HexFormat.of();
        // A fixed bank key of the bytes 0x01 to 0x20 makes the three name-derived values
        // repeatable.
        byte[] bankKey = hex.parseHex("0102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f20");
        // Pinning these hex strings catches any change in prefixes, encoding or HKDF steps, which
        // would stop existing containers from being found or opened.
        assertEquals("ef8b29701e3e9bb3120d3ff95d73480da51a3049c9e02ecd0d65a5a1d08026f6", hex.formatHex(KeyDeriver.derive(
                hex.parseHex("0b".repeat(22)), hex.parseHex("000102030405060708090a0b0c"), "qxlite")));
        assertEquals("610ebb53f0c7952e033b0fd8dcceeb1bbae0e5244a73daed52ac13000fd14efa.qxb",
                BankCrypto.fileName("cardio-01", bankKey));
        assertEquals("edf450586ea069756c9324bea9c1cac4e0ffa09e2c5dffe6df91850f75f9e51a",
                hex.formatHex(BankCrypto.keyBytes("cardio-01", bankKey)));
        assertEquals("11de3f1192a6199227c820a660ec1219e22d297d269e71ba8606f75b3d6368e7",
                hex.formatHex(BankCrypto.aad("cardio-01", bankKey)));
    }

    @Test
    public void wrongNamesAndBadContainersAreNotFound() throws Exception {
        MainActivity activity = Host.start();
        byte[] key = bankKey(Host.CERTIFICATE);
        byte[] otherMagic = seal(key, "other-magic", QUESTIONS);
        // Index 3 is the '2' of "QXB2", so the magic becomes "QXB1" while the rest stays a valid
        // seal.
        otherMagic[3] = '1';
        // Nine bytes hold the 4-byte magic and only 5 of the 12 nonce bytes, so the container is
        // shorter than its header.
        byte[] header = new byte[9];
        System.arraycopy(seal(key, "short", QUESTIONS), 0, header, 0, header.length);
        Map<String, byte[]> files = new HashMap<>();
        files.put("bankvault/" + BankCrypto.fileName("other-magic", key), otherMagic);
        // Stored under "other-name" but sealed for "cardio-01", so the key and AAD derived from
        // the requested name do not match.
        files.put("bankvault/" + BankCrypto.fileName("other-name", key), seal(key, "cardio-01", QUESTIONS));
        // Sealed under the bank key of a different certificate, while the file name still comes
        // from this build's key.
        files.put("bankvault/" + BankCrypto.fileName("other-cert", key),
                seal(bankKey("another certificate".getBytes(StandardCharsets.UTF_8)), "other-cert", QUESTIONS));
        files.put("bankvault/" + BankCrypto.fileName("short", key), header);
        // A valid container exists for "Cardio", so its 404 can only come from the name itself
        // being refused, not from a failed lookup.
        files.put("bankvault/" + BankCrypto.fileName("Cardio", key), seal(key, "Cardio", QUESTIONS));
        Host.addAssets(activity, files);
        WebView webView = Host.webView(activity);
        // The 65-character name and "missing" have no stored file at all.
        for (String name : new String[]{"Cardio", "a".repeat(65), "missing", "other-magic", "other-name",
                "other-cert", "short"}) {
            // The name is the assertion message, so a failure shows which case was served.
            assertEquals(name, 404, Host.status(Host.fetch(webView, "https://quiz-app.example/bank-data/" + name + ".json")));
        }
    }
}
