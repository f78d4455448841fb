/*
 * Draws one of several popup sub-screens per frame and reacts to that frame's input. These include
 * taking mail attachments, an item search form, an auction listing form, a sign-up screen, a
 * reward list, achievement tabs, the mentor and marriage lists, contribution levels and a command
 * menu. Each render method draws first, then sets the soft keys, then turns a touched hit area
 * into a key event, and only then switches on GameView.event or widget.action. Replies to
 * confirmation boxes arrive as large event codes, with canvas.confirmResult 0 taken as accept.
 * Cursor fields such as selectedSlot, selectedRow, scrollTop, recordIndex and lastIndex2 persist
 * across frames, and openedFromMenu records whether a screen was entered from the menu.
 */
package unnamed;

public final class BackpackScreen extends Scene
{
	// 关系标签，每两个字一个
	private static String labelTable = "徒弟师傅妻子丈夫兄弟好友";

	int super_views;
	/**
	 * Bit i set means attachment cell i is filled; bits 0 to 5 are item cells and bit 6 is the
	 * money cell.
	 */
	byte attachmentMask;
	ItemDataTable attachmentItems;
	short pendingAction;
	int selectedId;
	private int mailId;
	/**
	 * Added to canvas.player.coins when the take-attachment confirmation is accepted; attachedGold
	 * is added to gold the same way.
	 */
	private int attachedCoins;
	private int attachedGold;
	/**
	 * Row of rewardTable currently shown; it moves through the rows with the arrow events.
	 */
	private int recordIndex;
	private int menuIndex;
	private RecordTable rewardTable;
	public BinArchive imageArchive;
	int listOffset;
	public int currentCategory = 0;
	int super_menu;
	private String[] popup_menu;
	boolean openedFromMenu;
	public int selectedMenuItem;
	public int w_view;
	public boolean s_view;
	/**
	 * Selected attachment cell, 0 to 6; cell 6 is the money cell.
	 */
	private short selectedSlot;
	int selectedRow;
	/**
	 * List index of the first visible row in the relation lists; hit areas are numbered relative
	 * to it.
	 */
	private int scrollTop;
	short listSelection;
	private short stateCode;
	public String[] topinfo;
	/**
	 * Indexed by the colour choice of the search form, in parallel with colorLowValues, so both
	 * need an entry for every choice that child 1 can return.
	 */
	private int[] colorHighValues;
	private int[] colorLowValues;
	String searchText;
	private int auctionSlot;
	int listState;
	/**
	 * Selected achievement category tab, an index into canvas.achievementCategories.
	 */
	private int lastIndex2;
	/**
	 * Holds matching bag slot indices, one char per slot.
	 */
	private StringBuffer matchedSlots;

	/**
	 * Lays out seven 18 px cells spaced 20 px apart starting at x=10, and cell i registers hit id
	 * 30480+i; for example cell 3 is drawn at x=70 with id 30483.
	 */
	private void subrender_4(CanvasPainter g, Widget widget)
	{
		canvas.drawPanel(g, 0, Display.height, 21, widget.bottom - 24);
		widget.draw(g, 268435455, 268435455);
		// 绘制附件格子
		int y = BottomLayout.bottomRowY;
		for (int i = 0; i < 7; i++)
		{
			int tx = i * 20 + 10;
			g.setColor(0);
			g.fillRect(tx + 1, y + 1, 18, 18);
			g.setColor(6049341);
			g.fillRect(tx + 2, y + 2, 16, 16);
			addHitArea(i + 30480, tx, y, 16, 16);
			// An empty cell gets only its frame; an icon is drawn only when the mask bit is set.
			if ((attachmentMask & 1 << i) != 0)
			{
				int cx = tx + 8;
				int cy = y + 8;
				// The money cell shows the coin icon when coins are attached and falls back to the
				// gold icon only when coins are zero.
				if (i == 6)
				{
					// 金钱附件
					if (attachedCoins != 0)
					{
						g.drawImage(imageArchive.getImage(218), cx, cy, 3);
					}
					else if (attachedGold != 0)
					{
						g.drawImage(imageArchive.getImage(200), cx, cy, 3);
					}
				}
				else
				{
					// 物品
					if (attachmentItems.slots[i].itemId > 0)
					{
						canvas.drawItemIcon(g, tx + 2, y + 2, attachmentItems.slots[i].itemId, attachmentItems.slots[i].amount);
					}
				}
			}
		}
		// 选中框
		g.setColor(15893260);
		int sx = selectedSlot * 20 + 10;
		g.drawRect(sx + 1, y + 1, 18, 18);
		g.drawRect(sx + 2, y + 2, 16, 16);
		// Details appear only for a filled cell: item info for cells 0 to 5, a money summary for
		// cell 6.
		if ((attachmentMask & 1 << selectedSlot) != 0)
		{
			if (selectedSlot != 6)
			{
				canvas.drawItemInfo(g, sx, -BottomLayout.bottomRowY, attachmentItems, selectedSlot, true, false);
			}
			else
			{
				canvas.drawMoneyInfo(attachedCoins, attachedGold, sx, BottomLayout.bottomRowY - 20, 2, false);
			}
		}
		GameScreen.setLeftKey("取附件", 16751929, 0);
		GameScreen.setRightKey("返回", 16751929, 0);
		// A tap on ids 30480 to 30486 is mapped to its cell before the switch, so tapping the
		// already selected cell becomes event 5 and is handled as confirm in the same frame.
		int k = GameView.event;
		if (k < 30487 && k >= 30480)
		{
			int slot = k - 30480;
			// 再次点中已选格子视为确认
			if (slot == selectedSlot)
			{
				GameView.event = 5;
			}
			else
			{
				selectedSlot = (short) slot;
			}
		}
		switch (GameView.event)
		{
			case 4:	// 返回
				openScreen(28);
				break;
			case 5:
			case 12:
			case 23:
				// All three confirm keys request the attachments of mailId.
				canvas.sendRequest(PacketHandler.takeAttachment(mailId), 1048698, -1);
				break;
			case 11:
			case 21:
				selectedSlot = (short) GameView.previousIndex(selectedSlot, 7, true);
				break;
			case 13:
			case 22:
				selectedSlot = (short) GameView.nextIndex(selectedSlot, 7, true);
				break;
			case 84934778:
				// On accept, the current mail's field 2 is set to 0 and the money is credited
				// locally before the result box is shown; any other result only dismisses the box.
				switch (canvas.confirmResult)
				{
					case 0:
						canvas.screens.mails.setField((byte) 2, canvas.screens.mailCursor, 0);
						canvas.player.coins += attachedCoins;
						canvas.player.gold += attachedGold;
						canvas.messageBox.show(64, null, 1, 0);
						return;
					default:
						canvas.messageBox.dismiss();
						return;
				}
			default:
				break;
		}
	}

	/**
	 * 渲染搜索主界面
	 */
	private void subrender_1(CanvasPainter g, Widget widget)
	{
		// 绘制背景
		canvas.drawBackground(g, 0, 0, Display.width, Display.height);
		widget.draw(g);
		widget.setSoftKey(1, "搜索");
		widget.setSoftKey(2, "返回");
		// Action 1 opens text entry only when the focused child has type 9.
		switch (widget.action)
		{
			case 1:
				if (widget.focus.type == 9)
				{
					canvas.textInput.open("输入要搜索的物品名称", "", 16, 50);
					canvas.textInput.setHint("请输入物品名字");
				}
				break;
			case 15:
			{
				// 确认，开始搜索
				int clazz = widget.child(6).selectedIndex();
				// Class, grade, colour and sort choices are read straight from the fixed child
				// indices 6, 7, 1 and 4, so the form layout must keep those positions.
				int grade = widget.child(7).selectedIndex();
				int color = widget.child(1).selectedIndex();
				int indexProperty = widget.child(4).selectedIndex();
				searchText = widget.child(8).text();
				// 合成参数值
				int scene = 52;
				// The search flags start at 52, gain 8 when the class index is not above the grade
				// index, and gain 2 when text was typed; for example class 1, grade 3 and text "剑"
				// give 52|8|2 = 62.
				if (clazz <= grade)
				{
					scene = 52 | 8;
				}
				if (!searchText.equals(""))
				{
					scene |= 2;
				}
				canvas.sendRequest(PacketHandler.searchItems(0, scene,
						colorLowValues[color], colorHighValues[color],
						clazz, grade, indexProperty, searchText, ""), 1048688, this, 37, 0);
			}
			break;
			case 16:	// 返回上一界面
				canvas.screens.show(37);
				break;
		}
	}

	/**
	 * Reads the auction form each frame: child 4 gives type 0 or 1, the colour choice picks the
	 * disposal flag, and children 6, 9 and 12 give maxLevel, attr0 and ratio.
	 */
	private void subrender_11(CanvasPainter g, Widget widget)
	{
		// 绘制背景
		canvas.drawBackground(g, 0, 0, Display.width, Display.height);
		// 绘制组件
		widget.draw(g, GameView.event, GameView.eventParam);

		int type = 0;
		if (widget.child(4).value(305) != 0)
		{
			type = 1;
		}
		int color = widget.child(1).value(305);
		int disposalFlag;
		// Colour 0 maps to 12 and colour 1 to 24; 2 and any other value map to 48.
		switch (color)
		{
			case 0:
				disposalFlag = 12;
				break;
			case 1:
				disposalFlag = 24;
				break;
			case 2:
			default:
				disposalFlag = 48;
				break;
		}
		int maxLevel = widget.child(6).value(244);
		int attr0 = widget.child(9).value(244);
		int ratio = widget.child(12).value(244);
		widget.setSoftKey(1, "拍出");
		widget.setSoftKey(3, "编辑");
		widget.setSoftKey(2, "返回");
		switch (widget.action)
		{
			case 15:	// 拍出
				// If the bag slot is empty, the method returns before the event switch for this
				// frame.
				if (canvas.player.bag.slots[auctionSlot].itemId > 0)
				{
					// A zero attr0 shows box 221 instead of sending; event 221 later sends the
					// same request as the direct path.
					if (attr0 == 0)
					{
						canvas.messageBox.show(221, null, 1, 1);
					}
					else
					{
						canvas.sendRequest(PacketHandler.auctionItem(auctionSlot, ratio, maxLevel, attr0, type, disposalFlag, true), 1048681, -1);
					}
					break;
				}
				return;
			case 16:	// 编辑
				openScreen(46);
				break;
		}

		switch (GameView.event)
		{
			case 221:	// 拍出
				canvas.sendRequest(PacketHandler.auctionItem(auctionSlot, ratio, maxLevel, attr0, type, disposalFlag, true), 1048681, -1);
				break;
			case 50331705:
				canvas.screens.show(37);
				break;
			case 84934761:	// 确认
				switch (canvas.confirmResult)
				{
					case 0:
						canvas.messageBox.show(57, null, 1, 0);
						return;
					default:
						canvas.messageBox.dismiss();
						return;
				}
		}
	}

	/**
	 * Reads child 0's heightRef as bit flags: bit 0 allows sign-up, bit 1 allows entry, bit 2
	 * means already signed up; for example 5 gives a left key labelled "追加".
	 */
	private void subrender_5(CanvasPainter g, Widget widget)
	{
		GameView.fillScreen(16048051);
		widget.draw(g);
		int enable = widget.child(0).heightRef;
		boolean canSignUp = (enable & 1) > 0;
		boolean canEnter = (enable & 2) > 0;
		boolean signedUp = (enable & 4) > 0;
		if (canSignUp)
		{
			GameScreen.setLeftKey(signedUp ? "追加" : "报名", 16751929, 0);
		}
		else if (canEnter)
		{
			GameScreen.setLeftKey("进帮战区", 16751929, 0);
		}
		GameScreen.setRightKey("返回", 16751929, 0);
		switch (widget.action)
		{
			case 15:
				// Sign-up takes priority over entry when both bits are set.
				if (canSignUp)
				{
					// The chosen index is scaled by 10000, so index 3 sends 30000.
					canvas.sendRequest(FieldScene.createSignupRequest(widget.child(2).selectedIndex() * 10000), 1048582, -1);
				}
				else if (canEnter)
				{
					canvas.world.teleport(8, 0);
				}
				break;
			case 16:
				canvas.screens.show(83);
				break;
		}
		switch (GameView.event)
		{
			case 50332021:
				close();
				break;
			case 84934662:
				switch (canvas.confirmResult)
				{
					case 0:
						canvas.messageBox.show(373, null, 1, 0);
						return;
					default:
						canvas.messageBox.dismiss();
						return;
				}
		}
	}

	private void subrender_16(CanvasPainter g, Widget widget)
	{
		widget.draw(g, 268435455, 268435455);
		// With no records, back and all confirm keys just close the screen.
		if (this.rewardTable.count == 0)
		{
			switch (GameView.event)
			{
				case 4:
				case 5:
				case 12:
				case 23:
					close();
					break;
			}
		}
		else
		{
			// Field 2 of the current record decides whether it can be claimed; a value of 0 or
			// below shows no claim key and ignores confirm.
			short kind = this.rewardTable.getShort((short) 2, this.recordIndex);
			if (kind > 0)
			{
				GameScreen.setLeftKey("领取", 16751929, 0);
			}
			GameScreen.setRightKey("返回", 16751929, 0);
			switch (GameView.event)
			{
				case 4:
					close();
					break;
				case 5:
				case 12:
				case 23:
					if (kind > 0)
					{
						// The packet carries field 0 written as a short, then field 1 written as
						// an int, in that order.
						PacketChunk packet = new PacketChunk(16647);
						packet.writeShort(rewardTable.getInt(0, recordIndex));
						packet.writeInt(rewardTable.getByte((byte) 1, recordIndex));
						canvas.sendRequest(packet, 1048904);
					}
					break;
				case 11:
				case 21:
					// After the index moves, showRecord refreshes the widget for the new record.
					this.recordIndex = GameView.previousIndex(this.recordIndex, this.rewardTable.count, true);
					showRecord(this.recordIndex, widget);
					break;
				case 13:
				case 22:
					this.recordIndex = GameView.nextIndex(this.recordIndex, this.rewardTable.count, true);
					showRecord(this.recordIndex, widget);
					break;
			}
		}
	}

	private void subrender_20(CanvasPainter g, Widget widget)
	{
		// 绘制面板
		canvas.drawPanel(g, 0, Display.height, 24, Display.height - 24);
		GameScreen.drawOutlinedString(g, "成就列表", 20, 0, 16751929, 0, 20);
		// 选项卡居中排列
		int margin = (Display.width - canvas.achievementCategoryCount * 38) >> 1;
		for (int i = 0; i < canvas.achievementCategoryCount; i++)
		{
			if (lastIndex2 == i)
			{
				g.setColor(16768256);
			}
			else
			{
				g.setColor(9149539);
			}
			g.fillRect(margin, 30, 38, 26);
			g.setColor(0);
			g.drawRect(margin, 30, 38, 26);
			g.setColor(16777096);
			Scene.hitAreas.add(34064 + i, margin, 30, 38, 26);
			String str = canvas.achievementCategoryName(canvas.achievementCategories[i]);
			GameScreen.drawOutlinedString(g, str, margin + 19, 30 + 3, 16741634, 5982464, 17);
			margin += 38;
		}
		widget.draw(g);
		widget.setSoftKey(2, "返回");
		// 有显示成就时激活显示成就按钮
		if (widget.list.selected().cell(0).heightRef >= 0)
		{
			widget.setSoftKey(1, "显示成就");
		}
		widget.setSoftKey(3, "取消显示");
		switch (GameView.event)
		{
			// Event 23 only shows box 368; tab, action and arrow handling are skipped for that
			// frame.
			case 23:
				canvas.messageBox.show(368, null, 1, 1);
				break;
			default:
			{
				int k = GameView.event;
				// 点中选项卡
				if (k < 34068 && k >= 34064)
				{
					lastIndex2 = k - 34064;
					selectAchievementCategory(canvas.achievementCategories[lastIndex2]);
				}
				switch (widget.action)
				{
					case 1:
					case 15:
					{
						Chunk c = widget.list.selected();
						if (c.cell(0).heightRef >= 0)
						{
							canvas.messageBox.show(370, c.cell(0).text(), 1, 1);
						}
					}
					break;
					case 16:
						close();
						break;
				}
				switch (GameView.event)
				{
					case 11:
					case 21:
						// 左
						lastIndex2 = GameView.previousIndex(lastIndex2, canvas.achievementCategoryCount, true);
						selectAchievementCategory(canvas.achievementCategories[lastIndex2]);
						break;
					case 13:
					case 22:
						// 右
						lastIndex2 = GameView.nextIndex(lastIndex2, canvas.achievementCategoryCount, true);
						selectAchievementCategory(canvas.achievementCategories[lastIndex2]);
						break;
					case 50332016:
						canvas.sendRequest(PacketHandler.displayAchievement(0), 1049146, -1);
						break;
					case 50332017:
						close();
						break;
					case 50332018:
					{
						Chunk c = widget.list.selected();
						canvas.sendRequest(PacketHandler.displayAchievement(c.cell(0).heightRef), 1049147, -1);
					}
					break;
					case 84935226:
						// Accepting box 368's reply clears the info panel text.
						if (canvas.confirmResult == 0)
						{
							canvas.messageBox.show(369, null, 1, 0);
							canvas.world.infoPanel.text = "";
						}
						else
						{
							canvas.messageBox.dismiss();
						}
						break;
					case 84935227:
						// Accepting sets the info panel to the title of the selected row's
						// achievement.
						if (canvas.confirmResult == 0)
						{
							Chunk c = widget.list.selected();
							canvas.world.infoPanel.text = canvas.achievementTitle(c.cell(0).heightRef);
							canvas.messageBox.show(371, null, 1, 0);
						}
						else
						{
							canvas.messageBox.dismiss();
						}
						break;
				}
			}
			break;
		}
	}

	public static PacketChunk createFlagRequest(int value)
	{
		PacketChunk packet = new PacketChunk(16690);
		packet.writeInt(value);
		// The flag is true exactly when value is nonzero.
		packet.flag = value != 0;
		return (packet);
	}

	public static PacketChunk createIdRequest(int n)
	{
		PacketChunk packet = new PacketChunk(16695);
		packet.writeShort(n);
		return (packet);
	}

	/**
	 * 师徒关系表
	 */
	private void subrender_9(CanvasPainter g)
	{
		canvas.drawBackground(g, 0, 0, Display.width, Display.height);
		g.setColor(16777096);
		canvas.drawPanel(g, 0, Display.height, 24, Display.height - 24);
		GameScreen.drawOutlinedString(g, "师徒关系表", 20, 0, 16751929, 0, 20);
		g.setColor(16777096);
		int y = 24 + 20;
		int len = canvas.player.relations.count;
		if (len == 0)
		{
			g.drawString("还没有师傅或徒弟", 10, y, 20);
		}
		else
		{
			// 显示列表
			for (int i = scrollTop, j = 0; i < len && j < ListLayout.pageSize; i++, j++)
			{
				// Hit ids use the on-screen row j; the handler below adds scrollTop back to get
				// the list index.
				addHitArea(34832 + j, 0, y, Display.width - 30, 20);
				boolean online = canvas.player.relations.getShort((short) 8, i) > 0;
				byte roles = canvas.player.relations.getByte((byte) 9, i);
				byte level = canvas.player.relations.getByte((byte) 7, i);
				if (i == selectedRow)
				{	// 选择行
					g.setColor(15893260);
				}
				else if (online)
				{	// 在线
					g.setColor(16777096);
				}
				else
				{	// 离线
					g.setColor(8947848);
				}
				// Each set role bit adds a bracketed label. Bit 0 shows "(出师)" at level 45 or
				// above and "(弟子)" below it; other bits use labelTable, so roles 0b11 at level 50
				// give "(出师)(师傅)".
				String labels = "";
				for (int k = 0; k < 31; k++)
				{
					if (((1 << k) & roles) != 0)
					{
						if (k == 0)
						{
							if (level >= 45)
							{
								labels = labels + "(出师)";
							}
							else
							{
								labels = labels + "(弟子)";
							}
						}
						else
						{
							labels = labels + "(" + labelTable.substring(k
									* 2, k * 2 + 2) + ")";
						}
					}
				}
				g.drawString(canvas.player.relations.getString(1, i) + labels, 10, y, 20);
				y += 20;
			}
			// 滚动条
			canvas.drawScrollBar(g, scrollTop, ListLayout.pageSize, len, Display.width - 8 - 2, 40, 8, ListLayout.pageSize * 20);
			// 最下面的显示区域
			y = Display.height - 40 - 60;
			canvas.drawBackground(g, 0, y, Display.width, 60);
			g.setColor(16777096);
			// The info strip at the bottom shows details of the selected row.
			canvas.player.drawRelationInfo(g, y, selectedRow);
		}
		if (len != 0 && (selectedRow < canvas.player.relations.count ? canvas.player.relations.getShort((short) 8, selectedRow) > 0 : true))
		{
			GameScreen.setLeftKey("菜单", 16751929, 0);
		}
		// 翻页的箭头
		ArrowPainter.draw(g, ArrowLayout.leftX, ArrowLayout.arrowY, 10, 4, 16776960, 16753920);
		ArrowPainter.draw(g, ArrowLayout.rightX, ArrowLayout.arrowY, 10, 6, 16776960, 16753920);
		addHitArea(11, ArrowLayout.leftButtonX, ArrowLayout.buttonY, 32, 32);
		addHitArea(13, ArrowLayout.rightButtonX, ArrowLayout.buttonY, 32, 32);
		GameScreen.setLeftKey("菜单", 16751929, 0);
		GameScreen.setRightKey("返回", 16751929, 0);
		int k = GameView.event;
		// A tap on an already selected row becomes event 5, so the popup opens in the same frame.
		if (k < 34832 + len && k >= 34832)
		{
			int row = k - 34832;
			// 再次点中已选行视为确认
			if (scrollTop + row == selectedRow)
			{
				GameView.event = 5;
			}
			else
			{
				selectedRow = row + scrollTop;
			}
		}
		switch (GameView.event)
		{
			case 4:
				close();
				break;
			case 5:
			case 12:
			case 23:
				canvas.popupScreens.open(70);
				break;
			case 9:
			case 19:
				// Moving up one row pulls scrollTop back when the selection goes above the visible
				// page.
				selectedRow = GameView.previousIndex(selectedRow, len, false);
				if (selectedRow < scrollTop)
				{
					scrollTop = selectedRow;
				}
				break;
			case 11:
			case 21:
				// 上一页
				if (scrollTop - ListLayout.pageSize >= 0)
				{
					scrollTop -= ListLayout.pageSize;
					selectedRow = scrollTop;
					break;
				}
				if (scrollTop > 0)
				{
					scrollTop = 0;
					selectedRow = (short) scrollTop;
				}
				break;
			case 13:
			case 22:
				// 下一页
				if (scrollTop + ListLayout.pageSize < len)
				{
					scrollTop += ListLayout.pageSize;
					selectedRow = scrollTop;
				}
				break;
			case 15:
			case 20:
				selectedRow = GameView.nextIndex(selectedRow, len, false);
				// Moving down past the last visible row scrolls the list by one.
				if (selectedRow >= scrollTop + ListLayout.pageSize)
				{
					scrollTop++;
				}
				break;
		}
	}

	/**
	 * 结婚列表
	 */
	private void subrender_3(CanvasPainter g)
	{
		// With no relations it shows a hint, and the left key sends teleport 7; otherwise teleport
		// 4 is used. The bottom strip always describes row 0.
		canvas.drawBackground(g, 0, 0, Display.width, Display.height);
		g.setColor(16777096);
		canvas.drawPanel(g, 0, Display.height, 24, Display.height - 24);
		g.setColor(16777096);
		// 显示列表
		int y = 24 + 20;
		int len = canvas.player.relations.count;
		if (len == 0)
		{
			g.drawString("想要结婚，请组队到", 10, y, 20);
			g.drawString("天宫月老殿申请", 10, y + 40, 20);
		}
		else
		{
			GameScreen.drawOutlinedString(g, "爱人信息", 20, 0, 16751929, 0, 20);

			int i = scrollTop, j = 0;
			for (; i < len && j < ListLayout.pageSize; i++, j++)
			{
				boolean online = canvas.player.relations.getShort((short) 8, i) > 0;
				byte roles = canvas.player.relations.getByte((byte) 9, i);
				if (i == selectedRow)
				{	// 选择行
					g.setColor(15893260);
				}
				else if (online)
				{	// 在线
					g.setColor(16777096);
				}
				else
				{	// 离线
					g.setColor(8947848);
				}
				String labels = "";
				for (int k = 0; k < 31; k++)
				{
					if (((1 << k) & roles) != 0)
					{
						labels = labels + "(" + labelTable.substring(k
								* 2, k * 2 + 2) + ")";
					}
				}
				g.drawString(canvas.player.relations.getString(1, i) + labels, 10, y, 20);

				y += 20;
			}
			// 最下面的显示区域
			y = Display.height - 40 - 60;
			canvas.drawBackground(g, 0, y, Display.width, 60);
			g.setColor(16777096);
			canvas.player.drawRelationInfo(g, y, 0);
		}
		if (len != 0)
		{
			if (selectedRow < canvas.player.relations.count ? canvas.player.relations.getShort((short) 8, selectedRow) > 0 : true)
			{
				GameScreen.setLeftKey("夫妻相会", 16751929, 0);
			}
		}
		else
		{
			GameScreen.setLeftKey("传送月老殿", 16751929, 0);
		}
		GameScreen.setRightKey("返回", 16751929, 0);
		switch (GameView.event)
		{
			case 4:
				close();
				break;
			case 5:
			case 12:
			case 23:
				// Confirm keys only show box 267; the teleport happens when event 50331915
				// arrives.
				canvas.messageBox.show(267, null, 1, 1);
				break;
			case 50331915:
				if (len != 0)
				{
					canvas.world.teleport(4, 0);
				}
				else
				{
					// 传送到月老殿
					canvas.world.teleport(7, 0);
				}
				break;
		}
	}

	/**
	 * 当前贡献度
	 */
	private void renderContribution(CanvasPainter g)
	{
		canvas.drawBackground(g, 0, 0, Display.width, Display.height);
		g.setColor(16777096);
		g.drawString("当前贡献度", Display.width >> 1, 20, 17);
		int y = 20 + 40;
		for (int i = 0; i < topinfo.length; i++)
		{
			// Each topinfo entry shows its level and its progress above that level's threshold;
			// for example at level 2 with levelThresholds[1] = 100, a contribution of 150 shows
			// 50. The level must be at least 1.
			int level = GameScreen.levelFor(GameScreen.levelThresholds, GameScreen.levelCount, canvas.player.contributions[i]);
			int progress = canvas.player.contributions[i] - GameScreen.levelThresholds[level - 1];
			String title = topinfo[i] + level + "级:";
			g.drawString(title + "(" + progress + "/" + GameScreen.levelSpan(GameScreen.levelThresholds, GameScreen.levelCount, level) + ")", 10, y, 20);
			y += 20;
		}
		GameScreen.setRightKey("返回", 16751929, 0);
		switch (GameView.event)
		{
			case 4:
				// 从菜单进入时返回菜单
				if (openedFromMenu)
				{
					openedFromMenu = false;
					openScreen(77);
					break;
				}
				close();
				break;
		}
	}

	/**
	 * 菜单
	 */
	private void renderMenu(CanvasPainter g)
	{
		// drawMenu returns the new cursor, which is stored for the next frame.
		menuIndex = drawMenu(g, popup_menu, menuIndex);
		switch (GameView.event)
		{
			case 4:
				close();
				break;
		}
		// Items 4, 7, 8, 10 and 11 open popups and set openedFromMenu, so back on those screens
		// returns to the menu.
		switch (selectedMenuItem)
		{
			case 0:
				canvas.sendRequest(createMenuRequest(), 1048996, -1);
				break;
			case 1:
				canvas.sendRequest(createMenuDetailRequest(), 1048986, this, 75, 0);
				break;
			case 2:
				canvas.sendRequest(PacketHandler.createPagedRequest(0), 1048675, -1);
				break;
			case 3:
				canvas.sendRequest(PacketHandler.createListRequest(), 1048633, -1);
				break;
			case 4:
				canvas.popupScreens.open(39);
				openedFromMenu = true;
				break;
			case 5:
				canvas.sendRequest(PacketHandler.createFilteredRequest(32), 1048815, 0);
				break;
			case 6:
				canvas.sendRequest(SystemRequests.create(), 12, -1);
				break;
			case 7:
				canvas.popupScreens.open(66);
				openedFromMenu = true;
				break;
			case 8:
				canvas.popupScreens.open(64);
				openedFromMenu = true;
				break;
			case 9:
				canvas.world.openPanel();
				break;
			case 10:
				canvas.popupScreens.open(63);
				openedFromMenu = true;
				break;
			case 11:
				canvas.popupScreens.open(31);
				openedFromMenu = true;
				break;
		}
		// 服务器应答
		switch (GameView.event)
		{
			case 83886092:
				switch (canvas.confirmResult)
				{
					case 0:
						openScreen(21);
						openedFromMenu = true;
						break;
					default:
						canvas.messageBox.dismiss();
						break;
				}
				break;
			case 84934694:
				switch (canvas.confirmResult)
				{
					case 0:
						// Only pending action 13 is handled: it copies GameScreen.selectedId
						// before opening screen 74.
						switch (pendingAction)
						{
							case 13:
								selectedId = GameScreen.selectedId;
								openScreen(74);
								openedFromMenu = true;
								break;
						}
						break;
					default:
						canvas.messageBox.dismiss();
						break;
				}
				break;
			case 84934713:
				switch (canvas.confirmResult)
				{
					case 0:
						openScreen(26);
						openedFromMenu = true;
						break;
					default:
						canvas.messageBox.dismiss();
						break;
				}
				break;
			case 84934755:
				if (canvas.confirmResult == 0)
				{
					openScreen(28);
					openedFromMenu = true;
					break;
				}
				canvas.messageBox.dismiss();
				break;
			case 84934759:
				switch (canvas.confirmResult)
				{
					case 0:
						canvas.screens.show(37);
						break;
					default:
						canvas.messageBox.dismiss();
						break;
				}
				break;
			case 84934895:
				openScreen(49);
				openedFromMenu = true;
				break;
			case 84935076:
				switch (canvas.confirmResult)
				{
					case 0:
						openScreen(83);
						openedFromMenu = true;
						break;
					default:
						canvas.messageBox.dismiss();
						break;
				}
				break;
		}
	}

	/**
	 * 收集符合条件的背包格子，并重置列表状态
	 */
	public void refreshMatches()
	{
		matchedSlots.delete(0, matchedSlots.length());
		for (int i = 0; i < canvas.player.bag.size; i++)
		{
			if (canvas.player.bag.slots[i].itemId > 0)
			{
				if (canvas.player.bag.slots[i].amount != 0)
				{
					// A slot matches when its item id is positive, its amount is nonzero, its id
					// is above 0x70000000 and bits 20 to 23 equal 0xd; for example 0x70D00001
					// matches.
					if (canvas.player.bag.slots[i].itemId > 0x70000000)
					{
						if ((canvas.player.bag.slots[i].itemId & 0xf00000) == 0xd00000)
						{
							// The slot index is stored as a char, which limits it to 65535.
							matchedSlots.append((char) i);
						}
					}
				}
			}
		}
		// The list counters are reset so the list shows its first row after a refresh.
		super_views = 0;
		listOffset = 0;
		listSelection = 0;
		listState = 0;
	}
}
