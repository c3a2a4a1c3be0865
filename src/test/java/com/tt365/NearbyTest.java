package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.tt365.album.FolderItem;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.ChatRow;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.chess3.XiangqiRoomTest;
import com.tt365.net.ChatListView;
import com.tt365.net.ChatManager;
import com.tt365.net.ContactListPanel;
import com.tt365.net.NearbyPanel;
import com.tt365.net.PhotoEntry;
import com.tt365.net.PhotoInfo;
import com.tt365.net.SearchFilterPanel;
import com.tt365.net.SearchPage;
import com.tt365.net.SearchResultPage;
import com.tt365.net.ServerConnection;
import com.tt365.storage.MsgIconFile;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.TextStyle;
import com.tt365.widget.ScrollableList;

/**
 * 附近 and 查找 (jobs 55-57) against the stand-in server: the nearby list and its filter, refresh and
 * more; a row's menu; the nearby messages and following lists; the user search by criteria. The
 * other users are raw relay clients near the location, each with a profile (frame 29).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class NearbyTest {
	static final double LAT = Double.parseDouble(System.getProperty("tt365.lat", "31.2304")),
			LNG = Double.parseDouble(System.getProperty("tt365.lng", "121.4737"));
	final List<Socket> others = new ArrayList<Socket>();

	@After
	public void logout() throws Exception {
		ChatManager.shutdownThreads();
		for (Socket s : others)
			s.close();
		SearchPage.searchSex = 0; // the criteria are statics: later classes search without them
		SearchPage.searchLowAge = SearchPage.searchHighAge = SearchPage.searchLowHigh = SearchPage.job = 0;
		SearchResultPage.sex = 0;
		SearchResultPage.lowHeight = SearchResultPage.job = 0;
		TT365.friendStore = null;
		TT365.searchPage = null;
	}

	/** A user online on the relay near the location, whose profile has this sex, age, height and industry. */
	String near(String prefix, int sex, int age, int height, int job) throws Exception {
		String name = PlazaTest.register(prefix);
		Socket s = PlazaTest.onlineAt(name, LAT + 0.001, LNG + 0.001);
		others.add(s);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		d.writeUTF(name);
		d.write(new byte[] { (byte) sex, 1, 0x07, (byte) 0xD0, 1, 1, 0, (byte) age, 1 }); // sex, marital, year, month, day, age, blood
		d.writeUTF("");
		d.writeShort(height);
		d.writeShort(60);
		d.writeUTF("");
		d.write(new byte[] { 6, (byte) job }); // education, industry
		for (int i = 0; i < 17; i++) { // keywords, company, 4 location codes and names, 4 home-town codes and names, 7 texts
			if (i == 2 || i == 6)
				d.write(new byte[8]);
			d.writeUTF("");
		}
		d.write(new byte[] { 1, 0, 0 });
		frame(s, 29, body.toByteArray());
		assertTrue(PlazaTest.await(() -> Integer.valueOf(height).equals(PlazaTest.serverField("accounts", name, "height"))));
		return name;
	}

	static void frame(Socket s, int type, byte[] payload) throws Exception {
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.write(type);
		out.writeShort(payload.length);
		out.writeShort(2);
		out.write(payload);
		out.flush();
	}

	static void tap(CellView b) throws Exception {
		Start.run(200);
		Start.tap(b.left + b.width / 2, b.top + b.height / 2);
		Start.run(200);
	}

	/** Taps a row of a menu as drawn. */
	static void pick(ScrollableList menu, String label) throws Exception {
		assertTrue(label, PlazaTest.await(() -> menu.dragging && java.util.Arrays.asList(menu.labels).contains(label))); // open (its rows made) once the tap that opens it is handled
		int i = java.util.Arrays.asList(menu.labels).indexOf(label);
		Start.tap(menu.bounds.left + menu.bounds.width / 2, menu.bounds.top + 2 + i * menu.getRowHeight() + menu.getRowHeight() / 2);
		Start.run(200);
	}

	/** Taps the avatar of a row as drawn. */
	static void tapAvatar(PhotoInfo u) throws Exception {
		Start.run(200);
		Start.tap(u.extras.left + 10, u.extras.top + 10);
	}

	/** Presses 确定 of the dialog the program shows last. */
	static void confirm() throws Exception {
		assertTrue(PlazaTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(200);
	}

	/** Picks a value of one filter row as its list does. */
	static void choose(SearchFilterPanel f, int row, int code) {
		f.selectedRow = row;
		f.onItemClick(code, "", f.mainDropdown);
	}

	static Set<String> names(List<?> results) {
		Set<String> s = new HashSet<String>();
		for (Object o : new ArrayList<Object>(results))
			s.add(o instanceof PhotoInfo ? ((PhotoInfo) o).name : ((PhotoEntry) o).name);
		return s;
	}

	static PhotoInfo find(List<?> list, String name) {
		for (Object o : new ArrayList<Object>(list))
			if (((PhotoInfo) o).name.equals(name))
				return (PhotoInfo) o;
		return null;
	}

	/** Whether a friend request (40) waits at the server for this user. */
	static boolean asked(String name) throws Exception {
		for (Object f : new ArrayList<Object>((List<?>) PlazaTest.serverField("accounts", name, "offline")))
			if (((byte[]) f)[0] == 40)
				return true;
		return false;
	}

	static void tapTab(SearchPage page, int tab) throws Exception {
		Start.tap(page.tabHitBoxes[tab].left + page.tabHitBoxes[tab].width / 2, page.tabHitBoxes[tab].top + page.tabHitBoxes[tab].height / 2);
		assertTrue(PlazaTest.await(() -> page.activeTab == tab)); // the touch worker switches it
	}

	/** Logs in and taps 附近 in the plaza: the nearby page with its filter (shown first) or its list. */
	static SearchPage openNearby(String me) throws Exception {
		PlazaTest.login(me);
		TT365.friendStore = null;
		CanvasButton b = TT365View.plazaScreen.navButtons[2];
		for (int i = 0; i < 2 && TT365.friendStore == null; i++) { // a first tap may only close a menu an earlier user left open
			Start.run(300);
			Start.tap(b.x + b.borderWidth / 2, b.y + b.height / 2);
			PlazaTest.await(() -> TT365.friendStore != null);
		}
		assertTrue(TT365.friendStore != null);
		ChatTest.handled(); // the filter is opened after friendStore is set (BackgroundScreen.showNearbyPanel)
		return TT365.friendStore;
	}

	/** A scroll by dy pixels, as the drag scroller hands it to a list. */
	static Layout drag(int dy) {
		Layout l = new Layout();
		l.height = dy;
		return l;
	}

	@Test
	public void theNearbyFilterNarrowsTheListAndRefreshAndMorePageOn() throws Exception {
		Set<String> women = new HashSet<String>();
		for (int i = 0; i < 31; i++)
			women.add(near("fw", 2, 25, 185, 12));
		String man = near("fm", 1, 25, 185, 12), older = near("fo", 2, 45, 185, 12), shorter = near("fs", 2, 25, 170, 12);
		SearchPage page = openNearby(PlazaTest.register("nf"));
		if (page.filterPanel == null)
			tap(page.nearbyPanel.filterButton);
		assertTrue(PlazaTest.await(() -> page.filterPanel != null));
		SearchFilterPanel f = page.filterPanel;
		choose(f, 0, 2); // 女
		choose(f, 2, 4); // older than 20
		choose(f, 3, 14); // younger than 30
		choose(f, 4, 22); // taller than 180 cm
		choose(f, 9, 12); // 其它
		tap(f.okButton);
		assertTrue(PlazaTest.await(() -> SearchPage.results.size() == 30));
		assertTrue(women.containsAll(names(SearchPage.results)));
		assertFalse(page.allLoaded);

		page.nearbyPanel.onItemAction(drag(-100000), 0);
		tap(page.nearbyPanel.moreButton);
		assertTrue(PlazaTest.await(() -> page.allLoaded));
		assertEquals(women, names(SearchPage.results));
		for (String other : new String[] { man, older, shorter })
			assertTrue(other, !names(SearchPage.results).contains(other));

		String newcomer = near("fn", 2, 22, 181, 12);
		page.nearbyPanel.onItemAction(drag(100000), 0);
		tap(page.nearbyPanel.refreshButton);
		assertTrue(PlazaTest.await(() -> names(SearchPage.results).contains(newcomer)));
	}

	@Test
	public void aNearbyRowsMenuFollowsRenamesShowsTheProfileAddsAFriendAndBlocks() throws Exception {
		String n = near("rn", 2, 33, 177, 3); // a woman
		PlazaTest.login(n); // the nearby user's own post and album folder, kept by the stand-in
		WeiboAlbumTest.myPost("附近见", null).close(); // the page closed: the album takes the next taps
		WeiboAlbumTest.myFolder("旅行", null, null);
		new WeiboAlbumTest().logOut();
		assertTrue(PlazaTest.await(() -> PlazaTest.serverField("online", n, null) == null && PlazaTest.serverField("relays", n, null) == null)); // the stand-in saw the logout's connections end (each sets the user offline, 6)
		others.add(PlazaTest.onlineAt(n, LAT + 0.001, LNG + 0.001)); // near again (its relay went with the logout)
		String me = PlazaTest.register("rm");
		SearchPage page = openNearby(me);
		if (page.filterPanel != null)
			tap(page.filterPanel.okButton);
		assertTrue(PlazaTest.await(() -> find(SearchPage.results, n) != null));
		PhotoInfo u = find(SearchPage.results, n);
		assertEquals("on the relay alone, online", 0, u.mode);
		Start.run(300);
		DisplayShadow.save("target/nearby-relay-online.png");

		tapAvatar(u);
		pick(NearbyPanel.userMenu, "关注");
		confirm();
		assertTrue(PlazaTest.await(() -> new File(TT365.followDir, u.photoId + ".txt").exists() && names(ContactListPanel.contactList).contains(n)));

		tapAvatar(u);
		pick(NearbyPanel.userMenu, "修改显示名");
		assertTrue(PlazaTest.await(() -> TT365.inputState > 0));
		AccountTest.retype("老王");
		Start.tap(10, 300); // the next touch commits the name
		assertTrue(PlazaTest.await(() -> "老王".equals(u.path)));
		TreeNode kept = new TreeNode(); // the name is kept under the user's own id (TT365.userNumber, from the login)
		kept.level = 1;
		kept.id = u.photoId;
		assertEquals("老王", com.tt365.storage.ShowNameStore.getShowName(kept));

		tapAvatar(u);
		pick(NearbyPanel.userMenu, "资料");
		assertTrue(PlazaTest.await(() -> page.profileEditor != null && page.profileEditor.profile != null && page.profileEditor.profile.rank == 177));
		assertEquals("女", page.profileEditor.genderOptions[page.profileEditor.editedProfile.hidden]);
		Start.run(300);
		DisplayShadow.save("target/nearby-profile.png");
		page.profileEditor.reset2();
		page.profileEditor = null;

		tapAvatar(u); // 微博, 相册 and 设置: the user's weibo and album as the stand-in holds them, and the alerts kept for the user
		pick(NearbyPanel.userMenu, "微博");
		assertTrue(PlazaTest.await(() -> page.weiboPage != null));
		WeiboPage weibo = page.weiboPage;
		assertTrue(PlazaTest.await(() -> !weibo.loading && weibo.rows.size() == 1));
		assertEquals("附近见", WeiboAlbumTest.text((ChatRow) weibo.rows.get(0)));
		weibo.close();
		tapAvatar(u);
		pick(NearbyPanel.userMenu, "相册");
		assertTrue(PlazaTest.await(() -> page.photoAlbum != null));
		PhotoAlbumView album = page.photoAlbum;
		assertTrue(PlazaTest.await(() -> album.folders.size() == 1));
		assertEquals("旅行", ((FolderItem) album.folders.get(0)).name);
		album.reset2();
		tapAvatar(u);
		pick(NearbyPanel.userMenu, "设置");
		pick(NearbyPanel.settingsMenu, "消息图标");
		pick(NearbyPanel.iconMenu, "有图标");
		pick(NearbyPanel.iconMenu, "图标优先");
		assertTrue(PlazaTest.await(() -> "1 1".equals(MsgIconFile.readMsgIconType(n) + " " + MsgIconFile.readMsgIconCover(n))));
		pick(NearbyPanel.settingsMenu, "消息声音");
		pick(NearbyPanel.soundMenu, "狗叫声");
		PhotoInfo alerts = new PhotoInfo();
		assertTrue("狗叫声", PlazaTest.await(() -> {
			ChatHistory.loadSaySound(n, u.photoId, alerts);
			return alerts.syncState == 2;
		}));
		Start.tap(1, u.extras.top + 10); // a touch beside the menus closes them
		assertTrue(PlazaTest.await(() -> !(NearbyPanel.userMenu.dragging || NearbyPanel.settingsMenu.dragging || NearbyPanel.iconMenu.dragging)));

		tapAvatar(u);
		pick(NearbyPanel.userMenu, "打开聊天窗口");
		assertTrue(PlazaTest.await(() -> SearchPage.isChatVisible() && TT365View.getMode() != TT365View.MODE_MAIN)); // the chat, not the main menu
		assertEquals(n, SearchPage.chatFrame.session.name);
		SearchPage.chatFrame.goBack();
		Start.run(300);

		tapAvatar(u);
		pick(NearbyPanel.userMenu, "加为TT好友");
		confirm();
		assertTrue(PlazaTest.await(() -> asked(n)));

		tapAvatar(u);
		pick(NearbyPanel.userMenu, "拉黑");
		confirm();
		assertTrue(PlazaTest.await(() -> find(SearchPage.results, n) == null && SearchPage.isDeleted(n)));
		assertTrue(((Set<?>) PlazaTest.serverField("accounts", me, "blocked")).contains(n));
		assertFalse(names(ContactListPanel.contactList).contains(n));
	}

	@Test
	public void aNearbyMessageListsItsSenderUntilDeletedAndAFollowEndsWithUnfollow() throws Exception {
		String me = PlazaTest.register("mm"), n = near("ms", 2, 28, 166, 5);
		SearchPage page = openNearby(me);
		if (page.filterPanel != null)
			tap(page.filterPanel.okButton);
		assertTrue(PlazaTest.await(() -> ChatManager.relayThread != null && ChatManager.relayThread.loggedIn));
		say(others.get(0), me, "你好");
		assertTrue(PlazaTest.await(() -> names(ChatListView.contacts).contains(n)));

		tapTab(page, 2); // 消息
		PhotoInfo sender = find(ChatListView.contacts, n);
		tapAvatar(sender);
		pick(ChatListView.friendMenu, "关注");
		confirm();
		assertTrue(names(ContactListPanel.contactList).contains(n));
		tapAvatar(sender);
		pick(ChatListView.friendMenu, "从消息列表删除此人");
		confirm();
		assertFalse(names(ChatListView.contacts).contains(n));
		assertFalse(new File(TT365.nearbyDir, sender.photoId + ".txt").exists());

		tapTab(page, 1); // 关注
		tapAvatar(find(ContactListPanel.contactList, n));
		pick(ContactListPanel.friendMenu, "取消关注");
		confirm();
		assertFalse(names(ContactListPanel.contactList).contains(n));
		assertFalse(new File(TT365.followDir, sender.photoId + ".txt").exists());
	}

	/** A nearby user's text to another user: 37 on his relay connection, as a 附近 chat sends it (chat type 0). */
	static void say(Socket from, String to, String text) throws Exception {
		ProfilePacket p = new ProfilePacket();
		p.nickname = text;
		p.profile = new TextStyle(ChatLayout.textSize);
		byte[] raw = ChatTest.concat(p.getRaw(), p.getEncoded());
		frame(from, 37, ChatTest.concat(new byte[] { 0 }, ChatTest.pstr(to), new byte[] { 0, 0, 1, 0, 1, 0, 0, 0, (byte) raw.length }, raw));
	}

	/**
	 * Nearby messages while I am on the Square: two from one user wait as one notice for his chat, one from another user as a second;
	 * the badge's list opens the first user's chat, and the badge then counts the one left.
	 */
	@Test
	public void nearbyMessagesWaitAsOneNoticePerSenderAndTheBadgeCountsDown() throws Exception {
		String me = PlazaTest.register("wm"), a = near("wa", 2, 28, 166, 5), b = near("wb", 1, 30, 175, 5);
		SearchPage page = openNearby(me);
		if (page.filterPanel != null)
			tap(page.filterPanel.okButton);
		assertTrue(PlazaTest.await(() -> ChatManager.relayThread != null && ChatManager.relayThread.loggedIn));
		ListItem square = TT365View.getPanel(0); // the Square's tab
		Start.tap(square.left + square.padding + 5, square.top + TT365.tabHeight / 2);
		assertTrue(PlazaTest.await(() -> TT365View.currentIndex == 0));
		say(others.get(0), me, "你好");
		say(others.get(0), me, "在吗");
		assertTrue(PlazaTest.await(() -> ChatManager.chatFramesByName.get(a) != null
				&& ChatTest.shown(((ChatFrame) ChatManager.chatFramesByName.get(a)).leftPanel).contains("在吗")));
		say(others.get(1), me, "我也在"); // read after the first user's two on my relay connection
		assertTrue(PlazaTest.await(() -> ChatManager.chatFramesByName.get(b) != null && TT365.getOpenItemCount() >= 2));
		Start.run(300);
		assertEquals("one notice per sender", 2, TT365.getOpenItemCount());

		PlazaTest.tapBadge();
		assertTrue(PlazaTest.await(() -> TT365.openItemsMenu.visible)); // the touch worker handles the tap
		MessageListView list = TT365.openItemsMenu.list;
		Start.run(300);
		DisplayShadow.save("target/nearby-notices.png");
		Start.tap(list.bounds.left + list.bounds.width / 2, list.bounds.top + 2 + list.rowHeight / 2); // the first user's row
		assertTrue(PlazaTest.await(() -> BackgroundScreen.activeGame != null && BackgroundScreen.activeGame.visible));
		ChatFrame chat = BackgroundScreen.activeGame;
		assertEquals(a, chat.session.name);
		assertTrue(ChatTest.shown(chat.leftPanel).contains("在吗"));
		assertEquals("the title names the sender", a, chat.chatPanel.chatInfo.title);
		assertEquals("the badge counts the other user's", 1, TT365.getOpenItemCount());
		Start.run(300);
		DisplayShadow.save("target/nearby-notice-chat.png");
		chat.goBack(); // the next test's taps reach the Square
	}

	@Test
	public void aUserSearchByCriteriaPagesOnAndAddsAFriend() throws Exception {
		Set<String> tall = new HashSet<String>();
		for (int i = 0; i < 31; i++)
			tall.add(near("st", 1, 30, 189, 9));
		String shorter = near("ss", 1, 30, 175, 9);
		PlazaTest.login(PlazaTest.register("sm"));
		TT365.searchPage = null;
		CanvasButton find = TT365View.plazaScreen.navButtons[0];
		Start.run(300);
		Start.tap(find.x + find.borderWidth / 2, find.y + find.height / 2);
		assertTrue(PlazaTest.await(() -> TT365.searchPage != null));
		ChatTest.handled(); // laid out and its filter opened after searchPage is set
		SearchResultPage page = TT365.searchPage;
		SearchFilterPanel f = page.filterPage;
		choose(f, 4, 30); // taller than 188 cm
		choose(f, 9, 9); // 教育/培训
		tap(f.okButton);
		assertTrue(PlazaTest.await(() -> page.results.size() == 30 && page.moreButton.enabled));
		assertTrue(tall.containsAll(names(page.results)));

		page.onItemAction(drag(-100000), 0);
		tap(page.moreButton);
		assertTrue(PlazaTest.await(() -> page.noMoreResults));
		assertEquals(tall, names(page.results));
		assertFalse(names(page.results).contains(shorter));

		page.onItemAction(drag(100000), 0);
		Start.run(300);
		String first = ((PhotoEntry) page.results.get(0)).name;
		int x = page.area.left + page.area.width - 5 - page.addButtonWidth / 2, y = page.area.top + page.scrollOffset + page.addButtonOffset + page.addButtonHeight / 2;
		Start.tap(x, y);
		confirm();
		assertTrue(PlazaTest.await(() -> asked(first)));
	}

	/** Taps a box of a page's bottom bar as drawn. */
	static void tap(HitBox b) throws Exception {
		Start.run(300);
		Start.tap(b.left + b.width / 2, b.top + b.height / 2);
		Start.run(300);
	}

	/** Whether the Square is drawn: its blue card under the 查找 button. */
	static boolean squareDrawn() {
		CanvasButton b = TT365View.plazaScreen.navButtons[0];
		int p = DisplayShadow.screen.getPixel(b.x + 2, b.y + 2);
		return (p & 0xFF) > (p >> 16 & 0xFF) + 0x30;
	}

	/** 附近 → 关闭 asks: 取消 keeps the page, 确定 closes it, its tab goes and the Square shows. */
	@Test
	public void closingTheNearbyPageAsksAndYesClosesIt() throws Exception {
		SearchPage page = openNearby(PlazaTest.register("cn"));
		if (page.filterPanel != null)
			tap(page.filterPanel.okButton);
		assertTrue("the page drawn", PlazaTest.await(() -> page.tabHitBoxes[3] != null && page.tabHitBoxes[3].height > 0)); // its 关闭 is laid out as it is drawn
		tap(page.tabHitBoxes[3]);
		assertTrue("asked", PlazaTest.await(() -> XiangqiRoomTest.asked("确定吗") != null));
		XiangqiRoomTest.asked("确定吗").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Start.run(300);
		assertTrue(TT365.friendStore == page && TT365View.getSelectedPanel() == page.selectedPanel);
		DisplayShadow.save("target/nearby-kept.png");
		assertFalse(squareDrawn());
		yesClosesIt(page.tabHitBoxes[3], "附近", "target/nearby-closed.png");
		assertTrue(TT365.friendStore == null);
	}

	/** Taps a page's 关闭, answers 确定吗 with yes, and sees the page's tab go and the Square drawn. */
	static void yesClosesIt(HitBox close, String tab, String png) throws Exception {
		tap(close);
		assertTrue("asked", PlazaTest.await(() -> XiangqiRoomTest.asked("确定吗") != null));
		XiangqiRoomTest.asked("确定吗").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("the Square shows", PlazaTest.await(() -> TT365View.getSelectedPanel() == TT365View.plazaScreen.plazaItem));
		assertEquals(0, XiangqiRoomTest.tabs(tab));
		assertTrue("the Square drawn", PlazaTest.await(() -> squareDrawn()));
		DisplayShadow.save(png);
	}

	/** 附近 opened again while the server is out of reach: the relay's first login fails; with the server back, 刷新 logs in and lists. */
	@Test
	public void afterTheRelaysFirstLoginFailedRefreshLogsInAndLists() throws Exception {
		String n = near("rn", 2, 25, 185, 12);
		SearchPage page = openNearby(PlazaTest.register("rm"));
		if (page.filterPanel != null)
			tap(page.filterPanel.okButton);
		assertTrue(PlazaTest.await(() -> page.tabHitBoxes[3] != null && page.tabHitBoxes[3].height > 0));
		yesClosesIt(page.tabHitBoxes[3], "附近", "target/nearby-closed-relay.png");
		assertTrue(PlazaTest.await(() -> ChatManager.relayThread == null)); // its logout answered
		int port = TT365.serverPort;
		try (ServerSocket gone = new ServerSocket(0)) {
			TT365.serverPort = gone.getLocalPort(); // nothing listens there once it is closed
		}
		ShadowToast.reset();
		CanvasButton b = TT365View.plazaScreen.navButtons[2];
		Start.tap(b.x + b.borderWidth / 2, b.y + b.height / 2);
		assertTrue(PlazaTest.await(() -> TT365.friendStore != null));
		ChatTest.handled();
		SearchPage again = TT365.friendStore;
		if (again.filterPanel != null)
			tap(again.filterPanel.okButton);
		assertTrue(PlazaTest.await(() -> "连接失败！".equals(ShadowToast.getTextOfLatestToast())
				&& (ChatManager.relayThread == null || !ChatManager.relayThread.isAlive())));
		TT365.serverPort = port;
		again.nearbyPanel.onItemAction(drag(100000), 0);
		tap(again.nearbyPanel.refreshButton);
		assertTrue(PlazaTest.await(() -> names(SearchPage.results).contains(n)));
	}

	/** 查找 → 关闭 → 确定 closes the 查找 page: its tab goes and the Square shows. */
	@Test
	public void closingTheSearchPageWithYesClosesIt() throws Exception {
		PlazaTest.login(PlazaTest.register("cs"));
		TT365.searchPage = null;
		CanvasButton find = TT365View.plazaScreen.navButtons[0];
		Start.run(300);
		Start.tap(find.x + find.borderWidth / 2, find.y + find.height / 2);
		assertTrue(PlazaTest.await(() -> TT365.searchPage != null));
		ChatTest.handled(); // laid out and its filter opened after searchPage is set
		SearchResultPage page = TT365.searchPage;
		if (page.filterPage != null)
			tap(page.filterPage.okButton);
		assertTrue("the page drawn", PlazaTest.await(() -> page.buttons[3] != null && page.buttons[3].height > 0)); // its 关闭 is laid out as it is drawn
		DisplayShadow.save("target/search-open.png");
		assertFalse(squareDrawn());
		yesClosesIt(page.buttons[3], "查找", "target/search-closed.png");
	}

	/** On 附近, nearby messages sent to the user list their senders in the header badge's list; a tap on a row opens that chat. */
	@Test
	public void theBadgeOnTheNearbyPageListsNearbyMessagesAndARowOpensItsChat() throws Exception {
		String me = PlazaTest.register("bm");
		near("bs", 2, 28, 166, 5);
		near("bt", 2, 29, 167, 5);
		SearchPage page = openNearby(me);
		if (page.filterPanel != null)
			tap(page.filterPanel.okButton);
		assertTrue(PlazaTest.await(() -> ChatManager.relayThread != null && ChatManager.relayThread.loggedIn));
		ProfilePacket hello = new ProfilePacket();
		hello.nickname = "你好";
		hello.profile = new TextStyle(ChatLayout.textSize);
		byte[] raw = ChatTest.concat(hello.getRaw(), hello.getEncoded());
		for (Socket s : others) // two senders: the badge opens a single notice at once, more in its list
			frame(s, 37, ChatTest.concat(new byte[] { 0 }, ChatTest.pstr(me), new byte[] { 0, 0, 1, 0, 1, 0, 0, 0, (byte) raw.length }, raw));
		assertTrue(PlazaTest.await(() -> TT365.getOpenItemCount() > 1));
		Start.run(300);
		PlazaTest.tapBadge(); // on the Nearby page
		assertTrue("the list opens", PlazaTest.await(() -> TT365.popupMenu.visible)); // the touch worker handles the tap
		MessageListView list = TT365.popupMenu.list;
		Start.run(300);
		DisplayShadow.save("target/nearby-badge-list.png");
		int row = list.bounds.top + 2 + list.rowHeight / 2; // the first row's white text
		boolean drawn = false;
		for (int x = list.bounds.left + 30; x < list.bounds.left + list.bounds.width - 5; x++)
			drawn |= (DisplayShadow.screen.getPixel(x, row) & 0xF0F0F0) == 0xF0F0F0;
		assertTrue("the row drawn", drawn);
		String sender = ((ContactEntry) TT365.noticeQueue.get(0)).user.name;
		Start.tap(list.bounds.left + list.bounds.width / 2, row);
		assertTrue("its chat opens", PlazaTest.await(() -> {
			ChatFrame c = SearchPage.isChatVisible() ? SearchPage.chatFrame : BackgroundScreen.activeGame; // 附近's chat or a friend's
			return c != null && c.visible && sender.equals(c.session.name) && ChatTest.shown(c.leftPanel).contains("你好");
		}));
		Start.run(300);
		DisplayShadow.save("target/nearby-badge-chat.png");
		(SearchPage.isChatVisible() ? SearchPage.chatFrame : BackgroundScreen.activeGame).goBack();
	}
}
