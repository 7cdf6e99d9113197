/*
 * Holds the action string of a ledger punch.
 */
package pk.ixvator.api;

public class LedgerPunch {
    private String action;

    public String getAction() {
        return this.action;
    }
}
