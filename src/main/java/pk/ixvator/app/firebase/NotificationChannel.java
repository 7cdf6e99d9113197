/*
 * Creates the app's single notification channel on first use, registers it with the system and
 * caches it in a static field so later calls reuse it. Below Android O no channel is created and
 * null is returned.
 */
package pk.ixvator.app.firebase;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;

import pk.ixvator.app.debug.Log;

public class NotificationChannel
{

    public static final String ChannelName = "TimeApp";
    private static android.app.NotificationChannel notificationChannel;

    @Nullable
    public static android.app.NotificationChannel getChannel(Context context)
    {
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) && (notificationChannel == null))
        {
            try
            {
                // The same string serves as the channel id and as the name the user sees in system
                // settings.
                notificationChannel = new android.app.NotificationChannel(ChannelName, ChannelName, NotificationManager.IMPORTANCE_DEFAULT);

                // Register the channel with the system
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            catch (Exception e)
            {
                Log.exception("Could not create notification channel", e);
            }
        }
        // Returns null below Android O, or when the channel constructor itself threw.
        return notificationChannel;
    }



}
