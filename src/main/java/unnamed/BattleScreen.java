/*
 * Runs the turn-based battle screen. It reads the opening state, each round's action list and the
 * final result from server records, replays the actions on twenty battler slots, lets the player
 * pick commands and targets, and draws the round, the result panel and the loot hand-off. paint
 * drives everything through currentMode: 8 waits for the start, 2 takes input, 3 waits for the
 * server, 4 replays actions, 7 lingers and 5 shows the result. Slots 0–4 hold the own side's
 * fighters, 5–9 their pets, 10–14 the other side's fighters and 15–19 their pets. Sprites go
 * through a depth-sorted command queue, and popups come from a pool of 32 effects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * currentMode, setPendingMode, setItem and canvas are used throughout but not declared here, so
 * they come from Scene or its ancestors.
 */
public final class BattleScreen extends Scene
{

    /**
     * rowMapA and rowMapB are inverse permutations of 0–9 (rowMapA[rowMapB[x]] == x for every x),
     * and each keeps 0–4 and 5–9 inside their own half. rowMapB turns a slot into its rank by its
     * row-gap multiple in the rowY tables, from the largest (rank 0) to the smallest (rank 4).
     * rowMapA turns a rank back into a slot. Example: slot 0 has rank 2, and ranks 1 and 3 map
     * back to slots 1 and 2.
     */
    private static byte rowMapA[] = {
        3, 1, 0, 2, 4, 8, 6, 5, 7, 9
    };
    private static byte rowMapB[] = {
        2, 1, 3, 0, 4, 7, 6, 8, 5, 9
    };
    /**
     * Indexed by the byte in column 8 of a skill's guild row. drawUnitInfo draws grade icon 300 +
     * value for a nonzero entry and draws nothing for zero. Only indexes 1, 2, 4, 8, 16 and 32
     * hold nonzero values, 1 to 6 in that order.
     */
    public static byte levelIndexTable[] = {
        0, 1, 2, 0, 3, 0, 0, 0, 4, 0, 
        0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 6, 0, 0, 0
    };
    /**
     * Static, so every instance shares it. createLeavePacket resets it to false.
     */
    public static boolean skipRequested = false;
    /**
     * Own-side cell (0–9) picked in drawHealMenu and drawPetMenu and sent as the target of skill
     * and item commands.
     */
    int targetIndex;
    /**
     * Slot of the player's own fighter, read by readBattleBegin. The player's pet is addressed
     * everywhere as ownSide + 5.
     */
    public int ownSide;
	/**
	 * Read from every round record in readBattleStart. It is zeroed at battle begin and whenever
	 * resolveMode sees mode 4.
	 */
	public int battleStamp;
    /**
     * Parallel with itemCounts and itemSlots long, filled by readBattleResult. readBattleBegin
     * sets both to null until a result arrives.
     */
    public int itemIds2[];
    public int itemCounts[];
    /**
     * Set by readBattleBegin. readBattleResult ignores a result whose leading int differs.
     */
    int battleToken;
    /**
     * Rounds played so far. It is read at begin and incremented by readBattleStart for each
     * non-empty action list.
     */
    private int roundNo;
    /**
     * True when the round total in the latest round record exceeds roundNo. Once the replay ends
     * it sends the screen to mode 3 instead of mode 2.
     */
    private boolean hasMoreRounds;
    /**
     * Parallel with specialValues and specialCount long, read in readBattleInit. findItemLevel
     * turns the stored value into a level, and the mode-222 grid lists these ids.
     */
    private short specialIds[];
    private int specialValues[];
    private int specialCount;
    /**
     * Next entry of actions to replay in mode 4. readBattleStart resets it to 0 with each new
     * list.
     */
    private int actionIndex;
    /**
     * Wall-clock time by which a command is due. paint recomputes remainingMillis from it every
     * frame.
     */
    private long deadlineMillis;
    private int remainingMillis;
    /**
     * Phrases picked by a battler's phraseIndex, each split on '|'. Normal attacks use part 0 or
     * 1, and skills use part action.getWidth().
     */
    private String actionNames[];
    /**
     * 1 to 5 select the heading of the result panel. Value 2 also calls onDefeat when the panel
     * closes.
     */
    private int battleResult;
    /**
     * Whether the result panel is shown at all. readBattleResult sets it from battleMode; for
     * modes other than 1, 2 and 3 it keeps its previous value.
     */
    private boolean needsResult;
    private byte battleMode;
    private short evilDelta;
    private short arenaDelta;
    public BinArchive spriteBank;
    public BinArchive iconBank;
    public BinArchive frameBank;
	/**
	 * Enemy-side cell (10–19) picked in drawTargetSelect and sent with hero or pet commands.
	 */
	int selectedCell;
	boolean autoFight;
	/**
	 * Set when a chosen skill has flag bit 0x800, or an item id has the 0xd00000/0xd40000 bits. It
	 * is cleared when a command is sent.
	 */
	boolean magicFlag;
    /**
     * Set by chooseSkillSendCommand for area kinds 10, 11 and 15. While it is set, the own-side
     * target menus ignore the move keys, so the first target stays.
     */
    boolean skipFlag;
    int lastIndex;
    /**
     * Area kind (low four bits of a skill's flags) that drawCellMarkers outlines. onCellTapped
     * sets 1 for items, which marks a single cell.
     */
    int skillKind;
    public short gridTop;
    public short gridLeft;
    public int pendingDelay;
    public short cursorCol;
    public short cursorRow;
    /**
     * cursorRow * 8 + cursorCol, recomputed by drawItemGrid every frame.
     */
    public int selectedIndex;
    /**
     * Skill id and level the hero is about to use. They are set in onCellTapped and read by
     * drawCommandMenu and drawUnitInfo.
     */
    public int targetItemId;
    public int targetItemLevel;
    /**
     * Skill id and level for the pet. drawItemGrid also overwrites them whenever the cursor rests
     * on a learned skill, which is what confirm then uses.
     */
    public int pendingTarget;
    private int pendingPower;
    /**
     * pendingPlayerAttack and pendingPetAttack mark a hero or pet command that was chosen but not
     * yet sent. In the target menus, codes 8, 10, 14, 16 and 17 send it and clear both.
     */
    private boolean pendingPlayerAttack;
    private boolean pendingPetAttack;
    /**
     * -1 until a special action is met in a replay, 0 once its notice packet is sent, and 1 once a
     * result is read. Modes 3 and 7 move toward the result only when it is positive.
     */
    private byte phase;
    /**
     * Screen x of the other side's fighters. drawBattlerAt puts their pets 40 px further right.
     */
    public short enemyColumnX[] = {
        (short)MainLayout.rightColumnX, (short)MainLayout.rightColumnX, (short)MainLayout.rightColumnX, (short)MainLayout.rightColumnX, (short)MainLayout.rightColumnX
    };
    /**
     * Screen y per slot in a row of five, at row-gap multiples 2, 3, 1, 4 and 0, so slot 0 sits in
     * the middle. The same y is a living battler's draw depth in the command queue.
     */
    public short enemyRowY[] = {
        (short)(MainLayout.rowHeight + MainLayout.rowGap * 2), (short)(MainLayout.rowHeight + MainLayout.rowGap * 3), (short)(MainLayout.rowHeight + MainLayout.rowGap), (short)(MainLayout.rowHeight + MainLayout.rowGap * 4), (short)MainLayout.rowHeight
    };
    /**
     * Screen x of the own side's fighters. Their pets sit 40 px further left.
     */
    public short allyColumnX[] = {
        (short)MainLayout.iconSize, (short)MainLayout.iconSize, (short)MainLayout.iconSize, (short)MainLayout.iconSize, (short)MainLayout.iconSize
    };
    /**
     * Same slot pattern as enemyRowY, built from the top-row measures.
     */
    public short allyRowY[] = {
        (short)(MainLayout.topRowHeight + MainLayout.topRowGap * 2), (short)(MainLayout.topRowHeight + MainLayout.topRowGap * 3), (short)(MainLayout.topRowHeight + MainLayout.topRowGap), (short)(MainLayout.topRowHeight + MainLayout.topRowGap * 4), (short)MainLayout.topRowHeight
    };
    /**
     * Frames mode 7 may still wait for animations. It is 0 when mode 3 sees a result, and 100
     * after a type-6 action with param 16 or more.
     */
    private int waitTicks;
    private int expGain;
    private int moneyGain;
    private int levelGain;
    private int newLevel;
    private int oldLevel;
    /**
     * Signed item count from the result. A positive count picks the gain label and a negative one
     * the loss label, while itemSlots holds its absolute value.
     */
    public int itemCount2;
    int itemSlots;
    /**
     * Index into GameScreen.npcNames of a captured creature; 0 means none.
     */
    private short captureId;
    private int petLevelGain;
    private int petNewLevel;
    private int petOldLevel;
    private int petExpGain;
    /**
     * Applied when the result panel closes: 1 or 3 set the map tip flag, 2 restores the map and
     * sends a packet.
     */
    private byte resultFlag;
    /**
     * Set by readBattleBegin when both sides have a living member. consumeStartFlag turns it into
     * mode 8 on the next paint.
     */
    private boolean pendingStart;
    // Draw queue: each entry is three chars (kind, index, depth)
    private StringBuffer commandBuffer;
    /**
     * Twenty slots created once. readUnits refills them in place for each battle.
     */
    public BattleUnit battlers[];
    /**
     * Pool of 32 popups. State 0 is free, 2 is allocated but held, and 1 is queued for drawing by
     * queueEffectCommands.
     */
    public NumberPopup effects[];
    /**
     * Round's actions in replay order, replaced by each readBattleStart. actionCount drops to 0
     * once the replay settles or a new battle begins.
     */
    private FormationData actions[];
    private int actionCount;
    /**
     * Result panel counters. idleTicks counts up to 48 frames without input, and tickCount counts
     * frames after that. The panel closes once tickCount passes the number of text frames shown.
     */
    private int tickCount;
    private int idleTicks;

	/**
	 * Builds the fixed battler and effect pools. layer stores each object's own index, which the
	 * battle code compares with ownSide and with cell numbers.
	 */
	public BattleScreen(GameScreen screen)
    {
        super((byte)0, 61440, screen);
		autoFight = false;
		magicFlag = false;
        skipFlag = false;
        lastIndex = 0;
        skillKind = 0;
        gridTop = 0;
        gridLeft = 0;
        pendingDelay = 0;
        cursorCol = 0;
        cursorRow = 0;
        selectedIndex = 0;
        targetItemId = 0;
        targetItemLevel = 0;
        pendingTarget = 0;
        pendingPower = 0;
        pendingPlayerAttack = false;
        // -1 means no special action has been met and no result has arrived yet.
        phase = -1;
        waitTicks = 0;
        petOldLevel = 0;
        captureId = 0;
        commandBuffer = new StringBuffer();
        battlers = new BattleUnit[20];
        for(int i = 0; i < 20; i++)
        {
            battlers[i] = new BattleUnit(this);
            battlers[i].layer = (byte)i;
        }

        effects = new NumberPopup[32];
        for(int j = 0; j < 32; j++)
        {
            effects[j] = new NumberPopup(this);
            effects[j].layer = (byte)j;
            effects[j].state = 0;
        }

        // An empty array keeps mode 4 from indexing before the first round record.
        actions = new FormationData[0];
        actionCount = 0;
    }

    /**
     * Writes a slot index as a short, then an amount byte.
     */
    public static PacketChunk createUseItemPacket(int i, byte amount)
    {
        PacketChunk packet = new PacketChunk(16894);
        packet.writeShort(i);
        packet.writeByte(amount);
        return packet;
    }

    /**
     * Writes two ints. It is the only packet built here with buffered set to false.
     */
    public static PacketChunk createMoveTargetPacket(int i, int j)
    {
        PacketChunk packet = new PacketChunk(16892);
        packet.writeInt(i);
        packet.writeInt(j);
        packet.buffered = false;
        return packet;
    }

    /**
     * Draws one frame of the battle view. Backpack modes 220 and up are the pet's menus, so the
     * status bars then show the pet (ownSide + 5) instead of the hero, and the hero portrait is
     * left out.
     */
    private void drawBattleScreen(CanvasPainter painter)
    {
        resetPanel();
        BattleUnit unit;
        if(canvas.backpackScreen.currentMode < 220)
            unit = battlers[ownSide];
        else
            unit = battlers[ownSide + 5];
        if(canvas.backpackScreen.currentMode < 220)
            painter.drawImageAligned(iconBank.getEntry(canvas.mapRenderer.player.stats[0] + 103), 0, Display.height - 4 - 14, 36);
        canvas.drawStatusBars(painter, 0, Display.height - 4 - 14, unit.hp, unit.sp, unit.maxHp, unit.maxSp, true, false);
		// In auto mode a panel at mid-screen offers two tap areas, id 7 over the first 40 px and
		// id 18 over the next 20 px.
		if(autoFight)
        {
            int i = Display.height >> 1;
            canvas.drawBottomPanel(painter, 0, i, Display.width, 80);
			GameScreen.drawText(painter, "\u70b9\u51fb\u53d6\u6d88\u6258\u7ba1", Display.width >> 1, i, 16777096, 2432572, 17);
            Scene.current.setItem(7, 0, i, Display.width, 40);
            int chatY = i + 40;
			GameScreen.drawText(painter, "\u70b9\u51fb\u804a\u5929", Display.width >> 1, chatY, 16777096, 2432572, 17);
            Scene.current.setItem(18, 0, chatY, Display.width, 20);
        }
        // The queue is rebuilt from scratch each frame. Every living slot and queued effect adds
        // one entry, and the sort puts entries with smaller depth first, so lower rows paint over
        // higher ones.
        clearCommandQueue();
        queueSideCommands();
        queueBattlerCommands();
        queueAllyCommands();
        queueEnemyCommands();
        queueEffectCommands();
        sortCommandQueue();
        drawCommandQueue(painter);
        // readBattleStart has already advanced roundNo while a list is waiting or replaying, so
        // one is taken back. Example: roundNo 2 shows round 3, and after a list arrives roundNo is
        // 3 and still shows 3.
        int round = roundNo + 1;
        switch(currentMode)
        {
        case 3:
            if(actionCount > 0)
                round--;
            break;

        case 4:
            round--;
            break;
        }
		GameScreen.drawText(painter, "\u7b2c" + round + "\u56de\u5408", Display.width >> 1, 0, 16777096, 2432572, 17);
        // The countdown only shows between 1 and 19 seconds. readBattleBegin sets remainingMillis
        // to -1, which hides it until the first round record.
        int seconds = remainingMillis / 1000;
        if(seconds < 20 && seconds > 0)
			GameScreen.drawText(painter, "\u51fa\u624b\u5012\u8ba1\u65f6" + seconds, Display.width >> 1, 20, 16777096, 2432572, 17);
        canvas.chatScreen.drawMessages(GameView.graphics, 40, 3);
    }

    /**
     * The whole screen is hotspot 5, so any tap counts as input. A closing frame restores the map,
     * sends the player back to the world and calls showLoot.
     */
    private void drawResultPanel(CanvasPainter painter)
    {
        setItem(5, 0, 0, Display.width, Display.height);
        // 268435455 in lastAction means no input this frame. The panel holds without closing for
        // up to 48 such frames.
        if(GameView.lastAction == 268435455 && idleTicks < 48)
        {
            idleTicks++;
        } else
        {
            tickCount++;
            // When no panel is needed, the battle ends on this first frame with input or timeout,
            // and the map music and net state are restored at once.
            if(!needsResult)
            {
                canvas.mapRenderer.restore();
                switch(resultFlag)
                {
                case 1:
                case 3:
                    canvas.mapRenderer.showTip = true;
                    break;

                case 2:
                    canvas.sendPacket(MapRenderer.getInstance(), 1048929, -1);
                    break;
                }
                GameView.playSound(GameScreen.soundsA[canvas.mapRenderer.musicIndex]);
                canvas.net.setState(16640);
                switch(battleResult)
                {
                case 2:
                    canvas.mapRenderer.onDefeat();
                    break;
                }
                canvas.mapRenderer.inBattle = false;
                showLoot();
                return;
            }
            switch(resultFlag)
            {
            case 1:
            case 3:
                canvas.mapRenderer.showTip = true;
                break;

            case 2:
                canvas.mapRenderer.restore();
                canvas.sendPacket(MapRenderer.getInstance(), 1048929, -1);
                break;
            }
        }
        // Panel height starts at 50, with 20 px for each extra line and 40 when level-up is ready.
        // An empty loot list still adds 20 for its own line. Example: a level gain, money and two
        // items give 50 + 20 + 20 + 40 = 130.
        int i = 50;
        if(isLevelUpReady())
            i += 40;
        if(levelGain != 0)
            i += 20;
        if(petExpGain != 0)
            i += 20;
        if(petLevelGain != 0)
            i += 20;
        if(moneyGain != 0)
            i += 20;
        if(captureId != 0)
            i += 20;
        if(itemSlots == 0)
            i += 20;
        else
            i += 20 * itemSlots;
        if(evilDelta != 0)
            i += 20;
        if(arenaDelta != 0)
            i += 20;
        // The shift binds after the subtraction, so this is (height − i) / 2. A 130 px panel on a
        // 320 px screen starts at 95.
        int top = Display.height - i >> 1;
        int shownFrames = 0;
        canvas.drawBottomPanel(painter, 0, top, Display.width, i);
        painter.setColor(16777096);
        // Text is drawn only while tickCount is 0. On the closing frame the panel is drawn empty
        // before the exit check below.
        if(tickCount == 0)
        {
            int y = top + 5;
            switch(battleResult)
            {
            case 1:
                painter.drawString("\u6218\u6597\u80dc\u5229\uff01", Display.width >> 1, y, 17);
                break;

            case 2:
                painter.drawString("\u542b\u6068\u8d25\u5317...", Display.width >> 1, y, 17);
                break;

            case 3:
                painter.drawString("\u9003\u8dd1\u6210\u529f", Display.width >> 1, y, 17);
                break;

            case 4:
                painter.drawString("\u654c\u4eba\u5df2\u9003\u8dd1", Display.width >> 1, y, 17);
                break;

            case 5:
                painter.drawString("\u53cc\u65b9\u6253\u5e73", Display.width >> 1, y, 17);
                break;
            }
            shownFrames++;
            y += 20;
            painter.setColor(16777096);
            // A negative expGain is shown through its absolute value with the loss wording. Being
            // at the level cap replaces the gain line with three fixed lines.
            if(expGain >= 0)
            {
                if(isLevelUpReady())
                {
                    painter.drawString("\u606d\u559c\uff01\u60a8\u5df2\u6ee1\u7ea7", Display.width >> 1, y, 17);
                    y += 20;
                    painter.drawString("\u987b\u5230\u5730\u5e9c\u5b5f\u5a46\u5904\u8f6c\u751f", Display.width >> 1, y, 17);
                    y += 20;
                    painter.drawString("\u65b9\u53ef\u83b7\u5f97\u66f4\u591a\u7ecf\u9a8c", Display.width >> 1, y, 17);
                } else
                {
                    painter.drawString("\u83b7\u5f97" + expGain + "\u7ecf\u9a8c", Display.width >> 1, y, 17);
                }
            } else
            {
                painter.drawString("\u635f\u5931\u4e86" + Math.abs(expGain) + "\u7ecf\u9a8c", Display.width >> 1, y, 17);
            }
            y += 20;
            if(levelGain != 0)
            {
                painter.drawString(oldLevel + "\u7ea7-->" + newLevel + "\u7ea7", Display.width >> 1, y, 17);
                y += 20;
            }
            if(moneyGain != 0)
            {
                if(moneyGain > 0)
                    painter.drawString("\u62a5\u4ec7\u96ea\u6068\u83b7\u5f97" + moneyGain + "\u91d1\u5e01\uff01", Display.width >> 1, y, 17);
                else
                    painter.drawString("\u635f\u5931\u4e86" + Math.abs(moneyGain) + "\u91d1\u5e01", Display.width >> 1, y, 17);
                y += 20;
            }
            if(captureId > 0)
            {
                painter.drawString("\u6210\u529f\u6355\u6349:" + GameScreen.npcNames[captureId], Display.width >> 1, y, 17);
                y += 20;
            }
            if(petExpGain != 0)
            {
                painter.setColor(16777096);
                if(petExpGain >= 0)
                    painter.drawString("\u5ba0\u7269\u83b7\u5f97" + petExpGain + "\u7ecf\u9a8c", Display.width >> 1, y, 17);
                else
                    painter.drawString("\u635f\u5931\u4e86" + Math.abs(petExpGain) + "\u7ecf\u9a8c", Display.width >> 1, y, 17);
                y += 20;
                if(petLevelGain != 0)
                {
                    painter.drawString(petOldLevel + "\u7ea7-->" + petNewLevel + "\u7ea7", Display.width >> 1, y, 17);
                    y += 20;
                }
            }
            // The loop runs over itemSlots entries. Actor2.DEFAULT is reused as scratch for each
            // item, and entries it reports as empty take their 20 px with nothing drawn.
            if(itemCount2 == 0)
            {
                painter.setColor(16777096);
                painter.drawString("\u6ca1\u6709\u83b7\u5f97\u7269\u54c1", Display.width >> 1, y, 17);
                y += 20;
            } else
            {
                for(int l = 0; l < itemSlots; l++)
                {
                    painter.setColor(16777096);
                    int itemId = itemIds2[l];
                    int count = itemCounts[l];
                    Actor2.DEFAULT.setIdAndLevel(itemId, count);
                    boolean currency = Actor2.DEFAULT.isSpecial();
                    if(!Actor2.DEFAULT.isEmpty())
                    {
                        canvas.drawItemIcon(painter, 58, y, Actor2.DEFAULT);
                        painter.drawString(itemCount2 > 0 ? "\u83b7\u5f97" : "\u5931\u53bb", 10, y, 20);
                        if(currency)
                        {
                            painter.setColor(16777096);
                            painter.drawString(ItemDataTable.names2[Actor2.DEFAULT.tableIndex], 78, y, 20);
                        } else
                        {
                            canvas.drawItemName(painter, 78, y, Actor2.DEFAULT, 20);
                        }
                    }
                    y += 20;
                }

            }
            if(arenaDelta != 0)
            {
                if(arenaDelta > 0)
                {
                    painter.setColor(16777096);
                    painter.drawString("\u7ade\u6280\u573a\u79ef\u5206+" + (int)arenaDelta, Display.width >> 1, y, 17);
                    y += 20;
                } else
                {
                    painter.setColor(16777096);
                    painter.drawString("\u7ade\u6280\u573a\u79ef\u5206-" + Math.abs(arenaDelta), Display.width >> 1, y, 17);
                    y += 20;
                }
            }
            if(evilDelta > 0)
            {
                painter.setColor(16777096);
                painter.drawString("\u7f6a\u6076\u503c\u589e\u52a0" + (int)evilDelta, Display.width >> 1, y, 17);
            }
        }
        // shownFrames is 1 only on the frame the text was drawn, so the panel closes on the first
        // later frame where tickCount has advanced.
        if(tickCount > shownFrames)
        {
            switch(battleResult)
            {
            case 2:
                canvas.mapRenderer.onDefeat();
                break;
            }
            canvas.mapRenderer.setPendingMode(1);
            canvas.net.setState(16640);
            canvas.mapRenderer.inBattle = false;
            showLoot();
        }
    }

    /**
     * The loot the result brought (its container block, read into active2) waits in the pick-up
     * screen, BackpackScreen mode 50, once the world is back.
     */
    private void showLoot()
    {
        if(canvas.backpackScreen.active2)
        {
            canvas.backpackScreen.initBuffers();
            canvas.backpackScreen.setPendingMode(50);
        }
    }

    public static PacketChunk createSelectPacket(int i)
    {
        PacketChunk packet = new PacketChunk(16893);
        packet.writeShort(i);
        return packet;
    }

    public static PacketChunk createSkipPacket(int i)
    {
        PacketChunk packet = new PacketChunk(16891);
        packet.writeInt(i);
        return packet;
    }

    /**
     * Clears every battler's queued and armed move flags so a new action list starts with no stale
     * moves.
     */
    private void clearAllMarks()
    {
        for(int i = 0; i < 20; i++)
        {
            battlers[i].moveQueued = false;
            battlers[i].moveArmed = 0;
        }

    }

    /**
     * True only when no battler is moving and none has a move pending. It stops at the first busy
     * one.
     */
    private boolean allActionsDone()
    {
        boolean flag = true;
        for(int i = 0; i < battlers.length; i++)
        {
            if(battlers[i].isMoving() || battlers[i].isMovePending())
            {
                flag = false;
				return flag;
            }
        }

        return flag;
    }

    /**
     * True exactly for rebirth count 0 at level 50, count 1 at level 60 and count 2 at level 70;
     * every other pair gives false.
     */
    private boolean isLevelUpReady()
    {
        return ((canvas.mapRenderer.player.rebirthCount != 0 || canvas.mapRenderer.player.level != 50) ? canvas.mapRenderer.player.rebirthCount != 1 || canvas.mapRenderer.player.level != 60 : false) ? (canvas.mapRenderer.player.rebirthCount != 2 ? false : canvas.mapRenderer.player.level == 70) : true;
    }

    /**
     * Takes a free effect slot with delay stored as its rowIndex, starts a number popup there and
     * returns the slot.
     */
    public int addDamageEffect(int i, int j, int k, int i1, int i2, int delay, int i4, byte kind)
    {
        int slot = allocEffectSlotWithDamage(delay);
        effects[slot].showNumber(i, j, k, i1, i2, delay, i4, kind);
        return slot;
    }

    /**
     * Steps the cell backwards to the previous cell canTargetCell accepts. j picks the range: 16
     * or more means fallen targets (16 is subtracted), j below 4 covers cells j*5 to j*5+4, 4 and
     * up cover ten cells from (j − 4) * 10, and 2 covers 10–19. Without flag it stops at the range
     * start and returns i unchanged. With flag it wraps, and it returns i after a full lap with no
     * hit. Example: j = 20 and i = 0 wraps to 9, then steps down.
     */
    public int findPrevTarget(int i, int j, boolean flag)
    {
        boolean fallen = false;
        if(j >= 16)
            fallen = true;
        if(j >= 16)
            j -= 16;
        int first = j * 5;
        int span = 5;
        if(j >= 4)
        {
            first = (j - 4) * 5 * 2;
            span = 10;
        }
        if(j == 2)
        {
            first = 10;
            span = 10;
        }
        int l = i;
        do
        {
            --l;
            if(!flag)
            {
                if(l < first)
                    return i;
                if(canTargetCell(l, fallen))
                {
                    i = l;
                    return i;
                }
            } else
            {
                if(l < first)
                    l += span;
                if(canTargetCell(l, fallen))
                {
                    i = l;
                    return i;
                }
            }
        } while(i != l);
        return i;
    }

    /**
     * Looks up skill i among unit j's actions. findIndex maps the stored bonePhases value to a
     * level against levelThresholds. With flag it returns the value's progress past the threshold
     * at level − 1, otherwise the level. A missing unit or skill gives 0.
     */
    public int findSkillLevel(int i, boolean flag, int j)
    {
        if(canvas.playerState.units[j] != null)
        {
            for(int k = 0; k < canvas.playerState.units[j].actions.length; k++)
                if(canvas.playerState.units[j].actions[k] == i)
                {
                    int level = GameScreen.findIndex(GameScreen.levelThresholds, GameScreen.levelCount, canvas.playerState.units[j].bonePhases[k]);
                    if(flag)
                        return canvas.playerState.units[j].bonePhases[k] - GameScreen.levelThresholds[level - 1];
                    else
                        return level;
                }

            return 0;
        } else
        {
            return 0;
        }
    }

    /**
     * Releases held popups of kind 16 from source i to target j by moving them from state 2 to 1,
     * so they start drawing.
     */
    public void markEffectsDone(int i, int j)
    {
        for(int k = 0; k < 32; k++)
            if(effects[k] != null && effects[k].xOffset == i && effects[k].slot == j && effects[k].flipY == 16 && effects[k].state == 2)
                effects[k].state = 1;

    }

    /**
     * Adds to battler i's target list every cell hit by skill k aimed at cell j. Items (flag)
     * always hit only cell j. Otherwise the low four bits of the skill's flags pick the area and
     * bit 0x800 aims at fallen battlers. Kinds 1 and 10 hit one cell, 3 a row of five, 14 a side
     * of ten, 15 all twenty, and unknown kinds one cell.
     */
    public void applyAreaSkill(int i, int j, int k, boolean flag)
    {
        int areaKind;
        int fallen;
        if(!flag)
        {
            short flags = GameScreen.guildLevels.getShort((short)0, k);
            areaKind = flags & 0xf;
            fallen = flags & 0x800;
        } else
        {
            fallen = 0;
            areaKind = 1;
        }
        switch(areaKind)
        {
        case 1:
        case 10:
            battlers[i].addTarget(j);
            break;

        case 2:
        case 11:
            {
                // Kinds 2 and 11 hit j's index neighbours inside its row of five, plus the same
                // place in the other row. Example: j = 10 gives 10 and 11 (9 is outside the row)
                // and opposite 15. j = 17 gives 16, 17, 18 and opposite 12.
                int rowStart = alignToFive(j);
                for(int pos = j - 1; pos < j + 2; pos++)
                    if(canTargetCell(pos, fallen != 0) && pos >= rowStart && pos < rowStart + 5)
                        battlers[i].addTarget(pos);

                int opposite;
                if(j % 10 >= 5)
                    opposite = j - 5;
                else
                    opposite = j + 5;
                if(canTargetCell(opposite, fallen != 0))
                    battlers[i].addTarget(opposite);
                break;
            }

        case 3:
            {
                int rowStart = alignToFive(j);
                for(int pos = rowStart; pos < rowStart + 5; pos++)
                    if(canTargetCell(pos, fallen != 0))
                        battlers[i].addTarget(pos);

                break;
            }

        case 14:
            {
                int sideStart = alignToTen(j);
                for(int pos = sideStart; pos < sideStart + 10; pos++)
                    if(canTargetCell(pos, fallen != 0))
                        battlers[i].addTarget(pos);

                break;
            }

        case 15:
            for(int pos = 0; pos < 0 + 20; pos++)
                if(canTargetCell(pos, fallen != 0))
                    battlers[i].addTarget(pos);

            break;

        default:
            battlers[i].addTarget(j);
            break;
        }
    }

    /**
     * Cells 0–4 and 10–14 use the column tables directly. Pets (5–9, 15–19) reuse their fighter's
     * row with x shifted 40 px outward. An index outside 0–19 keeps x and y at 0.
     */
    public void drawBattlerAt(int i, CanvasPainter painter)
    {
        int x = 0;
        int y = 0;
        if(i < 5)
        {
            x = allyColumnX[i];
            y = allyRowY[i];
        }
        if(i < 15 && i >= 10)
        {
            x = enemyColumnX[i - 10];
            y = enemyRowY[i - 10];
        }
        if(i >= 5 && i < 10)
        {
            x = allyColumnX[i - 5] - 40;
            y = allyRowY[i - 5];
        }
        if(i >= 15 && i < 20)
        {
            x = enemyColumnX[i - 15] + 40;
            y = enemyRowY[i - 15];
        }
        // A 40 × 40 hotspot with id 36880 + i sits 20 px above the anchor. The target menus read
        // these ids back from GameView.lastAction to learn which cell was tapped.
        canvas.backpackScreen.setItem(36880 + i, x - 20, y - 20 - 20, 20 * 2, 20 * 2);
        if(i >= 0 && i < 20 && battlers[i].state != 0)
        {
            painter.setColor(15966756);
            // pulse cycles 1, 1, 2, 3 every two frames, so the rings have radii 20/10, 20/10, 10/5
            // and 6/3. Zero is bumped to 1 to avoid dividing by zero.
            int pulse = (GameView.frameCount >> 1) % 4;
            if(pulse == 0)
                pulse = 1;
            int outer = 20 / pulse;
            int inner = 20 / (pulse * 2);
            painter.strokeArc(x - outer, (y - outer) - 20, outer << 1, outer << 1, 0, 360);
            painter.strokeArc(x - inner, (y - inner) - 20, inner << 1, inner << 1, 0, 360);
        }
    }

    /**
     * Handles a tapped shortcut with flag true for the hero and false for the pet; 0 does nothing.
     * Values above 0x70000000 are bag item ids, which open the item target menu (mode 211 or 225)
     * after a level check and a bag lookup. Other values are skill ids, which open the skill
     * target flow through chooseSkillSendCommand once checkSkillCondition passes.
     */
    public void onCellTapped(int i, boolean flag)
    {
        if(i != 0)
        {
            if(i > 0x70000000)
            {
                // Item ids with both 0xd00000 in bits 20–23 and all of 0xd40000 set turn on
                // magicFlag.
                canvas.battle.magicFlag = (0xf00000 & i) == 0xd00000 && (i & 0xd40000) == 0xd40000;
                short itemIndex = ItemDataTable.indexOfSubId(i);
                canvas.battle.skillKind = 1;
                int bagSlot = canvas.battle.findSpecialIndex(i);
                // ItemDataTable.extraBytes holds the level an item needs. Dialog 191 shows when
                // the player is below it, and dialog 185 when no bag slot holds the item.
                if(ItemDataTable.extraBytes[itemIndex] <= canvas.mapRenderer.player.level)
                {
                    if(bagSlot >= 0)
                    {
                        canvas.backpackScreen.pickedItem = bagSlot;
                        if(flag)
                        {
                            pendingPlayerAttack = true;
                            canvas.backpackScreen.setPendingMode(211);
                        } else
                        {
                            pendingPetAttack = true;
                            canvas.backpackScreen.setPendingMode(225);
                        }
                    } else
                    {
                        canvas.dialogs.showDialog(185, null, 1, 0);
                    }
                } else
                {
                    canvas.dialogs.showDialog(191, null, 1, 0);
                }
            } else
            {
                int level;
                if(flag)
                {
                    targetItemId = i;
                    targetItemLevel = canvas.playerState.getSkillLevel(targetItemId, false);
                    level = targetItemLevel;
                } else
                {
                    pendingTarget = i;
                    pendingPower = findItemLevel(pendingTarget, false);
                    level = pendingPower;
                }
                // An unlearned skill (level 0) is ignored without any dialog.
                if(level > 0)
                {
                    int check;
                    if(flag)
                        check = checkSkillCondition(targetItemId, targetItemLevel, ownSide + (flag ? 0 : 5));
                    else
                        check = checkSkillCondition(pendingTarget, pendingPower, ownSide + 5);
                    switch(check)
                    {
                    case 0:
                        if(flag)
                        {
                            pendingPlayerAttack = true;
                            chooseSkillSendCommand(targetItemId);
                        } else
                        {
                            pendingPetAttack = true;
                            chooseSkillSendCommand(pendingTarget);
                        }
                        break;

                    case 1:
                        canvas.dialogs.showDialog(152, null, 1, 0);
                        break;

                    case 2:
                        canvas.dialogs.showDialog(151, null, 1, 0);
                        break;

                    case 3:
                        canvas.dialogs.showDialog(153, null, 1, 0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs once per frame. Every frame it sets the retry delay, draws the map behind the battle
     * and refreshes the countdown, then acts on currentMode. The frame that consumes pendingStart
     * only switches to mode 8 and draws nothing more.
     */
    @Override
    public void paint(CanvasPainter painter)
    {
        canvas.net.retrySeconds = 5;
        canvas.mapRenderer.drawBackground(painter);
        remainingMillis = (int)(deadlineMillis - System.currentTimeMillis());
        if(!consumeStartFlag())
        {
            switch(currentMode)
            {
            // Mode 1 waits to get back into a battle. Dialog result 0 leaves to the world, and
            // otherwise the back key opens dialog 79 or code 50331727 opens backpack mode 4.
            case 1:
                PacketHandler2.flags = 0;
                GameScreen.drawText(painter, "\u7b49\u5f85\u8fd4\u56de\u6218\u6597", Display.width >> 1, Display.height >> 1, 16777096, 2432572, 33);
                GameScreen.setRightKey("\u9000\u51fa\u6e38\u620f", 16751929, 0);
				if(canvas.dialogResult == 0)
					canvas.mapRenderer.setPendingMode(1);
				else
                    switch(GameView.lastAction)
                    {
                    case 4:
                        canvas.dialogs.showDialog(79, null, 1, 1);
                        break;

                    case 50331727:
                        canvas.backpackScreen.setPendingMode(4);
                        canvas.backpackScreen.pendingRefresh = false;
                        break;
                    }
                break;

            // Mode 2 takes input while the hero lives. Auto mode skips straight to mode 3.
            // Otherwise mode 200 opens once every living, unlocked battler has action 4. When the
            // hero is down and no pet menu is open, queueNextAction(true) hands the turn on to the
            // pet.
            case 2:
                PacketHandler2.flags = 16;
                drawBattleScreen(painter);
				if(battlers[ownSide].hpShown > 0)
                {
                    if(!autoFight)
					{
						if(isActive())
						{
							boolean noneBusy = true;
							for(int i = 0; i < 20; i++)
							{
								if(battlers[i].hpShown == 0 || isLocked(i) || battlers[i].action == 4)
									continue;
								noneBusy = false;
								break;
							}

							if(noneBusy)
                                canvas.backpackScreen.setPendingMode(200);
						}
					} else
					{
						changeState(3);
					}
                } else
				if(canvas.backpackScreen.currentMode < 220)
				{
					queueNextAction(true);
				}
                // An action list arriving during input cuts the turn short and starts the replay.
                if(actionCount > 0)
                {
                    clearAllMarks();
                    changeState(4);
                }
                break;

            // Mode 3 waits for the server. A new list starts the replay, and a result with no list
            // left moves to mode 7 with no extra wait.
            case 3:
                PacketHandler2.flags = 16;
                drawBattleScreen(painter);
                if(actionCount > 0)
                {
                    clearAllMarks();
                    changeState(4);
                } else
                if(phase > 0)
                {
                    currentMode = 7;
                    waitTicks = 0;
                }
                break;

            case 4:
                PacketHandler2.flags = 0;
                drawBattleScreen(painter);
                if(actionIndex < actionCount)
                {
                    // The first special action met sends a single notice packet. phase stays at 0
                    // after that, so later ones send nothing.
                    if(phase < 0 && actions[actionIndex].isSpecial())
                    {
                        phase = 0;
                        PacketChunk packet = new PacketChunk(16884);
                        canvas.send(packet, true);
                    }
                    // An action waits until isAvailable accepts the current battlers. actionIndex
                    // only advances after it has been played, so one action is started per frame
                    // at most.
                    if(actions[actionIndex].isAvailable(battlers))
                    {
                        FormationData action = actions[actionIndex];
                        int param = action.level;
                        int error = action.variant;
                        BattleUnit actor = battlers[action.actorSlot];
                        BattleUnit aim = battlers[action.targetSlot];
                        // A nonzero variant is an error code from the server. The actor drops to
                        // action 4 (except for type 6), and toasts only appear for the player's
                        // own hero or pet.
                        if(error != 0)
                        {
                            if(action.type != 6)
                                actor.setAction(4);
                            switch(action.type)
                            {
                            case 2:
                                if(actor.layer != ownSide && actor.layer != ownSide + 5)
                                    break;
                                switch(error)
                                {
                                case 1:
                                    canvas.dialogs.toast("\u6280\u80fd\u4f7f\u7528\u51fa\u9519");
                                    break;

                                case 2:
                                    canvas.dialogs.toast("\u7075\u529b\u4e0d\u8db3");
                                    break;

                                case 3:
                                    canvas.dialogs.toast("\u4f53\u529b\u4e0d\u8db3");
                                    break;

                                case 4:
                                    canvas.dialogs.toast("\u88ab\u5c01\u9b54\u4e2d");
                                    break;

                                case 5:
                                    canvas.dialogs.toast("\u4e0d\u5728\u6280\u80fd\u8303\u56f4\u5185");
                                    break;

                                case 6:
                                    canvas.dialogs.toast("\u8fd8\u672a\u5b66\u4e60\u8be5\u6280\u80fd");
                                    break;

                                case 7:
                                    canvas.dialogs.toast("\u6280\u80fd\u51b7\u5374\u4e2d");
                                    break;

                                case 8:
                                    canvas.dialogs.toast("\u5ba0\u7269\u4f4d\u5df2\u6ee1");
                                    break;
                                }
                                break;

                            case 3:
                                if(actor.layer != ownSide && actor.layer != ownSide + 5)
                                    break;
                                switch(error)
                                {
                                case 1:
                                    canvas.dialogs.toast("\u65e0\u6cd5\u4f7f\u7528\u6b64\u7269\u54c1");
                                    break;

                                case 2:
                                    canvas.dialogs.toast("\u65e0\u6b64\u7269\u54c1");
                                    break;

                                case 3:
                                    canvas.dialogs.toast("\u76ee\u6807\u4e0d\u5728\u4f7f\u7528\u8303\u56f4");
                                    break;

                                case 4:
                                    canvas.dialogs.toast("\u7269\u54c1\u6ca1\u6709\u4efb\u4f55\u6548\u679c");
                                    break;

                                case 5:
                                    canvas.dialogs.toast("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u4f7f\u7528");
                                    break;
                                }
                                break;

                            // Type 5 failures reset the actor's pose. The toast wording depends on
                            // battleMode 4, on ownSide being nonzero, or on a plain failure.
                            case 5:
                                if(error == 1)
                                {
                                    actor.resetPose();
                                    actor.hitFlags[2] = 0;
                                    if(actor.layer == ownSide)
                                    {
                                        if(battleMode == 4)
                                            canvas.dialogs.toast("\u5e2e\u6218\u6ca1\u6709\u9000\u8def");
                                        else
                                        if(ownSide != 0)
                                            canvas.dialogs.toast("\u7ec4\u961f\u65f6\u53ea\u6709|\u961f\u957f\u624d\u80fd\u9003\u8dd1");
                                        else
                                            canvas.dialogs.toast("\u9003\u8dd1\u5931\u8d25");
                                    }
                                    break;
                                }
                                if(error == 2)
                                    canvas.dialogs.toast("\u526f\u672c\u6218\u6597\u4e0d\u80fd\u9003\u8dd1");
                                break;
                            }
                        } else
                        {
                            // Success path. The actor's old targets are cleared first because
                            // every type below adds the cells it hits.
                            actor.clearTargets();
                            switch(action.type)
                            {
                            case 0:
                                actor.setAction(4);
                                actor.resetMove();
                                break;

                            // Type 1 is a normal attack. param 1 sets castState 1 and speaks
                            // phrase part 0. Other values speak part 1 unless flipY is 1, 11 or 4,
                            // then the actor moves toward the aimed battler.
                            case 1:
                                addBattleEffect(18, actor.layer, actor.layer);
                                actor.startTurn();
                                if(param == 1)
                                {
                                    actor.castState = 1;
                                    actor.say(TextLines.splitPartChar(actionNames[actor.phraseIndex], '|', 0));
                                } else
                                {
                                    if(actor.flipY != 1 && actor.flipY != 11 && actor.flipY != 4)
                                        actor.say(TextLines.splitPartChar(actionNames[actor.phraseIndex], '|', 1));
                                    actor.castState = 0;
                                }
                                actor.targetIdx = action.targetSlot;
                                actor.lockTarget = action.targetSlot;
                                actor.startMove(actor.offsetX, actor.offsetY, aim.offsetX, aim.offsetY);
                                actor.addTarget(aim.layer);
                                break;

                            // Type 2 is a skill. param is the skill id, its flags' 0x7000 bits
                            // become skillMask, and applyAreaSkill fills the hit list. flipY 11
                            // forces castCount to 0. Most battlers speak a phrase part, while
                            // flipY 1, 2, 4, 5 or 11 shout the skill name instead.
                            case 2:
                                actor.startTurn();
                                addBattleEffect(15, actor.layer, actor.layer);
                                actor.skillId = param;
                                actor.skillMask = GameScreen.guildLevels.getShort((short)0, param) & 0x7000;
                                actor.targetIdx = aim.layer;
                                actor.lockTarget = aim.layer;
                                applyAreaSkill(action.actorSlot, action.targetSlot, param, false);
                                actor.castCount = action.getHeight();
                                if(actor.flipY == 11)
                                    actor.castCount = 0;
                                if(actor.flipY != 1 && actor.flipY != 2 && actor.flipY != 5 && actor.flipY != 11 && actor.flipY != 4)
                                    actor.say(TextLines.splitPartChar(actionNames[actor.phraseIndex], '|', action.getWidth()));
                                else
                                    actor.say(GameScreen.guildNames[actor.skillId] + "!");
                                actor.castAt(actor.offsetX, actor.offsetY, aim.offsetX, aim.offsetY);
                                break;

                            // Type 3 is an item, played as skill 24 with mask 4096 on a single
                            // target. For the player's units, bag slot param has its level set to
                            // 1.
                            case 3:
                                actor.startTurn();
                                actor.skillId = 24;
                                actor.skillMask = 4096;
                                actor.targetIdx = aim.layer;
                                actor.lockTarget = aim.layer;
                                applyAreaSkill(action.actorSlot, action.targetSlot, param, true);
                                if(actor.layer == ownSide || actor.layer == ownSide + 5)
                                    canvas.playerState.bag.setSlotLevel(param, 1);
                                actor.castCount = 0;
                                actor.castAt(actor.offsetX, actor.offsetY, aim.offsetX, aim.offsetY);
                                break;

                            case 4:
                                addBattleEffect(17, actor.layer, actor.layer);
                                actor.startTurn();
                                actor.addTarget(action.targetSlot);
                                actor.setAction(4);
                                actor.resetMove();
                                break;

                            case 5:
                                addBattleEffect(16, actor.layer, actor.layer);
                                actor.startTurn();
                                actor.addTarget(aim.layer);
                                actor.setAction(4);
                                actor.resetMove();
                                break;

                            // Type 6 ends the list: param 16 or more sends the screen to mode 7
                            // with up to 100 frames of waiting.
                            case 6:
                                clearAllMarks();
                                if(param >= 16)
                                {
                                    currentMode = 7;
                                    waitTicks = 100;
                                }
                                break;
                            }
                            // Each part applies one effect to battlers[partUnits[r]]. The low
                            // nibble of partTypes picks hp (1), sp (2) or status (3). The low byte
                            // of partOffsetX holds the flags: low nibble is the subtype, 0x10
                            // critical, 0x20 a type-2 reaction and 0x80 death. Example: flags 0x91
                            // is a critical subtype-1 hit that kills.
                            for(int r = 0; r < action.partCount; r++)
                            {
                                int value = action.partValues[r];
                                int resultFlags = action.partOffsetX[r] & 0xff;
                                byte extra = action.partOffsetY[r];
                                BattleUnit source = battlers[action.actorSlot];
                                BattleUnit target = battlers[action.partUnits[r]];
                                switch(action.partTypes[r] & 0xf)
                                {
                                case 1:
                                    {
                                        int critical = resultFlags & 0x10;
                                        target.addHp(value);
                                        switch(resultFlags & 0xf)
                                        {
                                        // Subtype 0 changes the source's own hp, floored at 1, and
                                        // shows no popup.
                                        case 0:
                                            source.hp = value + source.hp;
                                            if(source.hp <= 0)
                                                source.hp = 1;
                                            break;

                                        case 1:
                                            if((resultFlags & 0x20) > 0)
                                            {
                                                target.reaction = 2;
                                                source.addTarget(target.layer);
                                            } else
                                            {
                                                source.spawnHpEffect(value, target.layer, extra, critical, (byte)14);
                                                target.reaction = 4;
                                                source.addTarget(target.layer);
                                            }
                                            target.playHit();
                                            break;

                                        case 2:
                                            source.spawnHpEffect(value, target.layer, extra, critical, (byte)14);
                                            if(source.layer != target.layer)
                                                target.reaction = 4;
                                            target.playHit();
                                            source.addTarget(target.layer);
                                            break;

                                        case 3:
                                            source.spawnHpEffect(value, target.layer, 0, critical, (byte)18);
                                            break;

                                        case 4:
                                            source.spawnHpEffect(value, target.layer, -1, critical, (byte)14);
                                            target.syncHp(source.layer);
                                            break;

                                        case 5:
                                            source.spawnHpEffect(value, target.layer, 0, critical, (byte)19);
                                            source.addTarget(target.layer);
                                            break;
                                        }
                                        // The 0x80 and 0x20 checks run after every hp subtype, so
                                        // they can override the reaction just set.
                                        if((resultFlags & 0x80) > 0)
                                            target.dead = true;
                                        if((resultFlags & 0x20) > 0)
                                        {
                                            target.reaction = 2;
                                            source.addTarget(target.layer);
                                        }
                                        break;
                                    }

                                // Subtype 0 adjusts target.sp directly, floored at 0. Subtypes 1
                                // and 2 show an sp popup and a hit, and subtype 2 skips the
                                // reaction on self-targets.
                                case 2:
                                    {
                                        int critical = resultFlags & 0x10;
                                        target.addSp(value);
                                        switch(resultFlags & 0xf)
                                        {
                                        case 0:
                                            target.sp += value;
                                            if(target.sp < 0)
                                                target.sp = 0;
                                            break;

                                        case 1:
                                            source.spawnMpEffect(value, target.layer, extra, critical);
                                            target.reaction = 1;
                                            source.addTarget(target.layer);
                                            target.playHit();
                                            break;

                                        case 2:
                                            source.spawnMpEffect(value, target.layer, extra, critical);
                                            if(source.layer != target.layer)
                                                target.reaction = 1;
                                            source.addTarget(target.layer);
                                            target.playHit();
                                            break;

                                        case 4:
                                            source.spawnMpEffect(value, target.layer, -1, critical);
                                            break;

                                        case 5:
                                            source.spawnMpEffect(value, target.layer, extra, critical);
                                            source.addTarget(target.layer);
                                            break;
                                        }
                                        break;
                                    }

                                // Status parts switch on the whole flag byte, not its low nibble.
                                // 1 adds status flags, 2 and 3 remove one, 4 plays a hit, and 5–8
                                // only toast when the player's unit was the source.
                                case 3:
                                    switch(resultFlags)
                                    {
                                    case 1:
                                        source.addTarget(target.layer);
                                        target.addFlags(value);
                                        break;

                                    case 2:
                                        target.removeStatus(value);
                                        break;

                                    case 3:
                                        target.removeStatus(value);
                                        break;

                                    case 4:
                                        source.addTarget(target.layer);
                                        target.reaction = 2;
                                        target.playHit();
                                        break;

                                    case 5:
                                        if(source.layer != ownSide && source.layer != ownSide + 5)
                                            break;
                                        canvas.dialogs.toast("\u76ee\u6807\u514d\u75ab\u6b64\u6280\u80fd");
                                        break;

                                    case 6:
                                        if(source.layer == ownSide || source.layer == ownSide + 5)
                                            canvas.dialogs.toast("\u6349\u5ba0\u6280\u80fd\u7b49\u7ea7\u4e0d\u591f");
                                        break;

                                    case 7:
                                        if(source.layer == ownSide || source.layer == ownSide + 5)
                                            canvas.dialogs.toast("\u4eba\u7269\u7b49\u7ea7\u4e0d\u591f");
                                        break;

                                    case 8:
                                        if(source.layer == ownSide || source.layer == ownSide + 5)
                                            canvas.dialogs.toast("\u76ee\u6807\u65e0\u6cd5\u88ab\u6355\u6349");
                                        break;
                                    }
                                    break;
                                }
                            }

                            switch(action.type)
                            {
                            case 4:
                                actor.resetPose();
                                break;

                            case 5:
                                if(error == 1)
                                {
                                    actor.resetPose();
                                    actor.hitFlags[2] = 0;
                                    if(actor.layer == ownSide)
                                    {
                                        if(battleMode == 4)
                                            canvas.dialogs.toast("\u5e2e\u6218\u6ca1\u6709\u9000\u8def");
                                        else
                                        if(ownSide != 0)
                                            canvas.dialogs.toast("\u7ec4\u961f\u65f6\u53ea\u6709|\u961f\u957f\u624d\u80fd\u9003\u8dd1");
                                        else
                                            canvas.dialogs.toast("\u9003\u8dd1\u5931\u8d25");
                                    }
                                }
                                break;
                            }
                        }
                        // Advancing here means an action with an error is also consumed, not
                        // retried.
                        actionIndex++;
                    }
                } else
                {
                    // Once the list is played out and every move has settled, the screen returns
                    // to mode 3 if the round record announced more rounds, else to mode 2 for
                    // input.
                    if(allActionsDone())
                    {
                        changeState(hasMoreRounds ? 3 : 2);
                        actionCount = 0;
                    }
                }
                break;

            case 5:
                drawResultPanel(painter);
                break;

            // Mode 7 lingers after a result. ownSide 0 or 10 goes straight to the result.
            // Otherwise it waits until all moves settle or waitTicks runs out. Without a result it
            // just keeps drawing.
            case 7:
                if(phase > 0)
                {
                    if(ownSide == 0 || ownSide == 10)
                    {
                        setPendingMode(5);
                        break;
                    }
                    drawBattleScreen(painter);
                    if(allActionsDone() || waitTicks <= 0)
                        setPendingMode(5);
                    else
                        waitTicks--;
                } else
                {
                    drawBattleScreen(painter);
                }
                break;

            case 6:
            default:
                break;

            // Mode 8 is entered from consumeStartFlag. It hands over to mode 2 on the next frame,
            // and code 50397214 also restores the map first.
            case 8:
                PacketHandler2.flags = 0;
                GameScreen.drawText(painter, "\u7b49\u5f85\u5f00\u59cb", Display.width >> 1, Display.height >> 1, 16777096, 2432572, 33);
                switch(GameView.lastAction)
                {
                case 50397214:
                    canvas.mapRenderer.restore();
                    break;
                }
                setPendingMode(2);
                actionCount = 0;
                break;
            }
        }
    }

    /**
     * i is a slot within the other side's fighter row, 0–4, so it draws battlers[10 + i].
     */
    public void drawMonsterSlot(CanvasPainter painter, int i)
    {
        battlers[i + 10].draw(painter);
    }

    /**
     * Draws a skill's name, grade icon, cost and mastery title at (i, j), then a description of up
     * to lines rows. The skill comes from the hero (flag), from the pet's special table (mode
     * 222), or from the selected unit's actions. A cost is grey when mp is below the mp cost or hp
     * is at or below the hp cost.
     */
    public void drawUnitInfo(CanvasPainter painter, int i, int j, int mp, int hp, int lines, boolean flag)
    {
        int y = j + 2;
        painter.setColor(16777096);
        int skillId;
        int level;
        int progress;
        if(flag)
        {
            skillId = targetItemId;
            level = canvas.playerState.getSkillLevel(skillId, false);
            progress = canvas.playerState.getSkillLevel(skillId, true);
        } else
        if(canvas.backpackScreen.currentMode == 222)
        {
            skillId = pendingTarget;
            level = findItemLevel(skillId, false);
            progress = findItemLevel(skillId, true);
        } else
        {
            skillId = pendingTarget;
            level = findSkillLevel(skillId, false, canvas.backpackScreen.selectedIndex);
            progress = findSkillLevel(skillId, true, canvas.backpackScreen.selectedIndex);
        }
        // Cost grows linearly with level: base (column 2 or 4) plus per-level step (column 3 or 5)
        // times level − 1. Example: base 10, step 2 and level 3 give 14. Cost mode 1 marks the
        // figure as a percentage.
        int mpCost = GameScreen.guildLevels.getByte((byte)2, skillId) + GameScreen.guildLevels.getByte((byte)3, skillId) * (level - 1);
        int hpCost = GameScreen.guildLevels.getByte((byte)4, skillId) + GameScreen.guildLevels.getByte((byte)5, skillId) * (level - 1);
        byte costMode = GameScreen.guildLevels.getByte((byte)6, skillId);
        if(mp < mpCost)
            painter.setColor(0xAAAAAA);
        if(hp <= hpCost)
            painter.setColor(0xAAAAAA);
        painter.drawString(GameScreen.guildNames[skillId], i + 10, y, 20);
        int grade = levelIndexTable[GameScreen.guildLevels.getByte((byte)8, skillId)];
        // The width estimate assumes 16 px per character, to place the grade icon right after the
        // name.
        int nameWidth = GameScreen.guildNames[skillId].length() * 16;
        if(grade > 0)
            painter.drawImageAligned(iconBank.getEntry((301 + grade) - 1), nameWidth + (i + 20), y, 20);
        if(mpCost > 0 && hpCost == 0)
            painter.drawString((new StringBuilder()).append(mpCost).append(costMode != 1 ? "" : "%").append("\u7075\u529b").toString(), Display.width - 10, y, 24);
        if(hpCost > 0 && mpCost == 0)
            painter.drawString((new StringBuilder()).append(hpCost).append(costMode != 1 ? "" : "%").append("\u4f53\u529b").toString(), Display.width - 10, y, 24);
        if(hpCost > 0 && mpCost > 0)
            painter.drawString((new StringBuilder()).append(hpCost).append(costMode != 1 ? "" : "%").append("\u4f53,").append(mpCost).append(costMode != 1 ? "" : "%").append("\u7075").toString(), Display.width - 10, y, 24);
        if(hpCost == 0 && mpCost == 0)
            painter.drawString("\u88ab\u52a8\u6280\u80fd", Display.width - 10, y, 24);
        y += 20;
        // Each level has a four-character title at offset (level − 1) * 4, so level 1 takes
        // characters 0–3 and level 3 characters 8–11.
        String s = "\u521d\u5b66\u4e4d\u7ec3\u7c97\u901a\u76ae\u6bdb\u534a\u751f\u4e0d\u719f\u9a6c\u9a6c\u864e\u864e\u521d\u7aa5\u95e8\u5f84\u7565\u6709\u5c0f\u6210\u9a7e\u8f7b\u5c31\u719f\u51fa\u7c7b\u62d4\u8403\u7089\u706b\u7eaf\u9752\u767b\u5cf0\u9020\u6781\u51fa\u795e\u5165\u5316\u795e\u4e4e\u5176\u6280\u4e3e\u4e16\u65e0\u53cc\u4e00\u4ee3\u5b97\u5e08\u8d85\u51e1\u5165\u5723\u6df1\u4e0d\u53ef\u6d4b".substring((level - 1) * 4, (level - 1) * 4 + 4);
        // Progress toward the next level is shown except at level 12 and in menu modes 204 (hero)
        // or 222 (pet).
        if(flag)
        {
            if(canvas.backpackScreen.currentMode == 204 || level == 12)
                painter.drawString(s, 10, y, 20);
            else
                painter.drawString(s + "(" + progress + "/" + GameScreen.deltaAt(GameScreen.levelThresholds, GameScreen.levelCount, level) + ")", 10, y, 20);
        } else
        if(canvas.backpackScreen.currentMode == 222 || level == 12)
            painter.drawString(s, 10, y, 20);
        else
            painter.drawString(s + "(" + progress + "/" + GameScreen.deltaAt(GameScreen.levelThresholds, GameScreen.levelCount, level) + ")", 10, y, 20);
        y += 20;
        if(Display.height > 240)
            y += 10;
        y += 2;
        canvas.textBox.drawText(painter, GameScreen.skillDescription(skillId, level), y, lines);
    }

    /**
     * Draws target markers over every cell the area kind would hit around cell i. Icon 142 is used
     * when flag or fallen is set, otherwise 141. The icon is fetched only for iconBank.current.
     * The markers bob by 4 px every four frames.
     */
    public void drawCellMarkers(CanvasPainter painter, int i, int areaKind, boolean flag, boolean fallen)
    {
        // bob is 4 for four frames out of every eight and 0 for the other four.
        int bob = 0;
        if((GameView.frameCount % 8) < 4)
            bob = 4;
		// getEntry is called only to load iconBank.current, which the drawing below reads.
		if(flag | fallen)
			iconBank.getEntry(142);
		else
			iconBank.getEntry(141);

        // The area kinds match those of applyAreaSkill, so the markers show the cells that will be
        // hit.
        switch(areaKind)
        {
        case 1:
        case 10:
            painter.drawImageAligned(iconBank.current, battlers[i].offsetX, bob + (battlers[i].offsetY - 30), 33);
            break;

        case 2:
        case 11:
            {
                int rowStart = alignToFive(i);
                // For kinds 2 and 11 the neighbours come from rank order, not index order, so they
                // are the sprites next to each other on screen. Example: i = 10 has rank 12, and
                // ranks 11–13 map back to cells 11, 10 and 12, plus opposite cell 15.
                int rank = rowMapB[i % 10] + (i >= 10 ? 10 : 0);
                for(int pos = rank - 1; pos < rank + 2; pos++)
                    if(pos >= rowStart && pos < rowStart + 5)
                    {
                        int neighbour = rowMapA[pos % 10] + (pos >= 10 ? 10 : 0);
                        if(canTargetCell(neighbour, fallen))
                            painter.drawImageAligned(iconBank.current, battlers[neighbour].offsetX, battlers[neighbour].offsetY - 30 + bob, 33);
                    }

                int opposite;
                if(i % 10 >= 5)
                    opposite = i - 5;
                else
                    opposite = i + 5;
                if(canTargetCell(opposite, fallen))
                    painter.drawImageAligned(iconBank.current, battlers[opposite].offsetX, bob + (battlers[opposite].offsetY - 30), 33);
                break;
            }

        case 3:
            {
                int rowStart = alignToFive(i);
                for(int pos = rowStart; pos < rowStart + 5; pos++)
                    if(canTargetCell(pos, fallen))
                        painter.drawImageAligned(iconBank.current, battlers[pos].offsetX, battlers[pos].offsetY - 30 + bob, 33);

                break;
            }

        case 14:
            {
                int sideStart = alignToTen(i);
                for(int pos = sideStart; pos < sideStart + 10; pos++)
                    if(canTargetCell(pos, fallen))
                        painter.drawImageAligned(iconBank.current, battlers[pos].offsetX, battlers[pos].offsetY - 30 + bob, 33);

                break;
            }

        case 15:
            for(int pos = 0; pos < 0 + 20; pos++)
                if(canTargetCell(pos, fallen))
                    painter.drawImageAligned(iconBank.current, battlers[pos].offsetX, battlers[pos].offsetY - 30 + bob, 33);

            break;

        default:
            painter.drawImageAligned(iconBank.current, battlers[i].offsetX, bob + (battlers[i].offsetY - 30), 33);
            break;
        }
    }

    /**
     * Only the root reader leaves the battle for the world map.
     */
    public void handleConfirm(ResourceReader reader)
    {
        if(reader.isRoot())
            canvas.mapRenderer.setPendingMode(1);
    }

    /**
     * Records 16898, 16899 and 16900, told apart by id. Nothing in the client uses what they carry,
     * so their plainest layout is an empty payload: nothing is read here, and as every record is
     * length-delimited, whatever a server puts in one is skipped.
     */
    public void readBattleAction(ResourceReader reader, DataInputStream dataInputStream, short id)
    {
    }

    /**
     * The two strings after an active auto flag are read only to skip them.
     */
    public void readAutoFlag(ResourceReader reader, DataInputStream dataInputStream) throws IOException
    {
        if(dataInputStream.readByte() > 0)
			autoFight = true;
		else
			autoFight = false;
		if(autoFight)
        {
            reader.readUtf();
            reader.readUtf();
        }
    }

    /**
     * Reads a round record: action count, milliseconds left, stamp and, for a non-empty list, the
     * round total and the actions. An empty list only resets the countdown and stamp.
     */
    public void readBattleStart(DataInputStream dataInputStream) throws IOException
    {
        int i = dataInputStream.readUnsignedByte();
        remainingMillis = dataInputStream.readInt();
        deadlineMillis = System.currentTimeMillis() + remainingMillis;
        battleStamp = dataInputStream.readInt();
        if(i != 0)
        {
            actionIndex = 0;
            actionCount = i;
            roundNo++;
            // hasMoreRounds is judged after roundNo is incremented. Example: roundNo goes from 2
            // to 3, and a total of 5 sets it true.
            int j = dataInputStream.readUnsignedShort();
            hasMoreRounds = false;
            if(j > roundNo)
				hasMoreRounds = true;
            clearAllMarks();
            actions = new FormationData[actionCount];
            for(int k = 0; k < actionCount; k++)
                actions[k] = new FormationData(dataInputStream);

            PacketHandler2.flags = 0;
        }
    }

    /**
     * After the hero's command the pet gets its own menu (mode 220), unless it is down or auto
     * mode is on. After the pet's command, or in those cases, the screen waits in mode 3.
     */
    public void queueNextAction(boolean playerSide)
    {
        if(playerSide)
        {
			if(battlers[ownSide + 5].hpShown > 0)
			{
				if(!autoFight)
					canvas.backpackScreen.setPendingMode(220);
				else
					changeState(3);
			} else
			{
                changeState(3);
			}
        } else
        {
            changeState(3);
        }
    }

    /**
     * Every mode passes through unchanged. Entering mode 4 also clears battleStamp.
     */
    @Override
    protected int resolveMode(int mode)
    {
        switch(mode)
        {
        case 4:
            battleStamp = 0;
            break;
        default:
            break;
        }
        return mode;
    }

    /**
     * Checks whether unit k can pay skill i at level j. It returns 1 when sp is short (also for a
     * negative id), 2 when hp would not stay above the cost, and 0 otherwise. Cost mode 0 uses the
     * plain cost, 1 a percentage of the maximum and 2 a percentage of the current value. Example:
     * mode 1, cost 20 and maxSp 300 need sp of at least 60.
     */
    public int checkSkillCondition(int i, int j, int k)
    {
        if(i < 0)
            return 1;
        int mpCost = GameScreen.guildLevels.getByte((byte)2, i) + GameScreen.guildLevels.getByte((byte)3, i) * (j - 1);
        int hpCost = GameScreen.guildLevels.getByte((byte)4, i) + GameScreen.guildLevels.getByte((byte)5, i) * (j - 1);
        byte costMode = GameScreen.guildLevels.getByte((byte)6, i);
        if(mpCost > 0)
            switch(costMode)
            {
            case 0:
                if(battlers[k].sp < mpCost)
                    return 1;
                break;

            case 1:
                if(battlers[k].sp < (mpCost * battlers[k].maxSp) / 100)
                    return 1;
                break;

            case 2:
                if(battlers[k].sp < (mpCost * battlers[k].sp) / 100)
                    return 1;
                break;
            }
        if(hpCost > 0)
            switch(costMode)
            {
            case 0:
                if(battlers[k].hp <= hpCost)
                    return 2;
                break;

            case 1:
                if(battlers[k].hp <= (hpCost * battlers[k].maxHp) / 100)
                    return 2;
                break;

            case 2:
                if(battlers[k].hp <= (hpCost * battlers[k].hp) / 100)
                    return 2;
                break;
            }
        return 0;
    }

    /**
     * Animation number is column 7 of the skill's row plus 27. The method returns beginSequence's
     * result, not the slot index.
     */
    public int addSkillEffect(int i, int j, int k, int l, int i1)
    {
        int slot = allocEffectSlot();
        byte animation = GameScreen.guildLevels.getByte((byte)7, i);
        int result = effects[slot].beginSequence(animation + 27, j, k, l, i1);
        effects[slot].state = 1;
        return result;
    }

    /**
     * Mirror of findPrevTarget, stepping forward. Without flag it stops at the range end, and with
     * flag it wraps to the range start. Example: j = 2 and i = 19 without flag return 19
     * unchanged.
     */
    public int findNextTarget(int i, int j, boolean flag)
    {
        boolean fallen = false;
        if(j >= 16)
            fallen = true;
        if(j >= 16)
            j -= 16;
        int first = j * 5;
        int span = 5;
        if(j >= 4)
        {
            first = (j - 4) * 5 * 2;
            span = 10;
        }
        if(j == 2)
        {
            first = 10;
            span = 10;
        }
        int end = first + span;
        int j1 = i;
        do
        {
            ++j1;
            if(!flag)
            {
                if(j1 >= end)
                    return i;
                if(canTargetCell(j1, fallen))
                {
                    i = j1;
                    return i;
                }
            } else
            {
                if(j1 >= end)
                    j1 -= span;
                if(canTargetCell(j1, fallen))
                {
                    i = j1;
                    return i;
                }
            }
        } while(i != j1);
        return i;
    }

    /**
     * Same lookup as findSkillLevel, but over the special table read at battle start. An id not in
     * the table gives 0.
     */
    public int findItemLevel(int i, boolean flag)
    {
        for(int j = 0; j < specialCount; j++)
            if(specialIds[j] == i)
            {
                int level = GameScreen.findIndex(GameScreen.levelThresholds, GameScreen.levelCount, specialValues[j]);
                if(flag)
                    return specialValues[j] - GameScreen.levelThresholds[level - 1];
                else
                    return level;
            }

        return 0;
    }

    /**
     * Writes the command kind as a byte (callers use 1 for attack, 2 for skill and 3 for item),
     * the target cell as a byte, the skill id or bag slot as a short, and 1 when the pet gives the
     * command.
     */
    public PacketChunk createFightCmdPacket(int i, int j, int k, boolean flag)
    {
        PacketChunk packet = new PacketChunk(16881);
        packet.writeByte(i);
        packet.writeByte(j);
        packet.writeShort(k);
        packet.writeByte(flag ? 1 : 0);
        return packet;
    }

    /**
     * Sets autoFight locally at once, before the server answers.
     */
    public PacketChunk createAutoPacket(boolean flag)
    {
        autoFight = flag;
        PacketChunk packet = new PacketChunk(16883);
        packet.writeByte(flag ? 1 : 0);
        return packet;
    }

    /**
     * Enemy target menu. It registers hotspots for cells 10–19, so tap codes 36890–36899 are the
     * only ones handled here. Tapping the selected cell again confirms, and tapping another
     * targetable cell moves the selection. The backpack mode (201, 210, 221 or 224) decides
     * whether the hero or the pet sends an attack or a skill.
     */
    public void drawTargetSelect(CanvasPainter painter)
    {
        canvas.backpackScreen.setItem(4, 0, 0, Display.width, Display.height - 80);
        for(int i = 10; i < 20; i++)
            drawBattlerAt(i, painter);

        drawCellMarkers(painter, selectedCell, skillKind, false, false);
        int code = GameView.lastAction;
        if(code < 36900 && code >= 36890)
        {
            int cell = code - 36880;
            if(cell == selectedCell)
                GameView.lastAction = 5;
            else
            if(canTargetCell(cell, false))
                selectedCell = cell;
        }
        switch(GameView.lastAction)
        {
        // Back returns to the pet menu from modes 220 and up, otherwise to the hero menu, and
        // drops the pending flag.
        case 4:
			if(canvas.backpackScreen.currentMode >= 220)
            {
                canvas.backpackScreen.setPendingMode(220);
                pendingPetAttack = false;
            } else
            {
				canvas.backpackScreen.setPendingMode(200);
				pendingPlayerAttack = false;
            }
            break;

        case 5:
        case 12:
        case 23:
            if(canvas.backpackScreen.currentMode == 201)
            {
                battlers[ownSide].setAction(5);
				canvas.send(createFightCmdPacket(1, selectedCell, 0, false), true);
				queueNextAction(true);
            } else
			if(canvas.backpackScreen.currentMode == 210)
            {
                battlers[ownSide].setAction(7);
                canvas.send(createFightCmdPacket(2, selectedCell, targetItemId, false), true);
                queueNextAction(true);
            } else
			if(canvas.backpackScreen.currentMode == 221)
            {
                battlers[ownSide + 5].setAction(5);
                canvas.send(createFightCmdPacket(1, selectedCell, 0, true), true);
                // Backpack mode is cleared before queueNextAction so the pet's command is not
                // repeated from this menu.
                canvas.backpackScreen.currentMode = 0;
                queueNextAction(false);
            } else
            if(canvas.backpackScreen.currentMode == 224)
            {
				battlers[ownSide + 5].setAction(7);
				canvas.send(createFightCmdPacket(2, selectedCell, pendingTarget, true), true);
				canvas.backpackScreen.currentMode = 0;
				queueNextAction(false);
            }
            magicFlag = false;
            skipFlag = false;
            pendingPetAttack = false;
            pendingPlayerAttack = false;
            break;

        case 8:
        case 10:
        case 14:
        case 16:
        case 17:
            if(pendingPlayerAttack)
            {
                battlers[ownSide].setAction(7);
                addBattleEffect(18, ownSide, ownSide);
                canvas.send(createFightCmdPacket(2, selectedCell, targetItemId, false), true);
                queueNextAction(true);
                pendingPlayerAttack = false;
                pendingPetAttack = false;
                magicFlag = false;
                skipFlag = false;
            }
            if(pendingPetAttack)
            {
                battlers[ownSide + 5].setAction(7);
                addBattleEffect(18, ownSide + 5, ownSide + 5);
                canvas.send(createFightCmdPacket(2, selectedCell, pendingTarget, true), true);
                queueNextAction(false);
                pendingPlayerAttack = false;
                pendingPetAttack = false;
                magicFlag = false;
                skipFlag = false;
            }
            break;

        // Left and right moves stop at the ends of cells 10–19 rather than wrapping.
        case 9:
        case 11:
        case 19:
        case 21:
			selectedCell = findPrevTarget(selectedCell, 2, false);
            break;

        case 13:
        case 15:
        case 20:
        case 22:
			selectedCell = findNextTarget(selectedCell, 2, false);
            break;
        }
    }

    /**
     * i is a slot 0–4, so it draws the own side's pet at battlers[5 + i].
     */
    public void drawPetSlot(CanvasPainter painter, int i)
    {
		battlers[i + 5].draw(painter);
    }

    /**
     * Called from readBattleBegin. It reads the skill update and bag slots, then a special table
     * whose size comes from one signed byte.
     */
    void readBattleInit(ResourceReader reader, DataInputStream dataInputStream) throws IOException
    {
        canvas.playerState.readSkillUpdate(reader, dataInputStream, false, false);
        canvas.playerState.bag.readSlots(dataInputStream);
        specialCount = dataInputStream.readByte();
        specialIds = new short[specialCount];
        specialValues = new int[specialCount];
        for(int i = 0; i < specialCount; i++)
        {
            specialIds[i] = dataInputStream.readShort();
            specialValues[i] = dataInputStream.readInt();
        }

    }

    /**
     * The two coordinates are read and used only when the hero id matches the player's own id.
     */
    public void readSpecialAction(DataInputStream dataInputStream) throws IOException
    {
        if(dataInputStream.readByte() == 1)
        {
            short heroId = dataInputStream.readShort();
            if(canvas.mapRenderer.player.id == heroId)
            {
                short x = dataInputStream.readShort();
                short y = dataInputStream.readShort();
                canvas.mapRenderer.teleport(-1, false, x, y);
            }
        }
    }

    /**
     * Anchors the effect at battler j's atk and range values, the latter raised 30 px. It is
     * queued at once with kind 16, which markEffectsDone matches.
     */
    public void addBattleEffect(int i, int j, int k)
    {
        int slot = allocEffectSlot();
        effects[slot].beginSequence(i, j, k, battlers[j].getSlotAtk(j), battlers[j].getSlotRange(j) - 30);
        effects[slot].state = 1;
        effects[slot].period = 1;
        effects[slot].flipY = 16;
    }

    /**
     * Own-side target menu for hero skills, or pet skills in mode 226. Skill flag 0x800 restricts
     * it to fallen battlers. It registers hotspots for cells 0–9, so only codes 36880–36889 count
     * as taps.
     */
    public void drawHealMenu(CanvasPainter painter)
    {
        int i = targetItemId;
        int skillId = canvas.backpackScreen.currentMode == 226 ? pendingTarget : i;
        short flags = GameScreen.guildLevels.getShort((short)0, skillId);
        boolean fallen;
        if((flags & 0x800) != 0)
			fallen = true;
        else
            fallen = false;
        drawCellMarkers(painter, targetIndex, skillKind, true, fallen);
        canvas.backpackScreen.setItem(4, 0, 0, Display.width, Display.height - 80);
        for(int k = 0; k < 10; k++)
            drawBattlerAt(k, painter);

        int code = GameView.lastAction;
        if(code < 36890 && code >= 36880)
        {
            int cell = code - 36880;
            if(cell == targetIndex)
                GameView.lastAction = 5;
            else
            if(canTargetCell(cell, fallen))
                targetIndex = cell;
        }
        switch(GameView.lastAction)
        {
        case 4:
			if(canvas.backpackScreen.currentMode == 226)
                canvas.backpackScreen.setPendingMode(222);
            else
                canvas.backpackScreen.setPendingMode(204);
            break;

        case 5:
        case 12:
        case 23:
            if(canvas.backpackScreen.currentMode == 226)
            {
                battlers[ownSide + 5].setAction(7);
                canvas.send(createFightCmdPacket(2, targetIndex, pendingTarget, true), true);
                queueNextAction(false);
            } else
            {
                battlers[ownSide].setAction(7);
                canvas.send(createFightCmdPacket(2, targetIndex, targetItemId, false), true);
                queueNextAction(true);
            }
            skipFlag = false;
            pendingPetAttack = false;
            pendingPlayerAttack = false;
            break;

        case 8:
        case 10:
        case 14:
        case 16:
        case 17:
            if(pendingPlayerAttack)
            {
                battlers[ownSide].setAction(7);
                addBattleEffect(18, ownSide, ownSide);
                canvas.send(createFightCmdPacket(2, targetIndex, targetItemId, false), true);
                queueNextAction(true);
                pendingPlayerAttack = false;
                pendingPetAttack = false;
                magicFlag = false;
                skipFlag = false;
            }
            if(pendingPetAttack)
            {
                battlers[ownSide + 5].setAction(7);
                addBattleEffect(18, ownSide + 5, ownSide + 5);
                canvas.send(createFightCmdPacket(2, targetIndex, pendingTarget, true), true);
                queueNextAction(false);
                pendingPlayerAttack = false;
                pendingPetAttack = false;
                magicFlag = false;
                skipFlag = false;
            }
            break;

        // Moves wrap within cells 0–9, using range code 20 for fallen targets and 4 otherwise.
        case 9:
        case 11:
        case 19:
        case 21:
            if(!skipFlag)
            {
                if((flags & 0x800) != 0)
                {
                    targetIndex = findPrevTarget(targetIndex, 20, true);
                    break;
                }
                targetIndex = findPrevTarget(targetIndex, 4, true);
            }
            break;

        case 13:
        case 15:
        case 20:
        case 22:
            if(!skipFlag)
            {
                if((flags & 0x800) != 0)
                {
                    targetIndex = findNextTarget(targetIndex, 20, true);
                    break;
                }
                targetIndex = findNextTarget(targetIndex, 4, true);
            }
            break;
        }
    }

    /**
     * i is a slot 0–4, so it draws the other side's pet at battlers[15 + i].
     */
    public void drawEnemyPetSlot(CanvasPainter painter, int i)
    {
        battlers[i + 15].draw(painter);
    }

    /**
     * Rejects locked cells and indexes outside 0–19. With fallen it accepts only occupied cells
     * whose shown hp is 0 or less. Otherwise it accepts occupied cells not marked dead.
     */
    public boolean canTargetCell(int i, boolean fallen)
    {
        if(isLocked(i))
            return false;
        if(fallen)
            return isBattlerEffectivelyDead(i);
        if(i >= 0 && i < 20)
            return battlers[i].state != 0 && !battlers[i].dead;
        return false;
    }

    /**
     * Empties every slot, then reads one battler per set bit of two ten-bit masks, own side into
     * 0–9 and the other side into 10–19. Example: mask 0x21 fills cells 0 and 5. All popups are
     * freed. It returns true only when each side read at least one battler with positive hp.
     */
    boolean readUnits(ResourceReader reader, DataInputStream dataInputStream) throws IOException
    {
        for(int i = 0; i < 20; i++)
        {
            battlers[i].paused = false;
            battlers[i].state = 0;
            battlers[i].hp = 0;
            battlers[i].hpShown = 0;
        }

        short allyMask = dataInputStream.readShort();
        int allyAlive = 0;
        for(int i = 0; i < 10; i++)
            if((1 << i & allyMask) != 0)
            {
                battlers[i].read(reader, dataInputStream);
                allyAlive |= battlers[i].hp > 0 ? 1 : 0;
            }

        short enemyMask = dataInputStream.readShort();
        int enemyAlive = 0;
        for(int i = 0; i < 10; i++)
            if((1 << i & enemyMask) != 0)
            {
                battlers[i + 10].read(reader, dataInputStream);
                enemyAlive |= battlers[i + 10].hp > 0 ? 1 : 0;
            }

        for(int i = 0; i < 32; i++)
            effects[i].state = 0;

        return enemyAlive != 0 && allyAlive != 0;
    }

    /**
     * Releases matching held popups of kind from source and returns the sum of their values. Kinds
     * 18 and 19 match any target.
     */
    public int collectDamage(int source, int target, int kind)
    {
        int total = 0;
        for(int i = 0; i < 32; i++)
            if(effects[i] != null && effects[i].flipY == kind && effects[i].xOffset == source && (effects[i].slot == target || effects[i].flipY == 19 || effects[i].flipY == 18) && effects[i].state == 2)
            {
                effects[i].state = 1;
                total += effects[i].value;
            }

        return total;
    }

    /**
     * Own-side target menu for a bag item, in mode 225 for the pet or otherwise for the hero.
     * Items whose id has all of 0xd40000 set target fallen battlers. The picked bag slot index is
     * what gets sent.
     */
    public void drawPetMenu(CanvasPainter painter)
    {
        boolean fallen;
        if((canvas.playerState.bag.slots[canvas.backpackScreen.pickedItem].id & 0xd40000) == 0xd40000)
			fallen = true;
        else
            fallen = false;
        drawCellMarkers(painter, targetIndex, skillKind, true, fallen);
        canvas.backpackScreen.setItem(4, 0, 0, Display.width, Display.height - 80);
        for(int i = 0; i < 10; i++)
            drawBattlerAt(i, painter);

        int code = GameView.lastAction;
        if(code < 36890 && code >= 36880)
        {
            int cell = code - 36880;
            if(cell == targetIndex)
                GameView.lastAction = 5;
            else
            if(canTargetCell(cell, fallen))
                targetIndex = cell;
        }
        switch(GameView.lastAction)
        {
        case 4:
			if(canvas.backpackScreen.currentMode == 225)
            {
                canvas.backpackScreen.setPendingMode(223);
                pendingPlayerAttack = false;
                pendingPetAttack = false;
            } else
            {
				canvas.backpackScreen.setPendingMode(206);
				pendingPlayerAttack = false;
				pendingPetAttack = false;
            }
            break;

        case 5:
        case 12:
        case 23:
            {
                int bagSlot = canvas.backpackScreen.pickedItem;
                if(canvas.backpackScreen.currentMode == 225)
                {
                    battlers[ownSide + 5].setAction(7);
                    canvas.send(createFightCmdPacket(3, targetIndex, bagSlot, true), true);
                    queueNextAction(false);
                } else
                {
                    battlers[ownSide].setAction(7);
                    canvas.send(createFightCmdPacket(3, targetIndex, bagSlot, false), true);
                    queueNextAction(true);
                }
                magicFlag = false;
                skipFlag = false;
                pendingPetAttack = false;
                pendingPlayerAttack = false;
                break;
            }

        case 8:
        case 10:
        case 14:
        case 16:
        case 17:
            if(pendingPlayerAttack)
            {
                battlers[ownSide].setAction(7);
                canvas.send(createFightCmdPacket(3, targetIndex, canvas.backpackScreen.pickedItem, false), true);
                queueNextAction(true);
                skipFlag = false;
                magicFlag = false;
                pendingPlayerAttack = false;
                pendingPetAttack = false;
            }
            if(pendingPetAttack)
            {
                battlers[ownSide + 5].setAction(7);
                canvas.send(createFightCmdPacket(3, targetIndex, canvas.backpackScreen.pickedItem, true), true);
                queueNextAction(false);
                skipFlag = false;
                magicFlag = false;
                pendingPetAttack = false;
				pendingPlayerAttack = false;
            }
            break;

        case 9:
        case 11:
        case 19:
        case 21:
            if(!skipFlag)
            {
                if((canvas.playerState.bag.slots[canvas.backpackScreen.pickedItem].id & 0xd40000) == 0xd40000)
                {
                    targetIndex = findPrevTarget(targetIndex, 20, true);
                    break;
                }
                targetIndex = findPrevTarget(targetIndex, 4, true);
            }
            break;

        case 13:
        case 15:
        case 20:
        case 22:
            if(!skipFlag)
            {
                if((canvas.playerState.bag.slots[canvas.backpackScreen.pickedItem].id & 0xd40000) == 0xd40000)
                {
                    targetIndex = findNextTarget(targetIndex, 20, true);
                    break;
                }
                targetIndex = findNextTarget(targetIndex, 4, true);
            }
            break;
        }
    }

    /**
     * Read only by the root reader while the canvas is not closing, and only when the leading int
     * matches battleToken. The fields follow a fixed order, and one int after moneyGain is read
     * and dropped. The player's hp, mp, experience and redAlert are updated directly.
     */
    public void readBattleResult(ResourceReader reader, DataInputStream dataInputStream) throws IOException
    {
        if(reader.isRoot() && !canvas.isClosing())
        {
            PacketHandler2.flags = 0;
            if(dataInputStream.readInt() == battleToken)
            {
                battleMode = dataInputStream.readByte();
                battleResult = dataInputStream.readByte();
                phase = 1;
                resultFlag = dataInputStream.readByte();
                moneyGain = dataInputStream.readInt();
                dataInputStream.readInt();
                oldLevel = dataInputStream.readByte();
                expGain = dataInputStream.readInt();
                newLevel = dataInputStream.readByte();
                levelGain = newLevel - oldLevel;
                canvas.playerState.hp = dataInputStream.readInt();
                canvas.playerState.mp = dataInputStream.readInt();
                canvas.playerState.experience += expGain;
                petOldLevel = dataInputStream.readByte();
                petExpGain = dataInputStream.readInt();
                petNewLevel = dataInputStream.readByte();
                petLevelGain = petNewLevel - petOldLevel;
                evilDelta = dataInputStream.readShort();
                canvas.mapRenderer.player.redAlert += evilDelta;
                arenaDelta = (short)dataInputStream.readByte();
                captureId = dataInputStream.readShort();
                itemCount2 = dataInputStream.readByte();
                // itemSlots is the absolute count, so gains and losses read the same id-int and
                // count-byte pairs.
                itemSlots = Math.abs(itemCount2);
                itemIds2 = new int[itemSlots];
                itemCounts = new int[itemSlots];
                for(int j = 0; j < itemSlots; j++)
                {
                    itemIds2[j] = dataInputStream.readInt();
                    itemCounts[j] = dataInputStream.readByte();
                }

                // active2 records whether any container block came with the result; showLoot opens
                // it later.
                canvas.backpackScreen.active2 = canvas.playerState.readContainers(reader, dataInputStream) != 0;
                // hp is floored at 1 so the player returns to the map alive.
                if(canvas.playerState.hp <= 0)
                    canvas.playerState.hp = 1;
                if(battleMode == 3)
                    needsResult = false;
                // Mode 2 skips the panel when the result changed nothing shown in it.
                if(battleMode == 2)
                {
                    if(itemSlots == 0 && expGain == 0 && moneyGain == 0 && evilDelta == 0 && arenaDelta == 0)
                        needsResult = false;
                    else
                        needsResult = true;
                }
                if(battleMode == 1)
                    needsResult = true;
            }
        }
    }

    /**
     * Hero skill grid. Confirm checks the hero's sp and hp against targetItemId only when the
     * cursor is on an existing entry, and then moves on to target selection.
     */
    public void drawCommandMenu(CanvasPainter painter)
    {
        canvas.backpackScreen.drawSkillGrid(painter);
        switch(GameView.lastAction)
        {
        case 4:
			if(canvas.backpackScreen.currentMode >= 220)
                canvas.backpackScreen.setPendingMode(220);
            else
				canvas.backpackScreen.setPendingMode(200);
            break;

        case 5:
        case 12:
        case 23:
            if(selectedIndex < canvas.playerState.itemCount)
                switch(checkSkillCondition(targetItemId, targetItemLevel, ownSide))
                {
                case 0:
                    chooseSkillSendCommand(targetItemId);
                    break;

                case 1:
                    canvas.dialogs.showDialog(152, null, 1, 0);
                    break;

                case 2:
                    canvas.dialogs.showDialog(151, null, 1, 0);
                    break;

                case 3:
                    canvas.dialogs.showDialog(153, null, 1, 0);
                    break;
                }
            break;
        }
    }

    /**
     * Reads the battle start: token, round, own slot, auto flag, skills and specials, phrase list,
     * then the battlers. Then it resets all per-battle state. The deadline is set 40 ms ahead with
     * remainingMillis −1, so no countdown shows before the first round record.
     */
    public void readBattleBegin(ResourceReader reader, DataInputStream dataInputStream) throws IOException
    {
        if(!canvas.isClosing())
        {
            battleToken = dataInputStream.readInt();
            roundNo = dataInputStream.readUnsignedShort();
            hasMoreRounds = false;
            ownSide = dataInputStream.readByte();
            autoFight = dataInputStream.readByte() > 0;
            readBattleInit(reader, dataInputStream);
            byte nameCount = dataInputStream.readByte();
            actionNames = new String[nameCount];
            for(int j = 0; j < nameCount; j++)
                actionNames[j] = reader.readUtf();

            boolean bothSidesAlive = readUnits(reader, dataInputStream);
            int track = GameView.randomRange(0, 2);
            GameView.playSound(GameScreen.soundsB[track]);
            phase = -1;
            tickCount = 0;
            itemCount2 = 0;
            itemIds2 = null;
            itemCounts = null;
            magicFlag = false;
            skipFlag = false;
            pendingPlayerAttack = false;
            pendingPetAttack = false;
            canvas.backpackScreen.fadeTimer = 20;
            actionCount = 0;
            actionIndex = 0;
            clearAllMarks();
            idleTicks = 0;
            remainingMillis = -1;
            deadlineMillis = System.currentTimeMillis() + 40L;
            pendingStart = true;
            battleStamp = 0;
            // If either side has no living member, the start is not shown and one packet is sent
            // instead.
            if(!bothSidesAlive)
            {
                pendingStart = false;
                PacketChunk packet = new PacketChunk(16885);
                canvas.send(packet, true);
            }
        }
    }

    /**
     * Draws the 4 × 8 skill grid for the pet's specials (mode 222) or the selected unit's actions,
     * and returns how many cells are filled. Filled cells get hotspot ids 28688 + index. Resting
     * the cursor on a learned skill stores it in pendingTarget and pendingPower.
     */
    public int drawItemGrid(CanvasPainter painter)
    {
        int frameHeight = Display.height - MainLayout.footerGap;
        canvas.drawPanel(painter, MainLayout.footerGap, frameHeight, MainLayout.buttonRightX, MainLayout.secondRowY);
        if(canvas.backpackScreen.currentMode == 222)
            painter.drawImageAligned(iconBank.getEntry(23), 15, MainLayout.footerGap - 6, 20);
        else
			GameScreen.drawText(painter, "\u3010\u5ba0\u7269\u6280\u80fd\u3011", 15, MainLayout.footerGap - 6, 15893260, 1782066, 20);
		canvas.backpackScreen.drawTiledBackground(painter, 0, Display.width, MainLayout.buttonRightX, MainLayout.secondRowY + MainLayout.buttonRightX);
		int top = MainLayout.fourthRowX;
		int left = MainLayout.bottomY;
		selectedIndex = cursorRow * 8 + cursorCol;
        int count;
        if(canvas.backpackScreen.currentMode == 222)
            count = specialCount;
        else
            count = canvas.playerState.units[canvas.backpackScreen.selectedIndex].actions.length;
        for(int row = 0; row < 4; row++)
        {
            for(int col = 0; col < 8; col++)
            {
                int index = row * 8 + col;
                int cellX = MainLayout.textGap * col + left;
                int cellY = MainLayout.textGap * row + top;
                painter.setColor(0);
                painter.fillRect(cellX + 1, cellY + 1, 18, 18);
                painter.setColor(6049341);
                painter.fillRect(cellX + 2, cellY + 2, 16, 16);
                if(index < count)
                {
                    Scene.current.setItem(index + 28688, cellX + 2, cellY + 2, 16, 16);
                    if(canvas.backpackScreen.currentMode == 222)
                    {
                        short skillId = specialIds[index];
                        int level = findItemLevel(skillId, false);
                        byte icon = GameScreen.guildLevels.getByte((byte)9, skillId);
                        if(level > 0 && index == selectedIndex)
                        {
                            painter.setColor(15893260);
                            pendingTarget = skillId;
                            pendingPower = level;
                        }
                        // Column 9 packs the icon: the high nibble picks sheet 60 + n and the low
                        // nibble the 16 px frame. Example: 0x23 draws sheet 62 from x 48.
                        int frame = icon & 0xf;
						GameView.drawImageClipped(canvas.tileIcons.getEntry((icon >> 4) + 60), (MainLayout.textGap - 4 >> 1) + cellX - 8, cellY + 10 - 8, frame * 16, 0, 16, 16);
                    } else
                    {
                        int skillIndex = row * 8 + col;
                        short skillId = canvas.playerState.units[canvas.backpackScreen.selectedIndex].actions[skillIndex];
                        int level = findSkillLevel(skillId, false, canvas.backpackScreen.selectedIndex);
                        byte icon = GameScreen.guildLevels.getByte((byte)9, skillId);
                        if(level > 0 && skillIndex == selectedIndex)
                        {
                            painter.setColor(15893260);
                            pendingTarget = skillId;
                            pendingPower = level;
                        }
                        int frame = icon & 0xf;
						GameView.drawImageClipped(canvas.tileIcons.getEntry((icon >> 4) + 60), (MainLayout.textGap - 4 >> 1) + cellX - 8, cellY + 10 - 8, frame * 16, 0, 16, 16);
                    }
                }
            }
        }

        int cursorX = cursorCol * MainLayout.textGap + left;
        int cursorY = cursorRow * MainLayout.textGap + top;
        canvas.drawCursor(painter, cursorX, cursorY, 16, 16, 15893260);
        // Without the pet's table, the unit's width value is passed as both mp and hp for the cost
        // check.
        if(selectedIndex < count)
            if(canvas.backpackScreen.currentMode == 222)
                drawUnitInfo(painter, 0, MainLayout.buttonRightX + MainLayout.secondRowY, battlers[ownSide + 5].sp, battlers[ownSide + 5].hp, 2, false);
            else
				drawUnitInfo(painter, 0, MainLayout.buttonRightX + MainLayout.secondRowY, canvas.playerState.units[canvas.backpackScreen.selectedIndex].width, canvas.playerState.units[canvas.backpackScreen.selectedIndex].width, 2, false);
        int bottom = Display.height > 240 ? MainLayout.footerGap + MainLayout.thirdRowX : Display.height;
        if(canvas.backpackScreen.currentMode == 222)
        {
            painter.drawImageAligned(iconBank.getEntry(25), 6, bottom - 6, 36);
            painter.drawImageAligned(iconBank.getEntry(21), Display.width - 6, bottom - 6, 40);
            GameScreen.drawSideBar(bottom - 36, 30, true);
        } else
        {
            if(canvas.backpackScreen.selectedIndex == canvas.playerState.activeIndex)
                GameScreen.setLeftKey("\u6218\u6597\u5feb\u952e", 16751929, 0);
            GameScreen.setRightKey("\u8fd4\u56de", 16751929, 0);
        }
        // Cursor moves wrap, across four rows and eight columns.
        switch(GameView.lastAction)
        {
        case 9:
        case 19:
			cursorRow = (short)GameView.prevIndex(cursorRow, 4, true);
			break;

        case 11:
        case 21:
			cursorCol = (short)GameView.prevIndex(cursorCol, 8, true);
			break;

        case 13:
        case 22:
			cursorCol = (short)GameView.nextIndex(cursorCol, 8, true);
			break;

        case 15:
        case 20:
			cursorRow = (short)GameView.nextIndex(cursorRow, 4, true);
			break;
        }
        return count;
    }

    /**
     * Clearing the backpack mode closes any open command menu together with the mode change.
     */
    public void changeState(int i)
    {
        setPendingMode(i);
        canvas.backpackScreen.currentMode = 0;
    }

    /**
     * Pet skill grid with tap handling. Tapping the cursor's cell confirms, and another filled
     * cell moves the cursor there. Example: index 19 gives column 3 and row 2.
     */
    public void drawItemGridAndClick(CanvasPainter painter)
    {
        int count = drawItemGrid(painter);
        int code = GameView.lastAction;
        if(code < count + 28688 && code >= 28688)
        {
            int index = code - 28688;
            if(index == selectedIndex)
            {
                GameView.lastAction = 5;
            } else
            {
                cursorCol = (short)(index % 8);
                cursorRow = (short)((index - cursorCol) / 8);
            }
        }
        switch(GameView.lastAction)
        {
        case 4:
            canvas.backpackScreen.setPendingMode(220);
            break;

        case 5:
        case 12:
        case 23:
            switch(checkSkillCondition(pendingTarget, pendingPower, ownSide + 5))
            {
            case 0:
                chooseSkillSendCommand(pendingTarget);
                break;

            case 1:
                canvas.dialogs.showDialog(152, null, 1, 0);
                break;

            case 2:
                canvas.dialogs.showDialog(151, null, 1, 0);
                break;

            case 3:
                canvas.dialogs.showDialog(153, null, 1, 0);
                break;
            }
            break;
        }
    }

    void resetPanel()
    {
        canvas.mapRenderer.resetHud();
    }

    /**
     * i is a slot 0–4 on the own side. This draws onto GameView.graphics rather than a passed
     * painter.
     */
    public void drawBattlerIcon(int i)
    {
        battlers[i + 0].draw(GameView.graphics);
    }

    /**
     * Reads the queue in sorted order: the kind char picks the draw call and the index char the
     * slot.
     */
    public void drawCommandQueue(CanvasPainter painter)
    {
        int count = commandBuffer.length() / 3;
        for(int j = 0; j < count; j++)
        {
            char kind = commandBuffer.charAt(j * 3);
            char index = commandBuffer.charAt(j * 3 + 1);
            switch(kind)
            {
            case 0:
                drawBattlerIcon(index);
                break;

            case 1:
                drawPetSlot(painter, index);
                break;

            case 3:
                drawEnemyPetSlot(painter, index);
                break;

            case 4:
                drawMonsterSlot(painter, index);
                break;

            case 5:
                if(effects[index].flipY != 14 && effects[index].flipY != 17 && effects[index].flipY != 18 && effects[index].flipY != 19)
                    effects[index].drawFrame(painter);
                break;
            }
        }

        // Effects of these kinds are drawn on top of everything else
        for(int j = 0; j < count; j++)
        {
            char kind = commandBuffer.charAt(j * 3);
            char index = commandBuffer.charAt(j * 3 + 1);
            switch(kind)
            {
            case 5:
                if(effects[index].flipY == 14 || effects[index].flipY == 17 || effects[index].flipY == 18 || effects[index].flipY == 19)
                    effects[index].drawFrame(painter);
                break;
            }
        }

    }

    /**
     * Example: 17 gives 10 and 9 gives 0, the first cell of that side.
     */
    public int alignToTen(int i)
    {
        return i - i % 10;
    }

    /**
     * Adds own-side fighters 0–4 as kind 0. Dead ones get depth 0 so they sort first and are
     * painted under the rest.
     */
    public void queueBattlerCommands()
    {
        for(int i = 0; i < 5; i++)
            if(hasQueuedCommand(i + 0))
            {
                commandBuffer.append('\0');
                commandBuffer.append((char)i);
                short depth = (short)((short)(!battlers[i + 0].dead ? allyRowY[i] : 0));
                commandBuffer.append((char)depth);
            }

    }

    /**
     * Example: 13 gives 10, the first cell of that row of five.
     */
    public int alignToFive(int i)
    {
        return i - i % 5;
    }

    /**
     * Adds own-side pets as kind 1, using the same row heights as their fighters.
     */
    public void queueAllyCommands()
    {
        for(int i = 0; i < 5; i++)
            if(hasQueuedCommand(i + 5))
            {
                commandBuffer.append('\001');
                commandBuffer.append((char)i);
                short depth = (short)((short)(!battlers[i + 5].dead ? allyRowY[i] : 0));
                commandBuffer.append((char)depth);
            }

    }

    /**
     * Returns the first bag slot holding item i with a nonzero level, or −1.
     */
    public int findSpecialIndex(int i)
    {
        for(int j = 0; j < canvas.playerState.bag.count; j++)
        {
            int itemId = canvas.playerState.bag.slots[j].id;
            byte amount = canvas.playerState.bag.slots[j].level;
            if(itemId == i && amount != 0)
                return j;
        }

        return -1;
    }

    /**
     * Adds the other side's pets (15–19) as kind 3.
     */
    public void queueEnemyCommands()
    {
        for(int i = 0; i < 5; i++)
            if(hasQueuedCommand(i + 15))
            {
                commandBuffer.append('\003');
                commandBuffer.append((char)i);
                short depth = (short)((short)(!battlers[i + 15].dead ? enemyRowY[i] : 0));
                commandBuffer.append((char)depth);
            }

    }

    /**
     * Adds the other side's fighters (10–14) as kind 4.
     */
    public void queueSideCommands()
    {
        for(int i = 0; i < 5; i++)
            if(hasQueuedCommand(i + 10))
            {
                commandBuffer.append('\004');
                commandBuffer.append((char)i);
                short depth = (short)((short)(!battlers[i + 10].dead ? enemyRowY[i] : 0));
                commandBuffer.append((char)depth);
            }

    }

    /**
     * Sets up target selection for skill i. Its flags give the marker area, magicFlag (bit 0x800)
     * and skipFlag. The test on the current mode is true exactly in modes 222 and 220. When bit
     * 0x400 is clear, those go to mode 226 and the hero to 208. When it is set, they go to 224 and
     * the hero to 210, the modes drawTargetSelect confirms.
     */
    public void chooseSkillSendCommand(int i)
    {
        short flags = GameScreen.guildLevels.getShort((short)0, i);
        int areaKind = flags & 0xf;
        int onAllies = flags & 0x400;
        skillKind = areaKind;
        if((flags & 0x800) != 0)
            magicFlag = true;
        if(areaKind == 10 || areaKind == 11 || areaKind == 15)
            skipFlag = true;
        else
            skipFlag = false;
        if(onAllies == 0)
        {
            if((canvas.backpackScreen.currentMode == 222 && canvas.backpackScreen.currentMode != 200) || canvas.backpackScreen.currentMode == 220)
                canvas.backpackScreen.setPendingMode(226);
            else
				canvas.backpackScreen.setPendingMode(208);
        } else
        if((canvas.backpackScreen.currentMode == 222 && canvas.backpackScreen.currentMode != 200) || canvas.backpackScreen.currentMode == 220)
            canvas.backpackScreen.setPendingMode(224);
        else
			canvas.backpackScreen.setPendingMode(210);
    }

    /**
     * Only popups in state 1 are queued. Their offsetY becomes their depth.
     */
    public void queueEffectCommands()
    {
        for(int i = 0; i < 32; i++)
            if(effects[i].state == 1)
            {
                commandBuffer.append('\005');
                commandBuffer.append((char)i);
                commandBuffer.append((char)effects[i].offsetY);
            }

    }

    /**
     * Locked cells count as dead, and empty cells do not. An occupied cell counts as dead once its
     * shown hp is 0 or less.
     */
    public boolean isBattlerEffectivelyDead(int i)
    {
        if(i >= 0 && i < 20)
        {
            if(isLocked(i))
                return true;
            if(battlers[i].state == 0)
            {
                return false;
            } else
            {
                return battlers[i].hpShown <= 0;
            }
        } else
        {
            return false;
        }
    }

    /**
     * Emptied at the start of every draw so entries from the last frame never remain.
     */
    public void clearCommandQueue()
    {
        commandBuffer.delete(0, commandBuffer.length());
    }

    /**
     * Entry 80 of hitFlags marks a locked battler. Locked cells are neither drawn nor targetable.
     */
    public boolean isLocked(int i)
    {
        if(i < 0 || i >= 20)
            return false;
        else
            return battlers[i].hitFlags[80] != 0;
    }

    /**
     * Bubble sort on the depth char. Each backward pass moves the smallest remaining depth to the
     * front, and equal depths keep their order. A swap deletes entry k and reinserts it after
     * entry k + 1. Depths compare as unsigned 16-bit chars, so a negative y sorts after all
     * others.
     */
    public void sortCommandQueue()
    {
        int i = commandBuffer.length() / 3;
        if(i < 2)
            return;
        for(int j = i - 1; j >= 1; j--)
        {
            for(int k = i - 2; k >= i - 1 - j; k--)
            {
                char depth = commandBuffer.charAt(k * 3 + 2);
                char nextDepth = commandBuffer.charAt((k + 1) * 3 + 2);
                if(depth > nextDepth)
                {
                    char kind = commandBuffer.charAt(k * 3 + 0);
                    char index = commandBuffer.charAt(k * 3 + 1);
                    char movedDepth = commandBuffer.charAt(k * 3 + 2);
                    commandBuffer.delete(k * 3 + 0, k * 3 + 3);
                    commandBuffer.insert(k * 3 + 3, kind);
                    commandBuffer.insert(k * 3 + 4, index);
                    commandBuffer.insert(k * 3 + 5, movedDepth);
                }
            }

        }

    }

    /**
     * Decides whether slot i is drawn. Slots outside 0–19, locked slots and empty slots are
     * skipped. A slot not yet paused gets reset() called, and its paused flag afterwards decides.
     */
    public boolean hasQueuedCommand(int i)
    {
        if(i >= 0 && i < 20)
        {
            if(isLocked(i))
                return false;
            if(battlers[i].state == 0)
                return false;
            if(battlers[i].paused)
                return true;
            battlers[i].reset();
            return battlers[i].paused;
        } else
        {
            return false;
        }
    }

    /**
     * Takes the first free popup and marks it held (state 2). With all 32 busy it returns 0, so
     * the caller reuses slot 0.
     */
    public int allocEffectSlot()
    {
        for(int i = 0; i < 32; i++)
            if(effects[i].state == 0)
            {
                effects[i].state = 2;
                return i;
            }

        return 0;
    }

    public void resetBattler(int i)
    {
        battlers[i].resetPose();
    }

    /**
     * Same as allocEffectSlot, but also stores the delay i in the slot's rowIndex.
     */
    public int allocEffectSlotWithDamage(int i)
    {
        for(int j = 0; j < 32; j++)
            if(effects[j].state == 0)
            {
                effects[j].state = 2;
                effects[j].rowIndex = i;
                return j;
            }

        return 0;
    }

    /**
     * Asks for the round after roundNo.
     */
    public PacketChunk createNextRoundPacket()
    {
        PacketChunk packet = new PacketChunk(16882);
        packet.writeInt(roundNo + 1);
        return packet;
    }

    /**
     * Returns true on the one frame that turns pendingStart into mode 8. paint then skips that
     * frame's drawing.
     */
    public boolean consumeStartFlag()
    {
        if(pendingStart)
        {
            setPendingMode(8);
            canvas.backpackScreen.currentMode = 0;
            pendingStart = false;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Sending the leave request also clears the static skipRequested.
     */
    public PacketChunk createLeavePacket()
    {
        skipRequested = false;
        PacketChunk packet = new PacketChunk(16886);
        return packet;
    }

}
