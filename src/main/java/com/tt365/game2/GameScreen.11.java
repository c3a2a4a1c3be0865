package com.tt365.game2;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.tt365.BaseScreen;
import com.tt365.Book;
import com.tt365.FloatingPanel;
import com.tt365.InputBar;
import com.tt365.LayoutPanel;
import com.tt365.MenuPanel;
import com.tt365.Paintable;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.Tab;
import com.tt365.TextPopup;
import com.tt365.ToolPanel;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.chat.ChatHome;
import com.tt365.chat.page.PageView;
import com.tt365.chat.profile.ProfileView;
import com.tt365.chat.room.ChatPanel;
import com.tt365.chat.room.EmojiPanel;
import com.tt365.capture.TabListener;
import com.tt365.chat.room.editor.EditorListener;
import com.tt365.chat.room.editor.InputEditor;
import com.tt365.editor.FileCallback;
import com.tt365.game2.panel.ActionPanel;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.util.Layout;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;

public final class GameScreen extends BaseScreen implements FileCallback, ToolbarListener, Updatable,
		Refreshable, Paintable, LayoutPanel, MenuListener, ItemClickListener, ValueHolder, EditorListener,
		TabListener, ScrollListener, PanelListener, Runnable {

	public int offsetX;

	public int offsetY;

	public byte timeDialogMode;

	public int count;

	private byte[][] board;

	public short[][] captureCounts;

	public byte[][] markBoard;

	/** Board of the counting result sent by the other side */
	public byte[][] countBoard;

	public AppContext connection;

	public int cellSize = 22;

	public int viewX = 0;

	public int viewY = 0;

	public int boardSize = 19;

	public int moveCount = 0;

	public ArrayList moveHistory = null;

	public boolean countReceived = false;

	public int status = 0;

	public int currentTurn = -1;

	public int[] stoneCounts = new int[2];

	public byte firstPlayer = 0;

	public byte currentPlayer = 0;

	public byte handicapMode = 0;

	private int lastMoveCol = -1;

	private int lastMoveRow = -1;

	private int lastMoveColor = -1;

	boolean[] chainReady = new boolean[2];

	public boolean finished = false;

	public boolean playing = false;

	public ArrayList blockedNames = new ArrayList<>();

	public boolean active = true;

	public Thread timerThread = null;

	public boolean stopRequested = false;

	public Book[] players = new Book[2];

	int[] timeLimits = new int[2];

	int[] moveLimits = new int[2];

	public int focusRow = -1;

	public int focusCol = -1;

	boolean[] stateFlags = new boolean[6];

	public ScrollableList clock = null;

	public FrameCursor[] avatars = new FrameCursor[2];

	public boolean canMove = false;

	public Frame boardRect = new Frame();

	public Frame sideRect = new Frame();

	public Frame infoRect = new Frame();

	public Frame chatRect = new Frame();

	public boolean panelsShown = false;

	public boolean verticalLayout = false;

	public Frame firstSplitter = new Frame();

	public Frame secondSplitter = new Frame();

	public int dragMode = -1;

	public Frame dragRect = new Frame();

	public int dragIndex = -1;

	public FloatingPanel floatingPanel = null;

	public boolean layoutChanged = true;

	public short tableId = 0;

	public boolean hasSound;

	public String backgroundFile;

	public boolean backgroundDirty;

	public int filterMode;

	public int filterAmount;

	public ScrollableList backgroundList;

	public BrightnessPopup brightnessPopup;

	public ScrollableList settingsList;

	public ScrollableList moreList;

	public boolean backgroundApplied;

	public ActionPanel actionPanel;

	public InfoPanel infoPanel;

	public MenuPanel menuPanel;

	public ToolPanel toolPanel;

	public int displayMode;

	public AlertDialog confirmDialog;

	public boolean pendingReset;

	public boolean wideScreen;

	long avatarTime;

	public ChatHome chatHome;

	public PageView pageView;

	public ProfileView profileView;

	public ChatPanel topChatPanel;

	public Frame chatSplitter;

	public InputBar inputBar;

	public ChatPanel bottomChatPanel;

	public EmojiPanel emojiPanel;

	public ScrollableList firstMenu;

	public ScrollableList secondMenu;

	public InputEditor inputEditor;

	public TextPopup textPopup;

	public boolean touchActive;

	public boolean dragStarted;

	public int touchStartX;

	public int touchStartY;

	public long touchStartTime;

	public boolean inputLocked;

	public int lockId;

	@Override
	public final void showPopupText(String text, int x, int y, int width, int height, boolean flag) {
		textPopup = new TextPopup(0);
		textPopup.text = text;
		textPopup.setBounds(x, y, width, height);
		textPopup.show();
	}

	@Override
	public final void onFileReady(String fileName, File file) {
		if (file.exists()) {
			File target = new File(TT365.backgroundDir, fileName);
			File dest;
			if (target.exists()) {
				// the name is taken: try name_2.ext, name_3.ext, ... until a free one is found
				try {
					// The name is split at the first dot: "a.b.jpg" gives base "a" and ext
					// "b.jpg", so the first free candidate is "a_2.b.jpg". A name with no dot gets
					// no extension: "bg" gives "bg_2".
					int dot = fileName.indexOf(".");
					String ext;
					String base;
					if (dot != -1) {
						ext = fileName.substring(dot + 1);
						base = fileName.substring(0, dot);
					} else {
						ext = "";
						base = fileName;
					}
					int i = 2;
					String candidate;
					while (true) {
						candidate = base + "_" + i;
						if (!ext.equals("")) {
							candidate = candidate + "." + ext;
						}
						dest = new File(TT365.backgroundDir, candidate);
						if (!dest.exists()) {
							break;
						}
						i++;
					}
					fileName = candidate;
				} catch (Throwable e) {
					// If deriving a free name fails, the copy goes to the existing name instead.
					dest = target;
				}
			} else {
				dest = target;
			}
			try {
				dest.createNewFile();
				FileUtil.copyFile(file, dest);
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
			try {
				// The source file is removed only after a successful copy. A failed delete is
				// ignored.
				file.delete();
			} catch (Throwable e) {
			}
			// This is the final name, which may be the renamed candidate. Filters reset to none
			// for the new image.
			backgroundFile = fileName;
			filterMode = 0;
			filterAmount = 0;
			backgroundApplied = false;
			backgroundDirty = true;
			// Keeps the list length in step with the background name table.
			if (backgroundList != null && backgroundList.itemCount != TT365.backgroundNames.length) {
				backgroundList.itemCount = TT365.backgroundNames.length;
			}
			if (brightnessPopup != null && brightnessPopup.pressed) {
				brightnessPopup.pressed = false;
			}
			TT365.mainView.stage = 0;
			TT365.repaint((Paintable) this);
		}
	}

	@Override
	public final void setMode(short mode) {
	}

	@Override
	public final void showPanels(boolean reset) {
		// Panels are restored only when no action, info, menu or tool panel is open.
		if ((actionPanel == null || !actionPanel.open) && infoPanel == null && menuPanel == null
				&& toolPanel == null) {
			// In display mode 1 the reset path is always taken. On a narrow screen a pending reset
			// also forces display mode 1.
			if (displayMode == 1) {
				pendingReset = true;
			}
			if (pendingReset || wideScreen) {
				pendingReset = false;
				if (!wideScreen) {
					displayMode = 1;
				}
				if (reset) {
					TT365.mainView.resetView();
				}
			}
			if (wideScreen || displayMode == 1) {
				if (bottomChatPanel != null) {
					bottomChatPanel.showInput();
					bottomChatPanel.resume();
				}
				if (topChatPanel != null) {
					topChatPanel.resume();
				}
			}
		}
	}

	@Override
	public final void onVisibilityChanged(boolean visible, boolean changed) {
		if (visible) {
			boolean loaded = false;
			for (int i = 0; i < 2; i++) {
				try {
					long time = players[i].timestamp;
					if (time != 0L) {
						File target = new File(TT365.avatarDir, time + ".ttjpg");
						if (!target.exists()) {
							target = new File(TT365.avatarCacheDir, time + ".ttjpg");
						}
						// An avatar is reloaded only if its file is at least as new as avatarTime.
						// The user directory is checked before the cache.
						if (target.exists() && target.lastModified() >= avatarTime) {
							// The old frame is released before its slot is overwritten.
							FrameCursor.release(avatars[i]);
							avatars[i] = FrameCursor.load(target);
							loaded = true;
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
					// One failure, such as a missing player, stops the loop, so later players are
					// not reloaded.
					break;
				}
			}
			// Repaints only when visibility actually changed and at least one avatar was reloaded.
			if (changed && loaded) {
				TT365.repaint((Paintable) this);
			}
		}
	}

	public final void onCountReceived(byte[] data) {
		System.out.println("===========dmed, par.playing=" + playing);
		if (playing) {
			// The payload must hold an 8-byte header plus one byte per point: 8 + 19 * 19 = 369
			// bytes for the default 19 board. A null or shorter payload is dropped before any
			// state changes.
			if (data == null || data.length < 8 + boardSize * boardSize) {
				return;
			}
			countReceived = true;
			// 1 - x swaps 0 and 1, so every count received passes the turn to the other side.
			currentTurn = 1 - currentTurn;
			// Header layout: byte 3 is the handicap mode, bytes 4-5 and 6-7 are the two stone
			// counts, and the board starts at byte 8.
			handicapMode = data[3];
			stoneCounts[0] = ByteCodec.decodeShort(data, 4);
			stoneCounts[1] = ByteCodec.decodeShort(data, 6);
			int pos = 8;
			System.out.println("ziNum[0]=" + stoneCounts[0] + ", ziNum[1]=" + stoneCounts[1]);
			// A fresh array is filled row by row from byte 8, so the data is read in row-major
			// order and an earlier count board is replaced, not mutated.
			countBoard = new byte[boardSize][boardSize];
			for (int row = 0; row < boardSize; row++) {
				for (int col = 0; col < boardSize; col++) {
					countBoard[row][col] = data[pos++];
				}
			}
			TT365.repaint((Paintable) this);
			String info = "对方点目结果：\n黑方：" + formatCount(firstPlayer) + "，白方：" + formatCount(1 - firstPlayer)
					+ "，" + describeResult() + "，对这一结果，您同意吗？";
			// Colon-separated prefix of room key and table id, followed by the tag fields, ahead
			// of the prompt text.
			String message = connection.roomKey + ":" + tableId + ":AG2:HeDM:" + info;
			TT365View.sendDialogMessage(message);
		}
	}

	public final void applyTimes(short[] times) {
		// Expected order is time and move limit for the first side, then for the second side.
		// Elements past index 3 are ignored. Null or fewer than 4 elements resets the limits.
		if (times != null && times.length >= 4) {
			try {
				timeLimits[0] = times[0];
				moveLimits[0] = times[1];
				timeLimits[1] = times[2];
				moveLimits[1] = times[3];
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			resetTimes();
		}
	}

	public final boolean isBlocked(String name) {
		boolean blocked;
		if (name != null && blockedNames != null) {
			blocked = false;
			for (int i = 0; i < blockedNames.size(); i++) {
				String entry = (String) blockedNames.get(i);
				// Exact, case-sensitive match. A null name is never blocked.
				if (entry != null && entry.equals(name)) {
					blocked = true;
				}
			}
		} else {
			blocked = false;
		}
		return blocked;
	}

	public final void sendHandshake() {
		// Clearing stateFlags[1] makes this a one-shot send until the flag is set again.
		if (!finished && stateFlags[1] && playing) {
			stateFlags[1] = false;
			stateFlags[2] = false;
			// The payload is 3 bytes: the 2-byte encoded table id followed by the current player.
			byte[] id = ByteCodec.encodeShort(tableId);
			byte[] msg = new byte[3];
			System.arraycopy(id, 0, msg, 0, 2);
			msg[2] = currentPlayer;
			connection.send((byte) 45, msg);
		}
	}

	public final void cancelWorker() {
		// This only sets the stop flags and does not wait for the thread. It does nothing when no
		// thread exists.
		if (timerThread != null) {
			stopRequested = true;
			active = false;
		}
	}

	@Override
	public final void onEditorClosed() {
		inputEditor = null;
		TT365.repaint((Paintable) this);
	}

	/**
	 * Mode 0 asks the local user to set the times, mode 1 answers the other side's request, and
	 * any other value shows the agreed times.
	 */
	public final void showTimeDialog(int mode) {
		TT365View.dismissProgressDialog();
		timeDialogMode = (byte) mode;
		String title;
		if (timeDialogMode == 0) {
			title = "请设置时间！";
		} else if (timeDialogMode == 1) {
			title = "对方请求设置时间！";
		} else {
			title = "本局时间约定：";
		}
		View layout = LayoutInflater.from(TT365.instance).inflate(R.layout.cch_st, null);
		if (timeDialogMode == 1) {
			confirmDialog = new AlertDialog.Builder(TT365.instance).setTitle(title).setView(layout)
					.setPositiveButton("同意", new TimeAcceptListener(this))
					.setNegativeButton("放弃", new TimeRejectListener(this)).create();
		} else {
			confirmDialog = new AlertDialog.Builder(TT365.instance).setTitle(title).setView(layout)
					.setPositiveButton("确定", new TimeConfirmListener(this, layout)).create();
		}
		// The dialog cannot be dismissed by touching outside or pressing back, so a button must be
		// chosen.
		confirmDialog.setCanceledOnTouchOutside(false);
		confirmDialog.setCancelable(false);
		confirmDialog.setOnKeyListener(new TimeDialogKeyListener(this));
		// If prefilling fails, the dialog is still shown.
		try {
			((EditText) layout.findViewById(R.id.time1_tx)).setText("" + timeLimits[0]);
			((EditText) layout.findViewById(R.id.moveN1_tx)).setText("" + moveLimits[0]);
			((EditText) layout.findViewById(R.id.time2_tx)).setText("" + timeLimits[1]);
			((EditText) layout.findViewById(R.id.moveN2_tx)).setText("" + moveLimits[1]);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		confirmDialog.show();
	}

	/** Passes a touch move to the topmost open panel, or queues it for splitter and board dragging. */
	@Override
	public final void onTouchMove(int x, int y) {
		try {
			// Moves are still handled while input is locked if lockId is -1.
			if (!inputLocked || lockId == -1) {
				// The first open consumer in this chain takes the move and no later one sees it,
				// so the order of the branches sets the priority.
				if (actionPanel != null && actionPanel.open) {
					actionPanel.onTouchMove(x, y);
				} else if (infoPanel != null) {
					actionPanel.onTouchMove(x, y);
				} else if (menuPanel != null) {
					menuPanel.onTouchMove(x, y);
				} else if (toolPanel != null) {
					toolPanel.onTouchMove(x, y);
				} else if (chatHome != null && !chatHome.hidden) {
					chatHome.onTouchMove(x, y);
				} else if (pageView != null && !pageView.hidden) {
					pageView.onTouchMove(x, y);
				} else if (profileView != null && !profileView.hidden) {
					profileView.onTouchMove(x, y);
				} else if (firstMenu != null && firstMenu.touched) {
					firstMenu.onTouchMove(x, y);
				} else if (secondMenu != null && secondMenu.touched) {
					secondMenu.onTouchMove(x, y);
				} else if (emojiPanel != null && emojiPanel.shown) {
					emojiPanel.onTouchMove(x, y);
				} else if (inputEditor != null && inputEditor.shown) {
					inputEditor.onTouchMove(x, y);
				} else if (topChatPanel != null && topChatPanel.menuList != null && topChatPanel.menuList.visible
						&& topChatPanel.menuList.touched) {
					topChatPanel.menuList.onTouchMove(x, y);
				} else if (topChatPanel != null && topChatPanel.subMenuList != null
						&& topChatPanel.subMenuList.visible && topChatPanel.subMenuList.touched) {
					topChatPanel.subMenuList.onTouchMove(x, y);
				} else if (bottomChatPanel != null && bottomChatPanel.menuList != null
						&& bottomChatPanel.menuList.visible && bottomChatPanel.menuList.touched) {
					bottomChatPanel.menuList.onTouchMove(x, y);
				} else if (bottomChatPanel != null && bottomChatPanel.subMenuList != null
						&& bottomChatPanel.subMenuList.visible && bottomChatPanel.subMenuList.touched) {
					bottomChatPanel.subMenuList.onTouchMove(x, y);
				} else if (settingsList != null && settingsList.visible && settingsList.touched) {
					settingsList.onTouchMove(x, y);
				} else if (brightnessPopup != null && brightnessPopup.pressed && brightnessPopup.dragging) {
					BrightnessPopup.update();
				} else if (backgroundList != null && backgroundList.visible && backgroundList.touched) {
					backgroundList.onTouchMove(x, y);
				} else if (moreList != null && moreList.visible && moreList.touched) {
					moreList.onTouchMove(x, y);
				} else if (clock != null && clock.visible && clock.touched) {
					clock.onTouchMove(x, y);
				} else if (wideScreen && dragMode > 0) {
					Layout event = new Layout();
					event.action = 1;
					event.x = x;
					event.y = y;
					TT365.touchQueue.add(event);
				} else if (panelsShown && (wideScreen || displayMode == 1)) {
					if (dragMode == 3) {
						Layout event = new Layout();
						event.action = 1;
						event.x = x;
						event.y = y;
						// Milliseconds since the touch began, cast to int.
						event.time = (int) (System.currentTimeMillis() - touchStartTime);
						TT365.touchQueue.add(event);
					} else if (inputBar.dragging) {
						inputBar.onTouchMove(x, y);
					} else if (topChatPanel.dragging) {
						topChatPanel.onTouchMove(x, y);
					} else if (bottomChatPanel.dragging) {
						bottomChatPanel.onTouchMove(x, y);
					}
				} else if (floatingPanel != null && floatingPanel.shown && wideScreen) {
					floatingPanel.onTouchMove(x, y);
				} else if (touchActive) {
					if (!dragStarted) {
						int distY = y > touchStartY ? y - touchStartY : touchStartY - y;
						int distX = x > touchStartX ? x - touchStartX : touchStartX - x;
						// small moves do not count as a drag yet
						if (distY < BaseScreen.scaledSizes[BaseScreen.scaleLevel]
								&& distX < BaseScreen.scaledSizes[BaseScreen.scaleLevel]) {
							return;
						}
						dragStarted = true;
						focusRow = -1;
						focusCol = -1;
					}
					Layout event = new Layout();
					event.action = 1;
					event.x = x;
					event.y = y;
					event.time = (int) (System.currentTimeMillis() - touchStartTime);
					TT365.touchQueue.add(event);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Applies the dragged splitter position to the layout areas. */
	@Override
	public final void onTouchReleased(Layout event) {
		// Ending a board drag only clears the drag flags. Splitter changes are applied only when
		// no board drag was active.
		if (touchActive && dragStarted) {
			touchActive = false;
			dragStarted = false;
		} else {
			if (dragMode == 3) {
				if (dragRect.y != chatSplitter.y) {
					chatSplitter.set(dragRect);
					topChatPanel.bounds.height = chatSplitter.y - chatRect.y;
					inputBar.bounds.y = chatSplitter.y + chatSplitter.height;
					bottomChatPanel.bounds.y = inputBar.bounds.y + inputBar.bounds.height;
					bottomChatPanel.bounds.height = chatRect.y + chatRect.height - bottomChatPanel.bounds.y;
				}
			} else if (verticalLayout) {
				if (dragMode == 1) {
					if (dragRect.y != firstSplitter.y) {
						firstSplitter.set(dragRect);
						boardRect.height = firstSplitter.y - boardRect.y;
						layoutChanged = true;
						secondSplitter.y = firstSplitter.y + firstSplitter.height;
						secondSplitter.height = screenHeight - secondSplitter.y;
						chatRect.y = secondSplitter.y;
						chatRect.height = secondSplitter.height;
						topChatPanel.bounds.y = chatRect.y;
						// Moving the chat area down pushes the chat splitter, input bar and bottom
						// panel down only where they would overlap. They are never pulled back up.
						if (topChatPanel.bounds.y > chatSplitter.y) {
							chatSplitter.y = topChatPanel.bounds.y;
						}
						topChatPanel.bounds.height = chatSplitter.y - topChatPanel.bounds.y;
						if (chatSplitter.y + chatSplitter.height > inputBar.bounds.y) {
							inputBar.bounds.y = chatSplitter.y + chatSplitter.height;
						}
						if (inputBar.bounds.y + inputBar.bounds.height > bottomChatPanel.bounds.y) {
							bottomChatPanel.bounds.y = inputBar.bounds.y + inputBar.bounds.height;
							bottomChatPanel.bounds.height = chatRect.y + chatRect.height - bottomChatPanel.bounds.y;
						}
						infoRect.y = secondSplitter.y;
						infoRect.height = sideRect.y - secondSplitter.y;
					}
				} else if (dragMode == 2 && dragRect.x != secondSplitter.x) {
					secondSplitter.set(dragRect);
					chatRect.width = secondSplitter.x - chatRect.x;
					topChatPanel.bounds.width = chatRect.width;
					chatSplitter.width = chatRect.width;
					inputBar.bounds.width = chatRect.width;
					bottomChatPanel.bounds.width = chatRect.width;
					infoRect.x = secondSplitter.x + secondSplitter.width;
					infoRect.width = screenWidth - infoRect.x;
					sideRect.x = infoRect.x;
					sideRect.width = infoRect.width;
				}
			} else if (dragMode == 1) {
				if (dragRect.x != firstSplitter.x) {
					firstSplitter.set(dragRect);
					// In horizontal layout the side, info and chat areas all share the column to
					// the right of the second splitter.
					boardRect.width = firstSplitter.x - boardRect.x;
					layoutChanged = true;
					secondSplitter.x = firstSplitter.x + firstSplitter.width;
					secondSplitter.width = screenWidth - secondSplitter.x;
					sideRect.x = secondSplitter.x;
					sideRect.width = secondSplitter.width;
					infoRect.x = secondSplitter.x;
					infoRect.width = secondSplitter.width;
					chatRect.x = secondSplitter.x;
					chatRect.width = secondSplitter.width;
					topChatPanel.bounds.width = chatRect.width;
					chatSplitter.width = chatRect.width;
					inputBar.bounds.width = chatRect.width;
					bottomChatPanel.bounds.width = chatRect.width;
				}
			} else if (dragMode == 2 && dragRect.y != secondSplitter.y) {
				secondSplitter.set(dragRect);
				infoRect.height = secondSplitter.y - infoRect.y;
				chatRect.y = secondSplitter.y + secondSplitter.height;
				chatRect.height = screenHeight - chatRect.y;
				topChatPanel.bounds.y = chatRect.y;
				if (topChatPanel.bounds.y > chatSplitter.y) {
					chatSplitter.y = topChatPanel.bounds.y;
				}
				topChatPanel.bounds.height = chatSplitter.y - topChatPanel.bounds.y;
				if (chatSplitter.y + chatSplitter.height > inputBar.bounds.y) {
					inputBar.bounds.y = chatSplitter.y + chatSplitter.height;
				}
				if (inputBar.bounds.y + inputBar.bounds.height > bottomChatPanel.bounds.y) {
					bottomChatPanel.bounds.y = inputBar.bounds.y + inputBar.bounds.height;
					bottomChatPanel.bounds.height = chatRect.y + chatRect.height - bottomChatPanel.bounds.y;
				}
			}
			// dragMode is cleared before the panels are rebuilt, so the re-layout does not see a
			// drag still in progress.
			int mode = dragMode;
			dragMode = -1;
			dragIndex = -1;
			// A chat splitter drag only relays out the chat. Other splitters change the board and
			// side areas, so all panels are hidden and shown again.
			if (mode == 3) {
				if (isChatOpen()) {
					layoutChat();
				}
			} else {
				hidePanels(true);
				showPanels(true);
			}
		}
	}

	public final void addBlocked(String name) {
		if (name != null && blockedNames != null) {
			boolean found = false;
			for (int i = 0; i < blockedNames.size(); i++) {
				String entry = (String) blockedNames.get(i);
				if (entry != null && entry.equals(name)) {
					found = true;
				}
			}
			// Duplicates and null names are not added.
			if (!found) {
				blockedNames.add(name);
			}
		}
	}

	/** Takes back all moves from the given index on. */
	public final void rollbackTo(short index) {
		if (playing) {
			// The history and the board are changed together under this screen's lock.
			synchronized (this) {
				// Moves are removed from the end back to index. Index must lie between 0 and the
				// history size.
				for (int i = moveHistory.size() - 1; i >= index; i--) {
					Move move = (Move) moveHistory.get(i);
					moveHistory.remove(i);
					byte row = move.data[3];
					byte col = move.data[4];
					board[row][col] = 0;
					if (move.capturedStones != null) {
						byte color = move.data[2];
						for (int j = 0; j < move.capturedStones.length; j++) {
							byte[] capturedStones = move.capturedStones;
							byte[] capturedData = move.capturedData;
							board[row][col] = (byte) (2 - color);
						}
					}
				}
				moveCount = index;
				Move last;
				if (index > 0) {
					last = (Move) moveHistory.get(index - 1);
				} else {
					last = null;
				}
				if (index > 1) {
					moveHistory.get(index - 2);
				}
				if (last == null) {
					lastMoveColor = -1;
					lastMoveRow = -1;
					lastMoveCol = -1;
				} else {
					// The stored colour is the move's colour byte plus 1, so -1 means there is no
					// last move. For example, colour 0 is stored as 1.
					lastMoveColor = (byte) (last.data[2] + 1);
					lastMoveRow = last.data[3];
					lastMoveCol = last.data[4];
				}
			}
			TT365.repaint((Paintable) this);
		}
	}

	@Override
	public final void hidePanels(boolean flag) {
		// This holds only for display mode 1 on a narrow screen. It marks a reset so the next
		// showPanels goes through the reset path.
		if ((displayMode == 1 || wideScreen) && !wideScreen) {
			pendingReset = true;
		}
		if (TT365.mainView == TT365.gameView && TT365.mainView.inputShown) {
			TT365.mainView.hideInput();
		}
		if (bottomChatPanel != null) {
			bottomChatPanel.hideInput();
			bottomChatPanel.pause();
		}
		if (topChatPanel != null) {
			topChatPanel.pause();
		}
	}

	@Override
	public final void onToolPanelClosed() {
		toolPanel = null;
		showPanels(false);
		TT365.repaint((Paintable) this);
	}

	public final void onPlayerLeft(int position) {
		// The tab is captured before leaving, because leaving the table can change the current
		// tab. In that case panels move from the old screen to the new one.
		Tab before = TT365View.currentTab();
		TT365.findRoom(connection.roomKey).leaveTable(tableId, false);
		TT365View.refreshTabs();
		Tab after = TT365View.currentTab();
		if (before != null && before != after) {
			if (before.screen != null) {
				before.screen.hidePanels(false);
			}
			if (after.screen != null) {
				after.screen.showPanels(false);
			}
		}
		try {
			Book self = connection.getPlayer(connection.localUser);
			Book.removeTable(self, tableId);
			Book.resetTable(self, tableId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		TT365.mainView.resetView();
		String title = players[position].title;
		// A null or empty title falls back to a generic label.
		String name = title == null || title.equals("") ? "玩家" : title;
		TT365.mainView.showDialog(name + "退出，游戏结束！", 0, null);
		endGame();
		if (!canMove && hasSound) {
			TT365.playSound(R.raw.tableover);
		}
	}
}
