/*
 * When the process starts, creates the notification channel and subscribes Firebase Messaging to
 * every topic in BuildConfig.TimeAppFirebaseChannels.
 */
package pk.ixvator.app;

import com.google.firebase.messaging.FirebaseMessaging;

import pk.ixvator.app.firebase.NotificationChannel;

public class Application extends android.app.Application {
    /**
     * Subdirectory of the app's external files where BrowserActivity writes camera captures.
     */
    final public static String DIRECTORY_SHARE = "share";

    @Override
    public void onCreate() {
        super.onCreate();

        NotificationChannel.getChannel(this);

        for (String topic: BuildConfig.TimeAppFirebaseChannels) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }
}
