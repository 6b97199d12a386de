import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Plays /splash.png for 4000 ms, then shows the title until the timer reaches 5000 ms, then opens
 * the menu. It also hosts the shared form used for help, about and scores, and the name entry box.
 */
public class SplashScreen
	extends BaseGameCanvas {

    private int splashTimer = 0;
    private boolean needsRedraw = true;
    private Image titleImage;
    private Image splashImage;
    private Form infoForm;
    private TextBox inputBox;
    private ValueFormatCanvas formatter;
    private String infoText;
    private boolean finished;
    private int menuChoice;
    private Displayable previousScreen;
    private HighScoreTable entries;
    private int entryRow;
    private int entryIndex;
    private int tickCount;
    private int tickTime;

    public void setInfoText(String infoText) {
	this.infoText = infoText;
    }
    
    public void setFormatter(ValueFormatCanvas formatter) {
	this.formatter = formatter;
    }

    public void setEntries(HighScoreTable entries) {
	this.entries = entries;
    }
    
    public void resetTimer() {
	splashTimer = 0;
    }
    
    public void start() {
	try {
	    titleImage = Image.createImage("/title.png"); 
	} catch (Exception e) {
	    // don't fail if we can't load it
	}
	menuChoice = 0; // initialize flag
	finished = false;
	needsRedraw = true;
	super.start();
    }

    public void update(int delta, int total) {
	try {
	
	    // count elapsed ticks in steps of 20 ms
	    tickTime += delta;
	    // Leftover time is dropped on each tick: with delta 20, the sum reaches 20, then 40, so
	    // one tick comes every second update.
	    if (tickTime > 20) {
		tickTime = 0;
		tickCount++;
	    }
	    
            // Increment the timer on the splash screen...
            splashTimer += delta;
	    
	    if( splashImage != null )
	    {
		// Redraw on every update while the splash runs, because drawSplash changes what it draws
		// at 1000 and 3000 ms.
		needsRedraw = true;
		    
		if( splashTimer < 4000 ) return;
		else
		{
		    splashImage = null;
		    // Restart the timer so the title then gets its own 5000 ms before the menu opens.
		    splashTimer = 0;
		}
	    }
	    
	    // show the menu once the timer passes 5000 ms
	    if (splashTimer + delta >= 5000 && splashTimer <= 5000 ) {
		// Fires in the update where the timer comes within one delta of 5000. A repeat does
		// nothing while the menu is already on screen. The 100000 set by showInputBox and stop
		// keeps this from firing.
		showMenu();
	    }

	    // only throttle while no game was chosen
	    switch (menuChoice) {
	    // leaveMenu sets menuChoice back to 0 right after it is set, so this case is only seen
	    // between those two steps.
	    case 1: // Play game
	    case 2: // Continue game
		break;
            default:
		// Save CPU...
		Thread.sleep(10);
		break;
	    }
	} catch (Exception e) { }
    }
    
    private void leaveMenu() {
	// notify midlet
	midlet.setNewGame(menuChoice == 1);
	finished = true;
	menuChoice = 0;
    }

    public synchronized void commandAction(Command c, Displayable d) {
	// The base class runs first, so the menu command and menu-list selections are handled
	// before the checks below.
	super.commandAction(c, d);
	if (c == exitCommand) {
            midlet.requestQuit();
	} else if (d == infoForm && c == closeCommand) {
	    Display display = Display.getDisplay(midlet);
	    if (previousScreen == this) {
		// Returning to this canvas restarts the countdown, so the title shows again and the menu
		// reopens after 5000 ms.
		splashTimer = 0; // show logo
	    }
	    display.setCurrent(previousScreen);
	    previousScreen = null;
	    // now clear the form
	    while(infoForm.size() > 0) {
		infoForm.delete(0);
	    }
	} else if (c == playCommand) { 
	    menuChoice = 1; // play game
	    leaveMenu();
	} else if (c == continueCommand) {
	    menuChoice = 2; // continue game
	    leaveMenu();
	} else if (c == helpCommand) {
	    infoForm.setTitle(midlet.getText(1));
	    infoForm.append(infoText);
	    Display display = Display.getDisplay(midlet);
	    // Remember the screen to return to when Close is pressed.
	    previousScreen = display.getCurrent();
	    display.setCurrent(infoForm);
	} else if (c == scoresCommand) {
	    showEntries(Display.getDisplay(midlet).getCurrent()); 
	} else if (c == aboutCommand) {
	    infoForm.setTitle(midlet.getText(11));
	    infoForm.append("Quicxo v1.2.6\nCopyright 2002 Acme Games\nwww.acmegames.example");
	    Display display = Display.getDisplay(midlet);
	    previousScreen = display.getCurrent();
	    display.setCurrent(infoForm);
	} else if (c == okCommand) {
	    // store the entered name
	    if (entries != null) {
		// The name is kept in the table even if saving fails.
		entries.setEntry(entryRow, inputBox.getString(), entryIndex);
		try {
		    entries.save();
		} catch (Exception e) {}
	    }
	    
	    // previousScreen becomes this canvas, so closing the scores restarts the title timer.
	    showEntries(this); 
	}
    }

    /**
     * Lists row 0 only, one line per entry, for example "1. AB - 1500". formatter must be set
     * whenever entries is set. With no entries, an empty text is appended.
     */
    private void showEntries(Displayable prev) {
	infoForm.setTitle(midlet.getText(2));
	String s = "";
	if (entries != null) {
	    int row = 0;
	    for (int i = 0; i < entries.getCount(); i++) {
		s += (i + 1) + "."; 
		s += " ";
		s += entries.getName(row, i);
		s += " - ";
		s += formatter.formatValue(entries.getValue(row, i));
		s += "\n";
	    }
	}
	infoForm.append(s);
	previousScreen = prev;
	Display display = Display.getDisplay(midlet);
	display.setCurrent(infoForm);

    }

    public void showInputBox(int row, int i) {
	entryIndex = i;
	entryRow = row;
	// add an entry
	Display display = Display.getDisplay(midlet);
	display.setCurrent(inputBox);
	// Pushes the timer past 5000 ms so the menu cannot open over the box.
	splashTimer = 100000; // show input box indefinitely
    }

    /**
     * Opens the name box on the entry that update just placed for this value, the last one
     * holding it, since update places a value below any equal score.
     */
    public void enterHighScore(int row, int value) {
	int i = entries.getCount() - 1;
	while (entries.getValue(row, i) != value) {
	    i--;
	}
	showInputBox(row, i);
    }
    
    public void render(Graphics g) {
	if (needsRedraw) {
	    // Black on colour screens, white on monochrome ones, the same rule paint uses before
	    // start.
	    if (Display.getDisplay(midlet).isColor()) {
		g.setColor(0, 0, 0);
	    } else {
		g.setColor(0xFFFFFF);
	    }
	    g.fillRect(0, 0, getWidth(), getHeight());
	}
	
	if (needsRedraw) { 
	    needsRedraw = false;
	    drawSplash(g);
	}
    }
    
    /**
     * Centres a 128x128 area. On a 176x208 screen that gives x=24, y=40. During the splash, under
     * 1000 ms shows only the background, 1000 to 2999 ms shows the image, and from 3000 ms the
     * screen is blank again. Nothing is drawn without a title image.
     */
    private void drawSplash(Graphics g) {
	if (titleImage == null) return;
	int splashSize = 128;
        int x;
        int y;

        x = (getWidth() - splashSize) / 2;
        y = (getHeight() - splashSize) / 2;

	if( splashImage != null )
            {
		if( splashTimer >= 3000 )
		{
		    if (Display.getDisplay(midlet).isColor()) {
			g.setColor(0, 0, 0);
		    } else {
			g.setColor(0xFFFFFF);
		    }
		    g.fillRect(0,0,getWidth(), getHeight() );
		}
		else if( splashTimer >= 1000 )
		{
		    int x2 = (splashSize - splashImage.getWidth()) / 2;
		    int y2 = (splashSize - splashImage.getHeight()) / 2;
		    g.drawImage(splashImage, x + x2, y + y2, Graphics.LEFT | Graphics.TOP);
		}
	    }
	    else
	    {
		x += (splashSize - titleImage.getWidth()) / 2;
		y += (splashSize - titleImage.getHeight()) / 2;
		g.drawImage(titleImage, x, y, Graphics.LEFT | Graphics.TOP);
	    }
    }
    
    public boolean isFinished() {
	return finished;
    }

    public void init(Object arg)
	throws Exception {
	super.init(arg);
        try
        {
            splashImage = Image.createImage("/splash.png");
        }
        catch( Exception ee )
        {
            // Without a splash image the title shows at once.
            splashImage = null;
        }
	
	// create an info form
	infoForm = new Form("");
	infoForm.addCommand(closeCommand);
	infoForm.setCommandListener(this);
	// initialize the input box
	inputBox = new TextBox(midlet.getText(8), "", 8, TextField.ANY);
	// Names are at most 8 characters.
	inputBox.setMaxSize(8);
	inputBox.addCommand(okCommand);
	inputBox.setCommandListener(this);
    }
    
    public void showNotify() {
	super.showNotify();
        needsRedraw = true;
    }
    
    public void onKeyPress(int keyCode, int action) {
	// Did the user press any key?  Then go to the main menu!
	showMenu();
    }
    
    public void stop() {
	super.stop();
	// Keeps the menu timer from firing after stop.
	splashTimer = 100000;
        titleImage = null;
        splashImage = null;
    }

    public void clearTimer() {
	splashTimer = 0;
    }
    
}
