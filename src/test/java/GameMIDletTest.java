/*
 * Tests start GameMIDlet headless in MicroEmulator before each test, then poll the current
 * Displayable until it reaches the expected screen, because the MIDlet changes screens on its own
 * threads. The helpers build on each other: mainMenu waits for the splash and presses 5, newGame
 * then chooses "New game" and waits for the board, and placeDealtPiece presses 5 and waits for a
 * score. Key presses pause briefly so the game loop can act between them. The last test drives
 * HighScoreTable on its own to pin down its ranking rule.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMIDlet in MicroEmulator headless, as the phone does, and drives it through its screens
 * with keys and commands.
 */
public class GameMIDletTest {

    /**
     * Set afresh by startMidlet for every test, so each test drives its own running MIDlet.
     */
    private GameMIDlet midlet;
    private MIDletAccess access;
    private DisplayAccess display;

    @Before
    public void startMidlet() {
	// The "memory" record store option keeps records in memory rather than in files on disk.
	Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
	midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
	access = MIDletBridge.getMIDletAccess(midlet);
	display = access.getDisplayAccess();
    }

    /**
     * The condition is checked before the deadline, so a condition that already holds passes at
     * once. Otherwise it is polled every 20 ms, and the test fails with the description once the
     * time runs out.
     */
    private void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
	long end = System.currentTimeMillis() + millis;
	while (!condition.getAsBoolean()) {
	    assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	    Thread.sleep(20);
	}
    }

    private Displayable current() {
	return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Joins the entries with ", " so a whole list can be compared as one string, for example
     * "Continue, New game". An empty list gives "".
     */
    private String labels(List list) {
	String s = "";
	for (int i = 0; i < list.size(); i++) {
	    s += (i > 0 ? ", " : "") + list.getString(i);
	}
	return s;
    }

    /** Chooses the row with this label in the current list, as the select key does. */
    private void choose(String label) throws Exception {
	// The list is built on another thread, so the wait comes before the list is read and cast.
	waitFor("a list with " + label, 2000,
		() -> current() instanceof List && labels((List) current()).contains(label));
	List list = (List) current();
	for (int i = 0; i < list.size(); i++) {
	    if (list.getString(i).equals(label)) {
		list.setSelectedIndex(i, true);
	    }
	}
	// SELECT_COMMAND is the command an implicit list sends for the select key, so the MIDlet's
	// listener sees the index chosen above.
	display.commandAction(List.SELECT_COMMAND, list);
    }

    private String formText() {
	Form form = (Form) current();
	// Expects the current screen to be a Form whose first item is a StringItem; any other screen
	// makes the cast throw.
	return ((StringItem) form.get(0)).getText();
    }

    private List mainMenu() throws Exception {
	waitFor("the splash screen", 2000, () -> current() instanceof SplashScreen);
	// A 5 skips the splash instead of waiting for it to time out.
	display.keyPressed(Canvas.KEY_NUM5);
	waitFor("the main menu", 2000, () -> current() instanceof List);
	return (List) current();
    }

    private PuzzleScreen newGame() throws Exception {
	mainMenu();
	choose("New game");
	waitFor("the board", 2000, () -> current() instanceof PuzzleScreen);
	return (PuzzleScreen) current();
    }

    private void press(int keyCode) throws Exception {
	display.keyPressed(keyCode);
	display.keyReleased(keyCode);
	// The pause gives the game loop time to handle this key before the test sends the next one or
	// reads the score.
	Thread.sleep(150);
    }

    private void placeDealtPiece(PuzzleScreen game) throws Exception {
	press(Canvas.KEY_NUM5);
	// The wait ends when the score is above zero, so it only proves a placement when the score
	// starts at zero.
	waitFor("the score to rise", 2000, () -> game.getScore() > 0);
    }

    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
	assertEquals("New game, High scores, Help, About, Exit", labels(mainMenu()));
    }

    @Test
    public void splashAndTitleGiveWayToTheMenuWithoutAKey() throws Exception {
	// No key is sent, so the long timeout must cover the splash and title screens timing out on
	// their own.
	waitFor("the main menu", 12000, () -> current() instanceof List);
    }

    @Test
    public void fiveOnTheDealtCellPlacesAndScores() throws Exception {
	PuzzleScreen game = newGame();
	assertEquals(0, game.getScore());
	placeDealtPiece(game);
	int score = game.getScore();

	press(Canvas.KEY_NUM8); // onto the centre, which is occupied
	press(Canvas.KEY_NUM5);
	assertEquals(score, game.getScore());

	for (int i = 0; i < 4; i++) {
	    press(Canvas.KEY_NUM1); // to the top left corner, with no placed neighbour
	}
	press(Canvas.KEY_NUM5);
	assertEquals(score, game.getScore());
	assertFalse(game.isGameOver());
    }

    @Test
    public void menuCommandPausesAndContinueResumes() throws Exception {
	PuzzleScreen game = newGame();
	// The menu command should pause the game as well as show the in-game list.
	display.commandAction(BaseGameCanvas.menuCommand, game);
	waitFor("the in-game menu", 2000, () -> current() instanceof List);
	assertEquals("Continue, New game, High scores, Help, About, Exit", labels((List) current()));
	assertTrue(game.isPaused());

	choose("Continue");
	waitFor("the board again", 2000, () -> current() == game && !game.isPaused());
	assertTrue(game.isRunning());
	placeDealtPiece(game);
    }

    @Test
    public void timeUpEndsTheGameAndTheNameEntersTheTable() throws Exception {
	PuzzleScreen game = newGame();
	placeDealtPiece(game);
	int score = game.getScore();
	// Only one piece is placed, so the name box appears when the game's time runs out; the 25 s
	// timeout has to exceed that limit.
	waitFor("the name box", 25000, () -> current() instanceof TextBox);
	assertTrue(game.isGameOver());

	TextBox box = (TextBox) current();
	box.setString("ann");
	display.commandAction(BaseGameCanvas.okCommand, box);
	waitFor("the high scores", 2000, () -> current() instanceof Form);
	// The new score ranks first, and the next row is an untouched default entry, "aaa" with 0.
	assertTrue(formText().startsWith("1. ann - " + score + "\n2. aaa - 0\n"));

	// createIfNecessary is false, so this reads the record the game saved; it reads one row of
	// four entries.
	HighScoreTable saved = new HighScoreTable("HallOfFame", "aaa", 0, 1, 4, false);
	assertEquals("ann", saved.getName(0, 0));
	assertEquals(score, saved.getValue(0, 0));
    }

    @Test
    public void helpAndAboutShowTheirTextAndBackReturns() throws Exception {
	List menu = mainMenu();
	choose("Help");
	waitFor("the help form", 2000, () -> current() instanceof Form);
	assertTrue(formText().contains("Press 5 or fire to place the tile"));
	display.commandAction(BaseGameCanvas.closeCommand, current());
	waitFor("the menu again", 2000, () -> current() == menu);

	choose("About");
	waitFor("the about form", 2000, () -> current() instanceof Form);
	assertTrue(formText().contains("Copyright"));
	display.commandAction(BaseGameCanvas.closeCommand, current());
	waitFor("the menu again", 2000, () -> current() == menu);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
	mainMenu();
	choose("Exit");
	waitFor("the MIDlet to end", 2000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void pauseAppStopsTheLoopAndStartAppRestartsIt() throws Exception {
	PuzzleScreen game = newGame();
	// While paused the loop does not run, so the 5 pressed next leaves the score at 0.
	access.pauseApp();
	waitFor("the game to pause", 2000, () -> game.isPaused());
	press(Canvas.KEY_NUM5);
	Thread.sleep(200);
	assertEquals(0, game.getScore());

	access.startApp();
	assertSame(game, current());
	// Resuming lets the loop act on that earlier key, so the dealt piece gets placed.
	waitFor("the loop to place the piece", 2000, () -> game.getScore() > 0);

	access.pauseApp();
	access.startApp(); // at once, while the old loop may still be in its step
	Thread.sleep(200);
	// Exactly one thread running GameMIDlet.run shows that a quick pause and resume leaves no
	// second loop.
	assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
		.anyMatch(e -> e.getClassName().equals("GameMIDlet") && e.getMethodName().equals("run"))).count());
    }

    @Test
    public void scoreTableRanksEqualScoresFirstAndDropsTheLast() throws Exception {
	// Trace on three default entries: 20 gives [new 20, new 0, new 0], renamed to old. The next 20
	// ranks below the equal score, giving [old 20, new 20, new 0]. Then 30 gives [new 30, old 20,
	// new 20].
	HighScoreTable table = new HighScoreTable("RankRule", "new", 0, 1, 3, true);
	assertTrue(table.update(0, 20));
	table.setEntry(0, "old", 0);
	assertTrue(table.update(0, 20));
	assertTrue(table.update(0, 30));
	assertEquals("new", table.getName(0, 0));
	assertEquals("old", table.getName(0, 1));
	assertEquals(20, table.getValue(0, 2));

	// 25 stops at index 1, since 30 is at least 25, giving [new 30, new 25, old 20].
	assertTrue(table.update(0, 25)); // the last 20 drops off
	assertEquals(25, table.getValue(0, 1));
	assertEquals("old", table.getName(0, 2));

	// 30, 25 and 20 are all at least 20, so the scan reaches the end and nothing changes.
	assertFalse(table.update(0, 20)); // no higher than every entry
	assertEquals(20, table.getValue(0, 2));
	assertEquals("old", table.getName(0, 2));
    }
}
