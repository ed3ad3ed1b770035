package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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
        call("readText", (Object) null);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method method : GameMidlet.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void textTableEntriesSettingsAndMissingKeys() throws Exception {
        assertEquals("Exit", call("getText", "EXT"));
        assertTrue(((String) call("getText", "__STORY")).startsWith("The story."));
        assertEquals("-=NOPE=-", call("getText", "NOPE"));
        // "_" settings fall back to the plain key and are read once
        assertEquals(16777215, GameMidlet.getIntValue("_DFT", 0));
        assertEquals(7, GameMidlet.getIntValue("_DFT", 7));
        assertEquals(9, GameMidlet.getIntValue("EXT", 9));
        assertTrue(GameMidlet.getBoolValue("_WAP", false));
        assertFalse(GameMidlet.getBoolValue("_WAP", false));
        assertTrue(GameMidlet.getBoolValue("_NONE", true));
    }

    @Test
    public void splitTextKeepsEmptyParts() {
        assertArrayEquals(new String[] {"a", "b", ""}, GameMidlet.splitText("a|b|", false, "|"));
        assertArrayEquals(new String[] {"ab"}, GameMidlet.splitText("ab", false, "|"));
        assertEquals(2, GameMidlet.splitText("__L0", true, "\n###\n").length);
    }

    @Test
    public void setTextWrapsAtSpacesBreaksLinesAndHyphenatesLongWords() throws Exception {
        GameCanvas.width = 176;
        set(GameMidlet.class, "useSystemFont", true);
        call("setText", "one two three four five six seven eight nine ten\nend", 3, 0, false);
        String[] lines = (String[]) get(GameMidlet.class, "wrappedLines");
        assertTrue(lines.length > 2);
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(Font.getDefaultFont().stringWidth(lines[i]) <= 170);
            words.append(lines[i].trim()).append(i < lines.length - 1 ? " " : "");
        }
        assertEquals("one two three four five six seven eight nine ten end", words.toString());
        assertEquals("end", lines[lines.length - 1]);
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
        javax.microedition.rms.RecordStore.openRecordStore("c", true).addRecord(new byte[10], 0, 10);
        call("saveProgress");
        assertArrayEquals(new byte[] {13, 9, 4, 3, 2, 1, 44, 1, 0, 0}, settings());
    }

    @Test
    public void packImagesLoadInOrderAndMoveTheBar() throws Exception {
        Image[] images = PackLoader.loadPack("m2.pack", 40);
        assertEquals(6, images.length);
        assertEquals(12, images[2].getWidth());
        assertEquals(8, images[3].getWidth());
        assertEquals(40, GameMidlet.currentTarget);
    }
}
