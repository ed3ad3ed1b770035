/*
 * Holds one level object's position, image, tiling, hitbox and an int state array, and branches on
 * kind for both its per-tick behaviour and its drawing. update() moves some kinds and carries,
 * pushes or hurts the player by writing Player's static fields directly. draw() renders onto
 * GameMidlet.graphics at positions relative to GameMidlet.scrollX/scrollY, and after each clipped
 * draw it resets the clip to the full GameCanvas size. takeDamage() counts state[0] down and, at
 * zero or below, switches kind to 256, which draw() skips and update() ignores.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A level object with position, image, bounds and kind-specific state.
 */
final class Sprite {
    /**
     * Shared by every sprite; only kind 16 reads it, in draw(), to pick between its two clip and
     * shadow layouts.
     */
    static boolean foreground = false;
    /**
     * Chooses the branch in update() and draw(); takeDamage() overwrites it with 256 to hide the
     * sprite.
     */
    int kind;
    
    // depth
    public int depth;
    
    // location
    public int x;
    public int y;
    
    // image
    public Image image;
    /**
     * Drawn over single-tile sprites only; for kinds with bit 0x200 set it is dropped once
     * finished, and 25 damage follows.
     */
    public Animation animator;
    public int width;
    public int height;
    
    // tile settings
    public int columnCount;
    /**
     * When rowCount or columnCount is above 1, draw() repeats the image in a grid spaced stepX by
     * stepY instead of drawing it once.
     */
    public int rowCount;
    public int stepY;
    public int stepX;

    // hitbox
    public Rect bounds;
    
    // state
    public int[] state;
    
    // stamp of the last grid rebuild that collected this sprite
    public int visitStamp;

    /**
     * Updates the state of the sprite. Goes through the different types
     * of sprite.
     */
    public final void update() {
        // Kind 0xa2 drains 5 from the player's health on each overlapping update, and
        // zeroes it once that drops below zero.
        if (this.kind == 0xa2) {
            // The health subtraction sits last in the && chain, so it only runs when the boxes
            // overlap and debugFlag is off.
            if (GameMidlet.intersects(this.bounds, Player.playerBounds)
                    && !GameMidlet.debugFlag && (Player.health -= 5) < 0){
                Player.health = 0;
            }
        }
        // Kind 0x12 rises state[1] pixels per tick while state[2] counts down, then clears
        // state[1] to stop. Because y and height drop by the same amount, the hitbox top y + (34 -
        // height) stays fixed; e.g. y=100, height=34, step 2 gives y=98, height=32, top still 100.
        // With state[2]=3 it moves on three ticks, and the fourth clears it.
        if (this.kind == 0x12 && this.state[1] != 0) {
            if (this.state[2]-- > 0) {
                this.y -= this.state[1];
                this.height -= this.state[1];
                this.bounds.set(this.x, this.y + (34 - this.height), this.width, this.height - 1);
            } else {
                this.state[1] = 0;
            }
        }
        
        // Counts state[0] up to 8 and holds it there; draw() uses it as the opening width.
        if (this.kind == 0x111) {
            if (this.state[0] != 8) {
                this.state[0]++;
            }
        }
        // Kind 0x60 moves along y and 0x61 along x, 2 pixels per tick. state[0] is the end
        // currently headed for and state[1] the other end. On passing the target, the ends swap
        // and the position snaps to the old target, so the next tick reverses.
        if ((this.kind == 0x60) || (this.kind == 0x61)) {
            if (this.state != null) {
                int backward = 0;
                int pos;
                if (this.kind == 0x60) {
                    pos = this.y;
                } else {
                    pos = this.x;
                }
                int target = this.state[0];
                int otherEnd = this.state[1];
                if (target > otherEnd) {
                    if ((pos += 2) > target) {
                        int swap = target;
                        target = otherEnd;
                        otherEnd = swap;
                        pos = swap;

                        // Compares squared distances, so no square root is needed; the radius is a
                        // quarter of width plus height, e.g. 240x320 gives 140 pixels.
                        if (((this.x - Player.playerX) * (this.x - Player.playerX)
                         + (this.y - Player.playerY) * (this.y - Player.playerY)) < ((GameCanvas.width + GameCanvas.height) >> 2) * ((GameCanvas.width + GameCanvas.height) >> 2)) {
                            Sound.play(6, false, false);
                        }
                    }
                } else {
                    // backward = 1 records the motion so a rider further down is pushed in the same
                    // direction.
                    pos -= 2;
                    backward = 1;
                    if (pos < target) {
                        int swap = target;
                        target = otherEnd;
                        otherEnd = swap;
                        pos = swap;

                        if ((this.x - Player.playerX) * (this.x - Player.playerX) + (this.y - Player.playerY) * (this.y - Player.playerY) < ((GameCanvas.width + GameCanvas.height) >> 2) * ((GameCanvas.width + GameCanvas.height) >> 2)) {
                            Sound.play(6, false, false);
                        }
                    }
                }
                // Stores the possibly swapped ends, so the next tick heads the right way.
                this.state[0] = target;
                this.state[1] = otherEnd;
                if (this.kind == 0x60) {
                    this.y = pos;
                } else {
                    this.x = pos;
                }
                this.bounds.set(this.x, this.y + 4, this.width, this.height);

                // The player is caught when it overlaps horizontally and playerY + jumpHeight lies
                // between y - 2 and y + height; it is then moved so that sum equals y + 4.
                if (this.kind == 0x60) {
                    // platform
                    if (this.x + this.width > Player.playerX && this.x < Player.playerBounds.right
                    && this.y + this.height > Player.playerY + Player.jumpHeight && this.y - 2 < Player.playerY + Player.jumpHeight) {
                        // player on platform
                        Player.playerY = this.y + 4 - Player.jumpHeight;

                        Player.findTarget(4);

                        // Ceiling probe: 9999 means nothing above the carried player; otherwise the
                        // player is held under the ceiling and pushed out sideways.
                        if (Player.nearestHit != 9999) {
                            Player.playerY = Player.nearestHit;
                        } else {
                            // With no ceiling hit, the carried player keeps the position set above
                            // and nothing more is adjusted.
                            return;
                        }
                        int playerMid;
                        // playerMid is the horizontal centre of the player's view rectangle; it is
                        // compared with the platform's extent.
                        if ((playerMid = (Player.playerBounds.left + Player.playerBounds.right) >> 1) < this.x) {
                            // Player centre left of the platform puts the player 16 pixels to its
                            // left. Centre inside it shifts the player so the centres match; e.g.
                            // x=100, width=40, centre 110 moves playerX by +10. Otherwise the
                            // player goes to the right edge.
                            Player.playerX = this.x - 16;
                        } else {
                            if (playerMid <= this.x + this.width) {
                                Player.playerX = Player.playerX - (playerMid - (this.x + (this.width >> 1)));
                                return;
                            }
                            Player.playerX = this.x + this.width;
                        }
                    }
                    // Kind 0x60 ends here, so the sideways push below applies only to kind 0x61.
                    return;
                }
                // Bounds are moved one pixel higher just for this overlap test and restored to y +
                // 4 afterwards.
                this.bounds.set(this.x, this.y + 3, this.width, this.height);
                if (GameMidlet.intersects(this.bounds, Player.playerBounds) && this.y == Player.playerY + Player.jumpHeight - 4) {
                    // Pushes a player standing on the platform 2 pixels in the direction it moved
                    // this tick.
                    if (backward != 0) {
                        Player.playerX -= 2;
                    } else {
                        Player.playerX += 2;
                    }
                }
                this.bounds.set(this.x, this.y + 4, this.width, this.height);
                return;
            }
        }
    }

    /**
     * Draws the sprite onto the screen (GameMidlet.graphics)
     */
    public final void draw() {
        // Kind 256 is what takeDamage() sets once state[0] reaches zero.
        if (this.kind == 256) {
            return;
        }
        if (!GameMidlet.intersects(GameMidlet.viewRect, this.bounds)) {
            return;
        }
        // Converts world coordinates to screen coordinates; 0x14 below is Graphics.TOP | LEFT.
        int sx = this.x - GameMidlet.scrollX;
        int sy = this.y - GameMidlet.scrollY;
        int tileX;
        // Kind 16 draws separate clipped pieces of one image plus shadowImage copies, then
        // restores the full clip.
        if (this.kind == 16) {
            if (Sprite.foreground) {
                // image
                GameMidlet.graphics.setClip(sx + 23, sy + 35, 9, 29);
                GameMidlet.graphics.drawImage(this.image, sx + 23, sy + 35, 0x14);

                // shadow
                GameMidlet.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                GameMidlet.graphics.drawImage(GameMidlet.shadowImage, sx + 25, sy + 59, 0x14);
                GameMidlet.graphics.drawImage(GameMidlet.shadowImage, sx + 13, sy + 63, 0x14);

                GameMidlet.graphics.setClip(sx + 9, sy, 42, 35);
                GameMidlet.graphics.drawImage(this.image, sx, sy, 0x14);
                GameMidlet.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                return;
            }

            GameMidlet.graphics.setClip(sx + 10, sy + 30, 9, 29);
            GameMidlet.graphics.drawImage(this.image, sx + 10, sy + 30, 0x14);
            GameMidlet.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            GameMidlet.graphics.drawImage(GameMidlet.shadowImage, sx, sy + 54, 0x14);
            GameMidlet.graphics.setClip(sx + 36, sy + 32, 9, 29);
            GameMidlet.graphics.drawImage(this.image, sx + 36, sy + 32, 0x14);

            GameMidlet.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            return;
        }

        // Skips whole tiles that lie left of or above the screen, so drawing starts at the first
        // visible one. E.g. stepX=16, sx=-40 ends at sx=-8 with i=2. The stepX/stepY != 0 checks
        // keep these loops from running forever.
        if (this.rowCount > 1 || this.columnCount > 1) {
            // tile
            int i = 0;
            int j = 0;
            while (sx < -this.stepX && this.stepX != 0) {
                sx += this.stepX;
                i++;
            }
            while (sy < -this.stepY && this.stepY != 0) {
                sy += this.stepY;
                j++;
            }
            tileX = sx;
            for (; i < this.columnCount && tileX <= GameCanvas.width; tileX += this.stepX, i++) {
                int tileY = sy;
                for (int k = j; k < this.rowCount && tileY <= GameCanvas.height; tileY += this.stepY, k++) {
                    GameMidlet.graphics.drawImage(this.image, tileX, tileY, 0x14);
                }
            }
        } else if (this.kind == 0x11f) {
            // Drawn with no image: a 3 by 36 outline plus a vertical line inside it.
            GameMidlet.graphics.setColor(0);
            GameMidlet.graphics.drawRect(sx, sy, 3, 0x24);
            GameMidlet.graphics.setColor(0x6b5a42);
            GameMidlet.graphics.drawLine(sx + 1, sy, sx + 1, sy + 0x24);
        } else if (this.kind == 0x111) {
            GameMidlet.graphics.drawImage(this.image, sx, sy, 0x14);
            // Redraws two strips 8 - shift wide and fills a black gap 2 * shift wide centred on sx
            // + 16. E.g. shift 3 gives strips at sx+8 and sx+19 and black from sx+13 to sx+19.
            if (this.state[0] < 9) {
                int shift = this.state[0];
                GameMidlet.graphics.setClip(sx + 8, sy + 4, 8 - shift, 32);
                GameMidlet.graphics.drawImage(this.image, sx, sy, 0x14);
                GameMidlet.graphics.setClip(sx + 8 + 8 + shift, sy + 4, 8 - shift, 32);
                GameMidlet.graphics.drawImage(this.image, sx, sy, 0x14);
                GameMidlet.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                GameMidlet.graphics.setColor(0);
                GameMidlet.graphics.fillRect(sx + 8 + 8 - shift, sy + 4, shift << 1, 32);
                // state[1..3] hold enemy ids. Each found enemy is drawn in the gap and moved down
                // one pixel per draw call until its y equals this.y + 17, and then its slot
                // becomes 9999. The first id with no enemy stops the loop.
                for (int i = 1; i < 4; i++) {
                    if (this.state[i] == 9999) {
                        // enemy already in place
                        continue;
                    }
                    Actor enemy;
                    if ((enemy = Trigger.findEnemy(this.state[i])) != null) {
                        enemy.targetX = 0;
                        enemy.draw();
                        enemy.targetX = this.depth;
                        if (enemy.y != this.y + 17) {
                            enemy.y++;
                        } else {
                            this.state[i] = 9999;
                            enemy.targetX = 0;
                        }
                    } else {
                        break;
                    }
                }
                // Redraws this strip after the enemies, so it covers them.
                GameMidlet.graphics.setClip(sx + 8 + 8 + 8, sy + 4, 8, 0x1a);
                GameMidlet.graphics.drawImage(this.image, sx, sy, 0x14);
                GameMidlet.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            }
        } else {
            // single tile

            if (this.kind == 18 || this.kind == 530) {
                // Kinds 18 and 530 show only the bottom height rows of a 34-pixel area, matching
                // the rising bounds in update().
                GameMidlet.graphics.setClip(sx, sy + (34 - this.height), this.width, this.height);
            }
            GameMidlet.graphics.drawImage(this.image, sx, sy, 0x14);
            if (this.kind == 18 || this.kind == 530) {
                GameMidlet.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            }

            if (this.animator != null) {
                this.animator.draw(sx, sy);
                GameMidlet.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                // A finished animator on a kind with bit 0x200 is cleared, so the 25 damage is
                // applied once.
                if ((this.kind & 0x200) != 0 && this.animator.finished) {
                    this.animator = null;
                    this.takeDamage(25);
                }
            }
        }
    }
    
    /**
     * Uses state[0] as health; e.g. 30 becomes 5 and then -20, and the second call hides the
     * sprite.
     */
    public final void takeDamage(int dmg) {
        if ((this.state[0] -= dmg) <= 0) {
            this.kind = 256; // hidden
        }
    }
}
