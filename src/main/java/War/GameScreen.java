/*
 * Runs the map screen of a turn-based strategy game: it draws an isometric map and status panel,
 * walks the player's token by dice, and applies city, village, school, work and tactic events.
 * Units, cities, map and armies live in the WarAI held in state, which this class edits directly;
 * WarCanvas supplies drawing, dialogs, keys and stream helpers. The mode field picks what paint
 * draws, and each menu is a blocking loop that sets a mode, polls keys every 50 ms, repaints and
 * restores the mode. startGame must run first, creating the WarAI and loading resources.
 */
package War;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

	/**
	 * Each row describes one region of objectsImage handed to WarCanvas.drawRegion and is picked
	 * by frame number; drawLabel reads entry 2 of a row as the region's width.
	 */
	private int[][] tileFrames;
	protected String texts[] = null;
	/**
	 * Indexed by terrain type, the low byte of a map cell: entry 0 is the tile's column in the
	 * mapImage strip and entry 1 a DirectGraphics transform, where 0 means a plain drawImage.
	 */
	protected int[][] tileAttrs;
	private byte[][] byteGrid;
	private int[] barColors;
	/**
	 * Rank names indexed [level][class]; a unit's rank code in field 7 packs the class in bits 4-7
	 * and the level in bits 0-3.
	 */
	protected String[][] rankLabels;
	private String[] introLines;
	protected String[] unitNames;
	protected String[][] skillNames;
	/**
	 * Indexed by rank level: entry 0 is shown as the third unit column and entry 1 is the pay
	 * subtracted from gold for each player unit on every pay tick in endTurn.
	 */
	protected int[][] rankStats;
	/**
	 * Indexed by peerage; the highest rank level countRanks will offer.
	 */
	private int[] levelCaps;
	/**
	 * Cell grid in the same packing as the map, drawn centred by drawBattle through drawTerrain.
	 */
	private int[][] battleLayout;
	private String[] peerageNames;
	/**
	 * Prices per menu entry for the village and school lists; doAction overwrites villagePrices[3]
	 * with a third of gold on every village visit, and both arrays are read at indexes 0-3.
	 */
	private int[] villagePrices;
	private int[] schoolPrices;

	protected WarCanvas display = null;
	protected boolean finished = false;

	/**
	 * Half the width and height of a diamond cell: each terrain tile is drawn 44 by 21 pixels and
	 * neighbouring cells step by these amounts.
	 */
	private int cellWidth = 22;
	private int cellHeight = 11;

	private Image mapImage = null;
	private Image objectsImage;
	/**
	 * The map is drawn only between viewTop and viewBottom; the panel of panelHeight pixels fills
	 * the bottom of the screen.
	 */
	private int viewBottom;
	private int viewTop;
	private int panelHeight;

	/**
	 * Pixel offset of the map origin; centerView keeps scrollX at most 0 and scrollY at most
	 * viewTop.
	 */
	private int scrollX = 0;
	private int scrollY = 0;

	/**
	 * Scratch output of computeScreenPos shared by several methods, so each caller reads it before
	 * the next conversion.
	 */
	private int tmpPos[] = { 0, 0 };

	/**
	 * Walking frames indexed by animStep 0-3, giving a back-and-forth cycle; drawObjects adds 3
	 * for facings 1 and 2 and mirrors facings 2 and 3.
	 */
	private int facingFrames[] = { 9, 10, 11, 10 };

	private Font font;
	private Random rng = new Random();

	/**
	 * Raised by setRedraw and other callers, cleared by drawHud after it repaints the map band or
	 * the panel.
	 */
	private boolean redrawMap = true;
	private boolean redrawPanel = true;
	/**
	 * Saved with the game; when false drawObjects skips city badges and bars.
	 */
	private boolean showBadges = true;
	/**
	 * When set, the second die counts in movement and is drawn in the panel; onKey toggles it with
	 * left or right.
	 */
	private boolean twoDice;

	protected int cursorX;
	protected int cursorY;
	protected int facing;
	/**
	 * gold is clamped to 0-99999999 and reserve to 0-800000 where they are raised; endTurn ends
	 * the game when their sum is at most 0.
	 */
	protected int gold;
	protected int reserve;
	protected int energy;
	protected int energyMax;
	protected int maxTroops;
	protected int animStep = 1;
	/**
	 * Two die faces 0-5: the first in the low byte, the second in bits 8 and up; a face f moves f
	 * + 1 cells.
	 */
	protected int dice;
	/**
	 * Each day has 36 ticks and the panel shows day 300 - tick / 36; every third tick is a pay
	 * tick, and the game ends at tick 3600.
	 */
	protected int tick = 0;
	/**
	 * Packs the allied faction in the low byte and the turns left in bits 8-15, as set by tactic
	 * 16.
	 */
	protected int alliance = 0;
	protected int peerage = 0;
	/**
	 * Pixel offset of the token while mode is 1, between the two cells of a step.
	 */
	protected int cursorStepX;
	protected int cursorStepY;
	/**
	 * Menu row whose left and right keys change chosenDice instead of the column; -1 means no such
	 * row.
	 */
	protected int diceRow = -1;
	protected int chosenDice = 0;
	protected int editedCity;
	/**
	 * Picks what paint draws: 0 idle map, 1 walking, 2 table menu, 3 list menu at the bottom, 4
	 * city editor, 5 battle, 6 map browsing; other values draw the map.
	 */
	protected int mode;

	/**
	 * While popupLines is non-null paint draws the popup list on top; popupAnim cycles 0-11 to
	 * animate it.
	 */
	private String[] popupLines;
	private String popupTitle;
	private int popupSel;
	private int popupAnim;

	/**
	 * State of the current menu, read by paint; menuCells is column-major, menuCells[column][row].
	 */
	private String[] menuItems;
	private String menuHint;
	private String[][] menuCells;
	private boolean[] menuEnabled;
	/**
	 * Holds the ids of the multi-select list while selectUnits runs, with picked ids marked in
	 * their top byte; null otherwise.
	 */
	protected int[] pendingIds;
	protected int menuCursor;
	private int menuRow;
	private String menuFooter;
	private boolean menuCancelable;
	private int menuIcon = 0;

	/**
	 * Frame of tileFrames drawn at screen pixel overlayX, overlayY when above 0; in mode 6
	 * overlayX and overlayY hold a map cell instead.
	 */
	private int overlayIcon = 0;
	private int overlayX;
	private int overlayY;

	private WarAI state;

	/**
	 * Draws frame tileIndex at screen pixels with the whole screen height as the clip band and
	 * returns what drawRegion returns.
	 */
	protected int drawTile(Graphics g, int x, int y, int tileIndex) {
		return WarCanvas.drawRegion(g, null, objectsImage, x, y, tileFrames[tileIndex], 0, WarCanvas.SCREEN_HEIGHT, false);
	}

	/**
	 * Only sets the layout; images, texts and the WarAI state come later from startGame, so paint
	 * must not run before it.
	 */
	public GameScreen(Font font, WarCanvas display) throws Exception {
		this.font = font;
		this.display = display;
		panelHeight = 32;
		viewTop = 0;
		viewBottom = WarCanvas.SCREEN_HEIGHT - panelHeight;
	}

	/**
	 * Only raises flags: a false argument leaves the flag as it was, so a pending redraw is never
	 * cancelled here.
	 */
	void setRedraw(boolean redrawMap, boolean redrawPanel) {
		if (redrawMap) {
			this.redrawMap = redrawMap;
		}
		if (redrawPanel) {
			this.redrawPanel = redrawPanel;
		}
	}

	/**
	 * Draws the object layer over the same diamond layout as drawTerrain, anchored one cellWidth
	 * right and one cellHeight lower than the terrain tile's corner. Each row starts one cell
	 * down-right of the previous one and its columns run from last to first, each stepping left
	 * and down, so nearer objects are drawn later and overlap farther ones. A cell int holds
	 * terrain in bits 0-7, the object in bits 8-15 (bit 15 mirrors it) and a 1-based city number
	 * in bits 24 and up.
	 */
	private void drawObjects(Graphics g, DirectGraphics accel, int originX, int originY, int[][] cellGrid) {
		int rowOrigin = originY + cellHeight;
		int colOrigin = cellWidth * cellGrid[0].length + originX;
		for (int row = 0; row < cellGrid.length; row++) {
			int currentY = rowOrigin;
			int currentX = colOrigin;
			for (int col = cellGrid[row].length - 1; col >= 0; col--) {
				int cellFlags = (cellGrid[row][col] >> 8) & 0xFF;
				if (cellFlags > 0) {
					boolean mirrored = ((cellFlags & 0x80) != 0);
					int baseType = cellFlags & 0x7F;
					// Type 5 is a city; its look grows with population in cities entry 1: up to
					// 500000 frame 4, up to 1000000 frame 5, above that frame 5 flanked by two
					// frame 6 pieces.
					if (baseType == 5) {
						int cityIdx = (cellGrid[row][col] >> 24) - 1;
						if (cityIdx >= 0 && cityIdx < state.cities.length) {
							int population = state.cities[cityIdx][1];
							if (population <= 500000) {
								WarCanvas.drawRegion(g, accel, objectsImage, currentX, currentY, tileFrames[4], this.viewTop,
										this.viewBottom, mirrored);
							} else if (population <= 1000000) {
								WarCanvas.drawRegion(g, accel, objectsImage, currentX, currentY, tileFrames[5], this.viewTop,
										this.viewBottom, mirrored);
							} else {
								// The three pieces lie on the cell's diagonal, drawn back, middle,
								// front: unmirrored the first sits one cell up-right and the last
								// one down-left, and mirrored they go up-left and down-right.
								int dx = 1;
								int dy = -1;
								if (mirrored) {
									dx = -1;
									dy = -1;
								}
								WarCanvas.drawRegion(g, accel, objectsImage, currentX + cellWidth * dx, currentY + cellHeight * dy,
										tileFrames[6], this.viewTop, this.viewBottom, mirrored);
								WarCanvas.drawRegion(g, accel, objectsImage, currentX, currentY, tileFrames[5], this.viewTop,
										this.viewBottom, mirrored);
								WarCanvas.drawRegion(g, accel, objectsImage, currentX - cellWidth * dx, currentY - cellHeight * dy,
										tileFrames[6], this.viewTop, this.viewBottom, mirrored);
							}
							int ownerId = state.cities[cityIdx][0] >> 24;
							// The badge and bar show only for owners above 1 and while showBadges is
							// set; barColors and the frame (ownerId + 13) are indexed from the
							// owner, so barColors needs an entry for every owner id from 2 up.
							if (ownerId > 1 && this.showBadges) {
								int infoX = currentX - cellWidth;
								int infoY = (currentY - cellHeight) - 22;
								// Badge and bar are drawn only if their box, about 40 by 12 pixels
								// above the cell, touches the screen and the map band.
								if (infoX < WarCanvas.SCREEN_WIDTH && infoY + 12 < this.viewBottom && infoX + 40 > 0
										&& infoY > this.viewTop - 10) {
									WarCanvas.drawRegion(g, accel, objectsImage, infoX, infoY, tileFrames[ownerId + 13],
											this.viewTop, this.viewBottom, false);
									// The bar is 28 pixels wide; the fill scales the store in
									// cities entry 2 against 120000, or 240000 from level 10: a
									// store of 60000 at level 5 gives 60000 * 26 / 120000 + 2 = 15
									// pixels.
									int barW = cellWidth * 2 - 16;
									int level = state.cities[cityIdx][3] & 0xFF;
									int barMax = (level >= 10) ? 240000 : 120000;
									int barFill = state.cities[cityIdx][2] * (barW - 2) / barMax + 2;
									display.drawBar(g, infoX + 12, infoY + 2, barW, barFill, this.barColors[ownerId - 1], false);
								}
							}
						}
					} else {
						// Every other object type t uses frame t - 1.
						WarCanvas.drawRegion(g, accel, objectsImage, currentX, currentY, tileFrames[baseType - 1], this.viewTop,
								this.viewBottom, mirrored);
					}
				}

				// The token is drawn in the same back-to-front pass so objects in front of its
				// cell overlap it; while walking it is shifted by the step offset.
				if (row == this.cursorY && col == this.cursorX) {
					int index = this.facingFrames[this.animStep];
					boolean mirrored = this.facing > 1;
					if (this.facing == 1 || this.facing == 2) {
						index += 3;
					}
					if (this.mode == 0) {
						WarCanvas.drawRegion(g, accel, objectsImage, currentX, currentY, tileFrames[index], this.viewTop,
								this.viewBottom, mirrored);
					} else {
						WarCanvas.drawRegion(g, accel, objectsImage, currentX + this.cursorStepX, currentY + this.cursorStepY,
								tileFrames[index], this.viewTop, this.viewBottom, mirrored);
					}
				}

				currentX -= cellWidth;
				currentY += cellHeight;
			}
			colOrigin = colOrigin + cellWidth;
			rowOrigin = rowOrigin + cellHeight;
		}
		// Restores the full-screen clip for the drawing that follows.
		g.setClip(0, 0, WarCanvas.SCREEN_WIDTH, WarCanvas.SCREEN_HEIGHT);
	}

	/**
	 * Draws the ground tiles: cell (row, col) of a grid width columns wide has its corner at
	 * originX + cellWidth * (row + col) and originY + cellHeight * (row + width - 1 - col). Only
	 * cells whose 44 by 21 box overlaps the screen width and the map band are drawn.
	 */
	private void drawTerrain(Graphics g, DirectGraphics accel, int originX, int originY, int[][] cellGrid) {
		int rowOrigin = originY;
		int colOrigin = cellWidth * (cellGrid[0].length - 1) + originX;
		int mapWidth = mapImage.getWidth();
		int cellDrawW = cellWidth * 2;
		int cellDrawH = cellHeight * 2 - 1;
		for (int row = 0; row < cellGrid.length; row++) {
			int currentY = rowOrigin;
			int currentX = colOrigin;
			for (int col = cellGrid[row].length - 1; col >= 0; col--) {
				if (currentX < WarCanvas.SCREEN_WIDTH && currentY < this.viewBottom && currentX + cellDrawW > 0
						&& currentY + cellDrawH > this.viewTop) {
					int terrainType = cellGrid[row][col] & 0xFF;
					int objectType = (cellGrid[row][col] >> 8) & 0x7F;
					// Cells holding object 5 or 8 get no ground tile.
					if (objectType != 5 && objectType != 8) {
						// The clip is the cell box cut at the right screen edge and at viewBottom,
						// and its top is moved to viewTop when the cell starts above the band.
						int clipWidth = (currentX + cellDrawW < WarCanvas.SCREEN_WIDTH) ? cellDrawW
								: (WarCanvas.SCREEN_WIDTH - currentX);
						int clipHeight = (currentY + cellDrawH < this.viewBottom) ? cellDrawH : (this.viewBottom - currentY);
						if (currentY > this.viewTop) {
							g.setClip(currentX, currentY, clipWidth, clipHeight);
						} else {
							g.setClip(currentX, this.viewTop, clipWidth, clipHeight);
						}
						// mapImage is a strip of 44-pixel tiles; drawing the whole strip shifted
						// left by column * 44 under the clip shows one tile.
						int column = this.tileAttrs[terrainType][0];
						int transform = this.tileAttrs[terrainType][1];
						if (transform == 0) {
							g.drawImage(this.mapImage, currentX - (column * cellDrawW), currentY, Graphics.TOP | Graphics.LEFT);
						} else {
							// A horizontal flip mirrors the whole strip, so column c then starts
							// at mapWidth - (c + 1) * 44: in a 440-pixel strip column 2 starts at
							// 308.
							int flipX = column * cellDrawW;
							if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) {
								flipX = mapWidth - (column + 1) * cellDrawW;
							}
							accel.drawImage(this.mapImage, currentX - flipX, currentY, Graphics.TOP | Graphics.LEFT, transform);
						}
					}
				}
				currentX -= cellWidth;
				currentY += cellHeight;
			}
			colOrigin = colOrigin + cellWidth;
			rowOrigin = rowOrigin + cellHeight;
		}
		g.setClip(0, 0, WarCanvas.SCREEN_WIDTH, WarCanvas.SCREEN_HEIGHT);
	}

	/**
	 * Reads fields in exactly the order saveState writes them; the leading int is the header
	 * saveState writes and is skipped. The dice are rolled afresh because they are not stored.
	 */
	void loadState(DataInputStream playerStats, boolean noPrompt) throws Exception {
		playerStats.readInt();
		this.mode = 0;
		this.alliance = playerStats.readInt();
		this.peerage = playerStats.readInt();
		this.tick = playerStats.readInt();
		this.maxTroops = playerStats.readInt();
		this.showBadges = playerStats.readBoolean();
		this.energy = playerStats.readInt();
		this.energyMax = playerStats.readInt();
		this.gold = playerStats.readInt();
		this.reserve = playerStats.readInt();
		// Units and cities are written as whole int tables and replace the current arrays.
		this.state.units = this.display.readIntTable(playerStats);
		this.state.cities = this.display.readIntTable(playerStats);
		this.dice = randomInt(6) | (randomInt(6) << 8);
		this.twoDice = playerStats.readBoolean();
		this.finished = false;
		this.redrawMap = true;
		this.redrawPanel = true;
		this.cursorX = playerStats.readInt();
		this.cursorY = playerStats.readInt();
		this.facing = playerStats.readInt();
		// The tactic list is stored as its length followed by that many ints.
		this.state.playerTactics = new int[playerStats.readInt()];
		for (int i = 0; i < this.state.playerTactics.length; i++) {
			this.state.playerTactics[i] = playerStats.readInt();
		}
		this.animStep = 1;
		// texts is still null during the first loadResources call, which reads this block before
		// the tables and the map, so centring and the dialog run only on later loads.
		if (this.texts != null) {
			centerView(this.cursorX, this.cursorY, true);
			if (!noPrompt) {
				// Days left count from 300: tick 720 gives 300 - 20 = 280.
				String daysLeft[] = { "" + (300 - (this.tick / 36)) };
				this.display.showDialog(WarCanvas.formatMessage(this.texts[67], daysLeft), WarCanvas.BUTTON_ANY, 0);
			}
		}
	}

	/**
	 * Writes the layout loadState reads back; any change must be made in both, and in the data
	 * resource whose first block uses it.
	 */
	void saveState(DataOutputStream playerStats) throws Exception {
		playerStats.writeInt(269488144);
		playerStats.writeInt(this.alliance);
		playerStats.writeInt(this.peerage);
		playerStats.writeInt(this.tick);
		playerStats.writeInt(this.maxTroops);
		playerStats.writeBoolean(this.showBadges);
		playerStats.writeInt(this.energy);
		playerStats.writeInt(this.energyMax);
		playerStats.writeInt(this.gold);
		playerStats.writeInt(this.reserve);
		this.display.writeIntTable(playerStats, this.state.units);
		this.display.writeIntTable(playerStats, this.state.cities);
		// Rolls new dice without saving them, matching loadState, which also rolls.
		this.dice = randomInt(6) | (randomInt(6) << 8);
		playerStats.writeBoolean(this.twoDice);
		playerStats.writeInt(this.cursorX);
		playerStats.writeInt(this.cursorY);
		playerStats.writeInt(this.facing);
		playerStats.writeInt(this.state.playerTactics.length);
		for (int i = 0; i < this.state.playerTactics.length; i++) {
			playerStats.writeInt(this.state.playerTactics[i]);
		}
	}

	/**
	 * loadResources runs on every call and restores the starting state from the data resource;
	 * images and tables are read only once.
	 */
	void startGame(boolean softReset) throws Exception {
		if (this.state == null) {
			this.state = new WarAI(this);
		}
		loadResources();
		// A soft reset stops after reloading, without centring or the intro dialogs.
		if (softReset) {
			return;
		}
		this.animStep = 1;
		centerView(this.cursorX, this.cursorY, true);
		for (int i = 0; i < this.introLines.length; i++) {
			this.display.showDialog(this.introLines[i], WarCanvas.BUTTON_ANY, 0);
		}
		// Runs after loadResources replaced the unit table, so this start-of-game value is not
		// overwritten by the reload.
		this.state.units[52][2] = 6;
	}

	/**
	 * Called once per frame; returns true once the game has finished.
	 */
	boolean updateFrame() {
		if (this.finished) {
			return true;
		}
		switch (this.mode) {
		// While idle the dice are re-rolled every frame, so the faces in the panel keep changing
		// and endTurn moves by whatever they show when a key is pressed.
		case 0:
			this.dice = randomInt(6) | (randomInt(6) << 8);
			this.redrawPanel = true;
			break;
		default:
			break;
		}
		if (this.redrawMap || this.redrawPanel) {
			this.display.repaintScreen();
		}
		return false;
	}

	/**
	 * Draws digits from a strip of 5 by 8 glyphs in objectsImage starting at x 94, y 119: '-' is
	 * glyph 10 and '/' glyph 11, so '7' shows the glyph at x 94 + 35 = 129. A space leaves a gap;
	 * the returned width counts 5 pixels for every character.
	 */
	private int drawNumber(Graphics g, int x, int y, String digits) {
		for (int i = 0; i < digits.length(); i++) {
			char ch = digits.charAt(i);
			if (ch != ' ') {
				int digit;
				if (ch == '-') {
					digit = 10;
				} else if (ch == '/') {
					digit = 11;
				} else {
					digit = ch - 48;
				}
				g.setClip(x, y, 5, 8);
				g.drawImage(this.objectsImage, x - digit * 5 - 94, y - 119, Graphics.TOP | Graphics.LEFT);
			}
			x += 5;
		}
		g.setClip(0, 0, WarCanvas.SCREEN_WIDTH, WarCanvas.SCREEN_HEIGHT);
		return digits.length() * 5;
	}

	/**
	 * Draws an icon centred on x and 5 pixels down, then a 12-pixel-high panel of text.length() *
	 * 5 + 3 pixels holding the digits; returns the panel width plus 13 so drawHud can place the
	 * next label after it. Six characters give a 33-pixel panel and a return of 46.
	 */
	private int drawLabel(Graphics g, int x, int y, String text, int iconIndex) {
		int labelWidth = this.tileFrames[iconIndex][2];
		WarCanvas.drawRegion(g, null, this.objectsImage, x - labelWidth / 2, y + 5, this.tileFrames[iconIndex], 0,
				WarCanvas.SCREEN_HEIGHT, false);
		int panelWidth = text.length() * 5 + 3;
		this.display.drawPanel(g, x + 1, y, panelWidth, 12, 4690343, false);
		drawNumber(g, x + 3, y + 2, text);
		return panelWidth + 13;
	}

	/**
	 * Builds an eight-column table of all cities, column-major as rows[column][city], and returns
	 * the row runMenu reports, or -1. Headers are 2-character slices of texts[2], city names
	 * 2-character slices of texts[31], and owner letters single characters of texts[30] at owner -
	 * 1.
	 */
	private int showCityTable(boolean allowConfirm, String title) {
		String[] columnHeaders = { this.texts[2].substring(0, 2), this.texts[2].substring(2, 4),
				this.texts[2].substring(4, 6), this.texts[2].substring(6, 8), this.texts[2].substring(8, 10),
				this.texts[2].substring(10, 12), this.texts[2].substring(12, 14), this.texts[2].substring(14, 16) };
		String[][] rows = new String[columnHeaders.length][this.state.cities.length];
		for (int i = 0; i < this.state.cities.length; i++) {
			rows[0][i] = this.texts[31].substring(i * 2, i * 2 + 2);
			int owner = (this.state.cities[i][0] >> 24) - 1;
			rows[1][i] = this.texts[30].substring(owner, owner + 1);
			rows[2][i] = "";
			rows[7][i] = "";

			// Bits 16-23 of cities entry 0 give the commander shown in column 2; bits 8-15 and 0-7
			// are garrison units joined with '/' in column 7; 0 means none.
			for (int shift = 16; shift >= 0; shift = shift - 8) {
				int unitId = (this.state.cities[i][0] >> shift) & 0xFF;
				if (unitId > 0) {
					if (shift == 16) {
						rows[2][i] = this.unitNames[unitId];
					} else {
						if (rows[7][i].length() > 0) {
							rows[7][i] = rows[7][i] + '/';
						}
						rows[7][i] = rows[7][i] + this.unitNames[unitId];
					}
				}
			}
			if (rows[2][i].length() == 0) {
				rows[2][i] = "----";
			}
			if (rows[7][i].length() == 0) {
				rows[7][i] = "----";
			}
			// Columns 3 and 6 show bits 16-23 and 8-15 of cities entry 3; column 5 shows the store
			// with, in brackets, the strength WarAI computes for the 1-based city id.
			rows[3][i] = "" + ((this.state.cities[i][3] >> 16) & 0xFF);
			rows[4][i] = this.display.formatCount(this.state.cities[i][1]);
			rows[5][i] = this.display.formatCount(this.state.cities[i][2]) + "("
					+ this.display.formatCount(this.state.cityStrength(i + 1)) + ")";
			rows[6][i] = "" + ((this.state.cities[i][3] >> 8) & 0xFF);
		}
		// The confirm hint is shown only with allowConfirm.
		return runMenu(columnHeaders, rows, null, allowConfirm ? this.texts[0].substring(10, 12) : null, true, 0, title);
	}

	/**
	 * Lists the player's tactics, lets the player pick one in a table menu and applies its effect
	 * at the city the cursor targets. Each listTactics row holds tactic type, rank and two further
	 * entries whose quotient, entry 3 over entry 2, is used below as the tactic's average.
	 */
	private void useTactic() {
		int[][] tactics = new int[this.skillNames.length][4];
		int count = this.state.listTactics(tactics, 1, 3);
		String[][] cells = new String[3][count];
		boolean[] enabled = new boolean[count];
		int cityIdx = this.state.findTargetCity(this.cursorX, this.cursorY, false);
		for (int i = 0; i < count; i++) {
			cells[0][i] = this.skillNames[tactics[i][0] - 1][0];
			cells[1][i] = "" + tactics[i][1] + "/" + tactics[i][2];
			cells[2][i] = "" + this.state.tacticCost(tactics[i][0], tactics[i][1]);
			// A row can be chosen only when WarAI allows it for this city with the current energy.
			enabled[i] = this.state.canUseTactic(tactics[i][0], tactics[i][1], cityIdx, this.energy);
		}
		// Row 0 is the dice row: left and right there change chosenDice, which the dice tactic
		// uses.
		this.diceRow = 0;
		int choice = runMenu(new String[] { this.texts[29].substring(0, 2), this.texts[29].substring(2, 5),
				this.texts[29].substring(5, 6) }, cells, enabled, this.texts[0].substring(8, 10), true, 29,
				this.texts[27].substring(6, 10));
		this.diceRow = -1;
		if (choice < 0) {
			return;
		}
		int tacticType = tactics[choice][0];
		int rank = tactics[choice][1];
		int average = tactics[choice][3] / tactics[choice][2];
		// cost comes from costForLevel(rank) and scales most effects below.
		int cost = this.state.costForLevel(rank);
		String[] dialogArgs = { this.texts[0].substring(0, 2), "", "", "" };
		switch (tacticType) {
		case 5: {
			// Both faces become chosenDice, so the endTurn below walks a chosen distance; false
			// means the turn gives no energy.
			this.dice = this.chosenDice | this.chosenDice << 8;
			practiseTactic(tacticType, rank, 3, false);
			// With twoDice both dice move, so the shown steps are doubled: face 2 shows 6, not
			// 3.
			dialogArgs[1] = "" + (this.twoDice ? (1 + this.chosenDice) * 2 : 1 + this.chosenDice);
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 32);
			endTurn(false);
			break;
		}
		case 6: {
			// Teleport: after a city is chosen from the table, the map is scanned row by row for
			// the first cell with terrain 1 whose target city is the chosen one.
			int cityChoice = showCityTable(true, this.texts[27].substring(0, 4));
			if (cityChoice < 0) {
				break;
			}
			practiseTactic(tacticType, rank, 3, false);
			for (int y = 0; y < this.state.map.length; y++) {
				int x = 0;
				while (x < this.state.map[y].length) {
					if ((this.state.map[y][x] & 0xff) != 1 || this.state.findTargetCity(x, y, true) != cityChoice) {
						x++;
						continue;
					}
					this.cursorX = x;
					this.cursorY = y;
					// If the current facing is blocked there, the first open direction is taken so
					// the next walk can start.
					if (!this.state.canStep(x, y, this.facing)) {
						for (int dir = 0; dir < this.state.directions.length; dir++) {
							if (this.state.canStep(x, y, dir)) {
								this.facing = dir;
								break;
							}
						}
					}
					centerView(this.cursorX, this.cursorY, true);
					computeScreenPos(this.cursorX, this.cursorY, this.tmpPos, true);
					// Flashes frame 44 20 pixels above the token, then runs the new cell's action
					// and returns, skipping the break below.
					flashOverlay(this.tmpPos[0], this.tmpPos[1] - 20, 44);
					doAction();
					return;
				}
			}
			break;
		}
		case 7: {
			// With energyMax under 50 the gain is 1; otherwise randomInt(cost) / 20 - 1, so cost
			// 100 gives -1 to 3. A gain of 0 or less, or one that would pass 500, fails and lowers
			// energyMax by 1; the cap of 3 is applied after the check.
			int amount = this.energyMax < 50 ? 1 : randomInt(cost) / 20 - 1;
			if (amount > 0 && amount + this.energyMax <= 500) {
				practiseTactic(tacticType, rank, 3, false);
				if (amount > 3) {
					amount = 3;
				}
				dialogArgs[1] = "" + amount;
				this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
				this.energyMax += amount;
				break;
			}
			practiseTactic(tacticType, rank, 1, false);
			this.energyMax--;
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][2], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		case 8: {
			// The city's best unit by field 3 defends; the roll against half its field 3 must win
			// and the city must store over 500.
			int foundIdx = this.state.pickBestUnit(cityIdx + 1, 3);
			if (randomInt(average) > this.state.getUnitField(foundIdx, 3) / 2
					&& this.state.cities[cityIdx][2] > 500) {
				practiseTactic(tacticType, rank, 4, false);
				// For example average 50, cost 200, city store 8000 gives 50*200/100*8000/4000
				// = 200, so the price is 50 plus 100 to 199.
				int supp = average * cost / 100 * this.state.cities[cityIdx][2] / 4000;
				int price = 50 + supp / 2 + randomInt(supp / 2);
				dialogArgs[1] = this.texts[31].substring(cityIdx * 2, cityIdx * 2 + 2);
				dialogArgs[2] = "" + price;
				// The stolen price moves from the city's store into reserve.
				this.reserve = this.display.clamp(this.reserve, price, 0, 800000);
				this.state.cities[cityIdx][2] -= price;
				this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
				break;
			}
			practiseTactic(tacticType, rank, 1, false);
			dialogArgs[1] = this.unitNames[foundIdx];
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][2], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		case 9: {
			// Bribe: the city's best unit by field 12 is targeted; the roll against a third of its
			// field 3 decides success.
			int foundIdx = this.state.pickBestUnit(cityIdx + 1, 12);
			if (randomInt(average) > this.state.getUnitField(foundIdx, 3) / 3) {
				// Loyalty drops by 1 + cost / 50, 3 for cost 120; a unit whose loyalty would not
				// stay above the drop defects instead.
				int drop = 1 + cost / 50;
				int loyalty = this.state.getUnitField(foundIdx, 12);
				dialogArgs[1] = this.texts[31].substring(cityIdx * 2, cityIdx * 2 + 2);
				dialogArgs[2] = this.unitNames[foundIdx];
				dialogArgs[3] = "" + drop;
				if (loyalty > drop) {
					practiseTactic(tacticType, rank, 4, false);
					this.state.setUnitField(foundIdx, 12, loyalty - drop);
					this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
					break;
				}
				practiseTactic(tacticType, rank, 10, false);
				// A garrison member joins the player unposted at rank 0 with loyalty 70 minus its
				// old loyalty, at least 10: old loyalty 2 gives 68. A unit not found in the
				// garrison bytes, such as the commander, hands the whole city to the player.
				if (removeFromGarrison(cityIdx + 1, foundIdx)) {
					this.state.setUnitField(foundIdx, 5, 9);
					this.state.setUnitField(foundIdx, 7, 0);
					int gain = 70 - this.state.getUnitField(foundIdx, 12);
					if (gain < 10) {
						gain = 10;
					}
					this.state.setUnitField(foundIdx, 12, gain);
				} else {
					this.state.setCityOwner(cityIdx + 1, 9);
				}
				this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][2], dialogArgs), WarCanvas.BUTTON_ANY, 0);
				break;
			}
			practiseTactic(tacticType, rank, 1, false);
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][3], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		case 10: {
			// Earnings: amount = cost * average / 40 and price = 100 + amount + a random part
			// below amount; gold gains price and reserve gains price plus a third. Cost 80 and
			// average 20 give amount 40 and a price of 140 to 179.
			int amount = cost * average / 40;
			int price = 100 + amount + randomInt(amount);
			dialogArgs[1] = "" + price;
			dialogArgs[2] = "" + (price + price / 3);
			practiseTactic(tacticType, rank, 1, false);
			this.gold = this.display.clamp(this.gold, price, 0, 99999999);
			this.reserve = this.display.clamp(this.reserve, price + price / 3, 0, 800000);
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		case 11: {
			int amount = average * cost / 100;
			// The equipped flag passed to updateCity is set with chance rank in 200.
			boolean equipped = randomInt(200) < rank;
			this.state.updateCity(cityIdx, amount, equipped, false);
			dialogArgs[1] = this.texts[31].substring(cityIdx * 2, cityIdx * 2 + 2);
			practiseTactic(tacticType, rank, 6, false);
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		case 12: {
			int amount = average * cost / 100;
			this.state.applyAttrition(cityIdx, amount);
			dialogArgs[1] = this.texts[31].substring(cityIdx * 2, cityIdx * 2 + 2);
			practiseTactic(tacticType, rank, 6, false);
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		case 13: {
			practiseTactic(tacticType, rank, 2, false);
			// Turns the facing around: 0 and 2 swap, as do 1 and 3.
			this.facing = (this.facing + 2) % 4;
			setRedraw(true, true);
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		case 14: {
			// Spends up to cost * 50 gold, all gold if less; experience is 2 + extra + a random
			// part below extra with extra = amount / 500, so 2000 gold gives 6 to 9, and every
			// free unit also gains.
			int amount = cost * 50;
			if (amount > this.gold) {
				amount = this.gold;
			}
			this.gold -= amount;
			dialogArgs[1] = "" + amount;
			int extra = amount / 500;
			practiseTactic(tacticType, rank, 2 + (extra + randomInt(extra)), true);
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		case 15: {
			// Incite: gathers factions 2-8 other than the city's owner that hold a city and have
			// units counted by countUnits at threshold 30; each row keeps faction, city and unit
			// count.
			int ownFaction = this.state.cities[cityIdx][0] >> 24;
			int[][] targets = new int[7][3];
			int targetCount = 0;
			for (int i = 0; i < targets.length; i++) {
				if (i + 2 != ownFaction) {
					int city = this.state.findCityOfOwner(i + 2);
					if (city > 0) {
						int armyCount = this.state.countUnits(null, i + 2, true, 30);
						if (armyCount > 0) {
							targets[targetCount][0] = i + 2;
							targets[targetCount][1] = city;
							targets[targetCount][2] = armyCount;
							targetCount++;
						}
					}
				}
			}
			dialogArgs[2] = this.texts[31].substring(cityIdx * 2, cityIdx * 2 + 2);
			// Success needs the roll over cost*average to pass 10000, so small products always
			// fail.
			if (randomInt(cost * average) > 10000 && targetCount > 0) {
				// A random eligible faction plans an attack from its city on this city with all
				// its counted units.
				int selected = randomInt(targetCount);
				int faction = targets[selected][0];
				dialogArgs[1] = this.texts[30].substring(faction - 1, faction);
				practiseTactic(tacticType, rank, 4, false);
				this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
				// members is sized by the count taken above and then filled by the same countUnits
				// query.
				int[] members = new int[targets[selected][2]];
				this.state.countUnits(members, faction, true, 30);
				this.state.planAttack(targets[selected][1], cityIdx + 1, members, true, false);
				break;
			}
			practiseTactic(tacticType, rank, 1, false);
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][2], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		case 16: {
			// Names factions 2-8 by their letter from texts[30] plus one character of texts[2];
			// list index i means faction i + 2.
			String[] factionNames = new String[7];
			for (int i = 1; i < 8; i++) {
				factionNames[i - 1] = this.texts[30].substring(i, i + 1) + this.texts[2].substring(2, 3);
			}
			int target = pickFromList(factionNames, this.texts[27].substring(16, 20), 0);
			setRedraw(true, true);
			if (target < 0) {
				break;
			}
			int faction = target + 2;
			// The alliance lasts 1 + cost / 40 turns: cost 100 gives 3.
			int turns = 1 + cost / 40;
			practiseTactic(tacticType, rank, 3, false);
			dialogArgs[1] = this.texts[30].substring(faction - 1, faction);
			dialogArgs[2] = "" + turns;
			// alliance packs the turns left in bits 8 and up and the faction in the low byte;
			// endTurn counts it down.
			this.alliance = (turns << 8) | faction;
			this.display.showDialog(WarCanvas.formatMessage(this.skillNames[tacticType - 1][1], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Shows a frame at a screen pixel and lifts it 2 pixels every 50 ms for six frames, 12 pixels
	 * in all, blocking meanwhile; the map is redrawn each frame so the previous icon is erased,
	 * and the icon is cleared at the end.
	 */
	private void flashOverlay(int screenX, int screenY, int frame) {
		this.overlayIcon = frame;
		this.overlayX = screenX;
		this.overlayY = screenY;
		for (int i = 0; i < 6; i++) {
			setRedraw(true, false);
			this.display.repaintScreen();
			this.display.sleepMs(50);
			this.overlayY -= 2;
		}
		this.overlayIcon = 0;
		setRedraw(true, false);
		this.display.repaintScreen();
	}

	/**
	 * Blocking table menu: cells are column-major, so the row count comes from cells[0].length,
	 * and mode 2 makes paint draw them full screen. Returns the chosen row, or -1 on cancel when
	 * cancelable; confirm is ignored on a disabled row. The previous mode is restored and the
	 * whole screen redrawn before returning.
	 */
	private int runMenu(String[] headers, String[][] cells, boolean[] enabled, String hint, boolean cancelable,
			int icon, String footer) {
		pendingIds = null;
		this.menuFooter = footer;
		this.menuHint = hint;
		int savedMode = this.mode;
		this.menuCursor = 0;
		menuItems = headers;
		this.menuCells = cells;
		menuEnabled = enabled;
		this.menuCancelable = cancelable;
		this.menuIcon = icon;
		this.mode = 2;
		this.menuRow = 0;
		this.display.repaintScreen();
		while (true) {
			display.sleepMs(50);
			// A zero key means nothing was pressed, so the loop sleeps again without repainting.
			int key = this.display.pollKey();
			if (key == 0) {
				continue;
			}
			if (this.display.isConfirmKey(key)) {
				if (enabled == null || enabled[this.menuRow]) {
					break;
				}
			} else if (this.display.isCancelKey(key) && this.menuCancelable) {
				this.menuRow = -1;
				break;
			} else {
				// Left and right change the column cursor, or chosenDice on the dice row, which
				// wraps over 6 faces; up and down change the row.
				if (this.menuRow == this.diceRow) {
					this.chosenDice = this.display.wrapIndexHorizontal(this.chosenDice, 6, key);
				} else {
					this.menuCursor = this.display.wrapIndexHorizontal(this.menuCursor, cells.length - 1, key);
				}
				this.menuRow = this.display.wrapIndexVertical(this.menuRow, this.menuCells[0].length, key);
			}
			this.display.repaintScreen();
		}
		menuItems = null;
		this.menuCells = null;
		this.mode = savedMode;
		setRedraw(true, true);
		this.display.repaintScreen();
		return this.menuRow;
	}

	/**
	 * Blocking list at the bottom of the map: the title is wrapped into header lines and items
	 * form the single column. Cancel does nothing unless cancelable, confirm works only on an
	 * enabled row, and the chosen row or -1 is returned after the mode is restored.
	 */
	private int runListMenu(String title, String[] items, String activeHint, boolean cancelable,
			boolean[] itemEnabled) {
		this.menuHint = activeHint;
		int savedMode = this.mode;
		menuItems = this.display.wrapLines(title);
		this.menuCells = new String[1][];
		this.menuCells[0] = items;
		this.mode = 3;
		menuEnabled = itemEnabled;
		this.menuRow = 0;
		this.menuCancelable = cancelable;
		this.display.repaintScreen();
		while (true) {
			display.sleepMs(50);
			int key = this.display.pollKey();
			if (key == 0) {
				continue;
			}
			if (this.display.isCancelKey(key)) {
				if (cancelable) {
					this.menuRow = -1;
					break;
				}
			} else if (this.display.isConfirmKey(key)) {
				if (itemEnabled == null || itemEnabled[this.menuRow]) {
					break;
				}
			} else {
				this.menuRow = this.display.wrapIndexVertical(this.menuRow, items.length, key);
			}
			this.display.repaintScreen();
		}
		this.menuCells = null;
		menuItems = null;
		this.mode = savedMode;
		menuEnabled = null;
		setRedraw(true, true);
		this.display.repaintScreen();
		return this.menuRow;
	}

	/**
	 * Repaints only what the flags mark: the map band is cleared to black, terrain drawn and
	 * objects drawn over it; the panel shows the dice, day and event, energy, gold and reserve.
	 * Each flag is cleared once its part is drawn.
	 */
	private void drawHud(Graphics g) {
		int hudTop = WarCanvas.SCREEN_HEIGHT - panelHeight;
		DirectGraphics accel = DirectUtils.getDirectGraphics(g);
		if (this.redrawMap) {
			g.setColor(0);
			g.fillRect(0, 0, WarCanvas.SCREEN_WIDTH, hudTop);
			drawTerrain(g, accel, this.scrollX, this.scrollY, state.map);
			drawObjects(g, accel, this.scrollX, this.scrollY, state.map);
			this.redrawMap = false;
		}
		if (this.redrawPanel) {
			this.display.drawPanel(g, 0, hudTop, WarCanvas.SCREEN_WIDTH, panelHeight, 4690343, true);
			g.setColor(9946836);
			g.fillRoundRect(2, hudTop + 2, 32, 24, 32, 24);

			int y = hudTop + 3;
			// Die faces are frames 31-36, one per face 0-5; the second die shows only in
			// twoDice.
			WarCanvas.drawRegion(g, null, this.objectsImage, 2, y, this.tileFrames[31 + (this.dice & 0xFF)], 0,
					WarCanvas.SCREEN_HEIGHT, false);
			if (this.twoDice) {
				WarCanvas.drawRegion(g, null, this.objectsImage, 15, y, this.tileFrames[31 + (this.dice >> 8)], 0,
						WarCanvas.SCREEN_HEIGHT, false);
			}

			// Day counts down from 300 and the event within the day runs 1-12: tick 100 gives day
			// 298 and event 100 % 36 / 3 + 1 = 10.
			int day = 300 - this.tick / 36;
			int event = this.tick % 36 / 3 + 1;

			int x = 40;
			// Each pair of labels is chained: the second starts at the first's returned width plus
			// 1.
			drawLabel(g, x + (drawLabel(g, x, y, this.display.formatNumber(day, 3, true) + '-'
					+ this.display.formatNumber(event, 2, true), 28) + 1), y,
					this.display.formatNumber(this.energy, 3, true) + '/'
							+ this.display.formatNumber(this.energyMax, 3, true), 30);

			x = 30;
			y += 14;
			drawLabel(g, x + (drawLabel(g, x, y, this.display.formatNumber(this.gold, 8, false), 25) + 1), y,
					this.display.formatNumber(this.reserve, 6, false), 26);
			this.redrawPanel = false;
		}
	}

	/**
	 * Counts the rank codes (class << 4 | level) the unit may take and, when out is non-null,
	 * writes them in order, so callers call once with null to size the array and again to fill it.
	 * Class 2 at level 3 is code 35.
	 */
	private int countRanks(int[] out, int unitId) {
		int experience = this.state.getUnitField(unitId, 10);
		int owner = this.state.getUnitField(unitId, 5);
		int maxLevel = this.state.levelForValue(experience);
		// The level a unit may reach is capped by the current peerage.
		if (maxLevel > this.levelCaps[this.peerage]) {
			maxLevel = this.levelCaps[this.peerage];
		}
		int count = 0;
		for (int level = 0; level <= maxLevel; level++) {
			for (int cls = 0; cls < this.rankLabels[level].length; cls++) {
				int code = cls << 4 | level;
				boolean used = false;
				// Ranks in a level with several classes, or above level 4, can be held by only one
				// unit of the same owner at a time.
				if (this.rankLabels[level].length > 1 || level > 4) {
					// The loop checks every unit, the given one too, so a single-holder rank it
					// already holds counts as used and is not offered.
					for (int other = 1; other <= this.state.units.length; other++) {
						if (this.state.getUnitField(other, 5) == owner && this.state.getUnitField(other, 7) == code) {
							used = true;
							break;
						}
					}
				}
				if (!used) {
					if (out != null) {
						out[count] = code;
					}
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Blocking popup list over whatever mode is drawn; popupAnim advances every 50 ms even without
	 * a key, so the popup animates. Returns the selection or -1 on cancel and leaves popupSel set,
	 * which selectUnits reads afterwards.
	 */
	protected int pickFromList(String[] items, String title, int initial) {
		this.popupLines = items;
		this.popupTitle = title;
		this.popupSel = initial;
		this.popupAnim = 0;
		this.display.repaintScreen();
		while (true) {
			display.sleepMs(50);
			int key = this.display.pollKey();
			if (this.popupAnim < 11) {
				this.popupAnim++;
			} else {
				this.popupAnim = 0;
			}
			if (this.display.isCancelKey(key)) {
				this.popupSel = -1;
				break;
			}
			if (this.display.isConfirmKey(key)) {
				break;
			}
			this.popupSel = this.display.wrapIndexVertical(this.popupSel, this.popupLines.length, key);
			this.display.repaintScreen();
		}
		this.popupLines = null;
		this.popupTitle = null;
		this.display.repaintScreen();
		return this.popupSel;
	}

	// the high byte of an id marks the unit as picked
	private int filterIds(int[] ids, int[] out) {
		int n = 0;
		for (int i = 0; i < ids.length; i++) {
			if ((ids[i] & 0xFF000000) != 0) {
				out[n] = ids[i] & 0xFF;
				n++;
			}
		}
		return n;
	}

	/**
	 * Fills the four columns for the given unit ids; with forBattle a row is enabled only when
	 * field 11 is at least 30.
	 */
	private void fillUnitRows(int[] ids, String[][] cells, boolean[] enabled, boolean forBattle) {
		for (int row = 0; row < ids.length; row++) {
			int unitId = ids[row];
			cells[0][row] = this.unitNames[unitId];
			int info = this.state.getUnitField(unitId, 7);
			cells[1][row] = this.rankLabels[info & 0xF][(info >> 4) & 0xF];
			cells[2][row] = "" + this.rankStats[info & 0xF][0];
			if (forBattle) {
				enabled[row] = this.state.getUnitField(unitId, 11) >= 30;
			} else {
				enabled[row] = true;
			}
			cells[3][row] = "" + (forBattle ? this.state.getUnitField(unitId, 11) : this.state.getUnitField(unitId, 10));
		}
	}

	/**
	 * Lists the player's units (owner 9) and returns either one chosen id, for a battle pick with
	 * maxCount at most 1, or the number of marked ids copied into selected. Outside battle the
	 * list manages units: keys 2, 5 and 1 dismiss, describe and reward the row's unit, and confirm
	 * changes its rank.
	 */
	private int selectUnits(boolean forBattle, int[] selected, int maxCount, boolean allowEmpty) {
		// countUnits is called first with null to count and then with an array to fill; both calls
		// must use the same arguments.
		int count = this.state.countUnits(null, 9, forBattle, 0);
		if (count <= 0) {
			return 0;
		}
		int[] ids = new int[count];
		this.state.countUnits(ids, 9, forBattle, 0);
		String[] headers = { this.texts[28].substring(0, 1), this.texts[28].substring(1, 2),
				this.texts[28].substring(2, 3),
				forBattle ? this.texts[28].substring(4, 5) : this.texts[28].substring(3, 4) };
		String[][] cells = new String[headers.length][count];
		boolean[] enabled = new boolean[count];
		fillUnitRows(ids, cells, enabled, forBattle);
		// The single pick saves and restores menuRow, which runMenu overwrites, so a caller's menu
		// row survives.
		if (forBattle && maxCount <= 1) {
			int savedRow = this.menuRow;
			int choice = runMenu(headers, cells, enabled, this.texts[0].substring(6, 8), true, 27,
					this.texts[27].substring(10, 14));
			this.menuRow = savedRow;
			if (choice < 0) {
				return 0;
			}
			return ids[choice];
		}
		// The multi-select case runs its own loop instead of runMenu, because confirm toggles
		// marks rather than ending the menu.
		menuItems = headers;
		this.menuCells = cells;
		menuEnabled = enabled;
		this.menuIcon = 0;
		pendingIds = ids;
		this.menuHint = forBattle ? this.texts[0].substring(10, 12) : this.texts[0].substring(20, 22);
		this.menuFooter = forBattle ? this.texts[27].substring(10, 14) : this.texts[27].substring(12, 16);
		int savedMode = this.mode;
		int savedRow = this.menuRow;
		this.menuRow = 0;
		this.menuCursor = 0;
		this.mode = 2;
		this.menuCancelable = true;
		this.display.repaintScreen();
		int result;
		while (true) {
			display.sleepMs(50);
			int key = this.display.pollKey();
			if (key == 0) {
				continue;
			}
			// Cancel ends the list with the marked ids; without allowEmpty it keeps waiting until
			// at least one is marked. Outside battle nothing is ever marked, so a null selected is
			// never written.
			if (this.display.isCancelKey(key)) {
				result = filterIds(ids, selected);
				if (result > 0 || allowEmpty) {
					break;
				}
			} else {
				// Every key first moves the row and column, then the specific keys act on the row
				// now selected.
				this.menuRow = this.display.wrapIndexVertical(this.menuRow, ids.length, key);
				this.menuCursor = this.display.wrapIndexHorizontal(this.menuCursor, cells.length - 1, key);
				int unitId = ids[this.menuRow] & 0xFF;
				// Key 2 dismisses a unit that has no city post; the last remaining unit
				// cannot be dismissed.
				if (key == Canvas.KEY_NUM2 && !forBattle && count > 1) {
					if (this.state.getUnitField(unitId, 6) == 0) {
						String[] args = { this.unitNames[unitId] };
						if (this.display.showDialog(WarCanvas.formatMessage(this.texts[56], args),
								WarCanvas.BUTTON_RIGHT | WarCanvas.BUTTON_LEFT, 0) == WarCanvas.BUTTON_LEFT) {
							this.menuRow = 0;
							this.state.setUnitField(unitId, 5, 0);
							this.state.setUnitField(unitId, 7, 0);
							for (int other = 1; other <= this.state.units.length; other++) {
								if (this.state.getUnitField(other, 5) == 9) {
									int loyalty = this.state.getUnitField(other, 12);
									// Dismissing changes the loyalty of the other player units by
									// (30 - field 4) / 10, never raising it: field 4 of 80 gives
									// -5, while 20 gives +1 and is cut to 0.
									int change = (30 - this.state.getUnitField(other, 4)) / 10;
									if (change > 0) {
										change = 0;
									}
									int newLoyalty = this.display.clamp(loyalty, change, 0, 100);
									this.state.setUnitField(other, 12, newLoyalty);
								}
							}
							// The list is rebuilt because the dismissed unit has left the player;
							// the enabled array keeps its old length.
							count = this.state.countUnits(null, 9, forBattle, 0);
							ids = new int[count];
							this.state.countUnits(ids, 9, forBattle, 0);
							cells = new String[headers.length][count];
							fillUnitRows(ids, cells, enabled, forBattle);
							this.menuCells = cells;
							this.display.showDialog(WarCanvas.formatMessage(this.texts[57], args), WarCanvas.BUTTON_ANY, 0);
						}
					} else {
						this.display.showDialog(this.texts[69], WarCanvas.BUTTON_ANY, 0);
					}
				} else if (key == Canvas.KEY_NUM5) {
					// Fields are shown in the order of the labels at texts[28] positions 3-10;
					// skill fields 8 and 9 pack the level in bits 8-15 and the skill id in bits
					// 0-7, shown as level + 1.
					int[] fields = { 10, 11, 12, 0, 1, 3, 2, 4 };
					String info = this.texts[28].substring(0, 1) + ":" + this.unitNames[unitId] + '\n';
					int rankInfo = this.state.getUnitField(unitId, 7);
					info = info + this.texts[28].substring(1, 2) + ":"
							+ this.rankLabels[rankInfo & 0xf][rankInfo >> 4 & 0xf] + '\n'
							+ this.texts[28].substring(2, 3) + ":" + this.rankStats[rankInfo & 0xf][0] + '\n';
					for (int i = 0; i < fields.length; i++) {
						info = info + this.texts[28].substring(3 + i, 4 + i) + ":"
								+ this.state.getUnitField(unitId, fields[i]) + '\n';
					}
					int unitCity = this.state.getUnitField(unitId, 6);
					info = info + this.texts[28].substring(11, 12) + ":"
							+ (unitCity <= 0 ? "------" : this.texts[31].substring(unitCity * 2 - 2, unitCity * 2)) + '\n';
					int skillA = this.state.getUnitField(unitId, 8);
					int skillB = this.state.getUnitField(unitId, 9);
					if (skillA > 0) {
						info = info + this.texts[28].substring(12, 13) + ':' + this.skillNames[(skillA & 0xff) - 1][0]
								+ "(" + ((skillA >> 8 & 0xff) + 1) + ")\n";
					}
					if (skillB > 0) {
						info = info + this.texts[28].substring(12, 13) + ':' + this.skillNames[(skillB & 0xff) - 1][0]
								+ "(" + ((skillB >> 8 & 0xff) + 1) + ")\n";
					}
					info = info + this.texts[28].substring(13, 14) + ":" + this.rankStats[rankInfo & 0xf][1];
					this.display.showDialog(info, WarCanvas.BUTTON_ANY, 0);
				} else if (key == Canvas.KEY_NUM1) {
					if (this.gold > 100) {
						String[] args = { this.unitNames[unitId] };
						if (this.display.showDialog(WarCanvas.formatMessage(this.texts[34], args),
								WarCanvas.BUTTON_RIGHT | WarCanvas.BUTTON_LEFT, 0) == WarCanvas.BUTTON_LEFT) {
							// A gift of 100 gold raises loyalty by 1 + field 4 / 20, 4 for field 4
							// of 60, up to 100.
							this.gold -= 100;
							int gain = 1 + this.state.getUnitField(unitId, 4) / 20;
							int loyalty = this.state.getUnitField(unitId, 12);
							int newLoyalty = this.display.clamp(loyalty, gain, 0, 100);
							this.state.setUnitField(unitId, 12, newLoyalty);
							fillUnitRows(ids, cells, enabled, forBattle);
						}
					} else {
						this.display.showDialog(this.texts[70], WarCanvas.BUTTON_ANY, 0);
					}
				} else if (this.display.isConfirmKey(key)) {
					if (forBattle) {
						// In battle, confirm toggles a row's mark; reaching maxCount asks whether
						// to go with the picked units, and a full list shows the limit instead.
						boolean marked = (ids[this.menuRow] & 0xFF000000) != 0;
						if (marked) {
							ids[this.menuRow] &= 0xFFFFFF;
						} else if (enabled[this.menuRow]) {
							int picked = filterIds(ids, selected);
							if (picked < maxCount) {
								ids[this.menuRow] |= 0xFF000000;
								if (++picked >= maxCount) {
									String[] args = { "" + picked };
									if (this.display.showDialog(WarCanvas.formatMessage(this.texts[33], args),
											WarCanvas.BUTTON_RIGHT | WarCanvas.BUTTON_LEFT, 0) == WarCanvas.BUTTON_LEFT) {
										result = filterIds(ids, selected);
										break;
									}
								}
							} else {
								String[] args = { "" + maxCount };
								this.display.showDialog(WarCanvas.formatMessage(this.texts[32], args), WarCanvas.BUTTON_ANY, 0);
							}
						}
					} else {
						// Outside battle, confirm offers the ranks from countRanks, preselecting
						// the current one.
						int rankCount = countRanks(null, unitId);
						int currentRank = this.state.getUnitField(unitId, 7);
						int[] ranks = new int[rankCount];
						countRanks(ranks, unitId);
						String[] rankNames = new String[rankCount];
						String title = this.texts[0].substring(24, 28);
						int current = 0;
						for (int i = 0; i < rankCount; i++) {
							if (currentRank == ranks[i]) {
								current = i;
							}
							rankNames[i] = this.rankLabels[ranks[i] & 0xf][ranks[i] >> 4 & 0xf];
						}
						if (pickFromList(rankNames, title, current) >= 0) {
							int newLevel = ranks[this.popupSel] & 0xf;
							int oldLevel = currentRank & 0xf;
							this.state.setUnitField(unitId, 7, ranks[this.popupSel]);
							if (newLevel != oldLevel) {
								// Changing level moves loyalty by the level difference times field
								// 4 over 5: two levels up with field 4 of 50 gives +20, and a
								// demotion lowers it.
								int change = (newLevel - oldLevel) * this.state.getUnitField(unitId, 4) / 5;
								int loyalty = this.state.getUnitField(unitId, 12);
								int newLoyalty = this.display.clamp(loyalty, change, 0, 100);
								this.state.setUnitField(unitId, 12, newLoyalty);
							}
							fillUnitRows(ids, cells, enabled, forBattle);
						}
					}
				}
				if (forBattle && selected != null) {
					// The hint shows whether confirm would mark or unmark the current row.
					this.menuHint = (ids[this.menuRow] & 0xFF000000) != 0 ? this.texts[0].substring(22, 24)
							: this.texts[0].substring(10, 12);
				}
			}
			this.display.repaintScreen();
		}
		this.mode = savedMode;
		this.menuRow = savedRow;
		pendingIds = null;
		menuItems = null;
		this.menuCells = null;
		menuEnabled = enabled;
		setRedraw(true, true);
		this.display.repaintScreen();
		return result;
	}

	/**
	 * Draws the battle screen over the whole display: viewBottom is lifted to the screen height
	 * during the drawing so drawTerrain clips to the full screen, and restored at the end. The
	 * field of layoutSize cells along each axis is centred, then three pairs of soldiers stand on
	 * a diagonal stepping 35 right and 13 up.
	 */
	private void drawBattle(Graphics g) {
		int layoutSize = battleLayout.length + battleLayout[0].length;

		int savedBottom = this.viewBottom;
		this.viewBottom = WarCanvas.SCREEN_HEIGHT;
		g.setColor(0);
		g.fillRect(0, 0, WarCanvas.SCREEN_WIDTH, WarCanvas.SCREEN_HEIGHT);
		int fieldX = (WarCanvas.SCREEN_WIDTH - this.cellWidth * layoutSize) / 2;
		int fieldY = (WarCanvas.SCREEN_HEIGHT - this.cellHeight * layoutSize) / 2;

		drawTerrain(g, DirectUtils.getDirectGraphics(g), fieldX, fieldY, battleLayout);

		int soldierX = WarCanvas.SCREEN_WIDTH / 2 - 44;
		int soldierY = WarCanvas.SCREEN_HEIGHT / 2 + 32;

		int stepX = 35;
		int stepY = -13;
		for (int i = 0; i < 3; i++) {
			// armies row 1 is drawn on the left and row 0 on the right; while entry 3 of a row is
			// above 0 its soldiers use the base frame with frame 44 above them, otherwise the
			// frame follows turnPhase.
			int defenderTrapped = (this.state.armies[1][3] > 0) ? 1 : 0;
			int soldierFrame = defenderTrapped != 0 ? 42 : 42 + this.state.turnPhase;
			WarCanvas.drawRegion(g, null, this.objectsImage, soldierX, soldierY, this.tileFrames[soldierFrame], 0,
					WarCanvas.SCREEN_HEIGHT, false);
			if (defenderTrapped != 0) {
				WarCanvas.drawRegion(g, null, this.objectsImage, soldierX, soldierY - 40, this.tileFrames[44], 0,
						WarCanvas.SCREEN_HEIGHT, false);
			}

			int attackerTrapped = (this.state.armies[0][3] > 0) ? 1 : 0;
			soldierFrame = attackerTrapped != 0 ? 40 : 40 + this.state.turnPhase;
			WarCanvas.drawRegion(g, null, this.objectsImage, soldierX + 18, soldierY + 9, this.tileFrames[soldierFrame], 0,
					WarCanvas.SCREEN_HEIGHT, false);
			if (attackerTrapped != 0) {
				WarCanvas.drawRegion(g, null, this.objectsImage, soldierX + 18, soldierY - 31, this.tileFrames[44], 0,
						WarCanvas.SCREEN_HEIGHT, false);
			}
			soldierX += stepX;
			soldierY += stepY;
		}

		// Troop bars are 40 pixels scaled by WarAI's maxTroops, so 1500 of 3000 troops fill 20;
		// stamina bars are 32 pixels from the summed field 11 over maxStrength.
		int defenderTroops = 40 * this.state.armies[1][1] / this.state.maxTroops;
		display.drawBar(g, 2, 2, 40, defenderTroops, 16711680, true);
		int attackerTroops = 40 * this.state.armies[0][1] / this.state.maxTroops;
		display.drawBar(g, WarCanvas.SCREEN_WIDTH - 42, 2, 40, attackerTroops, 255, false);

		int defenderStamina = 32 * this.state.sumUnitField(1, 11, false) / this.state.maxStrength;
		display.drawBar(g, 2, 10, 32, defenderStamina, 16761994, true);
		int attackerStamina = 32 * this.state.sumUnitField(0, 11, false) / this.state.maxStrength;
		display.drawBar(g, WarCanvas.SCREEN_WIDTH - 34, 10, 32, attackerStamina, 5892855, false);

		int attackerCity = this.state.armies[0][0];
		// Shows the right soft key icon when the attacker is the player or one of the player's
		// cities, and no popup is open.
		if ((attackerCity <= 0 || (this.state.cities[attackerCity - 1][0] >> 24) == 9) && this.popupLines == null) {
			this.display.drawSprite(g, WarCanvas.SCREEN_WIDTH - 10, WarCanvas.SCREEN_HEIGHT - 8, 2);
		}
		this.viewBottom = savedBottom;
	}

	/**
	 * Shows every tactic read-only: listTactics is asked with -1 instead of 1 as in useTactic, no
	 * row is disabled and no hint is drawn; the menu's result is dropped.
	 */
	private void showAllTactics() {
		int[][] tactics = new int[skillNames.length][4];
		int count = state.listTactics(tactics, -1, 3);
		String[][] cells = new String[3][count];
		for (int i = 0; i < count; i++) {
			cells[0][i] = skillNames[tactics[i][0] - 1][0];
			cells[1][i] = "" + tactics[i][1] + "/" + tactics[i][2];
			cells[2][i] = "" + state.tacticCost(tactics[i][0], tactics[i][1]);
		}
		diceRow = -1;
		String[] labels = { texts[29].substring(0, 2), texts[29].substring(2, 5), texts[29].substring(5, 6) };
		runMenu(labels, cells, null, null, true, 29, texts[71].substring(2, 6));
	}

	/**
	 * Draws according to mode, then the overlay icon and any popup list on top of everything.
	 */
	void paint(Graphics g) {
		switch (this.mode) {
		case 2: {
			this.display.drawFrame(g, 0, 0, WarCanvas.SCREEN_WIDTH, WarCanvas.SCREEN_HEIGHT);
			int fontHeight = this.font.getHeight() + 6;
			// Half the width of a two-character key text places the soft key hints near each
			// bottom corner.
			int bottomKeyWidth = this.font.stringWidth(this.texts[0].substring(0, 2)) / 2;
			this.display.drawTable(g, this.menuItems, this.menuCells, this.menuEnabled, this.menuRow, 6, 6,
					WarCanvas.SCREEN_WIDTH - 11, WarCanvas.SCREEN_HEIGHT - 14 - fontHeight, this.menuIcon,
					this.menuFooter);
			int bottomKeyY = WarCanvas.SCREEN_HEIGHT - 8;
			if (this.menuEnabled == null || this.menuEnabled[this.menuRow]) {
				if (this.menuHint != null) {
					this.display.drawLabel(g, bottomKeyWidth + 12, bottomKeyY, this.menuHint);
				}
			}
			if (this.menuCancelable) {
				this.display.drawLabel(g, WarCanvas.SCREEN_WIDTH - bottomKeyWidth - 12, bottomKeyY,
						this.texts[0].substring(2, 4));
			}
			break;
		}
		case 3: {
			drawHud(g);
			int lineHeight = this.font.getHeight() + 2;
			// The box holds the title lines, the items and one spare line; the list is placed a
			// third of the spare width from the left.
			int totalHeight = (this.menuItems.length + this.menuCells[0].length + 1) * lineHeight + 16;
			int startY = WarCanvas.SCREEN_HEIGHT - totalHeight;
			this.display.drawFrame(g, 0, startY, WarCanvas.SCREEN_WIDTH, totalHeight);
			startY += 6;
			for (int idx = 0; idx < this.menuItems.length; idx++) {
				WarCanvas.drawShadowText(this.menuItems[idx], 8, startY, g, 13817855, 1);
				startY += lineHeight;
			}
			int listWidth = this.display.widestLineWidth(this.menuCells[0]);
			int listX = (WarCanvas.SCREEN_WIDTH - listWidth) / 3;
			this.display.drawTable(g, null, this.menuCells, this.menuEnabled, this.menuRow, listX, startY,
					WarCanvas.SCREEN_WIDTH - listX, lineHeight * this.menuCells[0].length, 27, null);
			int hintY = WarCanvas.SCREEN_HEIGHT - 7;
			int keyWidth = this.font.stringWidth(this.texts[0].substring(0, 1));
			if (this.menuEnabled == null || this.menuEnabled[this.menuRow]) {
				if (this.menuHint != null) {
					this.display.drawLabel(g, keyWidth + 12, hintY, this.menuHint);
				}
			}
			if (this.menuCancelable) {
				this.display.drawLabel(g, WarCanvas.SCREEN_WIDTH - keyWidth - 12, hintY,
						this.texts[0].substring(4, 6));
			}
			break;
		}
		case 4: {
			drawHud(g);
			int fontHeight = this.font.getHeight() + 2;
			int boxHeight = (fontHeight + 2) * 6 + 12;
			int startY = WarCanvas.SCREEN_HEIGHT - boxHeight;
			this.display.drawFrame(g, 0, startY, WarCanvas.SCREEN_WIDTH, boxHeight);
			// City editor: store, commander and the two garrison slots match menuRow 0-3 in
			// editCity; the fifth line shows reserve without a box.
			String[] labels = { this.texts[2].substring(10, 12), this.texts[2].substring(18, 20),
					this.texts[2].substring(14, 16), this.texts[2].substring(14, 16),
					this.texts[2].substring(20, 22) };

			int garrison1 = (this.state.cities[this.editedCity][0] >> 8) & 0xFF;
			int garrison2 = this.state.cities[this.editedCity][0] & 0xFF;
			String[] values = { "" + this.state.cities[this.editedCity][2],
					this.unitNames[(this.state.cities[this.editedCity][0] >> 16) & 0xFF],
					garrison1 > 0 ? this.unitNames[garrison1] : "----", garrison2 > 0 ? this.unitNames[garrison2] : "----",
					"" + this.reserve };

			int maxLabelWidth = this.font.stringWidth(labels[0]) + 16;
			startY += 8;
			for (int idx = 0; idx < labels.length; idx++) {
				int boxWidth = this.font.stringWidth(values[idx]) + 8;
				WarCanvas.drawShadowText(labels[idx], 8, startY, g, 15391231, 1);
				if (idx + 1 < labels.length) {
					g.setColor(0);
					g.fillRect(maxLabelWidth, startY, boxWidth, fontHeight);
					g.setColor(idx == this.menuRow ? 16777120 : 13452870);
					g.drawRect(maxLabelWidth, startY, boxWidth, fontHeight);
				}
				// Frames 37 and 38 mark the selected row on both sides of its value box.
				if (idx == this.menuRow) {
					WarCanvas.drawRegion(g, null, this.objectsImage, maxLabelWidth - 4, startY + fontHeight / 2,
							this.tileFrames[37], 0, WarCanvas.SCREEN_HEIGHT, false);
					WarCanvas.drawRegion(g, null, this.objectsImage, maxLabelWidth + boxWidth + 4, startY + fontHeight / 2,
							this.tileFrames[38], 0, WarCanvas.SCREEN_HEIGHT, false);
				}
				WarCanvas.drawShadowText(values[idx], maxLabelWidth + 4, startY + 1, g,
						idx == this.menuRow ? 16777215 : 10526880, 1);
				startY += fontHeight + 2;
			}
			String hint = this.texts[0].substring(2, 4);
			this.display.drawLabel(g, WarCanvas.SCREEN_WIDTH - this.font.stringWidth(hint) / 2 - 12,
					WarCanvas.SCREEN_HEIGHT - 8, hint);
			break;
		}
		case 5:
			drawBattle(g);
			break;
		case 6:
			drawHud(g);
			computeScreenPos(this.overlayX, this.overlayY, this.tmpPos, true);
			// In browse mode overlayX and overlayY are a map cell turned into pixels; the sprite's
			// frame popupAnim / 4 + 4 cycles through 4, 5 and 6.
			this.display.drawSprite(g, this.tmpPos[0] - this.cellWidth, this.tmpPos[1], this.popupAnim / 4 + 4);
			break;
		default:
			drawHud(g);
			break;
		}
		if (this.overlayIcon > 0) {
			WarCanvas.drawRegion(g, null, this.objectsImage, this.overlayX, this.overlayY, this.tileFrames[this.overlayIcon],
					0, WarCanvas.SCREEN_HEIGHT, false);
		}
		if (this.popupLines != null) {
			this.display.drawList(g, 2, 2, this.popupTitle, this.popupLines, this.popupAnim, this.popupSel, true);
		}
	}

	/**
	 * Converts map cell (column x, row y) to pixels: X = 22 * (x + y + 1) and Y = 11 * (width - x
	 * + y) - 1 with width the map's column count. For width 20, cell (3, 5) gives 198 and 241.
	 * This is the anchor drawObjects uses for that cell, one pixel higher; with absolute the
	 * scroll offset is added.
	 */
	private void computeScreenPos(int x, int y, int[] out, boolean absolute) {
		out[0] = cellWidth * (x + y + 1);
		out[1] = cellHeight * (state.map[0].length - x + y) - 1;
		if (absolute) {
			out[0] += this.scrollX;
			out[1] += this.scrollY;
		}
	}

	/**
	 * Scrolls so the target sits at the horizontal centre of the screen and the vertical middle of
	 * the map band; the target is a cell when centerOnCursor is set, otherwise a pixel position
	 * relative to the map origin. Returns whether the scroll changed, requesting a map redraw when
	 * it did.
	 */
	private boolean centerView(int targetScreenX, int targetScreenY, boolean centerOnCursor) {
		int oldX = this.scrollX;
		int oldY = this.scrollY;
		if (centerOnCursor) {
			computeScreenPos(targetScreenX, targetScreenY, this.tmpPos, false);
			targetScreenX = this.tmpPos[0];
			targetScreenY = this.tmpPos[1];
		}
		this.scrollX = (WarCanvas.SCREEN_WIDTH >> 1) - targetScreenX;
		this.scrollY = ((this.viewBottom + this.viewTop) >> 1) - targetScreenY;
		// Clamping keeps the map's left edge at or left of the screen edge and its top at or above
		// viewTop; there is no clamp on the far sides.
		if (this.scrollX > 0) {
			this.scrollX = 0;
		}
		if (this.scrollY > this.viewTop) {
			this.scrollY = this.viewTop;
		}
		if (oldX == this.scrollX && oldY == this.scrollY) {
			return false;
		}
		this.redrawMap = true;
		return true;
	}

	/**
	 * The peerage the player could reach from the summed unit field 10 over 4, capped at the
	 * last peerage name.
	 */
	private int findPeerage() {
		// countUnits is called once to size the array and again to fill it.
		int[] playerUnits = new int[state.countUnits(null, 9, false, 0)];
		state.countUnits(playerUnits, 9, false, 0);
		int avg = state.sumStat(playerUnits, 10) / 4;
		// The quarter-sum goes through the same levelForValue scale used for unit experience.
		int idx = state.levelForValue(avg);
		if (idx > this.peerageNames.length - 1) {
			idx = this.peerageNames.length - 1;
		}
		return idx;
	}

	/**
	 * Keys are handled only on the idle map; the right soft key and up open menus, left and right
	 * toggle two dice, and any other key walks.
	 */
	void onKey(int keyCode) {
		if (this.mode != 0) {
			return;
		}
		// Character cases compare with key codes: '1' equals Canvas.KEY_NUM1, and so on.
		switch (keyCode) {
		case WarCanvas.KEY_SOFT_RIGHT:
			useTactic();
			break;
		case WarCanvas.KEY_RIGHT:
		case WarCanvas.KEY_LEFT:
			this.twoDice = !this.twoDice;
			this.redrawPanel = true;
			break;
		case WarCanvas.KEY_UP: {
			selectUnits(false, null, 0, true);
			break;
		}
		case '1':
			showAllTactics();
			break;
		case '2': {
			// Status table of labels and values; the peerage shows (+) when findPeerage is above
			// the current one, the same test doAction uses for promotion.
			boolean canPromote = this.findPeerage() > this.peerage;
			int soldiers = this.state.countUnits(null, 9, false, 0);
			int[] who = null;
			if (soldiers > 0) {
				who = new int[soldiers];
				this.state.countUnits(who, 9, false, 0);
			}
			String[] labels = new String[] { this.texts[72].substring(0, 2), this.texts[72].substring(2, 4),
					this.texts[72].substring(4, 6), this.texts[72].substring(6, 8), this.texts[72].substring(8, 10),
					this.texts[72].substring(10, 12), this.texts[72].substring(12, 14),
					this.texts[72].substring(14, 16) };

			String[] values = new String[] {
					canPromote ? this.peerageNames[this.peerage] + "(+)" : this.peerageNames[this.peerage],
					"" + this.gold + "("
							+ (sumStat(9, 3) - this.state.sumStat(who, 100) - this.reserve / 100) + ")",
					"" + soldiers + "(" + this.state.countUnits(null, 9, true, 0) + ")",
					"" + sumStat(9, 0),
					"" + (this.reserve + sumStat(9, 1)) + "(" + sumStat(9, 1) + ")",
					"" + sumStat(9, 2), "" + (soldiers <= 0 ? 0 : (this.state.sumStat(who, 4) / soldiers)),
					"" + this.state.sumStat(who, 10) };

			this.runMenu(null, new String[][] { labels, values }, null, null, true, 0,
					this.texts[72].substring(16, 20));
			break;
		}
		case '3':
			this.showCityTable(false, this.texts[27].substring(2, 6));
			break;
		case '5':
			// Browse mode: the overlay acts as a cursor in cells, wrapping at the map edges, and
			// the view follows it. Cancel ends browsing, as does any pressed key that does not
			// move it; the view then returns to the token.
			this.mode = 6;
			this.popupAnim = 0;
			this.overlayX = this.cursorX;
			this.overlayY = this.cursorY;
			this.setRedraw(true, true);
			while (true) {
				this.display.sleepMs(50);
				if (this.popupAnim < 11) {
					this.popupAnim++;
				} else {
					this.popupAnim = 0;
				}
				int key = this.display.pollKey();
				if (this.display.isCancelKey(key)) {
					break;
				}
				int oldX = this.overlayX;
				int oldY = this.overlayY;
				this.overlayX = this.display.wrapIndexHorizontal(this.overlayX, this.state.map[0].length, key);
				this.overlayY = this.display.wrapIndexVertical(this.overlayY, this.state.map.length, key);
				if (oldX == this.overlayX && oldY == this.overlayY && key != 0) {
					break;
				}
				centerView(this.overlayX, this.overlayY, true);
				this.setRedraw(true, true);
				this.display.repaintScreen();
			}
			this.mode = 0;
			centerView(this.cursorX, this.cursorY, true);
			this.setRedraw(true, true);
			this.display.repaintScreen();
			break;
		default:
			// Any other key ends the turn and restores some energy.
			endTurn(true);
			break;
		}
	}

	/**
	 * Returns 0 for a limit of 0 or less, which callers with empty ranges rely on; otherwise the
	 * absolute value of a random int modulo limit.
	 */
	protected int randomInt(int limit) {
		if (limit <= 0) {
			return 0;
		}
		int v = rng.nextInt();
		if (limit > 0) {
			v = Math.abs(v) % limit;
		}
		return v;
	}

	/**
	 * Picks the next heading at a cell: the reverse of currentFacing is excluded and the current
	 * heading is entered twice, doubling its chance. With open directions 0 and 1 while facing 1
	 * the options are {0, 1, 1}, so 1 is taken two times in three. A dead end returns the reverse.
	 */
	private int chooseDirection(int x, int y, int currentFacing) {
		int opposite = (currentFacing + 2) % 4;
		int count = 0;
		int[] options = { 0, 0, 0, 0 };
		for (int i = 0; i < 4; i++) {
			if (i != opposite && state.canStep(x, y, i)) {
				options[count] = i;
				count++;
				// keeping the current heading is weighted double
				if (i == currentFacing) {
					options[count] = i;
					count++;
				}
			}
		}
		if (count == 0)
			return opposite;
		if (count == 1)
			return options[0];
		return options[Math.abs(rng.nextInt()) % count];
	}

	/**
	 * Moves the token by the dice, then runs the landing cell's action and advances the clock by
	 * one tick with its pay, unrest, desertion, war and end checks. mode is 1 while walking so
	 * drawObjects shifts the token by the step offset, and 0 again before doAction.
	 */
	private void endTurn(boolean gainEnergy) {
		this.mode = 1;
		this.cursorStepX = 0;
		this.cursorStepY = 0;
		int steps = (this.dice & 0xFF) + 1;
		if (this.twoDice) {
			steps += (this.dice >> 8) + 1;
		}
		if (gainEnergy) {
			// Energy gain falls with the distance walked: 4 steps give 6 + randomInt(18) / 2, 6 to
			// 14, capped at energyMax.
			int delta = 6 + randomInt(22 - steps) / 2;
			this.energy = this.display.clamp(this.energy, delta, 0, this.energyMax);
		}
		// A blocked facing at the start is replaced before the first step.
		if (!this.state.canStep(this.cursorX, this.cursorY, this.facing)) {
			this.facing = chooseDirection(this.cursorX, this.cursorY, this.facing);
			this.animStep = 1;
		}
		for (int moveIndex = steps; moveIndex > 0; moveIndex--) {
			int nextX = this.cursorX + this.state.directions[this.facing][0];
			int nextY = this.cursorY + this.state.directions[this.facing][1];
			computeScreenPos(this.cursorX, this.cursorY, this.tmpPos, false);
			int startX = this.tmpPos[0];
			int startY = this.tmpPos[1];
			computeScreenPos(nextX, nextY, this.tmpPos, false);
			int endX = this.tmpPos[0];
			int endY = this.tmpPos[1];
			// Each step is drawn in four sub-steps 100 ms apart, advancing the walking frame and
			// keeping the view centred on the moving token.
			for (int stepIndex = 1; stepIndex < 5; stepIndex++) {
				if (this.animStep + 1 < this.facingFrames.length) {
					this.animStep++;
				} else {
					this.animStep = 0;
				}
				this.cursorStepX = (endX - startX) * stepIndex / 4;
				this.cursorStepY = (endY - startY) * stepIndex / 4;
				centerView(startX + this.cursorStepX, startY + this.cursorStepY, false);
				this.display.repaintScreen();
				this.display.sleepMs(100);
			}
			this.cursorX = nextX;
			this.cursorY = nextY;
			this.cursorStepX = 0;
			this.cursorStepY = 0;
			// A new heading is chosen after every step, so the path follows corridors and turns
			// around only at dead ends.
			this.facing = chooseDirection(this.cursorX, this.cursorY, this.facing);
		}
		this.animStep = 1;
		this.mode = 0;
		setRedraw(true, true);
		this.display.repaintScreen();
		doAction();
		// Running out of both gold and reserve ends the game.
		if (this.gold + this.reserve <= 0) {
			this.display.showDialog(this.texts[24], WarCanvas.BUTTON_ANY, 0);
			this.finished = true;
		}
		this.tick++;
		// Every third tick is a pay tick: gold gains the player's city income less reserve / 100,
		// every city is updated, and a city may riot when randomInt(60) passes its readiness in
		// bits 16-23 of entry 3.
		if (this.tick % 3 == 2) {
			String neglectedMsg = "";
			String unpaidMsg = "";
			this.gold = this.display.clamp(this.gold, sumStat(9, 3) - (this.reserve / 100), 0, 99999999);
			for (int i = 1; i <= this.state.cities.length; i++) {
				this.state.updateCity(i - 1, 250, false, true);
				int readiness = (this.state.cities[i - 1][3] >> 16) & 0xFF;
				int unrest = randomInt(60);
				// With readiness 45 the chance is 14 in 60; a riot lowers readiness by 10 and
				// keeps 70-89% of the population and 80-89% of the store.
				if (unrest > readiness) {
					String[] dialogArgs = { this.texts[31].substring(i * 2 - 2, i * 2) };
					this.display.showDialog(WarCanvas.formatMessage(this.texts[68], dialogArgs), WarCanvas.BUTTON_ANY, 0);
					this.state.updateReadiness(i - 1, -10);
					int dropA = randomInt(20) + 70;
					int dropB = randomInt(10) + 80;
					this.state.cities[i - 1][1] = this.state.cities[i - 1][1] * dropA / 100;
					this.state.cities[i - 1][2] = this.state.cities[i - 1][2] * dropB / 100;
				}
			}
			for (int i = 1; i <= this.state.units.length; i++) {
				int oldStamina = this.state.getUnitField(i, 11);
				// Every unit regains 5 stamina, up to 100.
				int stamina = this.display.clamp(oldStamina, 5, 0, 100);
				this.state.setUnitField(i, 11, stamina);
				int owner = this.state.getUnitField(i, 5);
				int cityId = this.state.getUnitField(i, 6);
				int loyalty = this.state.getUnitField(i, 12);
				if (owner == 9) {
					if (cityId != 0) {
						this.state.addExperience(i, 2);
					} else {
						this.state.addExperience(i, 1);
					}
					int level = this.state.getUnitField(i, 7) & 0xF;
					// Pay comes out of gold unit by unit; once gold runs out each further player
					// unit is unpaid and loses (110 - field 4) / 4 loyalty, at least 5: field 4 of
					// 70 loses 10.
					this.gold -= this.rankStats[level][1];
					int virtue = this.state.getUnitField(i, 4);
					if (this.gold < 0) {
						this.gold = 0;
						int drop = (110 - virtue) / 4;
						if (drop < 5) {
							drop = 5;
						}
						if (loyalty > 0) {
							if (unpaidMsg.length() > 0) {
								unpaidMsg = unpaidMsg + ',';
							}
							unpaidMsg += this.unitNames[i];
						}
						loyalty = this.display.clamp(loyalty, -drop, 0, 100);
					}
					int reachable = this.state.levelForValue(this.state.getUnitField(i, 10));
					// A unit whose level plus field 4 / 25 stays under the level its experience
					// allows feels neglected with chance 1 in 10 and loses (120 - field 4) / 5.
					if (level + (virtue / 25) < reachable && randomInt(10) == 1) {
						int dec = (120 - virtue) / 5;
						if (loyalty > 0) {
							if (neglectedMsg.length() > 0) {
								neglectedMsg = neglectedMsg + ',';
							}
							neglectedMsg += this.unitNames[i];
						}
						loyalty = this.display.clamp(loyalty, -dec, 0, 100);
					}
					this.state.setUnitField(i, 12, loyalty);
					// Loyalty at or under (120 - field 4) / 2 risks desertion with chance 1 in 16.
					// removeFromGarrison runs inside the test, so a garrison member is unposted
					// and then leaves; a posted unit not in the garrison takes the city to the
					// first faction 2-8 without a city, or to a random one with a different
					// message.
					if (loyalty <= (120 - virtue) / 2 && randomInt(16) == 1) {
						if (cityId != 0 && !removeFromGarrison(cityId, i)) {
							int dest = 0;
							for (int k = 2; k <= 8; k++) {
								if (this.state.findCityOfOwner(k) <= 0) {
									dest = k;
									break;
								}
							}

							if (dest <= 0) {
								dest = randomInt(7) + 2;
								String[] dialogArgs = { this.unitNames[i],
										this.texts[31].substring(cityId * 2 - 2, cityId * 2),
										this.texts[30].substring(dest - 1, dest) };
								this.display.showDialog(WarCanvas.formatMessage(this.texts[53], dialogArgs)
										+ WarCanvas.formatMessage(this.texts[55], dialogArgs), WarCanvas.BUTTON_ANY, 0);
							} else {
								String[] dialogArgs = { this.unitNames[i],
										this.texts[31].substring(cityId * 2 - 2, cityId * 2),
										this.texts[30].substring(dest - 1, dest) };
								this.display.showDialog(WarCanvas.formatMessage(this.texts[53], dialogArgs)
										+ WarCanvas.formatMessage(this.texts[54], dialogArgs), WarCanvas.BUTTON_ANY, 0);
							}
							this.state.setCityOwner(cityId, dest);
						} else {
							String[] dialogArgs = { this.unitNames[i] };
							this.state.setUnitField(i, 5, 0);
							this.display.showDialog(WarCanvas.formatMessage(this.texts[52], dialogArgs), WarCanvas.BUTTON_ANY, 0);
						}
					}
				} else if (owner != 0) {
					// Units of other owners gain 2-6 loyalty and experience, more when posted,
					// then WarAI may raise their rank.
					loyalty = this.display.clamp(loyalty, 2 + randomInt(5), 0, 100);
					this.state.setUnitField(i, 12, loyalty);
					int gain = cityId == 0 ? (2 + randomInt(4)) : (5 + randomInt(8));
					this.state.addExperience(i, gain);
					this.state.updateUnitRank(i);
				}
			}
			// Names are gathered across all units so each kind of complaint is shown in one
			// dialog.
			if (neglectedMsg.length() > 0) {
				String[] dialogArgs = { neglectedMsg };
				this.display.showDialog(WarCanvas.formatMessage(this.texts[51], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			}
			if (unpaidMsg.length() > 0) {
				String[] dialogArgs = { unpaidMsg };
				this.display.showDialog(WarCanvas.formatMessage(this.texts[50], dialogArgs), WarCanvas.BUTTON_ANY, 0);
			}
		}
		// From tick 143 on, on the last tick of each day a war starts: city ids are sorted by
		// strength, ascending, and one of the three weakest is the target.
		if (this.tick % 36 == 35 && this.tick > 108) {
			int[] idx = new int[this.state.cities.length];
			for (int i = 0; i < idx.length; i++) {
				idx[i] = i + 1;
			}
			for (int i = 0; i < idx.length - 1; i++) {
				for (int j = i + 1; j < idx.length; j++) {
					if (state.cityStrength(idx[i]) > state.cityStrength(idx[j])) {
						int tmp = idx[i];
						idx[i] = idx[j];
						idx[j] = tmp;
					}
				}
			}
			int targetCity = idx[randomInt(3)];
			int maxCity = -1;
			int targetOwner = this.state.cities[targetCity - 1][0] >> 24;
			int maxCityFaction = -1;
			// The attacker is the strongest city of any faction 2-8 other than the target's owner
			// with at least two units counted at threshold 30; planAttack is told whether the
			// player owns the target.
			for (int i = 2; i <= 8; i++) {
				if (i != targetOwner && state.countUnits(null, i, true, 30) >= 2) {
					int cityIdx = state.findCityOfOwner(i);
					if (cityIdx > 0 && (maxCity <= 0 || state.cityStrength(maxCity) < state.cityStrength(cityIdx))) {
						maxCity = cityIdx;
						maxCityFaction = i;
					}
				}
			}
			if (maxCity > 0) {
				int[] preferred = new int[state.countUnits(null, maxCityFaction, true, 30)];
				state.countUnits(preferred, maxCityFaction, true, 30);
				state.planAttack(maxCity, targetCity, preferred, targetOwner == 9, true);
			}
		}
		if (this.tick >= 3600) {
			this.display.showDialog(this.texts[25], WarCanvas.BUTTON_ANY, 0);
			this.finished = true;
		} else if (sumStat(9, 0) >= this.state.cities.length) {
			int turns = this.tick / 36;
			int events = (this.tick % 36) / 3;
			String[] fmtArgs = { "" };
			if (turns > 0) {
				fmtArgs[0] = fmtArgs[0] + turns + this.texts[0].substring(29, 30);
			}
			if (events > 0) {
				fmtArgs[0] = fmtArgs[0] + events + this.texts[0].substring(30, 31);
			}
			for (int i = 45; i <= 48; i++) {
				this.display.showDialog(WarCanvas.formatMessage(this.texts[i], fmtArgs), WarCanvas.BUTTON_ANY, 32);
			}
			this.finished = true;
		}
		// The alliance turn counter drops once per tick; when it is already 0 the alliance ends on
		// this tick.
		if (this.alliance > 0) {
			// For example 0x0203, faction 3 for 2 more turns, becomes 0x0103.
			int value = this.alliance >> 8;
			if (value > 0) {
				value--;
				this.alliance &= 0xFFFF00FF;
				this.alliance |= (value << 8);
			} else {
				this.alliance = 0;
			}
		}
		setRedraw(true, true);
		this.display.repaintScreen();
	}

	/**
	 * Unit 0 stands for the player's own tactic list. Returns -1 when the skill is already held,
	 * else the first empty slot, an index into playerTactics or field 8 or 9 of the unit, or -1
	 * when none is empty.
	 */
	private int findFreeSlot(int unitId, int skillId) {
		int freeIdx = -1;
		if (unitId == 0) {
			for (int i = 0; i < this.state.playerTactics.length; i++) {
				int skill = this.state.playerTactics[i] & 0xFF;
				if (skill == skillId) {
					return -1;
				}
				if (skill == 0 && freeIdx < 0) {
					freeIdx = i;
				}
			}
		} else {
			for (int i = 8; i <= 9; i++) {
				int skill = this.state.getUnitField(unitId, i);
				if ((skill & 0xFF) == skillId) {
					return -1;
				}
				if (skill == 0 && freeIdx < 0) {
					freeIdx = i;
				}
			}
		}
		return freeIdx;
	}

	private int pickRandomSkill(int unitId) {
		int count = 0;
		// The player can receive skills 1-16, units any skill in skillNames; the result is a
		// random skill that findFreeSlot accepts.
		int maxSkillId = (unitId == 0) ? 16 : this.skillNames.length;
		int[] available = new int[maxSkillId];
		for (int i = 1; i <= maxSkillId; i++) {
			if (findFreeSlot(unitId, i) >= 0) {
				available[count] = i;
				count++;
			}
		}
		return available[randomInt(count)];
	}

	/**
	 * Looks through the two garrison bytes of city cityId; if found it unposts the unit and clears
	 * the byte.
	 */
	private boolean removeFromGarrison(int cityId, int unitId) {
		// Only bits 8-15 and 0-7 are searched, so the commander in bits 16-23 is never removed and
		// gives false.
		for (int shift = 8; shift >= 0; shift -= 8) {
			int posted = (this.state.cities[cityId - 1][0] >> shift) & 0xFF;
			if (posted == unitId) {
				this.state.setUnitField(unitId, 6, 0);
				// Clears just that byte: for shift 8 the mask keeps every bit but 8-15.
				this.state.cities[cityId - 1][0] &= ~(255 << shift);
				return true;
			}
		}
		return false;
	}

	/**
	 * Raises the level of a slot that holds a skill, or fills an empty one with a random skill at
	 * level 0, announces it, and returns the packed level << 8 | skill: 0x0203 becomes 0x0303.
	 */
	private int assignSkill(int unitId, int currentValue) {
		int skillId = currentValue & 0xFF;
		int level = (currentValue >> 8) & 0xFF;
		if (skillId != 0) {
			level++;
		} else {
			skillId = pickRandomSkill(unitId);
			level = 0;
		}
		String[] dialogArgs = { this.unitNames[unitId], this.skillNames[skillId - 1][0] };
		this.display.showDialog(WarCanvas.formatMessage(this.texts[13], dialogArgs), WarCanvas.BUTTON_ANY, 0);
		return (level << 8) | skillId;
	}

	/**
	 * Blocking editor for a city: row 0 moves store in steps of 1000 between the city and reserve,
	 * rows 1-3 cycle the commander and the two garrison slots through player units that have no
	 * post. Cancel returns to the idle map.
	 */
	private void editCity(int cityIdx) {
		this.menuRow = 0;
		this.mode = 4;
		this.editedCity = cityIdx;
		this.display.repaintScreen();
		while (true) {
			this.display.sleepMs(50);
			int key = this.display.pollKey();
			if (key == 0) {
				continue;
			}
			if (this.display.isCancelKey(key)) {
				this.mode = 0;
				setRedraw(true, true);
				this.display.repaintScreen();
				return;
			}
			this.menuRow = this.display.wrapIndexVertical(this.menuRow, 4, key);
			switch (this.menuRow) {
			case 0:
				if (key == WarCanvas.KEY_LEFT) {
					// Taking needs a store above 1000; giving needs reserve above 1000 and a store
					// under 120000, so the store can end up to 120999.
					if (this.state.cities[cityIdx][2] > 1000) {
						this.state.cities[cityIdx][2] -= 1000;
						this.reserve += 1000;
					}
				} else if (key == WarCanvas.KEY_RIGHT && this.reserve > 1000 && this.state.cities[cityIdx][2] < 120000) {
					this.reserve -= 1000;
					this.state.cities[cityIdx][2] += 1000;
				}
				break;
			case 1:
			case 2:
			case 3:
				int delta = 0;
				if (key == WarCanvas.KEY_RIGHT) {
					delta = 1;
				} else if (key == WarCanvas.KEY_LEFT) {
					delta = -1;
				} else
					break;
				// Rows 1, 2 and 3 edit bits 16-23, 8-15 and 0-7 of entry 0.
				int current = (this.state.cities[cityIdx][0] >> ((3 - this.menuRow) * 8)) & 0xFF;
				int chosen = current;
				while (true) {
					// The candidate id steps through 0 to units.length with wrap-around; Java's %
					// keeps the sign, so stepping down from 0 gives -1, which becomes the last id.
					// Id 0, meaning empty, ends the search on garrison rows but is skipped for the
					// commander. Returning to the current id stops the loop and leaves the slot as
					// it was.
					chosen = (chosen + delta) % (this.state.units.length + 1);
					if (chosen == current)
						break;
					if (chosen == 0) {
						if (this.menuRow != 1)
							break;
						if (delta < 0) {
							chosen = this.state.units.length;
						} else {
							chosen = 1;
						}
					} else if (chosen < 0) {
						chosen = this.state.units.length;
					}
					if (this.state.getUnitField(chosen, 5) == 9 && this.state.getUnitField(chosen, 6) == 0) {
						break;
					}
				}
				// The old unit loses its post and the new one is posted to the 1-based city id
				// before the byte is replaced.
				if (current > 0) {
					this.state.setUnitField(current, 6, 0);
				}
				if (chosen > 0) {
					this.state.setUnitField(chosen, 6, cityIdx + 1);
				}
				this.state.cities[cityIdx][0] &= ~(255 << ((3 - this.menuRow) * 8));
				this.state.cities[cityIdx][0] |= (chosen << ((3 - this.menuRow) * 8));
				break;
			default:
				break;
			}
			this.display.repaintScreen();
		}
	}

	/**
	 * Sums over the cities of one owner: field 0 counts them, 1 sums the store, 2 the population,
	 * and 3 the income, 120 plus population times the level in entry 3's low byte over 4000.
	 * Population 800000 at level 5 gives 1120.
	 */
	private int sumStat(int ownerId, int field) {
		int sum = 0;
		for (int i = 0; i < this.state.cities.length; i++) {
			if (this.state.cities[i][0] >> 24 != ownerId) {
				continue;
			}
			switch (field) {
			case 0:
				sum++;
				break;
			case 1:
				sum += this.state.cities[i][2];
				break;
			case 2:
				sum += this.state.cities[i][1];
				break;
			case 3:
				sum += 120 + (this.state.cities[i][1] * (this.state.cities[i][3] & 0xFF)) / 4000;
				break;
			default:
				break;
			}
		}
		return sum;
	}

	/**
	 * Runs the event of the token's cell. On a city it depends on the owner: owner 1, the player
	 * (owner 9), or any other faction; off a city the four neighbours decide between a village, a
	 * school and a work offer.
	 */
	private void doAction() {
		int cityId = this.state.findTargetCity(this.cursorX, this.cursorY, false);
		if (cityId >= 0) {
			int owner = this.state.cities[cityId][0] >> 24;
			int commander = (this.state.cities[cityId][0] >> 16) & 0xFF;
			int garrison1 = (this.state.cities[cityId][0] >> 8) & 0xFF;
			int garrison2 = this.state.cities[cityId][0] & 0xFF;
			// The prompt names owner, city, commander with garrison, and store, and is reused by
			// the menus below.
			String[] args = { this.texts[30].substring(owner - 1, owner),
					this.texts[31].substring(cityId * 2, cityId * 2 + 2), this.unitNames[commander],
					this.display.formatCount(this.state.cities[cityId][2]) };
			if (garrison1 > 0) {
				args[2] = args[2] + "," + this.unitNames[garrison1];
			}
			if (garrison2 > 0) {
				args[2] = args[2] + "," + this.unitNames[garrison2];
			}
			String prompt = WarCanvas.formatMessage(this.texts[18], args);
			// Owner 1 cities: once the player holds all but one city, an average field 4 above 85
			// hands it over, otherwise a battle with up to three units follows and the editor
			// opens when runBattle returns true. Short of that, with at least 10000 gold and
			// findPeerage above the current peerage, a promotion is offered for 10000 gold.
			if (owner == 1) {
				int totalCities = sumStat(9, 0);
				int playerUnits = this.state.countUnits(null, 9, false, 0);
				if (totalCities >= this.state.cities.length - 1) {
					int[] playerList = new int[playerUnits];
					this.state.countUnits(playerList, 9, false, 0);
					int virtue = this.state.sumStat(playerList, 4) / playerUnits;
					if (virtue > 85) {
						this.display.showDialog(this.texts[59], WarCanvas.BUTTON_ANY, 0);
						this.display.showDialog(this.texts[60], WarCanvas.BUTTON_ANY, 0);
						this.state.setCityOwner(cityId + 1, 9);
					} else {
						this.display.showDialog(this.texts[61], WarCanvas.BUTTON_ANY, 0);
						this.display.showDialog(this.texts[62], WarCanvas.BUTTON_ANY, 0);
						int[] picked = new int[] { 0, 0, 0 };
						int selected = selectUnits(true, picked, 3, false);
						this.reserve = this.state.createArmy(0, 0, this.reserve, selected, picked);
						this.state.initArmyGroup(cityId + 1, 1, 0);
						if (this.state.runBattle(0)) {
							editCity(cityId);
						}
					}
				} else if (this.gold < 10000) {
					this.display.showDialog(this.texts[65], WarCanvas.BUTTON_ANY, 0);
				} else {
					int level = findPeerage();
					if (level <= this.peerage) {
						this.display.showDialog(this.texts[64], WarCanvas.BUTTON_ANY, 0);
					} else if (this.display.showDialog(this.texts[63], WarCanvas.BUTTON_RIGHT | WarCanvas.BUTTON_LEFT, 0) == WarCanvas.BUTTON_LEFT) {
						this.gold -= 10000;
						this.peerage = level;
						String[] peerageArgs = { this.peerageNames[level] };
						this.display.showDialog(WarCanvas.formatMessage(this.texts[66], peerageArgs), WarCanvas.BUTTON_ANY, 0);
					}
				}
			} else if (owner != 9) {
				// The allied faction gives money instead of demanding a toll.
				int ally = alliance & 0xFF;
				if (ally == owner) {
					this.display.showDialog(WarCanvas.formatMessage(this.texts[26], args), WarCanvas.BUTTON_ANY, 32);
					this.gold = this.display.clamp(this.gold, 100 + randomInt(600), 0, 99999999);
					this.reserve = this.display.clamp(this.reserve, 120 + randomInt(800), 0, 800000);
					return;
				}
				// The toll menu cannot be cancelled and repeats until an option completes; backing
				// out of a unit pick returns to it.
				boolean looping = true;
				while (looping) {
					int tollFactor = (this.state.cities[cityId][3] & 0xFF) * this.state.cityDefense(cityId);
					int readyUnits = this.state.countUnits(null, 9, true, 20);
					// Toll = 160 + population / 1000 * f / 1000 + store / 100 * f / 1000 with f
					// the city level times its defence: population 500000, store 20000, level 4
					// and defence 50 give f 200 and a toll of 300. A duel costs 500 + reserve / 10
					// and a battle the whole reserve; both need reserve of 4000 and one or two
					// units counted at threshold 20.
					int[] prices = new int[] { 160 + this.state.cities[cityId][1] / 1000 * tollFactor / 1000
							+ this.state.cities[cityId][2] / 100 * tollFactor / 1000, 500 + this.reserve / 10,
							this.reserve };
					boolean[] enabled = new boolean[] { true, this.reserve >= 4000 && readyUnits > 0,
							this.reserve >= 4000 && readyUnits > 1 };
					String[] promptArgs = { this.texts[19].substring(0, 2) + "(" + prices[0]
							+ this.texts[0].substring(16, 17) + ")",
							this.texts[19].substring(2, 4) + "(" + prices[1] + this.texts[0].substring(19, 20) + ")",
							this.texts[19].substring(4, 6) + "(" + prices[2] + this.texts[0].substring(19, 20) + ")" };
					switch (runListMenu(prompt, promptArgs, this.texts[0].substring(6, 8), false, enabled)) {
					case 0:
						looping = false;
						this.state.updateCity(cityId, 20, false, true);
						this.gold -= prices[0];
						if (this.gold < 0) {
							// A toll beyond gold takes one to two times the shortfall from
							// reserve, capped at what reserve holds.
							int shortfall = -this.gold;
							this.gold = 0;
							int extra = shortfall + randomInt(shortfall);
							if (extra > this.reserve) {
								extra = this.reserve;
							}
							this.reserve -= extra;
							String[] shortfallArgs = { "" + extra };
							this.display.showDialog(WarCanvas.formatMessage(this.texts[23], shortfallArgs), WarCanvas.BUTTON_ANY, 0);
						}
						break;
					case 1: {
						int soldier = selectUnits(true, null, 1, true);
						if (soldier > 0) {
							this.reserve -= prices[1];
							int[] member = new int[] { soldier };
							this.state.createArmy(0, 0, prices[1], 1, member);
							// The duel's army strength is set to its price after createArmy.
							this.state.armies[0][1] = prices[1];
							this.state.armies[0][15] = prices[1];
							this.state.initArmyGroup(cityId + 1, 1, prices[1]);
							this.state.runBattle(1);
							looping = false;
						}
						break;
					}
					case 2: {
						int[] picked = new int[] { 0, 0, 0 };
						int soldier = selectUnits(true, picked, 3, true);
						if (soldier > 0) {
							if (soldier < 3) {
								String[] soldierArgs = { "" + soldier };
								if (this.display.showDialog(WarCanvas.formatMessage(this.texts[33], soldierArgs),
										WarCanvas.BUTTON_RIGHT | WarCanvas.BUTTON_LEFT, 0) != WarCanvas.BUTTON_LEFT) {
									break;
								}
							}
							this.reserve = this.state.createArmy(0, 0, this.reserve, soldier, picked);
							this.state.initArmyGroup(cityId + 1, 1, 0);
							if (this.state.runBattle(0)) {
								editCity(cityId);
							}
							looping = false;
						}
						break;
					}
					default:
						break;
					}
				}
			} else {
				// Own city: investing costs 100 + population / 100 gold; taxing yields 200 plus
				// one to two hundredths of the population, and a levy 300 plus one to two
				// sixtieths of it to reserve. Each costs 10 energy; population 300000 makes
				// investing cost 3100.
				int[] costs = new int[] { 100 + this.state.cities[cityId][1] / 100,
						200 + this.state.cities[cityId][1] / 100 + randomInt(this.state.cities[cityId][1] / 100),
						300 + this.state.cities[cityId][1] / 60 + randomInt(this.state.cities[cityId][1] / 60) };
				String[] actions = new String[] {
						this.texts[19].substring(6, 8) + "(" + this.texts[0].substring(18, 19)
								+ costs[0] + this.texts[0].substring(16, 17) + ")",
						this.texts[19].substring(8, 10) + "(" + this.texts[0].substring(17, 18)
								+ costs[1] + this.texts[0].substring(16, 17) + ")",
						this.texts[19].substring(10, 12) + "(" + this.texts[0].substring(17, 18)
								+ costs[2] + this.texts[0].substring(19, 20) + ")",
						this.texts[19].substring(12, 17) };
				boolean[] enabled = new boolean[] { this.gold >= costs[0] && this.energy >= 10,
						costs[1] > 400 && this.energy >= 10, costs[2] > 800 && this.energy >= 10, true };
				int choice = runListMenu(prompt, actions, this.texts[0].substring(6, 8), true, enabled);
				String[] fmtArgs = new String[] { this.texts[31].substring(cityId * 2, cityId * 2 + 2) };
				switch (choice) {
				case 0:
					this.energy -= 10;
					this.gold -= costs[choice];
					this.state.updateCity(cityId, 100, false, false);
					this.display.showDialog(WarCanvas.formatMessage(this.texts[20], fmtArgs), WarCanvas.BUTTON_ANY, 0x24);
					break;
				case 1:
					this.energy -= 10;
					this.gold += costs[choice];
					// Taxing cuts population by twice the yield and a levy by eight times it,
					// never below 5000; readiness drops by 3 and 5.
					this.state.cities[cityId][1] = this.display.clamp(this.state.cities[cityId][1], -costs[choice] * 2,
							5000, this.state.cities[cityId][1]);
					this.state.updateReadiness(cityId, -3);
					this.display.showDialog(WarCanvas.formatMessage(this.texts[21], fmtArgs), WarCanvas.BUTTON_ANY, 0x24);
					break;
				case 2:
					this.energy -= 10;
					this.reserve += costs[choice];
					this.state.cities[cityId][1] = this.display.clamp(this.state.cities[cityId][1], -costs[choice] * 8,
							5000, this.state.cities[cityId][1]);
					this.state.updateReadiness(cityId, -5);
					this.display.showDialog(WarCanvas.formatMessage(this.texts[22], fmtArgs), WarCanvas.BUTTON_ANY, 0x24);
					break;
				case 3:
					editCity(cityId);
					break;
				default:
					break;
				}
			}
		} else {
			// Scores count neighbour kinds: objects 3-4 add to score 0, terrain 3 and up to score
			// 1, terrain 2 to score 2, objects 1-2 to score 3, object 8 to the village score and
			// object 9 to the school score. Neighbours outside the map are skipped.
			int[] scores = new int[] { 0, 0, 0, 0, 0, 0 };
			for (int i = 0; i < 4; i++) {
				int nearX = this.cursorX + this.state.directions[i][0];
				int nearY = this.cursorY + this.state.directions[i][1];
				if (this.state.isOutside(nearX, nearY)) {
					continue;
				}
				switch ((this.state.map[nearY][nearX] >> 8) & 0x7F) {
				case 1:
				case 2:
					scores[3]++;
					break;
				case 3:
				case 4:
					scores[0]++;
					break;
				case 8:
					scores[4]++;
					break;
				case 9:
					scores[5]++;
					break;
				default:
					break;
				}
				switch (this.state.map[nearY][nearX] & 0xFF) {
				case 0:
				case 1:
					break;
				case 2:
					scores[2]++;
					break;
				default:
					scores[1]++;
					break;
				}
			}
			// A neighbouring village takes priority over a school, and both over work.
			if (scores[4] > 0) {
				String[] actions = new String[] { this.texts[29].substring(22, 24),
						this.texts[29].substring(24, 27), this.texts[29].substring(27, 31),
						this.texts[29].substring(31, 33) };
				// Entry 3 is a donation of a third of gold; every entry needs that third above 10
				// and gold at least its price.
				this.villagePrices[3] = this.gold / 3;
				String[] promptArgs = new String[actions.length];
				boolean[] enabled = new boolean[actions.length];
				for (int i = 0; i < promptArgs.length; i++) {
					enabled[i] = this.gold >= this.villagePrices[i] && this.villagePrices[3] > 10;
					promptArgs[i] = actions[i] + "(" + this.villagePrices[i] + this.texts[0].substring(16, 17) + ")";
				}
				int choice = runListMenu(this.texts[4], promptArgs, this.texts[0].substring(14, 16), true, enabled);
				if (choice < 0) {
					return;
				}
				// One time in six the village refuses and no gold is spent.
				if (randomInt(6) == 1) {
					String[] fmtArgs = new String[] { actions[choice] };
					this.display.showDialog(WarCanvas.formatMessage(this.texts[10], fmtArgs), WarCanvas.BUTTON_ANY, 0);
				} else {
					this.gold -= this.villagePrices[choice];
					switch (choice) {
					case 0: {
						// Recruiting finds a unit with owner 0 with chance count / (count + 10);
						// otherwise a failure message is shown.
						int rookieCount = state.countUnits(null, 0, true, 0);
						int roll = randomInt(rookieCount + 10);
						if (roll >= rookieCount) {
							display.showDialog(texts[11], WarCanvas.BUTTON_ANY, 0);
							break;
						}
						int[] rookies = new int[rookieCount];
						state.countUnits(rookies, 0, true, 0);
						int received = rookies[roll];
						state.setUnitField(received, 5, 9);
						state.setUnitField(received, 6, 0);
						state.setUnitField(received, 7, 0);
						state.setUnitField(received, 12, 100);
						String[] fmtArgs = new String[] { unitNames[received] };
						display.showDialog(WarCanvas.formatMessage(texts[12], fmtArgs), WarCanvas.BUTTON_ANY, 0);
						break;
					}
					case 1: {
						// The learner is drawn from the player and the ready units: index 0 is the
						// player, who trains a random tactic slot, else a unit trains slot 8 or 9
						// at random.
						int readyCount = state.countUnits(null, 9, true, 0) + 1;
						int idx = randomInt(readyCount);
						if (idx == 0) {
							int targetSlot = randomInt(state.playerTactics.length);
							state.playerTactics[targetSlot] = assignSkill(0, state.playerTactics[targetSlot]);
							break;
						}
						int[] units = new int[readyCount - 1];
						state.countUnits(units, 9, true, 0);
						int target = units[idx - 1];
						int slot = randomInt(2) + 8;
						state.setUnitField(target, slot, assignSkill(target, state.getUnitField(target, slot)));
						break;
					}
					case 2: {
						energy = energyMax;
						int readyCount = state.countUnits(null, 9, true, 0);
						if (readyCount > 0) {
							int[] units = new int[readyCount];
							state.countUnits(units, 9, true, 0);
							for (int j = 0; j < readyCount; j++) {
								state.setUnitField(units[j], 11, 100);
							}
						}
						display.showDialog(texts[14], WarCanvas.BUTTON_ANY, 0);
						break;
					}
					case 3: {
						// The donation returns one to two times its value to reserve.
						int base = villagePrices[3];
						int extra = base + randomInt(base);
						reserve = display.clamp(reserve, extra, 0, 800000);
						String[] fmtArgs = new String[] { "" + villagePrices[3], "" + extra };
						display.showDialog(WarCanvas.formatMessage(texts[15], fmtArgs), WarCanvas.BUTTON_ANY, 0);
						break;
					}
					default:
						break;
					}
				}
			} else if (scores[5] > 0) {
				int readyCount = state.countUnits(null, 9, true, 0);
				if (readyCount <= 0) {
					display.showDialog(texts[9], WarCanvas.BUTTON_ANY, 0);
				} else {
					String[] actions = new String[] { texts[29].substring(6, 10), texts[29].substring(10, 14),
							texts[29].substring(14, 18), texts[29].substring(18, 22) };
					String[] promptArgs = new String[actions.length];
					boolean[] enabled = new boolean[actions.length];
					for (int i = 0; i < promptArgs.length; i++) {
						enabled[i] = this.gold >= this.schoolPrices[i];
						promptArgs[i] = actions[i] + "(" + this.schoolPrices[i] + this.texts[0].substring(16, 17) + ")";
					}
					int choice = runListMenu(this.texts[5], promptArgs, this.texts[0].substring(12, 14), true, enabled);
					if (choice >= 0) {
						this.gold -= this.schoolPrices[choice];
						int[] units = new int[readyCount];
						this.state.countUnits(units, 9, true, 0);
						int target = units[randomInt(readyCount)];
						// Training raises field choice of a random ready unit by 0-3, capped at
						// 255; a gain of 0 shows the failure message.
						int delta = randomInt(4);
						int current = this.state.getUnitField(target, choice);
						if (current + delta > 255) {
							delta = 255 - current;
						}
						this.state.setUnitField(target, choice, current + delta);
						String[] fmtArgs = new String[] { actions[choice], this.unitNames[target],
								this.texts[8].substring(choice * 2, choice * 2 + 2), "" + delta };
						if (delta <= 0) {
							display.showDialog(WarCanvas.formatMessage(texts[7], fmtArgs), WarCanvas.BUTTON_ANY, 0);
						} else {
							display.showDialog(WarCanvas.formatMessage(texts[6], fmtArgs), WarCanvas.BUTTON_ANY, 0);
						}
					}
				}
			} else {
				// Work offer: only the first kind with a neighbour is offered, using that row of
				// listTactics; price = 500 + score * average * f / 40 where f comes from reserve.
				// Reserve 10000 gives f = 1000, then 166 to 666; with average 10 and score 2 the
				// lowest price is 583.
				for (int i = 0; i < 4; i++) {
					if (scores[i] != 0) {
						int[][] tactics = new int[this.skillNames.length][4];
						state.listTactics(tactics, 0, 2);
						int rank = tactics[i][1];
						int terrainType = tactics[i][0];
						int energyCost = state.tacticCost(terrainType, rank);
						int avg = tactics[i][3] / tactics[i][2];
						int factor = (this.reserve + 40000) / 50;
						factor = (factor / 3 + randomInt(factor)) / 2;
						int earnings = scores[i] * (avg * factor) / 40;
						int price = 500 + earnings;
						String[] labels = new String[] { this.texts[8].substring(8 + i * 2, 10 + i * 2),
								this.texts[8].substring(16 + i * 2, 18 + i * 2), "" + energyCost, "" + price };
						// With too little energy only a notice is shown; accepting adds the price
						// to gold and practises the tactic.
						if (energyCost > this.energy) {
							this.display.showDialog(WarCanvas.formatMessage(this.texts[16], labels), WarCanvas.BUTTON_ANY, 32);
						} else {
							int answer = this.display.showDialog(WarCanvas.formatMessage(this.texts[17], labels),
									WarCanvas.BUTTON_RIGHT | WarCanvas.BUTTON_LEFT, 0);
							if (answer == WarCanvas.BUTTON_LEFT) {
								this.gold = this.display.clamp(this.gold, price, 0, 99999999);
								practiseTactic(terrainType, rank, 2, false);
							}
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Reads the data resource as a stream: first the save-state block through loadState, which
	 * resets the game to its start, then on the first call only the text and number tables in this
	 * fixed order, which must match the resource. Any exception stops the load and is not
	 * reported.
	 */
	private void loadResources() {
		InputStream is = this.getClass().getResourceAsStream("/data.png");
		DataInputStream dis = new DataInputStream(is);
		try {
			loadState(dis, true);
			if (this.mapImage == null) {
				this.mapImage = Image.createImage("/map.png");
				this.objectsImage = Image.createImage("/objs.png");
			}
			if (this.texts == null) {
				this.introLines = this.display.readStrings(dis);
				this.texts = this.display.readStrings(dis);
				this.peerageNames = this.display.readStrings(dis);
				this.levelCaps = this.display.readInts(dis);
				this.rankLabels = this.display.readStringTable(dis);
				this.schoolPrices = this.display.readInts(dis);
				this.villagePrices = this.display.readInts(dis);
				this.tileAttrs = this.display.readIntTable(dis);
				this.state.map = this.display.readIntTable(dis);
				this.battleLayout = this.display.readIntTable(dis);
				this.barColors = this.display.readInts(dis);
				this.tileFrames = this.display.readIntTable(dis);
				this.state.armies = this.display.readIntTable(dis);
				this.skillNames = this.display.readStringTable(dis);
				this.state.tacticCosts = this.display.readInts(dis);
				this.rankStats = this.display.readIntTable(dis);
				this.unitNames = this.display.readStrings(dis);
			}
			dis.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Spends energy for the tactic and lets the player and free units learn it; rewardAll adds an
	 * experience gain for every free unit.
	 */
	private void practiseTactic(int tacticType, int rank, int experience, boolean rewardAll) {
		// Energy falls by the tactic's cost, not below 0. The player's tactic slots are trained
		// until one sets changedFlags[0], naming the player once; each free unit, owned by the
		// player and unposted, trains slots 8 and 9 and, when a slot changes, pays the cost in
		// stamina and gains experience. Learners are named together in one dialog.
		String msg = "";
		int cost = this.state.tacticCost(tacticType, rank);
		this.energy = this.display.clamp(this.energy, -cost, 0, this.energyMax);
		boolean[] changedFlags = new boolean[] { false, false };
		for (int i = 0; i < this.state.playerTactics.length; i++) {
			this.state.playerTactics[i] = this.state.trainTactic(this.state.playerTactics[i], tacticType, 1, changedFlags);
			if (changedFlags[0]) {
				msg = this.unitNames[0];
				break;
			}
		}
		for (int i = 1; i <= this.state.units.length; i++) {
			if (this.state.getUnitField(i, 6) == 0 && this.state.getUnitField(i, 5) == 9) {
				for (int s = 8; s <= 9; s++) {
					int raw = this.state.trainTactic(this.state.getUnitField(i, s), tacticType, 1, changedFlags);
					if (changedFlags[0]) {
						if (msg.length() > 0) {
							msg = msg + ',';
						}
						msg += this.unitNames[i];
					}
					if (changedFlags[1]) {
						this.state.setUnitField(i, s, raw);
						this.state.setUnitField(i, 11, this.display.clamp(this.state.getUnitField(i, 11), -cost, 0, 100));
						this.state.addExperience(i, experience);
					}
				}
				if (rewardAll) {
					this.state.addExperience(i, 1 + experience / 3);
				}
			}
		}
		if (msg.length() > 0) {
			String[] params = new String[] { msg, this.skillNames[tacticType - 1][0] };
			this.display.showDialog(WarCanvas.formatMessage(this.texts[1], params), WarCanvas.BUTTON_ANY, 0x24);
		}
	}
}
