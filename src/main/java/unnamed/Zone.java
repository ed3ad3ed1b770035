package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Explosion: an animation at a point and the box it hurts. GameMidlet deals the damage once, on
 * frame 1, and removes the zone when the animation ends.
 */
final class Zone {

    public int zx;
    public int zy;
    /**
     * 0 small, 1 large
     */
    public int kind;
    /**
     * The sprite that set it off, or null
     */
    public Sprite effect;
    public Animation anim;
    public Rect area;

    public Zone(int x, int y, int kind, Sprite sprite) {
        this.zx = x;
        this.zy = y;
        this.kind = kind;
        this.effect = sprite;
        this.anim = GameMidlet.smokeAnims[kind].copy();
        // The damage box is the image of frame 1, the frame on which the damage is dealt.
        this.area = new Rect();
        Image img = this.anim.frames[1];
        // Without a frame-1 image the box stays at all zeros. With right and bottom exclusive it
        // is empty, so it hurts nothing.
        if (img != null) {
            // Frame 1's offsets place its image relative to the explosion point.
            this.area.set(x + this.anim.offsetX[1], y + this.anim.offsetY[1], img.getWidth(), img.getHeight());
        }
    }
}
