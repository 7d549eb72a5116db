/*
 * Runs the player character: its numeric stat array with derived values and level-ups, skill
 * levels, mana costs and cooldowns, bag and equipment slots, quest flag bytes with kill counts,
 * and the hotkey bar. loadCharacter builds all of this from the player and skill tables and must
 * run first; readState and writeState restore and save it in one fixed field order. Each frame,
 * update advances the animation and per-action logic and passes keys to handleInput, tick handles
 * regeneration, buff expiry and quest checks, and the two draw methods paint the HUD and level-up
 * effect. Every stat change goes through apply, which clamps and cascades derived stats.
 */
package app.timing;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player unit. MultiStopwatch slots used here: 0 to 13 time each skill's cooldown (slot 6 also
 * times the kind-14 item buff), 14 the skill-2 channel, 15 the skill-4 boost and 16 the skill-3
 * auto attack.
 */
public final class SkillManager extends MapUnit {
	private GameCanvas canvas;

	/**
	 * Main quest tracked on the map, or -1 for none; refreshQuestMarks and checkQuestGoals only
	 * look at this row of primaryFlags.
	 */
	static int selectedIndex = -1;

	/**
	 * One row per quest: [0] flag bits (bit 0 taken, bit 1 done, bit 2 closed, as the isQuest
	 * tests read them), [1] map id and [2] unit id from setQuestPlace. Side quest rows start at
	 * -1, which every bit test reads as unset.
	 */
	public byte[][] primaryFlags;
	public byte[][] secondaryFlags;
	/**
	 * Boxed indices of side quests whose taken bit was set through setFlag; checkQuestGoals walks
	 * only these.
	 */
	public Vector unlockedList;

	/**
	 * Indexed by the monster row in column 1 of a quest table; meetsRequirements compares it with
	 * the kills in column 2.
	 */
	static int killCounts[];		//每种怪物的击杀数

	private static int defaultSlotCount = 56;
	/**
	 * Bag slots in use; the bag loops stop here, while readState and writeState walk every row of
	 * slots.
	 */
	static int maxSlots = 56;
	/**
	 * Each slot is [0] item id (0 means empty), [1] count, [2] upgrade level used as an index into
	 * percentBonus.
	 */
	public short slots[][] = new short[defaultSlotCount][3]; //背包物品列表
	/**
	 * Each row is [0] item id and [1] upgrade level; row 6 is the weapon that weaponKind reads for
	 * animations.
	 */
	public short equipped[][] = new short[7][2]; //当前配置列表
	public String[][] names;
	/**
	 * Per skill: [0] prerequisite skill (-1 if none), [1] its minimum level (0 means no check),
	 * [2] current level 0 to 5, [4] cooldown in seconds, [5] duration in seconds for timed skills;
	 * for skill 2, [6] names the skill whose level value lengthens the channel.
	 */
	public int params[][];

	/**
	 * Five entries per skill at skill * 5 + (level - 1), also used by levelValues; skill 4 at
	 * level 3 uses index 22.
	 */
	private short manaCosts[];
	public short levelValues[][];
	/**
	 * Set on cast; tick clears it once the skill's timer passes its cooldown.
	 */
	private boolean onCooldown[];
	/**
	 * Milliseconds the skill-2 channel (action 7) lasts, compared with timer 14 in update.
	 */
	private int castEndTime = 0;
	/**
	 * While true, handleInput hits every targetable sprite each call and ignores keys; tick clears
	 * it after params[3][5] seconds.
	 */
	static boolean autoAttack = false;
	/**
	 * Entries 0 to 3 hold the skills on keys 1, 3, 7 and 9; entry 4 holds a bag slot index used by
	 * the * key; -1 means unbound.
	 */
	public static int hotkeys[] = { -1, -1, -1, -1, -1 };
	/**
	 * [0] and [1] are the attack and defense added by skill 4 and [5] the amount a kind-14 item
	 * added to stat 7, kept so the exact amounts can be taken back out; [2] and [4] are set by
	 * upgrading skills 11 and 7.
	 */
	protected int bonus[] = new int[6];	//技能加成
	/**
	 * Stat multiplier by upgrade level: a value of 10 at level 2 becomes 10 * 140 / 100 = 14.
	 */
	private int percentBonus[] = { 0, 20, 40, 60, 100 };	//级别加成系数
	/**
	 * True while the level-up effect plays; the second draw method clears it when the queued plays
	 * in stats[7] run out.
	 */
	private boolean effectPlaying = false;

	/**
	 * Form-change animation counter, each frame shown for two draws; starting at 100 means nothing
	 * plays until changeForm sets it to 0, provided the sprite set has at most 50 frames.
	 */
	private int animFrame; // 动画帧数
	/**
	 * Attacks in a row; setAction rotates three attack animations by streak % 3 and update resets
	 * it after a pause.
	 */
	private int streak; // 连续近战攻击次数
	private int idleTicks; // 空闲tick数

	/**
	 * gameWorld.mainCanvas must already be set, as loadCharacter reads its tables at once.
	 */
	public SkillManager(GameWorld gameWorld) {
		super(gameWorld, 0, 0);
		animFrame = 100;
		streak = 0;
		idleTicks = 0;
		canvas = gameWorld.mainCanvas;
		loadCharacter(0);
	}

	/**
	 * Rebuilds all player state from row selected of the player table and from the skill table.
	 * Player columns are base stats, then seven equipment ids, then a skill-level list and a
	 * hotkey list; both tables are emptied once read, so they are loaded here first.
	 */
	final void loadCharacter(int selected) {
		selectedIndex = -1;
		setSlotLimit(maxSlots);	//1页7格
		// Row counts are taken as (size - 2) / 2, so a table of size 22 gives 10 monster rows.
		killCounts = new int[(canvas.monsterTable.size() - 2) / 2];		//按怪物表的行
		slots = new short[defaultSlotCount][3];	//每项3个字段
		equipped = new short[7][2];
		bonus = new int[6];
		hotkeys = new int[] { -1, -1, -1, -1, -1 };
		primaryFlags = new byte[(canvas.mainQuestTable.size() - 2) / 2][3];
		secondaryFlags = new byte[(canvas.sideQuestTable.size() - 2) / 2][3];
		for (int i = 0; i < secondaryFlags.length; ++i) { //默认未设置
			for (int j = 0; j < secondaryFlags[i].length; ++j) {
				secondaryFlags[i][j] = -1;
			}
		}
		unlockedList = new Vector();
		canvas.loadTable(0, canvas.playerTable);
		int actionsLen = ((int[]) canvas.playerTable.elementAt(1)).length;
		// A fresh zeroed array, so each apply below adds to 0.
		props = new int[30];	//0-3, 血，魔，战，防
		// Base stat columns are all those before the seven equipment ids and the two list columns.
		for (int i = 0; i < (actionsLen - equipped.length) - 2; ++i) {
				// Max HP (19) and max MP (20) are set before HP and MP because apply clamps 0 to
				// 19 and 1 to 20; in the other order the starting HP would be cut to 0.
				if(i == 0) {
					apply(GameCanvas.tableCell(canvas.playerTable, selected, i, 0, null, false), 19, false);
				} else if(i == 1) {
					apply(GameCanvas.tableCell(canvas.playerTable, selected, i, 0, null, false), 20, false);
				}
				// Adding matters for cascading columns: column 5 also adds 5 max HP and 5 HP per
				// point, and column 11 (level) starting from 0 grants level - 1 rounds of level-up
				// points.
				apply(GameCanvas.tableCell(canvas.playerTable, selected, i, 0, null, false), i, false);
		}
		// Exp for the next level; level 3 needs 3 * 400 / 2 = 600.
		props[21] = costFor(props[11]);	//升级所需经验
		props[22] = 0;
		// Equipment columns; their levels are 0 here, so item stats are added at 100%.
		for (int i = (actionsLen - equipped.length) - 2; i < actionsLen - 2; ++i) {
			equipped[i - ((actionsLen - equipped.length) - 2)][0] = (short) GameCanvas.tableCell(canvas.playerTable, selected, i, 0, null, false);
			applyItemStats(equipped[i - ((actionsLen - equipped.length) - 2)][0], equipped[i - ((actionsLen - equipped.length) - 2)][1], false);
		}
		canvas.loadTable(4, canvas.skillTable);	//加载技能
		int skillCount = (canvas.skillTable.size() - 2) / 2;
		names = new String[skillCount][2];
		params = new int[skillCount][8];
		manaCosts = new short[skillCount * 5];
		levelValues = new short[skillCount * 5][];
		onCooldown = new boolean[skillCount];
        //load skill params
		for (int i = 0; i < skillCount; ++i) {
			String[] v = new String[1];
			v[0] = "";
			GameCanvas.tableCell(canvas.skillTable, i, 0, 0, v, false);
			names[i][0] = v[0];	//技能名称
			GameCanvas.tableCell(canvas.skillTable, i, 9, 0, v, false);
			names[i][1] = v[0];	//技能描述
			GameCanvas.tableCell(canvas.skillTable, i, 1, 0, v, false);
			String[] fields;
			// Column 1 is 'skill^level' for a prerequisite; without a '^' params[i][1] stays 0,
			// which upgrade treats as no check.
			if ((fields = GameCanvas.splitBy(v[0], '^')).length > 1) {
				params[i][0] = Integer.parseInt(fields[0]);	//依赖技能
				params[i][1] = Integer.parseInt(fields[1]);	//依赖技能最小等级
			} else {
				params[i][0] = -1;
			}
			params[i][2] = GameCanvas.tableCell(canvas.skillTable, i, 2, 0, null, false); //当前等级
			params[i][3] = GameCanvas.tableCell(canvas.skillTable, i, 3, 0, null, false);
			params[i][4] = GameCanvas.tableCell(canvas.skillTable, i, 4, 0, null, false); //冷却时间
			params[i][5] = GameCanvas.tableCell(canvas.skillTable, i, 5, 0, null, false);
			params[i][6] = GameCanvas.tableCell(canvas.skillTable, i, 6, 0, null, false);
			params[i][7] = GameCanvas.tableCell(canvas.skillTable, i, 7, 0, null, false);
			String[] fields2;
			v = new String[] { "" };
			GameCanvas.tableCell(canvas.skillTable, i, 8, 0, v, false); //等级信息
			// Column 8 holds one '@' separated entry per level: first line the mana cost, second
			// line '^' separated level values. Each skill owns five slots, so five levels fit.
			if ((fields2 = GameCanvas.splitBy(v[0], '@'))[0].length() > 0) {	//每级信息
				int l = 0;
				while (l < fields2.length) {
					fields = canvas.splitLines(fields2[l]);
					manaCosts[i * 5 + l] = (short) Integer.parseInt(fields[0]);		//施放消耗的魔法值
					String[] fields3 = GameCanvas.splitBy(fields[1], '^');
					levelValues[i * 5 + l] = new short[fields3.length];
					for (int i2 = 0; i2 < fields3.length; ++i2) {
						levelValues[i * 5 + l][i2] = (short) Integer.parseInt(fields3[i2]);
					}
					++l;
				}
			}
		}
		// The skill table is only needed while parsing.
		canvas.skillTable.removeAllElements();
        //hotkeys
		for (int i = 0; i < hotkeys.length; ++i) {
			hotkeys[i] = -1;
		}
		//技能表
		String[] v2 = { "" };
		// Pairs 'skill^level'; '0^1^4^2' sets skill 0 to level 1 and skill 4 to level 2. Lists
		// with an odd or single field are ignored.
		GameCanvas.tableCell(canvas.playerTable, selected, actionsLen - 2, 0, v2, false);
		String[] fields4;
		if ((fields4 = GameCanvas.splitBy(v2[0], '^')).length > 1 && fields4.length % 2 == 0) {	//每个技能2个参数
			for (int n = 0; n < fields4.length / 2; ++n) {
				params[Integer.parseInt(fields4[n << 1])][2] = Integer.parseInt(fields4[(n << 1) + 1]);
			}
		}
		//技能快捷键配置
		String[] v3 = { "" };
		// Pairs 'skill^key'; keys 1, 3, 7 and 9 fill hotkeys 0 to 3 to match handleInput, other
		// keys are dropped.
		GameCanvas.tableCell(canvas.playerTable, selected, actionsLen - 1, 0, v3, false);
		if ((fields4 = GameCanvas.splitBy(v3[0], '^')).length > 1 && fields4.length % 2 == 0) {
			for (int n = 0; n < fields4.length / 2; ++n) {
				switch (Integer.parseInt(fields4[(n << 1) + 1])) {
				case 1: {
					hotkeys[0] = Integer.parseInt(fields4[n << 1]);
					break;
				}
				case 3: {
					hotkeys[1] = Integer.parseInt(fields4[n << 1]);
					break;
				}
				case 7: {
					hotkeys[2] = Integer.parseInt(fields4[n << 1]);
					break;
				}
				case 9: {
					hotkeys[3] = Integer.parseInt(fields4[n << 1]);
					break;
				}
				}
			}
		}
		canvas.playerTable.removeAllElements();
		for (int i = 0; i < bonus.length; ++i) {
			bonus[i] = 0;
		}
		// Level-ups applied while loading raised effectPlaying and stats[7]; they are reset so no
		// effect plays, and setAction picks the animation for the loaded weapon.
		effectPlaying = false;
		stats[7] = 0;
		stats[8] = 0;
		setAction(attributes[8], attributes[9]);
	}

	final void newCharacter() {
		loadCharacter(0);
	}

	/**
	 * Ends timed states and rebuilds the draw list from the player and the map actors only,
	 * dropping secondary actors.
	 */
	final void clearAll() {
		castEndTime = 0;
		boosted = false;
		autoAttack = false;
		world.secondaryActors.removeAllElements();
		world.sortedSprites.removeAllElements();
		world.addSprite(world.player);
		for (int i = 0; i < world.actors.size(); ++i) {
			world.addSprite((MapUnit) world.actors.elementAt(i));
		}
	}

	/**
	 * On death shows the death text and unloads the world assets; otherwise regenerates, expires
	 * cooldowns and buffs, then checks quest goals.
	 */
	final void tick() {
		if (getStat(0) <= 0) {
			canvas.showTextSimple(GameCanvas.lineAt(canvas.texts[4], 15),
					null, 1);
			canvas.clearKeys();
			world.unloadAssets();
		} else {
			// Every 60th tick adds 5% of the maximum; max HP 340 gives 17, and a maximum below 20
			// gives nothing.
			if (GameWorld.counters[0] % 60 == 0) {
				addValue(props[19] * 5 / 100, 0);	//每秒增加HP
			}
			if (GameWorld.counters[0] % 60 == 0) {
				addValue(props[20] * 5 / 100, 1);	//每秒增加MP
			}
			for (int k = 0; k < 14; ++k) {
				if (k == 4) {
					// Skill 4's cooldown is lengthened by skill 10's first level value, in
					// seconds.
					if (onCooldown[k] && MultiStopwatch.getElapsed(k) > (params[k][4] + levelValue(10, 0)) * 1000) {
						onCooldown[k] = false;
					}
				} else if (k == 6) {
					if (onCooldown[k]) {
						if (MultiStopwatch.getElapsed(k) > 20000L) {
							onCooldown[k] = false;
							addValue(-bonus[5], 7);
							bonus[5] = 0;
							MultiStopwatch.restart(6);
						}
					}
				} else if (onCooldown[k] && MultiStopwatch.getElapsed(k) > params[k][4] * 1000) {
					onCooldown[k] = false;
				}
			}
			// The skill-4 boost lasts params[4][5] seconds, then the added attack and defense are
			// removed.
			if (boosted && MultiStopwatch.getElapsed(15) > params[4][5] * 1000) {
				boosted = false;
				addValue(-bonus[0], 2);
				addValue(-bonus[1], 3);
				bonus[0] = 0;
				bonus[1] = 0;
			}
			if (autoAttack && MultiStopwatch.getElapsed(16) > params[3][5] * 1000) {
				autoAttack = false;
			}
			checkQuestGoals(0);
			checkQuestGoals(1);
		}
	}

	/**
	 * Reads what writeState wrote, in the same order. Timed bonuses are first taken out of the
	 * stats and zeroed; the saved bonus array is read at the end.
	 */
	final void readState(final DataInputStream dataInputStream) throws IOException {
		addValue(-bonus[5], 7);
		addValue(-bonus[0], 2);
		addValue(-bonus[1], 3);
		bonus[5] = 0;
		bonus[0] = 0;
		bonus[1] = 0;
		super.readState(dataInputStream);
		selectedIndex = dataInputStream.readInt();
		// Main quest rows carry no count and are read for the current table size.
		for (int i = 0; i < primaryFlags.length; ++i) {
			primaryFlags[i] = (byte[]) GameCanvas.readArray(dataInputStream, 0, 3);
		}
		int length = dataInputStream.readInt();
		// Reads at most the current number of side quest rows.
		for (int j = 0; j < length && j < secondaryFlags.length; ++j) {
			secondaryFlags[j] = (byte[]) GameCanvas.readArray(dataInputStream, 0, 3);
		}
		try	{
			unlockedList.removeAllElements();
			// Rebuilds unlockedList: a flag byte of 1 to 6 counts, so unset rows (-1), 0 and a
			// byte with taken, done and closed all set (7) are skipped.
			for (int k = 0; k < length && k < secondaryFlags.length; ++k) {
				if (secondaryFlags[k][0] > 0 && secondaryFlags[k][0] < 7) {
					unlockedList.addElement(new Integer(k));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// readArray's last argument picks the element type, matching the casts: 3 bytes, 2 shorts,
		// 1 ints.
		killCounts = (int[]) GameCanvas.readArray(dataInputStream, 0, 1);
		setSlotLimit(dataInputStream.readInt());
		for (int l = 0; l < slots.length; ++l) {
			slots[l] = (short[]) GameCanvas.readArray(dataInputStream, 0, 2);
		}
		for (int n = 0; n < equipped.length; ++n) {
			equipped[n] = (short[]) GameCanvas.readArray(dataInputStream, 0, 2);
		}
		for (int n = 0; n < params.length; ++n) {
			params[n] = (int[]) GameCanvas.readArray(dataInputStream, 0, 1);
		}
		bonus = (int[]) GameCanvas.readArray(dataInputStream, 0, 1);
		hotkeys = (int[]) GameCanvas.readArray(dataInputStream, 0, 1);
	}

	/**
	 * Field order must stay identical to readState; only the side quest rows are preceded by a
	 * count.
	 */
	final void writeState(final DataOutputStream dataOutputStream) throws IOException {
		super.writeState(dataOutputStream);
		dataOutputStream.writeInt(selectedIndex);
		for (int i = 0; i < primaryFlags.length; ++i) {
			GameCanvas.writeArray(dataOutputStream, primaryFlags[i], 3);
		}
		dataOutputStream.writeInt(secondaryFlags.length);
		for (int j = 0; j < secondaryFlags.length; ++j) {
			GameCanvas.writeArray(dataOutputStream, secondaryFlags[j], 3);
		}
		GameCanvas.writeArray(dataOutputStream, killCounts, 1);
		dataOutputStream.writeInt(maxSlots);
		for (int k = 0; k < slots.length; ++k) {
			GameCanvas.writeArray(dataOutputStream, slots[k], 2);
		}
		for (int l = 0; l < equipped.length; ++l) {
			GameCanvas.writeArray(dataOutputStream, equipped[l], 2);
		}
		for (int n = 0; n < params.length; ++n) {
			GameCanvas.writeArray(dataOutputStream, params[n], 1);
		}
		GameCanvas.writeArray(dataOutputStream, bonus, 1);
		GameCanvas.writeArray(dataOutputStream, hotkeys, 1);
	}

	final void setSpeed(final int n) {
		attributes[5] = (byte) n;
	}

	/**
	 * Stats 12, 13 and 14 are stored at ten times their value; props[13] = 37 reads as 3.
	 */
	final int getStat(int index) {
		switch (index) {
			case 12:
			case 13:
			case 14: {
				return props[index] / 10;
			}
			default: {
				return props[index];
			}
		}
	}

	final void  addValue(final int amount, final int index)	{
		apply(amount, index, false);
	}

	/**
	 * Sets or adds one stat, then applies its rules: HP and MP clamp to their maxima, exp
	 * overflows into levels, stats 5 to 8 feed derived stats, level rises grant points, and a form
	 * change refreshes the animation. Cascades call addValue, which re-enters this method.
	 */
	private void apply(final int amount, final int index, final boolean set)
	{
		if (set) {
			props[index] = amount;
		} else {
			props[index] += amount;
		}
		switch (index) {
			case 0:
			case 19: {
				if (props[0] > props[19]) {
					props[0] = props[19];
				}
				break;
			}
			case 1:
			case 20: {
				if (props[1] > props[20]) {
					props[1] = props[20];
				}
				break;
			}
			// Exp overflow: level 1 with 250 exp pays 100 and reaches level 2 with 150, short of
			// the 300 needed next.
			case 4: {
				while (props[4] > 0 && props[4] >= costFor(props[11])) {
					props[4] -= costFor(props[11]);
					addValue(1, 11);
				}
				break;
			}
			case 5: {
				addValue(amount * 5, 19);
				addValue(amount * 5, 0);
				break;
			}
			// Stats 12 and 13 are in tenths, so a point of stat 6 adds 0.5 to stat 13 and 0.2 to
			// stat 12 as getStat reads them.
			case 6: {
				addValue(amount * 5, 13);
				addValue(amount << 1, 12);
				break;
			}
			case 7: {
				addValue(amount, 2);
				break;
			}
			case 8: {
				addValue(amount * 3, 20);
				addValue(amount * 3, 1);
				addValue(amount << 1, 13);
				break;
			}
			case 11: {	//升级
				// One round fewer when the level was 0 before, so loading level 5 from 0 grants 4.
				// Each round gives a skill point (15), 3 to stat 9 and three points to stats 5 +
				// world.randomInt(4); HP and MP then refill and one effect play is queued.
				int loops = ((props[index] - amount) > 0) ? amount : (amount - 1);
				props[21] = costFor(props[11]);
				for (int k = 0; k < loops; ++k) {
					addValue(1, 15);
					addValue(3, 9);
					for (int n = 0; n < 3; ++n) {
						addValue(1, 5 + world.randomInt(4));
					}
				}
				props[0] = props[19];
				props[1] = props[20];
				effectPlaying = true;
				stats[7]++;
				// Redraws up to 10 times, 20 ms apart, so the effect shows before returning; stops
				// early once draw clears effectPlaying.
				for (int i = 0; loops > 0 && i < 10 && effectPlaying; ++i) {
					if (world.inScript) {
						world.redrawFlags = 3;
					} else {
						world.redrawFlags = 127;
					}
					canvas.refresh();
					GameCanvas.sleep(20);
				}
				break;
			}
		}
		// Stat 18 is the form, which changes the animation set.
		if (index == 18) {
			setAction(attributes[8], attributes[9]);
		}
	}

	/**
	 * level * (level + 1) * 50 in effect; level 2 gives 2 * 300 / 2 = 300.
	 */
	private static int costFor(int level) {
		return(level * ((level + 1) * 100) / 2);
	}

	/**
	 * Timers 0 to 17 are restarted, stopped or started together by these three methods.
	 */
	final void clearTimers() {
		for (int i = 0; i < 18; ++i) {
			MultiStopwatch.restart(i);
		}
	}

	final void pauseTimers() {
		for (int i = 0; i < 18; ++i) {
			MultiStopwatch.stop(i);
		}
	}

	final void resumeTimers() {
		for (int i = 0; i < 18; ++i) {
			MultiStopwatch.start(i);
		}
	}

	/**
	 * Zeroes the kill count for the monster a quest needs when it has a kill goal (column 2 above
	 * 0); for side quests the count is kept if any unlocked side quest needs the same monster.
	 */
	public final void resetCounter(final int actionIdx, final int flagsIdx) {
		if (flagsIdx == 0) {
			int counterLimit;
			if ((counterLimit = GameCanvas.tableCell(canvas.mainQuestTable, actionIdx, 2, 0, null, false)) > 0) {
				int monsterRow = GameCanvas.tableCell(canvas.mainQuestTable, actionIdx, 1, 0, null, false);
				killCounts[monsterRow] = 0;
			}
		} else if (flagsIdx == 1) {
			int counterLimit;
			if ((counterLimit = GameCanvas.tableCell(canvas.sideQuestTable, actionIdx, 2, 0, null, false)) > 0){
				int monsterRow = GameCanvas.tableCell(canvas.sideQuestTable, actionIdx, 1, 0, null, false);
				boolean found = false;
				for (int i = 0; i < unlockedList.size(); ++i) {
					if (monsterRow == GameCanvas.tableCell(canvas.sideQuestTable, ((Integer) unlockedList.elementAt(i)).intValue(), 1, 0, null, false)) {
						found = true;
					}
				}
				if (!found) {
					killCounts[monsterRow] = 0;
				}
			}
		}
	}

	/**
	 * Sets flag << flagIdx in the quest's flag byte, or clears bit flagIdx when flag is 0; a
	 * negative byte is reset to 0 first. Any main quest change except to bit 2 makes that quest
	 * the tracked one.
	 */
	public final void setFlag(final int index, final int flagIdx, final int flag, final int flagsIdx) {
		if (flagsIdx == 0 && flagIdx != 2) {
			SkillManager.selectedIndex = index;
		}
		if (flag != 0) {
			if (flagsIdx == 0) {
				if (primaryFlags[index][0] < 0) {
					primaryFlags[index][0] = 0;
				}
				primaryFlags[index][0] |= flag << flagIdx;
			} else {
				if (secondaryFlags[index][0] < 0) {
					secondaryFlags[index][0] = 0;
				}
				secondaryFlags[index][0] |= flag << flagIdx;
			}
		} else if (flagsIdx == 0) {
			if (primaryFlags[index][0] < 0) {
				primaryFlags[index][0] = 0;
			}
			primaryFlags[index][0] &= ~(1 << flagIdx);
		} else {
			if (secondaryFlags[index][0] < 0) {
				secondaryFlags[index][0] = 0;
			}
			secondaryFlags[index][0] &= ~(1 << flagIdx);
		}
		// A side quest joins unlockedList when bit 0 is set to 1 and leaves when bit 2 is set to
		// 1; setting bit 0 twice adds it twice.
		if (flagsIdx == 1) {
			switch (flagIdx) {
				case 0: {
					if (flag == 1) {
						unlockedList.addElement(new Integer(index));
					}
					break;
				}
				case 2: {
					if (flag == 1) {
						unlockedList.removeElement(new Integer(index));
					}
					break;
				}
			}
		}
		refreshQuestMarks();
	}

	/**
	 * Map and unit ids are cast to byte; refreshQuestMarks compares them with the current map and
	 * actors.
	 */
	public final void setQuestPlace(final int index, final int mapId, final int unitId, final int flagsIdx) {
		if (flagsIdx == 0) {
			primaryFlags[index][1] = (byte) mapId;
			primaryFlags[index][2] = (byte) unitId;
		} else {
			secondaryFlags[index][1] = (byte) mapId;
			secondaryFlags[index][2] = (byte) unitId;
		}
		refreshQuestMarks();
	}

	/**
	 * Keeps the done bit equal to whether the goal is met, for the tracked main quest (flagsIdx 0)
	 * or every unlocked side quest. When a goal becomes met, event 14 runs on each map script from
	 * index 1. Returns whether any flag changed.
	 */
	private boolean checkQuestGoals(final int flagsIdx) {
		boolean didApply = false;
		if (flagsIdx == 0) {
			if (SkillManager.selectedIndex >= 0 && SkillManager.selectedIndex < primaryFlags.length) {
				final int selected = SkillManager.selectedIndex;
				// True only when the met state differs from the stored done bit, so each change is
				// handled once.
				final boolean c = isQuestTaken(selected, primaryFlags) && !isQuestClosed(selected, primaryFlags) && hasQuestGoal(selected, world.mainCanvas.mainQuestTable) && meetsRequirements(selected, world.mainCanvas.mainQuestTable) != isQuestDone(selected, primaryFlags);
				if (c) {
					setFlag(selected, 1, meetsRequirements(selected, world.mainCanvas.mainQuestTable) ? 1 : 0, 0);
					if (meetsRequirements(selected, world.mainCanvas.mainQuestTable)) {
						for (int i = 1; i < world.mapScripts.length; ++i) {
							world.runScript(world.mapScripts[i], 14, world.scriptState(-1, i, 0, false), 0, world.scriptTexts[i], null);
						}
					}
				}
				final boolean b = c;
				if (b) {
					didApply = true;
				}
			}
		} else {
			for (int i = 0; i < unlockedList.size(); ++i) {
				int selected2 = ((Integer) unlockedList.elementAt(i)).intValue();
				final boolean c = isQuestTaken(selected2, secondaryFlags) && !isQuestClosed(selected2, secondaryFlags) && hasQuestGoal(selected2, world.mainCanvas.sideQuestTable) && meetsRequirements(selected2, world.mainCanvas.sideQuestTable) != isQuestDone(selected2, secondaryFlags);
				if (c) {
					setFlag(selected2, 1, meetsRequirements(selected2, world.mainCanvas.sideQuestTable) ? 1 : 0, 1);
					if (meetsRequirements(selected2, world.mainCanvas.sideQuestTable)) {
						for (int j = 1; j < world.mapScripts.length; ++j) {
							world.runScript(world.mapScripts[j], 14, world.scriptState(-1, j, 0, false), 0, world.scriptTexts[j], null);
						}
					}
				}
				final boolean b2 = c;
				if (b2) {
					didApply = true;
				}
			}
		}
		if (didApply) {
			refreshQuestMarks();
		}
		return didApply;
	}

	/**
	 * Gives each actor the flag byte of its quest, or -1. The tracked main quest wins when its map
	 * equals GameWorld.packedValue(2, 0, false) and the actor's attributes[7] equals its unit id;
	 * otherwise the first side quest matching the same way is used. Actors without frames get -1.
	 */
	final void refreshQuestMarks() {
		MapUnit actor;
		for (int i = 0; i < world.actors.size(); ++i) {
			actor = (MapUnit) world.actors.elementAt(i);
			int j = 0;
			if (selectedIndex == -1 || primaryFlags[selectedIndex][1] != GameWorld.packedValue(2, 0, false) || actor.frames == null || actor.attributes[7] != primaryFlags[selectedIndex][2]) {
				for (; j < secondaryFlags.length; ++j) {
					if (secondaryFlags[j][1] == GameWorld.packedValue(2, 0, false) && actor.frames != null && actor.attributes[7] == secondaryFlags[j][2]) {
						actor.setQuestMark(secondaryFlags[j][0]);
						break;
					}
				}
				if (j == secondaryFlags.length) {
					actor.setQuestMark(-1);
				}
			} else {
				actor.setQuestMark(primaryFlags[selectedIndex][0]);
			}
		}
	}

	/**
	 * The byte must be positive first, so -1 and any byte with bit 7 set read as false in all
	 * three tests.
	 */
	static boolean isQuestTaken(final int n, final byte[][] array) {
		if (array[n][0] > 0 && (array[n][0] & 0x1) != 0x0) {
			return true;
		}
		return false;
	}

	private static boolean isQuestClosed(final int n, final byte[][] array) {
		if (array[n][0] > 0 && (array[n][0] >> 2 & 0x1) != 0x0) {
			return true;
		}
		return false;
	}

	static boolean isQuestDone(final int n, final byte[][] array) {
		if (array[n][0] > 0 && (array[n][0] >> 1 & 0x1) != 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * Columns: 1 monster row, 2 kills needed, 3 item id, 4 items needed. No goal when both targets
	 * are -1 or both amounts are 0.
	 */
	private boolean hasQuestGoal(final int n, final Vector vector) {
		final int monsterRow = GameCanvas.tableCell(vector, n, 1, 0, null, false);
		final int killsNeeded = GameCanvas.tableCell(vector, n, 2, 0, null, false);
		int itemId = GameCanvas.tableCell(vector, n, 3, 0, null, false);
		int itemsNeeded = GameCanvas.tableCell(vector, n, 4, 0, null, false);
		if ((monsterRow == -1 && itemId == -1) || (killsNeeded == 0 && itemsNeeded == 0)) {
			return false;
		}
		return true;
	}

	/**
	 * Both the item and the kill condition must hold; a row with a negative item id or monster row
	 * never counts as met.
	 */
	private boolean meetsRequirements(final int n, final Vector vector) {
		boolean b = false;
		boolean b2 = false;
		final int monsterRow = GameCanvas.tableCell(vector, n, 1, 0, null, false);
		final int killsNeeded = GameCanvas.tableCell(vector, n, 2, 0, null, false);
		int itemId = GameCanvas.tableCell(vector, n, 3, 0, null, false);
		int itemsNeeded = GameCanvas.tableCell(vector, n, 4, 0, null, false);
		if (itemId >= 0 && itemCount(itemId) >= itemsNeeded) {
			b = true;
		}
		if (monsterRow >= 0 && killCounts[monsterRow] >= killsNeeded) {
			b2 = true;
		}
		if (b && b2) {
			return true;
		}
		return false;
	}

	static void incrementCount(final int n) {
		++killCounts[n];
	}

	/**
	 * Sums every matching slot, as one item can fill several stacks.
	 */
	final int itemCount(final int n) {
		int n2 = 0;
		for (int i = 0; i < maxSlots; ++i) {
			if (slots[i][0] == n) {
				n2 += slots[i][1];
			}
		}
		return n2;
	}

	public final boolean isBagFull() {
		boolean filled = true;
		for (int i = 0; i < maxSlots; ++i) {
			if (slots[i][0] == 0) {
				filled = false;
				break;	//一旦发现未填充则直接退出
			}
		}
		return filled;
	}

	/**
	 * Slot -1 is ignored; at zero the id and level are cleared so the slot reads as empty.
	 */
	public final void consumeSlot(final int n) {
		if (n == -1) {
			return;
		}
		--slots[n][1];
		if (slots[n][1] <= 0) {
			slots[n][0] = 0;
			slots[n][2] = 0;
		}
	}	//use的时候将消耗

	/**
	 * First slot holding item n, or -1.
	 */
	public final int findSlot(final int n) {
		int n2 = -1;
		for (int i = 0; i < maxSlots; ++i) {
			if (slots[i][0] == n) {
				n2 = i;
				break;  //返回同一个
			}
		}
		return n2;
	}

	/**
	 * Items of kind above 8 stack up to 9 per slot, so with two full stacks of 9 a third slot
	 * opens. Otherwise the first empty slot gets count 1 and level 0; false when none is free.
	 */
	final boolean addItem(final int n, final int n2) {
		int j;
		int n3;
		for (n3 = -1, j = 0; j < maxSlots; ++j) {
			if (slots[j][0] == n && itemKind(slots[j][0]) > 8 && slots[j][1] < 9) {
				n3 = j;
				break;  //如果已经有现存的返回，并将数量自增
			}
		}
		if (n3 == -1) {
			int k = 0;
			while (k < maxSlots) {
				if (slots[k][0] == 0) {
					slots[k][0] = (short) n;
					slots[k][1] = 1;
					slots[k][2] = 0;
					return true;
				}
				++k;
			}
			return false;
		}
		++slots[n3][1];
		return true;
	}

	//将非空格向前移动
	public final void compact() {
		// Moves each slot with a count above 0 into the lowest empty one, keeping order: counts
		// [0,5,0,3] become [5,3,0,0]. dstI is the slot to fill and srcI the next source; the loop
		// ends when srcI passes maxSlots. A kind-13 item bound to hotkey 4 keeps its binding by
		// following its new index.
		int dstI = 0;
		int srcI = 0;
		for (int n = 0; n < maxSlots && srcI < maxSlots; n = dstI) {
			if (slots[n][1] == 0) { //如果当前格数量为0
				boolean searching;
				// srcI only moves forward; if behind the slot to fill, the search restarts just
				// past it.
				if (srcI < dstI) {
					srcI = dstI + 1;
					searching = true;
				} else {
					searching = false;
				}
				// Steps srcI past empty slots and swaps the first filled one into dstI; running
				// off the end moves nothing.
				while (true) {
					if (searching) {
						if (srcI < maxSlots && slots[srcI][1] == 0) {
							searching = false;
							continue;
						}
						if (srcI < maxSlots) {
							if (itemKind(slots[srcI][0]) == 13 && SkillManager.hotkeys[4] == srcI) {
								SkillManager.hotkeys[4] = n;
							}
							final short[] array = slots[srcI];
							slots[srcI] = slots[dstI];
							slots[dstI] = array;
						}
						break;
					}
					++srcI;
					searching = true;
				}
			}
			++dstI;
		}
	}

	/**
	 * Column 1 of the item table: 13 and 14 are usable in useItem, above 8 stacks in addItem,
	 * above 2 sends column 8 to defense.
	 */
	final int itemKind(final int n) {
		return GameCanvas.tableCell(world.mainCanvas.itemTable, n, 1, 0, null, false);
	}

	final int readField(final int n, final int n2, final String[] array) {
		return GameCanvas.tableCell(world.mainCanvas.itemTable, n, n2, 0, array, false);
	}

	/**
	 * Item text: name, column 10 after a colon if present, a price line from column 9 when
	 * nonzero, and each column 3 to 8 still positive after the level multiplier, labelled from
	 * text 14 for kinds above 2 else text 13. Kind 0 gives an empty string; 12 at level 2 shows
	 * 16.
	 */
	final String describe(int n, int n2/*0-4*/) {
		StringBuffer sb = new StringBuffer();
		final int level;
		if ((level = itemKind(n)) != 0) {
			String[] sv = { "" };
			readField(n, 0, sv);
			sb.append(sv[0]);
			sv[0] = "";
			readField(n, 10, sv);
			if (!sv[0].equals("")) {
				sb.append(":");
				sb.append(sv[0]);
			}
			int n4 = 0;
			n4 += readField(n, 9, null);
			if (n4 != 0) {
				sb.append("\n");
				sb.append("价格:" + n4);
			}
			sb.append("\n");
			int n5 = 0;
			for(int k = 3; k <= 8; ++k) {
				final int n10;
				if ((n10 = readField(n, k, null) * (100 + percentBonus[n2]) / 100) > 0) {
					if (n5 > 0) {
						sb.append(",");
					}
					++n5;
					sb.append(GameCanvas.lineAt(canvas.texts[level > 2 ? 14 : 13], k));
					sb.append(":");
					sb.append(n10);
				}
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Kind 13 adds column 3 to HP and column 4 to MP, clamped. Kind 14 replaces a running kind-14
	 * buff: the old amount leaves stat 7, column 5 is added and timer 6 starts the 20 s expiry.
	 * One unit is used for any kind, and hotkey 4 is cleared once the slot empties.
	 */
	public final void useItem(int slotIdx) {
		final int kind;
		if ((kind = readField(slots[slotIdx][0], 1, null)) == 13) {
			apply(readField(slots[slotIdx][0], 3, null), 0, false);
			apply(readField(slots[slotIdx][0], 4, null), 1, false);
		} else if (kind == 14) {
			addValue(-bonus[5], 7);
			MultiStopwatch.restart(6);
			onCooldown[6] = true;
			bonus[5] = readField(slots[slotIdx][0], 5, null);
			addValue(bonus[5], 7);
		}
		consumeSlot(slotIdx);
		if (slots[slotIdx][1] == 0){
			SkillManager.hotkeys[4] = -1;
		}
	}

	/**
	 * Swaps bag slot sIdx with equipment row eIdx, removing the old item's stats and adding the
	 * new one's at their levels. An empty equipment row puts id 0 in the bag slot, so its count is
	 * zeroed too; row 6 is the weapon, which changes the animation set.
	 */
	public final void equip(final int eIdx, final int sIdx) {
		if (sIdx >= 0 && sIdx < maxSlots) {
			applyItemStats(equipped[eIdx][0], equipped[eIdx][1], true);
			applyItemStats(slots[sIdx][0], slots[sIdx][2], false);
			if (equipped[eIdx][0] == 0){
				slots[sIdx][1] = 0;
			}
			final short n3 = slots[sIdx][0];
			slots[sIdx][0] = equipped[eIdx][0];
			equipped[eIdx][0] = n3;
			final short n4 = slots[sIdx][2];
			slots[sIdx][2] = equipped[eIdx][1];
			equipped[eIdx][1] = n4;
			if (eIdx == 6) {
				setAction(attributes[8], attributes[9]);
			}
		}
	}

	/**
	 * Ids of 0 or less do nothing. Columns 3 to 6 go to max HP, max MP, stat 7 and stat 6; column
	 * 8 to defense for kinds above 2, else attack. Negating before dividing gives the same size
	 * both ways as Java truncates toward zero: 20 at level 4 is +40 and -40.
	 */
	final void applyItemStats(final int n, final int n2, final boolean remove) {
		if (n > 0) {
			if (remove) {
				addValue(-readField(n, 3, null) * (100 + percentBonus[n2]) / 100, 19);
				addValue(-readField(n, 4, null) * (100 + percentBonus[n2]) / 100, 20);
				addValue(-readField(n, 5, null) * (100 + percentBonus[n2]) / 100, 7);
				addValue(-readField(n, 6, null) * (100 + percentBonus[n2]) / 100, 6);
				if (readField(n, 1, null) > 2) {
					addValue(-readField(n, 8, null) * (100 + percentBonus[n2]) / 100, 3);
				} else {
					addValue(-readField(n, 8, null) * (100 + percentBonus[n2]) / 100, 2);
				}
			} else {
				addValue(readField(n, 3, null) * (100 + percentBonus[n2]) / 100, 19);
				addValue(readField(n, 4, null) * (100 + percentBonus[n2]) / 100, 20);
				addValue(readField(n, 5, null) * (100 + percentBonus[n2]) / 100, 7);
				addValue(readField(n, 6, null) * (100 + percentBonus[n2]) / 100, 6);
				if (readField(n, 1, null) > 2) {
					addValue(readField(n, 8, null) * (100 + percentBonus[n2]) / 100, 3);
				} else {
					addValue(readField(n, 8, null) * (100 + percentBonus[n2]) / 100, 2);
				}
			}
		}
	}

	/**
	 * Handles key code n; b is true when update stepped the animation frame. Game codes -1 to -5
	 * share cases with the digit codes 48 to 57.
	 */
	final void handleInput(final int n, final boolean b) {
		MapUnit mapUnit;
		if (autoAttack) {
			for (int i = 0; i < world.sortedSprites.size(); ++i) {
				mapUnit = (MapUnit) world.sortedSprites.elementAt(i);
				if (isTargetable(mapUnit)) {
					mapUnit.takeDamage(calcDamage(true, getStat(2), mapUnit, 3), world.player);
				}
			}
			return;
		}
		// During the skill-2 channel (action 7) the player slides getRange per key unless a unit
		// with an animation is there, and the view follows.
		if (attributes[9] == 7) {
			switch (n) {
				case -4: //RIGHT
				case 54: {
					mapUnit = world.pickTarget(stats[0] + getRange(), stats[1], 8, 8, this, true);
					if (mapUnit != null && mapUnit.stats[5] >= 0) {
						return;
					}
					stats[0] = (short) (stats[0] + getRange());
					break;
				}
				case -3: //LEFT
				case 52: {
					mapUnit = world.pickTarget(stats[0] - getRange(), stats[1], 8, 8, this, true);
					if (mapUnit != null && mapUnit.stats[5] >= 0) {
						return;
					}
					stats[0] = (short) (stats[0] - getRange());
					break;
				}
				case -2: //DOWN
				case 56: {
					mapUnit = world.pickTarget(stats[0], stats[1] + getRange(), 8, 8, this, true);
					if (mapUnit != null && mapUnit.stats[5] >= 0) {
						return;
					}
					stats[1] = (short) (stats[1] + getRange());
					break;
				}
				case -1: //UP
				case 50: {
					mapUnit = world.pickTarget(stats[0], stats[1] - getRange(), 8, 8, this, true);
					if (mapUnit != null && mapUnit.stats[5] >= 0) {
						return;
					}
					stats[1] = (short) (stats[1] - getRange());
					break;
				}
				default: {
					return;
				}
			}
			final short[] screenToGrid = world.screenToGrid(stats[0], stats[1], null, true);
			attributes[0] = (byte) screenToGrid[0];	//grid x
			attributes[1] = (byte) screenToGrid[1];	//grid y;
			world.scrollTo(stats[0], stats[1], false, false);
			world.redrawFlags |= 6;
		} else if (n == 0) {
			if (b && attributes[9] != 0) {
				setAction(attributes[8], 0);
			}
		} else if (attributes[9] != 15) {
			int target = -1;
			switch (n) {
				case -5: //FIRE
				case 53: {
					idleTicks = 0;
					setAction(attributes[8], 3);
					streak++;
					break;
				}
				case -4: //RIGHT
				case 54: {
					target = 1;
					break;
				}
				case -3: //LEFT
				case 52: {
					target = 3;
					break;
				}
				case -2: //DOWN
				case 56: {
					target = 0;
					break;
				}
				case -1: //UP
				case 50: {
					target = 2;
					break;
				}
				// The * key uses the item bound to hotkey 4.
				case 42: {
					if (SkillManager.hotkeys[4] != -1) {
						useItem(SkillManager.hotkeys[4]);
					}
					break;
				}
				case 48: {
					changeForm();
					canvas.clearKeys();
					break;
				}
				// In form 0 keys 1, 3, 7 and 9 cast hotkeys 0 to 3; in other forms 1 and 3 cast
				// skills 12 and 13 and 7 and 9 do nothing.
				case 49:
				case 51:
				case 55:
				case 57: {
					int selected = -1;
					switch (n) {
						case 49: {
							if (props[18] == 0) {
								selected = hotkeys[0];
								break;
							}
							selected = 12;
							break;
						}
						case 51: {
							if (props[18] == 0) {
								selected = hotkeys[1];
								break;
							}
							selected = 13;
							break;
						}
						case 55: {
							if (props[18] == 0) {
								selected = hotkeys[2];
							}
							break;
						}
						case 57: {
							if (props[18] == 0) {
								selected = hotkeys[3];
							}
							break;
						}
					}
					if (selected >= 0 && selected <= 13) {
						canvas.clearKeys();
						// A cast needs the skill learned, off cooldown and enough MP for its
						// level.
						if (params[selected][2] > 0) {
							if (!onCooldown[selected]) {
								if (manaCosts[selected * 5 + params[selected][2] - 1] <= props[1]) {
									addValue(-manaCosts[selected * 5 + params[selected][2] - 1], 1);
									if (selected != 13 && selected != 12) {
										MultiStopwatch.restart(selected);
									} else {
										MultiStopwatch.restart(selected);
									}
									onCooldown[selected] = true;
									switch (selected) {
										case 0: {
											MultiStopwatch.restart(0);
											setAction(attributes[8], 11);
											spawnProjectile(1, selected, attributes[8], true);
											break;
										}
										case 1: {
											MultiStopwatch.restart(1);
											setAction(attributes[8], 10);
											break;
										}
										case 2: {
											MultiStopwatch.restart(14);
											castEndTime = 1000 * (params[selected][5] + levelValue(params[selected][6], 0));
											setAction(attributes[8], 7);
											break;
										}
										case 3: {
											MultiStopwatch.restart(16);
											autoAttack = true;
											setAction(attributes[8], 12);
											break;
										}
										case 4: {
											MultiStopwatch.restart(15);
											boosted = true;
											// Level values are in hundredths of a percent: attack
											// 250 with value 2000 adds 250 * 2000 / 10000 = 50.
											bonus[0] = getStat(2) * levelValue(4, 0) / 10000;
											bonus[1] = getStat(3) * levelValue(4, 1) / 10000;
											addValue(bonus[0], 2);
											addValue(bonus[1], 3);
											setAction(attributes[8], 9);
											spawnProjectile(2, selected, 0, true);
											break;
										}
										case 5: {
											MultiStopwatch.restart(5);
											setAction(attributes[8], 8);
											spawnProjectile(3, selected, 0, true);
											break;
										}
										case 12: {
											MultiStopwatch.restart(12);
											setAction(attributes[8], 13);
											break;
										}
										case 13: {
											MultiStopwatch.restart(13);
											setAction(attributes[8], 14);
											break;
										}
									}
									// Marks the unit busy; update sets active again outside
									// actions 7 to 14.
									active = false;
								} else {
									Hud.showMessage(GameCanvas.lineAt(canvas.texts[21], 1));
								}
							}
							else {
								Hud.showMessage(GameCanvas.lineAt(canvas.texts[21], 2));
								System.out.println(" 冷却中");
							}
						}
						else {
							Hud.showMessage(GameCanvas.lineAt(canvas.texts[21], 14));
							System.out.println(" 技能未开启");
						}
					}
					break;
				}
			}
			// A new direction only turns the player; the direction already faced starts walking
			// from frame 0.
			if (target >= 0) {
				if (attributes[8] != target) {
					setAction(target, attributes[9]);
				}
				else if (attributes[9] != 1) {
					setAction(target, 1);
					stats[9] = 1;
					world.redrawFlags |= 5;
				}
			}
		}
	}

	/**
	 * A skill sits on only one of keys 0 to 3, so binding it clears its other key; slot 4 holds a
	 * bag index and is left as is.
	 */
	static void setHotkey(final int n, final int n2) {
		if (n != 4) {
			for (int i = 0; i < SkillManager.hotkeys.length-1; ++i) {
				if (n2 == SkillManager.hotkeys[i]) {
					SkillManager.hotkeys[i] = -1;
				}
			}
		}
		SkillManager.hotkeys[n] = n2;
	}

	/**
	 * Value n2 of skill n at its current level, or 0 when unlearned or the level has fewer values.
	 */
	private int levelValue(final int n, final int n2) {
		short n3 = 0;
		if (params[n][2] > 0) {
			final int n4 = n * 5 + (params[n][2] - 1);
			if (n2 < levelValues[n4].length) {
				n3 = levelValues[n4][n2];
			}
		}
		return n3;
	}

	final int weaponKind() {
		return readField(equipped[6][0], 1, null);
	}

	/**
	 * Passes the gap between weapon columns 8 and 7 to world.randomInt.
	 */
	final int rollWeaponSpread() {
		return world.randomInt(readField(equipped[6][0], 8, null) - readField(equipped[6][0], 7, null));
	}

	public final int getForm() {
		return props[18];
	}

	public final void setForm(final int n) {
		apply(n, 18, true);
	}

	/**
	 * Sets or clears bit 1 of stat index + 15, keeping bit 0; when the stat drops to 0 the form is
	 * cycled.
	 */
	public final void setFormFlag(final int index, final boolean b) {
		final int n2 = index + 15;
		final int level = getStat(n2);
		if (b) {
			apply(level | 0x2, n2, true);
		} else {
			apply(level & 0x1, n2, true);
			if (getStat(n2) == 0) {
				changeForm();
			}
		}
	}

	/**
	 * Stats 16 and 17 are forced to 1 first, so the tests below always pass and the form cycles 0,
	 * 1, 2, 0; animFrame restarts the change animation on entering form 1 or 0, not 2.
	 */
	private void changeForm() {
		apply(1, 17, true);
		apply(1, 16, true);
		switch (getStat(18)) {
			case 0: {
				if (getStat(17) != 0 || getStat(16) != 0) {
					setForm((getStat(16) != 0) ? 1 : 2);
					animFrame = 0;
					break;
				}
				break;
			}
			case 1: {
				if (getStat(17) != 0) {
					setForm(2);
				} else {
					setForm(0);
					animFrame = 0;
				}
				break;
			}
			case 2: {
				setForm(0);
				animFrame = 0;
				break;
			}
		}
	}

	/**
	 * Spends a skill point (stat 15) to raise a skill one level, up to 5, once the prerequisite
	 * has its minimum level. Passive skills use the value of the level being reached, read before
	 * the raise: skill 6 at level 0 uses levelValues[30]. Failures show a line of text 21.
	 */
	public final void upgrade(final int skillIdx) {
		if (getStat(15) > 0) {
			if (params[skillIdx][1] == 0 || params[params[skillIdx][0]][2] >= params[skillIdx][1]) {
				if (params[skillIdx][2] < 5) {
					switch (skillIdx) {
						case 6: {
							addValue(levelValues[skillIdx * 5 + params[skillIdx][2]][0], 6);
							addValue(levelValues[skillIdx * 5 + params[skillIdx][2]][0], 7);
							addValue(levelValues[skillIdx * 5 + params[skillIdx][2]][0], 8);
							break;
						}
						case 7: {
							// Skills 7 and 11 store the value divided by 100, replacing the
							// previous one.
							bonus[4] = levelValues[skillIdx * 5 + params[skillIdx][2]][0] / 100;
							break;
						}
						case 9: {
							addValue(levelValues[skillIdx * 5 + params[skillIdx][2]][0], 13);
							break;
						}
						case 11: {
							bonus[2] = levelValues[skillIdx * 5 + params[skillIdx][2]][0] / 100;
							break;
						}
					}
					addValue(-1, 15);
					++params[skillIdx][2];		//技能Lv++
				} else {
					Hud.showMessage(GameCanvas.lineAt(canvas.texts[21], 4));
					System.out.println(" 已经达到最高级别 ");
				}
			} else {
				Hud.showMessage(GameCanvas.lineAt(canvas.texts[21], 5));
				System.out.println(names[params[skillIdx][0]][0] + " 需要达到" + params[skillIdx][1]);
			}
		} else {
			Hud.showMessage(GameCanvas.lineAt(canvas.texts[21], 3));
			System.out.println(" 技能点不足！");
		}
	}

	/**
	 * Paints the HP, MP and exp bars, then the form-change animation or the hotkey bar with
	 * cooldown shades. Anything thrown, such as a zero maximum in a bar, is printed and the rest
	 * skipped.
	 */
	final void draw(final Graphics graphics) {
		if (frames == null) {
			return;
		}
		canvas.drawVectorSprite(graphics, canvas.uiSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, 26, 0);
		canvas.drawVectorSprite(graphics, canvas.uiSprites, 0, 0, 26, 1);
		try {
			// Current and maximum stat for each bar: HP, MP, exp.
			final int[] array = { 0, 19, 1, 20, 4, 21 };
			for (int i = 0; i < 3; ++i) {
				int n2 = 0;
				final boolean b = i == 2;
				final int n3 = world.dialogRects[(i << 2) + 2] - world.dialogRects[i << 2] + 1;
				final int n4 = world.dialogRects[(i << 2) + 3] - world.dialogRects[(i << 2) + 1] + 1;
				// Shaded width from the right end: width 60 with HP 30 of 120 gives 60 * 90 / 120
				// = 45.
				n2 = n3 * (getStat(array[(i << 1) + 1]) - getStat(array[i << 1])) / getStat(array[(i << 1) + 1]);
				int n5 = 0 - GameCanvas.screenWidth / 2;
				int n6 = 0 - GameCanvas.screenHeight / 2;
				if (b) {
					n5 = 0;
					n6 = GameCanvas.screenHeight / 2;
				}
				graphics.setColor(3684408);
				graphics.fillRect(n5 + world.dialogRects[(i << 2) + 2] - n2, n6 + world.dialogRects[(i << 2) + 1], n2, n4);
			}
			// The hotkey bar is hidden while the player is within 20 pixels of the screen bottom.
			int n7 = 0 + world.player.stats[1] + world.viewState[7];
			if (n7 > GameCanvas.screenHeight - 20) {
				return;
			}
			n7 = 0 + GameCanvas.screenHeight / 2;
			// Each animation frame shows for two draws.
			if (animFrame / 2 < GameCanvas.getFrameCount((props[18] != 0) ? canvas.mapSprites : canvas.buttonSprites)) {
				canvas.drawVectorSprite(graphics, (props[18] != 0) ? canvas.mapSprites : canvas.buttonSprites, 0 + GameCanvas.screenWidth / 2, n7 + GameCanvas.screenHeight / 2, animFrame / 2, -1);
				++animFrame;
			} else {
				animFrame = 100;
				canvas.drawVectorSprite(graphics, (props[18] == 0) ? canvas.mapSprites : canvas.buttonSprites, 0 + GameCanvas.screenWidth / 2, n7 + GameCanvas.screenHeight / 2, 0, -1);
				if (props[18] != 0) {
					final int n8 = world.extraRects[14] - world.extraRects[12];
					final int n9 = world.extraRects[15] - world.extraRects[13];
					for (int j = 0; j < 2; ++j) {
						canvas.drawVectorSprite(graphics, canvas.uiSprites, 0 + (world.extraRects[12] + world.extraRects[14]) / 2 + j * n8, n7 + (world.extraRects[13] + world.extraRects[15]) / 2, 11, j + 69);
						canvas.drawVectorSprite(graphics, canvas.uiSprites, 0 + world.extraRects[20] + j * n8, n7 + world.extraRects[21], 10, j + 21);
						// The shade starts lower as time passes: height 20, cooldown 10 s and 4 s
						// gone give an offset of 8, leaving the bottom 12 pixels dark.
						if (onCooldown[j + 12]) {
							graphics.setColor(0);
							final int n10 = 0 + world.extraRects[12] + j * n8 + 1;
							final int n11 = n7 + world.extraRects[13] + 1;
							final int n12 = n8 - 1;
							final int n13 = n9 - 1;
							graphics.setClip(n10, n11, n12, n13);
							graphics.fillRect(n10, n11 + (int) (n13 * MultiStopwatch.getElapsed(j + 12) / (params[j + 12][4] * 1000)), n12, n13);
						}
					}
					if (SkillManager.hotkeys[4] != -1) {
						canvas.drawVectorSprite(graphics, canvas.uiSprites, 0 + (world.extraRects[12] + world.extraRects[14]) / 2 + n8 * 2, n7 + (world.extraRects[13] + world.extraRects[15]) / 2, 11, readField(slots[SkillManager.hotkeys[4]][0], 2, null) - 1);
						canvas.drawVectorSprite(graphics, canvas.uiSprites, 0 + world.extraRects[20] + n8 * 2, n7 + world.extraRects[21], 10, 25);
					}
				} else {
					final int n14 = world.dialogRects[14] - world.dialogRects[12];
					final int n15 = world.dialogRects[15] - world.dialogRects[13];
					// Each bound hotkey gets its own column; skill icons are 57 + skill, item
					// icons come from item column 2.
					for (int k = 0; k < SkillManager.hotkeys.length; ++k) {
						if (SkillManager.hotkeys[k] != -1) {
							if (k == 4) {
								canvas.drawVectorSprite(graphics, canvas.uiSprites, 0 + (world.dialogRects[12] + world.dialogRects[14]) / 2 + k * n14, n7 + (world.dialogRects[13] + world.dialogRects[15]) / 2, 11, readField(slots[SkillManager.hotkeys[k]][0], 2, null) - 1);
							} else {
								canvas.drawVectorSprite(graphics, canvas.uiSprites, 0 + (world.dialogRects[12] + world.dialogRects[14]) / 2 + k * n14, n7 + (world.dialogRects[13] + world.dialogRects[15]) / 2, 11, SkillManager.hotkeys[k] + 57);
							}
							canvas.drawVectorSprite(graphics, canvas.uiSprites, 0 + world.dialogRects[20] + k * n14, n7 + world.dialogRects[21], 10, k + 21);
							if (k != 4 && onCooldown[SkillManager.hotkeys[k]]) {
								graphics.setColor(0);
								final int n16 = 0 + world.dialogRects[12] + k * n14 + 1;
								final int n17 = n7 + world.dialogRects[13] + 1;
								final int n18 = n14 - 1;
								final int n19 = n15 - 1;
								graphics.setClip(n16, n17, n18, n19);
								graphics.fillRect(n16, n17 + (int) (n19 * MultiStopwatch.getElapsed(SkillManager.hotkeys[k]) / (params[SkillManager.hotkeys[k]][4] * 1000)), n18, n19);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores direction n (above 3 picks a random one) and action n2, then picks animation stats[5]
	 * from frame 0; without frames it is -1.
	 */
	final void setAction(final int n, final int n2) {
		//大于3时随机方向
		final int n4 = (n > 3) ? world.randomInt(4) : n;
		this.stats[3] = 0;
		attributes[8] = (byte) n4;
		attributes[9] = (byte) n2;
		if (frames == null) {
			this.stats[5] = -1;
			return;
		}
		// Animation group from form and weapon kind; each group holds 24 animations, 4 directions
		// for each of actions 0 to 5.
		final int n5 = (props[18] << 1) + weaponKind() - 1;
		this.stats[9] = 0;
		if (attributes[9] < 6) {
			// Attacks take action rows 3, 4 and 5 in turn: facing 1, streak 4, group 0 gives 1 + 4
			// * 4 = 17.
			if (attributes[9] == 3) {
				//attack
				this.stats[5] = (short) (attributes[8] + 4 * (attributes[9] + (streak % 3)) + (n5 * 6 << 2));
			} else {
				this.stats[5] = (short) (attributes[8] + 4 * attributes[9] + (n5 * 6 << 2));
			}
		} else {
			// Skill actions use fixed bases offset by weapon kind and, for most, direction.
			switch (attributes[9]) {
				case 7: {
					stats[5] = (short) (152 + weaponKind() - 1);
					break;
				}
				case 8:
				case 9:
				case 11: {
					stats[5] = (short) (144 + (weaponKind() - 1 << 2) + attributes[8]);
					break;
				}
				case 10: {
					stats[5] = (short) (166 + (weaponKind() - 1 << 2) + attributes[8]);
					break;
				}
				case 12: {
					stats[5] = (short) (174 + (weaponKind() - 1 << 2) + attributes[8]);
					break;
				}
				case 13: {
					stats[5] = (short) (154 + (props[18] - 1 << 1) + weaponKind() - 1);
					break;
				}
				case 14: {
					stats[5] = (short) (158 + ((props[18] - 1 << 1) + (weaponKind() - 1) << 2) + attributes[8]);
					break;
				}
			}
		}
		loadHitBox(this.stats[5], this.stats[9]);
	}

	/**
	 * With n at or above 0 runs event n through the unit's map script (attributes[7]) or the
	 * global one. Otherwise runs one animation tick, the per-action logic and key n2, returning
	 * true only when a walk meets a unit without frames or one that takes event 4.
	 */
	final boolean update(final int n, final int n2) {
		final int kind = getKind();
		if (n >= 0) {
			if (kind <= 0 && frames != null) {
				return false;
			}
			if (attributes[7] > 0) {
				return world.runScript(world.mapScripts[attributes[7]], n, world.scriptState(-1, attributes[7], 0, false), world.scriptState(-1, 0, 0, false), world.scriptTexts[attributes[7]], this);
			}
			return world.runScript(null, n, 1, world.scriptState(-1, 0, 0, false), world.scriptTexts[0], this);
		} else {
			boolean b = false;
			boolean b2 = false;
			if (stats[5] >= 0 && frames != null) {
				// Ticks per frame; under 2 the frame steps every tick. b marks a step, b2 a wrap
				// to frame 0.
				final int n4 = (flags & 0xF) * moveSpeed;
				if (n4 < 2 || stats[3] % n4 == 0) {
					// The hit action pushes the unit one step opposite its facing.
					if (attributes[9] == 2) {
						move((attributes[8] + 2) % 4, 1);
					}
					stats[3] = 0;
					final int length = frames[stats[5]].length;
					if (stats[9] + 1 < length) {
						++stats[9];
					}
					else {
						stats[9] = 0;
						b2 = true;
					}
					loadHitBox(stats[5], stats[9]);
					world.redrawFlags |= 0x5;
					b = true;
				}
				if (!b2 && attributes[9] == 2) {
					aimDirection = (byte) (stats[9] * moveSpeed + (GameWorld.counters[0] / moveSpeed % (flags & 0xF)));
				}
				final int n6 = (overlayTimer & 0xF) * animSpeed;
				if (overlay != null && (n6 < 2 || stats[4] % n6 == 0)) {
					stats[4] = 0;
					final int length2 = overlay.length;
					if (attributes[17] + 1 < length2) {
						++attributes[17];
					} else {
						attributes[17] = 0;
					}
					world.redrawFlags |= 0x5;
				}
				// Outside attacks idleTicks grows; after three frame lengths, 12 ticks when a
				// frame lasts 4, the streak resets.
				if (attributes[9] != 3) {
					++idleTicks;
					if (idleTicks >= n4 * 3) {
						idleTicks = 0;
						streak = 0;
					}
				}
			}
			if (attributes[9] < 7 || attributes[9] > 14) {
				active = true;
			}
			switch (attributes[9]) {
				// Idle counts attributes[4] down; on a wrap it holds (action 15) or lets
				// non-player units think.
				case 0: {
					if (attributes[4] > 0) {
						--attributes[4];
					}
					if (b2) {
						if (attributes[4] > 0) {
							setAction(attributes[8], 15);
						}
						else if (kind > 0) {
							think(kind);
						}
					}
					break;
				}
				case 1: {
					if (frames != null) {
						final int range = getRange();
						final short[] stepPosition = world.stepPosition(stats[0], stats[1], range, attributes[8]);
						final short n10 = stepPosition[0];
						final short n11 = stepPosition[1];
						MapUnit mapUnit = world.pickTarget(n10, n11, 8, 8, this, true);
						if (mapUnit != null && mapUnit != this) {
							// The player stops at a unit without frames or one that takes event 4;
							// other units turn to the player and attack.
							if (kind == 0) {
								if (mapUnit.frames == null) {
									return true;
								}
								if (mapUnit.update(4, 0)) {
									return true;
								}
							}
							else {
								final byte[] array3 = { 0, 0, 0, 0 };
								fillDirectionOrder(array3, world.player.stats[0], world.player.stats[1]);
								setAction(array3[0], 3);
							}
							if (mapUnit.frames == null) {
								mapUnit = null;
							}
						}
						if (mapUnit == null) {
							stats[0] = n10;
							stats[1] = n11;
							final short[] screenToGrid = world.screenToGrid(stats[0], stats[1], null, true);
							attributes[0] = (byte) screenToGrid[0];
							attributes[1] = (byte) screenToGrid[1];
							if (kind == 0) {
								world.scrollTo(stats[0], stats[1], false, false);
							}
							world.redrawFlags |= 0x6;
						}
					}
					if (b2 && kind != 0) {
						think(kind);
					}
					break;
				}
				// Other actions hit while the hitbox is non-empty, then fall through to the wrap
				// check of actions 2 and 17.
				default: {
					if (hitRight != 0 && hitBottom != 0) {
						applyAttack(true, getStat(2), -1);
					}
				}
				case 2:
				case 17: {
					if (b2) {
						think(kind);
					}
					break;
				}
				// Skill-2 channel: hits each tick, ends when timer 14 passes castEndTime.
				case 7: {
					if (hitRight != 0 && hitBottom != 0) {
						applyAttack(true, getStat(2), 2);
					}
					if (MultiStopwatch.getElapsed(14) > castEndTime) {
						active = true;
						think(kind);
					}
					break;
				}
				case 10: {
					if (hitRight != 0 && hitBottom != 0) {
						applyAttack(true, getStat(2), 1);
					}
					if (b2) {
						think(kind);
					}
					break;
				}
				case 15: {
					if (attributes[4] > 0) {
						--attributes[4];
					}
					else {
						setAction(attributes[8], 0);
					}
					break;
				}
				case 16: {
					if (b2) {
						die();
					}
					break;
				}
			}
			// Keys are read only when idle, walking, channelling or auto attacking.
			if (attributes[9] < 2 || attributes[9] == 7 || autoAttack) {
				handleInput(n2, b);
			}
			++stats[3];
			return false;
		}
	}

	/**
	 * Plays the level-up effect over the unit, two draws per frame; each finished play lowers
	 * stats[7] and the last clears effectPlaying.
	 */
	final void draw(final Graphics graphics, final short[] array) {
		super.draw(graphics, array);
		if (stats[5] < 0) {
			return;
		}
		int n = 0 + stats[0] + world.viewState[6];
		int n2 = 0 + stats[1] + world.viewState[7];
		if (effectPlaying) {
			if (stats[8] / 2 < GameCanvas.getFrameCount(canvas.panelSprites)) {
				canvas.drawVectorSprite(graphics, canvas.panelSprites, n, n2, stats[8] / 2, -1);
				++stats[8];
			} else {
				stats[8] = 0;
				--stats[7];
				if (stats[7] == 0) {
					effectPlaying = false;
				}
			}
		}
	}

	/**
	 * No animation or the death action (16) counts as dormant.
	 */
	final boolean isDormant(final boolean b) {
		if (stats[5] < 0) {
			return true;
		}
		if (attributes[9] == 16) {
			return true;
		}
		return false;
	}

	/**
	 * Pages hold 7 slots; GameWorld.slotCount is pages + 3, or 6 for up to 3 pages, so 56 slots
	 * give 8 pages and 11.
	 */
	private void setSlotLimit(final int n) {
		maxSlots = n;
		int pages;
		if ((pages = n / 7 + ((maxSlots % 7 == 0) ? 0 : 1)) > 3) {
			GameWorld.slotCount = pages + 6 - 3;
		} else {
			GameWorld.slotCount = 6;
		}
	}

	/**
	 * Damage is at least 1 and at most the HP left. Death starts action 16; otherwise the player
	 * faces the attacker (attacker facing 1 gives 3) and plays the hit action.
	 */
	final void takeDamage(int n, final MapUnit mapUnit) {
		int actual = 0;
		if (n <= 0) {
			n = 1;
		}
		actual += n;
		if (actual > props[0]) {
			actual = props[0];
		}
		props[0] -= actual;
		if (props[0] <= 0) {
			setAction(attributes[8], 16);
		} else {
			attributes[8] = (byte) ((mapUnit.attributes[8] + 2) % 4);
			setAction(attributes[8], 2);
		}
	}

	/**
	 * Step size: 6 in form 0, 9 in other forms.
	 */
	final int getRange() {
		return 6 + 6 * (props[18] == 0 ? 0 : 50) / 100;
	}
}
