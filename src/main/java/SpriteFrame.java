/*
 * Keeps one animation's timing and box size and draws its frames. Actor.update steps frames by
 * count and duration. Actor.paint passes the anchor point, and offsetX, offsetY move it to the
 * box's top-left corner.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One animation of a sprite, and a SpriteFrame[] is a whole sprite: count frames of duration ms
 * each. The art is a placeholder: a flat box of one colour, drawn hollow on odd frames.
 */
public final class SpriteFrame {
    public int count;
    public int duration;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int color;
    /**
     * What getFrameData gives for each frame: [0] the number of entries, then five shorts each. An
     * entry whose first value is >= 0 is the muzzle marker, its +1 and +2 the offset from the owner.
     */
    public short[] data;

    public void paint(Graphics graphics, int frame, int x, int y) {
        graphics.setColor(color);
        // A two-frame animation thus blinks between a filled box and its outline, and the outline
        // is drawn one pixel smaller so it matches the filled size.
        if ((frame & 1) == 0) {
            graphics.fillRect(x - offsetX, y - offsetY, width, height);
        } else {
            graphics.drawRect(x - offsetX, y - offsetY, width - 1, height - 1);
        }
    }
}
