/*
 * A moving shot or thrown object that is created with a kind, a position, a horizontal step and a
 * vertical step, advanced one step per call to moveAndCollide and drawn by render. The constructor
 * charges ammo for kinds below 3, picks the animations and, for kind 1, picks a target from
 * SpriteGrid.entities. moveAndCollide tests a rectangle swept from the old to the new position
 * against SpriteGrid.statics, then against actors for kinds 0 to 2 or against the player for kinds
 * 3 and up. A false return means the object left the view or hit something, and its position is
 * then left unchanged.
 */
package unnamed;

final class GameSprite {

    public static final int[] speeds = new int[]{
            10, 13, 15, 17, 19, 20, 21, 22, 23, 24, 25, 26
    };

    /**
     * Indexes damageByType and hitBoxOffsets, so it must stay in 0..7; a larger value throws
     * ArrayIndexOutOfBoundsException in moveAndCollide.
     */
    public int type;
    public int x;
    public int y;
    /**
     * Added to x on every move. Its sign sets mirroring in render and the direction passed to
     * takeDamage and takeHit. For type 7 it is scaled by step/16 instead.
     */
    private int facing;
    /**
     * Per-move y step. Types 0, 4 and type 1 with a target overwrite it each move, type 5 adds 4
     * to it, and type 7 uses it as a step counter.
     */
    private int verticalSpeed;
    /**
     * Set by the constructor for kind 1 only. Type 7 reads its originX and originY on every move,
     * so a type 7 object needs this field set before its first move.
     */
    public Actor target;
    private Animation sprite;
    /**
     * Only kinds 1 and 4 get a shadow; render draws it only when it is not null.
     */
    private Animation shadowSprite;
    private static int[] damageByType = new int[]{
            50, 100, 76, 19, 110, 0, 0, 50
    };
    /**
     * Added to the bottom of the swept box, so most types reach 6 pixels lower, type 3 reaches 2
     * pixels lower and type 0 not at all.
     */
    private static int[] hitBoxOffsets = new int[]{
            0, 6, 6, 2, 6, 6, 6, 6
    };
    /**
     * One rectangle per object, overwritten on each move rather than allocated.
     */
    private Rect hitBox;

    public GameSprite(int kind, int xPos, int yPos, int dir, int fallSpeed) {
        this.type = kind;
        this.x = xPos;
        this.y = yPos;
        this.facing = dir;
        this.verticalSpeed = fallSpeed;
        // Kinds 0 to 2 use one round of the currently selected weapon.
        if (kind < 3) {
            Player.ammo[Player.weapon]--;
        }

        if (kind == 0) {
            this.sprite = GameMidlet.animations[0].copy();
            Sound.play(4, false, false);
        }

        if (kind == 1) {
            Sound.play(5, false, false);
            this.sprite = GameMidlet.animations[1].copy();
            this.shadowSprite = GameMidlet.shadowAnimations[0].copy();
            this.target = null;
            byte found = 0;

            for (int i = 0; i < SpriteGrid.entityCount; i++) {
                Actor candidate = SpriteGrid.entities[i];
                // Actors ahead of the player qualify: left of it below Player.state 6, right of
                // it from state 6 on.
                if (candidate.type != 0 && candidate.phase != 255
                        && (Player.state >= 6 ? candidate.x >= Player.playerX : candidate.x <= Player.playerX)) {
                    // The first qualifying actor seeds the target so that there is a distance to
                    // compare against. Comparing that actor with itself sets found to 0.
                    if (this.target == null) {
                        this.target = candidate;
                    }

                    // Squared distances from the player
                    found = 0;
                    // Example: player at (100,50), target at (80,50) gives 400; a candidate at
                    // (90,44) gives 100+36=136, which is less, so found becomes 1.
                    if ((candidate.x - Player.playerX) * (candidate.x - Player.playerX)
                            + (candidate.y - Player.playerY) * (candidate.y - Player.playerY)
                            < (this.target.x - Player.playerX) * (this.target.x - Player.playerX)
                            + (this.target.y - Player.playerY) * (this.target.y - Player.playerY)) {
                        found = 1;
                    }

                    // A nearer candidate replaces the target unless both are type 1 or both are
                    // type 2.
                    if (found != 0) {
                        if (candidate.type == 1) {
                            if (this.target.type == 1) {
                                continue;
                            }
                        } else if (candidate.type == 2 && this.target.type == 2) {
                            continue;
                        }

                        this.target = candidate;
                    }
                }
            }
        }

        if (kind == 2) {
            Sound.play(5, false, false);
            this.sprite = GameMidlet.hitAnims[1].copy();
        }

        if (kind == 3) {
            this.sprite = GameMidlet.hitAnims[0].copy();
        }

        if (kind == 4) {
            this.sprite = GameMidlet.animations[1].copy();
            this.shadowSprite = GameMidlet.shadowAnimations[0].copy();
        }

        if (kind == 5) {
            this.sprite = GameMidlet.fireAnims[0].copy();
        }

        if (kind == 6) {
            this.sprite = GameMidlet.hitAnims[1].copy();
        }

        if (kind == 7) {
            this.sprite = GameMidlet.fireAnims[0].copy();
        }

        this.hitBox = new Rect();
    }

    /**
     * Returns true only when the object moved without hitting anything. It returns false with x
     * and y unchanged when it is already out of view or when the swept box touches an obstacle, a
     * live actor or the player.
     */
    public final boolean moveAndCollide() {
        int newX;
        int newY;
        // Example: with scrollX 200, x 185 returns false while x 186 goes on.
        if (this.x < GameMidlet.scrollX - 14 || this.x > GameMidlet.viewRight) {
            return false;
        }

        newX = this.x + this.facing;
        if (this.type == 0) {
            this.verticalSpeed = 0;
        }

        if (this.type == 1 && this.target != null) {
            // Type 1 keeps y between target.y+6 and target.y+12. With target.y 40, y 44 moves by
            // +3 and y 53 by -3; from 46 to 52 the previous speed is kept.
            if (this.y < this.target.y + 6) {
                this.verticalSpeed = 3;
            }

            if (this.y > this.target.y + 12) {
                this.verticalSpeed = -3;
            }
        }

        if (this.type == 4) {
            // Type 4 is never still vertically: it moves 1 pixel toward Player.playerY+8 and steps
            // past that line when it reaches it.
            if (this.y < Player.playerY + 8) {
                this.verticalSpeed = 1;
            } else {
                this.verticalSpeed = -1;
            }
        }

        if (this.type == 5) {
            // Type 5 falls faster each move: with a starting speed of 0 it moves 4, 8, 12 and so
            // on.
            this.verticalSpeed += 4;
        }

        newY = this.y + this.verticalSpeed;
        if (this.type == 7) {
            // Arc computed from the target's origin, with verticalSpeed as the step counter
            this.verticalSpeed++;
            // The newY computed above is replaced here. Starting from a speed of 0, step 8 gives y
            // offset -32+16=-16, the top of the arc, and step 16 gives -64+64=0, back at baseY.
            // The x offset is facing*step/16, so facing 32 reaches +32 at step 16.
            int step = this.verticalSpeed;
            int baseX = this.target.originX + 14;
            int baseY = this.target.originY + 1;
            newX = baseX + (this.facing * step >> 4);
            newY = baseY + (step * -64 >> 4) + (step * 4 * step >> 4);
        }

        // The box spans both the old and the new position, so a fast object cannot jump over a
        // thin obstacle between moves. Example: x 100 with facing -8 gives left 92, right 100.
        if (this.x < newX) {
            this.hitBox.left = this.x;
            this.hitBox.right = newX;
        } else {
            this.hitBox.left = newX;
            this.hitBox.right = this.x;
        }

        if (this.y < newY) {
            this.hitBox.top = this.y;
            this.hitBox.bottom = newY;
        } else {
            this.hitBox.top = newY;
            this.hitBox.bottom = this.y;
        }

        this.hitBox.bottom = this.hitBox.bottom + hitBoxOffsets[this.type];

        for (int i = 0; i < SpriteGrid.staticCount; i++) {
            Sprite obstacle = SpriteGrid.statics[i];
            // An obstacle is passed through when any bit in 0x1c0 is set, when its kind is 16, or
            // when its kind is 534 and this object's type is above 2.
            if ((obstacle.kind & 0x1c0) == 0
                    && obstacle.kind != 16
                    && (obstacle.kind != 534 || this.type <= 2)
                    && GameMidlet.intersects(this.hitBox, obstacle.bounds)) {
                if (obstacle.kind == 13 || obstacle.kind == 14) {
                    // Kinds 13 and 14 register a zone with argument 1 placed 20 pixels above the
                    // obstacle and linked to it.
                    GameMidlet.addZone(obstacle.x, obstacle.y - 20, 1, obstacle);
                }

                // Obstacles with bit 0x200 get a new smoke animation whose frames are all offset
                // to the height of the hit. For example, y 60 on an obstacle at y 40 gives 20; the
                // byte cast wraps values outside -128..127.
                if ((obstacle.kind & 0x200) != 0) {
                    Sound.play(3, false, false);
                    obstacle.animator = GameMidlet.smokeAnims[0].copy();

                    for (int j = 0; j < obstacle.animator.offsetY.length; j++) {
                        obstacle.animator.offsetY[j] = (byte) (this.y - obstacle.y);
                    }
                }

                if (this.type != 0 && this.type != 3) {
                    // Every type except 0 and 3 registers a zone with argument 0 at the new x and
                    // the old y.
                    GameMidlet.addZone(newX, this.y, 0, null);
                }

                return false;
            }
        }

        if (this.type < 3) {
            for (int i = 0; i < SpriteGrid.entityCount; i++) {
                Actor actor = SpriteGrid.entities[i];
                // Actors in phase 255, 10 or 11 are skipped; only the first one hit is damaged.
                if (actor.phase != 255
                        && actor.phase != 10
                        && actor.phase != 11
                        && GameMidlet.intersects(this.hitBox, actor.bounds)) {
                    // Each type deals its damage. Types 1 and 2 also set off an explosion at the mid
                    // x, e.g. x 100 and newX 108 give 104.
                    actor.takeDamage(damageByType[this.type], this.facing > 0);
                    if (this.type != 0) {
                        GameMidlet.addZone(newX + this.x >> 1, newY, 0, null);
                    } else if (actor.type == 1 || actor.type == 20) {
                        actor.effect = GameMidlet.smokeAnims[0].copy();
                        actor.targetX = newX;
                        actor.targetY = this.y;
                    }

                    return false;
                }
            }
        } else if (GameMidlet.intersects(this.hitBox, Player.playerBounds)) {
            // Types 4 to 7 register a zone at their new position when they hit the player; type 3
            // does not.
            if (this.type > 3) {
                GameMidlet.addZone(newX, newY, 0, null);
            }

            // A facing of 0 counts as moving left.
            boolean movingRight = this.facing > 0;
            Player.takeHit(damageByType[this.type], movingRight);
            return false;
        }

        // Reached only when nothing was hit, so the position moves only on a clear step.
        this.y = newY;
        this.x = newX;
        return true;
    }

    public final void render() {
        // The shadow is drawn before the sprite so it lies underneath it. Both use world position
        // minus the scroll offset and share the same mirroring.
        this.sprite.mirrored = this.facing < 0;
        if (this.shadowSprite != null) {
            this.shadowSprite.mirrored = this.sprite.mirrored;
            int shadowX = this.x - GameMidlet.scrollX;
            int shadowY = this.y - GameMidlet.scrollY;
            this.shadowSprite.draw(shadowX, shadowY);
        }

        int screenX = this.x - GameMidlet.scrollX;
        int screenY = this.y - GameMidlet.scrollY;
        this.sprite.draw(screenX, screenY);
    }
}
