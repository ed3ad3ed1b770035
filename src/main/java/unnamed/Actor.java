/*
 * Keeps one level actor's position, movement range, energy, phase and animations. reset sets size,
 * energy and starting phase by type, registers the actor in grid cells through computeBounds, then
 * picks animations with setAnimation. draw runs each frame: it offsets by the scroll position,
 * draws the vertical attack column that hurts the player through Player.takeHit, and drops the
 * attack and effect animations once they finish. takeDamage lowers energy and changes phase, and
 * type 20 moves to phases 20 and 22 at set energy levels. Outside the view rectangle, only the
 * main animation keeps advancing.
 */
package unnamed;

/**
 * Enemy or NPC actor
 */
public final class Actor {

    /**
     * Actor type
     */
    public int type;
    public int speed;
    /**
     * X position
     */
    public int x;
    /**
     * Y position
     */
    public int y;
    public int id;
    /**
     * Horizontal position checked against the player's melee reach
     */
    public int centerX;
    /**
     * Width
     */
    public int width;
    /**
     * Height
     */
    public int height;
    /**
     * Trigger bounds
     */
    public Rect bounds = new Rect();
    /**
     * Current animation phase
     */
    public int phase;
    /**
     * Phase timer
     */
    public int timer = 20;
    /**
     * Start of the movement range
     */
    public int originX;
    /**
     * End of the movement range
     */
    public int originY;
    public int visitStamp;
    /**
     * Main animation
     */
    public Animation animation;
    /**
     * Animation drawn behind the main one
     */
    private Animation shadow;
    /**
     * Shooting animation
     */
    public Animation attack;
    /**
     * Effect animation
     */
    public Animation effect;
    /**
     * Effect position
     */
    public int targetX;
    /**
     * Effect position
     */
    public int targetY;
    /**
     * Energy
     */
    public int energy;
    public static int frameCount;
    /**
     * Set only for type 1 in computeBounds, as the range width times 512 (a shift left by 9); for
     * example, a 64 px range gives 32768.
     */
    public int extent;
    /**
     * Y at which the attack animation is drawn while the phase is 8.
     */
    public int baseY;
    public int cooldown;
    public int burst;

    /**
     * Draws the actor and its attack and effect animations
     */
    public final void draw() {
        // Off-screen actors still advance their main animation so its frame timing continues, but
        // the attack and effect animations do not advance.
        if (!GameMidlet.intersects(GameMidlet.viewRect, this.bounds)) {
            this.animation.advance();
            return;
        }

        // Phase 255 draws nothing and advances nothing.
        if (this.phase == 255) {
            return;
        }
        // A nonzero targetX hides every type except 1 and 20.
        if (!((this.targetX == 0) || (this.type == 1) || (this.type == 20))) {
            return;
        }

        // Dead boss stays on screen for a while
        if ((this.type == 20) && (this.phase == 22) && (this.timer > 60)) {
            // Type 20 in phase 22 is drawn only while its timer is 60 or less.
            return;
        }

        // Mirror on even phases, never for the boss
        if (((this.phase & 1) == 0) && (this.type != 20)) {
            this.animation.mirrored = true;
        } else {
            this.animation.mirrored = false;
        }

        // Offset of screen + level
        int x = this.x - GameMidlet.scrollX;
        int y = this.y - GameMidlet.scrollY;

        // Phase 8 draws the attack once at baseY; any other phase draws a vertical column.
        if (this.attack != null) {
            if (this.phase == 8) {
                this.attack.draw(x + 12, this.baseY - GameMidlet.scrollY);
                if (this.attack.finished) {
                    this.attack = null;
                }
            } else {
                // Column down to the bottom of the world
                int k = this.y + 20;
                // The do-while always draws at least one piece. With y 100 and worldHeight 200,
                // pieces go at 120, 130 … 180, and k ends at 190.
                do {
                    this.attack.draw(x + 12, k - GameMidlet.scrollY);
                    k += 10;
                } while (k < GameMidlet.worldHeight - 10);

                // Player hit?
                if (GameMidlet.intersects(Player.playerBounds, new Rect(this.x + 12, this.y + 20, 12, k - this.y - 20))) {
                    // Phase 7 passes fall as true, so Player.takeHit puts the player in state 12
                    // instead of 13.
                    Player.takeHit(5, this.phase == 7);
                }

                // Advance the animation without drawing it on screen
                this.attack.playing = true;
                this.attack.draw(-100, -100);
                this.attack.playing = false;

                // finished becomes true only on the tick that wraps from the last frame back to 0,
                // so the attack is dropped after one full cycle.
                if (this.attack.finished) {
                    this.attack = null;
                }
            }
        }

        // For type 2, during its first three frames, effects[0] is drawn with the actor's
        // mirroring, at x+3 in phase 5 or at x+20 in phase 4.
        if ((this.type == 2) && (this.animation.frame < 3)) {
            GameMidlet.effects[0].mirrored = this.animation.mirrored;
            if (this.phase == 5) {
                GameMidlet.effects[0].draw(x + 3, y + 2);
            }
            if (this.phase == 4) {
                GameMidlet.effects[0].draw(x + 20, y + 2);
            }
        }
        // Type 17 draws its effect under the actor at the actor's own position; types 1 and 20
        // draw theirs on top, at targetX/targetY.
        if ((this.effect != null) && (this.type == 17)) {
            this.effect.draw(x, y);
        }
        // Background of animation
        if (this.shadow != null) {
            this.shadow.mirrored = this.animation.mirrored;
            this.shadow.draw(x, y);
        }
        // The animation itself
        this.animation.draw(x, y);

        if (this.effect != null) {
            if ((this.type == 1) || (this.type == 20)) {
                this.effect.draw(this.targetX - GameMidlet.scrollX, this.targetY - GameMidlet.scrollY);
            }
            if (this.effect.finished) {
                this.effect = null;
            }
        }

    }

    /**
     * Exchanges the two ends of the range and restarts animation set 0.
     */
    public final void swapOrigin() {
        int i = this.originX;
        this.originX = this.originY;
        this.originY = i;
        this.setAnimation(0);
    }

    /**
     * Hit
     */
    public final void takeDamage(int damage, boolean detHit) {
        // Phases 10, 11 and 255 ignore every hit. Phases 6 and 7 ignore hits once the main
        // animation is past frame 3 or has finished.
        if ((this.phase == 10) || (this.phase == 11) || (this.phase == 255)) {
            return;
        }

        if ((this.animation.frame > 3) || (this.animation.finished)) {
            if ((this.phase == 6) || (this.phase == 7)) {
                return;
            }
        }

        // The sound plays for every accepted hit, including hits that only lower energy.
        Sound.play(2, false, false);

        this.energy -= damage;

        // Types above 1, except 20, go to phase 9, or phase 8 when detHit is true, whatever their
        // energy is.
        if ((this.type > 1) && (this.type != 20)) {
            this.phase = 9;
            if (detHit) {
                this.phase = 8;
            }
            this.setAnimation(4);
            return;
        }

        // Type 1 changes phase only when energy drops below zero. From 100, melee hits of 40 give
        // 60, then 20, then -20, so the third hit sets phase 9.
        if ((this.type == 1) && (this.energy < 0)) {
            this.phase = 9;
        }

        if (this.type == 20) {
            // Type 20 starts at 2000. Phase 20 is entered once energy reaches 1000 or less while
            // the phase is below 19. Both checks can fire on the same hit, and the later one,
            // phase 22, wins.
            if ((this.energy <= 1000) && (this.phase < 19)) {
                this.phase = 20;
                this.timer = 40;
            }

            if ((this.energy <= 0) && (this.phase != 22)) {
                this.phase = 22;
                this.timer = 0;
            }
        }
    }

    /**
     * Animation
     */
    public final void setAnimation(int direction) {
        // Type 0 returns here, so it never gets a shadow and no animation is restarted.
        if (this.type == 0) {
            this.animation = GameMidlet.anim0Set[direction].copy();
            return;
        }
        if (this.type == 1) {
            this.animation = GameMidlet.anim1Set[direction].copy();
            this.shadow = GameMidlet.shadow1Set[direction].copy();
        } else if (this.type == 2) {
            this.animation = GameMidlet.anim2Set[direction].copy();
            this.shadow = GameMidlet.shadow2Set[direction].copy();
        } else if (this.type == 16) {
            this.animation = GameMidlet.anim16Set[direction].copy();
            this.shadow = GameMidlet.shadow16Set[direction].copy();
        } else if (this.type == 17) {
            this.animation = GameMidlet.anim17Set[direction].copy();
            this.shadow = GameMidlet.shadow17Set[direction].copy();
        } else if (this.type == 20) {
            // Type 20 ignores direction and uses bossSet[1] over bossSet[0]. Its main animation is
            // stopped, which also marks it finished, while other types restart theirs.
            this.animation = GameMidlet.bossSet[1].copy();
            this.shadow = GameMidlet.bossSet[0].copy();
        }
        if (this.type != 20) {
            this.animation.restart();
        } else {
            this.animation.stop();
        }
        this.shadow.restart();
    }

    final void reset() {
        // Runs before the type 20 branch moves x, so grid registration uses the position and range
        // as they were loaded.
        this.computeBounds();

        // Default height is 31; types 0, 16, 17 and 20 override it.
        this.height = 31;
        if (this.type == 0) {
            this.width = 9;
            this.height = 9;
            // Type 0's trigger box extends 5 px past each side and starts 4 px below y, giving 19
            // by 5.
            this.bounds.set(this.x - 5, this.y + 4, this.width + 10, this.height - 4);
        }
        if (this.type == 1) {
            this.energy = 100;
            this.phase = 2;
            // An originX of 9999 makes type 1 start in phase 16 instead of phase 2.
            if (this.originX == 9999) {
                this.phase = 16;
            }
            this.width = 32;
        }
        if (this.type == 2) {
            this.energy = 150;
            this.width = 29;
        }
        if (this.type == 16) {
            this.energy = 50;
            this.width = 17;
            this.height = 24;
        }
        if (this.type == 17) {
            this.energy = 50;
            this.width = 26;
            this.height = 26;
        }
        if (this.type == 20) {
            // The checkpoint (the saved position) is taken from the player only on the first boss
            // reset.
            if (!GameMidlet.hasSavedPos) {
                GameMidlet.hasSavedPos = true;
                GameMidlet.savedX = Player.playerX - 30;
                GameMidlet.savedY = Player.playerY;
            }
            // The camera is placed relative to the player, and type 20 is put at scrollX plus
            // screen width minus 46. Both origin fields then take that position.
            GameMidlet.scrollX = Player.playerX - GameMidlet.cameraLead;
            this.x = GameMidlet.scrollX + GameCanvas.width - 14 - 32;
            this.originX = this.x;
            this.originY = this.y;

            this.energy = 2000;
            this.width = 46;
            this.height = 75;
            this.phase = 17;
        }

        if (this.type != 0) {
            this.bounds.set(this.x, this.y, this.width, this.height);
        }
        this.setAnimation(0);
    }

    public final Rect computeBounds() {

        Rect box = new Rect();

        box.top = this.y;
        // If no movement, make area 32 pixels wide
        if (this.originY != 9999) {
            box.left = this.originX;
            box.right = this.originY;
        } else {
            box.left = this.x;
            box.right = this.x + 32;
        }
        if (box.left > box.right) {
            int i = box.left;
            box.left = box.right;
            box.right = i;
        }
        if (box.right - box.left < 32) {
            box.right = box.left + 32;
        }
        // Registers the actor in every grid cell under the box, using a fixed height of 31.
        SpriteGrid.addToCells(box.left, box.top, box.right - box.left, 31, 1, this);

        if (this.type == 1) {
            this.extent = (box.right - box.left) << 9;
        }
        return box;
    }
}
