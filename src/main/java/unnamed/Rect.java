package unnamed;

/**
 * Axis-aligned box: left and top inclusive, right and bottom exclusive
 */
final class Rect {

    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect() {
    }

    public Rect(int x, int y, int w, int h) {
        this.set(x, y, w, h);
    }

    /**
     * w and h are sizes. E.g. set(10, 5, 4, 3) covers x 10 to 13 and y 5 to 7.
     */
    public final void set(int x, int y, int w, int h) {
        this.left = x;
        this.top = y;
        this.right = x + w;
        this.bottom = y + h;
    }
}
