package unnamed;

/**
 * Fixed layout values keyed on exact Display sizes; a size not listed falls to the last branch of
 * each choice.
 */
public abstract interface MainLayout {
	/**
	 * Icon size is a fraction of width over 128, e.g. 240 columns gives 240*28/128 = 52.
	 */
	public static final int iconSize = Display.cellCols == 208 ? Display.cellCols * 10 / 128 : Display.cellCols == 176 ? Display.cellCols * 20 / 128 : Display.cellCols == 128 ? Display.cellCols * 38 / 128
			: Display.cellCols * 28 / 128;
	public static final int rowHeight = Display.cellRows <= 268 ? 60 : 100;
	/**
	 * Splits the height left after 120 pixels into five gaps, e.g. 320 rows gives 40.
	 */
	public static final int rowGap = Display.cellRows <= 268 ? (Display.cellRows - 120) / 5 + 10 : (Display.cellRows - 120) / 5;
	public static final int rightColumnX = Display.cellCols - iconSize;
	public static final int topRowHeight = rowHeight;
	public static final int topRowGap = rowGap;
	public static final int buttonWidth = Display.cellRows == 480 ? 26 : Display.cellCols >= 360 ? 17 : 16;
	public static final int panelX = Display.cellCols == 320 ? 110 : (Display.cellCols >> 1) + 10;
	public static final int panelCenterX = Display.cellCols >> 1;
	public static final int rowCount = defaultRowCount();
	public static final int rowStep = Display.cellCols >= 360 ? 64 : 58;
	public static final int listStartY = defaultListStartY();
	public static final int barY = Display.cellCols >= 360 ? 96 : 93;
	public static final int barWidth = Display.cellCols >= 360 ? 48 : 25;
	/**
	 * The second 640 test can never be reached because the first catches it.
	 */
	public static final int labelWidth = Display.cellCols >= 640 ? 80 : Display.cellCols >= 640 ? 80 : Display.cellCols >= 360 ? 48
			: Display.cellCols == 320 ? 32 : Display.cellCols < 200 ? 34 : 61;
	public static final int labelX = Display.cellCols == 360 ? (Display.cellCols >> 1) + 10 : labelWidth + 10 + 4 + 48;
	public static final int labelCenterX = (Display.cellCols >> 1) + labelWidth + 4 + 48;
	public static final int headerY = Display.cellRows < 240 ? 50 : 59;
	public static final int headerHeight = Display.cellRows == 480 ? 44 : Display.cellRows < 240 ? 24 : 33;
	public static final int footerY = Display.cellRows == 480 ? 80 : 60;
	public static final int footerGap = Display.cellRows <= 240 ? 4 : Display.cellRows == 480 ? 88 : 28;
	public static final int textGap = Display.cellRows < 240 ? 20 : 24;
	public static final int buttonRightX = footerGap + 13;
	/**
	 * Short screens stack three text rows instead of four, each plus 36.
	 */
	public static final int secondRowY = Display.cellRows < 240 ? textGap * 3 + 36 : textGap * 4 + 36;
	public static final int thirdRowX = secondRowY + 120 + 20;
	public static final int fourthRowX = buttonRightX + 18;
	/**
	 * Centres an eight-row block horizontally, e.g. 240 columns with gap 24 gives 52.
	 */
	public static final int bottomY = Display.cellRows < 240 ? (Display.cellCols - textGap * 8 + (textGap - 16) >> 1)
			: (Display.cellCols - 36 - textGap * 8 + (textGap - 16) >> 1);
	public static final int columnCount = Display.cellCols == 640 ? 12 : Display.cellCols == 270 ? 6 : Display.cellCols == 360 ? 6 : 8;
	public static final int columnGroupCount = Display.cellCols == 640 ? 2 : Display.cellRows == 268 ? 2 : Display.cellCols == 270 ? 2 : Display.cellCols == 360 ? 2 : 3;
	public static final int columnWidth = Display.cellRows < 240 ? 20 : Display.cellCols == 640 ? 40 : Display.cellCols == 270 ? 36 : Display.cellCols == 360 ? 36 : textGap;
	/**
	 * Listed widths centre the columns; other widths reuse bottomY as the start.
	 */
	public static final int columnStartX = Display.cellRows < 240 ? (Display.cellCols - columnCount * columnWidth >> 1)
			: Display.cellCols == 640 ? (Display.cellCols - columnCount * columnWidth >> 1) : Display.cellCols == 360 ? (Display.cellCols - columnCount * columnWidth >> 1)
					: Display.cellCols == 270 ? (Display.cellCols - columnCount * columnWidth >> 1) : bottomY;
	public static final int iconX = secondRowY + 18;
	public static final int gridCols = Display.cellCols == 360 ? 2 : Display.cellRows <= 240 ? 3 : 4;
	public static final int gapX = Display.cellRows < 240 ? 10
			: Display.cellRows == 240 ? 20 : Display.cellRows == 268 ? 20 : Display.cellRows == 480 ? 100 : 40;
	public static final int gapXWide = Display.cellRows < 240 ? gapX : gapX + 18;
	public static final int gapXNarrow = Display.cellRows < 240 ? gapXWide + 10 : gapXWide + 18 + 24;
	public static final int gapXSpan = Display.cellRows < 240 ? gridCols * 20 + 4 + 24 : gridCols * 20 + 36 + 4 + 24;
	public static final int lowerMargin = Display.cellRows - 60 >> 1;
	public static final int upperMargin = Display.cellRows <= 220 ? 20 : Display.cellCols == 320 ? 20 : 0;
	public static final int scrollX = Display.cellCols - 50 - 10;
	public static final int scrollRowHeight = Display.cellRows < 240 ? 20 : 24;
	public static final int scrollOffset = Display.cellRows > 240 ? 0 : Display.cellCols <= 208 ? 0 : 9;
	public static final int extraOffset = Display.cellRows == 480 ? 80 : 0;
	public static final int extraRowY = Display.cellRows == 480 ? extraOffset + 21 : 21;
	public static final int extraRowHeight = Display.cellRows == 480 ? extraOffset + 34 : 34;
	public static final int popupY = Display.cellRows == 240 ? 110 : Display.cellRows == 268 ? 110 : 137;
	public static final int popupOffset = Display.cellRows < 240 ? 0 : 4;
	public static final int popupHeight = Display.cellRows < 240 ? 107 : 163;
	/**
	 * Depends on ScreenSizeMetricsWide, which must be loaded with valid values first.
	 */
	public static final int popupWidth = ScreenSizeMetricsWide.wideRows * 4 + 36;
	public static final int screenWidth = Display.cellCols;
	public static final int barOffset = defaultBarOffset();
	public static final int smallMargin = Display.cellRows <= 220 ? 10 : 30;
	public static final int panelWidth = Display.cellRows <= 220 ? 100
			: Display.cellRows == 480 ? 220 : Display.cellRows == 268 ? 125 : Display.cellCols == 320 ? 125 : Display.cellCols >= 360 ? 140 : 194;
	public static final int smallFontSize = Display.cellCols >= 360 ? 30 : Display.cellRows == 480 ? 40 : Display.cellRows == 400 ? 30 : Display.cellRows == 427 ? 30 : Display.cellRows <= 220 ? 15
			: 17;
	public static final int dialogWidth = Display.cellCols >= 360 ? 123 : Display.cellRows == 480 ? 123 : 73;
	public static final int dialogHeight = Display.cellCols >= 360 ? 123 : Display.cellRows == 480 ? 123 : 73;
	public static final int dialogPad = Display.cellCols >= 360 ? 27 : Display.cellRows == 480 ? 27 : 17;
	public static final int dialogTop = Display.cellCols == 270 || Display.cellRows != 480 ? 20 : 50;
	public static final int dialogBottom = Display.cellRows - dialogTop;
	public static final int dialogExtra = Display.cellRows == 480 ? 50 : 0;
	public static final int dialogMaxY = Display.cellRows == 360 ? 320 : Display.cellRows == 480 ? 380 : 300;
	public static final int dialogSpacing = Display.cellRows == 480 ? 65 : 15;
	public static final int dialogInset = Display.cellRows == 480 ? 300 : Display.cellRows < 250 ? 120 : Display.cellRows == 268 ? Display.cellRows - 80 - dialogSpacing : 220;
	public static final int dialogHalfWidth = Display.cellRows == 480 ? 200 : Display.cellCols == 640 ? 200 : 167;
	public static final int dialogAltWidth = dialogHalfWidth + 140;
	public static final int dialogGap = Display.cellRows < 240 ? 0 : Display.cellRows == 480 && Display.cellCols == 320 ? 60 : 6;
	public static final int dialogGapB = Display.cellRows < 240 ? 0 : dialogGap + 12;
	public static final int dialogSmallGap = Display.cellRows == 480 && Display.cellCols == 320 ? 40 : Display.cellRows < 240 ? 0 : 23;
	public static final int dialogGapC = dialogGapB + 6;
	public static final int dialogCenterY = Display.cellRows == 480 && Display.cellCols == 320 ? 120 : 100;
	public static final int dialogCenterYAlt = Display.cellRows == 480 && Display.cellCols == 320 ? 117 : 97;
	/**
	 * Width 320 drops 36 pixels and one tile; other widths divide directly by Layout.cellUnit.
	 */
	public static final int tileColumns = Display.cellCols == 320 ? (Display.cellCols - 36) / Layout.cellUnit - 1 : Display.cellCols / Layout.cellUnit;
	public static final int tileGap = Display.cellCols <= 208 ? 20 : 25;
	public static final int tileGapAlt = Display.cellRows <= 240 ? 20 : 25;
	public static final int tileOffset = Display.cellRows < 240 ? 10 : Display.cellRows == 240 ? 0 : 30;
	public static final int tileRows = Display.cellRows < 240 ? 48 : 78;
	public static final int tileBase = Display.cellCols >= 360 ? tileRows : Display.cellCols / 3;
	public static final int tileWidth = Display.cellCols > 240 ? 168 : 136;
	public static final int tileInset = Display.cellRows <= 240 ? 8 : 10;
	public static final int tileCount = Display.cellRows == 320 ? 7 : Display.cellRows <= 240 ? 5 : Display.cellRows == 360 ? 7 : 9;
	/**
	 * Twenty pixels per tile plus 30, e.g. 9 tiles gives 210.
	 */
	public static final int tileAreaY = tileCount * 20 + 30;
	public static final int tileSpacing = Display.cellRows == 320 ? 9 : Display.cellCols == 640 ? 8 : Display.cellRows <= 240 ? 6 : Display.cellCols == 360 ? 8 : 10;
	public static final int tileSpacingAlt = Display.cellRows <= 240 ? 7 : Display.cellRows == 360 ? 8 : 10;
	public static final int tileOffsetAlt = Display.cellRows < 240 ? 0 : 4;
	/**
	 * Tall screens add the extra height to 192; short ones scale 192 by rows over 320, e.g. 240
	 * rows gives 144.
	 */
	public static final int panelHeight = Display.cellRows >= 360 ? Display.cellRows + 192 - 320 : Display.cellRows <= 240 ? Display.cellRows * 192 / 320 : Display.cellRows == 268 ? 163 : 192;
	public static final int panelHeightAlt = Display.cellRows >= 360 ? Display.cellRows + 216 - 320 : Display.cellRows <= 240 ? Display.cellRows * 216 / 320 : 216;
	public static final int panelHeightMax = Display.cellRows >= 360 ? Display.cellRows + 247 - 320 : Display.cellRows <= 240 ? Display.cellRows * 247 / 320 : 247;
	public static final int cardY = Display.cellRows <= 220 ? 120 : Display.cellCols == 640 ? 438 : Display.cellRows == 480 ? 238 : Display.cellCols == 320 ? 238 : Display.cellCols >= 360 ? 238
			: 188;
	public static final int cardHeight = Display.cellRows <= 220 ? 160
			: Display.cellRows == 480 ? 300 : Display.cellCols == 320 ? 200 : Display.cellRows < 240 ? (Display.cellRows * 264 / 320) : Display.cellCols >= 360 ? 244 : 264;
	public static final int cardBottom = Display.cellRows - 40 - 78;
	public static final int cardPad = Display.cellRows <= 220 ? 4 : 5;
	public static final int cardOffset = Display.cellRows <= 240 ? 4 : 28;
	public static final int cardOffsetAlt = cardOffset + 13;
	public static final int cardTop = secondRowY + 20;
	public static final int cardExtra = Display.cellCols == 640 || Display.cellRows != 360 ? 0 : 34;
	public static final int cardWidth = Display.cellRows == 480 ? 48 : Display.cellRows == 427 ? 48 : Display.cellRows == 400 ? 48 : Display.cellRows == 320 ? 48 : 32;
	public static final int cardWidthAlt = Display.cellCols == 320 ? 40 : Display.cellCols == 640 ? 40 : 32;
	public static final int cardHeightAlt = Display.cellCols == 360 ? 30 : Display.cellRows == 320 ? 30 : 22;
	public static final int cardMaxHeight = Display.cellCols == 320 ? 96 : 64;

	/**
	 * Fixed values kept behind methods rather than literals.
	 */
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
