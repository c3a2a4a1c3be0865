package com.tt365.game2;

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
 * A go room from the Square: the user sits opposite a second player (a raw client of the stand-in),
 * both begin, the user agrees to the other's time setting, stones go both ways, a taken point is
 * refused, the record is saved from the table's menu, a count is agreed (ranked under go alone), the record replays,
 * and a second game ends drawn by the user's 提和.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class GoRoomTest {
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

	/** Presses and releases on board point (x, y) as drawn (mirrored for the side at seat 0). */
	static void tapPoint(GameScreen g, int x, int y) {
		int sx = g.currentPlayer == 0 ? g.boardSize - 1 - x : x, sy = g.currentPlayer == 0 ? g.boardSize - 1 - y : y;
		int px = g.boardOriginX + g.offsetX + g.boardPadding + sx * g.cellSize + g.cellSize / 2;
		int py = g.boardOriginY + g.offsetY + g.boardPadding + sy * g.cellSize + g.cellSize / 2;
		g.setSize(px, py);
		g.setScroll(px, py);
	}

	/** The screen's pixel a quarter cell below and right of board point (x, y) as drawn: on its stone, off the lines. */
	static int pixel(GameScreen g, int x, int y) {
		int sx = g.currentPlayer == 0 ? g.boardSize - 1 - x : x, sy = g.currentPlayer == 0 ? g.boardSize - 1 - y : y;
		return DisplayShadow.screen.getPixel(g.boardOriginX + g.offsetX + g.boardPadding + sx * g.cellSize + g.cellSize * 3 / 4,
				g.boardOriginY + g.offsetY + g.boardPadding + sy * g.cellSize + g.cellSize * 3 / 4);
	}

	static int stone(GameScreen g, int x, int y) throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("board");
		f.setAccessible(true);
		return ((byte[][]) f.get(g))[x][y];
	}

	static com.tt365.PendingItem rank(com.tt365.RankListView list, String name) {
		for (Object e : new java.util.ArrayList<Object>(list.entries))
			if (name.equals(((com.tt365.PendingItem) e).text))
				return (com.tt365.PendingItem) e;
		return null;
	}

	/** Agrees to the question ("询问") shown last. */
	static boolean asked() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && "询问".equals(String.valueOf(org.robolectric.Shadows.shadowOf(d).getTitle()));
	}

	/** The user enters the first go room from the Square by taps and the rival, a raw client, logs into it; the room. */
	AppContext enter(String me, String other) throws Exception {
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[2];
		assertEquals("go", game.shortName);
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		TreeNode room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		AppContext s = (AppContext) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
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
		rivalId = ByteCodec.decodeShort(expect(3), 2);
		expect(16);
		return s;
	}

	int rivalId;

	/** The user taps a stool of table t in the lobby and its start button (33 and 35); the rival does the same: the table opens and its game begins. */
	GameScreen aGameBegins(AppContext s, int t) throws Exception {
		PlazaTest.sitAndStart(s, t, 0);
		send(33, new byte[] { 0, (byte) t, 1 });
		send(35, new byte[] { 0, (byte) t, 1 });
		expect(40);
		assertTrue("the table opens", PlazaTest.await(() -> s.findTable((short) t) != null));
		GameScreen g = s.findTable((short) t);
		PlazaTest.tableOpened(t);
		rivalBeginsAndSetsTheTime(g, t);
		assertTrue("the game begins", PlazaTest.await(() -> g.playing && g.cellSize > 0 && g.activePlayer == 0));
		return g;
	}

	/** The rival begins (25) and, at seat 1, sets the time (70, read as 71); the user agrees (47 [70 …], read as 48). */
	void rivalBeginsAndSetsTheTime(GameScreen g, int t) throws Exception {
		send(25, new byte[] { 0, (byte) t, (byte) (rivalId >> 8), (byte) rivalId, 1 });
		send(70, new byte[] { 0, (byte) t, 0, 10, 0, 10, 0, 1, 0, 5, 0, 0 });
		assertTrue("the time request is shown", PlazaTest.await(() -> g.confirmDialog != null && g.confirmDialog.isShowing()));
		g.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertEquals(70, expect(48)[0]);
	}

	@Test
	public void aGameAtATableIsPlayedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("gz");
		AppContext s = enter(me, PlazaTest.register("gr"));
		int t = 6;
		GameScreen g = aGameBegins(s, t);
		com.tt365.ListItem tableTab = g.currentBoardInfo;

		for (int i = 0; i < 3; i++) {
			tapPoint(g, 3 + i, 3);
			byte[] m = expect(78);
			assertArrayEquals(new byte[] { 0, (byte) t, 0, (byte) (3 + i), 3 }, java.util.Arrays.copyOf(m, 5));
			final int k = i;
			assertTrue(PlazaTest.await(() -> stone(g, 3 + k, 3) == 1));
			byte[] r = new byte[15];
			r[1] = (byte) t;
			r[2] = 1;
			r[3] = (byte) (3 + i);
			r[4] = 15;
			send(77, r);
			assertTrue("the rival's stone arrives", PlazaTest.await(() -> stone(g, 3 + k, 15) == 2 && g.activePlayer == 0));
		}
		Start.run(300);
		for (int i = 0; i < 3; i++) // each stone is drawn, not only the first (its cell's clip is reset after it)
			assertTrue("stones drawn", pixel(g, 3 + i, 3) != pixel(g, 10, 10) && pixel(g, 3 + i, 15) != pixel(g, 10, 10));
		tapPoint(g, 3, 15);
		tapPoint(g, 3, 3);
		Start.run(300);
		assertEquals("a taken point is refused", 6, g.moveCount);

		File dir = new File(new File(TT365.dataDir, "go"), "qipus");
		File[] before = dir.listFiles();
		ShadowAlertDialog.reset();
		PlazaTest.menu(g, () -> g.clock, "保存棋谱");
		assertTrue("the save is asked", PlazaTest.await(() -> asked()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertEquals(before == null ? 1 : before.length + 1, dir.listFiles().length);
		// The rival asks to count (79, read as 80) and the user agrees; the rival's count (84, read as 85:
		// seat 0, the user, wins) is agreed too (47 [84 …], read as 48): the game ends.
		send(79, new byte[] { 0, (byte) t, 1 });
		assertTrue("the count is asked", PlazaTest.await(() -> asked()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertEquals(79, expect(48)[0]);
		byte[] count = new byte[8 + g.boardSize * g.boardSize];
		count[1] = (byte) t;
		count[2] = 1;
		count[3] = 1;
		send(84, count);
		assertTrue("the count is shown", PlazaTest.await(() -> asked()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertEquals(84, expect(48)[0]);
		assertTrue("the game ends", PlazaTest.await(() -> g.finished || !g.playing));
		// The lobby's rank list (排行榜) of go holds the user's win; another game's list does not.
		com.tt365.ListItem lobbyTab = s.session.seatPanel; // 大厅, the lobby's tab, then its 菜单
		Start.tap(lobbyTab.left + (lobbyTab.padding + lobbyTab.textWidth + 2 * lobbyTab.xs[5]) / 2, lobbyTab.top + TT365.tabHeight / 2);
		PlazaTest.menu(s.session, () -> s.session.mainMenu, "排行榜");
		assertTrue(PlazaTest.await(() -> s.session.actionPanel != null)); // opened on the touch worker
		com.tt365.RankListView goRanks = s.session.actionPanel, xqRanks = new com.tt365.RankListView(s, "cchess", null, 0);
		Object empty = xqRanks.entries;
		new com.tt365.ServerConnector2(xqRanks.userName, xqRanks).start();
		assertTrue(PlazaTest.await(() -> rank(goRanks, me) != null && xqRanks.entries != empty));
		assertEquals("one game, won", java.util.Arrays.asList(1, 1, 1010), java.util.Arrays.asList(rank(goRanks, me).retries, rank(goRanks, me).errorCode, rank(goRanks, me).delay));
		assertTrue("none in xiangqi (past 50 accounts only those with games are listed)", rank(xqRanks, me) == null || rank(xqRanks, me).retries == 0);

		QiPuPanel records = new QiPuPanel("go", null, 0);
		File newest = null;
		for (File f : dir.listFiles())
			if (newest == null || f.lastModified() >= newest.lastModified())
				newest = f;
		records.pendingIndex = -1;
		for (int i = 0; i < records.records.length; i++)
			if (records.records[i].cacheFile.equals(newest))
				records.pendingIndex = i;
		assertTrue("the saved game is listed", records.pendingIndex >= 0);
		records.onItemClick(0, null, records.contextMenu);
		GameScreen replay = (GameScreen) TT365View.getSelectedListener();
		assertTrue(replay != g && replay.compactMode2);
		assertEquals("the record holds the six moves", 6, replay.countA);
		Start.run(300);
		for (int b : new int[] { 0, 2 }) { // one step, then to the end
			com.tt365.CellView c = replay.buttons[b];
			replay.setSize(c.left + c.width / 2, c.top + c.height / 2);
			replay.setScroll(c.left + c.width / 2, c.top + c.height / 2);
			Start.run(500);
		}
		for (int i = 0; i < 3; i++) {
			assertEquals(1, stone(replay, 3 + i, 3));
			assertEquals(2, stone(replay, 3 + i, 15));
		}
		com.tt365.CellView back = replay.buttons[replay.buttons.length - 1]; // 返回
		Start.tap(back.left + back.width / 2, back.top + back.height / 2);
		Start.run(300);

		// A second game at the table's tab (开始, 25, as the rival begins and sets the time): the user's 提和, agreed
		// in its question, goes out (45); the rival agrees (47 [45 …], read as 48): the game ends drawn.
		Start.tap(tableTab.left + (tableTab.padding + tableTab.textWidth + 2 * tableTab.xs[5]) / 2, tableTab.top + TT365.tabHeight / 2);
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedPanel() == tableTab));
		Start.run(500);
		Start.tap(g.actionButton.left + g.actionButton.width / 2, g.actionButton.top + g.actionButton.height / 2);
		expect(26); // the user begins (25, read as 26)
		rivalBeginsAndSetsTheTime(g, t);
		assertTrue("the second game begins", PlazaTest.await(() -> g.playing && g.activePlayer == g.currentPlayer));
		ShadowAlertDialog.reset();
		PlazaTest.menu(g, () -> g.clock, "提和");
		assertTrue("the draw is asked", PlazaTest.await(() -> asked()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		byte[] draw = expect(46); // the 45, read as 46
		send(47, new byte[] { 45, 0, (byte) t, draw[2] });
		assertTrue("the game ends drawn", PlazaTest.await(() -> !g.playing && org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.anyMatch(box -> box instanceof AlertDialog && String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) box).getMessage()).contains("本局结果：和棋"))));
		DisplayShadow.save("target/go-draw.png");
		s.onGameStart(); // the room is left: its table and lobby close
		s.onGameEnd();
		Start.run(300);
	}

	/** After a game at table 7 the user sits at another table, then at his stool again and starts, and the rival starts: the open table's new game draws no 开始, and a tap on its place (the board's middle) begins nothing: the user's stone stays. */
	@Test
	public void aNewGameAtAnOpenTableDrawsNoStart() throws Exception {
		AppContext s = enter(PlazaTest.register("gy"), PlazaTest.register("gx"));
		int t = 6;
		GameScreen g = aGameBegins(s, t);
		send(43, new byte[] { 0, (byte) t }); // the rival resigns
		assertTrue("the game ends", PlazaTest.await(() -> !g.playing || g.finished));
		com.tt365.BoardView lobby = s.session;
		com.tt365.ListItem tab = lobby.seatPanel;
		Start.tap(tab.left + (tab.padding + tab.textWidth + 2 * tab.xs[5]) / 2, tab.top + TT365.tabHeight / 2);
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby));
		PlazaTest.tapSeat(lobby, 1, 0);
		assertTrue(PlazaTest.await(() -> lobby.cells[1].targets[0] == s.seatId));
		PlazaTest.sitAndStart(s, t, 0);
		send(35, new byte[] { 0, (byte) t, 1 });
		expect(40);
		rivalBeginsAndSetsTheTime(g, t);
		assertTrue("the new game begins at the open table", PlazaTest.await(() -> g.playing && g.activePlayer == 0 && s.findTable((short) t) == g
				&& com.tt365.chess3.XiangqiRoomTest.tabs("桌7") == 1));
		tab = g.currentBoardInfo;
		Start.tap(tab.left + (tab.padding + tab.textWidth + 2 * tab.xs[5]) / 2, tab.top + TT365.tabHeight / 2);
		Start.run(500);
		tapPoint(g, 3, 3);
		expect(78);
		Start.run(500);
		DisplayShadow.save("target/go-new-game.png");
		com.tt365.util.Frame area = g.boardRect;
		assertEquals("no 开始 drawn on the table", 0, com.tt365.chess3.XiangqiRoomTest.buttonFill(g.boardOriginX + area.left, g.boardOriginY + area.top, area.width, area.height));
		Start.tap(g.boardOriginX + area.left + area.width / 2, g.boardOriginY + area.top + area.height / 2);
		Start.run(500);
		assertEquals("the stone stays", 1, g.moveCount);
		s.onGameStart();
		s.onGameEnd();
		Start.run(300);
	}

	/** 设置 in the table's menu, a row below the screen: the menu is dragged up to it; the piece and board panes open. */
	static void openSettings(GameScreen g) throws Exception {
		com.tt365.CellView key = "菜单".equals(g.topBox.text) ? g.topBox : g.bottomBox;
		Start.tap(key.left + key.width / 2, key.top + key.height / 2);
		assertTrue(PlazaTest.await(() -> g.clock.dragging)); // opened by the touch worker
		Start.run(300);
		com.tt365.LobbyTest.dragUp(g.clock);
		com.tt365.LobbyTest.tapRow(g.clock, "设置");
		assertTrue("the panes open", PlazaTest.await(() -> g.overlay != null));
	}

	/** A folder among the custom pieces (go/qizis): 设置 in the table's menu still draws its panes, the board pane beside the pieces. */
	@Test
	public void theSettingsDrawWithAFolderAmongThePieces() throws Exception {
		AppContext s = enter(PlazaTest.register("gp"), PlazaTest.register("gq"));
		File folder = new File(new File(new File(TT365.dataDir, "go"), "qizis"), "folder");
		folder.mkdirs();
		GameScreen g = aGameBegins(s, 4);
		openSettings(g);
		Start.run(500);
		DisplayShadow.save("target/go-settings.png");
		folder.delete();
		com.tt365.util.Frame last = g.overlay.controller.bounds; // drawn after the pieces and the boards
		assertEquals("the 最终选定 pane's title is drawn", 0xff008484, DisplayShadow.screen.getPixel(last.left + 1, last.top + 1));
		s.onGameStart();
		s.onGameEnd();
		Start.run(300);
	}

	/** With five custom pieces the piece list of 设置 is dragged up: a tap on the first piece, drawn where 自制棋子 was, chooses it. */
	@Test
	public void aPieceDrawnWhereTheScrolledButtonWasIsChosen() throws Exception {
		AppContext s = enter(PlazaTest.register("gs"), PlazaTest.register("gt"));
		File dir = new File(new File(TT365.dataDir, "go"), "qizis");
		dir.mkdirs();
		for (int i = 0; i < 5; i++)
			java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/assets/go/iimages/qz1.png"), new File(dir, "qz" + i + ".png").toPath());
		GameScreen g = aGameBegins(s, 3);
		openSettings(g);
		Start.run(500);
		com.tt365.chess.PieceChooser pieces = g.overlay.leftPanel;
		PlazaTest.drag(pieces.bounds.top + pieces.bounds.height - 20, pieces.bounds.top + pieces.bounds.height - 140);
		DisplayShadow.save("target/go-pieces-dragged.png");
		assertTrue("the list is dragged up", pieces.scrollOffset < -100);
		com.tt365.CellView b = pieces.titleButton; // where it was before the drag; the first piece is drawn there now
		Start.tap(b.left + 2, b.top + b.height / 2);
		Start.run(500);
		for (File f : dir.listFiles())
			f.delete();
		assertEquals("the first piece is chosen", "go/iimages/qz1.png", g.overlay.controller.leftImage == null ? null : g.overlay.controller.leftImage.fileName);
		s.onGameStart();
		s.onGameEnd();
		Start.run(300);
	}

	/** The rival says a long line (over 9 KB) at a playing table: it shows in the user's table chat, and the game goes on. */
	@Test
	public void aLongLineSaidAtTheTableShows() throws Exception {
		AppContext s = enter(PlazaTest.register("gl"), PlazaTest.register("gm"));
		int t = 5;
		GameScreen g = aGameBegins(s, t);
		com.tt365.chat.msg.ProfilePacket line = new com.tt365.chat.msg.ProfilePacket();
		line.nickname = new String(new char[3000]).replace('\0', '长') + "完";
		line.profile = new com.tt365.util.TextStyle(com.tt365.ChatLayout.textSize);
		byte[] raw = line.getRaw(), text = line.getEncoded();
		java.io.ByteArrayOutputStream say = new java.io.ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(say);
		d.writeShort(t); d.writeShort(1); d.writeShort(0); d.writeShort(raw.length + text.length); d.write(raw); d.write(text);
		send(19, say.toByteArray());
		assertTrue("the line shows in the table chat", PlazaTest.await(() -> com.tt365.ChatTest.shown(g.chatHistory).endsWith("长完")));
		assertTrue("the game goes on", g.playing);
		s.onGameStart();
		s.onGameEnd();
		Start.run(300);
	}
}
