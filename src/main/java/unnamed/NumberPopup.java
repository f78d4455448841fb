/*
 * Shows a short popup over the battler in resources.battlers[slot]: either the digits of value
 * rising in steps, or an animated sprite, chosen by the mode kept in flipY. showNumber or
 * beginSequence loads frameData from resources.canvas.models and resets the tick counter. Each
 * drawFrame call then runs drawCountUp or drawBounce, and both call reset2 to clear frameData and
 * state when they finish.
 */
package unnamed;

/**
 * Floating number popup animation drawn with digit frames.
 */
public final class NumberPopup extends AnimatedSprite {
  private int frameTick1 = 0;
  int xOffset = 0;
  int slot = 0;
  int value = 0;
  int rowIndex = 0;
  int period = 2;
  /**
   * Rise in pixels for each of the eight drawn ticks of a count-up; the constructor replaces these
   * zeros.
   */
  private int[] yTable = {0, 0, 0, 0, 0, 0, 0, 0};

  public NumberPopup(BattleScreen resources) {
    super(resources);
    int[] yTable = {0, 4, 22, 24, 24, 24, 24, 24};
    this.yTable = yTable;
    this.paused = true;
  }

  public int beginSequence(int base, int offset, int index, int x, int y) {
    int lastFrame = 0;
    this.frame = 0;
    this.xOffset = offset;
    this.slot = index;
    this.flipY = 15;
    this.imageBase = base;
    // In sprite mode the model index works out to imageBase + 10; the returned value is that
    // model's frame count minus 3.
    this.frameData = resources.canvas.models[-27 + this.imageBase + 37];
    lastFrame = this.getFrameCount() - 3;
    this.offsetX = x;
    this.offsetY = y;
    this.speed = 40;
    this.frameTick1 = 0;
    return lastFrame;
  }

  public void reset2() {
    this.frameData = null;
    this.state = 0;
  }

  public void showNumber(int number, int digitCount, int index, int x, int y, int digits, int base, byte offsetBase) {
    this.value = number;
    this.xOffset = digitCount;
    this.slot = index;
    this.flipY = offsetBase;
    this.imageBase = base + 12;
    this.frameData = this.resources.canvas.models[-12 + this.imageBase + 22];
    this.offsetX = x;
    this.offsetY = y + 1;
    this.speed = 20;
    this.frameTick1 = 0;
    // A digitCount below 10 shifts the start right, otherwise left, and both move it up by digits
    // * 3; for example, digits 2 moves it 6 pixels each way.
    this.flipX = digitCount < 10 ? (byte)0 : (byte)1;
    if (this.flipX == 0) {
      this.offsetX = this.offsetX + digits * 3;
      this.offsetY = this.offsetY - digits * 3;
    } else {
      this.offsetX = this.offsetX - digits * 3;
      this.offsetY = this.offsetY - digits * 3;
    }

    this.rowIndex = digits;
  }

  public void drawFrame(CanvasPainter renderer) {
    // State values 0 and 3 suppress drawing; flipY picks counting digits or a bouncing sprite.
    if (this.state != 0 && this.state != 3) {
      switch(this.flipY) {
        case 14:
        case 17:
        case 18:
        case 19:
          this.drawCountUp(renderer);
          break;
        case 15:
        case 16:
          this.drawBounce(renderer);
      }
    }

  }

  public void drawDigitAt(CanvasPainter renderer, int digit, int x, int y) {
    if (digit >= 0 && digit <= 9 && (this.flipY == 14 || this.flipY == 17 || this.flipY == 18 || this.flipY == 19) && this.state != 0) {
      this.setFrame(digit);
      this.draw(renderer, x, y, false);
    }
  }

  public void drawCountUp(CanvasPainter renderer) {
    int length = 0;
    int rise = 0;
    int drawX = 0;
    int sideOffset = 0;
    int drawY = 0;
    // With rowIndex 2, the first four calls only count. The next eight calls draw with yTable
    // indexes 0 to 7. After the eighth, frameTick1 is 12, 12 - 4 = 8, and reset2 ends the popup.
    if (this.frameTick1 < this.rowIndex * 2) {
      ++this.frameTick1;
    } else {
      length = ("" + this.value).length();
      if (this.flipX == 0) {
        rise = this.yTable[this.frameTick1 - this.rowIndex * 2];
        sideOffset = -10;
      } else {
        rise = this.yTable[this.frameTick1 - this.rowIndex * 2];
        sideOffset = 10;
      }

      drawX = this.resources.battlers[this.slot].offsetX;
      drawY = this.resources.battlers[this.slot].offsetY;
      if (Display.width <= 208) {
        drawX += this.slot < 5 ? -40 : 40;
      }

      for(int i = 0; i < length; ++i) {
        // Subtracting 48 turns each character into its digit; a '-' from a negative value gives
        // -3, which drawDigitAt skips while x still advances by 14.
        this.drawDigitAt(renderer, ("" + this.value).charAt(i) - 48, drawX + sideOffset, drawY - this.speed - rise);
        drawX += 14;
      }

      ++this.frameTick1;
      if (this.frameTick1 - this.rowIndex * 2 >= 8) {
        this.reset2();
      }

    }
  }

  public void drawBounce(CanvasPainter renderer) {
    if (this.flipY != 16) {
      this.draw(renderer, this.resources.battlers[this.slot].offsetX, this.resources.battlers[this.slot].offsetY, false);
    } else {
      // Mode 16 lifts the sprite 40 pixels, then 10 more per tick up to 20: tick 0 draws at -40,
      // tick 1 at -50, and later ticks at -60.
      this.draw(renderer, this.resources.battlers[this.slot].offsetX, this.resources.battlers[this.slot].offsetY - 40 - (this.frameTick1 < 2 ? this.frameTick1 * 10 : 20), false);
    }

    ++this.frameTick1;
    if (this.frameTick1 % this.period == 0 && this.advanceFrame()) {
      this.reset2();
    }

  }
}
