/*
 * Holds one instruction string behind a private getter.
 */
package pk.ixvator.api;

public class Notification {
    private String instruction;

    private String getInstruction() {
        return this.instruction;
    }
}
