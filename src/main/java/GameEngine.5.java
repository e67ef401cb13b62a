import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine
{
    public static BPGameMIDlet midlet;

    // Game State
    public static final Random random = new Random();
    public static int screenWidth = 128;
    public static int screenHeight = viewHeight;
    public static int comboLevel;
    public static int animFrame;
    public static int frameTimer = 0;

    // View / 주방 레이아웃
    public static int cellWidth = viewWidth / 10;
    public static int baseSize = 128;
    public static SpriteSheet[] sprites;
    public static byte[] pixelData;
    public static int hoverIndex;
    public static int currentUnit;
    public static int commandArg = 0;
    public static final int farLeftX = -2 * viewWidth / 3;
    public static final int leftEdge = -viewWidth / 3;
    public static final int farTopY = -(viewWidth >> 1);
    public static final int halfOffsetB = -(viewWidth >> 1);
    public static boolean dirty = false;
    public static int fadeProgress = 0;

    // 캐릭터 풀
    public static int pendingIndex;
    public static int lives = 3;
    public static int bonusCount = 0;
    public static int levelIndex = 0;
    public static int stageCount2 = 13;

    public static boolean hardMode = false;
    public static int     levelIndex2 = 0;
    public static byte    phase = 0;
    public static int     energyMax = 0;
    public static int     energyUsed = 0;
    public static int     elapsed = 0;
    public static int     hitThreshold = 0;
    public static int     limitHeight = 0;
    public static short     cachedSpeed = 0;
    public static int     bonusTimer = 0;

    // 랭킹
    public static byte highScoreCount = 6;
    public static StringBuffer[] labels;
    public static int[] playerScores;
    public static int insertSlot = 0;

    public static int[] spriteClass;
    public static int[] defenseTableA, defenseTableB, defenseTableC;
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
    public static int[] patternIds;
    public static byte[][] patternRows;
    public static int[] kindTable;
    public static short[] unitHealth;
    public static byte[] actorTimer;

    // 커맨드 바
    public static int actionTicks = 0;
    public static int itemCount;
    public static byte[] itemTypes;
    public static int[] itemX;
    public static int[] bonusPoints;
    public static byte[] flagBytes;
    public static int[] actorDelays;
    public static byte[] actorTypes;
    public static byte[] actorKinds;
    public static boolean[] activeFlags;
    public static boolean[] actorFacingLeft;
    public static boolean[] actorFrozen;

    public static short attackFactor = 100;
    public static short attackFactor2 = 100;
    public static short damageFactor = 100;
    public static short bonusA = 0;
    public static short bonusB = 0;
    public static short bonusC = 0;

    // Sound
    public static boolean musicOn =true;

    // Game progress
    public static byte highestStage = -1;
    public static byte lastStage    = -1;

    // Per-stage saved data
    public static byte[] stageFaces      = new byte[12];
    public static byte[] stageVariants   = new byte[12];
    public static byte[][] stageRgb      = new byte[12][3];
    public static byte[][] stageExtra    = new byte[12][4];

    public static byte bossPhase;

    // Active stage combo
    public static byte[] bonusSlots;
    public static byte[] cardSlots = new byte[3];
    public static byte[] lineCopy = new byte[3];
    public static byte   lastChoice = -1;

    // Health bar images (tiled)
    public static Image healthBarImage2;
    public static Image energyBarImage;

    // Map tiles
    public static byte[][] tileGrid;
    public static boolean[][] gridFlags = new boolean[20][100];

    // Card slot indices & costs
    public static byte slotFirst  = 0;
    public static byte slotSecond = 1;
    public static byte slotThird  = 2;
    public static byte weightA    = 1;
    public static byte weightB    = 2;
    public static byte weightC    = 4;
    public static byte KIND_E     = 5;
    public static byte KIND_D     = 3;
    public static byte KIND_F     = 6;
    public static byte emptyType         = 0;

    // Processing state
    public static boolean gameActive = false;
    public static byte currentFace;
    public static byte[] currentExtra    = new byte[4];
    public static byte currentVariant    = 0;

    public static short initialEnergy;
    public static short energyCapacity;

    // Inventory
    public static short[][] rankScores = new short[4][5];
    public static short[] healAmounts = new short[5];
    public static short[] pointsBonus = new short[5];

    public static short[][] itemCosts = new short[4][10];

    // Panel system
    public static boolean[] expandedFlags = new boolean[4];

    public static short[] panelX;
    public static short[] panelY;
    public static short[] panelWidth;
    public static short[] panelHeight;
    public static short[] sliderRightX;
    public static short[] panelViewHeight;
    public static short[] panelTextX;
    public static short[] panelScrollY;

    public static short pageGroup;
    public static short cursorRow;
    public static short cursorCol;
    public static short cursorTick;

    // Setup screen cell patterns
    public static short[][][] cellPatterns;

    // Game initialization
    public static void startNewGame()
    {
        hardMode       = true;
        levelIndex2    = 1;
        phase          = 0;

        bonusTimer     = 0;
        clearLineCopy();
    }

    public static void selectShape(int command)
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
        // Both panels start just right of the width of frame linkFrom[3] in sprite sheet 7, so
        // that sheet must already be loaded.
        panelX[0] = (short)(1 + sprites[7].frameWidths[GameCanvas.linkFrom[3]]);
        panelY[0] = (short)(baseSize - 40 + 2);
        panelWidth[0] = (short)screenWidth;
        panelHeight[0] = 36;
        sliderRightX[0] = (short)(screenWidth - panelX[0] - 1);
        panelViewHeight[0] = 32;
        panelTextX[0] = 0;
        panelScrollY[0] = 4;
        panelX[1] = (short)(1 + sprites[7].frameWidths[GameCanvas.linkFrom[3]]);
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
        TextRenderer.prepareText(73, 9 * screenWidth / 10, true);
        TextRenderer.prepareText(74, 9 * screenWidth / 10, true);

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
                                TextRenderer.prepareText(cellPatterns[group][row][cell], sliderRightX[0], true);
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

            stream.write(highScoreCount);

            for(int rank = 0; rank < highScoreCount; ++rank)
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
            highScoreCount = stream.readByte();
            labels = new StringBuffer[highScoreCount];
            playerScores = new int[highScoreCount];

            for(int rank = 0; rank < highScoreCount; ++rank)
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
                endGame();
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
    public static byte continueFlag = 0;

    public static void clearLineCopy()
    {
        continueFlag = 0;
        lineCopy[0] = 0;
        lineCopy[1] = 0;
        lineCopy[2] = 0;
        setScreen(10);
    }

    private static void finishSelection(int stage)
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

    private static void clearUnitHealth()
    {
        unitHealth[0] = 0;
        setScreen(7);
    }

    private static void endGame()
    {
        setScreen(-1);
        GameCanvas.currentSection = 12;

        // 하드 모드 점수가 랭킹에 들면 이름 입력 화면으로
        if (hardMode && bonusTimer > playerScores[highScoreCount - 1])
        {
            GameCanvas.currentSection = 17;
            GameCanvas.objectScrollOffset[GameCanvas.currentSection] = 0;
            GameCanvas.nameInput.delete(0, 100);
            GameCanvas.nameInput.append(GameCanvas.playerName.toString());
            GameCanvas.cursorPos = GameCanvas.nameInput.length();
            GameCanvas.maxNameLength = 6;
            insertSlot = highScoreCount;

            // The scan runs from the bottom up and keeps overwriting insertSlot, so it ends on the
            // highest rank the score beats.
            for (int i = highScoreCount - 1; i >= 0; i--)
            {
                if (bonusTimer > playerScores[i]) insertSlot = i;
            }
            // Entries below insertSlot shift down one place and the last one is dropped. The label
            // at insertSlot keeps its old text until the name entry replaces it.
            for (int i = highScoreCount - 1; i > insertSlot; i--) {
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
                // highestStage only ever increases. lastStage and the level clear are only updated
                // on a fresh entry, not on a resume.
                if (highestStage < face)
                {
                    highestStage = (byte)face;
                }

                lastStage = (byte)face;
                GameCanvas.clearLevel();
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

                // Hard-mode height limit grows by 5*15 = 75 per stage across levels, three stages
                // per level. For example, level 1 stage 1 gives (15+0)*15 = 225, and level 2 stage
                // 1 gives (15+5*3)*15 = 450.
                limitHeight = (15+5*((levelIndex2-1)*3+(phase-1)))*15;

                hitThreshold = 0;
                elapsed = 0;

                // Energy used grows by 2 per stage across levels, with three stages per level.
                // Level 1 stage 1 gives 4, and level 2 stage 2 gives 4+2*4 = 12.
                energyUsed = 4+2*((levelIndex2-1)*3+(phase-1));
                // Energy max drops by 15 per level but never goes below 15. Level 1 gives 75, and
                // levels 5 and above give 15.
                energyMax = Math.max(1, 5-1*(levelIndex2-1))*15;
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

            energyCapacity = initialEnergy;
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
        actorDelays = null;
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
}
