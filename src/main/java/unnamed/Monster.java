/*
 * A map actor whose behaviour is chosen by state, the constructor's type: state 5 wanders around a
 * home point, state 8 walks to a target along a path computed by owner, state 6 plays effects that
 * may follow another sprite, and states 10 to 12 show fixed models. The constructor picks a sprite
 * id and an image index. The animation comes either straight from canvas.models or lazily from
 * esprCache through onHide, and dirty records whether it is loaded. update moves the monster,
 * onDraw chooses what to draw per state, and drawSpriteRotated renders the current frame's parts.
 * direction and step pick a row and frame of the ModelData shapes table, and tick gates how often
 * frames advance.
 */
package unnamed;

public final class Monster extends Actor {
	/**
	 * Set by placeAt: values 0 and 1 keep a state-5 monster idling in place, and larger values let
	 * update wander it.
	 */
	private int state2;
	short rank;
	/**
	 * Wander centre; isOutOfRange measures distance from this point.
	 */
	short homeX;
	short homeY;
	/**
	 * Index into owner.sprites, followed each frame by state-6 effects with sprite 21, 87 or 93.
	 */
	public short targetIndex;
	/**
	 * Row of the animation's shapes table; moving folds 2 back to 0 and 3 back to 1, and sideways
	 * moves set 0 for right and 1 for left.
	 */
	int direction;
	/**
	 * Frame position within that row, reset to 0 by setDirection and wrapped by advanceFrame.
	 */
	int step;
	/**
	 * Call counter; every advanceFrame call in this class runs only when it is even, which halves
	 * the animation rate, and wandering also picks a new heading on multiples of 16.
	 */
	private int tick = 0;
	private boolean drawable = true;
	int chaseRange = 8;
	/**
	 * Key for esprCache and canvas.models when loading the animation.
	 */
	int spriteId;
	/**
	 * Key for the eimgCache image or the battle spriteBank entry drawn for each part.
	 */
	private int imageIndex;
	private ModelData animation;
	/**
	 * Parallel to levelLabels; drawLabel indexes both with the byte from canvas.flagsArray, so
	 * valid levels are 0 to 10.
	 */
	private static int[] levelColors = { 16777215, 7602024, 16645946, 12345343, 16756308, 16756308, 16777215, 7602024,
			12345343, 16756308, 16645946 };
	private static String[] levelLabels = { "", "精英", "头目", "BOSS", "BOSS", "BOSS", "", "精英", "BOSS", "BOSS", "头目" };

	/**
	 * 怪物类构造方法
	 * @param obj 地图对象
	 * @param itemId 物品ID
	 * @param index 索引
	 * @param type 类型
	 */
	public Monster(MapRenderer obj, short itemId, int index, byte type) {
		super(obj, itemId);
		phase = 3;
		state = type;
		moveStep = index;
		switch (state) {
		case 5:
		case 8:
		case 14:
			// Types 5, 8 and 14 take both ids from canvas tables indexed by this monster's index;
			// dirty starts false so that onHide decides, from the cache, whether an animation is
			// ready.
			spriteId = owner.canvas.valuesA[moveStep];
			imageIndex = owner.canvas.valuesB[moveStep];
			dirty = false;
			onHide();
			break;
		case 10:
			switch (index) {
			case 0:
				spriteId = 30;
				imageIndex = 20;
				animation = owner.canvas.models[30];
				dirty = true;
			}

			break;
		case 11:
			switch (index) {
			case 0:
				spriteId = 35;
				imageIndex = 25;
				animation = owner.canvas.models[35];
				dirty = true;
				break;
			}
			break;
		case 12:
			switch (index) {
			case 0:
				spriteId = 36;
				imageIndex = 26;
				animation = owner.canvas.models[36];
				dirty = true;
				break;
			}
			break;
		case 7:
			int spriteData = ItemDataTable.lookupEntry(moveStep, 7, 28);
			// The packed entry holds the sprite id in its low 16 bits and the image index in bits
			// 16 to 23; e.g. 0x00050012 gives sprite 18 and image 5.
			spriteId = spriteData & '\uffff';
			imageIndex = (spriteData >> 16) & 0xFF;
			dirty = false;
			onHide();
			break;
		case 6:
			// Each image index here is the sprite id minus 10, and the model comes straight from
			// canvas.models rather than the cache.
			switch (index) {
			case 0:
				spriteId = 21;
				imageIndex = 11;
				animation = owner.canvas.models[21];
				break;
			case 3:
				spriteId = 87;
				imageIndex = 77;
				animation = owner.canvas.models[87];
				break;
			case 4:
				spriteId = 93;
				imageIndex = 83;
				animation = owner.canvas.models[93];
				break;
			case 5:
				spriteId = 54;
				imageIndex = 44;
				animation = owner.canvas.models[54];
				break;
			case 1:
			case 6:
			case 7:
			case 8:
				spriteId = 20;
				imageIndex = 10;
				animation = owner.canvas.models[20];
				break;
			case 9:
			case 10:
			case 11:
			case 12:
				// Indexes 9 to 12 map to sprites 31 to 34; e.g. index 10 gives sprite 32, image 22
				// and model 32.
				spriteId = (index - 9 + 31);
				imageIndex = (index - 9 + 21);
				animation = owner.canvas.models[(31 + (index - 9))];
			}

			dirty = true;
			break;
		case 9:
		case 13:
		}
	}

	/**
	 * 更新逻辑
	 */
	@Override
	public void update() {
		// While no animation is loaded, each update retries the cache lookup instead of moving.
		if (!dirty) {
			onHide();
		} else {
			short oldX;
			short oldY;
			switch (state) {
			case 5:
				// Wandering: kind holds the heading (0 up, 1 right, 2 down, 3 left).
				if (state2 <= 1) {
					++tick;
					if (tick % 2 == 0) {
						advanceFrame();
					}
				} else {
					oldX = x;
					oldY = y;
					// If the next 4-pixel step would reach 48 or more from home, only a new
					// heading is chosen and the monster stays put for this tick.
					if (isOutOfRange(kind)) {
						kind = (byte) GameView.randomRange(0, 3);
					} else {
						if (tick % 16 == 0) {
							kind = (byte) GameView.randomRange(0, 3);
						}

						moveInDirection(kind);
						// owner.wanderStep receives the position from before the move; if x and y
						// end up where they were, a new heading is drawn.
						owner.wanderStep(this, oldX, oldY);
						if (oldX == x && oldY == y) {
							kind = (byte) GameView.randomRange(0, 3);
						}
					}
				}
				break;
			case 8:
				// State 8 walks to the target that setTargetPosition stored in scaleY and alpha,
				// and faces direction 2 on arrival.
				if (x == scaleY && y == alpha) {
					setDirection(2);
				} else {
					try {
						// A positive tileX makes it step through stepTowardTarget; a false result
						// zeroes tileX, so the next update calls findPath again.
						if (tileX > 0) {
							if (!owner.stepTowardTarget(this)) {
								tileX = 0;
							}
						} else {
							owner.findPath(this, x, y, scaleY, alpha);
						}
					} catch (Exception ex) {
						x = scaleY;
						y = alpha;
					}
				}
			default:
				break;
			}

		}
	}

	/**
	 * 沿某个方向移动
	 * @param type 类型
	 */
	public void moveInDirection(int type) {
		++tick;
		// Moves 4 pixels per call; vertical moves keep the current left or right facing and only
		// fold directions 2 and 3 back to 0 and 1.
		switch (type) {
		case 0:
			y -= 4;
			if (direction == 2) {
				setDirection(0);
			}

			if (direction == 3) {
				setDirection(1);
			}

			if (tick % 2 == 0) {
				advanceFrame();
			}
			break;
		case 1:
			x += 4;
			if (direction != 0) {
				setDirection(0);
			}

			if (tick % 2 == 0) {
				advanceFrame();
			}
			break;
		case 2:
			y += 4;
			if (direction == 2) {
				setDirection(0);
			}

			if (direction == 3) {
				setDirection(1);
			}

			if (tick % 2 == 0) {
				advanceFrame();
			}
			break;
		case 3:
			x -= 4;
			if (direction != 1) {
				setDirection(1);
			}

			if (tick % 2 == 0) {
				advanceFrame();
			}
		}

	}

	/**
	 * 开始移动
	 * @param xDelta X方向增量.
	 * @param yDelta Y方向增量.
	 */
	@Override
	public void onMove(int xDelta, int yDelta) {
		x += xDelta;
		y += yDelta;
		// Facing codes follow moveInDirection (0 up, 1 right, 2 down, 3 left), and horizontal
		// movement wins: e.g. (-4, 4) first sets 2 and then 3.
		int facingDirection = 0;
		if (xDelta == 0 && yDelta > 0) {
			facingDirection = 2;
		}

		if (xDelta == 0 && yDelta < 0) {
			facingDirection = 0;
		}

		if (xDelta < 0) {
			facingDirection = 3;
		}

		if (xDelta > 0) {
			facingDirection = 1;
		}

		// A zero move leaves the facing, the frame and tick unchanged.
		if (xDelta != 0 || yDelta != 0) {
			changeDirection(facingDirection);
			++tick;
		}

	}

	/**
	 * 设置坐标
	 * @param xPos X坐标
	 * @param yPos Y坐标
	 * @param facing 朝向
	 */
	public void placeAt(int xPos, int yPos, int facing) {
		x = (short) xPos;
		y = (short) yPos;
		// The placement point also becomes the wander centre used by isOutOfRange.
		homeX = (short) xPos;
		homeY = (short) yPos;
		state2 = facing;
		// Only facing 1 turns the sprite; other values keep the current direction but still
		// control wandering through state2.
		if (state2 == 1) {
			setDirection(state2);
		}
	}

	/**
	 * 设置目标地点
	 * @param xPos X坐标
	 * @param yPos Y坐标
	 * @param offset 偏移
	 */
	public void setTargetPosition(int xPos, int yPos, boolean offset) {
		// Offsets the target 60 pixels right or left, e.g. xPos 200 with offset true gives 260,
		// and falls back to xPos when owner.compareBounds returns a negative result for the
		// shifted point.
		int PixelX = (offset ? 60 : -60) + xPos;
		if (owner.compareBounds(PixelX, yPos) >= 0) {
			scaleY = (short) PixelX;
		} else {
			scaleY = (short) xPos;
		}

		alpha = (short) yPos;
	}

	/**
	 * 绘制逻辑
	 * @param g 画笔
	 * @param xOffset 物品x
	 * @param yOffset 物品y
	 */
	@Override
	public void onDraw(CanvasPainter g, int xOffset, int yOffset) {
		// Without an animation, states 5, 7 and 14 show image entry 11 from owner.imageSet
		// instead, 8 pixels lower.
		if (!dirty) {
			switch (state) {
			case 5:
			case 7:
			case 14:
				GameView.graphics.drawImageAligned(owner.imageSet.getEntry(11), x + xOffset, y + yOffset + 8, 33);
			}

		} else {
			switch (state) {
			case 5:
				// When visible, spriteSheet entry 144 is drawn beneath the monster before its own
				// sprite.
				if (visible) {
					g.drawImageAligned(owner.canvas.spriteSheet.getEntry(144), x + xOffset, y + yOffset, 3);
				}

				drawSprite(g, x + xOffset, y + yOffset, false);
				// The name label is skipped while owner.currentMode is 4.
				if (owner.currentMode != 4) {
					drawLabel(g, xOffset, yOffset);
				}
				break;
			case 6:
				// Sprites 21, 87 and 93 track owner.sprites[targetIndex], and they are reset as
				// soon as that sprite's phase becomes 0.
				if ((spriteId == 21 || spriteId == 87 || spriteId == 93) && targetIndex >= 0
						&& targetIndex < owner.sprites.length) {
					if (owner.sprites[targetIndex].phase == 0) {
						reset();
						break;
					}

					x = owner.sprites[targetIndex].x;
					y = owner.sprites[targetIndex].y;
				}

				drawSprite(g, x + xOffset, y + yOffset, false);
				++tick;
				// These sprites and sprite 54 play once: landing on the last frame resets the
				// monster, which clears its animation.
				if (tick % 2 == 0 && advanceFrame() && (spriteId == 21 || spriteId == 87 || spriteId == 93 || spriteId == 54)) {
					reset();
				}
				break;
			case 7:
				drawSprite(g, x + xOffset, y + yOffset, false);
				break;
			case 8:
				// A state-8 monster is hidden unless owner.showSprites is set or it shares the
				// player's moveStep.
				if (!owner.showSprites && moveStep != owner.player.moveStep) {
					return;
				}

				if (visible) {
					g.drawImageAligned(owner.canvas.spriteSheet.getEntry(144), x + xOffset, y + yOffset, 3);
				}

				drawSprite(g, x + xOffset, y + yOffset, false);
			case 9:
			case 13:
			default:
				break;
			case 10:
				drawSprite(g, x + xOffset, y + yOffset, false);
				// Directions 2 and 3 play through once and then return to 0 or 1.
				if (direction > 1) {
					++tick;
					if (tick % 2 == 0 && advanceFrame()) {
						setDirection(direction % 2);
					}
				}
				break;
			case 11:
				if (!visible) {
					return;
				}

				drawSprite(g, x + xOffset, y + yOffset, false);
				break;
			case 14:
				if (visible) {
					g.drawImageAligned(owner.canvas.spriteSheet.getEntry(144), x + xOffset, y + yOffset, 3);
				}

				drawSprite(g, x + xOffset, y + yOffset, false);
			}

		}
	}

	/**
	 * 绘制方法.
	 * @param g 画笔
	 * @param x X坐标
	 * @param y Y坐标
	 * @param flag 标识符
	 */
	public void drawSprite(CanvasPainter g, int x, int y, boolean flag) {
		drawSpriteRotated(g, x, y, flag, 0);
	}

	/**
	 * 精灵旋转绘制
	 * @param g 画布
	 * @param x X坐标
	 * @param y Y坐标
	 * @param flag 是否按屏幕比例缩放横坐标
	 * @param rotation 变换方式，为0时使用当前动画方向的设置
	 */
	public void drawSpriteRotated(CanvasPainter g, int x, int y, boolean flag, int rotation) {
		if (!dirty) {
			return;
		}
		// A missing image ends the draw, except in state 6, which draws from the battle spriteBank
		// instead.
		BitmapImage monsterImage = owner.canvas.eimgCache.get(imageIndex, ObjectCache.defaultImage);
		if (monsterImage == ObjectCache.defaultImage && state != 6) {
			return;
		}
		if (!drawable) {
			return;
		}
		int left = g.getClipLeft();
		int top = g.getClipTop();
		int clWidth = g.getClipWidth();
		int clHeight = g.getClipHeight();
		int delay = getFrameDelay();
		// A rotation of 0 falls back to the current direction's default transform from the shapes
		// table; if that is also 0, the parts are drawn untransformed.
		if (rotation == 0) {
			rotation = delay;
		}
		if (rotation == 0) {
			// groups[frame][1] is the part count. Parts start at offset 8 with four ints each: box
			// index, x and y offset from the anchor, and transform. boxes give each part's source
			// rectangle.
			for (int frame = getFrameIndex(), partCount = animation.groups[frame][1], part = 0, offset = 8; part < partCount; part++, offset += 4) {
				int boxIndex = animation.groups[frame][offset + 0];
				int drawX = animation.groups[frame][offset + 1] + x;
				int drawY = animation.groups[frame][offset + 2] + y;
				int transform = animation.groups[frame][offset + 3];
				int clipX = animation.boxes[boxIndex][0];
				int clipY = animation.boxes[boxIndex][1];
				int clipW = animation.boxes[boxIndex][2];
				int clipH = animation.boxes[boxIndex][3];
				// flag scales each part's horizontal offset by Display.width / 128 in integer
				// division, e.g. a factor of 2 at width 256 and 1 at width 240.
				if (flag) {
					drawX = drawX - x;
					int relX = drawX;
					drawX = (Display.width / 128) * relX;
					drawX = drawX + x;
				}
				// States 5, 7, 8 and 14 draw from the cached image; all others use battle
				// spriteBank entry imageIndex.
				switch (state) {
				case 5:
				case 7:
				case 8:
				case 14:
					ModelData.draw(g, monsterImage, clipX, clipY, clipW, clipH, transform, drawX, drawY, 20);
					break;
				case 9: /* fall through */
				case 13: /* fall through */
				default:
					ModelData.draw(g, owner.canvas.battle.spriteBank.getEntry(imageIndex + 0), clipX, clipY, clipW,
							clipH, transform, drawX, drawY, 20);
					break;
				}
			}

		} else {
			for (int frame = getFrameIndex(), partCount = animation.groups[frame][1], part = 0, offset = 8; part < partCount; part++, offset += 4) {
				int boxIndex = animation.groups[frame][offset + 0];
				int drawX = animation.groups[frame][offset + 1] + x;
				int drawY = animation.groups[frame][offset + 2] + y;
				int transform = animation.groups[frame][offset + 3];
				int clipX = animation.boxes[boxIndex][0];
				int clipY = animation.boxes[boxIndex][1];
				int clipW = animation.boxes[boxIndex][2];
				int clipH = animation.boxes[boxIndex][3];
				int dx = x - drawX;
				int dy = y - drawY;
				// The part's own transform is combined with the rotation through
				// ModelData.symmetryTable.
				int mappedTransform = ModelData.symmetryTable[transform][rotation];
				// Each case moves the part around the anchor. E.g. in case 2 a part at offset 5
				// with width 10 has dx -5 and lands at x - 15, its horizontal mirror. Cases 4 to 7
				// swap the axes, so height shifts x and width shifts y where they are used.
				switch (rotation) {
				default:
					break;
				case 0:
					break;
				case 3:
					drawX = x - (clipW - dx);
					drawY = y - (clipH - dy);
					break;
				case 6:
					drawY = y - (clipW - dx);
					drawX = x - dy;
					break;
				case 5:
					drawY = y - dx;
					drawX = x - (clipH - dy);
					break;
				case 4:
					drawY = y - dx;
					drawX = x - dy;
					break;
				case 1:
					drawY = y - (clipH - dy);
					break;
				case 2:
					drawX = x - (clipW - dx);
					break;
				case 7:
					drawY = y - (clipW - dx);
					drawX = x - (clipH - dy);
				}
				// Scaling comes after rotation, so it stretches the rotated offset.
				if (flag) {
					int scaledX = (drawX - x) * (Display.width / 128);
					drawX = x + scaledX;
				}
				switch (state) {
				case 5:
				case 7:
				case 8:
				case 14:
					ModelData.draw(g, monsterImage, clipX, clipY, clipW, clipH, mappedTransform, drawX, drawY, 20);
					break;
				case 9: /* fall through */
				case 13: /* fall through */
				default:
					ModelData.draw(g, owner.canvas.battle.spriteBank.getEntry(imageIndex + 0), clipX, clipY, clipW,
							clipH, mappedTransform, drawX, drawY, 20);
					break;
				}
			}
		}
	}

	@Override
	protected void onHide() {
		// dirty becomes true only if the cache returned a model, and that flag is what update and
		// the draw methods check.
		animation = (ModelData) owner.canvas.esprCache.getValue(spriteId);
		dirty = animation != null;
	}

	/**
	 * 改变方向.
	 * @param dirType 方向类型
	 */
	public void changeDirection(int dirType) {
		// Uses the same facing rules as moveInDirection without moving; the frame advances when
		// tick is even, and onMove increments tick only after this call.
		switch (dirType) {
		case 0:
			if (direction == 2) {
				setDirection(0);
			}

			if (direction == 3) {
				setDirection(1);
			}
			break;
		case 1:
			if (direction != 0) {
				setDirection(0);
			}
			break;
		case 2:
			if (direction == 2) {
				setDirection(0);
			}

			if (direction == 3) {
				setDirection(1);
			}
			break;
		case 3:
			if (direction != 1) {
				setDirection(1);
			}
		}

		if (tick % 2 == 0) {
			advanceFrame();
		}

	}

	/**
	 * 绘制怪物名字标签
	 * @param g 画笔
	 * @param xOffset xPos
	 * @param yOffset yPos
	 */
	public void drawLabel(CanvasPainter g, int xOffset, int yOffset) {
		// Drawn only when backpackScreen.isEnabled(4); the name is centred on x, and the bracketed
		// rank and label text starts at the name's right edge.
		if (owner.canvas.backpackScreen.isEnabled(4)) {
			byte level = owner.canvas.flagsArray[moveStep];
			int color = levelColors[level];
			String levelText = "(" + rank + levelLabels[level] + ")";
			int nameWidth = GameView.pool.stringWidth(GameScreen.npcNames[moveStep]);
			GameScreen.drawOutlinedText(g, GameScreen.npcNames[moveStep], x + xOffset - (nameWidth >> 1), y + 2 + yOffset,
					color, 0, 20);
			// The bracketed text's colour comes from player.levelColor, comparing the player's
			// level with this monster's rank, while the name uses the level colour.
			int playerColor = owner.player.levelColor(owner.player.level, rank);
			GameScreen.drawOutlinedText(g, levelText, x + xOffset + (nameWidth >> 1), y + 2 + yOffset, playerColor, 0, 20);
		}
	}

	/**
	 * 重置
	 */
	@Override
	public void reset() {
		// With animation null, getFrameCount returns 0, so advanceFrame does nothing until an
		// animation is set again.
		super.reset();
		direction = 0;
		step = 0;
		animation = null;
	}

	/**
	 * 是否超过范围
	 * @param direction 方向
	 * @return true表示超过，false表示没超过
	 */
	public boolean isOutOfRange(int direction) {
		int nextX = x;
		int nextY = y;
		int steps;
		// Directions map to step codes 0→2, 1→6, 2→8 and 3→4 (others 2). Bit value 4 selects a
		// horizontal move and bit value 2 its sign, e.g. code 6 gives x + 4 and code 8 gives y +
		// 4.
		if (direction != 0) {
			if (direction != 2) {
				if (direction == 3) {
					steps = 4;
				} else if (direction == 1) {
					steps = 6;
				} else {
					steps = 2;
				}
			} else {
				steps = 8;
			}
		} else {
			steps = 2;
		}

		int hSign = (steps & 4) >> 2;
		int vSign = 1 - (steps & 2);
		nextY += ((4 - (steps & 4)) >> 2) * 4 * vSign;
		nextX += hSign * 4 * ((steps & 2) - 1);
		// Manhattan distance from home; e.g. home (100, 100), at (144, 100), heading right gives
		// 48, which counts as out of range.
		return Math.abs(nextX - homeX) + Math.abs(nextY - homeY) >= 48;
	}

	/**
	 * @return 步骤
	 */
	public int getStep() {
		return step;
	}

	/**
	 * 设置方向.
	 * @param dir 方向
	 */
	public void setDirection(int dir) {
		direction = dir;
		step = 0;
	}

	/**
	 * 推进一帧动画
	 * @return 返回是否已到达最后一帧.
	 */
	public boolean advanceFrame() {
		boolean needReset;
		// With no frames, step is left alone; otherwise it wraps, so with 4 frames moving from 2
		// to 3 returns true and from 3 to 0 returns false.
		if (getFrameCount() == 0) {
			needReset = false;
		} else {
			++step;
			step %= getFrameCount();
			needReset = step == getFrameCount() - 1;
		}

		return needReset;
	}

	/**
	 * @return 当前帧索引
	 */
	public int getFrameIndex() {
		// Frame entries start at index 4 of the direction's row; with step 2 that is index 8 when
		// entries are paired and 6 otherwise.
		return isLooping() ? animation.shapes[direction][step * 2 + 4] : animation.shapes[direction][step + 4];
	}

	/**
	 * @return 帧数
	 */
	public int getFrameCount() {
		return animation == null ? 0 : animation.shapes[direction][1];
	}

	/**
	 * @return 动画总长度
	 */
	public int getAnimationLength() {
		return animation != null ? animation.getShapeCount() : 0;
	}

	/**
	 * @return 帧数据是否按两项一组存放
	 */
	public boolean isLooping() {
		// Column 2 of the row flags paired entries, and getFrameIndex then skips every second int.
		return animation.shapes[direction][2] == 1;
	}

	/**
	 * @return 当前方向的默认绘制变换
	 */
	public int getFrameDelay() {
		// Column 3 holds the transform that drawSpriteRotated uses when called with rotation 0.
		return animation.shapes[direction][3];
	}

	/**
	 * 获取追踪范围
	 * @return 追踪范围
	 */
	@Override
	public int getRadius() {
		// Defaults to 8 through chaseRange.
		return chaseRange;
	}
}
