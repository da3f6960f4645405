/*
 * Runs the screen of a tile-matching game, drawn in black and white on an inherited back buffer.
 * initMenu loads the saved settings and slices the tile, icon and hand bitmaps out of strip images
 * while it draws a progress bar, then builds the menu tiles. onTileSelected turns each menu choice
 * into a game start, a help form or a settings toggle. Board cells are drawn into boardImage, and
 * paintBoard copies the visible part, shifted by offsetX and offsetY, into the view; repaintIfIdle
 * shows the buffer. Grid, clock, hints, selection and the saved hand background live in the
 * GameLogic instance, which also gets every key event.
 */
package peltetro;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws into the inherited backgroundGraphics under a lock on that object, so a timer thread and
 * key handling do not interleave half-drawn frames. initMenu must run before anything that uses
 * the image arrays. setDisplay must run before a menu tile is selected, because the help and
 * new-game paths call display.setCurrent.
 */
public class MahjongScreen extends MahjongCanvas implements CommandListener {

    /**
     * Board cells start 6 px in from the edge of boardImage on each side, so a 12-column board is
     * 6*2 + 12*8 = 108 px wide; drawFrame divides by this width to size the scroll bars.
     */
    public static final int MARGIN_LEFT = 6;
    public static final int MARGIN_TOP = 6;
    /**
     * Cell pitch. Each occupied cell gets an 8x12 outline, a one-pixel shadow below and to the
     * right, a 7x11 white face and a 5x9 tile bitmap at +2,+2.
     */
    public static final int TILE_WIDTH = 8;
    public static final int TILE_HEIGHT = 12;
    /**
     * Size of each preview box in the top-right corner; an 8x13 big tile sits inside it at INSET
     * from the box corner.
     */
    public static final int PREVIEW_WIDTH = 11;
    public static final int PREVIEW_HEIGHT = 16;
    /**
     * Offset of the big tile from the preview box corner, used by both preview methods.
     */
    private static final int INSET = 2;
    /**
     * Origin of the scrolling view on the back buffer. The outer frame starts at 0, so the view
     * area and all board positions are shifted 2 px right and down.
     */
    private static final int LEFT = 2;
    /**
     * Each label names the action that selecting the tile would take, so the OFF label is shown
     * while the flag is on and the ON label while it is off.
     */
    private static final String SOUND_ON_LABEL = "\u6253\u5f00\u97f3\u6548"; // 打开音效
    private static final String SOUND_OFF_LABEL = "\u5173\u95ed\u97f3\u6548"; // 关闭音效
    private static final String VIBRATE_ON_LABEL = "\u6253\u5f00\u9707\u52a8"; // 打开震动
    private static final String VIBRATE_OFF_LABEL = "\u5173\u95ed\u9707\u52a8"; // 关闭震动
    private static final String BACKLIGHT_ON_LABEL = "\u5e38\u5f00\u80cc\u5149"; // 常开背光
    private static final String BACKLIGHT_OFF_LABEL = "\u5173\u95ed\u80cc\u5149"; // 关闭背光
    /**
     * Fixed texts for the size and difficulty tiles; selecting either only shows a notice, and a
     * new game always starts with initBoard(12, 6).
     */
    private static final String SIZE_LABEL = "\u5927\u5c0f:12x6"; // 大小:12x6
    private static final String DIFFICULTY_LABEL = "\u96be\u5ea6:\u4e2d\u7b49"; // 难度:中等
    /**
     * Back command of the help form; commandAction compares against this instance to return to the
     * canvas.
     */
    private Command backCommand;
    /**
     * Set only by setDisplay and used to switch between this canvas and the help form.
     */
    private Display display;
    private GameLogic game;
    private Image titleImage;
    /**
     * Hand-pointer frames, 10x15 each; drawHand uses frame 0.
     */
    private Image[] handImages;
    /**
     * Seventeen 12x12 menu icons, used in pairs: the first image of a pair stays the same and the
     * second changes with the on or off state of the setting.
     */
    private Image[] menuImages;
    /**
     * Thirty-three 5x9 tile faces, indexed by the value stored in game.grid for an occupied cell.
     */
    private Image[] tileImages;
    /**
     * Inverted copies of tileImages, same indexes, drawn by highlightTile.
     */
    private Image[] invertedTileImages;
    /**
     * Thirty-three 8x13 tiles for the two preview boxes, same indexes as tileImages.
     */
    private Image[] bigTileImages;
    /**
     * Off-screen picture of the whole board in board coordinates; the draw and erase methods
     * change it, and paintBoard copies it into the view.
     */
    public Image boardImage;
    private boolean paintLocked; // 为真时暂不刷新屏幕
    /**
     * Static, so the settings can be read without a reference to this screen; saveSettings stores
     * them as the first three bytes of the para file.
     */
    public static boolean soundOn;
    public static boolean vibrateOn;
    public static boolean backlightOn;
    /**
     * Set by code outside this class; they decide which scroll bars drawFrame adds and so the size
     * of the outer frame.
     */
    public boolean hasHScroll;
    public boolean hasVScroll;
    /**
     * A new Timer replaces this one on each new game, because a cancelled java.util.Timer throws
     * IllegalStateException on schedule.
     */
    private Timer startGameTimer = new Timer();
    /**
     * Size of the visible board area, starting at LEFT,LEFT on the back buffer.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Scroll offsets added to board coordinates. The scroll-bar math uses -offsetX as the distance
     * scrolled, so scrolling right or down makes them negative.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Grid cell under the hand pointer; read by drawHand and drawCursorPreview.
     */
    public int cursorCol;
    public int cursorRow;

    /**
     * Loads the title image and draws it at once, so the title is in the back buffer before
     * initMenu draws its progress bar over it.
     */
    public MahjongScreen(GameLogic parent) {
        game = parent;
        try {
            // A load failure is caught here, which leaves titleImage null.
            titleImage = com.siemens.mp.ui.Image.createImageWithoutScaling("res/title.png");
        } catch (Exception ex) {
        }
        drawTitle();
    }

    /**
     * Ordered start-up: reads the settings, loads and slices the bitmaps with progress at 10, 25,
     * 40, 60, 70, 90 and 100 percent, builds the inverted tiles, adds the menu tiles, applies the
     * backlight setting, then redraws the title and enables the menu.
     */
    public void initMenu() {
        paintLocked = false;
        hasHScroll = false;
        hasVScroll = false;
        // Defaults before reading the file; if open or read throws, the catch leaves these true.
        soundOn = true;
        vibrateOn = true;
        backlightOn = true;
        try {
            // 读取设置
            byte[] bPara = new byte[4];
            // Bytes 0 to 2 preset to 1, so a para file of length 0 gives all three settings on.
            // Byte 3 is read but not used.
            bPara[2] = 1;
            bPara[1] = 1;
            bPara[0] = 1;
            File f = new File();
            int fd = f.open("para");
            // A file with data overwrites all four preset bytes; any byte other than 1 turns its
            // setting off.
            if (f.length(fd) > 0) {
                f.read(fd, bPara, 0, 4);
            }
            soundOn = bPara[0] == 1;
            vibrateOn = bPara[1] == 1;
            backlightOn = bPara[2] == 1;
            f.close(fd);
            f = null;
            bPara = null;
        } catch (IOException ioex) {
        } catch (NullPointerException npex) {
        }
        drawLoadingProgress(10);
        backCommand = new Command("\u8fd4\u56de", Command.OK, 0); // 返回
        try {
            Image temp = com.siemens.mp.ui.Image.createImageWithoutScaling("res/menu.png");
            drawLoadingProgress(25);
            //载入12*12菜单图标
            menuImages = new Image[17];
            for (int a = 0; a < 17; a++) {
                menuImages[a] = Image.createImage(12, 12);
                menuImages[a].getGraphics().drawImage(temp, -(a * 12), 0, Graphics.TOP | Graphics.LEFT);
            }
            temp = com.siemens.mp.ui.Image.createImageWithoutScaling("res/mj.png");
            //载入5*9麻将牌
            tileImages = new Image[33];
            for (int a = 0; a < 33; a++) {
                tileImages[a] = Image.createImage(5, 9);
                tileImages[a].getGraphics().drawImage(temp, -(a * 5), 0, Graphics.TOP | Graphics.LEFT);
            }
            drawLoadingProgress(40);
            temp = com.siemens.mp.ui.Image.createImageWithoutScaling("res/bmj.png");
            //载入8*13大麻将牌
            bigTileImages = new Image[33];
            for (int a = 0; a < 33; a++) {
                bigTileImages[a] = Image.createImage(8, 13);
                bigTileImages[a].getGraphics().drawImage(temp, -((a % 17) * 8), -((a / 17) * 13), Graphics.TOP | Graphics.LEFT);
            }
            drawLoadingProgress(60);
            temp = com.siemens.mp.ui.Image.createImageWithoutScaling("res/hand.png");
            //载入10*15的手图案动画
            handImages = new Image[4];
            for (int a = 0; a < 4; a++) {
                handImages[a] = Image.createImage(10, 15);
                handImages[a].getGraphics().drawImage(temp, -(a * 16), 0, Graphics.TOP | Graphics.LEFT);
            }
            drawLoadingProgress(70);
        } catch (Exception err) {
            System.out.println("imgerror");
        }
        // Must follow the tile loading, because it inverts tileImages.
        buildInvertedTiles();
        drawLoadingProgress(90);
        // 载入瓦牌
        addTile(1, "新游戏", 0, menuImages[0], menuImages[1]);
        addTile(3, "退出", 0, menuImages[4], menuImages[5]);
        addTile(2, SIZE_LABEL, 1, null, null); // 大小
        addTile(8, DIFFICULTY_LABEL, 1, null, null); // 难度
        addTile(4, "帮助", 0, menuImages[6], menuImages[7]);
        // Starting label and second icon depend on the loaded setting; onTileSelected uses the
        // same pairs when the setting is toggled.
        if (soundOn) {
            addTile(5, SOUND_OFF_LABEL, 1, menuImages[11], menuImages[13]);
        } else {
            addTile(5, SOUND_ON_LABEL, 1, menuImages[11], menuImages[12]);
        }
        if (vibrateOn) {
            addTile(6, VIBRATE_OFF_LABEL, 1, menuImages[14], menuImages[16]);
        } else {
            addTile(6, VIBRATE_ON_LABEL, 1, menuImages[14], menuImages[15]);
        }
        if (backlightOn) {
            addTile(7, BACKLIGHT_OFF_LABEL, 1, menuImages[8], menuImages[10]);
            // Applies the saved backlight choice at start-up, not only when the user toggles it.
            com.siemens.mp.game.Light.setLightOn();
        } else {
            addTile(7, BACKLIGHT_ON_LABEL, 1, menuImages[8], menuImages[9]);
            com.siemens.mp.game.Light.setLightOff();
        }
        drawLoadingProgress(100);
        System.gc();
        // Redrawn last so the title replaces the progress bar in the buffer before it is shown.
        drawTitle();
        repaintIfIdle();
        setEnabled(true);
    }

    // 艺术加工:反显麻将牌
    private void buildInvertedTiles() {
        // For each tile: copy the 5x9 face into an 8x9 scratch image, read its pixels as nine
        // bytes, flip every bit and write them back, then copy the left 5x9 part out as the
        // inverted tile.
        ExtendedImage backTile = new ExtendedImage(Image.createImage(8, 9));
        invertedTileImages = new Image[33];
        // Nine bytes for an 8x9 area means one bit per pixel, one byte per 8-pixel row.
        byte[] pixels = new byte[9];
        System.gc();
        for (int a = 0; a < 33; a++) {
            backTile.getImage().getGraphics().drawImage(tileImages[a], 0, 0, Graphics.TOP | Graphics.LEFT);
            backTile.getPixelBytes(pixels, 0, 0, 8, 9);
            for (int c = 0; c < 9; c++) {
                // XOR with all ones flips every bit of the byte, so black pixels become white and
                // white ones black.
                pixels[c] = (byte) (0xFFFFFFFF ^ pixels[c]);
            }
            backTile.setPixels(pixels, 0, 0, 8, 9);
            // Only the left 5 columns are kept; the 3 columns past the tile width in each row are
            // left out.
            invertedTileImages[a] = Image.createImage(5, 9);
            invertedTileImages[a].getGraphics().drawImage(backTile.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Pauses the game's timers while the canvas is hidden; onStart resumes them.
     */
    protected void onStop() {
        game.stopTimers();
    }

    /**
     * Clears paintLocked first so the repaint below reaches the screen after the canvas returns.
     */
    protected void onStart() {
        paintLocked = false;
        game.startTimers();
        repaintIfIdle();
    }

    /**
     * All key handling is done by GameLogic; this screen only forwards the codes.
     */
    protected void handleKeyPressed(int keyCode) {
        game.onKey(keyCode);
    }

    /**
     * Key releases go to GameLogic.cancelPending with the same key code.
     */
    protected void handleKeyReleased(int keyCode) {
        game.cancelPending(keyCode);
    }

    /**
     * Acts on the id of the chosen menu tile. Only the three toggles set doSave, so only they
     * write the para file.
     */
    protected void onTileSelected(int id) {
        System.gc();
        boolean doSave = false;
        switch (id) {
            case 1:
                // 新游戏(Play)
                insertTile(0, 0, "继续游戏", 0, menuImages[2], menuImages[3]);
                display.setCurrent(this);
                setCommandListener(this);
                // The start runs as a timer task with delay 0, so this method returns at once and
                // loading and board setup run on the timer thread. Any earlier start task that has
                // not run yet is cancelled with the old timer.
                startGameTimer.cancel();
                startGameTimer = new Timer();
                startGameTimer.schedule(new StartGameTask(this), 0);
                break;
            case 2:
                // 大小(Size)
                showSizeLocked();
                break;
            case 8:
                // 难度(Difficulty)
                showDifficultyLocked();
                break;
            case 3:
                // 退出(Exit)
                game.quit();
                break;
            case 4:
                // 帮助(Help)
                Form f = new Form("麻雀阵(PelteTro)");
                f.append("测试版 v0.1.0" +
                        "\n版权所有(c)\n示例游戏工作室" +
                        "\nwww.game-portal.example" +
                        "\n测试版不能改变游戏大小和难度。" +
                        "\n本软件仅供个人免费使用,未经授权不得在\nwww.game-portal.example\n以外的网站上提供直接下载或下载链接(页面链接除外),不得用于商业用途,否则一切后果自负！" +
                        "\n操作方法:方向--导航键,2,4,6,8; 选中--通话键,5; 取消--挂机键; 提示--左软件; 暂停--*;\n");
                f.addCommand(backCommand);
                display.setCurrent(f);
                f.setCommandListener(this);
                break;
            case 5:
                // Each toggle flips its flag, swaps the label and second icon to match the new
                // state and marks the settings for saving.
                soundOn = !soundOn;
                if (soundOn) {
                    updateTile(5, SOUND_OFF_LABEL, menuImages[11], menuImages[13]);
                } else {
                    updateTile(5, SOUND_ON_LABEL, menuImages[11], menuImages[12]);
                }
                doSave = true;
                break;
            case 6:
                vibrateOn = !vibrateOn;
                if (vibrateOn) {
                    updateTile(6, VIBRATE_OFF_LABEL, menuImages[14], menuImages[16]);
                } else {
                    updateTile(6, VIBRATE_ON_LABEL, menuImages[14], menuImages[15]);
                }
                doSave = true;
                break;
            case 7:
                backlightOn = !backlightOn;
                if (backlightOn) {
                    updateTile(7, BACKLIGHT_OFF_LABEL, menuImages[8], menuImages[10]);
                    // The backlight setting takes effect at once, besides being saved.
                    com.siemens.mp.game.Light.setLightOn();
                } else {
                    updateTile(7, BACKLIGHT_ON_LABEL, menuImages[8], menuImages[9]);
                    com.siemens.mp.game.Light.setLightOff();
                }
                doSave = true;
                break;
        }
        // Runs after the switch so all three toggles share one write.
        if (doSave) {
            saveSettings();
        }
    }

    /**
     * Only the help form's Back command is handled; it shows this canvas again through setDisplay.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            setDisplay(display);
        }
    }

    /**
     * Stores the Display for later screen switches and shows this canvas.
     */
    public void setDisplay(Display display) {
        this.display = display;
        this.display.setCurrent(this);
    }

    /**
     * Removes the menu tile at position 0, where the new-game case inserted the continue tile.
     */
    public void closeMenu() {
        removeTile(0);
    }

    // 载入麻将牌时显示载入栏
    private void drawLoadingProgress(int progress) {
        // Clears a 68x5 bar at (16,57) and fills progress percent of it; 40 gives 40*68/100 = 27
        // px. Integer math drops the remainder, and 100 fills all 68 px.
        synchronized (backgroundGraphics) {
            backgroundGraphics.setColor(0x00FFFFFF);
            backgroundGraphics.fillRect(16, 57, 68, 5);
            backgroundGraphics.setColor(0);
            backgroundGraphics.fillRect(16, 57, progress * 68 / 100, 5);
            repaintIfIdle();
        }
    }

    /**
     * Draws at the origin without clearing; the title image covers the area it spans.
     */
    public void drawTitle() {
        backgroundGraphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the black frame around the view, 2 px wider and taller on each side that has a scroll
     * bar. Scroll bars are 3 px thick, with thumbs sized and placed in proportion to the view and
     * the full board size.
     */
    public void drawFrame() {
        synchronized (backgroundGraphics) {
            if (hasHScroll && hasVScroll) {
                backgroundGraphics.drawRect(0, 0, viewWidth + 5, viewHeight + 5);
                backgroundGraphics.setColor(0x00FFFFFF);
                backgroundGraphics.drawLine(1, viewHeight + 4, viewWidth + 2, viewHeight + 4);
                backgroundGraphics.drawLine(viewWidth + 4, 1, viewWidth + 4, viewHeight + 2);
                backgroundGraphics.setColor(0);
                backgroundGraphics.drawRect(0, viewHeight + 3, viewWidth + 3, 2);
                // With viewWidth 90 on a 108 px board, the thumb is 90*93/108 = 77 px wide; at
                // offsetX -18 it starts at 18*93/108 = 15 px.
                backgroundGraphics.fillRect((0 - offsetX) * (viewWidth + 3) / (MARGIN_LEFT * 2 + game.width * TILE_WIDTH), viewHeight + 3,
                        viewWidth * (viewWidth + 3) / (MARGIN_LEFT * 2 + game.width * TILE_WIDTH), 3);
                backgroundGraphics.drawRect(viewWidth + 3, 0, 2, viewHeight + 3);
                backgroundGraphics.fillRect(viewWidth + 3, (0 - offsetY) * (viewHeight + 3) / (MARGIN_TOP * 2 + game.height * TILE_HEIGHT),
                        3, viewHeight * (viewHeight + 3) / (MARGIN_TOP * 2 + game.height * TILE_HEIGHT));
            } else if (hasHScroll) {
                backgroundGraphics.drawRect(0, 0, viewWidth + 3, viewHeight + 5);
                backgroundGraphics.setColor(0x00FFFFFF);
                backgroundGraphics.drawLine(1, viewHeight + 4, viewWidth + 2, viewHeight + 4);
                backgroundGraphics.setColor(0);
                backgroundGraphics.drawRect(0, viewHeight + 3, viewWidth + 3, 2);
                backgroundGraphics.fillRect((0 - offsetX) * (viewWidth + 3) / (MARGIN_LEFT * 2 + game.width * TILE_WIDTH), viewHeight + 3,
                        viewWidth * (viewWidth + 3) / (MARGIN_LEFT * 2 + game.width * TILE_WIDTH), 3);
            } else if (hasVScroll) {
                backgroundGraphics.drawRect(0, 0, viewWidth + 5, viewHeight + 3);
                backgroundGraphics.setColor(0x00FFFFFF);
                backgroundGraphics.drawLine(viewWidth + 4, 1, viewWidth + 4, viewHeight + 2);
                backgroundGraphics.setColor(0);
                backgroundGraphics.drawRect(viewWidth + 3, 0, 2, viewHeight + 3);
                backgroundGraphics.fillRect(viewWidth + 3, (0 - offsetY) * (viewHeight + 3) / (MARGIN_TOP * 2 + game.height * TILE_HEIGHT),
                        3, viewHeight * (viewHeight + 3) / (MARGIN_TOP * 2 + game.height * TILE_HEIGHT));
            } else {
                backgroundGraphics.drawRect(0, 0, viewWidth + 3, viewHeight + 3);
            }
            // A white rectangle around the view area separates the board picture from the black
            // frame; the color is set back to black for later drawing.
            backgroundGraphics.setColor(0x00FFFFFF);
            backgroundGraphics.drawRect(LEFT, LEFT, viewWidth, viewHeight);
            backgroundGraphics.setColor(0);
        }
    }

    /**
     * Draws a 2-pixel-thick horizontal line through the centers of cells x1 to x2 of row y,
     * clipped to the view. With no scrolling, cell x = 3 has its center column at 2 + 6 + 24 + 4 -
     * 1 = 35.
     */
    public void drawRowMarker(int x1, int x2, int y) {
        synchronized (backgroundGraphics) {
            // 水平删除标志
            backgroundGraphics.setClip(LEFT, LEFT, viewWidth, viewHeight);
            backgroundGraphics.drawLine(LEFT + offsetX + MARGIN_LEFT + x1 * TILE_WIDTH + (TILE_WIDTH / 2) - 1,
                    LEFT + offsetY + MARGIN_TOP + y * TILE_HEIGHT + (TILE_HEIGHT / 2) - 1,
                    LEFT + offsetX + MARGIN_LEFT + x2 * TILE_WIDTH + (TILE_WIDTH / 2) - 1,
                    LEFT + offsetY + MARGIN_TOP + y * TILE_HEIGHT + (TILE_HEIGHT / 2) - 1);
            backgroundGraphics.drawLine(LEFT + offsetX + MARGIN_LEFT + x1 * TILE_WIDTH + (TILE_WIDTH / 2) - 1,
                    LEFT + offsetY + MARGIN_TOP + y * TILE_HEIGHT + (TILE_HEIGHT / 2),
                    LEFT + offsetX + MARGIN_LEFT + x2 * TILE_WIDTH + (TILE_WIDTH / 2) - 1,
                    LEFT + offsetY + MARGIN_TOP + y * TILE_HEIGHT + (TILE_HEIGHT / 2));
            // The clip is reset to the whole canvas, since other methods draw on the same Graphics
            // outside the view.
            backgroundGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Vertical counterpart of drawRowMarker: two adjacent 1-px lines through the centers of cells
     * y1 to y2 of column x.
     */
    public void drawColumnMarker(int y1, int y2, int x) {
        synchronized (backgroundGraphics) {
            // 垂直删除标志
            backgroundGraphics.setClip(LEFT, LEFT, viewWidth, viewHeight);
            backgroundGraphics.drawLine(LEFT + offsetX + MARGIN_LEFT + x * TILE_WIDTH + (TILE_WIDTH / 2) - 1,
                    LEFT + offsetY + MARGIN_TOP + y1 * TILE_HEIGHT + (TILE_HEIGHT / 2),
                    LEFT + offsetX + MARGIN_LEFT + x * TILE_WIDTH + (TILE_WIDTH / 2) - 1,
                    LEFT + offsetY + MARGIN_TOP + y2 * TILE_HEIGHT + (TILE_HEIGHT / 2));
            backgroundGraphics.drawLine(LEFT + offsetX + MARGIN_LEFT + x * TILE_WIDTH + (TILE_WIDTH / 2),
                    LEFT + offsetY + MARGIN_TOP + y1 * TILE_HEIGHT + (TILE_HEIGHT / 2),
                    LEFT + offsetX + MARGIN_LEFT + x * TILE_WIDTH + (TILE_WIDTH / 2),
                    LEFT + offsetY + MARGIN_TOP + y2 * TILE_HEIGHT + (TILE_HEIGHT / 2));
            backgroundGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Draws every occupied cell of game.grid into boardImage: outline, shadow line below, shadow
     * line on the right, white face, then the tile bitmap. Empty cells, with a negative value, are
     * skipped and not cleared.
     */
    public void drawBoard() {
        // 在棋盘上画格子
        Graphics g = boardImage.getGraphics();
        for (int x = 0; x < game.width; x++) {
            for (int y = 0; y < game.height; y++) {
                if (game.grid[x][y] >= 0) {
                    // drawRect with width 8 and height 12 covers 9x13 pixels, so neighboring
                    // outlines share their edge lines.
                    g.drawRect(MARGIN_LEFT + x * TILE_WIDTH, MARGIN_TOP + y * TILE_HEIGHT, TILE_WIDTH, TILE_HEIGHT);
                    g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
                    g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT);
                    g.setColor(0x00FFFFFF);
                    g.fillRect(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, 7, 11);
                    g.setColor(0);
                    // The grid value is used directly as the index into tileImages, so an occupied
                    // cell must hold 0 to 32.
                    g.drawImage(tileImages[game.grid[x][y]], MARGIN_LEFT + x * TILE_WIDTH + 2, MARGIN_TOP + y * TILE_HEIGHT + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Redraws only the face of a cell, not its outline: a white 7x11 face with its tile if
     * occupied, or just the white face if empty. This undoes highlightTile.
     */
    public void drawTile(int x, int y) {
        // 在棋盘上画格子(img.getGraphics())
        Graphics g = boardImage.getGraphics();
        if (game.grid[x][y] >= 0) {
            g.setColor(0x00FFFFFF);
            g.fillRect(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, 7, 11);
            g.setColor(0);
            g.drawImage(tileImages[game.grid[x][y]], MARGIN_LEFT + x * TILE_WIDTH + 2, MARGIN_TOP + y * TILE_HEIGHT + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x00FFFFFF);
            g.fillRect(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, 7, 11);
            g.setColor(0);
        }
    }

    /**
     * Marks an occupied cell by filling its face black and drawing the inverted tile over it;
     * drawTile puts the normal face back. A fresh Graphics from getImage starts with black as its
     * color, so the fill is black.
     */
    public void highlightTile(int x, int y) {
        // (img.getGraphics())
        Graphics g = boardImage.getGraphics();
        if (game.grid[x][y] >= 0) {
            g.fillRect(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, 7, 11);
            g.drawImage(invertedTileImages[game.grid[x][y]], MARGIN_LEFT + x * TILE_WIDTH + 2, MARGIN_TOP + y * TILE_HEIGHT + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets the cell empty in game.grid, clears the 9x13 area it covered (cell plus shadow) and
     * redraws the edges and corner pixels that neighbors share with it. Each neighbor check is
     * guarded by its board bound, so cells on the edges can be erased.
     */
    public void eraseTile(int x, int y) {
        // (img.getGraphics())
        game.grid[x][y] = -1;
        Graphics g = boardImage.getGraphics();
        g.setColor(0x00FFFFFF);
        g.fillRect(MARGIN_LEFT + x * TILE_WIDTH, MARGIN_TOP + y * TILE_HEIGHT, 9, 13);
        g.setColor(0);
        // 画斜边框
        if (x >= 1) {
            if (y >= 1 && game.grid[x - 1][y - 1] >= 0) {
                g.drawRect(MARGIN_LEFT + x * TILE_WIDTH, MARGIN_TOP + y * TILE_HEIGHT, 1, 1);
            }
            if (game.grid[x - 1][y] >= 0) {
                g.drawLine(MARGIN_LEFT + x * TILE_WIDTH, MARGIN_TOP + y * TILE_HEIGHT, MARGIN_LEFT + x * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT);
                g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT);
                if (y < game.height - 1 && game.grid[x][y + 1] < 0) {
                    g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
                }
            }
            if (y < game.height - 1 && game.grid[x - 1][y + 1] >= 0) {
                g.drawLine(MARGIN_LEFT + x * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT, MARGIN_LEFT + x * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT);
            }
        }
        // An occupied cell above shares the top edge line, which the clear just wiped.
        if (y >= 1 && game.grid[x][y - 1] >= 0) {
            g.drawLine(MARGIN_LEFT + x * TILE_WIDTH, MARGIN_TOP + y * (TILE_HEIGHT), MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + y * TILE_HEIGHT);
            g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + y * TILE_HEIGHT + 1);
            if (x < game.width - 1 && game.grid[x + 1][y] < 0) {
                g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1);
            }
        }
        // Below is empty or the board edge: white lines remove the shadow this cell cast under
        // itself. Below is occupied: the shared edge is drawn again.
        if (y < game.height - 1) {
            if (game.grid[x][y + 1] < 0) {
                g.setColor(0x00FFFFFF);
                g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 2, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
                if (x < 1) {
                    g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
                } else if (game.grid[x - 1][y + 1] < 0) {
                    g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
                }
                g.setColor(0);
            } else {
                g.drawLine(MARGIN_LEFT + x * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT, MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT);
            }
        } else {
            g.setColor(0x00FFFFFF);
            g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 2, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
            if (x >= 1) {
                if (game.grid[x - 1][y] < 0) {
                    g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
                }
            } else {
                g.drawLine(MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + x * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
            }
            if (x < game.width - 1) {
                if (game.grid[x + 1][y] < 0) {
                    g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
                }
            } else {
                g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
            }
            g.setColor(0);
        }
        // Same work for the right side. An empty right neighbor or the right board edge gets white
        // lines over the old right shadow, and an occupied one gets its shared edge back.
        if (x < game.width - 1) {
            if (y >= 1 && game.grid[x + 1][y - 1] >= 0) {
                g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + y * TILE_HEIGHT, MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + y * TILE_HEIGHT);
            }
            if (game.grid[x + 1][y] < 0) {
                g.setColor(0x00FFFFFF);
                g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 2, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT);
                if (y < 1) {
                    g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1);
                } else if (game.grid[x + 1][y - 1] < 0) {
                    g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1);
                }
                if (y < game.height - 1 && game.grid[x][y + 1] < 0) {
                    g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
                }
                g.setColor(0);
            } else {
                g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + y * TILE_HEIGHT, MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT);
            }
            // An occupied cell down and to the right needs the corner pixels where its outline
            // meets this cell's shadow.
            if (y < game.height - 1 && game.grid[x + 1][y + 1] >= 0) {
                g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT);
                g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
            }
        } else {
            g.setColor(0x00FFFFFF);
            g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 2, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT);
            if (y >= 1) {
                if (game.grid[x][y - 1] < 0) {
                    g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1);
                }
            } else {
                g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + y * TILE_HEIGHT + 1);
            }
            if (y < game.height - 1 && game.grid[x][y + 1] < 0) {
                g.drawLine(MARGIN_LEFT + (x + 1) * TILE_WIDTH, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1, MARGIN_LEFT + (x + 1) * TILE_WIDTH + 1, MARGIN_TOP + (y + 1) * TILE_HEIGHT + 1);
            }
            g.setColor(0);
        }
    }

    /**
     * Frame first, then the board picture clipped to the view and shifted by the scroll offsets;
     * with offsetX -18 the board's x = 18 appears at the view's left edge.
     */
    public void paintBoard() {
        // 将棋盘画在后台
        drawFrame();
        synchronized (backgroundGraphics) {
            backgroundGraphics.setClip(LEFT, LEFT, viewWidth, viewHeight);
            backgroundGraphics.drawImage(boardImage, LEFT + offsetX, LEFT + offsetY, Graphics.TOP | Graphics.LEFT);
            backgroundGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Top preview box at y = 1: clears an area 13x18 px at canvasWidth - 14 and, if the cell under
     * the cursor is occupied, draws a boxed big tile with a shadow. An empty cell leaves the box
     * blank.
     */
    public void drawCursorPreview() {
        // 在右上角显示当前麻将
        synchronized (backgroundGraphics) {
            int y = 1;
            backgroundGraphics.setColor(0x00FFFFFF);
            backgroundGraphics.fillRect(canvasWidth - (PREVIEW_WIDTH + 3), y, PREVIEW_WIDTH + 2, PREVIEW_HEIGHT + 2);
            backgroundGraphics.setColor(0);
            if (game.grid[cursorCol][cursorRow] >= 0) {
                backgroundGraphics.drawRect(canvasWidth - (PREVIEW_WIDTH + 3), y, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                backgroundGraphics.drawLine(canvasWidth - (PREVIEW_WIDTH + 3) + 1, y + PREVIEW_HEIGHT + 1, canvasWidth - (PREVIEW_WIDTH + 3) + PREVIEW_WIDTH + 1, y + PREVIEW_HEIGHT + 1);
                backgroundGraphics.drawLine(canvasWidth - (PREVIEW_WIDTH + 3) + PREVIEW_WIDTH + 1, y + 1, canvasWidth - (PREVIEW_WIDTH + 3) + PREVIEW_WIDTH + 1, y + PREVIEW_HEIGHT);
                backgroundGraphics.drawImage(bigTileImages[game.grid[cursorCol][cursorRow]], canvasWidth - (PREVIEW_WIDTH + 3) + INSET, y + INSET, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Second preview box at y = 20, for the selected cell. A selX or selY of -1 means no
     * selection; both are checked before the grid is read.
     */
    public void drawSelectedPreview() {
        // 在右上角显示当前麻将
        synchronized (backgroundGraphics) {
            int y = 20;
            backgroundGraphics.setColor(0x00FFFFFF);
            backgroundGraphics.fillRect(canvasWidth - (PREVIEW_WIDTH + 3), y, PREVIEW_WIDTH + 2, PREVIEW_HEIGHT + 2);
            backgroundGraphics.setColor(0);
            if ((game.selX != -1) && (game.selY != -1) && (game.grid[game.selX][game.selY] >= 0)) {
                backgroundGraphics.drawRect(canvasWidth - (PREVIEW_WIDTH + 3), y, PREVIEW_WIDTH, PREVIEW_HEIGHT);
                backgroundGraphics.drawLine(canvasWidth - (PREVIEW_WIDTH + 3) + 1, y + PREVIEW_HEIGHT + 1, canvasWidth - (PREVIEW_WIDTH + 3) + PREVIEW_WIDTH + 1, y + PREVIEW_HEIGHT + 1);
                backgroundGraphics.drawLine(canvasWidth - (PREVIEW_WIDTH + 3) + PREVIEW_WIDTH + 1, y + 1, canvasWidth - (PREVIEW_WIDTH + 3) + PREVIEW_WIDTH + 1, y + PREVIEW_HEIGHT);
                backgroundGraphics.drawImage(bigTileImages[game.grid[game.selX][game.selY]], canvasWidth - (PREVIEW_WIDTH + 3) + INSET, y + INSET, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The clock area is cleared, then minutes go above a rule and seconds below it, both
     * right-aligned at x = 100. Seconds get a leading zero, so 5 shows as "05". The medium font is
     * put back afterward.
     */
    public void drawTimer() {
        synchronized (backgroundGraphics) {
            // Clears from x = 88 to the right edge, 11 px plus one font height tall, so wider old
            // numbers are removed before the new ones are drawn.
            int iTimerY = 45;
            backgroundGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            backgroundGraphics.setColor(0x00FFFFFF);
            backgroundGraphics.fillRect(88, iTimerY, canvasWidth - 88 + 1, 11 + backgroundGraphics.getFont().getHeight());
            backgroundGraphics.setColor(0);
            String strMin = String.valueOf(game.minutes);
            backgroundGraphics.drawString(strMin, 100, iTimerY, Graphics.TOP | Graphics.RIGHT);
            String strSec = String.valueOf(game.seconds);
            // Only one-digit values are padded; a value of 60 or more would stay as it is.
            if (strSec.length() == 1) {
                strSec = "0" + strSec;
            }
            backgroundGraphics.drawString(strSec, 100, iTimerY + 11, Graphics.TOP | Graphics.RIGHT);
            backgroundGraphics.drawLine(88, iTimerY + 9, 101, iTimerY + 9);
            backgroundGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        }
    }

    /**
     * The area under the hand is saved into game.handBackground before the hand is drawn, so
     * eraseHand can put it back. The three clip rectangles draw only the hand's shape out of
     * the 10x15 frame, so the background around it shows through.
     */
    public void drawHand() {
        // 在某一位置上画手图案动画
        synchronized (backgroundGraphics) {
            // Top-left of the hand: 2 px up and left of the cell center, which is 4 px in and 6 px
            // down from the cell corner.
            int nX = LEFT + offsetX + MARGIN_LEFT + cursorCol * TILE_WIDTH + (TILE_WIDTH / 2) - 2;
            int nY = LEFT + offsetY + MARGIN_TOP + cursorRow * TILE_HEIGHT + (TILE_HEIGHT / 2) - 2;
            // Saved at the same spot that eraseHand draws back to, so eraseHand must get the cell
            // the hand was drawn on, before cursorCol and cursorRow move.
            game.handBackground.getGraphics().drawImage(super.background, -nX, -nY, Graphics.TOP | Graphics.LEFT);
            backgroundGraphics.setClip(nX + 1, nY, 3, 4);
            backgroundGraphics.drawImage(handImages[0], nX, nY, Graphics.TOP | Graphics.LEFT);
            backgroundGraphics.setClip(nX, nY + 4, 8, 11);
            backgroundGraphics.drawImage(handImages[0], nX, nY, Graphics.TOP | Graphics.LEFT);
            backgroundGraphics.setClip(nX + 8, nY + 6, 2, 9);
            backgroundGraphics.drawImage(handImages[0], nX, nY, Graphics.TOP | Graphics.LEFT);
            backgroundGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    // 恢复手图案下保存的背景
    public void eraseHand(int x, int y) {
        synchronized (backgroundGraphics) {
            // Position formula matches drawHand, so passing the old cursor cell restores the
            // pixels saved there.
            backgroundGraphics.drawImage(game.handBackground, LEFT + offsetX + MARGIN_LEFT + x * TILE_WIDTH + (TILE_WIDTH / 2) - 2, LEFT + offsetY + MARGIN_TOP + y * TILE_HEIGHT + (TILE_HEIGHT / 2) - 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Covers the board view with white so the tiles are hidden while paused, then writes two
     * centered lines.
     */
    public void drawPaused() {
        synchronized (backgroundGraphics) {
            backgroundGraphics.setColor(0x00FFFFFF);
            backgroundGraphics.fillRect(LEFT, LEFT, viewWidth + 1, viewHeight + 1);
            backgroundGraphics.setColor(0);
            backgroundGraphics.drawString("暂停", (LEFT + viewWidth) / 2, (LEFT + viewHeight) / 2 - 12, Graphics.TOP | Graphics.HCENTER); // PAUSED
            backgroundGraphics.drawString("按*键继续", (LEFT + viewWidth) / 2, (LEFT + viewHeight) / 2 + 2, Graphics.TOP | Graphics.HCENTER); // PRESS * KEY TO CONTINUE
        }
    }

    /**
     * Draws an 80x25 message box centered vertically; type 0 shows the loading text, any other
     * value a please-wait text. It repaints at once, as it is used on the timer thread before a
     * long task.
     */
    public void showLoading(int type) {
        synchronized (backgroundGraphics) {
            backgroundGraphics.setColor(0x00FFFFFF);
            int y = (canvasHeight - 25) / 2;
            int nLeft = 10;
            backgroundGraphics.fillRect(nLeft, y, 80, 25);
            backgroundGraphics.setColor(0);
            backgroundGraphics.drawRect(nLeft, y, 80, 25);
            if (type == 0) {
                backgroundGraphics.drawString("载入数据...", 52, y + 6, Graphics.TOP | Graphics.HCENTER); // LOADING...
            } else {
                backgroundGraphics.drawString("请稍等...", 52, y + 6, Graphics.TOP | Graphics.HCENTER);
            }
        }
        repaintIfIdle();
    }

    /**
     * Same box as showLoading, with a no-moves message, shown at once.
     */
    public void showNoMoves() {
        synchronized (backgroundGraphics) {
            backgroundGraphics.setColor(0x00FFFFFF);
            int y = (canvasHeight - 25) / 2;
            int nLeft = 10;
            backgroundGraphics.fillRect(nLeft, y, 80, 25);
            backgroundGraphics.setColor(0);
            backgroundGraphics.drawRect(nLeft, y, 80, 25);
            backgroundGraphics.drawString("走投无路了", 50, y + 6, Graphics.TOP | Graphics.HCENTER); // NO MOVES REMAINING
        }
        repaintIfIdle();
    }

    /**
     * Draws into the buffer from getBuffer, not backgroundGraphics, and flushes it directly, so
     * the notice appears over the menu without paintLocked being checked. game.waitFor(0, 1500) is
     * called after the flush.
     */
    private void showSizeLocked() {
        Graphics g = super.getBuffer();
        synchronized (g) {
            int y = 20;
            int x = 15;
            g.setColor(0x00FFFFFF);
            g.fillRect(x, y, 70, 40);
            g.setColor(0);
            g.drawRect(x, y, 70, 40);
            g.drawString("测试版不能", 50, y + 5, Graphics.TOP | Graphics.HCENTER);
            g.drawString("修改大小", 50, y + 22, Graphics.TOP | Graphics.HCENTER);
        }
        super.flush();
        game.waitFor(0, 1500);
    }

    /**
     * Same notice box as showSizeLocked, with a difficulty text.
     */
    private void showDifficultyLocked() {
        Graphics g = super.getBuffer();
        synchronized (g) {
            int y = 20;
            int x = 15;
            g.setColor(0x00FFFFFF);
            g.fillRect(x, y, 70, 40);
            g.setColor(0);
            g.drawRect(x, y, 70, 40);
            g.drawString("测试版不能", 50, y + 5, Graphics.TOP | Graphics.HCENTER);
            g.drawString("修改难度", 50, y + 22, Graphics.TOP | Graphics.HCENTER);
        }
        super.flush();
        game.waitFor(0, 1500);
    }

    /**
     * Clears the whole canvas, draws a border and the finish time as minutes:seconds; 3 minutes 7
     * seconds shows as 3:07.
     */
    public void drawWinScreen() {
        synchronized (backgroundGraphics) {
            backgroundGraphics.setColor(0x00FFFFFF);
            backgroundGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
            backgroundGraphics.setColor(0);
            backgroundGraphics.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
            backgroundGraphics.drawString("胜利完成", 50, canvasHeight / 2 - 12, Graphics.TOP | Graphics.HCENTER); // CONGRATULATIONS!
            String strSec = String.valueOf(game.seconds);
            if (strSec.length() == 1) {
                strSec = "0" + strSec;
            }
            backgroundGraphics.drawString(
                    "总共耗时 " + game.minutes + ":" + strSec,
                    50, canvasHeight / 2 + 4, Graphics.TOP | Graphics.HCENTER); // FINISHED IN
        }
        repaintIfIdle();
    }

    /**
     * One mark per remaining hint, each 4x4 with a line across, spaced 5 px from x = 87; 3 hints
     * put marks at 87, 92 and 97. The clear above removes marks for hints used up.
     */
    public void drawCountMarks() {
        synchronized (backgroundGraphics) {
            int nLeft = 87;
            int nTop = 39;
            backgroundGraphics.setColor(0x00FFFFFF);
            backgroundGraphics.fillRect(nLeft, nTop, canvasWidth - nLeft + 1, 4);
            backgroundGraphics.setColor(0);
            for (int i = 0; i < game.hintsLeft; i++) {
                backgroundGraphics.drawRect(nLeft + i * 5, nTop, 3, 3);
                backgroundGraphics.drawLine(nLeft + i * 5, nTop + 2, nLeft + i * 5 + 3, nTop + 2);
            }
        }
    }

    /**
     * Shows the back buffer unless paintLocked is set; the buffer is still updated while locked.
     * The lock keeps a flush from running during a drawing call that holds the same lock.
     */
    public void repaintIfIdle() {
        synchronized (backgroundGraphics) {
            if (!paintLocked) {
                super.flush();
            }
        }
    }

    /**
     * Writes the three flags as bytes 1 or 0 at positions 0 to 2 and 0 at position 3, the layout
     * initMenu reads. A failed write is ignored, so the flags in memory stay changed.
     */
    public void saveSettings() {
        try {
            byte[] bPara = new byte[4];
            File f = new File();
            int fd = f.open("para");
            bPara[0] = (byte) (soundOn ? 1 : 0);
            bPara[1] = (byte) (vibrateOn ? 1 : 0);
            bPara[2] = (byte) (backlightOn ? 1 : 0);
            bPara[3] = 0;
            f.write(fd, bPara, 0, 4);
            f.close(fd);
            f = null;
            bPara = null;
        } catch (IOException ioex) {
        } catch (NullPointerException npex) {
        }
    }

    /**
     * Timer task that starts a new game off the calling thread: shows the loading box, sets up a
     * 12x6 board, then calls newGame.
     */
    public static class StartGameTask extends TimerTask {
        /**
         * Read from the run method to reach the screen and its GameLogic.
         */
        private final MahjongScreen screen;

        public StartGameTask(MahjongScreen screen) {
            this.screen = screen;
        }

        /**
         * initBoard(12, 6) runs before newGame, matching the fixed size label.
         */
        public void run() {
            screen.showLoading(0);
            screen.game.initBoard(12, 6);
            // 重新开始
            screen.game.newGame();
        }
    }
}
