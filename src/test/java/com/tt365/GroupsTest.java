package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tt365.net.BookEntry;
import com.tt365.net.ChatManager;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.GroupList;
import com.tt365.net.GroupNewsPanel;
import com.tt365.util.ByteCodec;

/**
 * Groups (jobs 39-42) from the plaza's 我的群 menus: find a group and ask to join, the owner accepting on the request's card; create one
 * (its ID checked), its details edited by the owner, then deleted; a member's invitation taken up by the invitee; the owner's news; a
 * member's own menu in 我的群.
 * The program is one user at a time; the others are raw clients of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class GroupsTest {
	ChatTest.Peer peer;

	@After
	public void logOut() throws Exception {
		BackgroundScreen.errorScreen = null;
		BackgroundScreen.groupNewsWindow = null;
		if (TT365.groupSearchList != null)
			TT365.groupSearchList.reset();
		Start.run(200);
		ChatManager.shutdownThreads();
		if (peer != null)
			peer.close();
	}

	static String gid() { return "g" + System.nanoTime() % 100000000L; }

	/** User a, a raw client, creates a searchable group as GroupInfoScreen sends it (82, u32 length). Stays logged in. */
	static ChatTest.Peer groupOf(String a, String gid, String title) throws Exception {
		ChatTest.Peer p = new ChatTest.Peer(a, PlazaTest.PW);
		byte[] body = ChatTest.concat(new byte[] { 1 }, ChatTest.bstr("-1.0"), ChatTest.bstr("-1.0"), ChatTest.pstr(gid), new byte[10], ChatTest.pstr(""),
				ChatTest.pstr(title), ChatTest.pstr(title + "的简介"), new byte[] { 0, 100, 8, 0, 0, 0, 0, 0, 0 });
		p.out.write(ChatTest.concat(new byte[] { 82 }, ByteCodec.encodeInt(body.length), ByteCodec.encodeShort(++p.seq), body));
		assertEquals(1, p.expect('a')[1]);
		return p;
	}

	/** Taps a button of the card the program shows last (drawn as the device would). */
	static void answer(Class<?> card, String button) throws Exception {
		Start.run(300);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(card, d.getClass());
		View v = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		v.draw(new Canvas(Bitmap.createBitmap(ChatLayout.screenWidth, ChatLayout.screenHeight, Bitmap.Config.ARGB_8888)));
		java.lang.reflect.Field f = v.getClass().getField(button);
		f.setAccessible(true);
		CellView c = (CellView) f.get(v);
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, c.left + c.width / 2, c.top + c.height / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, c.left + c.width / 2, c.top + c.height / 2, 0));
		Start.run(300);
	}

	/** The one notice waiting after login is opened from the badge. */
	static void openNotice() throws Exception {
		assertTrue(PlazaTest.await(() -> TT365.getOpenItemCount() == 1));
		TT365.processNextOp(TT365View.plazaScreen);
	}

	/** 查找群 → the filter's 群名称 typed → 确定; the result row's 加群 opens 添加群 with the ID, whose 确定 asks the owner, who accepts on the card. */
	@Test
	public void aGroupFoundBySearchIsJoinedWhenItsOwnerAccepts() throws Exception {
		String a = PlazaTest.register("oa"), c = PlazaTest.register("jc"), gid = gid();
		groupOf(a, gid, "围棋社" + gid).close();
		PlazaTest.login(c);
		TT365.groupSearchList = null;
		TT365View.plazaScreen.onItemClick(1, "查找群", BackgroundScreen.chatGroupMenu);
		GroupList list = TT365.groupSearchList;
		if (list.subPanel == null)
			list.openSubPage(true); // 过滤
		com.tt365.util.HitBox title = list.subPanel.fieldBoxes[4]; // 群名称
		Start.tap(title.left + title.width / 2, title.top + title.height / 2);
		assertTrue(PlazaTest.await(() -> TT365.inputState > 0)); // its box opens once the touch worker handled the tap
		Start.type("围棋社" + gid);
		DisplayShadow.save("target/groups-search.png");
		NearbyTest.tap(list.subPanel.confirmButton);
		assertTrue(PlazaTest.await(() -> list.groups.size() == 1));
		Start.run(1000); // the search widens ring by ring to the whole map: found once
		assertEquals(1, list.groups.size());
		assertEquals(gid, ((BookEntry) list.groups.get(0)).title);
		Start.run(300);
		int x = list.listRect.left + list.listRect.width - 5 - list.joinButtonWidth / 2, y = list.listRect.top + list.scrollOffset + list.rowPadding + list.joinButtonHeight / 2;
		list.setSize(x, y);
		list.setScroll(x, y);
		Start.run(300);
		assertEquals(gid, ((EditText) TT365View.alertDialog.findViewById(R.id.friendname_tx)).getText().toString());
		((EditText) TT365View.alertDialog.findViewById(R.id.msg_tx)).setText("想学围棋");
		ContactsTest.confirm();
		assertTrue(!((List<?>) PlazaTest.serverField("groups", gid, "members")).contains(c));

		TT365.noticeQueue.clear();
		PlazaTest.login(a);
		openNotice();
		Start.run(300);
		assertEquals("想学围棋", ((com.tt365.net.UserInfoDialog) ShadowDialog.getLatestDialog()).remark);
		answer(com.tt365.net.UserInfoDialog.class, "okButton");
		assertTrue(PlazaTest.await(() -> TT365.isMemberInGroup(c, gid)));
		assertTrue(((List<?>) PlazaTest.serverField("groups", gid, "members")).contains(c));
	}

	/** A friend request that comes while 查找群 lists the groups: the badge in its bottom bar opens the request's card. */
	@Test
	public void theBadgeOnTheGroupSearchOpensTheRequestWaiting() throws Exception {
		String a = PlazaTest.register("ba"), b = PlazaTest.register("bb");
		PlazaTest.login(a);
		TT365.noticeQueue.clear();
		TT365.groupSearchList = null;
		TT365View.plazaScreen.onItemClick(1, "查找群", BackgroundScreen.chatGroupMenu);
		GroupList list = TT365.groupSearchList;
		if (list.subPanel != null)
			NearbyTest.tap(list.subPanel.confirmButton); // the filter's 确定: the groups nearby
		assertTrue(PlazaTest.await(() -> list.subPanel == null));
		Start.run(1000);
		peer = new ChatTest.Peer(b, PlazaTest.PW);
		peer.send(39, ChatTest.pstr(a), ChatTest.pstr(a), ChatTest.pstr("一起下棋吧"), new byte[8], ChatTest.pstr(""), ChatTest.bstr("-1.0"),
				ChatTest.bstr("-1.0"));
		assertTrue(PlazaTest.await(() -> TT365.getOpenItemCount() == 1));
		PlazaTest.tapBadge();
		assertTrue(PlazaTest.await(() -> ShadowDialog.getLatestDialog() instanceof com.tt365.net.InfoDialog && ShadowDialog.getLatestDialog().isShowing()));
		ContactsTest.answerCard("cancelButton");
	}

	/** The owner's 删除此人 on a member in 我的群, confirmed, removes the member at the server, in the owner's tree and in the member's (its group list without the group). */
	@Test
	public void theOwnerRemovesAMember() throws Exception {
		String a = PlazaTest.register("ra"), b = PlazaTest.register("rb"), gid = gid();
		peer = groupOf(a, gid, "象棋群");
		peer.send(95, new byte[] { 0 }, ChatTest.pstr(b), ChatTest.pstr(gid), ChatTest.pstr("象棋群"), ChatTest.pstr(a), ChatTest.pstr(""), new byte[4]);
		peer.expect('a'); // taken in before the connection closes
		peer.close();
		peer = new ChatTest.Peer(b, PlazaTest.PW); // the member, online
		PlazaTest.login(a);
		assertTrue(PlazaTest.await(() -> TT365.isMemberInGroup(b, gid)));
		TreeNode group = TT365.findItemInGroup(gid), member = TT365.findNode(b, gid);
		open(group.parent);
		open(group);
		Start.tap(member.left + 5, member.top + member.height / 2);
		Start.run(300);
		NearbyTest.pick(BackgroundScreen.backButton, "删除此人");
		NearbyTest.confirm();
		assertTrue(PlazaTest.await(() -> !((List<?>) PlazaTest.serverField("groups", gid, "members")).contains(b) && !TT365.isMemberInGroup(b, gid)));
		Start.run(300);
		DisplayShadow.save("target/member-removed.png");
		while (new String(peer.expect(13), "UTF-8").contains(gid)) // the member's list of groups (13: u16 n | n × p-str id), the login's first
			;
	}

	static void press(GroupInfoScreen g, CellView b) throws Exception {
		Start.run(300);
		g.onTouchDown(b.left + b.width / 2, b.top + b.height / 2);
		g.onTouchUp(b.left + b.width / 2, b.top + b.height / 2);
		Start.run(300);
	}

	/** Taps field i of the group screen; a text field then takes the typed text. */
	static void field(GroupInfoScreen g, int i, String text) throws Exception {
		Start.run(300);
		com.tt365.util.HitBox r = g.itemRects[i];
		g.onTouchDown(r.left + r.width / 2, r.top + r.height / 2);
		g.onTouchUp(r.left + r.width / 2, r.top + r.height / 2);
		if (text == null)
			return;
		assertTrue(PlazaTest.await(() -> TT365.inputState > 0));
		AccountTest.retype(text);
		Start.key(android.view.KeyEvent.KEYCODE_BACK);
		assertTrue(PlazaTest.await(() -> TT365.inputState == 0));
	}

	/**
	 * 创建群: an ID in use is refused, a free one with title, category, place and introduction creates the group; the owner's 群详情 shows
	 * them, 编辑 and 提交 change the introduction on the server; 删除该群 removes the group there and from the list.
	 */
	@Test
	public void aGroupCreatedIsEditedInItsDetailsAndDeletedByItsOwner() throws Exception {
		String a = PlazaTest.register("ca"), gid = gid(), taken = gid();
		groupOf(PlazaTest.register("cb"), taken, "已有的群").close();
		PlazaTest.login(a);
		BackgroundScreen s = TT365View.plazaScreen;
		BackgroundScreen.errorScreen = null;
		s.onItemClick(3, "创建群", BackgroundScreen.chatGroupMenu);
		GroupInfoScreen g = BackgroundScreen.errorScreen;
		field(g, 0, taken);
		assertTrue(PlazaTest.await(() -> g.idStatus == 0));
		press(g, g.submitBtn);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("已被使用"));
		field(g, 0, gid);
		assertTrue(PlazaTest.await(() -> g.idStatus == 1));
		field(g, 5, "象棋俱乐部");
		field(g, 6, "每周六下午对弈");
		field(g, 3, null);
		g.onItemClick(7, g.provincePopup.labels[7], g.provincePopup);
		field(g, 2, null);
		g.onItemClick(2, g.provincePopup.labels[2], g.provincePopup);
		press(g, g.submitBtn);
		assertTrue(PlazaTest.await(() -> "每周六下午对弈".equals(PlazaTest.serverField("groups", gid, "intro"))));
		assertEquals("象棋俱乐部", PlazaTest.serverField("groups", gid, "title"));
		assertEquals(8, PlazaTest.serverField("groups", gid, "category"));
		assertEquals(2L, (Long) PlazaTest.serverField("groups", gid, "codes") >>> 48);
		assertTrue(PlazaTest.await(() -> TT365.findItemInGroup(gid) != null && a.equals(TT365.findItemInGroup(gid).ownerName)));

		BackgroundScreen.activeItem = TT365.findItemInGroup(gid);
		s.onItemClick(3, "群详情", BackgroundScreen.blacklistMenuSource);
		GroupInfoScreen d = BackgroundScreen.errorScreen;
		assertEquals(0, d.memberLevel);
		assertEquals("每周六下午对弈", d.intro);
		assertEquals(8, d.categoryChoice);
		press(d, d.editBtn);
		assertEquals(1, d.memberLevel);
		field(d, 6, "改在周日");
		assertEquals("改在周日", d.intro);
		press(d, d.submitBtn);
		assertTrue(PlazaTest.await(() -> "改在周日".equals(PlazaTest.serverField("groups", gid, "intro"))));

		BackgroundScreen.activeItem = TT365.findItemInGroup(gid);
		s.onItemClick(6, "删除该群", BackgroundScreen.blacklistMenuSource);
		Start.run(300);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // 确定吗？
		assertTrue(PlazaTest.await(() -> PlazaTest.serverField("groups", gid, null) == null && TT365.findItemInGroup(gid) == null));
	}

	/** A member's 邀请他人加入 reaches the invitee, whose 确定 on the invitation asks the owner to let them in (the owner accepts). */
	@Test
	public void aMembersInvitationTakenUpBringsTheInviteeIn() throws Exception {
		String a = PlazaTest.register("ia"), b = PlazaTest.register("ib"), c = PlazaTest.register("ic"), gid = gid();
		peer = groupOf(a, gid, "桥牌群");
		peer.send(95, new byte[] { 0 }, ChatTest.pstr(b), ChatTest.pstr(gid), ChatTest.pstr("桥牌群"), ChatTest.pstr(a), ChatTest.pstr(""), new byte[4]);
		PlazaTest.login(b);
		assertTrue(PlazaTest.await(() -> TT365.isMemberInGroup(b, gid)));
		BackgroundScreen.activeItem = TT365.findItemInGroup(gid);
		assertTrue(PlazaTest.await(() -> BackgroundScreen.activeItem.ownerName != null));
		TT365View.plazaScreen.onItemClick(3, "群详情", BackgroundScreen.blacklistMenuSource); // a member's 群详情 shows what the group-info reply brought
		assertEquals("桥牌群的简介", BackgroundScreen.errorScreen.intro);
		assertEquals("桥牌群", BackgroundScreen.errorScreen.title);
		BackgroundScreen.errorScreen = null;
		TT365View.plazaScreen.onItemClick(3, "邀请他人加入", BackgroundScreen.blacklistMenuSource);
		Start.run(300);
		((EditText) TT365View.alertDialog.findViewById(R.id.friendname_tx)).setText(c);
		ContactsTest.confirm();

		TT365.noticeQueue.clear();
		PlazaTest.login(c);
		openNotice();
		answer(com.tt365.net.GroupInvite.class, "okButton");
		assertEquals(gid, ((EditText) TT365View.alertDialog.findViewById(R.id.friendname_tx)).getText().toString());
		ContactsTest.confirm();
		DataInputStream ask = new DataInputStream(new ByteArrayInputStream(peer.expect(96)));
		assertEquals(77, ask.readByte());
		assertEquals(c, ask.readUTF());
		assertEquals(gid, ask.readUTF());
		peer.send(42, new byte[] { 77 }, ChatTest.pstr(c), ChatTest.pstr(gid), ChatTest.pstr(""));
		assertTrue(PlazaTest.await(() -> TT365.isMemberInGroup(c, gid)));
	}

	/** A tap left of a row's label opens it (我的群, a group) so that its children are drawn. */
	static void open(TreeNode n) throws Exception {
		Start.run(300);
		if (!n.expanded)
			Start.tap(n.left - 10, n.top + n.height / 2);
		Start.run(300);
		assertTrue(n.name + " open", PlazaTest.await(() -> n.expanded));
		ChatTest.handled(); // its children are laid out as the touch worker then draws the tree
	}

	/** A tap on a member's avatar in 我的群 opens the member's menu (not the friend circle's of one's own row); its 资料 shows the member's profile and 我在本群的签名. */
	@Test
	public void aGroupMembersMenuShowsTheirProfile() throws Exception {
		String a = PlazaTest.register("ma"), b = PlazaTest.register("mb"), gid = gid();
		peer = groupOf(a, gid, "围棋群");
		peer.send(95, new byte[] { 0 }, ChatTest.pstr(b), ChatTest.pstr(gid), ChatTest.pstr("围棋群"), ChatTest.pstr(a), ChatTest.pstr(""), new byte[4]);
		peer.expect('a'); // taken in before the connection closes
		peer.close();
		PlazaTest.login(a);
		ContactsTest.tap(TT365View.plazaScreen.hitAreaD); // 编辑个性化签名
		ContactsTest.type("象棋爱好者");
		com.tt365.net.ProfileEditor mine = ContactsTest.myProfile();
		ContactsTest.press(mine, mine.editButton);
		mine.editedProfile.extraA = "围棋";
		java.lang.reflect.Method changed = com.tt365.net.ProfileEditor.class.getDeclaredMethod("updateSaveEnabled");
		changed.setAccessible(true);
		changed.invoke(mine);
		Start.run(200);
		ContactsTest.press(mine, mine.submitButton);
		assertTrue(PlazaTest.await(() -> !mine.committing && "围棋".equals(mine.profile.extraA)));
		ContactsTest.press(mine, mine.closeButton);
		assertTrue(PlazaTest.await(() -> TT365.isMemberInGroup(b, gid)));
		TreeNode ours = TT365.findItemInGroup(gid), me = TT365.findNode(a, gid); // 我在本群的签名 on my own row in the group
		open(ours.parent);
		open(ours);
		Start.tap(me.left + 5, me.top + me.height / 2);
		Start.run(300);
		NearbyTest.pick(BackgroundScreen.backButton, "我在本群的签名");
		ContactsTest.enter(R.id.pos_et, "周三讲棋");
		assertTrue(PlazaTest.await(() -> "周三讲棋".equals(((java.util.Map<?, ?>) PlazaTest.serverField("groups", gid, "signatures")).get(a))));
		AccountTest.plazaMenu(3); // 离去, and a new login: my card reads my own signature, my row in the group the one set there
		AccountTest.login(a, PlazaTest.PW);
		assertTrue(PlazaTest.await(() -> TT365.isMemberInGroup(a, gid) && "象棋爱好者".equals(TT365.currentItem.signature)
				&& "周三讲棋".equals(TT365.findNode(a, gid).signature)));
		DisplayShadow.save("target/group-own-signatures.png");
		ContactsTest.avatarMenu("资料"); // my own 资料 takes my card's node again
		assertTrue(PlazaTest.await(() -> BackgroundScreen.chatWindow != null && BackgroundScreen.chatWindow.profile != null));
		AccountTest.tap(BackgroundScreen.chatWindow.closeButton);
		assertTrue(PlazaTest.await(() -> !BackgroundScreen.chatWindow.active && "象棋爱好者".equals(TT365.currentItem.signature)));

		PlazaTest.login(b);
		assertTrue(PlazaTest.await(() -> TT365.isMemberInGroup(a, gid)));
		TreeNode group = TT365.findItemInGroup(gid), member = TT365.findNode(a, gid);
		open(group.parent);
		open(group);
		assertTrue(member.height > 0);
		Start.tap(member.left + 5, member.top + member.height / 2);
		Start.run(300);
		NearbyTest.pick(BackgroundScreen.backButton, "资料");
		ChatTest.handled(); // the touch worker has opened the member's window: till then chatWindow is still the one of my own 资料 above
		com.tt365.net.ProfileEditor p = BackgroundScreen.chatWindow;
		assertTrue(PlazaTest.await(() -> p.profile != null && "围棋".equals(p.profile.extraA)));
		assertEquals("周三讲棋", member.signature); // its 个性签名: the one set in the group
		assertTrue("its 性别: 男, as A signed up", PlazaTest.await(() -> ContactsTest.shows(p.fieldBoxes[0], "男")));
		DisplayShadow.save("target/group-member-profile.png");
		assertEquals(a, p.profile.name);
		assertTrue(!p.isOwnProfile && p.editButton == null);
		ContactsTest.press(p, p.closeButton);
	}

	/** 发布群最新动态: the owner's news is kept and shown to a user searching for the group; with 显示最新动态 on 我的群, on the group's row, then and after a new login. */
	@Test
	public void theOwnersGroupNewsIsShownToASearcher() throws Exception {
		String a = PlazaTest.register("na"), gid = gid();
		groupOf(a, gid, "书法群").close();
		PlazaTest.login(a);
		BackgroundScreen s = TT365View.plazaScreen;
		BackgroundScreen.activeItem = TT365.findItemInGroup(gid);
		s.onItemClick(2, "发布群最新动态", BackgroundScreen.blacklistMenuSource);
		GroupNewsPanel news = BackgroundScreen.groupNewsWindow;
		Start.run(300);
		com.tt365.util.HitBox box = GroupNewsPanel.newsList;
		news.onPress(box.left + box.width / 2, box.top + box.height / 2);
		news.onRelease(box.left + box.width / 2, box.top + box.height / 2);
		assertTrue(PlazaTest.await(() -> TT365.inputState > 0));
		Start.type("周末展览");
		CellView p = news.publishButton;
		news.onPress(p.left + p.width / 2, p.top + p.height / 2);
		news.onRelease(p.left + p.width / 2, p.top + p.height / 2);
		assertTrue(PlazaTest.await(() -> "周末展览".equals(PlazaTest.serverField("groups", gid, "news"))));

		peer = new ChatTest.Peer(PlazaTest.register("ns"), PlazaTest.PW);
		peer.send(87, ChatTest.pstr("version=2 qID=" + String.format("%04d", gid.length()) + gid));
		DataInputStream found = new DataInputStream(new ByteArrayInputStream(peer.expect('X')));
		assertEquals(1, found.readByte());
		assertEquals(1, found.readShort());
		found.readShort();
		assertEquals(gid, found.readUTF());
		found.readShort();
		assertEquals("周末展览", found.readUTF());

		TreeNode group = TT365.findItemInGroup(gid), mine = group.parent;
		ContactsTest.tap(news.cancelButton); // 取消 closes the window
		open(mine);
		ContactsTest.menu(mine, BackgroundScreen.chatGroupMenu, "显示最新动态");
		assertTrue(PlazaTest.await(() -> mine.showDetail));
		assertEquals("周末展览", group.signature); // the group's row shows its news
		ContactsTest.back(); // the menu closes
		DisplayShadow.save("target/group-news.png");
		PlazaTest.login(a);
		assertTrue(PlazaTest.await(() -> TT365.findItemInGroup(gid) != null && "周末展览".equals(TT365.findItemInGroup(gid).signature)));
	}
}
