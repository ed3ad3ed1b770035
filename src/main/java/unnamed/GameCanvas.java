package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas: paints through GameMidlet and turns keys and touches into
 * GameMidlet.inputFlags bits
 */
final class GameCanvas extends Canvas {

    /**
     * Screen size, set by initScreen
     */
    static int width;
    static int height;

    /**
     * Debug keys are on: the MIDlet property Debug-Keys is "on"
     */
    static boolean debugKeys;
    /**
     * Bit i is set when keyCodes[i] was pressed as a debug key
     */
    static int keyBits;
    /**
     * 7 arms a debug key, 1 to 5 are debug keys 1 to 5 while armed, 9 disarms (7 and 9 do nothing
     * in play)
     */
    static final int[] keyCodes = {KEY_NUM7, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM9};

    /**
     * Bits of keys and touches let go since the last frame; cleared once that frame has run
     */
    private static int released;
    /**
     * Bits the current touch set
     */
    private static int touchBits;

    GameCanvas() {
        debugKeys = "on".equals(GameMidlet.instance.getAppProperty("Debug-Keys"));
    }

    final void initScreen() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    final void renderFrame() {
        repaint();
        serviceRepaints();
        // Bits let go during a frame stay set until that frame has run, so a press and release
        // between two frames is still seen once.
        GameMidlet.inputFlags &= ~released;
        released = 0;
    }

    protected void paint(Graphics g) {
        GameMidlet.graphics = g;
        GameMidlet.paintMenu();
    }

    /**
     * The inputFlags bit of a key, 0 for none
     */
    private int keyBit(int keyCode) {
        // Number keys and the soft keys -6 and -7 are matched before game actions, so a digit the
        // device also maps to a game action gives the digit's bit.
        switch (keyCode) {
            case -6:
                return 256;
            case -7:
                return 512;
            case KEY_NUM1:
                return 64;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 1;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 2;
            case KEY_NUM8:
                return 8;
            case KEY_NUM0:
                return 32;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 4;
            case DOWN:
                return 8;
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case FIRE:
                return 16;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        if (debugKeys) {
            for (int i = 0; i < keyCodes.length; i++) {
                // 7 (index 0) and 9 (the last index) always act; 1 to 5 act only while bit 0, the
                // armed bit, is set.
                if (keyCodes[i] == keyCode && (i == 0 || i == keyCodes.length - 1 || (keyBits & 1) != 0)) {
                    // 9 clears every bit. Any other debug key swaps the armed bit for its own and
                    // keeps earlier bits. E.g. from 0, 7 then 3 gives 1, then 8.
                    keyBits = (i == keyCodes.length - 1) ? 0 : (keyBits & ~1) | (1 << i);
                    // A key taken as a debug key never reaches inputFlags.
                    return;
                }
            }
        }
        int bit = keyBit(keyCode);
        // A press after a release in the same frame cancels the pending clear, so the key stays
        // held.
        released &= ~bit;
        GameMidlet.inputFlags |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Only bits that are set now are queued for clearing; an unmapped key adds 0.
        released |= keyBit(keyCode) & GameMidlet.inputFlags;
    }

    protected void pointerPressed(int x, int y) {
        GameMidlet.handlePointer(x, y);
        // The touch's bits are all of inputFlags after handlePointer, whichever bits it set.
        touchBits = GameMidlet.inputFlags;
    }

    protected void pointerReleased(int x, int y) {
        released |= touchBits & GameMidlet.inputFlags;
        touchBits = 0;
    }

    protected void showNotify() {
        GameMidlet.paused = false;
        GameMidlet.resumeFromPause();
    }

    protected void hideNotify() {
        GameMidlet.paused = true;
    }

    /**
     * Hands the URL to the device; true means the MIDlet must exit first
     */
    static final boolean openUrl(String url) {
        try {
            return GameMidlet.instance.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }
}
