/*
 * Drives several menu pages of one scene: a hire grid, an opponent grid, guild info, a quiz
 * question, a quiz result and an achievement popup. It also reads the server packets that fill
 * those pages. Each draw method runs once per frame in a fixed order: it registers tap regions
 * with setItem, paints, and then reacts to GameView.lastAction. The read methods parse
 * DataInputStream payloads into RecordTables, Actor arrays or canvas state, and the draw methods
 * later read that data. The partners array, hoverIndex and holdCounter are shared by the readers
 * and by both grid pages; the init*Options methods fill labels and entryKinds after reset().
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class BackpackScreen extends Scene {
	ItemDataTable items;
	RecordTable dataHolder;
	/**
	 * Replaced wholesale by readQuestionList, readPartnerChange and readRebirthData; the grid
	 * pages show entry i in cell i, so only the first six are ever drawn.
	 */
	Actor[] partners;
	short[] tagIds;
	private int rewardType;
	private byte rawLevel;
	private byte resultKind;
	private RecordTable partnerTable;
	private byte choiceIndex;
	private int fee;
	private byte pageIndex2;
	private byte correctAnswers;
	private String guildName;
	private String[] answerTexts;
	public BinArchive imageSet;
	int cursorRow;
	public int flagBits = 0;
	int lastScreenState;
	int buildingLevel;
	public int coins;
	/**
	 * Cell index in the 2x3 grids, 0-2 on the top row and 3-5 on the bottom; it can point at an
	 * empty cell.
	 */
	int hoverIndex;
	/**
	 * Passed to drawFittedText for the hovered name only; set back to 0 whenever hoverIndex
	 * changes, and incremented once per drawn partner each frame.
	 */
	public int holdCounter;
	private short optionCount;
	private int marriageKindA;
	private int marriageKindB;
	private int marriageKindC;
	private short amount;
	int anchorX;
	private byte answerCursor;
	private int scrollTarget;
	/**
	 * Parallel to entryKinds; only the first optionCount entries are meaningful after an
	 * init*Options call.
	 */
	private String[] labels;
	private int[] entryKinds;
	RecordTable guildMemberList;
	RecordTable hireList;
	private RecordTable copyTable;

	/**
	 * Builds a popup with one row per earned level in the category. For example, an entry with
	 * group 2, sub 3 and count 2 adds two rows with ids 4193 and 4194 (4096 + 96 + level).
	 */
	public void showSkillList(int category) {
		Widget widget = new Widget(canvas.playerInfo, canvas);
		widget.setItemState(canvas.styleSheet, 35);
		widget.selectLabel = "";
		canvas.popup = widget;
		Element element = widget.rowAt(0);
		int total = 0;
		// each entry packs the group (bits 11+), the sub id (bits 5-10) and the level count (bits 0-4)
		for (int i1 = 0; i1 < canvas.playerState.effectIds.length; ++i1) {
			if (canvas.playerState.effectIds[i1] >> 11 == category) {
				total += canvas.playerState.effectIds[i1] & 0x1F;
			}
		}
		// With no levels, the single template row is turned into a message row, and heightRef -1
		// marks it as carrying no id.
		if (total == 0) {
			element.findById(0).setMessage("尚未获取此类成就");
			element.findById(0).heightRef = -1;
		} else {
			// The rows are duplicated up front so that exactly total rows exist; the loop below
			// then walks them through next, one per level.
			element.duplicate(total);
			for (int i1 = 0; i1 < canvas.playerState.effectIds.length; ++i1) {
				int group = canvas.playerState.effectIds[i1] >> 11;
				if (group == category) {
					int sub = canvas.playerState.effectIds[i1] >> 5 & 0x3F;
					// Row of level 1 for this group and sub in achievementTable; level L reads row
					// base + L - 1.
					int base = canvas.achievementBase(group, sub, 1);
					int count = canvas.playerState.effectIds[i1] & 0x1F;
					for (int level = 1; level <= count; ++level) {
						int id = (group << 11) + (sub << 5) + level;
						element.findById(0).setText(canvas.resolveName(id));
						byte kind = canvas.achievementTable.getByte((byte) 1, base + level - 1);
						int bonus = canvas.achievementTable.getInt((short) 2, base + level - 1);
						byte flag = canvas.achievementTable.getByte((byte) 0, base + level - 1);
						// When flag is 1, kind picks a two-character slice of the fixed name
						// string, so kind 2 takes characters 4 and 5. Otherwise the name is field
						// kind of the '|'-separated attribute list; either way the text reads
						// name+bonus.
						element.findById(1).setText(new StringBuilder().append(flag == 1
								? "体质慧根膂力道行筋骨身法悟性魅力福缘".substring(kind * 2, kind * 2 + 2) : TextLines.splitPartChar(AttributeNames.attributeList, '|', kind))
								.append("+").append(bonus).toString());
						// The achievement id is kept in heightRef so that a selection can recover
						// it.
						element.findById(0).heightRef = id;
						element = element.next;
					}
				}
			}
		}
		widget.originY = 60;
		widget.setHeightSpec(LayoutFromBottom60.LAYOUT_TOP_60);
		widget.resetSelection();
	}

	/**
	 * Lays the partners out as a 2x3 grid starting at y 40, and registers each tile as action
	 * 34832 + index for tap handling.
	 */
	void drawHireList(final CanvasPainter cf1) {
		canvas.panel.drawBackdrop(cf1, -1);
		cf1.setColor(0);
		cf1.drawString("可雇佣列表", ScreenLayout2.cellCols >> 1, 10, 17);
		for (int row = 0; row < 2; ++row) {
			for (int col = 0; col < 3; ++col) {
				final int index = row * 3 + col;
				final int x = col * ScreenLayout3.tileWidth;
				final int y = ScreenLayout3.barWidth * row + 40;
				setItem(34832 + index, x, y, ScreenLayout3.tileWidth, ScreenLayout3.barWidth);
				if (row * 3 + col == this.hoverIndex) {
					int bob;
					// The corner images shift by 2 pixels on 3 of every 8 frames, giving a simple
					// bobbing highlight.
					if (GameView.frameCount % 8 < 3) {
						bob = 2;
					} else {
						bob = 0;
					}
					cf1.drawImageAligned(this.imageSet.getEntry(197), x, y, 20);
					GameView.drawImageAt(this.imageSet.getEntry(197), ScreenLayout3.tileWidth + x, ScreenLayout3.barWidth + y, 40, 3);
					cf1.drawImageAligned(this.imageSet.getEntry(198), ScreenLayout3.tileWidth + x - bob, y + bob, 24);
					GameView.drawImageAt(this.imageSet.getEntry(198), x + bob, y + ScreenLayout3.barWidth - bob, 36, 3);
				}
				if (index < this.partners.length) {
					final int cx = ScreenLayout3.tileWidth * col + (ScreenLayout3.tileWidth >> 1);
					final int cy = ScreenLayout3.barWidth * row + 40 + (ScreenLayout3.barWidth >> 1);
					this.partners[index].drawOffset(cf1, cx, cy);
					final int sel = (this.hoverIndex == index) ? this.holdCounter : 0;
					// The name sits 3 pixels above the tile's bottom edge and is raised a further
					// 60 pixels when cellRows is 360.
					drawFittedText(cf1, this.partners[index].name, sel, 1, ScreenLayout3.tileWidth * col + (ScreenLayout3.tileWidth >> 1), (row + 1) * ScreenLayout3.barWidth + 40 - 3 - (ScreenLayout2.cellRows == 360 ? 60 : 0), ScreenLayout3.tileWidth, 0, 17);
					++this.holdCounter;
				}
			}
		}
		// Tapping the already hovered tile becomes action 5 (confirm); tapping another tile only
		// moves the hover. This check accepts tiles 0-4.
		final int clicked = GameView.lastAction;
		if (clicked < 34837 && clicked >= 34832) {
			final int sel = clicked - 34832;
			if (sel == this.hoverIndex) {
				GameView.lastAction = 5;
			} else {
				this.hoverIndex = sel;
			}
		}
		GameScreen.drawText("雇佣", 16751929, 0);
		GameScreen.drawButton("返回", 16751929, 0);
		// The old index is saved so that any move below resets holdCounter.
		final int before = this.hoverIndex;
		switch (GameView.lastAction) {
			case 4: {
				this.cancel();
				break;
			}
			case 11:
			case 21: {
				this.hoverIndex = GameView.prevIndex(this.hoverIndex, 5, false);
				break;
			}
			case 9:
			case 19: {
				// Up only moves from the bottom row; on the top row it does nothing.
				if (this.hoverIndex >= 3) {
					this.hoverIndex -= 3;
					break;
				}
				break;
			}
			case 13:
			case 22: {
				this.hoverIndex = GameView.nextIndex(this.hoverIndex, 5, false);
				break;
			}
			case 15:
			case 20: {
				if (this.hoverIndex < 3) {
					this.hoverIndex += 3;
					break;
				}
				break;
			}
			case 5: {
				// Confirm opens farmScreen mode 85, but only for top-row tiles.
				if (this.hoverIndex < 3) {
					canvas.farmScreen.show(85);
					break;
				}
				break;
			}
			// In state 0, the hovered partner's name, spriteId and first raw stat are copied into
			// playerInfo before pending mode 29 is set; any other state only dismisses the prompt.
			case 83886093: {
				switch (canvas.state) {
					case 0: {
						canvas.playerInfo.title = this.partners[this.hoverIndex].name;
						canvas.playerInfo.level = this.partners[this.hoverIndex].spriteId;
						canvas.playerInfo.rank = this.partners[this.hoverIndex].rawStats[0];
						this.setPendingMode(29);
						break;
					}
					default: {
						canvas.messenger.dismissPrompt();
						break;
					}
				}
				break;
			}
		}
		if (before != this.hoverIndex) {
			this.holdCounter = 0;
		}
	}

	/**
	 * The payload is a short row count followed by the rows, so allocate must run before read.
	 */
	public void readHireChoice(final PacketReader dc1, final DataInputStream stream) throws IOException {
		final short readShort = stream.readShort();
		this.hireList.allocate(readShort);
		this.hireList.read(dc1, stream);
	}

	/**
	 * Every entry kind is -1, and optionCount limits the menu to the three labels set here.
	 */
	public void initWeddingOptions() {
		this.reset();
		this.labels[0] = "豪华型婚礼";
		this.labels[1] = "普通型婚礼";
		this.labels[2] = "简陋型婚礼";
		this.entryKinds[0] = -1;
		this.entryKinds[1] = -1;
		this.entryKinds[2] = -1;
		this.optionCount = 3;
	}

	/**
	 * Uses the same grid as drawHireList but adds a refresh button. With no partners it shows a
	 * message instead of tiles, yet it still processes actions.
	 */
	void drawOpponentSelect(CanvasPainter cf1) {
		canvas.panel.drawBackdrop(cf1, -1);
		cf1.setColor(0);
		cf1.drawString("选择对手", ScreenLayout2.cellCols >> 1, 10, 17);
		if (this.partners.length == 0) {
			cf1.drawString("没有可决斗的目标", ScreenLayout2.cellCols >> 1, ScreenLayout2.cellRows >> 1, 17);
		} else {
			for (int row = 0; row < 2; ++row) {
				for (int col = 0; col < 3; ++col) {
					final int index = row * 3 + col;
					final int x = col * ScreenLayout3.tileWidth;
					final int y = ScreenLayout3.barWidth * row + 40;
					setItem(34832 + index, x, y, ScreenLayout3.tileWidth, ScreenLayout3.barWidth);
					if (row * 3 + col == this.hoverIndex) {
						int bob;
						if (GameView.frameCount % 8 < 3) {
							bob = 2;
						} else {
							bob = 0;
						}
						cf1.drawImageAligned(this.imageSet.getEntry(197), x, y, 20);
						GameView.drawImageAt(this.imageSet.getEntry(197), ScreenLayout3.tileWidth + x, ScreenLayout3.barWidth + y, 40, 3);
						cf1.drawImageAligned(this.imageSet.getEntry(198), ScreenLayout3.tileWidth + x - bob, y + bob, 24);
						GameView.drawImageAt(this.imageSet.getEntry(198), x + bob, y + ScreenLayout3.barWidth - bob, 36, 3);
					}
					if (index < this.partners.length) {
						final int cx = ScreenLayout3.tileWidth * col + (ScreenLayout3.tileWidth >> 1);
						final int cy = ScreenLayout3.barWidth * row + 40 + (ScreenLayout3.barWidth >> 1);
						this.partners[index].drawOffset(cf1, cx, cy);
						final int sel = (this.hoverIndex == index) ? this.holdCounter : 0;
						drawFittedText(cf1, this.partners[index].name, sel, 1, ScreenLayout3.tileWidth * col + (ScreenLayout3.tileWidth >> 1), (row + 1) * ScreenLayout3.barWidth + 40 - 3 - (ScreenLayout2.cellRows == 360 ? 60 : 0), ScreenLayout3.tileWidth, 0, 17);
						++this.holdCounter;
					}
				}
			}
		}
		final int clicked = GameView.lastAction;
		// The upper bound follows partners.length, so taps on empty tiles are ignored here.
		if (clicked < 34832 + this.partners.length && clicked >= 34832) {
			final int sel = clicked - 34832;
			if (sel == this.hoverIndex) {
				GameView.lastAction = 5;
			} else {
				this.hoverIndex = sel;
			}
		}
		GameScreen.drawText("战斗", 16751929, 0);
		GameScreen.drawRefresh("刷新", 16751929, 0);
		GameScreen.drawButton("返回", 16751929, 0);
		final int before = this.hoverIndex;
		switch (GameView.lastAction) {
			case 4: {
				this.cancel();
				break;
			}
			case 9:
			case 19: {
				if (this.hoverIndex >= 3) {
					this.hoverIndex -= 3;
					break;
				}
				break;
			}
			case 11:
			case 21: {
				this.hoverIndex = GameView.prevIndex(this.hoverIndex, 5, false);
				break;
			}
			case 13:
			case 22: {
				this.hoverIndex = GameView.nextIndex(this.hoverIndex, 5, false);
				break;
			}
			case 15:
			case 20: {
				if (this.hoverIndex < 3) {
					this.hoverIndex += 3;
					break;
				}
				break;
			}
			case 12:
			case 23: {
				// The prompt text is the short in column 1, row 0 of canvas.activeRecords.
				final short fromItem = canvas.activeRecords.getShort((short) 1, 0);
				canvas.messenger.showPrompt(375, "" + fromItem, 1, 1);
				break;
			}
			case 84935231:
			case 84935232: {
				switch (canvas.state) {
					case 0: {
						break;
					}
					default: {
						canvas.messenger.dismissPrompt();
						break;
					}
				}
				break;
			}
			case 50332023: {
				// -1 is sent in place of a partner id, unlike the confirm branch below, which
				// sends the hovered partner's spriteId.
				canvas.showPacket(this.makeCountMessage(-1), 1049152, -1);
				break;
			}
			case 50332024: {
				canvas.showPacket(this.makeCountMessage(this.partners[this.hoverIndex].spriteId), 1049151, -1);
				break;
			}
			case 5: {
				// The confirm prompt is shown only for an occupied tile, which keeps the later
				// lookup of partners[hoverIndex] in range.
				if (this.hoverIndex < this.partners.length) {
					canvas.messenger.showPrompt(376, null, 1, 1);
					break;
				}
				break;
			}
		}
		if (before != this.hoverIndex) {
			this.holdCounter = 0;
		}
	}

	/**
	 * The first byte is read and discarded. Each of the count rows is then a UTF string read
	 * through dc1 followed by an int from stream, and that order must match the payload.
	 */
	public void readRecordList(final PacketReader dc1, final DataInputStream stream) throws IOException {
		stream.readByte();
		final byte count = stream.readByte();
		final Widget widget = new Widget(this, canvas);
		widget.setItemState(canvas.styleSheet, 13);
		// An empty list becomes a single non-interactive message row, and the selection is not
		// reset.
		if (count == 0) {
			widget.itemById(0).setText("没有记录");
			widget.interactive = false;
		} else {
			Element element = widget.rowAt(0);
			element.duplicate(count);
			for (int i = 0; i < count; ++i) {
				final String text = dc1.readUtf();
				final int value = stream.readInt();
				element.findById(0).setText(text);
				// The row's int is kept in the second cell's heightRef.
				element.findById(1).heightRef = value;
				element = element.next;
			}
			widget.interactive = true;
			widget.resetSelection();
		}
		widget.originY = 10;
		widget.setHeightSpec(LayoutFromBottom10.LAYOUT_TOP_10);
		canvas.overlay = widget;
	}

	public void initDivorceOptions() {
		this.reset();
		this.labels[0] = "强行离婚";
		this.labels[1] = "协议离婚";
		this.entryKinds[0] = -1;
		this.entryKinds[1] = -1;
		this.optionCount = 2;
	}

	public void drawGuildInfo(final CanvasPainter cf1) {
		// Centers the 220-pixel panel vertically; for example, cellRows 320 gives a top of 50.
		final int top = ScreenLayout2.cellRows - 220 >> 1;
		cf1.setColor(2372400);
		cf1.fillRect(0, top, ScreenLayout2.cellCols, 220);
		cf1.setColor(14849063);
		cf1.strokeRect(0, top, ScreenLayout2.cellCols, 220);
		int y = top + 10;
		GameScreen.drawLabel(cf1, "帮会人数:", 10, y, 13364188, 14631, 20);
		GameScreen.drawBar(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.memberCount, 0, false, 20, 8, 14);
		y += 20;
		GameScreen.drawLabel(cf1, "帮派资金:", 10, y, 13364188, 14631, 20);
		GameScreen.drawBar(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.fund, 0, false, 20, 8, 14);
		y += 20;
		GameScreen.drawLabel(cf1, "建设 度:", 10, y, 13364188, 14631, 20);
		GameScreen.drawBar(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.buildLevels[1], 0, false, 20, 8, 14);
		y += 20;
		GameScreen.drawLabel(cf1, "人数上限:", 10, y, 13364188, 14631, 20);
		GameScreen.drawBar(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.memberLimit, 0, false, 20, 8, 14);
		y += 20;
		GameScreen.drawLabel(cf1, "帮会等级:", 10, y, 13364188, 14631, 20);
		GameScreen.drawBar(cf1, this.imageSet.getEntry(265), 10 + 80, y, canvas.playerState.guildLevel, 0, false, 20, 8, 14);
		y += 20;
		GameScreen.drawLabel(cf1, new StringBuilder().append("帮会建筑:").append((canvas.playerState.buildings.length == 0) ? "无" : "").toString(),
				10, y, 13364188, 14631, 20);
		y += 20;
		// y advances on every building, so an id outside attributeNames leaves a blank row rather
		// than closing the gap.
		for (int i = 0; i < canvas.playerState.buildings.length; ++i, y += 20) {
			final byte building = canvas.playerState.buildings[i];
			if (building >= 0 && building < attributeNames.length) {
				GameScreen.drawLabel(cf1, attributeNames[building], 10, y, 13364188, 14631, 20);
			}
		}
		GameScreen.drawButton("返回", 16751929, 0);
		switch (GameView.lastAction) {
			case 4: {
				// Back cancels when the scene reports itself available; otherwise it closes
				// farmScreen.
				if (this.isAvailable()) {
					this.cancel();
					break;
				}
				canvas.farmScreen.close();
				break;
			}
		}
	}

	public void readPartnerState(final PacketReader dc1, final DataInputStream stream) throws IOException {
		final byte slot = stream.readByte();
		// The byte read first is used as the row count for copyTable before its rows are read.
		this.copyTable.allocate(slot);
		this.copyTable.read(dc1, stream);
	}

	/**
	 * Makes one label per dataHolder row, using that row's column-2 int as an index into
	 * attributeNames; the option count is the number of rows.
	 */
	public void initQuizOptions() {
		this.reset();
		int count = 0;
		for (int i = 0; i < this.dataHolder.rowCount; ++i) {
			final int column = this.dataHolder.getIntValue(2, i);
			this.labels[count] = attributeNames[column];
			this.entryKinds[count] = -1;
			++count;
		}
		this.optionCount = (short) count;
		canvas.panel.pendingRefresh = 0;
	}

	/**
	 * The question area takes values[0] + 1 lines, capped at TextBox.maxLines. For example,
	 * values[0] = 3 with a cap of 5 gives 4 lines and rowHeight 100, while values[0] = 1 forces
	 * rowHeight 60.
	 */
	public void drawQuizPage(final CanvasPainter cf1) {
		int lines;
		if (canvas.player.textState.values[0] + 1 < TextBox.maxLines) {
			lines = canvas.player.textState.values[0] + 1;
		} else {
			lines = TextBox.maxLines;
		}
		int rowHeight;
		if (canvas.player.textState.values[0] == 1) {
			rowHeight = 60;
		} else {
			rowHeight = (lines + 1) * 20;
		}
		// The panel is anchored to the bottom of the screen with height rowHeight + 180, and the
		// question text starts 40 pixels into it.
		final int panelY = ScreenLayout2.cellRows - (rowHeight + 180);
		canvas.drawPanelBox(cf1, panelY, rowHeight + 180, panelY + 40, rowHeight);
		cf1.setColor(16777096);
		int y = panelY + 40;
		canvas.player.canvas.panel.drawWrapped(cf1, this.guildName, y, lines);
		y += rowHeight;
		cf1.setColor(16777096);
		cf1.drawString("请选择答案", ScreenLayout2.cellCols >> 1, y, 17);
		// Grows by one every frame and drives the horizontal scrolling of long answers.
		++this.scrollTarget;
		y += 20;
		for (int i = 0; i < this.answerTexts.length; ++i, y += 20) {
			setItem(41216 + i, 0, y, ScreenLayout2.cellCols, 20);
			if (i == this.answerCursor) {
				cf1.drawImageAligned(this.imageSet.getEntry(140), 25, y + 10, 10);
				cf1.setColor(15893260);
			} else {
				cf1.setColor(16777096);
			}
			final int textWidth = GameView.pool.measureText(this.answerTexts[i]);
			int scroll = 0;
			cf1.clipRect(30, y, ScreenLayout2.cellCols - 30, 22);
			// answers wider than the row scroll horizontally
			if (textWidth > ScreenLayout2.cellCols - 30) {
				// The offset cycles through the overflow width. For example, a 300-pixel answer in
				// a 210-pixel row scrolls 0-89 pixels and then restarts.
				scroll = this.scrollTarget % (textWidth - (ScreenLayout2.cellCols - 30));
			}
			cf1.drawString(this.answerTexts[i], 30 - scroll, y, 20);
			// Restores the full-screen clip, so drawing after this row is not clipped to it.
			cf1.clipRect(0, 0, ScreenLayout2.cellCols, ScreenLayout2.cellRows);
		}
		GameScreen.drawText("选择", 16751929, 0);
		GameScreen.drawButton("返回", 16751929, 0);
		switch (GameView.lastAction) {
			case 4: {
				this.cancel();
				break;
			}
			case 5:
			case 12:
			case 23: {
				// The chosen answer is sent as a one-bit mask along with fee; cursor 2 sends 4.
				canvas.showPacket(this.createPacket(this.fee, 1 << this.answerCursor), 1048885, this, 0, 0);
				break;
			}
			case 9:
			case 19: {
				// Up and down wrap around the answer list.
				this.answerCursor = (byte) GameView.prevIndex(this.answerCursor, this.answerTexts.length, true);
				break;
			}
			case 15:
			case 20: {
				this.answerCursor = (byte) GameView.nextIndex(this.answerCursor, this.answerTexts.length, true);
				break;
			}
			default: {
				// A non-negative result is taken as the tapped answer index. Tapping the
				// highlighted answer submits it, and any other answer only moves the cursor.
				int hit = this.maskedValue(41216, 65280, 255);
				if (hit >= 0) {
					if (this.answerCursor == hit) {
						canvas.showPacket(this.createPacket(this.fee, 1 << this.answerCursor), 1048885, this, 0, 0);
						break;
					}
					this.answerCursor = (byte) hit;
					break;
				}
				break;
			}
		}
	}

	/**
	 * The payload order is a 9-unit blob into tagIds, a count byte, count actors each preceded by
	 * an int id, and then count rows of partnerTable.
	 */
	public void readQuestionList(final PacketReader dc1, final DataInputStream stream) throws IOException {
		this.tagIds = dc1.readBlob(9);
		final byte count = stream.readByte();
		this.partners = new Actor[count];
		for (int i = 0; i < count; ++i) {
			this.partners[i] = new Actor(canvas.player, (byte) 15, (short) i, stream.readInt());
			this.partners[i].load(dc1, stream, false, false);
		}
		this.partnerTable = new RecordTable(5201L, 5);
		this.partnerTable.allocate(count);
		this.partnerTable.read(dc1, stream);
	}

	public void initWarehouseOptions() {
		this.reset();
		this.labels[0] = "查看帮会仓库";
		this.entryKinds[0] = -1;
		this.optionCount = 1;
	}

	/**
	 * Wrong answers are pageIndex2 minus correctAnswers, so 10 and 7 show 3 wrong. resultKind
	 * chooses the reward line: experience, one of two currencies by rewardType, or an item or
	 * equipment looked up by rewardType, with rawLevel as the amount.
	 */
	public void drawQuizResult(final CanvasPainter cf1) {
		final int top = ScreenLayout2.cellRows - 100;
		canvas.drawPanel(cf1, 0, top, ScreenLayout2.cellCols, 100);
		cf1.setColor(16777096);
		int y = top + 10;
		cf1.drawString("答题结束！", ScreenLayout2.cellCols >> 1, y, 17);
		y += 20;
		cf1.drawString("正确" + this.correctAnswers + "错误" + (this.pageIndex2 - this.correctAnswers), ScreenLayout2.cellCols >> 1, y, 17);
		y += 20;
		switch (this.resultKind) {
			case 1: {
				cf1.drawString("获得" + this.rawLevel + "经验!", ScreenLayout2.cellCols >> 1, y, 17);
				break;
			}
			case 2: {
				if (this.rewardType == 0) {
					cf1.drawString("获得" + this.rawLevel + "金币!", ScreenLayout2.cellCols >> 1, y, 17);
					break;
				}
				cf1.drawString("获得" + this.rawLevel + "铜!", ScreenLayout2.cellCols >> 1, y, 17);
				break;
			}
			case 3: {
				this.drawObtainedItem(cf1, ItemDataTable.lookupItem(this.rewardType), this.rewardType, this.rawLevel, y);
				break;
			}
			case 4: {
				this.drawItemGain(cf1, ItemDataTable.lookupEquipment(this.rewardType), this.rewardType, this.rawLevel, y);
				break;
			}
		}
		GameScreen.drawText("确定", 16751929, 0);
		switch (GameView.lastAction) {
			case 5:
			case 12:
			case 23: {
				this.cancel();
				break;
			}
		}
	}

	/**
	 * Action 3 only stores scrollX. Action 0 seats a partner and reloads the list. Any other
	 * action removes that partner from the party, and action 2 also posts a chat notice.
	 */
	public void readPartnerChange(final PacketReader dc1, final DataInputStream stream) throws IOException {
		final int partnerId = stream.readInt();
		final byte action = stream.readByte();
		if (action == 3) {
			this.scrollX = stream.readInt();
		} else if (action == 0) {
			for (int i = 0; i < this.partners.length; ++i) {
				if (this.partners[i].spriteId == partnerId) {
					// The break leaves only the slot loop, so each match fills just the first
					// empty slot out of four; if all four are taken, nothing is placed.
					for (int slot = 0; slot < 4; ++slot) {
						if (canvas.playerState.partySlots[slot] == null) {
							canvas.playerState.partySlots[slot] = this.partners[i];
							break;
						}
					}
				}
			}
			// The slot search must finish first, because it looks through the old partners array
			// that is replaced here.
			final byte count = stream.readByte();
			this.partners = new Actor[count];
			for (int i = 0; i < count; ++i) {
				this.partners[i] = new Actor(canvas.player, (byte) 15, (short) i, stream.readInt());
				this.partners[i].load(dc1, stream, false, false);
			}
			(this.partnerTable = new RecordTable(5201L, 5)).allocate(count);
			this.partnerTable.read(dc1, stream);
		} else {
			for (int i = 0; i < 4; ++i) {
				if (canvas.playerState.partySlots[i] != null && canvas.playerState.partySlots[i].spriteId == partnerId) {
					canvas.playerState.partySlots[i] = null;
				}
			}
			if (action == 2) {
				canvas.chatScreen.addMessage(DialogueBox.create(canvas.playerState, (byte) 0, "一名伙伴到期离队"));
			}
		}
	}

	public void initGuildOptions() {
		this.reset();
		this.labels[0] = "查看帮会信息";
		this.labels[1] = "捐献帮会";
		this.optionCount = 2;
		this.entryKinds[0] = -1;
		this.entryKinds[1] = -1;
	}

	/**
	 * playerState is always read before the kind-specific fields, so every kind's data follows it
	 * in the stream.
	 */
	public void readGuildEvent(final PacketReader dc1, final DataInputStream stream) throws IOException {
		final char kind = (char) stream.readByte();
		canvas.playerState.readFrom(stream);
		switch (kind) {
			case 'E': {
				// Setting bit 0x40 and then subtracting 64 leaves the bit cleared whatever its
				// earlier value.
				canvas.player.profile.flags |= 0x40;
				canvas.player.profile.flags -= 64;
				// Each kind that replaces activeRecords uses a new one-row table; 'E' also shows
				// notice 348 with the value, while 'e' only stores it.
				canvas.activeRecords = new RecordTable(3681400410L, 11);
				canvas.activeRecords.allocate(1);
				final int value = stream.readInt();
				canvas.activeRecords.setInt(1, 0, value);
				canvas.messenger.showNotice(348, "" + value, 1, 0);
				break;
			}
			case 'e': {
				canvas.player.profile.flags |= 0x40;
				canvas.player.profile.flags -= 64;
				canvas.activeRecords = new RecordTable(3681400410L, 11);
				canvas.activeRecords.allocate(1);
				canvas.activeRecords.setInt(1, 0, stream.readInt());
				break;
			}
			case 'i': {
				canvas.activeRecords = new RecordTable(3681400410L, 11);
				canvas.activeRecords.allocate(1);
				canvas.activeRecords.read(dc1, stream, 0);
				break;
			}
			case 't': {
				canvas.player.profile.flags |= 0x40;
				break;
			}
		}
	}

	public void initRebirthOptions2() {
		this.reset();
		this.labels[0] = "锻骨重生";
		this.entryKinds[0] = -1;
		this.optionCount = 1;
	}

	/**
	 * Everything past the first int is read only when that int is 0; otherwise partners and
	 * activeRecords are left unchanged.
	 */
	public void readRebirthData(final PacketReader dc1, final DataInputStream stream) throws IOException {
		if (stream.readInt() == 0) {
			canvas.activeRecords = new RecordTable(18L, 2);
			canvas.activeRecords.allocate(1);
			canvas.activeRecords.read(dc1, stream, 0);
			final byte count = stream.readByte();
			this.partners = new Actor[count];
			for (int i = 0; i < count; ++i) {
				this.partners[i] = new Actor(canvas.player, (byte) 15, (short) i, stream.readInt());
				this.partners[i].load(dc1, stream, false, false);
			}
		}
	}

	public void openTitleDialog() {
		// The three kinds are narrowed to bytes, so values outside the byte range wrap.
		canvas.showPacket(PacketHandler.packetThreeBytes((byte) this.marriageKindA, (byte) this.marriageKindB, (byte) this.marriageKindC), 1049042, canvas.player, 0, 0);
	}

	/**
	 * anchorX indexes both the guildMemberList row and items.slots. A matching player name gives
	 * prompt 62 naming the item, any other name gives prompt 337, and an empty list does nothing.
	 */
	public void checkGuildMember() {
		if (this.guildMemberList.rowCount != 0) {
			if (this.guildMemberList.getString(1, this.anchorX).equals(canvas.player.profile.name)) {
				canvas.messenger.showPrompt(62, ItemDataTable.getItemName(this.items.slots[this.anchorX].index), 1, 1);
			} else {
				canvas.messenger.showPrompt(337, null, 1, 0);
			}
		}
	}
}
