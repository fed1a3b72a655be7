/*
 * Holds one map object or HUD sprite: its position, status, per-type params and the state of its
 * running animation. The map threads actors into per-cell lists through tile and next, and paint
 * draws the current frame through the SpriteFrame of the current animation, with its own drawing
 * for tracers and arcing projectiles. Only setAnimation resets the animation counters, and update
 * must be fed the milliseconds since its last call so that frames advance at their set pace. After
 * release no getter, update or paint may be called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An actor on the map, or a sprite of the HUD. state 0 is gone or dead, 1 standing, 2 walking.
 * tile is the cell whose list holds it (-1 none) and next the following actor on that list.
 */
public final class Actor {
    public int type;
    public int state;
    /**
     * x and y are 16.16 tile units, as TileMap reads them: the integer part (>> 16) picks the
     * cell, and TileMap.toScreenX scales them to pixels.
     */
    public int x;
    public int y;
    public int tile = -1;
    /**
     * A projectile counts this down from params[3], so the progress of its arc rises from 0 to
     * 256.
     */
    public int timer;
    public int health;
    public int next = -1;
    /**
     * params[9] picks the shadow sprite drawn over a shadow-bearing actor, and types 7 and 10 keep
     * their drawing points here.
     */
    public int[] params;
    public int[] path;
    public int active;
    public int visible;
    private SpriteFrame[] frames;
    private int animation;
    /** -1 loops, n plays n times and then holds the last frame, 0 holds the current frame. */
    private int loops;
    private int played;
    private int frame;
    private int time;
    private boolean finished;

    /** looping: the animations loop until setAnimation says otherwise, else they play once. */
    public Actor(SpriteFrame[] frames, boolean looping) {
        this.frames = frames;
        loops = looping ? -1 : 1;
    }

    /** Restarts only a new animation, a new loop count or one that has finished. */
    public void setAnimation(int anim, int loops) {
        // A caller can ask for the same animation every frame without resetting it. A one-shot
        // animation that has finished starts over when it is asked for again.
        if (anim != animation || loops != this.loops || finished) {
            animation = anim;
            this.loops = loops;
            played = 0;
            frame = 0;
            time = 0;
            finished = false;
        }
    }

    public int getAnimation() {
        return animation;
    }

    public void update(int ms) {
        // A loop count of 0 freezes the frame, and an empty sprite (the -1 resource) has no
        // animation to step.
        if (loops == 0 || finished || frames.length == 0) {
            return;
        }
        SpriteFrame current = frames[animation];
        time += ms;
        // Whole frame durations are taken from the gathered time, so a long gap moves on several
        // frames at once. With 100 ms frames, 250 ms moves two frames on and keeps 50 ms for the
        // next call.
        while (time >= current.duration) {
            time -= current.duration;
            if (++frame >= current.count) {
                // Past the last frame, a counted animation that has now played loops times stays
                // on its final frame. A looping one (-1) wraps round to frame 0.
                if (loops != -1 && ++played >= loops) {
                    frame = current.count - 1;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrameCount() {
        return frames[animation].count;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Draws the current frame anchored at x, y. A trail (type 7) and a projectile (type 10) are
     * drawn from their params in map pixels, less the view.
     */
    public void paint(Graphics graphics, int x, int y) {
        int viewX = TileMap.getViewX();
        int viewY = TileMap.getViewY();
        if (type == 7) {
            // The tracer reaches its end 100 ms before its duration, when the hit lands.
            if (params[0] < params[5]) {
                int reach = Math.min(params[0], params[5] - 100);
                graphics.setColor(0xffff80);
                graphics.drawLine(params[1] - viewX, params[2] - viewY,
                        params[1] + (params[3] - params[1]) * reach / (params[5] - 100) - viewX,
                        params[2] + (params[4] - params[2]) * reach / (params[5] - 100) - viewY);
            }
            return;
        }
        if (type == 10) {
            // From (params[5], params[6]) to (params[7], params[8]) over params[3] ms, the arc
            // peaking three tiles above the higher end.
            int t = Math.min(256, Math.max(0, (params[3] - timer) * 256 / params[3]));
            GameLogic.bezier(params[5], params[6], (params[5] + params[7]) / 2, Math.min(params[6], params[8]) - 3 * TileMap.TILE,
                    params[7], params[8], t);
            // The x and y passed in are replaced by the point bezier leaves in curveX and curveY,
            // turned from map pixels to screen pixels.
            x = GameLogic.curveX - viewX;
            y = GameLogic.curveY - viewY;
        }
        frames[animation].paint(graphics, frame, x, y);
    }

    public int getWidth() {
        return frames[animation].width;
    }

    public int getHeight() {
        return frames[animation].height;
    }

    public int getOffsetX() {
        return frames[animation].offsetX;
    }

    public int getOffsetY() {
        return frames[animation].offsetY;
    }

    public short[] getFrameData() {
        // This returns the animation's own array, the one loadSprite built, shared by every frame
        // of it.
        return frames[animation].data;
    }

    public void release() {
        // The sprite set itself is not touched, and this actor must not be updated, measured or
        // drawn again.
        frames = null;
    }
}
