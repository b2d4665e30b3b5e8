/*
 * Runs a fixed-rate loop on its own thread that moves through splash, main menu, game and credits
 * screens, drawing each one in paint and routing keys to the menu or to the GameScreen engine.
 * keyPressed and keyReleased record one held key in input; pollKey turns it into per-frame key
 * events with a repeat delay, and processFrame acts on them. handleMenuKey reports a chosen menu
 * item as its index plus one, and processFrame maps that to continue/load, new/save, help, credits
 * or quit depending on the current screen. showDialog blocks the calling thread and polls keys
 * itself while paint draws the wrapped message held in result. Saving writes one record holding
 * the sound flag followed by the engine's own state; the non-private table readers and drawing
 * helpers are available to the engine, which is given this canvas.
 */
package War;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class WarCanvas extends FullCanvas implements Runnable, CommandListener {
	// constants
	private static final String RECORD_STORE = "war";
	/**
	 * Defaults only; the constructor overwrites both with the real canvas size, and they are
	 * static so the static drawRegion can clip against them.
	 */
	public static int SCREEN_WIDTH 	= 176;
	public static int SCREEN_HEIGHT	= 208;
	/**
	 * Milliseconds per loop iteration; run sleeps whatever part of it the frame did not use.
	 */
	private static final int FRAME_TIME 		= 60;

	// screens
	private static final int SCREEN_CREDITS = 4;
	/**
	 * Screen ids are only compared against screen and nextScreen; SCREEN_CREDITS returns to
	 * whatever nextScreen holds.
	 */
	private static final int SCREEN_MENU = 21;
	private static final int SCREEN_GAME = 22;
	private static final int SCREEN_SPLASH = 23;

	// Nokia key codes
	static final int KEY_NONE = 0;
	/**
	 * Negative codes for direction and soft keys as delivered to keyPressed; they cannot collide
	 * with Canvas.KEY_STAR, which processFrame checks separately.
	 */
	static final int KEY_UP = -1;
	static final int KEY_DOWN = -2;
	static final int KEY_LEFT = -3;
	static final int KEY_RIGHT = -4;
	static final int KEY_FIRE = -5;
	static final int KEY_SOFT_LEFT = -6;
	static final int KEY_SOFT_RIGHT = -7;
	static final int KEY_SEND = -10;

	// dialog buttons and results
	static final int BUTTON_RIGHT = 1;	// right soft key
	/**
	 * Bit flags combined with | when calling showDialog, which returns exactly one of them.
	 */
	static final int BUTTON_LEFT = 2;	// left soft key or fire
	static final int BUTTON_ANY = 4;	// any key closes the dialog

	
	// attributes
	private GameScreen game; 	// game engine
	/**
	 * Sprite sheet that the sprites regions index into; null during the splash and while credits
	 * are shown, loaded by loadMainAssets and reloaded when credits close.
	 */
	private Image imMenu;
	private Image creditsLogo;
	/**
	 * Entries 0, 1 and 4 are rewritten by toggleMenu for the current screen; five entries mean
	 * handleMenuKey can return 1 to 5.
	 */
	private String menuItems[] = {"继续游戏", "新游戏", "帮助", "制作组", "退出"};
	private String creditLines[] = {"策划:张三,李四" , "制作:张三,李四", "美工:王五,赵六", "测试:钱七,孙八"};
	/**
	 * Every text measurement, line height and box size below is derived from this font's metrics.
	 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	
	

	// menu sprites: x, y, width, height, origin x, origin y
	private int sprites[][] = {
			{0,  0,  9, 9, 0, 0}, 
			{9,  0,  9, 7, 0, -1}, 
			{18, 0,  9, 7, 0, -1}, 
			{0,  9,  9, 9, 0, 0}, 
			{9,  7, 18, 11, 0, 5},
			{27, 0, 18,  8, 0, 5}, 
			{27, 8, 18, 10, 0, 5}, 
			{45, 9, 10, 9, 0, 0}, 
			{54, 9, 10, 9, 10, 0}, 
			{45, 0, 10, 9, 0, 9},
			{54, 0, 10, 9, 10, 9}
	};

	// menu
	private int menuIndex;	// selected menu index
	/**
	 * Runs 0 to 11; drawList divides it by 4 to pick cursor sprite 4, 5 or 6 for four frames each.
	 */
	private int cursorFrame;	// cursor animation frame
	private boolean menuOpen;	// menu open/closed?
	private boolean menuLoading = true;
	private boolean paused;		// paused state
	/**
	 * Set by toggleMenu so run repaints once after the menu closes, then clears it.
	 */
	private boolean redrawMenu = true;
	
	// misc.
	private String result[];
	/**
	 * Count of wrapped lines in result; paint draws the dialog while it is above zero and hides
	 * the menu icons then.
	 */
	private int resultLines;
	/**
	 * Index of the first wrapped line shown, moved by up/down inside showDialog.
	 */
	private int skipLines;
	private int boxWidth;
	private int boxHeight;
	/**
	 * Mask of BUTTON_* flags for the open dialog; zero centres the box and leaves only the timeout
	 * to close it.
	 */
	private int dialogButtons;

	
	// flow
	private int screen = SCREEN_SPLASH;
	/**
	 * Screen to go back to when credits are dismissed.
	 */
	private int nextScreen;
	private boolean quit;
	/**
	 * Key code currently held, or KEY_NONE; written by keyPressed on the event thread and read by
	 * pollKey.
	 */
	private int input;
	/**
	 * -1 marks a fresh press, a positive value counts frames until the key repeats, and 0 lets
	 * pollKey report the key every frame.
	 */
	private int inputDelay = 0;
	/**
	 * Set to -1 by keyReleased; the next pollKey still reports the held key once before clearing
	 * it, so a tap shorter than a frame is not lost.
	 */
	private int releasePending;	// set when the key is released
	private int delayTime = 0;	// frame time (ms)
	private short idleTime = 0;	// counter
	/**
	 * First logo during the countdown, then the image used as the main-menu background; null while
	 * a game runs.
	 */
	private Image imSplash = null;
	/**
	 * Frames left on the splash; keyPressed cuts it to 1 so the next updateSplash reaches zero.
	 */
	private int splashTime = 60;
	/**
	 * Flipped by the star key and stored as the first field of the save record.
	 */
	public static boolean soundOn = true;
	private CatMID midlet;
	private Thread thread = null;	
	


	// Constructor
	public WarCanvas(CatMID midlet) {
		try {
			
			// set up misc.
			SCREEN_WIDTH    = getWidth();
			SCREEN_HEIGHT   = getHeight();
			byte melody[] = {
					2, 74, 58, 64, 4, 0, 49, 38, 70, 36, 98, 69, -92, 32, -125, 13,
					33, 4, -107, -119, 88, -107, 105, 8, 17, 105, 8, 17, -119, 88, -104, 105,
					8, 24, 105, 8, 22, -119, 88, -109, 72, 0
			};
			// Nokia tone-format sound played once at startup; the byte table is passed through
			// as-is.
			Sound tune = new Sound(melody, Sound.FORMAT_TONE);
			tune.setGain(240);
			tune.play(1);
			// set up screen output
			delayTime = FRAME_TIME;
			imSplash = Image.createImage("/mt.png");
			this.midlet = midlet;

			// Started last, after midlet and the splash image are set, because run reaches paint
			// through repaintScreen right away.
			thread = new Thread(this);
			thread.start();
		} catch (Exception e) {
		}
	}

	// Display menu.
	private int toggleMenu() {
		
		// Set appropriate menu.
		if (screen == SCREEN_GAME) {
			// In a game the same indexes mean load, save and end game; processFrame tests screen
			// to pick between the two meanings of events 1, 2 and 5.
			menuItems[0] = "载入游戏";
			menuItems[1] = "保存游戏";
			menuItems[4] = "结束游戏";
		} else {
			menuItems[0] = "继续游戏";
			menuItems[1] = "新游戏";
			menuItems[4] = "退出";
		}
		redrawMenu = true;
		if (screen == SCREEN_GAME) {
			// The engine is asked to redraw so the area the menu covered is repainted.
			game.setRedraw(true, true);
		}
		
		// Open/close menu.
		if (menuOpen) {
			menuOpen = false;
			// Closing reports the highlighted item: closing with index 2 returns 3, which
			// processFrame treats as help.
			return menuIndex + 1;
		} else {
			menuOpen = true;
			// Opening always starts on the first item and returns -1 so the caller treats the key
			// as consumed.
			menuIndex = 0;
			return -1;
		}
	}
	
	// Cursor animation.
	private void advanceCursor(boolean isMenuOpen) {
		if (!isMenuOpen) return;
		// Twelve frames per cycle, matching the three cursor sprites drawList picks with counter /
		// 4.
		if (cursorFrame + 1 < 12) {
			cursorFrame++;
		} else
			cursorFrame = 0;
	}
		
	// Returns -1 when the menu used the key, the chosen item + 1, or 0.
	// -------------------------------------------------------------
	private int handleMenuKey(int key) {
		
		// Handle menu.
		switch (key) {
			// Closes an open menu without choosing; when the menu is closed it falls through and
			// returns 0, so the key goes on to the screen.
			case KEY_SOFT_RIGHT:
				if (menuOpen) {
					toggleMenu();
					return -1;
				}
				break;
			case KEY_SOFT_LEFT:
				// The left soft key either opens the menu (-1) or closes it and returns the
				// highlighted item plus one.
				return toggleMenu();
		}
		if (menuOpen) {	
			
			// Move menu cursor.
			menuIndex = wrapIndexVertical(menuIndex, menuItems.length, key);
			
			// Select an item.
			if (isConfirmKey(key)) {
				return toggleMenu();
			}
			return -1;
		}
		// Zero means the menu is closed and the key was not a soft key, so processFrame passes it
		// to the screen.
		return 0;
	}

	// Draw menu.
	// -------------------------------------------------------------
	void drawFrame(Graphics g, int x, int y, int w, int h) {
		
		// Frame border.
		w--;
		h--;
		g.setColor(0x000000);
		g.fillRect(x + 3, y + 3, w, h);
		g.setColor(0xcf0000);
		g.fillRect(x, y, w, h);
		g.setColor(0x593c21);
		g.fillRect(x + 5, y + 5, w - 9, h - 10);
		g.setColor(0xad8e42);
		g.drawRect(x + 0, y + 1, w, h - 2);
		g.drawRect(x + 4, y + 4, w - 7, h - 8);
		g.setColor(0xf7df7b);
		g.drawRect(x + 1, y + 0, w - 1, h);
		g.setColor(0x000000);
		g.drawRect(x + 5, y + 5, w - 9, h - 10);
		
		// Corners.
		drawRegion(g, null, imMenu, x, y, sprites[7], 0, SCREEN_HEIGHT, false);
		drawRegion(g, null, imMenu, x + w + 1, y, sprites[8], 0, SCREEN_HEIGHT, false);
		drawRegion(g, null, imMenu, x, y + h + 1, sprites[9], 0, SCREEN_HEIGHT, false);
		drawRegion(g, null, imMenu, x + w + 1, y + h + 1, sprites[10], 0, SCREEN_HEIGHT, false);
	}
	
	int drawSprite(Graphics g, int x, int y, int n) {
		// Returns the sprite width so callers can advance x past it.
		return drawRegion(g, null, imMenu, x, y, sprites[n], 0, SCREEN_HEIGHT, false);
	}
		
	static int drawRegion(Graphics g, DirectGraphics dg, Image im, int x, int y, int region[], int clipMinY, int clipMaxY, boolean mirrored) {
		// Origin falls back to the centre when the region has only four entries: a 9 by 9 region
		// gets ox 4 and is lifted 4 pixels. ox stays an offset while oy already becomes the top
		// edge.
		int ox = (region.length > 4) ? region[4] : (region[2]>> 1);
		int oy = y - ((region.length > 5) ? region[5] : (region[3] >> 1));
		
		// Visible bounds.
		int x2 = x - ox;
		// Only right and bottom overhangs shrink w and h; left and top overhangs are cut by
		// setClip below.
		int w  = (x2 + region[2] > SCREEN_WIDTH) ? SCREEN_WIDTH - x2 : region[2];
		int h  = (oy + region[3] > clipMaxY) ? clipMaxY - oy : region[3];
		
		int imageW = im.getWidth();
		
		// Draw if visible, mirrored when asked.
		if (x2 < SCREEN_WIDTH && oy < clipMaxY && x2 + w > 0 && oy + h > clipMinY) {
			// Mirroring reflects the sprite about x: with origin x 0 and width 10 the sprite is
			// drawn ending at x instead of starting there.
			int sx = (!mirrored) ? x2 : (x2 + (ox << 1) - region[2]);
			// When the top is above clipMinY the clip starts at clipMinY and loses the overhanging
			// rows from its height.
			if (oy >= clipMinY) {
				g.setClip(sx, oy, w, h);
			} else {
				g.setClip(sx, clipMinY, w, h + (oy - clipMinY));
			}
			if (!mirrored) {
				// The whole sheet is drawn shifted so the region lands at sx, oy; the clip keeps
				// everything else off screen.
				g.drawImage(im, sx - region[0], oy - region[1], Graphics.LEFT | Graphics.TOP);
			} else {
				// A horizontal flip mirrors the whole image, so the region's source x is counted
				// from the right edge, imageW - region[0] - region[2]. This path needs a non-null
				// DirectGraphics; all calls in this file pass mirrored false with dg null.
				dg.drawImage(im, sx - (imageW - region[0] - region[2]), oy - region[1], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
			}
			// Restores a full-screen clip so later drawing is not cut to the sprite's box.
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		// Unclipped width, even when the sprite was partly or wholly off screen.
		return region[2];	// sprite width
	}

	protected int widestLineWidth(String strings[]) {
		// Picks the string with the most characters, the earliest on ties, and measures only that
		// one; the array needs at least one entry.
		int maxIndex = 0;
		
		// Search for line with most characters.
		for (int i = 1; i < strings.length; i++) {
			if (strings[maxIndex].length() < strings[i].length()) {
				maxIndex = i;
			}
		}
		return font.stringWidth(strings[maxIndex]);
	}

	// Soft key icons, or the open menu.
	private void drawMenu(Graphics g) {
		// Soft-key icons are as wide as sprite 0 so the right icon sits flush with the screen
		// edge.
		int size = sprites[0][2];
		int sx = SCREEN_WIDTH - size;
		int sy = SCREEN_HEIGHT - size;
		if (!menuOpen) {
			drawRegion(g, null, imMenu, 1, sy, sprites[1], 0, SCREEN_HEIGHT, false);
			// The right soft-key icon appears only in a game, where that key has a meaning when
			// the menu is closed.
			if (screen == SCREEN_GAME) {
				drawRegion(g, null, imMenu, sx, sy, sprites[2], 0, SCREEN_HEIGHT, false);
			}
			return;
		}
		// Passing -1, -1 centres the list; the cancel icon is shown only in a game because the
		// main menu is reopened every frame.
		drawList(g, -1, -1, null, menuItems, cursorFrame, menuIndex, screen == SCREEN_GAME);
	}

	// Display a list of strings.
	protected void drawList(Graphics g, int x, int y, String title, String strings[], int counter, int selectedString, boolean cancelable) {
		// Line height is font height plus 2; box height adds 12 pixels of frame.
		int h = 2 + font.getHeight();
		int linesToShow = strings.length;
		
		// Check bounds.
		int boxHeight = h * linesToShow + 12;
		// Lines are cut when the box would reach within 8 pixels of the bottom; with a centred
		// list y is still -1 here, so with 16-pixel lines and five items the box is 92 high and
		// fits.
		if (y + boxHeight > SCREEN_HEIGHT - 8) {
			linesToShow = (SCREEN_HEIGHT - y - 20) / h;
			boxHeight = h * linesToShow + 12;
		}
		if (title != null) {
			boxHeight += h;
		}
		
		// Center box on screen.
		int w = widestLineWidth(strings);
		if (title != null) {
			// The title is drawn 4 pixels in while items start after the cursor sprite, so it may
			// be wider than the items before it widens the box.
			int w2 = font.stringWidth(title) - 16;
			if (w < w2) w = w2;
		}
		// Box width is the widest item plus the cursor sprite width plus 16 pixels of frame and
		// margin.
		int boxWidth = w + (sprites[4][2] + 16);
		x = (x < 0) ? (SCREEN_WIDTH - boxWidth) >> 1 : x;
		y = (y < 0) ? (SCREEN_HEIGHT - boxHeight) >> 1 : y;
		drawFrame(g, x, y, boxWidth, boxHeight);
		
		// Title.
		y += 7;
		x += 6;
		if (title != null) {
			drawShadowText(title, x + 4, y, g, 0xffffa0, 1);
			y += h;
		}
		
		// Strings.
		int firstLine = selectedString - linesToShow + 1;
		if (firstLine < 0) firstLine = 0;
		for (int i = firstLine; i < firstLine + linesToShow && i < strings.length; i++) {
			if (i != selectedString) {
				drawShadowText(strings[i], x + sprites[4][2], y, g, 0xffffff, 0x101010);
			} else {
				g.setColor(0x7f5d3d);
				// Highlight width of boxWidth - 11 keeps it inside the inner border drawn by
				// drawFrame.
				g.fillRect(x, y - 1, boxWidth - 11, h);
				// The cursor sprite is placed at the line's vertical middle and animated through
				// sprites 4 to 6.
				drawRegion(g, null, imMenu, x, y + h / 2, sprites[4 + counter / 4], 0, SCREEN_HEIGHT, false);
				drawShadowText(strings[i], x + sprites[4][2], y, g, 0xffffa0, 0x101010);
			}
			y += h;
		}
		
		// Soft key icons.
		int size = sprites[0][2];
		int sx = SCREEN_WIDTH - size;
		int sy = SCREEN_HEIGHT - size;
		// Sprite 0 marks the left soft key as confirm; sprite 3 marks the right soft key as cancel
		// only when the list can be closed.
		drawRegion(g, null, imMenu, 1, sy, sprites[0], 0, SCREEN_HEIGHT, false);
		if (cancelable) {
			drawRegion(g, null, imMenu, sx, sy, sprites[3], 0, SCREEN_HEIGHT, false);
		}
	}
	
	void show(Displayable next) {
		// Used by showHelp to bring up the form and by commandAction to return to this canvas.
		Display.getDisplay(midlet).setCurrent(next);
	}
	
	// GAME LOOP   
	// -------------------------------------------------------------------
	public void run() {
		long timeStart = System.currentTimeMillis();
		// The loop runs until quit is set by the quit menu item or delayTime is not positive.
		while (!quit) {
			try {
				// Pause state.
				if (paused) {
					// While paused no frame work runs; hideNotify and showHelp set this, and
					// showNotify clears it.
					Thread.sleep(10);
					continue;
				}
				
				// Handle menu animation.
				if (menuOpen) {
					// An open menu repaints every frame so the cursor animates; a closed one
					// repaints once, when redrawMenu asks for it.
					advanceCursor(menuOpen);
					repaintScreen();
				} else if (redrawMenu) {
					repaintScreen();
					redrawMenu = false;
				}
				
				// Process events.
				processFrame();
				
				// Adjust delay.
				if (delayTime > 0) {
					long timeEnd = System.currentTimeMillis();
					// Sleeps only the remainder of the frame: 20 ms of work leaves 40 ms of sleep,
					// and a slow frame is not made up later because timeStart is reset after the
					// sleep.
					if (timeEnd - timeStart < delayTime) {
						Thread.sleep(delayTime - (timeEnd - timeStart));
					}
					timeStart = System.currentTimeMillis();
				} else {
					break;
				}
			} catch (Exception e) {
				// A failed frame is logged and the loop carries on with the next one.
				e.printStackTrace();
			}
		}
		thread = null;
	}

	protected void hideNotify() {
		// Called when another displayable covers the canvas, such as the help form.
		paused = true;
	}

	protected void showNotify() {
		paused = false;
		// The engine redraws fully on return because the canvas contents were replaced while
		// hidden.
		if (screen == SCREEN_GAME) {	
			game.setRedraw(true, true);
		}
	}

	private void updateSplash() {
		// Count down the splash, then load main assets.
		if (splashTime > 0) {
			try {
				splashTime--;
				if (splashTime == 0) {
					imSplash = null;
					imSplash = Image.createImage("/st.png");		
				}
				repaintScreen();
			} catch (Exception e) {}
		} else {
			// Called every frame while splashTime is zero; if loading throws, screen stays on the
			// splash and the next frame tries again.
			loadMainAssets();
		}
	}
	
	private void drawSplash(Graphics g) {
		int w = SCREEN_WIDTH;
		int h = SCREEN_HEIGHT;
		if (imSplash != null) {						
			// After the countdown the background matches the main menu's colour, since the same
			// image stays as its backdrop.
			if (splashTime <= 0) {
				g.setColor(179, 168, 202);
			} else {
				g.setColor(0xffffff);
			}			
			g.fillRect(0, 0, w, h);
			g.drawImage(imSplash, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
			// w is reused as the height of the text band at the bottom.
			w = 5 + font.getHeight();

			// Display text, load resources.
			if (splashTime <= 0) {			
				drawShadowText("载入中，请等待....", 4, h - w, g, 0x000000, 0xffffff);
			} else {
				// The shown count drops by one every six frames, from 10 at the start.
				drawShadowText("按键继续(" + (splashTime / 6) + ")", 4, h - w, g, 0x000000, 0xffffff);
			}
		}
	}

	void repaintScreen() {
		// serviceRepaints waits for paint to finish, so the frame drawn matches the state at this
		// moment; showDialog relies on this to show its box while it blocks.
		repaint(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		serviceRepaints();
	}
	
	// Load data.	
	private void loadMainAssets() {
		try {
			// Load sprite library.
			System.gc();
			imMenu = Image.createImage("/mmm.png");
			// Holds up to 16 wrapped dialog lines, filled by wrapText.
			result = new String[16];

			// Set start screen
			screen = SCREEN_MENU;
		} catch (Exception e) {}
	}

	// PROCESS GAME STATE   
	// -------------------------------------------------------------
	protected void processFrame() {
		try {			
			// Logic.
			switch (screen) {
			// Main menu.
			case SCREEN_MENU:
				// Keep the menu open.
				if (!menuOpen) {
					handleMenuKey(KEY_SOFT_LEFT);
				}
				// The right soft key does not close it.
				if (input == KEY_SOFT_RIGHT) {
					input = KEY_NONE;
				}
				break;
			// Running game.
			case SCREEN_GAME:
				// The engine advances only while the menu is closed, freezing the game under an
				// open menu.
				if (!menuOpen) {
					// A true result ends the game and returns to the main menu with its background
					// image restored.
					if (game.updateFrame()) {
						game = null;
						imSplash = Image.createImage("/st.png");
						screen = SCREEN_MENU;
					}
				}
				break;
			// Splash screens.
			case SCREEN_SPLASH:
				updateSplash();
				// Returns before key polling, so during the splash keys only shorten the countdown
				// through keyPressed.
				return;	// don't use menu
			}
			
			// Handle key presses.
			int key = pollKey();
			if (key == 0) return;
			// Toggles on every reported event, so a held star flips sound again each frame once
			// its repeat delay runs out.
			if (key == Canvas.KEY_STAR)
				soundOn = !soundOn;
			int event = 0;
			switch (screen) {
				case SCREEN_MENU:
					event = handleMenuKey(key);
					break;
				case SCREEN_GAME:								
					// The menu gets keys in a game only in engine mode 0 with no dialog open;
					// otherwise event stays 0 and the key reaches game.onKey below.
					if (game.mode == 0 && resultLines <= 0) {
						event = handleMenuKey(key);	
					}
					break;
			}
			
			// React to logical events.
			switch (event) {
				case -1:
					// Used by the menu.
					break;
				case 1:
					// Continue or load a saved game.
					if (screen == SCREEN_GAME && showDialog("现有进度将被覆盖，你确认吗?", BUTTON_RIGHT | BUTTON_LEFT, 0) != BUTTON_LEFT) {
						break;
					}
					imSplash = null;
					// A fresh engine is built even for loading; startGame(true) prepares it, and
					// when no record loads it is restarted with startGame(false).
					game = new GameScreen(font, this);

					screen = SCREEN_GAME;
					game.startGame(true);
					if (!loadGame()) {
						game.startGame(false);
					}
					repaintScreen();
					break;
				case 2:
					// Save progress, or start a new game.
					if (screen == SCREEN_GAME) {
						// The outcome is reported in a dialog that any key closes.
						showDialog("保存游戏" + (saveGame() ? "成功" : "失败"), BUTTON_ANY, 0);
						break;
					}
					imSplash = null;
					game = new GameScreen(font, this);

					screen = SCREEN_GAME;
					game.startGame(false);							
					repaintScreen();
					break;
				case 3:
					// Help.
					showHelp();
					break;
				case 4:
					// Credits.
					nextScreen = screen;
					idleTime = 0;
					screen = SCREEN_CREDITS;
					imMenu = null;
					creditsLogo = Image.createImage("/work.png");						
					if (menuOpen) {
						toggleMenu();
					}
					repaintScreen();
					break;
				case 5:
					// Quit the game.
					if (screen == SCREEN_GAME) {
						// On the left button the game is saved before the engine's finished flag
						// is set.
						if (showDialog("保存现在的进度吗?", BUTTON_RIGHT | BUTTON_LEFT, 0) == BUTTON_LEFT)
							saveGame();	// save progress
						game.finished = true;
						break;
					}
					// Outside a game this item exits: the loop stops and CatMID.shutdown is
					// called.
					quit = true;
					CatMID.shutdown();
					break;
				default:
					// Handle non-menu user input.
					// The sound flag was toggled above; a star still held goes no further.
					if (input == Canvas.KEY_STAR) {
						break;
					}
					switch (screen) {
					case SCREEN_CREDITS:
						// Return to the previous screen.
						creditsLogo = null;
						// Any key closes the credits and reloads the sprite sheet they released.
						imMenu = Image.createImage("/mmm.png");
						screen = nextScreen;
						// No repaint is needed for the main menu because it reopens on the next
						// frame and repaints while open.
						if (screen != SCREEN_MENU) {
							repaintScreen();
						}
						break;
					// Handle game engine.
					case SCREEN_GAME:
						// Remaining keys in a game go to the engine, including repeats while a key
						// is held.
						game.onKey(key);
						break;
					}
					break;
			}
			
			// Clear input.
			if (event != 0) {
				resetInput();
			}
		} catch (Exception e) {}
	}

	protected void resetInput() {
		// Clears the held key, the repeat delay and any pending release in one step.
		releasePending = 0;
		input = KEY_NONE;
		inputDelay = 0;
	}
	
	// Returns the held key, with key repeat delay.
	protected int pollKey() {
		int key = 0;

		// A fresh press is reported at once and arms a delay of 5: the next five polls return 0,
		// then the key repeats every frame.
		if (inputDelay > 0) {
			inputDelay--;
		} else {
			if (input != KEY_NONE) {	// any key pressed?
				key = input;
				
				// Autofire.
				if (inputDelay < 0) {	// first press
					inputDelay = 5;
				}
			}
		}
		
		// Key released.
		if (releasePending != 0) {
			// A release takes effect only after this poll has reported the key.
			resetInput();
		}
		return key;
	}

	// DRAWING
	// -------------------------------------------------------------------

	// Draw credits.
	private void drawCredits(Graphics g) {
		int h = 2 + font.getHeight();
		// The block of logo, 2-pixel gap and text lines is centred vertically.
		int boxHeight = h * creditLines.length + creditsLogo.getHeight() + 2;
		int y = (SCREEN_HEIGHT - boxHeight) / 2;
		int cx = SCREEN_WIDTH / 2;

		// Logo.
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(creditsLogo, cx, y, Graphics.HCENTER | Graphics.TOP);
		y += creditsLogo.getHeight() + 2;

		// Text.
		g.setColor(0xffffe0);
		for (int i = 0; i < creditLines.length; i++) {
			g.drawString(creditLines[i], cx, y, Graphics.HCENTER | Graphics.TOP);
			y += h;
		}
	}

	protected void paint(Graphics g) {	
		// All text widths used for layout were measured with this font.
		g.setFont(font);
		switch (screen) {
			case SCREEN_CREDITS:
				// ---------------------------------------------------------------------
				// Credits.
				// ---------------------------------------------------------------------
				drawCredits(g);
				break;
			case SCREEN_MENU:
				// ---------------------------------------------------------------------
				// Main menu.
				// ---------------------------------------------------------------------
				g.setColor(179, 168, 202);
				g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				if (imSplash != null) {
					g.drawImage(imSplash, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				drawMenu(g);
				break;
			case SCREEN_GAME:
				game.paint(g);
				// Mirrors the key routing in processFrame: menu icons only in engine mode 0 with
				// no dialog, otherwise the dialog if one is open.
				if (game.mode == 0 && resultLines <= 0) {
					drawMenu(g);
				} else if (resultLines > 0) {
					drawDialog(g);
				}
				break;
			case SCREEN_SPLASH:
				drawSplash(g);
				break;
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Any command on the help form returns to this canvas, and showNotify then clears paused.
		show(this);
	}

	private void showHelp() {
		// Paused first so the loop idles while the form is showing.
		paused = true;
		Form form = new Form("帮助");
		StringItem w1 = new StringItem("", "【描述】\n歪歪和皮皮在离开隋唐时代后乘坐时光机想返回现代，不料由于误操作，到达的却是群雄逐鹿的战国乱世，这次你还能和歪歪皮皮一起实现统一大业，救民于水火吗？\n【规则】\n最终目标：统一全国。游戏过程中玩家控制歪歪，要尽量招兵募将，赚钱学计。在学堂通过学习依次可以增加将军的武力、统御能力、敏捷和智力。在村庄访问相应人物可以进行招将、学习计谋、恢复体力和招兵买马。将军通过升级提高官衔和带兵数量。攻城时最多可以选择三个将军。已经占领的城市可以更换将领和驻兵数量。\n【操作】\n左功能键弹出游戏主菜单(右功能键取消菜单)，右功能键可以使用计谋，上方向键查看武将信息，左右方向键切换骰子个数，下方向键投骰子控制玩家行走。数字1键查看所有计谋的详细信息，数字2键查看歪歪的详细信息，数字3键查看其他城市的信息，数字5键可以查看周围地图。在武将信息页面，按数字2键可以驱逐光标所指将军，按数字1奖赏将军，按数字5键查看该将军的详细信息。袭击或攻城时按右功能键使用该将军的计谋。\n【提示】\n如果觉得这款游戏还不错的话，请推荐给你您身边的朋友。获取游戏攻略，查找更多信息请用手机访问：http://wap.studio.example\n【客服】\n电话：021－12345678；E－mail：service@studio.example\n【感谢】\nJoyes论坛协助测试");
		form.append(w1);
		form.setCommandListener(this);
		form.addCommand(new Command("了解", Command.CANCEL, 1));
		show(form);
	}

	// KEY CONTROL  
	// -------------------------------------------------------------------
	// Interpret key presses.
	protected void keyPressed(int key) {
		// During the countdown any key only shortens it and is not stored as input.
		if (splashTime > 1) {
			splashTime = 1;
		} else if (input != key) {
			// A first press from idle gets -1 so pollKey reports it and arms the repeat delay;
			// changing straight to another key gets 0, so it repeats from the next frame.
			inputDelay = (input == KEY_NONE) ? -1 : 0;
			input = key;
			// A new press cancels a release that pollKey has not handled yet.
			releasePending = 0;
		}
	}

	// No more key handling.
	protected void keyReleased(int key) {
		if (input != KEY_NONE) {
			// Any release applies to the held key, whichever code it carries.
			releasePending = -1;
		}
	}
	
	// Menu operations.
	protected int wrapIndexHorizontal(int index, int maxLength, int key) {
		// Wraps at both ends: right on the last index goes to 0, left on 0 goes to the last; other
		// keys leave the index unchanged.
		switch (key) {
			case KEY_RIGHT:
				if (index + 1 < maxLength) {
					index++;
				} else {
					index = 0;
				}
				break;
			case KEY_LEFT:
				if (index > 0) {
					index--;
				} else {
					index = maxLength - 1;
				}
				break;
		}
		return index;
	}
	
	protected int wrapIndexVertical(int index, int maxLength, int key) {
		// Same wrap rule as wrapIndexHorizontal, driven by down and up.
		switch (key) {
			case KEY_DOWN:
				if (index + 1 < maxLength) {
					index++;
				} else {
					index = 0;
				}
				break;
			case KEY_UP:
				if (index > 0) {
					index--;
				} else {
					index = maxLength - 1;
				}
				break;
		}
		return index;
	}
	
	// Confirm keys: send, left soft key, fire.
	protected boolean isConfirmKey(int key) {
		switch (key) {
			case KEY_SEND:
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				// Confirm keys also clear input so the confirmation does not repeat on the next
				// frame.
				resetInput();
				return true;
		}
		return false;
	}

	protected boolean isCancelKey(int key) {
		if (key == KEY_SOFT_RIGHT) {
			resetInput();
			return true;
		}
		return false;
	}
	
	// GFX
	// -------------------------------------------------------------
	static void drawShadowText(String text, int x, int y, Graphics graphics, int colorFG, int colorBG) {
		// A background colour of 0 draws no shadow, which is why callers pass 1 for an almost
		// black one.
		if (colorBG != 0) {
			graphics.setColor(colorBG);
			graphics.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		}
		graphics.setColor(colorFG);
		graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	// Show message; blocks until a button is chosen or the time runs out.
	int showDialog(String msg, int dialogType, int timeOut) {
		int boxWidth = SCREEN_WIDTH;
		// A dialog without buttons is sized to its message plus 20 pixels; others span the screen.
		if (dialogType == 0) {
			boxWidth = 20 + font.stringWidth(msg);
		}
		dialogButtons = dialogType;
		// Cleared before wrapText, which appends lines after resultLines.
		resultLines = 0;
		skipLines = 0;
		this.boxWidth = boxWidth;
		// 12 pixels of frame, plus a row for the buttons when there are any; wrapText then adds a
		// line height per wrapped line.
		boxHeight = 12;
		if (dialogType != 0) {
			boxHeight += 6 + font.getHeight();
		}
		wrapText(msg);
		int key = 0;
		// This repaint runs on the calling thread, so paint sees resultLines above zero and draws
		// the box; paint draws dialogs only on the game screen.
		repaintScreen();
		int anim = 0;
		// Drops the key that opened the dialog so it is not taken as the answer.
		resetInput();
		// Blocks the calling thread, so the frame loop stalls while keyPressed keeps updating
		// input from the event thread.
		while (key == 0) {
			int input = pollKey();
			if (input != KEY_NONE) {
				int h = 2 + font.getHeight();
				// Text rows that fit above the button row: a 60-pixel box with 16-pixel lines
				// gives 48 / 16 - 1 = 2.
				int maxLines = (boxHeight - 12) / h - 1;
				switch (input) {
					case KEY_SOFT_RIGHT:
						// The right soft key gives BUTTON_RIGHT when offered, otherwise BUTTON_ANY
						// when any key may close.
						if ((dialogButtons & BUTTON_RIGHT) == BUTTON_RIGHT) {
							key = BUTTON_RIGHT;
							break;
						}
						if ((dialogButtons & BUTTON_ANY) == BUTTON_ANY) {
							key = BUTTON_ANY;
						}
						break;
					case KEY_SOFT_LEFT:
					case KEY_FIRE:
						if ((dialogButtons & BUTTON_LEFT) == BUTTON_LEFT) {
							key = BUTTON_LEFT;
						}
						// Checked after the left button, so BUTTON_ANY wins when both are set.
						if ((dialogButtons & BUTTON_ANY) == BUTTON_ANY) {
							key = BUTTON_ANY;
						}
						break;
					// Scroll down.
					case KEY_DOWN:
						if (skipLines + maxLines < resultLines) {
							skipLines++;
						}
						break;
					// Scroll up.
					case KEY_UP:
						if (skipLines > 0) {
							skipLines--;
						}
						break;
					default:
						if ((dialogButtons & BUTTON_ANY) == BUTTON_ANY) {
							key = BUTTON_ANY;
						}
						break;
				}
				resetInput();
				repaintScreen();
			}
			// Each pass waits 50 ms, so timeOut counts passes: 20 is roughly one second plus key
			// handling time.
			sleepMs(50);
			anim++;
			if (timeOut > 0 && anim > timeOut) {
				// Only dialogs with BUTTON_ANY or no buttons time out, and they report
				// BUTTON_RIGHT, which callers that test for BUTTON_LEFT read as a no.
				if (((dialogButtons & BUTTON_ANY) == BUTTON_ANY) || dialogButtons == 0) {
					key = BUTTON_RIGHT;	// timed out
				}
			}
		}
		
		// Clean up.
		resetInput();
		resultLines = 0;
		// game must be non-null; the dialog is only used while a game engine exists.
		game.setRedraw(true, true);
		repaintScreen();
		return key;
	}
	
	private void drawDialog(Graphics g) {
		int h = 2 + font.getHeight();
		// Dialogs with buttons sit on the bottom edge; those without are centred.
		int y = SCREEN_HEIGHT - boxHeight;
		if (dialogButtons == 0) {
			y = (SCREEN_HEIGHT - boxHeight) / 2;
		}
		int y2 = y;
		int x = (SCREEN_WIDTH - boxWidth) >> 1;
		int maxLines;

		// Draw box and text.
		drawFrame(g, x, y, boxWidth, boxHeight);
		// Same row formula as showDialog so the scroll limits agree, with at least one row shown.
		maxLines = (boxHeight - 12) / h - 1;
		if (maxLines < 1) maxLines = 1;
		x += 8;
		y += 6;
		for (int i = skipLines; i < skipLines + maxLines; i++) {
			if (i < resultLines) {
				drawShadowText(result[i], x, y, g, 0xffffff, 1);
				y += h;
			} else {
				break;
			}
		}

		// Draw buttons.
		y = y2 + boxHeight - 7;
		int cx = SCREEN_WIDTH >> 1;
		// Arrows.
		if (skipLines > 0) {
			// Up and down arrows from the engine's tiles show that text lies above or below the
			// visible rows.
			game.drawTile(g, cx, y - 12, 23);
		}
		if (skipLines + maxLines < resultLines) {
			game.drawTile(g, cx, y - 4, 24);
		}
		// Buttons.
		x = (boxWidth >> 2) + 6;
		if ((dialogButtons & BUTTON_ANY) == BUTTON_ANY) {
			drawLabel(g, cx + x, y, game.texts[0].substring(2, 4));
		}
		if ((dialogButtons & BUTTON_RIGHT) == BUTTON_RIGHT) {
			drawLabel(g, cx + x, y, game.texts[0].substring(4, 6));
		}
		if ((dialogButtons & BUTTON_LEFT) == BUTTON_LEFT) {
			drawLabel(g, cx - x, y, game.texts[0].substring(6, 8));
		}
	}

	// Wraps text into result lines and grows the box height.
	private void wrapText(String text) {
		// Appends to result from resultLines onward, so callers reset resultLines first.
		if (text == null) {
			return;
		}
		if (text.length() <= 0) {
			return;
		}
		if (resultLines > result.length) {
			return;	// overflow
		}
		
		int w;
		int h = 2 + font.getHeight();
		// Text may use the box width less 12 pixels of frame and margin.
		int max = boxWidth - 12;

		// Wrapping.
		while (text.length() > 0) {
			if (resultLines >= result.length) return;
			result[resultLines] = "";
			for (w = 0; w < max; ) {
				char ch;

				// Check bounds.
				if (text.length() == 0) break;
				ch = text.charAt(0);
				// A newline ends the current line, but one met on an empty line is dropped, so
				// leading and repeated newlines add no blank lines.
				if (ch == '\n') {
					text = text.substring(1);
					if (result[resultLines].length() <= 0) {	// empty?
						continue;	// newline
					}
					break;
				}
				// Breaks on the first character that would not fit, without looking for word
				// boundaries.
				if (w + font.charWidth(ch) > max) break;
				w += font.charWidth(ch);
				text = text.substring(1);
				result[resultLines] = result[resultLines] + ch;
			}

			// Next line.
			resultLines++;
			// The box grows one line height per line while it stays more than 10 pixels short of
			// the screen; later lines are reached by scrolling.
			if (boxHeight + h + 10 < SCREEN_HEIGHT) {
				boxHeight += h;	// more than one line
			}
		}
	}
	
	// Wraps text to the screen width and returns the lines.
	protected String[] wrapLines(String text) {
		String lines[];

		// Wraps against the full screen width; this also leaves boxWidth and boxHeight changed as
		// side effects.
		boxWidth = SCREEN_WIDTH;
		
		// Wrap.
		wrapText(text);
		lines = new String[resultLines];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = result[i];
		}
		// Reset so the lines are handed back without paint treating them as an open dialog.
		resultLines = 0;
		return lines;
	}
	
	// Sleep without exceptions.
	void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {}
	}
	
	private void setShadedColor(Graphics g, int color, int adj) {
		// Shifts each channel by adj and clamps it: 0x593c21 with +50 becomes 0x8b6e53.
		g.setColor(clamp(0xff & (color >> 16), adj, 0, 255) , clamp(0xff & (color >> 8), adj, 0, 255) , clamp(0xff & color, adj, 0, 255));
	}
	
    protected int clamp(int num, int adj, int min, int max) {
        num += adj;
        if (num < min) num = min;
        else if (num > max) num = max;
        return num;
    }

	// Status bar.
	protected void drawBar(Graphics g, int x, int y, int boxWidth, int barWidth, int barColor, boolean leftAligned) {
		int x2;
		// A bar of width 1 or less draws no fill; the outline is always drawn.
		if (barWidth > 1) {
			g.setColor(barColor);
			setShadedColor(g, barColor, -80);
			// A right-aligned bar grows leftward from the box's right edge.
			x2 = leftAligned ? x : x + boxWidth - barWidth;
			// Dark 5-pixel band, then the base colour over its middle 3 pixels, then a light
			// centre line, giving a rounded look.
			g.fillRect(x2, y + 1, barWidth, 5);
			g.setColor(barColor);
			g.fillRect(x2, y + 2, barWidth, 3);
			setShadedColor(g, barColor, 90);
			g.drawLine(x2, y + 3, x2 + barWidth - 1, y + 3);
		}
		g.setColor(0x000000);
		g.drawRect(x, y, boxWidth, 6);
	}
	
	// Utility.
	protected String formatNumber(int number, int digits, boolean zeroPadded) {
		String s = "";
		int d = number;
		boolean padding;
		
		// Determine number of digits.
		if (digits <= 0) {
			// With digits at zero or below the count is taken from the number itself: 305 gives 3.
			for (digits = 1; d >= 10; ) {
				d /= 10;
				digits++;
			}
		}

		// Pad with spaces after the last digit unless zeros are wanted.
		padding = false;
		for (int i = 0; i < digits; i++) {
			d = number % 10;
			// Digits are built from the right; once the remaining number reaches zero and
			// zeroPadded is false, every further position becomes a space, so 42 with 5 digits
			// gives "   42". With zeroPadded the same call gives "00042".
			s = (padding ? ' ' : (char) ('0' + d)) + s;
			number /= 10;
			if (number <= 0 && !zeroPadded) {
				padding = true;
			}
		}
		return s;
	}
	
	protected void drawPanel(Graphics g, int x, int y, int w, int h, int color, boolean selected) {
		// Selected panels are filled with the colour and lit top-left; unselected ones get a black
		// interior with the bevel reversed.
		if (selected) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		} else {
			g.setColor(0);
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
		}
		setShadedColor(g, color, selected ? 50 : -50);
		g.drawLine(x + 1, y, x + w - 2, y);
		g.drawLine(x, y + 1, x, y + h - 2);
		setShadedColor(g, color, selected ? -50 : 50);
		g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
		g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
	}
	
	// Button label.
	protected void drawLabel(Graphics g, int x, int y, String label) {
		int color = 0x593c21;
		int w = 8 + font.stringWidth(label);
		int h = 6 + font.getHeight();
		// Centred on x with its bottom edge at y.
		int x2 = x - (w >> 1);
		int y2 = y - h;
		drawPanel(g, x2, y2, w, h, color, true);
		drawShadowText(label, x2 + 4, y2 + 2, g, 0xffffa0, 1);
	}

	// FOR STORAGE 
	// -------------------------------------------------------------------
	// Load game state.
	private boolean loadGame() {
		DataInputStream is = null;
		boolean loaded = false;
		byte rec[];
		RecordStore store;

		ByteArrayInputStream is0;
		try {
			// Opens the store, creating it if missing; record ids start at 1 and the first
			// non-empty record is the only one read.
			store = RecordStore.openRecordStore(RECORD_STORE, true);
			for (int i = 1; i < store.getNextRecordID(); i++) {
				if (store.getRecordSize(i) > 0) {
					rec = store.getRecord(i);
					if (rec != null) {
						is0 = new ByteArrayInputStream(rec, 0, rec.length);
						is = new DataInputStream(is0);
						try {	
						// Field order must match saveGame: the sound flag, then the engine's
						// state.
						soundOn = is.readBoolean();
						game.loadState(is, false);	
						// Set only if both reads succeed, though soundOn may already have changed
						// when the engine read fails.
						loaded = true;
						} catch (Exception e) {
						}	
						is.close();
						is = null;
						is0 = null;
						break;
					}
				}
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {
		}
		
		// Clean up.
		rec = null;
		// False when no record was read; the caller then starts a fresh game.
		return loaded;
	}
	
	// Save game state.
	private boolean saveGame() {		
		ByteArrayOutputStream os = null;
		RecordStore store;
		DataOutputStream output = null;
		byte rec[];
		boolean saved = false;
		
		// Write everything.
		os = new ByteArrayOutputStream();
		// Everything is serialised to memory before the store is touched.
		output = new DataOutputStream(os);
		try {
			try {
				output.writeBoolean(soundOn);
				game.saveState(output);	
				// Sits after saveState in the inner try, so the old store is deleted only when
				// serialisation did not throw; the delete throws when no store exists yet, and the
				// inner catch absorbs that.
				RecordStore.deleteRecordStore(RECORD_STORE);
			} catch (Exception e) {}
			output.close();
			output = null;
			rec = os.toByteArray();
			os = null;
			
			// Recreated with a single record so loadGame's first-record scan finds it.
			store = RecordStore.openRecordStore(RECORD_STORE, true);
			store.addRecord(rec, 0, rec.length);
			store.closeRecordStore();
			store = null;
			rec = null;	// clean up
			// Reached only when opening, adding and closing the store all succeeded.
			saved = true;
		} catch (Exception e) {}
		return saved;
	}
	
	// Write a 2D int array.
	protected void writeIntTable(DataOutputStream out, int a[][]) throws Exception {
		// Format: a short row count, then for each row a short length followed by its ints;
		// readIntTable reads it back in the same order.
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i].length);
			for (int j = 0; j < a[i].length; j++) {
				out.writeInt(a[i][j]);
			}
		}
	}
	
	// Read a 2D int array.
	protected int[][] readIntTable(DataInputStream inputStream) throws Exception {
		// Each length is stored as a short, matching writeIntTable; arrays longer than 32767
		// entries would not round-trip.
		short len = inputStream.readShort();
		int ints[][] = new int[len][];
		for (int i = 0; i < ints.length; i++) {
			len = inputStream.readShort();
			ints[i] = new int[len];
			for (int j = 0; j < ints[i].length; j++) {
				ints[i][j] = inputStream.readInt();
			}
		}
		return ints;
	}
	
	// Reading array of integers.
	protected int[] readInts(DataInputStream is) throws Exception {
		// Same layout as one row of an int table: a short count, then that many ints.
		short len = is.readShort();
		int[] ints = new int[len];
		for (int i = 0; i < ints.length; i++) {
			ints[i]= is.readInt();
		}
		return ints;
	}
	
	// Reading table of Strings.
	protected String[] readStrings(DataInputStream is) throws Exception {
		// A short count followed by that many readUTF strings.
		short len = is.readShort();
		String[] strings = new String[len];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = is.readUTF();
		}
		return strings;
	}
	
	protected String[][] readStringTable(DataInputStream is) throws Exception {
		// A short row count, then each row in readStrings format.
		short len = is.readShort();
		String[][] strings = new String[len][];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = readStrings(is);	
		}
		return strings;
	}
	
	// Table with columns, optional headings and an optional note at the bottom right.
	void drawTable(Graphics g, String headings[], String strings[][], boolean enabled[], int selectedString, int x, int y, int boxWidth, int maxHeight, int icon, String advice) {
		int lineHeight;
		int colLeftX;
		int y0 = y;
		int colSpacing[];
		int colSpacing0[];
		int lines;
		int firstLine;
		int colSpacingAdd;
		
		// Columns.
		colSpacing0 = new int[strings.length];
		colLeftX    = 0;
		
		for (int col = 0; col < strings.length; col++) {
			colSpacing0[col] = widestLineWidth(strings[col]);
			if (headings != null) {
				int w = font.stringWidth(headings[col]);
				if (colSpacing0[col] < w) {
					colSpacing0[col] = w;
				}
			}
			// Each column is as wide as its widest cell or heading plus 6 pixels.
			colSpacing0[col] += 6;	// padding
			colLeftX += colSpacing0[col];
		}
		colSpacingAdd = 4;	
		// A 4-pixel left gutter, widened by 10 when an icon or the pending marker column is drawn.
		if (icon > 0 || game.pendingIds != null) {
			colSpacingAdd += 10;
		}

		// Check bounds.
		if (colLeftX + colSpacingAdd < boxWidth) {
			// Spare width is shared equally: columns of 50 and 40 in a 160-pixel box with a
			// 4-pixel gutter each gain (160 - 90 - 4) / 2 = 33.
			colLeftX = (boxWidth - colLeftX - colSpacingAdd) / colSpacing0.length;
		} else {
			colLeftX = 0;
		}
				
		// Adjust columns.
		colSpacing = new int[strings.length];
		for (int col = 0; col < colSpacing.length; col++) {
			colSpacing[col] = colSpacing0[col] + colLeftX;
		}
		
		// Calculate lines.
		lineHeight = font.getHeight() + 1;
		// Rows that fit in maxHeight, one fewer when headings take the first row.
		lines = maxHeight / lineHeight;
		if (headings != null) {
			lines -= 1;	// account for headings
		}
		colLeftX = x + colSpacingAdd;
		g.setClip(x, y, boxWidth, maxHeight);
		
		// Headings.
		if (headings != null) {
			g.setColor(0x00647f);
			g.fillRect(x, y, boxWidth, lineHeight);
			for (int col = 0; col < headings.length; col++) {
				// Column 0 is always drawn; columns 1 up to game.menuCursor are skipped, so
				// raising it hides the columns after the first.
				if (col <= 0 || col > game.menuCursor) {
					if (colLeftX > x + boxWidth) {
						break;
					}
					drawShadowText(headings[col], colLeftX, y, g, 0xffffb0, 1);
					colLeftX += colSpacing[col];
				}
			}
			y += lineHeight;
		}
		
		// Lines of text.
		firstLine = selectedString - lines + 1;
		if (advice != null) {
			// With a note at the bottom the window shifts one row so the selected row stays above
			// it: 8 rows with selection 8 start at row 2 instead of 1.
			firstLine += 1;	// offset
		}
		if (firstLine < 0) {
			firstLine = 0;
		}
		for (int line = firstLine; line < firstLine + lines; line++) {
			if (line < strings[0].length) {					
				if (line == selectedString) {
					g.setColor(0xb47200);
					// A single column highlights just the text; several columns highlight the full
					// width.
					if (strings.length == 1) {
						g.fillRect(x + colSpacingAdd, y, font.stringWidth(strings[0][line]), lineHeight);
					} else {
						g.fillRect(x, y, boxWidth, lineHeight);
					}
					if (icon > 0) {
						game.drawTile(g, x + 6, y + (lineHeight / 2), icon);
						// The clip is set again after the engine draws its tile so later rows stay
						// inside the table.
						g.setClip(x, y, boxWidth, maxHeight);
					}
				}
				if (game.pendingIds != null) {
					// Marked when the high byte is set.
					if ((game.pendingIds[line] & 0xff000000) != 0) {
						game.drawTile(g, x + 6, y + (lineHeight / 2), 39);
					}
					g.setClip(x, y, boxWidth, maxHeight);
				}
				colLeftX = x + colSpacingAdd;
				for (int col = 0; col < strings.length; col++) {
					if (col <= 0 || col > game.menuCursor) {
						if (colLeftX > x + boxWidth) {
							break;
						}
						String s = strings[col][line];
						// The row equal to game.diceRow gets game.chosenDice + 1 in brackets after
						// its first cell.
						if (col == 0 && line == game.diceRow) {
							s += "(" + (game.chosenDice + 1) + ")";
						}
						// A null enabled array means every row is enabled; disabled rows are drawn
						// in grey.
						if ((enabled == null) || enabled[line]) {
							drawShadowText(s, colLeftX, y, g, 0xffffff, 1);
						} else {
							drawShadowText(s, colLeftX, y, g, 0x0e8f8f8f, 1);
						}
						colLeftX += colSpacing[col];
					}
				}
				y += lineHeight;
			}
		}
		
		// Advice.
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (advice == null) return;
		int w = font.stringWidth(advice) + 4;
		g.setColor(0);
		int h = 1 + lineHeight;
		// The note sits in the bottom-right corner of the table area.
		colLeftX = x + boxWidth - w - 1;
		y = y0 + maxHeight - h - 2;
		g.fillRect(colLeftX, y, w, h);
		g.setColor(0xffffa0);
		g.drawRect(colLeftX, y, w, h);
		g.setColor(0xa0a0ff);
		g.drawString(advice, colLeftX + 2, y + 1, Graphics.LEFT | Graphics.TOP);
	}

	// Builds a message using parameters.
	static String formatMessage(String msg, String param[]) {
		String str = "";
		// "%" followed by a digit inserts that parameter, so "%0 has %1" with {"A", "3"} gives "A
		// has 3"; a missing or null parameter inserts nothing, and any other character after % is
		// copied, so "%%" gives "%".
		for (int i = 0; i < msg.length(); i++) {
			char ch = msg.charAt(i);
			if (ch != '%') {
				str += ch;
			} else {
				i++;
				ch = msg.charAt(i);
				if (ch >= '0' && ch <= '9') {
					int idx = ch - '0';
					if (idx < param.length) {
						if (param[idx] != null) {
							str = str + param[idx];
						}
					}
				} else {
					str += ch;	// literal character
				}
			}
		}
		return str;
	}

	// Format troop numbers.
	protected String formatCount(int total) {
		String builder = "";
		// Below 10,000 the plain number is shown.
		if (total < 10000) {
			builder = builder + total;
		} else if (total < 100000) {
			builder = builder + ((total + 500) / 10000);
			// Rounds to the nearest thousand and keeps its last digit as one decimal place: 12,650
			// gives "1" then (13150 / 1000) % 10 = 3, so "1.3" plus the unit character. The rounding
			// carries into the ten-thousands digit, so 19,960 shows "2".
			int fraction = (total + 500) / 1000 % 10;	// round
			if (fraction > 0) {
				builder = builder + "." + fraction;
			}
			builder = builder + game.texts[0].substring(28, 29);
		} else {
			// From 100,000 up the count is truncated to whole ten-thousands with no decimal:
			// 123,456 gives "12" plus the unit character.
			builder = builder + (total / 10000);
			builder = builder + game.texts[0].substring(28, 29);
		}
		return builder;
	}
}
