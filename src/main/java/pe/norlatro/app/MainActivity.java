/*
 * Hosts one WebView that loads the quiz page from a fixed https origin and answers every request
 * on that origin itself through QxWebViewClient: plain files come from the APK assets, question
 * banks and flashcard sets come from encrypted asset containers, and flashcard media come from
 * bundled assets or from a user-imported APKG zip. The container key, bankKey, is derived in
 * onCreate from the app's signing certificate, before any view exists. The page calls native code
 * through NativeBridge to import the APKG, open payment pages externally and print HTML in a
 * second off-screen WebView, and native code answers with evaluateJavascript. The APKG media index
 * in mediaEntries is shared by the start-up thread, the import thread and WebView request threads,
 * and all of them use the activity's monitor. Back presses go to the page first, then to WebView
 * history, then to a double-press exit.
 */
package pe.norlatro.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    private static final String APP_URL = "https://quiz-app.example/index.html";
    /**
     * The trailing slash means startsWith checks match only this exact host, not a longer host
     * name that begins with the same letters.
     */
    private static final String APP_ORIGIN = "https://quiz-app.example/";
    /**
     * Two back presses that neither the page nor history handles must fall within this many
     * milliseconds to send the task to the background.
     */
    private static final long BACK_EXIT_WINDOW_MS = 2000;
    /**
     * Upper bound, in characters, on the HTML that printQuiz accepts.
     */
    private static final int FLASH_BOOTSTRAP_MAX_LENGTH = 8000000;
    private static final int PAYMENT_URL_MAX_LENGTH = 4096;
    /**
     * Only lowercase letters, digits and hyphens, 1 to 64 of them, so a name taken from a URL can
     * never add a slash or a dot to an asset path.
     */
    private static final Pattern containerNamePattern = Pattern.compile("[a-z0-9-]{1,64}");
    /**
     * Salt for KeyDeriver.derive, converted once when the class loads.
     */
    private static final byte[] derivationSalt = hexToBytes("b2c819e47f84e60e077d5978c251c44d815187f49f44debcce23d4a8db2db0dc");

    private WebView mainWebView;
    /**
     * Kept in a field so the off-screen print view stays referenced until its page finishes, and
     * so the next print request can destroy it.
     */
    private WebView printWebView;
    private File packageFile;
    // Nombre del archivo multimedia -> nombre de la entrada dentro del APKG
    private final Map<String, String> mediaEntries = new HashMap<String, String>();
    /**
     * Registered while the activity is being constructed, because registration must happen before
     * the activity starts; results come back in onFilePicked on the main thread.
     */
    private final ActivityResultLauncher<Intent> filePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFilePicked);
    /**
     * elapsedRealtime of the back press that last showed the exit hint; 0 means no press is
     * pending.
     */
    private long lastBackPressTime;
    /**
     * Used for every container: BankCrypto combines it with the container name to get the asset
     * name, the AES key and the associated data.
     */
    private byte[] bankKey;

    /**
     * The key is derived first; if that fails the activity finishes and mainWebView stays null,
     * which is why onResume and onConfigurationChanged check for null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            bankKey = computeSignatureKey();
        } catch (GeneralSecurityException | PackageManager.NameNotFoundException ignored) {
            finishAndRemoveTask();
            return;
        }
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        WebView.setWebContentsDebuggingEnabled(false);
        mainWebView = new WebView(this);
        mainWebView.setBackgroundColor(Color.rgb(247, 247, 251));
        WebSettings settings = mainWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        packageFile = new File(getFilesDir(), "medireto-flashcards.apkg");
        // An earlier import is re-indexed on a background thread; until that finishes,
        // hasFlashcardPackage can report that no package is present.
        if (packageFile.isFile()) {
            new Thread(this::loadMediaIndex).start();
        }
        // Page script sees this object as window.MediRetoNative. Its methods run on a WebView
        // background thread, so any that touch views post their work to the UI thread.
        mainWebView.addJavascriptInterface(new NativeBridge(), "MediRetoNative");
        mainWebView.setWebViewClient(new QxWebViewClient());
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                if (!url.startsWith(APP_ORIGIN) || isFinishing()) {
                    result.cancel();
                    return true;
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("MediReto")
                        .setMessage("Tienes una sesión en curso. Tus respuestas quedan guardadas. ¿Quieres salir de esta página?")
                        .setPositiveButton("Salir", (dialog, which) -> result.confirm())
                        .setNegativeButton("Seguir aquí", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel())
                        .show();
                return true;
            }
        });
        setContentView(mainWebView);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The script's value arrives as JSON text: "true" when the page handled Back,
                // "false" when it declined, and "null" when window.QxApp is absent.
                mainWebView.evaluateJavascript("window.QxApp && window.QxApp.back()", result -> {
                    if ("true".equals(result)) {
                        return;
                    }
                    // A "false" answer skips WebView history altogether. Any other answer other
                    // than "true" falls back to history, and the double-press rule applies only
                    // when there is no history.
                    if ("false".equals(result) || !mainWebView.canGoBack()) {
                        long now = SystemClock.elapsedRealtime();
                        // Example: presses at 10000 and 11500 ms are 1500 apart, under 2000, so
                        // the task moves back. A second press at 12500 instead is 2500 apart, so
                        // the hint shows again and the timer restarts.
                        if (now - lastBackPressTime < BACK_EXIT_WINDOW_MS) {
                            // Reset so that a later exit again needs two presses.
                            lastBackPressTime = 0;
                            // The activity is kept alive in the background rather than finished.
                            moveTaskToBack(true);
                        } else {
                            lastBackPressTime = now;
                            Toast.makeText(MainActivity.this, "Pulsa Atrás otra vez para salir", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    mainWebView.goBack();
                });
            }
        });
        mainWebView.loadUrl(APP_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mainWebView != null) {
            // Both hooks run on every resume, including the first one after onCreate. The
            // synthetic focus event lets page listeners for window focus refresh as well.
            mainWebView.evaluateJavascript("window.QxApp && window.QxApp.resume()", null);
            mainWebView.evaluateJavascript("window.dispatchEvent(new Event('focus'))", null);
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mainWebView != null) {
            // Only a new layout pass is requested; the page and its script state stay as they are.
            mainWebView.requestLayout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private final class NativeBridge {
        @JavascriptInterface
        public void chooseFlashcardPackage() {
            runOnUiThread(this::launchFilePicker);
        }

        @JavascriptInterface
        public boolean hasFlashcardPackage() {
            // Uses the same monitor as loadMediaIndex, so it never sees a half-rebuilt index.
            // Bundled media alone is enough; otherwise it needs both the package file and a
            // non-empty index.
            synchronized (MainActivity.this) {
                return isEmbeddedMediaAvailable()
                        || packageFile != null && packageFile.isFile() && !mediaEntries.isEmpty();
            }
        }

        @JavascriptInterface
        public boolean isFlashcardMediaEmbedded() {
            return isEmbeddedMediaAvailable();
        }

        @JavascriptInterface
        public void openPayment(String url) {
            // Every check must pass: https, no user info, the default port or 443, one of the two
            // listed hosts, and one of the two exact paths. The query string is not examined. A
            // URL on port 8443 or with any other path is dropped with no reply to the page.
            if (url == null || url.length() > PAYMENT_URL_MAX_LENGTH) {
                return;
            }
            final Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || !("www.mercadopago.com.pe".equalsIgnoreCase(host) || "mercadopago.com.pe".equalsIgnoreCase(host))
                    || !("/checkout/v1/redirect".equals(path) || "/subscriptions/checkout".equals(path))) {
                return;
            }
            // Opened in an external app through ACTION_VIEW, never inside this WebView.
            runOnUiThread(() -> openUrlExternally(uri));
        }

        @JavascriptInterface
        public String paymentChannel() {
            return "culqi";
        }

        @JavascriptInterface
        public void printQuiz(String html) {
            // A null value, or text longer than 8,000,000 characters, is ignored with no reply to
            // the page.
            if (html == null || html.length() > FLASH_BOOTSTRAP_MAX_LENGTH) {
                return;
            }
            runOnUiThread(() -> printQuizHtml(html));
        }

        private void launchFilePicker() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/octet-stream",
                    "application/zip",
                    "*/*"
            });
            filePicker.launch(intent);
        }

        private void openUrlExternally(Uri uri) {
            try {
                // Failures such as no app able to handle the URL are swallowed, and the page gets
                // no feedback.
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {
            }
        }

        private void printQuizHtml(String html) {
            // Only one print view exists at a time; a new request destroys the previous view even
            // if its page has not finished.
            if (printWebView != null) {
                printWebView.destroy();
                printWebView = null;
            }
            printWebView = new WebView(MainActivity.this);
            printWebView.setWebViewClient(new PrintWebViewClient(MainActivity.this));
            // With the app origin as base URL, relative URLs in the HTML resolve to that origin
            // and are served by the shouldInterceptRequest that PrintWebViewClient inherits. The
            // print job starts in onPageFinished.
            printWebView.loadDataWithBaseURL(APP_ORIGIN, html, "text/html", "UTF-8", null);
        }
    }

    private void onFilePicked(ActivityResult result) {
        // A cancelled pick, or a result without a document URI, is ignored with no message to the
        // page.
        if (result.getResultCode() != RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            return;
        }
        final Uri uri = result.getData().getData();
        // Copying and checking the zip happen off the main thread; the outcome reaches the page
        // through notifyPackageReady.
        new Thread(() -> importPackage(uri)).start();
    }

    private void importPackage(Uri uri) {
        // The copy goes to a ".part" file and replaces the package only after it opens as a zip
        // with a "media" entry holding a JSON object. Any failure deletes the partial file.
        File part = new File(getFilesDir(), "medireto-flashcards.apkg.part");
        try (InputStream input = getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(part)) {
            if (input == null) {
                throw new IOException("No input");
            }
            // 1 MiB buffer; the loop ends when read returns -1.
            byte[] buffer = new byte[1024 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            try (ZipFile verification = new ZipFile(part)) {
                ZipEntry media = verification.getEntry("media");
                if (media == null) {
                    throw new IOException("Invalid APKG");
                }
                // The Scanner with the \A delimiter reads the whole entry as one token. An empty
                // entry makes next throw, and JSONObject throws unless the text is a JSON object;
                // either way the catch deletes the copy.
                new JSONObject(new java.util.Scanner(verification.getInputStream(media), "UTF-8")
                        .useDelimiter("\\A").next());
            }
            // The old package is deleted first. If that fails, the new copy is discarded and the
            // old package stays in place.
            if (packageFile.exists() && !packageFile.delete()) {
                throw new IOException("Old package busy");
            }
            if (!part.renameTo(packageFile)) {
                throw new IOException("Could not save package");
            }
            // The index is rebuilt before notifying, so the count in the message is the size of
            // the new index.
            loadMediaIndex();
            notifyPackageReady(true, mediaEntries.size() + " archivos multimedia conectados");
        } catch (Exception ignored) {
            part.delete();
            notifyPackageReady(false, "No se pudo importar el APKG");
        }
    }

    /**
     * Synchronized because it runs both on the start-up thread and on the import thread, while the
     * page's requests read the index under the same lock. It clears first, so a missing package or
     * missing "media" entry leaves the index empty.
     */
    private synchronized void loadMediaIndex() {
        mediaEntries.clear();
        if (packageFile == null || !packageFile.isFile()) return;
        try (ZipFile zip = new ZipFile(packageFile)) {
            ZipEntry mediaEntry = zip.getEntry("media");
            if (mediaEntry == null) return;
            String json;
            try (InputStream input = zip.getInputStream(mediaEntry)) {
                java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
                byte[] bytes = new byte[16384];
                int read;
                while ((read = input.read(bytes)) >= 0) {
                    stream.write(bytes, 0, read);
                }
                json = stream.toString("UTF-8");
            }
            JSONObject media = new JSONObject(json);
            Iterator<String> keys = media.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The index is inverted from the package's JSON. For example {"0":"heart.png"}
                // stores "heart.png" -> "0". If two keys name the same file, the key iterated last
                // wins.
                mediaEntries.put(media.optString(key), key);
            }
        } catch (Exception ignored) {
            // A partly filled index is emptied, so a bad package leaves no media rather than some.
            mediaEntries.clear();
        }
    }

    private boolean isEmbeddedMediaAvailable() {
        // The asset is opened and closed only to test that it exists; any IOException counts as no
        // bundled media.
        try {
            InputStream asset = getAssets().open("flashcards/media-index.json");
            if (asset != null) asset.close();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private void notifyPackageReady(boolean available, String message) {
        if (mainWebView == null) return;
        // Example: notifyPackageReady(false, "No se pudo importar el APKG") builds the call
        // packageReady(false,"No se pudo importar el APKG"). JSONObject.quote escapes the message
        // into a valid script string literal.
        final String js = "window.MediRetoFlashcards&&window.MediRetoFlashcards.packageReady("
                + available
                + ","
                + JSONObject.quote(message)
                + ")";
        // Posted to the UI thread because the import thread calls this and evaluateJavascript must
        // run on the UI thread.
        runOnUiThread(() -> evaluateScript(js));
    }

    private void evaluateScript(String script) {
        mainWebView.evaluateJavascript(script, null);
    }

    private WebResourceResponse openFlashMedia(String fileName) throws IOException {
        // The name has already been URL-decoded, so an encoded %2F slash is rejected here too. Any
        // "..", even inside a name such as "a..png", is refused.
        if (fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
            throw new IOException("Invalid media name");
        }
        try {
            // Bundled files under flashmedia/ take precedence; the imported package is consulted
            // only when opening the asset fails.
            InputStream asset = getAssets().open("flashmedia/" + fileName);
            return buildMediaResponse(fileName, asset);
        } catch (IOException ignored) {
            String packageEntry;
            // The lock is held only for the lookup; the zip is opened after it is released.
            synchronized (this) {
                packageEntry = mediaEntries.get(fileName);
            }
            if (packageEntry == null || packageFile == null) {
                throw new IOException("Missing media");
            }
            // The ZipFile must stay open while the WebView streams the body. The wrapper below
            // closes it together with the entry stream.
            final ZipFile zip = new ZipFile(packageFile);
            ZipEntry entry = zip.getEntry(packageEntry);
            if (entry == null) {
                zip.close();
                throw new IOException("Missing entry");
            }
            InputStream input = new FilterInputStream(zip.getInputStream(entry)) {
                @Override public void close() throws IOException {
                    try { super.close(); } finally { zip.close(); }
                }
            };
            return buildMediaResponse(fileName, input);
        }
    }

    private WebResourceResponse buildMediaResponse(String fileName, InputStream input) {
        // Example: "Heart.PNG" gives "png" and so image/png. An extension the map does not know
        // falls back to application/octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) mimeType = "application/octet-stream";
        Map<String, String> headers = new HashMap<String, String>();
        // The browser may cache the media privately for one day (86400 s). The charset is null
        // because the body is binary.
        headers.put("Cache-Control", "private, max-age=86400");
        return new WebResourceResponse(mimeType, null, 200, "OK", headers, input);
    }

    private byte[] computeSignatureKey() throws PackageManager.NameNotFoundException, GeneralSecurityException {
        android.content.pm.Signature[] signatures;
        // From API 28 the signers come from signingInfo; older versions use the deprecated
        // signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.content.pm.PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            if (packageInfo.signingInfo != null) {
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = new android.content.pm.Signature[0];
            }
        } else {
            signatures = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
        }
        // Exactly one signer is required. None or several, including the empty array when
        // signingInfo is null, throw, and onCreate then finishes the activity.
        if (signatures == null || signatures.length != 1) {
            throw new GeneralSecurityException("Unexpected signer");
        }
        // The SHA-256 of the certificate bytes is the input to KeyDeriver.derive, so the same
        // assets read under a different signing certificate give a different bankKey.
        byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        return KeyDeriver.derive(fingerprint, derivationSalt, "qxlite");
    }

    private InputStream openBankVaultEntry(String bankName) throws IOException,
            GeneralSecurityException {
        return openBankContainer("bankvault", bankName);
    }

    /**
     * Reads a container in this layout: a 16-byte header whose bytes 0-3 must be "QXB2" and whose
     * bytes 4-15 are the GCM nonce. The rest of the asset goes through AES-GCM with a 128-bit tag,
     * and the plaintext is then gunzipped. The asset name depends only on name and bankKey, not on
     * directory.
     */
    private InputStream openBankContainer(String directory, String name) throws IOException,
            GeneralSecurityException {
        String assetName = BankCrypto.fileName(name, bankKey);
        // El directorio varía según el tipo de contenedor (bankvault/ o flashvault/)
        InputStream raw = getAssets().open(directory + "/" + assetName);
        byte[] header = new byte[16];
        int read;
        // read may return fewer bytes than asked for, so the loop repeats until all 16 are filled;
        // reaching end of stream first means the container is truncated.
        for (int offset = 0; offset < header.length; offset += read) {
            read = raw.read(header, offset, header.length - offset);
            if (read < 0) {
                throw new IOException("Truncated bank container");
            }
        }
        if (header[0] != 'Q'
                || header[1] != 'X'
                || header[2] != 'B'
                || header[3] != '2') {
            raw.close();
            throw new IOException("Invalid bank container");
        }

        byte[] nonce = new byte[12];
        System.arraycopy(header, 4, nonce, 0, nonce.length);
        byte[] key = BankCrypto.keyBytes(name, bankKey);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(BankCrypto.aad(name, bankKey));
        } finally {
            // El descifrado ya inicializado conserva la clave interna; el buffer de entrada se borra.
            Arrays.fill(key, (byte) 0);
        }
        // Decryption and decompression happen lazily as the WebView reads. Closing the returned
        // stream also closes the asset.
        return new GZIPInputStream(new CipherInputStream(raw, cipher), 16384);
    }

    /**
     * Every rejected or failed request gets this same empty 404, so a missing file and a refused
     * one look alike to the page.
     */
    private WebResourceResponse notFoundResponse() {
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                404,
                "Not Found",
                null,
                new ByteArrayInputStream(new byte[0]));
    }

    private static byte[] hexToBytes(String value) {
        // Each pair of hex digits becomes one byte; for example "0aff" gives {0x0a, (byte) 0xff}.
        // A trailing odd digit is dropped.
        byte[] bytes = new byte[value.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            int offset = index * 2;
            bytes[index] = (byte) Integer.parseInt(value.substring(offset, offset + 2), 16);
        }
        return bytes;
    }

    private class QxWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!url.startsWith(APP_ORIGIN)) return null;
            String path = url.substring(APP_ORIGIN.length());
            // The bare origin maps to index.html.
            if (path.isEmpty()) path = "index.html";
            int queryIndex = path.indexOf('?');
            if (queryIndex >= 0) path = path.substring(0, queryIndex);
            // Any ".." anywhere in the path is refused before any asset is opened.
            if (path.contains("..")) {
                return notFoundResponse();
            }
            if (path.startsWith("bankvault/") || path.endsWith(".qxb")) {
                // Los contenedores cifrados no se exponen a peticiones web directas.
                return notFoundResponse();
            } else if (path.startsWith("bank-data/") && path.endsWith(".json")) {
                // The subtraction of 5 removes ".json". "bank-data/.json" leaves an empty name,
                // which fails the pattern.
                String bankName = path.substring("bank-data/".length(), path.length() - 5);
                if (!containerNamePattern.matcher(bankName).matches()) {
                    return notFoundResponse();
                }
                try {
                    InputStream input = openBankVaultEntry(bankName);
                    Map<String, String> headers = new HashMap<String, String>();
                    // Decrypted banks are marked never to be stored. A missing container or one
                    // that fails to decrypt gives the same 404 as any unknown file.
                    headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
                    headers.put("Pragma", "no-cache");
                    headers.put("X-Content-Type-Options", "nosniff");
                    return new WebResourceResponse("application/json", "UTF-8", 200, "OK", headers, input);
                } catch (IOException | GeneralSecurityException ignored) {
                    return notFoundResponse();
                }
            } else if (path.startsWith("flashvault/")) {
                return notFoundResponse();
            } else if (path.startsWith("flash-data/") && path.endsWith(".json")) {
                String flashName = path.substring("flash-data/".length(), path.length() - 5);
                if (!containerNamePattern.matcher(flashName).matches()) {
                    return notFoundResponse();
                }
                try {
                    InputStream input = openBankContainer("flashvault", flashName);
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
                    headers.put("X-Content-Type-Options", "nosniff");
                    return new WebResourceResponse("application/json", "UTF-8", 200, "OK", headers, input);
                } catch (IOException | GeneralSecurityException ignored) {
                    return notFoundResponse();
                }
            } else if (path.startsWith("flash-media/")) {
                try {
                    // Uri.decode turns, for example, "flash-media/heart%20left.png" into "heart
                    // left.png" before openFlashMedia checks the name.
                    return openFlashMedia(Uri.decode(path.substring("flash-media/".length())));
                } catch (Exception ignored) {
                    return notFoundResponse();
                }
            }
            try {
                // Every other path is served from the asset at the same relative path, for example
                // "css/app.css".
                InputStream input = getAssets().open(path);
                String extension = MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase(Locale.ROOT);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                // An extension the map does not know still gets a JSON type for .json, and
                // application/octet-stream otherwise.
                if (mimeType == null) mimeType = extension.equals("json")
                        ? "application/json"
                        : "application/octet-stream";
                return new WebResourceResponse(mimeType, "UTF-8", input);
            } catch (IOException ignored) {
                return notFoundResponse();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();
            // Subframe navigations load normally inside the page.
            if (!request.isForMainFrame()) return false;
            boolean own = url.startsWith(APP_ORIGIN);
            // Only the root and index.html stay in this WebView. Any other path on the app origin
            // is https, so it goes to an external app like any other web link.
            if (own && ("/".equals(uri.getPath()) || "/index.html".equals(uri.getPath()))) {
                return false;
            }
            if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                }
                return true;
            }
            // Every other scheme, such as mailto or intent, is blocked outright.
            return true;
        }

    }

    /**
     * A static nested class that extends the inner QxWebViewClient, so it keeps the same asset
     * interception for the print page.
     */
    private static final class PrintWebViewClient extends QxWebViewClient {
        private final MainActivity activity;

        PrintWebViewClient(MainActivity activity) {
            // The qualified superclass call supplies the activity as the enclosing instance that
            // the inner superclass needs.
            activity.super();
            this.activity = activity;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Called when the print page finishes loading; it hands the view to the print service
            // as an A4 job, and does nothing if that service is unavailable.
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            if (printManager != null) {
                String jobName = "MediReto banco";
                printManager.print(jobName,
                        view.createPrintDocumentAdapter(jobName),
                        new PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                .build());
            }
        }
    }

}
