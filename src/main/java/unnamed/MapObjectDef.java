/*
 * Reads one object record from a stream and keeps it as a small monster preview. readHeader fills
 * the fields and then creates a Monster in a free slot of the shared MapRenderer, which draw later
 * renders. readHeader must run first: until then delays is null and draw does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapObjectDef
{
	int height;
	int width;

	int[] times;
	int objectId;
	String name;
	int baseId;
	byte flags;
	short[] delays;
	byte kind;
	byte subKind;
	int speed;
	byte variant;
	short[] actions;
	int[] bonePhases;
	private Monster monsterModel;
	private MapRenderer loader;

	public MapObjectDef(MapRenderer script)
	{
		this.objectId = -1;
		this.name = "";
		this.loader = script;
	}

	/**
	 * Scales the delay at indices 0 to 5 by a per-index factor, leaves higher indices as read,
	 * then clamps the result to 2..10. For example, index 0 with 40 gives 5, index 4 with 6 gives
	 * 8, and index 7 with 30 gives 10.
	 */
	public int scaledDelay(int index)
	{
		int delay = delays[index];
		switch (index)
		{
			case 0:
				delay /= 8;
				break;
			case 1:
				delay /= 4;
				break;
			case 2:
				delay /= 2;
				break;
			case 3:
				delay /= 2;
				break;
			case 4:
				delay = delay * 4 / 3;
				break;
			case 5:
				delay = delay * 4 / 3;
				break;
		}
		if (delay > 10)
		{
			delay = 10;
		}
		if (delay < 2)
		{
			delay = 2;
		}
		return delay;
	}

	public void draw(CanvasPainter g, int screenX, int screenY)
	{
		if (this.monsterModel != null)
		{
			// When the monster is not dirty, a fixed entry of the loader's image set is drawn 8
			// pixels lower and the monster's onHide is called instead of its sprite being drawn.
			if (!this.monsterModel.dirty)
			{
				g.drawImageAligned(loader.imageSet.getEntry(53), screenX, screenY + 8, 33);
				this.monsterModel.onHide();
			}
			else
			{
				this.monsterModel.drawSprite(g, screenX, screenY, false);
			}
		}
	}

	public void readHeader(ResourceReader reader, DataInputStream dis) throws IOException
	{
		this.objectId = dis.readInt();
		this.name = reader.readUtf();
		// This int is read and discarded so that the fields after it line up with the record
		// layout.
		dis.readInt();
		this.baseId = dis.readInt();
		this.flags = dis.readByte();
		this.width = dis.readByte();
		this.height = dis.readInt();
		this.speed = dis.readInt();
		this.kind = dis.readByte();
		this.subKind = dis.readByte();
		this.variant = dis.readByte();
		this.times = new int[12];
		this.delays = new short[12];
		for (int i = 0; i < 12; i++)
		{
			this.times[i] = dis.readInt();
			this.delays[i] = dis.readShort();
		}
		this.readIds(dis);

		short slot = loader.findFreeSlot();
		this.monsterModel = new Monster(loader, slot, this.objectId, (byte) 8);
	}

	public void readIds(DataInputStream dis) throws IOException
	{
		// The count is a signed byte, so a record holds at most 127 action and phase pairs, kept
		// in two parallel arrays.
		byte numIds = dis.readByte();
		this.actions = new short[numIds];
		this.bonePhases = new int[numIds];
		for (int j = 0; j < numIds; j++)
		{
			this.actions[j] = dis.readShort();
			this.bonePhases[j] = dis.readInt();

		}
	}
}
