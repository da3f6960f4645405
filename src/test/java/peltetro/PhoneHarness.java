package peltetro;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts peltetro.Mahjong as the phone does, in MicroEmulator's headless mode with the Siemens
 * device, and presses the phone's keys on its canvas.
 */
public abstract class PhoneHarness {
    /**
     * These codes go straight to keyPressed, while number keys and '*' are passed as their
     * characters.
     */
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62;
    static final int CALL = -11, END = -12;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Mahjong midlet;
    MahjongScreen screen;
    GameLogic game;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void captureOutput() {
        stdout = System.out;
        // Output is copied to a buffer as well as the console, because the stubs report melody,
        // vibration and light as printed lines.
        System.setOut(new PrintStream(printed, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                stdout.write(b, off, len);
            }
        });
        // The File stub keeps the phone's files here, so each test starts with no saved settings.
        System.setProperty("siemens.files", folder.getRoot().getPath());
    }

    @After
    public void stop() {
        if (game != null) {
            game.stopTimers();
        }
        // Only while this MIDlet is current, since the exit test has already ended it.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.destroyApp(true);
        }
        System.setOut(stdout);
    }

    /** Writes the saved settings file that the game reads at start. */
    void saveSettings(int sound, int vibrate, int backlight) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "para"));
        // Sound, vibration, backlight, then a zero byte.
        out.write(new byte[] {(byte) sound, (byte) vibrate, (byte) backlight, 0});
        out.close();
    }

    void start() throws Exception {
        // --usesystemclassloader loads the MIDlet with the test's own classes, so the casts to
        // Mahjong and MahjongScreen hold.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "siemens/device.xml", "peltetro.Mahjong"});
        midlet = (Mahjong) MIDletBridge.getCurrentMIDlet();
        waitUntil(() -> Display.getDisplay(midlet).getCurrent() != null);
        screen = (MahjongScreen) Display.getDisplay(midlet).getCurrent();
        game = (GameLogic) get(screen, "game");
    }

    void press(int key) {
        // Runs on the test's thread, so the key has been handled when press returns.
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    String printed() {
        return printed.toString();
    }

    void clearPrinted() {
        printed.reset();
    }

    /** Opens the menu and waits, as a person would, until its list is drawn and its icon animates. */
    void openMenu() throws Exception {
        press(SOFT_RIGHT);
        // Screen state 2 is the open menu.
        waitUntil(() -> (Integer) get(screen, "state") == 2);
        Thread.sleep(100);
    }

    /** Opens the menu and chooses the entry that lies the given rows down. */
    void choose(int row) throws Exception {
        openMenu();
        press(DOWN, row);
        press(SOFT_RIGHT);
    }

    /** Chooses the first menu entry and waits until the new game's clock has ticked. */
    void newGame() throws Exception {
        choose(0);
        waitUntil(() -> (Integer) get(game, "state") == 1 && (game.ticks > 0 || clock() > 0));
    }

    List<String> menuLabels() throws Exception {
        List<String> labels = new ArrayList<String>();
        for (Enumeration e = ((java.util.Vector) get(screen, "tiles")).elements(); e.hasMoreElements();) {
            labels.add((String) get(e.nextElement(), "label"));
        }
        return labels;
    }

    int clock() {
        // In seconds: 1 minute 5 seconds gives 65.
        return game.minutes * 60 + game.seconds;
    }

    /** The clock once a tick that was under way when it stopped has ended. */
    int stoppedClock() throws Exception {
        Thread.sleep(300);
        return clock();
    }

    /**
     * Lays out the board, one string a row: '.' an empty cell, 'a', 'b', ... tile types 0, 1, ...,
     * and '#' a blocking tile whose type, 1 to 4, goes by its column.
     */
    void layout(String... rows) throws Exception {
        for (int y = 0; y < game.height; y++) {
            for (int x = 0; x < game.width; x++) {
                char c = rows[y].charAt(x);
                // Blocking types 1 to 4 are never 0, the type of 'a'. Each row must be at least
                // width long.
                game.grid[x][y] = (byte) (c == '.' ? -1 : c == '#' ? 1 + x % 4 : c - 'a');
            }
        }
        set(game, "hintX1", -1);
        game.selX = game.selY = -1;
    }

    /** Selects the tile at (x1, y1), then the one at (x2, y2). */
    void select(int x1, int y1, int x2, int y2) {
        screen.cursorCol = x1;
        screen.cursorRow = y1;
        press('5');
        screen.cursorCol = x2;
        screen.cursorRow = y2;
        press('5');
    }

    /** Selects two tiles and waits for the move to end. */
    void pick(int x1, int y1, int x2, int y2) throws Exception {
        select(x1, y1, x2, y2);
        waitUntil(() -> (Boolean) get(game, "ready"));
    }

    /** Waits for the game's end screen, then presses a key, which leaves it at once. */
    void leaveEndScreen() throws Exception {
        waitUntil(() -> (Boolean) get(game, "ignoreKey"));
        long pressed = System.currentTimeMillis();
        press('5');
        waitUntil(() -> (Boolean) get(game, "ready"));
        // The key must leave the end screen at once, within 2 s.
        assertTrue(System.currentTimeMillis() - pressed < 2000);
    }

    /** The pixels of an area of an image, without alpha. */
    static int[] pixels(javax.microedition.lcdui.Image image, int x, int y, int width, int height) {
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        return withoutAlpha(argb);
    }

    static int[] withoutAlpha(int[] argb) {
        for (int i = 0; i < argb.length; i++) {
            // Masked so that images and the display compare on colour alone.
            argb[i] &= 0xFFFFFF;
        }
        return argb;
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails the test after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // Walks up the superclasses so inherited fields are found. Once the top class lacks the
        // field, its NoSuchFieldException is thrown.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
