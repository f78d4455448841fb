/*
 * Holds the item tables as parallel static arrays filled from a stream, and, per instance, a row
 * of Actor2 slots. loadItems and loadSubItems must run before the static lookups, because each
 * record owns a run of parameter rows found through its start offset and entry count. lookupEntry,
 * lookupSubEntry and describeEffect scan those runs. Instances fill slots from a full snapshot or
 * from indexed updates, then may load a RecordTable of extra rows.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemDataTable {

	/**
	 * Per-row halves of a packed value; lookupSubEntry joins them as the high byte above the low
	 * 16 bits.
	 */
	public static byte[] valueHigh;
	public static short[] valueLow;
	private static int[] itemIds;
	public static String[] names;
	public static int[] ids;
	public static byte[] levels;
	public static byte[] typeCodes;
	public static byte[] subtypeCodes;
	public static byte[] rarityCodes;
	public static byte[] qualityCodes;
	public static byte[] entryCounts;
	/**
	 * Index of each item's first parameter row; item i owns rows startOffsets[i] up to
	 * startOffsets[i] + entryCounts[i].
	 */
	public static short[] startOffsets;
	public static short[] extraShorts;
	public static byte[] paramTypes;
	public static byte[] paramValues;
	public static byte[] paramLevels;
	public static short[] paramAmounts;
	/**
	 * Filled in loadItems with table indexes rather than ids, in groups of 14; an id not found is
	 * stored as -1.
	 */
	public static short[] linkIds;
	public static TextLines formatter;
	public static String[] names2;
	public static byte[] auxBytes;
	public static byte[] extraBytes;
	public static byte[] entryCounts2;
	public static short[] startOffsets2;
	public static short[] extraShorts2;
	public static byte[] keys2;
	private static int offsetCounter = 0;
	private static int offsetCounter2 = 0;
	public static String elementNames = "全金木水火土";
	// Two characters per attribute name
	public static String qualityChars = "体质慧根臂力道行筋骨身法悟性魅力福缘";

	/**
	 * Short names when the width is below 200 or exactly 320, long names otherwise.
	 */
	public static String[] attributeNames = ((Display.width < 200 ? 1 : 0) | (Display.width == 320 ? 1 : 0)) != 0 ?

		new String[] { "生命", "灵力", "攻击", "仙攻", "防御", "仙防", "速度", "闪避", "命中", "暴击", "命回", "灵回" } :

	    new String[]{"生命值", "灵力值", "攻击力", "仙术攻击", "防御力", "仙术防御", "速度", "闪避", "命中", "暴击", "生命回复", "灵力回复"};

	/**
	 * Indexed by parameter type in describeEffect; [0] is replaced by the amount text and [1] by
	 * the name text.
	 */
	public static String[] formatTemplates = new String[]{
        "[1] +[0]", "[1] +[0]", "[1] +[0]%", "生命 +[0]", "灵力 +[0]", "复生并生命 +[0]", "生命 +[0]%", "灵力 +[0]%", "复生并生命 +[0]%", 
        "解除[1]状态", "增加[1]状态[0]回合", "增加[1]状态[0]回合", "免疫[1]状态", 
        "[1]元素抗性 +[0]", "", "", "经验值 +[0]% [1]", "掉宝率 +[0]% [1]", "物品掉率 +[0]% [1]", "装备掉率 +[0]% [1]", 
        "临时学会[0]级技能[1]", "获得宠物[1]", "永久学会[0]级技能[1]", "采矿成功率 +[0]", "物理攻击附加[1]元素", 
        "[1]元素抗性 -[0]", "背包大小增加到 +[0]", "[1]级材料 成功率[0]", "", "", "可切*键切遇敌", "第[0]部分 共[1]部分", 
        "", "罪恶值减少[0]点", "免PK 持续[1]", "", "队伍免PK 持续[1]", "战斗后自动满血 持续[1]", "战斗后自动满蓝 持续[1]", "随身仓库 持续[1]", 
        "[1] 个[0]", "使用后获得[0]种物品", "免费传送 持续[1]", "帮会贡献 +[0]", "帮会建设度 +[0]", "亲密度 +[0]", 
        "经验额外增加50%,持续[1]", "经验值 +[0]", "强化等级 [0]", "声望 +[0]", "临时生命值 +[0] 持续[1]", "临时灵力值 +[0] 持续[1]", 
        "临时攻击力 +[0] 持续[1]", "临时仙术攻 +[0] 持续[1]", "临时防御力 +[0] 持续[1]", "临时仙术防 +[0] 持续[1]", "临时速度 +[0] 持续[1]", 
        "临时闪避 +[0] 持续[1]", "临时命中 +[0] 持续[1]", "临时暴击 +[0] 持续[1]", "", "成熟时间[0]小时", 
        "每成熟度产出[1]个[0]", "每成熟度增加经验[0]", "帮战可用", "农活[1] ([0])", 
        "小游戏[0]经验双倍 持续[1]", "小游戏作弊器[0] 持续[1]", "清小游戏积分", 
        "农场经验值+[0]% 持续[1]", "农场守护+[0]% 持续[1]", "获得农场币 [0]", "重置副本 [0]", "[1]月[0]日到期", 
        "变身为 [0],持续[1]", "[0]号礼包", ""};

	RecordTable decoder;
	private boolean useCompact;
	public int count;
	public Actor2[] slots;

	public ItemDataTable() {
		useCompact = false;
	}

	public ItemDataTable(int count, boolean compact) {
		this.count = count;
		useCompact = compact;
		slots = new Actor2[count];

		for (int i = 0; i < count; i++) {
			slots[i] = new Actor2();
		}
	}

	/**
	 * Scans the item's rows in order and returns the first whose type matches and whose required
	 * level is at most level, packed as value byte << 16 | amount & 0xFFFF; value 2 with amount
	 * 500 gives 131572. Returns -1 for an unknown id or when no row matches.
	 */
	public static int lookupEntry(int itemId, int level, int type) {
		short index = indexOfId(itemId);
		if (index >= 0) {
			int start = startOffsets[index];
			int end = entryCounts[index] + start;

			for (int i = start; i < end; i++) {
				if (paramTypes[i] == type && paramLevels[i] <= level) {
					return (paramValues[i] & 255) << 16 | paramAmounts[i] & '\uffff';
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Unpacks bit fields of a long: mode 2 is bits 4–6, modes 3 and 5 are the 28-bit fields from
	 * bit 7 and from bit 35, and mode 4 is the low 4 bits. Mode 0 returns the bit-7 field only
	 * when bits 4–6 are zero, and mode 1 only when they are not. For value (5 << 7) | 3, mode 0
	 * gives 5, mode 1 gives 0 and mode 4 gives 3. Unknown modes give 0.
	 */
	public static int extractField(long value, int mode) {
		long result;

		switch (mode) {
		case 0:
			result = (value >> 4 & 7L) == 0L ? value >> 7 & 268435455L : 0L;
			break;
		case 1:
			result = (value >> 4 & 7L) == 0L ? 0L : value >> 7 & 268435455L;
			break;
		case 2:
			result = value >> 4 & 7L;
			break;
		case 3:
			result = value >> 7 & 268435455L;
			break;
		case 4:
			result = 15L & value;
			break;
		case 5:
			result = value >> 35 & 268435455L;
			break;
		default:
			result = 0L;
		}

		return (int) result;
	}

	/**
	 * Writes type, id, a zero byte, the flag and a zero short, in that order.
	 */
	public static PacketChunk buildPacket(int type, int id, boolean flag) {
		PacketChunk packet = new PacketChunk(16658);
		packet.writeByte(type);
		packet.writeByte(id);
		packet.writeByte(0);
		packet.writeBoolean(flag);
		packet.writeShort(0);
		return packet;
	}

	/**
	 * Renders parameter row index as text: the switch picks a name (s2) and an amount (s3) from
	 * the row's type, value and amount, then fills formatTemplates[type]. Types not listed, such
	 * as 32, leave both empty.
	 */
	public static String describeEffect(int index, Actor2 actor) {
		byte type = paramTypes[index];
		byte value = paramValues[index];
		short amount = paramAmounts[index];

		String s2;
		String s3;

		// Scale used by types 0–2 and 25, which show amount * highNibble * 3; amount 10 with
		// nibble 2 prints 60.
		int highNibble = actor.getHighNibble();

		switch (type) {
		case 0:
			// Each name in the literal is two characters, so value selects characters value*2 and
			// value*2+1.
			s2 = "体质慧根臂力道行筋骨身法悟性魅力福缘".substring(value * 2, value * 2 + 2);
			s3 = "" + ((amount * (highNibble * 100 * 3)) / 100);
			break;
		case 1:
			s2 = TextLines.splitPartChar(AttributeNames.attributeList, '|', value);
			s3 = "" + ((amount * (highNibble * 100 * 3)) / 100);
			break;
		case 2:
			s2 = TextLines.splitPartChar(AttributeNames.attributeList, '|', value);
			s3 = "" + ((amount * (highNibble * 100 * 3)) / 100);
			break;
		case 3:
		case 4:
		case 5:
			s3 = "" + (int) amount;
			s2 = "";
			break;
		case 6:
		case 7:
		case 8:
			s3 = "" + (int) amount;
			s2 = "";
			break;
		case 9:
		case 10:
		case 11:
		case 12:
			s2 = TextLines.splitPartChar("正常|爱|逃跑|3|舍身|封魔|6|7|8|9|10|11|12|13|14|15|16|17|加攻击力|加仙术攻|加防御力|加仙术防|加速度|加闪避|加命中|加暴击|26|27|28|29|30|31|32|33|减攻击力|减仙术攻|减防御力|减仙术防|减速度|减闪避|减命中|减暴击|42|43|44|45|46|47|金素|木素|水素|火素|土素|53|54|55|56|57|58|59|60|61|62|63|64|吸收|反弹|磐石|68|69|70|71|72|73|74|75|76|77|78|79|捕捉|晕眩|麻痹|石化|睡眠|定身|86|87|88|89|90|91|92|93|94|95|灼烧|冻伤|中毒|邪气|回血|涅槃|回灵|103|104|105|106|107|108|109|110|111|112|113|114|115|116|117|118|119|120|121|122|123|124|125|126|127", '|', value);
			// The last decimal digit of amount is the count shown; a zero digit selects a fixed
			// word instead of a number.
			s3 = amount % 10 == 0 ? "永久" : "" + amount % 10;
			break;
		case 13:
			s2 = "" + elementNames.charAt(BattleScreen.levelIndexTable[value]);
			s3 = "" + (int) amount;
			break;
		case 14:
			s3 = "";
			s2 = "";
			break;
		case 15:
			s3 = "";
			s2 = "";
			break;
		case 16:
		case 17:
		case 18:
		case 19:
			s3 = "" + (int) amount;
			// value packs a unit in bits 5 and up and a count in the low five bits; value 35 gives
			// count 3 and unit 1, so characters 2–3 of the unit string follow the count.
			int unit = value >> 5;

			s2 = ((int) (value & 31)) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
			break;
		case 20:
			s2 = GameScreen.guildNames[value];
			s3 = "" + (int) amount;
			break;
		case 21:
			s2 = GameScreen.npcNames[value];
			s3 = "";
			break;
		case 22:
			s2 = GameScreen.guildNames[value];
			s3 = "" + (int) amount;
			break;
		case 23:
			s3 = "" + (int) amount;
			s2 = "";
			break;
		case 24:
			s2 = "" + elementNames.charAt(BattleScreen.levelIndexTable[value]);
			s3 = "";
			break;
		case 25:
			s2 = "" + elementNames.charAt(BattleScreen.levelIndexTable[value]);
			s3 = "" + ((amount * (highNibble * 100 * 3)) / 100);
			break;
		case 26:
			s3 = "" + (int) amount;
			s2 = "";
			break;
		case 27:
			s2 = "" + (int) value;
			s3 = "" + (int) amount;
			break;
		case 28:
			s2 = "" + (int) value;
			s3 = "" + (int) amount;
			break;
		case 29:
			s3 = "" + (int) amount;
			s2 = "";
			break;
		case 30:
			s3 = "";
			s2 = "";
			break;
		case 31:
			// Splits amount at its last digit: 23 gives [0] = 3 and [1] = 2.
			s3 = "" + amount % 10;
			s2 = "" + amount / 10;
			break;

		case 33:
			s3 = "" + (int) amount;
			s2 = "";
			break;
		case 34:
			unit = value >> 5;
			s2 = ((int) (value & 31)) + "小时 天 周 月 年".substring(unit * 2, unit * 2 + 2);
			s3 = "";
			break;
		case 35:
			s3 = "" + (int) amount;
			s2 = "" + (int) value;
			break;
		default:
			s2 = "";
			s3 = "";
		}

		return TextLines.replaceIndexed(formatTemplates[type], new String[] { s3, s2 });
	}

	/**
	 * The read order is the stream layout: count, entry counts, an id and a short per item, five
	 * per-item byte arrays, then the parameter rows as types, values, levels and amounts, then the
	 * link list. Names come from lines by position, so lines must follow record order.
	 */
	public static void loadItems(DataInputStream stream, TextLines lines) throws IOException {
		int count = stream.readUnsignedShort();

		names = new String[count];
		ids = new int[count];
		levels = new byte[count];
		typeCodes = new byte[count];
		subtypeCodes = new byte[count];
		rarityCodes = new byte[count];
		qualityCodes = new byte[count];
		entryCounts = new byte[count];
		startOffsets = new short[count];
		extraShorts = new short[count];

		stream.read(entryCounts);
		offsetCounter = 0;

		for (int i = 0; i < count; i++) {
			names[i] = lines.get(i);
			ids[i] = stream.readInt();
			extraShorts[i] = stream.readShort();
			// Offsets accumulate: entry counts 2, 0, 3 give start offsets 0, 2, 2 and 5 rows in
			// total.
			startOffsets[i] = (short) offsetCounter;
			offsetCounter += entryCounts[i];
		}

		stream.read(levels);
		stream.read(typeCodes);
		stream.read(subtypeCodes);
		stream.read(rarityCodes);
		stream.read(qualityCodes);
		paramTypes = new byte[offsetCounter];
		paramValues = new byte[offsetCounter];
		paramLevels = new byte[offsetCounter];
		paramAmounts = new short[offsetCounter];
		stream.read(paramTypes);
		stream.read(paramValues);
		stream.read(paramLevels);

		for (int i = 0; i < offsetCounter; i++) {
			paramAmounts[i] = stream.readShort();
		}

		// Runs after ids is filled, since each link id is turned into an index with indexOfId.
		linkIds = new short[stream.readUnsignedByte() * 14];

		for (int i = 0; i < linkIds.length; i++) {
			int id = stream.readInt();
			linkIds[i] = indexOfId(id);
		}
	}

	/**
	 * Like lookupEntry on the sub table but with no level test: returns the first row whose key
	 * equals type, packed as high byte << 16 | low 16 bits, or -1.
	 */
	public static int lookupSubEntry(int subId, int type) {
		short index = indexOfSubId(subId);
		if (index >= 0) {
			int start = startOffsets2[index];
			int end = entryCounts2[index] + start;

			for (int i = start; i < end; i++) {
				if (keys2[i] == type) {
					return (valueHigh[i] & 255) << 16 | valueLow[i] & '\uffff';
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Reads the sub table with the same prefix layout as loadItems, then extraBytes before
	 * auxBytes, then the rows' keys, high bytes and low shorts; it has no level column and no link
	 * list.
	 */
	public static void loadSubItems(DataInputStream stream, TextLines lines) throws IOException {
		int count = stream.readUnsignedShort();

		names2 = new String[count];
		itemIds = new int[count];
		auxBytes = new byte[count];
		extraBytes = new byte[count];
		entryCounts2 = new byte[count];
		startOffsets2 = new short[count];
		extraShorts2 = new short[count];

		stream.read(entryCounts2);
		offsetCounter2 = 0;

		for (int i = 0; i < count; i++) {
			names2[i] = lines.get(i);
			itemIds[i] = stream.readInt();
			extraShorts2[i] = stream.readShort();
			startOffsets2[i] = (short) offsetCounter2;
			offsetCounter2 += entryCounts2[i];
		}

		stream.read(extraBytes);
		stream.read(auxBytes);
		keys2 = new byte[offsetCounter2];
		valueHigh = new byte[offsetCounter2];
		valueLow = new short[offsetCounter2];

		stream.read(keys2);
		stream.read(valueHigh);

		for (int i = 0; i < offsetCounter2; i++) {
			valueLow[i] = stream.readShort();
		}
	}

	public static int lowNibble(int value) {
		return value & 15;
	}

	public static int highNibble(int value) {
		return value >> 4 & 15;
	}

	/**
	 * Number of gems inlaid in an item: gems holds one gem id per byte (Actor2.timer, as
	 * GameScreen.drawLabelRow draws them), and every non-zero byte is one gem.
	 */
	public static int socketCount(int gems) {
		int count = 0;
		for (int i = 0; i < 4; i++) {
			if ((gems >>> i * 8 & 0xFF) != 0) {
				count++;
			}
		}
		return count;
	}

	public static short indexOfId(int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return (short) i;
			}
		}

		return -1;
	}

	public static short levelOf(int id) {
		short index = indexOfId(id);
		// The level is read unsigned, so a stored byte of -1 gives 255; unknown ids give 0.
		return (short) (index >= 0 && index < levels.length ? levels[index] & 255 : 0);
	}

	/**
	 * Values above 1073741824 keep only the bits of 0x7000f000; others keep the bits of
	 * 2147479552, which clears the low 12 bits.
	 */
	public static int maskHighBits(int value) {
		return value > 1073741824 ? 0x7000f000 & value : 2147479552 & value;
	}

	public static int mask30Bits(int value) {
		return 805306368 & value;
	}

	public static short indexOfSubId(int id) {
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] == id) {
				return (short) i;
			}
		}

		return -1;
	}

	/**
	 * Ids above 1879048192 name sub-table entries and the rest main-table items; each table has
	 * its own fallback text when the id is absent.
	 */
	public static String getItemName(int id) {
		String name;

		if (id > 1879048192) {
			short index = indexOfSubId(id);
			name = index < 0 ? "未知物品" : names2[index];
		} else {
			short index = indexOfId(id);
			name = index < 0 ? "未知装备" : names[index];
		}

		return name;
	}

	/**
	 * A slot whose id is 0 counts as free; returns the lowest such index, or -1.
	 */
	public int findFreeSlot() {
		for (int i = 0; i < count; i++) {
			if (slots[i].id == 0) {
				return i;
			}
		}

		return -1;
	}

	public boolean hasFreeSlot() {
		return findFreeSlot() >= 0;
	}

	/**
	 * Out-of-range indexes are ignored. The id is read before setSlotLevel and written back after,
	 * so the slot keeps its id.
	 */
	public void refreshSlot(int index) {
		if (index >= 0 && index < count) {
			int id = slots[index].id;
			setSlotLevel(index, 1);
			slots[index].id = id;
		}
	}

	public void setSlotLevel(int index, int level) {
		if (index >= 0 && index < count) {
			slots[index].reduceLevel(level);
		}
	}

	/**
	 * Exchanges the Actor2 references, so the same objects move between tables; other may be this
	 * table.
	 */
	public void swapSlot(int index, ItemDataTable other, int otherIndex) {
		Actor2 temp = slots[index];
		slots[index] = other.slots[otherIndex];
		other.slots[otherIndex] = temp;
	}

	/**
	 * With useDecoder, mode 1 or 3 makes a new RecordTable sized to count and reads all its rows,
	 * and any other mode returns without reading. Without it, a count byte is followed by pairs of
	 * row index and row read into the existing decoder, so a full load must have set decoder
	 * first.
	 */
	public void loadExtra(ResourceReader reader, DataInputStream stream, int mode, boolean useDecoder)
			throws IOException {
		if (useDecoder) {
			switch (mode) {
			case 1:
				decoder = new RecordTable(12L, 2);
				break;
			case 3:
				decoder = new RecordTable(4L, 1);
				break;
			default:
				return;
			}

			decoder.allocate(count);
			decoder.readRows(reader, stream);
		} else {
			int readUnsignedByte = stream.readUnsignedByte();

			for (int i = 0; i < readUnsignedByte; i++) {
				int readUnsignedByte1 = stream.readUnsignedByte();
				decoder.readRow(reader, stream, readUnsignedByte1);
			}
		}
	}

	/**
	 * useDecoder selects a full snapshot (readSlots, which replaces count and slots) or indexed
	 * updates to existing slots; extraCount becomes the mode given to loadExtra.
	 */
	public void loadSlots(ResourceReader reader, DataInputStream stream, boolean useDecoder, int extraCount)
			throws IOException {
		if (useDecoder) {
			readSlots(stream);
		} else {
			readUpdates(stream);
		}

		if (extraCount > 0) {
			loadExtra(reader, stream, extraCount, useDecoder);
		}
	}

	/**
	 * Writes count as one byte, the same prefix readSlots reads, then every slot in order.
	 */
	public void writeTo(PacketChunk packet) {
		packet.writeByte(count);

		for (int i = 0; i < count; i++) {
			slots[i].save(packet);
		}
	}

	public void readUpdates(DataInputStream stream) throws IOException {
		// The count is a signed byte, so a value above 127 reads as negative and no update runs.
		byte readByte = stream.readByte();

		for (int i = 0; i < readByte; i++) {
			int readUnsignedByte = stream.readUnsignedByte();
			// An index beyond the slots ends the read with IOException before load is called.
			if (slots == null || readUnsignedByte >= count || readUnsignedByte >= slots.length) {
				throw new IOException("slot index out of range: " + readUnsignedByte);
			}
			slots[readUnsignedByte].load(stream);
		}
	}

	public void zeroSlot(int index) {
		// Only the upper bound is checked, so index must not be negative.
		if (index < count) {
			slots[index].setId(0);
		}
	}

	/**
	 * Replaces count and the whole slot array with the unsigned-byte count read and that many
	 * Actor2 objects built from the stream.
	 */
	public void readSlots(DataInputStream stream) throws IOException {
		int readUnsignedByte = stream.readUnsignedByte();
		count = readUnsignedByte;
		slots = new Actor2[readUnsignedByte];

		for (int i = 0; i < readUnsignedByte; i++) {
			slots[i] = new Actor2(stream);
		}
	}
}
