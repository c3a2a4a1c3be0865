package com.tt365.chess2;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.BoardView;
import com.tt365.CellView;
import com.tt365.LobbyTest;
import com.tt365.DisplayShadow;
import com.tt365.PlazaTest;
import com.tt365.QiPuPanel;
import com.tt365.Start;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.net.ChatManager;
import com.tt365.util.ByteCodec;

/**
 * An army chess room from the Square: the user sits at a table opposite a second player (a raw
 * client of the stand-in), both start, the user sets up a system layout, then one saved earlier (布局 lists his own), and begins, moves go both
 * ways, an illegal one is refused, the rival resigns, and the saved record replays under Records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ArmyChessRoomTest {
	Socket rival;
	DataOutputStream out;
	DataInputStream in;
	int seq;

	@After
	public void close() throws Exception {
		ChatManager.shutdownThreads();
		if (rival != null)
			rival.close();
	}

	void send(int type, byte[] p) throws Exception {
		out.write(type);
		out.writeShort(p.length);
		out.writeShort(++seq);
		out.write(p);
		out.flush();
	}

	/** Reads the rival's frames up to the first of this type; its payload. */
	byte[] expect(int type) throws Exception {
		while (true) {
			int t = in.readUnsignedByte();
			if (t == 0x80 || t == 0x33) {
				out.write(t == 0x80 ? 0x7F : 0x34);
				if (t == 0x33)
					out.writeShort(0);
				continue;
			}
			if (t == 0x34) {
				in.readUnsignedShort();
				continue;
			}
			byte[] b = new byte[in.readUnsignedShort()];
			in.readUnsignedShort();
			in.readFully(b);
			if (t == type)
				return b;
		}
	}

	static void tap(CellView b) throws Exception {
		Start.tap(b.left + b.width / 2, b.top + b.height / 2);
		Start.run(200);
	}

	/** Taps the board place (col, row) where the table draws it. */
	static void tapCell(ChessGame g, int c, int r) throws Exception {
		Method x = ChessGame.class.getDeclaredMethod("cellX", int.class), y = ChessGame.class.getDeclaredMethod("cellY", int.class);
		x.setAccessible(true);
		y.setAccessible(true);
		Start.tap((Integer) x.invoke(g, c), (Integer) y.invoke(g, r));
		Start.run(200);
	}

	TreeNode room;

	/** Logs in and enters the first army chess room by tapping the Square's rows; its lobby. */
	Connection enter(String me) throws Exception {
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[5];
		assertEquals("junqi", game.shortName);
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		Connection c = (Connection) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		assertTrue("the lobby opens", PlazaTest.await(() -> c.mySlotPanel != null && c.userId > 0));
		return c;
	}

	/** A side's layout (a system one from the assets) as its begin (25) carries it: 30 ranks from the front row. */
	static byte[] ready(int t, int id, int side, String buju) throws Exception {
		ChessGame seen = new ChessGame((short) -1, true);
		seen.placeLayout(side, Files.readAllBytes(Paths.get("src/main/assets/junqi/bujus/" + buju + ".buju")));
		byte[] ready = new byte[35];
		ready[1] = (byte) t;
		ready[2] = (byte) (id >> 8);
		ready[3] = (byte) id;
		ready[4] = (byte) side;
		for (int k = 0; k < 30; k++)
			ready[5 + k] = (byte) ChessGame.rankOf(seen.board[k % 5][ChessGame.rowOf(side, k / 5)]);
		return ready;
	}

	@Test
	public void aThirdUserWatchesAPlayingTableWithItsLayoutsAndMoves() throws Exception {
		String me = PlazaTest.register("jw"), a = PlazaTest.register("ja"), b = PlazaTest.register("jb");
		Connection c = enter(me);
		rival = LobbyTest.rawClient(room.path, a);
		try (Socket second = LobbyTest.rawClient(room.path, b)) {
			int aId = ByteCodec.decodeShort(LobbyTest.receive(rival, 3), 2), bId = ByteCodec.decodeShort(LobbyTest.receive(second, 3), 2);
			int t = 4;
			LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 0 });
			LobbyTest.send(second, 33, new byte[] { 0, (byte) t, 1 });
			LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 0 });
			LobbyTest.send(second, 35, new byte[] { 0, (byte) t, 1 });
			LobbyTest.receive(rival, 40);
			LobbyTest.send(rival, 25, ready(t, aId, 0, "2"));
			LobbyTest.send(second, 25, ready(t, bId, 1, "1"));
			LobbyTest.receive(rival, 26);
			LobbyTest.send(rival, 79, new byte[] { 0, (byte) t, 0, 1, 5, 1, 4 });
			LobbyTest.receive(second, 78);
			// The user taps a player's avatar at the playing table and 观战 in its menu.
			BoardView lobby = c.session;
			assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.cells[t].targets[1] == bId && lobby.cells[t].counts[1] == 2));
			PlazaTest.tapSeat(lobby, t, 0);
			PlazaTest.await(() -> lobby.tooltipVisible && lobby.tooltip.x > 0); // the avatar's menu: built by the touch worker, placed by the next draw
			LobbyTest.tapItem(lobby, c.watchLabel);
			assertTrue("the table opens to watch", PlazaTest.await(() -> c.findGame((short) t) != null));
			ChessGame g = c.findGame((short) t);
			assertTrue("with both layouts and the move", PlazaTest.await(() -> g.moves.size() == 1 && g.marks[0] && g.marks[1]));
			byte moved = g.board[1][4];
			assertTrue(moved != 0 && g.board[1][5] == 0);
			LobbyTest.send(second, 79, new byte[] { 0, (byte) t, 1, 1, 6, 1, 7 });
			assertTrue("and the next", PlazaTest.await(() -> g.moves.size() == 2 && g.board[1][6] == 0 && g.board[1][7] != 0));
			Start.run(500);
			DisplayShadow.save("target/junqi-watch.png");
			// 旁观者 in the table's menu lists the players: their rows are drawn.
			PlazaTest.menu(g, () -> g.menu, "旁观者");
			assertTrue(PlazaTest.await(() -> g.viewMode == 2));
			Start.run(500);
			DisplayShadow.save("target/junqi-watchers.png");
			assertTrue("the rows are drawn", ink(g.boardPanel) > 0);
			c.onGameEnd(); // the room is left before the players go, so no end of their game reaches a later test
			Start.run(300);
		}
	}

	/** Back at the lobby's tab (tapped where drawn), the user leaves his stool (离座) at table t, then sits and starts there again. */
	public static void sitAgain(com.tt365.AppBase room, int t) throws Exception {
		BoardView lobby = room.session;
		com.tt365.ListItem tab = lobby.seatPanel;
		Start.tap(tab.left + (tab.padding + tab.textWidth + tab.xs[5] * 2) / 2, tab.top + TT365.tabHeight / 2);
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby));
		PlazaTest.tapSeat(lobby, t, 0);
		PlazaTest.await(() -> lobby.tooltipVisible && lobby.tooltip.x > 0);
		LobbyTest.tapItem(lobby, BoardView.S_RESET);
		assertTrue("the user has left the stool", PlazaTest.await(() -> lobby.cells[t].targets[0] == -1));
		PlazaTest.sitAndStart(room, t, 0);
	}

	@Test
	public void aNewGameAtTheOpenTableIsLaidOutAndPlayedWithItsNewPlayer() throws Exception {
		String me = PlazaTest.register("jn"), b = PlazaTest.register("jo"), third = PlazaTest.register("jp");
		Connection c = enter(me);
		rival = LobbyTest.rawClient(room.path, b);
		try (Socket next = LobbyTest.rawClient(room.path, third)) {
			int bId = ByteCodec.decodeShort(LobbyTest.receive(rival, 3), 2), cId = ByteCodec.decodeShort(LobbyTest.receive(next, 3), 2);
			int t = 6;
			// A game with B at 桌7: both sit, start and begin; B resigns it.
			PlazaTest.sitAndStart(c, t, 0);
			LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 1 });
			LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 1 });
			assertTrue("the table opens", PlazaTest.await(() -> c.findGame((short) t) != null));
			ChessGame first = c.findGame((short) t);
			PlazaTest.tableOpened(t);
			tap(first.bottomBox);
			LobbyTest.send(rival, 25, ready(t, bId, 1, "1"));
			assertTrue("the game begins", PlazaTest.await(() -> first.mode == 2));
			LobbyTest.send(rival, 43, new byte[] { 0, (byte) t });
			assertTrue("and ends", PlazaTest.await(() -> first.mode == 3));
			// B sits at another table (his old one learns he left, 24); the user sits and starts again, C sits there and starts.
			LobbyTest.send(rival, 33, new byte[] { 0, (byte) (t + 2), 0 });
			assertTrue("B has left", PlazaTest.await(() -> c.session.cells[t].targets[1] == -1));
			sitAgain(c, t);
			LobbyTest.send(next, 33, new byte[] { 0, (byte) t, 1 });
			LobbyTest.send(next, 35, new byte[] { 0, (byte) t, 1 });
			LobbyTest.receive(next, 40);
			assertTrue("the table names C", PlazaTest.await(() -> c.findGame((short) t) != null && c.findGame((short) t).players[1].title.equals(third)));
			ChessGame g = c.findGame((short) t);
			assertEquals("one 桌7 tab", 1, com.tt365.chess3.XiangqiRoomTest.tabs("桌" + (t + 1)));
			assertEquals("set-up for the new game", 0, g.mode);
			assertTrue("the player rows name C, not B", listed(g.boardPanel, third) && !listed(g.boardPanel, b));
			PlazaTest.tableOpened(t);
			assertEquals("布局", g.topBox.text);
			assertEquals("开始", g.bottomBox.text);
			// 开始: my layout goes to C, C's comes back and the new game is played both ways.
			tap(g.bottomBox);
			LobbyTest.receive(next, 72);
			LobbyTest.send(next, 25, ready(t, cId, 1, "2"));
			assertTrue("the new game begins", PlazaTest.await(() -> g.mode == 2 && g.marks[1]));
			tapCell(g, 1, 5);
			tapCell(g, 1, 4);
			assertArrayEquals(new byte[] { 0, (byte) t, 0, 1, 5, 1, 4 }, LobbyTest.receive(next, 78));
			LobbyTest.send(next, 79, new byte[] { 0, (byte) t, 1, 1, 6, 1, 7 });
			assertTrue("C's move arrives", PlazaTest.await(() -> g.moves.size() == 2 && g.board[1][6] == 0 && g.board[1][7] != 0));
			Start.run(500);
			DisplayShadow.save("target/junqi-new-game.png");
			c.onGameEnd();
			Start.run(300);
		}
	}

	/** 玩家 in the table's menu shows each player's piece left of his avatar: the top block's piece box is drawn. */
	@Test
	public void thePlayersScreenDrawsThePieces() throws Exception {
		Connection c = enter(PlazaTest.register("jq"));
		rival = LobbyTest.rawClient(room.path, PlazaTest.register("js"));
		int t = 5;
		PlazaTest.sitAndStart(c, t, 0);
		LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 1 });
		LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 1 });
		assertTrue("the table opens", PlazaTest.await(() -> c.findGame((short) t) != null));
		ChessGame g = c.findGame((short) t);
		PlazaTest.tableOpened(t);
		tap(g.bottomBox); // 开始: the key becomes 菜单
		PlazaTest.menu(g, () -> g.menu, "玩家");
		assertTrue(PlazaTest.await(() -> g.selectedPiece != null));
		Start.run(500);
		DisplayShadow.save("target/junqi-players.png");
		PlayerMenuScreen p = g.selectedPiece;
		int row = Math.max(Math.max(com.tt365.ChatLayout.lineHeight, g.pieceSize), p.slotSize), n = 0;
		int x = p.controller.left + 10, y = p.controller.top + 10 + (row - g.pieceSize) / 2;
		for (int i = 0; i < g.pieceSize; i++)
			for (int j = 0; j < g.pieceSize; j++)
				if (DisplayShadow.screen.getPixel(x + i, y + j) != 0xffffffff)
					n++;
		assertTrue("the piece is drawn", n > 0);
		c.onGameEnd();
		Start.run(300);
	}

	/** The dark (text) pixels on screen in a list's rows, below its header. */
	public static int ink(com.tt365.GridTable list) {
		android.graphics.Bitmap screen = DisplayShadow.screen;
		int n = 0;
		for (int x = list.bounds.left + 1; x < list.bounds.left + list.bounds.width - 1; x++)
			for (int y = list.bounds.top + list.headerHeight + 1; y < list.bounds.top + list.bounds.height - 1; y++)
				if ((screen.getPixel(x, y) & 0xff) < 0x80)
					n++;
		return n;
	}

	/** Whether a table's player list has a row of this name. */
	public static boolean listed(com.tt365.GridTable list, String name) {
		for (Object row : list.tableData.rows)
			if (name.equals(((String[]) row)[1]))
				return true;
		return false;
	}

	@Test
	public void aLaidOutGameIsPlayedResignedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("jm"), other = PlazaTest.register("jr");
		Connection c = enter(me);
		// Records are saved without asking (the board settings' auto-save).
		TT365.instance.getSharedPreferences("JQ_Board", 0).edit().putBoolean("autoSave", true).commit();

		rival = PlazaTest.open(room.path);
		rival.setSoTimeout(10000);
		out = new DataOutputStream(rival.getOutputStream());
		in = new DataInputStream(rival.getInputStream());
		byte[] n = PlazaTest.shuf(other), pw = PlazaTest.shuf(PlazaTest.PW);
		java.io.ByteArrayOutputStream login = new java.io.ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(login);
		d.writeShort(n.length); d.write(n); d.writeShort(pw.length); d.write(pw);
		send(2, login.toByteArray());
		int rivalId = ByteCodec.decodeShort(expect(3), 2);
		expect(16);

		// The user taps a stool of the lobby and its start button (33 and 35); the rival does the same.
		int t = 3;
		PlazaTest.sitAndStart(c, t, 0);
		send(33, new byte[] { 0, (byte) t, 1 });
		send(35, new byte[] { 0, (byte) t, 1 });
		byte[] open = expect(40);
		assertEquals(c.userId, ByteCodec.decodeShort(open, 2));
		assertEquals(rivalId, ByteCodec.decodeShort(open, 4));
		assertTrue("the table opens", PlazaTest.await(() -> c.findGame((short) t) != null));
		ChessGame g = c.findGame((short) t);
		PlazaTest.tableOpened(t);
		assertTrue(PlazaTest.await(() -> g.bounds.width > 0));
		assertEquals(0, g.mySeat);
		assertEquals("set-up before the start", 0, g.mode);

		// The layout button lists my layouts (one saved earlier with 保存布局) and, by its 系统布局 button, the
		// system ones: the first system one is opened onto my half, then my saved one, which is played.
		byte[] first = Files.readAllBytes(Paths.get("src/main/assets/junqi/bujus/1.buju"));
		byte[] second = Files.readAllBytes(Paths.get("src/main/assets/junqi/bujus/2.buju"));
		File bujus = new File(new File(TT365.dataDir, "junqi"), "bujus");
		bujus.mkdirs();
		Files.write(new File(bujus, me + ".buju").toPath(), second);
		tap(g.topBox);
		PlazaTest.await(() -> g.layoutList != null); // opened by the touch worker
		com.tt365.LayoutPanel2 mineList = g.layoutList;
		assertTrue(PlazaTest.await(() -> mineList != null && mineList.systemLayoutButton.width > 0));
		tap(mineList.systemLayoutButton);
		PlazaTest.await(() -> g.layoutList != mineList && g.layoutList != null);
		com.tt365.LayoutPanel2 list = g.layoutList;
		assertTrue(PlazaTest.await(() -> list != mineList && list.openButtons.length == 2 && list.openButtons[0].width > 0));
		tap(list.openButtons[0]);
		PlazaTest.await(() -> g.layoutList == null && java.util.Arrays.equals(first, g.layoutOf(0))); // closed, then laid out, by the touch worker
		assertNull(g.layoutList);
		assertArrayEquals(first, g.layoutOf(0));
		tap(g.topBox);
		PlazaTest.await(() -> g.layoutList != null);
		com.tt365.LayoutPanel2 saved = g.layoutList;
		assertTrue(PlazaTest.await(() -> saved != null && saved.openButtons.length > 0 && saved.openButtons[0].width > 0));
		Start.run(300);
		DisplayShadow.save("target/junqi-my-layouts.png");
		int row = java.util.Arrays.asList(saved.layouts).stream().map(l -> l.name).collect(java.util.stream.Collectors.toList()).indexOf(me);
		assertTrue("my saved layout is listed", row >= 0);
		tap(saved.openButtons[row]);
		PlazaTest.await(() -> g.layoutList == null && java.util.Arrays.equals(second, g.layoutOf(0)));
		assertNull(g.layoutList);
		assertArrayEquals(second, g.layoutOf(0));
		// A swap that would take the flag out of the headquarters is refused.
		tapCell(g, 3, 0);
		tapCell(g, 0, 5);
		assertArrayEquals(second, g.layoutOf(0));

		// Start: my layout goes to the rival (72); the rival's layout comes back and play begins.
		tap(g.bottomBox);
		byte[] mine = expect(72);
		ChessGame seen = new ChessGame((short) -1, true);
		seen.loadSide(0, ChessGame.copy(mine, 3, 30), false);
		assertArrayEquals(second, seen.layoutOf(0));
		seen.placeLayout(1, first);
		byte[] ready = new byte[35];
		ready[1] = (byte) t;
		ready[2] = (byte) (rivalId >> 8);
		ready[3] = (byte) rivalId;
		ready[4] = 1;
		for (int k = 0; k < 30; k++)
			ready[5 + k] = (byte) ChessGame.rankOf(seen.board[k % 5][ChessGame.rowOf(1, k / 5)]);
		send(25, ready);
		expect(26);
		assertTrue("the game begins", PlazaTest.await(() -> g.mode == 2));
		assertArrayEquals(first, g.layoutOf(1));
		assertEquals("black (the user) moves first", 0, g.turn);

		// An illegal move (two steps off the railway) is refused; a legal one reaches the rival.
		tapCell(g, 2, 5);
		tapCell(g, 2, 3);
		assertEquals(0, g.moves.size());
		tapCell(g, 1, 5);
		tapCell(g, 1, 4);
		assertArrayEquals(new byte[] { 0, (byte) t, 0, 1, 5, 1, 4 }, expect(78));
		assertEquals(second[1], g.board[1][4]);
		tapCell(g, 0, 5);
		tapCell(g, 1, 3);
		assertEquals("not my turn", 1, g.moves.size());
		// The rival's move arrives.
		send(79, new byte[] { 0, (byte) t, 1, 1, 6, 1, 7 });
		assertTrue(PlazaTest.await(() -> g.moves.size() == 2));
		assertEquals(0, g.board[1][6]);
		assertEquals(0, g.turn);

		// 求和 from the table's menu is asked, then offered to the rival (45, read as 46).
		tap(g.bottomBox);
		PlazaTest.await(() -> g.menu.enabled || g.menu.dragging); // opened by the touch worker
		com.tt365.LobbyTest.tapRow(g.menu, "求和");
		assertTrue("asked", PlazaTest.await(() -> com.tt365.LobbyTest.question("确定求和吗") != null));
		com.tt365.LobbyTest.question("确定求和吗").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertArrayEquals(new byte[] { 0, (byte) t, 0 }, expect(46));

		// The rival resigns: the game ends and its record is saved.
		File dir = new File(new File(TT365.dataDir, "junqi"), "qipus");
		File[] before = dir.listFiles();
		send(43, new byte[] { 0, (byte) t });
		assertTrue("the game ends and its record is saved", PlazaTest.await(() -> g.gameOver && dir.listFiles() != null && dir.listFiles().length == (before == null ? 1 : before.length + 1)));
		assertEquals(1, g.scores[0]);

		QiPuPanel records = new QiPuPanel("junqi", null, 0);
		File newest = null;
		for (File f : dir.listFiles())
			if (newest == null || f.getName().compareTo(newest.getName()) > 0)
				newest = f;
		records.pendingIndex = -1;
		for (int i = 0; i < records.records.length; i++)
			if (records.records[i].cacheFile.equals(newest))
				records.pendingIndex = i;
		assertTrue("the saved game is listed", records.pendingIndex >= 0);
		records.onItemClick(0, null, records.contextMenu);
		ChessGame replay = (ChessGame) TT365View.getSelectedListener();
		assertTrue(replay != g && replay.mode == 1);
		Start.run(300);
		tap(replay.bottomBox);
		tap(replay.bottomBox);
		PlazaTest.await(() -> replay.replayIndex == 2); // the touch worker takes the taps
		assertEquals(2, replay.replayIndex);
		for (int x = 0; x < 5; x++)
			assertArrayEquals("column " + x, g.board[x], replay.board[x]);
		TT365View.removePanelByListener(replay);
		c.createPanel(t, false);
		c.onGameEnd();
		Start.run(300);
	}
}
