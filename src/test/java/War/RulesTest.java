/*
 * Checks, on the data of a newly started game, the rules under the game's jobs: save and load,
 * level and cost tables, tactic training, city growth and attrition, movement, tactic permissions,
 * garrisons, armies, menus and the canvas's text and number formatting. Fields with no public path
 * are reached by name through set, get and call, and whole interactions are driven with key
 * presses and dialog answers.
 */
package War;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/** The rules the jobs rest on, on a new game's data. */
public class RulesTest extends GameTest {

	/**
	 * JUnit calls this before every test, so each test starts from newGame's data.
	 */
	@Before
	public void begin() {
		newGame();
	}

	@Test
	public void saveAndLoadRoundTripEveryField() throws Exception {
		// 3 sits from bit 8 and 5 in the low byte, giving 773.
		game.alliance = 3 << 8 | 5;
		game.peerage = 2;
		game.tick = 77;
		game.maxTroops = 555;
		set(game, "showBadges", false);
		game.energy = 12;
		game.energyMax = 34;
		game.gold = 5678;
		game.reserve = 910;
		ai.units[3][4] = 999;
		ai.cities[2][1] = 4242;
		set(game, "twoDice", true);
		game.cursorX = 13;
		game.cursorY = 7;
		game.facing = 3;
		ai.playerTactics = new int[] {1, 2 | 1 << 8, 3};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		game.saveState(new DataOutputStream(bytes));
		// Keeps the saved tables and drops the live ones, so the array checks below pass only if
		// loadState rebuilds them from the stream.
		int[][] units = ai.units;
		int[][] cities = ai.cities;
		ai.units = null;
		ai.cities = null;
		// Each field set above is zeroed and both booleans flipped, so every value asserted
		// afterwards must come back from the saved bytes.
		game.alliance = game.peerage = game.tick = game.maxTroops = game.energy = game.energyMax = game.gold = game.reserve = 0;
		game.cursorX = game.cursorY = game.facing = 0;
		set(game, "showBadges", true);
		set(game, "twoDice", false);
		game.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
		assertArrayEquals(new int[] {3 << 8 | 5, 2, 77, 555, 12, 34, 5678, 910, 13, 7, 3}, new int[] {game.alliance,
				game.peerage, game.tick, game.maxTroops, game.energy, game.energyMax, game.gold, game.reserve,
				game.cursorX, game.cursorY, game.facing});
		assertFalse((Boolean) get(game, "showBadges"));
		assertTrue((Boolean) get(game, "twoDice"));
		assertArrayEquals(units, ai.units);
		assertArrayEquals(cities, ai.cities);
		assertArrayEquals(new int[] {1, 2 | 1 << 8, 3}, ai.playerTactics);
	}

	@Test
	public void levelsFollowTheThresholdsUpToTheLastRank() {
		// Each level starts at its threshold: 100 gives 1, 200 gives 2, 300 gives 3, 500 gives 4,
		// up to 5500 for 9, the last, which even 1000000 does not pass.
		int[] values = {0, 99, 100, 199, 200, 300, 499, 500, 800, 1300, 2100, 3400, 5500, 1000000};
		int[] levels = {0, 0, 1, 1, 2, 3, 3, 4, 5, 6, 7, 8, 9, 9};
		for (int i = 0; i < values.length; i++) {
			assertEquals("value " + values[i], levels[i], ai.levelForValue(values[i]));
		}
	}

	@Test
	public void costsGrowByShrinkingStepsOfAtLeastOne() {
		// Levels 0 and 1 cost 100, then the rises shrink: 60 to level 2, 66 over the next two
		// levels, 44 over the eight after.
		assertEquals(100, ai.costForLevel(0));
		assertEquals(100, ai.costForLevel(1));
		assertEquals(160, ai.costForLevel(2));
		assertEquals(226, ai.costForLevel(4));
		assertEquals(270, ai.costForLevel(12));
	}

	@Test
	public void trainingAddsPointsAndLevelsUp() {
		boolean[] flags = new boolean[2];
		// Trained with 4, tactic 3 << 8 | 5 comes back unchanged and neither flag is raised.
		assertEquals(3 << 8 | 5, ai.trainTactic(3 << 8 | 5, 4, 1, flags));
		assertFalse(flags[0] || flags[1]);
		// Points sit from bit 16: 2 becomes 3 and only flags[1] is raised.
		assertEquals(5 | 3 << 16, ai.trainTactic(5 | 2 << 16, 5, 1, flags));
		assertTrue(flags[1] && !flags[0]);
		// From 4 points one more clears them and lifts bits 8 to 15 from 0 to 1, raising flags[0].
		assertEquals(5 | 1 << 8, ai.trainTactic(5 | 4 << 16, 5, 1, flags));
		assertTrue(flags[0]);
		// At level 98 the points still grow, 10000 to 10001, but the level stays.
		assertEquals(5 | 98 << 8 | 10001 << 16, ai.trainTactic(5 | 98 << 8 | 10000 << 16, 5, 1, flags));
		assertFalse(flags[0]);
	}

	@Test
	public void cityGrowsWithinItsCaps() {
		// 蓟城: level 3, defended by 100 + 70 + 55
		ai.updateCity(4, 50, false, true);
		// Index 1 is grown to 150849, index 2 to 18233, and the bytes above the level byte in
		// index 3 become 71 and 61 while the level stays 3.
		assertEquals(150849, ai.cities[4][1]);
		assertEquals(18233, ai.cities[4][2]);
		assertEquals(3 | 71 << 8 | 61 << 16, ai.cities[4][3]);
		ai.updateCity(4, 0, true, false);
		assertEquals(4, ai.cities[4][3] & 0xFF);
		// Level 9 and a population 100 below a million set up the caps.
		ai.cities[4][3] = ai.cities[4][3] & ~0xFF | 9;
		ai.cities[4][1] = 999900;
		ai.updateCity(4, 50, true, true);
		assertEquals(9, ai.cities[4][3] & 0xFF);
		assertEquals(1000000, ai.cities[4][1]);
		// the capital, level 10: the higher population cap, the lower troop cap
		ai.cities[0][2] = 119990;
		ai.updateCity(0, 50, false, true);
		assertTrue(ai.cities[0][1] > 1200000);
		assertEquals(120000, ai.cities[0][2]);
	}

	@Test
	public void attritionIsDampedByDefenceAndFloored() {
		// Attrition 450 cuts population to 134000 and troops to 17491 and wears the two bytes
		// above the level to 66 and 59.
		ai.applyAttrition(4, 450);
		assertEquals(134000, ai.cities[4][1]);
		assertEquals(17491, ai.cities[4][2]);
		assertEquals(3 | 66 << 8 | 59 << 16, ai.cities[4][3]);
		// From 5500 the same loss stops at the floor of 5000.
		ai.cities[4][1] = 5500;
		ai.applyAttrition(4, 450);
		assertEquals(5000, ai.cities[4][1]);
	}

	@Test
	public void strengthIsTheGarrisonsTroopsUpToTheCitys() {
		assertEquals(12000 + 5000, ai.cityStrength(5));
		// With row 4's troops at 9000 the result falls from 17000 to 9000.
		ai.cities[4][2] = 9000;
		assertEquals(9000, ai.cityStrength(5));
	}

	@Test
	public void onlyRoadIsWalkedAndCitiesAreReachedBesideIt() {
		assertTrue(ai.canStep(4, 2, 2));
		assertFalse(ai.canStep(4, 2, 3));	// grass
		assertFalse(ai.canStep(12, 2, 3));	// a mine
		assertFalse(ai.canStep(0, 0, 0));	// off the map
		// From (2, 5) city 1 is found; the capital two cells along counts from (6, 2) only when
		// the last argument is false, and with true it needs (7, 2).
		assertEquals(1, ai.findTargetCity(2, 5, false));
		assertEquals(-1, ai.findTargetCity(2, 4, false));	// two cells from a small city
		assertEquals(0, ai.findTargetCity(6, 2, false));	// two cells along the capital
		assertEquals(-1, ai.findTargetCity(6, 2, true));
		assertEquals(0, ai.findTargetCity(7, 2, true));
	}

	@Test
	public void tacticsNeedEnergyAndTheRightCity() {
		// Tactic 10 needs at least 20 energy: 19 fails, 20 passes.
		assertFalse(ai.canUseTactic(10, 1, -1, 19));
		assertTrue(ai.canUseTactic(10, 1, -1, 20));
		assertTrue(ai.canUseTactic(8, 1, 1, 99));	// an enemy city
		assertFalse(ai.canUseTactic(8, 1, 0, 99));	// the capital
		assertFalse(ai.canUseTactic(8, 1, -1, 99));
		assertFalse(ai.canUseTactic(11, 1, 1, 99));
		// With this alliance city 1 counts as an ally's and tactic 8 is refused.
		game.alliance = 4 << 8 | 2;
		assertFalse(ai.canUseTactic(8, 1, 1, 99));	// an ally's city
		assertFalse(ai.canUseTactic(16, 1, -1, 99));
		ai.cities[1][0] = 9 << 24;
		assertTrue(ai.canUseTactic(11, 1, 1, 99));
		// Tactic 14 needs 100 * 50 = 5000 gold: 4999 fails, 5000 passes.
		game.gold = 100 * 50 - 1;
		assertFalse(ai.canUseTactic(14, 1, -1, 99));
		game.gold++;
		assertTrue(ai.canUseTactic(14, 1, -1, 99));
	}

	@Test
	public void bestUnitBreaksTiesOnlyByStrength() {
		// Field 0 at 99 does not win unit 7 the pick while field 11 is 30; raising field 11 to 90
		// does.
		ai.setUnitField(7, 0, 99);
		ai.setUnitField(7, 11, 30);
		assertEquals(6, ai.pickBestUnit(2, 11));
		ai.setUnitField(7, 11, 90);
		assertEquals(7, ai.pickBestUnit(2, 11));
	}

	@Test
	public void rankRisesWithExperienceWhateverTheClass() {
		// Experience 1500 in field 10 sets the low nibble of field 7 to 6, and field 12 moves from
		// 50 to 100.
		ai.setUnitField(6, 10, 1500);
		ai.setUnitField(6, 12, 50);
		ai.updateUnitRank(6);
		assertEquals(6, unit(6, 7) & 0xF);
		assertEquals(100, unit(6, 12));
	}

	@Test
	public void removingAGeneralFindsOnlyWholeGarrisonBytes() {
		// Bytes from the top are 2, 18, 1 and 32; asking for 18 finds nothing and leaves the word
		// as it was, while 32 clears only the low byte.
		ai.cities[1][0] = 2 << 24 | 18 << 16 | 1 << 8 | 32;
		assertFalse((Boolean) call(game, "removeFromGarrison", 2, 18));
		assertEquals(2 << 24 | 18 << 16 | 1 << 8 | 32, ai.cities[1][0]);
		assertTrue((Boolean) call(game, "removeFromGarrison", 2, 32));
		assertEquals(2 << 24 | 18 << 16 | 1 << 8, ai.cities[1][0]);
	}

	@Test
	public void armyPoolsTheLevelsOfASharedBattleTactic() {
		// Tactic 17 at level 2 in bits 8 and up; pooled with unit 1 the army's copy reaches level
		// 4, it takes 4000 troops and 96000 remain.
		ai.setUnitField(2, 9, 17 | 2 << 8);
		assertEquals(100000 - 4000, ai.createArmy(0, 0, 100000, 2, new int[] {1, 2}));
		assertEquals(4000, ai.armies[0][1]);
		assertEquals(1, ai.armies[0][8]);
		assertEquals(17 | 4 << 8, ai.armies[0][9]);
	}

	@Test
	public void repelledAttackLeavesTheCityAndSendsTroopsHome() {
		// After the repelled attack the reserve holds army 0's troops, and city 1 gets army 1's
		// added to 30000 - 17000.
		game.reserve = 4000;
		attackWithBoth();
		finish();
		assertEquals(2, owner(2));
		assertEquals(ai.armies[0][1], game.reserve);
		assertEquals(30000 - 17000 + ai.armies[1][1], ai.cities[1][2]);
	}

	@Test
	public void detailsAndRewardWorkOnAPickedGeneral() {
		walkOnto(2, 5);
		choose(2);
		rows();
		press(FIRE);
		press('5');
		assertTrue(ok().startsWith("名:皮皮"));
		press('1');
		// The reward costs 100 gold.
		assertEquals("花100金奖赏皮皮吗？", answer(SOFT_RIGHT));
		press(SOFT_RIGHT);
		answer(SOFT_RIGHT);	// not with one general
		choose(0);
		idle();
	}

	@Test
	public void villageOffersWhatThePurseAffords() {
		game.gold = 400;
		walkOnto(2, 10);
		rows();
		// With 400 gold only the second of four entries is disabled; backing out spends nothing.
		assertArrayEquals(new boolean[] {true, false, true, true}, (boolean[]) get(game, "menuEnabled"));
		press(SOFT_RIGHT);
		idle();
		assertEquals(400, game.gold);
	}

	@Test
	public void incitedStateIsNeverTheCitysOwn() {
		ai.setUnitField(42, 5, 9);	// 邹谷, who knows 驱虎计
		ai.setUnitField(42, 3, 250);
		game.energy = 60;
		game.cursorX = 2;
		game.cursorY = 5;
		// Fixes the dice so the tactic's outcome is the same on every run.
		dice.value = 21000;
		press(SOFT_RIGHT);
		assertEquals("驱虎计", rows()[2]);
		choose(2);
		finish();
		assertTrue(allDialogs(), saw("国中计，出兵攻打咸阳"));
		assertFalse(allDialogs(), saw("秦国中计"));
	}

	@Test
	public void terrainIsLeftOutUnderCitiesAndVillagesMirroredOrNot() {
		// Terrain code from bit 8 with 0x80 as the mirror flag; only the plain cell 0 is drawn,
		// codes 5 and 8 stay blank mirrored or not.
		int[] cells = {0, 5 << 8 | 1 << 24, (5 | 0x80) << 8 | 1 << 24, 8 << 8, (8 | 0x80) << 8};
		boolean[] drawn = {true, false, false, false, false};
		for (int i = 0; i < cells.length; i++) {
			Image im = Image.createImage(WarCanvas.SCREEN_WIDTH, WarCanvas.SCREEN_HEIGHT);
			Graphics g = im.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, im.getWidth(), im.getHeight());
			call(game, "drawTerrain", g, DirectUtils.getDirectGraphics(g), 0, 0, new int[][] {{cells[i]}});
			int[] pixel = new int[1];
			// Samples one pixel at (22, 10) on a black image; anything not black means terrain was
			// drawn.
			im.getRGB(pixel, 0, 1, 22, 10, 1, 1);
			assertEquals("cell " + Integer.toHexString(cells[i]), drawn[i], (pixel[0] & 0xFFFFFF) != 0);
		}
	}

	@Test
	public void messagesTakeTheirParameters() {
		// %n takes parameter n, %% gives one %, and a null or absent parameter prints nothing, as
		// %1 and %7 show.
		assertEquals("甲和乙", WarCanvas.formatMessage("%0和%1", new String[] {"甲", "乙"}));
		assertEquals("100%", WarCanvas.formatMessage("100%%", new String[0]));
		assertEquals("甲,", WarCanvas.formatMessage("%0,%1%7", new String[] {"甲", null}));
	}

	@Test
	public void countsRoundToThousandsInTenThousands() {
		// Under 10000 the count is plain; above it is shown in 万 rounded to one decimal, 12650 to
		// 1.3, with a zero decimal dropped, as 10400 to 1 and 19960 to 2.
		assertEquals("9999", canvas.formatCount(9999));
		assertEquals("1.3万", canvas.formatCount(12650));
		assertEquals("1万", canvas.formatCount(10400));
		assertEquals("2万", canvas.formatCount(19960));
		assertEquals("15万", canvas.formatCount(150000));
	}

	@Test
	public void numbersArePaddedOrZeroFilled() {
		// Width 5 pads with spaces or zeros; width 0 leaves the digits as they are, 0 included.
		assertEquals("   42", canvas.formatNumber(42, 5, false));
		assertEquals("00042", canvas.formatNumber(42, 5, true));
		assertEquals("1234", canvas.formatNumber(1234, 0, false));
		assertEquals("0", canvas.formatNumber(0, 0, false));
	}

	@Test
	public void linesWrapToTheScreen() {
		String text = "歪歪和皮皮乘坐时光机想返回现代，却误入了战国乱世。七国争雄，周天子困守洛阳。";
		// The joined lines, all but the last, give back the text, so the blank line from the
		// double break is dropped and 甲 comes last.
		String[] lines = canvas.wrapLines(text + "\n\n甲");
		assertTrue(lines.length > 2);
		assertEquals(text, String.join("", java.util.Arrays.copyOf(lines, lines.length - 1)));
		assertEquals("甲", lines[lines.length - 1]);
		assertEquals(0, (int) (Integer) get(canvas, "resultLines"));
	}

	@Test
	public void clampKeepsTheSumInBounds() {
		// Adds the first two and clamps into the range: 10 + 5 = 15, 10 - 50 stops at 0, 90 + 50
		// at 100.
		assertEquals(15, canvas.clamp(10, 5, 0, 100));
		assertEquals(0, canvas.clamp(10, -50, 0, 100));
		assertEquals(100, canvas.clamp(90, 50, 0, 100));
	}
}
