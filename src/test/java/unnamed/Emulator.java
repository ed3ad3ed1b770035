package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import adserver.AdServer;

/**
 * Hosts GameMidlet in MicroEmulator's JUnit context, with the JAD's properties and the ad-server
 * stand-in on the JAD's port, and drives it as a player would: keys and taps in, screens and game
 * state read back. One MIDlet a JVM.
 */
class Emulator {

    /**
     * Loaded from game.jad by host; the port in the first URL is rewritten there.
     */
    static final Properties properties = new Properties();
    static GameMidlet midlet;
    static AdServer server;
    /** URLs handed to the device */
    static final java.util.List<String> requests = new java.util.ArrayList<String>();
    static DisplayComponent display;

    /** Sets up the host and the server, with the MIDlet not yet started */
    static void host(File answers) throws Exception {
        // game.jad is read from the working directory.
        InputStream in = new FileInputStream("game.jad");
        properties.load(in);
        in.close();
        if (answers != null) {
            // the shipped answers name port 8765; the tests' server takes a free port
            java.net.ServerSocket free = new java.net.ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            File folder = java.nio.file.Files.createTempDirectory("answers").toFile();
            for (File file : answers.listFiles()) {
                byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
                // ISO-8859-1 maps each byte to one char and back, so binary answers such as images
                // pass through the replace unchanged.
                String text = new String(bytes, "ISO-8859-1").replace(":8765/", ":" + port + "/");
                java.nio.file.Files.write(new File(folder, file.getName()).toPath(), text.getBytes("ISO-8859-1"));
            }
            // The MIDlet's first URL gets the same port, so it calls the tests' server.
            properties.setProperty("IA-X-firstURL", properties.getProperty("IA-X-firstURL").replace(":8765/", ":" + port + "/"));
            // The server serves the rewritten copy; the folder passed in is left as it was.
            server = new AdServer(port, folder);
        }
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return getClass().getResourceAsStream(name);
            }

            // Records the URL; false tells the MIDlet it need not exit first.
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        Common common = new Common(context) {
            // The MIDlet sees these properties, the rewritten first URL included.
            public String getAppProperty(String key) {
                return properties.getProperty(key);
            }
        };
        display = context.getDisplayComponent();
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        common.setDevice(device);
        // Record stores live in memory, so each JVM starts with none and they last across the
        // tests of a class.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** Hosts and starts the MIDlet with the shipped answers, and waits for the main menu */
    static void start() throws Exception {
        host(new File("stubs/adserver/answers"));
        launch();
        waitFor(32);
    }

    static void launch() throws Exception {
        midlet = new GameMidlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
    }

    // ---- reading private state

    static Object get(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Static fields only: the target is null.
            return field.get(null);
        } catch (Exception e) {
            // Wrapped so that callers need not declare reflection exceptions.
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of any access by name and number of arguments; target null for static ones */
    static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : type.getDeclaredMethods()) {
            // The first method with that name and argument count wins; overloads with the same
            // count are not told apart.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                // Exceptions thrown by the method arrive wrapped in InvocationTargetException.
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int screen() {
        return (Integer) get(GameMidlet.class, "screenId");
    }

    static int menuSel() {
        return (Integer) get(GameMidlet.class, "menuSel");
    }

    static String[] menuItems() {
        return (String[]) get(GameMidlet.class, "menuItems");
    }

    static GameCanvas canvas() {
        return (GameCanvas) get(GameMidlet.class, "canvas");
    }

    static boolean current() {
        return Display.getDisplay(midlet).getCurrent() == canvas();
    }

    /** A pixel of the screen as last painted, 0xRRGGBB */
    static int pixel(int x, int y) {
        java.awt.image.BufferedImage image = (java.awt.image.BufferedImage)
                ((org.microemu.device.j2se.J2SEMutableImage) display.getDisplayImage()).getImage();
        // Alpha is masked off.
        return image.getRGB(x, y) & 0xffffff;
    }

    // ---- waiting

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) throws InterruptedException {
        // Waits up to 20 seconds, checking every 10 ms; the timeout message names the current
        // screen.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            Thread.sleep(10);
        }
    }

    static void waitFor(final int screen) throws InterruptedException {
        waitUntil("screen " + screen, new Condition() {
            public boolean holds() {
                return screen() == screen;
            }
        });
    }

    /** Waits for n turns of the game loop */
    static void ticks(int n) throws InterruptedException {
        // Each turn is taken as frameDelay plus 5 ms. E.g. frameDelay 50 and n 2 sleep 110 ms.
        Thread.sleep(n * (GameMidlet.frameDelay + 5));
    }

    // ---- input

    /** A key pressed and let go, as on a phone */
    static void press(int keyCode) throws InterruptedException {
        canvas().keyPressed(keyCode);
        // Two turns let a frame see the press before the release is queued; two more let
        // renderFrame clear it.
        ticks(2);
        canvas().keyReleased(keyCode);
        ticks(2);
    }

    /** A key held for n turns of the loop */
    static void hold(int keyCode, int n) throws InterruptedException {
        canvas().keyPressed(keyCode);
        ticks(n);
        canvas().keyReleased(keyCode);
        // One turn lets a frame run and clear the released bit.
        ticks(1);
    }

    static void tap(int x, int y) throws InterruptedException {
        // The tap sets whatever bits handlePointer sets.
        canvas().pointerPressed(x, y);
        ticks(2);
        canvas().pointerReleased(x, y);
        ticks(2);
    }

    /**
     * -1 to -5 are not in keyBit's own table, so they reach it through getGameAction. -6 and -7
     * are its soft keys. The char codes equal KEY_NUM1, KEY_NUM3 and KEY_NUM0.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, LEFT_UP = '1', RIGHT_UP = '3', NEXT_WEAPON = '0';

    /** Moves the main menu's selection to the entry with that text and selects it */
    static void choose(String entry) throws InterruptedException {
        // Matches by prefix and takes at most 10 steps down; if nothing matches, whatever is
        // selected then is chosen.
        for (int i = 0; i < 10 && !menuItems()[menuSel()].startsWith(entry); i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** The flags of the settings record of store c */
    static byte[] settings() throws Exception {
        // Opening with false throws when the store does not exist.
        RecordStore store = RecordStore.openRecordStore("c", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
