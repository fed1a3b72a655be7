/*
 * Lays out and draws a scrolling block of text. A caller sets it up through setup, addText,
 * setStyle and setSize, and layout then wraps the text. paint and keyEvent read the wrapped lines,
 * so layout must run before them and again after any change of text, font or size. keyEvent moves
 * a scroll target by whole lines, and update slides the drawn position toward it frame by frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The message page: a text wrapped to the page's width and drawn over the black cover. Up and
 * down scroll it when it is taller than the page.
 */
public final class TextWrapper {
    private int lineGap;
    private int margin;
    private int scroll;
    private int scrollTarget;
    private int textX;
    private int textY;
    private String text;
    private int color;
    private Font font = Font.getDefaultFont();
    private int width;
    private int height;
    private String[] lines;

    /** Pixels between lines, the margin around the page and the first scroll position. */
    public void setup(int lineGap, int margin, int scroll) {
        this.lineGap = lineGap;
        this.margin = margin;
        this.scroll = scrollTarget = scroll;
    }

    /** The page's text, at x, y inside the margin, in a colour (-1 is white). */
    public void addText(int x, int y, String text, int color) {
        textX = x;
        textY = y;
        this.text = text;
        // Masking drops the alpha byte, so -1 becomes 0xffffff.
        this.color = color & 0xffffff;
    }

    /** The font size: Font.SIZE_SMALL, SIZE_MEDIUM or SIZE_LARGE. */
    public void setStyle(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void layout() {
        // The room for text is the page width less both margins and the x indent.
        lines = wrap(text, font, width - 2 * margin - textX);
    }

    /** Glides toward the scroll position the keys asked for, a pixel per 4 ms. */
    public void update(int ms) {
        // A 40 ms frame moves 10 pixels, and even a call with less than 4 ms moves one.
        int step = Math.max(1, ms / 4);
        if (scroll < scrollTarget) {
            scroll = Math.min(scrollTarget, scroll + step);
        } else {
            scroll = Math.max(scrollTarget, scroll - step);
        }
    }

    /** A page that fits is centred on the height; a taller one starts at the top, scrolled. */
    public void paint(Graphics graphics, int x, int y) {
        int lineHeight = font.getHeight() + lineGap;
        int top = y + margin + textY - scroll;
        // A page that fits ignores scroll and textY and is centred on the full height.
        if (lines.length * lineHeight <= height - 2 * margin) {
            top = y + (height - lines.length * lineHeight) / 2;
        }
        graphics.setFont(font);
        graphics.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], x + margin + textX, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A press of up or down moves the page by a line, within its height. */
    public void keyEvent(int keyCode, int action) {
        if (action == 0) {
            int key = Device.toKeyChar(keyCode);
            int lineHeight = font.getHeight() + lineGap;
            // bottom is the farthest scroll. With 10 lines of 15 px, textY 0, margins of 5 and a
            // page 120 high, bottom is 150 + 10 - 120 = 40.
            int bottom = Math.max(0, lines.length * lineHeight + textY + 2 * margin - height);
            if (key == '2') {
                scrollTarget = Math.max(0, scrollTarget - lineHeight);
            } else if (key == '8') {
                scrollTarget = Math.min(bottom, scrollTarget + lineHeight);
            }
        }
    }

    /** The lines of a text broken at spaces to fit the width; a longer word keeps a line alone. */
    public static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            // lineEnd stays -1 until a word is taken, so the first word of a line is always taken,
            // however wide it is.
            int lineEnd = -1;
            int next = start;
            while (true) {
                int space = text.indexOf(' ', next);
                int wordEnd = space == -1 ? text.length() : space;
                // The width is measured from the line's start through the word being tried, spaces
                // included.
                if (lineEnd != -1 && font.stringWidth(text.substring(start, wordEnd)) > width) {
                    break;
                }
                lineEnd = wordEnd;
                if (space == -1) {
                    break;
                }
                next = space + 1;
            }
            lines.addElement(text.substring(start, lineEnd));
            // Skipping one character drops the space the line broke at. With a width that fits
            // "the cat" but not "the cat sat", the text "the cat sat" gives "the cat" and "sat".
            start = lineEnd + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
