package com.tt365.game2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.ColumnWidths;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.PlayerInfo;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.TouchButton;
import com.tt365.widget.TouchToggle;
import java.lang.reflect.Array;

// 对局画面：棋盘、聊天区与信息表的布局、计分和绘制
public final class GameScreen extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener,
		Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener,
		PanelHost, ScrollListener, PanelListener, Runnable {
	public int boardX;
	public int coordFontSize;
	public int boardY;
	public int boardWidth;
	private byte[][] initialBoard;
	public int boardHeight;
	public short[][] moveOrder;
	public byte[][] board;
	public byte[][] territory;
	public GameConnection connection;
	public int cellSize = 22;
	public int margin = 10;
	public int offsetX = 0;
	public int offsetY = 0;
	public int baseOffsetX = 0;
	public int baseOffsetY = 0;
	public int numberFontSize = 0;
	public int boardSize = 19;
	public int step = 0;
	public boolean marking = false;
	public int state = 0;
	public int[] scores = new int[2];
	public byte result = 4;
	boolean ended = false;
	boolean[] ready = new boolean[2];
	public boolean counting = false;
	public byte turn = -1;
	public boolean canMove = true;
	public boolean undoRequested = false;
	public boolean drawRequested = false;
	public byte lastColor = -1;
	public byte nextColor = -1;
	public PlayerInfo[] players = new PlayerInfo[2];
	public short[] captures = new short[2];
	int[] baseTime = new int[2];
	int[] periodLength = new int[2];
	int[] remainingTime = new int[2];
	int[] extraPeriods = new int[2];
	int[] extraSeconds = new int[2];
	int[] remainingPeriods = new int[2];
	int[] usedPeriods = new int[2];
	boolean timerRunning = false;
	byte requestType = 0;
	int requestStep = 0;
	int requestCount = 0;
	boolean requestSent = false;
	boolean requestReceived = false;
	int[] undoCounts = new int[2];
	int[] passCounts = new int[2];
	int elapsed = 0;
	long startTime = 0L;
	boolean timeWarned = false;
	boolean resigned = false;
	boolean agreed = false;
	Book book = null;
	boolean[] panelShown = new boolean[6];
	public TouchButton menuButton = null;
	public FrameCursor[] cursors = new FrameCursor[2];
	public int avatarSize = 60;
	public boolean soundOff = false;
	public Frame blackClockRect = new Frame();
	public Frame whiteClockRect = new Frame();
	public Frame boardRect = new Frame();
	public Frame buttonRect = new Frame();
	public Frame tableRect = new Frame();
	public Frame chatRect = new Frame();
	public boolean portrait = false;
	public Frame boardDivider = new Frame();
	public Frame sideDivider = new Frame();
	public int dragMode = -1;
	public Frame dragRect = new Frame();
	public int dragIcon = -1;
	public int dragX = 0;
	public int dragY = 0;
	public GridTable table = null;
	public boolean chatLayoutPending = true;
	public boolean boardLayoutPending = true;
	public byte headerMode = 0;
	public int clockFontSize = 2;
	public int nameFontSize = 3;
	public short roomId = 0;
	public boolean idle;
	public boolean timeLow;
	public boolean idleSent;
	public TouchButton optionButton;
	public TouchToggle brightnessToggle;
	public TouchButton chatButton;
	public TouchButton settingsButton;
	public boolean splitLayout;
	public ChatInputEditor chatHistory;
	public Frame chatDivider;
	public InputToolbar inputToolbar;
	public ChatInputEditor chatInput;
	public StyleBar styleBar;
	public TouchButton activePopup;
	public TouchButton activeMenu;
	public double scale;
	public boolean compactMode;
	public CellView[] toolButtons;

	/** 计算棋盘区、聊天区和信息表的位置 */
	private void layoutPanels() {
		int col = 0;
		if (chatLayoutPending) {
			chatLayoutPending = false;
			if (chatHistory == null) {
				chatHistory = new ChatInputEditor(0, this, 0);
				chatInput = new ChatInputEditor(1, this, 0);
				inputToolbar = new InputToolbar(this, 0);
			}
			if (splitLayout) {
				boardRect.x = 0;
				boardRect.y = TT365.topBarHeight;
				if (screenWidth < screenHeight) {
					// 竖屏：棋盘在上，聊天区与信息表在下
					portrait = true;
					boardRect.width = screenWidth;
					boardRect.height = screenHeight * 3 / 4;
					boardDivider.x = 0;
					boardDivider.y = boardRect.y + boardRect.height;
					boardDivider.width = screenWidth;
					boardDivider.height = TT365.dividerSize();
					chatRect.x = 0;
					chatRect.width = screenWidth * 3 / 5;
					chatRect.y = boardDivider.y + boardDivider.height;
					chatRect.height = screenHeight - chatRect.y;
					sideDivider.x = chatRect.x + chatRect.width;
					sideDivider.width = TT365.dividerSize();
					sideDivider.y = boardDivider.y + boardDivider.height;
					sideDivider.height = screenHeight - sideDivider.y;
					tableRect.x = sideDivider.x + sideDivider.width;
					tableRect.y = sideDivider.y;
					tableRect.width = screenWidth - tableRect.x;
					buttonRect.width = tableRect.width;
					buttonRect.x = tableRect.x;
					// Screens under 500 pixels high get a button strip 1.5 lines tall; taller ones
					// take the bottom bar's height.
					if (ChatLayout.screenHeight < 500) {
						buttonRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
					} else {
						buttonRect.height = ChatLayout.screenHeight - ChatLayout.bottomBarTop;
					}
					buttonRect.y = screenHeight - buttonRect.height;
					tableRect.height = buttonRect.y - tableRect.y;
				} else {
					// 横屏：棋盘在左，右侧依次为按钮、信息表和聊天区
					portrait = false;
					boardRect.width = screenWidth * 3 / 4;
					boardRect.height = screenHeight - boardRect.y;
					boardDivider.x = boardRect.x + boardRect.width;
					boardDivider.y = TT365.topBarHeight;
					boardDivider.width = TT365.dividerSize();
					boardDivider.height = screenHeight - boardDivider.y;
					buttonRect.x = boardDivider.x + boardDivider.width;
					buttonRect.width = screenWidth - buttonRect.x;
					buttonRect.y = boardDivider.y;
					if (ChatLayout.screenHeight < 500) {
						buttonRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
					} else {
						buttonRect.height = ChatLayout.screenHeight - ChatLayout.bottomBarTop;
					}
					tableRect.x = buttonRect.x;
					tableRect.width = buttonRect.width;
					tableRect.y = buttonRect.y + buttonRect.height;
					tableRect.height = screenHeight / 3;
					sideDivider.x = tableRect.x;
					sideDivider.width = tableRect.width;
					sideDivider.y = tableRect.y + tableRect.height;
					sideDivider.height = TT365.dividerSize();
					chatRect.x = sideDivider.x;
					chatRect.width = sideDivider.width;
					chatRect.y = sideDivider.y + sideDivider.height;
					chatRect.height = screenHeight - chatRect.y;
				}
			} else {
				boardRect.x = 0;
				boardRect.y = TT365.topBarHeight;
				boardRect.width = screenWidth;
				boardRect.height = bottomBarTop - boardRect.y;
				chatRect.x = 0;
				chatRect.width = screenWidth;
				chatRect.y = bottomBarTop * 2 / 3;
				chatRect.height = screenHeight - chatRect.y;
			}
			// 聊天区自上而下：记录、分割线、工具条、输入框
			int top = chatRect.y;
			int toolbarHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 4 + 4;
			chatDivider.x = chatRect.x;
			chatDivider.width = chatRect.width;
			chatDivider.height = TT365.dividerSize();
			int rest = chatRect.height - toolbarHeight - chatDivider.height;
			// Input gets a third of what is left, clamped to one or two lines, and history takes
			// the rest. With a 300-pixel chat area, lineHeight 40 and a 6-pixel divider: rest 240,
			// input 80, history 160.
			int inputHeight = rest / 3;
			if (inputHeight < ChatLayout.lineHeight) {
				inputHeight = ChatLayout.lineHeight;
			} else if (inputHeight > ChatLayout.lineHeight * 2) {
				inputHeight = ChatLayout.lineHeight * 2;
			}
			int historyHeight = rest - inputHeight;
			chatHistory.setBounds(chatRect.x, top, chatRect.width, historyHeight);
			int dividerY = top + historyHeight;
			chatDivider.y = dividerY;
			int toolbarY = dividerY + chatDivider.height;
			inputToolbar.setBounds(chatRect.x, toolbarY, chatRect.width, toolbarHeight);
			chatInput.setBounds(chatRect.x, toolbarY + toolbarHeight, chatRect.width, inputHeight);
			if (!compactMode && table != null) {
				table.fontIndex = ChatLayout.tableFontIndex;
				table.textColor = ChatLayout.tableTextColor;
				table.rowHeight = ChatLayout.fontHeights[table.fontIndex] + 4;
				// 四列按比例分配宽度
				int[] weights = {3, 5, 3, 4};
				int totalWeight = 0;
				for (int k = 0; k < weights.length; k++) {
					totalWeight += weights[k];
				}
				int[] widths = new int[4];
				int innerWidth = tableRect.width - 2;
				int used = 0;
				for (int k = 0; k < widths.length; k++) {
					widths[k] = weights[k] * innerWidth / totalWeight;
					used += widths[k];
				}
				if (used < innerWidth) {
					widths[1] += innerWidth - used;
				}
				Paint paint = ChatLayout.paints[table.fontIndex];
				// The +1 rounds up the truncated float width of the sample text.
				int twoCharWidth = (int) paint.measureText("\u6211\u6211") + 1;
				int threeCharWidth = (int) paint.measureText("\u6211\u6211\u6211") + 1;
				// 每列至少容得下两个或三个汉字
				for (; col < weights.length; col++) {
					if (weights[col] > 3) {
						if (widths[col] < threeCharWidth + 7) {
							widths[col] = threeCharWidth + 7;
						}
					} else if (widths[col] < twoCharWidth + 7) {
						widths[col] = twoCharWidth + 7;
					}
				}
				table.columns = new ColumnWidths(widths);
				table.bounds = tableRect;
				return;
			}
		}
	}

	/** 计算格子大小、棋盘位置和各处字号 */
	private void layoutBoard() {
		int cell = 9;
		int buttonX = 0;
		if (boardLayoutPending) {
			boardLayoutPending = false;
			refreshMetrics();
			if (boardRect.width > 320) {
				coordFontSize = 17;
			} else if (boardRect.width > 240) {
				coordFontSize = 15;
			} else if (boardRect.width > 170) {
				coordFontSize = 11;
			} else {
				coordFontSize = 9;
			}
			blackClockRect.width = (int) GameScreen.smallPaint.measureText("360:60") + 2;
			blackClockRect.height = smallFontHeight + 2;
			whiteClockRect.width = blackClockRect.width;
			whiteClockRect.height = blackClockRect.height;
			// The cell is the smaller of width/20 and height/20, but never under 9. A 400x600 area
			// gives 20.
			int cellByWidth = boardRect.width / 20;
			int cellByHeight = boardRect.height / 20;
			if (cellByWidth <= cellByHeight) {
				cellByHeight = cellByWidth;
			}
			if (cellByHeight >= 9) {
				cell = cellByHeight;
			}
			// At scale 1.0, with cell 20: cellSize 20, margin 10, boardWidth 400.
			cellSize = (int) (cell * scale);
			margin = cellSize / 2;
			boardWidth = cellSize * boardSize + margin * 2;
			boardHeight = boardWidth;
			boardX = boardRect.x + (boardRect.width - boardWidth) / 2;
			boardY = boardRect.y + (boardRect.height - boardHeight) / 2;
			int halfCell = cell / 2;
			int minBoardSize = cell * boardSize + halfCell * 2;
			// The offsets come from the unscaled cell and never go below 0. At scale 1.5 the board
			// is 600 wide in a 400 area; boardX would be x-100, but the clamp below moves it to x,
			// so a zoomed board runs past the right and bottom edges.
			offsetX = baseOffsetX = (boardRect.width - minBoardSize) / 2;
			offsetY = baseOffsetY = (boardRect.height - minBoardSize) / 2;
			if (offsetX < 0) {
				baseOffsetX = 0;
				offsetX = 0;
			}
			if (offsetY < 0) {
				baseOffsetY = 0;
				offsetY = 0;
			}
			if (boardX < boardRect.x + offsetX) {
				boardX = boardRect.x + offsetX;
			}
			if (boardY < boardRect.y + offsetY) {
				boardY = boardRect.y + offsetY;
			}
			if (table != null) {
				table.offsetY = 0;
				table.offsetX = 0;
			}
			if (ChatLayout.screenClass >= 3) {
				headerMode = 0;
				clockFontSize = 5;
				avatarSize = 60;
				int headerSpace = boardY - boardRect.y;
				if (headerSpace < ChatLayout.headerMinHeight) {
					// 棋盘上方放不下时，把信息挪到棋盘右侧
					headerMode = 2;
					Paint paint = ChatLayout.smallPaint;
					int labelWidth = (int) paint.measureText("\u6bd4\u5206\uff1a10") + 2;
					int p = 0;
					// The loop carries the widest value forward, so labelWidth ends as the largest
					// of the sample label and both player names. Both players must be set.
					while (p < 2) {
						int nameWidth = (int) paint.measureText(players[p].name) + 2;
						if (labelWidth >= nameWidth) {
							nameWidth = labelWidth;
						}
						p++;
						labelWidth = nameWidth;
					}
					if (labelWidth < blackClockRect.width) {
						labelWidth = blackClockRect.width;
					}
					// Moves the board left one pixel at a time until the space on its right fits
					// labelWidth, or boardX reaches 0.
					while (boardX > 0 && boardRect.x + boardRect.width - boardX - boardWidth < labelWidth) {
						boardX--;
					}
				} else {
					headerMode = 1;
				}
				// Mode 1 only happens when headerSpace is at least headerMinHeight, which bounds
				// headerSpace-10 from below.
				if (headerMode == 2) {
					avatarSize = 100;
				} else if (headerSpace >= 160) {
					avatarSize = 150;
				} else {
					avatarSize = headerSpace - 10;
				}
				if (headerMode == 1) {
					clockFontSize = ChatLayout.fontSizeForHeight(headerSpace - 8, 1);
					nameFontSize = ChatLayout.fontSizeForHeight(boardY - boardRect.y - 4, 1);
				} else {
					int spare = boardRect.x + boardRect.width - boardX - boardWidth;
					if (blackClockRect.width <= spare) {
						clockFontSize = ChatLayout.defaultFontSize;
					} else {
						spare -= 10;
						clockFontSize = ChatLayout.fontSizeForWidth("360:60", spare, 1);
					}
					nameFontSize = clockFontSize;
				}
				// The move-number size is the smaller of the two limits, so three digits fit
				// inside half a cell both ways.
				int byHeight = ChatLayout.fontSizeForHeight(cellSize / 2, 0);
				int byWidth = ChatLayout.fontSizeForWidth("100", cellSize / 2, 0);
				if (byHeight <= byWidth) {
					numberFontSize = byHeight;
				} else {
					numberFontSize = byWidth;
				}
				if (compactMode) {
					// 底部按钮排成一行，最后一个靠右
					int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4;
					int buttonHeight = ChatLayout.screenHeight - ChatLayout.bottomBarTop - 8;
					int gap = (ChatLayout.screenWidth - buttonWidth * 6) / 5;
					if (gap > ChatLayout.lineHeight / 4) {
						gap = ChatLayout.lineHeight / 4;
					}
					int barTop = ChatLayout.bottomBarTop;
					int buttonY = (ChatLayout.screenHeight - ChatLayout.bottomBarTop - buttonHeight) / 2 + barTop;
					// All buttons but the last go left to right; the last is set flush against the
					// right edge.
					for (int k = 0; k < toolButtons.length - 1; k++) {
						toolButtons[k].setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
						buttonX += buttonWidth + gap;
					}
					int lastX = ChatLayout.screenWidth - buttonWidth;
					toolButtons[toolButtons.length - 1].setBounds(lastX, buttonY, buttonWidth, buttonHeight);
					return;
				}
			}
		}
	}

	/** 重置对局状态和计时 */
	private void resetGame() {
		// Game and timer fields change under the lock on this; the book and the table are reset
		// after it, and only outside compact mode.
		synchronized (this) {
			for (int k = 0; k < panelShown.length; k++) {
				panelShown[k] = false;
			}
			// Of the six panels, only panel 3 starts shown.
			panelShown[3] = true;
			baseTime[0] = 180000;
			periodLength[0] = 10;
			baseTime[1] = 120000;
			periodLength[1] = 5;
			resetExtraTime();
			// Both players start from the index-0 period and base-time values; the index-1 entries
			// are not used here.
			for (int k = 0; k < 2; k++) {
				remainingPeriods[k] = periodLength[0];
				usedPeriods[k] = 0;
				remainingTime[k] = baseTime[0];
				captures[k] = 0;
			}
			ended = false;
			ready = new boolean[2];
			turn = -1;
			undoRequested = false;
			lastColor = 1;
			nextColor = 1;
			drawRequested = false;
			timerRunning = false;
			requestType = 0;
			requestStep = 0;
			requestCount = 0;
			requestSent = false;
			requestReceived = false;
			undoCounts = new int[2];
			passCounts = new int[2];
			elapsed = 0;
			startTime = System.currentTimeMillis();
			step = 0;
			drawRequested = false;
			resigned = false;
			agreed = false;
			timeWarned = false;
		}
		if (!compactMode) {
			loadBook(book);
			if (table != null) {
				if (table.rows != null) {
					table.rows.clear();
				}
				table.offsetY = 0;
				table.offsetX = 0;
			}
		}
	}

	/** 直接在画面上重绘聊天区 */
	private void drawChat() {
		// Locks only the chat rectangle, so the rest of the surface is not redrawn. Skipped while
		// hidden or busy.
		if (isVisible() && !isBusy()) {
			Canvas canvas = null;
			int locked = 0;
			try {
				canvas = TT365.view.holder.lockCanvas(new Rect(chatRect.x, chatRect.y, chatRect.x + chatRect.width,
						chatRect.y + chatRect.height));
				if (canvas != null) {
					locked = 1;
					chatHistory.draw(canvas);
					// The clip is widened back to the whole chat rectangle between widgets, so a
					// clip left by one child does not cut off the next.
					canvas.clipRect(chatRect.x, chatRect.y, chatRect.x + chatRect.width, chatRect.y + chatRect.height,
							Region.Op.UNION);
					chatInput.draw(canvas);
					canvas.clipRect(chatRect.x, chatRect.y, chatRect.x + chatRect.width, chatRect.y + chatRect.height,
							Region.Op.UNION);
					inputToolbar.draw(canvas);
					canvas.clipRect(chatRect.x, chatRect.y, chatRect.x + chatRect.width, chatRect.y + chatRect.height,
							Region.Op.UNION);
					TT365View.drawDivider(canvas, chatDivider);
					if (dragMode == 3) {
						canvas.clipRect(chatRect.x, chatRect.y, chatRect.x + chatRect.width,
								chatRect.y + chatRect.height, Region.Op.UNION);
						TT365View.drawFrame(canvas, dragRect);
						if (dragIcon != -1) {
							TT365View.drawIcon(canvas, dragX, dragY, dragIcon);
						}
					}
				} else {
					locked = 0;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Unlocks only when lockCanvas returned a canvas. Errors while drawing are caught
			// above, so the unlock still happens.
			if (locked != 0) {
				try {
					TT365.view.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable e) {}
			}
			// Pressed scroll arrows are released after every redraw.
			try {
				if (chatHistory != null && chatHistory.upButton != null && chatHistory.upButton.pressed) {
					chatHistory.upButton.release();
				}
				if (chatHistory != null && chatHistory.downButton != null && chatHistory.downButton.pressed) {
					chatHistory.downButton.release();
				}
				if (chatInput != null && chatInput.upButton != null && chatInput.upButton.pressed) {
					chatInput.upButton.release();
				}
				if (chatInput != null && chatInput.downButton != null && chatInput.downButton.pressed) {
					chatInput.downButton.release();
				}
			} catch (Throwable e) {}
		}
	}

	private void resetExtraTime() {
		extraPeriods[0] = 3;
		extraSeconds[0] = 10;
		extraPeriods[1] = 2;
		extraSeconds[1] = 5;
	}

	/** 按标记后的棋盘统计双方得分 */
	private void countScore() {
		int empty = 0;
		int odd = 0;
		int even = 0;
		for (int row = 0; row < boardSize; row++) {
			for (int col = 0; col < boardSize; col++) {
				if (territory[row][col] == 0) {
					empty++;
				} else if (territory[row][col] % 2 == 1) {
					odd++;
				} else {
					even++;
				}
			}
		}
		if (empty != 0) {
			empty *= 5;
		}
		scores[0] = odd * 10 + empty;
		scores[1] = empty + even * 10;
		// Only scores[1] decides the result: 2 above 1835, 1 below, 0 on equal. The example above
		// gives 2.
		if (scores[1] > 1835) {
			result = 2;
		} else if (scores[1] < 1835) {
			result = 1;
		} else {
			result = 0;
		}
	}

	/** 清除大于 4 的标记后重新计算 */
	private void clearMarks() {
		for (int row = 0; row < boardSize; row++) {
			for (int col = 0; col < boardSize; col++) {
				if (board[row][col] > 4) {
					board[row][col] = 0;
				}
			}
		}
		computeTerritory();
	}

	private void loadInitialBoard() {
		int[] dims = {boardSize, boardSize};
		// A fresh array, so changes to board leave initialBoard unchanged. initialBoard must be at
		// least boardSize by boardSize.
		board = (byte[][]) Array.newInstance(byte.class, dims);
		for (int row = 0; row < boardSize; row++) {
			for (int col = 0; col < boardSize; col++) {
				board[row][col] = initialBoard[row][col];
			}
		}
		computeTerritory();
	}

	/** 按四个方向上最近的棋子判定空点归属 */
	private void computeTerritory() {
		// Does nothing unless counting is set. Then it sets state to 2 and requests a repaint.
		if (counting) {
			int[] dims = {boardSize, boardSize};
			territory = (byte[][]) Array.newInstance(byte.class, dims);
			for (int row = 0; row < boardSize; row++) {
				for (int col = 0; col < boardSize; col++) {
					territory[row][col] = board[row][col];
				}
			}
			for (int row = 0; row < boardSize; row++) {
				for (int col = 0; col < boardSize; col++) {
					if (board[row][col] == 0) {
						// Each scan stops at the first non-zero point; running off the edge gives
						// 0.
						int r = row - 1;
						byte up;
						while (true) {
							if (r < 0) {
								up = 0;
								break;
							}
							if (board[r][col] != 0) {
								up = board[r][col];
								break;
							}
							r--;
						}
						int r2 = row + 1;
						byte down;
						while (true) {
							if (r2 >= boardSize) {
								down = 0;
								break;
							}
							if (board[r2][col] != 0) {
								down = board[r2][col];
								break;
							}
							r2++;
						}
						int c = col - 1;
						byte left;
						while (true) {
							if (c < 0) {
								left = 0;
								break;
							}
							if (board[row][c] != 0) {
								left = board[row][c];
								break;
							}
							c--;
						}
						int c2 = col + 1;
						byte right;
						while (true) {
							if (c2 >= boardSize) {
								right = 0;
								break;
							}
							if (board[row][c2] != 0) {
								right = board[row][c2];
								break;
							}
							c2++;
						}
						if (up != 0 || down != 0 || left != 0 || right != 0) {
							int[] neighbours = {up, down, left, right};
							int foundOther = 0;
							int foundOne = 0;
							for (int k = 0; k < 4; k++) {
								if (neighbours[k] != 0) {
									if (neighbours[k] == 1) {
										foundOne = 1;
									} else {
										foundOther = 1;
									}
								}
							}
							// 只见到一方的棋子时，空点归该方
							if (foundOne == 0) {
								territory[row][col] = 4;
								continue;
							}
							if (foundOther == 0) {
								territory[row][col] = 3;
							}
						}
					}
				}
			}
			state = 2;
			TT365.repaint((LayoutPanel) this);
			return;
		}
	}

	/** 离开状态变化时通知服务端（66=离开，67=回来） */
	private void sendIdleState() {
		// Sends only when the state differs from the last one sent. The packet is the two room-id
		// bytes plus the same code used as the message type.
		if (idleSent != idle) {
			byte[] idBytes = ByteCodec.toBytes(roomId);
			byte[] packet = new byte[3];
			System.arraycopy(idBytes, 0, packet, 0, 2);
			if (idle) {
				packet[2] = 66;
				connection.send((byte) 66, packet);
			} else {
				packet[2] = 67;
				connection.send((byte) 67, packet);
			}
			idleSent = idle;
		}
	}

	/** 松开所有按下的按钮，关闭弹出项；有变化时返回 true */
	private boolean releaseButtons() {
		boolean changed;
		if (optionButton != null && optionButton.pressed) {
			optionButton.pressed = false;
			changed = true;
		} else {
			changed = false;
		}
		if (settingsButton != null && settingsButton.pressed) {
			settingsButton.pressed = false;
			changed = true;
		}
		if (menuButton != null && menuButton.pressed) {
			menuButton.pressed = false;
			changed = true;
		}
		if (brightnessToggle != null && brightnessToggle.pressed) {
			brightnessToggle.pressed = false;
			changed = true;
		}
		if (chatButton != null && chatButton.pressed) {
			chatButton.pressed = false;
			changed = true;
		}
		// Clears at most one of popup, menu or style bar per call, in that order.
		if (activePopup != null) {
			activePopup = null;
			changed = true;
		} else if (activeMenu != null) {
			activeMenu = null;
			changed = true;
		} else if (styleBar != null) {
			styleBar = null;
			changed = true;
		}
		// Unlike drawChat, this only clears the pressed flag and does not call release().
		if (chatHistory != null && chatHistory.upButton != null && chatHistory.upButton.pressed) {
			chatHistory.upButton.pressed = false;
			changed = true;
		}
		if (chatHistory != null && chatHistory.downButton != null && chatHistory.downButton.pressed) {
			chatHistory.downButton.pressed = false;
			changed = true;
		}
		if (chatInput != null && chatInput.upButton != null && chatInput.upButton.pressed) {
			chatInput.upButton.pressed = false;
			changed = true;
		}
		if (chatInput != null && chatInput.downButton != null && chatInput.downButton.pressed) {
			chatInput.downButton.pressed = false;
			changed = true;
		}
		return changed;
	}

	private void playWarning() {
		if (!soundOff && timeLow) {
			TT365.playSound(com.tt365.R.raw.warn);
		}
	}
}
