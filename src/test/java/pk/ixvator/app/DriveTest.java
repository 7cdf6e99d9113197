/*
 * Exercises DriveActivity, which logs a drive between start, checkpoint and stop positions, using
 * AppTest.Places as geocoder and a GPS provider whose fixes the tests feed. Each test opens the
 * screen with its submit url and waits until the loading dialog shown at start has closed. It then
 * works the buttons and pushes fixes through the LocationManager shadow. Address lookups run off
 * the main thread, so their results are awaited on the main looper. The final submit is checked as
 * query parameters on the url handed to BrowserActivity.
 */
package pk.ixvator.app;

import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Places.class)
public class DriveTest extends AppTest {

    /**
     * The dialog is captured before waiting, since any later dialog would replace ShadowDialog's
     * latest one.
     */
    private ActivityController<DriveActivity> open() {
        ActivityController<DriveActivity> drive = openWithUrl(DriveActivity.class, "https://portal.example/mobile/mileagelog/submit");
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
        return drive;
    }

    @Test
    public void choosingACarFillsRegistrationAndMileage() {
        signedIn("anna@example.com", "anna-secret");
        gpsOn();
        DriveActivity drive = open().get();

        // Tapping the car field opens a list dialog; item 1 is expected to be the account's second
        // car, whose registration and mileage fill the two fields.
        drive.findViewById(R.id.drive_text_car).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view)).performItemClick(1);

        assertEquals("XYZ-789", ((EditText) drive.findViewById(R.id.drive_text_car)).getText().toString());
        assertEquals("98034", ((EditText) drive.findViewById(R.id.drive_text_mileage)).getText().toString());
    }

    @Test
    public void failedCarListIsToldAndTheListStaysShut() {
        // A password the portal rejects makes the car list fail, which should be toasted; the car
        // field then opens no list, so the latest dialog is still the closed loading one.
        signedIn("anna@example.com", "changed-on-the-portal");
        gpsOn();
        DriveActivity drive = open().get();
        assertEquals(drive.getString(R.string.drive_cars_failed), ShadowToast.getTextOfLatestToast());

        drive.findViewById(R.id.drive_text_car).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void warningsFollowTheProviders() {
        signedIn("anna@example.com", "anna-secret");
        LocationManager locations = gpsOn();
        // With only the network provider on, the accuracy warning is expected; with no provider
        // on, the providers warning replaces it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        DriveActivity drive = open().get();
        assertEquals(View.VISIBLE, drive.findViewById(R.id.drive_accuracy_warning).getVisibility());
        assertEquals(View.GONE, drive.findViewById(R.id.drive_providers_warning).getVisibility());

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The change is passed to the screen by calling its listener method directly.
        drive.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        assertEquals(View.GONE, drive.findViewById(R.id.drive_accuracy_warning).getVisibility());
        assertEquals(View.VISIBLE, drive.findViewById(R.id.drive_providers_warning).getVisibility());
    }

    private static String text(DriveActivity drive, int id) {
        return ((EditText) drive.findViewById(id)).getText().toString();
    }

    @Test
    public void driveFillsAddressesAddsDistanceAndSubmitsToTheBrowser() {
        signedIn("anna@example.com", "anna-secret");
        LocationManager locations = gpsOn();
        ActivityController<DriveActivity> screen = open();
        DriveActivity drive = screen.get();
        ((EditText) drive.findViewById(R.id.drive_text_mileage)).setText("100.6");

        // Start waits for a fix; the geocoder turns 60.0, 25.0 into the start address.
        drive.findViewById(R.id.drive_button_start).performClick();
        shadowOf(locations).simulateLocation(fix(60.0, 25.0, 5));
        await(() -> text(drive, R.id.drive_text_start).equals("Street 60.0, City 25.0"));

        // Back during a drive should ask in a dialog instead of finishing.
        drive.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(drive.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();

        // The second fix lies 0.015 degrees of latitude further north, about 0.015 × 111.2 ≈ 1.67
        // km, which the screen is expected to show rounded as 2 km.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(locations).simulateLocation(fix(60.015, 25.0, 5));
        shadowOf(Looper.getMainLooper()).idle();
        // Checkpoint and stop both take the latest fix, so both get its address; the wait ends
        // once submit shows and the checkpoint field is enabled again after the lookups.
        drive.findViewById(R.id.drive_button_checkpoint).performClick();
        drive.findViewById(R.id.drive_button_stop).performClick();
        await(() -> drive.findViewById(R.id.drive_button_submit).getVisibility() == View.VISIBLE && drive.findViewById(R.id.drive_text_checkpoint).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Street 60.015, City 25.0", text(drive, R.id.drive_text_checkpoint));
        assertEquals("Street 60.015, City 25.0", text(drive, R.id.drive_text_stop));
        assertEquals("2 " + drive.getString(R.string.drive_unit_km), ((android.widget.TextView) drive.findViewById(R.id.drive_text_distance)).getText().toString());
        // Pausing and resuming after stop must not register for location updates again.
        screen.pause().resume();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        drive.findViewById(R.id.drive_button_submit).performClick();
        Intent browser = shadowOf(drive).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        Uri url = Uri.parse(browser.getStringExtra("url"));
        assertEquals("/mobile/mileagelog/submit", url.getPath());
        assertEquals("Street 60.0, City 25.0", url.getQueryParameter("address_start"));
        assertEquals("Street 60.015, City 25.0", url.getQueryParameter("address_checkpoint"));
        assertEquals("Street 60.015, City 25.0", url.getQueryParameter("address_stop"));
        assertEquals("2", url.getQueryParameter("distance"));
        // Mileage 100.6 is expected rounded to 101 at start, and stop is 101 plus the shown 2 km,
        // so 103, not the rounded 100.6 + 1.67 ≈ 102.
        assertEquals("101", url.getQueryParameter("mileage_start"));
        assertEquals("103", url.getQueryParameter("mileage_stop"));
        assertTrue(Float.parseFloat(url.getQueryParameter("duration")) > 0);
        // No car was chosen in this test, so the car parameter is empty.
        assertEquals("", url.getQueryParameter("car"));
        assertTrue(drive.isFinishing());
        // Destroying the screen must leave no task queued on the main looper.
        screen.destroy();
        assertNothingScheduled();
    }
}
