package com.tt365.chess3;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.util.Log;

import com.tt365.Book;
import com.tt365.Button;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.HelpScreen;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.PopupDialog;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.ClockView;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.blog.BlogView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chess3.cache.BoardCache;
import com.tt365.editor.FileCallback;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.util.TimeFormat;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// This part of the chess game screen holds the code that saves finished games to
// disk, shows the record list and the popup menus, and keeps the cursor, selection
// and clock state in step. It uses these members, which other parts declare:
//   private static void fitViewport(ScrollableList list, int x, int y, int width, int height, int top, int right)
//   private void computeFromPos()
//   private void computeToPos()
//   private boolean consumeFlags()
//   private void refreshPlayers()
//   private void updateState()
//   public final boolean isReady()
final public class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable,LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable {

	public int status;
	byte phase;
	public GameConnection connection;
	public int cellSize = 22;
	public byte playerSide = 1;
	public byte currentSide = 1;
	public boolean ready = false;
	public ArrayList history = new ArrayList<>();
	byte stage = 0;
	int selectedIndex = -1;
	int fromCol = -1;
	int fromRow = -1;
	int hintCol = -1;
	int hintRow = -1;
	boolean pending = false;
	boolean active = true;
	public Book[] players = new Book[2];
	short[] playerIds = new short[2];
	int[] baseTimes = new int[2];
	int[] limitCounts = new int[2];
	int[] initialMinutes = new int[2];
	int[] initialMoves = new int[2];
	int[] counts = new int[2];
	int[] baseCounts = new int[2];
	boolean analysing = false;
	public ChessBoard board = null;
	byte cursorRow = 7;
	byte cursorCol = 7;
	long gameTimestamp = 0L;
	public ScrollableList mainMenu = null;
	public GameRecord saveData = null;
	public short gameNumber = 0;
	public ListItem connection2;
	public ScrollableList backgroundMenu;
	public BrightnessPopup brightnessPanel;
	public ScrollableList boardSizeMenu;
	public ScrollableList contextMenu;
	public BoardCache boardCache;
	public SettingsScreen settingsScreen;
	public HelpScreen helpScreen;
	public ContactListView aboutScreen;
	public AlertDialog alertDialog;
	public ArgbColor buttonUp;
	public ArgbColor buttonDown;
	public ArgbColor buttonLeft;
	public ArgbColor buttonRight;
	public ClockView clock;
	public BlogView blogView;
	public PhotoAlbumView albumView;
	public ChatInputEditor leftPanel2;
	public StyleBar animator2;
	public ScrollableList alertDialog2;
	public ScrollableList buttonB;
	public TabBar animator;
	public PopupDialog activeDialog;
	public boolean canUndo2;
	public Button[] clockBars;
	public int leftCount;
	public int moveCursor;
	public ArrayList pendingMessages;

	/**
	 * Builds saveData: names the two files, fills the header slots and result, and encodes the
	 * moves and chat messages.
	 */
	private void saveGameRecord(int resultB) throws IOException {
		File dirCC = new File(TT365.storageDir, "cchess");
		if (!dirCC.exists()) {
			dirCC.mkdir();
		}
		File dirXQF = new File(dirCC, "qipus");
		if (!dirXQF.exists()) {
			dirXQF.mkdir();
		}
		
		String dateString = TimeFormat.formatDate(gameTimestamp);
		
		saveData = new GameRecord();
		
		
		String saveName = dateString + players[playerSide].title + "-";
		
		// The name is date, own title, "-", opponent title, then the timestamp mod 1000000 in
		// brackets. For example, timestamp 1234567890123 gives "(890123)".
		saveName += players[1 - playerSide].title +"("+gameTimestamp%1000000+")";
		
		saveData.xqFile = new File(dirXQF, saveName + ".xq");
		saveData.file = new File(dirXQF, saveName + ".xqf");
		
		// If the .xqf file already exists, no file is created and the existing paths are written
		// over. The .xq file is not checked.
		if (!saveData.file.exists()) {
			Throwable thr = null;
			try {
				saveData.file.createNewFile();
				saveData.xqFile.createNewFile();
			} catch (final Throwable thr2) {
				thr = thr2;
			}
			if (thr != null) {
				// The first retry replaces '?' with 'x'. If that also fails, the last try drops
				// the player names. Its exceptions go to the caller.
				String saveName2 = saveName.replace('?', 'x');

				Throwable thr22 = null;
				try {
					saveData.xqFile = new File(dirXQF, saveName2 + ".xq");
					saveData.file = new File(dirXQF, saveName2 + ".xqf");
					saveData.file.createNewFile();
					saveData.xqFile.createNewFile();

				} catch (final Throwable thr3) {
					thr22 = thr3;
				}
				if (thr22 != null) {
					saveName2 = dateString + "(" + gameTimestamp%1000000 + ")";
					saveData.xqFile = new File(dirXQF, saveName2 + ".xq");
					saveData.file = new File(dirXQF, saveName2 + ".xqf");
					saveData.file.createNewFile();
					saveData.xqFile.createNewFile();
				}
			}
		}
		
		
		saveData.playerNames[0] = players[0].title;
		saveData.playerNames[1] = players[1].title;
		saveData.timestamps[0] = players[0].timestamp;
		saveData.timestamps[1] = players[1].timestamp;
		saveData.dateText = "于" + TimeFormat.formatDateTime(gameTimestamp);
		// getBytes with a named charset can throw UnsupportedEncodingException, which is one
		// reason this method throws IOException.
		byte[] tmps = dateString.getBytes("gb2312");
		int slen = tmps.length;
		// Each slot is a length byte followed by up to 15 bytes of text, so slotA, slotB and slotC
		// must hold at least 16 bytes. The rest is zero-filled so text from an earlier save can't
		// remain.
		if (slen > 15) {
			slen = 15;
		}
		System.arraycopy(tmps, 0, saveData.slotA, 1, slen);
		saveData.slotA[0] = (byte) slen;
		for (int i = slen + 1; i < saveData.slotA.length; ++i) {
			saveData.slotA[i] = 0;
		}
		
		tmps = players[playerSide].title.getBytes("gb2312");
		slen = tmps.length;
		if (slen > 15) {
			slen = 15;
		}
		System.arraycopy(tmps, 0, saveData.slotB, 1, slen);
		saveData.slotB[0] = (byte) slen;
		for (int i = slen + 1; i < saveData.slotB.length; ++i) {
			saveData.slotB[i] = 0;
		}
		
		tmps = players[1 - playerSide].title.getBytes("gb2312");
		slen = tmps.length;
		if (slen > 15) {
			slen = 15;
		}
		System.arraycopy(tmps, 0, saveData.slotC, 1, slen);
		saveData.slotC[0] = (byte) slen;
		for (int i = slen + 1; i < saveData.slotC.length; ++i) {
			saveData.slotC[i] = 0;
		}
		// The result codes map as 0 to 3, 2 to 1, 1 to 2, and anything else to 4. keyTableD[3] is
		// static, so each save overwrites it for every record.
		if (resultB == 0) {
			saveData.result = 3;
			GameRecord.keyTableD[3] = 3;
		} else if (resultB == 2) {
			saveData.result = 1;
			GameRecord.keyTableD[3] = 1;
		} else if (resultB == 1) {
			saveData.result = 2;
			GameRecord.keyTableD[3] = 2;
		} else {
			saveData.result = 4;
			GameRecord.keyTableD[3] = 0;
		}
		if (board == null || board.history == null) {
			// With no history, slotD is the shared keyTableF array itself, not a copy, so writing
			// into it changes every record that uses it.
			saveData.slotD = GameRecord.keyTableF;
		} else {
			// Locking the board keeps history from changing between size() and the copy loop.
			synchronized (board) {
				int movesCount = board.history.size();
				// The size is an 8-byte header plus 8 bytes per move. For example, 3 moves give 32
				// bytes.
				saveData.slotD = new byte[8 + movesCount * 8];
				System.arraycopy(GameRecord.keyTableG, 0, saveData.slotD, 0, 8);
				for (int i = 0, k = 8; i < movesCount; ++i) {
					final ByteRecord mvi = (ByteRecord) board.history.get(i);
					// Each move takes 8 bytes: two encoded squares, a separator byte, then 5 zero
					// bytes. A square is col * 10 + 9 - row plus an offset, so col 1, row 0 with
					// offset 0x18 gives 19 + 24 = 43.
					saveData.slotD[k++] = (byte) ((mvi.pieceCol * 10 + 9 - mvi.targetRow) + 0x18);
					saveData.slotD[k++] = (byte) ((mvi.targetCol * 10 + 9 - mvi.flags) + 0x20);
					// Every move but the last is followed by 0xf0. The last gets 0, which ends the
					// list.
					if (i < movesCount - 1) {
						saveData.slotD[k++] = (byte) 0xf0;
					} else {
						saveData.slotD[k++] = 0;
					}
					for (int j = 0; j < 5; ++j) {
						saveData.slotD[k++] = 0;
					}
				}
			}
		}
		int chatItemCount = 0;

		synchronized(this){
			if (pendingMessages != null) {
				chatItemCount = pendingMessages.size();
			}
		}
		int k = 0;
		synchronized(this){
			// 设置文本双方聊天
			int chatDataLen = 2;
			for (int i = 0; i < chatItemCount; ++i) {
				final SavedBoard mvi = (SavedBoard) pendingMessages
						.get(i);
				chatDataLen += 3;
				if (mvi != null && mvi.data != null) {
					chatDataLen += mvi.data.length;
				}
			}

			// With no pending messages this is just the 2-byte count 0.
			saveData.moveData = new byte[chatDataLen];
			System.arraycopy(ByteCodec.encodeUnsignedShort(chatItemCount), 0,
					saveData.moveData, k, 2);
			k += 2;
			for (int i = 0; i < chatItemCount; ++i) {
				final SavedBoard mvi = (SavedBoard) pendingMessages
						.get(i);
				saveData.moveData[k++] = mvi.kind;
				System
						.arraycopy(
								ByteCodec
										.encodeUnsignedShort(mvi != null
												&& mvi.data != null ? mvi.data.length
												: 0),
								0, saveData.moveData, k, 2);
				k += 2;
				if (mvi != null && mvi.data != null) {
					System.out.println("i=" + i + ", mvi.bs.length="
							+ mvi.data.length);
					System.arraycopy(mvi.data, 0, saveData.moveData, k,
							mvi.data.length);
					k += mvi.data.length;
				}
			}
		}
		
	}

	/**
	 * The list is built only once, while aboutScreen is null. Each history entry is an account id
	 * stored as a string.
	 */
	private void showRecordList(boolean lezk) {
		try {
			if(aboutScreen == null){
				int len = history.size();
				ArrayList listR = new ArrayList();
				for (int i = 0; i < len; ++i) {
					String accountId = (String) history.get(i);
					Book b = connection.findBook(Short.parseShort(accountId));
					if (b != null) {
						listR.add(b);
					} else {
						// An unknown id still gets an empty Book, so list positions match history.
						// A non-numeric id throws, is caught below, and no screen is made.
						Short.parseShort(accountId);
						listR.add(new Book());
					}
				}
				aboutScreen = new ContactListView(this, this, 0);
				aboutScreen.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight-TT365.topBarHeight);
				aboutScreen.setFriends(listR);
				ListItem p = TT365View.getSelectedPanel();
				// The panel disables itself and is marked current only while it is the selected
				// panel.
				if (p != null && p == connection2) {
					setEnabled(false);
					
					TT365.isCurrentMark((LayoutPanel) this);
				}
			}
		} catch (Throwable cfe) {
			cfe.printStackTrace();
		}

	}

	private void checkAndRedraw(boolean markSelf) {

		// Rows outside 0..9 skip the update.
		if ((cursorRow < 0) || (cursorRow >= 10) || (cursorRow >= 10)) {
			return;
		}

		updateState();
	}

	private void showPopupMenu(int x, int y) {
		try {

			consumeFlags();
			// The four direction colours overwrite the four slots before the last one, so
			// itemColors needs at least 5 entries.
			int len = backgroundMenu.itemColors.length;

			backgroundMenu.itemColors[len - 5] = buttonUp;
			backgroundMenu.itemColors[len - 4] = buttonDown;
			backgroundMenu.itemColors[len - 3] = buttonLeft;
			backgroundMenu.itemColors[len - 2] = buttonRight;

			int itemHeight;

			itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
			
			backgroundMenu.setRowHeight(itemHeight);
			
			// Rows are two lines high, plus 5 pixels of padding.
			int MENU_H = itemHeight * backgroundMenu.labels.length + 5;
			// The width is at least 130, widened to the longest label plus three line heights.
			int MENU_W = 130;

			Paint paint = ChatLayout.paintBelow1;
			for (int k = 0; k < backgroundMenu.labels.length; ++k) {
				int mw = ChatLayout.lineHeight*3+(int) paint
						.measureText(backgroundMenu.labels[k]);
				if (MENU_W < mw) {
					MENU_W = mw;
				}
			}

			// The menu opens to the left of x. It is pulled back only when its right edge would
			// come within 2 pixels of the screen edge.
			int menuLeft = x - MENU_W;
			if ((screenWidth - menuLeft - MENU_W) < 2) {
				menuLeft = screenWidth - MENU_W - 2;
			}
			// The top starts one fifth of the menu height above y. fitViewport gets the top bar
			// and dividerY as limits.
			fitViewport(backgroundMenu, menuLeft, y - MENU_H / 5, MENU_W, MENU_H, TT365.topBarHeight + 1, ChatLayout.dividerY);
			
			backgroundMenu.dragging = true;
		} catch (Throwable ex) {
			Log.i("KKK", "ex1=" + ex.toString());
			ex.printStackTrace();
		}

	}

	private void returnToMenu(boolean redrawWindows) {
		if (redrawWindows) {
			
			TT365.isCurrentMark((LayoutPanel) this);
			
		}
	}

	private void setSelection(int col, int row) {
		fromCol = col;
		fromRow = row;
		computeFromPos();
	}

	private void endPendingAnimation(boolean redrawWindows) {
		// This acts only while the main menu is open.
		if (mainMenu.dragging) {
			mainMenu.dragging = false;
			
			if (redrawWindows) {
				TT365.isCurrentMark((LayoutPanel) this);
			}
			
			refreshPlayers();
		}
	}

	private void setMarker(int col, int row) {
		hintCol = col;
		hintRow = row;
		computeToPos();
	}

	/**
	 * clockBars must hold 4 buttons. A button is redrawn only when its state changes and isReady()
	 * is true.
	 */
	private void refreshSoundButtons(boolean redrawWindows) {
		boolean canUndoV;
		synchronized(this){
			canUndoV = canUndo2;
		}
		// Without canUndo2 only button 0 can be turned on, and buttons 1 to 3 are turned off.
		if (!canUndoV) {
			if (moveCursor < leftCount) {
				if (!clockBars[0].enabled) {
					clockBars[0].enabled = true;
					if (redrawWindows&&isReady()) {
						clockBars[0].drawToSurface();
					}
				}
			}
			for (int i = 1; i < 4; ++i) {
				if (clockBars[i].enabled) {
					clockBars[i].enabled = false;
					if (redrawWindows&&isReady()) {
						clockBars[i].drawToSurface();
					}
				}
			}
			return;
		}
		// Buttons 0 and 2 follow moveCursor < leftCount. Buttons 1 and 3 follow moveCursor > 0.
		if (moveCursor < leftCount) {
			if (!clockBars[0].enabled) {
				clockBars[0].enabled = true;
				if (redrawWindows&&isReady()) {
					clockBars[0].drawToSurface();
				}
			}
			if (!clockBars[2].enabled) {
				clockBars[2].enabled = true;
				if (redrawWindows&&isReady()) {
					clockBars[2].drawToSurface();
				}
			}
		} else {
			if (clockBars[0].enabled) {
				clockBars[0].enabled = false;
				if (redrawWindows&&isReady()) {
					clockBars[0].drawToSurface();
				}
			}
			if (clockBars[2].enabled) {
				clockBars[2].enabled = false;
				if (redrawWindows&&isReady()) {
					clockBars[2].drawToSurface();
				}
			}
		}

		if (moveCursor > 0) {
			if (!clockBars[1].enabled) {
				clockBars[1].enabled = true;
				if (redrawWindows&&isReady()) {
					clockBars[1].drawToSurface();
				}
			}
			if (!clockBars[3].enabled) {
				clockBars[3].enabled = true;
				if (redrawWindows&&isReady()) {
					clockBars[3].drawToSurface();
				}
			}
		} else {
			if (clockBars[1].enabled) {
				clockBars[1].enabled = false;
				if (redrawWindows&&isReady()) {
					clockBars[1].drawToSurface();
				}
			}
			if (clockBars[3].enabled) {
				clockBars[3].enabled = false;
				if (redrawWindows&&isReady()) {
					clockBars[3].drawToSurface();
				}
			}
		}
	}

	private void setLastMove(int col, int row) {
		cursorCol = (byte) col;
		cursorRow = (byte) row;
	}

	@Override
	public final void onClose() {
		// The spacing list is built once, with one label per value from minSpacing to maxSpacing.
		// For example, 2..5 gives "2".."5", 4 entries.
		if (buttonB == null) {
			buttonB = new ScrollableList(1, ChatLayout.lineHeight, 0);
			buttonB.enabled = true;
			String[] factorText = new String[ChatLayout.maxSpacing - ChatLayout.minSpacing + 1];
			for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; ++i) {
				factorText[i - ChatLayout.minSpacing] = "" + i;
			}
			buttonB.labels = factorText;

			boolean[] checkedFlag = new boolean[factorText.length];
			for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; ++i) {
				if (TT365.config.spacing == i) {
					checkedFlag[i - ChatLayout.minSpacing] = true;
				} else {
					checkedFlag[i - ChatLayout.minSpacing] = false;
				}
			}
			buttonB.checked = checkedFlag;
			buttonB.listener = this;
		} else {
			// When the list is reused, all checks are cleared and only the entry equal to the
			// configured spacing is checked again.
			for (int i = 0; i < buttonB.checked.length; ++i) {
				buttonB.checked[i] = false;
			}
			for (int i = ChatLayout.minSpacing; i <= ChatLayout.maxSpacing; ++i) {
				if (TT365.config.spacing == i) {
					buttonB.checked[i - ChatLayout.minSpacing] = true;
					break;
				}
			}
		}
		int MENU_H = ChatLayout.lineHeight + ChatLayout.lineHeight;
		buttonB.setRowHeight(MENU_H);
		MENU_H = MENU_H * buttonB.labels.length + 5;

		// The menu sits just above animator2, so animator2 must be set. It is at least as wide as
		// its third button.
		int MENU_TOP = animator2.bounds.top - MENU_H;

		int MENU_W = animator2.buttons[2].width;
		int MENU_LEFT = animator2.buttons[2].left;

		Paint paint = ChatLayout.paintBelow1;

		int mw;
		for (int i = 0; i < buttonB.labels.length; ++i) {
			mw = ChatLayout.lineHeight + 20 + ChatLayout.lineHeightBelow1 * 4 / 5 + (int) paint.measureText(buttonB.labels[i]);
			if (MENU_W < mw) {
				MENU_W = mw;
			}
		}

		// If it would rise above the top bar, it is pinned there and its height shrinks to fit.
		if (MENU_TOP < TT365.topBarHeight) {
			MENU_TOP = TT365.topBarHeight;
			MENU_H = animator2.bounds.top - MENU_TOP;
		}
		buttonB.setBounds(MENU_LEFT, MENU_TOP, MENU_W, MENU_H);

		buttonB.dragging = true;
		buttonB.redraw();
	}

	@Override
	public final byte getMode() {
		return 0;
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		return leftPanel2;
	}

	@Override
	public final Rect2 getBounds() {
		// The bottom stops at animator2's top when animator2 exists.
		int bottom = (leftPanel2.bounds.top + leftPanel2.bounds.height);
		if (animator2 != null) {
			bottom = animator2.bounds.top;
		}
		return new Rect2(leftPanel2.bounds.left, leftPanel2.bounds.top, leftPanel2.bounds.width, bottom - leftPanel2.bounds.top);
	}

	@Override
	public final TreeNode getChatInfo() {

		return null;
	}

	@Override
	public final FileSavePanel getSettings() {
		return null;
	}

	@Override
	public final int getType() {
		return 0;
	}

	@Override
	public final void refresh() {
	}

	@Override
	public final boolean isBusy() {
		// This holds the same conditions as canExit in another order. mainMenu must be non-null.
		return (boardCache != null && boardCache.ready) || settingsScreen != null || helpScreen != null || aboutScreen != null
				|| (clock != null && !clock.destroyed) || (blogView != null && !blogView.closed) || (albumView != null
				&& !albumView.closed) || (backgroundMenu != null && backgroundMenu.dragging)
				|| (contextMenu != null && contextMenu.dragging) || (brightnessPanel != null && brightnessPanel.pressed)
				|| (boardSizeMenu != null && boardSizeMenu.dragging) || mainMenu.dragging || (TT365.getOpenItemCount() > 1 && TT365.topWindow.showing)
				|| activeDialog != null || animator2 != null || alertDialog2 != null || buttonB != null || animator != null;
	}

	public final boolean canExit() {
		return (boardCache != null && boardCache.ready) || settingsScreen != null || helpScreen != null
				|| aboutScreen != null || (clock != null && !clock.destroyed) || (blogView != null && !blogView.closed)
				|| (albumView != null && !albumView.closed) || (backgroundMenu != null && backgroundMenu.dragging)
				|| (contextMenu != null && contextMenu.dragging) || (brightnessPanel != null && brightnessPanel.pressed)
				|| (boardSizeMenu != null && boardSizeMenu.dragging) || mainMenu.dragging || activeDialog != null
				|| animator2 != null || alertDialog2 != null || buttonB != null || animator != null
				|| (TT365.getOpenItemCount() > 1 && TT365.topWindow.showing);
	}

	/**
	 * This redraws each open popup and reports whether any was open. It does not clear their open
	 * flags.
	 */
	public final boolean dismissPopups() {
		boolean has = false;
		if (backgroundMenu != null && backgroundMenu.dragging) {
			backgroundMenu.redraw();
			has = true;
		}
		if (contextMenu != null && contextMenu.dragging) {
			contextMenu.redraw();
			has = true;
		}
		if (brightnessPanel != null && brightnessPanel.pressed) {
			brightnessPanel.redraw();
			has = true;
		}
		if (boardSizeMenu != null && boardSizeMenu.dragging) {
			boardSizeMenu.redraw();
			has = true;
		}
		if (mainMenu.dragging) {
			mainMenu.redraw();
			has = true;
		}
		return has;
	}

	@Override
	public final void onDismiss() {
		if (boardSizeMenu.dragging) {
			boardSizeMenu.dragging = false;
			
		}
	}

	public final boolean hasDialogOpen() {
		return boardCache != null || settingsScreen != null || helpScreen != null || aboutScreen != null || alertDialog != null;
	}

	public final void sendStatus() {
		// For example, account 1001 and game 7 send "1001:7:ST:0".
		String docXml = "" + connection.account + ":" + gameNumber + ":ST:0";
		TT365View.sendCommand(docXml);
		
	}

	public final void initClocks() {
		analysing = true;
		// Minutes become milliseconds: 5 becomes 300000.
		baseTimes[0] = initialMinutes[0] * 60 * 1000;
		limitCounts[0] = initialMoves[0];
		baseTimes[1] = initialMinutes[1] * 60 * 1000;
		limitCounts[1] = initialMoves[1];
		// A side with a non-positive time or move count falls back to 3 minutes and 10 for side 0,
		// and 2 minutes and 5 for side 1.
		if (baseTimes[0] <= 0 || limitCounts[0] <= 0) {
			baseTimes[0] = 3 * 60 * 1000;
			limitCounts[0] = 10;
		}
		if (baseTimes[1] <= 0 || limitCounts[1] <= 0) {
			baseTimes[1] = 2 * 60 * 1000;
			limitCounts[1] = 5;
		}
		for (int i = 0; i < 2; ++i) {
			counts[i] = limitCounts[0];
			baseCounts[i] = 0;
		}
	}

	public final void sendTimeSettings() {
		try {
			// Nothing is sent without a channel, and any send error is swallowed.
			if (connection.channel != null) {
				Packet p = new Packet();
				// The payload is the game number followed by the session id, 2 bytes each.
				p.type = 23;
				p.payload = new byte[4];
				byte[] bytes = ByteCodec.encodeShort(gameNumber);
				p.payload[0] = bytes[0];
				p.payload[1] = bytes[1];
				bytes = ByteCodec.encodeUnsignedShort(connection.sessionId);
				p.payload[2] = bytes[0];
				p.payload[3] = bytes[1];
				connection.sendPacket(p.type, p.payload);
				
			}
		} catch (final Throwable thr) {

		}
	}

}
