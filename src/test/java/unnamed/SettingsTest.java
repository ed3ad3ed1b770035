/*
 * Checks what happens across a whole run that starts from a settings record stored before launch.
 * The tests share one running MIDlet, so their order is fixed by name: a reads the options, b
 * continues, and c exits. Tests a and b each go back to the main menu (screen 32), so the next
 * test starts there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import InnerActiveSDK.IASDK;

/**
 * Settings and progress stored by an earlier run are read back at the start,
 * Continue loads the highest level reached, and Exit saves them and ends the MIDlet
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends Emulator {

    @BeforeClass
    public static void startUp() throws Exception {
        host(new File("stubs/adserver/answers"));
        // sound and tips on, level 4 reached, no checkpoint
        byte[] record = {5, 3, 0, 0, 0, 0, 0, 0, 0, 0};
        RecordStore store = RecordStore.openRecordStore("c", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        launch();
        waitFor(32);
    }

    @Test
    public void aStoredSettingsShowInTheOptions() throws Exception {
        choose("Options");
        waitFor(33);
        assertEquals("Sound: on", menuItems()[0]);
        assertEquals("Tips: on", menuItems()[1]);
        choose("Back");
        waitFor(32);
    }

    @Test
    public void bContinueLoadsTheHighestLevelReached() throws Exception {
        choose("Continue");
        waitFor(4);
        // levelIndex counts from 0, so the stored 3 loads the fourth level.
        assertEquals(3, GameMidlet.levelIndex);
        press(LEFT_SOFT);
        waitFor(34);
        choose("Main menu");
        waitFor(32);
    }

    @Test
    public void cExitAsksThenSavesAndEnds() throws Exception {
        choose("Exit");
        // Exit first opens confirmation screen -2. The left soft key goes back to the menu, and
        // the right soft key, on the second try, confirms.
        waitFor(-2);
        press(LEFT_SOFT);
        waitFor(32);
        choose("Exit");
        waitFor(-2);
        press(RIGHT_SOFT);
        // IASDK.exitApp sets a_14 to null, and the test waits for that before checking that the
        // saved record still holds 5 and 3.
        waitUntil("the end of the MIDlet", new Condition() {
            public boolean holds() {
                return IASDK.a_14 == null;
            }
        });
        assertFalse(GameMidlet.running);
        assertEquals(5, settings()[0]);
        assertEquals(3, settings()[1]);
        assertNull(IASDK.a_14);
    }
}
