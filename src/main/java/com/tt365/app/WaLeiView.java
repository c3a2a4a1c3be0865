package com.tt365.app;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.IntArraySum;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MoveType;
import com.tt365.Packet;
import com.tt365.RowTable;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.VisibilityListener;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.net.ChatManager;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.Frame;
import com.tt365.util.FrameCursor;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One two-player minesweeper (挖雷) table. The two sides take turns opening hidden cells of a
 * columns x rows field (the table options, 6..127 each). Opening a mine scores it for the opener,
 * who goes again; any other cell opens, an empty one (no mine around) with all its empty
 * neighbourhood, and the turn passes. Whoever holds more than half of the mines wins; when all are
 * found the higher score wins, equal scores draw. Flags are the viewer's own marks and are not
 * sent. Each turn lasts TURN_SECONDS; the side on turn that lets it run out passes.
 * Table packets (payloads start with the table number): out 81 open (table, side, row, col), 83
 * pass (table, side), 43 resign and 45 draw offer (table, side), 25 begin (table, my user id, side);
 * in 26 begin, 80 deal (table, first side, u16 mine count, count x u16 cell index row * columns +
 * col), 82 open and 84 pass (the layouts of 81 and 83), 85 result (table, result), 44 resign.
 * Results: 0 draw, 1 side 0 wins, 2 side 1 wins, -1 none.
 */
public final class WaLeiView extends ChatLayout implements LayoutPanel, PanelHost, ItemClickListener, VisibilityListener {
	static final int TURN_SECONDS = 30;
	// Colours of the two sides' found mines, and of the counts 1 to 8.
	static final int[] SIDE_COLORS = {0xff2040ff, 0xffff2020};
	static final int[] COUNT_COLORS = {0, 0xff0000ff, 0xff008000, 0xffff0000, 0xff000080, 0xff800000, 0xff008080, 0xff000000, 0xff808080};

	public RoomController room = null;
	public PushConnection connection = null;
	public short seatId = -1;
	public ListItem listItem = null;
	public Book[] players = new Book[2];
	public FrameCursor[] avatars = new FrameCursor[2];
	public byte viewerSide = 0;
	// Watching only: no cell, start or menu action of a player.
	public boolean paused = false;
	public boolean[] readyFlags = new boolean[2];
	public boolean gameStarted = false;
	public boolean disposed = false;
	public boolean dirtyFlag = false;
	public long lastPictureCheck = 0L;
	// Observers' user ids as decimal strings.
	public ArrayList storedIds = new ArrayList();
	// Options kept in the room's WaLei_Set preferences.
	public boolean soundEnabled = true, chatEnabled = true, fullScreenMode = false;
	// 0 the field, 1 the table chat, 2 the player list.
	public int layoutMode = 0;
	// Dialog state read by ActionClickListener and ConfirmClickListener.
	public byte dialogType = 0, dialogValue = 0;

	// The field: mines, cell state (0 hidden, 1 open, 2 + side a mine found by side), flags and
	// mine counts around each cell.
	public int columns = 16, rows = 16, mineCount = 0;
	public boolean[] mines = new boolean[0];
	public byte[] cells = new byte[0];
	public boolean[] flags = new boolean[0];
	public byte[] counts = new byte[0];
	public int[] scores = new int[2];
	public byte turn = 0, firstSide = 0;
	public int result = -1;
	public String resultText = "";
	public boolean flagMode = false;
	public int lastCell = -1;
	public int secondsLeft = TURN_SECONDS;
	// Moves of this game as side, row, col (row -1: a pass).
	public ArrayList moves = new ArrayList();

	public GridTable sidebarControl = null;
	public ChatInputEditor topPanel = null;
	public ScrollableList menu = null;
	public MoveType menuButton = new MoveType("菜单", 2), startButton = new MoveType("开始", 1), flagButton = new MoveType("标记", 1);
	public Frame bounds = new Frame();
	public int cell = 20, fieldLeft = 0, fieldTop = 0;
	public Timer clockTimer = null;
	// Avatar animation, run by TimeoutTask.
	public ViewPool mediaHolder = null;
	public int animateAvatar = 0;
	public Timer repaintTimer = null;
	public TimeoutTask repaintTask = null;
	private int pieceCount = 0;

	/** A table of the room; the options are the field's columns and rows. */
	public WaLeiView(RoomController room, short seatId, byte columns, byte rows) {
		this.room = room;
		this.connection = room.sendThread;
		this.seatId = seatId;
		soundEnabled = room.paused;
		chatEnabled = room.enabled;
		fullScreenMode = room.loading;
		initialize(columns, rows);
		setBottomItem(menuButton);
		setTopItem(ChatLayout.emptyTop);
	}

	private void initialize(byte columns, byte rows) {
		// Options out of range fall back to the size RoomController asks for on this screen.
		int size = ChatLayout.lineHeight + ChatLayout.lineHeight / 3;
		this.columns = columns >= 6 ? columns : Math.max(6, Math.min(127, ChatLayout.screenWidth / Math.max(1, size)));
		this.rows = rows >= 6 ? rows : Math.max(6, Math.min(127, ChatLayout.dividerY * 3 / Math.max(1, 4 * size)));
		clearField();
		sidebarControl = new GridTable(this, 0);
		sidebarControl.titles = new String[] {"角色", "名字", "积分", "称号"};
		RowTable table = new RowTable();
		table.columnTypes = new byte[] {0, 0, 1, 0};
		sidebarControl.tableData = table;
		topPanel = new ChatInputEditor(0, this, 0);
		menu = new ScrollableList(1, ChatLayout.lineHeight, 0);
		menu.listener = this;
	}

	private void clearField() {
		int n = columns * rows;
		mines = new boolean[n];
		cells = new byte[n];
		flags = new boolean[n];
		counts = new byte[n];
		scores = new int[2];
		mineCount = 0;
		moves.clear();
		lastCell = -1;
		result = -1;
		resultText = "";
	}

	// ------------------------------------------------------------------ the game

	private void placeMines(short[] list) {
		for (int i = 0; i < list.length; i++)
			if (list[i] >= 0 && list[i] < mines.length && !mines[list[i]]) {
				mines[list[i]] = true;
				mineCount++;
			}
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++) {
				int n = 0;
				for (int dr = -1; dr <= 1; dr++)
					for (int dc = -1; dc <= 1; dc++)
						if (inField(r + dr, c + dc) && mines[(r + dr) * columns + c + dc])
							n++;
				counts[r * columns + c] = (byte) n;
			}
	}

	private boolean inField(int r, int c) {
		return r >= 0 && r < rows && c >= 0 && c < columns;
	}

	/** Opens a cell for side: a mine scores and keeps the turn, an empty cell floods. */
	private synchronized void openCell(int side, int r, int c) {
		if (!inField(r, c) || cells[r * columns + c] != 0 || result >= 0 || side < 0 || side > 1)
			return;
		int k = r * columns + c;
		moves.add(new byte[] {(byte) side, (byte) r, (byte) c});
		lastCell = k;
		if (mines[k]) {
			cells[k] = (byte) (2 + side);
			scores[side]++;
			turn = (byte) side;
		} else {
			// Empty cells open their neighbours; the stack holds cells still to open.
			int[] stack = new int[cells.length];
			int top = 0;
			stack[top++] = k;
			cells[k] = 1;
			while (top > 0) {
				int p = stack[--top];
				if (counts[p] != 0)
					continue;
				int pr = p / columns, pc = p % columns;
				for (int dr = -1; dr <= 1; dr++)
					for (int dc = -1; dc <= 1; dc++) {
						int q = (pr + dr) * columns + pc + dc;
						if (inField(pr + dr, pc + dc) && cells[q] == 0 && !mines[q]) {
							cells[q] = 1;
							flags[q] = false;
							stack[top++] = q;
						}
					}
			}
			turn = (byte) (1 - side);
		}
		secondsLeft = TURN_SECONDS;
		if (scores[side] * 2 > mineCount)
			finish(side + 1, "");
		else if (mineCount > 0 && scores[0] + scores[1] >= mineCount)
			finish(scores[0] == scores[1] ? 0 : scores[0] > scores[1] ? 1 : 2, "");
	}

	private synchronized void pass(int side) {
		if (result >= 0 || turn != side)
			return;
		moves.add(new byte[] {(byte) side, -1, -1});
		turn = (byte) (1 - side);
		secondsLeft = TURN_SECONDS;
	}

	/** Ends the game: the mines are shown, players may start again. */
	private void finish(int code, String why) {
		result = code;
		gameStarted = false;
		readyFlags[0] = readyFlags[1] = false;
		stopClock();
		String name = code > 0 && players[code - 1] != null ? players[code - 1].title : "";
		resultText = why + (code == 0 ? "和棋" : code > 0 ? name + "胜" : "结束");
		if (!paused)
			setTopItem(startButton);
		TT365.mainView.showDialog(resultText + "！", 0, null);
		flushPopups();
	}

	/** Type 40 opened the table for a new game: the start button waits for this player. */
	public final void sendLeaveNotice() {
		readyFlags[0] = readyFlags[1] = false;
		gameStarted = false;
		if (!paused)
			setTopItem(startButton);
		flushPopups();
	}

	/** Leaving the table: type 15 with the table number. */
	public final void sendJoinNotice() {
		room.onUserLeft(seatId);
	}

	private byte[] tablePayload(int extra) {
		byte[] p = new byte[2 + extra];
		System.arraycopy(ByteCodec.encodeShort(seatId), 0, p, 0, 2);
		return p;
	}

	/** Resign (type 43); the server answers all with 44. */
	public final void sendRequest() {
		byte[] p = tablePayload(1);
		p[2] = viewerSide;
		room.sendPacket((byte) 43, p);
	}

	/** Offers a draw (type 45); the opponent answers 47 or 49, relayed as 48 or 50. */
	public final void sendDrawOffer() {
		byte[] p = tablePayload(1);
		p[2] = viewerSide;
		room.sendPacket((byte) 45, p);
	}

	private void sendMove(int r, int c) {
		byte[] p = tablePayload(3);
		p[2] = viewerSide;
		p[3] = (byte) r;
		p[4] = (byte) c;
		room.sendPacket((byte) 81, p);
		openCell(viewerSide, r, c);
	}

	/** 开始 at the table after a game, as the other games' tables begin (type 25); the server answers 26 and deals. */
	private void sendBegin() {
		byte[] p = tablePayload(3);
		System.arraycopy(ByteCodec.encodeShort(room.currentTurn), 0, p, 2, 2);
		p[4] = viewerSide;
		room.sendPacket((byte) 25, p);
	}

	private void sendPass() {
		byte[] p = tablePayload(1);
		p[2] = viewerSide;
		room.sendPacket((byte) 83, p);
		pass(viewerSide);
	}

	/** Table packets handed on by MessageReader. */
	public final void onPacket(Packet p) {
		if (p.type == 26) {
			readyFlags[0] = readyFlags[1] = true;
			gameStarted = true;
			setTopItem(paused ? ChatLayout.emptyTop : flagButton);
			flushPopups();
		} else if (p.type == 82) {
			replayMove(p, true);
		} else if (p.type == 84) {
			replayAction(p, true);
		} else if (p.type == 85 && result < 0 && p.payload[2] >= 0 && p.payload[2] <= 2) {
			finish(p.payload[2], "");
		}
	}

	/** The field (type 80, or the deal block of a watched table). */
	public final synchronized void onDeal(byte[] data, boolean live) {
		clearField();
		int count = ByteCodec.decodeShort(data, 3);
		short[] list = new short[count];
		for (int i = 0; i < count; i++)
			list[i] = ByteCodec.decodeShort(data, 5 + 2 * i);
		placeMines(list);
		firstSide = turn = (byte) (data[2] == 1 ? 1 : 0);
		gameStarted = true;
		readyFlags[0] = readyFlags[1] = true;
		if (!paused)
			setTopItem(flagButton);
		startClock();
		if (live)
			flushPopups();
	}

	/** An open: table, side, row, col. */
	public final void replayMove(Packet p, boolean live) {
		openCell(p.payload[2], p.payload[3], p.payload[4]);
		if (live)
			flushPopups();
	}

	/** A pass when the side's time ran out: table, side. */
	public final void replayAction(Packet p, boolean live) {
		pass(p.payload[2]);
		if (live)
			flushPopups();
	}

	/** An agreed draw (0), or a resignation: side 1 (1) or side 0 (2) resigned. */
	public final void showRoundResult(int code) {
		if (result < 0 && code >= 0 && code <= 2)
			finish(code, code == 0 || players[2 - code] == null ? "" : players[2 - code].title + "认输，");
	}

	/** A player left the table: a running game ends without a result. */
	public final void showGameOver(int code) {
		if (gameStarted)
			finish(-1, "对方离开，");
		readyFlags[0] = readyFlags[1] = false;
		flushPopups();
	}

	/** "AG:45:side:0": the opponent offers a draw. */
	public final void applyUpdate(byte what, byte side, short value) {
		if (what != 45 || paused)
			return;
		dialogValue = side;
		confirm("对方请求和棋，是否同意？", what, true);
	}

	/** The dialog is built on the UI thread: the table menu's 求和 comes from the touch worker. */
	private void confirm(final String text, final byte code, final boolean ask) {
		TT365.instance.runOnUiThread(new Runnable() {
			public void run() {
				confirmNow(text, code, ask);
			}
		});
	}

	private void confirmNow(String text, byte code, boolean ask) {
		dialogType = code;
		AlertDialog d = new AlertDialog.Builder(TT365.instance).setTitle("提示").setMessage(text)
				.setPositiveButton(ask ? "同意" : "确定", new ActionClickListener(this))
				.setNegativeButton(ask ? "不同意" : "取消", new ConfirmClickListener(this)).create();
		d.setCancelable(false);
		d.setOnKeyListener(new BackKeyListener(this));
		d.show();
	}

	// ------------------------------------------------------------------ the turn clock

	private void startClock() {
		stopClock();
		secondsLeft = TURN_SECONDS;
		clockTimer = new Timer();
		clockTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (WaLeiView.this) {
					if (disposed || result >= 0)
						return;
					if (secondsLeft > 0)
						secondsLeft--;
					// Only the side on turn sends the pass; the others wait for its 84.
					if (secondsLeft == 0 && !paused && turn == viewerSide)
						sendPass();
				}
				flushPopups();
			}
		}, 1000L, 1000L);
	}

	private void stopClock() {
		if (clockTimer != null)
			clockTimer.cancel();
		clockTimer = null;
	}

	// ------------------------------------------------------------------ observers and avatars

	public final boolean containsStoredId(String id) {
		return storedIds.contains(id);
	}

	public final void addStoredId(String id) {
		storedIds.add(id);
	}

	public final void removeStoredId(String id) {
		storedIds.remove(id);
	}

	/** The avatar downloads of RoomController.createSeat are done. */
	@Override
	public final void onVisibilityChanged(boolean updated, boolean signed) {
		if (!updated)
			return;
		for (int i = 0; i < 2; i++) {
			if (players[i] == null)
				continue;
			File f = new File(TT365.dirCacheA, players[i].title + ".jpg");
			if (!f.exists())
				f = new File(TT365.dirCacheG, players[i].title + ".jpg");
			if (f.exists())
				avatars[i] = FrameCursor.load(f);
		}
		flushPopups();
	}

	private void drawAvatar(Canvas canvas, int side, int x, int y) {
		BitmapHolder holder = null;
		if (!FrameCursor.isEmpty(avatars[side]))
			holder = avatars[side].currentFrame();
		if (holder == null)
			holder = TT365.getDicon150();
		if (holder == null || holder.drawable == null)
			return;
		int s = ChatLayout.lineHeight;
		holder.drawable.setBounds(x, y, x + s, y + s);
		holder.drawable.draw(canvas);
		if (ChatManager.animateAvatars && FrameCursor.isValid(avatars[side])) {
			if (mediaHolder == null)
				mediaHolder = new ViewPool();
			Piece piece;
			if (pieceCount < mediaHolder.size) {
				piece = ViewPool.get(mediaHolder, pieceCount);
			} else {
				piece = new Piece(0);
				ViewPool.add(mediaHolder, piece);
			}
			pieceCount++;
			piece.clip = bounds;
			piece.cursor = avatars[side];
			piece.setBounds(x, y, s, s);
			piece.active = true;
			animateAvatar = pieceCount;
			if (repaintTimer == null && !disposed) {
				repaintTimer = new Timer();
				repaintTask = new TimeoutTask(this);
				repaintTimer.schedule(repaintTask, 80L);
			}
		}
	}

	// ------------------------------------------------------------------ screen

	/** Lays the table out over the screen below the top bar. */
	public final void show(boolean layout, boolean redraw) {
		if (layout)
			setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
		// A watcher may be shown a side outside 0 and 1; the field then shows side 0 below.
		if (viewerSide != 1)
			viewerSide = 0;
		// A player's table that is not playing waits for the start button.
		if (!paused && !gameStarted)
			setTopItem(startButton);
		if (redraw)
			flushPopups();
	}

	public final void flushPopups() {
		TT365.isCurrentMark(this);
	}

	/** A table chat line arrived: redrawn while the chat is shown, or always with all. */
	public final void requestMove(boolean all) {
		if (all || layoutMode == 1)
			flushPopups();
	}

	public final boolean hasPendingDialogs() {
		return menu != null && menu.enabled;
	}

	public final void stopThread() {
		disposed = true;
		stopClock();
		if (repaintTimer != null)
			repaintTimer.cancel();
		repaintTimer = null;
	}

	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		bounds.left = left;
		bounds.top = top;
		bounds.width = width;
		bounds.height = height;
		int h = ChatLayout.dividerY - top - 2 * ChatLayout.lineHeight;
		cell = Math.max(4, Math.min(ChatLayout.lineHeight + ChatLayout.lineHeight / 3, Math.min(width / columns, h / rows)));
		fieldLeft = left + (width - cell * columns) / 2;
		fieldTop = top + ChatLayout.lineHeight + (h - cell * rows) / 2;
		topPanel.setBounds(left, top, width, ChatLayout.dividerY - top);
		sidebarControl.bounds.left = left;
		sidebarControl.bounds.top = top;
		sidebarControl.bounds.width = width;
		sidebarControl.bounds.height = ChatLayout.dividerY - top;
		// 玩家's columns share the width by weight (the rounding's rest to 名字), each at least two
		// glyphs wide plus 7 (three above weight 3), as the rooms' player lists get theirs.
		int[] weights = {3, 5, 3, 4}, widths = new int[4];
		int used = 0;
		for (int i = 0; i < 4; i++)
			used += widths[i] = weights[i] * (width - 2) / 15;
		widths[1] += width - 2 - used;
		Paint glyphs = ChatLayout.paints[sidebarControl.paintIndex];
		for (int i = 0; i < 4; i++)
			widths[i] = Math.max(widths[i], (int) glyphs.measureText(weights[i] > 3 ? "我我我" : "我我") + 1 + 7);
		sidebarControl.columnWidths = new IntArraySum(widths);
		dirtyFlag = false;
	}

	@Override
	public final void draw(Canvas canvas) {
		canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		if (dirtyFlag)
			setBounds4(bounds.left, bounds.top, bounds.width, bounds.height);
		Paint paint = ChatLayout.sizePaint;
		paint.setColor(0xff406040);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, ChatLayout.dividerY, paint);
		if (layoutMode == 1)
			topPanel.draw(canvas);
		else if (layoutMode == 2)
			sidebarControl.draw(canvas);
		else
			drawField(canvas, paint);
		if (menu.enabled)
			menu.draw(canvas);
		super.draw(canvas);
	}

	private void drawField(Canvas canvas, Paint paint) {
		float textSize = paint.getTextSize();
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < columns; c++) {
				int k = r * columns + c, x = fieldLeft + c * cell, y = fieldTop + r * cell;
				boolean over = result >= 0;
				paint.setColor(cells[k] == 0 ? 0xffb0b0b0 : k == lastCell ? 0xffffffc0 : 0xffe8e8e8);
				canvas.drawRect(x, y, x + cell - 1, y + cell - 1, paint);
				int cx = x + cell / 2, cy = y + cell / 2;
				if (cells[k] >= 2 || (over && mines[k])) {
					paint.setColor(cells[k] >= 2 ? SIDE_COLORS[cells[k] - 2] : 0xff000000);
					canvas.drawCircle(cx, cy, cell / 3, paint);
				} else if (cells[k] == 1 && counts[k] > 0) {
					paint.setColor(COUNT_COLORS[counts[k]]);
					paint.setTextSize(cell * 3 / 4);
					String s = String.valueOf(counts[k]);
					canvas.drawText(s, cx - paint.measureText(s) / 2, cy + cell / 4, paint);
				} else if (cells[k] == 0 && flags[k]) {
					paint.setColor(0xffff0000);
					canvas.drawRect(cx - cell / 4, y + cell / 5, cx + cell / 4, cy, paint);
					paint.setColor(0xff000000);
					canvas.drawRect(cx - 1, y + cell / 5, cx + 1, y + cell * 4 / 5, paint);
				}
			}
		// The opponent above the field, the viewer below; the side on turn in yellow.
		paint.setTextSize(textSize);
		pieceCount = 0;
		for (int i = 0; mediaHolder != null && i < mediaHolder.size; i++)
			ViewPool.get(mediaHolder, i).active = false;
		for (int slot = 0; slot < 2; slot++) {
			int side = slot == 0 ? 1 - viewerSide : viewerSide;
			int y = slot == 0 ? bounds.top : ChatLayout.dividerY - ChatLayout.lineHeight;
			drawAvatar(canvas, side, bounds.left + 2, y);
			paint.setColor(gameStarted && turn == side ? 0xffffff00 : 0xffffffff);
			String text = (slot == 0 ? "上家" : "下家") + "：" + (players[side] == null ? "" : players[side].title) + "  雷 " + scores[side]
					+ (gameStarted && turn == side ? "  " + secondsLeft + "秒" : "");
			canvas.drawText(text, bounds.left + ChatLayout.lineHeight + 6, y + ChatLayout.ascent, paint);
		}
		paint.setColor(0xffffffff);
		String state = result >= 0 || resultText.length() > 0 ? resultText
				: gameStarted ? "共 " + mineCount + " 雷" + (flagMode ? "  标记中" : "") : readyFlags[viewerSide] ? "等待对方开始" : "";
		canvas.drawText(state, bounds.left + bounds.width - paint.measureText(state) - 4, bounds.top + ChatLayout.ascent, paint);
	}

	private void openMenu() {
		ArrayList items = new ArrayList();
		if (!paused && gameStarted) {
			items.add("求和");
			items.add("认输");
		}
		if (layoutMode != 1)
			items.add("聊天");
		if (layoutMode != 2)
			items.add("玩家");
		if (layoutMode != 0)
			items.add("返回雷区");
		items.add("离开");
		menu.labels = (String[]) items.toArray(new String[0]);
		menu.checked = new boolean[menu.labels.length];
		int rowHeight = 2 * ChatLayout.lineHeight;
		menu.setRowHeight(rowHeight);
		int height = Math.min(rowHeight * menu.labels.length + 5, ChatLayout.dividerY - bounds.top);
		int width = 6 * ChatLayout.lineHeight;
		menu.setBounds(ChatLayout.screenWidth - width, ChatLayout.dividerY - height, width, height);
		menu.enabled = true;
		flushPopups();
	}

	@Override
	public final void onItemClick(int index, String label, Object sender) {
		menu.enabled = false;
		if (label.equals("求和")) {
			confirm("确定求和吗？", (byte) 44, false);
		} else if (label.equals("认输")) {
			confirm("确定认输吗？", (byte) 46, false);
		} else if (label.equals("聊天")) {
			layoutMode = 1;
		} else if (label.equals("玩家")) {
			layoutMode = 2;
		} else if (label.equals("返回雷区")) {
			layoutMode = 0;
		} else if (label.equals("离开")) {
			room.createPanel(seatId, true);
			return;
		}
		flushPopups();
	}

	/** Press. */
	@Override
	public final void setSize(int x, int y) {
		if (menu.enabled) {
			if (menu.contains(x, y)) {
				menu.onTouchDown(x, y);
			} else {
				menu.enabled = false;
				flushPopups();
			}
			return;
		}
		int hit = hitTest(x, y);
		if (hit == 0)
			topBox.disabled = true;
		else if (hit == 1)
			bottomBox.disabled = true;
		if (hit >= 0)
			drawToSurface();
	}

	/** Drag. */
	@Override
	public final void setPosition(int x, int y) {
		if (menu.enabled)
			menu.onDrag(x, y);
	}

	/** Release. */
	@Override
	public final void setScroll(int x, int y) {
		if (menu.enabled) {
			menu.onRelease(x, y);
			return;
		}
		if (topBox.disabled || bottomBox.disabled) {
			int pressed = topBox.disabled ? 0 : 1;
			topBox.disabled = bottomBox.disabled = false;
			if (hitTest(x, y) == pressed)
				onButton(pressed == 0 ? topItem : bottomItem);
			flushPopups();
			return;
		}
		if (layoutMode == 0)
			onFieldTap(x, y);
	}

	private void onButton(MoveType item) {
		if (item == startButton) {
			sendBegin();
			readyFlags[viewerSide] = true;
			resultText = "";
			setTopItem(ChatLayout.emptyTop);
		} else if (item == flagButton) {
			flagMode = !flagMode;
		} else if (item == menuButton) {
			openMenu();
		}
	}

	private synchronized void onFieldTap(int x, int y) {
		if (x < fieldLeft || y < fieldTop)
			return;
		int c = (x - fieldLeft) / cell, r = (y - fieldTop) / cell;
		if (!inField(r, c) || paused || !gameStarted || result >= 0 || cells[r * columns + c] != 0)
			return;
		if (flagMode)
			flags[r * columns + c] = !flags[r * columns + c];
		else if (turn == viewerSide && !flags[r * columns + c])
			sendMove(r, c);
		flushPopups();
	}

	@Override
	public final Frame getController() {
		return bounds;
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final boolean isPlaying() {
		return gameStarted && !paused;
	}

	@Override
	public final boolean isReady() {
		return !disposed;
	}

	@Override
	public final void release() {
	}

	/** The room is closing: clocks and animation stop. */
	@Override
	public final void reset2() {
		stopThread();
	}

	@Override
	public final void setEnabled(boolean enabled) {
	}

	@Override
	public final void setVisible(boolean visible) {
		dirtyFlag = true;
	}

	// ------------------------------------------------------------------ PanelHost (the chat)

	@Override
	public final boolean isBusy() {
		return hasPendingDialogs();
	}

	@Override
	public final byte getMode() {
		return (byte) layoutMode;
	}

	@Override
	public final void setMode(short m) {
		layoutMode = m;
	}

	@Override
	public final Frame getBounds() {
		return bounds;
	}

	@Override
	public final TreeNode getChatInfo() {
		return null;
	}

	@Override
	public final void drawSprite(ScrollableList list, int sx, int sy, int sw, int sh, boolean flag) {
	}

	@Override
	public final void refresh() {
		flushPopups();
	}

	@Override
	public final int getType() {
		return 4;
	}

	@Override
	public final FileSavePanel getSettings() {
		return null;
	}

	@Override
	public final void setSettings(FileSavePanel s) {
	}

	@Override
	public final FrameCursor findUser(long senderId) {
		return null;
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		return topPanel;
	}
}
