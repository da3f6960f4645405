package peltetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SESoftButton;

/** One test a job, pressing the phone's keys on the game as the emulator starts it. */
public class MahjongTest extends PhoneHarness {

    @Test
    public void startBuildsTheMenuFromSavedSettingsAndSetsTheLight() throws Exception {
        // Writes sound 0, vibration 1 and backlight 0 before start, so the first menu and the
        // backlight call reflect those bytes.
        saveSettings(0, 1, 0);
        start();
        assertTrue(menuLabels().containsAll(Arrays.asList("打开音效", "关闭震动", "常开背光")));
        assertTrue(printed().contains("Light: off"));
    }

    @Test
    public void popUpMenuMovesWrapsScrollsAndClosesWithoutChoosing() throws Exception {
        start();
        openMenu();
        // Moving up from the first entry wraps to the last, which shows in view row 3 with the
        // list scrolled by 4.
        press(UP);
        assertMenuRow(3, 4);
        press(DOWN);
        assertMenuRow(0, 0);
        // From (0, 0), three presses bring the cursor to the last view row, and the other two
        // scroll the list to offset 2.
        press(DOWN, 5);
        assertMenuRow(3, 2);
        // From (3, 2), three presses bring the cursor to the top, and the fourth scrolls back to
        // offset 1.
        press(UP, 4);
        assertMenuRow(0, 1);
        press(END);
        waitUntil(() -> (Integer) get(screen, "state") == 0);
        Thread.sleep(300);
        // END closes the menu without choosing, so no board has been dealt.
        assertEquals(null, game.grid);
        // With three entries the list fits without scrolling, so wrapping up lands on cursor 2
        // with offset 0.
        while (menuLabels().size() > 3) {
            screen.removeTile(0);
        }
        openMenu();
        press(UP);
        assertMenuRow(2, 0);
        press(DOWN);
        assertMenuRow(0, 0);
    }

    private void assertMenuRow(int cursor, int scrollOffset) throws Exception {
        assertEquals(cursor, get(screen, "cursor"));
        assertEquals(scrollOffset, get(screen, "scrollOffset"));
    }

    @Test
    public void newGameDealsTwelveBySixWithEvenTypesAndRunsTheClock() throws Exception {
        start();
        newGame();
        // One counter for each type value from 0 to 32; a dealt value outside that range would
        // fail on the index.
        int[] counts = new int[33];
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 6; y++) {
                counts[game.grid[x][y]]++;
            }
        }
        // An even count of every type lets every tile have a partner.
        for (int count : counts) {
            assertEquals(0, count % 2);
        }
        assertEquals(12 * 6, game.grid.length * game.grid[0].length);
        waitUntil(() -> clock() >= 2);
        // Stopping the timers keeps the clock from redrawing while the digit area is compared.
        game.stopTimers();
        screen.backgroundGraphics.setColor(0xFFFFFF);
        screen.backgroundGraphics.fillRect(88, 45, 13, 24);
        game.seconds = 11;
        screen.drawTimer();
        int[] eleven = pixels(screen.background, 88, 45, 13, 24);
        // Drawing 8 and then 11 again must give the same pixels as the first 11, so each redraw
        // fully covers the digits it replaces.
        game.seconds = 8;
        screen.drawTimer();
        game.seconds = 11;
        screen.drawTimer();
        assertArrayEquals(eleven, pixels(screen.background, 88, 45, 13, 24));
        // Once a game runs, the continue entry sits at row 0 and the other rows move down one.
        assertEquals("继续游戏", menuLabels().get(0));
        clearPrinted();
        choose(1);
        waitUntil(() -> printed().contains("Melody: 15 notes"));
        // Choosing row 1 deals again, and the continue entry must not be added a second time.
        assertEquals(1, Collections.frequency(menuLabels(), "继续游戏"));
    }

    @Test
    public void openingTheMenuStopsTheClockAndContinueRunsIt() throws Exception {
        start();
        newGame();
        openMenu();
        // A 1500 ms wait spans at least one one-second tick, so an unchanged clock shows it is
        // stopped.
        int stopped = stoppedClock();
        Thread.sleep(1500);
        assertEquals(stopped, clock());
        // With the cursor still on the continue entry, the soft key resumes play and the screen
        // returns to state 0.
        press(SOFT_RIGHT);
        waitUntil(() -> clock() > stopped);
        assertEquals(0, get(screen, "state"));
    }

    @Test
    public void cursorMovesStopsAtTheEdgesAndScrollsTheView() throws Exception {
        start();
        newGame();
        // At (0, 0), left and '2' leave the cursor where it is.
        press(LEFT);
        press('2');
        assertCursor(0, 0);
        press('6', 11);
        press(RIGHT);
        assertCursor(11, 0);
        // At the right edge, the view is shifted so that the board's right border lines up with
        // the view's.
        assertEquals(screen.viewWidth - screen.boardImage.getWidth(), screen.offsetX);
        press('8', 5);
        press(DOWN);
        assertCursor(11, 5);
        assertEquals(screen.viewHeight - screen.boardImage.getHeight(), screen.offsetY);
        press('4');
        press(UP);
        assertCursor(10, 4);
        press(LEFT, 10);
        assertCursor(0, 4);
        assertEquals(0, screen.offsetX);
    }

    private void assertCursor(int col, int row) {
        assertEquals(col, screen.cursorCol);
        assertEquals(row, screen.cursorRow);
    }

    @Test
    public void selectDeselectAndMatch() throws Exception {
        start();
        newGame();
        // Row 0 holds a at columns 0 and 1 and b at column 2, so the pair (0,0)-(2,0) differs and
        // (0,0)-(1,0) matches.
        layout("aab.........", "cc..........", "............", "............", "............", "............");
        press(END);
        // '5' and CALL both toggle the selection of the tile under the cursor; '3' also clears it,
        // and so does END.
        press('5');
        assertEquals(0, game.selX);
        press('5');
        assertEquals(-1, game.selX);
        press(CALL);
        assertEquals(0, game.selY);
        press('3');
        assertEquals(-1, game.selY);
        press(CALL);
        press(END);
        assertEquals(-1, game.selX);
        // Different types keep the tiles, leave the first one in place and set off a 10 ms
        // vibration.
        pick(0, 0, 2, 0);
        assertEquals(0, game.grid[0][0]);
        assertTrue(printed().contains("Vibrator: 10 ms"));
        press(END);
        pick(0, 0, 1, 0);
        assertEquals(-1, game.grid[0][0]);
        assertEquals(-1, game.grid[1][0]);
        assertEquals(1, game.grid[2][0]);
    }

    @Test
    public void hintMovesTheCursorToAJoinablePairUntilNoHintIsLeft() throws Exception {
        start();
        newGame();
        // Only the two c tiles, joined by a straight run of empty cells in row 3, form a joinable
        // pair once d is removed. Each a or b pair needs three turns.
        layout("ab..........", "ba..........", "............", "...c....c...", "............", "..........dd");
        pick(10, 5, 11, 5);
        int[] unselected = pixels(screen.boardImage, 7, 7, 7, 11);
        screen.cursorCol = 0;
        screen.cursorRow = 0;
        press('5');
        press(SOFT_LEFT);
        // The area captured before '5' must read the same after the hint, so the hint leaves no
        // selection drawn there.
        assertArrayEquals(unselected, pixels(screen.boardImage, 7, 7, 7, 11));
        assertEquals(3, screen.cursorRow);
        assertTrue(screen.cursorCol == 3 || screen.cursorCol == 8);
        assertEquals(2, game.hintsLeft);
        // With no hints left, the soft key leaves the cursor at (0, 3).
        game.hintsLeft = 0;
        screen.cursorCol = 0;
        press(SOFT_LEFT);
        assertCursor(0, 3);
        assertEquals(0, game.hintsLeft);
    }

    @Test
    public void resumeAfterThePhonePausedTheGameKeepsIt() throws Exception {
        start();
        newGame();
        byte[][] grid = game.grid;
        // Pausing and restarting the MIDlet as the phone does must keep the same screen and the
        // same grid array.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertSame(grid, ((GameLogic) get(screen, "game")).grid);
    }

    @Test
    public void starPausesAndResumesTheClock() throws Exception {
        start();
        newGame();
        press('*');
        int paused = stoppedClock();
        Thread.sleep(1500);
        assertEquals(paused, clock());
        press('*');
        waitUntil(() -> clock() > paused);
    }

    @Test
    public void removingTheLastPairWinsAndLeavesTheMenuWithoutContinue() throws Exception {
        start();
        newGame();
        // Removing the single a pair empties the board, which plays the 17-note melody and stops
        // the clock.
        layout("aa..........", "............", "............", "............", "............", "............");
        clearPrinted();
        select(0, 0, 1, 0);
        waitUntil(() -> printed().contains("Melody: 17 notes at 100 bpm"));
        int won = stoppedClock();
        leaveEndScreen();
        Thread.sleep(1200);
        assertEquals(won, clock());
        assertFalse(menuLabels().contains("继续游戏"));
    }

    @Test
    public void boardWithNoJoinablePairEndsTheGame() throws Exception {
        start();
        newGame();
        // Once c is removed, each a and each b pair needs three turns, so the game ends with the
        // 4-note melody.
        layout("ab..........", "ba..........", "............", "............", "............", "..........cc");
        clearPrinted();
        select(10, 5, 11, 5);
        waitUntil(() -> printed().contains("Melody: 4 notes at 100 bpm"));
        leaveEndScreen();
        int ended = stoppedClock();
        screen.cursorCol = 0;
        screen.cursorRow = 0;
        // After the end, '5' no longer selects a tile.
        press('5');
        assertEquals(-1, game.selX);
        Thread.sleep(1200);
        assertEquals(ended, clock());
        assertFalse(menuLabels().contains("继续游戏"));
    }

    @Test
    public void sizeAndDifficultyStayLocked() throws Exception {
        start();
        long shown = System.currentTimeMillis();
        choose(2);
        press(DOWN);
        press(SOFT_RIGHT);
        // Holding the key presses for at least three seconds in total shows that these entries
        // answer with a delay, and the labels show the values are kept.
        assertTrue(System.currentTimeMillis() - shown >= 3000);
        assertEquals("大小:12x6", menuLabels().get(2));
        assertEquals("难度:中等", menuLabels().get(3));
        press(END);
        waitUntil(() -> (Integer) get(screen, "state") == 0);
        newGame();
        assertEquals(12, game.width);
        assertEquals(6, game.height);
    }

    @Test
    public void helpFormOpensAndItsBackCommandReturnsToTheGame() throws Exception {
        start();
        choose(4);
        Display display = Display.getDisplay(midlet);
        waitUntil(() -> display.getCurrent() instanceof Form);
        // The help Form is not the canvas, so its Back soft key is pressed through the emulator's
        // input method, on the soft button whose key code is SOFT_RIGHT.
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
            J2SESoftButton button = (J2SESoftButton) e.nextElement();
            if (button.getKeyCode() == SOFT_RIGHT) {
                keys.buttonPressed(button, '\0');
                keys.buttonReleased(button, '\0');
            }
        }
        waitUntil(() -> display.getCurrent() == screen);
        J2SEDeviceDisplay phone = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        int[] shown = new int[101 * 80];
        // The device display repaints on its own schedule, so the polling goes on until its 101 by
        // 80 image matches the screen's background, alpha ignored.
        waitUntil(() -> {
            phone.getDisplayImage().getRGB(shown, 0, 101, 0, 0, 101, 80);
            return Arrays.equals(pixels(screen.background, 0, 0, 101, 80), withoutAlpha(shown));
        });
    }

    @Test
    public void soundVibrationAndBacklightToggleAreSavedAndTakeEffect() throws Exception {
        start();
        // Rows 5, 6 and 7 are toggled once each, which leaves all three saved settings at 0.
        choose(5);
        press(DOWN);
        press(SOFT_RIGHT);
        press(DOWN);
        press(SOFT_RIGHT);
        assertEquals(Arrays.asList("打开音效", "打开震动", "常开背光"), menuLabels().subList(5, 8));
        assertArrayEquals(new byte[4], Files.readAllBytes(new File(folder.getRoot(), "para").toPath()));
        assertTrue(printed().contains("Light: off"));
        clearPrinted();
        // Toggling the backlight again switches the light on at once.
        press(SOFT_RIGHT);
        assertTrue(printed().contains("Light: on"));
        press(END);
        waitUntil(() -> (Integer) get(screen, "state") == 0);
        newGame();
        layout("ab..........", "cc..........", "............", "............", "............", "............");
        // The a and b tiles differ, yet with sound and vibration off nothing is played or
        // vibrated.
        pick(0, 0, 1, 0);
        assertFalse(printed().contains("Melody"));
        assertFalse(printed().contains("Vibrator"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start();
        // With no game running, row 1 ends the MIDlet, so the emulator's current MIDlet changes.
        choose(1);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
