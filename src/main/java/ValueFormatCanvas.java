/**
 * Turns values into plain decimal text for score lists, and opens the menu when the screen is
 * hidden mid-game.
 */
public class ValueFormatCanvas
    extends BaseGameCanvas {

    public void setValue(int value) {
    }

    /**
     * Returns a formatted value.
     */
    public String formatValue(int value) {
	return value + "";
    }
    public boolean isAllowed() {
	return true;
    }

    public void hideNotify() {
	// Captured before the base call so the menu opens only if play was running when hidden.
	boolean wasRunning = started && !isPaused();
	super.hideNotify();
	if (wasRunning) showMenu();

    }

    
}
