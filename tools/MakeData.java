import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into a folder (src/main/resources): the text table r.dat, the
 * menu images, the image and animation packs, the levels and the sounds. Art is flat-colour
 * placeholders and sound is silent MIDI.
 *
 * Run from the project folder: java tools/MakeData.java src/main/resources
 */
public class MakeData {

    static File out;

    public static void main(String[] args) throws IOException {
        // Every file is written relative to this folder, so it must be set before any of the steps
        // below.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        // mkdirs creates any missing parent folders. Its result is ignored, so a failure shows up
        // only when the first file open fails.
        out.mkdirs();
        texts();
        menuImages();
        packs();
        animations();
        levels();
        sounds();
    }

    // ---- texts: writeUTF records "KEY: value", read by GameMidlet.readText

    static void texts() throws IOException {
        // Each key and value are joined as "KEY: value", so a key must not contain ": ".
        String[][] table = {
            {"OPEN", "Open the web page?"}, {"NO", "No"}, {"YES", "Yes"}, {"SURE", "Exit the game?"},
            {"CONT", "Continue"}, {"NEW", "New game"}, {"OPT", "Options"}, {"HLP", "Help"},
            {"ABT", "About"}, {"SITE", "Our site"}, {"MORE", "More games"}, {"EXT", "Exit"},
            {"OK", "OK"}, {"SND", "Sound"}, {"ON", "on"}, {"OFF", "off"}, {"VBR", "Vibration"},
            {"TPS", "Tips"}, {"BACK", "Back"}, {"MMENU", "Main menu"}, {"CLS", "Close"},
            {"VIC", "Victory!"}, {"GOVER", "Game over"}, {"PDOWN", "More"},
            {"LODLEV", "Loading level"}, {"LODSECLEV", "Loading secret level"}, {"VER", "Version"},
            {"EMAIL", "games@localhost"}, {"URLI", "http://localhost/more-games"},
            {"URLG", "http://localhost/site"}, {"SP", "audio/midi"},
            {"_WAP", "1"}, {"_DFVAL", "1"}, {"_DFT", "16777215"}, {"_DFF", "0"},
            {"__STORY", "The story. A soldier walks east through ten levels of the enemy's land, "
                + "past mines, flyers, soldiers and shooters, to the machine that guards the last one.\n"
                + "Keys: 4 and 6 walk, 2 jumps, 1 and 3 jump to the side, 8 crouches, 5 fires, "
                + "0 takes the next weapon. The left soft key pauses.\n"
                + "Pick-ups: the green box is health, the others are ammunition for the pistol, "
                + "the machine gun, the rocket launcher and the grenades.\n"
                + "Barrels explode when shot, and their blast sets off the barrels beside them.\n"
                + "Walk close to an enemy and fire to hit it with the knife.\n"
                + "The end of the story."},
            {"__L0", "Tip: walk right to the end of the level.\n###\nTip: jump with 2."},
            {"__L1", "Tip: the box on the left is health."},
            {"__L2", "Tip: soldiers shoot when you are in front of them."},
            {"__L3", "Tip: the platform carries you up."},
            {"__L4", "Tip: shoot the barrels."},
            {"__L5", "Tip: the hatch lets the enemies down."},
            {"__L6", "Tip: the camera stays until the guard is dead."},
            {"__L7", "Tip: the player walks on his own for a while."},
            {"__L8", "Tip: the flyers dive."},
            {"__L9", "Tip: the machine is at the end."},
            {"__L-1", "The secret level."},
            {"__L10", "The machine is destroyed.\n###\nThe soldier goes home.\n###\nThe end."},
        };
        // The file holds no record count and ends after the last record.
        DataOutputStream data = new DataOutputStream(new FileOutputStream(new File(out, "r.dat")));
        for (String[] entry : table) {
            // writeUTF fails with UTFDataFormatException if a record encodes to more than 65535
            // bytes.
            data.writeUTF(entry[0] + ": " + entry[1]);
        }
        data.close();
    }

    // ---- images

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // a one-pixel darker border shows the placeholder's size
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                // darker() scales each channel by a factor below one, so a black placeholder has
                // no visible border.
                image.setRGB(x, y, edge ? new Color(rgb).darker().getRGB() : rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PNG is built in memory so that pack() can write its length before its bytes.
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte[] bytes) throws IOException {
        OutputStream file = new FileOutputStream(new File(out, name));
        file.write(bytes);
        file.close();
    }

    static void menuImages() throws IOException {
        write("back.png", png(176, 120, 0x334455));
        write("title.png", png(140, 40, 0xaa3322));
        write("gov.png", png(40, 60, 0x556633));
        write("brain.png", png(40, 60, 0x665533));
        write("copy.png", png(60, 14, 0x888888));
    }

    /** A pack: a short count, then per image a short length and the PNG bytes. */
    static void pack(String name, int[][] images) throws IOException {
        DataOutputStream data = new DataOutputStream(new FileOutputStream(new File(out, name)));
        // The count and each length are written as 16 bits. An image of more than 65535 bytes
        // would not fit its length field.
        data.writeShort(images.length);
        for (int[] image : images) {
            byte[] bytes = png(image[0], image[1], image[2]);
            // The length comes before the PNG bytes, which lets the images be read one after
            // another.
            data.writeShort(bytes.length);
            data.write(bytes);
        }
        data.close();
    }

    // sprites.pack indexes, used by ani.pack
    static final int PLAYER = 0, PLAYER_MIRROR = 1, SOLDIER = 2, FLYER = 3, MINE = 4, SHOOTER16 = 5,
        SHOOTER17 = 6, BOSS = 7, BOSS_BACK = 8, BULLET = 9, ROCKET = 10, SMOKE_SMALL = 11,
        SMOKE_LARGE = 12, GLINT = 13, ICON = 14, LASER = 15, FLASH = 16, PLATE = 17;

    static void packs() throws IOException {
        // The order of these entries must follow the index constants above, since ani.pack refers
        // to images by position.
        pack("sprites.pack", new int[][] {
            {19, 29, 0x2255cc}, {19, 29, 0x113388}, {29, 31, 0xcc2222}, {32, 20, 0xdd8800},
            {9, 9, 0x444444}, {17, 24, 0x8822aa}, {26, 26, 0xcc22cc}, {46, 75, 0x882222},
            {46, 75, 0x553333}, {6, 2, 0xffff00}, {10, 4, 0xffffff}, {16, 16, 0xffaa00},
            {40, 48, 0xff6600}, {12, 12, 0x22ff22}, {12, 10, 0xbbbbbb}, {6, 10, 0x00ffff},
            {6, 6, 0xffff88}, {12, 12, 0x999999}});
        // level images: [0] [1] crates, [2] shrinking block, [3] ground, [4] hatch, [5] mover and
        // the kind 16 stand, [6] hazard, [7] kind 16, [8] [9] waves, [10] background tile
        int[][] level = {
            {32, 32, 0x996633}, {32, 32, 0x886622}, {32, 34, 0x777777}, {16, 16, 0x665544},
            {32, 40, 0x445566}, {48, 8, 0x999999}, {32, 8, 0xff2200}, {60, 64, 0x556655},
            {38, 12, 0x99bbff}, {38, 12, 0x88aaee}, {64, 64, 0x223344}};
        // m0 and m1 are written from the same image list, so their contents match.
        pack("m0.pack", level);
        pack("m1.pack", level);
        // [0] [1] signs, [2] pick-up box, [3] post, [4] [5] barrels
        pack("m2.pack", new int[][] {
            {16, 16, 0x336699}, {16, 16, 0x339966}, {12, 12, 0x22aa22}, {8, 32, 0x777755},
            {16, 20, 0xaa4400}, {16, 20, 0x884400}});
    }

    // ---- animations: ani.pack, 22 sets read by GameMidlet.run

    static DataOutputStream ani;

    /** A set of animations, all frames of each showing one image (-1: empty frames). */
    static void set(int[] frameCounts, int image, int mirror, int offsetY) throws IOException {
        ani.write(frameCounts.length);
        for (int frames : frameCounts) {
            // Bit 7 of the count flags a mirrored set, so a count must stay below 128. When the
            // flag is set, each frame entry is followed by its mirror entry, which doubles the
            // entries written.
            ani.write(frames + (mirror >= 0 ? 128 : 0));
            for (int k = 0; k < frames; k++) {
                frame(image, offsetY);
                if (mirror >= 0) {
                    frame(mirror, offsetY);
                }
            }
        }
    }

    static void frame(int image, int offsetY) throws IOException {
        frame(image, 0, offsetY);
    }

    static void frame(int image, int offsetX, int offsetY) throws IOException {
        if (image < 0) {
            // 3000 marks an empty frame, and no offset bytes follow it.
            ani.writeShort(3000);
            return;
        }
        ani.writeShort(image);
        // write keeps only the low 8 bits, so an offset of -8 is stored as 0xF8.
        ani.write(offsetX);
        ani.write(offsetY);
    }

    static int[] counts(int n, int frames) {
        int[] counts = new int[n];
        java.util.Arrays.fill(counts, frames);
        return counts;
    }

    /**
     * The 22 sets are written in a fixed order, and each set's position is what identifies it.
     * Inserting or removing one shifts every set after it.
     */
    static void animations() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ani = new DataOutputStream(bytes);
        // player states: stand, walk, crouch, shot, burst, throw, knife, jump arc, hit, death
        int[] player = {2, 2, 3, 4, 10, 4, 3, 12, 3, 4};
        set(player, PLAYER, PLAYER_MIRROR, 0);                       // 0 Player.states
        set(new int[] {4, 4, 6, 4, 3, 4}, SOLDIER, -1, 0);           // 1 anim2Set
        set(counts(6, 4), -1, -1, 0);                                // 2 shadow2Set
        set(counts(2, 4), FLYER, -1, 0);                             // 3 anim1Set
        set(counts(2, 4), -1, -1, 0);                                // 4 shadow1Set
        set(new int[] {4, 4, 4, 4, 3, 4, 12, 12, 12, 12, 6}, SHOOTER16, -1, 0); // 5 anim16Set
        set(counts(11, 4), -1, -1, 0);                               // 6 shadow16Set
        set(new int[] {2}, MINE, -1, 0);                             // 7 anim0Set
        set(new int[] {4, 4, 4, 4, 3, 4, 6}, SHOOTER17, -1, 0);      // 8 anim17Set
        set(counts(7, 4), -1, -1, 0);                                // 9 shadow17Set
        set(player, -1, -1, 0);                                      // 10 Player.shadows
        // The boss and the sets below are built by hand because their frames differ within one
        // animation, or carry offsets that set() cannot give. None of them sets bit 7 in a count,
        // so none has mirror entries.
        ani.write(2);                                                // 11 bossSet
        ani.write(2);
        frame(BOSS_BACK, 0);
        frame(BOSS_BACK, 0);
        ani.write(2);
        frame(BOSS, 0);
        frame(BOSS, 0);
        // Four item animations: two single empty frames, then a glint followed by three empty
        // frames, then four icon frames.
        ani.write(4);                                                // 12 itemAnims
        ani.write(1);
        frame(-1, 0);
        ani.write(1);
        frame(-1, 0);
        ani.write(4);
        for (int k = 0; k < 4; k++) {
            frame(k == 0 ? GLINT : -1, 0);
        }
        ani.write(4);
        for (int k = 0; k < 4; k++) {
            frame(ICON, 0);
        }
        set(new int[] {3, 3, 3}, FLASH, -1, 0);                      // 13 flashAnims
        ani.write(2);                                                // 14 animations
        ani.write(1);
        frame(BULLET, 0);
        ani.write(1);
        frame(ROCKET, 0);
        set(new int[] {1}, -1, -1, 0);                               // 15 shadowAnimations
        set(new int[] {3, 3}, FLASH, -1, 0);                         // 16 hitAnims
        set(new int[] {2}, FLASH, -1, 0);                            // 17 fireAnims
        // The small and large smoke use different offsets, which are applied to every frame.
        ani.write(2);                                                // 18 smokeAnims
        ani.write(4);
        for (int k = 0; k < 4; k++) {
            frame(SMOKE_SMALL, -8, -8);
        }
        ani.write(4);
        for (int k = 0; k < 4; k++) {
            frame(SMOKE_LARGE, -12, 0);
        }
        set(new int[] {6}, LASER, -1, 0);                            // 19 laserAnims
        // The first animation shows the plate for two frames and is empty for two. The second
        // shows the laser for all four.
        ani.write(2);                                                // 20 animSetT
        ani.write(4);
        for (int k = 0; k < 4; k++) {
            frame(k < 2 ? PLATE : -1, 0);
        }
        ani.write(4);
        for (int k = 0; k < 4; k++) {
            frame(LASER, 0);
        }
        set(new int[] {2}, FLASH, -1, 0);                            // 21 effects
        // Nothing is written to disk until the whole set list is complete.
        ani.close();
        write("ani.pack", bytes.toByteArray());
    }

    // ---- levels: the format of GameMidlet.loadLevel and readVarInt

    /** readVarInt's encoding: bit 7 of the value is the sign, 7-bit groups low first. */
    static void varInt(OutputStream stream, int v) throws IOException {
        // Negative values store -v - 1, so -1 becomes magnitude 0 with the sign bit, and no value
        // has two encodings.
        int magnitude = v < 0 ? -v - 1 : v;
        // The sign goes into bit 7, with the magnitude's low 7 bits below it and the rest above.
        // For example, 200 gives 1 << 8 | 72 = 328, and -200 gives magnitude 199, which becomes
        // 256 | 128 | 71 = 455.
        int value = ((magnitude >> 7) << 8) | (v < 0 ? 128 : 0) | (magnitude & 127);
        do {
            int group = value & 127;
            value >>>= 7;
            // Every byte but the last has bit 7 set to show that more follow. So 5 is the single
            // byte 0x05, -1 is 0x80 0x01, and 328 is 0xC8 0x02.
            stream.write(value != 0 ? group | 128 : group);
        } while (value != 0);
    }

    /**
     * Holds one level until write() encodes it in the loader's order. The builder methods return
     * this so calls can chain.
     */
    static class Level {
        final String name;
        final boolean wavy;
        final int waterLine, width, height;
        int playerX, playerY;
        final List<int[]> sprites = new ArrayList<int[]>();
        final List<int[]> actors = new ArrayList<int[]>();

        Level(String name, boolean wavy, int waterLine, int width, int height) {
            this.name = name;
            this.wavy = wavy;
            this.waterLine = waterLine;
            this.width = width;
            this.height = height;
        }

        /** kind, depth, x, y, width, height, then the state values */
        Level sprite(int... values) {
            sprites.add(values);
            return this;
        }

        Level trigger(int x, int y, int w, int h, int id) {
            // A trigger is a sprite of kind 1024 at depth 0, with its id as the only state value.
            return sprite(1024, 0, x, y, w, h, id);
        }

        Level spawn(int x, int y) {
            playerX = x;
            playerY = y;
            return this;
        }

        /** type, id, x, y, then 0, 1 or 2 range ends */
        Level actor(int... values) {
            actors.add(values);
            return this;
        }

        void write() throws IOException {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            // A value of 0 marks a wavy level and 1 a flat one.
            s.write(wavy ? 0 : 1);
            varInt(s, waterLine);
            // A fixed zero byte sits between the water line and the width.
            s.write(0);
            varInt(s, width);
            varInt(s, height);
            varInt(s, sprites.size());
            for (int[] sprite : sprites) {
                for (int i = 0; i < 6; i++) {
                    varInt(s, sprite[i]);
                }
                // The number of state values is stored in one byte, so a sprite can have at most
                // 255 of them beyond its first six fields.
                s.write(sprite.length - 6);
                for (int i = 6; i < sprite.length; i++) {
                    varInt(s, sprite[i]);
                }
            }
            varInt(s, playerX);
            varInt(s, playerY);
            varInt(s, actors.size());
            for (int[] actor : actors) {
                // The actor type is a single raw byte, so it must fit in 0 to 255. The id, x and y
                // that follow are varInts.
                s.write(actor[0]);
                for (int i = 1; i < 4; i++) {
                    varInt(s, actor[i]);
                }
                // This count of range ends is also one byte long.
                s.write(actor.length - 4);
                for (int i = 4; i < actor.length; i++) {
                    varInt(s, actor[i]);
                }
            }
            MakeData.write(name, s.toByteArray());
        }
    }

    // Trigger ids, as in unnamed.Trigger
    static final int END_LEVEL = 0, CAMERA_LOCK = 100, SECRET_LEVEL = 101, WALK_RIGHT = 514,
        SCRIPT_END = 1536;
    // Sprite kinds
    static final int GROUND = 1, ONE_WAY = 64 | 1, FOREGROUND = 128 | 1, PICKUP_HEALTH = 8,
        BARREL = 13, BARREL2 = 14, STAND = 16, SHRINKING = 18, LIFT = 96, SLIDER = 97, HAZARD = 162,
        HATCH = 273, CRATE = 0x200 | 22, CRATE2 = 534, LIFT_POST = 4;

    /** Floor 0 to width at y 180 (its top edge is at 184), spawn on it, exit at the right end */
    static Level plain(String name, int width) {
        // The ground fills y 180 to 220, which is the full level height. The exit trigger covers
        // the whole height of the last 30 pixels.
        return new Level(name, false, 0, width, 220)
            .sprite(GROUND, 0, 0, 180, width, 40)
            .spawn(20, 155)
            .trigger(width - 30, 0, 30, 220, END_LEVEL);
    }

    static void levels() throws IOException {
        // 0: moving. A ceiling, a one-way block that carries the player up onto it, a step to jump
        // onto, a foreground block
        plain("l0.dat", 700)
            .trigger(60, 0, 10, 220, 1)
            .sprite(GROUND, 0, 120, 124, 48, 16)
            .sprite(ONE_WAY, 0, 250, 156, 48, 32)
            .sprite(GROUND, 0, 420, 156, 64, 28)
            .sprite(FOREGROUND, 0, 560, 150, 32, 34)
            .write();
        // 1: weapons and pick-ups. Ammo, a mine, health, a soldier, a shooter on a ledge
        plain("l1.dat", 900)
            .sprite(9, 0, 100, 172, 12, 12).sprite(10, 0, 115, 172, 12, 12)
            .sprite(11, 0, 130, 172, 12, 12).sprite(12, 0, 145, 172, 12, 12)
            .sprite(PICKUP_HEALTH, 0, 230, 172, 12, 12).sprite(PICKUP_HEALTH, 0, 260, 172, 12, 12)
            .actor(0, 1, 190, 175)
            .actor(2, 2, 400, 153, 370, 460)
            .sprite(GROUND, 0, 590, 146, 40, 38)
            .actor(17, 3, 600, 124)
            .write();
        // 2: enemies. A soldier, the two shooters, one of them only turning; a hazard
        plain("l2.dat", 900)
            .spawn(300, 155)
            .actor(2, 1, 200, 153, 150, 250)
            .actor(16, 2, 380, 160, 370, 430)
            .actor(17, 3, 470, 158, 440)
            .sprite(HAZARD, 0, 320, 176, 32, 8)
            .write();
        // 3: level objects. A lift, a slider, a shrinking block, a hazard
        plain("l3.dat", 900)
            .sprite(LIFT, 0, 200, 152, 48, 48, 100, 152)
            .sprite(SLIDER, 0, 400, 156, 48, 32, 500, 400)
            .sprite(SHRINKING, 0, 600, 150, 32, 34, 0, 2, 14)
            .sprite(HAZARD, 0, 700, 176, 32, 8)
            .write();
        // 4: explosions. Two barrels side by side, a destructible crate and barrel, a soldier
        // beside them, the kind 16 stand and the kind 4 tile
        plain("l4.dat", 900)
            .sprite(BARREL, 0, 300, 160, 16, 24).sprite(BARREL2, 0, 325, 160, 16, 24)
            .sprite(CRATE2, 0, 345, 152, 32, 32, 100)
            .sprite(0x200 | BARREL, 0, 420, 160, 16, 24, 50)
            .sprite(STAND, 0, 560, 120, 60, 64)
            .sprite(LIFT_POST, 0, 680, 168, 16, 16)
            .actor(2, 1, 340, 153)
            .write();
        // 5: the hatch lets two soldiers down
        plain("l5.dat", 900)
            .sprite(HATCH, 5, 300, 136, 32, 40, 0, 11, 12)
            .actor(2, 11, 300, 123)
            .actor(2, 12, 300, 123)
            .write();
        // 6: the camera locks until the guard, actor 999, dies
        plain("l6.dat", 900)
            .trigger(250, 0, 10, 220, CAMERA_LOCK)
            .actor(2, 999, 320, 153)
            .write();
        // 7: scripted input walks the player, then the secret level
        plain("l7.dat", 900)
            .trigger(100, 0, 10, 220, WALK_RIGHT)
            .trigger(300, 0, 10, 220, SCRIPT_END)
            .trigger(500, 0, 10, 220, SECRET_LEVEL)
            .write();
        // 8: flyers over water; one of them parked
        new Level("l8.dat", true, 200, 900, 220)
            .sprite(GROUND, 0, 0, 180, 900, 40)
            .spawn(20, 155)
            .trigger(870, 0, 30, 220, END_LEVEL)
            .actor(1, 1, 300, 140, 250, 400)
            .actor(1, 2, 600, 40, 9999)
            .write();
        // 9: the boss, and the ammo and health for the fight between the player (at 30, the
        // checkpoint) and the boss (at 146)
        plain("l9.dat", 900)
            .spawn(60, 155)
            .sprite(9, 0, 55, 172, 12, 12).sprite(10, 0, 67, 172, 12, 12)
            .sprite(11, 0, 79, 172, 12, 12).sprite(12, 0, 91, 172, 12, 12)
            .sprite(PICKUP_HEALTH, 0, 103, 172, 12, 12).sprite(PICKUP_HEALTH, 0, 115, 172, 12, 12)
            .actor(20, 1, 0, 100)
            .write();
        plain("l-1.dat", 400).write();
    }

    // ---- sounds: silent MIDI files, named as GameMidlet's Sound.load lists them

    static void sounds() throws IOException {
        // This is a format 0 MIDI file with one track and 96 ticks per quarter note. Its four-byte
        // track holds only an end-of-track event at delta 0, so nothing plays.
        byte[] midi = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
        String[] names = {"intro", "gameover", "win", "end", "boom", "hitenemy", "hitobject",
            "shootbullet", "shootrocket", "zoom", "laser", "bonus"};
        for (String name : names) {
            // Every sound file gets the same bytes, with no file extension added to the name.
            write(name, midi);
        }
    }
}
