/*
 * Plays stage 0, or a chosen stage, by keys through a GameHarness and checks the player's moves,
 * signs, stance, fights, card pickup and HUD against GameEngine fields read by name. play brings a
 * fresh game from the prompt through the story and stage pages into play and then turns hints off.
 * Index 0 of the per-unit arrays is the player and index 1 the walker. Positions are fixed-point
 * and shifted right by 10 to get pixels. put moves the player directly, skipping walks that other
 * tests make by keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The in-play jobs of stage 0, each from the game's own start, driven by keys. */
public class PlayTest {

    /**
     * FIRE is the same code as the menus' select; the tests also pass raw codes 42, 48 and 35.
     */
    static final int FIRE = -5, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT = -6;
    GameHarness h;

    Object g(String f) {
        return h.get("GameEngine", f);
    }

    int e(String f) {
        return ((Number) g(f)).intValue();
    }

    int a(String f, int i) {
        return ((Number) Array.get(g(f), i)).intValue();
    }

    int x() {
        // Positions carry 10 fraction bits: a stored 163840 is pixel 160.
        return a("spriteX", 0) >> 10;
    }

    int y() {
        return a("spriteY", 0) >> 10;
    }

    int st() {
        return a("unitState", 0);
    }

    int stock() {
        return e("energy");
    }

    /** The walker's distance right of the player, px. */
    int gap() {
        return (a("spriteX", 1) >> 10) - x();
    }

    /**
     * Reads GameCanvas fields, which are separate from the GameEngine fields read by g.
     */
    int c(String f) {
        return ((Number) h.get("GameCanvas", f)).intValue();
    }

    void await(BooleanSupplier cond) {
        // 8000 ms for each wait in this class.
        h.waitUntil(cond, 8000);
    }

    /** New game: story and stage pages, loading, stage 0 in play. */
    void play() {
        play(-1);
    }

    /** Stage 0 or more: the same through Select stage, with a save that reached stage 6. */
    void play(int stage) {
        h = new GameHarness();
        h.toPrompt(true);
        if (stage >= 0) {
            h.set("GameEngine", "highestStage", (byte) 5);
        }
        h.press(BACK);
        await(() -> c("currentSection") == c("mainMenuSection"));
        // Row 0 of the main menu for a new game; otherwise row 2, then the stage's row in the list
        // it opens.
        for (int row : stage < 0 ? new int[] {0} : new int[] {2, stage}) {
            h.openRow(row);
        }
        await(() -> c("state") == 1);
        // Presses FIRE on each pass where gameState is neither 0 nor 8, leaving 8 to run by
        // itself, until play (0) starts or 20 s pass.
        h.waitUntil(() -> {
            int s = e("gameState");
            if (s != 0 && s != 8) {
                h.press(FIRE);
            }
            return s == 0;
        }, 20000);
        h.set("GameEngine", "hintsOn", false); // hints off (as in Options): their pages would stop the walks
    }

    /** Places the player, to skip a walk another test makes by keys. */
    void put(int px, int py) {
        ((int[]) g("spriteX"))[0] = px << 10;
        ((int[]) g("spriteY"))[0] = py << 10;
    }

    /** Waits for the player's states in turn. */
    void through(int... states) {
        // States are awaited in order, so each must be seen by a poll after the one before it.
        for (int state : states) {
            await(() -> st() == state);
        }
    }

    void holdUntil(int key, BooleanSupplier cond) {
        h.hold(key);
        await(cond);
        h.release(key);
    }

    /** Walks right into the step of stage 0 and hangs from its edge. */
    void toHang() {
        holdUntil(RIGHT, () -> st() == 21);
    }

    /** Pixels of colour rgb in screen rows y0..y1-1. */
    int count(int y0, int y1, int rgb) {
        // Only the low 24 bits are compared, so alpha is ignored.
        int[] px = h.screenshot();
        int n = 0;
        for (int i = y0 * 128; i < y1 * 128; i++) {
            n += (px[i] & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    /** On the floor left of the walker, facing it (the card test walks there by keys), until it strikes. */
    int meetWalker() {
        // Returns the health before the blow; (160, 12) is within the walker's reach.
        int full = hp();
        put(160, 12);
        await(() -> hp() < full);
        return full;
    }

    boolean on(String f, int i) {
        return (Boolean) Array.get(g(f), i);
    }

    int hp() {
        return a("unitHealth", 0);
    }

    @Test
    public void walkTurnAndJumpSpendingEnergyThatRefills() {
        play();
        int x0 = x(), y0 = y(), cap = e("energyCapacity"), cost = e("jumpCost");
        // Walking left shows state 2, and standing after it shows 0; walking right shows 3 and
        // then 1.
        holdUntil(LEFT, () -> x() < x0 - 4 && st() == 2);
        await(() -> st() == 0);
        int x1 = x();
        holdUntil(RIGHT, () -> x() > x1 + 4 && st() == 3);
        await(() -> st() == 1);
        assertEquals(cap, stock());
        // The cost is read right after the press, so one refill tick may already be in: spent is
        // jumpCost or one less.
        h.press(UP);
        int spent = cap - stock();
        assertTrue(spent + " spent", spent == cost || spent == cost - 1);
        // y grows upward: the jump rises more than 20 px and then lands back on y0.
        await(() -> y() > y0 + 20);
        await(() -> y() == y0 && st() == 1);
        await(() -> stock() == cap);
    }

    @Test
    public void climbALedgeByWalkingIntoItsEdge() {
        play();
        int y0 = y();
        toHang();
        int top = y(), edge = x();
        // The hang is higher than the start, so its y is larger.
        assertTrue(top > y0);
        h.ticks(3);
        assertEquals(21, st());
        h.press(UP);
        // UP climbs through state 27 to standing (1) at the hang's height, and walking on keeps
        // that height.
        through(27, 1);
        h.ticks(3);
        assertEquals(1, st());
        assertEquals(top, y());
        holdUntil(RIGHT, () -> x() > edge + 10);
        assertEquals(top, y());
    }

    @Test
    public void blockWhileDownIsHeldAndTakeTheBlowOnEnergy() {
        play();
        int full = hp();
        put(160, 12); // on the floor left of the walker, facing it
        h.hold(DOWN);
        // Held DOWN facing the walker goes through 17 to 15, and the blow costs between blockCost
        // - 1 and blockCost in energy, not health.
        through(17, 15);
        await(() -> stock() < e("energyCapacity"));
        int spent = e("energyCapacity") - stock();
        assertTrue(spent + " spent", spent >= e("blockCost") - 1 && spent <= e("blockCost"));
        assertEquals(full, hp());
        assertEquals(15, st());
        h.release(DOWN);
        through(19, 1);
        holdUntil(LEFT, () -> st() == 0);
        h.hold(DOWN); // blocking away from the walker does not hold its blow
        // Facing away, DOWN reaches state 14, and the walker's blow then costs health.
        await(() -> st() == 14);
        int health = hp();
        await(() -> hp() < health);
        h.release(DOWN);
    }

    byte[] moves(String table) {
        // First row of the named byte table, indexed by move number.
        return ((byte[][]) g(table))[0];
    }

    void strike(int move) {
        // Waits for the standing state with the move's parity, then expects 12 plus that parity:
        // move 1 needs state 1 and becomes 13.
        await(() -> st() == (move & 1));
        h.press(FIRE);
        await(() -> st() == 12 + (move & 1) && a("actorMove", 0) == move);
        assertEquals(moves("strikeAnims")[move], a("actorAnim", 0));
    }

    /** Key held as the blow lands: the next move is the combo table's (column 1 left, 2 right, 4 down). */
    void link(int key) {
        int from = a("actorMove", 0), state = st();
        // The key is held only after the current move shows its followUpAnims entry.
        await(() -> a("actorAnim", 0) == moves("followUpAnims")[from]);
        // LEFT picks column 1, RIGHT column 2, any other key column 4; -1 in the table means no
        // link.
        int next = ((byte[][]) g("comboLinks"))[from][key == LEFT ? 1 : key == RIGHT ? 2 : 4];
        assertNotEquals(-1, next);
        holdUntil(key, () -> a("actorMove", 0) == next);
        // A link changes the move but leaves the state as it was.
        assertEquals(state, st());
        assertEquals(moves("strikeAnims")[next], a("actorAnim", 0));
    }

    @Test
    public void strikeAndChainCombosAsTheTableSays() {
        play();
        strike(1);
        link(RIGHT);
        // Waits for a state below 4 after the combo, before the next strike.
        await(() -> st() < 4);
        strike(1);
        link(DOWN);
        await(() -> st() < 4);
        holdUntil(LEFT, () -> st() == 2);
        strike(0);
        link(LEFT);
        assertEquals(-1, ((byte[][]) g("comboLinks"))[8][2]); // locked on stage 0: the strike ends instead
        // RIGHT held to the end of move 8 must leave move 8 in place, since its link is -1.
        h.hold(RIGHT);
        await(() -> st() != 12);
        h.release(RIGHT);
        assertEquals(8, a("actorMove", 0));
    }

    @Test
    public void castTheSignCycleItAndSwitchStance() {
        play();
        short[][] cost = (short[][]) g("signCosts");
        short[][] moves = (short[][]) g("signMoves");
        // SOFT and key 48 both cast sign 0, spending its cost less up to 2 refill ticks, and put
        // item type 9 among itemTypes.
        for (int key : new int[] {SOFT, 48}) {
            await(() -> st() == 1 && stock() >= cost[0][0]);
            int before = stock();
            h.press(key);
            await(() -> st() == 13);
            assertEquals(moves[0][1], a("actorMove", 0));
            assertTrue(before - stock() >= cost[0][0] - 2 && before - stock() <= cost[0][0]);
            await(() -> contains((byte[]) g("itemTypes"), 9));
        }
        HashSet<Integer> icons = new HashSet<>(); // sign icon pixels, one colour per sign
        int first = icon(26);
        // Key 42 moves selectedSign on by one modulo 4; four presses give four icon colours at x
        // 26 and end on the first one again.
        for (int i = 1; i <= 4; i++) {
            int face = e("selectedSign");
            h.press(42);
            assertEquals((face + 1) % 4, e("selectedSign"));
            h.ticks(2);
            icons.add(icon(26));
        }
        assertEquals(4, icons.size());
        assertEquals(first, icon(26));
        // Key 35 switches currentStance to 1 through state 37 and back to 0 through 39, changing
        // the icon at x 8 and then restoring it.
        int stance = icon(8);
        h.press(35);
        assertEquals(1, e("currentStance"));
        await(() -> st() == 37);
        await(() -> st() == 1 && icon(8) != stance);
        h.press(35);
        assertEquals(0, e("currentStance"));
        await(() -> st() == 39);
        await(() -> st() == 1 && icon(8) == stance);
    }

    @Test
    public void fightAMonsterThatHurtsThePlayerAndKillIt() {
        play();
        int full = meetWalker();
        // The first blow costs damageTable[1][0] scaled by damageFactor percent, e.g. 20 at 150
        // takes 30.
        assertEquals(full - ((int[][]) g("damageTable"))[1][0] * e("damageFactor") / 100, hp());
        h.waitUntil(() -> {
            // Strikes while the walker is alive, less than 24 px away and the player is standing;
            // each strike must hurt it or leave the player in state 9.
            if (a("unitHealth", 1) > 0 && st() == 1 && gap() < 24) {
                int was = a("unitHealth", 1);
                h.press(FIRE);
                await(() -> st() != 13);
                assertTrue(a("unitHealth", 1) < was || st() == 9);
            }
            return a("unitHealth", 1) == 0;
        }, 20000);
        int dying = a("unitState", 1);
        // The dead walker shows 4 or 5 and then that value plus two.
        assertTrue(dying == 4 || dying == 5);
        await(() -> a("unitState", 1) == dying + 2);
    }

    @Test
    public void pickUpACard() {
        play();
        toHang();
        h.press(UP);
        await(() -> st() == 1);
        h.hold(RIGHT);
        // Walking on after the climb reaches card 1: gameState 1 with event 8 and next state 73.
        await(() -> e("gameState") == 1);
        h.release(RIGHT);
        assertEquals(8, e("eventType"));
        assertEquals(73, e("nextState"));
        assertEquals(1, a("cardSlots", 0));
        assertEquals(0, a("pickupValue", 0));
        await(() -> e("pageGroup") == 73 && (Boolean) g("cutsceneActive") && count(92, 124, 0xFFFFFF) > 20);
        h.ticks(10);
        h.press(FIRE);
        await(() -> e("gameState") == 0);
        int kind = a("pickupKind", 1);
        put(a("pickupX", 1) >> 10, a("pickupY", 1) >> 10); // onto the other card, up the stairs (climbs are tested by keys)
        await(() -> e("gameState") == 1 && e("nextState") == 73);
        // The second card fills the slot of its own kind, and slot 1 stays empty.
        assertEquals(1, a("cardSlots", kind));
        assertEquals(0, a("cardSlots", 1));
    }

    @Test
    public void hudBarsFollowHealthAndEnergy() {
        play();
        int full = a("maxHealth", 0), cap = e("energyCapacity");
        // Full bars are 103 pixels: 1 plus 102 scaled by the fraction, so half of 100 energy gives
        // 1 + 51 = 52.
        await(() -> count(3, 4, 0xF50000) == 103 && count(7, 8, 0x00C0FF) == 103);
        h.press(UP);
        await(() -> {
            int s = stock();
            // stock is read again after the count, so a refill between the reads fails only that
            // poll.
            return s < cap && count(7, 8, 0x00C0FF) == 1 + 102 * s / cap && s == stock();
        });
        meetWalker();
        await(() -> count(3, 4, 0xF50000) == 1 + 102 * hp() / full);
    }

    @Test
    public void longerCombosUnlockOnLaterStages() {
        play(2);
        // Stage 2 must offer two links in a row after move 1.
        assertEquals(2, e("levelIndex"));
        strike(1);
        link(RIGHT);
        link(LEFT);
    }

    @Test
    public void inTheAirAndHanging() {
        play();
        int cost = e("jumpCost");
        toHang();
        int edge = x(), top = y();
        h.press(LEFT); // jumps off backwards
        // LEFT from the hang jumps at once (state 28) and costs at least jumpCost less one.
        assertEquals(28, st());
        assertTrue(stock() <= e("energyCapacity") - cost + 1);
        await(() -> x() < edge - 10 && st() == 0);
        toHang();
        // Hanging again lands at the same edge x.
        assertEquals(edge, x());
        h.press(DOWN); // lets go
        await(() -> y() < top);
        await(() -> st() == 1 && x() < edge);
        h.press(UP);
        // UP from standing goes to 29, where FIRE at once gives state 13 with move 23.
        await(() -> st() == 29);
        h.press(FIRE);
        assertEquals(13, st());
        assertEquals(23, a("actorMove", 0));
    }

    @Test
    public void shieldHoldsOffMonsterBlowsWhileItLasts() {
        play();
        meetWalker();
        int health = hp();
        // Key 42 is pressed until sign 3 is selected.
        while (e("selectedSign") != 3) {
            h.press(42);
        }
        await(() -> st() == 1);
        h.press(SOFT);
        await(() -> on("signActive", 3) && contains((byte[]) g("itemTypes"), 12));
        // While sign 3 is on, the walker's state 12 passes without costing health; once it ends, a
        // later blow does.
        await(() -> a("unitState", 1) == 12);
        await(() -> a("unitState", 1) != 12);
        assertTrue(on("signActive", 3));
        assertEquals(health, hp());
        h.waitUntil(() -> !on("signActive", 3), 5000);
        await(() -> hp() < health);
    }

    @Test
    public void tooLittleEnergyRefusesJumpAndSignAndFlashesTheBar() {
        play();
        h.press(42, 42);
        h.press(SOFT); // fire twice: 50 + 50 of 100
        through(13, 1);
        h.press(SOFT);
        h.hold(UP); // held through the cast: the jump waits for its energy
        await(() -> st() == 1);
        assertTrue(stock() < e("jumpCost"));
        int y0 = y();
        // The refused jump turns more than 100 pixels of row 7 to 0xFFFF00, and the player stays
        // standing.
        await(() -> count(7, 8, 0xFFFF00) > 100);
        assertEquals(1, st());
        // Still held, UP jumps (state 33) once there is energy, leaving at most 1.
        await(() -> st() == 33);
        assertTrue(stock() <= 1);
        h.release(UP);
        await(() -> st() == 1 && y() == y0);
        int before = stock();
        // With less than sign 2's cost, SOFT flashes the bar, keeps state 1 and spends nothing.
        assertTrue(before < ((short[][]) g("signCosts"))[2][0]);
        h.press(SOFT);
        await(() -> count(7, 8, 0xFFFF00) > 100);
        assertEquals(1, st());
        assertTrue(stock() >= before);
    }

    /** Stands on the step top, where the walker that followed can be hit but cannot strike back. */
    void onStep() {
        meetWalker();
        put(120, 24); // on the step top (the climb test goes there by keys)
        await(() -> st() == 1 && y() == 24);
    }

    /** Strikes or casts at the walker once it is within reach and energy is full; its health lost. */
    int strikeWalker(int key, int reach) {
        int was = a("unitHealth", 1);
        // Waits up to 15 s until the walker is to the right within reach, the player stands and
        // energy is full, so every call starts alike.
        h.waitUntil(() -> gap() > 0 && gap() < reach && st() == 1 && stock() == e("energyCapacity"), 15000);
        h.press(key);
        through(13, 1);
        // Signs that push or freeze report 0 health lost.
        return was - a("unitHealth", 1);
    }

    @Test
    public void stanceAndSignsActOnAMonster() {
        play();
        onStep();
        int blow = ((int[][]) g("damageTable"))[0][1];
        // Damage is damageTable[0][1] cut by the walker's defence percent for the stance, e.g. 40
        // at 25 % gives 30.
        assertEquals(blow * (100 - a("stance0Defense", 1)) / 100, strikeWalker(FIRE, 24));
        h.press(35);
        through(37, 1);
        assertEquals(blow * (100 - a("stance1Defense", 1)) / 100, strikeWalker(FIRE, 24));
        assertEquals(0, strikeWalker(SOFT, 40)); // push
        assertEquals(10, a("unitState", 1));
        int pushed = a("spriteX", 1);
        // Pushed more than 20 px right; 20 << 10 is 20480 in fixed point.
        await(() -> a("spriteX", 1) > pushed + (20 << 10));
        h.press(42);
        assertEquals(0, strikeWalker(SOFT, 40)); // freeze
        assertTrue(on("actorFrozen", 1) && contains((byte[]) g("itemTypes"), 10));
        int held = a("spriteX", 1);
        // The frozen walker keeps its x for freezeDurations[0] - 5 ticks and later moves.
        h.ticks(((short[]) g("freezeDurations"))[0] - 5);
        assertEquals(held, a("spriteX", 1));
        await(() -> a("spriteX", 1) != held);
        h.press(42);
        // Fire uses the damageTable column given by signMoves[2][1], cut by fireDefense and capped
        // at the health the walker still has.
        int fire = ((int[][]) g("damageTable"))[0][((short[][]) g("signMoves"))[2][1]] * (100 - a("fireDefense", 1)) / 100;
        assertEquals(Math.min(a("unitHealth", 1), fire), strikeWalker(SOFT, 40));
        byte[] effects = (byte[]) g("itemTypes");
        assertTrue("burning (11) among " + java.util.Arrays.toString(effects), contains(effects, 11));
    }

    int icon(int x) {
        // Colour of pixel (x, 120) in the HUD row the sign and stance icons share.
        int[] px = h.screenshot();
        return px[120 * 128 + x];
    }

    static boolean contains(byte[] list, int v) {
        // Linear search; an empty array gives false.
        for (byte b : list) {
            if (b == v) {
                return true;
            }
        }
        return false;
    }
}
