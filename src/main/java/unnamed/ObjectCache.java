/*
 * Keeps a small ring of loaded objects (images, or models parsed from streams) keyed by the low 16
 * bits of an id, plus a fixed set of pending request slots. A lookup miss tries a local load
 * through loadSlot when the cache is writable, and otherwise queues the id with addKey.
 * appendRequests writes the queue into an outgoing packet. read consumes replies, removes each
 * answered id from the queue, and stores the result at writeIndex over the oldest entry. requested
 * is shared by all instances and drops to false whenever any instance queues a new id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ObjectCache
{
	public static boolean requested = true;
	public static BitmapImage defaultImage = BitmapImage.createBlank(10, 10);
	private int typeMask;
	private byte slotCount;
	public int usedCount;
	private int[] keys;
	private boolean isRaw = true;
	private byte entryCount;
	private short[] keyIds;
	private Object[] values;
	private byte writeIndex;
	private boolean readOnly;
	private BinIndex fallback;
	
	public ObjectCache (int config, BinIndex fallback, boolean readOnly)
	{
		this(config, readOnly);
		this.fallback = fallback;
	}
	
	// config packs the type mask (bits 28-30), pending slot count (bits 1-7),
	// raw flag (bit 0) and cache entry count (bits 8-15)
	public ObjectCache (int config, boolean readOnly)
	{
		fallback = null;
		typeMask = config & 0x70000000;
		slotCount = (byte)(config >> 1 & 0x7f);
		usedCount = 0;
		keys = new int[slotCount];
		isRaw = (config & 1) == 1;
		entryCount = (byte)(config >> 8 & 0xff);
		keyIds = new short[entryCount];
		values = new Object[entryCount];
		this.readOnly = readOnly;
		clear();
	}
	
	public BitmapImage get (int key, BitmapImage fallbackImage)
	{
		// Ids are compared by their low 16 bits, so ids that differ only above bit 15 share an
		// entry.
		for (int i = 0; i < entryCount; i++)
			if (keyIds[i] == (short)key)
				return (BitmapImage)values[i];
		
		// Read-only caches never load locally; load exceptions are swallowed and fall through to
		// queuing.
		if (!readOnly)
		{
			try
			{
				int slot = loadSlot(key);
				
				if (slot >= 0)
					return (BitmapImage)values[slot];
			}
			catch (Exception e)
			{
			}
		}
		
		// The id is queued for a reply and the caller's image is returned meanwhile.
		addKey(key);
		return fallbackImage;
	}
	
	public void clear ()
	{
		for (int i = 0; i < slotCount; i++)
			keys[i] = -1;
		
		usedCount = 0;
	}
	
	void addKey (int key)
	{
		// When every slot is taken the id is dropped; e.g. with 4 slots all used, a fifth id is
		// not queued.
		if (usedCount < slotCount)
		{
			// A duplicate id is ignored, so usedCount counts distinct ids.
			for (int i = 0; i < slotCount; i++)
				if (keys[i] == key)
					return;
			
			for (int i = 0; i < slotCount; i++)
			{
				if (keys[i] < 0)
				{
					keys[i] = key;
					usedCount++;
					requested = false;
					break;
				}
			}
		}
		else
			usedCount = slotCount;
	}
	
	public void read (ResourceReader resources, DataInputStream stream, int count) throws IOException
	{
		System.currentTimeMillis();
		
		for (int i = 0; i < count; i++)
		{
			// Each record is an int id, an int parameter and an unsigned short payload length.
			int key = stream.readInt();
			removeKey(key);
			
			int param = stream.readInt();
			int length = stream.readUnsignedShort();
			Object value;
			
			if (isRaw)
			{
				if (length == 0)
				{
					// A zero parameter with no payload stores nothing and leaves the id unqueued.
					if (param == 0)
						continue;
					
					// This return ends the whole loop, leaving any later records unread in the
					// stream.
					if (!readOnly && containsKey(key))
						return;
					
					switch (typeMask)
					{
						case 0x40000000:
							value = GameScreen.resources.open(typeMask | key, param);
							break;
						case 0x20000000:
						case 0x30000000:
						case 0x50000000:
							value = GameScreen.resources.loadImage(typeMask | key, param);
							break;
						default:
							value = null;
							break;
					}
				}
				else
				{
					switch (typeMask)
					{
						case 0x40000000:
							value = resources.readStream(GameScreen.resources, typeMask | key, length);
							break;
						case 0x20000000:
						case 0x30000000:
						case 0x50000000:
							value = resources.readBytes(GameScreen.resources, typeMask | key, length);
							System.currentTimeMillis();
							break;
						default:
							value = null;
							break;
					}
				}
			}
			else if (length > 0)
			{
				switch (typeMask)
				{
					case 0x40000000:
						// The model is parsed straight from the packet stream, so that stream is
						// kept open below.
						value = stream;
						break;
					case 0x20000000:
					case 0x30000000:
					case 0x50000000:
						value = resources.readBlob();
						break;
					default:
						value = null;
						break;
				}
			}
			else
			{
				value = null;
			}
			
			// A failed load or an unhandled type puts the id back in the queue.
			if (value == null)
			{
				addKey(key);
				continue;
			}
			
			// Any earlier copy is cleared first, so the new value replaces it.
			evict(key);
			keyIds[writeIndex] = (short)key;
			
			switch (typeMask)
			{
				case 0x40000000:
					DataInputStream entryStream = (DataInputStream)value;
					ModelData model = new ModelData();
					model.load(entryStream);
					values[writeIndex] = model;
					if (entryStream != stream)
						entryStream.close();
					break;
				case 0x20000000:
				case 0x30000000:
				case 0x50000000:
					values[writeIndex] = value;
					break;
			}
			
			writeIndex++;
			// e.g. with 3 entries, writes land at 0, 1, 2, then 0 again, replacing the oldest.
			writeIndex %= entryCount;
		}
	}
	
	public void appendRequests (PacketChunk packet)
	{
		if (usedCount <= 0)
		{
			usedCount = 0;
			return;
		}
		
		// The layout is a count byte, a type mask int, then for each pending id the id and its
		// getCrc value as ints; two ids make 1 + 4 + 16 = 21 bytes. Pending ids stay queued until
		// read answers them.
		packet.writeByte(usedCount);
		packet.writeInt(typeMask);
		
		for (int i = 0; i < slotCount; i++)
		{
			if (keys[i] >= 0)
			{
				packet.writeInt(keys[i]);
				int value = GameScreen.resources.getCrc(typeMask | keys[i]);
				
				// A zero from the local resources is replaced by the fallback index's stored
				// value.
				if (value == 0 && fallback != null)
					value = fallback.getValue(keys[i]);
				
				packet.writeInt(value);
			}
		}
	}
	
	public void removeKey (int key)
	{
		if (usedCount > 0)
		{
			for (int i = 0; i < slotCount; i++)
			{
				// Clearing the first match suffices because addKey never stores an id twice.
				if (keys[i] == key)
				{
					keys[i] = -1;
					usedCount--;
					break;
				}
			}
		}
		else
			usedCount = 0;
	}
	
	public void evict (int key)
	{
		for (int i = 0; i < entryCount; i++)
		{
			if (keyIds[i] == (short)key)
			{
				keyIds[i] = 0;
				values[i] = null;
			}
		}
	}
	
	public boolean containsKey (int key)
	{
		for (int i = 0; i < entryCount; i++)
			if (keyIds[i] == (short)key)
				return true;
				
		return false;
	}
	
	public Object getValue (int key)
	{
		for (int i = 0; i < entryCount; i++)
			if (keyIds[i] == (short)key)
				return values[i];
		
		if (!readOnly)
		{
			try
			{
				int slot = loadSlot(key);
				
				if (slot >= 0)
					return values[slot];
			}
			catch (Exception e)
			{
			}
		}
		
		addKey(key);
		return null;
	}
	
	int loadSlot (int key) throws IOException
	{
		Object loadedValue = null;
		
		// Local resources are tried first with parameter 0; the fallback index is consulted only
		// when they return nothing.
		switch (typeMask)
		{
			case 0x40000000:
				loadedValue = GameScreen.resources.open(typeMask | key, 0);
				break;
			case 0x20000000:
			case 0x30000000:
			case 0x50000000:
				loadedValue = GameScreen.resources.loadImage(typeMask | key, 0);
				break;
		}
		
		if (loadedValue == null)
		{
			if (fallback == null)
				return -1;
			
			switch (typeMask)
			{
				case 0x40000000:
					loadedValue = fallback.openStream(key);
					break;
				case 0x20000000:
				case 0x50000000:
					loadedValue = fallback.getImage(key);
					break;
				// The 0x30000000 type has no fallback and reports a miss.
				default:
					return -1;
			}
		}
		
		// The slot is captured before writeIndex advances, so the caller can read the stored
		// value. Callers reach here only after a cache miss, so no second copy is created.
		byte slot = writeIndex;
		
		switch (typeMask)
		{
			case 0x40000000:
				DataInputStream entryStream = (DataInputStream)loadedValue;
				ModelData model = new ModelData();
				model.load(entryStream);
				values[writeIndex] = model;
				entryStream.close();
				break;
			case 0x20000000:
			case 0x30000000:
			case 0x50000000:
				values[writeIndex] = loadedValue;
				break;
		}
		keyIds[writeIndex] = (short)key;
		
		writeIndex++;
		writeIndex %= entryCount;
		return slot;
	}
}
