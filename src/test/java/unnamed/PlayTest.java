package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 9 to 14 on the shipped levels: moving, weapons, pick-ups, enemies, explosions, level objects
 */
public class PlayTest extends Emulator {

    @BeforeClass
    public static void startUp() throws Exception {
        start();
    }

    /** Loads level n + 1 as Continue does */
    static void play(int n) throws Exception {
        set(GameMidlet.class, "maxLevel", (byte) n);
        GameMidlet.tipsEnabled = false;
        choose("Continue");
        waitFor(4);
        ticks(3);
    }

    @After
    public void toMainMenu() throws Exception {
        press(LEFT_SOFT);
        waitFor(34);
        choose("Main menu");
        waitFor(32);
    }

    /** Walks until playerX passes x */
    static void walkTo(final int x) throws Exception {
        final int key = Player.playerX < x ? RIGHT : LEFT;
        canvas().keyPressed(key);
        waitUntil("x " + x, new Condition() {
            public boolean holds() {
                return key == RIGHT ? Player.playerX >= x : Player.playerX <= x;
            }
        });
        canvas().keyReleased(key);
        ticks(4);
    }

    /** Holds a jump key through the rise and fall of one arc; the highest top of the player */
    static int jump(int key) throws Exception {
        canvas().keyPressed(key);
        int top = Player.playerY;
        do {
            ticks(1);
            top = Math.min(top, Player.playerY);
        } while (Player.state != 4 && Player.state != 10 || Player.body.frame < 8);
        canvas().keyReleased(key);
        waitUntil("landing", new Condition() {
            public boolean holds() {
                return Player.state == 0 || Player.state == 6;
            }
        });
        return top;
    }

    static int feet() {
        return Player.playerY + Player.jumpHeight;
    }

    @Test
    public void movingJumpsCeilingsWallsAndPlatforms() throws Exception {
        play(0);
        assertEquals(184, feet());
        assertEquals(128, jump(UP));
        assertEquals(184, feet());
        // under the ceiling (120 to 168, bottom edge 140)
        walkTo(125);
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
        assertEquals(404, Player.playerX);
        canvas().keyReleased(RIGHT);
        jump(RIGHT_UP);
        assertEquals(160, feet());
        assertTrue(Player.playerX > 404);
        // crouching while held
        canvas().keyPressed(DOWN);
        ticks(8);
        assertEquals(8, Player.state);
        assertEquals(15, Player.jumpHeight);
        assertEquals(160, feet());
        canvas().keyReleased(DOWN);
        ticks(8);
        assertEquals(29, Player.jumpHeight);
        assertEquals(160, feet());
    }
}
