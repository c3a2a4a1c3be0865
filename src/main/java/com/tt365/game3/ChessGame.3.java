package com.tt365.game3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.FileCacheItem;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.IntArraySum;
import com.tt365.MenuListener;
import com.tt365.MoveType;
import com.tt365.Player;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.ScrollListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.VisibilityListener;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.util.ByteCodec;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.util.TimeFormat;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;
import com.tt365.Timed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Game screen that lays out the board, clocks and bottom panels, draws the bottom panel and writes
 * game records.
 */
public final class ChessGame extends ChatLayout implements
		FileCallback, ToolbarListener, MenuListener, VisibilityListener,
		Refreshable, Resettable, Timed, ItemClickListener, Sizable,
		TabListener, PanelHost, ScrollListener, PanelListener, Runnable {

	public int boardX;

	public int cellSize2;

	public int boardY;

	public int moveCount;

	public int clockHeight;

	public byte[][] history;

	public GameConnection connection;

	public int cellSize = 22;

	public int margin = 15;

	public ArrayList moveHistory = null;

	boolean paused = false;

	boolean[] flags2 = new boolean[2];

	public byte currentPlayer = 0;

	public ArrayList history2 = new ArrayList<>();

	boolean paused2 = false;

	Thread worker = null;

	public boolean finished = false;

	public byte activeSide = -1;

	public byte hoverPiece = -1;

	public Player[] players = new Player[2];

	public short[] scores = new short[2];

	int[] flipStartRow = new int[2];

	int[] flipStartCol = new int[2];

	int[] animRow = new int[2];

	int[] configMinutes = new int[2];

	int[] configCounts = new int[2];

	int[] animCol = new int[2];

	int[] animStep = new int[2];

	public int selectedIndex = -1;

	boolean autoMark = false;

	byte difficulty = 0;

	int extraCount = 0;

	int flipCountY = 0;

	boolean countdownActive = false;

	boolean musicOn = false;

	int[] animFrom = new int[2];

	int[] animTo = new int[2];

	int elapsedMillis = 0;

	long startTime = 0L;

	boolean leaving = false;

	boolean endFlag = false;

	boolean quitFlag = false;

	MoveType menuBar = null;

	long gameId = 0L;

	public ScrollableList menuPanel = null;

	public int frameRate = 60;

	public boolean gameOver = false;

	public Frame colorBlack = new Frame();

	public Frame colorWhite = new Frame();

	public Frame boardRect = new Frame();

	public Frame boardRect2 = new Frame();

	public Frame colorHighlight = new Frame();

	public Frame bottomPanel = new Frame();

	public boolean blackToMove = false;

	public Frame colorMenu = new Frame();

	public Frame colorTitle = new Frame();

	public int dragMode = -1;

	public Frame dragRect = new Frame();

	public int dragIndex = -1;

	public int dragX = 0;

	public int dragY = 0;

	public GridTable chatPanel2 = null;

	public boolean boardDirty = true;

	public boolean frameDirty = true;

	public byte layoutMode = 0;

	public byte iconMode = 0;

	public int minLevel = 2;

	public int fontIndex = 3;

	public FileCacheItem gameRecord = null;

	public short userId = 0;

	public boolean chatEnabled;

	public boolean soundEnabled;

	public boolean hasSavedChat;

	public ScrollableList backgroundMenu;

	public BrightnessPopup actionButton;

	public ScrollableList brightMenu;

	public ScrollableList alertDialog;

	public boolean fullScreenSetting;

	public ChatInputEditor boardPanelA;

	public Frame boardTitle;

	public InputToolbar boardLayout;

	public ChatInputEditor boardPanelB;

	public StyleBar dragItem;

	public ScrollableList dialogPanelA;

	public ScrollableList clockPanel;

	public boolean aiMode;

	public CellView[] emotes;

	/**
	 * Lays out the board, side panels and stacked bottom panels. It runs only when boardDirty is
	 * set and clears that flag first. The three bottom panels are created on the first call only.
	 */
	private void layoutBoard() {
		if (this.boardDirty) {
			this.boardDirty = false;
			if (this.boardPanelA == null) {
				this.boardPanelA = new ChatInputEditor(0, this, 0);
				this.boardPanelB = new ChatInputEditor(1, this, 0);
				this.boardLayout = new InputToolbar(this, 0);
			}
			if (this.fullScreenSetting) {
				this.boardRect.left = 0;
				this.boardRect.top = TT365.chatDividerY;
				// In portrait the board takes the full width and the top three quarters of the
				// height. Below it is the colorMenu strip, then bottomPanel (3/5 width),
				// colorTitle and colorHighlight side by side.
				if (ChatLayout.screenWidth < ChatLayout.screenHeight) {
					this.blackToMove = true;
					this.boardRect.width = ChatLayout.screenWidth;
					this.boardRect.height = (ChatLayout.screenHeight * 3 / 4);
					this.colorMenu.left = 0;
					this.colorMenu.top = (this.boardRect.top + this.boardRect.height);
					this.colorMenu.width = ChatLayout.screenWidth;
					this.colorMenu.height = TT365.getColumnCount();
					this.bottomPanel.left = 0;
					this.bottomPanel.width = (ChatLayout.screenWidth * 3 / 5);
					this.bottomPanel.top = (this.colorMenu.top + this.colorMenu.height);
					this.bottomPanel.height = (ChatLayout.screenHeight - this.bottomPanel.top);
					this.colorTitle.left = (this.bottomPanel.left + this.bottomPanel.width);
					this.colorTitle.width = TT365.getColumnCount();
					this.colorTitle.top = (this.colorMenu.top + this.colorMenu.height);
					this.colorTitle.height = (ChatLayout.screenHeight - this.colorTitle.top);
					this.colorHighlight.left = (this.colorTitle.left + this.colorTitle.width);
					this.colorHighlight.top = this.colorTitle.top;
					this.colorHighlight.width = (ChatLayout.screenWidth - this.colorHighlight.left);

					this.boardRect2.width = this.colorHighlight.width;
					this.boardRect2.left = this.colorHighlight.left;
					// Screens under 500 px tall get a strip 1.5 line heights high, e.g. 30 for
					// lineHeight 20; taller screens use the space below dividerY.
					if (ChatLayout.screenHeight < 500) {
						this.boardRect2.height = (ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
					} else {
						this.boardRect2.height = (ChatLayout.screenHeight - ChatLayout.dividerY);
					}
					this.boardRect2.top = (ChatLayout.screenHeight - this.boardRect2.height);
					this.colorHighlight.height = (this.boardRect2.top - this.colorHighlight.top);
				} else {
					// In landscape the board takes three quarters of the width. A column to its
					// right stacks boardRect2, colorHighlight (a third of the screen height),
					// colorTitle and bottomPanel.
					this.blackToMove = false;
					this.boardRect.width = (ChatLayout.screenWidth * 3 / 4);
					this.boardRect.height = (ChatLayout.screenHeight - this.boardRect.top);
					this.colorMenu.left = (this.boardRect.left + this.boardRect.width);
					this.colorMenu.top = TT365.chatDividerY;
					this.colorMenu.width = TT365.getColumnCount();
					this.colorMenu.height = (ChatLayout.screenHeight - this.colorMenu.top);
					this.boardRect2.left = (this.colorMenu.left + this.colorMenu.width);
					this.boardRect2.width = (ChatLayout.screenWidth - this.boardRect2.left);
					this.boardRect2.top = this.colorMenu.top;
					if (ChatLayout.screenHeight < 500) {
						this.boardRect2.height = (ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
					} else {
						this.boardRect2.height = (ChatLayout.screenHeight - ChatLayout.dividerY);
					}
					this.colorHighlight.left = this.boardRect2.left;
					this.colorHighlight.width = this.boardRect2.width;
					this.colorHighlight.top = (this.boardRect2.top + this.boardRect2.height);
					this.colorHighlight.height = (ChatLayout.screenHeight / 3);

					this.colorTitle.left = this.colorHighlight.left;
					this.colorTitle.width = this.colorHighlight.width;
					this.colorTitle.top = (this.colorHighlight.top + this.colorHighlight.height);
					this.colorTitle.height = TT365.getColumnCount();

					this.bottomPanel.left = this.colorTitle.left;
					this.bottomPanel.width = this.colorTitle.width;
					this.bottomPanel.top = (this.colorTitle.top + this.colorTitle.height);
					this.bottomPanel.height = (ChatLayout.screenHeight - this.bottomPanel.top);
				}
			} else {
				this.boardRect.left = 0;
				this.boardRect.top = TT365.chatDividerY;
				this.boardRect.width = ChatLayout.screenWidth;
				this.boardRect.height = (ChatLayout.dividerY - this.boardRect.top);
				this.bottomPanel.left = 0;
				this.bottomPanel.width = ChatLayout.screenWidth;
				this.bottomPanel.top = (ChatLayout.dividerY * 2 / 3);
				this.bottomPanel.height = (ChatLayout.screenHeight - this.bottomPanel.top);
			}

			int n = this.bottomPanel.top;
			// m is the toolbar height, e.g. 20 + 5 + 4 = 29 for lineHeight 20.
			int m = ChatLayout.lineHeight + ChatLayout.lineHeight / 4 + 4;
			this.boardTitle.left = this.bottomPanel.left;
			this.boardTitle.width = this.bottomPanel.width;
			this.boardTitle.height = TT365.getColumnCount();
			// Panel B gets a third of what is left after the toolbar and title, clamped to one to
			// two line heights, and panel A takes the rest. With height 300, m 29 and title 40:
			// 231 / 3 = 77, clamped to 40, so panel A gets 191.
			int i = (this.bottomPanel.height - m - this.boardTitle.height) / 3;
			if (i < ChatLayout.lineHeight) {
				i = ChatLayout.lineHeight;
			} else if (i > ChatLayout.lineHeight * 2) {
				i = ChatLayout.lineHeight * 2;
			}
			int j = this.bottomPanel.height - m - this.boardTitle.height - i;
			// Top to bottom the order is panel A, boardTitle, toolbar, panel B; n tracks the
			// running top.
			this.boardPanelA.setBounds(this.bottomPanel.left, n,
					this.bottomPanel.width, j);
			n += j;
			this.boardTitle.top = n;
			n += this.boardTitle.height;
			this.boardLayout.setBounds(this.bottomPanel.left, n,
					this.bottomPanel.width, m);
			n += m;
			this.boardPanelB.setBounds(this.bottomPanel.left, n,
					this.bottomPanel.width, i);
			if (!this.aiMode) {
				if (this.chatPanel2 != null) {
					this.chatPanel2.paintIndex = ChatLayout.lowIndex3;
					this.chatPanel2.textPaintIndex = ChatLayout.lowIndex4;
					this.chatPanel2.headerHeight = (ChatLayout.lineHeights[this.chatPanel2.paintIndex] + 4);
					// Column widths are shared out by weight over 15 parts. Integer division can
					// lose a few pixels, and these go to column 1: with 100 px the shares are 20,
					// 33, 20, 26 = 99, so column 1 becomes 34.
					int[] weights = { 3, 5, 3, 4 };
					int i3 = 0;
					for (int w = 0; w < weights.length; w++) {
						i3 += weights[w];
					}

					int[] arrayOfInt = new int[4];
					// Two pixels of colorHighlight are left out of the share.
					int i6 = this.colorHighlight.width - 2;
					int i5 = 0;
					for (int i4 = 0; i4 < arrayOfInt.length; i4++) {
						arrayOfInt[i4] = (weights[i4] * i6 / i3);
						i5 += arrayOfInt[i4];
					}
					if (i5 < i6)
						arrayOfInt[1] += (i6 - i5);
					Paint localPaint = ChatLayout.paints[this.chatPanel2.paintIndex];
					int i7 = (int) localPaint.measureText("我我") + 1;
					int i8 = (int) localPaint.measureText("我我我") + 1;
					// wide columns must hold three characters, the others two
					for (int i4 = 0; i4 < weights.length; i4++) {
						if (weights[i4] > 3) {
							if (arrayOfInt[i4] < i8 + 7)
								arrayOfInt[i4] = i8 + 7;
						} else if (arrayOfInt[i4] < i7 + 7) {
							arrayOfInt[i4] = i7 + 7;
						}
					}
					// The minimums are applied after the share, so the total can exceed the
					// colorHighlight width.
					this.chatPanel2.columnWidths = new IntArraySum(arrayOfInt);
					this.chatPanel2.bounds = this.colorHighlight;
				}
			}
		}
	}

	/**
	 * Computes the cell size, the board origin and where the clocks and player info go. It runs
	 * only when frameDirty is set and calls layoutHints first.
	 */
	private void layoutClock() {
		if (this.frameDirty) {
			this.frameDirty = false;
			layoutHints();
			if (this.boardRect.width > 320) {
				cellSize2 = 17;
			} else if (this.boardRect.width > 240) {
				cellSize2 = 15;
			} else if (this.boardRect.width > 170) {
				cellSize2 = 11;
			} else {
				cellSize2 = 9;
			}
			// The clock box is as wide as "60:60:60" in paintBelow1, plus 2.
			this.colorBlack.width = ((int) ChatLayout.paintBelow1.measureText("60:60:60") + 2);

			this.colorBlack.height = (ChatLayout.ascentBelow1 + 2);
			this.colorWhite.width = this.colorBlack.width;
			this.colorWhite.height = this.colorBlack.height;
			// Cells are a tenth of the smaller board dimension, never below 15 px. A 400x360 rect
			// gives 36, margin 27 and a 342 px square board centred in the rect.
			cellSize = (this.boardRect.height / 10);
			int i = this.boardRect.width / 10;
			if (cellSize > i) {
				cellSize = i;
			}
			if (cellSize < 15) {
				cellSize = 15;
			}
			margin = (cellSize * 3 / 4);
			moveCount = (cellSize * 8 + margin * 2);
			clockHeight = moveCount;
			boardX = (this.boardRect.left + (this.boardRect.width - moveCount) / 2);
			boardY = (this.boardRect.top + (this.boardRect.height - clockHeight) / 2);
			if (this.chatPanel2 != null) {
				this.chatPanel2.scrollX = 0;
				this.chatPanel2.scrollY = 0;
			}
			// Info placement is computed only for sizeLevel 3 and up; otherwise layoutMode,
			// iconMode, minLevel and frameRate keep their previous values.
			if (ChatLayout.sizeLevel >= 3) {
				this.layoutMode = 0;
				this.iconMode = 0;
				this.minLevel = 5;
				this.frameRate = 60;
				int m = this.boardY - this.boardRect.top;
				// layoutMode 1 places the info above the board when the gap fits indexBelow1Size.
				// Mode 2 places it to the right when the side gap fits the clock box.
				if (m >= ChatLayout.indexBelow1Size) {
					this.layoutMode = 1;
				} else if (this.boardRect.width - moveCount >= this.colorBlack.width) {
					this.layoutMode = 2;
					Paint localPaint = ChatLayout.paintBelow1;
					// n is the widest of the score text, both player titles and the clock box, so
					// both players must be set here.
					int n = (int) localPaint.measureText("比分：10") + 2;
					for (int i1 = 0; i1 < 2; i1++) {
						int i2 = (int) localPaint
								.measureText(this.players[i1].title) + 2;
						if (n < i2) {
							n = i2;
						}
					}
					if (n < this.colorBlack.width) {
						n = this.colorBlack.width;
					}
					// Shifts the board left one pixel at a time until the right strip is n wide or
					// boardX reaches 0.
					for (; (this.boardX > 0)
							&& (this.boardRect.left + this.boardRect.width
									- this.boardX - moveCount < n); this.boardX -= 1) {
					}
				}
				// When neither check fits, the fallback uses line height 2, and the board moves
				// fully left if the right gap holds two such lines.
				if (this.layoutMode == 0) {
					if (m >= ChatLayout.lineHeights[2]) {
						this.layoutMode = 1;
					} else {
						this.layoutMode = 2;
						if (this.boardRect.width - moveCount >= ChatLayout.lineHeights[2] * 2) {
							this.boardX = 0;
						}
					}
				}
				if (this.layoutMode != 0) {
					int i3;
					if (this.layoutMode == 2) {
						this.iconMode = 2;
						i3 = this.boardRect.left + this.boardRect.width - this.boardX
								- moveCount;
						// frameRate is the info width, capped at 150 and otherwise reduced by 10
						// px of padding; e.g. a 120 px strip gives 110.
						if (i3 >= 160) {
							this.frameRate = 150;
						} else {
							this.frameRate = (i3 - 10);
						}
					} else {
						i3 = this.boardRect.width - moveCount;
						// A short top gap that is narrower than the side space puts the info on
						// the left (iconMode 3). The board is then pushed right until the left
						// strip is frameRate + 10 or the board is 5 px from the right edge.
						if ((m < i3) && (m < 110)) {
							this.iconMode = 3;
							if (i3 >= 160) {
								this.frameRate = 150;
							} else {
								this.frameRate = (i3 - 5 - 10);
							}
							for (; (this.boardX - this.boardRect.left < this.frameRate + 10)
									&& (this.boardX + moveCount + 5 < this.boardRect.left
											+ this.boardRect.width); this.boardX += 1) {
							}
						} else {
							this.iconMode = 1;
							if (m >= 160) {
								this.frameRate = 150;
							} else {
								this.frameRate = (m - 10);
							}
						}
					}
					if (this.layoutMode == 1) {
						this.minLevel = ChatLayout.fitLineHeightIndex(m - 8, 1);
						this.fontIndex = ChatLayout.fitLineHeightIndex(this.boardY
								- this.boardRect.top - 4, 1);
					} else {
						i3 = this.boardRect.left + this.boardRect.width - this.boardX
								- moveCount;
						if (this.colorBlack.width <= i3)
							this.minLevel = ChatLayout.indexBelow1;
						else {
							// When the clock box does not fit the side strip, the font index is
							// chosen so that "360:60" fits the strip less 10 px.
							this.minLevel = ChatLayout.fitTextIndex("360:60", i3 - 10, 1);
						}
						this.fontIndex = this.minLevel;
					}
					int i2;
					// The font index is capped by screen size. At least 1024, 800 or 600 px on
					// either side selects indexBelow4, 3 or 2, and smaller screens get
					// indexBelow1.
					if ((ChatLayout.screenWidth >= 1024)
							|| (ChatLayout.screenHeight >= 1024)) {
						i2 = ChatLayout.indexBelow4;
					} else if ((ChatLayout.screenWidth >= 800) || (ChatLayout.screenHeight >= 800))
						i2 = ChatLayout.indexBelow3;
					else if ((ChatLayout.screenWidth >= 600) || (ChatLayout.screenHeight >= 600))
						i2 = ChatLayout.indexBelow2;
					else {
						i2 = ChatLayout.indexBelow1;
					}
					if (i2 < this.minLevel) {
						this.minLevel = i2;
					}
				}
				if (this.aiMode) {
					// Buttons are 2.25 line heights wide, and the gap is the spare width over
					// four, capped at a quarter line height. For lineHeight 20 on a 480 px screen:
					// width 45, (480 - 225) / 4 = 63, capped to 5. The formula assumes five
					// buttons, and emotes must not be empty.
					int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4;
					int buttonHeight = ChatLayout.screenHeight - ChatLayout.dividerY - 8;
					int gap = (ChatLayout.screenWidth - buttonWidth * 5) / 4;
					if (gap > ChatLayout.lineHeight / 4) {
						gap = ChatLayout.lineHeight / 4;
					}

					int buttonY = ChatLayout.dividerY;
					// Buttons are 8 px shorter than the area below dividerY and centred in it.
					buttonY += (ChatLayout.screenHeight - ChatLayout.dividerY - buttonHeight) / 2;
					int buttonX = 0;
					for (int i7 = 0; i7 < this.emotes.length - 1; i7++) {
						this.emotes[i7].setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
						buttonX += buttonWidth + gap;
					}
					// the last button is aligned to the right edge
					int lastX = ChatLayout.screenWidth - buttonWidth;
					this.emotes[this.emotes.length - 1].setBounds(lastX, buttonY, buttonWidth, buttonHeight);
				}
			}
		}
	}

	/**
	 * Resets per-game state under the instance lock, so code synchronized on this sees either the
	 * old or the new state. The menu and chat list are reset outside the lock and skipped in
	 * aiMode.
	 */
	private void resetGame() {
		synchronized (this) {
			layoutTopBox();
			this.flipStartRow[0] = 180000;
			this.flipStartCol[0] = 10;

			this.flipStartRow[1] = (120000);
			this.flipStartCol[1] = 5;

			resetLimits();
			for (int i = 0; i < 2; i++) {
				this.animCol[i] = this.flipStartCol[0];
				this.animStep[i] = (0);
				this.animRow[i] = this.flipStartRow[0];
				this.scores[i] = ((short) 0);
			}
			this.paused = false;
			this.flags2 = new boolean[2];
			this.paused2 = false;

			this.activeSide = -1;
			this.hoverPiece = -1;
			this.finished = false;
			this.autoMark = false;
			this.difficulty = 0;
			this.extraCount = 0;
			this.flipCountY = 0;
			this.countdownActive = false;

			this.musicOn = false;
			this.animFrom = new int[2];
			this.animTo = new int[2];

			this.elapsedMillis = 0;
			this.startTime = System.currentTimeMillis();
			this.endFlag = false;
			this.quitFlag = false;
			this.leaving = false;
		}
		if (aiMode) {
			return;
		}
		setTopItem(this.menuBar);
		if (this.chatPanel2 != null) {
			if (this.chatPanel2.listData != null) {
				this.chatPanel2.listData.clear();
			}
			this.chatPanel2.scrollX = 0;
			this.chatPanel2.scrollY = 0;
		}
	}

	/**
	 * Draws only the bottom panel region; it is skipped until the view is ready and while any
	 * dialog is shown.
	 */
	private void drawFrame() {
		if (!isReady()) {
			return;
		}
		if (hasAnyDialog()) {
			return;
		}
		Canvas localCanvas = null;
		boolean bool = false;
		try {
			int left = this.bottomPanel.left;
			int top = this.bottomPanel.top;
			int right = left + this.bottomPanel.width;
			int bottom = top + this.bottomPanel.height;
			// Only the bottomPanel rectangle is locked, so the rest of the surface keeps its
			// pixels.
			localCanvas = TT365.mainView.holder.lockCanvas(new Rect(left, top,
					right, bottom));
			if (localCanvas != null) {
				bool = true;
				this.boardPanelA.onDraw(localCanvas);
				// Each child may narrow the clip; the union restores the full locked rectangle
				// before the next one draws.
				localCanvas.clipRect(left, top, right, bottom,
						Region.Op.UNION);
				this.boardPanelB.onDraw(localCanvas);
				localCanvas.clipRect(left, top, right, bottom,
						Region.Op.UNION);
				this.boardLayout.drawContent(localCanvas);
				localCanvas.clipRect(left, top, right, bottom,
						Region.Op.UNION);
				TT365View.fillLeftRect(localCanvas, this.boardTitle);

				if (this.dragMode == 3) {
					localCanvas.clipRect(left, top, right,
							bottom, Region.Op.UNION);

					TT365View.fillRightRect(localCanvas,
							this.dragRect);
					if (this.dragIndex != -1) {
						TT365View.drawArrowButton(localCanvas,
								this.dragX, this.dragY, this.dragIndex);
					}
				}
			}
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		}
		// unlockCanvasAndPost runs whenever lockCanvas returned a canvas, even after a drawing
		// error, so the surface is not left locked.
		if (bool)
			try {
				TT365.mainView.holder.unlockCanvasAndPost(localCanvas);
			} catch (Throwable localThrowable) {
			}
		try {
			// Popup menus being dragged are redrawn after the panel is posted; errors here are
			// ignored.
			if ((this.boardPanelA != null) && (this.boardPanelA.editMenu != null)
					&& (this.boardPanelA.editMenu.dragging))
				this.boardPanelA.editMenu.redraw();
			if ((this.boardPanelA != null) && (this.boardPanelA.pasteMenu != null)
					&& (this.boardPanelA.pasteMenu.dragging))
				this.boardPanelA.pasteMenu.redraw();
			if ((this.boardPanelB != null) && (this.boardPanelB.editMenu != null)
					&& (this.boardPanelB.editMenu.dragging))
				this.boardPanelB.editMenu.redraw();
			if ((this.boardPanelB != null) && (this.boardPanelB.pasteMenu != null)
					&& (this.boardPanelB.pasteMenu.dragging))
				this.boardPanelB.pasteMenu.redraw();
		} catch (Throwable localThrowable) {
		}
	}

	private void resetLimits() {
		this.configMinutes[0] = 3;
		this.configCounts[0] = 10;
		this.configMinutes[1] = 2;
		this.configCounts[1] = 5;
	}

	private void saveRecord() throws IOException {
		File localFile1 = new File(TT365.dataDir, "hbq");
		if (!localFile1.exists()) {
			localFile1.mkdir();
		}
		localFile1 = new File(localFile1, "qipus");
		if (!localFile1.exists()) {
			localFile1.mkdir();
		}
		String qipuName = TimeFormat.formatDate(this.gameId);

		this.gameRecord = new GameRecord();

		qipuName = qipuName + fileNamePart(this.players[this.currentPlayer].title) + "-";
		// The suffix is the last six digits of gameId, e.g. 1234567890123 gives "(890123)".
		qipuName = qipuName + fileNamePart(this.players[(1 - this.currentPlayer)].title)
				+ "(" + this.gameId % 1000000L + ")";
		this.gameRecord.cacheFile = new File(localFile1, qipuName + ".qp");

		// An existing file with the same name is reused as is, without trying the fallbacks.
		if (!this.gameRecord.cacheFile.exists()) {
			int i = 0;
			try {
				this.gameRecord.cacheFile.createNewFile();
			} catch (Throwable localThrowable) {
				i = 1;
			}

			// fall back to simpler file names when the player names are not valid in a path
			if (i != 0) {
				// Only '?' is replaced here; other characters pass through unchanged.
				qipuName = qipuName.replace('?', 'x');
				i = 0;
				try {
					this.gameRecord.cacheFile = new File(localFile1, qipuName
							+ ".qp");
					this.gameRecord.cacheFile.createNewFile();
				} catch (Throwable localThrowable1) {
					i = 1;
				}
				if (i != 0) {
					// The last attempt drops both player names; if this createNewFile fails, its
					// IOException leaves the method.
					qipuName = TimeFormat.formatDate(this.gameId);
					qipuName = qipuName + "(" + this.gameId % 1000000L + ")";
					this.gameRecord.cacheFile = new File(localFile1, qipuName
							+ ".qp");
					this.gameRecord.cacheFile.createNewFile();
				}
			}
		}
		this.gameRecord.labels[0] = this.players[0].title;
		this.gameRecord.labels[1] = this.players[1].title;

		this.gameRecord.timestamps[0] = this.players[0].timestamp;
		this.gameRecord.timestamps[1] = this.players[1].timestamp;

		this.gameRecord.label = ("于"
				+ TimeFormat.formatDateTime(this.gameId));

		// j is read under the lock; the encoding below walks exactly j entries.
		int j = 0;
		synchronized (this) {
			if (this.moveHistory != null)
				j = this.moveHistory.size();
		}
		// data: move count, then per move its kind, the length-prefixed name and the length-prefixed coordinate pairs
		synchronized (this) {
			byte[] arrayOfByte1;
			// Size is 2 bytes for the move count, then per move 1 kind byte, 2 name-length bytes,
			// the name, 2 coordinate-count bytes and 2 bytes per coordinate pair. One move with a
			// 4-byte name and 3 pairs needs 2 + 3 + 4 + 2 + 6 = 17 bytes.
			int k = 2;
			MoveRecord localMoveRecord;
			for (int m = 0; m < j; m++) {
				localMoveRecord = (MoveRecord) this.moveHistory.get(m);
				k += 3;
				if ((localMoveRecord != null) && (localMoveRecord.name != null))
					k += localMoveRecord.name.length;
				k += 2;
				if ((localMoveRecord != null) && (localMoveRecord.xs != null))
					k += localMoveRecord.xs.length * 2;
			}
			this.gameRecord.data = new byte[k];
			arrayOfByte1 = ByteCodec.encodeShort(j);
			System.arraycopy(arrayOfByte1, 0, this.gameRecord.data, 0, 2);
			int n = 2;
			int i1;
			for (int m = 0; m < j; m++) {
				localMoveRecord = (MoveRecord) this.moveHistory.get(m);
				this.gameRecord.data[n] = localMoveRecord.kind;
				n++;
				byte[] arrayOfByte2;
				if ((localMoveRecord == null) || (localMoveRecord.name == null)) {
					i1 = 0;
				} else
					i1 = localMoveRecord.name.length;
				arrayOfByte2 = ByteCodec.encodeShort(i1);
				System.arraycopy(arrayOfByte2, 0, this.gameRecord.data, n, 2);
				n += 2;
				if ((localMoveRecord != null) && (localMoveRecord.name != null)) {
					System
							.arraycopy(localMoveRecord.name, 0,
									this.gameRecord.data, n,
									localMoveRecord.name.length);
					n += localMoveRecord.name.length;
				}
				if ((localMoveRecord == null) || (localMoveRecord.xs == null)) {
					i1 = 0;
				} else
					i1 = localMoveRecord.xs.length;
				arrayOfByte2 = ByteCodec.encodeShort(i1);
				System.arraycopy(arrayOfByte2, 0, this.gameRecord.data, n, 2);
				n += 2;
				if ((localMoveRecord != null) && (localMoveRecord.xs != null)) {
					for (i1 = 0; i1 < localMoveRecord.xs.length; i1++) {
						// Each pair is written as the x byte then the y byte, so ys must hold at
						// least as many entries as xs.
						this.gameRecord.data[(n++)] = localMoveRecord.xs[i1];
						this.gameRecord.data[(n++)] = localMoveRecord.ys[i1];
					}
				}
			}
		}
	}

	/**
	 * String.valueOf turns a null title into "null". Both slash kinds and the platform separator
	 * become 'x', so a title cannot add a directory level.
	 */
	private static String fileNamePart(String title) {
		return String.valueOf(title).replace('/', 'x').replace('\\', 'x')
				.replace(File.separatorChar, 'x');
	}

	/**
	 * Sends only when chatEnabled differs from the last sent value: message 66 for on and 67 for
	 * off. The 3-byte body holds the 2-byte userId and the same code.
	 */
	private void sendSoundState() {
		if (hasSavedChat != chatEnabled) {
			byte[] temp = ByteCodec.encodeShort(userId);
			byte[] arrayOfByte = new byte[3];
			System.arraycopy(temp, 0, arrayOfByte, 0, 2);
			if (chatEnabled) {
				arrayOfByte[2] = (byte) 66;
				connection.send((byte) 66, arrayOfByte);
			} else {
				arrayOfByte[2] = (byte) 67;
				connection.send((byte) 67, arrayOfByte);
			}
			hasSavedChat = chatEnabled;
		}
	}

	/**
	 * Clears every drag or press flag it finds and reports whether anything changed. Only the
	 * first non-null of dialogPanelA, clockPanel and dragItem is cleared per call.
	 */
	private boolean clearDirtyFlags() {
		boolean bool = false;
		if ((this.backgroundMenu != null) && (this.backgroundMenu.dragging)) {
			this.backgroundMenu.dragging = false;
			bool = true;
		}
		if ((this.alertDialog != null) && (this.alertDialog.dragging)) {
			this.alertDialog.dragging = false;
			bool = true;
		}
		if ((this.menuPanel != null) && (this.menuPanel.dragging)) {
			this.menuPanel.dragging = false;
			bool = true;
		}
		if ((this.actionButton != null) && (this.actionButton.pressed)) {
			this.actionButton.pressed = false;
			bool = true;
		}
		if ((this.brightMenu != null) && (this.brightMenu.dragging)) {
			this.brightMenu.dragging = false;
			bool = true;
		}
		if (this.dialogPanelA != null) {
			this.dialogPanelA = null;
			bool = true;
		} else if (this.clockPanel != null) {
			this.clockPanel = null;
			bool = true;
		} else if (this.dragItem != null) {
			this.dragItem = null;
			bool = true;
		}
		if ((this.boardPanelA != null) && (this.boardPanelA.editMenu != null)
				&& (this.boardPanelA.editMenu.dragging)) {
			this.boardPanelA.editMenu.dragging = false;
			bool = true;
		}
		if ((this.boardPanelA != null) && (this.boardPanelA.pasteMenu != null)
				&& (this.boardPanelA.pasteMenu.dragging)) {
			this.boardPanelA.pasteMenu.dragging = false;
			bool = true;
		}
		if ((this.boardPanelB != null) && (this.boardPanelB.editMenu != null)
				&& (this.boardPanelB.editMenu.dragging)) {
			this.boardPanelB.editMenu.dragging = false;
			bool = true;
		}
		if ((this.boardPanelB != null) && (this.boardPanelB.pasteMenu != null)
				&& (this.boardPanelB.pasteMenu.dragging)) {
			this.boardPanelB.pasteMenu.dragging = false;
			bool = true;
		}
		return bool;
	}

	/**
	 * Silent once the game is over or when sound is off.
	 */
	private void playWarning() {
		if ((!this.gameOver) && (this.soundEnabled)) {
			TT365.recordEvent(R.raw.warn);
		}
	}
}
