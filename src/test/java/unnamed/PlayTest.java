package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the shipped levels: moving, weapons, pick-ups, enemies, explosions, level objects
 */
public class PlayTest extends Emulator {

    /**
     * The class starts the emulator once. Each test must end back on the main menu (screen 32),
     * which toMainMenu does, so that the next test's play() can choose Continue.
     */
    @BeforeClass
    public static void startUp() throws Exception {
        start();
    }

    /** Loads level n + 1 as Continue does */
    static void play(int n) throws Exception {
        set(GameMidlet.class, "maxLevel", (byte) n);
        // With tips on, a page trigger switches play to screen 40 (see RulesTest), which would
        // stall the input the tests send.
        GameMidlet.tipsEnabled = false;
        choose("Continue");
        waitFor(4);
        ticks(3);
    }

    @After
    public void toMainMenu() throws Exception {
        // The soft key opens the pause menu (34), which offers the way back to the main menu (32).
        press(LEFT_SOFT);
        waitFor(34);
        choose("Main menu");
        waitFor(32);
    }

    /** Walks until playerX passes x */
    static void walkTo(final int x) throws Exception {
        // The key is chosen once. If playerX already equals x, LEFT is held and the condition
        // holds at once.
        final int key = Player.playerX < x ? RIGHT : LEFT;
        canvas().keyPressed(key);
        waitUntil("x " + x, new Condition() {
            public boolean holds() {
                return key == RIGHT ? Player.playerX >= x : Player.playerX <= x;
            }
        });
        canvas().keyReleased(key);
        // These ticks let the player come to a stop after the key is released, before anything is
        // measured.
        ticks(4);
    }

    /** Holds a jump key through the rise and fall of one arc; the highest top of the player */
    static int jump(int key) throws Exception {
        canvas().keyPressed(key);
        // The smallest playerY seen is the highest point, since y grows downward.
        int top = Player.playerY;
        do {
            ticks(1);
            top = Math.min(top, Player.playerY);
        } while (Player.state != 4 && Player.state != 10 || Player.body.frame < 8);
        canvas().keyReleased(key);
        waitStanding("landing");
        return top;
    }

    /** Waits until the player stands (state 0 or 6), reading input again */
    static void waitStanding(String what) throws Exception {
        waitUntil(what, new Condition() {
            public boolean holds() {
                return Player.state == 0 || Player.state == 6;
            }
        });
    }

    /**
     * jumpHeight is the body's height: 29 standing, 15 crouched. Standing on the floor gives
     * playerY 155 + 29 = 184.
     */
    static int feet() {
        return Player.playerY + Player.jumpHeight;
    }

    @Test
    public void movingJumpsCeilingsWallsAndPlatforms() throws Exception {
        play(0);
        assertEquals(184, feet());
        // playerY starts at 155 and its top is 128, so the arc rises 27.
        assertEquals(128, jump(UP));
        assertEquals(184, feet());
        // under the ceiling (120 to 168, bottom edge 140)
        walkTo(125);
        // The top stops at 140, the ceiling's bottom edge, instead of 128.
        assertEquals(140, jump(UP));
        // walking into the one-way block (250 to 298, top 160) carries the player up onto it
        walkTo(262);
        assertEquals(160, feet());
        // off its end, down to the floor
        walkTo(300);
        ticks(10);
        assertEquals(184, feet());
        // the step (420) stops walking; a jump up-right lands on it
        canvas().keyPressed(RIGHT);
        ticks(30);
        // The walk stops at 404 against the step at 420, so the up-right jump has to clear it.
        assertEquals(404, Player.playerX);
        canvas().keyReleased(RIGHT);
        jump(RIGHT_UP);
        assertEquals(160, feet());
        assertTrue(Player.playerX > 404);
        // crouching while held
        canvas().keyPressed(DOWN);
        ticks(8);
        assertEquals(8, Player.state);
        // Crouching keeps the feet at 160, so playerY moves down by 29 - 15 = 14.
        assertEquals(15, Player.jumpHeight);
        assertEquals(160, feet());
        canvas().keyReleased(DOWN);
        ticks(8);
        assertEquals(29, Player.jumpHeight);
        assertEquals(160, feet());
    }

    static void fire() throws Exception {
        // Three ticks of SELECT give one shot, which costs one round (20 to 19 below).
        hold(SELECT, 3);
        waitStanding("the end of the shot");
    }

    @Test
    public void weaponsSpendAmmoSwitchWhenEmptyAndTheKnifeHits() throws Exception {
        play(1);
        assertEquals(0, Player.weapon);
        fire();
        assertEquals(19, Player.ammo[0]);
        hold(NEXT_WEAPON, 6);
        assertEquals(1, Player.weapon);
        fire();
        assertEquals(6, Player.ammo[1]);
        hold(NEXT_WEAPON, 6);
        fire();
        // the grenades are empty: the rocket launcher is next
        assertEquals(0, Player.ammo[2]);
        // When the grenades run out the weapon skips to 3. After the last rocket it falls back to
        // 0.
        assertEquals(3, Player.weapon);
        fire();
        assertEquals(0, Player.ammo[3]);
        assertEquals(0, Player.weapon);
    }

    @Test
    public void pickUpsSetAmmoAndHealthAndTheHudShowsThem() throws Exception {
        play(1);
        walkTo(160);
        assertArrayEquals(new int[] {50, 30, 10, 4}, Player.ammo);
        // the mine at 190 costs 70, the first box gives 64, the second stops at 128
        walkTo(225);
        assertEquals(122, Player.health);
        // the energy bar is half the health long, from x 107
        assertEquals(0xfd2004, pixel(107 + 60, 6));
        assertEquals(0x363738, pixel(107 + 62, 6));
        walkTo(255);
        assertEquals(128, Player.health);
        // At 128 the bar is 64 pixels wide, so offset 63 is the last red pixel.
        assertEquals(0xfd2004, pixel(107 + 63, 6));
        hold(NEXT_WEAPON, 6);
        assertEquals(1, GameMidlet.itemAnims[3].frame);
    }

    /**
     * The first entity of that type, or null when the level has none.
     */
    static Actor actor(int type) {
        for (int i = 0; i < SpriteGrid.entityCount; i++) {
            if (SpriteGrid.entities[i].type == type) {
                return SpriteGrid.entities[i];
            }
        }
        return null;
    }

    /** Shoots at an actor until it is gone; the phases it went through */
    static java.util.Set<Integer> shootDown(final Actor target) throws Exception {
        final java.util.Set<Integer> phases = new java.util.HashSet<Integer>();
        // At most 30 volleys. Each volley holds SELECT 6 ticks, then releases it for 4. Phases are
        // sampled every tick because hit and dying phases last only a few ticks.
        for (int i = 0; i < 30 && target.phase != 255; i++) {
            canvas().keyPressed(SELECT);
            for (int k = 0; k < 6; k++) {
                ticks(1);
                phases.add(target.phase);
            }
            canvas().keyReleased(SELECT);
            ticks(4);
            phases.add(target.phase);
        }
        // Phase 255 means the actor is gone.
        waitUntil("the end of actor " + target.type, new Condition() {
            public boolean holds() {
                phases.add(target.phase);
                return target.phase == 255;
            }
        });
        return phases;
    }

    /** Watches for n ticks; the types of the bullets seen and the player's states */
    static java.util.Set<Integer> watch(int n, java.util.Set<Integer> states) throws Exception {
        java.util.Set<Integer> types = new java.util.HashSet<Integer>();
        for (int i = 0; i < n; i++) {
            ticks(1);
            states.add(Player.state);
            // The bullet slots are read by reflection. Null slots are free and skipped.
            for (GameSprite bullet : (GameSprite[]) get(GameMidlet.class, "bullets")) {
                if (bullet != null) {
                    types.add(bullet.type);
                }
            }
        }
        return types;
    }

    @Test
    public void soldiersAndShootersPatrolShootDodgeAndDie() throws Exception {
        play(2);
        // god mode: hits knock the player back but cost nothing
        GameMidlet.debugFlag = true;
        Actor soldier = actor(2);
        Actor shooter = actor(16);
        Actor turner = actor(17);
        int start = soldier.x;
        java.util.Set<Integer> states = new java.util.HashSet<Integer>();
        java.util.Set<Integer> shots = watch(120, states);
        // The soldier must have moved, staying within its patrol of 146 to 254.
        assertTrue(soldier.x != start);
        assertTrue(soldier.x >= 146 && soldier.x <= 254);
        // the soldier (bullet type 4) and the shooter 16 (types 3 and 5) shoot at the player
        assertTrue(shots.contains(4));
        assertTrue(shots.contains(3) || shots.contains(5));
        // State 13 is the knock-back. Health stays 128 because of debugFlag.
        assertTrue(states.contains(13));
        assertEquals(128, Player.health);
        // The player is turned left before firing at the soldier, then turned right for shooter
        // 16.
        hold(LEFT, 5);
        java.util.Set<Integer> phases = shootDown(soldier);
        // hit (8 or 9), dying (6 or 7, then 10 or 11), gone
        assertTrue(phases.contains(8) || phases.contains(9));
        assertTrue(phases.contains(10) || phases.contains(11));
        assertTrue(soldier.energy < 0);
        // the shooter 16 ducks under some of the shots (4 or 5) before it falls
        hold(RIGHT, 5);
        phases = shootDown(shooter);
        assertTrue(phases.contains(4) || phases.contains(5));
        // the shooter 17 only turns to face the player, and shoots (type 6)
        walkTo(400);
        shots = watch(60, states);
        assertTrue(shots.contains(6));
        // Shooter 17 never leaves x 470.
        assertEquals(470, turner.x);
        GameMidlet.debugFlag = false;
    }

    static Sprite sprite(int kind) {
        for (int i = 0; i < SpriteGrid.staticCount; i++) {
            if (SpriteGrid.statics[i].kind == kind) {
                return SpriteGrid.statics[i];
            }
        }
        return null;
    }

    @Test
    public void barrelsChainAndExplosionsHurtActorsAndSprites() throws Exception {
        play(4);
        GameMidlet.debugFlag = true;
        Sprite barrel = sprite(13);
        Sprite next = sprite(14);
        Sprite crate = sprite(534);
        Actor soldier = actor(2);
        walkTo(220);
        // one shot at the first barrel: its blast sets off the second, whose blast reaches the
        // soldier (70) and the crate (75 of its 100)
        fire();
        ticks(10);
        // Kind 256 marks a sprite that has been destroyed.
        assertEquals(256, barrel.kind);
        assertEquals(256, next.kind);
        // The crate starts at 100 and the blast takes 75, leaving 25. The soldier is left at 80
        // after the blast's 70.
        assertEquals(25, crate.state[0]);
        assertEquals(80, soldier.energy);
        // bullets wear a destructible crate down, 25 a hit
        while (soldier.phase != 255) {
            fire();
        }
        while (crate.kind != 256) {
            fire();
        }
        // One bullet takes the last 25, leaving 0.
        assertEquals(0, crate.state[0]);
        GameMidlet.debugFlag = false;
    }

    @Test
    public void liftsSlidersShrinkingBlocksAndHazards() throws Exception {
        play(3);
        final Sprite lift = sprite(96);
        walkTo(170);
        // The lift must be lowered to 152 before the player walks in, or the player would walk
        // under it.
        waitUntil("the lift down", new Condition() {
            public boolean holds() {
                return lift.y == 152;
            }
        });
        // walking into the lowered lift climbs onto it; it carries the player up to 100
        walkTo(205);
        waitUntil("the lift up", new Condition() {
            public boolean holds() {
                return lift.y == 100;
            }
        });
        // The feet are at 104 while the lift is at 100.
        assertEquals(104, feet());
        // The player waits for the lift to come down again so that walking off lands on the floor
        // (184).
        waitUntil("the lift down", new Condition() {
            public boolean holds() {
                return lift.y == 152;
            }
        });
        walkTo(330);
        assertEquals(184, feet());
        // the slider carries the player sideways
        Sprite slider = sprite(97);
        // slider.x is read at each call while the slider keeps moving.
        walkTo(slider.x - 5);
        walkTo(slider.x + 10);
        assertEquals(160, feet());
        int x = Player.playerX;
        ticks(5);
        // The slider must carry the player at least 8 pixels in 5 ticks.
        assertTrue(Math.abs(Player.playerX - x) >= 8);
        // the block at 600 has shrunk up out of the way; the hazard at 700 drains health
        walkTo(600);
        // These ticks give the block at 600 time to shrink out of the way.
        ticks(20);
        walkTo(710);
        assertTrue(Player.health < 128);
    }

    @Test
    public void theKnifeHitsCloseEnemiesAndTheRocketHomes() throws Exception {
        play(1);
        GameMidlet.debugFlag = true;
        walkTo(300);
        final Actor soldier = actor(2);
        walkTo(soldier.x - 40);
        canvas().keyPressed(RIGHT);
        waitUntil("reach", new Condition() {
            public boolean holds() {
                // The soldier's centre must be 12 to 30 pixels ahead of the player, within the
                // short reach being tested.
                return soldier.centerX > Player.playerX + 12 && soldier.centerX < Player.playerX + 30;
            }
        });
        canvas().keyReleased(RIGHT);
        fire();
        assertEquals(110, soldier.energy);
        // past the soldier, the rocket (weapon 3) climbs toward the shooter on the ledge
        shootDown(soldier);
        walkTo(480);
        Actor shooter = actor(17);
        // Three weapon changes from 0 give weapon 3, the rocket launcher.
        hold(NEXT_WEAPON, 6);
        hold(NEXT_WEAPON, 6);
        hold(NEXT_WEAPON, 6);
        assertEquals(3, Player.weapon);
        int energy = shooter.energy;
        canvas().keyPressed(SELECT);
        GameSprite rocket = null;
        int top = 999;
        for (int i = 0; i < 40; i++) {
            ticks(1);
            for (GameSprite bullet : (GameSprite[]) get(GameMidlet.class, "bullets")) {
                // Type 1 is the rocket. The last non-null one found is kept.
                if (bullet != null && bullet.type == 1) {
                    rocket = bullet;
                }
            }
            if (rocket != null) {
                top = Math.min(top, rocket.y);
            }

            // SELECT is held for 6 ticks, enough for one launch.
            if (i == 5) {
                canvas().keyReleased(SELECT);
            }
        }
        assertTrue(rocket.target == shooter);
        // The rocket's highest point must come within 12 of the shooter's y, showing it climbed
        // toward the shooter.
        assertTrue(top <= shooter.y + 12);
        // the rocket's hit takes its 100, beside its explosion
        ticks(20);
        assertTrue(shooter.energy + " of " + energy, shooter.energy <= energy - 100);
        GameMidlet.debugFlag = false;
    }

    @Test
    public void theHatchLetsItsActorsDown() throws Exception {
        play(5);
        walkTo(120);
        final Actor first = actor(2);
        assertTrue(first.y < 153);
        java.util.Set<Integer> hidden = new java.util.HashSet<Integer>();
        canvas().keyPressed(RIGHT);
        for (int i = 0; i < 20; i++) {
            ticks(1);
            // targetX holds the actor's depth. It takes the hatch's depth (5) while the actor is
            // hidden.
            hidden.add(first.targetX);
        }
        canvas().keyReleased(RIGHT);
        waitUntil("the actors down", new Condition() {
            public boolean holds() {
                return first.y == 153;
            }
        });
        // hidden behind the hatch (its depth 5) on the way down
        assertTrue(hidden.contains(5));
        ticks(2);
        // Back on the floor (y 153), the depth returns to 0.
        assertEquals(0, first.targetX);
    }

    @Test
    public void flyersPatrolDiveFireTheLaserAndSink() throws Exception {
        play(8);
        GameMidlet.debugFlag = true;
        Actor flyer = actor(1);
        walkTo(250);
        java.util.Set<Integer> phases = new java.util.HashSet<Integer>();
        // Waits up to 200 ticks for phase 14 or 15.
        for (int i = 0; i < 200 && !(phases.contains(14) || phases.contains(15)); i++) {
            ticks(1);
            phases.add(flyer.phase);
        }
        assertTrue(phases.contains(14) || phases.contains(15));
        phases.addAll(shootDown(flyer));
        // sinking (9) into the water, then the last explosions (11)
        assertTrue(phases.contains(9));
        assertTrue(phases.contains(11));
        // The flyer ends below the water line.
        assertTrue(flyer.y > GameMidlet.waterLine);
        GameMidlet.debugFlag = false;
    }
}
