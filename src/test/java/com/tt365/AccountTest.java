/*
 * Drives the app's account screens under Robolectric by tapping computed screen points, typing
 * through the focused EditText and reading the newest alert box as the server's answer. The
 * helpers register, login, type, changePassword and home feed the tests, and they all work on
 * static state held by TT365, MainMenuScreen, LoginScreen and TT365View, so each test must call
 * Start.launch (or a PlazaTest login) before using them. answered waits on TT365.connectThread,
 * the thread a tap starts to reach the server. After each test, logOut goes home and stops the
 * chat threads, so the next test starts with no session and no chat threads left running.
 */
package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.tt365.net.ChatManager;
import com.tt365.server.StandInServer;

/**
 * The account jobs against the stand-in server: register, log in to the plaza, a guest, change the
 * password, refusals, log out, the upgrade prompt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class AccountTest {

	/** Main menu 注册: the dialog fetches a captcha; the user fills it in and taps 注册. */
	static String register(String name, String password) throws Exception {
		MainMenuScreen menu = TT365View.mainScreen;
		// Taps the middle of the third menu row (index 2): y = menuY + 2 × (itemHeight +
		// itemSpacing) + itemHeight / 2. For example, menuY 100, itemHeight 40 and spacing 10 give
		// 100 + 100 + 20 = 220.
		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + 2 * (menu.itemHeight + menu.itemSpacing) + menu.itemHeight / 2);
		assertTrue(PlazaTest.await(() -> MainMenuScreen.chessBoard != null)); // the touch worker opens it and starts the captcha's fetch
		answered();
		LoginDialog dialog = MainMenuScreen.chessBoard;
		assertTrue(dialog.showing);
		assertTrue("captcha shown", PlazaTest.await(() -> dialog.avatarImage != null)); // its fetch may end after the dialog opens
		type(LoginDialog.userNameBox, name);
		type(LoginDialog.passwordBox, password);
		// The answer is looked up in the server's captcha map under TT365.currentKey, which is the
		// key of the picture the dialog fetched. That is why this line must come after the wait
		// for the captcha picture.
		type(LoginDialog.digitsBox, StandInServer.captchas.get(TT365.currentKey)); // the digits the picture shows
		// Picks 女; registerRefusesAWrongCaptcha... checks that the server then stores sex 2.
		tap(LoginDialog.femaleBox);
		tap(dialog.buttons[0]);
		answered();
		// Returns the server's answer as the newest 提示 box shows it, or null if no such box was
		// shown.
		return lastMessage();
	}

	/** Main menu 进入, then the name and password typed into the login screen's boxes and 登录. */
	static void login(String name, String password) throws Exception {
		// A fixed screen point rather than one computed from a widget, so it only holds for the
		// layout these tests draw.
		Start.tap(179, 37);
		Start.run(300);
		// The width check matters because tap(box) aims at the box's middle; before layout the box
		// sits at zero size, and the tap would miss the field.
		assertTrue(PlazaTest.await(() -> MainMenuScreen.gameBoard != null && MainMenuScreen.gameBoard.pendingLogin && LoginScreen.userNameBox.width > 0)); // the login screen is shown and its boxes laid out as it is drawn
		type(LoginScreen.userNameBox, name);
		type(LoginScreen.passwordBox, password);
		tap(MainMenuScreen.gameBoard.buttons[0]);
		answered();
	}

	/** Taps a box on screen, then types into the text box that opens over it. */
	static void type(com.tt365.util.Frame box, String text) throws Exception {
		tap(box);
		assertTrue(PlazaTest.await(() -> { // the touch worker has opened it over the box
			android.view.View v = TT365.mainView.getRootView().findFocus();
			// The focused view must be a shown EditText whose top and bottom span the vertical
			// middle of the tapped box. This keeps the typing out of an older text box that still
			// has focus.
			return v instanceof android.widget.EditText && v.isShown() && v.getTop() <= box.top + box.height / 2 && v.getBottom() >= box.top + box.height / 2;
		}));
		retype(text);
	}

	/** Types into the text box on screen that has focus, what it holds deleted first. */
	static void retype(String text) throws Exception {
		// The cursor moves to the end first, so each DEL removes the character before it. A box
		// holding "abc" takes three DELs and is then empty.
		Start.key(android.view.KeyEvent.KEYCODE_MOVE_END);
		for (int n = ((android.widget.EditText) Start.box()).length(); n > 0; n--)
			Start.key(android.view.KeyEvent.KEYCODE_DEL);
		Start.type(text);
	}

	static void tap(com.tt365.util.Frame box) throws Exception {
		// Taps the centre of a Frame, then gives the app 300 ms to handle the tap.
		Start.tap(box.left + box.width / 2, box.top + box.height / 2);
		Start.run(300);
	}

	/** Main menu 设置 → 修改密码: the panel's three fields, then 提交; then 返回 to the menu. */
	static String changePassword(String name, String old, String fresh) throws Exception {
		MainMenuScreen menu = TT365View.mainScreen;
		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + menu.itemHeight + menu.itemSpacing + menu.itemHeight / 2);
		Start.run(500);
		tap(menu.playerScreen.changePwdButton);
		ChangePasswordPanel panel = menu.playerScreen.subPanel;
		type(ChangePasswordPanel.usernameBox, name);
		type(ChangePasswordPanel.oldPasswordBox, old);
		type(ChangePasswordPanel.newPasswordBox, fresh);
		DisplayShadow.save("target/account-password.png");
		tap(panel.submitButton);
		answered();
		tap(menu.playerScreen.bottomBox);
		assertEquals(MainMenuScreen.STATE_MENU, menu.screenState);
		return lastMessage();
	}

	/** Taps the middle of a button of the login screen or the register dialog. */
	static void tap(TextLabel button) throws Exception {
		// TextLabel keeps its rectangle in bounds, unlike Frame and CellView, which carry
		// left/top/width/height themselves.
		Start.tap(button.bounds.left + button.bounds.width / 2, button.bounds.top + button.bounds.height / 2);
		Start.run(300);
	}

	static void tap(CellView button) throws Exception {
		// Unlike the other tap overloads, this one runs 300 ms before the tap too. The button's
		// left and top are read only after that, once pending drawing has laid it out.
		Start.run(300);
		Start.tap(button.left + button.width / 2, button.top + button.height / 2);
		Start.run(300);
	}

	/** 登出: back to the main menu, as the plaza's logout does. */
	static void home() throws Exception {
		// Calls the plaza's logout directly instead of tapping its menu, then lets the app settle
		// for 500 ms.
		BackgroundScreen.logoutCurrentUser();
		Start.run(500);
	}

	/** Waits for the server's answer: the connection thread the last action started has ended. */
	static void answered() throws Exception {
		Start.run(200);
		// Polls in 100 ms steps, at most 100 times (about 10 s), and stops as soon as
		// connectThread is null or has ended. If the action started no thread, the loop does not
		// run and only the fixed 200 + 300 ms are waited.
		for (int i = 0; i < 100 && TT365.connectThread != null && TT365.connectThread.isAlive(); i++)
			Start.run(100);
		Start.run(300);
	}

	/** The message of the last 提示 box shown (not a progress box). */
	public static String lastMessage() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog back. ProgressDialog extends AlertDialog, so the extra test
		// is needed to skip 连接中-style progress boxes and return the real answer.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog))
				return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
		return null;
	}

	static String unique(String prefix) {
		// Takes the nanosecond clock mod 10^9 and writes it in base 36, giving at most six
		// characters. For example, 123456789 becomes "21i3v9", so "reg" + that is "reg21i3v9".
		// Each call yields a name the server has most likely not seen.
		return prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
	}

	@After
	public void logOut() {
		// Shared static state (the logged-in user, the Square tree, the chat threads) would
		// otherwise carry into the next test.
		TT365.instance.goHome();
		ChatManager.shutdownThreads();
	}

	@Test
	public void registersThenLogsInToThePlaza() throws Exception {
		Start.launch();
		String name = unique("reg");
		TreeNode before = TT365.rootNode;
		// Registering also logs in, so the new account is stored first in the saved list and a
		// fresh root tree replaces the previous one.
		assertEquals("注册成功！您的帐号是" + name, register(name, "pw1"));
		assertEquals(name, TT365.itemNames[0]);
		assertTrue("registration logs in: a new Square tree", TT365.rootNode != before && TT365.rootNode.children.length > 0);

		home();
		assertEquals("logout drops the tree", null, TT365.rootNode);
		// An empty password is refused with a 提示 box and the app stays on the main menu. The name
		// stays typed, so only the password box is filled in next.
		login(name, "");
		assertEquals("密码不能为空！", lastMessage());
		assertEquals(TT365View.MODE_MAIN, TT365View.getMode());
		type(LoginScreen.passwordBox, "pw1");
		DisplayShadow.save("target/account-login.png");
		tap(MainMenuScreen.gameBoard.buttons[0]);
		answered();
		// Mode 2 is the one the plaza runs in, as the non-null plazaScreen checked next confirms.
		assertEquals(2, TT365View.getMode());
		assertNotNull(TT365View.plazaScreen);
		assertEquals("游戏大厅", TT365.rootNode.children[TT365.rootNode.children.length - 1].name);
		assertTrue("the tree is drawn", TT365View.plazaScreen.contentWidth > 0);
	}

	/** A password of 32 letters registers and logs in as a short one does. */
	@Test
	public void aLongPasswordRegistersAndLogsIn() throws Exception {
		Start.launch();
		String name = unique("long");
		TreeNode before = TT365.rootNode;
		assertEquals("注册成功！您的帐号是" + name, register(name, "correcthorsebatterystaplesixteen"));
		assertTrue("registration logs in: a new Square tree", TT365.rootNode != before && TT365.rootNode.children.length > 0);
	}

	@Test
	public void changesThePasswordAndRefusesWrongPasswordUnknownUserAndTakenName() throws Exception {
		Start.launch();
		String name = unique("ref");
		register(name, "right");

		home();
		// Password changes are done from the main menu while logged out. The wrong old password
		// comes first; after the right one, the saved password in slot 0 follows the change.
		assertEquals("修改失败，原因：原密码不对！", changePassword(name, "wrong", "new"));
		assertEquals("修改成功，新密码已生效！", changePassword(name, "right", "new"));
		assertEquals("new", TT365.itemPasswords[0]);

		home();
		// The old password no longer works once the change has taken effect.
		login(name, "right");
		assertEquals("密码不对！", lastMessage());
		assertEquals(TT365View.MODE_MAIN, TT365View.getMode());

		String nobody = unique("nobody");
		login(nobody, "x");
		assertEquals("帐号" + nobody + "不存在！", lastMessage());
		assertEquals(TT365View.MODE_MAIN, TT365View.getMode());

		// The refusal is searched among all shown dialogs rather than taken from lastMessage,
		// because a later box may come after it.
		register(name, "other"); // (a chat connection of the old password may speak last)
		assertTrue("the taken name refused", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& ("帐号" + name + "已被注册！").equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		LoginDialog dialog = MainMenuScreen.chessBoard;
		// Taps the dialog's second button, which closes the register dialog and clears
		// MainMenuScreen.chessBoard.
		Start.tap(dialog.buttons[1].bounds.left + dialog.buttons[1].bounds.width / 2,
				dialog.buttons[1].bounds.top + dialog.buttons[1].bounds.height / 2);
		Start.run(300);
		assertEquals(null, MainMenuScreen.chessBoard);
	}

	@Test
	public void anEmptyNameLogsInAsAGuestForGamesOnly() throws Exception {
		Start.launch();
		TT365.mainView.applyTitles();
		Start.run(300);
		// Sets the empty name and password directly instead of typing them, so 登录 goes down the
		// guest path.
		MainMenuScreen.userName = "";
		MainMenuScreen.password = "";
		tap(MainMenuScreen.gameBoard.buttons[0]); // 登录 with no name asks first
		MainMenuTest.yes();
		answered();
		assertEquals(2, TT365View.getMode());
		// A guest gets a generated name starting with "sol_", has no chat connection and is not
		// added to the saved accounts.
		assertTrue(TT365.currentTitle, TT365.currentTitle.startsWith("sol_"));
		assertTrue("the Square's games", TT365.rootNode.children.length > 0);
		assertNull("no chat connection for a guest", ChatManager.sendThread);
		assertFalse("a guest is not saved", Arrays.asList(TT365.itemNames).contains(""));

		// Each tap loads that node's children from the server in the background, so every level is
		// awaited before it is indexed.
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[1];
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		TreeNode room = zone.children[0];
		PlazaTest.tap(room);
		assertTrue(PlazaTest.await(() -> room.host != null));
		// The room's session is cached under the four sortIndex values joined by "-". For example,
		// sortIndex values 1, 2, 0 and 0 give the key "1-2-0-0".
		com.tt365.board.ChatSession s = (com.tt365.board.ChatSession) TT365.getImageFromCache(plaza.sortIndex + "-" + game.sortIndex + "-" + zone.sortIndex + "-" + room.sortIndex);
		try {
			assertTrue("the guest enters a game room", PlazaTest.await(() -> s.room != null && s.userId > 0));
			assertTrue(TT365.currentName, TT365.currentName.startsWith("sol_"));
		} finally {
			// Ends the game in finally, so the room's session does not outlive a failed assertion.
			s.onGameEnd();
			Start.run(300);
		}
	}

	@Test
	public void registerRefusesAWrongCaptchaAnswerAndTheNextTryGetsANewPicture() throws Exception {
		Start.launch();
		String name = unique("cap");
		MainMenuScreen menu = TT365View.mainScreen;
		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + 2 * (menu.itemHeight + menu.itemSpacing) + menu.itemHeight / 2);
		assertTrue(PlazaTest.await(() -> MainMenuScreen.chessBoard != null));
		ChatTest.handled(); // the touch worker starts the captcha's fetch after opening the dialog, so answered() waits for it
		answered();
		LoginDialog dialog = MainMenuScreen.chessBoard;
		assertTrue("the captcha picture", dialog.avatarImage != null && dialog.avatarImage.width > 0);
		String key = TT365.currentKey;
		type(LoginDialog.userNameBox, name);
		type(LoginDialog.passwordBox, "pw");
		// The extra "9" makes the answer one digit longer than the picture's, so the server must
		// refuse it.
		type(LoginDialog.digitsBox, StandInServer.captchas.get(key) + "9");
		DisplayShadow.save("target/account-register.png");
		tap(LoginDialog.femaleBox);
		tap(dialog.buttons[0]);
		answered();
		assertEquals("验证码不对！", lastMessage());
		assertFalse(Arrays.asList(TT365.itemNames).contains(name));

		tap(dialog.buttons[0]); // that picture is used up: a new one comes
		answered();
		assertEquals("图片验证码已过期，请用的图片验证码重新注册！", lastMessage());
		// The refused picture cannot be reused; a new key and picture replace it, and the retry
		// answers that new picture.
		assertNotEquals(key, TT365.currentKey);
		type(LoginDialog.digitsBox, StandInServer.captchas.get(TT365.currentKey));
		tap(dialog.buttons[0]);
		answered();
		assertEquals("注册成功！您的帐号是" + name, lastMessage());
		assertEquals("stored and selected", name, TT365.itemNames[TT365.currentItemIndex]);
		assertEquals("pw", TT365.itemPasswords[TT365.currentItemIndex]);
		// serverField reads the account record's private sex field from the server, where 2 stands
		// for 女.
		assertEquals("the sex chosen: 女", 2, PlazaTest.serverField("accounts", name, "sex"));
	}

	@Test
	public void anotherSavedAccountIsPickedFromTheListAfterAPasswordIsTyped() throws Exception {
		Start.launch();
		String first = unique("one"), second = unique("two");
		register(first, "pw1");
		home();
		register(second, "pw2");
		home();
		Start.tap(179, 37); // 进入: the last account is filled in
		Start.run(300);
		// A password is typed first, to show that picking a saved account from the list then
		// selects it rather than offering to delete it.
		type(LoginScreen.passwordBox, "typo");
		LoginScreen screen = MainMenuScreen.gameBoard;
		Start.tap(screen.accountArrow.left + screen.accountArrow.width / 2, screen.accountArrow.top + screen.accountArrow.height / 2);
		Start.run(500);
		ListPanel list = screen.accountList;
		int row = Arrays.asList(TT365.itemNames).indexOf(first);
		DisplayShadow.save("target/account-list.png");
		// Row y = list top + scrollOffset + 2 + row × itemHeight + itemHeight / 2. For example,
		// top 200, offset 0, itemHeight 30 and row 1 give 200 + 2 + 30 + 15 = 247.
		Start.tap(list.bounds.left + 20, list.bounds.top + list.scrollOffset + 2 + row * list.itemHeight + list.itemHeight / 2);
		Start.run(500);
		assertEquals("picked, not asked to delete", first, MainMenuScreen.userName);
		tap(screen.buttons[0]);
		answered();
		assertEquals(2, TT365View.getMode());
		assertEquals(first, TT365.currentName);
	}

	@Test
	public void logsOutFromThePlazaMenuBackToTheMainMenu() throws Exception {
		Start.launch();
		register(unique("out"), "pw");
		BackgroundScreen plaza = TT365View.plazaScreen;
		assertNotNull(ChatManager.sendThread);
		tap(plaza.topBox); // 菜单
		com.tt365.widget.ScrollableList menu = plaza.actionPanel;
		assertTrue(menu.dragging);
		// Row 3 of the plaza menu is 离去, reached with the same row arithmetic that plazaMenu uses.
		Start.tap(menu.bounds.left + 10, menu.bounds.top + 2 + 3 * menu.getRowHeight() + menu.getRowHeight() / 2); // 离去
		Start.run(500);
		assertEquals(TT365View.MODE_MAIN, TT365View.getMode());
		assertNull("the Square is dropped", TT365.rootNode);
		assertTrue("the chat connection is closed", PlazaTest.await(() -> ChatManager.sendThread == null));
	}

	/** Whether the stand-in's room at this path lists a user of this name. */
	public static boolean listed(String path, String name) throws Exception {
		// Gives null when the server has no room at this path, and the method then answers false.
		Object users = PlazaTest.serverField("rooms", path, "users");
		if (users == null)
			return false;
		for (Object p : ((java.util.Map<?, ?>) users).values()) {
			// Reads each user's private name field by reflection; getDeclaredField throws if the
			// user class has no such field.
			java.lang.reflect.Field f = p.getClass().getDeclaredField("name");
			f.setAccessible(true);
			if (name.equals(f.get(p)))
				return true;
		}
		return false;
	}

	/** Taps row i of the plaza's 菜单 (0 设置 … 3 离去, 4 退出). */
	static void plazaMenu(int row) throws Exception {
		BackgroundScreen plaza = TT365View.plazaScreen;
		tap(plaza.topBox);
		assertTrue(PlazaTest.await(() -> plaza.actionPanel != null && plaza.actionPanel.dragging));
		com.tt365.widget.ScrollableList menu = plaza.actionPanel;
		Start.tap(menu.bounds.left + 10, menu.bounds.top + 2 + row * menu.getRowHeight() + menu.getRowHeight() / 2);
		Start.run(500);
	}

	@Test
	public void leavingWithARoomOpenWarnsOfOneGameAndTheRoomDropsTheUser() throws Exception {
		String me = PlazaTest.register("lv"), him = PlazaTest.register("lh");
		PlazaTest.login(me);
		TreeNode plaza = TT365.rootNode.children[1];
		PlazaTest.tap(plaza);
		assertTrue(PlazaTest.await(() -> plaza.children != null));
		TreeNode game = plaza.children[0];
		PlazaTest.tap(game);
		assertTrue(PlazaTest.await(() -> game.children != null));
		TreeNode zone = game.children[0];
		PlazaTest.tap(zone);
		assertTrue(PlazaTest.await(() -> zone.children != null));
		TreeNode room = zone.children[1];
		PlazaTest.tap(room);
		assertTrue("the room's server lists me", PlazaTest.await(() -> listed("/game/cchess/2", me)));
		// Takes the first cached element as the lobby, which assumes the room just tapped is the
		// only entry in the cache.
		com.tt365.chess3.ConnectionContext lobby = (com.tt365.chess3.ConnectionContext) TT365.cache.elements().nextElement();
		assertTrue("the lobby opens", PlazaTest.await(() -> lobby.session != null));
		// The user sits at table 1 and starts; a rival (a raw client) sits, starts and sets the times, which the user accepts.
		com.tt365.chess3.XiangqiRoomTest rival = new com.tt365.chess3.XiangqiRoomTest();
		rival.connect(him);
		PlazaTest.sitAndStart(lobby, 0, 0);
		rival.send(33, 0, 0, 1);
		rival.send(35, 0, 0, 1);
		rival.expect(40);
		assertTrue("the table opens", PlazaTest.await(() -> lobby.getGame((short) 0) != null));
		com.tt365.chess3.ChessGame table = lobby.getGame((short) 0);
		PlazaTest.tableOpened(0);
		rival.send(25, 0, 0, 0, 2, 1);
		rival.send(70, 0, 0, 0, 10, 0, 10, 0, 10, 0, 10, 0, 1);
		assertTrue(PlazaTest.await(() -> table.alertDialog != null));
		// The positive button accepts the time settings the rival sent.
		table.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("the game begins", PlazaTest.await(() -> table.active));
		ListItem square = TT365View.getPanel(0); // back to the Square's tab
		// Taps near the left edge of tab 0, halfway down the tab height, to bring the Square's tab
		// to the front.
		Start.tap(square.left + square.padding + 5, square.top + TT365.tabHeight / 2);
		Start.run(500);
		plazaMenu(3); // 离去
		String warning = "您有1个还未结束的游戏，若离去，算逃跑，要罚分的。\n您确定要离去吗？";
		// The outcome of this wait is not checked here; the assertEquals after the screenshot is
		// what fails if the warning never appears.
		PlazaTest.await(() -> warning.equals(lastMessage()));
		DisplayShadow.save("target/leave-warning.png");
		assertEquals(warning, lastMessage());
		// The negative answer stays in the plaza, so the game keeps running until the rival
		// resigns.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The rival resigns: with the room open and no game unfinished, 离去 asks nothing and the room drops the user.
		rival.send(43, 0, 0);
		assertTrue("the game ends", PlazaTest.await(() -> !table.active));
		Start.tap(square.left + square.padding + 5, square.top + TT365.tabHeight / 2);
		Start.run(500);
		plazaMenu(3);
		assertTrue(PlazaTest.await(() -> TT365View.getMode() == TT365View.MODE_MAIN));
		assertTrue("the room's server no longer lists me", PlazaTest.await(() -> !listed("/game/cchess/2", me)));
		assertEquals("no room is left open", 0, TT365.cache.size());
		rival.peer.close();
		// Polls every live thread until none is a NetworkThread.
		assertTrue("no poller of the Square's is left", PlazaTest.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NetworkThread)));
		assertFalse("the Square's poller ends without trying its server", org.robolectric.shadows.ShadowToast.showedToast("连接失败"));
	}

	@Test
	public void exitFromThePlazaMenuQuitsAfterOK() throws Exception {
		Start.launch();
		register(unique("ex"), "pw");
		MainMenuTest.NoExit guard = new MainMenuTest.NoExit();
		// exited is polled below; the security manager is removed in finally, so later tests do
		// not run under it.
		System.setSecurityManager(guard);
		try {
			plazaMenu(4); // 退出
			DisplayShadow.save("target/exit-ask.png");
			assertEquals("确定吗？", lastMessage());
			MainMenuTest.yes();
			// Waits up to 80 × 100 ms for the guard to record the program's quit.
			for (int i = 0; i < 80 && !guard.exited; i++)
				Start.run(100);
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue("the program quits", guard.exited);
		assertTrue(TT365.instance.isFinishing());
	}

	@Test
	public void aNewerVersionInTheLoginReplyIsOfferedForDownload() throws Exception {
		Start.launch();
		String name = unique("upg"), url = "http://www.server.example/tt365-9.9.apk";
		register(name, "pw");
		home();
		// These properties make the login reply announce version 9.9 and the URL. They are cleared
		// in finally so that other tests' logins are not offered an upgrade.
		System.setProperty("tt365.latestVersion", "9.9");
		System.setProperty("tt365.downloadUrl", url);
		try {
			login(name, "pw"); // on a mobile network: told where to get it
			assertEquals("本软件的最新版本为9.9，但您现在不是wifi上网，未让您自动升级。请您自己到" + url + "去下载最新版本。", lastMessage());
			assertEquals(2, TT365View.getMode());
			home();

			ConnectivityManager cm = (ConnectivityManager) TT365.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The first login ran on the default network, which the app treats as not wifi.
			// Switching the shadowed network to wifi turns the notice into a yes/no question.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			login(name, "pw"); // on wifi: asked, and yes opens the download
			assertEquals("本软件的最新版本为9.9，要下载升级吗？", lastMessage());
			MainMenuTest.yes();
			// The yes answer should start a VIEW activity on the download URL, which is read from
			// the shadowed activity's queue.
			Intent open = shadowOf(TT365.instance).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(url, open.getDataString());
		} finally {
			System.clearProperty("tt365.latestVersion");
			System.clearProperty("tt365.downloadUrl");
		}
	}
}
