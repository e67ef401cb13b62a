/*
 * Plays the story through a GameHarness: menus, story and stage pages, stage play, endings,
 * deaths, pause and saves. through answers each page, screen or scene with SELECT until gameState
 * reaches a wanted value. It returns what it answered as short strings, so tests can assert the
 * order of pages. play walks right by keys, pressing UP on a hang or when stuck, and SELECT when a
 * monster is ahead or a scene takes input. The holding flag pairs RIGHT's hold with its release,
 * and every other press goes through key, which releases RIGHT first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The story jobs, each driven by keys from the game's own start. */
public class StoryTest {

    static final int SELECT = -5, BACK = -7, UP = -1, DOWN = -2, RIGHT = -4;
    GameHarness h;
    /**
     * True from walk until stop releases RIGHT.
     */
    boolean holding;

    int c(String f) {
        return ((Number) h.get("GameCanvas", f)).intValue();
    }

    int e(String f) {
        return ((Number) h.get("GameEngine", f)).intValue();
    }

    int e(String f, int i) {
        return ((Number) Array.get(h.get("GameEngine", f), i)).intValue();
    }

    int[] e(String f, int from, int to) {
        // Elements from to to - 1 of an array field: from 0 to 3 gives three values.
        int[] v = new int[to - from];
        for (int i = from; i < to; i++) {
            v[i - from] = e(f, i);
        }
        return v;
    }

    boolean on(String f) {
        return (Boolean) h.get("GameEngine", f);
    }

    int gs() {
        return e("gameState");
    }

    void await(BooleanSupplier b) {
        h.waitUntil(b, 5000);
    }

    /** A fresh game to the main menu; {@code save} sets progress before the sound prompt saves it. */
    void start(Runnable save) {
        h = new GameHarness();
        h.toPrompt(true);
        save.run();
        h.press(BACK);
        await(() -> h.at("mainMenuSection"));
    }

    void restart() {
        h.destroy();
        h.restart();
        // Up to 20 s for the restarted game to reach the prompt, which BACK answers with sound
        // off.
        h.waitUntil(() -> h.at("soundPromptSection"), 20000);
        h.press(BACK);
        await(() -> h.at("mainMenuSection"));
    }

    /** Pause (after any scene the player walked into), quit, confirm. */
    void quitToMenu() {
        // Each try answers any scene until play (0) and then presses BACK, repeating until the
        // pause menu shows or 10 s pass.
        h.waitUntil(() -> {
            through(0);
            h.press(BACK);
            return h.at("pauseMenuSection");
        }, 10000);
        // Pause row 3 leads to section 14, where SELECT confirms the quit.
        h.openRow(3);
        await(() -> c("currentSection") == 14);
        h.press(SELECT);
        await(() -> h.at("mainMenuSection"));
    }

    boolean scene() {
        return gs() == 1 && on("cutsceneActive");
    }

    void key(int k) {
        // Releases RIGHT first, so a held walk never overlaps the press.
        stop();
        h.press(k);
    }

    void stop() {
        if (holding) {
            h.release(RIGHT);
            holding = false;
        }
    }

    void walk() {
        h.hold(RIGHT);
        holding = true;
    }

    /** Answers pages, screens (5 and 6 too) and scenes with select until gameState is {@code stop}; returns what it answered. */
    List<String> through(int stop) {
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (gs() != stop) {
            assertTrue("stuck after " + seen + " in gameState " + gs(), System.currentTimeMillis() < end);
            int g = gs(), pg = e("pageGroup");
            // Page and screen states are answered only if the screen is unchanged after a tick;
            // one that moved on by itself is not recorded.
            if (Arrays.asList(3, 4, 5, 6, 10, 11, 12).contains(g)) {
                h.ticks(1);
                if (g != gs() || pg != e("pageGroup")) {
                    continue; // a screen that passed straight on to the next
                }
                // State 6 is recorded as "6"; the others as state and page group, e.g. "10:25".
                seen.add(g == 6 ? "6" : g + ":" + pg);
                key(SELECT);
            } else if (g == 9 && e("mapLoadStep") == e("mapLoadStepCount") && e("fadeProgress") == 1) {
                seen.add("9"); // loaded: "press 5"
                key(SELECT);
            } else if (scene() && on("inputReady")) {
                seen.add("1:" + e("eventType") + ":" + pg);
                key(SELECT);
            } else {
                h.ticks(1);
            }
        }
        return seen;
    }

    /** Plays right by keys until done: walks, climbs what stops him, strikes monsters ahead, reads scenes. */
    void play(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        int lastX = 0, still = 0;
        while (!done.getAsBoolean()) {
            assertTrue("play stuck at x " + (e("spriteX", 0) >> 10), System.currentTimeMillis() < end);
            int x = e("spriteX", 0), us = e("unitState", 0);
            if (scene()) {
                if (on("inputReady")) {
                    key(SELECT);
                }
            } else if (gs() == 0) {
                // UP climbs from states 20 and 21 and also retries after more than 5 ticks at the
                // same x.
                if (us == 20 || us == 21 || still > 5) {
                    key(UP);
                    still = 0;
                } else if (monsterAhead()) {
                    key(SELECT);
                } else if (!holding) {
                    walk();
                }
                // still counts ticks in a row with no change of x; a move or an UP resets it.
                still = x == lastX ? still + 1 : 0;
                lastX = x;
            }
            h.ticks(1);
        }
        stop();
    }

    boolean monsterAhead() {
        int unit = e("tileWidth");
        // Index 0 is the player, so the scan starts at 1: a live unit less than three tiles right
        // and less than two tiles above or below counts.
        for (int i = 1; i < e("actorCount"); i++) {
            int dx = e("spriteX", i) - e("spriteX", 0);
            if (e("unitHealth", i) > 0 && dx > 0 && dx < 3 * unit && Math.abs(e("spriteY", i) - e("spriteY", 0)) < 2 * unit) {
                return true;
            }
        }
        return false;
    }

    /** Puts the player at cell (col, row from the bottom): only to skip a walk that stage 1's test plays by keys. */
    void place(int col, int row) {
        // x is the cell's middle and y its bottom; velocities are zeroed so the old motion does
        // not carry on.
        Object[][] v = {{"spriteX", col * e("tileWidth") + e("tileWidth") / 2}, {"spriteY", row * e("tileHeight")},
                {"spriteVelX", 0}, {"spriteVelY", 0}};
        for (Object[] f : v) {
            Array.set(h.get("GameEngine", (String) f[0]), 0, f[1]);
        }
    }

    int[] progress() {
        // highestStage then lastStage, as one array for assertArrayEquals.
        return new int[] {e("highestStage"), e("lastStage")};
    }

    @Test
    public void newGameShowsTheStoryIntroThenPlaysStageOne() {
        start(() -> { });
        h.openRow(0);
        assertEquals(1, c("state"));
        // Two story pages, a stage page and the load screen come before play.
        assertEquals(Arrays.asList("10:25", "10:25", "3:27", "9"), through(0));
        assertEquals(0, e("levelIndex"));
        assertEquals(e("maxHealth", 0), e("unitHealth", 0));
        h.ticks(2);
        int[] px = h.screenshot();
        assertTrue("world drawn", Arrays.stream(px).distinct().count() > 4);
        int red = 0; // the HUD's health bar: top left, full
        for (int x = 3; x < 100; x++) {
            red += (px[3 * 128 + x] >> 16 & 0xFF) > 150 && (px[3 * 128 + x] >> 8 & 0xFF) < 80 ? 1 : 0;
        }
        // Red at every x from 3 to 99 on row 3, 97 pixels, means the bar is full.
        assertEquals(97, red);
        // A new game has saved no progress yet.
        assertArrayEquals(new int[] {0, 0}, progress());
    }

    @Test
    public void finishingStageOneGivesTheCardBonusAndUpgradeThenStageTwoAndSaves() {
        start(() -> { });
        h.openRow(0);
        through(0);
        play(() -> gs() == 1 && e("eventType") == 6);
        assertArrayEquals("cards 1 and 3 picked up", new int[] {1, 0, 1}, e("cardSlots", 0, 3));
        // The stage end shows page 4:39 and then 3:28, stopping at screen 5 with level 1.
        assertEquals(Arrays.asList("4:39", "3:28"), through(5));
        assertEquals(1, e("levelIndex"));
        assertEquals("cards 1+3 offer their bonus", 21, e("pageGroup"));
        h.press(SELECT);
        // SELECT on the bonus page raises attackFactor to 110 and moves to screen 6.
        assertEquals(110, e("attackFactor"));
        assertEquals(6, gs());
        // DOWN then SELECT on screen 6 raises the second sign's level.
        h.press(DOWN);
        h.press(SELECT);
        assertArrayEquals(new int[] {0, 1, 0, 0}, e("signLevels", 0, 4));
        assertEquals(6, gs());
        h.press(SELECT);
        assertEquals(Arrays.asList("9"), through(0));
        assertArrayEquals(new int[] {1, 1}, progress());
        // Progress and stage 1's cards come back after a restart.
        restart();
        assertArrayEquals(new int[] {1, 1}, progress());
        assertArrayEquals(new byte[] {1, 0, 1}, ((byte[][]) h.get("GameEngine", "stageCards"))[0]);
    }

    /** A stage-select replay ends in the menu, so the ending is reached by continuing a save at stage 6. */
    @Test
    public void stageSixsExitRunsTheEndingUnlocksTheFinalGameAndSaves() {
        start(() -> {
            h.set("GameEngine", "highestStage", (byte) 5); // a save that reached stage 6
            h.set("GameEngine", "lastStage", (byte) 5);
        });
        h.openRow(1);
        // Continuing goes through a stage page, screen 5, two screen-6 steps and scene page 12:74.
        assertEquals(Arrays.asList("3:32", "5:20", "6", "6", "12:74", "9"), through(0));
        assertEquals(5, e("levelIndex"));
        place(28, 4); // on the top step, two cells before the exit
        play(() -> gs() == 7);
        // The ending runs until gameState -1 and then the menu; progress becomes 100 and continue
        // is off.
        assertEquals(Arrays.asList("4:44", "11:26", "11:26"), through(-1));
        await(() -> h.at("mainMenuSection"));
        assertArrayEquals(new int[] {100, 100}, progress());
        assertFalse("continue is over", ((boolean[][]) h.get("GameCanvas", "optionEnabled"))[c("mainMenuSection")][1]);
        restart();
        assertArrayEquals(new int[] {100, 100}, progress());
        // After the ending, row 3 starts a game with hardMode on.
        h.openRow(3);
        await(() -> c("state") == 1 && on("hardMode"));
    }

    @Test
    public void deathAndAFallShowTheDeathSceneAndRestartTheSameStage() {
        start(() -> h.set("GameEngine", "highestStage", (byte) 4)); // a save that reached stage 5, the bridge
        h.openRow(2);
        await(() -> c("currentSection") == 13);
        h.openRow(4);
        // Kept from the stage-select start; the death scene's entry is put in front to compare
        // with each restart below.
        List<String> restart = through(0);
        int startX = e("spriteX", 0);
        restart.add(0, "1:29:70");
        place(26, 3); // on the middle span, before the second gap
        walk();
        // Falling into the gap gives event 29 at step 2 with page group 70.
        h.waitUntil(() -> gs() == 1 && e("eventType") == 29 && e("eventStep") == 2, 10000);
        assertEquals(70, e("pageGroup"));
        assertEquals(restart, through(0));
        // The restart keeps the stage and the start x, with full health.
        assertArrayEquals(new int[] {4, startX, e("maxHealth", 0)}, new int[] {e("levelIndex"), e("spriteX", 0), e("unitHealth", 0)});
        // The walker's kill is event 28 and is otherwise the same restart.
        restart.set(0, "1:28:70");
        place(11, 3); // beside the walker, who beats him
        walk();
        h.waitUntil(() -> gs() == 1 && e("eventType") == 28 && e("eventStep") == 1, 40000);
        assertEquals(70, e("pageGroup"));
        assertEquals(restart, through(0));
        assertArrayEquals(new int[] {4, startX, e("maxHealth", 0)}, new int[] {e("levelIndex"), e("spriteX", 0), e("unitHealth", 0)});
    }

    @Test
    public void backPausesResumeReturnsAndQuitClearsTheGame() {
        start(() -> { });
        h.openRow(0);
        through(0);
        h.press(BACK);
        await(() -> h.at("pauseMenuSection"));
        // animFrame does not change over 3 ticks while paused.
        int frame = e("animFrame");
        h.ticks(3);
        assertEquals("paused", frame, e("animFrame"));
        h.openRow(0);
        await(() -> c("state") == 1);
        int x = e("spriteX", 0);
        h.hold(RIGHT);
        await(() -> e("spriteX", 0) > x);
        h.release(RIGHT);
        quitToMenu();
        assertEquals(-1, gs());
    }

    @Test
    public void hidingTheScreenInPlayOpensThePauseMenu() {
        start(() -> { });
        h.openRow(0);
        through(0);
        Displayable canvas = h.current();
        // Showing another Displayable hides the canvas; the game must drop to state 0 within 3 s
        // and show the pause menu when the canvas returns.
        Display.getDisplay(h.midlet).setCurrent(new Form("call"));
        h.flush();
        h.waitUntil(() -> c("state") == 0, 3000);
        Display.getDisplay(h.midlet).setCurrent(canvas);
        h.flush();
        await(canvas::isShown);
        assertTrue(h.at("pauseMenuSection"));
        assertEquals(0, gs());
        h.openRow(0);
        await(() -> c("state") == 1 && gs() == 0);
    }

    @Test
    public void continueAfterARestartEntersTheLastStageReached() {
        start(() -> { });
        h.openRow(0);
        through(0);
        place(18, 1); // in the second area, before the steps with card 3
        play(() -> gs() == 7);
        // Stops at the next stage's first page and restarts there; continue must still enter stage
        // 2 with stage 1's card.
        through(3);
        restart();
        h.openRow(1);
        assertEquals(Arrays.asList("3:28"), through(5));
        assertArrayEquals("the card of stage 1, kept by the save", new int[] {0, 0, 1}, e("cardSlots", 0, 3));
        through(0);
        assertEquals(1, e("levelIndex"));
    }

    @Test
    public void aSelectedStagePlaysAndReturnsToTheMenu() {
        start(() -> h.set("GameEngine", "highestStage", (byte) 1));
        h.openRow(2);
        await(() -> c("currentSection") == 13);
        h.openRow(1);
        assertEquals(Arrays.asList("3:28", "5:20", "6", "6", "9"), through(0));
        assertEquals(1, e("levelIndex"));
        place(28, 1); // before the card and the exit
        play(() -> gs() == 7);
        assertEquals(Arrays.asList("4:40"), through(-1));
        await(() -> h.at("mainMenuSection"));
        // A replay leaves highestStage at 1 and sets lastStage to -1.
        assertArrayEquals(new int[] {1, -1}, progress());
    }

    /** A card bonus is for the stage after the cards: a new story or a final game, which have no card screen, starts without one. */
    @Test
    public void aNewRunStartsWithoutTheLastRunsCardBonus() {
        start(() -> {
            h.set("GameEngine", "highestStage", (byte) 100); // a finished story, continued at stage 2
            h.set("GameEngine", "lastStage", (byte) 1);
            byte[] stageOneCards = ((byte[][]) h.get("GameEngine", "stageCards"))[0];
            stageOneCards[0] = stageOneCards[1] = 1; // cards 1+2: speed
        });
        h.openRow(1);
        through(5);
        // Page group 22 is the bonus of cards 1 and 2, and the continued stage walks at 110 %.
        assertEquals(22, e("pageGroup"));
        through(0);
        assertEquals(110, walkSpeed());
        quitToMenu();
        h.openRow(0);
        through(0);
        int newGame = walkSpeed();
        quitToMenu();
        h.openRow(3);
        through(0);
        Arrays.fill((short[]) h.get("GameEngine", "unitHealth"), 1, 11, (short) 0); // no arena monster bars the walk
        assertEquals("walk speed % in a new game, in a final game", Arrays.asList(100, 100), Arrays.asList(newGame, walkSpeed()));
    }

    /** The player's walk step, in % of the base speed. */
    int walkSpeed() {
        h.hold(RIGHT);
        List<Integer> steps = new ArrayList<>();
        int x = e("spriteX", 0);
        long end = System.currentTimeMillis() + 3000;
        // Records the first three x changes within 3 s; the first is left out, and the smaller of
        // the next two is used.
        while (steps.size() < 3 && System.currentTimeMillis() < end) {
            if (e("spriteX", 0) != x) {
                steps.add(e("spriteX", 0) - x);
                x = e("spriteX", 0);
            }
            GameHarness.sleep(5);
        }
        h.release(RIGHT);
        // E.g. a step of 1126 with walkSpeedX 1024 gives round(109.96) = 110.
        return Math.round(Math.min(steps.get(1), steps.get(2)) * 100f / e("walkSpeedX", 0));
    }
}
