/*
 * Screen-dependent layout constants, each chosen by a chain of conditionals on Display.width and
 * Display.height where the first matching test wins. Fields initialize in textual order when the
 * interface is first used, so later fields can use earlier ones, and Display must already hold its
 * final size. Some values come from ShopLayout, CellLayout and three helper methods returning
 * fixed numbers.
 */
package unnamed;

public abstract interface MainLayout {
	/**
	 * Width in 128ths: 208 gives 16, 176 gives 27, 128 gives 38, and any other width takes 28/128
	 * of itself, e.g. 52 at 240.
	 */
	public static final int iconSize = Display.width == 208 ? Display.width * 10 / 128 : Display.width == 176 ? Display.width * 20 / 128 : Display.width == 128 ? Display.width * 38 / 128
			: Display.width * 28 / 128;
	public static final int rowHeight = Display.height <= 268 ? 60 : 100;
	/**
	 * Height 240 gives (240 - 120) / 5 + 10 = 34; height 320 gives 40.
	 */
	public static final int rowGap = Display.height <= 268 ? (Display.height - 120) / 5 + 10 : (Display.height - 120) / 5;
	public static final int rightColumnX = Display.width - iconSize;
	public static final int topRowHeight = rowHeight;
	public static final int topRowGap = rowGap;
	public static final int buttonWidth = Display.height == 480 ? 26 : Display.width >= 360 ? 17 : 16;
	public static final int panelX = Display.width == 320 ? 110 : (Display.width >> 1) + 10;
	public static final int panelCenterX = Display.width >> 1;
	/**
	 * Gives 3 from the helper below; listStartY and barOffset likewise come from helpers returning
	 * 55 and 180.
	 */
	public static final int rowCount = defaultRowCount();
	public static final int rowStep = Display.width >= 360 ? 64 : 58;
	public static final int listStartY = defaultListStartY();
	public static final int barY = Display.width >= 360 ? 96 : 93;
	public static final int barWidth = Display.width >= 360 ? 48 : 25;
	/**
	 * Tests run in order: width 360 gives 48, 320 gives 32, 176 gives 34 and 240 gives 61.
	 */
	public static final int labelWidth = Display.width >= 640 ? 80 : Display.width >= 640 ? 80 : Display.width >= 360 ? 48
			: Display.width == 320 ? 32 : Display.width < 200 ? 34 : 61;
	/**
	 * Width 240 gives 61 + 62 = 123; width 360 instead sits 10 past the centre, at 190.
	 */
	public static final int labelX = Display.width == 360 ? (Display.width >> 1) + 10 : labelWidth + 10 + 4 + 48;
	public static final int labelCenterX = (Display.width >> 1) + labelWidth + 4 + 48;
	public static final int headerY = Display.height < 240 ? 50 : 59;
	public static final int headerHeight = Display.height == 480 ? 44 : Display.height < 240 ? 24 : 33;
	public static final int footerY = Display.height == 480 ? 80 : 60;
	public static final int footerGap = Display.height <= 240 ? 4 : Display.height == 480 ? 88 : 28;
	public static final int textGap = Display.height < 240 ? 20 : 24;
	public static final int buttonRightX = footerGap + 13;
	/**
	 * At height 320 it is four text rows plus 36, 24 * 4 + 36 = 132; below height 240 it is three
	 * 20-pixel rows plus 36, giving 96.
	 */
	public static final int secondRowY = Display.height < 240 ? textGap * 3 + 36 : textGap * 4 + 36;
	public static final int thirdRowX = secondRowY + 120 + 20;
	public static final int fourthRowX = buttonRightX + 18;
	/**
	 * The shift applies to the whole difference, centring eight textGap columns; width 240 and
	 * height 320 give (240 - 36 - 192 + 8) >> 1 = 10.
	 */
	public static final int bottomY = Display.height < 240 ? (Display.width - textGap * 8 + (textGap - 16) >> 1)
			: (Display.width - 36 - textGap * 8 + (textGap - 16) >> 1);
	public static final int columnCount = Display.width == 640 ? 12 : Display.width == 270 ? 6 : Display.width == 360 ? 6 : 8;
	public static final int columnGroupCount = Display.width == 640 ? 2 : Display.height == 268 ? 2 : Display.width == 270 ? 2 : Display.width == 360 ? 2 : 3;
	public static final int columnWidth = Display.height < 240 ? 20 : Display.width == 640 ? 40 : Display.width == 270 ? 36 : Display.width == 360 ? 36 : textGap;
	/**
	 * Widths 640, 360 and 270 and short screens centre columnCount * columnWidth, e.g. 360 - 216
	 * >> 1 = 72 at width 360; other sizes reuse bottomY.
	 */
	public static final int columnStartX = Display.height < 240 ? (Display.width - columnCount * columnWidth >> 1)
			: Display.width == 640 ? (Display.width - columnCount * columnWidth >> 1) : Display.width == 360 ? (Display.width - columnCount * columnWidth >> 1)
					: Display.width == 270 ? (Display.width - columnCount * columnWidth >> 1) : bottomY;
	public static final int iconX = secondRowY + 18;
	public static final int gridCols = Display.width == 360 ? 2 : Display.height <= 240 ? 3 : 4;
	/**
	 * Height 480 gives 100 pixels. On screens 240 and taller, gapXWide and gapXNarrow add further
	 * steps of 18 and 42 pixels.
	 */
	public static final int gapX = Display.height < 240 ? 10
			: Display.height == 240 ? 20 : Display.height == 268 ? 20 : Display.height == 480 ? 100 : 40;
	public static final int gapXWide = Display.height < 240 ? gapX : gapX + 18;
	public static final int gapXNarrow = Display.height < 240 ? gapXWide + 10 : gapXWide + 18 + 24;
	public static final int gapXSpan = Display.height < 240 ? gridCols * 20 + 4 + 24 : gridCols * 20 + 36 + 4 + 24;
	/**
	 * Subtraction binds before the shift: height 320 gives 130.
	 */
	public static final int lowerMargin = Display.height - 60 >> 1;
	public static final int upperMargin = Display.height <= 220 ? 20 : Display.width == 320 ? 20 : 0;
	public static final int scrollX = Display.width - 50 - 10;
	public static final int scrollRowHeight = Display.height < 240 ? 20 : 24;
	public static final int scrollOffset = Display.height > 240 ? 0 : Display.width <= 208 ? 0 : 9;
	public static final int extraOffset = Display.height == 480 ? 80 : 0;
	public static final int extraRowY = Display.height == 480 ? extraOffset + 21 : 21;
	public static final int extraRowHeight = Display.height == 480 ? extraOffset + 34 : 34;
	/**
	 * Top of the 26-pixel chat ticker on the list pages, resting on the 40-pixel band along the
	 * bottom that holds the soft keys.
	 */
	public static final int tickerY = Display.height - 40 - 26;
	/**
	 * Heights 240 and 268 give 110; all others give 137.
	 */
	public static final int popupY = Display.height == 240 ? 110 : Display.height == 268 ? 110 : 137;
	public static final int popupOffset = Display.height < 240 ? 0 : 4;
	public static final int popupHeight = Display.height < 240 ? 107 : 163;
	/**
	 * Depends on ShopLayout, which must be loaded with valid values first.
	 */
	public static final int popupWidth = ShopLayout.cellStepX * 4 + 36;
	public static final int screenWidth = Display.width;
	public static final int barOffset = defaultBarOffset();
	public static final int smallMargin = Display.height <= 220 ? 10 : 30;
	public static final int panelWidth = Display.height <= 220 ? 100
			: Display.height == 480 ? 220 : Display.height == 268 ? 125 : Display.width == 320 ? 125 : Display.width >= 360 ? 140 : 194;
	/**
	 * Width is tested first, so any width from 360 gives 30 whatever the height.
	 */
	public static final int smallFontSize = Display.width >= 360 ? 30 : Display.height == 480 ? 40 : Display.height == 400 ? 30 : Display.height == 427 ? 30 : Display.height <= 220 ? 15
			: 17;
	public static final int dialogWidth = Display.width >= 360 ? 123 : Display.height == 480 ? 123 : 73;
	public static final int dialogHeight = Display.width >= 360 ? 123 : Display.height == 480 ? 123 : 73;
	public static final int dialogPad = Display.width >= 360 ? 27 : Display.height == 480 ? 27 : 17;
	/**
	 * Only height 480 at a width other than 270 gives 50.
	 */
	public static final int dialogTop = Display.width == 270 || Display.height != 480 ? 20 : 50;
	public static final int dialogBottom = Display.height - dialogTop;
	public static final int dialogExtra = Display.height == 480 ? 50 : 0;
	public static final int dialogMaxY = Display.height == 360 ? 320 : Display.height == 480 ? 380 : 300;
	public static final int dialogSpacing = Display.height == 480 ? 65 : 15;
	/**
	 * Height 268 gives 268 - 80 - 15 = 173, using dialogSpacing above.
	 */
	public static final int dialogInset = Display.height == 480 ? 300 : Display.height < 250 ? 120 : Display.height == 268 ? Display.height - 80 - dialogSpacing : 220;
	public static final int dialogHalfWidth = Display.height == 480 ? 200 : Display.width == 640 ? 200 : 167;
	public static final int dialogAltWidth = dialogHalfWidth + 140;
	/**
	 * Gives 60 only at 320 by 480 and 6 elsewhere. Below height 240, dialogGap and dialogGapB are
	 * 0, and dialogGapC adds 6 more on top of dialogGapB.
	 */
	public static final int dialogGap = Display.height < 240 ? 0 : Display.height == 480 && Display.width == 320 ? 60 : 6;
	public static final int dialogGapB = Display.height < 240 ? 0 : dialogGap + 12;
	public static final int dialogSmallGap = Display.height == 480 && Display.width == 320 ? 40 : Display.height < 240 ? 0 : 23;
	public static final int dialogGapC = dialogGapB + 6;
	public static final int dialogCenterY = Display.height == 480 && Display.width == 320 ? 120 : 100;
	public static final int dialogCenterYAlt = Display.height == 480 && Display.width == 320 ? 117 : 97;
	/**
	 * Width 320 drops 36 pixels and one tile; other widths divide directly by CellLayout.cellStepX.
	 */
	public static final int tileColumns = Display.width == 320 ? (Display.width - 36) / CellLayout.cellStepX - 1 : Display.width / CellLayout.cellStepX;
	public static final int tileGap = Display.width <= 208 ? 20 : 25;
	public static final int tileGapAlt = Display.height <= 240 ? 20 : 25;
	public static final int tileOffset = Display.height < 240 ? 10 : Display.height == 240 ? 0 : 30;
	public static final int tileRows = Display.height < 240 ? 48 : 78;
	/**
	 * Below width 360 this is a third of the width, e.g. 80 at 240.
	 */
	public static final int tileBase = Display.width >= 360 ? tileRows : Display.width / 3;
	public static final int tileWidth = Display.width > 240 ? 168 : 136;
	public static final int tileInset = Display.height <= 240 ? 8 : 10;
	public static final int tileCount = Display.height == 320 ? 7 : Display.height <= 240 ? 5 : Display.height == 360 ? 7 : 9;
	/**
	 * tileCount rows of 20 plus 30: 170 at height 320 and 130 at height 240 or less.
	 */
	public static final int tileAreaY = tileCount * 20 + 30;
	public static final int tileSpacing = Display.height == 320 ? 9 : Display.width == 640 ? 8 : Display.height <= 240 ? 6 : Display.width == 360 ? 8 : 10;
	public static final int tileSpacingAlt = Display.height <= 240 ? 7 : Display.height == 360 ? 8 : 10;
	public static final int tileOffsetAlt = Display.height < 240 ? 0 : 4;
	/**
	 * Heights 360 and up add the 192 - 320 difference, so 360 gives 232; heights up to 240 scale
	 * by 192/320, so 240 gives 144. The next two fields follow the same pattern with 216 and 247.
	 */
	public static final int panelHeight = Display.height >= 360 ? Display.height + 192 - 320 : Display.height <= 240 ? Display.height * 192 / 320 : Display.height == 268 ? 163 : 192;
	public static final int panelHeightAlt = Display.height >= 360 ? Display.height + 216 - 320 : Display.height <= 240 ? Display.height * 216 / 320 : 216;
	public static final int panelHeightMax = Display.height >= 360 ? Display.height + 247 - 320 : Display.height <= 240 ? Display.height * 247 / 320 : 247;
	/**
	 * Tests run in order, so width 640 gives 438 even at height 480.
	 */
	public static final int cardY = Display.height <= 220 ? 120 : Display.width == 640 ? 438 : Display.height == 480 ? 238 : Display.width == 320 ? 238 : Display.width >= 360 ? 238
			: 188;
	/**
	 * A height of 230 at a width other than 320 reaches the proportional branch: 230 * 264 / 320 =
	 * 189.
	 */
	public static final int cardHeight = Display.height <= 220 ? 160
			: Display.height == 480 ? 300 : Display.width == 320 ? 200 : Display.height < 240 ? (Display.height * 264 / 320) : Display.width >= 360 ? 244 : 264;
	/**
	 * Sits 40 plus 78 pixels above the bottom, e.g. 202 at height 320.
	 */
	public static final int cardBottom = Display.height - 40 - 78;
	public static final int cardPad = Display.height <= 220 ? 4 : 5;
	public static final int cardOffset = Display.height <= 240 ? 4 : 28;
	public static final int cardOffsetAlt = cardOffset + 13;
	/**
	 * Sits 20 below secondRowY, so 152 at height 320.
	 */
	public static final int cardTop = secondRowY + 20;
	/**
	 * Gives 34 only at height 360 with a width other than 640.
	 */
	public static final int cardExtra = Display.width == 640 || Display.height != 360 ? 0 : 34;
	public static final int cardWidth = Display.height == 480 ? 48 : Display.height == 427 ? 48 : Display.height == 400 ? 48 : Display.height == 320 ? 48 : 32;
	public static final int cardWidthAlt = Display.width == 320 ? 40 : Display.width == 640 ? 40 : 32;
	public static final int cardHeightAlt = Display.width == 360 ? 30 : Display.height == 320 ? 30 : 22;
	public static final int cardMaxHeight = Display.width == 320 ? 96 : 64;

	static int defaultBarOffset() {
		return 180;
	}

	static int defaultRowCount() {
		return 3;
	}

	static int defaultListStartY() {
		return 55;
	}
}
