// Writes the game's starting data, src/main/resources/data.png, in the stream layout that
// GameScreen.loadState and GameScreen.loadResources read, and the blank placeholder images
// map.png and objs.png sized to the regions this data points into.
// Run from the project's top folder:  java data/MakeData.java

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Holds the starting data as literal tables. units(), cities() and map() pack rows into the bit
 * fields the reader expects, and main streams everything in one fixed sequence with no tags, so
 * the reader finds each value only by its position. Adding, removing or reordering a write shifts
 * every value after it.
 */
public class MakeData {
	static final String OUT = "src/main/resources/";

	// owners: 1 the capital's ruler, 2-8 the seven states, 9 the player
	static final String OWNERS = "周秦楚齐燕赵魏韩我";
	/**
	 * Two characters per city, in city order 1-10, so city n takes characters 2n-2 and 2n-1 and
	 * city 2 is 咸阳. OWNERS gives one character per owner, so owner 2 is 秦. Both strings are also
	 * written as TEXTS entries 30 and 31.
	 */
	static final String CITIES = "洛阳咸阳郢都临淄蓟城邯郸大梁新郑寿春即墨";

	/**
	 * Three lines, which a new game shows as three dialogs before the map.
	 */
	static final String[] INTRO = {
		"歪歪和皮皮乘坐时光机想返回现代，却误入了战国乱世。",
		"七国争雄，周天子困守洛阳，百姓苦不堪言。",
		"歪歪决定招兵买马，在三百天内统一全国！"
	};

	/**
	 * Entries are addressed by the index marked beside each, so a new text belongs at the end. The
	 * empty entries hold their places so later indexes do not move. The markers %0 to %3 are
	 * filled by position.
	 */
	static final String[] TEXTS = {
		/* 0 */ "歪歪返回取消确定使用选择学习访问金+-兵任命撤下任命官职万天时",
		/* 1 */ "%0的%1升级了",
		/* 2 */ "城市国家守将民心人口兵力士气副将等级主将后备",
		/* 3 */ "",
		/* 4 */ "来到村庄，要找谁帮忙？",
		/* 5 */ "来到学堂，要学什么？",
		/* 6 */ "%1在学堂%0，%2提高了%3",
		/* 7 */ "%1在学堂%0，可惜毫无长进",
		/* 8 */ "武力统御敏捷智力矿山森林河流农田采矿伐木捕鱼耕作",
		/* 9 */ "没有可以上学的将领",
		/* 10 */ "%0的人不在家，白跑了一趟",
		/* 11 */ "没有找到愿意出山的人才",
		/* 12 */ "%0愿意追随歪歪",
		/* 13 */ "%0研习了%1",
		/* 14 */ "将领们的体力全部恢复了",
		/* 15 */ "花%0金招到%1兵",
		/* 16 */ "附近有%0，但%1要花%2体力，体力不够",
		/* 17 */ "附近有%0，花%2体力%1可得%3金，要做吗？",
		/* 18 */ "%0国%1，守将%2，兵力%3",
		/* 19 */ "交钱单挑攻城建设收税征兵调将与调兵",
		/* 20 */ "%0的建设有了进展",
		/* 21 */ "在%0收到了税金",
		/* 22 */ "在%0招到了新兵",
		/* 23 */ "钱不够，用%0兵抵了过路钱",
		/* 24 */ "歪歪既没有钱又没有兵，游戏结束",
		/* 25 */ "三百天过去了，歪歪没能统一全国，游戏结束",
		/* 26 */ "%0国是盟友，%1的%2送来了金钱和兵马",
		/* 27 */ "前往城市列表使用计谋出战将领列表结盟国家",
		/* 28 */ "名衔兵经体忠武统智敏性城计俸",
		/* 29 */ "计谋级/人耗练习武艺研读兵法锻炼身手苦读诗书求贤学计谋休养生息募兵",
		/* 30 */ OWNERS,
		/* 31 */ CITIES,
		/* 32 */ "最多只能派%0名将领",
		/* 33 */ "派%0名将领出战吗？",
		/* 34 */ "花100金奖赏%0吗？",
		/* 35 */ "%0攻下了%1",
		/* 36 */ "%0败走",
		/* 37 */ "%0投降了",
		/* 38 */ "%0的%1提高了%2",
		/* 39 */ "%0在%1斩敌%2",
		/* 40 */ "自损%0",
		/* 41 */ "毫发无损",
		/* 42 */ "%0守住了%1",
		/* 43 */ "%0攻打%1未果",
		/* 44 */ "%2在%1全军覆没，%0大获全胜",
		/* 45 */ "恭喜！歪歪用了%0统一了全国",
		/* 46 */ "天下太平，百姓安居乐业",
		/* 47 */ "歪歪和皮皮修好了时光机",
		/* 48 */ "终于回到了现代",
		/* 49 */ "%0下野了",
		/* 50 */ "没钱发俸禄，%0的忠诚下降了",
		/* 51 */ "%0觉得怀才不遇，忠诚下降了",
		/* 52 */ "%0离开了歪歪",
		/* 53 */ "%0在%1叛变，",
		/* 54 */ "%1归了没有城池的%2国",
		/* 55 */ "%1被%2国夺去",
		/* 56 */ "要驱逐%0吗？",
		/* 57 */ "%0被驱逐了",
		/* 58 */ "",
		/* 59 */ "周天子见歪歪德高望重",
		/* 60 */ "把洛阳让给了歪歪",
		/* 61 */ "周天子不肯让出洛阳",
		/* 62 */ "只好攻城了",
		/* 63 */ "花10000金请周天子提升爵位吗？",
		/* 64 */ "歪歪的威望还不够提升爵位",
		/* 65 */ "没有10000金，周天子不见歪歪",
		/* 66 */ "歪歪被封为%0",
		/* 67 */ "还剩%0天",
		/* 68 */ "%0发生了暴动",
		/* 69 */ "在城中任职的将领不能驱逐",
		/* 70 */ "钱不够，不能奖赏",
		/* 71 */ "全部计谋一览",
		/* 72 */ "爵位金钱将领城池兵力人口品德经验歪歪资料"
	};

	/**
	 * The index is the peerage value: a new game starts at 0 (平民), and raising the title at the
	 * capital takes it to 4, shown as 歪歪被封为君.
	 */
	static final String[] PEERAGES = {"平民", "士", "大夫", "上卿", "君", "侯", "公"};
	/**
	 * Seven entries, index for index with PEERAGES.
	 */
	static final int[] LEVEL_CAPS = {1, 2, 3, 4, 5, 7, 9};

	// rank names per level; levels with several names have one rank per class
	static final String[][] RANKS = {
		{"兵卒"}, {"伍长"}, {"什长"}, {"百夫长"}, {"千夫长"},
		{"校尉", "都尉"}, {"偏将", "裨将"}, {"中郎将", "骑将"}, {"左将军", "右将军"}, {"大将军"}
	};
	// per level: troops a general leads, pay
	static final int[][] RANK_STATS = {
		{1000, 10}, {2000, 20}, {3000, 30}, {5000, 40}, {8000, 60},
		{12000, 80}, {16000, 100}, {20000, 130}, {25000, 160}, {30000, 200}
	};

	/**
	 * Gold prices of the school's four lessons in menu order; the first, 200, is what 练习武艺 shows.
	 */
	static final int[] SCHOOL_PRICES = {200, 300, 250, 300};
	/**
	 * Gold prices of the village jobs in menu order: 300 for 求贤, 500 for 学计谋 and 200 for 休养生息.
	 */
	static final int[] VILLAGE_PRICES = {300, 500, 200, 0};

	// tactics 1-24: name and messages; cost | class << 8
	static final String[][] TACTICS = {
		{"采矿"}, {"伐木"}, {"捕鱼"}, {"耕作"},
		{"缩地术", "%0施展缩地术，前进%1步"},
		{"神行术"},
		{"养气术", "%0的体力上限增加了%1", "%0修炼失败，体力上限减少了1"},
		{"诱兵计", "%0从%1诱来%2兵", "%0的诱兵计被%1识破了"},
		{"离间计", "%1的%2忠诚下降了%3", "%2带着%1投奔了歪歪", "%0的离间计失败了"},
		{"点金术", "%0得到%1金和%2兵"},
		{"治城术", "%1更加繁荣了"},
		{"火攻计", "%1遭受了火攻"},
		{"回马计", "%0掉头而行"},
		{"犒军令", "%0花%1金犒劳将士"},
		{"驱虎计", "%1国中计，出兵攻打%2", "%0的驱虎计没有成功"},
		{"合纵术", "%1国与%0结盟%2时"},
		{"火计", "%0火烧敌军，敌兵损失%1"},
		{"乱军计", "%0扰乱敌军，敌军士气下降%1"},
		{"鼓舞", "%0鼓舞士气，士气上升%1"},
		{"撤退", "%0下令撤退"},
		{"单挑", "%0单挑%1，%1的体力只剩%2"},
		{"劝降", "%0劝降敌兵%1人"},
		{"困敌计", "%0用计困住了敌军"},
		{"援军", "%0招来援军%1"}
	};
	/**
	 * One word per tactic 1-24, in TACTICS order, with the cost in the low byte and the class from
	 * bit 8. Because << binds tighter than |, 15 | 1 << 8 is 271, a class 1 tactic costing 15. The
	 * four work tactics are class 0 at 10 each, and 点金术, the tenth, costs 20.
	 */
	static final int[] TACTIC_COSTS = {
		10, 10, 10, 10,
		15 | 1 << 8, 30 | 1 << 8, 20 | 1 << 8, 25 | 1 << 8, 30 | 1 << 8, 20 | 1 << 8,
		20 | 1 << 8, 25 | 1 << 8, 10 | 1 << 8, 15 | 1 << 8, 35 | 1 << 8, 30 | 1 << 8,
		20 | 2 << 8, 15 | 2 << 8, 15 | 2 << 8, 10 | 2 << 8, 20 | 2 << 8, 25 | 2 << 8, 30 | 2 << 8, 25 | 2 << 8
	};

	// generals: name, the four stats, trait, owner, city (1-based, 0 none), rank (class << 4 |
	// level), two tactic slots (id | level << 8), experience, stamina, loyalty
	static final Object[][] UNITS = {
		{"皮皮", 70, 60, 80, 75, 20, 9, 0, 0x01, 5, 17, 150, 100, 100},
		{"阿福", 60, 55, 50, 70, 40, 9, 0, 0x01, 10, 21, 120, 100, 100},
		{"周安", 60, 70, 50, 80, 30, 1, 1, 0x06, 0, 0, 1500, 90, 100},
		{"周平", 55, 60, 60, 70, 30, 1, 1, 0x04, 0, 0, 600, 90, 100},
		{"单和", 50, 65, 55, 75, 30, 1, 1, 0x03, 0, 0, 350, 90, 100},
		{"石坚", 85, 75, 60, 55, 50, 2, 2, 0x15, 17, 0, 900, 90, 90},
		{"邢远", 70, 60, 65, 60, 40, 2, 2, 0x03, 0, 0, 350, 80, 85},
		{"车勇", 75, 55, 70, 40, 60, 2, 0, 0x04, 18, 0, 520, 80, 80},
		{"房义", 60, 65, 55, 70, 50, 2, 0, 0x03, 0, 0, 320, 70, 80},
		{"屈明", 65, 70, 60, 85, 40, 3, 3, 0x05, 19, 0, 850, 90, 90},
		{"景山", 70, 60, 55, 50, 50, 3, 3, 0x03, 0, 0, 320, 80, 85},
		{"昭云", 60, 70, 65, 65, 40, 3, 9, 0x04, 0, 0, 550, 80, 85},
		{"项石", 90, 60, 70, 35, 70, 3, 0, 0x04, 21, 0, 520, 80, 75},
		{"黄舟", 55, 60, 75, 60, 50, 3, 0, 0x03, 0, 0, 320, 70, 80},
		{"田朗", 60, 80, 55, 80, 40, 4, 4, 0x16, 20, 0, 1400, 90, 90},
		{"高原", 65, 65, 60, 55, 50, 4, 4, 0x03, 0, 0, 330, 80, 85},
		{"鲍清", 55, 70, 60, 75, 40, 4, 10, 0x04, 0, 0, 520, 80, 85},
		{"管平", 60, 75, 55, 85, 30, 4, 0, 0x04, 22, 0, 520, 80, 85},
		{"国武", 80, 55, 65, 40, 60, 4, 0, 0x03, 0, 0, 320, 70, 80},
		{"乐川", 75, 80, 65, 70, 40, 5, 5, 0x05, 23, 0, 820, 90, 90},
		{"季开", 70, 60, 70, 55, 50, 5, 5, 0x03, 0, 0, 300, 80, 85},
		{"郭林", 55, 65, 60, 80, 40, 5, 0, 0x04, 0, 0, 520, 80, 80},
		{"鞠安", 60, 60, 55, 75, 40, 5, 0, 0x03, 24, 0, 320, 70, 80},
		{"廉松", 90, 85, 60, 65, 40, 6, 6, 0x17, 17, 19, 2200, 90, 95},
		{"赵宽", 70, 65, 60, 60, 50, 6, 6, 0x03, 0, 0, 340, 80, 85},
		{"庞青", 65, 70, 75, 55, 50, 6, 0, 0x04, 18, 0, 520, 80, 80},
		{"虞山", 55, 60, 55, 85, 40, 6, 0, 0x03, 0, 0, 320, 70, 80},
		{"魏成", 75, 75, 60, 65, 50, 7, 7, 0x15, 21, 0, 880, 90, 90},
		{"吴岳", 80, 70, 65, 60, 50, 7, 7, 0x03, 0, 0, 310, 80, 85},
		{"孙川", 60, 65, 70, 80, 40, 7, 0, 0x04, 22, 0, 520, 80, 80},
		{"公明", 65, 60, 60, 65, 50, 7, 0, 0x03, 0, 0, 320, 70, 80},
		{"韩平", 65, 70, 60, 75, 40, 8, 8, 0x05, 20, 0, 830, 90, 90},
		{"申河", 60, 60, 65, 70, 50, 8, 8, 0x03, 0, 0, 300, 80, 85},
		{"严仲", 85, 50, 80, 40, 70, 8, 0, 0x04, 21, 0, 520, 80, 80},
		{"聂青", 80, 45, 85, 50, 70, 8, 0, 0x03, 0, 0, 320, 70, 80},
		{"鲁直", 60, 55, 50, 65, 30, 0, 0, 0x00, 8, 18, 60, 100, 50},
		{"墨白", 50, 60, 55, 80, 20, 0, 0, 0x00, 9, 19, 50, 100, 50},
		{"荀文", 45, 65, 50, 85, 30, 0, 0, 0x00, 11, 22, 70, 100, 50},
		{"孟良", 75, 60, 60, 50, 50, 0, 0, 0x00, 12, 23, 40, 100, 50},
		{"庄云", 55, 50, 70, 75, 40, 0, 0, 0x00, 13, 24, 30, 100, 50},
		{"惠然", 50, 55, 60, 80, 30, 0, 0, 0x00, 14, 20, 60, 100, 50},
		{"邹谷", 65, 60, 55, 60, 50, 0, 0, 0x00, 15, 0, 20, 100, 50},
		{"冯安", 55, 65, 60, 70, 40, 0, 0, 0x00, 16, 0, 40, 100, 50},
		{"毛松", 60, 50, 65, 65, 40, 0, 0, 0x00, 7, 0, 50, 100, 50},
		{"唐雨", 70, 55, 60, 55, 60, 0, 0, 0x00, 0, 0, 30, 100, 50},
		{"甘露", 45, 50, 70, 80, 20, 0, 0, 0x00, 0, 0, 20, 100, 50},
		{"苏木", 55, 60, 55, 70, 40, 0, 0, 0x00, 0, 0, 10, 100, 50},
		{"张弓", 80, 55, 75, 40, 70, 0, 0, 0x00, 17, 0, 30, 100, 50},
		{"范林", 50, 65, 55, 75, 30, 0, 0, 0x00, 0, 0, 20, 100, 50},
		{"蔡江", 60, 60, 60, 60, 50, 0, 0, 0x00, 0, 0, 10, 100, 50},
		{"李松", 70, 70, 55, 55, 50, 0, 0, 0x00, 0, 0, 40, 100, 50},
		{"王岩", 75, 65, 60, 50, 60, 0, 0, 0x00, 0, 0, 30, 100, 50},
		{"小青", 50, 50, 80, 70, 20, 0, 0, 0x00, 0, 0, 10, 100, 50},
		{"程石", 65, 55, 60, 55, 50, 0, 0, 0x00, 0, 0, 20, 100, 50},
		{"陆川", 55, 60, 65, 65, 40, 0, 0, 0x00, 0, 0, 20, 100, 50},
		{"易水", 60, 55, 70, 60, 40, 0, 0, 0x00, 0, 0, 10, 100, 50}
	};

	// cities 1-10 as in CITIES: owner, commander, two garrison ids, population, troops, level,
	// stamina, readiness
	static final int[][] CITY_ROWS = {
		{1, 3, 4, 5, 1200000, 100000, 10, 100, 90},
		{2, 6, 7, 0, 300000, 30000, 5, 80, 70},
		{3, 10, 11, 0, 280000, 28000, 5, 80, 70},
		{4, 15, 16, 0, 320000, 32000, 5, 80, 70},
		{5, 20, 21, 0, 150000, 18000, 3, 70, 60},
		{6, 24, 25, 0, 260000, 26000, 4, 80, 70},
		{7, 28, 29, 0, 240000, 24000, 4, 70, 60},
		{8, 32, 33, 0, 180000, 20000, 3, 70, 60},
		{3, 12, 0, 0, 120000, 12000, 2, 60, 60},
		{4, 17, 0, 0, 100000, 10000, 2, 60, 60}
	};

	// terrain: 0 grass, 1 road, 2 water, 3 forest, 4 mountain, 5 mountain mirrored
	// per terrain: column of map.png (44x21 each), DirectGraphics transform
	static final int[][] TILE_ATTRS = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 0x2000}};

	// map rows: '.' grass, '#' road, '~' water, 'f' forest, 'm' mountain, 'M' mountain mirrored,
	// digits and letters a-z in OBJECTS place objects on grass
	static final String[] MAP = {
		"..ff.........ff.",
		"f...3......E....",
		"..############..",
		".f#....A....4#V.",
		"..#1.ff......#..",
		".B#..f..~~~..#..",
		"..#S.mM.~~~..#D.",
		"..#.....~~~..#..",
		"..#...ff.....#~~",
		"..#F..fff....#~~",
		".v#.........H#..",
		"..#~.........#..",
		"..#~~...2.G..#J.",
		"..############..",
		".....C.u.I.mM...",
		"ff............ff"
	};
	// object char: object type (| 0x80 mirrored), city number
	static final String OBJECT_CHARS = "1234ABCDEFGHIJvuSV";
	/**
	 * Row i belongs to character i of OBJECT_CHARS. It holds the object type, with 0x80 added for
	 * a mirrored copy, then a city number in CITIES order, or 0 for a place that is no city. 'B'
	 * is index 5, so it marks city 2, 咸阳.
	 */
	static final int[][] OBJECTS = {
		{1, 0}, {2, 0}, {3, 0}, {4, 0},
		{5, 1}, {5, 2}, {5, 3}, {5, 4}, {5 | 0x80, 5}, {5, 6}, {5 | 0x80, 7}, {5, 8}, {5, 9}, {5, 10},
		{8, 0}, {8 | 0x80, 0}, {9, 0}, {9 | 0x80, 0}
	};

	// object frames 0-8, walker 9-14, owner badges 15-22, arrows 23-24, HUD icons 25-30, dice 31-36,
	// marks 37-39, battle figures 40-44: x, y, width, height, origin x, origin y
	static int[][] frames() {
		// Arrows, HUD icons and marks hold four numbers with no origin pair; every other frame
		// holds six.
		int[][] f = new int[45][];
		// Four 20x24 frames side by side along the top, frame i at x = 20i, each with its origin
		// 10 across and 20 down.
		for (int i = 0; i < 4; i++) f[i] = new int[] {i * 20, 0, 20, 24, 10, 20};
		f[4] = new int[] {80, 0, 40, 32, 20, 26};
		f[5] = new int[] {120, 0, 44, 36, 22, 30};
		f[6] = new int[] {164, 0, 36, 30, 18, 24};
		f[7] = new int[] {0, 40, 36, 28, 18, 22};
		f[8] = new int[] {36, 40, 36, 28, 18, 22};
		// Six 12x20 walker frames from x = 72, so the last starts at 72 + 5 * 12 = 132.
		for (int i = 0; i < 6; i++) f[9 + i] = new int[] {72 + i * 12, 40, 12, 20, 6, 18};
		for (int i = 0; i < 8; i++) f[15 + i] = new int[] {i * 12, 70, 12, 12, 0, 0};
		f[23] = new int[] {96, 70, 9, 5};
		f[24] = new int[] {105, 70, 9, 5};
		for (int i = 0; i < 6; i++) f[25 + i] = new int[] {i * 12, 84, 12, 12};
		// Dice step 13 pixels but are 12 wide, leaving a one-pixel gap between faces.
		for (int i = 0; i < 6; i++) f[31 + i] = new int[] {i * 13, 98, 12, 12, 0, 0};
		f[37] = new int[] {80, 98, 5, 9};
		f[38] = new int[] {85, 98, 5, 9};
		f[39] = new int[] {90, 98, 8, 8};
		// The battle figures reach down to y = 120, and both 164 + 36 and 180 + 20 end at x = 200,
		// so every frame lies inside the 220x160 objs.png that main writes.
		for (int i = 0; i < 5; i++) f[40 + i] = new int[] {100 + i * 20, 84, 20, 36, 10, 34};
		return f;
	}

	static final int[][] BATTLEFIELD = {{0, 0, 3, 0}, {0, 1, 1, 0}, {3, 1, 0, 0}, {0, 0, 0, 3}};
	/**
	 * Colors are 0xRRGGBB with no alpha byte.
	 */
	static final int[] BAR_COLORS = {0xffd700, 0x202020, 0x20a020, 0x2040ff, 0x80c0ff, 0xc04000, 0xa000a0, 0x808000, 0xff0000};

	/**
	 * Writes the saved-state part first, then the fixed tables. Both must match, call for call,
	 * the order in which the game reads them back.
	 */
	public static void main(String[] args) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "data.png"));
		// the starting state, as GameScreen.loadState reads it
		out.writeInt(269488144);
		out.writeInt(0);		// alliance
		out.writeInt(0);		// peerage
		out.writeInt(0);		// tick
		out.writeInt(120000);	// maxTroops
		out.writeBoolean(true);	// showBadges
		out.writeInt(40);		// energy
		out.writeInt(60);		// energyMax
		out.writeInt(3000);		// gold
		out.writeInt(8000);		// reserve
		// Each unit goes out as a row of seven ints and each city as four, packed by units() and
		// cities().
		writeIntTable(out, units());
		writeIntTable(out, cities());
		out.writeBoolean(false);	// twoDice
		out.writeInt(4);		// cursorX
		out.writeInt(2);		// cursorY
		out.writeInt(2);		// facing
		// The count goes first, then the slots: tactics 1-4, the work tactics 采矿, 伐木, 捕鱼 and 耕作,
		// then two empty slots.
		int[] slots = {1, 2, 3, 4, 0, 0};
		out.writeInt(slots.length);
		for (int i = 0; i < slots.length; i++) out.writeInt(slots[i]);

		// the tables, as GameScreen.loadResources reads them
		writeStrings(out, INTRO);
		writeStrings(out, TEXTS);
		writeStrings(out, PEERAGES);
		writeInts(out, LEVEL_CAPS);
		writeStringTable(out, RANKS);
		writeInts(out, SCHOOL_PRICES);
		writeInts(out, VILLAGE_PRICES);
		writeIntTable(out, TILE_ATTRS);
		writeIntTable(out, map());
		writeIntTable(out, BATTLEFIELD);
		writeInts(out, BAR_COLORS);
		writeIntTable(out, frames());
		// Two rows of 17 zeros take this place in the sequence.
		writeIntTable(out, new int[2][17]);
		writeStringTable(out, TACTICS);
		writeInts(out, TACTIC_COSTS);
		writeIntTable(out, RANK_STATS);
		// names[0] is the player's own leader, who has no UNITS row, so the first UNITS row, 皮皮,
		// lands at index 1. That matches the 1-based unit numbers used in CITY_ROWS.
		String[] names = new String[UNITS.length + 1];
		names[0] = "歪歪";
		for (int i = 0; i < UNITS.length; i++) names[i + 1] = (String) UNITS[i][0];
		writeStrings(out, names);
		// The stream is closed before the images are written, so data.png is complete even if an
		// image write fails.
		out.close();

		// The mirrored mountain reuses column 4, so map.png needs only five 44-pixel columns: 6 *
		// 44 - 44 = 220 wide and 21 tall.
		placeholder("map.png", TILE_ATTRS.length * 44 - 44, 21, 0x4a7a30);
		placeholder("objs.png", 220, 160, 0xc08040);
	}

	/**
	 * Turns each UNITS row into seven ints. The first int holds the four stats, with the fourth
	 * placed above the third: for 皮皮 (70, 60, 80, 75) it is 70 << 24 | 60 << 16 | 75 << 8 | 80.
	 * The second holds trait, owner, city and rank, a byte each: 20 << 24 | 9 << 16 | 0 << 8 |
	 * 0x01, where 0x01 is level 1 (伍长, leading 2000). The two tactic slots, experience, stamina
	 * and loyalty follow as whole ints.
	 */
	static int[][] units() {
		int[][] u = new int[UNITS.length][];
		for (int i = 0; i < u.length; i++) {
			// f[0] stays unused so that f[k] is column k of the row, skipping the name; every
			// other column must be an Integer or the cast throws.
			int[] f = new int[14];
			for (int k = 1; k < 14; k++) f[k] = ((Integer) UNITS[i][k]).intValue();
			u[i] = new int[] {f[1] << 24 | f[2] << 16 | f[4] << 8 | f[3], f[5] << 24 | f[6] << 16 | f[7] << 8 | f[8],
					f[9], f[10], f[11], f[12], f[13]};
		}
		return u;
	}

	/**
	 * Owner, commander and two garrison unit numbers share the first word a byte each, 0 meaning
	 * an empty slot, so 咸阳's {2, 6, 7, 0} gives 2 << 24 | 6 << 16 | 7 << 8. Population and troops
	 * stay whole ints. Level, stamina and readiness pack upward from the low byte: 5 | 80 << 8 |
	 * 70 << 16.
	 */
	static int[][] cities() {
		int[][] c = new int[CITY_ROWS.length][];
		for (int i = 0; i < c.length; i++) {
			int[] r = CITY_ROWS[i];
			c[i] = new int[] {r[0] << 24 | r[1] << 16 | r[2] << 8 | r[3], r[4], r[5], r[6] | r[7] << 8 | r[8] << 16};
		}
		return c;
	}

	/**
	 * The grid width comes from the first row, so a shorter later row throws at charAt.
	 */
	static int[][] map() {
		int[][] m = new int[MAP.length][MAP[0].length()];
		for (int y = 0; y < m.length; y++) {
			for (int x = 0; x < m[y].length; x++) {
				char ch = MAP[y].charAt(x);
				int o = OBJECT_CHARS.indexOf(ch);
				// A cell is either a terrain index 0-5 from ".#~fmM" or an object word with its
				// type in bits 8-15 and its city in bits 24-31. The object word's low byte is 0,
				// which reads as grass. For example, 'B' gives 5 << 8 | 2 << 24 and 'u' gives (8 |
				// 0x80) << 8, while a character in neither string becomes -1.
				m[y][x] = (o >= 0) ? (OBJECTS[o][0] << 8 | OBJECTS[o][1] << 24) : ".#~fmM".indexOf(ch);
			}
		}
		return m;
	}

	/**
	 * Fills the whole image with one RGB color and writes it as a PNG under OUT, discarding any
	 * earlier file of that name.
	 */
	static void placeholder(String name, int w, int h, int rgb) throws Exception {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		ImageIO.write(im, "png", new File(OUT + name));
	}

	/**
	 * Writes a two-byte row count, then each row as its own counted int array, so rows may differ
	 * in length, as the frames do.
	 */
	static void writeIntTable(DataOutputStream out, int[][] a) throws Exception {
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++) writeInts(out, a[i]);
	}

	/**
	 * writeShort keeps only the low 16 bits of the count, so a length above 65535 would be written
	 * wrongly. Each int is four big-endian bytes.
	 */
	static void writeInts(DataOutputStream out, int[] a) throws Exception {
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++) out.writeInt(a[i]);
	}

	/**
	 * writeUTF writes a two-byte length and then modified UTF-8, so any string over 65535 encoded
	 * bytes throws.
	 */
	static void writeStrings(DataOutputStream out, String[] a) throws Exception {
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++) out.writeUTF(a[i]);
	}

	/**
	 * Nested the same way as writeIntTable, so rows may differ in length, like the one- and
	 * two-name levels of RANKS and the message counts of TACTICS.
	 */
	static void writeStringTable(DataOutputStream out, String[][] a) throws Exception {
		out.writeShort(a.length);
		for (int i = 0; i < a.length; i++) writeStrings(out, a[i]);
	}
}
