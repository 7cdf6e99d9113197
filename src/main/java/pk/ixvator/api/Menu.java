/*
 * Holds an array of Item values behind a private getter.
 */
package pk.ixvator.api;

public class Menu {
    private Item[] items;

    private Item[] getItems() {
        return this.items;
    }
}
