/*
 * Draws and drives one in-game screen of a card game with bidding and a landlord. paint dispatches
 * on the inherited currentMode to the menu, bidding, landlord-announcement, play, scoreboard, chat
 * and result views, which draw and read GameView.lastAction in the same call. Mode changes go
 * through setPendingMode and then resolveMode, which resets frameCounter, finished and per-mode
 * state such as mode, timer, cursor and selectedIndex. Play-phase effects are queued with
 * setAnimation and stepped one frame per paint by drawAnimation through the shared revealStep
 * counter, and turn input is read only while no animation is pending. Bids, plays, passes and
 * leave requests go out through canvas.sendPacket.
 */
package unnamed;

public final class CardGameScreen extends Scene {
    /**
     * Frame counter for drawSeatCards, wrapping from 24 back to 0; its higher bits pick the
     * animation frame, the bob offset and the offset-table row.
     */
    private int cardStep;
    /**
     * Step counter shared by every animation in drawAnimation and by the draw*Step helpers;
     * setAnimation zeroes it. Helpers called several times in one frame read the same value, and
     * only the call given advance=true increments it.
     */
    private int revealStep;
    GameRoomScreen game;
    /**
     * Set when a timed view has run its course (no-bid notice, landlord result, scoreboard); in
     * drawWaitOrResult it switches from the result view to the waiting view. resolveMode clears it
     * on each mode change.
     */
    boolean finished;
    /**
     * Highlighted row of drawListMenu; reset to 0 when mode 22 or 23 is entered.
     */
    private int selectedIndex;
    /**
     * Offset picked with left/right during bidding; the value sent on confirm is seatIndex +
     * game.lastBid + 1.
     */
    public int seatIndex = 0;
    private int frameCounter = 0;
    /**
     * Four menu labels of four characters each, cut by drawListMenu at row * 4; the second label
     * is padded with spaces to keep that width.
     */
    private String hintText = "查看已出聊  天查看规则强行退出";
    /**
     * Controls the top bar: below 0 hides it, 1 shows game.extraCards, any other value draws three
     * face-down tiles. Entering 8192 sets -1 and entering 12545 sets 0.
     */
    byte mode = -1;
    /**
     * Index into the options list of the play turn, moved by left/right and used by the select and
     * deselect keys.
     */
    public int cursor = 0;
    private int bounceOffset = 0;
    /**
     * Frames elapsed in the current bidding or playing turn; at 420 the turn is resolved
     * automatically, and drawTimerIcon shows (420 - timer) / 14.
     */
    public int timer = 0;
    /**
     * Offsets for up to five image-70 sprites per frame, six rows of five entries indexed by
     * cardStep >> 2; an X entry below zero leaves that slot empty.
     */
    private byte[] cardXOffsets = {16, -1, -1, -1, -1, 0, 13, -1, -1, -1, 14, 4, 0, 16, -1, 15, 1, 15, 2, -1, 0, 14, 0, 6, 16, 4, 12, 0, 7, 16};
    private byte[] cardYOffsets = {1, -1, -1, -1, -1, 1, 11, -1, -1, -1, 0, 2, 17, 14, -1, 11, 16, 21, 28, -1, 23, 21, 32, 29, 30, 29, 29, 33, 34, 33};
    /**
     * Animation id played by drawAnimation, or -1 when none is running and the turn view is
     * active.
     */
    private int pendingAnimation = -1;
    /**
     * Frame toggle and growing speed used only by animation 0.
     */
    private int subStep = 0;
    private int stepSpeed = 0;
    /**
     * Seat index named in the pass message of animation 8.
     */
    public int playerIndex = 0;

    public CardGameScreen(GameScreen gameScreen) {
        super((byte) 1, 1179648, gameScreen);
    }

    /**
     * Steps 0 to 5 place images 23 to 25 in rotation, lower by ScreenLayout.menuRows per step;
     * steps 6 to 8 show images 29 to 31 near ScreenLayout.iconWidth. Returns true once an
     * advancing call moves revealStep to 9; with advance false it only draws, so a second copy can
     * be drawn at another offset in the same frame.
     */
    private boolean drawRevealStep(CanvasPainter painter, boolean advance, int x, int y) {
        int textY = y + 10;
        int baseX = (Display.width >> 1) + x;
        if(revealStep < 6) {
            painter.drawImageAligned(this.game.imageSource.getEntry(revealStep % 3 + 23), (Display.width >> 1) + x, textY + revealStep * ScreenLayout.menuRows, 17);
        } else if(revealStep < 9) {
            switch(revealStep - 6) {
                case 0:
                    // The three end frames use small fixed nudges (0/0, +4/-4, +3/-4) instead of
                    // the per-step drop; x and y are still added below.
                    baseX = Display.width >> 1;
                    textY = ScreenLayout.iconWidth;
                    break;
                case 1:
                    baseX = (Display.width >> 1) + 4;
                    textY = ScreenLayout.iconWidth - 4;
                    break;
                case 2:
                    baseX = (Display.width >> 1) + 3;
                    textY = ScreenLayout.iconWidth - 4;
            }

            int drawX = baseX + x;
            int drawY = textY + y;
            painter.drawImageAligned(this.game.imageSource.getEntry(revealStep + 29 - 6), drawX, drawY, 3);
        }

        boolean result;
        if(!advance) {
            result = false;
        } else {
            ++this.revealStep;
            result = this.revealStep >= 9;
        }

        return result;
    }

    /**
     * Draws a sprite whose position depends on how far revealStep is past start, so calls with
     * different start values appear staggered; below start nothing is drawn. Steps 0 and 1 use
     * image 21, later steps image 22. Only the call with advance true moves revealStep, and it
     * reports completion once the step exceeds 24.
     */
    private boolean drawDealStep(CanvasPainter painter, boolean advance, int x, int y, int start) {
        if(this.revealStep - start >= 0) {
            int baseX;
            int baseY;
            switch(this.revealStep - start) {
                case 0:
                    // (Display.width - 176) / 2 centres a 176-pixel-wide layout; on a 240-wide
                    // screen the first step lands at x 32 + 146 = 178.
                    baseX = (Display.width - 176) / 2 + 146;
                    baseY = -1;
                    break;
                case 1:
                    baseX = (Display.width - 176) / 2 + 117;
                    // Screens 320 high use y 100; every other height gives 50 from this
                    // expression.
                    baseY = Display.height == 320?100:(Display.height == 220?50:(Display.height > 220 && Display.height < 160?20:50));
                    break;
                default:
                    baseX = (Display.width - 176) / 2 + 101;
                    // Later steps: height 320 gives 150, 220 gives 79, any height below 220 gives
                    // 69, and other heights give 69 on a 208-wide screen and 79 otherwise.
                    baseY = Display.height == 320?150:(Display.height == 220?79:(Display.height < 220?69:(Display.height < 160?50:(Display.width == 208?69:79))));
            }

            int drawY0 = baseY + y;
            // bounceOffset flips between 0 and 1 each frame, so the sprite jitters by 3 pixels on
            // both axes.
            int drawX = baseX + x + this.bounceOffset * 3;
            int drawY = drawY0 + this.bounceOffset * 3;
            BinArchive imageSource = this.game.imageSource;
            int imageIndex;
            if(this.revealStep - start > 1) {
                imageIndex = 1;
            } else {
                imageIndex = 0;
            }

            imageIndex += 21;
            painter.drawImageAligned(imageSource.getEntry(imageIndex), drawX, drawY, 20);
        }

        boolean result;
        if(!advance) {
            result = false;
        } else {
            ++this.revealStep;
            result = this.revealStep > 24;
        }

        return result;
    }

    /**
     * Draws images 23 to 25 in rotation at ScreenLayout.slotWidth with the 3-pixel jitter; like
     * drawRevealStep, it finishes when an advancing call brings revealStep to 9.
     */
    private boolean drawSlideStep(CanvasPainter painter, boolean advance, int x, int y) {
        painter.drawImageAligned(this.game.imageSource.getEntry(this.revealStep % 3 + 23), (Display.width >> 1) + x + this.bounceOffset * 3, ScreenLayout.slotWidth + y + this.bounceOffset * 3, 17);
        boolean result;
        if(!advance) {
			result = false;
		} else {
            ++this.revealStep;
            result = this.revealStep >= 9;
        }

        return result;
    }

    /**
     * Draws a badge from sprite 65; the clipped part depends on kind.
     */
    private void drawRankBadge(int x, int y, int kind) {
        // Kinds 0 to 2 draw a narrow prefix slice (sheet columns 0, 7 or 16) just left of x
        // followed by the shared 16-pixel slice at column 25; kinds -1 and 3 draw one 31-pixel
        // slice from column 41 shifted 14 left. Other kinds draw nothing.
        switch(kind) {
            case -1:
            case 3:
                GameView.drawImageClipped(this.game.imageSource.getEntry(65), x - 14, y, 41, 0, 31, 16);
                break;
            case 0:
                GameView.drawImageClipped(this.game.imageSource.getEntry(65), x - 8, y, 0, 0, 7, 16);
                GameView.drawImageClipped(this.game.imageSource.getEntry(65), x, y, 25, 0, 16, 16);
                break;
            case 1:
                GameView.drawImageClipped(this.game.imageSource.getEntry(65), x - 10, y, 7, 0, 9, 16);
                GameView.drawImageClipped(this.game.imageSource.getEntry(65), x, y, 25, 0, 16, 16);
                break;
            case 2:
                GameView.drawImageClipped(this.game.imageSource.getEntry(65), x - 10, y, 16, 0, 9, 16);
                GameView.drawImageClipped(this.game.imageSource.getEntry(65), x, y, 25, 0, 16, 16);
        }

    }

    /**
     * Draws a vertical menu of count rows cut from label; returns the chosen row, -2 on back, or -999.
     */
    public int drawListMenu(CanvasPainter painter, String label, int itemWidth, int count, int x, int y) {
        // Each item is itemWidth characters wide, at 16 pixels per character plus a 20-pixel
        // margin; itemWidth 4 gives 84. The height uses MainLayout.cardHeightAlt per row, while
        // the rows below are stepped 20 pixels apart.
        int boxWidth = itemWidth * 16 + 20;
        int boxHeight = MainLayout.cardHeightAlt * count + 20;
        // A full-screen hit area with id 4 goes first, then one per row with id 51712 + row; the
        // row ids share the high byte, so the row number sits in the low byte.
        Scene.current.setItem(4, 0, 0, Display.width, Display.height);
        this.drawPanel(painter, x, y, boxWidth, boxHeight);
        int drawY = y;

        for(int row = 0; row < count; ++row) {
            Scene.current.setItem(51712 + row, x, drawY, boxWidth, 20);
            painter.setColor(16777215);
            if(row == this.selectedIndex) {
                painter.setColor(15485982);
            }

            // Row r shows the slice of label starting at r * itemWidth, centred in the box.
            painter.drawStringInBox(label, row * itemWidth, itemWidth, x + (boxWidth >> 1), drawY, 17);
            drawY += 20;
        }

        int result;
        // Returns -2 for action 4 and the highlighted row for 5, 12 or 23; 9/19 and 15/20 move the
        // highlight through GameView.prevIndex and nextIndex. -999 means no choice this frame.
        switch(GameView.lastAction) {
            case 4:
                result = -2;
                break;
            case 5:
            case 12:
            case 23:
                result = this.selectedIndex;
                break;
            case 9:
            case 19:
                this.selectedIndex = GameView.prevIndex(this.selectedIndex, count, true);
                result = -999;
                break;
            case 15:
            case 20:
                this.selectedIndex = GameView.nextIndex(this.selectedIndex, count, true);
                result = -999;
                break;
            default:
                // Touch: the first tap on a row only highlights it, and a tap on the row already
                // highlighted confirms it; a negative value from maskedValue means no row was hit.
                int hit = this.maskedValue(51712, 65280, 255);
                if(hit < 0) {
                    result = -999;
                } else {
                    if(hit == this.selectedIndex) {
                        result = this.selectedIndex;
                    } else {
                        this.selectedIndex = hit;
                        result = -999;
                    }
                }
        }

        return result;
    }

    @Override
    public void paint(CanvasPainter painter) {
        // Each case draws its view and handles this frame's input; views with a timer count frames
        // in frameCounter, which resolveMode restarts.
        switch(this.currentMode) {
            case 22:
                this.drawMainMenu(painter);
                break;
            case 25:
                // Mode 25 shows game.lastPlayed in the lower half of the screen; action 4 returns
                // to play mode 16384.
                this.drawPanel(painter, 0, Display.height >> 1, Display.width, Display.height >> 1);
                GameRoomScreen.drawTileRow(this.game.lastPlayed, Display.width >> 1, (Display.height >> 1) + 10, ScreenLayout.tileWidth + 4, Display.width - 20, 17);
                GameScreen.setRightKey("返回", 16170857, 9062144);
                switch(GameView.lastAction) {
                    case 4:
                        this.setPendingMode(16384);
                    default:
                        return;
                }
            case 27:
                // Mode 27 draws the widget that resolveMode built on entry.
                this.canvas.backpackScreen.drawReturnButton(painter, this.canvas.activeWidget);
                return;
            case 4096:
                this.drawScoreboard(painter);
                return;
            default:
                return;
            case 8192:
                // Mode 8192 passes frameCounter to drawSeatMarkers and advances it each frame.
                this.game.drawSeatMarkers(painter, this.frameCounter);
                ++this.frameCounter;
                return;
            case 12545:
                this.drawCallPhase(painter);
                return;
            case 12801:
                GameScreen.drawText(painter, "无人叫牌，此局作废", Display.width >> 1, (Display.height >> 1) - 20, 16777215, 0, 17);
                // The no-bid notice stays up for 28 frames before finished is set.
                ++this.frameCounter;
                if(this.frameCounter < 28) {
                    return;
                }

                this.finished = true;
                return;
            case 13057:
                this.drawLandlordResult(painter);
                return;
            case 16384:
                // The play view runs only when game.gameMode is 1; any other value draws nothing
                // here.
                switch(this.game.gameMode) {
                    case 1:
                        this.drawAnimation(painter);
                    default:
                        return;
                }
            case 24576:
                this.drawWaitOrResult(painter);
                return;
            case 61440:
                // Mode 61440 lists game.chatLines in a panel flush with the bottom edge, 20 pixels
                // per line plus 30 of padding, so three lines take 90 pixels; action 5 asks the
                // game for mode 2.
                int length = this.game.chatLines.length;
                int panelHeight = length * 20 + 10 + 20;
                int startY = Display.height - panelHeight;
                this.drawPanel(painter, 0, startY, Display.width, panelHeight);
                painter.setColor(16777215);
                int rowY = startY + 10;

                for(int i = 0; i < length; ++i) {
                    painter.drawString(this.game.chatLines[i], Display.width >> 1, rowY, 17);
                    rowY += 20;
                }

                GameScreen.setLeftKey("返回大厅", 16170857, 9062144);
                switch(GameView.lastAction) {
                    case 5:
                        this.game.setPendingMode(2);
                    default:
                }
        }
    }

    public void drawTimerIcon(CanvasPainter painter, int x, int y) {
        // Counts down from 30 at timer 0 to 0 at 420, e.g. timer 140 shows 20. Java division
        // truncates toward zero, so timer 430 still gives 0 and the clamp catches larger overruns.
        int value = (420 - this.timer) / 14;
        int clamped = value < 0?0:value;
        painter.drawImageAligned(this.game.imageSource.getEntry(69), x, y, 20);
        GameScreen.drawPaddedNumber(painter, this.game.imageSource.getEntry(62), x + 12, y + 9, clamped, 2, true, 17, 7, 10);
    }

    void drawSeatCards(CanvasPainter painter, int x, int y, int phase) {
        // frame is (cardStep >> 2) % 3 and yOffset is 2 for cardStep 4-7, 12-15 and 20-23; e.g.
        // cardStep 13 gives half 6, frame 0, yOffset 2 and table row 3.
        int half = this.cardStep >> 1;
        int frame = (half >> 1) % 3;
        int yOffset;
        if(half % 4 > 1) {
            yOffset = 2;
        } else {
            yOffset = 0;
        }

        int idx = half >> 1;
        // Phase 0 and 1 use images 57/58, 2 uses 60, and 3 uses 59/61; phases 1 and 3 also place
        // the image-70 sprites from the offset tables.
        switch(phase) {
            case 0:
                painter.drawImageAligned(this.game.imageSource.getEntry(57), x + 3, y + 18, 20);
                // Phase 0 takes the fourth 24-pixel column of sheet 58, while phase 1 cycles the
                // first three columns with frame.
                GameView.drawImageClipped(this.game.imageSource.getEntry(58), x, y + yOffset, 72, 0, 24, 27);
                painter.drawImageAligned(this.game.imageSource.getEntry(frame + 66), x + 12, y + 14, 17);
                break;
            case 1:
                painter.drawImageAligned(this.game.imageSource.getEntry(57), x + 3, y + 18, 20);
                GameView.drawImageClipped(this.game.imageSource.getEntry(58), x, y + yOffset, frame * 24, 0, 24, 27);

                for(int j = 0; j < 5; ++j) {
                    // Row idx holds five slots; idx stays within 0 to 5 because cardStep wraps at
                    // 24.
                    if(this.cardXOffsets[idx * 5 + j] >= 0) {
                        painter.drawImageAligned(this.game.imageSource.getEntry(70), this.cardXOffsets[idx * 5 + j] + x, this.cardYOffsets[idx * 5 + j] + y, 20);
                    }
                }
                break;
            case 2:
                // Phase 2 alternates between the two 25-pixel columns of sheet 60 as yOffset flips
                // between 0 and 2.
                GameView.drawImageClipped(this.game.imageSource.getEntry(60), x, y, yOffset / 2 * 25, 0, 25, 37);
                painter.drawImageAligned(this.game.imageSource.getEntry(frame + 66), x + 12, y + 14, 17);
                break;
            default:
                break;
            case 3:
                painter.drawImageAligned(this.game.imageSource.getEntry(59), x - 1, y + 7, 20);
                painter.drawImageAligned(this.game.imageSource.getEntry(61), x + 2, yOffset + y, 20);

                for(int j = 0; j < 5; ++j) {
                    if(this.cardXOffsets[idx * 5 + j] >= 0) {
                        painter.drawImageAligned(this.game.imageSource.getEntry(70), this.cardXOffsets[idx * 5 + j] + x, this.cardYOffsets[idx * 5 + j] + y, 20);
                    }
                }
                break;
        }

        // cardStep advances once per call, so when several seats are drawn in one frame it moves
        // once per seat.
        ++this.cardStep;
        if(this.cardStep >= 24) {
            this.cardStep = 0;
        }

    }

    /**
     * Fills and then outlines the same rectangle, so the border sits over the fill.
     */
    void drawPanel(CanvasPainter painter, int x, int y, int width, int height) {
        painter.setColor(8204609);
        painter.fillRect(x, y, width, height);
        painter.setColor(16687772);
        painter.drawRect(x, y, width, height);
    }

    /**
     * Resets per-mode state when switching to the given mode and returns that mode.
     */
    @Override
    protected int resolveMode(int mode) {
        // A mode change restarts finished and frameCounter, which the timed views use as their
        // clock.
        this.finished = false;
        this.frameCounter = 0;
        switch(mode) {
            case 22:
            case 23:
                this.selectedIndex = 0;
                break;
            case 27:
                // Mode 27 builds the widget that paint draws through
                // backpackScreen.drawReturnButton; it is non-interactive and placed 15 pixels from
                // the top.
                Widget widget = new Widget(this, this.canvas);
                this.canvas.activeWidget = widget;
                widget.showCommand(this.canvas.loadingImage, 33);
                widget.interactive = false;
                widget.relayout();
                widget.originY = 15;
                widget.setHeightSpec(LayoutFromBottom15.LAYOUT_TOP_15);
                break;
            case 8192:
                // Hides the top-bar tiles.
                this.mode = -1;
                break;
            case 12545:
                // Bidding starts with face-down tiles in the top bar and a fresh 420-frame clock.
                this.mode = 0;
                this.timer = 0;
                break;
            case 16384:
                // Play starts with the cursor on the first option and a fresh clock.
                this.cursor = 0;
                this.timer = 0;
        }

        return mode;
    }

    /**
     * Draws a small icon clipped from sprite 0; the clipped part depends on kind.
     */
    public void drawSeatIcon(int x, int y, int kind) {
        // The slices lie side by side in sheet 0: kinds 0 and 1 are 7 pixels wide, kinds 2 to 4
        // are 11 wide, starting at columns 0, 7, 14, 25 and 36. Unknown kinds pass width 0.
        int width;
        int offset;
        switch(kind) {
            case 0:
                width = 7;
                offset = 0;
                break;
            case 1:
                width = 7;
                offset = 7;
                break;
            case 2:
                width = 11;
                offset = 14;
                break;
            case 3:
                width = 11;
                offset = 25;
                break;
            case 4:
                width = 11;
                offset = 36;
                break;
            default:
                width = 0;
                offset = 0;
        }

        GameView.drawImageClipped(this.game.imageSource.getEntry(0), x, y, offset, 0, width, 11);
    }

    /**
     * The focused seat gets the bid picker; other seats see the current bid and a waiting message
     * naming game.focusSeat. Input and the 420-frame timeout are handled after drawing.
     */
    public void drawCallPhase(CanvasPainter painter) {
        if(this.game.isFocusedSeat()) {
            int flash;
            // The arrows move outward by 3 pixels for 4 of every 8 frames.
            if(GameView.frameCount % 8 < 4) {
                flash = 3;
            } else {
                flash = 0;
            }

            painter.drawImageAligned(this.game.imageSource.getEntry(54), Display.width >> 1, ScreenLayout.popupHeight, 17);
            GameView.drawImageClipped(this.game.imageSource.getEntry(55), (Display.width >> 1) - 39 - flash, ScreenLayout.popupHeight + 6, 0, 0, 11, 19);
            GameView.drawImageClipped(this.game.imageSource.getEntry(55), (Display.width >> 1) + 28 + flash, ScreenLayout.popupHeight + 6, 11, 0, 11, 19);
            // Hit areas 23, 21 and 22 cover the centre and the two arrows; the input switch below
            // treats the same ids as confirm, previous and next.
            this.setItem(23, Display.width - 46 >> 1, ScreenLayout.popupHeight, 46, 28);
            this.setItem(21, (Display.width >> 1) - 54, ScreenLayout.popupHeight, 30, 30);
            this.setItem(22, (Display.width >> 1) + 28, ScreenLayout.popupHeight, 30, 30);
            // The badge shows seatIndex + lastBid and is hidden once that sum passes 3.
            if(this.seatIndex + this.game.lastBid <= 3) {
                this.drawRankBadge((Display.width >> 1) - 2, ScreenLayout.popupHeight + 6, this.seatIndex + this.game.lastBid);
            }

            // The timer sits beside the player's own seat: seats left of centre get a fixed x (52,
            // or 62 on screens taller than 220), others sit 20 or 30 pixels left of their seatX.
            int seatType = this.game.seats[this.game.mySeat.type].id;
            if(Display.height <= 220) {
                this.drawTimerIcon(painter, this.game.seatX[seatType] < Display.width >> 1?52:this.game.seatX[seatType] - 10 - 10, this.game.seatY[seatType]);
            } else {
                this.drawTimerIcon(painter, this.game.seatX[seatType] < Display.width >> 1?62:this.game.seatX[seatType] - 10 - 20, this.game.seatY[seatType]);
            }

            GameScreen.setLeftKey("叫牌", 16170857, 9062144);
        } else {
            // Other seats' badge shows lastBid as is when it is 0 and lastBid - 1 otherwise.
            if(this.game.lastBid == 0) {
                this.drawRankBadge((Display.width >> 1) - 2, ScreenLayout.popupHeight + 6, this.game.lastBid);
            } else {
                this.drawRankBadge((Display.width >> 1) - 2, ScreenLayout.popupHeight + 6, this.game.lastBid - 1);
            }

            GameScreen.drawText(painter, "等待" + this.game.seats[this.game.focusSeat].label + "叫牌", Display.width >> 1, ScreenLayout.popupHeight + 6 + 20, 16777215, 0, 1 | 16);
        }

        // Number of picker positions: with lastBid 0 there are 4 (seatIndex 0 to 3), with lastBid
        // 2 there are 2.
        int remaining = 3 - this.game.lastBid + 1;
        ++this.timer;
        // Only the focused seat acts on the timeout, sending value 4 and restarting the clock;
        // other seats keep counting.
        if(this.timer >= 420 && this.game.isFocusedSeat()) {
            this.canvas.sendPacket(GameRoomScreen.buildLeaveRequest(4), 1048784, 0);
            this.timer = 0;
        } else {
            try {
                switch(GameView.lastAction) {
                    case 5:
                    case 12:
                    case 23:
                        if(this.game.isFocusedSeat() && this.seatIndex + this.game.lastBid <= 3) {
                            // Confirming sends seatIndex + lastBid + 1 and stores it as the new
                            // lastBid, e.g. lastBid 1 with seatIndex 1 sends 3; the guard keeps
                            // the value at 4 or below.
                            this.canvas.sendPacket(GameRoomScreen.buildLeaveRequest(this.seatIndex + this.game.lastBid + 1), 1048784, 0);
                            this.game.lastBid = (byte)(this.seatIndex + this.game.lastBid + 1);
                        }
                        break;
                    case 11:
                    case 21:
                        if(this.game.isFocusedSeat()) {
                            this.seatIndex = GameView.prevIndex(this.seatIndex, remaining, false);
                        }
                        break;
                    case 13:
                    case 22:
                        if(this.game.isFocusedSeat()) {
                            this.seatIndex = GameView.nextIndex(this.seatIndex, remaining, false);
                        }
                        break;
                    // 84934864 is 83886080 + 1048784, the code passed with the bid packet; here
                    // lastBid is set the same way without sending anything.
                    case 84934864:
                        this.game.lastBid = (byte)(this.seatIndex + this.game.lastBid + 1);
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Names the seat whose type equals game.currentSeat (the last match wins, and the name stays
     * empty if none match) together with the multiplier game.lastBid. frameCounter reaches 1 on
     * the first call, so finished is set after one frame.
     */
    public void drawLandlordResult(CanvasPainter painter) {
        String name = "";

        for(int i = 0; i < this.game.seats.length; ++i) {
            if(this.game.seats[i].type == this.game.currentSeat) {
                name = this.game.seats[i].label;
            }
        }

        GameScreen.drawText(painter, name + "成为地主", Display.width >> 1, (Display.height >> 1) - 40, 16777215, 0, 1 | 16);
        GameScreen.drawText(painter, "番数为" + this.game.lastBid + "倍！", Display.width >> 1, (Display.height >> 1) - 40 + 24, 16777215, 0, 1 | 16);
        ++this.frameCounter;
        if(this.frameCounter >= 1) {
            this.finished = true;
        }

    }

    void drawMainMenu(CanvasPainter painter) {
        // The menu sits flush with the bottom edge; this height matches the box height
        // drawListMenu computes for 4 rows.
        int y = Display.height - (MainLayout.cardHeightAlt * 4 + 20);
        int n = this.drawListMenu(painter, this.hintText, 4, 4, 0, y);

        switch (GameView.lastAction) {
            // 50331942 and 50331943 are 50331648 plus 294 and 295, the ids of the dialogs shown
            // for row 3 and for the error below; they send toggle request 3 with false or true.
            case 50331942:
                this.canvas.sendPacket(GameRoomScreen.buildToggleRequest(3, false), 114, -1);
                break;
            case 50331943:
                this.canvas.sendPacket(GameRoomScreen.buildToggleRequest(3, true), 114, -1);
                break;
            // 67109159 is 67108864 + 295; it reopens this menu.
            case 67109159:
                this.setPendingMode(22);
                break;
            // 83886194 is 83886080 + 114, the code sent with the toggle requests above: result 0
            // leaves to game mode 2, 49 shows dialog 295 with the network error detail, and other
            // results dismiss the dialog.
            case 83886194:
                switch (this.canvas.dialogResult) {
                    case 0:
                        this.game.setPendingMode(2);
                        break;
                    case 49:
                        this.canvas.dialogs.showDialog(295, this.canvas.net.task.errorDetail, 1, 1);
                        // Menu item 1 hands the mode change to the chat window, not to
                        // this screen.
                        break;
                    default:
                        this.canvas.dialogs.cancel();
                        break;
                }
                break;
            // 84935162 is 83886080 + 1049082, the code sent with row 0's room request; result 0
            // opens mode 25 to show game.lastPlayed.
            case 84935162:
                switch (this.canvas.dialogResult) {
                    case 0:
                        this.setPendingMode(25);
                        break;
                    default:
                        this.canvas.dialogs.cancel();
                        break;
                }
        }

        // -2 returns to play mode 16384; row 0 requests room data, row 1 opens the chat screen,
        // row 2 enters mode 27, row 3 asks for confirmation with dialog 294; -999 does nothing.
        switch (n){
            case -2:
                this.setPendingMode(16384);
                break;
            case 0:
                this.canvas.sendPacket(GameRoomScreen.buildRoomRequest(0),1049082, -1);
                break;
            case 1:
                this.canvas.chatScreen.setPendingMode(1);
                break;
            case 2:
                this.setPendingMode(27);
                break;
            case 3:
                this.canvas.dialogs.showDialog(294, null, 1, 1);
                break;
            default:
        }

    }
    public void drawTopBar(CanvasPainter painter) {
        // Shown only when mode is 0 or more, and on screens 220 high or less only during modes
        // 12545 and 13057.
        if((Display.height > 220 || this.currentMode == 12545 || this.currentMode == 13057) && this.mode >= 0) {
            this.game.setSeatLayout(true);
            // The three face-down tiles are spaced tileWidth + 4 apart starting one spacing left
            // of centre, so the middle tile lands on the centre x.
            int x = (Display.width >> 1) - ScreenLayout.tileWidth - 4;
            int y;
            if(Display.height <= 220) {
                y = 0;
            } else {
                y = 10;
            }

            if(this.mode == 1) {
                GameRoomScreen.drawTileRow(this.game.extraCards, Display.width >> 1, y, ScreenLayout.tileWidth + 4, Display.width, 1 | 16);
            } else {
                for(int i = 0; i < 3; ++i) {
                    painter.drawImageAligned(this.game.imageSource.getEntry(4), (ScreenLayout.tileWidth + 4) * i + x, y, 17);
                }
            }

        }
    }

    void drawAnimation(CanvasPainter painter) {
        // While pendingAnimation is set, one frame of it is played per call and it is cleared when
        // its case reports done; otherwise the playing turn runs.
        if(this.pendingAnimation != -1) {
            // bounceOffset flips 0, 1, 0, ... and feeds the 3-pixel jitter of the step helpers and
            // animation 7.
            ++this.bounceOffset;
            if(this.bounceOffset > 1) {
                this.bounceOffset = 0;
            }

            boolean done;
            switch(this.pendingAnimation) {
                case 0:
                    // Animation 0 rises with acceleration: stepSpeed grows by 5 every second frame
                    // and is added each frame, giving revealStep 0, 5, 10, 20, 30, 45, ... until y
                    // drops below -155; image 50 shows on alternate frames.
                    int y = ScreenLayout.labelWidth - this.revealStep;
                    painter.drawImageAligned(this.game.imageSource.getEntry(48), (Display.width >> 1) - 13 + 0, y + 0, 20);
                    painter.drawImageAligned(this.game.imageSource.getEntry(49), (Display.width >> 1) - 15 + 0, y + 44 + 0, 20);
                    if(this.subStep > 0) {
                        painter.drawImageAligned(this.game.imageSource.getEntry(50), (Display.width >> 1) - 11 + 0, y + 44 + 0, 20);
                    }

                    done = false;
                    if(1 != 0) {
                        ++this.subStep;
                        if(this.subStep > 1) {
                            this.subStep = 0;
                            this.stepSpeed += 5;
                        }

                        if(y < -155) {
                            done = true;
                        } else {
                            this.revealStep += this.stepSpeed;
                        }
                    }
                    break;
                case 1:
                    // Animation 1 shows images 9 to 12, each for two frames, and ends after eight
                    // frames.
                    painter.drawImageAligned(this.game.imageSource.getEntry(this.revealStep / 2 + 9), (Display.width >> 1) + 0, (Display.height >> 1) + 0, 1 | 2);
                    done = false;
                    if(1 != 0) {
                        ++this.revealStep;
                        if(this.revealStep > 7) {
                            done = true;
                        }
                    }
                    break;
                case 2:
                    // Animations 2 to 5 reuse the step helpers; in the multi-call cases only the
                    // last call advances revealStep, so each copy shows the same step.
                    done = this.drawRevealStep(painter, true, 0, 0);
                    break;
                case 3:
                    this.drawRevealStep(painter, false, -20, 0);
                    done = this.drawRevealStep(painter, true, 20, 0);
                    break;
                case 4:
                    // Starts 2, 4 and 0 make copies at x -20, -40 and 0 enter two steps apart.
                    this.drawDealStep(painter, false, -20, 0, 2);
                    this.drawDealStep(painter, false, -40, 0, 4);
                    done = this.drawDealStep(painter, true, 0, 0, 0);
                    break;
                case 5:
                    this.drawSlideStep(painter, false, -30, -10);
                    this.drawSlideStep(painter, false, 30, -10);
                    done = this.drawSlideStep(painter, true, 0, 0);
                    break;
                case 6:
                    // Animation 6 alternates a white frame with black frames showing images 25 to
                    // 27, ending after seven frames.
                    switch(this.revealStep % 4) {
                        case 0:
                            painter.setColor(16777215);
                            painter.fillRect(0, 0, Display.width, Display.height);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            painter.setColor(0);
                            painter.fillRect(0, 0, Display.width, Display.height);
                            painter.drawImageAligned(this.game.imageSource.getEntry(this.revealStep % 4 + 26 - 1), (Display.width >> 1) + 0, 0 + 0, 1 | 16);
                    }

                    done = false;
                    if(1 != 0) {
                        ++this.revealStep;
                        if(this.revealStep >= 7) {
                            done = true;
                        }
                    }
                    break;
                case 7:
                    int top = 0 + 4;
                    int centerX = (Display.width >> 1) + 0;
                    // Animation 7: images 13 to 15 step down 35 pixels per frame for steps 0 to 5,
                    // then steps 6 to 15 alternate images 16 and 17 at ScreenLayout.iconHeight,
                    // with overlays 18 to 20 from step 10; it ends at step 16.
                    if(this.revealStep < 6) {
                        painter.drawImageAligned(this.game.imageSource.getEntry(this.revealStep % 3 + 13), centerX, this.revealStep * 35 + 4, 3);
                    }

                    int iconHeight = ScreenLayout.iconHeight;
                    int dx = centerX + this.bounceOffset * 3;
                    int dy = iconHeight + this.bounceOffset * 3;
                    if(this.revealStep < 16 && this.revealStep >= 6) {
                        painter.drawImageAligned(this.game.imageSource.getEntry(this.revealStep % 2 + 16), dx, dy, 3);
                        if(this.revealStep > 9) {
                            BitmapImage overlay = this.game.imageSource.getEntry((this.revealStep - 10) % 3 + 18);
                            dx += 3;
                            painter.drawImageAligned(overlay, dx, dy, 3);
                        }
                    }

                    done = false;
                    if(1 != 0) {
                        ++this.revealStep;
                        if(this.revealStep >= 16) {
                            done = true;
                        }
                    }
                    break;
                case 8:
                    // Animation 8 shows the pass message for game.seats[playerIndex] for eight
                    // frames.
                    GameScreen.drawText(painter, this.game.seats[this.playerIndex].label + "过牌", Display.width >> 1, (Display.height >> 1) - 20, 16777215, 0, 17);
                    ++this.revealStep;
                    done = this.revealStep > 7;
                    break;
                default:
                    done = false;
            }

            if(done) {
                this.pendingAnimation = -1;
            }
        } else {
            // timer counts each turn frame, but only the focused seat acts on it.
            ++this.timer;
            if(!this.game.isFocusedSeat()) {
                if(this.game.focusSeat >= 0) {
                    GameScreen.drawText(painter, "等待" + this.game.seats[this.game.focusSeat].label + "出牌", Display.width >> 1, Display.height <= 220?(Display.height >> 1) - 10:(Display.height >> 1) - 40, 16777215, 0, 17);
                }

                // For other seats action 5 opens the menu (mode 22) and action 18 opens chat.
                GameScreen.setLeftKey("系统", 16170857, 9062144);
                switch(GameView.lastAction) {
                    case 5:
                        this.setPendingMode(22);
                        break;
                    case 18:
                        this.canvas.chatScreen.setPendingMode(1);
                }
            } else {
                GameScreen.drawText(painter, "轮到你的回合！", Display.width >> 1, (Display.height >> 1) - 40 + 20, 16777215, 0, 17);
                // The selection is kept as per-code counts in game.tileCounts; the left key reads
                // as pass while it expands to nothing.
                if(GameRoomScreen.expandCounts(this.game.tileCounts).length == 0) {
                    GameScreen.setLeftKey("过牌", 16170857, 9062144);
                } else {
                    GameScreen.setLeftKey("出牌", 16170857, 9062144);
                }

                // options lists the selectable tile codes; cursor and tap hits index into it, and
                // the entry's count in tileCounts marks it selected.
                byte[] options = GameRoomScreen.expandCountsFiltered(this.game.mySeat.data, this.game.filterBytes);
                if(this.timer >= 420) {
                    byte[] pkt;
                    // On timeout with eventCount 0 the last option is added to the selection and
                    // submitted with 1048786; otherwise the selection is cleared and an empty
                    // submission goes out with 1048789.
                    if(this.game.eventCount == 0) {
                        pkt = new byte[1];
                        byte[] codes = GameRoomScreen.expandCountsFiltered(this.game.mySeat.data, this.game.filterBytes);
                        byte last = codes[codes.length - 1];
                        pkt[0] = last;
                        ++this.game.tileCounts[last];
                        this.canvas.sendPacket(this.game.buildSubmitPacket(pkt), 1048786, this, 0, 0);
                    } else {
                        this.game.clearTileCounts();
                        pkt = new byte[0];
                        this.canvas.sendPacket(this.game.buildSubmitPacket(pkt), 1048789, this, 0, 0);
                    }

                    this.timer = 0;
                } else {
                    // The key hint shows only during the first 40 frames of the turn.
                    if(this.timer < 40) {
                        GameScreen.drawText(painter, "2选牌5出牌46切牌", Display.width >> 1, (Display.height >> 1) - 40, 16777215, 0, 17);
                    }

                    GameScreen.setRightKey("取消选择", 16170857, 9062144);
                    switch(GameView.lastAction) {
                        case 4:
                            for(int i = 0; i < this.game.tileCounts.length; ++i) {
                                this.game.tileCounts[i] = 0;
                            }
                            break;
                        // Confirm submits the selection; with nothing selected dialog 111 opens
                        // instead, and its reply 50331759 (50331648 + 111) submits an empty set
                        // with 1048789.
                        case 5:
                        case 12:
                        case 23:
                            byte[] selected = GameRoomScreen.expandCounts(this.game.tileCounts);
                            if(selected.length == 0) {
                                this.canvas.dialogs.showDialog(111, null, 1, 1);
                            } else {
                                this.canvas.sendPacket(this.game.buildSubmitPacket(selected), 1048786, this, 0, 0);
                            }
                            break;
                        case 9:
                        case 19:
                            // Keys 9/19 only select and 15/20 only deselect, so these keys keep
                            // each count at 0 or 1.
                            if(this.game.tileCounts[options[this.cursor]] == 0) {
                                ++this.game.tileCounts[options[this.cursor]];
                            }
                            break;
                        case 11:
                        case 21:
                            this.cursor = GameView.prevIndex(this.cursor, options.length, true);
                            break;
                        case 13:
                        case 22:
                            this.cursor = GameView.nextIndex(this.cursor, options.length, true);
                            break;
                        case 15:
                        case 20:
                            if(this.game.tileCounts[options[this.cursor]] > 0) {
                                --this.game.tileCounts[options[this.cursor]];
                            }
                            break;
                        case 50331759:
                            byte[] pkt = new byte[0];
                            this.canvas.sendPacket(this.game.buildSubmitPacket(pkt), 1048789, this, 0, 0);
                            break;
                        default:
                            // Taps on tile hit areas toggle the tapped option; a negative value
                            // means nothing was hit and the method returns early.
                            int hit = this.maskedValue(830720, 1048320, 255);
                            if(hit < 0) {
                                return;
                            }

                            if(this.game.tileCounts[options[hit]] == 0) {
                                ++this.game.tileCounts[options[hit]];
                            } else {
                                --this.game.tileCounts[options[hit]];
                            }
                    }
                }
            }

        }
    }

    /**
     * Starts the animation from step 0, clearing counters and jitter left by the previous one;
     * drawAnimation ignores turn input until it ends.
     */
    public void setAnimation(int animation) {
        this.pendingAnimation = animation;
        this.subStep = 0;
        this.stepSpeed = 0;
        this.bounceOffset = 0;
        this.revealStep = 0;
    }

    /**
     * Lists every seat with an image from spriteSheet entry limit + 103 and its name; screens 240
     * high or more add the two rates, and taller ones a coin bar. finished is set after 40 frames
     * or on any action other than 268435455.
     */
    public void drawScoreboard(CanvasPainter painter) {
        this.canvas.drawPanel(painter, 0, Display.height, 20, Display.height - 20);
        int y = 40;

        for(int i = 0; i < this.game.seats.length; ++i) {
            this.canvas.drawFrame(painter, 0, y, Display.width, ScreenLayout.marginX);
            GameView.drawImageAlpha(this.canvas.spriteSheet.getEntry(this.game.seats[i].limit + 103), 10, y + 4, 20);
            painter.setColor(16777215);
            // Names start at x 90 on screens 220 wide or less and at ScreenLayout.sideMargin
            // otherwise.
            painter.drawString(this.game.seats[i].label, Display.width <= 220?90:ScreenLayout.sideMargin, y + 4, 20);
            if(Display.height >= 240) {
                // Rates are stored in hundredths. For example, 1234 shows as 12.34. The remainder
                // is zero-padded, so 1205 shows as 12.05.
                painter.drawString("胜率" + this.game.seats[i].width / 100 + "." + (this.game.seats[i].width % 100 < 10?"0":"") + this.game.seats[i].width % 100 + "%", ScreenLayout.sideMargin, y + 26, 20);
                painter.drawString("掉线率" + this.game.seats[i].height / 100 + "." + (this.game.seats[i].height % 100 < 10?"0":"") + this.game.seats[i].height % 100 + "%", ScreenLayout.sideMargin, y + 48, 20);
                if(Display.height > 240) {
                    this.canvas.drawCoinBar(this.game.seats[i].flags, this.game.seats[i].count, ScreenLayout.sideMargin, y + 70, 2, true);
                }
            }

            // Rows step by ScreenLayout.marginX + 10, the frame height plus a 10-pixel gap.
            y += ScreenLayout.marginX + 10;
        }

        ++this.frameCounter;
        if(this.frameCounter >= 40) {
            this.finished = true;
        }

        if(GameView.lastAction != 268435455) {
            this.finished = true;
        }

    }

    /**
     * Once finished is set it shows a waiting message with a back-to-lobby key; before that it
     * shows the chat lines, a figure per seat and, on frame 20, the player's result dialog.
     */
    public void drawWaitOrResult(CanvasPainter painter) {
        if(this.finished) {
            GameScreen.drawText(painter, "等待其他玩家响应", Display.width >> 1, Display.height - 40 >> 1, 16777215, 0, 17);
            GameScreen.setRightKey("返回大厅", 16170857, 9062144);
            // Action 4 asks dialog 299 first; 50331947 (50331648 + 299) sends toggle request 2.
            switch(GameView.lastAction) {
                case 4:
                    this.canvas.dialogs.showDialog(299, null, 1, 1);
                    return;
                case 50331947:
                    this.canvas.sendPacket(GameRoomScreen.buildToggleRequest(2, false), 1048791, this.game, 2, 0);
                    return;
                default:
                    return;
            }
        } else {
            // Centres the chat lines vertically at 20 pixels each, then raises the block by 30.
            int i = ((Display.height - this.game.chatLines.length * 20 >> 1) - 20 - 10);

            for(int i1 = 0; i1 < this.game.chatLines.length; ++i1) {
                GameScreen.drawText(painter, this.game.chatLines[i1], Display.width >> 1, i, 16777215, 0, 17);
                i += 20;
            }

            for(int i2 = 0; i2 < this.game.seats.length; ++i2) {
                int x;
                int type = this.game.seats[i2].id;
                // Seats with id 2 get their figure left of seatX (30 pixels, or 40 on screens 220
                // high or more), others to the right (52 or 62).
                if(Display.height >= 220) {
                    if(this.game.seats[i2].id == 2) {
                        x = this.game.seatX[type] - 30 - 10;
                    } else {
                        x = this.game.seatX[type] + 52 + 10;
                    }
                } else if(this.game.seats[i2].id == 2) {
                    x = this.game.seatX[type] - 30;
                } else {
                    x = this.game.seatX[type] + 52;
                }

                int y = this.game.seatY[type] + 4;
                // Phase 0 or 1 for the seat matching currentSeat, 2 or 3 for the others; the lower
                // one is used when either bonus is negative.
                if(this.game.seats[i2].type == this.game.currentSeat) {
                    if(!(this.game.seats[i2].flagsBonus >= 0 & this.game.seats[i2].countBonus >= 0)) {
                        this.drawSeatCards(painter, x, y, 0);
                    } else {
                        this.drawSeatCards(painter, x, y, 1);
                    }
                } else if(!(this.game.seats[i2].flagsBonus >= 0 & this.game.seats[i2].countBonus >= 0)) {
                    this.drawSeatCards(painter, x, y, 2);
                } else {
                    this.drawSeatCards(painter, x, y, 3);
                }
            }

            // The dialog opens once: frameCounter then becomes 21 and is no longer advanced. Gold
            // is reported when its amount is non-zero, copper otherwise; e.g. flagsBonus -3,
            // countBonus 0 and score -20 give the score-decrease text with 20 and the lost text
            // with 3 gold.
            if(this.frameCounter == 20) {
                int hasWin = this.game.seats[this.game.mySeat.type].flagsBonus > 0 | this.game.seats[this.game.mySeat.type].countBonus > 0? 1:0;
                int goldAbs = Math.abs(this.game.seats[this.game.mySeat.type].flagsBonus);
                int copperAbs = Math.abs(this.game.seats[this.game.mySeat.type].countBonus);
                String outcome;
                if(hasWin != 0) {
                    outcome = "赚了";
                } else {
                    outcome = "输掉了";
                }

                String money;
                if(goldAbs > 0) {
                    money = goldAbs + "金币";
                } else {
                    money = copperAbs + "铜币";
                }

                int score = this.game.seats[this.game.mySeat.type].score;
                String scoreLabel;
                if(score >= 0) {
                    scoreLabel = "积分增加";
                } else {
                    scoreLabel = "积分减少";
                }

                int scoreAbs = Math.abs(score);
                this.canvas.dialogs.showDialog(112, scoreLabel + scoreAbs + "|" + outcome + money, 1, 1);
                ++this.frameCounter;
            } else if(this.frameCounter < 20) {
                ++this.frameCounter;
            }

            // Action 4 asks dialog 299 before leaving and 50331947 (50331648 + 299) sends toggle
            // request 2. 50331760 and 67108976 are 50331648 and 67108864 plus 112, the result
            // dialog's id: the first switches to the waiting view, the second sends the same
            // toggle request.
            switch(GameView.lastAction) {
                case 4:
                    this.canvas.dialogs.showDialog(299, null, 1, 1);
                    return;
                case 50331760:
                    this.finished = true;
                    return;
                case 50331947:
                    this.canvas.sendPacket(GameRoomScreen.buildToggleRequest(2, false), 1048791, this.game, 2, 0);
                    return;
                case 67108976:
                    this.canvas.sendPacket(GameRoomScreen.buildToggleRequest(2, false), 1048791, this.game, 2, 0);
                default:
            }
        }
    }
}
