package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.ChatSession;
import com.tt365.CacheEntry;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.GameEvent;
import com.tt365.chat.frame.StyleBar;
import com.tt365.MenuItem;
import com.tt365.capture.TabBar;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.editor.FileCallback;
import com.tt365.util.ActionItem;
import com.tt365.util.BitmapHolder;
import com.tt365.util.MessageItem;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;

public final class BoardView extends ListPanel implements FileCallback, ToolbarListener, Refreshable, LayoutPanel, Listener, QiPuListener, MenuListener, ItemClickListener, ListActionListener, MenuItem, GameEvent, MenuEventListener, PanelListener {
	public static BitmapHolder[][] cachedTiles;
	public static BitmapHolder activeTile;
	public static int MODE_BOARD;
	public static int MODE_DRAG;
	public static String cmdReset;
	public static String cmdPlace;
	public static String addFriendLabel;
	public static String cmdSetPassword;
	public static String cmdOpenProfile;
	public static String cmdOpenRecord;
	public static String cmdOpenDetail;
	public static String cmdMoveAll;
	public static String cancelLabel;
	public short lastCellRow;
	public byte pendingFlag;
	public int slotCount = 3;
	public short selectedIndex = (short) -1;
	public byte activeSlot = (byte) 1;
	public BitmapHolder backImage = null;
	public short hoverGroup = (short) -1;
	public int boardOffsetY = 5;
	public int pageOffset = 0;
	public int minDragCount = 5;
	public int scrollOffset3 = 0;
	public int dragStartY = 0;
	public boolean awaitingReply = false;
	public int moveCount = 0;
	public int cardsPerColumn = 0;
	public int columnCount = 0;
	public int cellHeight = 40;
	public short defaultLevel = (short) 2;
	public int cellWidth2 = 70;
	public ItemSlot[] cells = new ItemSlot[0];
	public int[] altLeft = null;
	public int[] altTop = null;
	public int[] altWidth = null;
	public int[] altHeight = null;
	public StartButton actionButton = null;
	public InfoPopup tooltip = null;
	public boolean dialogShown = false;
	public int dragStart = 0;
	public int focusSlot = -1;
	public int markLeft = 4;
	public int markTop = 6;
	public int markWidth = 15;
	public int markHeight = 25;
	public boolean needsRedraw = false;
	public ScrollableList mainMenu = null;
	public Rect2 boardRect = new Rect2();
	public int dragMode = -1;
	public int panelMode = -1;
	public boolean awaiting = false;
	public int currentMode = 1;
	public ChatInputPanel activeDialog = null;
	public SettingsMenu activePopup = null;
	public AppBase gameState = null;
	public ScrollableList backgroundMenu = null;
	public BrightnessPopup brightnessSlider = null;
	public ScrollableList brightnessMenu = null;
	public Rect2 hitRect = new Rect2();
	public QiPuPanel chatWindow = null;
	public RankListView actionPanel = null;
	public String bannerText = "";
	public ChatSession dialogA = null;
	public WeiboPage detailScreen = null;
	public CacheEntry dialogC = null;
	public ChatInputEditor activeLayer = null;
	public StyleBar effectLayer = null;
	public ScrollableList overlayA = null;
	public ScrollableList extraOverlayB = null;
	public TabBar animationLayer = null;
	public Button overlayC = null;

	@Override
	public final boolean isBusy() {
		// mainMenu must be non-null here as well. Any open overlay, style bar or list counts as
		// busy, whatever its state.
		return this.dialogA != null && !this.dialogA.closed
				|| this.detailScreen != null && !this.detailScreen.closed
				|| this.dialogC != null && !this.dialogC.closed
				|| this.activeDialog != null && this.currentMode == MODE_BOARD
				|| this.activePopup != null && this.currentMode == MODE_DRAG
				|| this.chatWindow != null && this.chatWindow.showing
				|| this.actionPanel != null && this.actionPanel.showing
				|| this.dragMode == 1 || this.dragMode == 2
				|| this.backgroundMenu != null && this.backgroundMenu.dragging
				|| this.brightnessSlider != null && this.brightnessSlider.pressed
				|| this.brightnessMenu != null && this.brightnessMenu.dragging
				|| this.mainMenu.dragging
				|| TT365.getOpenItemCount() > 1 && TT365.overlayView.visible
				|| this.overlayC != null || this.effectLayer != null
				|| this.overlayA != null || this.extraOverlayB != null
				|| this.animationLayer != null;
	}

	private void drawBadge(Canvas canvas, int x, int y) {
		if (activeTile == null || sizeLevel < 3) {
			return;
		}
		// Sizes are given for a 140 px cell and never go below 16. With cellWidth2 70 and
		// thumbWidth 40, w becomes 20 and is then raised to 16 only if smaller. The badge is
		// centred on (x + 8, y).
		int w = activeTile.thumbWidth * cellWidth2 / 140;
		int h = activeTile.thumbHeight * cellWidth2 / 140;
		if (w < 16) w = 16;
		if (h < 16) h = 16;
		activeTile.drawable.setBounds(x + 8 - w / 2, y - h / 2, x + 8 - w / 2 + w, y - h / 2 + h);
		activeTile.drawable.draw(canvas);
	}

	@Override
	public final void onEvent() {
		this.actionPanel = null;
		// The panel is hidden before the top box is laid out again, so the layout no longer
		// includes it.
		this.setVisible(false);
		TT365.mainView.layoutTopBox();
	}

	@Override
	public final void onChatWindowClosed() {
		this.chatWindow = null;
		this.setVisible(false);
		TT365.mainView.layoutTopBox();
	}

	@Override
	public final void hideBrightnessMenu() {
		if (this.brightnessMenu.dragging) {
			this.brightnessMenu.dragging = false;
		}
	}

	public final boolean flushPopups() {
		boolean flag = false;
		if (this.backgroundMenu != null && this.backgroundMenu.dragging) {
			this.backgroundMenu.redraw();
			flag = true;
		}
		if (this.brightnessSlider != null && this.brightnessSlider.pressed) {
			this.brightnessSlider.layoutTopBox();
			flag = true;
		}
		if (this.brightnessMenu != null && this.brightnessMenu.dragging) {
			this.brightnessMenu.redraw();
			flag = true;
		}
		// mainMenu is dereferenced without a check and must be set. It is handled last, so the
		// other popups are still redrawn before the early return.
		if (this.mainMenu.dragging) {
			this.mainMenu.redraw();
			return true;
		}
		return flag;
	}

	public final boolean hasOpenPanel() {
		return this.activeDialog != null || this.activePopup != null
				|| this.chatWindow != null || this.actionPanel != null;
	}

	private void drawBox(Canvas canvas, int x, int y, int cellsPer, int tileIndex) {
		// Values outside 1 to 2 fall back to 2, so the back image is shifted left by one or two
		// cell widths.
		int pos = cellsPer <= 0 || cellsPer > 2 ? 2 : cellsPer;
		int ox = this.cellWidth2 * (3 - pos);
		int sx = 0;
		int sy = 0;
		int sw = 0;
		int sh = 0;
		if (tileIndex == 0) {
			sx = 126;
			sy = 0;
			sw = 74;
			sh = 188;
		} else if (tileIndex == 1) {
			sx = 74;
			sy = 70;
			sw = 52;
			sh = 118;
		} else if (tileIndex == 2) {
			sx = 0;
			sy = 0;
			sw = 74;
			sh = 188;
		} else if (tileIndex == 3) {
			sx = 74;
			sy = 0;
			sw = 52;
			sh = 70;
		}
		// Source rectangles are given for a 200 px cell and scaled to cellWidth2. With cellWidth2
		// 70, tile 0 clips to x+44, width 25, height 65. A tileIndex outside 0 to 3 clips to an
		// empty area.
		int l = sx * this.cellWidth2 / 200;
		int w = sw * this.cellWidth2 / 200;
		int t = sy * this.cellWidth2 / 200;
		int h = sh * this.cellWidth2 / 200;
		if (tileIndex == 1) {
			t += 2;
		}
		this.clipToBoard(canvas, x + l, y + t, x + l + w, y + t + h);
		this.backImage.drawable.setBounds(x - ox, y + 0,
				x - ox + this.backImage.thumbWidth, y + 0 + this.backImage.thumbHeight);
		this.backImage.drawable.draw(canvas);
		// This restores drawing to the whole screen so later drawing is not cut to the tile.
		canvas.clipRect(0.0F, 0.0F, ListPanel.screenWidth, ListPanel.screenHeight, Region.Op.UNION);
	}

	// Row index under the given y coordinate, counted from the top of the board.
	private int countPages(int y) {
		int n = y - this.boardRect.top - this.scrollOffset3;
		int rows = 0;
		// The first cellHeight is subtracted before anything is counted, so an exact multiple
		// lands in the row above. With cellHeight 40, a distance of 95 gives row 2 but 80 gives
		// row 1, not 2.
		for (n -= this.cellHeight; n > 0; n -= this.cellHeight) {
			++rows;
		}
		return rows;
	}

	private void updateMark(boolean fromButton) {
		if (!this.dialogShown) {
			int m;
			int n;
			int cellx;
			int celly;
			short t3;
			if (this.needsRedraw) {
				// The range runs one row before the page to the end of a page of minDragCount
				// rows. With pageOffset 2, minDragCount 5 and columnCount 3, indexes 3 to 20 count
				// as visible.
				m = (this.pageOffset - 1) * this.columnCount;
				n = (this.pageOffset + this.minDragCount) * this.columnCount;
				int selIdx = this.selectedIndex;
				byte selSlot = this.activeSlot;
				if (selIdx >= 0 && selIdx >= m && selIdx < n) {
					celly = this.getCellY(selIdx);
					if (celly != -1) {
						cellx = this.getCellX(selIdx);
						// The action button marks the selection only when the selected slot holds
						// the current player with count 1. Otherwise the code falls through to the
						// focus mark and clears needsRedraw.
						if (selSlot >= 0 && selSlot < this.slotCount
								&& this.gameState.currentTurn == this.cells[selIdx].targets[selSlot]
								&& this.cells[selIdx].counts[selSlot] == 1) {
							this.applyCellMark(selSlot, cellx, celly);
							this.markLeft = this.actionButton.left - 1;
							this.markTop = this.actionButton.top - 1;
							this.markWidth = this.actionButton.width + 1;
							this.markHeight = this.actionButton.height + 1;
							if (fromButton) {
								TT365.isCurrentMark((LayoutPanel) this);
							}
							return;
						}
					}
				}
			}
			this.needsRedraw = false;
			// focusSlot packs the column and the slot, and the slot order is reversed. With
			// slotCount 3 and focusSlot 7, the column is 2 and the slot is 3 - 1 - 1 = 1.
			m = this.focusSlot / this.slotCount;
			n = this.slotCount - 1 - this.focusSlot % this.slotCount;
			int cellIdx = this.dragStart * this.columnCount + m;
			if (cellIdx < this.gameState.tableCount) {
				if (this.slotCount == 2) {
					if (sizeLevel < 3) {
						this.markWidth = 15;
						this.markHeight = 25;
						// The factor (1 - n) puts slot 1 at the cell's left edge and slot 0 at its
						// right edge.
						this.markLeft = this.getCellX(cellIdx)
								+ (cellWidth2 - 16) * (1 - n);
						this.markTop = this.getCellY(cellIdx) + 6;
					} else {
						this.markWidth = 25;
						this.markHeight = 42;
						this.markLeft = this.getCellX(cellIdx)
								+ (this.cellWidth2 - this.markWidth) * (1 - n);
						this.markTop = this.getCellY(cellIdx) + 1;
						if (this.cellWidth2 > 70) {
							// Scaling is relative to a 70 px cell and only ever grows the mark.
							// With cellWidth2 105, a width of 25 becomes 37.
							this.markWidth = this.markWidth * this.cellWidth2 / 70;
							this.markHeight = this.markHeight * this.cellWidth2 / 70;
							this.markLeft = this.getCellX(cellIdx)
									+ (this.cellWidth2 - this.markWidth) * (1 - n);
						}
					}
					// This read is locked because clearSlot resets targets under the same lock.
					synchronized (this) {
						t3 = this.cells[cellIdx].targets[n];
					}
					// An occupied slot extends the mark 6 px upward.
					if (t3 != -1) {
						this.markTop -= 6;
						this.markHeight += 6;
						if (this.isActiveSlot()) {
							this.markHeight = 26;
							this.markTop += 5;
						}
					}
				} else if (this.slotCount == 3) {
					cellx = this.getCellX(cellIdx);
					celly = this.getCellY(cellIdx);
					if (sizeLevel < 3) {
						if (n == 2) {
							cellx += 2;
							this.markLeft = cellx;
							this.markTop = celly + 16;
							this.markWidth = 14;
							this.markHeight = 25;
						} else if (n == 1) {
							cellx += 21;
							this.markLeft = cellx;
							this.markTop = celly + 5;
							this.markWidth = 14;
							this.markHeight = 14;
						} else {
							celly += 16;
							this.markTop = celly;
							this.markWidth = 14;
							this.markLeft = cellx + this.cellWidth2 - this.markWidth - 1;
							this.markHeight = 25;
						}
					} else {
						if (n == 2) {
							cellx += 2;
							this.markLeft = cellx;
							this.markTop = celly + 10;
							this.markWidth = 19;
							this.markHeight = 35;
							if (this.cellWidth2 > 70) {
								this.markWidth = this.markWidth * this.cellWidth2 / 70;
								this.markHeight = this.markHeight * this.cellWidth2 / 70;
							}
						} else if (n == 1) {
							this.markLeft = cellx + 26;
							this.markTop = celly;
							this.markWidth = 21;
							this.markHeight = 20;
							if (this.cellWidth2 > 70) {
								this.markWidth = this.markWidth * this.cellWidth2 / 70;
								this.markHeight = this.markHeight * this.cellWidth2 / 70;
								this.markLeft = cellx + this.cellWidth2 * 26 / 70;
							}
						} else {
							celly += 10;
							this.markTop = celly;
							this.markWidth = 19;
							this.markLeft = cellx + this.cellWidth2 - this.markWidth - 3;
							this.markHeight = 35;
							if (this.cellWidth2 > 70) {
								this.markWidth = this.markWidth * this.cellWidth2 / 70;
								this.markHeight = this.markHeight * this.cellWidth2 / 70;
								this.markLeft = cellx + this.cellWidth2 - this.markWidth - 3;
							}
						}
					}
					if (this.cells[cellIdx].targets[n] == -1) {
						if (n == 1) {
							this.markLeft -= 2;
						}
					} else {
						if (n != 1) {
							this.markTop -= 6;
							this.markHeight += 6;
						}
						if (this.isActiveSlot()) {
							this.markHeight = 16;
						}
					}
				} else if (this.slotCount == 4) {
					cellx = this.getCellX(cellIdx);
					celly = this.getCellY(cellIdx);
					// altLeft, altTop, altWidth and altHeight need at least four entries here,
					// since n ranges over 0 to 3. Any slotCount other than 2, 3 or 4 leaves the
					// previous mark unchanged.
					this.markLeft = cellx + this.altLeft[n];
					this.markWidth = this.altWidth[n];
					this.markTop = this.altTop[n] + celly;
					this.markHeight = this.altHeight[n];
					if (sizeLevel >= 3 && this.cellWidth2 > 70) {
						this.markWidth = this.markWidth * this.cellWidth2 / 70;
						this.markHeight = this.markHeight * this.cellWidth2 / 70;
					}
					if (this.cells[cellIdx].targets[n] == -1) {
						if (n == 1) {
							this.markLeft -= 2;
						}
					} else {
						if (n != 1) {
							this.markTop -= 6;
							this.markHeight += 6;
						}
						if (this.isActiveSlot()) {
							this.markHeight = 16;
						}
					}
				}
			}
			if (fromButton) {
				TT365.isCurrentMark((LayoutPanel) this);
			}
		}
	}

	private void closeMainMenu(boolean fromButton) {
		if (this.mainMenu.dragging) {
			this.mainMenu.dragging = false;
			TT365.mainView.menuIndex = 0;
			if (fromButton) {
				// The pending flag is consumed first, so panelMode becomes 1 only when it was
				// pending and the game is not loading.
				if (this.awaiting) {
					this.awaiting = false;
					if (!this.gameState.loading) {
						this.panelMode = 1;
					}
				}
				TT365.isCurrentMark((LayoutPanel) this);
				// Bounds, banner text and keyboard callback are all set before the command is
				// sent.
				if (this.gameState.waiting && this.panelMode == 1 && !this.gameState.loading) {
					this.layoutButtons();
					TT365.configHolder.setBounds(this.hitRect);
					TT365.bannerText = this.bannerText;
					TT365.keyboardCallback = null;
					TT365.mainView.sendCommand("TT_InputE2", "Y" + InputIds.current);
				}
			}
		}
	}

	// Stores the only occupied slot of the cell, or -1 when the cell is empty.
	private void clampScroll(int idx) {
		try {
			int cnt = 0;
			int lastValid = -1;
			for (int i = 0; i < this.slotCount; ++i) {
				if (this.cells[idx].targets[i] != -1) {
					++cnt;
					lastValid = i;
				}
			}
			// When two or more slots are occupied, kind keeps its previous value. An index out of
			// range is ignored.
			if (cnt == 1) {
				this.cells[idx].kind = (byte) lastValid;
			} else if (cnt == 0) {
				this.cells[idx].kind = (byte) -1;
			}
		} catch (Throwable throwable) {
		}
	}

	// Repaints when either of the two cells is currently on screen.
	private void releaseSlotPair(int slotA, int slotB) {
		boolean flag = false;
		try {
			synchronized (this) {
				for (int i = 0; i < this.slotCount; ++i) {
					int idx = i == 1 ? slotB : slotA;
					// Passing -1 as slotB, as clearSlot does, means only slotA decides the
					// repaint. With equal indexes the loop checks just once.
					if (idx != -1 && idx < this.gameState.tableCount && this.getCellY(idx) != -1) {
						flag = true;
					}
					if (slotA == slotB) break;
				}
			}
			if (flag) {
				TT365.isCurrentMark((LayoutPanel) this);
			}
		} catch (Throwable throwable) {
		}
	}

	// Shows the font size list (12 to 40) above the style bar.
	@Override
	public final void showFontSizeList() {
		int size = 12;
		int idx = 0;
		if (this.extraOverlayB == null) {
			this.extraOverlayB = new ScrollableList(1, ListPanel.rowHeight, 0);
			this.extraOverlayB.checkable = true;
			// There are 29 labels, one for each size from 12 to 40.
			String[] labels = new String[29];
			for (int s = 12; s <= 40; s++) {
				labels[s - 12] = "" + s;
			}
			this.extraOverlayB.items = labels;
			boolean[] checked = new boolean[labels.length];
			for (; size <= 40; size++) {
				if (TT365.settings.fontSize == size) {
					checked[size - 12] = true;
				} else {
					checked[size - 12] = false;
				}
			}
			this.extraOverlayB.checked = checked;
			this.extraOverlayB.listener = this;
		} else {
			for (int i = 0; i < this.extraOverlayB.checked.length; i++) {
				this.extraOverlayB.checked[i] = false;
			}
			// A font size outside 12 to 40 leaves nothing checked.
			for (int s = 12; s <= 40; s++) {
				if (TT365.settings.fontSize == s) {
					this.extraOverlayB.checked[s - 12] = true;
					break;
				}
			}
		}
		int itemHeight = ListPanel.rowHeight + ListPanel.rowHeight;
		this.extraOverlayB.setItemHeight(itemHeight);
		int listHeight = itemHeight * this.extraOverlayB.items.length + 5;
		int top = this.effectLayer.bounds.top - listHeight;
		int width = this.effectLayer.itemRects[2].width;
		int left = this.effectLayer.itemRects[2].left;
		Paint paint = ListPanel.textPaint;
		for (; idx < this.extraOverlayB.items.length; idx++) {
			// Each label's text width is added to rowHeight + 20 + textSize * 4 / 5 of padding.
			// The list is widened to the widest result but never made narrower than the style
			// bar's third item.
			int needed = ListPanel.rowHeight + 20 + ListPanel.textSize * 4 / 5
					+ (int) paint.measureText(this.extraOverlayB.items[idx]);
			if (width < needed) {
				width = needed;
			}
		}
		// When the list would rise above topMargin, it is pinned there and shortened to end at the
		// style bar.
		if (top < TT365.topMargin) {
			top = TT365.topMargin;
			listHeight = this.effectLayer.bounds.top - top;
		}
		this.extraOverlayB.setBounds(left, top, width, listHeight);
		this.extraOverlayB.dragging = true;
		this.extraOverlayB.redraw();
	}

	@Override
	public final byte getLayoutType() {
		return 0;
	}

	@Override
	public final ChatInputEditor getInputEditor() {
		return this.activeLayer;
	}

	@Override
	public final Rect2 getContentRect() {
		int bottom = this.activeLayer.bounds.top + this.activeLayer.bounds.height;
		// The content height stops at the style bar when one is shown, otherwise at the bottom of
		// the editor.
		int limit = this.effectLayer != null ? this.effectLayer.bounds.top : bottom;
		return new Rect2(this.activeLayer.bounds.left, this.activeLayer.bounds.top,
				this.activeLayer.bounds.width, limit - this.activeLayer.bounds.top);
	}

	@Override
	public final PanelState getPanelState() {
		return null;
	}

	@Override
	public final ActionItem getActionItem() {
		return null;
	}

	@Override
	public final int getContentOffset() {
		return 0;
	}

	@Override
	public final void onHidden() {
	}

	// Pages forward until a page with a free slot is shown or the last page is reached.
	public final void selectFreeSlot() {
		if (this.pageHasFreeSlot()) return;
		while (this.pageOffset + this.minDragCount < this.cardsPerColumn) {
			this.pageOffset += this.minDragCount;
			// The last page is clamped to end at cardsPerColumn + 1. With cardsPerColumn 12 and
			// minDragCount 5, offsets go 0, 5, 10, and 10 is clamped to 8, which ends the loop.
			if (this.pageOffset + this.minDragCount > this.cardsPerColumn + 1) {
				this.pageOffset = this.cardsPerColumn + 1 - this.minDragCount;
			}
			// The scroll offset is the negative pixel height of the rows paged past.
			this.scrollOffset3 = -this.pageOffset * this.cellHeight;
			if (this.pageHasFreeSlot()) return;
		}
	}

	public final void buildInfoPanel() {
		if (!this.dialogShown) return;
		try {
			short id = this.cells[this.lastCellRow].targets[this.pendingFlag];
			Book player = this.gameState.findInfoById(id);
			this.tooltip.items = new ArrayList<>();
			if (player == null) {
				for (int i = 0; i < 5; ++i) {
					// With no player every value is blank. Otherwise values[0] is left unchanged
					// and never shown, since only entries 1 to 4 are listed.
					this.tooltip.values[i] = "";
				}
			} else {
				this.tooltip.values[1] = player.owner;
				this.tooltip.values[2] = player.title + "\uff0c\u79f0\u53f7\uff1a" + player.honor;
				this.tooltip.values[3] = player.approval + "\uff0c\u65ad\u7ebf\u7387\uff1a" + player.status + "%";
				// With no games played the rate is 100. With 3 wins and 1 loss it is 3 * 100 / 4 =
				// 75.
				int rate = player.wins + player.losses <= 0 ? 100
						: player.wins * 100 / (player.wins + player.losses);
				this.tooltip.values[4] = player.wins + "/" + player.losses + "\uff0c\u80dc\u7387\uff1a" + rate + "%";
			}
			// A cell is frozen when every slot is occupied with count 2.
			boolean frozen = true;
			for (int j = 0; j < this.slotCount; ++j) {
				if (this.cells[this.lastCellRow].targets[j] == -1
						|| this.cells[this.lastCellRow].counts[j] != 2) {
					frozen = false;
					break;
				}
			}
			int mySlot = -1;
			for (int k = 0; k < this.slotCount; ++k) {
				if (this.cells[this.lastCellRow].targets[k] == this.gameState.currentTurn) {
					mySlot = k;
					break;
				}
			}
			// kind is the single occupied slot that clampScroll records, or -1.
			byte counterSlot = this.cells[this.lastCellRow].kind;
			if (frozen) {
				if (mySlot == -1) {
					this.tooltip.addItem(this.gameState.watchLabel);
				}
			} else if (this.cells[this.lastCellRow].targets[this.pendingFlag] == this.gameState.currentTurn) {
				this.tooltip.addItem(cmdReset);
			} else if (!this.gameState.waiting && counterSlot != -1
					&& this.cells[this.lastCellRow].targets[counterSlot] == this.gameState.currentTurn) {
				this.tooltip.addItem(cmdPlace);
			}
			// A blank entry keeps the first position for an action, so the four info lines always
			// follow it.
			if (this.tooltip.items.size() <= 0) {
				this.tooltip.addItem("");
			}
			for (int i = 1; i < 5; ++i) {
				this.tooltip.addItem(this.tooltip.labels[i] + this.tooltip.values[i]);
			}
			if (!this.gameState.waiting) {
				if (this.cells[this.lastCellRow].targets[this.pendingFlag] != this.gameState.currentTurn) {
					this.tooltip.addItem(addFriendLabel);
				}
				int filled = 0;
				for (int i = 0; i < this.slotCount; ++i) {
					if (this.cells[this.lastCellRow].targets[i] != -1) ++filled;
				}
				if (this.cells[this.lastCellRow].targets[this.pendingFlag] == this.gameState.currentTurn && filled == 1) {
					this.tooltip.addItem(cmdSetPassword);
				}
				this.tooltip.addItem(cmdOpenProfile);
				this.tooltip.addItem(cmdOpenRecord);
				this.tooltip.addItem(cmdOpenDetail);
				if (this.cells[this.lastCellRow].targets[this.pendingFlag] != this.gameState.currentTurn
						&& this.selectedIndex != -1 && this.activeSlot != -1) {
					int srcFilled = 0;
					for (int k = 0; k < this.slotCount; ++k) {
						if (this.cells[this.selectedIndex].targets[k] != -1) ++srcFilled;
					}
					// Moving requires a cell that is not frozen, a selected cell with a free slot,
					// and a different cell from the selected one.
					if (!frozen && srcFilled < this.slotCount
							&& this.lastCellRow != this.selectedIndex) {
						this.tooltip.addItem(cmdMoveAll);
					}
				}
				this.tooltip.addItem(cancelLabel);
			}
			this.tooltip.needsMeasure = true;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	@Override
	public final MessageItem getMessage(long id) {
		return null;
	}

	@Override
	public final void onRefresh() {
	}

	public final void clearSlot(int cellIdx) {
		try {
			// Only indexes from 0 to tableCount - 1 are cleared. Anything else does nothing.
			if (cellIdx >= 0 && cellIdx <= this.gameState.tableCount - 1) {
				for (int i = 0; i < this.slotCount; ++i) {
					try {
						// Each player's page for this cell is removed before the slot is emptied.
						// A failure there is ignored so the slot is still cleared.
						Book player = this.gameState.findInfoById(this.cells[cellIdx].targets[i]);
						if (player != null) {
							Book.removePage(player, (short) cellIdx);
						}
					} catch (Throwable throwable) {
					}
					synchronized (this) {
						this.cells[cellIdx].targets[i] = -1;
						this.cells[cellIdx].counts[i] = 0;
					}
				}
				synchronized (this) {
					// A selection pointing at the cleared cell is dropped together with its hover
					// group.
					if (this.selectedIndex == cellIdx) {
						this.selectedIndex = (short) -1;
						this.hoverGroup = (short) -1;
					}
				}
				this.releaseSlotPair(cellIdx, -1);
			}
		} catch (Throwable throwable) {
		}
	}
}
