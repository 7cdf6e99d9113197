/*
 * Receives Firebase Cloud Messaging callbacks. Each new registration token is stored in the app
 * settings. Data messages that carry both a "title" and a "body" become a local notification on
 * the "TimeApp" channel, and an optional "link" entry makes tapping it open that URI with a view
 * intent. Messages missing either key, and any failure while building the notification, are passed
 * to the superclass instead.
 */
package pk.ixvator.app.firebase;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import pk.ixvator.Settings;
import pk.ixvator.app.R;
import pk.ixvator.app.debug.Log;

public class MessagingService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        Settings settings = Settings.getInstance(this);
        // The old token is read only for this debug line, before the new one replaces it in
        // settings.
        Log.debug("Previous token: " + settings.getFirebaseToken());
        Log.debug("New token: " + token);
        settings.setFirebaseToken(token);
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.debug("Notification RemoteMessage: " + remoteMessage.getData().toString());
        try
        {
            Map<String, String> message = remoteMessage.getData();
            // Both keys must be present; a message with only a title, or only a body, posts
            // nothing.
            if (!message.containsKey("title") || !message.containsKey("body"))
            {
                Log.debug("Not a valid type of notification, skipping");
                super.onMessageReceived(remoteMessage);
                return;
            }

            // Ensures the channel exists before posting
            NotificationChannel.getChannel(this);

            // The builder refers to the channel only by its id string, which is why the channel
            // must be registered beforehand on Android O and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannel.ChannelName)
                    .setContentTitle(message.get("title"))
                    .setContentText(message.get("body"))
                    .setSmallIcon(R.drawable.timeapp_icon)
                    .setAutoCancel(true);

            // Without a "link" entry the notification has no content intent, so tapping it only
            // dismisses it through auto-cancel.
            if (message.containsKey("link"))
            {
                Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
                notificationIntent.setData(Uri.parse(message.get("link")));
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                builder.setContentIntent(contentIntent);
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // The notification id is fixed at 0, so each new message replaces the notification
            // already shown instead of adding a second one.
            notificationManager.notify(0, builder.build());
        }
        catch (Exception e)
        {
            Log.exception("", e);
            super.onMessageReceived(remoteMessage);
        }

    }
}
