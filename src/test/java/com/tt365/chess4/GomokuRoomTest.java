/*
 * Drives a gomoku table end to end: the app's user taps through the Square into a gomoku room
 * while a second account talks to the server over a raw socket, framed by send and read back by
 * expect. The two sit at one table and start, exchange a draw offer and four stones each, and
 * finish with five in a row. The saved record is then found on disk, listed under Records and
 * replayed to the same stones. Fields rival, out, in and seq belong to that second connection and
 * are filled in mid-test, so close must tolerate a null socket.
 */
package com.tt365.chess4;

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

import com.tt365.BoardView;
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
 * A gomoku room from the Square: the user sits at table 1 opposite a second player (a raw client of
 * the stand-in), both start, the stones go both ways, a taken point is refused, five in a row ends
 * the game, and its saved record is listed under Records and replays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class GomokuRoomTest {
	/**
	 * The rival's socket; it stays null when the test fails before the room is joined.
	 */
	Socket rival;
	DataOutputStream out;
	DataInputStream in;
	/**
	 * Sequence number of the rival's outgoing frames; send pre-increments it, so the first frame
	 * carries 1.
	 */
	int seq;

	/**
	 * Stops the chat threads before closing the socket, and skips the close when no rival
	 * connection was opened.
	 */
	@After
	public void close() throws Exception {
		ChatManager.shutdownThreads();
		if (rival != null)
			rival.close();
	}

	/**
	 * Writes one frame: a type byte, then the payload length and the next sequence number as
	 * two-byte shorts, then the payload.
	 */
	void send(int type, byte[] p) throws Exception {
		out.write(type);
		out.writeShort(p.length);
		out.writeShort(++seq);
		out.write(p);
		out.flush();
	}

	/** Reads the rival's frames up to the first of this type; its payload. */
	byte[] expect(int type) throws Exception {
		// Frames of any other type are read and dropped, so each expect must be called before a
		// later frame of its type could pass unseen.
		while (true) {
			int t = in.readUnsignedByte();
			// A 0x80 byte is answered with a lone 0x7F, and 0x33 with 0x34 plus a zero short;
			// neither has a length field to read.
			if (t == 0x80 || t == 0x33) {
				out.write(t == 0x80 ? 0x7F : 0x34);
				if (t == 0x33)
					out.writeShort(0);
				continue;
			}
			// An incoming 0x34 carries only one short after its type byte, which is skipped.
			if (t == 0x34) {
				in.readUnsignedShort();
				continue;
			}
			byte[] b = new byte[in.readUnsignedShort()];
			// The sequence short sits between the length and the payload and is not checked.
			in.readUnsignedShort();
			in.readFully(b);
			if (t == type)
				return b;
		}
	}

	/**
	 * Payload of a stone: byte 2 is the side, bytes 3 and 4 the point; byte 1 is left zero for the
	 * caller to set to the table number.
	 */
	static byte[] move(int side, int x, int y) {
		byte[] d = new byte[15];
		d[2] = (byte) side;
		d[3] = (byte) x;
		d[4] = (byte) y;
		return d;
	}

	/**
	 * Taps the centre of grid point (x, y): with cell 40 and a left edge of 10, x = 3 gives 10 +
	 * 120 + 20 = 150.
	 */
	static void tapPoint(GameSession2 g, int x, int y) {
		g.setScroll(g.gridRect.left + x * g.cell + g.cell / 2, g.gridRect.top + y * g.cell + g.cell / 2);
	}

	@Test
	public void aGameAtATableIsPlayedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("wz"), other = PlazaTest.register("wr");
		PlazaTest.login(me);
		// Records are saved without asking (the table settings' auto-save).
		TT365.instance.getSharedPreferences("WZQB_Set", 0).edit().putBoolean("WZQB_Set_AutoSave", true).commit();
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[4];
		assertEquals("wzq", game.shortName);
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		TreeNode room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		// The room's session is cached under the four sort indexes joined by dashes.
		GameSession s = (GameSession) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		assertTrue("the lobby opens", PlazaTest.await(() -> s.board != null && s.myUserId > 0));

		rival = PlazaTest.open(room.path);
		// A ten-second read timeout makes a frame that never arrives fail the test instead of
		// hanging it.
		rival.setSoTimeout(10000);
		out = new DataOutputStream(rival.getOutputStream());
		in = new DataInputStream(rival.getInputStream());
		// The login body is the shuffled name and password, each preceded by its length as a
		// short.
		byte[] n = PlazaTest.shuf(other), pw = PlazaTest.shuf(PlazaTest.PW);
		java.io.ByteArrayOutputStream login = new java.io.ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(login);
		d.writeShort(n.length); d.write(n); d.writeShort(pw.length); d.write(pw);
		send(2, login.toByteArray());
		// The login reply (type 3) holds the rival's user id at offset 2.
		int rivalId = ByteCodec.decodeShort(expect(3), 2);
		expect(16);

		// The user taps a stool of the lobby and its start button (33 and 35); the rival does the same.
		int t = 5;
		PlazaTest.sitAndStart(s, t, 0);
		// The user's own seat, tapped, offers 离座 and, alone at the table, 设置本桌密码; 取消 closes the menu.
		BoardView v = s.session;
		PlazaTest.tapSeat(v, t, 0);
		assertTrue(PlazaTest.await(() -> v.tooltipVisible));
		com.tt365.ChatTest.handled();
		Start.run(300);
		DisplayShadow.save("target/chess4-seat-menu.png");
		assertTrue(v.tooltip.items.contains(BoardView.S_RESET) && v.tooltip.items.contains(BoardView.S_SET_PWD));
		Start.tap(v.tooltip.x + v.tooltip.width / 2, v.tooltip.y + 2 + v.tooltip.items.indexOf(BoardView.S_CANCEL) * v.tooltip.rowHeight + v.tooltip.rowHeight / 2);
		assertTrue(PlazaTest.await(() -> !v.dialogShown));
		// Both rival frames name table t and seat 1.
		send(33, new byte[] { 0, (byte) t, 1 });
		send(35, new byte[] { 0, (byte) t, 1 });
		// The table-open frame puts the user's id at offset 2 and the rival's at offset 4.
		byte[] open = expect(40);
		assertEquals(s.myUserId, ByteCodec.decodeShort(open, 2));
		assertEquals(rivalId, ByteCodec.decodeShort(open, 4));
		assertTrue("the table opens", PlazaTest.await(() -> s.getGame((short) t) != null));
		GameSession2 g = s.getGame((short) t);
		PlazaTest.tableOpened(t);
		// The begin frame carries the table, then the rival's id high byte first, then 1.
		send(25, new byte[] { 0, (byte) t, (byte) (rivalId >> 8), (byte) rivalId, 1 });
		assertTrue("the game begins", PlazaTest.await(() -> g.started && g.gridRect.width > 0));
		assertEquals("black (the user) moves first", g.mySeat, g.turn);
		// The rival (seat 1, white by the begin frame) offers a draw: the question names white; 放弃 refuses it.
		send(45, new byte[] { 0, (byte) t, 1 });
		assertTrue("asked", PlazaTest.await(() -> com.tt365.LobbyTest.question("提和") != null));
		Start.run(300);
		DisplayShadow.save("target/gomoku-draw-offer.png");
		assertEquals("[白方]提和，您同意吗？", com.tt365.AccountTest.lastMessage());
		com.tt365.LobbyTest.question("提和").getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.run(300);
		// Refusing the offer sends a type 50 frame whose first byte names the refused request, 45.
		assertEquals(45, expect(50)[0]);

		// Round i puts the user's stone on (3 + i, 7) and the rival's on (3 + i, 8), so after four
		// rounds the user holds row 7 from column 3 to 6.
		for (int i = 0; i < 4; i++) {
			tapPoint(g, 3 + i, 7);
			byte[] m = expect(78);
			assertArrayEquals(new byte[] { 0, (byte) t, 0, (byte) (3 + i), 7 }, java.util.Arrays.copyOf(m, 5));
			assertEquals(1, g.stones[3 + i][7]);
			// Tapping the point just taken must not add a move: the point is occupied and it is
			// now the rival's turn, so the count stays at 2i + 1.
			tapPoint(g, 3 + i, 7);
			assertEquals("no move onto a taken point, nor out of turn", 2 * i + 1, g.moves.size());
			byte[] r = move(1, 3 + i, 8);
			r[1] = (byte) t;
			send(77, r);
			// A final copy of the expected count is needed for the lambda.
			final int k = 2 * i + 2;
			assertTrue("the rival's stone arrives", PlazaTest.await(() -> g.moves.size() == k));
			assertEquals(2, g.stones[3 + i][8]);
		}
		// After the rival's stone it is the user's turn again, so this tap is refused only because
		// (3, 8) holds the rival's stone.
		tapPoint(g, 3, 8);
		assertEquals("a taken point is refused", 8, g.moves.size());
		PlazaTest.menu(g, () -> g.menu, "和棋"); // the table's menu by taps: the offer, agreed in its question, goes out (45, read as 46)
		assertTrue(PlazaTest.await(() -> com.tt365.LobbyTest.question("您确定要提和吗") != null));
		com.tt365.LobbyTest.question("您确定要提和吗").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		expect(46);
		send(49, new byte[] { 45, 0, (byte) t, 0 }); // refused: 和棋 is no longer offered; 悔棋 is, asked, then taken back
		assertEquals(45, expect(50)[0]);
		Start.run(300);
		PlazaTest.menu(g, () -> g.menu, "悔棋");
		assertFalse("和棋 is not offered once asked", java.util.Arrays.asList(g.menu.items).contains("和棋"));
		assertTrue(PlazaTest.await(() -> com.tt365.LobbyTest.question("您确定要悔棋吗") != null));
		com.tt365.LobbyTest.question("您确定要悔棋吗").getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.run(300);
		// 棋盘棋子 at the open table: the green board picture (the second), tapped in the designer, then 确定: the table draws it.
		PlazaTest.menu(g, () -> g.menu, "棋盘棋子");
		assertTrue(PlazaTest.await(() -> g.designer != null && g.designer.sideBar.previewImages.length > 1));
		com.tt365.ChatTest.handled();
		Start.run(500);
		com.tt365.board.overlay.BoardColorView boards = g.designer.sideBar;
		Start.tap(boards.bounds.left + boards.scrollOffset + boards.sideWidth + boards.gridLeft + boards.gridWidth / 2,
				boards.bounds.top + 2 * boards.topPadding + boards.cellHeight + boards.gridHeight / 2);
		Start.run(300);
		com.tt365.CellView ok = g.designer.toolPanel.okButton;
		Start.tap(ok.left + ok.width / 2, ok.top + ok.height / 2);
		assertTrue(PlazaTest.await(() -> g.designer == null));
		Start.run(500);
		DisplayShadow.save("target/gomoku-board.png");
		int shown = DisplayShadow.screen.getPixel(g.gridRect.left + 3, g.gridRect.top + 3);
		// The pixel is read as ARGB, and the board counts as green when its green byte exceeds its
		// red byte by more than 10.
		assertTrue("the green board: " + Integer.toHexString(shown), ((shown >> 8) & 0xFF) > ((shown >> 16) & 0xFF) + 10);
		File dir = new File(new File(TT365.dataDir, "wzq"), "qipus");
		File[] before = dir.listFiles();
		// Column 7 completes five on row 7 (columns 3 to 7), ending the game.
		tapPoint(g, 7, 7);
		byte[] end = expect(80);
		assertEquals("five in a row: black wins", 1, end[2]);
		assertFalse(g.started);
		assertTrue("the table names black the winner: " + g.statusText, g.statusText.endsWith("黑方胜！"));
		// The game over must add exactly one file to the records folder.
		assertEquals(before == null ? 1 : before.length + 1, dir.listFiles().length);

		QiPuPanel records = new QiPuPanel("wzq", null, 0);
		// The newest record is taken as the file with the greatest name.
		File newest = null;
		for (File f : dir.listFiles())
			if (newest == null || f.getName().compareTo(newest.getName()) > 0)
				newest = f;
		records.pendingIndex = -1;
		for (int i = 0; i < records.records.length; i++)
			if (records.records[i].cacheFile.equals(newest))
				records.pendingIndex = i;
		assertTrue("the saved game is listed", records.pendingIndex >= 0);
		String listed = records.records[records.pendingIndex].getFileName();
		assertTrue("listed as black's win: " + listed, listed.contains(" 黑先胜 "));
		records.onItemClick(0, null, records.contextMenu);
		GameSession2 replay = (GameSession2) TT365View.getSelectedListener();
		assertTrue(replay != g && replay.replay);
		// Item 3, 结尾, plays the replay to its last move before every column is compared with the
		// live table.
		replay.onItemClick(3, "结尾", null);
		for (int x = 0; x < GameSession2.SIZE; x++)
			assertArrayEquals("column " + x, g.stones[x], replay.stones[x]);
		TT365View.removePanelByListener(replay);
		s.onGameEnd();
		Start.run(300);
	}
}
