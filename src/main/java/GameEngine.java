/*
 * Runs a small side-scrolling action game as one class of static state shared by per-tick logic,
 * drawing, stage flow, level loading and saving. updateGame and paintFrame both dispatch on
 * gameState: 0 is play, 1 an in-level event, 7 and 8 fades, 9 step-by-step map loading, and 3 to 6
 * and 10 to 12 page or choice screens. World positions and speeds are fixed point with 10 fraction
 * bits and y growing upward, and become screen pixels only when drawn. Startup needs
 * loadEffectAnimation before runStartupStep's steps. Each stage then runs enterStage, the page
 * screens, loading, a fade-in and play.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {

    /**
     * The MIDlet given to the constructor. Every sprite sheet, level file and table resource in
     * this class is opened through it.
     */
    public static BPGameMIDlet midlet;
    /**
     * Shared random source. resolveCollision draws from it to choose between two attack moves for
     * enemies of kind 2.
     */
    public static final Random random = new Random();
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    /**
     * Screen size in fixed point: 128 << 10 = 131072. World values keep 10 fraction bits, so one
     * pixel is 1024 units, and these view sizes set most of the proximity windows in the logic.
     */
    public static int viewWidth = (screenWidth << 10);
    public static int viewHeight = (screenHeight << 10);
    /**
     * Camera x offset that followPlayer uses for even player states: -(2 * 131072 / 3) = -87381,
     * which draws the player about 85 pixels from the left edge. The odd-state offset below gives
     * about 42 pixels.
     */
    public static final int facingLeftOffsetX = -(2 * viewWidth / 3);
    public static final int facingRightOffsetX = -(viewWidth / 3);
    /**
     * Used while hanging or grabbing a ledge (states 20, 21, 34 and 35). Both are half a view,
     * -65536, so the player is drawn in the horizontal middle of the screen.
     */
    public static final int hangLeftOffsetX = -(viewWidth >> 1);
    public static final int hangRightOffsetX = -(viewWidth >> 1);
    /**
     * Raw command code stored by setCommand. handleCommand maps it into actorCommand[0]; codes 300
     * to 303 are not cleared there, so they act again on every tick until other code zeroes them,
     * while the other mapped codes are cleared once used.
     */
    public static int pendingCommand = 0;
    /**
     * Argument stored by setCommandArg; setCommand and the map loading steps reset it to 0.
     */
    public static int releasedKey = 0;
    /**
     * Set while an event scene runs. updateGame, updateFrame and paintFrame then skip AI,
     * monsters, object triggers, animations and the frame counter, while the camera keeps moving.
     */
    public static boolean worldFrozen = false;
    /**
     * Frame counter for the fade states 7 and 8, and a one-frame gate in the last loading step;
     * fadeSteps is the fade length in frames and also a divisor in renderScreen.
     */
    public static int fadeProgress = 0;
    public static int fadeSteps = 3;
    /**
     * Current loading step in state 9, running from 0 to mapLoadStepCount + 1. runStep does the
     * work of steps 1 to mapLoadStepCount - 1, so with the default 13 the map is complete after
     * step 12.
     */
    public static int mapLoadStep = 0;
    /**
     * Stage number: 0 upward in story play, 100 upward in arena (hard) mode. It picks the level
     * file, page groups, music, combo links and some AI rules.
     */
    public static int levelIndex = 0;
    public static int mapLoadStepCount = 13;
    public static Image monsterHealthBarImage;
    public static boolean hardMode = false;
    public static int arenaLevel = 0;
    public static byte arenaStage = 0;
    public static int roundLength = 0;
    public static int roundTicks = 0;
    public static int killCount = 0;
    public static int killQuota = 0;
    public static int respawnInterval = 0;
    public static int arenaScore = 0;
    public static short carriedHealth = 0;
    /**
     * Arena score for each kill, indexed by loadedLevel - 100, so only arena ids 100 to 103 have
     * an entry.
     */
    public static int[] killPoints = {10, 25, 50, 100};
    public static byte arenaOutcome = 0;
    /**
     * Number of high-score entries. loadState replaces it with the saved count and rebuilds both
     * score arrays at that size.
     */
    public static byte highScoreCount = 6;
    public static StringBuffer[] highScoreNames;
    public static int[] highScores;
    public static int insertSlot = 0;
    public static boolean gameActive = false;
    /**
     * Index of the map currently loaded, set at loading step 1. It is -1 after construction and
     * -100 from entering stage 0 until loading sets it; paintBackdrop, buildImageMask and
     * killPoints key off it.
     */
    public static int loadedLevel;
    /**
     * Global animation frame counter, advanced once per painted frame while the world is not
     * frozen. Tiles, layer sprites and HUD frames are drawn with it, and drawFrame wraps it per
     * animation.
     */
    public static int animFrame;
    public static int fallSpeedUnit;
    /**
     * Minimum camera step per axis. loadArena resets it to one tile width and half a tile height;
     * before any map is loaded it is a tenth of the view, 13107.
     */
    public static int cellWidth = viewWidth / 10;
    public static int cellHeight = viewHeight / 10;
    /**
     * Current horizontal camera step, shared by easeCamera and followPlayer. It drops back to
     * cellWidth when the camera arrives and grows to a quarter of the remaining distance while it
     * catches up.
     */
    public static int defaultCellWidth = cellWidth;
    /**
     * Vertical counterpart of defaultCellWidth, starting at 128. initPanels also reads it as a
     * height in pixels when it lays out both panels, so its value at that moment shapes the
     * panels.
     */
    public static int baseSize = 128;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int sheetCount;
    /**
     * Sheet slots: 0 tiles and backdrops, 1, 2, 3 and 5 actor kinds through kindSheets, 7 HUD and
     * menu art, 8 effects and card pickups. loadEffectAnimation allocates the array.
     */
    public static SpriteSheet[] sprites;
    /**
     * One byte per sheet slot, filled with -100 by initAnimations(4); setLevelValue later stores
     * the loaded level number in entry 0.
     */
    public static byte[] pixelData;
    /**
     * Screen state: -1 none, 0 play, 1 in-level event, 3 pre-stage pages, 4 post-stage pages, 5
     * card bonus, 6 sign upgrades, 7 fade out, 8 fade in, 9 loading, 10 intro pages, 11 ending
     * pages, 12 extra pages before loading. setScreen is the only method here that assigns it.
     */
    public static int gameState = -1;
    private static final int STATE_PLAY = 0;
    private static final int STATE_EVENT = 1;
    /**
     * Event running in state 1 (6, 8, 9, 28, 29 or an object type) and its progress counter.
     * startEvent and enterTileState reset eventStep to 0 only when the event changes.
     */
    public static int eventType;
    public static int eventStep;
    /**
     * Cells per map block across and up, read from the level file. A block index times these plus
     * the in-block cell gives a world cell column or row.
     */
    public static int blockCols;
    public static int blockRows;
    /**
     * Camera origin in fixed point. cameraOffsetX and cameraOffsetY hold the same values in
     * pixels, copied once per frame by renderScreen so every draw pass of that frame uses one
     * view.
     */
    public static int cameraX;
    public static int cameraY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Tile size in fixed point, tileWidthPx << 10. The Px fields are the pixel sizes after the 75%
     * scaling in loadArena.
     */
    public static int tileWidth;
    public static int tileHeight;
    public static short tileWidthPx;
    public static short tileHeightPx;
    public static byte gridCols;
    public static byte mapRows;
    /**
     * gridIndex[blockX][blockY] holds the area number plus one, or 0 for an empty block, with
     * blockY counted from the bottom of the map.
     */
    public static byte[][] gridIndex;
    public static byte areaCount;
    /**
     * Block position of each area, the reverse lookup of gridIndex.
     */
    public static byte[] blockOffsetX;
    public static byte[] blockOffsetY;
    /**
     * Collision bits per area: cellFlags[area][col][row * 4 + q], where q 0 to 3 are the
     * quarter-rows of a cell counted upward.
     */
    public static boolean[][][] cellFlags;
    /**
     * Three tile layers per area. layerFrames[layer][area][col][row] is the tile animation plus
     * one (0 for empty) and layerFlips a 2-bit vertical nudge; both stay null for a layer without
     * tiles.
     */
    public static byte[][][][] layerFrames;
    public static byte[][][][] layerFlips;
    /**
     * Free-placed sprites per layer and area: animation, cell and pixel offset from that cell.
     */
    public static byte[][][] layerSpriteAnims;
    public static byte[][][] layerSpriteCols;
    public static byte[][][] layerSpriteRows;
    public static short[][][] layerSpriteX;
    public static short[][][] layerSpriteY;
    /**
     * Number of actors; every per-actor array below has this length. Slot 0 is the player, the
     * rest are enemies.
     */
    public static int actorCount;
    public static byte[] spriteKind;
    public static boolean[] spriteActive;
    public static boolean[] actionPlaying;
    public static boolean[] comboCancelled;
    public static byte[] unitState;
    public static byte[] actorMove;
    public static int[] spriteX;
    public static int[] spriteY;
    public static int[] spriteVelX;
    public static int[] spriteVelY;
    public static short[] unitHealth;
    public static byte[] actorCommand;
    public static byte[] actorAnim;
    public static byte[] actorAnimTime;
    /**
     * Per-actor countdown: a cooldown or knockback timer for enemies, shield time for the player,
     * and the marker -100 for an enemy that updateMonsters has parked far from the player.
     */
    public static short[] actorCountdown;
    /**
     * Set while a freeze sign holds an enemy. A frozen enemy is not moved by updateMonsters nor
     * animated by updateAnimations until its countdown reaches 0.
     */
    public static boolean[] actorFrozen;
    public static byte[] entityAnimA;
    public static byte[] entityAnimB;
    /**
     * Number of actor kinds, 5. The tables from here down to hitboxRight are indexed by kind and
     * filled by loadTables.
     */
    public static int kindCount;
    public static int[] kindSheets;
    public static int[] stance0Defense;
    public static int[] stance1Defense;
    public static int[] fireDefense;
    /**
     * stateAnims[kind][state] is the animation shown for each unitState, 50 entries per kind;
     * strikeAnims and followUpAnims give the two animations of each attack move.
     */
    public static byte[][] stateAnims;
    public static byte[][] strikeAnims;
    public static byte[][] followUpAnims;
    public static boolean[][] moveFollowsAnim;
    /**
     * Per kind and move: damage, attack reach in pixels (front, back, up, down) and the cooldown
     * in ticks after an enemy uses the move.
     */
    public static int[][] damageTable;
    public static int[][] moveReachFront;
    public static int[][] moveReachBack;
    public static int[][] moveReachUp;
    public static int[][] moveReachDown;
    public static int[][] moveCooldowns;
    public static int[] maxHealth;
    public static int[] walkSpeedX;
    public static int[] bodyY1;
    public static int[] jumpSpeedX;
    public static int[] jumpSpeedY;
    /**
     * Hitbox extents from the actor origin in fixed point, all positive: top upward, bottom
     * downward, left and right outward.
     */
    public static int[] hitboxTop;
    public static int[] hitboxBottom;
    public static int[] hitboxLeft;
    public static int[] hitboxRight;
    public static int pickupCount;
    /**
     * Per-pickup state; a pickupValue above 0 means the pickup is still present and drawn.
     */
    public static byte[] pickupKind;
    public static int[] pickupX;
    public static int[] pickupY;
    public static int[] pickupValue;
    public static byte[] pickupAnim;
    public static byte[] pickupAnimTime;
    public static boolean[] pickupCollected;
    public static boolean[] pickupSolid;
    /**
     * Column of pickupAnims that each pickup's animation is taken from.
     */
    public static byte[] fallFlags;
    public static int pickupKindCount;
    public static int[] pickupSheets;
    public static byte[][] pickupAnims;
    public static int[] pickupKindValues;
    /**
     * Fixed pool of effect instances sized by loadTables. itemTypes -1 marks a free slot and
     * itemTimers -1 means the instance has no time limit.
     */
    public static int itemCount;
    public static byte[] itemTypes;
    public static int[] itemX;
    public static int[] itemY;
    public static byte[] itemAnimTime;
    public static int[] itemTimers;
    /**
     * Per effect type: animation in sheet 8, whether it loops, whether it expires, and whether it
     * draws behind the actors.
     */
    public static int effectTypeCount;
    public static byte[] actorTypes;
    public static byte[] effectAnims;
    public static boolean[] effectLoops;
    public static boolean[] effectExpires;
    public static boolean[] effectBehindActors;
    /**
     * Per area: placed objects (type, cell, trigger count, list of shorts) and spawn cells (type,
     * cell). Spawn types under 100 create actors, 100 and above pickups.
     */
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
     * Scratch collision window written by copyTileRegion, gridFlags[x][y * 4 + q], for up to 20
     * columns and 25 cell rows; every region copied must fit these bounds.
     */
    public static boolean[][] gridFlags = new boolean[20][4 * 25];
    /**
     * 1 while a single chosen stage is replayed, 0 on a story run. It stops progress saving and
     * moving on to the next stage.
     */
    public static byte singleStageRun = 0;
    public static boolean hintsOn = true;
    /**
     * Saved progress written by saveState: highest and last stage reached (-1 for none) and, per
     * stage, the sign, stance, cards and sign levels that the next stage starts with.
     */
    public static byte highestStage = -1;
    public static byte lastStage = -1;
    public static byte[] stageSigns = new byte[12];
    public static byte[] stageStances = new byte[12];
    public static byte[][] stageCards = new byte[12][3];
    public static byte[][] stageSignLevels = new byte[12][4];
    /**
     * Index into bonusChoices on the card screen; setScreen(5) rebuilds bonusChoices.
     */
    public static byte selectedBonus;
    public static byte[] bonusChoices;
    /**
     * Percent factors: attackFactor scales damage dealt by the player, speedFactor walking and
     * jump speed, damageFactor damage taken by the player. A matching card combo adds its bonus.
     */
    public static short attackFactor = 100;
    public static short speedFactor = 100;
    public static short damageFactor = 100;
    public static short attackBonus = 0;
    public static short speedBonus = 0;
    public static short damageBonus = 0;
    /**
     * One 0 or 1 flag per card kind; carriedCards is the set moved between stages and copied back
     * into cardSlots by enterStage.
     */
    public static byte[] cardSlots = new byte[3];
    public static byte[] carriedCards = new byte[3];
    /**
     * Sheet 7 frame of a one-shot HUD hint, drawn by the next paintHud and then reset to -1.
     */
    public static byte comboHint = -1;
    /**
     * When true, panels draw the soft-key icon; scenes clear it for their first ticks.
     */
    public static boolean inputReady = true;
    public static Image playerHealthBarImage;
    public static Image energyBarImage;
    /**
     * HUD geometry for the arena timer bar: y 98 and width 84 at the 128 pixel screen.
     */
    public static final int barY = screenHeight - 30;
    public static final int barWidth = screenWidth - 44;
    /**
     * Alarm icon state; triggerAlarm sets a 15-tick timer that updateEnergy counts down.
     */
    public static boolean alarmOn = false;
    public static int alarmTimer = 0;
    /**
     * comboLinks[move][command] is the next player move when command 1 to 4 is buffered as a
     * follow-up animation ends, or -1 for none; filled by fillComboLinks and trimmed per stage.
     */
    public static byte[][] comboLinks;
    /**
     * Card slot indices and their weights in the combo sums. The weights 1, 2 and 4 give each pair
     * of slots its own sum, 3, 5 or 6.
     */
    public static byte slotFirst = 0;
    public static byte slotSecond = 1;
    public static byte slotThird = 2;
    public static byte weightFirst = 1;
    public static byte weightSecond = 2;
    public static byte weightThird = 4;
    /**
     * Bonus kinds. Each equals the weighted sum of the two slots that grant it, so the same value
     * is both the bonus id and the test value.
     */
    public static byte COMBO_ATTACK = 5;
    public static byte COMBO_SPEED = 3;
    public static byte COMBO_DAMAGE = 6;
    /**
     * Indices of the four signs into signLevels, signCosts, signMoves and signActive.
     */
    public static byte pushSign = 0;
    public static byte freezeSign = 1;
    public static byte fireSign = 2;
    public static byte shieldSign = 3;
    /**
     * Sign cast by commands 6 and 8; the '*' command cycles it.
     */
    public static byte selectedSign;
    /**
     * Upgrade level per sign, 0 to 4; it indexes the five-entry cost and duration tables.
     */
    public static byte[] signLevels = new byte[4];
    public static byte upgradeChoice;
    public static byte currentStance = 0;
    /**
     * Energy stock and its rules from the table file: capacity, refill per tick, jump cost and
     * block cost.
     */
    public static short energyCapacity;
    public static short energy;
    public static short energyRegen;
    public static short jumpCost;
    public static short blockCost;
    /**
     * signCosts[sign][level] is the energy per cast; signMoves[sign] holds the player move numbers
     * of each sign, two facings for each of five levels.
     */
    public static short[][] signCosts = new short[4][5];
    public static short[] freezeDurations = new short[5];
    public static short[] shieldDurations = new short[5];
    public static short[][] signMoves = new short[4][10];
    /**
     * Set when an action lacks energy; paintHud draws one yellow flash and clears it.
     */
    public static boolean energyFlash = false;
    /**
     * Tick counter that events and scenes use to wait before accepting input.
     */
    public static int actionTicks = 0;
    /**
     * Set when a fade state is entered and cleared when play is entered.
     */
    public static boolean inMatch = false;
    /**
     * Per-sign active flag. Only the shield entry is set true here, and updatePlayer clears it
     * when actorCountdown[0] reaches 0.
     */
    public static boolean[] signActive = new boolean[4];
    /**
     * Geometry of the two text panels: 0 is the bottom strip used by scenes and the card screen, 1
     * the tall panel used by the page screens.
     */
    public static short[] panelX;
    public static short[] panelY;
    public static short[] panelWidth;
    public static short[] panelHeight;
    public static short[] panelTextWidth;
    public static short[] panelViewHeight;
    public static short[] panelTextX;
    public static short[] panelTextY;
    /**
     * True while a scene's pages are shown over the world.
     */
    public static boolean cutsceneActive = false;
    /**
     * Page being shown: pageTexts[pageGroup][pageIndex] is a row of text ids, cursorCol picks an
     * entry and scrollOffset (0 or negative) shifts the row up.
     */
    public static short pageGroup;
    public static short pageIndex;
    public static short cursorCol;
    public static short scrollOffset;
    public static short scrollStep = 3;
    /**
     * Page groups loaded from the table file; a null group makes setScreen skip the screen that
     * would show it.
     */
    public static short[][][] pageTexts;
    /**
     * countdown is the frames left before the fall scene in event 29; nextState is the page group
     * that events 8 and 9 open.
     */
    public static int countdown = 0;
    public static int nextState = 0;

    /**
     * Stores the MIDlet, sets no screen and builds the default high-score table; sheets and tables
     * come later through loadEffectAnimation and runStartupStep.
     */
    public GameEngine(BPGameMIDlet display) {
        midlet = display;
        // gameState already starts at -1, so setScreen(-1) does not reach clearMapData here.
        setScreen(-1);
        eventType = 0;
        loadedLevel = -1;
        initHighScores();
    }

    public static void initHighScores() {
        // One name buffer and one score per slot, highScoreCount entries (6 by default); changing
        // highScoreCount afterwards needs a new call to keep both arrays in step.
        highScoreNames = new StringBuffer[highScoreCount];
        for (int i = 0; i < highScoreCount; i++) {
            // Every slot starts with the same fixed name and score 0, so any arena score above 0
            // ranks first.
            highScoreNames[i] = new StringBuffer("GERALT");
        }
        highScores = new int[highScoreCount];
        insertSlot = 0;
    }

    /**
     * Reads a resource made of a 16-bit big-endian count followed by that many 16-bit values. Any
     * exception while opening or reading, including a missing resource or a negative count, ends
     * in null after closing what was opened, so callers must cope with null.
     */
    public static final short[] loadShortArray(MIDlet app, String resourceName) {
        InputStream stream = null;
        DataInputStream dataStream = null;
        short[] values = null;
        try {
            stream = app.getClass().getResourceAsStream(resourceName);
            dataStream = new DataInputStream(stream);
            values = new short[dataStream.readShort()];

            for (int i = 0; i < values.length; i++) {
                values[i] = dataStream.readShort();
            }

            dataStream.close();
            dataStream = null;
            stream = null;

        } catch (Exception ex) {

            System.out.println("loadParameters Exception: Błąd pliku o nazwie:  " + resourceName);

            values = null;
            try {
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
        // Each world cell is split into block and in-block indices by integer division. Division
        // truncates toward zero, so a start of -1 with blockRows 8 gives gridY 0 and cellY -1; the
        // negative-cell test below catches that, and anything outside the map reads as empty.
        for (int y = 0; y < height; y++) {
            int gridY = (startY + y) / blockRows;
            int cellY = startY + y - gridY * blockRows;
            for (int x = 0; x < width; x++) {
                int gridX = (startX + x) / blockCols;
                int cellX = startX + x - gridX * blockCols;
                if (gridX < 0 || gridX >= gridCols ||
                        gridY < 0 || gridY >= mapRows || cellX < 0 || cellY < 0) {
                    gridFlags[x][y * 4 + 0] = false;
                    gridFlags[x][y * 4 + 1] = false;
                    gridFlags[x][y * 4 + 2] = false;
                    gridFlags[x][y * 4 + 3] = false;
                    continue;
                }
                // gridIndex stores area + 1, so an empty block gives -1 and its cells also read as
                // empty.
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

    /**
     * For each enemy that is not frozen: parks it when it is more than 1.5 views (196608 units,
     * 192 pixels) from the player outside arenas, wakes it with an alarm when it returns to a band
     * around the player, and otherwise advances its action and moves it. Countdowns then tick
     * toward 0 for every enemy, frozen or not.
     */
    private static void updateMonsters() {

        int dx;
        int dy;
        // Slot 0 is the player, which updatePlayer handles.
        for (int mIdx = 1; mIdx < actorCount; mIdx++) {
            if (!actorFrozen[mIdx]) {

                // distance to the player (actor 0)
                dx = spriteX[mIdx] - spriteX[0];
                dy = spriteY[mIdx] - spriteY[0];

                if (levelIndex < 100
                        && (dx >= 3 * (viewWidth >> 1) || dx <= -3 * (viewWidth >> 1)
                        || dy <= -3 * (viewHeight >> 1) || dy >= 3 * (viewHeight >> 1))) {
                    // -100 marks a parked enemy: the decrement below skips it, and the branch that
                    // moves enemies is not reached while it stays far away.
                    actorCountdown[mIdx] = -100;
                    if (unitHealth[mIdx] <= 0 && loadedLevel != 8) {
                        // A dead enemy far away is moved 20 views left of and below the origin and
                        // set to state 6, far outside drawActors' window; on map 8 it stays where
                        // it fell.
                        spriteX[mIdx] = (-20 * viewWidth);
                        spriteY[mIdx] = (-20 * viewHeight);
                        unitState[mIdx] = 6;
                    }
                } else {
                    // A parked monster wakes only when it is back within range: less than
                    // tileHeight below the player and no more than a quarter of tileHeight above.
                    if (actorCountdown[mIdx] == -100
                            && dy > -(tileHeight >> 2) && dy < tileHeight && dx < 3 * (viewWidth >> 1)
                            && dx > -3 * (viewWidth >> 1)) {
                        actorCountdown[mIdx] = 0;
                        triggerAlarm(mIdx);
                    }
                    // While an action plays, updateActor advances it and may change velocity;
                    // gravity then applies only if the action just ended or the enemy has no
                    // health left.
                    if (actionPlaying[mIdx]) {
                        updateActor(mIdx);
                        moveActor(mIdx, !actionPlaying[mIdx] || unitHealth[mIdx] <= 0);
                    } else {
                        moveActor(mIdx, true);
                    }
                }
                // Arena maps move the enemy first and park it afterwards, so an arena enemy still
                // moves on the tick it leaves range.
                if (levelIndex >= 100
                        && (dx >= 3 * (viewWidth >> 1) || dx <= -3 * (viewWidth >> 1)
                        || dy <= -3 * (viewHeight >> 1) || dy >= 3 * (viewHeight >> 1))) {
                    actorCountdown[mIdx] = -100;
                }
            }
            // Example: 3 becomes 2, 1 becomes 0, and any other negative value becomes 0; only the
            // parked marker -100 is kept.
            if (actorCountdown[mIdx] != -100) {
                actorCountdown[mIdx] = (actorCountdown[mIdx] <= 1)
                        ? 0 : (short) (actorCountdown[mIdx] - 1);
            }
            if (actorCountdown[mIdx] == 0) {
                // A countdown of 0 clears the frozen mark, so a monster thaws once its countdown
                // ends.
                actorFrozen[mIdx] = false;
            }
        }
    }

    /**
     * Advances the looping state animations of idle actors and of pickups, keeps the shield effect
     * on the player and runs the effect pool, once per tick. Actors in an action are advanced by
     * updateActor instead.
     */
    private static void updateAnimations() {
        for (int i = 0; i < actorCount; i++) {
            if (!actionPlaying[i] && !actorFrozen[i]) {
                // A state change since the last tick shows up as a different animation, which
                // restarts at frame 0 instead of advancing.
                if (actorAnim[i] == stateAnims[spriteKind[i]][unitState[i]]) {
                    actorAnimTime[i] = advanceFrame(sprites[kindSheets[spriteKind[i]]],
                            actorAnim[i], actorAnimTime[i], 0);
                } else {
                    actorAnimTime[i] = 0;
                    actorAnim[i] = stateAnims[spriteKind[i]][unitState[i]];
                }
            }
        }
        for (int i = 0; i < pickupCount; i++) {
            if (pickupAnim[i] == pickupAnims[pickupKind[i]][fallFlags[i]]) {
                pickupAnimTime[i] = advanceFrame(sprites[pickupSheets[pickupKind[i]]],
                        pickupAnim[i], pickupAnimTime[i], 0);
            } else {
                pickupAnimTime[i] = 0;
                pickupAnim[i] = pickupAnims[pickupKind[i]][fallFlags[i]];
            }
        }
        // Slot 12 follows the player while actorCountdown[0] is positive; states 20 and 21 shift it to
        // opposite sides, and states 34 and 35 leave it where it is.
        if (actorCountdown[0] > 0) {
            if (unitState[0] == 20) {
                moveEffects((byte) 12,
                        spriteX[0] + hitboxRight[spriteKind[0]],
                        spriteY[0] - hitboxTop[spriteKind[0]]);
            } else if (unitState[0] == 21) {
                moveEffects((byte) 12,
                        spriteX[0] - hitboxLeft[spriteKind[0]],
                        spriteY[0] - hitboxTop[spriteKind[0]]);
            } else if (unitState[0] != 34 && unitState[0] != 35) {
                moveEffects((byte) 12,
                        spriteX[0], spriteY[0]);
            }
        }
        for (int i = 0; i < itemCount; i++) {
            int stateIdx;
            if ((stateIdx = itemTypes[i]) != -1) {
                // Timers count down to 0 and stay there; a timer of -1 never changes.
                if (itemTimers[i] > 0) {
                    itemTimers[i]--;
                }
                // -1 means the effect was added this tick, so frame 0 is shown before any advance.
                if (itemAnimTime[i] == -1) {
                    itemAnimTime[i] = 0;
                } else {
                    byte oldFrame = itemAnimTime[i];
                    // Looping effects wrap with mode 0, others hold the last frame with mode 1;
                    // for those an unchanged frame means the animation has finished.
                    itemAnimTime[i] = advanceFrame(sprites[8], effectAnims[stateIdx], itemAnimTime[i],
                            effectLoops[stateIdx] ? 0 : 1);
                    // Examples: a looping effect added with timer -1 is removed when its frame
                    // wraps back to 0, and one added with timer 30 keeps looping until the timer
                    // reaches 0; non-looping effects go once held at their last frame.
                    if (effectExpires[stateIdx] && (itemTimers[i] == -1 || itemTimers[i] == 0)
                            && ((effectLoops[stateIdx]
                            && (itemAnimTime[i] == 0 || itemTimers[i] <= 0))
                            || (!effectLoops[stateIdx] && itemAnimTime[i] == oldFrame))) {
                        itemTypes[i] = -1;
                    }
                }
            }
        }
    }

    /**
     * Picks the camera rule for the current screen: event-driven camera, easing toward
     * cameraTarget during the fade-out, or following the player.
     */
    private static void moveCamera() {
        if (gameState == STATE_EVENT) {
            // updateEventCamera returns true only when the event owns the camera; otherwise the
            // player is followed as in play.
            if (updateEventCamera()) {
                return;
            }
            updateCamera();
        } else if (gameState == 7) {
            easeCamera();
        } else {
            updateCamera();
        }
    }

    /**
     * Maps pendingCommand to actorCommand[0] only in play and event states; the panel screens read
     * pendingCommand directly in handleInput.
     */
    private static void runPendingCommand() {
        if (gameState == STATE_PLAY) {
            handleCommand();
        } else if (gameState == STATE_EVENT) {
            handleCommandWrapper();
        }
    }

    /**
     * One logic tick. In play the order is command mapping, player, enemy intent, monster
     * movement, object triggers, animations and camera, so enemies decide after the player has
     * moved. Arena mode first runs tick for the round clock and respawns.
     */
    public static void updateGame() {
        if (gameState == STATE_PLAY) {
            if (hardMode) {
                tick();
                runPendingCommand();
                updatePlayer();
                updateSpriteAI();
                updateMonsters();
                checkPlayerTile();
                updateAnimations();
                moveCamera();
            } else {
                runPendingCommand();
                updatePlayer();
                updateSpriteAI();
                updateMonsters();
                checkPlayerTile();
                updateAnimations();
                moveCamera();
            }

        } else if (gameState == STATE_EVENT) {
            updateFrame();

        } else if (gameState == 7) {
            // Fade states count frames up to fadeSteps and then switch screens, so with the default of
            // 3 steps the fade lasts three updates.
            if (fadeProgress == fadeSteps) {
                // Reached on the tick after the last fade frame: the fade-out hands over to the
                // post-stage pages, state 4.
                setScreen(4);
                return;
            }
            // While worldFrozen is set the world stays frozen and only the camera moves.
            if (!worldFrozen) {
                updateSpriteAI();
                updateMonsters();
                checkPlayerTile();
                updateAnimations();
            }
            moveCamera();
            fadeProgress++;

        } else if (gameState == 8) {
            if (fadeProgress == fadeSteps) {
                // State 8 is the fade-in after loading and hands over to play.
                setScreen(STATE_PLAY);
            } else {
                if (!worldFrozen) {
                    updateSpriteAI();
                    updateMonsters();
                    checkPlayerTile();
                    updateAnimations();
                }
                moveCamera();
            }
            fadeProgress++;

        } else if (gameState == 5
                || gameState == 10
                || gameState == 11
                || gameState == 3
                || gameState == 4
                || gameState == 6
                || gameState == 12) {
            // Panel screens only read input here; paintState draws them.
            handleInput();

        } else if (gameState == 9) {
            // Loading runs across frames: step 0 only starts it, steps 1 to mapLoadStepCount-1 each
            // load one part of the map, and step mapLoadStepCount+1 switches to screen 8.
            if (mapLoadStep == 0) {
                // Step 0 loads nothing; this frame only moves the counter to 1.
                mapLoadStep = 1;
                pendingCommand = 0;
            } else if (mapLoadStep < mapLoadStepCount) {
                // load the level map one step per frame
                pendingCommand = 0;
                // The file name is the prefix plus levelIndex, so levelIndex 3 gives
                // "plansza3.wmp"; loadArena swaps in an arena file for ids 100 and above.
                runStep(midlet, "plansza" + levelIndex + ".wmp",
                        levelIndex, mapLoadStep);
                mapLoadStep++;
                fadeProgress = 0;
                pendingCommand = 0;
                releasedKey = 0;
            } else if (mapLoadStep == mapLoadStepCount) {
                // At the last step the counter moves on only when fadeProgress was already
                // non-zero and the pending command is 299 or 53; pendingCommand is reset to 0 every time.
                if (!(fadeProgress == 0)
                        && (pendingCommand == 299
                        || pendingCommand == 53)) {
                    mapLoadStep++;
                    pendingCommand = 0;
                }
                // fadeProgress is 0 when this step is first reached, so the first frame here only
                // sets it to 1 and the confirm command must come on a later frame.
                fadeProgress = 1;
                pendingCommand = 0;
            } else if (mapLoadStep == mapLoadStepCount + 1) {
                // setScreen(8) starts the fade-in, and fadeProgress is zeroed again after it.
                setScreen(8);
                fadeProgress = 0;
            }
        }
    }

    // mode 0 marks only the tiles used by the current map, mode 1 marks all tiles
    private static boolean[] buildImageMask(int mode) {
        // One flag per image index of a sheet, 768 entries; the mask is passed to the SpriteSheet
        // constructor.
        boolean[] flags = new boolean[768];
        if (mode == 0) {
            if (mode == 0
                    && (loadedLevel / 3 == 2
                    || loadedLevel == 102)) {
                // loadedLevel / 3 == 2 holds for maps 6, 7 and 8 by integer division; those and
                // map 102 also mark entry 9.
                flags[9] = true;
            }
            for (int area = 0; area < areaCount; area++) {
                for (int layer = 0; layer < 3; layer++) {
                    if (layerFrames[layer][area] != null) {
                        for (int col = 0; col < blockCols; col++) {
                            for (int row = 0; row < blockRows; row++) {
                                // Tile cells store the animation plus one, so a stored 5 marks
                                // entry 4.
                                if (layerFrames[layer][area][col][row] != 0) {
                                    flags[(layerFrames[layer][area][col][row]) - 1] = true;
                                }
                            }
                        }
                    }
                    if (layerSpriteAnims[layer][area] != null) {
                        for (int i = 0; i < layerSpriteAnims[layer][area].length; i++) {
                            if (layerSpriteAnims[layer][area][i] != 0) {
                                // Layer sprite entries are used as the index directly, without the minus
                                // one applied to layer cells.
                                flags[layerSpriteAnims[layer][area][i]] = true;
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

    /**
     * Creates the nine sheet slots and loads slot 7, which initPanels, paintState and paintHud
     * draw from; it must run before runStartupStep(1) and before initAnimations stores into the
     * array.
     */
    public static void loadEffectAnimation() {
        sheetCount = 9; // number of sprite sheet slots
        sprites = new SpriteSheet[sheetCount];
        sprites[7] = new SpriteSheet(midlet, "e3.ani", "e3.bgs",
                null, true, screenWidth, screenHeight);
    }

    /**
     * Loads one group of sheets per startup step. runStartupStep passes step - 2, so steps 2 and 3
     * load nothing, step 4 the effect sheet, step 5 the tile sheet and three enemy sheets, and
     * step 6 the player sheet plus the pixelData reset.
     */
    private static void initAnimations(int index) {
        if (index == 0) {
        } else if (index == 1) {
        } else if (index == 2) {
            sprites[8] = new SpriteSheet(midlet, "e1.ani",
                    "e1.bgs", buildImageMask(1), true, screenWidth, screenHeight);
        } else if (index == 3) {
            sprites[0] = new SpriteSheet(midlet, "b.ani", "b.bgs",
                    null, true, screenWidth, screenHeight);
            sprites[2] = new SpriteSheet(midlet, "c1.ani", "c1.bgs",
                    buildImageMask(1), true, screenWidth, screenHeight);
            sprites[3] = new SpriteSheet(midlet, "c5.ani", "c5.bgs",
                    buildImageMask(1), true, screenWidth, screenHeight);
            sprites[5] = new SpriteSheet(midlet, "c7.ani", "c7.bgs",
                    buildImageMask(1), true, screenWidth, screenHeight);
        } else if (index == 4) {
            sprites[1] = new SpriteSheet(midlet, "c0.ani", "c0.bgs",
                    buildImageMask(1), true, screenWidth, screenHeight);
            pixelData = new byte[sheetCount];
            for (int i = 0; i < sheetCount; i++) {
                pixelData[i] = -100;
            }
        }
    }

    /**
     * Only key 9 stores anything. runStep passes step - 2 for steps 3 to mapLoadStepCount - 2, so
     * with 13 steps key 9 comes from step 11 and pixelData[0] receives the loaded map number.
     */
    private static void setLevelValue(int value, int key) {
        if (key == 9) {
            pixelData[0] = (byte) value;
        }
    }

    // builds an 18x2 red gradient bar
    private static void createHealthBarImage() {
        // Palette: entry 0 is left at 0, entries 1 to 18 are opaque with red rising from 77 + 178
        // / 18 = 86 up to 255 and no green or blue; entry 9, for example, has red 77 + 89 = 166.
        int maxColor = 18;
        int d = Math.min(250, maxColor);
        int[] colors = new int[d + 1];
        for (int i = 1; i <= d; i++) {
            colors[i] = ((255 & 0xFF) << 24);
            colors[i] |= ((((77 + 178 * i / d) & 0xFF) << 16)
                    & 0xFF0000);
            colors[i] |= ((((i * (0 - 0) / d + 0) & 0xFF) << 8)
                    & 0xFF00);
            colors[i] |= (i * (0 - 0) / d + 0) & 0xFF & 0xFF;
        }
        // Pixel column i uses palette entry 1 + i * 18 / 18 = i + 1, so the bar runs dark to
        // bright red from left to right, with both rows alike; drawActor clips it to the enemy's
        // health share.
        byte[] data = new byte[18 * 2];
        for (int i = 0; i < 18; i++) {
            byte c = (byte) (1 + i * d / 18);
            for (int j = 0; j < 2; j++) {
                data[0 + j * 18 + i] = c;
            }
        }
        monsterHealthBarImage = SpriteSheet.createImage(18, 2, (byte) 0, data, colors);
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
			// Header: two ignored bytes, map size in blocks, block size in cells, tile size in
			// pixels, three ignored bytes and the area count as a short.
			data = new DataInputStream(in);
			data.readByte();
			data.readByte();
			gridCols = data.readByte();
			mapRows = data.readByte();
			blockCols = data.readByte();
			blockRows = data.readByte();
			tileWidthPx = (short) data.readByte();
			tileHeightPx = (short) data.readByte();
			// Tile sizes are scaled to 75%, then the width is rounded down to even and the height
			// to a multiple of 4, which makes a quarter tile a whole number of pixels. Example: 22
			// gives 16 for both; 30 gives 22 wide and 20 high.
			tileWidthPx = (short) (tileWidthPx * 75 / 100);
			tileHeightPx = (short) (tileHeightPx * 75 / 100);
			tileWidthPx = (short) ((tileWidthPx >> 1) << 1);
			tileHeightPx = (short) ((tileHeightPx >> 2) << 2);
			data.readByte();
			data.readByte();
			data.readByte();
			areaCount = (byte) data.readShort();


			tileWidth = tileWidthPx << 10;
			tileHeight = tileHeightPx << 10;


			cellWidth = tileWidth;
			// Camera minimum steps become one tile across and half a tile up.
			cellHeight = tileHeight / 2;

			gridIndex = new byte[gridCols][mapRows];
			blockOffsetX = new byte[areaCount];
			blockOffsetY = new byte[areaCount];
			cellFlags = new boolean[areaCount][blockCols][4 * blockRows];
			layerFrames = new byte[3][areaCount][][];
			layerFlips = new byte[3][areaCount][][];
			layerSpriteAnims = new byte[3][areaCount][];
			layerSpriteCols = new byte[3][areaCount][];
			layerSpriteRows = new byte[3][areaCount][];
			layerSpriteX = new short[3][areaCount][];
			layerSpriteY = new short[3][areaCount][];
			objectTypes = new byte[areaCount][];
			objectFlags = new byte[areaCount][];
			objectX = new byte[areaCount][];
			objectY = new byte[areaCount][];
			objectState = new byte[areaCount][];
			cellSprites = new short[areaCount][][];
			cellTypes = new byte[areaCount][];
			tileRowsG = new byte[areaCount][];
			cellX = new byte[areaCount][];
			cellY = new byte[areaCount][];
			// Scratch for one layer's packed flip values; 432 bytes hold 1728 two-bit values.
			byte[] flipBits = new byte[432];

			for (int area = 0; area < areaCount; ++area) {
				data.readByte();
				data.readByte();
				byte gridX = data.readByte();
				byte gridY = data.readByte();
				// The file counts block rows the other way, so file row gridY is stored at mapRows
				// - gridY - 1; with 4 rows, file row 0 becomes row 3.
				gridIndex[gridX][mapRows - gridY - 1] = (byte) (area + 1);
				blockOffsetX[area] = gridX;
				blockOffsetY[area] = (byte) (mapRows - gridY - 1);

				for (int layer = 0; layer < 3; ++layer) {
					short tileCount;
					if ((tileCount = data.readShort()) > 0) {
						layerFrames[layer][area] = new byte[blockCols][blockRows];
						layerFlips[layer][area] = new byte[blockCols][blockRows];
					}

					for (int i = 0; i < tileCount; ++i) {
						byte tile = data.readByte();
						// A cell is one unsigned byte, row * blockCols + col, so a block has at
						// most 256 addressable cells. With blockCols 8, cell 19 is column 3, row
						// 2, stored at row blockRows - 3 because rows are flipped like blocks.
						short cell = (short) data.readUnsignedByte();
						byte col = (byte) (cell % blockCols);
						byte row = (byte) (cell / blockCols);
						layerFrames[layer][area][col][blockRows - row - 1] = tile;
					}

					// Flags are packed four 2-bit values to a byte.
					byte flipByteCount;
					// Four values per byte, rounded up: 9 tiles need 3 bytes.
					if (tileCount % 4 == 0) {
						flipByteCount = (byte) (tileCount / 4);
					} else {
						flipByteCount = (byte) (tileCount / 4 + 1);
					}

					for (int i = 0; i < flipByteCount; ++i) {
						flipBits[i] = data.readByte();
					}

					// Flip values follow the file order of non-empty cells, file row 0 first and
					// left to right; value n sits in byte n >> 2 at bit (n & 3) * 2, so value 5 is
					// bits 2 and 3 of byte 1.
					int flipIndex = 0;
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
					short layerSpriteCount;
					if ((layerSpriteCount = data.readShort()) > 0) {
						layerSpriteAnims[layer][area] = new byte[layerSpriteCount];
						layerSpriteCols[layer][area] = new byte[layerSpriteCount];
						layerSpriteRows[layer][area] = new byte[layerSpriteCount];
						layerSpriteX[layer][area] = new short[layerSpriteCount];
						layerSpriteY[layer][area] = new short[layerSpriteCount];

						for (int i = 0; i < layerSpriteCount; ++i) {
							// Sprite animation ids are stored minus one here, and their pixel
							// offsets get the same 75% scaling as the tiles.
							layerSpriteAnims[layer][area][i] = (byte) (data.readByte() - 1);
							short cell = (short) data.readUnsignedByte();
							byte col = (byte) (cell % blockCols);
							byte row = (byte) (cell / blockCols);
							layerSpriteCols[layer][area][i] = col;
							layerSpriteRows[layer][area][i] = (byte) (blockRows - 1 - row);
							layerSpriteX[layer][area][i] = (short) data.readByte();
							layerSpriteY[layer][area][i] = (short) data.readByte();
							layerSpriteX[layer][area][i] = (short) (layerSpriteX[layer][area][i] * 75 / 100);
							layerSpriteY[layer][area][i] = (short) (layerSpriteY[layer][area][i] * 75 / 100);
						}
					}
				}

				// Scratch per half-byte: slot 0 holds the reversed nibble, slots 1 and 2 the cell
				// column and row it belongs to.
				int[] nibble = new int[6];

				// Each byte holds two cells, a nibble each, one bit per quarter-cell.
				for (int i = 0; i < 128; ++i) {
					// 128 bytes cover 256 cells, cell index i * 2 + half, in the same row-major
					// order as the tile cells.
					short packed = (short) data.readUnsignedByte();

					for (int half = 0; half < 2; ++half) {
						nibble[3 * half] = packed >> 4 * half & 15;
						// Reverse the bit order of the nibble.
						nibble[3 * half] = nibble[3 * half] >> 3 & 1 | (nibble[3 * half] >> 2 & 1) << 1 | (nibble[3 * half] >> 1 & 1) << 2
								| (nibble[3 * half] & 1) << 3;
						nibble[3 * half + 1] = (i * 2 + half) % blockCols;
						nibble[3 * half + 2] = blockRows - 1 - (i * 2 + half) / blockCols;
						for (int bit = 0; bit < 4; ++bit) {
							// After reversal bit b sets quarter b of the cell counting upward, so
							// a stored nibble 0001 becomes 1000 and only the top quarter is solid.
							cellFlags[area][nibble[3 * half + 1]][4 * nibble[3 * half + 2] + bit] = ((nibble[3 * half] >> bit & 1) == 1);
						}
					}
				}

				// Objects: type, cell column, cell row flipped, then a list of shorts;
				// enterTileState takes the first short as the page group for events 8 and 9.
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
					objectY[area][i] = (byte) (blockRows - 1 - data.readByte());
					// 0 means not yet triggered; enterTileState raises it on first contact.
					objectState[area][i] = 0;
					byte spriteCount = data.readByte();
					cellSprites[area][i] = new short[spriteCount];

					for (int j = 0; j < spriteCount; ++j) {
						cellSprites[area][i][j] = data.readShort();
					}
				}

				// Spawn cells: type, column, flipped row and a count of extra shorts that are read
				// and dropped; tileRowsG is allocated per area but not filled here.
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

					for (int j = 0; j < extraCount; ++j) {
						data.readShort();
					}
				}
			}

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
		// Copies one column four cells tall ending at the pickup's own row, so
		// gridFlags[0][12..15] are the pickup cell's quarters and 0 to 11 the three cells below.
		copyTileRegion(pickupX[pickup] / tileWidth, pickupY[pickup] / tileHeight - 3, 1, 4);

		for (int i = 0; i < 12; ++i) {
			// Searches downward for an empty quarter above a solid one. i = 0 means the pickup
			// already stands on a solid quarter; i = 2 lowers it by two quarter tiles. Without a
			// match the pickup keeps its y.
			if (!gridFlags[0][12 - i] && gridFlags[0][12 - i - 1]) {
				pickupY[pickup] -= i * (tileHeight / 4);
				return;
			}
		}
	}

	// Builds the actors and pickups of the loaded level from its cell markers.
	private static void placeActors() {
		// fallSpeedUnit starts out equal to one tile width in fixed point.
		fallSpeedUnit = tileWidth;
		// Counting pass: each spawn cell under 100 takes an actor slot, including the player's
		// type 1 cell, which maps to slot 0, so one player cell and n enemy cells give n + 1
		// slots.
		actorCount = 0;
		pickupCount = 0;
		if (hardMode) {
			// Arena maps use a fixed pool of 11 actor slots and no pickups; unused enemy slots get
			// zero health below, which tick treats as free.
			actorCount = 11;
			pickupCount = 0;
		} else {
			for (int area = 0; area < areaCount; ++area) {
				for (int i = 0; i < cellTypes[area].length; ++i) {
					if (cellTypes[area][i] < 100) {
						++actorCount;
					} else {
						++pickupCount;
					}
				}
			}
		}


		spriteKind = new byte[actorCount];
		actionPlaying = new boolean[actorCount];
		comboCancelled = new boolean[actorCount];
		unitState = new byte[actorCount];
		actorMove = new byte[actorCount];
		spriteX = new int[actorCount];
		spriteY = new int[actorCount];
		spriteVelX = new int[actorCount];
		spriteVelY = new int[actorCount];
		unitHealth = new short[actorCount];
		actorCommand = new byte[actorCount];
		actorAnim = new byte[actorCount];
		actorAnimTime = new byte[actorCount];
		actorCountdown = new short[actorCount];
		actorFrozen = new boolean[actorCount];
		spriteActive = new boolean[actorCount];
		entityAnimA = new byte[actorCount];
		entityAnimB = new byte[actorCount];
		spriteKind[0] = 0;
		actionPlaying[0] = false;
		comboCancelled[0] = false;
		actorFrozen[0] = false;
		spriteActive[0] = true;
		// The player starts in standing state 1; stage 5 starts it in falling state 31 instead.
		unitState[0] = 1;
		if (levelIndex == 5) {
			unitState[0] = 31;
		}

		unitHealth[0] = (short) maxHealth[spriteKind[0]];
		actorCommand[0] = 0;
		actorAnim[0] = 0;
		actorAnimTime[0] = 0;

		int i;
		// Enemy slots start active in state 1; placeActor sets their health and position.
		for (i = 1; i < actorCount; ++i) {
			actionPlaying[i] = false;
			comboCancelled[i] = false;
			actorFrozen[i] = false;
			spriteActive[i] = true;
			unitState[i] = 1;
		}

		pickupKind = new byte[pickupCount];
		pickupX = new int[pickupCount];
		pickupY = new int[pickupCount];
		pickupValue = new int[pickupCount];
		pickupAnim = new byte[pickupCount];
		pickupAnimTime = new byte[pickupCount];
		pickupCollected = new boolean[pickupCount];
		pickupSolid = new boolean[pickupCount];
		fallFlags = new byte[pickupCount];

		// Pickups start solid and uncollected; card kinds are made non-solid below.
		for (i = 0; i < pickupCount; ++i) {
			pickupCollected[i] = false;
			pickupSolid[i] = true;
		}

		int actor = 1;
		int pickup = 0;
		for (int area = 0; area < areaCount; ++area) {
			for (int cell = 0; cell < cellTypes[area].length; ++cell) {
				if (cellTypes[area][cell] == 1) {
					placeActor(0, area, cellX[area][cell], cellY[area][cell]);
				} else if (cellTypes[area][cell] < 100) {
					// The kind is the cell type divided by 10, so type 23 is kind 2 and type 5 is
					// kind 0.
					spriteKind[actor] = (byte) (cellTypes[area][cell] / 10);
					placeActor(actor, area, cellX[area][cell], cellY[area][cell]);
					++actor;
				} else {
					pickupKind[pickup] = (byte) (cellTypes[area][cell] - 100);
					pickupValue[pickup] = pickupKindValues[pickupKind[pickup]];
					// Pickups sit at the horizontal centre and the bottom of their cell, in world
					// fixed point.
					pickupX[pickup] = (blockOffsetX[area] * blockCols + cellX[area][cell]) * tileWidth + tileWidth / 2;
					pickupY[pickup] = (blockOffsetY[area] * blockRows + cellY[area][cell]) * tileHeight;
					// Kinds 0 to 2 are the cards handled by collectPickup; they can be walked
					// through and are snapped onto the floor below.
					if (pickupKind[pickup] == 0 || pickupKind[pickup] == 1 || pickupKind[pickup] == 2) {
						pickupSolid[pickup] = false;
						snapToLedge(pickup);
					}

					++pickup;
				}
			}
		}

		// Snaps the camera onto the player so the first frame needs no easing.
		followPlayer(true);

		// Arena mode carries the player's health over from the previous round and zeroes every
		// slot past the last placed enemy.
		if (hardMode) {
			unitHealth[0] = carriedHealth;
			for (i = actor; i < actorCount; ++i) {
				unitHealth[i] = 0;
			}
		}
	}

	/**
	 * Puts an actor at the centre-bottom of a cell with full health. With blockCols 8, an area at
	 * block column 2 and cell column 3 is world column 19, so x = 19 * tileWidth + tileWidth / 2.
	 */
	private static void placeActor(int actor, int area, int col, int row) {
		unitHealth[actor] = (short) maxHealth[spriteKind[actor]];
		spriteX[actor] = (blockOffsetX[area] * blockCols + col) * tileWidth + tileWidth / 2;
		spriteY[actor] = (blockOffsetY[area] * blockRows + row) * tileHeight;
	}

	// True if the two boxes, given as edge offsets from their origins, overlap.
	private static boolean overlapsBox(int x1, int y1, int top1, int bottom1, int right1, int left1, int x2, int y2,
									   int top2, int bottom2, int right2, int left2) {
		// Each box is an origin plus edge offsets; callers pass top and right as they are and
		// bottom and left negated. Touching edges count as overlap: x1 0, right1 5, x2 10 and
		// left2 -5 give 0 - 10 + 10 = 0, which passes.
		return x1 - x2 + (left1 - right2) <= 0 && x1 - x2 + (right1 - left2) >= 0 && y1 - y2 + (top1 - bottom2) >= 0
				&& y1 - y2 + (bottom1 - top2) <= 0;
	}

	// Eases the camera toward its target, the step shrinking as it closes in.
	private static void easeCamera() {
		// Moves toward cameraTarget by the current step, then sets the step to a quarter of the
		// distance left, at least cellWidth. With a step of 10000 from 0 toward 100000, the camera
		// reaches 10000, then steps 22500 to 32500, then 16875; it snaps once within one step.
		if (cameraX < cameraTargetX + defaultCellWidth && cameraX > cameraTargetX - defaultCellWidth) {
			cameraX = cameraTargetX;
			defaultCellWidth = cellWidth;
		} else {
			if (cameraX > cameraTargetX) {
				cameraX -= defaultCellWidth;
				defaultCellWidth = Math.max((cameraX - cameraTargetX) >> 2, cellWidth);
			} else {
				cameraX += defaultCellWidth;
				defaultCellWidth = Math.max((-cameraX + cameraTargetX) >> 2, cellWidth);
			}
		}

		if (cameraY < cameraTargetY + baseSize && cameraY > cameraTargetY - baseSize) {
			cameraY = cameraTargetY;
			baseSize = cellHeight;
		} else {
			if (cameraY > cameraTargetY) {
				cameraY -= baseSize;
				baseSize = Math.max((cameraY - cameraTargetY) >> 2, cellHeight);
			} else {
				cameraY += baseSize;
				baseSize = Math.max((-cameraY + cameraTargetY) >> 2, cellHeight);
			}
		}
	}

	private static void updateCamera() {
		followPlayer(false);
	}

	// Eases the camera toward a point offset from the player; snap jumps straight there.
	private static void followPlayer(boolean snap) {
		// The target is the player position minus how far the current frame's offset has moved
		// from frame 0, so motion baked into animation frames does not drag the camera along.
		int targetX = spriteX[0] - frameOffsetX(sprites[kindSheets[spriteKind[0]]], actorAnim[0], actorAnimTime[0], 0);
		int targetY = spriteY[0] - frameOffsetY(sprites[kindSheets[spriteKind[0]]], actorAnim[0], actorAnimTime[0], 0);

		// Vertical lift in fixed point: 40960 is 40 pixels, so a standing player's origin draws
		// about 40 pixels above the bottom edge; hanging lifts the view to 100 pixels.
		int lift = 40960;
		if (unitState[0] == 20 || unitState[0] == 34) {
			targetX += hangLeftOffsetX;
			lift = 102400;
		} else if (unitState[0] == 21 || unitState[0] == 35) {
			targetX += hangRightOffsetX;
			lift = 102400;
		} else if ((unitState[0] & 1) == 0) {
			targetX += facingLeftOffsetX;
		} else {
			targetX += facingRightOffsetX;
		}

		targetY -= lift;

		if (cameraX < targetX + defaultCellWidth && cameraX > targetX - defaultCellWidth) {
			cameraX = targetX;
			defaultCellWidth = cellWidth;
		} else {
			if (cameraX > targetX) {
				cameraX -= defaultCellWidth;
				defaultCellWidth = Math.max((cameraX - targetX) >> 2, cellWidth);
			} else {
				cameraX += defaultCellWidth;
				defaultCellWidth = Math.max((-cameraX + targetX) >> 2, cellWidth);
			}
		}

		if (cameraY < targetY + baseSize && cameraY > targetY - baseSize) {
			cameraY = targetY;
			baseSize = cellHeight;
		} else {
			if (cameraY > targetY) {
				cameraY -= baseSize;
				baseSize = Math.max((cameraY - targetY) >> 2, cellHeight);
			} else {
				cameraY += baseSize;
				baseSize = Math.max((-cameraY + targetY) >> 2, cellHeight);
			}
		}

		// More than one view away, the easing is dropped and the camera jumps.
		if (cameraX > targetX + viewWidth || cameraX < targetX - viewWidth) {
			cameraX = targetX;
		}

		if (cameraY > targetY + viewHeight || cameraY < targetY - viewHeight) {
			cameraY = targetY;
		}

		if (snap) {
			cameraX = targetX;
			cameraY = targetY;
		}
	}

	// Puts an effect into the first free slot; types 0 and 1 fall back to 13 and 14
	// unless the ground under them is a flat edge.
	private static void addEffect(byte type, int x, int y, int timer) {
		int i;
		int row;
		if (type == 0 || type == 1) {
			// Types 0 and 1 probe a 3 by 3 cell window starting two columns left of the point for
			// type 0 and at its column for type 1. quarter is the quarter-row of y - tileHeight /
			// 16 in its cell; the type is kept only if all three columns are solid at that quarter
			// and empty just above.
			i = x / tileWidth + (type == 0 ? -2 : 0);
			row = (y - (tileHeight >> 4)) / (tileHeight);
			copyTileRegion(i, row, 3, 3);
			int quarter = (y - (tileHeight >> 4)) / (tileHeight >> 2) - (row << 2);
			if (!gridFlags[0][quarter] || !gridFlags[1][quarter] || !gridFlags[2][quarter] || gridFlags[0][quarter + 1]
					|| gridFlags[1][quarter + 1] || gridFlags[2][quarter + 1]) {
				type = (byte) (type == 0 ? 13 : 14);
			}
		}

		// The first free pool slot is used; with no free slot the effect is dropped. itemAnimTime
		// -1 makes updateAnimations show frame 0 first.
		for (i = 0; i < itemCount; ++i) {
			if (itemTypes[i] == -1) {
				itemTypes[i] = type;
				itemX[i] = x;
				itemY[i] = y;
				itemAnimTime[i] = -1;
				itemTimers[i] = timer;
				break;
			}
		}
	}

	/**
	 * Moves every live instance of a type; updateAnimations uses it to keep shield effect 12 on
	 * the player.
	 */
	private static void moveEffects(byte type, int x, int y) {
		for (int i = 0; i < itemCount; ++i) {
			if (itemTypes[i] == type) {
				itemX[i] = x;
				itemY[i] = y;
			}
		}
	}

	/**
	 * Removes one instance that matches both type and exact position; attackUnit uses it to clear
	 * a freeze effect placed at the target's coordinates.
	 */
	private static void removeEffect(byte type, int x, int y) {
		for (int i = 0; i < itemCount; ++i) {
			if (itemTypes[i] != -1 && itemTypes[i] == type && itemX[i] == x && itemY[i] == y) {
				itemTypes[i] = -1;
				break;
			}
		}
	}

	/**
	 * Timer -1 means no time limit, so an expiring effect ends with its animation.
	 */
	private static void addEffectAt(byte type, int x, int y) {
		addEffect(type, x, y, -1);
	}

	// States 12 and 13 toggle between the two attack animations of the actor's frame.
	private static void setSpriteState(int actor, byte state) {
		// Starts an action animation from frame 0; actionPlaying hands the actor to updateActor
		// until it ends. For states 12 and 13 actorMove must already hold the move, which
		// setActorState ensures.
		actionPlaying[actor] = true;
		unitState[actor] = state;
		actorAnimTime[actor] = 0;
		if (state == 12 || state == 13) {
			// Starting from any other animation begins with the strike; calling again right after
			// the strike switches to the follow-up.
			if (actorAnim[actor] == strikeAnims[spriteKind[actor]][actorMove[actor]]) {
				actorAnim[actor] = followUpAnims[spriteKind[actor]][actorMove[actor]];
			} else {
				actorAnim[actor] = strikeAnims[spriteKind[actor]][actorMove[actor]];
			}
		} else {
			actorAnim[actor] = stateAnims[spriteKind[actor]][unitState[actor]];
		}
	}

	/**
	 * Advances an action animation by one frame. When it wraps to frame 0 the action is over and
	 * the next state is chosen, first by advanceUnitState for the player's kind, otherwise by the
	 * chain below; mid-animation the movement baked into the frames is applied.
	 */
	private static void updateActor(int unit)
	{
		actorAnimTime[unit] = advanceFrame(sprites[kindSheets[spriteKind[unit]]], actorAnim[unit], actorAnimTime[unit], 0);
		// advanceFrame wraps in mode 0, so 0 here means the last frame has been passed.
		if (actorAnimTime[unit] == 0)
		{
			// The animation has finished: choose the next state
			actionPlaying[unit] = false;
			if (!advanceUnitState(unit))
			{
				if (unitState[unit] == 13)
				{
					actorAnimTime[unit] = 0;
					// For enemies an attack ends in two phases: damage when the strike animation
					// finishes, then standing when the follow-up finishes.
					if (actorAnim[unit] == strikeAnims[spriteKind[unit]][actorMove[unit]])
					{
						applyHitDamage(unit);
						if (followUpAnims[spriteKind[unit]][actorMove[unit]] != -1)
						{
							setSpriteState(unit, unitState[unit]);
						}
						else
						{
							// No follow-up: back to standing with the same facing, or to rising 29
							// or falling 31 while still moving vertically.
							unitState[unit] = 1;
							if (spriteVelY[unit] > 0)
								unitState[unit] = 29;
							else if (spriteVelY[unit] < 0)
								unitState[unit] = 31;
							actorCommand[unit] = -1;
						}
					}
					else
					{
						comboCancelled[unit] = false;
						unitState[unit] = 1;
						if (spriteVelY[unit] > 0)
							unitState[unit] = 29;
						else if (spriteVelY[unit] < 0)
							unitState[unit] = 31;
						actorCommand[unit] = -1;
					}
				}
				else if (unitState[unit] == 12)
				{
					actorAnimTime[unit] = 0;
					if (actorAnim[unit] == strikeAnims[spriteKind[unit]][actorMove[unit]])
					{
						applyHitDamage(unit);
						if (followUpAnims[spriteKind[unit]][actorMove[unit]] != -1)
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
							actorCommand[unit] = -1;
						}
					}
					else
					{
						comboCancelled[unit] = false;
						unitState[unit] = 0;
						if (spriteVelY[unit] > 0)
							unitState[unit] = 28;
						else if (spriteVelY[unit] < 0)
							unitState[unit] = 30;
						actorCommand[unit] = -1;
					}
				}
				else if (unitState[unit] == 17)
				{
					// Block start states 16 and 17 lead to held states 14 and 15. Command 8 is not
					// the hold command 4, so the next updatePlayer releases the block unless
					// command 4 arrives first.
					unitState[unit] = 15;
					actorCommand[unit] = 8;
				}
				else if (unitState[unit] == 16)
				{
					unitState[unit] = 14;
					actorCommand[unit] = 8;
				}
				else if (unitState[unit] == 5)
				{
					// Dying states 4 and 5 end in dead states 6 and 7 with health forced to 0.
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
					// Ledge-grab animations 34 and 35 end hanging in states 20 and 21.
					unitState[unit] = 21;
				}
				else if (unitState[unit] == 34)
				{
					unitState[unit] = 20;
				}
				else if (unitState[unit] == 11 || unitState[unit] == 10)
				{
					// Knockback states 10 and 11 end falling; the state's parity keeps the facing.
					unitState[unit] = (unitState[unit] & 1) == 0 ? (byte) 30 : (byte) 31;
				}
				else
				{
					// Any other action returns to standing with the same facing parity.
					unitState[unit] = (unitState[unit] & 1) == 0 ? (byte) 0 : (byte) 1;
				}
			}
			actorAnimTime[unit] = 0;
			// Attack states keep the animation that setSpriteState chose.
			if (unitState[unit] != 12 && unitState[unit] != 13)
				actorAnim[unit] = stateAnims[spriteKind[unit]][unitState[unit]];
			return;
		}

		// During an attack frame whose move does not follow the animation, the animation supplies
		// no movement.
		if ((unitState[unit] == 12 || unitState[unit] == 13) && !moveFollowsAnim[spriteKind[unit]][actorMove[unit]])
			return;

		// Apply the movement stored in the animation frame
		spriteVelX[unit] += frameOffsetX(sprites[kindSheets[spriteKind[unit]]], actorAnim[unit], actorAnimTime[unit], actorAnimTime[unit] - 1) << 10;
		// Frame offsets are pixels with y growing downward, so the difference between this frame
		// and the previous one is shifted to fixed point and subtracted for y. Offsets 2 then 5
		// add 3 pixels, 3072 units, to the x velocity.
		spriteVelY[unit] -= frameOffsetY(sprites[kindSheets[spriteKind[unit]]], actorAnim[unit], actorAnimTime[unit], actorAnimTime[unit] - 1) << 10;
	}

	/**
	 * Moves an actor by its velocity in sub-steps, then drops velocity that must not carry into
	 * the next tick. Ledge-grab animations 34 and 35 hold the actor still.
	 */
	private static void moveActor(int unit, boolean gravity)
	{
		if ((unitState[unit] == 34) || (unitState[unit] == 35))
		{
			spriteVelX[unit] = spriteVelY[unit] = 0;
			return;
		}

		// Divide the movement into several small steps so that we can easily check for collisions
		int numTimesteps = 1 + Math.max(Math.abs(spriteVelX[unit]) / tileWidth, 4 * (Math.abs(spriteVelY[unit]) + 4608) / tileHeight);
		// Make sure we have at least 5 timesteps for the player because we will do collision checking after each timestep.
		if (unit == 0) numTimesteps = numTimesteps < 5 ? 5 : numTimesteps;
		// Sub-steps are one more than the larger of |velX| per tile width and 4 * (|velY| + 4608)
		// per tile height. With 16-pixel tiles, velX 20000 gives 1 and velY 0 gives 18432 / 16384
		// = 1, so 2 steps, raised to 5 for the player.
		for (int ts=0; ts<numTimesteps; ts++)
			stepActor(unit, ts, numTimesteps, gravity);

		// Non-attack actions move only through their animation frames, so leftover velocity is
		// cleared.
		if (actionPlaying[unit] && unitState[unit] != 12 && unitState[unit] != 13)
			spriteVelX[unit] = spriteVelY[unit] = 0;

		// Attack moves that follow their animation lose velocity too; moves with moveFollowsAnim
		// false, kind 0 moves 22 and 23, keep their momentum.
		if (((unitState[unit] == 12) || (unitState[unit] == 13)) && moveFollowsAnim[spriteKind[unit]][actorMove[unit]])
		{
			spriteVelX[unit] = spriteVelY[unit] = 0;
		}

		// Ground states lose their velocity every tick, so walking needs a fresh command each
		// tick; handleCommand leaves codes 300 to 303 pending, which supplies one.
		if ((unitState[unit] == 2) || (unitState[unit] == 0) ||
			(unitState[unit] == 3) || (unitState[unit] == 1))
		{
			spriteVelX[unit] = spriteVelY[unit] = 0;
		}
	}

	/**
	 * One sub-step: a share of gravity, the move, an optional quick ledge or turn check, pickup
	 * contact, push-out from other actors, floor and wall resolution against gridFlags, then a new
	 * ground or air state.
	 */
	private static void stepActor(int unit, int timestep, int numTimesteps, boolean gravity)
	{
		// Positions before the move decide which side a collision came from.
		int spritePosXOld = spriteX[unit];
		int spritePosYOld = spriteY[unit];
		boolean stopX = false;
		boolean stopY = false;

		if (gravity == true)
			spriteVelY[unit] += -4608 / numTimesteps;

		if ((unitState[unit] == 20) || (unitState[unit] == 21))
			spriteVelX[unit] = spriteVelY[unit] = 0;

		// Integer division splits the velocity: velY -20000 over 5 steps moves -4000 per step, and
		// gravity adds -4608 / 5 = -921 per step.
		moveActorBy(unit, spriteVelX[unit] / numTimesteps, spriteVelY[unit] / numTimesteps);

		int spritePosXNew = spriteX[unit];
		int spritePosYNew = spriteY[unit];

		boolean rebuildGrid;
		// The quick check runs for living actors outside actions, on even sub-steps for the player
		// and on the first for others. It fills gridFlags with the same window used below, so
		// nothing is copied again when it falls through; true ends this sub-step.
		if (unitHealth[unit] > 0 && actionPlaying[unit] == false && ((timestep & 1) == 0 && unit == 0 || timestep == 0))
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

		// Collision window: the hitbox cells plus one cell on each side. With 16-pixel tiles, x
		// 100000 and side extents 5000, columns 4 to 7, width 4.
		int boxTop = hitboxTop[spriteKind[unit]], boxBottom = hitboxBottom[spriteKind[unit]];
		int boxLeft = hitboxLeft[spriteKind[unit]], boxRight = hitboxRight[spriteKind[unit]];
		int gridLeft = (spritePosXNew - boxLeft) / tileWidth - 1;
		int gridRight = (spritePosXNew + boxRight) / tileWidth + 1;
		int gridTop = (spritePosYNew + boxTop) / tileHeight + 1;
		int gridBottom = (spritePosYNew - boxBottom) / tileHeight - 1;
		int gridWidth = gridRight - gridLeft + 1;
		int gridHeight = gridTop - gridBottom + 1;

		if (rebuildGrid)
			copyTileRegion(gridLeft, gridBottom, gridWidth, gridHeight);

		// Only the player collects pickups, and not while hanging. Pickups within one view are
		// tested with a box a quarter tile high and an eighth of a tile to each side.
		if (unit == 0 && unitState[unit] != 20 && unitState[unit] != 21)
		{
			// Check if the player is colliding with any pickups
			for (int p=0; p<pickupCount; p++)
			{
				if ((pickupValue[p] > 0) && (Math.abs(spriteX[unit] - pickupX[p]) < viewWidth) && (Math.abs(spriteY[unit] - pickupY[p]) < viewHeight))
				{
					int pickupHeight = tileHeight / 4;
					int pickupTop = 1;
					int pickupDepth = tileWidth / 8;
					int pickupWidth = tileWidth / 8;
					if (overlapsBox(spriteX[unit], spriteY[unit], boxTop, -boxBottom, boxRight, -boxLeft, pickupX[p], pickupY[p], pickupHeight, -pickupTop, pickupWidth, -pickupDepth))
					{
						collectPickupInView(p);
						// Solid pickups stop the unit when it comes from below or above
						if ((spritePosYOld < pickupY[p] - pickupTop - boxTop) && pickupSolid[p])
						{
							// The player is put one unit below the pickup and stopY marks it as
							// supported, so the state update below treats it like ground.
							spriteVelY[unit] = 0;
							spriteY[unit] = pickupY[p] - pickupTop - boxTop - 1;
							stopY = true;
						}
						else if ((spritePosYOld > pickupY[p] + (pickupHeight + 1) / 2 + boxBottom) && pickupSolid[p])
						{
							spriteVelY[unit] = 0;
							spriteY[unit] = pickupY[p] + pickupHeight + boxBottom + 1;
							stopY = true;
						}
					}
				}
			}
		}

		// Push units out of each other
		if (unitHealth[unit] > 0 && spriteActive[unit] && gameState == STATE_PLAY &&
			unitState[unit] != 20 && unitState[unit] != 21)
		{
			// Boxes are shrunk for this test: the other actor's top to 30% and sides to 60%, this
			// actor's top and sides to 60%. Only this actor is moved, out of the side it is on.
			for (int other=0; other<actorCount; other++)
			{
				if (unit != other && unitHealth[other] > 0 && spriteActive[other] &&
					unitState[other] != 20 && unitState[other] != 21 &&
					Math.abs(spriteX[unit] - spriteX[other]) < 2 * viewWidth && Math.abs(spriteY[unit] - spriteY[other]) < 2 * viewHeight)
				{
					int otherTop = hitboxTop[spriteKind[other]], otherBottom = hitboxBottom[spriteKind[other]];
					int otherLeft = hitboxLeft[spriteKind[other]], otherRight = hitboxRight[spriteKind[other]];
					otherTop = 3 * otherTop / 10; otherLeft = 6 * otherLeft / 10; otherRight = 6 * otherRight / 10;
					if (overlapsBox(spriteX[unit], spriteY[unit], 6 * boxTop / 10, -boxBottom, 6 * boxRight / 10, -6 * boxLeft / 10, spriteX[other], spriteY[other], otherTop, -otherBottom, otherRight, -otherLeft))
					{
						// Remove the Y velocity if this unit is going up
						if (spriteVelY[unit] > 0) spriteVelY[unit] = 0;
						spriteVelX[unit] = 0;
						// It's pushed out in the opposite direction from which it came
						if (spriteX[unit] < spriteX[other])
							spriteX[unit] = spriteX[other] - otherLeft - 6 * boxRight / 10 - 1;
						else
							spriteX[unit] = spriteX[other] + otherRight + 6 * boxLeft / 10 + 1;
						stopX = true;

						// Push out in the Y direction too
						if (spriteY[unit] < spriteY[other] - otherBottom - boxTop)
						{
							if (spriteVelY[unit] > 0) spriteVelY[unit] = 0;
							spriteY[unit] = spriteY[other] - otherBottom - boxTop - 1;
							stopY = true;
						}
						else if (spriteY[unit] > spriteY[other] + otherTop + boxBottom)
						{
							if (spriteVelY[unit] > 0) spriteVelY[unit] = 0;
							spriteY[unit] = spriteY[other] + otherTop + boxBottom + 1;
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
				// Both loops skip the window's outer ring, rows 3 to 4 * gridHeight - 5 and
				// columns 1 to gridWidth - 2, so the neighbour tests at gx ± 1 and gy ± 1 stay
				// inside. Only the axis whose coordinate changed is resolved.
				for (int gx = gridWidth - 2; gx >= 1; gx--)
				{
					if (gridFlags[gx][gy])
					{
						if (spriteY[unit] != spritePosYOld)
						{
							// Landing on top of a solid cell
							if ((spriteY[unit] <= spritePosYOld) &&
									!gridFlags[gx][gy + 1] && overlapsBox(spriteX[unit], spriteY[unit], -boxBottom + 1, -boxBottom, boxRight, -boxLeft, (gridLeft + gx) * tileWidth, (gridBottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, tileWidth, 0))
							{
								// Landing needs a solid quarter with an empty quarter above and
								// the one-unit slice at the feet overlapping it; the feet go 2
								// units above its top. With gridBottom 3 and gy 5 the top is
								// quarter 18, y = 18 * tileHeight / 4.
								spriteVelY[unit] = 0;
								spriteY[unit] = ((gridBottom * 4) + gy + 1) * tileHeight / 4 + boxBottom + 2;
								stopY = true;
							}

							// Hitting the underside of a solid cell
							if ((spriteY[unit] >= spritePosYOld) &&
									!gridFlags[gx][gy - 1] && overlapsBox(spriteX[unit], spriteY[unit], boxTop, boxTop - 1, boxRight, -boxLeft, (gridLeft + gx) * tileWidth, (gridBottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, tileWidth, 0))
							{
								// A ceiling hit stops upward motion and puts the head 4 units
								// below the quarter, without setting stopY.
								spriteVelY[unit] = 0;
								spriteY[unit] = (gridBottom * 4 + gy) * tileHeight / 4 - boxTop - 4;
							}
						}
						// Horizontal collisions with walls (AABB resolution)
						if (spriteX[unit] != spritePosXOld)
						{
							// There's a wall to the left of the sprite
							if ((spriteX[unit] <= spritePosXOld) &&
									!gridFlags[gx + 1][gy] && overlapsBox(spriteX[unit], spriteY[unit], boxTop, -boxBottom, -boxLeft + 1, -boxLeft, (gridLeft + gx) * tileWidth, (gridBottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, tileWidth, 0))
							{
								// Only a solid quarter with an empty one to its right stops
								// leftward motion, so the inside of a wall is never tested; the
								// actor is placed 2 units right of that quarter.
								spriteVelX[unit] = 0;
								spriteX[unit] = (gridLeft + gx + 1) * tileWidth + boxLeft + 2;
								stopX = true;
							}

							// There's a wall to the right of the sprite
							if ((spriteX[unit] >= spritePosXOld) &&
									!gridFlags[gx - 1][gy] && overlapsBox(spriteX[unit], spriteY[unit], boxTop, -boxBottom, boxRight, boxRight - 1, (gridLeft + gx) * tileWidth, (gridBottom * 4 + gy) * tileHeight / 4, tileHeight / 4, 0, tileWidth, 0))
							{
								// Mirror case: a solid quarter with empty space to its left stops
								// rightward motion, 2 units short of it.
								spriteVelX[unit] = 0;
								spriteX[unit] = (gridLeft + gx) * tileWidth - boxRight - 2;
								stopX = true;
							}
						}
					}
				}
			}
		}

		// While actorCountdown is set, states 10 and 11 keep their state regardless of any collision.
		if (actorCountdown[unit] != 0)
		{
			if (unitState[unit] == 11)
				return;

			if (unitState[unit] == 10)
				return;
		}

		// Living actors outside actions pick their state after moving: stopY false means nothing
		// supported them this sub-step. Dying, dead and hanging states are left as they are.
		if (!actionPlaying[unit] && unitState[unit] != 4 && unitState[unit] != 5 &&
			unitState[unit] != 6 && unitState[unit] != 7 && unitState[unit] != 20)
		{
			if (unitState[unit] == 21)
				return;

			// If nothing is below us then we are falling
			if (stopY == false)
			{
				// Upward speed gives rising state 28 or 29, otherwise falling 30 or 31, by facing
				// parity.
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

	/**
	 * Finds the player's block and tests its hitbox against each object there; an object's box is
	 * one tile wide from its cell's left edge and reaches a tile above and below its cell bottom.
	 * The first overlapping object decides and the search stops.
	 */
	private static void updatePlayerTile()
	{
		/* Find out if we're on a tile with items in it */
		int blockCol = spriteX[0] / (tileWidth * blockCols);
		int blockRow = spriteY[0] / (tileHeight * blockRows);

		int blockIndex = -1;
		if (blockCol >= 0 && blockCol < gridCols &&
				blockRow >= 0 && blockRow < mapRows)
		{
			blockIndex = gridIndex[blockCol][blockRow] - 1;
		}

		if (blockIndex >= 0)
		{
			int boxTop = hitboxTop[spriteKind[0]], boxBottom = hitboxBottom[spriteKind[0]];
			int boxLeft = hitboxLeft[spriteKind[0]], boxRight = hitboxRight[spriteKind[0]];
			for (int i = 0; i < objectTypes[blockIndex].length;i++)
			{
				if (overlapsBox(spriteX[0], spriteY[0], boxTop, -boxBottom, boxRight, -boxLeft,
					(blockOffsetX[blockIndex] * blockCols + objectX[blockIndex][i]) * tileWidth,
					(blockOffsetY[blockIndex] * blockRows + objectY[blockIndex][i]) * tileHeight,
					tileHeight, -tileHeight, tileWidth, 0))
				{
					// Objects of type 32 only trigger near the middle of their cell
					if (objectTypes[blockIndex][i] != 32 ||
						(spriteX[0] > ((blockOffsetX[blockIndex] * blockCols + objectX[blockIndex][i]) * tileWidth + (tileWidth >> 2)) &&
						spriteX[0] < ((blockOffsetX[blockIndex] * blockCols + objectX[blockIndex][i]) * tileWidth + 3 * (tileWidth >> 2))))
					{
						// With 16-pixel tiles a type 32 object triggers only for x between 4 and
						// 12 pixels into its cell.
						enterTileState(blockIndex, i);
					}
					// Overlapping a type 32 object outside its middle still returns, so
					// endCutscene is not reached.
					return;
				}
			}
		}
		// Otherwise, we're no longer on that tile
		endCutscene();
	}

	/* Returns whether a box overlaps any active pickup */
	private static boolean overlapsAnyPickup(int x, int y, int top, int bottom, int right, int left)
	{
		// A wider box than the collection test: a full tile up, one unit down and half a tile to
		// each side. tryMoveUnit uses it to refuse ledge grabs where a pickup sits.
		int pickupHeight = tileHeight;
		int pickupDepth = tileWidth / 2;
		int pickupWidth = tileWidth / 2;
		for (int p=0; p<pickupCount; p++)
		{
			if (pickupValue[p] > 0 && overlapsBox(x, y, top, bottom, right, left, pickupX[p], pickupY[p], pickupHeight, -1, pickupWidth, -pickupDepth))
				return true;
		}

		return false;
	}

	/**
	 * The move is stored before setSpriteState because attack states look up their animations by
	 * actorMove.
	 */
	private static void setActorState(int unit, byte newState, byte move)
	{
		unitState[unit] = newState;
		actorMove[unit] = move;
		setSpriteState(unit, newState);
	}

	/**
	 * Runs when a strike animation ends. The attacker's reach box for its move is tested against
	 * every other living, non-dying actor, in pixels because the reach tables hold pixel values.
	 */
	private static void applyHitDamage(int unit)
	{
		if (unitHealth[unit] <= 0) return;

		byte attackerKind = spriteKind[unit];
		byte attackerMove = actorMove[unit];

		// The attacker's kind and frame are read before addSignEffects is called, so the hit uses the
		// frame that was current when the attack landed.
		addSignEffects(unit);

		for (int target=0; target<actorCount; target++)
		{
			// Ignore yourself, inactive, dead and dying units
			if (target != unit && spriteActive[target] && unitHealth[target] > 0 &&
				unitState[target] != 4 && unitState[target] != 5)
			{
				// Facing picks the reach sides: state 13 reaches front to the right and back to
				// the left, state 12 the reverse. attackUnit handles every hit involving the
				// player and returns false only for an enemy hitting an enemy, which then takes
				// the raw table damage here.
				int otherTop = hitboxTop[spriteKind[target]];
				// For units in state 20 or 21 the top extent is used as the bottom extent as well.
				int otherBottom = (unitState[target] != 20 && unitState[target] != 21 ? hitboxBottom : hitboxTop)[spriteKind[target]];
				int otherLeft = hitboxLeft[spriteKind[target]];
				int otherRight = hitboxRight[spriteKind[target]];
				// If the attack box overlaps the other unit
				if (overlapsBox(spriteX[unit] >> 10, spriteY[unit] >> 10, moveReachUp[attackerKind][attackerMove], -moveReachDown[attackerKind][attackerMove],
					(unitState[unit] == 13 ? moveReachFront : moveReachBack)[attackerKind][attackerMove], -(unitState[unit] == 12 ? moveReachFront : moveReachBack)[attackerKind][attackerMove],
					spriteX[target] >> 10, spriteY[target] >> 10, otherTop >> 10, -(otherBottom >> 10), otherRight >> 10, -(otherLeft >> 10))
					&& !attackUnit(unit, target))
				{
					// Deal damage
					unitHealth[target] -= damageTable[attackerKind][attackerMove];
					// Example: health 5 and damage 8 ends at 0 and starts dying state 4 or 5 by
					// facing.
					if (unitHealth[target] <= 0)
					{
						unitHealth[target] = 0;
						setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 4 : (byte) 5);
					}
					// Otherwise this unit is knocked back
					else if (damageTable[attackerKind][attackerMove] > 0)
					{
						// Moves with 0 damage cause no reaction.
						setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 8 : (byte) 9);
					}
				}
			}
		}
	}

	/**
	 * Applies one sub-step of movement. For the player a fast fall, below twice fallSpeedUnit
	 * downward, or dropping under the map starts event 29.
	 */
	private static void moveActorBy(int unit, int dx, int dy)
	{
		spriteX[unit] += dx;
		spriteY[unit] += dy;

		// The game state changes when the player falls faster than twice fallSpeedUnit or drops below
		// the map, unless the state is already 1.
		if (unit == 0 && (spriteVelY[unit] < -2 * fallSpeedUnit || spriteY[unit] < 0) && gameState != STATE_EVENT)
		{
			startEvent(29);
		}

		// Falling below the map kills the unit
		if (spriteY[unit] < 0)
		{
			unitHealth[unit] = 0;
			spriteVelX[unit] = 0;
			spriteVelY[unit] = 0;
		}
	}

	/**
	 * Draws one actor and, while no panel is up, a health bar over each living enemy. Screen y is
	 * screenHeight - worldY + cameraY in pixels, because world y grows upward.
	 */
	private static void drawActor(int unit, Graphics g)
	{
		int boxTop = hitboxTop[spriteKind[unit]] >> 10;

		int centerX = (spriteX[unit] >> 10) + (-(hitboxLeft[spriteKind[unit]] >> 10) + (hitboxRight[spriteKind[unit]] >> 10)) / 2;

		int x = (centerX - cameraOffsetX);
		int y = (screenHeight - boxTop - (spriteY[unit] >> 10) + cameraOffsetY);
		SpriteSheet s = null;
		// Draw the health bar above a unit
		if (gameActive == false)
		if ((unitHealth[unit] > 0) && (unit != 0) && (spriteActive[unit]))
		{
			int hbX = x - (monsterHealthBarImage.getWidth() >> 1);
			int hbY = y - 10 - 1 - monsterHealthBarImage.getHeight();
			// The clip width shows the health share: an 18-pixel bar at 5 of 10 health shows 9
			// pixels.
			g.setClip(hbX, 0, monsterHealthBarImage.getWidth() * unitHealth[unit] / maxHealth[spriteKind[unit]], screenHeight);
			g.drawImage(monsterHealthBarImage, hbX, hbY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		int anim = actorAnim[unit];
		// The frame's drift from frame 0 is subtracted because updateActor has already moved the
		// actor by it, which keeps the sprite anchored to its first frame's offset.
		drawFrame(s = sprites[kindSheets[spriteKind[unit]]], anim, actorAnimTime[unit], (spriteX[unit] >> 10) - cameraOffsetX - frameOffsetX(s, anim, actorAnimTime[unit], 0), screenHeight - (spriteY[unit] >> 10) + cameraOffsetY - frameOffsetY(s, anim, actorAnimTime[unit], 0), 2, g);
	}

    /**
     * Draws the item list through sheet 8. It draws only items whose type's effectBehindActors flag
     * equals behindActors, so one call per value splits items around the actor pass. Every array
     * access is guarded, so an item whose data is missing or out of range is skipped, not thrown
     * on.
     */
    private static void drawEffects(Graphics g, boolean behindActors) {
        if (itemTypes == null || effectBehindActors == null || effectAnims == null || itemAnimTime == null ||
            itemX == null || itemY == null || sprites[8] == null ||
            sprites[8].images == null) {
            return;
        }
        // effectBehindActors sets the valid type range. Types outside 0 to maxType - 1 are never drawn.
        int maxType = effectBehindActors.length;
        int maxIndex = itemTypes.length;
        for (int i = 0; i < itemCount; i++) {
            if (i >= maxIndex) {
                continue;
            }
            byte effectType = itemTypes[i];
            if (effectType >= 0 && effectType < maxType && effectBehindActors[effectType] == behindActors && effectType < effectAnims.length) {
                if (i >= itemAnimTime.length || i >= itemX.length || i >= itemY.length) {
                } else {
                    byte effectAnim = effectAnims[effectType];
                    int frameIdx = itemAnimTime[i];
                    // Positions are fixed point; shift to pixels relative to the camera
                    int drawX = (itemX[i] >> 10) - (cameraX >> 10);
                    int drawY = (screenHeight - (itemY[i] >> 10)) + (cameraY >> 10);
                    if (sprites[8].animFrames != null && frameIdx >= 0 && effectAnim >= 0 &&
                        effectAnim < sprites[8].animFrames.length && sprites[8].animFrames[effectAnim] != null) {
                        // A frame index past the end is held at the last frame, where drawFrame
                        // would wrap it.
                        if (frameIdx >= sprites[8].animFrames[effectAnim].length) {
                            frameIdx = sprites[8].animFrames[effectAnim].length - 1;
                            if (frameIdx < 0) {
                                frameIdx = 0;
                            }
                        }
                        if (sprites[8].frameOffsetX == null || sprites[8].frameOffsetY == null ||
                            effectAnim >= sprites[8].frameOffsetX.length || effectAnim >= sprites[8].frameOffsetY.length ||
                            sprites[8].frameOffsetX[effectAnim] == null || sprites[8].frameOffsetY[effectAnim] == null ||
                            frameIdx >= sprites[8].animFrames[effectAnim].length ||
                            frameIdx >= sprites[8].frameOffsetX[effectAnim].length ||
                            frameIdx >= sprites[8].frameOffsetY[effectAnim].length) {
                        } else {
                            short frameInfo = sprites[8].animFrames[effectAnim][frameIdx];
                            short offsetX = sprites[8].frameOffsetX[effectAnim][frameIdx];
                            short offsetY = sprites[8].frameOffsetY[effectAnim][frameIdx];
                            if (sprites[8].partImages == null ||
                                frameInfo < 0 || frameInfo >= sprites[8].partImages.length ||
                                sprites[8].partImages[frameInfo] == null ||
                                sprites[8].partX == null || sprites[8].partY == null ||
                                sprites[8].partX[frameInfo] == null || sprites[8].partY[frameInfo] == null) {
                            } else {
                                int partCount = sprites[8].partImages[frameInfo].length;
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
     * Draws pickups that have a positive pickupValue and lie in a window around the camera. The
     * test runs in fixed point before the shift to pixels. It keeps one screen to the left, two
     * screens to the right, two screens below and one screen above.
     */
    private static void drawPickups(Graphics g) {
        for (int i = 0; i < pickupCount; i++) {
            if (pickupValue[i] > 0 &&
                (-pickupY[i] + cameraY) > -2 * viewHeight &&
                (-pickupY[i] + cameraY) < viewHeight &&
                (pickupX[i] - cameraX) > -viewWidth &&
                (pickupX[i] - cameraX) < 2 * viewWidth) {
                // pickupSheets maps a pickup kind to the sprite sheet that draws it.
                drawFrame(sprites[pickupSheets[pickupKind[i]]], pickupAnim[i], pickupAnimTime[i],
                        (pickupX[i] >> 10) - cameraOffsetX,
                        (screenHeight - (pickupY[i] >> 10)) + cameraOffsetY, 2, g);
            }
        }
    }

    /**
     * Draws one frame for the current state. World states share the backdrop and world passes and
     * add the HUD, the scene panel or fade bands on top; the rest go to paintState.
     */
    private static void renderScreen(Graphics g) {
        // The pixel camera is fixed once here so every pass of this frame uses the same view.
        cameraOffsetX = cameraX >> 10;
        cameraOffsetY = cameraY >> 10;
        if (gameState == STATE_PLAY) {
            paintBackdrop(g);
            drawWorld(g);
            paintHud(g);
        } else if (gameState == STATE_EVENT) {
            paintScene(g);
        } else if (gameState == 7) {
            paintBackdrop(g);
            drawWorld(g);
            g.setColor(0, 0, 0);
            // State 7 closes black bands from the top and bottom. Each band is fadeProgress *
            // screenHeight / (fadeSteps * 2) high, plus a small overlap. With fadeSteps 3 and fadeProgress
            // 3 at height 128, each band is 384 / 6 = 64, so the two bands meet and cover the
            // screen. With fadeSteps 0 the division throws ArithmeticException.
            g.fillRect(0, 0, screenWidth, 1 + ((fadeProgress * screenHeight) / (fadeSteps * 2)));
            g.fillRect(0, (screenHeight - 1) - ((fadeProgress * screenHeight) / (fadeSteps * 2)), screenWidth, 3 + ((fadeProgress * screenHeight) / (fadeSteps * 2)));
        } else if (gameState == 8) {
            paintBackdrop(g);
            drawWorld(g);
            g.setColor(0, 0, 0);
            // State 8 runs the band formula on fadeSteps - fadeProgress. The bands open as
            // fadeProgress rises, the reverse of state 7.
            g.fillRect(0, 0, screenWidth, 1 + (((fadeSteps - fadeProgress) * screenHeight) / (fadeSteps * 2)));
            g.fillRect(0, (screenHeight - 1) - (((fadeSteps - fadeProgress) * screenHeight) / (fadeSteps * 2)), screenWidth, 3 + (((fadeSteps - fadeProgress) * screenHeight) / (fadeSteps * 2)));
        } else if (gameState == 9) {
            // At the second-to-last loading step every loaded image is drawn once at the origin,
            // and at the last step the world is drawn 20 times; both happen before the black fill
            // below, which covers them.
            if (mapLoadStep == mapLoadStepCount - 1 && sprites != null) {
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
            if (mapLoadStep == mapLoadStepCount) {
                for (int pass = 0; pass < 20; pass++) {
                    paintBackdrop(g);
                    drawWorld(g);
                    paintHud(g);
                }
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            GameCanvas.drawProgressBar(g, mapLoadStep, mapLoadStepCount);
            if (mapLoadStep < mapLoadStepCount) {
                int lineCount = TextManager.textLines[73].length;
                int line = 0;
                while (line < lineCount - 1) {
                    TextManager.drawTextLine(73, line, (screenWidth - TextManager.getLineWidth(73, line)) / 2, (screenHeight - ((lineCount - line) - 1) * 2) - ((1 + (lineCount - line)) * TextManager.getLineHeight(73)), g, 0);
                    line++;
                }
                TextManager.drawTextWithSuffix(73, line, GameCanvas.loadingDots.toString(), (screenWidth - TextManager.getLineWidth(73, line)) / 2, screenHeight - (2 * TextManager.getLineHeight(73)), 0, 0, g, 0);
                // The dots grow by one per painted frame; when a sixth is appended the buffer is
                // cleared, so the text shows zero to five dots in turn.
                GameCanvas.loadingDots.append(".");
                if (GameCanvas.loadingDots.length() == 6) {
                    GameCanvas.loadingDots.delete(0, 10);
                }
            } else {
                // After the last loading step text 74 is shown centred until updateGame sees the
                // confirm command.
                int lineCount = TextManager.textLines[74].length;
                TextManager.drawTextBlock(74, screenWidth >> 1, (screenHeight - ((lineCount - 1) * 2)) - ((1 + lineCount) * TextManager.getLineHeight(74)), 0, 0, screenHeight, g, 1, 2);
            }
        } else {
            paintState(g);
        }
    }

    /**
     * Draws one tile layer over a cell range. The caller clamps the range to the map because
     * gridIndex is read here without bounds checks.
     */
    private static void drawTileLayer(Graphics g, int layer, int xStart, int yStart, int width, int height) {
        // Vertical nudge unit of a quarter tile height. With tileHeightPx 16 the step is 4
        // pixels per layerFlips unit.
        int heightStep = tileHeightPx >> 2;
        int xEnd = xStart + width;
        int yEnd = yStart + height;
        for (int y = yStart; y < yEnd; y++) {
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
                    int drawX = (x2 * tileWidthPx) - cameraOffsetX;
                    // World row y covers screen pixels from screenHeight - ((y + 1) * tileHeightPx
                    // - cameraOffsetY) downward; the flip value pushes the tile down in
                    // quarter-tile steps.
                    int drawY = (screenHeight - (((y + 1) * tileHeightPx) - cameraOffsetY)) + (layerFlips[layer][blockType][x2 - (blockColIndex * blockCols)][yInBlock] * heightStep);
                    int maxFrameIdx = sprites[0].animFrames[tileFrame].length;
                    // Tiles share the global animFrame, wrapped to each animation's length.
                    if (frameIdx >= maxFrameIdx) {
                        frameIdx %= maxFrameIdx;
                    }
                    short frame = sprites[0].animFrames[tileFrame][frameIdx];
                    int frameDrawX = drawX + sprites[0].frameOffsetX[tileFrame][frameIdx];
                    int frameDrawY = drawY + sprites[0].frameOffsetY[tileFrame][frameIdx];
                    // Skip frames entirely off screen, then cull each part
                    if (frameDrawX + sprites[0].frameMinX[frame] - screenWidth <= 0 &&
                        frameDrawX + sprites[0].frameMaxX[frame] >= 0 &&
                        frameDrawY + sprites[0].frameMinY[frame] - screenHeight <= 0 &&
                        frameDrawY + sprites[0].frameMaxY[frame] >= 0) {
                        // Parts of a visible frame are culled one by one against the screen.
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
     * The behind pass draws nothing. The front pass draws the player, then each enemy that is
     * alive, dying or dead and lies within the view widened by twice its hitbox.
     */
    private static void drawActors(Graphics g, boolean behindPass) {
        if (behindPass) {
            return;
        }
        drawActor(0, g);
        for (int i = 1; i < actorCount; i++) {
            if ((unitHealth[i] > 0 ||
                 unitState[i] == 6 ||
                 unitState[i] == 7 ||
                 unitState[i] == 4 ||
                 unitState[i] == 5) &&
                spriteY[i] - cameraY - (2 * hitboxBottom[spriteKind[i]]) < viewHeight &&
                (spriteY[i] - cameraY) + (2 * hitboxTop[spriteKind[i]]) > 0 &&
                (spriteX[i] - cameraX) + (2 * hitboxRight[spriteKind[i]]) > 0 &&
                (spriteX[i] - cameraX) - (2 * hitboxLeft[spriteKind[i]]) < viewWidth) {
                drawActor(i, g);
            }
        }
    }

    /**
     * Works out the visible cell range from the camera and sheet 0's margins, and a wider block
     * range for layer sprites, one screen left to two right and two below to one above, then
     * paints back to front.
     */
    private static void drawWorld(Graphics g) {
        int firstCol = (cameraOffsetX - sprites[0].offsetLeft) / tileWidthPx;
        int firstRow = (cameraOffsetY - sprites[0].offsetTop) / tileHeightPx;
        int lastCol = ((cameraOffsetX + screenWidth) - sprites[0].offsetRight) / tileWidthPx;
        int lastRow = (((cameraOffsetY + screenHeight) - sprites[0].offsetBottom) + tileHeightPx) / tileHeightPx;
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
        int firstBlockCol = (cameraOffsetX - screenWidth) / (tileWidthPx * blockCols);
        int firstBlockRow = (cameraOffsetY - (2 * screenHeight)) / (tileHeightPx * blockRows);
        int lastBlockCol = (cameraOffsetX + (2 * screenWidth)) / (tileWidthPx * blockCols);
        int lastBlockRow = (cameraOffsetY + screenHeight) / (tileHeightPx * blockRows);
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
        // Depth order: tile layer 0 and its sprites, tile layer 1, pickups, effects behind actors,
        // actors, effects in front, layer 1 sprites, then tile and sprite layer 2 over everything.
        drawActors(g, true);
        drawTileLayer(g, 0, firstCol, firstRow, visibleCols, visibleRows);
        drawSpriteLayer(g, 0, firstBlockCol, firstBlockRow, visibleBlockCols, visibleBlockRows);
        drawTileLayer(g, 1, firstCol, firstRow, visibleCols, visibleRows);
        drawPickups(g);
        drawEffects(g, true);
        drawActors(g, false);
        drawEffects(g, false);
        drawSpriteLayer(g, 1, firstBlockCol, firstBlockRow, visibleBlockCols, visibleBlockRows);
        drawTileLayer(g, 2, firstCol, firstRow, visibleCols, visibleRows);
        drawSpriteLayer(g, 2, firstBlockCol, firstBlockRow, visibleBlockCols, visibleBlockRows);
    }

    /**
     * Draws free-placed layer sprites block by block, right to left within each block row; a
     * block's sprites are drawn only if the same layer also has tiles there.
     */
    private static void drawSpriteLayer(Graphics g, int layer, int xStart, int yStart, int width, int height) {
        for (int y = yStart; y < yStart + height; y++) {
            for (int x = xStart + width; x-- > xStart; ) {
                int blockIndex = gridIndex[x][y] - 1;
                if (blockIndex != -1 &&
                    layerFrames[layer][blockIndex] != null &&
                    layerSpriteAnims[layer][blockIndex] != null) {
                    int spriteCount = layerSpriteAnims[layer][blockIndex].length;
                    int blockX = blockOffsetX[blockIndex] * blockCols * tileWidthPx;
                    int blockY = blockOffsetY[blockIndex] * blockRows * tileHeightPx;
                    for (int i = 0; i < spriteCount; i++) {
                        int drawX = (blockX + (layerSpriteCols[layer][blockIndex][i] * tileWidthPx)) + layerSpriteX[layer][blockIndex][i];
                        // As with tiles, the y axis is flipped. The spawn cell is counted from the
                        // bottom and layerSpriteY raises the sprite.
                        int drawY = ((blockY + ((layerSpriteRows[layer][blockIndex][i] + 1) * tileHeightPx)) - layerSpriteY[layer][blockIndex][i]) - cameraOffsetY;
                        drawFrame(sprites[0], layerSpriteAnims[layer][blockIndex][i], animFrame, drawX - cameraOffsetX, screenHeight - drawY, 2, g);
                    }
                }
            }
        }
    }

    /**
     * Releases the loaded map: grid, layers, spawns, actors, pickups and cell data. Inner arrays
     * are cleared before the outer ones, then System.gc is called to free them before the next
     * load. The draw passes read these arrays and must not run until they are loaded again.
     * itemTypes, itemX, itemY, itemAnimTime, effectAnims, effectBehindActors, pickupSheets and sprites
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
            for (int i = 0; i < cellFlags.length; i++) {
                if (cellFlags[i] != null) {
                    for (int j = 0; j < cellFlags[i].length; j++) {
                        cellFlags[i][j] = null;
                    }
                    cellFlags[i] = null;
                }
            }
            cellFlags = null;
        }
        if (layerFrames != null) {
            for (int i = 0; i < layerFrames.length; i++) {
                if (layerFrames[i] != null) {
                    for (int j = 0; j < layerFrames[i].length; j++) {
                        if (layerFrames[i][j] != null) {
                            for (int k = 0; k < layerFrames[i][j].length; k++) {
                                layerFrames[i][j][k] = null;
                            }
                            layerFrames[i][j] = null;
                        }
                    }
                    layerFrames[i] = null;
                }
            }
            layerFrames = null;
        }
        if (layerFlips != null) {
            for (int i = 0; i < layerFlips.length; i++) {
                if (layerFlips[i] != null) {
                    for (int j = 0; j < layerFlips[i].length; j++) {
                        if (layerFlips[i][j] != null) {
                            for (int k = 0; k < layerFlips[i][j].length; k++) {
                                layerFlips[i][j][k] = null;
                            }
                            layerFlips[i][j] = null;
                        }
                    }
                    layerFlips[i] = null;
                }
            }
            layerFlips = null;
        }
        if (layerSpriteAnims != null) {
            for (int i = 0; i < layerSpriteAnims.length; i++) {
                if (layerSpriteAnims[i] != null) {
                    for (int j = 0; j < layerSpriteAnims[i].length; j++) {
                        layerSpriteAnims[i][j] = null;
                    }
                    layerSpriteAnims[i] = null;
                }
            }
            layerSpriteAnims = null;
        }
        if (layerSpriteCols != null) {
            for (int i = 0; i < layerSpriteCols.length; i++) {
                if (layerSpriteCols[i] != null) {
                    for (int j = 0; j < layerSpriteCols[i].length; j++) {
                        layerSpriteCols[i][j] = null;
                    }
                    layerSpriteCols[i] = null;
                }
            }
            layerSpriteCols = null;
        }
        if (layerSpriteRows != null) {
            for (int i = 0; i < layerSpriteRows.length; i++) {
                if (layerSpriteRows[i] != null) {
                    for (int j = 0; j < layerSpriteRows[i].length; j++) {
                        layerSpriteRows[i][j] = null;
                    }
                    layerSpriteRows[i] = null;
                }
            }
            layerSpriteRows = null;
        }
        if (layerSpriteX != null) {
            for (int i = 0; i < layerSpriteX.length; i++) {
                if (layerSpriteX[i] != null) {
                    for (int j = 0; j < layerSpriteX[i].length; j++) {
                        layerSpriteX[i][j] = null;
                    }
                    layerSpriteX[i] = null;
                }
            }
            layerSpriteX = null;
        }
        if (layerSpriteY != null) {
            for (int i = 0; i < layerSpriteY.length; i++) {
                if (layerSpriteY[i] != null) {
                    for (int j = 0; j < layerSpriteY[i].length; j++) {
                        layerSpriteY[i][j] = null;
                    }
                    layerSpriteY[i] = null;
                }
            }
            layerSpriteY = null;
        }
        spriteKind = null;
        spriteActive = null;
        actionPlaying = null;
        comboCancelled = null;
        unitState = null;
        actorMove = null;
        spriteX = null;
        spriteY = null;
        spriteVelX = null;
        spriteVelY = null;
        unitHealth = null;
        actorCommand = null;
        actorAnim = null;
        actorAnimTime = null;
        actorCountdown = null;
        actorFrozen = null;
        entityAnimA = null;
        entityAnimB = null;
        pickupKind = null;
        pickupX = null;
        pickupY = null;
        pickupValue = null;
        pickupAnim = null;
        pickupAnimTime = null;
        pickupCollected = null;
        pickupSolid = null;
        fallFlags = null;
        if (objectTypes != null) {
            for (int i = 0; i < objectTypes.length; i++) {
                objectTypes[i] = null;
            }
            objectTypes = null;
        }
        if (objectFlags != null) {
            for (int i = 0; i < objectFlags.length; i++) {
                objectFlags[i] = null;
            }
            objectFlags = null;
        }
        if (objectX != null) {
            for (int i = 0; i < objectX.length; i++) {
                objectX[i] = null;
            }
            objectX = null;
        }
        if (objectY != null) {
            for (int i = 0; i < objectY.length; i++) {
                objectY[i] = null;
            }
            objectY = null;
        }
        if (objectState != null) {
            for (int i = 0; i < objectState.length; i++) {
                objectState[i] = null;
            }
            objectState = null;
        }
        if (cellSprites != null) {
            for (int i = 0; i < cellSprites.length; i++) {
                if (cellSprites[i] != null) {
                    for (int j = 0; j < cellSprites[i].length; j++) {
                        cellSprites[i][j] = null;
                    }
                    cellSprites[i] = null;
                }
            }
            cellSprites = null;
        }
        if (cellTypes != null) {
            for (int i = 0; i < cellTypes.length; i++) {
                cellTypes[i] = null;
            }
            cellTypes = null;
        }
        if (tileRowsG != null) {
            for (int i = 0; i < tileRowsG.length; i++) {
                tileRowsG[i] = null;
            }
            tileRowsG = null;
        }
        if (cellX != null) {
            for (int i = 0; i < cellX.length; i++) {
                cellX[i] = null;
            }
            cellX = null;
        }
        if (cellY != null) {
            for (int i = 0; i < cellY.length; i++) {
                cellY[i] = null;
            }
            cellY = null;
        }
        System.gc();
    }

    // Game initialization
    public static void startFinalGame()
    {
        // Arena runs start at level 1 stage 0; the first enterStage raises the stage to 1, which
        // also fills the carried health.
        hardMode       = true;
        arenaLevel    = 1;
        arenaStage          = 0;

        arenaScore     = 0;
        // startNewRun shows the intro pages, state 10, whose last page enters arena 100.
        startNewRun();
    }

    public static void runStartupStep(int step)
    {

        if(step == 0)
        {
            createHealthBarImage();
        }
        else  if(step == 1)
        {
            loadTables(midlet);
            initPanels();
        }
        else
        {
            // Steps 2 and up pick an animation set, starting from index 0.
            initAnimations(step - 2);
        }

    }


    private static void initPanels()
    {
        panelX = new short[2];
        panelY = new short[2];
        panelWidth = new short[2];
        panelHeight = new short[2];
        panelTextWidth = new short[2];
        panelViewHeight = new short[2];
        panelTextX = new short[2];
        panelTextY = new short[2];
        // Both panels start just right of the width of image leftSoftKeyIcon[3] in sprite sheet 7, so
        // that sheet must already be loaded.
        panelX[0] = (short)(1 + sprites[7].widths[GameCanvas.leftSoftKeyIcon[3]]);
        panelY[0] = (short)(baseSize - 40 + 2);
        panelWidth[0] = (short)screenWidth;
        panelHeight[0] = 36;
        panelTextWidth[0] = (short)(screenWidth - panelX[0] - 1);
        panelViewHeight[0] = 32;
        panelTextX[0] = 0;
        panelTextY[0] = 4;
        panelX[1] = (short)(1 + sprites[7].widths[GameCanvas.leftSoftKeyIcon[3]]);
        panelY[1] = 7;
        panelWidth[1] = (short)screenWidth;
        panelHeight[1] = (short)(baseSize - 2 * panelY[1]);
        panelTextWidth[1] = (short)(screenWidth - panelX[1] - 6);
        panelViewHeight[1] = (short)(baseSize - 2 * panelY[1]);
        panelTextX[1] = 0;
        panelTextY[1] = 0;
        pageGroup = 0;
        pageIndex = 0;
        cursorCol = 0;
        wrapPanelTexts();
    }

    public static void wrapPanelTexts()
    {
        TextManager.wrapText(73, 9 * screenWidth / 10, true);
        TextManager.wrapText(74, 9 * screenWidth / 10, true);

        if(pageTexts == null)
        {return;}

        for(int group = 0; group < pageTexts.length; ++group)
        {
            if(pageTexts[group] != null)
            {
                for(int row = 0; row < pageTexts[group].length; ++row)
                {
                    if(pageTexts[group][row] != null)
                    {
                        for(int cell = 0; cell < pageTexts[group][row].length; ++cell)
                        {
                            if(pageTexts[group][row][cell] != -1)
                            {
                                TextManager.wrapText(pageTexts[group][row][cell], panelTextWidth[0], true);
                            }
                        }
                    }
                }
            }
        }

        cursorCol = 0;
        selectedBonus = 0;
        scrollOffset = 0;
    }

    // Save / Load
    public static void saveState(DataOutputStream stream)
    {
        try
        {
            stream.writeBoolean(hintsOn);
            stream.write(highestStage);
            stream.write(lastStage);

            for(int stage = 0; stage < 12; ++stage)
            {
                stream.write(stageSigns[stage]);
                stream.write(stageStances[stage]);
                stream.write(stageCards[stage], 0, 3);
                stream.write(stageSignLevels[stage], 0, 4);
            }

            stream.write(highScoreCount);

            for(int rank = 0; rank < highScoreCount; ++rank)
            {
                String name;
                if (highScoreNames[rank] == null)
                {
                    name = "";
                }
                else
                {
                    name = highScoreNames[rank].toString();
                }

                stream.writeUTF(name);
                stream.writeInt(highScores[rank]);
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
            hintsOn = stream.readBoolean();
            highestStage = stream.readByte();
            lastStage = stream.readByte();

            for(int stage = 0; stage < 12; ++stage)
            {
                stageSigns[stage] = stream.readByte();
                stageStances[stage] = stream.readByte();
                stageCards[stage][0] = stream.readByte();
                stageCards[stage][1] = stream.readByte();
                stageCards[stage][2] = stream.readByte();
                stageSignLevels[stage][0] = stream.readByte();
                stageSignLevels[stage][1] = stream.readByte();
                stageSignLevels[stage][2] = stream.readByte();
                stageSignLevels[stage][3] = stream.readByte();
            }

            highScoreCount = stream.readByte();
            highScoreNames = new StringBuffer[highScoreCount];
            highScores = new int[highScoreCount];

            for(int rank = 0; rank < highScoreCount; ++rank)
            {
                highScoreNames[rank] = new StringBuffer();
                highScoreNames[rank].append(stream.readUTF());
                highScores[rank] = stream.readInt();
            }
        }
        catch(Exception ex)
        {
        }

    }

    // Combo checks
    private static boolean checkComboType(int kind)
    {
        // Kinds other than COMBO_ATTACK, COMBO_SPEED and COMBO_DAMAGE never match and leave every factor unchanged.
        if(kind == COMBO_ATTACK)
        {
            return matchAttackCombo();
        }
        else if(kind == COMBO_SPEED)
        {
            return matchSpeedCombo();
        }
        else
        {
            return kind == COMBO_DAMAGE ? matchDamageCombo() : false;
        }
    }

    private static boolean matchAttackCombo()
    {
        // The attack combo only reads slots first and third. With weights 1 and 4 the sum equals COMBO_ATTACK (5)
        // exactly when both slots hold 1, e.g. 1*1 + 1*4 = 5.
        if(cardSlots[slotFirst] * weightFirst + cardSlots[slotThird] * weightThird == COMBO_ATTACK)
        {
            attackFactor += attackBonus;
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean matchSpeedCombo()
    {
        // The speed combo only reads slots first and second. With weights 1 and 2 the sum equals COMBO_SPEED
        // (3) when both slots hold 1, e.g. 1*1 + 1*2 = 3.
        if(cardSlots[slotFirst] * weightFirst + cardSlots[slotSecond] * weightSecond == COMBO_SPEED)
        {
            speedFactor += speedBonus;
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean matchDamageCombo()
    {
        // The damage combo only reads slots second and third. With weights 2 and 4 the sum equals COMBO_DAMAGE
        // (6) when both slots hold 1, e.g. 1*2 + 1*4 = 6. Changing a weight or a COMBO value
        // changes which card layouts count.
        if(cardSlots[slotSecond] * weightSecond + cardSlots[slotThird] * weightThird == COMBO_DAMAGE)
        {
            damageFactor += damageBonus;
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
        // resume true sets singleStageRun to 0 and reuses lastStage. resume false sets it to 1 and
        // uses the given stage.
        singleStageRun = (byte)(resume ? 0 : 1);
        int target;
        if (singleStageRun == 0)
        {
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

    public static void startNewRun()
    {
        singleStageRun = 0;
        carriedCards[0] = 0;
        carriedCards[1] = 0;
        carriedCards[2] = 0;
        // a new run starts without the card bonus of the last one
        attackFactor = 100;
        speedFactor = 100;
        damageFactor = 100;
        setScreen(10);
    }

    private static void completeStage(int stage)
    {
        // carriedCards and the stored stage data are only updated when singleStageRun is 0.
        if(singleStageRun == 0)
        {
            carriedCards[0] = cardSlots[0];
            carriedCards[1] = cardSlots[1];
            carriedCards[2] = cardSlots[2];
            storeStage(stage);
        }
        if (hardMode) { carriedHealth = unitHealth[0]; }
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

        // A hard-mode score that makes the high-score table goes to the name entry screen
        if (hardMode && arenaScore > highScores[highScoreCount - 1])
        {
            GameCanvas.currentSection = 17;
            GameCanvas.objectScrollOffset[GameCanvas.currentSection] = 0;
            GameCanvas.nameInput.delete(0, 100);
            GameCanvas.nameInput.append(GameCanvas.playerName.toString());
            GameCanvas.cursorPos = GameCanvas.nameInput.length();
            GameCanvas.maxNameLength = 6;
            insertSlot = highScoreCount;

            for (int i = highScoreCount - 1; i >= 0; i--)
            {
                if (arenaScore > highScores[i]) insertSlot = i;
            }
            for (int i = highScoreCount - 1; i > insertSlot; i--) {
                highScoreNames[i].delete(0, 100);
                highScoreNames[i].append(highScoreNames[i - 1].toString());
                highScores[i] =  highScores[i - 1];
            }


           highScores[insertSlot] = arenaScore;
        }

        GameCanvas.state = 0;
        GameCanvas.playTrack(0);
    }

    // Stage data
    private static void storeStage(int stage)
    {
        if (!hardMode) { // only outside hard mode
        stageSigns[stage] = selectedSign;
        stageStances[stage] = currentStance;
        stageCards[stage][0] = carriedCards[0];
        stageCards[stage][1] = carriedCards[1];
        stageCards[stage][2] = carriedCards[2];
        stageSignLevels[stage][0] = signLevels[0];
        stageSignLevels[stage][1] = signLevels[1];
        stageSignLevels[stage][2] = signLevels[2];
        stageSignLevels[stage][3] = signLevels[3];
        }
    }

    private static void loadStage(int stage)
    {
        if(hardMode)
        {
            // In hard mode the saved per-stage data is never read back. The line and extra data
            // are only zeroed when both arenaLevel and arenaStage are 0.
            if (arenaLevel * 4 + arenaStage == 0)
            {
            selectedSign = pushSign;
            currentStance = 0;
            carriedCards[0] = 0;
            carriedCards[1] = 0;
            carriedCards[2] = 0;
            signLevels[0] = 0;
            signLevels[1] = 0;
            signLevels[2] = 0;
            signLevels[3] = 0;
            }
        }


        else
        {

            if(singleStageRun == 0)
            {
                // highestStage only ever increases. lastStage and the save are only updated
                // on a story run, not when one chosen stage is replayed.
                if (highestStage < stage)
                {
                    highestStage = (byte)stage;
                }

                lastStage = (byte)stage;
                GameCanvas.saveGame();
            }

            if(stage == 0)
            {
                selectedSign = pushSign;
                currentStance = 0;
                carriedCards[0] = 0;
                carriedCards[1] = 0;
                carriedCards[2] = 0;
                signLevels[0] = 0;
                signLevels[1] = 0;
                signLevels[2] = 0;
                signLevels[3] = 0;
            }
            else
            {
                // Stage N starts from what was stored for stage N-1, so the stage arrays must hold
                // at least stage entries. Stage 0 always starts from zeros.
                selectedSign = stageSigns[stage - 1];
                currentStance = stageStances[stage - 1];
                carriedCards[0] = stageCards[stage - 1][0];
                carriedCards[1] = stageCards[stage - 1][1];
                carriedCards[2] = stageCards[stage - 1][2];
                signLevels[0] = stageSignLevels[stage - 1][0];
                signLevels[1] = stageSignLevels[stage - 1][1];
                signLevels[2] = stageSignLevels[stage - 1][2];
                signLevels[3] = stageSignLevels[stage - 1][3];
            }
        }
    }

    private static void enterStage(int stage)
    {
        if(stage >= 6 && !hardMode)
        {
            setScreen(11);
        }
        else
        {

            if (hardMode)
            {
                // 103: the last stage is cleared
                if (stage == 103)
                {
                    // one level up
                    arenaLevel++;
                    stage = 100;
                    // the stage goes back to 1
                    arenaStage = 1;
                }
                else
                {
                    // Every other hard-mode entry advances arenaStage by one, so stages 100 to 102
                    // map to phases 1 to 3 when entered in order.
                    arenaStage = (byte)(arenaStage + 1);
                }
                if (arenaStage == 1) {carriedHealth = (short)maxHealth[ 0];}

                // The round length in ticks grows by 5*15 = 75 per stage across levels, three stages
                // per level. For example, level 1 stage 1 gives (15+0)*15 = 225, and level 2 stage
                // 1 gives (15+5*3)*15 = 450.
                roundLength = (15+5*((arenaLevel-1)*3+(arenaStage-1)))*15;

                roundTicks = 0;
                killCount = 0;

                // The kill quota grows by 2 per stage across levels, with three stages per level.
                // Level 1 stage 1 gives 4, and level 2 stage 2 gives 4+2*4 = 12.
                killQuota = 4+2*((arenaLevel-1)*3+(arenaStage-1));
                // The respawn interval drops by 15 per level but never goes below 15. Level 1 gives
                // 75, and levels 5 and above give 15.
                respawnInterval = Math.max(1, 5-1*(arenaLevel-1))*15;
            }
            // loadStage must run after the hard-mode block because it reads arenaLevel and arenaStage
            // to decide whether to zero the line data.
            loadStage(stage);

            if(stage == 0)
            {
                loadedLevel = -100;
            }

            fadeProgress = 0;
            comboHint = -1;
            selectedBonus = 0;
            // The card slots are copied from carriedCards, which loadStage has just filled, so the
            // order of these calls matters.
            cardSlots[0] = carriedCards[0];
            cardSlots[1] = carriedCards[1];
            cardSlots[2] = carriedCards[2];

            energy = energyCapacity;
            levelIndex = stage;
            mapLoadStep = 0;
            worldFrozen = false;
            eventStep = 0;
            actionTicks = 0;
            eventType = -1;

            clearMapData();
            restrictComboLinks(stage);
            setScreen(3);
            playStageMusic();
        }
    }

    public static void playStageMusic()
    {
        int offset;
        if(!hardMode)
        {
            offset = levelIndex / 3;
        }
        else
        {
            offset = levelIndex-100;
        }

        GameCanvas.playTrackOrEffect(1 + offset, true);
    }

    // Loads a stage step by step
    private static void runStep(MIDlet dlet, String path, int startValue, int step)
    {
        // Loading is split into numbered steps. Step 1 clears the data, step 2 loads the arena,
        // steps 3 to mapLoadStepCount-2 set level values, and step mapLoadStepCount-1 finishes the load.
        if(step == 1)
        {
            clearMapData();
            animFrame = 0;
            loadedLevel = startValue;
        }
        else if(step == 2)
        {
            loadArena(dlet, path, startValue);
        }
        else if(step >= 3 && step < mapLoadStepCount - 1)
        {
            setLevelValue(loadedLevel, step - 2);

        }
        else if(step == mapLoadStepCount - 1)
        {
            placeActors();

            for(int i = 0; i < itemCount; ++i)
            {
                itemTypes[i] = -1;
            }



            updateCamera();
            for(int i = 0; i < 4; ++i)
            {
                signActive[i] = false;
            }

            for(int i = 0; i < 3; ++i)
            {
                cardSlots[i] = 0;
            }

            eventType = -1;
            eventStep = -1;
            gameActive = false;

            // updates the state several times before the start
            for(int i = 0; i < 20; ++i)
            {
                actorCommand[0] = -1;
                updatePlayer();
                updateSpriteAI();
                updateMonsters();
                checkPlayerTile();
                updateAnimations();
                moveCamera();
                updateEvent();
                applyHitDamage(0);
                updateEvent();
                addEffect((byte)0, -1000, -1000, 2);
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
            // The frame counter only advances outside state 0 and only while the world is not
            // frozen.
            if(!worldFrozen)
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
        // [state values used while playing]
        clearMapData();

        // [stage progress data]
        stageSigns = null;
        stageStances = null;
        if (stageCards != null)
        {
            for (int i = 0; i < stageCards.length; i++) stageCards[i] = null;
            stageCards = null;
        }
        if (stageSignLevels != null)
        {
            for (int i = 0; i < stageSignLevels.length; i++) stageSignLevels[i] = null;
            stageSignLevels = null;
        }

        // [titles/high scores]
        if (highScoreNames != null)
        {
            for (int i = 0; i < highScoreNames.length; i++) highScoreNames[i] = null;
            highScoreNames = null;
        }

        highScores = null;
        bonusChoices = null;
        cardSlots = null;
        carriedCards = null;

        if (comboLinks != null)
        {
            for (int i = 0; i < comboLinks.length; i++) comboLinks[i] = null;
            comboLinks = null;
        }

        signLevels = null;

        if (signCosts != null)
        {
            for (int i = 0; i < signCosts.length; i++) signCosts[i] = null;
            signCosts = null;
        }

        freezeDurations = null;
        shieldDurations = null;

        if (signMoves != null)
        {
            for (int i = 0; i < signMoves.length; i++) signMoves[i] = null;
            signMoves = null;
        }

        signActive = null;

        panelX = null;
        panelY = null;
        panelWidth = null;
        panelHeight = null;
        panelTextWidth = null;
        panelViewHeight = null;
        panelTextX = null;
        panelTextY = null;

        if (pageTexts != null)
        {
            for (int i = 0; i < pageTexts.length; i++)
            {
                if (pageTexts[i] != null)
                {
                    for (int j = 0; j < pageTexts[i].length; j++) pageTexts[i][j] = null;
                    pageTexts[i] = null;
                }
            }
            pageTexts = null;
        }

        // [graphics data]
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
        kindSheets = null;
        stance0Defense = null;
        stance1Defense = null;
        fireDefense = null;

        if (stateAnims != null)
        {
            for (int i = 0; i < stateAnims.length; i++) stateAnims[i] = null;
            stateAnims = null;
        }

        if (strikeAnims != null)
        {
            for (int i = 0; i < strikeAnims.length; i++) strikeAnims[i] = null;
            strikeAnims = null;
        }

        if (followUpAnims != null)
        {
            for (int i = 0; i < followUpAnims.length; i++) followUpAnims[i] = null;
            followUpAnims = null;
        }

        if (moveFollowsAnim != null)
        {
            for (int i = 0; i < moveFollowsAnim.length; i++) moveFollowsAnim[i] = null;
            moveFollowsAnim = null;
        }

        if (damageTable != null)
        {
            for (int i = 0; i < damageTable.length; i++) damageTable[i] = null;
            damageTable = null;
        }

        if (moveReachFront != null)
        {
            for (int i = 0; i < moveReachFront.length; i++) moveReachFront[i] = null;
            moveReachFront = null;
        }

        if (moveReachBack != null)
        {
            for (int i = 0; i < moveReachBack.length; i++) moveReachBack[i] = null;
            moveReachBack = null;
        }

        if (moveReachUp != null)
        {
            for (int i = 0; i < moveReachUp.length; i++) moveReachUp[i] = null;
            moveReachUp = null;
        }

        if (moveReachDown != null)
        {
            for (int i = 0; i < moveReachDown.length; i++) moveReachDown[i] = null;
            moveReachDown = null;
        }

        if (moveCooldowns != null)
        {
            for (int i = 0; i < moveCooldowns.length; i++) moveCooldowns[i] = null;
            moveCooldowns = null;
        }

        maxHealth = null;

        walkSpeedX = null;
        bodyY1 = null;
        jumpSpeedX = null;
        jumpSpeedY = null;
        hitboxTop = null;
        hitboxBottom = null;
        hitboxLeft = null;
        hitboxRight = null;

        pickupSheets = null;

        if (pickupAnims != null)
        {
            for (int i = 0; i < pickupAnims.length; i++) pickupAnims[i] = null;
            pickupAnims = null;
        }

        pickupKindValues = null;

        itemTypes = null;
        itemX = null;
        itemY = null;
        itemAnimTime = null;
        itemTimers = null;
        actorTypes = null;
        effectAnims = null;
        effectLoops = null;
        effectExpires = null;
        effectBehindActors = null;

        if (gridFlags != null)
        {
            for (int i = 0; i < gridFlags.length; i++) gridFlags[i] = null;
            gridFlags = null;
        }

        System.gc();
    }



    // Creates the two-line gradient bar images
    public static void createBarImages()
    {
        int[] colors = new int[2];
        colors[0] = -720896;
        colors[1] = -4784128;
        byte[] pixels = new byte[204];

        int col;
        for(int row = 0; row < 2; ++row)
        {
            for(col = 0; col < 102; ++col)
            {
                pixels[row * 102 + col] = (byte)row;
            }
        }

        playerHealthBarImage = SpriteSheet.createImage(102, 2, (byte)0, pixels, colors);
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

    int count = cardSlots[0] + cardSlots[1] + cardSlots[2];

    int headerPattern = (count >= 1) ? 66 : 67;

    int signTop = panelTextY[0] + TextManager.getTextHeight(pageTexts[headerPattern][0][0], 2);
    int signH = 2 * TextManager.getLineHeight(pageTexts[headerPattern][0][0]) + 2;

    int[] cardX = new int[3];
    cardX[0] = screenWidth / 2 - 7 - 30;
    cardX[1] = screenWidth / 2;
    cardX[2] = screenWidth / 2 + 7 + 30;

    // Cards are centred vertically in the space below the sign. The header is placed just above
    // them but never above panelTextY[0].
    int cardY = (screenHeight + signTop + 30 - panelHeight[0]) >> 1;

    TextManager.drawTextBlock(pageTexts[headerPattern][0][0], panelTextX[0], Math.max(panelTextY[0], cardY - 30 - signH - signTop), panelX[0], 0, screenHeight, g, 0, 2);

    drawFrame(sprites[pickupSheets[0]], pickupAnims[0][0], 0, cardX[0], cardY, 0, g);
    drawFrame(sprites[pickupSheets[1]], pickupAnims[1][0], 0, cardX[1], cardY, 0, g);
    drawFrame(sprites[pickupSheets[2]], pickupAnims[2][0], 0, cardX[2], cardY, 0, g);

    for (int i = 0; i < 3; i++) {
        // An empty slot is crossed out in red. A filled slot gets a white box when the current
        // bonus kind covers it: COMBO_ATTACK covers the outer slots, COMBO_SPEED the first two and COMBO_DAMAGE the
        // last two.
        if (cardSlots[i] == 0) {
            g.setColor(255, 0, 0);
            g.drawLine(cardX[i] - 15, cardY - 30 + 3, cardX[i] + 15, cardY + 3);
            g.drawLine(cardX[i] + 15, cardY - 30 + 3, cardX[i] - 15, cardY + 3);
        } else {
            if (
                    (bonusChoices[selectedBonus] == COMBO_ATTACK && (i == slotFirst || i == slotThird)) ||
                            (bonusChoices[selectedBonus] == COMBO_SPEED && (i == slotFirst || i == slotSecond)) ||
                            (bonusChoices[selectedBonus] == COMBO_DAMAGE && (i == slotSecond || i == slotThird))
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

            menuLabelY = TextManager.getTextHeight(pageTexts[68][0][0], 2);
            menuLabelH = 2 * TextManager.getLineHeight(pageTexts[68][0][0]) + 2;

            top = (screenHeight + panelTextY[0] + menuLabelY - 64 - 12) / 2;

            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 5; k++) {
                    // Cells up to and including signLevels[j] are filled, so a value of 0 still
                    // shows one cell and -1 shows none.
                    if (k <= signLevels[j]) {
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
                    // White marks the row selected by upgradeChoice. Otherwise red means a filled cell
                    // and grey an empty one.
                    if (upgradeChoice == j) g.setColor(255, 255, 255);
                    else if (k <= signLevels[j]) g.setColor(255, 55, 55);
                    else g.setColor(55, 55, 55);

                    g.drawRect(left + k * 19, top + j * 20, 16, 16);
                }
            }

            if (upgradeChoice != -1) {
                TextManager.drawTextBlock(
                        pageTexts[68][0][0],
                        panelTextX[0],
                        Math.max(panelTextY[0], top - menuLabelH - menuLabelY),
                        panelX[0],
                        0,
                        screenHeight,
                        g,
                        0,
                        2
                );
            }


            g.drawImage(
                    sprites[7].images[GameCanvas.leftSoftKeyIcon[3]],
                    0,
                    screenHeight - sprites[7].heights[GameCanvas.leftSoftKeyIcon[3]],
                    0
            );

            return;
        }
    }
}

    private static void paintBars(Graphics g) {
        if (gameActive) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, 33);
                g.fillRect(0, screenHeight - 33, screenWidth, 33);
        }
    }

    private static void paintPanel(Graphics g, short panel) {

        if (panelTextY[panel] > panelY[panel]){
            panelTextY[panel] = panelY[panel];
        }
        if (panelTextY[panel] + panelViewHeight[panel] > panelY[panel] + panelHeight[panel]){
            panelTextY[panel] = (short) (-panelViewHeight[panel] + panelY[panel] + panelHeight[panel]);
        }
        fillBand(panelY[panel], panelHeight[panel], g);
        // A page is drawn only when pageGroup and pageIndex point at an existing pattern row.
        // Otherwise only the cleared band is shown.
        if (pageGroup >= pageTexts.length) {
            return;
        }
        if (pageTexts[pageGroup] == null) {
            return;
        }
        if (pageIndex >= pageTexts[pageGroup].length) {
            return;
        }
        paintPage( pageGroup, pageIndex, cursorCol, panelTextX[panel], panelTextY[panel], panelX[panel], panelY[panel], panelWidth[panel], panelHeight[panel], panel, g);
        {
            //calculate view port position and height
            int viewportTop = panelY[panel] + panelTextY[panel];
            int viewportHeight = panelViewHeight[panel];
            // Content height starts from panelTextY minus 2, and only cells that are not
            // negative are added. This total decides whether the scrollbar is drawn.
            int contentHeight = panelTextY[panel] - 2; //estimate card items height 
            for (int i = 0; i < pageTexts[pageGroup][pageIndex].length; i++) {
                if (pageTexts[pageGroup][pageIndex][i] >= 0) {
                    contentHeight += TextManager.getTextHeight(pageTexts[pageGroup][pageIndex][i], 2);
                }
            }
            if (contentHeight > viewportHeight) {
                //if cards' height> view port height draw scrollbar
                int thumbWidth = 2;
                int trackWidth = thumbWidth + 2;
                g.setColor(0xFFFFFF);
                g.fillRect(screenWidth - trackWidth - 1, viewportTop, trackWidth, viewportHeight);
                g.setColor(0x000000);
                // Thumb length scales the view height by the visible fraction
                // viewportHeight/contentHeight. For example, viewportHeight=60 and contentHeight=120
                // give thumbHeight=30. contentHeight is greater than viewportHeight here, so
                // thumbHeight is always smaller than viewportHeight and the division never sees zero.
                int thumbHeight = ((viewportHeight) * viewportHeight) / contentHeight;
                // The thumb moves up as scrollOffset grows, offset by
                // scrollOffset*viewportHeight/contentHeight. The track is trackWidth wide (4) and the
                // thumb thumbWidth wide (2), centred by (trackWidth-thumbWidth)/2.
                g.fillRect(screenWidth - thumbWidth - (trackWidth - thumbWidth) / 2 - 1, 1 + viewportTop - scrollOffset * viewportHeight / contentHeight, thumbWidth, thumbHeight - 1);
            }
        }
        if (inputReady) {
            g.drawImage(sprites[7].images[GameCanvas.leftSoftKeyIcon[3]], 0, screenHeight - sprites[7].heights[GameCanvas.leftSoftKeyIcon[3]], 0);
        }
    }

    private static void fillBand(short top, short height, Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, top, screenWidth, height);

    }

    private static void paintPage(short patId, short row, short page, short x, short y, short px, short py, short w, short h, int panel, Graphics g) {
        if (patId >= pageTexts.length) {
            return;
        }
        if (pageTexts[pageGroup] == null) {
            return;
        }
        if (pageIndex >= pageTexts[pageGroup].length) {
            return;
        }
        if (panel == 1) {
            {
                //Vertical centering
                int ye = y;
                for (int i = 0; i < pageTexts[pageGroup][pageIndex].length; i++) {
                    // Unlike the other loops, this one adds every entry, including -1 markers,
                    // into the height passed to getTextHeight.
                    ye += TextManager.getTextHeight(pageTexts[pageGroup][pageIndex][i], 2);
                }
                if (ye < panelViewHeight[panel]) {
                    scrollOffset = (short) ((panelViewHeight[panel] - ye) / 2);
                }
            }
        }
        int ys = 0;
        for (int i = 0; i < pageTexts[patId][row].length; i++) {
            if (pageTexts[patId][row][i] != -1) {
                if (page + 1 == i) {
                    if (panel != 1)
                    {
                        //selecting card background
                        g.setClip(0, py + y, screenWidth, screenHeight);
                        g.setColor(155, 155, 155);
                        g.fillRect(0, scrollOffset + py + ys + y, screenWidth, -1 + TextManager.getTextHeight(pageTexts[patId][row][i], 2));
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // In hardMode on state 3, entry 1 shows "arenaLevel-arenaStage" and every later entry
                // shows killQuota.
                if (hardMode && gameState == 3
                        && i >= 1) {
                    //level number
                    String s=i==1?(""+arenaLevel+"-"+arenaStage):(""+killQuota);
                    TextManager.drawString(s,
                            (panel == 1) ? screenWidth >> 1 : px,
                            scrollOffset + ys + y - 1 - 2,
                            0, -1, g,
                            (panel == 1) ? 1 : 0);
                }
                //paint text card
                TextManager.drawTextBlock(pageTexts[patId][row][i], (panel == 1) ? (-x + (screenWidth >> 1)) : x,
                        scrollOffset + ys,
                        (panel == 1) ? 0 : px, py + y, h, g,
                        (panel == 1) ? 1 : 0, 2);
                ys += TextManager.getTextHeight(pageTexts[patId][row][i], 2);
            }
        }
    }
    private static void paintBackdrop(Graphics g) {
        {
            // Any other loadedLevel leaves the previous colour in place for the fill. Level 0 and 1
            // flash white at frame 3 of every 40 and light grey at frame 0.
            switch (loadedLevel) {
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

            switch (loadedLevel) {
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
        releasedKey = 0;
        // Command 305 opens the menu only from state 0, or from state 1 while no game is
        // active. In every other case it is stored like any other command.
        if (i == 305 && (gameState == STATE_PLAY || (gameState == STATE_EVENT && !gameActive))) {
            {
                GameCanvas.openPauseMenu();
                return;
            }
        }
        pendingCommand = i;
    }
    public static void setCommandArg(int i) {
        releasedKey = i;
        pendingCommand = 0;
    }

    private static void handleCommand() {
        // the first four commands stay pending; the others are consumed
        if (pendingCommand == 302) {
            actorCommand[0] = 1;
            return;
        }
        if (pendingCommand == 303) {
            actorCommand[0] = 2;
            return;
        }
        if (pendingCommand == 300) {
            actorCommand[0] = 3;
            return;
        }
        if (pendingCommand == 301) {
            actorCommand[0] = 4;
            return;
        }
        if (pendingCommand == 299) {
            actorCommand[0] = 5;
        } else if (pendingCommand == 304) {
            actorCommand[0] = 6;
        } else if (pendingCommand == '*') {
            // The selected sign cycles through 0..3 and wraps, because the mask keeps only the low two
            // bits.
            selectedSign = (byte) ((++selectedSign) & 3);
        }else if (pendingCommand == '0') {
            actorCommand[0] = 8;
        }else if (pendingCommand == '#') {
            actorCommand[0] = 9;
        } else {
            return;
        }
        pendingCommand = 0;
    }
    private static int findActorLeft(int searchW, int searchH) {
        for (int i = 0; i < actorCount; i++) {
            if (i != 0 && unitHealth[i] > 0 && spriteActive[i] && unitState[i] != 6 && unitState[i] != 7) {
                // Offsets are shifted right by 10 bits to turn them into pixels. Only
                // actors to the left, level or above and inside searchW×searchH count. Actor 0 is
                // the reference and is skipped.
                int ux = (spriteX[i] - spriteX[0]) >> 10;
                int uy = (spriteY[i] - spriteY[0]) >> 10;
                if (ux < 0 && ux > -searchW && uy < searchH && uy >= 0) {
                    return i;
                }
            }
        }
        return (-1);
    }
    private static int findActorRight(int searchW, int searchH) {
        for (int i = 0; i < actorCount; i++) {
            if (i != 0 && unitHealth[i] > 0 && spriteActive[i] && unitState[i] != 6 && unitState[i] != 7) {
                int ux = (spriteX[i] - spriteX[0]) >> 10;
                int uy = (spriteY[i] - spriteY[0]) >> 10;
                // This mirrors findActorLeft, with ux strictly between 0 and searchW.
                if (ux < searchW && ux > 0 && uy < searchH && uy >= 0) {
                    return i;
                }
            }
        }
        return (-1);
    }
    private static void updateEnergy() {
        // Energy is refilled by energyRegen each tick and capped at energyCapacity. The short cast
        // means a sum above 32767 wraps before the cap is applied.
        energy = (short) (energy + energyRegen);
        if (energy > energyCapacity) {
            energy = energyCapacity;
        }
        alarmTimer--;
        // When the alarm timer runs out it is pinned at 0 and the alarm ends.
        if (alarmTimer <= 0) {
            alarmTimer = 0;
            alarmOn = false;

        }
    }
    private static void drainEnergy(short cost) {
        energy = (short) (energy - cost);
        if (energy < 0) {
            energy = 0;
        }
    }

	/**
	 * Handles the player's (slot 0) input: walking, turning, jumping, climbing and casting signs,
	 * and sets spriteVelX/spriteVelY/unitState from it.
	 */
	private static void updatePlayer() {
		updateEnergy();
		if (actionPlaying[0]) {
			updateActor(0);
			moveActor(0, !actionPlaying[0]);
			// If the animation matches any of entries 8 to 11 of this sprite kind's layout row,
			// the pending command is dropped: pendingCommand is reset and actorCommand[0] becomes -1.
			if (actorAnim[0] == stateAnims[spriteKind[0]][8] || actorAnim[0] == stateAnims[spriteKind[0]][9]
					|| actorAnim[0] == stateAnims[spriteKind[0]][10] || actorAnim[0] == stateAnims[spriteKind[0]][11]) {
				pendingCommand = 0;
				actorCommand[0] = -1;
			}
		} else {
			// Player input is handled only while actionPlaying[0] is false; each case reads the pending
			// command code in actorCommand[0] and usually clears it to 0 once it is consumed.
			switch (unitState[0]) {
				case 0:
					switch (actorCommand[0]) {
						case 1:
							// Walk speed is scaled by speedFactor as a percentage, so 100 gives
							// full speed; with walkSpeedX 300 and a factor of 50 the result is
							// -150. The multiplication happens before the division, so the product
							// must fit in an int.
							spriteVelX[0] = -speedFactor * walkSpeedX[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorCommand[0] = 0;
							break;
						case 2:
							if (findActorRight(tileWidthPx >> 1, tileHeightPx >> 1) >= 0) {
								setActorState(0, (byte) 12, (byte) 24);
							} else {
								unitState[0] = 1;
								spriteVelX[0] = 0;
								spriteVelY[0] = 0;
							}
							actorCommand[0] = 0;
							break;
						case 3:
							// Every jump or leap checks energy against jumpCost before
							// spending it. When there is not enough, only energyFlash is set.
							if (energy >= jumpCost) {
								setSpriteState(0, (byte) 32);
								drainEnergy(jumpCost);
								actorCommand[0] = 0;
								pendingCommand = 0;
							} else
								energyFlash = true;
							break;
						case 4:
							setSpriteState(0, (byte) 16);
							break;
						case 5:
							setActorState(0, (byte) 12, (byte) 0);
							break;
						case 6:
						case 8:
							castSign(0, 0, selectedSign);
							break;
						case 9:
							toggleStance(0);
							actorCommand[0] = -1;
							break;
					}
					break;

				case 1:
					switch (actorCommand[0]) {
						case 1:
							if (findActorLeft(tileWidthPx >> 1, tileHeightPx >> 1) >= 0) {
								setActorState(0, (byte) 13, (byte) 25);
							} else {
								unitState[0] = 0;
								spriteVelX[0] = 0;
								spriteVelY[0] = 0;
							}
							actorCommand[0] = 0;
							break;
						case 2:
							spriteVelX[0] = speedFactor * walkSpeedX[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorCommand[0] = 0;
							break;
						case 3:
							if (energy >= jumpCost) {
								setSpriteState(0, (byte) 33);
								actorCommand[0] = 0;
								drainEnergy(jumpCost);
								pendingCommand = 0;
							} else
								energyFlash = true;
							break;
						case 4:
							setSpriteState(0, (byte) 17);
							break;
						case 5:
							setActorState(0, (byte) 13, (byte) 1);
							break;
						case 6:
						case 8:
							castSign(0, 1, selectedSign);
							break;
						case 9:
							toggleStance(0);
							actorCommand[0] = -1;
							break;
					}
					break;

				case 2:
					switch (actorCommand[0]) {
						case 1:
							spriteVelX[0] = -speedFactor * walkSpeedX[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorCommand[0] = 0;
							break;
						case 2:
							unitState[0] = 3;
							spriteVelX[0] = 0;
							spriteVelY[0] = 0;
							actorCommand[0] = 0;
							break;
						case 3:
							if (energy >= jumpCost) {
								drainEnergy(jumpCost);
								spriteVelX[0] = -speedFactor * jumpSpeedX[spriteKind[0]] / 100;
								spriteVelY[0] = jumpSpeedY[spriteKind[0]];
								actorCommand[0] = 0;
								pendingCommand = 0;
							} else
								energyFlash = true;
							break;
						case 4:
							setSpriteState(0, (byte) 16);
							break;
					}
					break;

				case 3:
					switch (actorCommand[0]) {
						case 1:
							unitState[0] = 0;
							spriteVelX[0] = 0;
							spriteVelY[0] = 0;
							actorCommand[0] = 0;
							break;
						case 2:
							spriteVelX[0] = speedFactor * walkSpeedX[spriteKind[0]] / 100;
							spriteVelY[0] = 0;
							actorCommand[0] = 0;
							break;
						case 3:
							if (energy >= jumpCost) {
								drainEnergy(jumpCost);
								spriteVelX[0] = speedFactor * jumpSpeedX[spriteKind[0]] / 100;
								spriteVelY[0] = jumpSpeedY[spriteKind[0]];
								actorCommand[0] = 0;
								pendingCommand = 0;
							} else
								energyFlash = true;
							break;
						case 4:
							setSpriteState(0, (byte) 17);
							break;
					}
					break;

				case 14:
					if (actorCommand[0] == 4) {
						unitState[0] = 14;
					} else {
						setSpriteState(0, (byte) 18);
						actorCommand[0] = 0;
					}
					break;

				case 15:
					if (actorCommand[0] == 4) {
						unitState[0] = 15;
					} else {
						setSpriteState(0, (byte) 19);
						actorCommand[0] = 0;
					}
					break;

				case 20:
					switch (actorCommand[0]) {
						case 2:
							if (energy >= jumpCost) {
								drainEnergy(jumpCost);
								unitState[0] = 29;
								spriteY[0] -= hitboxTop[spriteKind[0]];
								spriteVelX[0] = speedFactor * jumpSpeedX[spriteKind[0]] / 100;
								spriteVelY[0] = jumpSpeedY[spriteKind[0]];
							} else
								energyFlash = true;
							break;
						case 4:
							unitState[0] = 30;
							spriteVelX[0] = 1;
							spriteVelY[0] = 0;
							// Dropping off moves the sprite down by tileHeightPx<<10 plus 2 and
							// sideways by 20480 plus tileWidthPx<<7. A tileWidthPx of 8 adds 21504.
							spriteY[0] -= (tileHeightPx << 10) + 2;
							spriteX[0] += 20480 + (tileWidthPx << 7);
							actorCommand[0] = 0;
							break;
					}
					break;

				case 21:
					switch (actorCommand[0]) {
						case 1:
							if (energy >= jumpCost) {
								drainEnergy(jumpCost);
								unitState[0] = 28;
								spriteY[0] -= hitboxTop[spriteKind[0]];
								spriteVelX[0] = -speedFactor * jumpSpeedX[spriteKind[0]] / 100;
								spriteVelY[0] = jumpSpeedY[spriteKind[0]];
							} else
								energyFlash = true;
							break;
						case 4:
							unitState[0] = 31;
							spriteVelX[0] = -1;
							spriteVelY[0] = 0;
							spriteY[0] -= (tileHeightPx << 10) + 2;
							spriteX[0] -= 20480 + (tileWidthPx << 7);
							actorCommand[0] = 0;
							break;
					}
					break;

				case 28:
				case 30:
					switch (actorCommand[0]) {
						case 3:
							actorCommand[0] = 0;
							pendingCommand = 0;
							break;
						case 5:
							setActorState(0, (byte) 12, (byte) 22);
							break;
					}
					break;

				case 29:
				case 31:
					switch (actorCommand[0]) {
						case 3:
							actorCommand[0] = 0;
							pendingCommand = 0;
							break;
						case 5:
							setActorState(0, (byte) 13, (byte) 23);
							break;
					}
					break;

				default:
					break;
			}
			moveActor(0, true);
			actorCommand[0] = 0;
		}
		actorCountdown[0] = actorCountdown[0] <= 0 ? (short) 0 : (short) (actorCountdown[0] - 1);
		if (actorCountdown[0] == 0 && signActive[shieldSign]) {
			signActive[shieldSign] = false;
		}
	}

	private static void toggleStance(int slot) {
		currentStance = currentStance == 0 ? (byte) 1 : (byte) 0;
		setSpriteState(slot, (unitState[slot] & 1) == 0 ? ((currentStance == 0 ? (byte) 38 : (byte) 36))
				: ((currentStance == 0 ? (byte) 39 : (byte) 37)));
	}

	/**
	 * The cost depends on the sign and its current level. The action is looked up at index 2*level
	 * + facing, so level 2 facing right reads signMoves[sign][5]. With 10 columns, the level must
	 * stay below 5.
	 */
	private static void castSign(int slot, int facing, byte sign) {

		if (energy >= signCosts[sign][signLevels[sign]]) {
			drainEnergy(signCosts[sign][signLevels[sign]]);
			int moveIndex = 2 * signLevels[sign] + (facing & 1);
			setActorState(slot, (facing & 1) == 0 ? (byte) 12 : (byte) 13, (byte) signMoves[sign][moveIndex]);
		} else
			energyFlash = true;
	}

	private static boolean isPathClear(int slot, int x1, int y1, int x2, int y2) {
		if (slot == 0) {
			return (tryMoveUnit(slot, x1, x2, y2));
		}
		if (unitHealth[slot] > 0)
			return resolveCollision(slot, x2, y2);
		return false;
	}

	private static boolean tryMoveUnit(int slot, int x1, int x2, int y2) {
		int boxTop = hitboxTop[spriteKind[slot]];
		int boxBottom = hitboxBottom[spriteKind[slot]];
		int boxLeft = hitboxLeft[spriteKind[slot]];
		int boxRight = hitboxRight[spriteKind[slot]];
		int l1 = (x2 - boxLeft) / tileWidth - 1;
		int l2 = (x2 + boxRight) / tileWidth + 1;
		int t1 = (y2 + boxTop) / tileHeight + 1;
		int t2 = (y2 - boxBottom) / tileHeight - 1;
		int j = x2 / tileWidth - l1;
		int k = 4 * y2 / tileHeight - 4 * t2;
		int wCount = l2 - l1 + 1;
		int hCount = t1 - t2 + 1;
		copyTileRegion(l1, t2, wCount, hCount);
		int rl = 4 * t2;
		int ml = Math.max(3, 4 * (hCount - 2) - 2);
		if (unitState[slot] == 29 || unitState[slot] == 31) {
			for (int c = Math.max(0, wCount - 2); c < wCount - 1; c++)
				for (int r = ml; r < 4 * hCount - 1; r++)
					if (!gridFlags[c][r - 3] && !gridFlags[c][r - 2] && !gridFlags[c][r - 1] && !gridFlags[c][r] && gridFlags[c + 1][r] && !gridFlags[c][r + 1] && !gridFlags[c + 1][r + 1]) {
						if (spriteVelX[slot] < 0)
							continue;
						if (overlapsBox(x2, y2, boxTop + tileHeight / 8, boxTop - tileHeight / 2, boxRight + tileWidth / 8, 0, (l1 + c + 1) * tileWidth, (rl + r + 1) * tileHeight / 4, 0, -tileHeight / 8, tileWidth, 0)) {
							if (!overlapsAnyPickup((l1 + c + 1) * tileWidth, (rl + r) * tileHeight / 4, boxTop, -boxBottom, boxRight, -boxLeft)) {
								spriteVelX[slot] = 0;
								spriteVelY[slot] = 0;
								spriteY[slot] = (rl + r + 1) * tileHeight / 4;
								spriteX[slot] = (l1 + c + 1) * tileWidth;
								setSpriteState(slot, (byte) 35);
								actorCommand[slot] = 0;
							}
							return true;
						}
					}
		}
		if (unitState[slot] == 28 || unitState[slot] == 30) {
			for (int c = 0; c < 1; c++)
				for (int r = ml; r < 4 * hCount - 1; r++)
					if (!gridFlags[c + 1][r - 3] && !gridFlags[c + 1][r - 2] && !gridFlags[c + 1][r - 1] && gridFlags[c][r] && !gridFlags[c + 1][r] && !gridFlags[c][r + 1] && !gridFlags[c + 1][r + 1]) {
						if (spriteVelX[slot] > 0)
							continue;
						if (overlapsBox(x2, y2, boxTop + tileHeight / 8, boxTop - tileHeight / 2, 0, -boxLeft - tileWidth / 8, (l1 + c + 1) * tileWidth, (rl + r + 1) * tileHeight / 4, 0, -tileHeight / 8, 0,
								-tileWidth)) {
							if (!overlapsAnyPickup((l1 + c + 1) * tileWidth, (rl + r) * tileHeight / 4, boxTop, -boxBottom, boxRight, -boxLeft)) {
								spriteVelX[slot] = 0;
								spriteVelY[slot] = 0;
								spriteY[slot] = (rl + r + 1) * tileHeight / 4;
								spriteX[slot] = (l1 + c + 1) * tileWidth;
								setSpriteState(slot, (byte) 34);
								actorCommand[slot] = 0;
								return true;
							}
						}
					}
		}
		if (unitState[slot] == 29 || unitState[slot] == 31) {
			int ledgeCol = (x2 + hitboxRight[spriteKind[slot]] + 5) / tileWidth - l1;
			int ledgeRow = 4 * y2 / tileHeight - 4 * t2 + 1;
			// A wall next to the sprite plus a matching pending command triggers the wall jump,
			// which also needs energy of at least jumpCost.
			if (gridFlags[ledgeCol][ledgeRow] && actorCommand[slot] == 1) {
				if (energy >= jumpCost) {
					drainEnergy(jumpCost);
					setSpriteState(slot, (byte) 46);
					actorCommand[slot] = 0;
					return true;
				}
				energyFlash = true;
			}
		}
		if (unitState[slot] == 28 || unitState[slot] == 30) {
			int ledgeCol = (x2 - hitboxLeft[spriteKind[slot]] - 5) / tileWidth - l1;
			int ledgeRow = 4 * y2 / tileHeight - 4 * t2 + 1;
			if (gridFlags[ledgeCol][ledgeRow] && actorCommand[slot] == 2) {
				if (energy >= jumpCost) {
					drainEnergy(jumpCost);
					setSpriteState(slot, (byte) 47);
					actorCommand[slot] = 0;
					return true;
				}
				energyFlash = true;
			}
		}
		if (actorCommand[slot] == 3 && (unitState[slot] == 20 || unitState[slot] == 21)) {
			if (unitState[slot] == 21) {
				if (!(gridFlags[j][k + 1] || gridFlags[j][k + 2])) {
					int climbX = spriteX[slot] + boxLeft;
					int climbY = spriteY[slot] + 3 * boxTop / 2;
					for (int i = 0; i < pickupCount; i++) {
						if (pickupValue[i] > 0 && overlapsBox(climbX, climbY, boxTop, -boxBottom, boxRight, -boxLeft, pickupX[i], pickupY[i], tileHeight / 2, -tileHeight / 2, tileWidth / 3, -tileWidth / 3)) {
							return true;
						}
					}
					setSpriteState(slot, (byte) 27);
				}
			} else if (!(gridFlags[j - 1][k + 1] || gridFlags[j - 1][k + 2])) {
				int climbX = spriteX[slot] - boxLeft;
				int climbY = spriteY[slot] + 3 * boxTop / 2;
				for (int i = 0; i < pickupCount; i++) {
					if (pickupValue[i] > 0 && overlapsBox(climbX, climbY, boxTop, -boxBottom, boxRight, -boxLeft, pickupX[i], pickupY[i], tileHeight / 2, -tileHeight / 2, tileWidth / 3, -tileWidth / 3)) {
						return true;
					}
				}
				setSpriteState(slot, (byte) 26);
			}
			actorCommand[slot] = 0;
			pendingCommand = 0;
			return false;
		}
		if (unitState[slot] == 1 || unitState[slot] == 0) {
			for (int c = 0; c < wCount - 1; c++)
				for (int r = 4; r < 4 * hCount - 6; r++)
					if (gridFlags[c][r - 1] && !gridFlags[c][r] && !gridFlags[c][r + 1] && !gridFlags[c][r + 2] && !gridFlags[c + 1][r + 2] && !gridFlags[c + 1][r + 1] && !gridFlags[c + 1][r]
							&& !gridFlags[c + 1][r - 1] && !gridFlags[c + 1][r - 2] && !gridFlags[c + 1][r - 3] && !gridFlags[c + 1][r - 4]
							&& overlapsBox(x2, y2, boxTop, -boxBottom, boxRight, -boxLeft, (l1 + c + 1) * tileWidth, (rl + r + 1) * tileHeight / 4, 0, -tileHeight / 4, tileWidth, tileWidth / 2)) {
						if (!overlapsAnyPickup((l1 + c + 1) * tileWidth, (rl + r) * tileHeight / 4, boxTop, -boxBottom, boxRight, -boxLeft)) {
							unitState[slot] = 20;
							spriteVelX[slot] = 0;
							spriteVelY[slot] = 0;
							spriteY[slot] = (rl + r) * tileHeight / 4;
							spriteX[slot] = (l1 + c + 1) * tileWidth;
							pendingCommand = 0;
							return true;
						}
					}
		}
		if (unitState[slot] == 0 || unitState[slot] == 1) {
			for (int c = 0; c < wCount - 1; c++)
				for (int r = 4; r < 4 * hCount - 6; r++)
					if (gridFlags[c + 1][r - 1] && !gridFlags[c + 1][r] && !gridFlags[c + 1][r + 1] && !gridFlags[c + 1][r + 2] && !gridFlags[c][r + 2] && !gridFlags[c][r + 1] && !gridFlags[c][r]
							&& !gridFlags[c][r - 1] && !gridFlags[c][r - 2] && !gridFlags[c][r - 3] && !gridFlags[c][r - 4]
							&& overlapsBox(x2, y2, boxTop, -boxBottom, boxRight, -boxLeft, (l1 + c) * tileWidth, (rl + r + 1) * tileHeight / 4, 0, -tileHeight / 4, tileWidth / 2, 0)) {
						if (!overlapsAnyPickup((l1 + c + 1) * tileWidth, (rl + r) * tileHeight / 4, boxTop, -boxBottom, boxRight, -boxLeft)) {
							unitState[slot] = 21;
							spriteVelX[slot] = 0;
							spriteVelY[slot] = 0;
							spriteY[slot] = (rl + r) * tileHeight / 4;
							spriteX[slot] = (l1 + c + 1) * tileWidth;
							pendingCommand = 0;
							return true;
						}
					}
		}
		return false;
	}

  // Turns the actor around when it runs into a wall, the end of a platform or another actor.
  private static boolean resolveCollision(int unit, int x, int y) {
    int boxTop = hitboxTop[spriteKind[unit]];
    int boxBottom = hitboxBottom[spriteKind[unit]];
    int boxLeft = hitboxLeft[spriteKind[unit]];
    int boxRight = hitboxRight[spriteKind[unit]];

    int minCol = (x - boxLeft) / GameEngine.tileWidth - 1;
    int maxCol = (x + boxRight) / GameEngine.tileWidth + 1;
    int maxRow = (y + boxTop) / GameEngine.tileHeight + 1;
    int minRow = (y - boxBottom) / GameEngine.tileHeight - 1;

    copyTileRegion(minCol, minRow, maxCol - minCol + 1, maxRow - minRow + 1);

    int bottomSub = (y - boxBottom) / (tileHeight / 4) - 4 * minRow;
    int topSub = (y + boxTop) / (tileHeight / 4) - 4 * minRow;
    int colStart = (x - boxLeft) / GameEngine.tileWidth - minCol;
    int colEnd = (x + boxRight) / GameEngine.tileWidth - minCol;

    if (GameEngine.unitState[unit] == 1 || GameEngine.unitState[unit] == 3) {
      for (int col = colStart; col < colEnd; col++) {
        for (int row = bottomSub + 1; row < topSub + 1; row++) {
          if ((GameEngine.gridFlags[col][bottomSub] && !GameEngine.gridFlags[col + 1][bottomSub])
              || (GameEngine.gridFlags[col][bottomSub]
                  && GameEngine.gridFlags[col + 1][row])) {
            // Turning around zeroes the velocity and leaves actorCommand at 1 or 2. updateSpriteAI's
            // second loop then picks the new direction once actorCountdown has run out.
            GameEngine.actorCommand[unit] = 1;
            GameEngine.unitState[unit] = 0;
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            // actorCountdown works as a cooldown. A turn keeps any cooldown already running and starts
            // a 10-tick one only when none is active.
            if (GameEngine.actorCountdown[unit] <= 0) {
              GameEngine.actorCountdown[unit] = 10;
            }
            return false;
          }
        }
      }
    }

    if (GameEngine.unitState[unit] == 0 || GameEngine.unitState[unit] == 2) {
      for (int col = colStart + 1; col < colEnd + 1; col++) {
        for (int row = bottomSub + 1; row < topSub + 1; row++) {
          if ((GameEngine.gridFlags[col][bottomSub] && !GameEngine.gridFlags[col - 1][bottomSub])
              || (GameEngine.gridFlags[col][bottomSub]
                  && GameEngine.gridFlags[col - 1][row])) {
            GameEngine.actorCommand[unit] = 2;
            GameEngine.unitState[unit] = 1;
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            if (GameEngine.actorCountdown[unit] <= 0) {
              GameEngine.actorCountdown[unit] = 10;
            }
            return false;
          }
        }
      }
    }

    // actorCommand 5 marks an attack queued by updateSpriteAI. It fires only after the cooldown
    // reaches exactly 0, and the chosen move's moveCooldowns entry becomes the next cooldown.
    if (GameEngine.actorCommand[unit] == 5 && GameEngine.actorCountdown[unit] == 0) {
      if (GameEngine.unitState[unit] == 0) {
        GameEngine.spriteVelX[unit] = 0;
        GameEngine.spriteVelY[unit] = 0;
        byte choice;
        if (GameEngine.spriteKind[unit] == 2) {
          choice = (byte) (Math.abs(GameEngine.random.nextInt() % 100) < 50 ? 0 : 2);
          setActorState(unit, (byte) 12, choice);
          GameEngine.actorCountdown[unit] = (short) GameEngine.moveCooldowns[GameEngine.spriteKind[unit]][choice];
        } else {
          choice = 0;
          setActorState(unit, (byte) 12, choice);
          GameEngine.actorCountdown[unit] = (short) GameEngine.moveCooldowns[GameEngine.spriteKind[unit]][choice];
        }
        GameEngine.actorCommand[unit] = -1;
        return false;
      }

      if (GameEngine.unitState[unit] == 1) {
        GameEngine.spriteVelX[unit] = 0;
        GameEngine.spriteVelY[unit] = 0;
        byte choice;
        if (GameEngine.spriteKind[unit] == 2) {
          choice = (byte) (Math.abs(GameEngine.random.nextInt() % 100) < 50 ? 1 : 3);
          setActorState(unit, (byte) 13, choice);
          GameEngine.actorCountdown[unit] = (short) GameEngine.moveCooldowns[GameEngine.spriteKind[unit]][choice];
        } else {
          choice = 1;
          setActorState(unit, (byte) 13, choice);
          GameEngine.actorCountdown[unit] = (short) GameEngine.moveCooldowns[GameEngine.spriteKind[unit]][choice];
        }
        GameEngine.actorCommand[unit] = -1;
        return false;
      }
    }

    for (int other = 0; other < GameEngine.actorCount; other++) {
      if (GameEngine.unitHealth[other] <= 0 || !GameEngine.spriteActive[other]
          || other == 0 || other == unit) {
        continue;
      }

      boolean overlapSide = x - GameEngine.spriteX[other] < 2 * GameEngine.tileWidth / 3
          && x - GameEngine.spriteX[other] > -2 * GameEngine.tileWidth / 3
          && y - GameEngine.spriteY[other] < GameEngine.tileHeight
          && y - GameEngine.spriteY[other] > -GameEngine.tileHeight;
      if (!overlapSide) {
        continue;
      }

      if (x > GameEngine.spriteX[other]) {
        if ((GameEngine.unitState[unit] & 1) == 0 && (GameEngine.unitState[other] & 1) != 0) {
          GameEngine.actorCommand[unit] = 2;
          GameEngine.unitState[unit] = 1;
          GameEngine.spriteVelX[unit] = 0;
          GameEngine.spriteVelY[unit] = 0;
        }
      } else if ((GameEngine.unitState[unit] & 1) != 0 && (GameEngine.unitState[other] & 1) == 0) {
        GameEngine.actorCommand[unit] = 1;
        GameEngine.unitState[unit] = 0;
        GameEngine.spriteVelX[unit] = 0;
        GameEngine.spriteVelY[unit] = 0;
      }
      return false;
    }
    return false;
  }

  private static void checkPlayerTile() {
    updatePlayerTile();
  }

  private static void collectPickup(int pickup) {
    // pickupValue above 0 means the pickup is still available. It is zeroed first, so each pickup
    // is collected only once.
    if (pickupValue[pickup] <= 0) {
      return;
    }

    if (pickupKind[pickup] == 0) {
      pickupValue[pickup] = 0;
      cardSlots[slotFirst] = 1;
      GameEngine.startEvent(8);
      // startEvent(8) opens the cutscene state. nextState picks scene 73, which startScene loads on
      // the next update.
      nextState = 73;
      return;
    }

    if (pickupKind[pickup] == 1) {
      pickupValue[pickup] = 0;
      cardSlots[slotSecond] = 1;
      GameEngine.startEvent(8);
      nextState = 73;
      return;
    }

    if (pickupKind[pickup] == 2) {
      pickupValue[pickup] = 0;
      cardSlots[slotThird] = 1;
      GameEngine.startEvent(8);
      nextState = 73;
      return;
    }
  }

  /**
   * Runs only while gameState is 0. Index 0 is the player, so enemies start at 1. The first loop
   * decides intent in actorCommand, and the second turns that intent into velocity.
   */
  private static void updateSpriteAI() {

    if (gameState != STATE_PLAY) {
      return;
    }
    for (int unit = 1; unit < GameEngine.actorCount; unit++) {
      if (GameEngine.unitHealth[unit] <= 0) {
        continue;
      }

      if (GameEngine.unitState[unit] == 11 || GameEngine.unitState[unit] == 10) {
        if (GameEngine.actorCountdown[unit] == 0) {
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
        GameEngine.actorCommand[unit] = -1;
        continue;
      }

      if (GameEngine.actorCommand[unit] > 0 || GameEngine.actionPlaying[unit]) {
        continue;
      }

      int dx = GameEngine.spriteX[unit] - GameEngine.spriteX[0] >> 10;
      int dy = GameEngine.spriteY[unit] - GameEngine.spriteY[0] >> 10;
      if ((GameEngine.levelIndex == 1 || GameEngine.levelIndex == 5 || GameEngine.levelIndex >= 100)
          || (dx < 2 * GameEngine.screenWidth
              && dx > -2 * GameEngine.screenWidth
              && dy > -2 * GameEngine.screenHeight
              && dy < 2 * GameEngine.screenHeight)) {
        if (GameEngine.actorCountdown[unit] == 0
            && GameEngine.unitState[0] != 7
            && GameEngine.unitState[0] != 6
            && GameEngine.unitState[0] != 5
            && GameEngine.unitState[0] != 4
            && ((dy < GameEngine.tileHeightPx >> 1 && dy > -(GameEngine.tileHeightPx >> 2))
                || ((GameEngine.unitState[0] == 21 || GameEngine.unitState[0] == 20)
                    && dy <= 0
                    && dy >= -(GameEngine.moveReachUp[GameEngine.spriteKind[unit]][0]
                        + (GameEngine.hitboxTop[GameEngine.spriteKind[0]] >> 10))))) {
          // An enemy 2 to 4 units away turns to face the player. A closer one queues an attack
          // (actorCommand 5) unless the player is in states 26, 27, 34 or 35.
          if (dx > 2 * GameEngine.tileWidthPx && dx < 4 * GameEngine.tileWidthPx) {
            GameEngine.unitState[unit] = 0;
          } else if (dx < -2 * GameEngine.tileWidthPx && dx > -4 * GameEngine.tileWidthPx) {
            GameEngine.unitState[unit] = 1;
          } else if (dx > 0
              && dx < GameEngine.moveReachFront[GameEngine.spriteKind[unit]][0]
                  + (GameEngine.hitboxRight[GameEngine.spriteKind[0]] >> 10)
              && GameEngine.unitState[0] != 27
              && GameEngine.unitState[0] != 26
              && GameEngine.unitState[0] != 35
              && GameEngine.unitState[0] != 34) {
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorCommand[unit] = 5;
            GameEngine.unitState[unit] = 0;
          } else if (dx < 0
              && dx > -(GameEngine.moveReachFront[GameEngine.spriteKind[unit]][0]
                  + (GameEngine.hitboxLeft[GameEngine.spriteKind[0]] >> 10))
              && GameEngine.unitState[0] != 27
              && GameEngine.unitState[0] != 26
              && GameEngine.unitState[0] != 35
              && GameEngine.unitState[0] != 34) {
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorCommand[unit] = 5;
            GameEngine.unitState[unit] = 1;
          }
        }

        if (GameEngine.actorCommand[unit] == 5) {
          continue;
        }

        if (GameEngine.unitState[unit] == 0 || GameEngine.unitState[unit] == 2) {
          GameEngine.actorCommand[unit] = 1;
        } else if (GameEngine.unitState[unit] == 1 || GameEngine.unitState[unit] == 3) {
          GameEngine.actorCommand[unit] = 2;
        } else {
          continue;
        }
      } else {
        continue;
      }
    }

    for (int unit = 1; unit < GameEngine.actorCount; unit++) {
      if (GameEngine.unitHealth[unit] <= 0 || GameEngine.actionPlaying[unit]) {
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
        // Nothing moves while a cooldown is running. actorCommand stays set and is applied on the
        // first frame after the cooldown ends.
        if (GameEngine.actorCountdown[unit] > 0) {
          continue;
        }
        if (GameEngine.unitState[unit] == 0 || GameEngine.unitState[unit] == 2) {
          if (GameEngine.actorCommand[unit] == 1) {
            // Even states walk toward negative x at the kind's walkSpeedX speed and odd states walk
            // toward positive x. Timer 2 on an even state, or 1 on an odd state, only flips the
            // facing and stops.
            GameEngine.spriteVelX[unit] = -GameEngine.walkSpeedX[GameEngine.spriteKind[unit]];
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorCommand[unit] = 0;
          } else if (GameEngine.actorCommand[unit] == 2) {
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.unitState[unit] = 1;
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorCommand[unit] = 0;
          }
          continue;
        }
        if (GameEngine.unitState[unit] == 1 || GameEngine.unitState[unit] == 3) {
          if (GameEngine.actorCommand[unit] == 1) {
            GameEngine.spriteVelX[unit] = 0;
            GameEngine.unitState[unit] = 0;
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorCommand[unit] = 0;
          } else if (GameEngine.actorCommand[unit] == 2) {
            GameEngine.spriteVelX[unit] = GameEngine.walkSpeedX[GameEngine.spriteKind[unit]];
            GameEngine.spriteVelY[unit] = 0;
            GameEngine.actorCommand[unit] = 0;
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

  private static boolean updateEventCamera() {
    if (GameEngine.eventType == 6) {
      easeCamera();
      return true;
    }

    if (GameEngine.eventType != 29 && GameEngine.eventType != 28) {
      return false;
    }

    if (GameEngine.eventStep == 0) {
      easeCamera();
    }
    return true;
  }

  private static void updateFrame() {
    runPendingCommand();
    updateEvent();
    // worldFrozen is set while a cutscene runs. It freezes AI, monsters, view and animations, while menu
    // and state updates continue.
    if (!GameEngine.worldFrozen) {
      updateSpriteAI();
      updateMonsters();
      checkPlayerTile();
      updateAnimations();
    }
    moveCamera();
  }

  private static void startScene(int sceneIndex, int startIndex) {
    GameEngine.inputReady = false;
    GameEngine.cutsceneActive = true;
    GameEngine.pageGroup = (short) sceneIndex;
    GameEngine.pageIndex = 0;
    GameEngine.cursorCol = 0;
    GameEngine.scrollOffset = 0;
    pendingCommand = 0;
    GameEngine.actorCommand[0] = -1;
    centerCameraOn(startIndex);
  }

  private static boolean updateScene(int choiceA, int choiceB) {
    if (GameEngine.cutsceneActive) {
      GameEngine.inputReady = true;

      centerCameraOn((GameEngine.pageIndex & 1) == 0 ? choiceA : choiceB);

      if (pageTexts[GameEngine.pageGroup][GameEngine.pageIndex].length > 1) {
        if (GameEngine.actorCommand[0] == 4) {
          // cursorCol is kept in 0 .. length - 1 of the current row. When the move is refused, the
          // text scrolls by scrollStep instead.
          if (isEntryVisible(GameEngine.cursorCol + 2, 0)) {
            GameEngine.cursorCol = (short) (GameEngine.cursorCol + 1);
            if (GameEngine.cursorCol
                >= pageTexts[GameEngine.pageGroup][GameEngine.pageIndex].length - 1) {
              GameEngine.cursorCol = (short) (
                  pageTexts[GameEngine.pageGroup][GameEngine.pageIndex].length - 1);
            }
            pendingCommand = 0;
          } else {
            adjustScroll(-GameEngine.scrollStep, 0);
          }
          GameEngine.actorCommand[0] = -1;
        } else if (GameEngine.actorCommand[0] == 3) {
          if (isEntryVisible(GameEngine.cursorCol, 0)) {
            GameEngine.cursorCol = (short) (GameEngine.cursorCol - 1);
            if (GameEngine.cursorCol < 0) {
              GameEngine.cursorCol = 0;
            }
            pendingCommand = 0;
          } else {
            adjustScroll(GameEngine.scrollStep, 0);
          }
          GameEngine.actorCommand[0] = -1;
        }
      } else if (GameEngine.actorCommand[0] == 4) {
        adjustScroll(-GameEngine.scrollStep, 0);
        GameEngine.actorCommand[0] = -1;
      } else if (GameEngine.actorCommand[0] == 3) {
        adjustScroll(GameEngine.scrollStep, 0);
        GameEngine.actorCommand[0] = -1;
      }

      if (GameEngine.actorCommand[0] == 5 || GameEngine.actorCommand[0] == 6) {
        GameEngine.pageIndex = (short) (GameEngine.pageIndex + 1);
        pendingCommand = 0;
        GameEngine.actorCommand[0] = -1;
        GameEngine.scrollOffset = 0;
        GameEngine.inputReady = false;
        if (GameEngine.pageIndex >= pageTexts[GameEngine.pageGroup].length) {
          GameEngine.pageIndex = 0;
          GameEngine.cutsceneActive = false;
          return true;
        }
      }
      return false;
    }

    return false;
  }

  private static void centerCameraOn(int index) {
    GameEngine.cameraTargetX = GameEngine.spriteX[index] - (GameEngine.viewWidth >> 1);
    GameEngine.cameraTargetY = GameEngine.spriteY[index] - 40960;
  }

  private static void updateEvent()
  {
    switch (GameEngine.eventType)
    {
      case 6:
        GameEngine.cameraTargetX = cameraX;
        GameEngine.cameraTargetY = cameraY;
        GameEngine.gameActive = true;
        if (GameEngine.actionPlaying[0])
        {
          updateActor(0);
        }
        else
        {
          moveActor(0, true);
        }
        switch (GameEngine.eventStep)
        {
          case 0:
            // Waits 10 frames before committing the selection. eventStep 2 then stops further
            // commits.
            GameEngine.actionTicks++;
            if (GameEngine.actionTicks < 10)
            {
              break;
            }
            GameEngine.eventStep = 1;
            break;
          case 1:
            GameEngine.eventStep = 2;
            completeStage(GameEngine.loadedLevel);
            break;
        }
        break;

      case 8:
      case 9:
        GameEngine.gameActive = true;
        GameEngine.cutsceneActive = true;
        // Input is blocked for the first 10 ticks of the scene so a held key does not skip it.
        // actorCommand[0] is cleared every frame so player input never moves the actor here.
        GameEngine.worldFrozen = true;
        switch (GameEngine.eventStep)
        {
          case 0:
            startScene(GameEngine.nextState, 0);
            GameEngine.eventStep = 1;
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
                GameEngine.worldFrozen = false;
                setScreen(STATE_PLAY);
              }
            }
            else
            {
              GameEngine.inputReady = false;
            }
            GameEngine.actorCommand[0] = -1;
            break;
        }
        break;

      case 28:
        GameEngine.cameraTargetX = GameEngine.cameraX;
        GameEngine.cameraTargetY = GameEngine.cameraY;
        GameEngine.gameActive = true;
        if (GameEngine.actionPlaying[0])
        {
          updateActor(0);
        }
        else
        {
          moveActor(0, true);
        }
        switch (GameEngine.eventStep)
        {
          case 0:
            if (GameEngine.hardMode)
            {
              GameEngine.arenaOutcome = 1;
            }
            else
            {
              startScene(70, 0);
              GameEngine.cameraTargetX = GameEngine.cameraX;
              GameEngine.cameraTargetY = GameEngine.cameraY;
            }
            GameEngine.eventStep = 1;
            GameEngine.actionTicks = 0;
            GameEngine.pendingCommand = 0;
            GameEngine.actorCommand[0] = -1;
            break;
          case 1:
            GameEngine.actionTicks++;
            GameEngine.inputReady = true;
            if (GameEngine.hardMode)
            {
              if (GameEngine.actionTicks >= 10)
              {
                GameEngine.pendingCommand = 0;
                completeStage(GameEngine.loadedLevel);
              }
            }
            else if (GameEngine.actionTicks >= 10)
            {
              if (updateScene(0, 0))
              {
                GameEngine.cameraTargetX = GameEngine.cameraX;
                GameEngine.cameraTargetY = GameEngine.cameraY;
                GameEngine.pendingCommand = 0;
                restartLevel();
              }
            }
            else
            {
              GameEngine.inputReady = false;
              GameEngine.actorCommand[0] = -1;
              GameEngine.pendingCommand = 0;
            }
            break;
        }
        break;

      case 29:
        if (GameEngine.actorCommand[0] == 1 || GameEngine.actorCommand[0] == 2)
        {
          GameEngine.actorCommand[0] = -1;
          GameEngine.pendingCommand = 0;
        }
        switch (GameEngine.eventStep)
        {
          case 0:
            GameEngine.actionPlaying[0] = false;
            GameEngine.unitState[0] = (GameEngine.unitState[0] & 1) == 0 ? (byte) 30 : (byte) 31;
            if (GameEngine.actionPlaying[0])
            {
              updateActor(0);
            }
            else
            {
              moveActor(0, true);
            }
            GameEngine.gameActive = true;
            GameEngine.cameraTargetX = GameEngine.cameraX;
            GameEngine.cameraTargetY = GameEngine.cameraY;
            GameEngine.eventStep = 1;
            GameEngine.countdown = 20;
            GameEngine.actorCommand[0] = -1;
            GameEngine.pendingCommand = 0;
            break;
          case 1:
            if (GameEngine.actionPlaying[0])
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
              GameEngine.eventStep = 2;
              GameEngine.gameActive = true;
              startScene(70, 0);
              GameEngine.cameraTargetX = GameEngine.cameraX;
              GameEngine.cameraTargetY = GameEngine.cameraY;
              GameEngine.eventStep = 2;
              GameEngine.actionTicks = 0;
            }
            GameEngine.actorCommand[0] = -1;
            GameEngine.pendingCommand = 0;
            break;
          case 2:
            GameEngine.actionTicks++;
            GameEngine.inputReady = true;
            if (GameEngine.actionTicks >= 10)
            {
              if (updateScene(0, 0))
              {
                GameEngine.cameraTargetX = GameEngine.cameraX;
                GameEngine.cameraTargetY = GameEngine.cameraY;
                GameEngine.pendingCommand = 0;
                restartLevel();
              }
            }
            else
            {
              GameEngine.inputReady = false;
              GameEngine.actorCommand[0] = -1;
              GameEngine.pendingCommand = 0;
            }
            break;
        }
        break;
    }
  }

  private static void enterTileState(int block, int objectIndex) {
    // While events 28 or 29 run in the event state, no tile can replace them.
    if (GameEngine.gameState == STATE_EVENT
        && (GameEngine.eventType == 28 || GameEngine.eventType == 29)) {
      return;
    }

    if (GameEngine.objectTypes[block][objectIndex] == 8 && !hintsOn) {
      return;
    }

    if (GameEngine.objectState[block][objectIndex] < 1) {
      if (GameEngine.gameState != STATE_EVENT
          || GameEngine.eventType != GameEngine.objectTypes[block][objectIndex]) {
        GameEngine.eventStep = 0;
        GameEngine.actionTicks = 0;
        GameEngine.cameraTargetX = GameEngine.cameraX;
        GameEngine.cameraTargetY = GameEngine.cameraY;
      }

      GameEngine.objectState[block][objectIndex] = (byte) (GameEngine.objectState[block][objectIndex] + 1);
      if (GameEngine.objectState[block][objectIndex] > 100) {
        GameEngine.objectState[block][objectIndex] = 100;
      }

      setScreen(STATE_EVENT);
      GameEngine.eventType = GameEngine.objectTypes[block][objectIndex];
      nextState = GameEngine.cellSprites[block][objectIndex].length > 0
          ? GameEngine.cellSprites[block][objectIndex][0]
          : 0;
    }
  }

  private static void startEvent(int state)
  {
    if (GameEngine.gameState == STATE_EVENT
        && (GameEngine.eventType == 28 || GameEngine.eventType == 29))
    {
      return;
    }
    // Asking for the state that is already active keeps its eventStep and actionTicks, so its
    // sequence continues.
    if (GameEngine.gameState != STATE_EVENT || GameEngine.eventType != state)
    {
      GameEngine.eventStep = 0;
      GameEngine.actionTicks = 0;
    }
    GameEngine.eventType = state;
    setScreen(STATE_EVENT);
    GameEngine.cameraTargetX = GameEngine.cameraX;
    GameEngine.cameraTargetY = GameEngine.cameraY;
  }

  private static void endCutscene()
  {
    // Only event 30 in the event state ends this way. Otherwise nothing happens.
    if (GameEngine.gameState == STATE_EVENT && GameEngine.eventType == 30)
    {
      GameEngine.gameActive = false;
      GameEngine.cutsceneActive = false;
      setScreen(STATE_PLAY);
      GameEngine.actorCommand[0] = -1;
    }
  }

    private static boolean attackUnit(int attacker, int target) {
        byte attackerKind = spriteKind[attacker];
        byte move = actorMove[attacker];
        if (target == 0) {
            // While the shield sign is active, hits on unit 0 are ignored completely,
            // including energy drain.
            if (signActive[shieldSign]) {
                return true;
            }

            if (unitState[target] == 14 && spriteX[target] > spriteX[attacker]
                    || unitState[target] == 15 && spriteX[target] < spriteX[attacker]) {
                // A blocked hit costs a fixed blockCost of energy, but only when the scaled
                // damage would be nonzero. Zero-damage frames leave the stock untouched.
                if (damageFactor * damageTable[attackerKind][move] / 100 > 0) {
                    drainEnergy(blockCost);
                }
                if (energy == 0)
                    energyFlash = true;
            }

            // A block facing the attacker absorbs the hit while energy remains
            if (energy != 0 && (unitState[target] == 14 && spriteX[target] > spriteX[attacker]
                    || unitState[target] == 15 && spriteX[target] < spriteX[attacker]))
                return true;
            unitHealth[target] -= (damageFactor * damageTable[attackerKind][move] / 100);

            // The subtraction has already run, so a zero-damage move reaches here with health
            // unchanged and skips every hit reaction.
            if (damageFactor * damageTable[attackerKind][move] / 100 == 0)
                return true;
            if (unitHealth[target] <= 0) {
                unitHealth[target] = 0;
                setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 4 : 5);
                return true;
            }
            if (unitState[target] == 30 || unitState[target] == 31 || unitState[target] == 28
                    || unitState[target] == 29) {
                setSpriteState(target, (unitState[attacker] & 1) != 0 ? (byte) 10 : 11);
                return true;
            }
            if (unitState[target] == 20 || unitState[target] == 21) {
                actorCommand[target] = 4;
                return true;
            }
            setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 8 : 9);
            return true;
        }

        if (attacker == 0) {
            boolean fireHit = false;
            // Each of the four sign rows has 10 move entries. The attacker's move is checked
            // against every row in each pass.
            for (int x = 0; x < 10; ++x) {
                if (move == signMoves[pushSign][x]) {
                    actorCountdown[target] = 10;
                    actorFrozen[target] = false;
                    removeEffect((byte) 10, spriteX[target], spriteY[target]);
                    if (spriteX[attacker] > spriteX[target]) {
                        actionPlaying[target] = false;
                        // actorCountdown was just set to 10, so the knockback is 4 * tileWidth / 10.
                        // For example, tileWidth 25 gives a speed of 10 away from the attacker.
                        spriteVelX[target] = -4 * tileWidth / actorCountdown[target];
                        unitState[target] = 11;
                    } else {
                        actionPlaying[target] = false;
                        spriteVelX[target] = 4 * tileWidth / actorCountdown[target];
                        unitState[target] = 10;
                    }
                    actorCommand[target] = -1;
                    return true;
                }
                if (move == signMoves[freezeSign][x]) {
                    // This reads freezeDurations with the freeze sign's level, so
                    // signLevels[freezeSign] must stay within 0 to 4.
                    actorCountdown[target] = freezeDurations[signLevels[freezeSign]];
                    removeEffect((byte) 10, spriteX[target], spriteY[target]);
                    addEffect((byte) 10, spriteX[target], spriteY[target], 30);
                    actorFrozen[target] = true;
                    return true;
                }
                if (move == signMoves[fireSign][x]) {
                    addEffectAt((byte) 11, spriteX[target], spriteY[target]);
                    fireHit = true;
                    // A fire-sign match does not return. The loop goes on so the hit takes the
                    // normal damage path below with fireDefense.
                    continue;
                }
                if (move == signMoves[shieldSign][x])
                    return true;
            }
            if (unitState[target] == 4 || unitState[target] == 5)
                return true;
            actorFrozen[target] = false;
            removeEffect((byte) 10, spriteX[target], spriteY[target]);
            if (fireHit)
                unitHealth[target] -= ((attackFactor * Math.max(0,
                        ((100 - fireDefense[spriteKind[target]])) * damageTable[attackerKind][move] / 100))
                        / 100);
            else
                unitHealth[target] -= ((attackFactor * Math.max(0, ((100 - ((currentStance == 0) ? stance0Defense
                        : stance1Defense)[spriteKind[target]]))
                        * damageTable[attackerKind][move] / 100))
                        / 100);
            addEffectAt((spriteX[attacker] < spriteX[target]) ? (byte) 1 : 0, spriteX[attacker],
                    spriteY[attacker]);
            if (unitHealth[target] <= 0) {
                unitHealth[target] = 0;
                if (hardMode) {
                    ++killCount;
                    // In hard mode loadedLevel is expected in 100 to 103, since killPoints has
                    // only four entries.
                    arenaScore += killPoints[loadedLevel - 100];
                }
                setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 4 : 5);
            } else if (move == 4 || move == 8 || move == 25)
                setSpriteState(target, (byte) 11);
            else if (move == 5 || move == 9 || move == 24)
                setSpriteState(target, (byte) 10);
            else
                setSpriteState(target, (unitState[target] & 1) == 0 ? (byte) 8 : 9);
            return true;
        }

        return false;
    }

    private static void addSignEffects(int unit) {
        byte move = actorMove[unit];

        if (unit == 0) {
            for (int x = 0; x < 10; ++x) {
                if (move == signMoves[pushSign][x])
                    addEffectAt((unitState[unit] & 1) == 0 ? (byte) 8 : 9, spriteX[unit], spriteY[unit]);
                else if (move == signMoves[freezeSign][x])
                    addEffectAt((unitState[unit] & 1) == 0 ? (byte) 6 : 7, spriteX[unit], spriteY[unit]);
                else if (move == signMoves[fireSign][x]) {
                    addEffectAt((unitState[unit] & 1) == 0 ? (byte) 2 : 3, spriteX[unit], spriteY[unit]);
                    addEffectAt((unitState[unit] & 1) == 0 ? (byte) 4 : 5, spriteX[unit], spriteY[unit]);
                } else if (move == signMoves[shieldSign][x]) {
                    signActive[shieldSign] = true;
                    actorCountdown[unit] = shieldDurations[signLevels[shieldSign]];
                    addEffect((byte) 12, spriteX[unit], spriteY[unit], actorCountdown[unit]);
                }
            }
        }
    }

    private static boolean advanceUnitState(int m) {
        boolean result = false;

        if (spriteKind[m] == 0) {
            if (unitState[m] == 33 || unitState[m] == 47) {
                unitState[m] = 29;
                // Take-off states turn into jumps here. Horizontal speed scales jumpSpeedX by
                // speedFactor as a percentage, and vertical speed takes jumpSpeedY as it is.
                spriteVelX[m] = speedFactor * jumpSpeedX[spriteKind[m]] / 100;
                spriteVelY[m] = jumpSpeedY[spriteKind[m]];
                result = true;
            } else if (unitState[m] == 32 || unitState[m] == 46) {
                unitState[m] = 28;
                spriteVelX[m] = -speedFactor * jumpSpeedX[spriteKind[m]] / 100;
                spriteVelY[m] = jumpSpeedY[spriteKind[m]];
                result = true;
            } else if (unitState[m] == 26 || unitState[m] == 27) {
                unitState[m] = ((unitState[m] & 1) == 0 ? (byte) 0 : 1);
                result = true;
            } else if (unitState[m] == 5) {
                unitState[m] = 7;
                startEvent(28);
                updateEvent();
                result = true;
            } else if (unitState[m] == 4) {
                unitState[m] = 6;
                startEvent(28);
                updateEvent();
                result = true;
            } else if (unitState[m] == 13) {
                actorAnimTime[m] = 0;
                // Damage is applied once the animation reaches the attack frame listed for this
                // kind and frame. A followUpAnims entry of -1 ends the combo.
                if (actorAnim[m] == strikeAnims[spriteKind[m]][actorMove[m]]) {
                    applyHitDamage(m);
                    if (followUpAnims[spriteKind[m]][actorMove[m]] != -1)
                        setSpriteState(m, unitState[m]);
                    else {
                        unitState[m] = 1;
                        if (spriteVelY[m] > 0)
                            unitState[m] = 29;
                        else if (spriteVelY[m] < 0)
                            unitState[m] = 31;
                        actorCommand[m] = -1;
                    }
                } else if (actorCommand[m] < 1 || actorCommand[m] > 4 || comboCancelled[m]
                        || comboLinks[actorMove[m]][actorCommand[m]] == -1) {
                    comboCancelled[m] = false;
                    unitState[m] = 1;
                    if (spriteVelY[m] > 0)
                        unitState[m] = 29;
                    else if (spriteVelY[m] < 0)
                        unitState[m] = 31;
                    actorCommand[m] = -1;
                } else {
                    moveActor(m, true);
                    if (unitState[m] == 1 && actorCommand[m] >= 0) {
                        // A buffered input, where actorCommand is at least 0, chains the next move
                        // and is then cleared, along with the pending key code.
                        setActorState(m, (byte) 13, comboLinks[actorMove[m]][actorCommand[m]]);
                        actorCommand[m] = -1;
                        pendingCommand = 0;
                    }
                }
                result = true;
            } else if (unitState[m] == 12) {
                actorAnimTime[m] = 0;
                if (actorAnim[m] == strikeAnims[spriteKind[m]][actorMove[m]]) {
                    applyHitDamage(m);
                    if (followUpAnims[spriteKind[m]][actorMove[m]] != -1)
                        setSpriteState(m, unitState[m]);
                    else {
                        unitState[m] = 0;
                        if (spriteVelY[m] > 0)
                            unitState[m] = 28;
                        else if (spriteVelY[m] < 0)
                            unitState[m] = 30;
                        actorCommand[m] = -1;
                    }
                } else if (actorCommand[m] < 1 || actorCommand[m] > 4 || comboCancelled[m]
                        || comboLinks[actorMove[m]][actorCommand[m]] == -1) {
                    comboCancelled[m] = false;
                    unitState[m] = 0;
                    if (spriteVelY[m] > 0)
                        unitState[m] = 28;
                    else if (spriteVelY[m] < 0)
                        unitState[m] = 30;
                    actorCommand[m] = -1;
                } else {
                    moveActor(m, true);
                    if (unitState[m] == 0 && actorCommand[m] >= 0) {
                        unitState[m] = 12;
                        setActorState(m, (byte) 12, comboLinks[actorMove[m]][actorCommand[m]]);
                        actorCommand[m] = -1;
                        pendingCommand = 0;
                    }
                }
                result = true;
            }
        }
        return result;
    }

    private static void paintHud(Graphics g) {
        if (GameCanvas.state == 0 || gameActive)
            return;

        byte choice = comboHint;
        if (unitState[0] == 12 || unitState[0] == 13) {
            // Combo hints depend on which of comboLinks columns 1, 2 and 4 lead on from the current
            // frame. Three-way and two-way combinations are tested first.
            if (comboLinks[actorMove[0]][4] != -1 && comboLinks[actorMove[0]][2] != -1
                    && comboLinks[actorMove[0]][1] != -1)
                choice = 27;
            else if (comboLinks[actorMove[0]][4] != -1 && comboLinks[actorMove[0]][2] != -1)
                choice = 9;
            else if (comboLinks[actorMove[0]][1] != -1 && comboLinks[actorMove[0]][2] != -1)
                choice = 10;
            else if (comboLinks[actorMove[0]][1] != -1 && comboLinks[actorMove[0]][4] != -1)
                choice = 11;
            else if (comboLinks[actorMove[0]][1] != -1)
                choice = 14;
            else if (comboLinks[actorMove[0]][2] != -1)
                choice = 15;
            else if (comboLinks[actorMove[0]][4] != -1)
                choice = 13;
            if (choice >= 0 && ((actorMove[0] >= 0 && actorMove[0] <= 13)
                    || (actorMove[0] >= 44 && actorMove[0] <= 47)))
                drawFrame(sprites[7], choice, animFrame, screenWidth >> 1,
                        screenHeight, 0, g);
        }

        if (hardMode) {
            g.setColor(0, 0, 0);
            g.drawRect(21, barY - 1, barWidth + 1, 6);
            g.setColor(100, 0, 0);
            if (killCount >= killQuota)
                g.setColor(0, 100, 0);
            g.fillRect(22, barY, barWidth, 5);
            g.setColor(255, 100, 100);
            if (killCount >= killQuota)
                g.setColor(100, 255, 100);
            if (roundLength - roundTicks > 0)
                g.fillRect(22, barY, (roundLength - roundTicks) * barWidth / roundLength, 5);
        }

        if (comboHint >= 0)
            drawFrame(sprites[7], comboHint, animFrame, screenWidth >> 1,
                    screenHeight, 0, g);

        drawFrame(sprites[7], 0, animFrame, 0, 0, 0, g);

        g.setColor(245, 0, 0);
        // The bar is 102 pixels long at full health. maxHealth[kind] acts as the maximum, and it
        // must not be zero.
        g.drawLine(3, 3, 3 + 102 * unitHealth[0] / maxHealth[spriteKind[0]], 3);
        g.setColor(183, 0, 0);
        g.drawLine(3, 3 + 1, 3 + 102 * unitHealth[0] / maxHealth[spriteKind[0]],
                3 + 1);
        g.setColor(0, 192, 255);
        g.drawLine(3, 3 + 4, 3 + 102 * energy / energyCapacity, 3 + 4);
        g.setColor(0, 134, 178);
        g.drawLine(3, 3 + 5, 3 + 102 * energy / energyCapacity, 3 + 5);
        g.setClip(3, 3, 102 * unitHealth[0] / maxHealth[spriteKind[0]], 6);
        g.drawImage(playerHealthBarImage, 3, 3, 0);
        g.setClip(3, 3 + 4, 102 * energy / energyCapacity, 6);
        g.drawImage(energyBarImage, 3, 3 + 4, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (energyFlash) {
            g.setColor(255, 255, 0);
            g.fillRect(3, 3 + 4, 102 + 1, 2);
            energyFlash = false;
        }
        drawFrame(sprites[7], 18, animFrame, 0, 0, 0, g);
        drawFrame(sprites[7], (alarmOn) ? 17 : 16, animFrame, 0, 0, 0, g);
        drawFrame(sprites[7], 1, animFrame, 0, screenHeight, 0, g);
        drawFrame(sprites[7], 2 + currentStance, animFrame, 0, screenHeight, 0, g);
        drawFrame(sprites[7], 4 + selectedSign, animFrame, 0, screenHeight, 0, g);
        drawFrame(sprites[7], 8, animFrame, screenWidth, screenHeight, 0, g);
        comboHint = -1;
        if (hardMode) {
            TextManager.drawString(arenaScore + "", 20, (20 - TextManager.lineHeights[0]) / 2, 0, -1, g, 1);
            TextManager.drawString(killCount + "", screenWidth - 2, (20 - TextManager.lineHeights[0]) / 2, 0, -1, g, 8);
        }
    }

    // Only pickups within one view of the player are handled
    private static void collectPickupInView(int m) {
        int dx = pickupX[m] - spriteX[0];
        int dy = pickupY[m] - spriteY[0];
        if (dx < viewWidth && dx > -viewWidth && dy > (-viewHeight)
                && dy < viewHeight) {
            collectPickup(m);
        }
    }

    private static void handleInput() {
        int delta = 0;
        int panel = 0;
        if (gameState == 5) {
            if (pendingCommand == 304 || pendingCommand == 299) {
                attackFactor = 100;
                speedFactor = 100;
                damageFactor = 100;
                checkComboType(bonusChoices[selectedBonus]);
                cardSlots[0] = 0;
                cardSlots[1] = 0;
                cardSlots[2] = 0;
                setScreen(6);
                pendingCommand = 0;
                return;
            }

            if (pendingCommand == 301) {
                // The cursor moves only when isEntryVisible allows it. Otherwise the view scrolls by
                // scrollStep. selectedBonus is clamped to the bounds of bonusChoices.
                if (isEntryVisible(selectedBonus + 2, 0)) {
                    ++selectedBonus;
                    if (selectedBonus >= bonusChoices.length)
                        selectedBonus = (byte) (bonusChoices.length - 1);
                    cursorCol = selectedBonus;
                    pendingCommand = 0;
                    return;
                }
                delta = -scrollStep;
                panel = 0;
            } else {
                if (pendingCommand != 300)
                    return;
                if (isEntryVisible(selectedBonus, 0)) {
                    --selectedBonus;
                    if (selectedBonus < 0)
                        selectedBonus = 0;
                    cursorCol = selectedBonus;
                    pendingCommand = 0;
                    return;
                }
                delta = scrollStep;
                panel = 0;
            }
        } else if (gameState == 6) {
            if (pendingCommand == 304 || pendingCommand == 299) {
                if (upgradeChoice >= 0) {
                    // An upgrade level goes no higher than 4, which matches the 5 entries in
                    // freezeDurations and shieldDurations.
                    if (signLevels[upgradeChoice] <= 3) {
                        ++signLevels[upgradeChoice];
                        upgradeChoice = -1;
                    }
                } else {
                    setScreen((levelIndex == 2 || levelIndex == 4 || levelIndex == 5) ? 12 : 9);
                }
                pendingCommand = 0;
                return;
            }

            if (pendingCommand == 301) {
                if (upgradeChoice >= 0) {
                    ++upgradeChoice;
                    if (upgradeChoice >= 4)
                        upgradeChoice = 0;
                    pendingCommand = 0;
                    return;
                }
                return;
            } else {
                if (pendingCommand != 300) {
                    return;
                }

                if (upgradeChoice < 0)
                    return;
                --upgradeChoice;
                if (upgradeChoice < 0)
                    upgradeChoice = 3;
                pendingCommand = 0;
                return;
            }
        } else if (gameState == 10) {
            if (pendingCommand == 304 || pendingCommand == 299) {
                ++pageIndex;
                cursorCol = 0;
                scrollOffset = 0;
                if (pageIndex >= pageTexts[pageGroup].length)
                    enterStage(hardMode ? 100 : 0);
                pendingCommand = 0;
                return;
            }

            if (pendingCommand == 300) {
                delta = scrollStep;
                panel = 1;
            } else {
                if (pendingCommand != 301) {
                    return;
                }

                delta = -scrollStep;
                panel = 1;
            }
        } else if (gameState == 3) {
            if (pendingCommand == 304 || pendingCommand == 299) {
                ++pageIndex;
                cursorCol = 0;
                scrollOffset = 0;
                if (pageIndex >= pageTexts[pageGroup].length)
                    setScreen(hardMode ? 9 : 5);
                pendingCommand = 0;
                return;
            }

            if (pendingCommand == 300) {
                delta = scrollStep;
                panel = 1;
            } else {
                if (pendingCommand != 301) {
                    return;
                }

                delta = -scrollStep;
                panel = 1;
            }
        } else if (gameState == 4) {
            if (pendingCommand == 304 || pendingCommand == 299) {
                ++pageIndex;
                cursorCol = 0;
                scrollOffset = 0;
                if (pageIndex >= pageTexts[pageGroup].length)
                    if (singleStageRun == 0)
                        enterStage(levelIndex + 1);
                    else
                        finishGame();
                pendingCommand = 0;
                return;
            }

            if (pendingCommand == 300) {
                delta = scrollStep;
                panel = 1;
            } else {
                if (pendingCommand != 301) {
                    return;
                }

                delta = -scrollStep;
                panel = 1;
            }
        } else if (gameState == 11) {
            if (pendingCommand == 304 || pendingCommand == 299) {
                ++pageIndex;
                cursorCol = 0;
                scrollOffset = 0;
                if (pageIndex >= pageTexts[pageGroup].length)
                    finishGame();
                pendingCommand = 0;
                return;
            }

            if (pendingCommand == 300) {
                delta = scrollStep;
                panel = 1;
            } else {
                if (pendingCommand != 301) {
                    return;
                }

                delta = -scrollStep;
                panel = 1;
            }
        } else {
            if (gameState != 12) {
                return;
            }

            if (pendingCommand == 304 || pendingCommand == 299) {
                ++pageIndex;
                cursorCol = 0;
                scrollOffset = 0;
                if (pageIndex >= pageTexts[pageGroup].length)
                    setScreen(9);
                pendingCommand = 0;
                return;
            }

            if (pendingCommand == 300) {
                delta = scrollStep;
                panel = 1;
            } else {
                if (pendingCommand != 301) {
                    return;
                }

                delta = -scrollStep;
                panel = 1;
            }
        }

        // States that did not return earlier scroll one of the two text panels here.
        adjustScroll(delta, panel);
    }

    /**
     * Returns true only when both the top and bottom edges of non-negative entry index in the
     * current pattern row lie within 0..panelHeight[panel] after the scroll offset scrollOffset is
     * applied. Index 0 is always refused, and an index that is missing or negative gives false.
     */
    private static boolean isEntryVisible(int index, int panel) {
        if (index == 0)
            return false;
        // The running edge starts 2 above the panel's text origin, matching the start used by
        // adjustScroll, so both methods measure the same layout.
        int edgeY = panelTextY[panel] - 2;
        boolean topVisible = false;
        boolean bottomVisible = false;
        for (int i = 0; i < pageTexts[pageGroup][pageIndex].length; i++) {
            if (pageTexts[pageGroup][pageIndex][i] >= 0) {
                // The top edge is tested before this entry's height is added and the bottom edge
                // after, so one pass over the row yields both edges.
                if (i == index && scrollOffset + edgeY - 2 >= 0
                        && scrollOffset + edgeY - 2 <= panelHeight[panel]) {
                    topVisible = true;
                }
                edgeY += TextManager.getTextHeight(pageTexts[pageGroup][pageIndex][i], 2);
                if (i == index && scrollOffset + edgeY >= 0
                        && scrollOffset + edgeY <= panelHeight[panel]) {
                    bottomVisible = true;
                }
                if (i == index) {
                    return topVisible && bottomVisible;
                }
            }
        }
        return false;
    }

    /**
     * Scrolls the current pattern row by delta, but only when its total measured height reaches the
     * panel's view height. scrollOffset stays in the range -(height - view)..0, so the row never
     * scrolls past either end.
     */
    private static void adjustScroll(int delta, int panel) {
        int contentHeight = panelTextY[panel] - 2;
        for (int i = 0; i < pageTexts[pageGroup][pageIndex].length; i++) {
            if (pageTexts[pageGroup][pageIndex][i] >= 0) {
                contentHeight += TextManager.getTextHeight(pageTexts[pageGroup][pageIndex][i], 2);
            }
        }
        // Content that fits in the view leaves scrollOffset unchanged, and delta is ignored.
        if (contentHeight < panelViewHeight[panel])
            return;
        scrollOffset += delta;
        if (scrollOffset > 0) {
            // Clamped at 0 so the start of the row never moves below its origin.
            scrollOffset = 0;
        } else if (scrollOffset < -contentHeight + panelViewHeight[panel]) {
            // Clamped so the end of the row stops at the view edge. For example, a height of 150 with
            // view 100 gives a lower limit of -50.
            scrollOffset = (short) (-contentHeight + panelViewHeight[panel]);
        }
    }

    public static void setScreen(int state) {
        if (state == -1 && state != gameState) {
            clearMapData();
        }
        gameState = state;

        if (gameState == 5) {
            selectedBonus = 0;
            int extraSlots = 1;
            int matches;
            if ((matches = cardSlots[0] + cardSlots[1] + cardSlots[2]) == 3) {
                extraSlots += 3;
            } else if (matches == 2) {
                extraSlots++;
            }
            // bonusChoices always ends with -1 as an end marker.
            bonusChoices = new byte[extraSlots];
            if (extraSlots == 4) {
                bonusChoices[0] = COMBO_ATTACK;
                bonusChoices[1] = COMBO_SPEED;
                bonusChoices[2] = COMBO_DAMAGE;
                bonusChoices[3] = -1;
            } else if (extraSlots == 2) {
                if (cardSlots[slotFirst] > 0 && cardSlots[slotThird] > 0) {
                    bonusChoices[0] = COMBO_ATTACK;
                } else if (cardSlots[slotFirst] > 0 && cardSlots[slotSecond] > 0) {
                    bonusChoices[0] = COMBO_SPEED;
                } else if (cardSlots[slotThird] > 0 && cardSlots[slotSecond] > 0) {
                    bonusChoices[0] = COMBO_DAMAGE;
                }
                bonusChoices[1] = -1;
            } else {
                bonusChoices[0] = -1;
            }

            if (extraSlots == 1) {
                pageGroup = 20;
            } else if (extraSlots == 4) {
                pageGroup = 24;
            } else if (bonusChoices[0] == COMBO_ATTACK) {
                pageGroup = 21;
            } else if (bonusChoices[0] == COMBO_SPEED) {
                pageGroup = 22;
            } else if (bonusChoices[0] == COMBO_DAMAGE) {
                pageGroup = 23;
            }
            pageIndex = 0;
            cursorCol = 0;
            scrollOffset = 0;
            if (levelIndex == 0) {
                setScreen(9);
            }
            inputReady = true;
        } else if (gameState == 6) {
            upgradeChoice = 0;
            inputReady = true;
        } else if (gameState == 10) {
            pageGroup = (short) (hardMode ? 77 : 25);
            pageIndex = 0;
            cursorCol = 0;
            scrollOffset = 0;
            if (pageTexts[pageGroup] == null) {
                enterStage(hardMode ? 100 : 0);
            }
            inputReady = true;
        } else if (gameState == 11) {
            if (hardMode) {
                pageGroup = (short) (arenaOutcome == 1 ? 81 : 80);
            } else {
                highestStage = 100;
                lastStage = 100;
                GameCanvas.saveGame();
                actionTicks = 0;
                pageGroup = 26;
            }
            pageIndex = 0;
            cursorCol = 0;
            scrollOffset = 0;
            if (pageTexts[pageGroup] == null) {
                finishGame();
            }
            inputReady = true;
        } else if (gameState == 3) {
            pageGroup = hardMode ? (short) 78 : (short) (27 + levelIndex);
            pageIndex = 0;
            cursorCol = 0;
            scrollOffset = 0;
            if (pageTexts[pageGroup] == null) {
                setScreen(hardMode ? 9 : 5);
            }
            inputReady = true;
        } else if (gameState == 4) {
            if (unitHealth[0] == 0 && !hardMode) {
                enterStage(levelIndex);
                return;
            }
            // Normal mode uses page group 39 + levelIndex. When that group is null, play moves on
            // to the next stage, or the game finishes if singleStageRun is set.
            pageGroup = hardMode ? (short) 79 : (short) (39 + levelIndex);
            pageIndex = 0;
            cursorCol = 0;
            scrollOffset = 0;
            // In hard mode, arena outcomes 1 (player down) and 3 (quota missed) skip to state 11.
            if (hardMode && (arenaOutcome == 1 || arenaOutcome == 3)) {
                setScreen(11);
            } else if (pageTexts[pageGroup] == null) {
                if (singleStageRun == 0) {
                    enterStage(levelIndex + 1);
                } else {
                    finishGame();
                }
            }
            inputReady = true;
        } else if (gameState == 12) {
            pageGroup = 74;
            pageIndex = 0;
            cursorCol = 0;
            scrollOffset = 0;
            if (pageTexts[pageGroup] == null) {
                setScreen(9);
            }
            inputReady = true;
        } else if (gameState == 8 || gameState == 7) {
            fadeProgress = 0;
            inMatch = true;
            cutsceneActive = false;
        } else if (gameState == STATE_PLAY) {
            if (!inMatch)
                return;
            inMatch = false;
        }
    }

    /**
     * Reads every table from the "cp" short array in one fixed order. Each read advances pos,
     * so adding, removing or reordering any read shifts every value after it.
     */
    private static void loadTables(MIDlet midlet) {
        kindCount = 5;
        strikeAnims = new byte[kindCount][];
        followUpAnims = new byte[kindCount][];
        moveFollowsAnim = new boolean[kindCount][];
        damageTable = new int[kindCount][];
        moveReachFront = new int[kindCount][];
        moveReachBack = new int[kindCount][];
        moveReachUp = new int[kindCount][];
        moveReachDown = new int[kindCount][];
        moveCooldowns = new int[kindCount][];
        maxHealth = new int[kindCount];
        kindSheets = new int[kindCount];
        stateAnims = new byte[kindCount][50];
        walkSpeedX = new int[kindCount];
        bodyY1 = new int[kindCount];
        jumpSpeedX = new int[kindCount];
        jumpSpeedY = new int[kindCount];
        stance0Defense = new int[kindCount];
        stance1Defense = new int[kindCount];
        fireDefense = new int[kindCount];
        hitboxTop = new int[kindCount];
        hitboxBottom = new int[kindCount];
        hitboxLeft = new int[kindCount];
        hitboxRight = new int[kindCount];
        kindSheets[0] = 1;
        kindSheets[1] = 2;
        kindSheets[2] = 3;
        kindSheets[4] = 5;
        short[] data = loadShortArray(midlet, "cp");
        int pos = 0;
        // Clears every layout entry first, because each kind's count may fill only part of its 50
        // entries.
        for (int r = 0; r < kindCount; r++) {
            for (int i = 0; i < 50; i++) {
                stateAnims[r][i] = 0;
            }
        }
        for (int r = 0; r < kindCount; r++) {
            // Each kind's layout starts with its own count. A count over 50 would overflow the
            // row.
            short count = data[pos++];
            for (int i = 0; i < count; i++) {
                stateAnims[r][i] = (byte) data[pos++];
            }
        }
        // entries 30 and 31 fall back to entries 0 and 1 when unset
        for (int r = 0; r < kindCount; r++) {
            if (stateAnims[r][30] <= 0) {
                stateAnims[r][30] = stateAnims[r][0];
            }
            if (stateAnims[r][31] <= 0) {
                stateAnims[r][31] = stateAnims[r][1];
            }
        }
        energyCapacity = data[pos++];
        energy = energyCapacity;
        energyRegen = data[pos++];
        jumpCost = data[pos++];
        blockCost = data[pos++];
        for (int r = 0; r < 4; r++) {
            for (int i = 0; i < 5; i++) {
                signCosts[r][i] = data[pos++];
            }
        }
        for (int r = 0; r < 5; r++) {
            freezeDurations[r] = data[pos++];
        }
        for (int r = 0; r < 5; r++) {
            shieldDurations[r] = data[pos++];
        }
        for (int r = 0; r < 4; r++) {
            for (int j = 0; j < 10; j++) {
                signMoves[r][j] = data[pos++];
            }
        }
        attackBonus = data[pos++];
        speedBonus = data[pos++];
        damageBonus = data[pos++];
        ++pos;
        ++pos;
        for (int r = 0; r < kindCount; r++) {
            maxHealth[r] = data[pos++];
            stance0Defense[r] = data[pos++];
            stance1Defense[r] = data[pos++];
            fireDefense[r] = data[pos++];
            // fixed-point (10 fraction bits), scaled to 75%
            hitboxTop[r] = 75 * (data[pos++] << 10) / 100;
            hitboxBottom[r] = 75 * (data[pos++] << 10) / 100;
            hitboxLeft[r] = 75 * (data[pos++] << 10) / 100;
            hitboxRight[r] = 75 * (data[pos++] << 10) / 100;
            walkSpeedX[r] = 75 * (data[pos++] << 10) / 100;
            bodyY1[r] = 75 * (data[pos++] << 10) / 100;
            jumpSpeedX[r] = 75 * (data[pos++] << 10) / 100;
            jumpSpeedY[r] = 75 * (data[pos++] << 10) / 100;
            short boxCount = data[pos++];
            int[] reachFront = new int[boxCount];
            int[] reachBack = new int[boxCount];
            int[] reachUp = new int[boxCount];
            int[] reachDown = new int[boxCount];
            for (int i = 0; i < boxCount; i++) {
                reachFront[i] = 75 * data[pos++] / 100;
                reachBack[i] = 75 * data[pos++] / 100;
                reachUp[i] = 75 * data[pos++] / 100;
                reachDown[i] = 75 * data[pos++] / 100;
            }
            short moveCount = data[pos++];
            damageTable[r] = new int[moveCount];
            strikeAnims[r] = new byte[moveCount];
            followUpAnims[r] = new byte[moveCount];
            moveReachFront[r] = new int[moveCount];
            moveReachBack[r] = new int[moveCount];
            moveReachUp[r] = new int[moveCount];
            moveReachDown[r] = new int[moveCount];
            moveCooldowns[r] = new int[moveCount];
            moveFollowsAnim[r] = new boolean[moveCount];
            for (int i = 0; i < moveCount; i++) {
                damageTable[r][i] = data[pos++];
                strikeAnims[r][i] = (byte) data[pos++];
                followUpAnims[r][i] = (byte) data[pos++];
                // Each move refers by index to one of its kind's boxes, so the index must be
                // below boxCount.
                short box = data[pos++];
                moveReachFront[r][i] = reachFront[box];
                moveReachBack[r][i] = reachBack[box];
                moveReachUp[r][i] = reachUp[box];
                moveReachDown[r][i] = reachDown[box];
                moveCooldowns[r][i] = data[pos++];
                moveFollowsAnim[r][i] = true;
            }
        }
        // Moves 22 and 23 of kind 0 are the only ones turned off after loading.
        moveFollowsAnim[0][22] = false;
        moveFollowsAnim[0][23] = false;
        effectTypeCount = data[pos++];

        actorTypes = new byte[effectTypeCount];
        effectAnims = new byte[effectTypeCount];
        effectLoops = new boolean[effectTypeCount];
        effectExpires = new boolean[effectTypeCount];
        effectBehindActors = new boolean[effectTypeCount];
        for (int i = 0; i < effectTypeCount; i++) {
            actorTypes[i] = (byte) data[pos++];
            effectAnims[i] = (byte) data[pos++];
            effectLoops[i] = data[pos++] != 0;
            effectExpires[i] = data[pos++] != 0;
            effectBehindActors[i] = data[pos++] != 0;
        }
        itemCount = data[pos++];
        itemTypes = new byte[itemCount];
        itemX = new int[itemCount];
        itemY = new int[itemCount];
        itemAnimTime = new byte[itemCount];
        itemTimers = new int[itemCount];
        short patternCount = data[pos++];
        pageTexts = new short[patternCount][][];
        for (int i = 0; i < patternCount; i++) {
            short rows = data[pos++];
            if (rows == -1) {
                pageTexts[i] = null;
            } else if (rows == 0) {
                pageTexts[i] = new short[1][1];
                pageTexts[i][0][0] = data[pos++];
            } else {
                short cols = data[pos++];
                pageTexts[i] = new short[rows][cols];
                for (int r = 0; r < rows; r++) {
                    for (int j = 0; j < cols; j++) {
                        pageTexts[i][r][j] = data[pos++];
                    }
                }
            }
        }

        pickupKindCount = 4;

        // pickupKindValues has kindCount entries but is filled only up to pickupKindCount, so entry 4 stays
        // 0.
        pickupKindValues = new int[kindCount];
        pickupSheets = new int[pickupKindCount];
        pickupAnims = new byte[pickupKindCount][10];
        for (int j = 0; j < pickupKindCount; j++) {
            pickupKindValues[j] = 10;
            pickupSheets[j] = 0;
            pickupAnims[j][0] = 9;
            pickupAnims[j][1] = 9;
            pickupAnims[j][2] = 9;
        }
        pickupSheets[0] = 8;
        pickupAnims[0][0] = 16;
        pickupAnims[0][1] = 16;
        pickupAnims[0][2] = 16;
        pickupSheets[1] = 8;
        pickupAnims[1][0] = 17;
        pickupAnims[1][1] = 17;
        pickupAnims[1][2] = 17;
        pickupSheets[2] = 8;
        pickupAnims[2][0] = 18;
        pickupAnims[2][1] = 18;
        pickupAnims[2][2] = 18;
        // The grid has one row per move of kind 0, so fillComboLinks needs at least 14 moves
        // (rows up to 13).
        comboLinks = new byte[damageTable[0].length][10];
        fillComboLinks();
    }

    private static void fillComboLinks() {
        for (int j = 0; j < damageTable[0].length; j++) {
            for (int i = 0; i < 10; i++) {
                comboLinks[j][i] = -1;
            }
        }
        comboLinks[0][1] = 8;
        comboLinks[0][4] = 2;
        comboLinks[2][1] = 4;
        comboLinks[2][2] = 6;
        comboLinks[4][1] = 8;
        comboLinks[4][2] = 44;
        comboLinks[4][4] = 2;
        comboLinks[6][1] = 8;
        comboLinks[6][2] = 44;
        comboLinks[6][4] = 2;
        comboLinks[8][2] = 10;
        comboLinks[8][4] = 12;
        comboLinks[10][1] = 8;
        comboLinks[10][2] = 46;
        comboLinks[10][4] = 2;
        comboLinks[12][1] = 8;
        comboLinks[12][2] = 46;
        comboLinks[12][4] = 2;

        comboLinks[1][2] = 9;
        comboLinks[1][4] = 3;
        comboLinks[3][1] = 7;
        comboLinks[3][2] = 5;
        comboLinks[5][1] = 45;
        comboLinks[5][2] = 9;
        comboLinks[5][4] = 3;
        comboLinks[7][1] = 45;
        comboLinks[7][2] = 9;
        comboLinks[7][4] = 3;
        comboLinks[9][1] = 11;
        comboLinks[9][4] = 13;
        comboLinks[11][1] = 47;
        comboLinks[11][2] = 9;
        comboLinks[11][4] = 3;
        comboLinks[13][1] = 47;
        comboLinks[13][2] = 9;
        comboLinks[13][4] = 3;
    }

    private static void restrictComboLinks(int restrictionLevel) {
        fillComboLinks();
        if (restrictionLevel < 5) {
            comboLinks[4][1] = -1;
            comboLinks[4][4] = -1;
            comboLinks[6][1] = -1;
            comboLinks[6][4] = -1;
            comboLinks[10][1] = -1;
            comboLinks[10][4] = -1;
            comboLinks[12][1] = -1;
            comboLinks[12][4] = -1;
            comboLinks[5][2] = -1;
            comboLinks[5][4] = -1;
            comboLinks[7][2] = -1;
            comboLinks[7][4] = -1;
            comboLinks[11][2] = -1;
            comboLinks[11][4] = -1;
            comboLinks[13][2] = -1;
            comboLinks[13][4] = -1;

            if (restrictionLevel < 4) {
                comboLinks[4][2] = -1;
                comboLinks[6][2] = -1;
                comboLinks[10][2] = -1;
                comboLinks[12][2] = -1;

                comboLinks[5][1] = -1;
                comboLinks[7][1] = -1;
                comboLinks[11][1] = -1;
                comboLinks[13][1] = -1;

                if (restrictionLevel < 2) {
                    comboLinks[2][1] = -1;
                    comboLinks[2][2] = -1;
                    comboLinks[8][2] = -1;
                    comboLinks[8][4] = -1;

                    comboLinks[3][1] = -1;
                    comboLinks[3][2] = -1;
                    comboLinks[9][1] = -1;
                    comboLinks[9][4] = -1;
                }
            }
        }
    }

    private static void triggerAlarm(int actorIndex) {
        if (unitState[actorIndex] == 6 || unitState[actorIndex] == 7 || unitHealth[actorIndex] == 0)
            return;
        alarmTimer = 15;
        alarmOn = true;
        GameCanvas.vibrate();
    }

    /**
     * Advances the counter once per call. Every respawnInterval ticks it spawns enemies from the spawn
     * cells, so respawnInterval must not be 0 or the modulo throws.
     */
    private static void tick() {
        roundTicks++;
        if (roundTicks % respawnInterval == 0) {
            for (int i = 0; i < areaCount; i++) {
                for (int j = 0; j < cellTypes[i].length; j++) {
                    if (cellTypes[i][j] > 1 && cellTypes[i][j] < 100) {
                        byte enemyType = (byte) (cellTypes[i][j] / 10);
                        // reuse the first free actor slot, slot 0 excluded
                        for (int k = 0; k < actorCount; k++) {
                            if (k != 0 && unitHealth[k] == 0) {
                                entityAnimA[k] = entityAnimB[k] = 0;
                                spriteKind[k] = enemyType;
                                unitState[k] = 0;
                                placeActor(k, i, cellX[i][j], cellY[i][j]);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // When the counter passes roundLength the round ends. Outcome 2 is chosen when killCount reached
        // killQuota, outcome 3 otherwise.
        if (roundTicks > roundLength) {
            arenaOutcome = (byte) (killCount >= killQuota ? 2 : 3);
            startEvent(6);
        }
    }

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
        if (clipMode != 1 && clipMode != 2
                || frameX + (sheet.frameMinX[frameId] - screenWidth) <= 0
                        && frameX + sheet.frameMaxX[frameId] >= 0
                        && frameY + (sheet.frameMinY[frameId] - screenHeight) <= 0
                        && frameY + sheet.frameMaxY[frameId] >= 0) {
            int partCount = sheet.partImages[frameId].length;
            for (int i = 0; i < partCount; i++) {
                final short part = sheet.partImages[frameId][i];
                final int partX = x + sheet.partX[frameId][i] + offsetX;
                final int partY = y + sheet.partY[frameId][i] + offsetY;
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
