package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tt365.net.ChatManager;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.ProfileEditor;

/**
 * Contacts, profile and groups (jobs 33, 34, 35, 40, 41): the program is user A, logged in; user B is this test, a raw client of the
 * stand-in server on the chat connection.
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
		DataInputStream added = new DataInputStream(new ByteArrayInputStream(peer.expect(96)));
		added.readByte();
		assertEquals(a, added.readUTF());
		assertTrue(PlazaTest.await(() -> TT365.findItemInRoot(b) != null));
		assertTrue(((List<?>) PlazaTest.serverField("accounts", a, "friends")).contains(b));
		assertTrue(((List<?>) PlazaTest.serverField("accounts", b, "friends")).contains(a));
		return b;
	}

	@Test
	public void aFriendRequestAcceptedPutsEachInTheOthersList() throws Exception {
		befriend(PlazaTest.register("ca"));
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
}
