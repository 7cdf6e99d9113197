/*
 * Pairs an integer since value with a workplace that may be null.
 */
package pk.ixvator.api;

import android.support.annotation.Nullable;

public class LedgerActive {
    private int since;
    @Nullable private LedgerWorkplace workplace;

    public int getSince() {
        return this.since;
    }

    public @Nullable LedgerWorkplace getWorkplace() {
        return this.workplace;
    }
}
