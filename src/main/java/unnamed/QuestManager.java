/*
 * Runs the quest side of the game: it loads per-map quest definitions, dialogue scenes and a small
 * script program from streams, applies server updates to quest states, and draws the talk, offer,
 * accept, list and detail screens. Scripts start in runSegment, which runs the first command of a
 * segment through runScript. Commands that finish at once call advanceScript, which runs the next
 * command. Commands that open a screen return and leave scriptPos in place until that screen's
 * input handler calls advanceScript. The current text, its wrapped line table and the typing
 * counters are shared by all text screens, so showing new text replaces whatever was on screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class QuestManager {
   /**
    * Computed once when the class is initialised, from Display.width at that moment, and passed to
    * wrapBreaksCjk by showText; for a width of 240 it is 220 / 16 - 1 = 12.
    */
   private static int rowHeight = (Display.width - 20) / 16 - 1;
   private TextLines nameText;
   private int sceneCount;
   private int charCount;
   private int sceneDataLen;
   /**
    * Speaker id for every dialogue line of every scene; line j of scene s sits at sceneOffsets[s]
    * + j here and in dialogText, for j below lineCounts[s].
    */
   private byte[] speakers;
   /**
    * Number of lines in each scene; drawTalk returns control to the script once subIndex reaches
    * it.
    */
   private byte[] lineCounts;
   /**
    * First wrapped line drawn by drawTypedText; drawTalk adds 3 to turn a page, matching the
    * three-line limit it passes.
    */
   int scrollPos;
   private int speakerId;
   private String currentText;
   private int subIndex;
   private int sceneIndex;
   MapRenderer game;
   public int unitCount;
   /**
    * Segment positions, read in loadScripts and shifted by the camera origin so they are relative
    * to it; indexed like segStarts.
    */
   public short[] segX;
   public short[] segY;
   public TextLines dialogText;
   public int questCount;
   /**
    * Quest definitions for the current map, replaced by loadQuests and searched by their flag
    * field in findQuestIndex.
    */
   MissionData[] quests;
   short[] sceneOffsets;
   /**
    * Wrap table from wrapBreaksCjk: element 0 holds the line count and element k (k of 1 or more)
    * the character length of line k - 1, as read by drawNameBox, drawTalk and drawTypedText.
    */
   public byte[] textLines;
   public int activeCount;
   /**
    * Highlighted row in the accept and detail lists; the value equal to entryCount stands for the
    * extra destination row after the entries.
    */
   short selectedRow;
   /**
    * Script variables indexed by command parameters; they are bytes, so writes wrap (command 24
    * adding 10 to 120 stores -126).
    */
   private byte[] variables;
   /**
    * Command range of the running segment: positions from segStart up to but not including segEnd.
    */
   private int segStart;
   private int segEnd;
   /**
    * Position of the command being run; commands skip the next one by incrementing it before
    * advanceScript adds its own step.
    */
   private int scriptPos;
   private int scriptCount;
   private int segCount;
   /**
    * Position of each segment's first command; a segment runs up to the next segment's start, and
    * the last one up to scriptCount.
    */
   private short[] segStarts;
   /**
    * Parameter count of each command; its entry in scriptData is one command word followed by that
    * many parameters.
    */
   private byte[] paramCounts;
   /**
    * Start of each command's entry in scriptData.
    */
   private short[] scriptOffsets;
   private short[] scriptData;
   /**
    * True between runSegment and resetScript; when false, advanceScript only resets the scene.
    */
   boolean running = false;
   /**
    * Frames since the text started; with typing on, it is also how many characters are revealed
    * across the visible lines.
    */
   private int tickCount = 0;
   public boolean textDone = false;
   /**
    * When true, drawTypedText reveals text one character per frame; drawTalk clears it to show a
    * page at once and sets it again when turning a page.
    */
   private boolean flashing = true;
   /**
    * Quest shown by selectQuest; drawQuestOffer, drawQuestAccept and leaveQuestDialog all work
    * from it.
    */
   private int currentQuestId = 0;
   /**
    * Map the quest was selected on; leaveQuestDialog compares it with the current map.
    */
   private int lastMapId = 0;
   private int textLength = 0;
   /**
    * Index among the item rewards (types 2 and 7) that shows the cursor and tooltip in
    * drawQuestOffer.
    */
   public short rewardRow = 0;
   /**
    * Index into quests of the quest being offered, refreshed every frame by drawQuestOffer and
    * read by updateQuestState and the add-to-active action.
    */
   private int questIndex = 0;
   /**
    * Set while a segment called by command 12 runs; savedEnd and savedPos hold where to resume,
    * and only one return point is kept, so a call from inside a called segment replaces it.
    */
   private boolean inSubScript = false;
   private int savedEnd = 0;
   /**
    * Quest whose portrait drawTalk shows, set by command 46 and cleared to -1 by runSegment.
    */
   public int menuQuest = -1;
   /**
    * Set by command 13 when its condition holds, so that the following command 14 skips the
    * command after it.
    */
   private boolean branchTaken = false;
   /**
    * Set by command 44 after picking a branch; while it is set and no called segment runs,
    * advanceScript resumes at questTarget + 1, until command 45 or resetScript clears it.
    */
   private boolean questPending = false;
   private int questTarget = 0;
   private int savedPos = 0;
   /**
    * Slot in activeQuests chosen in the quest list and used by the options and detail screens.
    */
   private int selectedActive = 0;
   /**
    * Ten slots of accepted quests; a null slot is free, and addActiveQuest fills the first free
    * one.
    */
   public MissionData[] activeQuests = new MissionData[10];

   /**
    * Returns an empty packet with code 16866 for the caller to fill and send.
    */
   public static PacketChunk createQuestPacket() {
      return new PacketChunk(16866);
   }

   /**
    * Draws the title and the current text in a panel sized from the wrapped line count, capped at
    * MainLayout.tileCount and never fewer than two lines unless exactly one line exists. Returns
    * the y just below the text, where callers continue drawing.
    */
   public int drawNameBox(String name, CanvasPainter canvas) {
      // Worked example: with 3 wrapped lines and tileCount 6, lines becomes 4 and height (4 + 1) *
      // 20 = 100; with exactly one wrapped line the height is fixed at 60.
      int lines;
      if(this.textLines[0] + 1 < MainLayout.tileCount) {
         lines = this.textLines[0] + 1;
      } else {
         lines = MainLayout.tileCount;
      }

      int height;
      if(this.textLines[0] == 1) {
         height = 60;
      } else {
         if(lines == 1) {
            lines = 2;
         }

         height = (lines + 1) * 20;
      }

      // x is a vertical position despite its name: height + 180 pixels above the bottom edge,
      // clamped at 0. For a screen height of 320 and height 100 it is 40.
      int x = Display.height - (height + 180);
      if(x < 0) {
         x = 0;
      }

      this.game.canvas.drawPanel(canvas, x, height + 180, x + 40, height);
      canvas.setColor(16777096);
      int y = x + 10;
      canvas.drawString(name, 10, y, 20);
      // The title takes 40 pixels, so the text starts at x + 50; the returned value is that plus
      // the panel height.
      int textY = y + 40;
      this.game.canvas.textBox.drawText(canvas, this.currentText, textY, lines);
      return textY + height;
   }

   public void leaveQuestDialog() {
      // When the player has left the map on which the quest was selected, the active quest keyed
      // by that earlier map id and the quest id gets state 20, the same value readRewardUpdate
      // assigns.
      if(this.lastMapId != this.game.mapId) {
         int idx = this.findActiveIndex(this.lastMapId, this.currentQuestId);
         if(idx >= 0) {
            this.activeQuests[idx].state = 20;
         }
      }

      this.game.canvas.backpackScreen.setPendingMode(41);
   }

   public void startTalk(int index) {
      this.subIndex = 0;
      this.tickCount = 0;
      this.textDone = false;
      GameScreen.setFirstColor(16777096);
      this.sceneIndex = index;
      this.subIndex = 0;
      // Starts at the scene's first line: with subIndex 0 both the speaker and the text come from
      // sceneOffsets[index]; drawTalk walks the later lines.
      this.speakerId = this.speakers[this.sceneOffsets[index]];
      // The speaker's name and a full-width colon prefix the line, so the name is typed out
      // together with it.
      this.currentText = this.nameText.get(this.speakerId) + "：" + this.dialogText.get(this.sceneOffsets[this.sceneIndex] | this.subIndex);
      // Wraps 100 pixels narrower than the screen, unlike showText, which uses Display.width - 20.
      this.textLines = TextLines.wrapBreaksCjk(this.currentText, Display.width - 100, 7);
      this.scrollPos = 0;
      this.textDone = false;
      GameScreen.setFirstColor(16777096);
      // Does not advance the script: runScript returns after this call, and drawTalk calls
      // advanceScript once every line of the scene has been shown.
      this.game.canvas.backpackScreen.setPendingMode(32);
   }

   public void finishQuest(int questId, int action) {
      // The scene is reset before the packet goes out; the packet carries the quest id as a short
      // and the action as a byte.
      this.game.resetScene();
      GameScreen client = this.game.canvas;
      PacketChunk packet = new PacketChunk(16867);
      packet.writeShort(questId);
      packet.writeByte(action);
      client.sendPacket(packet, 10, 0);
   }

   public void drawTalk(CanvasPainter canvas) {
      // A confirm pages through the text. If the page is fully typed it moves three lines on, then
      // to the next line of the scene, then back to the script. If typing is still going, it only
      // turns typing off so the next frame shows the whole page.
      switch(GameView.lastAction) {
      case 4:
      case 5:
      case 12:
      case 23:
         if(this.textDone) {
            this.flashing = true;
            this.scrollPos += 3;
            this.tickCount = 0;
            GameScreen.resetBattleState();
            if(this.scrollPos >= this.textLines[0]) {
               ++this.subIndex;
               this.textDone = false;
               if(this.subIndex < this.lineCounts[this.sceneIndex]) {
                  this.speakerId = this.speakers[this.sceneOffsets[this.sceneIndex] + this.subIndex];
                  this.currentText = null;
                  this.textLines = null;
                  this.currentText = this.nameText.get(this.speakerId) + "：" + this.dialogText.get(this.sceneOffsets[this.sceneIndex] + this.subIndex);
                  this.textLines = TextLines.wrapBreaksCjk(this.currentText, Display.width - 100, 7);
                  this.scrollPos = 0;
                  this.textDone = false;
               } else {
                  // The last line of the scene is done, so control returns to the script at the
                  // command after the talk.
                  this.advanceScript();
                  this.textDone = false;
                  return;
               }
            }
         } else {
            this.flashing = false;
         }
         break;
      case 84934694:
         // Maps the backpack screen's actionCode to a pending mode; codes 1, 15, 16 and 17 also
         // reset firstVisibleIndex to 0, and codes not listed leave the mode unchanged.
         switch(this.game.canvas.backpackScreen.actionCode) {
         case 0:
            this.game.canvas.backpackScreen.setPendingMode(36);
            break;
         case 1:
            this.game.canvas.backpackScreen.firstVisibleIndex = 0;
            this.game.canvas.backpackScreen.setPendingMode(38);
            break;
         case 2:
         case 3:
            this.game.canvas.backpackScreen.setPendingMode(35);
            break;
         case 9:
            this.game.canvas.backpackScreen.setPendingMode(51);
            break;
         case 11:
            this.game.canvas.backpackScreen.setPendingMode(64);
            break;
         case 12:
            this.game.canvas.backpackScreen.setPendingMode(72);
            break;
         case 14:
            this.game.canvas.backpackScreen.setPendingMode(73);
            break;
         case 15:
            this.game.canvas.backpackScreen.firstVisibleIndex = 0;
            this.game.canvas.backpackScreen.setPendingMode(80);
            break;
         case 16:
            this.game.canvas.backpackScreen.firstVisibleIndex = 0;
            this.game.canvas.backpackScreen.setPendingMode(79);
            break;
         case 17:
            this.game.canvas.backpackScreen.firstVisibleIndex = 0;
            this.game.canvas.backpackScreen.setPendingMode(81);
            break;
         case 18:
            this.game.canvas.backpackScreen.setPendingMode(76);
         }
      }

      // A fixed 85-pixel panel whose top is 141 pixels above the bottom edge.
      int y = Display.height - 85 - 16 - 40;
      this.game.canvas.drawPanel(canvas, y - 10, 95, y, 85);
      // A menuQuest set by command 46 picks a cached portrait keyed by menuQuest + 9000; otherwise
      // sprite 10 is drawn directly.
      if(this.menuQuest >= 0) {
         int iy = y + 85 + 13;
         canvas.drawImageAligned(this.game.imageSet.getEntry(184), Display.width, iy, 40);
         canvas.drawImageAligned(this.game.canvas.npcCache.get(this.menuQuest + 9000, this.game.canvas.spriteSheet.getEntry(10)), Display.width, iy - 8, 40);
      } else {
         int iy = y + 85 + 13;
         canvas.drawImageAligned(this.game.imageSet.getEntry(184), Display.width, iy, 40);
         canvas.drawImageAligned(this.game.canvas.spriteSheet.getEntry(10), Display.width, iy - 8, 40);
      }

      Scene.current.clearItems();
      // The panel is registered as item 12, a code the confirm case above also handles.
      Scene.current.setItem(12, 0, y, Display.width, 85);
      String text = this.currentText;
      y += 12;
      // Draws at most three lines, the page size used by the confirm case.
      this.drawTypedText(canvas, text, 10, y, 16765139, this.flashing, 3);
   }

   public void drawTypedText(CanvasPainter canvas, String text, int x, int y, int color, boolean blink, int lineLimit) {
      ++this.tickCount;
      // textDone is recomputed on every call and becomes true only once the third visible line, or
      // the last wrapped line, is fully drawn.
      this.textDone = false;
      canvas.setColor(color);
      GameScreen.releaseFocus();
      // charStart walks the whole text, including lines above scrollPos, while visibleStart sums
      // only the drawn lines, so the reveal count restarts at the top of each page.
      int charStart = 0;
      int lineNo = 0;
      int lineIdx = 0;
      int visibleStart = 0;

      while (lineNo < lineLimit && lineIdx < this.textLines[0]) {
         if(lineIdx >= this.scrollPos) {
            int count;
            if(blink) {
               // Example: with lines of 5 and 4 characters and tickCount 7, all 5 characters of
               // the first line are drawn and 7 - 5 = 2 of the second.
               if(this.tickCount - visibleStart < this.textLines[lineIdx + 1]) {
                  count = this.tickCount - visibleStart;
               } else {
                  count = this.textLines[lineIdx + 1];
                  if(lineNo == 2 || lineIdx == this.textLines[0] - 1) {
                     this.textDone = true;
                  }
               }
            } else {
               count = this.textLines[lineIdx + 1];
               if(lineNo == 2 || lineIdx == this.textLines[0] - 1) {
                  this.textDone = true;
               }
            }

            if(count < 0) {
               count = 0;
            }

            // A range running past the end of the text draws an empty string instead of throwing.
            GameScreen.drawGlyphText(canvas, charStart <= text.length() && charStart + count <= text.length()?text.substring(charStart, count + charStart):"", x, lineNo * 20 + y, 20);
            visibleStart += this.textLines[lineIdx + 1];
            ++lineNo;
         }

         ++lineIdx;
         // After the increment, textLines[lineIdx] is the length of the line just handled, so
         // charStart moves to the next line's first character.
         charStart += this.textLines[lineIdx];
      }

   }

   public void readQuestList(ResourceReader reader, DataInputStream stream) throws IOException {
      // Every slot is emptied first, so active quests missing from this message are dropped.
      for(int i = 0; i < 10; ++i) {
         this.activeQuests[i] = null;
      }

      // readByte is signed, so a count of 128 or more reads as negative and no entries are read.
      this.activeCount = stream.readByte();

      // All entries are read, even past the tenth slot, so that the state list after them is read
      // from the right place; only the first ten are kept.
      for(int i = 0; i < this.activeCount; ++i) {
         MissionData quest = new MissionData();
         quest.state = stream.readByte();
         quest.mapId = stream.readShort();
         quest.flag = stream.readByte();
         quest.title = reader.readUtf();
         if(i < 10) {
            this.activeQuests[i] = quest;
         }
      }

      byte stateCount = stream.readByte();

      // Each entry is a state byte and then an unsigned quest id matched against the flag field;
      // ids with no match, and entries beyond the quest list length, are read and ignored.
      for(int i = 0; i < stateCount; ++i) {
         byte state = stream.readByte();
         int questId = stream.readUnsignedByte();
         if(i < this.quests.length) {
            int idx = this.findQuestIndex(questId);
            if(idx >= 0) {
               this.quests[idx].state = state;
            }
         }
      }

   }

   public void loadScripts(DataInputStream stream) {
      try {
         // Stream layout: three shorts (command count, segment count, unit count), then a start
         // position and x and y for each segment, then one parameter-count byte per command, then
         // every command word and parameter as shorts.
         this.scriptCount = stream.readShort();
         this.segCount = stream.readShort();
         this.unitCount = stream.readShort();
         this.segStarts = null;
         this.segX = null;
         this.segY = null;
         this.paramCounts = null;
         this.scriptOffsets = null;
         this.scriptData = null;
         // Each map's scripts start with their byte variables (commands 13, 24, 44, 60) at 0.
         this.variables = new byte[256];
         this.segStarts = new short[this.segCount];
         this.segX = new short[this.segCount];
         this.segY = new short[this.segCount];
         this.paramCounts = new byte[this.scriptCount];
         this.scriptOffsets = new short[this.scriptCount];

         for(int i = 0; i < this.segCount; ++i) {
            this.segStarts[i] = stream.readShort();
            this.segX[i] = stream.readShort();
            this.segY[i] = stream.readShort();
            this.segX[i] -= this.game.camera.originX;
            this.segY[i] -= this.game.camera.originY;
         }

         short offset = 0;

         // Offsets are running sums of paramCount + 1. Example: counts 2, 0 and 3 give offsets 0,
         // 3 and 4, and 8 shorts in total.
         for(int i = 0; i < this.scriptCount; ++i) {
            this.paramCounts[i] = stream.readByte();
            this.scriptOffsets[i] = offset;
            offset += this.paramCounts[i] + 1;
         }

         this.scriptData = new short[offset];

         for(int i = 0; i < offset; ++i) {
            this.scriptData[i] = stream.readShort();
         }
      } catch (Exception e) {
         return;
      }

   }

   public void loadQuests(DataInputStream stream, ResourceReader reader) throws IOException {
      // The old quests are cleared with the old questCount before it is overwritten; on the first
      // call quests is null but questCount is 0, so the loop does not run.
      for(int i = 0; i < this.questCount; ++i) {
         this.quests[i].clearArrays();
      }

      this.questCount = stream.readShort();
      this.quests = new MissionData[this.questCount];

      for(int i = 0; i < this.questCount; ++i) {
         this.quests[i] = new MissionData();
         this.quests[i].loadFromStream(stream, reader);
         this.quests[i].resetState();
      }

   }

   public void showText(String text, boolean wide) {
      this.currentText = text;
      // Restarts typing and scrolling from the top before wrapping the new text.
      this.tickCount = 0;
      this.textLength = this.currentText.length();
      this.textLength = this.currentText.length() + 6;
      this.textLines = null;
      this.scrollPos = 0;
      this.textLines = TextLines.wrapBreaksCjk(this.currentText, Display.width - 20, rowHeight);
      // wide picks pending mode 30 and otherwise 33; drawQuestOptions uses the wide form and
      // selectQuest the other.
      if(wide) {
         this.game.canvas.backpackScreen.setPendingMode(30);
      } else {
         this.game.canvas.backpackScreen.setPendingMode(33);
      }

   }

   public boolean requestPathTo(int questId, int slot, boolean useNow) {
      int idx = this.findQuestIndex(questId);
      boolean result;
      // Returns false, sending nothing, when the quest is not in the current list or its chosen
      // destination value is not positive.
      if(idx < 0) {
         result = false;
      } else {
         short defense;
         short attack;
         short hp;
         // A slot within the entries uses that entry's B, C and D values; any other slot, such as
         // the extra row equal to entryCount, uses the quest's own defense, hp and attack.
         if(slot < this.quests[idx].entryCount && this.quests[idx].entryCount != 0) {
            defense = this.quests[idx].entryValueB[slot];
            hp = this.quests[idx].entryValueC[slot];
            attack = this.quests[idx].entryValueD[slot];
         } else {
            defense = this.quests[idx].defense;
            hp = this.quests[idx].hp;
            attack = this.quests[idx].attack;
         }

         if(defense <= 0) {
            result = false;
         } else {
            // useNow selects the send path: false goes through sendPacket with codes 1048887 and
            // 161, true through send.
            if(!useNow) {
               this.game.canvas.sendPacket(this.game.buildItemPacket(defense, hp, attack, useNow), 1048887, 161);
            } else {
               this.game.canvas.send(this.game.buildItemPacket(defense, hp, attack, useNow), true);
            }

            result = true;
         }
      }

      return result;
   }

   /**
    * The answer to the accept request (16864) marks the quest offered (questIndex) as taken.
    * A completed state (2) is kept, and anything else becomes 1. Kinds 5 and 4 then override with
    * 2 and 16.
    */
   public void updateQuestState() {
      // questIndex comes from drawQuestOffer's last lookup; -1 means the offered quest was not
      // found.
      if(this.questIndex >= 0) {
         if(this.quests[this.questIndex].state != 2) {
            this.quests[this.questIndex].state = 1;
         }

         if(this.quests[this.questIndex].kind == 5) {
            this.quests[this.questIndex].state = 2;
         }

         if(this.quests[this.questIndex].kind == 4) {
            this.quests[this.questIndex].state = 16;
         }
      }

   }

   public void selectQuest(int questId) {
      this.currentQuestId = questId;
      int idx = this.findQuestIndex(questId);
      // lastMapId is recorded even when the quest is missing, for the later comparison in
      // leaveQuestDialog.
      this.lastMapId = this.game.mapId;
      if(idx >= 0) {
         int current = this.findQuestIndex(this.currentQuestId);
         // There is no advanceScript call here and command 56 returns after this, so the script
         // waits until a screen handler advances it.
         this.showText(this.quests[current].description, false);
      }

   }

   public void resetQuestStatus(int questId, int questCode) {
      // questId is matched against mapId and questCode against flag; every match, not just the
      // first, gets state 0.
      for(int i = 0; i < this.quests.length; ++i) {
         if(this.quests[i].mapId == questId && this.quests[i].flag == questCode) {
            this.quests[i].state = 0;
         }
      }

   }

   public void drawQuestOffer(CanvasPainter canvas) {
      // Looked up every frame, so questIndex follows currentQuestId and stays available to
      // updateQuestState.
      this.questIndex = this.findQuestIndex(this.currentQuestId);
      int y = this.drawNameBox(this.quests[this.questIndex].title, canvas);
      canvas.setColor(16777096);
      canvas.drawString("任务奖励", 10, y, 20);
      // count numbers the item rewards only, so rewardRow indexes items and not all reward lines.
      short count = 0;
      int row = y + 20;

      for(int i = 0; i < this.quests[this.questIndex].pairCount; ++i) {
         int pairStart = this.quests[this.questIndex].pairStarts[i];
         int pairEnd = this.quests[this.questIndex].pairEnds[i];
         byte pairType = this.quests[this.questIndex].pairTypes[i];
         // Each reward is a type with two values; type 0 and unknown types draw nothing and take
         // no row.
         switch(pairType) {
         case 0:
            break;
         case 1:
         case 10:
            int amountY;
            // Type 10 adds a label and moves the amount 66 pixels right, to x 76; type 1 draws the
            // amount alone at x 10.
            if(pairType == 10) {
               canvas.setColor(16777096);
               canvas.drawString("帮派资金", 10, row, 20);
               amountY = 10 + 66;
            } else {
               amountY = 10;
            }

            this.game.canvas.drawCoinBar(0, pairEnd, amountY, row, 2, true);
            row += 20;
            break;
         case 2:
         case 7:
            if(count == this.rewardRow) {
               this.game.canvas.drawCursor(canvas, 8, row - 2, 16, 16, 15893260);
            } else {
               this.game.canvas.drawSlot(canvas, 10, row);
            }

            // Actor2.DEFAULT is one shared object reloaded for each item row, so the tooltip is
            // drawn before the next row changes it.
            Actor2.DEFAULT.setIdAndLevel(pairStart, (byte)pairEnd);
            this.game.canvas.drawItemIcon(canvas, 10, row, Actor2.DEFAULT);
            if(count == this.rewardRow) {
               this.game.canvas.drawItemTip(canvas, 10 + (Display.width >> 1), row, Actor2.DEFAULT, 0L, 0, true, false);
            }

            row += 20;
            ++count;
            break;
         case 3:
            canvas.setColor(16777096);
            canvas.drawString("经验" + pairEnd, 10, row, 20);
            row += 20;
            break;
         case 4:
            canvas.setColor(16777096);
            canvas.drawString(GameScreen.guildNames[pairStart] + "熟练度+" + pairEnd, 10, row, 20);
            row += 20;
            break;
         case 8:
            canvas.setColor(16777096);
            canvas.drawString("帮贡" + pairEnd + "点", 10, row, 20);
            row += 20;
            break;
         case 9:
            canvas.setColor(16777096);
            canvas.drawString("帮会建设度" + pairEnd + "点", 10, row, 20);
            row += 20;
            break;
         case 11:
            canvas.setColor(16777096);
            canvas.drawString("经验时长" + pairEnd + "小时", 10, row, 20);
            row += 20;
            break;
         case 12:
            // pairStart packs two bytes: the low one indexes contribNames, and the high one plus 1
            // is the level shown. Example: 0x0203 gives name 3 and level 3.
            int hi = pairStart >> 8;
            int lo = pairStart & 255;
            // The row is drawn only for a known name and a non-zero amount.
            if(lo >= 0 && lo < this.game.canvas.backpackScreen.contribNames.length && pairEnd != 0) {
               canvas.drawString(this.game.canvas.backpackScreen.contribNames[lo] + "贡献度+" + pairEnd, 10, row - 0, 20);
               row += 20;
               ++hi;
               canvas.drawString("贡献度小于" + hi + "级有效", 10, row - 0, 20);
            }
            break;
         case 13:
            canvas.setColor(16777096);
            canvas.drawString("获得成就：" + this.game.canvas.getSubTypeName(pairStart), 10, row, 20);
            row += 20;
            break;
         default:
            break;
         }
      }

      GameScreen.setLeftKey("接受", 16751929, 0);
      GameScreen.setRightKey("返回", 16751929, 0);
      // Action 4 leaves and stops the script; 5, 12 and 23 send the accept request with the quest
      // id as a byte; 9/19 and 15/20 move rewardRow among the item rows only.
      switch(GameView.lastAction) {
      case 4:
         this.game.resetScene();
         this.resetScript();
         break;
      case 5:
      case 12:
      case 23:
         GameScreen client = this.game.canvas;
         int questNo = this.currentQuestId;
         PacketChunk packet = new PacketChunk(16864);
         packet.writeByte(questNo);
         client.sendPacket(packet, 181, 0);
         break;
      case 9:
      case 19:
         this.rewardRow = (short)GameView.prevIndex(this.rewardRow, count, true);
         break;
      case 15:
      case 20:
         this.rewardRow = (short)GameView.nextIndex(this.rewardRow, count, true);
         break;
      // Action 83886261 copies the offered quest into the first free active slot and switches to
      // pending mode 39.
      case 83886261:
         this.addActiveQuest(this.questIndex);
         this.game.canvas.backpackScreen.setPendingMode(39);
      }

   }

   public void readQuestComplete(ResourceReader reader, DataInputStream stream) throws IOException {
      // The payload is an unsigned short map id, an unsigned byte quest code and a string that is
      // read only to keep the stream aligned.
      int questId = stream.readUnsignedShort();
      int questCode = stream.readUnsignedByte();
      reader.readUtf();

      int i;
      // Every matching quest of the current map is marked 2, the state drawQuestMenu labels as
      // completed, but only the first matching active slot is.
      for(i = 0; i < this.quests.length; ++i) {
         if(this.quests[i].mapId == questId && this.quests[i].flag == questCode) {
            this.quests[i].state = 2;
         }
      }

      for(i = 0; i < this.activeQuests.length; ++i) {
         if(this.activeQuests[i] != null && this.activeQuests[i].mapId == questId && this.activeQuests[i].flag == questCode) {
            this.activeQuests[i].state = 2;
            break;
         }
      }

   }

   public void loadDialogText(DataInputStream stream) throws IOException {
      // The previous table is closed before it is replaced; loadNameText does the same for speaker
      // names.
      if(this.dialogText != null) {
         this.dialogText.close();
      }

      this.dialogText = new TextLines(stream);
   }

   public int findActiveIndex(int questId, int questCode) {
      int i;
      // Checks all ten slots, skipping free ones, and returns the first slot whose mapId and flag
      // both match.
      for(i = 0; i < 10; ++i) {
         if(this.activeQuests[i] != null && this.activeQuests[i].mapId == questId && this.activeQuests[i].flag == questCode) {
            return i;
         }
      }

      i = -1;
      return i;
   }

   public void advanceScript() {
      // Screen handlers may call this when no script is running; then it only resets the scene.
      if(!this.running) {
         this.game.resetScene();
      } else {
         // After a command-44 branch the position jumps to questTarget, and the increment below
         // lands on the command after the branch table.
         if(!this.inSubScript && this.questPending) {
            this.scriptPos = this.questTarget;
         }

         ++this.scriptPos;
         // Reaching the segment end either returns from a called segment to savedPos, which is
         // already one past the call and is run without the increment, or ends the script.
         if(this.scriptPos >= this.segEnd) {
            if(this.inSubScript) {
               this.inSubScript = false;
               this.segEnd = this.savedEnd;
               this.scriptPos = this.savedPos;
               // Only segEnd and the position are restored; segStart keeps the called segment's
               // start, which is jumpToLabel's lower bound.
               this.runScript(this.scriptPos);
            } else {
               this.resetScript();
            }
         } else {
            // Commands that finish at once call back into this method, so a run of them nests one
            // runScript and advanceScript frame pair per command until one of them waits.
            this.runScript(this.scriptPos);
         }
      }

   }

   public void addActiveQuest(int questIndex) {
      int slot = 0;

      // Copies only the summary fields (state, kind, map id, flag, destination, title and
      // description), not the entry lists; when all ten slots are full, nothing is added and
      // activeCount is unchanged.
      while(slot < 10) {
         if(this.activeQuests[slot] != null) {
            ++slot;
         } else {
            this.activeQuests[slot] = new MissionData();
            this.activeQuests[slot].state = this.quests[questIndex].state;
            this.activeQuests[slot].kind = this.quests[questIndex].kind;
            this.activeQuests[slot].mapId = this.quests[questIndex].mapId;
            this.activeQuests[slot].flag = this.quests[questIndex].flag;
            this.activeQuests[slot].defense = this.quests[questIndex].defense;
            this.activeQuests[slot].hp = this.quests[questIndex].hp;
            this.activeQuests[slot].attack = this.quests[questIndex].attack;
            this.activeQuests[slot].title = this.quests[questIndex].title;
            this.activeQuests[slot].description = this.quests[questIndex].description;
            ++this.activeCount;
            break;
         }
      }

   }

   public void drawQuestAccept(CanvasPainter canvas) {
      int idx = this.findQuestIndex(this.currentQuestId);
      int height;
      // With a destination set, the panel holds the title, one row per entry and the destination
      // row; for example, 2 entries give 100 + 3 * 20 = 160 pixels.
      if(this.quests[idx].defense != 0) {
         height = 100 + (this.quests[idx].entryCount + 1) * 20;
      } else {
         height = 100;
      }

      // x is the panel's top, height pixels above the bottom edge.
      int x = Display.height - height;
      this.game.canvas.drawPanel(canvas, x, height, x + 40, height - 80);
      canvas.setColor(16777096);
      int y = x + 10;
      int i;
      short valueB;
      short valueC;
      if(this.quests[idx].defense != 0) {
         canvas.drawString("接受任务" + this.quests[idx].title, Display.width >> 1, y, 17);
         y += 40;

         for(i = 0; i < this.quests[idx].entryCount; ++i) {
            // valueB holds entryValueA, the target, and valueC the counter; they are drawn as name
            // X counter/target.
            valueB = this.quests[idx].entryValueA[i];
            valueC = this.quests[idx].entryCounters[i];
            if(i == this.selectedRow) {
               canvas.setColor(2827317);
               canvas.fillRect(10, y, Display.width - 20, 20);
               canvas.setColor(15893260);
            } else {
               canvas.setColor(16777096);
            }

            // Each entry row is touch item 34832 + index; entry types other than 1, 2, 6, 8 and 9
            // register an item but draw nothing and do not move y.
            Scene.current.setItem(34832 + i, 0, y, Display.width, 20);
            switch(this.quests[idx].entryTypes[i]) {
            case 1:
            case 6:
               canvas.drawString(this.quests[idx].entryNames[i] + "X" + valueC + "/" + valueB, Display.width >> 1, y, 17);
               y += 20;
               break;
            case 2:
               canvas.drawString(this.quests[idx].entryNames[i] + "X" + valueC + "/" + valueB, Display.width >> 1, y, 17);
               y += 20;
               break;
            case 8:
               canvas.drawString("使用相关功能", Display.width >> 1, y, 17);
               y += 20;
               break;
            case 9:
               canvas.drawString("捕捉宠物", Display.width >> 1, y, 17);
               y += 20;
               break;
            default:
               break;
            }
         }

         // The destination row is highlighted when it is selected or when there are no entries.
         if(this.quests[idx].entryCount != this.selectedRow && this.quests[idx].entryCount != 0) {
            canvas.setColor(16777096);
         } else {
            canvas.setColor(2827317);
            canvas.fillRect(10, y, Display.width - 20, 20);
            canvas.setColor(15893260);
         }

         Scene.current.setItem(34832 + this.quests[idx].entryCount, 0, y, Display.width, 20);
         canvas.drawString("交还任务点" + this.game.formatRange(this.quests[idx].hp, this.quests[idx].attack), Display.width >> 1, y, 17);
         GameScreen.setLeftKey("寻路", 16751929, 0);
         GameScreen.setRightKey("返回", 16751929, 0);
      } else {
         y += 30;
         canvas.drawString("接受任务" + this.quests[idx].title, Display.width >> 1, y, 17);
         canvas.drawImageAligned(this.game.canvas.spriteSheet.getEntry(8), 4, Display.height - 4, 36);
         GameScreen.drawHighlight(Display.height - 40, true);
      }

      int key = GameView.lastAction;
      // Touching the highlighted row acts as confirm (5), and touching another row only selects
      // it; the range includes the destination row at entryCount.
      if(key < 34832 + this.quests[idx].entryCount + 1 && key >= 34832) {
         i = key - 34832;
         if(i == this.selectedRow) {
            GameView.lastAction = 5;
         } else {
            this.selectedRow = (short)i;
         }
      }

      switch(GameView.lastAction) {
      // Back continues the running script; with no script running, it closes the view and clears
      // currentText.
      case 4:
         if(this.running) {
            this.advanceScript();
         } else {
            this.game.resetScene();
            this.currentText = null;
         }
         break;
      case 5:
      case 12:
      case 23:
         // Confirm requests a path to the selected row; if there is nothing to go to, it behaves
         // like back.
         if(!this.requestPathTo(this.currentQuestId, this.selectedRow, false)) {
            if(this.running) {
               this.advanceScript();
            } else {
               this.game.resetScene();
               this.currentText = null;
            }
         }
         break;
      case 9:
      case 19:
         this.selectedRow = (short)GameView.prevIndex(this.selectedRow, this.quests[idx].entryCount + 1, false);
         break;
      case 15:
      case 20:
         this.selectedRow = (short)GameView.nextIndex(this.selectedRow, this.quests[idx].entryCount + 1, false);
         break;
      // 50331809 sends the path request with useNow true, 67109025 closes, and 84934967 closes on
      // dialog result 0 and otherwise shows dialog 161.
      case 50331809:
         this.requestPathTo(this.currentQuestId, this.selectedRow, true);
         this.game.resetScene();
         break;
      case 67109025:
         this.game.resetScene();
         break;
      case 84934967:
         switch(this.game.canvas.dialogResult) {
         case 0:
            this.game.resetScene();
            return;
         default:
            this.game.canvas.dialogs.showDialog(161, null, 1, 1);
         }
      }

   }

   public void readActiveQuests(ResourceReader reader, DataInputStream stream) throws IOException {
      // The count is read before the slots are cleared; entries past the tenth are left unread in
      // the stream, while activeCount keeps the full count.
      this.activeCount = stream.readByte();

      int i;
      for(i = 0; i < 10; ++i) {
         if(this.activeQuests[i] != null) {
            this.activeQuests[i].clearArrays();
            this.activeQuests[i] = null;
         }
      }

      i = 0;

      for(int read = 0; read < this.activeCount && i < 10; ++read) {
         this.activeQuests[i] = new MissionData();
         this.activeQuests[i].loadFrom(reader, stream);
         ++i;
      }

   }

   public void loadNameText(DataInputStream stream) throws IOException {
      if(this.nameText != null) {
         this.nameText.close();
      }

      this.nameText = new TextLines(stream);
   }

   public void resetScript() {
      // Clears all interpreter state, including pending branches and return points, so the next
      // runSegment starts from nothing; it also resets the scene.
      this.branchTaken = false;
      this.questPending = false;
      this.questTarget = 0;
      this.savedPos = 0;
      this.inSubScript = false;
      this.savedEnd = 0;
      this.segEnd = 0;
      this.segStart = 0;
      this.scriptPos = 0;
      this.game.resetScene();
      this.running = false;
   }

   public void runSegment(int index) {
      // The portrait choice from an earlier script is dropped.
      this.menuQuest = -1;
      this.running = true;
      // Example: segStarts 0, 5 and 9 with scriptCount 12 make segment 1 run positions 5 to 8 and
      // segment 2 positions 9 to 11.
      this.segStart = this.segStarts[index];
      this.scriptPos = this.segStart;
      if(index == this.segCount - 1) {
         this.segEnd = this.scriptCount;
      } else {
         this.segEnd = this.segStarts[index + 1];
      }

      this.runScript(this.scriptPos);
   }

   public void handleQuestList(CanvasPainter canvas) {
      this.drawQuestMenu(canvas);
      int key = GameView.lastAction;
      // Touch items 34832 + slot come from drawQuestMenu; a tap on the current row confirms, and a
      // tap on any other row selects it.
      if(key < this.activeCount + 34832 && key >= 34832) {
         int slot = key - 34832;
         if(slot == this.game.questIndex) {
            GameView.lastAction = 5;
         } else {
            this.game.questIndex = slot;
         }
      }

      switch(GameView.lastAction) {
      // Back closes the list; if a refresh was pending, it is consumed and mode 77 is requested.
      case 4:
         this.game.canvas.backpackScreen.cancel();
         if(this.game.canvas.backpackScreen.pendingRefresh) {
            this.game.canvas.backpackScreen.pendingRefresh = false;
            this.game.canvas.backpackScreen.setPendingMode(77);
         }
         break;
      case 5:
      case 12:
      case 23:
         // Confirm with at least one quest stores the choice in selectedActive and opens the
         // options menu through farmScreen mode 20.
         if(this.activeCount > 0) {
            this.selectedActive = this.game.questIndex;
            this.game.canvas.farmScreen.setPendingMode(20);
         }
         break;
      case 9:
      case 19:
         this.game.questIndex = GameView.prevIndex(this.game.questIndex, this.activeCount, true);
         break;
      case 15:
      case 20:
         this.game.questIndex = GameView.nextIndex(this.game.questIndex, this.activeCount, true);
      }

   }

   public void readRewardUpdate(ResourceReader reader, DataInputStream stream) throws IOException {
      // Layout: a reward row count and the rows, a state list like readQuestList's, then the map
      // id and flag of one active quest.
      byte rewardCount = stream.readByte();
      this.game.canvas.backpackScreen.rewardTable.allocate(rewardCount);
      this.game.canvas.backpackScreen.rewardTable.readRows(reader, stream);
      byte stateCount = stream.readByte();

      for(int i = 0; i < stateCount; ++i) {
         byte state = stream.readByte();
         int idx = this.findQuestIndex(stream.readUnsignedByte());
         // Unknown ids give -1 and are skipped.
         if(idx < this.quests.length && idx >= 0) {
            this.quests[idx].state = state;
         }
      }

      short mapId = stream.readShort();
      byte flag = stream.readByte();

      // Only the first matching active slot gets state 20, the value leaveQuestDialog also uses.
      for(int i = 0; i < this.activeQuests.length; ++i) {
         if(this.activeQuests[i] != null && this.activeQuests[i].mapId == mapId && this.activeQuests[i].flag == flag) {
            this.activeQuests[i].state = 20;
            break;
         }
      }

   }

   /**
    * lineCounts is filled with readFully, which waits until the whole array is filled.
    */
   public void loadScenes(DataInputStream stream) throws IOException {
      // Layout: a byte, two shorts (scene count, speaker table length), one offset short per
      // scene, one line-count byte per scene, then one speaker byte per line.
      this.charCount = stream.readByte();
      this.sceneCount = stream.readShort();
      this.sceneDataLen = stream.readShort();
      this.speakers = null;
      this.sceneOffsets = null;
      this.lineCounts = null;
      this.speakers = new byte[this.sceneDataLen];
      this.sceneOffsets = new short[this.sceneCount];
      this.lineCounts = new byte[this.sceneCount];

      int i;
      for(i = 0; i < this.sceneCount; ++i) {
         this.sceneOffsets[i] = stream.readShort();
      }

      stream.readFully(this.lineCounts);

      for(i = 0; i < this.sceneDataLen; ++i) {
         this.speakers[i] = stream.readByte();
      }

   }

   public void jumpToLabel(int id) {
      // Scans the current segment for a command 22 whose first parameter equals id and continues
      // the script from it; labels themselves only advance.
      for(int q = this.segStart; q < this.segEnd; ++q) {
         short command = this.scriptData[this.scriptOffsets[q]];
         short label = this.scriptData[this.scriptOffsets[q] + 1];
         if(command == 22 && label == id) {
            this.scriptPos = q;
            this.runScript(this.scriptPos);
         }
      }

   }

   public void drawQuestOptions(CanvasPainter canvas) {
      // showMenu result: -2 or 0 closes the menu, 1 shows the description in the wide text view,
      // and 2 opens dialog 83 with the quest title.
      switch(this.game.canvas.farmScreen.showMenu(canvas, "返回查看放弃", 2, 3, 0x210L, Display.width >> 1, Display.height >> 1)) {
      case -2:
      case 0:
         this.game.canvas.farmScreen.cancel();
         break;
      case 1:
         this.showText(this.activeQuests[this.selectedActive].description, true);
         this.game.canvas.backpackScreen.setPendingMode(30);
         break;
      case 2:
         this.game.canvas.dialogs.showDialog(83, this.activeQuests[this.selectedActive].title, 1, 1);
      }

      switch(GameView.lastAction) {
      // Action 50331731 sets state 0 on matching quests of the current map and sends 16870 with
      // the quest's map id and flag; the active slot itself is not changed here.
      case 50331731:
         this.resetQuestStatus(this.activeQuests[this.selectedActive].mapId, this.activeQuests[this.selectedActive].flag);
         GameScreen client = this.game.canvas;
         short mapId = this.activeQuests[this.selectedActive].mapId;
         byte flag = this.activeQuests[this.selectedActive].flag;
         PacketChunk packet = new PacketChunk(16870);
         packet.writeShort(mapId);
         packet.writeByte(flag);
         client.sendPacket(packet, 1048732, 65693);
         break;
      case 50331732:
      // The other closing actions reset selectedActive to the first slot.
      case 50397341:
         this.selectedActive = 0;
         this.game.canvas.farmScreen.cancel();
         break;
      case 84934812:
         this.selectedActive = 0;
         this.game.canvas.farmScreen.cancel();
      }

   }

   public void runScript(int index) {
      // The command word and its parameters are found through scriptOffsets; params is a copy, and
      // it is null for commands without parameters.
      short command = this.scriptData[this.scriptOffsets[index]];
      byte paramCount = this.paramCounts[index];
      short[] params;
      if(paramCount > 0) {
         params = new short[paramCount];
         System.arraycopy(this.scriptData, this.scriptOffsets[index] + 1, params, 0, paramCount);
      } else {
         params = null;
      }

      // Cases that return wait for outside input or hand off control; cases that break run the
      // next command at once through advanceScript below.
      switch(command) {
      case 0:
      case 4:
      case 6:
      case 9:
      case 10:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 23:
      case 25:
      case 27:
      case 29:
      case 33:
      case 34:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 47:
      case 49:
      case 50:
      case 51:
      case 52:
      case 54:
      case 55:
      case 57:
      case 62:
         // These commands do nothing here and return without advancing, so the script stays on
         // them until another caller invokes advanceScript.
         return;
      case 1: {
         this.startTalk(params[0]);
         return;
      }
      case 2: {
         return;
      }
      case 3:
         // Calls changeMap with p0 and places the player at p1, p2 made relative to the camera
         // origin; returns without advancing.
         this.game.changeMap(0, params[0]);
         this.game.player.x = (short)(params[1] - this.game.camera.originX);
         this.game.player.y = (short)(params[2] - this.game.camera.originY);
         return;
      case 7:
         // Parameters are scaled by 16, so 3 and 5 become 48 and 80.
         this.game.camera.centerOn(params[0] << 4, params[1] << 4);
         return;
      case 8:
         // Offsets by a thirty-second of the screen size; for 240 by 320 that is 7 and 10.
         this.game.camera.setView(params[0] - (Display.width >> 5), params[1] - (Display.height >> 5));
         break;
      case 12:
         if(paramCount == 2) {
            // resetScript clears inSubScript before the new segment runs, so a nested call made by
            // that segment can still mark itself as a sub-script.
            this.resetScript();
            this.runSegment(params[0]);
            return;
         }

         // Call with return: the return point is one past this command, or one past the branch
         // table when a command-44 branch is pending.
         this.inSubScript = true;
         this.savedEnd = this.segEnd;
         if(this.questPending) {
            this.savedPos = this.questTarget + 1;
         } else {
            this.savedPos = this.scriptPos + 1;
         }

         this.runSegment(params[0]);
         return;
      case 13: {
         short varIndex = params[0];
         byte value = this.variables[varIndex];
         short operand = params[2];
         boolean holds;
         // Operator p1: 0 is greater than, 1 equal, 2 less than, and any other value always holds.
         // Example: variables[3] = 5, operator 0 and operand 2 hold.
         switch(params[1]) {
         case 0:
            holds = value > operand;
            break;
         case 1:
            holds = value == operand;
            break;
         case 2:
            holds = value < operand;
            break;
         default:
            holds = true;
         }

         // If/else pattern: 13 cond, A, 14, B runs A when the condition holds (14 then skips B),
         // and B otherwise (13 skips A).
         if(holds) {
            this.branchTaken = true;
         } else {
            ++this.scriptPos;
         }

         this.advanceScript();
         return;
      }
      case 14:
         // Skips the command after this one when the preceding 13 took its first branch; the flag
         // is single, so conditions do not nest.
         if(this.branchTaken) {
            this.branchTaken = false;
            ++this.scriptPos;
         }

         this.advanceScript();
         return;
      case 22:
         this.advanceScript();
         return;
      case 24: {
         byte[] vars = this.variables;
         short varIndex = params[0];
         byte value = vars[varIndex];
         vars[varIndex] = (byte)(params[1] + value);
         break;
      }
      case 28:
         this.resetScript();
         return;
      case 32:
         this.game.canvas.backpackScreen.appendLabel(params[0], params[1], params[2]);
         break;
      case 35:
         this.game.canvas.backpackScreen.useItem(params[0], params[1]);
         // Item use below 5 continues at once; higher values wait.
         if(params[0] < 5) {
            break;
         }

         return;
      case 44: {
         // Switch table: the next params[1] commands are branches, and the variable picks one,
         // counting from 0. Example at position 10 with params[1] 3 and value 1: questTarget is
         // 13, position 12 runs, then advanceScript resumes at 14. A value of 3 or more goes
         // straight to 14.
         int value = this.variables[params[0]];
         this.questTarget = this.scriptPos + params[1];
         if(value < params[1]) {
            int base = this.scriptPos;
            ++value;
            this.scriptPos = value + base;
            this.questPending = true;
            this.runScript(this.scriptPos);
            return;
         }

         this.scriptPos = this.questTarget;
         break;
      }
      case 45:
         this.questTarget = 0;
         this.questPending = false;
         break;
      case 46:
         this.menuQuest = params[0];
         break;
      case 48:
         this.game.setPhase(params[0]);
         break;
      case 53:
         this.game.canvas.backpackScreen.setPendingMode(40);
         return;
      case 56:
         this.selectQuest(params[0]);
         return;
      case 58: {
         byte state;
         // p2 equal to the current map looks up the map's quest by flag p0; otherwise the active
         // quest keyed by map p2 and flag p0 is used. Missing quests give -1.
         if(params[2] == this.game.mapId) {
            int idx = this.findQuestIndex(params[0]);
            if(idx >= 0) {
               state = this.quests[idx].state;
            } else {
               state = -1;
            }
         } else {
            int idx = this.findActiveIndex(params[2], params[0]);
            if(idx >= 0) {
               state = this.activeQuests[idx].state;
            } else {
               state = -1;
            }
         }

         // With p3 of 1 or 2, the next command runs only when state is greater (1) or less (2)
         // than p1; other non-zero p3 values return without advancing.
         if(paramCount > 3 && params[3] != 0) {
            switch(params[3]) {
            case 1:
               if(state > params[1]) {
                  this.advanceScript();
                  return;
               }

               ++this.scriptPos;
               this.advanceScript();
               return;
            case 2:
               if(state < params[1]) {
                  this.advanceScript();
                  return;
               }

               ++this.scriptPos;
               this.advanceScript();
            }

            return;
         }

         // Without p3, the next command runs only when state equals p1.
         if(state != params[1]) {
            ++this.scriptPos;
         }
         break;
      }
      case 59:
         // p0 of 0 resets the backpack screen and continues, and 1 opens mode 40 and waits; other
         // values wait without changing anything.
         if(params[0] == 0) {
            this.game.canvas.backpackScreen.reset();
            this.advanceScript();
         }

         if(params[0] == 1) {
            this.game.canvas.backpackScreen.setPendingMode(40);
         }

         return;
      case 60:
         // Stores p1 truncated to a byte.
         this.variables[params[0]] = (byte)params[1];
         break;
      case 61:
         // The next command runs only when the player's reserved field equals p0.
         if(this.game.player.reserved != params[0]) {
            ++this.scriptPos;
         }
         break;
      case 63:
         this.resetScript();
         return;
      case 64: {
         // Sends the finish packet; the script waits.
         this.finishQuest(params[0], params[1]);
         return;
      }
      default:
         break;
      }

      this.advanceScript();
   }

   public void drawQuestMenu(CanvasPainter canvas) {
      // One 20-pixel row per quest plus 20 pixels of padding, and one more row for the empty
      // message; 3 quests give 80.
      int height = this.activeCount * 20 + 20;
      if(this.activeCount == 0) {
         height += 20;
      }

      // The shift binds after the subtraction, so this centres the frame: a 320-pixel screen and
      // height 80 give 120.
      int y0 = Display.height - height >> 1;
      this.game.canvas.drawFrame(canvas, 0, y0, Display.width, height);
      int y = y0 + 10;
      if(this.activeCount == 0) {
         canvas.setColor(16777096);
         canvas.drawString("无任务", Display.width >> 1, y, 17);
      } else {
         // All ten slots are walked, but only filled ones draw, take a row and register touch item
         // 34832 + slot.
         for(int i = 0; i < 10; ++i) {
            canvas.setColor(16777096);
            if(i == this.game.questIndex && this.activeCount > 0) {
               canvas.setColor(2827317);
               canvas.fillRect(10, y, Display.width - 20, 20);
               canvas.setColor(16777096);
               canvas.setColor(15893260);
            }

            if(this.activeQuests[i] != null) {
               // State 2 adds a completion mark; the mode value appears in parentheses.
               if(this.activeQuests[i].state == 2) {
                  canvas.drawString(this.activeQuests[i].title + "(" + this.activeQuests[i].mode + ")(完成)", Display.width >> 1, y, 17);
               } else {
                  canvas.drawString(this.activeQuests[i].title + "(" + this.activeQuests[i].mode + ")", Display.width >> 1, y, 17);
               }

               Scene.current.setItem(34832 + i, 0, y, Display.width, 20);
               y += 20;
            }
         }
      }

      GameScreen.setLeftKey("菜单", 16751929, 0);
      GameScreen.setRightKey("返回", 16751929, 0);
   }

   public int findQuestIndex(int questId) {
      // Matches the flag field and the first match wins; with no list loaded it returns -1.
      if(this.quests != null) {
         for(int i = 0; i < this.quests.length; ++i) {
            if(this.quests[i].flag == questId) {
               return i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   public void drawQuestDetail(CanvasPainter canvas) {
      int y = this.drawNameBox(this.activeQuests[this.selectedActive].title, canvas);
      // The destination row exists only when defense is positive; rowCount bounds both selection
      // and touch handling.
      int rowCount = this.activeQuests[this.selectedActive].entryCount;
      if(this.activeQuests[this.selectedActive].defense > 0) {
         ++rowCount;
      }

      canvas.setColor(16777096);
      canvas.drawString("任务信息", Display.width >> 1, y, 17);
      y += 40;
      byte entryCount = this.activeQuests[this.selectedActive].entryCount;
      int i = 0;
      int rowIndex = 0;

      while(i < this.activeQuests[this.selectedActive].entryCount) {
         if(rowIndex == this.selectedRow) {
            canvas.setColor(2827317);
            canvas.fillRect(10, y, Display.width - 20, 20);
            canvas.setColor(15893260);
         } else {
            canvas.setColor(16777096);
         }

         short valueB = this.activeQuests[this.selectedActive].entryValueA[i];
         short valueC = this.activeQuests[this.selectedActive].entryCounters[i];
         Scene.current.setItem(34832 + i, 0, y, Display.width, 20);
         switch(this.activeQuests[this.selectedActive].entryTypes[i]) {
         case 1:
         case 6:
            // Besides the progress, each row shows the entry's own C and D values through
            // formatRange.
            canvas.drawString(this.activeQuests[this.selectedActive].entryNames[i] + "X" + valueC + "/" + valueB + this.game.formatRange(this.activeQuests[this.selectedActive].entryValueC[i], this.activeQuests[this.selectedActive].entryValueD[i]), Display.width >> 1, y, 17);
            y += 20;
            break;
         case 2:
            canvas.drawString(this.activeQuests[this.selectedActive].entryNames[i] + "X" + valueC + "/" + valueB + this.game.formatRange(this.activeQuests[this.selectedActive].entryValueC[i], this.activeQuests[this.selectedActive].entryValueD[i]), Display.width >> 1, y, 17);
            y += 20;
            break;
         case 8:
            canvas.drawString("使用相关功能", Display.width >> 1, y, 17);
            y += 20;
            break;
         case 9:
            canvas.drawString("捕捉宠物", Display.width >> 1, y, 17);
            y += 20;
            break;
         default:
            break;
         }

         ++i;
         ++rowIndex;
      }

      if(this.activeQuests[this.selectedActive].defense > 0) {
         if(rowIndex != this.selectedRow && this.activeQuests[this.selectedActive].entryCount != 0) {
            canvas.setColor(16777096);
         } else {
            canvas.setColor(2827317);
            canvas.fillRect(10, y, Display.width - 20, 20);
            canvas.setColor(15893260);
         }

         canvas.drawString("完成人 " + this.game.formatRange(this.activeQuests[this.selectedActive].hp, this.activeQuests[this.selectedActive].attack), Display.width >> 1, y, 17);
         Scene.current.setItem(34832 + this.activeQuests[this.selectedActive].entryCount, 0, y, Display.width, 20);
      }

      short defense;
      short hp;
      short attack;
      // The destination is taken from the row highlighted before this frame's input; a tap on
      // another row only moves the highlight, so confirm always uses the row already shown as
      // selected.
      if(this.selectedRow >= entryCount) {
         defense = this.activeQuests[this.selectedActive].defense;
         hp = this.activeQuests[this.selectedActive].hp;
         attack = this.activeQuests[this.selectedActive].attack;
      } else {
         defense = this.activeQuests[this.selectedActive].entryValueB[this.selectedRow];
         hp = this.activeQuests[this.selectedActive].entryValueC[this.selectedRow];
         attack = this.activeQuests[this.selectedActive].entryValueD[this.selectedRow];
      }

      int key = GameView.lastAction;
      if(key < 34832 + rowCount && key >= 34832) {
         int row = key - 34832;
         if(row == this.selectedRow) {
            GameView.lastAction = 5;
         } else {
            this.selectedRow = (short)row;
         }
      }

      switch(GameView.lastAction) {
      case 4:
         // Back returns to pending mode 21.
         this.game.canvas.backpackScreen.setPendingMode(21);
         break;
      case 5:
      case 12:
      case 23:
         // Confirm sends only when a destination exists; 50331809 sends with the immediate flag
         // and closes.
         if(defense != 0) {
            this.game.canvas.sendPacket(this.game.buildItemPacket(defense, hp, attack, false), 1048887, 161);
         }
         break;
      case 9:
      case 19:
         this.selectedRow = (short)GameView.prevIndex(this.selectedRow, rowCount, false);
         break;
      case 15:
      case 20:
         this.selectedRow = (short)GameView.nextIndex(this.selectedRow, rowCount, false);
         break;
      case 50331809:
         this.game.canvas.send(this.game.buildItemPacket(defense, hp, attack, true), true);
         this.game.resetScene();
         break;
      case 67109025:
         this.game.resetScene();
         break;
      case 84934967:
         this.game.resetScene();
      }

      GameScreen.setLeftKey("寻路", 16751929, 0);
      GameScreen.setRightKey("返回", 16751929, 0);
   }
}
