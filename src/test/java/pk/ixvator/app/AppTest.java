package pk.ixvator.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import pk.ixvator.Settings;
import pk.ixvator.api.JsonClient;
import pk.ixvator.app.firebase.NotificationChannel;
import pk.ixvator.app.util.EventDispatcher;
import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. A device starts a new process for each run of the app; under Robolectric
 * the app's singletons would outlive the test, so they are dropped after each one. Each test talks
 * to a new portal stand-in at BuildConfig.TimeAppEndpoint, which the build points at this machine.
 */
public abstract class AppTest {
    protected Portal portal;

    @Before
    public void startPortal() throws Exception {
        portal = Portal.start(BuildConfig.TimeAppEndpoint);
    }

    /** Stores the credentials of one of the portal's accounts, as a sign-in does. */
    protected static Settings signedIn(String email, String password) {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.setEmailAddress(email);
        settings.setPassword(password);
        return settings;
    }

    /** Opens a screen as the app does: an intent naming it, with the url it works on. */
    protected static <A extends Activity> ActivityController<A> openWithUrl(Class<A> screen, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("url", url);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Fails while the main looper, once idle, still holds a task, such as a ticker that outlived its screen. */
    protected static void assertNothingScheduled() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @After
    public void dropSingletons() throws Exception {
        portal.stop();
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

    /** Allows location (and the Internet, which a device grants at install) and turns the GPS provider on; the device's other providers stay off. */
    protected static LocationManager gpsOn() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        return manager;
    }

    protected static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * A geocoder for tests: every position on land has a two-line address made from its coordinates;
     * the sea at latitude 0 has none. A lookup blocks on the network, so the main thread may not ask.
     */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("address lookup on the main thread");
            }
            if (latitude == 0) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.ROOT);
            address.setAddressLine(0, "Street " + latitude);
            address.setAddressLine(1, "City " + longitude);
            return Collections.singletonList(address);
        }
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
