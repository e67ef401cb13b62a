/*
 * Builds binary resources from the text definitions under data. Each parser reads its file line by
 * line and encodes values as big-endian shorts and ints through a DataOutputStream over a byte
 * buffer, then passes the bytes to write. main runs the stages in a fixed order: short arrays,
 * sprite sheets, levels, generated image packs, then the music files. sheet and pack share png to
 * draw solid rectangles, and the text parsers use strip so that '#' starts a comment. Malformed
 * input raises an IOException through check, which ends the run, and files written before that
 * point stay on disk.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every binary resource of src/main/resources from the readable definitions in data/.
 * Run from the project root: java tools/MakeData.java
 * data/mu.txt, data/cp.txt -> mu, cp; data/sheets/X.txt -> X.ani + X.bgs; data/levels/X.txt -> X.wmp;
 * also the placeholder image packs s and mg and the music files 0.ott..3.ott.
 */
public class MakeData {

    static final Path DATA = Path.of("data");
    static final Path OUT = Path.of("src/main/resources");

    public static void main(String[] args) throws Exception {
        // Creates the output tree if needed and does nothing if it already exists.
        Files.createDirectories(OUT);
        for (String name : new String[] {"mu", "cp"}) {
            shorts(DATA.resolve(name + ".txt"), name);
        }
        for (String n : names("sheets")) {
            sheet(DATA.resolve("sheets/" + n + ".txt"), n);
        }
        for (String n : names("levels")) {
            level(DATA.resolve("levels/" + n + ".txt"), n);
        }
        // intro: phase 0 shows images 0 and 1, phase 2 image 2, phase 3 images 3 and 4
        pack("s", new int[][] {{64, 64, 0xC0C0C0}, {100, 10, 0x808080}, {96, 64, 0x4060A0}, {64, 64, 0xF0F0F0}, {100, 10, 0x800000}}, false);
        // more games: one image per JAD WAP-n entry
        pack("mg", new int[][] {{48, 48, 0x3070C0}, {48, 48, 0xC07030}}, false);
        // Each music file is four zero bytes.
        for (int i = 0; i < 4; i++) {
            write(i + ".ott", new byte[4]);
        }
    }

    // A short array: short N, then N shorts.
    static void shorts(Path src, String name) throws IOException {
        List<Integer> v = new ArrayList<>();
        for (String line : Files.readAllLines(src)) {
            // Numbers may be spread over any number of lines; splitting an empty or comment-only
            // line yields one empty token, which is skipped.
            for (String t : strip(line).split("\\s+")) {
                if (!t.isEmpty()) {
                    v.add(Integer.parseInt(t));
                }
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The count is written first, so the reader knows how many shorts follow, e.g. "5 -2"
        // gives 0002 0005 FFFE.
        out.writeShort(v.size());
        for (int x : v) {
            out.writeShort(x);
        }
        write(name, b.toByteArray());
    }

    // A sprite sheet definition -> its animations (.ani) and its image pack (.bgs).
    static void sheet(Path src, String name) throws IOException {
        int[] margins = new int[4];
        List<int[]> images = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        for (String line : Files.readAllLines(src)) {
            String[] t = strip(line).trim().split("\\s+");
            // A blank or comment-only line splits to a single empty token.
            if (t[0].isEmpty()) {
                continue;
            }
            if (t[0].equals("image") && t[1].equals("none")) {
                // A null slot keeps the indexes of later images unchanged; pack writes it as size
                // 0, and frames may not refer to it.
                images.add(null);
                continue;
            }
            int[] n = new int[t.length - 1];
            for (int i = 1; i < t.length; i++) {
                // The third number of an image line is the colour, read as hex, so "image 16 8
                // FF0000" gives width 16, height 8 and colour 0xFF0000.
                n[i - 1] = t[0].equals("image") && i == 3 ? Integer.parseInt(t[i], 16) : Integer.parseInt(t[i]);
            }
            switch (t[0]) {
                // A margins line replaces the default of four zeros, and however many numbers it
                // has are written.
                case "margins" -> margins = n;
                case "image" -> images.add(n);
                case "frame" -> frames.add(n);
                case "anim" -> anims.add(n);
                default -> throw new IOException(src + ": unknown directive " + t[0]);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        for (int m : margins) {
            out.writeShort(m);
        }
        out.writeShort(frames.size());
        for (int[] f : frames) {
            // A frame line is a list of triples, each an image index and two more values; numbers
            // left over after the last full triple are dropped.
            out.writeShort(f.length / 3);
            for (int i = 0; i + 2 < f.length; i += 3) {
                check(f[i] >= 0 && f[i] < images.size() && images.get(f[i]) != null, src + ": bad image " + f[i]);
                out.writeShort(f[i]);
                out.writeShort(f[i + 1]);
                out.writeShort(f[i + 2]);
            }
        }
        out.writeShort(anims.size());
        for (int[] a : anims) {
            // The first anim number is a repeat count from 1 to 127 and the second must be a frame
            // index. "anim 3 0 5 6" writes 3, then 0 5 6 three times.
            check(a[0] >= 1 && a[0] <= 127 && a[1] >= 0 && a[1] < frames.size(), src + ": bad anim");
            out.writeShort(a[0]);
            for (int s = 0; s < a[0]; s++) {
                out.writeShort(a[1]);
                out.writeShort(a[2]);
                out.writeShort(a[3]);
            }
        }
        write(name + ".ani", b.toByteArray());
        // Images keep their line order, so frame image indexes match pack slots; sheet images get
        // the dark border.
        pack(name + ".bgs", images.toArray(new int[0][]), true);
    }

    // A level definition -> its map layout (.wmp).
    static void level(Path src, String name) throws IOException {
        List<String> lines = Files.readAllLines(src);
        // Both stay 0 when there is no grid line.
        int cols = 0, rows = 0;
        // per area: its cells part, its objects, its markers
        List<ByteArrayOutputStream[]> areas = new ArrayList<>();
        List<int[]> counts = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] t = strip(lines.get(i)).trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            int[] n = new int[t.length - 1];
            for (int k = 1; k < t.length; k++) {
                n[k - 1] = Integer.parseInt(t[k]);
            }
            if (t[0].equals("grid")) {
                cols = n[0];
                rows = n[1];
            } else if (t[0].equals("area")) {
                // the next 16 non-empty lines are the cells, top row first; no comments there
                char[] cells = new char[256];
                int row = 0;
                while (row < 16) {
                    // Incrementing the outer index here makes the outer loop resume after the cell
                    // rows. The rows are not passed through strip, because '#' is a cell character
                    // there.
                    String s = lines.get(++i).trim();
                    if (s.isEmpty()) {
                        continue;
                    }
                    check(s.length() == 16 && s.matches("[.#=]+"), src + ": bad area row: " + s);
                    // Cell index is row * 16 + column, from 0 to 255, so it fits in the single
                    // byte written for each tile.
                    s.getChars(0, 16, cells, row++ * 16);
                }
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(b);
                // The two numbers from the area line are written as bytes, keeping only their low
                // 8 bits.
                out.write(new byte[] {0, 0, (byte) n[0], (byte) n[1]});
                int count = 0;
                for (char c : cells) {
                    count += c == '.' ? 0 : 1;
                }
                // tile layer 0: {tile byte, cell}, then the 2-bit offsets (all 0)
                out.writeShort(count);
                for (int c = 0; c < 256; c++) {
                    if (cells[c] != '.') {
                        // '#' becomes tile byte 1 and '=' becomes 2.
                        out.writeByte(cells[c] == '#' ? 1 : 2);
                        out.writeByte(c);
                    }
                }
                // Two bits per tile, rounded up to whole bytes: 5 tiles need (5 + 3) / 4 = 2
                // bytes.
                out.write(new byte[(count + 3) / 4]);
                // tile layers 1 and 2, then 3 decoration layers: all empty
                for (int k = 0; k < 5; k++) {
                    out.writeShort(0);
                }
                for (int k = 0; k < 128; k++) {
                    // Each byte covers two neighbouring cells, with the low nibble for the even
                    // cell and the high nibble for the odd one, so "#." gives 0x0F and "==" gives
                    // 0xFF.
                    out.writeByte((cells[2 * k] != '.' ? 0x0F : 0) | (cells[2 * k + 1] != '.' ? 0xF0 : 0));
                }
                areas.add(new ByteArrayOutputStream[] {b, new ByteArrayOutputStream(), new ByteArrayOutputStream()});
                counts.add(new int[2]);
            } else if (t[0].equals("object") || t[0].equals("marker")) {
                // Stream index 1 holds objects and 2 holds markers, and their counts sit at index
                // k - 1.
                int k = t[0].equals("object") ? 1 : 2;
                // An object or marker belongs to the last area declared. A marker has exactly
                // three numbers, while an object's extra numbers become shorts whose count goes in
                // the fourth byte: "object 1 2 3 40 50" writes 1 2 3 2 then 40 and 50.
                check(!areas.isEmpty() && (k == 1 || n.length == 3), src + ": bad " + t[0]);
                DataOutputStream out = new DataOutputStream(areas.get(areas.size() - 1)[k]);
                out.write(new byte[] {(byte) n[0], (byte) n[1], (byte) n[2], (byte) (n.length - 3)});
                for (int v = 3; v < n.length; v++) {
                    out.writeShort(n[v]);
                }
                counts.get(counts.size() - 1)[k - 1]++;
            } else {
                throw new IOException(src + ": unknown directive " + t[0]);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.write(new byte[] {0, 0, (byte) cols, (byte) rows, 16, 16, 16, 16, 0, 0, 0});
        out.writeShort(areas.size());
        // Counts must come before their entries, which is why objects and markers were buffered
        // separately during parsing.
        for (int a = 0; a < areas.size(); a++) {
            out.write(areas.get(a)[0].toByteArray());
            out.writeShort(counts.get(a)[0]);
            out.write(areas.get(a)[1].toByteArray());
            out.writeShort(counts.get(a)[1]);
            out.write(areas.get(a)[2].toByteArray());
        }
        write(name + ".wmp", b.toByteArray());
    }

    // Image pack: int count, then {int size, PNG}; a null entry is an empty slot.
    static void pack(String name, int[][] images, boolean border) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(images.length);
        for (int[] im : images) {
            if (im == null) {
                // An empty slot is a zero size with no bytes after it.
                out.writeInt(0);
                continue;
            }
            byte[] png = png(im[0], im[1], im[2], border);
            out.writeInt(png.length);
            out.write(png);
        }
        write(name, b.toByteArray());
    }

    // A solid opaque rectangle, with a darker 1-px border if asked.
    static byte[] png(int w, int h, int rgb, boolean border) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Halves each colour channel; the mask clears bits shifted across channel boundaries, so
        // 0x808080 becomes 0x404040.
        int dark = (rgb >> 1) & 0x7F7F7F;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                img.setRGB(x, y, border && edge ? dark : rgb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // Names of the definitions in data/<dir>, without ".txt".
    static List<String> names(String dir) throws IOException {
        // The stream is closed after use, and sorting makes the processing order follow file
        // names.
        try (var files = Files.list(DATA.resolve(dir))) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".txt"))
                    .map(n -> n.substring(0, n.length() - 4)).sorted().toList();
        }
    }

    static String strip(String line) {
        int c = line.indexOf('#');
        return c < 0 ? line : line.substring(0, c);
    }

    static void check(boolean ok, String message) throws IOException {
        if (!ok) {
            // Nothing catches this exception, so it propagates out of main and stops the run.
            throw new IOException(message);
        }
    }

    static void write(String name, byte[] bytes) throws IOException {
        Files.write(OUT.resolve(name), bytes);
        // Prints each resource name with its byte size as a record of the run.
        System.out.println(name + " " + bytes.length);
    }
}
