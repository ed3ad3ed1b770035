/*
 * STAND-IN for the advertising SDK's main class. The SDK itself is not part of this project and is
 * not rebuilt: this plain class has only the members that CampaignWorker, ImageLoader and
 * GameMidlet use, so that the two worker classes run against the ad-server stand-in
 * (stubs/adserver). It shows no screens: what would be a screen is logged, and its form methods
 * only prepare what the worker reads back.
 */
package InnerActiveSDK;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.CampaignWorker;

public final class IASDK {

    private static IASDK instance;
    /**
     * The last stage reported through a(int)
     */
    private int stage;

    // The MIDlet, the worker, and the lock the worker waits on
    public static MIDlet a_8;
    public static CampaignWorker a_14;
    public static final Object a_10 = new Object();
    public static IASDK b_6;

    // Screens, images and media the worker keeps here
    public static Displayable a_7;
    public static Image a_9;
    public static byte[] a_11;
    public static byte[] b_8;
    public byte[] c_8;
    public Image b_12;

    // Commands and form fields the worker reads back
    public static Command a_16;
    public static Command b_9;
    public static Command c_6;
    public static TextField a_17;
    public static TextField b_10;
    public static TextField c_7;
    public static ChoiceGroup a_18;

    // Texts of the language file, and the page names and URL of the server
    public static String A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S;
    public static String b_2, c, d, e, f, g, h, i, j, k, l, m, v, x, y, z, a_3;
    public static String[] a_15;

    // Device, user and game values sent with the requests
    public static String n = "unnamed";
    public static String o = "";
    public static String p = "";
    public static String q = "176";
    public static String r = "208";
    public static String s = "j2me";
    public static String t = "";
    public static String u = "";
    public static String w = "-1";
    public static int e_3 = -1;
    public static int i_2 = 10240;
    public static int f_3, g_2, h_2;

    // Modes and counters: c_4 the run's mode (1 start, 3 status, 4 game over), b_3 0 for HTTP and
    // 1 for a socket, b_5 the worker's result
    public static int c_4;
    public static int b_3 = 0;
    public static int c_2 = 0;
    public static int a_5, l_3, m_3, n_3;
    public static byte b_5;
    public static boolean a_6, b_4, c_3, d_3, e_2, f_2, g_3, h_3, i_3, j_3, k_3, l_2, m_2, n_2, o_3, p_3,
            q_2, r_2, s_2, t_2, u_2, v_2;

    public static IASDK get_instance() {
        if (instance == null) {
            instance = new IASDK();
        }
        return instance;
    }

    /**
     * Starts the SDK: the campaign cycle (mode 1) runs before the game goes on
     */
    public static byte start(MIDlet midlet) {
        a_8 = midlet;
        n = midlet.getAppProperty("MIDlet-Name");
        a_14 = new CampaignWorker();
        return run(1);
    }

    /**
     * Progress report (mode 3)
     */
    public static byte updateStatus(int percent, int level, int score) {
        f_3 = percent;
        h_2 = level;
        g_2 = score;
        return run(3);
    }

    /**
     * A game ended (mode 4)
     */
    public static byte gameOver(int percent, int level, int score) {
        f_3 = percent;
        h_2 = level;
        g_2 = score;
        return run(4);
    }

    public static void exitApp() {
        a_14 = null;
    }

    private static byte run(int mode) {
        if (a_14 == null) {
            return 0;
        }
        c_4 = mode;
        m_2 = false;
        a_14.run();
        return b_5;
    }

    /**
     * The request URL: base?k=v&k=v, or base/k=v/k=v as a path
     */
    public static String a(String base, String[] keyValues, boolean path) {
        StringBuffer url = new StringBuffer(base);
        for (int index = 0; index + 1 < keyValues.length; index += 2) {
            if (path) {
                if (url.length() > 0) {
                    url.append('/');
                }
            } else if (index == 0) {
                if (!base.endsWith("?")) {
                    url.append('?');
                }
            } else {
                url.append('&');
            }
            url.append(keyValues[index]).append('=').append(keyValues[index + 1]);
        }
        return url.toString();
    }

    /**
     * Waits for a started ImageLoader to end; returns at once otherwise
     */
    public static void a(Object lock, long ms) {
        synchronized (lock) {
            long end = System.currentTimeMillis() + ms;
            while (!m_2 && CampaignWorker.imageLoaderStarted && (ms < 0 || System.currentTimeMillis() < end)) {
                try {
                    lock.wait(ms < 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    /**
     * Records the stage the worker reached and wakes whoever waits on the lock
     */
    public void a(int stage) {
        synchronized (a_10) {
            this.stage = stage;
            a_10.notifyAll();
        }
    }

    public Image a_2(byte[] bytes) {
        try {
            return Image.createImage(bytes, 0, bytes.length);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Shows the saved screen again
     */
    public void b() {
        if (a_7 != null) {
            Display.getDisplay(a_8).setCurrent(a_7);
        }
    }

    /**
     * The offering is over
     */
    public void c() {
        log("offering closed at stage " + stage);
    }

    /**
     * Saves the screen the SDK's own screen would replace
     */
    public static void a() {
        a_7 = Display.getDisplay(a_8).getCurrent();
    }

    /**
     * The age and gender form: prepared from the MIDlet's properties
     */
    public static void h() {
        String age = a_8.getAppProperty("IA-X-age");
        c_7 = new TextField("", age == null ? "" : age, 3, TextField.NUMERIC);
        a_18 = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE, new String[] {"boy", "girl"}, null);
        a_18.setSelectedIndex("girl".equals(a_8.getAppProperty("IA-X-gender")) ? 1 : 0, true);
    }

    // The other screens of the SDK: each is only logged
    public static void a(String text) {
        log(text);
    }

    public static void a(String title, String text) {
        log(title + ": " + text);
    }

    public static void a(String title, String text, String[] options) {
        log(title + ": " + text);
    }

    public static void a(byte[] audio) {
        log("audio of " + audio.length + " bytes");
    }

    public static void a(boolean coupon) {
        log(coupon ? "coupon form" : "number form");
    }

    public static void b(String phone) {
        log("call " + phone);
    }

    public static void b(String title, String text) {
        log(title + ": " + text);
    }

    public static void d() {
        log("message screen");
    }

    public static void e() {
        log("error screen");
    }

    public static void f() {
        log("offering screen");
    }

    public static void g() {
        log("disclaimer screen");
    }

    public static void i() {
        log("coupon screen");
    }

    public static void j() {
        log("SMS screen");
    }

    public static void k() {
        log("welcome screen");
    }

    public static void l() {
        log("offering ready");
    }

    private static void log(String text) {
        System.out.println("IASDK: " + text);
    }
}
