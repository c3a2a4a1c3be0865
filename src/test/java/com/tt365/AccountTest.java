package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.tt365.net.ChatManager;
import com.tt365.server.StandInServer;

/** The account jobs against the stand-in server: register, log in to the plaza, change the password, refusals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class AccountTest {

	/** Main menu 注册: the dialog fetches a captcha; the user fills it in and taps 注册. */
	static String register(String name, String password) throws Exception {
		MainMenuScreen menu = TT365View.mainScreen;
		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + 2 * (menu.itemHeight + menu.itemSpacing) + menu.itemHeight / 2);
		answered();
		LoginDialog dialog = MainMenuScreen.chessBoard;
		assertTrue(dialog.showing);
		assertNotNull("captcha shown", dialog.avatarImage);
		LoginDialog.userName = name;
		LoginDialog.password = password;
		LoginDialog.digitsText = StandInServer.captchas.get(TT365.currentKey);
		LoginDialog.gender = 1;
		Start.tap(dialog.buttons[0].bounds.left + dialog.buttons[0].bounds.width / 2,
				dialog.buttons[0].bounds.top + dialog.buttons[0].bounds.height / 2);
		answered();
		return lastMessage();
	}

	/** Main menu 进入, then the login screen's fields and its 登录 button's call. */
	static void login(String name, String password) throws Exception {
		TT365.mainView.applyTitles();
		Start.run(300);
		MainMenuScreen.userName = name;
		MainMenuScreen.password = password;
		LoginScreen.login();
		answered();
	}

	/** Main menu 设置 → 修改密码: the panel's three fields, then 提交; then 返回 to the menu. */
	static String changePassword(String name, String old, String fresh) throws Exception {
		MainMenuScreen menu = TT365View.mainScreen;
		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + menu.itemHeight + menu.itemSpacing + menu.itemHeight / 2);
		Start.run(500);
		tap(menu.playerScreen.changePwdButton);
		ChangePasswordPanel panel = menu.playerScreen.subPanel;
		ChangePasswordPanel.usernameText = name;
		ChangePasswordPanel.oldPasswordText = old;
		ChangePasswordPanel.newPasswordText = fresh;
		tap(panel.submitButton);
		answered();
		tap(menu.playerScreen.bottomBox);
		assertEquals(MainMenuScreen.STATE_MENU, menu.screenState);
		return lastMessage();
	}

	static void tap(CellView button) throws Exception {
		Start.run(300);
		Start.tap(button.left + button.width / 2, button.top + button.height / 2);
		Start.run(300);
	}

	/** 登出: back to the main menu, as the plaza's logout does. */
	static void home() throws Exception {
		BackgroundScreen.logoutCurrentUser();
		Start.run(500);
	}

	/** Waits for the server's answer: the connection thread the last action started has ended. */
	static void answered() throws Exception {
		Start.run(200);
		for (int i = 0; i < 100 && TT365.connectThread != null && TT365.connectThread.isAlive(); i++)
			Start.run(100);
		Start.run(300);
	}

	/** The message of the last 提示 box shown (not a progress box). */
	static String lastMessage() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
		return null;
	}

	static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
	}

	@After
	public void logOut() {
		TT365.instance.goHome();
		ChatManager.shutdownThreads();
	}

	@Test
	public void registersThenLogsInToThePlaza() throws Exception {
		Start.launch();
		String name = unique("reg");
		TreeNode before = TT365.rootNode;
		assertEquals("注册成功！您的帐号是" + name, register(name, "pw1"));
		assertEquals(name, TT365.itemNames[0]);
		assertTrue("registration logs in: a new Square tree", TT365.rootNode != before && TT365.rootNode.children.length > 0);

		home();
		assertEquals("logout drops the tree", null, TT365.rootNode);
		login(name, "pw1");
		assertEquals(2, TT365View.getMode());
		assertNotNull(TT365View.plazaScreen);
		assertEquals("游戏大厅", TT365.rootNode.children[TT365.rootNode.children.length - 1].name);
		assertTrue("the tree is drawn", TT365View.plazaScreen.contentWidth > 0);
	}

	@Test
	public void changesThePasswordAndRefusesWrongPasswordUnknownUserAndTakenName() throws Exception {
		Start.launch();
		String name = unique("ref");
		register(name, "right");

		home();
		assertEquals("修改失败，原因：原密码不对！", changePassword(name, "wrong", "new"));
		assertEquals("修改成功，新密码已生效！", changePassword(name, "right", "new"));
		assertEquals("new", TT365.itemPasswords[0]);

		home();
		login(name, "right");
		assertEquals("密码不对！", lastMessage());
		assertEquals(TT365View.MODE_MAIN, TT365View.getMode());

		String nobody = unique("nobody");
		login(nobody, "x");
		assertEquals("帐号" + nobody + "不存在！", lastMessage());
		assertEquals(TT365View.MODE_MAIN, TT365View.getMode());

		assertEquals("帐号" + name + "已被注册！", register(name, "other"));
		LoginDialog dialog = MainMenuScreen.chessBoard;
		Start.tap(dialog.buttons[1].bounds.left + dialog.buttons[1].bounds.width / 2,
				dialog.buttons[1].bounds.top + dialog.buttons[1].bounds.height / 2);
		Start.run(300);
		assertEquals(null, MainMenuScreen.chessBoard);
	}
}
