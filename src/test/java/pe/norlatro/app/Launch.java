package pe.norlatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here (`mvn test -Dtest=Launch`, see README): signs the
 * installed package with one certificate, starts MainActivity, asks its WebViewClient for the page
 * it loaded, as the WebView would, and prints the URL, the answer and the page's title.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        WebView webView = Host.webView(Host.start());
        String url = shadowOf(webView).getLastLoadedUrl();
        WebResourceResponse response = Host.fetch(webView, url);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(Host.body(response));
        System.out.println(url);
        System.out.println(Host.status(response) + " " + response.getMimeType());
        System.out.println(title.find() ? title.group(1) : "(no title)");
    }
}
