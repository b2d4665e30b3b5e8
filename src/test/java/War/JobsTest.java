/*
 * Plays the real game through the headless host, one job per test. Each test starts at the main
 * menu prepared by GameTest, and most call newGame. They then set game fields directly to reach a
 * case and press keys as a player would. Results are read back from game fields, unit fields and
 * the recorded dialog texts, so the expected numbers trace to the starting data MakeData writes.
 */
package War;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** One short test a job, played with keys through the MIDlet as the host runs it. */
public class JobsTest extends GameTest {

	@Test
	public void startShowsTheMainMenu() {
		assertArrayEquals(new String[] {"继续游戏", "新游戏", "帮助", "制作组", "退出"}, (String[]) get(canvas, "menuItems"));
	}

	@Test
	public void newGameShowsTheIntroThenTheMap() {
		newGame();
		// Three intro dialogs, one per INTRO line; the 56 generals are the UNITS rows, 35 owned at
		// the start and 21 free.
		assertEquals(3, dialogs.size());
		assertEquals(3000, game.gold);
		assertEquals(56, ai.units.length);
		assertEquals(6, unit(53, 8));
	}

	@Test
	public void continueWithoutASaveStartsANewGame() {
		// Without a save, the continue item starts a new game, so the first intro line appears.
		menu(0);
		waitFor("the game", () -> screen() == GAME);
		game = (GameScreen) get(canvas, "game");
		assertEquals("歪歪和皮皮乘坐时光机想返回现代，却误入了战国乱世。", ok());
		assertEquals(3000, game.gold);
	}

	@Test
	public void gameMenuSavesAndLoads() {
		newGame();
		game.gold = 1234;
		game.cursorX = 13;
		press(SOFT_LEFT);
		assertArrayEquals(new String[] {"载入游戏", "保存游戏", "帮助", "制作组", "结束游戏"}, (String[]) get(canvas, "menuItems"));
		// Item 1 saves; the gold is then changed, and loading through item 0 asks before
		// overwriting and brings back 1234 and cursor 13.
		menu(1);
		assertEquals("保存游戏成功", ok());
		game.gold = 5;
		press(SOFT_LEFT);
		menu(0);
		assertEquals("现有进度将被覆盖，你确认吗?", ok());
		assertEquals("还剩300天", ok());
		game = (GameScreen) get(canvas, "game");
		assertEquals(1234, game.gold);
		assertEquals(13, game.cursorX);
	}

	@Test
	public void endGameThenContinueTheSave() {
		newGame();
		game.gold = 4321;
		press(SOFT_LEFT);
		menu(4);
		// Answering fire saves before returning to the menu, which is why continue then finds gold
		// 4321.
		assertEquals("保存现在的进度吗?", answer(FIRE));
		waitFor("the main menu", () -> screen() == MENU);
		menu(0);
		assertEquals("还剩300天", ok());
		assertEquals(4321, ((GameScreen) get(canvas, "game")).gold);
	}

	@Test
	public void helpShowsTheFormAndComesBack() {
		menu(2);
		waitFor("the help form", () -> CatMID.getDisplay().getCurrent() instanceof Form);
		Form help = (Form) CatMID.getDisplay().getCurrent();
		assertEquals("帮助", help.getTitle());
		assertTrue((Boolean) get(canvas, "paused"));
		Command understood = (Command) ((java.util.Vector<?>) call(help, "getCommands")).elementAt(0);
		assertEquals("了解", understood.getLabel());
		((CommandListener) call(help, "getCommandListener")).commandAction(understood, help);
		waitFor("the canvas", () -> CatMID.getDisplay().getCurrent() == canvas && !(Boolean) get(canvas, "paused"));
		assertEquals(MENU, screen());
	}

	@Test
	public void creditsShowAndAKeyComesBack() {
		menu(3);
		waitFor("the credits", () -> screen() == 4);
		assertNotNull(get(canvas, "creditsLogo"));
		press(FIRE);
		waitFor("the main menu", () -> screen() == MENU);
	}

	@Test
	public void quitEndsTheMidlet() {
		menu(4);
		waitFor("the MIDlet to end", () -> CatMID.instance == null);
		assertTrue((Boolean) get(canvas, "quit"));
	}

	@Test
	public void walkFollowsTheRoad() {
		newGame();
		game.cursorX = 5;
		game.cursorY = 13;
		game.facing = 0;
		dice.value = 2;	// three steps, to the corner, where the road turns up
		press(DOWN);
		idle();
		assertEquals(2, game.cursorX);
		assertEquals(13, game.cursorY);
		assertEquals(1, game.facing);
		assertEquals(1, game.tick);
		assertEquals(47, game.energy);
	}

	@Test
	public void enemyCityTakesItsToll() {
		newGame();
		walkOnto(2, 5);
		// The names and 兵力3万 come from 咸阳's row: commander 6, 石坚, garrison 7, 邢远, and 30000
		// troops.
		assertArrayEquals(new String[] {"交钱(804金)", "单挑(1300兵)", "攻城(8000兵)"}, rows());
		assertEquals("秦国咸阳，守将石坚,邢远，兵力3万", String.join("", (String[]) get(game, "menuItems")));
		choose(0);
		idle();
		assertEquals(3000 - 804, game.gold);
	}

	@Test
	public void duelSendsTheSurvivorsHome() {
		newGame();
		walkOnto(2, 5);
		choose(1);
		choose(0);
		finish();
		assertTrue(saw("皮皮在咸阳斩敌"));
		assertTrue(saw("石坚")); // the city's fittest general answers
		// The reserve loses the 1300 sent to the duel and gets back what armies[0] still holds,
		// and 咸阳 stays with owner 2.
		assertEquals(8000 - 1300 + ai.armies[0][1], game.reserve);
		assertEquals(0, owner(2) - 2);
	}

	@Test
	public void attackTakesTheCity() {
		newGame();
		// Cutting 咸阳's troops to 100 lets the attack win.
		ai.cities[1][2] = 100;
		attackWithBoth();
		finish();
		assertTrue(saw("皮皮,阿福攻下了咸阳"));
		assertEquals(9, owner(2));
		// Units 1 and 2 become commander and garrison. Each leads 2000 troops at rank level 1
		// (RANK_STATS[1]), hence the 8000 - 4000 left in the reserve.
		assertEquals(9 << 24 | 1 << 16 | 2 << 8, ai.cities[1][0]);
		assertEquals(2, unit(1, 6));
		assertEquals(2, unit(2, 6));
		assertEquals(0, unit(6, 6));
		assertEquals(8000 - 4000, game.reserve);
	}

	@Test
	public void ownCityBuilds() {
		newGame();
		// Hands 咸阳 to the player with 皮皮 as commander and places him there, so the city offers its
		// own-city jobs.
		ai.cities[1][0] = 9 << 24 | 1 << 16;
		ai.setUnitField(1, 6, 2);
		game.gold = 10000;
		walkOnto(2, 5);
		assertEquals("建设(-3100金)", rows()[0]);
		assertEquals("调将与调兵", rows()[3]);
		choose(0);
		idle();
		assertTrue(saw("咸阳的建设有了进展"));
		assertEquals(10000 - 3100, game.gold);
		assertEquals(40 + 6 - 10, game.energy);
	}

	@Test
	public void capitalRaisesTheTitle() {
		newGame();
		// One gold short of the 10000 the capital asks.
		game.gold = 9999;
		walkOnto(7, 2);
		assertEquals("没有10000金，周天子不见歪歪", ok());
		idle();
		// Resetting the tick and raising field 10 of both generals to 1000 lets the second visit
		// reach the offer. It takes the peerage from 0 to 4, 君, for 10000 gold.
		game.tick = 0;
		game.gold = 20000;
		ai.setUnitField(1, 10, 1000);
		ai.setUnitField(2, 10, 1000);
		walkOnto(7, 2);
		assertEquals("花10000金请周天子提升爵位吗？", ok());
		assertEquals("歪歪被封为君", ok());
		idle();
		assertEquals(4, game.peerage);
		assertEquals(10000, game.gold);
	}

	@Test
	public void alliedCitySendsGifts() {
		newGame();
		// The low byte 2 names 秦; the count above it drops from 3 to 2 with the visit, which
		// brings 100 gold and 120 troops.
		game.alliance = 3 << 8 | 2;
		walkOnto(2, 5);
		idle();
		assertTrue(saw("秦国是盟友，咸阳的石坚,邢远送来了金钱和兵马"));
		assertEquals(3100, game.gold);
		assertEquals(8120, game.reserve);
		assertEquals(2 << 8 | 2, game.alliance);
	}

	@Test
	public void villageRecruitsAGeneral() {
		newGame();
		walkOnto(2, 10);
		assertArrayEquals(new String[] {"求贤(300金)", "学计谋(500金)", "休养生息(200金)", "募兵(1000金)"}, rows());
		// 鲁直, unit 36, is the first free general; joining sets his owner field 5 to 9 and his
		// loyalty field 12 from 50 to 100, for 300 gold.
		choose(0);
		assertEquals("鲁直愿意追随歪歪", ok());
		idle();
		assertEquals(2700, game.gold);
		assertEquals(9, unit(36, 5));
		assertEquals(100, unit(36, 12));
	}

	@Test
	public void schoolTrainsAGeneral() {
		newGame();
		walkOnto(2, 6);
		assertEquals("练习武艺(200金)", rows()[0]);
		dice.value = 3;	// the second general, three points
		choose(0);
		assertEquals("阿福在学堂练习武艺，武力提高了3", ok());
		idle();
		assertEquals(2800, game.gold);
		// 阿福's first stat goes from 60 to 63, and the lesson costs 200 gold.
		assertEquals(63, unit(2, 0));
	}

	@Test
	public void workBesideAMinePays() {
		newGame();
		// Stepping onto the road at (4, 2) puts the walker beside the mine '3' at (4, 1); the 10
		// asked is TACTIC_COSTS[0].
		walkOnto(4, 2);
		assertEquals("附近有矿山，花10体力采矿可得500金，要做吗？", ok());
		idle();
		assertEquals(3500, game.gold);
		assertEquals(40 + 6 - 10, game.energy);
		// Slot 0 keeps tactic 1 and gains 1 << 16.
		assertEquals(1 | 1 << 16, ai.playerTactics[0]);
	}

	@Test
	public void mapTacticMakesMoney() {
		newGame();
		press(SOFT_RIGHT);
		// These are 皮皮's slot 5 and 阿福's slot 10. 点金术 costs 20 (TACTIC_COSTS[9]), so energy falls
		// from 40 to 20.
		assertArrayEquals(new String[] {"缩地术", "点金术"}, rows());
		choose(1);
		assertEquals("歪歪得到275金和366兵", ok());
		idle();
		assertEquals(3275, game.gold);
		assertEquals(8366, game.reserve);
		assertEquals(20, game.energy);
	}

	@Test
	public void battleTacticBurnsTheEnemy() {
		newGame();
		attackWithBoth();
		waitFor("the battle", () -> game.mode == 5);
		press(FIRE);
		// The battle lists 皮皮's slot 17, 火计, and 阿福's slot 21, 单挑, both class 2 in TACTIC_COSTS.
		assertArrayEquals(new String[] {"火计", "单挑"}, rows());
		choose(0);
		finish();
		assertTrue(allDialogs(), saw("皮皮火烧敌军，敌兵损失"));
	}

	@Test
	public void generalsListDetailsRewardAppointAndDismiss() {
		newGame();
		press(UP);
		assertArrayEquals(new String[] {"皮皮", "阿福"}, rows());
		press('5');
		// 伍长 and 2000 troops follow from rank 0x01, level 1 in both RANKS and RANK_STATS.
		assertTrue(ok().startsWith("名:皮皮衔:伍长兵:2000经:150体:100忠:100武:70"));
		press('1');
		assertEquals("花100金奖赏皮皮吗？", ok());
		// The reward costs 100 gold, and loyalty already at 100 stays there.
		assertEquals(2900, game.gold);
		assertEquals(100, unit(1, 12));
		press(FIRE);
		assertArrayEquals(new String[] {"兵卒", "伍长"}, rows());
		choose(0);
		// Appointing 兵卒 sets rank field 7 to 0 and lowers loyalty by 4.
		assertEquals(0, unit(1, 7));
		assertEquals(96, unit(1, 12));
		press(DOWN);
		press('2');
		assertEquals("要驱逐阿福吗？", ok());
		assertEquals("阿福被驱逐了", ok());
		assertEquals(0, unit(2, 5));
		assertArrayEquals(new String[] {"皮皮"}, rows());
		press(SOFT_RIGHT);
		idle();
	}

	@Test
	public void numberKeysOpenTheirScreens() {
		newGame();
		press('1');
		assertEquals(8, rows().length);
		press(SOFT_RIGHT);
		idle();
		press('2');
		assertEquals("爵位", rows()[0]);
		assertEquals("平民", ((String[][]) get(game, "menuCells"))[1][0]);
		press(SOFT_RIGHT);
		idle();
		press('3');
		assertEquals("洛阳", rows()[0]);
		// Ten cities, in CITIES order.
		assertEquals(10, rows().length);
		press(SOFT_RIGHT);
		idle();
		press('5');
		waitFor("free look", () -> game.mode == 6);
		press(RIGHT);
		assertEquals(game.cursorX + 1, get(game, "overlayX"));
		press(SOFT_RIGHT);
		idle();
		assertEquals(0, game.mode);
		boolean sound = WarCanvas.soundOn;
		press('*');
		assertEquals(!sound, WarCanvas.soundOn);
		canvas.keyPressed('*');	// held until the game has read it, then let go
		waitFor("the held star to be read", () -> (Integer) get(canvas, "inputDelay") > 0);
		press('*');
		assertEquals(sound, WarCanvas.soundOn);
	}

	@Test
	public void everyThirdTickPaysIncomeAndUpkeep() {
		newGame();
		game.tick = 1;
		walkOnto(6, 13);	// a cell with nothing beside it
		idle();
		assertEquals(2, game.tick);
		// Upkeep is a hundredth of the 8000 reserve plus a pay of 20 for each of the two level-1
		// generals (RANK_STATS[1][1]). 石坚, unit 6, regains 5 stamina from 90.
		assertEquals(3000 - 8000 / 100 - 20 - 20, game.gold);
		assertEquals(90 + 5, unit(6, 11));
	}

	@Test
	public void eachDayAStateAttacks() {
		newGame();
		game.tick = 142;
		walkOnto(6, 13);
		finish();
		assertTrue(allDialogs(), saw("率军") && saw("攻打"));
	}

	@Test
	public void noMoneyNorTroopsEndsTheGame() {
		newGame();
		// With neither gold nor reserve, the next step ends the game with TEXTS[24].
		game.gold = 0;
		game.reserve = 0;
		walkOnto(6, 13);
		assertEquals("歪歪既没有钱又没有兵，游戏结束", ok());
		waitFor("the main menu", () -> screen() == MENU);
	}

	@Test
	public void the300DaysEndTheGame() {
		newGame();
		// One step takes the tick from 3599 to 3600, which ends the game.
		game.tick = 3599;
		walkOnto(6, 13);
		assertEquals("三百天过去了，歪歪没能统一全国，游戏结束", ok());
		waitFor("the main menu", () -> screen() == MENU);
	}

	@Test
	public void unitingTheCountryWinsTheGame() {
		newGame();
		// Every city but 洛阳 goes to owner 9 with its lower 24 bits kept, so only the capital is
		// left to hand over.
		for (int i = 1; i < ai.cities.length; i++) {
			ai.cities[i][0] = 9 << 24 | (ai.cities[i][0] & 0xFFFFFF);
		}
		ai.setUnitField(1, 4, 90);
		ai.setUnitField(2, 4, 90);
		game.tick = 40;
		walkOnto(7, 2);
		assertEquals("周天子见歪歪德高望重", ok());
		assertEquals("把洛阳让给了歪歪", ok());
		assertEquals("恭喜！歪歪用了1天1时统一了全国", ok());
		finish();
		waitFor("the main menu", () -> screen() == MENU);
		assertEquals(9, owner(1));
	}
}
