package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * Music and effects by slot, and vibration
 */
final class Sound {

    static boolean hasSound;
    static boolean hasVibra;
    static boolean soundOn;
    static boolean vibraOn;

    /**
     * Content type of the sound resources, from the text table's SP entry
     */
    private static String contentType = "audio/midi";
    private static javax.microedition.media.Player[] players = new javax.microedition.media.Player[0];

    /**
     * Sound is there when the device lists the content type spec; a device that lists no types at
     * all has sound when it made a player for the sounds loaded before. Vibration is there when
     * the device answers the vibrator.
     */
    static final void init(String spec) {
        contentType = spec;
        String[] types = Manager.getSupportedContentTypes(null);
        // isLoaded(0) sees only players made before this call; with none loaded it is false.
        hasSound = types.length == 0 && isLoaded(0);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(spec)) {
                hasSound = true;
            }
        }
        // vibrate(0) starts no vibration; its result tells whether the device has a vibrator.
        hasVibra = Display.getDisplay(GameMidlet.instance).vibrate(0);
    }

    /**
     * Closes the previous players and fills slots 0 to names.length - 1 from the resources
     */
    static final void load(String[] names) {
        // The old players are closed before the array is replaced, so their resources are let go.
        closeAll();
        players = new javax.microedition.media.Player[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                InputStream stream = GameMidlet.openResource(names[i]);
                players[i] = Manager.createPlayer(stream, contentType);
                players[i].realize();
            } catch (Exception e) {
                // No sound device, or no such resource: the slot stays silent
                players[i] = null;
            }
        }
    }

    /**
     * Plays a slot while sound is on; music stops the others first
     */
    static final void play(int slot, boolean loop, boolean music) {
        // A slot past the array, or one whose load failed, plays nothing.
        if (!soundOn || slot >= players.length || players[slot] == null) {
            return;
        }
        if (music) {
            // This also stops the slot about to play; it is restarted below.
            stopAll();
        }
        // Media errors are dropped, so a failing sound does not stop the game.
        try {
            // Stop and rewind so a replay starts from the beginning; -1 loops without end.
            players[slot].stop();
            players[slot].setMediaTime(0);
            players[slot].setLoopCount(loop ? -1 : 1);
            players[slot].start();
        } catch (Exception e) {
        }
    }

    static final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closes every player
     */
    static final void closeAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }
        // After this, play and isLoaded see no slots until the next load.
        players = new javax.microedition.media.Player[0];
    }

    /**
     * Does the slot hold a sound?
     */
    static final boolean isLoaded(int slot) {
        // A slot past the array reads as not loaded rather than throwing.
        return slot < players.length && players[slot] != null;
    }

    /**
     * Vibrates for ms while vibration is on
     */
    static final void vibrate(int ms) {
        if (vibraOn && hasVibra) {
            Display.getDisplay(GameMidlet.instance).vibrate(ms);
        }
    }
}
