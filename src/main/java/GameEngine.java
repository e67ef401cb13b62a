import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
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
    public static int baseSize = cellHeight;
    public static int cameraX;
    public static int cameraY;
    public static int gameTimer;
    public static SpriteSheet[] sprites;
    public static byte[] pixelData;
    public static int gameState = -1;
    public static int hoverIndex;
    public static int pendingIndex;
    public static int blockCols;
    public static int blockRows;
    public static int cameraX2;
    public static int cameraY2;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int attackPower;
    public static int rangeY;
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
                    // A parked monster wakes only when it is back within range: less than rangeY
                    // below the player and no more than a quarter of rangeY above.
                    if (actorFlags[mIdx] == -100
                            && dy > -(rangeY >> 2) && dy < rangeY && dx < 3 * (viewWidth >> 1)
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
            updateHud();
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
}
