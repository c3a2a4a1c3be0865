/*
 * Runs one gomoku table, live or as a replay of a saved record. Moves from the server come through
 * handleMove and queueOp into applyMove, which fills stones, appends to moves and takes the
 * mover's clock values from the packet. The user's taps go through setScroll to placeStone, which
 * tests for five locally, applies the move and sends it through link. The clock thread (run)
 * charges time to the side to move every 333 ms. Game end (addChat) scores and saves the record.
 * Board, move list and clocks are shared between the clock thread, incoming packets and drawing,
 * so they change only under synchronized (this); a replay needs setRecord before init.
 */
package com.tt365.chess4;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MoveType;
import com.tt365.Packet;
import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.board.overlay.ChessController;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.Frame;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.TimeFormat;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;

/**
 * A gomoku table: the 15x15 board, both clocks and the table chat. Side 1 (black) moves first and
 * five or more stones in a row win. Moves go out as 77 (79 when the move wins) and come back as 78
 * (80). The same class replays a saved record (GameLoader).
 */
public final class GameSession2 extends ChatLayout implements LayoutPanel, PanelHost, ItemClickListener, Runnable {
	/**
	 * Board side in cells: coordinates run 0..14 and the star points at 3, 7 and 11 assume this
	 * size.
	 */
	public static final int SIZE = 15;

	/**
	 * The room this table belongs to: commands go out through its sendCommand and the table is
	 * closed through its createPanel.
	 */
	public GameSession link = null;
	/**
	 * Written as the first two bytes of every packet this table sends.
	 */
	public short tableId = -1;
	public short gameNo = -1;
	public boolean replay = false;
	public ListItem selectedPanel = null;
	/**
	 * Players of side 0 and side 1, as the seat packet gave them; their titles head the player
	 * rows and the saved record.
	 */
	public Book[] seats = { new Book(), new Book() };
	// Names read from a record; init seats them.
	public Book[] books = new Book[2];
	public FrameCursor[] avatars = new FrameCursor[2];
	/**
	 * Points per side over the games at this table: a win adds 2, a draw 1 to each.
	 */
	public short[] scores = new short[2];
	/**
	 * The user's side (0 or 1), compared with turn to allow a move; for a watcher only the side
	 * shown at the bottom.
	 */
	public byte mySeat = 0;
	// The user sits at this table (a watcher only looks on).
	public boolean playing = false;
	/**
	 * Taken from mySeat in init; draw lists side (seatOffset + 1) % 2 first, so seatOffset's row
	 * sits below it.
	 */
	public int seatOffset = 0;
	/**
	 * The side (0 or 1) playing black: its stones are stored as 1 and it moves first, so it plays
	 * the even move indexes.
	 */
	public byte blackSide = 1;
	public int avatarSize = 30;

	// 0 empty, 1 black, 2 white; moves holds the MoveRecords in order.
	public byte[][] stones = new byte[SIZE][SIZE];
	/**
	 * MoveRecords in play order; because black starts, index parity tells the colour, which
	 * requestUndo relies on.
	 */
	public ArrayList moves = new ArrayList();
	/**
	 * Side to move; setTurnActive sets it to blackSide and every applied move flips it.
	 */
	public byte turn = 1;
	/**
	 * Square of the last stone, marked in red; -1 when the board has no move to mark.
	 */
	public int lastX = -1, lastY = -1;
	/**
	 * True while a game runs: moves, requests and the clock need it, and addChat clears it so a
	 * game ends only once.
	 */
	public boolean started = false;
	/**
	 * Per side, set by setSeatFlag; cleared when a game starts.
	 */
	public boolean[] ready = new boolean[2];
	public boolean waiting = false;
	public boolean handled = false;
	// Sound on this table.
	public boolean seatPanel = true;
	/**
	 * Result line or replay step count; draw shows it only while the table is neither waiting nor
	 * playing.
	 */
	public String statusText = "";
	public boolean stale = false;
	public boolean lowerSeatAway = false, upperSeatAway = false;
	// Side that refused the last undo.
	public byte undoRefusedSide = -1;
	// Undo, draw offer and resign are allowed; a timed game allows one undo.
	public boolean[] agreed = new boolean[3];
	/**
	 * Copied from hasClock each time resetRound starts the clocks.
	 */
	public boolean timeLimited = false;

	// Clocks: period 1 gives initialMinutes[0] for extraSeconds[0] moves, then each
	// extraSeconds[1] moves get initialMinutes[1]. timeLimits/timeUsed run per side, in ms.
	public short[] initialMinutes = { 10, 1 };
	/**
	 * Example: updateSeats with {10, 10, 1, 10} gives 600000 ms for period 1; a side that exceeds
	 * it after 10 moves moves on to period 2 with 60000 ms, restarting every 10 moves.
	 */
	public short[] extraSeconds = { 10, 10 };
	/**
	 * initialMinutes in milliseconds, recomputed by updateSeats; extraLeft holds the move counts
	 * the clock compares against.
	 */
	public int[] initialMillis = { 600000, 60000 };
	public int[] extraLeft = { 10, 10 };
	public int[] seatClock = new int[2];
	public int[] timeLimits = new int[2];
	public int[] timeUsed = new int[2];
	/**
	 * Moves made in the current period per side; run checks it before granting period 2.
	 */
	public int[] moveCounts = new int[2];
	public boolean[] secondPeriod = new boolean[2];
	/**
	 * run charges no time while this is false.
	 */
	public boolean hasClock = true;
	public short extraParam = 0;
	public byte speed = 0;
	/**
	 * When time began to be charged to the side to move; moves and every clock tick move it
	 * forward.
	 */
	public long turnStart = System.currentTimeMillis();

	// Confirm dialog state read by its listeners.
	public AlertDialog dialog = null;
	/**
	 * Kept from showConfirm so the dialog's listeners know which request and side they answer.
	 */
	public byte opCode = 0;
	public byte param = 0;
	public short value = 0;
	public byte side = 0;

	// Record (replay) and its header flags.
	public GameRecord record = null;
	/**
	 * firstFlag is the result saved in a record: 1 or 2 is winning side + 1, 3 a draw. setRecord
	 * copies secondFlag and thirdFlag, so they must be set before it runs.
	 */
	public byte firstFlag = 0, secondFlag = 0, thirdFlag = 0, mode = 0;
	/**
	 * How many record moves the replay board shows.
	 */
	public int replayIndex = 0;

	/**
	 * Guarded by its own lock, not by the table's.
	 */
	public ArrayList observerNames = new ArrayList();
	public GridTable boardView = null;
	public boolean pendingRedraw = false;
	public int stage = 0;
	/**
	 * The table chat, laid out by draw between the player rows and dividerY.
	 */
	public ChatInputEditor chatLayer = new ChatInputEditor(0, this, 0);
	public boolean showChat = true;

	// Board style, chosen in the board designer (ChessController).
	public BitmapHolder skin = new BitmapHolder();
	/**
	 * Null when no board picture could be loaded; draw then fills the grid with a plain colour.
	 */
	public FrameCursor boardImage = null;
	/**
	 * An asset path beginning "images/" or a file path (see loadBoard); saveStats stores it.
	 */
	public String boardName = "images/bbg5.jpg";
	public ArgbColor lineColor = new ArgbColor(-16777216, false);
	public ArgbColor imageColor = new ArgbColor(-16777216, false);
	/**
	 * The board picture as a piece in the pieces pool, created once in draw when the picture is
	 * valid.
	 */
	public Piece backgroundNames = null;
	public boolean autoSaveRecord = false;
	public ChessController designer = null;
	public GamePanel activeView = null;

	// Animated board: the pool FlushTask advances.
	public ViewPool pieces = null;
	/**
	 * Set to 1 by draw when the board piece is active, which makes draw schedule a flush.
	 */
	public int remaining = 0;
	/**
	 * One-shot timer for FlushTask; scheduleFlush makes a new one only while this is null.
	 */
	public Timer timer = null;
	public FlushTask task = null;
	/**
	 * Set by reset2: it ends the clock thread's loop and stops further flush scheduling.
	 */
	public boolean disposed = false;

	/**
	 * The table's area as given by setBounds4; the designer and player view are laid out inside
	 * it.
	 */
	public Frame boardRect = new Frame();
	/**
	 * The 15 x 15 grid computed by each draw; setScroll maps taps through it, so taps before the
	 * first draw (width 0) place nothing.
	 */
	public Frame gridRect = new Frame();
	/**
	 * Cell size in pixels, at least 8, recomputed on every draw.
	 */
	public int cell = 20;
	/**
	 * Open while pendingTap is true; touches go to it first.
	 */
	public ScrollList menu = new ScrollList(0);
	/**
	 * Set when a tap outside closes the menu, so the release of that tap does nothing else.
	 */
	public boolean menuJustClosed = false;
	public MoveType menuItem = new MoveType("菜单", 1);
	public MoveType exitItem = new MoveType("离开", 2);
	/**
	 * Started once per live table by init.
	 */
	public Thread clock = null;

	public GameSession2(short tableId, boolean replay) {
		// Both ids start as the table id given by the room.
		this.tableId = this.gameNo = tableId;
		this.replay = replay;
		// A replay tab is closed, not left, so its bottom item reads differently.
		if (replay)
			exitItem = new MoveType("关闭", 2);
		setTopItem(menuItem);
		setBottomItem(exitItem);
		menu.anchor = -1;
		menu.listener = this;
		menu.pendingTap = false;
		try {
			// Same preference file and keys that saveStats writes; any failure keeps the defaults
			// and is only printed.
			SharedPreferences prefs = TT365.instance.getSharedPreferences("WZQB_Set", 0);
			autoSaveRecord = prefs.getBoolean("WZQB_Set_AutoSave", false);
			boardName = prefs.getString("WZQB_Set_Board", boardName);
			lineColor = new ArgbColor(prefs.getInt("WZQB_Set_LineColor", -16777216), false);
			BitmapHolder.loadFromAssets(skin, TT365.instance.getAssets(), "wzq/iimages/qz1.png", 1);
			boardImage = loadBoard(boardName);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static FrameCursor loadBoard(String name) {
		// Names under "images/" are assets; an asset without a bitmap gives null, which draw
		// treats as no picture. Other names are read as files.
		if (name.startsWith("images/")) {
			BitmapHolder b = new BitmapHolder();
			BitmapHolder.loadFromAssets(b, TT365.instance.getAssets(), name, 1);
			return b.bitmap == null ? null : new FrameCursor(b);
		}
		return FrameCursor.load(new File(name));
	}

	/** Seats the record's players (replay) or starts the clock thread (live table). */
	public final void init() {
		// Runs after the players, and for a replay after setRecord; players read from a record
		// take the place of the seat packet's.
		seatOffset = mySeat;
		for (int i = 0; i < 2; i++) {
			if (books[i] != null)
				seats[i] = books[i];
			avatars[i] = seats[i].image;
		}
		if (replay) {
			// A replay starts on the empty board; a live table starts at most one clock thread,
			// guarded by clock == null.
			replayTo(0);
		} else if (clock == null) {
			clock = new Thread(this);
			clock.start();
		}
	}

	/** A loaded record: its time settings and first mover; the board starts empty. */
	public final void setRecord(GameRecord rec) {
		// The record's own time settings replace the table's; the board stays as it is until
		// replayTo rebuilds it.
		record = rec;
		mySeat = secondFlag;
		blackSide = thirdFlag;
		turn = blackSide;
		for (int i = 0; i < 2; i++) {
			initialMinutes[i] = (short) rec.firstValues[i];
			extraSeconds[i] = (short) rec.secondValues[i];
		}
		replayIndex = 0;
	}

	public final void setReady(boolean b) {
		started = b;
	}

	// ---- time settings ----

	/** Time settings time1, moves1, time2, moves2 and the extra parameter. */
	public final void updateSeats(short[] st) {
		// Fewer than four values change nothing; a fifth value, when present, becomes extraParam.
		if (st == null || st.length < 4)
			return;
		synchronized (this) {
			initialMinutes[0] = st[0];
			extraSeconds[0] = st[1];
			initialMinutes[1] = st[2];
			extraSeconds[1] = st[3];
			for (int i = 0; i < 2; i++) {
				// Example st = {15, 20, 2, 5}: initialMillis becomes {900000, 120000} and
				// extraLeft {20, 5}. Running clocks are not touched; resetRound applies the new
				// values at the next game.
				initialMillis[i] = initialMinutes[i] * 60 * 1000;
				extraLeft[i] = extraSeconds[i];
			}
			if (st.length > 4)
				extraParam = st[4];
		}
	}

	public final void applyParams(short[] st) {
		updateSeats(st);
	}

	/** Both clocks start the first period. */
	public final void resetRound() {
		synchronized (this) {
			for (int i = 0; i < 2; i++) {
				// Both sides restart in period 1 with no time used and no moves counted.
				seatClock[i] = timeLimits[i] = initialMillis[0];
				timeUsed[i] = 0;
				moveCounts[i] = 0;
				secondPeriod[i] = false;
			}
			timeLimited = hasClock;
		}
	}

	/** A game begins: empty board, black to move, undo/draw/resign allowed for players. */
	public final void setTurnActive(boolean announce) {
		synchronized (this) {
			// Fresh arrays, so a drawing or saving thread holding the old ones is not disturbed.
			stones = new byte[SIZE][SIZE];
			moves = new ArrayList();
			lastX = lastY = -1;
			turn = blackSide;
			started = true;
			waiting = false;
			handled = true;
			ready[0] = ready[1] = false;
			// Undo, draw offer and resign become available to players only; a watcher gets all
			// three false.
			for (int i = 0; i < agreed.length; i++)
				agreed[i] = playing;
			turnStart = System.currentTimeMillis();
			statusText = "";
		}
		// Dismisses any progress dialog, such as the wait posted by markMatched.
		clearPending();
		if (seatPanel)
			TT365.recordEvent(R.raw.cch_begin);
		if (announce)
			TT365.isCurrentMark((LayoutPanel) this);
	}

	/** Seat index is ready, with side moving first; when both are, a new game begins. */
	public final void setSeatFlag(int index, byte first) {
		// Seat indexes outside 0..1 are ignored; the last call's first decides blackSide.
		if (index < 0 || index > 1)
			return;
		boolean both;
		synchronized (this) {
			ready[index] = true;
			blackSide = first;
			both = ready[0] && ready[1];
		}
		// A game starts only when both seats are ready and none is running, so a repeated ready
		// never restarts a game.
		if (both && !started) {
			resetRound();
			setTurnActive(true);
		}
	}

	/** The server matched the table: tell it this seat is ready (type 25). */
	public final void markMatched(boolean notice) {
		// Watchers send nothing; the packet is table id, user id and seat (5 bytes).
		if (!playing)
			return;
		if (notice)
			TT365.mainView.postEventWithLevel("请稍等", "等待对手开始", TT365View.waitType);
		byte[] p = new byte[5];
		System.arraycopy(ByteCodec.encodeShort(tableId), 0, p, 0, 2);
		System.arraycopy(ByteCodec.encodeShort(link.myUserId), 0, p, 2, 2);
		p[4] = mySeat;
		link.sendCommand((byte) 25, p);
	}

	public final void setWaiting(boolean b) {
		waiting = b;
		TT365.isCurrentMark((LayoutPanel) this);
	}

	public final void clearPending() {
		TT365View.dismissProgressDialog();
	}

	// ---- moves ----

	public final void handleMove(byte type, byte[] data, boolean live) {
		// live marks moves played now; catch-up and replayed moves pass false and make no sound.
		Packet p = new Packet(type, data);
		p.enabled = live;
		queueOp(p);
	}

	/** Moves (78, 80) and the game start (26: table id, then the side that moves first). */
	public final void queueOp(Packet p) {
		// Type 26 starts a game: payload[2] is the side that moves first, at the 2-byte table id's
		// end.
		if (p.type == 26) {
			blackSide = p.payload[2];
			resetRound();
			setTurnActive(true);
			return;
		}
		applyMove(p.type, p.payload, p.enabled);
	}

	/**
	 * Move layout after the 2-byte table id (plus a result byte for 79/80): side, x, y, the
	 * mover's period limit and time used (ints) and moves made in the period (short).
	 */
	private void applyMove(byte type, byte[] data, boolean live) {
		// Example: a type 78 payload is 15 bytes: table id 0-1, side 2, x 3, y 4, period limit
		// 5-8, time used 9-12, moves made 13-14; 79 and 80 add a result byte at 2, moving all of
		// these on by one.
		int off = (type == 79 || type == 80) ? 3 : 2;
		int s = data[off], x = data[off + 1], y = data[off + 2];
		// A side outside 0..1, a square off the board or, below, an occupied square drops the
		// move, so a repeated move is not applied twice.
		if (s < 0 || s > 1 || x < 0 || y < 0 || x >= SIZE || y >= SIZE)
			return;
		synchronized (this) {
			if (stones[x][y] != 0)
				return;
			stones[x][y] = (byte) (s == blackSide ? 1 : 2);
			MoveRecord m = new MoveRecord();
			m.kind = type;
			m.payload = data;
			moves.add(m);
			lastX = x;
			lastY = y;
			// The mover's clock comes from the packet as it stands, so both ends agree after each
			// move.
			timeLimits[s] = ByteCodec.decodeInt(data, off + 3);
			timeUsed[s] = ByteCodec.decodeInt(data, off + 7);
			moveCounts[s] = ByteCodec.decodeShort(data, off + 11);
			turn = (byte) (1 - s);
			turnStart = System.currentTimeMillis();
		}
		if (live && seatPanel)
			TT365.recordEvent(R.raw.cch_luozi);
		// Type 80 is a winning move from the server: data[2] is the result (winning side + 1) that
		// ends the game; a replay shows it without ending anything.
		if (type == 80 && !replay)
			addChat(data[2], "");
		TT365.isCurrentMark((LayoutPanel) this);
	}

	/** Five or more of the stone at (x, y) in a row through it. */
	private boolean fiveInRow(int x, int y) {
		// Counts the stone plus its runs of equal stones both ways along four lines. Example:
		// stones at (3,7)..(6,7) and a new one at (7,7): the horizontal run gives 1 + 4 + 0 = 5,
		// so true; six or more also wins.
		int[][] dirs = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };
		byte c = stones[x][y];
		for (int d = 0; d < 4; d++) {
			int n = 1;
			for (int k = -1; k <= 1; k += 2)
				for (int i = x + k * dirs[d][0], j = y + k * dirs[d][1]; i >= 0 && j >= 0 && i < SIZE && j < SIZE
						&& stones[i][j] == c; i += k * dirs[d][0], j += k * dirs[d][1])
					n++;
			if (n >= 5)
				return true;
		}
		return false;
	}

	/** The user places a stone at (x, y); a winning stone ends the game and is sent as 79. */
	private void placeStone(int x, int y) {
		byte[] data;
		boolean win;
		synchronized (this) {
			// A stone goes down only during a game, for a player, on the user's turn and on an
			// empty square.
			if (!started || !playing || turn != mySeat || stones[x][y] != 0)
				return;
			int s = mySeat;
			long now = System.currentTimeMillis();
			// Each move costs at least 100 ms, even when the clock thread has just charged the
			// rest.
			timeUsed[s] += (int) Math.max(100L, now - turnStart);
			moveCounts[s]++;
			// In period 2 the clock restarts every extraLeft[1] moves: with 10, the tenth move
			// sets time used and move count back to 0.
			if (secondPeriod[s] && moveCounts[s] >= extraLeft[1]) {
				timeUsed[s] = 0;
				moveCounts[s] = 0;
			}
			stones[x][y] = (byte) (s == blackSide ? 1 : 2);
			win = fiveInRow(x, y);
			// The test stone is removed again so applyMove finds the square empty and places it
			// itself.
			stones[x][y] = 0;
			int off = win ? 3 : 2;
			data = new byte[13 + off];
			System.arraycopy(ByteCodec.encodeShort(tableId), 0, data, 0, 2);
			if (win)
				data[2] = (byte) (s + 1);
			data[off] = (byte) s;
			data[off + 1] = (byte) x;
			data[off + 2] = (byte) y;
			System.arraycopy(ByteCodec.encodeInt(timeLimits[s]), 0, data, off + 3, 4);
			System.arraycopy(ByteCodec.encodeInt(timeUsed[s]), 0, data, off + 7, 4);
			System.arraycopy(ByteCodec.encodeShort((short) moveCounts[s]), 0, data, off + 11, 2);
		}
		// Applied here first, then sent; the winning case ends the game with the user's side + 1.
		applyMove(win ? (byte) 79 : (byte) 77, data, true);
		link.sendCommand(win ? (byte) 79 : (byte) 77, data);
		if (win)
			addChat(mySeat + 1, "");
	}

	/** Takes back the moves from index count on (an agreed undo). */
	public final void applyResult(short count) {
		synchronized (this) {
			if (!started)
				return;
			// Removes every move from index count on. Example: 7 moves and count 4 remove indexes
			// 6, 5 and 4, leaving 4 moves; a count at or beyond the size removes nothing.
			for (int i = moves.size() - 1; i >= count && i >= 0; i--) {
				MoveRecord m = (MoveRecord) moves.remove(i);
				int off = (m.kind == 79 || m.kind == 80) ? 3 : 2;
				stones[m.payload[off + 1]][m.payload[off + 2]] = 0;
			}
			lastX = lastY = -1;
			turn = blackSide;
			// Side, x and y are read at bytes 2, 3 and 4 of the last remaining move; the side
			// after it moves next, and with no moves left black moves.
			if (moves.size() > 0) {
				MoveRecord m = (MoveRecord) moves.get(moves.size() - 1);
				lastX = m.payload[3];
				lastY = m.payload[4];
				turn = (byte) (1 - m.payload[2]);
			}
			turnStart = System.currentTimeMillis();
		}
		TT365.isCurrentMark((LayoutPanel) this);
	}

	public final void applyValue(short count) {
		// Same as applyResult.
		applyResult(count);
	}

	// ---- requests from the menu (confirmed through showConfirm) ----

	/** Undo request (72): back to the user's last move, so it is the user's turn again. */
	public final void requestUndo() {
		short seq;
		synchronized (this) {
			// One undo per game: agreed[0] is set only by setTurnActive and cleared below.
			if (!started || !agreed[0])
				return;
			// Back to the user's last stone; black's stones have even indexes.
			seq = (short) (moves.size() - 1);
			// Example: the user plays black and 6 moves exist: seq starts at 5, odd, so it becomes
			// 4; the undo removes indexes 4 and 5 and black moves again. Playing white, seq stays
			// 5 and only white's last stone goes.
			while (seq >= 0 && seq % 2 != (mySeat == blackSide ? 0 : 1))
				seq--;
			// No stone of the user's on the board: nothing is sent.
			if (seq < 0)
				return;
			agreed[0] = false;
		}
		byte[] p = new byte[5];
		System.arraycopy(ByteCodec.encodeShort(tableId), 0, p, 0, 2);
		p[2] = mySeat;
		System.arraycopy(ByteCodec.encodeShort(seq), 0, p, 3, 2);
		// Packet: table id, side, first index to take back; the answer comes back through
		// showConfirm or applyResult.
		link.sendCommand((byte) 72, p);
		TT365.mainView.postEventWithLevel("请稍等", "征求对手同意...", 3);
	}

	/** Draw offer (45). */
	public final void requestDraw() {
		if (!started || !agreed[1])
			return;
		// One draw offer per game.
		agreed[1] = false;
		byte[] p = new byte[3];
		System.arraycopy(ByteCodec.encodeShort(tableId), 0, p, 0, 2);
		p[2] = mySeat;
		link.sendCommand((byte) 45, p);
		TT365.mainView.postEventWithLevel("请稍等", "征求对手同意...", 3);
	}

	/** Resign (43): the other side wins. */
	public final void resign() {
		if (!started || !agreed[2])
			return;
		byte[] p = new byte[3];
		System.arraycopy(ByteCodec.encodeShort(tableId), 0, p, 0, 2);
		p[2] = mySeat;
		link.sendCommand((byte) 43, p);
		// 2 - mySeat is the other side's result: seat 0 gives 2 (side 1 wins), seat 1 gives 1
		// (side 0 wins).
		addChat(2 - mySeat, "");
	}

	/**
	 * Ends the game: result 0 is a draw, otherwise side result - 1 wins (2 points, a draw 1 each).
	 * The record is saved, or the user asked to save it.
	 */
	public final void addChat(int result, String text) {
		synchronized (this) {
			// Only a running game ends, so a second result (e.g. the server's after a local win)
			// is ignored.
			if (!started)
				return;
			started = false;
			for (int i = 0; i < agreed.length; i++)
				agreed[i] = false;
			// Example: result 2 adds 2 to scores[1] and saves firstFlag 2; result 0 adds 1 to each
			// and saves 3. Other values change no score.
			if (result == 0) {
				scores[0]++;
				scores[1]++;
			} else if (result == 1 || result == 2) {
				scores[result - 1] += 2;
			}
			firstFlag = (byte) (result == 0 ? 3 : result);
		}
		String msg = text + "本局结果：" + (result == 0 ? "和棋！" : ReceiveThread.colorName(result - 1 == blackSide ? 1 : 0) + "胜！");
		statusText = msg;
		// Only players save. Without auto-save, an "AG2:Save" line for this table goes to sendDBF;
		// GameSession.onTextReceived answers such a line with showSaveDialog.
		if (playing) {
			if (autoSaveRecord)
				saveRecord();
			else
				TT365View.sendDBF(link.serverAddress + ":" + tableId + ":AG2:Save");
		}
		TT365.mainView.showDialog(msg, 0, null);
		if (seatPanel)
			TT365.recordStat(R.raw.cch_gameover, 1000L, 0L);
		TT365.isCurrentMark((LayoutPanel) this);
	}

	/** The player of seat pos left: the table closes. */
	public final void endSeat(int pos) {
		// The name is read before the table is closed; an unknown seat or empty name reads as 玩家.
		String name = pos >= 0 && pos < 2 ? seats[pos].title : null;
		link.createPanel(tableId, false);
		try {
			// The table is dropped from the user's own info; a failure here is only printed and
			// the message still shows.
			Book me = link.findInfoById(link.myUserId);
			Book.removePage(me, tableId);
			Book.removeMark(me, tableId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		TT365.mainView.showDialog((name == null || name.equals("") ? "玩家" : name) + "退出，游戏结束！", 0, null);
		if (started && seatPanel)
			TT365.recordEvent(R.raw.tableover);
	}

	// ---- observers ----

	public final boolean hasObserver(String id) {
		synchronized (observerNames) {
			return observerNames.contains(id);
		}
	}

	public final void addObserver(String id) {
		synchronized (observerNames) {
			if (!observerNames.contains(id))
				observerNames.add(id);
		}
	}

	public final void removeObserver(String id) {
		synchronized (observerNames) {
			observerNames.remove(id);
		}
	}

	// ---- dialogs ----

	/**
	 * type 73 undo, 46 draw and 44 resign are the user's own requests; 72 and 45 are the
	 * opponent's (side, count) waiting for an answer.
	 */
	public final void showConfirm(byte type, byte s, short count) {
		// Kept for the dialog listeners, which act on the request when the user agrees or
		// declines.
		opCode = type;
		param = s;
		value = count;
		String text = "";
		if (type == 73)
			text = "您确定要悔棋吗？";
		else if (type == 46)
			text = "您确定要提和吗？";
		else if (type == 44)
			text = "您确定要认负吗？";
		else if (type == 45)
			text = "[" + ReceiveThread.colorName(s == blackSide ? 1 : 0) + "]提和，您同意吗？";
		else if (type == 72)
			text = "[" + ReceiveThread.colorName(s == blackSide ? 1 : 0) + "]要悔棋，您同意吗？";
		// Built with an Android AlertDialog, so it must be called on the UI thread, as onItemClick
		// does.
		dialog = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(text)
				.setPositiveButton("同意", new ActionDispatchListener(this))
				.setNegativeButton("放弃", new ResendClickListener(this)).create();
		// Neither outside taps nor back dismiss it: the request must be answered by a button (back
		// goes to its key listener).
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new ExitKeyListener(this));
		dialog.show();
	}

	public final void showSaveDialog(String action) {
		// action is handed to the save listener; like showConfirm it cannot be dismissed without a
		// button.
		AlertDialog d = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage("保存本局棋谱吗？")
				.setPositiveButton("保存", new SaveConfirmListener(this, action))
				.setNegativeButton("放弃", new DismissListener(this)).create();
		d.setCanceledOnTouchOutside(false);
		d.setCancelable(false);
		d.setOnKeyListener(new SaveDialogBackKeyListener(this));
		d.show();
	}

	/** Mode 0 sets the time, 1 answers the opponent's setting. */
	public final void showTimeDialog(int mode) {
		// Closes any waiting progress dialog before asking.
		TT365View.dismissProgressDialog();
		View v = LayoutInflater.from(TT365.instance).inflate(R.layout.cch_st, null);
		AlertDialog.Builder b = new AlertDialog.Builder(TT365.instance).setView(v);
		if (mode == 1) {
			// Mode 1 answers the opponent; side records the user's seat for the listeners.
			side = mySeat;
			b.setTitle("对方请求设置时间！").setPositiveButton("同意", new AgreeClickListener(this))
					.setNegativeButton("放弃", new TimeSetClickListener(this));
		} else {
			b.setTitle("请设置时间！").setPositiveButton("确定", new ParamSubmitListener(this, v));
		}
		dialog = b.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new TimeDialogBackKeyListener(this));
		// The fields start with the current settings; a layout without them is only printed.
		try {
			((EditText) v.findViewById(R.id.time1_tx)).setText("" + initialMinutes[0]);
			((EditText) v.findViewById(R.id.moveN1_tx)).setText("" + extraSeconds[0]);
			((EditText) v.findViewById(R.id.time2_tx)).setText("" + initialMinutes[1]);
			((EditText) v.findViewById(R.id.moveN2_tx)).setText("" + extraSeconds[1]);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		dialog.show();
	}

	public final void setTimeMode() {
		showTimeDialog(0);
	}

	// ---- record ----

	/** Writes the game to <dataDir>/wzq/qipus/<time>.qp in the layout GameLoader reads. */
	public final void saveRecord() {
		RandomAccessFile raf = null;
		// Record name is the current time in ms; the file lands in wzq/qipus under the data
		// directory.
		try {
			File dir = new File(new File(TT365.dataDir, "wzq"), "qipus");
			dir.mkdirs();
			File f = new File(dir, System.currentTimeMillis() + ".qp");
			// GameRecord rejects an empty first name.
			byte[] n1 = (seats[0].title.equals("") ? "-" : seats[0].title).getBytes("UTF-8");
			byte[] n2 = seats[1].title.getBytes("UTF-8");
			byte[] title = TT365.formatTime(System.currentTimeMillis(), false).getBytes("UTF-8");
			ArrayList list;
			// The move list is copied under the table lock so a move arriving meanwhile cannot
			// change it during the write.
			synchronized (this) {
				list = new ArrayList(moves);
			}
			// Moves block: a 2-byte count, then per move 1 kind byte, a 2-byte length and the
			// payload. Example: two 15-byte moves give 2 + 18 + 18 = 38.
			int body = 2;
			for (int i = 0; i < list.size(); i++)
				body += 3 + ((MoveRecord) list.get(i)).payload.length;
			// 19 = the 3 flag bytes plus four 4-byte lengths; 8 per player timestamp; 16 for the
			// four time ints.
			byte[] b = new byte[19 + n1.length + 8 + n2.length + 8 + title.length + 16 + body];
			b[0] = firstFlag;
			b[1] = mySeat;
			b[2] = blackSide;
			int p = 3;
			int[] ints = { n1.length, n2.length, title.length, body };
			for (int i = 0; i < 4; i++, p += 4)
				System.arraycopy(ByteCodec.encodeInt(ints[i]), 0, b, p, 4);
			p = put(b, p, n1);
			p = put(b, p, ByteCodec.encodeLong(seats[0].timestamp));
			p = put(b, p, n2);
			p = put(b, p, ByteCodec.encodeLong(seats[1].timestamp));
			p = put(b, p, title);
			for (int i = 0; i < 2; i++) {
				p = put(b, p, ByteCodec.encodeInt(initialMinutes[i]));
				p = put(b, p, ByteCodec.encodeInt(extraSeconds[i]));
			}
			p = put(b, p, ByteCodec.encodeShort((short) list.size()));
			for (int i = 0; i < list.size(); i++) {
				MoveRecord m = (MoveRecord) list.get(i);
				b[p++] = m.kind;
				p = put(b, p, ByteCodec.encodeShort((short) m.payload.length));
				p = put(b, p, m.payload);
			}
			raf = new RandomAccessFile(f, "rw");
			raf.write(b);
			TT365.mainView.showDialog("本局棋谱成功保存于[" + f.getName() + "]，请在大厅里点棋谱菜单打开。", 0, null);
		} catch (Throwable e) {
			e.printStackTrace();
			TT365.mainView.showDialog("保存失败！", 0, null);
		}
		// Reached on success and failure; raf is still null when the failure came before the file
		// was opened.
		FileUtil.syncAndClose(raf);
	}

	private static int put(byte[] dst, int p, byte[] src) {
		// Returns the position just after the copied bytes, so writes chain.
		System.arraycopy(src, 0, dst, p, src.length);
		return p + src.length;
	}

	/** Replay: shows the first n moves of the record. */
	private void replayTo(int n) {
		// A missing record replays as zero moves.
		MoveRecord[] all = record == null || record.moves == null ? new MoveRecord[0] : record.moves;
		// n is clamped to 0..moves, so "previous" at the start stays at 0 and Integer.MAX_VALUE
		// goes to the end.
		n = Math.max(0, Math.min(n, all.length));
		synchronized (this) {
			stones = new byte[SIZE][SIZE];
			moves = new ArrayList();
			lastX = lastY = -1;
		}
		// Every step rebuilds from an empty board by reapplying the first n moves silently; a
		// winning 80 ends nothing in a replay.
		for (int i = 0; i < n; i++)
			applyMove(all[i].kind, all[i].payload, false);
		replayIndex = n;
		statusText = "第" + n + "/" + all.length + "步";
		TT365.isCurrentMark((LayoutPanel) this);
	}

	// ---- board designer ----

	public final void dispatchColor(ArgbColor color) {
		lineColor = color;
	}

	/** A piece set from the designer: its image holds the black and the white stone side by side. */
	public final void showImage(ImageInfo image, boolean keep) {
		if (image == null || image.frames == null)
			return;
		// The first frame of the designer's image becomes the stone image; none keeps the old one.
		BitmapHolder b = new FrameCursor(image.frames).currentFrame();
		if (b != null)
			skin = b;
	}

	/** A board picture from the designer, with its line colour. */
	public final void showImage(ImageInfo image, ArgbColor color) {
		if (image == null || image.frames == null)
			return;
		// Files keep their absolute path so loadBoard reads them as files; other images keep their
		// asset name.
		boardName = image.file != null ? image.file.getAbsolutePath() : image.fileName;
		boardImage = loadBoard(boardName); // its own bitmap, as a new table loads it: the designer's previews are recycled when it closes
		lineColor = color;
	}

	/** Keeps the designer's choices (auto-save, board, line colour). */
	public final void saveStats(boolean autoSave) {
		autoSaveRecord = autoSave;
		try {
			// Same keys the constructor reads, so a new table opens with these choices.
			SharedPreferences.Editor ed = TT365.instance.getSharedPreferences("WZQB_Set", 0).edit();
			ed.putBoolean("WZQB_Set_AutoSave", autoSave);
			if (boardName != null)
				ed.putString("WZQB_Set_Board", boardName);
			ed.putInt("WZQB_Set_LineColor", lineColor.getArgb());
			ed.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Opens (true) or closes the board designer over the table. */
	public final void setSpeakerphone(boolean open) {
		if (open) {
			designer = new ChessController(this);
			// The designer covers boardRect down to dividerY, split 2/5, 2/5 and the rest. Example
			// h = 500: 200, 200 and 100 pixels.
			int h = dividerY - boardRect.top;
			designer.bounds.set(new Frame(boardRect.left, boardRect.top, boardRect.width, h));
			designer.savedBounds.set(designer.bounds);
			designer.pieceSelector.setBounds(boardRect.left, boardRect.top, boardRect.width, h * 2 / 5);
			designer.sideBar.setBounds(boardRect.left, boardRect.top + h * 2 / 5, boardRect.width, h * 2 / 5);
			designer.toolPanel.setBounds(boardRect.left, boardRect.top + h * 4 / 5, boardRect.width, h - h * 4 / 5);
		} else {
			// Closing only drops the designer; the choices it applied stay on the table.
			designer = null;
		}
		TT365.isCurrentMark((LayoutPanel) this);
	}

	// ---- menu ----

	private String[] menuItems() {
		// A replay gets step controls, a watcher only information and board style, a player before
		// the game start and time setting.
		if (replay)
			return new String[] { "上一步", "下一步", "开头", "结尾", "棋盘棋子" };
		if (!playing)
			return new String[] { "玩家信息", "棋盘棋子" };
		if (!started)
			return new String[] { "开始", "设置时间", "玩家信息", "棋盘棋子" };
		java.util.List<String> items = new java.util.ArrayList<String>(java.util.Arrays.asList("悔棋", "和棋", "认输", "玩家信息", "棋盘棋子"));
		// Each request is offered only while it can go out: requestUndo needs agreed[0] and a stone of the user's, requestDraw agreed[1].
		if (!agreed[0] || moves.size() < (mySeat == blackSide ? 1 : 2))
			items.remove("悔棋");
		if (!agreed[1])
			items.remove("和棋");
		return items.toArray(new String[0]);
	}

	/**
	 * Menu choices act by their text; the requests open a confirm dialog posted to the UI thread
	 * rather than being sent at once.
	 */
	@Override
	public final void onItemClick(int index, String text, Object sender) {
		// Any choice closes the menu.
		menu.pendingTap = false;
		if (text.equals("上一步"))
			replayTo(replayIndex - 1);
		else if (text.equals("下一步"))
			replayTo(replayIndex + 1);
		else if (text.equals("开头"))
			replayTo(0);
		else if (text.equals("结尾"))
			replayTo(Integer.MAX_VALUE);
		else if (text.equals("开始"))
			markMatched(true);
		else if (text.equals("设置时间"))
			setTimeMode();
		else if (text.equals("悔棋"))
			TT365.instance.runOnUiThread(() -> showConfirm((byte) 73, mySeat, (short) 0)); // a dialog is made on the UI thread
		else if (text.equals("和棋"))
			TT365.instance.runOnUiThread(() -> showConfirm((byte) 46, mySeat, (short) 0));
		else if (text.equals("认输"))
			TT365.instance.runOnUiThread(() -> showConfirm((byte) 44, mySeat, (short) 0));
		else if (text.equals("玩家信息")) {
			// The player view takes over drawing and touches until it is dropped.
			activeView = new GamePanel(this);
			activeView.setBounds4(boardRect.left, boardRect.top, boardRect.width, boardRect.height);
		} else if (text.equals("棋盘棋子"))
			setSpeakerphone(true);
		TT365.isCurrentMark((LayoutPanel) this);
	}

	/** Leaves the table, or closes a replay tab. */
	private void leave() {
		// A live table asks the room to close it; a replay tab removes itself here.
		if (!replay) {
			link.createPanel(tableId, true);
			return;
		}
		// Only removed when it is the selected tab; the selection is then brought back in range
		// and the newly selected panel is hidden.
		ListItem item = TT365View.getSelectedPanel();
		if (item != null && item.panel == this)
			TT365View.removePanel(item);
		TT365View.clampSelectedIndex();
		reset2();
		ListItem current = TT365View.getSelectedPanel();
		if (current != null && current.panel != null)
			current.panel.setVisible(false);
	}

	// ---- clock ----

	/** Charges the running clock; the side to move that is out of time loses (74). */
	@Override
	public final void run() {
		// Last seconds value beeped for, so each second beeps at most once.
		int beeped = -1;
		while (!disposed) {
			try {
				Thread.sleep(333);
			} catch (Throwable e) {
			}
			boolean out = false, redraw = false;
			int left = 0;
			synchronized (this) {
				// continue leaves the synchronized block, so the lock is not held while sleeping.
				if (!started || !hasClock)
					continue;
				long now = System.currentTimeMillis();
				int s = turn;
				// Time since the last tick or move goes to the side to move; a backward clock
				// change adds nothing.
				timeUsed[s] += (int) Math.max(0L, now - turnStart);
				turnStart = now;
				if (timeUsed[s] > timeLimits[s]) {
					// Running out in period 1 after enough moves starts period 2 with a fresh
					// limit. Example: limit 600000 ms, 10 moves made, extraLeft[0] = 10: the side
					// gets 60000 ms more.
					if (!secondPeriod[s] && moveCounts[s] >= extraLeft[0]) {
						secondPeriod[s] = true;
						seatClock[s] = timeLimits[s] = initialMillis[1];
						timeUsed[s] = 0;
						moveCounts[s] = 0;
					} else if (s == mySeat && playing) {
						out = true;
					}
				}
				// Whole seconds left, 0 or negative when out of time.
				left = (timeLimits[s] - timeUsed[s]) / 1000;
				redraw = true;
			}
			if (out) {
				byte[] p = new byte[3];
				System.arraycopy(ByteCodec.encodeShort(tableId), 0, p, 0, 2);
				p[2] = mySeat;
				link.sendCommand((byte) 74, p);
				// Sends 74 with the user's side, then ends the game as the other side's win.
				addChat(2 - mySeat, "[" + ReceiveThread.colorName(mySeat == blackSide ? 1 : 0) + "]超时被判负！");
			}
			// Beeps at 7, 5, 3 and 1 seconds left on the user's own turn, when sound is on.
			if (turn == mySeat && playing && left > 0 && left < 8 && left % 2 == 1 && left != beeped && seatPanel) {
				beeped = left;
				TT365.recordEvent(R.raw.di);
			}
			// Repaints only while this table is the one shown.
			if (redraw && isReady())
				TT365.isCurrentMark((LayoutPanel) this);
		}
	}

	// ---- animated board (FlushTask) ----

	public final boolean canRun() {
		// Animation runs only on the shown table with no designer or player view over it.
		return isReady() && designer == null && activeView == null;
	}

	public final boolean isBusy() {
		// A confirm dialog showing or the menu open.
		return dialog != null && dialog.isShowing() || menu.pendingTap;
	}

	public final void redraw() {
		TT365.isCurrentMark((LayoutPanel) this);
	}

	private void scheduleFlush() {
		// No new timer after reset2 or while one is pending.
		if (disposed || timer != null)
			return;
		timer = new Timer();
		task = new FlushTask(this);
		timer.schedule(task, 100);
	}

	// ---- drawing ----

	@Override
	public final void draw(Canvas c) {
		try {
			// The player view, when open, is all that is drawn.
			if (activeView != null) {
				activeView.draw(c);
				return;
			}
			Paint p = sizePaint;
			p.setStyle(Paint.Style.FILL);
			p.setARGB(255, 235, 220, 180);
			c.drawRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width, boardRect.top + boardRect.height, p);
			// With the designer open its three panels replace the board.
			if (designer != null) {
				designer.pieceSelector.draw(c);
				designer.sideBar.drawPanel(c);
				designer.toolPanel.draw(c);
				super.draw(c);
				return;
			}
			int info = lineHeight * 2 + 8;
			// Two lines for the players plus 8 pixels, and three more lines, are kept below the
			// grid. Example: width 480, 700 pixels to the divider, lineHeight 20: size = min(476,
			// 592) = 476, cell 31, grid 465 wide, 7 pixels from the left.
			int size = Math.min(boardRect.width - 4, dividerY - boardRect.top - info - lineHeight * 3);
			cell = Math.max(8, size / SIZE);
			int bx = boardRect.left + (boardRect.width - cell * SIZE) / 2, by = boardRect.top + 2;
			gridRect.set(new Frame(bx, by, cell * SIZE, cell * SIZE));
			remaining = 0;
			BitmapHolder bg = FrameCursor.isEmpty(boardImage) ? null : boardImage.currentFrame();
			// The board picture is drawn over the grid and, when valid, registered once as an
			// animated piece that asks for flushes.
			if (bg != null && bg.drawable != null) {
				bg.drawable.setBounds(bx, by, bx + cell * SIZE, by + cell * SIZE);
				bg.drawable.draw(c);
				if (FrameCursor.isValid(boardImage) && backgroundNames == null) {
					if (pieces == null)
						pieces = new ViewPool();
					backgroundNames = new Piece(0);
					ViewPool.add(pieces, backgroundNames);
				}
				if (backgroundNames != null && FrameCursor.isValid(boardImage)) {
					backgroundNames.cursor = boardImage;
					backgroundNames.clip = gridRect;
					backgroundNames.setBounds(bx, by, cell * SIZE, cell * SIZE);
					backgroundNames.active = true;
					remaining = 1;
				}
			} else {
				p.setARGB(255, 220, 179, 92);
				c.drawRect(bx, by, bx + cell * SIZE, by + cell * SIZE, p);
			}
			p.setColor(lineColor.getArgb());
			// Lines run through the cell centres, so stones drawn at cell corners sit on the
			// crossings.
			int h = cell / 2;
			for (int i = 0; i < SIZE; i++) {
				c.drawLine(bx + h, by + h + i * cell, bx + h + (SIZE - 1) * cell, by + h + i * cell, p);
				c.drawLine(bx + h + i * cell, by + h, bx + h + i * cell, by + h + (SIZE - 1) * cell, p);
			}
			int[] stars = { 3, 7, 11 };
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					if (i == 1 == (j == 1))
						c.drawCircle(bx + h + stars[i] * cell, by + h + stars[j] * cell, Math.max(2, cell / 8), p);
			// Read under the lock so a move arriving meanwhile does not show half applied.
			synchronized (this) {
				for (int x = 0; x < SIZE; x++)
					for (int y = 0; y < SIZE; y++)
						if (stones[x][y] != 0)
							drawStone(c, bx + x * cell, by + y * cell, cell, stones[x][y] == 1);
				if (lastX >= 0) {
					p.setARGB(255, 255, 0, 0);
					c.drawCircle(bx + h + lastX * cell, by + h + lastY * cell, Math.max(2, cell / 6), p);
				}
			}
			// Players (the user's side at the bottom), their clocks and the table state.
			int ty = by + cell * SIZE + 4;
			p.setARGB(255, 0, 0, 0);
			for (int k = 1; k >= 0; k--) {
				// k = 1 first puts the other side above and seatOffset's side below.
				int s = (seatOffset + k) % 2;
				String who = (s == blackSide ? "黑方：" : "白方：") + seats[s].title;
				String t = TimeFormat.formatDuration(timeLimits[s] - timeUsed[s]);
				drawStone(c, boardRect.left + 4, ty, lineHeight, s == blackSide);
				c.drawText((started && turn == s ? "▶" : "") + who + "  " + t + "  比分：" + scores[s],
						boardRect.left + 8 + lineHeight, ty + ascent, p);
				ty += lineHeight + 2;
			}
			String state = statusText;
			// Waiting takes precedence, then the turn during a game, else the saved status line.
			if (waiting)
				state = "等待对方...";
			else if (started)
				state = turn == mySeat && playing ? "轮到你下" : "对方思考中";
			c.drawText(state, boardRect.left + 4, ty + ascent, p);
			ty += lineHeight + 2;
			// The chat gets the height left above the divider and is drawn only when more than one
			// line fits.
			chatLayer.setBounds(boardRect.left, ty, boardRect.width, Math.max(0, dividerY - ty));
			if (dividerY - ty > lineHeight)
				chatLayer.draw(c);
			if (menu.pendingTap)
				menu.draw(c);
			super.draw(c);
			// Flushes are asked for only when this draw activated the board piece.
			if (remaining > 0)
				scheduleFlush();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** The skin holds the black stone (left) and the white one (right), one cell each. */
	private void drawStone(Canvas c, int x, int y, int size, boolean black) {
		if (skin != null && skin.drawable != null) {
			// The double-width image is shifted and clipped to one cell. Example: size 30, white:
			// drawn from x - 30 to x + 30, only the right half shows.
			c.save();
			c.clipRect(x, y, x + size, y + size);
			int off = black ? 0 : size;
			skin.drawable.setBounds(x - off, y, x - off + size * 2, y + size);
			skin.drawable.draw(c);
			c.restore();
			return;
		}
		// Without a stone image a plain circle is drawn and the paint's colour is put back.
		Paint p = sizePaint;
		int color = p.getColor();
		p.setColor(black ? 0xFF000000 : 0xFFFFFFFF);
		c.drawCircle(x + size / 2, y + size / 2, size / 2 - 1, p);
		p.setColor(color);
	}

	// ---- touch ----

	@Override
	public final void setSize(int x, int y) {
		try {
			// Touch down: an open view takes it, then the designer's panels by height, then the
			// menu, then the bottom bar and the chat.
			if (activeView != null) {
				activeView.setSize(x, y);
				return;
			}
			if (designer != null) {
				if (designer.toolPanel.bounds.top <= y)
					designer.toolPanel.onClick(x, y);
				else if (designer.sideBar.bounds.top <= y)
					designer.sideBar.onTouchDown(x, y);
				else
					designer.pieceSelector.onPress(x, y);
				return;
			}
			if (menu.pendingTap) {
				if (menu.contains(x, y))
					menu.onTouchDown(x, y);
				else {
					// A tap outside the open menu only closes it.
					menu.pendingTap = false;
					menuJustClosed = true;
					TT365.mainView.isReady2();
				}
				return;
			}
			if (y >= dividerY) {
				// Press in the bottom bar: area 0 marks the top box (menu), any other hit the
				// bottom box (leave); setScroll acts on the release.
				int pos = hitTest(x, y);
				if (pos == 0)
					topBox.disabled = true;
				else if (pos != -1)
					bottomBox.disabled = true;
				TT365.mainView.isReady2();
			} else if (chatLayer.bounds.top <= y && chatLayer.bounds.height > 0) {
				chatLayer.onTouchDown(x, y);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void setPosition(int x, int y) {
		try {
			// Drags go to the open view, the designer or, above the divider, the chat.
			if (activeView != null)
				activeView.setPosition(x, y);
			else if (designer != null)
				designer.dispatchPress(x, y);
			else if (chatLayer.bounds.top <= y && y < dividerY && chatLayer.bounds.height > 0)
				chatLayer.onTouchMove(x, y);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Touch release: bar buttons, the menu and board taps act here, not on the press.
	 */
	@Override
	public final void setScroll(int x, int y) {
		try {
			if (activeView != null) {
				activeView.setScroll(x, y);
				return;
			}
			if (designer != null) {
				if (designer.toolPanel.touching)
					designer.toolPanel.onRelease(x, y);
				else if (designer.sideBar.touchActive)
					designer.sideBar.onTouchUp2(x, y);
				else
					designer.pieceSelector.sendUp(x, y);
				return;
			}
			if (menuJustClosed) {
				menuJustClosed = false;
				return;
			}
			if (menu.pendingTap) {
				menu.onTouchUp(y);
				return;
			}
			if (topBox.disabled || bottomBox.disabled) {
				int pressed = topBox.disabled ? 0 : 1;
				topBox.disabled = bottomBox.disabled = false;
				// A bar action runs only when released over the box pressed: 1 leaves, 0 opens the
				// menu.
				if (hitTest(x, y) == pressed) {
					if (pressed == 1)
						leave();
					else
						openMenu(x);
				}
				TT365.mainView.isReady2();
				return;
			}
			if (gridRect.width > 0 && x >= gridRect.left && y >= gridRect.top && x < gridRect.left + gridRect.width
					&& y < gridRect.top + gridRect.height) {
				// Example: grid left 7, cell 31, tap at x = 100: (100 - 7) / 31 = 3, column 3.
				placeStone((x - gridRect.left) / cell, (y - gridRect.top) / cell);
				return;
			}
			if (chatLayer.bounds.top <= y && y < dividerY && chatLayer.bounds.height > 0)
				chatLayer.onTouchUp(x, y);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void openMenu(int x) {
		menu.items = menuItems();
		// Width fits the widest item plus two lines; height is capped at the space above the
		// divider and the menu sits on it, moved left to stay on screen.
		int ih = lineHeight * 2;
		menu.setItemHeight(ih);
		int w = 0;
		for (int i = 0; i < menu.items.length; i++)
			w = Math.max(w, lineHeight * 2 + (int) paintBelow1.measureText(menu.items[i]));
		int h = Math.min(ih * menu.items.length + 5, dividerY - boardRect.top);
		menu.setBounds(Math.max(0, Math.min(x, screenWidth - w)), dividerY - h, w, h);
		menu.pendingTap = true;
	}

	// ---- panel ----

	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		// The layout inside it is computed by draw, not here.
		boardRect.set(new Frame(left, top, width, height));
		if (activeView != null)
			activeView.setBounds4(left, top, width, height);
	}

	@Override
	public final Frame getController() {
		return boardRect;
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final boolean isPlaying() {
		return true;
	}

	@Override
	public final boolean isReady() {
		// True only when no overlay is up and this table is the selected panel; repaints from the
		// clock thread and animation depend on it.
		return TT365View.overlay == null && TT365View.isSelectedListener(this);
	}

	public final boolean isLocked() {
		return isBusy();
	}

	public final void refreshPanel() {
		TT365.isCurrentMark((LayoutPanel) this);
	}

	public final void updateTimer(boolean now) {
		TT365.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final void release() {
	}

	@Override
	public final void setEnabled(boolean enabled) {
	}

	@Override
	public final void setVisible(boolean visible) {
		TT365.isCurrentMark((LayoutPanel) this);
	}

	/** The table is closed: the clock stops and the designer and animations are dropped. */
	@Override
	public final void reset2() {
		// The clock thread sees this within one tick and stops; a replay is also marked as not
		// running.
		disposed = true;
		if (timer != null)
			timer.cancel();
		timer = null;
		designer = null;
		activeView = null;
		if (replay) {
			started = false;
		}
	}

	// ---- PanelHost (the table chat) ----

	@Override
	public final byte getMode() {
		// The table chat takes the PanelHost defaults: mode 0, no chat info, settings or user
		// images; only its bounds and editor are given out.
		return 0;
	}

	@Override
	public final void setMode(short mode) {
	}

	@Override
	public final Frame getBounds() {
		return chatLayer.bounds;
	}

	@Override
	public final TreeNode getChatInfo() {
		return null;
	}

	@Override
	public final void drawSprite(ScrollableList popup, int x, int y, int width, int height, boolean flag) {
	}

	@Override
	public final void refresh() {
		TT365.isCurrentMark((LayoutPanel) this);
	}

	@Override
	public final int getType() {
		return 0;
	}

	@Override
	public final FileSavePanel getSettings() {
		return null;
	}

	@Override
	public final void setSettings(FileSavePanel settings) {
	}

	@Override
	public final FrameCursor findUser(long id) {
		return null;
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		return chatLayer;
	}
}
