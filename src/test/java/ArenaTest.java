import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The final game (arena) jobs, each driven by keys from the game's own start. */
public class ArenaTest {

    /**
     * Key codes as the game receives them; FIVE is the character code of '5'.
     */
    static final int SELECT = -5, BACK = -7, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53;
    static final Font SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    GameHarness h;

    int n(String f) { return ((Number) h.get("GameCanvas", f)).intValue(); }
    int e(String f) { return ((Number) h.get("GameEngine", f)).intValue(); }
    Object ge(String f) { return h.get("GameEngine", f); }
    short[] hp() { return (short[]) ge("unitHealth"); }
    int[] scores() { return (int[]) ge("highScores"); }
    String label(int i) { return ((StringBuffer[]) ge("highScoreNames"))[i].toString(); }
    String name() { return h.get("GameCanvas", "nameInput").toString(); }
    short[] a(String f) { return (short[]) h.get("GameCanvas", f); }
    int sec() { return n("currentSection"); }
    boolean menu(int section) { return n("state") == 0 && sec() == section; }

    void await(BooleanSupplier c) { h.waitUntil(c, 5000); }

    /** A first start; the save (made by the sound prompt) says the story is finished and holds these scores. */
    void start(int... table) {
        h = new GameHarness();
        h.toPrompt(true);
        h.set("GameEngine", "highestStage", (byte) 100);
        // Written into the live table before BACK answers the prompt, so the save made there holds
        // them.
        System.arraycopy(table, 0, scores(), 0, table.length);
        h.press(BACK);
        await(() -> menu(12));
    }

    /** Main menu row 3 "Arena" to the final-game intro pages. */
    void arena() {
        h.openRow(3);
        await(() -> n("state") == 1 && e("gameState") == 10);
    }

    /** Passes pages (select) and loading ("press 5") as a player does, until cond holds. */
    void playUntil(BooleanSupplier cond, long ms) {
        h.waitUntil(() -> {
            int s = e("gameState");
            // States 3, 4 and 10 are pages, passed with select; state 9 is loading, which waits
            // for 5.
            if (s == 3 || s == 4 || s == 10) {
                h.press(SELECT);
            } else if (s == 9) {
                h.press(FIVE);
            }
            return cond.getAsBoolean();
        }, ms);
    }

    boolean inPlay() { return e("gameState") == 0; }

    /** The nearest monster alive (not dying), or -1. */
    int nearest() {
        int[] x = (int[]) ge("spriteX");
        byte[] st = (byte[]) ge("unitState");
        int best = -1;
        for (int i = 1; inPlay() && x != null && i < x.length; i++) {
            // Slot 0 is the player, and unit states 4 to 7 count as dying.
            if (hp()[i] > 0 && (st[i] < 4 || st[i] > 7)
                    && (best < 0 || Math.abs(x[i] - x[0]) < Math.abs(x[best] - x[0]))) {
                best = i;
            }
        }
        return best;
    }

    int dx(int i) {
        int[] x = (int[]) ge("spriteX");
        // Positions carry 10 fraction bits, so a difference of 5120 is 5 px.
        return (x[i] - x[0]) >> 10;
    }

    /** Holds left/right toward monster t until d px away (or play, it or the player stops), at most 3 s. */
    void walkTo(int t, int d) {
        int key = dx(t) < 0 ? LEFT : RIGHT;
        h.hold(key);
        long end = System.currentTimeMillis() + 3000;
        while (inPlay() && hp()[t] > 0 && hp()[0] > 0 && Math.abs(dx(t)) > d && System.currentTimeMillis() < end) {
            GameHarness.sleep(20);
        }
        h.release(key);
    }

    /** Walks to the nearest monster and, if strike, strikes it facing it; passes pages; until done. */
    void fight(boolean strike, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        // Striking stops 16 px away, while walking without striking closes to 8 px.
        int d = strike ? 16 : 8;
        while (!done.getAsBoolean()) {
            assertTrue("not done in 60 s", System.currentTimeMillis() < end);
            int t = nearest();
            if (t < 0) {
                // With no monster, this makes one pass over any page and then waits a tick before
                // looking again.
                playUntil(() -> true, 1000);
                h.ticks(1);
            } else if (Math.abs(dx(t)) > d) {
                walkTo(t, d);
            } else if (strike) {
                // Bit 0 of the player's unit state is compared with the side the monster is on. A
                // press toward it turns the player before the strike.
                if ((((byte[]) ge("unitState"))[0] & 1) != (dx(t) > 0 ? 1 : 0)) {
                    h.press(dx(t) > 0 ? RIGHT : LEFT);
                }
                h.press(SELECT);
                h.ticks(3);
            } else {
                h.ticks(1);
            }
        }
    }

    /** Into the monsters without striking until the player is dead and the game-over pages show. */
    void die() {
        fight(false, () -> inPlay() && hp()[0] == 0);
        playUntil(() -> e("gameState") == 11, 10000);
        // Page group 81 follows death, whereas a missed kill quota gives 80.
        assertEquals(81, e("pageGroup"));
    }

    /** The final game from the menu to the name entry, with a score set in play. */
    void toNameEntry(int score) {
        arena();
        playUntil(this::inPlay, 15000);
        h.set("GameEngine", "arenaScore", score); // a score; scoring by kills is played in the run test
        die();
        gameOverPages();
    }

    /** Through the game-over pages to the menu. */
    void gameOverPages() {
        while (n("state") == 1) {
            h.press(SELECT);
        }
    }

    /** A keypad tap on the name entry; the game needs one idle tick before it takes the next key. */
    void tap(int... keys) {
        for (int k : keys) {
            h.press(k);
            idleTick();
        }
    }

    void idleTick() {
        int t = n("tickCount");
        await(() -> n("tickCount") > t);
    }

    /** Holds back until the name is empty (a press deletes one letter; held, it clears the rest). */
    void clearName() {
        h.hold(BACK);
        await(() -> name().isEmpty());
        h.release(BACK);
        idleTick();
    }

    /** The table row of rank r shows exactly that name (left) and score (right) in white, as MenuTest.shows. */
    boolean tableRow(int r, String who, int score) {
        int b = a("objectBlockIndex")[sec()];
        // Rank r sits r + 2 rows below the block top, and each row is a small-font line plus the
        // block's spacing.
        int y = a("objectScrollOffset")[sec()] + a("blockY")[b] + (r + 2) * (SMALL.getHeight() + a("blockSpacing")[b]);
        return h.shows(y, who, 6, Graphics.LEFT, "" + score, 118, Graphics.RIGHT);
    }

    @Test
    public void finalGameRunsArenasScoresKillsAndEndsInTheHighScoreTable() {
        start(100000);
        String old = label(1);
        arena();
        assertEquals(77, e("pageGroup"));
        h.waitUntil(() -> {
            h.press(SELECT);
            return e("gameState") == 3;
        }, 5000);
        assertEquals(100, e("levelIndex"));
        assertEquals(78, e("pageGroup"));
        playUntil(this::inPlay, 10000);
        assertEquals(0, e("roundTicks"));
        assertEquals(4, e("killQuota"));
        fight(true, () -> e("arenaScore") > 0);
        assertTrue(inPlay() && e("killCount") > 0); // kills in this arena: one strike may fell two
        // Points per kill in arenas 100, 101 and 102 are 10, 25 and 50. Example: 3 kills in arena
        // 100 give 30.
        assertEquals(new int[] {10, 25, 50}[e("levelIndex") - 100] * e("killCount"), e("arenaScore"));
        int k = 1;
        while (hp()[k] > 0) {
            k++; // the first free slot: a killed monster's, which a respawn fills first
        }
        int m = k; // monsters come back every respawnInterval (75) ticks of the round timer
        h.waitUntil(() -> hp()[m] > 0, 10000);
        int x = ((int[]) ge("spriteX"))[m];
        await(() -> ((int[]) ge("spriteX"))[m] != x); // it walks
        fight(true, () -> e("killCount") >= 4); // the round's kill quota
        while (e("arenaLevel") == 1) {
            // Arenas run 100, 101, 102 and then back to 100.
            int next = e("levelIndex") == 102 ? 100 : e("levelIndex") + 1;
            h.set("GameEngine", "killCount", e("killQuota")); // the quota, as played in arena 100
            h.set("GameEngine", "roundTicks", e("roundLength")); // the round runs out on the next tick
            await(() -> e("gameState") == 4);
            assertEquals(79, e("pageGroup"));
            h.press(SELECT);
            await(() -> e("gameState") == 3);
            assertEquals(next, e("levelIndex"));
            playUntil(this::inPlay, 10000);
        }
        // Past arena level 1, a round asks for 10 kills in 450 ticks, with a respawn every 60.
        assertArrayEquals(new int[] {10, 450, 60}, new int[] {e("killQuota"), e("roundLength"), e("respawnInterval")});
        // Health is back to 100 at the start of the new level.
        assertEquals(100, hp()[0]);
        die();
        int score = e("arenaScore");
        gameOverPages();
        assertEquals(17, sec());
        assertEquals(h.get("GameCanvas", "playerName").toString(), name());
        // Six single presses empty the preset name, one letter each.
        tap(BACK, BACK, BACK, BACK, BACK, BACK);
        assertEquals("", name());
        tap(50, 50, 56); // 2 2 -> B, 8 -> T
        assertEquals("BT", name());
        tap(LEFT, 54, 54, BACK); // before T: 6 6 -> N, back deletes it
        assertEquals("BT", name());
        tap(54, 54, 54, RIGHT, 55); // 6 6 6 -> O; at the end: 7 -> P
        assertEquals("BOTP", name());
        h.press(SELECT);
        await(() -> menu(18));
        assertEquals("BOTP", label(1));
        assertEquals(score, scores()[1]);
        // The old rank-1 entry moves down to rank 2 with its score of 0.
        assertEquals(old, label(2));
        assertEquals(0, scores()[2]);
        await(() -> tableRow(1, "BOTP", score) && tableRow(2, old, 0));
        h.press(SELECT);
        await(() -> menu(12));
        h.destroy();
        // A new instance on the same record store, so the table must come back from the save.
        h.restart();
        h.toPrompt(false);
        h.press(BACK);
        await(() -> menu(12));
        h.openRow(4);
        await(() -> menu(8) && tableRow(0, label(0), 100000) && tableRow(1, "BOTP", score) && tableRow(2, old, 0));
    }

    @Test
    public void anEmptyNameIsRefusedAndHoldingBackClearsTheName() {
        start(0);
        toNameEntry(500);
        assertEquals(17, sec());
        assertTrue(name().length() > 2);
        clearName();
        h.press(SELECT);
        // After three ticks with select pressed on an empty name, still being in section 17 means
        // the name was refused.
        h.ticks(3);
        assertTrue(menu(17));
        tap(50);
        h.press(SELECT);
        await(() -> menu(18));
        assertEquals("A", label(0));
        assertEquals(500, scores()[0]);
    }

    @Test
    public void aScoreThatDoesNotBeatTheLowestGoesStraightBackToTheMainMenu() {
        // A full table whose lowest score is 500: a score of 500 only ties and does not enter.
        start(900, 800, 700, 600, 500, 500);
        toNameEntry(500);
        assertEquals(12, sec());
        assertArrayEquals(new int[] {900, 800, 700, 600, 500, 500}, scores());
    }

    @Test
    public void aRoundThatEndsShortOfItsKillQuotaEndsTheRun() {
        start(0);
        arena();
        playUntil(this::inPlay, 15000);
        h.set("GameEngine", "arenaScore", 500);
        h.set("GameEngine", "roundTicks", e("roundLength")); // the round runs out, no kill made
        playUntil(() -> e("gameState") == 11, 10000);
        assertEquals(80, e("pageGroup"));
        assertEquals(100, hp()[0]);
        gameOverPages();
        assertEquals(17, sec());
    }

    // --- rules the jobs rest on ---

    @Test
    public void theSameKeyAfterMovingTheCursorStartsANewLetter() {
        start(0);
        toNameEntry(500);
        clearName();
        // RIGHT ends the letter being tapped, so the second 2 starts a new A instead of cycling to
        // B.
        tap(50, RIGHT);
        h.ticks(10);
        tap(50);
        assertEquals("AA", name());
    }
}
