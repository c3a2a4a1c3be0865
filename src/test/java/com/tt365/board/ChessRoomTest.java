package com.tt365.board;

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
 * An international chess room from the Square: the user sits at a table as black opposite a second
 * player (a raw client of the stand-in), both start, the moves go both ways, a queen through its own
 * pawn is refused, the user's fool's mate ends the game, and its saved record replays under Records.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ChessRoomTest {
	ChatSession s;
	Socket rival;
	DataOutputStream out;
	DataInputStream in;
	int seq;

	@After
	public void close() throws Exception {
		if (s != null)
			s.onGameEnd();
		Start.run(300);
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

	/** A move payload: table, piece, colour, from row and column, to row and column, promotion, seconds. */
	static byte[] move(int t, int piece, int color, String m) {
		return new byte[] { 0, (byte) t, (byte) piece, (byte) color, (byte) ('8' - m.charAt(1)), (byte) (m.charAt(0) - 'a'),
				(byte) ('8' - m.charAt(3)), (byte) (m.charAt(2) - 'a'), (byte) piece, 0, 1 };
	}

	/** Taps the squares of a move ("e7e5") as the board shows them to black (turned round). */
	static void tapMove(ChessGame g, String m) throws Exception {
		int size = g.boardRect.width / 8;
		for (int i = 0; i < 4; i += 2) {
			int c = m.charAt(i) - 'a', r = '8' - m.charAt(i + 1);
			Start.tap(g.boardRect.left + (7 - c) * size + size / 2, g.boardRect.top + (7 - r) * size + size / 2);
			Start.run(200);
		}
	}

	TreeNode room;

	/** Logs in and enters the first chess room by tapping the Square's rows; its lobby is open. */
	void enter(String me) throws Exception {
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[1];
		assertEquals("chess", game.shortName);
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		s = (ChatSession) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		assertTrue("the lobby opens", PlazaTest.await(() -> s.room != null && s.userId > 0));
	}

	/** 菜单 → 对局者 at a playing table: the two players are labelled with their two sides. */
	@Test
	public void thePlayersScreenLabelsEachPlayerWithHisSide() throws Exception {
		String me = PlazaTest.register("cv"), other = PlazaTest.register("cw");
		enter(me);
		rival = com.tt365.LobbyTest.rawClient(room.path, other);
		com.tt365.LobbyTest.receive(rival, 3);
		int t = 4;
		PlazaTest.sitAndStart(s, t, 1);
		com.tt365.LobbyTest.send(rival, 33, new byte[] { 0, (byte) t, 0 });
		com.tt365.LobbyTest.send(rival, 35, new byte[] { 0, (byte) t, 0 });
		assertTrue("the table opens", PlazaTest.await(() -> s.findGame((short) t) != null));
		ChessGame g = s.findGame((short) t);
		PlazaTest.tableOpened(t);
		PlazaTest.menu(g, () -> g.menu, "对局者");
		assertTrue(PlazaTest.await(() -> g.activeDialog != null));
		Start.run(300);
		DisplayShadow.save("target/chess-players.png");
		java.util.List<String> texts = com.tt365.LobbyTest.written(g::draw);
		String mine = texts.stream().filter(x -> x.endsWith("：" + me)).findFirst().get();
		String his = texts.stream().filter(x -> x.endsWith("：" + other)).findFirst().get();
		assertNotEquals("the two players' sides", mine.replace(me, ""), his.replace(other, ""));
	}

	/** A lobby chat line longer than the 5 KB receive buffer (as an emoticon file reply can be) is shown. */
	@Test
	public void aLongLobbyChatLineIsShown() throws Exception {
		String me = PlazaTest.register("cl"), other = PlazaTest.register("ck");
		enter(me);
		rival = com.tt365.LobbyTest.rawClient(room.path, other);
		com.tt365.LobbyTest.receive(rival, 3);
		java.io.ByteArrayOutputStream e = new java.io.ByteArrayOutputStream(); // a text element: type, font, size, styles, colours, ascent, text
		DataOutputStream d = new DataOutputStream(e);
		d.write(com.tt365.chat.msg.MessageBlock.TYPE_PROFILE); d.write(ByteCodec.encodeUtf8Prefixed("宋体")); d.writeShort(12);
		d.write(new byte[3]); d.writeInt(0xFF000000); d.writeInt(0xFFFFFFFF); d.writeShort(0);
		d.write(ByteCodec.encodeUtf8Prefixed(new String(new char[2000]).replace('\0', '长') + "完"));
		java.io.ByteArrayOutputStream chat = new java.io.ByteArrayOutputStream();
		d = new DataOutputStream(chat);
		d.writeShort(1); d.writeShort(0); d.writeShort(e.size()); d.write(e.toByteArray());
		com.tt365.LobbyTest.send(rival, 17, chat.toByteArray());
		assertTrue("the line is shown", PlazaTest.await(() -> {
			synchronized (s.room.activeLayer.elementLock) {
				for (int i = 0; i < s.room.activeLayer.elementCount; i++)
					if (s.room.activeLayer.elements[i] instanceof com.tt365.message.element.Cell
							&& ((com.tt365.message.element.Cell) s.room.activeLayer.elements[i]).symbol == '完')
						return true;
				return false;
			}
		}));
	}

	@Test
	public void aGameAtATableIsPlayedMatedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("cm"), other = PlazaTest.register("cr");
		enter(me);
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

		// The user taps a stool and its start button (33 and 35): seat 1 (black); the rival takes seat 0.
		int t = 3;
		PlazaTest.sitAndStart(s, t, 1);
		send(33, new byte[] { 0, (byte) t, 0 });
		send(35, new byte[] { 0, (byte) t, 0 });
		byte[] open = expect(40);
		assertEquals(rivalId, ByteCodec.decodeShort(open, 2));
		assertEquals(s.userId, ByteCodec.decodeShort(open, 4));
		assertTrue("the table opens", PlazaTest.await(() -> s.findGame((short) t) != null));
		ChessGame g = s.findGame((short) t);
		PlazaTest.tableOpened(t);
		assertTrue("the game begins", PlazaTest.await(() -> g.playing && g.boardRect.width > 0));
		assertEquals("the user plays black", 1, g.seat);

		send(77, move(t, 6, 0, "f2f3"));
		assertTrue("the rival's move arrives", PlazaTest.await(() -> g.moves.size() == 1));
		assertEquals(6, g.boardLayer.get(5, 5));
		tapMove(g, "d8h4");
		assertEquals("a queen through its own pawn is refused", 1, g.moves.size());
		assertEquals(4, g.boardLayer.get(3, 0));
		tapMove(g, "e7e5");
		assertArrayEquals(java.util.Arrays.copyOf(move(t, 6, 1, "e7e5"), 9), java.util.Arrays.copyOf(expect(78), 9));
		assertEquals(6, g.boardLayer.get(4, 3));
		PlazaTest.menu(g, () -> g.menu, "提和"); // the table's menu by taps: the offer is asked, then taken back
		assertTrue(PlazaTest.await(() -> com.tt365.LobbyTest.question("您要提和吗") != null));
		com.tt365.LobbyTest.question("您要提和吗").getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		send(77, move(t, 6, 0, "g2g4"));
		assertTrue(PlazaTest.await(() -> g.moves.size() == 3));
		File dir = new File(new File(TT365.dataDir, "chess"), "qipus");
		File[] before = dir.listFiles();
		tapMove(g, "d8h4");
		byte[] mate = expect(80);
		PlazaTest.await(() -> dir.listFiles() != null && dir.listFiles().length == (before == null ? 1 : before.length + 1)); // the touch worker ends the game after sending the move
		assertArrayEquals("the mating move ends the game (79)", java.util.Arrays.copyOf(move(t, 4, 1, "d8h4"), 9), java.util.Arrays.copyOf(mate, 9));
		assertFalse(g.playing);
		assertEquals("black wins", 1, g.scores[1]);
		assertEquals("the record is saved", before == null ? 1 : before.length + 1, dir.listFiles().length);

		TT365View.selectPanel(s.room.seatPanel); // the lobby's 菜单 → 棋谱
		Start.run(500);
		Start.tap(s.room.topBox.left + s.room.topBox.width / 4, s.room.topBox.top + s.room.topBox.height / 2);
		assertTrue(PlazaTest.await(() -> s.room.mainMenu != null && s.room.mainMenu.dragging)); // open once the touch worker handled the tap
		Start.run(300);
		com.tt365.LobbyTest.dragUp(s.room.mainMenu);
		com.tt365.LobbyTest.tapRow(s.room.mainMenu, "棋谱");
		PlazaTest.await(() -> s.room.chatWindow != null);
		QiPuPanel records = s.room.chatWindow;
		assertNotNull("the records open", records);
		DisplayShadow.save("target/chess-records.png");
		File newest = null;
		for (File f : dir.listFiles())
			if (before == null || !java.util.Arrays.asList(before).contains(f))
				newest = f;
		records.pendingIndex = -1;
		for (int i = 0; i < records.records.length; i++)
			if (records.records[i].cacheFile.equals(newest))
				records.pendingIndex = i;
		assertTrue("the saved game is listed", records.pendingIndex >= 0);
		records.onItemClick(0, null, records.contextMenu);
		ChessGame replay = (ChessGame) TT365View.getSelectedListener();
		assertTrue(replay != g && replay.replay);
		replay.onItemClick(3, "终局", null);
		assertEquals(4, replay.moves.size());
		for (int c = 0; c < 8; c++)
			for (int r = 0; r < 8; r++) {
				assertEquals(g.boardLayer.get(c, r), replay.boardLayer.get(c, r));
				assertEquals(g.boardColors.get(c, r), replay.boardColors.get(c, r));
			}
		assertEquals("mate shown", 1, replay.rules.getStatus());
		TT365View.removePanelByListener(replay);
		TT365View.removePanelByListener(g);
	}
}
