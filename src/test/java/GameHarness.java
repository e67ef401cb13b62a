import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator headless (128x128, memory record store, properties from game.jad) and runs
 * the real BPGameMIDlet. Each start loads the game classes in a new class loader, as the emulator
 * does, so the game's static fields start fresh. Tests must not name game classes (they would get
 * other copies): use get/set/read/type.
 */
public class GameHarness {

    /**
     * The assumed game tick in ms. ticks(n) only sleeps n times this and does not sync with the
     * game.
     */
    public static final int TICK = 100;
    /** URLs the game passed to platformRequest. */
    public static final List<String> requests = new ArrayList<>();
    static final Map<String, String> props = new HashMap<>();
    static EmulatorContext ctx;
    static Common common;
    static GameHarness last;

    public ClassLoader loader;
    public MIDlet midlet;

    /** A fresh game: the previous one is closed and the record store emptied. */
    public GameHarness() {
        boot();
        // The previous game is closed before the store is emptied, so the save it makes on close
        // is wiped too.
        if (last != null) {
            try {
                last.destroy();
            } catch (RuntimeException e) {
                // the previous test's game; its failure is not this test's
            }
        }
        last = this;
        MIDletBridge.getRecordStoreManager().deleteStores();
        requests.clear();
        restart();
    }

    /**
     * Runs once per JVM, and the emulator context and device are shared by every harness.
     */
    static synchronized void boot() {
        if (common != null) {
            return;
        }
        // Set before any AWT class loads, or AWT may try to open a display.
        System.setProperty("java.awt.headless", "true");
        try {
            for (String line : Files.readAllLines(Paths.get("game.jad"))) {
                int i = line.indexOf(':');
                if (i > 0) {
                    // Split at the first colon only, so values holding colons, such as URLs, stay
                    // whole.
                    props.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ctx = new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(ctx) {
            public String getAppProperty(String key) {
                return props.containsKey(key) ? props.get(key) : super.getAppProperty(key);
            }
            // The URL is only recorded, and false tells the game it need not exit first.
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        // Memory record store and a 128x128 device; screenshot and shows assume this size.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    /** Starts a new MIDlet instance (fresh classes) on the same record store, then startApp; destroy() first saves. */
    public void restart() {
        try {
            // The location the compiled game classes come from.
            URL classes = Class.forName("BPGameMIDlet", false, GameHarness.class.getClassLoader())
                    .getProtectionDomain().getCodeSource().getLocation();
            loader = new URLClassLoader(new URL[] {classes}, GameHarness.class.getClassLoader()) {
                // Child first: game classes are defined again by this loader, and everything else
                // comes from the parent. findLoadedClass keeps a class from being defined twice,
                // which would throw LinkageError.
                protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            c = findClass(name);
                        } catch (ClassNotFoundException e) {
                            return super.loadClass(name, resolve);
                        }
                    }
                    return c;
                }
            };
            // The MIDlet constructor registers with the thread's context, so the context is set
            // just around construction and cleared after it.
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
            midlet = (MIDlet) loader.loadClass("BPGameMIDlet").getDeclaredConstructor().newInstance();
            MIDletBridge.setCurrentMIDlet(midlet);
            MIDletBridge.setThreadMIDletContext(null);
            access().startApp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Returns only after the event thread has handled what startApp queued.
        flush();
    }

    /** destroyApp(true), as the emulator's Ctrl+W (Close MIDlet) does; it also drops the display. */
    public void destroy() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        if (c != null) {
            try {
                c.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    public DisplayAccess display() {
        return access().getDisplayAccess();
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the emulator's event thread has handled everything queued so far. */
    public void flush() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after all events queued before it, so the latch opening means those
        // events are done.
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("emulator event queue stuck");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Press and release, then wait until the game's thread has taken both. */
    public void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        flush();
        // The game's thread clears these flags when it takes the key. Waiting on them keeps two
        // presses from merging.
        waitUntil(() -> !flag("keyPressedFlag") && !flag("keyReleasedFlag"), 3000);
    }

    public void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    public void hold(int keyCode) {
        display().keyPressed(keyCode);
        flush();
        // Only the press is sent, so the key stays down until release.
        waitUntil(() -> !flag("keyPressedFlag"), 3000);
    }

    public void release(int keyCode) {
        display().keyReleased(keyCode);
        flush();
        waitUntil(() -> !flag("keyReleasedFlag"), 3000);
    }

    boolean flag(String name) {
        return (Boolean) get("GameCanvas", name);
    }

    public void ticks(int n) {
        sleep(n * TICK);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            // Polls every 20 ms, so a condition true only briefly can be missed.
            sleep(20);
        }
    }

    /** The 128x128 screen as ARGB pixels: the emulator's display image, which each repaint paints. */
    public int[] screenshot() {
        int[] argb = new int[128 * 128];
        Display.getDisplay(midlet).callSerially(
                () -> ctx.getDisplayComponent().getDisplayImage().getRGB(argb, 0, 128, 0, 0, 128, 128));
        flush();
        return argb;
    }

    /** A game class as loaded for the running instance. */
    public Class<?> type(String className) {
        try {
            return loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Object get(String className, String field) {
        try {
            return field(className, field).get(null);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void set(String className, String field, Object value) {
        try {
            field(className, field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    Field field(String className, String field) {
        try {
            Field f = type(className).getDeclaredField(field);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** The menu shows the section that the GameCanvas field role names (e.g. "soundPromptSection"). */
    public boolean at(String role) {
        return canvas("state") == 0 && canvas("currentSection") == canvas(role);
    }

    int canvas(String field) {
        return ((Number) get("GameCanvas", field)).intValue();
    }

    /** From the start to the sound prompt; a first start chooses the highlighted language (English) on the way. */
    public void toPrompt(boolean first) {
        waitUntil(() -> at(first ? "languageChoiceSection" : "soundPromptSection"), 20000);
        if (first) {
            ticks(2);
            press(-5);
            waitUntil(() -> at("soundPromptSection"), 5000);
        }
    }

    /** The highlighted row of the current menu section. */
    public int selection() {
        return ((short[]) get("GameCanvas", "objectSelection"))[((Number) get("GameCanvas", "currentSection")).intValue()];
    }

    /** Holds down until the highlight reaches the row (a list moves on the tick after the press), then selects it. */
    public void openRow(int row) {
        // Each step holds DOWN until the highlight moves, then releases it. This way the cursor
        // stops on every row and never passes the target.
        while (selection() != row) {
            int s = selection();
            hold(-2);
            waitUntil(() -> selection() != s, 5000);
            release(-2);
        }
        press(-5);
    }

    /** The white (text) pixels of the screen's band at y are exactly those of parts {text, x, anchor}... drawn there. */
    public boolean shows(int y, Object... parts) {
        int[] px = screenshot();
        // A band 14 px high, starting at y on the screen.
        Image im = Image.createImage(128, 14);
        Graphics gr = im.getGraphics();
        // The reference band is filled with the screen colour at (3, y + 1). Only white versus
        // non-white is compared, so any non-white background matches.
        gr.setColor(px[(y + 1) * 128 + 3]);
        gr.fillRect(0, 0, 128, 14);
        gr.setColor(0xFFFFFF);
        gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < parts.length; i += 3) {
            gr.drawString((String) parts[i], (Integer) parts[i + 1], 0, Graphics.TOP | (Integer) parts[i + 2]);
        }
        int[] ref = new int[128 * 14];
        im.getRGB(ref, 0, 128, 0, 0, 128, 14);
        for (int i = 0; i < ref.length; i++) {
            // Only columns 0 to 122 are compared, and the last five are ignored.
            if (i % 128 < 123 && white(ref[i]) != white(px[y * 128 + i])) {
                return false;
            }
        }
        return true;
    }

    static boolean white(int p) {
        // Alpha is ignored, and only pure white counts.
        return (p & 0xFFFFFF) == 0xFFFFFF;
    }
}
