/*
 * Records whether an item is in use, which hand holds it, and when use began.
 */
package pl.elrador.duckyanticheat.data;

public record UseState(boolean active, boolean offHand, long startedNanos) {
    public static UseState inactive() {
        return new UseState(false, false, 0L);
    }
}
