package com.tt365.board2;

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

import android.app.AlertDialog;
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
 * A Chinese checkers room from the Square: the user sits at a table opposite a second player (a raw
 * client of the stand-in), both start, a step and a chain of jumps go out and the rival's step comes
 * in, illegal moves are refused both ways, the user resigns, saves the record, and Records replays it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class CheckersRoomTest {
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

	/** Move payload: table, side, path length, path. */
	static byte[] move(int t, int side, int... path) {
		byte[] d = new byte[4 + path.length];
		d[1] = (byte) t;
		d[2] = (byte) side;
		d[3] = (byte) path.length;
		for (int i = 0; i < path.length; i++)
			d[4 + i] = (byte) path[i];
		return d;
	}

	static int c(int q, int r) {
		return GameFrame.cellAt(q, r);
	}

	static void tap(GameFrame g, int cell) {
		float[] p = g.pos(cell);
		g.setScroll((int) p[0], (int) p[1]);
	}

	/** Presses the positive button of the question ("询问") shown last. */
	static void agree() throws Exception {
		assertTrue("asked", PlazaTest.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing();
		}));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.reset();
		Start.run(300);
	}

	TreeNode room;

	/** Logs in and enters the first Chinese checkers room by tapping the Square's rows; its lobby. */
	Connection enter(String me) throws Exception {
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[7];
		assertEquals("tiaoqi", game.shortName);
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		Connection s = (Connection) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		assertTrue("the lobby opens", PlazaTest.await(() -> s.board != null && s.myId > 0));
		return s;
	}

	@Test
	public void aThirdUserWatchesAPlayingTableAndItsMoves() throws Exception {
		String me = PlazaTest.register("tw"), a = PlazaTest.register("ta"), b = PlazaTest.register("tb");
		Connection s = enter(me);
		rival = com.tt365.LobbyTest.rawClient(room.path, a);
		try (Socket second = com.tt365.LobbyTest.rawClient(room.path, b)) {
			com.tt365.LobbyTest.receive(rival, 3);
			short bId = ByteCodec.decodeShort(com.tt365.LobbyTest.receive(second, 3), 2);
			int t = 5;
			com.tt365.LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 0 });
			com.tt365.LobbyTest.send(second, 33, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 0 });
			com.tt365.LobbyTest.send(second, 35, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.receive(rival, 26);
			com.tt365.LobbyTest.send(rival, 78, move(t, 0, c(-1, 5), c(-1, 4)));
			com.tt365.LobbyTest.receive(second, 79);
			// The user taps a player's avatar at the playing table and 观战 in its menu.
			com.tt365.BoardView lobby = s.session;
			assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.cells[t].targets[1] == bId && lobby.cells[t].counts[1] == 2));
			PlazaTest.tapSeat(lobby, t, 0);
			assertTrue(PlazaTest.await(() -> lobby.tooltipVisible)); // its menu, once the touch worker handled the tap
			Start.run(300);
			com.tt365.LobbyTest.tapItem(lobby, s.watchLabel);
			assertTrue("the table opens to watch", PlazaTest.await(() -> s.getFrame((short) t) != null));
			GameFrame g = s.getFrame((short) t);
			assertTrue("playing, with the move", PlazaTest.await(() -> g.playing && g.history.size() == 1 && g.cells[c(-1, 4)] == 1 && g.cells[c(-1, 5)] == 0));
			com.tt365.LobbyTest.send(second, 78, move(t, 1, c(1, -5), c(1, -4)));
			assertTrue("and the next", PlazaTest.await(() -> g.history.size() == 2 && g.cells[c(1, -4)] == 2));
			Start.run(500);
			DisplayShadow.save("target/tiaoqi-watch.png");
			s.onGameEnd(); // the room is left before the players go, so no end of their game reaches a later test
			Start.run(300);
		}
	}

	/** The dark pixels of the 比分 digit drawn on line k (0 the user's, at the bottom; 1 the other's, at the top). */
	static int scoreInk(GameFrame g, int k) {
		int side = (g.turnBase + k) % 2, y = k == 0 ? g.dividerY - g.lineHeight / 3 : g.bounds.top + g.lineHeight, n = 0;
		int x = g.bounds.left + 14 + g.lineHeight * 2 + (int) g.paint.measureText(g.players[side].title + " 比分：");
		for (int i = x; i <= x + g.paint.measureText("0"); i++)
			for (int j = y - g.lineHeight; j < y; j++)
				if ((DisplayShadow.screen.getPixel(i, j) & 0xff) < 0x60)
					n++;
		return n;
	}

	/** After a won game with B, B leaves, C takes his seat and both start: the open table names C, and C and the user start at 比分 0. */
	@Test
	public void aNewOpponentAndTheUserStartAtNoScore() throws Exception {
		String me = PlazaTest.register("tn"), b = PlazaTest.register("to"), third = PlazaTest.register("tp");
		Connection s = enter(me);
		rival = com.tt365.LobbyTest.rawClient(room.path, b);
		try (Socket next = com.tt365.LobbyTest.rawClient(room.path, third)) {
			int t = 4;
			PlazaTest.sitAndStart(s, t, 0);
			com.tt365.LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 1 });
			assertTrue("the table opens", PlazaTest.await(() -> s.getFrame((short) t) != null && s.getFrame((short) t).playing));
			GameFrame g = s.getFrame((short) t);
			PlazaTest.tableOpened(t);
			com.tt365.LobbyTest.send(rival, 43, new byte[] { 0, (byte) t }); // B resigns: the user wins, 比分 1
			assertTrue("the user wins", PlazaTest.await(() -> g.over && g.scores[0] == 1));
			ShadowAlertDialog.reset(); // 保存棋谱吗？ left unanswered
			com.tt365.LobbyTest.send(rival, 33, new byte[] { 0, (byte) (t + 2), 0 });
			assertTrue("B has left", PlazaTest.await(() -> s.session.cells[t].targets[1] == -1));
			com.tt365.chess2.ArmyChessRoomTest.sitAgain(s, t);
			com.tt365.LobbyTest.send(next, 33, new byte[] { 0, (byte) t, 1 });
			com.tt365.LobbyTest.send(next, 35, new byte[] { 0, (byte) t, 1 });
			assertTrue("the open table names C", PlazaTest.await(() -> s.getFrame((short) t) == g && g.players[1].title.equals(third) && g.playing));
			com.tt365.ListItem tab = g.currentPanel; // the user taps the table's tab
			Start.tap(tab.left + (tab.padding + tab.textWidth + tab.xs[5] * 2) / 2, tab.top + TT365.tabHeight / 2);
			PlazaTest.tableOpened(t);
			DisplayShadow.save("target/tiaoqi-new-opponent.png");
			assertEquals("C's 比分 drawn as mine", scoreInk(g, 0), scoreInk(g, 1));
			assertArrayEquals(new int[] { 0, 0 }, g.scores);
			s.onGameEnd();
			Start.run(300);
		}
	}

	/** 菜单 → 聊天 at a playing table: a line typed in its box and sent (发送) reaches the other player. */
	@Test
	public void aLineTypedInTheTableChatReachesTheOtherPlayer() throws Exception {
		String me = PlazaTest.register("tc");
		Connection s = enter(me);
		rival = com.tt365.LobbyTest.rawClient(room.path, PlazaTest.register("td"));
		com.tt365.LobbyTest.receive(rival, 3);
		int t = 2;
		PlazaTest.sitAndStart(s, t, 0);
		com.tt365.LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 1 });
		com.tt365.LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 1 });
		assertTrue("the table opens", PlazaTest.await(() -> s.getFrame((short) t) != null));
		GameFrame g = s.getFrame((short) t);
		PlazaTest.tableOpened(t);
		PlazaTest.menu(g, () -> g.menu, "聊天");
		assertTrue("its box shows", PlazaTest.await(() -> TT365.chatInput.isShown() && TT365.chatInput.hasFocus()));
		Start.tap(g.chatInput.bounds.left + g.chatInput.bounds.width / 2, g.chatInput.bounds.top + g.chatInput.bounds.height / 2);
		Start.type("你好");
		com.tt365.CellView send = g.chatBar.sendButton;
		Start.tap(send.left + send.width / 2, send.top + send.height / 2);
		byte[] got = com.tt365.LobbyTest.receive(rival, 20);
		int[] used = new int[1];
		assertEquals(me, ByteCodec.decodeUtf8Prefixed(got, 2, used));
		int at = 2 + used[0] + 8 + 4;
		byte[] element = java.util.Arrays.copyOfRange(got, at + 2, at + 2 + ByteCodec.decodeShort(got, at));
		assertEquals("你好", ((com.tt365.chat.msg.ProfilePacket) com.tt365.chat.msg.MessageBlock.parse(element)).nickname);
		com.tt365.util.Frame a = g.chatFrame.bounds;
		assertTrue("the line is drawn in the table chat", PlazaTest.await(() -> { // its black text
			for (int x = a.left; x < a.left + a.width; x++)
				for (int y = a.top; y < a.top + a.height; y++)
					if ((DisplayShadow.screen.getPixel(x, y) & 0xC0C0C0) == 0)
						return true;
			return false;
		}));
		DisplayShadow.save("target/tiaoqi-chat.png");
		s.onGameEnd();
		Start.run(300);
	}

	@Test
	public void aGameAtATableIsPlayedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("tz"), other = PlazaTest.register("tr");
		Connection s = enter(me);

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
		int t = 7;
		PlazaTest.sitAndStart(s, t, 0);
		send(33, new byte[] { 0, (byte) t, 1 });
		send(35, new byte[] { 0, (byte) t, 1 });
		byte[] open = expect(40);
		assertEquals(s.myId, ByteCodec.decodeShort(open, 2));
		assertEquals(rivalId, ByteCodec.decodeShort(open, 4));
		assertTrue("the table opens", PlazaTest.await(() -> s.getFrame((short) t) != null));
		GameFrame g = s.getFrame((short) t);
		PlazaTest.tableOpened(t);
		assertTrue("the game begins", PlazaTest.await(() -> g.playing && g.bounds.width > 0));
		assertEquals(0, g.mySeat);
		assertEquals("the bottom corner moves first", 0, g.turn);

		// a step
		tap(g, c(-1, 5));
		tap(g, c(-1, 4));
		assertArrayEquals(move(t, 0, c(-1, 5), c(-1, 4)), expect(79));
		assertEquals(1, g.cells[c(-1, 4)]);
		tap(g, c(-2, 5));
		tap(g, c(-2, 4));
		assertEquals("not out of turn", 1, g.history.size());
		send(78, move(t, 1, c(1, -5), c(1, -3)));
		send(78, move(t, 1, c(1, -5), c(1, -4)));
		assertTrue("the rival's step arrives, its jump over nothing does not", PlazaTest.await(() -> g.history.size() == 2));
		assertEquals(2, g.cells[c(1, -4)]);
		assertEquals(0, g.cells[c(1, -3)]);
		// a chain of two jumps, over the piece in front and over the one stepped out
		tap(g, c(-3, 5));
		tap(g, c(-3, 2));
		assertEquals("no move two holes away", 2, g.history.size());
		tap(g, c(-2, 6));
		tap(g, c(0, 4));
		assertArrayEquals(move(t, 0, c(-2, 6), c(-2, 4), c(0, 4)), expect(79));
		assertEquals(1, g.cells[c(0, 4)]);
		assertEquals(0, g.cells[c(-2, 6)]);

		// The user resigns from the table menu and saves the record.
		File dir = new File(new File(TT365.dataDir, "tiaoqi"), "qipus");
		File[] before = dir.listFiles();
		ShadowAlertDialog.reset();
		PlazaTest.menu(g, () -> g.menu, "认输");
		agree();
		assertEquals(0, expect(44)[2]);
		assertTrue(g.over && !g.playing && g.result == 1);
		agree();
		assertEquals(before == null ? 1 : before.length + 1, dir.listFiles().length);

		QiPuPanel records = new QiPuPanel("tiaoqi", null, 0);
		File newest = null;
		for (File f : dir.listFiles())
			if (newest == null || f.getName().compareTo(newest.getName()) > 0)
				newest = f;
		records.pendingIndex = -1;
		for (int i = 0; i < records.records.length; i++)
			if (records.records[i].cacheFile.equals(newest))
				records.pendingIndex = i;
		assertTrue("the saved game is listed", records.pendingIndex >= 0);
		assertEquals(me + " 先负 " + other, records.records[records.pendingIndex].getFileName());
		records.onItemClick(0, null, records.contextMenu);
		GameFrame replay = (GameFrame) TT365View.getSelectedListener();
		assertTrue(replay != g && replay.replay);
		replay.onItemClick(3, "结尾", null);
		assertEquals(3, replay.replayPos);
		assertArrayEquals(g.cells, replay.cells);
		TT365View.removePanelByListener(replay);
		s.onGameEnd();
		Start.run(300);
	}
}
