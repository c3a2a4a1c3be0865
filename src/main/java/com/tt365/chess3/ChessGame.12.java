package com.tt365.chess3;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.tt365.Book;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.board.ui2.BoardScreen;
import com.tt365.editor.FileCallback;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;

/**
 * Chess table view: tracks two player slots, the board and its move history, overlay screens and
 * menus, and the draggable dividers between the board and the chat panels.
 */
public final class ChessGame extends ChatLayout implements FileCallback,
		ToolbarListener, VisibilityListener, Updatable, Refreshable,
		LayoutPanel, MenuListener, ItemClickListener, ScrollListener, TabListener,
		PanelHost, ValueHolder, PanelListener, Runnable {

	public int boardWidth;

	public int boardHeight;

	public byte boardOrientation;

	public int boardTop;

	int dragX;

	byte colorA;

	byte colorB;

	public ConnectionContext connection;

	public int cellSize = 22;

	/**
	 * Per-side arrays such as this one, players, boardImages, initialMinutes and initialMoves are
	 * indexed by slot, 0 or 1.
	 */
	public boolean[] playerReady = new boolean[2];

	public byte playerSide = 1;

	public byte myDirection = 1;

	public boolean active = false;

	public ArrayList history = new ArrayList();

	int dragStartX = -1;

	int dragStartY = -1;

	int dragEndX = -1;

	int dragEndY = -1;

	/**
	 * -1 means no selection; gotoStep clears this and the other drag and hint coordinates back to
	 * -1.
	 */
	int fromCol = -1;

	int fromRow = -1;

	int hintRow = -1;

	int hintCol = -1;

	boolean boardFlipped = true;

	boolean waitingReply = false;

	byte turnSide = 1;

	public Book[] players = new Book[2];

	int[] initialMinutes = new int[2];

	int[] initialMoves = new int[2];

	public XiangqiBoard board = null;

	short lastTime = 0;

	public ScrollableList mainMenu = null;

	public FrameCursor[] boardImages = new FrameCursor[2];

	public boolean flipMode = false;
	public Rect2 boardRect = new Rect2();
	public Rect2 boardRect2 = new Rect2();
	public Rect2 gridRect = new Rect2();
	public Rect2 bottomRect = new Rect2();

	public boolean dragging = false;

	public boolean autoMode = false;

	public Rect2 topRect = new Rect2();
	public Rect2 arrowPaintSet = new Rect2();
	public int dragEdge = -1;

	public Rect2 dragPanel = new Rect2();

	public int dragHighlight = -1;

	public GridTable aiPlayer = null;

	int touchStartX = 0;
	int touchStartY = 0;
	boolean isLoadingSettings = false;
	boolean isSavingSettings = false;
	long lastSaveTime = 0L;

	public boolean dirty = true;
	public short gameNumber = 0;

	public boolean soundEnabled;

	public String backgroundFileName;

	public boolean backgroundDirty;

	public int boardOffsetX;

	public int boardOffsetY;

	public ScrollableList backgroundMenu;

	public BrightnessPopup brightnessPanel;

	public ScrollableList boardSizeMenu;

	public ScrollableList contextMenu;

	public boolean changed;

	public BoardScreen boardCache;

	public ChessPanel settingsScreen;

	public ChatInputPanel helpScreen;

	public ContactListView aboutScreen;

	public int viewState;

	public AlertDialog alertDialog;

	public boolean aiThinking;
	public boolean chatOpen;
	public long lastClickTime;

	public ProfileEditor clock;

	public WeiboPage blogView;

	public PhotoAlbumView albumView;

	public ChatInputEditor leftPanel2;
	public Rect2 boardArea;

	public InputToolbar analysisPanel;
	public ChatInputEditor rightPanel2;

	public StyleBar animator2;

	public ScrollableList alertDialog2;

	public ScrollableList buttonB;

	public TabBar animator;

	public boolean fullScreen;

	public int lockedSlot;

	@Override
	public final void onFileReady(String name, File file) {
		// A missing source file leaves all state unchanged.
		if (file.exists()) {
			File dstFile = new File(TT365.backgroundDir, name);
			try {
				if (dstFile.exists()) {
					String baseName = "";
					String ext = "";
					// Splitting is at the first dot, so "a.b.jpg" becomes "a_2.b.jpg" and "pic"
					// becomes "pic_2".
					int idx = name.indexOf(".");
					if (idx != -1) {
						ext = name.substring(idx+1);
						baseName = name.substring(0,idx);
					} else {
						baseName = name;
					}
					// append _2, _3, ... until the name is free
					int c = 2;
					String newName;
					while (true) {
						newName = baseName+"_"+c;
						if (!ext.equals("")) {
							newName += "."+ext;
						}
						dstFile = new File(TT365.backgroundDir, newName);
						if (!dstFile.exists()) {
							name = newName;
							break;
						}
						c++;
					}
				}
			} catch (Throwable e) {
				// If probing for a free name fails, the original name is used, so an existing file
				// of that name is written to.
				dstFile = new File(TT365.backgroundDir, name);
			}
			try {
				dstFile.createNewFile();
				// On a copy failure the method returns before any background state changes, and
				// the source is kept.
				FileUtil.copyFile(file, dstFile);
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
			try {
				// A failed delete is ignored; the copy is already in place.
				file.delete();
			} catch (Throwable e) {

			}
			backgroundFileName = name;
			boardOffsetX = 0;
			boardOffsetY = 0;
			changed = false;
			backgroundDirty = true;

			if (backgroundMenu!=null) {
				// Moves the hover row to backgroundNames.length, one past the last built-in name.
				if (backgroundMenu.hoverRow!=TT365.backgroundNames.length) {
					backgroundMenu.hoverRow=TT365.backgroundNames.length;
				}
			}
			if (brightnessPanel!=null) {
				if (brightnessPanel.pressed) {
					brightnessPanel.pressed = false;
				}
			}

			TT365.mainView.backgroundIndex = 0;
			TT365.isCurrentMark((Refreshable) this);
		}
	}

	@Override
	public final void setMode(short mode) {

	}

	@Override
	public final void setVisible(boolean visible) {

		// While any of these screens is open they own the view, so nothing is reset or redrawn.
		if ((boardCache!=null&&boardCache.ready)||settingsScreen!=null ||helpScreen != null
				|| aboutScreen != null ) {
			return;
		}

		// viewState 1 forces the reset branch below even when aiThinking was clear.
		if (viewState == 1) {
			aiThinking = true;
		}
		// aiThinking is consumed here; outside chat mode the view is pinned to state 1.
		if (aiThinking || chatOpen ) {
			aiThinking = false;
			if (!chatOpen) {
				viewState = 1;
			}
			if (visible) {
				TT365.mainView.resetViews();
			}
		}

		if ((chatOpen ) || viewState == 1) {
			if (rightPanel2 != null) {
				rightPanel2.onShow();
				rightPanel2.scheduleRedraw();
			}
			if (leftPanel2 != null) {
				leftPanel2.scheduleRedraw();
			}

		}

	}

	@Override
	public final void onVisibilityChanged(boolean visible, boolean draw) {
		if (visible) {
			boolean changed = false;
			for (int i = 0; i < 2; i++) {
				try {
					// A null slot or any failure ends the loop, so an error on slot 0 also skips
					// slot 1.
					long timestamp = players[i].timestamp;
					if (timestamp != 0L) {
						File file = new File(TT365.dirCacheA,
								timestamp + ".ttjpg");
						if (!file.exists()) {
							file = new File(TT365.dirCacheG, timestamp
									+ ".ttjpg");
						}
						// Only files written at or after lastClickTime are reloaded; the old
						// cursor is released first.
						if (file.exists()&&file.lastModified()>=lastClickTime) {
							FrameCursor.release(boardImages[i]);
							boardImages[i] = FrameCursor.load(file);
							changed = true;
						}
					}
				} catch (Throwable e) {
					break;
				}
			}
			if (draw&&changed) {
				TT365.isCurrentMark((Refreshable) this);
			}
		}
	}

	public final void setTimes(short[] times) {
		// Order is minutes and moves for slot 0, then for slot 1; shorter or null input falls back
		// to the defaults.
		if (times != null && times.length >= 4) {
			try {
				initialMinutes[0] = times[0];
				initialMoves[0] = times[1];
				initialMinutes[1] = times[2];
				initialMoves[1] = times[3];
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			initTimeSettings();
		}
	}

	public final boolean containsName(String name) {
		if (name == null || history == null) {
			return false;
		}
		boolean contains = false;
		// Null entries are skipped; history holds names as String.
		for (int i = 0; i < history.size(); ++i) {
			String str = (String) history.get(i);
			if (str != null && str.equals(name)) {
				contains = true;
			}
		}
		return contains;
	}

	@Override
	public final void release2() {
		this.animator = null;
		TT365.isCurrentMark((Refreshable) this);
	}

	public final void showTimeSetting(int type) {
		TT365View.dismissProgressDialog();
		// Type 0 asks this side to set times, 1 answers the other side's request, anything else
		// shows the agreed terms.
		boardOrientation = (byte) type;
		String title;
		if (boardOrientation == 0) {
			title = "请设置时间！";
		} else if (boardOrientation == 1) {
			title = "对方请求设置时间！";
		} else {
			title = "本局时间约定：";
		}

		LayoutInflater factory = LayoutInflater.from(TT365.instance);
		final View content = factory.inflate(R.layout.cch_st,
				null);

		// Only a request from the other side gets agree and give-up buttons; other types get one
		// confirm button that reads the inflated fields.
		if (boardOrientation == 1) {
			alertDialog = new AlertDialog.Builder(TT365.instance)
					.setTitle(title)
					.setView(content)
					.setPositiveButton("同意",
							new AckDialogListener(this))
					.setNegativeButton("放弃",
							new TimeSetListener(this)).create();
		} else {
			alertDialog = new AlertDialog.Builder(TT365.instance)
					.setTitle(title)
					.setView(content)
					.setPositiveButton("确定",
							new TimeParamsListener(this, content))
					.create();
		}
		// The dialog cannot be dismissed by an outside touch, cancel, or any key that
		// BackKeyBlockListener2 consumes.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setCancelable(false);
		alertDialog.setOnKeyListener(new BackKeyBlockListener2(this));
		try {
			((EditText) content.findViewById(R.id.time1_tx))
					.setText(initialMinutes[0] + "");
			((EditText) content.findViewById(R.id.moveN1_tx))
					.setText(initialMoves[0] + "");
			((EditText) content.findViewById(R.id.time2_tx))
					.setText(initialMinutes[1] + "");
			((EditText) content.findViewById(R.id.moveN2_tx))
					.setText(initialMoves[1] + "");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		alertDialog.show();
	}

	@Override
	public final void setPosition(int x, int y) {
		// Moves go to the first consumer below that matches, so the order of these branches sets
		// priority.
		try {
			// With full screen locked to a slot, every move is dropped.
			if (fullScreen && lockedSlot != -1) {
				return;
			}
			if (boardCache != null&&boardCache.ready) {
				boardCache.onPointerMove(x, y);
			} else if (settingsScreen != null) {
				boardCache.onPointerMove(x, y);
			} else if (helpScreen != null) {
				helpScreen.onDrag(x, y);
			} else if (aboutScreen != null) {
				aboutScreen.setPosition(x, y);
			} else if (clock != null && !clock.destroyed) {
				clock.setPosition(x, y);
			} else if (blogView != null && !blogView.destroyed) {
				blogView.setPosition(x, y);
			} else if (albumView != null && !albumView.closed) {
				albumView.setPosition(x, y);
			} else if (alertDialog2 != null && alertDialog2.touching) {
				alertDialog2.onDrag(x, y);
			} else if (buttonB != null && buttonB.touching) {
				buttonB.onDrag(x, y);
			} else if (animator2 != null && animator2.pressed) {
				animator2.onDrag(x, y);
			} else if (animator != null && animator.pressed) {
				animator.onDrag(x, y);
			} else if (leftPanel2 != null && leftPanel2.editMenu != null
					&& leftPanel2.editMenu.dragging && leftPanel2.editMenu.touching) {
				leftPanel2.editMenu.onDrag(x, y);
			} else if (leftPanel2 != null && leftPanel2.pasteMenu != null
					&& leftPanel2.pasteMenu.dragging && leftPanel2.pasteMenu.touching) {
				leftPanel2.pasteMenu.onDrag(x, y);
			} else if (rightPanel2 != null && rightPanel2.editMenu != null
					&& rightPanel2.editMenu.dragging && rightPanel2.editMenu.touching) {
				rightPanel2.editMenu.onDrag(x, y);
			} else if (rightPanel2 != null && rightPanel2.pasteMenu != null
					&& rightPanel2.pasteMenu.dragging && rightPanel2.pasteMenu.touching) {
				rightPanel2.pasteMenu.onDrag(x, y);
			} else if (boardSizeMenu != null && boardSizeMenu.dragging&&boardSizeMenu.touching) {
				boardSizeMenu.onDrag(x, y);
			} else if (brightnessPanel!=null&&brightnessPanel.pressed&&brightnessPanel.dragging){
				BrightnessPopup.warmUp();
			} else if (backgroundMenu != null && backgroundMenu.dragging&&backgroundMenu.touching) {
				backgroundMenu.onDrag(x, y);
			} else if (contextMenu != null && contextMenu.dragging&&contextMenu.touching) {
				contextMenu.onDrag(x, y);
			} else if (mainMenu != null && mainMenu.dragging&&mainMenu.touching) {
				mainMenu.onDrag(x, y);
			} else if (chatOpen && dragEdge > 0) {
				Layout layout = new Layout();
				layout.flags = 1;
				layout.left = x;
				layout.top = y;
				// index carries the milliseconds since lastSaveTime.
				layout.index = (int) (System.currentTimeMillis() - lastSaveTime);
				TT365.handlerH.post(layout);
			} else if (dragging && (chatOpen || viewState == 1)) {
				if (dragEdge == 3) {
					Layout layout = new Layout();
					layout.flags = 1;
					layout.left = x;
					layout.top = y;
					layout.index = (int) (System.currentTimeMillis() - lastSaveTime);
					TT365.handlerH.post(layout);
				} else if (analysisPanel.touching) {
					analysisPanel.onTouchMove(x, y);
				} else if (leftPanel2.touchActive) {
					leftPanel2.onTouchMove(x, y);
				} else if (rightPanel2.touchActive) {
					rightPanel2.onTouchMove(x, y);
				}
			} else if (aiPlayer != null && aiPlayer.touching&& chatOpen) {
				aiPlayer.onTouchMove(x, y);
			} else if (isLoadingSettings) {

				// Once the threshold is crossed the flag latches, so later moves skip the distance
				// check.
				if (!isSavingSettings) {
					int dY = y > touchStartY ? y - touchStartY : touchStartY - y;
					int dX = x > touchStartX ? x - touchStartX : touchStartX - x;
					// ignore movements shorter than one line
					if (dY < lineHeight) {
						return;
					}
					isSavingSettings = true;
				}

				Layout l = new Layout();
				l.flags = 1;
				l.left = x;
				l.top = y;
				l.index = (int) (System.currentTimeMillis() - lastSaveTime);

			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public final void onRelease(Layout l) {
		// Edge 3 is the divider above the board area; dragging it resizes leftPanel2 and restacks
		// analysisPanel and rightPanel2 below it.
		if (dragEdge == 3) {
			if (dragPanel.top != boardArea.top) {
				boardArea.set(dragPanel);
				leftPanel2.bounds.height = boardArea.top - bottomRect.top;
				analysisPanel.bounds.top = (boardArea.top + boardArea.height);
				rightPanel2.bounds.top = (analysisPanel.bounds.top + analysisPanel.bounds.height);
				// rightPanel2 fills to the bottom of bottomRect; with bottomRect top 400 and
				// height 400 and analysisPanel ending at 560, it gets height 240.
				rightPanel2.bounds.height = (bottomRect.top + bottomRect.height)
						- rightPanel2.bounds.top;
			}
		} else if (autoMode) {
			// In auto mode edge 1 is a horizontal divider and edge 2 a vertical one; otherwise the
			// roles are swapped.
			if (dragEdge == 1) {
				if (dragPanel.top != topRect.top) {
					topRect.set(dragPanel);
					boardRect.height = topRect.top - boardRect.top;
					dirty = true;
					arrowPaintSet.top = (topRect.top + topRect.height);
					arrowPaintSet.height = screenHeight - arrowPaintSet.top;
					bottomRect.top = arrowPaintSet.top;
					bottomRect.height = arrowPaintSet.height;
					leftPanel2.bounds.top = bottomRect.top;
					// Panels are pushed down only where they would overlap the one above, keeping
					// the stack leftPanel2, boardArea, analysisPanel, rightPanel2 in order.
					if (leftPanel2.bounds.top > boardArea.top) {
						boardArea.top = leftPanel2.bounds.top;
					}
					leftPanel2.bounds.height = boardArea.top - leftPanel2.bounds.top;
					if (boardArea.top + boardArea.height > analysisPanel.bounds.top) {
						analysisPanel.bounds.top = boardArea.top + boardArea.height;
					}
					if (analysisPanel.bounds.top + analysisPanel.bounds.height > rightPanel2.bounds.top) {
						rightPanel2.bounds.top = analysisPanel.bounds.top + analysisPanel.bounds.height;
						rightPanel2.bounds.height = (bottomRect.top + bottomRect.height)
								- rightPanel2.bounds.top;
					}
					gridRect.top = arrowPaintSet.top;
					gridRect.height = boardRect2.top
							- arrowPaintSet.top;
				}
			} else if (dragEdge == 2) {
				if (dragPanel.left != arrowPaintSet.left) {
					arrowPaintSet.set(dragPanel);
					bottomRect.width = arrowPaintSet.left
							- bottomRect.left;
					leftPanel2.bounds.width = bottomRect.width;
					boardArea.width = bottomRect.width;
					analysisPanel.bounds.width = bottomRect.width;
					rightPanel2.bounds.width = bottomRect.width;
					gridRect.left = arrowPaintSet.left
							+ arrowPaintSet.width;
					gridRect.width = screenWidth - gridRect.left;
					boardRect2.left = gridRect.left;
					boardRect2.width = gridRect.width;
				}
			}
		} else {
			if (dragEdge == 1) {
				if (dragPanel.left != topRect.left) {
					topRect.set(dragPanel);
					boardRect.width = topRect.left - boardRect.left;
					dirty = true;
					arrowPaintSet.left = (topRect.left + topRect.width);
					arrowPaintSet.width = screenWidth - arrowPaintSet.left;
					boardRect2.left = arrowPaintSet.left;
					boardRect2.width = arrowPaintSet.width;
					gridRect.left = arrowPaintSet.left;
					gridRect.width = arrowPaintSet.width;
					bottomRect.left = arrowPaintSet.left;
					bottomRect.width = arrowPaintSet.width;
					leftPanel2.bounds.width = bottomRect.width;
					boardArea.width = bottomRect.width;
					analysisPanel.bounds.width = bottomRect.width;
					rightPanel2.bounds.width = bottomRect.width;
				}
			} else if (dragEdge == 2) {
				if (dragPanel.top != arrowPaintSet.top) {
					arrowPaintSet.set(dragPanel);
					gridRect.height = arrowPaintSet.top - gridRect.top;
					bottomRect.top = arrowPaintSet.top + arrowPaintSet.height;
					bottomRect.height = screenHeight - bottomRect.top;
					leftPanel2.bounds.top = bottomRect.top;
					if (leftPanel2.bounds.top > boardArea.top) {
						boardArea.top = leftPanel2.bounds.top;
					}
					leftPanel2.bounds.height = boardArea.top - leftPanel2.bounds.top;
					if (boardArea.top + boardArea.height > analysisPanel.bounds.top) {
						analysisPanel.bounds.top = boardArea.top + boardArea.height;
					}
					if (analysisPanel.bounds.top + analysisPanel.bounds.height > rightPanel2.bounds.top) {
						rightPanel2.bounds.top = analysisPanel.bounds.top + analysisPanel.bounds.height;
						rightPanel2.bounds.height = (bottomRect.top + bottomRect.height)
								- rightPanel2.bounds.top;
					}
				}
			}
		}

		// Drag state is cleared before the redraw and show calls so that they see no drag in
		// progress.
		int dragTarget = dragEdge;
		dragEdge = -1;
		dragHighlight = -1;
		// Edge 3 only redraws; other edges change the board size, so the panels are paused and
		// shown again.
		if(dragTarget==3) {
			if (isReady()) {
				drawFrame();
			}
		} else {
			setEnabled(true);
			setVisible(true);
		}
	}

	public final void addName(String name) {
		if (name == null || history == null) {
			return;
		}
		boolean contains = false;
		for (int i = 0; i < history.size(); ++i) {
			String str = (String) history.get(i);
			if (str != null && str.equals(name)) {
				contains = true;
			}
		}
		// history holds each name once if it is filled only through this method.
		if (!contains) {
			history.add(name);
		}
	}

	public final void gotoStep(short step) {
		// Does nothing unless a game is active.
		if (active) {
			// each move consists of two half-steps
			int moveIndex = (step + 1) / 2;
			int side = step % 2;
			dragEndX = -1;
			dragStartX = -1;
			fromCol = -1;
			fromRow = -1;
			hintRow = -1;
			hintCol = -1;
			// Side 0 hands the turn to playerSide, side 1 to the opponent; any pending reply is
			// dropped.
			int firstSide = 1 - side;
			// The turn fields are guarded by this and the board fields by board; the two locks are
			// never held together here.
			synchronized (this) {
				if (firstSide == 1) {
					turnSide = playerSide;
				} else {
					turnSide = (byte) (1 - playerSide);
				}
				waitingReply = false;
			}
			setGame(board.positionAt(moveIndex, side), false);
			synchronized (board) {
				int stepsBack = board.currentStep - moveIndex;
				// the history is kept in a ring of 30 entries
				board.ringStart = (short) ((board.ringStart - stepsBack + 30) % 30);
			}
			synchronized (this) {
				lastTime = (short) moveIndex;
			}
			synchronized (board) {
				board.currentStep = (short) moveIndex;
				board.currentSide = (byte) side;
				board.rebuild();
			}
			TT365.isCurrentMark((Refreshable) this);
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {

		if (viewState == 1) {
			if (!chatOpen)
				aiThinking = true;
		}

		// The surface view is paused only when it is the current main view and visible.
		if (TT365.mainView == TT365.surfaceView) {
			if (TT365.mainView.visible) {
				TT365.mainView.pauseAll();
			}
		}
		if (rightPanel2 != null) {
			rightPanel2.onHide();
			rightPanel2.cancelTimer();
		}
		if (leftPanel2 != null) {
			leftPanel2.cancelTimer();
		}
	}

	@Override
	public final void update() {
		// aboutScreen must be cleared first, or setVisible would return early.
		aboutScreen = null;
		setVisible(false);
		TT365.isCurrentMark((Refreshable) this);
	}

	public final void showPlayerLeft(int slot) {
		ConnectionContext ctx = this.connection;
		// The selection is read before the table's mode flag changes, so a change of selected
		// panel can be detected.
		ListItem previousItem = TT365View.getSelectedPanel();
		TT365.openGame(this.connection.tableId).setModeFlag(gameNumber,
				false);
		TT365View.clampSelectedIndex();
		ListItem currentItem = TT365View.getSelectedPanel();

		if (previousItem != null && previousItem != currentItem) {
			if (previousItem.panel != null) {
				previousItem.panel.setEnabled(false);
			}
			if (currentItem.panel != null) {
				currentItem.panel.setVisible(false);
			}
		}

		try {
			// A failure removing this game's page or mark is logged and the exit continues.
			Book p = ctx.getBook(ctx.slot);
			Book.removePage(p, gameNumber);
			Book.removeMark(p, gameNumber);

		} catch (Throwable e) {
			e.printStackTrace();
		}
		TT365.mainView.resetViews();
		String player = players[slot].title;
		// An empty or missing title falls back to a generic player label.
		if (player == null || player.equals("")) {
			player = "玩家";
		}
		TT365.mainView.showMessage(
				player + "退出，游戏结束！", 0, null);

		this.reset2();

		// The table-over sound plays only with sound enabled and outside flip mode.
		if (!flipMode && soundEnabled) {
			TT365.recordEvent(
					R.raw.tableover);
		}
	}

}
