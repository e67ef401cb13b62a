import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {

    public static BPGameMIDlet midlet;
    public static int screenWidth = 128;
    public static int screenHeight = 128;

    public static final int farLeftX = -2 * viewWidth / 3;

    public static int fadeProgress = 0;
    public static int lives = 3;
    public static int levelIndex = 0;
    public static boolean hardMode = false;
    public static int levelIndex2 = 0;
    public static int energyMax = 0;

    public static int energyUsed = 0;
    public static int elapsed = 0;
    public static int hitThreshold = 0;
    public static int limitHeight = 0;
    public static int bonusTimer = 0;
    public static byte introStep = 0;

    public static StringBuffer[] labels;

    public static boolean gameActive = false;

    public static int actorCount;
    public static int gameTimer;
    public static int gameState = -1;
    public static byte layerCount;
    public static byte[] spriteKind;
    public static byte[] unitState;
    public static short[] unitHealth;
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

    public static byte[][] cellTypes;

    public static byte[][] cellX;
    public static byte[][] cellY;
    public static byte continueFlag = 0;

    public static byte highestStage = -1;
    public static byte lastStage = -1;
    public static byte bossPhase;
    public static byte[] bonusSlots;
    public static short bonusA = 0;
    public static short bonusB = 0;
    public static short bonusC = 0;
    public static byte[] cardSlots = new byte[3];
    public static boolean inputReady = true;

    public static boolean alarmOn = false;
    public static int alarmTimer = 0;

    public static byte[][] tileGrid;

    public static byte slotFirst = 0;
    public static byte slotSecond = 1;
    public static byte slotThird = 2;

    public static byte KIND_E = 5;
    public static byte KIND_D = 3;
    public static byte KIND_F = 6;

    public static byte menuMode;

    public static short energyCapacity;

    public static short currentStock;

    public static short bonusLimit;

    public static short maxStock;

    public static short attackRange;

    public static short[][] rankScores = new short[4][5];

    public static short[] healAmounts = new short[5];

    public static short[] pointsBonus = new short[5];

    public static short[][] itemCosts = new short[4][10];

    public static int actionTicks = 0;

    public static boolean inMatch = false;

    public static short[] panelHeight;

    public static short[] panelViewHeight;

    public static short[] panelScrollY;

    public static boolean cutsceneActive = false;
    public static short pageGroup;
    public static short cursorRow;
    public static short cursorCol;
    public static short cursorTick;

    public static short[][][] cellPatterns;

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
                x += TextRenderer.measureHeight(cellPatterns[pageGroup][cursorRow][i], 2);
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
                width += TextRenderer.measureHeight(cellPatterns[pageGroup][cursorRow][i], 2);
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
        if (anim >= sheet.sequences.length)
            anim = 0;
        ++frame;
        int length = sheet.sequences[anim].length;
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
        if (anim >= sheet.sequences.length)
            anim = 0;
        int index1 = to;
        if (to >= sheet.seqOffsetX[anim].length) {
            index1 = sheet.seqOffsetX[anim].length - 1;
        }
        int index2 = from;
        if (from < 0) {
            index2 = 0;
        }
        return (short) (sheet.seqOffsetX[anim][index1] - sheet.seqOffsetX[anim][index2]);
    }

    private static short frameOffsetY(SpriteSheet sheet, int anim, int to, int from) {
        if (anim >= sheet.sequences.length) {
            anim = 0;
        }
        int index1 = to;
        if (to >= sheet.seqOffsetY[anim].length) {
            index1 = sheet.seqOffsetY[anim].length - 1;
        }
        int index2 = from;
        if (from < 0) {
            index2 = 0;
        }
        return (short) (sheet.seqOffsetY[anim][index1] - sheet.seqOffsetY[anim][index2]);
    }

    // clipMode 1 skips frames off screen, clipMode 2 also skips parts off screen
    public static final void drawFrame(SpriteSheet sheet, int anim, int frame, int x, int y, int clipMode, Graphics g) {
        // An out-of-range animation falls back to 0, and a frame past the end wraps around.
        if (anim >= sheet.sequences.length)
            anim = 0;
        if (frame >= sheet.sequences[anim].length) {
            frame %= sheet.sequences[anim].length;
        }
        final short frameId = sheet.sequences[anim][frame];
        final short offsetX = sheet.seqOffsetX[anim][frame];
        final short offsetY = sheet.seqOffsetY[anim][frame];
        final int frameX = x + offsetX;
        final int frameY = y + offsetY;
        // Any mode other than 1 or 2 draws with no bounds test. The test uses the frame's edges
        // measured against the whole screen.
        if (clipMode != 1 && clipMode != 2
                || frameX + (sheet.frameRight[frameId] - screenWidth) <= 0
                        && frameX + sheet.frameLeft[frameId] >= 0
                        && frameY + (sheet.frameBottom[frameId] - screenHeight) <= 0
                        && frameY + sheet.frameTop[frameId] >= 0) {
            int partCount = sheet.partIds[frameId].length;
            for (int i = 0; i < partCount; i++) {
                final short part = sheet.partIds[frameId][i];
                final int partX = x + sheet.partOffsetX[frameId][i] + offsetX;
                final int partY = y + sheet.partOffsetY[frameId][i] + offsetY;
                // Negative part ids and missing images are skipped.
                if (part >= 0 && sheet.images[part] != null
                        && (clipMode != 2 || partX - screenWidth <= 0
                                && partX + sheet.imageWidth[part] >= 0
                                && partY - screenHeight <= 0
                                && partY + sheet.imageHeight[part] >= 0)) {
                    g.drawImage(sheet.images[part], partX, partY, 0);
                }
            }
        }
    }

}
