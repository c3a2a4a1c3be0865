/*
 * Runs one army chess table as a screen panel: it keeps the board, checks and plays moves by the
 * rules below, trades table packets through the connection, replays and saves game records and
 * layout files, draws the board and routes touches. Touches arrive as press, drag and release
 * (setSize, setPosition, setScroll) and go to the first open overlay (layout list, settings
 * screen, player screen, popup menu), else to the bar buttons or the board. A board tap swaps two
 * own pieces during set-up, or selects a piece and calls sendMove during play; server moves come
 * in through applyMove. Both paths go through playMove, which changes board, turn and the
 * last-move marks. board, startBoard, moves and mode are the state shared by play, replay, saving
 * and drawing, and each change asks for a redraw through TT365.isCurrentMark(this).
 */
package com.tt365.chess2;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.IntArraySum;
import com.tt365.LayoutPanel;
import com.tt365.LayoutPanel2;
import com.tt365.ListItem;
import com.tt365.MoveType;
import com.tt365.Packet;
import com.tt365.QiPuFile;
import com.tt365.RowTable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.ViewCallback;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.i.board.JunqiBoardScreen;
import com.tt365.net.ChatManager;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.Frame;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Timer;

/**
 * One army chess table: the 5 x 12 board, the opening layout, the moves and captures, the chat and
 * the player list. board[col][row] holds rank (RankNames) | side << 4, 0 when empty; side 0 (black)
 * holds rows 0-5, side 1 (red) rows 6-11, and rows 0 and 11 are the back rows.
 * Table packets (payloads start with the table number): out 25 ready (table, my id, seat, 30-byte
 * layout), 79 move, 81 move that ends the game (table, side, from col, row, to col, row), 43
 * resign and 45 draw offer (table, seat); in 72 a side's layout (table, side, 30 bytes), 26 begin
 * and 70 first move (table, side), 71 clocks (table, two shorts), 78 and 80 moves.
 */
public final class ChessGame extends ChatLayout implements LayoutPanel, ViewCallback, PanelHost, ItemClickListener {
	// The 25 layout places of a half in .buju, save and layout order: depth from the front row
	// (0) to the back row (5), and column. The 5 camps are left out.
	static final int[] SLOT_D = {0,0,0,0,0,1,1,1,2,2,2,2,3,3,3,4,4,4,4,4,5,5,5,5,5};
	/**
	 * Indexes pair with SLOT_D; each depth lists only its non-camp columns. Depth 1 has columns 0,
	 * 2 and 4 because columns 1 and 3 there are camps, and depth 2 has 0, 1, 3 and 4 around the
	 * camp at column 2, so the six depths hold 5+3+4+3+5+5 = 25 places.
	 */
	static final int[] SLOT_C = {0,1,2,3,4,0,2,4,0,1,3,4,0,2,4,0,1,2,3,4,0,1,2,3,4};
	// Pieces of each rank in a full set (index = rank).
	static final int[] RANK_COUNT = {0,1,3,2,3,3,3,2,2,2,2,1,1};
	// System layout 1, also the starting layout before one is chosen.
	static final byte[] DEFAULT_LAYOUT = {10,9,8,7,6, 4,3,4, 11,6,3,12, 5,10,9, 8,7,2,6,4, 2,1,2,5,5};

	/**
	 * Its two encoded bytes start every payload this table sends (see tablePayload).
	 */
	public short tableTag = 0;
	/**
	 * Carries sends, my user id, the server address used when asking to save, and the leave
	 * request.
	 */
	public Connection connection = null;
	public ListItem listItem = null;
	public LayoutPanel activePanel = null;
	public Book[] players = new Book[2];
	/**
	 * The same array object as players, not a copy; a change through either name shows in both.
	 */
	public Book[] seats = players;
	/**
	 * Avatar cursors per side, refreshed from players[side].image each time drawBoard runs.
	 */
	public FrameCursor[] pieceCursors = new FrameCursor[2];
	/**
	 * Wins per side this session; finish adds one for the winner and nothing for a draw.
	 */
	public short[] scores = new short[2];
	/**
	 * Set from the two shorts of packet 71, side 0 first.
	 */
	public short[] clockTimes = new short[2];
	/**
	 * Watcher ids; every access in this class holds the list's own lock.
	 */
	public ArrayList observerIds = new ArrayList();
	/**
	 * -1 while watching or replaying; then every piece is drawn face up and board taps do nothing.
	 */
	public byte mySeat = -1;
	/**
	 * 1 draws rows and columns as stored; any other value mirrors both. It also picks the side
	 * drawn at the bottom slot, so that side's half is at the bottom: with 0, side 0 and row 0 sit
	 * at the bottom.
	 */
	public int colorOffset = 0;
	// 0 layout set-up, 1 replay of a record, 2 playing, 3 over.
	public int mode = 0;
	/**
	 * 0 board, 1 chat, 2 player table; the chat host reads and sets it through getMode and
	 * setMode.
	 */
	public int viewMode = 0;
	/**
	 * Side to move; playMove hands it to the other side after each move.
	 */
	public byte turn = 0;
	/**
	 * Indexed [column][row], 5 by 12; see the class comment for the byte layout.
	 */
	public byte[][] board = new byte[5][12];
	/**
	 * The position before the first move, used by replayTo and written by saveGame.
	 */
	public byte[][] startBoard = new byte[5][12];
	/**
	 * A side's layout is fixed once sent (sendReady) or received (loadSide); set-up editing and a
	 * second ready stop after that.
	 */
	public boolean[] marks = new boolean[2];
	/**
	 * Set when a side's commander is removed, so that side's flag is drawn face up for everyone.
	 */
	public boolean[] flagShown = new boolean[2];
	/**
	 * Message2 entries in play order: command 78 or 80 and the 7-byte payload (table, side, from,
	 * to).
	 */
	public ArrayList moves = new ArrayList();
	/**
	 * How many moves of the record replayTo has applied.
	 */
	public int replayIndex = 0;
	/**
	 * version and flags are written as bytes 1 and 2 of a saved record.
	 */
	public byte version = 1, flags = 1, displayVersion = 1;
	/**
	 * finish sets ended and gameOver; gameOver stops new avatar animation steps. awaitingAnswer
	 * set by offerDraw blocks a second offer.
	 */
	public boolean ended = false, gameOver = false, awaitingMatch = false, awaitingAnswer = false;
	/**
	 * prevSeatAway adds 断线 to side 0's line and nextSeatAway to side 1's; with disconnected set,
	 * my moves are played here but not sent.
	 */
	public boolean needsResync = false, nextSeatAway = false, prevSeatAway = false, disconnected = false;
	/**
	 * pendingRedraw is cleared when the board view is drawn. With autoSaveEnabled, finish writes
	 * the record here instead of asking through sendDBF.
	 */
	public boolean pendingRedraw = true, chatVisible = false, autoSaveEnabled = false;
	/**
	 * Outcome text for the end dialog and status line; saveGame stores it as the record label.
	 */
	public String result = "";
	/**
	 * Selected cell (-1 for none) drawn in red; the last move's two cells drawn in blue.
	 */
	public int selCol = -1, selRow = -1, lastFromCol = -1, lastFromRow = -1, lastToCol = -1, lastToRow = -1;
	// Dialog state read by MenuClickListener and SendListener.
	public byte actionCode = 0, actionArg = 0;
	/**
	 * Set to tableTag by confirmNow for the dialog listeners.
	 */
	public short targetId = 0;
	/**
	 * Player table shown when viewMode is 2.
	 */
	public GridTable boardPanel = null;
	/**
	 * Chat view shown when viewMode is 1 and handed out by getChatScreen.
	 */
	public ChatInputEditor chatLayer = null;
	/**
	 * While non-null it takes all drawing and touches.
	 */
	public LayoutPanel2 layoutList = null;
	/**
	 * Board settings screen; takes drawing and touches until destroyed; setDirty drops it.
	 */
	public JunqiBoardScreen settings = null;
	/**
	 * Player screen opened from the 玩家 menu item; takes drawing and touches while set.
	 */
	public PlayerMenuScreen selectedPiece = null;
	public com.tt365.CellView dialogPanel = null;
	/**
	 * Popup list built by openMenu; its picks come back through onItemClick.
	 */
	public ScrollableList menu = null;
	/**
	 * Bar buttons: a replay shows back and next, a live table shows layout and ready; menuButton
	 * replaces them once play starts.
	 */
	public MoveType menuButton = new MoveType("菜单", 2), readyButton = new MoveType("开始", 2),
			layoutButton = new MoveType("布局", 1), backButton = new MoveType("后退", 1), nextButton = new MoveType("前进", 2);
	// Board look, changed in the JunqiBoardScreen and kept in the JQ_Board preferences.
	public TextStyle[] pieceStyles = {new TextStyle(), new TextStyle()};
	/**
	 * Read from JQ_Board: lineColor fills the area behind the board, defaultCamp the camps,
	 * defaultStation the other posts, defaultLine the roads and defaultRail the railways.
	 */
	public ArgbColor defaultCamp, defaultStation, defaultLine, defaultRail, lineColor;
	/**
	 * When it has a first frame, that frame is drawn under the lines across the 5 by 13 cell area.
	 */
	public ImageInfo boardImage = null;
	/**
	 * Recomputed in setBounds4 from the cell size; labelWidth is twice pieceSize.
	 */
	public int pieceSize = 20, labelWidth = 40, rowSpacing = 4;
	/**
	 * Panel rectangle; getController and getBounds return this same object, and avatar pieces clip
	 * to it.
	 */
	public Frame bounds = new Frame();
	/**
	 * Cell size and board origin, derived in setBounds4 and used by cellX and cellY.
	 */
	public int cellW = 20, cellH = 20, boardLeft = 0, boardTop = 0;
	// Avatar animation, run by AnimationTask.
	public ViewPool pieces = null;
	public int animationCount = 0;
	/**
	 * Non-null while an animation step is pending; startNextStep schedules nothing while it is
	 * set.
	 */
	public Timer animationTimer = null;
	public AnimationTask currentAnimation = null;
	/**
	 * Rank names used to label piece faces.
	 */
	private RankNames names = new RankNames();

	public ChessGame(short table, boolean replay) {
		tableTag = table;
		// The accent colours are set before loadBoardSettings, which reads them as the defaults
		// for the text0 and text1 preferences: side 1 red, side 0 black.
		pieceStyles[1].accentColor = new ArgbColor(0xc0, 0, 0);
		pieceStyles[0].accentColor = new ArgbColor(0, 0, 0);
		loadBoardSettings();
		setBottomItem(replay ? nextButton : readyButton);
		setTopItem(replay ? backButton : layoutButton);
	}

	/** Fresh set-up: my half gets the default layout, the player list and chat are built. */
	public final void initialize() {
		// A new empty board, so the opponent's half stays empty until its layout arrives in packet
		// 72.
		board = new byte[5][12];
		if (mySeat >= 0)
			placeLayout(mySeat, DEFAULT_LAYOUT);
		// Avatars are taken only for seats that have a player.
		for (int i = 0; i < 2; i++)
			if (players[i] != null)
				pieceCursors[i] = players[i].image;
		boardPanel = new GridTable(this, 0);
		boardPanel.titles = new String[] {"角色", "名字", "积分", "称号"};
		RowTable table = new RowTable();
		table.columnTypes = new byte[] {0, 0, 1, 0};
		boardPanel.tableData = table;
		// One row per present player: side name, title, score and note.
		for (int i = 0; i < 2; i++)
			if (players[i] != null)
				table.addRow(new String[] {MessageReceiver.sideName("" + i), players[i].title, String.valueOf(players[i].score), players[i].note});
		table.sortOrder(); // the rows are drawn in this order
		chatLayer = new ChatInputEditor(0, this, 0);
		// The list gets row height lineHeight here; openMenu resets it to twice that before each
		// showing.
		menu = new ScrollableList(1, ChatLayout.lineHeight, 0);
		menu.listener = this;
		pendingRedraw = true;
	}

	// ------------------------------------------------------------------ rules

	static int rankOf(byte p) { return p & 15; }
	/**
	 * Bit 4 holds the side: 0x1B is rank 11 of side 1.
	 */
	static int sideOf(byte p) { return (p >> 4) & 1; }

	static boolean isCamp(int c, int r) {
		// Ten camps, five per half: columns 1 and 3 on rows 2, 4, 7, 9, and column 2 on rows 3 and
		// 8.
		return ((r == 2 || r == 4 || r == 7 || r == 9) && (c == 1 || c == 3)) || ((r == 3 || r == 8) && c == 2);
	}

	static boolean isHQ(int c, int r) {
		// Headquarters are columns 1 and 3 of the back rows 0 and 11.
		return (r == 0 || r == 11) && (c == 1 || c == 3);
	}

	static boolean onRail(int c, int r) {
		// Railway posts: all of rows 1, 5, 6, 10, and columns 0 and 4 from row 1 to row 10.
		return r == 1 || r == 5 || r == 6 || r == 10 || ((c == 0 || c == 4) && r >= 1 && r <= 10);
	}

	/** Two orthogonal neighbours joined by railway. Columns 1 and 3 do not cross the front line. */
	static boolean railLink(int c1, int r1, int c2, int r2) {
		// A railway step needs both ends on a railway post.
		if (!onRail(c1, r1) || !onRail(c2, r2))
			return false;
		if (r1 == r2)
			return Math.abs(c1 - c2) == 1 && (r1 == 1 || r1 == 5 || r1 == 6 || r1 == 10);
		if (c1 == c2 && Math.abs(r1 - r2) == 1)
			return c1 == 0 || c1 == 4 || (c1 == 2 && Math.min(r1, r2) == 5);
		return false;
	}

	/** One step by road: orthogonal, or diagonal to or from a camp; no crossing at columns 1 and 3. */
	static boolean roadLink(int c1, int r1, int c2, int r2) {
		// dc and dr are the column and row distances; a road step has dc + dr of 1, or 1 and 1 for
		// a diagonal.
		int dc = Math.abs(c1 - c2), dr = Math.abs(r1 - r2);
		if (dc + dr == 1)
			return !(dr == 1 && Math.min(r1, r2) == 5 && (c1 == 1 || c1 == 3));
		// Diagonals only touch a camp: (0,1)-(1,2) passes because (1,2) is a camp.
		return dc == 1 && dr == 1 && (isCamp(c1, r1) || isCamp(c2, r2));
	}

	/**
	 * Whether side may move its piece from (fc,fr) to (tc,tr): mines, flags and pieces in a
	 * headquarters stay; the target is empty or an enemy outside a camp; one road step, a straight
	 * run along the railway, or any railway path for an engineer.
	 */
	public final boolean canMove(int side, int fc, int fr, int tc, int tr) {
		byte p = board[fc][fr], q = board[tc][tr];
		// A move needs one of side's own pieces at the start and a different target cell.
		if (p == 0 || sideOf(p) != side || (fc == tc && fr == tr))
			return false;
		int rank = rankOf(p);
		// Mines, the flag and any piece standing in a headquarters cannot move.
		if (rank == RankNames.rankMine || rank == RankNames.rankFlag || isHQ(fc, fr))
			return false;
		// The target may not hold an own piece, and a piece in a camp cannot be attacked.
		if (q != 0 && (sideOf(q) == side || isCamp(tc, tr)))
			return false;
		// A single road step is checked first; anything longer must run on the railway.
		if (roadLink(fc, fr, tc, tr))
			return true;
		if (!onRail(fc, fr) || !onRail(tc, tr))
			return false;
		// An engineer may turn corners: a breadth-first search along railway links from the start
		// cell.
		if (rank == RankNames.rankEngineer) {
			boolean[][] seen = new boolean[5][12];
			ArrayList queue = new ArrayList();
			// Queue of {column, row}; remove(0) takes the oldest, so cells are visited nearest
			// first.
			queue.add(new int[] {fc, fr});
			seen[fc][fr] = true;
			while (!queue.isEmpty()) {
				int[] at = (int[]) queue.remove(0);
				for (int d = 0; d < 4; d++) {
					// d 0 to 3 step right, left, row +1 and row -1.
					int c = at[0] + (d == 0 ? 1 : d == 1 ? -1 : 0), r = at[1] + (d == 2 ? 1 : d == 3 ? -1 : 0);
					if (c < 0 || c > 4 || r < 0 || r > 11 || seen[c][r] || !railLink(at[0], at[1], c, r))
						continue;
					// The target is accepted when reached even if occupied, since an enemy there
					// was allowed above.
					if (c == tc && r == tr)
						return true;
					seen[c][r] = true;
					// Only empty cells pass the search on, so the path cannot jump over any piece.
					if (board[c][r] == 0)
						queue.add(new int[] {c, r});
				}
			}
			return false;
		}
		// Other pieces go along one straight line only.
		if (fc != tc && fr != tr)
			return false;
		int dc = Integer.signum(tc - fc), dr = Integer.signum(tr - fr);
		// Walks one cell at a time: each step must be a railway link and each cell before the
		// target empty. From (0,1) to (0,5) the links run down column 0 and rows 2 to 4 must be
		// empty.
		for (int c = fc, r = fr; c != tc || r != tr; c += dc, r += dr) {
			if (!railLink(c, r, c + dc, r + dr))
				return false;
			if ((c + dc != tc || r + dr != tr) && board[c + dc][r + dr] != 0)
				return false;
		}
		return true;
	}

	/**
	 * The outcome of an attack: 1 the attacker takes the place, 0 both are removed, -1 the
	 * attacker is removed. Any piece takes the flag; a bomb removes both; only an engineer clears
	 * a mine; otherwise the higher rank wins and equal ranks both go.
	 */
	public static int fight(int attacker, int defender) {
		// Checked first, so even a bomb takes the flag rather than trading with it.
		if (defender == RankNames.rankFlag)
			return 1;
		// Checked before the mine rule, so a bomb on a mine removes both.
		if (attacker == RankNames.rankBomb || defender == RankNames.rankBomb)
			return 0;
		if (defender == RankNames.rankMine)
			return attacker == RankNames.rankEngineer ? 1 : -1;
		// Plain rank numbers: with 9 against 7 the attacker wins, 7 against 7 both go.
		return attacker > defender ? 1 : attacker == defender ? 0 : -1;
	}

	/** Whether side still has a legal move. */
	public final boolean hasMove(int side) {
		// Stops at the first legal move found; with none it tries each own piece against all 60
		// cells.
		for (int fc = 0; fc < 5; fc++)
			for (int fr = 0; fr < 12; fr++)
				if (board[fc][fr] != 0 && sideOf(board[fc][fr]) == side)
					for (int tc = 0; tc < 5; tc++)
						for (int tr = 0; tr < 12; tr++)
							if (canMove(side, fc, fr, tc, tr))
								return true;
		return false;
	}

	/** Plays a move on the board; returns the winner it decides, or -1. */
	private int playMove(int side, int fc, int fr, int tc, int tr) {
		// No legality check here: local moves pass canMove first, server moves only a bounds
		// check.
		byte p = board[fc][fr], q = board[tc][tr];
		board[fc][fr] = 0;
		int winner = -1;
		if (q == 0) {
			board[tc][tr] = p;
		} else {
			int out = fight(rankOf(p), rankOf(q));
			// Taking the flag, or trading with it, wins for the mover.
			if (out >= 0 && rankOf(q) == RankNames.rankFlag)
				winner = side;
			// 1 leaves the attacker on the target, -1 the defender, 0 an empty cell.
			board[tc][tr] = out > 0 ? p : out < 0 ? q : 0;
			// A lost commander shows his side's flag.
			if (out <= 0 && rankOf(p) == RankNames.rankCommander)
				flagShown[side] = true;
			if (out >= 0 && rankOf(q) == RankNames.rankCommander)
				flagShown[1 - side] = true;
		}
		// Kept for the blue last-move frames in drawBoard.
		lastFromCol = fc; lastFromRow = fr; lastToCol = tc; lastToRow = tr;
		turn = (byte) (1 - side);
		// A side left without any legal move loses; this is tried only when no flag was taken.
		if (winner < 0 && !hasMove(1 - side))
			winner = side;
		return winner;
	}

	// ------------------------------------------------------------------ layouts

	static int rowOf(int side, int depth) {
		// Depth counts from the front row: side 0 depth 0 is row 5 and depth 5 row 0; side 1 depth
		// 0 is row 6 and depth 5 row 11.
		return side == 0 ? 5 - depth : 6 + depth;
	}

	/** Fills a half from 25 layout bytes (plain ranks). */
	public final void placeLayout(int side, byte[] layout) {
		// 0 stays empty; other values keep their low four bits and get the side bit.
		// DEFAULT_LAYOUT[0] = 10 for side 1 gives board[0][6] = 10 | 16 = 26.
		for (int i = 0; i < 25; i++)
			board[SLOT_C[i]][rowOf(side, SLOT_D[i])] = (byte) (layout[i] == 0 ? 0 : (layout[i] & 15) | side << 4);
	}

	/** The 25 layout bytes (plain ranks) of a half. */
	public final byte[] layoutOf(int side) {
		// The inverse of placeLayout: side bits dropped, slots in SLOT_D/SLOT_C order.
		byte[] out = new byte[25];
		for (int i = 0; i < 25; i++)
			out[i] = (byte) rankOf(board[SLOT_C[i]][rowOf(side, SLOT_D[i])]);
		return out;
	}

	/** Whether a rank may stand at a depth and column: the flag in a headquarters, mines in the back two rows, no bomb in the front row. */
	static boolean placeAllowed(int rank, int depth, int col) {
		// Depth 5 at columns 1 or 3 is a headquarters.
		if (rank == RankNames.rankFlag)
			return depth == 5 && (col == 1 || col == 3);
		if (rank == RankNames.rankMine)
			return depth >= 4;
		return !(rank == RankNames.rankBomb && depth == 0);
	}

	/** A layout is valid when it holds a full set, each piece on a place it may stand. */
	public static boolean validLayout(byte[] layout) {
		// Anything shorter than 25 bytes, or null, is rejected before counting.
		if (layout == null || layout.length < 25)
			return false;
		int[] count = new int[13];
		for (int i = 0; i < 25; i++) {
			int rank = layout[i];
			// Each of the 25 places must hold a rank from 1 to 12 that may stand there, so no
			// place is empty.
			if (rank < 1 || rank > 12 || !placeAllowed(rank, SLOT_D[i], SLOT_C[i]))
				return false;
			count[rank]++;
		}
		// RANK_COUNT adds up to 25, so the counts match only for exactly one full set.
		for (int r = 1; r <= 12; r++)
			if (count[r] != RANK_COUNT[r])
				return false;
		return true;
	}

	/** A side's 30-byte half from the server: depth-major rows of 5, camps 0. */
	public final void loadSide(int side, byte[] data, boolean redraw) {
		// Reads all 30 cells, camps included, each 5-byte row one depth from the front.
		for (int d = 0; d < 6; d++)
			for (int c = 0; c < 5; c++) {
				byte v = data[d * 5 + c];
				board[c][rowOf(side, d)] = (byte) (v == 0 ? 0 : (v & 15) | side << 4);
			}
		// The side counts as ready; for my seat this ends set-up editing.
		marks[side] = true;
		// Until a move is played, the start position follows the layouts as they arrive.
		if (moves.isEmpty())
			startBoard = copyBoard(board);
		if (redraw)
			TT365.isCurrentMark(this);
	}

	private byte[] halfBytes(int side) {
		// The same 30-byte depth-major shape that loadSide reads, with side bits removed.
		byte[] data = new byte[30];
		for (int d = 0; d < 6; d++)
			for (int c = 0; c < 5; c++)
				data[d * 5 + c] = (byte) rankOf(board[c][rowOf(side, d)]);
		return data;
	}

	@Override
	public final void onStart() {
		// Closing the layout list gives the board back its drawing and touches.
		layoutList = null;
		TT365.isCurrentMark(this);
	}

	@Override
	public final boolean onData(byte[] data) {
		// Offered layout bytes are accepted only when validLayout passes.
		return validLayout(data);
	}

	@Override
	public final void onEvent(QiPuFile file) {
		if (mode == 0 && mySeat >= 0 && !marks[mySeat])
			placeLayout(mySeat, file.data);
		TT365.isCurrentMark(this);
	}

	/** The user's layouts list offers the system layouts. */
	@Override
	public final void onStop() {
		openLayouts(true);
	}

	private void openLayouts(boolean system) {
		// While set, this list takes all input; it fills the panel bounds.
		layoutList = new LayoutPanel2("junqi", this, system, 0);
		layoutList.setBounds4(bounds.left, bounds.top, bounds.width, bounds.height);
		TT365.isCurrentMark(this);
	}

	/** The jqbuju dialog named my layout: it is kept as dataDir/junqi/bujus/name.buju. */
	public final void applyLayoutName(String name) {
		// The file holds the 25 plain ranks from layoutOf; the dialog reports success or failure.
		FileOutputStream out = null;
		try {
			File dir = new File(new File(TT365.dataDir, "junqi"), "bujus");
			dir.mkdirs();
			out = new FileOutputStream(new File(dir, name + ".buju"));
			out.write(layoutOf(mySeat));
			TT365.mainView.showDialog("布局已保存！", 0, null);
		} catch (Throwable e) {
			TT365.mainView.showDialog("保存布局失败！", 0, null);
		}
		// Runs after both the success and the failure path.
		FileUtil.syncAndClose(out);
	}

	// ------------------------------------------------------------------ packets

	private byte[] tablePayload(int extra) {
		// 2 + extra bytes: the table tag, then zeros for the caller to fill; tablePayload(5) gives
		// 7 bytes.
		byte[] p = new byte[2 + extra];
		System.arraycopy(ByteCodec.encodeShort(tableTag), 0, p, 0, 2);
		return p;
	}

	/** Ready: my layout goes to the server; the game begins when both sides are ready. */
	public final void sendReady() {
		// Only once, during set-up, from a seat.
		if (mode != 0 || mySeat < 0 || marks[mySeat])
			return;
		// 35 bytes: table 2, user id 2, seat 1, layout 30.
		byte[] p = tablePayload(33);
		System.arraycopy(ByteCodec.encodeShort(connection.userId), 0, p, 2, 2);
		p[4] = mySeat;
		System.arraycopy(halfBytes(mySeat), 0, p, 5, 30);
		// Marked before sending, so a second tap finds marks set and returns.
		marks[mySeat] = true;
		connection.send((byte) 25, p);
		TT365.mainView.showToast("等待对手开始");
	}

	public final void applyPacket(Packet p) {
		byte[] b = p.payload;
		// Packet 72 needs 33 bytes: table 2, side 1, layout 30.
		if (p.type == 72 && b.length >= 33) {
			loadSide(b[2], copy(b, 3, 30), true);
		} else if (p.type == 26) {
			startPlay();
			ended = gameOver = false;
			awaitingMatch = false;
			moves.clear();
			startBoard = copyBoard(board);
			// The side to move comes from b[2] when present, else side 0.
			turn = b.length > 2 ? b[2] : 0;
			if (TT365.soundEnabled)
				TT365.recordEvent(com.tt365.R.raw.tiptoe_thru_the_tulips);
		} else if (p.type == 70) {
			// The first-move packet also switches to play if set-up is still showing.
			setTurn(b[2]);
		} else if (p.type == 71 && b.length >= 6) {
			// Two shorts after the table tag, side 0 then side 1.
			clockTimes[0] = ByteCodec.decodeShort(b, 2);
			clockTimes[1] = ByteCodec.decodeShort(b, 4);
		}
		TT365.isCurrentMark(this);
	}

	public final void setTurn(byte side) {
		turn = side;
		if (mode == 0)
			startPlay();
	}

	/** Play begins: the set-up buttons give way to the menu. */
	public final void startPlay() {
		// mode 2 lets board taps move pieces and shows the play menu items.
		mode = 2;
		setTopItem(ChatLayout.emptyTop);
		setBottomItem(menuButton);
	}

	/** A move from the server (78, or 80 when it ends the game): table, side, from, to. */
	public final void applyMove(byte type, byte[] data, boolean live) {
		// Short payloads and moves after the game has ended are dropped.
		if (data.length < 7 || mode == 3)
			return;
		int side = data[2];
		// My own moves are already on the board; a record being caught up (live false) has them too.
		if (live && side == mySeat)
			return;
		// Only the bounds are checked; legality is not rechecked for server moves.
		if (!inBoard(data[3], data[4]) || !inBoard(data[5], data[6]))
			return;
		Message2 m = new Message2();
		m.command = type;
		m.payload = data;
		moves.add(m);
		int winner = playMove(side, data[3], data[4], data[5], data[6]);
		// A type 80 move ends the game even with no winner found by playMove; the mover is then
		// counted the winner.
		if (winner >= 0 || type == 80)
			finish(winner >= 0 ? winner : side, "");
		// Sound and a redraw only for live moves, not while a record is caught up.
		if (live) {
			if (TT365.soundEnabled)
				TT365.playSecondarySnd(com.tt365.R.raw.bird1);
			TT365.isCurrentMark(this);
		}
	}

	static boolean inBoard(int c, int r) {
		return c >= 0 && c < 5 && r >= 0 && r < 12;
	}

	/** My move: played here, sent as 79, or as 81 when it ends the game. */
	private void sendMove(int fc, int fr, int tc, int tr) {
		// Same 7-byte payload the server sends: table, seat, from column, row, to column, row.
		byte[] p = tablePayload(5);
		p[2] = mySeat;
		p[3] = (byte) fc; p[4] = (byte) fr; p[5] = (byte) tc; p[6] = (byte) tr;
		Message2 m = new Message2();
		m.payload = p;
		moves.add(m);
		// Played before sending so the packet type can tell whether this move ends the game.
		int winner = playMove(mySeat, fc, fr, tc, tr);
		// Stored with received-move numbers (78, 80) so replay and saving treat both alike; the
		// wire uses 79 and 81.
		m.command = (byte) (winner >= 0 ? 80 : 78);
		if (!disconnected)
			connection.send((byte) (winner >= 0 ? 81 : 79), p);
		if (winner >= 0)
			finish(winner, "");
	}

	/** The game is over: winner is a side, -1 for a draw. */
	private void finish(int winner, String why) {
		// Runs once: later calls see mode 3 and return.
		if (mode == 3)
			return;
		mode = 3;
		ended = gameOver = true;
		// A draw (-1) adds to no score.
		if (winner >= 0 && winner < 2)
			scores[winner]++;
		result = winner < 0 ? "和棋" : MessageReceiver.sideName("" + winner) + "胜" + why;
		TT365.mainView.showDialog("棋局结束：" + result, 0, null);
		// Only a seated player with moves gets the record saved: written here when auto-save is
		// on, otherwise a request naming the server address and table goes through sendDBF.
		if (mySeat >= 0 && moves.size() > 0) {
			if (autoSaveEnabled)
				saveGame();
			else
				TT365View.sendDBF(connection.serverAddress + ":" + tableTag + ":AG2:Save:");
		}
		TT365.isCurrentMark(this);
	}

	/** The player at seat left the table or resigned: the other side wins. */
	public final void finishTable(int seat) {
		// During play the seat's opponent wins; before or after, only the mode changes, with no
		// dialog or score.
		if (mode == 2)
			finish(1 - seat, "（对方认输或离开）");
		else
			mode = 3;
	}

	public final void endInDraw(boolean agreed) {
		if (agreed)
			finish(-1, "");
	}

	public final void resign() {
		// Only seated players during play; the resignation is sent, then the game ends here for
		// the opponent.
		if (mode != 2 || mySeat < 0)
			return;
		byte[] p = tablePayload(1);
		p[2] = mySeat;
		connection.send((byte) 43, p);
		finish(1 - mySeat, "（认输）");
	}

	public final void offerDraw() {
		// awaitingAnswer blocks a second offer while one is out.
		if (mode != 2 || mySeat < 0 || awaitingAnswer)
			return;
		byte[] p = tablePayload(1);
		p[2] = mySeat;
		awaitingAnswer = true;
		connection.send((byte) 45, p);
	}

	/** The dialog is built on the UI thread: the table menu's 认输 comes from the touch worker. */
	private void confirm(final String text, final byte code, final boolean ask) {
		// Building and showing the AlertDialog is posted to the UI thread.
		TT365.instance.runOnUiThread(new Runnable() {
			public void run() {
				confirmNow(text, code, ask);
			}
		});
	}

	private void confirmNow(String text, byte code, boolean ask) {
		// The listeners read actionCode and targetId to know what was confirmed.
		actionCode = code;
		targetId = tableTag;
		AlertDialog.Builder b = new AlertDialog.Builder(TT365.instance).setTitle("提示").setMessage(text)
				.setPositiveButton(ask ? "同意" : "确定", new MenuClickListener(this))
				.setNegativeButton(ask ? "不同意" : "取消", ask ? (android.content.DialogInterface.OnClickListener) new SendListener(this) : new DismissListener(this));
		AlertDialog d = b.create();
		// Not cancelable, so only the buttons or the key listeners close it.
		d.setCancelable(false);
		d.setOnKeyListener(ask ? (android.content.DialogInterface.OnKeyListener) new CancelKeyListener(this) : new BackKeyListener(this));
		d.show();
	}

	/** The opponent asks (code 45: a draw); the answer goes back as 47 or 49. */
	public final void showRequest(byte code, byte arg) {
		// Kept for the listener that answers the request.
		actionArg = arg;
		confirm("对方请求和棋，是否同意？", code, true);
	}

	public final void showSaveDialog(String what) {
		// Any request name starting with Save is passed on as plain Save.
		AlertDialog d = new AlertDialog.Builder(TT365.instance).setTitle("提示").setMessage("是否保存棋谱？")
				.setPositiveButton("保存", new SaveConfirmListener(this, what.startsWith("Save") ? "Save" : what))
				.setNegativeButton("取消", new DismissListener(this)).create();
		d.setCancelable(false);
		d.show();
	}

	// ------------------------------------------------------------------ records

	/** Writes the record (layouts and moves) as dataDir/junqi/qipus/<time>.qp, the SaveFile layout. */
	public final void saveGame() {
		// Layout: a 19-byte header (marker 4, version, flags, four 4-byte lengths), black name,
		// 8-byte timestamp, red name, 8-byte timestamp, label, 50 start bytes, then the move
		// block.
		RandomAccessFile raf = null;
		try {
			File dir = new File(new File(TT365.dataDir, "junqi"), "qipus");
			dir.mkdirs();
			byte[] black = ByteCodec.encodeUtf8(players[0] == null ? "" : players[0].title);
			byte[] red = ByteCodec.encodeUtf8(players[1] == null ? "" : players[1].title);
			byte[] label = ByteCodec.encodeUtf8(result);
			if (black.length == 0)
				black = ByteCodec.encodeUtf8("黑方");
			// Move block size: a 2-byte count plus, per move, command 1 + length 2 + payload. Two
			// 7-byte moves give 2 + 10 + 10 = 22.
			int annSize = 2;
			for (int i = 0; i < moves.size(); i++)
				annSize += 3 + ((Message2) moves.get(i)).payload.length;
			// Lengths are taken after the empty black name is replaced, so the header matches the
			// bytes written.
			byte[] out = new byte[19 + black.length + 8 + red.length + 8 + label.length + 50 + annSize];
			out[0] = 4; out[1] = version; out[2] = flags;
			System.arraycopy(ByteCodec.encodeInt(black.length), 0, out, 3, 4);
			System.arraycopy(ByteCodec.encodeInt(red.length), 0, out, 7, 4);
			System.arraycopy(ByteCodec.encodeInt(label.length), 0, out, 11, 4);
			System.arraycopy(ByteCodec.encodeInt(annSize), 0, out, 15, 4);
			int k = 19;
			k = put(out, k, black);
			k = put(out, k, ByteCodec.encodeLong(players[0] == null ? 0 : players[0].timestamp));
			k = put(out, k, red);
			k = put(out, k, ByteCodec.encodeLong(players[1] == null ? 0 : players[1].timestamp));
			k = put(out, k, label);
			// The start bytes are read from startBoard through board, 25 per side in layout slot
			// order with side bits kept; board is then restored.
			byte[][] keep = board;
			board = startBoard;
			for (int side = 0; side < 2; side++)
				for (int i = 0; i < 25; i++)
					out[k++] = board[SLOT_C[i]][rowOf(side, SLOT_D[i])];
			board = keep;
			k = put(out, k, ByteCodec.encodeShort((short) moves.size()));
			for (int i = 0; i < moves.size(); i++) {
				Message2 m = (Message2) moves.get(i);
				out[k++] = m.command;
				k = put(out, k, ByteCodec.encodeShort((short) m.payload.length));
				k = put(out, k, m.payload);
			}
			// Named by the current time in milliseconds.
			raf = new RandomAccessFile(new File(dir, System.currentTimeMillis() + ".qp"), "rw");
			raf.write(out);
			TT365.mainView.showDialog("棋谱已保存！", 0, null);
		} catch (Throwable e) {
			e.printStackTrace();
			TT365.mainView.showDialog("保存失败！", 0, null);
		}
		FileUtil.syncAndClose(raf);
	}

	private static int put(byte[] out, int k, byte[] b) {
		System.arraycopy(b, 0, out, k, b.length);
		return k + b.length;
	}

	/** A loaded record: its players and moves; GameLoader then copies its start position in. */
	public final void applySave(SaveFile file) {
		for (int i = 0; i < 2; i++)
			if (players[i] == null) {
				players[i] = new Book();
				players[i].title = file.labels[i];
			}
		moves.clear();
		// Null entries and entries without a payload are skipped.
		if (file.annotations != null)
			for (int i = 0; i < file.annotations.length; i++)
				if (file.annotations[i] != null && file.annotations[i].payload != null)
					moves.add(file.annotations[i]);
		// No seat: every piece is shown and board taps do nothing.
		mySeat = -1;
		replayIndex = 0;
		result = file.label == null ? "" : file.label;
	}

	/** Replay: the start position plus the first n moves. */
	private void replayTo(int n) {
		// The first step forward from the start takes the board as loaded as the start position.
		if (replayIndex == 0 && n > 0)
			startBoard = copyBoard(board);
		// Each step rebuilds from the start: going back from 5 replays moves 0 to 3 again, with
		// the flags and turn reset.
		board = copyBoard(startBoard);
		flagShown = new boolean[2];
		turn = 0;
		for (int i = 0; i < n && i < moves.size(); i++) {
			byte[] d = ((Message2) moves.get(i)).payload;
			// Malformed moves are skipped but still counted in n.
			if (d.length >= 7 && inBoard(d[3], d[4]) && inBoard(d[5], d[6]))
				playMove(d[2], d[3], d[4], d[5], d[6]);
		}
		replayIndex = n;
		TT365.isCurrentMark(this);
	}

	static byte[][] copyBoard(byte[][] b) {
		// Each column is cloned, so the copy and the original never share rows.
		byte[][] c = new byte[5][];
		for (int i = 0; i < 5; i++)
			c[i] = b[i].clone();
		return c;
	}

	static byte[] copy(byte[] b, int from, int len) {
		byte[] c = new byte[len];
		System.arraycopy(b, from, c, 0, len);
		return c;
	}

	// ------------------------------------------------------------------ watchers and chat

	public final boolean hasObserver(String id) {
		// Each watcher method locks the list, so they may be called from different threads.
		synchronized (observerIds) {
			return observerIds.contains(id);
		}
	}

	public final void addObserver(String id) {
		synchronized (observerIds) {
			observerIds.add(id);
		}
	}

	public final void removeObserver(String id) {
		synchronized (observerIds) {
			observerIds.remove(id);
		}
	}

	public final void refreshChat(boolean all) {
		TT365.isCurrentMark(this);
	}

	public final void showGameBoard() {
		TT365.isCurrentMark(this);
	}

	// ------------------------------------------------------------------ look and settings

	private void loadBoardSettings() {
		// Colours are ARGB ints with fixed defaults; piece fonts and colours default to the
		// current TextStyle values.
		SharedPreferences p = TT365.instance.getSharedPreferences("JQ_Board", 0);
		defaultCamp = new ArgbColor(p.getInt("camp", 0xffc0e0c0), false);
		defaultStation = new ArgbColor(p.getInt("station", 0xfff0e0b0), false);
		defaultLine = new ArgbColor(p.getInt("line", 0xff000000), false);
		defaultRail = new ArgbColor(p.getInt("rail", 0xff404040), false);
		lineColor = new ArgbColor(p.getInt("board", 0xffe8c890), false);
		autoSaveEnabled = p.getBoolean("autoSave", false);
		for (int i = 0; i < 2; i++) {
			pieceStyles[i].fontFamily = p.getString("font" + i, pieceStyles[i].fontFamily);
			pieceStyles[i].accentColor = new ArgbColor(p.getInt("text" + i, pieceStyles[i].accentColor.getArgb()), false);
			pieceStyles[i].backgroundColor = new ArgbColor(p.getInt("face" + i, pieceStyles[i].backgroundColor.getArgb()), false);
		}
	}

	public final void saveBoard() {
		// Same keys loadBoardSettings reads; commit writes them before returning.
		SharedPreferences.Editor e = TT365.instance.getSharedPreferences("JQ_Board", 0).edit();
		e.putInt("camp", defaultCamp.getArgb()).putInt("station", defaultStation.getArgb()).putInt("line", defaultLine.getArgb())
				.putInt("rail", defaultRail.getArgb()).putInt("board", lineColor.getArgb()).putBoolean("autoSave", autoSaveEnabled);
		for (int i = 0; i < 2; i++)
			e.putString("font" + i, pieceStyles[i].fontFamily).putInt("text" + i, pieceStyles[i].accentColor.getArgb())
					.putInt("face" + i, pieceStyles[i].backgroundColor.getArgb());
		e.commit();
	}

	public final void setLineColor(ArgbColor color) {
		lineColor = color;
		TT365.isCurrentMark(this);
	}

	public final void applyImage(ImageInfo picture, ArgbColor line) {
		boardImage = picture;
		// No redraw is asked for here.
		defaultLine = line;
	}

	public final void setAutoSave(boolean on) {
		autoSaveEnabled = on;
	}

	public final void setDirty(boolean all) {
		// Drops the settings screen so the board is drawn again.
		settings = null;
		TT365.isCurrentMark(this);
	}

	public final void setHighlight(boolean on) {
		pendingRedraw = true;
		if (!on)
			selectedPiece = null;
	}

	/** Draws one piece centred at (cx, cy): its face, border and rank name in the side's style. */
	public final void drawPieceStyle(Canvas canvas, int rank, int cx, int cy, int side, TextStyle style) {
		Paint paint = ChatLayout.sizePaint;
		// Pieces are 3:2 wide: pieceSize 20 gives a 30 by 20 box, text size 13 and baseline cy +
		// 5.
		int w = pieceSize * 3 / 2, h = pieceSize;
		paint.setColor(style.backgroundColor.getArgb());
		canvas.drawRect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, paint);
		paint.setColor(style.accentColor.getArgb());
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2, paint);
		paint.setStyle(Paint.Style.FILL);
		// Rank 0 draws a blank face, which is how hidden enemy pieces appear.
		if (rank > 0) {
			// A copy, so typeface and text size do not leak into the shared sizePaint.
			Paint text = new Paint(paint);
			text.setTypeface(android.graphics.Typeface.create(style.fontFamily, style.fontStyle));
			text.setTextSize(h * 2 / 3);
			String s = names.rankNames[rank];
			canvas.drawText(s, cx - text.measureText(s) / 2, cy + h / 4, text);
		}
	}

	// ------------------------------------------------------------------ LayoutPanel

	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		bounds.left = left;
		bounds.top = top;
		bounds.width = width;
		bounds.height = height;
		int h = ChatLayout.dividerY - top - 2 * ChatLayout.lineHeight;
		cellW = width / 5;
		cellH = h / 13;
		pieceSize = Math.max(8, Math.min(cellW * 2 / 3, cellH - 4));
		labelWidth = pieceSize * 2;
		boardLeft = left + (width - cellW * 5) / 2;
		boardTop = top + ChatLayout.lineHeight;
		if (chatLayer != null)
			chatLayer.setBounds(left, top, width, ChatLayout.dividerY - top);
		if (boardPanel != null) {
			boardPanel.bounds.left = left;
			boardPanel.bounds.top = top;
			boardPanel.bounds.width = width;
			boardPanel.bounds.height = ChatLayout.dividerY - top;
			// The columns share the width 3:5:3:4 as the other rooms' player lists do, the rest
			// going to the names, each column at least two characters wide (three for weights over 3).
			boardPanel.paintIndex = ChatLayout.lowIndex3;
			boardPanel.textPaintIndex = ChatLayout.lowIndex4;
			int[] weights = {3, 5, 3, 4}, widths = new int[4];
			for (int i = 0; i < 4; i++)
				widths[i] = weights[i] * (width - 2) / 15;
			// The rounding remainder goes to the name column; with width 302 the columns are 60,
			// 100, 60, 80.
			widths[1] += width - 2 - widths[0] - widths[1] - widths[2] - widths[3];
			for (int i = 0; i < 4; i++)
				widths[i] = Math.max(widths[i], (int) ChatLayout.paints[boardPanel.paintIndex].measureText(weights[i] > 3 ? "我我我" : "我我") + 8);
			boardPanel.columnWidths = new IntArraySum(widths);
		}
		if (layoutList != null)
			layoutList.setBounds4(left, top, width, height);
		pendingRedraw = true;
	}

	private int cellX(int c) {
		// Centre x of a column; with colorOffset 0, cellW 60 and boardLeft 0, column 0 is at 4*60
		// + 30 = 270.
		return boardLeft + ((colorOffset == 1 ? c : 4 - c)) * cellW + cellW / 2;
	}

	private int cellY(int r) {
		int row = colorOffset == 1 ? r : 11 - r;
		// Rows from 6 down shift one cell for the gap: with colorOffset 1 and cellH 47, row 6 is
		// at 6*47 + 47 + 23 = 352 below boardTop.
		return boardTop + row * cellH + (row >= 6 ? cellH : 0) + cellH / 2;
	}

	@Override
	public final void draw(Canvas canvas) {
		// REPLACE sets the clip to the full screen, so earlier clips do not cut this frame.
		canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		if (layoutList != null) {
			layoutList.draw(canvas);
			return;
		}
		if (settings != null && !settings.destroyed) {
			settings.setBounds(bounds.left, bounds.top, bounds.width, bounds.height);
			settings.draw(canvas);
			return;
		}
		if (selectedPiece != null) {
			selectedPiece.draw(canvas);
			return;
		}
		// Cleared only when the board area itself is drawn, not when an overlay has the screen.
		pendingRedraw = false;
		Paint paint = ChatLayout.sizePaint;
		paint.setColor(lineColor.getArgb());
		canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, ChatLayout.dividerY, paint);
		if (viewMode == 1 && chatLayer != null) {
			chatLayer.draw(canvas);
		} else if (viewMode == 2 && boardPanel != null) {
			boardPanel.draw(canvas);
		} else {
			drawBoard(canvas, paint);
		}
		// The menu draws over the board, chat or player table; super.draw then draws the bars.
		if (menu != null && menu.enabled)
			menu.draw(canvas);
		super.draw(canvas);
	}

	private void drawBoard(Canvas canvas, Paint paint) {
		// Each link in the chain may be missing; any missing one leaves just the lines.
		if (boardImage != null && boardImage.frames != null && boardImage.frames.frames != null
				&& boardImage.frames.frames.length > 0 && boardImage.frames.frames[0].drawable != null) {
			boardImage.frames.frames[0].drawable.setBounds(boardLeft, boardTop, boardLeft + 5 * cellW, boardTop + 13 * cellH);
			boardImage.frames.frames[0].drawable.draw(canvas);
		}
		// Roads, then railways over them.
		for (int c = 0; c < 5; c++)
			for (int r = 0; r < 12; r++)
				for (int c2 = c; c2 < 5 && c2 <= c + 1; c2++)
					for (int r2 = r - 1; r2 <= r + 1; r2++) {
						// Each pair is tried once: same column only downward, next column one row
						// up, level or down. Railway links are also road links, so they are drawn
						// here thick in the rail colour.
						if (!inBoard(c2, r2) || (c2 == c && r2 <= r) || !roadLink(c, r, c2, r2))
							continue;
						boolean rail = railLink(c, r, c2, r2);
						paint.setColor(rail ? defaultRail.getArgb() : defaultLine.getArgb());
						paint.setStrokeWidth(rail ? 4 : 1);
						canvas.drawLine(cellX(c), cellY(r), cellX(c2), cellY(r2), paint);
					}
		paint.setStrokeWidth(1);
		for (int c = 0; c < 5; c++)
			for (int r = 0; r < 12; r++) {
				// Camps are circles, other posts rectangles one piece high and 1.5 pieces wide.
				int x = cellX(c), y = cellY(r), half = pieceSize * 3 / 4;
				paint.setColor((isCamp(c, r) ? defaultCamp : defaultStation).getArgb());
				if (isCamp(c, r))
					canvas.drawCircle(x, y, half, paint);
				else
					canvas.drawRect(x - half, y - pieceSize / 2, x + half, y + pieceSize / 2, paint);
				byte p = board[c][r];
				if (p != 0) {
					int side = sideOf(p);
					// Faces show for watchers, own pieces, finished games, replays, and a flag
					// whose commander is gone; other enemy pieces are blank.
					boolean shown = mySeat < 0 || side == mySeat || mode >= 3 || mode == 1
							|| (rankOf(p) == RankNames.rankFlag && flagShown[side]);
					drawPieceStyle(canvas, shown ? rankOf(p) : 0, x, y, side, pieceStyles[side]);
				}
				if ((c == selCol && r == selRow) || (c == lastToCol && r == lastToRow) || (c == lastFromCol && r == lastFromRow)) {
					paint.setColor(c == selCol && r == selRow ? 0xffff0000 : 0xff0000ff);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(x - half - 2, y - pieceSize / 2 - 2, x + half + 2, y + pieceSize / 2 + 2, paint);
					paint.setStyle(Paint.Style.FILL);
				}
			}
		// Players above and below the board, the side to move in yellow.
		pieceCount = 0;
		// The pool is marked unused before the two avatars claim pieces again; pieceCount is reset
		// first.
		for (int i = 0; pieces != null && i < pieces.size; i++)
			ViewPool.get(pieces, i).active = false;
		for (int slot = 0; slot < 2; slot++) {
			// Slot 0 is below the board, slot 1 at the top; colorOffset picks which side goes
			// where.
			int side = (slot + colorOffset) % 2;
			pieceCursors[side] = players[side] == null ? null : players[side].image;
			int y = slot == 0 ? boardTop + 13 * cellH : bounds.top;
			drawAvatar(canvas, side, bounds.left + 2, y);
			paint.setColor(mode == 2 && turn == side ? 0xffffff00 : 0xffffffff);
			String text = MessageReceiver.sideName("" + side) + "：" + (players[side] == null ? "" : players[side].title)
					+ "  " + scores[side] + (side == 0 ? (prevSeatAway ? " 断线" : "") : (nextSeatAway ? " 断线" : ""));
			canvas.drawText(text, bounds.left + ChatLayout.lineHeight + 6, y + ChatLayout.ascent, paint);
		}
		paint.setColor(0xffffffff);
		// Play (mode 2) shows no status text.
		String state = mode == 0 ? "布局中：点两个己方棋子互换位置" : mode == 1 ? "打谱 " + replayIndex + "/" + moves.size()
				: mode == 3 ? "结束：" + result : "";
		canvas.drawText(state, bounds.left + bounds.width / 3, bounds.top + ChatLayout.ascent, paint);
	}

	/**
	 * Pool pieces claimed by drawAvatar since drawBoard's last reset.
	 */
	private int pieceCount = 0;

	private void drawAvatar(Canvas canvas, int side, int x, int y) {
		BitmapHolder holder = null;
		// The avatar's current frame, else the shared default icon; with neither, nothing is
		// drawn.
		if (!FrameCursor.isEmpty(pieceCursors[side]))
			holder = pieceCursors[side].currentFrame();
		if (holder == null)
			holder = TT365.getDicon150();
		if (holder == null || holder.drawable == null)
			return;
		int s = ChatLayout.lineHeight;
		holder.drawable.setBounds(x, y, x + s, y + s);
		holder.drawable.draw(canvas);
		// Only while ChatManager.sending is set and the cursor is valid does the avatar get an
		// animated piece, reused from the pool when one is free.
		if (ChatManager.sending && FrameCursor.isValid(pieceCursors[side])) {
			if (pieces == null)
				pieces = new ViewPool();
			Piece piece;
			if (pieceCount < pieces.size) {
				piece = ViewPool.get(pieces, pieceCount);
			} else {
				piece = new Piece(0);
				ViewPool.add(pieces, piece);
			}
			pieceCount++;
			piece.clip = bounds;
			piece.cursor = pieceCursors[side];
			piece.setBounds(x, y, s, s);
			piece.active = true;
			animationCount = pieceCount;
			startNextStep();
		}
	}

	/** Runs the avatar animation step once after 80 ms. */
	public final void startNextStep() {
		// No step after the game has ended, and only one pending at a time.
		if (gameOver || animationTimer != null)
			return;
		animationTimer = new Timer();
		currentAnimation = new AnimationTask(this);
		animationTimer.schedule(currentAnimation, 80L);
	}

	public final boolean isAnimating() {
		// True whenever an overlay or the menu is open; isBusy reports this to the chat host.
		return layoutList != null || settings != null || selectedPiece != null || (menu != null && menu.enabled);
	}

	private void openMenu() {
		// The items depend on mode, seat and the current view, so the list is rebuilt each time.
		ArrayList items = new ArrayList();
		if (mode == 0)
			items.add("我的布局");
		if (mode == 0)
			items.add("保存布局");
		if (mode == 2 && mySeat >= 0) {
			items.add("求和");
			items.add("认输");
		}
		if (viewMode != 1)
			items.add("聊天");
		if (viewMode != 2)
			items.add("旁观者");
		if (viewMode != 0)
			items.add("返回棋盘");
		items.add("玩家");
		items.add("棋盘设置");
		if (mode == 3 && moves.size() > 0)
			items.add("保存棋谱");
		items.add("离开");
		menu.labels = (String[]) items.toArray(new String[0]);
		// A fresh checked array matching the new labels.
		menu.checked = new boolean[menu.labels.length];
		int rowHeight = 2 * ChatLayout.lineHeight;
		menu.setRowHeight(rowHeight);
		// Capped to the space above the divider: with lineHeight 40 and 8 items, 645 or less; the
		// menu hangs from the divider at the right edge.
		int height = Math.min(rowHeight * menu.labels.length + 5, ChatLayout.dividerY - bounds.top);
		int width = 6 * ChatLayout.lineHeight;
		menu.setBounds(ChatLayout.screenWidth - width, ChatLayout.dividerY - height, width, height);
		menu.enabled = true;
		TT365.isCurrentMark(this);
	}

	@Override
	public final void onItemClick(int index, String label, Object sender) {
		// The menu closes before any item runs.
		menu.enabled = false;
		if (label.equals("我的布局")) {
			openLayouts(false);
		} else if (label.equals("保存布局")) {
			// Sets this panel as layoutHandler so applyLayoutName receives the name entered.
			TT365.layoutHandler = this;
			TT365.layoutName = "";
			TT365.mainView.log("TT_JQbuju");
		} else if (label.equals("求和")) {
			// The codes are stored in actionCode for MenuClickListener.
			confirm("确定求和吗？", (byte) 44, false);
		} else if (label.equals("认输")) {
			confirm("确定认输吗？", (byte) 46, false);
		} else if (label.equals("聊天")) {
			viewMode = 1;
		} else if (label.equals("旁观者")) {
			viewMode = 2;
		} else if (label.equals("返回棋盘")) {
			viewMode = 0;
		} else if (label.equals("玩家")) {
			selectedPiece = new PlayerMenuScreen(this);
			selectedPiece.setBounds4(bounds.left, bounds.top, bounds.width, bounds.height);
		} else if (label.equals("棋盘设置")) {
			settings = new JunqiBoardScreen(this);
		} else if (label.equals("保存棋谱")) {
			showSaveDialog("Save");
		} else if (label.equals("离开")) {
			// Leaving returns before the redraw, since the panel goes away.
			if (connection != null)
				connection.createPanel(tableTag, true);
			else
				TT365View.removePanelByListener(this);
			return;
		}
		TT365.isCurrentMark(this);
	}

	/** Press. */
	@Override
	public final void setSize(int x, int y) {
		// The first open overlay takes the press; the board sees it only when none is open.
		if (layoutList != null) {
			layoutList.setSize(x, y);
			return;
		}
		if (settings != null && !settings.destroyed) {
			settings.onPointerPressed(x, y);
			return;
		}
		if (selectedPiece != null) {
			selectedPiece.setSize(x, y);
			return;
		}
		// A press outside the open menu just closes it.
		if (menu.enabled) {
			if (menu.contains(x, y))
				menu.onTouchDown(x, y);
			else {
				menu.enabled = false;
				TT365.isCurrentMark(this);
			}
			return;
		}
		// 0 is the top button, 1 the bottom one; the pressed one is marked through its disabled
		// flag until release.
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
		if (layoutList != null)
			layoutList.setPosition(x, y);
		else if (settings != null && !settings.destroyed)
			settings.onPointerDragged(x, y);
		else if (selectedPiece != null)
			selectedPiece.setPosition(x, y);
		else if (menu.enabled)
			menu.onDrag(x, y);
	}

	/** Release. */
	@Override
	public final void setScroll(int x, int y) {
		if (layoutList != null) {
			layoutList.setScroll(x, y);
			return;
		}
		if (settings != null && !settings.destroyed) {
			settings.onPointerReleased(x, y);
			return;
		}
		if (selectedPiece != null) {
			selectedPiece.setScroll(x, y);
			return;
		}
		if (menu.enabled) {
			menu.onRelease(x, y);
			return;
		}
		// A button fires only when the release lands on the same button as the press.
		if (topBox.disabled || bottomBox.disabled) {
			int pressed = topBox.disabled ? 0 : 1;
			topBox.disabled = bottomBox.disabled = false;
			if (hitTest(x, y) == pressed)
				onButton(pressed == 0 ? topItem : bottomItem);
			TT365.isCurrentMark(this);
			return;
		}
		// Board taps only in the board view.
		if (viewMode == 0)
			onBoardTap(x, y);
	}

	private void onButton(MoveType item) {
		// The layout button opens my layouts before ready; outside set-up it opens the menu.
		if (item == layoutButton && mode == 0 && mySeat >= 0 && !marks[mySeat])
			openLayouts(false); // my layouts, with the button to the system ones
		else if (item == readyButton) {
			sendReady();
			setTopItem(ChatLayout.emptyTop);
			setBottomItem(menuButton);
		} else if (item == menuButton || (item == layoutButton && mode != 0))
			openMenu();
		else if (item == backButton && replayIndex > 0)
			replayTo(replayIndex - 1);
		else if (item == nextButton && replayIndex < moves.size())
			replayTo(replayIndex + 1);
	}

	private void onBoardTap(int x, int y) {
		int c = -1, r = -1;
		// A tap counts for a cell within half a cell each way; with overlaps the last match wins.
		for (int cc = 0; cc < 5; cc++)
			for (int rr = 0; rr < 12; rr++)
				if (Math.abs(x - cellX(cc)) <= cellW / 2 && Math.abs(y - cellY(rr)) <= cellH / 2) {
					c = cc;
					r = rr;
				}
		// Taps outside the board or without a seat change nothing.
		if (c < 0 || mySeat < 0)
			return;
		byte p = board[c][r];
		if (mode == 0 && !marks[mySeat]) {
			// Set-up: a second own piece swaps with the first when both may stand there.
			if (p != 0 && sideOf(p) == mySeat) {
				if (selCol >= 0) {
					byte q = board[selCol][selRow];
					// Rows to depths: side 0 row 5 is depth 0, side 1 row 11 is depth 5.
					int d1 = mySeat == 0 ? 5 - selRow : selRow - 6, d2 = mySeat == 0 ? 5 - r : r - 6;
					// Both pieces must be allowed in their new places; tapping the same piece
					// twice swaps it with itself and clears the selection.
					if (placeAllowed(rankOf(q), d2, c) && placeAllowed(rankOf(p), d1, selCol)) {
						board[c][r] = q;
						board[selCol][selRow] = p;
					} else {
						TT365.mainView.showToast("该棋子不能放在那里！");
					}
					selCol = selRow = -1;
				} else {
					selCol = c;
					selRow = r;
				}
			}
		} else if (mode == 2 && turn == mySeat) {
			// Another own piece moves the selection; an empty or enemy cell is a move when canMove
			// allows it.
			if (p != 0 && sideOf(p) == mySeat) {
				selCol = c;
				selRow = r;
			} else if (selCol >= 0 && canMove(mySeat, selCol, selRow, c, r)) {
				// The selection is cleared before sending so the move's cells are not drawn as
				// selected.
				int fc = selCol, fr = selRow;
				selCol = selRow = -1;
				sendMove(fc, fr, c, r);
			}
		}
		TT365.isCurrentMark(this);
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
		return mode == 2;
	}

	@Override
	public final boolean isReady() {
		// False only once a live game is over; a replay stays ready.
		return !gameOver || mode == 1;
	}

	@Override
	public final void release() {
	}

	/** The table is closed: timers stop and the watchers' views go. */
	@Override
	public final void reset2() {
		// gameOver stops any new animation step; the pending timer is cancelled.
		gameOver = true;
		if (animationTimer != null)
			animationTimer.cancel();
		animationTimer = null;
		// The settings screen is destroyed, so it stops taking drawing and touches.
		if (settings != null)
			settings.destroy();
	}

	@Override
	public final void setEnabled(boolean enabled) {
	}

	@Override
	public final void setVisible(boolean visible) {
		pendingRedraw = true;
	}

	// ------------------------------------------------------------------ PanelHost (the chat)

	@Override
	public final boolean isBusy() {
		return isAnimating();
	}

	@Override
	public final byte getMode() {
		return (byte) viewMode;
	}

	@Override
	public final void setMode(short m) {
		viewMode = m;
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
		TT365.isCurrentMark(this);
	}

	@Override
	public final int getType() {
		// This host reports type 4.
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
		return chatLayer;
	}
}
