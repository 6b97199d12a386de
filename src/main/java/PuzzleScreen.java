/*
 * Runs a timed tile-laying game in which each dealt piece must match the edges of the tiles
 * already on a grid. loadLevel sizes the per-cell arrays from the GameLayout, startLevel loads the
 * images, seeds the centre tile and deals the first playable piece, and update then advances a
 * state machine about every 30 ms while render draws the result. Key presses only move the cursor
 * or request a placement; update performs the placement. Edge values live in tileEdges and
 * adjacency marks in tileFlags, and both are shared by the dealing, matching, placing and
 * board-clearing code.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Puzzle/board game screen with edge-matching tile placement.
 *
 *   - Board origin: boardX = (canvasWidth - boardWidth) / 2
 *                   boardY = (canvasHeight - boardHeight) / 2
 *   - Tile blit: screenX = boardX + [gridX + tileWidth * cursorX]
 *                screenY = boardY + [gridY + tileHeight * cursorY]
 */
public class PuzzleScreen extends ValueFormatCanvas {

    /**
     * Set by loadLevel and read by almost every method, so loadLevel must run before startLevel,
     * update or render.
     */
    private GameLayout levelConfig;
    private int stage = 1;
    /**
     * Set only when the time-up pause in update has run for 5000 ms.
     */
    private boolean gameOver = false;
    /**
     * Set true in startLevel and false at game over.
     */
    private boolean running;

    // Board/puzzle state
    private final int stateIdle = 0;
    /**
     * The fire key enters this state, and the next update tries to place the piece.
     */
    private final int stateSelect = 1;
    /**
     * Both input and rendering treat this state like the idle state. Its update branch slides the
     * preview until slideOffset reaches the layout's preview step.
     */
    private final int stateSlide = 4;
    /**
     * Entered when timeLeft drops below zero. update then counts timeoutTicks up to 5000 before
     * ending the game.
     */
    private final int stateTimeUp = 5;
    /**
     * Lasts one update step: it clears matched and returns to the idle state.
     */
    private final int stateDone = 6;
    /**
     * Entered when the last free cell is filled. Each update step then erases one cell, using
     * remaining as a row-major index.
     */
    private final int stateClear = 7;
    /**
     * Holds one of the state ids above.
     */
    private int state;

    private Image boardImage;               // offscreen board
    private Graphics bufferGraphics;
    private Image background;               // bg.png
    private Image tiles;                    // tiles.png
    private Image[] tileImages;
    private Graphics[] tileGraphics;
    private Random random;
    private int tileWidth;
    private int tileHeight;
    private Image cursorImage;
    private Image[] digitImages;
    private int cursorX;
    private int cursorY;
    private byte[][] pieceSides;            // {side0, side1, side2, side3}
    /**
     * Four bytes per cell, stored row-major, in the order left, top, right, bottom. A value of -1
     * marks a side with no tile, and a placed side holds 0 or 1.
     */
    private byte[] tileEdges;
    /**
     * Pixel offset of the slide preview. It moves 2 per update step and is reset to 0 when the
     * slide finishes or a piece is placed.
     */
    private int slideOffset;
    /**
     * Set when a piece is placed. render uses it to choose where the slid piece is drawn.
     */
    private boolean matched;
    /**
     * Counts update steps without ever being reset. render uses it to blink the cursor.
     */
    private int frames;
    /**
     * Whether the current piece fits under the cursor. It is recomputed on each idle step and
     * picks the cursor frame.
     */
    private boolean canPlace;
    /**
     * Milliseconds spent in the time-up state. When it is 0, update saves once on entry.
     */
    private int timeoutTicks;
    /**
     * Milliseconds left for the current piece. It is refilled to timeLimit after each placement
     * and can go negative just before time runs out.
     */
    private int timeLeft;
    private int initialTime;
    /**
     * Full timer for one piece in the current round. It drops by 7000 ms after each cleared board,
     * down to a floor of 2000 ms.
     */
    private int timeLimit;
    private Image[] playerSprites;
    /**
     * Base index into playerSprites. render adds animFrame, which is 0 or 1 outside the clear
     * state and 0 to 2 inside it.
     */
    private int animIndex;
    private int animFrame;
    /**
     * Placements in a row within the current board. It multiplies the score and is reset when the
     * board is cleared.
     */
    private int combo;
    private int scoreBase;
    /**
     * Half the number of grid cells, set in loadLevel, so a larger board gives fewer points per
     * placement.
     */
    private int scoreDivisor;
    private int score;
    /**
     * Update steps since the last animation change. Animation frames are derived from it by
     * division.
     */
    private int ticks;
    /**
     * Animation requested for the next step, or -1 for none. update applies it and restarts ticks.
     */
    private int nextAnim;
    private int lastScore;
    /**
     * Milliseconds collected since the last processed step. update resets it to 0 each time it
     * reaches 30.
     */
    private int elapsed;
    private byte[] tileFlags;              // bit 1: open neighbour, bit 2: pending, bit 4: filled
    /**
     * One-element holder for the cell index that the dealt piece was fitted to, whose tileFlags
     * entry has bit 2 set.
     */
    private int[] pendingIndex;
    /**
     * While playing, the number of empty cells. During the clear state, it is the index of the
     * next cell to erase.
     */
    private int remaining;
    private int lives;

    public PuzzleScreen() {
        // DEFAULTS
        // initialTime is in milliseconds and is the first round's full timer.
        initialTime = 12000; scoreBase = 100; lives = 2;
    }

    // ======================== Resource / Level Loading ========================

    /** levelData is a GameLayout. */
    public void loadLevel(Object levelData) throws Exception {
        // Lets the superclass set itself up from the same level data before the fields below are
        // sized.
        super.init(levelData);
        GameLayout levelConfig = (GameLayout) levelData;
        this.levelConfig = levelConfig;

        tileWidth = levelConfig.getTileWidth();
        tileHeight = levelConfig.getTileHeight();

        // Create tile piece images
        tileImages = new Image[1]; // single piece
        tileGraphics = new Graphics[1];
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = Image.createImage(tileWidth, tileHeight);
            tileGraphics[i] = tileImages[i].getGraphics();
        }

        random = new Random(System.currentTimeMillis());
        // Four edge bytes per grid cell. For example, an 8x6 cursor grid needs 192 bytes.
        tileEdges = new byte[levelConfig.getCursorWidth() * levelConfig.getCursorHeight() * 4];
        pieceSides = new byte[1][4];
        tileFlags = new byte[levelConfig.getCursorWidth() * levelConfig.getCursorHeight()];
        pendingIndex = new int[1];
        // Integer division, so a 7x7 grid gives 24.
        scoreDivisor = (levelConfig.getCursorWidth() * levelConfig.getCursorHeight()) / 2;
    }

    // ======================== Game Logic ========================

    private boolean matchesEdges(int col, int row, byte[] pieceSides) {
        // Returns true only if the cell is empty, has at least one placed neighbour, and every
        // placed neighbour's facing side equals the piece's side on that edge.
        int w = levelConfig.getCursorWidth();
        int offset = (col + row * w) * 4;
        // The cell's left byte is at least 0 only after placeTile, so a filled cell never accepts
        // a piece.
        if (tileEdges[offset] > -1) return false;

        byte leftSide = -1, topSide = -1, rightSide = -1, bottomSide = -1;
        // Each neighbour contributes the side that faces this cell. The left neighbour gives its
        // right side (index 2), the right neighbour its left side (0), the cell above its bottom
        // side (3), and the cell below its top side (1).
        if (col > 0) leftSide = tileEdges[offset - 4 + 2];
        if (col < w - 1) rightSide = tileEdges[offset + 4 + 0];
        if (row > 0) topSide = tileEdges[offset - w * 4 + 3];
        if (row < levelConfig.getCursorHeight() - 1) {
            bottomSide = tileEdges[offset + w * 4 + 1];
        }

        // A cell with no placed neighbour is rejected, so pieces can only extend the existing
        // group of tiles.
        if (topSide == -1 && rightSide == -1 && bottomSide == -1 && leftSide == -1) return false;
        if ((pieceSides[0] == leftSide || leftSide == -1)
                && (pieceSides[1] == topSide || topSide == -1)
                && (pieceSides[2] == rightSide || rightSide == -1)
                && (pieceSides[3] == bottomSide || bottomSide == -1)) return true;
        return false;
    }

    /**
     * Writes the piece's four sides into the cell and updates the adjacency flags, which dealPiece
     * later uses to choose the next target cell.
     */
    private void placeTile(int col, int row, byte[] pieceSides) {
        int w = levelConfig.getCursorWidth();
        int offset = (col + row * w) * 4;
        for (int si = 0; si < 4; si++) {
            tileEdges[offset + si] = pieceSides[si];
        }

        int cellIdx = offset >> 2;
        // Clears the open bit and keeps the pending and filled bits, then marks the cell filled.
        tileFlags[cellIdx] &= 6;
        tileFlags[cellIdx] |= 4;
        // Empty neighbours in all four directions become open, so they can be picked as the next
        // target.
        if (col > 0 && (tileFlags[cellIdx - 1] & 4) == 0) {
            tileFlags[cellIdx - 1] |= 1;
        }
        if (col < w - 1 && (tileFlags[cellIdx + 1] & 4) == 0) {
            tileFlags[cellIdx + 1] |= 1;
        }
        if (row > 0 && (tileFlags[cellIdx - w] & 4) == 0) {
            tileFlags[cellIdx - w] |= 1;
        }
        if (row < levelConfig.getCursorHeight() - 1 && (tileFlags[cellIdx + w] & 4) == 0) {
            tileFlags[cellIdx + w] |= 1;
        }
        // When the piece goes somewhere other than its target cell, that target loses every bit
        // except open, so it becomes selectable again.
        if (pendingIndex[0] != cellIdx) {
            tileFlags[pendingIndex[0]] &= 1;
        }
    }

    /**
     * The first piece gets four random sides. Every later piece is built to fit an open cell,
     * which gives the player at least one legal move when the deal finds a cell.
     */
    private void dealPiece(Graphics imgGraphics, byte[] pieceSides, boolean isFirst) {
        if (isFirst) {
            for (int si = 0; si < 4; si++) {
                int sideVal = random.nextInt();
                if (sideVal < 0) sideVal = -sideVal;
                // The absolute value taken modulo 2 gives each side the value 0 or 1.
                pieceSides[si] = (byte) (sideVal % 2);
            }
            drawPiece(imgGraphics, pieceSides);
            return;
        }

        // Pick an open cell next to placed tiles, starting at a random index
        int selectIdx = random.nextInt() % tileFlags.length;
        if (selectIdx < 0) selectIdx = -selectIdx;

        int pendingIdx = -1;
        for (int si = 0; si < tileFlags.length; si++) {
            int idx = (selectIdx + si) % tileFlags.length;
            // Only cells whose flags equal exactly 1 qualify: open, not pending and not filled.
            if (tileFlags[idx] == 1) {
                pendingIdx = idx;
                tileFlags[idx] |= 2;
                pendingIndex[0] = idx;
                break;
            }
        }

        int w = levelConfig.getCursorWidth();
        int col = pendingIdx % w;
        int row = pendingIdx / w;
        int offset = pendingIdx * 4;

        byte leftSide = -1, topSide = -1, rightSide = -1, bottomSide = -1;
        if (col > 0) leftSide = tileEdges[offset - 4 + 2];
        if (col < w - 1) rightSide = tileEdges[offset + 4 + 0];
        if (row > 0) topSide = tileEdges[offset - w * 4 + 3];
        if (row < levelConfig.getCursorHeight() - 1) {
            bottomSide = tileEdges[offset + w * 4 + 1];
        }

        // The sides are randomised first and then overwritten by each placed neighbour's facing
        // side. Only the sides that face empty cells stay random.
        for (int si = 0; si < 4; si++) {
            int sideRnd = random.nextInt();
            if (sideRnd < 0) sideRnd = -sideRnd;
            pieceSides[si] = (byte) (sideRnd % 2);
        }

        if (leftSide != -1) pieceSides[0] = leftSide;
        if (topSide != -1) pieceSides[1] = topSide;
        if (rightSide != -1) pieceSides[2] = rightSide;
        if (bottomSide != -1) pieceSides[3] = bottomSide;

        drawPiece(imgGraphics, pieceSides);
    }

    /**
     * Builds the piece image from tiles.png. For a side value v, the sheet holds two tile-width
     * frames starting at x = 2·v·tileWidth: the first is used for the top and bottom halves, the
     * second for the left and right halves.
     */
    private void drawPiece(Graphics g, byte[] pieceSides) {
        g.setClip(0, 0, tileWidth, tileHeight);
        g.setColor(0, 0, 0);
        // Clears the whole tile to black first, so no pixels from the previous piece remain.
        g.fillRect(0, 0, tileWidth, tileHeight);

        int halfW = tileWidth / 2;
        int halfH = tileHeight / 2;
        // Rounds the half size up. For a width of 15, halfW is 7 and ceilHalfW is 8, so the left
        // clip covers columns 0 to 7 and the right clip covers columns 7 to 14, leaving no column
        // uncovered.
        int ceilHalfW = tileWidth / 2;
        if (tileWidth % 2 == 1) ceilHalfW++;
        int ceilHalfH = tileHeight / 2;
        if (tileHeight % 2 == 1) ceilHalfH++;

        for (int edge = 0; edge < 4; edge++) {
            // For example, with value 1 and a width of 16, the top half is drawn from x = -32,
            // which shows sheet columns 32 to 47, and the left half from x = -48, which shows
            // columns 48 to 63.
            int side = pieceSides[edge] * (tileWidth * 2);
            switch (edge) {
                case 0: // left
                    g.setClip(0, 0, ceilHalfW, tileHeight);
                    g.drawImage(tiles, -side - tileWidth, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1: // top
                    g.setClip(0, 0, tileWidth, ceilHalfH);
                    g.drawImage(tiles, -side, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2: // right
                    // Each edge is clipped to its half of the tile, so the four draws together
                    // make one tile. The top and left halves are drawn first, so the right and
                    // bottom halves paint over them where they overlap.
                    g.setClip(halfW, 0, ceilHalfW, tileHeight);
                    g.drawImage(tiles, -side - tileWidth, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3: // bottom
                    g.setClip(0, halfH, tileWidth, ceilHalfH);
                    g.drawImage(tiles, -side, 0, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
    }

    /**
     * Scans every cell with matchesEdges and returns how many empty cells the given piece would
     * fit.
     */
    private int countMatches(byte[] pieceSides) {
        int matchCount = 0;
        int w = levelConfig.getCursorWidth();
        int h = levelConfig.getCursorHeight();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                if (matchesEdges(col, row, pieceSides)) {
                    matchCount++;
                }
            }
        }
        return matchCount;
    }

    // ======================== Screen Implementation ========================

    public void setStage(int stageNum) {
        stage = stageNum;
    }

    public int getStage() {
        return stage;
    }

    public int getScore() {
        return score;
    }

    /**
     * Synchronized so that input changes do not mix with other synchronized access to the cursor
     * and state. Each press is checked against the current state.
     */
    public synchronized void onKeyPress(int keyCode, int gameAction) {
        // Cursor moves while idle or sliding
        if (state == stateIdle || state == stateSlide) {
            // Only one direction is applied per key. Each move is clamped to the grid, so a press
            // at an edge does nothing.
            if ((keyCode == KEY_NUM4 || gameAction == LEFT) && cursorX > 0) {
                cursorX--;
            } else if ((keyCode == KEY_NUM6 || gameAction == RIGHT)
                    && cursorX < levelConfig.getCursorWidth() - 1) {
                cursorX++;
            } else if ((keyCode == KEY_NUM2 || gameAction == UP) && cursorY > 0) {
                cursorY--;
            } else if ((keyCode == KEY_NUM8 || gameAction == DOWN)
                    && cursorY < levelConfig.getCursorHeight() - 1) {
                cursorY++;
            } else if (keyCode == KEY_NUM1) {
                // The diagonal keys clamp each axis on its own. For example, key 1 in column 0
                // still moves up one row.
                if (cursorX > 0) cursorX--;
                if (cursorY > 0) cursorY--;
            } else if (keyCode == KEY_NUM3) {
                if (cursorX < levelConfig.getCursorWidth() - 1) cursorX++;
                if (cursorY > 0) cursorY--;
            } else if (keyCode == KEY_NUM7) {
                if (cursorX > 0) cursorX--;
                if (cursorY < levelConfig.getCursorHeight() - 1) cursorY++;
            } else if (keyCode == KEY_NUM9) {
                if (cursorX < levelConfig.getCursorWidth() - 1) cursorX++;
                if (cursorY < levelConfig.getCursorHeight() - 1) cursorY++;
            }
        }

        // Placement itself happens in the next update.
        if (state == stateIdle && (keyCode == KEY_NUM5 || gameAction == FIRE)) {
            state = stateSelect;
        }
    }

    /** Initializes a game session. */
    public void startLevel() {
        // Create images from levelConfig
        try {
            // If a resource fails to load, the exception is only printed and the setup below still
            // runs.
            boardImage = Image.createImage(levelConfig.getBoardWidth(),
                    levelConfig.getBoardHeight());
            background = Image.createImage("/bg.png");
            tiles = Image.createImage("/tiles.png");
            cursorImage = Image.createImage("/cursor.png");
            playerSprites = levelConfig.createZeppImages();
            digitImages = levelConfig.createNumberImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bufferGraphics = boardImage.getGraphics();

        gameOver = false;
        running = true;
        elapsed = 0;
        slideOffset = 0;
        matched = false;
        score = 0;
        combo = 0;
        timeLeft = initialTime;
        timeLimit = initialTime;
        timeoutTicks = 0;
        lastScore = -1;
        nextAnim = -1;
        ticks = 0;
        frames = 0;
        canPlace = true;
        animIndex = 0;
        animFrame = 0;

        Graphics g = bufferGraphics;
        // The board buffer starts as the plain background, and placed tiles are drawn onto it
        // permanently.
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Every side is set to -1 and every flag to 0, giving an empty board.
        for (int i = 0; i < tileEdges.length; i++) tileEdges[i] = -1;
        for (int i = 0; i < tileFlags.length; i++) tileFlags[i] = 0;

        dealPiece(tileGraphics[0], pieceSides[0], true);
        int startCol = levelConfig.getCursorWidth() / 2;
        int startRow = levelConfig.getCursorHeight() / 2;
        // Places the random first piece at the grid centre and draws it into the buffer at its
        // grid offset.
        placeTile(startCol, startRow, pieceSides[0]);
        g.drawImage(tileImages[0],
                levelConfig.getGridX() + startCol * tileWidth,
                levelConfig.getGridY() + startRow * tileHeight,
                Graphics.TOP | Graphics.LEFT);

        // Keeps the centre tile's top side so the next piece can be made to fit above it.
        byte topSideP = pieceSides[0][1];
        int idx = startCol + startRow * levelConfig.getCursorWidth();
        // dealPiece picks one of the centre's four open neighbours at random. The lines below then
        // move the target to the cell above the centre and set the piece's bottom side to the
        // centre's top side, so the first move is always directly above. This needs at least two
        // rows.
        dealPiece(tileGraphics[0], pieceSides[0], false);
        tileFlags[pendingIndex[0]] &= 1;
        tileFlags[idx - levelConfig.getCursorWidth()] |= 2;
        pendingIndex[0] = idx - levelConfig.getCursorWidth();
        pieceSides[0][3] = topSideP;
        drawPiece(tileGraphics[0], pieceSides[0]);

        remaining = levelConfig.getCursorWidth() * levelConfig.getCursorHeight() - 1;
        cursorX = startCol;
        // The cursor starts on the cell where the first dealt piece fits.
        cursorY = startRow - 1;

        state = stateIdle;
        super.start();
    }

    public void onPause() {
        // Pausing is handled by the superclass.
        super.pauseGame();
    }

    public void reset() {
        // Clearing elapsed means the time spent paused is not counted in the first step after
        // resuming.
        lastScore = -1;
        elapsed = 0;
        super.resumeGame();
    }

    public void release() {
        // Stops the superclass first, then drops the image references. startLevel must run again
        // before the next render.
        super.stop();
        boardImage = null;
        bufferGraphics = null;
        background = null;
        tiles = null;
        cursorImage = null;
        playerSprites = null;
        digitImages = null;
    }

    /** Advances the game by frameTime milliseconds. */
    public void update(int frameTime, int extra) {
        // Accumulate frameTime; process only when >= 30ms
        elapsed += frameTime;
        // Shorter frames are saved up. For example, three calls of 12 ms cause one step with
        // stepTime 36.
        if (elapsed < 30) return;
        // stepTime holds milliseconds, while ticks counts update steps for the animation.
        int stepTime = elapsed;
        elapsed = 0;

        frames++;
        this.ticks++;

        // Animation is chosen first. Time-up shows sprite set 6 when the score is below 1000,
        // otherwise set 4. A pending nextAnim replaces the current animation and restarts its
        // frame count.
        if (state==stateTimeUp) {
            if (score<1000) animIndex = 6;
            else animIndex = 4;
        } else if (nextAnim>0) {
            animIndex = nextAnim;
            nextAnim = -1;
            this.ticks = 0;
        }

        animFrame = this.ticks / 10;
        switch(animIndex) {
        case 4:
            // The placement animation (4) plays for its first 20 steps, which are frames 0 and 1.
            // After that it falls through to the timer-driven choice below.
            if (animFrame<2) break;
            // fall through
        case 0:
        case 2:
            // Below half time, the sprite switches to set 2 and flickers faster as time runs down.
            // For example, with timeLimit 12000, it changes frame every 4 steps below 3428 ms and
            // every 6 steps below 4800 ms.
            if (timeLeft<timeLimit/2) {
                animIndex = 2;
                if (timeLeft<timeLimit*2/7) {
                    animFrame = this.ticks / 4;
                } else if (timeLeft<timeLimit*2/5) {
                    animFrame = this.ticks / 6;
                }
            } else if (timeLeft>=timeLimit/2) {
                animIndex = 0;
            }
            break;
        }

        // Keeps the frame offset to 0 or 1, so render reads either playerSprites[animIndex] or the
        // entry after it.
        animFrame = animFrame%2;

        switch(state) {
        case stateIdle:
            int t = timeLeft;
            timeLeft -= stepTime;
            if (timeLeft<0) {
                timeoutTicks = 0;
                state = stateTimeUp;
            }

            if (timeLeft<timeLimit/4) {
                // The remainder gets larger only when the countdown passes a multiple of 300. For
                // example, going from t = 1210 to 1170 gives 10 and then 270, so the call runs
                // once per 300 ms boundary in the last quarter of the timer, and once per 500 ms
                // boundary between a quarter and a half.
                if (timeLeft%300 > t%300) {
                    CommonUtil.setRange(100, 30);
                }
            } else if (timeLeft<timeLimit/2) {
                if (timeLeft%500 > t%500) {
                    CommonUtil.setRange(100, 30);
                }
            }

            // Recomputed every idle step, because the cursor may have moved since the last one.
            canPlace = matchesEdges(cursorX, cursorY, pieceSides[0]);
            break;

        case stateSelect:
            // A failed placement only returns to the idle state. The timer does not move during
            // this step.
            if (matchesEdges(cursorX, cursorY, pieceSides[0])) {
                MidletUtil.notifyStart();
                placeTile(cursorX, cursorY, pieceSides[0]);
                bufferGraphics.drawImage(tileImages[0],
                        levelConfig.getGridX() + cursorX * tileWidth,
                        levelConfig.getGridY() + cursorY * tileHeight,
                        Graphics.TOP | Graphics.LEFT);

                // The next piece is dealt straight away, so it always fits the new open cells
                // around the board.
                dealPiece(tileGraphics[tileImages.length - 1],
                          pieceSides[pieceSides.length - 1], false);

                nextAnim = 4;
                combo++;
                // Clamped so a late placement adds nothing instead of lowering the score.
                if (timeLeft < 0) timeLeft = 0;
                // Evaluated from left to right in integers. For example, with 100 · 3 · 6000 /
                // 12000 = 150, then 150 / 32 gives 4 points.
                score += scoreBase * combo * timeLeft / timeLimit / scoreDivisor;
                timeLeft = timeLimit;

                matched = true;
                slideOffset = 0;
                state = stateIdle;
                remaining--;
                // Board full: stateClear clears it one cell per step.
                if (remaining == 0) state = stateClear;
            } else {
                state = stateIdle;
            }
            break;

        case stateSlide:
            timeLeft -= stepTime;
            if (timeLeft < 0) {
                timeoutTicks = 0;
                state = stateTimeUp;
            }

            int slideVal = levelConfig.getPreviewStepY();
            // The slide follows the vertical step, or the horizontal step when the vertical step
            // is 0.
            if (slideVal == 0) slideVal = levelConfig.getPreviewStepX();
            // Slides 2 pixels per step toward previewStepY, or previewStepX when that is 0; the
            // sign gives the direction.
            if (slideVal < 0) slideOffset -= 2;
            else slideOffset += 2;

            // The slide ends when the offset reaches the step in its direction. Since it moves 2
            // pixels per step, an odd step is overshot by one pixel.
            if ((slideVal > 0 && slideOffset >= slideVal)
                    || (slideVal < 0 && slideOffset <= slideVal)) {
                slideOffset = 0;
                state = stateDone;
            }
            break;

        case stateTimeUp:
            if (timeoutTicks == 0) {
                // Runs only on the first time-up step, while timeoutTicks is still 0.
                MidletUtil.save();
            }
            timeoutTicks += stepTime;
            // The game ends after 5000 ms of time-up display, which is counted from the summed
            // stepTime values.
            if (timeoutTicks >= 5000) {
                running = false;
                gameOver = true;
            }
            break;

        case stateDone:
            matched = false;
            state = stateIdle;
            break;

        // Erases one cell per step in row-major order, starting from index 0. The centre tile is
        // skipped, so it stays as the seed for the next round.
        case stateClear: {
            int curX = remaining % levelConfig.getCursorWidth();
            int curY = remaining / levelConfig.getCursorWidth();
            if (!(curX == levelConfig.getCursorWidth() / 2
                    && curY == levelConfig.getCursorHeight() / 2)) {
                // Resets the cell's edges and flags to empty, and repaints just that cell in the
                // buffer with the background by clipping to it.
                tileEdges[remaining * 4] = -1;
                tileEdges[remaining * 4 + 1] = -1;
                tileEdges[remaining * 4 + 2] = -1;
                tileEdges[remaining * 4 + 3] = -1;
                tileFlags[remaining] = 0;

                Graphics g = bufferGraphics;
                g.setClip(levelConfig.getGridX() + curX * tileWidth,
                        levelConfig.getGridY() + curY * tileHeight,
                        tileWidth,
                        tileHeight);
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Cycles through three frames, which are 8 steps each. Frame 0 uses sprite set 0 and
            // the others use set 3.
            animFrame = this.ticks / 8 % 3;
            if (animFrame == 0) {
                animIndex = 0;
            } else {
                animIndex = 3;
            }

            remaining++;
            // After the last cell, the next round is set up in the same way as in startLevel. The
            // centre's four neighbours are reopened, which needs at least three columns and three
            // rows.
            if (remaining == levelConfig.getCursorWidth() * levelConfig.getCursorHeight()) {
                int startCol = levelConfig.getCursorWidth() / 2;
                int startRow = levelConfig.getCursorHeight() / 2;
                int startIdx = startCol + startRow * levelConfig.getCursorWidth();

                byte topSideP = tileEdges[startIdx * 4 + 1];
                tileFlags[startIdx - levelConfig.getCursorWidth()] = 1;
                tileFlags[startIdx - 1] = 1;
                tileFlags[startIdx + 1] = 1;
                tileFlags[startIdx + levelConfig.getCursorWidth()] = 1;

                dealPiece(tileGraphics[0], pieceSides[0], false);
                tileFlags[pendingIndex[0]] &= 1;
                tileFlags[startIdx - levelConfig.getCursorWidth()] |= 2;
                pendingIndex[0] = startIdx - levelConfig.getCursorWidth();

                // Resets the buffer clip that the per-cell erase narrowed, so later tile draws are
                // not cut off.
                bufferGraphics.setClip(0, 0, boardImage.getWidth(), boardImage.getHeight());
                pieceSides[0][3] = topSideP;
                drawPiece(tileGraphics[0], pieceSides[0]);

                remaining = levelConfig.getCursorWidth() * levelConfig.getCursorHeight() - 1;
                cursorX = startCol;
                cursorY = startRow - 1;
                combo = 0;

                // For example, a timer of 12000 drops to 5000 after the first cleared board and to
                // the 2000 floor after the second.
                timeLimit -= 7000;
                if (timeLimit < 2000) timeLimit = 2000;
                timeLeft = timeLimit;
                animFrame = 0;
                this.ticks = 0;
                animIndex = 0;
                state = stateIdle;
            }
            break;
        }
        } // end switch(state)
    }

    /**
     * Draws everything from current state only. The board buffer holds the placed tiles, and the
     * sprite, time bar, preview, cursor, current piece, score and time-up text are drawn over it
     * in that order.
     */
    public void render(Graphics g) {
        // Centres the board on the canvas. All later positions are offsets from this origin.
        int boardX = (getWidth() - levelConfig.getBoardWidth()) / 2;
        int boardY = (getHeight() - levelConfig.getBoardHeight()) / 2;

        // Draw the offscreen board
        g.setClip(boardX, boardY, levelConfig.getBoardWidth(), levelConfig.getBoardHeight());
        g.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);

        // Draw player sprite
        g.drawImage(playerSprites[animIndex + animFrame],
                boardX + levelConfig.getSpriteX(), boardY + levelConfig.getSpriteY(),
                Graphics.TOP | Graphics.LEFT);

        // Draw time bar
        int barW = levelConfig.getTimeBarWidth() * timeLeft / timeLimit;
        int barColor = levelConfig.getTimeBarColor();
        // Unpacks a 0xRRGGBB value into its separate colour channels.
        g.setColor((barColor >> 16) & 255, (barColor >> 8) & 255, barColor & 255);
        g.fillRect(boardX + levelConfig.getTimeBarX(), boardY + levelConfig.getTimeBarY(),
                barW, levelConfig.getTimeBarHeight());

        // Draw slide preview (when slide animation is active)
        if (state == stateSlide) {
            int previewX = boardX + levelConfig.getPreviewX();
            int previewY = boardY + levelConfig.getPreviewY();
            int ox = 0, oy = 0;
            if (levelConfig.getPreviewStepY() != 0) oy = slideOffset;
            else ox = slideOffset;

            // Draws one image for each entry of pieceSides except the last, stepping along the
            // preview axis.
            for (int i = 0; i < pieceSides.length - 1; i++) {
                int prev = i % pieceSides.length;
                g.drawImage(tileImages[prev],
                        previewX - ox + levelConfig.getPreviewStepX(),
                        previewY - oy + levelConfig.getPreviewStepY(),
                        Graphics.TOP | Graphics.LEFT);
                if (levelConfig.getPreviewStepY() != 0)
                    previewY += levelConfig.getPreviewStepY();
                else
                    previewX += levelConfig.getPreviewStepX();
            }

            int curX = boardX + levelConfig.getPreviewX();
            int curY = boardY + levelConfig.getPreviewY();
            if (!matched) {
                g.drawImage(tileImages[pieceSides.length - 1],
                        curX + ox, curY + oy, Graphics.TOP | Graphics.LEFT);
            } else {
                // After a placement, the last piece is drawn at an offset. The offset uses twice
                // the horizontal step, or the vertical step when the horizontal step is 0.
                int bx = levelConfig.getPreviewStepX() * 2;
                int by = levelConfig.getPreviewStepY();
                if (bx == 0) bx = by;
                g.drawImage(tileImages[pieceSides.length - 1],
                        curX + bx - ox, curY + by - oy,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // Draw cursor
        if (state == stateIdle || state == stateSlide) {
            // cursor.png holds three frames side by side. Frames 0 and 1 blink every 5 steps, and
            // frame 2 shows when the piece does not fit or while sliding.
            int cursorFrame = frames / 5 % 2;
            if (!canPlace || state != stateIdle) cursorFrame = 2;
            int cx = boardX + levelConfig.getGridX() + cursorX * tileWidth;
            int cy = boardY + levelConfig.getGridY() + cursorY * tileHeight;
            // Centres one cursor frame on the tile. For example, a 20 px frame over a 16 px tile
            // shifts 2 px left.
            cx -= (cursorImage.getWidth() / 3 - tileWidth) / 2;
            cy -= (cursorImage.getHeight() - tileHeight) / 2;
            // The clip is the overlap of one cursor frame with the board. This keeps the cursor
            // inside the board and shows only one frame of the sheet.
            int clipCx = cx;
            if (clipCx < boardX) clipCx = boardX;
            int clipCy = cy;
            if (clipCy < boardY) clipCy = boardY;
            int clipCw = cx + cursorImage.getWidth() / 3 - clipCx;
            if (clipCx + clipCw > boardX + levelConfig.getBoardWidth())
                clipCw = boardX + levelConfig.getBoardWidth() - clipCx;
            int clipCh = cy + cursorImage.getHeight() - clipCy;
            if (clipCy + clipCh > boardY + levelConfig.getBoardHeight())
                clipCh = boardY + levelConfig.getBoardHeight() - clipCy;
            g.setClip(clipCx, clipCy, clipCw, clipCh);
            // Shifts the sheet left so the chosen frame sits under the clip.
            cx -= cursorImage.getWidth() / 3 * cursorFrame;
            g.drawImage(cursorImage, cx, cy, Graphics.TOP | Graphics.LEFT);
        }

        // Draw tile at cursor position
        if (state == stateIdle || state == stateSlide) {
            // The current piece is drawn over the cursor at the cursor cell, so the player sees
            // where it would go.
            g.drawImage(tileImages[0],
                    boardX + levelConfig.getGridX() + cursorX * tileWidth,
                    boardY + levelConfig.getGridY() + cursorY * tileHeight,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Draw score number
        g.setClip(boardX, boardY, levelConfig.getBoardWidth(), levelConfig.getBoardHeight());
        drawNumber(g, boardX + levelConfig.getScoreX(),
                boardY + levelConfig.getScoreY(),
                digitImages, levelConfig.getDigitWidth(), 5, score);
        lastScore = score;

        // Draw timeout message
        if (state == stateTimeUp) {
            g.setClip(boardX, boardY, levelConfig.getBoardWidth(), levelConfig.getBoardHeight());
            drawText(g, GameMIDlet.getLabel(0),
                    boardX + levelConfig.getBoardWidth() / 2,
                    boardY + levelConfig.getBoardHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    // ======================== Rendering Helpers ========================

    private void drawText(Graphics g, String str, int x, int y, int anchor) {
        // Draws white text in the layout's font. Behind it goes either a black box 4 px larger
        // than the text or a black copy offset 1 px down and right.
        Font f = levelConfig.createFont();
        g.setFont(f);
        if (levelConfig.hasTextBox()) {
            // The box is 4 pixels larger than the text.
            int boxW = f.stringWidth(str) + 4;
            int boxH = f.getHeight() + 4;
            // The box is centred on x, so it lines up with text anchored at HCENTER. With a bottom
            // anchor, the box starts boxH - 2 above y; with a top anchor, it starts 2 above y.
            int boxOffset = boxH - 2;
            if ((anchor & Graphics.TOP) != 0) boxOffset = 2;
            g.setColor(0, 0, 0);
            g.fillRect(x - boxW / 2, y - boxOffset, boxW, boxH);
        } else {
            g.setColor(0, 0, 0);
            g.drawString(str, x + 1, y + 1, anchor);
        }
        g.setColor(255, 255, 255);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Draws the number right to left in a fixed number of digit slots. Higher digits beyond that
     * count are not shown.
     */
    private void drawNumber(Graphics g, int x, int y, Image[] digitImages, int digitWidth,
                            int numDigits, int num) {
        // Starts at the rightmost slot. For example, 5 digits of width 8 place the units digit 32
        // px to the right of x.
        x += (numDigits - 1) * digitWidth;
        for (int i = 0; i < numDigits; i++) {
            int lastDigit = num % 10;
            num /= 10;
            // Leading zeros use image 10 instead of image 0, so digitImages needs 11 entries. For
            // example, 42 is drawn as 10, 10, 10, 4, 2. A units digit of 0 always uses image 0, so
            // a score of 0 shows the zero digit.
            if (lastDigit == 0 && i != 0 && num == 0) lastDigit = 10;
            g.drawImage(digitImages[lastDigit], x, y, Graphics.TOP | Graphics.LEFT);
            x -= digitWidth;
        }
    }

    // ======================== Screen Implementation ========================

    public boolean isRunning() {
        return running;
    }

    public boolean isGameOver() {
        return gameOver;
    }

    public String getKey() {
        return "moro";
    }

    public boolean hasLives() {
        // Lives start at 2 in the constructor and only loseLife lowers them, so this is true until
        // two losses.
        return lives != 0;
    }

    public void loseLife() {
        lives--;
    }
}
