package peltetro;

import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class GameLogic
{
	//////////////////////////////////////////////////////////////////////
	
	static final private int STATE_INTRO     = 0;
	static final private int STATE_PLAYING   = 1;
	static final private int STATE_VIEWING   = 2;  // cursor moves, no tile selection
	static final private int STATE_NO_MOVES = 3;
	static final private int STATE_WON_GAME  = 4;
	static final private int STATE_PAUSED    = 5;
	
	//////////////////////////////////////////////////////////////////////
	
	private Random rand;
	private Display display;
	private Mahjong mahjong;
	private MahjongScreen view;  
	
	/**
	 * Indexed as grid[column][row]. Any value >= 0 is a tile, and every emptiness test in this
	 * class checks for a negative value.
	 */
	public byte[][] grid;        // tile type per board cell, negative if empty
	
	public Image handBackground;
	
	// offscreen buffer
	
	public byte[ ] buffer;
	public int bufferStride;
	public int height;
	public int width;
	
	/**
	 * Both values are set and cleared together. Code checks either one for -1 to mean that no
	 * first tile is chosen.
	 */
	public int selX, selY;      // first selected tile, -1 if none
	
	private int state;
	private int pendingKey;
	private volatile boolean ignoreKey;  // read by the busy waits of waitFor() while a key handler clears it
	private boolean paused;
	
	private Timer repeatTimer = new Timer();
	private Timer tickTimer = new Timer();
	private Timer moveTimer = new Timer();
	
	public int minutes, seconds, ticks;
	
	/**
	 * Set only by canConnect() when its check argument is true. It names the column (meetAxis 0)
	 * or the row (meetAxis 1) where the path turns. It can be -1, width or height, which means the
	 * path runs outside the board edge.
	 */
	private int meetIndex;
	private int meetAxis;
	private int typeCount;
	public int hintsLeft;
	private boolean ready;
	
	private int hintX1, hintY1;
	private int hintX2, hintY2;
	
	/**
	 * This is one flag per tile type, 0 to 32. findHint() clears a flag once no tile of that type
	 * remains, so later scans skip that type.
	 */
	boolean[] typeUsed = new boolean[33];
	
	// melody composer
	
	private static MelodyComposer composer;
	
	//////////////////////////////////////////////////////////////////////
	//                             Game Logic                           //
	//////////////////////////////////////////////////////////////////////
	
	public GameLogic(Mahjong app)
	{
		mahjong = app;
		view = new MahjongScreen(this);
		
		// create a blank 10x15 image
		
		handBackground = Image.createImage(10, 15);
		
		// init RNG for board auto-generation
		
		rand = new Random(new Date().getTime());
		
		// init melody composer
		
		composer = new MelodyComposer();
		
		// initialize variables
		
		pendingKey = -100;
		ignoreKey = false;
		paused = false;
		
		ready = true;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public void initBoard(int Width, int Height)
	{
		// free memory
		
		System.gc();
		
		// resize the board as requested
		
		width = Width;
		height = Height;
		
		grid = new byte[width][height];
		
		// place the tiles on the grid, in pairs (sometimes two pairs) per type
		
		int tile = 0;
		int pos, max;
		
		typeCount = 0;
		for (int i = 0; i < 33; i++)
			typeUsed[i] = false;
		
		// pos also advances inside the loop body, once per extra tile written, so each pass places
		// 2 or 4 tiles.
		for (pos = 0, max = width * height; pos < max; pos++)
		{
			// typeCount ends as the highest placed type plus one. findHint() loops over types only
			// up to this value.
			if (typeCount <= tile)
				typeCount = tile + 1;
			
			grid[pos % width][pos / width] = (byte) tile;
			grid[++pos % width][pos / width] = (byte) tile;
			typeUsed[tile] = true;
			
			// A coin flip decides whether this type gets a second pair. Each type therefore keeps
			// an even count, and every tile can be matched.
			if ((Math.abs(rand.nextInt()) % 2) != 0) {
				if (++pos >= max)
					break;
				
				grid[pos % width][pos / width] = (byte) tile;
				grid[++pos % width][pos / width] = (byte) tile;
			}
			
			// After 33 types the cycle wraps to type 0, so large boards reuse types in further
			// pairs.
			if (++tile >= 33)
				tile = 0;
		}  // end for()
		
		// mix the tiles
		
		for (pos = 0, max = width * height; pos < max; pos++) {
			int p1 = 0;
			int p2 = 0;
			
			while (p1 == p2){
				p1 = Math.abs(rand.nextInt()) % max;
				p2 = Math.abs(rand.nextInt()) % max;
			}
			
			int t = grid[p1 % width][p1 / width];
			
			grid[p1 % width][p1 / width] = grid[p2 % width][p2 / width];
			grid[p2 % width][p2 / width] = (byte) t;
		}
		
		// reinitialize the buffered image
		
		view.boardImage = null;
		System.gc();
		// The board image uses 8 px per column and 12 px per row, plus a 6 px border on each side
		// and 1 extra px. A 12x8 board gives 109x109.
		view.boardImage = Image.createImage(width*MahjongScreen.TILE_WIDTH + 2*MahjongScreen.MARGIN_LEFT + 1,
				height*MahjongScreen.TILE_HEIGHT + 2*MahjongScreen.MARGIN_TOP + 1);
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public void start(Display disp)
	{
		display = disp;
		showBoard();
	}
	
	public void showBoard()
	{
		state = STATE_INTRO;
		
		view.setDisplay(display);
		view.initMenu();
	}
	
	public void quit()
	{
		mahjong.destroyApp(true);
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public void startTimers()
	{
		if (paused)
			return;
		
		// A cancelled java.util.Timer cannot schedule tasks again, so a fresh Timer is made each
		// time.
		if (state == STATE_PLAYING) {
			
			// create timer
			
			tickTimer.cancel();
			tickTimer = new Timer();
			
			// The clock ticks every 250 ms. tick() counts 4 ticks per second.
			tickTimer.schedule(new TickTask(this), 250, 250);
		}
		
		if (state == STATE_VIEWING) {
		}
	}
	
	public void stopTimers()
	{
		tickTimer.cancel();
		repeatTimer.cancel();
	}
	
	public void newGame()
	{
		minutes = ticks = seconds = 0;
		hintsLeft = 3;
		selX = selY = hintX1 = hintY1 = hintX2 = hintY2 = -1;
		
		view.offsetX = 0;
		view.offsetY = 0;
		
		view.cursorCol = 0;
		view.cursorRow = 0;
		
		// The playfield is the canvas minus 19 px of width and 4 px of height. Each scroll bar
		// present takes another 2 px.
		view.viewWidth = view.canvasWidth - 19;
		view.viewHeight = view.canvasHeight - (3 + 1);
		
		view.hasHScroll = view.hasVScroll = false;
		
		// enable horizontal scrolling if needed
		
		if (view.viewWidth < width*8 + 12) {
			view.viewHeight -= (1 + 1);
			view.hasHScroll = true;
		}
		
		// enable vertical scrolling if needed
		
		if (view.viewHeight < height*12 + 12) {
			view.viewWidth -= (1 + 1);
			view.hasVScroll = true;
			
			if (!view.hasHScroll && (view.viewWidth < width*8 + 12)) {
				view.viewHeight -= (1 + 1);
				view.hasHScroll = true;
			}
		}
		
		// reinitialize our offscreen buffer
		
		System.gc();
		
		// This is the number of bytes per buffer row at 1 bit per pixel, rounded up. For example,
		// a viewWidth of 101 gives 12 + 1 = 13.
		bufferStride = (view.viewWidth % 8) > 0 ? 1 : 0;
		bufferStride += (view.viewWidth / 8);
		
		buffer = new byte[view.viewHeight * bufferStride];
		
		view.drawBoard();
		
		view.clearBackground();
		view.paintBoard();
		
		view.drawHand();
		view.drawCursorPreview();
		view.drawTimer();
		view.drawCountMarks();
		
		view.repaintIfIdle();
		
		// play game start melody
		
		playMelody(0);
		
		// run game
		
		state = STATE_PLAYING;
		
		// The clock starts only if at least one move exists. Otherwise findHint() has already
		// shown the no-moves screen and reset the state to intro.
		if (findHint())
		{
			tickTimer.cancel();
			tickTimer = new Timer();
			
			tickTimer.schedule(new TickTask(this), 250, 250);
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public void onKey(int key)
	{if (ignoreKey){  // consume the key that ends a waitFor() wait
		ignoreKey = false;
		return;
	}
	
	// ready stays false from the moment MoveTask is scheduled until animateMatch() finishes. Keys
	// arriving during the match animation are dropped.
	if (!ready)  // ignore keys while a match is being animated
		return;
	
	// toggle pause mode
	
	if (((state == STATE_PLAYING) || (state == STATE_VIEWING) || (state == STATE_PAUSED)) && (key == '*')) {
		paused = !paused;
		
		if (paused) {
			state = STATE_PAUSED;
			
			view.drawPaused();
			view.repaintIfIdle();
			
			stopTimers();
		}
		else {
			state = STATE_PLAYING;
			startTimers();
			
			view.paintBoard();
			view.drawHand();
			view.repaintIfIdle();
		}
	}
	
	// arrow key movement
	
	if ((state == STATE_PLAYING) || (state == STATE_VIEWING))
	{if ((key == '4') || (key == '6') || (key == '2') || (key == '8')
					|| (key == -61) || (key == -62) || (key == -59) || (key == -60)){
				// moveCursor() reads the key from pendingKey. cancelPending() clears it when this
				// key is released, which stops the repeat.
				pendingKey = key;
				moveCursor();
				
				repeatTimer.cancel();
				repeatTimer = new Timer();
				
				// automatic repeat for long key presses
				
				repeatTimer.schedule(new RepeatTask(this), 280, 150);
			}
			else if ((state == STATE_PLAYING) && (key == -1))
			{
				showHint();
			}
			else if ((state == STATE_PLAYING) && ((key == '5') || (key == -11)))
			{				// if selecting nothing, do nothing
				
				if (grid[view.cursorCol][view.cursorRow] < 0)
					return;
				
				// select 1st tile -or- deselect this tile
				
				if ((selX == -1) || (selY == -1))
				{
					// select first tile of this move, if not already selected
					
					selX = view.cursorCol;
					selY = view.cursorRow;
					
					view.highlightTile(selX, selY);
					view.drawSelectedPreview();
				}
				else
				{					if ((selX == view.cursorCol) && (selY == view.cursorRow))  {
						// deselect the chosen tile, if already selected
						
						view.drawTile(selX, selY);
						selX = selY = -1;
						view.drawSelectedPreview();
					}
					else  {
						// select 2nd tile of this move, if possible
						
						if (grid[selX][selY] == grid[view.cursorCol][view.cursorRow])
						{if (canConnect(selX, selY, view.cursorCol, view.cursorRow, true)){
									// The match animation runs on moveTimer's thread so that this
									// key handler returns at once. ready blocks further input
									// until it ends.
									ready = false;
									
									moveTimer.cancel();
									moveTimer = new Timer();
									
									moveTimer.schedule(new MoveTask(this), 0);
								}
								else  // tiles do not connect
								{
									// vibrate if enabled
									
									if (MahjongScreen.vibrateOn)
										Vibrator.triggerVibrator(10);
									
									// play incorrect tile choice melody
									
									playMelody(3);
								}
							}
							else  // tiles do not even match
							{
								// vibrate if enabled
								
								if (MahjongScreen.vibrateOn)
									Vibrator.triggerVibrator(10);
								
								// play incorrect tile choice melody
								
								playMelody(3);
							}
						}
					}
				
				view.drawFrame();
				
				view.paintBoard();
				
				view.drawHand();
				view.repaintIfIdle();
				
				// force garbage collection
				
				System.gc();
			}
			else if ((state == STATE_PLAYING) && ((key == '3') || (key == -12)))
			{				// deselect the chosen tile
				
				if (selX != -1)
					view.drawTile(selX, selY);
				selX = selY = -1;
				view.drawSelectedPreview();
				
				view.drawFrame();
				
				view.paintBoard();
				
				view.drawHand();
				view.repaintIfIdle();
			}
		}  // if key == gameplay key
		
		if ((state == STATE_PAUSED) && (key == '#')) {
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private void animateMatch()
	{
		// draw animation - show matched tiles
		
		view.drawTile(selX, selY);
		
		view.paintBoard();
		view.repaintIfIdle();
		
		// overdraw trajectories
		
		if (meetAxis == 0) { // path turns in a column
			view.drawRowMarker(selX, meetIndex, selY);
			view.drawColumnMarker(selY, view.cursorRow, meetIndex);
			view.drawRowMarker(meetIndex, view.cursorCol, view.cursorRow);
		}
		else { // path turns in a row
			view.drawColumnMarker(selY, meetIndex, selX);
			view.drawRowMarker(selX, view.cursorCol, meetIndex);
			view.drawColumnMarker(meetIndex, view.cursorRow, view.cursorCol);
		}
		
		view.repaintIfIdle();
		
		// play match melody
		
		playMelody(4);
		
		// remove the tiles
		
		view.eraseTile(selX, selY);
		view.eraseTile(view.cursorCol, view.cursorRow);
		
		selX = selY = -1;
		view.drawSelectedPreview();
		
		view.drawCursorPreview();
		
		// if we just won the game, stop the game clock,
		// play a victory melody, and display a win message
		
		if (isBoardEmpty())
		{
			state = STATE_WON_GAME;
		}
		else
		{
			// display the match for 500 ms, if matches are still possible
			
			long maxTime = System.currentTimeMillis() + 500;
			
			// findHint() returning false has already shown the no-moves screen and set the state
			// to intro. Only ready needs restoring before returning.
			if (!findHint())
			{
				// no moves left - findHint() has already ended the game
				
				ready = true;
				return;
			}
			
			// A busy wait keeps the matched path visible for 500 ms.
			while (System.currentTimeMillis() <= maxTime)
				; 
		}
		
		// redraw board
		
		view.drawFrame();
		
		view.paintBoard();
		
		view.drawHand();
		
		if (state == STATE_WON_GAME)
		{
			tickTimer.cancel();
			
			view.drawWinScreen();
			playMelody(1);
			
			System.gc();
			
			view.closeMenu();
			view.drawTitle();
			
			view.setEnabled(false);
			// While this wait runs, the next key press is swallowed by onKey() and ends the wait.
			waitFor(2, 10000);  // wait up to 10 s or until a key is pressed
			view.setEnabled(true);
			
			state = STATE_INTRO;
		}
		
		view.repaintIfIdle();
		System.gc();
		
		ready = true;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public void showHint()
	{
		int sx, ex;
		int sy, ey;
		
		// return, if we have no hints left
		
		if (hintsLeft <= 0)
			return;
		
		// show hint only if the move is physically possible
		
		if (!canConnect(hintX1, hintY1, hintX2, hintY2, true))
			return;
		
		// deselect manually selected tile, if any
		
		if (selX != -1)
			view.drawTile(selX, selY);
		view.eraseHand(view.cursorCol, view.cursorRow);
		
		// scroll board to display tiles in hint if needed
		
		if (view.hasHScroll) {
			// This is the on-screen x of each hint tile, counting the view offset and the 6 px
			// border.
			sx = view.offsetX + MahjongScreen.MARGIN_LEFT + (hintX1 * MahjongScreen.TILE_WIDTH);
			ex = view.offsetX + MahjongScreen.MARGIN_LEFT + (hintX2 * MahjongScreen.TILE_WIDTH);
			
			if ((sx <= 0) || (sx >= (view.viewWidth - MahjongScreen.TILE_WIDTH)) ||
					(ex <= 0) || (ex >= (view.viewWidth - MahjongScreen.TILE_WIDTH)))
				view.offsetX = (view.viewWidth / 2) - (MahjongScreen.MARGIN_LEFT + (hintX1+hintX2) * MahjongScreen.TILE_WIDTH / 2);
			
			sx = view.offsetX + MahjongScreen.MARGIN_LEFT + (hintX1 * MahjongScreen.TILE_WIDTH);
			
			if (sx <= 0)
				view.offsetX = -(MahjongScreen.MARGIN_LEFT + hintX1 * MahjongScreen.TILE_WIDTH);
			else if (sx >= (view.viewWidth - MahjongScreen.TILE_WIDTH))
				view.offsetX = view.viewWidth - MahjongScreen.TILE_WIDTH - (MahjongScreen.MARGIN_LEFT + hintX1 * MahjongScreen.TILE_WIDTH);
			
			if (view.offsetX < view.viewWidth - view.boardImage.getWidth())
				view.offsetX = view.viewWidth - view.boardImage.getWidth();
			else if (view.offsetX > 0)
				view.offsetX = 0;
		}
		
		if (view.hasVScroll) {
			sy = view.offsetY + MahjongScreen.MARGIN_TOP + (hintY1 * MahjongScreen.TILE_HEIGHT);
			ey = view.offsetY + MahjongScreen.MARGIN_TOP + (hintY2 * MahjongScreen.TILE_HEIGHT);
			
			if ((sy <= 0) || (sy >= (view.viewHeight - MahjongScreen.TILE_HEIGHT)) ||
					(ey <= 0) || (ey >= (view.viewHeight - MahjongScreen.TILE_HEIGHT)))
				view.offsetY = (view.viewHeight / 2) - (MahjongScreen.MARGIN_TOP + (hintY1+hintY2) * MahjongScreen.TILE_HEIGHT / 2);
			
			sy = view.offsetY + MahjongScreen.MARGIN_TOP + (hintY1 * MahjongScreen.TILE_HEIGHT);
			
			if (sy <= 0)
				view.offsetY = -(MahjongScreen.MARGIN_TOP + hintY1 * MahjongScreen.TILE_HEIGHT);
			else if (sy >= (view.viewHeight - MahjongScreen.TILE_HEIGHT))
				view.offsetY = view.viewHeight - MahjongScreen.TILE_HEIGHT - (MahjongScreen.MARGIN_TOP + hintY1 * MahjongScreen.TILE_HEIGHT);
			
			if (view.offsetY < view.viewHeight - view.boardImage.getHeight())
				view.offsetY = view.viewHeight - view.boardImage.getHeight();
			else if (view.offsetY > 0)
				view.offsetY = 0;
		}
		
		// move cursor to first hint tile
		
		view.cursorCol = hintX1;
		view.cursorRow = hintY1;
		
		selX = selY = -1;
		
		view.drawSelectedPreview();
		
		view.paintBoard();
		
		// overdraw trajectories
		
		if (meetAxis == 0) { // path turns in a column
			view.drawRowMarker(hintX1, meetIndex, hintY1);
			view.drawColumnMarker(hintY1, hintY2, meetIndex);
			view.drawRowMarker(meetIndex, hintX2, hintY2);
		}
		else { // path turns in a row
			view.drawColumnMarker(hintY1, meetIndex, hintX1);
			view.drawRowMarker(hintX1, hintX2, meetIndex);
			view.drawColumnMarker(meetIndex, hintY2, hintX2);
		}
		
		hintsLeft--;
		view.drawCountMarks();
		
		view.repaintIfIdle();
		
		// flash hint tiles
		
		view.highlightTile(hintX1, hintY1);
		view.highlightTile(hintX2, hintY2);
		
		view.paintBoard();
		
		waitFor(0, 300);
		view.repaintIfIdle();
		
		view.drawTile(hintX1, hintY1);
		view.drawTile(hintX2, hintY2);
		view.paintBoard();
		
		// overdraw trajectories
		
		if (meetAxis == 0) { // path turns in a column
			view.drawRowMarker(hintX1, meetIndex, hintY1);
			view.drawColumnMarker(hintY1, hintY2, meetIndex);
			view.drawRowMarker(meetIndex, hintX2, hintY2);
		}
		else { // path turns in a row
			view.drawColumnMarker(hintY1, meetIndex, hintX1);
			view.drawRowMarker(hintX1, hintX2, meetIndex);
			view.drawColumnMarker(meetIndex, hintY2, hintX2);
		}
		
		waitFor(0, 300);
		view.repaintIfIdle();
		
		view.highlightTile(hintX1, hintY1);
		view.highlightTile(hintX2, hintY2);
		view.paintBoard();
		
		waitFor(0, 300);
		view.repaintIfIdle();
		
		view.drawTile(hintX1, hintY1);
		view.drawTile(hintX2, hintY2);
		view.paintBoard();
		
		view.drawHand();
		
		waitFor(0, 300);
		view.repaintIfIdle();
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private boolean canConnect(int X1, int Y1, int X2, int Y2, boolean check)
	{
		// endpoints sorted by column, for paths turning in a column
		
		int csX1 = X1;
		int csY1 = Y1;
		
		int csX2 = X2;
		int csY2 = Y2;
		
		// This is an XOR swap. It is correct here only because the swapped variables are always
		// distinct.
		if (csX1 > csX2) {
			csX1 ^= csX2; csX2 ^= csX1; csX1 ^= csX2;
			csY1 ^= csY2; csY2 ^= csY1; csY1 ^= csY2;
		}
		
		// The search starts at the middle column and moves outward. The first clear path found is
		// therefore the one with the turning column closest to the middle.
		int leftCol = (csX2 + csX1) / 2;
		int rightCol = leftCol + 1;
		
		// endpoints sorted by row, for paths turning in a row
		
		int siX1 = X1;
		int siY1 = Y1;
		
		int siX2 = X2;
		int siY2 = Y2;
		
		if (siY1 > siY2) {
			siX1 ^= siX2; siX2 ^= siX1; siX1 ^= siX2;
			siY1 ^= siY2; siY2 ^= siY1; siY1 ^= siY2;
		}
		
		int upRow = (siY2 + siY1) / 2;
		int downRow = upRow + 1;
		
		// search directions still open
		
		boolean cr = true;
		boolean cl = true;
		
		boolean su = true;
		boolean sd = true;
		
		// while there is possible move, attempt it
		
		while (cl || cr || su || sd)
		{
			// whether the current candidate path is clear
			
			boolean passU;
			boolean passD;
			boolean passR;
			boolean passL;
			
			// TURNING COLUMN, SEARCHED LEFT AND RIGHT
			
			passL = true;
			if (cl) {
				// A turning column left of the board always counts as clear, because the path can
				// run around the outside edge.
				if (leftCol < 0) {
					if (check) {
						meetIndex = leftCol; meetAxis = 0;
					}
					return true;
				}
				
				if (csX1 != leftCol)
				{
					int i = (csX1 > leftCol) ? leftCol:(csX1+1);
					int j = (csX1 > leftCol) ? (csX1-1):leftCol;
					
					for (int t = i; t <= j; t++)
					{	if (grid[t][csY1] >= 0) {
							passL = false;
							// The direction is closed only when the blocking cell lies between the
							// tile and a turning column on its left. Moving the column further
							// left keeps that cell on the path. A block on the other side can
							// still clear as the column moves.
							if (csX1 > leftCol) cl = false;
							break;
						}
					}
				}
				
				if (passL && (csX2 != leftCol)) {
					int i = (leftCol > csX2) ? (csX2+1):leftCol;
					int j = (leftCol > csX2) ? leftCol:(csX2-1);
					
					for (int t = i; t <= j; t++) {
						if (grid[t][csY2] >= 0) {
							passL = false;
							if (csX2 > leftCol) cl = false;
							break;
						}
					}
				}
				
				if (passL)
				{	if (csY1 != csY2) {
					int i, j;
					if (csY1 > csY2)
					{i = csY2;
					j = csY1;}
					else {  // if (csY1 <= csY2)
						i = csY1;
						j = csY2;
					}
					
					// The turning segment excludes both end rows. Those cells belong to the
					// horizontal segments or are the endpoints themselves.
					for (int t = i+1; t <= j-1; t++) {
						if (grid[leftCol][t] >= 0) {
							passL = false;
							break;
						}
					}  // end for()
					}  // end if (csY1 != csY2)
					
					if (passL) {
						if (check) {
							meetIndex = leftCol; meetAxis = 0;
						}
						return true;
					}
				}
				
				leftCol--;
			}  // end if (cl)
			
			
			passR = true;
			if (cr) {
				if (rightCol >= width) {
					if (check) {
						meetIndex = rightCol; meetAxis = 0;
					}
					return true;
				}
				
				if (csX1 != rightCol)
				{
					int i = (csX1 > rightCol) ? rightCol:(csX1+1);
					int j = (csX1 > rightCol) ? (csX1-1):rightCol;
					
					for (int t = i; t <= j; t++)
					{	if (grid[t][csY1] >= 0) {
							passR = false;
							if (rightCol > csX1) cr = false;
							break;
						}
					}
				}
				
				if (passR && (csX2 != rightCol)) {
					int i = (rightCol > csX2) ? (csX2+1):rightCol;
					int j = (rightCol > csX2) ? rightCol:(csX2-1);
					
					for (int t = i; t <= j; t++) {
						if (grid[t][csY2] >= 0) {
							passR = false;
							if (rightCol > csX2) cr = false;
							break;
						}
					}
				}
				
				if (passR)
				{	if (csY1 != csY2) {
					int i, j;
					if (csY1 > csY2)
					{i = csY2;
					j = csY1;}
					else {  // if (csY1 <= csY2)
						i = csY1;
						j = csY2;
					}
					
					for (int t = i+1; t <= j-1; t++) {
						if (grid[rightCol][t] >= 0) {
							passR = false;
							break;
						}
					}  // end for()
					}  // end if (csY1 != csY2)
					
					if (passR) {
						if (check) {
							meetIndex = rightCol; meetAxis = 0;
						}
						return true;
					}
				}
				
				rightCol++;
			}  // end if (cr)
			
			
			// TURNING ROW, SEARCHED UP AND DOWN
			
			passU = true;
			if (su)
			{	if (upRow < 0) {
					if (check) {
						meetIndex = upRow; meetAxis = 1;
					}
					return true;
				}
				
				if (siY1 != upRow)
				{
					int i = (siY1 > upRow) ? upRow:(siY1+1);
					int j = (siY1 > upRow) ? (siY1-1):upRow;
					
					for (int t = i; t <= j; t++)
					{	if (grid[siX1][t] >= 0) {
							passU = false;
							if (siY1 > upRow) su = false;
							break;
						}
					}
				}
				
				if (passU && (siY2 != upRow)) {
					int i = (upRow > siY2) ? (siY2+1):upRow;
					int j = (upRow > siY2) ? upRow:(siY2-1);
					
					for (int t = i; t <= j; t++) {
						if (grid[siX2][t] >= 0) {
							passU = false;
							if (siY2 > upRow) su = false;
							break;
						}
					}
				}
				
				if (passU)
				{	if (siX1 != siX2) {
					int i, j;
					if (siX1 > siX2)
					{i = siX2;
					j = siX1;}
					else {   // if (siX1 <= siX2)
						i = siX1;
						j = siX2;
					}
					
					for (int t = i+1; t <= j-1; t++) {
						if (grid[t][upRow] >= 0) {
							passU = false;
							break;
						}
					}  // end for()
					}  // end if (siX1 != siX2)
					
					if (passU) {
						if (check) {
							meetIndex = upRow; meetAxis = 1;
						}
						return true;
					}
				}
				
				upRow--;
			}  // end if (su)
			
			
			passD = true;
			if (sd) {
				if (downRow >= height) {
					if (check) {
						meetIndex = downRow; meetAxis = 1;
					}
					return true;
				}
				
				if (siY1 != downRow)
				{
					int i = (siY1 > downRow) ? downRow:(siY1+1);
					int j = (siY1 > downRow) ? (siY1-1):downRow;
					
					for (int t = i; t <= j; t++)
					{	if (grid[siX1][t] >= 0) {
							passD = false;
							if (downRow > siY1) sd = false;
							break;
						}
					}
				}
				
				if (passD && (siY2 != downRow)) {
					int i = (downRow > siY2) ? (siY2+1):downRow;
					int j = (downRow > siY2) ? downRow:(siY2-1);
					
					for (int t = i; t <= j; t++) {
						if (grid[siX2][t] >= 0) {
							passD = false;
							if (downRow > siY2) sd = false;
							break;
						}
					}
				}
				
				if (passD)
				{	if (siX1 != siX2) {
					int i, j;
					if (siX1 > siX2)
					{i = siX2;
					j = siX1;}
					else {  // if (siX1 <= siX2)
						i = siX1;
						j = siX2;
					}
					
					for (int t = i+1; t <= j-1; t++) {
						if (grid[t][downRow] >= 0) {
							passD = false;
							break;
						}
					}  // end for()
					}  // end if (siX1 != siX2)
					
					if (passD) {
						if (check) {
							meetIndex = downRow; meetAxis = 1;
						}
						return true;
					}
				}
				
				downRow++;
			}  // end if (sd)
		}  // end while()
		
		return false;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private boolean findHint()
	{byte[] fX = new byte[20];
	byte[] fY = new byte[20];
	int count = 0;
	
	// keep the current hint if it is still valid
	
	if ((hintX1 != -1) && (hintX2 != -1) && (hintY1 != -1) &&
			(hintY2 != -1) && (grid[hintX2][hintY2] != -1) &&
			(grid[hintX1][hintY1] != -1) &&
			(grid[hintX1][hintY1] == grid[hintX1][hintY1])){
				return true;
			}
			
			int max = width * height;
			
			for (int i = 0; i < typeCount; i++) {
				if (!typeUsed[i])
					continue;
				
				count = 0;
				
				for (int j = 0; j < max; j++)
				{if (grid[j % width][j / width] == (byte) i){
							fX[count] = (byte) (j % width);
							fY[count] = (byte) (j / width);
							
							count++;
						}
					}
					
					if (count == 0) {
						typeUsed[i] = false;
						continue;
					}
					
					// find the first appropriate pair of tiles
					
					for (int j = 0; j < (count-1); j++)
						for (int k = j+1; k < count; k++)
							if (canConnect(fX[j], fY[j], fX[k], fY[k], false))
							{
								hintX1 = fX[j];
								hintY1 = fY[j];
								
								hintX2 = fX[k];
								hintY2 = fY[k];
								
								return true;
							}
			}
			
			// display the 'no moves left' message
			
			state = STATE_NO_MOVES;
			tickTimer.cancel();
			
			view.drawFrame();
			view.paintBoard();
			view.drawHand();
			view.showNoMoves();
			
			playMelody(2);
			
			System.gc();
			
			view.setEnabled(false);
			
			view.closeMenu();
			view.drawTitle();
			
			waitFor(2, 10000);  // wait up to 10 s or until a key is pressed
			view.repaintIfIdle();
			
			view.setEnabled(true);
			
			state = STATE_INTRO;
			
			// no more moves left
			
			return false;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private boolean isBoardEmpty()
	{
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				if (grid[x][y] >= 0)
					return false;
				
				return true;
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public void cancelPending(int key)
	{if (key == pendingKey){
				repeatTimer.cancel();
				pendingKey = -100;
			}
	}
	
	/**
	 * Moves the cursor one cell, clamped to the board, and scrolls the view to keep it visible. It
	 * runs from both onKey() and RepeatTask.
	 */
	private void moveCursor()
	{
		// -100 marks that no key is pending.
		if (pendingKey == -100)  // no key pending
			return;
		
		int cx = view.cursorCol;
		int cy = view.cursorRow;
		
		switch (pendingKey)
		{
		// arrow key handling - 8, 2, 6, 4
		
		case ('4'):
		case (-61):
			view.cursorCol--;
			if (view.cursorCol < 0) {
				view.cursorCol = 0;
			}
			break;
			
		case ('6'):
		case (-62):
			view.cursorCol++;
			if (view.cursorCol >= width)
				view.cursorCol = width-1;
			break;
			
		case ('8'):
		case (-60):
			view.cursorRow++;
			if (view.cursorRow >= height)
				view.cursorRow = height-1;
			break;
			
		case ('2'):
		case (-59):
			view.cursorRow--;
			if (view.cursorRow < 0)
				view.cursorRow = 0;
			break;
		}
		
		if ((cx != view.cursorCol) || (cy != view.cursorRow))
		{
			view.eraseHand(cx, cy);
			
			// handle left/right edges
			
			if (cx != view.cursorCol) {
				// At the first or last column the view jumps straight to that board edge, so the
				// border is shown as well.
				if (view.hasHScroll){
					if (view.cursorCol == (width - 1)){  // right
						view.offsetX = view.viewWidth -
						view.boardImage.getWidth();
						view.paintBoard();
					}
					else if (view.cursorCol == 0){
						// left
						view.offsetX = 0;
						view.paintBoard();
					}
				}
				
				// Otherwise the view scrolls one tile width (8 px) when the cursor cell would
				// leave the view.
				if ((view.offsetX + MahjongScreen.MARGIN_LEFT + ((view.cursorCol + 1) * MahjongScreen.TILE_WIDTH)) > view.viewWidth)
				{
					view.offsetX -= MahjongScreen.TILE_WIDTH;
					view.paintBoard();
				}
				else if ((view.offsetX + MahjongScreen.MARGIN_LEFT + (view.cursorCol * MahjongScreen.TILE_WIDTH)) < 0)
				{
					view.offsetX += MahjongScreen.TILE_WIDTH;
					view.paintBoard();
				}
			}  // if cx != cursorCol
			
			
			// handle top/bottom edges
			
			if (cy != view.cursorRow) {
				if (view.hasVScroll)
				{if (view.cursorRow == (height - 1)){
							view.offsetY = view.viewHeight -
							view.boardImage.getHeight();
							view.paintBoard();
						}
						else if (view.cursorRow == 0){
							// top
							view.offsetY = 0;
							view.paintBoard();
						}
					}
					
					// Rows scroll the same way, in steps of 12 px.
					if ((view.offsetY + MahjongScreen.MARGIN_TOP + ((view.cursorRow + 1) * MahjongScreen.TILE_HEIGHT)) > view.viewHeight)
					{
						view.offsetY -= MahjongScreen.TILE_HEIGHT;
						view.paintBoard();
					}
					else if ((view.offsetY + MahjongScreen.MARGIN_TOP + (view.cursorRow * MahjongScreen.TILE_HEIGHT)) < 0)
					{
						view.offsetY += MahjongScreen.TILE_HEIGHT;
						view.paintBoard();
					}
				}
				
				view.drawHand();
				view.drawCursorPreview();
				view.repaintIfIdle();
			}
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public int waitFor(int mode, int delay)
	{
		int check;
		long maxTime;
		
		switch (mode) {
		// 0 - sleep
		
		case (0):
			maxTime = System.currentTimeMillis() + delay;
			while (System.currentTimeMillis() <= maxTime)
				;
			
			while (!view.isShown())
				;
			
			return 0;
			
			// 1 - wait for the next key press
			
		case (1):
			ignoreKey = true;
			while (ignoreKey)
				;
			
			return 1;
			
			// 2 - wait until the interval is over,
			//     or a key is pressed
			
		default:
			check = 0;
			ignoreKey = true;
			
			maxTime = System.currentTimeMillis() + delay;
			while (System.currentTimeMillis() <= maxTime)
				if (!ignoreKey) {
//			 the user pressed a key inside the
//			 available time interval - return
					
					check = 1;
					break;
				}
			
			// This is reset so a key press arriving after a timeout is not swallowed.
			ignoreKey = false;
			return check;
		}  // end switch mode
	}
	
	//////////////////////////////////////////////////////////////////////
	
	private void tick()
	{
		ticks++;
		// Seconds advance every 4th tick, which is 4 × 250 ms.
		if (ticks < 4)
			return;
		
		ticks = 0;
		
		seconds++;
		if (seconds >= 60) {
			seconds = 0;
			minutes++;
		}
		
		view.drawTimer();
		view.repaintIfIdle();
	}
	
	//////////////////////////////////////////////////////////////////////
	//                             Sound System                         //
	//////////////////////////////////////////////////////////////////////
	
	private void playMelody(int melID)
	{
		// Sound effects are skipped entirely when sound is off. Any exception from the composer is
		// ignored, so a sound failure never interrupts play.
		if (!MahjongScreen.soundOn)
			return;
		
		composer.resetMelody();
		
		try {
			if (melID == 0) {
				// - game start -
				
				composer.setBPM(130);
				
				composer.appendNote(31, 4);
				composer.appendNote(28, 4);
				composer.appendNote(31, 4);
				composer.appendNote(58, 4);
				composer.appendNote(31, 4);
				composer.appendNote(28, 4);
				composer.appendNote(31, 4);
				composer.appendNote(58, 4);
				
				composer.appendNote(31, 4);
				composer.appendNote(28, 4);
				composer.appendNote(31, 4);
				composer.appendNote(32, 4);
				composer.appendNote(33, 4);
				composer.appendNote(32, 4);
				composer.appendNote(31, 3);
			}
			
			else if (melID == 1) {
				// - win game -
				
				composer.setBPM(100);
				
				composer.appendNote(23, 5);
				composer.appendNote(24, 5);
				composer.appendNote(23, 5);
				composer.appendNote(24, 5);
				composer.appendNote(26, 5);
				composer.appendNote(28, 5);
				composer.appendNote(26, 5);
				composer.appendNote(28, 5);
				composer.appendNote(29, 5);
				composer.appendNote(31, 5);
				composer.appendNote(29, 5);
				composer.appendNote(31, 5);
				
				composer.appendNote(36, 5);
				composer.appendNote(58, 5);
				composer.appendNote(36, 5);
				composer.appendNote(58, 5);
				composer.appendNote(36, 3);
			}
			
			else if (melID == 2) {
				// - no more moves -
				
				composer.setBPM(100);
				
				composer.appendNote(17, 4);
				composer.appendNote(16, 4);
				composer.appendNote(14, 4);
				composer.appendNote(13, 3);
			}
			
			else if (melID == 3) {
				// - incorrect choice -
				
				composer.setBPM(90);
				
				composer.appendNote(0, 5);
				composer.appendNote(58, 5);
				composer.appendNote(0, 5);
			}
			
			else if (melID == 4) {
				/* - match tiles - */
				
				composer.setBPM(100);
				
				composer.appendNote(24, 5);
				composer.appendNote(28, 5);
				composer.appendNote(31, 4);
			}
			
			composer.getMelody().play();
		}
		catch (Exception e) {
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//                             Timer Tasks                          //
	//////////////////////////////////////////////////////////////////////
	
	// inner class for game clock synchronization
	
	private static class TickTask extends TimerTask
	{
		private final GameLogic game;
		
		private TickTask(GameLogic game)
		{
			this.game = game;
		}
		
		public void run()
		{
			game.tick();
		}
	}
	
	// inner class for 2-tile combo animation
	
	private static class MoveTask extends TimerTask
	{
		private final GameLogic game;
		
		private MoveTask(GameLogic game)
		{
			this.game = game;
		}
		
		public void run()
		{
			game.animateMatch();
		}
	}
	
	// inner class for continuous cursor movement
	
	private static class RepeatTask extends TimerTask
	{
		private final GameLogic game;
		
		private RepeatTask(GameLogic game)
		{
			this.game = game;
		}
		
		public void run()
		{
			game.moveCursor();
		}
	}
}
