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
    static int cells;
    static int cellRows;
    static int originColumn;
    static int originRow;
    /** The camera's offset inside its cell, kept by GameMidlet. */
    static int offsetX;
    static int offsetY;

    static int pendingCount;
    static int lastCount;

    /** Per-cell lists: [cellX][cellY][layer] (0 = sprites, 1 = enemies). */
    static Vector[][][] cells2;

    // ── Active (visible) sprite working arrays ────────────────────────────
    static Sprite[] statics;
    static Sprite[] projectiles;
    static Sprite[] tiles;
    static Sprite[] solids;
    static Sprite[] triggers;
    static Actor[] entities;
    static int entityCount;
    static int triggerCount;
    static int staticCount;
    static int projectileCount;
    static int tileCount;
    static int solidCount;

    /** Monotonically increasing counter used as a visited-stamp to avoid
     *  processing the same sprite twice when it is listed in several cells. */
    private static int frameStamp;

    /** Initialises the grid, allocates cell lists and the work arrays. */
    static final void initGrid() {
        statics = new Sprite[40];
        entities = new Actor[40];
        projectiles = new Sprite[40];
        tiles = new Sprite[40];
        solids = new Sprite[40];
        triggers = new Sprite[40];

        // One screen-sized cell per block of the level, plus one extra column and row so a partly
        // covered block still gets a cell; e.g. a level 1000 wide on a 240 wide screen gives
        // 1000/240+1 = 5 columns.
        cells = GameMidlet.worldWidth / GameCanvas.width + 1;
        cellRows = GameMidlet.worldHeight / GameCanvas.height + 1;
        cells2 = new Vector[cells][cellRows][2];

        for (int i = 0; i < cells; i++) {
            for (int i1 = 0; i1 < cellRows; i1++) {
                // Both layers start as empty vectors so rebuildVisible can call size() on any
                // in-range cell without a null check.
                cells2[i][i1][0] = new Vector(0);
                cells2[i][i1][1] = new Vector(0);
            }
        }
    }

    /** Drops the cell lists and work arrays, releasing GC references. */
    static final void clearGrid() {
        // Any call to addToCells or rebuildVisible after this fails until initGrid runs again.
        cells2 = null;
        triggers = null;
        solids = null;
        tiles = null;
        projectiles = null;
        statics = null;
        entities = null;
        solidCount = 0;
        tileCount = 0;
        projectileCount = 0;
        entityCount = 0;
        staticCount = 0;
        triggerCount = 0;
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
        for (int i = 0; i < cells; i++) {
            for (int j = 0; j < cellRows; j++) {
                cellRect.set(i * GameCanvas.width, j * GameCanvas.height,
                        GameCanvas.width, GameCanvas.height);

                // Cell rectangles start at 0, so the sprite coordinates are taken relative to the
                // grid origin; a rectangle outside the grid lands in no cell.
                if (GameMidlet.intersects(cellRect, spriteRect)) {
                    cells2[i][j][layer].addElement(sprite);
                }
            }
        }

    }

    /**
     * Rebuilds the active sprite arrays ({@code tiles}, {@code solids},
     * {@code projectiles}, {@code entities}, {@code triggers},
     * {@code statics}) from the 2x2 block of cells starting at
     * {@code originColumn}, {@code originRow}.
     */
    static final void rebuildVisible() {
        tileCount = 0;
        solidCount = 0;
        projectileCount = 0;
        entityCount = 0;
        staticCount = 0;
        triggerCount = 0;
        // A fresh stamp value makes every sprite stamped in an earlier rebuild count as unvisited
        // again, with no need to clear flags.
        frameStamp++;

        // Walk the 2x2 cell block starting at the origin cell.
        for (int dx = 0; dx < 2; dx++) {
            int cellX;
            // Origin cells near the grid edge may push part of the 2x2 block out of range; those
            // cells are skipped, not clamped.
            if ((cellX = originColumn + dx) >= cells || cellX < 0) {
                continue;
            }
            Vector[][] row = cells2[cellX];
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

                    // kind 16 goes into the solid, projectile and static lists.
                    if (kind == 16) {
                        solids = appendSprite(solids, solidCount++, sprite);
                        projectiles = appendSprite(projectiles, projectileCount++, sprite);
                        statics = appendSprite(statics, staticCount++, sprite);
                    } else if ((kind & 0x80) != 0) {
                        solids = appendSprite(solids, solidCount++, sprite);
                    } else if ((kind & 0x100) != 0) {
                        projectiles = appendSprite(projectiles, projectileCount++, sprite);
                    } else if (kind >= 8 && kind <= 12) {
                        tiles = appendSprite(tiles, tileCount++, sprite);
                    } else {
                        statics = appendSprite(statics, staticCount++, sprite);
                    }

                    // kinds 96, 97, 162, 18 and 273 are also collected as triggers.
                    if (kind == 96 || kind == 97 || kind == 162 || kind == 18 || kind == 273) {
                        triggers = appendSprite(triggers, triggerCount++, sprite);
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
        Object replacementArray;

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

        ((Object[]) replacementArray)[index] = sprite;
        return (Sprite[]) replacementArray;
    }

    /** Actor variant of {@link #appendSprite} for the Actor[] array. */
    private static Actor[] appendEnemy(Actor[] array, int index, Actor enemy) {
        Object replacementArray;

        if (index < array.length) {
            replacementArray = array;
        } else {
            replacementArray = new Actor[array.length + (array.length / 3)];
            System.arraycopy(array, 0, replacementArray, 0, array.length);
        }

        ((Object[]) replacementArray)[index] = enemy;
        return (Actor[]) replacementArray;
    }
}
