/*
 * Pairs the active ledger entry, which may be null, with the list of workplaces.
 */
package pk.ixvator.api;

import android.support.annotation.Nullable;

import java.util.List;

public class Ledger {
    private @Nullable LedgerActive active;
    private List<LedgerWorkplace> workplaces;

    public @Nullable LedgerActive getActive() {
        return this.active;
    }

    public List<LedgerWorkplace> getWorkplaces() {
        return this.workplaces;
    }
}
