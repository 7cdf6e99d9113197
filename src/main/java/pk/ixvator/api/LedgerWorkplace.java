/*
 * Names a workplace and gives it an integer id.
 */
package pk.ixvator.api;

public class LedgerWorkplace {
    private int id;
    private String name;

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
