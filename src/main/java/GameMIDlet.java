/*
 * Loads localized strings and help text, builds a splash/menu screen and a puzzle screen, and
 * drives both from one background thread. run() calls the current screen's runLoop each pass and
 * switches screens through pendingAction (0 menu, 1 game), which setNewGame and the loop itself
 * set. startApp starts the thread when there is none. pauseApp and destroyApp set flags that end
 * the loop, then join the thread. The static strings array, filled once by the constructor, backs
 * getText and the static label accessors.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
  // "Main" display object
  private Display display;

  // Game screens
  private PuzzleScreen gameScreen;
  private SplashScreen menuScreen;

  // Initial startup flag
  private boolean firstStart = true;
  private int currentScreen = -1;
  private boolean quitRequested = false;
  private boolean finished = false;
  private boolean newGame;

  // Thread driving the screen loop
  private Thread gameThread;

  // Our "Hall of Fame"
  private HighScoreTable highScores;
  /**
   * The resource holds a count byte followed by that many UTF strings.
   */
  private static String[] strings;

  public String getText(int key)
  {
    return strings[key];
  }

  // Labels follow the first 20 strings
  public static String getLabel(int key)
  {
    // Label key k reads strings[20 + k], so key 0 is index 20 and getLabelCount() counts only the
    // entries after the first 20.
    return strings[20 + key];
  }

  public static int getLabelCount()
  {
    return strings.length - 20;
  }

  public GameMIDlet()
  {
    String language = null;
    try {
      try {
        // A locale such as "en-US" becomes "en" and then the resource "/en". If the property is
        // null, the length() call throws, the exception is caught, and language stays null, which
        // selects "/en".
        language = System.getProperty("microedition.locale");
        if (language.length() > 2) {
          language = language.substring(0, 2);
        }
      } catch (Exception e) {
      }
      String stringsName;
      if (language != null) {
        stringsName = "/" + language.toLowerCase();
      } else {
        stringsName = "/en";
      }

      InputStream in = getClass().getResourceAsStream(stringsName);
      if (in == null) {
        in = getClass().getResourceAsStream("/en");
      }
      DataInputStream dis = new DataInputStream(in);

      strings = new String[dis.readByte()];
      for (int i = 0; i < strings.length; ) {
        strings[(i++)] = dis.readUTF();
      }
      in.close();

      in = getClass().getResourceAsStream(stringsName + ".hlp");
      if (in == null) {
        in = getClass().getResourceAsStream("/en.hlp");
      }
      dis = new DataInputStream(in);
      String helpText = dis.readUTF();
      in.close();

      try {
        // If the table cannot be created it stays null, and every later use checks for null first.
        highScores = new HighScoreTable("HallOfFame", "aaa", 0, 1, 4, true);
      }
      catch (Throwable t) {
        highScores = null;
      }

      display = Display.getDisplay(this);

      menuScreen = new SplashScreen();

      menuScreen.setMidlet(this);
      menuScreen.setInfoText(helpText);
      menuScreen.setEntries(highScores);
      menuScreen.init(null);
      menuScreen.setCommandListener(menuScreen);

      GameLayout layout = new GameLayout();
      gameScreen = new PuzzleScreen();
      gameScreen.setMidlet(this);
      gameScreen.loadLevel(layout);
      gameScreen.setCommandListener(menuScreen);

      MidletUtil.attachMidlet(this);
      menuScreen.setFormatter(gameScreen);

      BaseGameCanvas.setBackEnabled(gameScreen.isRunning());
    }
    catch (Exception e) {
      // Any failure while loading resources or building screens ends the MIDlet at once.
      e.printStackTrace();
      notifyDestroyed();
    }
  }

  public void startApp()
  {
    try {
      destroying = false;
      paused = false;
      finished = false;
      // The first start shows the menu. Later starts resume whichever screen was current when
      // paused.
      if (firstStart) {
        menuScreen.start();
        CommonUtil.initState();
        display.setCurrent(menuScreen);
        pendingAction = -1;
        currentScreen = 0;
      }
      else if (currentScreen == 0) {
        menuScreen.resumeGame();
      }
      else
      {
        gameScreen.reset();
      }
      // pauseApp sets gameThread to null after joining, so each resume gets a fresh loop thread.
      if (gameThread == null) {
        gameThread = new Thread(this);
        gameThread.start();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      notifyDestroyed();
    }
  }

  // -1 = none, 0 = return to the menu, 1 = show the game screen
  private int pendingAction = -1;
  private boolean destroying = false;
  private boolean paused = false;

  public void pauseApp()
  {
    // This ends run()'s loop. run() then pauses the screen that was current.
    paused = true;
    try {
      // Waits for the loop to end, so a quick startApp never finds the old one still running.
      if (gameThread != null)
        gameThread.join();
    } catch (Exception e) {
    }
    gameThread = null;
  }

  public void destroyApp(boolean unconditional)
  {
    // Set before quitRequested, so run() never calls notifyDestroyed while the platform is
    // already destroying us.
    destroying = true;
    quitRequested = true;
    try {
      if (gameThread != null) {
        // join waits for the screens to shut down.
        gameThread.join();
      }
    } catch (Exception e) {
    }
  }

  public void setNewGame(boolean newGame)
  {
    this.newGame = newGame;
    // The switch itself happens later, on the loop thread, through runPendingAction.
    pendingAction = 1;
  }

  private void showMenuScreen()
  {
    // Repeated requests while the menu is already current do nothing.
    if (currentScreen == 0)
      return;
    currentScreen = 0;

    boolean scoring = false;
    // A finished game is released and its score is offered to table slot 0. A qualifying score
    // goes through the high-score entry path instead of plain display. An unfinished game is only
    // paused, so it can be resumed.
    if ((gameScreen.isGameOver()) && (!gameScreen.isRunning())) {
      gameScreen.release();
      BaseGameCanvas.setBackEnabled(gameScreen.isRunning());
      if ((highScores != null) && (highScores.update(0, gameScreen.getScore())))
        scoring = true;
    }
    else
    {
      if (!gameScreen.isPaused()) {
        gameScreen.onPause();
        BaseGameCanvas.setBackEnabled(gameScreen.isRunning());
      }
      else {
        BaseGameCanvas.setBackEnabled(gameScreen.isRunning());
      }

    }

    menuScreen.start();
    menuScreen.showMenu();

    if (scoring)
      menuScreen.enterHighScore(0, gameScreen.getScore());
    else
      display.setCurrent(menuScreen);
  }

  private void runPendingAction()
  {
    switch (pendingAction) {
    case 0:
      showMenuScreen();
      break;
    case 1:
      showGameScreen();
    }

    // Clearing the action after each dispatch makes each request run once. Any value other than 0
    // or 1 is dropped.
    pendingAction = -1;
  }

  public void requestQuit()
  {
    // The loop acts on this flag at the end of its current pass.
    quitRequested = true;
  }

  private void showGameScreen()
  {
    BaseGameCanvas.setBackEnabled(true);
    menuScreen.stop();
    currentScreen = 1;

    if (newGame) {
      // A new game discards an unfinished one, except on the very first start.
      if ((!gameScreen.isGameOver()) && (!firstStart))
        gameScreen.release();
      gameScreen.repaint();
      if (highScores != null) {
        // A new game is seeded with the table value at position 0, 0, or with 0 when there is no
        // table.
        gameScreen.setValue(highScores.getValue(0, 0));
      }
      else
      {
        gameScreen.setValue(0);
      }
      gameScreen.startLevel();
      display.setCurrent(gameScreen);
    }
    else {
      // Resuming a game that has already ended starts a new level instead of resetting.
      if (gameScreen.isGameOver())
        gameScreen.startLevel();
      else
        gameScreen.reset();
      display.setCurrent(gameScreen);
    }
    // Cleared only after the first switch to the game, so later new games release an unfinished
    // one.
    firstStart = false;
  }

  public void run()
  {
    // Caches the running state so back availability is updated only when it changes.
    boolean running = gameScreen.isRunning();
    while ((!finished) && (!paused)) {
      boolean newScreen = false;
      if (currentScreen == 0) {
        menuScreen.runLoop();
        newScreen = menuScreen.isFinished();
        if ((newScreen) && (pendingAction == -1))
          pendingAction = 1;
      }
      else if (currentScreen == 1) {
        gameScreen.runLoop();

        newScreen = gameScreen.isGameOver();
        if ((newScreen) && (pendingAction == -1)) {
          pendingAction = 0;
        }
      }
      if ((newScreen) || (pendingAction != -1)) {
        runPendingAction();
      }
      else if (running != gameScreen.isRunning()) {
        running = gameScreen.isRunning();
        BaseGameCanvas.setBackEnabled(running);
      }

      // Quitting stops the menu or releases the game, depending on which is current, then ends the
      // loop.
      if (quitRequested) {
        if (currentScreen == 0)
          menuScreen.stop();
        else {
          gameScreen.release();
        }
        finished = true;
      }
    }
    if (finished) {
      gameScreen.stop();
      menuScreen.stop();
      // When destroyApp started the shutdown, the platform is already destroying the MIDlet, so
      // notifyDestroyed is skipped.
      if (!destroying) {
        notifyDestroyed();
      }
    }
    if (paused)
      if (currentScreen == 0)
        menuScreen.pauseGame();
      else
        gameScreen.onPause();
  }
}
