/*
 * Drives PositionActivity, opened with a URL that already carries id=7, and feeds it fixes through
 * the shadow LocationManager from gpsOn. An accepted fix ends in a BrowserActivity start whose url
 * extra gains the place's address, after which the activity finishes. A disabled provider, or a
 * place with no address, ends in a toast instead.
 */
package pk.ixvator.app;

import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Places.class)
public class PositionTest extends AppTest {

    private static ActivityController<PositionActivity> open() {
        return openWithUrl(PositionActivity.class, "https://portal.example/mobile/position?id=7");
    }

    @Test
    public void preciseFixIsGeocodedAndOpensBrowserAfterSkippingWorseOne() {
        LocationManager locations = gpsOn();
        PositionActivity position = open().get();

        // The first fix, 80 as its third argument, must start nothing and leave the activity open;
        // idling the main looper first lets any work it posted run.
        shadowOf(locations).simulateLocation(fix(60.17, 24.94, 80));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(position).getNextStartedActivity());
        assertFalse(position.isFinishing());

        // Only the later fix, 50 and sent after the looper clock moves 6 seconds, reaches the
        // browser, and its coordinates make the address.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        shadowOf(locations).simulateLocation(fix(60.2, 24.9, 50));
        await(position::isFinishing);
        Intent browser = shadowOf(position).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // Street 60.2, City 24.9 is appended encoded, with spaces as %20 and the comma as %2C,
        // after the existing id=7 and an &.
        assertEquals("https://portal.example/mobile/position?id=7&address=Street%2060.2%2C%20City%2024.9", browser.getStringExtra("url"));
        assertTrue(position.isFinishing());
    }

    @Test
    public void withoutProviderToastsAndCloses() {
        // The provider is off before the activity is created, so the toast below was shown during
        // setup.
        shadowOf(gpsOn()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PositionActivity position = open().get();

        assertEquals(position.getString(R.string.position_gps_data_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(position.isFinishing());
    }

    @Test
    public void leavingBeforeAFixStopsUpdatesAndAPlaceWithoutAddressIsTold() {
        LocationManager locations = gpsOn();
        open().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        PositionActivity position = open().get();
        // A fix at 0, 0 with a small third argument gives no address, so the activity closes with
        // the failure toast and opens no browser.
        shadowOf(locations).simulateLocation(fix(0, 0, 5));
        await(position::isFinishing);
        assertEquals(position.getString(R.string.position_address_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(position).getNextStartedActivity());
    }
}
