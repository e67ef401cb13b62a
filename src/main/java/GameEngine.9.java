import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    public static BPGameMIDlet midlet;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static final int farLeftX;
    public static final int halfOffsetB;
    public static int currentUnit2;
    public static int lives;
    public static int levelIndex;
    public static boolean hardMode;
    public static int levelIndex2;
    public static int energyMax;
    public static int energyUsed;
    public static int elapsed;
    public static int hitThreshold;
    public static int bonusTimer;
    public static int[] bonusValues;
    public static int[] playerScores;
    public static boolean gameActive;
    public static int comboLevel;
    public static int animFrame;
    public static int baseSize;
    public static int cameraY;
    public static SpriteSheet[] sprites;
    public static int gameState;
    public static short healCount;
    public static int attackPower;
    public static byte[] spriteKind;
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
    public static int[] defenseTableC;
    public static int[] defenseTableA;
    public static int[] defenseTableB;
    public static byte[][] attackFrameTable;
    public static byte[][] levelLayoutC;
    public static int[][] damageTable;
    public static int[] baseSpeeds;
    public static int[] bodyX2;
    public static int[] bodyY2;
    public static int[] pickupType;
    public static int[] pickupY;
    public static byte continueFlag;
    public static byte bossPhase;
    public static byte[] bonusSlots;
    public static short attackFactor;
    public static short attackFactor2;
    public static short damageFactor;
    public static byte[] cardSlots;
    public static byte lastChoice;
    public static Image healthBarImage2;
    public static Image energyBarImage;
    public static final int barY;
    public static final int barWidth;
    public static boolean alarmOn;
    public static byte[][] tileGrid;
    public static byte emptyType;
    public static byte roleRanged;
    public static byte roleSpawn;
    public static byte activeSlot;
    public static byte currentFace;
    public static byte[] currentExtra;
    public static byte menuMode;
    public static byte currentVariant;
    public static short energyCapacity;
    public static short currentStock;
    public static short attackRange;
    public static short[] healAmounts;
    public static short[] pointsBonus;
    public static short[][] itemCosts;
    public static boolean blocked;
    public static boolean[] expandedFlags;
    public static short pageGroup;
    public static short cursorRow;
    public static short cursorCol;
    public static short cursorTick;
    public static short cursorStep;
    public static short[][][] cellPatterns;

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
                setSpriteState(target, 11);
            else if (frame == 5 || frame == 9 || frame == 24)
                setSpriteState(target, 10);
            else
                setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 8 : 9);
            return true;
        }

        return false;
    }

    private static void applyRoleAbilities(int m) {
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
            TextRenderer.drawText(bonusTimer + "", 0, 0, 40, 20, g, 1 | 2, 2, 0, -1);
            TextRenderer.drawText(elapsed + "", screenWidth - 40, 0, 38, 20, g, 8 | 2, 2, 0, -1);
        }
    }

    // Only pickups within one view of the player are handled
    private static void wakeNearbyUnit(int m) {
        int dx = pickupType[m] - spriteX[0];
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

    static {
        GameEngine.screenWidth = 128;
        GameEngine.screenHeight = 128;
        // World coordinates are screen pixels shifted left by 10, so 128 pixels become 131072
        // units.
        GameEngine.viewWidth = (GameEngine.screenWidth << 10);
        GameEngine.viewHeight = (GameEngine.screenHeight << 10);
        // This is two thirds of a view to the left, -87381 with integer division.
        farLeftX = -2 * GameEngine.viewWidth / 3;
        halfOffsetB = -(GameEngine.viewWidth >> 1);
        GameEngine.currentUnit2 = 0;
        GameEngine.lives = 3;
        GameEngine.levelIndex = 0;
        GameEngine.hardMode = false;
        GameEngine.levelIndex2 = 0;
        GameEngine.energyMax = 0;
        GameEngine.energyUsed = 0;
        GameEngine.elapsed = 0;
        GameEngine.hitThreshold = 0;
        GameEngine.bonusTimer = 0;
        GameEngine.bonusValues = new int[] { 10, 25, 50, 100 };
        GameEngine.gameActive = false;
        GameEngine.baseSize = GameEngine.initialBaseSize;
        GameEngine.gameState = -1;
        GameEngine.continueFlag = 0;
        GameEngine.attackFactor = 100;
        GameEngine.attackFactor2 = 100;
        GameEngine.damageFactor = 100;
        GameEngine.cardSlots = new byte[3];
        GameEngine.lastChoice = -1;
        // The hard-mode bar sits 30 pixels above the bottom and leaves 22 pixels on each side.
        barY = GameEngine.screenHeight - 30;
        barWidth = GameEngine.screenWidth - 44;
        GameEngine.alarmOn = false;
        // These are the four role rows in itemCosts and the indexes into currentExtra and
        // expandedFlags.
        GameEngine.emptyType = 0;
        GameEngine.roleRanged = 1;
        GameEngine.roleSpawn = 2;
        GameEngine.activeSlot = 3;
        GameEngine.currentExtra = new byte[4];
        GameEngine.currentVariant = 0;
        GameEngine.healAmounts = new short[5];
        GameEngine.pointsBonus = new short[5];
        GameEngine.itemCosts = new short[4][10];
        GameEngine.blocked = false;
        GameEngine.expandedFlags = new boolean[4];
        GameEngine.cursorStep = 3;
    }
}
