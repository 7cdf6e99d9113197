/*
 * Feeds app-scheme links to DeepLinkActivity and checks which screen it starts, which toast it
 * shows and whether it finishes. Each link is opened as the system would open it, and the started
 * intent and the latest toast are read from Robolectric's shadows. The path names an action, and
 * the url query parameter is forwarded as the url extra to the chosen screen. Logout also clears
 * the stored credentials and token.
 */
package pk.ixvator.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pk.ixvator.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends AppTest {

    /** Opens a link the way the system does: an ACTION_VIEW intent that the manifest resolves. */
    private static DeepLinkActivity open(String link) {
        // The intent gets the component that the manifest's filters resolve for the link, as a
        // system-delivered view intent would.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        return Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachActionOpensItsScreenWithTheUrl() {
        // The url is encoded so that its colon and slashes survive as one query value, and each
        // screen must get it back decoded as the url extra.
        String url = "https://portal.example/mobile/page";
        String[][] actions = {
            {"ledger", LedgerActivity.class.getName()},
            {"position", PositionActivity.class.getName()},
            {"punch", PunchActivity.class.getName()},
            {"browse", BrowserActivity.class.getName()},
            {"drive", DriveActivity.class.getName()},
            {"qr-code", QrReaderActivity.class.getName()},
        };
        // Each row pairs an action name with the class expected to start, and the deep-link screen
        // should finish after every hand-over.
        for (String[] action : actions) {
            DeepLinkActivity link = open("timeapp://action/" + action[0] + "?url=" + Uri.encode(url));
            Intent next = shadowOf(link).getNextStartedActivity();
            assertEquals(action[1], next.getComponent().getClassName());
            assertEquals(url, next.getStringExtra("url"));
            assertTrue(link.isFinishing());
        }
        // The menu action needs no url and opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(open("timeapp://action/menu")).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toastAndLogout() {
        // A toast action shows its message and finishes the screen.
        assertTrue(open("timeapp://action/toast?message=Hello").isFinishing());
        assertEquals("Hello", latestToast());

        Settings settings = signedIn("anna@example.com", "anna-secret");
        settings.setToken("token");
        // Logout is expected to clear credentials and token and restart at sign-in with the task
        // cleared, so back cannot return to signed-in screens.
        Intent next = shadowOf(open("timeapp://action/logout")).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertFalse(settings.hasCredentials());
        assertEquals("", settings.getToken());
    }

    @Test
    public void linksWithoutActionUrlOrKnownActionToast() {
        // Three failures are checked: no path gives the no-instruction toast, while a known action
        // without url and an unknown action both give the no-action toast.
        String noAction = RuntimeEnvironment.getApplication().getString(R.string.deeplink_no_action);

        DeepLinkActivity noPath = open("timeapp://action");
        assertNull(shadowOf(noPath).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.deeplink_no_instruction), latestToast());
        assertTrue(noPath.isFinishing());

        assertNull(shadowOf(open("timeapp://action/browse")).getNextStartedActivity());
        assertEquals(noAction, latestToast());

        // Clearing toasts first keeps the last check from passing on the previous no-action toast.
        ShadowToast.reset();
        assertNull(shadowOf(open("timeapp://action/unknown?url=x")).getNextStartedActivity());
        assertEquals(noAction, latestToast());
    }
}
