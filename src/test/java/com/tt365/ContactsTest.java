package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tt365.editor.EditorPanel;
import com.tt365.imagepicker.ImagePickerPanel;
import com.tt365.net.ChatManager;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.ProfileEditor;
import com.tt365.widget.ScrollableList;

/**
 * Contacts, profile and groups (jobs 32–38, 40, 41): the program is user A, logged in; user B is this test, a raw client of the
 * stand-in server on the chat connection, or the program logged in again as B. A "restart" is a new login in a new Activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ContactsTest {
	ChatTest.Peer peer;

	@After
	public void logOut() throws Exception {
		if (BackgroundScreen.chatWindow != null)
			press(BackgroundScreen.chatWindow, BackgroundScreen.chatWindow.closeButton); // 关闭 gives the plaza back
		Start.run(200);
		ChatManager.shutdownThreads();
		if (peer != null)
			peer.close();
	}

	/** Presses 确定 of the dialog the program shows last. */
	static void confirm() throws Exception {
		Start.run(200);
		TT365View.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(200);
	}

	/** A asks B through 添加联系人 and B accepts: each is in the other's list. Returns B's name. */
	String befriend(String a) throws Exception {
		String b = PlazaTest.register("cb");
		peer = new ChatTest.Peer(b, PlazaTest.PW);
		PlazaTest.login(a);
		TT365View.pendingFriendName = b;
		TT365.mainView.showAddFriendDialog();
		confirm();
		DataInputStream ask = new DataInputStream(new ByteArrayInputStream(peer.expect(40)));
		ask.readByte();
		assertEquals(a, ask.readUTF());
		peer.send(42, new byte[] { 39 }, ChatTest.pstr(a), ChatTest.pstr(""));
		assertTrue(PlazaTest.await(() -> TT365.findItemInRoot(b) != null));
		assertTrue(((List<?>) PlazaTest.serverField("accounts", a, "friends")).contains(b));
		assertTrue(((List<?>) PlazaTest.serverField("accounts", b, "friends")).contains(a));
		return b;
	}

	@Test
	public void aFriendRequestAcceptedPutsEachInTheOthersList() throws Exception {
		TreeNode friend = TT365.findItemInRoot(befriend(PlazaTest.register("ca")));
		// The Square draws the rows below the user's own card: the friend's and 游戏大厅 show their names' dark text.
		for (TreeNode row : new TreeNode[] { friend, TT365.rootNode.children[1] })
			assertTrue(row.name + " drawn", PlazaTest.await(() -> {
				for (int y = row.top; y < row.top + row.height; y++)
					for (int x = row.left; x < DisplayShadow.WIDTH; x++)
						if ((DisplayShadow.screen.getPixel(x, y) | 0xFF3F3F3F) == 0xFF3F3F3F)
							return true;
				return false;
			}));
	}

	@Test
	public void aDeletedFriendLeavesBothLists() throws Exception {
		String a = PlazaTest.register("da");
		String b = befriend(a);
		BackgroundScreen.activeItem = TT365.findItemInRoot(b);
		TT365.mainView.showDeleteUserDialog();
		((CheckBox) TT365View.alertDialog.findViewById(R.id.checkbox1)).setChecked(true);
		confirm();
		assertNull(TT365.findItemInRoot(b));
		assertTrue(PlazaTest.await(() -> !((List<?>) PlazaTest.serverField("accounts", a, "friends")).contains(b)));
		assertTrue(!((List<?>) PlazaTest.serverField("accounts", b, "friends")).contains(a));
	}

	@Test
	public void aCreatedGroupTakesAMemberAndMySignatureInIt() throws Exception {
		String a = PlazaTest.register("ga"), b = PlazaTest.register("gb"), gid = "g" + System.nanoTime() % 1000000;
		PlazaTest.login(a);
		GroupInfoScreen create = BackgroundScreen.errorScreen = new GroupInfoScreen(TT365.currentName, 2, 0);
		create.setArea(0, TT365.titleHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.titleHeight);
		TT365.showPanel(TT365View.plazaScreen);
		create.groupId = gid;
		create.title = "棋友会";
		Start.run(300);
		CellView submit = create.submitBtn;
		create.onTouchDown(submit.left + submit.width / 2, submit.top + submit.height / 2);
		create.onTouchUp(submit.left + submit.width / 2, submit.top + submit.height / 2);
		assertTrue(PlazaTest.await(() -> TT365.isMemberInGroup(a, gid)));
		assertEquals("棋友会", PlazaTest.serverField("groups", gid, "title"));

		BackgroundScreen.activeItem = TT365.findItemInGroup(gid);
		TT365View.inviteMode = 0;
		TT365.mainView.showAddGroupMemberDialog();
		((EditText) TT365View.alertDialog.findViewById(R.id.friendname_tx)).setText(b);
		confirm();
		assertTrue(PlazaTest.await(() -> TT365.isMemberInGroup(b, gid)));
		assertTrue(((List<?>) PlazaTest.serverField("groups", gid, "members")).contains(b));

		BackgroundScreen.activeItem = TT365.findNode(a, gid);
		TT365.mainView.showGroupSignDialog();
		((EditText) TT365View.alertDialog.findViewById(R.id.pos_et)).setText("每周六下棋");
		confirm();
		assertTrue(PlazaTest.await(() -> "每周六下棋".equals(((Map<?, ?>) PlazaTest.serverField("groups", gid, "signatures")).get(a))));
	}

	/** 资料 of the signed-in user as BackgroundScreen opens it: 编辑, a change, 提交; a fresh window reads it back. */
	static ProfileEditor myProfile() throws Exception {
		ProfileEditor p = BackgroundScreen.chatWindow = new ProfileEditor(TT365.currentItem, ChatManager.getPeerInfo(TT365.currentName), true,
				TT365View.plazaScreen, 0);
		p.setBounds4(0, TT365.titleHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.titleHeight);
		ChatManager.putGroupInfo(TT365.currentName, p);
		p.loadProfile();
		Start.run(500);
		return p;
	}

	static void press(ProfileEditor p, CellView button) {
		p.setSize(button.left + button.width / 2, button.top + button.height / 2);
		p.setScroll(button.left + button.width / 2, button.top + button.height / 2);
	}

	@Test
	public void myProfileIsSubmittedAndReadBack() throws Exception {
		String a = PlazaTest.register("pa");
		PlazaTest.login(a);
		assertEquals(a, TT365.currentItem.name);
		ProfileEditor p = myProfile();
		press(p, p.editButton);
		p.editedProfile.extraA = "象棋 围棋";
		java.lang.reflect.Method changed = ProfileEditor.class.getDeclaredMethod("updateSaveEnabled");
		changed.setAccessible(true);
		changed.invoke(p);
		Start.run(200);
		press(p, p.submitButton);
		assertTrue(PlazaTest.await(() -> !p.committing && "象棋 围棋".equals(p.profile.extraA)));
		assertTrue(PlazaTest.serverField("accounts", a, "profile") != null);
		press(p, p.closeButton);
		if (ChatManager.getPeerInfo(a) != null)
			ChatManager.getPeerInfo(a).extraA = ""; // the kept copy is blanked: only the answer fills the window
		ProfileEditor q = myProfile();
		assertTrue(PlazaTest.await(() -> q.profile != null && "象棋 围棋".equals(q.profile.extraA)));
	}

	static void tap(CellView c) throws Exception {
		Start.run(300);
		Start.tap(c.left + c.width / 2, c.top + c.height / 2);
		Start.run(300);
	}

	/** A tap on the user's own avatar on the Square's card opens its menu (资料, 相册, 微博, 更换头像), where the entry is tapped. */
	static void avatarMenu(String entry) throws Exception {
		Start.run(300);
		assertTrue("the avatar is laid out", PlazaTest.await(() -> TT365View.plazaScreen.avatarRect.width > 0));
		tap(TT365View.plazaScreen.avatarRect);
		NearbyTest.pick(BackgroundScreen.avatarItem, entry);
	}

	/** The colour in the middle of the user's own avatar on the card, as drawn. */
	static int avatarColour() {
		com.tt365.util.HitBox r = TT365View.plazaScreen.avatarRect;
		return DisplayShadow.screen.getPixel(r.left + r.width / 2, r.top + r.height / 2);
	}

	/**
	 * 更换头像: a system avatar, then a photo from the camera cropped, each reaches the server as the user's avatar; 请稍等 上传中... closes;
	 * each shows on the user's card, the photo also after 离去 and a new login, where a tap on it opens its menu.
	 */
	@Test
	public void anAvatarPickedOrPhotographedReachesTheServer() throws Exception {
		String a = PlazaTest.register("av");
		PlazaTest.login(a);
		int grey = avatarColour();
		avatarMenu("更换头像");
		assertTrue(PlazaTest.await(() -> TT365.imagePicker != null)); // the touch worker handles the tap
		ImagePickerPanel picker = TT365.imagePicker;
		picker.selectedTab = 1; // 系统头像
		Start.run(500);
		com.tt365.imagepicker.ImageGridView grid = picker.gridPage;
		Start.tap(grid.bounds.left + grid.gapX + grid.cellSize / 2, grid.bounds.top + grid.gapY + grid.cellSize / 2);
		assertTrue(PlazaTest.await(() -> picker.editor != null));
		EditorPanel editor = picker.editor;
		tap(editor.okButton);
		assertTrue(PlazaTest.await(() -> PlazaTest.serverField("accounts", a, "avatar") != null));
		android.app.ProgressDialog wait = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("上传中...", shadowOf(wait).getMessage().toString());
		assertTrue(PlazaTest.await(() -> !wait.isShowing() && TT365View.progressDialog == null)); // the stored avatar's 'a' 18 closes it
		assertTrue("the new avatar is on my card", PlazaTest.await(() -> avatarColour() != grey));
		DisplayShadow.save("target/avatar-uploaded.png");
		long first = (Long) PlazaTest.serverField("accounts", a, "avatarTag");

		avatarMenu("更换头像");
		editor = TT365.imagePicker.editor;
		tap(editor.takePhotoButton);
		assertTrue(PlazaTest.await(() -> shadowOf(TT365.instance).peekNextStartedActivityForResult() != null));
		Intent camera = shadowOf(TT365.instance).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		try (java.io.OutputStream o = TT365.instance.getContentResolver().openOutputStream((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.RGB_565);
			photo.eraseColor(android.graphics.Color.RED);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(TT365.instance).receiveResult(camera, Activity.RESULT_OK, null);
		Start.run(800);
		tap(editor.okButton);
		assertTrue(PlazaTest.await(() -> (Long) PlazaTest.serverField("accounts", a, "avatarTag") > first));
		assertTrue("the red photo is on my card", PlazaTest.await(() -> (avatarColour() & 0xE0E0E0) == 0xE00000));
		AccountTest.plazaMenu(3); // 离去
		AccountTest.login(a, PlazaTest.PW);
		assertTrue("and after a new login", PlazaTest.await(() -> (avatarColour() & 0xE0E0E0) == 0xE00000));
		DisplayShadow.save("target/avatar-kept.png");
		avatarMenu("资料");
		assertTrue("资料 opens", PlazaTest.await(() -> BackgroundScreen.chatWindow != null));
	}

	/** The card a notice opens (drawn as the device would) is answered by a tap on one of its buttons. */
	static void answerCard(String button) throws Exception {
		Start.run(300);
		android.app.Dialog card = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(card instanceof com.tt365.net.InfoDialog);
		android.view.View v = ((android.view.ViewGroup) card.findViewById(android.R.id.content)).getChildAt(0);
		v.draw(new android.graphics.Canvas(Bitmap.createBitmap(ChatLayout.screenWidth, ChatLayout.screenHeight, Bitmap.Config.ARGB_8888)));
		java.lang.reflect.Field f = v.getClass().getField(button);
		f.setAccessible(true);
		CellView c = (CellView) f.get(v);
		long now = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, c.left + c.width / 2, c.top + c.height / 2, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, c.left + c.width / 2, c.top + c.height / 2, 0));
		Start.run(300);
	}

	/** B asks A; A opens the notice from the badge and refuses on B's card: B is told, neither list changes. */
	@Test
	public void aFriendRequestRefusedOnTheCardTellsTheAsker() throws Exception {
		String a = PlazaTest.register("ra"), b = PlazaTest.register("rb");
		PlazaTest.login(a);
		TT365.noticeQueue.clear();
		peer = new ChatTest.Peer(b, PlazaTest.PW);
		peer.send(39, ChatTest.pstr(a), ChatTest.pstr(a), ChatTest.pstr("一起下棋吧"), new byte[8], ChatTest.pstr(""), ChatTest.bstr("-1.0"),
				ChatTest.bstr("-1.0"));
		assertTrue(PlazaTest.await(() -> TT365.getOpenItemCount() == 1));
		TT365.processNextOp(TT365View.plazaScreen);
		answerCard("cancelButton");
		DataInputStream refused = new DataInputStream(new ByteArrayInputStream(peer.expect(45)));
		assertEquals(39, refused.readByte());
		assertEquals(a, refused.readUTF());
		assertTrue(!((List<?>) PlazaTest.serverField("accounts", b, "friends")).contains(a));
		assertNull(TT365.findItemInRoot(b));
	}

	/** A 男 (signed up by the raw sign-up) and a 女 (signed up by taps, 女 ticked) ask A; each request's card, opened from the badge, shows his 性别. */
	@Test
	public void aFriendRequestsCardShowsTheAskersSex() throws Exception {
		Start.launch();
		String f = AccountTest.unique("qf");
		AccountTest.register(f, PlazaTest.PW);
		String a = PlazaTest.register("qa"), m = PlazaTest.register("qm");
		PlazaTest.login(a);
		TT365.noticeQueue.clear();
		for (String[] asker : new String[][] { { m, "男" }, { f, "女" } }) {
			peer = new ChatTest.Peer(asker[0], PlazaTest.PW);
			peer.send(39, ChatTest.pstr(a), ChatTest.pstr(a), ChatTest.pstr("一起下棋吧"), new byte[8], ChatTest.pstr(""), ChatTest.bstr("-1.0"),
					ChatTest.bstr("-1.0"));
			assertTrue(PlazaTest.await(() -> TT365.getOpenItemCount() == 1));
			PlazaTest.tapBadge();
			assertTrue(PlazaTest.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.tt365.net.InfoDialog
					&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing())); // the touch worker opens it
			android.view.View v = ((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
			Bitmap card = Bitmap.createBitmap(ChatLayout.screenWidth, ChatLayout.screenHeight, Bitmap.Config.ARGB_8888);
			v.draw(new android.graphics.Canvas(card));
			try (java.io.FileOutputStream o = new java.io.FileOutputStream("target/request-card-" + (asker[1].equals("男") ? "m" : "f") + ".png")) {
				card.compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			// The 性别 line, below 用户名 and the name, is that text drawn alone there on the left pane's colour.
			String text = "\u6027  \u522b\uff1a" + asker[1];
			android.graphics.Paint paint = new android.graphics.Paint(ChatLayout.getPaintBelow1());
			paint.setColor(0xFF000000);
			int h = ChatLayout.lineHeightBelow1, top = 2 + h + 6 + 2 * h + h / 2 /* title bar, 用户名, name, half a line */, w = (int) paint.measureText(text) + 2;
			Bitmap alone = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			alone.eraseColor(0xFFA4C0C0 /* the left pane */);
			new android.graphics.Canvas(alone).drawText(text, 2, ChatLayout.ascentBelow1, paint);
			assertTrue("the card's 性别: " + asker[1] + ", as he signed up", matches(card, 0, top, alone, w));
			answerCard("cancelButton");
			assertEquals(39, peer.expect(45)[0]);
			peer.close();
		}
		peer = null;
	}

	/**
	 * A friend request and an application to A's group, kept while A was away, both wait at A's next login: a tap on the badge lists
	 * them, the application's row opens its card (agreed), and the badge then opens the request's card (refused).
	 */
	@Test
	public void aFriendRequestAndAGroupApplicationKeptWhileAwayAreListedAndEachOpens() throws Exception {
		String a = PlazaTest.register("na"), b = PlazaTest.register("nb"), gid = GroupsTest.gid();
		GroupsTest.groupOf(a, gid, "棋友会").close();
		assertTrue(PlazaTest.await(() -> PlazaTest.serverField("online", a, null) == null));
		peer = new ChatTest.Peer(b, PlazaTest.PW);
		peer.send(39, ChatTest.pstr(a), ChatTest.pstr(a), ChatTest.pstr("一起下棋吧"), new byte[8], ChatTest.pstr(""), ChatTest.bstr("-1.0"),
				ChatTest.bstr("-1.0"));
		peer.send(77, ChatTest.pstr(gid), ChatTest.pstr(b), ChatTest.pstr("想入群"));
		peer.expect('a'); // the application is kept for the owner
		TT365.noticeQueue.clear();
		PlazaTest.login(PlazaTest.register("nc")); // the user before A leaves a request unanswered and goes by 离去
		peer.send(39, ChatTest.pstr(TT365.currentName), ChatTest.pstr(TT365.currentName), ChatTest.pstr("你好"), new byte[8], ChatTest.pstr(""),
				ChatTest.bstr("-1.0"), ChatTest.bstr("-1.0"));
		assertTrue(PlazaTest.await(() -> TT365.getOpenItemCount() == 1));
		AccountTest.plazaMenu(3);
		AccountTest.login(a, PlazaTest.PW);
		assertTrue("both wait", PlazaTest.await(() -> TT365.getOpenItemCount() == 2));
		PlazaTest.tapBadge();
		Start.run(300);
		assertTrue("the list opens", PlazaTest.await(() -> TT365.popupMenu.visible)); // the touch worker handles the tap
		ChatTest.handled(); // the touch worker draws the list (its row count) after it shows it
		MessageListView list = TT365.popupMenu.list;
		assertEquals("only A's own", 2, list.itemCount);
		DisplayShadow.save("target/notices.png");
		int row = list.bounds.top + 2 + list.rowHeight + list.rowHeight / 2; // the application's row shows its white text
		assertTrue("the application's row drawn", PlazaTest.await(() -> {
			for (int x = list.bounds.left + 30; x < list.bounds.left + list.bounds.width - 5; x++)
				if ((DisplayShadow.screen.getPixel(x, row) & 0xF0F0F0) == 0xF0F0F0)
					return true;
			return false;
		}));
		tap(list.bounds.left + list.bounds.width / 2, row);
		GroupsTest.answer(com.tt365.net.UserInfoDialog.class, "okButton"); // its card, where the owner agrees
		assertTrue(PlazaTest.await(() -> ((List<?>) PlazaTest.serverField("groups", gid, "members")).contains(b)));
		PlazaTest.tapBadge();
		answerCard("cancelButton"); // the request's card
		assertEquals(39, peer.expect(45)[0]);
	}

	static void tap(int x, int y) throws Exception {
		Start.run(300);
		Start.tap(x, y);
		Start.run(300);
	}

	/** Types into the program's input box, which the Back key commits. */
	static void type(String text) throws Exception {
		assertTrue(PlazaTest.await(() -> TT365.inputState > 0));
		AccountTest.retype(text);
		back();
	}

	/** The device's Back key. */
	static void back() throws Exception {
		TT365.instance.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Start.run(300);
	}

	/** Fills the number box of the dialog shown last and presses 确定. */
	static void enter(int box, String text) throws Exception {
		Start.run(300);
		assertTrue(PlazaTest.await(() -> TT365View.alertDialog != null && TT365View.alertDialog.isShowing() && TT365View.alertDialog.findViewById(box) != null));
		((EditText) TT365View.alertDialog.findViewById(box)).setText(text);
		confirm();
	}

	/** A tap on a friend group's row (or on a friend's avatar) opens its menu, where the entry is tapped. */
	static void menu(TreeNode n, ScrollableList m, String entry) throws Exception {
		Start.run(300);
		assertTrue(n.name + " drawn", PlazaTest.await(() -> n.height > 0));
		Start.tap(n.left + (n.type == TreeNode.TYPE_PLAYLIST ? 5 : n.totalWidth / 2), n.top + n.height / 2);
		ChatTest.handled();
		if (!m.dragging) // that tap only closed a menu left open
			Start.tap(n.left + (n.type == TreeNode.TYPE_PLAYLIST ? 5 : n.totalWidth / 2), n.top + n.height / 2);
		NearbyTest.pick(m, entry);
	}

	/**
	 * 我的好友's menu: 添加组 (one deleted at once), the friend moved there, 重命名, 排序 按性别, 头像尺寸, 显示个性签名; the
	 * friend's 修改显示名 and 固定位置于; all kept over a restart and a new login, where a signature typed goes out and the user stays
	 * online; 删除该组 gives the friend back to the first group.
	 */
	@Test
	public void friendGroupsAndTheFriendsPlaceAreKeptOverARestart() throws Exception {
		String a = PlazaTest.register("fa"), b = befriend(a);
		Start.run(1000); // the lists the server sent after the answer are in
		TreeNode friend = TT365.findItemInRoot(b), mine = friend.parent;
		menu(mine, BackgroundScreen.friendItem, "添加组");
		type("棋友");
		TreeNode group = BackgroundScreen.newGroup;
		assertEquals("棋友", group.name);
		menu(mine, BackgroundScreen.friendItem, "添加组");
		type("临时");
		menu(BackgroundScreen.newGroup, BackgroundScreen.friendItem, "删除该组"); // empty: gone at once
		assertTrue(PlazaTest.await(() -> names(mine.parent.children).equals("[" + mine.name + ", 棋友]"))); // the touch worker handles the tap
		assertEquals("[" + mine.name + ", 棋友]", names(mine.parent.children));
		menu(friend, BackgroundScreen.chatPanel2, "移动到组");
		NearbyTest.pick(BackgroundScreen.dpadLeft, "棋友");
		assertTrue(PlazaTest.await(() -> TT365.findItemInRoot(b).parent == group));
		assertEquals(group, TT365.findItemInRoot(b).parent);
		menu(group, BackgroundScreen.friendItem, "重命名");
		type("象棋友");
		menu(group, BackgroundScreen.friendItem, "排序");
		NearbyTest.pick(BackgroundScreen.eleventhOverlay, "按性别");
		menu(group, BackgroundScreen.friendItem, "头像尺寸");
		enter(R.id.icon_et, "60");
		menu(group, BackgroundScreen.friendItem, "显示个性签名");
		assertTrue(PlazaTest.await(() -> group.showDetail));
		back(); // the menu stays open for more checks
		menu(friend, BackgroundScreen.chatPanel2, "固定位置于"); // before any other setting of the friend makes its folder
		enter(R.id.pos_et, "1");
		assertEquals(0, friend.history.lastSayNo);
		menu(friend, BackgroundScreen.chatPanel2, "修改显示名");
		type("老李");
		assertEquals("老李", friend.alias);

		synchronized (ChatManager.sendThread.receiver) { // the last connection's reader ends only after the new login started its own
			PlazaTest.login(a);
		}
		TreeNode again = TT365.findItemInRoot(b);
		assertEquals("the pin is kept", 0, again.history.lastSayNo);
		assertEquals("象棋友", again.parent.name);
		assertEquals(60, again.parent.iconSize);
		assertEquals(2, again.parent.history.format);
		tap(TT365View.plazaScreen.hitAreaD); // 编辑个性化签名: sent on the new login's connection
		type("常在线");
		assertTrue(PlazaTest.await(() -> "常在线".equals(PlazaTest.serverField("accounts", a, "signature"))));
		Start.run(1000);
		assertEquals("still online", ChatManager.statusNames[ChatManager.defaultStatus], ChatManager.statusText);
		menu(again.parent, BackgroundScreen.friendItem, "删除该组");
		assertTrue(PlazaTest.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing())); // the question, once the touch worker handled the tap
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 确定 of the question
		Start.run(300);
		assertEquals(mine.name, TT365.findItemInRoot(b).parent.name);
	}

	/** 固定位置于 with the box emptied unpins a pinned friend, also over a restart. */
	@Test
	public void anEmptiedPlaceUnpinsAFriendOverARestart() throws Exception {
		String a = PlazaTest.register("pa"), b = befriend(a);
		Start.run(1000);
		TreeNode friend = TT365.findItemInRoot(b);
		menu(friend, BackgroundScreen.chatPanel2, "固定位置于");
		enter(R.id.pos_et, "1");
		assertEquals(0, friend.history.lastSayNo);
		menu(friend, BackgroundScreen.chatPanel2, "固定位置于1"); // the entry names the place
		enter(R.id.pos_et, ""); // 未填写位置号，不固定位置！
		assertEquals(-1, friend.history.lastSayNo);

		PlazaTest.login(a);
		assertEquals("unpinned", -1, TT365.findItemInRoot(b).history.lastSayNo);
	}

	/**
	 * With friends B (online) and C in 我的好友, B moved by 移动到组 to a group made with 添加组, each row counts its
	 * friends online and all: 我的好友 [0/1], the group [1/1]; after 删除此人 on B the group reads [0/0] and the server has dropped B.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void aFriendGroupsRowCountsItsFriendsAfterAMoveAndADelete() throws Exception {
		String a = PlazaTest.register("ka"), b = PlazaTest.register("kb"), c = PlazaTest.register("kc");
		((List<String>) PlazaTest.serverField("accounts", a, "friends")).addAll(java.util.Arrays.asList(b, c)); // as accepted requests keep them
		peer = new ChatTest.Peer(b, PlazaTest.PW); // B is online, C is not
		PlazaTest.login(a);
		TreeNode friend = TT365.findItemInRoot(b), mine = friend.parent;
		menu(mine, BackgroundScreen.friendItem, "添加组");
		type("棋友");
		TreeNode group = BackgroundScreen.newGroup;
		menu(friend, BackgroundScreen.chatPanel2, "移动到组");
		NearbyTest.pick(BackgroundScreen.dpadLeft, "棋友");
		assertTrue(PlazaTest.await(() -> friend.parent == group));
		Start.run(500);
		DisplayShadow.save("target/group-counts-moved.png");
		assertEquals(mine.name + "'s row", "[0/1]", counts(mine));
		assertEquals("棋友's row", "[1/1]", counts(group));
		menu(friend, BackgroundScreen.chatPanel2, "删除此人");
		assertTrue(PlazaTest.await(() -> TT365View.alertDialog.isShowing() && TT365View.alertDialog.findViewById(R.id.checkbox1) != null)); // 删除确认
		confirm();
		assertTrue("the server dropped B", PlazaTest.await(() -> !((List<?>) PlazaTest.serverField("accounts", a, "friends")).contains(b)));
		Start.run(500);
		DisplayShadow.save("target/group-counts-deleted.png");
		assertEquals("棋友's row after the delete", "[0/0]", counts(group));
	}

	/** The counts a friend group's row draws: of "[0/0]" to "[2/2]" drawn alone, the one whose dark pixels best match some place in the row. */
	static String counts(TreeNode row) {
		android.graphics.Paint paint = new android.graphics.Paint(ChatLayout.paintBelow2);
		paint.setColor(0xFF000000);
		android.graphics.Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int h = fm.bottom - fm.top, bw = Math.min(row.totalWidth + 20, DisplayShadow.WIDTH - row.left), bh = row.height;
		int[] band = new int[bw * bh];
		DisplayShadow.screen.getPixels(band, 0, bw, row.left, row.top, bw, bh);
		String best = null;
		int least = Integer.MAX_VALUE;
		for (int on = 0; on <= 2; on++)
			for (int all = on; all <= 2; all++) {
				String text = "[" + on + "/" + all + "]";
				int w = (int) paint.measureText(text) + 2;
				Bitmap alone = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				alone.eraseColor(0xFFFFFFFF);
				new android.graphics.Canvas(alone).drawText(text, 1, -fm.top, paint);
				boolean[] want = new boolean[w * h];
				for (int i = 0; i < want.length; i++)
					want[i] = dark(alone.getPixel(i % w, i / w));
				for (int y = 0; y + h <= bh; y++)
					for (int x = 0; x + w <= bw; x++) {
						int wrong = 0;
						for (int i = 0; i < want.length && wrong < least; i++)
							wrong += want[i] != dark(band[(y + i / w) * bw + x + i % w]) ? 1 : 0;
						if (wrong < least) {
							least = wrong;
							best = text;
						}
					}
			}
		return best;
	}

	static boolean dark(int argb) {
		return ((argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF)) < 3 * 0x80;
	}

	/** 设置 on a friend: 聊天保存, 上线声音 狗叫声, 消息图标 无图标, 消息声音 自定义 (a sound file picked in VoiceRecordPage, then one recorded there); kept over a restart. */
	@Test
	public void aFriendsAlertsAreKeptOverARestart() throws Exception {
		String a = PlazaTest.register("la"), b = befriend(a);
		Start.run(1000);
		TreeNode friend = TT365.findItemInRoot(b);
		menu(friend, BackgroundScreen.chatPanel2, "设置"); // 上线声音 first: no other setting has made the friend's folder
		NearbyTest.pick(BackgroundScreen.actionPad, "上线声音");
		NearbyTest.pick(BackgroundScreen.dpadRight, "狗叫声");
		assertTrue(PlazaTest.await(() -> friend.history != null && friend.history.joinSoundId == 2)); // the touch worker handles the tap
		assertEquals(2, friend.history.joinSoundId);
		back();
		menu(friend, BackgroundScreen.chatPanel2, "设置");
		NearbyTest.pick(BackgroundScreen.actionPad, "聊天保存");
		assertTrue(PlazaTest.await(() -> friend.history.quota == 0));
		assertEquals(0, friend.history.quota);
		back();
		menu(friend, BackgroundScreen.chatPanel2, "设置");
		NearbyTest.pick(BackgroundScreen.actionPad, "消息图标");
		NearbyTest.pick(BackgroundScreen.badgeItem, "无图标");
		assertTrue(PlazaTest.await(() -> friend.history.version == 0));
		assertEquals(0, friend.history.version);
		back();
		menu(friend, BackgroundScreen.chatPanel2, "设置");
		NearbyTest.pick(BackgroundScreen.actionPad, "消息声音");
		NearbyTest.pick(BackgroundScreen.dpadRight, "自定义");
		assertTrue(PlazaTest.await(() -> TT365View.overlay instanceof com.tt365.recorder.VoiceRecordPage));
		com.tt365.recorder.VoiceRecordPage page = (com.tt365.recorder.VoiceRecordPage) TT365View.overlay;
		java.io.File sound = new java.io.File(TT365.instance.getCacheDir(), "ding.amr");
		java.nio.file.Files.write(sound.toPath(), new byte[] { 35, 33, 65, 77, 82, 10, 1, 2 });
		page.panel.onResult(sound.getPath()); // the picked file
		tap(page.panel.okButton);
		assertTrue(PlazaTest.await(() -> friend.history.saySoundId == 6 && !(TT365View.overlay instanceof com.tt365.recorder.VoiceRecordPage)));
		assertEquals(6, friend.history.saySoundId);
		assertEquals("ding.amr", friend.history.saySoundName);
		menu(friend, BackgroundScreen.chatPanel2, "设置"); // then one recorded in its place: 录音, 录音开始, 录音结束
		NearbyTest.pick(BackgroundScreen.actionPad, "消息声音");
		NearbyTest.pick(BackgroundScreen.dpadRight, "自定义");
		assertTrue(PlazaTest.await(() -> TT365View.overlay instanceof com.tt365.recorder.VoiceRecordPage));
		page = (com.tt365.recorder.VoiceRecordPage) TT365View.overlay;
		tap(page.panel.recordButton);
		com.tt365.recorder.SoundSelectPanel panel = page.panel;
		assertTrue(PlazaTest.await(() -> panel.recordPanel != null && panel.recordPanel.recordButton.width > 0));
		tap(page.panel.recordPanel.recordButton);
		assertTrue(PlazaTest.await(() -> com.tt365.recorder.AudioRecorder.outputFile != null));
		Start.run(1000);
		java.io.File recorded = com.tt365.recorder.AudioRecorder.outputFile;
		java.nio.file.Files.write(recorded.toPath(), new byte[] { 35, 33, 65, 77, 82, 10, 3, 4 }); // what the microphone gave (the host's recorder writes nothing)
		tap(page.panel.recordPanel.recordButton);
		Start.run(700);
		assertTrue(PlazaTest.await(() -> recorded.equals(panel.selectedFile)));
		assertEquals(recorded, page.panel.selectedFile);
		tap(page.panel.okButton);

		PlazaTest.login(a);
		ChatHistory kept = TT365.findItemInRoot(b).history;
		assertEquals(0, kept.quota);
		assertEquals(2, kept.joinSoundId);
		assertEquals(0, kept.version);
		assertEquals(6, kept.saySoundId);
		assertEquals(recorded.getName(), kept.saySoundName);
	}

	/**
	 * 背景: a built-in background, made brighter, and a text colour from the colour picker; 设置: the settings panel's
	 * sound, indent and animation switches; all kept over a restart (the plaza's statics as a new process has them).
	 */
	@Test
	public void thePlazaLookAndSettingsAreKeptOverARestart() throws Exception {
		String a = PlazaTest.register("lk");
		PlazaTest.login(a);
		BackgroundScreen s = TT365View.plazaScreen;
		CanvasButton bg = s.navButtons[1];
		Start.run(300);
		background(bg, TT365.backgroundNames[1]);
		Start.run(500);
		background(bg, "背景亮度调整");
		assertTrue(PlazaTest.await(() -> BackgroundScreen.dialog.pressed && BackgroundScreen.dialog.itemBounds[1].width > 0)); // the popup, once the touch worker handled the pick
		com.tt365.util.HitBox brighter = BackgroundScreen.dialog.itemBounds[1];
		tap(brighter); // 变亮
		assertTrue(PlazaTest.await(() -> BackgroundScreen.dialog.selectedIndex == 1)); // the touch worker handles the tap
		Start.tap(BackgroundScreen.dialog.brightSlider.left + 5, brighter.top + brighter.height / 2); // its value
		Start.run(300);
		NearbyTest.pick(BackgroundScreen.brightnessItem, "20");
		background(bg, "前景文字颜色");
		Start.run(300);
		com.tt365.ColorPickerDialog picker = (com.tt365.ColorPickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		float r = (Float) field(picker.picker, "ringRadius");
		int cx = (Integer) field(picker.picker, "viewWidth") / 2, cy = (Integer) field(picker.picker, "viewHeight") / 2 - 10;
		long now = android.os.SystemClock.uptimeMillis();
		picker.picker.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, cx + r, cy, 0)); // red
		picker.picker.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, cx + r, cy, 0));
		picker.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Start.run(300);
		assertEquals(0xFFFF0000, BackgroundScreen.colorNone.getArgb());

		tap(s.topBox); // 菜单
		NearbyTest.pick(s.actionPanel, "设置");
		assertTrue(PlazaTest.await(() -> s.chatPanel != null && s.chatVisible)); // the touch worker opens it
		SettingsPanel settings = s.chatPanel;
		Start.run(300);
		boolean sound = com.tt365.net.ChatManager.canSend;
		Start.tap(settings.bounds.left + 20, settings.bounds.top + settings.headerHeight + settings.itemHeight / 2); // TT声音
		assertTrue(PlazaTest.await(() -> com.tt365.net.ChatManager.canSend != sound)); // the touch worker handles the tap
		assertEquals(!sound, com.tt365.net.ChatManager.canSend);
		tap(settings.bottomBox); // 关闭

		BackgroundScreen.selectedIndex = -1; // a new process starts with none of these
		BackgroundScreen.backgroundMode = BackgroundScreen.backgroundValue = 0;
		BackgroundScreen.colorNone = new com.tt365.util.ArgbColor(0, false);
		com.tt365.net.ChatManager.canSend = sound;
		PlazaTest.login(a);
		assertEquals(1, BackgroundScreen.selectedIndex);
		assertEquals(1, BackgroundScreen.backgroundMode);
		assertEquals(20, BackgroundScreen.backgroundValue);
		assertEquals(0xFFFF0000, BackgroundScreen.colorNone.getArgb());
		assertEquals(!sound, com.tt365.net.ChatManager.canSend);
	}

	/** 设置: a tap on the panel's title strip (请设置：) switches no setting. */
	@Test
	public void aTapOnTheSettingsTitleSwitchesNothing() throws Exception {
		PlazaTest.login(PlazaTest.register("st"));
		BackgroundScreen s = TT365View.plazaScreen;
		tap(s.topBox); // 菜单
		NearbyTest.pick(s.actionPanel, "设置");
		assertTrue(PlazaTest.await(() -> s.chatPanel != null && s.chatVisible)); // the touch worker opens it
		SettingsPanel settings = s.chatPanel;
		Start.run(300);
		boolean sound = ChatManager.canSend;
		tap(settings.bounds.left + 20, settings.bounds.top + settings.headerHeight / 2);
		ChatTest.handled();
		assertEquals(sound, ChatManager.canSend);
		tap(settings.bottomBox); // 关闭
	}

	/** 背景 of the plaza's bar, then a row of its menu. */
	static void background(CanvasButton bg, String row) throws Exception {
		for (int i = 0; i < 2 && !BackgroundScreen.backgroundItem.dragging; i++) { // a first tap may only close another menu
			Start.tap(bg.x + bg.borderWidth / 2, bg.y + bg.height / 2);
			ChatTest.handled();
		}
		NearbyTest.pick(BackgroundScreen.backgroundItem, row);
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** 资料 on a friend: the profile the friend submitted, shown without 编辑 and 提交; the friend's row (显示个性签名) shows the signature set on their card. */
	@Test
	@SuppressWarnings("unchecked")
	public void aFriendsProfileIsShownReadOnly() throws Exception {
		String a = PlazaTest.register("oa"), b = PlazaTest.register("ob");
		PlazaTest.login(a);
		tap(TT365View.plazaScreen.hitAreaD); // 编辑个性化签名, before they are friends: B's list brings it
		type("象棋爱好者");
		((List<String>) PlazaTest.serverField("accounts", a, "friends")).add(b); // as an accepted request keeps them
		((List<String>) PlazaTest.serverField("accounts", b, "friends")).add(a);
		ProfileEditor mine = myProfile();
		press(mine, mine.editButton);
		mine.editedProfile.extraA = "围棋";
		java.lang.reflect.Method changed = ProfileEditor.class.getDeclaredMethod("updateSaveEnabled");
		changed.setAccessible(true);
		changed.invoke(mine);
		Start.run(200);
		press(mine, mine.submitButton);
		assertTrue(PlazaTest.await(() -> !mine.committing && "围棋".equals(mine.profile.extraA)));
		press(mine, mine.closeButton);

		PlazaTest.login(b);
		TreeNode friend = TT365.findItemInRoot(a);
		assertEquals("象棋爱好者", friend.signature);
		menu(friend.parent, BackgroundScreen.friendItem, "显示个性签名");
		assertTrue(PlazaTest.await(() -> friend.parent.showDetail)); // the touch worker handles the pick
		back();
		DisplayShadow.save("target/friend-signature.png");
		menu(friend, BackgroundScreen.chatPanel2, "资料");
		assertTrue(PlazaTest.await(() -> BackgroundScreen.chatWindow != null && BackgroundScreen.chatWindow != mine)); // the touch worker handles the tap
		ProfileEditor p = BackgroundScreen.chatWindow;
		assertTrue(PlazaTest.await(() -> p.profile != null && "围棋".equals(p.profile.extraA)));
		assertEquals(a, p.profile.name);
		assertTrue(!p.isOwnProfile && p.editButton == null && p.submitButton == null);
	}

	/**
	 * A saves 性别 女 in 资料 by taps: his friend B's card of A shows 女, and 按性别 orders B's friends A and C (男 from sign-up) by it in
	 * the list's direction (by name A comes first); after 离去 and a new login A's own 资料 shows 女.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void theSexSavedInMyProfileIsShownToFriendsAndSortsThem() throws Exception {
		String a = PlazaTest.register("sxa"), b = PlazaTest.register("sxb"), c = PlazaTest.register("sxc");
		((List<String>) PlazaTest.serverField("accounts", b, "friends")).addAll(java.util.Arrays.asList(a, c)); // as accepted requests keep them
		PlazaTest.login(a);
		avatarMenu("资料");
		assertTrue(PlazaTest.await(() -> BackgroundScreen.chatWindow != null));
		ProfileEditor mine = BackgroundScreen.chatWindow;
		tap(mine.editButton);
		tap(mine.fieldBoxes[0]);
		NearbyTest.pick(mine.primaryList, "女");
		tap(mine.submitButton);
		assertTrue(PlazaTest.await(() -> Integer.valueOf(2).equals(PlazaTest.serverField("accounts", a, "sex"))));
		tap(mine.closeButton);

		PlazaTest.login(b);
		TreeNode friend = TT365.findItemInRoot(a), group = friend.parent;
		menu(friend, BackgroundScreen.chatPanel2, "资料");
		assertTrue(PlazaTest.await(() -> BackgroundScreen.chatWindow != null && BackgroundScreen.chatWindow != mine));
		assertTrue("B's card of A shows 女", PlazaTest.await(() -> shows(BackgroundScreen.chatWindow.fieldBoxes[0], "女")));
		DisplayShadow.save("target/friend-sex.png");
		tap(BackgroundScreen.chatWindow.closeButton);
		menu(group, BackgroundScreen.friendItem, "排序");
		NearbyTest.pick(BackgroundScreen.eleventhOverlay, "按性别");
		java.util.function.Function<String, Integer> at = n -> java.util.Arrays.asList(group.children).indexOf(TT365.findItemInRoot(n));
		assertTrue("ordered by sex", PlazaTest.await(() -> at.apply(c) < at.apply(a) == group.history.loaded)); // 男 first when ascending
		Start.run(500);
		DisplayShadow.save("target/friends-by-sex.png");

		AccountTest.plazaMenu(3); // 离去
		AccountTest.login(a, PlazaTest.PW);
		avatarMenu("资料");
		assertTrue("my own 资料 shows 女", PlazaTest.await(() -> BackgroundScreen.chatWindow != null && shows(BackgroundScreen.chatWindow.fieldBoxes[0], "女")));
		DisplayShadow.save("target/my-sex.png");
	}

	/** Whether a profile's box shows the text: its dark pixels are those of the text drawn alone where the box draws it. */
	static boolean shows(com.tt365.util.HitBox box, String text) {
		Bitmap alone = Bitmap.createBitmap(box.width, box.height, Bitmap.Config.ARGB_8888);
		alone.eraseColor(0xFFFFFFFF);
		android.graphics.Paint paint = new android.graphics.Paint(ChatLayout.getSizePaint());
		paint.setColor(0xFF000000);
		new android.graphics.Canvas(alone).drawText(text, 3, (box.height - ChatLayout.lineHeight) / 2 + ChatLayout.ascent, paint);
		return matches(DisplayShadow.screen, box.left, box.top, alone, box.width - 40); // the arrow is drawn right of the text
	}

	/** Whether the shown bitmap at (left, top), over the first width columns, has the dark pixels of the text drawn alone. */
	static boolean matches(Bitmap shown, int left, int top, Bitmap alone, int width) {
		int ink = 0, wrong = 0;
		for (int x = 0; x < width; x++)
			for (int y = 0; y < alone.getHeight(); y++) {
				boolean want = (alone.getPixel(x, y) & 0xFF) < 0x80, got = (shown.getPixel(left + x, top + y) & 0xFF) < 0x80;
				ink += want ? 1 : 0;
				wrong += want != got ? 1 : 0;
			}
		return ink > 20 && wrong < ink / 5;
	}

	/** Taps the middle of a box the program drew. */
	static void tap(com.tt365.util.HitBox r) throws Exception {
		Start.run(300);
		Start.tap(r.left + r.width / 2, r.top + r.height / 2);
		Start.run(300);
	}

	/** 黑名单 lists the friends; 朋友圈我不看他微博 set on one is kept by the server, which leaves the friend's post out of my circle. */
	@Test
	@SuppressWarnings("unchecked")
	public void theFriendCircleBlacklistHidesAFriendsPosts() throws Exception {
		String me = PlazaTest.register("bm"), friend = PlazaTest.register("bf");
		((List<String>) PlazaTest.serverField("accounts", me, "friends")).add(friend); // as an accepted request keeps them
		((List<String>) PlazaTest.serverField("accounts", friend, "friends")).add(me);
		PlazaTest.login(friend);
		WeiboAlbumTest.myPost("不给他看", null);
		new WeiboAlbumTest().logOut(); // the friend's page closed, as NearbyTest leaves its poster
		PlazaTest.login(me);
		BackgroundScreen s = TT365View.plazaScreen;
		s.onItemClick(1, "黑名单", BackgroundScreen.blacklistMenu);
		com.tt365.net.BlacklistView view = s.activeView;
		int row = java.util.Arrays.asList(view.names).indexOf(friend);
		assertTrue(row >= 0);
		tap(view.optionOneRects[row]);
		assertTrue(PlazaTest.await(() -> view.optionOneChecked[row])); // the touch worker handles the tap
		tap(view.confirmButton);
		assertTrue(PlazaTest.await(() -> Integer.valueOf(1).equals(((Map<?, ?>) PlazaTest.serverField("accounts", me, "deny")).get(friend))));

		s.onItemClick(2, "打开", BackgroundScreen.blacklistMenu);
		com.tt365.blacklist.data.WeiboPage circle = TT365.activePage;
		assertTrue(PlazaTest.await(() -> !circle.loading));
		assertEquals(0, circle.rows.size());
		circle.close();
	}

	/** The names of the friend groups (those before the chat groups). */
	static String names(TreeNode[] nodes) {
		List<String> n = new java.util.ArrayList<String>();
		for (TreeNode t : nodes)
			if (t.nodeType == 1)
				n.add(t.name);
		return n.toString();
	}

	/** A asks B; B opens the notice from the badge and accepts on A's card (确定): A is in B's list, and no notice (申请加入群) is left to open. */
	@Test
	public void aFriendRequestAcceptedOnTheCardLeavesNoGroupPrompt() throws Exception {
		String a = PlazaTest.register("ka"), b = PlazaTest.register("kb");
		PlazaTest.login(b);
		TT365.noticeQueue.clear();
		peer = new ChatTest.Peer(a, PlazaTest.PW);
		peer.send(39, ChatTest.pstr(b), ChatTest.pstr(b), ChatTest.pstr("一起下棋吧"), new byte[8], ChatTest.pstr(""), ChatTest.bstr("-1.0"),
				ChatTest.bstr("-1.0"));
		assertTrue(PlazaTest.await(() -> TT365.getOpenItemCount() == 1));
		PlazaTest.tapBadge();
		answerCard("confirmButton");
		assertTrue(PlazaTest.await(() -> TT365.findItemInRoot(a) != null)); // B's list (10) comes after anything else the acceptance sends B
		assertEquals("no notice waits", 0, TT365.getOpenItemCount());
	}

	/** 资料 on my own card, then 关闭: the Square is drawn again at once, my card's avatar where the profile was. */
	@Test
	public void closingMyProfileDrawsTheSquareAtOnce() throws Exception {
		PlazaTest.login(PlazaTest.register("pz"));
		int grey = 0xFFAAAAAA; // the default avatar on my card
		avatarMenu("资料");
		assertTrue(PlazaTest.await(() -> BackgroundScreen.chatWindow != null && avatarColour() != grey)); // the profile covers the card
		ProfileEditor p = BackgroundScreen.chatWindow;
		tap(p.closeButton);
		assertTrue(PlazaTest.await(() -> p.destroyed));
		assertTrue("the Square is drawn", PlazaTest.await(() -> avatarColour() == grey));
		DisplayShadow.save("target/profile-closed.png");
	}

	/** 身高 in my 资料: its last row, 200cm以上, picked by taps and submitted, shows as picked when 资料 is opened again. */
	@Test
	public void theTallestHeightSavedInMyProfileShowsAsPicked() throws Exception {
		String a = PlazaTest.register("ph");
		PlazaTest.login(a);
		avatarMenu("资料");
		assertTrue(PlazaTest.await(() -> BackgroundScreen.chatWindow != null));
		ProfileEditor mine = BackgroundScreen.chatWindow;
		tap(mine.editButton);
		for (int i = 0; i < 4 && (mine.fieldBoxes[4].top <= 0 || mine.fieldBoxes[4].top + mine.fieldBoxes[4].height > 760); i++)
			PlazaTest.drag(600, 400); // 身高 lies below the screen's foot
		tap(mine.fieldBoxes[4]);
		ScrollableList l = mine.primaryList;
		assertTrue(PlazaTest.await(() -> l.dragging && java.util.Arrays.asList(l.labels).contains("200cm以上")));
		for (int i = 0; i < 20 && l.bounds.top + 2 + l.scrollOffset + l.getRowHeight() * l.labels.length > l.bounds.top + l.bounds.height; i++)
			LobbyTest.dragUp(l); // to its last row
		LobbyTest.tapRow(l, "200cm以上");
		tap(mine.submitButton);
		assertTrue(PlazaTest.await(() -> Integer.valueOf(Short.MAX_VALUE).equals(PlazaTest.serverField("accounts", a, "height"))));
		tap(mine.closeButton);

		avatarMenu("资料");
		assertTrue(PlazaTest.await(() -> BackgroundScreen.chatWindow != null && BackgroundScreen.chatWindow != mine));
		ProfileEditor again = BackgroundScreen.chatWindow;
		for (int i = 0; i < 4 && (again.fieldBoxes[4].top <= 0 || again.fieldBoxes[4].top + again.fieldBoxes[4].height > 760); i++)
			PlazaTest.drag(600, 400);
		assertTrue("200cm以上 shows", PlazaTest.await(() -> shows(again.fieldBoxes[4], "200cm以上")));
		DisplayShadow.save("target/my-height.png");
	}
}
