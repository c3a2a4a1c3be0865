package com.tt365.game3;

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

import android.content.DialogInterface;

import com.tt365.CellView;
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
 * A reversi room from the Square: the user sits at a table opposite a second player (a raw client of
 * the stand-in), both begin, the user agrees to the other's time setting, the discs go both ways and
 * turn, a square that turns nothing and a tap out of turn are refused, the other side passes when it
 * has no move, the game ends when neither side has one, and its saved record is listed under Records
 * and replays; in a second game the user, black, resigns and white wins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ReversiRoomTest {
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

	/** Presses and releases on square (x, y) as drawn (turned round for side 0). */
	static void tapSquare(ChessGame g, int x, int y) {
		int sx = g.currentSide == 0 ? 7 - x : x, sy = g.currentSide == 0 ? 7 - y : y;
		int px = g.boardX + g.margin + sx * g.cellSize + g.cellSize / 2, py = g.boardY + g.margin + sy * g.cellSize + g.cellSize / 2;
		g.setSize(px, py);
		g.setScroll(px, py);
	}

	static int moves(ChessGame g) {
		synchronized (g) {
			return g.moveHistory.size();
		}
	}

	/** Agrees to the table's question (询问) once it shows. */
	static void agree() throws Exception {
		assertTrue(PlazaTest.await(() -> {
			android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "询问".equals(String.valueOf(org.robolectric.Shadows.shadowOf(d).getTitle()));
		}));
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
	}

	/** A short game (side, x, y): after (7, 7) side 1 has no move and passes, after (1, 1) no disc. */
	static final int[][] GAME = { { 0, 2, 4 }, { 1, 4, 5 }, { 0, 5, 2 }, { 1, 2, 2 }, { 0, 5, 4 }, { 1, 5, 5 }, { 0, 4, 2 },
			{ 1, 5, 3 }, { 0, 5, 6 }, { 1, 6, 6 }, { 0, 7, 7 }, { 0, 1, 1 } };

	@Test
	public void aGameAtATableIsPlayedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("hz"), other = PlazaTest.register("hr");
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[3];
		assertEquals("hbq", game.shortName);
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		TreeNode room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		ClientContext s = (ClientContext) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		assertTrue("the lobby opens", PlazaTest.await(() -> s.session != null && s.myId > 0));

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
		assertTrue("the table opens", PlazaTest.await(() -> s.findGame((short) t) != null));
		ChessGame g = s.findGame((short) t);
		PlazaTest.tableOpened(t);
		com.tt365.ListItem tableTab = TT365View.getSelectedPanel();
		send(25, new byte[] { 0, (byte) t, (byte) (rivalId >> 8), (byte) rivalId, 1 });
		// Seat 1 sets the time (70, read as 71); the user agrees (47 [70 …], read as 48).
		send(70, new byte[] { 0, (byte) t, 0, 10, 0, 10, 0, 1, 0, 5, 0, 0 });
		assertTrue("the time request is shown", PlazaTest.await(() -> g.alertDialog2 != null && g.alertDialog2.isShowing()));
		g.alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertEquals(70, expect(48)[0]);
		assertTrue("the game begins", PlazaTest.await(() -> g.clockRunning && g.activeSide == 0 && g.cellSize > 0 && g.moveHistory != null));

		tapSquare(g, 2, 3);
		tapSquare(g, 5, 5);
		assertEquals("a square that turns nothing is refused", 0, moves(g));
		File dir = new File(new File(TT365.dataDir, "hbq"), "qipus");
		int before = dir.listFiles() == null ? 0 : dir.listFiles().length;
		// A draw offer (提和, agreed in its dialog) goes out as 46; refused (49, read as 50), 提和 and 认负 stay open.
		PlazaTest.menu(g, () -> g.menuPanel, "提和");
		agree();
		byte[] offer = expect(46);
		send(49, new byte[] { 45, 0, (byte) t, offer[2] });
		expect(50);
		assertTrue("a draw can be offered again and the game resigned", PlazaTest.await(() -> g.flags[1] && g.flags[2]));
		// 保存棋谱 from the table's menu, agreed: the record is written.
		PlazaTest.menu(g, () -> g.menuPanel, "保存棋谱");
		agree();
		assertTrue("the record is saved from the menu", PlazaTest.await(() -> dir.listFiles() != null && dir.listFiles().length == before + 1));
		for (int i = 0; i < GAME.length; i++) {
			int[] m = GAME[i];
			final int k = i + 1, next = k < GAME.length ? GAME[k][0] : 1;
			if (m[0] == 0) {
				tapSquare(g, m[1], m[2]);
				assertArrayEquals(new byte[] { 0, (byte) t, 0, (byte) m[1], (byte) m[2] }, java.util.Arrays.copyOf(expect(78), 5));
			} else {
				tapSquare(g, m[1], m[2]);
				assertEquals("not the user's turn", i, moves(g));
				byte[] r = new byte[15];
				r[1] = (byte) t;
				r[2] = 1;
				r[3] = (byte) m[1];
				r[4] = (byte) m[2];
				send(77, r);
			}
			assertTrue("move " + k + " is played", PlazaTest.await(() -> moves(g) == k && g.hoverPiece == next));
			assertEquals(m[0] + 1, g.board[m[1]][m[2]]);
			if (k == 1)
				assertEquals("the disc between turns", 1, g.board[3][4]);
			if (k == 2) { // 悔棋 (agreed in its dialog) goes out as 72; refused, 悔棋 and 提和 stay open
				g.onItemClick(0, "悔棋", g.menuPanel);
				agree();
				byte[] undo = expect(73);
				send(49, new byte[] { 72, 0, (byte) t, undo[2] });
				expect(50);
				assertTrue("an undo can be asked again", PlazaTest.await(() -> g.flags[0] && g.flags[1]));
			}
		}
		assertTrue("side 1 has no disc: the game is over", PlazaTest.await(() -> !g.clockRunning));
		assertTrue("the record is saved", PlazaTest.await(() -> dir.listFiles() != null && dir.listFiles().length == before + 1));
		// The result is shown once the record is written again with the whole game.
		assertTrue(PlazaTest.await(() -> com.tt365.LobbyTest.question("本局结果") != null));
		assertEquals(2, g.scores[0]);
		byte[][] end = new byte[8][];
		for (int x = 0; x < 8; x++) {
			end[x] = g.board[x].clone();
			for (int y = 0; y < 8; y++)
				assertNotEquals(2, end[x][y]);
		}

		File newest = null;
		for (File f : dir.listFiles())
			if (newest == null || f.lastModified() >= newest.lastModified())
				newest = f;
		assertTrue("named for the day it was played: " + newest.getName(), newest.getName().startsWith(com.tt365.util.TimeFormat.formatDate(System.currentTimeMillis())));
		QiPuPanel records = new QiPuPanel("hbq", null, 0);
		records.pendingIndex = -1;
		for (int i = 0; i < records.records.length; i++)
			if (records.records[i].cacheFile.equals(newest))
				records.pendingIndex = i;
		assertTrue("the saved game is listed", records.pendingIndex >= 0);
		records.onItemClick(0, null, records.contextMenu);
		ChessGame replay = (ChessGame) TT365View.getSelectedListener();
		assertTrue(replay != g && replay.aiMode);
		assertEquals("the record holds the twelve moves", 12, replay.gameRecord.moves.length);
		Start.run(500);
		CellView c = replay.emotes[2]; // to the end
		replay.setSize(c.left + c.width / 2, c.top + c.height / 2);
		replay.setScroll(c.left + c.width / 2, c.top + c.height / 2);
		Start.run(500);
		for (int x = 0; x < 8; x++)
			assertArrayEquals("column " + x, end[x], replay.board[x]);
		CellView back = replay.emotes[4]; // 返回
		Start.tap(back.left + back.width / 2, back.top + back.height / 2);
		Start.run(300);

		// A second game at the table's tab (开始, as the rival begins and sets the time): the user, black (seat 0),
		// resigns (认负, agreed in its question; 43 goes out, read as 44): white wins.
		Start.tap(tableTab.left + (tableTab.padding + tableTab.textWidth + 2 * tableTab.xs[5]) / 2, tableTab.top + TT365.tabHeight / 2);
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedPanel() == tableTab));
		assertTrue("开始 is drawn on the table", PlazaTest.await(() -> g.chatPanel.visible && g.chatPanel.height > 0)); // laid out by the table's redraw after 返回, on the touch worker
		Start.run(500);
		Start.tap(g.chatPanel.left + g.chatPanel.width / 2, g.chatPanel.top + g.chatPanel.height / 2);
		expect(26); // the user begins (25, read as 26)
		send(25, new byte[] { 0, (byte) t, (byte) (rivalId >> 8), (byte) rivalId, 1 });
		send(70, new byte[] { 0, (byte) t, 0, 10, 0, 10, 0, 1, 0, 5, 0, 0 });
		assertTrue("the time request is shown", PlazaTest.await(() -> g.alertDialog2 != null && g.alertDialog2.isShowing()));
		g.alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("the second game begins", PlazaTest.await(() -> g.clockRunning && g.flags[2]));
		PlazaTest.menu(g, () -> g.menuPanel, "认负");
		agree();
		assertEquals(0, expect(44)[2]);
		assertTrue("white wins", PlazaTest.await(() -> com.tt365.LobbyTest.question("本局结果：白方胜") != null));
		s.onGameStart(); // the room is left: its table and lobby close
		s.onGameEnd();
		Start.run(300);
	}
}
