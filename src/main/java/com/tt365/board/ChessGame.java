/*
 * Runs one chess table. The position is kept twice, as kind and colour grids for drawing and in
 * the rules tracker, and is always rebuilt from the start by replaying the `moves` list of 11-byte
 * payloads. Server moves arrive through applyMove; local taps go through setScroll, tryMove and
 * sendMove. Both paths append the payload, play it, charge the mover's clock and restart the turn
 * snapshot. `moves`, `shown` and the boards are changed and drawn under the table's own lock
 * because the clock timer thread reads them too. Time settings from setBounds must be in place
 * before the begin packet reaches enqueueEvent, which loads the clocks from them.
 */
package com.tt365.board;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.tt365.BaseView;
import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MoveType;
import com.tt365.Packet;
import com.tt365.R;
import com.tt365.RowTable;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.board.view.BoardController;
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
 * An international chess table: the board, both players' clocks, the table chat and the menu
 * (undo, draw, resign, save record, time, board style, players). Piece kinds are 1 rook, 2 knight,
 * 3 bishop, 4 queen, 5 king, 6 pawn; side 0 (white) starts on rows 6-7 and moves towards row 0.
 * With replay set it shows a saved record and the menu steps through its moves.
 */
public final class ChessGame extends BaseView implements LayoutPanel, PanelHost, ItemClickListener {
	/**
	 * onItemClick dispatches on these label texts, not on their positions, so a renamed label must
	 * also be renamed in its comparison there.
	 */
	static final String[] MENU = { "悔棋", "提和", "认负", "保存棋谱", "设置时间", "棋盘设置", "对局者", "离开" };
	static final String[] REPLAY_MENU = { "开局", "上一步", "下一步", "终局", "棋盘设置", "离开" };
	/**
	 * Back-rank piece kinds by column 0..7: rook, knight, bishop, queen, king, bishop, knight,
	 * rook. The king therefore starts on column 4.
	 */
	static final int[] START_ROW = { 1, 2, 3, 4, 5, 3, 2, 1 };

	public ChatSession connection = null;
	public ListItem listItem = null;
	public short gameId = -1;
	/**
	 * For a player this is the side they play. For a watcher it is the side shown at the bottom.
	 */
	public byte seat = 0;
	public boolean replay = false;
	/**
	 * After enqueueEvent has run, index 0 is white's player and index 1 is black's.
	 */
	public Book[] playerInfos = new Book[2];
	/**
	 * Watcher ids. Every access synchronizes on the list itself, not on the table.
	 */
	public ArrayList observers = new ArrayList();
	public boolean observing = false, playStartSound = true, canDraw = true, needResync = false;
	public boolean pauseRequested = false, resignOffered = false, waitingReply = false;
	public boolean countdown = false, canUndo = false, chatEnabled = true, destroyed = false;
	public boolean autoSave = true, playing = false, ready = false;
	public boolean[] disabledItems = new boolean[MENU.length];
	public byte[] seatStates = new byte[2];
	public int chatState = 0;
	/**
	 * alertType, alertValue and alertId hold the request a dialog is answering. They are kept on
	 * the table because the button handlers are given the table.
	 */
	public byte refusedColor = -1, clockState = 0, alertType = 0, alertValue = 0;
	public byte defaultPerspective = 0, currentSlot = 0;
	public short alertId = 0, activeSlot = 0;
	public AlertDialog alertDialog = null;
	public GameView activeDialog = null;
	public MenuPanel chatLog = null;
	public BoardController styleEditor = null;

	// Clocks: willTimeN minutes for willMoveN moves in period 0, then period 1 repeats.
	public short[] usedTimes = new short[2], willTimeN = new short[2], willMoveN = new short[2];
	/**
	 * willTimeMs is each period's time in ms. timeLeft is each side's remaining ms. movesLeft
	 * counts the moves until period 1's time is added.
	 */
	public long[] willTimeMs = new long[2], timeLeft = new long[2];
	public int[] movesLeft = new int[2];
	/** GameView shows ids - draws: the time a side had at its turn's start less the turn so far. */
	public long[] ids = new long[2], draws = new long[2];
	/**
	 * Wins per side, counted by endGame and written into saved records.
	 */
	public long[] scores = new long[2];
	/**
	 * Wall-clock ms at which the current turn began. sendMove measures the local move's time from
	 * it, and tick measures the running turn from it.
	 */
	public long turnStart = 0;

	// Position: pieces and colours of the squares, indexed [column][row].
	public Board boardLayer = new Board(), boardColors = new Board();
	/**
	 * Kept in step with boardLayer and boardColors. All three are replaced together in
	 * setStartPosition.
	 */
	public ChessGame2 rules = new ChessGame2();
	/** Moves played, each the 11-byte move payload. In a replay shown counts those on the board. */
	public ArrayList moves = new ArrayList();
	public int shown = 0;
	public String status = "";
	/**
	 * The selected square, or -1 for no selection.
	 */
	public int selCol = -1, selRow = -1;
	/**
	 * A pawn move waiting for its promotion choice. It is held here between tryMove and setLevel.
	 */
	public Move pendingMove = null;

	// Look: piece sheet (6 x 2 cells), board colours, avatars.
	public int cellSize = 49;
	public BitmapHolder backgroundImage = null;
	public BitmapHolder boardImage = null;
	public ArgbColor boardColorA = new ArgbColor(0xff000000, false), boardColorB = new ArgbColor(0xffb58863, false);
	public ArgbColor darkSquare = new ArgbColor(0xfff0d9b5, false), croppedPath = null;
	public ImageInfo pieceSource = null, boardSource = null;
	public Piece activeItem = null;
	public FrameCursor[] boardImages = new FrameCursor[2];
	public ViewPool assetLoader = new ViewPool();
	public int avatarAnimation = 0;
	/**
	 * Avatar timer; layoutTopBox keeps at most one of these at a time.
	 */
	public Timer timer = null;
	public TimeoutTask timerTask = null;
	/**
	 * The one-second clock timer. stopClock cancels it and clears it, so a non-null value means a
	 * clock is ticking.
	 */
	public Timer clock = null;

	/**
	 * Laid out by setBounds4: the whole panel, the 8x8 board, and the chat area below the board.
	 */
	public Frame bounds = new Frame(), boardRect = new Frame(), chatRect = new Frame();
	public ChatInputEditor chatPanel = null;
	public GridTable boardOverlay = null;
	public ScrollList menu = new ScrollList(0);
	public MoveType menuButton = new MoveType("菜单", 2);

	/**
	 * A replay table gets no chat editor and no player grid. This is why chatPanel and
	 * boardOverlay are null-checked wherever they are used.
	 */
	public ChessGame(short id, boolean replay) {
		this.gameId = id;
		this.replay = replay;
		for (int i = 0; i < 2; i++)
			playerInfos[i] = new Book();
		menu.items = replay ? REPLAY_MENU : MENU;
		menu.listener = this;
		setTopItem(emptyTop);
		setBottomItem(menuButton);
		loadStyle();
		if (!replay) {
			chatPanel = new ChatInputEditor(0, this, 0);
			boardOverlay = new GridTable(this, 0);
			boardOverlay.titles = new String[] { "身份", "用户", "积分", "等级" };
			boardOverlay.tableData = new RowTable();
		}
		setStartPosition();
	}

	// ================================ position and moves

	private void setStartPosition() {
		// Fresh grids, so nothing from an earlier game or replay survives a reset.
		boardLayer = new Board();
		boardColors = new Board();
		rules = new ChessGame2();
		// Each call places one side and reloads the rules tracker from the grids. The tracker only
		// sees the full position after the second call.
		onBoardChanged(0);
		onBoardChanged(1);
		selCol = selRow = -1;
		status = "";
	}

	/** Puts the pieces of one side on their starting rows and starts the rules from there. */
	public final void onBoardChanged(int side) {
		for (int c = 0; c < 8; c++) {
			// White (side 0) uses row 7 for pieces and row 6 for pawns; black uses rows 0 and 1.
			// For example, column 4 puts white's king on (4, 7).
			boardLayer.set(c, side == 0 ? 7 : 0, START_ROW[c]);
			boardLayer.set(c, side == 0 ? 6 : 1, 6);
			boardColors.set(c, side == 0 ? 7 : 0, side);
			boardColors.set(c, side == 0 ? 6 : 1, side);
		}
		rules.setPieces(0, 0, boardLayer);
		rules.setColors(0, 0, boardColors);
	}

	/** Side to move: white first, then alternating. */
	public final int sideToMove() {
		// For example, after 0 moves white (0) is to move, and after 3 moves black is. This only
		// holds because applyMove refuses any move whose colour is not the side to move.
		return shown % 2;
	}

	/**
	 * Payload layout: bytes 0-1 table id, 2 kind, 3 side, 4 from-row, 5 from-column, 6 to-row, 7
	 * to-column, 8 resulting kind, 9-10 seconds used. Rows come before columns in the bytes, while
	 * the grids are indexed [column][row].
	 */
	private static Move decode(byte[] d) {
		Move m = new Move();
		m.piece = d[2];
		m.color = d[3];
		m.fromRow = d[4];
		m.fromCol = d[5];
		m.toRow = d[6];
		m.toCol = d[7];
		m.promotion = d[8];
		return m;
	}

	/** Plays a move on the board and the rules tracker; returns the status (1 mate, 2 stalemate). */
	private int play(Move m) {
		rules.applyMove(m);
		// The origin square is cleared before the destination is read, so the en passant test
		// below sees the destination as it was before the move.
		boardLayer.set(m.fromCol, m.fromRow, 0);
		boardColors.set(m.fromCol, m.fromRow, 0);
		// A pawn that changes column and lands on an empty square can only be capturing en
		// passant. The taken pawn stands on the destination column at the origin row. For example,
		// a white pawn going from (4,3) to (5,2) removes the pawn on (5,3).
		if (m.piece == 6 && m.fromCol != m.toCol && boardLayer.get(m.toCol, m.toRow) == 0) {
			boardLayer.set(m.toCol, m.fromRow, 0); // en passant
			boardColors.set(m.toCol, m.fromRow, 0);
		}
		// A king moving two columns is castling. The rook goes from column 7 to 5 on the king
		// side, or from 0 to 3 on the queen side. For example, a king moving 4→6 moves the rook
		// 7→5.
		if (m.piece == 5 && Math.abs(m.toCol - m.fromCol) == 2) {
			int rf = m.toCol > m.fromCol ? 7 : 0, rt = m.toCol > m.fromCol ? 5 : 3;
			boardLayer.set(rf, m.fromRow, 0);
			boardLayer.set(rt, m.fromRow, 1);
			boardColors.set(rt, m.fromRow, m.color);
		}
		// The destination gets the promotion kind. tryMove sets this equal to the piece unless a
		// pawn promotes, so a payload with 0 here would leave the square empty.
		boardLayer.set(m.toCol, m.toRow, m.promotion);
		boardColors.set(m.toCol, m.toRow, m.color);
		// The check notice is for the side now to move, the opponent of the mover.
		status = rules.kings[1 - m.color].isTracking() ? "将军！" : "";
		// finish treats 1 as mate and every other non-zero status as stalemate.
		return rules.getStatus();
	}

	/** Position after the first n moves; outside a replay the later moves are taken back. */
	public final void onBoardChanged(short n) {
		// Overloaded with onBoardChanged(int side). Only a short argument reaches this method, so
		// a plain int literal places pieces instead of stepping.
		gotoStep(n);
	}

	public final void gotoStep(int n) {
		synchronized (this) {
			// n is clamped to 0..moves.size(). For example, asking for 7 with 5 moves played shows
			// all 5.
			if (n < 0)
				n = 0;
			if (n > moves.size())
				n = moves.size();
			// Outside a replay the later moves are dropped for good, which is how a take-back
			// shortens the game. A replay keeps them so it can step forward again.
			if (!replay)
				while (moves.size() > n)
					moves.remove(moves.size() - 1);
			setStartPosition();
			// The loop leaves shown equal to n.
			for (shown = 0; shown < n; shown++)
				play(decode((byte[]) moves.get(shown)));
			canUndo = !replay && moves.size() > 0;
		}
		// Runs outside the lock. It resets only the clock snapshots; the remaining times are not
		// recomputed for the shortened game.
		startTurn();
		TT365.isCurrentMark(this);
	}

	/** A move from the server (78 played, 80 the game ends with it): table, then the move. */
	public final void applyMove(byte type, byte[] d, boolean fromServer) {
		if (d == null || d.length < 11)
			return;
		int result;
		synchronized (this) {
			// Brings the position to the latest move, so the new move is played on top of it.
			if (shown < moves.size())
				gotoStep(moves.size());
			Move m = decode(d);
			// After sendMove has played an own move, the side to move is the opponent's. A server
			// echo of that own move is therefore dropped here instead of being played twice.
			if (m.color != sideToMove())
				return;
			// Bytes 9-10 hold whole seconds. For example, 30 becomes 30,000 ms charged to the
			// mover.
			long used = ByteCodec.decodeShort(d, 9) * 1000L;
			moves.add(d);
			shown = moves.size();
			result = play(m);
			spend(m.color, used);
			canUndo = true;
		}
		startTurn();
		// The mover is read from byte 3, so finish names the other side as the loser.
		if (type == 80)
			finish(result, d[3]);
		TT365.isCurrentMark(this);
	}

	/** The local player tries a move; a pawn reaching the last row asks for its promotion first. */
	private void tryMove(int fromCol, int fromRow, int toCol, int toRow) {
		Move m = new Move();
		// The kind and colour come from the grids, so a tap on an empty origin gives kind 0.
		// tryMove relies on isMoveLegal to refuse it.
		m.piece = boardLayer.get(fromCol, fromRow);
		m.color = boardColors.get(fromCol, fromRow);
		m.fromCol = fromCol;
		m.fromRow = fromRow;
		m.toCol = toCol;
		m.toRow = toRow;
		// Defaults to the moving piece, so play leaves the kind unchanged when nothing promotes.
		m.promotion = m.piece;
		// Nothing is sent for an illegal move. The caller has already cleared the selection.
		if (!rules.isMoveLegal(m)) {
			status = "不能这样走！";
			return;
		}
		// A pawn reaching row 0 or row 7 is parked and the chooser opens. setLevel finishes the
		// move once a piece is picked.
		if (m.piece == 6 && (toRow == 0 || toRow == 7)) {
			pendingMove = m;
			chatLog = new MenuPanel(this, m.color);
			layoutPromotion();
			return;
		}
		sendMove(m);
	}

	/** The promotion chooser closed with column index 0..3 (rook, knight, bishop, queen). */
	public final void setLevel(int index) {
		Move m = pendingMove;
		pendingMove = null;
		if (m == null)
			return;
		// Chooser index 0..3 maps to kinds 1..4. For example, index 3 gives 4, a queen.
		m.promotion = index + 1;
		sendMove(m);
	}

	private void sendMove(Move m) {
		// Measured from turnStart, which startTurn or setGameOver set when this turn began.
		long used = System.currentTimeMillis() - turnStart;
		byte[] d = new byte[11];
		System.arraycopy(ByteCodec.encodeShort(gameId), 0, d, 0, 2);
		d[2] = (byte) m.piece;
		d[3] = (byte) m.color;
		d[4] = (byte) m.fromRow;
		d[5] = (byte) m.fromCol;
		d[6] = (byte) m.toRow;
		d[7] = (byte) m.toCol;
		d[8] = (byte) m.promotion;
		// Stored in whole seconds and capped so the short cannot wrap. For example, 45,300 ms is
		// sent as 45.
		System.arraycopy(ByteCodec.encodeShort((short) Math.min(used / 1000, Short.MAX_VALUE)), 0, d, 9, 2);
		int result;
		synchronized (this) {
			// The own move is applied before it is sent. applyMove's side check then drops the
			// server's echo of it.
			moves.add(d);
			shown = moves.size();
			result = play(m);
			spend(m.color, used);
			canUndo = true;
		}
		// Type 79 reports a move that ends the game (mate or stalemate); type 77 reports an
		// ordinary move.
		connection.sendPacket((byte) (result != 0 ? 79 : 77), d);
		startTurn();
		if (result != 0)
			finish(result, m.color);
		TT365.isCurrentMark(this);
	}

	private void finish(int result, int mover) {
		// After a mate the loser is the side that cannot answer. A loser of 0 (white) maps to
		// result 2, a black win.
		int loser = 1 - mover;
		if (result == 1)
			endGame(loser == 0 ? 2 : 1, "[" + MessageReceiver.colorName(loser) + "]被将死！");
		else
			endGame(0, "逼和！");
	}

	/**
	 * The game is over: result 0 draw, 1 white wins, 2 black wins. The record is saved when
	 * auto-save is on.
	 */
	public final void endGame(int result, String message) {
		// Only the first call ends the game. Later calls from a time-out, a resignation or a
		// leaver do nothing, so the score is counted once.
		if (!playing)
			return;
		playing = false;
		stopClock();
		if (result == 1 || result == 2) {
			// Result 1 adds to scores[0] (white) and result 2 to scores[1] (black).
			scores[result - 1]++;
			status = MessageReceiver.colorName(result - 1) + "胜";
		} else {
			status = "和棋";
		}
		if (message != null && !message.equals(""))
			TT365.mainView.showDialog(message + status + "！", 0, null);
		// Only players save, and only when at least one move exists.
		if (autoSave && !observing && moves.size() > 0)
			saveToFile();
		TT365.isCurrentMark(this);
	}

	/** Begin (26): table, then the seats of white and black. */
	public final void enqueueEvent(Packet p) {
		// Payload: bytes 0-1 table, byte 2 the seat that plays white. At least four bytes are
		// required.
		if (p.type != 26 || p.payload == null || p.payload.length < 4)
			return;
		// Side 0 (white) is the seat named at 2: the players are put in side order.
		if (p.payload[2] == 1) {
			Book t = playerInfos[0];
			playerInfos[0] = playerInfos[1];
			playerInfos[1] = t;
		}
		if (!observing)
			seat = (byte) (playerInfos[0].index == connection.userId ? 0 : 1);
		synchronized (this) {
			// Reset under the lock because tick and draw read the moves and the grids from other
			// threads.
			moves.clear();
			shown = 0;
			setStartPosition();
		}
		defaultPerspective = seat;
		playing = true;
		pauseRequested = resignOffered = false;
		// Must run before setGameOver, which copies the fresh timeLeft values into the display
		// snapshots.
		loadTimeControl();
		setGameOver(true);
		status = "开始对局";
		TT365.isCurrentMark(this);
	}

	// ================================ requests (undo, draw, resign) and their answers

	private void sendSide(byte type) {
		// Three bytes: the table id, then the sender's seat.
		byte[] d = new byte[3];
		System.arraycopy(ByteCodec.encodeShort(gameId), 0, d, 0, 2);
		d[2] = seat;
		connection.sendPacket(type, d);
	}

	/** Asks the opponent to take back to before the own last move (72). */
	public final void sendUndoRequest() {
		// back is the number of moves to keep. With 4 moves played and seat 0 to move again, back
		// goes 3→2, taking back both the reply and the own move. When the opponent is to move,
		// only the own last move goes.
		int back = moves.size() - 1;
		if (back >= 0 && sideToMove() == seat)
			back--;
		if (back < 0) {
			TT365.mainView.showDialog("没有可悔的棋！", 0, null);
			return;
		}
		byte[] d = new byte[5];
		System.arraycopy(ByteCodec.encodeShort(gameId), 0, d, 0, 2);
		d[2] = seat;
		// Bytes 3-4 carry that move count.
		System.arraycopy(ByteCodec.encodeShort((short) back), 0, d, 3, 2);
		waitingReply = true;
		connection.sendPacket((byte) 72, d);
	}

	/** Offers a draw (45). */
	public final void sendDrawAccept() {
		waitingReply = true;
		sendSide((byte) 45);
	}

	/** Resigns (43); the opponent is told with 44. */
	public final void sendDrawRequest() {
		sendSide((byte) 43);
		// The resigning seat loses, so seat 0 gives result 2.
		endGame(seat == 0 ? 2 : 1, "[" + MessageReceiver.colorName(seat) + "]认输了！");
	}

	/** Asks the player to agree to a request of the opponent: 45 draw, 72 undo. */
	public final void showRequest(final byte type, final byte side, final short value) {
		// AlertDialog must be built and shown on the Android UI thread, and this method can be
		// called from the connection's code path.
		TT365.instance.runOnUiThread(new Runnable() {
			public void run() {
				alertType = type;
				alertValue = side;
				alertId = value;
				String what = type == 72 ? "要悔棋" : "提和";
				alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("询问")
						.setMessage("[" + MessageReceiver.colorName(side) + "]" + what + "，您同意吗？")
						.setPositiveButton("同意", new ActionDispatchListener(ChessGame.this))
						.setNegativeButton("放弃", new SendStateListener(ChessGame.this)).create();
				// Touching outside, the back key and cancel are all blocked, so the request is
				// only closed by one of its two buttons.
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
				alertDialog.setOnKeyListener(new BackKeyBlockListener(ChessGame.this));
				alertDialog.show();
			}
		});
	}

	/** Confirms a menu action: 73 undo, 46 draw, 44 resign. */
	private void confirm(final byte type, final String text) {
		TT365.instance.runOnUiThread(new Runnable() {
			public void run() {
				// Only the action type is recorded. The confirm handler acts for the own seat.
				alertType = type;
				AlertDialog d = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(text)
						.setPositiveButton("确定", new ActionDispatchListener(ChessGame.this))
						.setNegativeButton("取消", new CancelClickListener(ChessGame.this)).create();
				d.setOnKeyListener(new BackKeyIgnoreListener(ChessGame.this));
				d.show();
			}
		});
	}

	/** The time dialog (cch_st): the opponent's settings to agree to, or own ones to propose. */
	public final void showTimeSetting(final boolean proposed) {
		TT365.instance.runOnUiThread(new Runnable() {
			public void run() {
				View content = LayoutInflater.from(TT365.instance).inflate(R.layout.cch_st, null);
				// When proposed is false, these are the own settings to send, and the OK handler
				// is given the view to read the fields from. When true, they are the opponent's
				// settings to accept or refuse.
				if (!proposed)
					alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("设置时间").setView(content)
							.setPositiveButton("确定", new TimeMoveClickListener(ChessGame.this, content)).create();
				else
					alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("对方设置的时间").setView(content)
							.setPositiveButton("同意", new ConfirmClickListener(ChessGame.this))
							.setNegativeButton("放弃", new TimeSetClickListener(ChessGame.this)).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
				alertDialog.setOnKeyListener(new KeyBlockListener(ChessGame.this));
				// The fields are prefilled with the current settings. If a field is missing, the
				// dialog is still shown.
				try {
					((EditText) content.findViewById(R.id.time1_tx)).setText("" + willTimeN[0]);
					((EditText) content.findViewById(R.id.moveN1_tx)).setText("" + willMoveN[0]);
					((EditText) content.findViewById(R.id.time2_tx)).setText("" + willTimeN[1]);
					((EditText) content.findViewById(R.id.moveN2_tx)).setText("" + willMoveN[1]);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				alertDialog.show();
			}
		});
	}

	/** Own time settings refused: the player is asked to set them again. */
	public final void sendStatus() {
		showTimeSetting(false);
	}

	// ================================ clocks

	/** Time settings: minutes and moves of period 0, of period 1, then the clock state. */
	public final void setBounds(short[] d) {
		// Expected layout is {period-0 minutes, period-0 moves, period-1 minutes, period-1 moves,
		// optional clock state}. For example, {30, 40, 15, 20} gives 1,800,000 ms for the first 40
		// moves, then 15 more minutes every 20 moves.
		for (int i = 0; i < 2; i++) {
			willTimeN[i] = d[i * 2];
			willMoveN[i] = d[i * 2 + 1];
			willTimeMs[i] = willTimeN[i] * 60000L;
		}
		if (d.length > 4)
			clockState = (byte) d[4];
	}

	public final void loadTimeControl() {
		for (int i = 0; i < 2; i++) {
			// Both sides start in period 0 with no time used.
			timeLeft[i] = willTimeMs[0];
			movesLeft[i] = willMoveN[0];
			usedTimes[i] = 0;
		}
	}

	/** Restarts the clocks from their settings; run starts the ticking. */
	public final void setGameOver(boolean run) {
		for (int i = 0; i < 2; i++) {
			ids[i] = timeLeft[i];
			draws[i] = 0;
		}
		// Any running clock is stopped first, so only one timer ever ticks.
		stopClock();
		turnStart = System.currentTimeMillis();
		// No clock runs for a replay or an untimed game (period-0 time 0). The first tick comes
		// one second after start.
		if (run && !replay && willTimeMs[0] > 0) {
			clock = new Timer();
			clock.schedule(new java.util.TimerTask() {
				public void run() {
					tick();
				}
			}, 1000L, 1000L);
		}
	}

	private void stopClock() {
		if (clock != null)
			clock.cancel();
		clock = null;
	}

	private void spend(int side, long used) {
		// timeLeft may go below zero. usedTimes keeps whole seconds in a short for the saved
		// record.
		timeLeft[side] -= used;
		usedTimes[side] += (short) (used / 1000);
		// A period-0 move count of 0 means no move control. Otherwise each move counts down, and
		// at zero the period-1 time is added. With {30, 40, 15, 20}, the 40th move adds 900,000 ms
		// and resets the count to 20; a period-1 count of 0 reuses period 0's count.
		if (willMoveN[0] > 0 && --movesLeft[side] <= 0) {
			timeLeft[side] += willTimeMs[1];
			movesLeft[side] = willMoveN[1] > 0 ? willMoveN[1] : willMoveN[0];
		}
	}

	private void startTurn() {
		// ids holds each side's time at the turn start and draws holds the elapsed time. tick
		// grows draws only for the side to move.
		turnStart = System.currentTimeMillis();
		for (int i = 0; i < 2; i++) {
			ids[i] = timeLeft[i];
			draws[i] = 0;
		}
	}

	/** Each second: the side to move uses its time; the own side running out reports it (74). */
	private void tick() {
		// The timer cancels itself once the game has ended or the table is closed.
		if (!playing || destroyed) {
			stopClock();
			return;
		}
		int s;
		boolean out;
		synchronized (this) {
			s = sideToMove();
			draws[s] = System.currentTimeMillis() - turnStart;
			// Only the local player's own flag fall is detected here; watchers never report one.
			out = !observing && s == seat && ids[s] - draws[s] <= 0;
		}
		if (out) {
			// endGame clears playing, so the next tick stops the timer.
			sendSide((byte) 74);
			endGame(s == 0 ? 2 : 1, "[" + MessageReceiver.colorName(s) + "]超时被判负！");
		}
		TT365.isCurrentMark(this);
	}

	// ================================ players and watchers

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

	public final void setSeatState(int side, byte state, boolean redraw) {
		seatStates[side] = state;
		if (redraw)
			TT365.isCurrentMark(this);
	}

	public final void setReadyFlag(boolean r) {
		ready = r;
	}

	/** A player left the table; a game in progress is lost by the leaver. */
	public final void onPlayerExit(int side) {
		// During a game the leaver loses. Otherwise the exit is only announced.
		if (playing)
			endGame(side == 0 ? 2 : 1, "[" + playerInfos[side].title + "]离开了！");
		else
			TT365.mainView.showDialog("[" + playerInfos[side].title + "]离开了！", 0, null);
	}

	public final boolean hasDialogs() {
		// True while a request dialog is showing, or while the promotion chooser, style editor or
		// menu is open.
		return alertDialog != null && alertDialog.isShowing() || chatLog != null || styleEditor != null
				|| menu.pendingTap;
	}

	public final void drawPending() {
		TT365.isCurrentMark(this);
	}

	/** A table chat arrived; it is shown at once when chat is on. */
	public final void notifyChat(boolean layout) {
		if (chatEnabled)
			TT365.isCurrentMark(this);
	}

	// ================================ avatars (TimeoutTask)

	public final boolean needsRedraw() {
		return hasDialogs();
	}

	public final void layoutTopBox() {
		// At most one avatar timer is scheduled at a time, and none once the table is closed. The
		// timer fires after 80 ms.
		if (destroyed || timer != null)
			return;
		timer = new Timer();
		timerTask = new TimeoutTask(this);
		timer.schedule(timerTask, 80L);
	}

	// ================================ records

	/** The record of a saved game: players, then the moves as (command, payload) entries. */
	public final void setMoveList(SaveRecord record) {
		if (record == null)
			return;
		// Labels are optional. When present, they give white's and black's names in that order.
		for (int i = 0; i < 2 && record.labels != null; i++)
			playerInfos[i].title = record.labels[i];
		moves.clear();
		if (record.entries != null)
			for (int i = 0; i < record.entries.length; i++)
				if (record.entries[i].payload != null && record.entries[i].payload.length >= 11)
					moves.add(record.entries[i].payload);
		// The record opens at the start position only after the caller steps with gotoStep.
		shown = 0;
	}

	/** Writes the record to <dataDir>/chess/qipus/<date><white>-<black>(<n>).qp. */
	public final void saveToFile() {
		RandomAccessFile raf = null;
		try {
			File dir = new File(new File(TT365.dataDir, "chess"), "qipus");
			dir.mkdirs();
			long now = System.currentTimeMillis();
			// The name ends with the current ms mod 1,000,000, so two saves of the same pairing
			// differ. For example, a time ending in ...123456789 gives "(456789)".
			File f = new File(dir, TimeFormat.formatDate(now) + playerInfos[0].title + "-" + playerInfos[1].title
					+ "(" + now % 1000000 + ").qp");
			// The loader needs a non-empty first name.
			String white = playerInfos[0].title == null || playerInfos[0].title.equals("") ? MessageReceiver.colorName(0)
					: playerInfos[0].title;
			byte[][] s = { ByteCodec.encodeUtf8(white), ByteCodec.encodeUtf8(playerInfos[1].title),
					ByteCodec.encodeUtf8("于" + TimeFormat.formatDateTime(now)) };
			// The body is 16 bytes of per-side stats (a 4-byte score and 4 bytes of seconds used),
			// a 2-byte move count, then 14 bytes per move: command 78, length 11, payload. For
			// example, 10 moves give 18 + 140 = 158 bytes.
			int n = moves.size(), len = 18 + n * 14;
			byte[] body = new byte[len];
			for (int i = 0; i < 2; i++) {
				System.arraycopy(ByteCodec.encodeInt((int) scores[i]), 0, body, i * 8, 4);
				System.arraycopy(ByteCodec.encodeInt(usedTimes[i]), 0, body, i * 8 + 4, 4);
			}
			System.arraycopy(ByteCodec.encodeShort((short) n), 0, body, 16, 2);
			for (int i = 0, p = 18; i < n; i++, p += 14) {
				body[p] = 78;
				System.arraycopy(ByteCodec.encodeShort((short) 11), 0, body, p + 1, 2);
				System.arraycopy((byte[]) moves.get(i), 0, body, p + 3, 11);
			}
			raf = new RandomAccessFile(f, "rw");
			// Truncates the file in case one already exists under that name.
			raf.setLength(0);
			// The header holds a byte 4, the board perspective, and the low byte of activeSlot.
			// Next come the three string lengths and a body length.
			raf.write(new byte[] { 4, defaultPerspective, (byte) activeSlot });
			raf.write(ByteCodec.encodeInt(s[0].length));
			raf.write(ByteCodec.encodeInt(s[1].length));
			raf.write(ByteCodec.encodeInt(s[2].length));
			raf.write(ByteCodec.encodeInt(len - 16));
			// Each player's name is followed by that player's 8-byte timestamp, then the date
			// text.
			raf.write(s[0]);
			raf.write(ByteCodec.encodeLong(playerInfos[0].timestamp));
			raf.write(s[1]);
			raf.write(ByteCodec.encodeLong(playerInfos[1].timestamp));
			raf.write(s[2]);
			raf.write(body);
			TT365.mainView.showDialog("棋谱已保存！", 0, null);
		} catch (Throwable e) {
			e.printStackTrace();
			TT365.mainView.showDialog("棋谱保存失败！", 0, null);
		}
		// Runs after both success and failure, so the file is closed either way.
		FileUtil.syncAndClose(raf);
	}

	// ================================ look (board/view)

	private void loadStyle() {
		try {
			// Reads the same preference file name that the room uses for its lobby options.
			android.content.SharedPreferences p = TT365.instance.getSharedPreferences("CB_Set", 0);
			boardColorB = new ArgbColor(p.getInt("CB_Set_Dark", boardColorB.getArgb()), false);
			darkSquare = new ArgbColor(p.getInt("CB_Set_Light", darkSquare.getArgb()), false);
			autoSave = p.getBoolean("CB_Set_AutoSave", true);
			// The default piece sheet is loaded from the app's assets.
			pieceSource = imageInfo(p.getString("CB_Set_Pieces", "chess/iimages/qz1.png"));
			loadPieces(pieceSource);
			String board = p.getString("CB_Set_Board", null);
			// A board picture is loaded only if one was saved before.
			if (board != null)
				setRightImage(imageInfo(board), null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static ImageInfo imageInfo(String name) {
		ImageInfo item = new ImageInfo();
		// A leading "/" means a file path; anything else is an asset name. imageName turns an item
		// back into the same string, so saved choices reload the same way.
		if (name.startsWith("/"))
			item.file = new File(name);
		else
			item.fileName = name;
		return item;
	}

	private static BitmapHolder loadImage(ImageInfo item) {
		BitmapHolder h = new BitmapHolder();
		if (item.fileName != null)
			BitmapHolder.loadFromAssets(h, TT365.instance.getAssets(), item.fileName, 1);
		else
			BitmapHolder.loadFromFile(h, item.file, 1);
		// Null when the bitmap failed to load, so callers keep the previous image.
		return h.bitmap != null ? h : null;
	}

	private static String imageName(ImageInfo item) {
		return item.fileName != null ? item.fileName : item.file.getAbsolutePath();
	}

	private void loadPieces(ImageInfo item) {
		BitmapHolder h = loadImage(item);
		if (h != null) {
			backgroundImage = h;
			// The sheet has six columns, one per piece kind.
			cellSize = h.width / 6;
		}
	}

	/** The colour picker's value: the light squares. */
	public final void setMoveList(ArgbColor c) {
		boardColorA = c;
		darkSquare = c;
		TT365.isCurrentMark(this);
	}

	/** A piece set was chosen in the style editor. */
	public final void setLeftImage(ImageInfo item, boolean apply) {
		pieceSource = item;
		// With apply false, the choice is only recorded, for saveStats.
		if (apply)
			loadPieces(item);
	}

	/** A board picture was chosen; the dark squares are tinted over it, in color when given. */
	public final void setRightImage(ImageInfo item, ArgbColor color) {
		boardSource = item;
		boardImage = loadImage(item);
		// A null colour keeps the current tint.
		if (color != null)
			boardColorB = color;
	}

	/** Keeps the style and the auto-save choice. */
	public final void saveStats(boolean save) {
		autoSave = save;
		try {
			android.content.SharedPreferences.Editor ed = TT365.instance.getSharedPreferences("CB_Set", 0).edit();
			ed.putInt("CB_Set_Dark", boardColorB.getArgb());
			ed.putInt("CB_Set_Light", darkSquare.getArgb());
			ed.putBoolean("CB_Set_AutoSave", autoSave);
			if (pieceSource != null)
				ed.putString("CB_Set_Pieces", imageName(pieceSource));
			if (boardSource != null)
				ed.putString("CB_Set_Board", imageName(boardSource));
			// commit writes synchronously before returning.
			ed.commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Opens or closes the style editor. */
	public final void setSpeakerphone(boolean open) {
		if (open && styleEditor == null)
			styleEditor = new BoardController(this);
		else if (!open)
			styleEditor = null;
		TT365.isCurrentMark(this);
	}

	// ================================ menu

	@Override
	public final void onItemClick(int index, String label, Object sender) {
		// Any choice closes the menu.
		menu.pendingTap = false;
		if (label.equals("离开")) {
			if (replay) {
				reset2();
				// A replay table is closed and its panel removed. A live table hands leaving to
				// the room with its table id.
				com.tt365.TT365View.removePanel(com.tt365.TT365View.getSelectedPanel());
				com.tt365.TT365View.clampSelectedIndex();
			} else
				connection.createPanel(gameId, true);
		} else if (label.equals("棋盘设置")) {
			setSpeakerphone(true);
		} else if (label.equals("对局者")) {
			activeDialog = new GameView(this);
			activeDialog.setBounds4(bounds.left, bounds.top, bounds.width, bounds.height);
		} else if (replay) {
			// For example, from shown 3, "上一步" asks for 2 and "下一步" for 4. gotoStep clamps, so
			// stepping past either end stays there.
			int n = label.equals("开局") ? 0 : label.equals("上一步") ? shown - 1 : label.equals("下一步") ? shown + 1
					: moves.size();
			gotoStep(n);
		} else if (label.equals("保存棋谱")) {
			TT365.instance.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage("保存本局棋谱？")
							.setPositiveButton("确定", new SaveConfirmListener(ChessGame.this, "Save"))
							.setNegativeButton("取消", new CancelClickListener(ChessGame.this)).create().show();
				}
			});
		} else if (observing) {
			TT365.mainView.showDialog("旁观者不能" + label + "！", 0, null);
		} else if (label.equals("设置时间")) {
			// Time can only be set between games.
			if (playing)
				TT365.mainView.showDialog("对局中不能设置时间！", 0, null);
			else
				sendStatus();
		} else if (!playing) {
			TT365.mainView.showDialog("对局尚未开始！", 0, null);
		} else if (label.equals("悔棋")) {
			confirm((byte) 73, "您要悔棋吗？");
		} else if (label.equals("提和")) {
			confirm((byte) 46, "您要提和吗？");
		} else if (label.equals("认负")) {
			confirm((byte) 44, "您要认负吗？");
		}
		TT365.isCurrentMark(this);
	}

	// ================================ LayoutPanel

	private void layoutPromotion() {
		if (chatLog == null)
			return;
		// The chooser is four cells wide plus five 15-pixel gaps, capped at the panel width. For
		// example, a cell of 49 gives 271.
		int w = Math.min(bounds.width, cellSize * 4 + 5 * 15);
		chatLog.bounds.left = bounds.left + (bounds.width - w) / 2;
		chatLog.bounds.width = w;
		chatLog.bounds.height = chatLog.headerHeight + cellSize + 30 + chatLog.footerHeight;
		// The chooser is centred over the board.
		chatLog.bounds.top = boardRect.top + (boardRect.height - chatLog.bounds.height) / 2;
		int bw = ChatLayout.lineHeight * 4;
		chatLog.okButton.setBounds(chatLog.bounds.left + (w - bw) / 2,
				chatLog.bounds.top + chatLog.bounds.height - chatLog.footerHeight + 2, bw, chatLog.footerHeight - 4);
	}

	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		bounds.left = left;
		bounds.top = top;
		bounds.width = width;
		bounds.height = height;
		// The square size is the smaller of the width and the height above the divider less two
		// text lines, divided by 8. For example, width 480, 600 pixels to the divider and a
		// 30-pixel line give min(480, 540) / 8 = 60.
		int size = Math.min(width, dividerY - top - ChatLayout.lineHeight * 2) / 8;
		boardRect.left = left + (width - size * 8) / 2;
		// One text line above the board holds the top player; the line below it holds the bottom
		// player and the status.
		boardRect.top = top + ChatLayout.lineHeight;
		boardRect.width = boardRect.height = size * 8;
		chatRect.left = left;
		chatRect.top = boardRect.top + boardRect.height + ChatLayout.lineHeight;
		chatRect.width = width;
		chatRect.height = dividerY - chatRect.top;
		// The chat panel is laid out only when its area is taller than one line, the same test
		// draw uses.
		if (chatPanel != null && chatRect.height > ChatLayout.lineHeight)
			chatPanel.setBounds(chatRect.left, chatRect.top, chatRect.width, chatRect.height);
		if (activeDialog != null)
			activeDialog.setBounds4(left, top, width, height);
		layoutPromotion();
	}

	/** Square under screen point (x, y) as {col, row}, or null; the own side is at the bottom. */
	private int[] square(int x, int y) {
		int s = boardRect.width / 8;
		if (s <= 0 || x < boardRect.left || y < boardRect.top || x >= boardRect.left + s * 8 || y >= boardRect.top + s * 8)
			return null;
		int c = (x - boardRect.left) / s, r = (y - boardRect.top) / s;
		// From black's perspective the screen is flipped both ways. For example, a tap on the
		// top-left square gives (7, 7).
		return defaultPerspective == 1 ? new int[] { 7 - c, 7 - r } : new int[] { c, r };
	}

	@Override
	public final void draw(Canvas canvas) {
		if (activeDialog != null) {
			activeDialog.draw(canvas);
			return;
		}
		Paint paint = ChatLayout.getSizePaint();
		paint.setARGB(255, 255, 255, 255);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, dividerY, paint);
		int s = boardRect.width / 8;
		BitmapHolder texture = boardImage;
		// When a board picture is set, it is drawn first. The squares over it then use alpha 0 on
		// even squares and 128 on odd ones, so the picture shows through.
		if (texture != null && texture.drawable != null) {
			texture.drawable.setBounds(boardRect.left, boardRect.top, boardRect.left + s * 8, boardRect.top + s * 8);
			texture.drawable.draw(canvas);
		}
		synchronized (this) {
			for (int c = 0; c < 8; c++)
				for (int r = 0; r < 8; r++) {
					// Board coordinates become screen cells, flipped for the black perspective as
					// in square().
					int vc = defaultPerspective == 1 ? 7 - c : c, vr = defaultPerspective == 1 ? 7 - r : r;
					int x = boardRect.left + vc * s, y = boardRect.top + vr * s;
					paint.setColor(((c + r) % 2 == 0 ? darkSquare : boardColorB).getArgb());
					if (texture != null)
						paint.setAlpha((c + r) % 2 == 0 ? 0 : 128);
					canvas.drawRect(x, y, x + s, y + s, paint);
					paint.setAlpha(255);
					if (c == selCol && r == selRow) {
						paint.setARGB(255, 255, 255, 0);
						canvas.drawRect(x, y, x + s, y + s, paint);
					}
					int kind = boardLayer.get(c, r);
					if (kind > 0)
						drawPiece(canvas, paint, kind, boardColors.get(c, r), x, y, s);
				}
		}
		paint.setARGB(255, 0, 0, 0);
		for (int i = 0; i < 2; i++) {
			int side = i == 0 ? 1 - defaultPerspective : defaultPerspective;
			int y = i == 0 ? bounds.top + ChatLayout.ascent : boardRect.top + boardRect.height + ChatLayout.ascent;
			// The clock is shown only for timed games and is clamped at 0 once a flag has fallen.
			String clockText = willTimeMs[0] > 0 ? " " + TimeFormat.formatDuration(Math.max(0, ids[side] - draws[side])) : "";
			canvas.drawText(MessageReceiver.colorName(side) + ":" + playerInfos[side].title + clockText
					+ (playing && sideToMove() == side ? " ←" : ""), bounds.left + 4, y, paint);
		}
		if (status != null && !status.equals(""))
			canvas.drawText(status, bounds.left + bounds.width - (int) paint.measureText(status) - 4,
					boardRect.top + boardRect.height + ChatLayout.ascent, paint);
		if (chatPanel != null && chatRect.height > ChatLayout.lineHeight)
			chatPanel.draw(canvas);
		if (chatLog != null)
			chatLog.draw(canvas);
		if (styleEditor != null)
			drawStyle(canvas);
		if (menu.pendingTap)
			menu.draw(canvas);
		super.draw(canvas);
	}

	private void drawPiece(Canvas canvas, Paint paint, int kind, int color, int x, int y, int s) {
		if (backgroundImage == null || backgroundImage.drawable == null) {
			paint.setColor(color == 0 ? 0xffffffff : 0xff000000);
			canvas.drawCircle(x + s / 2, y + s / 2, s * 2 / 5, paint);
			paint.setColor(color == 0 ? 0xff000000 : 0xffffffff);
			// Without a piece sheet, a letter is drawn instead. For example, kind 4 gives "Q".
			String t = "RNBQKP".substring(kind - 1, kind);
			canvas.drawText(t, x + (s - paint.measureText(t)) / 2, y + (s + ChatLayout.ascent) / 2, paint);
			return;
		}
		// Sheet row 0 holds black (side 1), row 1 white; columns follow the piece kinds.
		canvas.save();
		canvas.clipRect(x, y, x + s, y + s, Region.Op.INTERSECT);
		// The sheet is drawn at 6s x 2s and shifted so that the wanted cell lands on the clipped
		// square. For example, a white knight (kind 2, colour 0) uses sheet column 1, row 1.
		int ox = (kind - 1) * s, oy = (1 - color) * s;
		backgroundImage.drawable.setBounds(x - ox, y - oy, x - ox + s * 6, y - oy + s * 2);
		backgroundImage.drawable.draw(canvas);
		canvas.restore();
	}

	private void drawStyle(Canvas canvas) {
		BoardController st = styleEditor;
		// The style editor splits the area above the divider into three equal bands.
		int h = (dividerY - bounds.top) / 3;
		st.menuView.setBounds(bounds.left, bounds.top, bounds.width, h);
		st.boardView.setBounds3(bounds.left, bounds.top + h, bounds.width, h);
		st.toolPanel.setBounds(bounds.left, bounds.top + h * 2, bounds.width, dividerY - bounds.top - h * 2);
		st.menuView.draw(canvas);
		st.boardView.draw(canvas);
		st.toolPanel.draw(canvas);
	}

	/** Press. */
	@Override
	public final void setSize(int x, int y) {
		if (activeDialog != null) {
			activeDialog.setSize(x, y);
			return;
		}
		// A press below the divider only marks the menu button as pressed; the release in
		// setScroll opens the menu.
		if (y >= dividerY) {
			int zone = hitTest(x, y);
			if (zone == 1) {
				bottomBox.disabled = true;
				bottomBox.drawToSurface();
			}
			return;
		}
		// While the menu is open, a press outside it closes the menu and is not passed on.
		if (menu.pendingTap) {
			if (menu.contains(x, y))
				menu.onTouchDown(x, y);
			else
				menu.pendingTap = false;
			return;
		}
		if (styleEditor != null) {
			int h = (dividerY - bounds.top) / 3;
			if (y < bounds.top + h)
				styleEditor.menuView.onPress(x, y);
			else if (y < bounds.top + h * 2)
				styleEditor.boardView.onTouchDown(x, y);
			else
				styleEditor.toolPanel.onTouchDown(x, y);
			return;
		}
		if (chatLog != null) {
			chatLog.handleTouch(x, y);
			return;
		}
		if (chatPanel != null && y >= chatRect.top)
			chatPanel.onTouchDown(x, y);
	}

	/** Drag. */
	@Override
	public final void setPosition(int x, int y) {
		if (activeDialog != null)
			activeDialog.setPosition(x, y);
		else if (styleEditor != null)
			styleEditor.forwardTouch(x, y);
		else if (chatPanel != null && y >= chatRect.top && chatLog == null)
			chatPanel.onTouchMove(x, y);
	}

	/** Release: the menu button, the menu, the style editor, the promotion chooser or the board. */
	@Override
	public final void setScroll(int x, int y) {
		if (activeDialog != null) {
			activeDialog.setScroll(x, y);
			return;
		}
		// The menu opens only if the release also lands on the button that was pressed.
		if (bottomBox.disabled) {
			bottomBox.disabled = false;
			if (hitTest(x, y) == 1) {
				int w = ChatLayout.lineHeight * 6, h = ScrollList.ITEM_HEIGHT * menu.items.length + 4;
				// The menu is right-aligned and ends at the divider, clipped to the panel height
				// when it has many items.
				menu.setBounds(bounds.left + bounds.width - w, Math.max(bounds.top, dividerY - h), w, Math.min(h, dividerY - bounds.top));
				menu.pendingTap = true;
			}
			TT365.isCurrentMark(this);
			return;
		}
		if (menu.pendingTap) {
			menu.onTouchUp(y);
			TT365.isCurrentMark(this);
			return;
		}
		if (styleEditor != null) {
			int h = (dividerY - bounds.top) / 3;
			if (y < bounds.top + h)
				styleEditor.menuView.postTouchUp(x, y);
			else if (y < bounds.top + h * 2)
				styleEditor.boardView.sendTouchEnd(x, y);
			else
				styleEditor.toolPanel.onTouchUp(x, y);
			TT365.isCurrentMark(this);
			return;
		}
		if (chatLog != null) {
			chatLog.handleRelease(x, y);
			TT365.isCurrentMark(this);
			return;
		}
		if (chatPanel != null && y >= chatRect.top) {
			chatPanel.onTouchUp(x, y);
			return;
		}
		int[] sq = square(x, y);
		// Board taps count only for a player on their own turn in a live game.
		if (sq == null || replay || observing || !playing || sideToMove() != seat)
			return;
		// With a selection, a tap on an empty square or an opponent piece tries the move, and the
		// selection is cleared first. A tap on an own piece selects it instead.
		if (selCol >= 0 && (boardLayer.get(sq[0], sq[1]) == 0 || boardColors.get(sq[0], sq[1]) != seat)) {
			int fc = selCol, fr = selRow;
			selCol = selRow = -1;
			tryMove(fc, fr, sq[0], sq[1]);
		} else if (boardLayer.get(sq[0], sq[1]) > 0 && boardColors.get(sq[0], sq[1]) == seat) {
			selCol = sq[0];
			selRow = sq[1];
		}
		TT365.isCurrentMark(this);
	}

	@Override
	public final Frame getController() {
		return bounds;
	}

	@Override
	public final boolean isFinished() {
		return destroyed;
	}

	@Override
	public final boolean isPlaying() {
		return playing;
	}

	@Override
	public final boolean isReady() {
		return !destroyed;
	}

	@Override
	public final void release() {
	}

	/** The table is closed. */
	@Override
	public final void reset2() {
		// playing is cleared before the timers stop, so a tick already running stops itself
		// instead of acting.
		destroyed = true;
		playing = false;
		stopClock();
		if (timer != null)
			timer.cancel();
		timer = null;
		if (chatPanel != null)
			chatPanel.close();
	}

	@Override
	public final void setEnabled(boolean enabled) {
	}

	@Override
	public final void setVisible(boolean visible) {
		// Hiding the table drops the players view.
		if (!visible)
			activeDialog = null;
	}

	// ================================ PanelHost (the table chat)

	@Override
	public final boolean isBusy() {
		return hasDialogs() || activeDialog != null;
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
		return chatRect;
	}

	@Override
	public final TreeNode getChatInfo() {
		return null;
	}

	@Override
	public final void drawSprite(ScrollableList menu, int sx, int sy, int sw, int sh, boolean flag) {
		// Only places the given list; nothing is drawn here.
		menu.setBounds(sx, sy, sw, sh);
	}

	@Override
	public final void refresh() {
		TT365.isCurrentMark(this);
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
		return chatPanel;
	}
}
