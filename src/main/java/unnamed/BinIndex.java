/*
 * Loads an id table from the "_idx" resource that maps each id to a stored value and a segment
 * number. It then opens one BinArchive per segment, named with that segment number. Lookups scan
 * ids linearly and turn the global entry position into a position inside its segment's archive.
 */
package unnamed;

import g.Gamelet;

import java.io.DataInputStream;
import java.io.IOException;

public final class BinIndex
{
	private int count;
	private int[] ids;
	private int[] values;
	private byte[] segmentIds;
	private short[] segmentStarts;
	private BinArchive[] segments;
	
	public BinIndex ()
	{
	}
	
	public BinIndex (String name, int limit) throws IOException
	{
		DataInputStream stream = Gamelet.openRawStream(name + "_idx");
		try
		{
			count = stream.readUnsignedShort();
			
			ids = new int[count];
			values = new int[count];
			segmentIds = new byte[count];
			
			for (int i = 0; i < count; i++)
			{
				ids[i] = stream.readInt();
				values[i] = stream.readInt();
				segmentIds[i] = stream.readByte();
			}
		}
		finally
		{
			stream.close();
		}
		
		// Entries must be grouped by ascending segment with at least one entry present; the last
		// entry's segment fixes the segment count.
		int segmentCount = segmentIds[count - 1] + 1;
		segmentStarts = new short[segmentCount + 1];
		segments = new BinArchive[segmentCount];
		
		// Record the first entry index of each segment
		for (int segment = 0; segment < segmentCount; segment++)
		{
			for (int i = 0; i < count; i++)
			{
				if (segmentIds[i] == segment)
				{
					segmentStarts[segment] = (short)i;
					break;
				}
			}
		}
		
		// A sentinel start equal to count makes segment s span segmentStarts[s] up to
		// segmentStarts[s+1]; e.g. segments [0,0,1,1,1] give starts [0,2,5], so sizes 2 and 3.
		segmentStarts[segmentIds[count - 1] + 1] = (short)count;
		
		for (int segment = 0; segment < segmentCount; segment++)
		{
			int size;
			
			// A limit of zero or less opens every archive with size 0.
			if (limit > 0)
				size = segmentStarts[segment + 1] - segmentStarts[segment];
			else
				size = 0;
			
			segments[segment] = new BinArchive(name + "_" + segment, size, Math.min(size, limit));
		}
	}
	
	public int getValue (int id)
	{
		for (int i = 0; i < count; i++)
			if (ids[i] == id)
				return values[i];
		
		// A missing id returns 0, the same as a stored value of 0.
		return 0;
	}
	
	public boolean matchesValue (int id, int value)
	{
		for (int i = 0; i < count; i++)
			if (ids[i] == id)
				return values[i] == value;
		
		return false;
	}
	
	public BitmapImage getImage (int id)
	{
		int index;
		
		// An absent id leaves index equal to count, and the array read below then throws.
		for (index = 0; index < count; index++)
			if (ids[index] == id)
				break;
		
		// e.g. global entry 3 in segment 1, which starts at 2, is archive entry 1.
		return segments[segmentIds[index]].getEntry(index - segmentStarts[segmentIds[index]]);
	}
	
	public DataInputStream openStream (int id) throws IOException
	{
		int index;
		
		for (index = 0; index < count; index++)
			if (ids[index] == id)
				break;
		
		return segments[segmentIds[index]].openEntry(index - segmentStarts[segmentIds[index]]);
	}
}
