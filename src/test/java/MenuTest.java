/*
 * Drives the game's menus through a GameHarness by pressing and holding key codes. After each key
 * it waits until GameCanvas, GameEngine or TextManager fields, read by name, or the drawn screen
 * reach the expected values. Each test makes a fresh harness and brings the game to the main menu,
 * through start or the same steps written inline, before it uses any helper that reads the
 * selection. Those helpers index per-section arrays by the current section. step moves the
 * highlight one row, open repeats step until a row is highlighted and then selects it, and rowY
 * turns a row into a screen y from the section's scroll offset and its block layout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The menu jobs, each driven by keys from the game's own start. */
public class MenuTest {

    /**
     * Key codes handed to h.press and h.hold by name.
     */
    static final int SELECT = -5, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Anchor flags for h.shows: each expected text is paired with an x and one of these, so L
     * checks left-aligned, C centred and R right-aligned text at that x.
     */
    static final int L = Graphics.LEFT, C = Graphics.HCENTER, R = Graphics.RIGHT;
    /**
     * rowY and the help-width check both measure with this font, so they only hold while the menus
     * draw with it.
     */
    static final Font SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Replaced at the start of every test, directly or through start, so no game state passes from
     * one test to the next through it.
     */
    GameHarness h;

    /**
     * Reads a GameCanvas field by name; n and a cast what it returns.
     */
    Object g(String f) {
        return h.get("GameCanvas", f);
    }

    int n(String f) {
        return ((Number) g(f)).intValue();
    }

    short[] a(String f) {
        return (short[]) g(f);
    }

    /**
     * Index of the section on screen; objectSelection, objectScrollOffset and objectBlockIndex
     * hold one entry per section and are read at this index.
     */
    int sec() {
        return n("currentSection");
    }

    /**
     * Every wait in this class gives up after 5000 ms; the intro test uses its own 20 s loop where
     * that is too short.
     */
    void await(BooleanSupplier c) {
        h.waitUntil(c, 5000);
    }

    /**
     * Lines of one text id as loaded now; the language test keeps ids 13 and 23 from before the
     * switch to compare them with the reloaded ones.
     */
    String[] lines(int id) {
        return ((String[][]) h.get("TextManager", "textLines"))[id];
    }

    int[] scores() {
        return (int[]) h.get("GameEngine", "highScores");
    }

    /**
     * SELECT at the sound prompt answers yes and BACK answers no; either way the main menu
     * follows.
     */
    void start(boolean sound) {
        h = new GameHarness();
        h.toPrompt(true);
        h.press(sound ? SELECT : BACK);
        await(() -> h.at("mainMenuSection"));
    }

    int selection() {
        return a("objectSelection")[sec()];
    }

    /** One move of the highlight: a list moves on the tick after the press, so the key is held until it does. */
    int step(int key) {
        int s = selection();
        h.hold(key);
        // Waiting for any change rather than for s + 1 lets disabled rows be skipped: from row 0,
        // DOWN lands on 3 when rows 1 and 2 are off.
        await(() -> selection() != s);
        // Released as soon as the highlight moves, so one step moves the list by one row.
        h.release(key);
        return selection();
    }

    /**
     * Loops on step instead of counting presses, so it works from whatever row is highlighted and
     * over skipped rows.
     */
    void open(int key, int row, int section) {
        while (selection() != row) {
            step(key);
        }
        h.press(SELECT);
        await(() -> sec() == section);
    }

    /**
     * Waits by role name through h.at, for sections known to this class only by name.
     */
    void back(String role) {
        h.press(BACK);
        await(() -> h.at(role));
    }

    /**
     * Adds the section's scroll offset, the top of its block, and row times the line pitch, which
     * is the font height plus the block spacing. E.g. offset 0, blockY 40, a 10 px font and
     * spacing 2 put row 3 at 40 + 3 * 12 = 76.
     */
    int rowY(int row) {
        int b = a("objectBlockIndex")[sec()];
        return a("objectScrollOffset")[sec()] + a("blockY")[b] + row * (SMALL.getHeight() + a("blockSpacing")[b]);
    }

    boolean shows(int y, Object... parts) {
        return h.shows(y, parts);
    }

    /**
     * Centred at x 64, the middle of the 128-pixel-wide screen the first test checks.
     */
    boolean row(int row, String text) {
        return shows(rowY(row), text, 64, C);
    }


    /**
     * Frames are stored row by row, 128 pixels a row, so rows 100 to 115 are indices 12800 to
     * 14847.
     */
    static int whiteIn(int[] px, int y0, int y1) {
        int c = 0;
        for (int i = y0 * 128; i < y1 * 128; i++) {
            c += GameHarness.white(px[i]) ? 1 : 0;
        }
        return c;
    }

    @Test
    public void startRunsIntroLoadingLanguageAndSoundPromptToTheMenu() {
        h = new GameHarness();
        assertSame(g("instance"), h.current());
        assertEquals(128, h.current().getWidth());
        assertEquals(128, h.current().getHeight());
        // Records each new state value in the order seen, from the first read until state 0 or 20
        // s; the list starts with the value read before the loop.
        List<Integer> states = new ArrayList<>(Arrays.asList(n("state")));
        long end = System.currentTimeMillis() + 20000;
        while (n("state") != 0 && System.currentTimeMillis() < end) {
            if (n("state") != states.get(states.size() - 1)) {
                states.add(n("state"));
            }
            GameHarness.sleep(5);
        }
        // Exactly 2 then 3 must be seen before state 0.
        assertEquals(Arrays.asList(2, 3), states);
        await(() -> h.at("languageChoiceSection") && row(0, "English") && row(1, "Polski"));
        h.ticks(2);
        h.press(SELECT);
        // Peak count of white pixels in rows 100 to 115 over every frame taken while state stays
        // 3; more than 10 means text was drawn there during loading.
        int loadingText = 0;
        end = System.currentTimeMillis() + 5000;
        while (n("state") == 3 && System.currentTimeMillis() < end) {
            loadingText = Math.max(loadingText, whiteIn(h.screenshot(), 100, 116));
        }
        assertTrue("loading text drawn", loadingText > 10);
        // x 62 here, not the 64 that row uses, so shows is called directly.
        await(() -> h.at("soundPromptSection") && shows(rowY(0), "Turn the sound on?", 62, C));
        h.press(BACK);
        await(() -> h.at("mainMenuSection") && row(0, "New game") && row(3, "Arena"));
        // BACK at the prompt leaves volume at 0.
        assertEquals(0, n("volume"));
    }

    @Test
    public void everyMainMenuEntryOpensItsSectionAndBackReturns() {
        h = new GameHarness();
        h.toPrompt(true);
        h.set("GameEngine", "highestStage", (byte) 0); // a save that reached stage 1: select stage opens
        h.press(BACK);
        await(() -> h.at("mainMenuSection"));
        // {row, section} pairs in rising row order, so each open only steps DOWN; row 1 is not
        // listed, and the last section number is read from the canvas by name.
        int[][] entries = {{2, 13}, {3, 21}, {4, 8}, {5, 4}, {6, 5}, {7, 6}, {8, n("moreGamesSection")}};
        for (int[] e : entries) {
            open(DOWN, e[0], e[1]);
            back("mainMenuSection");
        }
    }

    @Test
    public void volumeVibrationAndHintsChangeShowTheirValuesAndSurviveARestart() {
        start(true);
        open(DOWN, 5, 4);
        // {row, key (0 none, DOWN next row), value drawn}; volume wraps 5 -> 0 up and 0 -> 5 down
        Object[][] changes = {{0, 0, "Volume: Max"}, {0, SELECT, "Volume: Off"}, {0, LEFT, "Volume: Max"},
                {0, RIGHT, "Volume: Off"}, {0, RIGHT, "Volume: 1"}, {1, DOWN, "Vibration: On"}, {1, SELECT, "Vibration: Off"},
                {1, RIGHT, "Vibration: On"}, {1, LEFT, "Vibration: Off"}, {2, DOWN, "Hints: On"}, {2, SELECT, "Hints: Off"},
                {2, LEFT, "Hints: On"}, {2, RIGHT, "Hints: Off"}};
        for (Object[] c : changes) {
            // DOWN entries go through step, so the wait is on the highlight change; other nonzero
            // keys are single presses, and 0 only checks what is drawn.
            if ((Integer) c[1] == DOWN) {
                step(DOWN);
            } else if ((Integer) c[1] != 0) {
                h.press((Integer) c[1]);
            }
            int opt = (Integer) c[0];
            // opt is copied to a local so the lambda captures an effectively final int.
            await(() -> selection() == opt && row(opt, (String) c[2]));
        }
        // The values read back after restart are the last ones set above: volume 1, vibration off,
        // hints off.
        h.destroy();
        h.restart();
        h.toPrompt(false);
        assertEquals(1, n("volume"));
        assertEquals(false, g("vibrateEnabled"));
        assertEquals(false, h.get("GameEngine", "hintsOn"));
    }

    @Test
    public void highScoreTableShowsAndResetsThroughOptions() {
        h = new GameHarness();
        h.toPrompt(true);
        scores()[0] = 1234; // a stored score, saved by the sound prompt
        h.press(BACK);
        await(() -> h.at("mainMenuSection"));
        open(DOWN, 4, 8);
        String name = ((StringBuffer[]) h.get("GameEngine", "highScoreNames"))[0].toString();
        // Rows 2 and 3 show the first two entries: the stored 1234 and the next score still at 0,
        // both beside the first stored name.
        await(() -> shows(rowY(2), name, 6, L, "1234", 118, R) && shows(rowY(3), name, 6, L, "0", 118, R));
        back("mainMenuSection");
        open(DOWN, 5, 4);
        // Options row 4 opens section 11, where BACK returns without clearing and SELECT clears
        // the table.
        open(DOWN, 4, 11);
        h.press(BACK);
        await(() -> sec() == 4);
        assertEquals(1234, scores()[0]);
        h.press(SELECT);
        await(() -> sec() == 11);
        h.press(SELECT);
        await(() -> sec() == 4);
        assertEquals(0, scores()[0]);
        // The cleared score stays cleared after a restart.
        h.destroy();
        h.restart();
        h.toPrompt(false);
        assertEquals(0, scores()[0]);
    }

    @Test
    public void languageSwitchRunsAndTheMenuComesBackInPolish() {
        start(false);
        open(DOWN, 5, 4);
        // Kept from before the switch; the asserts compare these arrays with the ones loaded after
        // it.
        String[] options = lines(13);
        String[] help = lines(23);
        open(DOWN, 3, n("languageSwitchSection"));
        // One DOWN in the language list, then SELECT, picks the second language.
        step(DOWN);
        h.press(SELECT);
        // State 4 must show before play returns to 0, with section 4 drawn and its first row in
        // Polish.
        await(() -> n("state") == 4);
        await(() -> n("state") == 0 && sec() == 4 && row(0, "Głośność: Wył."));
        assertArrayEquals(new String[] {"Options"}, options);
        assertArrayEquals(new String[] {"Opcje"}, lines(13));
        assertNotEquals(Arrays.asList(help), Arrays.asList(lines(23)));
        assertTrue(lines(23).length > 1);
        // Each Polish help line must fit within blockWidth[1] when measured in SMALL.
        for (String s : lines(23)) {
            assertTrue(s, SMALL.stringWidth(s) <= a("blockWidth")[1]);
        }
    }

    @Test
    public void helpAndAboutScrollWhileHeldAndStopAtBothEnds() {
        start(false);
        for (int[] e : new int[][] {{6, 5}, {7, 6}}) {
            int s = e[1];
            open(DOWN, e[0], s);
            assertEquals(0, a("objectScrollOffset")[s]);
            // Lowest offset: block height minus content height, negative only when the content is
            // taller than the block.
            int last = a("blockHeight")[1] - a("objectContentHeight")[s];
            assertTrue(last < 0);
            h.hold(DOWN);
            await(() -> a("objectScrollOffset")[s] == last);
            // Three more ticks with the key held show the offset stops at the end instead of going
            // past it.
            h.ticks(3);
            h.release(DOWN);
            assertEquals(last, a("objectScrollOffset")[s]);
            h.hold(UP);
            await(() -> a("objectScrollOffset")[s] == 0);
            h.ticks(3);
            h.release(UP);
            assertEquals(0, a("objectScrollOffset")[s]);
            back("mainMenuSection");
        }
    }

    @Test
    public void aRowWiderThanItsBoxScrollsAsAMarquee() {
        h = new GameHarness();
        h.toPrompt(true);
        h.set("GameEngine", "highestStage", (byte) 5); // a save that reached stage 6
        h.press(BACK);
        await(() -> h.at("mainMenuSection"));
        open(DOWN, 2, 13);
        // Row 5 of the stage list is reached by moving UP from the row highlighted on opening.
        while (selection() != 5) {
            step(UP);
        }
        // Below -40 the row is well into its scroll before frames are compared.
        await(() -> n("marqueeOffset") < -40);
        int[] before = h.screenshot();
        h.ticks(2);
        // Two ticks later the frame must differ, so the text keeps moving.
        assertFalse(Arrays.equals(before, h.screenshot()));
        h.waitUntil(() -> n("marqueeOffset") > 0, 20000); // the text left the box and restarts from its right edge
    }

    @Test
    public void exitShowsMoreGamesWhoseLinkOpensAndQuitsOrBackQuits() {
        start(false);
        open(UP, 9, n("exitMoreGamesSection"));
        int shown = n("selectedMoreGame");
        h.press(RIGHT);
        // RIGHT and LEFT change the entry at once, wrapping over two entries, so no wait is
        // needed.
        assertEquals((shown + 1) % 2, n("selectedMoreGame"));
        h.press(LEFT);
        assertEquals(shown, n("selectedMoreGame"));
        Thread game = (Thread) g("gameThread");
        h.press(SELECT);
        // SELECT ends the game thread and sets state -1; the harness then holds one request, built
        // from property WAP-(index + 1).
        h.waitUntil(() -> !game.isAlive(), 5000);
        assertEquals(-1, n("state"));
        // the game keeps its links in upper case
        assertEquals(Arrays.asList("http://" + GameHarness.props.get("WAP-" + (shown + 1)).toUpperCase()), GameHarness.requests);
        // requests is static, so it is cleared before the second run checks that BACK makes none.
        GameHarness.requests.clear();
        h.restart();
        h.toPrompt(false);
        h.press(BACK);
        await(() -> h.at("mainMenuSection"));
        open(UP, 9, n("exitMoreGamesSection"));
        Thread again = (Thread) g("gameThread");
        h.press(BACK);
        h.waitUntil(() -> !again.isAlive(), 5000);
        assertEquals(-1, n("state"));
        assertTrue(GameHarness.requests.isEmpty());
    }

    @Test
    public void rowsThatNeedProgressAreDisabledAndSkipped() {
        start(false);
        // Rows 1 and 2 of the main menu are off in a fresh game, so one step DOWN from row 0
        // reaches 3 and one UP returns to 0.
        boolean[] enabled = ((boolean[][]) g("optionEnabled"))[n("mainMenuSection")];
        assertFalse(enabled[1]);
        assertFalse(enabled[2]);
        assertEquals(3, step(DOWN));
        assertEquals(0, step(UP));
    }
}
