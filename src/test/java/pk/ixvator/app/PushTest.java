/*
 * Calls MessagingService's callbacks directly. A new push token must be saved in Settings. A data
 * message becomes a notification on the TimeApp channel only when it has both a title and a body,
 * and its link, if any, becomes the data of the tap intent.
 */
package pk.ixvator.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import pk.ixvator.Settings;
import pk.ixvator.app.firebase.MessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    @Test
    public void newTokenIsStored() {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onNewToken("push-token-2");

        assertEquals("push-token-2", Settings.getInstance(service).getFirebaseToken());
    }

    @Test
    public void messageWithTitleAndBodyIsShownOnTheChannelOpeningItsLink() {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        // Without a body nothing is posted.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Shift", "link", "timeapp://action/menu")));
        assertTrue(notifications.getAllNotifications().isEmpty());

        service.onMessageReceived(new RemoteMessage(Map.of("title", "Shift", "body", "Starts at 8", "link", "timeapp://action/menu")));
        // getNotification(0) looks up id 0 with no tag, so the service posts under that id.
        Notification notification = notifications.getNotification(0);
        assertEquals("TimeApp", notification.getChannelId());
        assertEquals("Shift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts at 8", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("timeapp://action/menu", shadowOf(notification.contentIntent).getSavedIntent().getDataString());

        service.onMessageReceived(new RemoteMessage(Map.of("title", "Note", "body", "No link")));
        // The third message reuses id 0 and replaces the earlier notification, so the count stays
        // 1, and the missing link leaves no content intent.
        assertEquals(1, notifications.getAllNotifications().size());
        assertNull(notifications.getNotification(0).contentIntent);
    }
}
