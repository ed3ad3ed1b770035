/*
 * Checks the rules behind the menus by calling GameMidlet and its helpers directly, without
 * launching the game. The class setup hosts a GameMidlet with a GameCanvas, reads the text table
 * once and fixes a 176 by 220 screen, and each test then works on GameMidlet's static state. Some
 * of these methods are reached by name through call, and some fields through get and set. Because
 * the tests share that static state, the tests that depend on screenId, tipsEnabled or levelIndex
 * set those fields themselves first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus rest on: the text table, splitting and wrapping text, the settings record,
 * image packs
 */
public class RulesTest extends Emulator {

    @BeforeClass
    public static void hostTheMidlet() throws Exception {
        host(null);
        midlet = new GameMidlet();
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        set(GameMidlet.class, "canvas", new GameCanvas());
        GameMidlet.firstRun = false;
        // The text table is read here, after the midlet and canvas are in place, and getText,
        // getIntValue and getBoolValue in the tests below read from it.
        call("readText", (Object) null);
        // setText wraps against this width, and the wrap test accepts lines of at most 170 pixels.
        GameCanvas.width = 176;
        GameCanvas.height = 220;
        set(GameMidlet.class, "useSystemFont", true);
    }

    /**
     * Calls a static GameMidlet method by its name with the given arguments, passing null as the
     * instance.
     */
    static Object call(String name, Object... args) throws Exception {
        return call(GameMidlet.class, null, name, args);
    }

    @Test
    public void textTableEntriesSettingsAndMissingKeys() throws Exception {
        assertEquals("Exit", call("getText", "EXT"));
        assertTrue(((String) call("getText", "__STORY")).startsWith("The story."));
        assertEquals("-=NOPE=-", call("getText", "NOPE"));
        // "_" settings fall back to the plain key and are read once
        assertEquals(16777215, GameMidlet.getIntValue("_DFT", 0));
        assertEquals(7, GameMidlet.getIntValue("_DFT", 7));
        // EXT holds the text Exit, which is not a number, so getIntValue returns the default 9.
        assertEquals(9, GameMidlet.getIntValue("EXT", 9));
        assertTrue(GameMidlet.getBoolValue("_WAP", false));
        // The same key now gives false: the first read returned the stored true, and after that
        // the default applies.
        assertFalse(GameMidlet.getBoolValue("_WAP", false));
        // A key with no entry returns the default given, true here.
        assertTrue(GameMidlet.getBoolValue("_NONE", true));
    }

    @Test
    public void splitTextKeepsEmptyParts() {
        // A trailing separator gives a trailing empty string, so "a|b|" splits into three parts.
        assertArrayEquals(new String[] {"a", "b", ""}, GameMidlet.splitText("a|b|", false, "|"));
        assertArrayEquals(new String[] {"ab"}, GameMidlet.splitText("ab", false, "|"));
        // The separator may be several characters long; with the flag true, __L0 gives two parts.
        assertEquals(2, GameMidlet.splitText("__L0", true, "\n###\n").length);
    }

    @Test
    public void setTextWrapsAtSpacesBreaksLinesAndHyphenatesLongWords() throws Exception {
        // The newline forces a break, so "end" must land on a line of its own. Joining the trimmed
        // lines with spaces must give back every word in order.
        call("setText", "one two three four five six seven eight nine ten\nend", 3, 0, false);
        String[] lines = (String[]) get(GameMidlet.class, "wrappedLines");
        assertTrue(lines.length > 2);
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line is measured in the default font, which is the font used since
            // useSystemFont is set.
            assertTrue(Font.getDefaultFont().stringWidth(lines[i]) <= 170);
            words.append(lines[i].trim()).append(i < lines.length - 1 ? " " : "");
        }
        assertEquals("one two three four five six seven eight nine ten end", words.toString());
        assertEquals("end", lines[lines.length - 1]);
        // This is a 52-letter word with no space to break at, so with the last flag true it is cut
        // and the first piece ends in a hyphen.
        call("setText", "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz", 3, 0, true);
        lines = (String[]) get(GameMidlet.class, "wrappedLines");
        assertTrue(lines[0].endsWith("-"));
    }

    @Test
    public void settingsRecordLayout() throws Exception {
        Sound.soundOn = true;
        Sound.vibraOn = false;
        GameMidlet.tipsEnabled = true;
        GameMidlet.hasSavedPos = true;
        GameMidlet.savedX = 0x01020304;
        GameMidlet.savedY = 300;
        set(GameMidlet.class, "maxLevel", (byte) 9);
        // A 10-byte record is added first, the same length as the bytes expected back.
        javax.microedition.rms.RecordStore.openRecordStore("c", true).addRecord(new byte[10], 0, 10);
        call("saveProgress");
        // Byte 1 is maxLevel 9, savedX 0x01020304 follows low byte first as 4, 3, 2, 1, and savedY
        // 300 is stored as 44, 1 (44 + 1 × 256).
        assertArrayEquals(new byte[] {13, 9, 4, 3, 2, 1, 44, 1, 0, 0}, settings());
    }

    @Test
    public void packImagesLoadInOrderAndMoveTheBar() throws Exception {
        Image[] images = PackLoader.loadPack("m2.pack", 40);
        assertEquals(6, images.length);
        assertEquals(12, images[2].getWidth());
        assertEquals(8, images[3].getWidth());
        // The second argument of loadPack ends up in currentTarget, the position the loading bar
        // moves toward.
        assertEquals(40, GameMidlet.currentTarget);
    }

    @Test
    public void triggersActByIdAndPagesOnlyWhileTipsAreOn() throws Exception {
        set(GameMidlet.class, "screenId", 4);
        GameMidlet.lines = new String[] {"one", "two"};
        Trigger page = new Trigger();
        page.id = 2;
        GameMidlet.tipsEnabled = false;
        // With tips off, check takes the trigger to state 1 and fire to state 2, and the screen
        // stays 4; with tips on, the same fire switches to screen 40 and advances lineIndex to the
        // second line.
        page.check();
        assertEquals(1, page.state);
        page.fire();
        assertEquals(2, page.state);
        assertEquals(4, screen());
        GameMidlet.tipsEnabled = true;
        page.fire();
        assertEquals(40, screen());
        assertEquals(1, GameMidlet.lineIndex);
        Trigger lock = new Trigger();
        lock.id = Trigger.CAMERA_LOCK;
        lock.fire();
        assertTrue(GameMidlet.cameraLocked);
        Trigger script = new Trigger();
        script.id = Trigger.WALK_RIGHT;
        script.fire();
        assertEquals(514, Player.input);
    }

    @Test
    public void theTenthLevelEndsInVictoryAndTheSecretLevelLeadsToTheOneAfterItsEntry() throws Exception {
        // Index 9 is the tenth level: nextLevel shows screen -3 and keeps the index.
        GameMidlet.levelIndex = 9;
        GameMidlet.nextLevel();
        assertEquals(-3, screen());
        assertEquals(9, GameMidlet.levelIndex);
        // Index -1 is the secret level, after which play goes on at startLevel + 1, here 4.
        GameMidlet.levelIndex = -1;
        GameMidlet.startLevel = 3;
        GameMidlet.nextLevel();
        assertEquals(4, GameMidlet.levelIndex);
        assertEquals(4, screen());
    }

    @Test
    public void touchesInPlayAreReadAroundThePlayer() throws Exception {
        set(GameMidlet.class, "screenId", 4);
        set(GameMidlet.class, "softKeyOffset", 0);
        set(GameMidlet.class, "leftSoftText", null);
        set(GameMidlet.class, "rightSoftText", null);
        GameMidlet.graphics = Image.createImage(176, 220).getGraphics();
        GameMidlet.scrollX = 0;
        GameMidlet.scrollY = 0;
        Player.weapon = 0;
        Player.ammo[0] = 5;
        // The player spans x 80 to 93 and y 100 to 129. The grid touches left of, over and right
        // of the player at heights above (90), within (110) and below (150) it, plus two corner
        // points, and each row gives the flags expected.
        Player.playerBounds.set(80, 100, 13, 29);
        int[][] touches = {
            {60, 90, 64}, {85, 90, 4}, {120, 90, 128},
            {60, 110, 1}, {85, 110, 16}, {120, 110, 2},
            {60, 150, 1}, {85, 150, 8}, {120, 150, 2},
            {2, 218, 256}, {20, 6, 32}};
        for (int[] touch : touches) {
            GameMidlet.inputFlags = 0;
            GameMidlet.handlePointer(touch[0], touch[1]);
            assertEquals(touch[0] + "," + touch[1], touch[2], GameMidlet.inputFlags);
        }
    }
}
