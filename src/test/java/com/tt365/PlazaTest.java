package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.net.ChatManager;
import com.tt365.net.PhotoEntry;
import com.tt365.net.PhotoInfo;
import com.tt365.net.SearchPage;
import com.tt365.server.StandInServer;
import com.tt365.util.ByteCodec;
import com.tt365.util.HexCodec;

/**
 * After login: the TT Square tree loads level by level as its rows are tapped, a room leaf opens its
 * game's server; status and signature reach a friend, the signature kept over a new login; nearby and user search answer over the
 * relay and the chat connection.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class PlazaTest {
	public static final String PW = "pw1";
	static final int PORT = Integer.getInteger("tt365.port", 81);
	Socket other;

	@After
	public void logout() throws Exception {
		ChatManager.shutdownThreads();
		if (other != null)
			other.close();
	}

	/** Polls (running the looper) until the condition holds, for at most 10 s. */
	public interface Cond { boolean ok() throws Exception; }
	public static boolean await(Cond c) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Start.run(100))
			if (c.ok())
				return true;
		return c.ok();
	}

	static Object serverField(String map, String key, String field) throws Exception {
		Field f = StandInServer.class.getDeclaredField(map);
		f.setAccessible(true);
		Object v = ((Map<?, ?>) f.get(null)).get(key);
		if (field == null || v == null)
			return v;
		Field g = v.getClass().getDeclaredField(field);
		g.setAccessible(true);
		return g.get(v);
	}

	public static Socket open(String path) throws Exception {
		Socket s = new Socket("127.0.0.1", PORT);
		s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes());
		InputStream in = s.getInputStream();
		for (int nl = 0; nl < 2;)
			nl = in.read() == '\n' ? nl + 1 : nl;
		return s;
	}

	public static byte[] shuf(String s) { return HexCodec.encodeShuffled(ByteCodec.encodeUtf8Prefixed(s)).getBytes(); }

	/** Registers a new account with a raw client to the stand-in (captcha 13, register 1). */
	public static String register(String prefix) throws Exception {
		Start.server();
		String name = prefix + System.nanoTime() % 100000000L;
		Socket s = open("/tt365/zz");
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		DataInputStream in = new DataInputStream(s.getInputStream());
		out.write(new byte[] { 13, 0, 1, 'k' });
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		String key = ByteCodec.decodeUtf8Prefixed(b, 0, new int[1]);
		s.close();
		s = open("/tt365/zz");
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		d.writeShort(shuf(name).length); d.write(shuf(name));
		d.writeShort(shuf(PW).length); d.write(shuf(PW));
		d.write(new byte[] { 0, 2, 'A', 'T', 5, 'T', 'T', '3', '6', '5', 1, '0' });
		for (String p : new String[] { "zh", key, (String) serverField("captchas", key, null), "", "", "", "" })
			d.writeUTF(p);
		out = new DataOutputStream(s.getOutputStream());
		out.write(1);
		out.writeShort(body.size());
		out.write(body.toByteArray());
		assertEquals(1, new DataInputStream(s.getInputStream()).readInt());
		s.close();
		return name;
	}

	/** Keeps a user online on the relay with a position (raw chat login, frame 2). */
	static Socket onlineAt(String name, double lat, double lng) throws Exception {
		Socket s = open("/tt365/relay");
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		d.writeShort(shuf(name).length); d.write(shuf(name));
		d.writeShort(shuf(PW).length); d.write(shuf(PW));
		d.write(new byte[] { 1, '0', 0, 2, 'A', 'T' });
		for (String p : new String[] { String.valueOf(lat), String.valueOf(lng) }) {
			d.write(p.length());
			d.write(p.getBytes());
		}
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.write(2);
		out.writeShort(body.size());
		out.writeShort(1);
		out.write(body.toByteArray());
		out.flush();
		return s;
	}

	/** Logs in as LoginScreen does (ServerConnectThread(1)), after the location stand-in gave a fix. */
	public static void login(String name) throws Exception {
		Start.launch();
		TT365.instance.startLocation();
		assertTrue(await(() -> TT365.hasLocation));
		TT365.currentName = name;
		TT365.currentDescription = PW;
		MainMenuScreen.connect();
		assertTrue(await(() -> !TT365.connectThread.isAlive()));
		Start.run(500);
		assertEquals(2, TT365View.getMode());
	}

	/** A finger drags the view up from y0 to y1. */
	public static void drag(int y0, int y1) throws Exception {
		long now = android.os.SystemClock.uptimeMillis();
		TT365.mainView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 240, y0, 0));
		for (int i = 1; i <= 10; i++) {
			Start.run(30);
			TT365.mainView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 30 * i, android.view.MotionEvent.ACTION_MOVE, 240, y0 + (y1 - y0) * i / 10, 0));
		}
		TT365.mainView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 330, android.view.MotionEvent.ACTION_UP, 240, y1, 0));
		await(() -> TT365.touchRate() == 0); // the touch worker has taken the whole drag
		Start.run(1000); // the tree settles before the next tap
	}

	/** Taps the middle of a tree row as drawn; a row not drawn is looked for above, then below. */
	public static void tap(TreeNode n) throws Exception {
		await(() -> TT365.clickState == 0); // the last row's load is over (its thread clears this after the children): a tap before is dropped
		Start.run(300);
		for (int i = n.height == 0 ? 0 : 2; i < 6 && (n.height == 0 || n.top + n.height > 700); i++)
			drag(i < 2 ? 300 : 600, i < 2 ? 600 : 300);
		assertTrue(n.name + " drawn", n.height > 0);
		Start.tap(n.left + n.totalWidth / 2, n.top + n.height / 2);
	}

	/**
	 * Taps the badge (the open-items button, whichever screen lays it out) once it is drawn where it is laid out with the number of
	 * notices waiting: a notice is queued before the screen is drawn with it, and the badge's bounds are set only as it is drawn. Drawn
	 * means that of the opaque pixels of its icon and number drawn alone at the bounds' size, at least nine in ten are on the screen.
	 */
	public static void tapBadge() throws Exception {
		TT365.Widget b = TT365.openItemsButton;
		int[] at = new int[2];
		assertTrue("the badge is drawn", await(() -> {
			synchronized (TT365.mainView.holder) { // a whole frame: the screen is drawn holding it (TT365View.isReady2)
				int x = b.x, y = b.y, w = b.width, h = b.height, opaque = 0, shown = 0;
				if (w <= 0 || h <= 0)
					return false;
				android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
				android.graphics.Canvas c = new android.graphics.Canvas(icon);
				c.drawBitmap(TT365.newMessageIcon.drawable.getBitmap(), null, new android.graphics.Rect(0, 0, w, h),
						new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
				android.graphics.Paint p = new android.graphics.Paint(ChatLayout.getPaintBelow1()); // as TT365.Widget.draw writes the number
				p.setColor(0xFFFFFFFF);
				String n = String.valueOf(TT365.getOpenItemCount());
				c.drawText(n, (w - p.measureText(n)) / 2, h / 2 - (p.ascent() + p.descent()) / 2, p);
				for (int i = 0; i < w; i++)
					for (int j = 0; j < h; j++)
						if (icon.getPixel(i, j) >>> 24 == 0xFF) {
							opaque++;
							shown += icon.getPixel(i, j) == DisplayShadow.screen().getPixel(x + i, y + j) ? 1 : 0;
						}
				at[0] = x + w / 2;
				at[1] = y + h / 2;
				return opaque > 20 && shown >= opaque * 9 / 10;
			}
		}));
		Start.tap(at[0], at[1]);
	}

	/** Taps the stool (seat) of table t in the lobby where it is drawn, dragging the lobby up when the table lies below its bottom. */
	public static void tapSeat(BoardView v, int t, int seat) throws Exception {
		Start.run(300);
		int row = t / v.columnCount, col = t % v.columnCount;
		if (v.cellHeight * (row + 1) + v.scrollOffset3 > v.boardRect.height) {
			android.graphics.Bitmap shown = DisplayShadow.screen().copy(android.graphics.Bitmap.Config.ARGB_8888, false);
			drag(600, 300);
			assertFalse("the lobby is drawn where it was dragged", shown.sameAs(DisplayShadow.screen()));
		}
		Start.tap(v.boardRect.left + v.cellWidth * col + v.boardOffsetX + v.altLeft[seat] + v.altWidth[seat] / 2,
				v.boardRect.top + v.scrollOffset3 + v.cellHeight * row + v.boardOffsetY + v.altTop[seat] + v.altHeight[seat] / 2);
	}

	/** In the room's lobby the user taps the free stool (seat) of table t, then 开始 once it shows there. */
	public static void sitAndStart(AppBase room, int t, int seat) throws Exception {
		BoardView v = room.session;
		tapSeat(v, t, seat);
		boolean sat = await(() -> v.actionButtonVisible && v.selectedIndex == t);
		DisplayShadow.save("target/" + room.getClass().getPackage().getName().replace("com.tt365.", "") + "-sit.png");
		assertTrue("the user sits and 开始 shows", sat);
		Start.tap(v.actionButton.left + v.actionButton.width / 2, v.actionButton.top + v.actionButton.height / 2);
	}

	/** Taps the table's 菜单 soft key (the left or right box, as drawn), then the item's row in the menu it opened. */
	public static void menu(ChatLayout table, java.util.function.Supplier<Object> menu, String item) throws Exception {
		CellView b = "菜单".equals(table.topBox.text) ? table.topBox : table.bottomBox;
		assertEquals("the 菜单 key is drawn", "菜单", b.text);
		Object shut = menu.get();
		boolean enabledBefore = shut instanceof com.tt365.widget.ScrollableList && ((com.tt365.widget.ScrollableList) shut).enabled;
		Start.tap(b.left + b.width / 2, b.top + b.height / 2);
		await(() -> { // the menu is open before its row is tapped
			Object o = menu.get();
			return o instanceof com.tt365.widget.ScrollableList ? ((com.tt365.widget.ScrollableList) o).dragging || ((com.tt365.widget.ScrollableList) o).enabled && !enabledBefore
					: o instanceof com.tt365.widget.ScrollList && ((com.tt365.widget.ScrollList) o).pendingTap;
		});
		Start.run(300);
		DisplayShadow.save("target/" + table.getClass().getPackage().getName().replace("com.tt365.", "") + "-menu.png");
		Object list = menu.get();
		if (list instanceof com.tt365.widget.ScrollableList) {
			LobbyTest.tapRow((com.tt365.widget.ScrollableList) list, item);
			return;
		}
		com.tt365.widget.ScrollList l = (com.tt365.widget.ScrollList) list;
		int row = java.util.Arrays.asList(l.items).indexOf(item), h = l.getItemHeight();
		assertTrue(item + " offered", l.pendingTap && row >= 0);
		Start.tap(l.bounds.left + l.bounds.width / 2, l.bounds.top + 2 + l.scrollY + h * row + h / 2);
		Start.run(300);
	}

	/** The table just opened is the selected tab, named by its number, with its area. */
	public static void tableOpened(int t) throws Exception {
		assertTrue("the table tab", await(() -> TT365View.getSelectedPanel().label.equals("桌" + (t + 1))));
		assertTrue("the table's area", await(() -> TT365View.getSelectedPanel().panel.getController().width > 0));
		Start.run(300);
		DisplayShadow.save("target/" + TT365View.getSelectedPanel().panel.getClass().getPackage().getName().replace("com.tt365.", "") + "-table.png");
	}

	@Test
	public void theSquareLoadsLevelByLevelAndARoomOpensItsGameServer() throws Exception {
		String me = register("sq");
		login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		tap(plaza);
		assertTrue(await(() -> plaza.children != null));
		TreeNode game = plaza.children[0];
		assertEquals("cchess", game.shortName);
		tap(game);
		assertTrue(await(() -> game.children != null));
		TreeNode zone = game.children[0];
		tap(zone);
		assertTrue(await(() -> zone.children != null));
		// the counts refresh: a raw client enters room 1; the poller's round (woken from its 2-minute sleep) reads the new counts
		TreeNode room1 = zone.children[0];
		int roomBefore = room1.count, gameBefore = game.count;
		other = open("/game/cchess/1");
		DataOutputStream out = new DataOutputStream(other.getOutputStream());
		out.write(2); // login frame: type | u16 len | u16 seq | payload
		out.writeShort(6 + shuf(me).length + shuf(PW).length);
		out.writeShort(1);
		for (String s : new String[] { me, PW }) {
			out.writeShort(shuf(s).length);
			out.write(shuf(s));
		}
		out.write(new byte[] { 0, 0 });
		assertTrue(await(() -> serverField("rooms", "/game/cchess/1", null) != null && ((Map<?, ?>) serverField("rooms", "/game/cchess/1", "users")).size() == roomBefore + 1));
		NetworkThread poller = TT365.networkThread;
		poller.interrupt();
		assertTrue(await(() -> room1.count == roomBefore + 1 && game.count == gameBefore + 1));
		poller.stopThread();
		TreeNode room = zone.children[1];
		assertEquals("cchess", room.extra);
		tap(room);
		assertTrue(await(() -> room.host != null));
		ChatTest.handled(); // the touch worker sets the port and path and opens the room after the host
		assertEquals("www.server.example", room.host);
		assertEquals(PORT, room.port);
		assertEquals("/game/cchess/2", room.path);
		AppBase g = TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		assertNotNull(g);
		g.onGameEnd();
	}

	/** The signature line of the plaza (below the status), tapped and typed into, reaches a friend (22 → '9') and comes back with a new login; its box, closed by the back key, stays closed. */
	@Test
	public void statusAndSignatureReachAFriendAndTheSignatureIsKept() throws Exception {
		String me = register("st");
		ContactsTest contacts = new ContactsTest();
		String him = contacts.befriend(me); // logs me in; the friend is a raw client of the chat connection
		ChatTest.Peer friend = contacts.peer;
		try {
			ChatManager.setStatus(3, "马上回来");
			assertTrue(await(() -> Byte.valueOf((byte) 3).equals(serverField("accounts", me, "state"))));
			assertEquals("马上回来", serverField("accounts", me, "statusText"));
			int[] n = new int[1];
			byte[] f;
			do // the friend's reader takes 58: p-str who | state | p-str text
				f = friend.expect(58);
			while (!me.equals(ByteCodec.decodeUtf8Prefixed(f, 0, n)) || f[n[0]] != 3);
			assertEquals("马上回来", ByteCodec.decodeUtf8Prefixed(f, n[0] + 1, n));
			ChatManager.setSignature("吃饭去了"); // the status text alone (21) → 56
			assertTrue(await(() -> "吃饭去了".equals(serverField("accounts", me, "statusText"))));
			f = friend.expect(56);
			assertEquals(me, ByteCodec.decodeUtf8Prefixed(f, 0, n)); // p-str who | p-str text
			assertEquals("吃饭去了", ByteCodec.decodeUtf8Prefixed(f, n[0], n));

			BackgroundScreen plaza = TT365View.plazaScreen;
			Start.run(300);
			Start.tap(plaza.hitAreaD.left + plaza.hitAreaD.width / 2, plaza.hitAreaD.top + plaza.hitAreaD.height / 2); // 编辑个性化签名
			assertTrue(await(() -> TT365.inputState > 0));
			synchronized (TT365.mainView) { // as on a busy device, the view's thread (woken by the typing to show the open box again) goes on after the back key
				TT365.inputField.setText("今天下棋");
				TT365.instance.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK)); // the back key commits it
			}
			for (long end = System.currentTimeMillis() + 10000; TT365.mainView.frameCounter < TT365.mainView.minFrames && System.currentTimeMillis() < end;)
				Thread.sleep(10); // and takes its round before the UI thread handles the box's closing
			Thread.sleep(100); // the round's message is queued
			assertTrue("the box closes and stays closed", await(() -> !TT365.inputField.isShown())); // else the Square's rows take no drag
			assertTrue(await(() -> "今天下棋".equals(serverField("accounts", me, "signature"))));
			f = friend.expect('9'); // extraInfo: p-str who | p-str signature
			assertEquals(me, ByteCodec.decodeUtf8Prefixed(f, 0, n));
			assertEquals("今天下棋", ByteCodec.decodeUtf8Prefixed(f, n[0], n));

			// the other way: the friend's status and signature show on my row for him
			friend.send(55, new byte[] { 1 }, ChatTest.pstr("开会"));
			assertTrue(await(() -> TT365.findItemInRoot(him).history.state == 1 && "开会".equals(TT365.findItemInRoot(him).statusText)));
			friend.send(22, ChatTest.pstr("周末有空"));
			assertTrue(await(() -> "周末有空".equals(TT365.findItemInRoot(him).signature)));

			login(me); // a new login shows the signature kept
			assertTrue(await(() -> "今天下棋".equals(TT365.currentItem.signature)));
			DisplayShadow.save("target/signature-kept.png");
		} finally {
			friend.close();
		}
	}

	@Test
	public void nearbyListsAUserNearTheLocation() throws Exception {
		String me = register("nb"), near = register("nr");
		other = onlineAt(near, Double.parseDouble(System.getProperty("tt365.lat", "31.2304")) + 0.001,
				Double.parseDouble(System.getProperty("tt365.lng", "121.4737")) + 0.001);
		login(me);
		assertTrue(await(() -> ChatManager.relayThread != null && ChatManager.relayThread.loggedIn));
		TT365.friendStore = null;
		TT365View.plazaScreen.showNearbyPanel(true, true);
		assertTrue(await(() -> SearchPage.findUser(near) != null));
		PhotoInfo u = SearchPage.findUser(near);
		assertTrue("within 1 km: " + u.rank, u.rank >= 0 && u.rank < 1000);
	}

	@Test
	public void aUserSearchByNameFindsARegisteredUser() throws Exception {
		String me = register("us"), wanted = register("uw");
		login(me);
		BackgroundScreen plaza = TT365View.plazaScreen;
		TT365.searchPage = null;
		Start.run(300);
		CanvasButton find = plaza.navButtons[0];
		Start.tap(find.x + find.borderWidth / 2, find.y + find.height / 2);
		assertTrue(await(() -> TT365.searchPage != null && TT365.searchPage.filterPage != null));
		com.tt365.util.HitBox name = TT365.searchPage.filterPage.cells[11]; // 用户名
		drag(600, 300); // the 用户名 row is below the panel's foot
		Start.tap(name.left + name.width / 2, name.top + name.height / 2);
		assertTrue(await(() -> TT365.inputState > 0)); // the box opens once the touch worker took the tap
		Start.type(wanted);
		DisplayShadow.save("target/search-name.png");
		NearbyTest.tap(TT365.searchPage.filterPage.okButton);
		assertTrue(await(() -> TT365.searchPage.results.size() > 0));
		assertEquals(wanted, ((PhotoEntry) TT365.searchPage.results.get(0)).name);
	}
}
