/*
 * Read-only holder of one menu entry: its title, icon, color and an instruction that the main menu
 * opens as a link.
 */
package pk.ixvator.api;

public class Item {
    private String title;
    private String icon;
    private String color;
    private String instruction;

    public String getTitle() {
        return this.title;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getColor() {
        return this.color;
    }

    public String getInstruction() {
        return this.instruction;
    }
}
