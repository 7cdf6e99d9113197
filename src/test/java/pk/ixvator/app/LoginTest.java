/*
 * Checks LoginActivity's sign-in against the portal started by AppTest, with typed or stored
 * credentials, a rejection, an unreachable portal and account recovery. Fields are filled and
 * loginAction is called directly, as the button would. Replies arrive on the main looper, so each
 * test awaits the loading dialog, a toast or the screen finishing. On success the screen stores
 * the account's token, name, company and push token in Settings and opens the main menu.
 */
package pk.ixvator.app;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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
public class LoginTest extends AppTest {

    private LoginActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // At start the screen may sign in with stored credentials and finish, so either a closed
        // loading dialog or finishing ends the wait.
        await(() -> !login.loadingDialog.isShowing() || login.isFinishing());
        return login;
    }

    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.loginAction(null);
    }

    @Test
    public void signInStoresTokenAndOpensMainMenu() {
        LoginActivity login = open();
        type(login, "anna@example.com", "anna-secret");
        await(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        Settings settings = Settings.getInstance(login);
        // The stored token must be the one the portal issued to this account.
        assertEquals(portal.account("anna@example.com").token, settings.getToken());
        assertEquals("Anna Berg", settings.getName());
        assertEquals("Example Oy", settings.getCompany());
        // The device's push token is expected to have reached the portal with the sign-in.
        assertEquals(settings.getFirebaseToken(), portal.account("anna@example.com").firebaseToken);
    }

    @Test
    public void storedCredentialsSignInAtStart() {
        signedIn("ben@example.com", "ben-secret");
        LoginActivity login = open();

        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedCredentialsAreClearedWithToastAndEmptyFieldsSendNothing() {
        LoginActivity login = open();
        // Empty fields must send no request, so no toast appears even after the looper idles.
        type(login, "", "");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // A wrong password should give the credentials toast, clear the stored credentials and
        // keep the screen open for another try.
        type(login, "anna@example.com", "wrong");
        await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(login.getString(R.string.login_credentials), ShadowToast.getTextOfLatestToast());
        assertFalse(Settings.getInstance(login).hasCredentials());
        assertFalse(login.isFinishing());
    }

    @Test
    public void unreachablePortalShowsConnectionInfo() {
        // With the portal stopped, the connection fails: a different toast and the connection info
        // are shown, and unlike a rejection the stored credentials are kept.
        portal.stop();
        signedIn("anna@example.com", "anna-secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(login.getString(R.string.login_timeapp_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_connection_info).getVisibility());
        assertTrue(Settings.getInstance(RuntimeEnvironment.getApplication()).hasCredentials());
    }

    @Test
    public void recoveryOpensTheRecoveryPageWithTheTypedEmail() {
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.login_email)).setText("anna@example.com");
        // Recovery opens the recovery page in the browser with the typed email url-encoded, so the
        // at sign becomes %40.
        login.recoverAction(null);

        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://accounts.example/mobile/recover?email=anna%40example.com", browser.getStringExtra("url"));
    }
}
