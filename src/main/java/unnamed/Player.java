/*
 * Holds the player's static state, which update advances once per frame and draw renders. update
 * collects items, then either continues the motion of the running body animation (walking, jump
 * arc, recoil, shooting) or, once that animation finishes, picks a new state from
 * GameMidlet.inputFlags. It ends by applying gravity, rebuilding playerBounds and clamping x.
 * Every collision goes through findTarget, which writes the nearest tile edge into nearestHit and
 * overwrites playerBounds, so callers read nearestHit right after each call. jumpHeight tracks the
 * box height (15, 20 or 29), and most pose changes shift playerY by the difference so the feet
 * stay in place.
 */
package unnamed;

/**
 * Player meta-sprite
 */
final class Player {

    static final int[][] levelAmmo = {{20, 10, 1, 1}, {20, 10, 1, 1}, {20, 10, 1, 1}, {20, 10, 1, 1},
            {20, 10, 1, 1}, {20, 10, 1, 1}, {20, 10, 1, 1}, {20, 10, 1, 1}, {20, 10, 1,1}, {20, 10, 1, 1}};

    /**
     * Physical position and size
     */
    static int playerX, playerY;
    /**
     * Reference point for melee; the loop in update recomputes the same playerX + 9 inline.
     */
    static int attackX;
    /**
     * Set to height jumpHeight at the end of update, and to height 29 by each findTarget call.
     */
    static Rect playerBounds = new Rect();

    /**
     * State
     */
    static Animation[] states;
    static Animation[] shadows;
    static Animation[] weapons = new Animation[2];
    /**
     * States below 6 and state 12 settle back to 0 and shoot with direction -1; states 6–11 and 13
     * settle to 6 and shoot with direction +1; values above 13 are death states.
     */
    static int state;

    /**
     * Makes sure the standing-jump crouch offset of 5 px is applied only once.
     */
    static boolean crouched;

    /**
     * Input
     */
    static int input;
    /**
     * Current box height, which sets how far the feet lie below playerY when snapping to the
     * floor.
     */
    static int jumpHeight;

    /**
     * Weapon
     */
    static int weapon;
    /**
     * Weapon to restore when an animation finishes while weapon is 4.
     */
    static int previousWeapon;
    /**
     * Weapon at frame 2 of a weapon-1 burst; later burst frames fire only while weapon still
     * equals it, so a switch mid-burst ends the shots and hides the gun.
     */
    private static int lastWeapon;

    /**
     * Health
     */
    static int health;

    /**
     * Ammo
     */
    static int[] ammo = new int[4];

    /**
     * Animation
     */
    static Animation body;
    private static Animation shadowBody;

    /**
     * Result of the last findTarget, 9999 if nothing was hit
     */
    static int nearestHit;

    static final void update() {

        // Merge pending input into the input flags
        if ((input & 512) != 0) {
            // Bit 512 marks pending input, and exactly 1536 clears both. inputFlags keeps only
            // bits 256 and 512 and has input added on top.
            if (input == 1536) {
                input = 0;
                GameMidlet.inputFlags = 0;
            }
            GameMidlet.inputFlags &= 768;
            GameMidlet.inputFlags += input;
        }

        // Gather bonus
        for (int i = 0; i < SpriteGrid.itemCount; ++i) {
            Sprite item = SpriteGrid.items[i];
            if (GameMidlet.intersects(playerBounds, item.bounds)) {
                boolean currentFree = ((weapon == 4) || (ammo[weapon] == 0));
                if (item.kind == 8) {
                    health += 64;
                    if (health > 128) {
                        health = 128;
                    }
                } else if (item.kind == 9) {
                    ammo[0] = 50;
                    if (currentFree) {
                        weapon = 0;
                    }
                } else if (item.kind == 10) {
                    ammo[1] = 30;
                    if (currentFree) {
                        weapon = 1;
                    }
                } else if (item.kind == 11) {
                    ammo[2] = 10;
                    if (currentFree) {
                        weapon = 2;
                    }
                } else if (item.kind == 12) {
                    ammo[3] = 4;
                    if (currentFree) {
                        weapon = 3;
                    }
                } else {
                    continue;
                }

                // Collect
                Sound.play(8, false, false);

                // Remove item
                item.kind = 256;
            }

        }

        // Melee reference point
        attackX = playerX + 9;

        // Dead: keep falling to the ground
        if (state > 13) {
            // While dead, the player probes 1 px down. If ground is there, the step is undone; if
            // not, they move 2 more px and snap the feet to any floor found (nearestHit - 29).
            // That is at most 3 px of fall per tick.
            playerY++;
            Player.findTarget(8);
            if (nearestHit == 9999) {
                playerY += 2;
                Player.findTarget(8);
                if (nearestHit != 9999) {
                    playerY = nearestHit - 29;
                }
            } else {
                playerY--;
            }

            return;
        }

        // finished is true only on the wrapping tick or after stop(), so this branch keeps the
        // current state's motion going until then.
        if (!body.finished) {
            // Movement while the animation plays
            if ((state == 12) || (state == 13)) {
                // Recoil states move 5 px on frame 0 and 1 px after that; 12 pushes right and 13
                // pushes left.
                int step = (body.frame == 0) ? 5 : 1;
                if (state == 12) {
                    playerX += step;
                    Player.findTarget(2);
                    if (nearestHit != 9999) {
                        // The box is playerX+3 with width 13, so a right wall at nearestHit gives
                        // playerX = nearestHit - 16 and a left wall gives nearestHit - 3.
                        playerX = nearestHit - 16;
                    }
                } else {
                    playerX -= step;
                    Player.findTarget(1);
                    if (nearestHit != 9999) {
                        playerX = nearestHit - 3;
                    }
                }
            }

            // Shooting
            if (((state == 3) || (state == 9)) && (body.tick == 1)) {
                int dir = 1;
                int shotX = playerX + 25;
                int shotY = playerY + 13;
                if (state == 3) {
                    dir = -1;
                    shotX = playerX - 8;
                }
                if ((weapon == 0) && (body.frame == 2)) {
                    GameMidlet.addBullet(new GameSprite(0, shotX, shotY, dir * 14, 0));
                    nextWeapon(false);
                }
                if (weapon == 1) {
                    if ((body.frame == 2) || (body.frame == 4) || (body.frame == 6) || (body.frame == 8)) {
                        if (body.frame == 2) {
                            Player.lastWeapon = weapon;
                        }
                        if (Player.lastWeapon == weapon) {
                            if (body.frame == 6) {
                                shotY += 2;
                            }
                            if (body.frame == 8) {
                                shotY += 4;
                            }
                            GameMidlet.addBullet(new GameSprite(0, shotX, shotY, dir * 14, 0));
                            // A weapon change after a weapon-1 shot stops the body, so the next
                            // tick chooses a new state.
                            if (nextWeapon(false)) {
                                body.stop();
                            }
                        }
                    }
                } else if (weapon == 2) {
                    if (body.frame == 2) {
                        GameMidlet.addBullet(new GameSprite(2, shotX, shotY, dir * 5, 0));
                        nextWeapon(false);
                    }
                } else if ((weapon == 3) && (body.frame == 2)) {
                    GameMidlet.addBullet(new GameSprite(1, shotX, shotY, dir << 2, 0));
                    nextWeapon(false);
                }
            }

            // States 1 and 7 walk 5 px per tick while their direction bit is held; letting go
            // stops the body so a new state is picked.
            if ((state != 2) && (state != 8)) {
                if (state == 1) {
                    if ((GameMidlet.inputFlags & 1) != 0) {
                        playerX -= 5;
                        Player.findTarget(1);
                        if (nearestHit != 9999) {
                            playerX = nearestHit - 3;
                        }
                    } else {
                        body.stop();
                    }
                } else if (state == 7) {
                    if ((GameMidlet.inputFlags & 2) != 0) {
                        playerX += 5;
                        Player.findTarget(2);
                        if (nearestHit != 9999) {
                            playerX = nearestHit - 16;
                        }
                    } else {
                        body.stop();
                    }
                } else if ((state == 4) || (state == 10)) {
                    // On frames 3–8 of the jump arc, bits 0x41 steer left (state 4) and 0x82 steer
                    // right (state 10), 4 px each. When both are set, right is applied last.
                    if ((body.frame < 9) && (body.frame > 2)) {
                        if ((GameMidlet.inputFlags & 0x41) != 0) {
                            state = 4;
                            playerX -= 4;
                            Player.findTarget(1);
                            if (nearestHit != 9999) {
                                playerX = nearestHit - 3;
                            }
                        }
                        if ((GameMidlet.inputFlags & 0x82) != 0) {
                            state = 10;
                            playerX += 4;
                            Player.findTarget(2);
                            if (nearestHit != 9999) {
                                playerX = nearestHit - 16;
                            }
                        }
                    }
                    // On the first tick of frames 1, 2, 10 and 11 the box height changes, and y
                    // moves by the height difference (for example 20 to 29 means up 9 more).
                    if (body.tick == 0) {
                        if (body.frame == 1) {
                            playerY -= 5;
                            jumpHeight = 20;
                        }
                        if (body.frame == 2) {
                            playerY -= 14;
                            jumpHeight = 29;
                        }
                        if (body.frame == 10) {
                            playerY += 5;
                            jumpHeight = 15;
                        }
                        if (body.frame == 11) {
                            playerY -= 5;
                            jumpHeight = 20;
                        }
                    }
                    // Frames 3–8 move -6, -3, -2, +2, +3, +6 per tick, so the rise and fall are
                    // the same size.
                    if (body.frame == 3) {
                        playerY -= 6;
                    }
                    if (body.frame == 4) {
                        playerY -= 3;
                    }
                    if (body.frame == 5) {
                        playerY -= 2;
                    }
                    if (body.frame == 6) {
                        playerY += 2;
                    }
                    if (body.frame == 7) {
                        playerY += 3;
                    }
                    if (body.frame == 8) {
                        playerY += 6;
                    }
                    // Rising frames below 6 probe up and pin y to the ceiling edge. Frames 6–9
                    // probe down: a floor snaps the feet to height 20 and jumps to landing frame
                    // 9, and frame 9 with no floor goes back to frame 8 to keep falling.
                    if (body.frame < 6) {
                        Player.findTarget(4);
                        if (nearestHit != 9999) {
                            playerY = nearestHit;
                        }
                    } else {
                        if (body.frame < 10) {
                            Player.findTarget(8);
                            if (nearestHit != 9999) {
                                playerY = nearestHit - 20;
                                if (body.frame != 9) {
                                    body.frame = 9;
                                    body.tick = 0;
                                    jumpHeight = 20;
                                }
                            } else if (body.frame == 9) {
                                body.frame = 8;
                                body.tick = 0;
                            }
                        }
                        // On landing frame 9, the jump bit chains into a standing jump (4→2,
                        // 10→8). Duck bits restart the arc at frame 0 with height 15, but only
                        // while health is above 0.
                        if (body.frame == 9) {
                            if ((GameMidlet.inputFlags & 8) != 0) {
                                if (state == 4) {
                                    state = 2;
                                } else {
                                    state = 8;
                                }
                                setState(2);
                            }
                            if (((GameMidlet.inputFlags & 0xc4) != 0) && (health > 0)) {
                                body.frame = 0;
                                shadowBody.frame = 0;
                                body.tick = 0;
                                shadowBody.tick = 0;
                                playerY += 5;
                                jumpHeight = 15;
                            }
                        }
                    }
                }
            } else {
                // Standing jump: crouch 5 px once (crouched guards it), then hold on frame 1
                // while the jump bit stays set.
                if ((body.frame == 1) && (body.tick == 0)) {
                    if (!crouched) {
                        playerY += 5;
                        crouched = true;
                        jumpHeight = 15;
                    }
                    if ((GameMidlet.inputFlags & 8) != 0) {
                        body.playing = false;
                        shadowBody.playing = false;
                    } else {
                        body.playing = true;
                        shadowBody.playing = true;
                    }
                }
                // On the first tick of the last frame the player rises 5 px back to height 20.
                if ((body.frame == body.frameTotal - 1) && (body.tick == 0)) {
                    playerY -= 5;
                    crouched = false;
                    jumpHeight = 20;
                }
            }
        } else {
            // This applies whether weapon 4 came from melee or from nextWeapon running out of
            // ammo.
            if (weapon == 4) {
                weapon = previousWeapon;
            }
            // Dead?
            if (Player.health == 0) {
                // Death takes two finished animations. The first turns 13 into 11 and anything
                // else into 5 and plays pose 9. The next turns 5 into 254 and 11 into 255, shows
                // screen 39, pauses all animations and clears input.
                if ((state != 11) && (state != 5)) {
                    if (state == 13) {
                        state = 11;
                    } else {
                        state = 5;
                    }
                    // Raises y by the height gained so the feet stay put; from height 15 that is
                    // up 14.
                    playerY -= 29 - jumpHeight;
                    jumpHeight = 29; // Adjust position
                    setState(9);
                } else {
                    if (state == 5) {
                        state = 254;
                    } else {
                        state = 255;
                    }
                    GameMidlet.setScreen(39);
                    Animation.paused = true;
                    GameMidlet.inputFlags = 0;
                }
                return;
            }

            // Arrest in midair
            if ((state == 2) || (state == 8) || (state == 4) || (state == 10)) {
                // Jump states that end in midair rise 9 px from height 20 to 29, and 18 px
                // otherwise.
                if (jumpHeight == 20) {
                    playerY -= 9;
                    jumpHeight = 29;
                } else {
                    playerY -= 18;
                }
            }

            // Change pose
            if ((state < 6) || (state == 12)) {
                state = 0;
                setState(0);
            }
            if (((state > 5) && (state < 11)) || (state == 13)) {
                state = 6;
                setState(0);
            }
            // Turn left
            if ((GameMidlet.inputFlags & 1) != 0) {
                if (state == 6) {
                    state = 0;
                    setState(0);
                } else {
                    state = 1;
                    setState(1);
                    playerX -= 5;
                    Player.findTarget(1);
                    if (nearestHit != 9999) {
                        playerX = nearestHit - 3;
                    }
                }
            } else // Turn right
            if ((GameMidlet.inputFlags & 2) != 0) {
                if (state == 0) {
                    state = 6;
                    setState(0);
                } else {
                    state = 7;
                    setState(1);
                    playerX += 5;
                    Player.findTarget(2);
                    if (nearestHit != 9999) {
                        playerX = nearestHit - 16;
                    }
                }
            } else // Jump
            if ((GameMidlet.inputFlags & 8) != 0) {
                // Height goes from 29 to 20, so y drops 9 to keep the feet in place.
                setState(2);
                playerY += 9;
                jumpHeight = 20;
                if (state == 0) {
                    state = 2;
                } else {
                    state = 8;
                }
            } else // Fire!
            if ((GameMidlet.inputFlags & 0x10) != 0) {
                // Melee is tried before shooting. Only enemies with phase below 6 and y strictly
                // between playerY - 20 and playerY + 10 count. With playerX 100 the reference is
                // 109: facing left reaches centres 85–109, facing right 110–133 and only types
                // above 1.
                for (int i = 0; i < SpriteGrid.entityCount; ++i) {
                    Actor soldier = SpriteGrid.entities[i];
                    int enemyX = soldier.centerX;
                    int centerX = playerX + 9;
                    if ((soldier.phase < 6) && (soldier.y > playerY - 20) && (soldier.y < playerY + 10)) {
                        if ((state == 0) && (enemyX > centerX - 25) && (enemyX <= centerX)) {
                            previousWeapon = weapon;
                            weapon = 4;
                            soldier.takeDamage(40, centerX < enemyX);
                            break;
                        } else if ((state == 6) && (enemyX > centerX) && (enemyX < centerX + 25)) {
                            if (soldier.type > 1) {
                                previousWeapon = weapon;
                                weapon = 4;
                                soldier.takeDamage(40, centerX < enemyX);
                                break;
                            }
                        }
                    }
                }
                // With no melee hit and an empty current weapon, no fire state starts.
                if ((weapon != 4) && (ammo[weapon] == 0)) {
                    return;
                }
                // Fire state is 3 facing left and 9 facing right. Pose 3 is weapon 0, pose 4 is
                // weapon 1, pose 5 is weapons 2 and 3, and pose 6 is weapon 4, for example after a
                // melee hit.
                if (state == 0) {
                    state = 3;
                } else {
                    state = 9;
                }
                if (weapon == 0) {
                    setState(3);
                } else if ((weapon == 2) || (weapon == 3)) {
                    setState(5);
                } else if (weapon == 1) {
                    setState(4);
                } else {
                    setState(6);
                }
            } else // Duck
            if ((GameMidlet.inputFlags & 0xc4) != 0) {
                // Ducking lowers y by 14 to height 15. Bit 0x40 forces state 4, bit 0x80 forces
                // state 10, and bit 4 keeps the current facing, giving the jump arc.
                playerY += 14;
                jumpHeight = 15;
                setState(7);
                if (((state == 0) && ((GameMidlet.inputFlags & 4) != 0)) || (GameMidlet.inputFlags & 0x40) != 0) {
                    state = 4;
                }
                if (((state == 6) && ((GameMidlet.inputFlags & 4) != 0)) || (GameMidlet.inputFlags & 0x80) != 0) {
                    state = 10;
                }
            } else // Weapon
            if ((GameMidlet.inputFlags & 0x20) != 0) {
                // first is true, so the weapon cycles even when it still has ammo; clearing
                // inputFlags makes one press switch only once.
                nextWeapon(true);
                GameMidlet.inputFlags = 0;
            }
        }

        // Fall until next solid ground
        if ((state != 4) && (state != 10)) {
            // Every state except the arc states 4 and 10 probes 1 px down. With no floor it falls
            // using pose 7 at frame 6, as state 4 if it was 1 or 12 and state 10 otherwise. With a
            // floor it stands at nearestHit - jumpHeight but rises at most 5 px per tick: with y
            // 101 and a target of 91 it moves to 96.
            playerY++;
            Player.findTarget(8);
            if (nearestHit == 9999) {
                Player.setState(7);
                body.frame = 6;
                if ((state == 1) || (state == 12)) {
                    state = 4;
                } else {
                    state = 10;
                }
                playerY--;
            } else {
                int standY = nearestHit - jumpHeight;
                if (standY > playerY - 5) {
                    playerY = standY;
                } else {
                    playerY -= 5;
                }
            }
        }

        // Define screen-independant bounds
        playerBounds.set(playerX + 3, playerY, 13, jumpHeight);

        // Melee reference point
        attackX = playerX + 9;

        // Keep player inside the view or the world
        if (GameMidlet.cameraLocked) {
            // While the camera is locked x stays within the view, and otherwise within the world;
            // 19 px is kept free at the right edge.
            if (playerX < GameMidlet.scrollX) {
                playerX = GameMidlet.scrollX;
            }
            if (playerX > GameMidlet.scrollX + GameCanvas.width - 19) {
                playerX = GameMidlet.scrollX + GameCanvas.width - 19;
            }
        } else {
            if (playerX < 0) {
                playerX = 0;
            }
            if (playerX > GameMidlet.worldWidth - 19) {
                playerX = GameMidlet.worldWidth - 19;
            }
        }
    }

    static final void draw() {

        // ----------------------------------------------
        // Draw player
        int gunX;

        body.mirrored = true;
        // States 0–5, 12 and 255 are drawn mirrored, and all others are not.
        if ((state > 5) && (state < 255) && (state != 12)) {
            body.mirrored = false;
        }
        shadowBody.mirrored = body.mirrored;
        // The shadow is drawn first so the body lies over it.
        shadowBody.draw(playerX - GameMidlet.scrollX, playerY - GameMidlet.scrollY);
        body.draw(playerX - GameMidlet.scrollX, playerY - GameMidlet.scrollY);
        // gunX holds the gun's x: playerX - 8 facing left, playerX + 21 facing right.
        gunX = playerX - 8;

        // Firing gun
        if (((state == 3) || (state == 9)) && (weapon < 2)) {
            if ((weapon != 1) || (Player.lastWeapon == Player.weapon)) {
                weapons[weapon].mirrored = true;
                if (state == 9) {
                    gunX = playerX + 21;
                    weapons[weapon].mirrored = false;
                }
                weapons[weapon].draw(gunX - GameMidlet.scrollX, playerY + 12 - GameMidlet.scrollY);
            }
        }
    }

    /**
     * Geometry
     */
    static final void findTarget(int side) {

        // Finds the nearest solid tile in direction side (1 left, 2 right, 4 up, 8 down) and stores
        // its edge in nearestHit, 9999 for none. It overwrites playerBounds with a 29 px box.
        Rect tileBounds;
        Sprite tile;

        int nearest, edge;

        // Get hit logic zone, independant from camera
        playerBounds.set(playerX + 3, playerY, 13, 29);
        // Standing-jump states 2 and 8 pull the box bottom up by 9 px.
        if ((state == 2) || (state == 8)) {
            playerBounds.bottom -= 9;
        }

        // Create 'no match' id
        nearest = 9999;

        // Floor tiles
        for (int i = 0; i < SpriteGrid.staticCount; ++i) {
            tile = SpriteGrid.statics[i];
            // Tiles with bit 256 are ignored, and tiles with bit 64 count only for downward
            // probes.
            if ((tile.kind & 256) != 0) {
                continue;
            }
            if ((side != 8) && ((tile.kind & 64) != 0)) {
                continue;
            }
            tileBounds = tile.bounds;
            if (GameMidlet.intersects(playerBounds, tileBounds)) {
                edge = GameMidlet.edgeHit(playerBounds, tileBounds, side);
                if (edge != 9999) {
                    // Keeps the smallest edge for down and right probes and the largest for up and
                    // left, which is the first edge met going that way.
                    if ((nearest == 9999) || (((side == 8) || (side == 2)) && (edge < nearest)) || (((side == 4) || (side == 1)) && (edge > nearest))) {
                        nearest = edge;
                    }
                }
            }
        }

        // Result
        Player.nearestHit = nearest;
    }

    /**
     * With first false it returns false, and does nothing, while the current weapon has ammo.
     * Otherwise it saves lastWeapon, tries up to four slots in turn and stops at the first with
     * ammo, falling back to 4. For example, weapon 1 with ammo {0,0,5,0} moves to 2.
     */
    private static boolean nextWeapon(boolean first) {

        // Current ammo present?

        if ((ammo[weapon] > 0) && (!first)) {
            return false;
        }

        Player.lastWeapon = Player.weapon;
        for (int i = 0; i < 4; ++i) {
            weapon++;
            if (weapon == 4) {
                weapon = 0;
            }

            // Not empty?
            if (ammo[weapon] != 0) {
                return true;
            }
        }
        // 4 = no weapon with ammo left
        weapon = 4;

        return true;
    }

    final static void setState(int state) {

        // Uses the shared entries of states and shadows directly, and restarting them resets their
        // frame and finished flag.
        body = Player.states[state];
        shadowBody = Player.shadows[state];
        body.restart();
        shadowBody.restart();
    }

    static final void takeHit(int damage, boolean fall) {

        // Dead already
        if (health == 0) {
            return;
        }

        if (!GameMidlet.debugFlag) {
            health -= damage;
        }

        if (health < 0) {
            health = 0;
        }
        state = 13;
        if (fall) {
            state--;
        }
        setState(8);

        crouched = false;
        // Grows the box to 29 while keeping the feet in place, as in the death step.
        playerY -= 29 - jumpHeight;
        jumpHeight = 29;

        Sound.vibrate(150);

    }

}
