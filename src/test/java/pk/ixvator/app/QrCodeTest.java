/*
 * Covers QrReaderActivity, which starts QrReaderCaptureActivity for a result and then acts on the
 * scanned text. Workplace JSON becomes a punch deep link handled by DeepLinkActivity, other text
 * is opened as a URI, and a scan with no result shows a toast. In each case the reader finishes.
 */
package pk.ixvator.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest extends AppTest {

    /** Opens the reader and answers its scan with the given result; returns what it opened next. */
    private static Intent scan(int resultCode, String text) {
        QrReaderActivity reader = Robolectric.buildActivity(QrReaderActivity.class).setup().get();
        Intent scan = shadowOf(reader).getNextStartedActivity();
        assertEquals(QrReaderCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned text travels in the SCAN_RESULT extra; a null text sends no data intent at
        // all.
        shadowOf(reader).receiveResult(scan, resultCode, text == null ? null : new Intent().putExtra("SCAN_RESULT", text));
        assertTrue(reader.isFinishing());
        return shadowOf(reader).getNextStartedActivity();
    }

    @Test
    public void captureScreenOpensWithoutViewfinder() {
        QrReaderActivity reader = Robolectric.buildActivity(QrReaderActivity.class).setup().get();
        // The capture screen is built from the same intent the reader started, so it sees the same
        // extras.
        Intent scan = shadowOf(reader).getNextStartedActivityForResult().intent;
        QrReaderCaptureActivity capture = Robolectric.buildActivity(QrReaderCaptureActivity.class, scan).setup().get();

        assertEquals(View.GONE, capture.findViewById(R.id.zxing_viewfinder_view).getVisibility());
    }

    @Test
    public void workplaceBecomesPunchLinkOtherTextOpensAsUriAndNoResultToasts() {
        Intent punch = scan(Activity.RESULT_OK, "{\"workplace\":{\"id\":3,\"name\":\"Yard\"}}");
        assertEquals(Intent.ACTION_VIEW, punch.getAction());
        assertEquals(DeepLinkActivity.class.getName(), punch.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        assertEquals("/punch", punch.getData().getPath());
        // The punch link's url parameter is itself a URL, and the workplace id 3 from the JSON
        // sits in its query.
        assertEquals("3", Uri.parse(punch.getData().getQueryParameter("url")).getQueryParameter("workplace"));

        // Text that is not workplace JSON is passed on unchanged as the VIEW intent's data.
        assertEquals("https://example.com/sign?x=1", scan(Activity.RESULT_OK, "https://example.com/sign?x=1").getDataString());

        assertNull(scan(Activity.RESULT_CANCELED, null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.deeplink_qrcode_failed), ShadowToast.getTextOfLatestToast());
    }
}
