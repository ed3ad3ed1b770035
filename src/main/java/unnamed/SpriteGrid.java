package unnamed;

import java.util.Vector;

/**
 * Grid that partitions the level into fixed-size cells and keeps per-cell
 * lists of sprites and enemies.
 * <p>
 * rebuildVisible() collects the contents of the 2x2 block of cells starting
 * at (originColumn, originRow) into the flat arrays used by the update and
 * rendering passes.
 */
final class SpriteGrid {
    // ── Grid metadata ──────────────────────────────────────────────────────
    static int cellColumns;
    static int cellRows;
    static int originColumn;
    static int originRow;
    /** The camera's offset inside its cell, kept by GameMidlet. */
    static int offsetX;
    static int offsetY;

    /** Per-cell lists: [cellX][cellY][layer] (0 = sprites, 1 = enemies). */
    static Vector[][][] cells;

    // ── Visible sprite working arrays ──────────────────────────────────────
    static Sprite[] statics;
    static Sprite[] background;
    static Sprite[] items;
    static Sprite[] foreground;
    static Sprite[] active;
    static Actor[] entities;
    static int entityCount;
    static int activeCount;
    static int staticCount;
    static int backgroundCount;
    static int itemCount;
    static int foregroundCount;

    /** Monotonically increasing counter used as a visited-stamp to avoid
     *  processing the same sprite twice when it is listed in several cells. */
    private static int frameStamp;

    /** Initialises the grid, allocates cell lists and the work arrays. */
    static final void initGrid() {
        statics = new Sprite[40];
        entities = new Actor[40];
        background = new Sprite[40];
        items = new Sprite[40];
        foreground = new Sprite[40];
        active = new Sprite[40];

        // One screen-sized cell per block of the level, plus one extra column and row so a partly
        // covered block still gets a cell; e.g. a level 1000 wide on a 240 wide screen gives
        // 1000/240+1 = 5 columns.
        cellColumns = GameMidlet.worldWidth / GameCanvas.width + 1;
        cellRows = GameMidlet.worldHeight / GameCanvas.height + 1;
        cells = new Vector[cellColumns][cellRows][2];

        for (int i = 0; i < cellColumns; i++) {
            for (int j = 0; j < cellRows; j++) {
                // Both layers start as empty vectors so rebuildVisible can call size() on any
                // in-range cell without a null check.
                cells[i][j][0] = new Vector(0);
                cells[i][j][1] = new Vector(0);
            }
        }
    }

    /** Drops the cell lists and work arrays, releasing GC references. */
    static final void clearGrid() {
        // Any call to addToCells or rebuildVisible after this fails until initGrid runs again.
        cells = null;
        active = null;
        foreground = null;
        items = null;
        background = null;
        statics = null;
        entities = null;
        foregroundCount = 0;
        itemCount = 0;
        backgroundCount = 0;
        entityCount = 0;
        staticCount = 0;
        activeCount = 0;
        GameMidlet.pauseFor(5L);
    }

    /**
     * Inserts {@code sprite} into every grid cell that overlaps
     * the rectangle ({@code left}, {@code top}, {@code width}, {@code height})
     * under layer key {@code layer} (0 = sprite, 1 = enemy).
     */
    static final void addToCells(int left, int top, int width, int height, int layer, Object sprite) {
        Rect spriteRect = new Rect(left, top, width, height);
        Rect cellRect = new Rect();
        // Every cell is tested, so a sprite spanning several cells is added to each of them;
        // rebuildVisible relies on visitStamp to collect it only once.
        for (int i = 0; i < cellColumns; i++) {
            for (int j = 0; j < cellRows; j++) {
                cellRect.set(i * GameCanvas.width, j * GameCanvas.height,
                        GameCanvas.width, GameCanvas.height);

                // Cell rectangles start at 0, so the sprite coordinates are taken relative to the
                // grid origin; a rectangle outside the grid lands in no cell.
                if (GameMidlet.intersects(cellRect, spriteRect)) {
                    cells[i][j][layer].addElement(sprite);
                }
            }
        }

    }

    /**
     * Rebuilds the visible sprite arrays ({@code items}, {@code foreground},
     * {@code background}, {@code entities}, {@code active},
     * {@code statics}) from the 2x2 block of cells starting at
     * {@code originColumn}, {@code originRow}.
     */
    static final void rebuildVisible() {
        itemCount = 0;
        foregroundCount = 0;
        backgroundCount = 0;
        entityCount = 0;
        staticCount = 0;
        activeCount = 0;
        // A fresh stamp value makes every sprite stamped in an earlier rebuild count as unvisited
        // again, with no need to clear flags.
        frameStamp++;

        // Walk the 2x2 cell block starting at the origin cell.
        for (int dx = 0; dx < 2; dx++) {
            int cellX;
            // Origin cells near the grid edge may push part of the 2x2 block out of range; those
            // cells are skipped, not clamped.
            if ((cellX = originColumn + dx) >= cellColumns || cellX < 0) {
                continue;
            }
            Vector[][] row = cells[cellX];
            for (int dy = 0; dy < 2; dy++) {
                int cellY;
                if ((cellY = originRow + dy) >= cellRows || cellY < 0) {
                    continue;
                }
                Vector tileCell = row[cellY][0];
                Vector enemyCell = row[cellY][1];
                int tileSize = tileCell.size();
                int enemySize = enemyCell.size();

                // — Process tile/object sprites —
                for (int k = 0; k < tileSize; k++) {
                    Sprite sprite;
                    // A sprite already stamped this rebuild came from a neighbouring cell in the
                    // block and is skipped so no list holds it twice.
                    if ((sprite = (Sprite) tileCell.elementAt(k)).visitStamp == frameStamp) {
                        continue;
                    }

                    int kind = sprite.kind;

                    // kind 16 goes into the foreground, background and static lists.
                    if (kind == 16) {
                        foreground = appendSprite(foreground, foregroundCount++, sprite);
                        background = appendSprite(background, backgroundCount++, sprite);
                        statics = appendSprite(statics, staticCount++, sprite);
                    } else if ((kind & 0x80) != 0) {
                        foreground = appendSprite(foreground, foregroundCount++, sprite);
                    } else if ((kind & 0x100) != 0) {
                        background = appendSprite(background, backgroundCount++, sprite);
                    } else if (kind >= 8 && kind <= 12) {
                        items = appendSprite(items, itemCount++, sprite);
                    } else {
                        statics = appendSprite(statics, staticCount++, sprite);
                    }

                    // kinds 96, 97, 162, 18 and 273 are also collected as active, updated every tick.
                    if (kind == 96 || kind == 97 || kind == 162 || kind == 18 || kind == 273) {
                        active = appendSprite(active, activeCount++, sprite);
                    }
                    sprite.visitStamp = frameStamp;
                }

                // — Process enemy sprites —
                for (int k = 0; k < enemySize; k++) {
                    Actor enemy;
                    if ((enemy = (Actor) enemyCell.elementAt(k)).visitStamp != frameStamp) {
                        entities = appendEnemy(entities, entityCount++, enemy);
                        enemy.visitStamp = frameStamp;
                    }
                }
            }
        }

        // Sort statics by ascending depth so they are layered correctly.
        for (int pass = 0; pass < staticCount - 1; pass++) {
            for (int scan = pass + 1; scan < staticCount; scan++) {
                if (statics[pass].depth > statics[scan].depth) {
                    Sprite tmp = statics[pass];
                    statics[pass] = statics[scan];
                    statics[scan] = tmp;
                }
            }
        }
    }

    /**
     * Appends {@code sprite} to {@code array} at {@code index}, growing the
     * array by one-third if needed.  Returns the (possibly replaced) array.
     */
    private static Sprite[] appendSprite(Sprite[] array, int index, Sprite sprite) {
        Sprite[] replacementArray;

        // The counters are post-incremented by callers, so index is at most array.length and a
        // single growth step is always enough.
        if (index < array.length) {
            replacementArray = array;
        } else {
            // Growth by one third: 40 becomes 53, then 70. An array shorter than 3 would not grow
            // and the store below would throw, so initGrid sizes each array at 40.
            replacementArray = new Sprite[array.length + (array.length / 3)];
            System.arraycopy(array, 0, replacementArray, 0, array.length);
        }

        replacementArray[index] = sprite;
        return replacementArray;
    }

    /** Actor variant of {@link #appendSprite} for the Actor[] array. */
    private static Actor[] appendEnemy(Actor[] array, int index, Actor enemy) {
        Actor[] replacementArray;

        if (index < array.length) {
            replacementArray = array;
        } else {
            replacementArray = new Actor[array.length + (array.length / 3)];
            System.arraycopy(array, 0, replacementArray, 0, array.length);
        }

        replacementArray[index] = enemy;
        return replacementArray;
    }
}
