import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class BootTest {

    @Test
    public void gameBootsToItsMenuOn128x128() {
        GameHarness h = new GameHarness();
        Displayable d = h.current();
        assertSame(h.get("GameCanvas", "instance"), d);
        assertEquals(128, d.getWidth());
        assertEquals(128, d.getHeight());
        // intro (state 2) and loading (state 3) end in the menu (state 0)
        h.waitUntil(() -> (Integer) h.get("GameCanvas", "state") == 0, 30000);
    }
}
