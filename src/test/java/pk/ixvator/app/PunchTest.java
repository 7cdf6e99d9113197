/*
 * Runs PunchActivity against the local Portal server for one signed-in account: a punch in without
 * GPS, a punch out that waits for a location fix, then a punch the portal refuses. Each step waits
 * for its toast, then checks what the portal stored and which EventDispatcher events were sent.
 */
package pk.ixvator.app;

import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pk.ixvator.Settings;
import pk.ixvator.app.util.EventDispatcher;
import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Places.class)
public class PunchTest extends AppTest {

    private static void open() {
        openWithUrl(PunchActivity.class, "https://ledger.example/mobile/ledger/punch?qr-code=true&workplace=1");
    }

    private static void punch(int expectedToast) {
        open();
        awaitToast(expectedToast);
    }

    /**
     * showedToast matches any toast shown so far, not just the latest; this works because each
     * step expects a different text.
     */
    private static void awaitToast(int text) {
        await(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text)));
    }

    @Test
    public void punchesInThenOutWithTheUrlsParametersAndPositionAndTellsAFailure() {
        Settings settings = signedIn("ben@example.com", "ben-secret");
        settings.setLedgerGPS(false);
        List<String> events = new ArrayList<>();
        // This listener removes itself while being notified; the final event list shows that the
        // listener registered after it still gets the punch-in.
        EventDispatcher.getInstance().register(new EventDispatcher.EventListener() {
            @Override
            public void onEventDispatcherNotification(String id) {
                EventDispatcher.getInstance().remove(this);
            }
        }, LedgerActivity.EVENT_PUNCH_IN);
        EventDispatcher.getInstance().register(events::add, LedgerActivity.EVENT_PUNCH_IN);
        EventDispatcher.getInstance().register(events::add, LedgerActivity.EVENT_PUNCH_OUT);

        punch(R.string.ledger_punch_success_in);
        Portal.Account account = portal.account("ben@example.com");
        // Workplace 1 from the punch URL resolves to Head office in the portal's data, and
        // qr-code=true is stored with the punch.
        assertEquals("Head office", account.active.workplace.name);
        assertEquals("true", account.punches.get(0).get("qr-code"));

        settings.setLedgerGPS(true);
        LocationManager locations = gpsOn();
        // With GPS on, the punch waits for a fix, so the activity is opened before the location is
        // simulated.
        open();
        shadowOf(locations).simulateLocation(fix(60.17, 24.94, 5));
        awaitToast(R.string.ledger_punch_success_out);
        assertEquals("Street 60.17, City 24.94", account.punches.get(1).get("address"));
        assertNull(account.active);
        assertEquals(List.of(LedgerActivity.EVENT_PUNCH_IN, LedgerActivity.EVENT_PUNCH_OUT), events);

        settings.setLedgerGPS(false);
        // The portal's Basic check rejects this password with 401 before storing anything, so
        // there are still two punches.
        settings.setPassword("changed-on-the-portal");
        punch(R.string.ledger_punch_failed);
        assertEquals(2, account.punches.size());
    }
}
