package unnamed;

/**
 * Invisible level area (level kind 1024) that acts once when the player enters it
 */
final class Trigger {

    /**
     * Ends the level: the next one loads
     */
    static final int END_LEVEL = 0;
    /**
     * Ids 1 to 99 show page id - 1 of the level's text while tips are on
     */
    static final int FIRST_PAGE = 1;
    static final int LAST_PAGE = 99;
    /**
     * Locks the camera until actor 999 dies
     */
    static final int CAMERA_LOCK = 100;
    /**
     * Enters the secret level
     */
    static final int SECRET_LEVEL = 101;
    /**
     * Any id with this bit is scripted input for the player, shown with the letterbox
     */
    static final int SCRIPTED = 512;
    /**
     * Scripted input: walk right
     */
    static final int WALK_RIGHT = SCRIPTED | 2;
    /**
     * Scripted input: give the controls back
     */
    static final int SCRIPT_END = 1536;

    public Rect area;
    public int id;
    /**
     * 0 armed, 1 entered, 2 done
     */
    public int state;

    /**
     * The player entered the area
     */
    public final void check() {
        this.state = 1;
    }

    public final void fire() {
        // Bit 512 is tested first, so any id carrying it goes to Player.input, whatever its other
        // bits.
        if ((this.id & SCRIPTED) != 0) {
            // The whole id is handed over, bit 512 included.
            Player.input = this.id;
        } else if (this.id == END_LEVEL) {
            GameMidlet.nextLevel();
        } else if (this.id >= FIRST_PAGE && this.id <= LAST_PAGE) {
            if (GameMidlet.tipsEnabled) {
                // Ids 1 to 99 pick pages 0 to 98.
                GameMidlet.lineIndex = this.id - 1;
                GameMidlet.setScreen(40);
            }
        } else if (this.id == CAMERA_LOCK) {
            GameMidlet.cameraLocked = true;
        } else if (this.id == SECRET_LEVEL) {
            // The current level is kept in startLevel before levelIndex is set to -1 for
            // loadLevel.
            GameMidlet.startLevel = GameMidlet.levelIndex;
            GameMidlet.levelIndex = -1;
            GameMidlet.loadLevel();
        }
        // Every id, unknown ones too, leaves the trigger done.
        this.state = 2;
    }

    /**
     * The visible actor with this id, or null
     */
    static final Actor findEnemy(int id) {
        // Only the first entityCount entries are searched; with repeated ids the first match wins.
        for (int i = 0; i < SpriteGrid.entityCount; i++) {
            if (SpriteGrid.entities[i].id == id) {
                return SpriteGrid.entities[i];
            }
        }
        return null;
    }
}
