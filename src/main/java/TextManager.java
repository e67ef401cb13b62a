import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Texts of the current language and their fonts. Ids below 1000 come from /t<slot>.txt, id 1000+i
 * is the name of language i from /lang.txt. The "extra" and "flag" arguments are accepted and ignored.
 */
public final class TextManager {

    public static String[][] textLines; // lines of each text, as last wrapped
    public static byte[] textFonts; // font index of each text
    public static byte[] lineHeights; // line height of each font
    private static Font[] fonts;
    private static String[] texts; // unwrapped texts, '|' = forced break
    private static String[] languageNames;

    /**
     * Sets up the fonts and reads the language names. Call once, before loadLanguage.
     */
    public static void init(MIDlet midlet, boolean flag) {
        // Font indexes are 0..2, and font() maps any other index to 0.
        fonts = new Font[3];
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        lineHeights = new byte[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            lineHeights[i] = (byte) fonts[i].getHeight();
        }
        Vector names = new Vector();
        String[] lines = readLines(midlet, "/lang.txt");
        for (int i = 0; i < lines.length; i++) {
            // Blank lines are dropped, so language i is the i-th non-blank line and slot numbers
            // follow that count.
            if (lines[i].length() > 0) {
                names.addElement(lines[i]);
            }
        }
        languageNames = new String[names.size()];
        names.copyInto(languageNames);
    }

    public static int getLanguageCount() {
        return languageNames.length;
    }

    /**
     * Loads the texts of language slot, split at forced breaks only. The arrays are built first and
     * swapped in at the end, because paint may still be drawing the old ones.
     */
    public static void loadLanguage(MIDlet midlet, int slot) {
        // An unknown slot falls back to language 0.
        if (slot < 0 || slot >= languageNames.length) {
            slot = 0;
        }
        // Example: 3 languages give 1003 entries, with ids 1000..1002 holding their names.
        int count = 1000 + languageNames.length;
        String[] newTexts = new String[count];
        byte[] newFonts = new byte[count];
        String[][] newLines = new String[count][];
        for (int i = 0; i < 1000; i++) {
            // Ids the file leaves out stay empty and split to one empty line.
            newTexts[i] = "";
        }
        for (int i = 0; i < languageNames.length; i++) {
            newTexts[1000 + i] = languageNames[i];
        }
        // Lines are id<TAB>font<TAB>text; others (blank, '#' comments) are skipped.
        String[] lines = readLines(midlet, new StringBuffer().append("/t").append(slot).append(".txt").toString());
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int tab1 = line.indexOf('\t');
            int tab2 = line.indexOf('\t', tab1 + 1);
            // The digit test runs before parseInt, so '#' comments and blank lines never reach it.
            // A text line needs both tabs.
            if (line.length() == 0 || line.charAt(0) < '0' || line.charAt(0) > '9' || tab1 < 0 || tab2 < 0) {
                continue;
            }
            int id = Integer.parseInt(line.substring(0, tab1).trim());
            int font = Integer.parseInt(line.substring(tab1 + 1, tab2).trim());
            // Ids of 1000 and above are ignored, so a text file never overwrites a language name.
            // A repeated id keeps its last line.
            if (id < 1000) {
                newTexts[id] = line.substring(tab2 + 1);
                newFonts[id] = (byte) (font >= 0 && font < fonts.length ? font : 0);
            }
        }
        for (int i = 0; i < count; i++) {
            // With no font, split breaks only at '|', and wrapText breaks further later.
            newLines[i] = split(newTexts[i], null, 0);
        }
        texts = newTexts;
        textFonts = newFonts;
        textLines = newLines;
    }

    public static String getLine(int id, int line) {
        return textLines[id][line];
    }

    /**
     * Re-splits the original text of id into lines no wider than width. A word wider than width
     * keeps a line of its own.
     */
    public static void wrapText(int id, int width, boolean flag) {
        if (id < 0 || id >= texts.length) {
            return;
        }
        // Wraps from the unwrapped text, so a second call with another width starts over. The next
        // loadLanguage undoes the wrap.
        textLines[id] = split(texts[id], font(textFonts[id]), width);
    }

    // Height of all lines of id, each followed by spacing. Empty cells (id -1) take none.
    public static int getTextHeight(int id, int spacing) {
        if (id < 0) {
            return 0;
        }
        // Example: 3 lines of a 12-px font with spacing 2 give 42.
        return textLines[id].length * (getLineHeight(id) + spacing);
    }

    public static int getLineHeight(int id) {
        return lineHeights[textFonts[id]];
    }

    public static int getLineWidth(int id, int line) {
        return font(textFonts[id]).stringWidth(textLines[id][line]);
    }

    public static int getStringWidth(String s, int font, int extra) {
        return font(font).stringWidth(s);
    }

    /**
     * Draws s in white with y at the line top. Anchor bit HCENTER centres on x, bit RIGHT right-aligns,
     * anything else is left-aligned.
     */
    public static void drawString(String s, int x, int y, int font, int extra, Graphics g, int anchor) {
        // HCENTER wins over RIGHT. Vertical anchor bits are dropped, and TOP is always used.
        int horizontal = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
        g.setFont(font(font));
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | horizontal);
    }

    public static void drawTextLine(int id, int line, int x, int y, Graphics g, int anchor) {
        drawString(textLines[id][line], x, y, textFonts[id], 0, g, anchor);
    }

    // Line of id followed by suffix, as one run.
    public static void drawTextWithSuffix(int id, int line, String suffix, int x, int y, int font, int extra, Graphics g, int anchor) {
        drawString(new StringBuffer().append(textLines[id][line]).append(suffix).toString(), x, y, font, extra, g, anchor);
    }

    // Line of id, the separator and a line of valueId, as one run ("Vibration: On").
    public static void drawTextWithValue(int id, int line, String separator, int valueId, int valueLine, int x, int y, int font, int extra, Graphics g, int anchor) {
        drawString(new StringBuffer().append(textLines[id][line]).append(separator).append(textLines[valueId][valueLine]).toString(), x, y, font, extra, g, anchor);
    }

    /**
     * Draws every line of id at boxX + dx, the first at boxY + dy. Only lines lying fully inside the
     * box's height are drawn; there is no horizontal clipping.
     */
    public static void drawTextBlock(int id, int dx, int dy, int boxX, int boxY, int boxH, Graphics g, int anchor, int spacing) {
        String[] lines = textLines[id];
        int lineH = getLineHeight(id);
        int y = boxY + dy;
        for (int i = 0; i < lines.length; i++) {
            // The test is strict: with boxY 10, boxH 30 and lineH 12, a line at y 28 ends at 40
            // and is skipped. Skipped lines still advance y, so dy can scroll the block.
            if (y >= boxY && y + lineH < boxY + boxH) {
                drawString(lines[i], boxX + dx, y, textFonts[id], 0, g, anchor);
            }
            y += lineH + spacing;
        }
    }

    private static Font font(int font) {
        return fonts[font >= 0 && font < fonts.length ? font : 0];
    }

    // Splits s at '|' and, when f is given, at spaces so that lines fit width. Always one line or more.
    private static String[] split(String s, Font f, int width) {
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        // The appended '|' flushes the last line, which is why "" gives one empty line.
        s = new StringBuffer().append(s).append('|').toString();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ' ' && c != '|') {
                continue;
            }
            String word = s.substring(start, i);
            start = i + 1;
            // Runs of spaces yield empty words, which are skipped, but "||" still gives an empty
            // line.
            if (word.length() > 0) {
                // A break needs a non-empty line, so an overlong word is never split or dropped.
                if (f != null && line.length() > 0 && f.stringWidth(new StringBuffer().append(line.toString()).append(' ').append(word).toString()) > width) {
                    out.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            if (c == '|') {
                out.addElement(line.toString());
                line.setLength(0);
            }
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    // Reads a UTF-8 resource as lines without '\r'. A missing resource gives no lines.
    private static String[] readLines(MIDlet midlet, String name) {
        String s = "";
        try {
            // A missing resource gives a null stream, the read then throws, and the catch leaves s
            // empty.
            InputStream in = midlet.getClass().getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf, 0, buf.length)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            s = new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("TextManager: no resource ").append(name).toString());
        }
        Vector out = new Vector();
        int start = 0;
        // A final '\n' adds no empty last line, but blank lines in between are kept as empty
        // strings.
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            out.addElement(line);
            start = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }
}
