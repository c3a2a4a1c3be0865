package com.tt365.chess3;

import static com.tt365.PlazaTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.DisplayShadow;
import com.tt365.PlazaTest;
import com.tt365.QiPuPanel;
import com.tt365.Start;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.net.ChatManager;

/**
 * A xiangqi game in a room of the Square: the program enters the room, sits and starts; the other
 * player is this test speaking the game-room protocol. A legal move reaches the other side, an
 * illegal one is refused, the other side resigns and the saved record replays under Records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class XiangqiRoomTest {
	public Socket peer;
	ConnectionContext room;

	@After
	public void leave() throws Exception {
		if (room != null)
			room.onGameEnd();
		Start.run(300);
		if (peer != null)
			peer.close();
		ChatManager.shutdownThreads();
	}

	final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
	DataOutputStream out;
	int seq;

	/** type | u16 len | seq | payload. */
	public void send(int type, int... payload) throws IOException {
		synchronized (out) {
			out.write(type);
			out.writeShort(payload.length);
			out.writeShort(++seq);
			for (int b : payload)
				out.write(b);
			out.flush();
		}
	}

	/** The next frame of this type (type byte first, then the payload). */
	public byte[] expect(int type) throws Exception {
		for (byte[] f; (f = frames.poll(10, TimeUnit.SECONDS)) != null;)
			if (f[0] == type)
				return f;
		throw new AssertionError("no frame " + type);
	}

	public void connect(String name) throws Exception {
		peer = PlazaTest.open("/game/cchess/2");
		out = new DataOutputStream(peer.getOutputStream());
		DataInputStream in = new DataInputStream(peer.getInputStream());
		ByteArrayOutputStream login = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(login);
		for (String s : new String[] { name, PlazaTest.PW }) {
			d.writeShort(PlazaTest.shuf(s).length);
			d.write(PlazaTest.shuf(s));
		}
		d.write(new byte[] { 0, 0 });
		int[] p = new int[login.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = login.toByteArray()[i] & 0xFF;
		send(2, p);
		new Thread(() -> {
			try {
				while (true) {
					int type = in.readUnsignedByte();
					if (type == 0x80) {
						synchronized (out) { out.write(0x7F); out.flush(); }
					} else if (type == 0x34)
						in.readUnsignedShort();
					else if (type != 0x33) {
						byte[] f = new byte[in.readUnsignedShort() + 1];
						int s = in.readUnsignedShort();
						in.readFully(f, 1, f.length - 1);
						f[0] = (byte) type;
						frames.add(f);
						synchronized (out) { out.write(0x34); out.writeShort(s); out.flush(); }
					}
				}
			} catch (IOException closed) {
			}
		}).start();
		expect(16);
	}

	/** Taps the board cell (col, row) as the program shows it to its side. */
	static void tapCell(ChessGame g, int col, int row) throws Exception {
		if (g.myDirection == 0) {
			col = 8 - col;
			row = 9 - row;
		}
		Start.tap(g.boardLeft + col * g.cellSize + g.cellSize / 2, g.boardTop + row * g.cellSize + g.cellSize / 2);
		Start.run(200);
	}

	/** Pixels of the board cell (col, row) as shown that are red (a red piece) or green (a black one, bluer than red unlike the marks of the point moved to). */
	static int[] colours(ChessGame g, int col, int row) throws Exception {
		if (g.myDirection == 0) {
			col = 8 - col;
			row = 9 - row;
		}
		int[] n = new int[2];
		for (int x = g.boardLeft + col * g.cellSize; x < g.boardLeft + (col + 1) * g.cellSize; x++)
			for (int y = g.boardTop + row * g.cellSize; y < g.boardTop + (row + 1) * g.cellSize; y++) {
				int c = DisplayShadow.screen.getPixel(x, y), r = (c >> 16) & 0xFF, gr = (c >> 8) & 0xFF, b = c & 0xFF;
				if (r > 150 && gr < 90 && b > 50)
					n[0]++;
				else if (gr > r + 30 && gr > b + 20 && gr < 120 && b > r)
					n[1]++;
			}
		return n;
	}

	/** The corner marks of the point moved to (drawCorners' 0,64,0 smoothed into the board's tan: green over red, less blue than a black piece's 20,80,40) stand around the board cell (col, row) as shown, or the cursor's (0,0,128: blue over red) drawn over them after my tap there; none of the first around (row, col). */
	static void marked(ChessGame g, int col, int row) {
		int[] n = new int[3];
		for (int i = 0; i < 2; i++) {
			int c = i == 0 ? col : row, r = i == 0 ? row : col;
			if (g.myDirection == 0) {
				c = 8 - c;
				r = 9 - r;
			}
			for (int x = g.boardLeft + c * g.cellSize; x < g.boardLeft + (c + 1) * g.cellSize; x++)
				for (int y = g.boardTop + r * g.cellSize; y < g.boardTop + (r + 1) * g.cellSize; y++) {
					int p = DisplayShadow.screen.getPixel(x, y), red = (p >> 16) & 0xFF, green = (p >> 8) & 0xFF, blue = p & 0xFF;
					if (green > red + 20 && 3 * blue <= 2 * red)
						n[i]++;
					else if (i == 0 && blue > red + 20)
						n[2]++;
				}
		}
		assertTrue("marks at column " + col + ", row " + row + ": " + n[0] + " (cursor " + n[2] + "); at column " + row + ", row " + col + ": " + n[1], n[0] + n[2] > 20 && n[1] == 0);
	}

	/** Taps the item of the table's menu (its 菜单 soft key, then the row); whether it was enabled. */
	static boolean menu(ChessGame g, String item) throws Exception {
		boolean on = g.menuEnabled[java.util.Arrays.asList(g.mainMenu.labels).indexOf(item)];
		PlazaTest.menu(g, () -> g.mainMenu, item);
		return on;
	}

	/** Agrees to the table's question (询问) once it shows. */
	static void agree() throws Exception {
		assertTrue(await(() -> {
			android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "询问".equals(String.valueOf(org.robolectric.Shadows.shadowOf(d).getTitle()));
		}));
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(300);
	}

	/** Enters xiangqi room 2 by tapping the Square's rows; its lobby. */
	ConnectionContext enter() throws Exception {
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(await(() -> plaza.children != null));
		TreeNode game = plaza.children[0];
		PlazaTest.tap(game);
		assertTrue(await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(await(() -> zone.children != null));
		TreeNode leaf = zone.children[1];
		PlazaTest.tap(leaf);
		assertTrue(await(() -> TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + leaf.sortIndex) != null));
		room = (ConnectionContext) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + leaf.sortIndex);
		assertTrue("the lobby opens", await(() -> room.session != null && room.myId > 0));
		return room;
	}

	@Test
	public void aThirdUserWatchesAPlayingTableWithItsMovesSoFarAndTheNext() throws Exception {
		String me = PlazaTest.register("xw"), a = PlazaTest.register("xa"), b = PlazaTest.register("xb");
		PlazaTest.login(me);
		enter();
		peer = com.tt365.LobbyTest.rawClient("/game/cchess/2", a);
		try (Socket red = com.tt365.LobbyTest.rawClient("/game/cchess/2", b)) {
			com.tt365.LobbyTest.receive(peer, 3);
			short redId = com.tt365.util.ByteCodec.decodeShort(com.tt365.LobbyTest.receive(red, 3), 2);
			int t = 3;
			com.tt365.LobbyTest.send(peer, 33, new byte[] { 0, (byte) t, 0 });
			com.tt365.LobbyTest.send(red, 33, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.send(peer, 35, new byte[] { 0, (byte) t, 0 });
			com.tt365.LobbyTest.send(red, 35, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.receive(peer, 40);
			com.tt365.LobbyTest.send(peer, 25, new byte[] { 0, (byte) t, 0, 0, 0 });
			com.tt365.LobbyTest.send(red, 25, new byte[] { 0, (byte) t, 0, 0, 1 });
			com.tt365.LobbyTest.receive(peer, 26);
			// Red (seat 1, first) moves its cannon to the centre file; black answers with a horse.
			com.tt365.LobbyTest.send(red, 77, new byte[] { 0, (byte) t, 14, 1, 1, 7, 4, 7, 0, 0, 0, 0, 0, 0, 0, 0 });
			com.tt365.LobbyTest.receive(peer, 78);
			com.tt365.LobbyTest.send(peer, 77, new byte[] { 0, (byte) t, 4, 0, 1, 0, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0 });
			com.tt365.LobbyTest.receive(red, 78);
			// The user taps a player's avatar at the playing table and 观战 in its menu.
			com.tt365.BoardView lobby = room.session;
			assertTrue(await(() -> TT365View.getSelectedListener() == lobby && lobby.cells[t].targets[1] == redId && lobby.cells[t].counts[1] == 2));
			PlazaTest.tapSeat(lobby, t, 0);
			await(() -> lobby.tooltipVisible && lobby.tooltip.x > 0); // the avatar's menu: built by the touch worker, placed by the next draw
			com.tt365.LobbyTest.tapItem(lobby, room.watchLabel);
			assertTrue("the table opens to watch", await(() -> room.getGame((short) t) != null));
			ChessGame g = room.getGame((short) t);
			assertTrue("with the moves so far", await(() -> g.active && shown(g).getCell(4, 7) == 14 && shown(g).getCell(1, 7) == 0 && shown(g).getCell(2, 2) == 4));
			com.tt365.LobbyTest.send(red, 77, new byte[] { 0, (byte) t, 12, 1, 7, 9, 6, 7, 0, 0, 0, 0, 0, 0, 0, 0 });
			assertTrue("and the next", await(() -> shown(g).getCell(6, 7) == 12 && shown(g).getCell(7, 9) == 0));
			Start.run(500);
			DisplayShadow.save("target/xiangqi-watch.png");
			int[] horse = colours(g, 6, 7);
			assertTrue("the red horse shows where it went: " + horse[0] + "/" + horse[1], horse[0] > 20 && horse[1] < 5);
			room.onGameEnd(); // the room is left before the players go, so no end of their game reaches a later test
			room = null;
			Start.run(300);
		}
	}

	/** The user plays red (seat 1): his move by taps and the other side's relayed one are each drawn on the board. */
	@Test
	public void playingRedEachSidesMoveIsDrawn() throws Exception {
		PlazaTest.login(PlazaTest.register("xr"));
		enter();
		connect(PlazaTest.register("xs"));
		PlazaTest.sitAndStart(room, 0, 1);
		send(33, 0, 0, 0);
		send(35, 0, 0, 0);
		assertTrue("the table opens", await(() -> room.getGame((short) 0) != null));
		ChessGame table = room.getGame((short) 0);
		PlazaTest.tableOpened(0);
		send(25, 0, 0, 0, 0, 1);
		// Red sets the times (确定 in its dialog, 70); the other side agrees.
		assertTrue(await(() -> table.alertDialog != null && table.alertDialog.isShowing()));
		table.alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(300);
		expect(71);
		send(47, 70, 0, 0, 0);
		assertTrue("the game begins", await(() -> table.active && table.turnSide == table.myDirection));
		tapCell(table, 7, 7); // red's cannon to the centre file
		tapCell(table, 4, 7);
		expect(78);
		Start.run(500);
		DisplayShadow.save("target/xiangqi-red-mine.png");
		marked(table, 4, 7);
		send(77, 0, 0, 4, 0, 7, 0, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0); // black's horse
		assertTrue(await(() -> table.turnSide == table.myDirection));
		Start.run(500);
		DisplayShadow.save("target/xiangqi-red.png");
		marked(table, 6, 2);
		int[] cannon = colours(table, 4, 7), left = colours(table, 7, 7), horse = colours(table, 6, 2), gone = colours(table, 7, 0);
		assertTrue("red's cannon where it went: " + cannon[0], cannon[0] > 20);
		assertTrue("and not where it was: " + left[0], left[0] < 5);
		assertTrue("black's horse where it went: " + horse[1], horse[1] > 20);
		assertTrue("and not where it was: " + gone[1], gone[1] < 5);
	}

	/** Once the game begins, the clock of the side to move (the user, red) counts his time. */
	@Test
	public void theClockOfTheSideToMoveRuns() throws Exception {
		PlazaTest.login(PlazaTest.register("xc"));
		enter();
		connect(PlazaTest.register("xd"));
		PlazaTest.sitAndStart(room, 0, 1);
		send(33, 0, 0, 0);
		send(35, 0, 0, 0);
		assertTrue("the table opens", await(() -> room.getGame((short) 0) != null));
		ChessGame table = room.getGame((short) 0);
		PlazaTest.tableOpened(0);
		send(25, 0, 0, 0, 0, 1);
		assertTrue(await(() -> table.alertDialog != null && table.alertDialog.isShowing()));
		table.alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(300);
		expect(71);
		send(47, 70, 0, 0, 0);
		assertTrue("the game begins", await(() -> table.active && table.turnSide == table.myDirection));
		assertTrue("red's clock runs: " + table.elapsedMs[table.myDirection], await(() -> table.elapsedMs[table.myDirection] > 1500));
	}

	static Position shown(ChessGame g) {
		return g.board.states[g.board.head][g.board.side].position;
	}

	@Test
	public void aGameAtARoomTableIsPlayedResignedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("xm"), him = PlazaTest.register("xh");
		PlazaTest.login(me);
		long counted = java.util.Arrays.stream(TT365.sessionTraffic).sum();
		enter();
		connect(him);

		// Both sit at table 1 and start (the user by tapping a stool and its start button); the table opens.
		PlazaTest.sitAndStart(room, 0, 0);
		expect(34);
		send(33, 0, 0, 1);
		send(35, 0, 0, 1);
		expect(34);
		Start.run(300);
		expect(40);
		assertTrue("the table opens", await(() -> room.getGame((short) 0) != null));
		ChessGame table = room.getGame((short) 0);
		PlazaTest.tableOpened(0);
		send(25, 0, 0, 0, 2, 1);
		// The other side (direction 1) sets the times (70 → 71); the program agrees in the dialog.
		send(70, 0, 0, 0, 10, 0, 10, 0, 10, 0, 10, 0, 1);
		assertTrue(await(() -> table.alertDialog != null));
		table.alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("the game begins", await(() -> table.active && table.turnSide >= 0));
		table.setBoardFlipped(true); // its settings: save records on this device
		// Each side's pieces from the piece sheet: red (the red king) and black (the black king) apart.
		Start.run(500);
		DisplayShadow.save("target/xiangqi-table.png");
		int[] red = colours(table, 4, 9), black = colours(table, 4, 0);
		assertTrue("red king " + red[0] + "/" + red[1], red[0] > 20 && red[1] < 5);
		assertTrue("black king " + black[0] + "/" + black[1], black[1] > 20 && black[0] < 5);
		// The table's background fills its area above and below the board (no lobby shows through);
		// the bottom player's clock (cyan) lies below the board, not on it.
		com.tt365.util.Frame area = table.boardRect;
		int edge = area.left + area.width - 3, bottom = table.boardTop + table.boardHeight;
		int[] clock = new int[1];
		assertEquals(DisplayShadow.screen.getPixel(edge, area.top + 2), DisplayShadow.screen.getPixel(edge, area.top + area.height - 3));
		await(() -> { // as soon as the screen shows it
			clock[0] = 0;
			for (int x = area.left; x < area.left + area.width; x++)
				for (int y = bottom; y < area.top + area.height; y++) {
					int c = DisplayShadow.screen.getPixel(x, y);
					if (((c >> 16) & 0xFF) < 80 && ((c >> 8) & 0xFF) > 180 && (c & 0xFF) > 180)
						clock[0]++;
				}
			return clock[0] > 20;
		});
		assertTrue("the clock below the board: " + clock[0], clock[0] > 20);

		if (table.turnSide != table.myDirection) { // the other side opens: its cannon to the centre
			int[] m = { 0, 0, 14, 1, 1, 7, 4, 7, 0, 0, 0, 0, 0, 0, 0, 0 };
			send(77, m);
			assertTrue(await(() -> table.turnSide == table.myDirection));
		}
		int mine = table.myDirection == table.playerSide ? 14 : 6;
		// An illegal move (a cannon sideways through a horse) is refused: nothing leaves, the turn stays.
		int cannonRow = mine == 14 ? 7 : 2, cannonCol = 7;
		tapCell(table, cannonCol, cannonRow);
		tapCell(table, 6, 5);
		Start.run(300);
		assertEquals(table.myDirection, table.turnSide);
		for (byte[] f; (f = frames.poll(300, TimeUnit.MILLISECONDS)) != null;)
			assertTrue("no move leaves", f[0] != 78);
		// A legal one (the cannon to the centre file) goes to the other side as 78.
		tapCell(table, cannonCol, cannonRow);
		tapCell(table, 4, cannonRow);
		byte[] moved = expect(78);
		assertEquals(mine, moved[3]);
		assertEquals(4, moved[7]);
		assertEquals(cannonRow, moved[8]);
		assertTrue(table.turnSide != table.myDirection);

		// A draw offer (提和, agreed in its dialog) goes out as 46; refused, 提和 and 认负 stay open.
		assertTrue(menu(table, "提和"));
		agree();
		byte[] offer = expect(46);
		send(49, 45, 0, 0, offer[3]);
		expect(50);
		Start.run(500);
		assertTrue("a draw can be offered again", menu(table, "提和"));
		agree();
		expect(46);
		send(49, 45, 0, 0, offer[3]);
		expect(50);
		Start.run(500);
		assertTrue("and resigning is open", table.mainMenu.enabledItems[2]);

		// Horses move, the other side's, the program's, the other's; the program takes back its own and the last (悔棋, agreed).
		int hers = 20 - mine, herBack = mine == 14 ? 0 : 9, myBack = 9 - herBack, step = mine == 14 ? -2 : 2;
		send(77, 0, 0, hers - 2, 1 - table.myDirection, 1, herBack, 2, herBack - step, 0, 0, 0, 0, 0, 0, 0, 0);
		assertTrue(await(() -> table.turnSide == table.myDirection));
		tapCell(table, 1, myBack);
		tapCell(table, 2, myBack + step);
		expect(78);
		send(77, 0, 0, hers - 2, 1 - table.myDirection, 7, herBack, 6, herBack - step, 0, 0, 0, 0, 0, 0, 0, 0);
		assertTrue(await(() -> table.turnSide == table.myDirection));
		assertTrue(menu(table, "悔棋"));
		agree();
		byte[] undo = expect(73);
		send(49, 72, 0, 0, undo[3]); // refused: 悔棋 stays open
		expect(50);
		Start.run(500);
		assertTrue("an undo can be asked again", menu(table, "悔棋"));
		agree();
		undo = expect(73);
		send(47, 72, 0, 0, undo[3]);
		assertTrue("the horses are back", await(() -> table.board.states[table.board.head][table.board.side].position.getCell(1, myBack) == mine - 2));
		assertEquals(hers - 2, table.board.states[table.board.head][table.board.side].position.getCell(7, herBack));

		// The other side resigns: the game ends and its record is saved.
		send(43, 0, 0);
		assertTrue("the game ends", await(() -> !table.active));
		String stamp = "(" + table.gameTimestamp % 1000000 + ").xq";
		TT365View.removePanelByListener(table);
		table.stopThinking();

		// The room's frames count as traffic: after 离去, Help shows it for this start.
		long sent = java.util.Arrays.stream(TT365.sessionTraffic).sum() - counted;
		assertTrue("counted: " + sent, sent >= 103);
		com.tt365.BackgroundScreen.logoutCurrentUser();
		Start.run(500);
		com.tt365.MainMenuScreen menu = TT365View.mainScreen;
		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + 4 * (menu.itemHeight + menu.itemSpacing) + menu.itemHeight / 2); // 帮助
		assertTrue(await(() -> menu.screenState == com.tt365.MainMenuScreen.STATE_HELP)); // the help, once the touch worker took the tap
		Start.run(500);
		DisplayShadow.save("target/help-traffic.png");
		String help = String.join("", menu.helpDialog.lines);
		String session = help.substring(help.indexOf("本次启动后"), help.indexOf("今天"));
		assertTrue(session, session.matches("(?s).*：(?!0\\.0K)\\d+\\.\\dK.*"));

		// Records by taps: 返回 from Help, 棋谱, 中国象棋, the saved game's row and 打开 in its menu.
		Start.tap(menu.bottomBox.left + menu.bottomBox.width / 2, menu.bottomBox.top + menu.bottomBox.height / 2);
		Start.run(500);
		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + 3 * (menu.itemHeight + menu.itemSpacing) + menu.itemHeight / 2); // 棋谱
		await(() -> menu.chessPicker.dragging); // opened by the touch worker
		com.tt365.LobbyTest.tapRow(menu.chessPicker, "中国象棋");
		assertTrue("the records open", await(() -> menu.chessInfo != null && menu.chessInfo.rowHeight > 0));
		QiPuPanel records = menu.chessInfo;
		int row = -1;
		for (int i = 0; i < records.records.length; i++)
			if (records.records[i].cacheFile.getName().endsWith(stamp))
				row = i;
		assertTrue("the saved game is listed", row >= 0);
		Start.tap(records.bounds.left + records.bounds.width / 2, records.bounds.top + records.headerHeight + records.scrollOffset + row * records.rowHeight + records.rowHeight / 2);
		await(() -> records.contextMenu.pendingTap); // opened by the touch worker
		com.tt365.widget.ScrollList open = records.contextMenu;
		assertTrue("its menu", open.pendingTap);
		int h = open.getItemHeight();
		Start.tap(open.bounds.left + open.bounds.width / 2, open.bounds.top + 2 + open.scrollY + h * java.util.Arrays.asList(open.items).indexOf("打开") + h / 2);
		assertTrue("打开 shows its replay", await(() -> TT365View.getSelectedListener() instanceof ChessGame));
		ChessGame replay = (ChessGame) TT365View.getSelectedListener();
		assertTrue(replay.replayMode);
		// 下步 shows the first move, 到底 the rest: the buttons are tapped where drawn.
		Start.run(500);
		com.tt365.CellView next = replay.replayButtons[0], end = replay.replayButtons[2];
		Start.tap(next.left + next.width / 2, next.top + next.height / 2);
		assertTrue("下步 shows one move", await(() -> replay.moveCursor == 1 && end.enabled));
		Start.run(300);
		Start.tap(end.left + end.width / 2, end.top + end.height / 2);
		assertTrue("到底 shows the whole game", await(() -> replay.moveCursor == replay.leftCount && replay.moveCursor > 1));
		DisplayShadow.save("target/xiangqi-replay.png");
		Position shown = replay.board.states[replay.board.head][replay.board.side].position;
		assertEquals(mine, shown.getCell(4, cannonRow));
		assertEquals(0, shown.getCell(cannonCol, cannonRow));
		assertEquals("the move taken back is not in the record", mine - 2, shown.getCell(1, myBack));
		assertEquals(0, shown.getCell(2, myBack + step));
		assertEquals(hers - 2, shown.getCell(2, herBack - step));
		assertEquals(hers - 2, shown.getCell(7, herBack));
		TT365View.removePanelByListener(replay);
		replay.stopThinking();
	}

	/** The tabs of this label (大厅, 桌1 …). */
	public static int tabs(String label) {
		int n = 0;
		for (int i = 0; i < TT365View.panelCount(); i++)
			if (label.equals(TT365View.getPanel(i).label))
				n++;
		return n;
	}

	/** A question of the program's still showing with this text, whichever dialog came last. */
	public static android.app.AlertDialog asked(String text) {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && d.isShowing() && String.valueOf(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage()).contains(text))
				return (android.app.AlertDialog) d;
		return null;
	}

	/** 菜单 → 离去 → 确定 in the lobby with a table open: the lobby's and the table's tabs close and the Square shows; the room enters again with one lobby. */
	@Test
	public void leavingARoomWithATableOpenClosesItsTabsAndItEntersAgainWithOneLobby() throws Exception {
		String me = PlazaTest.register("xl"), him = PlazaTest.register("xk");
		PlazaTest.login(me);
		ConnectionContext left = enter();
		connect(him);
		PlazaTest.sitAndStart(room, 0, 0);
		send(33, 0, 0, 1);
		send(35, 0, 0, 1);
		assertTrue("the table opens", await(() -> room.getGame((short) 0) != null));
		PlazaTest.tableOpened(0);
		com.tt365.ListItem lobby = room.session.seatPanel;
		int x0 = lobby.left + (lobby.padding + lobby.textWidth + 2 * lobby.xs[5]) / 2, y = lobby.top + TT365.tabHeight / 2;
		Start.tap(x0, y); // the 大厅 tab
		assertTrue(await(() -> TT365View.getSelectedPanel() == lobby));
		Start.run(300);
		com.tt365.BoardView v = room.session;
		Start.tap(v.topBox.left + v.topBox.width / 2, v.topBox.top + v.topBox.height / 2); // 菜单
		assertTrue(await(() -> v.mainMenu.dragging)); // opened by the touch worker
		com.tt365.LobbyTest.dragUp(v.mainMenu); // 离去, its last row, lies below the screen
		com.tt365.LobbyTest.tapRow(v.mainMenu, "离去");
		assertTrue("asked", await(() -> asked("关闭游戏大厅") != null));
		asked("关闭游戏大厅").getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("the lobby's and the table's tabs close", await(() -> tabs("大厅") == 0 && tabs("桌1") == 0));
		assertTrue("the Square shows", await(() -> TT365View.getSelectedPanel() == TT365View.plazaScreen.plazaItem));
		DisplayShadow.save("target/xiangqi-left.png"); // as 确定 drew it, before any other redraw
		int strip = DisplayShadow.screen.getPixel(479, y);
		for (int x = x0; x < 480; x++)
			assertEquals("no 大厅 or 桌 tab drawn at " + x, strip, DisplayShadow.screen.getPixel(x, y));
		PlazaTest.tap(left.callback);
		assertTrue("entered again", await(() -> TT365.getImageFromCache(left.serverAddress) != left && TT365.getImageFromCache(left.serverAddress) != null));
		room = (ConnectionContext) TT365.getImageFromCache(left.serverAddress);
		assertTrue(await(() -> room.session != null && room.myId > 0));
		assertEquals("one lobby tab", 1, tabs("大厅"));
	}

	/** A room dropped for good (idle past the time set in its box) asks to be entered again: 取消 closes its tabs, 确定 enters it again with one lobby. */
	@Test
	public void aRoomDroppedForGoodClosesItsTabsWhenItsQuestionIsAnswered() throws Exception {
		PlazaTest.login(PlazaTest.register("xd"));
		ConnectionContext dropped = enter();
		int limit = TT365.activeTimeLimit;
		try {
			com.tt365.table2.DoudizhuRoomTest.setIdleTime(room.session, "6");
			for (int answer : new int[] { android.app.AlertDialog.BUTTON_NEGATIVE, android.app.AlertDialog.BUTTON_POSITIVE }) {
				ConnectionContext r = room;
				r.startTime -= 6 * 60000; // six minutes pass with nothing sent from the room
				assertTrue("asked", await(() -> asked("与房间的连接已断开") != null));
				asked("与房间的连接已断开").getButton(answer).performClick();
				assertTrue("its lobby tab closes", await(() -> tabs("大厅") == (answer == android.app.AlertDialog.BUTTON_NEGATIVE ? 0 : 1) && TT365.getImageFromCache(dropped.serverAddress) != r));
				if (answer == android.app.AlertDialog.BUTTON_NEGATIVE) {
					assertTrue("the Square shows", await(() -> TT365View.getSelectedPanel() == TT365View.plazaScreen.plazaItem));
					PlazaTest.tap(dropped.callback);
					assertTrue(await(() -> TT365.getImageFromCache(dropped.serverAddress) != null));
				}
				room = (ConnectionContext) TT365.getImageFromCache(dropped.serverAddress);
				assertTrue("entered again", await(() -> room.session != null && room.myId > 0));
				assertEquals("one lobby tab", 1, tabs("大厅"));
			}
		} finally {
			TT365.activeTimeLimit = limit;
			TT365.instance.saveSettings();
		}
	}

	/** The user sits and starts at table t by taps, the connected other side sits and starts opposite and sets the times, which the user agrees; he resigns the game. */
	ChessGame aGameIsPlayedAndResigned(int t) throws Exception {
		PlazaTest.sitAndStart(room, t, 0);
		send(33, 0, t, 1);
		send(35, 0, t, 1);
		assertTrue("the table opens", await(() -> room.getGame((short) t) != null));
		ChessGame g = room.getGame((short) t);
		PlazaTest.tableOpened(t);
		send(25, 0, t, 0, 0, 1);
		send(70, 0, t, 0, 10, 0, 10, 0, 10, 0, 10, 0, 1);
		assertTrue(await(() -> g.alertDialog != null && g.alertDialog.isShowing()));
		g.alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("the game begins", await(() -> g.active));
		send(43, 0, t);
		assertTrue("the game ends", await(() -> !g.active));
		return g;
	}

	/** Taps the lobby's tab (大厅) where it is drawn; the lobby. */
	com.tt365.BoardView lobby() throws Exception {
		com.tt365.BoardView lobby = room.session;
		com.tt365.ListItem tab = lobby.seatPanel;
		Start.tap(tab.left + (tab.padding + tab.textWidth + tab.xs[5] * 2) / 2, tab.top + TT365.tabHeight / 2);
		assertTrue(await(() -> TT365View.getSelectedListener() == lobby));
		return lobby;
	}

	/** After a game with B at 桌3 B sits at another table, which closes the table's tab; the user leaves the stool (离座), sits and starts again and C sits and starts: one 桌3 tab, naming C opposite the user. */
	@Test
	public void aNewGameAfterThePlayerLeftForAnotherTableNamesItsNewPlayer() throws Exception {
		String me = PlazaTest.register("xn"), c = PlazaTest.register("xp");
		PlazaTest.login(me);
		enter();
		connect(PlazaTest.register("xo"));
		try (Socket third = com.tt365.LobbyTest.rawClient("/game/cchess/2", c)) {
			com.tt365.LobbyTest.receive(third, 3);
			int t = 2;
			aGameIsPlayedAndResigned(t);
			send(33, 0, 5, 0);
			assertTrue("B has left and the tab closes", await(() -> room.session.cells[t].targets[1] == -1 && tabs("桌3") == 0));
			com.tt365.chess2.ArmyChessRoomTest.sitAgain(room, t);
			com.tt365.LobbyTest.send(third, 33, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.send(third, 35, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.receive(third, 40);
			assertTrue("one 桌3 tab", await(() -> tabs("桌3") == 1 && room.getGame((short) t) != null));
			ChessGame g = room.getGame((short) t);
			assertTrue("naming C across the board", await(() -> c.equals(g.players[1 - g.myDirection].title) && me.equals(g.players[g.myDirection].title)));
			room.onGameEnd();
			room = null;
			Start.run(300);
		}
	}

	/** Pixels in this part of the screen in the fill of a button such as 开始 (CellView's). */
	public static int buttonFill(int left, int top, int width, int height) {
		int n = 0;
		for (int x = left; x < left + width; x++)
			for (int y = top; y < top + height; y++)
				if (DisplayShadow.screen.getPixel(x, y) == 0xFFD9D6D0)
					n++;
		return n;
	}

	/** After a game with B at 桌3 the user sits at another table, then at his stool again and starts; B starts too: the open 桌3 tab takes the new game, draws no 开始, and the user plays black, as seated, a move each way. */
	@Test
	public void aNewGameAtAnOpenTableDrawsNoStartAndIsPlayedFromTheUsersSeat() throws Exception {
		PlazaTest.login(PlazaTest.register("xq"));
		enter();
		connect(PlazaTest.register("xt"));
		int t = 2;
		ChessGame g = aGameIsPlayedAndResigned(t);
		com.tt365.BoardView lobby = lobby();
		PlazaTest.tapSeat(lobby, 5, 0);
		assertTrue(await(() -> lobby.cells[5].targets[0] == room.seatId));
		PlazaTest.sitAndStart(room, t, 0);
		send(35, 0, t, 1);
		send(25, 0, t, 0, 0, 1);
		send(70, 0, t, 0, 10, 0, 10, 0, 10, 0, 10, 0, 1);
		assertTrue(await(() -> g.alertDialog != null && g.alertDialog.isShowing()));
		g.alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("the new game begins at the open table", await(() -> g.active && room.getGame((short) t) == g && tabs("桌3") == 1));
		com.tt365.ListItem tab = g.listItem;
		Start.tap(tab.left + (tab.padding + tab.textWidth + 2 * tab.xs[5]) / 2, tab.top + TT365.tabHeight / 2);
		send(77, 0, t, 14, 1, 1, 7, 4, 7, 0, 0, 0, 0, 0, 0, 0, 0); // red (B, seat 1) opens: its cannon to the centre
		assertTrue("black's turn, the user's", await(() -> TT365View.getSelectedPanel() == tab && shown(g).getCell(4, 7) == 14 && g.turnSide == g.myDirection));
		Start.run(500);
		DisplayShadow.save("target/xiangqi-new-game.png");
		assertEquals("no 开始 drawn on the table", 0, buttonFill(g.boardRect.left, g.boardRect.top, g.boardRect.width, g.boardRect.height));
		marked(g, 4, 7);
		tapCell(g, 7, 0); // black's horse
		tapCell(g, 6, 2);
		assertEquals("black's horse goes out", 4, expect(78)[3]);
		Start.run(500);
		DisplayShadow.save("target/xiangqi-black-mine.png");
		marked(g, 6, 2);
	}

	@Test
	public void theWatchersMenuListsAUserWatchingTheTableAndDropsHimWhenHeLeaves() throws Exception {
		String me = PlazaTest.register("xo"), him = PlazaTest.register("xp"), c = PlazaTest.register("xv");
		PlazaTest.login(me);
		enter();
		connect(him);
		PlazaTest.sitAndStart(room, 0, 0);
		send(33, 0, 0, 1);
		send(35, 0, 0, 1);
		expect(40);
		assertTrue("the table opens", await(() -> room.getGame((short) 0) != null));
		ChessGame table = room.getGame((short) 0);
		try (Socket watcher = com.tt365.LobbyTest.rawClient("/game/cchess/2", c)) {
			short id = com.tt365.util.ByteCodec.decodeShort(com.tt365.LobbyTest.receive(watcher, 3), 2);
			com.tt365.LobbyTest.send(watcher, 21, new byte[] { 0, 0, 0 });
			com.tt365.LobbyTest.receive(watcher, 22);
			assertTrue("旁观者 lists him", await(() -> watchers(table).contains(c)));
			com.tt365.LobbyTest.send(watcher, 23, new byte[] { 0, 0, (byte) (id >> 8), (byte) id }); // his 离去
			assertTrue("and no longer once he left", await(() -> !watchers(table).contains(c)));
			assertTrue("his going ends no game: the table stays open", room.getGame((short) 0) == table);
		}
	}

	/** The names 旁观者 in the table's menu lists, closed again by its 返回. */
	static java.util.List<String> watchers(ChessGame g) throws Exception {
		PlazaTest.menu(g, () -> g.mainMenu, "旁观者");
		assertTrue(await(() -> g.spectatorList != null));
		com.tt365.ContactListView list = g.spectatorList;
		assertTrue("the list is drawn", await(() -> !list.layoutDirty));
		DisplayShadow.save("target/xiangqi-watchers.png");
		java.lang.reflect.Field f = com.tt365.ContactListView.class.getDeclaredField("entries");
		f.setAccessible(true);
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (Object b : (java.util.List<?>) f.get(list))
			names.add(((com.tt365.Book) b).title);
		Start.tap(list.bottomBox.left + list.bottomBox.width / 2, list.bottomBox.top + list.bottomBox.height / 2);
		assertTrue("返回 closes it", await(() -> g.spectatorList == null));
		return names;
	}
}
