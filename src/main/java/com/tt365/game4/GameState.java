/*
 * Keeps the state of one army chess table and turns room messages, taps and replay steps into
 * board changes and drawing. Messages come in through onPacket and onMessage, which store moves in
 * moves as DataBlocks and play them through applyBlock and applyMove under the object's lock; for
 * a record, draw replays the list up to step. The board is a 17x17 byte grid indexed by point x *
 * 17 + y and filled from boardTiles by placeSide. rotate, screenX and screenY turn the grid so
 * that the seat in turnOffset shows at the bottom. Taps arrive as setSize, setPosition and
 * setScroll and go to whichever overlay is open (players panel, settings, menu) before they reach
 * the board. Layouts and display settings are kept in the SG_Board preferences, and records are
 * written as .qp files.
 */
package com.tt365.game4;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.tt365.Book;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.IntArraySum;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MoveType;
import com.tt365.Packet;
import com.tt365.RowTable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.VisibilityListener;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.game.view.TouchInput;
import com.tt365.net.ChatManager;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.Frame;
import com.tt365.util.FrameCursor;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;

/**
 * One table of four-country army chess (四国军棋), live or replayed from a record. Seats 0 and 2
 * play against seats 1 and 3; turns run 0, 1, 2, 3. The board is a 17x17 grid: each seat owns a
 * 5x6 home (local column x 0..4, row y 0 = front row .. 5 = back row with the two headquarters),
 * and nine stations form the centre. A cell holds 0 or rank + 15 * seat (ranks as in RankNames,
 * 13 = a piece whose rank is hidden).
 *
 * Table messages: 26 begin and 70 first lead [table(2), seat]; 44 resign [table(2), seat]; 78 move
 * [table(2), seat, from(2), to(2), result] with result 1 attacker wins, 0 both removed, -1
 * attacker removed, 2 judged here from the ranks; 80 layout [table(2), seat, 30 ranks, row by
 * row from the front]. The client sends 62 (move), 80 (own layout), 37 (ready), 47 (prompts).
 */
public final class GameState extends ChatLayout implements LayoutPanel, VisibilityListener, PanelHost, ItemClickListener {
	/**
	 * Side of the square grid. A point p is x * N + y, so at(p) reads board[x][y], and 0..N*N-1
	 * covers every cell, whether it is on the board or not.
	 */
	public static final int N = 17;
	/** Local cells of the five camps and the two headquarters. */
	static final int[][] CAMPS = { { 1, 1 }, { 3, 1 }, { 2, 2 }, { 1, 3 }, { 3, 3 } };
	/** The 25 stored cells of a side in record order (camps left out). */
	static final int[][] ORDER = { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 0, 1 }, { 2, 1 }, { 4, 1 }, { 0, 2 },
			{ 1, 2 }, { 3, 2 }, { 4, 2 }, { 0, 3 }, { 2, 3 }, { 4, 3 }, { 0, 4 }, { 1, 4 }, { 2, 4 }, { 3, 4 }, { 4, 4 },
			{ 0, 5 }, { 1, 5 }, { 2, 5 }, { 3, 5 }, { 4, 5 } };
	/** Starting layout, [y][x]: 25 pieces, flag in a headquarters, mines in the last two rows. */
	static final byte[][] DEFAULT_LAYOUT = { { 6, 5, 4, 5, 6 }, { 8, 0, 4, 0, 8 }, { 12, 3, 0, 3, 11 }, { 9, 0, 4, 0, 9 },
			{ 10, 7, 2, 7, 10 }, { 6, 1, 2, 2, 5 } };
	/**
	 * A piece that is given this rank still shows, but drawPiece prints no name on it, and
	 * applyMove lets the attacker win any judged fight that involves it.
	 */
	static final int HIDDEN = 13;
	/** Railway lines as point lists (x * 17 + y); the last one is the ring of front rows. */
	static int[][] tracks;

	static {
		// The rows or columns a side railway passes through. Rows 0, 7, 9 and 16 are left out: 7
		// and 9 are not points at columns 6 and 10, and 0 and 16 are headquarters rows.
		int[] line = { 1, 2, 3, 4, 5, 6, 8, 10, 11, 12, 13, 14, 15 };
		// The middle column and row pass the three stations 6, 8 and 10, plus 5 and 11, which are
		// the centre points of the two front rows on that line.
		int[] mid = { 5, 6, 8, 10, 11 };
		// Eight tracks: 0 and 1 are columns 6 and 10, 2 and 3 are rows 6 and 10, 4 and 5 are the
		// middle column and row, 6 holds the row-4 blocks and 7 is the front-row ring.
		tracks = new int[8][];
		for (int k = 0; k < 2; k++) {
			int c = k == 0 ? 6 : 10;
			tracks[k] = new int[line.length];
			tracks[k + 2] = new int[line.length];
			for (int i = 0; i < line.length; i++) {
				tracks[k][i] = c * N + line[i];
				// Example for k 0 and i 0: tracks[0][0] = 6 * 17 + 1 = 103, the point at column 6,
				// row 1, and tracks[2][0] = 1 * 17 + 6 = 23, the point at column 1, row 6.
				tracks[k + 2][i] = line[i] * N + c;
			}
		}
		tracks[4] = new int[5];
		tracks[5] = new int[5];
		for (int i = 0; i < 5; i++) {
			tracks[4][i] = 8 * N + mid[i];
			tracks[5][i] = mid[i] * N + 8;
		}
		// back rows of the four homes, joined into one entry each
		tracks[6] = new int[20];
		// Local row 4 is the row in front of the headquarters row. Index s * 5 + x keeps each
		// seat's five points in one block, and steps, canMove and draw never link across a block
		// boundary (they test j / 5 == i / 5 or i % 5 != 4).
		for (int s = 0; s < 4; s++)
			for (int x = 0; x < 5; x++)
				tracks[6][s * 5 + x] = toGlobal(s, x, 4);
		// the ring: front row of seat 0 from x 4 to 0, then seats 3, 2, 1, joined by the arcs
		tracks[7] = new int[20];
		int[] ringSides = { 0, 3, 2, 1 };
		// Seat order 0, 3, 2, 1 with x running from 4 down to 0 walks all the front rows in one
		// direction. Seat 0's run ends at (6, 11) and seat 3's begins at (5, 10), diagonally next
		// to it. Index 19, seat 1's (11, 10), wraps round to index 0, seat 0's (10, 11).
		for (int k = 0; k < 4; k++)
			for (int x = 0; x < 5; x++)
				tracks[7][k * 5 + x] = toGlobal(ringSides[k], 4 - x, 0);
	}

	/**
	 * The room connection. Without one, sendPrompt sends nothing and checkEnd saves no record.
	 */
	public GameManager manager = null;
	public short tableId = -1;
	public boolean replay = false;
	public byte seat = 0;
	public boolean spectating = true;
	/**
	 * One per seat. title is the player's name, shown in the corners, in the result banner and in
	 * the record; timestamp is written into the record after the name.
	 */
	public Book[] players = new Book[4];
	/**
	 * Avatar frames per seat. onVisibilityChanged loads them and dispose releases them.
	 */
	public FrameCursor[] pieceFrames = new FrameCursor[4];
	/**
	 * Drawn after the seat's name when not zero.
	 */
	public short[] seatValues = new short[4];
	public ListItem tabItem = null;
	public LayoutPanel currentPanel = this;
	public long avatarRequestTime = 0L;
	/** The seat drawn at the bottom. */
	public int turnOffset = 0;
	public boolean active = false;
	public boolean closed = false;
	public boolean closing = false;
	public boolean isDisposed = false;
	/** The chat and player list cover the board. */
	public boolean viewing = false;
	public boolean soundOn = true;
	/** 0 waiting, 1 arranging the layout, 2 playing, 3 over. */
	public int roomState = 0;
	/** Watchers' user numbers, as strings. */
	public ArrayList memberIds = new ArrayList();
	public GridTable playerTable = null;
	public ChatInputEditor chatFrame = null;
	public ChessPanel cachedView = null;
	public TouchInput settingsView = null;
	/** The result banner over the board. */
	public CellView activeDialog = null;
	public byte promptType = 0;
	public byte promptArg = 0;
	public short promptSeq = 0;
	public String message = "";

	/**
	 * Indexed [column][row]. replayTo and startRound replace the whole array, and the message
	 * handlers, draw's replay and touchBoard read or change it under the object's lock.
	 */
	public byte[][] board = new byte[N][N];
	/**
	 * Each seat's layout as plain ranks, [seat][local x][local y]. placeSide copies it to the
	 * board, saveRecord writes it and replayTo starts from it.
	 */
	public byte[][][] boardTiles = new byte[4][5][6];
	/** A seat whose flag was taken, who resigned or cannot move is out. */
	public boolean[] flags = new boolean[4];
	/**
	 * Seat to move; -1 before the first lead and after the end.
	 */
	public byte turn = -1;
	/**
	 * Point of the picked piece, or -1 when none is picked.
	 */
	public int selected = -1;
	/**
	 * lastFrom and lastTo get red squares in draw.
	 */
	public int lastFrom = -1;
	public int lastTo = -1;
	/** The game's moves and resignations as DataBlocks (kind 78 or 44, data from the seat byte on). */
	public ArrayList moves = new ArrayList();
	/**
	 * Number of moves applied. The replay buttons change it, and replayTo clamps it to
	 * 0..moves.size().
	 */
	public int step = 0;
	public int clickState = 0;
	public byte saveSize = 0;
	/**
	 * The winning team plus one (1 for seats 0 and 2, 2 for seats 1 and 3), set by checkEnd and
	 * written as the record's third header byte.
	 */
	public byte saveLevel = 0;
	/**
	 * Its low two bits give the seat that a replay is seen from (see initialize).
	 */
	public byte saveMode = 0;
	public String label = "";
	public RankNames rankNames = new RankNames();

	public TextStyle[] textStyles = new TextStyle[4];
	public ArgbColor campColor = new ArgbColor(180, 220, 180);
	public ArgbColor stationColor = new ArgbColor(240, 235, 210);
	public ArgbColor lineColor = new ArgbColor(90, 90, 90);
	public ArgbColor railColor = new ArgbColor(0, 0, 0);
	/** 0 square pieces, 1 round ones. */
	public byte qzType = 0;
	/**
	 * 0 hides the avatars under the names.
	 */
	public byte showAvatar = 1;
	public boolean autoSave = true;
	public boolean boardDirty = true;
	/**
	 * cellWidth, cellHeight and pieceSize are recomputed from grid on every board draw; grid is
	 * the pixel side of one of the 17 cells.
	 */
	public int cellWidth = 20;
	public int cellHeight = 14;
	public int pieceSize = 20;
	public int sideIndex = 0;
	public int grid = 20;
	/**
	 * Panel area, set by setBounds4. screenX and screenY centre the grid across its width and
	 * start it at its top.
	 */
	public Frame bounds = new Frame();

	/**
	 * Pooled animated avatar views, reused across draws.
	 */
	public ViewPool slots = null;
	/**
	 * How many pooled avatars were active after the last drawSeats.
	 */
	public int remaining = 0;
	/**
	 * The single 80 ms timer that drawSeats starts for the animated avatars.
	 */
	public Timer pendingPoll = null;
	public PollTask pollTask = null;

	public ScrollableList menu = null;
	public MoveType menuButton = new MoveType("菜单", 1);
	public MoveType chatButton = new MoveType("聊天", 2);
	public MoveType backStep = new MoveType("后退", 1);
	public MoveType nextStep = new MoveType("前进", 2);
	public int pressX = -1;
	public int pressY = -1;
	public FileSavePanel settingsPanel = null;

	/**
	 * The table-only constructor runs first, so settings and buttons are set up before manager is
	 * assigned; soundOn then takes the manager's paused flag.
	 */
	public GameState(GameManager manager, short tableId, boolean replay) {
		this(tableId, replay);
		this.manager = manager;
		soundOn = manager.paused;
	}

	/**
	 * A replay gets the step buttons and no player list or chat editor. A live table gets the menu
	 * and chat buttons, a four-column player table and the chat editor.
	 */
	public GameState(short tableId, boolean replay) {
		this.tableId = tableId;
		this.replay = replay;
		for (int i = 0; i < 4; i++) {
			players[i] = new Book();
			textStyles[i] = new TextStyle();
			textStyles[i].textColor = new ArgbColor(255, 255, 255);
		}
		// Default seat colours, each replaced by a saved Bg setting when loadSettings finds one.
		textStyles[0].bgColor = new ArgbColor(140, 35, 35);
		textStyles[1].bgColor = new ArgbColor(35, 140, 35);
		textStyles[2].bgColor = new ArgbColor(35, 35, 140);
		textStyles[3].bgColor = new ArgbColor(85, 85, 85);
		loadSettings();
		// the area below the tab bar, as a surface change gives every panel
		setBounds4(0, TT365.tabBarHeight, screenWidth, screenHeight - TT365.tabBarHeight);
		if (replay) {
			setTopItem(backStep);
			setBottomItem(nextStep);
			return;
		}
		setTopItem(menuButton);
		setBottomItem(chatButton);
		playerTable = new GridTable(this, 0);
		playerTable.titles = new String[] { "角色", "名字", "积分", "称号" };
		RowTable table = new RowTable();
		table.columnTypes = new byte[] { 0, 0, 1, 0 };
		playerTable.tableData = table;
		chatFrame = new ChatInputEditor(0, this, tableId);
	}

	// ----- the board -----

	public static int toGlobal(int side, int x, int y) {
		// Seat 0's home is columns 6..10, rows 11..16, with its front row at row 11; each further
		// case is seat 0's home turned a quarter, as rotate does. Example: toGlobal(1, 0, 0) = 11
		// * 17 + 10 = 197, the point (11, 10), which is where rotate sends seat 0's (6, 11).
		switch (side & 3) {
		case 0: return (6 + x) * N + 11 + y;
		case 1: return (11 + y) * N + 10 - x;
		case 2: return (10 - x) * N + 5 - y;
		default: return (5 - y) * N + 6 + x;
		}
	}

	/** Turns a point a quarter round, taking each home to the next seat's; the centre stays. */
	static int rotate(int p, int times) {
		// Each turn maps (x, y) to (y, 16 - x), and times & 3 brings any count, negative ones
		// included, to 0..3 turns. Example: (6, 11) becomes (11, 10), then (10, 5), then (5, 6).
		for (int i = 0; i < (times & 3); i++)
			p = (p % N) * N + (N - 1 - p / N);
		return p;
	}

	/** The seat whose home holds p, or -1 for the centre and for points off the board. */
	static int homeOf(int p) {
		// Each home is five columns by six rows in grid coordinates: seat 0 at the large rows, 1
		// at the large columns, 2 at the small rows, 3 at the small columns.
		int x = p / N, y = p % N;
		if (x >= 6 && x <= 10 && y >= 11) return 0;
		if (x >= 11 && y >= 6 && y <= 10) return 1;
		if (x >= 6 && x <= 10 && y <= 5) return 2;
		if (x <= 5 && y >= 6 && y <= 10) return 3;
		return -1;
	}

	static boolean onBoard(int x, int y) {
		if (x < 0 || y < 0 || x >= N || y >= N) return false;
		if (homeOf(x * N + y) >= 0) return true;
		// Outside the homes only the nine stations at columns and rows 6, 8 and 10 exist; the
		// cells between them are not points.
		return (x == 6 || x == 8 || x == 10) && (y == 6 || y == 8 || y == 10);
	}

	/** Local cell (x, y) of p in its home, by turning the home down to seat 0's. */
	static int[] local(int p) {
		int s = homeOf(p);
		// Example: p = 197, seat 1's (11, 10), turned three times lands on (6, 11), which gives
		// local (0, 0).
		int q = rotate(p, 4 - s);
		return new int[] { q / N - 6, q % N - 11 };
	}

	static boolean isCamp(int p) {
		if (homeOf(p) < 0) return false;
		int[] l = local(p);
		for (int i = 0; i < CAMPS.length; i++)
			if (CAMPS[i][0] == l[0] && CAMPS[i][1] == l[1]) return true;
		return false;
	}

	static boolean isHeadquarters(int p) {
		if (homeOf(p) < 0) return false;
		int[] l = local(p);
		return l[1] == 5 && (l[0] == 1 || l[0] == 3);
	}

	static int rank(int v) {
		// Example: v = 43 gives rank (42 % 15) + 1 = 13 and side 42 / 15 = 2, a hidden piece of
		// seat 2.
		return v == 0 ? 0 : (v - 1) % 15 + 1;
	}

	static int side(int v) {
		// (0 - 1) / 15 is 0 in Java, so an empty cell looks like seat 0; the callers here test v
		// != 0 first.
		return (v - 1) / 15;
	}

	final byte at(int p) {
		return board[p / N][p % N];
	}

	final void put(int p, int v) {
		board[p / N][p % N] = (byte) v;
	}

	/** 1 attacker wins, 0 both are removed, -1 attacker is removed. */
	public static int fight(int attacker, int defender) {
		// The order matters. A bomb removes both pieces, even against a mine or the flag. The mine
		// is tested before the flag and before equal ranks, and only after that does the higher
		// rank win.
		if (attacker == RankNames.BOMB_RANK || defender == RankNames.BOMB_RANK) return 0;
		if (defender == RankNames.MINE_RANK) return attacker == RankNames.ENGINEER_RANK ? 1 : -1;
		if (defender == RankNames.FLAG_RANK) return 1;
		if (attacker == defender) return 0;
		return attacker > defender ? 1 : -1;
	}

	static boolean onRail(int p) {
		for (int t = 0; t < tracks.length; t++)
			for (int i = 0; i < tracks[t].length; i++)
				if (tracks[t][i] == p) return true;
		return false;
	}

	/** Neighbours on foot: one step across or along, diagonals into and out of camps, and rail links. */
	static ArrayList steps(int p) {
		// Foot links stay inside one home because homeOf must match. The centre stations, and
		// every way between a home and the centre, are reached only through the tracks below.
		ArrayList out = new ArrayList();
		int x = p / N, y = p % N;
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++) {
				if ((dx == 0 && dy == 0) || !onBoard(x + dx, y + dy)) continue;
				int q = (x + dx) * N + y + dy;
				if (homeOf(q) != homeOf(p)) continue;
				// A diagonal is allowed only when one end is a camp: local (0, 0) to the camp (1,
				// 1) is a step, but (0, 1) to (1, 0) is not.
				if (dx != 0 && dy != 0 && !isCamp(p) && !isCamp(q)) continue;
				out.add(Integer.valueOf(q));
			}
		for (int t = 0; t < tracks.length; t++) {
			int n = tracks[t].length;
			for (int i = 0; i < n; i++) {
				if (tracks[t][i] != p) continue;
				boolean ring = t == 7, rows = t == 6;
				int[] near = { i - 1, i + 1 };
				for (int k = 0; k < 2; k++) {
					int j = near[k];
					if (ring) j = (j + n) % n;
					// On the ring the neighbours wrap, so indices 0 and 19 are linked; on track 6
					// a neighbour in another seat's block of five is skipped.
					if (j < 0 || j >= n || (rows && j / 5 != i / 5)) continue;
					Integer q = Integer.valueOf(tracks[t][j]);
					// A rail neighbour can already be listed as a foot step, so it is added only
					// once.
					if (!out.contains(q)) out.add(q);
				}
			}
		}
		return out;
	}

	final boolean hostile(int v, int s) {
		// Teammates are s and (s + 2) % 4, so for s = 1 only pieces of seats 0 and 2 are hostile.
		return v != 0 && side(v) != s && side(v) != (s + 2) % 4;
	}

	/** Whether the piece on from may go to to: on foot, straight along a railway, or an engineer along any free railway path. */
	public final boolean canMove(int from, int to) {
		int v = at(from);
		int r = rank(v), s = side(v);
		// Mines, the flag and any piece standing on a headquarters never move.
		if (v == 0 || from == to || r == RankNames.MINE_RANK || r == RankNames.FLAG_RANK || isHeadquarters(from)) return false;
		int d = at(to);
		// The target must be empty, or hold an enemy that is not in a camp; a piece in a camp
		// cannot be attacked.
		if (d != 0 && (!hostile(d, s) || isCamp(to))) return false;
		if (steps(from).contains(Integer.valueOf(to))) return true;
		// Beyond the foot steps only rail travel is left, and it needs both ends on a track.
		if (!onRail(from) || !onRail(to)) return false;
		if (r == RankNames.ENGINEER_RANK) {
			// An engineer searches breadth first over track links and passes only through empty
			// points. The target is tested before the emptiness check, so it may hold an enemy,
			// which was allowed above. It changes tracks wherever a point lies on two of them.
			ArrayList seen = new ArrayList();
			ArrayList open = new ArrayList();
			open.add(Integer.valueOf(from));
			seen.add(Integer.valueOf(from));
			while (open.size() > 0) {
				int p = ((Integer) open.remove(0)).intValue();
				for (int t = 0; t < tracks.length; t++) {
					int n = tracks[t].length;
					for (int i = 0; i < n; i++) {
						if (tracks[t][i] != p) continue;
						int[] near = { i - 1, i + 1 };
						for (int k = 0; k < 2; k++) {
							int j = t == 7 ? (near[k] + n) % n : near[k];
							if (j < 0 || j >= n || (t == 6 && j / 5 != i / 5)) continue;
							Integer q = Integer.valueOf(tracks[t][j]);
							if (seen.contains(q)) continue;
							seen.add(q);
							if (q.intValue() == to) return true;
							if (at(q.intValue()) == 0) open.add(q);
						}
					}
				}
			}
			return false;
		}
		// Any other piece runs straight along one track, in either direction from its own index,
		// and stops at the first occupied point, which it may reach but not pass. Keeping k below
		// n stops a run round the ring from coming back to the start.
		for (int t = 0; t < tracks.length; t++) {
			int n = tracks[t].length, i0 = -1;
			for (int i = 0; i < n; i++)
				if (tracks[t][i] == from) i0 = i;
			if (i0 < 0) continue;
			for (int dir = -1; dir <= 1; dir += 2) {
				for (int k = 1; k < n; k++) {
					int j = i0 + dir * k;
					if (t == 7) j = (j + n) % n;
					if (j < 0 || j >= n || (t == 6 && j / 5 != i0 / 5)) break;
					if (tracks[t][j] == to) return true;
					if (at(tracks[t][j]) != 0) break;
				}
			}
		}
		return false;
	}

	/**
	 * Tries only the neighbours that steps lists, each through canMove; applyMove knocks out a
	 * seat for which this returns false.
	 */
	final boolean canMoveAny(int s) {
		for (int p = 0; p < N * N; p++) {
			int v = at(p);
			if (v == 0 || side(v) != s) continue;
			ArrayList near = steps(p);
			for (int i = 0; i < near.size(); i++)
				if (canMove(p, ((Integer) near.get(i)).intValue())) return true;
		}
		return false;
	}

	/** Puts a seat's layout (ranks, [x][y] of its home) on the board. */
	final void placeSide(int s) {
		for (int x = 0; x < 5; x++)
			for (int y = 0; y < 6; y++) {
				int r = boardTiles[s][x][y];
				// A rank outside 1..13, such as the 0 of a camp, leaves the point empty. Example:
				// rank 5 of seat 3 is stored as 5 + 45 = 50.
				put(toGlobal(s, x, y), r <= 0 || r > HIDDEN ? 0 : r + 15 * s);
			}
	}

	final void knockOut(int s) {
		flags[s] = true;
		for (int p = 0; p < N * N; p++)
			if (at(p) != 0 && side(at(p)) == s) put(p, 0);
	}

	final int nextSeat(int s) {
		// Example: s = 3 with seat 0 out returns 1. It returns -1 only when all four seats are
		// out.
		for (int i = 1; i <= 4; i++)
			if (!flags[(s + i) % 4]) return (s + i) % 4;
		return -1;
	}

	/** Moves a piece, settling a fight by result (2: by the ranks), and knocks out losers. */
	public final void applyMove(int from, int to, int result) {
		int a = at(from), d = at(to);
		if (a == 0) return;
		// Result 2 is decided here. A hidden rank on either side cannot be compared, so the
		// attacker wins.
		if (d != 0 && result == 2) result = rank(d) == HIDDEN || rank(a) == HIDDEN ? 1 : fight(rank(a), rank(d));
		put(from, 0);
		// With result -1 the defender stays and only the attacker is lifted off.
		if (d == 0 || result > 0) put(to, a);
		else if (result == 0) put(to, 0);
		lastFrom = from;
		lastTo = to;
		// The flag is lost on a win and on an exchange (result 0), but not when the attacker is
		// removed.
		if (d != 0 && result >= 0 && rank(d) == RankNames.FLAG_RANK) knockOut(side(d));
		// A move can leave a seat without a legal move, its pieces blocked or gone; while playing,
		// that seat is knocked out too.
		for (int s = 0; s < 4; s++)
			if (!flags[s] && roomState >= 2 && !canMoveAny(s)) knockOut(s);
		checkEnd();
	}

	/** A team is beaten once both its seats are out. */
	final void checkEnd() {
		// Seats 0 and 2 both out means seats 1 and 3 win. winner holds the lower seat of the
		// winning team, 0 or 1.
		int winner = -1;
		if (flags[0] && flags[2]) winner = 1;
		else if (flags[1] && flags[3]) winner = 0;
		if (winner < 0) return;
		roomState = 3;
		saveLevel = (byte) (winner + 1);
		turn = -1;
		activeDialog = new CellView((winner == 0 ? players[0].title + "、" + players[2].title
				: players[1].title + "、" + players[3].title) + " 胜", 0);
		// "棋局结束自动存谱": a live table's record is saved at the end
		if (autoSave && manager != null && !replay) saveRecord();
	}

	/** Rebuilds a replayed board up to move step. */
	final void replayTo(int n) {
		// The board and the outs are rebuilt from boardTiles every time, so stepping back only
		// needs a smaller n. roomState 2 lets applyMove knock out blocked seats as it does in live
		// play.
		board = new byte[N][N];
		flags = new boolean[4];
		activeDialog = null;
		roomState = 2;
		lastFrom = lastTo = -1;
		for (int s = 0; s < 4; s++)
			placeSide(s);
		// Example: n = -1 gives step 0 and n = moves.size() + 1 gives moves.size(), so the replay
		// buttons cannot overrun.
		step = Math.max(0, Math.min(n, moves.size()));
		for (int i = 0; i < step; i++)
			applyBlock((DataBlock) moves.get(i));
	}

	final void applyBlock(DataBlock b) {
		if (b.kind == 78) {
			// data is [seat, from(2), to(2), result], with from and to being points x * 17 + y.
			applyMove(ByteCodec.decodeShort(b.data, 1), ByteCodec.decodeShort(b.data, 3), b.data[5]);
			// The turn passes to the next seat that is not out. Once the game is over, turn stays
			// at the -1 that checkEnd set.
			if (roomState != 3) turn = (byte) nextSeat(b.data[0]);
		} else if (b.kind == 44) {
			knockOut(b.data[0]);
			// A seat that resigns out of turn leaves the turn where it was.
			if (turn == b.data[0]) turn = (byte) nextSeat(b.data[0]);
			checkEnd();
		}
	}

	final void record(int kind, byte[] msg) {
		DataBlock b = new DataBlock();
		b.kind = (byte) kind;
		// The first two bytes, the table id, are dropped, so data starts at the seat byte.
		b.data = new byte[msg.length - 2];
		System.arraycopy(msg, 2, b.data, 0, b.data.length);
		moves.add(b);
		// step follows the newest move, so a live table always shows the whole list.
		step = moves.size();
	}

	/** A layout keeps the flag in a headquarters, mines in the last two rows and no bomb in front. */
	static boolean legalLayout(byte[][] t) {
		for (int x = 0; x < 5; x++)
			for (int y = 0; y < 6; y++) {
				int r = t[x][y];
				// t is [x][y]; the flag may stand only at local (1, 5) or (3, 5).
				if (r == RankNames.FLAG_RANK && !(y == 5 && (x == 1 || x == 3))) return false;
				if (r == RankNames.MINE_RANK && y < 4) return false;
				if (r == RankNames.BOMB_RANK && y == 0) return false;
			}
		return true;
	}

	// ----- messages from the room -----

	public final void onPacket(Packet p) {
		byte[] msg = p.payload;
		if (p.type == 26 || p.type == 70) {
			// msg[2] is the seat byte, after the two-byte table id.
			setTurn(msg[2]);
		} else if (p.type == 44) {
			synchronized (this) {
				// Recording and applying happen under the lock, as the other handlers and draw
				// change moves and board under it too.
				record(44, msg);
				applyBlock((DataBlock) moves.get(moves.size() - 1));
			}
		}
		updateView();
	}

	public final void onMessage(byte type, byte[] msg, boolean live) {
		synchronized (this) {
			if (type == 78) {
				record(78, msg);
				// A move that arrives while the table is still waiting or arranging switches it to
				// playing.
				if (roomState < 2) roomState = 2;
				applyBlock((DataBlock) moves.get(moves.size() - 1));
				selected = -1;
			} else if (type == 80) {
				byte[] tiles = new byte[30];
				// The 30 ranks follow the table id (2 bytes) and the seat (1 byte).
				System.arraycopy(msg, 3, tiles, 0, 30);
				setSeat(msg[2], tiles, live);
			}
		}
		// Messages handled with live false skip the redraw.
		if (live) updateView();
	}

	/** A seat's layout, 30 ranks row by row from the front row. */
	public final void setSeat(int s, byte[] tiles, boolean live) {
		if (s < 0 || s > 3) return;
		// While this user is seated and the table is not yet playing, the room's copy of the own
		// seat is ignored, so it cannot overwrite the layout being arranged.
		if (!spectating && s == seat && roomState <= 1) return;
		// tiles runs row by row with index y * 5 + x; for example tiles[7] is local (2, 1).
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 5; x++)
				boardTiles[s][x][y] = tiles[y * 5 + x];
		placeSide(s);
	}

	public final void setTurn(byte s) {
		// At the first lead, every seat whose layout is still all zero is filled with hidden
		// pieces: all four seats for a spectator, the three others for a player.
		if (roomState < 2) {
			// hidden layouts of the others are filled with unknown pieces
			for (int o = 0; o < 4; o++)
				if (o != seat || spectating) {
					boolean empty = true;
					for (int x = 0; x < 5; x++)
						for (int y = 0; y < 6; y++)
							if (boardTiles[o][x][y] != 0) empty = false;
					// Seat 0's local cells stand for every seat's, since the camps lie at the same
					// local places in every home, so each filled seat gets 25 hidden pieces.
					if (empty) {
						for (int x = 0; x < 5; x++)
							for (int y = 0; y < 6; y++)
								boardTiles[o][x][y] = (byte) (isCamp(toGlobal(0, x, y)) ? 0 : HIDDEN);
						placeSide(o);
					}
				}
			roomState = 2;
		}
		turn = s;
	}

	/** A new round: back to arranging, with the own layout on the board. */
	public final void startRound(int first) {
		synchronized (this) {
			// Everything from the last round is dropped, its moves included, so its record is gone
			// once the next round starts.
			board = new byte[N][N];
			boardTiles = new byte[4][5][6];
			flags = new boolean[4];
			moves = new ArrayList();
			step = 0;
			turn = -1;
			selected = lastFrom = lastTo = -1;
			activeDialog = null;
			roomState = 0;
			// A spectator stays in state 0 with an empty board until the layouts and the first
			// lead arrive.
			if (!spectating) {
				prepareSeat();
				startPlaying();
			}
		}
		updateView();
	}

	public final boolean hasWatcher(String id) {
		// Ids are compared with equals; a duplicate add keeps two entries, and one remove takes
		// out only the first of them.
		return memberIds.contains(id);
	}

	public final void addWatcher(String id) {
		memberIds.add(id);
	}

	public final void removeWatcher(String id) {
		memberIds.remove(id);
	}

	// ----- the seat of this user -----

	/** Seated: the own home is drawn at the bottom and the saved layout is taken up. */
	public final void prepareSeat() {
		// Setting turnOffset to the own seat puts the own home at the bottom, which is where
		// touchBoard's rotation expects it.
		turnOffset = seat;
		String saved = null;
		try {
			// If the preferences cannot be read, saved stays null and the default layout is used.
			saved = TT365.instance.getSharedPreferences("SG_Board", 0).getString("Layout", null);
		} catch (Throwable e) {}
		byte[][] t = new byte[5][6];
		for (int x = 0; x < 5; x++)
			for (int y = 0; y < 6; y++)
				t[x][y] = DEFAULT_LAYOUT[y][x];
		if (saved != null && saved.length() == 30) {
			byte[][] s = new byte[5][6];
			// Each character minus '@' is a rank, so 'E' gives 5 and '@' an empty camp. Character
			// i is local x = i % 5, y = i / 5.
			for (int i = 0; i < 30; i++)
				s[i % 5][i / 5] = (byte) (saved.charAt(i) - '@');
			// A stored layout that breaks the rules falls back to the default.
			if (legalLayout(s)) t = s;
		}
		boardTiles[seat] = t;
	}

	public final void startPlaying() {
		roomState = 1;
		// Only the own seat is put on the board; the other homes stay empty until their layouts or
		// the first lead arrive.
		placeSide(seat);
	}

	/** "开始": the layout goes to the room (80) and the seat says it is ready (37). */
	final void sendLayout() {
		// 33 bytes: table id (2), seat, then the 30 ranks row by row from the front row, the order
		// that setSeat reads.
		byte[] b = new byte[33];
		System.arraycopy(ByteCodec.encodeShort(tableId), 0, b, 0, 2);
		b[2] = seat;
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 5; x++)
				b[3 + y * 5 + x] = boardTiles[seat][x][y];
		manager.sendRaw((byte) 80, b);
		manager.onReady(tableId, (byte) 1);
		// With autoSave on, the layout just sent becomes the one prepareSeat loads next time.
		if (autoSave) saveGame();
	}

	final void sendPrompt(byte type) {
		// buf is [type, table id (2), seat], and it goes out wrapped in a type 47 packet.
		byte[] buf = new byte[4];
		buf[0] = type;
		System.arraycopy(ByteCodec.encodeShort(tableId), 0, buf, 1, 2);
		buf[3] = seat;
		// A closed table, or one without a room, sends nothing.
		if (closed || manager == null) return;
		Packet pkt = new Packet();
		pkt.type = 47;
		pkt.payload = buf;
		manager.onPacket(pkt);
	}

	/** 46: the draw offer goes out. */
	public final void acceptPrompt() {
		sendPrompt((byte) 46);
	}

	/** 44: the resignation goes out. */
	public final void confirmPrompt() {
		sendPrompt((byte) 44);
	}

	/** "AG:type:arg:seq" asks before resigning (44), offering a draw (46) or answering one (45). */
	public final void applyAction(byte type, byte arg, short seq) {
		promptType = type;
		promptArg = arg;
		promptSeq = seq;
		String text;
		// Only types 44, 46 and 45 get a dialog; any other type just stores the prompt fields.
		if (type == 44) text = "您确定要认负吗？";
		else if (type == 46) text = "您确定要提和吗？";
		else if (type == 45) text = "[" + players[arg & 3].title + "]提和，您同意吗？";
		else return;
		// Touching outside the dialog and pressing Back cannot close it. For a draw offer (45),
		// Back is consumed by DrawOfferBackKeyListener, and refusing goes to OkClickListener
		// instead of DismissDialogListener.
		AlertDialog dialog = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(text)
				.setPositiveButton("同意", new GameOverDialogListener(this))
				.setNegativeButton("放弃", type == 45 ? (android.content.DialogInterface.OnClickListener) new OkClickListener(this)
						: new DismissDialogListener(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(type == 45 ? (android.content.DialogInterface.OnKeyListener) new DrawOfferBackKeyListener(this)
				: new BackKeyListener(this));
		dialog.show();
	}

	/** "AG2:Save:" asks before the record is written. */
	public final void applyText(String text) {
		message = text;
		int colon = text.indexOf(":");
		// Text without a colon is kept in message but shows no dialog. Only the action Save gets a
		// question; any other action shows an empty message.
		if (colon == -1) return;
		String action = text.substring(0, colon);
		AlertDialog dialog = new AlertDialog.Builder(TT365.instance).setTitle("询问")
				.setMessage(action.equals("Save") ? "将把本局棋保存到棋谱中，确定保存吗？" : "")
				.setPositiveButton("同意", new SaveDialogListener(this, action))
				.setNegativeButton("放弃", new DismissDialogListener(this)).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new BackKeyListener(this));
		dialog.show();
	}

	/** Writes the record to dataDir/sg/qipus in the layout SaveFile and SaveLoader read. */
	public final void saveRecord() {
		FileOutputStream out = null;
		try {
			File dir = new File(new File(TT365.dataDir, "sg"), "qipus");
			if (!dir.exists()) dir.mkdirs();
			byte[][] titles = new byte[4][];
			// An empty or missing name is written as "?", so each title has at least one byte.
			for (int i = 0; i < 4; i++)
				titles[i] = (players[i].title == null || players[i].title.equals("") ? "?" : players[i].title).getBytes("UTF-8");
			byte[] lbl = TT365.formatTime(System.currentTimeMillis(), false).getBytes("UTF-8");
			// dataLen is the size of the move section: 2 bytes for the count, plus 3 header bytes
			// and the data of each block. Example: two moves of 6 data bytes give 2 + 2 * 9 = 20.
			// Above 5000 the moves are left out and the count is written as 0.
			int dataLen = 2;
			for (int i = 0; i < moves.size(); i++)
				dataLen += 3 + ((DataBlock) moves.get(i)).data.length;
			if (dataLen > 5000) dataLen = 2;
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			// Header bytes: 1, the saving seat and saveLevel.
			b.write(new byte[] { 1, seat, saveLevel });
			// Every length comes before the variable parts, so a reader knows all the sizes first.
			for (int i = 0; i < 4; i++)
				b.write(ByteCodec.encodeInt(titles[i].length));
			b.write(ByteCodec.encodeInt(lbl.length));
			b.write(ByteCodec.encodeInt(dataLen));
			for (int i = 0; i < 4; i++) {
				b.write(titles[i]);
				b.write(ByteCodec.encodeLong(players[i].timestamp));
			}
			b.write(lbl);
			// The layouts are written as 4 x 25 ranks in ORDER, leaving out each seat's five
			// camps.
			for (int s = 0; s < 4; s++)
				for (int i = 0; i < ORDER.length; i++)
					b.write(boardTiles[s][ORDER[i][0]][ORDER[i][1]]);
			b.write(ByteCodec.encodeShort((short) (dataLen > 2 ? moves.size() : 0)));
			for (int i = 0; dataLen > 2 && i < moves.size(); i++) {
				DataBlock d = (DataBlock) moves.get(i);
				b.write(d.kind);
				b.write(ByteCodec.encodeShort((short) d.data.length));
				b.write(d.data);
			}
			out = new FileOutputStream(new File(dir, new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".qp"));
			out.write(b.toByteArray());
			TT365.mainView.showDialog("棋谱已保存！", 0, null);
		} catch (Throwable e) {
			e.printStackTrace();
			TT365.mainView.showDialog("保存失败！", 0, null);
		}
		// This runs after both success and failure; out is still null when the failure came before
		// the file was opened.
		FileUtil.syncAndClose(out);
	}

	/** Takes the moves of a record. */
	public final void load(SaveFile file) {
		label = file.label;
		moves = new ArrayList();
		// Blocks that are missing or have no data are skipped, so moves can be shorter than the
		// record's block list.
		if (file.blocks != null)
			for (int i = 0; i < file.blocks.length; i++)
				if (file.blocks[i] != null && file.blocks[i].data != null) moves.add(file.blocks[i]);
	}

	/** A replay starts before the first move, seen from the seat that saved it. */
	public final void initialize() {
		// The & 3 keeps the seat within 0..3 whatever value saveMode holds.
		seat = (byte) (saveMode & 3);
		turnOffset = seat;
		spectating = true;
		step = 0;
		// boardDirty makes the next draw run replayTo(0), which builds the board from the layouts
		// in boardTiles.
		boardDirty = true;
	}

	// ----- settings -----

	final void loadSettings() {
		try {
			SharedPreferences p = TT365.instance.getSharedPreferences("SG_Board", 0);
			for (int i = 0; i < 4; i++) {
				// Saved colours are read as their low 24 bits; a missing key keeps the colour the
				// constructor set.
				if (p.contains("Bg" + i)) textStyles[i].bgColor = new ArgbColor(p.getInt("Bg" + i, 0) & 0xFFFFFF, false);
				if (p.contains("Fg" + i)) textStyles[i].textColor = new ArgbColor(p.getInt("Fg" + i, 0) & 0xFFFFFF, false);
				textStyles[i].fontName = p.getString("Font" + i, textStyles[i].fontName);
				// Bold and italic fall back to 0 when missing, while the colours and the font keep
				// their current values.
				textStyles[i].bold = (byte) p.getInt("Bold" + i, 0);
				textStyles[i].italic = (byte) p.getInt("Italic" + i, 0);
			}
			if (p.contains("Camp")) campColor = new ArgbColor(p.getInt("Camp", 0) & 0xFFFFFF, false);
			if (p.contains("Station")) stationColor = new ArgbColor(p.getInt("Station", 0) & 0xFFFFFF, false);
			if (p.contains("Line")) lineColor = new ArgbColor(p.getInt("Line", 0) & 0xFFFFFF, false);
			if (p.contains("Rail")) railColor = new ArgbColor(p.getInt("Rail", 0) & 0xFFFFFF, false);
			qzType = (byte) p.getInt("QzType", 0);
			showAvatar = (byte) p.getInt("ShowAvatar", 1);
			autoSave = p.getBoolean("AutoSave", true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final void applySettings(boolean auto) {
		autoSave = auto;
		// boardDirty forces the board to be rebuilt. commit writes the preferences at once and
		// returns only when done.
		boardDirty = true;
		try {
			SharedPreferences.Editor e = TT365.instance.getSharedPreferences("SG_Board", 0).edit();
			for (int i = 0; i < 4; i++) {
				e.putInt("Bg" + i, textStyles[i].bgColor.argb);
				e.putInt("Fg" + i, textStyles[i].textColor.argb);
				e.putString("Font" + i, textStyles[i].fontName);
				e.putInt("Bold" + i, textStyles[i].bold);
				e.putInt("Italic" + i, textStyles[i].italic);
			}
			e.putInt("Camp", campColor.argb);
			e.putInt("Station", stationColor.argb);
			e.putInt("Line", lineColor.argb);
			e.putInt("Rail", railColor.argb);
			e.putInt("QzType", qzType);
			e.putInt("ShowAvatar", showAvatar);
			e.putBoolean("AutoSave", autoSave);
			e.commit();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	/** Keeps the own layout for the next game. */
	public final void saveGame() {
		StringBuilder sb = new StringBuilder();
		// The 30 characters are '@' + rank, row by row, which is the format prepareSeat reads
		// back.
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 5; x++)
				sb.append((char) ('@' + boardTiles[seat][x][y]));
		try {
			TT365.instance.getSharedPreferences("SG_Board", 0).edit().putString("Layout", sb.toString()).commit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Opens (true) or closes (false) the settings screen. */
	public final void setActive(boolean open) {
		if (open) {
			// The settings start on seat 0's style for a spectator and on the own seat's style for
			// a player.
			sideIndex = spectating ? 0 : seat;
			settingsView = new TouchInput(this);
			// The settings screen covers the board, from the title bar down to the divider.
			settingsView.setBounds(0, TT365.titleHeight, screenWidth, dividerY - TT365.titleHeight);
		} else {
			settingsView = null;
		}
		refreshBoard();
	}

	// ----- drawing -----

	public final void refreshBoard() {
		boardDirty = true;
		updateView();
	}

	public final void redrawBoard() {
		updateView();
	}

	public final void updateView() {
		TT365.isCurrentMark(this);
	}

	public final void refresh(boolean now) {
		updateView();
	}

	/** Draws piece (rank + 15 * seat) centred on (cx, cy); mode 2 marks it selected. */
	public final void drawPiece(Canvas g, int piece, int cx, int cy, int mode, TextStyle style, byte shape) {
		int r = rank(piece);
		// The paint is made once per style, sized from cellHeight at first use (18 gives 13, and
		// never less than 8); it is not remade when the grid changes.
		if (style.paint == null) TextStyle.initPaint(style, Math.max(8, cellHeight * 3 / 4));
		Paint p = style.paint;
		RectF rc = new RectF(cx - cellWidth / 2, cy - cellHeight / 2, cx + cellWidth / 2, cy + cellHeight / 2);
		p.setStyle(Paint.Style.FILL);
		p.setColor(style.bgColor.argb);
		// Round pieces (shape > 0) get corner radius cellHeight / 2, but the outline is always a
		// plain rectangle.
		if (shape > 0) g.drawRoundRect(rc, cellHeight / 2, cellHeight / 2, p);
		else g.drawRect(rc, p);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(mode == 2 ? 0xFFFFFF00 : 0xFF000000);
		g.drawRect(rc, p);
		p.setStyle(Paint.Style.FILL);
		// Only ranks 1 to 12 get a name; a hidden piece (13) is drawn with a blank face.
		if (r >= 1 && r <= 12 && mode > 0) {
			String t = rankNames.shortRankNames[r];
			p.setColor(style.textColor.argb);
			g.drawText(t, cx - p.measureText(t) / 2, cy - style.lineHeight / 2 + style.baseline, p);
		}
	}

	final int screenX(int p) {
		// Turning by 4 - turnOffset brings the bottom seat's home to seat 0's place, rows 11..16.
		// Example: grid 28, bounds.left 0 and width 480 put the board's left edge at (480 - 476) /
		// 2 = 2, so column 6 is drawn at x = 2 + 168 + 14 = 184.
		return bounds.left + (bounds.width - grid * N) / 2 + (rotate(p, 4 - turnOffset) / N) * grid + grid / 2;
	}

	final int screenY(int p) {
		return bounds.top + (rotate(p, 4 - turnOffset) % N) * grid + grid / 2;
	}

	@Override
	public final void draw(Canvas c) {
		try {
			if (cachedView != null) {
				cachedView.draw(c);
				return;
			}
			if (settingsView != null) {
				settingsView.draw(c);
				return;
			}
			synchronized (this) {
				// A replay rebuilds its board here, under the lock, only after step or the
				// settings changed.
				if (replay && boardDirty) replayTo(step);
				boardDirty = false;
			}
			Paint paint = sizePaint;
			paint.setARGB(255, 235, 215, 170);
			// The background fills the panel down to dividerY; below it are the two buttons that
			// setSize hit-tests.
			c.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, dividerY, paint);
			if (viewing && chatFrame != null) {
				// In chat view the player table takes the top third of the area above the divider,
				// and the chat takes the rest.
				int h = (dividerY - bounds.top) / 3;
				playerTable.bounds.left = 0;
				playerTable.bounds.top = bounds.top;
				playerTable.bounds.width = screenWidth;
				playerTable.bounds.height = h;
				// The columns share the width 3:5:3:4 as the other rooms' player lists do, the rest
				// going to the names, each column at least two characters wide (three for weights over 3).
				playerTable.paintIndex = lowIndex3;
				playerTable.textPaintIndex = lowIndex4;
				int[] weights = { 3, 5, 3, 4 }, widths = new int[4];
				for (int i = 0; i < 4; i++)
					widths[i] = weights[i] * (screenWidth - 2) / 15;
				// Example: screenWidth 300 leaves 298; the shares are 59, 99, 59 and 79, which sum
				// to 296, so the names get the 2 pixels left over and become 101.
				widths[1] += screenWidth - 2 - widths[0] - widths[1] - widths[2] - widths[3];
				for (int i = 0; i < 4; i++)
					widths[i] = Math.max(widths[i], (int) paints[playerTable.paintIndex].measureText(weights[i] > 3 ? "我我我" : "我我") + 8);
				playerTable.columnWidths = new IntArraySum(widths);
				playerTable.draw(c);
				chatFrame.setBounds(0, bounds.top + h, screenWidth, dividerY - bounds.top - h);
				chatFrame.draw(c);
				super.draw(c);
				return;
			}
			// grid fits 17 cells into the smaller of the width and the board height, and is at
			// least 6. Example: width 480 and height 600 give 28, so cellWidth is 25 and
			// cellHeight 18.
			grid = Math.max(6, Math.min(bounds.width, dividerY - bounds.top) / N);
			cellWidth = grid * 9 / 10;
			cellHeight = grid * 2 / 3;
			pieceSize = grid * 2;
			// roads, then railways
			paint.setStrokeWidth(1);
			paint.setColor(lineColor.argb);
			for (int p = 0; p < N * N; p++) {
				if (!onBoard(p / N, p % N)) continue;
				ArrayList near = steps(p);
				for (int i = 0; i < near.size(); i++) {
					int q = ((Integer) near.get(i)).intValue();
					// Testing q > p draws each link once, though steps lists it from both ends;
					// rail links also come through steps, so they are drawn thin here and thick
					// below.
					if (q > p) c.drawLine(screenX(p), screenY(p), screenX(q), screenY(q), paint);
				}
			}
			paint.setStrokeWidth(3);
			paint.setColor(railColor.argb);
			for (int t = 0; t < tracks.length; t++)
				for (int i = 0; i + 1 < tracks[t].length || (t == 7 && i < tracks[t].length); i++) {
					// Consecutive points of each track are joined. The ring also joins its last
					// point to its first, and track 6 skips i % 5 == 4 so the four row-4 blocks
					// stay separate.
					int a = tracks[t][i], b = tracks[t][(i + 1) % tracks[t].length];
					if (t != 6 || i % 5 != 4)
						c.drawLine(screenX(a), screenY(a), screenX(b), screenY(b), paint);
				}
			paint.setStrokeWidth(1);
			for (int p = 0; p < N * N; p++) {
				if (!onBoard(p / N, p % N)) continue;
				int x = screenX(p), y = screenY(p);
				if (isCamp(p)) {
					paint.setColor(campColor.argb);
					c.drawCircle(x, y, grid / 2, paint);
				} else {
					// A headquarters takes the camp colour but keeps the station's rectangle
					// shape.
					paint.setColor(isHeadquarters(p) ? campColor.argb : stationColor.argb);
					c.drawRect(x - cellWidth / 2, y - cellHeight / 2, x + cellWidth / 2, y + cellHeight / 2, paint);
				}
				int v = at(p);
				// Each piece takes its seat's text style, and the selected one gets the yellow
				// outline.
				if (v != 0) drawPiece(c, v, x, y, p == selected ? 2 : 1, textStyles[side(v)], qzType);
				if (p == lastFrom || p == lastTo) {
					paint.setColor(0xFFFF0000);
					paint.setStyle(Paint.Style.STROKE);
					c.drawRect(x - grid / 2, y - grid / 2, x + grid / 2, y + grid / 2, paint);
					paint.setStyle(Paint.Style.FILL);
				}
			}
			drawSeats(c, paint);
			if (activeDialog != null && activeDialog.visible) {
				int w = screenWidth * 2 / 3;
				// The banner is centred over the board, two lines high and two thirds of the
				// screen wide.
				activeDialog.setBounds((screenWidth - w) / 2, bounds.top + (dividerY - bounds.top) / 2 - lineHeight, w, lineHeight * 2);
				activeDialog.draw(c);
			}
			if (menu != null && menu.enabled) menu.draw(c);
			super.draw(c);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** Names, avatars and per-seat values in the four corners; the seat to move is marked. */
	final void drawSeats(Canvas c, Paint paint) {
		int shown = 0;
		// ox is the board's left edge, the same as in screenX.
		int ox = bounds.left + (bounds.width - grid * N) / 2;
		// Every pooled avatar is switched off first and those still shown are switched on again
		// below, so a seat that has lost its avatar stops animating.
		if (slots != null)
			for (int i = 0; i < slots.size; i++)
				if (ViewPool.get(slots, i) != null) ViewPool.get(slots, i).active = false;
		for (int k = 0; k < 4; k++) {
			int s = (turnOffset + k) % 4;
			// seat k from the bottom, counter-clockwise, sits in the corner next to its home
			int x = ox + (k == 0 || k == 1 ? 11 : 0) * grid + grid / 2;
			// Example: k 0, the bottom seat, goes to column 11, row 11; k 1 to column 11, row 0; k
			// 2 to column 0, row 0; k 3 to column 0, row 11.
			int y = bounds.top + (k == 0 || k == 3 ? 11 : 0) * grid + grid / 2;
			// The square is drawn only for the seat to move, in that seat's colour, or in grey if
			// the seat is out.
			paint.setColor(flags[s] ? 0xFF808080 : textStyles[s].bgColor.argb);
			if (s == turn) c.drawRect(x, y, x + grid, y + grid, paint);
			String name = players[s].title + (seatValues[s] != 0 ? " " + seatValues[s] : "");
			paint.setColor(0xFF000000);
			c.drawText(name, x + grid + 2, y + ascent, paint);
			if (showAvatar > 0 && !FrameCursor.isEmpty(pieceFrames[s])) {
				com.tt365.util.BitmapHolder bh = pieceFrames[s].currentFrame();
				if (bh != null && bh.drawable != null) {
					bh.drawable.setBounds(x, y + lineHeight, x + grid * 3, y + lineHeight + grid * 3);
					bh.drawable.draw(c);
					// An avatar animates only while ChatManager.sending is set and its cursor is
					// valid; the pool grows only when more avatars are shown than it holds.
					if (ChatManager.sending && FrameCursor.isValid(pieceFrames[s])) {
						if (slots == null) slots = new ViewPool();
						Piece pc;
						if (shown < slots.size) pc = ViewPool.get(slots, shown);
						else {
							pc = new Piece(0);
							ViewPool.add(slots, pc);
						}
						shown++;
						pc.clip = bounds;
						pc.cursor = pieceFrames[s];
						pc.setBounds(x, y + lineHeight, grid * 3, grid * 3);
						pc.active = true;
					}
				}
			}
		}
		remaining = shown;
		// Only one poll timer runs at a time. It is started 80 ms ahead only when some avatar
		// animates and the table is not disposed.
		if (shown > 0 && pendingPoll == null && !isDisposed) {
			pendingPoll = new Timer();
			pollTask = new PollTask(this);
			pendingPoll.schedule(pollTask, 80L);
		}
	}

	// ----- touches: setSize is the press, setPosition the drag, setScroll the release -----

	@Override
	public final void setSize(int x, int y) {
		// The press point is kept so setScroll knows a press began; -1 cancels it.
		pressX = x;
		pressY = y;
		if (cachedView != null) {
			cachedView.setSize(x, y);
			return;
		}
		if (settingsView != null) {
			settingsView.onPress(x, y);
			return;
		}
		// A press outside an open menu closes the menu and cancels the press, so the release then
		// does nothing.
		if (menu != null && menu.enabled) {
			if (menu.contains(x, y)) menu.onTouchDown(x, y);
			else {
				menu.enabled = false;
				pressX = -1;
				updateView();
			}
			return;
		}
		// Only presses at or below dividerY can hit the buttons: 0 is the top box, above 0 the
		// bottom one. The pressed box is drawn disabled until the release.
		int b = y >= dividerY ? hitTest(x, y) : -1;
		if (b == 0) {
			topBox.disabled = true;
			topBox.drawToSurface();
		} else if (b > 0) {
			bottomBox.disabled = true;
			bottomBox.drawToSurface();
		}
	}

	@Override
	public final void setPosition(int x, int y) {
		if (cachedView != null) cachedView.setPosition(x, y);
		else if (settingsView != null) settingsView.onDrag(x, y);
		else if (menu != null && menu.enabled) menu.onDrag(x, y);
	}

	@Override
	public final void setScroll(int x, int y) {
		try {
			if (cachedView != null) {
				cachedView.setScroll(x, y);
				return;
			}
			if (settingsView != null) {
				settingsView.onRelease(x, y);
				return;
			}
			if (menu != null && menu.enabled) {
				menu.onRelease(x, y);
				return;
			}
			// A press that was cancelled gets no release action.
			if (pressX < 0) return;
			if (topBox.disabled || bottomBox.disabled) {
				boolean left = topBox.disabled;
				topBox.disabled = bottomBox.disabled = false;
				topBox.drawToSurface();
				bottomBox.drawToSurface();
				// The action runs only when the release lands on the same button that was pressed.
				if (hitTest(x, y) != (left ? 0 : 1)) return;
				if (replay) {
					// step may go below 0 or past the end; replayTo clamps it on the next draw.
					step = left ? step - 1 : step + 1;
					refreshBoard();
				} else if (left) openMenu();
				else {
					viewing = !viewing;
					chatButton.text = viewing ? "棋盘" : "聊天";
					setBottomItem(chatButton);
					updateView();
				}
				return;
			}
			// While the result banner shows, any tap only dismisses it.
			if (activeDialog != null) {
				activeDialog.visible = false;
				activeDialog = null;
				updateView();
				return;
			}
			// Taps on the board are ignored while the chat view covers it.
			if (!viewing && y < dividerY) touchBoard(x, y);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** A tap on the board: swap own pieces while arranging, pick and move while it is our turn. */
	final void touchBoard(int x, int y) {
		int dx = x - bounds.left - (bounds.width - grid * N) / 2, dy = y - bounds.top;
		if (spectating || replay || dx < 0 || dy < 0 || !onBoard(dx / grid, dy / grid)) return;
		int gx = dx / grid, gy = dy / grid;
		// The tapped cell is turned by turnOffset, which undoes the turn of screenX and screenY.
		// Example: with turnOffset 1, a tap on cell (6, 11) gives (11, 10), seat 1's local (0, 0).
		int p = rotate(gx * N + gy, turnOffset);
		synchronized (this) {
			int v = at(p);
			if (roomState == 1) {
				if (homeOf(p) != seat) return;
				// While arranging, only the own home responds. The first tap picks a piece (a tap
				// on an empty cell picks nothing) and the second tap swaps.
				if (selected < 0) selected = v != 0 ? p : -1;
				else {
					// The swap is tried on a copy and kept only if the target is not a camp and
					// legalLayout passes; either way the selection is cleared.
					int[] a = local(selected), b = local(p);
					byte[][] t = new byte[5][];
					for (int i = 0; i < 5; i++)
						t[i] = boardTiles[seat][i].clone();
					byte keep = t[a[0]][a[1]];
					t[a[0]][a[1]] = t[b[0]][b[1]];
					t[b[0]][b[1]] = keep;
					if (!isCamp(p) && legalLayout(t)) {
						boardTiles[seat] = t;
						placeSide(seat);
					}
					selected = -1;
				}
			} else if (roomState == 2 && turn == seat) {
				// On the own turn, a tap on an own piece selects it, and a tap elsewhere sends the
				// move when canMove allows it. The board is not changed here; only applyMove
				// changes it, when a move message is handled.
				if (v != 0 && side(v) == seat) selected = p;
				else if (selected >= 0 && canMove(selected, p)) {
					manager.onMove(tableId, (short) selected, (short) p);
					selected = -1;
				}
			}
		}
		updateView();
	}

	final void openMenu() {
		menu = new ScrollableList(1, lineHeight, 0);
		menu.labels = new String[] { "开始", "认负", "提和", "保存棋谱", "设置", "玩家", "离开" };
		menu.listener = this;
		menu.setRowHeight(lineHeight * 2);
		int h = menu.labels.length * lineHeight * 2 + 5;
		// Each item is two lines high. The menu sits just above the divider; when it is taller
		// than the space, it starts at the title bar and is cut to fit.
		menu.setBounds(0, Math.max(TT365.titleHeight, dividerY - h), lineHeight * 6, Math.min(h, dividerY - TT365.titleHeight));
		menu.enabled = true;
		updateView();
	}

	@Override
	public final void onItemClick(int index, String text, Object source) {
		if (source != menu) return;
		menu.enabled = false;
		// Prompts travel as text "server:table:AG..." through sendDBF, with the seq field sent as
		// 0.
		String prefix = manager.serverAddress + ":" + tableId + ":";
		if (text.equals("开始")) {
			// Each item checks the state first: start only while arranging, resign and draw only
			// while playing, and all three only for a seated player.
			if (roomState == 1 && !spectating) sendLayout();
		} else if (text.equals("认负")) {
			if (roomState == 2 && !spectating) TT365View.sendDBF(prefix + "AG:44:" + seat + ":0");
		} else if (text.equals("提和")) {
			if (roomState == 2 && !spectating) TT365View.sendDBF(prefix + "AG:46:" + seat + ":0");
		} else if (text.equals("保存棋谱")) {
			if (moves.size() > 0) TT365View.sendDBF(prefix + "AG2:Save:");
		} else if (text.equals("设置")) {
			setActive(true);
		} else if (text.equals("玩家")) {
			cachedView = new ChessPanel(this);
			cachedView.setBounds4(0, TT365.titleHeight, screenWidth, screenHeight - TT365.titleHeight);
		} else if (text.equals("离开")) {
			// Leaving returns at once, without a redraw.
			manager.createPanel(tableId, true);
			return;
		}
		updateView();
	}

	// ----- the panel -----

	/** Brings the table up (or hides it); refresh redraws it at once. */
	public final void activate(boolean show, boolean refresh) {
		active = show;
		// A spectator's bottom seat follows seat; a player keeps the value that prepareSeat set.
		if (spectating) turnOffset = seat & 3;
		if (refresh) updateView();
	}

	/** Leaving the table: the room is told (type 15). */
	public final void quit() {
		closing = true;
		if (manager != null) manager.onUserLeft(tableId);
	}

	public final void dispose() {
		isDisposed = true;
		closed = true;
		try {
			// A failure while cancelling is ignored, so the avatars are still released.
			if (pendingPoll != null) pendingPoll.cancel();
		} catch (Throwable e) {}
		pendingPoll = null;
		for (int i = 0; i < 4; i++)
			FrameCursor.release(pieceFrames[i]);
	}

	@Override
	public final void release() {
		dispose();
		// The players panel is marked destroyed before it is dropped.
		if (cachedView != null) cachedView.destroyed = true;
		cachedView = null;
	}

	/** The avatars asked for arrived. */
	@Override
	public final void onVisibilityChanged(boolean isOpened, boolean isSigned) {
		for (int i = 0; i < 4; i++) {
			// An avatar file named after the player's title is loaded only into a seat that has no
			// avatar yet.
			File f = new File(TT365.dirCacheG, players[i].title + ".jpg");
			if (f.exists() && FrameCursor.isEmpty(pieceFrames[i])) pieceFrames[i] = FrameCursor.load(f);
		}
		updateView();
	}

	public final boolean isOpen() {
		// True while the players panel, the settings screen or the menu covers the board; isBusy
		// reports the same.
		return cachedView != null || settingsView != null || (menu != null && menu.enabled);
	}

	@Override
	public final void setBounds4(int x, int y, int w, int h) {
		bounds.left = x;
		bounds.top = y;
		bounds.width = w;
		bounds.height = h;
		// Only the players panel follows the new bounds; the settings screen keeps its own.
		if (cachedView != null) cachedView.setBounds4(x, y, w, h);
	}

	@Override
	public final Frame getController() {
		return bounds;
	}

	@Override
	public final void setVisible(boolean visible) {
		// Hiding the table drops the players panel.
		if (!visible) cachedView = null;
	}

	@Override
	public final void setEnabled(boolean enabled) {
		active = enabled;
	}

	@Override
	public final void reset2() {
		dispose();
	}

	@Override
	public final boolean isFinished() {
		// Only dispose sets closed, so this is true only after the table has been disposed.
		return closed;
	}

	@Override
	public final boolean isPlaying() {
		return roomState == 2;
	}

	/** The table is alive (not yet released). */
	@Override
	public final boolean isReady() {
		return !isDisposed;
	}

	// ----- host of the table chat -----

	@Override
	public final boolean isBusy() {
		return isOpen();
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
	public final void drawSprite(ScrollableList menu, int sx, int sy, int sw, int sh, boolean flag) {
	}

	@Override
	public final void refresh() {
		updateView();
	}

	@Override
	public final int getType() {
		return 0;
	}

	@Override
	public final FileSavePanel getSettings() {
		return settingsPanel;
	}

	@Override
	public final void setSettings(FileSavePanel settings) {
		settingsPanel = settings;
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
