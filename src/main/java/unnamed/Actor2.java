/*
 * Holds one record (id, level, flags, timer, index, tier) and caches the ItemDataTable row for its
 * id in tableIndex. setId recomputes that row, and the constructors, load and reduceLevel all go
 * through it. copyFrom copies the cached row as it is. save and load share one fixed field order.
 * The accessors read packed bits of level and flags, or the cached table row.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Actor2
{
	public static Actor2 DEFAULT = new Actor2();
	public int id;
	public short tableIndex;
	public byte level;
	public byte flags;
	public int timer;
	public int index;
	public byte tier;
	
	static
	{
		new Actor2();
		new Actor2();
		new Actor2();
		new Actor2();
		new Actor2();
	}
	
	public Actor2 ()
	{
		id = 0;
		tableIndex = -1;
	}
	
	public Actor2 (int id, int level)
	{
		// tableIndex is set before setId because the id field starts at 0, so setId(0) returns
		// early and would otherwise leave tableIndex at 0.
		tableIndex = -1;
		setId(id);
		this.level = (byte)level;
	}
	
	public Actor2 (DataInputStream stream) throws IOException
	{
		tableIndex = -1;
		load(stream);
	}
	
	public static boolean sameState (Actor2 a, Actor2 b)
	{
		// Compares every field except id and timer.
		return a.tableIndex == b.tableIndex && a.level == b.level && a.flags == b.flags && a.index == b.index && a.tier == b.tier;
	}
	
	public static boolean isSpecialId (int id)
	{
		return id > 0x70000000;
	}
	
	public void setId (int id)
	{
		// An unchanged id returns at once, keeping the cached tableIndex without a second lookup.
		if (this.id == id)
			return;
		
		this.id = id;
		tableIndex = -1;
		
		// Ids of zero or below leave tableIndex at -1.
		if (this.id <= 0)
			return;
		
		// Ids above 0x70000000 resolve through the sub-id lookup, all others through the plain id
		// lookup.
		if (isSpecial())
			tableIndex = ItemDataTable.indexOfSubId(this.id);
		else
			tableIndex = ItemDataTable.indexOfId(this.id);
	}
	
	public void setIdAndLevel (int id, int level)
	{
		setId(id);
		this.level = (byte)level;
		// tier is left as it was, unlike flags, timer and index.
		flags = 0;
		timer = 0;
		index = 0;
	}
	
	public void copyFrom (Actor2 other)
	{
		id = other.id;
		tableIndex = other.tableIndex;
		level = other.level;
		flags = other.flags;
		timer = other.timer;
		index = other.index;
		tier = other.tier;
	}
	
	public void save (PacketChunk packet)
	{
		packet.writeInt(id);
		packet.writeByte(level);
		packet.writeByte(flags);
		packet.writeInt(timer);
		packet.writeShort(index);
		packet.writeByte(tier);
	}
	
	public void load (DataInputStream stream) throws IOException
	{
		// Reads must stay in the order save writes them: int id, byte level, byte flags, int
		// timer, short index, byte tier.
		setId(stream.readInt());
		level = stream.readByte();
		flags = stream.readByte();
		timer = stream.readInt();
		// index is read unsigned, so it ranges from 0 to 65535.
		index = stream.readUnsignedShort();
		tier = stream.readByte();
	}
	
	public boolean isEmpty ()
	{
		return id <= 0;
	}
	
	public boolean isSpecial ()
	{
		return id > 0x70000000;
	}
	
	public void reduceLevel (int amount)
	{
		// The compound subtraction narrows to a byte; e.g. level 3 minus 5 gives -2, which clears
		// the id and pins level at 0.
		level -= amount;
		
		if (level <= 0)
		{
			setId(0);
			level = 0;
		}
	}
	
	public boolean isActive ()
	{
		return id > 0 && id < 0x70000000;
	}
	
	public int getSubType ()
	{
		// Low three bits of level; e.g. level 13 (binary 1101) gives 5.
		return level & 7;
	}
	
	public int getHighNibble ()
	{
		// Bits 4 to 7 of level; e.g. 0x35 gives 3.
		return (byte)(level >> 4 & 15);
	}
	
	public int getTableValue ()
	{
		byte value;
		
		// Special ids read extraBytes, ids in the active range read levels, and anything else
		// yields 0.
		if (isSpecialId(id))
			value = ItemDataTable.extraBytes[tableIndex];
		else
		{
			boolean valid = id > 0 && id < 0x70000000;
			value = valid ? ItemDataTable.levels[tableIndex] : (byte)0;
		}
		
		return value;
	}
	
	public int starLevel ()
	{
		return GameScreen.findIndex(GameScreen.defenseThresholds, GameScreen.defenseCount, index);
	}
	
	public boolean isBound ()
	{
		// Bit 0 of flags.
		return (flags & 1) > 0;
	}
}
