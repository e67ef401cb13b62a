/*
 * Runs a full-screen 128 by 128 pixel front end as a state machine held in the static field state:
 * 2 shows intro images, 3 runs loading steps, 4 runs a language switch, 0 shows a data-driven
 * menu, 1 hands input, updates and painting to GameEngine, and -1 stops. One thread, started by
 * the constructor, ticks about every 100 ms. The key callbacks only latch a press and a release,
 * and the thread turns them into action codes and then runs update and repaint. Menu screens are
 * sections kept in parallel arrays filled from the packed short resource "mu", and every menu
 * method indexes them by currentSection. Settings, the player name and GameEngine state are saved
 * to a record store, and music plays from numbered .ott resources.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost every field is static and shared by the game thread and the event callbacks. instance
 * points at the canvas the constructor built.
 */
public final class GameCanvas extends FullCanvas {

    /**
     * Screen state read by the game thread and by paint: 2 intro, 3 loading, 4 language switch, 0
     * menu, 1 game, -1 stopping.
     */
    public static int state;
    public static byte maxVolume; // MAKSYMALNA GLOSNOSC
    /**
     * volume runs from 0 to maxVolume, and 0 mutes the music. playSound sets the gain to 30 times
     * volume, so 5 gives 150.
     */
    public static byte volume; // AKTUALNA GLOSNOSC
    public static boolean vibrateEnabled; // WLACZENIE / WYLACZENIE WIBRACJI
    /**
     * Dots drawn after the loading text, one more per painted loading frame, cleared when the
     * sixth is added.
     */
    public static StringBuffer loadingDots;
    /**
     * Counts menu ticks only. Bit 2 of it blinks the name entry caret.
     */
    public static long tickCount;
    /**
     * In state 0 the menu is redrawn only when this is set, and paint clears it after drawing.
     */
    public static boolean needRepaint;
    /**
     * Recomputed by mapKeyCode on each key. It is true while the menu shows a section of type 4,
     * the name entry screen.
     */
    public static boolean textInputMode;
    /**
     * On scrolling sections, the pixels moved per tick. It grows by one per tick up to 16 while up
     * or down is held.
     */
    public static short scrollSpeed;
    public static boolean scrollUp;
    public static boolean scrollDown;
    /**
     * Ticks left before the next held-key move. A move happens when it is 0 or below.
     */
    public static int scrollDelay;
    /**
     * Text ids of the values shown after a setting's label: on, off, and the top volume.
     */
    public static short optionOnValue;
    public static short optionOffValue;
    public static short optionMaxValue;
    /**
     * Sprite groups. Each group lists sprite ids in GameEngine.sprites[7] with the x, y and anchor
     * of each sprite.
     */
    public static short spriteGroupCount;
    public static short[] spriteGroupSize;
    public static short[][] spriteIds;
    public static short[][] spriteX;
    public static short[][] spriteY;
    public static short[][] spriteAnchor;
    /**
     * Text boxes, one per block index: the box rectangle in pixels, the anchor flags used to draw
     * text in it, and the extra spacing added below each line.
     */
    public static short blockCount;
    public static short[] blockX;
    public static short[] blockY;
    public static short[] blockWidth;
    public static short[] blockHeight;
    public static short[] blockAnchors;
    public static short[] blockSpacing;
    /**
     * Soft key icon pairs. -1 means no icon on that side.
     */
    public static short softKeySetCount;
    public static short[] leftSoftKeyIcon;
    public static short[] rightSoftKeyIcon;
    /**
     * Number of menu sections. Every object* array below is indexed by section.
     */
    public static short sectionCount;
    /**
     * Section shown in state 0. setCurrentSection changes it and also resets scroll and marquee.
     */
    public static short currentSection;
    public static short marqueeOffset;
    public static short marqueeSpeed;
    /**
     * Section indices read from the menu data. Code refers to these sections by field rather than
     * by number.
     */
    public static short languageSwitchSection;
    public static short languageChoiceSection;
    public static short soundPromptSection;
    public static short mainMenuSection;
    public static short pauseMenuSection;
    public static short moreGamesSection;
    public static short exitMoreGamesSection;
    /**
     * Section type. 0 is a selectable list. Types 1 to 6 and 100 scroll by pixels instead, and 2,
     * 3, 4, 5, 6 and 100 get special drawing.
     */
    public static short[] objectType;
    /**
     * Read only when no game runs (gameState -1): 0 fills black, 1 fills a fixed colour, and 2
     * paints the GameEngine frame.
     */
    public static short[] objectBackground;
    public static short[] objectSpriteGroup;
    public static short[] objectBlockIndex;
    public static short[] objectSoftKeySet;
    /**
     * Vertical offset of the section's content, 0 or negative when it overflows, kept in range by
     * clampScroll.
     */
    public static short[] objectScrollOffset;
    /**
     * Summed height of the section's rows, filled by computeLayout.
     */
    public static short[] objectContentHeight;
    public static short[] objectSelection;
    /**
     * Action run by the back key. Opening a section from the main or pause menu overwrites it.
     */
    public static short[] objectBackAction;
    public static short[] objectOptionCount;
    /**
     * Per option, a text id and an action. Ids of 10000 and above are fixed rows drawn in font id
     * minus 10000. Actions 0 to 99 open that section, and 100 and above are commands for
     * handleAction and handleSpecialAction.
     */
    public static short[][] objectOptionIds;
    public static short[][] objectOptionActions;
    /**
     * Whether each option can be selected. List navigation skips options set to false.
     */
    public static boolean[][] optionEnabled;
    /**
     * Name saved with the settings. Name entry copies it into the high score slot.
     */
    public static StringBuffer playerName = new StringBuffer("GERALT");
    /**
     * Multi-tap letters for keys 1 to 9, 0, star and pound, in the same order as keyCodes and
     * digitLabels.
     */
    public static final String[] keypadLetters = {"1@.", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
            "TUV8", "WXYZ9", "0", "@*._-", "@*._-"};
    public static final int[] keyCodes = {KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6,
            KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_NUM0, KEY_STAR, KEY_POUND};
    /**
     * Character that replaces the letter when a key is held for 8 ticks.
     */
    public final static String[] digitLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "+", " "};
    /**
     * typeCharacter inserts a letter only while both the cursor and the name are shorter than
     * this.
     */
    public static int maxNameLength;
    /**
     * Mapped key held on the name entry screen, or -1000 when none is held.
     */
    public static int heldKey;
    /**
     * Ticks the same key has been held. It is 0 only on the first tick of a press.
     */
    public static int keyHoldTicks;
    /**
     * Ticks with no letter key held. At exactly 8 the current letter is closed.
     */
    public static int keyIdleTicks;
    /**
     * Key of the letter being edited, or 0 after that letter is closed.
     */
    public static int lastKey;
    /**
     * Name being typed. cursorPos is a gap index from 0 to its length, and letterIndex is the
     * position in the held key's letter row.
     */
    public static StringBuffer nameInput;
    public static int cursorPos;
    public static int letterIndex;
    public static char currentChar;
    /**
     * False after the canvas was hidden. The next key press then restarts the music and sets it
     * back to true.
     */
    public static boolean firstFrame;
    public static Thread gameThread;
    public static GameEngine engine;
    public static BPGameMIDlet midlet;
    public static GameCanvas instance;
    /**
     * Step counter shared by loading (state 3) and the language switch (state 4). paint reads it
     * for the progress bar.
     */
    public static int loadStep;
    /**
     * Index of the intro image on show. Phases 1 and 4 are skipped because paint draws images 1
     * and 4 under images 0 and 3.
     */
    public static int introPhase;
    public static long introPhaseStartTime;
    public static Image[] introImages;
    /**
     * Extra pixels added to the clip width of the progress bar.
     */
    public static int progressWidth;
    public static int introImageCount;
    /**
     * Chosen language index, -1 until one is chosen or read from the save.
     */
    public static int languageSlot;
    /**
     * One image per advertised game from the /mg resource. Its length becomes moreGamesCount.
     */
    public static Image[] moreGamesImages;
    public static boolean moreGamesAvailable;
    /**
     * WAP-1 to WAP-5 application properties in upper case. A null entry means that game has no
     * link, and then select does nothing on the more-games screens.
     */
    public static String[] wapLinks;
    /**
     * Set when the link option ends the app.
     */
    public static boolean quitRequested;
    /**
     * Index into moreGamesImages and wapLinks of the game on show.
     */
    public static int selectedMoreGame;
    public static int moreGamesCount;
    /**
     * Read from the application descriptor in the constructor. appName and vendorName are
     * upper-cased.
     */
    public static String versionText;
    public static String appName;
    public static String vendorName;
    /**
     * The game thread loops while this is true, and stopGame clears it.
     */
    public static boolean running;
    /**
     * Set on every tick while the canvas is shown. When the thread then finds the canvas hidden,
     * applyPendingState runs once and clears it.
     */
    public boolean repaintPending;
    /**
     * Raw code of the latched key press. It is kept until the next press is latched.
     */
    public static int keyCode;
    /**
     * Set by the event callbacks and cleared by the game thread once it has handled them.
     */
    public static boolean keyPressedFlag;
    public static boolean keyReleasedFlag;

    static {
        // The intro is the default state. The constructor picks 2 or 3 depending on whether the
        // intro images load.
        state = 2;
        maxVolume = 5;
        volume = 0;
        vibrateEnabled = true;
        loadingDots = new StringBuffer();
        tickCount = 0L;
        needRepaint = true;
        textInputMode = false;
        scrollSpeed = 0;
        scrollUp = false;
        scrollDown = false;
        scrollDelay = 0;
        maxNameLength = 0;
        // -1000 marks that no key is held.
        heldKey = -1000;
        keyHoldTicks = 0;
        // Starts far past 8, so the close-letter reset in typeCharacter cannot fire before the
        // first key press.
        keyIdleTicks = 1000;
        lastKey = 0;
        nameInput = new StringBuffer("");
        cursorPos = 0;
        letterIndex = 0;
        firstFrame = true;
        gameThread = null;
        engine = null;
        loadStep = 0;
        introPhase = 0;
        introPhaseStartTime = 0L;
        progressWidth = 0;
        languageSlot = -1;
        moreGamesAvailable = true;
        quitRequested = false;
        selectedMoreGame = 0;
        moreGamesCount = 0;
        running = true;
        keyCode = 0;
        keyPressedFlag = false;
        keyReleasedFlag = false;
        soundLoadFailed = false;
    }

    /**
     * Reads the descriptor texts, loads the intro images, creates GameEngine and starts the game
     * thread. The thread runs until stopGame and then destroys the MIDlet.
     */
    public GameCanvas(BPGameMIDlet midlet) {
        setFullScreenMode(true);
        // versionText is ": ", the version and a space. A missing property is appended as the text
        // null.
        versionText = new StringBuffer().append(": ").append(
                midlet.getAppProperty("MIDlet-Version")).append(" ").toString();
        appName = new StringBuffer().append("").append(
                midlet.getAppProperty("MIDlet-Name")).toString();
        appName = appName.toUpperCase();
        vendorName = new StringBuffer().append("").append(
                midlet.getAppProperty("MIDlet-Vendor")).toString();
        vendorName = vendorName.toUpperCase();
        GameCanvas.midlet = midlet;
        instance = this;
        // Without intro images the thread goes straight to loading.
        state = loadIntroImages() ? 2 : 3;
        engine = new GameEngine(GameCanvas.midlet);
        gameThread = new Thread() {

            // Time at the end of the last sleep.
            private long lastTime;
            private final GameCanvas outer;

            public final void run() {
                // Backdated by 100 ms, so the first tick sleeps only 1 ms.
                lastTime = System.currentTimeMillis() - 100L;
                repaintPending = true;
                GameCanvas.introPhaseStartTime = System.currentTimeMillis();
                do {
                    if (!running)         {
                        break;
                    }
                    if(outer.isShown()) {
                        // Work time since the last sleep ended. Sleeping the rest keeps ticks
                        // about 100 ms apart: 30 ms of work gives a 70 ms sleep, and 99 ms or more
                        // gives 1 ms.
                        lastTime = System.currentTimeMillis() - lastTime;
                        try{
                            sleep(100L - lastTime <= 1L ? 1L : 100L - lastTime);
                        }
                        catch (InterruptedException interruptedexception) {
                        }
                        lastTime = System.currentTimeMillis();
                        // Marks that the canvas was shown this tick, so a later hide is handled
                        // once by applyPendingState.
                        repaintPending = true;
                        // Loading runs one step per tick. Step 0 loads the save, the texts and the
                        // menu data. Steps 8 to 15 forward commands 0 to 7 to GameEngine. After step 15
                        // the menu (state 0) takes over.
                        if (state == 3) {
                            runLoadingStep(loadStep);
                            loadStep++;
                            if (loadStep > 15) {
                                state = 0;
                            }
                            // Presses made during loading are dropped.
                            keyPressedFlag = false;
                            keyReleasedFlag = false;
                        } else if (state == 4) {
                            // Steps 0 to 7 of the language switch run, then the menu opens with
                            // its music.
                            runLanguageSwitchStep(loadStep);
                            loadStep++;
                            if (loadStep > 7) {
                                state = 0;
                                restartMusic();
                            }
                            keyPressedFlag = false;
                            keyReleasedFlag = false;
                        } else if (state == 2) {
                            // The last intro image stays 4.5 s and the others 1.5 s.
                            int delay = introPhase == introImageCount - 1 ? 4500 : 1500;
                            if (System.currentTimeMillis() - introPhaseStartTime > delay) {
                                introPhase++;
                                introPhaseStartTime = System.currentTimeMillis();
                                // Phases 1 and 4 have no screen of their own, so they are passed
                                // at once: phase 0 goes straight to 2, and 3 goes straight to 5.
                                if (introPhase == 1 || introPhase == 4) {
                                    introPhase++;
                                    introPhaseStartTime = System.currentTimeMillis();
                                }
                            }
                            // After the last image the images are freed and loading starts.
                            if (introPhase >= introImageCount) {
                                state = 3;
                                releaseIntroImages();
                                keyPressedFlag = false;
                                keyReleasedFlag = false;
                            }
                        } else if (state == 0 || state == 1) {
                            if (keyPressedFlag) {
                                // The first press after the canvas was hidden restarts the music,
                                // unless the volume is 0 or the current section is 1 or 2.
                                if (!firstFrame) {
                                    if (volume > 0 && currentSection != 1 && currentSection != 2) {
                                        restartMusic();
                                    }
                                    firstFrame = true;
                                }
                                // A latched press is handled before update and a latched release
                                // after it, so a press and release in the same tick still run in
                                // that order.
                                processKeyPress();
                                keyPressedFlag = false;
                            }

                            update();

                            if (keyReleasedFlag) {
                                processKeyRelease();
                                keyReleasedFlag = false;
                            }
                        }
                        // State -1 is set only while shutting down or after releaseAll. Repainting
                        // then would read released arrays.
                        if (state != -1) {
                            repaint();
                        }
                    } else {
                        // While the canvas is hidden, applyPendingState runs once per hide and the
                        // loop polls every 500 ms.
                        if (repaintPending) {
                            applyPendingState();
                        }
                        try {
                            sleep(500L);
                        } catch (InterruptedException interruptedexception1) {
                        }
                    }
                } while (true);
                // Reached only after running is cleared.
                GameCanvas.midlet.destroyApp(true);
                GameCanvas.midlet.notifyDestroyed();
            }

            {
                // outer is the enclosing canvas, used for isShown.
                outer = GameCanvas.this;
            }
        };
        gameThread.start();
    }

    /**
     * Frees the menu data, images and links. It frees the GameEngine arrays only while engine is
     * set, then asks for garbage collection.
     */
    public static void releaseAll() {
        // state becomes -1 first, so the thread stops repainting from arrays that are about to be
        // nulled.
        state = -1;
        if (spriteIds != null) {
            for (int i = 0; i < spriteIds.length; i++) {
                spriteIds[i] = null;
            }
            spriteIds = null;
        }
        if (spriteX != null) {
            for (int i = 0; i < spriteX.length; i++) {
                spriteX[i] = null;
            }
            spriteX = null;
        }
        if (spriteY != null) {
            for (int i = 0; i < spriteY.length; i++) {
                spriteY[i] = null;
            }
            spriteY = null;
        }
        if (spriteAnchor != null) {
            for (int i = 0; i < spriteAnchor.length; i++) {
                spriteAnchor[i] = null;
            }
            spriteAnchor = null;
        }
        blockX = null;
        blockY = null;
        blockWidth = null;
        blockHeight = null;
        blockAnchors = null;
        blockSpacing = null;
        leftSoftKeyIcon = null;
        rightSoftKeyIcon = null;
        objectType = null;
        objectBackground = null;
        objectSpriteGroup = null;
        objectBlockIndex = null;
        objectSoftKeySet = null;
        objectScrollOffset = null;
        objectContentHeight = null;
        objectSelection = null;
        objectBackAction = null;
        objectOptionCount = null;
        if (objectOptionIds != null) {
            for (int i = 0; i < objectOptionIds.length; i++) {
                objectOptionIds[i] = null;
            }
            objectOptionIds = null;
        }
        if (objectOptionActions != null) {
            for (int i = 0; i < objectOptionActions.length; i++) {
                objectOptionActions[i] = null;
            }
            objectOptionActions = null;
        }
        playerName = null;
        nameInput = null;
        if (introImages != null) {
            for (int i = 0; i < introImages.length; i++) {
                introImages[i] = null;
            }
            introImages = null;
        }
        if (moreGamesImages != null) {
            for (int i = 0; i < moreGamesImages.length; i++) {
                moreGamesImages[i] = null;
            }
            moreGamesImages = null;
        }
        if (wapLinks != null) {
            for (int i = 0; i < wapLinks.length; i++) {
                wapLinks[i] = null;
            }
            wapLinks = null;
        }
        // GameEngine arrays are released only while a GameEngine instance still exists, so calling this twice
        // does no harm.
        if (engine != null) {
            GameEngine.releaseArrays();
            engine = null;
        }
        System.gc();
    }

    /**
     * Ends the game thread loop. The thread then destroys the MIDlet.
     */
    private static void stopGame() {
        running = false;
        state = -1;
    }

    /**
     * Called from the game thread while the canvas is hidden. It stops any sound except during the
     * intro, leaves the game screen during play, and clears all scroll and key state so
     * nothing acts on resume.
     */
    public final void applyPendingState() {
        // repaintPending is cleared here, so one hide is handled once until the thread sets the
        // flag again on a shown tick.
        if (repaintPending) {
            if (state != 2) {
                stopSound();
            }
            repaintPending = false;
            if (state == 1) {
                // During play (gameState 0), or when gameState is 1 without an active game,
                // the menu reopens at pauseMenuSection with its selection and scroll reset.
                if (GameEngine.gameState == 0 || GameEngine.gameState == 1 && !GameEngine.gameActive) {
                    state = 0;
                    currentSection = pauseMenuSection;
                    objectSelection[currentSection] = 0;
                    objectScrollOffset[currentSection] = 0;
                }
            }
            needRepaint = true;
            scrollUp = false;
            scrollDown = false;
            scrollSpeed = 0;
            scrollDelay = 1;
            keyCode = 0;
            // keyReleased never records a code, and keyCode was just set to 0, so
            // processKeyRelease is skipped here.
            keyReleased(keyCode);
            if (keyCode != 0) {
                processKeyRelease();
            }
            firstFrame = false;
            // This latches a press with code -100 if none was latched. Both flags are cleared
            // straight after, so neither press nor release is handled, but keyCode can stay -100.
            keyPressed(-100);
            keyPressedFlag = false;
            keyReleasedFlag = false;
        }
    }

    /**
     * Empty: the game thread finds hiding by polling isShown.
     */
    public final void hideNotify() {
    }

    /**
     * Resets menu scrolling and drops latched keys. repaintPending is set so that a hide before
     * the next tick is still handled.
     */
    public final void showNotify() {
        repaintPending = true;
        needRepaint = true;
        scrollUp = false;
        scrollDown = false;
        scrollSpeed = 0;
        scrollDelay = 1;
        keyCode = 0;
        keyPressedFlag = false;
        keyReleasedFlag = false;
        // Same rule as applyPendingState: a game in play or inactive returns to the menu when the
        // canvas is shown again.
        if (state == 1 && (GameEngine.gameState == 0 || GameEngine.gameState == 1 && !GameEngine.gameActive)) {
            state = 0;
            currentSection = pauseMenuSection;
            objectSelection[currentSection] = 0;
            objectScrollOffset[currentSection] = 0;
        }
    }

    /**
     * Called by the game thread once per tick in states 0 and 1, between press and release
     * handling.
     */
    public final void update() {
        if (state == 0) {
            updateMenu();
        } else if (state == 1) {
            GameEngine.updateGame();
        }
    }

    /**
     * Only the first press is latched until the game thread handles it. Further presses in the
     * same tick are dropped.
     */
    public final void keyPressed(int keyCode) {
        if (!keyPressedFlag) {
            keyPressedFlag = true;
            GameCanvas.keyCode = keyCode;
        }
    }

    /**
     * The code is not stored, so processKeyRelease maps the code of the latched press.
     */
    public final void keyReleased(int keyCode) {
        if (!keyReleasedFlag) {
            keyReleasedFlag = true;
        }
    }

    /**
     * Raw codes are first mapped to action codes 299 to 306. On the name entry screen the mapped key
     * is also kept in heldKey for typing on the keypad.
     */
    public final void processKeyPress() {
        int key = mapKeyCode(keyCode);
        if (state == 0) {
            if (textInputMode) {
                needRepaint = true;
                // The mapped code is kept for processNameKey. In text mode digits are not
                // remapped, so the raw code still matches keyCodes.
                heldKey = key;
            }
            handleMenuKey(key);
        } else if (state == 1) {
            GameEngine.setCommand(key);
        }
    }

    /**
     * On the menu a release stops continuous scrolling and ends the current keypad press. In game
     * the mapped key goes to GameEngine as the release argument.
     */
    public static void processKeyRelease() {
        // Uses the code of the last press, since keyReleased stores none.
        int key = mapKeyCode(keyCode);
        if (state == 0) {
            if (textInputMode) {
                heldKey = -1000;
            }
            // Any release stops held scrolling, whichever key was released.
            resetScrollState();
        } else if (state == 1) {
            GameEngine.setCommandArg(key);
        }
    }

    /**
     * Select, the left soft key and left/right act on the action of the highlighted option, or on
     * -1 when the section has no options. Back acts on the section's back action. Up and down
     * only start scrolling, and updateMenu moves the selection.
     */
    private void handleMenuKey(int key) {
        // Select (299) and the left soft key (304) both confirm.
        if (key == 299 || key == 304) {
            handleAction(objectOptionCount[currentSection] == 0 ? -1
                    : objectOptionActions[currentSection][objectSelection[currentSection]], key);
        } else if (key == 305) {
            handleAction(objectBackAction[currentSection], key);
        } else if (key == 302) {
            handleAction(objectOptionCount[currentSection] == 0 ? -1
                    : objectOptionActions[currentSection][objectSelection[currentSection]], key);
        } else if (key == 303) {
            handleAction(objectOptionCount[currentSection] == 0 ? -1
                    : objectOptionActions[currentSection][objectSelection[currentSection]], key);
        } else if (key == 300) {
            // With scrollDelay 1 the first move comes on the tick after the press, not on the
            // press tick.
            scrollUp = true;
            scrollDown = false;
            scrollDelay = 1;
        } else if (key == 301) {
            scrollUp = false;
            scrollDown = true;
            scrollDelay = 1;
        }
    }

    private static void resetScrollState() {
        scrollUp = false;
        scrollDown = false;
        scrollSpeed = 0;
        scrollDelay = 1;
    }

    /**
     * Opens a section. keyCode is cleared so the pending release maps to nothing, the marquee
     * restarts, and the scroll is recomputed.
     */
    private static void setCurrentSection(short section) {
        keyCode = 0;
        currentSection = section;
        marqueeOffset = 0;
        marqueeSpeed = 0;
        // Entering mainMenuSection resets the GameEngine screen to -1.
        if (section == mainMenuSection) {
            GameEngine.setScreen(-1);
        }
        // Scrolling sections open at the top, and clampScroll then applies centring or limits.
        if (isScrollingSection(currentSection)) {
            objectScrollOffset[currentSection] = 0;
        }
        clampScroll();
        needRepaint = true;
    }

    /**
     * Runs an option's action for a mapped key. handleSpecialAction goes first, and the chain
     * below returns after the first branch that applies.
     */
    private void handleAction(short action, int key) {
        needRepaint = true;
        if (handleSpecialAction(action, key)) {
            return;
        }
        // Select, soft key and back: values 0 to 99 open a section, and values 100 and above are
        // commands.
        if (key == 299 || key == 304 || key == 305) {
            if (action >= 0 && action < 100) {
                if (key != 305) {
                    if (currentSection == mainMenuSection || currentSection == pauseMenuSection) {
                        // Opening a section from mainMenuSection or pauseMenuSection records where to return
                        // to. The target's back action (106, or the back key) then leads to the
                        // right place.
                        objectBackAction[action] = currentSection;
                    }
                }
                // When the game on show has no link, select on sections of type 5 or 6 does
                // nothing. Everywhere else, and with the back key, the section opens.
                if (wapLinks[selectedMoreGame] != null || key == 305) {
                    setCurrentSection(action);
                    return;
                }
                if (objectType[currentSection] == 5) {
                    return;
                }
                if (objectType[currentSection] == 6) {
                    return;
                }
                setCurrentSection(action);
                return;
            }
            // 100 highlights the last option and 101 the first.
            if (action == 100) {
                objectSelection[currentSection] = (short) (objectOptionCount[currentSection] - 1);
                marqueeOffset = 0;
                marqueeSpeed = 0;
                clampScroll();
                return;
            }
            if (action == 101) {
                objectSelection[currentSection] = 0;
                marqueeOffset = 0;
                marqueeSpeed = 0;
                clampScroll();
                return;
            }
            // Sound prompt: select turns sound on at full volume if it was off, and back mutes it.
            // Either way the menu continues at mainMenuSection and the choice is saved.
            if (action == 110) {
                if (key == 299 || key == 304) {
                    // Sound is set to the top volume only when it was muted. A volume already set
                    // is kept.
                    volume = volume == 0 ? maxVolume : volume;
                    restartMusic();
                    setCurrentSection(mainMenuSection);
                } else if (key == 305) {
                    volume = 0;
                    stopSound();
                    setCurrentSection(mainMenuSection);
                }
                saveGame();
                return;
            }
            if (action == 107) {
                // 107 ends the app from the exit more-games screen or when there is no more-games
                // data. Otherwise it opens that screen on a random game, since abs(nextInt %
                // count) is 0 to count-1.
                if (currentSection == exitMoreGamesSection || !moreGamesAvailable) {
                    stopGame();
                    return;
                }
                setCurrentSection(exitMoreGamesSection);
                stopSound();
                selectedMoreGame = Math.abs(random.nextInt() % moreGamesCount);
                return;
            }
            // 113 ends the app with quitRequested set, but only when the game on show has a link.
            if (action == 113 && wapLinks[selectedMoreGame] != null) {
                quitRequested = true;
                stopGame();
                return;
            }
            // Back action: the choice is saved unless the back key was used, then the recorded
            // back action runs.
            if (action == 106) {
                if (key != 305) {
                    saveGame();
                }
                setCurrentSection(objectBackAction[currentSection]);
                return;
            }
            if (action == 102) {
                // Select raises the volume, wrapping from the top to 0: with a top of 5, 3 becomes
                // 4 and 5 becomes 0.
                volume = (byte) (volume == maxVolume ? 0 : volume + 1);
                stopSound();
                restartMusic();
                marqueeOffset = 0;
                marqueeSpeed = 0;
                saveGame();
                return;
            }
            if (action == 103) {
                vibrateEnabled = !vibrateEnabled;
                vibrate();
                marqueeOffset = 0;
                marqueeSpeed = 0;
                saveGame();
                return;
            }
            // On name entry, back deletes a character when no branch above returned first.
            if (textInputMode && key == 305) {
                deleteChar();
            }
        } else if (key == 303) {
            // Right on the volume row raises it with wrap, and keyCode is cleared so the release
            // maps to nothing. On the vibration row it toggles.
            if (action == 102) {
                volume = (byte) (volume == maxVolume ? 0 : volume + 1);
                stopSound();
                restartMusic();
                marqueeOffset = 0;
                marqueeSpeed = 0;
                saveGame();
                keyCode = 0;
                return;
            }
            if (action == 103) {
                vibrateEnabled = !vibrateEnabled;
                vibrate();
                marqueeOffset = 0;
                marqueeSpeed = 0;
                saveGame();
                return;
            }
            // On name entry, left and right move the cursor. On type 5 they page through the games
            // and wrap at both ends.
            if (textInputMode) {
                cursorRight();
                return;
            }
            if (objectType[currentSection] == 5) {
                marqueeOffset = 0;
                marqueeSpeed = 0;
                selectedMoreGame++;
                if (selectedMoreGame >= moreGamesCount) {
                    selectedMoreGame = 0;
                }
                return;
            }
        } else if (key == 302) {
            // Left lowers the volume, wrapping from 0 to the top.
            if (action == 102) {
                volume = (byte) (volume == 0 ? maxVolume : volume - 1);
                stopSound();
                restartMusic();
                marqueeOffset = 0;
                marqueeSpeed = 0;
                saveGame();
                keyCode = 0;
                return;
            }
            if (action == 103) {
                vibrateEnabled = !vibrateEnabled;
                vibrate();
                marqueeOffset = 0;
                marqueeSpeed = 0;
                saveGame();
                return;
            }
            if (textInputMode) {
                cursorLeft();
                return;
            }
            if (objectType[currentSection] == 5) {
                marqueeOffset = 0;
                marqueeSpeed = 0;
                selectedMoreGame--;
                if (selectedMoreGame < 0) {
                    selectedMoreGame = moreGamesCount - 1;
                }
                return;
            }
        }
    }

    /**
     * Runs once per 100 ms tick on the menu. marqueeSpeed is the marquee speed and marqueeOffset the
     * marquee offset. Speed goes 0, 1, 2, 2… so a long line accelerates to 2 px per tick, moving
     * left.
     */
    private static void updateMenu() {
        tickCount += 1L;
        // The offset uses the speed before it grows, so the first tick after a reset does not move
        // the marquee.
        marqueeOffset -= marqueeSpeed;
        marqueeSpeed++;
        if (marqueeSpeed > 2) {
            marqueeSpeed = 2;
        }
        // Multi-tap typing is driven once per tick from heldKey.
        if (textInputMode) {
            processNameKey();
            needRepaint = true;
        }
        // Scrolling sections move every tick once the delay has run out, by scrollSpeed pixels.
        // After a press (speed 0, delay 1) there is no move on the press tick, then 1 px, then 2,
        // 3 and so on up to 16 px.
        if (isScrollingSection(currentSection)) {
            if (scrollUp) {
                if (scrollDelay <= 0) {
                    moveSelectionUp();
                }
            } else if (scrollDown && scrollDelay <= 0) {
                moveSelectionDown();
            }
            scrollDelay--;
            scrollSpeed++;
            if (scrollSpeed > 16) {
                scrollSpeed = 16;
            }
        } else {
            // Lists move one option at a time. Holding a key moves on the tick after the press,
            // then every 4 ticks, about every 400 ms.
            if (scrollUp) {
                if (scrollDelay <= 0) {
                    moveSelectionUp();
                    marqueeOffset = 0;
                    marqueeSpeed = 0;
                    scrollDelay = 4;
                }
            } else if (scrollDown && scrollDelay <= 0) {
                moveSelectionDown();
                marqueeOffset = 0;
                marqueeSpeed = 0;
                scrollDelay = 4;
            }
            scrollDelay--;
        }
    }

    /**
     * Moves to the previous enabled option with wrap, or on scrolling sections shifts the content
     * down. It expects the list to have at least one enabled option.
     */
    private static void moveSelectionUp() {
        if (!isScrollingSection(currentSection)) {
            do {
                // The ternary picks the array to read. At selection 0 it reads objectOptionCount
                // and gives count - 1, otherwise it reads objectSelection and gives selection - 1.
                // With 4 options, 0 becomes 3 and 2 becomes 1.
                objectSelection[currentSection] = (short) ((objectSelection[currentSection] == 0 ? objectOptionCount
                        : objectSelection)[currentSection] - 1);
            } while (!optionEnabled[currentSection][objectSelection[currentSection]]);
        } else {
            // Up raises the offset to show content higher up, and clampScroll caps it at 0.
            objectScrollOffset[currentSection] += scrollSpeed;
        }
        clampScroll();
        needRepaint = true;
    }

    /**
     * Mirror of moveSelectionUp: the next enabled option with wrap from last to 0, or the content
     * scrolls up.
     */
    private static void moveSelectionDown() {
        if (!isScrollingSection(currentSection)) {
            do {
                objectSelection[currentSection] = (short) (objectSelection[currentSection] == objectOptionCount[currentSection] - 1 ? 0
                        : objectSelection[currentSection] + 1);
            } while (!optionEnabled[currentSection][objectSelection[currentSection]]);
        } else {
            objectScrollOffset[currentSection] -= scrollSpeed;
        }
        clampScroll();
        needRepaint = true;
    }

    /**
     * The cursor stays between 0 and the name length, and letterIndex returns to the start of the
     * row.
     */
    private static void cursorLeft() {
        if (cursorPos > 0) {
            cursorPos--;
            letterIndex = 0;
        }
    }

    private static void cursorRight() {
        if (cursorPos < nameInput.length()) {
            cursorPos++;
            letterIndex = 0;
        }
    }

    /**
     * Backspace deletes the character before the cursor. At position 0 it deletes the one after it
     * instead.
     */
    private static void deleteChar() {
        if (cursorPos == 0) {
            if (nameInput.length() > 0) {
                letterIndex = 0;
                nameInput.deleteCharAt(cursorPos);
            }
        } else {
            cursorPos--;
            letterIndex = 0;
            nameInput.deleteCharAt(cursorPos);
        }
    }

    /**
     * Typing on the keypad is multi-tap. index is the keypadLetters row of the held key. -1 means
     * no letter key, and -2 means the back key. keyHoldTicks counts the ticks the same key has
     * been held, and it is 0 only on the first tick of a press.
     */
    private static void typeCharacter(int index) {
        // Back held: counting starts on the first tick back is seen. After 9 more ticks the whole
        // name is cleared and the cursor returns to 0.
        if (index == -2) {
            if (heldKey != lastKey) {
                lastKey = heldKey;
                keyHoldTicks = 0;
            } else {
                keyHoldTicks++;
            }
            if (keyHoldTicks > 8) {
                keyHoldTicks = 0;
                letterIndex = cursorPos = 0;
                do {
                    if (nameInput.length() <= 0) {
                        break;
                    }
                    nameInput.deleteCharAt(0);
                } while (true);
            }
        } else if (index != -1 && heldKey != -1000) {
            // A key other than the last one inserts its row's first letter at the cursor on the
            // first tick, if there is room. For key 2 that letter is 'A'.
            if (heldKey != lastKey) {
                if (keyHoldTicks == 0) {
                    letterIndex = 0;
                    currentChar = GameCanvas.keypadLetters[index].charAt(letterIndex);
                    if (cursorPos < maxNameLength && nameInput.length() < maxNameLength) {
                        if (cursorPos == nameInput.length()) {
                            nameInput.append(currentChar);
                        } else {
                            nameInput.insert(cursorPos, currentChar);
                        }
                        cursorPos++;
                    }
                }
                lastKey = heldKey;
            } else {
                // There is nothing to change while the cursor is at the start.
                if (cursorPos <= 0) {
                    return;
                }
                if (keyHoldTicks == 0) {
                    letterIndex++;
                    letterIndex %= GameCanvas.keypadLetters[index].length();
                    currentChar = GameCanvas.keypadLetters[index].charAt(letterIndex);
                } else if (keyHoldTicks == 8) {
                    letterIndex = 0;
                    currentChar = digitLabels[index].charAt(letterIndex);
                }
                // Guards against a cursor past the end of the name.
                if (cursorPos - 1 < nameInput.length()) {
                    nameInput.setCharAt(cursorPos - 1, currentChar);
                }
            }
            keyIdleTicks = 0;
            keyHoldTicks++;
        } else {
            // With no letter key held for 8 ticks, lastKey is cleared, so the same key then starts
            // a new character instead of cycling.
            keyIdleTicks++;
            keyHoldTicks = 0;
            if (keyIdleTicks == 8) {
                letterIndex = lastKey = 0;
            }
        }
    }

    /**
     * Finds the keypad row of heldKey. Select, back and navigation keys are handled apart, and the
     * row, or -1, goes to typeCharacter.
     */
    private static void processNameKey() {
        int index = -1;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == heldKey) {
                index = i;
                break;
            }
        }
        if (heldKey == 299 || heldKey == 304 || heldKey == 305
                || heldKey == 302 || heldKey == 303) {
            // Back is passed as -2 so that a long hold clears the name.
            if (heldKey == 305) {
                typeCharacter(-2);
            } else {
                // Navigation keys bring the idle counter to 7, so the reset at exactly 8 in
                // typeCharacter fires on the next tick and the next key starts a new character.
                keyIdleTicks = 7;
            }
            return;
        }
        typeCharacter(index);
    }

    /**
     * Loading runs one step per tick, and steps 1 to 7 do nothing here.
     */
    public static void runLoadingStep(int step) {
        if (step == 0) {
            // The save is read first, so the saved language slot picks which language loads.
            loadGame();
            TextManager.init(midlet, false);
            int slot = 0;
            if (languageSlot != -1) {
                slot = languageSlot;
            }
            TextManager.loadLanguage(midlet, slot);
            loadMenuData();
        } else if (step == 1) {
        } else if (step == 2) {
        } else if (step == 3) {
        } else if (step == 4) {
        } else if (step == 5) {
        } else if (step == 6) {
        } else if (step >= 8) {
            GameEngine.runStartupStep(step - 8);
        }
    }

    /**
     * Builds all section arrays in one forward pass over "mu". Every count is followed by exactly
     * its entries, so the reading order must match the resource.
     */
    private static void loadMenuData() {
        GameEngine.loadEffectAnimation();
        GameEngine.createBarImages();
        short[] data = GameEngine.loadShortArray(midlet, "mu");
        // the first two entries are not used
        int pos = 2;
        optionOnValue = data[pos++];
        optionOffValue = data[pos++];
        optionMaxValue = data[pos++];
        spriteGroupCount = data[pos++];
        spriteGroupSize = new short[spriteGroupCount];
        spriteIds = new short[spriteGroupCount][];
        spriteX = new short[spriteGroupCount][];
        spriteY = new short[spriteGroupCount][];
        spriteAnchor = new short[spriteGroupCount][];
        for (int sec = 0; sec < spriteGroupCount; sec++) {
            spriteGroupSize[sec] = data[pos++];
            spriteIds[sec] = new short[spriteGroupSize[sec]];
            spriteX[sec] = new short[spriteGroupSize[sec]];
            spriteY[sec] = new short[spriteGroupSize[sec]];
            spriteAnchor[sec] = new short[spriteGroupSize[sec]];
            for (int k = 0; k < spriteGroupSize[sec]; k++) {
                spriteIds[sec][k] = data[pos++];
                short x = data[pos++];
                // A position is a base plus 75% of an offset, truncated toward zero. base * 128 >>
                // 7 gives the base back, so 10 and 20 give 10 + 15 = 25.
                int offX = 75 * data[pos++] / 100;
                spriteX[sec][k] = (short) ((x * 128 >> 7) + offX);
                short y = data[pos++];
                int offY = 75 * data[pos++] / 100;
                spriteY[sec][k] = (short) ((y * 128 >> 7) + offY);
                spriteAnchor[sec][k] = data[pos++];
            }
        }
        blockCount = data[pos++];
        blockX = new short[blockCount];
        blockY = new short[blockCount];
        blockWidth = new short[blockCount];
        blockHeight = new short[blockCount];
        blockAnchors = new short[blockCount];
        blockSpacing = new short[blockCount];
        for (int blk = 0; blk < blockCount; blk++) {
            short x = data[pos++];
            int offX = 75 * data[pos++] / 100;
            blockX[blk] = (short) ((x * 128 >> 7) + offX);
            short y = data[pos++];
            int offY = 75 * data[pos++] / 100;
            blockY[blk] = (short) ((y * 128 >> 7) + offY);
            // A width or height reads a right or bottom edge the same way and subtracts the
            // position. Java evaluates the two reads left to right, base then offset. Left 10 with
            // right edge 100 and offset 8 gives 100 + 6 - 10 = 96.
            blockWidth[blk] = (short) ((data[pos++] * 128 >> 7) + 75 * data[pos++] / 100 - blockX[blk]);
            blockHeight[blk] = (short) ((data[pos++] * 128 >> 7) + 75 * data[pos++] / 100 - blockY[blk]);
            blockAnchors[blk] = data[pos++];
            blockSpacing[blk] = data[pos++];
        }
        softKeySetCount = data[pos++];
        leftSoftKeyIcon = new short[softKeySetCount];
        rightSoftKeyIcon = new short[softKeySetCount];
        for (int lk = 0; lk < softKeySetCount; lk++) {
            leftSoftKeyIcon[lk] = data[pos++];
            rightSoftKeyIcon[lk] = data[pos++];
        }
        // Indices of the sections that get special handling, in resource order.
        mainMenuSection = data[pos++];
        pauseMenuSection = data[pos++];
        soundPromptSection = data[pos++];
        languageChoiceSection = data[pos++];
        languageSwitchSection = data[pos++];
        moreGamesSection = data[pos++];
        exitMoreGamesSection = data[pos++];
        sectionCount = data[pos++];
        objectType = new short[sectionCount];
        objectBackAction = new short[sectionCount];
        objectBackground = new short[sectionCount];
        objectSpriteGroup = new short[sectionCount];
        objectBlockIndex = new short[sectionCount];
        objectSoftKeySet = new short[sectionCount];
        objectScrollOffset = new short[sectionCount];
        objectSelection = new short[sectionCount];
        objectContentHeight = new short[sectionCount];
        objectOptionCount = new short[sectionCount];
        objectOptionIds = new short[sectionCount][];
        objectOptionActions = new short[sectionCount][];
        optionEnabled = new boolean[sectionCount][];
        // Scroll, selection and height start at 0, and computeLayout fills in the heights.
        for (int section = 0; section < sectionCount; section++) {
            objectScrollOffset[section] = 0;
            objectSelection[section] = 0;
            objectContentHeight[section] = 0;
            objectType[section] = data[pos++];
            objectBackAction[section] = data[pos++];
            objectBackground[section] = data[pos++];
            objectSpriteGroup[section] = data[pos++];
            objectBlockIndex[section] = data[pos++];
            objectSoftKeySet[section] = data[pos++];
            objectOptionCount[section] = data[pos++];
            objectOptionIds[section] = new short[objectOptionCount[section]];
            objectOptionActions[section] = new short[objectOptionCount[section]];
            optionEnabled[section] = new boolean[objectOptionCount[section]];
            for (int k = 0; k < objectOptionCount[section]; k++) {
                objectOptionIds[section][k] = data[pos++];
                objectOptionActions[section][k] = data[pos++];
                // All options start enabled, and updateOptionEnabled disables locked ones
                // afterwards.
                optionEnabled[section][k] = true;
            }
        }
        // The menu starts at the sound prompt unless setupLanguageSections redirects it.
        currentSection = soundPromptSection;
        setupLanguageSections();
        loadMoreGames();
        if (!moreGamesAvailable) {
            // Without more-games data, menu options that open moreGamesSection are removed.
            removeOption(moreGamesSection);
        }
        // The score tables are built before computeLayout so that their rows count in the heights.
        setupScoreTables();
        if (TextManager.getLanguageCount() == 1) {
            // With a single language, options with text id 169 are removed. Without more-games
            // data, id 171 is removed.
            removeOptionEverywhere((short) 169);
        }
        if (!moreGamesAvailable) {
            removeOptionEverywhere((short) 171);
        }
        // Layout runs after every option list is final, and enabling runs after layout because it
        // reads the final counts.
        computeLayout();
        updateOptionEnabled();
    }

    /**
     * In list sections (type 0) only, removes options whose action equals the value. Later ids and
     * actions shift left and the count drops, but the arrays keep their length.
     */
    private static void removeOption(short option) {
        for (int i = 0; i < sectionCount; i++) {
            if (objectType[i] != 0) {
                continue;
            }
            for (int j = 0; j < objectOptionCount[i]; j++) {
                if (objectOptionActions[i][j] != option) {
                    continue;
                }
                for (int k = j; k < objectOptionCount[i] - 1; k++) {
                    objectOptionIds[i][k] = objectOptionIds[i][k + 1];
                    objectOptionActions[i][k] = objectOptionActions[i][k + 1];
                }
                objectOptionCount[i]--;
            }
        }
    }

    /**
     * Same shift as removeOption, but in every section and matched by text id.
     */
    private static void removeOptionEverywhere(short option) {
        for (int i = 0; i < sectionCount; i++) {
            for (int j = 0; j < objectOptionCount[i]; j++) {
                if (objectOptionIds[i][j] != option) {
                    continue;
                }
                for (int k = j; k < objectOptionCount[i] - 1; k++) {
                    objectOptionIds[i][k] = objectOptionIds[i][k + 1];
                    objectOptionActions[i][k] = objectOptionActions[i][k + 1];
                }
                objectOptionCount[i]--;
            }
        }
    }

    /**
     * Both language sections get one option per language. Text ids start at 1000, and the actions are
     * 104 (choose) and 105 (switch).
     */
    private static void setupLanguageSections() {
        // Both sections are rebuilt, so any options the resource gave them are replaced.
        short count = (short) TextManager.getLanguageCount();
        objectOptionCount[languageChoiceSection] = count;
        objectOptionIds[languageChoiceSection] = new short[count];
        objectOptionActions[languageChoiceSection] = new short[count];
        optionEnabled[languageChoiceSection] = new boolean[count];
        for (int i = 0; i < count; i++) {
            objectOptionIds[languageChoiceSection][i] = (short) (1000 + i);
            objectOptionActions[languageChoiceSection][i] = 104;
            optionEnabled[languageChoiceSection][i] = true;
        }
        objectOptionCount[languageSwitchSection] = count;
        objectOptionIds[languageSwitchSection] = new short[count];
        objectOptionActions[languageSwitchSection] = new short[count];
        optionEnabled[languageSwitchSection] = new boolean[count];
        for (int i = 0; i < count; i++) {
            objectOptionIds[languageSwitchSection][i] = (short) (1000 + i);
            objectOptionActions[languageSwitchSection][i] = 105;
            optionEnabled[languageSwitchSection][i] = true;
        }
        // With one language the language slot is fixed at 0, and menu entries leading to the switch section
        // are removed. With several languages and no saved choice, the menu opens on the choice
        // section first.
        if (TextManager.getLanguageCount() == 1) {
            removeOption(languageSwitchSection);
            languageSlot = 0;
        } else {
            if (languageSlot == -1 && TextManager.getLanguageCount() > 1) {
                state = 0;
                setCurrentSection(languageChoiceSection);
            }
        }
    }

    /**
     * Reads the WAP-n and MoreGames-n properties for n from 1 to 5, upper-casing those present,
     * and loads the /mg image pack. Without images the more-games screen is marked unavailable.
     */
    private static void loadMoreGames() {
        moreGamesCount = 0;
        wapLinks = new String[5];
        String[][] moreGames = new String[5][10];
        for (int i = 0; i < wapLinks.length; i++) {
            wapLinks[i] = midlet.getAppProperty(new StringBuffer().append("WAP-").append(i + 1).toString());
            moreGames[i][0] = midlet.getAppProperty(new StringBuffer().append("MoreGames-").append(i + 1).toString());
            if (wapLinks[i] != null) {
                wapLinks[i] = wapLinks[i].toUpperCase();
            }
            if (moreGames[i][0] != null) {
                moreGames[i][0] = moreGames[i][0].toUpperCase();
            }
        }
        moreGamesImages = loadImages(instance, "/mg");
        if (moreGamesImages == null) {
            moreGamesAvailable = false;
        } else {
            moreGamesCount = moreGamesImages.length;
        }
    }

    /**
     * Wraps texts to their box widths, then sums each section's row heights into
     * objectContentHeight. It must run again after the language or the option lists change.
     */
    private static void computeLayout() {
        short moreGamesBlock = objectBlockIndex[moreGamesSection];
        for (int i = 0; i < 5; i++) {
            // Text ids 0 to 4 are wrapped to the width of the more-games box.
            TextManager.wrapText(i, blockWidth[moreGamesBlock], true);
        }
        for (int i = 0; i < sectionCount; i++) {
            if (isScrollingSection(i)) {
                short block = objectBlockIndex[i];
                for (int j = 0; j < objectOptionCount[i]; j++) {
                    // Ids of 10000 and above are fixed rows with no text to wrap.
                    if (objectOptionIds[i][j] < 10000) {
                        TextManager.wrapText(objectOptionIds[i][j], blockWidth[block], true);
                    }
                }
            }
        }
        for (int i = 0; i < sectionCount; i++) {
            objectContentHeight[i] = 0;
            short block = objectBlockIndex[i];
            for (int j = 0; j < objectOptionCount[i]; j++) {
                if (objectOptionIds[i][j] >= 10000) {
                    // A fixed row is one line of font 0 plus the block spacing: line height 10 and
                    // spacing 2 give 12 px.
                    objectContentHeight[i] = (short) (objectContentHeight[i] + (TextManager.lineHeights[0] + blockSpacing[block]));
                    continue;
                }
                objectContentHeight[i] = (short) (objectContentHeight[i] + TextManager.getTextHeight(objectOptionIds[i][j], blockSpacing[block]));
            }
        }
    }

    /**
     * Opens the menu at pauseMenuSection, from the top, and starts the looping music.
     */
    public static void openPauseMenu() {
        state = 0;
        currentSection = pauseMenuSection;
        objectSelection[currentSection] = 0;
        objectScrollOffset[currentSection] = 0;
        needRepaint = true;
        // Track 0 loops, as playTrack shows.
        playTrack(0);
    }

    /**
     * True when the index differs from the current slot, including when no slot is chosen yet
     * (-1).
     */
    private static boolean isOtherLanguage(int index) {
        if (languageSlot == index) {
            return false;
        }
        return true;
    }

    /**
     * Reads an image pack: an int count, then for each image an int size followed by that many
     * bytes of encoded image. A size of 0 or less leaves a null entry, and any exception,
     * including a missing resource, returns null.
     */
    private static final Image[] loadImages(GameCanvas canvas, String name) {
        Image[] images = null;
        int idx = 0;
        int count = 0;
        InputStream stream = null;
        DataInputStream dataIn = null;
        byte bytes[] = null;
        try {
            stream = canvas.getClass().getResourceAsStream(name);
            dataIn = new DataInputStream(stream);
            count = dataIn.readInt();
            images = new Image[count];
            while (idx < count) {
                int size = dataIn.readInt();
                if (size <= 0) {
                    images[idx] = null;
                } else {
                    bytes = new byte[size];
                    // Bytes are read one at a time into a new buffer for each image.
                    for (int b = 0; b < size; b++) {
                        bytes[b] = dataIn.readByte();
                    }
                    images[idx] = Image.createImage(bytes, 0, bytes.length);
                }
                idx++;
            }
            dataIn.close();
            dataIn = null;
            stream = null;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("loadImages Exception: Błąd pliku o nazwie:  ").append(name).toString());
            images = null;
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception _ex) {
                }
            }
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (Exception _ex) {
                }
            }
        }
        return images;
    }

    /**
     * Loads the /s pack. False means the intro is skipped.
     */
    private static boolean loadIntroImages() {
        introImages = loadImages(instance, "/s");
        if (introImages == null) {
            return false;
        }
        introImageCount = introImages.length;
        return true;
    }

    /**
     * Drops the intro images, which are not drawn after the intro.
     */
    public static void releaseIntroImages() {
        if (introImages != null) {
            for (int i = 0; i < introImages.length; i++) {
                introImages[i] = null;
            }
            introImages = null;
        }
        System.gc();
    }

    /**
     * Paints the whole current section: background or game frame, box, sprites, scrollbar, rows,
     * soft key icons and extra frames. Rows are laid from the box top plus the scroll offset, and
     * each row advances rowY by its own height.
     */
    private static void drawSection(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        short type = objectType[currentSection];
        short spriteGroup = objectSpriteGroup[currentSection];
        short block = objectBlockIndex[currentSection];
        short optionCount = objectOptionCount[currentSection];
        // Types 3, 5 and 6 are clamped on every paint because their content can change while
        // shown.
        if (objectType[currentSection] == 3 || objectType[currentSection] == 5 || objectType[currentSection] == 6) {
            clampScroll();
        }
        short background = objectBackground[currentSection];
        // With no game (gameState -1), background 0 fills black and 1 a fixed colour. Background
        // 2, or any other game state, paints the GameEngine frame behind the menu.
        if (GameEngine.gameState == -1 && background != 2) {
            if (background == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
            } else if (background == 1) {
                graphics.setColor(49, 57, 36);
                graphics.fillRect(0, 0, 128, 128);
            }
        } else {
            GameEngine.paintFrame(graphics);
        }
        short bx = blockX[block];
        short by = blockY[block]; // UWAGA TEZ GRANICA TEKSTU OD GORNEJ KRAWEDZI
        short bw = blockWidth[block];
        short bh = blockHeight[block];
        short contentHeight = objectContentHeight[currentSection];
        graphics.setColor(128, 128, 128);
        // A 3 px border is filled around the text box.
        graphics.fillRect(bx - 3, by - 3, bw + 6, bh + 6);
        for (int i = 0; i < spriteGroupSize[spriteGroup]; i++) {
            if (!isHidden()) {
                short spriteId = spriteIds[spriteGroup][i];
                short sx = spriteX[spriteGroup][i];
                short sy = spriteY[spriteGroup][i];
                graphics.drawImage(GameEngine.sprites[7].images[spriteId], sx, sy, spriteAnchor[spriteGroup][i]);
            }
        }
        short flags = blockAnchors[block];
        int centerX = blockX[block] + (blockWidth[block] >> 1);
        // The offset is 0 or negative when content overflows, so rows can start above the box top.
        int rowY = objectScrollOffset[currentSection] + blockY[block];

        if (type != 0) {
            // Non-list sections taller than their box get a 4 px track at the right edge. The
            // thumb is bh * bh / contentHeight tall and moves down by -offset * bh /
            // contentHeight. Box 80, content 160 and offset -40 give a 40 px thumb, drawn one
            // pixel shorter, starting 21 px below the box top.
            if (contentHeight > bh) {
                int barWidth = 2;
                int trackWidth = barWidth + 2;
                graphics.setColor(255, 255, 255);
                graphics.fillRect(128 - trackWidth - 1, by, trackWidth, bh);
                graphics.setColor(0);
                int thumbHeight = bh * bh / contentHeight;
                graphics.fillRect(128 - barWidth - (trackWidth - barWidth) / 2 - 1, 1 + by - objectScrollOffset[currentSection] * bh / contentHeight, barWidth, thumbHeight - 1);
            }
        }
        if (type != 5 && type != 6) {
            for (int opt = 0; opt < optionCount; opt++) {
                int itemHeight;
                if (objectOptionIds[currentSection][opt] >= 10000) {
                    itemHeight = TextManager.lineHeights[0] + blockSpacing[block];
                } else {
                    itemHeight = TextManager.getTextHeight(objectOptionIds[currentSection][opt], blockSpacing[block]);
                }
                // List rows get a highlight under the selected option.
                if (opt == objectSelection[currentSection]) {
                    if (type == 0) {
                        graphics.setColor(0xAFAFAF);
                        graphics.fillRect(bx - 2, rowY - 1, bw + 4, TextManager.getTextHeight(objectOptionIds[currentSection][opt], blockSpacing[block]) + 1);
                    }
                }
                int optWidth = 0;
                // List rows are drawn only when they fit inside the box, spacing allowed. Other
                // types draw every row and rely on clipping or their own checks.
                if (rowY >= by && rowY + itemHeight < by + bh + blockSpacing[block] || type != 0) {
                    if (!drawOption(
                            opt, centerX, rowY, bx, by, bw, bh, itemHeight, graphics)) {
                        // On type 2, rows 0, 1 and 4 show the application name, the row's text
                        // followed by versionText, and a fixed string.
                        if (type == 2 && (opt == 0 || opt == 1 || opt == 4)) {
                            if (rowY >= by && rowY + itemHeight < by + bh) {
                                if (opt == 0) {
                                    TextManager.drawString(appName, centerX, rowY, 0, -1, graphics, 1);
                                } else if (opt == 1) {
                                    TextManager.drawTextWithSuffix(objectOptionIds[currentSection][opt], 0, versionText, centerX, rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], -1, graphics, flags);
                                } else if (opt == 4) {
                                    TextManager.drawString("BREAKPOINT", centerX, rowY, 0, -1, graphics, 1);
                                }
                            }
                        } else if (objectOptionIds[currentSection][opt] < 10000) {
                            String suffix;
                            // The volume row shows the off value at 0, the number in between, and
                            // the max value text at the top.
                            if (objectOptionActions[currentSection][opt] == 102) {
                                if (volume == 0) {
                                    optWidth = TextManager.getLineWidth(objectOptionIds[currentSection][opt], 0) + TextManager.getStringWidth(": ", TextManager.textFonts[objectOptionIds[currentSection][opt]], 0) + TextManager.getLineWidth(optionOffValue, 0);
                                    // A label too wide for the box is drawn left-aligned and
                                    // clipped. When it is the highlighted row it slides by
                                    // marqueeOffset, and otherwise it is drawn centred with the
                                    // block's own flags.
                                    if (optWidth > bw) {
                                        graphics.setClip(bx, by, bw, bh);
                                        TextManager.drawTextWithValue(
                                                objectOptionIds[currentSection][opt], 0, ": ", optionOffValue, 0, bx + (opt == objectSelection[currentSection] ? marqueeOffset : 0), rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], blockSpacing[block], graphics, 4);
                                        graphics.setClip(0, 0, 128, 128);
                                    } else {
                                        TextManager.drawTextWithValue(
                                                objectOptionIds[currentSection][opt], 0, ": ", optionOffValue, 0, centerX, rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], blockSpacing[block], graphics, flags);
                                    }
                                } else if (volume < maxVolume) {
                                    suffix = new StringBuffer().append(": ").append(volume).toString();
                                    optWidth = TextManager.getLineWidth(objectOptionIds[currentSection][opt], 0) + TextManager.getStringWidth(suffix, TextManager.textFonts[objectOptionIds[currentSection][opt]], 0);
                                    if (optWidth > bw) {
                                        graphics.setClip(bx, by, bw, bh);
                                        TextManager.drawTextWithSuffix(objectOptionIds[currentSection][opt], 0, suffix, bx + (opt == objectSelection[currentSection] ? marqueeOffset : 0), rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], blockSpacing[block], graphics, 4);
                                        graphics.setClip(0, 0, 128, 128);
                                    } else {
                                        TextManager.drawTextWithSuffix(objectOptionIds[currentSection][opt], 0, suffix, centerX, rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], blockSpacing[block], graphics, flags);
                                    }
                                } else {
                                    optWidth = TextManager.getLineWidth(objectOptionIds[currentSection][opt], 0) + TextManager.getStringWidth(": ", TextManager.textFonts[objectOptionIds[currentSection][opt]], 0) + TextManager.getLineWidth(optionMaxValue, 0);
                                    if (optWidth > bw) {
                                        graphics.setClip(bx, by, bw, bh);
                                        TextManager.drawTextWithValue(
                                                objectOptionIds[currentSection][opt], 0, ": ", optionMaxValue, 0, bx + (opt == objectSelection[currentSection] ? marqueeOffset : 0), rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], blockSpacing[block], graphics, 4);
                                        graphics.setClip(0, 0, 128, 128);
                                    } else {
                                        TextManager.drawTextWithValue(
                                                objectOptionIds[currentSection][opt], 0, ": ", optionMaxValue, 0, centerX, rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], blockSpacing[block], graphics, flags);
                                    }
                                }
                            } else if (objectOptionActions[currentSection][opt] == 103) {
                                int valueId = vibrateEnabled ? optionOnValue : optionOffValue;
                                optWidth = TextManager.getLineWidth(objectOptionIds[currentSection][opt], 0) + TextManager.getStringWidth(": ", TextManager.textFonts[objectOptionIds[currentSection][opt]], 0) + TextManager.getLineWidth(valueId, 0);
                                if (optWidth > bw) {
                                    graphics.setClip(bx, by, bw, bh);
                                    TextManager.drawTextWithValue(
                                            objectOptionIds[currentSection][opt], 0, ": ", valueId, 0, bx + (opt == objectSelection[currentSection] ? marqueeOffset : 0), rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], blockSpacing[block], graphics, 4);
                                    graphics.setClip(0, 0, 128, 128);
                                } else {
                                    TextManager.drawTextWithValue(
                                            objectOptionIds[currentSection][opt], 0, ": ", valueId, 0, centerX, rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], blockSpacing[block], graphics, flags);
                                }
                            } else if (type == 0) {
                                optWidth = TextManager.getLineWidth(objectOptionIds[currentSection][opt], 0);
                                if (optWidth > bw) {
                                    graphics.setClip(bx, by, bw, bh);
                                    TextManager.drawTextBlock(objectOptionIds[currentSection][opt], opt == objectSelection[currentSection] ? marqueeOffset : 0, rowY - by, bx, by, bh, graphics, 4, blockSpacing[block]);
                                    graphics.setClip(0, 0, 128, 128);
                                } else {
                                    TextManager.drawTextBlock(objectOptionIds[currentSection][opt], centerX - bx, rowY - by, bx, by, bh, graphics, flags, blockSpacing[block]);
                                }
                            } else {
                                TextManager.drawTextBlock(objectOptionIds[currentSection][opt], centerX - bx, rowY - by, bx, by, bh, graphics, flags, blockSpacing[block]);
                            }
                        }
                    }
                }
                // When the highlighted list label has scrolled fully off the left, it restarts at
                // the right edge. A 150 px label in a 100 px box moves left until the offset is
                // below -150, then jumps to 100.
                if (opt == objectSelection[currentSection] && type == 0 && optWidth > bw) {
                    needRepaint = true;
                    if (marqueeOffset + optWidth < 0) {
                        marqueeOffset = bw;
                        marqueeSpeed = 0;
                    }
                }
                rowY += itemHeight;
            }
        } else {
            // More-games screens show the game's image in a frame, then the description with its
            // last line ending in ':', then the link.
            if (moreGamesImages[selectedMoreGame] != null) {
                graphics.setClip(bx, by - 2, bw, bh + 4);
                graphics.setColor(148, 146, 148);
                int width = moreGamesImages[selectedMoreGame].getWidth();
                graphics.drawRect(bx + (bw >> 1) - (width >> 1) - 2, rowY - 2, width + 3, moreGamesImages[selectedMoreGame].getHeight() + 3);
                graphics.drawImage(moreGamesImages[selectedMoreGame], bx + (bw >> 1), rowY, 17);
                rowY += moreGamesImages[selectedMoreGame].getHeight() + 5;
                graphics.setClip(0, 0, 128, 128);
            }
            if (wapLinks[selectedMoreGame] != null) {
                if (objectOptionIds[currentSection].length > 0) {
                    int lineCount = TextManager.textLines[objectOptionIds[currentSection][0]].length;
                    int line = 0;
                    // Every line but the last is drawn, each only when it fits.
                    while (line < lineCount - 1) {
                        int lineHeight = TextManager.getLineHeight(objectOptionIds[currentSection][0]) + blockSpacing[block];
                        if (rowY >= by && rowY + lineHeight < by + bh + blockSpacing[block]) {
                            TextManager.drawTextLine(objectOptionIds[currentSection][0], line, bx + (bw >> 1), rowY, graphics, flags);
                        }
                        rowY += lineHeight;
                        line++;
                    }
                    int labelHeight = TextManager.getLineHeight(objectOptionIds[currentSection][0]) + blockSpacing[block];
                    if (rowY >= by && rowY + labelHeight < by + bh + blockSpacing[block]) {
                        TextManager.drawTextWithSuffix(objectOptionIds[currentSection][0], lineCount - 1, ":", bx + (bw >> 1), rowY, TextManager.textFonts[objectOptionIds[currentSection][0]], 0, graphics, flags);
                    }
                    rowY += labelHeight;
                }
                byte linkHeight = TextManager.lineHeights[0];
                if (rowY >= by && rowY + linkHeight < by + bh + blockSpacing[block]) {
                    int linkWidth;
                    // A link wider than the box is drawn twice with a gap of a quarter box width,
                    // so it scrolls as a loop. Once the first copy has moved a whole period off
                    // the left, the offset jumps forward by that period: a 200 px link in a 100 px
                    // box gives a 225 px period.
                    if ((linkWidth = TextManager.getStringWidth(wapLinks[selectedMoreGame], 0, -1)) > bw) {
                        graphics.setClip(bx, by, bw, bh);
                        TextManager.drawString(wapLinks[selectedMoreGame], bx + marqueeOffset, rowY, 0, -1, graphics, 0);
                        TextManager.drawString(wapLinks[selectedMoreGame], bx + marqueeOffset + linkWidth + (bw >> 2), rowY, 0, -1, graphics, 0);
                        graphics.setClip(0, 0, 128, 128);
                    } else {
                        TextManager.drawString(wapLinks[selectedMoreGame], centerX, rowY, 0, -1, graphics, flags);
                    }
                    if (linkWidth > bw) {
                        needRepaint = true;
                        if (marqueeOffset + linkWidth + (bw >> 2) < 0) {
                            marqueeOffset = (short) (marqueeOffset + linkWidth + (bw >> 2));
                            marqueeSpeed = 0;
                        }
                    }
                }
            }
        }
        short link = objectSoftKeySet[currentSection];
        // The left soft key icon is hidden on more-games screens when the game has no link,
        // matching select doing nothing there.
        if (leftSoftKeyIcon[link] != -1 && (type != 5 && type != 6 || wapLinks[selectedMoreGame] != null)) {
            graphics.drawImage(GameEngine.sprites[7].images[leftSoftKeyIcon[link]], 0, 128 - GameEngine.sprites[7].heights[leftSoftKeyIcon[link]], 0);
        }
        if (rightSoftKeyIcon[link] != -1) {
            graphics.drawImage(GameEngine.sprites[7].images[rightSoftKeyIcon[link]], 128 - GameEngine.sprites[7].widths[rightSoftKeyIcon[link]], 128 - GameEngine.sprites[7].heights[rightSoftKeyIcon[link]], 0);
        }
        // An overflowing list gets two frames of sprite set 7, and the more-games screen gets one
        // when there is more than one game.
        if (objectType[currentSection] == 0 && contentHeight > bh) {
            GameEngine.drawFrame(GameEngine.sprites[7], 12, 0, 57, 135, 2, graphics);
            GameEngine.drawFrame(GameEngine.sprites[7], 13, 0, 71, 135, 2, graphics);
        }
        if (objectType[currentSection] == 5 && moreGamesCount > 1) {
            GameEngine.drawFrame(GameEngine.sprites[7], 10, 0, 64, 128, 2, graphics);
        }
    }

    /**
     * Keeps the section's scroll offset in range or derives it. Lists keep the highlight near the
     * middle, and other types centre short content or clamp long content.
     */
    private static void clampScroll() {
        short type = objectType[currentSection];
        short block = objectBlockIndex[currentSection];
        short flags = blockAnchors[block];
        int boxHeight = blockHeight[block];
        short contentHeight = objectContentHeight[currentSection];
        if (type == 0) {
            // Every row is taken as tall as the first option. Box 60 and row 12 give 5 visible
            // rows, and selection 4 gives -48 + 24 = -24, which is then clamped between 60 -
            // content and 0.
            if (contentHeight >= boxHeight) {
                short sel = objectSelection[currentSection];
                int optH = TextManager.getTextHeight(objectOptionIds[currentSection][0], blockSpacing[block]);
                int visibleRows = boxHeight / optH;
                objectScrollOffset[currentSection] = 0;
                objectScrollOffset[currentSection] -= sel * optH;
                objectScrollOffset[currentSection] += optH * (visibleRows >> 1);
                if (objectScrollOffset[currentSection] > 0) {
                    objectScrollOffset[currentSection] = 0;
                } else if (objectScrollOffset[currentSection] < optH * visibleRows - contentHeight) {
                    objectScrollOffset[currentSection] = (short) (optH * visibleRows - contentHeight);
                }
            } else {
                objectScrollOffset[currentSection] = 0;
            }
        } else if (type != 5 && type != 6) {
            // Content shorter than the box is centred when anchor bit 2 is set: box 80 and content
            // 50 give 15. Otherwise the offset stays between box - content and 0.
            if (contentHeight < boxHeight) {
                if ((flags & 2) > 0) {
                    objectScrollOffset[currentSection] = (short) (boxHeight - contentHeight >> 1);
                } else {
                    objectScrollOffset[currentSection] = 0;
                }
            } else if (objectScrollOffset[currentSection] > 0) {
                objectScrollOffset[currentSection] = 0;
            } else if (objectScrollOffset[currentSection] < boxHeight - contentHeight) {
                objectScrollOffset[currentSection] = (short) (boxHeight - contentHeight);
            }
        } else {
            // The height is rebuilt for the game on show (image height plus 5, the description and
            // one link line) and stored back before clamping.
            contentHeight = 0;
            if (moreGamesImages[selectedMoreGame] != null) {
                contentHeight = (short) (contentHeight + (moreGamesImages[selectedMoreGame].getHeight() + 5));
            }
            if (wapLinks[selectedMoreGame] != null) {
                if (objectOptionIds[currentSection].length > 0) {
                    contentHeight = (short) (contentHeight + TextManager.getTextHeight(objectOptionIds[currentSection][0], blockSpacing[block]));
                }
                contentHeight = (short) (contentHeight + TextManager.lineHeights[0]);
            }
            objectContentHeight[currentSection] = contentHeight;
            if (contentHeight < boxHeight) {
                if ((flags & 2) > 0) {
                    objectScrollOffset[currentSection] = (short) (boxHeight - contentHeight >> 1);
                } else {
                    objectScrollOffset[currentSection] = 0;
                }
            } else if (objectScrollOffset[currentSection] > 0) {
                objectScrollOffset[currentSection] = 0;
            } else if (objectScrollOffset[currentSection] < boxHeight - contentHeight) {
                objectScrollOffset[currentSection] = (short) (boxHeight - contentHeight);
            }
        }
    }

    /**
     * Called after every tick's repaint. The menu draws only when needRepaint is set, and the
     * other states redraw every time.
     */
    public final void paint(Graphics graphics) {
        if (state != 0) {
            // Outside the menu the flag stays set, so the menu is drawn in full when state returns
            // to 0.
            needRepaint = true;
        }
        int i, lineCount;
        if (state == 2) {
            if (introPhase == 3 || introPhase == 4) {
                // Phases 3 and 4 use a coloured background and the others black.
                graphics.setColor(0xED1B2D);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(255);
            if (introPhase <= 1) {
                if (introImages[0] != null) {
                    // Anchor 3 centres the image on the point. The second image of a pair is
                    // placed lower, using its height.
                    graphics.drawImage(introImages[0], 64, 64, 3);
                    if (introImages[1] != null) {
                        graphics.drawImage(
                                introImages[1], 64, 123 - introImages[1].getHeight(), 3);
                    }
                }
            } else if (introPhase == 3 || introPhase == 4) {
                if (introImages[3] != null) {
                    graphics.drawImage(introImages[3], 64, 64, 3);
                    if (introImages[4] != null) {
                        graphics.drawImage(
                                introImages[4], 64, 123 - introImages[4].getHeight(), 3);
                    }
                }
            } else if (introPhase < introImageCount && introImages[introPhase] != null) {
                graphics.drawImage(introImages[introPhase], 64, 64, 3);
            }
        } else if (state == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            // The bar shows loadStep - 1 of 14, so it stays empty for the first two steps.
            drawProgressBar(graphics, loadStep - 1, 14);
            if (loadStep >= 1) {
                graphics.setClip(0, 0, 128, 128);
                // Text 73's lines are stacked up from the bottom with 2 px gaps. With 3 lines of
                // height 10 they sit at y 84 and 96, and the last, with the dots, at 108.
                lineCount = TextManager.textLines[73].length;
                for (i = 0; i < lineCount - 1; i++) {
                    TextManager.drawTextLine(73, i, (128 - TextManager.getLineWidth(73, i)) / 2, 128 - (lineCount - i - 1) * 2 - (1 + lineCount - i) * TextManager.getLineHeight(73), graphics, 0);
                }
                int lastX = (128 - TextManager.getLineWidth(73, i)) / 2;
                TextManager.drawTextWithSuffix(73, i, loadingDots.toString(), lastX, 128 - 2 * TextManager.getLineHeight(73), 0, 0, graphics, 0);
                loadingDots.append(".");
                if (loadingDots.length() == 6) {
                    // delete with an end past the length clears the buffer, so 0 to 5 dots are
                    // shown in turn.
                    loadingDots.delete(0, 10);
                }
            }
        } else if (state == 4) {
            drawLanguageSwitch(graphics);
        } else if (state == 0) {
            if (needRepaint) {
                needRepaint = false;
                drawSection(graphics);
            }
        } else if (state == 1) {
            GameEngine.paintFrame(graphics);
        }
    }

    /**
     * Draws a 96 by 6 px bar at (16, 64) whose visible width is progressWidth + 96 * progress /
     * total, so 7 of 14 shows 48 px. Nothing is drawn for progress 0 or less.
     */
    public static void drawProgressBar(Graphics graphics, int progress, int total) {
        if (progress <= 0) {
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(16, 64, 96, 6);
        graphics.setClip(16, 64, progressWidth + 96 * progress / total, 6);
        // Columns fade from shade 194 at the centre toward black at both ends, and the clip
        // decides how much shows.
        for (int k = 0; k < 48; k++) {
            int shade = 194 * (48 - k) / 48;
            graphics.setColor(shade, shade, shade);
            graphics.fillRect(64 - k - 1, 64, 1, 6);
            graphics.fillRect(64 + k, 64, 1, 6);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    // Maps device key codes to action codes: 299 select, 300 up, 301 down, 302 left, 303 right,
    // 304 left soft key, 305 back, 306 menu.
    private static int mapKeyCode(int key) {
        // Text mode also decides below that digits stay raw and that the menu key acts as back.
        textInputMode = state == 0 && objectType[currentSection] == 4;
        int abs;
        // Codes are compared as absolute values, so a raw -6 and a raw 6 both map to 304.
        if ((abs = Math.abs(key)) == KEY_OK) {
            return 304;
        }
        if (abs == KEY_BACK || textInputMode && abs == KEY_MENU) {
            return 305;
        }
        if (abs == KEY_MENU) {
            return 306;
        }
        // Outside text mode, keypad 5, 2, 8, 4 and 6 act as select, up, down, left and right. In
        // text mode they pass through for typing.
        if (abs == KEY_FIRE || key == KEY_NUM5 && !textInputMode) {
            return 299;
        }
        if (abs == KEY_UP || key == KEY_NUM2 && !textInputMode) {
            return 300;
        }
        if (abs == KEY_DOWN || key == KEY_NUM8 && !textInputMode) {
            return 301;
        }
        if (abs == KEY_LEFT || key == KEY_NUM4 && !textInputMode) {
            return 302;
        }
        if (abs == KEY_RIGHT || key == KEY_NUM6 && !textInputMode) {
            return 303;
        }
        // Codes that match nothing pass through unchanged.
        return key;
    }

    /**
     * Record layout: vibrate flag, volume, language slot, player name, then the GameEngine state.
     * loadGame must read in the same order. Only the newest record is kept, and it is replaced on
     * every save.
     */
    public static void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(stream);
        try {
            dataOut.writeBoolean(vibrateEnabled);
            dataOut.writeByte(volume);
            dataOut.writeInt(languageSlot);
            dataOut.writeUTF(playerName.toString());
            GameEngine.saveState(dataOut);
            RecordStore recordStore;
            // The store is opened or created. The newest record, taken as the one with the next id
            // minus one, is deleted, then the new record is added.
            if ((recordStore = RecordStore.openRecordStore("Witcher", true)).getNumRecords() != 0) {
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }
            byte record[];
            recordStore.addRecord(record = stream.toByteArray(), 0, record.length);
            recordStore.closeRecordStore();
            dataOut.close();
            stream.close();
        } catch (Exception _ex) {
        }
        // Saved progress can change which options are enabled.
        updateOptionEnabled();
    }

    /**
     * Restores the fields saveGame writes, in the same order. With no record the defaults stay.
     */
    private static void loadGame() {
        byte record[] = null;
        ByteArrayInputStream stream = null;
        DataInputStream dataIn = null;
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("Witcher", true)).getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return;
            }
            record = recordStore.getRecord(recordStore.getNextRecordID() - 1);
            recordStore.closeRecordStore();
        } catch (Exception _ex) {
        }
        // If reading the store failed, record is null and the stream throws, which is caught. A
        // short record leaves the fields read before the failure set.
        try {
            stream = new ByteArrayInputStream(record);
            dataIn = new DataInputStream(stream);
            vibrateEnabled = dataIn.readBoolean();
            volume = dataIn.readByte();
            languageSlot = dataIn.readInt();
            playerName = new StringBuffer(dataIn.readUTF());
            GameEngine.loadState(dataIn);
        } catch (Exception _ex) {
            return;
        }
    }

    // Counts the bytes of a resource by reading it through.
    private static int readResourceSize(String name, Class cls) {
        int readBytes;
        InputStream resourceAsStream;
        byte data[] = new byte[1024];
        int sizeRead = 0;
        // A missing resource gives a null stream. The NullPointerException from read is not caught
        // here and reaches loadSound's catch.
        resourceAsStream = cls.getClass().getResourceAsStream(name);
        try {
            while ((readBytes = resourceAsStream.read(data, 0, data.length)) > 0) {
                sizeRead += readBytes;
            }
            resourceAsStream.close();
        } catch (IOException _ex) {
        }
        return sizeRead;
    }

    /**
     * Loads /index.ott into the shared sound. The resource is read twice, first only to size the
     * buffer. Returns true on failure, so callers play only on false.
     */
    private static boolean loadSound(int index) {
        try {
            int size = readResourceSize(new StringBuffer().append("/").append(index).append(".ott").toString(), midlet.getClass());
            byte[] buffer = new byte[size];

            DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(index).append(".ott").toString()));

            stream.readFully(buffer);
            stream.close();

            soundLoadFailed = false;

            try {
                sound = new Sound(buffer, 1);
            } catch (Exception e) {

            }
        } catch (Exception e) {
            soundLoadFailed = true;
        }

        return soundLoadFailed;
    }

    private static void playSound(int loopCount) {
        try {
            // The gain is 30 per volume step, so 0 is silent and 5 gives 150.
            sound.setGain(30 * volume);
            // A loop count of 0 repeats without end in the platform Sound class.
            sound.play(loopCount);
        } catch (Exception _ex) {
        }
    }

    /**
     * Does nothing until a sound has been created.
     */
    public static void stopSound() {
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Track 0, the one restartMusic uses for the menu, loops, and other tracks play once.
     */
    public static void playTrack(int index) {
        playTrackOrEffect(index, index == 0);
    }

    public static void playTrackOrEffect(int index, boolean loop) {
        if (!loadSound(index)) {
            playSound(loop ? 0 : 1);
        }
    }

    /**
     * Runs the vibrator for 300 ms when it is enabled. An IllegalStateException is ignored.
     */
    public static void vibrate() {
        if (vibrateEnabled) {
            try {
                DeviceControl.startVibra(100, 300L);
            } catch (IllegalStateException _ex) {
            }
        }
    }

    /**
     * One step of the language switch, called for steps 0 to 7. The language loads before the
     * layout is recomputed, because the layout measures that language's texts. The new language is
     * then saved and the previous section opens.
     */
    public static void runLanguageSwitchStep(int step) {
        if (step == 0) {
            // Step 0 only lets the switch screen paint once before the work starts.
            return;
        } else if (step == 1) {
            TextManager.loadLanguage(midlet, languageSlot);
            return;
        } else if (step == 2) {
            computeLayout();
            return;
        } else if (step == 3) {
            GameEngine.wrapPanelTexts();
            return;
        } else if (step == 4) {
            saveGame();
            return;
        } else if (step == 5) {
            // Steps 6 and 7 do nothing, and the thread opens the menu after step 7.
            setCurrentSection(objectBackAction[currentSection]);
        }
    }

    /**
     * Sections 8 and 18 are rebuilt with one header row followed by highScoreCount + 1 fixed rows.
     * Their optionEnabled arrays are left as loaded, so they must not be of type 0.
     */
    private static void setupScoreTables() {
        // Texts 73 and 74 are wrapped to 115 px.
        TextManager.wrapText(73, 115, true);
        TextManager.wrapText(74, 115, true);
        // Both tables get highScoreCount + 2 rows: header 164, then fixed rows in font 0. Section
        // 8 rows carry action -1, which opens nothing, and section 18 rows open section 12.
        objectOptionCount[8] = (short) (GameEngine.highScoreCount + 2);
        objectOptionIds[8] = new short[GameEngine.highScoreCount + 2];
        objectOptionActions[8] = new short[GameEngine.highScoreCount + 2];
        objectOptionCount[18] = (short) (GameEngine.highScoreCount + 2);
        objectOptionIds[18] = new short[GameEngine.highScoreCount + 2];
        objectOptionActions[18] = new short[GameEngine.highScoreCount + 2];
        objectOptionIds[8][0] = 164;
        objectOptionActions[8][0] = -1;
        objectSoftKeySet[8] = 2;
        objectOptionIds[18][0] = 164;
        objectOptionActions[18][0] = 12;
        for (int i = 1; i < GameEngine.highScoreCount + 2; i++) {
            objectOptionIds[8][i] = 10000;
            objectOptionActions[8][i] = -1;
            objectOptionIds[18][i] = 10000;
            objectOptionActions[18][i] = 12;
        }
    }

    /**
     * Types 1 to 6 and 100 scroll by pixels, and any other type, such as 0, is a selectable list.
     */
    private static boolean isScrollingSection(int index) {
        if (objectType[index] == 1 || objectType[index] == 2 || objectType[index] == 100 || objectType[index] == 4
                || objectType[index] == 5 || objectType[index] == 6 || objectType[index] == 3) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes which list options can be selected from GameEngine progress, then moves any
     * highlight off a disabled option.
     */
    private static void updateOptionEnabled() {
        int changed = 0;
        for (int section = 0; section < sectionCount; section++) {
            changed = 0;
            if (objectType[section] != 0) {
                continue;
            }
            for (int opt = 0; opt < objectOptionCount[section]; opt++) {
                if (objectOptionActions[section][opt] == 109) {
                    // 109 needs lastStage between 0 and 11. 13 needs highestStage of 0 or more. A
                    // 150 option's index is its stage and must not exceed highestStage.
                    optionEnabled[section][opt] = GameEngine.lastStage >= 0 && GameEngine.lastStage <= 11;
                    changed = 1;
                    continue;
                }
                if (objectOptionActions[section][opt] == 13) {
                    optionEnabled[section][opt] = GameEngine.highestStage >= 0;
                    changed = 1;
                    continue;
                }
                if (objectOptionActions[section][opt] != 150) {
                    continue;
                }
                optionEnabled[section][opt] = opt <= GameEngine.highestStage;
                changed = 1;
            }
            if (changed != 0) {
                // Steps forward with wrap to the first enabled option, trying at most count + 1
                // positions. With options 0 and 1 disabled and selection 0, it ends at 2.
                int count = objectOptionCount[section];
                do {
                    if (optionEnabled[section][objectSelection[section]]) {
                        break;
                    }
                    objectSelection[section] = (short) (objectSelection[section] == objectOptionCount[section] - 1 ? 0
                            : objectSelection[section] + 1);
                } while (--count >= 0);
            }
        }
    }

    /**
     * Handles the options that leave the menu or change global settings. It returns false, so that
     * handleAction still runs afterwards and treats action values 0 to 99 as section jumps, except
     * for an empty name on the name entry screen, which returns true and keeps the screen open.
     */
    private static boolean handleSpecialAction(short action, int key) {
        if (key == 299 || key == 304) {
            // 108 starts a new run, 109 begins stage 0, 150 begins the stage at the highlighted
            // index, and 111 resumes. Each switches to state 1.
            if (action == 108) {
                state = 1;
                GameEngine.hardMode = false;
                GameEngine.startNewRun();
            } else if (action == 109) {
                state = 1;
                GameEngine.hardMode = false;
                GameEngine.beginStage(0, true);
            } else if (action == 111) {
                state = 1;
                restartMusic();
            } else if (action == 150) {
                state = 1;
                GameEngine.hardMode = false;
                GameEngine.beginStage(objectSelection[currentSection], false);
            } else if (action == 151) {
                // 151 needs highestStage 100, and otherwise section 21 opens.
                if (GameEngine.highestStage == 100) {
                    state = 1;
                    GameEngine.startFinalGame();
                } else {
                    setCurrentSection((short) 21);
                }
            } else if (action == 104) {
                // On first start, setupLanguageSections left state 0 with loadStep at 1. Setting
                // state 3 here resumes loading from step 1, after which the menu continues at the
                // sound prompt.
                if (isOtherLanguage(objectSelection[currentSection])) {
                    languageSlot = objectSelection[currentSection];
                    TextManager.loadLanguage(midlet, languageSlot);
                    computeLayout();
                    GameEngine.wrapPanelTexts();
                    saveGame();
                }
                state = 3;
                setCurrentSection(soundPromptSection);
            } else if (action == 105) {
                if (isOtherLanguage(objectSelection[currentSection])) {
                    // The loading text is copied in the current language before the slot changes,
                    // so the switch screen can show it while TextManager reloads.
                    languageSwitchFont = 0;
                    int length = TextManager.textLines[73].length;
                    languageSwitchLines = new StringBuffer[length];
                    for (int i = 0; i < length; i++) {
                        languageSwitchLines[i] = new StringBuffer(TextManager.getLine(73, i));
                    }
                    languageSlot = objectSelection[currentSection];
                    state = 4;
                    loadStep = 0;
                    stopSound();
                }
            } else if (action == 106) {
                // handleAction then runs its own 106 branch, which saves and goes back.
                GameEngine.initHighScores();
            } else if (objectType[currentSection] == 4) {
                // An empty name is rejected and the screen stays open. Otherwise the name replaces
                // playerName and the label at GameEngine.insertSlot, and is saved.
                if (nameInput.length() == 0) {
                    return true;
                }
                // delete(0, 100) empties both buffers before the new name is appended.
                playerName.delete(0, 100);
                playerName.append(nameInput.toString());
                GameEngine.highScoreNames[GameEngine.insertSlot].delete(0, 100);
                GameEngine.highScoreNames[GameEngine.insertSlot].append(playerName.toString());
                saveGame();
            }
        } else if (key == 305 && action == 111) {
            state = 1;
            restartMusic();
        }
        // 152 toggles hints on select, soft key, left or right, and saves.
        if (action == 152 && (key == 299 || key == 304 || key == 302 || key == 303)) {
            GameEngine.hintsOn = !GameEngine.hintsOn;
            marqueeOffset = 0;
            marqueeSpeed = 0;
            saveGame();
        }
        return false;
    }

    /**
     * Restarts the menu music, or the stage music while in game. Other states do nothing.
     */
    public static void restartMusic() {
        if (state == 0 || state == 4) {
            playTrack(0);
        } else if (state == 1) {
            GameEngine.playStageMusic();
        }
    }

    /**
     * Draws the rows that special sections lay out on their own, and disabled or hint options in
     * lists. It returns true only when the row was fully drawn here. For fixed rows the font is
     * the option id minus 10000.
     */
    private static boolean drawOption(int opt, int centerX, int rowY, int bx, int by, int bw, int bh, int rowHeight, Graphics graphics) {
        int optWidth = 0;
        short block = objectBlockIndex[currentSection]; //blockId sekcji
        short spacing = blockSpacing[block];
        short flags = blockAnchors[block];
        if (objectType[currentSection] != 0) {
            if (objectType[currentSection] == 100) {
                graphics.setClip(bx, by, bw, bh);
                // Rows 1 to 4 get sprite frames 12 to 15, anchored bottom centre (33) and clipped
                // to the box.
                if (opt >= 1 && opt <= 4) {
                    graphics.drawImage(GameEngine.sprites[7].images[12 + (opt - 1)], centerX, rowY - 2, 33);
                }
                graphics.setClip(0, 0, 128, 128);
            } else if (objectType[currentSection] == 4) {
                // On name entry, row 1 shows GameEngine.arenaScore and row 3 the typed name with a
                // caret.
                if (rowY >= by && rowY + rowHeight - spacing < by + bh) {
                    if (opt == 1) {
                        TextManager.drawString(
                                new StringBuffer().append("").append(GameEngine.arenaScore).toString(),
                                centerX, rowY, objectOptionIds[currentSection][opt] - 10000, 0, graphics, 1);
                    } else if (opt == 3) {
                        TextManager.drawString(
                                nameInput.toString(),
                                centerX, rowY, objectOptionIds[currentSection][opt] - 10000, 0, graphics, 1);
                        // Bit 2 of tickCount blinks the caret, 4 ticks on and 4 off. Its x is
                        // measured from the centre: the width before the cursor minus half the
                        // full width, so a 40 px name with 10 px before the cursor puts it 10 px
                        // left of centre.
                        if ((tickCount & 4L) != 0L) {
                            int caretX = TextManager.getStringWidth(
                                    nameInput.toString().substring(0, cursorPos), objectOptionIds[currentSection][opt] - 10000, 0) - TextManager.getStringWidth(nameInput.toString(), objectOptionIds[currentSection][opt] - 10000, 0) / 2;
                            graphics.setColor(255, 0, 0);
                            graphics.drawLine(centerX + caretX, rowY, centerX + caretX, rowY + TextManager.lineHeights[0]);
                        }
                    }
                }
            } else if (objectType[currentSection] == 3 && opt > 1 && rowY >= by && rowY + rowHeight <= by + bh) {
                TextManager.drawString(
                        GameEngine.highScoreNames[opt - 2].toString(),
                        bx, rowY, objectOptionIds[currentSection][opt] - 10000, 0, graphics, 4);
                TextManager.drawString(
                        new StringBuffer().append("").append(GameEngine.highScores[opt - 2]).toString(),
                        bx + bw, rowY, objectOptionIds[currentSection][opt] - 10000, 0, graphics, 8);
            }
        } else {
            // Disabled list options are drawn here with no value suffix, and anchor bit 1 also
            // adds sprite 21.
            if (!optionEnabled[currentSection][opt]) {
                optWidth = TextManager.getLineWidth(objectOptionIds[currentSection][opt], 0);
                if (optWidth > bw) {
                    graphics.setClip(bx, by, bw, bh);
                    TextManager.drawTextBlock(
                            objectOptionIds[currentSection][opt], opt == objectSelection[currentSection] ? marqueeOffset : 0, rowY - by, bx, by, bh, graphics, 4, spacing);
                    graphics.setClip(0, 0, 128, 128);
                } else {
                    TextManager.drawTextBlock(objectOptionIds[currentSection][opt], centerX - bx, rowY - by, bx, by, bh, graphics, flags, spacing);
                }
                if (opt == objectSelection[currentSection]) {
                    if (optWidth > bw) {
                        needRepaint = true;
                        if (marqueeOffset + optWidth < 0) {
                            marqueeOffset = (short) bw;
                            marqueeSpeed = 0;
                        }
                    }
                }
                if ((flags & 1) == 1) {
                    graphics.drawImage(GameEngine.sprites[7].images[21], centerX, rowY - 1, flags);
                }
                return true;
            }
            // The hints row (152) shows its on or off value the same way as the vibration row.
            if (objectOptionActions[currentSection][opt] == 152) {
                int valueId = GameEngine.hintsOn ? optionOnValue : optionOffValue;
                optWidth = TextManager.getLineWidth(objectOptionIds[currentSection][opt], 0) + TextManager.getStringWidth(": ", TextManager.textFonts[objectOptionIds[currentSection][opt]], 0) + TextManager.getLineWidth(valueId, 0);
                if (optWidth > bw) {
                    graphics.setClip(bx, by, bw, bh);
                    TextManager.drawTextWithValue(
                            objectOptionIds[currentSection][opt], 0, ": ", valueId, 0, bx + (opt == objectSelection[currentSection] ? marqueeOffset : 0), rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], spacing, graphics, 4);
                    graphics.setClip(0, 0, 128, 128);
                } else {
                    TextManager.drawTextWithValue(
                            objectOptionIds[currentSection][opt], 0, ": ", valueId, 0, centerX, rowY, TextManager.textFonts[objectOptionIds[currentSection][opt]], spacing, graphics, flags);
                }
                if (opt == objectSelection[currentSection]) {
                    if (optWidth > bw) {
                        needRepaint = true;
                        if (marqueeOffset + optWidth < 0) {
                            marqueeOffset = (short) bw;
                            marqueeSpeed = 0;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false, so drawSection draws every sprite of the group.
     */
    private static boolean isHidden() {
        return false;
    }

    /**
     * Language switch screen: a progress bar over 7 steps and the copied loading text with growing
     * dots. Every line except the last is stacked up from the bottom.
     */
    private static void drawLanguageSwitch(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // Progress is loadStep out of 7.
        drawProgressBar(graphics, loadStep, 7);
        graphics.setClip(0, 0, 128, 128);
        if (languageSwitchLines != null) {
            int lineCount = languageSwitchLines.length;
            for (int i = 0; i < lineCount - 1; i++) {
                // Same bottom-up stacking as the loading screen, using the line height of
                // languageSwitchFont.
                TextManager.drawString(languageSwitchLines[i].toString(), 64, 128 - (lineCount - i - 1) * 2 - (1 + lineCount - i) * TextManager.lineHeights[languageSwitchFont], languageSwitchFont, 0, graphics, 1);
            }
            int lastX = (128 - TextManager.getStringWidth(languageSwitchLines[lineCount - 1].toString(), languageSwitchFont, 0)) / 2;
            TextManager.drawString(new StringBuffer().append(languageSwitchLines[lineCount - 1].toString()).append(loadingDots.toString()).toString(), lastX, 128 - 2 * TextManager.lineHeights[languageSwitchFont], languageSwitchFont, 0, graphics, 0);
            loadingDots.append(".");
            if (loadingDots.length() == 6) {
                loadingDots.delete(0, 10);
            }
        }
    }

    /**
     * Picks the game shown on the exit more-games screen.
     */
    public static Random random = new Random();
    /**
     * Result of the last loadSound. When true, playback is skipped.
     */
    public static boolean soundLoadFailed;
    /**
     * The single Sound object, replaced by each successful loadSound.
     */
    public static Sound sound;

    /**
     * Virtual keys
     **/
    public static final int KEY_OK = Math.abs(-6);
    /**
     * Stored positive so that mapKeyCode can compare them with the absolute raw code.
     */
    public static final int KEY_BACK = Math.abs(-7);
    public static final int KEY_MENU = Math.abs(-8);
    public static final int KEY_FIRE = Math.abs(-5);
    public static final int KEY_UP = Math.abs(-1);
    public static final int KEY_DOWN = Math.abs(-2);
    public static final int KEY_LEFT = Math.abs(-3);
    public static final int KEY_RIGHT = Math.abs(-4);

    /**
     * Copy of the loading text made before a language switch, drawn by drawLanguageSwitch.
     */
    public static StringBuffer[] languageSwitchLines;
    /**
     * Font index for those lines, set to 0 before a switch.
     */
    public static byte languageSwitchFont;

}
