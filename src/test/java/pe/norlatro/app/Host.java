/*
 * Test harness that plays the host's part under Robolectric. It records package signatures and
 * packages extra asset files at run time. It also hands WebView requests straight to the
 * activity's WebViewClient. start signs the package before building MainActivity, because
 * signPackage changes the installed PackageInfo that the activity sees when it is created.
 * addAssets zips the files into a temporary archive and adds it to the activity's AssetManager.
 * fetch, status and body then let tests inspect what the client would serve.
 */
package pe.norlatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The host's part under Robolectric: package signing, and the WebView's requests to its client. */
final class Host {
    /**
     * Fixed certificate bytes; BankCryptoTest hashes these to rebuild the app's bank key.
     */
    static final byte[] CERTIFICATE = "test certificate".getBytes(StandardCharsets.UTF_8);

    private Host() {
    }

    /** Records the installed package as signed by the given certificates. */
    static void signPackage(byte[]... certificates) {
        // Each certificate's raw bytes become one Signature; an empty argument list leaves the
        // package with no signer.
        Signature[] signatures = new Signature[certificates.length];
        for (int index = 0; index < certificates.length; index++) {
            signatures[index] = new Signature(certificates[index]);
        }
        // SigningInfo is created through Robolectric's shadow machinery, and its signatures are
        // set on the shadow.
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(signatures);
        // This replaces signingInfo on the application's installed package record. It must run
        // before an activity is created if that activity is to see the new signers.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signingInfo = signingInfo;
    }

    /** Starts MainActivity as the host does, its package signed by one certificate. */
    static MainActivity start() {
        signPackage(CERTIFICATE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Entries follow the map's iteration order. Closing the ZipOutputStream writes the central
     * directory, so the bytes are only a complete archive after the try block.
     */
    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                output.putNextEntry(new ZipEntry(file.getKey()));
                output.write(file.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /** Adds the files to the activity's assets, as if they had been packaged. */
    static void addAssets(MainActivity activity, Map<String, byte[]> files) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        // Each file gets the "assets/" prefix because the added archive is read like a package,
        // where assets live under that folder.
        files.forEach((name, content) -> entries.put("assets/" + name, content));
        // The temporary archive is kept until the JVM exits, since the AssetManager goes on
        // reading it after this method returns.
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        Files.write(zip.toPath(), zip(entries));
        // addAssetPath is called by reflection on the activity's own AssetManager; files added
        // here are visible only to lookups made after this call.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(activity.getAssets(), zip.getPath());
    }

    static WebView webView(MainActivity activity) {
        // This assumes the WebView is the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A minimal GET with no headers, not a redirect, with a gesture. mainFrame decides whether the
     * client treats it as a top-level navigation.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Asks the WebView's client for the URL, as the WebView would. */
    static WebResourceResponse fetch(WebView webView, String url) {
        // No network is involved; the request goes straight to the client as a main-frame request,
        // and a null result means the client did not intercept it.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url, true));
    }

    /** The status the WebView serves: a response that gives none is served as 200. */
    static int status(WebResourceResponse response) {
        // For example, an unset status of 0 reads as 200, while 404 stays 404.
        return response.getStatusCode() == 0 ? 200 : response.getStatusCode();
    }

    static String body(WebResourceResponse response) throws IOException {
        // The stream is closed after reading, and the body is decoded as UTF-8.
        try (InputStream input = response.getData()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
