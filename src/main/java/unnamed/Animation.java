package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame-based sprite animation
 */
public final class Animation {

    /**
     * Is drawing flipped?
     */
    public boolean mirrored;
    /**
     * Frame number
     */
    public int frame;
    /**
     * Ticks since the last frame change
     */
    public int tick;
    /**
     * Is the animation advancing?
     */
    public boolean playing;
    /**
     * Is loop ended
     */
    public boolean finished = false;
    /**
     * Frame sprites
     */
    public Image[] frames;
    /**
     * Frame coords
     */
    public int[] offsetX;
    /**
     * Frame coords
     */
    public int[] offsetY;
    /**
     * Ticks per frame
     */
    public int frameDelay = 2;
    /**
     * Number of frames
     */
    public int frameTotal;
    /**
     * Animation drawn instead when mirrored
     */
    public Animation next;
    /**
     * Stops all animations from advancing
     */
    public static boolean paused;

    /**
     * Frames start null and are skipped when drawn.
     */
    public Animation(int size) {

        this.frameTotal = size;
        this.frames = new Image[size];
        this.offsetX = new int[size];
        this.offsetY = new int[size];
    }

    public Animation() {
    }

    /**
     * Copy
     */
    public final Animation copy() {

        // Frame images and offsets are shared with the source. Frame, tick, mirrored and finished
        // start fresh and playing is on. next is copied recursively, so each copy keeps its own
        // timing.
        Animation a = new Animation();
        a.frames = this.frames;
        a.offsetX = this.offsetX;
        a.offsetY = this.offsetY;
        a.frameTotal = this.frameTotal;

        a.playing = true;
        a.frameDelay = this.frameDelay;
        if (this.next != null) {
            a.next = this.next.copy();
        }
        return a;
    }

    /**
     * Drawing
     */
    public final void draw(int x, int y) {

        // -----
        // Mirrored version?
        Image img;
        // The mirrored animation is drawn at this one's frame, and both of them advance on such a
        // draw.
        if ((this.mirrored) && (this.next != null)) {
            this.next.frame = frame;
            this.next.draw(x, y);
        } else {
            if ((img = this.frames[frame]) != null) {
                GameMidlet.graphics.drawImage(img, x + this.offsetX[frame], y + this.offsetY[frame], Graphics.TOP | Graphics.LEFT);
            }
        }

        // -----
        // Always move to next frame
        this.advance();
    }

    /**
     * tick is not reset, so the first frame change can come sooner than frameDelay ticks.
     */
    public final void restart() {

        this.playing = true;
        this.frame = 0;
        this.finished = false;
    }

    /**
     * Advance
     */
    public final void advance() {

        // Pause all sprites
        if (paused) {
            return;
        }

        if (this.playing) {
            this.tick++;

            // finished is true only for the single tick on which the last frame wraps to 0. With
            // frameDelay 2 and 3 frames, that is every 6th tick.
            this.finished = false;
            if (this.tick == this.frameDelay) {
                if (this.frame != this.frameTotal - 1) {
                    this.frame++;
                } else {
                    this.frame = 0;
                    this.finished = true;
                }

                this.tick = 0;
            }
        }
    }

    public final void stop() {

        this.playing = false;
        // finished stays true, because advance does nothing while stopped.
        this.finished = true;
    }
}
