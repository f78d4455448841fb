/*
 * Keeps up to 128 received chat messages in a ring and shows them in several modes, chosen by
 * paint from currentMode: a channel browser with tabs (1), a chat input with open slots and side
 * buttons (2), two emote pickers (3 and 7), an action menu or detail panel drawn over a frozen
 * browser (4 and 5), and a bare input view (10). Incoming messages go through readChat and
 * addMessage into msgs. drawMessages plays them as a ticker using msgReadIdx, while selectOption
 * rebuilds alphabet, the filtered index list that drawMessageList draws. Typed text lives in input
 * as raw text, and editor is rebuilt from it after every change; friendIndex is the caret in
 * editor positions. Each paint registers touch regions with setItem, and GameView.lastAction
 * carries those ids or key codes back into the same paint code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ChatWindow extends Scene {
	/**
	 * Indexed by channel type (openType & 0xff) in drawSlots; types outside its length get no
	 * symbol.
	 */
	private static String tabIconChars = "世地私队帮牌";
	/**
	 * Indexed by tab number in drawChannelView, which draws only six or seven tabs.
	 */
	private static String channelSymbols = "全世地私队帮牌设";

	// Ring buffer of the last 128 messages
	private DialogueBox[] msgs;
	/**
	 * Raised on every list or ticker draw; (pulseAnim >> 3) + index & 7 gives a per-message
	 * animation frame that advances every 8 draws.
	 */
	private int pulseAnim;
	/**
	 * Ticker timer. msgReadIdx advances when counter % 39 == 0, and addMessage sets it to 1 when
	 * the ticker is idle, so the first advance comes 38 draws later.
	 */
	private short counter;
	/**
	 * Oldest message still shown by the ticker; equal to msgWriteIdx means there is nothing to
	 * show.
	 */
	private short msgReadIdx = 0;
	/**
	 * First alphabet entry drawn in the channel view; clampScroll keeps rowIdx inside the visible
	 * window.
	 */
	private int scrollOffset = 0;

	/* Position of the highlighted row within the filtered list
	 */
	private int rowIdx = 0;

	/* Index of the highlighted control within the highlighted row
	 */
	private int colIdx = 0;

	/**
	 * Selected tab in the channel view; decrementIndex maps it to a message type, and tab 7 is
	 * treated as settings (mode 8 on chatScreen).
	 */
	private int channelTab = 0;
	/**
	 * Scroll timer for the first ticker line only; it grows by 2 per draw and is zeroed whenever a
	 * message is added.
	 */
	private int tickerOffset = 0;

	/* Controls whether the cursor is on the channel tabs or
	 * within the message list
	 */
	public boolean messageInputEnable = true;

	/**
	 * Next msgs slot to write, wrapped with & 0x7f; selectOption walks backwards from it to list
	 * the newest messages first.
	 */
	private short msgWriteIdx = 0;
	/**
	 * Channel passed to editor.rebuild for the input text; set by openInput and reused by
	 * sendText, deletion and emote insertion.
	 */
	private int inputChannel = 0;
	public int[] colors = {16777215, 8453888, 8454143, 16744640, 16776960, 16744448, 16245690, 16744576, 16711816, 16245690,
			16746496, 16777215, 65280, 8454143, 65280, 16711680, 8453888, 8454143, 16744640, 16776960, 16744448,
			16245690, 16744576, 16711816, 16245690, 16746496, 16777215, 16777215, 16777215, 16777215, 16777215,
			16711680, 16744640, 8454143, 16744448, 8453888, 16245690, 16744576, 16711816, 16245690};

	// Caret position inside the input text
	private int friendIndex = 0;
	private int reservedIndex = 0;

	/* 0 = open slots, 1 = side buttons, 2 = text input
	 */
	private int focusArea = 0;
	/**
	 * Which of the two side buttons is highlighted while focusArea is 1. Button 0 opens the large
	 * emote picker; button 1 opens the editor or sends.
	 */
	private int buttonIdx = 0;
	/**
	 * Slot in openType whose conversation is listed and to which handleInputAction sends. It is
	 * reset to 0 by resolveMode(2) and after pushSlot.
	 */
	private int activeSlot = 0;

	// Highlighted emote in the emote picker
	private int pageIndex = 0;
	/**
	 * Menu labels separated by "|", handed to showMenu in drawActions; badgeFlags there picks
	 * which entries appear.
	 */
	private String actions = "查看资料|回复|加为好友|邀请入队|申请入队|邀请入帮|收为弟子";

	/* Indices into msgs of the messages shown for the current filter,
	 * newest first
	 */
	private StringBuffer alphabet = new StringBuffer();

	// Open chat slots; a type above 4096 is a peer id, else a channel | 0x100
	private int[] openType = new int[8];
	/**
	 * Scratch copies used by pushSlot so the open-slot arrays can be rewritten in place.
	 */
	private int[] openType2 = new int[8];
	private int[] openIdx = new int[8];
	private int[] openIdx2 = new int[8];
	private String[] openName = new String[8];
	private String[] openName2 = new String[8];
	/**
	 * Rendered form of input; supplies the text length, caret geometry, input offsets and the
	 * encoded packet for sending.
	 */
	private DialogueBox editor = new DialogueBox();
	/**
	 * Raw input text with emotes stored as "/fNN"; editor must be rebuilt after every edit so
	 * caret positions stay in step.
	 */
	private StringBuffer input = new StringBuffer();

	public ChatWindow(GameScreen canvas) {
		// reset allocates msgs, so it must run before addMessage or any draw touches the ring.
		super((byte) 2, 40960, canvas);
		reset();
	}

	/**
	 * Lays out the input screen and returns how many messages the list drew. Touch ids 8 and 14 go
	 * to the side buttons and 12 to the text box; paint mode 2 handles these as actions.
	 */
	private int drawChatInput(CanvasPainter graphics, boolean showSlots, boolean showButtons) {
		canvas.fillPanel(graphics, 0, 0, Display.width, Display.height);
		if (showSlots) {
			if (focusArea == 0) {
				canvas.drawButton(graphics, 0, 30, Display.width, 30, false);
			}
			drawSlots(graphics, 32);
		}
		// The list always starts at alphabet entry 0 with no highlighted row or column here.
		int shown = drawMessageList(graphics, 10, 60, ButtonLayout.buttonCount, 0, -1, -1);
		// On 176-wide screens the label is pushed 20 pixels right of centre.
		GameScreen.drawText(graphics, "输入聊天内容", Display.width == 176 ? (Display.width >> 1) + 20 : Display.width >> 1,
				ButtonLayout.buttonY - 20 - 4, 15589055, 6491919, 17);
		if (showButtons) {
			int y = ButtonLayout.buttonBottomY;
			int button = 0;
			int x = 6;
			while (button < 2) {
				if (buttonIdx == button && focusArea == 1) {
					graphics.setColor(16768256);
				} else {
					graphics.setColor(9149539);
				}
				graphics.fillRect(x, y, 24, 24);
				graphics.setColor(0);
				graphics.drawRect(x, y, 24, 24);
				GameView.drawImageClipped(canvas.spriteSheet.getEntry(193), x + 4, y + 4, button * 16, 0, 16, 16);
				button++;
				x += 28;
			}
			setItem(8, 6, y, 24, 24);
			setItem(14, 6 + 28, y, 24, 24);
		}
		graphics.setColor(focusArea == 2 ? 16759808 : 6491919);
		graphics.drawRoundRect(4, ButtonLayout.buttonY, ButtonLayout.buttonX, 88, 2, 2);
		setItem(12, 44, ButtonLayout.buttonY, ButtonLayout.buttonX - 80, 88);
		// Clipping to the input box keeps long editor text inside it; the full-screen clip is
		// restored after the caret is drawn.
		graphics.clipRect(4, ButtonLayout.buttonY, ButtonLayout.buttonX, 88);
		editor.draw(graphics, this, 10, ButtonLayout.buttonY + 2, 0, -1, -1);
		// cursorAt packs the caret as x << 8 | line. For example, 0x1203 is x 18 on line 3, which
		// is drawn at 10 + 18 and 3 * 20 below the box top.
		int caret = editor.cursorAt(friendIndex);
		int caretX = (caret >> 8) + 10;
		int caretY = (caret & 0xff) * 20 + ButtonLayout.buttonY + 2;
		graphics.setColor(16777215);
		graphics.strokeLine(caretX, caretY, caretX, caretY + 20);
		graphics.clipRect(0, 0, Display.width, Display.height);
		return shown;
	}

	/*
	 * Moves the given slot to the front of the open slot list,
	 * dropping the last one when the slot was not open yet
	 */
	private void pushSlot(int type, int avatar, String name) {
		// Snapshot first, because openType is refilled from index 0 while the old order is still
		// being read.
		for (int i = 0; i < 8; i++) {
			openType2[i] = openType[i];
			openIdx2[i] = openIdx[i];
			openName2[i] = openName[i];
		}
		boolean found = false;
		// Only the first entry of the same type is removed, so the pushed slot never appears
		// twice.
		for (int i = 0; i < 8; i++) {
			if (openType2[i] == type) {
				openType2[i] = 0;
				openIdx2[i] = -1;
				openName2[i] = "";
				found = true;
				break;
			}
		}
		// When the slot is new, the last entry is dropped so seven survivors plus the new front
		// entry fit. Example: A..H open, pushing X gives X, A..G.
		if (!found) {
			openType2[7] = 0;
			openIdx2[7] = -1;
			openName2[7] = "";
		}
		openType[0] = type;
		openIdx[0] = avatar;
		openName[0] = name;
		// Compacts survivors after the new front entry, skipping cleared ones. Example: A, B, C
		// open and C pushed again gives C, A, B, and slot 3 stays 0.
		int next = 1;
		for (int i = 0; i < 8; i++) {
			if (openType2[i] != 0) {
				openType[next] = openType2[i];
				openIdx[next] = openIdx2[i];
				openName[next] = openName2[i];
				next++;
			}
		}
	}

	/*
	 * Rebuilds the filtered list for a channel type or a peer id
	 */
	private void selectOption(int type, int peer, boolean reset) {
		// The list is rebuilt from scratch on every call, so entries never go stale.
		alphabet.delete(0, alphabet.length());
		for (int n = 0; n < 128; n++) {
			// n = 0 is the newest message; adding 128 keeps the value positive before masking.
			// Example: msgWriteIdx 0, n 0 gives 127.
			int index = msgWriteIdx - 1 - n + 128 & 0x7f;
			// Stops at the first empty slot or at msgWriteIdx itself, so at most 127 messages are
			// listed.
			if (msgs[index] == null || index == msgWriteIdx) {
				break;
			}
			// A peer filter keeps messages whose flag equals the peer, plus style 2 messages whose
			// index field equals the peer.
			if (peer > 0) {
				if (msgs[index].flag == peer) {
					alphabet.append((char) index);
				} else {
					if (msgs[index].index != peer || msgs[index].style != 2) {
						continue;
					}
					alphabet.append((char) index);
				}
			}
			if (type >= 0) {
				switch (type) {
				// Type 0 lists everything on tab 0; on any other tab it keeps only styles 0 and 8.
				case 0:
					if (this.channelTab == 0) {
						alphabet.append((char) index);
						break;
					}
					if (msgs[index].style != 8 && msgs[index].style != type) {
						break;
					}
					alphabet.append((char) index);
					break;
				// Types 1 to 5 need an exact style match; any other type, such as 6 from tab 7,
				// leaves the list empty.
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					if (msgs[index].style == type) {
						alphabet.append((char) index);
					}
					break;
				default:
					break;
				}
			}
		}
		// Without reset, each new message shifts the list one place down, so rowIdx and
		// scrollOffset also move down by one unless the row is already last.
		if (reset) {
			scrollOffset = 0;
			rowIdx = 0;
		} else if (rowIdx < alphabet.length() - 1) {
			rowIdx++;
			scrollOffset++;
		}
	}

	/**
	 * Draws the tabbed browser. When handleInput is true it also processes lastAction; modes 4 and
	 * 5 pass false to draw it as a frozen background.
	 */
	private void drawChannelView(CanvasPainter graphics, boolean handleInput) {
		this.canvas.fillPanel(graphics, 0, 0, Display.width, Display.height);
		graphics.setColor(16777096);
		graphics.drawString("聊天频道", Display.width >> 1, 10, 17);
		if (messageInputEnable) {
			graphics.setColor(0);
			// The black band marks that the cursor is on the tabs rather than in the list.
			graphics.fillRect(0, 31 - 2, Display.width, 24 + 4);
		}
		int tabCount;
		if (this.canvas.gameRoomScreen.isVisible()) {
			tabCount = 7;
		} else {
			tabCount = 6;
		}
		// Centres the tab strip; subtraction binds before the shift. Example: width 240 with 6
		// tabs gives (240 - 156) >> 1 = 42.
		int x = Display.width - (24 * tabCount + 12) >> 1;
		for (int row = 0; row < 1; row++) {
			int tab = 0;
			while (tab < tabCount) {
				int id = tab + row * tabCount;
				if (this.channelTab == tab) {
					graphics.setColor(16768256);
				} else {
					graphics.setColor(9149539);
				}
				graphics.fillRect(x, 31, 24, 24);
				graphics.setColor(0);
				graphics.drawRect(x, 31, 24, 24);
				// Tab touch regions; handleInput maps ids 34320 and up back to tab numbers.
				Scene.current.setItem(id + 34320, x, 31, 24, 24);
				String symbol = channelSymbols.substring(tab, tab + 1);
				int half = 24 >> 1;
				GameScreen.drawText(graphics, symbol, x + 12, 31 + 2, 16741634, 5982464, 17);
				int step = 24 + 2;
				tab++;
				x += 26;
			}
		}
		// A row is highlighted only while the cursor is in the list; otherwise -1 disables
		// highlighting.
		int shown = drawMessageList(graphics, 10, 67, ButtonLayout.buttonRows, scrollOffset,
				messageInputEnable ? -1 : rowIdx, messageInputEnable ? -1 : colIdx);
		// Clamping uses the count just drawn, so a scroll change shows up on the next frame.
		scrollOffset = clampScroll(scrollOffset, shown, messageInputEnable ? -1 : rowIdx);
		char selected;
		// Falls back to msgs index 0 when rowIdx is outside the list.
		if (rowIdx < alphabet.length() && rowIdx >= 0) {
			selected = alphabet.charAt(rowIdx);
		} else {
			selected = '\0';
		}
		// Arrows bob 2 pixels for 3 of every 8 frames. Their touch ids 9 and 15 reuse the key
		// codes for moving back and forward.
		this.canvas.drawArrow(graphics, ButtonLayout.buttonCenterX, 67 - (GameView.frameCount % 8 < 3 ? 2 : 0), 10, 2);
		Scene.current.setItem(9, ButtonLayout.buttonHalfX, 67, ButtonLayout.buttonSize, ButtonLayout.buttonLeftY);
		GameScreen gameCanvas = this.canvas;
		int arrowX = ButtonLayout.buttonCenterX;
		int bottom = ButtonLayout.buttonHeightSum;
		gameCanvas.drawArrow(graphics, arrowX, (GameView.frameCount % 8 < 3 ? 2 : 0) + bottom, 10, 8);
		Scene.current.setItem(15, ButtonLayout.buttonHalfX, ButtonLayout.buttonHeightSum - ButtonLayout.buttonLeftY,
				ButtonLayout.buttonSize, ButtonLayout.buttonLeftY);
		// The scroll bar appears only on 640-wide displays; its touch id 29200 is handled below.
		if (Display.width == 640) {
			this.canvas.drawScrollBar(graphics, rowIdx, 1, alphabet.length(), ButtonLayout.buttonCenterX - 5, 77, 10,
					ButtonLayout.buttonRows * 20 - 20, 29200);
		}
		// The menu key is offered only for a highlighted message whose sender flag is positive,
		// the same test case 5 uses before opening mode 4.
		if (alphabet.length() != 0 && !messageInputEnable && msgs[selected].flag > 0) {
			GameScreen.setLeftKey("菜单", 16751929, 0);
		}
		GameScreen.setRightKey("返回", 16751929, 0);
		// The hint blinks, showing for 14 of every 16 frames.
		if (GameView.frameCount % 16 < 14) {
			if (this.channelTab == 7) {
				GameScreen.showBottomTextAt("点击设置", 16751929, 0);
			} else if (!messageInputEnable && alphabet.length() != 0) {
				// The hint follows the control under colIdx: 13 and 16 to 25 offer reply, 26 to 31
				// offer view, the same split activateMessage acts on.
				int code = msgs[selected].controlCodeAt(colIdx);
				switch (code) {
				case 13:
					GameScreen.showBottomTextAt("点击回复", 16751929, 0);
					break;
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
					GameScreen.showBottomTextAt("点击查看", 16751929, 0);
					break;
				default:
					if (code < 26 && code >= 16) {
						GameScreen.showBottomTextAt("点击回复", 16751929, 0);
					}
					break;
				}
			} else if (editor.textLength() != 0 || this.channelTab - 1 != 2) {
				GameScreen.showBottomTextAt("点击发言", 16751929, 0);
			}
		}
		if (handleInput) {
			int action = GameView.lastAction;
			// Tab touch regions use ids 34320 + tab. The seventh tab only exists while the card room
			// is active.
			if (action < (this.canvas.gameRoomScreen.isVisible() ? 7 : 6) + 34320 && action >= 34320) {
				int tab = action - 34320;
				if (tab == this.channelTab) {
					// Touching the current tab becomes action 23, so the switch below opens input
					// for it.
					GameView.lastAction = 23;
				} else {
					messageInputEnable = true;
					this.channelTab = tab;
					selectOption(decrementIndex(this.channelTab), -1, true);
					colIdx = 0;
				}
			} else {
				// List rows are registered as 786432 plus the msgs index; the low byte of the
				// result is compared with msgs indices and the bits above it are taken as the
				// column.
				int touched = maskedValue(786432, 2147418112, 65535);
				if (touched >= 0) {
					int touchedIndex = touched & 0xff;
					for (int n = 0; n < alphabet.length(); n++) {
						char index = alphabet.charAt(n);
						if (msgs[index] == null) {
							break;
						}
						if (index == touchedIndex) {
							// A first tap only selects a row and column; a second tap on the same
							// spot activates it.
							if (rowIdx == n && !messageInputEnable && colIdx == touched >> 8) {
								activateMessage(index);
								break;
							}
							rowIdx = n;
							colIdx = touched >> 8;
							messageInputEnable = false;
							break;
						}
					}
				} else if (GameView.lastAction == 29200) {
					// A scroll bar touch moves the cursor into the list at the touched position.
					rowIdx = this.canvas.touchIndex(29200, alphabet.length());
					messageInputEnable = false;
					colIdx = 0;
					scrollOffset = clampScroll(scrollOffset, shown, messageInputEnable ? -1 : rowIdx);
				}
			}
			switch (GameView.lastAction) {
			case 4:
				// Going back clears backpackScreen.initialized before closing this scene.
				this.canvas.backpackScreen.initialized = false;
				cancel();
				break;
			case 5:
				if (alphabet.length() > 0 && msgs[selected].flag > 0 && !messageInputEnable) {
					// Mode 4 draws the action menu for the highlighted message.
					setPendingMode(4);
				}
				break;
			case 9:
			case 19:
				cursorBack();
				break;
			case 11:
			case 21: {
				// On the tabs, left cycles tabs with wrap and refilters; in the list, it cycles
				// colIdx among the message's controls.
				if (messageInputEnable) {
					int count = this.canvas.gameRoomScreen.isVisible() ? 7 : 6;
					this.channelTab = GameView.prevIndex(this.channelTab, count, true);
					selectOption(decrementIndex(this.channelTab), -1, true);
					colIdx = 0;
					break;
				}
				int controls = msgs[selected].countControls();
				if (controls > 0) {
					colIdx = GameView.prevIndex(colIdx, controls, true);
				}
				break;
			}
			case 12:
			case 23: {
				int type = decrementIndex(this.channelTab);
				// On the tabs, type 3 needs a positive teamId (otherwise dialog 180), tab 7 opens
				// settings, and any other tab opens input. In the list it activates the selected
				// control.
				if (messageInputEnable) {
					switch (type) {
					case 3:
						if (this.canvas.playerState.teamId <= 0) {
							this.canvas.dialogs.showDialog(180, null, 1, 0);
							break;
						}
						openInput(this.channelTab, rowIdx);
						focusArea = 2;
						break;
					default:
						if (this.channelTab == 7) {
							this.canvas.chatScreen.setPendingMode(8);
							break;
						}
						openInput(this.channelTab, rowIdx);
						break;
					}
					break;
				}
				if (msgs.length != 0) {
					activateMessage(selected);
					break;
				}
				return;
			}
			case 13:
			case 22: {
				if (messageInputEnable) {
					int count = this.canvas.gameRoomScreen.isVisible() ? 7 : 6;
					this.channelTab = GameView.nextIndex(this.channelTab, count, true);
					selectOption(decrementIndex(this.channelTab), -1, true);
					colIdx = 0;
					break;
				}
				int controls = msgs[selected].countControls();
				if (controls > 0) {
					colIdx = GameView.nextIndex(colIdx, controls, true);
				}
				break;
			}
			case 15:
			case 20:
				// In the list this moves the cursor down. On the tabs it enters the list, but only
				// if something was drawn; tab 7 opens settings instead.
				if (!messageInputEnable) {
					cursorForward();
					break;
				}
				if (this.channelTab == 7) {
					this.canvas.chatScreen.setPendingMode(8);
					break;
				}
				if (shown > 0) {
					messageInputEnable = false;
				}
				break;
			default:
				break;
			}
			// Held keys keep scrolling
			if (GameView.idleFrames > 3) {
				// While a key is held, pendingAction repeats the move every frame after the first
				// few idle frames.
				switch (GameView.pendingAction) {
				case 9:
				case 19:
					cursorBack();
					break;
				case 15:
				case 20:
					if (!messageInputEnable) {
						cursorForward();
						break;
					}
					if (this.channelTab == 7) {
						this.canvas.chatScreen.setPendingMode(8);
						break;
					}
					if (shown > 0) {
						messageInputEnable = false;
					}
					break;
				default:
					break;
				}
			}
			GameScreen.setRightKey("返回", 16751929, 0);
		}
	}

	/**
	 * Returns a scroll that keeps index visible; a negative index leaves it alone. Example: scroll
	 * 5, visible 4, index 10 gives 7; index 3 gives 3.
	 */
	private int clampScroll(int scroll, int visible, int index) {
		return index < 0 ? scroll : index < scroll ? index : index >= scroll + visible ? index - visible + 1 : scroll;
	}

	/**
	 * Converts a channel tab to a message type; tab 0 shows all messages
	 */
	private int decrementIndex(int tab) {
		// Tabs 0 and 1 both give type 0; selectOption tells them apart by checking channelTab.
		return tab > 0 ? tab - 1 : tab;
	}

	/**
	 * Acts on the control at colIdx of msgs[index]. Codes 13 and 16 to 25 open a private reply
	 * through openInput(3, ...), since tab 3 is type 2; codes 26 to 31 switch to mode 9.
	 */
	private void activateMessage(int index) {
		int code = msgs[index].controlCodeAt(colIdx);
		msgs[index].widthAt(colIdx);
		switch (code) {
		case 13:
			openInput(3, rowIdx);
			break;
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
			setPendingMode(9);
			break;
		default:
			if (code < 26 && code >= 16) {
				openInput(3, rowIdx);
			}
			break;
		}
	}

	/**
	 * Moves up without wrapping. At row 0 with scroll 0 the cursor returns to the tabs; colIdx
	 * resets because the new row has other controls.
	 */
	private void cursorBack() {
		if (rowIdx == 0) {
			if (rowIdx == 0 && scrollOffset == 0) {
				messageInputEnable = true;
			}
		} else {
			rowIdx = GameView.prevIndex(rowIdx, alphabet.length(), false);
		}
		colIdx = 0;
	}

	private void removeInputChar(int caret) {
		// offsetOf maps the editor caret to an offset in input; the caller decrements friendIndex
		// afterwards.
		int info = editor.offsetOf(caret);
		int end = 0xffffff & info;
		// Bits 24 and up of offsetOf flag that the caret sits after an emote, which is stored in
		// input as the four characters "/fNN". In that case four characters are deleted; otherwise
		// one. The low 24 bits are the end offset in input.
		input.delete(end - (info >= 16777216 ? 4 : 1), end);
		editor.rebuild(canvas.playerState, inputChannel, input.toString());
	}

	private void cursorForward() {
		// Moves down without wrapping, stopping at the last filtered message.
		rowIdx = GameView.nextIndex(rowIdx, alphabet.length(), false);
		colIdx = 0;
	}

	/*
	 * Sends the input text to the active slot or opens the editor when empty
	 */
	private void handleInputAction(int channel) {
		// With an empty editor it opens the text editor and moves the active slot to the front;
		// for a type 2 channel slot no editor is opened. Otherwise it encodes input and sends it
		// to the chosen target.
		int type = decrementIndex(channelTab);
		if (editor.textLength() == 0) {
			if (openType[activeSlot] < 4096) {
				if (type != 2) {
					canvas.openEditor(3, "");
				}
			} else {
				canvas.openEditor(3, "");
			}
			pushSlot(openType[activeSlot], openIdx[activeSlot], openName[activeSlot]);
			activeSlot = 0;
		} else {
			int target;
			if (channel < 0) {
				// A negative channel means the target comes from the active slot. Example:
				// openType 0x103 gives target 3.
				target = openType[activeSlot] & 0xff;
			} else {
				target = channel;
			}
			if (channel < 0 && openType[activeSlot] > 4096) {
				// Peer slots send a style 2 message carrying the peer id and name, then list that
				// conversation.
				canvas.send(editor.encode(this, false, canvas.playerState, input.toString(), (byte) 2,
						openType[activeSlot], openName[activeSlot]), true);
				selectOption(-1, openType[activeSlot], true);
			} else {
				switch (target) {
				case 0:
					// Channel 0 goes out through sendPacket with its own id instead of send.
					canvas.sendPacket(editor.encode(this, false, canvas.playerState, input.toString(), (byte) 0, 0, ""),
							1048971, -1);
					break;
				case 1:
				case 3:
				case 5:
					canvas.send(editor.encode(this, false, canvas.playerState, input.toString(), (byte) target, 0, ""),
							true);
					break;
				case 2:
					canvas.send(editor.encode(this, false, canvas.playerState, input.toString(), (byte) 2,
							openType[activeSlot], openName[activeSlot]), true);
					break;
				case 4:
					// Type 4 sends are refused with dialog 336 while currentLevelFlag is 3.
					if (canvas.playerState.currentLevelFlag == 3) {
						canvas.dialogs.showDialog(336, null, 1, 0);
						break;
					}
					canvas.send(editor.encode(this, false, canvas.playerState, input.toString(), (byte) 4, 0, ""), true);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Peer ids above 4096 filter by sender; anything else filters by the channel in the low byte.
	 */
	private void showSlot(int type) {
		if (type > 4096) {
			selectOption(-1, type, true);
		} else {
			selectOption(type & 0xff, -1, true);
		}
	}

	/**
	 * Draws alphabet entries from first until rows messages or rows text lines are used, and
	 * returns the count drawn. Example: rows 4 with messages of 2, 1 and 3 lines draws all three
	 * (6 lines); the clip hides the overflow.
	 */
	public int drawMessageList(CanvasPainter graphics, int x, int y, int rows, int first, int selectedRow, int selectedCol) {
		graphics.clipRect(x, y, Display.width, rows * 20);
		pulseAnim++;
		int shown = 0;
		int lines = 0;
		int rowY = y;
		for (; shown < rows && first < alphabet.length() && lines < rows; first++) {
			char index = alphabet.charAt(first);
			if (msgs[index] == null) {
				break;
			}
			if (first == selectedRow) {
				int lineCount = msgs[index].lineCount;
				// The clip is lifted while drawing the highlight, which starts 2 pixels above the
				// row and spans lineCount * 20 + 4 pixels.
				graphics.clipRect(0, 0, Display.width, Display.height);
				canvas.drawButton(graphics, 3, rowY - 2, ButtonLayout.buttonRight, lineCount * 20 + 4, false);
				graphics.clipRect(x, y, Display.width, rows * 20);
			}
			int used = msgs[index].draw(graphics, this, x, rowY, (pulseAnim >> 3) + index & 7,
					first == selectedRow ? selectedCol : -1, index);
			// Each message becomes a touch region whose id carries its msgs index, decoded by
			// drawChannelView.
			Scene.current.setItem(786432 + index, x, rowY, ButtonLayout.buttonEdgeX - 80, used * 20);
			shown++;
			lines += used;
			rowY = used * 20 + rowY;
		}
		graphics.clipRect(0, 0, Display.width, Display.height);
		return shown;
	}

	public PacketChunk buildPacket(String text, int peer, String name) {
		// Replaces the editor contents with text on channel 2, so whatever input was shown there
		// is lost until the next rebuild.
		editor.rebuild(canvas.playerState, 2, text);
		return editor.encode(this, false, canvas.playerState, text, (byte) 2, peer, name);
	}

	public void openInput(int tab, int row) {
		int type = decrementIndex(tab);
		// Channel branch: any type but 2, and for types 0 and 8 only while the cursor is on the
		// tabs. Otherwise the highlighted row's sender becomes a peer slot.
		if ((type != 0 && type != 8 || messageInputEnable) && type != 2) {
			selectOption(type, -1, true);
			pushSlot(type | 0x100, -1, "");
			setChannel("", type);
			inputChannel = type;
			setPendingMode(2);
		} else if (alphabet.length() > 0) {
			// row must be inside alphabet; a sender flag of -1 or 0 cannot be replied to and shows
			// a dialog instead.
			char index = alphabet.charAt(row);
			int sender = msgs[index].flag;
			byte avatar = msgs[index].x;
			String name = msgs[index].getName();
			if (sender == -1) {
				canvas.dialogs.showDialog(205, null, 1, 0);
				return;
			}
			if (sender == 0) {
				canvas.dialogs.showDialog(206, null, 1, 0);
				return;
			}
			selectOption(-1, sender, true);
			pushSlot(sender, avatar, name);
			setChannel("", 2);
			inputChannel = 2;
			setPendingMode(2);
		} else if (type == 0) {
			channelTab = 0;
			selectOption(0, -1, true);
			pushSlot(type | 0x100, -1, "");
			setChannel("", type);
			inputChannel = type;
			setPendingMode(2);
		}
		focusArea = 2;
	}

	@Override
	public void paint(CanvasPainter graphics) {
		switch (currentMode) {
		case 1:
			drawChannelView(graphics, true);
			break;
		case 2: {
			drawChatInput(graphics, true, true);
			// Slot touches use ids 34064 plus the slot. pushSlot keeps open slots packed at the
			// front, so the first slotCount ids are exactly the open ones.
			int action = GameView.lastAction;
			int slotCount = 0;
			for (int i = 0; i < 8; i++) {
				if (openType[i] != 0) {
					slotCount++;
				}
			}
			if (action < 34064 + slotCount && action >= 34064) {
				int slot = action - 34064;
				if (openType[slot] != 0 && activeSlot != slot) {
					activeSlot = slot;
					showSlot(openType[activeSlot]);
				}
			}
			GameScreen.setRightKey("返回", 16751929, 0);
			GameScreen.setLeftKey("表情", 16751929, 0);
			if (GameView.frameCount % 16 < 14) {
				if (editor.textLength() == 0) {
					GameScreen.showBottomTextAt("点击发言", 16751929, 0);
				} else {
					GameScreen.showBottomTextAt("点击发送", 16751929, 0);
				}
			}
			// Keys and touches for the input mode; focusArea decides whether left and right move
			// between slots, side buttons or the caret.
			switch (GameView.lastAction) {
			case 4:
				setPendingMode(1);
				break;
			case 5:
				switch (focusArea) {
				case 1:
					switch (buttonIdx) {
					case 0:
						canvas.chatScreen.setPendingMode(7);
						break;
					case 1:
						if (editor.textLength() != 0) {
							focusArea = 2;
							canvas.openEditor(27, input.toString());
							break;
						}
						handleInputAction(-1);
						break;
					default:
						break;
					}
					break;
				default:
					canvas.chatScreen.setPendingMode(3);
					break;
				}
				break;
			case 8:
				canvas.chatScreen.setPendingMode(7);
				break;
			case 9:
			case 19:
				// focusArea moves between 0 and 2 without wrapping.
				focusArea = GameView.prevIndex(focusArea, 3, false);
				break;
			case 11:
			case 21:
				switch (focusArea) {
				case 0: {
					int previous = activeSlot;
					// Moves to the neighbouring slot only if it is open; otherwise the old slot is
					// restored.
					activeSlot = GameView.prevIndex(activeSlot, 8, false);
					if (openType[activeSlot] != 0 && activeSlot != previous) {
						showSlot(openType[activeSlot]);
						break;
					}
					activeSlot = previous;
					break;
				}
				case 1:
					buttonIdx = GameView.prevIndex(buttonIdx, 2, true);
					break;
				case 2:
					// The caret stays between 0 and the editor length.
					if (friendIndex > 0) {
						friendIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case 12:
			case 23:
				switch (focusArea) {
				case 1:
					switch (buttonIdx) {
					case 0:
						canvas.chatScreen.setPendingMode(7);
						break;
					case 1:
						if (editor.textLength() != 0) {
							focusArea = 2;
							canvas.openEditor(27, input.toString());
							break;
						}
						handleInputAction(-1);
						break;
					default:
						break;
					}
					break;
				case 2:
					handleInputAction(-1);
					break;
				default:
					break;
				}
				break;
			case 13:
			case 22:
				switch (focusArea) {
				case 0: {
					int previous = activeSlot;
					activeSlot = GameView.nextIndex(activeSlot, 8, false);
					if (openType[activeSlot] != 0 && activeSlot != previous) {
						showSlot(openType[activeSlot]);
						break;
					}
					activeSlot = previous;
					break;
				}
				case 1:
					buttonIdx = GameView.nextIndex(buttonIdx, 2, true);
					break;
				case 2:
					if (friendIndex < editor.textLength()) {
						friendIndex++;
					}
					break;
				default:
					break;
				}
				break;
			case 14:
				// Both paths open an editor: with text, type 27 is pre-filled with input; with no
				// text, handleInputAction opens type 3.
				if (editor.textLength() != 0) {
					focusArea = 2;
					canvas.openEditor(27, input.toString());
					break;
				}
				handleInputAction(-1);
				break;
			case 15:
			case 20:
				focusArea = GameView.nextIndex(focusArea, 3, false);
				break;
			case 17:
			case 67:
				// Deletes the character or emote before the caret, then moves the caret back one
				// position.
				if (friendIndex > 0) {
					removeInputChar(friendIndex);
					friendIndex--;
				}
				break;
			case 50331866:
				// Encodes the input as style 8 with the first encode flag set.
				canvas.send(editor.encode(this, true, canvas.playerState, input.toString(), (byte) 8, 0, ""), true);
				break;
			case 84935051:
				switch (canvas.dialogResult) {
				case 0:
					// A dialog result of 0 echoes the player's own line locally as style 0 and
					// clears the input; result 17 shows dialog 218.
					addMessage(DialogueBox.createWithName(canvas.playerState, input.toString(), (byte) 0, 0, "",
							(byte) canvas.mapRenderer.player.stats[0]));
					setChannel("", 0);
					break;
				case 17:
					canvas.dialogs.showDialog(218, null, 1, 1);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		}
		case 3:
		case 7: {
			drawChatInput(graphics, true, true);
			clearItems();
			// Emote picker: 4x4 small sheet or 10x6 large sheet
			int rows;
			if (currentMode == 3) {
				rows = 4;
			} else {
				rows = 10;
			}
			int cols;
			if (currentMode == 3) {
				cols = 4;
			} else {
				cols = 6;
			}
			int total = cols * rows;
			int cellHeight;
			// Cells are 20 pixels on screens up to 240 high and 28 otherwise; small screens add 8
			// pixels of padding. Example: height 320 in mode 7 gives a 168 by 280 panel at y 40.
			if (Display.height <= 240) {
				cellHeight = 0;
			} else {
				cellHeight = 8;
			}
			cellHeight += 20;
			int panelHeight = cellHeight * rows + (Display.height <= 240 ? 8 : 0);
			int cellWidth;
			if (Display.height <= 240) {
				cellWidth = 0;
			} else {
				cellWidth = 8;
			}
			cellWidth += 20;
			int panelWidth = cellWidth * cols + (Display.height <= 240 ? 8 : 0);
			int panelY = Display.height - panelHeight;
			canvas.fillPanel(graphics, 0, panelY, panelWidth, panelHeight);
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					int stepX;
					if (Display.height <= 240) {
						stepX = 0;
					} else {
						stepX = 8;
					}
					stepX += 20;
					int cellX = stepX * col + 4;
					int top = panelY + 4;
					int stepY;
					if (Display.height <= 240) {
						stepY = 0;
					} else {
						stepY = 8;
					}
					stepY += 20;
					int cellY = top + stepY * row;
					if (currentMode == 3) {
						GameView.drawImageClipped(canvas.spriteSheet.getEntry(18), cellX, cellY, col * 20, row * 20, 20, 20);
					} else {
						GameView.drawImageClipped(canvas.spriteSheet.getEntry(19), cellX, cellY, col * 20, row * 20, 20, 20);
					}
					// Cell touch ids are 33808 plus row * cols + col, the same numbering as
					// pageIndex.
					setItem(33808 + col + row * cols, cellX, cellY, (Display.height <= 240 ? 0 : 8) + 20,
							(Display.height <= 240 ? 0 : 8) + 20);
					// The highlight alternates colour every 2 frames; on larger screens two nested
					// rectangles are drawn.
					if (row * cols + col == pageIndex) {
						if (GameView.frameCount % 4 < 2) {
							graphics.setColor(16711680);
						} else {
							graphics.setColor(16711935);
						}
						graphics.drawRect(cellX - (Display.height <= 240 ? 0 : 1), cellY - (Display.height <= 240 ? 0 : 1),
								(Display.height <= 240 ? 0 : 2) + 20, (Display.height <= 240 ? 0 : 2) + 20);
						graphics.drawRect(cellX - (Display.height <= 240 ? 0 : 2), cellY - (Display.height <= 240 ? 0 : 2),
								(Display.height <= 240 ? 0 : 4) + 20, (Display.height <= 240 ? 0 : 4) + 20);
					}
				}
			}
			int action = GameView.lastAction;
			if (action < 33808 + rows * cols && action >= 33808) {
				int picked = action - 33808;
				// Tapping the highlighted cell again becomes action 5 and inserts it.
				if (picked == pageIndex) {
					GameView.lastAction = 5;
				} else {
					pageIndex = picked;
				}
			}
			GameScreen.drawText(graphics, "返回", Display.width - Display.messageX, Display.messageY, 16751929, 0, 24);
			// Anything right of the panel is touch id 4, which returns to input mode.
			setItem(4, panelWidth + 20, 0, Display.width - panelWidth - 20, Display.height);
			switch (GameView.lastAction) {
			case 4:
				setPendingMode(2);
				focusArea = 2;
				break;
			case 5:
			case 12:
			case 23: {
				// The large sheet needs bit 4 of player.flags; without it, dialog 345 is shown and
				// nothing is inserted.
				if (currentMode == 7 && (canvas.mapRenderer.player.flags & 4) == 0) {
					canvas.dialogs.showDialog(345, null, 1, 0);
					break;
				}
				setPendingMode(2);
				int emote;
				// Emotes are numbered 1 to 16 on the small sheet and 17 and up on the large one,
				// padded to two digits. Example: mode 7 with pageIndex 5 gives "/f22"; mode 3 with
				// pageIndex 2 gives "/f03".
				if (currentMode == 3) {
					emote = pageIndex + 1;
				} else {
					emote = pageIndex + 1 + 16;
				}
				String code = new StringBuilder().append("/f").append(emote < 10 ? "0" + emote : "" + emote).toString();
				int caret = friendIndex;
				// Inserted at the input offset of the caret; the caret then advances one position
				// because an emote is a single editor position.
				input.insert(editor.offsetOf(caret) & 0xffffff, code);
				editor.rebuild(canvas.playerState, inputChannel, input.toString());
				friendIndex++;
				focusArea = 2;
				break;
			}
			case 9:
			case 19:
				// Vertical moves step by a whole row and are undone at the edge instead of
				// wrapping.
				pageIndex -= cols;
				if (pageIndex < 0) {
					pageIndex += cols;
				}
				break;
			case 11:
			case 21:
				pageIndex--;
				if (pageIndex < 0) {
					pageIndex++;
				}
				break;
			case 13:
			case 22:
				pageIndex++;
				if (pageIndex >= total) {
					pageIndex--;
				}
				break;
			case 15:
			case 20:
				pageIndex += cols;
				if (pageIndex >= total) {
					pageIndex -= cols;
				}
				break;
			default:
				break;
			}
			break;
		}
		case 4:
			drawChannelView(graphics, false);
			drawActions(graphics);
			break;
		case 5:
			drawChannelView(graphics, false);
			canvas.farmScreen.drawDetail(graphics, this);
			break;
		// Input without slots or side buttons: back cancels the scene, and action 5 opens the
		// editor only when there is text.
		case 10: {
			drawChatInput(graphics, false, false);
			GameScreen.setLeftKey("表情", 16751929, 0);
			GameScreen.setRightKey("返回", 16751929, 0);
			if (GameView.frameCount % 16 < 14) {
				if (editor.textLength() == 0) {
					GameScreen.showBottomTextAt("点击发言", 16751929, 0);
				} else {
					GameScreen.showBottomTextAt("点击发送", 16751929, 0);
				}
			}
			switch (GameView.lastAction) {
			case 4:
				cancel();
				break;
			case 5:
				if (editor.textLength() != 0) {
					focusArea = 2;
					canvas.openEditor(27, input.toString());
				}
				break;
			case 11:
			case 21:
				switch (focusArea) {
				case 2:
					if (friendIndex > 0) {
						friendIndex--;
					}
					break;
				default:
					break;
				}
				break;
			case 13:
			case 22:
				switch (focusArea) {
				case 2:
					if (friendIndex < editor.textLength()) {
						friendIndex++;
					}
					break;
				default:
					break;
				}
				break;
			case 17:
			case 67:
				if (friendIndex > 0) {
					removeInputChar(friendIndex);
					friendIndex--;
				}
				break;
			default:
				break;
			}
			GameScreen.setRightKey("返回", 16751929, 0);
			break;
		}
		default:
			break;
		}
	}

	public void drawFrame(CanvasPainter graphics, int y) {
		// The clip confines the strip image to one 26-pixel ticker line.
		graphics.clipRect(0, y, Display.width, 26);
		graphics.drawImageAligned(canvas.spriteSheet.getEntry(192), 0, y, 20);
		graphics.clipRect(0, 0, Display.width, Display.height);
	}

	/*
	 * Draws the newest messages as a ticker; long messages scroll sideways
	 */
	public void drawMessages(CanvasPainter graphics, int y, int count) {
		// Draws up to count lines starting at msgReadIdx and stops early at msgWriteIdx.
		if (msgReadIdx != msgWriteIdx) {
			if (counter % 39 == 0) {
				msgReadIdx++;
				msgReadIdx &= 0x7f;
			}
			counter++;
			pulseAnim++;
			int line = 0;
			while (line < count) {
				int index = msgReadIdx + line & 0x7f;
				if (index == msgWriteIdx) {
					return;
				}
				if (msgs[index] != null) {
					drawFrame(graphics, y);
					int timer = line == 0 ? tickerOffset : 0;
					// Only the first line scrolls. Example: a 300-pixel message on a 240 screen
					// leaves 80 pixels of overflow, a cycle of 140; it holds for 30 steps, then
					// shifts left up to 109 pixels.
					int overflow = msgs[index].totalWidth() - (Display.width - 10 * 2);
					int shift;
					if (overflow > 0) {
						overflow += 60;
						int phase = timer % overflow;
						shift = phase <= 30 ? 0 : -(phase - 30);
					} else {
						shift = 0;
					}
					msgs[index].draw(graphics, this, shift, y + 1, index + (pulseAnim >> 3) & 7);
					if (line == 0) {
						tickerOffset += 2;
					}
				}
				line++;
				y += 26;
			}
		}
	}

	/**
	 * Draws one line with emote glyphs and a highlighted parenthesised part, scrolling text that
	 * is too wide. Example: 200 pixels free and 260 wide gives shift 0 for phases 0 to 30, 1 to 59
	 * until phase 90, then 60.
	 */
	public void drawText(CanvasPainter graphics, String text, int x, int y, int color, int frame) {
		if (text.length() != 0) {
			graphics.clipRect(x, y, Display.width - x * 2, 22);
			int textWidth = GameView.pool.stringWidth(text) + 20;
			int overflow = textWidth - (Display.width - x * 2);
			int shift;
			if (overflow > 0) {
				int phase = frame % (overflow + 60);
				shift = phase - 30;
				if (phase <= 30) {
					shift = 0;
				}
				overflow += 30;
				if (phase >= overflow) {
					shift = textWidth - (Display.width - x * 2);
				}
			} else {
				shift = 0;
			}
			// Text in parentheses is highlighted
			boolean highlight = false;
			// Character codes 40 and 41 are '(' and ')'; only the first pair is used, and the
			// highlight covers both brackets.
			int open = text.indexOf(40);
			int close = text.indexOf(41);
			text.indexOf(91);
			text.indexOf(93);
			for (int i = 0; i < text.length(); i++) {
				if (i == open) {
					highlight = true;
				}
				if (i > close) {
					highlight = false;
				}
				char ch = text.charAt(i);
				// Codes from 9312 up are emote glyphs: 0 to 15 come from the 4-wide small sheet,
				// 16 to 75 from the 6-wide large sheet. Example: emote 21 is large cell 5, at
				// column 5, row 0.
				int emote = ch - 9312;
				if (emote >= 0 && emote < 76) {
					if (emote < 16) {
						int col = emote % 4;
						int row = emote / 4;
						GameView.drawImageClipped(canvas.spriteSheet.getEntry(18), x - shift, y + 20 - 20, col * 20, row * 20, 20, 20);
						x += 20;
					} else {
						int index = emote - 16;
						int col = index % 6;
						int row = index / 6;
						GameView.drawImageClipped(canvas.spriteSheet.getEntry(19), x - shift, y + 20 - 20, col * 20, row * 20, 20, 20);
						x += 20;
					}
				} else {
					if (highlight) {
						graphics.setColor(16225308);
					} else {
						graphics.setColor(color);
					}
					graphics.drawChar(ch, x - shift, y, 20);
					x = GameView.pool.measureChar(ch) + x;
				}
			}
			graphics.clipRect(0, 0, Display.width, Display.height);
		}
	}

	/**
	 * Reads one message from the stream and stores it through the same filtered path as local
	 * messages.
	 */
	public void readChat(ResourceReader context, DataInputStream stream) throws IOException {
		DialogueBox message = new DialogueBox();
		message.read(context, stream);
		addMessage(message);
	}

	public void sendText(String text) {
		// Replaces the whole input with text, keeping the current channel, and puts the caret at
		// its end.
		setChannel(text, inputChannel);
	}

	public void addMessage(DialogueBox message) {
		// A flag of -1 skips the channel checks; styles 0 and 8, 1 and 4 are dropped unless
		// backpackScreen enables settings 6, 7 and 8.
		if (message.flag != -1) {
			switch (message.style) {
			case 0:
			case 8:
				if (!canvas.backpackScreen.isEnabled(6)) {
					return;
				}
				break;
			case 1:
				if (!canvas.backpackScreen.isEnabled(7)) {
					return;
				}
				break;
			case 4:
				if (!canvas.backpackScreen.isEnabled(8)) {
					return;
				}
				break;
			default:
				break;
			}
		}
		// If the ticker had caught up, its timer restarts so the new message gets its full display
		// time.
		if (msgReadIdx == msgWriteIdx) {
			counter = 1;
		}
		// Once the ring is full, the oldest message is overwritten.
		msgs[msgWriteIdx] = message;
		msgWriteIdx++;
		msgWriteIdx &= 0x7f;
		tickerOffset = 0;
		// Refreshes whichever filtered list is on screen without resetting the cursor.
		if (currentMode == 2) {
			int type = openType[activeSlot] & 0xff;
			if (openType[activeSlot] > 4096) {
				selectOption(-1, openType[activeSlot], false);
			} else {
				selectOption(type, -1, false);
			}
		} else if (isVisible()) {
			selectOption(decrementIndex(channelTab), -1, false);
		}
	}

	@Override
	protected int resolveMode(int mode) {
		clearItems();
		switch (mode) {
		case 1:
			if (currentMode != 4 && currentMode != 5 && currentMode != 9) {
				rowIdx = 0;
				channelTab = 0;
				scrollOffset = 0;
				selectOption(0, -1, true);
			}
			colIdx = 0;
			break;
		case 2:
			activeSlot = 0;
			changed = true;
			editor.style = 0;
			return mode;
		case 3:
		case 7:
			pageIndex = 0;
			break;
		case 4:
		case 8:
			canvas.farmScreen.selectedIndex = 0;
			break;
		case 5:
			break;
		default:
			return mode;
		}
		changed = true;
		return mode;
	}

	/**
	 * Uses the same sheet layout as drawText; indices outside 0 to 75 draw nothing.
	 */
	public void drawEmote(int x, int y, int index) {
		if (index >= 0 && index < 16) {
			int col = index % 4;
			int row = index / 4;
			GameView.drawImageClipped(canvas.spriteSheet.getEntry(18), x, y, col * 20, row * 20, 20, 20);
		} else if (index >= 0 && index < 76) {
			int offset = index - 16;
			int col = offset % 6;
			int row = offset / 6;
			GameView.drawImageClipped(canvas.spriteSheet.getEntry(19), x, y, col * 20, row * 20, 20, 20);
		}
	}

	void drawActions(CanvasPainter graphics) {
		// Style 1 messages get a longer menu than other styles, and the hasLevelFlag test adds one
		// more entry.
		boolean extended = canvas.playerState.hasLevelFlag(1108377600);
		int itemCount;
		if (extended) {
			itemCount = 6;
		} else {
			itemCount = 5;
		}
		char index = alphabet.charAt(rowIdx);
		int sender = msgs[index].flag;
		long badgeFlags;
		if (msgs[index].style == 1) {
			badgeFlags = extended ? 5517840L : 274960L;
		} else {
			itemCount -= 2;
			badgeFlags = extended ? 21008L : 528L;
		}
		if (canvas.mapRenderer.player.level >= 45) {
			// At level 45 and above, entry 6 is appended in the next 4-bit field. Example: with 3
			// entries it fills bits 12 to 15.
			badgeFlags |= (long) (6 << itemCount * 4);
			itemCount++;
		}
		// The menu sits at the bottom, one scrollRowHeight per entry; -2 closes it back to mode 1,
		// and 0 to 7 are entry numbers.
		switch (canvas.farmScreen.showMenu(graphics, actions, 4, itemCount, badgeFlags, 0,
				Display.height - MainLayout.scrollRowHeight * itemCount)) {
		case -2:
			setPendingMode(1);
			break;
		case 0:
			canvas.sendPacket(PacketHandler.packet16847(sender, 904), 1049143, -1);
			break;
		case 1:
			openInput(channelTab, rowIdx);
			break;
		case 2:
			canvas.dialogs.showDialog(203, null, 1, 1);
			break;
		case 3:
			// Team invites are refused with a dialog when bit 2 or bit 0x40 of player.flags is
			// set; a player with no team first sends packet16752.
			if ((canvas.mapRenderer.player.flags & 2) != 0) {
				canvas.dialogs.showDialog(334, null, 1, 0);
				return;
			}
			if ((canvas.mapRenderer.player.flags & 0x40) != 0) {
				canvas.dialogs.showDialog(344, null, 1, 0);
				return;
			}
			if (canvas.playerState.teamId <= 0) {
				canvas.send(canvas.playerState.packet16752(), true);
			}
			canvas.chatScreen.clearItems();
			canvas.sendPacket(canvas.playerState.packet16754(1, sender), 21, -1);
			break;
		case 4:
			canvas.chatScreen.clearItems();
			canvas.sendPacket(canvas.playerState.packet16754(0, sender), 21, -1);
			break;
		case 5:
			canvas.sendPacket(PacketHandler.packet16672(sender, false), 1048949, -1);
			break;
		case 6: {
			// Example: level 75 gives (15 / 10) * 2 + 3 = 5; below level 60 it is always 3.
			int level = canvas.mapRenderer.player.level >= 60 ? (canvas.mapRenderer.player.level - 60) / 10 * 2 + 3 : 3;
			canvas.dialogs.showDialog(232, "对方|" + level, 1, 1);
			break;
		}
		case 7:
			canvas.sendPacket(MapRenderer.createSkillPacket(sender, true), 1049085, -1);
			break;
		default:
			break;
		}
		// Handles replies to dialogs and packets started from this menu; most non-zero dialog
		// results just dismiss.
		switch (GameView.lastAction) {
		case 50331851:
			// Senders with no positive id cannot be targeted and get dialog 335.
			if (sender <= 0) {
				canvas.dialogs.showDialog(335, null, 1, 0);
				break;
			}
			canvas.sendPacket(PacketHandler.packet16686(sender, false), 1048818, 65778);
			break;
		case 50331880:
			canvas.sendPacket(PacketHandler.packet16804(sender), 1048990, -1);
			break;
		case 83886101:
			switch (canvas.dialogResult) {
			case 0:
				break;
			default:
				canvas.dialogs.dismiss();
				break;
			}
			break;
		case 84934898:
			switch (canvas.dialogResult) {
			case 0:
				canvas.dialogs.showDialog(204, null, 1, 0);
				break;
			default:
				break;
			}
			break;
		case 84935029:
			switch (canvas.dialogResult) {
			case 0:
				canvas.dialogs.showDialog(361, null, 1, 0);
				break;
			default:
				canvas.dialogs.dismiss();
				break;
			}
			break;
		case 84935070:
			switch (canvas.dialogResult) {
			case 0:
				canvas.chatScreen.setPendingMode(4);
				break;
			default:
				canvas.dialogs.dismiss();
				break;
			}
			break;
		case 84935165:
			switch (canvas.dialogResult) {
			case 0:
				canvas.mapRenderer.targetId = sender;
				cancel();
				canvas.mapRenderer.confirmTarget(false);
				break;
			default:
				canvas.dialogs.dismiss();
				break;
			}
			break;
		case 84935223:
			switch (canvas.dialogResult) {
			case 0:
				canvas.farmScreen.targetIndex = -1;
				setPendingMode(5);
				break;
			default:
				canvas.dialogs.dismiss();
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the open slots from x 32. With two or more, touch ids 21 and 22 at either end map onto
	 * the left and right slot moves in paint mode 2.
	 */
	public void drawSlots(CanvasPainter graphics, int y) {
		int count = 0;
		int x = 32;
		for (int i = 0; i < 8; i++) {
			if (openType[i] != 0) {
				if (activeSlot == i) {
					graphics.setColor(16768256);
				} else {
					graphics.setColor(9149539);
				}
				graphics.fillRect(x, y, 24, 24);
				graphics.setColor(0);
				graphics.drawRect(x, y, 24, 24);
				Scene.current.setItem(34064 + i, x, y, 24, 24);
				// Peer slots show an avatar, channel slots a symbol
				if (openType[i] > 4096) {
					canvas.mapRenderer.drawAvatar(graphics, openIdx[i], x + 10, y + 10);
				} else {
					int type = openType[i] & 0xff;
					if (type >= 0 && type < tabIconChars.length()) {
						String symbol = tabIconChars.substring(type, type + 1);
						int half = 24 >> 1;
						GameScreen.drawText(graphics, symbol, x + 12, y + 2, 16741634, 5982464, 17);
					}
				}
				int step = 24 + 2;
				x += 26;
				count++;
			}
		}
		if (count >= 2) {
			Scene.current.setItem(21, 0, 0, 32, 32);
			Scene.current.setItem(22, x, 0, 32, 32);
		}
	}

	public void setChannel(String text, int channel) {
		input = new StringBuffer(text);
		editor.rebuild(canvas.playerState, channel, text);
		// The caret is placed after the last editor position, the end of the new text.
		friendIndex = editor.textLength();
	}

	public void reset() {
		// Drops all history and the typed text; the open slots and the filtered list are not
		// cleared.
		msgs = new DialogueBox[128];
		input = new StringBuffer();
		editor.clearTexts();
		msgReadIdx = 0;
		msgWriteIdx = 0;
		colIdx = 0;
	}
}
