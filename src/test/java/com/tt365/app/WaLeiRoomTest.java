package com.tt365.app;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.DisplayShadow;
import com.tt365.PlazaTest;
import com.tt365.Start;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.net.ChatManager;
import com.tt365.util.ByteCodec;

/**
 * A minesweeper room from the Square: the user sits at table 1 opposite a second player (a raw
 * client of the stand-in), both start, the field is dealt, opened cells go both ways, an open cell
 * and a tap out of turn are refused, finding more than half of the mines ends the game, and a
 * second game begins and is resigned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class WaLeiRoomTest {
	Socket rival;
	DataOutputStream out;
	DataInputStream in;
	int seq;

	@After
	public void close() throws Exception {
		ChatManager.shutdownThreads();
		PushConnection c = entered == null ? null : entered.sendThread;
		if (c != null) { // the room's connection ends with the test: left running, it would drop a question into a later one once an idle time is set there
			c.stopped = true;
			c.closeStreams();
			synchronized (c) {
				c.notify();
			}
		}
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

	/** A finger at (x, y), once the program's touch worker has handled it (none queued, and the worker back waiting for the next). */
	static void tap(int x, int y) throws Exception {
		Start.tap(x, y);
		com.tt365.ChatTest.handled();
		Start.run(100);
	}

	static void tapCell(WaLeiView v, int k) throws Exception {
		tap(v.fieldLeft + k % v.columns * v.cell + v.cell / 2, v.fieldTop + k / v.columns * v.cell + v.cell / 2);
	}

	/** The first hidden mine, or hidden cell with a count (it opens alone). */
	static int hidden(WaLeiView v, boolean mine) {
		for (int k = 0; k < v.cells.length; k++)
			if (v.cells[k] == 0 && v.mines[k] == mine && (mine || v.counts[k] > 0))
				return k;
		return -1;
	}

	TreeNode room;
	RoomController entered;

	/** Logs in and enters the first minesweeper room by tapping the Square's rows; its lobby. */
	RoomController enter(String me) throws Exception {
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[9];
		assertEquals("walei", game.shortName);
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		RoomController s = (RoomController) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		assertTrue("the lobby opens", PlazaTest.await(() -> s.session != null && s.currentTurn > 0));
		return entered = s;
	}

	@Test
	public void aThirdUserWatchesAPlayingTableItsFieldAndMoves() throws Exception {
		String me = PlazaTest.register("ww"), a = PlazaTest.register("wa"), b = PlazaTest.register("wb");
		RoomController s = enter(me);
		rival = com.tt365.LobbyTest.rawClient(room.path, a);
		try (java.net.Socket second = com.tt365.LobbyTest.rawClient(room.path, b)) {
			com.tt365.LobbyTest.receive(rival, 3);
			short bId = ByteCodec.decodeShort(com.tt365.LobbyTest.receive(second, 3), 2);
			int t = 2;
			com.tt365.LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 0 });
			com.tt365.LobbyTest.send(second, 33, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 0, 6, 6 });
			com.tt365.LobbyTest.send(second, 35, new byte[] { 0, (byte) t, 1, 6, 6 });
			byte[] deal = com.tt365.LobbyTest.receive(rival, 80);
			java.util.Set<Integer> mines = new java.util.HashSet<Integer>();
			for (int i = 0; i < ByteCodec.decodeShort(deal, 3); i++)
				mines.add((int) ByteCodec.decodeShort(deal, 5 + 2 * i));
			int k = 0;
			while (mines.contains(k))
				k++;
			com.tt365.LobbyTest.send(rival, 81, new byte[] { 0, (byte) t, 0, (byte) (k / 6), (byte) (k % 6) });
			com.tt365.LobbyTest.receive(second, 82);
			// The user taps a player's avatar at the playing table and 观牌 in its menu.
			com.tt365.BoardView lobby = s.session;
			assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.cells[t].targets[1] == bId && lobby.cells[t].counts[1] == 2));
			PlazaTest.tapSeat(lobby, t, 0);
			assertTrue(PlazaTest.await(() -> lobby.tooltipVisible)); // its menu, once the touch worker handled the tap
			Start.run(300);
			com.tt365.LobbyTest.tapItem(lobby, s.watchLabel);
			assertTrue("the table opens to watch", PlazaTest.await(() -> s.findSeat((short) t) != null));
			WaLeiView v = s.findSeat((short) t);
			final int fk = k;
			assertTrue("its field and the move", PlazaTest.await(() -> v.gameStarted && v.mineCount == mines.size() && v.moves.size() == 1 && v.cells[fk] == 1 && v.turn == 1));
			int r = 0; // the next move: a cell the first one left closed
			while (mines.contains(r) || v.cells[r] == 1)
				r++;
			final int fr = r;
			assertEquals(6, v.columns);
			com.tt365.LobbyTest.send(second, 81, new byte[] { 0, (byte) t, 1, (byte) (r / 6), (byte) (r % 6) });
			assertTrue("and the next", PlazaTest.await(() -> v.moves.size() == 2 && v.cells[fr] == 1 && v.turn == 0));
			Start.run(500);
			DisplayShadow.save("target/walei-watch.png");
			s.onGameEnd(); // the room is left before the players go, so no end of their game reaches a later test
			Start.run(300);
		}
	}

	@Test
	public void aGameAtATableIsPlayedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("wl"), other = PlazaTest.register("wm");
		RoomController s = enter(me);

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

		// The user taps a stool (33) and its start button (35 with the field this screen fits);
		// the rival starts with a 6 x 6 field, the smaller one the table plays.
		int t = 1;
		PlazaTest.sitAndStart(s, t, 0);
		send(33, new byte[] { 0, (byte) t, 1 });
		send(35, new byte[] { 0, (byte) t, 1, 6, 6 });
		byte[] open = expect(40);
		assertEquals(s.currentTurn, ByteCodec.decodeShort(open, 2));
		assertEquals(rivalId, ByteCodec.decodeShort(open, 4));
		byte[] deal = expect(80);
		assertTrue("the table opens", PlazaTest.await(() -> s.findSeat((short) t) != null));
		WaLeiView v = s.findSeat((short) t);
		PlazaTest.tableOpened(t);
		assertTrue("the field is dealt", PlazaTest.await(() -> v.gameStarted && v.mineCount == ByteCodec.decodeShort(deal, 3)));
		assertEquals(6, v.columns);
		assertEquals(6, v.rows);
		assertSame(v, TT365View.getSelectedListener());
		assertEquals("the user (side 0) opens first", 0, v.turn);

		int k = hidden(v, false);
		tapCell(v, k);
		byte[] m = expect(82);
		assertArrayEquals(new byte[] { 0, (byte) t, 0, (byte) (k / 6), (byte) (k % 6) }, m);
		assertEquals(1, v.cells[k]);
		assertEquals(1, v.turn);
		tapCell(v, hidden(v, false));
		assertEquals("no move out of turn", 1, v.moves.size());
		int r = hidden(v, false);
		send(81, new byte[] { 0, (byte) t, 1, (byte) (r / 6), (byte) (r % 6) });
		assertTrue("the rival's cell arrives", PlazaTest.await(() -> v.moves.size() == 2 && v.turn == 0));
		assertEquals(1, v.cells[r]);
		tapCell(v, k);
		assertEquals("an open cell is refused", 2, v.moves.size());

		// The room connection drops: the program resumes (28) at its seat, the rival sees its row again, and it plays on.
		com.tt365.server.StandInServer.drop(room.path, me);
		assertEquals(me, new DataInputStream(new java.io.ByteArrayInputStream(expect(15))).readUTF());
		// Each mine found keeps the turn; more than half of them win.
		while (v.result < 0) {
			int mine = hidden(v, true);
			tapCell(v, mine);
			assertArrayEquals(new byte[] { 0, (byte) t, 0, (byte) (mine / 6), (byte) (mine % 6) }, expect(82));
			assertEquals(2, v.cells[mine]);
		}
		assertEquals("the user wins", 1, v.result);
		assertEquals(v.mineCount / 2 + 1, v.scores[0]);
		assertFalse(v.gameStarted);

		// 开始 at the table, from both sides, begins a second game on a new field.
		TT365View.selectPanel(v.listItem); // back at the table's tab
		assertSame(v, TT365View.getSelectedListener());
		tap(v.topBox.left + v.topBox.width / 2, v.topBox.top + v.topBox.height / 2);
		send(25, new byte[] { 0, (byte) t, (byte) (rivalId >> 8), (byte) rivalId, 1 });
		expect(26);
		byte[] deal2 = expect(80);
		assertTrue("a second game starts", PlazaTest.await(() -> v.gameStarted && v.result < 0 && v.moves.isEmpty()
				&& v.mineCount == ByteCodec.decodeShort(deal2, 3)));
		// 认输 from the table's menu is asked, then reaches the rival (43, read as 44).
		tap(v.bottomBox.left + v.bottomBox.width / 2, v.bottomBox.top + v.bottomBox.height / 2);
		com.tt365.LobbyTest.tapRow(v.menu, "认输");
		assertTrue("asked", PlazaTest.await(() -> com.tt365.LobbyTest.question("确定认输吗") != null));
		com.tt365.LobbyTest.question("确定认输吗").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertArrayEquals(new byte[] { 0, (byte) t, 0 }, expect(44));
		s.onGameEnd();
		Start.run(300);
	}

	/** A game with B ends at 桌3; B sits at another table, C sits in his seat and both start: the new field is dealt and played on the one 桌3 tab, which names C. */
	@Test
	public void aNewGameAtAnOpenTableIsPlayedOnItsOneTab() throws Exception {
		String me = PlazaTest.register("wn"), b = PlazaTest.register("wo"), c = PlazaTest.register("wp");
		RoomController s = enter(me);
		rival = com.tt365.LobbyTest.rawClient(room.path, b);
		try (Socket third = com.tt365.LobbyTest.rawClient(room.path, c)) {
			com.tt365.LobbyTest.receive(rival, 3);
			com.tt365.LobbyTest.receive(third, 3);
			int t = 2;
			PlazaTest.sitAndStart(s, t, 0);
			com.tt365.LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 1, 6, 6 });
			com.tt365.LobbyTest.receive(rival, 80);
			assertTrue("the table opens", PlazaTest.await(() -> s.findSeat((short) t) != null && s.findSeat((short) t).gameStarted));
			WaLeiView v = s.findSeat((short) t);
			PlazaTest.tableOpened(t);
			com.tt365.LobbyTest.send(rival, 43, new byte[] { 0, (byte) t }); // B resigns
			assertTrue("the game ends", PlazaTest.await(() -> v.result >= 0 && !v.gameStarted));
			// B leaves the table for another; the user, at the lobby's tab, leaves the stool and sits and starts again; C sits there and starts.
			com.tt365.BoardView lobby = s.session;
			com.tt365.LobbyTest.send(rival, 33, new byte[] { 0, 5, 0 });
			assertTrue("B has left", PlazaTest.await(() -> lobby.cells[t].targets[1] == -1));
			com.tt365.chess2.ArmyChessRoomTest.sitAgain(s, t);
			com.tt365.LobbyTest.send(third, 33, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.send(third, 35, new byte[] { 0, (byte) t, 1, 6, 6 });
			byte[] deal = com.tt365.LobbyTest.receive(third, 80);
			assertTrue("the new field is dealt", PlazaTest.await(() -> s.findSeat((short) t) != null && s.findSeat((short) t).gameStarted
					&& s.findSeat((short) t).mineCount == ByteCodec.decodeShort(deal, 3)));
			assertEquals("one 桌3 tab", 1, com.tt365.chess3.XiangqiRoomTest.tabs("桌" + (t + 1)));
			WaLeiView w = s.findSeat((short) t);
			assertEquals("it names C", c, w.players[1].title);
			assertSame("it is shown", w, TT365View.getSelectedListener());
			int k = hidden(w, false);
			tapCell(w, k);
			assertArrayEquals("the user's cell of the new field reaches C", new byte[] { 0, (byte) t, 0, (byte) (k / 6), (byte) (k % 6) }, com.tt365.LobbyTest.receive(third, 82));
			Start.run(500);
			DisplayShadow.save("target/walei-new.png");
			s.onGameEnd();
			Start.run(300);
		}
	}

	/** 玩家 of the table's menu lists the two players: their rows are drawn under the list's header. */
	@Test
	public void thePlayersListDrawsItsRows() throws Exception {
		String me = PlazaTest.register("wr"), b = PlazaTest.register("ws");
		RoomController s = enter(me);
		rival = com.tt365.LobbyTest.rawClient(room.path, b);
		com.tt365.LobbyTest.receive(rival, 3);
		int t = 3;
		PlazaTest.sitAndStart(s, t, 0);
		com.tt365.LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 1 });
		com.tt365.LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 1, 6, 6 });
		assertTrue("the table opens", PlazaTest.await(() -> s.findSeat((short) t) != null && s.findSeat((short) t).gameStarted));
		WaLeiView v = s.findSeat((short) t);
		PlazaTest.tableOpened(t);
		tap(v.bottomBox.left + v.bottomBox.width / 2, v.bottomBox.top + v.bottomBox.height / 2); // 菜单
		com.tt365.LobbyTest.tapRow(v.menu, "玩家");
		Start.run(500);
		DisplayShadow.save("target/walei-players.png");
		com.tt365.GridTable list = v.sidebarControl;
		int top = list.bounds.top + 1 + list.headerHeight, dark = 0;
		for (int y = top; y < top + 2 * list.rowHeight; y++)
			for (int x = list.bounds.left; x < list.bounds.left + list.bounds.width; x++)
				if ((DisplayShadow.screen.getPixel(x, y) & 0xff) < 0x60) // the names' text, on white
					dark++;
		assertTrue("the two players' rows are drawn: " + dark, list.rowHeight > 0 && dark > 40);
		s.onGameEnd();
		Start.run(300);
	}

	/** The idle time set in the lobby's box: with nothing sent for that long, the room disconnects. */
	@Test
	public void anIdleUserIsDisconnected() throws Exception {
		String me = PlazaTest.register("wi");
		RoomController s = enter(me);
		int limit = TT365.activeTimeLimit;
		try {
			assertTrue(PlazaTest.await(() -> com.tt365.AccountTest.listed(room.path, me)));
			com.tt365.table2.DoudizhuRoomTest.setIdleTime(s.session, "6");
			assertEquals(6 * 60000, TT365.activeTimeLimit);
			Start.run(7000);
			assertTrue("still connected while active", com.tt365.AccountTest.listed(room.path, me));
			s.startTime -= 6 * 60000; // six minutes pass with nothing sent from the room
			assertTrue("disconnected", PlazaTest.await(() -> !com.tt365.AccountTest.listed(room.path, me)));
			assertTrue(PlazaTest.await(() -> "您不活动的时间已达到6分钟，自动断开连接，以免浪费流量。".equals(com.tt365.AccountTest.lastMessage())));
			Start.run(300);
			DisplayShadow.save("target/walei-idle.png");
		} finally {
			TT365.activeTimeLimit = limit;
			TT365.instance.saveSettings();
		}
	}
}
