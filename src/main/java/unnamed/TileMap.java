/*
 * Holds a tile map read by load and renders its tiles with the static graphics painter into a
 * buffer that wraps in both directions, one 16-pixel cell per map tile modulo Layout.columns and
 * Layout.rows; draw then blits tileSheet to the screen. The camera is a view tile (viewTileX/Y)
 * plus a pixel offset (scrollX/Y). The scroll methods move the offset and, on crossing a tile,
 * shift the view one tile and redraw only the entering column or row. Calls must run load, then
 * set tileSet and call computeTileMasks, then setView or centerOn, before moveCameraTo, draw and
 * drawObjects are used each frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap
{
	private int[] neighbours;
	/**
	 * Head actor index per pixel row for depth sorting, with -1 for an empty row; load sizes it
	 * mapPixelHeight + 1 so that the last slot collects actors at or below the bottom edge.
	 */
	private short[] sortHeads;
	/**
	 * Neighbour masks of the first and second matching TileSet variant per tile, -1 when there is
	 * none; topAnim and bottomAnim hold the indexes of those variants.
	 */
	private byte[] tileTop;
	private byte[] tileBottom;
	private byte[] topAnim;
	private byte[] bottomAnim;
	private byte[] tileIds;
	/**
	 * The overlay grid is mapCols wide and 2 * mapRows half-tile rows tall; the per-entry offset
	 * goes to drawImageRegion in the argument position where base tiles pass 0.
	 */
	private byte[] overlayOffsets;
	private byte[] overlayIds;
	/**
	 * Pixel offset of the buffer against the view tile, kept between Layout.screenWidth -
	 * Layout.gridWidth and 0 (and the matching height range) while the map is larger than the
	 * buffer.
	 */
	private int scrollX;
	private int scrollY;
	private int tileCount;
	private int mapCols; // tiles wide
	private int mapRows; // tiles high
	private int mapPixelWidth;
	private int mapPixelHeight;
	private int originTileX;
	private int originTileY;
	private MapRenderer loader;
	static BitmapImage tileSheet;
	static CanvasPainter graphics;
	static short[] animFrames;
	public int headerFlags = 0;
	public int viewTileX;
	public int viewTileY;
	public int extraA = 0;
	public int extraB = 0;
	public int extraC = 0;
	public int originX;
	public int originY;
	public TileSet tileSet;
	/**
	 * Set by moveCameraTo as scroll minus the view's pixel origin, plus any centring, and passed
	 * to each actor's onDraw to turn map pixels into screen pixels.
	 */
	int x;
	int y;

	public TileMap(MapRenderer loader)
	{
		int[] n = new int[]{1, 2, 4, 128, 1, 8, 64, 32, 16};
		this.loader = loader;
	}

	/**
	 * Paints one edge layer: animFrames[variant] picks the sheet columns and phase is the sheet
	 * row (y = phase * 16). A negative entry draws nothing and 0 draws column 0. Otherwise each
	 * nibble, from the lowest up, is a column, until the remaining bits are 0, so 0x21 draws
	 * column 1 and then column 2 or 3.
	 */
	private void drawTileParts(int baseX, int baseY, int col, int row, int variant, int phase)
	{
		int frames = animFrames[variant];
		int frameCount = phase;
		if (frames >= 0)
		{
			if (frames == 0)
			{
				// draw column 0 of the sheet row
				graphics.drawImageRegion(tileSet.image,
					0, frameCount * 16, 16, 16,
					0, baseX, baseY, 0x14);
			}
			else
			{
				// each nibble (4 bits) selects one sheet column to draw
				for (int remaining = frames; remaining > 0; remaining >>= 4)
				{
					int frameIndex = remaining & 0xf;
					if ((frameIndex & 3) == 2)
					{
						// A nibble whose low two bits are 2 is moved up one column on odd col +
						// row, giving a checkerboard; nibble 2 at col 3, row 4 draws column 3.
						frameIndex += (col + row) & 1;
					}
					graphics.drawImageRegion(tileSet.image,
						frameIndex * 16, frameCount * 16, 16, 16,
						0, baseX, baseY, 0x14);
				}
			}
		}
	}

	private void drawTile(int col, int row)
	{
		// Cells wrap into the buffer: with 16 columns, map column 21 lands at buffer x 80.
		int px = ((col % Layout.columns) * 16);
		int py = ((row % Layout.rows) * 16);
		int tileIndex = col + this.mapCols * row;
		int tileId = this.tileIds[tileIndex] & 0xff;

		// draw base tile
		int srcTile = tileSet.palette[tileId] & 0xff;  // id -> image tile index
		// The image tile index packs the sheet column in its low nibble and the row in its high
		// nibble, so 0x23 reads the cell at x 48, y 32.
		graphics.drawImageRegion(tileSet.image, (srcTile & 0xf) * 16, (srcTile >> 4) * 16,
			16, 16, 0, px, py, 0x14);

		// draw top/bottom tile parts
		this.drawTileParts(px, py, col, row, this.tileTop[tileIndex] & 0xff, this.topAnim[tileIndex] & 0xff);
		// Entries of -1 from computeTileMasks arrive here as 255 after the mask.
		this.drawTileParts(px, py, col, row, this.tileBottom[tileIndex] & 0xff, this.bottomAnim[tileIndex] & 0xff);


		// draw overlay graphic -8,0,+8
		px = ((col % Layout.columns) * 16);
		py = ((row % Layout.rows) * 16);
		// Tile row r matches overlay row 2r; the overlay rows just above and below it are drawn
		// shifted by 8 pixels.
		tileIndex = col + this.mapCols * row * 2;

		int up = tileIndex - this.mapCols;    // previous overlay (row above)
		int dn = tileIndex + this.mapCols;    // next overlay   (row below)
		// The clip keeps the half-shifted neighbours inside this cell; it is reset to the whole
		// buffer afterwards.
		graphics.clipRect(px, py, 16, 16);

		// previous overlay, shifted up by 8
		if (up >= 0 && (this.overlayIds[up] & 0xff) > 0)
		{
			int ovIndex = tileSet.palette[overlayIds[up] & 0xff] & 0xff;
			graphics.drawImageRegion(tileSet.image, (ovIndex & 0xf) * 16, (ovIndex >> 4) * 16,
				16, 16, this.overlayOffsets[up], px, py - 8, 0x14);
		}

		// next overlay, shifted down by 8
		if (dn < this.overlayIds.length && (this.overlayIds[dn] & 0xff) > 0)
		{
			int ovIndex = tileSet.palette[overlayIds[dn] & 0xff] & 0xff;
			graphics.drawImageRegion(tileSet.image, (ovIndex & 0xf) * 16, (ovIndex >> 4) * 16,
				16, 16, this.overlayOffsets[dn], px, py + 8, 0x14);
		}

		// current overlay
		if ((this.overlayIds[tileIndex] & 0xff) > 0)
		{
			int ovIndex = tileSet.palette[overlayIds[tileIndex] & 0xff] & 0xff;
			graphics.drawImageRegion(tileSet.image, (ovIndex & 0xf) * 16, (ovIndex >> 4) * 16,
				16, 16, this.overlayOffsets[tileIndex], px, py, 0x14);
		}
		graphics.clipRect(0, 0, Layout.gridWidth, Layout.gridHeight);
	}

	/**
	 * Keeps the target inside a dead zone 32 wide and 48 tall around the screen centre, moving at
	 * most speed pixels per axis per call. The target's screen position is its map position plus
	 * scroll minus the view's pixel origin. On a 240-wide screen the zone is 104..135, so a target
	 * at screen x 90 calls scrollLeft(min(14, speed)).
	 */
	public int moveCameraTo(int targetX, int targetY, int speed)
	{
		int savedScrollX = this.scrollX;
		int savedScrollY = this.scrollY;

		int playerZoneLeft = (this.scrollX + targetX) - (this.viewTileX * 16);
		int playerZoneTop = (this.scrollY + targetY) - (this.viewTileY * 16);

		int scrollZoneLeft = (Layout.screenWidth - 32) >> 1;
		int scrollZoneRight = (Layout.screenWidth + 32) >> 1;
		int scrollZoneTop = (Layout.screenHeight - 48) >> 1;
		int scrollZoneBottom = (Layout.screenHeight + 48) >> 1;

		if (playerZoneLeft < scrollZoneLeft)
		{
			this.scrollLeft(Math.min(scrollZoneLeft - playerZoneLeft, speed));
		}
		if (playerZoneLeft >= scrollZoneRight)
		{
			this.scrollRight(Math.min(playerZoneLeft - scrollZoneRight, speed));
		}
		if (playerZoneTop < scrollZoneTop)
		{
			this.scrollUp(Math.min(scrollZoneTop - playerZoneTop, speed));
		}
		if (playerZoneTop >= scrollZoneBottom)
		{
			this.scrollDown(Math.min(playerZoneTop - scrollZoneBottom, speed));
		}

		// update draw offsets (center small maps if needed)
		if (!Layout.smallScreen && Layout.screenWidth > this.mapPixelWidth)
		{
			this.x = (0 + this.scrollX) - (this.viewTileX * 16) + ((Layout.screenWidth - this.mapPixelWidth) >> 1);
		}
		else
		{
			this.x = (0 + this.scrollX) - (this.viewTileX * 16);
		}
		if (!Layout.smallScreen && Layout.screenHeight > this.mapPixelHeight)
		{
			this.y = (0 + this.scrollY) - (this.viewTileY * 16) + ((Layout.screenHeight - this.mapPixelHeight) >> 1);
		}
		else
		{
			this.y = (0 + this.scrollY) - (this.viewTileY * 16);
		}

		// return 1 if camera didn't move, 0 if it moved
		return (savedScrollX == this.scrollX && savedScrollY == this.scrollY) ? 1 : 0;
	}

	/**
	 * After this, load must run again before drawTile, setView, the shift methods or
	 * computeTileMasks read the id arrays.
	 */
	public void clearData()
	{
		tileIds = null;
		overlayIds = null;
		overlayOffsets = null;
	}

	/**
	 * Lowers scrollX. Once scrollX reaches Layout.screenWidth - Layout.gridWidth, the view
	 * advances a tile and 16 is added back, or at the map's right edge scrollX is pinned at that
	 * limit. With the limit at -16, scrollX -14 and speed 4 give -18, so the view shifts and
	 * scrollX becomes -2. A map with fewer columns than the buffer never scrolls.
	 */
	public void scrollRight(int speed)
	{
		if (this.mapCols < Layout.columns)
		{
			this.scrollX = 0;
		}
		else
		{
			this.scrollX -= speed;
			if (this.scrollX <= Layout.screenWidth - Layout.gridWidth)
			{
				if (this.viewTileX + Layout.columns < 0 + this.mapCols)
				{
					this.shiftViewX(1);
					this.scrollX += 16;
				}
				else
				{
					this.scrollX = Layout.screenWidth - Layout.gridWidth;
				}
			}
		}
	}

	/**
	 * On a 240-wide screen, x 400 gives tile (400 - 120) / 16 = 17, which puts that point near the
	 * centre; setView clamps the tile and redraws the buffer.
	 */
	public void centerOn(int spawnX, int spawnY)
	{
		this.setView((spawnX - (Layout.screenWidth / 2)) / 16, (spawnY - (Layout.screenHeight / 2)) / 16);
	}

	/**
	 * Places buffer pixel tx * 16 at screen x scrollX. With a 256-wide buffer, tx 5 and scrollX
	 * -3, drawX is 173: the copy at -83 puts pixel 80 at -3, and the copy at 173 shows the
	 * wrapped-in columns.
	 */
	public void draw(CanvasPainter canvas)
	{
		canvas.clipRect(0, 0, Layout.screenWidth, Layout.screenHeight);
		int tx = this.viewTileX;
		int ty = this.viewTileY;
		// wrap tile coords into the buffer's range
		for (; tx < 0; tx += Layout.columns)
		{
			;
		}
		tx %= Layout.columns;
		for (; ty < 0; ty += Layout.rows)
		{
			;
		}
		ty %= Layout.rows;
		int drawX;
		if (!Layout.smallScreen && Layout.screenWidth > this.mapPixelWidth)
		{
			drawX = (0 + Layout.gridWidth) - (tx * 16) + this.scrollX + ((Layout.screenWidth - this.mapPixelWidth) >> 1);
		}
		else
		{
			drawX = (0 + Layout.gridWidth) - (tx * 16) + this.scrollX;
		}
		int drawY;
		if (!Layout.smallScreen && Layout.screenHeight > this.mapPixelHeight)
		{
			drawY = (0 + Layout.gridHeight) - (ty * 16) + this.scrollY + ((Layout.screenHeight - this.mapPixelHeight) >> 1);
		}
		else
		{
			drawY = (0 + Layout.gridHeight) - (ty * 16) + this.scrollY;
		}

		// the tile buffer wraps around, so draw it four times
		canvas.drawImageAligned(TileMap.tileSheet,
			drawX, drawY, 0x14);
		canvas.drawImageAligned(TileMap.tileSheet,
			drawX - Layout.gridWidth, drawY, 0x14);
		canvas.drawImageAligned(TileMap.tileSheet,
			drawX, drawY - Layout.gridHeight, 0x14);
		canvas.drawImageAligned(TileMap.tileSheet,
			drawX - Layout.gridWidth, drawY - Layout.gridHeight, 0x14);

		// reset clip
		canvas.clipRect(0, 0, Display.width, Display.height);
	}

	/**
	 * Visible actors are chained into per-row lists, and the rows are walked top to bottom, so
	 * actors lower on the map paint over higher ones.
	 */
	public void drawObjects(CanvasPainter canvas, Actor[] actors, int layerMask)
	{
		// compute camera origin in pixels
		int camX = this.viewTileX * 16 - this.scrollX;
		int camY = this.viewTileY * 16 - this.scrollY;
		int viewW = Layout.screenWidth;
		int viewH = Layout.screenHeight;

		// Bucket active sprites by Y row for depth sorting
		for (int bucket = 0; bucket < this.sortHeads.length; bucket++)
		{
			this.sortHeads[bucket] = -1;
		}
		// Each actor's scaleX is reused as the next link in its row list. Insertion is at the
		// head, so within one row, later actors in the array are drawn first. Indexes are shorts,
		// so the count must fit a short.
		int actorCount = actors.length;
		for (short idx = 0; idx < actorCount; idx = (short) (idx + 1))
		{
			// Skips actors with phase 0 or less, and actors whose box, from width and height
			// before the position to widthScale and heightScale after it, misses the view.
			if (actors[idx].phase <= 0 || !GameView.rectIntersects(camX, camY, viewW, viewH, actors[idx].x - actors[idx].width, actors[idx].y - actors[idx].height, actors[idx].widthScale + actors[idx].width, actors[idx].heightScale + actors[idx].height))
			{
				continue;
			}
			// Out-of-map rows go to the last bucket or to bucket 0, keeping the index inside
			// sortHeads.
			if (actors[idx].y >= this.mapPixelHeight)
			{
				actors[idx].scaleX = this.sortHeads[this.mapPixelHeight];
				this.sortHeads[this.mapPixelHeight] = idx;
			}
			else if (actors[idx].y < 0)
			{
				actors[idx].scaleX = this.sortHeads[0];
				this.sortHeads[0] = idx;
			}
			else
			{
				actors[idx].scaleX = this.sortHeads[actors[idx].y];
				this.sortHeads[actors[idx].y] = idx;
			}
		}

		// Draw each row's sprites
		for (int row = 0; row < this.sortHeads.length; row++)
		{
			short actorId = this.sortHeads[row];
			while (actorId >= 0)
			{
				// The phase is checked again, and an actor is drawn only if its state bit is set
				// in layerMask; the shift binds tighter than &.
				if (actors[actorId].phase > 0 && (1 << actors[actorId].state & layerMask) != 0)
				{
					actors[actorId].onDraw(canvas, this.x, this.y);
				}
				actorId = actors[actorId].scaleX;
			}
		}
	}

	/**
	 * Reads the header, the tile ids row by row and a sparse list of overlay entries, then resets
	 * the view and passes the rest of the stream to the loader. The buffer is not redrawn here.
	 * Column and row counts are single unsigned bytes, so a map is at most 255 by 255 tiles.
	 */
	public void load(DataInputStream stream, boolean isSeamless) throws IOException
	{
		this.headerFlags = stream.readUnsignedShort();
		this.originTileX = stream.readUnsignedByte();
		this.originTileY = stream.readUnsignedByte();
		this.mapCols = stream.readUnsignedByte();
		this.mapRows = stream.readUnsignedByte();
		this.originX = this.originTileX * 16;
		this.originY = this.originTileY * 16;
		this.mapPixelWidth = this.mapCols * 16;
		this.mapPixelHeight = this.mapRows * 16;
		this.sortHeads = new short[this.mapPixelHeight + 1];
		this.tileCount = this.mapCols * this.mapRows;

		// block data and overlay tile data
		this.tileIds = new byte[this.tileCount];
		stream.readFully(this.tileIds);
		this.overlayIds = new byte[this.tileCount << 1];
		this.overlayOffsets = new byte[this.tileCount << 1];
		int entryCount = stream.readUnsignedShort();
		for (int i = 0; i < entryCount; i++)
		{
			// Entry coordinates are absolute, and rows are in half-tile units. With origin (3, 2)
			// and 10 columns, entry (5, 7) gives col 2, row 3, offset 32.
			int col = stream.readUnsignedByte() - this.originTileX;
			int row = stream.readUnsignedByte() - (this.originTileY * 2);
			int offset = col + row * this.mapCols;
			this.overlayIds[offset] = stream.readByte();
			this.overlayOffsets[offset] = stream.readByte();
		}

		// reset view to origin and read the object tables
		this.viewTileX = 0;
		this.viewTileY = 0;
		this.scrollX = 0;
		this.scrollY = 0;

		// The flag chooses which loader routine reads the object tables that follow in the same
		// stream.
		if (isSeamless)
		{
			loader.readExtendedData(stream);
		}
		else
		{
			loader.readBasicData(stream);
		}
	}

	/**
	 * For each tile, tries the tile set's variants in order. The first variant with a nonzero mask
	 * fills tileTop/topAnim and the second fills tileBottom/bottomAnim, then the search stops. A
	 * variant's rules are widths[variant] entries from offsets[variant], and the masks of all its
	 * matching rules are ORed together.
	 */
	void computeTileMasks()
	{
		int bytesPerRow = this.mapCols;

		// allocate flag and animation arrays (top + bottom variant per tile)
		this.tileTop = new byte[this.tileCount];
		this.topAnim = new byte[this.tileCount];
		this.tileBottom = new byte[this.tileCount];
		this.bottomAnim = new byte[this.tileCount];
		this.neighbours = new int[8];
		int tileSize = 0;
		for (int row = 0; row < this.mapRows; row++)
		{
			for (int col = 0; col < this.mapCols; col++)
			{
				// -1 marks no matching variant
				this.tileBottom[tileSize] = -1;
				this.bottomAnim[tileSize] = -1;
				this.tileTop[tileSize] = -1;
				this.topAnim[tileSize] = -1;
				boolean isTop = true;

				for (int variant = 0; variant < tileSet.count; variant++)
				{
					int frameStart = tileSet.offsets[variant];
					int result = 0;

					for (int p = 0; p < tileSet.widths[variant]; p++)
					{
						int idx = p + frameStart;

						// low and high nibble of the tile id against the rule's range
						if (!GameView.pointInRect(this.tileIds[tileSize] & 0xf, (this.tileIds[tileSize] & 0xf0) >> 4, tileSet.topIds[idx], tileSet.bottomIds[idx], tileSet.topFlags[idx], tileSet.bottomFlags[idx]))
						{
							continue;
						}

						// load 8 neighbor tile references
						this.neighbours[0] = (col > 0 && row > 0) ? this.tileIds[tileSize - bytesPerRow - 1] & 0xff : 0;
						this.neighbours[1] = (row > 0) ? this.tileIds[tileSize - bytesPerRow] & 0xff : 0;
						this.neighbours[2] = (col < bytesPerRow - 1 && row > 0) ? this.tileIds[tileSize - bytesPerRow + 1] & 0xff : 0;
						this.neighbours[3] = (col < bytesPerRow - 1) ? this.tileIds[tileSize + 1] & 0xff : 0;
						this.neighbours[4] = (col < bytesPerRow - 1 && row < this.mapRows - 1) ? this.tileIds[bytesPerRow + tileSize + 1] & 0xff : 0;
						this.neighbours[5] = (row < this.mapRows - 1) ? this.tileIds[bytesPerRow + tileSize] & 0xff : 0;
						this.neighbours[6] = (col > 0 && row < this.mapRows - 1) ? this.tileIds[bytesPerRow + tileSize - 1] & 0xff : 0;
						this.neighbours[7] = (col > 0) ? this.tileIds[tileSize - 1] & 0xff : 0;

						// set one bit per neighbour that falls in the rule's neighbour range
						int mask = 0;
						for (int dir = 0; dir < 8; dir++)
						{
							int lo = this.neighbours[dir] & 0xf;
							int hi = (this.neighbours[dir] >> 4) & 0xf;

							boolean inAnim = GameView.pointInRect(lo, hi, tileSet.topAnim[idx],
								tileSet.bottomAnim[idx], tileSet.leftAnim[idx], tileSet.rightAnim[idx]);
							if (inAnim)
							{
								// If only the top and right neighbours match, the mask is 2 + 8 =
								// 10.
								mask |= 1 << dir;
							}
						}
						result |= mask;
					}

					if (result > 0)
					{
						if (isTop)
						{
							isTop = false;
							// Stored as a byte, so masks of 128 and up read back negative until
							// drawTile masks them with 0xff.
							this.tileTop[tileSize] = (byte) result;
							this.topAnim[tileSize] = (byte) variant;
						}
						else
						{
							this.tileBottom[tileSize] = (byte) result;
							this.bottomAnim[tileSize] = (byte) variant;
							break;
						}
					}
				}
				tileSize++;
			}
		}
	}

	/**
	 * Mirror of scrollRight: when scrollX rises above 0, the view steps back a tile and 16 is
	 * subtracted; at view tile 0, scrollX is pinned to 0.
	 */
	public void scrollLeft(int speed)
	{
		if (this.mapCols < Layout.columns)
		{
			this.scrollX = 0;
		}
		else
		{
			this.scrollX += speed;
			if (this.scrollX > 0)
			{
				if (this.viewTileX > 0)
				{
					this.shiftViewX(-1);
					this.scrollX -= 16;
				}
				else
				{
					this.scrollX = 0;
				}
			}
		}
	}

	/**
	 * Clamps the view so the buffer stays inside the map, or to 0 for a smaller map, and resets
	 * the offsets. It then fills the buffer with colour 0 and redraws every map tile it covers;
	 * cells beyond the map stay filled.
	 */
	public void setView(int newViewX, int newViewY)
	{
		this.viewTileX = GameView.clamp(newViewX, 0, Math.max(0, this.mapCols - Layout.columns));
		this.viewTileY = GameView.clamp(newViewY, 0, Math.max(0, this.mapRows - Layout.rows));
		this.scrollX = 0;
		this.scrollY = 0;
		graphics.setColor(0);
		graphics.fillRect(0, 0, Layout.gridWidth, Layout.gridHeight);
		int endX = this.viewTileX + Layout.columns;
		if (endX > this.mapCols)
		{
			endX = this.mapCols;
		}
		int endY = this.viewTileY + Layout.rows;
		if (endY > this.mapRows)
		{
			endY = this.mapRows;
		}
		int startX = this.viewTileX;
		for (int row = this.viewTileY; row < endY; row++)
		{
			for (int col = startX; col < endX; col++)
			{
				this.drawTile(col, row);
			}
		}
	}

	/**
	 * Vertical counterpart of scrollRight, using rows, scrollY and Layout.screenHeight -
	 * Layout.gridHeight as the limit.
	 */
	public void scrollDown(int speed)
	{
		if (this.mapRows < Layout.rows)
		{
			this.scrollY = 0;
		}
		else
		{
			this.scrollY -= speed;
			if (this.scrollY <= Layout.screenHeight - Layout.gridHeight)
			{
				if (this.viewTileY + Layout.rows < 0 + this.mapRows)
				{
					this.shiftViewY(1);
					this.scrollY += 16;
				}
				else
				{
					this.scrollY = Layout.screenHeight - Layout.gridHeight;
				}
			}
		}
	}

	/**
	 * Vertical counterpart of scrollLeft.
	 */
	public void scrollUp(int speed)
	{
		if (this.mapRows < Layout.rows)
		{
			this.scrollY = 0;
		}
		else
		{
			this.scrollY += speed;
			if (this.scrollY > 0)
			{
				if (this.viewTileY > 0)
				{
					this.shiftViewY(-1);
					this.scrollY -= 16;
				}
				else
				{
					this.scrollY = 0;
				}
			}
		}
	}

	/**
	 * Moves the view one column, clamped, then clears and redraws the buffer column now showing
	 * the entering map column: the rightmost visible one for dir 1, the leftmost otherwise. With
	 * 16 columns and the view now at 20, dir 1 redraws map column 35 at buffer x 48. A column
	 * outside the map is only cleared.
	 */
	public void shiftViewX(int dir)
	{
		this.viewTileX = GameView.clamp(this.viewTileX + dir, 0, Math.max(0, this.mapCols - Layout.columns));
		int row = this.viewTileY + Layout.rows;
		if (row > this.mapRows)
		{
			row = this.mapRows;
		}
		int tileY;
		if (this.viewTileY < 0)
		{
			tileY = 0;
		}
		else
		{
			tileY = this.viewTileY;
		}
		int tileX;
		if (dir == 1)
		{
			tileX = this.viewTileX + Layout.columns - 1;
		}
		else
		{
			tileX = this.viewTileX;
		}
		int wrappedTileX = tileX;
		while (wrappedTileX < 0)
		{
			wrappedTileX += Layout.columns;
		}
		int px = (wrappedTileX % Layout.columns) * 16;
		graphics.setColor(0);
		graphics.fillRect(px, 0, 16, Layout.gridHeight);
		if (tileX >= 0 && tileX < this.mapCols)
		{
			while (tileY < row)
			{
				this.drawTile(tileX, tileY);
				tileY++;
			}
		}
	}

	/**
	 * Row counterpart of shiftViewX, clearing a full-width strip 16 pixels tall.
	 */
	public void shiftViewY(int dir)
	{
		this.viewTileY = GameView.clamp(this.viewTileY + dir, 0, Math.max(0, this.mapRows - Layout.rows));
		int col = this.viewTileX + Layout.columns;
		if (col > this.mapCols)
		{
			col = this.mapCols;
		}
		int startTileX;
		if (this.viewTileX < 0)
		{
			startTileX = 0;
		}
		else
		{
			startTileX = this.viewTileX;
		}
		int tileY;
		if (dir == 1)
		{
			tileY = this.viewTileY + Layout.rows - 1;
		}
		else
		{
			tileY = this.viewTileY;
		}
		int wrappedTileY = tileY;
		while (wrappedTileY < 0)
		{
			wrappedTileY += Layout.rows;
		}
		int py = (wrappedTileY % Layout.rows) * 16;
		graphics.setColor(0);
		graphics.fillRect(0, py, Layout.gridWidth, 16);
		if (tileY >= 0 && tileY < this.mapRows)
		{
			while (startTileX < col)
			{
				this.drawTile(startTileX, tileY);
				startTileX++;
			}
		}
	}
}
