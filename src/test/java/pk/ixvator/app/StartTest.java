/*
 * Checks what the app does at start. Robolectric creates the Application class named in the
 * manifest, and its startup must already have made the TimeApp notification channel and subscribed
 * to every topic in BuildConfig.TimeAppFirebaseChannels. The launcher entry must then open
 * LoginActivity with email and password fields.
 */
package pk.ixvator.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startCreatesChannelSubscribesTopicsAndOpensLogin() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("TimeApp"));
        // getSubscribedTopics is the FirebaseMessaging stub's record of subscribeToTopic calls;
        // containsAll lets other topics be there too.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(Arrays.asList(BuildConfig.TimeAppFirebaseChannels)));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.login_email) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_password) instanceof EditText);
    }
}
