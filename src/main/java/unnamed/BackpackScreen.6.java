/*
 * Paints four panels and answers their input: a paged list of consignment listings, a message box,
 * an animated prize wheel, and two five-button command bars drawn over a board. Each draw method
 * paints the frame and also consumes Display.lastAction: it first maps its own hit-area ids back
 * to a row or button index, then dispatches on the action code. Hit areas registered in one frame
 * are therefore answered by the next call of the same method. State that must survive between
 * frames is kept in fields: anchorX and pressFrames for list selection and sideways scroll,
 * anchorY for the page, and pendingFlagA, pendingFlagB, lastFlag and pendingReward for the wheel
 * spin. The static createPacket overloads build small outgoing packets with fixed type codes.
 */
package unnamed;

// Scene with the consignment item list, the message box, the lottery wheel and the pet
// command bars, plus the packet builders for them.
public final class BackpackScreen extends Scene {
   /**
    * Slots are read by row index alongside guildMemberList rows, so slots must hold at least
    * rowCount entries.
    */
   ItemDataTable items;
   public int[] prices;
   public short[] offsets;
   /**
    * Wheel spin stage: 0 is idle, 1 to 12 are spinning, and 13 is finished with the winning slice
    * shown.
    */
   private byte pendingFlagA;
   /**
    * Frame counter of the spin; it is reset to 0 when a spin starts and grows by one per drawn
    * frame.
    */
   private byte pendingFlagB;
   /**
    * Icon strip for the wheel; each slice's icon is cut from it at x offset iconSize times the
    * slice index.
    */
   private BitmapImage cachedCommand;
   public BinArchive imageSet;
   private short amount;
   String dialogText;
   /**
    * Index of the selected list row.
    */
   int anchorX;
   /**
    * Zero-based page shown in the list title as anchorY + 1, and the base for the previous and
    * next page requests.
    */
   private int anchorY;
   /**
    * Frames since the current row was selected; it drives the sideways scroll and is zeroed on
    * every selection change.
    */
   private int pressFrames;
   public String title;
   /**
    * Winning slice index, set to -1 when a spin starts; stage 8 does not advance until it is
    * non-negative.
    */
   private byte lastFlag;
   /**
    * Gold credited to the player once, at the frame the wheel stops on lastFlag, and then zeroed.
    */
   private int pendingReward;
   public byte fadeTimer;
   /**
    * Frames left to show the command hint; it counts down once per drawCommandMenu call.
    */
   private byte commandHintTimer;
   /**
    * Listing rows: column 1 is the seller name, 2 the start price, 3 the current price, 4 the
    * buyout price and 5 the currency byte.
    */
   RecordTable guildMemberList;
   /**
    * One row per wheel slice; rowCount sets the slice count and column 1 holds the prize name
    * shown on a win.
    */
   private RecordTable subPanel;

   /**
    * Maps row taps to a selection, dispatches the action, then draws the frame, one 20-pixel row
    * per listing, the page arrows and the soft keys.
    */
   private void drawItemList2(CanvasPainter painter) {
      int action = Display.lastAction;
      // Row hit ids are 34832 + row. Tapping the row that is already selected becomes action 5,
      // the same as the center key, so a second tap opens the view dialog. Tapping another row
      // moves the selection and restarts its scroll.
      if (action < 34832 + this.guildMemberList.rowCount && action >= 34832) {
         action -= 34832;
         if (action == this.anchorX) {
            Display.lastAction = 5;
         } else {
            this.anchorX = action;
            this.pressFrames = 0;
         }
      }

      switch (Display.lastAction) {
         case 4:
            canvas.input.dismiss();
            break;
         case 5:
            canvas.dialogs.show(16);
            break;
         case 9:
         case 19:
            // Moves the selection up one row, wrapping from the first row to the last.
            this.anchorX = Display.prevIndex(this.anchorX, this.guildMemberList.rowCount, true);
            this.pressFrames = 0;
            break;
         case 11:
         case 21:
            // The previous page is requested only when this is not the first page. The request
            // carries anchorY - 1, but this method leaves anchorY unchanged.
            if (this.anchorY > 0) {
               canvas.sendPacket(Requests.packetLongInfo(this.anchorY - 1, 48, 0, 0, 0, 99, 0, "", "")
                  , 1048679, -1
               );
            }
            break;
         case 12:
         case 23:
            // Dialog 53 opens only when the selection is on an existing row. On an empty page, or
            // with anchorX past the end, dialog 208 opens instead.
            if (this.guildMemberList.rowCount > this.anchorX) {
               canvas.dialogs.show(53);
            } else {
               canvas.dialog.openDialog(208, null, 1, 0);
            }
            break;
         case 13:
         case 22:
            // The next page can be requested only while the current page has rows, so paging stops
            // at the first empty page.
            if (this.guildMemberList.rowCount > 0) {
               canvas.sendPacket(Requests.packetLongInfo(this.anchorY + 1, 48, 0, 0, 0, 99, 0, "", "")
                  , 1048679, -1
               );
            }
            break;
         case 15:
         case 20:
            this.anchorX = Display.nextIndex(this.anchorX, this.guildMemberList.rowCount, true);
            this.pressFrames = 0;
            break;
         case 84934759:
            // With panelState 0 the selection and scroll are reset to the first row; any other
            // state closes the open dialog.
            switch (canvas.panelState) {
               case 0:
                  this.anchorX = 0;
                  this.pressFrames = 0;
                  break;
               default:
                  canvas.dialog.closeDialog();
            }
      }

      // Screens at least 360 pixels wide reserve 40 pixels at the bottom of the frame; narrower
      // screens reserve 80.
      canvas.drawFrame(painter, 0, ScreenSize.height, 21, ScreenSize.width >= 360 ? ScreenSize.height - 40 : ScreenSize.height - 80);
      canvas.drawCoinBar(canvas.player.gold, canvas.player.silver, ScreenSize.width - 10, 5, 2, false);
      painter.setColor(16777096);
      painter.drawString("物品列表（第" + (this.anchorY + 1) + "页)", 10, 30, 20);
      // The first row starts at y 70 on screens taller than 220 pixels, otherwise at y 50.
      int top = ScreenSize.height > 220 ? 30 + 40 : 30 + 20;
      int row = 0;

      for (int y = top; row < this.guildMemberList.rowCount; y += 20) {
         // Each row's tap area starts at x 30 and is 60 pixels narrower than the screen.
         this.addHitArea(34832 + row, 30, y, ScreenSize.width - 60, 20);
         ItemStack slot = this.items.slots[row];
         int itemId = slot.id;
         byte level = slot.level;
         String timeLabel = ItemDataTable.getItemName(itemId) + "time:";
         int startPrice = this.guildMemberList.getIntValue(2, row);
         int currentPrice = this.guildMemberList.getIntValue(3, row);
         // The shown current price never drops below the start price; for example start 100 and
         // current 0 shows 100.
         if (currentPrice < startPrice) {
            currentPrice = startPrice;
         }

         int buyoutPrice = this.guildMemberList.getIntValue(4, row);
         byte currency = this.guildMemberList.getByte((byte)5, row);
         // Scroll cycle for width 240: scrollSpan is 480 and the cycle is 540 frames. Phases 0 to
         // 30 give scroll 0 and phases 31 to 509 give phase - 30. Phases 510 to 539 set scroll to
         // the width, 240.
         int scrollSpan = ScreenSize.width * 2;
         int scroll = 0;
         if (this.anchorX == row) {
            painter.setColor(0);
            painter.fillRect(0, y, ScreenSize.width, 20);
            // scroll the selected row sideways after a short pause
            int phase = this.pressFrames % (scrollSpan + 60);
            scroll = phase - 30;
            if (phase <= 30) {
               scroll = 0;
            }

            scrollSpan += 30;
            if (phase >= scrollSpan) {
               scroll = ScreenSize.width;
            }

            // The counter only advances while this row is drawn selected, so the animation runs at
            // the draw rate.
            ++this.pressFrames;
            painter.setColor(15893260);
         } else {
            painter.setColor(16777096);
         }

         int x = 10 - scroll;
         // Ids below 1879048192 are drawn as an icon and ids at or above it as a name followed by
         // "X" and the level. Either way x advances 16 pixels per name character, plus 4 extra
         // cells after an icon or 3 after text.
         if (itemId < 1879048192) {
            // ItemStack.DEFAULT is a single shared instance that is overwritten for every row, so
            // it ends up holding the last row drawn.
            ItemStack.DEFAULT.setIdAndTier(itemId, (byte)level);
            canvas.drawItemIcon(painter, x, y, ItemStack.DEFAULT, 20);
            if (this.anchorX == row) {
               // Sets the row color again after the icon so the price text matches the selection
               // highlight.
               painter.setColor(15893260);
            } else {
               painter.setColor(16777096);
            }

            x += (ItemDataTable.getItemName(itemId).length() + 4) * 16;
         } else {
            painter.drawString(ItemDataTable.getItemName(itemId) + "X" + (int)level, x, y, 20);
            x += (ItemDataTable.getItemName(itemId).length() + 3) * 16;
         }

         int coinType;
         // Currency 0 draws the amount as the first coin value with coinType 1. Any other currency
         // draws it as the second value with coinType 0. measurePrice gets the same pair, so x
         // advances by exactly the drawn width.
         if (currency == 0) {
            coinType = 1;
         } else {
            coinType = 0;
         }

         if (currency == 0) {
            painter.drawString("当前价", x, y, 20);
            x += 48;
            canvas.drawCoinBar(currentPrice, 0, x, y + 3, coinType, true);
            x += canvas.measurePrice(currentPrice, 0);
            // A buyout price of 0 means there is no buyout; a fixed 64-pixel label is drawn
            // instead.
            if (buyoutPrice != 0) {
               painter.drawString("一口价", x, y, 20);
               x += 48;
               canvas.drawCoinBar(buyoutPrice, 0, x, y + 3, coinType, true);
               x += canvas.measurePrice(buyoutPrice, 0);
            } else {
               painter.drawString("无一口价", x, y, 20);
               x += 64;
            }
         } else {
            painter.drawString("当前价", x, y, 20);
            x += 48;
            canvas.drawCoinBar(0, currentPrice, x, y + 3, coinType, true);
            x += canvas.measurePrice(0, currentPrice);
            if (buyoutPrice != 0) {
               painter.drawString("一口价", x, y, 20);
               x += 48;
               canvas.drawCoinBar(0, buyoutPrice, x, y + 3, coinType, true);
               x += canvas.measurePrice(0, buyoutPrice);
            } else {
               painter.drawString("无一口价", x, y, 20);
               x += 64;
            }
         }

         // The seller name from column 1 ends the row, after the prices.
         painter.drawString("寄卖人:" + this.guildMemberList.getString(1, row), x, y, 20);
         ++row;
      }

      // The previous arrow appears only after the first page, but hit area 11 is always
      // registered; action 11 itself checks anchorY.
      if (this.anchorY > 0) {
         Widgets.drawShadedBar(painter, PageArrows.prevArrowX, PageArrows.arrowY, 10, 4, 16776960, 16753920);
      }

      this.addHitArea(11, PageArrows.prevHitX, PageArrows.hitY, 32, 32);
      // The next arrow appears while the page has rows; hit area 13 is always registered and
      // action 13 checks the same count.
      if (this.guildMemberList.rowCount > 0) {
         Widgets.drawShadedBar(painter, PageArrows.nextArrowX, PageArrows.arrowY, 10, 6, 16776960, 16753920);
      }

      this.addHitArea(13, PageArrows.nextHitX, PageArrows.hitY, 32, 32);
      SoftKeys.drawLeftKey("指令", 16751929, 0);
      SoftKeys.drawRightKey("返回", 16751929, 0);
      SoftKeys.drawCenterKey("查看", 16751929, 0);
   }

   private void drawMessageBox(CanvasPainter painter) {
      // Fills the screen and an 80-pixel band starting 20 pixels above the center; action 84935160
      // puts dialogText in the dialog.
      Display.fillScreen(16048051);
      painter.setColor(16777185);
      painter.fillRect(0, ScreenSize.height / 2 - 20, ScreenSize.width, 80);
      switch (Display.lastAction) {
         case 84935160:
            canvas.dialog.showText(this.dialogText);
      }
   }

   private void drawLotteryWheel(CanvasPainter painter) {
      // Draws concentric discs at WheelLayout radii, then the moving highlight, the slice dividers
      // and icons, the hub rings, the rim bulbs and the keys, and then handles input.
      Display.fillScreen(16613428);
      painter.setColor(16777215);
      painter.fillArc(WheelLayout.centerX - WheelLayout.halfMin, WheelLayout.centerY - WheelLayout.halfMin, WheelLayout.halfMin << 1, WheelLayout.halfMin << 1, 0, 360);
      painter.setColor(16593972);
      painter.fillArc(WheelLayout.centerX - WheelLayout.halfMinGap, WheelLayout.centerY - WheelLayout.halfMinGap, WheelLayout.halfMinGap << 1, WheelLayout.halfMinGap << 1
         , 0, 360
      );
      painter.setColor(14877700);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep, WheelLayout.centerY - WheelLayout.gapStep, WheelLayout.gapStep << 1, WheelLayout.gapStep << 1, 0, 360);
      painter.setColor(16640052);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep2, WheelLayout.centerY - WheelLayout.gapStep2, WheelLayout.gapStep2 << 1, WheelLayout.gapStep2 << 1, 0, 360);
      painter.setColor(16773312);
      painter.fillArc(WheelLayout.centerX - WheelLayout.baseY, WheelLayout.centerY - WheelLayout.baseY, WheelLayout.baseY << 1, WheelLayout.baseY << 1, 0, 360);
      // Integer division: 8 slices give 45 degrees, and 7 give 51, leaving a small unfilled gap.
      // subPanel must have at least one row, or this throws ArithmeticException.
      int sliceAngle = 360 / this.subPanel.rowCount;
      if (this.pendingFlagA > 0) {
         ++this.pendingFlagB;
         // advance the spin stage once per full turn
         if (this.pendingFlagB % this.subPanel.rowCount == 0) {
            // Stages 1 to 7 and 9 to 11 advance on each turn; stages 1 to 3 reach the default
            // break by fall-through. Stage 8 holds until lastFlag is non-negative, which this
            // method never sets except to -1. Stage 12 is not advanced here.
            switch (this.pendingFlagA) {
               case 1:
               case 2:
               case 3:
                  ++this.pendingFlagA;
               default:
                  break;
               case 4:
               case 5:
               case 6:
               case 7:
                  ++this.pendingFlagA;
                  break;
               case 8:
                  if (this.lastFlag >= 0) {
                     ++this.pendingFlagA;
                  }
                  break;
               case 9:
               case 10:
               case 11:
                  ++this.pendingFlagA;
            }
         }

         int spinPos = 0;
         int trail;
         // Per-frame step and trail length: stages 1 to 3 step 1, 2 or 3 slices with trails 0, 1
         // and 1; stages 4 to 8 step 3 with trail 2; stages 9 to 11 step 3, 2 or 1 with trails 1,
         // 1 and 0. The shift binds after the subtraction. Example: with 8 slices, stage 2 and
         // counter 5, spinPos is 10 % 8 = 2.
         switch (this.pendingFlagA) {
            case 1:
            case 2:
            case 3:
               spinPos = this.pendingFlagA * this.pendingFlagB % this.subPanel.rowCount;
               trail = this.pendingFlagA >> 1;
               break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               spinPos = this.pendingFlagB * 3 % this.subPanel.rowCount;
               trail = 2;
               break;
            case 9:
            case 10:
            case 11:
               spinPos = (12 - this.pendingFlagA) * this.pendingFlagB % this.subPanel.rowCount;
               trail = 12 - this.pendingFlagA >> 1;
               break;
            case 12:
               // Stage 12 moves one slice per frame until it lands on lastFlag. Then the stage
               // becomes 13, pendingReward is added to gold exactly once and zeroed, and the prize
               // name from column 1 of that row is shown.
               spinPos = this.pendingFlagB % this.subPanel.rowCount;
               if (spinPos != this.lastFlag) {
                  trail = 0;
                  break;
               }

               this.pendingFlagA = 13;
               canvas.player.gold += this.pendingReward;
               this.pendingReward = 0;
               canvas.dialog.showText("您获得了|" + this.subPanel.getString(1, this.lastFlag));
               trail = 0;
               break;
            default:
               trail = 0;
               break;
            case 13:
               // The finished wheel keeps the winning slice lit.
               spinPos = this.lastFlag;
               trail = 0;
         }

         // Paints trail + 1 slices from spinPos onward. Shade grows 30, 55, 80, blending toward
         // (255, 240, 192); step 0 gives RGB (76, 250, 57).
         for (int step = 0; step <= trail; ++step) {
            int angle = Display.normalizeAngle((spinPos + step) * 360 / this.subPanel.rowCount);
            int shade = step * 25 + 30;
            painter.setRgbColor((shade * 255 + (100 - shade) * 0) / 100, (shade * 240 + (100 - shade) * 255) / 100,
               ((100 - shade) * 0 + shade * 192) / 100
            );
            painter.fillArc(WheelLayout.centerX - WheelLayout.baseY, WheelLayout.centerY - WheelLayout.baseY, WheelLayout.baseY << 1, WheelLayout.baseY << 1, 360 - angle, -sliceAngle
            );
         }
      }

      for (int slice = 0; slice < this.subPanel.rowCount; ++slice) {
         // Divider lines every 360 / rowCount degrees. The sin and cos results are divided by
         // 1024, so they are fixed point with 1024 as one.
         int lineAngle = slice * 360 / this.subPanel.rowCount;
         painter.setColor(14877700);
         painter.strokeLine(WheelLayout.centerX, WheelLayout.centerY, WheelLayout.centerX + Display.sin(lineAngle) * WheelLayout.baseY / 1024, WheelLayout.centerY + Display.cos(lineAngle)
            * WheelLayout.baseY
            / 1024
         );
         if (this.cachedCommand != null) {
            BitmapImage icon = this.cachedCommand;
            // Each icon sits at iconRadius on its slice's middle angle and is centered by
            // subtracting half of iconSize.
            int iconX = WheelLayout.centerX + Display.sin((sliceAngle >> 1) + lineAngle) * WheelLayout.iconRadius / 1024 - (WheelLayout.iconSize >> 1);
            int iconY = WheelLayout.centerY + Display.cos((lineAngle + (sliceAngle >> 1))) * WheelLayout.iconRadius / 1024 - (WheelLayout.iconSize >> 1);
            Display.drawImageClipped(icon, iconX, iconY, WheelLayout.iconSize * slice, 0, WheelLayout.iconSize, WheelLayout.iconSize);
         }
      }

      painter.setColor(16593972);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep3, WheelLayout.centerY - WheelLayout.gapStep3, WheelLayout.gapStep3 << 1, WheelLayout.gapStep3 << 1, 0, 360);
      painter.setColor(14877700);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep4, WheelLayout.centerY - WheelLayout.gapStep4, WheelLayout.gapStep4 << 1, WheelLayout.gapStep4 << 1, 0, 360);
      painter.setColor(16640052);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep5, WheelLayout.centerY - WheelLayout.gapStep5, WheelLayout.gapStep5 << 1, WheelLayout.gapStep5 << 1, 0, 360);
      painter.setColor(16633140);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep6, WheelLayout.centerY - WheelLayout.gapStep6, WheelLayout.gapStep6 << 1, WheelLayout.gapStep6 << 1, 0, 360);
      painter.setColor(16624180);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep7, WheelLayout.centerY - WheelLayout.gapStep7, WheelLayout.gapStep7 << 1, WheelLayout.gapStep7 << 1, 0, 360);
      painter.setColor(16773617);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep8, WheelLayout.centerY - WheelLayout.gapStep8, WheelLayout.gapStep8 << 1, WheelLayout.gapStep8 << 1, 0, 360);
      painter.setColor(16613428);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep9, WheelLayout.centerY - WheelLayout.gapStep9, WheelLayout.gapStep9 << 1, WheelLayout.gapStep9 << 1, 0, 360);
      painter.setColor(16629044);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep10, WheelLayout.centerY - WheelLayout.gapStep10, WheelLayout.gapStep10 << 1, WheelLayout.gapStep10 << 1, 0
         , 360
      );
      painter.setColor(16639284);
      painter.fillArc(WheelLayout.centerX - WheelLayout.gapStep11, WheelLayout.centerY - WheelLayout.gapStep11, WheelLayout.gapStep11 << 1, WheelLayout.gapStep11 << 1, 0, 360);

      // blinking bulbs around the rim: fast while spinning, slow when idle
      for (int bulb = 0; bulb < 24; ++bulb) {
         int bulbX = WheelLayout.centerX + Display.sin(bulb * 15) * WheelLayout.gapStep / 1024;
         int bulbY = WheelLayout.centerY + Display.cos(bulb * 15) * WheelLayout.gapStep / 1024;
         // The bulb index is added to the frame so neighboring bulbs show different frames of the
         // 6-frame, 8-pixel strip.
         int frame = (Display.frameCount + bulb) % 6;
         if (this.pendingFlagA == 0 || this.pendingFlagA == 13) {
            // Idle or finished, the animation runs at a quarter speed because frameCount is
            // shifted right by 2.
            frame = ((Display.frameCount >> 2) + bulb) % 6;
         }

         Display.drawImageClipped(this.imageSet.getImage(40), bulbX - 4, bulbY - 4, frame * 8, 0, 8, 8);
      }

      painter.drawImageAligned(this.imageSet.getImage(42), ScreenSize.width >> 1, 0, 17);
      painter.drawImageAligned(this.imageSet.getImage(41), ScreenSize.width >> 1, ScreenSize.height >> 1, 3);
      // The spin key appears only when the scene is ready and no spin is in progress.
      if (this.isReady() && (this.pendingFlagA == 0 || this.pendingFlagA == 13)) {
         SoftKeys.drawLeftKey("抽奖", 16170857, 0);
      }

      if (this.pendingFlagA == 0 || this.pendingFlagA == 13) {
         SoftKeys.drawRightKey("返回", 16170857, 0);
      }

      canvas.drawCoinBar(canvas.player.gold, 0, (ScreenSize.width >> 1) - 24, ScreenSize.height - 20, 2, true);
      switch (Display.lastAction) {
         case 4:
            // While a spin is in progress, the back key and the open keys do nothing.
            if (this.pendingFlagA == 0 || this.pendingFlagA == 13) {
               this.clearCachedCommand();
               this.cachedCommand = null;
            }
            break;
         case 5:
         case 12:
         case 23:
            if (this.pendingFlagA == 0 || this.pendingFlagA == 13) {
               // The open keys show dialog 296; the spin itself starts on action 50331944.
               canvas.dialog.openDialog(296, "20", 1, 1);
            }
            break;
         case 50331944:
            // Starts a spin at stage 1 with the counter at 0, and clears lastFlag to -1 so stage 8
            // waits. It then sends makeToggleMessage(0).
            this.pendingFlagA = 1;
            this.pendingFlagB = 0;
            this.lastFlag = -1;
            canvas.sendPacket(makeToggleMessage(0), 1049079, -2);
            break;
         case 50331946:
            this.clearCachedCommand();
            this.cachedCommand = null;
            break;
         case 84935159:
            // A non-zero panelState cancels the wheel back to idle and closes the dialog.
            if (canvas.panelState != 0) {
               this.pendingFlagA = 0;
               canvas.dialog.closeDialog();
            }
      }
   }

   private void drawSelectionMenu(CanvasPainter painter) {
      // Two 40-pixel icons left and right of center are tappable as ids 30736 and 7; the bar and
      // board are drawn below them.
      painter.drawImageAligned(this.imageSet.getImage(291), (ScreenSize.width >> 1) - 40, (ScreenSize.height >> 1) - 40, 20);
      painter.drawImageAligned(this.imageSet.getImage(298), ScreenSize.width >> 1, (ScreenSize.height >> 1) - 40, 20);
      this.addHitArea(30736, (ScreenSize.width >> 1) - 40, (ScreenSize.height >> 1) - 40, 40, 40);
      this.addHitArea(7, ScreenSize.width >> 1, (ScreenSize.height >> 1) - 40, 40, 40);
      if (this.fadeTimer > 0) {
         // Counts down once per draw and stops at zero.
         --this.fadeTimer;
      }

      painter.drawImageAligned(this.imageSet.getImage(28), CommandBar.barX, ScreenSize.height - 4, 36);
      int barLeft = CommandBar.barX + 6;
      int barBottom = ScreenSize.height - 4 - 3 + 0;

      int buttonX;
      // Buttons are drawn in a first pass and their labels in a second, so labels sit on top. The
      // selected one is raised 6 pixels, dropping to 3 for four of every eight frames.
      for (int button = 0; button < 5; ++button) {
         int lift = 0;
         if (button == canvas.bag.selectedIndex) {
            lift = 6;
         }

         if (Display.frameCount % 8 < 4 && lift != 0) {
            lift = 3;
         }

         buttonX = barLeft + button * CommandBar.buttonSpacing;
         int buttonY = barBottom - 17 - 15 - lift;
         painter.drawImageAligned(this.imageSet.getImage(button + 202), buttonX, buttonY, 20);
         // Button hit ids run from 35088 to 35092.
         this.addHitArea(35088 + button, buttonX, buttonY, CommandBar.buttonSpacing, 32);
      }

      for (int label = 0; label < 5; ++label) {
         int lift = 0;
         if (label == canvas.bag.selectedIndex) {
            lift = 6;
         }

         if (Display.frameCount % 8 < 4 && lift != 0) {
            lift = 3;
         }

         buttonX = barLeft + label * CommandBar.buttonSpacing;
         int labelY = barBottom - 17 - lift;
         painter.drawImageAligned(this.imageSet.getImage(label + 208), buttonX, labelY, 20);
         if (label == canvas.bag.selectedIndex) {
            painter.drawImageAligned(this.imageSet.getImage(label + 213), buttonX, labelY, 20);
         }
      }

      // The subtraction happens before the shift. For a 176-pixel screen with cellWidth 30, boardX
      // is (176 - 150) >> 1 = 13. Wider screens center as if 240 pixels wide, and exactly 240 uses
      // BoardMetrics.gridHeight.
      int boardX = ScreenSize.width - CommandBar.cellWidth * 5 >> 1;
      if (ScreenSize.width > 240) {
         boardX = 240 - CommandBar.cellWidth * 5 >> 1;
      } else if (ScreenSize.width == 240) {
         boardX = 240 - BoardMetrics.gridHeight * 5 >> 1;
      }

      this.drawBoard(painter, boardX, barBottom - 17 - CommandBar.boardGap, true);
      int action = Display.lastAction;
      // All five button ids are mapped; tapping the already selected button becomes action 5 and
      // runs it.
      if (action < 35093 && action >= 35088) {
         action -= 35088;
         if (action == canvas.bag.selectedIndex) {
            Display.lastAction = 5;
         } else {
            canvas.bag.selectedIndex = action;
         }
      }

      switch (Display.lastAction) {
         case 5:
         case 12:
         case 23:
            switch (canvas.bag.selectedIndex) {
               // Button 0 sends pet command 201 and sets refreshFlag, then reaches the default
               // break by fall-through.
               case 0:
                  this.sendPetCommand(201);
                  canvas.bag.refreshFlag = 1;
               default:
                  break;
               case 1:
                  // Marks the current slot with state 5 before sending request 4 for it, then
                  // activates the bag in mode 3.
                  canvas.bag.items[canvas.bag.currentSlot].setState(5);
                  canvas.sendPacketFlag(canvas.bag.buildRequest(4, canvas.bag.currentSlot, 0, false)
                     , true
                  );
                  canvas.bag.setActive(true);
                  canvas.bag.setMode(3);
                  break;
               case 2:
                  this.sendPetCommand(204);
                  break;
               case 3:
                  this.sendPetCommand(206);
                  break;
               case 4:
                  canvas.dialog.openDialog(310, null, 1, 1);
            }
            break;
         case 7:
            // Dialog 192 opens only while the bag is not locked.
            if (!canvas.bag.locked) {
               canvas.dialog.openDialog(192, null, 1, 1);
            }
            break;
         case 8: {
            // Actions 8, 10, 14, 16 and 17 select the slot that getSlotValue returns for positions
            // 0 to 4.
            int slot = this.getSlotValue(0, true);
            canvas.bag.select(slot, true);
            break;
         }
         case 9:
         case 11:
         case 19:
         case 21:
            // Moves the button selection left, wrapping over the five buttons.
            canvas.bag.selectedIndex = Display.prevIndex(canvas.bag.selectedIndex, 5, true);
            break;
         case 10: {
            int slot = this.getSlotValue(1, true);
            canvas.bag.select(slot, true);
            break;
         }
         case 13:
         case 15:
         case 22:
            canvas.bag.selectedIndex = Display.nextIndex(canvas.bag.selectedIndex, 5, true);
            break;
         case 14: {
            int slot = this.getSlotValue(2, true);
            canvas.bag.select(slot, true);
            break;
         }
         case 16: {
            int slot = this.getSlotValue(3, true);
            canvas.bag.select(slot, true);
            break;
         }
         case 17: {
            int slot = this.getSlotValue(4, true);
            canvas.bag.select(slot, true);
            break;
         }
         case 50331840:
            // Sends the bag's item packet built with true.
            canvas.sendPacketFlag(canvas.bag.buildItemPacket(true), true);
            break;
         case 50331958:
            // Marks the current slot with state 5, sends request 5 with zero arguments, and
            // activates the bag.
            canvas.bag.items[canvas.bag.currentSlot].setState(5);
            canvas.sendPacketFlag(canvas.bag.buildRequest(5, 0, 0, false), true);
            canvas.bag.setActive(true);
      }
   }

   private void drawCommandMenu(CanvasPainter painter) {
      // Shows the command hint centered 20 pixels below mid-screen while the timer lasts.
      if (this.commandHintTimer > 0) {
         int hintY = (ScreenSize.height >> 1) + 20;
         SoftKeys.drawTextInBox(painter, "选择宠物指令", ScreenSize.width >> 1, hintY, 16777096, 2432572, 17);
         --this.commandHintTimer;
      }

      painter.drawImageAligned(this.imageSet.getImage(28), CommandBar.barX, ScreenSize.height - 4, 36);
      int barLeft = CommandBar.barX + 6;
      int barBottom = ScreenSize.height - 4 - 3 + 0;

      int buttonX;
      for (int button = 0; button < 5; ++button) {
         int lift = 0;
         if (button == canvas.bag.selectedIndex) {
            lift = 6;
         }

         // Unlike the selection menu, the blink here follows animTick rather than
         // Display.frameCount.
         if (this.animTick % 8 < 4 && lift != 0) {
            lift = 3;
         }

         buttonX = barLeft + button * CommandBar.buttonSpacing;
         int buttonY = barBottom - 17 - 15 - lift;
         painter.drawImageAligned(this.imageSet.getImage(button + 202), buttonX, buttonY, 20);
         this.addHitArea(35088 + button, buttonX, buttonY, CommandBar.buttonSpacing, 32);
      }

      for (int label = 0; label < 5; ++label) {
         int lift = 0;
         if (label == canvas.bag.selectedIndex) {
            lift = 6;
         }

         if (this.animTick % 8 < 4 && lift != 0) {
            lift = 3;
         }

         buttonX = barLeft + label * CommandBar.buttonSpacing;
         int labelY = barBottom - 17 - lift;
         painter.drawImageAligned(this.imageSet.getImage(label + 208), buttonX, labelY, 20);
         if (label == canvas.bag.selectedIndex) {
            painter.drawImageAligned(this.imageSet.getImage(label + 213), buttonX, labelY, 20);
         }
      }

      // Unlike the selection menu, there is no separate case for a screen exactly 240 wide.
      int boardX = ScreenSize.width - CommandBar.cellWidth * 5 >> 1;
      if (ScreenSize.width > 240) {
         boardX = 240 - CommandBar.cellWidth * 5 >> 1;
      }

      // Same layout as the selection menu, but the board is drawn with false.
      this.drawBoard(painter, boardX, barBottom - 17 - CommandBar.boardGap, false);
      int action = Display.lastAction;
      // Only the first four button ids are mapped here, and navigation below wraps over four
      // entries.
      if (action < 35092 && action >= 35088) {
         action -= 35088;
         if (action == canvas.bag.selectedIndex) {
            Display.lastAction = 5;
         } else {
            canvas.bag.selectedIndex = action;
         }
      }

      switch (Display.lastAction) {
         case 5:
         case 12:
         case 23:
            switch (canvas.bag.selectedIndex) {
               case 0:
                  this.sendPetCommand(221);
                  canvas.bag.refreshFlag = 1;
                  break;
               case 1:
                  // Sends request 4 for slot currentSlot + 5 with true, then deactivates the bag.
                  canvas.sendPacketFlag(canvas.bag.buildRequest(4, canvas.bag.currentSlot + 5, 0, true)
                     , true
                  );
                  canvas.bag.setActive(false);
                  break;
               case 2:
                  this.sendPetCommand(222);
                  break;
               case 3:
                  this.sendPetCommand(223);
                  break;
               default:
                  break;
            }
            break;
         case 8: {
            int slot = this.getSlotValue(0, false);
            canvas.bag.select(slot, false);
            break;
         }
         case 9:
         case 11:
         case 19:
         case 21:
            canvas.bag.selectedIndex = Display.prevIndex(canvas.bag.selectedIndex, 4, true);
            break;
         case 10: {
            int slot = this.getSlotValue(1, false);
            canvas.bag.select(slot, false);
            break;
         }
         case 13:
         case 15:
         case 20:
         case 22:
            // Moves the selection right, wrapping over four entries; action 20 is handled here but
            // not in the selection menu.
            canvas.bag.selectedIndex = Display.nextIndex(canvas.bag.selectedIndex, 4, true);
            break;
         case 14: {
            int slot = this.getSlotValue(2, false);
            canvas.bag.select(slot, false);
            break;
         }
         case 16: {
            int slot = this.getSlotValue(3, false);
            canvas.bag.select(slot, false);
            break;
         }
         case 17: {
            int slot = this.getSlotValue(4, false);
            canvas.bag.select(slot, false);
            break;
         }
         default:
            break;
      }

   }

   /**
    * Packet type 16681 carrying the two ints in argument order.
    */
   public static PacketChunk createPacket(int first, int second) {
      PacketChunk packet = new PacketChunk(16681);
      packet.writeInt(first);
      packet.writeInt(second);
      return packet;
   }

   /**
    * Packet type 16793: an int, then second written as a byte, then the flag.
    */
   public static PacketChunk createPacket(int first, int second, boolean flag) {
      PacketChunk packet = new PacketChunk(16793);
      packet.writeInt(first);
      packet.writeByte(second);
      packet.writeBoolean(flag);
      return packet;
   }

   /**
    * Packet type 16792 carrying a single boolean.
    */
   public static PacketChunk createPacket(boolean flag) {
      PacketChunk packet = new PacketChunk(16792);
      packet.writeBoolean(flag);
      return packet;
   }
}
