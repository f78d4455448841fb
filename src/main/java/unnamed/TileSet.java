/*
 * Holds one tile set: a 256-entry palette mapping tile ids to cells of image, variant rules that
 * TileMap.computeTileMasks matches against tile ids and their neighbours, and a table of sprite
 * frames cut from the same image. Each constructor reads that data through readTiles and then
 * takes the image. drawTile and drawSprite blit a frame at an anchor in one of eight orientations.
 * drawSprite and computeBounds write the oriented frame's extents back into an ActionSprite.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileSet
{
	public int count;
	public byte[] widths;
	public int[] offsets;
	public byte[] topIds;
	public byte[] bottomIds;
	public byte[] topFlags;
	public byte[] bottomFlags;
	public byte[] topAnim;
	public byte[] bottomAnim;
	public byte[] leftAnim;
	public byte[] rightAnim;
	private int frameCount;
	private short[] spriteX;
	private short[] spriteY;
	private byte[] spriteW;
	private byte[] spriteH;
	private byte[] anchorX;
	private byte[] anchorY;
	private byte[] spriteFrames;
	public byte[] palette = new byte[256];
	public BitmapImage image;
	public int id;

	/**
	 * The tables come from the archive's next stream and the image from the entry after it.
	 */
	public TileSet(BinArchive archive) throws IOException
	{
		readTiles(archive.nextStream());
		image = archive.readNext();
	}

	public TileSet(BinIndex index, BinIndex index2, int tileSetId)
	{
		id = tileSetId;
		try
		{
			readTiles(index2.openStream(tileSetId));
			image = index.getImage(tileSetId);
		}
		catch (Exception e)
		{
			;
		}
	}

	/**
	 * Any exception is rethrown unchecked, and the stream is always closed.
	 */
	public TileSet(DataInputStream tis, int tileSetId)
	{
		this.id = tileSetId;
		try
		{
			try
			{
				readTiles(tis);
				readImage(tis);
			}
			finally
			{
				tis.close();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public TileSet(DataInputStream stream, ResourceReader reader) throws IOException
	{
		this.id = stream.readInt();
		stream.readInt();
		int size = stream.readUnsignedShort();
		// The resource key is the id plus a fixed offset, with the size from the header; only this
		// derived stream is closed here, not stream.
		DataInputStream data = reader.readStream(GameScreen.resources, this.id + 268435456, size);
		try
		{
			readTiles(data);
			readImage(data);
		}
		finally
		{
			data.close();
		}
	}

	/**
	 * Layout: the palette, the variant count, one width per variant, then eight rule arrays of the
	 * summed width in a fixed order, then the frame table. offsets holds running sums, so widths
	 * 2, 3, 1 give offsets 0, 2, 5 and 6 rules.
	 */
	private void readTiles(DataInputStream stream) throws IOException
	{
		stream.readFully(this.palette);
		// The count is a signed byte; a negative value makes the array allocation below throw.
		this.count = stream.readByte();
		this.widths = new byte[this.count];
		this.offsets = new int[this.count];
		int total = 0;
		for (int i = 0; i < this.count; i++)
		{
			this.widths[i] = stream.readByte();
			this.offsets[i] = total;
			total += this.widths[i];
		}
		this.topIds = new byte[total];
		this.bottomIds = new byte[total];
		this.topFlags = new byte[total];
		this.bottomFlags = new byte[total];
		this.topAnim = new byte[total];
		this.bottomAnim = new byte[total];
		this.leftAnim = new byte[total];
		this.rightAnim = new byte[total];
		stream.readFully(this.topIds);
		stream.readFully(this.bottomIds);
		stream.readFully(this.topFlags);
		stream.readFully(this.bottomFlags);
		stream.readFully(this.topAnim);
		stream.readFully(this.bottomAnim);
		stream.readFully(this.leftAnim);
		stream.readFully(this.rightAnim);
		int spriteCount = stream.readUnsignedByte();
		// The byte is the highest frame index, so the arrays hold one more. Each entry carries its
		// own index, so entries may be sparse, and unlisted frames stay zero.
		this.frameCount = stream.readUnsignedByte() + 1;
		this.spriteX = new short[this.frameCount];
		this.spriteY = new short[this.frameCount];
		this.spriteW = new byte[this.frameCount];
		this.spriteH = new byte[this.frameCount];
		this.anchorX = new byte[this.frameCount];
		this.anchorY = new byte[this.frameCount];
		this.spriteFrames = new byte[this.frameCount];
		for (int i = 0; i < spriteCount; i++)
		{
			int idx = stream.readUnsignedByte();
			this.spriteX[idx] = stream.readShort();
			this.spriteY[idx] = stream.readShort();
			this.spriteW[idx] = stream.readByte();
			this.spriteH[idx] = stream.readByte();
			this.anchorX[idx] = stream.readByte();
			this.anchorY[idx] = stream.readByte();
			this.spriteFrames[idx] = stream.readByte();
		}
	}

	private void readImage(DataInputStream stream) throws IOException
	{
		// A two-byte length precedes the encoded image, which limits it to 65535 bytes.
		int imageSize = stream.readUnsignedShort();
		byte[] data = new byte[imageSize];
		stream.readFully(data);
		this.image = BitmapImage.decodeImage(data, 0, imageSize);
	}

	/**
	 * Frame 255, or a frame type above 9, draws nothing. The low three bits of size set the
	 * orientation: bit 2 swaps the axes, and bits 0 and 1 measure the anchor from the far side of
	 * height and width. For anchor (5, 10) in a 20 by 30 frame, case 0 draws at (screenX - 5,
	 * screenY - 10) and case 2 at (screenX - 15, screenY - 10). Culling uses the swapped size when
	 * bit 2 is set.
	 */
	public void drawTile(CanvasPainter canvas, int frame, int screenX, int screenY, int size)
	{
		if (frame == 255 || this.spriteFrames[frame] > 9)
		{
			return;
		}
		int srcX = this.anchorX[frame] & 0xff;
		byte baseY = this.anchorY[frame];
		int goalSize = this.spriteW[frame] & 0xff;
		int yield = this.spriteH[frame] & 0xff;
		int srcY;
		switch (size & 0x7)
		{
			case 0:
				srcY = -baseY;
				srcX = -srcX;
				break;
			case 1:
				srcY = baseY - yield;
				srcX = -srcX;
				break;
			case 2:
				srcY = -baseY;
				srcX = srcX - goalSize;
				break;
			case 3:
				srcY = baseY - yield;
				srcX = srcX - goalSize;
				break;
			case 4:
				srcY = -srcX;
				srcX = -baseY;
				break;
			case 5:
				srcY = -srcX;
				srcX = baseY - yield;
				break;
			case 6:
				srcY = srcX - goalSize;
				srcX = -baseY;
				break;
			case 7:
				srcY = srcX - goalSize;
				srcX = baseY - yield;
				break;
			default:
				srcY = baseY;
				break;
		}
		// draw only if the tile is on screen
		if (GameView.rectIntersects(0, 0, Layout.screenWidth, Layout.screenHeight, screenX + srcX, screenY + srcY, (size & 0x4) == 0 ? goalSize : yield, (size & 0x4) == 0 ? yield : goalSize))
		{
			canvas.drawImageRegion(this.image, this.spriteX[frame], this.spriteY[frame], goalSize, yield, size, (srcX + screenX), (srcY + screenY), 0x14);
		}
	}

	/**
	 * Places frame obj.moveStep with orientation obj.extra as drawTile does, without the 255 check
	 * or culling. It then stores in obj the distances from the anchor to the left and top edges
	 * (width, height) and the rest of the box (widthScale, heightScale). Anchor (5, 10) in a 20 by
	 * 30 frame at orientation 0 gives 5, 10, 15 and 20.
	 */
	public void drawSprite(CanvasPainter canvas, ActionSprite obj, int screenX, int screenY)
	{
		if (this.spriteFrames[obj.moveStep] <= 9)
		{
			int srcX = this.anchorX[obj.moveStep] & 0xff;
			byte baseY = this.anchorY[obj.moveStep];
			int goalSize = this.spriteW[obj.moveStep] & 0xff;
			int yield = this.spriteH[obj.moveStep] & 0xff;
			int srcY;
			switch (obj.extra & 0x7)
			{
				case 0:
					srcY = -baseY;
					srcX = -srcX;
					break;
				case 1:
					srcY = baseY - yield;
					srcX = -srcX;
					break;
				case 2:
					srcY = -baseY;
					srcX = srcX - goalSize;
					break;
				case 3:
					srcY = baseY - yield;
					srcX = srcX - goalSize;
					break;
				case 4:
					srcY = -srcX;
					srcX = -baseY;
					break;
				case 5:
					srcY = -srcX;
					srcX = baseY - yield;
					break;
				case 6:
					srcY = srcX - goalSize;
					srcX = -baseY;
					break;
				case 7:
					srcY = srcX - goalSize;
					srcX = baseY - yield;
					break;
				default:
					srcY = baseY;
					break;
			}
			canvas.drawImageRegion(this.image, this.spriteX[obj.moveStep],
				this.spriteY[obj.moveStep], goalSize, yield, obj.extra, (srcX + screenX), (srcY + screenY), 0x14);
			obj.width = (short) (-srcX);
			obj.height = (short) (-srcY);
			// Orientations of 4 or more swap the axes, so the far extents come from the swapped
			// size.
			if (obj.extra < 4)
			{
				obj.widthScale = (short) (goalSize - obj.width);
				obj.heightScale = (short) (yield - obj.height);
			}
			else
			{
				obj.widthScale = (short) (yield - obj.width);
				obj.heightScale = (short) (goalSize - obj.height);
			}
		}
	}

	/**
	 * Computes the same box as drawSprite, without drawing and without the frame type check.
	 */
	public void computeBounds(ActionSprite obj)
	{
		int srcX = this.anchorX[obj.moveStep] & 0xff;
		byte srcY = this.anchorY[obj.moveStep];
		int goalSize = this.spriteW[obj.moveStep] & 0xff;
		int yield = this.spriteH[obj.moveStep] & 0xff;
		int hitX;
		int hitY;
		switch (obj.extra & 0x7)
		{
			case 0:
				hitX = -srcX;
				hitY = -srcY;
				break;
			case 1:
				hitX = -srcX;
				hitY = (srcY - yield);
				break;
			case 2:
				hitX = (srcX - goalSize);
				hitY = -srcY;
				break;
			case 3:
				hitX = (srcX - goalSize);
				hitY = (srcY - yield);
				break;
			case 4:
				hitX = -srcY;
				hitY = -srcX;
				break;
			case 5:
				hitX = (srcY - yield);
				hitY = -srcX;
				break;
			case 6:
				hitX = -srcY;
				hitY = (srcX - goalSize);
				break;
			case 7:
				hitX = (srcY - yield);
				hitY = (srcX - goalSize);
				break;
			default:
				hitX = srcX;
				hitY = srcY;
				break;
		}
		obj.width = (short) (-hitX);
		obj.height = (short) (-hitY);
		if (obj.extra < 4)
		{
			obj.widthScale = (short) (goalSize - obj.width);
			obj.heightScale = (short) (yield - obj.height);
		}
		else
		{
			obj.widthScale = (short) (yield - obj.width);
			obj.heightScale = (short) (goalSize - obj.height);
		}
	}
}
