/*
 * Parses one model from a stream into three arrays of int arrays. Boxes are four shorts each.
 * Groups have an eight-slot header followed by four shorts per item. Shapes have a four-slot
 * header followed by either coordinate pairs or single values. Seven trailing bytes follow. Group
 * and shape arrays record their own length in slot 0 and item count in slot 1, so callers can walk
 * them without the separate counts.
 */
package unnamed;

import java.io.DataInputStream;

public final class ModelData
{
	public static final int[][] symmetryTable = {
		{0, 1, 2, 3, 4, 5, 6, 7},
		{1, 0, 3, 2, 5, 4, 7, 6},
		{2, 3, 0, 1, 6, 7, 4, 5},
		{3, 2, 1, 0, 7, 6, 5, 4},
		{4, 6, 5, 7, 0, 2, 1, 3},
		{5, 7, 4, 6, 1, 3, 0, 2},
		{6, 4, 7, 5, 2, 0, 3, 1},
		{7, 5, 6, 4, 3, 1, 2, 0}
	};
	int[][] shapes;
	int[][] groups;
	int[][] boxes;
	private int shapeCount;
	private int groupCount;
	private int boxCount;
	public byte[] extraData;
	
	public static void draw (CanvasPainter painter, BitmapImage image, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY)
	{
		// Passes every argument to the painter unchanged.
		painter.drawImageRegion(image, x, y, srcX, srcY, srcWidth, srcHeight, dstX, dstY);
	}
	
	public int getShapeCount ()
	{
		return shapeCount;
	}
	
	/**
	 * On a read error the model is left empty and an IllegalStateException is thrown.
	 */
	public void load (DataInputStream stream)
	{
		try
		{
			// Counts are read as signed shorts; a negative one makes array creation throw, which
			// lands in the catch below.
			boxCount = stream.readShort();
			boxes = new int[boxCount][4];
			
			for (int i = 0; i < boxCount; i++)
			{
				boxes[i][0] = stream.readShort();
				boxes[i][1] = stream.readShort();
				boxes[i][2] = stream.readShort();
				boxes[i][3] = stream.readShort();
			}
			
			groupCount = stream.readShort();
			groups = new int[groupCount][];
			
			for (int i = 0; i < groupCount; i++)
			{
				short count = stream.readShort();
				// e.g. a group with 3 items holds 8 + 12 = 20 ints, with items at offsets 8, 12
				// and 16; header slots 4 to 7 stay zero.
				int length = 8 + count * 4;
				groups[i] = new int[length];
				groups[i][0] = length;
				groups[i][1] = count;
				groups[i][2] = 0;
				groups[i][3] = 0;
				int offset = 8;
				
				for (int j = 0; j < count; j++)
				{
					groups[i][offset + 0] = stream.readShort();
					groups[i][offset + 1] = stream.readShort();
					groups[i][offset + 2] = stream.readShort();
					groups[i][offset + 3] = stream.readShort();
					offset += 4;
				}
			}
			
			shapeCount = stream.readShort();
			shapes = new int[shapeCount][];
			
			for (int i = 0; i < shapeCount; i++)
			{
				short vertexCount = stream.readShort();
				byte type = stream.readByte();
				int length;
				
				// Type 1 stores coordinate pairs, other types single values
				if (type == 1)
					length = 4 + vertexCount * 2;
				else
					length = 4 + vertexCount;
				
				// e.g. 5 vertices of type 1 give 4 + 10 = 14 ints; slot 3 takes one more short,
				// read before the vertices.
				shapes[i] = new int[length];
				shapes[i][0] = length;
				shapes[i][1] = vertexCount;
				shapes[i][2] = type;
				shapes[i][3] = stream.readShort();
				
				if (type == 1)
				{
					int offset = 4;
					
					for (int j = 0; j < vertexCount; j++)
					{
						shapes[i][offset] = stream.readShort();
						shapes[i][offset + 1] = stream.readShort();
						offset += 2;
					}
				}
				else
				{
					int offset = 4;
					
					for (int j = 0; j < vertexCount; j++)
					{
						shapes[i][offset] = stream.readShort();
						offset++;
					}
				}
			}
			
			extraData = new byte[7];
			// readFully throws EOFException when fewer than seven bytes remain, which also reaches
			// the catch.
			stream.readFully(extraData);
		}
		catch (Exception e)
		{
			// Counts and arrays are reset together, so getShapeCount stays consistent with the
			// shapes array.
			boxCount = 0;
			groupCount = 0;
			shapeCount = 0;
			boxes = new int[0][];
			groups = new int[0][];
			shapes = new int[0][];
			extraData = null;
			throw new IllegalStateException("Model data could not be loaded", e);
		}
	}
}
