/*
 * Checks MainActivity, the menu screen: the grid filled from the account's items, the redirect to
 * sign-in on rejection, and the punch-clock bar driven by an active punch and by EventDispatcher
 * events. The menu loads asynchronously, so tests await the adapter or a visibility change on the
 * main looper. Each grid entry is an Item, and clicking one opens its instruction as an
 * ACTION_VIEW intent.
 */
package pk.ixvator.app;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pk.ixvator.api.Item;
import pk.ixvator.app.util.EventDispatcher;
import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTest {

    @Test
    public void menuShowsTheAccountsItemsAndOpensTheirInstruction() {
        signedIn("anna@example.com", "anna-secret").setName("Anna Berg");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.main_grid_view);
        // The adapter's appearance marks the end of the menu load.
        await(() -> grid.getAdapter() != null);

        assertTrue(((TextView) main.findViewById(R.id.main_text_user)).getText().toString().startsWith("Anna Berg, "));
        // The account is expected to have three items, the second titled Mileage log.
        assertEquals(3, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Mileage log", ((TextView) row.findViewById(R.id.main_menu_item_text)).getText().toString());

        grid.performItemClick(row, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent's data must be exactly the clicked item's instruction string.
        assertEquals(((Item) grid.getAdapter().getItem(1)).getInstruction(), intent.getData().toString());
    }

    @Test
    public void rejectedMenuOpensSignIn() {
        signedIn("anna@example.com", "wrong");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A rejected menu request should finish the screen, open sign-in and toast a request to
        // log in.
        await(main::isFinishing);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.main_please_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void punchClockBarRunsWhilePunchedInHidesOnPunchOutAndStopsWithTheScreen() {
        signedIn("ben@example.com", "ben-secret");
        Portal.Active active = new Portal.Active();
        // The portal keeps time in seconds, so this punch began 65 s ago; one more second makes 66
        // s, which reads as 00:01: followed by the seconds.
        active.since = System.currentTimeMillis() / 1000 - 65;
        portal.account("ben@example.com").active = active;

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        View bar = main.findViewById(R.id.main_view_ledger);
        await(() -> bar.getVisibility() == View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) main.findViewById(R.id.main_ledger_time)).getText().toString().startsWith(main.getString(R.string.ledger_punched_in) + " 00:01:"));

        // A punch-out event hides the bar, and a punch-in event brings it back once the screen has
        // reloaded.
        EventDispatcher.getInstance().notify(LedgerActivity.EVENT_PUNCH_OUT);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());

        EventDispatcher.getInstance().notify(LedgerActivity.EVENT_PUNCH_IN);
        await(() -> bar.getVisibility() == View.VISIBLE);
        // Destroying the screen must stop the ticker that updates the time, leaving nothing
        // scheduled.
        screen.destroy();
        assertNothingScheduled();
    }
}
