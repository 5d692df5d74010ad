package selsavan;

/**
 * Cells call showChange with the register index after each accepted write.
 */
public class ScreenCell {
    static final boolean SHOWCHANGE = false;

    // Change display is not implemented
    static void showChange(int index) {
    }
}
