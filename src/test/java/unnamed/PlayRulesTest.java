/*
 * Checks the rules of play by calling the game's static methods and constructors directly, on a
 * game started once and left in the main menu. Before every test emptyWorld swaps in fresh zone,
 * bullet, static and entity arrays and resets the scroll, the 176 px view, the debug flag, player
 * state 6 and health 128, so sprites from one test never reach the next. The helpers block and
 * actor build obstacles and enemies and append them to SpriteGrid's lists, which the probes,
 * projectiles and movers scan. 9999 is the no-hit result of edgeHit and findTarget.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, with the game loaded and waiting in the main menu: the level number
 * format, boxes and their edges, the player's probes and weapons, damage, projectiles, the grid,
 * the movers
 */
public class PlayRulesTest extends Emulator {

    @BeforeClass
    public static void startUp() throws Exception {
        start();
    }

    /**
     * Also called in the middle of the probe test to clear the blocks between its cases.
     */
    @Before
    public void emptyWorld() {
        set(GameMidlet.class, "zones", new Zone[20]);
        set(GameMidlet.class, "bullets", new GameSprite[20]);
        SpriteGrid.statics = new Sprite[40];
        SpriteGrid.staticCount = 0;
        SpriteGrid.entities = new Actor[40];
        SpriteGrid.entityCount = 0;
        GameMidlet.scrollX = 0;
        GameMidlet.viewRight = 176;
        GameMidlet.debugFlag = false;
        // In state 6 a rocket takes targets to the right of the player, in state 0 to the left, as
        // the rocket test shows.
        Player.state = 6;
        Player.health = 128;
    }

    /**
     * Each int is cast to a byte, so bytes such as 0xff can be written as unsigned literals before
     * readVarInt decodes them from a stream.
     */
    static int varInt(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return GameMidlet.readVarInt(new ByteArrayInputStream(data));
    }

    /**
     * Bounds equal the given position and size; the sprite is appended to SpriteGrid.statics,
     * whose 40 slots from emptyWorld limit how many blocks a test may add.
     */
    static Sprite block(int kind, int x, int y, int w, int h) {
        Sprite sprite = new Sprite();
        sprite.kind = kind;
        sprite.x = x;
        sprite.y = y;
        sprite.width = w;
        sprite.height = h;
        sprite.bounds = new Rect(x, y, w, h);
        SpriteGrid.statics[SpriteGrid.staticCount++] = sprite;
        return sprite;
    }

    /**
     * Every actor gets a fixed 29 by 31 box whatever its type; setAnimation(0) runs before the
     * phase is set, and the damage test relies on the resulting animation when it writes
     * animation.frame.
     */
    static Actor actor(int type, int x, int y, int phase) {
        Actor actor = new Actor();
        actor.type = type;
        actor.x = x;
        actor.y = y;
        actor.originX = 9999;
        actor.originY = 9999;
        actor.setAnimation(0);
        actor.phase = phase;
        actor.bounds.set(x, y, 29, 31);
        SpriteGrid.entities[SpriteGrid.entityCount++] = actor;
        return actor;
    }

    @Test
    public void readVarIntSignAndSeveralBytes() throws Exception {
        assertEquals(5, varInt(5));
        assertEquals(-1, varInt(0x80, 0x01));
        assertEquals(-2, varInt(0x81, 0x01));
        assertEquals(128, varInt(0x80, 0x02));
        assertEquals(-256, varInt(0xff, 0x03));
        assertEquals(9999, varInt(0x8f, 0x9c, 0x01));
    }

    @Test
    public void boxesIntersectOnlyWhenTheyOverlapAndEdgesBySide() {
        // a spans 10 to 20 on both axes, so a box starting at 20 only touches it and does not
        // count, while one starting at 19 overlaps by a pixel.
        Rect a = new Rect(10, 10, 10, 10);
        assertTrue(GameMidlet.intersects(a, new Rect(19, 19, 5, 5)));
        assertFalse(GameMidlet.intersects(a, new Rect(20, 10, 5, 5)));
        assertFalse(GameMidlet.intersects(a, new Rect(10, 20, 5, 5)));
        // edgeHit takes a direction bit, 1 left, 2 right, 4 up, 8 down, and returns the obstacle's
        // edge met that way or 9999 when it lies the other way: moving right from 10..20 meets the
        // wall's left side at 18, moving left from 25..35 meets its right side at 28.
        Rect wall = new Rect(18, 0, 10, 40);
        assertEquals(18, GameMidlet.edgeHit(a, wall, 2));
        assertEquals(9999, GameMidlet.edgeHit(a, wall, 1));
        assertEquals(28, GameMidlet.edgeHit(new Rect(25, 10, 10, 10), wall, 1));
        Rect floor = new Rect(0, 18, 40, 10);
        assertEquals(18, GameMidlet.edgeHit(a, floor, 8));
        assertEquals(9999, GameMidlet.edgeHit(a, floor, 4));
        assertEquals(28, GameMidlet.edgeHit(new Rect(10, 25, 10, 10), floor, 4));
    }

    @Test
    public void findTargetByDirectionSkipsOneWayBlocksSidewaysAndHiddenOnes() {
        Player.state = 6;
        Player.playerX = 100;
        Player.playerY = 100;
        // the player's box is 103 to 116 across, 100 to 129 down
        block(1, 0, 120, 300, 20);
        // Downward the answer is 115, the top of the 64 block: the 256 block at 110 is nearer but
        // skipped, and the floor at 120 is farther.
        block(64 | 1, 100, 115, 30, 30);
        block(256 | 1, 100, 110, 30, 30);
        Player.findTarget(8);
        assertEquals(115, Player.nearestHit);
        emptyWorld();
        // Sideways the solid block gives its left side, 112, while the only block to the left has
        // bit 64 and is passed over, giving 9999.
        block(1, 112, 90, 20, 20);
        block(64 | 1, 90, 90, 16, 20);
        Player.findTarget(2);
        assertEquals(112, Player.nearestHit);
        Player.findTarget(1);
        assertEquals(9999, Player.nearestHit);
        emptyWorld();
        block(1, 90, 80, 40, 25);
        // Upward the block reaching from 80 to 105 over the head yields its bottom, 105.
        Player.findTarget(4);
        assertEquals(105, Player.nearestHit);
    }

    /**
     * nextWeapon is private to Player, so it is called by reflection with its flag boxed.
     */
    static boolean nextWeapon(boolean first) throws Exception {
        return (Boolean) call(Player.class, null, "nextWeapon", first);
    }

    @Test
    public void nextWeaponSkipsEmptyOnesWrapsAndEndsAtFour() throws Exception {
        // From weapon 1 only slot 2 has ammo, so it moves there and returns true; from 2 nothing
        // loaded lies ahead and it returns false. With the flag true, from 3 it wraps round to
        // slot 0, and with every slot empty it lands on weapon 4 and returns true.
        Player.ammo = new int[] {0, 0, 5, 0};
        Player.weapon = 1;
        assertTrue(nextWeapon(false));
        assertEquals(2, Player.weapon);
        assertFalse(nextWeapon(false));
        Player.ammo = new int[] {3, 0, 0, 0};
        Player.weapon = 3;
        assertTrue(nextWeapon(true));
        assertEquals(0, Player.weapon);
        Player.ammo = new int[] {0, 0, 0, 0};
        assertTrue(nextWeapon(false));
        assertEquals(4, Player.weapon);
    }

    @Test
    public void takeDamageByTypeAndPhase() {
        // A soldier hit with the flag true loses the damage and goes to phase 8, a hit without it
        // to phase 9; after the hits in phase 10 and in phase 6 at frame 4 its energy reads 50.
        Actor soldier = actor(2, 0, 0, 0);
        soldier.energy = 150;
        soldier.takeDamage(50, true);
        assertEquals(100, soldier.energy);
        assertEquals(8, soldier.phase);
        soldier.takeDamage(50, false);
        assertEquals(9, soldier.phase);
        soldier.phase = 10;
        soldier.takeDamage(50, false);
        assertEquals(50, soldier.energy);
        soldier.phase = 6;
        soldier.animation.frame = 4;
        soldier.takeDamage(50, false);
        assertEquals(50, soldier.energy);
        // A flyer keeps phase 2 after losing exactly its 100 energy and moves to phase 9 only on
        // the next hit.
        Actor flyer = actor(1, 0, 0, 2);
        flyer.energy = 100;
        flyer.takeDamage(100, false);
        assertEquals(2, flyer.phase);
        flyer.takeDamage(1, false);
        assertEquals(9, flyer.phase);
        // The boss answers a hit that leaves energy with phase 20 and timer 40, and the hit that
        // uses up the rest of its 1001 with phase 22 and timer 0.
        Actor boss = actor(20, 0, 0, 17);
        boss.energy = 1001;
        boss.takeDamage(1, false);
        assertEquals(20, boss.phase);
        assertEquals(40, boss.timer);
        boss.takeDamage(1000, false);
        assertEquals(22, boss.phase);
        assertEquals(0, boss.timer);
    }

    /**
     * Counts the filled slots of GameMidlet's private zones array; the projectile test uses it to
     * see which hits add a zone.
     */
    static int zones() {
        int n = 0;
        for (Zone zone : (Zone[]) get(GameMidlet.class, "zones")) {
            n += zone != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void projectilesStopAtObstaclesHitActorsOrThePlayerAndLeaveTheScreen() {
        Player.weapon = 0;
        Player.ammo[0] = 10;
        block(1, 60, 0, 10, 50);
        // Building a pistol shot spends one round, 10 to 9. Moving 14 a step from 40 it reaches 54
        // clear of the wall at 60..70; the next step would end at 68 inside it, so it stops,
        // returns false and adds no zone.
        GameSprite shot = new GameSprite(0, 40, 20, 14, 0);
        assertEquals(9, Player.ammo[0]);
        assertTrue(shot.moveAndCollide());
        assertEquals(54, shot.x);
        // the box spans the old and the new position, so the 10 px wall is not skipped
        assertFalse(shot.moveAndCollide());
        assertEquals(0, zones());
        // A pistol shot entering the soldier's box costs it 50 of its 150 energy.
        Actor soldier = actor(2, 120, 10, 0);
        soldier.energy = 150;
        GameSprite second = new GameSprite(0, 110, 20, 14, 0);
        assertFalse(second.moveAndCollide());
        assertEquals(100, soldier.energy);
        // enemy shots hurt the player, and nothing else
        Player.playerX = 100;
        Player.playerY = 0;
        Player.playerBounds.set(103, 0, 13, 29);
        // Type 6 leaves health at 128 but puts the player in state 13 and adds a zone; type 3
        // takes 19 health and adds none.
        GameSprite enemyShot = new GameSprite(6, 125, 10, -14, 0);
        assertFalse(enemyShot.moveAndCollide());
        assertEquals(128, Player.health);
        assertEquals(13, Player.state);
        assertEquals(1, zones());
        GameSprite bullet = new GameSprite(3, 125, 10, -14, 0);
        assertFalse(bullet.moveAndCollide());
        assertEquals(128 - 19, Player.health);
        assertEquals(1, zones());
        // A shot already left of the screen returns false with x still at -20, so it is dropped
        // before it moves.
        GameSprite away = new GameSprite(3, -20, 10, -14, 0);
        assertFalse(away.moveAndCollide());
        assertEquals(-20, away.x);
    }

    @Test
    public void rocketsTakeTheNearestActorAheadWhicheverWayThePlayerFaces() {
        Player.playerX = 100;
        Player.playerY = 100;
        Player.weapon = 3;
        Player.ammo[3] = 5;
        actor(2, 200, 100, 0);
        Actor near = actor(17, 150, 100, 0);
        Actor behind = actor(16, 60, 100, 0);
        // Each rocket gets its target when built: facing right, the actor at 150 wins over the one
        // at 200, and in state 0 the one at 60, behind the start, is taken.
        assertTrue(new GameSprite(1, 125, 113, 4, 0).target == near);
        Player.state = 0;
        assertTrue(new GameSprite(1, 92, 113, -4, 0).target == behind);
    }

    @Test
    public void theArcOfTheBossShotRisesAndFallsBackToItsStart() {
        // The view is widened to 1000 so a shot near x 300 lies inside it.
        GameMidlet.viewRight = 1000;
        Actor boss = actor(20, 300, 100, 19);
        boss.originX = 300;
        boss.originY = 100;
        GameSprite shot = new GameSprite(7, 314, 101, -16, 0);
        shot.target = boss;
        int top = 999;
        // Over 16 moves the shot peaks 16 px above its start and ends back at y 101, with x ending
        // 16 lower at 298.
        for (int i = 0; i < 16; i++) {
            assertTrue(shot.moveAndCollide());
            top = Math.min(top, shot.y);
        }
        assertEquals(101 - 16, top);
        assertEquals(101, shot.y);
        assertEquals(314 - 16, shot.x);
    }

    @Test
    public void rebuildVisibleSortsKindsIntoListsOnceEachInDepthOrder() {
        GameMidlet.worldWidth = 600;
        GameMidlet.worldHeight = 220;
        SpriteGrid.initGrid();
        Sprite deep = new Sprite();
        deep.kind = 1;
        deep.depth = 3;
        Sprite wide = new Sprite();
        wide.kind = 1;
        wide.depth = 1;
        Sprite front = new Sprite();
        front.kind = 129;
        Sprite pickUp = new Sprite();
        pickUp.kind = 9;
        Sprite stand = new Sprite();
        stand.kind = 16;
        Sprite lift = new Sprite();
        lift.kind = 96;
        Sprite far = new Sprite();
        far.kind = 1;
        SpriteGrid.addToCells(10, 10, 10, 10, 0, deep);
        // spans the first two cells, and is listed once
        SpriteGrid.addToCells(150, 10, 60, 10, 0, wide);
        SpriteGrid.addToCells(20, 10, 10, 10, 0, front);
        SpriteGrid.addToCells(30, 10, 10, 10, 0, pickUp);
        SpriteGrid.addToCells(40, 10, 10, 10, 0, stand);
        SpriteGrid.addToCells(50, 10, 10, 10, 0, lift);
        SpriteGrid.addToCells(500, 10, 10, 10, 0, far);
        SpriteGrid.originColumn = 0;
        SpriteGrid.originRow = 0;
        // From origin 0 the kinds split: 1 goes to statics, 129 to foreground only, 9 to items, 16
        // to statics and foreground, 96 to statics and active; statics run by depth, so wide
        // (depth 1) comes before deep (depth 3) at the end, and far at x 500 is left out.
        SpriteGrid.rebuildVisible();
        assertEquals(4, SpriteGrid.staticCount);
        assertTrue(SpriteGrid.statics[0] == stand || SpriteGrid.statics[0] == lift);
        assertTrue(SpriteGrid.statics[2] == wide);
        assertTrue(SpriteGrid.statics[3] == deep);
        assertArrayEquals(new Sprite[] {front, stand}, java.util.Arrays.copyOf(SpriteGrid.foreground, 2));
        assertEquals(2, SpriteGrid.foregroundCount);
        assertEquals(1, SpriteGrid.backgroundCount);
        assertTrue(SpriteGrid.items[0] == pickUp);
        assertEquals(1, SpriteGrid.itemCount);
        assertTrue(SpriteGrid.active[0] == lift);
        assertEquals(1, SpriteGrid.activeCount);
        // the next two cells hold the wide sprite and the far one
        SpriteGrid.originColumn = 2;
        SpriteGrid.rebuildVisible();
        assertEquals(1, SpriteGrid.staticCount);
        assertTrue(SpriteGrid.statics[0] == far);
    }

    @Test
    public void moversStepTwoPixelsSwapEndsAndCarryThePlayer() {
        // The player's box sits at the origin, away from the lift, so the lift carries nothing.
        Player.playerBounds.set(0, 0, 13, 29);
        Sprite lift = block(96, 200, 150, 48, 16);
        // state[0] is the end the mover heads for and state[1] the other; from y 150 toward 146 it
        // steps 2 per update.
        lift.state = new int[] {146, 150};
        lift.update();
        assertEquals(148, lift.y);
        lift.update();
        lift.update();
        // past its target: it snaps to it and heads for the other end
        assertEquals(146, lift.y);
        assertArrayEquals(new int[] {150, 146}, lift.state);
        lift.update();
        assertEquals(148, lift.y);
        Sprite slider = block(97, 400, 156, 48, 16);
        slider.state = new int[] {500, 400};
        // The player stands with 4 px of its 29 px box sunk into the slider's top at 156, so when
        // the slider moves 2 right the player moves with it, 410 to 412.
        Player.playerX = 410;
        Player.jumpHeight = 29;
        Player.playerY = 156 + 4 - 29;
        Player.playerBounds.set(413, Player.playerY, 13, 29);
        slider.update();
        assertEquals(402, slider.x);
        assertEquals(412, Player.playerX);
    }
}
