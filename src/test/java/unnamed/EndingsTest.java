package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import InnerActiveSDK.IASDK;

/**
 * On the shipped levels: triggers, the pause menu's way out, game over, victory,
 * the checkpoint, touch, and the debug keys (switched on in the JAD's properties here)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingsTest extends Emulator {

    /**
     * The five tests share one launched game and run in name order, hence the letter prefixes. The
     * Debug-Keys property is set before launch() so the game reads it at start. Waiting for screen
     * 32 means the main menu is up before the first test.
     */
    @BeforeClass
    public static void startUp() throws Exception {
        host(new File("stubs/adserver/answers"));
        properties.setProperty("Debug-Keys", "on");
        launch();
        waitFor(32);
    }

    /** Back to the main menu from play, the pause menu or the menu itself */
    static void toMenu() throws Exception {
        // Screen 40 goes back to play (screen 4) first, so the loop below can open the pause menu.
        if (screen() == 40) {
            press(LEFT_SOFT);
            waitFor(4);
        }
        // Capped at five presses, so a play screen that ignores the key fails at waitFor(32)
        // instead of hanging here.
        for (int i = 0; i < 5 && screen() == 4; i++) {
            press(LEFT_SOFT);
        }
        if (screen() == 34) {
            choose("Main menu");
        }
        waitFor(32);
    }

    /**
     * Always starts from the main menu, so PlayTest.play begins from the same screen whatever the
     * previous test left.
     */
    static void play(int n) throws Exception {
        toMenu();
        PlayTest.play(n);
    }

    @Test
    public void aLevelEndLoadsTheNextLevelAndTextPagesShowWhileTipsAreOn() throws Exception {
        play(0);
        GameMidlet.tipsEnabled = true;
        canvas().keyPressed(RIGHT);
        waitFor(40);
        canvas().keyReleased(RIGHT);
        assertEquals("Tip: walk right to the end of the level.", GameMidlet.lines[GameMidlet.lineIndex]);
        press(LEFT_SOFT);
        waitFor(4);
        // Taken before the level end; it must still be 0, so nothing was reported while walking
        // level 1.
        int reports = IASDK.h_2;
        // over the step at 420, then on to the end
        PlayTest.walkTo(400);
        PlayTest.jump(RIGHT_UP);
        canvas().keyPressed(RIGHT);
        // the SDK is told of the new level: level 2, 20 percent
        waitUntil("the report of level 2", new Condition() {
            public boolean holds() {
                return IASDK.h_2 == 2;
            }
        });
        canvas().keyReleased(RIGHT);
        // levelIndex counts from 0, so 1 is the level the SDK hears of as level 2.
        assertEquals(1, GameMidlet.levelIndex);
        assertEquals(4, screen());
        assertEquals(20, IASDK.f_3);
        assertEquals(0, reports);
    }

    @Test
    public void bTheCameraStaysLockedUntilTheGuardDies() throws Exception {
        play(6);
        // God mode for the fight with the guard. It is switched off at the end because the flag is
        // static and carries into the next test.
        GameMidlet.debugFlag = true;
        PlayTest.walkTo(270);
        assertTrue(GameMidlet.cameraLocked);
        int scroll = GameMidlet.scrollX;
        canvas().keyPressed(RIGHT);
        ticks(30);
        canvas().keyReleased(RIGHT);
        ticks(4);
        assertEquals(scroll, GameMidlet.scrollX);
        // While the camera is locked the player is held at the view's right edge: 176 wide less
        // 19, so with scroll at 100 the player stops at 257.
        assertEquals(scroll + 176 - 19, Player.playerX);
        // back left of the guard, and facing it
        PlayTest.walkTo(240);
        // Turns the player to face right, toward the guard, after walking back left.
        hold(RIGHT, 5);
        PlayTest.shootDown(PlayTest.actor(2));
        assertFalse(GameMidlet.cameraLocked);
        PlayTest.walkTo(scroll + 200);
        assertTrue(GameMidlet.scrollX > scroll);
        GameMidlet.debugFlag = false;
    }

    @Test
    public void cScriptedInputWalksThePlayerThenTheSecretLevelLeadsBack() throws Exception {
        play(7);
        PlayTest.walkTo(95);
        // no key held: the script walks right, with the letterbox, until its end at 300
        waitUntil("the script", new Condition() {
            public boolean holds() {
                // Bit 512 of the input is set only while the script drives the player.
                return (Player.input & 512) != 0;
            }
        });
        ticks(4);
        // Black pixels at the top and bottom middle (88 is half of 176) are the letterbox bars.
        assertEquals(0, pixel(88, 5));
        assertEquals(0, pixel(88, 214));
        waitUntil("the end of the script", new Condition() {
            public boolean holds() {
                return Player.input == 0;
            }
        });
        assertTrue(Player.playerX >= 280);
        canvas().keyPressed(RIGHT);
        waitUntil("the secret level", new Condition() {
            public boolean holds() {
                // playerX < 100 shows the new level has started rather than the player still
                // standing at the old position.
                return GameMidlet.levelIndex == -1 && screen() == 4 && Player.playerX < 100;
            }
        });
        canvas().keyReleased(RIGHT);
        // The level the secret level was entered from is kept, so leaving it leads on to 8.
        assertEquals(7, GameMidlet.startLevel);
        canvas().keyPressed(RIGHT);
        waitUntil("the level after", new Condition() {
            public boolean holds() {
                return GameMidlet.levelIndex == 8 && screen() == 4 && Player.playerX < 100;
            }
        });
        canvas().keyReleased(RIGHT);
    }

    @Test
    public void dGameOverAtNoEnergyThenTheMainMenuAndPlayGoesOn() throws Exception {
        // on the hazard (320), with no god mode, health drains away
        play(2);
        // God mode off, or health would never reach 0 on the hazard.
        GameMidlet.debugFlag = false;
        PlayTest.walkTo(315);
        waitFor(39);
        assertEquals(0, Player.health);
        assertTrue(Player.state == 254 || Player.state == 255);
        press(SELECT);
        waitFor(32);
        // the SDK is told of the game over (mode 4)
        waitUntil("the game over report", new Condition() {
            public boolean holds() {
                return IASDK.c_4 == 4;
            }
        });
        play(0);
        PlayTest.walkTo(40);
        assertTrue(Player.playerX >= 40);
    }

    @Test
    public void eTheBossDestroyedShowsVictoryThenTheClosingText() throws Exception {
        play(9);
        // the boss fight is the last level's checkpoint: the player starts 30 left of the spawn
        assertTrue(GameMidlet.hasSavedPos);
        assertEquals(30, GameMidlet.savedX);
        assertEquals(30, Player.playerX);
        // God mode again, so the boss cannot end the run before it is destroyed.
        debugKey(1);
        // the pick-ups on the way to the boss
        PlayTest.walkTo(120);
        assertArrayEquals(new int[] {50, 30, 10, 4}, Player.ammo);
        Actor boss = PlayTest.actor(20);
        // At most 150 shots, so a boss that never reaches phase 22 fails the assert below rather
        // than looping.
        for (int i = 0; i < 150 && boss.phase != 22; i++) {
            PlayTest.fire();
        }
        assertEquals(22, boss.phase);
        waitFor(-3);
        press(SELECT);
        waitFor(41);
        waitUntil("the closing text", new Condition() {
            public boolean holds() {
                return GameMidlet.lineIndex == 0;
            }
        });
        assertEquals("The machine is destroyed.", GameMidlet.lines[0]);
        press(LEFT_SOFT);
        waitFor(32);
        // Left off so later tests are not in god mode.
        GameMidlet.debugFlag = false;
        // after a restart of the last level the saved position is the spawn
        play(9);
        assertEquals(30, Player.playerX);
        assertEquals(155, Player.playerY);
        // the camera leads by a quarter of the screen again, as before the closing text
        play(1);
        PlayTest.walkTo(160);
        ticks(20);
        // A quarter of 176 is 44, so the view starts 44 left of the player.
        assertEquals(Player.playerX - (176 >> 2), GameMidlet.scrollX);
    }

    @Test
    public void fTouchSoftKeysMenuRowsTextAndPlay() throws Exception {
        toMenu();
        int row = ((Integer) get(GameMidlet.class, "listStartY"));
        // Rows are a font height plus 2 apart. The extra 2 in the taps lands inside row 3, not on
        // its border.
        int rowHeight = javax.microedition.lcdui.Font.getDefaultFont().getHeight() + 2;
        // a tap selects a row, a second tap confirms it
        tap(88, row + 3 * rowHeight + 2);
        assertEquals(3, menuSel());
        // The first tap only moves the selection; the screen is still the main menu.
        assertEquals(32, screen());
        tap(88, row + 3 * rowHeight + 2);
        waitFor(37);
        // the upper half of the text scrolls up, the lower half down
        tap(88, 150);
        tap(88, 150);
        assertEquals(2, get(GameMidlet.class, "menuScroll"));
        tap(88, 40);
        assertEquals(1, get(GameMidlet.class, "menuScroll"));
        // the left soft key's text, beside the copyright image
        tap(29, 218);
        waitFor(32);
        play(0);
        // right of the player walks right while held
        int x = Player.playerX;
        // Pointer events take screen coordinates, so the world x is shifted by scrollX; 40 puts
        // the tap right of the player.
        canvas().pointerPressed(Player.playerX - GameMidlet.scrollX + 40, 170);
        ticks(10);
        canvas().pointerReleased(Player.playerX - GameMidlet.scrollX + 40, 170);
        ticks(8);
        assertTrue(Player.playerX > x + 20);
        // The first 8 ticks after release let the walk come to a stop; after that x must not
        // change.
        x = Player.playerX;
        ticks(8);
        assertEquals(x, Player.playerX);
        // the bottom left corner pauses
        tap(2, 218);
        waitFor(34);
        choose("Continue");
        waitFor(4);
    }

    /**
     * 7 arms the debug keys and the digit picks the action. 9 after a 7 cancels it, as the last
     * test shows.
     */
    static void debugKey(int digit) throws Exception {
        press('7');
        press('0' + digit);
    }

    @Test
    public void gDebugKeysGodModeLevelsAndTheSoundTest() throws Exception {
        play(3);
        debugKey(1);
        assertTrue(GameMidlet.debugFlag);
        debugKey(1);
        assertFalse(GameMidlet.debugFlag);
        // 2 skips to the next level and 4 goes back one, seen through levelIndex 3 to 4 and back
        // to 3. 3 restarts the level at x 20.
        debugKey(2);
        waitUntil("level 5", new Condition() {
            public boolean holds() {
                return GameMidlet.levelIndex == 4 && screen() == 4;
            }
        });
        ticks(15);
        PlayTest.walkTo(60);
        debugKey(3);
        waitUntil("the restart", new Condition() {
            public boolean holds() {
                return Player.playerX == 20 && screen() == 4;
            }
        });
        assertEquals(4, GameMidlet.levelIndex);
        debugKey(4);
        waitUntil("level 4", new Condition() {
            public boolean holds() {
                return GameMidlet.levelIndex == 3 && screen() == 4;
            }
        });
        ticks(15);
        // 9 drops a 7: the 1 is a jump key again
        press('7');
        press('9');
        press('1');
        assertFalse(GameMidlet.debugFlag);
        // the sound test plays each slot that holds a sound, one after the other
        Sound.soundOn = true;
        debugKey(5);
        // Sound's players field is private, so it is read by reflection; slot 0 is the first to
        // start.
        assertEquals(javax.microedition.media.Player.STARTED,
                ((javax.microedition.media.Player[]) get(Sound.class, "players"))[0].getState());
        Sound.soundOn = false;
    }
}
