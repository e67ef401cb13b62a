import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameEngine
{
    public static BPGameMIDlet midlet;

    public static final Random random = new Random();


    public static int screenWidth = 128;

    public static int screenHeight = 128;

    // Screen size in 22.10 fixed point
    public static int viewWidth = screenWidth << 10;

    public static int viewHeight = screenHeight << 10;
    /**
     * Computed once at class load from the initial viewWidth: -2 * 131072 / 3 = -87381 (integer
     * division truncates toward zero).
     */
    public static final int farLeftX = -2 * viewWidth / 3;
    public static final int farTopY = -(viewWidth >> 1);

    public static final int halfOffsetB = -(viewWidth >> 1);
    public static int currentUnit2 = 0;

    public static boolean dirty = false;

    public static int fadeProgress = 0;

    public static int lives = 3;

    public static int bonusCount = 0;

    public static int stageCount2 = 13;

    public static int elapsed = 0;

    public static int animFrame;

    public static SpriteSheet[] sprites;

    public static int gameState = -1;

    public static int blockCols;

    public static int blockRows;
    public static int cameraX2;

    public static int cameraY2;
    public static int cameraOffsetX;

    public static int cameraOffsetY;

    public static short currentUnit;

    public static short collisionWidth;

    public static byte gridCols;

    public static byte mapRows;

    public static byte[][] gridIndex;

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

    public static int[] patternIds;

    public static int itemCount;

    public static byte[] itemTypes;

    public static int[] itemX;

    public static int[] bonusPoints;

    public static byte[] flagBytes;

    public static byte[] actorKinds;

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
                int logoLines = TextRenderer.textTables[73].length;
                int i3 = 0;
                while (i3 < logoLines - 1) {
                    TextRenderer.drawLine(73, i3, (screenWidth - TextRenderer.lineWidth(73, i3)) / 2, (screenHeight - ((logoLines - i3) - 1) * 2) - ((1 + (logoLines - i3)) * TextRenderer.lineHeight(73)), g, 0);
                    i3++;
                }
                TextRenderer.drawText(73, i3, GameCanvas.loadingDots.toString(), (screenWidth - TextRenderer.lineWidth(73, i3)) / 2, screenHeight - (2 * TextRenderer.lineHeight(73)), 0, 0, g, 0);
                // One dot is added each time this state is painted. At six characters the dots are
                // cleared, so the count cycles.
                GameCanvas.loadingDots.append(".");
                if (GameCanvas.loadingDots.length() == 6) {
                    GameCanvas.loadingDots.delete(0, 10);
                }
            } else {
                // When loading is complete, text block 74 is drawn centred on the screen's
                // horizontal midpoint.
                int i4 = TextRenderer.textTables[74].length;
                TextRenderer.drawBlock(74, screenWidth >> 1, (screenHeight - ((i4 - 1) * 2)) - ((1 + i4) * TextRenderer.lineHeight(74)), g, 1, 2);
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
                    if (frameDrawX + sprites[0].frameWidth[frame] - screenWidth <= 0 &&
                        frameDrawX + sprites[0].frameLeft[frame] >= 0 &&
                        frameDrawY + sprites[0].frameBottom[frame] - screenHeight <= 0 &&
                        frameDrawY + sprites[0].frameTop[frame] >= 0) {
                        int partCount = sprites[0].partImages[frame].length;
                        for (int j = 0; j < partCount; j++) {
                            short partImg = sprites[0].partImages[frame][j];
                            int px = frameDrawX + sprites[0].partX[frame][j];
                            int py = frameDrawY + sprites[0].partY[frame][j];
                            if (px - screenWidth <= 0 &&
                                px + sprites[0].imageWidth[partImg] >= 0 &&
                                py - screenHeight <= 0 &&
                                py + sprites[0].imageHeight[partImg] >= 0) {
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
}
