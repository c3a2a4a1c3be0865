/*
 * Robolectric tests that drive the main menu and its sub-screens by tapping screen coordinates
 * computed from the views' layout fields. After each tap they let the app run for a set number of
 * milliseconds. They then wait with ChatTest.until or ChatTest.handled for the touch worker to
 * act, and only then assert on TT365's static state, preferences and files on disk. Most tests
 * start with Start.launch. Several restore the sound, direction or account data they changed. The
 * @After method returns to the home screen so the next test starts from the menu.
 */
package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tt365.filetree.FileTreeView;
import com.tt365.storage.LoginBgGradeFile;
import com.tt365.view.ItemListView;
import com.tt365.widget.ScrollableList;
import com.tt365.net.ChatManager;

/**
 * The main menu's other jobs: language, saved accounts, the login screen's skin, settings, file manager,
 * records, help, about, exit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class MainMenuTest {

	/**
	 * Taps the horizontal middle of menu row index, whose centre is menuY + index * (itemHeight +
	 * itemSpacing) + itemHeight / 2. For example, with menuY 100, itemHeight 40, itemSpacing 10
	 * and index 3, the tap lands at y 270. It then lets the app run 500 ms.
	 */
	static void tapItem(int index) throws Exception {
		MainMenuScreen menu = TT365View.mainScreen;
		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + index * (menu.itemHeight + menu.itemSpacing) + menu.itemHeight / 2);
		Start.run(500);
	}

	/**
	 * Taps the centre of a laid-out row, then lets the app run 300 ms so the tap is handled.
	 */
	static void tap(com.tt365.util.Frame row) throws Exception {
		Start.tap(row.left + row.width / 2, row.top + row.height / 2);
		Start.run(300);
	}

	/** Taps the 确定 of the last box shown. */
	static void yes() throws Exception {
		// If no dialog has been shown yet, d is null and the next line throws a
		// NullPointerException.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.run(300);
	}

	/**
	 * Runs after every test, so a test that fails midway still leaves the app at home with
	 * ChatManager's threads stopped.
	 */
	@After
	public void home() {
		TT365.instance.goHome();
		ChatManager.shutdownThreads();
	}

	@Test
	public void theLanguagePopupReloadsTheStrings() throws Exception {
		Start.launch();
		MainMenuScreen menu = TT365View.mainScreen;
		// With this strings file loaded, lookup returns the key itself, as the next line checks,
		// so the later switch to 退出 is visible.
		TT365.strings.load("strings/none.txt");
		assertEquals("Exit", TT365.strings.lookup("Exit"));
		// Taps 2 px inside the more button's top-left corner.
		Start.tap(menu.moreButton.left + 2, menu.moreButton.top + 2);
		Start.run(300);
		ChatTest.until(() -> menu.dialogBox != null && menu.dialogBox.pendingTap); // the touch worker handles the tap
		assertTrue("the popup is open", menu.dialogBox.pendingTap);
		// Aims at the first popup row: 5 px in from the left, and half an item height plus 2 px
		// down from the top. The test then expects languageIndex 0.
		Start.tap(menu.dialogBox.bounds.left + 5, menu.dialogBox.bounds.top + menu.dialogBox.getItemHeight() / 2 + 2);
		Start.run(300);
		ChatTest.until(() -> "退出".equals(TT365.strings.lookup("Exit")));
		assertFalse(menu.dialogBox.pendingTap);
		assertEquals(0, TT365.languageIndex);
		assertEquals("退出", TT365.strings.lookup("Exit"));
	}

	@Test
	public void aSavedAccountIsDeletedOnConfirmation() throws Exception {
		Start.launch();
		TT365.instance.rememberDialogEntry("gone1", "p1", (byte) 1);
		TT365.instance.rememberDialogEntry("kept1", "p2", (byte) 1);
		// The account list's delete mark, as LoginScreen's release handler does it.
		MainMenuScreen.noSelection = Arrays.asList(TT365.itemNames).indexOf("gone1");
		TT365.askDialogId = DialogType.DELETE_ACCOUNT;
		// The log call with TT_AskDia is what opens the question box chosen by askDialogId.
		TT365.mainView.log("TT_AskDia");
		Start.run(300);
		yes();
		assertFalse(Arrays.asList(TT365.itemNames).contains("gone1"));
		// Reloads the names from storage, so this assertion proves the deletion was saved and not
		// only made in memory.
		TT365.loadNames();
		assertFalse("saved", Arrays.asList(TT365.itemNames).contains("gone1"));
		int kept = Arrays.asList(TT365.itemNames).indexOf("kept1");
		assertEquals("p2", TT365.itemPasswords[kept]);
		// Removes the account this test added, so the saved list does not carry it into later
		// tests.
		TT365.instance.removeName("kept1");
	}

	@Test
	public void settingsToggleSoundAndOrientationAndAreSavedOnBack() throws Exception {
		Start.launch();
		boolean sound = TT365.soundEnabled;
		// The row is picked so the tap always flips the direction: screenDir 0 taps row 3 and
		// expects 1, and screenDir 1 taps row 2 and expects 0 (row - 2).
		int dir = TT365.screenDir, row = dir == 0 ? 3 : 2;
		tapItem(1);
		ChatTest.until(() -> TT365View.mainScreen.playerScreen != null);
		ChatTest.handled(); // its rows and buttons are laid out as the touch worker then draws it
		FileManagerView set = TT365View.mainScreen.playerScreen;
		// Row 0 toggles sound.
		tap(set.items[0]);
		tap(set.items[row]);
		ChatTest.until(() -> TT365.screenDir == row - 2);
		assertEquals(!sound, TT365.soundEnabled);
		assertEquals(row - 2, TT365.screenDir);
		// bottomBox is the 返回 button; the settings are saved only when it is handled.
		AccountTest.tap(set.bottomBox);
		ChatTest.until(() -> TT365.instance.getSharedPreferences("TT365_Set", 0).getInt("screenDir", -1) == row - 2); // saved last, once 返回 is handled
		assertEquals(MainMenuScreen.STATE_MENU, TT365View.mainScreen.screenState);
		SharedPreferences p = TT365.instance.getSharedPreferences("TT365_Set", 0);
		assertEquals(!sound, p.getBoolean("sound", sound));
		assertEquals(row - 2, p.getInt("screenDir", -1));
		// Puts the global settings back and saves them, so later tests start from the values this
		// test found.
		TT365.soundEnabled = sound;
		TT365.screenDir = dir;
		TT365.instance.saveSettings();
	}

	@Test
	public void aDirectionTappedTwiceIsStillAppliedOnBack() throws Exception {
		Start.launch();
		int dir = TT365.screenDir, row = dir == 0 ? 3 : 2;
		tapItem(1);
		ChatTest.until(() -> TT365View.mainScreen.playerScreen != null);
		ChatTest.handled();
		FileManagerView set = TT365View.mainScreen.playerScreen;
		tap(set.items[row]);
		// Tapping the same direction row a second time must not undo the choice.
		tap(set.items[row]);
		ChatTest.until(() -> TT365.screenDir == row - 2);
		AccountTest.tap(set.bottomBox);
		ChatTest.until(() -> TT365.instance.getSharedPreferences("TT365_Set", 0).getInt("screenDir", -1) == row - 2);
		// Row 3 (screenDir 1) is expected to give landscape, and row 2 (screenDir 0) portrait.
		assertEquals(row == 3 ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, TT365.instance.getRequestedOrientation());
		TT365.screenDir = dir;
		TT365.instance.saveSettings();
	}

	@Test
	public void theFileManagerRefusesSystemAndRootsAndCreatesAndDeletes() throws Exception {
		Start.launch();
		tapItem(1);
		ChatTest.until(() -> TT365View.mainScreen.playerScreen != null);
		ChatTest.handled(); // its rows and buttons are laid out as the touch worker then draws it
		FileManagerView set = TT365View.mainScreen.playerScreen;
		AccountTest.tap(set.fileMgrButton);
		ChatTest.until(() -> set.dialog != null);
		assertNotNull("the file panel is open", set.dialog);
		// Asks to delete a path under /system; the test expects the refusal message and no
		// deletion.
		set.onItem("/system/app/a.apk", 0, false);
		Start.run(300);
		assertEquals("您不能删除system目录里的任何文件！", AccountTest.lastMessage());
		// The tree's root is the external root when there is one, else the app's files directory;
		// deleting it must be refused too.
		File root = FileTreeView.externalRootDir != null ? FileTreeView.externalRootDir : FileTreeView.appFilesDir;
		assertNotNull("the tree shows its roots", root);
		set.onItem(root.getAbsolutePath(), 0, false);
		Start.run(300);
		assertEquals("您不能删除这个根目录！", AccountTest.lastMessage());

		// 创建 with a folder chosen in the tree: the create box, as FilePanel hands it the folder.
		String name = AccountTest.unique("mk");
		// These two statics are what the create box reads: the folder to create in, and who is
		// told once it is made.
		TT365.createParentPath = TT365.dataDir.getAbsolutePath();
		TT365.createListener = set.dialog;
		TT365.mainView.log("TT_Create");
		Start.run(300);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) box.findViewById(R.id.filename)).setText(name);
		((CheckBox) box.findViewById(R.id.dircheckbox)).setChecked(false);
		// The test expects a directory even with the directory check box cleared.
		yes();
		File made = new File(TT365.dataDir, name);
		assertTrue("the folder is made", made.isDirectory());
		// A file inside the folder makes the delete below prove that it removes contents as well.
		new File(made, "f.txt").createNewFile();

		set.onItem(made.getAbsolutePath(), 0, false);
		Start.run(300);
		assertTrue(AccountTest.lastMessage().startsWith("您确实要删除[" + name + "]这个目录吗"));
		yes();
		assertFalse("deleted with its files", made.exists());
	}

	@Test
	public void recordsAreListedNewestFirstAndDeletedOneOrAll() throws Exception {
		Start.launch();
		File dir = new File(TT365.dataDir, "wzq/qipus");
		dir.mkdirs();
		// Empties the records folder so only the four files below exist; mkdirs above makes sure
		// listFiles has a folder to list.
		for (File f : dir.listFiles())
			f.delete();
		// The times are one minute apart in this order, so short.qp is the newest and new.qp is
		// newer than old.qp. short.qp is written with 10 bytes and the others with 40. The test
		// expects only old.qp and new.qp to be listed, which leaves out both the 10-byte file and
		// the .txt file.
		String[] names = { "old.qp", "new.qp", "short.qp", "other.txt" };
		for (int i = 0; i < names.length; i++) {
			File f = new File(dir, names[i]);
			java.nio.file.Files.write(f.toPath(), new byte[i == 2 ? 10 : 40]);
			f.setLastModified(1000000000000L + i * 60000L);
		}
		tapItem(3);
		MainMenuScreen menu = TT365View.mainScreen;
		ChatTest.until(() -> menu.chessPicker.dragging); // the picker is open once the touch worker handled the tap
		// Picks entry 5 of the picker directly, instead of tapping it.
		menu.onItemClick(5, null, menu.chessPicker); // 五子棋
		QiPuPanel panel = menu.chessInfo;
		assertTrue(panel.busy);
		assertEquals(2, panel.records.length);
		assertEquals("new.qp", panel.records[0].cacheFile.getName());

		// Index 0 is the newest record, new.qp, which is the one deleted below.
		panel.pendingIndex = 0;
		panel.onItemClick(1, null, panel.contextMenu); // 删除
		Start.run(300);
		yes();
		assertFalse(new File(dir, "new.qp").exists());
		assertEquals(1, panel.records.length);

		// After the delete-all, other.txt must survive, because only records are removed.
		panel.onItemClick(2, null, panel.contextMenu); // 删除全部棋谱
		Start.run(300);
		yes();
		assertEquals(0, panel.records.length);
		assertFalse(new File(dir, "old.qp").exists());
		assertTrue("not a record", new File(dir, "other.txt").exists());
	}

	@Test
	public void helpShowsTheVersionTheScreenSizeAndTheTraffic() throws Exception {
		Start.launch();
		tapItem(4);
		MainMenuScreen menu = TT365View.mainScreen;
		ChatTest.until(() -> menu.screenState == MainMenuScreen.STATE_HELP);
		assertEquals(MainMenuScreen.STATE_HELP, menu.screenState);
		String text = String.join("", menu.helpDialog.lines);
		assertTrue(text, text.contains("版本号：1.0"));
		assertTrue(text, text.contains("屏幕宽高：" + MainMenuScreen.screenWidth + "x" + MainMenuScreen.screenHeight));
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the + 1 to match the month as the help text shows
		// it.
		assertTrue(text, text.contains("本游戏" + c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月"));
		assertTrue(text, text.contains("本游戏今天产生的累计流量是："));
		// The test expects isFinished to report true and the screen to be back at STATE_MENU after
		// the call.
		assertTrue(menu.isFinished());
		assertEquals(MainMenuScreen.STATE_MENU, menu.screenState);
	}

	/** The program's end is System.exit; it is caught here so the test JVM lives on. */
	static class NoExit extends SecurityManager {
		/**
		 * Volatile because checkExit runs on whichever thread calls System.exit, while the test
		 * thread polls this flag.
		 */
		volatile boolean exited;

		/**
		 * Left empty, so every other permission check passes, including the
		 * setSecurityManager(null) that removes this guard.
		 */
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			exited = true;
			// Throwing stops System.exit from ending the test JVM; the flag records that it was
			// called.
			throw new SecurityException("exit");
		}
	}

	@Test
	public void exitSavesTheTrafficCountsAndQuits() throws Exception {
		Start.launch();
		// Adds traffic so the day's counts are non-zero, then snapshots them to compare with what
		// gets saved.
		TT365.instance.addTraffic(2048);
		long[] day = TT365.dailyValues.clone();
		NoExit guard = new NoExit();
		System.setSecurityManager(guard);
		try {
			AccountTest.tap(TT365View.mainScreen.bottomBox);
			// Polls for up to 80 runs of 100 ms, about 8 s, and stops as soon as exit has been
			// called.
			for (int i = 0; i < 80 && !guard.exited; i++)
				Start.run(100);
		} finally {
			// The guard is removed even if the tap throws, so later tests run without it.
			System.setSecurityManager(null);
		}
		assertTrue("the program quits", guard.exited);
		assertTrue(TT365.instance.isFinishing());
		// Zeroes the counts in memory before reloading, so equal values can only come from what
		// exit saved.
		Arrays.fill(TT365.dailyValues, 0);
		TT365.loadStats();
		assertTrue("the day's counts are saved", Arrays.equals(day, TT365.dailyValues));
	}

	@Test
	public void aboutOpensTheWebsite() throws Exception {
		Start.launch();
		tapItem(5);
		// Waits until the about item has started an activity, then takes that intent.
		ChatTest.until(() -> shadowOf(TT365.instance).peekNextStartedActivity() != null);
		Intent open = shadowOf(TT365.instance).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://wap.gamesite.example", open.getDataString());
	}

	/** Taps the login screen's title, which opens its skin menu. */
	static void skinMenu(LoginScreen login) throws Exception {
		// The title's hit box has width 0 until the login screen has been drawn once.
		ChatTest.until(() -> login.buttonRects[2].width > 0); // laid out as the login screen is drawn
		com.tt365.util.HitBox title = login.buttonRects[2];
		Start.tap(title.left + title.width / 2, title.top + title.height / 2);
		Start.run(300);
		ChatTest.until(() -> login.skinMenu != null && login.skinMenu.dragging); // open once the touch worker handled the tap
	}

	/**
	 * Taps row in an open list, at top + 2 + row * rowHeight + rowHeight / 2. For example, with a
	 * row height of 30, row 4 is hit at top + 137.
	 */
	static void pick(ScrollableList menu, int row) throws Exception {
		assertTrue("the menu is open", menu.dragging);
		Start.tap(menu.bounds.left + 10, menu.bounds.top + 2 + row * menu.getRowHeight() + menu.getRowHeight() / 2);
		Start.run(300);
	}

	@Test
	public void theLoginSkinTakesACroppedPhotoAndABrightnessAndGoesBackToTheDefault() throws Exception {
		Start.launch();
		File skin = new File(TT365.imageDir, "login2.jpg");
		// Removes any skin left by an earlier test, so the default skin is the checked one.
		skin.delete();
		tapItem(0);
		LoginScreen login = MainMenuScreen.gameBoard;
		ChatTest.until(() -> login.pendingLogin);
		skinMenu(login);
		assertTrue("默认肤皮 checked", login.skinMenu.checked[0]);
		ScrollableList m = login.skinMenu;
		java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
		// Samples the first menu row, 4 px in from its edges. More than two distinct colours shows
		// that something besides the background and one colour was drawn.
		for (int y = m.bounds.top + 4; y < m.bounds.top + m.getRowHeight(); y++)
			for (int x = m.bounds.left + 4; x < m.bounds.left + m.bounds.width - 4; x++)
				colours.add(DisplayShadow.screen().getPixel(x, y));
		assertTrue("its check mark and label are drawn", colours.size() > 2);
		pick(login.skinMenu, 1); // 换肤: the crop view
		ChatTest.until(() -> login.screen != null && TT365View.overlay == login.screen);
		ItemListView crop = login.screen;
		assertTrue(TT365View.overlay == crop);

		photoTaken(crop);
		AccountTest.tap(crop.mainPage.okButton); // 确定
		ChatTest.until(() -> TT365View.overlay != crop);
		assertTrue("the picture is the login background", skin.isFile());
		assertTrue(TT365View.overlay != crop);

		skinMenu(login);
		assertFalse(login.skinMenu.checked[0]);
		// Row 4 is expected to set skinGrade 2 and save it; the saved value is read back on the
		// next line.
		pick(login.skinMenu, 4); // 肤皮深度褪色
		ChatTest.until(() -> LoginScreen.skinGrade == 2);
		assertEquals(2, LoginScreen.skinGrade);
		assertEquals("kept for the next start", 2, LoginBgGradeFile.loadLoginBgGrade());

		skinMenu(login);
		assertTrue(login.skinMenu.checked[4]);
		pick(login.skinMenu, 0); // 默认肤皮
		ChatTest.until(() -> !skin.exists());
		assertFalse(skin.exists());
		skinMenu(login);
		assertTrue(login.skinMenu.checked[0]);
		// Row 3 is expected to give grade 1.
		pick(login.skinMenu, 3);
		ChatTest.until(() -> LoginScreen.skinGrade == 1);
		assertEquals(1, LoginBgGradeFile.loadLoginBgGrade());
	}

	/** 拍照 in the crop view: the camera's 320x480 picture comes back. */
	static void photoTaken(ItemListView crop) throws Exception {
		AccountTest.tap(crop.mainPage.takePhotoButton);
		ChatTest.until(() -> shadowOf(TT365.instance).peekNextStartedActivity() != null);
		Intent camera = shadowOf(TT365.instance).getNextStartedActivity();
		// A 320x480 JPEG is written to photoFile before RESULT_OK is delivered, so the app finds a
		// picture where it reads the camera's result; the result intent itself is null.
		Bitmap photo = Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565);
		photo.eraseColor(0xFF3366CC);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(TT365.photoFile)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(TT365.instance).receiveResult(camera, Activity.RESULT_OK, null);
		Start.run(500);
	}

	/** 换肤: a kept skin picked in 已有肤皮, then a photo taken instead and 确定: the photo, as the crop view cuts it, is the login background. */
	@Test
	public void aPhotoTakenAfterAKeptSkinWasPickedIsCropped() throws Exception {
		Start.launch();
		File skin = new File(TT365.imageDir, "login2.jpg");
		skin.delete();
		// A 100x100 picture in imageDir gives the 已有肤皮 tab a thumbnail to pick.
		Bitmap kept = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(TT365.imageDir, "kept.jpg"))) {
			kept.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		tapItem(0);
		LoginScreen login = MainMenuScreen.gameBoard;
		ChatTest.until(() -> login.pendingLogin);
		skinMenu(login);
		pick(login.skinMenu, 1); // 换肤
		ChatTest.until(() -> login.screen != null && TT365View.overlay == login.screen);
		ItemListView crop = login.screen;
		ListItem tab = crop.items.get(1); // 已有肤皮
		// Taps the middle of the tab's text, halfway down the tab height.
		Start.tap(tab.left + tab.padding + tab.textWidth / 2, tab.top + TT365.tabHeight / 2);
		Start.run(500);
		com.tt365.util.ImageInfo cell = (com.tt365.util.ImageInfo) crop.listPage.thumbs.get(0);
		// Taps the centre of the first thumbnail's hot area.
		Start.tap(cell.offsetX + cell.hotX / 2, cell.offsetY + cell.hotY / 2);
		Start.run(300);
		ChatTest.until(() -> crop.mainPage.loadedFile != null);

		photoTaken(crop); // instead
		AccountTest.tap(crop.mainPage.okButton); // 确定
		ChatTest.until(() -> TT365View.overlay != crop);
		// Reads only the saved file's size, without decoding pixels; it must match the crop view's
		// custom size, which shows the photo was cropped.
		android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(skin.getPath(), size);
		assertEquals(crop.mainPage.customWidth + "x" + crop.mainPage.customHeight, size.outWidth + "x" + size.outHeight);
	}

	@Test
	public void settingsAreKeptAcrossARestartAndTheVolumeGoesToTheSystem() throws Exception {
		Start.launch();
		boolean sound = TT365.soundEnabled;
		tapItem(1);
		ChatTest.until(() -> TT365View.mainScreen.playerScreen != null);
		ChatTest.handled(); // its rows and buttons are laid out as the touch worker then draws it
		FileManagerView set = TT365View.mainScreen.playerScreen;
		tap(set.items[0]);
		VolumeBar bar = set.scroller;
		// Taps 2 px past the slider's right end, at the bar's mid-height, to drag the volume to
		// its maximum.
		Start.tap(bar.sliderBounds.left + bar.sliderBounds.width + 2, bar.bounds.top + bar.bounds.height / 2);
		Start.run(300);
		AudioManager audio = (AudioManager) TT365.instance.getSystemService(android.content.Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		ChatTest.until(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == max);
		assertEquals("the music volume is set", max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		AccountTest.tap(set.bottomBox);
		ChatTest.until(() -> TT365View.mainScreen.screenState == MainMenuScreen.STATE_MENU); // saved as 返回 is handled
		// Waits for the save that follows the menu being shown, so the restart below reads the new
		// value.
		ChatTest.handled(); // the touch worker saves the settings after it shows the menu
		// A second launch reloads the settings from storage, so the flipped sound value must come
		// from what was saved.
		Start.launch(); // the program starts again
		assertEquals(!sound, TT365.soundEnabled);
		TT365.soundEnabled = sound;
		TT365.instance.saveSettings();
	}
}
