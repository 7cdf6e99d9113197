/*
 * Drives BrowserActivity under Robolectric against the portal started by AppTest, checking the url
 * its WebView loads, how its WebViewClient routes links and downloads, and how its WebChromeClient
 * answers file-chooser requests. Each test opens the screen through openWithUrl and reaches the
 * WebView as the first child of the content view. It then calls the clients stored on the
 * WebView's shadow directly, since no page runs. Started intents are read back from the activity's
 * shadow in order, and each getNextStartedActivity call consumes one.
 */
package pk.ixvator.app;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest extends AppTest {

    /**
     * Returns the activity after setup has created, started and resumed it; the controller is
     * dropped, so these tests never pause or destroy the screen.
     */
    private static BrowserActivity open(String url) {
        return openWithUrl(BrowserActivity.class, url).get();
    }

    /**
     * Relies on the activity setting the WebView as its whole content view, so it is child 0 of
     * android.R.id.content; a layout that wraps it would make this cast fail.
     */
    private static WebView webView(Activity browser) {
        return (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Builds the smallest params a page's file input would send: open mode with one accepted MIME
     * type and no capture, title, name hint or intent, so only the accepted type can steer the
     * activity.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void tokenIsAddedForThePortalOnlyAndBackClosesFromTheTop() {
        // The stored token is expected on portal urls only; the foreign page below must load with
        // its url unchanged.
        signedIn("anna@example.com", "anna-secret").setToken("t0k3n");

        // The url already has a query, so the token is expected after an ampersand rather than a
        // question mark.
        BrowserActivity portalPage = open(BuildConfig.TimeAppEndpoint + "/page?a=1");
        assertEquals(BuildConfig.TimeAppEndpoint + "/page?a=1&token=t0k3n", shadowOf(webView(portalPage)).getLastLoadedUrl());

        BrowserActivity otherPage = open("https://other.example/page");
        WebView web = webView(otherPage);
        assertEquals("https://other.example/page", shadowOf(web).getLastLoadedUrl());

        // Back is expected to scroll the page to the top first and to finish the screen only when
        // it is already there, so two presses are needed.
        web.scrollTo(0, 500);
        otherPage.onBackPressed();
        assertEquals(0, web.getScrollY());
        assertFalse(otherPage.isFinishing());
        otherPage.onBackPressed();
        assertTrue(otherPage.isFinishing());
    }

    @Test
    public void linksGoToTheDeepLinkHandlerOrTheSystemAndDownloadsToTheDownloadManager() {
        BrowserActivity browser = open(BuildConfig.TimeAppEndpoint + "/page");
        WebView web = webView(browser);
        WebViewClient client = shadowOf(web).getWebViewClient();
        Context app = RuntimeEnvironment.getApplication();

        // Portal urls stay inside the WebView (false), while other https links are handed to the
        // system as an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(web, BuildConfig.TimeAppEndpoint + "/next"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/"));
        Intent system = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals("https://other.example/", system.getDataString());
        // With activity checking on, starting an intent that nothing resolves throws, so the tel
        // link takes the error path: a generic toast while the screen stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(browser.getString(R.string.deeplink_generic_error), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());

        // App-scheme links resolve through the manifest to DeepLinkActivity, and the browser is
        // expected to close once it hands one over.
        assertTrue(client.shouldOverrideUrlLoading(web, "timeapp://action/toast?message=Hi"));
        Intent deepLink = shadowOf(browser).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), deepLink.resolveActivity(app.getPackageManager()).getClassName());
        assertTrue(browser.isFinishing());

        // A download the page starts should become exactly one DownloadManager request.
        shadowOf(web).getDownloadListener().onDownloadStart("https://portal.example/file.pdf", "", "", "application/pdf", 10);
        assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void fileChooserOffersCameraOnceAllowedAndReturnsTheResult() {
        // Camera and storage are granted up front so that the chooser can offer a camera capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BrowserActivity browser = open(BuildConfig.TimeAppEndpoint + "/upload");
        WebView web = webView(browser);
        shadowOf(web).getWebViewClient().onPageFinished(web, BuildConfig.TimeAppEndpoint + "/upload");

        // A one-slot array lets the lambda keep whatever the page would receive.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, accepting("image/*")));

        // For images, the chooser is expected to carry a camera intent as its first initial
        // intent, writing to a uri from the app's FileProvider authority.
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(BuildConfig.TimeAppFileProvider, photo.getAuthority());

        // RESULT_OK with no data counts as the photo being taken: the page gets a file uri whose
        // path ends in the same name as the provider uri.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("file", received[0][0].getScheme());
        assertTrue(received[0][0].getPath().endsWith(photo.getLastPathSegment()));

        // For a non-image type, the picked content uri is expected to reach the page unchanged as
        // a one-element array.
        Uri picked = Uri.parse("content://media/picture/1");
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, accepting("application/pdf")));
        shadowOf(browser).receiveResult(shadowOf(browser).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, received[0]);
    }
}
