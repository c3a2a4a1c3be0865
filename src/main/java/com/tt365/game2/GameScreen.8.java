package com.tt365.game2;

import android.util.Log;
import com.tt365.Button;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.Refreshable;
import com.tt365.RoundButton;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.editor.FileCallback;
import com.tt365.game2.split.SplitPane;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

/**
 * Game screen that routes touches to overlays, panels, dividers and the board, tracks board
 * layout, and scores each round.
 */
public final class GameScreen extends ChatLayout
		implements FileCallback, ToolbarListener, VisibilityListener,
		Refreshable, LayoutPanel, ScrollListener, ItemClickListener, MenuListener,
		Updatable, TabListener, PanelHost, ValueHolder, PanelListener,
		Runnable {
	public int boardLeft;
	public int boardTop;
	public int boardPixelWidth;
	private byte[][] board;
	public short[][] captureCounts;
	public byte[][] cardFlags;
	public int cellSize = 22;
	public int boardPadding = 10;
	public int boardHeight = 0;
	public int boardSize = 19; // board dimension (19x19)
	/**
	 * With lastY, the point refused when isKoMove is true for the mover.
	 */
	private int lastX = -1;
	private int lastY = -1;
	/**
	 * 0 takes moves from activePlayer; 1 and 3 take no board press; 2 takes a press only when
	 * currentTurn equals currentPlayer.
	 */
	public int dianStage = 0;
	public int currentTurn = -1;
	public byte firstPlayer = 0;
	public byte currentPlayer = 0;
	/**
	 * Indexed by side; both entries are cleared when a round ends.
	 */
	boolean[] chainReady = new boolean[2];
	public boolean finished = false;
	public boolean playing = false;
	public boolean gameOver = false;
	public byte activePlayer = -1;
	public byte lastActive = -1;
	/**
	 * Indexed by side; a draw adds 1 to each, a win adds 2 to the winner.
	 */
	public short[] scores = new short[2];
	public int focusX = -1;
	public int focusY = -1;
	CellView actionButton = null;
	CellView[] panelButtons = new CellView[1];
	int pressedPanelButton = -1;
	/**
	 * showResult clears all but the last entry.
	 */
	boolean[] roundFlags = new boolean[6];
	public ScrollableList clockMenu = null;
	public HitBox[] cardBounds = new HitBox[2];
	public int hitIndex = -1;
	public Frame boardRect = new Frame();
	public Frame buttonArea = new Frame();
	public Frame tableArea = new Frame();
	public Frame sideArea = new Frame();
	public boolean canMove = false;
	public boolean isHorizontal = false;
	public Frame dividerA = new Frame();
	public Frame dividerB = new Frame();
	public int dragMode = -1;
	public Frame dragRect = new Frame();
	public int dragAxis = -1;
	public int dragX = 0;
	public int dragY = 0;
	public GridTable boardView = null;
	public boolean needsLayout = true;
	public boolean needsRedraw = true;
	public byte cursorMode = 0;
	public boolean hasSound;
	public ScrollableList buttonA;
	public BrightnessPopup scrollBar;
	public ScrollableList aboutButton;
	public ScrollableList buttonB;
	public boolean pressConsumed;
	public SplitPane splitPane;
	public MatchScreen inputPanel;
	public ChatInputPanel chatOverlay;
	public ContactListView searchBar;
	public int panelMenuIdx;
	public boolean resumeOnTap;
	public boolean wideLayout;
	public ProfileEditor profileEditor;
	public WeiboPage weiboPage;
	public PhotoAlbumView albumView;
	public ChatInputEditor chatEditor;
	public Frame sideDivider;
	public InputToolbar toolbar;
	public ChatInputEditor chatEditor2;
	public StyleBar styleBar;
	public ScrollableList upperMenu;
	public ScrollableList lowerMenu;
	public TabBar tabBar;
	public Button tipButton;
	public RoundButton settingsButton;
	public RoundButton backButton;
	public int boardOriginX;
	public int boardOriginY;
	public boolean dragActive;
	public boolean dragConfirmed;
	public int dragStartX;
	public int dragStartY;
	public boolean compactMode;
	public CellView[] buttons;
	public int pressedButton;
	public Frame viewBounds;

	/**
	 * Handles a touch press on the game screen.
	 *
	 * The press goes to the first open overlay or panel that takes it; if none
	 * does, it is checked against the screen's buttons, the panel dividers and
	 * finally the board, where a legal empty point becomes the focused point.
	 *
	 * @param x touch X coordinate
	 * @param y touch Y coordinate
	 */
	@Override
	public final void pointerPressed(int x, int y) {
		// Any throwable from a handler is logged and dropped, so one failing panel does not end
		// touch handling.
		try {
			int blocked = 0;
			// Starts at 1 and becomes 0 only when the tapped point passes the check below, so
			// every other path counts as rejected.
			int rejected = 1;
			Log.i("KKK", "=====pointerPressed!");
			// Set true only when the popup is closed or a prompt swallows the press.
			pressConsumed = false;
			// Only the first open layer gets the press. inputPanel, chatOverlay and searchBar
			// receive it even when it lies outside their area.
			if (this.splitPane != null && this.splitPane.open) {
				Log.i("KKK", "1");
				SplitPane pane = this.splitPane;
				pane.pressed = true;
				pane.dragState = -1;
				if (pane.vertical) {
					// vertical split: the divider can be grabbed 8 pixels above or below
					if (x >= pane.divider.left
							&& x < pane.divider.left + pane.divider.width
							&& y >= pane.divider.top - 8
							&& y < pane.divider.top + pane.divider.height + 8) {
						pane.dragState = 1;
						pane.dragAxis = 2;
					}
				} else if (x >= pane.divider.left - 8
						&& x < pane.divider.left + pane.divider.width + 8
						&& y >= pane.divider.top
						&& y < pane.divider.top + pane.divider.height) {
					// horizontal split
					pane.dragState = 1;
					pane.dragAxis = 1;
				}
				// The coordinate across the divider starts one pixel inside dragRect rather than
				// at the touch. For example, a divider with top 200 starts dragY at 201, wherever
				// in the 8-pixel margin it was grabbed.
				if (pane.dragState == 1) {
					pane.dragRect.set(pane.divider);
					pane.downX = x;
					pane.downY = y;
					pane.dragX = x;
					pane.dragY = y;
					if (pane.dragAxis == 2) {
						pane.dragY = pane.dragRect.top + 1;
					} else {
						pane.dragX = pane.dragRect.left + 1;
					}
					TT365.display.clearFocus();
					TT365.touchHandler.attach(pane);
				} else if (pane.leftPanel.bounds.contains(x, y)) {
					pane.leftPanel.onPress(x, y);
				} else if (pane.rightPanel.bounds.contains(x, y)) {
					pane.rightPanel.onPress(x, y);
				} else if (pane.controller.bounds.contains(x, y)) {
					pane.controller.handlePress(x, y);
				}
			} else if (this.inputPanel != null) {
				Log.i("KKK", "2");
				this.inputPanel.onPress(x, y);
			} else if (this.chatOverlay != null) {
				Log.i("KKK", "3");
				this.chatOverlay.onPress(x, y);
			} else if (this.searchBar != null) {
				Log.i("KKK", "4");
				this.searchBar.onPress(x, y);
			} else if (this.profileEditor != null && !this.profileEditor.closed) {
				Log.i("KKK", "5");
				this.profileEditor.onPress(x, y);
			} else if (this.weiboPage != null && !this.weiboPage.closed) {
				Log.i("KKK", "6");
				this.weiboPage.onPress(x, y);
			} else if (this.albumView != null && !this.albumView.closed) {
				Log.i("KKK", "7");
				this.albumView.onPress(x, y);
			} else {
				// With no overlay open, any press clears the tip, even one that another widget
				// then handles.
				if (this.tipButton != null) {
					Log.i("KKK", "8");
					tipButton = null;
					TT365.repaint((LayoutPanel) this);
				}
				// The checks run in a fixed order and only the first match acts. A visible menu or
				// popup therefore wins over the buttons, dividers and board beneath it.
				if (this.styleBar != null && this.styleBar.bounds.contains(x, y)) {
					Log.i("KKK", "9");
					this.styleBar.onPress(x, y);
				} else if (this.upperMenu != null && this.upperMenu.contains(x, y)) {
					Log.i("KKK", "10");
					this.upperMenu.onPress(x, y);
				} else if (this.lowerMenu != null && this.lowerMenu.contains(x, y)) {
					Log.i("KKK", "11");
					this.lowerMenu.onPress(x, y);
				} else if (this.tabBar != null && this.tabBar.bounds.contains(x, y)) {
					Log.i("KKK", "12");
					this.tabBar.onPress(x, y);
				} else if (this.chatEditor != null
						&& this.chatEditor.firstMenu != null
						&& this.chatEditor.firstMenu.visible
						&& this.chatEditor.firstMenu.contains(x, y)) {
					Log.i("KKK", "12a");
					this.chatEditor.firstMenu.onPress(x, y);
				} else if (this.chatEditor != null
						&& this.chatEditor.secondMenu != null
						&& this.chatEditor.secondMenu.visible
						&& this.chatEditor.secondMenu.contains(x, y)) {
					Log.i("KKK", "12b");
					this.chatEditor.secondMenu.onPress(x, y);
				} else if (this.chatEditor2 != null
						&& this.chatEditor2.firstMenu != null
						&& this.chatEditor2.firstMenu.visible
						&& this.chatEditor2.firstMenu.contains(x, y)) {
					Log.i("KKK", "12c");
					this.chatEditor2.firstMenu.onPress(x, y);
				} else if (this.chatEditor2 != null
						&& this.chatEditor2.secondMenu != null
						&& this.chatEditor2.secondMenu.visible
						&& this.chatEditor2.secondMenu.contains(x, y)) {
					Log.i("KKK", "12d");
					this.chatEditor2.secondMenu.onPress(x, y);
				} else if (this.aboutButton != null
						&& this.aboutButton.visible
						&& this.aboutButton.contains(x, y)) {
					Log.i("KKK", "13");
					this.aboutButton.onPress(x, y);
				} else if (this.scrollBar != null
						&& this.scrollBar.visible
						&& this.scrollBar.contains(x, y)) {
					Log.i("KKK", "14");
					this.scrollBar.onPress(x, y);
				} else if (this.buttonA != null
						&& this.buttonA.visible
						&& this.buttonA.contains(x, y)) {
					Log.i("KKK", "15");
					this.buttonA.onPress(x, y);
				} else if (this.buttonB != null
						&& this.buttonB.visible
						&& this.buttonB.contains(x, y)) {
					Log.i("KKK", "16");
					this.buttonB.onPress(x, y);
				} else if (this.clockMenu != null
						&& this.clockMenu.visible
						&& this.clockMenu.contains(x, y)) {
					Log.i("KKK", "17");
					this.clockMenu.onPress(x, y);
				} else if (TT365.popupMenu.showing) {
					Log.i("KKK", "18");
					if (TT365.popupMenu.contains(x, y)) {
						TT365.popupMenu.onPress(x, y);
					} else {
						// a press outside the popup closes it
						TT365.popupMenu.showing = false;
						pressConsumed = true;
						TT365.repaint((LayoutPanel) this);
					}
				} else if (this.hasPendingPrompt()) {
					Log.i("KKK", "19");
					pressConsumed = true;
					if (this.resumeOnTap && !this.wideLayout) {
						this.resume(true);
					} else {
						TT365.repaint((LayoutPanel) this);
					}
				} else {
					this.hitIndex = -1;
					if (this.actionButton != null
							&& this.actionButton.visible
							&& this.actionButton.contains(x, y)) {
						this.actionButton.pressed = true;
						if (this.isShown()) {
							this.actionButton.redraw();
						}
					} else if (TT365.noticeCount() > 0 && TT365.noticeBar.contains(x, y)) {
						TT365.noticeBar.pressed = true;
						TT365.noticeBar.open();
					} else if (this.backButton != null
							&& this.backButton.visible
							&& this.backButton.contains(x, y)) {
						this.backButton.pressed = true;
						if (this.isShown()) {
							this.backButton.redraw();
						}
					} else if (this.settingsButton != null
							&& this.settingsButton.visible
							&& this.settingsButton.contains(x, y)) {
						this.settingsButton.pressed = true;
						if (this.isShown()) {
							this.settingsButton.redraw();
						}
					} else {
						// In compact mode the first enabled button containing the point wins, and
						// returning skips the board and drag tracking.
						if (this.compactMode) {
							this.pressedButton = -1;
							for (int i = 0; i < this.buttons.length; i++) {
								if (this.buttons[i].enabled && this.buttons[i].contains(x, y)) {
									this.pressedButton = i;
									break;
								}
							}
							if (this.pressedButton != -1) {
								this.buttons[this.pressedButton].pressed = true;
								if (this.isShown()) {
									this.buttons[this.pressedButton].redraw();
								}
								return;
							}
						}
						// Panel buttons exist only in the wide layout; a hit returns before the
						// board is checked.
						if (this.buttonArea != null
								&& this.buttonArea.contains(x, y)
								&& this.wideLayout) {
							for (int i = 0; i < this.panelButtons.length; i++) {
								if (this.panelButtons[i].contains(x, y)) {
									this.pressedPanelButton = i;
									this.panelButtons[i].pressed = true;
									if (this.isShown()) {
										this.panelButtons[i].redraw();
									}
									return;
								}
							}
						}
						if (y >= this.boardRect.top + this.boardRect.height
								&& this.panelMenuIdx <= 0 && !this.wideLayout) {
							int hit = this.hitTestHeader(x, y);
							// Only index 0 of the header hit test presses headerButton.
							if (hit != -1 && hit == 0) {
								this.headerButton.pressed = true;
								if (this.isShown()) {
									this.headerButton.redraw();
								}
							}
						} else if (this.tableArea != null
								&& this.tableArea.contains(x, y)
								&& this.wideLayout) {
							this.boardView.onPress(x, y);
						} else if (this.dividerA != null
								&& this.wideLayout
								&& this.dividerA.hitsHandle(x, y, 1, this.isHorizontal)) {
							// start dragging the first divider
							this.dragMode = 1;
							this.dragRect.set(this.dividerA);
							this.dragStartX = x;
							this.dragStartY = y;
							this.dragX = x;
							this.dragY = y;
							if (this.isHorizontal) {
								// The two dividers move along opposite axes, so dividerA uses axis
								// 2 here while dividerB uses axis 1.
								this.dragAxis = 2;
								this.dragY = this.dragRect.top + 1;
							} else {
								this.dragAxis = 1;
								this.dragX = this.dragRect.left + 1;
							}
							TT365.repaint((LayoutPanel) this);
							TT365.touchHandler.attach(this);
						} else if (this.dividerB != null
								&& this.wideLayout
								&& this.dividerB.hitsHandle(x, y, 2, this.isHorizontal)) {
							// start dragging the second divider
							this.dragMode = 2;
							this.dragRect.set(this.dividerB);
							this.dragStartX = x;
							this.dragStartY = y;
							this.dragX = x;
							this.dragY = y;
							if (this.isHorizontal) {
								this.dragAxis = 1;
								this.dragX = this.dragRect.left + 1;
							} else {
								this.dragAxis = 2;
								this.dragY = this.dragRect.top + 1;
							}
							TT365.repaint((LayoutPanel) this);
							TT365.touchHandler.attach(this);
						} else if (this.sideArea != null
								&& this.sideArea.contains(x, y)
								&& (this.wideLayout || this.panelMenuIdx == 1)) {
							// Set for any press in the side area, whether or not a part inside it
							// was hit.
							this.canMove = true;
							if (this.sideDivider.hitsHandle(x, y, 3, true)) {
								this.dragMode = 3;
								this.dragRect.set(this.sideDivider);
								this.dragStartX = x;
								this.dragStartY = y;
								this.dragX = x;
								this.dragY = y;
								this.dragAxis = 2;
								this.dragY = this.dragRect.top + 1;
								if (this.isShown()) {
									this.drawFrame();
								}
								TT365.touchHandler.attach(this);
							} else if (this.toolbar.bounds.contains(x, y)) {
								this.toolbar.onPress(x, y);
							} else if (this.chatEditor.bounds.contains(x, y)) {
								this.chatEditor.onPress(x, y);
							} else if (this.chatEditor2.bounds.contains(x, y)) {
								this.chatEditor2.onPress(x, y);
							}
						} else {
							this.hitIndex = -1;
							// A card hit takes precedence over the board and returns without
							// starting drag tracking.
							if (this.cursorMode > 0) {
								for (int i = 0; i < this.cardBounds.length; i++) {
									if (this.cardBounds[i].contains(x, y)) {
										this.hitIndex = i;
										break;
									}
								}
								if (this.hitIndex != -1) {
									TT365.repaint((LayoutPanel) this);
									return;
								}
							}
							if (!this.compactMode) {
								// Cleared first so a refused press leaves no focused point.
								this.focusX = -1;
								this.focusY = -1;
								if (!this.compactMode && !this.finished && this.playing) {
									// Stage 0 takes a press only when currentPlayer equals
									// activePlayer. Stages 1 and 3 never take one. Stage 2 takes
									// one only when currentTurn equals currentPlayer. The fields
									// are read under the same lock the other threads of this
									// Runnable use.
									synchronized (this) {
										// not this side's move, or the game is in a stage that takes no moves
										if (this.currentPlayer != this.activePlayer && this.dianStage == 0
												|| this.dianStage == 1
												|| this.dianStage == 3
												|| this.dianStage == 2 && this.currentTurn != this.currentPlayer) {
											blocked = 1;
										}
									}
									if (blocked != 0) {
										this.playWarning();
									} else {
										// Integer division truncates toward zero, so a touch up to
										// cellSize - 1 pixels before the first grid line still
										// maps to column 0. With cellSize 22, padding 10 and zero
										// offsets, x = 5 gives -5 / 22 = 0, x = 31 gives 0 and x =
										// 53 gives 1.
										int cellX = (x - this.boardOriginX - this.boardLeft - this.boardPadding) / this.cellSize;
										int cellY = (y - this.boardOriginY - this.boardTop - this.boardPadding) / this.cellSize;
										if (cellX >= 0 && cellX <= this.boardSize - 1
												&& cellY >= 0 && cellY <= this.boardSize - 1) {
											// the board is drawn rotated for side 0
											if (this.currentPlayer == 0) {
												// Mirrors both axes for side 0; with boardSize 19,
												// column 0 becomes 18 and column 3 becomes 15.
												cellY = this.boardSize - 1 - cellY;
												cellX = this.boardSize - 1 - cellX;
											}
											// Locks again because the board and stage may change
											// between the two synchronized blocks.
											synchronized (this) {
												// In stage 2 any in-range point is accepted. In
												// stage 0 the point must be empty, and (lastX,
												// lastY) is refused when isKoMove(currentPlayer) is
												// true. Every other case leaves rejected at 1.
												if (this.dianStage != 0
														|| this.board[cellX][cellY] == 0
																&& (cellX != this.lastX
																		|| cellY != this.lastY
																		|| !this.isKoMove(this.currentPlayer))) {
													rejected = blocked;
												}
											}
											if (rejected != 0) {
												this.playWarning();
											} else {
												this.focusX = cellX;
												this.focusY = cellY;
											}
										} else {
											this.playWarning();
										}
									}
								}
							}
							// Every press reaching here starts drag tracking, including refused
							// ones and compact mode.
							this.dragStartX = x;
							this.dragStartY = y;
							this.dragActive = true;
							this.dragConfirmed = false;
							TT365.touchHandler.attach(this);
						}
					}
				}
			}
		} catch (Throwable t) {
			Log.i("KKK", "ex1=" + t.toString());
			t.printStackTrace();
		}
	}

	/**
	 * Sets the bounds of this view; when they change, marks the view and its
	 * open panels for a new layout.
	 *
	 * @param x      x position
	 * @param y      y position
	 * @param width  new width
	 * @param height new height
	 */
	@Override
	public final void setBounds(int x, int y, int width, int height) {
		// Equal bounds cause no relayout. Only panels open at this moment are flagged.
		if (this.viewBounds.left != x || this.viewBounds.top != y
				|| this.viewBounds.width != width || this.viewBounds.height != height) {
			this.viewBounds.left = x;
			this.viewBounds.top = y;
			this.viewBounds.width = width;
			this.viewBounds.height = height;
			this.needsLayout = true;
			this.needsRedraw = true;
			if (this.splitPane != null) {
				this.splitPane.needsLayout = true;
			}
			if (this.inputPanel != null) {
				this.inputPanel.layoutDirty = true;
			}
			if (this.chatOverlay != null) {
				this.chatOverlay.needsLayout = true;
			}
			if (this.searchBar != null) {
				this.searchBar.needsLayout = true;
			}
		}
	}

	/**
	 * Ends the current round and shows its result.
	 *
	 * <p>
	 * A draw gives both sides one point, a win gives the winner two.
	 *
	 * @param winner  0 for a draw, otherwise the winning side plus one
	 * @param summary the text shown before "本局结果："
	 */
	public final void showResult(int winner, String summary) {
		synchronized (this) {
			// The playing check makes a second call for the same round return without scoring
			// again.
			if (!this.playing) {
				return;
			}
			this.playing = false;
			this.activePlayer = -1;
			this.lastActive = -1;
			this.gameOver = false;
			this.chainReady[0] = false;
			this.chainReady[1] = false;
		}

		// The text is built outside the lock; only the state reset above needs it.
		String resultText = summary + "本局结果：";
		if (winner == 0) {
			resultText = resultText + "和棋！";
			this.scores[0]++;
			this.scores[1]++;
		} else {
			resultText = resultText + Go.playerName(winner - 1, this.firstPlayer) //
					+ "胜！";
			// Sides are 0-based here, so winner 2 adds 2 to scores[1] and names side 1.
			this.scores[winner - 1] += 2;
		}

		TT365.display.showMessage(resultText, 0, this);
		if (!this.finished) {
			if (this.actionButton != null) {
				this.actionButton.visible = true;
			}
			// Stops at length - 1, so with six flags entries 0 to 4 are cleared and entry 5
			// survives.
			for (int i = 0; i < this.roundFlags.length - 1; i++) {
				this.roundFlags[i] = false;
			}
		}

		// The sound plays even when the match is finished.
		if (this.hasSound) {
			TT365.playSound(com.tt365.R.raw.cch_gameover, 1000L, 0L);
		}
	}
}
