import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {

    public static BPGameMIDlet midlet;
    public static final Random random = new Random();
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    /**
     * Positions use fixed point with 10 fractional bits, so one screen pixel is 1024 units; a
     * 128-pixel screen gives a view 131072 units wide.
     */
    public static int viewWidth = (screenWidth << 10);
    public static int viewHeight = (screenHeight << 10);
    /**
     * These offsets are fixed when the class loads from the initial 128-pixel view, so later
     * changes to viewWidth do not move them.
     */
    public static final int farLeftX = -(2 * viewWidth / 3);
    public static final int leftEdge = -(viewWidth / 3);
    public static final int farTopY = -(viewWidth >> 1);
    public static final int halfOffsetB = -(viewWidth >> 1);
    public static int currentUnit2 = 0;
    public static int commandArg = 0;
    public static boolean dirty = false;
    public static int fadeProgress = 0;
    public static int lives = 3;
    public static int bonusCount = 0;
    public static int levelIndex = 0;
    public static int stageCount2 = 13;
    public static Image healthBarImage;
    public static boolean hardMode = false;
    public static int levelIndex2 = 0;
    public static byte phase = 0;
    public static int energyMax = 0;
    public static int energyUsed = 0;
    public static int elapsed = 0;
    public static int hitThreshold = 0;
    public static int limitHeight = 0;
    public static int bonusTimer = 0;
    public static short cachedSpeed = 0;
    public static int[] bonusValues = {10, 25, 50, 100};
    public static byte introStep = 0;
    public static byte matchComboC = 6;
    public static StringBuffer[] labels;
    public static int[] playerScores;
    public static int insertSlot = 0;
    public static boolean gameActive = false;
    public static int comboLevel;
    public static int animFrame;
    public static int frameTimer;
    /**
     * Cells are a tenth of the view, so 13107 units (about 12.8 pixels) on the initial 128-pixel
     * screen.
     */
    public static int cellWidth = viewWidth / 10;
    public static int cellHeight = viewHeight / 10;
    public static int defaultCellWidth = cellWidth;
    public static int baseSize = 128;
    public static int cameraX;
    public static int cameraY;
    public static int gameTimer;
    public static SpriteSheet[] sprites;
    public static byte[] pixelData;
    public static int gameState = -1;
    private static final int STATE_TITLE = 0;
    private static final int STATE_GAMENU = 1;
    public static int hoverIndex;
    public static int pendingIndex;
    public static int blockCols;
    public static int blockRows;
    public static int cameraX2;
    public static int cameraY2;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int attackPower;
    public static int tileHeight;
    public static short currentUnit;
    public static short collisionWidth;
    public static byte gridCols;
    public static byte mapRows;
    public static byte[][] gridIndex;
    public static byte layerCount;
    public static byte[] blockOffsetX;
    public static byte[] blockOffsetY;
    public static boolean[][][] cellFlags;
    public static byte[][][][] layerFrames;
    public static byte[][][][] layerFlips;
    public static byte[][][] spawnTypes;
    public static byte[][][] spawnCols;
    public static byte[][][] spawnRows;
    public static short[][][] spawnX;
    public static short[][][] spawnY;
    public static int actorCount;
    public static byte[] spriteKind;
    public static boolean[] spriteActive;
    public static boolean[] entityFlagB;
    public static boolean[] entityFlagC;
    public static byte[] unitState;
    public static byte[] actorFrame;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] spriteVelX;
    public static int[] spriteVelY;
    public static short[] unitHealth;
    public static byte[] actorTimer;
    public static byte[] actorAnim;
    public static byte[] actorAnimTime;
    public static short[] actorFlags;
    public static boolean[] entityDead;
    public static byte[] entityAnimA;
    public static byte[] entityAnimB;
    public static int stageCount;
    public static int[] spriteClass;
    public static int[] defenseTableA;
    public static int[] defenseTableB;
    public static int[] defenseTableC;
    public static byte[][] levelLayoutA;
    public static byte[][] attackFrameTable;
    public static byte[][] levelLayoutC;
    public static boolean[][] canInteract;
    public static int[][] damageTable;
    public static int[][] cellCounts;
    public static int[][] cellTimers;
    public static int[][] cellLinks;
    public static int[][] cellStates;
    public static int[][] cellColors;
    public static int[] baseSpeeds;
    public static int[] bodyX1;
    public static int[] bodyY1;
    public static int[] bodyX2;
    public static int[] bodyY2;
    public static int[] hitboxX1;
    public static int[] hitboxY1;
    public static int[] hitboxX2;
    public static int[] hitboxY2;
    public static int pickupCount;
    public static byte[] pickupKind;
    public static int[] pickupX;
    public static int[] pickupY;
    public static int[] pickupBaseX;
    public static byte[] pickupFrame;
    public static byte[] pickupPhase;
    public static boolean[] pickupCollected;
    public static boolean[] blockedFlags;
    public static byte[] fallFlags;
    public static int rowTypeCount;
    public static int[] patternIds;
    public static byte[][] patternRows;
    public static int[] kindTable;
    public static int itemCount;
    public static byte[] itemTypes;
    public static int[] itemX;
    public static int[] bonusPoints;
    public static byte[] flagBytes;
    public static int[] itemTimers;
    public static int actorCount2;
    public static byte[] actorTypes;
    public static byte[] actorKinds;
    public static boolean[] activeFlags;
    public static boolean[] actorFacingLeft;
    public static boolean[] actorFrozen;
    public static byte[][] objectTypes;
    public static byte[][] objectFlags;
    public static byte[][] objectX;
    public static byte[][] objectY;
    public static byte[][] objectState;
    public static short[][][] cellSprites;
    public static byte[][] cellTypes;
    public static byte[][] tileRowsG;
    public static byte[][] cellX;
    public static byte[][] cellY;
    public static boolean[][] gridFlags = new boolean[20][4 * 25];
    public static byte continueFlag = 0;
    public static boolean musicOn = true;
    public static byte highestStage = -1;
    public static byte lastStage = -1;
    public static byte[] stageFaces = new byte[12];
    public static byte[] stageVariants = new byte[12];
    public static byte[][] stageRgb = new byte[12][3];
    public static byte[][] stageExtra = new byte[12][4];
    public static byte bossPhase;
    public static byte[] bonusSlots;
    public static short attackFactor = 100;
    public static short attackFactor2 = 100;
    public static short damageFactor = 100;
    public static short bonusA = 0;
    public static short bonusB = 0;
    public static short bonusC = 0;
    public static byte[] cardSlots = new byte[3];
    public static byte[] lineCopy = new byte[3];
    public static byte lastChoice = -1;
    public static boolean inputReady = true;
    public static Image healthBarImage2;
    public static Image energyBarImage;
    /**
     * Computed once from the initial screenHeight and screenWidth; with 128 pixels the bar sits at
     * y 98 and is 84 pixels wide.
     */
    public static final int barY = screenHeight - 30;
    public static final int barWidth = screenWidth - 44;
    public static boolean alarmOn = false;
    public static int alarmTimer = 0;
    public static byte[][] tileGrid;
    public static byte slotFirst = 0;
    public static byte slotSecond = 1;
    public static byte slotThird = 2;
    public static byte weightA = 1;
    public static byte weightB = 2;
    public static byte weightC = 4;
    public static byte KIND_E = 5;
    public static byte KIND_D = 3;
    public static byte KIND_F = 6;
    public static byte emptyType = 0;
    public static byte roleRanged = 1;
    public static byte roleSpawn = 2;
    public static byte activeSlot = 3;
    public static byte currentFace;
    public static byte[] currentExtra = new byte[4];
    public static byte menuMode;
    public static byte currentVariant = 0;
    public static short energyCapacity;
    public static short currentStock;
    public static short bonusLimit;
    public static short maxStock;
    public static short attackRange;
    public static short[][] rankScores = new short[4][5];
    public static short[] healAmounts = new short[5];
    public static short[] pointsBonus = new short[5];
    public static short[][] itemCosts = new short[4][10];
    public static boolean blocked = false;
    public static int actionTicks = 0;
    public static boolean inMatch = false;
    public static boolean[] expandedFlags = new boolean[4];
    public static short[] panelX;
    public static short[] panelY;
    public static short[] panelWidth;
    public static short[] panelHeight;
    public static short[] sliderRightX;
    public static short[] panelViewHeight;
    public static short[] panelTextX;
    public static short[] panelScrollY;
    public static boolean cutsceneActive = false;
    public static short pageGroup;
    public static short cursorRow;
    public static short cursorCol;
    public static short cursorTick;
    public static short cursorStep = (short) 3;
    public static short[][][] cellPatterns;
    public static int countdown = 0;
    public static int nextState = 0;

    public GameEngine(BPGameMIDlet display) {
        midlet = display;
        setScreen(-1);
        hoverIndex = 0;
        comboLevel = -1;
        initPlayerNames();
    }

    public static void initPlayerNames() {
        // One name buffer and one score per slot, matchComboC entries (6 by default); changing
        // matchComboC afterwards needs a new call to keep both arrays in step.
        labels = new StringBuffer[matchComboC];
        for (int i = 0; i < matchComboC; i++) {
            labels[i] = new StringBuffer("GERALT");
        }
        playerScores = new int[matchComboC];
        // Starting at zero means the next entry goes into the first slot.
        insertSlot = 0;
    }

    /**
     * The resource starts with a big-endian short count followed by that many shorts; a count of 3
     * followed by 1, 2, 3 yields {1, 2, 3}.
     */
    public static final short[] loadShortArray(MIDlet app, String resourceName) {
        InputStream stream = null;
        DataInputStream dataStream = null;
        short[] values = null;
        try {
            // A missing resource gives a null stream, and the first read then throws, which lands
            // in the catch and returns null.
            stream = app.getClass().getResourceAsStream(resourceName);
            dataStream = new DataInputStream(stream);
            short readShort = dataStream.readShort();
            // A negative count makes the array allocation throw, so the result is null as well.
            values = new short[readShort];

            for (int i = 0; i < values.length; i++) {
                values[i] = dataStream.readShort();
            }

            dataStream.close();
            // Clearing both references after closing keeps the catch block from closing them a
            // second time.
            dataStream = null;
            stream = null;

        } catch (Exception ex) {

            System.out.println("loadParameters Exception: Błąd pliku o nazwie:  " + resourceName);

            // Any failure, including a file shorter than its count, returns null rather than a
            // partly filled array, so callers must check for null.
            values = null;
            try {
                // Close errors are swallowed so a failed close cannot replace the null result with
                // an exception.
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception closeEx) {
            }
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Exception closeEx) {
            }
        }
        return values;
    }

    // Copies the collision flags of the map blocks covering the region into gridFlags
    private static void copyTileRegion(
            int startX, int startY, int width, int height) {
        for (int y = 0; y < height; y++) {
            // The map is made of blocks blockCols by blockRows cells; the grid index picks the
            // block and the remainder picks the cell inside it.
            int gridY = (startY + y) / blockRows;
            // With integer division a negative position rounds toward zero and leaves a negative
            // remainder; the checks below treat that as outside the map.
            int cellY = startY + y - gridY * blockRows;
            for (int x = 0; x < width; x++) {
                int gridX = (startX + x) / blockCols;
                int cellX = startX + x - gridX * blockCols;
                // The region is at most 20 cells wide and 25 rows high, the size of gridFlags;
                // larger arguments overrun it.
                if (gridX < 0 || gridX >= gridCols ||
                        gridY < 0 || gridY >= mapRows || cellX < 0 || cellY < 0) {
                    // Each cell holds four flags stored side by side, so row y uses indexes y*4 to
                    // y*4+3.
                    gridFlags[x][y * 4 + 0] = false;
                    gridFlags[x][y * 4 + 1] = false;
                    gridFlags[x][y * 4 + 2] = false;
                    gridFlags[x][y * 4 + 3] = false;
                    continue;
                }
                // gridIndex stores block numbers starting at 1; a stored 0 means no block and is
                // cleared like the area outside the map.
                int gridIdx = gridIndex[gridX][gridY] - 1;
                if (gridIdx == -1) {
                    gridFlags[x][y * 4 + 0] = false;
                    gridFlags[x][y * 4 + 1] = false;
                    gridFlags[x][y * 4 + 2] = false;
                    gridFlags[x][y * 4 + 3] = false;
                    continue;
                }
                gridFlags[x][y * 4 + 0] = cellFlags[gridIdx][cellX][cellY * 4 + 0];
                gridFlags[x][y * 4 + 1] = cellFlags[gridIdx][cellX][cellY * 4 + 1];
                gridFlags[x][y * 4 + 2] = cellFlags[gridIdx][cellX][cellY * 4 + 2];
                gridFlags[x][y * 4 + 3] = cellFlags[gridIdx][cellX][cellY * 4 + 3];
            }
        }
    }

    private static void updateMonsters() {

        int dx;
        int dy;
        // Actor 0 is the player, so monsters start at index 1.
        for (int mIdx = 1; mIdx < actorCount; mIdx++) {
            if (!entityDead[mIdx]) {

                // distance to the player (actor 0)
                dx = spriteX[mIdx] - spriteX[0];
                dy = spriteY[mIdx] - spriteY[0];

                // Below level 100 a monster more than one and a half views away in either axis is
                // parked with flag -100; a dead one is also moved far off the map.
                if (levelIndex < 100
                        && (dx >= 3 * (viewWidth >> 1) || dx <= -3 * (viewWidth >> 1)
                        || dy <= -3 * (viewHeight >> 1) || dy >= 3 * (viewHeight >> 1))) {
                    // The -100 mark is exempt from the countdown below, so it stays until the
                    // monster comes back into range.
                    actorFlags[mIdx] = -100;
                    if (unitHealth[mIdx] <= 0 && comboLevel != 8) {
                        spriteX[mIdx] = (-20 * viewWidth);
                        spriteY[mIdx] = (-20 * viewHeight);
                        unitState[mIdx] = (byte) 6;
                    }
                } else {
                    // A parked monster wakes only when it is back within range: less than
                    // tileHeight below the player and no more than a quarter of tileHeight above.
                    if (actorFlags[mIdx] == -100
                            && dy > -(tileHeight >> 2) && dy < tileHeight && dx < 3 * (viewWidth >> 1)
                            && dx > -3 * (viewWidth >> 1)) {
                        actorFlags[mIdx] = 0;
                        triggerAlarm(mIdx);
                    }
                    if (entityFlagB[mIdx]) {
                        updateActor(mIdx);
                        // The second argument is read after updateActor, so a monster that this
                        // update deactivated or killed moves in that state this same frame.
                        moveActor(mIdx, !entityFlagB[mIdx] || unitHealth[mIdx] <= 0);
                    } else {
                        moveActor(mIdx, true);
                    }
                }
                // From level 100 up a far monster is still marked -100, but only after it has been
                // updated this frame, and it is not moved away.
                if (levelIndex >= 100
                        && (dx >= 3 * (viewWidth >> 1) || dx <= -3 * (viewWidth >> 1)
                        || dy <= -3 * (viewHeight >> 1) || dy >= 3 * (viewHeight >> 1))) {
                    actorFlags[mIdx] = -100;
                }
            }
            if (actorFlags[mIdx] != -100) {
                // Any other positive flag counts down by one per frame and stops at 0; negative
                // values other than -100 are also set to 0.
                actorFlags[mIdx] = (actorFlags[mIdx] <= 1)
                        ? 0 : (short) (actorFlags[mIdx] - 1);
            }
            if (actorFlags[mIdx] == 0) {
                // A flag of 0 clears the dead mark, so a monster is revived once its countdown
                // ends.
                entityDead[mIdx] = false;
            }
        }
    }

    private static void updateAnimations() {
        for (int i = 0; i < actorCount; i++) {
            if (!entityFlagB[i] && !entityDead[i]) {
                // The animation advances only while it still matches the one set for the current
                // state; after a state change it restarts from time 0.
                if (actorAnim[i] == levelLayoutA[spriteKind[i]][unitState[i]]) {
                    actorAnimTime[i] = advanceFrame(sprites[spriteClass[spriteKind[i]]],
                            actorAnim[i], actorAnimTime[i], 0);
                } else {
                    actorAnimTime[i] = 0;
                    actorAnim[i] = levelLayoutA[spriteKind[i]][unitState[i]];
                }
            }
        }
        for (int i = 0; i < pickupCount; i++) {
            if (pickupFrame[i] == patternRows[pickupKind[i]][fallFlags[i]]) {
                pickupPhase[i] = advanceFrame(sprites[patternIds[pickupKind[i]]],
                        pickupFrame[i], pickupPhase[i], 0);
            } else {
                pickupPhase[i] = 0;
                pickupFrame[i] = patternRows[pickupKind[i]][fallFlags[i]];
            }
        }
        // Slot 12 follows the player while actorFlags[0] is positive; states 20 and 21 shift it to
        // opposite sides, and states 34 and 35 leave it where it is.
        if (actorFlags[0] > 0) {
            if (unitState[0] == 20) {
                moveSlot((byte) 12,
                        spriteX[0] + hitboxY2[spriteKind[0]],
                        spriteY[0] - hitboxX1[spriteKind[0]]);
            } else if (unitState[0] == 21) {
                moveSlot((byte) 12,
                        spriteX[0] - hitboxX2[spriteKind[0]],
                        spriteY[0] - hitboxX1[spriteKind[0]]);
            } else if (unitState[0] != 34 && unitState[0] != 35) {
                moveSlot((byte) 12,
                        spriteX[0], spriteY[0]);
            }
        }
        for (int i = 0; i < itemCount; i++) {
            int stateIdx;
            // itemTypes holds -1 for a free slot; any other value is the index used to look up
            // that item's animation and flags.
            if ((stateIdx = itemTypes[i]) != -1) {
                if (itemTimers[i] > 0) {
                    itemTimers[i]--;
                }
                // -1 marks a newly placed item; it shows frame 0 for one update before the
                // animation starts advancing.
                if (flagBytes[i] == -1) {
                    flagBytes[i] = 0;
                } else {
                    byte oldFrame = flagBytes[i];
                    flagBytes[i] = advanceFrame(sprites[8], actorKinds[stateIdx], flagBytes[i],
                            activeFlags[stateIdx] ? 0 : 1);
                    // An item ends, and its slot is freed, once its timer is 0 or -1 and its
                    // animation has either looped back to frame 0 (or the timer ran out) or, when
                    // not looping, stopped on the same frame.
                    if (actorFacingLeft[stateIdx] && (itemTimers[i] == -1 || itemTimers[i] == 0)
                            && ((activeFlags[stateIdx]
                            && (flagBytes[i] == 0 || itemTimers[i] <= 0))
                            || (!activeFlags[stateIdx] && flagBytes[i] == oldFrame))) {
                        itemTypes[i] = -1;
                    }
                }
            }
        }
    }

    private static void updateState2() {
        if (gameState == 1) {
            // When the transition handler reports that it took over, the camera is not updated
            // this frame.
            if (handleStateTransition()) {
                return;
            }
            updateCamera();
        } else if (gameState == 7) {
            easeCamera();
        } else {
            updateCamera();
        }
    }

    private static void updateMenu() {
        if (gameState == 0) {
            handleCommand();
        } else if (gameState == 1) {
            handleCommandWrapper();
        }
    }

    public static void updateGame() {
        if (gameState == 0) {
            // Hard mode differs only by the extra tick() at the start of the frame; the rest of
            // the order is the same.
            if (hardMode) {
                tick();
                updateMenu();
                updateUnits();
                updateSpriteAI();
                updateMonsters();
                resetView();
                updateAnimations();
                updateState2();
            } else {
                updateMenu();
                updateUnits();
                updateSpriteAI();
                updateMonsters();
                resetView();
                updateAnimations();
                updateState2();
            }

        } else if (gameState == 1) {
            updateFrame();

        } else if (gameState == 7) {
            // Fade states count frames up to lives and then switch screens, so with the default of
            // 3 lives the fade lasts three updates.
            if (fadeProgress == lives) {
                setScreen(4);
                return;
            }
            // While dirty is set the world stays frozen and only the camera moves.
            if (!dirty) {
                updateSpriteAI();
                updateMonsters();
                resetView();
                updateAnimations();
            }
            updateState2();
            fadeProgress++;

        } else if (gameState == 8) {
            if (fadeProgress == lives) {
                setScreen(0);
            } else {
                if (!dirty) {
                    updateSpriteAI();
                    updateMonsters();
                    resetView();
                    updateAnimations();
                }
                updateState2();
            }
            fadeProgress++;

        } else if (gameState == 5
                || gameState == 10
                || gameState == 11
                || gameState == 3
                || gameState == 4
                || gameState == 6
                || gameState == 12) {
            handleInput();

        } else if (gameState == 9) {
            // Loading runs across frames: step 0 only starts it, steps 1 to stageCount2-1 each
            // load one part of the map, and step stageCount2+1 switches to screen 8.
            if (bonusCount == 0) {
                bonusCount = 1;
                currentUnit2 = 0;
            } else if (bonusCount < stageCount2) {
                // load the level map one step per frame
                currentUnit2 = 0;
                runStep(midlet, "plansza" + levelIndex + ".wmp",
                        levelIndex, bonusCount);
                bonusCount++;
                fadeProgress = 0;
                currentUnit2 = 0;
                commandArg = 0;
            } else if (bonusCount == stageCount2) {
                // At the last step the counter moves on only when fadeProgress was already
                // non-zero and the unit is 299 or 53; currentUnit2 is reset to 0 every time.
                if (!(fadeProgress == 0)
                        && (currentUnit2 == 299
                        || currentUnit2 == 53)) {
                    bonusCount++;
                    currentUnit2 = 0;
                }
                fadeProgress = 1;
                currentUnit2 = 0;
            } else if (bonusCount == stageCount2 + 1) {
                setScreen(8);
                fadeProgress = 0;
            }
        }
    }

    // mode 0 marks only the tiles used by the current map, mode 1 marks all tiles
    private static boolean[] buildPassabilityMap(int mode) {
        // 768 entries, one per tile; map cells store tile number plus one, so a stored value n
        // marks entry n-1.
        boolean[] flags = new boolean[768];
        if (mode == 0) {
            if (mode == 0
                    && (comboLevel / 3 == 2
                    || comboLevel == 102)) {
                flags[9] = true;
            }
            for (int stage = 0; stage < layerCount; stage++) {
                for (int slot = 0; slot < 3; slot++) {
                    if (layerFrames[slot][stage] != null) {
                        for (int col = 0; col < blockCols; col++) {
                            for (int row = 0; row < blockRows; row++) {
                                if (layerFrames[slot][stage][col][row] != 0) {
                                    flags[(layerFrames[slot][stage][col][row]) - 1] = true;
                                }
                            }
                        }
                    }
                    if (spawnTypes[slot][stage] != null) {
                        for (int col = 0; col < spawnTypes[slot][stage].length; col++) {
                            if (spawnTypes[slot][stage][col] != 0) {
                                // Spawn entries are used as the index directly, without the minus
                                // one applied to layer cells.
                                flags[spawnTypes[slot][stage][col]] = true;
                            }
                        }
                    }
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < flags.length; i++) {
                flags[i] = true;
            }
        }
        return flags;
    }

    public static void loadEffectAnimation() {
        // Nine slots are created here, but only slot 7 is loaded; the others are filled by
        // initAnimations.
        gameTimer = 9; // number of sprite sheet slots
        sprites = new SpriteSheet[gameTimer];
        sprites[7] = new SpriteSheet(midlet, "e3.ani", "e3.bgs",
                null, true, screenWidth, screenHeight);
    }

    private static void initAnimations(int index) {
        if (index == 0) {
        } else if (index == 1) {
        } else if (index == 2) {
            sprites[8] = new SpriteSheet(midlet, "e1.ani",
                    "e1.bgs", buildPassabilityMap(1), true, screenWidth, screenHeight);
        } else if (index == 3) {
            sprites[0] = new SpriteSheet(midlet, "b.ani", "b.bgs",
                    null, true, screenWidth, screenHeight);
            sprites[2] = new SpriteSheet(midlet, "c1.ani", "c1.bgs",
                    buildPassabilityMap(1), true, screenWidth, screenHeight);
            sprites[3] = new SpriteSheet(midlet, "c5.ani", "c5.bgs",
                    buildPassabilityMap(1), true, screenWidth, screenHeight);
            sprites[5] = new SpriteSheet(midlet, "c7.ani", "c7.bgs",
                    buildPassabilityMap(1), true, screenWidth, screenHeight);
        } else if (index == 4) {
            sprites[1] = new SpriteSheet(midlet, "c0.ani", "c0.bgs",
                    buildPassabilityMap(1), true, screenWidth, screenHeight);
            // pixelData is created only at step 4, so setLevelValue must not be called before it.
            pixelData = new byte[gameTimer];
            for (int i = 0; i < gameTimer; i++) {
                // Each of the nine entries starts at -100.
                pixelData[i] = -100;
            }
        }
    }

    private static void setLevelValue(int value, int key) {
        if (key == 9) {
            pixelData[0] = (byte) value;
        }
    }

    // builds an 18x2 red gradient bar
    private static void createHealthBarImage() {
        int maxColor = 18;
        // With 18 colours each column gets its own entry; the red channel rises from 86 in entry 1
        // to 255 in entry 18.
        int d = Math.min(250, maxColor);
        // Entry 0 is left as 0, fully transparent, and the columns only use entries 1 to 18.
        int[] colors = new int[d + 1];
        for (int i = 1; i <= d; i++) {
            colors[i] = ((255 & 0xFF) << 24);
            colors[i] |= ((((77 + 178 * i / d) & 0xFF) << 16)
                    & 0xFF0000);
            colors[i] |= ((((i * (0 - 0) / d + 0) & 0xFF) << 8)
                    & 0xFF00);
            colors[i] |= (i * (0 - 0) / d + 0) & 0xFF & 0xFF;
        }
        byte[] data = new byte[18 * 2];
        for (int i = 0; i < 18; i++) {
            // The column index maps straight to colour 1 through 18, and both rows of the 2-pixel
            // bar get the same colour.
            byte c = (byte) (1 + i * d / 18);
            for (int j = 0; j < 2; j++) {
                data[0 + j * 18 + i] = c;
            }
        }
        healthBarImage = SpriteSheet.createImage(18, 2, (byte) 0, data, colors);
    }

	// Reads a level file; ids of 100 and above load the matching arena instead.
	private static void loadArena(MIDlet owner, String path, int levelId) {
		if (levelId >= 100) {
			path = "arena" + (levelId - 100) + ".wmp";
		}

		InputStream in = null;
		DataInputStream data = null;
		try {
			in = owner.getClass().getResourceAsStream(path);
			data = new DataInputStream(in);
			data.readByte();
			data.readByte();
			gridCols = data.readByte();
			mapRows = data.readByte();
			blockCols = data.readByte();
			blockRows = data.readByte();
			currentUnit = (short) data.readByte();
			collisionWidth = (short) data.readByte();
			// Tile sizes are scaled to 75% of the file's values, then rounded down: width to a
			// multiple of 2, height to a multiple of 4. For example a width of 30 becomes 22 and a
			// height of 30 becomes 20.
			currentUnit = (short) (currentUnit * 75 / 100);
			collisionWidth = (short) (collisionWidth * 75 / 100);
			currentUnit = (short) ((currentUnit >> 1) << 1);
			// Height stays a multiple of 4 so a tile splits evenly into the four quarter-cells
			// used by cellFlags and snapToLedge.
			collisionWidth = (short) ((collisionWidth >> 2) << 2);
			data.readByte();
			data.readByte();
			data.readByte();
			layerCount = (byte) data.readShort();


			// Shifting left by 10 moves the pixel sizes into the same fixed-point scale as
			// viewWidth and spriteX.
			attackPower = currentUnit << 10;
			tileHeight = collisionWidth << 10;


			// The minimum camera step becomes one tile across and half a tile down, taking over
			// from the screen-based defaults.
			cellWidth = attackPower;
			cellHeight = tileHeight / 2;

			gridIndex = new byte[gridCols][mapRows];
			blockOffsetX = new byte[layerCount];
			blockOffsetY = new byte[layerCount];
			cellFlags = new boolean[layerCount][blockCols][4 * blockRows];
			layerFrames = new byte[3][layerCount][][];
			layerFlips = new byte[3][layerCount][][];
			spawnTypes = new byte[3][layerCount][];
			spawnCols = new byte[3][layerCount][];
			spawnRows = new byte[3][layerCount][];
			spawnX = new short[3][layerCount][];
			spawnY = new short[3][layerCount][];
			objectTypes = new byte[layerCount][];
			objectFlags = new byte[layerCount][];
			objectX = new byte[layerCount][];
			objectY = new byte[layerCount][];
			objectState = new byte[layerCount][];
			cellSprites = new short[layerCount][][];
			cellTypes = new byte[layerCount][];
			tileRowsG = new byte[layerCount][];
			cellX = new byte[layerCount][];
			cellY = new byte[layerCount][];
			// Scratch buffer for one layer's packed flip bits, four values to a byte, so at most
			// 1728 tiles per layer fit.
			byte[] flipBits = new byte[432];

			for (int area = 0; area < layerCount; ++area) {
				data.readByte();
				data.readByte();
				byte gridX = data.readByte();
				byte gridY = data.readByte();
				// Rows in the file count from the bottom; they are flipped so row 0 is the top of
				// the level grid.
				gridIndex[gridX][mapRows - gridY - 1] = (byte) (area + 1);
				blockOffsetX[area] = gridX;
				blockOffsetY[area] = (byte) (mapRows - gridY - 1);

				for (int layer = 0; layer < 3; ++layer) {
					short tileCount;
					// A layer with no tiles keeps null grids, so any reader has to check for null
					// before indexing.
					if ((tileCount = data.readShort()) > 0) {
						layerFrames[layer][area] = new byte[blockCols][blockRows];
						layerFlips[layer][area] = new byte[blockCols][blockRows];
					}

					for (int i = 0; i < tileCount; ++i) {
						byte tile = data.readByte();
						short cell = (short) data.readUnsignedByte();
						byte col = (byte) (cell % blockCols);
						byte row = (byte) (cell / blockCols);
						// The cell index is one unsigned byte, so an area can hold only the first
						// 256 cells with tiles.
						layerFrames[layer][area][col][blockRows - row - 1] = tile;
					}

					// Flags are packed four 2-bit values to a byte.
					byte flipByteCount;
					if (tileCount % 4 == 0) {
						flipByteCount = (byte) (tileCount / 4);
					} else {
						flipByteCount = (byte) (tileCount / 4 + 1);
					}

					for (int i = 0; i < flipByteCount; ++i) {
						flipBits[i] = data.readByte();
					}

					int flipIndex = 0;
					// Flip values follow the tiles in top-to-bottom, left-to-right order of
					// non-empty cells, not in the order the tiles were read. A tile id of 0 in the
					// file takes no flip value.
					if (tileCount > 0) {
						for (int row = 0; row < blockRows; ++row) {
							for (int col = 0; col < blockCols; ++col) {
								if (layerFrames[layer][area][col][blockRows - row - 1] != 0) {
									layerFlips[layer][area][col][blockRows - row - 1] = (byte) (flipBits[flipIndex >> 2]
											>> ((flipIndex & 3) << 1) & 3);
									++flipIndex;
								}
							}
						}
					}
				}

				for (int layer = 0; layer < 3; ++layer) {
					short spawnCount;
					if ((spawnCount = data.readShort()) > 0) {
						spawnTypes[layer][area] = new byte[spawnCount];
						spawnCols[layer][area] = new byte[spawnCount];
						spawnRows[layer][area] = new byte[spawnCount];
						spawnX[layer][area] = new short[spawnCount];
						spawnY[layer][area] = new short[spawnCount];

						for (int i = 0; i < spawnCount; ++i) {
							// Type ids are stored one-based, so 0 in the file becomes -1.
							spawnTypes[layer][area][i] = (byte) (data.readByte() - 1);
							short cell = (short) data.readUnsignedByte();
							byte col = (byte) (cell % blockCols);
							byte row = (byte) (cell / blockCols);
							spawnCols[layer][area][i] = col;
							spawnRows[layer][area][i] = (byte) (blockRows - 1 - row);
							spawnX[layer][area][i] = (short) data.readByte();
							spawnY[layer][area][i] = (short) data.readByte();
							// Pixel offsets get the same 75% scaling as the tile sizes, so they
							// stay in proportion.
							spawnX[layer][area][i] = (short) (spawnX[layer][area][i] * 75 / 100);
							spawnY[layer][area][i] = (short) (spawnY[layer][area][i] * 75 / 100);
						}
					}
				}

				int[] nibble = new int[6];

				// Each byte holds two cells, a nibble each, one bit per quarter-cell.
				for (int i = 0; i < 128; ++i) {
					short packed = (short) data.readUnsignedByte();

					for (int half = 0; half < 2; ++half) {
						nibble[3 * half] = packed >> 4 * half & 15;
						// Reverse the bit order of the nibble.
						nibble[3 * half] = nibble[3 * half] >> 3 & 1 | (nibble[3 * half] >> 2 & 1) << 1 | (nibble[3 * half] >> 1 & 1) << 2
								| (nibble[3 * half] & 1) << 3;
						nibble[3 * half + 1] = (i * 2 + half) % blockCols;
						nibble[3 * half + 2] = blockRows - 1 - (i * 2 + half) / blockCols;
						for (int bit = 0; bit < 4; ++bit) {
							// Quarter 'bit' of a cell lands at row * 4 + bit, the same layout as
							// cellFlags.
							cellFlags[area][nibble[3 * half + 1]][4 * nibble[3 * half + 2] + bit] = ((nibble[3 * half] >> bit & 1) == 1);
						}
					}
				}

				short objectCount = data.readShort();
				objectTypes[area] = new byte[objectCount];
				objectX[area] = new byte[objectCount];
				objectY[area] = new byte[objectCount];
				objectFlags[area] = new byte[objectCount];
				objectState[area] = new byte[objectCount];
				cellSprites[area] = new short[objectCount][];

				for (int i = 0; i < objectCount; ++i) {
					objectTypes[area][i] = data.readByte();
					objectX[area][i] = data.readByte();
					// Object and marker rows are flipped the same way as tiles so that row 0 is at
					// the top.
					objectY[area][i] = (byte) (blockRows - 1 - data.readByte());
					objectState[area][i] = 0;
					byte spriteCount = data.readByte();
					cellSprites[area][i] = new short[spriteCount];

					for (int j = 0; j < spriteCount; ++j) {
						cellSprites[area][i][j] = data.readShort();
					}
				}

				short cellCount = data.readShort();
				cellTypes[area] = new byte[cellCount];
				cellX[area] = new byte[cellCount];
				cellY[area] = new byte[cellCount];
				tileRowsG[area] = new byte[cellCount];

				for (int i = 0; i < cellCount; ++i) {
					cellTypes[area][i] = data.readByte();
					cellX[area][i] = data.readByte();
					cellY[area][i] = (byte) (blockRows - 1 - data.readByte());
					byte extraCount = data.readByte();

					// The extra values of each marker are read only to keep the stream in step;
					// they are not kept.
					for (int j = 0; j < extraCount; ++j) {
						data.readShort();
					}
				}
			}

			// On success both references are cleared. On failure the method returns with whatever
			// arrays were filled, and no error reaches the caller.
			data.close();
			data = null;
			in = null;
			return;
		} catch (Exception ex) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception closeError) {
				}
			}

			if (data != null) {
				try {
					data.close();
					return;
				} catch (Exception closeError) {
					return;
				}
			}
		}
	}

	// Moves a pickup's y onto the first solid/empty boundary found in the probed column.
	private static void snapToLedge(int pickup) {
		// Probes one column, four tiles high, ending at the pickup's own tile, which gives 16
		// quarter rows.
		copyTileRegion(pickupX[pickup] / attackPower, pickupY[pickup] / tileHeight - 3, 1, 4);

		for (int i = 0; i < 12; ++i) {
			// Scans upward for an empty quarter sitting above a solid one. Each step of i raises y
			// by a quarter tile. If nothing is found within 12 steps, y stays as it is.
			if (!gridFlags[0][12 - i] && gridFlags[0][12 - i - 1]) {
				pickupY[pickup] -= i * (tileHeight / 4);
				return;
			}
		}
	}

	// Builds the actors and pickups of the loaded level from its cell markers.
	private static void loadLevel() {
		// frameTimer starts out equal to one tile width in fixed point.
		frameTimer = attackPower;
		actorCount = 0;
		pickupCount = 0;
		if (hardMode) {
			// In hard mode the actor count is fixed at 11 and pickups are ignored. The marker loop
			// below still runs, so the level must have no more than 10 non-player actors and no
			// pickup markers.
			actorCount = 11;
			pickupCount = 0;
		} else {
			for (int area = 0; area < layerCount; ++area) {
				for (int i = 0; i < cellTypes[area].length; ++i) {
					// Marker types below 100 are actors, type 1 being the player; 100 and above
					// are pickups whose kind is type - 100.
					if (cellTypes[area][i] < 100) {
						++actorCount;
					} else {
						++pickupCount;
					}
				}
			}
		}


		spriteKind = new byte[actorCount];
		entityFlagB = new boolean[actorCount];
		entityFlagC = new boolean[actorCount];
		unitState = new byte[actorCount];
		actorFrame = new byte[actorCount];
		spriteX = new int[actorCount];
		spriteY = new int[actorCount];
		spriteVelX = new int[actorCount];
		spriteVelY = new int[actorCount];
		unitHealth = new short[actorCount];
		actorTimer = new byte[actorCount];
		actorAnim = new byte[actorCount];
		actorAnimTime = new byte[actorCount];
		actorFlags = new short[actorCount];
		entityDead = new boolean[actorCount];
		spriteActive = new boolean[actorCount];
		entityAnimA = new byte[actorCount];
		entityAnimB = new byte[actorCount];
		// Entity 0 is always the player, whatever order the markers come in. The count above
		// includes the player's own marker, which is why there is room for it.
		spriteKind[0] = 0;
		entityFlagB[0] = false;
		entityFlagC[0] = false;
		entityDead[0] = false;
		spriteActive[0] = true;
		unitState[0] = 1;
		if (levelIndex == 5) {
			// Level 5 starts the player in state 31 instead of 1.
			unitState[0] = 31;
		}

		unitHealth[0] = (short) baseSpeeds[spriteKind[0]];
		actorTimer[0] = 0;
		actorAnim[0] = 0;
		actorAnimTime[0] = 0;

		int i;
		for (i = 1; i < actorCount; ++i) {
			entityFlagB[i] = false;
			entityFlagC[i] = false;
			entityDead[i] = false;
			spriteActive[i] = true;
			unitState[i] = 1;
		}

		pickupKind = new byte[pickupCount];
		pickupX = new int[pickupCount];
		pickupY = new int[pickupCount];
		pickupBaseX = new int[pickupCount];
		pickupFrame = new byte[pickupCount];
		pickupPhase = new byte[pickupCount];
		pickupCollected = new boolean[pickupCount];
		blockedFlags = new boolean[pickupCount];
		fallFlags = new byte[pickupCount];

		for (i = 0; i < pickupCount; ++i) {
			pickupCollected[i] = false;
			blockedFlags[i] = true;
		}

		int actor = 1;
		int pickup = 0;
		for (int area = 0; area < layerCount; ++area) {
			for (int cell = 0; cell < cellTypes[area].length; ++cell) {
				if (cellTypes[area][cell] == 1) {
					initSprite(0, area, cellX[area][cell], cellY[area][cell]);
				} else if (cellTypes[area][cell] < 100) {
					// The actor's class is the tens digit of the marker type, for example 47 gives
					// class 4.
					spriteKind[actor] = (byte) (cellTypes[area][cell] / 10);
					initSprite(actor, area, cellX[area][cell], cellY[area][cell]);
					++actor;
				} else {
					pickupKind[pickup] = (byte) (cellTypes[area][cell] - 100);
					pickupBaseX[pickup] = kindTable[pickupKind[pickup]];
					// The world position is the area's grid cell times the area size, plus the
					// cell, in fixed point. x is centred in the tile; y sits at the tile's top
					// edge.
					pickupX[pickup] = (blockOffsetX[area] * blockCols + cellX[area][cell]) * attackPower + attackPower / 2;
					pickupY[pickup] = (blockOffsetY[area] * blockRows + cellY[area][cell]) * tileHeight;
					// Only kinds 0 to 2 are unblocked and dropped onto the ledge below them.
					if (pickupKind[pickup] == 0 || pickupKind[pickup] == 1 || pickupKind[pickup] == 2) {
						blockedFlags[pickup] = false;
						snapToLedge(pickup);
					}

					++pickup;
				}
			}
		}

		// The camera snaps straight to the player so a new level does not start with a slide.
		updateCameraTarget(true);

		if (hardMode) {
			unitHealth[0] = cachedSpeed;
			// In hard mode any actor slots the markers did not fill get zero health.
			for (i = actor; i < actorCount; ++i) {
				unitHealth[i] = 0;
			}
		}
	}

	private static void initSprite(int actor, int area, int col, int row) {
		unitHealth[actor] = (short) baseSpeeds[spriteKind[actor]];
		spriteX[actor] = (blockOffsetX[area] * blockCols + col) * attackPower + attackPower / 2;
		spriteY[actor] = (blockOffsetY[area] * blockRows + row) * tileHeight;
	}

	// True if the two boxes, given as edge offsets from their origins, overlap.
	private static boolean overlapsBox(int x1, int y1, int bottom1, int top1, int right1, int left1, int x2, int y2,
									   int bottom2, int top2, int right2, int left2) {
		// Edges are offsets from each box's origin. Two boxes that only touch count as
		// overlapping, because the tests use <= and >=.
		return x1 - x2 + (left1 - right2) <= 0 && x1 - x2 + (right1 - left2) >= 0 && y1 - y2 + (bottom1 - top2) >= 0
				&& y1 - y2 + (top1 - bottom2) <= 0;
	}

	// Eases the camera toward its target, the step shrinking as it closes in.
	private static void easeCamera() {
		// Once within one step of the target the camera snaps to it and the step resets. Otherwise
		// the next step is a quarter of the remaining distance, but never less than the minimum.
		if (cameraX2 < cameraX + defaultCellWidth && cameraX2 > cameraX - defaultCellWidth) {
			cameraX2 = cameraX;
			defaultCellWidth = cellWidth;
		} else {
			if (cameraX2 > cameraX) {
				cameraX2 -= defaultCellWidth;
				defaultCellWidth = Math.max((cameraX2 - cameraX) >> 2, cellWidth);
			} else {
				cameraX2 += defaultCellWidth;
				defaultCellWidth = Math.max((-cameraX2 + cameraX) >> 2, cellWidth);
			}
		}

		if (cameraY2 < cameraY + baseSize && cameraY2 > cameraY - baseSize) {
			cameraY2 = cameraY;
			baseSize = cellHeight;
		} else {
			if (cameraY2 > cameraY) {
				cameraY2 -= baseSize;
				baseSize = Math.max((cameraY2 - cameraY) >> 2, cellHeight);
			} else {
				cameraY2 += baseSize;
				baseSize = Math.max((-cameraY2 + cameraY) >> 2, cellHeight);
			}
		}
	}

	private static void updateCamera() {
		updateCameraTarget(false);
	}

	// Eases the camera toward a point offset from the player; snap jumps straight there.
	private static void updateCameraTarget(boolean snap) {
		int baseX = spriteX[0] - frameOffsetX(sprites[spriteClass[spriteKind[0]]], actorAnim[0], actorAnimTime[0], 0);
		int baseY = spriteY[0] - frameOffsetY(sprites[spriteClass[spriteKind[0]]], actorAnim[0], actorAnimTime[0], 0);

		int targetX = baseX;
		int targetY = baseY;
		// Lifts are fixed point, 40960 = 40 << 10. States 20, 21, 34 and 35 raise this to 100 <<
		// 10 and shift the view by half a screen.
		int lift = 40960;
		if (unitState[0] == 20 || unitState[0] == 34) {
			targetX += farTopY;
			lift = 102400;
		} else if (unitState[0] == 21 || unitState[0] == 35) {
			targetX += halfOffsetB;
			lift = 102400;
		} else if ((unitState[0] & 1) == 0) {
			targetX += farLeftX;
		} else {
			targetX += leftEdge;
		}

		targetY -= lift;

		if (cameraX2 < targetX + defaultCellWidth && cameraX2 > targetX - defaultCellWidth) {
			cameraX2 = targetX;
			defaultCellWidth = cellWidth;
		} else {
			if (cameraX2 > targetX) {
				cameraX2 -= defaultCellWidth;
				defaultCellWidth = Math.max((cameraX2 - targetX) >> 2, cellWidth);
			} else {
				cameraX2 += defaultCellWidth;
				defaultCellWidth = Math.max((-cameraX2 + targetX) >> 2, cellWidth);
			}
		}

		if (cameraY2 < targetY + baseSize && cameraY2 > targetY - baseSize) {
			cameraY2 = targetY;
			baseSize = cellHeight;
		} else {
			if (cameraY2 > targetY) {
				cameraY2 -= baseSize;
				baseSize = Math.max((cameraY2 - targetY) >> 2, cellHeight);
			} else {
				cameraY2 += baseSize;
				baseSize = Math.max((-cameraY2 + targetY) >> 2, cellHeight);
			}
		}

		// If the camera falls more than a whole screen behind the target, it jumps straight there.
		if (cameraX2 > targetX + viewWidth || cameraX2 < targetX - viewWidth) {
			cameraX2 = targetX;
		}

		if (cameraY2 > targetY + viewHeight || cameraY2 < targetY - viewHeight) {
			cameraY2 = targetY;
		}

		if (snap) {
			cameraX2 = targetX;
			cameraY2 = targetY;
		}
	}

	// Puts an effect into the first free slot; types 0 and 1 fall back to 13 and 14
	// unless the ground under them is a flat edge.
	private static void addSlot(byte type, int x, int y, int timer) {
		int i;
		int row;
		if (type == 0 || type == 1) {
			// Type 0 probes three columns starting two tiles to the left, and type 1 starts at its
			// own tile. The row is taken 1/16 of a tile above y.
			i = x / attackPower + (type == 0 ? -2 : 0);
			row = (y - (tileHeight >> 4)) / (tileHeight);
			copyTileRegion(i, row, 3, 3);
			int quarter = (y - (tileHeight >> 4)) / (tileHeight >> 2) - (row << 2);
			// A flat edge needs all three columns solid at the quarter and empty at the quarter
			// just below. If that fails, type 0 becomes 13 and type 1 becomes 14.
			if (!gridFlags[0][quarter] || !gridFlags[1][quarter] || !gridFlags[2][quarter] || gridFlags[0][quarter + 1]
					|| gridFlags[1][quarter + 1] || gridFlags[2][quarter + 1]) {
				type = (byte) (type == 0 ? 13 : 14);
			}
		}

		for (i = 0; i < itemCount; ++i) {
			// If no slot is free, the effect is silently dropped.
			if (itemTypes[i] == -1) {
				itemTypes[i] = type;
				itemX[i] = x;
				bonusPoints[i] = y;
				flagBytes[i] = -1;
				itemTimers[i] = timer;
				break;
			}
		}
	}

	private static void moveSlot(byte type, int x, int y) {
		for (int i = 0; i < itemCount; ++i) {
			// Every slot holding this type is moved, not only the first one.
			if (itemTypes[i] == type) {
				itemX[i] = x;
				bonusPoints[i] = y;
			}
		}
	}

	private static void removeSlot(byte type, int x, int y) {
		for (int i = 0; i < itemCount; ++i) {
			// Only the first slot that matches on type and exact position is freed.
			if (itemTypes[i] != -1 && itemTypes[i] == type && itemX[i] == x && bonusPoints[i] == y) {
				itemTypes[i] = -1;
				break;
			}
		}
	}

	private static void addSlotAt(byte type, int x, int y) {
		// A timer of -1 marks a slot with no time limit.
		addSlot(type, x, y, -1);
	}

	// States 12 and 13 toggle between the two attack animations of the actor's frame.
	private static void setSpriteState(int actor, byte state) {
		// The animation clock restarts on every state change, even when the state does not change.
		entityFlagB[actor] = true;
		unitState[actor] = state;
		actorAnimTime[actor] = 0;
		if (state == 12 || state == 13) {
			if (actorAnim[actor] == attackFrameTable[spriteKind[actor]][actorFrame[actor]]) {
				actorAnim[actor] = levelLayoutC[spriteKind[actor]][actorFrame[actor]];
			} else {
				actorAnim[actor] = attackFrameTable[spriteKind[actor]][actorFrame[actor]];
			}
		} else {
			// For other states the animation comes from the class's table, indexed by the state
			// number.
			actorAnim[actor] = levelLayoutA[spriteKind[actor]][unitState[actor]];
		}
	}

	private static void updateActor(int unit)
	{
		// advanceFrame returns the next frame time; a result of 0 is treated below as the
		// animation having wrapped, which ends the current state.
		actorAnimTime[unit] = advanceFrame(sprites[spriteClass[spriteKind[unit]]], actorAnim[unit], actorAnimTime[unit], 0);
		if (actorAnimTime[unit] == 0)
		{
			// The animation has finished: choose the next state
			entityFlagB[unit] = false;
			// State changes below run only when advanceUnitState reports that it did not pick the
			// next state itself.
			if (!advanceUnitState(unit))
			{
				if (unitState[unit] == 13)
				{
					actorAnimTime[unit] = 0;
					// A combo state deals its hit only if the animation that just ended is the
					// attack animation for the current attack frame; otherwise the attack is
					// dropped and the unit returns to standing.
					if (actorAnim[unit] == attackFrameTable[spriteKind[unit]][actorFrame[unit]])
					{
						applyHitDamage(unit);
						// A value other than -1 here means another attack follows, so the same
						// combo state is restarted instead of going back to standing.
						if (levelLayoutC[spriteKind[unit]][actorFrame[unit]] != -1)
						{
							setSpriteState(unit, unitState[unit]);
						}
						else
						{
							unitState[unit] = 1;
							// The resting state depends on vertical velocity: rising or falling
							// units go to the matching airborne state, keeping the odd value for
							// one facing and the even value for the other.
							if (spriteVelY[unit] > 0)
								unitState[unit] = 29;
							else if (spriteVelY[unit] < 0)
								unitState[unit] = 31;
							actorTimer[unit] = -1;
						}
					}
					else
					{
						entityFlagC[unit] = false;
						unitState[unit] = 1;
						if (spriteVelY[unit] > 0)
							unitState[unit] = 29;
						else if (spriteVelY[unit] < 0)
							unitState[unit] = 31;
						actorTimer[unit] = -1;
					}
				}
				else if (unitState[unit] == 12)
				{
					actorAnimTime[unit] = 0;
					if (actorAnim[unit] == attackFrameTable[spriteKind[unit]][actorFrame[unit]])
					{
						applyHitDamage(unit);
						if (levelLayoutC[spriteKind[unit]][actorFrame[unit]] != -1)
						{
							setSpriteState(unit, unitState[unit]);
						}
						else
						{
							unitState[unit] = 0;
							if (spriteVelY[unit] > 0)
								unitState[unit] = 28;
							else if (spriteVelY[unit] < 0)
								unitState[unit] = 30;
							actorTimer[unit] = -1;
						}
					}
					else
					{
						entityFlagC[unit] = false;
						unitState[unit] = 0;
						if (spriteVelY[unit] > 0)
							unitState[unit] = 28;
						else if (spriteVelY[unit] < 0)
							unitState[unit] = 30;
						actorTimer[unit] = -1;
					}
				}
				else if (unitState[unit] == 17)
				{
					unitState[unit] = 15;
					actorTimer[unit] = 8;
				}
				else if (unitState[unit] == 16)
				{
					unitState[unit] = 14;
					actorTimer[unit] = 8;
				}
				else if (unitState[unit] == 5)
				{
					unitHealth[unit] = 0;
					unitState[unit] = 7;
				}
				else if (unitState[unit] == 4)
				{
					unitHealth[unit] = 0;
					unitState[unit] = 6;
				}
				else if (unitState[unit] == 35)
				{
					unitState[unit] = 21;
				}
				else if (unitState[unit] == 34)
				{
					unitState[unit] = 20;
				}
				else if (unitState[unit] == 11 || unitState[unit] == 10)
				{
					// Even states map to even results and odd to odd, so the low bit of the state
					// is preserved across every transition.
					unitState[unit] = (unitState[unit] & 1) == 0 ? (byte) 30 : (byte) 31;
				}
				else
				{
					unitState[unit] = (unitState[unit] & 1) == 0 ? (byte) 0 : (byte) 1;
				}
			}
			actorAnimTime[unit] = 0;
			// Combo states keep their attack animation, which setSpriteState has already chosen,
			// so the per-state table is not used for them.
			if (unitState[unit] != 12 && unitState[unit] != 13)
				actorAnim[unit] = levelLayoutA[spriteKind[unit]][unitState[unit]];
			return;
		}

		// During an attack frame marked as interactive the animation supplies no movement, because
		// moveActor zeroes the velocity for that frame.
		if ((unitState[unit] == 12 || unitState[unit] == 13) && !canInteract[spriteKind[unit]][actorFrame[unit]])
			return;

		// Apply the movement stored in the animation frame
		spriteVelX[unit] += frameOffsetX(sprites[spriteClass[spriteKind[unit]]], actorAnim[unit], actorAnimTime[unit], actorAnimTime[unit] - 1) << 10;
		// Y is subtracted because sprite frames are in screen coordinates, where Y grows downward,
		// while world Y grows upward.
		spriteVelY[unit] -= frameOffsetY(sprites[spriteClass[spriteKind[unit]]], actorAnim[unit], actorAnimTime[unit], actorAnimTime[unit] - 1) << 10;
	}

	private static void moveActor(int unit, boolean gravity)
	{
		if ((unitState[unit] == 34) || (unitState[unit] == 35))
		{
			spriteVelX[unit] = spriteVelY[unit] = 0;
			return;
		}

		// Divide the movement into several small steps so that we can easily check for collisions
		int numTimesteps = 1 + Math.max(Math.abs(spriteVelX[unit]) / attackPower, 4 * (Math.abs(spriteVelY[unit]) + Math.abs(-4608)) / tileHeight);
		// Make sure we have at least 5 timesteps for the player because we will do collision checking after each timestep.
		if (unit == 0) numTimesteps = numTimesteps < 5 ? 5 : numTimesteps;
		for (int ts=0; ts<numTimesteps; ts++)
			stepActor(unit, ts, numTimesteps, gravity);

		if (entityFlagB[unit] && unitState[unit] != 12 && unitState[unit] != 13)
			spriteVelX[unit] = spriteVelY[unit] = 0;

		if (((unitState[unit] == 12) || (unitState[unit] == 13)) && canInteract[spriteKind[unit]][actorFrame[unit]])
		{
			spriteVelX[unit] = spriteVelY[unit] = 0;
		}

		// Ground states are 0 to 3; their velocity comes only from the animation each frame, so it
		// is cleared after moving.
		if ((unitState[unit] == 2) || (unitState[unit] == 0) ||
			(unitState[unit] == 3) || (unitState[unit] == 1))
		{
			spriteVelX[unit] = spriteVelY[unit] = 0;
		}
	}

	private static void stepActor(int unit, int timestep, int numTimesteps, boolean gravity)
	{
		int spritePosXOld = spriteX[unit];
		int spritePosYOld = spriteY[unit];
		boolean stopX = false;
		boolean stopY = false;

		if (gravity == true)
			spriteVelY[unit] += -4608 / numTimesteps;

		if ((unitState[unit] == 20) || (unitState[unit] == 21))
			spriteVelX[unit] = spriteVelY[unit] = 0;

		moveActorBy(unit, spriteVelX[unit] / numTimesteps, spriteVelY[unit] / numTimesteps);

		int spritePosXNew = spriteX[unit];
		int spritePosYNew = spriteY[unit];

		boolean rebuildGrid;
		// The fast path is tried only for living, free units: on every even step for the player
		// and on the first step for other units. All other steps rebuild the collision grid.
		if (unitHealth[unit] > 0 && entityFlagB[unit] == false && ((timestep & 1) == 0 && unit == 0 || timestep == 0))
		{
			// Try the quick path check first; the collision grid is not rebuilt in this case
			rebuildGrid = false;
			if (isPathClear(unit, spritePosXOld, spritePosYOld, spritePosXNew, spritePosYNew))
				return;
		}
		else
		{
			rebuildGrid = true;
		}

		int hitLeft = hitboxX1[spriteKind[unit]], hitTop = hitboxY1[spriteKind[unit]];
		int hitRight = hitboxX2[spriteKind[unit]], hitBottom = hitboxY2[spriteKind[unit]];
		// The grid bounds are padded by one cell on every side, so the neighbour checks at gx plus
		// or minus 1 and gy plus or minus 1 stay inside the grid.
		int x1Left = (spritePosXNew - hitRight) / attackPower - 1;
		int x1Right = (spritePosXNew + hitBottom) / attackPower + 1;
		int y1Top = (spritePosYNew + hitLeft) / tileHeight + 1;
		int y1Bottom = (spritePosYNew - hitTop) / tileHeight - 1;
		int gridWidth = x1Right - x1Left + 1;
		int gridHeight = y1Top - y1Bottom + 1;

		if (rebuildGrid)
			copyTileRegion(x1Left, y1Bottom, gridWidth, gridHeight);

		if (unit == 0 && unitState[unit] != 20 && unitState[unit] != 21)
		{
			// Check if the player is colliding with any pickups
			for (int p=0; p<pickupCount; p++)
			{
				// Only pickups with a positive base value and within one view of the player are
				// tested.
				if ((pickupBaseX[p] > 0) && (Math.abs(spriteX[unit] - pickupX[p]) < viewWidth) && (Math.abs(spriteY[unit] - pickupY[p]) < viewHeight))
				{
					int pickupHeight = tileHeight / 4;
					int pickupTop = 1;
					int pickupDepth = attackPower / 8;
					int pickupWidth = attackPower / 8;
					if (overlapsBox(spriteX[unit], spriteY[unit], hitLeft, -hitTop, hitBottom, -hitRight, pickupX[p], pickupY[p], pickupHeight, -pickupTop, pickupWidth, -pickupDepth))
					{
						wakeNearbyUnit(p);
						// Solid pickups stop the unit when it comes from below or above
						if ((spritePosYOld < pickupY[p] - pickupTop - hitLeft) && blockedFlags[p])
						{
							spriteVelY[unit] = 0;
							spriteY[unit] = pickupY[p] - pickupTop - hitLeft - 1;
							stopY = true;
						}
						else if ((spritePosYOld > pickupY[p] + (pickupHeight + 1) / 2 + hitTop) && blockedFlags[p])
						{
							spriteVelY[unit] = 0;
							spriteY[unit] = pickupY[p] + pickupHeight + hitTop + 1;
							stopY = true;
						}
					}
				}
			}
		}

		// Push units out of each other
		if (unitHealth[unit] > 0 && spriteActive[unit] && gameState == 0 &&
			unitState[unit] != 20 && unitState[unit] != 21)
		{
			for (int sEntity=0; sEntity<actorCount; sEntity++)
			{
				if (unit != sEntity && unitHealth[sEntity] > 0 && spriteActive[sEntity] &&
					unitState[sEntity] != 20 && unitState[sEntity] != 21 &&
					Math.abs(spriteX[unit] - spriteX[sEntity]) < 2 * viewWidth && Math.abs(spriteY[unit] - spriteY[sEntity]) < 2 * viewHeight)
				{
					int sLeft = hitboxX1[spriteKind[sEntity]], sTop = hitboxY1[spriteKind[sEntity]];
					int sRight = hitboxX2[spriteKind[sEntity]], sBottom = hitboxY2[spriteKind[sEntity]];
					// Other units' boxes are shrunk to 30 to 60 percent, so crowded units may
					// overlap slightly before being pushed apart.
					sLeft = 3 * sLeft / 10; sRight = 6 * sRight / 10; sBottom = 6 * sBottom / 10;
					if (overlapsBox(spriteX[unit], spriteY[unit], 6 * hitLeft / 10, -hitTop, 6 * hitBottom / 10, -6 * hitRight / 10, spriteX[sEntity], spriteY[sEntity], sLeft, -sTop, sBottom, -sRight))
					{
						// Remove the Y velocity if this unit is going up
						if (spriteVelY[unit] > 0) spriteVelY[unit] = 0;
						spriteVelX[unit] = 0;
						// It's pushed out in the opposite direction from which it came
						if (spriteX[unit] < spriteX[sEntity])
							spriteX[unit] = spriteX[sEntity] - sRight - 6 * hitBottom / 10 - 1;
						else
							spriteX[unit] = spriteX[sEntity] + sBottom + 6 * hitRight / 10 + 1;
						stopX = true;

						// Push out in the Y direction too
						if (spriteY[unit] < spriteY[sEntity] - sTop - hitLeft)
						{
							if (spriteVelY[unit] > 0) spriteVelY[unit] = 0;
							spriteY[unit] = spriteY[sEntity] - sTop - hitLeft - 1;
							stopY = true;
						}
						else if (spriteY[unit] > spriteY[sEntity] + sLeft + hitTop)
						{
							if (spriteVelY[unit] > 0) spriteVelY[unit] = 0;
							spriteY[unit] = spriteY[sEntity] + sLeft + hitTop + 1;
							stopY = true;
						}
					}
				}
			}
		}

		// Check if the unit is blocked by a wall
		if ((spriteActive[unit] || unitHealth[unit] <= 0) &&
			unitState[unit] != 20 && unitState[unit] != 21)
		{
			// Check the blocking grid
			for (int gy = 3; gy < (gridHeight * 4) - 4; gy++)
			{
				for (int gx = gridWidth - 2; gx >= 1; gx--)
				{
					if (gridFlags[gx][gy])
					{
						if (spriteY[unit] != spritePosYOld)
						{
							// Landing on top of a solid cell
							if ((spriteY[unit] <= spritePosYOld) &&
									!gridFlags[gx][gy + 1] && overlapsBox(spriteX[unit], spriteY[unit], -hitTop + 1, -hitTop, hitBottom, -hitRight, (x1Left + gx) * attackPower, (y1Bottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, attackPower, 0))
							{
								spriteVelY[unit] = 0;
								// The unit is placed 2 units above the top of the cell, so the
								// next step does not count it as overlapping the same cell again.
								spriteY[unit] = ((y1Bottom * 4) + gy + 1) * tileHeight / 4 + hitTop + 2;
								stopY = true;
							}

							// Hitting the underside of a solid cell
							if ((spriteY[unit] >= spritePosYOld) &&
									!gridFlags[gx][gy - 1] && overlapsBox(spriteX[unit], spriteY[unit], hitLeft, hitLeft - 1, hitBottom, -hitRight, (x1Left + gx) * attackPower, (y1Bottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, attackPower, 0))
							{
								spriteVelY[unit] = 0;
								spriteY[unit] = (y1Bottom * 4 + gy) * tileHeight / 4 - hitLeft - 4;
							}
						}
						// Horizontal collisions with walls (AABB resolution)
						if (spriteX[unit] != spritePosXOld)
						{
							// There's a wall to the left of the sprite
							if ((spriteX[unit] <= spritePosXOld) &&
									!gridFlags[gx + 1][gy] && overlapsBox(spriteX[unit], spriteY[unit], hitLeft, -hitTop, -hitRight + 1, -hitRight, (x1Left + gx) * attackPower, (y1Bottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, attackPower, 0))
							{
								spriteVelX[unit] = 0;
								spriteX[unit] = (x1Left + gx + 1) * attackPower + hitRight + 2;
								stopX = true;
							}

							// There's a wall to the right of the sprite
							if ((spriteX[unit] >= spritePosXOld) &&
									!gridFlags[gx - 1][gy] && overlapsBox(spriteX[unit], spriteY[unit], hitLeft, -hitTop, hitBottom, hitBottom - 1, (x1Left + gx) * attackPower, (y1Bottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, attackPower, 0))
							{
								spriteVelX[unit] = 0;
								spriteX[unit] = (x1Left + gx) * attackPower - hitBottom - 2;
								stopX = true;
							}
						}
					}
				}
			}
		}

		// While actorFlags is set, states 10 and 11 keep their state regardless of any collision.
		if (actorFlags[unit] != 0)
		{
			if (unitState[unit] == 11)
				return;

			if (unitState[unit] == 10)
				return;
		}

		if (!entityFlagB[unit] && unitState[unit] != 4 && unitState[unit] != 5 &&
			unitState[unit] != 6 && unitState[unit] != 7 && unitState[unit] != 20)
		{
			if (unitState[unit] == 21)
				return;

			// If nothing is below us then we are falling
			if (stopY == false)
			{
				if (spriteVelY[unit] > 0)
					unitState[unit] = ((unitState[unit] & 1) == 0 ? (byte)0x1c : (byte)0x1d);
				else
					unitState[unit] = ((unitState[unit] & 1) == 0 ? (byte)0x1e : (byte)0x1f);
			}
			else if (unitState[unit] != 15 && unitState[unit] != 14)
			{
				// Moving horizontally, or the player was pushed sideways
				if ((spriteVelX[unit] != 0 || (stopX == true && unit == 0)))
					unitState[unit] = ((unitState[unit] & 1) == 0 ? (byte)2 : (byte)3);
				else
					unitState[unit] = ((unitState[unit] & 1) == 0 ? (byte)0 : (byte)1);
			}
		}
	}

	private static void updatePlayerTile()
	{
		/* Find out if we're on a tile with items in it */
		int whichTileX = spriteX[0] / (attackPower * blockCols);
		int whichTileY = spriteY[0] / (tileHeight * blockRows);

		int objID = -1;
		if (whichTileX >= 0 && whichTileX < gridCols &&
				whichTileY >= 0 && whichTileY < mapRows)
		{
			// The grid stores block numbers starting at 1, so 0 means an empty block and becomes
			// -1.
			objID = gridIndex[whichTileX][whichTileY] - 1;
		}

		if (objID >= 0)
		{
			int sBlock = objID;
			int hitLeft = hitboxX1[spriteKind[0]], hitTop = hitboxY1[spriteKind[0]];
			int hitRight = hitboxX2[spriteKind[0]], hitBottom = hitboxY2[spriteKind[0]];
			for (int i = 0; i < objectTypes[sBlock].length;i++)
			{
				if (overlapsBox(spriteX[0], spriteY[0], hitLeft, -hitTop, hitBottom, -hitRight,
					(blockOffsetX[sBlock] * blockCols + objectX[sBlock][i]) * attackPower,
					(blockOffsetY[sBlock] * blockRows + objectY[sBlock][i]) * tileHeight,
					tileHeight, -tileHeight, attackPower, 0))
				{
					// Objects of type 32 only trigger near the middle of their cell
					if (objectTypes[sBlock][i] != 32 ||
						(spriteX[0] > ((blockOffsetX[sBlock] * blockCols + objectX[sBlock][i]) * attackPower + (attackPower >> 2)) &&
						spriteX[0] < ((blockOffsetX[sBlock] * blockCols + objectX[sBlock][i]) * attackPower + 3 * (attackPower >> 2))))
					{
						enterTileState(sBlock, i);
					}
					// Only the first overlapping object is handled; a type 32 object that the
					// player touches off-centre still stops the search, but ends no cutscene.
					return;
				}
			}
		}
		// Otherwise, we're no longer on that tile
		endCutscene();
	}

	/* Returns whether a box overlaps any active pickup */
	private static boolean checkBoxOverlap(int x, int y, int bx1, int by1, int bx2, int by2)
	{
		int pickupHeight = tileHeight;
		int pickupDepth = attackPower / 2;
		int pickupWidth = attackPower / 2;
		for (int p=0; p<pickupCount; p++)
		{
			if (pickupBaseX[p] > 0 && overlapsBox(x, y, bx1, by1, bx2, by2, pickupX[p], pickupY[p], pickupHeight, -1, pickupWidth, -pickupDepth))
				return true;
		}

		return false;
	}

	private static void setActorState(int iUnit, byte newState, byte d)
	{
		unitState[iUnit] = newState;
		actorFrame[iUnit] = d;
		setSpriteState(iUnit, newState);
	}

	private static void applyHitDamage(int unit)
	{
		if (unitHealth[unit] <= 0) return;

		byte spriteKindUnit = spriteKind[unit];
		byte attackFrameActionUnit = actorFrame[unit];

		// The attacker's kind and frame are read before startAttack is called, so the hit uses the
		// frame that was current when the attack landed.
		startAttack(unit);

		for (int unit2=0; unit2<actorCount; unit2++)
		{
			// Ignore yourself, inactive, dead and dying units
			if (unit2 != unit && spriteActive[unit2] && unitHealth[unit2] > 0 &&
				unitState[unit2] != 4 && unitState[unit2] != 5)
			{
				int sLeft = hitboxX1[spriteKind[unit2]];
				// For units in state 20 or 21 the left extent is used as the top extent as well.
				int sTop = (unitState[unit2] != 20 && unitState[unit2] != 21 ? hitboxY1 : hitboxX1)[spriteKind[unit2]];
				int sRight = hitboxX2[spriteKind[unit2]];
				int sBottom = hitboxY2[spriteKind[unit2]];
				// If the attack box overlaps the other unit
				if (overlapsBox(spriteX[unit] >> 10, spriteY[unit] >> 10, cellLinks[spriteKindUnit][attackFrameActionUnit], -cellStates[spriteKindUnit][attackFrameActionUnit],
					(unitState[unit] == 13 ? cellCounts : cellTimers)[spriteKindUnit][attackFrameActionUnit], -(unitState[unit] == 12 ? cellCounts : cellTimers)[spriteKindUnit][attackFrameActionUnit],
					spriteX[unit2] >> 10, spriteY[unit2] >> 10, sLeft >> 10, -(sTop >> 10), sBottom >> 10, -(sRight >> 10))
					&& !attackUnit(unit, unit2))
				{
					// Deal damage
					unitHealth[unit2] -= damageTable[spriteKindUnit][attackFrameActionUnit];
					if (unitHealth[unit2] <= 0)
					{
						// Health is clamped at 0 and the dying state keeps the unit's facing bit.
						unitHealth[unit2] = 0;
						setSpriteState(unit2, (unitState[unit2] & 1) == 0 ? (byte) 4 : (byte) 5);
					}
					// Otherwise this unit is knocked back
					else if (damageTable[spriteKindUnit][attackFrameActionUnit] > 0)
					{
						setSpriteState(unit2, (unitState[unit2] & 1) == 0 ? (byte) 8 : (byte) 9);
					}
				}
			}
		}
	}

	private static void moveActorBy(int unit, int cellCountSpace, int cellTimerSpace)
	{
		spriteX[unit] += cellCountSpace;
		spriteY[unit] += cellTimerSpace;

		// The game state changes when the player falls faster than twice frameTimer or drops below
		// the map, unless the state is already 1.
		if (unit == 0 && (spriteVelY[unit] < -2 * frameTimer || spriteY[unit] < 0) && gameState != 1)
		{
			setState(29);
		}

		// Falling below the map kills the unit
		if (spriteY[unit] < 0)
		{
			unitHealth[unit] = 0;
			spriteVelX[unit] = 0;
			spriteVelY[unit] = 0;
		}
	}

	private static void drawActor(int unit, Graphics g)
	{
		int sBottom = hitboxX1[spriteKind[unit]] >> 10;

		int cx = (spriteX[unit] >> 10) + (-(hitboxX2[spriteKind[unit]] >> 10) + (hitboxY2[spriteKind[unit]] >> 10)) / 2;

		int x = (cx - cameraOffsetX);
		int y = (screenHeight - sBottom - (spriteY[unit] >> 10) + cameraOffsetY);
		SpriteSheet s = null;
		// Draw the health bar above a unit
		if (gameActive == false)
		if ((unitHealth[unit] > 0) && (unit != 0) && (spriteActive[unit]))
		{
			int hbX = x - (healthBarImage.getWidth() >> 1);
			int hbY = y - 10 - 1 - healthBarImage.getHeight();
			// The clip width scales with health over the kind's maximum value, so only that share
			// of the bar image is drawn; this divides by zero if that value is 0.
			g.setClip(hbX, 0, healthBarImage.getWidth() * unitHealth[unit] / baseSpeeds[spriteKind[unit]], screenHeight);
			g.drawImage(healthBarImage, hbX, hbY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		int frame = actorAnim[unit];
		drawFrame(s = sprites[spriteClass[spriteKind[unit]]], frame, actorAnimTime[unit], (spriteX[unit] >> 10) - cameraOffsetX - frameOffsetX(s, frame, actorAnimTime[unit], 0), screenHeight - (spriteY[unit] >> 10) + cameraOffsetY - frameOffsetY(s, frame, actorAnimTime[unit], 0), 2, g);
	}

    /**
     * Draws the item list through sheet 8. It draws only items whose type's actorFrozen flag
     * equals showFrozen, so one call per value splits items around the actor pass. Every array
     * access is guarded, so an item whose data is missing or out of range is skipped, not thrown
     * on.
     */
    private static void drawEntities(Graphics g, boolean showFrozen) {
        if (itemTypes == null || actorFrozen == null || actorKinds == null || flagBytes == null ||
            itemX == null || bonusPoints == null || sprites[8] == null ||
            sprites[8].images == null) {
            return;
        }
        // actorFrozen sets the valid type range. Types outside 0 to maxType - 1 are never drawn.
        int maxType = actorFrozen.length;
        int maxIndex = itemTypes.length;
        // itemCount may be larger than itemTypes, so the extra indices are skipped.
        for (int i = 0; i < itemCount; i++) {
            if (i >= maxIndex) {
                continue;
            }
            byte entityType = itemTypes[i];
            if (entityType >= 0 && entityType < maxType && actorFrozen[entityType] == showFrozen && entityType < actorKinds.length) {
                if (i >= flagBytes.length || i >= itemX.length || i >= bonusPoints.length) {
                } else {
                    byte actorKind = actorKinds[entityType];
                    int frameIdx = flagBytes[i];
                    // Positions are fixed point; shift to pixels relative to the camera
                    int drawX = (itemX[i] >> 10) - (cameraX2 >> 10);
                    // World y grows upward and screen y grows downward, so the height is
                    // subtracted from screenHeight. For example, y = 40 << 10 with the camera at 0
                    // gives 128 - 40 = 88.
                    int drawY = (screenHeight - (bonusPoints[i] >> 10)) + (cameraY2 >> 10);
                    if (sprites[8].animFrames != null && frameIdx >= 0 && actorKind >= 0 &&
                        actorKind < sprites[8].animFrames.length && sprites[8].animFrames[actorKind] != null) {
                        // A frame index past the end is clamped to the last frame, not wrapped.
                        // With 4 frames, index 6 draws frame 3.
                        if (frameIdx >= sprites[8].animFrames[actorKind].length) {
                            frameIdx = sprites[8].animFrames[actorKind].length - 1;
                            if (frameIdx < 0) {
                                frameIdx = 0;
                            }
                        }
                        if (sprites[8].frameOffsetX == null || sprites[8].frameOffsetY == null ||
                            actorKind >= sprites[8].frameOffsetX.length || actorKind >= sprites[8].frameOffsetY.length ||
                            sprites[8].frameOffsetX[actorKind] == null || sprites[8].frameOffsetY[actorKind] == null ||
                            frameIdx >= sprites[8].animFrames[actorKind].length ||
                            frameIdx >= sprites[8].frameOffsetX[actorKind].length ||
                            frameIdx >= sprites[8].frameOffsetY[actorKind].length) {
                        } else {
                            short frameInfo = sprites[8].animFrames[actorKind][frameIdx];
                            short offsetX = sprites[8].frameOffsetX[actorKind][frameIdx];
                            short offsetY = sprites[8].frameOffsetY[actorKind][frameIdx];
                            if (sprites[8].partImages == null ||
                                frameInfo < 0 || frameInfo >= sprites[8].partImages.length ||
                                sprites[8].partImages[frameInfo] == null ||
                                sprites[8].partX == null || sprites[8].partY == null ||
                                sprites[8].partX[frameInfo] == null || sprites[8].partY[frameInfo] == null) {
                            } else {
                                int partCount = sprites[8].partImages[frameInfo].length;
                                // A frame is drawn as several part images. Each part sits at the
                                // frame origin plus its own part offset.
                                for (int j = 0; j < partCount; j++) {
                                    if (j >= sprites[8].partImages[frameInfo].length ||
                                        j >= sprites[8].partX[frameInfo].length ||
                                        j >= sprites[8].partY[frameInfo].length) {
                                    } else {
                                        short partIndex = sprites[8].partImages[frameInfo][j];
                                        int px = drawX + sprites[8].partX[frameInfo][j] + offsetX;
                                        int py = drawY + sprites[8].partY[frameInfo][j] + offsetY;
                                        if (sprites[8].images[partIndex] != null &&
                                            partIndex >= 0 && partIndex < sprites[8].images.length) {
                                            g.drawImage(sprites[8].images[partIndex], px, py, 0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws pickups that have a positive pickupBaseX and lie in a window around the camera. The
     * test runs in fixed point before the shift to pixels. It keeps one screen to the left, two
     * screens to the right, two screens below and one screen above.
     */
    private static void drawSprites(Graphics g) {
        for (int i = 0; i < pickupCount; i++) {
            if (pickupBaseX[i] > 0 &&
                (-pickupY[i] + cameraY2) > -2 * viewHeight &&
                (-pickupY[i] + cameraY2) < viewHeight &&
                (pickupX[i] - cameraX2) > -viewWidth &&
                (pickupX[i] - cameraX2) < 2 * viewWidth) {
                // patternIds maps a pickup kind to the sprite sheet that draws it.
                drawFrame(sprites[patternIds[pickupKind[i]]], pickupFrame[i], pickupPhase[i],
                        (pickupX[i] >> 10) - cameraOffsetX,
                        (screenHeight - (pickupY[i] >> 10)) + cameraOffsetY, 2, g);
            }
        }
    }

    /**
     * Draws the screen for the current gameState. States 0, 7 and 8 draw the world. State 1 draws
     * a scene, state 9 draws the loading screen, and any other state is passed to paintState.
     */
    private static void renderScreen(Graphics g) {
        // The pixel camera offsets must be set before any draw method runs, because the tile,
        // sprite and pickup passes read them.
        cameraOffsetX = cameraX2 >> 10;
        cameraOffsetY = cameraY2 >> 10;
        if (gameState == 0) {
            paintBackdrop(g);
            drawWorld(g);
            paintHud(g);
        } else if (gameState == 1) {
            paintScene(g);
        } else if (gameState == 7) {
            paintBackdrop(g);
            drawWorld(g);
            g.setColor(0, 0, 0);
            // State 7 closes black bands from the top and bottom. Each band is fadeProgress *
            // screenHeight / (lives * 2) high, plus a small overlap. With lives 3 and fadeProgress
            // 3 at height 128, each band is 384 / 6 = 64, so the two bands meet and cover the
            // screen. With lives 0 the division throws ArithmeticException.
            g.fillRect(0, 0, screenWidth, 1 + ((fadeProgress * screenHeight) / (lives * 2)));
            g.fillRect(0, (screenHeight - 1) - ((fadeProgress * screenHeight) / (lives * 2)), screenWidth, 3 + ((fadeProgress * screenHeight) / (lives * 2)));
        } else if (gameState == 8) {
            paintBackdrop(g);
            drawWorld(g);
            g.setColor(0, 0, 0);
            // State 8 runs the band formula on lives - fadeProgress. The bands open as
            // fadeProgress rises, the reverse of state 7.
            g.fillRect(0, 0, screenWidth, 1 + (((lives - fadeProgress) * screenHeight) / (lives * 2)));
            g.fillRect(0, (screenHeight - 1) - (((lives - fadeProgress) * screenHeight) / (lives * 2)), screenWidth, 3 + (((lives - fadeProgress) * screenHeight) / (lives * 2)));
        } else if (gameState == 9) {
            // Everything drawn in this branch before the black fill is covered by the fill. Only
            // the progress bar and the text after it remain visible.
            if (bonusCount == stageCount2 - 1 && sprites != null) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null && sprites[i].images != null) {
                        for (int j = 0; j < sprites[i].images.length; j++) {
                            if (sprites[i].images[j] != null) {
                                g.drawImage(sprites[i].images[j], 0, 0, 0);
                            }
                        }
                    }
                }
            }
            if (bonusCount == stageCount2) {
                for (int i2 = 0; i2 < 20; i2++) {
                    paintBackdrop(g);
                    drawWorld(g);
                    paintHud(g);
                }
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            GameCanvas.drawProgressBar(g, bonusCount, stageCount2);
            // While loading is under way, the lines of text table 73 are stacked up from the
            // bottom, centred horizontally. The last line is followed by the growing dots string.
            if (bonusCount < stageCount2) {
                int logoLines = TextManager.textLines[73].length;
                int i3 = 0;
                while (i3 < logoLines - 1) {
                    TextManager.drawTextLine(73, i3, (screenWidth - TextManager.getLineWidth(73, i3)) / 2, (screenHeight - ((logoLines - i3) - 1) * 2) - ((1 + (logoLines - i3)) * TextManager.getLineHeight(73)), g, 0);
                    i3++;
                }
                TextManager.drawTextWithSuffix(73, i3, GameCanvas.loadingDots.toString(), (screenWidth - TextManager.getLineWidth(73, i3)) / 2, screenHeight - (2 * TextManager.getLineHeight(73)), 0, 0, g, 0);
                // One dot is added each time this state is painted. At six characters the dots are
                // cleared, so the count cycles.
                GameCanvas.loadingDots.append(".");
                if (GameCanvas.loadingDots.length() == 6) {
                    GameCanvas.loadingDots.delete(0, 10);
                }
            } else {
                // When loading is complete, text block 74 is drawn centred on the screen's
                // horizontal midpoint.
                int i4 = TextManager.textLines[74].length;
                TextManager.drawTextBlock(74, screenWidth >> 1, (screenHeight - ((i4 - 1) * 2)) - ((1 + i4) * TextManager.getLineHeight(74)), 0, 0, screenHeight, g, 1, 2);
            }
        } else {
            paintState(g);
        }
    }

    /**
     * Draws one tile layer over a tile rectangle given in tile units. Each tile is found through
     * its block. gridIndex holds the block number plus 1, and 0 means an empty block. layerFrames
     * holds the tile's animation number plus 1, and 0 means no tile.
     */
    private static void drawTileLayer(Graphics g, int layer, int xStart, int yStart, int width, int height) {
        // Vertical nudge unit of a quarter tile height. With collisionWidth 16 the step is 4
        // pixels per layerFlips unit.
        int heightStep = collisionWidth >> 2;
        int xEnd = xStart + width;
        int yEnd = yStart + height;
        for (int y = yStart; y < yEnd; y++) {
            // Splits the tile coordinate into a block index and a position inside the block. With
            // blockRows 8, row 19 is block 2, row 3.
            int blockRowIndex = y / blockRows;
            int yInBlock = y - (blockRowIndex * blockRows);
            for (int x2 = xStart; x2 < xEnd; x2++) {
                int blockColIndex = x2 / blockCols;
                int blockType = gridIndex[blockColIndex][blockRowIndex] - 1;
                if (blockType != -1 &&
                    layerFrames[layer][blockType] != null &&
                    layerFrames[layer][blockType][x2 - (blockColIndex * blockCols)][yInBlock] != 0) {
                    int tileFrame = layerFrames[layer][blockType][x2 - (blockColIndex * blockCols)][yInBlock] - 1;
                    int frameIdx = animFrame;
                    int drawX = (x2 * currentUnit) - cameraOffsetX;
                    // Row y + 1 is used because world rows count upward from the bottom. The
                    // tile's top edge is therefore one row higher than its index.
                    int drawY = (screenHeight - (((y + 1) * collisionWidth) - cameraOffsetY)) + (layerFlips[layer][blockType][x2 - (blockColIndex * blockCols)][yInBlock] * heightStep);
                    int maxFrameIdx = sprites[0].animFrames[tileFrame].length;
                    if (frameIdx >= maxFrameIdx) {
                        // Animations of different lengths share animFrame. Each wraps by its own
                        // length: frame 5 of a 4-frame tile draws frame 1.
                        frameIdx %= maxFrameIdx;
                    }
                    short frame = sprites[0].animFrames[tileFrame][frameIdx];
                    int frameDrawX = drawX + sprites[0].frameOffsetX[tileFrame][frameIdx];
                    int frameDrawY = drawY + sprites[0].frameOffsetY[tileFrame][frameIdx];
                    // Skip frames entirely off screen, then cull each part
                    if (frameDrawX + sprites[0].frameRight[frame] - screenWidth <= 0 &&
                        frameDrawX + sprites[0].frameLeft[frame] >= 0 &&
                        frameDrawY + sprites[0].frameBottom[frame] - screenHeight <= 0 &&
                        frameDrawY + sprites[0].frameTop[frame] >= 0) {
                        int partCount = sprites[0].partImages[frame].length;
                        for (int j = 0; j < partCount; j++) {
                            short partImg = sprites[0].partImages[frame][j];
                            int px = frameDrawX + sprites[0].partX[frame][j];
                            int py = frameDrawY + sprites[0].partY[frame][j];
                            if (px - screenWidth <= 0 &&
                                px + sprites[0].widths[partImg] >= 0 &&
                                py - screenHeight <= 0 &&
                                py + sprites[0].heights[partImg] >= 0) {
                                g.drawImage(sprites[0].images[partImg], px, py, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the actors. The frozen pass draws nothing. Actor 0 is always drawn. Other actors are
     * drawn if they have health or are in states 4 to 7, and their doubled hitbox values overlap
     * the view in fixed point.
     */
    private static void drawEntityLayer(Graphics g, boolean isFrozenPass) {
        if (isFrozenPass) {
            return;
        }
        drawActor(0, g);
        for (int i = 1; i < actorCount; i++) {
            if ((unitHealth[i] > 0 ||
                 unitState[i] == 6 ||
                 unitState[i] == 7 ||
                 unitState[i] == 4 ||
                 unitState[i] == 5) &&
                spriteY[i] - cameraY2 - (2 * hitboxY1[spriteKind[i]]) < viewHeight &&
                (spriteY[i] - cameraY2) + (2 * hitboxX1[spriteKind[i]]) > 0 &&
                (spriteX[i] - cameraX2) + (2 * hitboxY2[spriteKind[i]]) > 0 &&
                (spriteX[i] - cameraX2) - (2 * hitboxX2[spriteKind[i]]) < viewWidth) {
                drawActor(i, g);
            }
        }
    }

    private static void drawWorld(Graphics g) {
        // Visible tile range in tile units, derived from the camera and the tile sheet's overhang
        // margins. It is then clamped to the map so the layer loops stay inside gridIndex.
        int firstCol = (cameraOffsetX - sprites[0].offsetLeft) / currentUnit;
        int firstRow = (cameraOffsetY - sprites[0].offsetTop) / collisionWidth;
        int lastCol = (((cameraOffsetX + screenWidth) - sprites[0].offsetRight) + 0) / currentUnit;
        int lastRow = ((((cameraOffsetY + screenHeight) - sprites[0].offsetBottom) + collisionWidth) + 0) / collisionWidth;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastCol >= gridCols * blockCols) {
            lastCol = (gridCols * blockCols) - 1;
        }
        if (lastRow >= mapRows * blockRows) {
            lastRow = (mapRows * blockRows) - 1;
        }
        int visibleCols = (lastCol - firstCol) + 1;
        int visibleRows = (lastRow - firstRow) + 1;
        // Block range for the spawned sprites, with margins of one screen on the left, two on the
        // right and two below. This lets sprites placed inside nearby off-screen blocks still
        // reach the view.
        int firstBlockCol = ((cameraOffsetX - screenWidth) + 0) / (currentUnit * blockCols);
        int firstBlockRow = ((cameraOffsetY - (2 * screenHeight)) + 0) / (collisionWidth * blockRows);
        int lastBlockCol = ((cameraOffsetX + (2 * screenWidth)) + 0) / (currentUnit * blockCols);
        int lastBlockRow = ((cameraOffsetY + screenHeight) + 0) / (collisionWidth * blockRows);
        if (firstBlockCol < 0) {
            firstBlockCol = 0;
        }
        if (firstBlockRow < 0) {
            firstBlockRow = 0;
        }
        if (lastBlockCol >= gridCols) {
            lastBlockCol = gridCols - 1;
        }
        if (lastBlockRow >= mapRows) {
            lastBlockRow = mapRows - 1;
        }
        int visibleBlockCols = (lastBlockCol - firstBlockCol) + 1;
        int visibleBlockRows = (lastBlockRow - firstBlockRow) + 1;
        // The draw order sets the depth, back to front. First come tiles 0 and sprites 0, then
        // tiles 1, then pickups and frozen items. Actors and the other items follow, then sprites
        // 1, and last tiles 2 and sprites 2. Reordering these calls changes what covers what.
        drawEntityLayer(g, true);
        drawTileLayer(g, 0, firstCol, firstRow, visibleCols, visibleRows);
        drawSpriteLayer(g, 0, firstBlockCol, firstBlockRow, visibleBlockCols, visibleBlockRows);
        drawTileLayer(g, 1, firstCol, firstRow, visibleCols, visibleRows);
        drawSprites(g);
        drawEntities(g, true);
        drawEntityLayer(g, false);
        drawEntities(g, false);
        drawSpriteLayer(g, 1, firstBlockCol, firstBlockRow, visibleBlockCols, visibleBlockRows);
        drawTileLayer(g, 2, firstCol, firstRow, visibleCols, visibleRows);
        drawSpriteLayer(g, 2, firstBlockCol, firstBlockRow, visibleBlockCols, visibleBlockRows);
    }

    /**
     * Draws the sprites placed inside each block of one layer. Each position is the block origin
     * plus the sprite's cell times the tile size plus its pixel offset.
     */
    private static void drawSpriteLayer(Graphics g, int layer, int xStart, int yStart, int width, int height) {
        for (int y = yStart; y < yStart + height; y++) {
            // Columns are walked right to left, so blocks further left are drawn later and appear
            // on top.
            for (int x = xStart + width; x-- > xStart; ) {
                int blockIndex = gridIndex[x][y] - 1;
                if (blockIndex != -1 &&
                    layerFrames[layer][blockIndex] != null &&
                    spawnTypes[layer][blockIndex] != null) {
                    int spriteCount = spawnTypes[layer][blockIndex].length;
                    // The block origin in pixels is its offset in blocks times the block size in
                    // tiles times the tile size.
                    int blockX = blockOffsetX[blockIndex] * blockCols * currentUnit;
                    int blockY = blockOffsetY[blockIndex] * blockRows * collisionWidth;
                    for (int i = 0; i < spriteCount; i++) {
                        int drawX = (blockX + (spawnCols[layer][blockIndex][i] * currentUnit)) + spawnX[layer][blockIndex][i];
                        // As with tiles, the y axis is flipped. The spawn cell is counted from the
                        // bottom and spawnY raises the sprite.
                        int drawY = ((blockY + ((spawnRows[layer][blockIndex][i] + 1) * collisionWidth)) - spawnY[layer][blockIndex][i]) - cameraOffsetY;
                        drawFrame(sprites[0], spawnTypes[layer][blockIndex][i], animFrame, drawX - cameraOffsetX, screenHeight - drawY, 2, g);
                    }
                }
            }
        }
    }

    /**
     * Releases the loaded map: grid, layers, spawns, actors, pickups and cell data. Inner arrays
     * are cleared before the outer ones, then System.gc is called to free them before the next
     * load. The draw passes read these arrays and must not run until they are loaded again.
     * itemTypes, itemX, bonusPoints, flagBytes, actorKinds, actorFrozen, patternIds and sprites
     * are left unchanged.
     */
    private static void clearMapData() {
        if (gridIndex != null) {
            for (int i = 0; i < gridIndex.length; i++) {
                gridIndex[i] = null;
            }
            gridIndex = null;
        }
        blockOffsetX = null;
        blockOffsetY = null;
        if (cellFlags != null) {
            for (int i2 = 0; i2 < cellFlags.length; i2++) {
                if (cellFlags[i2] != null) {
                    for (int j = 0; j < cellFlags[i2].length; j++) {
                        cellFlags[i2][j] = null;
                    }
                    cellFlags[i2] = null;
                }
            }
            cellFlags = null;
        }
        if (layerFrames != null) {
            for (int i3 = 0; i3 < layerFrames.length; i3++) {
                if (layerFrames[i3] != null) {
                    for (int j2 = 0; j2 < layerFrames[i3].length; j2++) {
                        if (layerFrames[i3][j2] != null) {
                            for (int k = 0; k < layerFrames[i3][j2].length; k++) {
                                layerFrames[i3][j2][k] = null;
                            }
                            layerFrames[i3][j2] = null;
                        }
                    }
                    layerFrames[i3] = null;
                }
            }
            layerFrames = null;
        }
        if (layerFlips != null) {
            for (int i4 = 0; i4 < layerFlips.length; i4++) {
                if (layerFlips[i4] != null) {
                    for (int j3 = 0; j3 < layerFlips[i4].length; j3++) {
                        if (layerFlips[i4][j3] != null) {
                            for (int k2 = 0; k2 < layerFlips[i4][j3].length; k2++) {
                                layerFlips[i4][j3][k2] = null;
                            }
                            layerFlips[i4][j3] = null;
                        }
                    }
                    layerFlips[i4] = null;
                }
            }
            layerFlips = null;
        }
        if (spawnTypes != null) {
            for (int i5 = 0; i5 < spawnTypes.length; i5++) {
                if (spawnTypes[i5] != null) {
                    for (int j4 = 0; j4 < spawnTypes[i5].length; j4++) {
                        spawnTypes[i5][j4] = null;
                    }
                    spawnTypes[i5] = null;
                }
            }
            spawnTypes = null;
        }
        if (spawnCols != null) {
            for (int i6 = 0; i6 < spawnCols.length; i6++) {
                if (spawnCols[i6] != null) {
                    for (int j5 = 0; j5 < spawnCols[i6].length; j5++) {
                        spawnCols[i6][j5] = null;
                    }
                    spawnCols[i6] = null;
                }
            }
            spawnCols = null;
        }
        if (spawnRows != null) {
            for (int i7 = 0; i7 < spawnRows.length; i7++) {
                if (spawnRows[i7] != null) {
                    for (int j6 = 0; j6 < spawnRows[i7].length; j6++) {
                        spawnRows[i7][j6] = null;
                    }
                    spawnRows[i7] = null;
                }
            }
            spawnRows = null;
        }
        if (spawnX != null) {
            for (int i8 = 0; i8 < spawnX.length; i8++) {
                if (spawnX[i8] != null) {
                    for (int j7 = 0; j7 < spawnX[i8].length; j7++) {
                        spawnX[i8][j7] = null;
                    }
                    spawnX[i8] = null;
                }
            }
            spawnX = null;
        }
        if (spawnY != null) {
            for (int i9 = 0; i9 < spawnY.length; i9++) {
                if (spawnY[i9] != null) {
                    for (int j8 = 0; j8 < spawnY[i9].length; j8++) {
                        spawnY[i9][j8] = null;
                    }
                    spawnY[i9] = null;
                }
            }
            spawnY = null;
        }
        spriteKind = null;
        spriteActive = null;
        entityFlagB = null;
        entityFlagC = null;
        unitState = null;
        actorFrame = null;
        spriteX = null;
        spriteY = null;
        spriteVelX = null;
        spriteVelY = null;
        unitHealth = null;
        actorTimer = null;
        actorAnim = null;
        actorAnimTime = null;
        actorFlags = null;
        entityDead = null;
        entityAnimA = null;
        entityAnimB = null;
        pickupKind = null;
        pickupX = null;
        pickupY = null;
        pickupBaseX = null;
        pickupFrame = null;
        pickupPhase = null;
        pickupCollected = null;
        blockedFlags = null;
        fallFlags = null;
        if (objectTypes != null) {
            for (int i10 = 0; i10 < objectTypes.length; i10++) {
                objectTypes[i10] = null;
            }
            objectTypes = null;
        }
        if (objectFlags != null) {
            for (int i11 = 0; i11 < objectFlags.length; i11++) {
                objectFlags[i11] = null;
            }
            objectFlags = null;
        }
        if (objectX != null) {
            for (int i12 = 0; i12 < objectX.length; i12++) {
                objectX[i12] = null;
            }
            objectX = null;
        }
        if (objectY != null) {
            for (int i13 = 0; i13 < objectY.length; i13++) {
                objectY[i13] = null;
            }
            objectY = null;
        }
        if (objectState != null) {
            for (int i14 = 0; i14 < objectState.length; i14++) {
                objectState[i14] = null;
            }
            objectState = null;
        }
        if (cellSprites != null) {
            for (int i15 = 0; i15 < cellSprites.length; i15++) {
                if (cellSprites[i15] != null) {
                    for (int j9 = 0; j9 < cellSprites[i15].length; j9++) {
                        cellSprites[i15][j9] = null;
                    }
                    cellSprites[i15] = null;
                }
            }
            cellSprites = null;
        }
        if (cellTypes != null) {
            for (int i16 = 0; i16 < cellTypes.length; i16++) {
                cellTypes[i16] = null;
            }
            cellTypes = null;
        }
        if (tileRowsG != null) {
            for (int i17 = 0; i17 < tileRowsG.length; i17++) {
                tileRowsG[i17] = null;
            }
            tileRowsG = null;
        }
        if (cellX != null) {
            for (int i18 = 0; i18 < cellX.length; i18++) {
                cellX[i18] = null;
            }
            cellX = null;
        }
        if (cellY != null) {
            for (int i19 = 0; i19 < cellY.length; i19++) {
                cellY[i19] = null;
            }
            cellY = null;
        }
        System.gc();
    }

    // Game initialization
    public static void startFinalGame()
    {
        hardMode       = true;
        levelIndex2    = 1;
        phase          = 0;

        bonusTimer     = 0;
        clearLineCopy();
    }

    public static void dispatchCommand(int command)
    {

        if(command == 0)
        {
            createHealthBarImage();
        }
        else  if(command == 1)
        {
            loadTables(midlet);
            initPanels();
        }
        else
        {
            // Commands 2 and up pick an animation set, starting from index 0.
            initAnimations(command - 2);
        }

    }


    private static void initPanels()
    {
        panelX = new short[2];
        panelY = new short[2];
        panelWidth = new short[2];
        panelHeight = new short[2];
        sliderRightX = new short[2];
        panelViewHeight = new short[2];
        panelTextX = new short[2];
        panelScrollY = new short[2];
        // Both panels start just right of the width of image linkFrom[3] in sprite sheet 7, so
        // that sheet must already be loaded.
        panelX[0] = (short)(1 + sprites[7].widths[GameCanvas.linkFrom[3]]);
        panelY[0] = (short)(baseSize - 40 + 2);
        panelWidth[0] = (short)screenWidth;
        panelHeight[0] = 36;
        sliderRightX[0] = (short)(screenWidth - panelX[0] - 1);
        panelViewHeight[0] = 32;
        panelTextX[0] = 0;
        panelScrollY[0] = 4;
        panelX[1] = (short)(1 + sprites[7].widths[GameCanvas.linkFrom[3]]);
        panelY[1] = 7;
        panelWidth[1] = (short)screenWidth;
        // The tall panel is centred vertically with a 7-pixel margin above and below. With
        // baseSize 128 this gives 114.
        panelHeight[1] = (short)(baseSize - 2 * panelY[1]);
        sliderRightX[1] = (short)(screenWidth - panelX[1] - 6);
        panelViewHeight[1] = (short)(baseSize - 2 * panelY[1]);
        panelTextX[1] = 0;
        panelScrollY[1] = 0;
        pageGroup = 0;
        cursorRow = 0;
        cursorCol = 0;
        placeSliderSprites();
    }

    public static void placeSliderSprites()
    {
        TextManager.wrapText(73, 9 * screenWidth / 10, true);
        TextManager.wrapText(74, 9 * screenWidth / 10, true);

        // Only the two fixed texts are prepared when no patterns are loaded. Entries of -1 mark
        // empty cells.
        if(cellPatterns == null)
        {return;}

        for(int group = 0; group < cellPatterns.length; ++group)
        {
            if(cellPatterns[group] != null)
            {
                for(int row = 0; row < cellPatterns[group].length; ++row)
                {
                    if(cellPatterns[group][row] != null)
                    {
                        for(int cell = 0; cell < cellPatterns[group][row].length; ++cell)
                        {
                            if(cellPatterns[group][row][cell] != -1)
                            {
                                TextManager.wrapText(cellPatterns[group][row][cell], sliderRightX[0], true);
                            }
                        }
                    }
                }
            }
        }

        cursorCol = 0;
        bossPhase = 0;
        cursorTick = 0;
    }

    // Save / Load
    public static void saveState(DataOutputStream stream)
    {
        try
        {
            stream.writeBoolean(musicOn);
            stream.write(highestStage);
            stream.write(lastStage);

            // The record layout is fixed. It is a boolean, two bytes, then 9 bytes for each of the
            // 12 stages, then the rank count followed by a UTF name and an int for each rank.
            // loadState must read the same fields in the same order.
            for(int stage = 0; stage < 12; ++stage)
            {
                stream.write(stageFaces[stage]);
                stream.write(stageVariants[stage]);
                stream.write(stageRgb[stage], 0, 3);
                stream.write(stageExtra[stage], 0, 4);
            }

            stream.write(matchComboC);

            for(int rank = 0; rank < matchComboC; ++rank)
            {
                DataOutputStream out;
                String name;
                // A null label is written as an empty name so the record layout stays fixed.
                if (labels[rank] == null)
                {
                    out = stream;
                    name = "";
                }
                else
                {
                    out = stream;
                    name = labels[rank].toString();
                }

                out.writeUTF(name);
                stream.writeInt(playerScores[rank]);
            }
        }
        catch(Exception ex)
        {
        }

    }

    public static void loadState(DataInputStream stream)
    {
        try
        {
            musicOn = stream.readBoolean();
            highestStage = stream.readByte();
            lastStage = stream.readByte();

            for(int stage = 0; stage < 12; ++stage)
            {
                stageFaces[stage] = stream.readByte();
                stageVariants[stage] = stream.readByte();
                stageRgb[stage][0] = stream.readByte();
                stageRgb[stage][1] = stream.readByte();
                stageRgb[stage][2] = stream.readByte();
                stageExtra[stage][0] = stream.readByte();
                stageExtra[stage][1] = stream.readByte();
                stageExtra[stage][2] = stream.readByte();
                stageExtra[stage][3] = stream.readByte();
            }

            // The rank arrays are reallocated to match the stored count, so the count in the save
            // decides their size.
            matchComboC = stream.readByte();
            labels = new StringBuffer[matchComboC];
            playerScores = new int[matchComboC];

            for(int rank = 0; rank < matchComboC; ++rank)
            {
                labels[rank] = new StringBuffer();
                labels[rank].append(stream.readUTF());
                playerScores[rank] = stream.readInt();
            }
        }
        catch(Exception ex)
        {
        }

    }

    // Combo checks
    private static boolean checkComboType(int kind)
    {
        // Kinds other than KIND_E, KIND_D and KIND_F never match and leave every factor unchanged.
        if(kind == KIND_E)
        {
            return matchComboA();
        }
        else if(kind == KIND_D)
        {
            return matchComboB();
        }
        else
        {
            return kind == KIND_F ? matchComboC() : false;
        }
    }

    private static boolean matchComboA()
    {
        // Combo A only reads slots first and third. With weights 1 and 4 the sum equals KIND_E (5)
        // exactly when both slots hold 1, e.g. 1*1 + 1*4 = 5.
        if(cardSlots[slotFirst] * weightA + cardSlots[slotThird] * weightC == KIND_E)
        {
            // The bonus is added on every successful call, so calling this twice for the same
            // layout stacks the bonus.
            attackFactor += bonusA;
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean matchComboB()
    {
        // Combo B only reads slots first and second. With weights 1 and 2 the sum equals KIND_D
        // (3) when both slots hold 1, e.g. 1*1 + 1*2 = 3.
        if(cardSlots[slotFirst] * weightA + cardSlots[slotSecond] * weightB == KIND_D)
        {
            attackFactor2 += bonusB;
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean matchComboC()
    {
        // Combo C only reads slots second and third. With weights 2 and 4 the sum equals KIND_F
        // (6) when both slots hold 1, e.g. 1*2 + 1*4 = 6. Changing a weight or a KIND value
        // changes which card layouts count.
        if(cardSlots[slotSecond] * weightB + cardSlots[slotThird] * weightC == KIND_F)
        {
            damageFactor += bonusC;
            return true;
        }
        else
        {
            return false;
        }
    }

    // Navigation helpers
    public static void beginStage(int stage, boolean resume)
    {
        // resume true sets continueFlag to 0 and reuses lastStage. resume false sets it to 1 and
        // uses the given stage.
        continueFlag = (byte)(resume ? 0 : 1);
        int target;
        if (continueFlag == 0)
        {
            // With no valid saved stage, meaning below 0 or at 12 and above, a resume ends the
            // game instead of entering a stage.
            if(lastStage < 0 || lastStage >= 12)
            {
                finishGame();
                return;
            }

            target = lastStage;
        }
        else
        {
            target = stage;
        }

        enterStage(target);
    }

    public static void clearLineCopy()
    {
        continueFlag = 0;
        lineCopy[0] = 0;
        lineCopy[1] = 0;
        lineCopy[2] = 0;
        // a new run starts without the card bonus of the last one
        attackFactor = 100;
        attackFactor2 = 100;
        damageFactor = 100;
        setScreen(10);
    }

    private static void commitSelection(int stage)
    {
        // lineCopy and the stored stage data are only updated when continueFlag is 0.
        if(continueFlag == 0)
        {
            lineCopy[0] = cardSlots[0];
            lineCopy[1] = cardSlots[1];
            lineCopy[2] = cardSlots[2];
            storeStage(stage);
        }
        if (hardMode) { cachedSpeed = unitHealth[0]; }
        setScreen(7);
    }

    private static void restartLevel()
    {
        unitHealth[0] = 0;
        setScreen(7);
    }

    private static void finishGame()
    {
        setScreen(-1);
        GameCanvas.currentSection = 12;

        // 하드 모드 점수가 랭킹에 들면 이름 입력 화면으로
        if (hardMode && bonusTimer > playerScores[matchComboC - 1])
        {
            GameCanvas.currentSection = 17;
            GameCanvas.objectScrollOffset[GameCanvas.currentSection] = 0;
            GameCanvas.nameInput.delete(0, 100);
            GameCanvas.nameInput.append(GameCanvas.playerName.toString());
            GameCanvas.cursorPos = GameCanvas.nameInput.length();
            GameCanvas.maxNameLength = 6;
            insertSlot = matchComboC;

            // The scan runs from the bottom up and keeps overwriting insertSlot, so it ends on the
            // highest rank the score beats.
            for (int i = matchComboC - 1; i >= 0; i--)
            {
                if (bonusTimer > playerScores[i]) insertSlot = i;
            }
            // Entries below insertSlot shift down one place and the last one is dropped. The label
            // at insertSlot keeps its old text until the name entry replaces it.
            for (int i = matchComboC - 1; i > insertSlot; i--) {
                labels[i].delete(0, 100);
                labels[i].append(labels[i - 1].toString());
                playerScores[i] =  playerScores[i - 1];
            }


           playerScores[insertSlot] = bonusTimer;
        }

        GameCanvas.state = 0;
        GameCanvas.playTrack(0);
    }

    // Stage data
    private static void storeStage(int face)
    {
        // Hard-mode runs never overwrite the saved per-stage progress.
        if (!hardMode) { // 하드 모드 아닐 때만
        stageFaces[face] = currentFace;
        stageVariants[face] = currentVariant;
        stageRgb[face][0] = lineCopy[0];
        stageRgb[face][1] = lineCopy[1];
        stageRgb[face][2] = lineCopy[2];
        stageExtra[face][0] = currentExtra[0];
        stageExtra[face][1] = currentExtra[1];
        stageExtra[face][2] = currentExtra[2];
        stageExtra[face][3] = currentExtra[3];
        }
    }

    private static void loadStage(int face)
    {
        if(hardMode)
        {
            // In hard mode the saved per-stage data is never read back. The line and extra data
            // are only zeroed when both levelIndex2 and phase are 0.
            if (levelIndex2 * 4 + phase == 0)
            {
            currentFace = emptyType;
            currentVariant = 0;
            lineCopy[0] = 0;
            lineCopy[1] = 0;
            lineCopy[2] = 0;
            currentExtra[0] = 0;
            currentExtra[1] = 0;
            currentExtra[2] = 0;
            currentExtra[3] = 0;
            }
        }


        else
        {

            if(continueFlag == 0)
            {
                // highestStage only ever increases. lastStage and the save are only updated
                // on a fresh entry, not on a resume.
                if (highestStage < face)
                {
                    highestStage = (byte)face;
                }

                lastStage = (byte)face;
                GameCanvas.saveGame();
            }

            if(face == 0)
            {
                currentFace = emptyType;
                currentVariant = 0;
                lineCopy[0] = 0;
                lineCopy[1] = 0;
                lineCopy[2] = 0;
                currentExtra[0] = 0;
                currentExtra[1] = 0;
                currentExtra[2] = 0;
                currentExtra[3] = 0;
            }
            else
            {
                // Face N starts from what was stored for face N-1, so the stage arrays must hold
                // at least face entries. Face 0 always starts from zeros.
                currentFace = stageFaces[face - 1];
                currentVariant = stageVariants[face - 1];
                lineCopy[0] = stageRgb[face - 1][0];
                lineCopy[1] = stageRgb[face - 1][1];
                lineCopy[2] = stageRgb[face - 1][2];
                currentExtra[0] = stageExtra[face - 1][0];
                currentExtra[1] = stageExtra[face - 1][1];
                currentExtra[2] = stageExtra[face - 1][2];
                currentExtra[3] = stageExtra[face - 1][3];
            }
        }
    }

    private static void enterStage(int stage)
    {
        // Outside hard mode, stages 6 and above go to screen 11 instead of entering play.
        if(stage >= 6 && !hardMode)
        {
            setScreen(11);
        }
        else
        {

            if (hardMode)
            {
                // 103: 마지막 스테이지 클리어
                if (stage == 103)
                {
                    // +1 레벨
                    levelIndex2++;
                    stage = 100;
                    // 스테이지는 1로 복귀
                    phase = 1;
                }
                else
                {
                    // Every other hard-mode entry advances the phase by one, so stages 100 to 102
                    // map to phases 1 to 3 when entered in order.
                    phase = (byte)(phase + 1);
                }
                if (phase == 1) {cachedSpeed = (short)baseSpeeds[ 0];}

                // The round length in ticks grows by 5*15 = 75 per stage across levels, three stages
                // per level. For example, level 1 stage 1 gives (15+0)*15 = 225, and level 2 stage
                // 1 gives (15+5*3)*15 = 450.
                energyMax = (15+5*((levelIndex2-1)*3+(phase-1)))*15;

                energyUsed = 0;
                elapsed = 0;

                // The kill quota grows by 2 per stage across levels, with three stages per level.
                // Level 1 stage 1 gives 4, and level 2 stage 2 gives 4+2*4 = 12.
                hitThreshold = 4+2*((levelIndex2-1)*3+(phase-1));
                // The respawn interval drops by 15 per level but never goes below 15. Level 1 gives
                // 75, and levels 5 and above give 15.
                limitHeight = Math.max(1, 5-1*(levelIndex2-1))*15;
            }
            // loadStage must run after the hard-mode block because it reads levelIndex2 and phase
            // to decide whether to zero the line data.
            loadStage(stage);

            if(stage == 0)
            {
                comboLevel = -100;
            }

            fadeProgress = 0;
            lastChoice = -1;
            bossPhase = 0;
            // The card slots are copied from lineCopy, which loadStage has just filled, so the
            // order of these calls matters.
            cardSlots[0] = lineCopy[0];
            cardSlots[1] = lineCopy[1];
            cardSlots[2] = lineCopy[2];

            currentStock = energyCapacity;
            levelIndex = stage;
            bonusCount = 0;
            dirty = false;
            pendingIndex = 0;
            actionTicks = 0;
            hoverIndex = -1;

            clearMapData();
            restrictTileNeighbors(stage);
            setScreen(3);
            showStageLabel();
        }
    }

    public static void showStageLabel()
    {
        int base;
        int offset;
        if(!hardMode)
        {
            base = 1;
            offset = levelIndex / 3;
        }
        else
        {
            base = 1;
            // Hard-mode stages are numbered from 100, so offset 0 is the first hard stage. In
            // normal mode every three stages share one track.
            offset = levelIndex-100;
        }

        GameCanvas.playTrackOrEffect(base + offset, true);
    }

    // 단계별 스테이지 로딩
    private static void runStep(MIDlet dlet, String path, int startValue, int step)
    {
        // Loading is split into numbered steps. Step 1 clears the data, step 2 loads the arena,
        // steps 3 to stageCount2-2 set level values, and step stageCount2-1 finishes the load.
        if(step == 1)
        {
            clearMapData();
            animFrame = 0;
            comboLevel = startValue;
        }
        else if(step == 2)
        {
            loadArena(dlet, path, startValue);
        }
        else if(step >= 3 && step < stageCount2 - 1)
        {
            setLevelValue(comboLevel, step - 2);

        }
        else if(step == stageCount2 - 1)
        {
            loadLevel();

            for(int i = 0; i < itemCount; ++i)
            {
                itemTypes[i] = -1;
            }



            updateCamera();
            for(int i = 0; i < 4; ++i)
            {
                expandedFlags[i] = false;
            }

            for(int i = 0; i < 3; ++i)
            {
                cardSlots[i] = 0;
            }

            hoverIndex = -1;
            pendingIndex = -1;
            gameActive = false;

            // 시작 전에 상태를 여러 번 미리 갱신
            for(int i = 0; i < 20; ++i)
            {
                actorTimer[0] = -1;
                updateUnits();
                updateSpriteAI();
                updateMonsters();
                resetView();
                updateAnimations();
                updateState2();
                updateState();
                applyHitDamage(0);
                updateState();
                // The slot is placed at -1000,-1000, far outside the 128-pixel screen.
                addSlot((byte)0, -1000, -1000, 2);
                updateAnimations();
            }
        }
    }

    public static void paintFrame(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        if (GameCanvas.state != 0)
        {
            renderScreen(g);
            // The frame counter only advances outside state 0 and only while the view is not
            // dirty.
            if(!dirty)
            {
                ++animFrame;
            }

        }
        else
        {
            renderScreen(g);
        }

    }

     public static void releaseArrays()
    {
        // [동적 처리용 상태값들]
        clearMapData();

        // [스테이지 진행 데이터]
        stageFaces = null;
        stageVariants = null;
        if (stageRgb != null)
        {
            for (int i = 0; i < stageRgb.length; i++) stageRgb[i] = null;
            stageRgb = null;
        }
        if (stageExtra != null)
        {
            for (int i = 0; i < stageExtra.length; i++) stageExtra[i] = null;
            stageExtra = null;
        }

        // [칭호/랭킹]
        if (labels != null)
        {
            for (int i = 0; i < labels.length; i++) labels[i] = null;
            labels = null;
        }

        playerScores = null;
        bonusSlots = null;
        cardSlots = null;
        lineCopy = null;

        if (tileGrid != null)
        {
            for (int i = 0; i < tileGrid.length; i++) tileGrid[i] = null;
            tileGrid = null;
        }

        currentExtra = null;

        if (rankScores != null)
        {
            for (int i = 0; i < rankScores.length; i++) rankScores[i] = null;
            rankScores = null;
        }

        healAmounts = null;
        pointsBonus = null;

        if (itemCosts != null)
        {
            for (int i = 0; i < itemCosts.length; i++) itemCosts[i] = null;
            itemCosts = null;
        }

        expandedFlags = null;

        panelX = null;
        panelY = null;
        panelWidth = null;
        panelHeight = null;
        sliderRightX = null;
        panelViewHeight = null;
        panelTextX = null;
        panelScrollY = null;

        if (cellPatterns != null)
        {
            for (int i = 0; i < cellPatterns.length; i++)
            {
                if (cellPatterns[i] != null)
                {
                    for (int j = 0; j < cellPatterns[i].length; j++) cellPatterns[i][j] = null;
                    cellPatterns[i] = null;
                }
            }
            cellPatterns = null;
        }

        // [그래픽 데이터]
        if (sprites != null)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                if (sprites[i] != null)
                {
                    sprites[i].dispose();
                    sprites[i] = null;
                }
            }
            sprites = null;
        }

        pixelData = null;
        spriteClass = null;
        defenseTableA = null;
        defenseTableB = null;
        defenseTableC = null;

        if (levelLayoutA != null)
        {
            for (int i = 0; i < levelLayoutA.length; i++) levelLayoutA[i] = null;
            levelLayoutA = null;
        }

        if (attackFrameTable != null)
        {
            for (int i = 0; i < attackFrameTable.length; i++) attackFrameTable[i] = null;
            attackFrameTable = null;
        }

        if (levelLayoutC != null)
        {
            for (int i = 0; i < levelLayoutC.length; i++) levelLayoutC[i] = null;
            levelLayoutC = null;
        }

        if (canInteract != null)
        {
            for (int i = 0; i < canInteract.length; i++) canInteract[i] = null;
            canInteract = null;
        }

        if (damageTable != null)
        {
            for (int i = 0; i < damageTable.length; i++) damageTable[i] = null;
            damageTable = null;
        }

        if (cellCounts != null)
        {
            for (int i = 0; i < cellCounts.length; i++) cellCounts[i] = null;
            cellCounts = null;
        }

        if (cellTimers != null)
        {
            for (int i = 0; i < cellTimers.length; i++) cellTimers[i] = null;
            cellTimers = null;
        }

        if (cellLinks != null)
        {
            for (int i = 0; i < cellLinks.length; i++) cellLinks[i] = null;
            cellLinks = null;
        }

        if (cellStates != null)
        {
            for (int i = 0; i < cellStates.length; i++) cellStates[i] = null;
            cellStates = null;
        }

        if (cellColors != null)
        {
            for (int i = 0; i < cellColors.length; i++) cellColors[i] = null;
            cellColors = null;
        }

        baseSpeeds = null;

        bodyX1 = null;
        bodyY1 = null;
        bodyX2 = null;
        bodyY2 = null;
        hitboxX1 = null;
        hitboxY1 = null;
        hitboxX2 = null;
        hitboxY2 = null;

        patternIds = null;

        if (patternRows != null)
        {
            for (int i = 0; i < patternRows.length; i++) patternRows[i] = null;
            patternRows = null;
        }

        kindTable = null;

        itemTypes = null;
        itemX = null;
        bonusPoints = null;
        flagBytes = null;
        itemTimers = null;
        actorTypes = null;
        actorKinds = null;
        activeFlags = null;
        actorFacingLeft = null;
        actorFrozen = null;

        if (gridFlags != null)
        {
            for (int i = 0; i < gridFlags.length; i++) gridFlags[i] = null;
            gridFlags = null;
        }

        // Every reference is dropped before the collection is requested, so any use of these
        // arrays afterwards fails.
        System.gc();
    }



    // 두 줄짜리 그라데이션 막대 이미지 생성
    public static void createImages()
    {
        int[] colors = new int[2];
        colors[0] = -720896;
        colors[1] = -4784128;
        // Each bar is 102 by 2 pixels. Row 0 uses palette entry 0 and row 1 uses palette entry 1,
        // which gives a two-tone stripe.
        byte[] pixels = new byte[204];

        int col;
        for(int row = 0; row < 2; ++row)
        {
            for(col = 0; col < 102; ++col)
            {
                pixels[row * 102 + col] = (byte)row;
            }
        }

        healthBarImage2 = SpriteSheet.createImage(102, 2, (byte)0, pixels, colors);
        colors = new int[2];
        colors[0] = -16727809;
        colors[1] = -16742734;
        pixels = new byte[204];

        for(int row = 0; row < 2; ++row)
        {
            for(col = 0; col < 102; ++col)
            {
                pixels[row * 102 + col] = (byte)row;
            }
        }

        energyBarImage = SpriteSheet.createImage(102, 2, (byte)0, pixels, colors);
    }

    private static void paintState(Graphics g) {

if (gameState == 5) {

    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    gameActive = true;
    paintBars(g);

    // count is the number of filled slots if every entry is 0 or 1. It chooses header pattern 66
    // when at least one card is present, otherwise 67.
    int count = cardSlots[0] + cardSlots[1] + cardSlots[2];

    int headerPattern = (count >= 1) ? 66 : 67;

    int signTop = panelScrollY[0] + TextManager.getTextHeight(cellPatterns[headerPattern][0][0], 2);
    int signH = 2 * TextManager.getLineHeight(cellPatterns[headerPattern][0][0]) + 2;

    int[] cardX = new int[3];
    cardX[0] = screenWidth / 2 - 7 - 30;
    cardX[1] = screenWidth / 2;
    cardX[2] = screenWidth / 2 + 7 + 30;

    // Cards are centred vertically in the space below the sign. The header is placed just above
    // them but never above panelScrollY[0].
    int cardY = (screenHeight + signTop + 30 - panelHeight[0]) >> 1;

    TextManager.drawTextBlock(cellPatterns[headerPattern][0][0], panelTextX[0], Math.max(panelScrollY[0], cardY - 30 - signH - signTop), panelX[0], 0, screenHeight, g, 0, 2);

    drawFrame(sprites[patternIds[0]], patternRows[0][0], 0, cardX[0], cardY, 0, g);
    drawFrame(sprites[patternIds[1]], patternRows[1][0], 0, cardX[1], cardY, 0, g);
    drawFrame(sprites[patternIds[2]], patternRows[2][0], 0, cardX[2], cardY, 0, g);

    for (int i = 0; i < 3; i++) {
        // An empty slot is crossed out in red. A filled slot gets a white box when the current
        // bonus kind covers it: KIND_E covers the outer slots, KIND_D the first two and KIND_F the
        // last two.
        if (cardSlots[i] == 0) {
            g.setColor(255, 0, 0);
            g.drawLine(cardX[i] - 15, cardY - 30 + 3, cardX[i] + 15, cardY + 3);
            g.drawLine(cardX[i] + 15, cardY - 30 + 3, cardX[i] - 15, cardY + 3);
        } else {
            if (
                    (bonusSlots[bossPhase] == KIND_E && (i == slotFirst || i == slotThird)) ||
                            (bonusSlots[bossPhase] == KIND_D && (i == slotFirst || i == slotSecond)) ||
                            (bonusSlots[bossPhase] == KIND_F && (i == slotSecond || i == slotThird))
            ) {
                g.setColor(255, 255, 255);
                g.drawRect(cardX[i] - 15, cardY - 30 + 3, 30, 30);
            }
        }
    }
    paintPanel(g, (short) 0);
    return;
}else if (gameState == 10 || gameState == 11 || gameState == 3 || gameState == 4 || gameState == 12) { 
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            gameActive = true;
            {
                paintBars(g);
            }
            paintPanel(g, (short) 1);
       
            return;
        }
    }else if (gameState == 6) {
        {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            int left;
            int top;
            int menuLabelY;
            int menuLabelH;

            left = (screenWidth - 80 - 12) / 2;

            menuLabelY = TextManager.getTextHeight(cellPatterns[68][0][0], 2);
            menuLabelH = 2 * TextManager.getLineHeight(cellPatterns[68][0][0]) + 2;

            top = (screenHeight + panelScrollY[0] + menuLabelY - 64 - 12) / 2;

            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 5; k++) {
                    // Cells up to and including currentExtra[j] are filled, so a value of 0 still
                    // shows one cell and -1 shows none.
                    if (k <= currentExtra[j]) {
                        drawFrame(
                                sprites[7],
                                23 + j,
                                animFrame,
                                left + k * 19 + 8,
                                top + j * 20 + 8,
                                2,
                                g
                        );
                    }
                    // White marks the row selected by menuMode. Otherwise red means a filled cell
                    // and grey an empty one.
                    if (menuMode == j) g.setColor(255, 255, 255);
                    else if (k <= currentExtra[j]) g.setColor(255, 55, 55);
                    else g.setColor(55, 55, 55);

                    g.drawRect(left + k * 19, top + j * 20, 16, 16);
                }
            }

            if (menuMode != -1) {
                TextManager.drawTextBlock(
                        cellPatterns[68][0][0],
                        panelTextX[0],
                        Math.max(panelScrollY[0], top - menuLabelH - menuLabelY),
                        panelX[0],
                        0,
                        screenHeight,
                        g,
                        0,
                        2
                );
            }


            g.drawImage(
                    sprites[7].images[GameCanvas.linkFrom[3]],
                    0,
                    screenHeight - sprites[7].heights[GameCanvas.linkFrom[3]],
                    0
            );

            return;
        }
    }
}

    private static void paintBars(Graphics g) {
        if (gameActive) {
                g.setColor(0, 0, 0);
                // The top and bottom 33-pixel bars are drawn only while a game is active.
                g.fillRect(0, 0, screenWidth, (int) 33);
                g.fillRect(0, screenHeight - (int) 33, screenWidth, (int) 33);
        }
    }

    private static void paintPanel(Graphics g, short panel) {

        if (panelScrollY[panel] > panelY[panel]){
            panelScrollY[panel] = panelY[panel];
        }
        if (panelScrollY[panel] + panelViewHeight[panel] > panelY[panel] + panelHeight[panel]){
            panelScrollY[panel] = (short) (-panelViewHeight[panel] + panelY[panel] + panelHeight[panel]);
        }
        fillBand(panelY[panel], panelHeight[panel], g);
        // A page is drawn only when pageGroup and cursorRow point at an existing pattern row.
        // Otherwise only the cleared band is shown.
        if (pageGroup >= cellPatterns.length) {
            return;
        }
        if (cellPatterns[pageGroup] == null) {
            return;
        }
        if (cursorRow >= cellPatterns[pageGroup].length) {
            return;
        }
        paintPage( pageGroup, cursorRow, cursorCol, panelTextX[panel], panelScrollY[panel], panelX[panel], panelY[panel], panelWidth[panel], panelHeight[panel], panel, g);
        {
            //calculate view port position and height
            int y = (int) (panelY[panel] + panelScrollY[panel]);
            int h = (int) panelViewHeight[panel];
            // Content height starts from the scroll offset minus 2, and only cells that are not
            // negative are added. This total decides whether the scrollbar is drawn.
            int l = (int) panelScrollY[panel] - (int) 2; //estimate card items height 
            for (int i = 0; i < cellPatterns[pageGroup][cursorRow].length; i++) {
                if (cellPatterns[pageGroup][cursorRow][i] >= 0) {
                    l += TextManager.getTextHeight(cellPatterns[pageGroup][cursorRow][i], 2);
                }
            }
            if (l > h) {
                //if cards' height> view port height draw scrollbar
                int k = (int) Math.max(1, 2);
                int k0 = Math.max(k + 2, k + 1);
                g.setColor(0xFFFFFF);
                g.fillRect(screenWidth - k0 - 1, y, k0, h);
                g.setColor(0x000000);
                // Thumb length scales the view height by the visible fraction h/l. For example,
                // h=60 and l=120 give h0=30. l is greater than h here, so h0 is always smaller
                // than h and the division never sees zero.
                int h0 = ((h) * h) / l;
                // The thumb moves up as cursorTick grows, offset by cursorTick*h/l. The track is
                // k0 wide (4) and the thumb k wide (2), centred by (k0-k)/2.
                g.fillRect(screenWidth - k - (k0 - k) / 2 - 1, 1 + y - cursorTick * h / l, k, h0 - 1);
            }
        }
        if (inputReady) {
            g.drawImage(sprites[7].images[GameCanvas.linkFrom[3]], 0, screenHeight - sprites[7].heights[GameCanvas.linkFrom[3]], 0);
        }
    }

    private static void fillBand(short top, short height, Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, (int) top, screenWidth, (int) height);

    }

    private static void paintPage(short patId, short row, short page, short x, short y, short px, short py, short w, short h, int panel, Graphics g) {
        if (patId >= cellPatterns.length) {
            return;
        }
        if (cellPatterns[pageGroup] == null) {
            return;
        }
        if (cursorRow >= cellPatterns[pageGroup].length) {
            return;
        }
        if (panel == 1) {
            {
                //Vertical centering
                int ye = y;
                for (int i = 0; i < cellPatterns[pageGroup][cursorRow].length; i++) {
                    // Unlike the other loops, this one adds every entry, including -1 markers,
                    // into the height passed to getTextHeight.
                    ye += TextManager.getTextHeight(cellPatterns[pageGroup][cursorRow][i], 2);
                }
                if (ye < panelViewHeight[panel]) {
                    cursorTick = (short) ((panelViewHeight[panel] - ye) / 2);
                }
            }
        }
        int ys = 0;
        for (int i = 0; i < cellPatterns[patId][row].length; i++) {
            if (cellPatterns[patId][row][i] != -1) {
                // Entry 0 of a row never gets the highlight, because page+1 can't be 0 for a page
                // of 0 or more. So page 0 highlights entry 1.
                if (page + 1 == i) {
                    if (panel != 1)
                    {
                        //selecting card background
                        g.setClip(0, py + y, screenWidth, screenHeight);
                        g.setColor(155, 155, 155);
                        g.fillRect(0, cursorTick + py + ys + y, screenWidth, -1 + TextManager.getTextHeight(cellPatterns[patId][row][i], 2));
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // In hardMode on state 3, entry 1 shows "levelIndex2-phase" and every later entry
                // shows hitThreshold.
                if (hardMode && gameState == 3
                        && i >= 1) {
                    //level number
                    String s=i==1?(""+levelIndex2+"-"+(int)phase):(""+hitThreshold);
                    TextManager.drawString(s,
                            (panel == 1) ? screenWidth >> 1 : (int) px,
                            cursorTick + ys + y - 1 - 2,
                            0, -1, g,
                            (panel == 1) ? 1 : 0);
                }
                //paint text card
                TextManager.drawTextBlock(cellPatterns[patId][row][i], (panel == 1) ? (-x + (screenWidth >> 1)) : (int) x,
                        cursorTick + ys,
                        (panel == 1) ? 0 : (int) px, py + y, h, g,
                        (panel == 1) ? 1 : 0, 2);
                ys += TextManager.getTextHeight(cellPatterns[patId][row][i], 2);
            }
        }
    }
    private static void paintBackdrop(Graphics g) {
        {
            // Any other comboLevel leaves the previous colour in place for the fill. Level 0 and 1
            // flash white at frame 3 of every 40 and light grey at frame 0.
            switch (comboLevel) {
                case 0:
                case 1:
                case 100:
                    g.setColor(104, 104, 104);
                    break;
                case 2:
                case 3:
                case 101:
                    g.setColor(60, 64, 84);
                    break;
                case 4:
                case 5:
                case 102:
                    g.setColor(75, 96, 67);
                    break;
                default:
                    break;
            }

            g.fillRect(0, 0, screenWidth, screenHeight);

            switch (comboLevel) {
                case 0:
                case 1:
                    drawFrame(sprites[0], 28, animFrame, -60, -6, 2, g);
                    if (animFrame%40 == 3) { g.setColor(0xffffff); g.fillRect(0, 0, screenWidth, screenHeight);}
                    else if(animFrame%40==0) { g.setColor(0xc8c8c8); g.fillRect(0, 0, screenWidth, screenHeight);}
                    break;
                case 2:
                case 3:
                case 101:
                    drawFrame(sprites[0], 29, animFrame, screenWidth, 22, 2, g);
                    break;
                case 100:
                    drawFrame(sprites[0], 30, animFrame, 0, 7, 2, g);
                    break;
                default:
                    break;
            }
        }
    }
    public static void setCommand(int i) {
        commandArg = 0;
        // Command 305 opens the menu only from state 0, or from state 1 while no game is
        // active. In every other case it is stored like any other command.
        if (i == 305 && (gameState == 0 || (gameState == 1 && !gameActive))) {
            {
                GameCanvas.startNewGame();
                return;
            }
        }
        currentUnit2 = i;
    }
    /**
     * Setting an argument cancels any pending command, and setCommand resets the argument, so only
     * one of the two is ever in effect.
     */
    public static void setCommandArg(int i) {
        commandArg = i;
        currentUnit2 = 0;
    }

    private static void handleCommand() {
        // the first four commands stay pending; the others are consumed
        if (currentUnit2 == 302) {
            actorTimer[0] = 1;
            return;
        }
        if (currentUnit2 == 303) {
            actorTimer[0] = 2;
            return;
        }
        if (currentUnit2 == 300) {
            actorTimer[0] = 3;
            return;
        }
        if (currentUnit2 == 301) {
            actorTimer[0] = 4;
            return;
        }
        if (currentUnit2 == 299) {
            actorTimer[0] = 5;
        } else if (currentUnit2 == 304) {
            actorTimer[0] = 6;
        } else if (currentUnit2 == '*') {
            // The face cycles through 0..3 and wraps, because the mask keeps only the low two
            // bits.
            currentFace = (byte) ((++currentFace) & 3);
        }else if (currentUnit2 == '0') {
            actorTimer[0] = 8;
        }else if (currentUnit2 == '#') {
            actorTimer[0] = 9;
        } else {
            return;
        }
        currentUnit2 = 0;
    }
    private static int checkBounceLeft(int searchW, int searchH) {
        for (int i = 0; i < actorCount; i++) {
            if (i != 0 && unitHealth[i] > 0 && spriteActive[i] && unitState[i] != 6 && unitState[i] != 7) {
                // Offsets are shifted right by 10 bits to turn them into the search units. Only
                // actors to the left, below-or-level and inside searchW×searchH count. Actor 0 is
                // the reference and is skipped.
                int ux = (spriteX[i] - spriteX[0]) >> (6 + 4);
                int uy = (spriteY[i] - spriteY[0]) >> (6 + 4);
                // The strict bounds exclude ux 0 and ux -searchW. The first match in index order
                // is returned, and -1 means none was found.
                if (ux < 0 && ux > -searchW && uy < searchH && uy >= 0) {
                    return i;
                }
            }
        }
        return (-1);
    }
    private static int checkBounceRight(int searchW, int searchH) {
        for (int i = 0; i < actorCount; i++) {
            if (i != 0 && unitHealth[i] > 0 && spriteActive[i] && unitState[i] != 6 && unitState[i] != 7) {
                int ux = (spriteX[i] - spriteX[0]) >> (6 + 4);
                int uy = (spriteY[i] - spriteY[0]) >> (6 + 4);
                // This mirrors checkBounceLeft, with ux strictly between 0 and searchW.
                if (ux < searchW && ux > 0 && uy < searchH && uy >= 0) {
                    return i;
                }
            }
        }
        return (-1);
    }
    private static void updateEnergy() {
        // Energy is refilled by bonusLimit each tick and capped at energyCapacity. The short cast
        // means a sum above 32767 wraps before the cap is applied.
        currentStock = (short) (currentStock + bonusLimit);
        if (currentStock > energyCapacity) {
            currentStock = energyCapacity;
        }
        alarmTimer--;
        // When the alarm timer runs out it is pinned at 0 and the alarm ends.
        if (alarmTimer <= 0) {
            alarmTimer = 0;
            alarmOn = false;

        }
    }
    private static void drainEnergy(short cost) {
        // Energy is floored at 0, so a cost larger than the stock just empties it.
        currentStock = (short) (currentStock - cost);
        if (currentStock < 0) {
            currentStock = 0;
        }
    }

	/**
	 * 处理玩家（槽位 0）的输入动作：行走、转身、跳跃、攀爬与工具使用，
	 * 并据此设置 spriteVelX/spriteVelY/unitState。
	 */
	private static void updateUnits() {
		updateEnergy();
		if (entityFlagB[0]) {
			updateActor(0);
			moveActor(0, !entityFlagB[0]);
			// If the animation matches any of entries 8 to 11 of this sprite kind's layout row,
			// the pending command is dropped: currentUnit2 is reset and actorTimer[0] becomes -1.
			if (actorAnim[0] == levelLayoutA[spriteKind[0]][8] || actorAnim[0] == levelLayoutA[spriteKind[0]][9]
					|| actorAnim[0] == levelLayoutA[spriteKind[0]][10] || actorAnim[0] == levelLayoutA[spriteKind[0]][11]) {
				currentUnit2 = 0;
				actorTimer[0] = -1;
			}
		} else {
			// Player input is not gated by entityFlagB[0] here; each case reads the pending
			// command code in actorTimer[0] and usually clears it to 0 once it is consumed.
			switch (unitState[0]) {
				case 0:
					switch (actorTimer[0]) {
						case 1:
							// Walk speed is scaled by attackFactor2 as a percentage, so 100 gives
							// full speed; with bodyX1 300 and a factor of 50 the result is
							// -150. The multiplication happens before the division, so the product
							// must fit in an int.
							spriteVelX[0] = -attackFactor2 * bodyX1[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 2:
							// The reach is halved on both axes before the target search; when
							// nothing is found the unit turns to face right (state 1) and stops.
							if (checkBounceRight(currentUnit >> 1, collisionWidth >> 1) >= 0) {
								setActorState(0, (byte) 12, (byte) 24);
							} else {
								unitState[0] = 1;
								spriteVelX[0] = 0;
								spriteVelY[0] = 0;
							}
							actorTimer[0] = 0;
							break;
						case 3:
							// Every jump or leap checks currentStock against maxStock before
							// spending it. When there is not enough, only the blocked flag is set
							// and the command stays in actorTimer.
							if (currentStock >= maxStock) {
								setSpriteState(0, (byte) 32);
								drainEnergy(maxStock);
								actorTimer[0] = 0;
								currentUnit2 = 0;
							} else
								blocked = true;
							break;
						case 4:
							setSpriteState(0, (byte) 16);
							break;
						case 5:
							setActorState(0, (byte) 12, (byte) 0);
							break;
						case 6:
						case 8:
							startAnimation(0, 0, currentFace);
							break;
						case 9:
							toggleStance(0);
							actorTimer[0] = -1;
							break;
					}
					break;

				case 1:
					switch (actorTimer[0]) {
						case 1:
							if (checkBounceLeft(currentUnit >> 1, collisionWidth >> 1) >= 0) {
								setActorState(0, (byte) 13, (byte) 25);
							} else {
								unitState[0] = 0;
								spriteVelX[0] = 0;
								spriteVelY[0] = 0;
							}
							actorTimer[0] = 0;
							break;
						case 2:
							spriteVelX[0] = attackFactor2 * bodyX1[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 3:
							if (currentStock >= maxStock) {
								setSpriteState(0, (byte) 33);
								actorTimer[0] = 0;
								drainEnergy(maxStock);
								currentUnit2 = 0;
							} else
								blocked = true;
							break;
						case 4:
							setSpriteState(0, (byte) 17);
							break;
						case 5:
							setActorState(0, (byte) 13, (byte) 1);
							break;
						case 6:
						case 8:
							startAnimation(0, 1, currentFace);
							break;
						case 9:
							toggleStance(0);
							actorTimer[0] = -1;
							break;
					}
					break;

				case 2:
					switch (actorTimer[0]) {
						case 1:
							spriteVelX[0] = -attackFactor2 * bodyX1[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 2:
							unitState[0] = 3;
							spriteVelX[0] = 0;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 3:
							if (currentStock >= maxStock) {
								drainEnergy(maxStock);
								spriteVelX[0] = -attackFactor2 * bodyX2[spriteKind[0]] / 100;
								spriteVelY[0] = bodyY2[spriteKind[0]];
								actorTimer[0] = 0;
								currentUnit2 = 0;
							} else
								blocked = true;
							break;
						case 4:
							setSpriteState(0, (byte) 16);
							break;
					}
					break;

				case 3:
					switch (actorTimer[0]) {
						case 1:
							unitState[0] = 0;
							spriteVelX[0] = 0;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 2:
							spriteVelX[0] = attackFactor2 * bodyX1[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorTimer[0] = 0;
							break;
						case 3:
							if (currentStock >= maxStock) {
								drainEnergy(maxStock);
								spriteVelX[0] = attackFactor2 * bodyX2[spriteKind[0]] / 100;
								spriteVelY[0] = bodyY2[spriteKind[0]];
								actorTimer[0] = 0;
								currentUnit2 = 0;
							} else
								blocked = true;
							break;
						case 4:
							setSpriteState(0, (byte) 17);
							break;
					}
					break;

				case 14:
					if (actorTimer[0] == 4) {
						unitState[0] = 14;
					} else {
						setSpriteState(0, (byte) 18);
						actorTimer[0] = 0;
					}
					break;

				case 15:
					if (actorTimer[0] == 4) {
						unitState[0] = 15;
					} else {
						setSpriteState(0, (byte) 19);
						actorTimer[0] = 0;
					}
					break;

				case 20:
					switch (actorTimer[0]) {
						case 2:
							if (currentStock >= maxStock) {
								drainEnergy(maxStock);
								unitState[0] = 29;
								// The sprite is lifted by the hitbox value of its kind before it
								// jumps off the hang. State 20 becomes 29 and state 21 becomes 28.
								spriteY[0] -= hitboxX1[spriteKind[0]];
								spriteVelX[0] = attackFactor2 * bodyX2[spriteKind[0]] / 100;
								spriteVelY[0] = bodyY2[spriteKind[0]];
							} else
								blocked = true;
							break;
						case 4:
							unitState[0] = 30;
							spriteVelX[0] = 1;
							spriteVelY[0] = 0;
							// Dropping off moves the sprite down by collisionWidth<<10 plus 2 and
							// sideways by 20480 plus currentUnit<<7. A currentUnit of 8 adds 21504.
							spriteY[0] -= (collisionWidth << 10) + 2;
							spriteX[0] += 20480 + (currentUnit << 7);
							actorTimer[0] = 0;
							break;
					}
					break;

				case 21:
					switch (actorTimer[0]) {
						case 1:
							if (currentStock >= maxStock) {
								drainEnergy(maxStock);
								unitState[0] = 28;
								spriteY[0] -= hitboxX1[spriteKind[0]];
								spriteVelX[0] = -attackFactor2 * bodyX2[spriteKind[0]] / 100;
								spriteVelY[0] = bodyY2[spriteKind[0]];
							} else
								blocked = true;
							break;
						case 4:
							unitState[0] = 31;
							spriteVelX[0] = -1;
							spriteVelY[0] = 0;
							spriteY[0] -= (collisionWidth << 10) + 2;
							spriteX[0] -= 20480 + (currentUnit << 7);
							actorTimer[0] = 0;
							break;
					}
					break;

				case 28:
				case 30:
					switch (actorTimer[0]) {
						case 3:
							actorTimer[0] = 0;
							currentUnit2 = 0;
							break;
						case 5:
							setActorState(0, (byte) 12, (byte) 22);
							break;
					}
					break;

				case 29:
				case 31:
					switch (actorTimer[0]) {
						case 3:
							actorTimer[0] = 0;
							currentUnit2 = 0;
							break;
						case 5:
							setActorState(0, (byte) 13, (byte) 23);
							break;
					}
					break;

				default:
					break;
			}
			// Movement runs after the command is handled, and then the command slot is cleared
			// whatever the case did.
			moveActor(0, true);
			actorTimer[0] = 0;
		}
		// The countdown stops at 0 instead of going negative. When it reaches 0, the active slot's
		// expanded flag is cleared.
		actorFlags[0] = actorFlags[0] <= 0 ? (short) 0 : (short) (actorFlags[0] - 1);
		if (actorFlags[0] == 0 && expandedFlags[activeSlot]) {
			expandedFlags[activeSlot] = false;
		}
	}

	/**
	 * Flips between the two stances. Odd states use the right-facing frame (39 or 37) and even
	 * states the left-facing one (38 or 36).
	 */
	private static void toggleStance(int slot) {
		currentVariant = currentVariant == 0 ? (byte) 1 : (byte) 0;
		setSpriteState(slot, (unitState[slot] & 1) == 0 ? ((currentVariant == 0 ? (byte) 38 : (byte) 36))
				: ((currentVariant == 0 ? (byte) 39 : (byte) 37)));
	}

	/**
	 * The cost depends on the tool and its current level. The action is looked up at index 2*level
	 * + facing, so level 2 facing right reads itemCosts[tool][5]. With 10 columns, the level must
	 * stay below 5.
	 */
	private static void startAnimation(int slot, int variant, byte itemType) {

		if (currentStock >= rankScores[itemType][currentExtra[itemType]]) {
			drainEnergy(rankScores[itemType][currentExtra[itemType]]);
			int itemIdx = 2 * currentExtra[itemType] + (variant & 1);
			setActorState(slot, (variant & 1) == 0 ? (byte) 12 : (byte) 13, (byte) itemCosts[itemType][itemIdx]);
		} else
			blocked = true;
	}

	/**
	 * Slot 0 goes through the full ledge and climb logic in tryMoveUnit. Other slots are only
	 * resolved while their health is above 0, and otherwise report false.
	 */
	private static boolean isPathClear(int slot, int x1, int y1, int x2, int y2) {
		if (slot == 0) {
			return (tryMoveUnit(slot, x1, x2, y2));
		}
		if (unitHealth[slot] > 0)
			return resolveCollision(slot, x2, y2);
		return false;
	}

	/**
	 * Returns true when the move was taken over by a ledge grab, climb or pickup contact, and
	 * false otherwise.
	 */
	private static boolean tryMoveUnit(int slot, int x1, int x2, int y2) {
		int tx1 = hitboxX1[spriteKind[slot]];
		int ty1 = hitboxY1[spriteKind[slot]];
		int tx2 = hitboxX2[spriteKind[slot]];
		int ty2 = hitboxY2[spriteKind[slot]];
		// These are the tile bounds around the hitbox, padded by one cell on each side. In the
		// rows, each cell is split into 4 sub-rows, which is why the row index k and the row base
		// rl are multiplied by 4.
		int l1 = (x2 - tx2) / attackPower - 1;
		int l2 = (x2 + ty2) / attackPower + 1;
		int t1 = (y2 + tx1) / tileHeight + 1;
		int t2 = (y2 - ty1) / tileHeight - 1;
		int j = x2 / attackPower - l1;
		int k = 4 * y2 / tileHeight - 4 * t2;
		int wCount = l2 - l1 + 1;
		int hCount = t1 - t2 + 1;
		// The region copied must fit in gridFlags, which is 20 columns by 100 sub-rows, so wCount
		// must be at most 20 and 4*hCount at most 100.
		copyTileRegion(l1, t2, wCount, hCount);
		int rl = 4 * t2;
		// The loop starts at no less than 3 so that the r-3 lookups stay at index 0 or above.
		int ml = Math.max(3, 4 * (hCount - 2) - 2);
		// While airborne in states 29 or 31, this looks for an empty column next to a solid edge
		// to grab. Moving left (negative velocity) skips the match.
		if (unitState[slot] == 29 || unitState[slot] == 31) {
			for (int c = Math.max(0, wCount - 2); c < wCount - 1; c++)
				for (int r = ml; r < 4 * hCount - 1; r++)
					if (!gridFlags[c][r - 3] && !gridFlags[c][r - 2] && !gridFlags[c][r - 1] && !gridFlags[c][r] && gridFlags[c + 1][r] && !gridFlags[c][r + 1] && !gridFlags[c + 1][r + 1]) {
						if (spriteVelX[slot] < 0)
							continue;
						if (overlapsBox(x2, y2, tx1 + tileHeight / 8, tx1 - tileHeight / 2, ty2 + attackPower / 8, 0, (l1 + c + 1) * attackPower, (rl + r + 1) * tileHeight / 4, 0, -tileHeight / 8, attackPower, 0)) {
							if (!checkBoxOverlap((l1 + c + 1) * attackPower, (rl + r) * tileHeight / 4, tx1, -ty1, ty2, -tx2)) {
								spriteVelX[slot] = 0;
								spriteVelY[slot] = 0;
								spriteY[slot] = (rl + r + 1) * tileHeight / 4;
								spriteX[slot] = (l1 + c + 1) * attackPower;
								setSpriteState(slot, (byte) 35);
								actorTimer[slot] = 0;
							}
							// Returns true once the edge is within reach, even if the sprite is
							// not snapped to it because the spot overlaps something.
							return true;
						}
					}
		}
		if (unitState[slot] == 28 || unitState[slot] == 30) {
			// Only column 0 is tested for the left-side grab, which mirrors the right-side search
			// above.
			for (int c = 0; c < 1; c++)
				for (int r = ml; r < 4 * hCount - 1; r++)
					if (!gridFlags[c + 1][r - 3] && !gridFlags[c + 1][r - 2] && !gridFlags[c + 1][r - 1] && gridFlags[c][r] && !gridFlags[c + 1][r] && !gridFlags[c][r + 1] && !gridFlags[c + 1][r + 1]) {
						if (spriteVelX[slot] > 0)
							continue;
						if (overlapsBox(x2, y2, tx1 + tileHeight / 8, tx1 - tileHeight / 2, 0, -tx2 - attackPower / 8, (l1 + c + 1) * attackPower, (rl + r + 1) * tileHeight / 4, 0, -tileHeight / 8, 0,
								-attackPower)) {
							if (!checkBoxOverlap((l1 + c + 1) * attackPower, (rl + r) * tileHeight / 4, tx1, -ty1, ty2, -tx2)) {
								spriteVelX[slot] = 0;
								spriteVelY[slot] = 0;
								spriteY[slot] = (rl + r + 1) * tileHeight / 4;
								spriteX[slot] = (l1 + c + 1) * attackPower;
								setSpriteState(slot, (byte) 34);
								actorTimer[slot] = 0;
								return true;
							}
						}
					}
		}
		if (unitState[slot] == 29 || unitState[slot] == 31) {
			int ledgeCol = (x2 + hitboxY2[spriteKind[slot]] + 5) / attackPower - l1;
			int ledgeRow = 4 * y2 / tileHeight - 4 * t2 + 1;
			// A wall next to the sprite plus a matching pending command triggers the wall jump,
			// which also needs full stock.
			if (gridFlags[ledgeCol][ledgeRow] && actorTimer[slot] == 1) {
				if (currentStock >= maxStock) {
					drainEnergy(maxStock);
					setSpriteState(slot, (byte) 46);
					actorTimer[slot] = 0;
					return true;
				}
				blocked = true;
			}
		}
		if (unitState[slot] == 28 || unitState[slot] == 30) {
			int ledgeCol = (x2 - hitboxX2[spriteKind[slot]] - 5) / attackPower - l1;
			int ledgeRow = 4 * y2 / tileHeight - 4 * t2 + 1;
			if (gridFlags[ledgeCol][ledgeRow] && actorTimer[slot] == 2) {
				if (currentStock >= maxStock) {
					drainEnergy(maxStock);
					setSpriteState(slot, (byte) 47);
					actorTimer[slot] = 0;
					return true;
				}
				blocked = true;
			}
		}
		// While hanging, command 3 climbs up only if the two sub-rows above the sprite are clear
		// and no active pickup overlaps the raised box; finding a pickup returns true without
		// climbing.
		if (actorTimer[slot] == 3 && (unitState[slot] == 20 || unitState[slot] == 21)) {
			if (unitState[slot] == 21) {
				if (!(gridFlags[j][k + 1] || gridFlags[j][k + 2])) {
					int tmpCurHp = spriteX[slot] + tx2;
					int tmpMaxHp = spriteY[slot] + 3 * tx1 / 2;
					for (int i = 0; i < pickupCount; i++) {
						if (pickupBaseX[i] > 0 && overlapsBox(tmpCurHp, tmpMaxHp, tx1, -ty1, ty2, -tx2, pickupX[i], pickupY[i], tileHeight / 2, -tileHeight / 2, attackPower / 3, -attackPower / 3)) {
							return true;
						}
					}
					setSpriteState(slot, (byte) 27);
				}
			} else if (!(gridFlags[j - 1][k + 1] || gridFlags[j - 1][k + 2])) {
				int tmpCurHp = spriteX[slot] - tx2;
				int tmpMaxHp = spriteY[slot] + 3 * tx1 / 2;
				for (int i = 0; i < pickupCount; i++) {
					if (pickupBaseX[i] > 0 && overlapsBox(tmpCurHp, tmpMaxHp, tx1, -ty1, ty2, -tx2, pickupX[i], pickupY[i], tileHeight / 2, -tileHeight / 2, attackPower / 3, -attackPower / 3)) {
						return true;
					}
				}
				setSpriteState(slot, (byte) 26);
			}
			actorTimer[slot] = 0;
			currentUnit2 = 0;
			return false;
		}
		// When standing or walking, a solid sub-row with open space above it and in the next
		// column marks a ledge edge. It is grabbed only if the box there is free, and the unit
		// then enters hang state 20 or 21.
		if (unitState[slot] == 1 || unitState[slot] == 0) {
			for (int c = 0; c < wCount - 1; c++)
				for (int r = 4; r < 4 * hCount - 6; r++)
					if (gridFlags[c][r - 1] && !gridFlags[c][r] && !gridFlags[c][r + 1] && !gridFlags[c][r + 2] && !gridFlags[c + 1][r + 2] && !gridFlags[c + 1][r + 1] && !gridFlags[c + 1][r]
							&& !gridFlags[c + 1][r - 1] && !gridFlags[c + 1][r - 2] && !gridFlags[c + 1][r - 3] && !gridFlags[c + 1][r - 4]
							&& overlapsBox(x2, y2, tx1, -ty1, ty2, -tx2, (l1 + c + 1) * attackPower, (rl + r + 1) * tileHeight / 4, 0, -tileHeight / 4, attackPower, attackPower / 2)) {
						if (!checkBoxOverlap((l1 + c + 1) * attackPower, (rl + r) * tileHeight / 4, tx1, -ty1, ty2, -tx2)) {
							unitState[slot] = 20;
							spriteVelX[slot] = 0;
							spriteVelY[slot] = 0;
							spriteY[slot] = (rl + r) * tileHeight / 4;
							spriteX[slot] = (l1 + c + 1) * attackPower;
							currentUnit2 = 0;
							return true;
						}
					}
		}
		if (unitState[slot] == 0 || unitState[slot] == 1) {
			for (int c = 0; c < wCount - 1; c++)
				for (int r = 4; r < 4 * hCount - 6; r++)
					if (gridFlags[c + 1][r - 1] && !gridFlags[c + 1][r] && !gridFlags[c + 1][r + 1] && !gridFlags[c + 1][r + 2] && !gridFlags[c][r + 2] && !gridFlags[c][r + 1] && !gridFlags[c][r]
							&& !gridFlags[c][r - 1] && !gridFlags[c][r - 2] && !gridFlags[c][r - 3] && !gridFlags[c][r - 4]
							&& overlapsBox(x2, y2, tx1, -ty1, ty2, -tx2, (l1 + c) * attackPower, (rl + r + 1) * tileHeight / 4, 0, -tileHeight / 4, attackPower / 2, 0)) {
						if (!checkBoxOverlap((l1 + c + 1) * attackPower, (rl + r) * tileHeight / 4, tx1, -ty1, ty2, -tx2)) {
							unitState[slot] = 21;
							spriteVelX[slot] = 0;
							spriteVelY[slot] = 0;
							spriteY[slot] = (rl + r) * tileHeight / 4;
							spriteX[slot] = (l1 + c + 1) * attackPower;
							currentUnit2 = 0;
							return true;
						}
					}
		}
		return false;
	}

  // Turns the actor around when it runs into a wall, the end of a platform or another actor.
  private static boolean resolveCollision(int unit, int x, int y) {
    int hx1 = hitboxX1[spriteKind[unit]];
    int hy1 = hitboxY1[spriteKind[unit]];
    int hx2 = hitboxX2[spriteKind[unit]];
    int hy2 = hitboxY2[spriteKind[unit]];

    int zero = 0;
    int minCol = (x - hx2) / GameEngine.attackPower - 1;
    int maxCol = (x + hy2) / GameEngine.attackPower + 1;
    int maxRow = (y + hx1) / GameEngine.tileHeight + 1;
    int minRow = (y - hy1) / GameEngine.tileHeight - 1;

    // The grid indices below are relative to minCol and minRow, so the region must be copied into
    // gridFlags before they are read. One tile of margin on each side keeps col - 1 and col + 1
    // inside the copied block.
    copyTileRegion(minCol, minRow, maxCol - minCol + 1, maxRow - minRow + 1);

    // Rows are split into four sub-rows per tile (tileHeight / 4). Subtracting 4 * minRow makes
    // the index relative to the copied region.
    int leftSub = (y - hy1) / (tileHeight / 4) - 4 * minRow;
    int rightSub = (y + hx1) / (tileHeight / 4) - 4 * minRow;
    int colStart = (x - hx2) / GameEngine.attackPower - minCol;
    int colEnd = (x + hy2) / GameEngine.attackPower - minCol;

    // Odd unitState values (1 and 3) share one facing, and even values (0 and 2) share the other.
    // The same rule appears below as (unitState & 1).
    if (GameEngine.unitState[unit] == 1 || GameEngine.unitState[unit] == 3) {
      for (int col = colStart; col < colEnd; col++) {
        for (int row = leftSub + 1; row < rightSub + 1; row++) {
          if ((GameEngine.gridFlags[col][leftSub] && !GameEngine.gridFlags[col + 1][leftSub])
              || (GameEngine.gridFlags[col][leftSub]
                  && GameEngine.gridFlags[col + 1][row])) {
            // Turning around zeroes the velocity and leaves actorTimer at 1 or 2. updateSpriteAI's
            // second loop then picks the new direction once actorFlags has run out.
            GameEngine.actorTimer[unit] = 1;
            GameEngine.unitState[unit] = 0;
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            // actorFlags works as a cooldown. A turn keeps any cooldown already running and starts
            // a 10-tick one only when none is active.
            if (GameEngine.actorFlags[unit] <= 0) {
              GameEngine.actorFlags[unit] = 10;
            }
            return false;
          }
        }
      }
    }

    if (GameEngine.unitState[unit] == 0 || GameEngine.unitState[unit] == 2) {
      for (int col = colStart + 1; col < colEnd + 1; col++) {
        for (int row = leftSub + 1; row < rightSub + 1; row++) {
          if ((GameEngine.gridFlags[col][leftSub] && !GameEngine.gridFlags[col - 1][leftSub])
              || (GameEngine.gridFlags[col][leftSub]
                  && GameEngine.gridFlags[col - 1][row])) {
            GameEngine.actorTimer[unit] = 2;
            GameEngine.unitState[unit] = 1;
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            if (GameEngine.actorFlags[unit] <= 0) {
              GameEngine.actorFlags[unit] = 10;
            }
            return false;
          }
        }
      }
    }

    // actorTimer 5 marks an attack queued by updateSpriteAI. It fires only after the cooldown
    // reaches exactly 0, and the chosen move's cellColors entry becomes the next cooldown.
    if (GameEngine.actorTimer[unit] == 5 && GameEngine.actorFlags[unit] == 0) {
      if (GameEngine.unitState[unit] == 0) {
        GameEngine.spriteVelX[unit] = 0;
        GameEngine.spriteVelY[unit] = 0;
        byte choice;
        if (GameEngine.spriteKind[unit] == 2) {
          // nextInt() % 100 lies in -99..99, so the absolute value is 0..99 and each of the two
          // moves is picked about half the time.
          choice = (byte) (Math.abs(GameEngine.random.nextInt() % 100) < 50 ? 0 : 2);
          setActorState(unit, (byte) 12, choice);
          GameEngine.actorFlags[unit] = (short) GameEngine.cellColors[GameEngine.spriteKind[unit]][choice];
        } else {
          choice = (byte) 0;
          setActorState(unit, (byte) 12, choice);
          GameEngine.actorFlags[unit] = (short) GameEngine.cellColors[GameEngine.spriteKind[unit]][choice];
        }
        // -1 marks the queued action as used, so the attack is not repeated next frame.
        GameEngine.actorTimer[unit] = -1;
        return false;
      }

      if (GameEngine.unitState[unit] == 1) {
        GameEngine.spriteVelX[unit] = 0;
        GameEngine.spriteVelY[unit] = 0;
        byte choice;
        if (GameEngine.spriteKind[unit] == 2) {
          choice = (byte) (Math.abs(GameEngine.random.nextInt() % 100) < 50 ? 1 : 3);
          setActorState(unit, (byte) 13, choice);
          GameEngine.actorFlags[unit] = (short) GameEngine.cellColors[GameEngine.spriteKind[unit]][choice];
        } else {
          choice = (byte) 1;
          setActorState(unit, (byte) 13, choice);
          GameEngine.actorFlags[unit] = (short) GameEngine.cellColors[GameEngine.spriteKind[unit]][choice];
        }
        GameEngine.actorTimer[unit] = -1;
        return false;
      }
    }

    for (int other = 0; other < GameEngine.actorCount; other++) {
      if (GameEngine.unitHealth[other] <= 0 || !GameEngine.spriteActive[other]
          || other == 0 || other == unit) {
        continue;
      }

      // The overlap box is two thirds of a column wide on each side and one tile high on each
      // side, all in fixed point.
      boolean overlapSide = x - GameEngine.spriteX[other] < 2 * GameEngine.attackPower / 3
          && x - GameEngine.spriteX[other] > -2 * GameEngine.attackPower / 3
          && y - GameEngine.spriteY[other] < GameEngine.tileHeight
          && y - GameEngine.spriteY[other] > -GameEngine.tileHeight;
      if (!overlapSide) {
        continue;
      }

      // Only the actor facing into the other one turns around. Whatever the facings, the first
      // overlapping actor ends the scan.
      if (x > GameEngine.spriteX[other]) {
        if ((GameEngine.unitState[unit] & 1) == 0 && (GameEngine.unitState[other] & 1) != 0) {
          GameEngine.actorTimer[unit] = 2;
          GameEngine.unitState[unit] = 1;
          GameEngine.spriteVelX[unit] = 0;
          GameEngine.spriteVelY[unit] = 0;
        }
      } else if ((GameEngine.unitState[unit] & 1) != 0 && (GameEngine.unitState[other] & 1) == 0) {
        GameEngine.actorTimer[unit] = 1;
        GameEngine.unitState[unit] = 0;
        GameEngine.spriteVelX[unit] = 0;
        GameEngine.spriteVelY[unit] = 0;
      }
      return false;
    }
    return false;
  }

  private static void resetView() {
    updatePlayerTile();
  }

  private static void collectPickup(int unit) {
    // pickupBaseX above 0 means the pickup is still available. It is zeroed first, so each pickup
    // is collected only once.
    if (pickupBaseX[unit] <= 0) {
      return;
    }

    if (pickupKind[unit] == 0) {
      pickupBaseX[unit] = 0;
      cardSlots[slotFirst] = (byte) 1;
      GameEngine.setState(8);
      // setState(8) opens the cutscene state. nextState picks scene 73, which startScene loads on
      // the next update.
      nextState = 73;
      return;
    }

    if (pickupKind[unit] == 1) {
      pickupBaseX[unit] = 0;
      cardSlots[slotSecond] = (byte) 1;
      GameEngine.setState(8);
      nextState = 73;
      return;
    }

    if (pickupKind[unit] == 2) {
      pickupBaseX[unit] = 0;
      cardSlots[slotThird] = (byte) 1;
      GameEngine.setState(8);
      nextState = 73;
      return;
    }
  }

  /**
   * Runs only while gameState is 0. Index 0 is the player, so enemies start at 1. The first loop
   * decides intent in actorTimer, and the second turns that intent into velocity.
   */
  private static void updateSpriteAI() {

    if (gameState != 0) {
      return;
    }
    for (int unit = 1; unit < GameEngine.actorCount; unit++) {
      if (GameEngine.unitHealth[unit] <= 0) {
        continue;
      }

      // States 10 and 11 hold the actor until its cooldown ends. It then returns to the matching
      // even or odd walking state (11 to 1, 10 to 0).
      if (GameEngine.unitState[unit] == 11 || GameEngine.unitState[unit] == 10) {
        if (GameEngine.actorFlags[unit] == 0) {
          GameEngine.unitState[unit] = GameEngine.unitState[unit] == 11 ? (byte) 1 : (byte) 0;
          moveActor(unit, true);
        }
        continue;
      }

      if (GameEngine.unitState[unit] == 7
          || GameEngine.unitState[unit] == 6
          || GameEngine.unitState[unit] == 5
          || GameEngine.unitState[unit] == 4
          || GameEngine.unitState[unit] == 29
          || GameEngine.unitState[unit] == 28
          || GameEngine.unitState[unit] == 31
          || GameEngine.unitState[unit] == 30) {
        // For these states any pending decision is cleared and the actor is not steered this
        // frame.
        GameEngine.actorTimer[unit] = -1;
        continue;
      }

      if (GameEngine.actorTimer[unit] > 0 || GameEngine.entityFlagB[unit]) {
        continue;
      }

      // Subtraction binds tighter than the shift, so the difference is taken in fixed point and
      // then converted to pixels. An actor 3072 units to the right gives dx 3.
      int dx = GameEngine.spriteX[unit] - GameEngine.spriteX[0] >> 10;
      int dy = GameEngine.spriteY[unit] - GameEngine.spriteY[0] >> 10;
      // Levels 1, 5 and 100 and above run AI for every actor. Other levels only run it for actors
      // within two screens (256 pixels at 128 wide) of the player.
      if ((GameEngine.levelIndex == 1 || GameEngine.levelIndex == 5 || GameEngine.levelIndex >= 100)
          || (dx < 2 * GameEngine.screenWidth
              && dx > -2 * GameEngine.screenWidth
              && dy > -2 * GameEngine.screenHeight
              && dy < 2 * GameEngine.screenHeight)) {
        if (GameEngine.actorFlags[unit] == 0
            && GameEngine.unitState[0] != 7
            && GameEngine.unitState[0] != 6
            && GameEngine.unitState[0] != 5
            && GameEngine.unitState[0] != 4
            && ((dy < GameEngine.collisionWidth >> 1 && dy > -(GameEngine.collisionWidth >> 2))
                || ((GameEngine.unitState[0] == 21 || GameEngine.unitState[0] == 20)
                    && dy <= 0
                    && dy >= -(GameEngine.cellLinks[GameEngine.spriteKind[unit]][0]
                        + (GameEngine.hitboxX1[GameEngine.spriteKind[0]] >> 10))))) {
          // An enemy 2 to 4 units away turns to face the player. A closer one queues an attack
          // (actorTimer 5) unless the player is in states 26, 27, 34 or 35.
          if (dx > 2 * GameEngine.currentUnit && dx < 4 * GameEngine.currentUnit) {
            GameEngine.unitState[unit] = 0;
          } else if (dx < -2 * GameEngine.currentUnit && dx > -4 * GameEngine.currentUnit) {
            GameEngine.unitState[unit] = 1;
          } else if (dx > 0
              && dx < GameEngine.cellCounts[GameEngine.spriteKind[unit]][0]
                  + (GameEngine.hitboxY2[GameEngine.spriteKind[0]] >> 10)
              && GameEngine.unitState[0] != 27
              && GameEngine.unitState[0] != 26
              && GameEngine.unitState[0] != 35
              && GameEngine.unitState[0] != 34) {
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorTimer[unit] = 5;
            GameEngine.unitState[unit] = 0;
          } else if (dx < 0
              && dx > -(GameEngine.cellCounts[GameEngine.spriteKind[unit]][0]
                  + (GameEngine.hitboxX2[GameEngine.spriteKind[0]] >> 10))
              && GameEngine.unitState[0] != 27
              && GameEngine.unitState[0] != 26
              && GameEngine.unitState[0] != 35
              && GameEngine.unitState[0] != 34) {
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorTimer[unit] = 5;
            GameEngine.unitState[unit] = 1;
          }
        }

        // A queued attack skips the walk decision so that resolveCollision can fire it.
        if (GameEngine.actorTimer[unit] == 5) {
          continue;
        }

        if (GameEngine.unitState[unit] == 0 || GameEngine.unitState[unit] == 2) {
          GameEngine.actorTimer[unit] = 1;
        } else if (GameEngine.unitState[unit] == 1 || GameEngine.unitState[unit] == 3) {
          GameEngine.actorTimer[unit] = 2;
        } else {
          continue;
        }
      } else {
        continue;
      }
    }

    // This pass uses fixed-point differences, so 2 * viewWidth spans the same two screens as the
    // pixel test above.
    for (int unit = 1; unit < GameEngine.actorCount; unit++) {
      if (GameEngine.unitHealth[unit] <= 0 || GameEngine.entityFlagB[unit]) {
        continue;
      }
      if (GameEngine.unitState[unit] == 5 || GameEngine.unitState[unit] == 4) {
        continue;
      }

      int dx = GameEngine.spriteX[unit] - GameEngine.spriteX[0];
      int dy = GameEngine.spriteY[unit] - GameEngine.spriteY[0];
      if ((GameEngine.levelIndex == 1
              || GameEngine.levelIndex == 5
              || GameEngine.levelIndex >= 100)
          || (dx < 2 * GameEngine.viewWidth
              && dx > -2 * GameEngine.viewWidth
              && dy > -2 * GameEngine.viewHeight
              && dy < 2 * GameEngine.viewHeight)) {
        // Nothing moves while a cooldown is running. actorTimer stays set and is applied on the
        // first frame after the cooldown ends.
        if (GameEngine.actorFlags[unit] > 0) {
          continue;
        }
        if (GameEngine.unitState[unit] == 0 || GameEngine.unitState[unit] == 2) {
          if (GameEngine.actorTimer[unit] == 1) {
            // Even states walk toward negative x at the kind's bodyX1 speed and odd states walk
            // toward positive x. Timer 2 on an even state, or 1 on an odd state, only flips the
            // facing and stops.
            GameEngine.spriteVelX[unit] = -GameEngine.bodyX1[GameEngine.spriteKind[unit]];
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorTimer[unit] = 0;
          } else if (GameEngine.actorTimer[unit] == 2) {
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.unitState[unit] = 1;
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorTimer[unit] = 0;
          }
          continue;
        }
        if (GameEngine.unitState[unit] == 1 || GameEngine.unitState[unit] == 3) {
          if (GameEngine.actorTimer[unit] == 1) {
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.unitState[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorTimer[unit] = 0;
          } else if (GameEngine.actorTimer[unit] == 2) {
            GameEngine.spriteVelX[unit] = GameEngine.bodyX1[GameEngine.spriteKind[unit]];
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorTimer[unit] = 0;
          }
        }
      }
    }
  }

  private static void handleCommandWrapper() {
    handleCommand();
  }

  private static void paintScene(Graphics graphics) {
    paintBackdrop(graphics);
    drawWorld(graphics);
    if (GameEngine.gameActive) {
      paintBars(graphics);
      if (cutsceneActive) {
        paintPanel(graphics, (short) 0);
      } else {
        return;
      }
    } else {
      paintHud(graphics);
    }
  }

  /**
   * True while state 6, 28 or 29 owns the camera. The camera eases only for state 6, or for 28 and
   * 29 before their sequence starts.
   */
  private static boolean handleStateTransition() {
    if (GameEngine.hoverIndex == 6) {
      easeCamera();
      return true;
    }

    if (GameEngine.hoverIndex != 29 && GameEngine.hoverIndex != 28) {
      return false;
    }

    if (GameEngine.pendingIndex == 0) {
      easeCamera();
    }
    return true;
  }

  private static void updateFrame() {
    updateMenu();
    updateState();
    // dirty is set while a cutscene runs. It freezes AI, monsters, view and animations, while menu
    // and state updates continue.
    if (!GameEngine.dirty) {
      updateSpriteAI();
      updateMonsters();
      resetView();
      updateAnimations();
    }
    updateState2();
  }

  private static void startScene(int sceneIndex, int startIndex) {
    GameEngine.inputReady = false;
    GameEngine.cutsceneActive = true;
    GameEngine.pageGroup = (short) sceneIndex;
    GameEngine.cursorRow = 0;
    GameEngine.cursorCol = 0;
    GameEngine.cursorTick = 0;
    currentUnit2 = 0;
    GameEngine.actorTimer[0] = -1;
    centerCameraOn(startIndex);
  }

  private static boolean updateScene(int choiceA, int choiceB) {
    if (GameEngine.cutsceneActive) {
      GameEngine.inputReady = true;

      // Even rows center the camera on choiceA and odd rows on choiceB.
      centerCameraOn((GameEngine.cursorRow & 1) == 0 ? choiceA : choiceB);

      if (cellPatterns[GameEngine.pageGroup][GameEngine.cursorRow].length > 1) {
        if (GameEngine.actorTimer[0] == 4) {
          // cursorCol is kept in 0 .. length - 1 of the current row. When the move is refused, the
          // text scrolls by cursorStep instead.
          if (canStandOn(GameEngine.cursorCol + 2, 0)) {
            GameEngine.cursorCol = (short) (GameEngine.cursorCol + 1);
            if (GameEngine.cursorCol
                >= cellPatterns[GameEngine.pageGroup][GameEngine.cursorRow].length - 1) {
              GameEngine.cursorCol = (short) (
                  cellPatterns[GameEngine.pageGroup][GameEngine.cursorRow].length - 1);
            }
            currentUnit2 = 0;
          } else {
            adjustScroll(-GameEngine.cursorStep, 0);
          }
          GameEngine.actorTimer[0] = -1;
        } else if (GameEngine.actorTimer[0] == 3) {
          if (canStandOn(GameEngine.cursorCol, 0)) {
            GameEngine.cursorCol = (short) (GameEngine.cursorCol - 1);
            if (GameEngine.cursorCol < 0) {
              GameEngine.cursorCol = (short) 0;
            }
            currentUnit2 = 0;
          } else {
            adjustScroll(GameEngine.cursorStep, 0);
          }
          GameEngine.actorTimer[0] = -1;
        }
      } else if (GameEngine.actorTimer[0] == 4) {
        adjustScroll(-GameEngine.cursorStep, 0);
        GameEngine.actorTimer[0] = -1;
      } else if (GameEngine.actorTimer[0] == 3) {
        adjustScroll(GameEngine.cursorStep, 0);
        GameEngine.actorTimer[0] = -1;
      }

      // Actions 5 and 6 move to the next row. After the last row the scene ends, the cursor is
      // reset to row 0, and true is returned once.
      if (GameEngine.actorTimer[0] == 5 || GameEngine.actorTimer[0] == 6) {
        GameEngine.cursorRow = (short) (GameEngine.cursorRow + 1);
        currentUnit2 = 0;
        GameEngine.actorTimer[0] = -1;
        GameEngine.cursorTick = 0;
        GameEngine.inputReady = false;
        if (GameEngine.cursorRow >= cellPatterns[GameEngine.pageGroup].length) {
          GameEngine.cursorRow = (short) 0;
          GameEngine.cutsceneActive = false;
          return true;
        }
      }
      return false;
    }

    return false;
  }

  /**
   * Takes the actor index to follow. Index 0 is the player.
   */
  private static void centerCameraOn(int index) {
    GameEngine.cameraX = GameEngine.spriteX[index] - (GameEngine.viewWidth >> 1);
    // 40960 is 40 pixels in fixed point (40 << 10). The sprite ends up horizontally centered and
    // 40 pixels below the camera top.
    GameEngine.cameraY = GameEngine.spriteY[index] - 40960;
  }

  private static void updateState()
  {
    switch (GameEngine.hoverIndex)
    {
      case 6:
        GameEngine.cameraX = cameraX2;
        GameEngine.cameraY = cameraY2;
        GameEngine.gameActive = true;
        if (GameEngine.entityFlagB[0])
        {
          updateActor(0);
        }
        else
        {
          moveActor(0, true);
        }
        switch (GameEngine.pendingIndex)
        {
          case 0:
            // Waits 10 frames before committing the selection. pendingIndex 2 then stops further
            // commits.
            GameEngine.actionTicks++;
            if (GameEngine.actionTicks < 10)
            {
              break;
            }
            GameEngine.pendingIndex = 1;
            break;
          case 1:
            GameEngine.pendingIndex = 2;
            commitSelection(GameEngine.comboLevel);
            break;
        }
        break;

      case 8:
      case 9:
        GameEngine.gameActive = true;
        GameEngine.cutsceneActive = true;
        // Input is blocked for the first 10 ticks of the scene so a held key does not skip it.
        // actorTimer[0] is cleared every frame so player input never moves the actor here.
        GameEngine.dirty = true;
        switch (GameEngine.pendingIndex)
        {
          case 0:
            startScene(GameEngine.nextState, 0);
            GameEngine.pendingIndex = 1;
            GameEngine.actionTicks = 0;
            break;
          case 1:
            GameEngine.inputReady = true;
            GameEngine.actionTicks++;
            if (GameEngine.actionTicks >= 10)
            {
              if (updateScene(0, 0))
              {
                GameEngine.gameActive = false;
                GameEngine.cutsceneActive = false;
                GameEngine.dirty = false;
                setScreen(0);
              }
            }
            else
            {
              GameEngine.inputReady = false;
            }
            GameEngine.actorTimer[0] = -1;
            break;
        }
        break;

      case 28:
        GameEngine.cameraX = GameEngine.cameraX2;
        GameEngine.cameraY = GameEngine.cameraY2;
        GameEngine.gameActive = true;
        if (GameEngine.entityFlagB[0])
        {
          updateActor(0);
        }
        else
        {
          moveActor(0, true);
        }
        switch (GameEngine.pendingIndex)
        {
          case 0:
            // Hard mode skips scene 70. After 10 ticks it commits the selection, while normal mode
            // restarts the level once the scene finishes.
            if (GameEngine.hardMode)
            {
              GameEngine.introStep = 1;
            }
            else
            {
              startScene(70, 0);
              GameEngine.cameraX = GameEngine.cameraX2;
              GameEngine.cameraY = GameEngine.cameraY2;
            }
            GameEngine.pendingIndex = 1;
            GameEngine.actionTicks = 0;
            GameEngine.currentUnit2 = 0;
            GameEngine.actorTimer[0] = -1;
            break;
          case 1:
            GameEngine.actionTicks++;
            GameEngine.inputReady = true;
            if (GameEngine.hardMode)
            {
              if (GameEngine.actionTicks >= 10)
              {
                GameEngine.currentUnit2 = 0;
                commitSelection(GameEngine.comboLevel);
              }
            }
            else if (GameEngine.actionTicks >= 10)
            {
              if (updateScene(0, 0))
              {
                GameEngine.cameraX = GameEngine.cameraX2;
                GameEngine.cameraY = GameEngine.cameraY2;
                GameEngine.currentUnit2 = 0;
                restartLevel();
              }
            }
            else
            {
              GameEngine.inputReady = false;
              GameEngine.actorTimer[0] = -1;
              GameEngine.currentUnit2 = 0;
            }
            break;
        }
        break;

      case 29:
        if (GameEngine.actorTimer[0] == 1 || GameEngine.actorTimer[0] == 2)
        {
          GameEngine.actorTimer[0] = -1;
          GameEngine.currentUnit2 = 0;
        }
        switch (GameEngine.pendingIndex)
        {
          case 0:
            GameEngine.entityFlagB[0] = false;
            // The player keeps its facing while switching to state 30 or 31. The scene then starts
            // after a 20-frame countdown.
            GameEngine.unitState[0] = (GameEngine.unitState[0] & 1) == 0 ? (byte) 30 : (byte) 31;
            if (GameEngine.entityFlagB[0])
            {
              updateActor(0);
            }
            else
            {
              moveActor(0, true);
            }
            GameEngine.gameActive = true;
            GameEngine.cameraX = GameEngine.cameraX2;
            GameEngine.cameraY = GameEngine.cameraY2;
            GameEngine.pendingIndex = 1;
            GameEngine.countdown = 20;
            GameEngine.actorTimer[0] = -1;
            GameEngine.currentUnit2 = 0;
            break;
          case 1:
            if (GameEngine.entityFlagB[0])
            {
              updateActor(0);
            }
            else
            {
              moveActor(0, true);
            }
            GameEngine.countdown--;
            if (GameEngine.countdown <= 0)
            {
              GameEngine.pendingIndex = 2;
              GameEngine.gameActive = true;
              startScene(70, 0);
              GameEngine.cameraX = GameEngine.cameraX2;
              GameEngine.cameraY = GameEngine.cameraY2;
              GameEngine.pendingIndex = 2;
              GameEngine.actionTicks = 0;
            }
            GameEngine.actorTimer[0] = -1;
            GameEngine.currentUnit2 = 0;
            break;
          case 2:
            GameEngine.actionTicks++;
            GameEngine.inputReady = true;
            if (GameEngine.actionTicks >= 10)
            {
              if (updateScene(0, 0))
              {
                GameEngine.cameraX = GameEngine.cameraX2;
                GameEngine.cameraY = GameEngine.cameraY2;
                GameEngine.currentUnit2 = 0;
                restartLevel();
              }
            }
            else
            {
              GameEngine.inputReady = false;
              GameEngine.actorTimer[0] = -1;
              GameEngine.currentUnit2 = 0;
            }
            break;
        }
        break;
    }
  }

  private static void enterTileState(int row, int col) {
    // While states 28 or 29 run in the menu screen, no tile can replace them.
    if (GameEngine.gameState == STATE_GAMENU
        && (GameEngine.hoverIndex == 28 || GameEngine.hoverIndex == 29)) {
      return;
    }

    if (GameEngine.objectTypes[row][col] == 8 && !musicOn) {
      return;
    }

    // Fires only while the tile's counter is below 1. The counter is a byte, and capping it at 100
    // keeps it clear of the 127 wrap.
    if (GameEngine.objectState[row][col] < 1) {
      // The sequence counters are reset only when the state actually changes, so retriggering the
      // same state does not restart it.
      if (GameEngine.gameState != STATE_GAMENU
          || GameEngine.hoverIndex != GameEngine.objectTypes[row][col]) {
        GameEngine.pendingIndex = 0;
        GameEngine.actionTicks = 0;
        GameEngine.cameraX = GameEngine.cameraX2;
        GameEngine.cameraY = GameEngine.cameraY2;
      }

      GameEngine.objectState[row][col] = (byte) (GameEngine.objectState[row][col] + 1);
      if (GameEngine.objectState[row][col] > 100) {
        GameEngine.objectState[row][col] = (byte) 100;
      }

      setScreen(STATE_GAMENU);
      GameEngine.hoverIndex = GameEngine.objectTypes[row][col];
      // The first sprite id of the cell selects the scene. A cell with no sprites gives 0.
      nextState = GameEngine.cellSprites[row][col].length > 0
          ? GameEngine.cellSprites[row][col][0]
          : 0;
    }
  }

  private static void setState(int state)
  {
    // States 28 and 29 cannot be interrupted while they run.
    if (GameEngine.gameState == STATE_GAMENU
        && (GameEngine.hoverIndex == 28 || GameEngine.hoverIndex == 29))
    {
      return;
    }
    // Asking for the state that is already active keeps its pendingIndex and actionTicks, so its
    // sequence continues.
    if (GameEngine.gameState != STATE_GAMENU || GameEngine.hoverIndex != state)
    {
      GameEngine.pendingIndex = 0;
      GameEngine.actionTicks = 0;
    }
    GameEngine.hoverIndex = state;
    setScreen(STATE_GAMENU);
    GameEngine.cameraX = GameEngine.cameraX2;
    GameEngine.cameraY = GameEngine.cameraY2;
  }

  private static void endCutscene()
  {
    // Only state 30 in the menu screen ends this way. Otherwise nothing happens.
    if (GameEngine.gameState == STATE_GAMENU && GameEngine.hoverIndex == 30)
    {
      GameEngine.gameActive = false;
      GameEngine.cutsceneActive = false;
      setScreen(STATE_TITLE);
      GameEngine.actorTimer[0] = -1;
    }
  }

    private static boolean attackUnit(int attacker, int target) {
        byte playerType = spriteKind[attacker];
        byte frame = actorFrame[attacker];
        if (target == 0) {
            // While the active-slot ability is expanded, hits on unit 0 are ignored completely,
            // including energy drain.
            if (expandedFlags[activeSlot]) {
                return true;
            }

            if (unitState[target] == 14 && spriteX[target] > spriteX[attacker]
                    || unitState[target] == 15 && spriteX[target] < spriteX[attacker]) {
                // A blocked hit costs a fixed attackRange of energy, but only when the scaled
                // damage would be nonzero. Zero-damage frames leave the stock untouched.
                if (damageFactor * damageTable[playerType][frame] / 100 > 0) {
                    drainEnergy(attackRange);
                }
                // The stock is read after the drain, so a block that just ran the stock out sets
                // the flag the HUD uses to flash the energy bar.
                if (currentStock == 0)
                    blocked = true;
            }

            // A block facing the attacker absorbs the hit while energy remains
            if (currentStock != 0 && (unitState[target] == 14 && spriteX[target] > spriteX[attacker]
                    || unitState[target] == 15 && spriteX[target] < spriteX[attacker]))
                return true;
            // Only reached when the block did not absorb the hit: either the target faces away, or
            // the drain just emptied the stock. The percentage is recomputed each time, e.g.
            // damageFactor 100 with a table value of 35 removes 35 health.
            unitHealth[target] -= (damageFactor * damageTable[playerType][frame] / 100);

            // The subtraction has already run, so a zero-damage frame reaches here with health
            // unchanged and skips every hit reaction.
            if (damageFactor * damageTable[playerType][frame] / 100 == 0)
                return true;
            if (unitHealth[target] <= 0) {
                unitHealth[target] = 0;
                // States come in even/odd pairs, so bit 0 keeps the target's side when it switches
                // to the 4/5 pair on reaching zero health.
                setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 4 : 5);
                return true;
            }
            if (unitState[target] == 30 || unitState[target] == 31 || unitState[target] == 28
                    || unitState[target] == 29) {
                // The airborne states 28 to 31 take the side from the attacker's bit 0, not the
                // target's, unlike the other branches.
                setSpriteState(target, (unitState[attacker] & 1) != 0 ? (byte) 10 : 11);
                return true;
            }
            if (unitState[target] == 20 || unitState[target] == 21) {
                // States 20 and 21 keep their state and only get the timer set to 4.
                actorTimer[target] = 4;
                return true;
            }
            setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 8 : 9);
            return true;
        }

        if (attacker == 0) {
            boolean hit = false;
            // Each of the four role rows has 10 cost entries. The attacker's frame is checked
            // against every row in each pass.
            for (int x = 0; x < 10; ++x) {
                if (frame == itemCosts[emptyType][x]) {
                    actorFlags[target] = 10;
                    entityDead[target] = false;
                    removeSlot((byte) 10, spriteX[target], spriteY[target]);
                    if (spriteX[attacker] > spriteX[target]) {
                        entityFlagB[target] = false;
                        // actorFlags was just set to 10, so the knockback is 4 * attackPower / 10.
                        // For example, attackPower 25 gives a speed of 10 away from the attacker.
                        spriteVelX[target] = -4 * attackPower / actorFlags[target];
                        unitState[target] = 11;
                    } else {
                        entityFlagB[target] = false;
                        spriteVelX[target] = 4 * attackPower / actorFlags[target];
                        unitState[target] = 10;
                    }
                    actorTimer[target] = -1;
                    return true;
                }
                if (frame == itemCosts[roleRanged][x]) {
                    // This reads healAmounts with the ranged role's level, so
                    // currentExtra[roleRanged] must stay within 0 to 4.
                    actorFlags[target] = healAmounts[currentExtra[roleRanged]];
                    removeSlot((byte) 10, spriteX[target], spriteY[target]);
                    addSlot((byte) 10, spriteX[target], spriteY[target], 30);
                    entityDead[target] = true;
                    return true;
                }
                if (frame == itemCosts[roleSpawn][x]) {
                    addSlotAt((byte) 11, spriteX[target], spriteY[target]);
                    hit = true;
                    // A spawn-role match does not return. The loop goes on so the hit takes the
                    // normal damage path below with defenseTableC.
                    continue;
                }
                if (frame == itemCosts[activeSlot][x])
                    return true;
            }
            // Targets already in the 4/5 pair take no further damage.
            if (unitState[target] == 4 || unitState[target] == 5)
                return true;
            entityDead[target] = false;
            removeSlot((byte) 10, spriteX[target], spriteY[target]);
            if (hit)
                unitHealth[target] -= ((attackFactor * Math.max(0,
                        ((100 - defenseTableC[spriteKind[target]])) * damageTable[playerType][frame] / 100))
                        / 100);
            else
                unitHealth[target] -= ((attackFactor * Math.max(0, ((100 - ((currentVariant == 0) ? defenseTableA
                        : defenseTableB)[spriteKind[target]]))
                        * damageTable[playerType][frame] / 100))
                        / 100);
            // Effect 1 is used when the attacker is left of the target, and 0 otherwise.
            addSlotAt((spriteX[attacker] < spriteX[target]) ? (byte) 1 : 0, spriteX[attacker],
                    spriteY[attacker]);
            if (unitHealth[target] <= 0) {
                unitHealth[target] = 0;
                if (hardMode) {
                    ++elapsed;
                    // In hard mode comboLevel is expected in 100 to 103, since bonusValues has
                    // only four entries.
                    bonusTimer += bonusValues[comboLevel - 100];
                }
                setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 4 : 5);
            } else if (frame == 4 || frame == 8 || frame == 25)
                setSpriteState(target, (byte) 11);
            else if (frame == 5 || frame == 9 || frame == 24)
                setSpriteState(target, (byte) 10);
            else
                setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 8 : 9);
            return true;
        }

        return false;
    }

    private static void startAttack(int m) {
        byte frame = actorFrame[m];

        if (m == 0) {
            // Unlike in attackUnit, this loop never exits early, so any repeated matches in a row
            // each add an effect.
            for (int x = 0; x < 10; ++x) {
                if (frame == itemCosts[emptyType][x])
                    addSlotAt((unitState[m] & 1) == 0 ? (byte) 8 : 9, spriteX[m], spriteY[m]);
                else if (frame == itemCosts[roleRanged][x])
                    addSlotAt((unitState[m] & 1) == 0 ? (byte) 6 : 7, spriteX[m], spriteY[m]);
                else if (frame == itemCosts[roleSpawn][x]) {
                    addSlotAt((unitState[m] & 1) == 0 ? (byte) 2 : 3, spriteX[m], spriteY[m]);
                    addSlotAt((unitState[m] & 1) == 0 ? (byte) 4 : 5, spriteX[m], spriteY[m]);
                } else if (frame == itemCosts[activeSlot][x]) {
                    // This sets the flag that makes attackUnit ignore every hit on unit 0.
                    expandedFlags[activeSlot] = true;
                    actorFlags[m] = pointsBonus[currentExtra[activeSlot]];
                    addSlot((byte) 12, spriteX[m], spriteY[m], actorFlags[m]);
                }
            }
        }
    }

    /**
     * Handles the end of a state for kind 0 and moves it to the next one. It returns true only
     * when a transition was handled.
     */
    private static boolean advanceUnitState(int m) {
        boolean result = false;

        if (spriteKind[m] == 0) {
            if (unitState[m] == 33 || unitState[m] == 47) {
                unitState[m] = 29;
                // Walking states turn into jumps here. Horizontal speed scales bodyX2 by
                // attackFactor2 as a percentage, and vertical speed takes bodyY2 as it is.
                spriteVelX[m] = attackFactor2 * bodyX2[spriteKind[m]] / 100;
                spriteVelY[m] = bodyY2[spriteKind[m]];
                result = true;
            } else if (unitState[m] == 32 || unitState[m] == 46) {
                unitState[m] = 28;
                spriteVelX[m] = -attackFactor2 * bodyX2[spriteKind[m]] / 100;
                spriteVelY[m] = bodyY2[spriteKind[m]];
                result = true;
            } else if (unitState[m] == 26 || unitState[m] == 27) {
                unitState[m] = ((unitState[m] & 1) == 0 ? (byte) 0 : 1);
                result = true;
            } else if (unitState[m] == 5) {
                unitState[m] = 7;
                setState(28);
                updateState();
                result = true;
            } else if (unitState[m] == 4) {
                unitState[m] = 6;
                setState(28);
                updateState();
                result = true;
            } else if (unitState[m] == 13) {
                actorAnimTime[m] = 0;
                // Damage is applied once the animation reaches the attack frame listed for this
                // kind and frame. A levelLayoutC entry of -1 ends the combo.
                if (actorAnim[m] == attackFrameTable[spriteKind[m]][actorFrame[m]]) {
                    applyHitDamage(m);
                    if (levelLayoutC[spriteKind[m]][actorFrame[m]] != -1)
                        setSpriteState(m, unitState[m]);
                    else {
                        unitState[m] = 1;
                        // Landing in the air picks the falling or rising airborne state from the
                        // sign of the vertical speed. A speed of zero keeps standing state 1.
                        if (spriteVelY[m] > 0)
                            unitState[m] = 29;
                        else if (spriteVelY[m] < 0)
                            unitState[m] = 31;
                        actorTimer[m] = -1;
                    }
                } else if (actorTimer[m] < 1 || actorTimer[m] > 4 || entityFlagC[m]
                        || tileGrid[actorFrame[m]][actorTimer[m]] == -1) {
                    entityFlagC[m] = false;
                    unitState[m] = 1;
                    if (spriteVelY[m] > 0)
                        unitState[m] = 29;
                    else if (spriteVelY[m] < 0)
                        unitState[m] = 31;
                    actorTimer[m] = -1;
                } else {
                    moveActor(m, true);
                    if (unitState[m] == 1 && actorTimer[m] >= 0) {
                        // A buffered input, where actorTimer is at least 0, chains the next move
                        // and is then cleared, along with the pending key code.
                        setActorState(m, (byte) 13, tileGrid[actorFrame[m]][actorTimer[m]]);
                        actorTimer[m] = -1;
                        currentUnit2 = 0;
                    }
                }
                result = true;
            } else if (unitState[m] == 12) {
                actorAnimTime[m] = 0;
                if (actorAnim[m] == attackFrameTable[spriteKind[m]][actorFrame[m]]) {
                    applyHitDamage(m);
                    if (levelLayoutC[spriteKind[m]][actorFrame[m]] != -1)
                        setSpriteState(m, unitState[m]);
                    else {
                        unitState[m] = 0;
                        if (spriteVelY[m] > 0)
                            unitState[m] = 28;
                        else if (spriteVelY[m] < 0)
                            unitState[m] = 30;
                        actorTimer[m] = -1;
                    }
                } else if (actorTimer[m] < 1 || actorTimer[m] > 4 || entityFlagC[m]
                        || tileGrid[actorFrame[m]][actorTimer[m]] == -1) {
                    entityFlagC[m] = false;
                    unitState[m] = 0;
                    if (spriteVelY[m] > 0)
                        unitState[m] = 28;
                    else if (spriteVelY[m] < 0)
                        unitState[m] = 30;
                    actorTimer[m] = -1;
                } else {
                    moveActor(m, true);
                    if (unitState[m] == 0 && actorTimer[m] >= 0) {
                        unitState[m] = 12;
                        setActorState(m, (byte) 12, tileGrid[actorFrame[m]][actorTimer[m]]);
                        actorTimer[m] = -1;
                        currentUnit2 = 0;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Draws the HUD overlay. It skips drawing entirely while the canvas state is 0 or gameActive
     * is set.
     */
    private static void paintHud(Graphics g) {
        if (GameCanvas.state == 0 || gameActive)
            return;

        byte choice = lastChoice;
        if (unitState[0] == 12 || unitState[0] == 13) {
            // Combo hints depend on which of tileGrid columns 1, 2 and 4 lead on from the current
            // frame. Three-way and two-way combinations are tested first.
            if (tileGrid[actorFrame[0]][4] != -1 && tileGrid[actorFrame[0]][2] != -1
                    && tileGrid[actorFrame[0]][1] != -1)
                choice = 27;
            else if (tileGrid[actorFrame[0]][4] != -1 && tileGrid[actorFrame[0]][2] != -1)
                choice = 9;
            else if (tileGrid[actorFrame[0]][1] != -1 && tileGrid[actorFrame[0]][2] != -1)
                choice = 10;
            else if (tileGrid[actorFrame[0]][1] != -1 && tileGrid[actorFrame[0]][4] != -1)
                choice = 11;
            else if (tileGrid[actorFrame[0]][1] != -1)
                choice = 14;
            else if (tileGrid[actorFrame[0]][2] != -1)
                choice = 15;
            else if (tileGrid[actorFrame[0]][4] != -1)
                choice = 13;
            if (choice >= 0 && ((actorFrame[0] >= 0 && actorFrame[0] <= 13)
                    || (actorFrame[0] >= 44 && actorFrame[0] <= 47)))
                drawFrame(sprites[7], choice, animFrame, screenWidth >> 1,
                        screenHeight, 0, g);
        }

        if (hardMode) {
            g.setColor(0, 0, 0);
            g.drawRect(21, barY - 1, barWidth + 1, 6);
            g.setColor(100, 0, 0);
            if (elapsed >= hitThreshold)
                g.setColor(0, 100, 0);
            g.fillRect(22, barY, barWidth, 5);
            g.setColor(255, 100, 100);
            if (elapsed >= hitThreshold)
                g.setColor(100, 255, 100);
            if (energyMax - energyUsed > 0)
                g.fillRect(22, barY, (energyMax - energyUsed) * barWidth / energyMax, 5);
        }

        if (lastChoice >= 0)
            drawFrame(sprites[7], lastChoice, animFrame, screenWidth >> 1,
                    screenHeight, 0, g);

        drawFrame(sprites[7], 0, animFrame, 0, 0, 0, g);

        g.setColor(245, 0, 0);
        // The bar is 102 pixels long at full health. baseSpeeds[kind] acts as the maximum, and it
        // must not be zero.
        g.drawLine(3, 3, 3 + 102 * unitHealth[0] / baseSpeeds[spriteKind[0]], 3);
        g.setColor(183, 0, 0);
        g.drawLine(3, 3 + 1, 3 + 102 * unitHealth[0] / baseSpeeds[spriteKind[0]],
                3 + 1);
        g.setColor(0, 192, 255);
        g.drawLine(3, 3 + 4, 3 + 102 * currentStock / energyCapacity, 3 + 4);
        g.setColor(0, 134, 178);
        g.drawLine(3, 3 + 5, 3 + 102 * currentStock / energyCapacity, 3 + 5);
        // The clip widths match the line lengths, so the bar images show only the filled part. The
        // full-screen clip is restored afterwards.
        g.setClip(3, 3, 102 * unitHealth[0] / baseSpeeds[spriteKind[0]], 6);
        g.drawImage(healthBarImage2, 3, 3, 0);
        g.setClip(3, 3 + 4, 102 * currentStock / energyCapacity, 6);
        g.drawImage(energyBarImage, 3, 3 + 4, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (blocked) {
            g.setColor(255, 255, 0);
            g.fillRect(3, 3 + 4, 102 + 1, 2);
            // The flash lasts a single frame, because the flag is cleared as soon as it has been
            // drawn.
            blocked = false;
        }
        drawFrame(sprites[7], 18, animFrame, 0, 0, 0, g);
        drawFrame(sprites[7], (alarmOn) ? 17 : 16, animFrame, 0, 0, 0, g);
        drawFrame(sprites[7], 1, animFrame, 0, screenHeight, 0, g);
        drawFrame(sprites[7], 2 + currentVariant, animFrame, 0, screenHeight, 0, g);
        drawFrame(sprites[7], 4 + currentFace, animFrame, 0, screenHeight, 0, g);
        drawFrame(sprites[7], 8, animFrame, screenWidth, screenHeight, 0, g);
        // Any hint from the previous frame is shown once and then cleared.
        lastChoice = -1;
        if (hardMode) {
            TextManager.drawString(bonusTimer + "", 20, (20 - TextManager.lineHeights[0]) / 2, 0, -1, g, 1);
            TextManager.drawString(elapsed + "", screenWidth - 2, (20 - TextManager.lineHeights[0]) / 2, 0, -1, g, 8);
        }
    }

    // Only pickups within one view of the player are handled
    private static void wakeNearbyUnit(int m) {
        int dx = pickupX[m] - spriteX[0];
        int dy = pickupY[m] - spriteY[0];
        if (dx < viewWidth && dx > -viewWidth && dy > (-viewHeight)
                && dy < viewHeight) {
            collectPickup(m);
        }
    }

    /**
     * Handles menu and text-page input for each game state using the pending key code. 304 and 299
     * confirm, while 300 and 301 move the cursor or scroll. The code is cleared only when it is
     * consumed.
     */
    private static void handleInput() {
        int delta = 0;
        int axis = 0;
        if (gameState == 5) {
            if (currentUnit2 == 304 || currentUnit2 == 299) {
                // Confirming resets all three percentage factors to 100 before the chosen combo
                // type is applied.
                attackFactor = 100;
                attackFactor2 = 100;
                damageFactor = 100;
                checkComboType(bonusSlots[bossPhase]);
                cardSlots[0] = 0;
                cardSlots[1] = 0;
                cardSlots[2] = 0;
                setScreen(6);
                currentUnit2 = 0;
                return;
            }

            if (currentUnit2 == 301) {
                // The cursor moves only when canStandOn allows it. Otherwise the view scrolls by
                // cursorStep. bossPhase is clamped to the bounds of bonusSlots.
                if (canStandOn(bossPhase + 2, 0)) {
                    ++bossPhase;
                    if (bossPhase >= bonusSlots.length)
                        bossPhase = (byte) (bonusSlots.length - 1);
                    cursorCol = bossPhase;
                    currentUnit2 = 0;
                    return;
                }
                delta = -cursorStep;
                axis = 0;
            } else {
                if (currentUnit2 != 300)
                    return;
                if (canStandOn(bossPhase, 0)) {
                    --bossPhase;
                    if (bossPhase < 0)
                        bossPhase = 0;
                    cursorCol = bossPhase;
                    currentUnit2 = 0;
                    return;
                }
                delta = cursorStep;
                axis = 0;
            }
        } else if (gameState == 6) {
            if (currentUnit2 == 304 || currentUnit2 == 299) {
                if (menuMode >= 0) {
                    // An upgrade level goes no higher than 4, which matches the 5 entries in
                    // healAmounts and pointsBonus.
                    if (currentExtra[menuMode] <= 3) {
                        ++currentExtra[menuMode];
                        menuMode = -1;
                    }
                } else {
                    setScreen((levelIndex == 2 || levelIndex == 4 || levelIndex == 5) ? 12 : 9);
                }
                currentUnit2 = 0;
                return;
            }

            if (currentUnit2 == 301) {
                if (menuMode >= 0) {
                    ++menuMode;
                    // The menu cursor wraps around the four roles.
                    if (menuMode >= 4)
                        menuMode = 0;
                    currentUnit2 = 0;
                    return;
                }
                return;
            } else {
                if (currentUnit2 != 300) {
                    return;
                }

                if (menuMode < 0)
                    return;
                --menuMode;
                if (menuMode < 0)
                    menuMode = 3;
                currentUnit2 = 0;
                return;
            }
        } else if (gameState == 10) {
            if (currentUnit2 == 304 || currentUnit2 == 299) {
                ++cursorRow;
                cursorCol = 0;
                cursorTick = 0;
                // Going past the last row of the page group ends the text and moves on to the next
                // screen.
                if (cursorRow >= cellPatterns[pageGroup].length)
                    enterStage(hardMode ? 100 : 0);
                currentUnit2 = 0;
                return;
            }

            if (currentUnit2 == 300) {
                delta = cursorStep;
                axis = 1;
            } else {
                if (currentUnit2 != 301) {
                    return;
                }

                delta = -cursorStep;
                axis = 1;
            }
        } else if (gameState == 3) {
            if (currentUnit2 == 304 || currentUnit2 == 299) {
                ++cursorRow;
                cursorCol = 0;
                cursorTick = 0;
                if (cursorRow >= cellPatterns[pageGroup].length)
                    setScreen(hardMode ? 9 : 5);
                currentUnit2 = 0;
                return;
            }

            if (currentUnit2 == 300) {
                delta = cursorStep;
                axis = 1;
            } else {
                if (currentUnit2 != 301) {
                    return;
                }

                delta = -cursorStep;
                axis = 1;
            }
        } else if (gameState == 4) {
            if (currentUnit2 == 304 || currentUnit2 == 299) {
                ++cursorRow;
                cursorCol = 0;
                cursorTick = 0;
                if (cursorRow >= cellPatterns[pageGroup].length)
                    if (continueFlag == 0)
                        enterStage(levelIndex + 1);
                    else
                        finishGame();
                currentUnit2 = 0;
                return;
            }

            if (currentUnit2 == 300) {
                delta = cursorStep;
                axis = 1;
            } else {
                if (currentUnit2 != 301) {
                    return;
                }

                delta = -cursorStep;
                axis = 1;
            }
        } else if (gameState == 11) {
            if (currentUnit2 == 304 || currentUnit2 == 299) {
                ++cursorRow;
                cursorCol = 0;
                cursorTick = 0;
                if (cursorRow >= cellPatterns[pageGroup].length)
                    finishGame();
                currentUnit2 = 0;
                return;
            }

            if (currentUnit2 == 300) {
                delta = cursorStep;
                axis = 1;
            } else {
                if (currentUnit2 != 301) {
                    return;
                }

                delta = -cursorStep;
                axis = 1;
            }
        } else {
            if (gameState != 12) {
                return;
            }

            if (currentUnit2 == 304 || currentUnit2 == 299) {
                ++cursorRow;
                cursorCol = 0;
                cursorTick = 0;
                if (cursorRow >= cellPatterns[pageGroup].length)
                    setScreen(9);
                currentUnit2 = 0;
                return;
            }

            if (currentUnit2 == 300) {
                delta = cursorStep;
                axis = 1;
            } else {
                if (currentUnit2 != 301) {
                    return;
                }

                delta = -cursorStep;
                axis = 1;
            }
        }

        // States that did not return earlier scroll here, with axis 0 for horizontal and 1 for
        // vertical.
        adjustScroll(delta, axis);
    }

    /**
     * Returns true only when both the left and right edges of non-negative entry index in the
     * current pattern row lie within 0..panelHeight[row] after the scroll offset cursorTick is
     * applied. Index 0 is always refused, and an index that is missing or negative gives false.
     */
    private static boolean canStandOn(int index, int row) {
        if (index == 0)
            return false;
        // The running edge starts 2 left of the panel origin, matching the start used by
        // adjustScroll, so both methods measure the same layout.
        int x = panelScrollY[row] - 2;
        boolean leftOk = false;
        boolean rightOk = false;
        for (int i = 0; i < cellPatterns[pageGroup][cursorRow].length; i++) {
            if (cellPatterns[pageGroup][cursorRow][i] >= 0) {
                // The left edge is tested before this entry's width is added and the right edge
                // after, so one pass over the row yields both edges.
                if (i == index && cursorTick + x - 2 >= 0
                        && cursorTick + x - 2 <= panelHeight[row]) {
                    leftOk = true;
                }
                x += TextManager.getTextHeight(cellPatterns[pageGroup][cursorRow][i], 2);
                if (i == index && cursorTick + x >= 0
                        && cursorTick + x <= panelHeight[row]) {
                    rightOk = true;
                }
                if (i == index) {
                    return leftOk && rightOk;
                }
            }
        }
        return false;
    }

    /**
     * Scrolls the current pattern row by delta, but only when its total measured width reaches the
     * panel's view height. cursorTick stays in the range -(width - view)..0, so the row never
     * scrolls past either end.
     */
    private static void adjustScroll(int delta, int row) {
        int width = panelScrollY[row] - 2;
        for (int i = 0; i < cellPatterns[pageGroup][cursorRow].length; i++) {
            if (cellPatterns[pageGroup][cursorRow][i] >= 0) {
                width += TextManager.getTextHeight(cellPatterns[pageGroup][cursorRow][i], 2);
            }
        }
        // Content that fits in the view leaves cursorTick unchanged, and delta is ignored.
        if (width < panelViewHeight[row])
            return;
        cursorTick += delta;
        if (cursorTick > 0) {
            // Clamped at 0 so the start of the row never moves right of its origin.
            cursorTick = 0;
        } else if (cursorTick < -width + panelViewHeight[row]) {
            // Clamped so the end of the row stops at the view edge. For example, width 150 with
            // view 100 gives a lower limit of -50.
            cursorTick = (short) (-width + panelViewHeight[row]);
        }
    }

    /**
     * Switches gameState and sets up the chosen screen. Several branches call setScreen again, so
     * one call can pass straight through to a later screen when the wanted pattern group is null.
     */
    public static void setScreen(int state) {
        // Map data is cleared only on a real change into state -1. Setting -1 again while already
        // in -1 keeps the data.
        if (state == -1 && state != gameState) {
            clearMapData();
        }
        // gameState is assigned before the branches run, so a nested setScreen call inside a
        // branch overwrites it and the nested screen wins.
        gameState = state;

        if (gameState == 5) {
            bossPhase = 0;
            int extraSlots = 1;
            int matches;
            // The card slots are summed as a count of matches, which assumes each slot holds 0 or
            // 1. A sum of 3 gives 4 slots (three kinds plus the -1 end marker), a sum of 2 gives 2
            // slots, and anything else gives 1.
            if ((matches = cardSlots[0] + cardSlots[1] + cardSlots[2]) == 3) {
                extraSlots += 3;
            } else if (matches == 2) {
                extraSlots++;
            }
            // bonusSlots always ends with -1 as an end marker.
            bonusSlots = new byte[extraSlots];
            if (extraSlots == 4) {
                bonusSlots[0] = KIND_E;
                bonusSlots[1] = KIND_D;
                bonusSlots[2] = KIND_F;
                bonusSlots[3] = -1;
            } else if (extraSlots == 2) {
                // With two matches, the pair of slots that are set decides the single bonus kind.
                if (cardSlots[slotFirst] > 0 && cardSlots[slotThird] > 0) {
                    bonusSlots[0] = KIND_E;
                } else if (cardSlots[slotFirst] > 0 && cardSlots[slotSecond] > 0) {
                    bonusSlots[0] = KIND_D;
                } else if (cardSlots[slotThird] > 0 && cardSlots[slotSecond] > 0) {
                    bonusSlots[0] = KIND_F;
                }
                bonusSlots[1] = -1;
            } else {
                bonusSlots[0] = -1;
            }

            // pageGroup is chosen from the slot count first and then from the kind, so 1 slot
            // gives 20, 4 slots give 24, and a single kind gives 21 to 23.
            if (extraSlots == 1) {
                pageGroup = 20;
            } else if (extraSlots == 4) {
                pageGroup = 24;
            } else if (bonusSlots[0] == KIND_E) {
                pageGroup = 21;
            } else if (bonusSlots[0] == KIND_D) {
                pageGroup = 22;
            } else if (bonusSlots[0] == KIND_F) {
                pageGroup = 23;
            }
            cursorRow = 0;
            cursorCol = 0;
            cursorTick = 0;
            // On level 0 this screen is skipped straight to state 9, but inputReady below is still
            // set once the nested call returns.
            if (levelIndex == 0) {
                setScreen(9);
            }
            inputReady = true;
        } else if (gameState == 6) {
            menuMode = 0;
            inputReady = true;
        } else if (gameState == 10) {
            pageGroup = (short) (hardMode ? 77 : 25);
            cursorRow = 0;
            cursorCol = 0;
            cursorTick = 0;
            // A null pattern group means this screen has no content, so play goes straight on:
            // stage 100 in hard mode, stage 0 otherwise.
            if (cellPatterns[pageGroup] == null) {
                enterStage(hardMode ? 100 : 0);
            }
            inputReady = true;
        } else if (gameState == 11) {
            if (hardMode) {
                pageGroup = (short) (introStep == 1 ? 81 : 80);
            } else {
                // Finishing normal mode marks stage 100 as both highest and last, and saves before
                // the ending pages are shown.
                highestStage = 100;
                lastStage = 100;
                GameCanvas.saveGame();
                actionTicks = 0;
                pageGroup = 26;
            }
            cursorRow = 0;
            cursorCol = 0;
            cursorTick = 0;
            if (cellPatterns[pageGroup] == null) {
                finishGame();
            }
            inputReady = true;
        } else if (gameState == 3) {
            // In normal mode each level has its own page group, 27 + levelIndex, so page groups 27
            // to 38 are reserved for this.
            pageGroup = hardMode ? (short) 78 : (short) (27 + levelIndex);
            cursorRow = 0;
            cursorCol = 0;
            cursorTick = 0;
            if (cellPatterns[pageGroup] == null) {
                setScreen(hardMode ? 9 : 5);
            }
            inputReady = true;
        } else if (gameState == 4) {
            // With no health left in slot 0 in normal mode, the level is restarted and no screen
            // is shown.
            if (unitHealth[0] == 0 && !hardMode) {
                enterStage(levelIndex);
                return;
            }
            // Normal mode uses page group 39 + levelIndex. When that group is null, play moves on
            // to the next stage, or the game finishes if continueFlag is set.
            pageGroup = hardMode ? (short) 79 : (short) (39 + levelIndex);
            cursorRow = 0;
            cursorCol = 0;
            cursorTick = 0;
            // In hard mode, intro steps 1 and 3 skip to state 11.
            if (hardMode && (introStep == 1 || introStep == 3)) {
                setScreen(11);
            } else if (cellPatterns[pageGroup] == null) {
                if (continueFlag == 0) {
                    enterStage(levelIndex + 1);
                } else {
                    finishGame();
                }
            }
            inputReady = true;
        } else if (gameState == 12) {
            pageGroup = 74;
            cursorRow = 0;
            cursorCol = 0;
            cursorTick = 0;
            if (cellPatterns[pageGroup] == null) {
                setScreen(9);
            }
            inputReady = true;
        } else if (gameState == 8 || gameState == 7) {
            fadeProgress = 0;
            inMatch = true;
            cutsceneActive = false;
        } else if (gameState == 0) {
            // Leaving for state 0 does nothing unless a match is running.
            if (!inMatch)
                return;
            inMatch = false;
        }
    }

    /**
     * Reads every table from the "cp" short array in one fixed order. Each read advances byteIdx,
     * so adding, removing or reordering any read shifts every value after it.
     */
    private static void loadTables(MIDlet midlet) {
        stageCount = 5;
        attackFrameTable = new byte[stageCount][];
        levelLayoutC = new byte[stageCount][];
        canInteract = new boolean[stageCount][];
        damageTable = new int[stageCount][];
        cellCounts = new int[stageCount][];
        cellTimers = new int[stageCount][];
        cellLinks = new int[stageCount][];
        cellStates = new int[stageCount][];
        cellColors = new int[stageCount][];
        baseSpeeds = new int[stageCount];
        spriteClass = new int[stageCount];
        levelLayoutA = new byte[stageCount][50];
        bodyX1 = new int[stageCount];
        bodyY1 = new int[stageCount];
        bodyX2 = new int[stageCount];
        bodyY2 = new int[stageCount];
        defenseTableA = new int[stageCount];
        defenseTableB = new int[stageCount];
        defenseTableC = new int[stageCount];
        hitboxX1 = new int[stageCount];
        hitboxY1 = new int[stageCount];
        hitboxX2 = new int[stageCount];
        hitboxY2 = new int[stageCount];
        spriteClass[0] = 1;
        spriteClass[1] = 2;
        spriteClass[2] = 3;
        spriteClass[4] = 5;
        short[] data = loadShortArray(midlet, "cp");
        int byteIdx = 0;
        // Clears every layout entry first, because each stage's count may fill only part of its 50
        // entries.
        for (int r = 0; r < 5; r++) {
            for (int i = 0; i < 50; i++) {
                levelLayoutA[r][i] = 0;
            }
        }
        for (int r = 0; r < 5; r++) {
            // Each stage's layout starts with its own count. A count over 50 would overflow the
            // row.
            short count = data[byteIdx++];
            for (int i = 0; i < count; i++) {
                levelLayoutA[r][i] = (byte) data[byteIdx++];
            }
        }
        // entries 30 and 31 fall back to entries 0 and 1 when unset
        for (int r = 0; r < 5; r++) {
            if (levelLayoutA[r][30] <= 0) {
                levelLayoutA[r][30] = levelLayoutA[r][0];
            }
            if (levelLayoutA[r][31] <= 0) {
                levelLayoutA[r][31] = levelLayoutA[r][1];
            }
        }
        energyCapacity = data[byteIdx++];
        // Stock starts full, at capacity.
        currentStock = energyCapacity;
        bonusLimit = data[byteIdx++];
        maxStock = data[byteIdx++];
        attackRange = data[byteIdx++];
        for (int r = 0; r < 4; r++) {
            for (int i = 0; i < 5; i++) {
                rankScores[r][i] = data[byteIdx++];
            }
        }
        for (int r = 0; r < 5; r++) {
            healAmounts[r] = data[byteIdx++];
        }
        for (int r = 0; r < 5; r++) {
            pointsBonus[r] = data[byteIdx++];
        }
        for (int r = 0; r < 4; r++) {
            for (int j = 0; j < 10; j++) {
                itemCosts[r][j] = data[byteIdx++];
            }
        }
        bonusA = data[byteIdx++];
        bonusB = data[byteIdx++];
        bonusC = data[byteIdx++];
        // Two values here are skipped and never read.
        ++byteIdx;
        ++byteIdx;
        for (int r = 0; r < 5; r++) {
            baseSpeeds[r] = data[byteIdx++];
            defenseTableA[r] = data[byteIdx++];
            defenseTableB[r] = data[byteIdx++];
            defenseTableC[r] = data[byteIdx++];
            // fixed-point (10 fraction bits), scaled to 75%
            hitboxX1[r] = 75 * (data[byteIdx++] << 10) / 100;
            hitboxY1[r] = 75 * (data[byteIdx++] << 10) / 100;
            hitboxX2[r] = 75 * (data[byteIdx++] << 10) / 100;
            hitboxY2[r] = 75 * (data[byteIdx++] << 10) / 100;
            bodyX1[r] = 75 * (data[byteIdx++] << 10) / 100;
            bodyY1[r] = 75 * (data[byteIdx++] << 10) / 100;
            bodyX2[r] = 75 * (data[byteIdx++] << 10) / 100;
            bodyY2[r] = 75 * (data[byteIdx++] << 10) / 100;
            short boxCount = data[byteIdx++];
            int[] boxA = new int[boxCount];
            int[] boxB = new int[boxCount];
            int[] boxC = new int[boxCount];
            int[] boxD = new int[boxCount];
            for (int i = 0; i < boxCount; i++) {
                // Box values use plain integers scaled to 75% and are truncated. For example, 10
                // becomes 7.
                boxA[i] = 75 * data[byteIdx++] / 100;
                boxB[i] = 75 * data[byteIdx++] / 100;
                boxC[i] = 75 * data[byteIdx++] / 100;
                boxD[i] = 75 * data[byteIdx++] / 100;
            }
            short cellCount = data[byteIdx++];
            damageTable[r] = new int[cellCount];
            attackFrameTable[r] = new byte[cellCount];
            levelLayoutC[r] = new byte[cellCount];
            cellCounts[r] = new int[cellCount];
            cellTimers[r] = new int[cellCount];
            cellLinks[r] = new int[cellCount];
            cellStates[r] = new int[cellCount];
            cellColors[r] = new int[cellCount];
            canInteract[r] = new boolean[cellCount];
            for (int i = 0; i < cellCount; i++) {
                damageTable[r][i] = data[byteIdx++];
                attackFrameTable[r][i] = (byte) data[byteIdx++];
                levelLayoutC[r][i] = (byte) data[byteIdx++];
                // Each cell refers by index to one of its stage's boxes, so the index must be
                // below boxCount.
                short box = data[byteIdx++];
                cellCounts[r][i] = boxA[box];
                cellTimers[r][i] = boxB[box];
                cellLinks[r][i] = boxC[box];
                cellStates[r][i] = boxD[box];
                cellColors[r][i] = data[byteIdx++];
                canInteract[r][i] = true;
            }
        }
        // Cells 22 and 23 of stage 0 are the only ones turned off after loading.
        canInteract[0][22] = false;
        canInteract[0][23] = false;
        actorCount2 = data[byteIdx++];

        actorTypes = new byte[actorCount2];
        actorKinds = new byte[actorCount2];
        activeFlags = new boolean[actorCount2];
        actorFacingLeft = new boolean[actorCount2];
        actorFrozen = new boolean[actorCount2];
        for (int i = 0; i < actorCount2; i++) {
            actorTypes[i] = (byte) data[byteIdx++];
            actorKinds[i] = (byte) data[byteIdx++];
            activeFlags[i] = data[byteIdx++] != 0;
            actorFacingLeft[i] = data[byteIdx++] != 0;
            actorFrozen[i] = data[byteIdx++] != 0;
        }
        itemCount = data[byteIdx++];
        itemTypes = new byte[itemCount];
        itemX = new int[itemCount];
        bonusPoints = new int[itemCount];
        flagBytes = new byte[itemCount];
        itemTimers = new int[itemCount];
        short patternCount = data[byteIdx++];
        cellPatterns = new short[patternCount][][];
        for (int i = 0; i < patternCount; i++) {
            short rows = data[byteIdx++];
            // A row count of -1 stores a null group, which setScreen treats as a screen to skip. A
            // row count of 0 stores a single value with no column count before it.
            if (rows == -1) {
                cellPatterns[i] = null;
            } else if (rows == 0) {
                cellPatterns[i] = new short[1][1];
                cellPatterns[i][0][0] = data[byteIdx++];
            } else {
                short cols = data[byteIdx++];
                cellPatterns[i] = new short[rows][cols];
                for (int r = 0; r < rows; r++) {
                    for (int j = 0; j < cols; j++) {
                        cellPatterns[i][r][j] = data[byteIdx++];
                    }
                }
            }
        }

        rowTypeCount = 4;

        // kindTable has stageCount entries but is filled only up to rowTypeCount, so entry 4 stays
        // 0.
        kindTable = new int[stageCount];
        patternIds = new int[rowTypeCount];
        patternRows = new byte[rowTypeCount][10];
        for (int j = 0; j < rowTypeCount; j++) {
            kindTable[j] = 10;
            patternIds[j] = 0;
            patternRows[j][0] = 9;
            patternRows[j][1] = 9;
            patternRows[j][2] = 9;
        }
        // Pattern rows 0 to 2 are given their own ids. Row 3 keeps the defaults: id 0 and 9s.
        patternIds[0] = 8;
        patternRows[0][0] = 16;
        patternRows[0][1] = 16;
        patternRows[0][2] = 16;
        patternIds[1] = 8;
        patternRows[1][0] = 17;
        patternRows[1][1] = 17;
        patternRows[1][2] = 17;
        patternIds[2] = 8;
        patternRows[2][0] = 18;
        patternRows[2][1] = 18;
        patternRows[2][2] = 18;
        // The grid has one row per stage-0 cell, so fillTileNeighbors needs at least 14 cells
        // (rows up to 13).
        tileGrid = new byte[damageTable[0].length][10];
        fillTileNeighbors();
    }

    /**
     * Resets every neighbor to -1 and then sets the fixed links. The even rows and the odd rows
     * form two mirrored sets.
     */
    private static void fillTileNeighbors() {
        for (int j = 0; j < damageTable[0].length; j++) {
            for (int i = 0; i < 10; i++) {
                tileGrid[j][i] = -1;
            }
        }
        tileGrid[0][1] = 8;
        tileGrid[0][4] = 2;
        tileGrid[2][1] = 4;
        tileGrid[2][2] = 6;
        tileGrid[4][1] = 8;
        tileGrid[4][2] = 44;
        tileGrid[4][4] = 2;
        tileGrid[6][1] = 8;
        tileGrid[6][2] = 44;
        tileGrid[6][4] = 2;
        tileGrid[8][2] = 10;
        tileGrid[8][4] = 12;
        tileGrid[10][1] = 8;
        tileGrid[10][2] = 46;
        tileGrid[10][4] = 2;
        tileGrid[12][1] = 8;
        tileGrid[12][2] = 46;
        tileGrid[12][4] = 2;

        tileGrid[1][2] = 9;
        tileGrid[1][4] = 3;
        tileGrid[3][1] = 7;
        tileGrid[3][2] = 5;
        tileGrid[5][1] = 45;
        tileGrid[5][2] = 9;
        tileGrid[5][4] = 3;
        tileGrid[7][1] = 45;
        tileGrid[7][2] = 9;
        tileGrid[7][4] = 3;
        tileGrid[9][1] = 11;
        tileGrid[9][4] = 13;
        tileGrid[11][1] = 47;
        tileGrid[11][2] = 9;
        tileGrid[11][4] = 3;
        tileGrid[13][1] = 47;
        tileGrid[13][2] = 9;
        tileGrid[13][4] = 3;
    }

    /**
     * Rebuilds the full table and then removes links step by step. Below 5 the outer links go,
     * below 4 more go, and below 2 the inner links go as well. A level of 5 or more keeps
     * everything.
     */
    private static void restrictTileNeighbors(int restrictionLevel) {
        fillTileNeighbors();
        if (restrictionLevel < 5) {
            tileGrid[4][1] = -1;
            tileGrid[4][4] = -1;
            tileGrid[6][1] = -1;
            tileGrid[6][4] = -1;
            tileGrid[10][1] = -1;
            tileGrid[10][4] = -1;
            tileGrid[12][1] = -1;
            tileGrid[12][4] = -1;
            tileGrid[5][2] = -1;
            tileGrid[5][4] = -1;
            tileGrid[7][2] = -1;
            tileGrid[7][4] = -1;
            tileGrid[11][2] = -1;
            tileGrid[11][4] = -1;
            tileGrid[13][2] = -1;
            tileGrid[13][4] = -1;

            if (restrictionLevel < 4) {
                tileGrid[4][2] = -1;
                tileGrid[6][2] = -1;
                tileGrid[10][2] = -1;
                tileGrid[12][2] = -1;

                tileGrid[5][1] = -1;
                tileGrid[7][1] = -1;
                tileGrid[11][1] = -1;
                tileGrid[13][1] = -1;

                if (restrictionLevel < 2) {
                    tileGrid[2][1] = -1;
                    tileGrid[2][2] = -1;
                    tileGrid[8][2] = -1;
                    tileGrid[8][4] = -1;

                    tileGrid[3][1] = -1;
                    tileGrid[3][2] = -1;
                    tileGrid[9][1] = -1;
                    tileGrid[9][4] = -1;
                }
            }
        }
    }

    private static void triggerAlarm(int actorIndex) {
        // Actors in state 6 or 7, and actors with no health, never set off the alarm.
        if (unitState[actorIndex] == 6 || unitState[actorIndex] == 7 || unitHealth[actorIndex] == 0)
            return;
        alarmTimer = 15;
        alarmOn = true;
        GameCanvas.vibrate();
    }

    /**
     * Advances the counter once per call. Every limitHeight ticks it spawns enemies from the spawn
     * cells, so limitHeight must not be 0 or the modulo throws.
     */
    private static void tick() {
        energyUsed++;
        if (energyUsed % limitHeight == 0) {
            for (int i = 0; i < layerCount; i++) {
                for (int j = 0; j < cellTypes[i].length; j++) {
                    // Only cell values 2 to 99 spawn. The tens digit is the enemy kind, so 35
                    // spawns kind 3.
                    if (cellTypes[i][j] > 1 && cellTypes[i][j] < 100) {
                        byte enemyType = (byte) (cellTypes[i][j] / 10);
                        // reuse the first free actor slot, slot 0 excluded
                        for (int k = 0; k < actorCount; k++) {
                            if (k != 0 && unitHealth[k] == 0) {
                                // Both animation counters are reset before the sprite is placed.
                                entityAnimA[k] = (byte) (entityAnimB[k] = 0);
                                spriteKind[k] = enemyType;
                                unitState[k] = 0;
                                initSprite(k, i, cellX[i][j], cellY[i][j]);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // When the counter passes energyMax the round ends. Step 2 is chosen when elapsed reached
        // hitThreshold, step 3 otherwise.
        if (energyUsed > energyMax) {
            introStep = (byte) (elapsed >= hitThreshold ? 2 : 3);
            setState(6);
        }
    }

    /**
     * Moves forward one frame. Mode 0 loops back to the start, mode 1 holds the last frame, and
     * any other mode returns the raw count. An out-of-range animation falls back to 0, and the
     * result is cut to a byte.
     */
    private static byte advanceFrame(SpriteSheet sheet, int anim, int frame, int mode) {
        if (anim >= sheet.animFrames.length)
            anim = 0;
        ++frame;
        int length = sheet.animFrames[anim].length;
        if (mode == 0) {
            if (frame >= length)
                frame %= length;
        } else if (mode == 1) {
            if (frame >= length)
                frame = length - 1;
        }
        return (byte) frame;
    }

    /**
     * Gives the X offset change between two frames, clamping "to" to the last frame and "from" to
     * 0, so the lookups stay in range.
     */
    private static short frameOffsetX(SpriteSheet sheet, int anim, int to, int from) {
        if (anim >= sheet.animFrames.length)
            anim = 0;
        int index1 = to;
        if (to >= sheet.frameOffsetX[anim].length) {
            index1 = sheet.frameOffsetX[anim].length - 1;
        }
        int index2 = from;
        if (from < 0) {
            index2 = 0;
        }
        return (short) (sheet.frameOffsetX[anim][index1] - sheet.frameOffsetX[anim][index2]);
    }

    private static short frameOffsetY(SpriteSheet sheet, int anim, int to, int from) {
        if (anim >= sheet.animFrames.length) {
            anim = 0;
        }
        int index1 = to;
        if (to >= sheet.frameOffsetY[anim].length) {
            index1 = sheet.frameOffsetY[anim].length - 1;
        }
        int index2 = from;
        if (from < 0) {
            index2 = 0;
        }
        return (short) (sheet.frameOffsetY[anim][index1] - sheet.frameOffsetY[anim][index2]);
    }

    // clipMode 1 skips frames off screen, clipMode 2 also skips parts off screen
    public static final void drawFrame(SpriteSheet sheet, int anim, int frame, int x, int y, int clipMode, Graphics g) {
        // An out-of-range animation falls back to 0, and a frame past the end wraps around.
        if (anim >= sheet.animFrames.length)
            anim = 0;
        if (frame >= sheet.animFrames[anim].length) {
            frame %= sheet.animFrames[anim].length;
        }
        final short frameId = sheet.animFrames[anim][frame];
        final short offsetX = sheet.frameOffsetX[anim][frame];
        final short offsetY = sheet.frameOffsetY[anim][frame];
        final int frameX = x + offsetX;
        final int frameY = y + offsetY;
        // Any mode other than 1 or 2 draws with no bounds test. The test uses the frame's edges
        // measured against the whole screen.
        if (clipMode != 1 && clipMode != 2
                || frameX + (sheet.frameRight[frameId] - screenWidth) <= 0
                        && frameX + sheet.frameLeft[frameId] >= 0
                        && frameY + (sheet.frameBottom[frameId] - screenHeight) <= 0
                        && frameY + sheet.frameTop[frameId] >= 0) {
            int partCount = sheet.partImages[frameId].length;
            for (int i = 0; i < partCount; i++) {
                final short part = sheet.partImages[frameId][i];
                final int partX = x + sheet.partX[frameId][i] + offsetX;
                final int partY = y + sheet.partY[frameId][i] + offsetY;
                // Negative part ids and missing images are skipped.
                if (part >= 0 && sheet.images[part] != null
                        && (clipMode != 2 || partX - screenWidth <= 0
                                && partX + sheet.widths[part] >= 0
                                && partY - screenHeight <= 0
                                && partY + sheet.heights[part] >= 0)) {
                    g.drawImage(sheet.images[part], partX, partY, 0);
                }
            }
        }
    }
}
