import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * A canvas with frame-time smoothing. Its commands are shown as a List menu rather than soft keys,
 * ordered by priority.
 */
public class BaseGameCanvas
extends Canvas
implements CommandListener {
    
    private boolean paused = true;
    protected GameMIDlet midlet;
    boolean started = false;

    /**
     * Ring of five running sums. The slot at frameIndex always holds the last five frame times.
     */
    private int[] frameTimes = new int[5];
    private int averageFrame = 20; // start assuming fast frame rate
    private int frameIndex;
    private int defaultFrameTime = 20;
    private int maxFrameTime = 500; // max frame time;
    private int totalTime;
    
    static Command playCommand;
    static Command continueCommand;
    static Command helpCommand;
    static Command exitCommand;
    static Command closeCommand;
    static Command aboutCommand;
    static Command scoresCommand;
    static Command okCommand;
    static Command menuCommand;
    
    private List menuList;
    private Vector commands;
    private Command listBackCommand;
    private CommandListener parentListener;
    
    /**
     * Static, so they are shared by all canvases. They are set from the event thread and acted on
     * in runLoop.
     */
    static boolean menuPending = false;
    static boolean pausePending = false;
    static boolean backEnabled = false;

    public BaseGameCanvas() {
    }

    public void setMidlet(GameMIDlet midlet) {
	this.midlet = midlet;
    }
    
    public void init(Object arg)
	throws Exception {
	
	// Prepare the back command
	listBackCommand = new Command(midlet.getText(5), Command.BACK, 2);
	menuList = new List("Quicxo", List.IMPLICIT);
	menuList.addCommand(listBackCommand);
	menuList.setCommandListener(this);
	
	commands = new Vector();
	
	// Only create the commands once
	if (playCommand == null) {
	    okCommand = new Command(midlet.getText(4), Command.OK, 1);
	    closeCommand = new Command(midlet.getText(5), Command.BACK, 2);

	    continueCommand = new Command(midlet.getText(0), Command.SCREEN, 1);
	    playCommand = new Command(midlet.getText(10), Command.SCREEN, 2);
	    scoresCommand = new Command(midlet.getText(2), Command.SCREEN, 5);
	    helpCommand = new Command(midlet.getText(1), Command.SCREEN, 6);
	    aboutCommand = new Command(midlet.getText(11), Command.SCREEN, 7);
	    exitCommand = new Command(midlet.getText(3), Command.EXIT, 8);
	    menuCommand = new Command(midlet.getText(18), Command.SCREEN, 1);
	}

	// Only the menu command goes onto the real canvas. The overridden addCommand only puts
	// entries into the menu.
	super.addCommand(menuCommand);
	addCommand(playCommand);
	addCommand(helpCommand);
	addCommand(scoresCommand);
	if (aboutCommand != null) {
	    addCommand(aboutCommand);
	}
	addCommand(exitCommand);
    }

    public void render(Graphics g) {
    }
    
    public void onKeyPress(int keyCode, int action) {
    }
    
    public void onKeyRelease(int keyCode, int action) {
    }
    
    public void onKeyRepeat(int keyCode, int action) {
    }
    
    public void start() {
	// Update the command array
	updateBackCommand();
	
	started = true;
	paused = false;

	resetFrameTimes();
	lastTime = System.currentTimeMillis();
    }

    /**
     * The time last update was called
     */
    private long lastTime;

    private void resetFrameTimes() {
	totalTime = 0;
	frameIndex = 0;
	frameTimes = new int[frameTimes.length];
	// Starting from zeros, slot i gets (5-i)×20, giving 100, 80, 60, 40, 20. The slot k places
	// ahead then holds k fewer frames, and each update fills one more.
	for (int j = frameTimes.length - 1; j >= 0; j--) {
	    // increment this and all slots  below, so entire frameTimes array
	    // will eventually contain the average time for its size
	    for (int i = j; i >= 0; i--) {
		frameTimes[i] += defaultFrameTime;
	    }
	}
	averageFrame = defaultFrameTime;
    }

    /**
     * Move frame up
     */
    private void recordFrameTime(int delta) {
	// check for max time
	if (delta > maxFrameTime) delta = maxFrameTime;

	// record total time for entire window
	totalTime += delta;
	
	// increment all array slots so we accumulate total time
	// move up one frame ahead
	for (int i = 0; i < frameTimes.length; i++) {
	    // Frames are capped at 500 ms. For 20, 20, 20, 20, 40 the current slot sums to 120, so the
	    // average is 24.
	    frameTimes[i] += delta;
	}

	// get current frame and move ahead
	int avg = frameTimes[frameIndex] / frameTimes.length;
	// clear out current array slot
	frameTimes[frameIndex] = 0;
	frameIndex = (frameIndex + 1) % frameTimes.length;
	averageFrame = avg;
    }

    public void update(int delta, int ftot) {
    }
    
    public void pauseGame() {
	if (!paused) {
	    paused = true;
	}
    }
    
    public void resumeGame() {
	if (paused) {
	    paused = false;
	    // Update the command array
	updateBackCommand();
	    lastTime = System.currentTimeMillis();
	}
    }
    
    public void stop() {
	started = false;
	paused = false;
    }

    public void onLoad() {
    }
    
    public void onIdle() {
    }
    
    public boolean isPaused() {
	return paused;
    }
    
    public boolean isFinished() {
	return true;
    }
    
    public void paint(Graphics g) 
    {
	if (started) {
	    render(g);
	} else {
	    if (Display.getDisplay(midlet).isColor()) {
		g.setColor(0, 0, 0);
	    } else {
		g.setColor(0xFFFFFF);
	    }
	    g.fillRect(0, 0, getWidth(), getHeight());
	}
    }
    
    protected void keyPressed(int keyCode) {
	onKeyPress(keyCode, getGameAction(keyCode));
    }
    
    
    protected void keyReleased(int keyCode) {
	onKeyRelease(keyCode, getGameAction(keyCode));
    }
    
    
    protected void keyRepeated(int keyCode) {
	onKeyRepeat(keyCode, getGameAction(keyCode));
    }

    public void hideNotify() {
	if (started && !isPaused()) {
	    // ask the game loop to pause
	    pausePending = true;
	}
    }
    
    public void showNotify() {
	if (started && isPaused()) {
	    // resume
	    resumeGame();
	}
    }
    
    /**
     * One loop step. update receives the average, not the raw delta. The canvas is repainted only
     * while it is the current screen. Exceptions are printed so the loop keeps running.
     */
    public void runLoop() {
	try {
	    if (!isPaused()) {
		long now = System.currentTimeMillis();
		recordFrameTime((int) (now - lastTime));
		lastTime = now;
		update(averageFrame, totalTime); 
		if (Display.getDisplay(midlet).getCurrent() == this) {
		    repaint();
		}
	    } else {
		Thread.sleep(10);
	    }
        
	    Thread.sleep(1);
	    // A pending pause request is handled here
	    if (pausePending) {
		if (!isPaused()) {
		    // A hide request becomes a pause here, on the loop thread.
		    pauseGame();
		}
		pausePending = false;
	    }
	    
	    if (menuPending) { 
		if (!isPaused()) {
		    pauseGame();
		}
		showMenu();
		menuPending = false;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    void updateBackCommand() {
	// The start command is listed only while back is enabled.
	if (!backEnabled) removeCommand(continueCommand);
	if (backEnabled) addCommand(continueCommand);
    }

    /**
     * Static to share this across all instances
     */
    public static void setBackEnabled(boolean backEnabled) {
	BaseGameCanvas.backEnabled = backEnabled;
    }

    /**
     * We implement this by storing the command
     */
    public void addCommand(Command comm) {
	// Inserted before the first command of larger priority, so equal priorities keep their order.
	// Adding 2 to 1, 2, 5 gives 1, 2, 2, 5. A command already present is ignored.
	if (!commands.contains(comm)) {
	    // sort by priority
	    int c = -1;
	    for (int i = 0; i < commands.size(); i++) {
		Command c2 = (Command) commands.elementAt(i);
		if (c2.getPriority() > comm.getPriority()) {
		    // check for first instance where high priority exists
		    c = i;
		    break;
		}
	    }
	    if (c == -1) {
		commands.addElement(comm);
	    } else {
		commands.insertElementAt(comm, c);
	    }
	}
    }
    
    public void replaceCommand(Command oldCmd, Command newCmd) {
	int idx = -1;
	for (int i = 0; i < commands.size(); i++) {
	    if (commands.elementAt(i) == oldCmd) {
		idx = i;
		break;
	    }
	}
	if (idx != -1) {
	    commands.setElementAt(newCmd, idx);
	    if (menuList.size() > 0) {
		// Menu rows match vector indices because showMenu builds the list in vector order.
		menuList.set(idx, newCmd.getLabel(), null);
	    }
	}
    }
    public void removeCommand(Command comm) {
	commands.removeElement(comm);
    }
    
    /**
     * Registers the listener on the canvas and keeps it
     * for commands chosen from the menu list.
     */
    public void setCommandListener(CommandListener listener) {
	super.setCommandListener(listener);
	parentListener = listener;
    }
    
    public synchronized void showMenu() {
	Display dp = Display.getDisplay(midlet);
	// Already shown, so it is not rebuilt.
	if (dp.getCurrent() == menuList)
	    return;
	
	updateBackCommand();
	// Rebuilt every time, so changes from updateBackCommand appear.
	if (menuList.size() > 0) {
	    while (menuList.size() > 0) {
		menuList.delete(0);
	    }
	}
	for (int i = 0; i < commands.size(); i++) {
	    menuList.append(((Command)commands.elementAt(i)).getLabel(), null);
	}
	dp.setCurrent(menuList);
    }
    
    public void resetTimer() {
    }
    
    public void commandAction(Command c, Displayable s) {
	if (menuCommand == c) {
	    // Menu pauses the game and opens the menu on the next runLoop step.
	    pausePending = true;
	    menuPending = true;
	}
	// && binds tighter, so the list back command is accepted from any screen.
	if (s == menuList && c == List.SELECT_COMMAND || c == listBackCommand) {
	    if (c != listBackCommand) {
		// The selected row maps to the command at the same index and is reported with this canvas
		// as the source.
		parentListener.commandAction((Command)commands.
					     elementAt(menuList.getSelectedIndex()), this);
	    } else {
		// On SplashScreen this zeroes the timer, so the menu returns after 5000 ms.
		resetTimer();
		Display.getDisplay(midlet).setCurrent(this);
	    }
	}
    }


}
