package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Scrollable panel of rows, parts and child items read from a binary stream; it lays them out,
 * paints them clipped to the inner area, keeps hit slots for touch, and moves focus by key.
 */
public final class Widget {
   private int scrollDelta = 0;
   public int scrollOffset;
   private short widthSpec;
   private short heightSpec;
   private short layoutFlags;
   private byte backgroundMode;
   private int backgroundImage;
   private int pageStep;
   public int stepSize;
   public int prefWidth;
   public int prefHeight;
   public int innerWidth;
   public int innerHeight;
   public int contentHeight;
   public String hintText = "";
   public String tipText = "";
   public String detailText = "";
   private int flagBits = 0;
   protected WidgetHost listener;
   public byte scrollMode;
   private int originX;
   public int originY;
   public int bottomGap;
   public byte horizontalAlign;
   public byte style;
   public int contentWidth;
   private int[] slotIds;
   private short[] slotX;
   private short[] slotY;
   private short[] slotW;
   private short[] slotH;
   private short[] slotOrder;
   private short slotCount;
   private int slotCapacity;
   public String caption;
   public String selectLabel;
   public boolean visible;
   public Element firstRow;
   public int rowCount;
   public boolean needsLayout;
   public Scene owner;
   private Widget2 firstFocusable;
   private Widget2 lastFocusable;
   public Widget2 focusedItem;
   public byte actionCode;
   public Widget2 pendingItem;
   public static int dragOrigin = -1;
   public static int dragRange = 0;
   public static TextInput lastBox = null;
   public boolean interactive;
   /** Set by a payment page whose request is to be sent on its next frame. */
   public boolean waitingResult;
   protected TextLines texts;
   protected String label;

   public Widget(Scene owner, WidgetHost listener) {
      this.caption = "";
      this.selectLabel = "选择";
      this.slotCapacity = 128;
      this.focusedItem = null;
      this.rowCount = 0;
      this.owner = owner;
      this.visible = false;
      this.listener = listener;
      this.actionCode = 0;
      this.interactive = true;
      this.allocate(128);
   }

   /**
    * Returns the index-th field of width bits, e.g. value 0x4321, index 2, bits 4, mask 15 gives
    * 3.
    */
   protected static int extractField(long value, int index, int bits, int mask) {
      return (int)(value >>> bits * index & (long)mask);
   }

   /**
    * Axis 0 sums fields 2 and 3, any other axis sums fields 0 and 1; with 4-bit fields 0x4321
    * gives 7 for axis 0 and 3 for axis 1.
    */
   protected static int extractPair(long value, int axis, int bits, int mask) {
      return axis == 0?(int)((value >>> bits * 2 & (long)mask) + (value >>> bits * 3 & (long)mask)):(int)((value >>> bits * 0 & (long)mask) + (value >>> bits * 1 & (long)mask));
   }

   /**
    * Acts only when the owner's key state is 2, no key action is pending, the touch lies outside
    * the drag band and the owner is active; only item slots are handled.
    */
   private boolean handleClick(int x, int y) {
      if(this.owner.pressedArea != 2) {
         return false;
      } else if(GameView.lastAction != 268435455) {
         return false;
      } else if(dragRange > 0 && y >= dragOrigin && y <= dragOrigin + dragRange) {
         return false;
      } else if(!this.owner.isActive()) {
         return false;
      } else {
         int slot = this.findSlotAt(x, y);
         if(slot < 0) {
            return false;
         } else {
            int slotId = this.slotIds[slot];
            // item slots are encoded as 0xC000000 + (row << 16) + (part << 8) + child
            if((0xf000000 & slotId) == 201326592) {
               Widget2 item = this.rowAt(slotId >> 16 & 255).parts[slotId >> 8 & 255].children[slotId >> 0 & 255];
               // The first tap on an item moves focus to it; a tap on the focused item, or on one
               // with alignX 2, deactivates it and sends state 1.
               if(item.alignX != 2 && item != this.focusedItem) {
                  this.setFocus(item);
               } else {
                  item.deactivate();
                  item.onStateChange((byte)1);
               }

               item.onShow();
               return true;
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Returns the slot already holding id after updating its bounds, else the first free slot, -2
    * when no free slot is left, or -1 when the order list is full.
    */
   public int allocSlot(int id, int x, int y, int width, int height) {
      int slot;
      // The counter is cast to short, so a capacity above 32767 would wrap it negative.
      for(slot = 0; slot < this.slotCapacity; slot = (short)(slot + 1)) {
         if(this.slotIds[slot] == id) {
            this.slotX[slot] = (short)x;
            this.slotY[slot] = (short)y;
            this.slotW[slot] = (short)width;
            this.slotH[slot] = (short)height;
            return slot;
         }
      }

      // slotOrder is twice the capacity, so this bound is reached only if slotCount outgrows the
      // number of slots.
      if(this.slotCount < this.slotCapacity * 2) {
         for(slot = 0; slot < this.slotCapacity; slot = (short)(slot + 1)) {
            // 268435455 marks a free slot
            if(this.slotIds[slot] == 268435455) {
               this.slotIds[slot] = id;
               this.slotX[slot] = (short)x;
               this.slotY[slot] = (short)y;
               this.slotW[slot] = (short)width;
               this.slotH[slot] = (short)height;
               // slotOrder records allocation order, and findSlotAt scans it backwards so the slot
               // added last wins a hit test.
               this.slotOrder[this.slotCount] = (short)slot;
               ++this.slotCount;
               return slot;
            }
         }

         slot = -2;
      } else {
         slot = -1;
      }

      return slot;
   }

   /**
    * Bits 12-14 pick the rule and the low bits the amount: 0x0064 gives 100, 0x1064 gives -100,
    * and 0x6105 gives decodeOffset 16 * 5 / 10 = 8; an unknown rule yields -32768.
    */
   protected int decodeSize(short spec) {
      int result = -32768;
      switch(spec & 0x7000) {
      case 0:
         result = spec & 4095;
         break;
      case 4096:
         result = -(spec & 4095);
         break;
      case 16384:
         result = this.decodeOffset(spec) + (spec & 255);
         break;
      case 20480:
         result = this.decodeOffset(spec) - (spec & 255);
         break;
      case 24576:
         result = this.decodeOffset(spec) * (spec & 255) / 10;
         break;
      case 28672:
         result = this.decodeOffset(spec) * (spec & 255) / 100;
      }

      return result;
   }

   /**
    * Walks the linked rows; an index past the end stops at the last row, and an empty widget
    * returns firstRow as it stands.
    */
   public Element rowAt(int index) {
      Element row = this.firstRow;

      for(int i = 0; i < this.rowCount && i < index; ++i) {
         row = row.next;
      }

      return row;
   }

   /**
    * Four size passes run in order so that rows can use values fixed in earlier passes; positions
    * are set only after all sizes are known.
    */
   public void relayout() {
      this.computeSize(0);
      this.computeSize(1);
      this.computeSize(2);
      this.computeSize(3);
      this.layoutRows();
      this.needsLayout = false;
   }

   /**
    * Scroll modes 2 and 3 page by pageStep and mode 4 steps by pageStep times stepSize;
    * scrollOffset is zero or negative and is never raised above 0.
    */
   public void handleKey(int key, int pendingKey) {
      if(this.scrollMode != 0) {
         switch(this.scrollMode) {
         case 2:
            switch(key) {
            case 5:
            case 12:
            case 23:
               // Content below the view still remains, so scroll down and report state 14; at the
               // end report 13 instead.
               if(this.scrollOffset + this.contentHeight > this.innerHeight) {
                  this.scrollOffset -= this.pageStep;
                  this.setItemState((Widget2)null, (byte)14);
               } else {
                  this.setItemState((Widget2)null, (byte)13);
               }
            default:
               break;
            }
            break;
         case 3:
            switch(key) {
            case 11:
            case 21:
               this.scrollOffset += this.pageStep;
               if(this.scrollOffset >= 0) {
                  this.scrollOffset = 0;
               }

               this.setItemState((Widget2)null, (byte)14);
               break;
            case 13:
            case 22:
               if(this.scrollOffset + this.contentHeight > this.innerHeight) {
                  this.scrollOffset -= this.pageStep;
                  this.setItemState((Widget2)null, (byte)14);
               } else {
                  this.setItemState((Widget2)null, (byte)13);
               }
            default:
               break;
            }
            break;
         case 4:
            // With no pending key the step is pageStep * 5, e.g. 10 * 5 = 50 pixels; with one,
            // that key is used and the step is pageStep * stepSize.
            int step = this.pageStep * this.stepSize;
            if(pendingKey == 268435455) {
               step = this.pageStep * 5;
            } else {
               key = pendingKey;
            }

            switch(key) {
            case 9:
            case 19:
               this.scrollOffset += step;
               if(this.scrollOffset >= 0) {
                  this.scrollOffset = 0;
               }

               this.setItemState((Widget2)null, (byte)14);
               break;
            case 15:
            case 20:
               if(this.scrollOffset + this.contentHeight > this.innerHeight) {
                  this.scrollOffset -= step;
                  this.setItemState((Widget2)null, (byte)14);
               } else {
                  this.setItemState((Widget2)null, (byte)13);
               }
            default:
               break;
            }
         }

      }
   }

   /**
    * Each field index is sent to the listener at most once until flagBits is reset in
    * paintContents.
    */
   public void setTooltipAt(int index, String text) {
      if(!GameView.hasBit(this.flagBits, 1 << index)) {
         this.flagBits |= 1 << index;
         this.listener.onFieldChanged(this, index, text);
      }

   }

   public void showCommand(BinArchive archive, int index) {
      this.showPage(archive, index, "");
   }

   /**
    * Any failure to read the entry is swallowed, leaving the widget with whatever was read before
    * it.
    */
   public void showPage(BinArchive archive, int index, String label) {
      try {
         this.label = label;
         this.read(archive.openEntry(index));
         archive.complete();
      } catch (Exception ex) {
         ;
      }

   }

   /**
    * The pending action counts only while the owner has the focus; otherwise the 268435455 marker is
    * passed as no key.
    */
   public void paint(CanvasPainter canvas) {
      this.paintContents(canvas, GameView.lastAction, this.owner.focused?GameView.pendingAction:268435455);
   }

   /**
    * Order matters: background, layout, scroll clamp, slot reset, items, overlays, then input, so
    * hit slots always match the frame just drawn.
    */
   public void paintContents(CanvasPainter canvas, int key, int pendingKey) {
      // Reset every frame so lastBox refers only to a text input that is still active in this
      // frame.
      lastBox = null;
      if(this.backgroundMode == 0) {
         if(this.backgroundImage != -1) {
            canvas.setColor(this.backgroundImage);
            canvas.fillRect(this.originX, this.originY, this.prefWidth, this.prefHeight);
         }
      } else {
         this.listener.drawBackground(canvas, this.backgroundMode, this.originX, this.originY, this.prefWidth, this.prefHeight);
      }

      this.clearState();
      if(this.needsLayout) {
         this.relayout();
         // After relayout, scroll so the active items stay visible: bottom if the last focusable
         // is active, top if the first is, otherwise just enough to show the active range.
         if(this.isScrollable() && this.focusedItem != null) {
            if(this.lastFocusable != null && this.lastFocusable.mode >= 2) {
               this.scrollOffset = this.innerHeight - this.contentHeight;
            } else {
               if(this.firstFocusable != null && this.firstFocusable.mode >= 2) {
                  this.scrollOffset = 0;
               } else {
                  // keep the selected items inside the visible area
                  int viewTop = extractField((long)this.layoutFlags, 0, 4, 15);
                  Element selRow = this.firstRow;
                  int minTop = Integer.MAX_VALUE;
                  int selRowIndex = 0;
                  int maxBottom = Integer.MIN_VALUE;

                  while(selRowIndex < this.rowCount) {
                     int selPartIndex = 0;

                     while(selPartIndex < selRow.parts.length) {
                        AttributeNode selPart = selRow.parts[selPartIndex];
                        int selChildIndex = 0;

                        while(selChildIndex < selPart.children.length) {
                           Widget2 selItem = selPart.children[selChildIndex];
                           if(selItem.readValue(97) == 0 && selItem.mode >= 2) {
                              minTop = Math.min(selItem.marginY, minTop);
                              maxBottom = Math.max(selItem.height + selItem.marginY, maxBottom);
                           }

                           ++selChildIndex;
                        }

                        ++selPartIndex;
                     }

                     ++selRowIndex;
                     selRow = selRow.next;
                  }

                  int top = this.scrollOffset + minTop;
                  int bottom = this.scrollOffset + maxBottom;
                  int limit = viewTop + this.innerHeight;
                  // Below the view scroll up by the overflow, e.g. bottom 260 and limit 200 moves
                  // 60; above it scroll down, but never past 0.
                  if(bottom >= limit) {
                     this.scrollOffset -= bottom - limit;
                  } else if(top < 0) {
                     this.scrollOffset -= top;
                     if(this.scrollOffset > 0) {
                        this.scrollOffset = 0;
                     }
                  }
               }
            }
         }
      }

      if(!this.isScrollable()) {
         this.scrollOffset = 0;
      } else if(this.scrollMode == 5) {
         this.scrollDelta += this.stepSize;
         if(this.scrollDelta < 0) {
            this.scrollOffset = 0;
         } else if(this.scrollDelta + this.innerHeight > this.contentHeight) {
            this.scrollOffset = this.innerHeight - this.contentHeight;
            if(this.scrollDelta + this.innerHeight - this.contentHeight > this.innerHeight / 2) {
               this.scrollDelta = -20;
            }
         } else {
            this.scrollOffset = -this.scrollDelta;
         }
      }

      if(this.interactive) {
         this.clearSlots();
      }

      // The low nibble of layoutFlags is the top inset and the third nibble the left inset.
      int topInset = extractField((long)this.layoutFlags, 0, 4, 15);
      int leftInset = extractField((long)this.layoutFlags, 2, 4, 15);
      int clipBottom = this.innerHeight + topInset;
      Element row = this.firstRow;

      for(int rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
         if(row.mode == 0) {
            for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
               AttributeNode part = row.parts[partIndex];

               for(int childIndex = 0; childIndex < part.children.length; ++childIndex) {
                  Widget2 item = part.children[childIndex];
                  if(item.readValue(97) == 0) {
                     int itemY = item.marginY + this.scrollOffset;
                     // Draws only items that cross the band from topInset to clipBottom, clipping
                     // off any part above the top inset.
                     if(itemY < clipBottom && item.height + itemY >= topInset) {
                        int itemX = this.originX + item.marginX;
                        canvas.translate(itemX, this.originY + itemY);
                        // The clip top is the part hidden above the inset, e.g. itemY 2 and
                        // topInset 8 give a clip from 6 with height reduced by 6.
                        canvas.clipRect(0, itemY >= topInset?0:topInset - itemY, item.width, Math.min(clipBottom - itemY, item.height) - (itemY >= topInset?0:topInset - itemY));
                        item.draw(canvas);
                        // Undoes the translate above exactly, so later items and overlays draw in
                        // widget coordinates.
                        canvas.translate(-itemX, -itemY - this.originY);
                        if(this.interactive && item.alignX != 0) {
                           // Registers only the visible part of the item as its touch area, with
                           // the same id handleClick decodes.
                           this.allocSlot(201326592 + (rowIndex << 16) + (partIndex << 8) + childIndex, itemX, this.originY + itemY + (itemY >= topInset?0:topInset - itemY), item.width, Math.min(clipBottom - itemY, item.height) - (itemY >= topInset?0:topInset - itemY));
                        }
                     }
                  }
               }
            }
         }

         row = row.next;
      }

      // Restores a full-screen clip for the listener overlays after the item clips.
      canvas.clipRect(0, 0, Display.width, Display.height);
      this.listener.paintWidgetAt(canvas, this, this.originX + leftInset, this.originY + topInset);
      this.listener.paintWidget(canvas, this);
      // Rebuilds the field bits from the three texts; bit 1 stays clear, so setTooltipAt can still
      // send index 1 this frame.
      this.flagBits = 0;
      this.flagBits |= this.hintText.length() > 0?2:0;
      this.flagBits |= this.tipText.length() > 0?4:0;
      this.flagBits |= this.detailText.length() > 0?8:0;
      this.listener.onFieldChanged(this, 1, this.hintText);
      this.listener.onFieldChanged(this, 2, this.tipText);
      this.listener.onFieldChanged(this, 3, this.detailText);
      if(this.interactive && this.focusedItem != null) {
         this.focusedItem.setGlobalLabels();
         // An item in mode 3 takes the key itself, so the widget's own key handling is skipped
         // this frame; touch is still checked.
         if(this.focusedItem.mode == 3) {
            this.focusedItem.onKey(key);
            if(this.focusedItem.kind == 10 && this.focusedItem.mode == 3) {
               lastBox = (TextInput)this.focusedItem;
            }

            this.handleClick(GameView.touchX, GameView.touchY);
            return;
         }
      }

      // Repeat movement works only after more than 5 idle frames, so a held key does not move
      // focus every frame.
      if(this.interactive && this.owner.focused && GameView.idleFrames > 5) {
         switch(GameView.pendingAction) {
         case 9:
         case 19:
            this.focusPrevious();
            break;
         case 15:
         case 20:
            this.focusNext();
            break;
         // This action code is a drag on the scroll area; the touch is converted to a position
         // inside the view.
         case 1543503872:
            this.scrollToRatio(GameView.touchY - (topInset + this.originY));
         }
      }

      if(GameView.pendingAction == 1543503872) {
         this.scrollToRatio(GameView.touchY - (topInset + this.originY));
      }

      switch(key) {
      case 4:
         this.actionCode = 16;
         break;
      case 5:
         this.actionCode = 15;
         this.pendingItem = this.focusedItem;
         break;
      case 9:
      case 19:
         if(this.interactive) {
            this.focusPrevious();
         }
         break;
      case 11:
      case 21:
         if(this.interactive && this.focusedItem != null) {
            this.focusedItem.onStateChange((byte)18);
         }
         break;
      case 12:
      case 23:
         this.actionCode = 17;
         if(this.interactive && this.focusedItem != null) {
            this.focusedItem.deactivate();
            this.focusedItem.onStateChange((byte)1);
         }
         break;
      case 13:
      case 22:
         if(this.interactive && this.focusedItem != null) {
            this.focusedItem.onStateChange((byte)19);
         }
         break;
      case 15:
      case 20:
         if(this.interactive) {
            this.focusNext();
         }
      }

      this.handleClick(GameView.touchX, GameView.touchY);
      this.handleKey(key, pendingKey);
   }

   /**
    * The old item gets onUpdate before the new one is activated; item must not be null.
    */
   public void setFocus(Widget2 item) {
      if(this.focusedItem != null) {
         this.focusedItem.onUpdate();
      }

      this.focusedItem = item;
      item.activate();
   }

   /**
    * The first item whose handleEvent returns true consumes the state, and later items never see
    * it; state 0 or less only records it.
    */
   protected void setItemState(Widget2 item, byte state) {
      this.pendingItem = item;
      this.actionCode = state;
      if(state > 0) {
         Element row = this.firstRow;

         for(int rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
            for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
               for(int childIndex = 0; childIndex < row.parts[partIndex].children.length; ++childIndex) {
                  if(row.parts[partIndex].children[childIndex].handleEvent(item, state)) {
                     return;
                  }
               }
            }

            row = row.next;
         }

      }
   }

   /**
    * Reads the header, then a byte count of rows appended to the list, then the style sheet, then
    * refreshes texts; the order must match the stream.
    */
   void read(DataInputStream stream) throws IOException {
      this.needsLayout = true;
      this.widthSpec = stream.readShort();
      this.heightSpec = stream.readShort();
      this.layoutFlags = stream.readShort();
      this.scrollMode = stream.readByte();
      this.style = stream.readByte();
      this.horizontalAlign = stream.readByte();
      this.backgroundMode = stream.readByte();
      this.backgroundImage = stream.readInt();
      // Keeps only the low 24 bits as an RGB colour; -1 means no background fill.
      if(this.backgroundImage != -1) {
         this.backgroundImage &= 16777215;
      }

      int count = stream.readUnsignedByte();
      Element row = null;

      int rowIndex;
      for(rowIndex = 0; rowIndex < count; ++rowIndex) {
         Element newRow = new Element(this, (short)-1);
         newRow.read(stream);
         // rowCount is not reset here, so a second read onto a non-empty widget leaves row null
         // and fails on the first new row.
         if(this.rowCount == 0) {
            this.firstRow = newRow;
            row = newRow;
         } else {
            row.next = newRow;
            row = newRow;
         }

         ++this.rowCount;
      }

      this.texts = new TextLines(stream);
      row = this.firstRow;

      for(rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
         for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
            for(int childIndex = 0; childIndex < row.parts[partIndex].children.length; ++childIndex) {
               row.parts[partIndex].children[childIndex].refreshTexts();
            }
         }

         row = row.next;
      }

      this.listener.onLayout(this);
   }

   public void load(DataInputStream stream, int kind) throws IOException {
      this.read(stream);
      // A payment page's form (MessageScreen.readPage): its order goes out when the page first
      // sends (CardBindScreen.drawSending).
      this.waitingResult = true;
   }

   /**
    * Only slots listed in slotOrder are searched; the bounds are inclusive on all four sides.
    */
   public int findSlotAt(int x, int y) {
      for(int order = this.slotCount - 1; order >= 0; --order) {
         short slot = this.slotOrder[order];
         if(this.slotIds[slot] != 268435455 && x >= this.slotX[slot] && y >= this.slotY[slot] && x <= this.slotX[slot] + this.slotW[slot] && y <= this.slotY[slot] + this.slotH[slot]) {
            return slot;
         }
      }

      return -1;
   }

   public Widget2 itemById(int id) {
      if(id >= 0) {
         Element row = this.firstRow;

         for(int rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
            for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
               for(int childIndex = 0; childIndex < row.parts[partIndex].children.length; ++childIndex) {
                  if(row.parts[partIndex].children[childIndex].sizeCode == id) {
                     return row.parts[partIndex].children[childIndex];
                  }
               }
            }

            row = row.next;
         }
      }

      return null;
   }

   /**
    * Positions are relative to the widget origin: insets plus row, part and item offsets; rows not
    * in mode 0 keep their height but their items are not placed.
    */
   void layoutRows() {
      int topInset = extractField((long)this.layoutFlags, 0, 4, 15);
      int leftInset = extractField((long)this.layoutFlags, 2, 4, 15);
      Element row = this.firstRow;
      int rowTop = 0;

      for(int rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
         if(row.mode == 0) {
            int rowTopPad = extractField((long)row.paddingRule, 0, 4, 15);
            int rowLeftPad = extractField((long)row.paddingRule, 2, 4, 15);
            int partLeft = 0;

            for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
               AttributeNode part = row.parts[partIndex];
               int partTopPad = extractField((long)part.flags, 0, 4, 15);
               int partLeftPad = extractField((long)part.flags, 2, 4, 15);

               for(int childIndex = 0; childIndex < part.children.length; ++childIndex) {
                  Widget2 item = part.children[childIndex];
                  int leftOffset = item.computeLeftOffset();
                  int topOffset = item.computeTopOffset();
                  // The X offset takes the value of computeTopOffset and the Y offset the value of
                  // computeLeftOffset.
                  item.marginX = leftInset + partLeft + rowLeftPad + partLeftPad + topOffset;
                  item.marginY = topInset + rowTop + rowTopPad + partTopPad + leftOffset;
               }

               partLeft += part.baseValue;
            }
         }

         rowTop += row.heightRef;
         row = row.next;
      }

   }

   /**
    * Every item goes to mode 1 and those whose alignY equals item.sizeCode go to mode; with a
    * template only the template rows are matched.
    */
   public void applyItemState(Widget2 item, byte mode) {
      Element row;
      int rowIndex;
      if(item.owner.template.index >= 0) {
         row = this.firstRow;

         for(rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
            for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
               for(int childIndex = 0; childIndex < row.parts[partIndex].children.length; ++childIndex) {
                  row.parts[partIndex].children[childIndex].mode = 1;
               }
            }

            row = row.next;
         }

         row = item.owner.template;

         for(rowIndex = 0; rowIndex < row.parts.length; ++rowIndex) {
            for(int childIndex = 0; childIndex < row.parts[rowIndex].children.length; ++childIndex) {
               row.parts[rowIndex].children[childIndex].mode = 1;
               if(row.parts[rowIndex].children[childIndex].alignY == item.sizeCode) {
                  row.parts[rowIndex].children[childIndex].mode = mode;
               }
            }
         }
      } else {
         row = this.firstRow;

         for(rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
            for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
               for(int childIndex = 0; childIndex < row.parts[partIndex].children.length; ++childIndex) {
                  row.parts[partIndex].children[childIndex].mode = 1;
                  if(row.parts[partIndex].children[childIndex].alignY == item.sizeCode) {
                     row.parts[partIndex].children[childIndex].mode = mode;
                  }
               }
            }

            row = row.next;
         }
      }

      item.mode = mode;
      this.needsLayout = true;
   }

   /**
    * Pass 0 resets sizes to -32768; fixed specs are decoded first, and sizes from content fill in
    * only while still unknown.
    */
   void computeSize(int pass) {
      int rowIndex;
      if(pass == 0) {
         this.prefWidth = -32768;
         this.prefHeight = -32768;
         this.innerWidth = -32768;
         this.innerHeight = -32768;
      }

      if(this.prefWidth < 0 && this.widthSpec != -1) {
         this.prefWidth = this.decodeSize(this.widthSpec);
         if(this.prefWidth != -32768) {
            this.innerWidth = this.prefWidth - extractPair((long)this.layoutFlags, 0, 4, 15);
         }
      }

      if(this.prefHeight < 0 && this.heightSpec != -1) {
         this.prefHeight = this.decodeSize(this.heightSpec);
         if(this.prefHeight != -32768) {
            this.innerHeight = this.prefHeight - extractPair((long)this.layoutFlags, 1, 4, 15);
         }
      }

      Element row = this.firstRow;

      int total;
      for(total = 0; total < this.rowCount; ++total) {
         row.layout(pass);
         row = row.next;
      }

      if(this.prefWidth < 0 && this.widthSpec == -1) {
         row = this.firstRow;
         int maxWidth = -32768;

         for(rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
            if(maxWidth < row.widthRef) {
               maxWidth = row.widthRef;
            }

            row = row.next;
         }

         this.innerWidth = maxWidth;
         if(this.innerWidth > 0) {
            this.prefWidth = this.innerWidth + extractPair((long)this.layoutFlags, 0, 4, 15);
         }
      }

      row = this.firstRow;
      total = 0;

      for(rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
         // One row whose height is still unknown makes the whole total unknown (-32768) for this
         // pass.
         if(row.heightRef < 0) {
            total = -32768;
            break;
         }

         total += row.heightRef;
         row = row.next;
      }

      if(this.prefHeight < 0 && this.heightSpec == -1) {
         this.innerHeight = total;
         if(this.innerHeight > 0) {
            this.prefHeight = this.innerHeight + extractPair((long)this.layoutFlags, 1, 4, 15);
         }
      }

      this.contentHeight = total;
      // Paging modes keep 40 pixels of overlap between pages; mode 4 uses 10-pixel steps.
      this.pageStep = this.innerHeight;
      switch(this.scrollMode) {
      case 2:
         this.pageStep = this.innerHeight - 40;
         break;
      case 3:
         this.pageStep = this.innerHeight - 40;
         break;
      case 4:
         this.pageStep = 10;
         this.stepSize = 1;
         break;
      case 5:
         this.scrollDelta = -10;
         this.stepSize = 1;
      }

   }

   public boolean isScrollable() {
      return this.contentHeight > this.innerHeight;
   }

   /**
    * Bits 8-11 pick the base measure: the constants 20 or 16, the cell columns, or the cell rows,
    * less bottomGap for some codes; other codes give 0.
    */
   protected int decodeOffset(int spec) {
      int result = 0;
      switch(spec & 3840) {
      case 0:
         result = 20;
         break;
      case 256:
         result = 16;
         break;
      case 512:
         result = Display.width;
         break;
      case 768:
         result = Display.height;
         break;
      case 1024:
         result = Display.height - this.bottomGap;
         break;
      case 1536:
         result = Display.height;
         break;
      case 1792:
         result = Display.width;
         break;
      case 2048:
         result = Display.height - this.bottomGap;
         break;
      case 2304:
         result = Display.width;
      }

      return result;
   }

   /**
    * Focuses the first visible item with alignX 1, then carries on from that row to find the last
    * one; with none both stay null.
    */
   public void resetSelection() {
      this.firstFocusable = null;
      this.lastFocusable = null;
      Element row = this.firstRow;

      int rowIndex;
      search:
      for(rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
         if(row.mode == 0) {
            for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
               for(int childIndex = 0; childIndex < row.parts[partIndex].children.length; ++childIndex) {
                  if(row.parts[partIndex].children[childIndex].readValue(97) == 0 && row.parts[partIndex].children[childIndex].alignX == 1) {
                     this.firstFocusable = row.parts[partIndex].children[childIndex];
                     this.lastFocusable = row.parts[partIndex].children[childIndex];
                     this.setFocus(row.parts[partIndex].children[childIndex]);
                     break search;
                  }
               }
            }
         }

         row = row.next;
      }

      // Starts again at the row where the first item was found, so that item may be counted again
      // as last.
      while(rowIndex < this.rowCount) {
         if(row.mode == 0) {
            for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
               for(int childIndex = 0; childIndex < row.parts[partIndex].children.length; ++childIndex) {
                  if(row.parts[partIndex].children[childIndex].readValue(97) == 0 && row.parts[partIndex].children[childIndex].alignX == 1) {
                     this.lastFocusable = row.parts[partIndex].children[childIndex];
                  }
               }
            }
         }

         row = row.next;
         ++rowIndex;
      }

   }

   void scrollToRatio(int y) {
      if(this.scrollMode != 0 && this.isScrollable()) {
         // The ends of the track snap, e.g. y 50 of height 500 is 100 permille; the middle 80%
         // maps linearly across the scroll range.
         int permille = y * 1000 / this.innerHeight;
         if(permille < 100) {
            this.scrollOffset = 0;
         } else if(permille >= 900) {
            this.scrollOffset = this.innerHeight - this.contentHeight;
         } else {
            this.scrollOffset = (permille - 100) * (this.innerHeight - this.contentHeight) / 800;
            GameView.flingSuppressed = true;
         }

      }
   }

   /**
    * With nothing focused this picks the first item instead; returns false at the last item, so
    * focus does not wrap.
    */
   public boolean focusNext() {
      if(this.focusedItem == null) {
         this.resetSelection();
         return false;
      } else {
         Element row = this.firstRow;
         boolean passedCurrent = false;

         while(row != null) {
            if(row.mode == 0) {
               for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
                  for(int childIndex = 0; childIndex < row.parts[partIndex].children.length; ++childIndex) {
                     if(row.parts[partIndex].children[childIndex].readValue(97) == 0) {
                        if(passedCurrent) {
                           if(row.parts[partIndex].children[childIndex].alignX == 1) {
                              this.setFocus(row.parts[partIndex].children[childIndex]);
                              return true;
                           }
                        } else if(row.parts[partIndex].children[childIndex].alignX == 1 && row.parts[partIndex].children[childIndex] == this.focusedItem) {
                           passedCurrent = true;
                        }
                     }
                  }
               }
            }

            row = row.next;
         }

         return false;
      }
   }

   public void setHeightSpec(int spec) {
      if(this.heightSpec != spec) {
         this.heightSpec = (short)spec;
         this.needsLayout = true;
      }

   }

   /**
    * Returns true even on the first item, where previous is the focused item itself.
    */
   public boolean focusPrevious() {
      if(this.focusedItem == null) {
         this.resetSelection();
         return false;
      } else {
         Widget2 previous = this.focusedItem;

         for(Element row = this.firstRow; row != null; row = row.next) {
            if(row.mode == 0) {
               for(int partIndex = 0; partIndex < row.parts.length; ++partIndex) {
                  for(int childIndex = 0; childIndex < row.parts[partIndex].children.length; ++childIndex) {
                     if(row.parts[partIndex].children[childIndex].readValue(97) == 0 && row.parts[partIndex].children[childIndex].alignX == 1) {
                        if(row.parts[partIndex].children[childIndex] == this.focusedItem) {
                           this.setFocus(previous);
                           return true;
                        }

                        previous = row.parts[partIndex].children[childIndex];
                     }
                  }
               }
            }
         }

         return false;
      }
   }

   public void clearState() {
      this.actionCode = 0;
      this.pendingItem = null;
   }

   /**
    * Replaces all slot arrays and marks every slot free; old slot ids are lost.
    */
   public void allocate(int capacity) {
      this.slotCapacity = capacity;
      this.slotIds = new int[this.slotCapacity];
      this.slotX = new short[this.slotCapacity];
      this.slotY = new short[this.slotCapacity];
      this.slotW = new short[this.slotCapacity];
      this.slotH = new short[this.slotCapacity];
      this.slotOrder = new short[this.slotCapacity * 2];
      this.clearSlots();
   }

   public void clearSlots() {
      this.slotCount = 0;

      for(int slot = 0; slot < this.slotCapacity; ++slot) {
         this.slotIds[slot] = 268435455;
      }

   }
}
