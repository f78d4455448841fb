/*
 * Holds one mission record filled from either of two binary layouts. Numbers come from a
 * DataInputStream and every string comes from a separate ResourceReader, so both sources must
 * advance together in a fixed order. loadFrom reads a layout that leads with state and carries
 * stored entry counters. loadFromStream reads a layout with zeroed counters, two ignored bytes and
 * a list of quest ids with flags. resetState zeroes progress, and clearArrays drops the per-entry
 * arrays.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MissionData
{
	public byte kind;
	public short mapId;
	public byte flag;
	public short hp;
	public short attack;
	public short defense;
	public byte entryCount;
	public byte[] entryTypes;
	public String[] entryNames;
	public short[] entryValueA;
	public short[] entryValueB;
	public short[] entryValueC;
	public short[] entryValueD;
	public byte mode;
	public short[] entryCounters;
	public byte state;
	public String title;
	public String description;
	public byte pairCount;
	public byte[] pairTypes;
	public int[] pairStarts;
	public int[] pairEnds;
	private byte colorIndex;
	private short[] entryValueE;
	private byte questCount;
	private short[] questIds;
	private byte[] preQuestFlags;
	
	/**
	 * Needs entryCounters from a prior load, holding at least entryCount elements.
	 */
	public void resetState ()
	{
		state = 0;
		
		for (int i = 0; i < entryCount; i++)
			entryCounters[i] = 0;
	}
	
	/**
	 * Reordering any read here misaligns every later field in both sources.
	 */
	public void loadFrom (ResourceReader resources, DataInputStream stream) throws IOException
	{
		state = stream.readByte();
		kind = stream.readByte();
		mapId = stream.readShort();
		flag = stream.readByte();
		colorIndex = stream.readByte();
		mode = stream.readByte();
		defense = stream.readShort();
		hp = stream.readShort();
		attack = stream.readShort();
		title = resources.readUtf();
		// Appends the two-character mission type label selected by colorIndex
		title += "(" + typeLabel(colorIndex) + ")";
		description = resources.readUtf();
		entryCount = stream.readByte();
		// entryCount is a signed byte, so a stored count above 127 reads as negative and is
		// rejected.
		checkCount(entryCount);
		entryTypes = new byte[entryCount];
		entryNames = new String[entryCount];
		entryValueA = new short[entryCount];
		entryValueE = new short[entryCount];
		entryCounters = new short[entryCount];
		entryValueB = new short[entryCount];
		entryValueC = new short[entryCount];
		entryValueD = new short[entryCount];
		
		for (int i = 0; i < entryCount; i++)
			entryTypes[i] = 0;
		
		// Each entry is a type byte, a name string from resources, then six shorts ending with its
		// counter.
		for (int i = 0; i < entryCount; i++)
		{
			entryTypes[i] = stream.readByte();
			entryNames[i] = resources.readUtf();
			entryValueA[i] = stream.readShort();
			entryValueE[i] = stream.readShort();
			entryValueB[i] = stream.readShort();
			entryValueC[i] = stream.readShort();
			entryValueD[i] = stream.readShort();
			entryCounters[i] = stream.readShort();
		}
		
		// Each pair is a type byte followed by start and end ints.
		pairCount = stream.readByte();
		checkCount(pairCount);
		pairTypes = new byte[pairCount];
		pairStarts = new int[pairCount];
		pairEnds = new int[pairCount];
		
		for (int i = 0; i < pairCount; i++)
		{
			pairTypes[i] = stream.readByte();
			pairStarts[i] = stream.readInt();
			pairEnds[i] = stream.readInt();
		}
	}
	
	public void loadFromStream (DataInputStream stream, ResourceReader resources) throws IOException
	{
		// Unlike loadFrom, this layout has no leading state byte, reads mode after the entries,
		// and places title and description after the quest list.
		kind = stream.readByte();
		mapId = stream.readShort();
		flag = stream.readByte();
		colorIndex = stream.readByte();
		defense = stream.readShort();
		hp = stream.readShort();
		attack = stream.readShort();
		entryCount = stream.readByte();
		checkCount(entryCount);
		entryTypes = new byte[entryCount];
		entryNames = new String[entryCount];
		entryValueA = new short[entryCount];
		entryValueE = new short[entryCount];
		entryValueB = new short[entryCount];
		entryValueC = new short[entryCount];
		entryValueD = new short[entryCount];
		entryCounters = new short[entryCount];
		
		for (int i = 0; i < entryCount; i++)
		{
			entryTypes[i] = stream.readByte();
			entryNames[i] = resources.readUtf();
		
			entryValueA[i] = stream.readShort();
			entryValueE[i] = stream.readShort();
			entryValueB[i] = stream.readShort();
			entryValueC[i] = stream.readShort();
			entryValueD[i] = stream.readShort();
			// Counters are not stored in this layout and start at zero.
			entryCounters[i] = 0;
		}
		
		mode = stream.readByte();
		// Two bytes are read and discarded to keep the stream aligned.
		stream.readByte();
		stream.readByte();
		questCount = stream.readByte();
		checkCount(questCount);
		questIds = new short[questCount];
		preQuestFlags = new byte[questCount];
		
		
		// Each quest is a short id followed by a flag byte.
		for (int i = 0; i < questCount; i++)
		{
			questIds[i] = stream.readShort();
			preQuestFlags[i] = stream.readByte();
		}
		
		title = resources.readUtf();
		title += "(" + typeLabel(colorIndex) + ")";
		description = resources.readUtf();
		pairCount = stream.readByte();
		checkCount(pairCount);
		pairTypes = new byte[pairCount];
		pairStarts = new int[pairCount];
		pairEnds = new int[pairCount];
		
		for (int i = 0; i < pairCount; i++)
		{
			pairTypes[i] = stream.readByte();
			pairStarts[i] = stream.readInt();
			pairEnds[i] = stream.readInt();
		}
	}
	
	/**
	 * Leaves entryValueB, entryValueC, entryValueD, the pair arrays and all counts in place, so
	 * entryCount keeps its value while the arrays it sized are null.
	 */
	void clearArrays ()
	{
		entryTypes = null;
		entryNames = null;
		entryValueA = null;
		entryValueE = null;
		entryCounters = null;
		questIds = null;
		preQuestFlags = null;
	}
	
	private static void checkCount (int count) throws IOException
	{
		// Turns a negative count, e.g. a stored 0xFF read as -1, into an IOException before any
		// array is sized.
		if (count < 0)
			throw new IOException("Invalid count: " + count);
	}
	
	private static String typeLabel (int index) throws IOException
	{
		String labels = "单人双人三人团队精英世界送信每日每周节日       ";
		
		// Each label is two characters, so index k reads positions 2k and 2k+1; an index whose
		// pair would run past the string's end is rejected.
		if (index < 0 || index * 2 + 2 > labels.length())
			throw new IOException("Invalid type index: " + index);
		
		return labels.substring(index * 2, index * 2 + 2);
	}
}
