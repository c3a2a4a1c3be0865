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

	@Test
	public void aGameAtARoomTableIsPlayedResignedSavedAndReplayed() throws Exception {
		String me = PlazaTest.register("xm"), him = PlazaTest.register("xh");
		PlazaTest.login(me);
		long counted = java.util.Arrays.stream(TT365.sessionTraffic).sum();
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
		assertTrue(await(() -> TT365.getImageFromCache(plaza.name + "-" + game.name + "-" + zone.name + "-" + leaf.name) != null));
		room = (ConnectionContext) TT365.getImageFromCache(plaza.name + "-" + game.name + "-" + zone.name + "-" + leaf.name);
		assertTrue("the lobby opens", await(() -> room.session != null));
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

		// The other side resigns: the game ends and its record is saved.
		send(43, 0, 0);
		assertTrue("the game ends", await(() -> !table.active));
		String stamp = "(" + table.gameTimestamp % 1000000 + ").xq";
		QiPuPanel records = new QiPuPanel("cchess", null, 0);
		records.pendingIndex = -1;
		for (int i = 0; i < records.records.length; i++)
			if (records.records[i].cacheFile.getName().endsWith(stamp))
				records.pendingIndex = i;
		assertTrue("the saved game is listed", records.pendingIndex >= 0);
		records.onItemClick(0, null, records.contextMenu);
		ChessGame replay = (ChessGame) TT365View.getSelectedListener();
		assertTrue(replay != table && replay.replayMode);
		replay.pressedReplayButton = 2;
		replay.setScroll(replay.replayButtons[2].left + 1, replay.replayButtons[2].top + 1);
		Position shown = replay.board.states[replay.board.head][replay.board.side].position;
		assertEquals(mine, shown.getCell(4, cannonRow));
		assertEquals(0, shown.getCell(cannonCol, cannonRow));
		TT365View.removePanelByListener(replay);
		TT365View.removePanelByListener(table);
		replay.stopThinking();
		table.stopThinking();

		// The room's frames count as traffic: after 离去, Help shows it for this start.
		long sent = java.util.Arrays.stream(TT365.sessionTraffic).sum() - counted;
		assertTrue("counted: " + sent, sent >= 103);
		com.tt365.BackgroundScreen.logoutCurrentUser();
		Start.run(500);
		com.tt365.MainMenuScreen menu = TT365View.mainScreen;
		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + 4 * (menu.itemHeight + menu.itemSpacing) + menu.itemHeight / 2); // 帮助
		Start.run(500);
		DisplayShadow.save("target/help-traffic.png");
		String help = String.join("", menu.helpDialog.lines);
		String session = help.substring(help.indexOf("本次启动后"), help.indexOf("今天"));
		assertTrue(session, session.matches("(?s).*：(?!0\\.0K)\\d+\\.\\dK.*"));
	}
}
