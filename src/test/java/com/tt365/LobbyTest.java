/*
 * Drives the go-room lobby end to end against a running test server: one side is the app under
 * Robolectric, and the other is one or two raw socket clients that speak the server's framed
 * protocol directly. The static helpers `rawClient`, `send` and `receive` build and read those
 * frames, and `enter` walks the square's tree down to the room and waits until it is logged in.
 * The remaining helpers turn table, seat and menu-row positions into screen taps, find dialogs by
 * their text, and compare screen pixels before and after an action. Each test registers fresh
 * users, acts on one side and waits on the other, and `leave` tears down the room, the chat
 * threads and the raw socket.
 */
package com.tt365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.message.element.Cell;
import com.tt365.net.ChatManager;
import com.tt365.util.ByteCodec;

/**
 * The game lobby (BoardView) of a go room entered from the TT Square: its tables with the seats the
 * server's user rows give, room chat both ways with a second client, the audience list, the rank
 * list, an accepted invitation (I sit at the inviter's table) and a declined one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class LobbyTest {
	/**
	 * The raw client of the current test, if any; `leave` closes it after each test.
	 */
	Socket other;
	/**
	 * The room that `enter` opened; `leave` ends it so the next test starts without a room.
	 */
	AppBase game;

	/**
	 * Runs after every test, even a failed one: it ends the room first, then stops the chat
	 * manager's threads, then closes the raw socket.
	 */
	@After
	public void leave() throws Exception {
		if (game != null)
			game.onGameEnd();
		ChatManager.shutdownThreads();
		if (other != null)
			other.close();
	}

	/** A second user in the go room, 2: a raw client (GET, then type | u16 len | u16 seq | payload). */
	static Socket rawClient(String name) throws Exception {
		// Room 2 of go is the room that `enter` opens by tapping, so this raw user and the app
		// meet in the same lobby.
		return rawClient("/game/go/2", name);
	}

	/** A user in the room of this path, as a raw client; its login answer (3) carries its id. */
	public static Socket rawClient(String path, String name) throws Exception {
		// The socket is open on the room's path; the login frame below is its first frame.
		Socket s = PlazaTest.open(path);
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		// The login body is a u16 length followed by the shuffled name bytes, then the same for
		// the shared test password.
		d.writeShort(PlazaTest.shuf(name).length); d.write(PlazaTest.shuf(name));
		d.writeShort(PlazaTest.shuf(PlazaTest.PW).length); d.write(PlazaTest.shuf(PlazaTest.PW));
		// Frame type 2 is the login; the caller reads the type-3 answer, whose u16 at offset 2 is
		// the user's id.
		send(s, 2, body.toByteArray());
		return s;
	}

	/**
	 * One sequence counter is shared by every socket and every test, so each frame sent gets the
	 * next number whatever socket it goes on.
	 */
	static int seq;
	/**
	 * Writes one frame as a type byte, a u16 payload length, a u16 sequence number and then the
	 * payload, and flushes it at once.
	 */
	public static void send(Socket s, int type, byte[] payload) throws Exception {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.write(type);
		out.writeShort(payload.length);
		out.writeShort(++seq);
		out.write(payload);
		out.flush();
	}

	/** Reads frames until one of the given type comes; returns its payload. */
	public static byte[] receive(Socket s, int type) throws Exception {
		// A ten-second read timeout makes a missing frame fail the test with an exception instead
		// of hanging it.
		s.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true) {
			int t = in.readUnsignedByte();
			// These two type bytes come alone, with no length or sequence, so only the byte itself
			// is skipped.
			if (t == 0x80 || t == 0x7F)
				continue;
			// This type carries only a single u16 after it, so that u16 is read and dropped.
			if (t == 0x34) {
				in.readUnsignedShort();
				continue;
			}
			// Every other frame has the full header; it is read whole so that the stream stays
			// aligned even when its type is not the one wanted.
			byte[] b = new byte[in.readUnsignedShort()];
			in.readUnsignedShort();
			in.readFully(b);
			// Frames of other types are dropped, so a caller that waits for a type loses any other
			// frames that came before it.
			if (t == type)
				return b;
		}
	}

	/** Logs in and enters go room 2 by tapping the square's rows, as PlazaTest does. */
	AppBase enter(String me) throws Exception {
		// Each level of the tree is tapped and then awaited until its children have loaded,
		// because the children come from the server after the tap.
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode go = plaza.children[2];
		assertEquals("go", go.shortName);
		PlazaTest.tap(go);
		assertTrue(PlazaTest.await(() -> go.children != null));
		TreeNode zone = go.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		TreeNode room = zone.children[1];
		TT365.instance.openGame(room);
		// The room's `AppBase` is cached under the sort indexes of its four ancestors joined by
		// dashes, for example "p-g-z-r".
		String key = plaza.sortIndex + "-" + go.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex;
		assertTrue(PlazaTest.await(() -> TT365.getImageFromCache(key) != null));
		game = TT365.getImageFromCache(key);
		// Entering is complete only once the lobby session exists and the server has given the
		// room a positive user id.
		assertTrue(PlazaTest.await(() -> game.session != null && ((com.tt365.game2.AppContext) game).myId > 0));
		return game;
	}

	@Test
	public void enteringARoomShowsItsTablesWithTheSeatedPlayers() throws Exception {
		String me = PlazaTest.register("lt"), him = PlazaTest.register("lh");
		other = rawClient(him);
		byte[] login = receive(other, 3);
		// The other user's id is the u16 at offset 2 of his login answer.
		short hisId = ByteCodec.decodeShort(login, 2);
		// Frame 33 asks to sit: a u16 table index, then a side byte. Here it is table 4, side 1,
		// which matches the `cells[4].targets[1]` check below.
		send(other, 33, new byte[] { 0, 4, 1 });
		receive(other, 34);
		enter(me);
		BoardView lobby = game.session;
		assertTrue(PlazaTest.await(() -> lobby.cells.length > 4 && lobby.cells[4].targets[1] == hisId));
		assertTrue("the lobby is the tab shown", PlazaTest.await(() -> TT365View.getSelectedListener() == lobby));
		// Lets drawing settle before the seat count and the pixel checks.
		Start.run(500);
		int empty = 0;
		// Counts the free seats (-1) over both sides of every table.
		for (int t = 0; t < lobby.cells.length; t++)
			for (int side = 0; side < 2; side++)
				empty += lobby.cells[t].targets[side] == -1 ? 1 : 0;
		// With 30 tables of two seats, exactly one seat being taken leaves 59 free.
		assertEquals("one seat taken, by him", 2 * 30 - 1, empty);
		// Table 2 (row 1, right column) is drawn over the board's background.
		int x = lobby.boardRect.width * 3 / 4, y = lobby.boardRect.top + lobby.boardOffsetY + lobby.cellHeight2 / 2;
		assertTrue("table 2 drawn", DisplayShadow.screen().getPixel(x, y) != DisplayShadow.screen().getPixel(x, lobby.boardRect.top + 2));
		// The lobby tab's subtitle (blue, its room's key) is drawn within the tab, under 大厅.
		DisplayShadow.save("target/lobby-tab.png");
		com.tt365.ListItem tab = TT365View.getSelectedPanel();
		int inside = 0, outside = 0;
		// Scans the full 480-pixel width of the tab bar for blue pixels (red and green under 80,
		// blue over 180) and sorts them into inside or outside the selected tab's span.
		for (int i = 0; i < 480; i++)
			for (int j = 0; j < TT365.tabBarHeight; j++) {
				int c = DisplayShadow.screen().getPixel(i, j);
				if (((c >> 16) & 0xFF) < 80 && ((c >> 8) & 0xFF) < 80 && (c & 0xFF) > 180) {
					if (i >= tab.left && i <= tab.left + tab.xs[11])
						inside++;
					else
						outside++;
				}
			}
		// More than ten blue pixels must fall within the tab, and none beside it, so the subtitle
		// is neither missing nor overflowing.
		assertTrue("subtitle " + inside + " in the tab, " + outside + " beside it", inside > 10 && outside == 0);
	}

	/** The text of a chat box: the characters of its text cells, in order. */
	static String shown(ChatInputEditor editor) {
		StringBuilder s = new StringBuilder();
		// The editor's element array can change on another thread, so it is read under the
		// editor's own lock. Non-`Cell` elements such as images add nothing to the text.
		synchronized (editor.elementLock) {
			for (int i = 0; i < editor.elementCount; i++)
				if (editor.elements[i] instanceof Cell)
					s.append(((Cell) editor.elements[i]).symbol);
		}
		return s.toString();
	}

	@Test
	public void lobbyChatReachesAnotherUserInTheRoomAndHisIsShown() throws Exception {
		String me = PlazaTest.register("lc"), him = PlazaTest.register("ld");
		other = rawClient(him);
		receive(other, 3);
		BoardView lobby = enter(me).session;
		// The action list must exist before its send button can be tapped.
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.actionList != null));
		Start.run(300);
		// A tap in the left quarter of the top box opens the main menu. Its second row (index 1)
		// is the chat entry, which is tapped next.
		Start.tap(lobby.topBox.left + lobby.topBox.width / 4, lobby.topBox.top + lobby.topBox.height / 2); // the menu's 聊天
		assertTrue(PlazaTest.await(() -> lobby.mainMenu.dragging)); // the touch worker opens it
		ChatToolsTest.tapRow(lobby.mainMenu, 1);
		assertTrue(PlazaTest.await(() -> TT365.chatInput.isShown() && TT365.chatInput.hasFocus())); // its chat bar shows
		// Focuses the lobby's chat box so that the typed text goes into it.
		ChatToolsTest.tap(lobby.channel.bounds.left, lobby.channel.bounds.top, lobby.channel.bounds.width, lobby.channel.bounds.height); // its box
		Start.type("大家好");
		CellView send = lobby.actionList.sendButton;
		ChatToolsTest.tap(send.left, send.top, send.width, send.height);
		// The other user gets my line as a type-18 frame.
		byte[] got = receive(other, 18);
		int[] used = new int[1];
		// The frame starts with my name as a UTF-8 string with a length prefix; `used` reports how
		// many bytes that prefix and name took.
		assertEquals(me, ByteCodec.decodeUtf8Prefixed(got, 0, used));
		// After the name come 8 bytes, then 4 more, then a u16 length and the message element,
		// which parses to a packet whose `nickname` holds the text.
		int at = used[0] + 8 + 4;
		byte[] element = java.util.Arrays.copyOfRange(got, at + 2, at + 2 + ByteCodec.decodeShort(got, at));
		assertEquals("大家好", ((ProfilePacket) MessageBlock.parse(element)).nickname);
		assertTrue(PlazaTest.await(() -> shown(lobby.activeLayer).contains("大家好")));
		// He sends back everything after my name and the first 8 bytes as his own type-17 line. It
		// carries the same text, so a second copy should show.
		send(other, 17, java.util.Arrays.copyOfRange(got, used[0] + 8, got.length));
		// Splitting with limit -1 keeps the empty end parts, so exactly two occurrences of the
		// text give three parts.
		assertTrue("his line shown too", PlazaTest.await(() -> shown(lobby.activeLayer).split("大家好", -1).length == 3));
		com.tt365.util.HitBox keys = lobby.actionList.buttons[1]; // 键盘: the keyboard shows, and the box takes what is typed
		ChatToolsTest.tap(keys.left, keys.top, keys.width, keys.height);
		assertTrue("the keyboard shows", PlazaTest.await(() -> WeiboAlbumTest.keyboardShown()));
		Start.type("再见");
		// The box shows only what was typed after the keyboard opened, so the sent line no longer
		// sits in it.
		assertEquals("再见", shown(lobby.channel));
	}

	@Test
	public void theAudienceListListsThePlayersInTheRoom() throws Exception {
		String me = PlazaTest.register("la"), him = PlazaTest.register("lb");
		// Reflection sets his account on the server to 5 games and 3 wins. The list should then
		// show a 60 % win rate, 3 wins and 2 losses.
		Object his = PlazaTest.serverField("accounts", him, null); // 3 wins and 2 losses in 5 games
		for (String f : new String[] { "games", "wins" }) {
			java.lang.reflect.Field g = his.getClass().getDeclaredField(f);
			g.setAccessible(true);
			g.setInt(his, f.equals("games") ? 5 : 3);
		}
		// He goes online from a point 0.001° off in both latitude and longitude, and the socket is
		// closed once the server has stored a latitude other than "-1.0".
		try (Socket chat = PlazaTest.onlineAt(him, NearbyTest.LAT + 0.001, NearbyTest.LNG + 0.001)) { // his place, 0.24 km from mine as GeoUtils measures
			assertTrue(PlazaTest.await(() -> !"-1.0".equals(PlazaTest.serverField("accounts", him, "lat"))));
		}
		other = rawClient(him);
		receive(other, 3);
		// He sits at table index 2, side 1. The list shows that table as "3".
		send(other, 33, new byte[] { 0, 2, 1 }); // he sits at table 3
		BoardView lobby = enter(me).session;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby));
		Start.run(300);
		Start.tap(lobby.topBox.left + lobby.topBox.width / 4, lobby.topBox.top + lobby.topBox.height / 2); // 菜单
		assertTrue(PlazaTest.await(() -> lobby.mainMenu.dragging));
		// The menu row labelled "列表" switches the lobby into panel mode 2, which shows the user
		// list.
		tapRow(lobby.mainMenu, "列表");
		assertTrue(PlazaTest.await(() -> lobby.panelMode == 2));
		assertTrue(PlazaTest.await(() -> lobby.leftPanelHandler.listData.contains(him) && lobby.leftPanelHandler.listData.contains(me)));
		GridTable list = lobby.leftPanelHandler;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && list.rowHeight > 0));
		Start.run(500);
		DisplayShadow.save("target/lobby-list.png");
		// The list's texts come out row by row and column by column, in the order it draws them.
		java.util.List<String> texts = written(list::draw);
		int row = texts.indexOf(him);
		// The four texts starting at his name are: name, score 1000, an empty title and the table
		// number.
		assertEquals("his name, score (积分), title and table (桌号)", java.util.Arrays.asList(him, "1000", "", "3"), texts.subList(row, row + 4));
		// The text at `row + 4` is not checked. The next five are distance 0.24, a disconnect rate
		// of 0, a win rate of 60, 3 wins and 2 losses.
		assertEquals("his distance in km (距离), 断率, win rate (胜率), wins (胜) and losses (负)", java.util.Arrays.asList("0.24", "0", "60", "3", "2"), texts.subList(row + 5, row + 10));
		// A tap on his row opens his profile.
		row = list.listData.names[0].equals(him) ? 0 : 1;
		// The tap's y value adds the header height, the scroll offset and the row's middle to the
		// list's top.
		Start.tap(list.bounds.left + list.bounds.width / 2, list.bounds.top + list.headerHeight + list.scrollY + row * list.rowHeight + list.rowHeight / 2);
		assertTrue(PlazaTest.await(() -> lobby.profileEditor != null && him.equals(lobby.profileEditor.session.name)));
	}

	/** What a view writes (a list: row by row), drawn on a canvas that keeps its texts. */
	public static java.util.List<String> written(java.util.function.Consumer<android.graphics.Canvas> view) {
		java.util.List<String> texts = new java.util.ArrayList<>();
		// An anonymous `Canvas` subclass over a 480×800 bitmap records every string passed to
		// `drawText` and draws none of them.
		view.accept(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, android.graphics.Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	@Test
	public void theRankListShowsTheServersRanks() throws Exception {
		String me = PlazaTest.register("lr");
		Object account = PlazaTest.serverField("accounts", me, null);
		// The server keeps each account's ranks as a map from game name to five longs: score,
		// games, wins, draws and last.
		java.lang.reflect.Field ranks = account.getClass().getDeclaredField("ranks"); // by game: score, games, wins, draws, last
		ranks.setAccessible(true);
		((java.util.Map<String, long[]>) ranks.get(account)).put("go", new long[] { 1000, 7, 0, 0, 0 });
		BoardView lobby = enter(me).session;
		// Opens the rank list through the menu's item handler directly instead of by a tap.
		lobby.onItemClick(0, "排行榜", lobby.mainMenu);
		assertNotNull(lobby.actionPanel);
		assertTrue(PlazaTest.await(() -> lobby.actionPanel.entries.stream().anyMatch(e -> me.equals(((PendingItem) e).text))));
		// The rank panel keeps each rank in a `PendingItem`, with the score in `delay` and the
		// games count in `retries`.
		PendingItem mine = (PendingItem) lobby.actionPanel.entries.stream().filter(e -> me.equals(((PendingItem) e).text)).findFirst().get();
		assertEquals(1000, mine.delay);
		assertEquals(7, mine.retries);
	}

	/** The invitation's question, once it shows. */
	static android.app.AlertDialog asking() {
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is showing and whose message contains "邀请" counts, so an older or
		// dismissed dialog returns null.
		return d != null && d.isShowing() && String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage()).contains("邀请") ? d : null;
	}

	@Test
	public void aDeclinedInvitationTellsTheSender() throws Exception {
		String me = PlazaTest.register("li"), him = PlazaTest.register("lj");
		other = rawClient(him);
		short hisId = ByteCodec.decodeShort(receive(other, 3), 2);
		com.tt365.game2.AppContext room = (com.tt365.game2.AppContext) enter(me);
		// Frame 62 from him is an invitation: his id, my id and a u16 table, 5. Each id is written
		// high byte first.
		send(other, 62, new byte[] { (byte) (hisId >> 8), (byte) hisId, (byte) (room.myId >> 8), (byte) room.myId, 0, 5 });
		assertTrue("asked", PlazaTest.await(() -> asking() != null));
		android.app.AlertDialog ask = asking();
		// The negative button declines.
		ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.run(500);
		// The decline reaches him as a type-50 frame that repeats the 62 and then his id, my id
		// and the table at offsets 1, 3 and 5.
		byte[] no = receive(other, 50);
		assertEquals(62, no[0]);
		assertEquals(hisId, ByteCodec.decodeShort(no, 1));
		assertEquals(room.myId, ByteCodec.decodeShort(no, 3));
		assertEquals(5, ByteCodec.decodeShort(no, 5));
		Start.run(300);
		// After declining, seat 0 of table 5 stays free and the start button stays hidden.
		assertTrue("seated nowhere", room.session.cells[5].targets[0] == -1 && !room.session.actionButtonVisible);
	}

	@Test
	public void anAcceptedInvitationSeatsMeAtHisTable() throws Exception {
		String me = PlazaTest.register("le"), him = PlazaTest.register("ld");
		other = rawClient(him);
		short hisId = ByteCodec.decodeShort(receive(other, 3), 2);
		// He sits first at table 5, side 1, so the invitation asks me to join him there.
		send(other, 33, new byte[] { 0, 5, 1 });
		AppBase room = enter(me);
		BoardView lobby = room.session;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.cells[5].targets[1] == hisId));
		Start.run(500);
		// An immutable copy of the screen before the invitation, which `seatDrawn` compares
		// against later.
		android.graphics.Bitmap before = DisplayShadow.screen().copy(android.graphics.Bitmap.Config.ARGB_8888, false);
		// Here the invitation is addressed to `seatId`, the id the lobby seats me under. The rest
		// of the check is shared through `yesSeatsMe`.
		send(other, 62, new byte[] { (byte) (hisId >> 8), (byte) hisId, (byte) (room.seatId >> 8), (byte) room.seatId, 0, 5 });
		yesSeatsMe(lobby, room.seatId, before, type -> receive(other, type), "target/lobby-invited.png");
	}

	/** A raw client's next frame of a type. */
	public interface Frames {
		byte[] next(int type) throws Exception;
	}

	/**
	 * He, at table 5, has invited me (63); I tap 确定 on the question: I sit at its seat 0 with 开始 offered, he gets my 34 and
	 * 48, and the screen saved as png draws my seat and 开始 where the one before had neither.
	 */
	public static void yesSeatsMe(BoardView lobby, int me, android.graphics.Bitmap before, Frames his, String png) throws Exception {
		assertTrue("asked", PlazaTest.await(() -> question("邀请您一起玩游戏") != null));
		question("邀请您一起玩游戏").getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting must put my id in seat 0 of table 5 and show the start button.
		assertTrue("seated, 开始 offered", PlazaTest.await(() -> lobby.cells[5].targets[0] == me && lobby.actionButtonVisible));
		byte[] sat;
		// Type-34 frames about other users are skipped until one whose first u16 is my id.
		while (ByteCodec.decodeShort(sat = his.next(34), 0) != me)
			;
		// Bytes 2 to 4 of that frame are the u16 table 5 and side 0.
		assertArrayEquals("he sees me sit at his table", new byte[] { 0, 5, 0 }, java.util.Arrays.copyOfRange(sat, 2, 5));
		// A type-48 frame starting with 62 follows, tying it to the accepted invitation.
		assertEquals(62, his.next(48)[0]);
		Start.run(500);
		DisplayShadow.save(png);
		seatDrawn(lobby, before, 5, 0);
	}

	/** Asserts that the screen, against the one before, draws anew the stool (side) of table t and 开始. */
	public static void seatDrawn(BoardView v, android.graphics.Bitmap before, int t, int side) {
		// A table's grid position comes from its index: with two columns, for example, t = 5 gives
		// row 2, column 1.
		int row = t / v.columnCount, col = t % v.columnCount, changed = 0, start = 0;
		for (int x = 0; x < v.altWidth[side]; x++)
			for (int y = 0; y < v.altHeight[side]; y++) {
				// The stool's pixel rectangle is the board origin plus the column and row offsets,
				// the board and scroll offsets, and that side's alternative rectangle.
				int i = v.boardRect.left + v.cellWidth * col + v.boardOffsetX + v.altLeft[side] + x, j = v.boardRect.top + v.scrollOffset3 + v.cellHeight * row + v.boardOffsetY + v.altTop[side] + y;
				changed += before.getPixel(i, j) != DisplayShadow.screen().getPixel(i, j) ? 1 : 0;
			}
		for (int x = v.actionButton.left; x < v.actionButton.left + v.actionButton.width; x++)
			for (int y = v.actionButton.top; y < v.actionButton.top + v.actionButton.height; y++)
				start += before.getPixel(x, y) != DisplayShadow.screen().getPixel(x, y) ? 1 : 0;
		// More than 100 changed pixels in each area counts as drawn anew. That allows for small
		// differences while still failing when nothing was drawn.
		assertTrue("my stool drawn (" + changed + " pixels) and 开始 (" + start + ")", changed > 100 && start > 100);
	}
	/** Taps seat side of table t where the lobby draws it: a free stool, or the player's avatar. */
	static void tapSeat(BoardView v, int t, int side) throws Exception {
		int row = t / v.columnCount, col = t % v.columnCount;
		// Taps the middle of that side's stool rectangle, using the same coordinates `seatDrawn`
		// compares.
		Start.tap(v.boardRect.left + v.cellWidth * col + v.boardOffsetX + v.altLeft[side] + v.altWidth[side] / 2,
				v.boardRect.top + v.scrollOffset3 + v.cellHeight * row + v.boardOffsetY + v.altTop[side] + v.altHeight[side] / 2);
		Start.run(300);
	}

	/** Taps the item of the seat menu that is open, which must offer it. */
	public static void tapItem(BoardView v, String label) throws Exception {
		// The result of this wait is not asserted. The assertion below reports the items when the
		// label is missing.
		PlazaTest.await(() -> v.dialogShown && v.tooltip != null && v.tooltip.items.contains(label)); // the seat's tap handled
		// Lets the tap's handling finish before reading the menu's layout.
		ChatTest.handled();
		int row = v.tooltip.items.indexOf(label);
		assertTrue(label + " offered in " + v.tooltip.items, v.dialogShown && row >= 0);
		// The y value is the tooltip's top plus a 2-pixel margin, the rows above and half a row.
		Start.tap(v.tooltip.x + v.tooltip.width / 2, v.tooltip.y + 2 + row * v.tooltip.rowHeight + v.tooltip.rowHeight / 2);
		Start.run(300);
	}

	/** Taps the row of this label in a list (a menu) as drawn. */
	public static void tapRow(com.tt365.widget.ScrollableList l, String label) throws Exception {
		int row = java.util.Arrays.asList(l.labels).indexOf(label);
		// The list must be open, shown either as enabled or as dragging, and must contain the
		// label.
		assertTrue(label + " offered", (l.enabled || l.dragging) && row >= 0);
		// The scroll offset is included, so a list that has been dragged is still tapped at the
		// row as it is drawn.
		Start.tap(l.bounds.left + l.bounds.width / 2, l.bounds.top + 2 + l.scrollOffset + l.getRowHeight() * row + l.getRowHeight() / 2);
		Start.run(300);
	}

	/** Drags a list up by its height's half. */
	public static void dragUp(com.tt365.widget.ScrollableList l) throws Exception {
		long now = android.os.SystemClock.uptimeMillis();
		// The drag starts at three quarters of the height and moves up by half the height.
		int x = l.bounds.left + l.bounds.width / 2, y = l.bounds.top + l.bounds.height * 3 / 4, d = l.bounds.height / 2;
		TT365.mainView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of a tenth of the distance, 30 ms apart, so the list sees a steady drag and
		// not a jump.
		for (int i = 1; i <= 10; i++) {
			Start.run(30);
			TT365.mainView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 30 * i, android.view.MotionEvent.ACTION_MOVE, x, y - d * i / 10, 0));
		}
		// The release comes 330 ms after the press, at the end point.
		TT365.mainView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 330, android.view.MotionEvent.ACTION_UP, x, y - d, 0));
		Start.run(500);
	}

	/** The question showing with this text, or null. */
	public static android.app.AlertDialog question(String text) {
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// A dialog is returned only while showing and only if its message contains the text. An
		// empty text therefore matches any dialog that is showing.
		return d != null && d.isShowing() && String.valueOf(org.robolectric.Shadows.shadowOf(d).getMessage()).contains(text) ? d : null;
	}

	/** The payload of his next frame of this type about this user (the first u16). */
	static byte[] receive(Socket s, int type, short user) throws Exception {
		byte[] b;
		// Frames of this type about other users are dropped until one whose first u16 matches.
		while (ByteCodec.decodeShort(b = receive(s, type), 0) != user)
			;
		return b;
	}

	/** The user sits at a stool of table t by tapping it. */
	static void sit(AppBase room, int t, int mySide) throws Exception {
		BoardView lobby = room.session;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby));
		Start.run(300);
		tapSeat(lobby, t, mySide);
		// The seat counts as taken only when the lobby's table cell holds my seat id.
		assertTrue("seated", PlazaTest.await(() -> lobby.cells[t].targets[mySide] == room.seatId));
	}

	@Test
	public void aTablePasswordSetFromTheSeatMenuIsAskedOfANewcomer() throws Exception {
		String me = PlazaTest.register("lp"), him = PlazaTest.register("lq");
		other = rawClient(him);
		short hisId = ByteCodec.decodeShort(receive(other, 3), 2);
		AppBase room = enter(me);
		sit(room, 2, 0);
		// Tapping my own seat again opens its seat menu.
		tapSeat(room.session, 2, 0); // my avatar
		DisplayShadow.save("target/lobby-seat-menu.png");
		tapItem(room.session, BoardView.S_SET_PWD);
		assertTrue("the password is asked", PlazaTest.await(() -> question("") != null));
		// The dialog that just showed holds the password field.
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) ask.findViewById(R.id.pass_et)).setText("7788");
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(500);
		// A request to sit with no password is refused with a type-59 frame that echoes the 33 and
		// its table and side.
		send(other, 33, new byte[] { 0, 2, 1 });
		assertArrayEquals("he is asked for it", new byte[] { 33, 0, 2, 1 }, receive(other, 59));
		// After the table and side come a length byte of 4 and the four password characters.
		send(other, 33, new byte[] { 0, 2, 1, 4, '7', '7', '8', '8' });
		receive(other, 34, hisId);
		assertTrue("he sits with it", PlazaTest.await(() -> room.session.cells[2].targets[1] == hisId));
	}

	@Test
	public void aNewcomerIsAskedForTheTablesPasswordAndSitsWithIt() throws Exception {
		String me = PlazaTest.register("lg"), him = PlazaTest.register("lh");
		other = rawClient(him);
		short hisId = ByteCodec.decodeShort(receive(other, 3), 2);
		send(other, 33, new byte[] { 0, 5, 1 });
		receive(other, 34);
		// Frame 58 carries table 5, his id, a flag byte, a length of 2 and the characters "42",
		// which are entered below.
		send(other, 58, new byte[] { 0, 5, (byte) (hisId >> 8), (byte) hisId, 1, 2, '4', '2' });
		AppBase room = enter(me);
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == room.session && room.session.cells[5].targets[1] == hisId));
		Start.run(300);
		// Clears the recorded dialogs so that the latest dialog can only come from the tap that
		// follows.
		org.robolectric.shadows.ShadowAlertDialog.reset();
		tapSeat(room.session, 5, 0);
		assertTrue("the password is asked", PlazaTest.await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null));
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) ask.findViewById(R.id.pass_et)).setText("42");
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
		assertTrue("I sit with it", PlazaTest.await(() -> room.session.cells[5].targets[0] == room.seatId));
	}

	@Test
	public void theSeatMenuKicksAPlayerAndLeavesTheSeat() throws Exception {
		String me = PlazaTest.register("lk"), him = PlazaTest.register("ll");
		other = rawClient(him);
		short hisId = ByteCodec.decodeShort(receive(other, 3), 2);
		AppBase room = enter(me);
		BoardView lobby = room.session;
		sit(room, 3, 0);
		send(other, 33, new byte[] { 0, 3, 1 });
		assertTrue(PlazaTest.await(() -> lobby.cells[3].targets[1] == hisId));
		tapSeat(lobby, 3, 1); // his avatar
		assertTrue(PlazaTest.await(() -> lobby.dialogShown && lobby.tooltip != null && lobby.tooltip.items.contains(BoardView.S_PLACE_CUE)));
		ChatTest.handled();
		// Samples the menu's colour 4 pixels above its bottom edge, so that the pixel's change
		// later shows the menu has closed.
		int x = lobby.tooltip.x + lobby.tooltip.width / 2, y = lobby.tooltip.y + lobby.tooltip.height - 4, menu = DisplayShadow.screen().getPixel(x, y);
		tapItem(lobby, BoardView.S_PLACE_CUE);
		// He is told he was stood up by a type-38 frame about him, whose u16 at offset 2 is table
		// 3.
		assertEquals("he is stood up", 3, ByteCodec.decodeShort(receive(other, 38, hisId), 2));
		assertTrue(PlazaTest.await(() -> lobby.cells[3].targets[1] == -1));
		Start.run(500);
		DisplayShadow.save("target/lobby-kicked.png");
		assertTrue("the menu is gone", DisplayShadow.screen().getPixel(x, y) != menu);
		tapSeat(lobby, 3, 0); // mine
		// My own seat's reset item leaves the table, and he sees that as a type-38 frame about me.
		tapItem(lobby, BoardView.S_RESET);
		receive(other, 38, room.seatId);
		assertTrue("the table is empty", PlazaTest.await(() -> lobby.cells[3].targets[0] == -1));
		DisplayShadow.save("target/lobby-left.png");
	}

	@Test
	public void theSeatMenuInvitesAPlayerToMyTable() throws Exception {
		String me = PlazaTest.register("ln"), him = PlazaTest.register("lo");
		other = rawClient(him);
		short hisId = ByteCodec.decodeShort(receive(other, 3), 2);
		send(other, 33, new byte[] { 0, 3, 1 });
		AppBase room = enter(me);
		BoardView lobby = room.session;
		assertTrue(PlazaTest.await(() -> lobby.cells[3].targets[1] == hisId));
		sit(room, 2, 0);
		tapSeat(lobby, 3, 1); // his avatar
		tapItem(lobby, BoardView.S_MOVE_GAMER);
		byte[] invite = receive(other, 63);
		// The type-63 invitation he gets holds my seat id, his id and the table index 2.
		assertEquals(room.seatId, ByteCodec.decodeShort(invite, 0));
		assertEquals(hisId, ByteCodec.decodeShort(invite, 2));
		assertEquals("to my table", 2, ByteCodec.decodeShort(invite, 4));
	}

	@Test
	public void aThirdUserWatchesAPlayingTableAndItsMoves() throws Exception {
		String me = PlazaTest.register("lw"), a = PlazaTest.register("lx"), b = PlazaTest.register("ly");
		other = rawClient(a);
		short aId = ByteCodec.decodeShort(receive(other, 3), 2);
		try (Socket second = rawClient(b)) {
			short bId = ByteCodec.decodeShort(receive(second, 3), 2);
			// Both players sit at table 1, one on each side, and each then sends 35. A type-40
			// frame to the first player follows.
			send(other, 33, new byte[] { 0, 1, 0 });
			send(second, 33, new byte[] { 0, 1, 1 });
			send(other, 35, new byte[] { 0, 1, 0 });
			send(second, 35, new byte[] { 0, 1, 1 });
			receive(other, 40);
			// Each player sends frame 25 with table 1, his own id and his side.
			send(other, 25, new byte[] { 0, 1, (byte) (aId >> 8), (byte) aId, 0 });
			send(second, 25, new byte[] { 0, 1, (byte) (bId >> 8), (byte) bId, 1 });
			receive(second, 26);
			// A 15-byte move frame whose u16 at offset 0 is table 1; bytes 3 and 4 are set, and
			// the rest stay zero.
			byte[] move = new byte[15];
			move[1] = 1;
			move[3] = 3;
			move[4] = 3;
			send(other, 77, move);
			receive(second, 78);
			com.tt365.game2.AppContext room = (com.tt365.game2.AppContext) enter(me);
			BoardView lobby = room.session;
			assertTrue(PlazaTest.await(() -> lobby.cells[1].targets[1] == bId && lobby.cells[1].counts[1] == 2));
			assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby));
			Start.run(300);
			// Tapping side 0 of table 1, a seat that is taken, opens a menu offering to watch.
			tapSeat(lobby, 1, 0);
			tapItem(lobby, "观   战"); // a board game's word
			assertTrue("the table opens to watch", PlazaTest.await(() -> room.findTable((short) 1) != null));
			com.tt365.game2.GameScreen g = room.findTable((short) 1);
			assertTrue("with its move", PlazaTest.await(() -> g.moveCount == 1));
			// The second move reuses the buffer with byte 2 set to 1 and byte 4 changed to 15. The
			// second player sends it, and the watched table's count goes to 2.
			move[2] = 1;
			move[4] = 15;
			send(second, 77, move);
			assertTrue("and the next", PlazaTest.await(() -> g.moveCount == 2));
			Start.run(500);
			DisplayShadow.save("target/lobby-watch.png");
			room.onGameEnd(); // the room is left before the players go, so no end of their game reaches a later test
			Start.run(300);
		}
	}

	@Test
	public void leavingTheRoomWarnsOfTheTablesLeftUnfinished() throws Exception {
		String me = PlazaTest.register("lu"), him = PlazaTest.register("lv");
		other = rawClient(him);
		short hisId = ByteCodec.decodeShort(receive(other, 3), 2);
		com.tt365.game2.AppContext room = (com.tt365.game2.AppContext) enter(me);
		BoardView lobby = room.session;
		PlazaTest.sitAndStart(room, 2, 0);
		send(other, 33, new byte[] { 0, 2, 1 });
		send(other, 35, new byte[] { 0, 2, 1 });
		assertTrue("the table opens", PlazaTest.await(() -> room.findTable((short) 2) != null));
		com.tt365.game2.GameScreen g = room.findTable((short) 2);
		send(other, 25, new byte[] { 0, 2, (byte) (hisId >> 8), (byte) hisId, 1 });
		// After his type-25 frame comes frame 70, the time setting. It shows a confirmation
		// dialog, and accepting it starts the game.
		send(other, 70, new byte[] { 0, 2, 0, 10, 0, 10, 0, 1, 0, 5, 0, 0 }); // his time setting, which the user agrees to
		assertTrue(PlazaTest.await(() -> g.confirmDialog != null && g.confirmDialog.isShowing()));
		g.confirmDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("the game is played", PlazaTest.await(() -> g.playing));
		// The game screen takes the tab when the game starts, so the lobby's panel is selected
		// again before its menu is used.
		TT365View.selectPanel(lobby.seatPanel); // back at the lobby's tab
		Start.run(500);
		Start.tap(lobby.topBox.left + lobby.topBox.width / 4, lobby.topBox.top + lobby.topBox.height / 2); // its menu
		assertTrue("the menu opens", PlazaTest.await(() -> lobby.mainMenu.dragging));
		// The leave row is near the end of the menu, so the list is dragged up to bring it on
		// screen.
		dragUp(lobby.mainMenu); // to its last rows
		tapRow(lobby.mainMenu, "离去");
		// Leaving while a game is being played must first show a warning containing "都将算逃跑处理".
		assertTrue("the warning", PlazaTest.await(() -> question("都将算逃跑处理") != null));
		DisplayShadow.save("target/lobby-leave.png");
	}

	@Test
	public void halfScreenIsEnteredAndLeftByItsMenu() throws Exception {
		BoardView lobby = enter(PlazaTest.register("lm")).session;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby));
		Start.run(300);
		Start.tap(lobby.topBox.left + lobby.topBox.width / 4, lobby.topBox.top + lobby.topBox.height / 2); // 菜单
		assertTrue(PlazaTest.await(() -> lobby.mainMenu.dragging));
		dragUp(lobby.mainMenu);
		tapRow(lobby.mainMenu, "半屏模式");
		// The lobby's `gameState.loading` flag is true while the lobby is in half-screen mode.
		assertTrue("half-screen", PlazaTest.await(() -> lobby.gameState.loading));
		Start.run(300);
		DisplayShadow.save("target/lobby-half.png");
		// In half-screen mode the menu opens from the tray's first icon, because the top box is
		// not used for it.
		com.tt365.CellView tray = lobby.cursorIcons[0]; // the tray's 菜单
		Start.tap(tray.left + tray.width / 2, tray.top + tray.height / 2);
		assertTrue("its menu opens", PlazaTest.await(() -> lobby.mainMenu.dragging));
		tapRow(lobby.mainMenu, "半屏模式");
		assertTrue("full screen again", PlazaTest.await(() -> !lobby.gameState.loading));
		Start.run(300);
		Start.tap(lobby.topBox.left + lobby.topBox.width / 4, lobby.topBox.top + lobby.topBox.height / 2); // 菜单 → 聊天
		assertTrue(PlazaTest.await(() -> lobby.mainMenu.dragging));
		tapRow(lobby.mainMenu, "聊天");
		assertTrue("its chat box is back", PlazaTest.await(() -> TT365.chatInput.isShown() && TT365.chatInput.hasFocus()));
	}

	@Test
	public void aChosenLobbyFontShowsAndIsKept() throws Exception {
		BoardView lobby = enter(PlazaTest.register("lf")).session;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.actionList != null));
		Start.run(300);
		// The font size from before the test, restored in the `finally` block along with the
		// default name and the removal of the saved file.
		int size = TT365.chatFont.fontSize;
		try {
			Start.tap(lobby.topBox.left + lobby.topBox.width / 4, lobby.topBox.top + lobby.topBox.height / 2); // the menu's 聊天
			assertTrue(PlazaTest.await(() -> lobby.mainMenu.dragging));
			ChatToolsTest.tapRow(lobby.mainMenu, 1);
			assertTrue(PlazaTest.await(() -> TT365.chatInput.isShown() && TT365.chatInput.hasFocus())); // its chat bar shows
			// The action list's first button opens the font bar. Its first two buttons open the
			// font-name list and the size list.
			ChatToolsTest.tap(lobby.actionList.buttons[0].left, lobby.actionList.buttons[0].top, lobby.actionList.buttons[0].width, lobby.actionList.buttons[0].height); // the font bar
			assertTrue(PlazaTest.await(() -> lobby.effectLayer != null && lobby.effectLayer.buttons[1].width > 0)); // shown and drawn
			com.tt365.util.HitBox names = lobby.effectLayer.buttons[0], sizes = lobby.effectLayer.buttons[1];
			ChatToolsTest.tap(names.left, names.top, names.width, names.height);
			assertTrue(PlazaTest.await(() -> lobby.overlayA != null && lobby.overlayA.dragging));
			tapRow(lobby.overlayA, "serif");
			ChatToolsTest.tap(sizes.left, sizes.top, sizes.width, sizes.height);
			assertTrue(PlazaTest.await(() -> lobby.extraOverlayB != null && lobby.extraOverlayB.dragging));
			// "36" lies far down the size list, so the list is dragged up three times, by half its
			// height each time.
			for (int i = 0; i < 3; i++)
				dragUp(lobby.extraOverlayB);
			tapRow(lobby.extraOverlayB, "36");
			// Adds text in the chosen font so that the saved screenshot shows it.
			lobby.channel.appendText("字体", true);
			Start.run(300);
			DisplayShadow.save("target/lobby-font.png");
			assertTrue("the lists close", PlazaTest.await(() -> lobby.overlayA == null && lobby.extraOverlayB == null));
			String chosen = TT365.chatFont.fontName + " " + TT365.chatFont.fontSize;
			assertTrue(chosen, chosen.startsWith("serif "));
			// Changes the font in memory and then reloads it from storage. Only a font saved to
			// the file can bring the chosen values back.
			TT365.chatFont.fontName = "sans";
			TT365.chatFont.fontSize++;
			com.tt365.storage.ChatFontStore.loadChatFont();
			assertEquals("kept in TT365_ChatFont.txt", chosen, TT365.chatFont.fontName + " " + TT365.chatFont.fontSize);
		} finally {
			new java.io.File(TT365.appDir, "TT365_ChatFont.txt").delete();
			TT365.chatFont.fontName = "sans";
			TT365.chatFont.fontSize = size;
		}
	}

	@Test
	public void theSeatCardsDisconnectRateIsTheListsOne() throws Exception {
		String me = PlazaTest.register("ls"), him = PlazaTest.register("lt");
		other = rawClient(him);
		short hisId = ByteCodec.decodeShort(receive(other, 3), 2);
		send(other, 33, new byte[] { 0, 3, 1 }); // he sits at table 3
		BoardView lobby = enter(me).session;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.cells[3].targets[1] == hisId));
		Start.run(300);
		tapSeat(lobby, 3, 1); // his avatar: his card
		// His seat card is a tooltip, and one of its items holds "断线率".
		assertTrue(PlazaTest.await(() -> lobby.dialogShown && lobby.tooltip != null && lobby.tooltip.items.stream().anyMatch(i -> String.valueOf(i).contains("断线率"))));
		String card = String.valueOf(lobby.tooltip.items.stream().filter(i -> String.valueOf(i).contains("断线率")).findFirst().get());
		// The card is closed with its cancel item before the menu is opened.
		tapItem(lobby, BoardView.S_CANCEL);
		assertTrue(PlazaTest.await(() -> !lobby.dialogShown));
		Start.tap(lobby.topBox.left + lobby.topBox.width / 4, lobby.topBox.top + lobby.topBox.height / 2); // 菜单 → 列表
		assertTrue(PlazaTest.await(() -> lobby.mainMenu.dragging));
		tapRow(lobby.mainMenu, "列表");
		GridTable list = lobby.leftPanelHandler;
		assertTrue(PlazaTest.await(() -> lobby.panelMode == 2 && list.rowHeight > 0 && list.listData.contains(him)));
		java.util.List<String> texts = written(list::draw);
		// In the list, the disconnect rate is the seventh text from his name, following the column
		// order checked in the audience test. With "%" added, it must equal the card's text after
		// "断线率：".
		assertEquals("his 断线率 on the card is his 断率 in the list", texts.get(texts.indexOf(him) + 6) + "%", card.substring(card.indexOf("断线率：") + 4));
	}
}
