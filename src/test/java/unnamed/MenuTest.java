/*
 * Drives one started game through its menus by key presses and checks each screen: the main menu's
 * rows and wrapping, the option rows and the settings byte they write, help scrolling, the about
 * text, the two link screens and the pause menu, including hiding the canvas. Screens are told
 * apart by the number screen() returns, 32 being the main menu. All tests share the game started
 * once in startUp, so each first returns to screen 32 through toMainMenu and leaves the game there
 * again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start-up, the menus and their screens, sound and hiding
 */
public class MenuTest extends Emulator {

    @BeforeClass
    public static void startUp() throws Exception {
        start();
    }

    /**
     * Returns the MMAPI state of one slot of Sound's private players array; the tests read slot 0
     * for menu music and slot 4 for a pistol shot.
     */
    static int playerState(int slot) {
        return ((javax.microedition.media.Player[]) get(Sound.class, "players"))[slot].getState();
    }

    /**
     * Only one left soft key press is sent, so any screen a test leaves behind must lead straight
     * back to the main menu with that key before waiting for screen 32.
     */
    static void toMainMenu() throws Exception {
        if (screen() != 32) {
            press(LEFT_SOFT);
        }
        waitFor(32);
    }

    @Test
    public void startUpReadsTheSettingsAndShowsTheMainMenu() throws Exception {
        toMainMenu();
        assertEquals(8, menuItems().length);
        assertEquals("Continue", menuItems()[0]);
        assertEquals("Exit", menuItems()[7]);
        assertTrue(current());
        // a new store holds the tips flag only
        assertEquals(4, settings()[0]);
        assertTrue(GameMidlet.tipsEnabled);
        assertNotNull(GameMidlet.smokeAnims);
        assertEquals(12, Player.states[7].frameTotal);
    }

    @Test
    public void mainMenuWrapsAndBackSelectsExit() throws Exception {
        toMainMenu();
        // Two presses up end on Exit at row 7, and one press down from there wraps to row 0.
        press(UP);
        press(UP);
        assertEquals(7, menuSel());
        press(DOWN);
        assertEquals(0, menuSel());
        // The left soft key on the main menu opens screen -2; pressing it again there returns to
        // the main menu with row 1 selected.
        press(LEFT_SOFT);
        waitFor(-2);
        press(LEFT_SOFT);
        waitFor(32);
        assertEquals(1, menuSel());
    }

    @Test
    public void optionsToggleSoundAndTipsIntoTheStoreAndHideVibration() throws Exception {
        toMainMenu();
        choose("Options");
        waitFor(33);
        // the host has no vibrator: sound, tips, back
        assertEquals(3, menuItems().length);
        assertEquals("Sound: off", menuItems()[0]);
        press(SELECT);
        assertEquals("Sound: on", menuItems()[0]);
        // Settings byte 0 keeps each option in its own bit: sound on turns 4 into 5, tips off
        // turns 5 into 1, tips on again gives 5.
        assertEquals(5, settings()[0]);
        press(DOWN);
        press(SELECT);
        assertEquals("Tips: off", menuItems()[1]);
        assertEquals(1, settings()[0]);
        press(SELECT);
        assertEquals(5, settings()[0]);
        // music plays in the menus while sound is on, and stops when it is turned off
        assertEquals(javax.microedition.media.Player.STARTED, playerState(0));
        press(UP);
        press(SELECT);
        // Turning sound off leaves the music player PREFETCHED, stopped but not deallocated or
        // closed.
        assertEquals(javax.microedition.media.Player.PREFETCHED, playerState(0));
        choose("Back");
        waitFor(32);
    }

    @Test
    public void helpScrollsPagesAndClosesToTheMainMenu() throws Exception {
        toMainMenu();
        choose("Help");
        waitFor(37);
        ticks(2);
        press(DOWN);
        assertEquals(1, get(GameMidlet.class, "menuScroll"));
        press(UP);
        press(UP);
        assertEquals(0, get(GameMidlet.class, "menuScroll"));
        // The right soft key moves more than one line at once, and leaving help resets menuScroll
        // to 0.
        press(RIGHT_SOFT);
        assertTrue((Integer) get(GameMidlet.class, "menuScroll") > 1);
        press(LEFT_SOFT);
        waitFor(32);
        assertEquals(0, get(GameMidlet.class, "menuScroll"));
    }

    @Test
    public void aboutShowsTheVersionAndReturns() throws Exception {
        toMainMenu();
        choose("About");
        waitFor(36);
        ticks(2);
        assertEquals("Version: 1.0.0", ((String[]) get(GameMidlet.class, "wrappedLines"))[1]);
        press(SELECT);
        waitFor(32);
    }

    @Test
    public void siteHandsItsUrlToTheDeviceAndMoreGamesCanBeDeclined() throws Exception {
        toMainMenu();
        // Clearing first makes the site's URL entry 0; declining More games on screen -5 leaves
        // the count at one.
        requests.clear();
        choose("Our site");
        waitFor(-4);
        press(RIGHT_SOFT);
        waitFor(32);
        assertEquals("http://localhost/site", requests.get(0));
        choose("More games");
        waitFor(-5);
        press(LEFT_SOFT);
        waitFor(32);
        assertEquals(1, requests.size());
    }

    @Test
    public void pauseMenuOptionsHelpAndHidingTheGame() throws Exception {
        toMainMenu();
        choose("New game");
        waitFor(4);
        // hidden, the loop idles; shown again, the pause menu opens
        canvas().hideNotify();
        int x = Player.playerX;
        canvas().keyPressed(RIGHT);
        ticks(5);
        // While hidden, holding right for five ticks leaves the player in place and the screen at
        // 4.
        assertEquals(x, Player.playerX);
        assertEquals(4, screen());
        canvas().keyReleased(RIGHT);
        // The pause menu (34) has its own Options and Help screens, 35 and 38 rather than the main
        // menu's 33 and 37, and both return to 34.
        canvas().showNotify();
        waitFor(34);
        choose("Options");
        waitFor(35);
        choose("Back");
        waitFor(34);
        choose("Help");
        waitFor(38);
        press(LEFT_SOFT);
        waitFor(34);
        choose("Continue");
        waitFor(4);
        // effects play by slot while sound is on: a pistol shot is slot 4
        Sound.soundOn = true;
        hold(SELECT, 4);
        waitUntil("the shot's sound", new Condition() {
            public boolean holds() {
                return playerState(4) == javax.microedition.media.Player.STARTED;
            }
        });
        // Sound is switched off again so the tests that follow start silent.
        Sound.soundOn = false;
        press(LEFT_SOFT);
        waitFor(34);
        choose("Main menu");
        waitFor(32);
    }
}
