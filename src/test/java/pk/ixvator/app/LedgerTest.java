/*
 * Exercises LedgerActivity, the punch clock, against the portal started by AppTest and reads back
 * what that portal recorded for the account. Tests wait for the loading dialog, then pick a
 * workplace, punch in with or without GPS, and punch out. The account's punch list holds one map
 * per punch, in order. With GPS on, punch-in waits for a fix and sends its geocoded address, while
 * the GPS checkbox writes straight to Settings.
 */
package pk.ixvator.app;

import android.app.Dialog;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import pk.ixvator.Settings;
import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Places.class)
public class LedgerTest extends AppTest {

    @Test
    public void chooseWorkplacePunchInWithAddressThenOutWithComment() {
        Settings settings = signedIn("anna@example.com", "anna-secret");
        LocationManager locations = gpsOn();
        // Opened with no url; the screen loads its own state behind a loading dialog.
        ActivityController<LedgerActivity> screen = Robolectric.buildActivity(LedgerActivity.class).setup();
        LedgerActivity ledger = screen.get();
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());

        ledger.findViewById(R.id.ledger_button_workplaces).performClick();
        // Item 1 is expected to be the second workplace, whose id the punch carries as 2.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view)).performItemClick(1);
        assertEquals("Warehouse", ((TextView) ledger.findViewById(R.id.ledger_text_workplace)).getText().toString());

        // With GPS allowed, the punch waits for the fix, and the punch-out button appears once the
        // portal has taken the punch.
        ledger.findViewById(R.id.ledger_button_punch_in).performClick();
        shadowOf(locations).simulateLocation(fix(60.17, 24.94, 5));
        View out = ledger.findViewById(R.id.ledger_button_punch_out);
        await(() -> out.getVisibility() == View.VISIBLE);

        Portal.Account account = portal.account("anna@example.com");
        Map<String, String> in = account.punches.get(0);
        assertEquals("in", in.get("action"));
        assertEquals("2", in.get("workplace"));
        assertEquals("Street 60.17, City 24.94", in.get("address"));
        assertEquals("Warehouse", ((TextView) ledger.findViewById(R.id.ledger_text_workplace)).getText().toString());
        assertEquals(View.VISIBLE, ledger.findViewById(R.id.ledger_linear_active).getVisibility());

        ((CheckBox) ledger.findViewById(R.id.ledger_check_gps)).setChecked(false);
        // Unchecking GPS must reach Settings at once, so the punch-out below sends its comment but
        // no address.
        assertFalse(settings.getLedgerGPS());
        ((EditText) ledger.findViewById(R.id.ledger_text_comment)).setText("Stocktaking");
        out.performClick();
        await(() -> out.getVisibility() == View.GONE);

        Map<String, String> punchOut = account.punches.get(1);
        assertEquals("out", punchOut.get("action"));
        assertEquals("Stocktaking", punchOut.get("comment"));
        assertNull(punchOut.get("address"));
        // The portal's active session should be cleared, and punch-in offered again.
        assertNull(account.active);
        assertEquals(View.VISIBLE, ledger.findViewById(R.id.ledger_button_punch_in).getVisibility());

        // Destroying the screen must leave no task queued on the main looper.
        screen.destroy();
        assertNothingScheduled();
    }

    @Test
    public void failedPunchIsToldAndAFailedReloadCloses() {
        Settings settings = signedIn("anna@example.com", "anna-secret");
        // With GPS off, the punch goes to the portal without waiting for a fix.
        settings.setLedgerGPS(false);
        LedgerActivity ledger = Robolectric.buildActivity(LedgerActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());

        // A password changed after loading makes the punch fail; the screen is expected to toast
        // that, then fail to reload and close, so the load-failure toast comes last and nothing is
        // recorded.
        settings.setPassword("changed-on-the-portal");
        ledger.findViewById(R.id.ledger_button_punch_in).performClick();
        await(ledger::isFinishing);
        assertTrue(ShadowToast.showedToast(ledger.getString(R.string.ledger_punch_failed)));
        assertEquals(ledger.getString(R.string.ledger_loading_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(portal.account("anna@example.com").punches.isEmpty());
    }
}
