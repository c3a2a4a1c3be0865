package com.tt365.game4;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;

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
 * A four-country army chess room from the Square: the user sits at seat 0 of a table whose other
 * three seats take raw clients of the stand-in, all start and send their layouts, a legal move goes
 * out and comes back to everyone, a rival's move arrives, illegal moves are refused, the user
 * resigns from the table's menu and the partner gives up too, the record is saved by itself and
 * Records replays it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class FourArmyRoomTest {
	final Rival[] rivals = new Rival[5];

	/** A raw client of the stand-in's room. */
	static final class Rival {
		Socket socket;
		DataOutputStream out;
		DataInputStream in;
		int seq, id;

		Rival(String path, String name) throws Exception {
			socket = PlazaTest.open(path);
			socket.setSoTimeout(10000);
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());
			byte[] n = PlazaTest.shuf(name), pw = PlazaTest.shuf(PlazaTest.PW);
			java.io.ByteArrayOutputStream login = new java.io.ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(login);
			d.writeShort(n.length); d.write(n); d.writeShort(pw.length); d.write(pw);
			send(2, login.toByteArray());
			id = ByteCodec.decodeShort(expect(3), 2);
			expect(16);
		}

		void send(int type, byte[] p) throws Exception {
			out.write(type);
			out.writeShort(p.length);
			out.writeShort(++seq);
			out.write(p);
			out.flush();
		}

		/** Reads frames up to the first of this type; its payload. */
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
	}

	@After
	public void close() throws Exception {
		ChatManager.shutdownThreads();
		for (Rival r : rivals)
			if (r != null)
				r.socket.close();
	}

	/** Presses and releases on board point p as drawn. */
	static void tap(GameState g, int p) {
		g.setSize(g.screenX(p), g.screenY(p));
		g.setScroll(g.screenX(p), g.screenY(p));
	}

	static byte[] move(int t, int from, int to) {
		return new byte[] { 0, (byte) t, (byte) (from >> 8), (byte) from, (byte) (to >> 8), (byte) to };
	}

	TreeNode room;

	/** Logs in and enters the first four-country room by tapping the Square's rows; its lobby. */
	GameManager enter(String me) throws Exception {
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[6];
		assertEquals("sg", game.shortName);
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		GameManager s = (GameManager) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		assertTrue("the lobby opens", PlazaTest.await(() -> s.session != null && s.userId > 0));
		return s;
	}

	/** Seat i's layout (80): table, seat, the default layout's 30 ranks. */
	static byte[] layout(int t, int i) {
		byte[] l = new byte[33];
		l[1] = (byte) t;
		l[2] = (byte) i;
		for (int y = 0; y < 6; y++)
			System.arraycopy(GameState.DEFAULT_LAYOUT[y], 0, l, 3 + 5 * y, 5);
		return l;
	}

	/** He sits at table 5 and invites me (63); I tap 确定: I sit there (34 to him), 开始 shows, he gets 48. */
	@Test
	public void anAcceptedInvitationSeatsMeAtHisTable() throws Exception {
		GameManager s = enter(PlazaTest.register("si"));
		Rival b = rivals[0] = new Rival(room.path, PlazaTest.register("sib"));
		b.send(33, new byte[] { 0, 5, 1 });
		com.tt365.BoardView lobby = s.session;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.cells[5].targets[1] == b.id));
		Start.run(500);
		android.graphics.Bitmap before = DisplayShadow.screen.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
		b.send(62, new byte[] { (byte) (b.id >> 8), (byte) b.id, (byte) (s.userId >> 8), (byte) s.userId, 0, 5 });
		com.tt365.LobbyTest.yesSeatsMe(lobby, s.userId, before, b::expect, "target/sg-invited.png");
	}

	@Test
	public void aUserWatchesAPlayingTableWithItsLayoutsAndMoves() throws Exception {
		String me = PlazaTest.register("sw");
		GameManager s = enter(me);
		int t = 5;
		for (int i = 0; i < 4; i++) {
			rivals[i] = new Rival(room.path, PlazaTest.register("s" + i));
			rivals[i].send(33, new byte[] { 0, (byte) t, (byte) i });
		}
		for (int i = 0; i < 4; i++)
			rivals[i].send(35, new byte[] { 0, (byte) t, (byte) i });
		rivals[0].expect(40);
		for (int i = 0; i < 4; i++)
			rivals[i].send(80, layout(t, i));
		rivals[0].expect(26);
		int from = GameState.toGlobal(0, 0, 1), to = GameState.toGlobal(0, 1, 1);
		rivals[0].send(62, move(t, from, to));
		rivals[1].expect(78);
		// The user taps a player's avatar at the playing table and 观牌 in its menu.
		com.tt365.BoardView lobby = s.session;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.cells[t].targets[3] == rivals[3].id && lobby.cells[t].counts[3] == 2));
		PlazaTest.tapSeat(lobby, t, 0);
		PlazaTest.await(() -> lobby.tooltipVisible && lobby.tooltip.x > 0); // the avatar's menu: built by the touch worker, placed by the next draw
		com.tt365.LobbyTest.tapItem(lobby, s.watchLabel);
		assertTrue("the table opens to watch", PlazaTest.await(() -> s.findTable((short) t) != null));
		GameState g = s.findTable((short) t);
		assertTrue("with the layouts and the move", PlazaTest.await(() -> g.moves.size() == 1 && g.at(to) == 8 && g.turn == 1));
		assertEquals(6 + 15, g.at(GameState.toGlobal(1, 0, 0)));
		int rFrom = GameState.toGlobal(1, 0, 0), rTo = 10 * GameState.N + 10;
		rivals[1].send(62, move(t, rFrom, rTo));
		assertTrue("and the next", PlazaTest.await(() -> g.moves.size() == 2 && g.at(rTo) == 6 + 15 && g.at(rFrom) == 0));
		Start.run(500);
		DisplayShadow.save("target/sg-watch.png");
		String w = PlazaTest.register("s4"); // a second watcher comes (41): his row joins the list
		rivals[4] = new Rival(room.path, w);
		rivals[4].send(21, new byte[] { 0, (byte) t, 0 });
		assertTrue(PlazaTest.await(() -> com.tt365.chess2.ArmyChessRoomTest.listed(g.playerTable, w)));
		// 聊天 shows the players' list above the chat: their rows are drawn.
		Start.tap(g.bottomBox.left + g.bottomBox.width / 2, g.bottomBox.top + g.bottomBox.height / 2);
		assertTrue(PlazaTest.await(() -> g.viewing));
		com.tt365.ChatTest.handled();
		Start.run(500);
		DisplayShadow.save("target/sg-players.png");
		assertTrue("the rows are drawn", com.tt365.chess2.ArmyChessRoomTest.ink(g.playerTable) > 0);
		int r = 0; // the watcher's 积分 is drawn as a player's (the stand-in's 1000 each)
		while (!w.equals(((String[]) g.playerTable.tableData.rows.get(g.playerTable.tableData.order[r]))[1]))
			r++;
		assertEquals("the watcher's 积分", scoreInk(g.playerTable, r == 0 ? 1 : 0), scoreInk(g.playerTable, r));
		s.onGameEnd(); // the room is left before the players go, so no end of their game reaches a later test
		Start.run(300);
	}

	/** The dark (text) pixels on screen in row r's 积分 cell of a table's list. */
	static int scoreInk(com.tt365.GridTable list, int r) {
		int[] w = list.columnWidths.values;
		int x0 = list.bounds.left + 1 + list.scrollX + w[0] + w[1], y0 = list.bounds.top + 1 + list.headerHeight + list.scrollY + r * list.rowHeight, n = 0;
		for (int x = x0; x < x0 + w[2]; x++)
			for (int y = y0; y < y0 + list.rowHeight; y++)
				if ((DisplayShadow.screen.getPixel(x, y) & 0xff) < 0x80)
					n++;
		return n;
	}

	/** Taps board point p where the table draws it. */
	static void tapPoint(GameState g, int p) throws Exception {
		Start.tap(g.screenX(p), g.screenY(p));
		Start.run(200);
	}

	@Test
	public void aNewGameAtTheOpenTableIsPlayedWithItsNewPlayer() throws Exception {
		String me = PlazaTest.register("sn"), b = PlazaTest.register("so"), third = PlazaTest.register("sp");
		GameManager s = enter(me);
		int t = 2;
		// A game with B (seat 1) and two others at 桌3: all sit and start, lay out and begin; B's side resigns it.
		PlazaTest.sitAndStart(s, t, 0);
		for (int i = 1; i < 4; i++) {
			rivals[i] = new Rival(room.path, i == 1 ? b : PlazaTest.register("s" + i));
			rivals[i].send(33, new byte[] { 0, (byte) t, (byte) i });
		}
		for (int i = 1; i < 4; i++)
			rivals[i].send(35, new byte[] { 0, (byte) t, (byte) i });
		assertTrue("the table opens", PlazaTest.await(() -> s.findTable((short) t) != null));
		GameState first = s.findTable((short) t);
		PlazaTest.tableOpened(t);
		PlazaTest.menu(first, () -> first.menu, "开始");
		for (int i = 1; i < 4; i++)
			rivals[i].send(80, layout(t, i));
		assertTrue("the game begins", PlazaTest.await(() -> first.roomState == 2));
		rivals[1].send(47, new byte[] { 44, 0, (byte) t, 1 });
		rivals[3].send(47, new byte[] { 44, 0, (byte) t, 3 });
		assertTrue("and ends", PlazaTest.await(() -> first.roomState == 3));
		// B sits at another table (his old one learns he left, 24); the user sits and starts again, C takes B's seat, all start.
		rivals[1].send(33, new byte[] { 0, (byte) (t + 2), 0 });
		assertTrue("B has left", PlazaTest.await(() -> s.session.cells[t].targets[1] == -1));
		com.tt365.chess2.ArmyChessRoomTest.sitAgain(s, t);
		Rival c = rivals[0] = new Rival(room.path, third); // closed with the others
		c.send(33, new byte[] { 0, (byte) t, 1 });
		c.send(35, new byte[] { 0, (byte) t, 1 });
		rivals[2].send(35, new byte[] { 0, (byte) t, 2 });
		rivals[3].send(35, new byte[] { 0, (byte) t, 3 });
		c.expect(40);
		assertTrue("the table names C", PlazaTest.await(() -> s.findTable((short) t) != null && s.findTable((short) t).players[1].title.equals(third)));
		GameState g = s.findTable((short) t);
		assertEquals("one 桌3 tab", 1, com.tt365.chess3.XiangqiRoomTest.tabs("桌" + (t + 1)));
		assertEquals("arranging the new game's layout", 1, g.roomState);
		assertTrue("the player rows name C, not B", com.tt365.chess2.ArmyChessRoomTest.listed(g.playerTable, third) && !com.tt365.chess2.ArmyChessRoomTest.listed(g.playerTable, b));
		PlazaTest.tableOpened(t);
		// 开始: the user's layout reaches C, the others' come back and the new game is played both ways.
		PlazaTest.menu(g, () -> g.menu, "开始");
		assertEquals(0, c.expect(80)[2]);
		for (int i = 1; i < 4; i++)
			(i == 1 ? c : rivals[i]).send(80, layout(t, i));
		assertTrue("the new game begins, seat 0 first", PlazaTest.await(() -> g.roomState == 2 && g.turn == 0));
		int from = GameState.toGlobal(0, 0, 1), to = GameState.toGlobal(0, 1, 1);
		tapPoint(g, from);
		tapPoint(g, to);
		assertArrayEquals(new byte[] { 0, (byte) t, 0, (byte) (from >> 8), (byte) from, (byte) (to >> 8), (byte) to, 2 }, c.expect(78));
		int rFrom = GameState.toGlobal(1, 0, 0), rTo = 10 * GameState.N + 10;
		c.send(62, move(t, rFrom, rTo));
		assertTrue("C's move arrives", PlazaTest.await(() -> g.moves.size() == 2 && g.at(rTo) == 6 + 15 && g.turn == 2));
		Start.run(500);
		DisplayShadow.save("target/sg-new-game.png");
		s.onGameEnd();
		Start.run(300);
	}

	@Test
	public void aGameAtAFourSeatTableIsPlayedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("sz");
		String[] others = { null, PlazaTest.register("sa"), PlazaTest.register("sb"), PlazaTest.register("sc") };
		GameManager s = enter(me);

		// The user taps a stool of the lobby and its start button (33 and 35); the rivals do the same.
		int t = 7;
		PlazaTest.sitAndStart(s, t, 0);
		for (int i = 1; i < 4; i++) {
			rivals[i] = new Rival(room.path, others[i]);
			rivals[i].send(33, new byte[] { 0, (byte) t, (byte) i });
		}
		for (int i = 1; i < 4; i++)
			rivals[i].send(35, new byte[] { 0, (byte) t, (byte) i });
		byte[] open = rivals[1].expect(40);
		assertEquals(s.userId, ByteCodec.decodeShort(open, 2));
		assertTrue("the table opens", PlazaTest.await(() -> s.findTable((short) t) != null));
		GameState g = s.findTable((short) t);
		PlazaTest.tableOpened(t);
		assertEquals(0, g.seat);
		assertEquals("arranging the layout", 1, g.roomState);

		// The menu button, then "开始": the user's layout goes out (80); the rivals send theirs.
		assertTrue(PlazaTest.await(() -> g.topBox.width > 0));
		PlazaTest.menu(g, () -> g.menu, "开始");
		byte[] mine = rivals[2].expect(80);
		assertEquals(0, mine[2]);
		for (int i = 1; i < 4; i++) {
			byte[] l = new byte[33];
			l[1] = (byte) t;
			l[2] = (byte) i;
			for (int y = 0; y < 6; y++)
				System.arraycopy(GameState.DEFAULT_LAYOUT[y], 0, l, 3 + 5 * y, 5);
			rivals[i].send(80, l);
		}
		assertTrue("the game begins, seat 0 first", PlazaTest.await(() -> g.roomState == 2 && g.turn == 0 && g.grid > 6));
		assertEquals("a rival's layout is on the board", 12 + 15, g.at(GameState.toGlobal(1, 0, 2)));

		// Refused: a mine does not move, a piece does not step off the lines.
		int mineAt = GameState.toGlobal(0, 2, 4), from = GameState.toGlobal(0, 0, 1), to = GameState.toGlobal(0, 1, 1);
		tap(g, mineAt);
		tap(g, GameState.toGlobal(0, 1, 1));
		tap(g, GameState.toGlobal(0, 0, 0));
		tap(g, 8 * GameState.N + 8);
		// Legal: a regiment commander steps into a camp; it reaches everyone (78) and lands.
		tap(g, from);
		tap(g, to);
		byte[] m = rivals[3].expect(78);
		assertArrayEquals("the only move sent", new byte[] { 0, (byte) t, 0, (byte) (from >> 8), (byte) from, (byte) (to >> 8), (byte) to, 2 }, m);
		assertTrue(PlazaTest.await(() -> g.at(to) == 8 && g.turn == 1));
		assertEquals(0, g.at(from));
		tap(g, to);
		tap(g, from);
		assertEquals("not the user's turn", 1, g.moves.size());

		// Seat 1 moves its front-left company commander to the centre's station.
		int rFrom = GameState.toGlobal(1, 0, 0), rTo = 10 * GameState.N + 10;
		rivals[1].send(62, move(t, rFrom, rTo));
		assertTrue("the rival's move arrives", PlazaTest.await(() -> g.moves.size() == 2 && g.at(rTo) == 6 + 15 && g.turn == 2));
		assertEquals(0, g.at(rFrom));

		// The user resigns from the menu (asked first); the partner at seat 2 gives up too: seats 1 and 3 win.
		File dir = new File(new File(TT365.dataDir, "sg"), "qipus");
		File[] before = dir.listFiles();
		ShadowAlertDialog.reset();
		PlazaTest.menu(g, () -> g.menu, "认负");
		assertTrue("the resignation is asked", PlazaTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertEquals(0, rivals[1].expect(44)[2]);
		assertTrue("the user is out", PlazaTest.await(() -> g.flags[0] && g.moves.size() == 3));
		assertEquals(2, g.roomState);
		rivals[2].send(47, new byte[] { 44, 0, (byte) t, 2 });
		assertTrue("the game ends and its record is saved", PlazaTest.await(() -> g.roomState == 3 && dir.listFiles() != null && dir.listFiles().length == (before == null ? 1 : before.length + 1)));
		assertEquals("seats 1 and 3 win", 2, g.saveLevel);

		QiPuPanel records = new QiPuPanel("sg", null, 0);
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
		GameState replay = (GameState) TT365View.getSelectedListener();
		assertTrue(replay != g && replay.replay);
		assertEquals("the moves and resignations", 4, replay.moves.size());
		assertTrue(PlazaTest.await(() -> replay.bottomBox.width > 0));
		for (int i = 1; i <= 4; i++) { // "前进", a step at a time
			replay.setSize(replay.bottomBox.left + replay.bottomBox.width / 2, replay.bottomBox.top + replay.bottomBox.height / 2);
			replay.setScroll(replay.bottomBox.left + replay.bottomBox.width / 2, replay.bottomBox.top + replay.bottomBox.height / 2);
			Start.run(300);
			if (i == 1) {
				assertEquals("the first move", 8, replay.at(to));
				assertEquals(6 + 15, replay.at(rFrom));
			}
		}
		assertEquals(4, replay.step);
		for (int x = 0; x < GameState.N; x++)
			assertArrayEquals("column " + x, g.board[x], replay.board[x]);
		assertEquals(3, replay.roomState);
		TT365View.removePanelByListener(replay);
		s.onGameEnd();
		Start.run(300);
	}
}
