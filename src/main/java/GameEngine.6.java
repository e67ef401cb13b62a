import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    public static BPGameMIDlet midlet;
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public static final int farLeftX = -2 * viewWidth / 3;
    public static final int leftEdge = -viewWidth / 3;
    public static final int farTopY = -(viewWidth >> 1);
    public static final int halfOffsetB = -(viewWidth >> 1);
    public static int currentUnit2 = 0;
    public static int commandArg = 0;
    public static Image memImage;
    public static boolean hardMode = false;
    public static int levelIndex2 = 0;//level index PHASE 
    public static byte phase = 0;
    public static int hitThreshold = 0;
    public static int insertSlot = 0;
    public static boolean gameActive = false;
    public static int comboLevel;
    public static int animFrame;
    public static SpriteSheet[] sprites;//all sprites
    public static int gameState = -1;//GAMEPLAY STATE
    public static int actorCount;//number of actors
    public static boolean[] spriteActive;
    public static byte[] unitState;
    public static int[] spriteX;
    public static int[] spriteY;
    public static short[] unitHealth;
    public static byte[] actorTimer;
    public static int[] patternIds;
    public static byte[][] patternRows;
    public static byte bonusIndex;
    public static byte[] bonusSlots;
    public static byte[] cardSlots = new byte[3];
    public static boolean inputReady = true;
    public static boolean slotLocked = false;
    public static int bonusTimer = 0;
    public static byte slotFirst = 0;
    public static byte slotSecond = 1;
    public static byte slotThird = 2;
    public static byte KIND_E = 5;
    public static byte KIND_D = 3;
    public static byte KIND_F = 6;
    public static byte currentFace;
    public static byte[] currentExtra = new byte[4];
    public static byte menuMode;
    public static short energyCapacity;//energy
    public static short currentStock;
    public static short bonusLimit;
    public static short[] panelX;
    public static short[] panelY;
    public static short[] panelWidth;
    public static short[] panelHeight;
    public static short[] panelViewHeight;
    public static short[] panelTextX;
    public static short[] panelScrollY;
    public static short pageGroup;
    public static short cursorRow;
    public static short cursorCol;
    public static short cursorTick;
    public static short[][][] cellPatterns;//cell patterns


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

    int signTop = panelScrollY[0] + TextRenderer.cellHeight(cellPatterns[headerPattern][0][0], 2);
    int signH = 2 * TextRenderer.cellMargin(cellPatterns[headerPattern][0][0]) + 2;

    int[] cardX = new int[3];
    cardX[0] = screenWidth / 2 - 7 - 30;
    cardX[1] = screenWidth / 2;
    cardX[2] = screenWidth / 2 + 7 + 30;

    // Cards are centred vertically in the space below the sign. The header is placed just above
    // them but never above panelScrollY[0].
    int cardY = (screenHeight + signTop + 30 - panelHeight[0]) >> 1;

    TextRenderer.drawCell(cellPatterns[headerPattern][0][0], panelTextX[0], Math.max(panelScrollY[0], cardY - 30 - signH - signTop), panelX[0], 0, screenHeight, g, 0, 2);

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
                    (bonusSlots[bonusIndex] == KIND_E && (i == slotFirst || i == slotThird)) ||
                            (bonusSlots[bonusIndex] == KIND_D && (i == slotFirst || i == slotSecond)) ||
                            (bonusSlots[bonusIndex] == KIND_F && (i == slotSecond || i == slotThird))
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

            menuLabelY = TextRenderer.cellHeight(cellPatterns[68][0][0], 2);
            menuLabelH = 2 * TextRenderer.cellMargin(cellPatterns[68][0][0]) + 2;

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
                TextRenderer.drawCell(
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
                    sprites[7].frames[MainCanvas.linkFrom[3]],
                    0,
                    screenHeight - sprites[7].frameHeights[MainCanvas.linkFrom[3]],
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
                    l += TextRenderer.cellHeight(cellPatterns[pageGroup][cursorRow][i], 2);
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
            g.drawImage(sprites[7].frames[MainCanvas.linkFrom[3]], 0, screenHeight - sprites[7].frameHeights[MainCanvas.linkFrom[3]], 0);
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
                    // into the height passed to cellHeight.
                    ye += TextRenderer.cellHeight(cellPatterns[pageGroup][cursorRow][i], 2);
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
                        g.fillRect(0, cursorTick + py + ys + y, screenWidth, -1 + TextRenderer.cellHeight(cellPatterns[patId][row][i], 2));
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // In hardMode on state 3, entry 1 shows "levelIndex2-phase" and every later entry
                // shows hitThreshold.
                if (hardMode && gameState == 3
                        && i >= 1) {
                    //level number
                    String s=i==1?(""+levelIndex2+"-"+(int)phase):(""+hitThreshold);
                    TextRenderer.drawText(s,
                            (panel == 1) ? 0 : (int) px,
                            cursorTick + ys + y - 1 - 2,
                            (panel == 1) ? screenWidth : (int) w, h, g,
                            (panel == 1) ? 1 : 0, 2, 0, -1);
                }
                //paint text card
                TextRenderer.drawCell(cellPatterns[patId][row][i], (panel == 1) ? (-x + (screenWidth >> 1)) : (int) x,
                        cursorTick + ys,
                        (panel == 1) ? 0 : (int) px, py + y, h, g,
                        (panel == 1) ? 1 : 0, 2);
                ys += TextRenderer.cellHeight(cellPatterns[patId][row][i], 2);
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
        // Command 305 starts a new game only from state 0, or from state 1 while no game is
        // active. In every other case it is stored like any other command.
        if (i == 305 && (gameState == 0 || (gameState == 1 && !gameActive))) {
            {
                MainCanvas.startNewGame();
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
        bonusTimer--;
        // When the bonus timer runs out it is pinned at 0 and the slot unlocks.
        if (bonusTimer <= 0) {
            bonusTimer = 0;
            slotLocked = false;

        }
    }
    private static void drainEnergy(short cost) {
        // Energy is floored at 0, so a cost larger than the stock just empties it.
        currentStock = (short) (currentStock - cost);
        if (currentStock < 0) {
            currentStock = 0;
        }
    }
}
