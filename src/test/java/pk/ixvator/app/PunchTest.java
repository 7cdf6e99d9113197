package pk.ixvator.app;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pk.ixvator.app.util.EventDispatcher;
import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PunchTest extends AppTest {

    private void punch(String expectedToast) {
        openWithUrl(PunchActivity.class, "https://ledger.example/mobile/ledger/punch?qr-code=true&workplace=1");
        await(() -> ShadowToast.showedToast(expectedToast));
    }

    @Test
    public void punchesInThenOutWithTheUrlsParameters() {
        signedIn("ben@example.com", "ben-secret").setLedgerGPS(false);
        List<String> events = new ArrayList<>();
        EventDispatcher.getInstance().register(events::add, LedgerActivity.EVENT_PUNCH_IN);
        EventDispatcher.getInstance().register(events::add, LedgerActivity.EVENT_PUNCH_OUT);

        punch(RuntimeEnvironment.getApplication().getString(R.string.ledger_punch_success_in));
        Portal.Account account = portal.account("ben@example.com");
        assertEquals("Head office", account.active.workplace.name);
        assertEquals("true", account.punches.get(0).get("qr-code"));

        punch(RuntimeEnvironment.getApplication().getString(R.string.ledger_punch_success_out));
        assertNull(account.active);
        assertEquals(List.of(LedgerActivity.EVENT_PUNCH_IN, LedgerActivity.EVENT_PUNCH_OUT), events);
    }
}
