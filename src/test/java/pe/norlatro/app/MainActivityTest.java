package pe.norlatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ScriptLog.class, MainActivityTest.PrintLog.class})
public class MainActivityTest {
    private static final String ORIGIN = "https://quiz-app.example/";

    /** Keeps every script the activity evaluates, where ShadowWebView keeps the last. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric's PrintManager has no print service: this records the job it is handed. */
    @Implements(PrintManager.class)
    public static class PrintLog {
        static String jobName;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes printAttributes) {
            jobName = name;
            attributes = printAttributes;
            return null;
        }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        ScriptLog.scripts.clear();
        activity = Host.start();
        webView = Host.webView(activity);
    }

    private Object bridge() {
        return shadowOf(webView).getJavascriptInterface("MediRetoNative");
    }

    private Object call(String method, Object... arguments) throws Exception {
        for (Method candidate : bridge().getClass().getMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                Object result = candidate.invoke(bridge(), arguments);
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    private int status(String path) {
        return Host.status(Host.fetch(webView, ORIGIN + path));
    }

    @Test
    public void startLoadsTheServedPageWithBridgeAndClients() throws Exception {
        assertEquals(ORIGIN + "index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge());
        assertNotNull(shadowOf(webView).getWebChromeClient());
        WebResourceResponse page = Host.fetch(webView, ORIGIN + "index.html");
        assertEquals(200, Host.status(page));
        assertEquals("text/html", page.getMimeType());
        String html = Host.body(page);
        for (String hook : new String[]{"QxApp", "back:", "resume:", "MediRetoFlashcards", "packageReady:",
                "MediRetoNative.chooseFlashcardPackage", "MediRetoNative.printQuiz"}) {
            assertTrue(hook, html.contains(hook));
        }
    }

    @Test
    public void startWithoutExactlyOneSignerFinishesAndShowsNothing() {
        for (byte[][] signers : new byte[][][]{{}, {Host.CERTIFICATE, "second".getBytes(StandardCharsets.UTF_8)}}) {
            Host.signPackage(signers);
            Activity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(refused.isFinishing());
            assertEquals(0, ((android.view.ViewGroup) refused.findViewById(android.R.id.content)).getChildCount());
        }
    }

    @Test
    public void appFilesAreServedFromAssetsAndForbiddenPathsAreNotFound() throws Exception {
        Host.addAssets(activity, Map.of("data/list.json", "[1]".getBytes(StandardCharsets.UTF_8),
                "bankvault/x.json", new byte[1], "flashvault/x.json", new byte[1], "data/x.qxb", new byte[1]));
        WebResourceResponse json = Host.fetch(webView, ORIGIN + "data/list.json?v=3");
        assertEquals("application/json", json.getMimeType());
        assertEquals("[1]", Host.body(json));
        assertEquals("text/html", Host.fetch(webView, ORIGIN).getMimeType());
        for (String path : new String[]{"data/../index.html", "missing.html", "bankvault/x.json",
                "flashvault/x.json", "data/x.qxb"}) {
            assertEquals(path, 404, status(path));
        }
        assertNull(Host.fetch(webView, "https://example.org/index.html"));
    }

    /** Picks the file in the document picker that chooseFlashcardPackage opened. */
    private void pick(int resultCode, byte[] file) throws Exception {
        call("chooseFlashcardPackage");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri picked = Uri.parse("content://documents/picked.apkg");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(file));
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(picked));
    }

    private String awaitScript(String fragment) throws InterruptedException {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : ScriptLog.scripts) {
                if (script.contains(fragment)) {
                    ScriptLog.scripts.clear();
                    return script;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no script with " + fragment);
    }

    @Test
    public void importedPackageIsKeptServedAndLoadedAgainOnNextStart() throws Exception {
        assertEquals(false, call("hasFlashcardPackage"));
        pick(Activity.RESULT_OK, Host.zip(Map.of("media", "{\"0\":\"heart.png\",\"1\":\"lung.png\"}".getBytes(
                StandardCharsets.UTF_8), "0", new byte[]{7})));
        assertEquals("window.MediRetoFlashcards&&window.MediRetoFlashcards.packageReady(true,"
                + "\"2 archivos multimedia conectados\")", awaitScript("packageReady"));
        assertEquals(true, call("hasFlashcardPackage"));
        assertEquals(false, call("isFlashcardMediaEmbedded"));
        WebResourceResponse media = Host.fetch(webView, ORIGIN + "flash-media/heart.png");
        assertEquals("image/png", media.getMimeType());
        assertEquals("\u0007", Host.body(media));

        File saved = new File(activity.getFilesDir(), "medireto-flashcards.apkg");
        long size = saved.length();
        pick(Activity.RESULT_OK, Host.zip(Map.of("0", new byte[]{7})));
        assertTrue(awaitScript("packageReady").contains("packageReady(false,\"No se pudo importar el APKG\")"));
        assertEquals(size, saved.length());
        pick(Activity.RESULT_CANCELED, Host.zip(Map.of("media", new byte[]{'{', '}'})));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScriptLog.scripts.isEmpty());
        assertEquals(size, saved.length());

        start();
        for (int tries = 0; tries < 500 && !(boolean) call("hasFlashcardPackage"); tries++) {
            Thread.sleep(10);
        }
        assertEquals(200, status("flash-media/heart.png"));
    }

    @Test
    public void embeddedMediaComesFirstAndUnsafeNamesAreNotFound() throws Exception {
        Host.addAssets(activity, Map.of("flashcards/media-index.json", "{}".getBytes(StandardCharsets.UTF_8),
                "flashmedia/heart.png", new byte[]{1}, "flashmedia/sub/heart.png", new byte[]{2},
                "flashmedia/sub\\heart.png", new byte[]{2}, "heart.png", new byte[]{3}));
        assertEquals(true, call("hasFlashcardPackage"));
        assertEquals(true, call("isFlashcardMediaEmbedded"));
        assertEquals("\u0001", Host.body(Host.fetch(webView, ORIGIN + "flash-media/heart.png")));
        for (String name : new String[]{"missing.png", "sub%2Fheart.png", "sub%5Cheart.png", "..%2Fheart.png",
                "%2E%2E%2Fheart.png"}) {
            assertEquals(name, 404, status("flash-media/" + name));
        }
    }

    @Test
    public void paymentOpensOnlyAcceptedCheckoutUrls() throws Exception {
        String accepted = "https://www.mercadopago.com.pe/checkout/v1/redirect?pref_id=1";
        call("openPayment", accepted);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(accepted, opened.getDataString());
        call("openPayment", "https://mercadopago.com.pe:443/subscriptions/checkout");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        for (String refused : new String[]{null, "http://www.mercadopago.com.pe/checkout/v1/redirect",
                "https://user@www.mercadopago.com.pe/checkout/v1/redirect",
                "https://www.mercadopago.com.pe:8443/checkout/v1/redirect",
                "https://mercadopago.com.pe.example/checkout/v1/redirect",
                "https://www.mercadopago.com.pe/checkout/v1/other",
                accepted + "&x=" + "a".repeat(4096)}) {
            call("openPayment", refused);
            assertNull(refused, shadowOf(activity).getNextStartedActivity());
        }
        assertEquals("culqi", call("paymentChannel"));
    }

    @Test
    public void printLoadsTheHtmlAtTheOriginAndPrintsOnA4WhenLoaded() throws Exception {
        Field field = MainActivity.class.getDeclaredField("printWebView");
        field.setAccessible(true);
        call("printQuiz", (Object) null);
        call("printQuiz", "x".repeat(8000001));
        assertNull(field.get(activity));
        PrintLog.jobName = null;
        call("printQuiz", "<p>Pregunta 1</p>");
        WebView print = (WebView) field.get(activity);
        assertEquals(ORIGIN, shadowOf(print).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>Pregunta 1</p>", shadowOf(print).getLastLoadDataWithBaseURL().data);
        assertNull(PrintLog.jobName);
        shadowOf(print).getWebViewClient().onPageFinished(print, ORIGIN);
        assertEquals("MediReto banco", PrintLog.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintLog.attributes.getMediaSize());
    }

    private void back(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backFollowsThePageThenHistoryThenTheTwoSecondWindow() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        back("true");
        assertNull(ShadowToast.getLatestToast());
        shadowOf(webView).setCanGoBack(true);
        back("null");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        back("null");
        assertEquals("Pulsa Atrás otra vez para salir", ShadowToast.getTextOfLatestToast());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        back("false");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        back("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void resumeTellsThePageAndFocusesIt() {
        ScriptLog.scripts.clear();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(List.of("window.QxApp && window.QxApp.resume()", "window.dispatchEvent(new Event('focus'))"),
                ScriptLog.scripts);
    }

    @Test
    public void leavingAnAppPageAsksAndOtherPagesAreCancelled() {
        JsResult other = new JsResult(result -> { });
        assertTrue(shadowOf(webView).getWebChromeClient().onJsBeforeUnload(webView, "https://example.org/", "", other));
        assertTrue(shadowOf(other).wasCancelled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        JsResult[] results = {new JsResult(result -> { }), new JsResult(result -> { })};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        for (int index = 0; index < 2; index++) {
            shadowOf(webView).getWebChromeClient().onJsBeforeUnload(webView, ORIGIN + "index.html", "", results[index]);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(index == 0 ? "Salir" : "Seguir aquí", dialog.getButton(buttons[index]).getText().toString());
            dialog.getButton(buttons[index]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(results[0].getResult());
        assertFalse(shadowOf(results[0]).wasCancelled());
        assertTrue(shadowOf(results[1]).wasCancelled());
    }

    @Test
    public void linksLoadInPlaceOpenOutsideOrAreBlocked() {
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String url : new String[]{ORIGIN, ORIGIN + "index.html"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, Host.request(url, true)));
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, Host.request("https://example.org/ad", false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String url : new String[]{ORIGIN + "other.html", "http://example.org/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, Host.request(url, true)));
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.request("intent://x#Intent;end", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rotationLaysTheWebViewOutAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView shown = Host.webView(controller.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isLayoutRequested());
        Configuration rotated = new Configuration(controller.get().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.screenWidthDp = rotated.screenHeightDp + 100;
        controller.configurationChange(rotated);
        assertTrue(shown.isLayoutRequested());
        assertEquals(shown, Host.webView(controller.get()));
    }
}
