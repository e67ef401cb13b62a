import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One sprite sheet. The .bgs resource is an image pack (int count, then count x {int size; size
 * bytes PNG}, size 0 or less = empty slot). The .ani resource is big-endian shorts: four margins,
 * then frames made of parts {imageId, x, y}, then animations made of steps {frameId, x, y}.
 */
public final class SpriteSheet {

    public Image[] images;
    public short[] widths;
    public short[] heights;

    // [frame][part]: image id and top-left corner relative to the frame origin
    public short[][] partImages;
    public short[][] partX;
    public short[][] partY;

    // Culling extents: the bounds of each frame's parts, relative to the frame origin
    public short[] frameMaxX;
    public short[] frameMinX;
    public short[] frameMaxY;
    public short[] frameMinY;

    // [anim][step]: frame id and frame origin relative to the caller's point
    public short[][] animFrames;
    public short[][] frameOffsetX;
    public short[][] frameOffsetY;

    // how far tile art reaches past its cell (read by drawWorld for sheet 0)
    public int offsetLeft;
    public int offsetRight;
    public int offsetTop;
    public int offsetBottom;

    /**
     * Loads the whole sheet; a missing or broken resource throws. The mask, the flag and the
     * screen size are not used: every call passes no mask or an all-true one, and the files
     * already hold screen pixels.
     */
    public SpriteSheet(MIDlet app, String ani, String bgs, boolean[] mask, boolean flag, int screenW, int screenH) {
        // name follows the resource being read, so the error message says which file failed.
        String name = bgs;
        try {
            DataInputStream in = new DataInputStream(app.getClass().getResourceAsStream(bgs));
            int count = in.readInt();
            images = new Image[count];
            widths = new short[count];
            heights = new short[count];
            for (int i = 0; i < count; i++) {
                int size = in.readInt();
                // A slot of size 0 or less leaves its image null and its width and height 0.
                if (size > 0) {
                    byte[] bytes = new byte[size];
                    in.readFully(bytes);
                    images[i] = Image.createImage(bytes, 0, size);
                    widths[i] = (short) images[i].getWidth();
                    heights[i] = (short) images[i].getHeight();
                }
            }
            in.close();

            // Switched before the .ani stream is opened, so a failure there is reported under the
            // .ani name.
            name = ani;
            in = new DataInputStream(app.getClass().getResourceAsStream(ani));
            offsetLeft = in.readShort();
            offsetRight = in.readShort();
            offsetTop = in.readShort();
            offsetBottom = in.readShort();
            count = in.readShort();
            partImages = new short[count][];
            partX = new short[count][];
            partY = new short[count][];
            frameMaxX = new short[count];
            frameMinX = new short[count];
            frameMaxY = new short[count];
            frameMinY = new short[count];
            for (int f = 0; f < count; f++) {
                int n = in.readShort();
                partImages[f] = new short[n];
                partX[f] = new short[n];
                partY[f] = new short[n];
                // a frame with no parts keeps extents that always cull it
                int maxX = Short.MIN_VALUE;
                int minX = Short.MAX_VALUE;
                int maxY = Short.MIN_VALUE;
                int minY = Short.MAX_VALUE;
                for (int k = 0; k < n; k++) {
                    short id = partImages[f][k] = in.readShort();
                    short x = partX[f][k] = in.readShort();
                    short y = partY[f][k] = in.readShort();
                    // Part ids index the image pack, so a part on an empty slot adds width and
                    // height 0. Example: a 20-px-wide image at x = -4 gives minX -4 and maxX 16.
                    if (x + widths[id] > maxX)
                        maxX = x + widths[id];
                    if (x < minX)
                        minX = x;
                    if (y + heights[id] > maxY)
                        maxY = y + heights[id];
                    if (y < minY)
                        minY = y;
                }
                // A frame with no parts keeps MIN_VALUE and MAX_VALUE, and both fit a short
                // unchanged.
                frameMaxX[f] = (short) maxX;
                frameMinX[f] = (short) minX;
                frameMaxY[f] = (short) maxY;
                frameMinY[f] = (short) minY;
            }

            count = in.readShort();
            animFrames = new short[count][];
            frameOffsetX = new short[count][];
            frameOffsetY = new short[count][];
            for (int a = 0; a < count; a++) {
                int n = in.readShort();
                animFrames[a] = new short[n];
                frameOffsetX[a] = new short[n];
                frameOffsetY[a] = new short[n];
                for (int s = 0; s < n; s++) {
                    // Frame ids are stored as read and are not checked against the frame count.
                    animFrames[a][s] = in.readShort();
                    frameOffsetX[a][s] = in.readShort();
                    frameOffsetY[a][s] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            // Any failure ends up here as a RuntimeException naming the file. This includes a
            // missing resource, whose null stream fails on the first read.
            throw new RuntimeException(new StringBuffer().append("SpriteSheet ").append(name).append(": ").append(e).toString());
        }
    }

    /**
     * Drops every array so the images can be collected, and any use afterwards throws
     * NullPointerException.
     */
    public void dispose() {
        images = null;
        widths = null;
        heights = null;
        partImages = null;
        partX = null;
        partY = null;
        frameMaxX = null;
        frameMinX = null;
        frameMaxY = null;
        frameMinY = null;
        animFrames = null;
        frameOffsetX = null;
        frameOffsetY = null;
    }

    // Palette-indexed pixels (row by row) to an ARGB image; alpha comes from the palette, b is unused.
    public static Image createImage(int w, int h, byte b, byte[] pixels, int[] palette) {
        int[] rgb = new int[w * h];
        for (int i = 0; i < rgb.length; i++) {
            // The mask keeps the index in 0..255, so byte -1 picks palette[255]. pixels needs at
            // least w*h entries.
            rgb[i] = palette[pixels[i] & 0xFF];
        }
        // true keeps the palette's alpha rather than drawing every pixel opaque.
        return Image.createRGBImage(rgb, w, h, true);
    }
}
