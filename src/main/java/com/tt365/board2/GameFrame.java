package com.tt365.board2;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MoveType;
import com.tt365.Packet;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Frame;
import com.tt365.util.ImageInfo;
import com.tt365.util.TextStyle;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;

/**
 * One Chinese checkers table (or a replay of a saved record): the star board of 121 holes, the
 * two players in opposite corners, moves (a step to a neighbour, or a chain of jumps over single
 * pieces), undo, draw, resign and the record. Player 0 starts in the bottom corner, player 1 in
 * the top one; a player wins with all ten pieces in the opposite corner.
 * Moves go out as 78 (80 when the move wins) and come back to the others as 79 / 81 with the
 * payload u16 table | side | n | n cell indexes (the path from the start cell).
 */
public final class GameFrame extends ChatLayout implements LayoutPanel, ItemClickListener, PanelHost, ToolbarListener {
	// the star: cells in (q, r) axial coordinates, index[q + 8][r + 8] = cell number or -1
	static final int[] Q = new int[121], R = new int[121];
	static final int[][] INDEX = new int[17][17];
	static final int[][] DIRS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, -1 }, { -1, 1 } };
	static {
		int n = 0;
		for (int r = -8; r <= 8; r++)
			for (int q = -8; q <= 8; q++) {
				int s = -q - r;
				boolean up = q >= -4 && r >= -4 && s >= -4, down = q <= 4 && r <= 4 && s <= 4;
				INDEX[q + 8][r + 8] = (up || down) ? n : -1;
				if (up || down) {
					Q[n] = q;
					R[n] = r;
					n++;
				}
			}
	}

	public Connection connection = null;
	public short tableId = -1;
	public String tableName = "";
	public ListItem currentPanel = null;
	public boolean replay = false;
	public Book[] players = { new Book(), new Book() };
	public Book[] books = new Book[6];
	public short[] seatIds = { -1, -1 };
	public int[] scores = new int[2];
	public FrameCursor[] cursors = new FrameCursor[2];
	public ArrayList observers = new ArrayList();
	public byte mySeat = -1;
	public int turnBase = 0;
	public byte dirB = 0, dirC = 1, dirD = 0;
	public GridTable tablePanel = null;
	public ChatInputEditor chatFrame = new ChatInputEditor(0, this, 0);
	// the table chat's box and its bar (send), under the lines
	public ChatInputEditor chatInput = new ChatInputEditor(1, this, 0);
	public InputToolbar chatBar = new InputToolbar(this, 0);
	short saySeq = 1;
	public boolean chatShown = false, dialogOpen = false, closing = false, silenced = false, soundEnabled = true;
	public int pendingMode = 0;
	public boolean lowerBlocked = false, upperBlocked = false;
	public byte lastAction = -1, actionCode = 0, flagByte = 0;
	public String text = "";
	public GameView activeMove = null;
	public int cellSize = 20;
	// piece style (chess/view): board colour or picture, holes tinted, and the pieces' strip of
	// 7 x 2 cells (side 0 at row 1, side 1 at row 0, column 0); swapped exchanges the two rows
	public ArgbColor boardColor = new ArgbColor(222, 184, 135);
	public ArgbColor tint = null;
	public Piece highlight = null;
	public BitmapHolder board = null;
	public BitmapHolder boardImage = null;
	public boolean swapped = false;
	// avatar animation, driven by PollTask
	public ViewPool pieceSet = null;
	public int pollCount = 0;
	public Timer pollTimer = null;
	public PollTask pendingPoll = null;
	public boolean finished = false;

	// game state
	public byte[] cells = new byte[121];
	public ArrayList history = new ArrayList(); // MoveEntry, in play order
	public byte first = 0, turn = 0;
	public boolean playing = false, over = false, matched = false;
	public int result = -1; // winner side, 2 = draw
	public String status = "";
	public GameRecord record = null;
	public int replayPos = 0;
	short undoTo = 0;
	int selected = -1;
	int[] parent = null;
	Frame bounds = new Frame();
	ScrollList menu = new ScrollList(0);
	boolean ignoreUp = false;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GameFrame(short id, boolean replay) {
		tableId = id;
		tableName = String.valueOf(id);
		this.replay = replay;
		setTopItem(new MoveType("菜单", 1));
		setBottomItem(new MoveType("玩家", 2));
		menu.listener = this;
		menu.anchor = -1;
		cellSize = lineHeight < 20 ? 20 : lineHeight;
		if (replay)
			chatShown = false;
	}

	// ---------------- rules ----------------

	static int cellAt(int q, int r) {
		return (q < -8 || q > 8 || r < -8 || r > 8) ? -1 : INDEX[q + 8][r + 8];
	}

	/** Home corner of side 0 is below the hexagon (r > 4), of side 1 above it (r < -4). */
	static boolean inCorner(int cell, int side) {
		return side == 0 ? R[cell] > 4 : R[cell] < -4;
	}

	final void placePieces(int side) {
		for (int i = 0; i < 121; i++) {
			if (cells[i] == side + 1)
				cells[i] = 0;
			if (inCorner(i, side))
				cells[i] = (byte) (side + 1);
		}
	}

	final void newBoard(byte firstSide) {
		cells = new byte[121];
		placePieces(0);
		placePieces(1);
		history.clear();
		first = turn = (byte) (firstSide == 1 ? 1 : 0);
		selected = -1;
		parent = null;
	}

	/**
	 * Every hole the piece on from can reach: parent[c] is the cell it came from (-1 unreachable,
	 * from for a single step, the previous landing cell for a jump).
	 */
	final int[] reachable(int from) {
		int[] par = new int[121];
		java.util.Arrays.fill(par, -1);
		for (int[] d : DIRS) {
			int c = cellAt(Q[from] + d[0], R[from] + d[1]);
			if (c >= 0 && cells[c] == 0)
				par[c] = from;
		}
		int[] queue = new int[121];
		boolean[] jumped = new boolean[121];
		int head = 0, tail = 0;
		queue[tail++] = from;
		jumped[from] = true;
		while (head < tail) {
			int c = queue[head++];
			for (int[] d : DIRS) {
				int over = cellAt(Q[c] + d[0], R[c] + d[1]);
				int to = cellAt(Q[c] + 2 * d[0], R[c] + 2 * d[1]);
				if (over < 0 || to < 0 || cells[over] == 0 || (cells[to] != 0 && to != from) || jumped[to])
					continue;
				jumped[to] = true;
				if (to != from) {
					par[to] = c;
					queue[tail++] = to;
				}
			}
		}
		return par;
	}

	/** Path start..to as cell indexes, from the parent table. */
	static byte[] pathTo(int[] par, int from, int to) {
		ArrayList l = new ArrayList();
		for (int c = to; c != from; c = par[c])
			l.add(0, Integer.valueOf(c));
		l.add(0, Integer.valueOf(from));
		byte[] p = new byte[l.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) ((Integer) l.get(i)).intValue();
		return p;
	}

	final boolean hasWon(int side) {
		for (int i = 0; i < 121; i++)
			if (inCorner(i, 1 - side) && cells[i] != side + 1)
				return false;
		return true;
	}

	/** Applies one move payload (u16 table | side | n | path); false if it is not legal here. */
	final boolean play(byte[] data) {
		int side = data[2], n = data[3] & 0xff;
		if (n < 2 || (side != 0 && side != 1))
			return false;
		int from = data[4] & 0xff, to = data[3 + n] & 0xff;
		if (from > 120 || to > 120 || cells[from] != side + 1 || reachable(from)[to] < 0)
			return false;
		cells[to] = cells[from];
		cells[from] = 0;
		MoveEntry e = new MoveEntry();
		e.type = (byte) 79;
		e.payload = data;
		history.add(e);
		turn = (byte) (1 - side);
		return true;
	}

	final void rebuild(int count) {
		byte f = first;
		ArrayList moves = new ArrayList(history);
		newBoard(f);
		for (int i = 0; i < count && i < moves.size(); i++)
			play(((MoveEntry) moves.get(i)).payload);
	}

	// ---------------- network ----------------

	/** A move of the other player (79), or one that ends the game (81). */
	public final void applyMove(byte type, byte[] data, boolean live) {
		synchronized (this) {
			if (!play(data))
				return;
			if (type == 81)
				((MoveEntry) history.get(history.size() - 1)).type = 81;
			selected = -1;
		}
		if (type == 81 || hasWon(data[2]))
			finish(data[2], "[" + players[data[2]].title + "]获胜！");
		else if (live)
			status = turn == mySeat ? "轮到您走棋" : "等待对方走棋";
		refreshBoard();
	}

	public final void setMatched(boolean m) {
		matched = m;
		status = "等待开始";
		refreshBoard();
	}

	/** Begin (26): u16 table | the side that moves first. */
	public final void handleStart(Packet p) {
		synchronized (this) {
			newBoard(p.payload.length > 2 ? p.payload[2] : 0);
			playing = true;
			over = false;
			result = -1;
		}
		status = turn == mySeat ? "开始！轮到您走棋" : "开始！";
		refreshBoard();
	}

	/** A watched or continued table: the seat plays, the moves listed after it follow. */
	public final void markSeat(int seat, byte firstSide, boolean live) {
		if (!playing) {
			newBoard(firstSide);
			playing = true;
			over = false;
		}
	}

	/** A player left the table (24): a running game is lost by the one who left. */
	public final void endGame(int side) {
		if (playing && side >= 0 && side < 2)
			finish(1 - side, "[" + players[side].title + "]离开，对局结束！");
	}

	/** The other side resigned (44): u16 table | side. */
	public final void onBoardChange(byte[] data) {
		int side = data.length > 2 ? data[2] : 0;
		if (playing && side >= 0 && side < 2)
			finish(1 - side, "[" + players[side].title + "]认输了！");
	}

	/** Undo agreed: the game goes back to this many moves. */
	public final void setResult(short moves) {
		synchronized (this) {
			rebuild(moves);
		}
		refreshBoard();
	}

	/** Draw agreed (0). */
	public final void setResult(int draw) {
		if (playing)
			finish(2, "和棋！");
	}

	final void finish(int winner, String msg) {
		synchronized (this) {
			playing = false;
			over = true;
			result = winner;
			if (winner == 0 || winner == 1)
				scores[winner]++;
			status = msg;
		}
		refreshBoard();
		if (!replay)
			confirm(0, msg + "保存棋谱吗？");
	}

	public final boolean hasObserver(String id) {
		synchronized (observers) {
			return observers.contains(id);
		}
	}

	public final void addObserver(String id) {
		synchronized (observers) {
			observers.add(id);
		}
	}

	public final void removeObserver(String id) {
		synchronized (observers) {
			observers.remove(id);
		}
	}

	final void send(byte type, byte[] extra) {
		byte[] d = new byte[3 + extra.length];
		System.arraycopy(ByteCodec.encodeShort(tableId), 0, d, 0, 2);
		d[2] = mySeat;
		System.arraycopy(extra, 0, d, 3, extra.length);
		connection.sendPacket(type, d);
	}

	/** Undo request (72): back to before my last move. */
	public final void handleStart() {
		int n = history.size();
		int back = n - 1;
		while (back >= 0 && ((MoveEntry) history.get(back)).payload[2] != mySeat)
			back--;
		if (!playing || back < 0) {
			TT365.mainView.showDialog("现在不能悔棋！", 0, null);
			return;
		}
		send((byte) 72, ByteCodec.encodeShort((short) back));
	}

	/** Draw request (45). */
	public final void handleJoin() {
		if (playing)
			send((byte) 45, new byte[0]);
	}

	/** Resign (43): the game is lost at once. */
	public final void handleLeave() {
		if (!playing)
			return;
		send((byte) 43, new byte[0]);
		finish(1 - mySeat, "您认输了！");
	}

	/** The other side asks to agree (45 draw, 73 undo to moves): 47 agrees, 49 refuses. */
	public final void showRequest(byte code, byte side, short moves) {
		actionCode = code;
		flagByte = side;
		undoTo = moves;
		text = "同意悔棋";
		String who = "[" + players[side == 1 ? 1 : 0].title + "]";
		AlertDialog d = new AlertDialog.Builder(TT365.instance).setTitle("询问")
				.setMessage(who + (code == 45 ? "提和" : "要悔棋") + "，您同意吗？")
				.setPositiveButton("同意", new ActionConfirmListener(this))
				.setNegativeButton("不同意", new SendActionListener(this)).create();
		d.setCanceledOnTouchOutside(false);
		d.setOnKeyListener(new CancelKeyListener(this));
		d.show();
	}

	/** After agreeing to an undo: the board goes back too, and the line shows in the table chat. */
	public final void sendMessage(String line) {
		if (actionCode == 73)
			setResult(undoTo);
		TextStyle style = new TextStyle(ChatLayout.textSize);
		chatFrame.appendText(line, style, false);
		refreshChat(false);
	}

	/**
	 * 74 undo, 46 draw, 44 resign are confirmed first; code 0 asks to save the record. The dialog
	 * is built on the UI thread, as the end of a game comes from the reader thread.
	 */
	final void confirm(final int code, final String msg) {
		actionCode = (byte) code;
		final GameFrame self = this;
		TT365.instance.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(msg);
				if (code == 0)
					b.setPositiveButton("保存", new SaveConfirmListener(self, "Save")).setNegativeButton("不保存",
							new DismissListener(self));
				else
					b.setPositiveButton("确定", new ActionConfirmListener(self)).setNegativeButton("取消",
							new DismissListener(self));
				AlertDialog d = b.create();
				d.setCanceledOnTouchOutside(false);
				d.setOnKeyListener(new BackKeyListener(self));
				d.show();
			}
		});
	}

	// ---------------- records ----------------

	public final void setRecord(GameRecord r) {
		record = r;
		replay = true;
		replayPos = 0;
		newBoard(r.version);
		if (r.moveList != null)
			for (int i = 0; i < r.moveList.length; i++)
				if (r.moveList[i] != null && r.moveList[i].payload != null)
					history.add(r.moveList[i]);
	}

	/** Replay: the players come from the record's names (seats 0 and 3), firstSide moves first. */
	public final void setPlayer(int side, byte firstSide, boolean live) {
		if (books[side * 3] != null)
			players[side] = books[side * 3];
		first = turn = (byte) (firstSide == 1 ? 1 : 0);
		placePieces(side);
	}

	final void replayTo(int pos) {
		ArrayList all = new ArrayList(history);
		if (pos < 0)
			pos = 0;
		if (pos > all.size())
			pos = all.size();
		newBoard(first);
		int done = 0;
		for (int i = 0; i < pos; i++)
			if (play(((MoveEntry) all.get(i)).payload))
				done++;
		history = all;
		replayPos = done;
		refreshBoard();
	}

	/**
	 * Writes <dataDir>/tiaoqi/qipus/<time>.qp: the 19-byte header (result, first side, flag,
	 * lengths of the two names, the label and the move block), the names with their times, the
	 * label, then u16 count and per move type | u16 length | payload.
	 */
	public final void saveGame() {
		RandomAccessFile raf = null;
		try {
			File dir = new File(new File(TT365.dataDir, "tiaoqi"), "qipus");
			dir.mkdirs();
			byte[] n1 = ByteCodec.encodeUtf8(players[0].title), n2 = ByteCodec.encodeUtf8(players[1].title);
			byte[] label = ByteCodec.encodeUtf8(TT365.formatTime(System.currentTimeMillis(), false));
			java.io.ByteArrayOutputStream moves = new java.io.ByteArrayOutputStream();
			moves.write(ByteCodec.encodeShort((short) history.size()));
			for (int i = 0; i < history.size(); i++) {
				MoveEntry e = (MoveEntry) history.get(i);
				moves.write(e.type);
				moves.write(ByteCodec.encodeShort((short) e.payload.length));
				moves.write(e.payload);
			}
			byte[] m = moves.toByteArray();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			out.write(result == 0 ? 2 : result == 1 ? 1 : result == 2 ? 3 : 0);
			out.write(first);
			out.write(1);
			out.write(ByteCodec.encodeInt(n1.length));
			out.write(ByteCodec.encodeInt(n2.length));
			out.write(ByteCodec.encodeInt(label.length));
			out.write(ByteCodec.encodeInt(m.length));
			out.write(n1);
			out.write(ByteCodec.encodeLong(players[0].timestamp));
			out.write(n2);
			out.write(ByteCodec.encodeLong(players[1].timestamp));
			out.write(label);
			out.write(m);
			raf = new RandomAccessFile(new File(dir, System.currentTimeMillis() + ".qp"), "rw");
			raf.write(out.toByteArray());
			TT365.mainView.showDialog("棋谱已保存！", 0, null);
		} catch (Throwable e) {
			e.printStackTrace();
			TT365.mainView.showDialog("保存失败！", 0, null);
		}
		FileUtil.syncAndClose(raf);
	}

	// ---------------- piece style (chess/view) ----------------

	public final void setBoardColor(ArgbColor c) {
		boardColor = c;
		refreshBoard();
	}

	/** The pieces' strip (tiaoqi/iimages/qz*.png); upright false exchanges the two sides' rows. */
	public final void setRedImage(ImageInfo image, boolean upright) {
		BitmapHolder strip = imageOf(image);
		if (strip != null)
			board = strip;
		swapped = !upright;
		refreshBoard();
	}

	/** The board picture; tint, when set, colours the holes drawn on it. */
	public final void setBlackImage(ImageInfo image, ArgbColor tint) {
		this.tint = tint;
		boardImage = imageOf(image);
		refreshBoard();
	}

	/** The picture of a chosen item, loaded from its file or asset when not yet loaded. */
	static BitmapHolder imageOf(ImageInfo image) {
		if (image == null)
			return null;
		if (image.frames == null && image.file != null)
			image.frames = com.tt365.util.AnimatedImage.loadFromFile(image.file);
		else if (image.frames == null && image.fileName != null)
			image.frames = com.tt365.util.AnimatedImage.loadFromAssets(TT365.instance.getAssets(), image.fileName);
		return (image.frames == null || image.frames.frames == null || image.frames.frames.length == 0)
				? null : image.frames.frames[0];
	}

	/** The style screen was confirmed: the board colour is kept for later tables if asked. */
	public final void saveRecord(boolean keep) {
		if (!keep)
			return;
		try {
			TT365.instance.getSharedPreferences("TQB_Set", 0).edit().putInt("TQB_Set_BoardColor", boardColor.getArgb()).commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final void setActive(boolean active) {
		dialogOpen = active;
		refreshBoard();
	}

	// ---------------- drawing ----------------

	public final boolean canPoll() {
		return !isSelected();
	}

	public final boolean isGameOver() {
		return finished;
	}

	public final boolean isSelected() {
		return activeMove != null || menu.pendingTap;
	}

	public final void setBusy(boolean busy) {
		dialogOpen = busy;
	}

	public final void refreshBoard() {
		TT365.isCurrentMark(this);
	}

	public final void refreshView() {
		TT365.isCurrentMark(this);
	}

	public final void refreshChat(boolean now) {
		TT365.isCurrentMark(this);
	}

	/**
	 * GameView shows each player's piece from a strip 7 cells wide and 2 tall: side 0 at row 1,
	 * side 1 at row 0, both in column 0. The first built-in strip is used until one is chosen;
	 * without it the two pieces are painted.
	 */
	final void paintStrip() {
		if (board != null)
			return;
		BitmapHolder strip = new BitmapHolder();
		try {
			BitmapHolder.loadFromAssets(strip, TT365.instance.getAssets(), "tiaoqi/iimages/qz1.png", 0);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (strip.drawable != null) {
			board = strip;
			return;
		}
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(cellSize * 7, cellSize * 2,
				android.graphics.Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		int[] colors = { 0xffd03030, 0xff208040 };
		for (int side = 0; side < 2; side++) {
			paint.setColor(colors[side]);
			c.drawCircle(cellSize / 2f, (side == 0 ? cellSize : 0) + cellSize / 2f, cellSize * 0.42f, paint);
		}
		board = new BitmapHolder();
		BitmapHolder.setBitmap(board, bm, 0);
	}

	/** One piece of side, cut from the strip. */
	final void drawPiece(Canvas c, int side, float x, float y, float rad) {
		int row = (side == 0) != swapped ? 1 : 0, size = (int) (rad * 2);
		int left = (int) (x - rad), top = (int) (y - rad);
		c.save();
		c.clipRect(left, top, left + size, top + size);
		board.drawable.setBounds(left, top - row * size, left + size * 7, top + (2 - row) * size);
		board.drawable.draw(c);
		c.restore();
	}

	final float[] pos(int cell) {
		int q = Q[cell], r = R[cell];
		if (turnBase == 1) {
			q = -q;
			r = -r;
		}
		float unit = Math.min(bounds.width / 13f, (bounds.height - 3 * lineHeight) / 15f);
		float cx = bounds.left + bounds.width / 2f, cy = bounds.top + lineHeight * 3 / 2f + (bounds.height - 3 * lineHeight) / 2f;
		return new float[] { cx + unit * (q + r / 2f), cy + unit * r * 0.866f, unit };
	}

	final int cellAtPoint(int x, int y) {
		int best = -1;
		float bd = 0;
		for (int i = 0; i < 121; i++) {
			float[] p = pos(i);
			float d = (p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y);
			if (d < p[2] * p[2] / 4 * 1.6f && (best < 0 || d < bd)) {
				best = i;
				bd = d;
			}
		}
		return best;
	}

	@Override
	public final void draw(Canvas c) {
		if (activeMove != null) {
			activeMove.draw(c);
			return;
		}
		c.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(boardColor.getArgb());
		c.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, dividerY, paint);
		if (boardImage != null && boardImage.drawable != null) {
			boardImage.drawable.setBounds(bounds.left, bounds.top + lineHeight * 3 / 2, bounds.left + bounds.width,
					dividerY - lineHeight * 3 / 2);
			boardImage.drawable.draw(c);
		}
		paintStrip();
		paint.setTextSize(textSize > 0 ? textSize : 16);
		if (chatShown) {
			// the table chat instead of the board: its lines, the bar (send) and the box typed into
			try {
				int bar = lineHeight + lineHeight / 2 + 4, box = lineHeight * 2, top = dividerY - bar - box;
				chatFrame.setBounds(bounds.left, bounds.top, bounds.width, top - bounds.top);
				chatFrame.draw(c);
				c.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
				chatBar.setBounds(bounds.left, top, bounds.width, bar);
				chatBar.drawContent(c);
				c.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
				chatInput.setBounds(bounds.left, top + bar, bounds.width, box);
				TT365.inputEditor = chatInput;
				chatInput.draw(c);
				c.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (menu.pendingTap)
				menu.draw(c);
			super.draw(c);
			return;
		}
		int animated = 0;
		for (int k = 0; k < 2; k++) {
			int side = (turnBase + k) % 2;
			int y = k == 0 ? dividerY - lineHeight / 3 : bounds.top + lineHeight;
			drawPiece(c, side, bounds.left + 10 + lineHeight / 3, y - lineHeight / 3, lineHeight / 3);
			paint.setColor(0xff000000);
			String who = players[side].title + " 比分：" + scores[side] + (playing && turn == side ? "  ←走棋" : "");
			c.drawText(who, bounds.left + 14 + lineHeight * 2, y, paint);
			cursors[side] = players[side].image;
			BitmapHolder face = FrameCursor.isEmpty(cursors[side]) ? null : cursors[side].currentFrame();
			if (face != null && face.drawable != null) {
				int fx = bounds.left + 12 + lineHeight, fy = y - lineHeight;
				face.drawable.setBounds(fx, fy, fx + lineHeight, fy + lineHeight);
				face.drawable.draw(c);
				if (FrameCursor.isValid(cursors[side])) {
					// animated avatars: PollTask steps them while the table is shown
					if (pieceSet == null)
						pieceSet = new ViewPool();
					if (animated >= pieceSet.size)
						ViewPool.add(pieceSet, new Piece(0));
					Piece piece = ViewPool.get(pieceSet, animated++);
					piece.clip = bounds;
					piece.cursor = cursors[side];
					piece.setBounds(fx, fy, lineHeight, lineHeight);
					piece.active = true;
				}
			}
		}
		for (int k = animated; pieceSet != null && k < pieceSet.size; k++)
			ViewPool.get(pieceSet, k).active = false;
		pollCount = animated;
		if (animated > 0 && pollTimer == null && !finished) {
			pollTimer = new Timer();
			pendingPoll = new PollTask(this);
			pollTimer.schedule(pendingPoll, 200L);
		}
		paint.setColor(0xff0000ff);
		c.drawText(replay ? "打谱 " + replayPos + "/" + history.size() : status, bounds.left + bounds.width / 2f,
				bounds.top + lineHeight * 2, paint);
		MoveEntry last;
		byte[] shown;
		int[] par;
		int sel;
		synchronized (this) {
			last = history.size() > 0 && !replay ? (MoveEntry) history.get(history.size() - 1) : null;
			shown = cells.clone();
			par = parent;
			sel = selected;
		}
		for (int i = 0; i < 121; i++) {
			float[] p = pos(i);
			float rad = p[2] * 0.42f;
			int v = shown[i];
			if (v == 0) {
				paint.setColor(par != null && par[i] >= 0 ? 0xffffff80 : tint != null ? tint.getArgb() : 0xff806040);
				c.drawCircle(p[0], p[1], rad / 2, paint);
				continue;
			}
			drawPiece(c, v - 1, p[0], p[1], rad);
			if (i == sel) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setColor(0xffffff00);
				c.drawCircle(p[0], p[1], rad + 2, paint);
				paint.setStyle(Paint.Style.FILL);
			}
		}
		if (last != null) {
			paint.setColor(0xff0000ff);
			paint.setStrokeWidth(2);
			byte[] d = last.payload;
			for (int k = 4; k + 1 < 4 + (d[3] & 0xff); k++) {
				float[] a = pos(d[k] & 0xff), b = pos(d[k + 1] & 0xff);
				c.drawLine(a[0], a[1], b[0], b[1], paint);
			}
		}
		if (menu.pendingTap)
			menu.draw(c);
		super.draw(c);
	}

	// ---------------- touch: setSize is down, setScroll is up, setPosition is a move ----------------

	@Override
	public final void setSize(int x, int y) {
		if (activeMove != null) {
			activeMove.setSize(x, y);
			return;
		}
		if (menu.pendingTap) {
			if (menu.contains(x, y))
				menu.onTouchDown(x, y);
			else {
				menu.pendingTap = false;
				ignoreUp = true;
				TT365.mainView.isReady2();
			}
			return;
		}
		if (y >= dividerY) {
			int b = hitTest(x, y);
			if (b == 0 || b == 1) {
				(b == 0 ? topBox : bottomBox).disabled = true;
				(b == 0 ? topBox : bottomBox).drawToSurface();
			}
		} else if (chatShown && chatBar.bounds.containsPoint(x, y))
			chatBar.onTouchDown(x, y);
		else if (chatShown && chatInput.bounds.containsPoint(x, y))
			chatInput.onTouchDown(x, y);
	}

	@Override
	public final void setScroll(int x, int y) {
		if (activeMove != null) {
			activeMove.setScroll(x, y);
			return;
		}
		if (ignoreUp) {
			ignoreUp = false;
			return;
		}
		if (menu.pendingTap) {
			menu.onTouchUp(y);
			return;
		}
		if (chatBar.touching) {
			chatBar.onTouchUp(x, y);
			return;
		}
		if (chatInput.touchActive)
			chatInput.onTouchUp(x, y);
		if (topBox.disabled || bottomBox.disabled) {
			int pressed = topBox.disabled ? 0 : 1;
			topBox.disabled = bottomBox.disabled = false;
			TT365.mainView.isReady2();
			if (hitTest(x, y) == pressed) {
				if (pressed == 0)
					openMenu();
				else {
					paintStrip();
					activeMove = new GameView(this);
					activeMove.setBounds4(bounds.left, bounds.top, bounds.width, bounds.height);
				}
			}
			return;
		}
		if (y < dividerY && !replay && !chatShown)
			tap(cellAtPoint(x, y));
	}

	final void tap(int cell) {
		if (cell < 0 || !playing || turn != mySeat)
			return;
		synchronized (this) {
			if (cells[cell] == mySeat + 1) {
				selected = cell;
				parent = reachable(cell);
			} else if (selected >= 0 && parent != null && parent[cell] >= 0) {
				byte[] path = pathTo(parent, selected, cell);
				byte[] d = new byte[4 + path.length];
				System.arraycopy(ByteCodec.encodeShort(tableId), 0, d, 0, 2);
				d[2] = mySeat;
				d[3] = (byte) path.length;
				System.arraycopy(path, 0, d, 4, path.length);
				selected = -1;
				parent = null;
				if (!play(d))
					return;
				boolean won = hasWon(mySeat);
				connection.sendPacket((byte) (won ? 80 : 78), d);
				status = won ? "" : "等待对方走棋";
				if (won) {
					((MoveEntry) history.get(history.size() - 1)).type = 81;
					finish(mySeat, "您获胜了！");
				}
			}
		}
		refreshBoard();
	}

	final void openMenu() {
		if (replay)
			menu.items = new String[] { "开头", "上一步", "下一步", "结尾", "关闭" };
		else if (playing && mySeat >= 0)
			menu.items = new String[] { "悔棋", "提和", "认输", chatShown ? "棋盘" : "聊天", "离开" };
		else
			menu.items = new String[] { "保存棋谱", chatShown ? "棋盘" : "聊天", "离开" };
		int h = lineHeight * 2;
		menu.setItemHeight(h);
		int w = lineHeight * 6;
		int mh = menu.items.length * h + 5;
		menu.setBounds(bounds.left + 4, dividerY - mh, w, mh);
		menu.pendingTap = true;
		TT365.mainView.isReady2();
	}

	@Override
	public final void onItemClick(int index, String item, Object source) {
		menu.pendingTap = false;
		TT365.mainView.isReady2();
		if (item.equals("开头"))
			replayTo(0);
		else if (item.equals("上一步"))
			replayTo(replayPos - 1);
		else if (item.equals("下一步"))
			replayTo(replayPos + 1);
		else if (item.equals("结尾"))
			replayTo(history.size());
		else if (item.equals("关闭")) {
			TT365View.removePanelByListener(this);
			TT365View.clampSelectedIndex();
			reset2();
		} else if (item.equals("悔棋"))
			confirm(74, "您确定要悔棋吗？");
		else if (item.equals("提和"))
			confirm(46, "您确定要提和吗？");
		else if (item.equals("认输"))
			confirm(44, "您确定要认负吗？");
		else if (item.equals("聊天") || item.equals("棋盘")) {
			chatShown = !chatShown;
			refreshBoard();
			if (chatShown)
				chatInput.onShow();
			else
				chatInput.onHide();
		} else if (item.equals("保存棋谱"))
			confirm(0, "保存棋谱吗？");
		else if (item.equals("离开"))
			connection.createPanel(tableId, true);
	}

	@Override
	public final void setPosition(int x, int y) {
		if (activeMove != null)
			activeMove.setPosition(x, y);
	}

	@Override
	public final void setBounds4(int x, int y, int w, int h) {
		bounds.left = x;
		bounds.top = y;
		bounds.width = w;
		bounds.height = h;
		if (activeMove != null)
			activeMove.setBounds4(x, y, w, h);
	}

	@Override
	public final Frame getController() {
		return bounds;
	}

	@Override
	public final boolean isFinished() {
		return finished;
	}

	@Override
	public final boolean isPlaying() {
		return true;
	}

	@Override
	public final boolean isReady() {
		return !finished;
	}

	@Override
	public final void release() {
	}

	/** The table is closed: timers stop and the player strip goes. */
	@Override
	public final void reset2() {
		finished = true;
		try {
			if (pollTimer != null)
				pollTimer.cancel();
		} catch (Throwable e) {
		}
		pollTimer = null;
		if (activeMove != null)
			activeMove.closed = true;
	}

	@Override
	public final void setEnabled(boolean enabled) {
		if (chatShown)
			chatInput.onHide();
	}

	@Override
	public final void setVisible(boolean visible) {
		if (chatShown)
			chatInput.onShow();
	}

	// ---------------- the table chat: its host (PanelHost) and its bar (ToolbarListener) ----------------

	/** The line typed goes out as 19: u16 table | the line. */
	@Override
	public final void onSend() {
		byte[] line = TT365.encodePacket(chatInput, saySeq);
		if (line == null)
			return;
		saySeq = (short) (saySeq < Short.MAX_VALUE ? saySeq + 1 : 1);
		byte[] d = new byte[line.length + 2];
		System.arraycopy(ByteCodec.encodeShort(tableId), 0, d, 0, 2);
		System.arraycopy(line, 0, d, 2, line.length);
		connection.sendPacket((byte) 19, d);
		chatInput.clear();
		chatInput.invalidateView();
	}

	/** The bar's close goes back to the board. */
	@Override
	public final void onClose2() {
		if (chatShown)
			onItemClick(0, "棋盘", null);
	}

	@Override
	public final ChatInputEditor getPanel() {
		return chatInput;
	}

	@Override
	public final BitmapHolder[] reset() {
		if (ChatFrame.toolIcons[0] == null)
			ChatFrame.loadToolIcons();
		return new BitmapHolder[] { ChatFrame.toolIcons[1], ChatFrame.toolIcons[0], ChatFrame.toolIcons[2] };
	}

	@Override
	public final boolean isLandscape() {
		return false;
	}

	@Override
	public final void showFontMenu() {
	}

	@Override
	public final void showEmojiPanel() {
	}

	@Override
	public final void showPopup(String hint, int yy, int xx, int w, int h, boolean greenStrip) {
	}

	@Override
	public final boolean isBusy() {
		return false;
	}

	@Override
	public final byte getMode() {
		return 0;
	}

	@Override
	public final void setMode(short mode) {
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
		refreshChat(false);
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
	public final FrameCursor findUser(long senderId) {
		return null;
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		return chatFrame;
	}
}
