package pk.ixvator.app;

import android.os.Looper;

import org.junit.After;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import pk.ixvator.Settings;
import pk.ixvator.api.JsonClient;
import pk.ixvator.app.firebase.NotificationChannel;
import pk.ixvator.app.util.EventDispatcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. A device starts a new process for each run of the app; under Robolectric
 * the app's singletons would outlive the test, so they are dropped after each one.
 */
public abstract class AppTest {

    @After
    public void dropSingletons() throws Exception {
        Object client = take(JsonClient.class, "jsonClient");
        if (client != null) {
            Field queue = JsonClient.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            ((com.android.volley.RequestQueue) queue.get(client)).stop();
        }
        take(Settings.class, "settings");
        take(EventDispatcher.class, "eventDispatcher");
        take(NotificationChannel.class, "notificationChannel");
    }

    private static Object take(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        field.set(null, null);
        return value;
    }

    /** Runs the main looper until the condition holds: Volley and Task callbacks arrive there. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
