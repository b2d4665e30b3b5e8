/*
 * Holds the war game's cities, units and armies as packed int arrays, and uses them to resolve AI
 * attacks and battles. A city row holds its owner faction in the top byte of [0] and up to three
 * stationed unit ids in the lower bytes, then population, troops and a packed word in [3]. Units
 * are read and written only through getUnitField and setUnitField. An attack runs as planAttack,
 * then createArmy for armies[0] (the attacker) and initArmyGroup for armies[1] (the defender),
 * then runBattle, which fights rounds and pays troops, experience and ownership back into cities
 * and units. The constructor sets only game and screen, so the arrays must be assigned before any
 * other method runs.
 */
package War;

public class WarAI {

    private GameScreen game;
    private WarCanvas screen;
    /**
     * Row c: [0] is the owner faction in bits 24-31 and stationed unit ids in bits 16-23, 8-15 and
     * 0-7; [1] is population; [2] is troops; [3] is defence level in bits 0-7, stamina in bits
     * 8-15 and readiness in bits 16-23.
     */
    protected int cities[][];
    protected int maxTroops, maxStrength;
    /**
     * An army row holds owner city id (1-based, or 0 for none) in [0], troops in [1], a multiplier
     * starting at 100 in [2], disabled rounds in [3], member count in [4], members from [5],
     * pooled tactic count in [8], tactics from [9], starting troops in [15] and city stamina in
     * [16].
     */
    protected int playerTactics[], units[][], armies[][], tacticCosts[], map[][], turnPhase;
    /**
     * Indexed by facing: 0 steps x-1, 1 steps y-1, 2 steps x+1, 3 steps y+1.
     */
    protected int directions[][] = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
    protected int moveCosts[] = {1, 2, 3, 4, 5, 10, 0, 0, 0, 0};

    public WarAI(GameScreen game) {
        this.game = game;
        this.screen = game.display;
    }

    /**
     * Returns true only when the neighbouring cell in the facing direction lies inside the map and
     * holds exactly 1. Negative cells and cells at or beyond tileAttrs.length block. facing must
     * be 0-3.
     */
    protected boolean canStep(int x, int y, int facing) {
        int newX = x + directions[facing][0];
        int newY = y + directions[facing][1];
        if (isOutside(newX, newY)) {
            return false;
        }
        int cell = map[newY][newX];
        if (cell < 0) {
            return false;
        } else if (cell < game.tileAttrs.length) {
            return cell == 1;
        }
        return false;
    }

    /**
     * Scans the diamond of cells within Manhattan distance 2, row by row from dy=-2. Cells with
     * bits 8-14 equal to 5 are city tiles, and their top byte minus 1 is the city index. Returns
     * -1 when no city qualifies.
     */
    protected int findTargetCity(int x, int y, boolean nearOnly) {
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                if (Math.abs(dx) + Math.abs(dy) <= 2) {
                    int newX = x + dx;
                    int newY = y + dy;
                    if (!isOutside(newX, newY)) {
                        if (((map[newY][newX] >> 8) & 127) == 5) {
                            // The shift is signed, so a set top bit gives a negative id, which the
                            // range check then skips.
                            int cityId = (map[newY][newX] >> 24) - 1;
                            if (cityId >= 0 && cityId < cities.length) {
                                // The cell itself or an orthogonal neighbour wins at once,
                                // whatever the population.
                                if ((Math.abs(dx) + Math.abs(dy)) <= 1) {
                                    return cityId;
                                }
                                // Cells at distance 2 count only when nearOnly is false and the
                                // city holds more than 1000000 people.
                                int population = cities[cityId][1];
                                if (!nearOnly && population > 1000000) {
                                    // Bit 15 selects the axis. Example: unmirrored, (dx=2, dy=0)
                                    // passes because |dy| is 0, while (dx=0, dy=2) fails.
                                    // Diagonals such as (1,1) pass on either axis.
                                    boolean mirrored = ((map[newY][newX] & 0x8000) != 0);
                                    if (mirrored ? Math.abs(dx) <= 1 : Math.abs(dy) <= 1) {
                                        return cityId;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Each row's own length is checked, so ragged maps are handled.
     */
    protected boolean isOutside(int x, int y) {
        if (x < 0 || y < 0) {
            return true;
        }
        if (y >= map.length) {
            return true;
        }
        if (x >= map[y].length) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * tacticId is 1-based. The low byte of its cost entry is scaled by 6/(5+level). Example: low
     * byte 50 gives 300/6 = 50 at level 1 and 300/10 = 30 at level 5.
     */
    protected int tacticCost(int tacticId, int level) {
        return ((tacticCosts[tacticId - 1] & 255) * 6) / (5 + level);
    }

    /**
     * Fails first when the cost exceeds energy. A negative cityId gives faction 0, which fails the
     * case 8/9/12/15 test and the case 11 test.
     */
    protected boolean canUseTactic(int skillId, int skillLevel, int cityId, int energy) {
        int cost = tacticCost(skillId, skillLevel);
        if (cost > energy) {
            return false;
        }
        int faction = cityId < 0 ? 0 : (cities[cityId][0] >> 24);
        switch (skillId) {
            case 8:
            case 9:
            case 12:
            case 15:
                // These tactics need a target faction above 1 that is neither 9 nor the low byte
                // of game.alliance. Otherwise they fall through to false.
                if (faction > 1 && faction != 9 && faction != (game.alliance & 255)) {
                    break;
                }
                return false;
            case 11:
                if (faction != 9) {
                    return false;
                }
                break;
            case 14:
                // Gold must reach fifty times the level cost. Example: level 1 needs 5000 and
                // level 3 needs 10000.
                if (game.gold < costForLevel(skillLevel) * 50) {
                    return false;
                }
                break;
            case 16:
                if (game.alliance != 0) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Level 1 costs 100, and each further level adds an increment that shrinks to two thirds but
     * never below 1. Example: level 2 is 160, level 3 is 200 and level 4 is 226.
     */
    protected int costForLevel(int level) {
        int cost = 100;
        int increment = 60;
        for (int i = 1; i < level; i++) {
            cost += increment;
            increment = (increment * 2) / 3;
            if (increment < 1) {
                increment = 1;
            }
        }
        return cost;
    }

    /**
     * Fills summary rows as [tacticId, summed level, contributors, summed value]. summary must
     * have a row for every distinct entry and at least four columns. A negative tacticClass
     * accepts every class. Returns the number of filled rows.
     */
    protected int listTactics(int[][] summary, int tacticClass, int field) {
        for (int sum = 0; sum < summary.length; sum++) {
            for (int k = 0; k < summary[sum].length; k++) {
                // Every row is zeroed first, because the unit pass below adds into rows.
                summary[sum][k] = 0;
            }
        }
        int count = 0;
        for (int i = 0; i < playerTactics.length; i++) {
            // A tactic word keeps its id in bits 0-7 and its level minus 1 in bits 8-15. Player
            // tactics each open a new row, with game.dice as the starting value.
            if (playerTactics[i] != 0) {
                int tacticId = playerTactics[i] & 255;
                if (tacticCosts[tacticId - 1] >> 8 == tacticClass || tacticClass < 0) {
                    int level = ((playerTactics[i] >> 8) & 255) + 1;
                    summary[count][0] = tacticId;
                    summary[count][1] = level;
                    summary[count][2] = 1;
                    summary[count][3] = game.dice;
                    count++;
                }
            }
        }
        for (int unit = 1; unit <= units.length; unit++) {
            // Only faction-9 units with field 6 equal to 0 contribute. Each of their two tactic
            // slots is merged into the first row with the same id, or opens a new one.
            if (getUnitField(unit, 5) == 9 && getUnitField(unit, 6) == 0) {
                for (int t = 8; t <= 9; t++) {
                    int tactic = getUnitField(unit, t);
                    if (tactic > 0) {
                        int tacticId2 = tactic & 255;
                        if (tacticCosts[tacticId2 - 1] >> 8 == tacticClass || tacticClass < 0) {
                            int slot = count;
                            for (int k = 0; k < count; k++) {
                                if (summary[k][0] == tacticId2) {
                                    slot = k;
                                    break;
                                }
                            }
                            summary[slot][0] = tacticId2;
                            summary[slot][1] += ((tactic >> 8) & 255) + 1;
                            summary[slot][2]++;
                            summary[slot][3] += getUnitField(unit, field);
                            if (slot == count) {
                                count++;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Unit ids run from 1 to units.length. With freeOnly set, only units whose field 6 is 0 count.
     * When outArr is non-null it must have room for every match. Passing null just counts.
     */
    protected int countUnits(int[] outArr, int faction, boolean freeOnly, int minStamina) {
        int num = 0;
        for (int i = 1; i <= units.length; i++) {
            if (getUnitField(i, 6) == 0 || !freeOnly) {
                if (getUnitField(i, 5) == faction) {
                    if (getUnitField(i, 11) >= minStamina) {
                        if (outArr != null) {
                            outArr[num] = i;
                        }
                        num++;
                    }
                }
            }
        }
        return num;
    }

    /**
     * Field 100 is a pseudo-field: it sums rankStats[rank][1], using the rank in the low 4 bits of
     * field 7, instead of reading a unit field.
     */
    protected int sumStat(int[] unitArr, int field) {
        if (unitArr == null) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < unitArr.length; i++) {
            if (field == 100) {
                int rankLevel = getUnitField(unitArr[i], 7) & 15;
                sum += game.rankStats[rankLevel][1];
            } else {
                sum += getUnitField(unitArr[i], field);
            }
        }
        return sum;
    }

    // Unit ids are 1-based; fields 0-7 are bytes packed into the first two ints, 8-12 are whole ints.
    protected int getUnitField(int unitId, int field) {
        unitId = unitId - 1;
        int value = 0;
        // Field 2 is the low byte and field 3 is bits 8-15 of the first int. Any field outside
        // 0-12 returns 0.
        switch (field) {
            case 0:
                value = (units[unitId][0] >> 24) & 255;
                break;
            case 1:
                value = (units[unitId][0] >> 16) & 255;
                break;
            case 2:
                value = units[unitId][0] & 255;
                break;
            case 3:
                value = (units[unitId][0] >> 8) & 255;
                break;
            case 4:
                value = (units[unitId][1] >> 24) & 255;
                break;
            case 5:
                value = (units[unitId][1] >> 16) & 255;
                break;
            case 6:
                value = (units[unitId][1] >> 8) & 255;
                break;
            case 7:
                value = units[unitId][1] & 255;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                value = units[unitId][(field - 8) + 2];
                break;
        }
        return value;
    }

    /**
     * Byte fields are cleared with a mask and then ORed in, so value must lie in 0-255 to leave
     * the neighbouring bytes intact. Fields 8-12 store the full int. Returns the value given.
     */
    protected int setUnitField(int unitId, int field, int value) {
        unitId = unitId - 1;
        switch (field) {
            case 0:
                units[unitId][0] = units[unitId][0] & 16777215;
                units[unitId][0] = units[unitId][0] | value << 24;
                break;
            case 1:
                units[unitId][0] = units[unitId][0] & -16711681;
                units[unitId][0] = units[unitId][0] | value << 16;
                break;
            case 2:
                units[unitId][0] = units[unitId][0] & -256;
                units[unitId][0] = units[unitId][0] | value;
                break;
            case 3:
                units[unitId][0] = units[unitId][0] & -65281;
                units[unitId][0] = units[unitId][0] | value << 8;
                break;
            case 4:
                units[unitId][1] = units[unitId][1] & 16777215;
                units[unitId][1] = units[unitId][1] | value << 24;
                break;
            case 5:
                units[unitId][1] = units[unitId][1] & -16711681;
                units[unitId][1] = units[unitId][1] | value << 16;
                break;
            case 6:
                units[unitId][1] = units[unitId][1] & -65281;
                units[unitId][1] = units[unitId][1] | value << 8;
                break;
            case 7:
                units[unitId][1] = units[unitId][1] & -256;
                units[unitId][1] = units[unitId][1] | value;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                units[unitId][(field - 8) + 2] = value;
                break;
        }
        return value;
    }

    /**
     * This takes a 0-based city index, while cityStrength, pickBestUnit and setCityOwner take
     * 1-based ids. Example: three stationed units with field 3 values 10, 20 and 5 give 135.
     */
    protected int cityDefense(int cityId) {
        int defense = 100;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int unitId = cities[cityId][0] >> shift & 255;
            if (unitId > 0) {
                defense += getUnitField(unitId, 3);
            }
        }
        return defense;
    }

    /**
     * Takes a 1-based city id. Adds rankStats[rank][0] for each stationed unit, using the rank in
     * the low 4 bits of field 7.
     */
    protected int cityStrength(int cityId) {
        int strength = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int unitId = cities[cityId - 1][0] >> shift & 255;
            if (unitId > 0) {
                int rankLevel = getUnitField(unitId, 7) & 15;
                strength += game.rankStats[rankLevel][0];
            }
        }
        // The strength is capped at the city's own troops in cities[c][2].
        if (strength > cities[cityId - 1][2]) {
            strength = cities[cityId - 1][2];
        }
        return strength;
    }

    /**
     * cityId is 0-based. Population growth uses the defence level read before any boost, so a
     * boost only takes effect on later calls. Example: level 3, defWeight 100 and cityDefense 100
     * give defense 30.
     */
    protected void updateCity(int cityId, int defWeight, boolean boost, boolean addTroops) {
        int defLevel = cities[cityId][3] & 255;
        int defense = defLevel * defWeight * cityDefense(cityId) / 1000;
        // The boost stops at 9, so the 10-and-above caps below apply only to cities whose stored
        // level is already at least 10.
        if (boost && defLevel < 9) {
            defLevel++;
            cities[cityId][3] = cities[cityId][3] & -256;
            cities[cityId][3] = cities[cityId][3] | defLevel;
        }
        int maxPopulation = 1000000;
        if (defLevel >= 10) {
            maxPopulation = 2000000;
        }
        int base = cities[cityId][1] / 100;
        // Example: 50000 gives base 500, and with defense 30 the added amount is 800 +
        // 500*30/1000 = 815. The total is kept within 0 to maxPopulation.
        cities[cityId][1] = screen.clamp(cities[cityId][1], 800 + (base * defense) / 1000, 0, maxPopulation);
        // Stamina gains 1 each call, except when randomInt(10) returns 1. Readiness always gains
        // 1.
        updateStamina(cityId, game.randomInt(10) == 1 ? 0 : 1);
        updateReadiness(cityId, 1);
        if (addTroops) {
            int troopCap = 120000;
            if (defLevel > 10) {
                troopCap = 240000;
            }
            // Example: base 500 and defense 30 add 200 + 15000/1500 = 210 troops. The troop cap
            // doubles only when the level exceeds 10.
            cities[cityId][2] = screen.clamp(cities[cityId][2], 200 + (base * defense) / 1500, 0, troopCap);
        }
    }

    /**
     * Stamina sits in bits 8-15 of cities[c][3] and is kept within 0-160. The other bytes are
     * preserved.
     */
    protected void updateStamina(int cityId, int delta) {
        int stamina = cities[cityId][3] >> 8 & 255;
        int newVal = screen.clamp(stamina, delta, 0, 160);
        cities[cityId][3] = cities[cityId][3] & -65281;
        cities[cityId][3] = cities[cityId][3] | newVal << 8;
    }

    /**
     * Readiness sits in bits 16-23 and is kept within 0-100.
     */
    protected void updateReadiness(int cityId, int delta) {
        int prep = cities[cityId][3] >> 16 & 255;
        int newVal = screen.clamp(prep, delta, 0, 100);
        cities[cityId][3] = cities[cityId][3] & -16711681;
        cities[cityId][3] = cities[cityId][3] | newVal << 16;
    }

    /**
     * A stronger cityDefense shrinks the damage. Example: loss 400 and defense 100 give damage
     * 400. Population 50000 then loses 1000 + 500*400/20 = 11000, leaving 39000. Population never
     * rises and is not cut below 5000.
     */
    protected void applyAttrition(int cityId, int loss) {
        int damage = loss * 100 / cityDefense(cityId);
        int population = cities[cityId][1];
        cities[cityId][1] = screen.clamp(population, -1000 - population / 100 * damage / 20, 5000, population);
        int troops = cities[cityId][2];
        // Troops lose 500 plus 1/2000 of themselves. Example: 20000 loses 510. They are not cut
        // below 1000.
        cities[cityId][2] = screen.clamp(troops, -500 - troops / 2000, 1000, troops);
        updateStamina(cityId, -4);
        updateReadiness(cityId, -1);
    }

    /**
     * Takes a 1-based city id. Ties on the priority field are broken by field 0.
     */
    protected int pickBestUnit(int cityId, int priority) {
        // Returns 0 when the city has no stationed unit.
        int bestUnit = 0;
        for (int slot = 16; slot >= 0; slot -= 8) {
            int unitId = cities[cityId - 1][0] >> slot & 255;
            if (unitId > 0) {
                if (bestUnit <= 0) {
                    bestUnit = unitId;
                } else {
                    if (getUnitField(bestUnit, priority) < getUnitField(unitId, priority)) {
                        bestUnit = unitId;
                    } else if (getUnitField(bestUnit, priority) == getUnitField(unitId, priority)
                            && getUnitField(bestUnit, 0) < getUnitField(unitId, 0)) {
                        bestUnit = unitId;
                    }
                }
            }
        }
        return bestUnit;
    }

    /**
     * Returns the 1-based id of the owner's city with the most troops. On ties the first such city
     * is kept. Returns 0 when the owner has no city, because bestCity stays -1.
     */
    protected int findCityOfOwner(int owner) {
        int bestCity = -1;
        for (int i = 0; i < cities.length; i++) {
            if (cities[i][0] >> 24 == owner) {
                if ((bestCity < 0) || (cities[bestCity][2] < cities[i][2])) {
                    bestCity = i;
                }
            }
        }
        return bestCity + 1;
    }

    /**
     * Adds troops into army[1], which the caller must zero first. Pools tactics into army[9..],
     * and records the total as the army's starting troops in army[15]. Returns the budget left
     * over.
     */
    private int assignTroops(int[] army, int budget) {
        for (int k = 0; k < army[4]; k++) {
            int unitId = army[5 + k];
            int rankLevel = getUnitField(unitId, 7) & 15;
            // Each member draws up to its rank's troops from the shared budget, in member
            // order, so later members can get nothing.
            int troops = game.rankStats[rankLevel][0];
            if (troops > budget) {
                troops = budget;
            }
            army[1] += troops;
            budget -= troops;
            for (int t = 8; t <= 9; t++) {
                int tactic = getUnitField(unitId, t);
                if (tactic > 0) {
                    int tacticId = tactic & 255;
                    // Only tactics whose cost entry's high bits equal 2 are pooled for the
                    // army.
                    if (tacticCosts[tacticId - 1] >> 8 == 2) {
                        int level = ((tactic >> 8) & 255) + 1;
                        int fresh = 1;
                        for (int m = 0; m < army[8]; m++) {
                            // Merges a repeated tactic into its existing entry, adding the level
                            // stored above its id.
                            if ((army[9 + m] & 255) == tacticId) {
                                fresh = 0;
                                level += (army[9 + m] >> 8) & 255;
                                army[9 + m] = tacticId | level << 8;
                            }
                        }
                        if (fresh != 0) {
                            // Three members with two tactics each fill at most entries 9-14, just
                            // below army[15].
                            army[9 + army[8]] = tacticId | level << 8;
                            army[8]++;
                        }
                    }
                }
            }
        }
        army[15] = army[1];
        return budget;
    }

    /**
     * Counts the attacker's pooled tactics whose cost, at the level stored in bits 8 and up, is
     * within cap. Copies them into out when it is non-null.
     */
    private int collectAffordable(int difficulty, int cap, int[] out) {
        int num = 0;
        for (int k = 0; k < armies[0][8]; k++) {
            if (tacticCost((armies[0][9 + k] & 255), (armies[0][9 + k] >> 8)) <= cap) {
                if (out != null) {
                    out[num] = armies[0][9 + k];
                }
                num++;
            }
        }
        return num;
    }

    /**
     * The gain shrinks as field 4 rises. Example: amount 50 gives 75 when field 4 is 0 and 50 when
     * it is 100. Field 10 stays within 0-10000.
     */
    protected void addExperience(int unitId, int amount) {
        int experience = getUnitField(unitId, 10);
        int scaled = amount * (300 - getUnitField(unitId, 4)) / 200;
        setUnitField(unitId, 10, screen.clamp(experience, scaled, 0, 10000));
    }

    /**
     * owner is the 1-based city id. A budget of 0 or less sends the whole garrison with all of the
     * city's troops and the city's stamina. A positive budget sends only the stationed unit with
     * the highest field 11.
     */
    protected void initArmyGroup(int owner, int index, int budget) {
        armies[index][0] = owner;
        armies[index][1] = 0;
        armies[index][2] = 100;
        armies[index][3] = 0;
        armies[index][4] = 0;
        armies[index][8] = 0;
        if (budget <= 0) {
            for (int shift = 16; shift >= 0; shift -= 8) {
                int unitId = cities[owner - 1][0] >> shift & 255;
                if (unitId > 0) {
                    armies[index][5 + armies[index][4]] = unitId;
                    armies[index][4]++;
                }
            }
            armies[index][16] = cities[owner - 1][3] >> 8 & 255;
            // Whatever assignTroops leaves unassigned goes back to the city.
            cities[owner - 1][2] = assignTroops(armies[index], cities[owner - 1][2]);
        } else {
            armies[index][4] = 1;
            armies[index][5] = pickBestUnit(owner, 11);
            // The budget is capped at the city's troops, so the city never goes negative.
            if (budget > cities[owner - 1][2]) {
                budget = cities[owner - 1][2];
            }
            armies[index][16] = 0;
            assignTroops(armies[index], budget);
            cities[owner - 1][2] -= budget;
            // Overrides the troops summed by assignTroops, so the army holds exactly the amount
            // withdrawn.
            armies[index][1] = budget;
            armies[index][15] = budget;
        }
    }

    /**
     * Fills the army row with the given members and clears its tactic pool. Returns what
     * assignTroops leaves of budget. memberCount must not exceed members.length.
     */
    protected int createArmy(int index, int owner, int budget, int memberCount, int[] members) {
        armies[index][0] = owner;
        armies[index][1] = 0;
        armies[index][2] = 100;
        armies[index][3] = 0;
        armies[index][4] = memberCount;
        for (int i = 0; i < memberCount; i++) {
            armies[index][5 + i] = members[i];
        }
        armies[index][8] = 0;
        armies[index][16] = 0;
        return assignTroops(armies[0], budget);
    }

    /**
     * fromCity and toCity are 1-based. At most three candidates are sent. Half the attacker's
     * troops are offered, and whatever assignTroops does not use is returned. The defender is then
     * built from toCity's whole garrison, and the battle runs in attack mode 0.
     */
    protected void planAttack(int fromCity, int toCity, int[] candidates, boolean ignoreStrength, boolean notify) {
        // Sorts candidates in descending order of rank level, so the strongest three are sent.
        for (int i = 0; i < candidates.length - 1; i++) {
            for (int j = i + 1; j < candidates.length; j++) {
                if ((getUnitField(candidates[i], 7) & 15) < (getUnitField(candidates[j], 7) & 15)) {
                    int temp = candidates[i];
                    candidates[i] = candidates[j];
                    candidates[j] = temp;
                }
            }
        }
        int maxSend = 3;
        if (candidates.length < maxSend) {
            maxSend = candidates.length;
        }
        if (!ignoreStrength) {
            int strength = 0;
            for (int i = 0; i < maxSend; i++) {
                int rankLevel = getUnitField(candidates[i], 7) & 15;
                strength += game.rankStats[rankLevel][0];
            }
            // Gives up if the three units' strength is below the defender's, or above two thirds of
            // the attacker's stock.
            if (strength < cityStrength(toCity)) {
                return;
            }
            // Example: with 9000 troops, a strength above 6000 aborts the attack.
            if (strength > cities[fromCity - 1][2] * 2 / 3) {
                return;
            }
        }
        int[] sendUnits = new int[maxSend];
        for (int i = 0; i < maxSend; i++) {
            sendUnits[i] = candidates[i];
        }
        // The offer leaves the city when the army is created. The leftover returned by createArmy
        // is added straight back.
        int offer = cities[fromCity - 1][2] / 2;
        cities[fromCity - 1][2] -= offer;
        offer = createArmy(0, fromCity, offer, maxSend, sendUnits);
        cities[fromCity - 1][2] += offer;
        initArmyGroup(toCity, 1, 0);
        if (notify) {
            int nationA = cities[fromCity - 1][0] >> 24;
            int nationB = cities[toCity - 1][0] >> 24;
            // Appends a one-character substring of texts[30] for each faction, and a two-character
            // substring of texts[31] for the city, to the literal joiners.
            String msg = game.texts[30].substring(nationA - 1, nationA) + "国" + game.unitNames[candidates[0]];
            for (int i = 1; i < maxSend; i++) {
                msg += ',' + game.unitNames[candidates[i]];
            }
            msg += "率军" + screen.formatCount(armies[0][1]) + "攻打"
                    + game.texts[30].substring(nationB - 1, nationB) + "国的" + game.texts[31].substring(toCity * 2 - 2, toCity * 2);
            screen.showDialog(msg, WarCanvas.BUTTON_ANY, 0);
        }
        runBattle(0);
    }

    /**
     * Returns 0 for the troop part while the army's disabled-round counter in [3] is positive. The
     * average field helpers divide by the member count, so an army with troops must have a member.
     */
    private int estimateArmyPower(int armyIdx) {
        int power = armies[armyIdx][3] > 0 ? 0 : (armies[armyIdx][1] / 10);
        if (power > 0) {
            int command = sumUnitField(armyIdx, 1, true);
            int morale = armies[armyIdx][2];
            int agility = sumUnitField(armyIdx, 2, true);
            // Example: command/10 = 200, average command 80, morale 100 and agility 50 give
            // 200*80/100 = 160, then 160*100/100 = 160, then 160*50/100 = 80.
            power = (((power * command) / 100) * morale) / 100;
            power = (power * agility) / 100;
        }
        power += 10;
        // Each member with field 11 of at least 10 pays 4 of it each round and adds a fifth of
        // field 0. Long battles therefore drain stamina.
        for (int i = 0; i < armies[armyIdx][4]; i++) {
            int uid = armies[armyIdx][5 + i];
            int stamina = getUnitField(uid, 11);
            if (stamina >= 10) {
                stamina -= 4;
                setUnitField(uid, 11, stamina);
                power += getUnitField(uid, 0) / 5;
            }
        }
        // Adds a random bonus below a third of the power.
        return power + game.randomInt(power / 3);
    }

    /**
     * outcome 0 settles an attack on a city and outcome 1 a contest between two armies. Any other
     * value shows an empty report. game.mode is 5 for the length of the fight and is restored
     * afterwards. Returns true when armies[0] wins.
     */
    protected boolean runBattle(int outcome) {
        maxTroops = Math.max(armies[0][1], armies[1][1]);
        maxStrength = Math.max(sumUnitField(0, 11, false), sumUnitField(1, 11, false));
        int oldMode = game.mode;
        game.mode = 5;
        screen.repaintScreen();
        turnPhase = 0;
        boolean fighting = true;
        // Runs at most 20 rounds, and ends early when a side is wiped out or a tactic sets fighting
        // to false.
        for (int round = 0; round < 20 && fighting && armies[0][1] > 0 && armies[1][1] > 0; round++) {
            screen.sleepMs(200);
            // turnPhase alternates between 0 and 1 each round.
            turnPhase = 1 - turnPhase;
            if (armies[0][3] > 0) {
                armies[0][3]--;
            }
            if (armies[1][3] > 0) {
                armies[1][3]--;
            }
            int powerAtk = estimateArmyPower(0);
            int staminaAtk = armies[0][16];
            int powerDef = estimateArmyPower(1);
            int staminaDef = armies[1][16];
            // Higher defender stamina reduces losses. Example: power 100 against stamina 160 gives
            // 5 + 50 = 55, capped at 2 plus a quarter of the defender's starting troops. Troops
            // never fall below 0.
            int losA = 5 + powerAtk * (320 - staminaDef) / 320;
            if (losA > 2 + armies[1][15] / 4) {
                losA = 2 + armies[1][15] / 4;
            }
            armies[1][1] = screen.clamp(armies[1][1], -losA, 0, armies[1][1]);
            int losD = 5 + powerDef * (320 - staminaAtk) / 320;
            if (losD > 2 + armies[0][15] / 4) {
                losD = 2 + armies[0][15] / 4;
            }
            armies[0][1] = screen.clamp(armies[0][1], -losD, 0, armies[0][1]);
            // A key press opens the tactic menu only when the attacker has pooled tactics and its
            // owner id is 0 or less. The total field 11 of its members is the budget.
            if (screen.pollKey() != 0) {
                if (armies[0][8] > 0) {
                    if (armies[0][0] <= 0) {
                        int budget = sumUnitField(0, 11, false);
                        int[] opts = new int[armies[0][8]];
                        int count = collectAffordable(0, budget, opts);
                        if (count > 0) {
                            String[] names = new String[count];
                            for (int i = 0; i < count; i++) {
                                int idx = opts[i] & 255;
                                names[i] = game.skillNames[idx - 1][0];
                            }
                            int choice = game.pickFromList(names, game.texts[27].substring(6, 10), 0);
                            if (choice >= 0) {
                                int tId = opts[choice] & 255;
                                int tLvl = opts[choice] >> 8;
                                int base = costForLevel(tLvl);
                                int headcount = armies[0][4];
                                // The cost is split over the members, rounded up. Example: cost 50
                                // across 3 members charges 17 each, with field 11 kept within
                                // 0-100.
                                int per = (tacticCost(tId, tLvl) + headcount - 1) / headcount;
                                boolean[] flags = {false, false};
                                String user = "";
                                String tName = "";
                                String extra = "";
                                for (int i = 0; i < headcount; i++) {
                                    int uid2 = armies[0][5 + i];
                                    int stamina = screen.clamp(getUnitField(uid2, 11), -per, 0, 100);
                                    setUnitField(uid2, 11, stamina);
                                    for (int t = 8; t <= 9; t++) {
                                        // Every member holding the chosen tactic gains a training
                                        // point and 2 experience. The first such member is named
                                        // as the user.
                                        int merged = trainTactic(getUnitField(uid2, t), tId, 1, flags);
                                        if (flags[1]) {
                                            if (user.length() == 0) {
                                                user = game.unitNames[uid2];
                                            }
                                            setUnitField(uid2, t, merged);
                                            addExperience(uid2, 2);
                                        }
                                    }
                                }
                                switch (tId) {
                                    case 17: {
                                        // Example: defender 2000 troops and base 200 give a loss
                                        // of 160, plus a random part. The result is scaled by (400
                                        // - stamina)/400, has 100 added, and is capped at the
                                        // defender's troops.
                                        int loss = (armies[1][1] * base) / 2500;
                                        int actual = loss + game.randomInt(loss);
                                        actual = 100 + actual * (400 - staminaDef) / 400;
                                        if (actual > armies[1][1]) {
                                            actual = armies[1][1];
                                        }
                                        armies[1][1] -= actual;
                                        tName += actual;
                                        screen.showDialog(WarCanvas.formatMessage(game.skillNames[tId - 1][1], new String[]{user, tName, extra}), WarCanvas.BUTTON_ANY, 32);
                                        break;
                                    }
                                    case 18: {
                                        int loss = game.randomInt(base / 5) + base / 5;
                                        // The defender's [2] is lowered but kept at 20 or above,
                                        // while each use still removes at least 1.
                                        if (armies[1][2] - loss < 20) {
                                            loss = armies[1][2] - 20;
                                        }
                                        if (loss < 1) {
                                            loss = 1;
                                        }
                                        armies[1][2] -= loss;
                                        tName += loss;
                                        screen.showDialog(WarCanvas.formatMessage(game.skillNames[tId - 1][1], new String[]{user, tName, extra}), WarCanvas.BUTTON_ANY, 32);
                                        break;
                                    }
                                    case 19: {
                                        int gain = game.randomInt(base / 4) + base / 4;
                                        armies[0][2] += gain;
                                        tName += gain;
                                        screen.showDialog(WarCanvas.formatMessage(game.skillNames[tId - 1][1], new String[]{user, tName, extra}), WarCanvas.BUTTON_ANY, 32);
                                        break;
                                    }
                                    case 20: {
                                        // The battle ends only when the roll exceeds 80, so base
                                        // must be above 81 for this to succeed. The message shows
                                        // either way.
                                        int chance = game.randomInt(base);
                                        if (chance > 80) {
                                            screen.showDialog(WarCanvas.formatMessage(game.skillNames[tId - 1][1], new String[]{user, tName, extra}), WarCanvas.BUTTON_ANY, 32);
                                            fighting = false;
                                            break;
                                        } else {
                                            screen.showDialog(WarCanvas.formatMessage(game.skillNames[tId - 1][1], new String[]{user, tName, extra}), WarCanvas.BUTTON_ANY, 32);
                                            break;
                                        }
                                    }
                                    case 21: {
                                        int target = 0;
                                        // Targets the defender member with the highest field 11
                                        // and cuts it by up to half the base, never below 0.
                                        for (int i = 1; i < armies[1][4]; i++) {
                                            if (getUnitField(armies[1][5 + target], 11) < getUnitField(armies[1][5 + i], 11)) {
                                                target = i;
                                            }
                                        }
                                        int uid2 = armies[1][5 + target];
                                        int loss = base / 4;
                                        loss = loss + game.randomInt(loss);
                                        int stamina = getUnitField(uid2, 11);
                                        if (loss > stamina) {
                                            loss = stamina;
                                        }
                                        stamina -= loss;
                                        setUnitField(uid2, 11, stamina);
                                        tName = game.unitNames[uid2];
                                        extra += stamina;
                                        screen.showDialog(WarCanvas.formatMessage(game.skillNames[tId - 1][1], new String[]{user, tName, extra}), WarCanvas.BUTTON_ANY, 32);
                                        break;
                                    }
                                    case 22: {
                                        // Moves troops from defender to attacker: a base-scaled
                                        // share plus 50 plus a random part, capped at what the
                                        // defender has.
                                        int amt = (armies[1][1] * base) / 4000;
                                        int gotten = amt + (50 + game.randomInt(amt));
                                        if (gotten > armies[1][1]) {
                                            gotten = armies[1][1];
                                        }
                                        armies[1][1] -= gotten;
                                        armies[0][1] += gotten;
                                        tName += gotten;
                                        screen.showDialog(WarCanvas.formatMessage(game.skillNames[tId - 1][1], new String[]{user, tName, extra}), WarCanvas.BUTTON_ANY, 32);
                                        break;
                                    }
                                    case 23: {
                                        // Disables the defender's power for 1 + base/60 rounds.
                                        // Example: base 200 gives 4 rounds, counted down at the
                                        // start of each round.
                                        int rounds = (1 + base / 60);
                                        armies[1][3] = rounds;
                                        screen.showDialog(WarCanvas.formatMessage(game.skillNames[tId - 1][1], new String[]{user, tName, extra}), WarCanvas.BUTTON_ANY, 32);
                                        break;
                                    }
                                    case 24: {
                                        // Adds troops scaled from the defender's starting troops.
                                        // Only the attacker gains.
                                        int amt = armies[1][15] * base / 3000;
                                        amt = amt + (60 + game.randomInt(amt));
                                        armies[0][1] += amt;
                                        tName += amt;
                                        screen.showDialog(WarCanvas.formatMessage(game.skillNames[tId - 1][1], new String[]{user, tName, extra}), WarCanvas.BUTTON_ANY, 32);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            screen.repaintScreen();
        }
        // Losses are measured against the starting troops kept in [15].
        int lostA = armies[0][15] - armies[0][1];
        int lostD = armies[1][15] - armies[1][1];
        int transfer = 1;
        int[] experience = new int[]{0, 0};
        String[] sentences = new String[]{"", "", "", ""};
        int targetCity = armies[1][0] - 1;
        int winner = 0;
        sentences[1] = game.texts[31].substring(targetCity * 2, targetCity * 2 + 2);
        String message;
        switch (outcome) {
            case 0: {
                // Capture: the city takes attrition 400. transfer is set to 0 so survivors are not
                // sent home. An attacker with owner 0 takes the city as faction 9. The new owner
                // word drops the old garrison, and the attackers are stationed in slots 16, 8 and
                // 0.
                if (armies[1][1] <= 0) {
                    applyAttrition((armies[1][0] - 1), 400);
                    transfer = 0;
                    int faction = armies[0][0] == 0 ? 9 : (cities[armies[0][0] - 1][0] >> 24);
                    experience[0] = 50;
                    sentences[0] = listUnitNames(0);
                    message = WarCanvas.formatMessage(game.texts[35], sentences);
                    message += ',';
                    // The defenders' units are unstationed and may defect to the captor.
                    message += buildDefeatMessage(1, faction);
                    winner = 0;
                    cities[targetCity][2] += armies[0][1];
                    cities[targetCity][0] = faction << 24;
                    for (int i = 0; i < armies[0][4]; i++) {
                        setUnitField(armies[0][5 + i], 6, targetCity + 1);
                        cities[targetCity][0] |= armies[0][5 + i] << (16 - i * 8);
                    }
                } else if (armies[0][1] > 0) {
                    applyAttrition((armies[1][0] - 1), 60);
                    sentences[0] = listUnitNames(0);
                    message = WarCanvas.formatMessage(game.texts[43], sentences);
                    sentences[0] = listUnitNames(1);
                    message += ',' + WarCanvas.formatMessage(game.texts[42], sentences);
                    experience[0] = 1;
                    experience[1] = 20;
                    winner = 1;
                } else {
                    winner = 1;
                    sentences[0] = listUnitNames(1);
                    sentences[2] = listUnitNames(0);
                    message = WarCanvas.formatMessage(game.texts[44], sentences);
                    int faction = cities[targetCity][0] >> 24;
                    message += ',';
                    message += buildDefeatMessage(0, faction);
                }
                break;
            }
            case 1: {
                sentences[0] = listUnitNames(0);
                sentences[2] = "" + lostD;
                message = WarCanvas.formatMessage(game.texts[39], sentences);
                message += ',';
                if (lostA > 0) {
                    sentences[0] = "" + lostA;
                    message += WarCanvas.formatMessage(game.texts[40], sentences);
                } else {
                    message += game.texts[41];
                }
                // In outcome 1 the side with fewer losses wins, and ties go to armies[1].
                if (lostA < lostD) {
                    winner = 0;
                    experience[0] = 15;
                    experience[1] = 7;
                } else {
                    winner = 1;
                    experience[0] = 7;
                    experience[1] = 15;
                }
                break;
            }
            default: {
                message = "";
                break;
            }
        }
        for (int side = 0; side < armies.length; side++) {
            // Surviving troops return to the owning city, or to game.reserve for owner 0.
            if (transfer != 0) {
                int faction = armies[side][0];
                if (faction == 0) {
                    game.reserve += armies[side][1];
                } else {
                    cities[faction - 1][2] += armies[side][1];
                }
            }
            if (experience[side] != 0) {
                for (int i = 0; i < armies[side][4]; i++) {
                    int uid = armies[side][5 + i];
                    addExperience(uid, experience[side]);
                    updateUnitRank(uid);
                }
            }
        }
        game.mode = oldMode;
        game.setRedraw(true, true);
        screen.showDialog(message, WarCanvas.BUTTON_ANY, 0);
        sentences[0] = listUnitNames(winner);
        int stat = game.randomInt(4);
        // Example: 50 experience gives a gain of 2. Sides that gained no experience give 1.
        int gained = 1 + experience[winner] / 30;
        sentences[1] = game.texts[8].substring(stat * 2, stat * 2 + 2);
        sentences[2] = "" + gained;
        screen.showDialog(WarCanvas.formatMessage(game.texts[38], sentences), WarCanvas.BUTTON_ANY, 34);
        for (int i = 0; i < armies[winner][4]; i++) {
            int uid = armies[winner][5 + i];
            // stat is one of fields 0-3, and the winners gain in it.
            setUnitField(uid, stat, getUnitField(uid, stat) + gained);
        }
        return winner == 0;
    }

    /**
     * average rounds up. Example: a total of 250 over 3 members gives 84. It needs at least one
     * member.
     */
    protected int sumUnitField(int armyId, int field, boolean average) {
        int total = 0;
        for (int i = 0; i < armies[armyId][4]; i++) {
            total += getUnitField(armies[armyId][5 + i], field);
        }
        if (average) {
            total = (total + armies[armyId][4] - 1) / armies[armyId][4];
        }
        return total;
    }

    /**
     * Returns the tactic unchanged, with both flags false, when its id differs. Otherwise adds
     * gain to the points in bits 16 and up and sets flags[1]. When points exceed (level+2)^2 and
     * level is below 98, the level rises, points reset and flags[0] is set. Example: at level 0
     * the fifth point levels up.
     */
    protected int trainTactic(int tactic, int tacticId, int gain, boolean[] flags) {
        flags[0] = false;
        flags[1] = false;
        if ((tactic & 255) != tacticId) {
            return tactic;
        }
        int level = tactic >> 8 & 255;
        int points = gain + (tactic >> 16);
        flags[1] = true;
        if ((points > (level + 2) * (level + 2)) && (level < 98)) {
            level++;
            flags[0] = true;
            points = 0;
        }
        return tacticId | (level << 8) | (points << 16);
    }

    /**
     * Joins the names of the members with commas and no trailing separator.
     */
    private String listUnitNames(int armyId) {
        String names = "";
        for (int i = 0; i < armies[armyId][4]; i++) {
            if (names.length() > 0) {
                names += ',';
            }
            names += game.unitNames[armies[armyId][5 + i]];
        }
        return names;
    }

    /**
     * Every member loses its station. Rolls above 80 defect: rank is cleared, field 12 is
     * rewritten and the unit joins faction. Rolls from 71 to 80 are captured and set to faction 0.
     * The rest flee and keep their faction.
     */
    private String buildDefeatMessage(int armyId, int faction) {
        String defected = "";
        String captured = "";
        String fled = "";
        for (int i = 0; i < armies[armyId][4]; i++) {
            int uid = armies[armyId][5 + i];
            setUnitField(uid, 6, 0);
            int roll = game.randomInt(100);
            if (roll > 80) {
                setUnitField(uid, 7, 0);
                setUnitField(uid, 12, 100 - getUnitField(uid, 12) / 2);
                setUnitField(uid, 5, faction);
                if (defected.length() > 0) {
                    defected += ',';
                }
                defected += game.unitNames[uid];
            } else if (roll > 70) {
                if (captured.length() > 0) {
                    captured += ',';
                }
                captured += game.unitNames[uid];
                setUnitField(uid, 5, 0);
            } else {
                if (fled.length() > 0) {
                    fled += ',';
                }
                fled += game.unitNames[uid];
            }
        }
        String result = "";
        if (fled.length() > 0) {
            result += WarCanvas.formatMessage(game.texts[36], new String[]{fled});
        }
        if (captured.length() > 0) {
            result += WarCanvas.formatMessage(game.texts[49], new String[]{captured});
        }
        if (defected.length() > 0) {
            // Only the defection part gets a comma before it. The fled and captured parts are
            // joined directly.
            if (result.length() > 0) {
                result += ',';
            }
            result += WarCanvas.formatMessage(game.texts[37], new String[]{defected});
        }
        return result;
    }

    /**
     * Faction-9 units never change rank. Ranks only rise here. A new rank resets field 12 to 100.
     */
    protected void updateUnitRank(int unitId) {
        if (getUnitField(unitId, 5) == 9) {
            return;
        }
        int required = levelForValue(getUnitField(unitId, 10));
        if ((required & 255) > (getUnitField(unitId, 7) & 15)) {
            int choice = required;
            if (game.rankLabels[required].length > 1) {
                // When the rank has several labels, bits 4 and up of field 7 pick one of them at
                // random.
                choice |= game.randomInt(game.rankLabels[required].length) << 4;
            }
            setUnitField(unitId, 7, choice);
            setUnitField(unitId, 12, 100);
        }
    }

    // Thresholds grow like a Fibonacci sequence starting at 100, 200.
    protected int levelForValue(int value) {
        int threshold = 100;
        int step = 200;
        int level = 0;
        // Example: 350 passes 100, 200 and 300, giving level 3. The level is capped so it still
        // indexes rankLabels.
        while (value >= threshold) {
            int next = threshold + step;
            threshold = step;
            step = next;
            level++;
            if (level + 1 >= game.rankLabels.length) {
                break;
            }
        }
        return level;
    }

    /**
     * cityId is 1-based. The garrison bytes are kept while the owner byte changes, and every
     * stationed unit joins the new faction.
     */
    protected void setCityOwner(int cityId, int faction) {
        cityId--;
        cities[cityId][0] &= 16777215;
        cities[cityId][0] |= faction << 24;
        for (int i = 16; i >= 0; i -= 8) {
            int uid = cities[cityId][0] >> i & 255;
            if (uid > 0) {
                setUnitField(uid, 5, faction);
                if (faction == 9) {
                    setUnitField(uid, 7, 0);
                } else {
                    updateUnitRank(uid);
                }
                // Example: field 12 of 40 becomes 30, and 65 would give 5, which is raised to 10.
                int loyalty = 70 - getUnitField(uid, 12);
                if (loyalty < 10) {
                    loyalty = 10;
                }
                setUnitField(uid, 12, loyalty);
            }
        }
    }
}
