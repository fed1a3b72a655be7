/*
 * Turns text resources into the game's sprites, tile images and line lists. lines reads a resource
 * through Device.loadResource and splits it at newlines, numbers splits a line at spaces into
 * decimal or '#' hex ints, and loadSprite builds one SpriteFrame per line from those numbers.
 * loadImage paints a filled, outlined rectangle into a new image. Blank lines are dropped
 * everywhere, so a trailing newline or an empty separator line adds nothing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the plain text resources. A sprite has a line per animation: frame count, ms per frame,
 * width, height, offset x, offset y, colour, and for a shooter the muzzle marker x, y. A tile
 * image is one line: width, height, fill colour, edge colour. Colours are hex after '#'.
 */
public final class ResourceLoader {
    public static SpriteFrame[] loadSprite(int id) {
        // The id -1 gives an empty sprite, which Actor.update skips because it has no animations.
        if (id == -1) {
            return new SpriteFrame[0];
        }
        String[] lines = lines(id);
        SpriteFrame[] sprite = new SpriteFrame[lines.length];
        for (int i = 0; i < lines.length; i++) {
            int[] values = numbers(lines[i]);
            SpriteFrame animation = sprite[i] = new SpriteFrame();
            animation.count = values[0];
            animation.duration = values[1];
            animation.width = values[2];
            animation.height = values[3];
            animation.offsetX = values[4];
            animation.offsetY = values[5];
            animation.color = values[6];
            // Nine or more numbers add one muzzle entry: a count of 1, then 0 as its first value
            // (>= 0 marks the muzzle) and the marker's x and y. Fewer numbers give an empty list.
            if (values.length > 8) {
                animation.data = new short[]{1, 0, (short) values[7], (short) values[8], 0, 0};
            } else {
                animation.data = new short[]{0};
            }
        }
        return sprite;
    }

    /** One sprite whose animation i is the first animation of resource ids[i]. */
    public static SpriteFrame[] loadSprite(int[] ids) {
        SpriteFrame[] sprite = new SpriteFrame[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // A set of one-animation resources thus becomes one sprite, and setAnimation switches
            // between them.
            sprite[i] = loadSprite(ids[i])[0];
        }
        return sprite;
    }

    /** The two ints are not used by these plain images. */
    public static Image loadImage(int id, int unusedA, int unusedB) {
        // A line "16 16 #202020 #ffffff" gives a 16 by 16 image filled with the first colour and
        // edged with the second.
        int[] values = numbers(lines(id)[0]);
        Image image = Image.createImage(values[0], values[1]);
        Graphics graphics = image.getGraphics();
        graphics.setColor(values[2]);
        graphics.fillRect(0, 0, values[0], values[1]);
        graphics.setColor(values[3]);
        // The outline is one pixel smaller than the image so its right and bottom edges fall
        // inside it.
        graphics.drawRect(0, 0, values[0] - 1, values[1] - 1);
        return image;
    }

    /** The non-empty lines of a text resource. */
    public static String[] lines(int id) {
        // The bytes are decoded in the platform's default encoding.
        return split(new String(Device.loadResource(id)), '\n');
    }

    /** The pieces of text between separators, trimmed, leaving out the empty ones. */
    private static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end == -1) {
                end = text.length();
            }
            // trim also removes the '\r' of CRLF line ends and any spaces around each piece.
            String piece = text.substring(start, end).trim();
            if (piece.length() > 0) {
                pieces.addElement(piece);
            }
            // A separator at the very end leaves nothing more to read, and two separators in a row
            // give an empty piece that is dropped.
            start = end + 1;
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    private static int[] numbers(String line) {
        String[] tokens = split(line, ' ');
        int[] values = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            // "#ff8000" is read as hex 0xff8000, and anything else as decimal, a minus sign
            // included.
            values[i] = tokens[i].charAt(0) == '#' ? Integer.parseInt(tokens[i].substring(1), 16) : Integer.parseInt(tokens[i]);
        }
        return values;
    }
}
