package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads an image pack: a short count, then for each image a short length and its PNG bytes
 */
final class PackLoader {

    /**
     * The images of one pack resource, in order. The loading bar moves from where it stands to
     * progress percent as they load.
     */
    static final Image[] loadPack(String name, int progress) throws Exception {
        DataInputStream stream = GameMidlet.openResource(name);
        try {
            int start = GameMidlet.currentTarget;
            // Counts and lengths are signed shorts, so each is at most 32767.
            Image[] images = new Image[stream.readShort()];
            for (int i = 0; i < images.length; i++) {
                byte[] bytes = new byte[stream.readShort()];
                stream.readFully(bytes);
                images[i] = Image.createImage(bytes, 0, bytes.length);
                // Integer steps from start that end exactly at progress. E.g. start 20, progress
                // 60, 4 images: 30, 40, 50, 60.
                int shown = start + (progress - start) * (i + 1) / images.length;
                // Steps that round to the current value are skipped.
                if (shown != GameMidlet.currentTarget) {
                    GameMidlet.setProgress(shown);
                }
            }
            return images;
        } finally {
            stream.close();
        }
    }
}
