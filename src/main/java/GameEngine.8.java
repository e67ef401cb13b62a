import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameEngine
{
  private static final int STATE_TITLE = 0;
  private static final int STATE_GAMENU = 1;

  public static BPGameMIDlet midlet;
  public static final Random random = new Random();
  public static int screenWidth = 128;
  public static int screenHeight = 128;
  // Screen size in fixed point (10 fractional bits).
  public static int viewWidth = GameEngine.screenWidth << 10;
  public static int viewHeight = GameEngine.screenHeight << 10;


  /**
   * Integer division truncates toward zero, so at 128 pixels this is -87381, and leftEdge is
   * -43690.
   */
  public static final int farLeftX = -2 * GameEngine.viewWidth / 3;
  public static final int leftEdge = -GameEngine.viewWidth / 3;
  public static final int farTopY = -(GameEngine.viewWidth >> 1);
  public static final int halfOffsetB = -(GameEngine.viewWidth >> 1);
  public static int currentUnit2 = 0;
  public static int commandArg = 0;



  public static boolean dirty = false;

  public static int score = 0;
  public static int lives = 3;
  public static int bonusCount = 0;
  public static int levelIndex = 0;

  public static int stageCount2 = 13;
  public static boolean hardMode = false;
  public static int levelIndex2 = 0;
  public static int limitHeight = 0;
  public static int levelTimer = 0;
  public static short cachedSpeed = 0;
  public static int[] bonusValues = { 10, 25, 50, 100 };

  public static byte introStep = 0;
  public static int insertSlot = 0;
  public static boolean gameActive = false;
  public static int comboLevel;
  public static int frameTimer;
  /**
   * One tenth of the view, which is 13107 units at 128 pixels.
   */
  public static int cellWidth = GameEngine.viewWidth / 10;
  public static int cellHeight = GameEngine.viewHeight / 10;
  public static int defaultCellWidth = GameEngine.cellWidth;
  public static int baseSize = GameEngine.cellHeight;
  public static int cameraX;
  public static int cameraY;
  public static int gameState = -1;
  public static int hoverIndex;
  public static int pendingIndex;
  public static int cameraX2;
  public static int cameraY2;
  public static short currentUnit;
  public static short collisionWidth;

  public static int attackPower;
  public static int tileHeight;
  public static byte gridCols;
  public static int actorCount;
  public static byte[] spriteKind;
  public static boolean[] spriteActive;
  public static boolean[] entityFlagB;
  public static byte[] unitState;
  public static int[] spriteX;
  public static int[] spriteY;
  public static int[] spriteVelX;
  public static int[] spriteVelY;
  public static short[] unitHealth;
  public static byte[] actorTimer;
  public static short[] actorFlags;
  public static int[][] cellCounts;
  public static int[][] cellLinks;
  public static int[][] cellColors;
  public static int[] bodyX1;
  public static int[] hitboxX1;
  public static int[] hitboxY1;
  public static int[] hitboxX2;
  public static int[] hitboxY2;
  public static byte[] pickupKind;
  public static int[] pickupBaseX;
  public static byte[][] objectTypes;
  public static byte[][] objectState;
  public static short[][][] cellSprites;
  public static boolean[][] gridFlags = new boolean[20][100];

  public static boolean musicOn = true;
  public static byte[] cardSlots = new byte[3];
  public static boolean inputReady = true;
  public static byte slotFirst = 0;
  public static byte slotSecond = 1;
  public static byte slotThird = 2;

  public static int actionTicks = 0;
  public static boolean cutsceneActive = false;
  public static short pageGroup;
  public static short cursorRow;

  public static short cursorCol;
  public static short cursorTick;
  public static short cursorStep = 3;

  public static short[][][] cellPatterns;
  public static int countdown = 0;
  public static int nextState = 0;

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
    updateView();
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
    drawWorld(graphics);
    paintBackdrop(graphics);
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

}
