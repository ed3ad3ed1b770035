/*
 * Runs the whole game from one MIDlet and one worker thread. startApp loads the text table and
 * starts run. run reads settings and saves, loads fonts, sounds and the animation packs, and then
 * loops once per frame. Each frame it reads input bits from inputFlags, updates whichever screen
 * screenId names, and asks the canvas to render, which paintMenu draws per screen. Every piece of
 * game state is a static field shared by these methods. setScreen must be used for every screen
 * change, because it also loads and frees assets. Levels come from l<n>.dat through loadLevel and
 * readVarInt.
 */
package unnamed;

import InnerActiveSDK.IASDK;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main MIDlet class that initializes the game, manages the main loop, and handles game state.
 */
public class GameMidlet extends MIDlet implements Runnable {

    // Game state fields
    static int cameraLead;
    /**
     * Menus and text screens repaint their body only while this is set. Each paint clears it, so
     * input handlers must set it again to show a change.
     */
    private static boolean needsRedraw;
    /**
     * Loading progress in percent, 0 to 100. The progress bars read it, and the loaders compare
     * new values against it to avoid redrawing too often.
     */
    static int currentTarget;
    /**
     * Current screen. The values used are -5, -4, -3 and -2 for dialogs and the victory screen, 1
     * for the logos, 3 for the startup loader, 4 for play, 17 for level loading, and 32 to 41 for
     * menus and text screens.
     */
    private static int screenId;
    /**
     * Parts of a text split on "\n###\n". loadLevel fills it with the current level's texts and
     * the victory scroller fills it with its pages; lineIndex picks the part shown.
     */
    static String[] lines;
    static int lineIndex;
    /**
     * run fills this and the animation arrays below from ani.pack, set by set in file order. The
     * index each array takes is fixed there.
     */
    static Animation[] anim2Set;
    static Animation[] shadow2Set;
    static Animation[] anim1Set;
    static Animation[] shadow1Set;
    static Animation[] shadow16Set;
    static Animation[] anim16Set;
    static Animation[] anim0Set;
    static Animation[] shadow17Set;
    static Animation[] anim17Set;
    static Animation[] itemAnims;
    static Animation[] bossSet;
    static Animation[] flashAnims;
    static Animation[] animations;
    static Animation[] shadowAnimations;
    static Animation[] hitAnims;
    static Animation[] fireAnims;
    static Animation[] smokeAnims;
    static Animation[] laserAnims;
    static Animation[] effects;
    static Image shadowImage;
    private static Image tileImageA;
    private static Image tileImageB;
    /**
     * True when the first byte of the level file is 0. It selects the water background with
     * drifting wave tiles instead of the plain tiled one.
     */
    private static boolean wavyBackground;
    static Animation[] animSetT;
    private static Image bgTile;
    /**
     * Zero-based level number for the ten levels, 0 to 9. A value of -1 makes nextLevel continue
     * from startLevel, and the loading screen shows the LODSECLEV text instead of a number.
     */
    static int levelIndex;
    static int startLevel;
    static byte[][] levelBlobs;
    static int worldWidth;
    static int worldHeight;
    /**
     * Holds up to 50 triggers; triggerCount of them are live, and loadLevel resets that count for
     * each level.
     */
    private static Trigger[] triggers = new Trigger[50];
    private static int triggerCount;
    /**
     * Wave tile positions. waveX is stored in eighths of a pixel so slow tiles can move less than
     * one pixel per frame; waveY is in plain pixels.
     */
    private static int[] waveX;
    private static int[] waveY;
    static int waterLine;
    /**
     * Twenty bullet slots, where null means free. addBullet searches them as a ring starting at
     * bulletIndex.
     */
    static GameSprite[] bullets;
    private static int bulletIndex;
    /**
     * Twenty effect-zone slots, filled as a ring from zoneIndex by addZone and cleared by
     * paintWorld when a zone's animation finishes.
     */
    private static Zone[] zones;
    private static int zoneIndex;
    /**
     * Camera top-left in world pixels. On the victory screen scrollX serves as the page timer and
     * scrollY as the text's top y.
     */
    static int scrollX;
    static int scrollY;
    static int viewRight;
    static int viewBottom;
    /**
     * The view grown by 10 pixels on every side. updateGame recomputes it each frame.
     */
    static Rect viewRect = new Rect();
    /**
     * While set, updateGame leaves the camera where it is. An actor with id 999 clears it when it
     * finishes its death animation.
     */
    static boolean cameraLocked;
    /**
     * Top y of the first menu row and the space kept free below the list. Both are computed in
     * paintSplash and used by menu painting and by touch hit-testing.
     */
    private static int listStartY;
    private static int listMarginY;
    private static Image titleImage;
    private static Image backImage;
    private static Image govImage;
    private static Image brainImage;
    private static Image copyImage;
    private static int menuSel;
    /**
     * Index of the first menu row shown when the list is taller than the screen. lineCountVisible
     * is how many rows fit.
     */
    private static int menuTop;
    private static int lineCountVisible;
    private static String[] menuItems;
    static boolean tipsEnabled;
    /**
     * Highest level index reached. It is saved in the record store, and Continue starts from it.
     */
    private static byte maxLevel;
    /**
     * When set, loading the last level (index 9) places the player at savedX, savedY instead of
     * the level's start point. Bit 8 of the saved flags holds it.
     */
    static boolean hasSavedPos;
    static int savedX;
    static int savedY;
    /**
     * Index of the first wrapped line shown on the help, level-text and dialog screens.
     */
    private static int menuScroll;
    /**
     * Output of setText: the lines that paintMenu draws on text screens.
     */
    private static String[] wrappedLines;
    static boolean debugFlag = false;
    /**
     * Set when leaving play for the main menu or closing the game-over screen. The next menu tick
     * sends one IASDK.gameOver report and clears it.
     */
    private static boolean pendingGameOver = false;
    /**
     * Logo sequence position, from 0 until it reaches 5 or more; run keeps painting the logo
     * screen until then.
     */
    private static int logoStep = 0;
    private static String rightSoftText;
    private static String leftSoftText;
    /**
     * Holds the real right softkey label while PDOWN is shown instead. An empty string stands for
     * a label that was null.
     */
    private static String savedRightText;
    private static boolean showSoftKeys;
    private static int softKeyOffset = 0;
    static GameMidlet instance;
    private static GameCanvas canvas;
    static Graphics graphics;
    private static Thread gameThread;
    /**
     * End time of the last frame's sleep and of the last pauseFor call. run measures frame lag
     * against these.
     */
    private static long lastFrameTime;
    private static long lastSleepTime;
    /**
     * Target milliseconds per frame. run overrides it and the three timings below from the text
     * table keys _TICK, _LIMIT, _SPLASH and _DEFSLP.
     */
    static long frameDelay = 60L;
    private static long limitMs = 2000L;
    static long splashMs = 2000L;
    private static long minSleep = 1L;
    static boolean running = false;
    static boolean paused = false;
    private static boolean hasWapFlag = false;
    static boolean hasSiteUrl = false;
    private static boolean hasSmsFlag = false;
    /**
     * True until run's first loop pass has loaded the sprite and animation packs. setProgress
     * refuses values of 10 or more while it is set.
     */
    static boolean firstRun = true;
    private static boolean destroyed = false;
    /**
     * Input bits for the current tick. 256 is the left softkey and 512 the right softkey; 4 and 8
     * are up and down; 16 is select; 1 and 2 are left and right. The key handler and handlePointer
     * set them, and screen handlers clear them.
     */
    static int inputFlags;
    private static int fontColor = 0;
    private static int fontShadowColor = 0;
    /**
     * Bitmap font 0 is a set of image strips. fontChars lists the characters of each strip in
     * order, fontWidths gives each character's width, fontOffsets gives the running x offset of
     * each character inside its strip, and fontAdvance adds extra spacing per strip.
     */
    private static Image[][] fontImages;
    private static int[][][] fontOffsets;
    private static byte[][][] fontWidths;
    private static String[][] fontChars;
    private static int[][] fontAdvance;
    private static boolean useSystemFont = false;
    private static boolean hyphenate = true;
    /**
     * Widest character of each font. Half of it is the width of a space.
     */
    private static byte[] fontSpacing;
    /**
     * Entries of r.dat whose names do not start with "__", keyed by name and cached once by
     * readText(null).
     */
    private static Hashtable texts = new Hashtable<>();

    /**
     * Sets the current game screen (state). Also loads the appropriate assets for that screen (images, sounds, animations).
     */
    static void setScreen(int screen) {
        // Per-screen state is reset before the switch below, so a key that caused this change is
        // not applied again on the new screen. Each case then sets its own softkey labels.
        inputFlags = 0;
        needsRedraw = true;
        softKeyOffset = 0;
        savedRightText = null;
        rightSoftText = null;
        leftSoftText = null;
        showSoftKeys = false;
        menuTop = 0;

        // screenId still holds the previous screen here, because it is assigned at the end of this
        // method. This block frees level data when play ends at the main menu, game over or
        // victory, and before a level loads.
        if (GameMidlet.screenId == 34 && screen == 32 ||
                screen == 39 ||
                screen == -3 ||
                screen == 17 // leaving the game for the main menu, game over, victory or level loading: unload level assets
        ) {
            shadowImage = null;
            tileImageA = null;
            tileImageB = null;
            levelBlobs = null;
            waveX = null;
            waveY = null;
            bullets = null;
            zones = null;
            bgTile = null;
            SpriteGrid.clearGrid();
            cameraLocked = false;
            Animation.paused = false;
            Player.crouched = false;
            Player.input = 0;
            // pauseFor runs System.gc before sleeping, giving the collector a chance to reclaim
            // the images released just above.
            pauseFor(5L);
        }

        // The menu images are loaded when coming from the pause menu, the startup loader, victory
        // or game over. Those are the ways into the menus after their images have been freed or
        // before they have ever been loaded.
        if ( // entering the menus from the pause menu, the startup loader, victory or game over: load the menu assets
                screen == 32 && GameMidlet.screenId == 34 ||
                        screen == 3 ||
                        screen == -3 ||
                        screen == 39
        ) {
            backImage = loadImage("back");
            titleImage = loadImage("title");
            govImage = loadImage("gov");
            brainImage = loadImage("brain");
            copyImage = loadImage("copy");
            // The main menu, game over and victory screens below play indices 0, 1 and 2, which
            // are the positions of these names in this list.
            Sound.load(new String[]{
                    "intro",
                    "gameover",
                    "win"
            });
        }

        // Only a level started from the main menu resets ammo from levelAmmo[levelIndex] and
        // health to 128, which fills 64 pixels of the HUD bar. A level reached during play, as
        // with nextLevel, goes from screen 4 to 17 and keeps its ammo and health.
        if (GameMidlet.screenId == 32 && screen == 17) {
            Player.weapon = 0;
            Player.ammo[0] = Player.levelAmmo[levelIndex][0];
            Player.ammo[1] = Player.levelAmmo[levelIndex][1];
            Player.ammo[2] = Player.levelAmmo[levelIndex][2];
            Player.ammo[3] = Player.levelAmmo[levelIndex][3];
            Player.health = 128;
            Player.state = 6;
            brainImage = null;
            govImage = null;
            copyImage = null;
            titleImage = null;
            backImage = null;
            pauseFor(5L);
            Sound.load(new String[]{
                    "end",
                    "boom",
                    "hitenemy",
                    "hitobject",
                    "shootbullet",
                    "shootrocket",
                    "zoom",
                    "laser",
                    "bonus"
            });
            pauseFor(5L);
        }

        switch (screen) {
            case -5: // Open "more games" link dialog
            case -4: // Open site link dialog
                showSoftKeys = true;
                // Margin 3 and a final true wrap the prompt for dialogs. showSoftKeys makes
                // paintMenu center these lines.
                setText(getText("OPEN"), 3, 0, true);
                leftSoftText = getText("NO");
                rightSoftText = getText("YES");
                break;
            case -3: // Victory screen
                Sound.play(2, false, true);
                break;
            case -2: // Exit confirmation dialog
                showSoftKeys = true;
                setText(getText("SURE"), 3, 0, true);
                leftSoftText = getText("NO");
                rightSoftText = getText("YES");
                break;
            case 32: // Main menu
                // The selection starts on the second entry, NEW. After game over it starts on CONT
                // instead.
                menuSel = 1;
                if (GameMidlet.screenId == 39) {
                    menuSel = 0;
                }
                // Create main menu
                GameMidlet.menuItems = new String[hasWapFlag ? (hasSiteUrl ? 7 : 8) : 6];
                // Fill menu structure
                int idx = 0;
                // Without _WAP the menu has 6 entries; with _WAP and a site URL it has 7 (adding
                // MORE); with _WAP and no URL it has 8 (adding SITE and MORE). EXT always comes
                // last, which run relies on when it maps the selection back to an action.
                GameMidlet.menuItems[idx++] = getText("CONT");
                GameMidlet.menuItems[idx++] = getText("NEW");
                GameMidlet.menuItems[idx++] = getText("OPT");
                GameMidlet.menuItems[idx++] = getText("HLP");
                GameMidlet.menuItems[idx++] = getText("ABT");
                if (hasWapFlag && !hasSiteUrl) {
                    GameMidlet.menuItems[idx++] = getText("SITE");
                }
                if (hasWapFlag) {
                    GameMidlet.menuItems[idx++] = getText("MORE");
                }
                GameMidlet.menuItems[idx] = getText("EXT");
                leftSoftText = getText("EXT");
                rightSoftText = getText("OK");
                Sound.play(0, true, true);
                break;
            // 33: options from the main menu, 35: options from the pause menu
            case 33:
            case 35: {
                menuSel = 0;
                // Number of menu items equal to number of option items + back button
                int count = 4;
                // Counter for excluded items
                int skipped = 0;
                // The menu starts with four rows and drops one for each missing capability.
                // skipped shifts the later rows up; with no vibration, for example, SND is row 0,
                // TPS row 1 and BACK row 2. run's offset logic reverses this mapping.
                if (!Sound.hasSound) {
                    // No sound toggle
                    count--;
                }
                if (!Sound.hasVibra) {
                    // No vibra toggle
                    count--;
                }
                // Create menu array
                GameMidlet.menuItems = new String[count];
                if (Sound.hasSound) {
                    GameMidlet.menuItems[0] = getText("SND") + ": " + getText(Sound.soundOn ? "ON" : "OFF");
                } else {
                    skipped++;
                }
                if (Sound.hasVibra) {
                    GameMidlet.menuItems[1 - skipped] = getText("VBR") + ": " + getText(Sound.vibraOn ? "ON" : "OFF");
                } else {
                    skipped++;
                }
                // Tips setting always present
                GameMidlet.menuItems[2 - skipped] = getText("TPS") + ": " + getText(tipsEnabled ? "ON" : "OFF");
                GameMidlet.menuItems[3 - skipped] = getText("BACK");
                leftSoftText = getText("BACK");
                rightSoftText = getText("OK");
                break;
            }
            case 34: // Pause menu
                menuSel = 0;

                GameMidlet.menuItems = new String[4];
                GameMidlet.menuItems[0] = getText("CONT");
                GameMidlet.menuItems[1] = getText("OPT");
                GameMidlet.menuItems[2] = getText("HLP");
                GameMidlet.menuItems[3] = getText("MMENU");
                leftSoftText = getText("MMENU");
                rightSoftText = getText("OK");
                Sound.stopAll();
                break;
            case 37: // Help from the main menu
            case 38: // Help from the pause menu
                // Keys starting with "__" are not cached, so getText reads this story from r.dat
                // again each time help opens.
                setText(getText("__STORY"), 7, 0, false);
                leftSoftText = getText("CLS");
                break;
            case 39: // Game over screen
                Sound.play(1, false, true);
                break;
            case 40: // Level text screen
                // Shows the part of the current level's text that lineIndex selects.
                setText(lines[lineIndex], 7, 0, false);

                leftSoftText = getText("CLS");
                break;
            case 41: // Scrolling text after victory
                // The page timer starts at 150 and lineIndex at -1. run's first tick therefore
                // pushes scrollX to 151, passes the over-150 check and loads part 0.
                scrollX = 150;
                lineIndex = -1;
                lines = splitText("__L10", true, "\n###\n");
                leftSoftText = getText("CLS");
                needsRedraw = true;
                break;
        }

        // screenId changes last, so every check above could compare the old screen against the new
        // one.
        GameMidlet.screenId = screen;
        lineCountVisible = screen;
    }

    /**
     * Sets current loading progress (0-100%) and redraws the progress bar.
     */
    static final void setProgress(int progress) throws Exception {
        // run clears firstRun before its own first call with 10, so only the startup values 2 to 8
        // pass while it is set. The exception ends whatever block made the call.
        if (firstRun && progress >= 10) {
            throw new Exception();
        }

        currentTarget = progress;
        // Renders at once so the bar moves during blocking loads, then yields and collects garbage
        // through pauseFor.
        canvas.renderFrame();
        pauseFor(5L);
    }

    /**
     * Draws menus and screens.
     */
    static void paintMenu() {
        switch (screenId) {
            case -5: // "More games" link dialog
            case -4: // Site link dialog
            case -2: // Exit confirmation dialog
            case 37: // Help from the main menu
            case 38: // Help from the pause menu
            case 40: {
                // Text display screen
                int width = GameCanvas.width - 6;
                int height = GameCanvas.height - 20;
                // Layout example: with a canvas height of 220, height is 200 and a line height of
                // 12 gives rows = (200-6-6)/12 = 15. With 5 lines, top = 188-60 = 128 and the box
                // starts at y 10+64. With 20 lines, top would be negative, so it becomes 188-180 =
                // 8. run and handlePointer repeat this arithmetic and must stay in step with it.
                int lineHeight = getLineHeight(0);
                // Max number of lines to display
                int rows = (height - 6 - (lineHeight >> 1)) / lineHeight;
                int top;
                if ((top = height - 6 - (lineHeight >> 1) - wrappedLines.length * lineHeight) < 0) {
                    top = height - 6 - (lineHeight >> 1) - rows * lineHeight;
                }

                // Show a page-down softkey while there is more text
                if (menuScroll + rows < wrappedLines.length + 3) {
                    // PDOWN replaces the right label while the visible rows have not reached three
                    // lines past the end of the text. The real label comes back once they have.
                    if (savedRightText == null) {
                        savedRightText = (rightSoftText != null)
                                ? rightSoftText
                                : "";
                        rightSoftText = getText("PDOWN");
                    }
                } else if (savedRightText != null) {
                    // Restore original softkey
                    rightSoftText = savedRightText;
                    savedRightText = null;
                }

                int dy;
                // When a softkey row exists and the box's top margin, 10 plus half of top, is
                // smaller than one line, the box and the row count shrink by the shortfall. The
                // box is centered, so this keeps its bottom off the softkey row.
                if ((rightSoftText != null || leftSoftText != null)
                        && (dy = 10 + (top >> 1) - getLineHeight(0)) < 0) {
                    rows = ((height += dy) - 6 - (lineHeight >> 1)) / lineHeight;
                    if ((top = height - 6 - (lineHeight >> 1) - wrappedLines.length * lineHeight) < 0) {
                        top = height - 6 - (lineHeight >> 1) - rows * lineHeight;
                    }
                }

                // The box and text are drawn only on a redraw request, but the softkey labels at
                // the end of this method are drawn on every call.
                if (needsRedraw) {
                    needsRedraw = false;
                    // Level text and in-game help (screens 40 and 38) show the frozen world behind
                    // the box. Animation.paused is set while paintWorld runs, which also stops the
                    // wave tiles from moving. Dialogs and main-menu help use the menu background
                    // instead.
                    if (screenId != 37 && screenId != -2 && screenId != -4 && screenId != -5) {
                        // Display the game world in background
                        Animation.paused = true;
                        int savedScreen = screenId;
                        paintWorld();
                        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                        screenId = savedScreen;
                        Animation.paused = false;
                    } else {
                        paintSplash();
                    }

                    // Draw background window
                    graphics.setColor(8947848);
                    graphics.drawRect(3, 10 + (top >> 1), width, height - top);
                    graphics.setColor(14211288);
                    graphics.drawRect(4, 11 + (top >> 1), width - 2, height - 2 - top);
                    graphics.setColor(3684408);
                    graphics.drawRect(5, 12 + (top >> 1), width - 4, height - 4 - top);
                    graphics.setColor(1054539);
                    graphics.fillRect(6, 13 + (top >> 1), width - 5, height - 5 - top);

                    // Draw text
                    int y = 13 + (lineHeight >> 2);
                    // Shows at most rows lines starting from menuScroll. The first line sits a
                    // quarter line below the box top.
                    for (int i = menuScroll; i < menuScroll + rows && i != wrappedLines.length; i++) {
                        // Dialog prompts are centered in the box (anchor 17); long texts are
                        // left-aligned at x 8 (anchor 20).
                        if (showSoftKeys) {
                            drawText(0, graphics, wrappedLines[i], 8 + (width - 5 >> 1), y + (top >> 1), 17);
                        } else {
                            drawText(0, graphics, wrappedLines[i], 8, y + (top >> 1), 20);
                        }
                        y += lineHeight;
                    }
                }
                break;
            }
            case -3: // Victory screen
            case 39: { // Game over screen
                String s = getText((screenId == -3) ? "VIC" : "GOVER");
                // Anchor 65 combines drawText's vertical-center bit 64 with its horizontal-center
                // bit 1.
                drawText(0, graphics, s, GameCanvas.width >> 1, GameCanvas.height >> 1, 65);
                break;
            }
            case 1: { // Logo screens
                Image image = null;
                int color = -1; // -1 means no background fill color
                // Trace: step 0 fills black and moves to 2. With a prov image, step 2 draws it and
                // moves to 3; with none it moves to 4. Step 3 becomes 4 and draws the second logo,
                // ending at 5. A drawn logo leaves an odd step, so run's next pause is splashMs
                // and keeps the logo on screen.
                switch (logoStep) {
                    case 0:
                        // Black screen
                        color = 0;
                        break;
                    case 1:
                        logoStep++;
                    case 2:
                        image = loadImage("prov"); // try to load the logo image

                        if (image != null) {
                            color = getIntValue("_provColor", 0); // background color for the logo (default black)
                        }
                        break;
                    case 3:
                        logoStep++;
                    case 4:
                        image = loadImage("logo_herocraft");
                        if (image != null) {
                            color = 0; // clear background
                        }
                        break;
                }
                // If no image was loaded, skip displaying this logo
                logoStep += (image == null) ? 2 : 1;
                // Uses a size of 32767 so the fill and clip cover the whole display whatever its
                // size.
                if (color >= 0) {
                    // Clear screen / redraw background
                    graphics.setColor(color);
                    graphics.fillRect(0, 0, 32767, 32767);
                    graphics.setClip(0, 0, 32767, 32767);
                }
                if (image != null) {
                    // Draw logo
                    graphics.drawImage(image, GameCanvas.width >> 1, GameCanvas.height >> 1, 3);
                }
                break;
            }
            case 3: // Startup loading screen
            {
                int barW = GameCanvas.width >> 1;
                int barX = (GameCanvas.width - barW) >> 1;
                int barY = GameCanvas.height - (copyImage != null ? copyImage.getHeight() : 0) - 8 - 2;

                // Draw background
                if (needsRedraw) {
                    needsRedraw = false;
                    paintSplash();
                }

                // Draw progress bar frame
                graphics.setColor(0);
                graphics.drawRect(barX, barY, barW, 8);
                graphics.drawRect(barX + 2, barY + 2, barW - 4, 4);
                graphics.setColor(13293822);
                graphics.drawRect(barX + 1, barY + 1, barW - 2, 6);

                // Draw progress bar
                int fill = currentTarget * (barW - 6) / 100;
                // Fill width example: a 176-pixel screen gives barW 88. At 50 percent,
                // 50*(88-6)/100 = 41 pixels fill the 82-pixel inside.
                graphics.setColor(16265217);
                graphics.fillRect(barX + 3, barY + 3, fill, 3);
                graphics.setColor(0);
                // A dark line marks the leading edge of the fill.
                graphics.drawLine(barX + 3 + fill, barY + 3, barX + 3 + fill, barY + 8 - 3);
                break;
            }
            case 4: { // Game world
                paintWorld();
                break;
            }

            case 17: { // Loading level screen
                // Clear screen
                graphics.setColor(0);
                // The level loading screen is fully redrawn on every call, because setProgress
                // renders it between blocking loads.
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                int barW = GameCanvas.width >> 1;
                int barX = (GameCanvas.width - barW) >> 1;
                int barY = GameCanvas.height - 8 - 2;

                // Draw progress bar frame
                graphics.setColor(0);
                graphics.drawRect(barX, barY, barW, 8);
                graphics.drawRect(barX + 2, barY + 2, barW - 4, 4);
                graphics.setColor(13293822);
                graphics.drawRect(barX + 1, barY + 1, barW - 2, 6);

                // Draw progress bar
                int fill = currentTarget * (barW - 6) / 100;
                graphics.setColor(16265217);
                graphics.fillRect(barX + 3, barY + 3, fill, 3);
                graphics.setColor(0);
                graphics.drawLine(barX + 3 + fill, barY + 3, barX + 3 + fill, barY + 8 - 3);

                String s;
                if (levelIndex >= 0) {
                    // Level number
                    s = getText("LODLEV") + " " + (levelIndex + 1);
                } else {
                    s = getText("LODSECLEV");
                }

                setText(s, 1, 0, true);

                // Centers the wrapped caption vertically. Level index 0 is shown as 1.
                int totalH = getLineHeight(0) * wrappedLines.length;
                int y = (GameCanvas.height >> 1) - (totalH >> 1);

                for (int i = 0; i < wrappedLines.length; i++) {
                    drawText(0, graphics, wrappedLines[i], GameCanvas.width >> 1, y, 17);
                    y += getLineHeight(0);
                }
                break;
            }
            case 32: // Main menu
            case 33: // Options from the main menu
            case 34: // Pause menu
            case 35: // Options from the pause menu
                // Screens 32 and 33 use the menu background; the pause screens 34 and 35 use the
                // frozen world. Animation.paused stays set until Continue or setScreen's unload
                // block clears it.
                if (needsRedraw) {
                    needsRedraw = false;
                    if (screenId < 34) {
                        // Draw menu background
                        paintSplash();
                    } else {
                        // Draw the game world in background
                        Animation.paused = true;
                        int savedScreen = screenId;
                        paintWorld();
                        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                        screenId = savedScreen;
                    }

                    int topY = listStartY; // Start Y position for menu
                    // Number of rows that fit between listStartY and the space kept free at the
                    // bottom, with each row 2 pixels taller than a text line.
                    lineCountVisible = (GameCanvas.height - listStartY - listMarginY) / (getLineHeight(0) + 2);

                    for (int w = menuTop; w < menuTop + lineCountVisible && w < menuItems.length; w++) {
                        // Highlight the selected row
                        if (w == menuSel) {
                            // The selected row gets a filled band plus one-pixel lines above and
                            // below it.
                            int rowH = getLineHeight(0) + 2;
                            graphics.setColor(8890322);
                            graphics.fillRect(0, topY - 1, GameCanvas.width, rowH);
                            // White lines above and below
                            graphics.setColor(16777215);
                            graphics.fillRect(0, topY - 1, GameCanvas.width, 1);
                            graphics.fillRect(0, topY + rowH - 2, GameCanvas.width, 1);
                        }

                        // Menu items
                        drawText(0, graphics, menuItems[w], GameCanvas.width >> 1, topY, 17);
                        topY += getLineHeight(0) + 2;
                    }
                }
                break;

            case 36: {
                // About screen on black background
                graphics.setColor(0);
                // The about screen is rebuilt on every call. It needs copyImage, which is loaded
                // together with the menu images.
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                String s;
                setText(s = "SAMPLEWORKS (C), 2007\n" + getText("VER") + ": " + instance.getAppProperty("MIDlet-Version") + "\n\n" + getText("EMAIL"), 1, 0, true);
                int blockH = copyImage.getHeight() + getLineHeight(0) * (wrappedLines.length + 1);
                graphics.drawImage(copyImage, GameCanvas.width >> 1, (GameCanvas.height >> 1) - (blockH >> 1), 17);
                int y = (GameCanvas.height >> 1) - (blockH >> 1) + copyImage.getHeight() + getLineHeight(0);

                for (int i = 0; i < wrappedLines.length; i++) {
                    drawText(0, graphics, wrappedLines[i], GameCanvas.width >> 1, y, 17);
                    y += getLineHeight(0);
                }
                break;
            }
            case 41: { // Scrolling text after victory
                // cameraLead holds the current page's height here. While the page is taller than
                // the screen and its bottom is still below it, the text climbs one pixel per call.
                // Decrementing scrollX offsets run's increment, so the timer that turns the page
                // stays put while a tall page scrolls.
                if (cameraLead > GameCanvas.height && scrollX > 30
                        && scrollY + cameraLead > GameCanvas.height) {
                    scrollY--;
                    scrollX--;
                    needsRedraw = true;
                }
                if (needsRedraw && wrappedLines != null) {
                    needsRedraw = false;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    // Text block
                    int y = scrollY;
                    for (int i = 0; i < wrappedLines.length; i++) {
                        drawText(0, graphics, wrappedLines[i], GameCanvas.width >> 1, y, 17);
                        y += getLineHeight(0) + 1;
                    }
                }
                break;
            }
        }

        if (softKeyOffset > 0) {
            // Softkeys placed beside the centered copyright image
            if (leftSoftText != null) {
                drawText(0, graphics, leftSoftText, (GameCanvas.width - softKeyOffset) >> 2, GameCanvas.height,
                        33);
            }
            if (rightSoftText != null) {
                drawText(0, graphics, rightSoftText, GameCanvas.width - ((GameCanvas.width - softKeyOffset) >> 2),
                        GameCanvas.height, 33);
            }
        } else {
            // Softkeys in the bottom corners
            if (leftSoftText != null) {
                // Anchors 36 and 40 leave out the center and right bits, so both labels sit at the
                // bottom and are placed by x alone: left from x 0, right ending at the screen
                // edge.
                drawText(0, graphics, leftSoftText, 0, GameCanvas.height, 36);
            }
            if (rightSoftText != null) {
                drawText(0, graphics, rightSoftText, GameCanvas.width, GameCanvas.height, 40);
            }
        }
    }

    /**
     * Updates the game world state for each frame. This handles camera movement, enemy AI, collisions, and level progression triggers.
     */
    private static void updateGame() {
        // The left softkey during play opens the pause menu, and nothing is updated in that frame.
        if ((inputFlags & 0x100) != 0) {
            setScreen(34);
            return;
        }

        if (GameCanvas.debugKeys) {
            // Debug key handling
            for (int bit = 1; bit <= GameCanvas.keyCodes.length - 2; bit++) {
                // Debug keys are bits 1 to length-2 of GameCanvas.keyBits. Each bit is cleared
                // once handled, so holding a key acts once.
                int mask = 1 << bit;
                if ((GameCanvas.keyBits & mask) != 0) {
                    GameCanvas.keyBits &= ~mask;

                    switch (bit) {
                        case 1: // Debug god mode toggle
                            inputFlags = 0;
                            debugFlag = !debugFlag;

                            break;
                        case 2: // Next level
                            if (levelIndex + 1 < 10) {
                                nextLevel();
                            }
                            return;
                        case 3: // Restart level
                            loadLevel();
                            return;
                        case 4: // Previous level
                            if (GameMidlet.levelIndex > 0) {
                                GameMidlet.levelIndex--;
                            }
                            loadLevel();
                            return;
                        case 5: // Play through every sound slot
                            // Plays every loaded sound slot out of the first 15, blocking 2.5
                            // seconds after each one.
                            for (int snd = 0; snd < 15; snd++) {
                                if (Sound.isLoaded(snd)) {
                                    Sound.play(snd, false, true);
                                    pauseFor(2500L);
                                }
                            }
                            return;
                    }
                }
            }
        }

        // Determine target scroll position for camera

        final int FRAME_DAMPING = 5; // max camera movement per frame
        // FRAME_DAMPING caps camera movement at 5 pixels per axis per frame, so a target 30 pixels
        // away is reached in 6 frames.
        int targetX;
        int targetY;
        int dx;
        int dy;
        if (!cameraLocked) {
            // For player states 6 and up, except 12, the camera keeps the player cameraLead in
            // from the left edge. Otherwise it keeps the player's 19-pixel-wide box cameraLead in
            // from the right edge. Example: width 176 gives a lead of 44, so playerX 300 targets
            // scrollX 256.
            if (Player.state >= 6 && Player.state != 12) {
                targetX = Player.playerX - cameraLead;
            } else {
                targetX = Player.playerX + 19 + cameraLead - GameCanvas.width;
            }

            // The right limit is applied before the 0 limit, so a world narrower than the screen
            // ends up at scrollX 0.
            if (targetX > worldWidth - GameCanvas.width) {
                targetX = worldWidth - GameCanvas.width;
            }

            if (targetX < 0) {
                targetX = 0;
            }

            if ((dx = targetX - scrollX) > FRAME_DAMPING) {
                dx = FRAME_DAMPING;
            }

            if (dx < -FRAME_DAMPING) {
                dx = -FRAME_DAMPING;
            }

            // SpriteGrid divides the world into cells one screen wide. offsetX is the scroll
            // inside the current cell, and crossing a cell edge moves originColumn and rebuilds
            // the visible lists. Example: offsetX 174 plus dx 5 is 179, which is over 176, so the
            // offset becomes 3 and the column advances.
            viewRight = (scrollX += dx) + GameCanvas.width;
            if (dx < 0) {
                if ((SpriteGrid.offsetX -= -dx) < 0) {
                    SpriteGrid.offsetX += GameCanvas.width;
                    SpriteGrid.originColumn--;
                    SpriteGrid.rebuildVisible();
                }
            } else if ((SpriteGrid.offsetX += dx) > GameCanvas.width) {
                SpriteGrid.offsetX -= GameCanvas.width;
                SpriteGrid.originColumn++;
                SpriteGrid.rebuildVisible();
            }

            // Vertically the player, offset by 7, is centered. Here the 0 limit comes first and
            // the bottom limit last.
            if ((targetY = Player.playerY + 7 - (GameCanvas.height >> 1)) < 0) {
                targetY = 0;
            }

            if (targetY > worldHeight - GameCanvas.height) {
                targetY = worldHeight - GameCanvas.height;
            }

            if ((dy = targetY - scrollY) > FRAME_DAMPING) {
                dy = FRAME_DAMPING;
            }
            if (dy < -FRAME_DAMPING) {
                dy = -FRAME_DAMPING;
            }

            // Rows of the grid follow the same cell rule as columns, with cells one screen tall.
            viewBottom = (scrollY += dy) + GameCanvas.height;
            if (dy < 0) {
                if ((SpriteGrid.offsetY -= -dy) < 0) {
                    SpriteGrid.offsetY += GameCanvas.height;
                    SpriteGrid.originRow--;
                    SpriteGrid.rebuildVisible();
                }
            } else if ((SpriteGrid.offsetY += dy) > GameCanvas.height) {
                SpriteGrid.offsetY -= GameCanvas.height;
                SpriteGrid.originRow++;
                SpriteGrid.rebuildVisible();
            }
        }

        // Update visible region for entities
        viewRect.set(scrollX - 10, scrollY - 10, GameCanvas.width + 20, GameCanvas.height + 20);

        // Check triggers
        for (int i = 0; i < triggerCount; i++) {
            // State 2 triggers are finished and skipped. A trigger below state 1 is tested only
            // while the player's box overlaps its area, and state 1 means fire now.
            Trigger trigger;
            if ((trigger = triggers[i]).state != 2) {
                if (trigger.state < 1 && intersects(trigger.area, Player.playerBounds)) {
                    trigger.check();
                }
                if (trigger.state == 1) {
                    int oldLevel = levelIndex;

                    trigger.fire();

                    // A change in levelIndex means the trigger started a new level. Its number is
                    // reported to IASDK as a percentage of the ten levels (level index 3 reports
                    // 40), and the rest of the frame is skipped. A nonzero status shuts the app
                    // down.
                    if (oldLevel != levelIndex) {
                        int reported = levelIndex + 1;
                        try {
                            if (IASDK.updateStatus((int) (reported / 10.0f * 100.0f), reported, reported) != 0) {
                                instance.destroyApp(true);
                            }
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }
        }

        // Update bullets
        for (int i = 0; i < 20; i++) {
            GameSprite bullet;
            // A bullet whose moveAndCollide returns false frees its slot.
            if ((bullet = bullets[i]) != null && !bullet.moveAndCollide()) {
                bullets[i] = null;
            }
        }

        // Update effect zones (explosions, etc.)
        for (int i = 0; i < 20; i++) {
            Zone zone;
            if ((zone = zones[i]) != null) {
                // A zone does damage once, on the first tick of animation frame 1; both kind tests
                // here require the same frame. Its source effect gets kind 256 at that moment.
                if (zone.anim.tick == 0
                        && ((zone.kind == 1 && zone.anim.frame == 1) || (zone.kind == 0 && zone.anim.frame == 1))) {
                    if (zone.effect != null) {
                        zone.effect.kind = 256;
                    }
                    for (int j = 0; j < SpriteGrid.staticCount; j++) {
                        Sprite sprite;
                        if (intersects((sprite = SpriteGrid.statics[j]).bounds, zone.area)) {
                            // Statics of kind 13 or 14 caught in a blast spawn their own kind-1
                            // zone 20 pixels above them, so blasts can chain. Statics with bit 9
                            // set take 75 damage.
                            if (sprite.kind == 13 || sprite.kind == 14) {
                                addZone(sprite.x, sprite.y - 20, 1, sprite);
                            }
                            if ((sprite.kind & 1 << 9) != 0) {
                                sprite.takeDamage(75);
                            }
                        }
                    }
                    if (intersects(Player.playerBounds, zone.area)) {
                        // The second argument is true when the player's attackX lies right of the
                        // zone's center. For a zone spanning x 100 to 140, the center is 120, so
                        // attackX 130 gives true.
                        Player.takeHit(70, Player.attackX > (zone.area.right + zone.area.left) >> 1);
                    }
                    for (int j = 0; j < SpriteGrid.entityCount; j++) {
                        Actor enemy;
                        // Every actor except type 0 in the zone takes 70 damage, with the same
                        // side rule as the player.
                        if ((enemy = SpriteGrid.entities[j]).type != 0
                                && intersects(enemy.bounds, zone.area)) {
                            enemy.takeDamage(70, enemy.centerX > (zone.area.right + zone.area.left) >> 1);
                        }
                    }
                }
            }
        }

        // Update enemies
        for (int i = 0; i < SpriteGrid.entityCount; i++) {
            Actor self = SpriteGrid.entities[i];
            // Every actor, inactive ones too, moves by its speed and refreshes centerX before its
            // type-specific logic.
            self.y += self.speed;
            self.centerX = self.x + (self.width >> 1);
            // Actor.frameCount is a shared counter from 1 to 13 advanced by 2 for every enemy updated,
            // used as a cheap pseudo-random value for behaviour choices.
            Actor.frameCount += 2;
            // Example: a frameCount of 12 becomes 14 and then wraps to 1, so consecutive actors
            // see values that jump around inside 1 to 13.
            while (Actor.frameCount > 13) {
                Actor.frameCount -= 13;
            }
            // Phase 255 marks an actor that takes no further part.
            if (self.phase == 255) {
                continue;
            }
            // Type 20 uses phases 16 (rise), 17 (descend), 18 (fire left), 19 (spread shot), 20
            // (return to its origin while shaking) and 22 (destruction).
            if (self.type == 20) {
                if (self.phase == 17 || (self.phase == 20 && self.y < self.originY)) {
                    // Move down
                    self.y += 2;
                    if (self.phase == 20 && self.y >= self.originY) {
                        self.y = self.originY;
                    }
                } else if (self.phase == 16 || (self.phase == 20 && self.y > self.originY)) {
                    // Move up
                    self.y -= 2;
                    if (self.phase == 20 && self.y <= self.originY) {
                        self.y = self.originY;
                    }
                }
                if (self.phase == 20) {
                    // Shake back and forth
                    self.timer--;
                    // timer/5 flips its low bit every 5 ticks, so the actor shakes one pixel
                    // either way.
                    if ((self.timer / 5 & 1) > 0) {
                        self.x++;
                    } else {
                        self.x--;
                    }
                    // Once back at originY with the timer run out, it snaps to originX and starts
                    // spread shots every 40 ticks.
                    if (self.y == self.originY && self.timer <= 0) {
                        self.x = self.originX;
                        self.phase = 19;
                        self.timer = 40;
                    }
                }
                // The muzzle sits 40 pixels below the actor's top and is compared against the
                // middle of the player's jump height.
                int shotY = self.y + 40;
                int playerMid = Player.playerY + (Player.jumpHeight >> 1);
                // While moving, once the muzzle reaches or passes the player's middle, the actor
                // chooses: still above the player's top means descend, below the player's bottom
                // means rise, and otherwise it stops to fire for 40 ticks.
                if ((self.phase == 17 && shotY >= playerMid) || (self.phase == 16 && shotY <= playerMid)) {
                    if (shotY < Player.playerY) {
                        // Move down
                        self.phase = 17;
                    } else if (shotY > Player.playerY + Player.jumpHeight) {
                        // Move up
                        self.phase = 16;
                    } else {
                        // Level with the player: shoot
                        self.phase = 18;
                        self.timer = 40;
                    }
                }
                if (self.phase == 18) {
                    // Shoot to the left
                    self.timer--;
                    // Phase 18 fires leftward bullets of type 3 at timer values 36, 29 and 22,
                    // then heads back toward the player's middle.
                    if (self.timer <= 0) {
                        // Return to movement state
                        if (shotY > playerMid) {
                            self.phase = 16;
                        } else {
                            self.phase = 17;
                        }
                    } else if (self.timer == 22 || self.timer == 29 || self.timer == 36) {
                        // Create bullet
                        addBullet(new GameSprite(3, self.x + 2, shotY, -2, 0));
                    }
                }
                if (self.phase == 19) {
                    if (--self.timer <= 0) {
                        // Fire a spread of three bullets at the player
                        self.timer = 40;
                        // Bullets start 14 pixels right of the actor's x and one pixel below its
                        // top.
                        int shotX = self.x + 14;
                        int px;
                        int py;
                        int speedIdx;
                        // speedIdx = (10 - gap)/10, clamped to the speeds table. gap is the start
                        // y minus the player's bottom. Example: start y 100 with the player's
                        // bottom at 150 gives a gap of -50 and index 6.
                        if ((speedIdx = -((py = (px = self.y + 1) - (Player.playerY + Player.jumpHeight)) - 10) / 10) < 0) {
                            speedIdx = 0;
                        }
                        if (speedIdx >= GameSprite.speeds.length) {
                            speedIdx = GameSprite.speeds.length - 1;
                        }
                        int c;
                        // The aim point is the player's attackX, but never closer than 23 pixels
                        // left of the actor.
                        if ((c = Player.attackX) + 11 + 12 > self.x) {
                            c = self.x - 23;
                        }
                        for (int s = -1; s <= 1; s++) {
                            // The three bullets aim 11 pixels apart around the aim point. The
                            // horizontal distance is scaled by 16 and divided by the chosen speed
                            // entry; precedence makes the shift apply to the whole difference.
                            int vx = (c - shotX - s * 11 << 4) / GameSprite.speeds[speedIdx];
                            GameSprite b1;
                            addBullet(b1 = new GameSprite(7, shotX, px, vx, 0));
                            b1.target = self;
                        }
                    }
                }
                if (self.phase == 22) {
                    // Destruction sequence with explosions
                    int offX = 9999;
                    // 9999 means no explosion this tick. Kind-0 bursts fall on ticks 10 to 59,
                    // kind-1 bursts on ticks 35, 40 and 45, and tick 70 opens the victory screen.
                    int offY = 9999;
                    switch (++self.timer) {
                        case 10:
                        case 54:
                            offX = 11;
                            offY = 15;
                            break;
                        case 20:
                        case 55:
                            offX = 33;
                            offY = 54;
                            break;
                        case 30:
                        case 56:
                            offX = 15;
                            offY = 36;
                            break;
                        case 40:
                        case 57:
                            offX = 30;
                            offY = 30;
                            break;
                        case 50:
                        case 58:
                            offX = 11;
                            offY = 54;
                            break;
                        case 59:
                            offX = 22;
                            offY = 36;
                            break;
                        case 70:
                            // Victory screen
                            setScreen(-3);
                            break;
                    }
                    if (offX != 9999) {
                        addZone(self.x + offX, self.y + offY, 0, null);
                    }
                    if (self.timer == 35) {
                        addZone((self.x + 15) - 4, (self.y + 75) - 14, 1, null);
                    }
                    if (self.timer == 40) {
                        addZone((self.x + 46) - 4, ((self.y + 75) - 5) - 14, 1, null);
                    }
                    if (self.timer == 45) {
                        addZone((self.x + 30) - 4, ((self.y + 75) - 10) - 14, 1, null);
                    }
                    if ((self.timer / 5 & 1) > 0) {
                        self.x++;
                    } else {
                        self.x--;
                    }
                    // The actor sinks one pixel per tick for the first six ticks of destruction,
                    // and shakes the whole time.
                    if (self.timer < 7) {
                        self.y++;
                    }
                } else if (intersects(Player.playerBounds, self.bounds)
                        && Player.state != 12 && Player.state != 13) {
                    // Outside destruction, contact in any player state other than 12 or 13 costs
                    // 10 health and puts the player 38 pixels left of the actor.
                    Player.takeHit(10, true);
                    Player.playerX = self.x - 38;
                }
            } else if (self.type == 0) {
                // Type 0 actors act on contact: they spawn a kind-1 zone 30 pixels above
                // themselves and go inactive.
                if (intersects(self.bounds, Player.playerBounds)) {
                    addZone(self.x, self.y - 30, 1, null);
                    self.phase = 255;
                }
            } else if (self.type == 1) {
                // Type 1 phases: 0 and 1 choose an action, 2 and 3 patrol, 6 and 7 fire a laser, 8
                // rises, 9 sinks, 11 burns out, 12 to 15 dive, and 16 is skipped.
                if (self.phase == 16) {
                    continue;
                }
                if (self.phase == 9 || self.phase == 11) {
                    // burst drives a looping explosion pattern for sinking and sunk states;
                    // it wraps at 25.
                    switch (self.burst) {
                        // burst counts 1 to 25 and wraps, placing kind-0 explosions at set
                        // offsets. Sunk actors also get a kind-1 blast at 23.
                        case 1:
                            addZone(self.x + 12, self.y + 10, 0, null);
                            break;
                        case 6:
                            addZone(self.x - 1, self.y + 20, 0, null);
                            break;
                        case 9:
                            addZone(self.x + 20, self.y + 15, 0, null);
                            break;
                        case 14:
                            addZone(self.x + 9, self.y + 16, 0, null);
                            break;
                        case 19:
                            addZone(self.x + 18, self.y + 20, 0, null);
                            break;
                        case 23:
                            if (self.phase == 11) {
                                addZone(self.x + 10, self.y - 4, 1, null);
                            }
                            break;
                        case 25:
                            self.burst = 0;
                            break;
                    }
                    self.burst++;
                }
                // In phase 11 the increment after tick 23 makes burst 24, which deactivates the
                // actor.
                if (self.phase == 11) {
                    if (self.burst == 24) {
                        self.phase = 255;
                    }
                    continue;
                }
                // Sinking falls 2 pixels per tick and drifts right on three of every four burst
                // values. Passing waterLine switches to the burn-out phase.
                if (self.phase == 9) {
                    self.y += 2;
                    if ((self.burst & 3) != 0) {
                        self.x += 2;
                    } else {
                        self.x -= 2;
                    }
                    if (self.y > waterLine) {
                        self.phase = 11;
                        self.burst = 0;
                    }
                } else if (self.phase == 8) {
                    // Rising lasts while burst climbs past 24, 2 pixels per tick. The animSetT[1]
                    // attack copy is made only on the first tick.
                    if (self.attack == null && self.burst == 0) {
                        self.attack = animSetT[1].copy();
                        self.baseY = self.y + self.height + 5;
                    }
                    self.burst++;
                    self.y -= 2;
                    if (self.burst > 24) {
                        self.phase = 2;
                    }
                } else if (self.phase < 2) {
                    // After swapOrigin, frameCount picks the action: 1, 4 or 8 fire the laser, 2,
                    // 9 or 11 dive, and any other value patrols. That gives 3, 3 and 7 of the 13
                    // values.
                    self.swapOrigin();
                    if (self.phase == 0 || self.phase == 1) {
                        if (Actor.frameCount == 1 || Actor.frameCount == 4 || Actor.frameCount == 8) {
                            if (self.phase == 0) {
                                self.phase = 6;
                            } else {
                                self.phase = 7;
                            }
                            Sound.play(7, false, false);
                            self.attack = laserAnims[0].copy();
                        } else if (Actor.frameCount == 2 || Actor.frameCount == 9 || Actor.frameCount == 11) {
                            if (self.phase == 0) {
                                self.phase = 14;
                            } else {
                                self.phase = 15;
                            }
                            // baseY stores the height the dive started from, so patrol can restore
                            // it.
                            self.baseY = self.y;
                            // cooldown holds y in 16.16 fixed point for the dive.
                            self.cooldown = self.y << 16;
                            self.setAnimation(1);
                        } else {
                            if (self.phase == 0) {
                                self.phase = 2;
                            } else {
                                self.phase = 3;
                            }
                        }
                    }
                    self.bounds.set(self.x, self.y, self.width, self.height);
                }
                if (self.phase == 2 || self.phase == 3) {
                    // cooldown counts 5 down to 0: the actor moves down while it is above 1 and up
                    // otherwise, giving a small bob.
                    self.cooldown--;
                    if (self.cooldown > 1) {
                        self.y++;
                    } else {
                        self.y--;
                    }
                    // cooldown cycles 5 down to 0 for a small bob, up for values above 1 and down
                    // otherwise.
                    if (self.cooldown < 0) {
                        self.cooldown = 5;
                    }
                }
                // Even states move left and odd states move right; on passing originX the direction
                // flips and any dive height is restored.
                if (self.phase == 2 || self.phase == 12
                        || self.phase == 14 || self.phase == 6) {
                    // Even phases move left 4 pixels per tick; odd phases move right at the same
                    // speed, as in the next block. Crossing originX restores the dive height and
                    // sends the actor to the action-choosing phase for the other direction.
                    self.x -= 4;
                    if (self.x < self.originX) {
                        if (self.phase == 12 || self.phase == 14) {
                            self.y = self.baseY;
                        }
                        self.phase = 1;
                        self.cooldown = 0;
                    }
                }
                if (self.phase == 3 || self.phase == 13
                        || self.phase == 15 || self.phase == 7) {
                    self.x += 4;
                    if (self.x > self.originX) {
                        if (self.phase == 13 || self.phase == 15) {
                            self.y = self.baseY;
                        }
                        self.phase = 0;
                        self.cooldown = 0;
                    }
                }
                if (self.phase > 11) {
                    // Diving actors hurt the player for 5 on contact, with the side taken from the
                    // phase parity.
                    if (intersects(Player.playerBounds, self.bounds)) {
                        Player.takeHit(5, (self.phase & 1) == 0);
                    }
                    if (self.phase == 12 || self.phase == 13) {
                        // extent is the per-tick step in 16.16 fixed point; 32768 moves half a
                        // pixel per tick. Phases 14 and 15 descend until 30 pixels below baseY and
                        // then rise as 12 and 13.
                        self.cooldown -= self.extent;
                        self.y = self.cooldown >> 16;
                    }
                    if (self.phase == 14 || self.phase == 15) {
                        self.cooldown += self.extent;
                        self.y = self.cooldown >> 16;
                        if (self.baseY + 30 < self.y) {
                            if (self.phase == 14) {
                                self.phase = 12;
                            } else {
                                self.phase = 13;
                            }
                        }
                    }
                }
                if (self.phase == 6 || self.phase == 7) {
                    Rect rect;
                    // The laser area is a 20-pixel column from the actor's bottom to the bottom of
                    // the view, left of the actor in phase 6 and right of it in phase 7. The laser
                    // animation is copied only when none is running.
                    if (self.phase == 6) {
                        rect = new Rect(self.x - 20, self.y + self.height, 20, viewBottom - self.y);
                    } else {
                        rect = new Rect(self.x + 30, self.y + self.height, 20, viewBottom - self.y);
                    }
                    if (intersects(rect, Player.playerBounds) && self.attack == null) {
                        self.attack = laserAnims[0].copy();
                    }
                }
            } else {
                // For the remaining types, a finished animation drives the phase changes. The else
                // branch at the end covers ticks while an animation still runs.
                if (self.animation.finished) {
                    if (self.phase == 10 || self.phase == 11) {
                        // An actor with id 999 releases the camera lock when its death animation
                        // ends. It sets the player to state 6 if the player is in the right half
                        // of the screen, or state 0 otherwise.
                        if (self.id == 999) {
                            if (Player.playerX - scrollX > GameCanvas.width >> 1) {
                                Player.state = 6;
                            } else {
                                Player.state = 0;
                            }
                            cameraLocked = false;
                        }
                        self.phase = 255;
                        continue;
                    }
                    // With negative energy an actor goes through two stages: phase 6 or 7 with
                    // animation 3, then phase 10 or 11 with animation 5. The death check above
                    // then deactivates it.
                    if (self.energy < 0) {
                        if (self.phase == 6 || self.phase == 7) {
                            if (self.phase == 6) {
                                self.phase = 10;
                            } else {
                                self.phase = 11;
                            }
                            self.setAnimation(5);
                        } else {
                            if ((self.phase & 1) == 0) {
                                self.phase = 6;
                            } else {
                                self.phase = 7;
                            }
                            self.setAnimation(3);
                        }
                    } else {
                        // originY 9999 marks an enemy with no patrol range, so it only turns to
                        // face.
                        if (self.originY == 9999) {
                            // originX on or left of x means facing or walking left (phases 0 and
                            // 2); otherwise the actor faces right. Type 17 shifts 10 pixels when
                            // it turns around.
                            if (self.originX <= self.x) {
                                self.phase = 0;
                            } else {
                                self.phase = 1;
                            }
                        } else if (self.originX <= self.x) {
                            if (self.phase == 1 && self.type == 17) {
                                self.x -= 10;
                            }
                            self.phase = 2;
                        } else {
                            if (self.phase == 0 && self.type == 17) {
                                self.x += 10;
                            }
                            self.phase = 3;
                        }
                        // phase>>1 maps phases 0 and 1 to animation 0 and phases 2 and 3 to
                        // animation 1.
                        self.setAnimation(self.phase >> 1);
                    }
                } else {
                    // Walking 2 pixels per tick until originX is passed, then stopping. swapOrigin
                    // presumably exchanges the patrol end points; its code is not in this
                    // document.
                    if (self.phase == 2) {
                        self.x -= 2;
                        if (self.x < self.originX) {
                            self.phase = 0;
                            self.swapOrigin();
                        }
                    }
                    if (self.phase == 3) {
                        self.x += 2;
                        if (self.x > self.originX) {
                            self.phase = 1;
                            self.swapOrigin();
                        }
                    }

                    // Knocked back, stopped by solid sprites
                    if (self.phase == 8 || self.phase == 9) {
                        if (self.phase == 8) {
                            self.x += (self.animation.frame == 0) ? 5 : 1;
                        } else {
                            self.x -= (self.animation.frame == 0) ? 5 : 1;
                        }
                        // The box's bottom is raised 4 pixels during the test so the floor under
                        // the actor does not count as a wall. It is restored afterwards.
                        self.bounds.bottom -= 4;
                        for (int j = 0; j < SpriteGrid.staticCount; j++) {
                            Sprite sprite;
                            // Solid statics are those with none of bits 6 to 8 set (mask 448) and
                            // a kind other than 16.
                            if (((sprite = SpriteGrid.statics[j]).kind & 448) <= 0
                                    && sprite.kind != 16 && intersects(sprite.bounds, self.bounds)) {
                                // A right edge inside the obstacle snaps the actor to its left
                                // side. A left edge inside it snaps the actor to its right side.
                                if (edgeHit(self.bounds, sprite.bounds, 2) != 9999) {
                                    self.x = sprite.bounds.left - self.width;
                                }
                                if (edgeHit(self.bounds, sprite.bounds, 1) != 9999) {
                                    self.x = sprite.bounds.right;
                                }
                            }
                        }
                        self.bounds.bottom += 4;
                    }
                }

                if (self.type == 2) {
                    if (self.phase == 4 || self.phase == 5) {
                        // Types 2 fire once, on the first tick of frame 3 of the shooting
                        // animation. baseY is reused as the bullet's start x, 10 pixels left or 25
                        // right of the actor.
                        if (self.animation.frame == 3 && self.animation.tick == 0) {
                            if (self.phase == 4) {
                                self.extent = -2;
                                self.baseY = self.x - 10;
                            } else {
                                self.extent = 2;
                                self.baseY = self.x + 25;
                            }
                            addBullet(new GameSprite(4, self.baseY, self.y + 1, self.extent, 0));
                        }
                    } else if (self.phase < 4 && --self.timer == 0) {
                        // Every 24 ticks a standing or walking actor checks that it is mostly on
                        // screen and that the player is between 30 pixels above and 50 below it.
                        // It shoots only if it faces the player.
                        self.timer = 24;
                        if (self.x + 12 < viewRight && self.x + self.width - 12 > scrollX
                                && Player.playerY > self.y - 30 && Player.playerY < self.y + 50) {
                            if ((self.phase == 2 || self.phase == 0)
                                    && Player.playerX < self.x) {
                                self.phase = 4;
                            }
                            if ((self.phase == 3 || self.phase == 1)
                                    && Player.playerX + 19 > self.x + self.width) {
                                self.phase = 5;
                            }
                            if (self.phase == 4 || self.phase == 5) {
                                self.setAnimation(2);
                            }
                        }
                    }
                } else if (self.type > 2) {
                    // Dodging is tried only when frameCount is below 4 and bit 9 of the player's
                    // input is clear. Only the first bullet slot that holds a type-0 bullet is
                    // looked at, because the loop breaks there.
                    if (Actor.frameCount < 4 && (Player.input & 1 << 9) == 0
                            && self.phase != 4 && self.phase != 5) {
                        for (int j = 0; j < 20; j++) {
                            GameSprite bullet;
                            if ((bullet = bullets[j]) != null && bullet.type == 0) {
                                // A bullet in the 17-pixel band below the actor's top, on the side
                                // it faces, sends it into phase 4 or 5 with animation 2.
                                if (bullet.y > self.y && bullet.y < self.y + 17) {
                                    if ((self.phase == 2 || self.phase == 0)
                                            && bullet.x < self.x) {
                                        self.phase = 4;
                                    }
                                    if ((self.phase == 3 || self.phase == 1)
                                            && bullet.x > self.centerX) {
                                        self.phase = 5;
                                    }
                                    if (self.phase == 4 || self.phase == 5) {
                                        self.setAnimation(2);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    if (self.type == 16) {
                        if (self.phase == 12 || self.phase == 13
                                || self.phase == 16 || self.phase == 17) {
                            // Upper shots leave on frames 4, 7 and 10 at speed 4. Low shots leave
                            // from 20 pixels down at speed 3 with a vertical value of 3.
                            if ((self.animation.frame == 4 || self.animation.frame == 7
                                    || self.animation.frame == 10) && self.animation.tick == 0) {
                                if (self.phase == 12 || self.phase == 16) {
                                    self.extent = -4;
                                    self.baseY = self.x - 10;
                                } else {
                                    self.extent = 4;
                                    self.baseY = self.x + 25;
                                }
                                addBullet(new GameSprite(3, self.baseY, self.y + 5, self.extent, 0));
                            }
                        } else if (self.phase == 14 || self.phase == 15
                                || self.phase == 18 || self.phase == 19) {
                            if ((self.animation.frame == 4 || self.animation.frame == 7
                                    || self.animation.frame == 10) && self.animation.tick == 0) {
                                if (self.phase == 14 || self.phase == 18) {
                                    self.extent = -3;
                                    self.baseY = self.x - 10;
                                } else {
                                    self.extent = 3;
                                    self.baseY = self.x + 25;
                                }
                                addBullet(new GameSprite(3, self.baseY, self.y + 20, self.extent, 3));
                            }
                        } else if (self.phase == 20 || self.phase == 21) {
                            // Phases 20 and 21 throw a type 5 bullet on frame 3 with a vertical
                            // value of -18.
                            if (self.animation.frame == 3 && self.animation.tick == 0) {
                                if (self.phase == 20) {
                                    self.extent = -5;
                                    self.baseY = self.x - 14;
                                } else {
                                    self.extent = 5;
                                    self.baseY = self.x - 4;
                                }
                                addBullet(new GameSprite(5, self.baseY, self.y, self.extent, -18));
                            }
                        } else if (self.phase < 4 && --self.timer == 0) {
                            // Every 20 ticks the first check covers a player within 25 pixels of
                            // the actor's top. frameCount above 10 chooses 16 or 17, below 3
                            // chooses 20 or 21, and otherwise 12 or 13.
                            self.timer = 20;
                            if (self.x + 12 < viewRight && self.x + self.width - 12 > scrollX
                                    && Player.playerY > self.y - 25 && Player.playerY < self.y + 25) {
                                if ((self.phase == 2 || self.phase == 0)
                                        && Player.attackX < self.centerX) {
                                    self.phase = 12;
                                    if (Actor.frameCount > 10) {
                                        self.phase = 16;
                                    }
                                    if (Actor.frameCount < 3) {
                                        self.phase = 20;
                                    }
                                }
                                if ((self.phase == 3 || self.phase == 1)
                                        && Player.attackX > self.centerX) {
                                    self.phase = 13;
                                    if (Actor.frameCount > 10) {
                                        self.phase = 17;
                                    }
                                    if (Actor.frameCount < 3) {
                                        self.phase = 21;
                                    }
                                }
                                if (self.phase == 12 || self.phase == 13) {
                                    self.setAnimation(6);
                                }
                                if (self.phase == 16 || self.phase == 17) {
                                    self.setAnimation(8);
                                }
                                if (self.phase == 20 || self.phase == 21) {
                                    self.setAnimation(10);
                                }
                            }
                            // The low band is 15 to 95 pixels below the actor's top. It only acts
                            // if the first check left the actor walking or standing, and
                            // frameCount above 9 picks the 18 and 19 variant.
                            if (self.x + 12 < viewRight && self.x + self.width - 12 > scrollX
                                    && Player.playerY > self.y + 15 && Player.playerY < self.y + 95) {
                                if ((self.phase == 2 || self.phase == 0)
                                        && Player.attackX < self.centerX) {
                                    self.phase = 14;
                                    if (Actor.frameCount > 9) {
                                        self.phase = 18;
                                    }
                                }
                                if ((self.phase == 3 || self.phase == 1)
                                        && Player.attackX > self.centerX) {
                                    self.phase = 15;
                                    if (Actor.frameCount > 9) {
                                        self.phase = 19;
                                    }
                                }
                                if (self.phase == 14 || self.phase == 15) {
                                    self.setAnimation(7);
                                }
                                if (self.phase == 18 || self.phase == 19) {
                                    self.setAnimation(9);
                                }
                            }
                        }
                    } else if (self.phase == 12 || self.phase == 13) {
                        // Other types above 2 fire type 6 bullets on frame 3 of their attack.
                        if (self.animation.frame == 3 && self.animation.tick == 0) {
                            int bulletY = self.y + 1;
                            if (self.phase == 12) {
                                self.extent = -4;
                                self.baseY = self.x - 10;
                            } else {
                                self.extent = 4;
                                self.baseY = self.x + 25;
                            }
                            addBullet(new GameSprite(6, self.baseY, bulletY, self.extent, 0));
                        }
                    } else if (self.phase < 4 && --self.timer == 0) {
                        self.timer = 24;
                        if (self.x + 12 < viewRight && self.x + self.width - 12 > scrollX
                                && Player.playerY > self.y - 25 && Player.playerY < self.y + 15) {
                            if ((self.phase == 2 || self.phase == 0)
                                    && Player.attackX < self.centerX) {
                                self.phase = 12;
                                // The muzzle flash is a copy of flashAnims[2], mirrored for
                                // left-facing shots.
                                self.effect = flashAnims[2].copy();
                                self.effect.mirrored = true;
                            }
                            if ((self.phase == 3 || self.phase == 1)
                                    && Player.attackX > self.centerX) {
                                self.phase = 13;
                                self.effect = flashAnims[2].copy();
                            }
                            if (self.phase == 12 || self.phase == 13) {
                                self.setAnimation(6);
                            }
                        }
                    }
                }
            }
            self.bounds.set(self.x, self.y, self.width, self.height);
            // In phases 4 and 5, types 16 and 17 drop the top of their hit box by 20 pixels.
            if ((self.type == 16 || self.type == 17) && (self.phase == 4 || self.phase == 5)) {
                self.bounds.top += 20;
            }
        }

        // Active grid sprites update after the actors, and the player updates last, so it sees
        // this frame's actor boxes.
        for (int i = 0; i < SpriteGrid.activeCount; i++) {
            SpriteGrid.active[i].update();
        }

        Player.update();
    }

    /**
     * Paints the game world: the layered background, all sprites, the player, and the in-game HUD.
     */
    private static void paintWorld() {
        // Clips to the screen because menus draw this world behind their own boxes.
        graphics.setClip(0, 0, GameCanvas.width,
                (GameCanvas.height));

        // Background
        if (wavyBackground) {
            int i;
            // Above waterLine the sky is filled, and below it bgTile repeats every 78 pixels along
            // the water line.
            graphics.setColor(6671602);
            // The background moves at a quarter of the camera speed. The modulo gives a start at
            // or left of 0: scrollX 400 gives -100 % 78 = -22.
            int startX = (-scrollX >> 2) % 78;
            int waterY = waterLine - scrollY;
            graphics.fillRect(0, 0, GameCanvas.width, waterY);
            for (i = 0; i < 20; i++) {
                if (!Animation.paused) {
                    // Tile i drifts i&7 eighths of a pixel per frame, so tile 5 moves 5/8 of a
                    // pixel, and tiles 0 and 8 stand still. Menus stop the drift through
                    // Animation.paused.
                    waveX[i] -= i & 7;
                }
                int wx = (waveX[i] >> 3) - scrollX;
                int wy = waveY[i] - scrollY;
                if (wx + 38 > 0 && wx < GameCanvas.width && wy + 12 > 0) {
                    if ((i & 1) != 0) {
                        graphics.drawImage(tileImageA, wx, wy, 20);
                    } else {
                        graphics.drawImage(tileImageB, wx, wy, 20);
                    }
                }
                // A tile more than 38 pixels (304 eighths) past the left edge wraps to just past
                // the right end of the world.
                if (waveX[i] < -304) {
                    waveX[i] = (worldWidth + 38) << 3;
                }
            }
            for (; startX < GameCanvas.width; startX += 78) {
                graphics.drawImage(bgTile, startX, waterY, 20);
            }
        } else {
            // Plain levels tile 64-pixel squares in both directions at quarter speed.
            int startX = (-scrollX >> 2) % 64;
            int startY = (-scrollY >> 2) % 64;

            for (; startX < GameCanvas.width; startX += 64) {
                for (int y = startY; y < GameCanvas.height; y += 64) {
                    graphics.drawImage(bgTile, startX, y, 20);
                }
            }
        }

        // Sprite.foreground is false while drawing world layers and true for foreground solids.
        Sprite.foreground = false;
        // Draw order decides overlap: background sprites, statics, items, actors, bullets, the
        // player, then zones, with foreground sprites over all of them.
        for (int i = 0; i < SpriteGrid.backgroundCount; i++) {
            SpriteGrid.background[i].draw();
        }
        for (int i = 0; i < SpriteGrid.staticCount; i++) {
            SpriteGrid.statics[i].draw();
        }
        for (int i = 0; i < SpriteGrid.itemCount; i++) {
            SpriteGrid.items[i].draw();
        }
        for (int i = 0; i < SpriteGrid.entityCount; i++) {
            SpriteGrid.entities[i].draw();
        }
        for (int i = 0; i < 20; i++) {
            GameSprite bullet;
            if ((bullet = bullets[i]) != null) {
                bullet.render();
            }
        }
        Player.draw();
        for (int i = 0; i < 20; i++) {
            Zone zone;
            if ((zone = zones[i]) != null) {
                zone.anim.draw(zone.zx - scrollX, zone.zy - scrollY);
                // Zones whose animation has finished are freed here, during painting, not in
                // updateGame.
                if (zone.anim.finished) {
                    zones[i] = null;
                }
            }
        }
        Sprite.foreground = true;

        // Foreground objects
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);

        for (int i = 0; i < SpriteGrid.foregroundCount; i++) {
            SpriteGrid.foreground[i].draw();
        }

        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);

        // HUD display
        int shownWeapon = Player.weapon;
        // Weapon 4 shows the icon and ammo of previousWeapon. itemAnims[3] was stopped at load, so
        // its frame works as an icon index.
        if (Player.weapon == 4) {
            shownWeapon = Player.previousWeapon;
        }
        itemAnims[3].frame = shownWeapon;
        itemAnims[3].draw(4, 0);
        drawText(0, graphics, Integer.toString(Player.ammo[shownWeapon]), 18, 4, 20);

        // The health bar frame is 66 pixels wide. Health 128 fills 64 of them, since health is
        // halved.
        int barX = GameCanvas.width - 66 - 4;
        graphics.setColor(3553080);
        graphics.fillRect(barX, 4, 66, 7);

        if (Player.health > 0) {
            graphics.setColor(16588804);
            graphics.fillRect(barX + 1, 5, Player.health >> 1, 5);
        }

        // Bit 9 of the player's input draws 15-pixel black bars along the top and bottom.
        if ((Player.input & 1 << 9) != 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            graphics.fillRect(0, 0, GameCanvas.width, 15);
            graphics.fillRect(0, GameCanvas.height - 15, GameCanvas.width, 15);
        }

    }

    /**
     * Paints the menu background with its decorative images and the title image.
     */
    private static void paintSplash() {
        // The copy image's height sets the black bands at the top and bottom; without the image
        // both are 0 tall.
        int logoH = (copyImage != null)
                ? copyImage.getHeight()
                : 0;

        graphics.setColor(1054539);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        // Draw background and side images
        graphics.drawImage(backImage, GameCanvas.width >> 1, logoH, 17);
        // The two side images sit on the bottom band, one in each corner.
        graphics.drawImage(brainImage, GameCanvas.width, GameCanvas.height - logoH, 40);
        graphics.drawImage(govImage, 0, GameCanvas.height - logoH, 36);
        graphics.setColor(0);
        // Top black band
        graphics.fillRect(0, 0, GameCanvas.width, logoH);
        // Bottom black band
        graphics.fillRect(0, GameCanvas.height - logoH, GameCanvas.width, logoH);
        // Main title image
        graphics.drawImage(titleImage, GameCanvas.width >> 1, logoH - (titleImage.getHeight() / 5), 17);

        // Draw the copyright image between the softkeys if there is room
        softKeyOffset = (copyImage != null)
                ? copyImage.getWidth()
                : 0;

        int x;
        // The copy image is drawn only if each softkey label fits in half of the width left beside
        // it; with width 176 and copy width 80, that is 48 pixels each. Otherwise softKeyOffset is
        // 0 and labels go to the corners.
        if ((x = (GameCanvas.width - softKeyOffset) >> 1) >= getTextWidth(0, leftSoftText) &&
                x >= getTextWidth(0, rightSoftText)) {
            graphics.drawImage(copyImage, GameCanvas.width >> 1, GameCanvas.height, 33);
        } else {
            softKeyOffset = 0;
        }

        // The menu starts 4 pixels below the title. Example: a band of 20 and a title of 60 give
        // 20+48+4 = 72.
        listStartY = logoH + ((titleImage.getHeight() << 2) / 5) + 4;
        // The free space at the bottom is the larger of the band and one text line, plus 4.
        listMarginY = (logoH > getLineHeight(0)) ? logoH : getLineHeight(0);
        listMarginY += 4;
    }

    /**
     * Helper function to load an image by trying different file extensions.
     */
    private static Image loadImage(String name) {
        Image image = null;
        // Tries the bare name first, then three extensions, and keeps the first image that loads.
        // Failures are ignored, and the result is null if none loads.
        String[] suffixes = {"", ".png", ".jpg", ".img"};
        for (int i = 0; image == null && i < suffixes.length; i++) {
            try {
                image = Image.createImage("/" + name + suffixes[i]);
                pauseFor(1L);
            } catch (Exception e1) {
            }
        }
        return image;
    }

    /**
     * Advances to next level.
     */
    static final void nextLevel() {
        // Ten levels exist, index 0 to 9. Finishing index 9 opens the victory screen.
        if (levelIndex + 1 >= 10) {
            // All levels done
            setScreen(-3);
        } else {
            // Index -1 continues after startLevel: with startLevel 4, the next level is 5.
            if (levelIndex == -1) {
                levelIndex = startLevel;
            }
            levelIndex++;

            loadLevel();
        }
    }

    /**
     * Loads a level's resources including tiles, sprites, enemies, and level settings from various data pack files.
     */
    static void loadLevel() {
        Sound.stopAll();
        // setScreen(17) frees the old level and, when coming from the main menu, resets ammo and
        // health. It must come before anything here is rebuilt.
        setScreen(17);

        try {
            setProgress(0);
            // Reaching a new highest level saves it at once, so Continue in the main menu can
            // resume there.
            if (maxLevel < levelIndex) {
                maxLevel = (byte) levelIndex;
                saveProgress();
            }

            // Reset bullets, zones and triggers
            bullets = new GameSprite[20];
            zones = new Zone[20];
            triggerCount = 0;

            // Load level text
            lines = splitText("__L" + levelIndex, true, "\n###\n");
            setProgress(0);
            // Level file order: background byte, waterLine, blob count and blobs, world width and
            // height, sprite records, player start, then actor records. Every read below must keep
            // this order.
            DataInputStream stream = new DataInputStream(openResource("l" + levelIndex + ".dat"));
            setProgress(0);

            // Load level-specific image pack
            Image[] images = PackLoader.loadPack("m2.pack", 10);
            Image[] images1;

            wavyBackground = stream.read() == 0;

            // Load background tiles depending on level type
            if (wavyBackground) {
                images1 = PackLoader.loadPack("m0.pack", 10);
                tileImageA = images1[8];
                tileImageB = images1[9];
                bgTile = images1[10];
            } else {
                // Plain levels drop the wave arrays.
                waveY = waveX = null;
                images1 = PackLoader.loadPack("m1.pack", 10);
                bgTile = images1[10];
            }

            setProgress(20);
            waterLine = readVarInt(stream);
            // Load level data blobs
            levelBlobs = new byte[stream.read()][];

            // Each blob is a variable-length size followed by that many raw bytes.
            for (int i = 0; i < levelBlobs.length; i++) {
                levelBlobs[i] = new byte[readVarInt(stream)];
                stream.readFully(levelBlobs[i]);
            }

            setProgress(22);
            worldWidth = readVarInt(stream);
            worldHeight = readVarInt(stream);

            // Initialize waves if level is wavy
            if (wavyBackground) {
                waveX = new int[20];
                waveY = new int[20];
                // Wave x is random from 0 to 2047 pixels, stored in eighths. y is random from 0 to
                // 511, lowered by waterLine until it is no more than 10 above the water: with
                // waterLine 200, 450 becomes 250 and then 50.
                Random random = new Random();
                for (int i = 0; i < 20; i++) {
                    waveX[i] = (random.nextInt() & 2047) << 3;
                    waveY[i] = random.nextInt() & 511;
                    while (waveY[i] > waterLine - 10) {
                        waveY[i] -= waterLine;
                    }
                }
            }

            setProgress(25);
            // The grid is rebuilt empty before any sprite is added to its cells.
            SpriteGrid.initGrid();
            setProgress(30);
            int count;
            int total = count = readVarInt(stream);
            int progress;

            // Load all level sprites
            while (count > 0) {
                // Sprite record: kind, depth, x, y, width and height, then one byte of argument
                // count and that many arguments.
                Sprite sprite;
                (sprite = new Sprite()).kind = readVarInt(stream);
                sprite.depth = readVarInt(stream);
                sprite.x = readVarInt(stream);
                sprite.y = readVarInt(stream);
                sprite.width = readVarInt(stream);
                sprite.height = readVarInt(stream);

                // Update progress bar proportionally
                if ((progress = 30 + 40 * (total - count) / total) >= currentTarget + 5) {
                    // Progress moves from 30 toward 70 with the sprites read, redrawing only when
                    // it has risen by 5. After 100 of 200 sprites it reaches 50.
                    setProgress(progress);
                }

                // Kind 16 uses a fixed 27-pixel-high box starting 4 pixels down. Other kinds drop
                // their box top by 4, except kind 40.
                if (sprite.kind == 16) {
                    shadowImage = images1[5];
                    sprite.bounds = new Rect(sprite.x, sprite.y + 4, sprite.width, 27);
                } else {
                    int inset = 4;
                    if (sprite.kind == 40) {
                        inset = 0;
                    }
                    sprite.bounds = new Rect(sprite.x, sprite.y + inset, sprite.width, sprite.height - inset);
                }

                // Read sprite-specific state data
                int argCount;
                if ((argCount = stream.read()) > 0) {
                    sprite.state = new int[argCount];
                    for (int i = 0; i < argCount; i++) {
                        sprite.state[i] = readVarInt(stream);
                    }
                }

                // Kind 1024 only defines a trigger. Its area is the sprite box, its id is the
                // first argument, and it is never placed in the grid.
                if (sprite.kind == 1024) {
                    Trigger trigger;
                    (trigger = new Trigger()).area = sprite.bounds;
                    trigger.id = sprite.state[0];
                    triggers[triggerCount++] = trigger;
                } else {
                    boolean flag = false;
                    // Kinds 96 and 32 with arguments fill grid cells over their vertical travel.
                    // Arguments 100 and 180 with a height of 20 cover y 100 and a height of 100.
                    // Kinds 97 and 33 do the same horizontally.
                    if ((sprite.kind == 96 && argCount != 0)
                            || (sprite.kind == 32 && argCount == 2)) {
                        SpriteGrid.addToCells(sprite.x, sprite.state[0], sprite.width, sprite.state[1] - sprite.state[0] + sprite.height, 0, sprite);
                        flag = true;
                    }
                    if ((sprite.kind == 97 && argCount != 0)
                            || (sprite.kind == 33 && argCount == 2)) {
                        SpriteGrid.addToCells(sprite.state[0], sprite.y, sprite.state[1] - sprite.state[0] + sprite.width, sprite.height, 0, sprite);
                        flag = true;
                    }
                    if (!flag) {
                        SpriteGrid.addToCells(sprite.x, sprite.y, sprite.width, sprite.height, 0, sprite);
                    }

                    // Init animation or icon
                    int kind;
                    // The mask keeps bits 0 to 5 and bit 10 of the kind. A masked value of 31 gets
                    // no image, and every other value must match one of the image rules below,
                    // because the tiling code divides by the image size.
                    if ((kind = sprite.kind & 0x43f) != 31) {
                        if (kind < 6 || kind == 26) {
                            if (kind == 26) {
                                sprite.bounds.top++;
                            }
                            sprite.image = images1[3];
                            if (kind == 4) {
                                sprite.animator = animSetT[0];
                            }
                        }
                        if (kind >= 8 && kind < 13) {
                            sprite.image = images[2];
                            sprite.animator = itemAnims[2].copy();
                        }
                        if (kind == 13 || kind == 14) {
                            sprite.image = images[kind - 9];
                        }
                        if (kind == 17 || kind == 29) {
                            sprite.image = images1[4];
                        }
                        if (kind == 18 || kind == 28) {
                            // A kind 18 sprite with a negative second argument moves its top up
                            // and shrinks by that amount, then clears the argument.
                            if (kind == 18 && sprite.state.length > 1 && sprite.state[1] < 0) {
                                int shift = sprite.state[1];
                                sprite.y += shift;
                                sprite.height += shift;
                                (sprite.state)[1] = 0;
                                sprite.bounds.set(sprite.x, sprite.y + (34 - sprite.height), sprite.width, sprite.height - 1);
                            }
                            sprite.image = images1[2];
                        }
                        if (kind == 19 || kind == 31) {
                            sprite.image = images1[5];
                        }
                        if (kind == 20 || kind == 21) {
                            sprite.image = images[kind - 20];
                        }
                        if (kind == 22 || kind == 23) {
                            sprite.image = images1[kind - 22];
                        }
                        if (kind == 24) {
                            sprite.image = images[3];
                        }
                        if (kind == 37) {
                            sprite.image = images1[0];
                            sprite.bounds.top += 5;
                        }
                        if (kind == 25) {
                            sprite.image = images1[8];
                            sprite.bounds.top += 5;
                        }
                        if (kind == 36) {
                            sprite.image = images1[9];
                            sprite.bounds.top += 5;
                        }
                        if (kind == 27) {
                            sprite.image = images1[1];
                        }
                        if (kind == 32 || kind == 33) {
                            sprite.image = images1[5];
                        }
                        if (kind == 30 || kind == 34) {
                            sprite.image = images1[6];
                        }
                        if (kind == 16 || kind == 35) {
                            sprite.image = images1[7];
                        }
                        // Kinds above 37 use images1[kind-27], so kind 38 takes image 11.
                        if (kind > 37) {
                            sprite.image = images1[kind - 27];
                        }
                        // The image tiles across the sprite at least once in each direction, with
                        // steps that spread the tiles evenly. Width 100 with a 32-pixel image
                        // gives 3 columns 33 pixels apart.
                        sprite.columnCount = sprite.width / sprite.image.getWidth();
                        sprite.rowCount = sprite.height / sprite.image.getHeight();
                        if (sprite.rowCount < 1) {
                            sprite.rowCount = 1;
                        }
                        if (sprite.columnCount < 1) {
                            sprite.columnCount = 1;
                        }
                        sprite.stepY = sprite.height / sprite.rowCount;
                        sprite.stepX = sprite.width / sprite.columnCount;
                    }
                }
                count--;
            }

            setProgress(70);
            // Clears the pack arrays; the images stay alive only through the sprites that use
            // them.
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
            for (int i = 0; i < images1.length; i++) {
                images1[i] = null;
            }

            setProgress(75);
            // Player position and initial spawn
            Player.playerX = readVarInt(stream);
            Player.playerY = readVarInt(stream);
            // The player's box is always 19 by 29 pixels.
            Player.playerBounds.set(Player.playerX, Player.playerY, 19, 29);
            int enemyTotal;
            int enemyCount = enemyTotal = readVarInt(stream);

            while (enemyTotal > 0) {
                // Actor record: a type byte, then id, x and y, then a count byte. A count of 0
                // stores 9999 for both origins, 1 reads only originX, and 2 or more reads both.
                Actor enemy;
                (enemy = new Actor()).type = stream.read();
                enemy.id = readVarInt(stream);
                enemy.x = readVarInt(stream);
                enemy.y = readVarInt(stream);
                int enemyRead;

                // Number of home coordinates that follow
                if ((enemyRead = stream.read()) > 1) {
                    enemy.originX = readVarInt(stream);
                    enemy.originY = readVarInt(stream);
                } else {
                    if (enemyRead == 0) {
                        enemy.originX = 9999;
                        enemy.originY = 9999;
                    } else {
                        enemy.originX = readVarInt(stream);
                        enemy.originY = 9999;
                    }
                }

                enemy.reset();

                // Update progress bar
                if ((progress = 75 +
                        25 * (enemyCount - enemyTotal) / enemyCount) >= currentTarget + 5) {
                    // Progress moves from 75 toward 100 with the actors read, again in steps of at
                    // least 5.
                    setProgress(progress);
                }
                enemyTotal--;
            }
            stream.close();

            // Camera and grid are placed from the new player position before the player's state is
            // reset.
            resetLevelState();
            Player.state = 6;
            inputFlags = 0;
            Player.input = 0;
            Player.crouched = false;
            // Rewinds every player animation so the level starts from its first frames.
            Player.jumpHeight = 29;
            Player.nearestHit = 9999;
            Player.setState(0);

            Player.body.frame = 0;
            Player.body.tick = 0;
            for (int i = 0; i < Player.states.length; i++) {
                Player.states[i].frame = 0;
                Player.states[i].tick = 0;
            }

            for (int i = 0; i < Player.shadows.length; i++) {
                Player.shadows[i].frame = 0;
                Player.shadows[i].tick = 0;
            }

            // Zeroing frameCount makes the actors' choices repeat in the same order each time a
            // level is loaded.
            Actor.frameCount = 0;
            setProgress(100);
        } catch (Exception e1) {
        }

        // An exception anywhere above ends loading at that point; the game screen is still entered
        // here.
        setScreen(4);
        if (levelIndex >= 1) {
            Sound.play(0, false, true);
        }

        // The last level uses a saved position when one exists, then places the camera again.
        if (levelIndex + 1 == 10 && hasSavedPos && savedY > 0) {
            Player.playerX = savedX;
            Player.playerY = savedY;
            Player.playerBounds.set(Player.playerX, Player.playerY, 19, 29);
            resetLevelState();
        }
    }

    /**
     * Resets camera and viewport to follow the player after level load.
     */
    private static void resetLevelState() {
        // The camera starts with the player cameraLead from the left edge and 30 pixels above
        // screen center, then is clamped inside the world.
        scrollX = Player.playerX - cameraLead;
        scrollY = Player.playerY - (GameCanvas.height >> 1) - 30;
        viewBottom = scrollY + GameCanvas.height;

        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (viewBottom > worldHeight) {
            scrollY = worldHeight - GameCanvas.height;
        }
        // The grid cell is the scroll position divided by the screen size, and the offset is the
        // remainder. scrollX 400 with width 176 gives column 2 and offset 48.
        SpriteGrid.originColumn = scrollX / GameCanvas.width;
        SpriteGrid.originRow = scrollY / GameCanvas.height;
        SpriteGrid.offsetX = scrollX - SpriteGrid.originColumn * GameCanvas.width;
        SpriteGrid.offsetY = scrollY - SpriteGrid.originRow * GameCanvas.height;
        SpriteGrid.rebuildVisible();
    }

    /**
     * Reads a variable-length integer.
     */
    static int readVarInt(InputStream stream) throws IOException {
        int value = 0;
        int shift = 0;

        int read;
        do {
            // Bytes carry 7 value bits each, least significant first. A set high bit means another
            // byte follows.
            value |= ((read = stream.read()) & 127) << shift;
            shift += 7;
        } while ((read & 128) != 0);

        // Bit 7 of the decoded value is a sign flag. The bits above it shift down one place to
        // close the gap. Bytes 0x85 0x01 give 133, which has the flag set, so the magnitude is 5
        // and the result is -6. Bytes 0x85 0x02 give 133.
        int negative = (value & 128) != 0 ? 1 : 0;
        int magnitude = value >> 8 << 7 | value & 127;
        return negative != 0 ? -magnitude - 1 : magnitude;
    }

    /**
     * Saves current progress into a record store.
     */
    private static final void saveProgress() {
        try {
            // Record 1 of store "c" is overwritten. run adds it on first launch, so it exists
            // before this runs.
            RecordStore store = RecordStore.openRecordStore("c", true);
            // Flag bits: 1 sound, 2 vibration, 4 tips, 8 saved position.
            byte flags = 0;
            if (Sound.soundOn) {
                flags = 1;
            }
            if (Sound.vibraOn) {
                flags = (byte) (flags + 2);
            }
            if (tipsEnabled) {
                flags = (byte) (flags + 4);
            }
            if (hasSavedPos) {
                flags = (byte) (flags + 8);
            }
            // Ten bytes: flags, maxLevel, then savedX and savedY, four bytes each with the lowest
            // byte first. This matches the decoding in run.
            byte[] bs = new byte[]{
                    flags, maxLevel, (byte) savedX, (byte) (savedX >> 8),
                    (byte) (savedX >> 16), (byte) (savedX >> 24),
                    (byte) savedY, (byte) (savedY >> 8), (byte) (savedY >> 16),
                    (byte) (savedY >> 24)};
            store.setRecord(1, bs, 0, bs.length);
            store.closeRecordStore();

        } catch (Exception e1) {
        }
    }

    /**
     * Adds bullet to game world.
     */
    static void addBullet(GameSprite bullet) {
        // Checks at most 20 slots, starting at bulletIndex and wrapping at 20. When every slot is
        // full the bullet is dropped. bulletIndex is left just past the slot used.
        for (int i = 0; i < 20; i++) {
            if (bulletIndex == 20) {
                bulletIndex = 0;
            }
            if (bullets[bulletIndex++] == null) {
                bullets[bulletIndex - 1] = bullet;
                return;
            }
        }

    }

    /**
     * Adds effect zone (like explosions, or damage areas) to the game world.
     */
    static void addZone(int x, int y, int kind, Sprite sprite) {
        // Same ring search as addBullet; a zone is dropped when all 20 slots are busy.
        for (int i = 0; i < 20; i++) {
            if (zoneIndex == 20) {
                zoneIndex = 0;
            }
            if (zones[zoneIndex++] == null) {
                zones[zoneIndex - 1] = new Zone(x, y, kind, sprite);
                return;
            }
        }

    }

    /**
     * Checks if two rectangular areas intersect (AABB collision check).
     */
    static boolean intersects(Rect a, Rect b) {
        // The tests are strict, so boxes that only touch do not intersect: a.right 10 against
        // b.left 10 is false.
        if (a.right > b.left && b.right > a.left
                && a.top < b.bottom && b.top < a.bottom) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the edge of b that a touches on the given side, or 9999 if none.
     */
    static int edgeHit(Rect a, Rect b, int side) {
        int result = 9999;
        // Side 1 asks whether a's left edge lies inside b and returns b.right. Side 2 does the
        // same for the right edge and returns b.left. Sides 4 and 8 work the same way for the top
        // and bottom edges.
        if (side == 1 && a.left >= b.left && a.left < b.right
                && a.top < b.bottom && a.bottom > b.top) {
            result = b.right;
        } else {
            if (side == 2 && a.right <= b.right && a.right > b.left
                    && a.top < b.bottom && a.bottom > b.top) {
                result = b.left;
            } else if (side == 4 && a.top > b.top
                    && a.right > b.left && a.left < b.right && a.top < b.bottom) {
                result = b.bottom;
            } else if (side == 8 && a.bottom < b.bottom
                    && a.right > b.left && a.left < b.right && a.bottom > b.top) {
                result = b.top;
            }
        }

        return result;
    }

    /**
     * Constructor, stores the instance.
     */
    public GameMidlet() {
        // instance is the handle the static code uses for app properties, resources and
        // destroyApp.
        instance = this;
    }

    /**
     * Opens a game resource file as an input stream.
     */
    static DataInputStream openResource(String name) {
        // Paths are resolved from the root of the application's resources.
        return new DataInputStream(instance.getClass().getResourceAsStream("/" + name));
    }

    /**
     * Pauses the main game thread for a specified number of milliseconds.
     */
    static void pauseFor(long millis) {
        // Every pause also runs the garbage collector, and the loaders use that between big
        // allocations.
        System.gc();
        try {
            Thread.yield();
            Thread.sleep(millis);
        } catch (Exception e1) {
        }
        // Resetting lastSleepTime keeps a deliberate pause from counting as lag in run's check.
        lastSleepTime = System.currentTimeMillis();
    }

    /**
     * Called when the application is started.
     */
    protected void startApp() {
        // Setup runs only on the first start; later calls just show the canvas again.
        if (!running) {
            byte status = -1;
            try {
                status = IASDK.start(this);
            } catch (Throwable e1) {
            }

            // Any status from IASDK.start other than 0, including a failed call, closes the app.
            if (status != 0) {
                notifyDestroyed();
                return;
            }

            // The text table must be cached before anything calls getText, getIntValue or
            // getBoolValue.
            readText(null); // load the text table

            canvas = new GameCanvas();
            gameThread = new Thread(this);
            gameThread.start();

            // run waits in a loop until running is set here, after the thread has started.
            running = true;
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.showNotify();
    }

    /**
     * Called when the app is paused.
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * Called when the app is closed.
     */
    protected void destroyApp(boolean force) {
        destroyed = true;
        running = false;
        // destroyed stops run from calling this again after its loop ends. Progress is saved
        // before shutdown.
        saveProgress();
        Sound.closeAll();
        gameThread = null;
        System.gc();
        try {
            IASDK.exitApp();
        } catch (Throwable e1) {
        }

        notifyDestroyed();
    }

    /**
     * Opens the pause menu when the game loop has fallen far behind, and forces a redraw.
     */
    static final void resumeFromPause() {
        // run calls this when a frame is far behind schedule. During play it drops into the pause
        // menu; on any screen it forces a redraw.
        if (screenId == 4) {
            Sound.stopAll();
            inputFlags = 0;
            setScreen(34);
        }

        needsRedraw = true;
    }

    /**
     * Main game loop. Handles game initialization, level managing, input processing, and game state.
     */
    public void run() {

        // Wait for started state
        while (!running) {
            pauseFor(15L);
        }

        // Read application properties and settings
        hasWapFlag = getBoolValue("_WAP", hasWapFlag);
        // Settings come from the text table. An "_" key falls back to the same key without the
        // underscore and is then removed, so each can be read only once.
        String siteUrl = null;
        try {
            siteUrl = instance.getAppProperty("URL_ECAP_GMG");
        } catch (Exception e1) {
        }

        // A site URL property of at least three characters counts as present.
        if (siteUrl != null && siteUrl.length() >= 3) {
            hasSiteUrl = true;
        }

        hasSmsFlag = getBoolValue("_SMS", hasSmsFlag);
        frameDelay = getIntValue("_TICK", (int) frameDelay);
        limitMs = getIntValue("_LIMIT", (int) limitMs);
        splashMs = getIntValue("_SPLASH", (int) splashMs);
        minSleep = getIntValue("_DEFSLP", (int) minSleep);

        screenId = 1;

        if (logoStep == 0) {
            canvas.renderFrame();
        }

        canvas.initScreen();

        // Painting moves logoStep forward. An odd step holds the current logo for splashMs, and an
        // even step waits one frame.
        while (logoStep < 5) {
            canvas.renderFrame();
            pauseFor((logoStep % 2 == 1) ? splashMs : frameDelay);
        }

        try {
            setScreen(3);
            setProgress(2);
            // A new save has only the tips bit set, level 0 and no saved position.
            byte[] bs;
            (bs = new byte[10])[0] = 4;
            RecordStore store;
            // The first launch creates record 1; later launches read it back.
            if ((store = RecordStore.openRecordStore("c", true)).getNumRecords() == 0) {
                store.addRecord(bs, 0, bs.length);
            } else {
                bs = store.getRecord(1);
            }

            Sound.soundOn = (bs[0] & 1) > 0;
            Sound.vibraOn = (bs[0] & 2) > 0;
            tipsEnabled = (bs[0] & 4) > 0;
            hasSavedPos = (bs[0] & 8) > 0;
            maxLevel = bs[1];
            // Decodes the little-endian values that saveProgress wrote.
            savedX = (bs[2] & 0xFF)
                    | ((bs[3] & 0xFF) << 8)
                    | ((bs[4] & 0xFF) << 16)
                    | ((bs[5] & 0xFF) << 24);
            savedY = (bs[6] & 0xFF)
                    | ((bs[7] & 0xFF) << 8)
                    | ((bs[8] & 0xFF) << 16)
                    | ((bs[9] & 0xFF) << 24);
            store.closeRecordStore();
            setProgress(4);
            hyphenate = getBoolValue("_BW", hyphenate);
            // _DFVAL chooses the system font with outline colors from _DFT and _DFF. Otherwise
            // font.dat is loaded.
            if (useSystemFont = getBoolValue("_DFVAL", useSystemFont)) {
                fontColor = getIntValue("_DFT", fontColor);
                fontShadowColor = getIntValue("_DFF", fontShadowColor);
            } else {
                String[] fontNames = new String[]{"font"};
                if (!useSystemFont) {
                    try {
                        fontChars = new String[fontNames.length][];
                        fontImages = new Image[fontNames.length][];
                        fontOffsets = new int[fontNames.length][][];
                        fontWidths = new byte[fontNames.length][][];
                        fontAdvance = new int[fontNames.length][];
                        fontSpacing = new byte[fontNames.length];

                        for (int i = 0; i < fontNames.length; i++) {
                            DataInputStream stream;
                            // font.dat: a strip count byte; then for each strip, a short byte
                            // length and that many image bytes, a character count byte, one width
                            // byte per character, and a UTF string of the characters.
                            byte glyphCount = (stream = new DataInputStream(openResource(fontNames[i] + ".dat"))).readByte();
                            fontChars[i] = new String[glyphCount];
                            fontImages[i] = new Image[glyphCount];
                            fontOffsets[i] = new int[glyphCount][];
                            fontWidths[i] = new byte[glyphCount][];
                            fontAdvance[i] = new int[glyphCount];
                            for (int g = 0; g < glyphCount; g++) {
                                byte[] imgBytes = new byte[stream.readShort()];
                                stream.readFully(imgBytes);
                                fontImages[i][g] = Image.createImage(imgBytes, 0, imgBytes.length);
                                byte widthCount = stream.readByte();
                                fontOffsets[i][g] = new int[widthCount + 1];
                                fontWidths[i][g] = new byte[widthCount];
                                stream.readFully(fontWidths[i][g]);
                                for (int k = 0; k < widthCount; k++) {
                                    if (fontSpacing[i] < fontWidths[i][g][k]) {
                                        fontSpacing[i] = fontWidths[i][g][k];
                                    }
                                    // Offsets are running sums of widths. Widths 5, 6 and 4 give
                                    // offsets 0, 5, 11 and 15.
                                    fontOffsets[i][g][k + 1] = fontOffsets[i][g][k] + fontWidths[i][g][k];
                                }
                                fontChars[i][g] = stream.readUTF();
                            }
                            stream.close();
                        }
                    } catch (Exception e1) {
                    }
                }
            }
            setProgress(6);
            // setProgress stays below 10 here because firstRun is still set.
            Sound.init(getText("SP"));
            setProgress(8);
        } catch (Exception e1) {
        }


        while (running) {
            try {
                // The first loop pass loads sprites.pack and the 22 animation sets from ani.pack,
                // then opens the main menu.
                if (firstRun) {
                    firstRun = false;
                    setScreen(3);
                    SpriteGrid.initGrid();
                    SpriteGrid.clearGrid();
                    setProgress(10);
                    cameraLead = GameCanvas.width >> 2;
                    int baseProgress = currentTarget;
                    int loaded = 0;
                    Image[] images = PackLoader.loadPack("sprites.pack", 70);
                    InputStream stream = openResource("ani.pack");
                    Animation[][] loadedSets = new Animation[22][];

                    // Loop through animation sets
                    for (int i = 0; i < loadedSets.length; i++) {
                        int animCount = stream.read();
                        Animation[] setItems = loadedSets[i] = new Animation[animCount];
                        for (int j = 0; j < animCount; j++) {
                            int flip = 0;
                            int frameCount;
                            // A frame count of 128 or more marks an animation with a mirrored
                            // twin; the twin is stored in next.
                            if ((frameCount = stream.read()) >= 128) {
                                frameCount -= 128;
                                flip = 1;
                            }
                            Animation anim = setItems[j] = new Animation(frameCount);
                            Animation mirror = null;
                            if (flip != 0) {
                                mirror = new Animation(frameCount);
                                anim.next = mirror;
                            }
                            for (int k = 0; k < anim.frameTotal; k++) {
                                int imgIdx;
                                // Each frame is a two-byte image index followed by two signed
                                // offset bytes. Index 3000 leaves the frame empty and has no
                                // offsets. The twin's frame data follows each frame.
                                if ((imgIdx = (stream.read() << 8) + stream.read()) != 3000) {
                                    anim.frames[k] = images[imgIdx];
                                    anim.offsetX[k] = (byte) stream.read();
                                    anim.offsetY[k] = (byte) stream.read();
                                }
                                int mirrorIdx;
                                if (flip != 0
                                        && (mirrorIdx = (stream.read() << 8) + stream.read()) != 3000) {
                                    mirror.frames[k] = images[mirrorIdx];
                                    mirror.offsetX[k] = (byte) stream.read();
                                    mirror.offsetY[k] = (byte) stream.read();
                                }
                            }
                            loaded++;
                            int progress;
                            // Progress rises one percent per 9 animations from the base of 10;
                            // after 45 animations it is 15.
                            if ((progress = baseProgress + loaded * 10 / 90) > currentTarget + 1) {
                                setProgress(progress);
                            }
                        }
                    }
                    stream.close();
                    setProgress(90);
                    // Set indices map to fixed roles. A few animations get a custom frameDelay
                    // here.
                    Player.states = loadedSets[0];
                    anim2Set = loadedSets[1];
                    shadow2Set = loadedSets[2];
                    anim2Set[4].frameDelay = 1;
                    anim2Set[5].frameDelay = 1;
                    shadow2Set[4].frameDelay = 1;
                    shadow2Set[5].frameDelay = 1;
                    anim1Set = loadedSets[3];
                    shadow1Set = loadedSets[4];
                    anim16Set = loadedSets[5];
                    shadow16Set = loadedSets[6];
                    anim0Set = loadedSets[7];
                    anim17Set = loadedSets[8];
                    shadow17Set = loadedSets[9];
                    anim17Set[1].frameDelay = 3;
                    shadow17Set[1].frameDelay = 3;
                    shadow17Set[5].frameDelay = 3;
                    anim17Set[5].frameDelay = 3;
                    Player.shadows = loadedSets[10];
                    // Set 12 becomes itemAnims; entry 3 is stopped so paintWorld can choose its
                    // frame per weapon.
                    bossSet = loadedSets[11];
                    (itemAnims = loadedSets[12])[3].stop();
                    setProgress(93);
                    (flashAnims = loadedSets[13])[0].restart();
                    flashAnims[1].restart();
                    flashAnims[2].restart();
                    // The player's weapon effects are copies, so they play apart from the flash
                    // templates.
                    Player.weapons[0] = flashAnims[0].copy();
                    Player.weapons[1] = flashAnims[1].copy();
                    setProgress(96);
                    animations = loadedSets[14];
                    shadowAnimations = loadedSets[15];
                    hitAnims = loadedSets[16];
                    fireAnims = loadedSets[17];
                    smokeAnims = loadedSets[18];
                    (laserAnims = loadedSets[19])[0].playing = false;
                    (animSetT = loadedSets[20])[0].restart();
                    // The laser template is stored not playing and actors use copies of it;
                    // animSetT[0] starts running and is shared by sprites of kind 4.
                    effects = loadedSets[21];
                    setProgress(100);
                    setScreen(32);
                }

                // While paused, no screen logic or rendering runs; the loop only sleeps.
                if (paused) {
                    // Game is paused
                    pauseFor(frameDelay);
                    continue;
                }

                switch (screenId) {
                    case -5: { // "More games" link dialog
                        if ((inputFlags & 1 << 9) != 0) { // right (yes)
                            // A true result from openUrl clears running, which ends the main loop
                            // and the app. False returns to the main menu.
                            if (running = !GameCanvas.openUrl(getText("URLI"))) {
                                // Return to main menu
                                setScreen(32);
                            }
                        } else if ((inputFlags & 1 << 8) != 0) { // left (no)
                            // Return to main menu
                            setScreen(32);
                        }
                        break;
                    }
                    case -4: { // Site link dialog
                        if ((inputFlags & 1 << 9) != 0) { // right (yes)
                            if (running = !GameCanvas.openUrl(getText("URLG"))) {
                                // Return to main menu
                                setScreen(32);
                            }
                        } else if ((inputFlags & 1 << 8) != 0) { // left (no)
                            // Return to main menu
                            setScreen(32);
                        }
                        break;
                    }
                    case -3: { // Victory screen
                        // Any input on the victory screen starts the scrolling text.
                        if (inputFlags != 0) {
                            setScreen(41);
                        }
                        break;
                    }
                    case -2: { // Exit confirmation dialog
                        if ((inputFlags & 1 << 9) != 0) { // right (yes)
                            running = false;
                        } else if ((inputFlags & 1 << 8) != 0) { // left (no)
                            // Return to main menu
                            setScreen(32);
                        }
                        break;
                    }
                    case 4: // Game world
                        updateGame();
                        break;
                    case 32: // Main menu
                    case 33: // Options from the main menu
                    case 34: // Pause menu
                    case 35: { // Options from the pause menu
                        int reported;
                        if (pendingGameOver) {
                            pendingGameOver = false;
                            try {
                                // Reports progress as (levelIndex+1) tenths: index 2 reports 30.
                                if (IASDK.gameOver((int) ((reported = levelIndex + 1) / 10.0f * 100.0f), reported, reported) != 0) {
                                    instance.destroyApp(true);
                                    break;
                                }
                            } catch (Exception e1) {
                            }
                        }
                        // The left softkey selects the last entry (EXT, BACK or MMENU) and acts as
                        // select through flag value 16.
                        if ((inputFlags & 1 << 8) != 0) { // left (Back)

                            // Select the last menu item
                            menuSel = menuItems.length - 1;
                            inputFlags = 16;
                        }
                        if ((inputFlags & 1 << 2) != 0) {
                            // Move up the menu
                            if (--menuSel < 0) {
                                // Up from the first entry wraps to the last one and scrolls so it
                                // is the bottom row. With 8 entries and 5 visible rows, menuSel is
                                // 7 and menuTop is 3.
                                menuTop = (1 - ((lineCountVisible < menuItems.length) ? lineCountVisible : menuItems.length)) + (menuSel = menuItems.length - 1);
                            } else if (menuSel < menuTop) {
                                menuTop = menuSel;
                            }
                            needsRedraw = true;
                        }
                        // Down past the last entry wraps to the top, and stepping below the
                        // visible rows scrolls one row.
                        if ((inputFlags & 1 << 3) != 0) {
                            // Move down the menu
                            if (++menuSel >= menuItems.length) {
                                // Wrap around to the first item
                                menuTop = 0;
                                menuSel = 0;
                            } else if (menuSel >= menuTop + lineCountVisible) {
                                menuTop++;
                            }
                            needsRedraw = true;
                        }
                        // Select counts only when bit 16 is alone, or when the right softkey is
                        // pressed.
                        if (inputFlags == 16 || (inputFlags & 1 << 9) != 0) {
                            // Handle menu item selection
                            if (screenId == 32) {

                                if (menuSel == 0) {
                                    // continue
                                    levelIndex = maxLevel;
                                    // Continue resumes at maxLevel. New Game resets maxLevel to 0,
                                    // which is saved by the next loadLevel.
                                    loadLevel();
                                }
                                if (menuSel == 1) {
                                    // start from the beginning (reset progress)
                                    maxLevel = 0;
                                    levelIndex = 0;
                                    loadLevel();
                                }
                                if (menuSel == 2) {
                                    // Goto options menu
                                    setScreen(screenId + 1);
                                }
                                if (menuSel == 3) {
                                    // Goto help
                                    setScreen(37);
                                }
                                if (menuSel == 4) {
                                    // Goto about screen
                                    setScreen(36);
                                }
                                // The exit index follows the menu built in setScreen: 5, 6 or 7
                                // entries before EXT.
                                if (menuSel == (hasWapFlag
                                        ? (hasSiteUrl ? 6 : 7)
                                        : 5)) {
                                    // Go to exit confirmation screen
                                    setScreen(-2);
                                }
                                // SITE appears at index 5 only with _WAP and no site URL, and MORE
                                // follows it or takes 5.
                                if (hasWapFlag && !hasSiteUrl && menuSel == 5) {
                                    setScreen(-4);
                                }
                                if (hasWapFlag && menuSel == (hasSiteUrl ? 5 : 6)) {
                                    // "More games" selected
                                    setScreen(-5);
                                }
                            } else {
                                if (screenId == 34) {
                                    if (menuSel == 0) {
                                        // Continue
                                        Animation.paused = false;
                                        setScreen(4);
                                        Sound.stopAll();
                                    }
                                    if (menuSel == 1) {
                                        // Options
                                        setScreen(screenId + 1);
                                    }
                                    if (menuSel == 2) {
                                        // Help
                                        setScreen(38);
                                    }
                                    // Leaving to the main menu queues the game-over report for the
                                    // next menu tick. setScreen then frees the level, since it
                                    // moves from 34 to 32.
                                    if (menuSel == 3) {
                                        // Main menu
                                        pendingGameOver = true;
                                        setScreen(32);
                                    }
                                } else { // Options
                                    // Offset for hidden menu items
                                    int offset = 0;
                                    // offset turns the shown row into the full option index. With
                                    // no sound row, shown row 0 is option 1, vibration.
                                    if (Sound.hasSound) {
                                        if (menuSel == 0) { // Sound option
                                            // Turning sound off stops everything at once. Turning
                                            // it on restarts the menu music only in main-menu
                                            // options.
                                            if (!(Sound.soundOn = !Sound.soundOn)) {
                                                Sound.stopAll();
                                            }
                                            menuItems[menuSel] = getText("SND") + ": " + getText(Sound.soundOn ? "ON" : "OFF");
                                            if (screenId == 33) {
                                                Sound.play(0, true, true);
                                            }
                                        }
                                    } else {
                                        // Shift menu items due to missing entry
                                        offset++;
                                    }
                                    if (Sound.hasVibra) {
                                        if (menuSel + offset == 1) { // Vibra option
                                            Sound.vibraOn = !Sound.vibraOn;
                                            menuItems[menuSel] = getText("VBR") + ": " + getText(Sound.vibraOn ? "ON" : "OFF");
                                        }
                                    } else {
                                        offset++;
                                    }
                                    if (menuSel + offset == 2) {
                                        // Tips option
                                        tipsEnabled = !tipsEnabled;
                                        menuItems[menuSel] = getText("TPS") + ": " + getText(tipsEnabled ? "ON" : "OFF");
                                    }
                                    if (menuSel + offset == 3) {
                                        // Goto previous menu
                                        setScreen(screenId - 1);
                                    }
                                    // Every select in options, including Back, saves the settings.
                                    needsRedraw = true;
                                    saveProgress();
                                }
                            }
                        }
                        // Clearing the flags makes each press act once.
                        inputFlags = 0;
                        Thread.yield();
                        break;
                    }
                    case 36: // About screen
                    case 39: { // Game over screen
                        // Any input returns to the main menu; leaving game over also queues its
                        // report.
                        if (inputFlags != 0) {
                            if (screenId == 39) {
                                pendingGameOver = true;
                            }
                            // Return to main menu
                            setScreen(32);
                        }
                        break;
                    }
                    case 37: // Help from the main menu
                    case 38: // Help from the pause menu
                    case 40: // Level text screen
                    {
                        if (inputFlags != 0) {
                            needsRedraw = true;
                        }
                        // Up and down scroll only when pressed alone.
                        if (inputFlags == 4) {
                            if (menuScroll > 0) {
                                menuScroll--;
                            }
                            inputFlags = 0;
                        }
                        if (inputFlags == 8) {
                            menuScroll++;
                            inputFlags = 0;
                        }
                        // Screen height (minus margins)
                        int height = GameCanvas.height - 20;
                        // Repeats paintMenu's box geometry so the page size matches what is on
                        // screen.
                        int lineH = getLineHeight(0);
                        int rows = (height - 6 - (lineH >> 1)) / lineH;
                        int top;
                        if ((top = height - 6 - (lineH >> 1) - wrappedLines.length * lineH) < 0) {
                            top = height - 6 - (lineH >> 1) - rows * lineH;
                        }
                        int dy;
                        if ((rightSoftText != null || leftSoftText != null)
                                && (dy = 10 + (top >> 1) - getLineHeight(0)) < 0) {
                            rows = (height + dy - 6 - (lineH >> 1)) / lineH;
                        }
                        if ((inputFlags & 1 << 9) != 0) { // right (page down)
                            menuScroll += rows;
                            inputFlags = 0;
                        }
                        // menuScroll is clamped so no more than three blank lines show after the
                        // text. With 30 lines and 15 rows it tops out at 18.
                        if (menuScroll + rows > wrappedLines.length + 3) {
                            menuScroll = Math.max(0, wrappedLines.length + 3 - rows);
                        }
                        // Back returns to whichever screen opened the text: main menu, pause menu,
                        // or play.
                        if ((inputFlags & 1 << 8) != 0) { // left (return to previous screen)
                            menuScroll = 0;
                            wrappedLines = null;
                            if (screenId == 37) {
                                // Return to main menu
                                setScreen(32);
                            } else if (screenId == 38) {
                                // Return to the pause menu
                                setScreen(34);
                            } else {
                                // Return to game
                                setScreen(4);
                            }
                            inputFlags = 0;
                        }
                        break;
                    }
                    case 41: { // Scrolling text after victory
                        // scrollX counts ticks. A page turns after 150 ticks, or after 50 once
                        // lineIndex is 5 or more, except on the last page.
                        if (++scrollX > 50 && lineIndex >= 5 && lineIndex != lines.length - 1
                                || scrollX > 150) {
                            scrollX = 0;
                            if (++lineIndex < lines.length) {
                                needsRedraw = true;
                                setText(lines[lineIndex], 2, 0, true);
                                // The page's height goes into cameraLead for paintMenu's scroll.
                                // With an 11-pixel line and 9 lines it is 120, and a 208-pixel
                                // screen centers it at y 44.
                                cameraLead = (getLineHeight(0) + 1) * (wrappedLines.length + 1);
                                if ((scrollY = GameCanvas.height - cameraLead >> 1) < 0) {
                                    scrollY = 0;
                                }
                            }
                        }
                        // The scroller ends after its last page or on the left softkey. cameraLead
                        // gets its camera value back.
                        if (lineIndex == lines.length || (inputFlags & 1 << 8) != 0) {
                            wrappedLines = null;
                            // the text's height was kept in cameraLead: the camera's lead again
                            cameraLead = GameCanvas.width >> 2;
                            setScreen(32);
                        }
                    }
                }

                Thread.yield();
                canvas.renderFrame();
                long now = System.currentTimeMillis();

                // sleepA aims for frameDelay since the last frame's end and is never less than
                // minSleep. sleepB measures lateness from the last frame or pauseFor.
                long sleepA = frameDelay - (now - lastFrameTime);
                long sleepB = frameDelay - (now - lastSleepTime);
                if (sleepA < minSleep) {
                    sleepA = minSleep;
                }
                Thread.sleep(sleepA);
                // The frame's end is recorded as the expected wake-up time.
                lastSleepTime = lastFrameTime = now + sleepA;

                // A frame more than limitMs late, with limitMs above frameDelay, calls
                // resumeFromPause. With a limit of 2000, a 2100 ms gap from frameDelay 60 gives
                // -2040 and triggers it.
                if (limitMs > frameDelay && sleepB < -limitMs) {
                    resumeFromPause();
                }

            } catch (Exception e1) {
            }
        }
        // Reached when running is cleared by Exit or a link; destroyApp runs once.
        if (!destroyed) {
            destroyApp(false);
        }
    }

    /**
     * Draws a text string at the given position using the bitmap font or system font.
     * Supports basic pseudo-anchors (center, right, bottom, vcenter).
     */
    private static void drawText(int fontIndex, Graphics graphics, String text, int x, int y, int anchor) {
        if (text == null || graphics == null) {
            return;
        }

        // Adjust X based on center (0x1) or right (0x8) pseudoanchors.
        if ((anchor & 1) == 1) {
            // Bit 1 centers and bit 8 right-aligns on x. Bit 64 centers and bit 32 bottom-aligns
            // on y. Measurements always use font 0, whatever fontIndex is passed.
            x -= getTextWidth(0, text) >> 1;
        }
        if ((anchor & 8) == 8) {
            x -= getTextWidth(0, text);
        }

        // Adjust Y based on vcenter (0x40) or bottom (0x20).
        if ((anchor & 64) == 64) {
            y -= getLineHeight(0) >> 1;
        }
        if ((anchor & 32) == 32) {
            y -= getLineHeight(0);
        }

        // The system font gets an eight-direction outline in the shadow color, then the text in
        // the main color on top.
        if (useSystemFont) {
            // Draw in MIDP system font.
            graphics.setColor(fontShadowColor);
            // Draw the outline.
            graphics.drawString(text, x - 1, y, 20);
            graphics.drawString(text, x - 1, y - 1, 20);
            graphics.drawString(text, x, y - 1, 20);
            graphics.drawString(text, x + 1, y - 1, 20);
            graphics.drawString(text, x + 1, y, 20);
            graphics.drawString(text, x + 1, y + 1, 20);
            graphics.drawString(text, x, y + 1, 20);
            graphics.drawString(text, x - 1, y + 1, 20);
            // Draw main text.
            graphics.setColor(fontColor);
            graphics.drawString(text, x, y, 20);
            return;
        }

        // Use the bitmap font if it was loaded.
        if (fontImages == null) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // pen is the x where the next character starts.
        int pen = x;
        for (int c = 0; c < text.length(); c++) {
            if (text.charAt(c) != ' ') {
                for (int g = 0; g < fontChars[0].length; g++) {
                    int charIdx;
                    // Finds the strip that holds the character. A character found in no strip
                    // draws nothing and does not move the pen.
                    if ((charIdx = fontChars[0][g].indexOf(text.charAt(c))) != -1) {
                        // The clip shows exactly one character; the strip is shifted left by that
                        // character's offset so it lands at pen.
                        graphics.clipRect(pen, y, fontWidths[0][g][charIdx], fontImages[0][g].getHeight());
                        graphics.drawImage(fontImages[0][g], pen - fontOffsets[0][g][charIdx], y, 20);
                        // The caller's clip is restored after each character.
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        pen += fontWidths[0][g][charIdx] + fontAdvance[0][g];
                        break;
                    }
                }
            } else {
                // A space moves the pen by half the widest character plus strip 0's extra advance.
                pen += (fontSpacing[0] >> 1) + fontAdvance[0][0];
            }
        }
        return;
    }

    /**
     * Returns the line height for the specified font index.
     */
    private static int getLineHeight(int fontIndex) {
        if (useSystemFont) {
            return Font.getDefaultFont().getHeight();
        } else if (fontImages != null) {
            // The line height is the height of the font's first strip, and 0 when no font is
            // loaded.
            return fontImages[fontIndex][0].getHeight();
        }
        return 0;
    }

    /**
     * Returns the rendered width of the given text string for the specified font.
     */
    private static int getTextWidth(int fontIndex, String text) {
        if (useSystemFont && text != null) {
            return Font.getDefaultFont().stringWidth(text);
        } else if (text != null) {
            // Adds widths exactly as drawText moves its pen, so centering matches what is drawn.
            int width = 0;
            for (int c = 0; c < text.length(); c++) {
                if (text.charAt(c) != ' ') {
                    for (int g = 0; g < fontChars[fontIndex].length; g++) {
                        int charIdx;
                        if ((charIdx = fontChars[fontIndex][g].indexOf(text.charAt(c))) != -1) {
                            width += fontWidths[fontIndex][g][charIdx] + fontAdvance[fontIndex][g];
                            break;
                        }
                    }
                } else {
                    width += (fontSpacing[fontIndex] >> 1) + fontAdvance[fontIndex][0];
                }
            }
            return width;
        }
        return 0;
    }

    /**
     * Reads the text table from the strings file. With a null key, all plain entries are cached;
     * otherwise the matching "__" entry is returned.
     */
    private static String readText(String key) {
        // r.dat is read from the start on every call, as a list of UTF strings.
        DataInputStream stream = openResource("r.dat");
        try {
            String line;
            // readUTF throws at end of file instead of returning null, so the catch is what ends
            // the loop.
            while ((line = stream.readUTF()) != null) {
                int colon;
                // The name ends at the first colon, and the value starts two characters later:
                // "OK: Ok" gives "Ok".
                if ((colon = line.indexOf(58)) > -1) {
                    String name = line.substring(0, colon);
                    // Without a key, every entry whose name does not start with "__" is cached.
                    // With a key, only an exact "__" name match is returned.
                    if (key != null || name.startsWith("__")) {
                        if (!name.startsWith("__")
                                || key == null
                                || name.compareTo(key) != 0) {
                            continue;
                        }
                        return line.substring(colon + 2, line.length());
                    }
                    texts.put(name, line.substring(colon + 2, line.length()));
                }
            }
        } catch (Exception e1) {
        } finally {
            try {
                stream.close();
            } catch (Exception e1) {
            }
        }
        // Returns null when the key is not found.
        pauseFor(1L);
        return null;
    }

    /**
     * Retrieves a string by key prefix syntax (__, _, none).
     */
    private static String getText(String key) {
        String text = null;
        if (key != null) {
            // "__" keys are read from the file; other keys come from the cache. An uncached "_"
            // key falls back to the key without the underscore.
            if (key.startsWith("__")) {
                text = readText(key);
            } else if (texts.containsKey(key)) {
                text = (String) texts.get(key);
            } else if (key.startsWith("_")) {
                text = getText(key.substring(1));
            }
            // The "_" entry is removed after lookup, so a second request goes straight to the
            // fallback.
            if (key.startsWith("_")) {
                texts.remove(key);
            }
        }
        if (text != null) {
            return text;
        }
        // A missing text becomes a visible marker: getText("xyz") returns "-=XYZ=-".
        return "-=" + String.valueOf(key).toUpperCase() + "=-";
    }

    /**
     * Retrieves integer value from the text table.
     */
    static int getIntValue(String key, int defaultValue) {
        if (key != null) {
            int result = defaultValue;
            if (texts.containsKey(key)) {
                try {
                    // Text that does not parse yields the default; the same "_" fallback and
                    // removal as getText apply.
                    result = Integer.parseInt((String) texts.get(key));
                } catch (Exception e1) {
                    result = defaultValue;
                }
            } else if (key.startsWith("_")) {
                result = getIntValue(key.substring(1), defaultValue);
            }
            if (key.startsWith("_")) {
                texts.remove(key);
            }
            return result;
        }
        return defaultValue;
    }

    /**
     * Retrieves a boolean value from the text table.
     */
    static boolean getBoolValue(String key, boolean defaultValue) {
        if (key != null) {
            boolean result = defaultValue;
            if (texts.containsKey(key)) {
                try {
                    // Any nonzero integer means true; text that does not parse gives the default.
                    result = Integer.parseInt((String) texts.get(key)) != 0;
                } catch (Exception e1) {
                    result = defaultValue;
                }
            } else if (key.startsWith("_")) {
                result = getBoolValue(key.substring(1), defaultValue);
            }
            if (key.startsWith("_")) {
                texts.remove(key);
            }
            return result;
        }
        return defaultValue;
    }

    /**
     * Converts a string array of integers into an int[] array, using a default value for invalid entries.
     */
    static int[] parseIntArray(String[] values, int fallback) {
        if (values == null) {
            return null;
        }
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            try {
                // Entries that fail to parse get fallback, and the array keeps the same length as
                // the input.
                result[i] = Integer.parseInt(values[i]);
            } catch (Exception e1) {
                result[i] = fallback;
            }
        }
        return result;
    }

    /**
     * Splits text into parts based on a string delimiter.
     */
    static String[] splitText(String text, boolean translate, String separator) {
        if (translate) {
            text = getText(text);
        }
        int count = 0;
        int sepLen = separator.length();
        int found;
        // First pass counts the parts: "a\n###\nb" with the five-character separator finds it once
        // and counts 2. Text without the separator counts 1.
        for (int pos = 0; pos > -1; pos = (found
                = text.indexOf(separator, pos))
                + ((found > -1) ? sepLen : 0)) {
            count++;
        }
        String[] parts = new String[count];
        int start = 0;
        int end = 0;
        while (end > -1) {
            end = text.indexOf(separator, start);
            // Second pass fills parts in order; count falls to index them from 0.
            parts[parts.length - count--] = text.substring(
                    start, (end > -1) ? end : text.length());
            start = end + sepLen;
        }
        return parts;
    }

    /**
     * Wraps text to fit width. Handles hyphenation and line breaking at spaces or punctuation.
     */
    private static void setText(String text, int margin, int unused, boolean hyphenateWords) {
        // Compute width
        int maxWidth = GameCanvas.width - (margin << 1);
        // A newline is added so the last line is flushed as well; maxWidth leaves margin pixels on
        // each side.
        String full = text + '\n';
        // wrappedLines is empty unless the width fits more than four W characters.
        wrappedLines = new String[0];

        if (maxWidth > getTextWidth(0, "WWWW") && full != null) {
            try {
                Vector vector = new Vector();
                int lineStart = 0;
                int lineStartHolder = 0;

                while (lineStart < full.length()) {
                    boolean broke = false;
                    int cut;
                    // Grows the line one character at a time until it is too wide or reaches a
                    // newline. A newline ends the line without the newline itself.
                    for (cut = lineStart + 1; cut <= full.length(); cut++) {
                        if (getTextWidth(0, full.substring(lineStart, cut)) > maxWidth) {
                            cut--;
                            break;
                        }
                        if (full.charAt(cut - 1) == '\n') {
                            vector.addElement(full.substring(lineStart, cut - 1));
                            broke = true;
                            break;
                        }
                    }

                    int maxCut = cut;
                    // Looks back for a space or newline to break at. With hyphenateWords the
                    // search goes back to the line start; otherwise it goes back only halfway, so
                    // lines stay at least half full.
                    for (; cut > lineStart + (hyphenateWords ? 0 : (maxCut - lineStart >> 1)) && !broke; cut--) {
                        switch (full.charAt(cut)) {
                            case '\n':
                            case ' ':
                                vector.addElement(full.substring(lineStart, cut));
                                broke = true;
                                cut++;
                        }
                    }

                    if (!broke) {
                        cut = maxCut;
                    }

                    // Otherwise it breaks after punctuation. A line containing '@' may search back
                    // to its very start.
                    while (!broke
                            && ((full.substring(lineStart, maxCut).lastIndexOf('@') > -1)
                            ? cut > lineStart
                            : cut > lineStart + (hyphenateWords ? 0 : (maxCut - lineStart >> 1)))) {
                        switch (full.charAt(cut - 1)) {
                            case '-':
                            case '.':
                                String part;
                                int lastAt = (part = full.substring(lineStart, cut)).lastIndexOf('@');
                                int lastSpace = part.lastIndexOf(' ');
                                int lastComma = part.lastIndexOf(',');
                                int lastBang = part.lastIndexOf('!');
                                int lastQuest = part.lastIndexOf('?');
                                int lastColon = part.lastIndexOf(':');
                                int lastSemi = part.lastIndexOf(';');
                                int lastAmp = part.lastIndexOf('&');
                                // A '-' or '.' after an '@' that has no later space or punctuation
                                // is skipped, so text such as an e-mail address stays whole.
                                if (lastAt > -1
                                        && lastAt > lastSpace && lastAt > lastComma
                                        && lastAt > lastBang && lastAt > lastQuest
                                        && lastAt > lastColon && lastAt > lastSemi
                                        && lastAt > lastAmp) {
                                    break;
                                }
                            case '!':
                            case '&':
                            case ',':
                            case ':':
                            case ';':
                            case '?':
                            case '@':
                                vector.addElement(full.substring(lineStart, cut));
                                broke = true;
                                cut++;
                        }
                        cut--;
                    }

                    // With no break point and _BW on, the word is split with a hyphen. The cut
                    // moves back 1 character, or by a third of the line (a sixth without
                    // hyphenateWords) when the next character is punctuation or a space: a
                    // 30-character line backs up 10.
                    if (!broke && maxCut > lineStart && hyphenate) {
                        int back = 1;
                        switch (full.charAt(maxCut)) {
                            case '\n':
                            case ' ':
                            case '!':
                            case '&':
                            case ',':
                            case '-':
                            case '.':
                            case ':':
                            case ';':
                            case '?':
                                int backCount;
                                back = (backCount = (maxCut - lineStart) / (hyphenateWords ? 3 : 6)) > 0
                                        ? backCount
                                        : 1;
                        }
                        cut = maxCut - back;
                        vector.addElement(full.substring(lineStart, cut) + '-');
                    }

                    // Leading spaces of the next line are skipped.
                    for (lineStart = cut;
                         lineStart < full.length() && full.charAt(lineStart) == ' ';
                         lineStart++) {
                    }
                }
                wrappedLines = new String[vector.size()];
                vector.copyInto(wrappedLines);
            } catch (Exception e1) {
            }

        }
    }

    /**
     * Handles pointer (touch) input.
     */
    static void handlePointer(int x, int y) {
        // Softkey hit areas match where paintMenu draws the labels, within the bottom line height.
        // Left sets 256 and right sets 512.
        if (softKeyOffset > 0) {
            if (leftSoftText != null && x >= ((GameCanvas.width - softKeyOffset >> 2)
                    - (getTextWidth(0, leftSoftText) >> 1))
                    && x <= ((GameCanvas.width - softKeyOffset >> 2)
                    + (getTextWidth(0, leftSoftText) >> 1))
                    && y >= GameCanvas.height - getLineHeight(0)) {
                inputFlags = 256;
            }
            if (rightSoftText != null && x >= (GameCanvas.width - (GameCanvas.width - softKeyOffset >> 2)
                    - (getTextWidth(0, rightSoftText) >> 1))
                    && x <= (GameCanvas.width - (GameCanvas.width - softKeyOffset >> 2)
                    + (getTextWidth(0, rightSoftText) >> 1))
                    && y >= GameCanvas.height - getLineHeight(0)) {
                inputFlags = 512;
            }
        } else {
            if (leftSoftText != null && x >= 0
                    && x <= getTextWidth(0, leftSoftText)
                    && y >= GameCanvas.height - getLineHeight(0)) {
                inputFlags = 256;
            }
            if (rightSoftText != null && x >= GameCanvas.width - getTextWidth(0, rightSoftText)
                    && y >= GameCanvas.height - getLineHeight(0)) {
                inputFlags = 512;
            }
        }
        switch (screenId) {
            case -5: // "More games" link dialog
            case -4: // Site link dialog
            case -2: // Exit confirmation dialog
            case 37: // Help from the main menu
            case 38: // Help from the pause menu
            case 40: { // Level text screen
                // Uses the same box geometry as paintMenu. Taps in the top half of the box scroll
                // up and taps in the bottom half scroll down.
                int width = GameCanvas.width - 6;
                int height = GameCanvas.height - 20;
                int lineHeight = getLineHeight(0);
                int rows = (height - 6 - (lineHeight >> 1)) / lineHeight;
                int top;
                if ((top = height - 6 - (lineHeight >> 1) - wrappedLines.length * lineHeight) < 0) {
                    top = height - 6 - (lineHeight >> 1) - rows * lineHeight;
                }
                if (menuScroll + rows < wrappedLines.length + 3) {
                    if (savedRightText == null) {
                        savedRightText = (rightSoftText != null) ? rightSoftText : "";
                        rightSoftText = getText("PDOWN");
                    }
                } else if (savedRightText != null) {
                    rightSoftText = savedRightText;
                    savedRightText = null;
                }
                int dy;
                if ((rightSoftText != null || leftSoftText != null)
                        && (dy = 10 + (top >> 1) - getLineHeight(0)) < 0) {
                    rows = ((height += dy) - 6 - (lineHeight >> 1)) / lineHeight;
                    if ((top = height - 6 - (lineHeight >> 1) - wrappedLines.length * lineHeight) < 0) {
                        top = height - 6 - (lineHeight >> 1) - rows * lineHeight;
                    }
                }
                if (y >= 10 + (top >> 1) && y <= 10 - (top >> 1) + (height >> 1) && x >= 3 && x <= width + 3) {
                    inputFlags = 4;
                    return;
                } else if (y >= 10 - (top >> 1) + (height >> 1)
                        && y <= 10 - (top >> 1) + height && x >= 3 && x <= width + 3) {
                    inputFlags = 8;
                    return;
                }
                break;
            }
            case -3: // Victory screen
            case 39: // Game over screen
                inputFlags = 16;
                return;
            case 4:
                // Outlines the player's box on screen; all the zones below are measured from it.
                graphics.drawRect(Player.playerBounds.left - scrollX,
                        Player.playerBounds.top - scrollY,
                        Player.playerBounds.right - Player.playerBounds.left,
                        Player.playerBounds.bottom - Player.playerBounds.top);
                // Above the player: the ammo number sets 32, and left of, over or right of the
                // player set 64, 4 or 128.
                if (y < Player.playerBounds.top - scrollY) {
                    int hudW = getTextWidth(0, Integer.toString(Player.ammo[(Player.weapon == 4)
                            ? Player.previousWeapon
                            : Player.weapon]));
                    if (y >= 4 && y <= getLineHeight(0) + 4 && x >= 18 && x <= hudW + 18) {
                        inputFlags = 32;
                        break;
                    } else if (x < Player.playerBounds.left - scrollX) {
                        inputFlags = 64;
                        break;
                    } else if (x <= Player.playerBounds.right - scrollX) {
                        inputFlags = 4;
                        break;
                    }
                    inputFlags = 128;
                } else if (y <= Player.playerBounds.bottom - scrollY) {
                    // Beside the player: left gives 1, on the player gives 16, right gives 2.
                    if (x < Player.playerBounds.left - scrollX) {
                        inputFlags = 1;
                    } else {
                        if (x <= Player.playerBounds.right - scrollX) {
                            inputFlags = 16;
                            return;
                        }

                        inputFlags = 2;
                        return;
                    }
                } else if (x <= getLineHeight(0) << 1 && y >= GameCanvas.height - (getLineHeight(0) << 1)) {
                    inputFlags = 256;
                    return;
                } else if (x < Player.playerBounds.left - scrollX) {
                    inputFlags = 1;
                    return;
                } else if (x <= Player.playerBounds.right - scrollX) {
                    inputFlags = 8;
                    return;
                } else {
                    inputFlags = 2;
                    return;
                }
                break;
            case 32: // Main menu
            case 33: // Options from the main menu
            case 34: // Pause menu
            case 35: { // Options from the pause menu
                // Touch: calculate which item the user selected
                int min = Math.min(lineCountVisible = (GameCanvas.height - listStartY
                                - listMarginY) / (getLineHeight(0) + 2),
                        menuItems.length - menuTop);
                // The row hit is (y - listStartY) divided by the row height, plus menuTop. With
                // listStartY 72 and 14-pixel rows, y 100 is row menuTop+2.
                if (y >= listStartY && y <= listStartY + min * (getLineHeight(0) + 2)) {
                    int hit;
                    // Tapping the selected row selects it (16); tapping another row only moves the
                    // highlight.
                    if ((hit = menuTop + (y - listStartY) / (getLineHeight(0) + 2)) == menuSel) {
                        inputFlags = 16;
                    } else {
                        menuSel = hit;
                    }
                    needsRedraw = true;

                }
                break;
            }
            case 36: // About screen
                inputFlags = 16;
                return;
        }
    }

}
