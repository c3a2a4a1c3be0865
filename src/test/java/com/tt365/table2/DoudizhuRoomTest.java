package com.tt365.table2;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tt365.CellView;
import com.tt365.DisplayShadow;
import com.tt365.PlazaTest;
import com.tt365.Start;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.net.ChatManager;
import com.tt365.util.ByteCodec;

/**
 * A Dou Dizhu room from the Square: the user sits at table 1 between two other players (raw clients
 * of the stand-in), all start, the cards are dealt, the bids go round (5, 10, 不叫) and make the user
 * the landlord, plays and passes go both ways, a card that does not beat the table is refused, and
 * the user's last card ends the hand with its scores.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class DoudizhuRoomTest {
	final List<Socket> sockets = new ArrayList<Socket>();

	/** A second player: a raw client of the room. */
	final class Rival {
		DataOutputStream out;
		DataInputStream in;
		int seq, id;

		Rival(String path, String name) throws Exception {
			Socket s = PlazaTest.open(path);
			sockets.add(s);
			s.setSoTimeout(10000);
			out = new DataOutputStream(s.getOutputStream());
			in = new DataInputStream(s.getInputStream());
			byte[] n = PlazaTest.shuf(name), pw = PlazaTest.shuf(PlazaTest.PW);
			java.io.ByteArrayOutputStream login = new java.io.ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(login);
			d.writeShort(n.length); d.write(n); d.writeShort(pw.length); d.write(pw);
			send(2, login.toByteArray());
			id = ByteCodec.decodeShort(expect(3), 2);
			expect(16);
		}

		void send(int type, byte... p) throws Exception {
			out.write(type);
			out.writeShort(p.length);
			out.writeShort(++seq);
			out.write(p);
			out.flush();
		}

		/** The next frame of this type from this seat (byte 2). */
		byte[] expect(int type, int seat) throws Exception {
			for (byte[] b;;)
				if ((b = expect(type))[2] == seat)
					return b;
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

	TableManager s;

	@After
	public void close() throws Exception {
		ChatManager.shutdownThreads();
		ConnectionThread c = s == null ? null : s.connection;
		if (c != null) { // the room's connection ends with the test
			c.stopped = true;
			c.closeStreams();
			synchronized (c) {
				c.notify();
			}
		}
		for (Socket s : sockets)
			s.close();
	}

	static Object field(DoudizhuTable g, String name) throws Exception {
		java.lang.reflect.Field f = DoudizhuTable.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(g);
	}

	/** A finger down and up on the table. */
	static void touch(DoudizhuTable g, int x, int y) {
		g.setSize(x, y);
		g.setScroll(x, y);
	}

	static void press(DoudizhuTable g, CellView b) {
		touch(g, b.left + b.width / 2, b.top + b.height / 2);
	}

	/** The score board covers the table: its lower part is not the table's backdrop. */
	static boolean boardShown(DoudizhuTable g) {
		com.tt365.util.Frame b = g.dialogView.bounds;
		return DisplayShadow.screen.getPixel(b.left + 10, b.top + b.height * 7 / 8) != DisplayShadow.screen.getPixel(400, 700);
	}

	/** Taps the card at this place of the user's hand (two rows, the second lower by bottomGap). */
	static void tapCard(DoudizhuTable g, int i) {
		if (i < g.drawnCount)
			touch(g, g.cardsLeft + i * g.cardGap + 1, g.areaTop + g.cardHeightHalf + 1);
		else
			touch(g, g.cardsLeft + (i - g.drawnCount) * g.cardGap + 1, g.areaTop + g.bottomGap + g.cardHeightHalf + 2);
	}

	/** Plays the user's card of this code: it is picked and 出牌 pressed. */
	static void play(DoudizhuTable g, Card c) throws Exception {
		Card[] hand = g.bidTable.getHand(1);
		for (int i = 0; i < hand.length; i++)
			if (hand[i] != null && hand[i].code == c.code)
				tapCard(g, i);
		assertEquals(1, g.cardFlags[index(hand, c)]);
		press(g, (CellView) field(g, "passButton"));
	}

	static int index(Card[] hand, Card c) {
		for (int i = 0; i < hand.length; i++)
			if (hand[i] != null && hand[i].code == c.code)
				return i;
		return -1;
	}

	/** The user's cards, lowest first. */
	static List<Card> mine(DoudizhuTable g) {
		List<Card> l = new ArrayList<Card>();
		for (Card c : g.bidTable.getHand(1))
			if (c != null)
				l.add(0, c);
		return l;
	}

	static List<Card> cards(byte[] deal, int seat) {
		List<Card> l = new ArrayList<Card>();
		for (int i = 0; i < 17; i++)
			l.add(new Card(deal[3 + seat * 17 + i]));
		l.sort((a, b) -> a.rank - b.rank);
		return l;
	}

	/** 设置 of the lobby's 菜单, then a press on its header (请设置：): the idle-time box, given a value and 确定. */
	public static void setIdleTime(com.tt365.BoardView lobby, String minutes) throws Exception {
		Start.tap(lobby.topBox.left + lobby.topBox.width / 2, lobby.topBox.top + lobby.topBox.height / 2); // 菜单
		PlazaTest.await(() -> lobby.mainMenu.dragging); // opened by the touch worker
		com.tt365.widget.ScrollableList m = lobby.mainMenu;
		int row = java.util.Arrays.asList(m.labels).indexOf("设置");
		assertTrue(m.dragging && row >= 0);
		Start.tap(m.bounds.left + m.bounds.width / 2, m.bounds.top + 2 + row * m.getRowHeight() + m.getRowHeight() / 2);
		assertTrue(PlazaTest.await(() -> lobby.activePopup != null));
		com.tt365.SettingsMenu set = lobby.activePopup;
		DisplayShadow.save("target/idle-settings.png");
		Start.tap(set.bounds.left + 20, set.bounds.top + set.headerHeight / 2);
		PlazaTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "请设置".equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		android.app.AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请设置", String.valueOf(org.robolectric.Shadows.shadowOf(box).getTitle()));
		((android.widget.EditText) box.findViewById(com.tt365.R.id.set_time_et)).setText(minutes);
		box.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(300);
		Start.tap(set.bottomBox.left + set.bottomBox.width / 2, set.bottomBox.top + set.bottomBox.height / 2); // 返回
		Start.run(300);
	}

	@Test
	public void anIdleUserIsDisconnectedAfterTheTimeSetInItsBox() throws Exception {
		String me = PlazaTest.register("di");
		PlazaTest.login(me);
		int limit = TT365.activeTimeLimit;
		try {
			TreeNode plaza = TT365.rootNode.children[1];
			PlazaTest.tap(plaza);
			assertTrue(PlazaTest.await(() -> plaza.children != null));
			TreeNode game = plaza.children[8];
			PlazaTest.tap(game);
			assertTrue(PlazaTest.await(() -> game.children != null));
			TreeNode zone = game.children[0];
			PlazaTest.tap(zone);
			assertTrue(PlazaTest.await(() -> zone.children != null));
			TreeNode room = zone.children[0];
			PlazaTest.tap(room);
			assertTrue(PlazaTest.await(() -> room.host != null));
			String key = plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex;
			s = (TableManager) TT365.getImageFromCache(key);
			assertTrue("the lobby opens", PlazaTest.await(() -> s.session != null && s.currentTurn > 0));
			s.onEvent((short) 3, (byte) 1); // sits at table 3
			assertTrue(PlazaTest.await(() -> com.tt365.AccountTest.listed(room.path, me)));

			setIdleTime(s.session, "5");
			assertEquals("无效时间！最小为6（分钟）。", com.tt365.AccountTest.lastMessage());
			assertEquals("refused", limit, TT365.activeTimeLimit);
			setIdleTime(s.session, "6");
			assertEquals(6 * 60000, TT365.activeTimeLimit);
			DisplayShadow.save("target/idle-set.png");

			Start.run(7000);
			assertTrue("still connected while active", com.tt365.AccountTest.listed(room.path, me));
			s.startTime -= 6 * 60000; // six minutes pass with nothing done in the room
			assertTrue("disconnected", PlazaTest.await(() -> !com.tt365.AccountTest.listed(room.path, me)));
			assertTrue(PlazaTest.await(() -> "您不活动的时间已达到6分钟，自动断开连接，以免浪费流量。".equals(com.tt365.AccountTest.lastMessage())));
			assertTrue(s.over);
			assertEquals("kept, over, for its relogin question", s, TT365.getImageFromCache(key));
			DisplayShadow.save("target/idle-disconnected.png");
		} finally {
			TT365.activeTimeLimit = limit;
			TT365.instance.saveSettings();
		}
	}

	TreeNode room;

	/** Logs in and enters the first Dou Dizhu room by tapping the Square's rows; its lobby. */
	TableManager enter(String me) throws Exception {
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[8];
		assertEquals("doudz3", game.shortName);
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		s = (TableManager) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		assertTrue("the lobby opens", PlazaTest.await(() -> s.session != null && s.currentTurn > 0));
		return s;
	}

	/** He sits at table 5 and invites me (63); I tap 确定: I sit there (34 to him), 开始 shows, he gets 48. */
	@Test
	public void anAcceptedInvitationSeatsMeAtHisTable() throws Exception {
		enter(PlazaTest.register("di"));
		Rival b = new Rival(room.path, PlazaTest.register("dib"));
		b.send(33, (byte) 0, (byte) 5, (byte) 1);
		com.tt365.BoardView lobby = s.session;
		assertTrue(PlazaTest.await(() -> TT365View.getSelectedListener() == lobby && lobby.cells[5].targets[1] == b.id));
		Start.run(500);
		android.graphics.Bitmap before = DisplayShadow.screen.copy(android.graphics.Bitmap.Config.ARGB_8888, false);
		b.send(62, (byte) (b.id >> 8), (byte) b.id, (byte) (s.userId >> 8), (byte) s.userId, (byte) 0, (byte) 5);
		com.tt365.LobbyTest.yesSeatsMe(lobby, s.userId, before, b::expect, "target/doudz3-invited.png");
	}

	@Test
	public void aUserWatchesAPlayingTableWithItsDealBidsAndPlays() throws Exception {
		enter(PlazaTest.register("dw"));
		Rival[] r = new Rival[3];
		int t = 4;
		for (int i = 0; i < 3; i++) {
			r[i] = new Rival(room.path, PlazaTest.register("d" + i));
			r[i].send(33, (byte) 0, (byte) t, (byte) i);
		}
		for (int i = 0; i < 3; i++)
			r[i].send(35, (byte) 0, (byte) t, (byte) i);
		r[0].expect(40);
		for (int i = 0; i < 3; i++)
			r[i].send(25, (byte) 0, (byte) t, (byte) (r[i].id >> 8), (byte) r[i].id, (byte) i);
		r[0].expect(26);
		r[0].send(70, (byte) 0, (byte) t, (byte) (r[0].id >> 8), (byte) r[0].id, (byte) 0);
		byte[] deal = r[0].expect(71);
		r[0].send(72, (byte) 0, (byte) t, (byte) 0, (byte) 5);
		r[1].send(72, (byte) 0, (byte) t, (byte) 1, (byte) 10);
		r[2].send(72, (byte) 0, (byte) t, (byte) 2, (byte) 0);
		r[0].expect(73, 2);
		// Seat 1, the landlord, leads its lowest card.
		List<Card> hand = cards(deal, 1), next = cards(deal, 2);
		Card low = hand.get(0);
		r[1].send(74, (byte) 0, (byte) t, (byte) 1, low.code);
		r[2].expect(75);
		// The user taps a player's avatar at the playing table and 观牌 in its menu.
		com.tt365.BoardView lobby = s.session;
		assertTrue(PlazaTest.await(() -> com.tt365.TT365View.getSelectedListener() == lobby && lobby.cells[t].targets[2] == r[2].id && lobby.cells[t].counts[2] == 2));
		PlazaTest.tapSeat(lobby, t, 0);
		PlazaTest.await(() -> lobby.tooltipVisible && lobby.tooltip.x > 0); // the avatar's menu: built by the touch worker, placed by the next draw
		com.tt365.LobbyTest.tapItem(lobby, s.watchLabel);
		assertTrue("the table opens to watch", PlazaTest.await(() -> s.findTable((short) t) != null));
		DoudizhuTable g = s.findTable((short) t);
		assertTrue("dealt, bid and led", PlazaTest.await(() -> g.bidSeat == 1 && g.bidTable.countCards(1) == 19 && g.currentTurn == 2));
		assertArrayEquals(new String[] { "5注", "10注", "不叫" }, g.bidLabels);
		Card high = next.get(16);
		assertTrue(high.rank > low.rank);
		r[2].send(74, (byte) 0, (byte) t, (byte) 2, high.code);
		assertTrue("and the next play", PlazaTest.await(() -> g.bidTable.countCards(2) == 16 && g.currentTurn == 0));
		Start.run(500);
		DisplayShadow.save("target/doudz3-watch.png");
		s.onGameEnd(); // the room is left before the players go, so no end of their game reaches a later test
		Start.run(300);
	}

	@Test
	public void aHandIsBidPlayedAndScored() throws Exception {
		String me = PlazaTest.register("dz"), n0 = PlazaTest.register("da"), n2 = PlazaTest.register("db");
		enter(me);
		// Seat 0 bids first; the user sits at seat 1 between the two rivals.
		Rival a = new Rival(room.path, n0), b = new Rival(room.path, n2);
		int t = 3;
		a.send(33, (byte) 0, (byte) t, (byte) 0);
		PlazaTest.sitAndStart(s, t, 1);
		b.send(33, (byte) 0, (byte) t, (byte) 2);
		a.expect(34); a.expect(34); a.expect(34);
		a.send(35, (byte) 0, (byte) t, (byte) 0);
		b.send(35, (byte) 0, (byte) t, (byte) 2);
		byte[] open = a.expect(40);
		assertEquals(s.currentTurn, ByteCodec.decodeShort(open, 4));
		b.expect(40);
		assertTrue("the table opens", PlazaTest.await(() -> s.findTable((short) t) != null));
		DoudizhuTable g = s.findTable((short) t);
		PlazaTest.tableOpened(t);
		assertEquals(1, g.activeSeat);
		assertFalse(g.autoPlay);
		PlazaTest.menu(g, () -> g.menuPanel, "取消"); // the table's menu by taps; 取消 closes it
		PlazaTest.await(() -> !g.menuPanel.dragging); // once the touch worker took the tap
		assertFalse(g.menuPanel.dragging);
		a.send(25, (byte) 0, (byte) t, (byte) (a.id >> 8), (byte) a.id, (byte) 0);
		b.send(25, (byte) 0, (byte) t, (byte) (b.id >> 8), (byte) b.id, (byte) 2);
		assertEquals("seat 0 bids first", a.id, ByteCodec.decodeShort(a.expect(26), 2));
		a.send(70, (byte) 0, (byte) t, (byte) (a.id >> 8), (byte) a.id, (byte) 0);
		byte[] deal = a.expect(71);
		assertEquals(57, deal.length);
		assertTrue("the cards are dealt", PlazaTest.await(() -> g.phase == 2 && g.drawnCount > 0));
		assertEquals(17, g.bidTable.countCards(1));
		for (int i = 0; i < 17; i++)
			assertEquals("the user holds seat 1's cards", deal[3 + 17 + i], g.bidTable.getHand(1)[i].code);

		// Bids: seat 0 says 5, the user's 5 is closed to him and he says 10, seat 2 says 不叫.
		a.send(72, (byte) 0, (byte) t, (byte) 0, (byte) 5);
		assertTrue("the user's turn to bid", PlazaTest.await(() -> g.animStep == 2 && g.currentTurn == 1));
		assertFalse(g.seatPanels[1].enabled);
		assertTrue(g.seatPanels[2].enabled && g.seatPanels[3].enabled);
		press(g, g.seatPanels[1]);
		press(g, g.seatPanels[2]);
		byte[] bid = b.expect(73);
		assertEquals(0, bid[2]);
		bid = b.expect(73);
		assertArrayEquals("the user's 5 is refused, his 10 goes out", new byte[] { 0, (byte) t, 1, 10 }, bid);
		assertTrue(PlazaTest.await(() -> g.currentTurn == 2));
		b.send(72, (byte) 0, (byte) t, (byte) 2, (byte) 0);
		assertTrue("the user is the landlord", PlazaTest.await(() -> g.phase == 3 && g.bidSeat == 1));
		assertArrayEquals(new String[] { "5注", "10注", "不叫" }, g.bidLabels);
		assertEquals(20, g.bidTable.countCards(1));
		assertTrue(PlazaTest.await(() -> g.animStep == 3 && g.drawnCount + g.backCount == 20));
		// The bottom cards come up picked; they are put back.
		for (int i = 0; i < 20; i++)
			if (g.cardFlags[i] == 1)
				tapCard(g, i);
		for (int i = 0; i < 20; i++)
			assertEquals(0, g.cardFlags[i]);

		List<Card> mine = mine(g), bs = cards(deal, 2);
		Card low = mine.remove(0);
		play(g, low);
		assertArrayEquals("the lead reaches the others", new byte[] { 0, (byte) t, 1, low.code }, b.expect(75));
		assertEquals(19, g.bidTable.countCards(1));
		// Seat 2 answers with its highest card, seat 0 passes; the user's lowest does not beat it.
		Card x = null;
		for (Card c : bs)
			if (c.rank > low.rank)
				x = c;
		bs.remove(x);
		b.send(74, (byte) 0, (byte) t, (byte) 2, x.code);
		final Card fx = x;
		assertTrue("the rival's card arrives", PlazaTest.await(() -> g.groupC != null && g.groupC[0].code == fx.code && g.currentTurn == 0));
		a.send(76, (byte) 0, (byte) t, (byte) 0);
		assertTrue(PlazaTest.await(() -> g.currentTurn == 1 && g.animStep == 3));
		ShadowAlertDialog.reset();
		Card under = mine.get(0);
		assertTrue(under.rank <= x.rank);
		play(g, under);
		Start.run(300);
		assertEquals("a card that does not beat the table is refused", 19, g.bidTable.countCards(1));
		assertEquals("出牌违规！", String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tapCard(g, index(g.bidTable.getHand(1), under));
		press(g, (CellView) field(g, "bidButton")); // 不出
		assertArrayEquals("the user passes", new byte[] { 0, (byte) t, 1 }, a.expect(77, 1));
		assertTrue("seat 2 leads the next round", PlazaTest.await(() -> g.currentTurn == 2 && g.groupC == null && g.groupA == null));

		Card y = bs.remove(0);
		b.send(74, (byte) 0, (byte) t, (byte) 2, y.code);
		assertTrue(PlazaTest.await(() -> g.currentTurn == 0));
		a.send(76, (byte) 0, (byte) t, (byte) 0);
		assertTrue(PlazaTest.await(() -> g.currentTurn == 1 && g.animStep == 3));
		Card over = null;
		for (Card c : mine)
			if (over == null && c.rank > y.rank)
				over = c;
		mine.remove(over);
		play(g, over);
		assertArrayEquals(new byte[] { 0, (byte) t, 1, over.code }, b.expect(75));

		// The user leads his cards one by one, the others pass; his last card ends the hand.
		for (Card c : new ArrayList<Card>(mine)) {
			b.send(76, (byte) 0, (byte) t, (byte) 2);
			assertTrue(PlazaTest.await(() -> g.currentTurn == 0));
			a.send(76, (byte) 0, (byte) t, (byte) 0);
			assertTrue(PlazaTest.await(() -> g.currentTurn == 1 && g.animStep == 3));
			play(g, c);
			mine.remove(c);
			if (!mine.isEmpty())
				assertEquals(c.code, b.expect(75)[3]);
		}
		byte[] end = b.expect(79);
		assertEquals("seat 0 pays the bid", -10, ByteCodec.decodeInt(end, 2));
		assertEquals("the landlord wins twice the bid", 20, ByteCodec.decodeInt(end, 6));
		assertEquals(-10, ByteCodec.decodeInt(end, 10));
		assertEquals(1, end[14]);
		assertEquals(4, g.phase);
		assertArrayEquals(new short[] { -10, 20, -10 }, g.dealtCards[g.moveCount]);
		// The hand's end shows the score board by itself; the user closes it (关闭).
		assertTrue("the hand's end shows the scores", PlazaTest.await(() -> g.hasMenuOpen && boardShown(g)));
		assertTrue("关闭 drawn", PlazaTest.await(() -> g.confirmButton.height > 0)); // the board lays out its 关闭 only as it draws it, after the board
		press(g, g.confirmButton);
		assertTrue("关闭 closes the score board", PlazaTest.await(() -> !g.hasMenuOpen && !boardShown(g)));
		// 得分 of the table's menu: the score board is drawn at once (the redraw asked of the table's own tab).
		Start.run(500);
		int[] was = new int[480 * 800];
		DisplayShadow.screen.getPixels(was, 0, 480, 0, 0, 480, 800);
		g.onItemClick(0, "得分", g.menuPanel); // picked in the handler, so that no open menu differs from the screen before (the menu opens by taps above)
		int[] changed = new int[1];
		PlazaTest.await(() -> { // the redraw, as soon as the screen shows it
			com.tt365.util.Frame board = g.dialogView.bounds;
			changed[0] = 0;
			for (int i = board.left; i < board.left + board.width; i++)
				for (int j = board.top; j < board.top + board.height; j++)
					if (DisplayShadow.screen.getPixel(i, j) != was[j * 480 + i])
						changed[0]++;
			return changed[0] > board.width * board.height / 4;
		});
		DisplayShadow.save("target/doudizhu-scores.png");
		com.tt365.util.Frame board = g.dialogView.bounds;
		assertTrue("the score board is drawn: " + changed[0], changed[0] > board.width * board.height / 4);
		s.onGameEnd();
		Start.run(300);
	}

	/** A hand with B and D ends at 桌5 with its 开始; B sits at another table (the tab closes), C sits in his seat and all start: the new hand is dealt and bid on the one 桌5 tab, which names C, with no 开始 drawn. */
	@Test
	public void aNewHandAtAnOpenTableIsPlayedOnItsOneTab() throws Exception {
		String me = PlazaTest.register("dn"), nb = PlazaTest.register("dnb"), nc = PlazaTest.register("dnc"), nd = PlazaTest.register("dnd");
		enter(me);
		Rival b = new Rival(room.path, nb), d = new Rival(room.path, nd);
		int t = 4;
		b.send(33, (byte) 0, (byte) t, (byte) 0);
		PlazaTest.sitAndStart(s, t, 1);
		d.send(33, (byte) 0, (byte) t, (byte) 2);
		b.send(35, (byte) 0, (byte) t, (byte) 0);
		d.send(35, (byte) 0, (byte) t, (byte) 2);
		b.expect(40);
		assertTrue("the table opens", PlazaTest.await(() -> s.findTable((short) t) != null));
		DoudizhuTable g = s.findTable((short) t);
		PlazaTest.tableOpened(t);
		b.send(25, (byte) 0, (byte) t, (byte) (b.id >> 8), (byte) b.id, (byte) 0);
		d.send(25, (byte) 0, (byte) t, (byte) (d.id >> 8), (byte) d.id, (byte) 2);
		b.expect(26);
		b.send(70, (byte) 0, (byte) t, (byte) (b.id >> 8), (byte) b.id, (byte) 0);
		byte[] deal = b.expect(71);
		assertTrue("the cards are dealt", PlazaTest.await(() -> g.phase == 2 && g.drawnCount > 0));
		// B's cards end the hand (78, read as 79 with the scores); its board is closed (关闭) and the table's 开始 shows.
		java.io.ByteArrayOutputStream end = new java.io.ByteArrayOutputStream();
		end.write(new byte[] { 0, (byte) t, 0, 0, 0, 20, -1, -1, -1, -10, -1, -1, -1, -10, 0 });
		end.write(deal, 3, 17);
		b.send(78, end.toByteArray());
		assertTrue("the hand's end shows the scores", PlazaTest.await(() -> g.phase == 4 && g.hasMenuOpen && boardShown(g)));
		press(g, g.confirmButton);
		CellView start = (CellView) field(g, "actionButton");
		assertTrue("开始 shows", PlazaTest.await(() -> !g.hasMenuOpen && start.visible));
		Start.run(500);
		DisplayShadow.save("target/doudz3-over.png");
		// B leaves the table for another (24 closes its tab: the lobby shows); the user leaves the stool and sits and starts again; C sits in B's seat, and all start.
		b.send(33, (byte) 0, (byte) 6, (byte) 0);
		com.tt365.BoardView lobby = s.session;
		assertTrue("B has left", PlazaTest.await(() -> lobby.cells[t].targets[0] == -1));
		assertTrue("the table's tab closes", PlazaTest.await(() -> s.findTable((short) t) == null && TT365View.getSelectedListener() == lobby));
		Rival c = new Rival(room.path, nc);
		c.send(33, (byte) 0, (byte) t, (byte) 0);
		PlazaTest.tapSeat(lobby, t, 1);
		PlazaTest.await(() -> lobby.tooltipVisible && lobby.tooltip.x > 0);
		com.tt365.LobbyTest.tapItem(lobby, com.tt365.BoardView.S_RESET);
		assertTrue("the user has left the stool", PlazaTest.await(() -> lobby.cells[t].targets[1] == -1));
		PlazaTest.sitAndStart(s, t, 1);
		c.send(35, (byte) 0, (byte) t, (byte) 0);
		d.send(35, (byte) 0, (byte) t, (byte) 2);
		c.expect(40);
		c.send(25, (byte) 0, (byte) t, (byte) (c.id >> 8), (byte) c.id, (byte) 0);
		d.send(25, (byte) 0, (byte) t, (byte) (d.id >> 8), (byte) d.id, (byte) 2);
		assertEquals("C bids first", c.id, ByteCodec.decodeShort(c.expect(26), 2));
		c.send(70, (byte) 0, (byte) t, (byte) (c.id >> 8), (byte) c.id, (byte) 0);
		byte[] deal2 = c.expect(71);
		c.send(72, (byte) 0, (byte) t, (byte) 0, (byte) 5);
		assertEquals("one 桌5 tab", 1, com.tt365.chess3.XiangqiRoomTest.tabs("桌" + (t + 1)));
		DoudizhuTable h = s.findTable((short) t);
		assertTrue("the new hand is dealt and bid on it", PlazaTest.await(() -> h.phase == 2 && h.animStep == 2 && h.currentTurn == 1));
		assertEquals("it names C", nc, h.players[0].title);
		assertSame("it is shown", h, TT365View.getSelectedListener());
		for (int i = 0; i < 17; i++)
			assertEquals("the user holds seat 1's new cards", deal2[3 + 17 + i], h.bidTable.getHand(1)[i].code);
		press(h, h.seatPanels[2]); // 10注
		assertArrayEquals("the user's bid reaches C", new byte[] { 0, (byte) t, 1, 10 }, c.expect(73, 1));
		Start.run(500);
		DisplayShadow.save("target/doudz3-new.png");
		assertFalse("no 开始 during it", ((CellView) field(h, "actionButton")).visible);
		s.onGameEnd();
		Start.run(300);
	}

	/** The room dropped for good (idle time): 是 to 与房间的连接已断开，是否重新进入？ enters it again, with one lobby tab. */
	@Test
	public void yesToADroppedRoomsQuestionEntersItAgain() throws Exception {
		TableManager dropped = enter(PlazaTest.register("dy"));
		int limit = TT365.activeTimeLimit;
		try {
			setIdleTime(dropped.session, "6");
			dropped.startTime -= 6 * 60000; // six minutes pass with nothing done in the room
			assertTrue("asked", PlazaTest.await(() -> com.tt365.chess3.XiangqiRoomTest.asked("与房间的连接已断开") != null));
			com.tt365.chess3.XiangqiRoomTest.asked("与房间的连接已断开").getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue("entered again", PlazaTest.await(() -> TT365.getImageFromCache(dropped.serverAddress) != dropped
					&& (s = (TableManager) TT365.getImageFromCache(dropped.serverAddress)) != null && s.session != null && s.currentTurn > 0));
			assertEquals("one lobby tab", 1, com.tt365.chess3.XiangqiRoomTest.tabs("大厅"));
		} finally {
			TT365.activeTimeLimit = limit;
			TT365.instance.saveSettings();
		}
	}
}
