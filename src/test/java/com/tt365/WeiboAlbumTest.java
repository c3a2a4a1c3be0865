package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tt365.album.AlbumPanel;
import com.tt365.album.CreateDirDialog;
import com.tt365.album.FolderItem;
import com.tt365.album.PageViewer;
import com.tt365.album.PhotoAlbumView;
import com.tt365.album.PhotoItem;
import com.tt365.album.QuestionDialog;
import com.tt365.album.SplitPanel;
import com.tt365.blacklist.data.BlockList;
import com.tt365.blacklist.data.ChatRow;
import com.tt365.blacklist.data.EditorWidget;
import com.tt365.blacklist.data.MediaList;
import com.tt365.blacklist.data.PostComposer;
import com.tt365.blacklist.data.PostFooterBar;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.browser.HtmlEdit;
import com.tt365.browser.PopMenu1;
import com.tt365.browser.TTBrowser;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.message.element.Cell;
import com.tt365.net.ChatManager;
import com.tt365.server.StandInServer;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.widget.ScrollableList;

/**
 * Weibo and album (jobs 58-61), each time one user acting and another seeing it through the stand-in's
 * side services: posts (with a picture, edited, deleted, a link shared from the browser) sent through
 * PostComposer/UploadTask and read on WeiboPage; likes and comments; a friend's post in the friend
 * circle; album folders (free or with a question), photos uploaded through AlbumPanel (picked or taken with the camera), opened in the
 * page viewer (zoom, save as) and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class WeiboAlbumTest {

	@After
	public void logOut() {
		while (TT365View.overlay != null)
			TT365View.popOverlay(false); // a page viewer or upload panel left open
		WeiboPage.composer = null;
		BackgroundScreen.chatScreen = null; // no page of this user takes the next one's taps
		if (BackgroundScreen.albumWindow != null)
			BackgroundScreen.albumWindow.reset2(); // closed, as its 关闭 leaves it: no later album of that user reuses it
		BackgroundScreen.albumWindow = null;
		if (TT365.instance != null)
			TT365.instance.goHome();
		ChatManager.shutdownThreads();
		TT365.currentName = null;
	}

	/** The stand-in's field of that name (its state is package-private). */
	static Object serverField(Object owner, String name) throws Exception {
		Field f = (owner == null ? StandInServer.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** An account in the stand-in, then the login as LoginScreen starts it, up to the chat connection. */
	@SuppressWarnings("unchecked")
	static String login(String prefix) throws Exception {
		String name = prefix + System.nanoTime() % 100000;
		Constructor<?> c = Class.forName("com.tt365.server.StandInServer$Account").getDeclaredConstructor();
		c.setAccessible(true);
		Object a = c.newInstance();
		for (String f : new String[] { "name", "title", "password", "number" }) {
			Field x = a.getClass().getDeclaredField(f);
			x.setAccessible(true);
			x.set(a, f.equals("number") ? (Object) (int) (System.nanoTime() % 1000000) : f.equals("password") ? "pw" : name);
		}
		((Map<String, Object>) serverField(null, "accounts")).put(name, a);
		ChatManager.shutdownThreads();
		TT365.instance.startLocation(); // the fix the chat connection waits for ("GetLatLon")
		TT365.currentName = name;
		TT365.currentDescription = "pw";
		MainMenuScreen.connect();
		final Map<String, ?> online = (Map<String, ?>) serverField(null, "online");
		final String me = name;
		until(() -> online.containsKey(me));
		return name;
	}

	static final Canvas CANVAS = new Canvas(Bitmap.createBitmap(DisplayShadow.WIDTH, DisplayShadow.HEIGHT, Bitmap.Config.ARGB_8888));

	/** A finger taps the middle of the button where the album (on the plaza screen) drew it. */
	static void press(PhotoAlbumView view, CellView button) throws Exception {
		Start.run(300);
		Start.tap(button.left + button.width / 2, button.top + button.height / 2);
		Start.run(300);
	}

	/** Presses and releases a cell of the album's grid (in edit mode first 添加, 视频 or, in a folder, 添加, and 新目录), or its delete corner. */
	static void tapCell(PhotoAlbumView view, int h, boolean delete) throws Exception {
		Start.run(300);
		int x = view.bounds.left + view.gap + (view.cellWidth + view.gap) * (h % view.columns) + (delete ? view.cellWidth - 2 : view.cellWidth / 2);
		int y = view.bounds.top + view.titleHeight + view.titleHeight / 2 + view.scrollOffset + (view.cellHeight + view.rowGap) * (h / view.columns) + (delete ? view.cellHeight - 2 : view.cellHeight / 2);
		Start.tap(x, y);
		Start.run(300);
	}

	static void tap(AlbumPanel panel, CellView button) throws Exception {
		Start.run(300);
		Start.tap(button.left + button.width / 2, button.top + button.height / 2);
		Start.run(300);
	}

	/** 添加 in my open folder (or on top): a picture chosen in the picker (or, without a name, taken with 拍照) goes up with the panel's 上传, then 返回. */
	static String upload(final PhotoAlbumView mine, String name) throws Exception {
		final int before = mine.photos.size();
		tapCell(mine, mine.parentPath == null ? 0 : 1, false); // the file picker and the upload panel
		until(() -> TT365View.overlay instanceof SplitPanel); // opened on the touch worker
		ChatTest.handled(); // its buttons are laid out as the touch worker then draws it
		AlbumPanel panel = ((SplitPanel) TT365View.overlay).bottomPanel;
		if (name != null)
			panel.photos.add(photo(picture(), name)); // as the picker adds a chosen file
		else { // the device's camera (Robolectric's) writes its picture where TT365.takePhoto asked, and answers OK
			tap(panel, panel.cameraButton);
			until(() -> shadowOf(TT365.instance).peekNextStartedActivityForResult() != null);
			ShadowActivity.IntentForResult shot = shadowOf(TT365.instance).getNextStartedActivityForResult();
			Uri taken = (Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (java.io.OutputStream o = TT365.instance.getContentResolver().openOutputStream(taken)) {
				java.nio.file.Files.copy(picture().toPath(), o);
			}
			shadowOf(TT365.instance).receiveResult(shot.intent, Activity.RESULT_OK, null);
			name = taken.getLastPathSegment();
		}
		tap(panel, panel.uploadButton);
		until(() -> mine.photos.size() == before + 1);
		assertEquals("the new photo first", name, ((PhotoItem) mine.photos.get(0)).title);
		tap(panel, panel.backButton);
		until(() -> TT365View.overlay == null);
		assertEquals("back on the album", null, TT365View.overlay);
		return name;
	}

	/** Answers the last 确定吗？ with 确定. */
	static void confirm() throws Exception {
		until(() -> LobbyTest.question("确定吗？") != null); // asked once the touch worker handled the tap
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** A user's album, as 相册 on the plaza tree opens it, read from the server. */
	static PhotoAlbumView album(String user) throws Exception {
		final PhotoAlbumView view = new PhotoAlbumView(user, 0, true, TT365View.plazaScreen, 0);
		BackgroundScreen.albumWindow = view;
		view.setBounds4(0, 0, DisplayShadow.WIDTH, DisplayShadow.HEIGHT);
		ChatManager.putProfile(user, view);
		view.loadList();
		until(() -> view.folderId != 0 && view.loading); // loading: the list came
		return view;
	}

	/** My album in edit mode (its limits read), with a new folder of that name entered. */
	static PhotoAlbumView myFolder(String name, String question, String answer) throws Exception {
		final PhotoAlbumView mine = album(TT365.currentName);
		TT365.photoCount = -1; // as a logout leaves it (TT365.shutdownTasks)
		press(mine, mine.editButton);
		until(() -> TT365.photoCount == 0 && TT365.retryCount == 200); // edit mode asks for the album's limits (34): at most 200 photos, so 添加 opens
		tapCell(mine, 2, false); // 新目录: its name, and with a question its radio, the question and the answer, typed into their boxes (what they held deleted)
		until(() -> mine.createPage != null);
		ChatTest.handled(); // its boxes are laid out as the touch worker then draws it
		tap(CreateDirDialog.dirArea);
		until(() -> TT365.inputFieldType == InputIds.dirName && TT365.inputField.isShown()); // each box opens once the touch worker handled its tap
		AccountTest.retype(name);
		if (question != null) {
			tap(CreateDirDialog.questionToggleArea);
			until(() -> mine.createPage.questionMode);
			ChatTest.handled(); // its question and answer boxes are laid out as the touch worker then draws it
			tap(CreateDirDialog.questionTextArea);
			until(() -> TT365.inputFieldType == InputIds.dirQuestion);
			AccountTest.retype(question);
			tap(CreateDirDialog.answerTextArea);
			until(() -> TT365.inputFieldType == InputIds.dirAnswer);
			AccountTest.retype(answer);
		}
		DisplayShadow.save("target/album-new-folder.png");
		press(mine, mine.createPage.okButton);
		until(() -> name.equals(mine.currentName) && mine.loading);
		return mine;
	}

	/** The soft keyboard is up, as the input method shows it. */
	static boolean keyboardShown() {
		return shadowOf((android.view.inputmethod.InputMethodManager) TT365.instance.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++)
			Start.run(100);
		assertTrue("timed out", done.call());
	}

	static String text(ChatRow row) {
		return text(row.viewport);
	}

	static String text(ChatInputEditor editor) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < editor.elementCount; i++)
			s.append(((Cell) editor.elements[i]).symbol);
		return s.toString();
	}

	/** A finger taps the screen, where the page (and its composer) shows, at x, y. */
	static void tap(WeiboPage page, int x, int y) throws Exception {
		Start.run(300); // drawn: its buttons placed
		Start.tap(x, y);
		Start.run(300);
	}

	static void tap(WeiboPage page, CellView button) throws Exception {
		Start.run(300);
		tap(page, button.left + button.width / 2, button.top + button.height / 2);
	}

	static void tap(com.tt365.util.Frame box) throws Exception {
		Start.run(300);
		Start.tap(box.left + box.width / 2, box.top + box.height / 2);
		Start.run(300);
	}

	/** A tap on the icon of the post's footer shows its buttons (like and comment, or delete, edit and comment). */
	static PostFooterBar actions(WeiboPage page, int post) throws Exception {
		page.draw(CANVAS);
		page.draw(CANVAS); // the rows take their full height once their text was laid out in a draw
		PostFooterBar bar = ((ChatRow) page.rows.get(post)).actionBar;
		tap(page, bar.iconBounds.left + bar.iconBounds.width / 2, bar.iconBounds.top + bar.iconBounds.height / 2);
		until(() -> bar.showActions);
		ChatTest.handled(); // the touch worker then labels 赞 and draws the buttons where the screen shows them
		page.draw(CANVAS);
		return bar;
	}

	/** The screen, where the page shows, saved as a PNG to look at. */
	static void save(WeiboPage page, String path) throws Exception {
		Start.run(300);
		DisplayShadow.save(path);
	}

	/** A user's weibo, as 微博 on a contact opens it (on the plaza screen), read from the server. */
	static WeiboPage open(String user, long id) throws Exception {
		until(() -> TT365View.getMode() == 2);
		final WeiboPage page = new WeiboPage(user, id, null, 0, TT365View.plazaScreen, 0);
		page.setBounds4(0, TT365.titleHeight, DisplayShadow.WIDTH, DisplayShadow.HEIGHT - TT365.titleHeight);
		ChatManager.putContact(user, page);
		BackgroundScreen.chatScreen = page;
		page.load(); // message 26 on the chat connection, then each post (25) from the side service
		until(() -> !page.loading && page.rows.size() == page.group.children.length);
		return page;
	}

	/** The composer shown: a tap on its box, as many characters deleted as erase and the text typed (and a picture, as the picker hands it over), then its 提交. */
	static void send(final WeiboPage page, int erase, String text, File picture, String shot) throws Exception {
		PostComposer composer = WeiboPage.composer;
		until(() -> composer.inputView.bounds.width > 0 && composer.midPanel.submitButton.width > 0); // drawn on the screen
		tap(composer.inputView.bounds); // the text box opens over it
		until(() -> TT365.inputEditor == composer.inputView && TT365.chatInput.isShown());
		for (int i = 0; i < erase; i++)
			Start.key(android.view.KeyEvent.KEYCODE_DEL);
		Start.type(text);
		if (picture != null)
			new EditorWidget(composer).store("cat", picture);
		DisplayShadow.save("target/weibo-composer-" + shot + ".png");
		tap(page, composer.midPanel.submitButton);
		until(() -> WeiboPage.composer == null);
	}

	static void tap(com.tt365.util.HitBox box) throws Exception {
		Start.run(300);
		Start.tap(box.left + box.width / 2, box.top + box.height / 2);
		Start.run(300);
	}

	/** A picture file as AlbumPanel's picker hands it over. */
	static ImageInfo photo(File file, String name) {
		ImageInfo photo = new ImageInfo();
		photo.file = file;
		photo.caption = name;
		photo.frames = FrameCursor.load(file).frames;
		photo.width = photo.frames.width;
		photo.height = photo.frames.height;
		return photo;
	}

	static File picture() throws Exception {
		File file = File.createTempFile("cat", ".jpg");
		Bitmap cat = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		cat.eraseColor(Color.rgb(200, 120, 40));
		FileOutputStream out = new FileOutputStream(file);
		cat.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** My own weibo (微博 of my avatar's menu) with one post (text and, when given, a picture) sent through its 发表 button. */
	static WeiboPage myPost(String text, File picture) throws Exception {
		until(() -> TT365View.getMode() == 2 && TT365View.plazaScreen.avatarRect.width > 0);
		tap(TT365View.plazaScreen.avatarRect);
		NearbyTest.pick(BackgroundScreen.avatarItem, "微博");
		until(() -> BackgroundScreen.chatScreen != null); // opened on the touch worker
		final WeiboPage page = BackgroundScreen.chatScreen;
		until(() -> !page.loading && page.rows.size() == page.group.children.length);
		tap(page, page.postButton);
		until(() -> WeiboPage.composer != null); // the touch worker handles the tap
		assertEquals("发表 opens the composer", "发新贴", WeiboPage.composer.title);
		send(page, 0, text, picture, "new-post");
		until(() -> page.rows.size() == 1); // stored, then fetched (25) on top
		return page;
	}

	@Test
	public void postsAWeiboWithAPictureAndAnotherUserReadsIt() throws Exception {
		Start.launch();
		String me = login("wb");
		long myId = TT365.currentItem.id;
		WeiboPage page = myPost("今天天气好", picture());
		assertEquals("the new post on top", "今天天气好", text((ChatRow) page.rows.get(0)));
		assertEquals("dated today", com.tt365.util.TimeFormat.formatRelative(System.currentTimeMillis()), ((ChatRow) page.rows.get(0)).share.dateText);
		save(page, "target/weibo-new-post.png");

		logOut();
		login("wr");
		page = open(me, myId);
		assertEquals(1, page.rows.size());
		ChatRow row = (ChatRow) page.rows.get(0);
		assertEquals("the post read back from the server", "今天天气好", text(row));
		assertEquals("its picture", 1, row.tags.size());
		FrameCursor thumbnail = ((ImagePacket) row.tags.get(0)).mediaSource;
		assertTrue("its thumbnail, fetched (25)", !FrameCursor.isEmpty(thumbnail) && thumbnail.frames.frames[0].bitmap != null);
		assertEquals("read once, counted on the next read", 1, ((ChatRow) open(me, myId).rows.get(0)).message.flags);
	}

	@Test
	public void editsAPostAndAnotherUserReadsTheNewText() throws Exception {
		Start.launch();
		String me = login("we");
		long myId = TT365.currentItem.id;
		final WeiboPage page = myPost("第一稿", null);
		PostFooterBar bar = actions(page, 0);
		tap(page, bar.editButton);
		until(() -> WeiboPage.composer != null && WeiboPage.composer.inputView.elementCount == 3); // the draft holds the post, loaded on the touch worker
		assertEquals("修改贴子", WeiboPage.composer.title);
		send(page, 3, "第二稿", null, "edit");
		until(() -> "第二稿".equals(text((ChatRow) page.rows.get(0))));

		logOut();
		login("wf");
		WeiboPage theirs = open(me, myId);
		assertEquals(1, theirs.rows.size());
		assertEquals("第二稿", text((ChatRow) theirs.rows.get(0)));
	}

	@Test
	public void anotherUserLikesAndCommentsAndTheOwnerSeesThem() throws Exception {
		Start.launch();
		String owner = login("wo");
		long ownerId = TT365.currentItem.id;
		myPost("看我的新帽子", null);

		logOut();
		String fan = login("wl");
		final WeiboPage page = open(owner, ownerId);
		final PostFooterBar bar = actions(page, 0);
		assertEquals(" 赞 ", bar.likeButton.text);
		tap(page, bar.likeButton);
		final ChatRow row = (ChatRow) page.rows.get(0);
		until(() -> row.message.x == 1 && bar.likeButton.enabled);
		PostFooterBar again = actions(page, 0);
		assertEquals("liked: the button takes it back", "赞取消", again.likeButton.text);
		tap(page, again.commentButton);
		until(() -> WeiboPage.composer != null);
		assertEquals("发表评论", WeiboPage.composer.title);
		final PostComposer composer = WeiboPage.composer;
		until(() -> composer.midPanel.buttons[0].width > 0); // drawn on the screen
		tap(composer.midPanel.buttons[0]); // 键盘: the keyboard shows, and the box takes what is typed
		until(() -> keyboardShown());
		Start.type("真");
		assertEquals("真", text(composer.inputView));
		send(page, 0, "好看", null, "comment");
		until(() -> ((ChatRow) page.rows.get(0)).scroller != null && ((ChatRow) page.rows.get(0)).scroller.blocks.count == 1); // the post fetched again (25), its comments (61)
		assertEquals("the comment under it at once", fan + "：真好看", text(BlockList.getItem(((ChatRow) page.rows.get(0)).scroller.blocks, 0).layout));
		save(page, "target/weibo-comment-at-once.png");

		logOut();
		login("wo2");
		final WeiboPage seen = open(owner, ownerId);
		final ChatRow post = (ChatRow) seen.rows.get(0);
		until(() -> post.dropdown != null && post.dropdown.items.size == 1 && post.scroller != null && post.scroller.blocks.count == 1);
		assertEquals("one like", 1, post.message.x);
		assertEquals(fan, MediaList.get(post.dropdown.items, 0).path);
		assertEquals("one comment", 1, post.message.y);
		assertEquals("the comment under it", fan + "：真好看", text(BlockList.getItem(post.scroller.blocks, 0).layout));
	}

	@Test
	public void deletesAPostAndItIsGoneForAnotherUser() throws Exception {
		Start.launch();
		String me = login("wd");
		long myId = TT365.currentItem.id;
		final WeiboPage page = myPost("删掉我", null);
		PostFooterBar bar = actions(page, 0);
		tap(page, bar.deleteButton);
		confirm();
		until(() -> page.rows.isEmpty());

		logOut();
		login("wg");
		assertEquals("gone for the other user", 0, open(me, myId).rows.size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aFriendsPostShowsInMyFriendCircle() throws Exception {
		Start.launch();
		String friend = login("wc");
		myPost("朋友圈见", null);

		logOut();
		String me = login("wm");
		Object account = ((Map<?, ?>) serverField(null, "accounts")).get(me);
		((List<String>) serverField(account, "friends")).add(friend); // as an accepted friend request keeps it
		myPost("我的", null);
		TT365View.plazaScreen.onItemClick(2, "打开", BackgroundScreen.blacklistMenu); // 打开 on my own entry of the tree
		final WeiboPage circle = TT365.activePage;
		assertEquals("朋友圈", circle.title);
		until(() -> circle.rows.size() == 2);
		assertEquals("my friend's post among mine, newest first", "我的 朋友圈见", text((ChatRow) circle.rows.get(0)) + " " + text((ChatRow) circle.rows.get(1)));
		assertEquals(friend, ((ChatRow) circle.rows.get(1)).message.caption);
		circle.close();

		// My friend, online, posts again: its notice to its friends (47, as UploadTask sends it) reaches me.
		((List<String>) serverField(((Map<?, ?>) serverField(null, "accounts")).get(friend), "friends")).add(me);
		ChatTest.Peer poster = new ChatTest.Peer(friend, "pw");
		poster.send(47, new byte[] { 1, -1, -1, 0, 0, 0, 1 }, ChatTest.pstr(me));
		until(() -> friend.equals(TT365.latestPhotoName) && TT365.commentAvatars != null);
		poster.close();
	}

	/** My friend's post in my friend circle shows my friend's avatar (found by the poster's number that 110 carries). */
	@Test
	@SuppressWarnings("unchecked")
	public void aFriendsPostInMyFriendCircleShowsTheFriendsAvatar() throws Exception {
		Start.launch();
		String friend = login("wv");
		myPost("看我的头像", null);

		logOut();
		String me = login("wz");
		Map<?, ?> accounts = (Map<?, ?>) serverField(null, "accounts");
		((List<String>) serverField(accounts.get(me), "friends")).add(friend);
		avatar((Integer) serverField(accounts.get(friend), "number"), Color.RED); // my friend's avatar, downloaded before
		TT365View.plazaScreen.onItemClick(2, "打开", BackgroundScreen.blacklistMenu); // 打开 on my own entry of the tree
		final WeiboPage circle = TT365.activePage;
		until(() -> circle.rows.size() == 1);
		assertEquals("看我的头像", text((ChatRow) circle.rows.get(0)));
		save(circle, "target/weibo-circle-avatar.png");
		com.tt365.util.Frame box = ((ChatRow) circle.rows.get(0)).menu.bounds;
		assertEquals("my friend's avatar by the post", Color.RED, DisplayShadow.screen.getPixel(box.left + 20, box.top + 20));
		circle.close();
	}

	/** An avatar as the program keeps a downloaded one (avatars/cache/number.ttjpg: its first and last two bytes also kept in front). */
	static void avatar(long number, int color) throws Exception {
		Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		face.eraseColor(color);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		face.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] b = png.toByteArray();
		FileOutputStream out = new FileOutputStream(new File(TT365.avatarCacheDir, number + ".ttjpg"));
		out.write(new byte[] { 0, b[b.length - 1], b[b.length - 2], b[1], b[0] });
		out.write(b);
		out.close();
	}

	@Test
	public void sharesALinkFromTheBrowserAndAnotherUserReadsIt() throws Exception {
		Start.launch();
		String me = login("wk");
		long myId = TT365.currentItem.id;
		String url = "http://127.0.0.1:" + Integer.getInteger("tt365.port") + "/page.html";
		TT365.openBrowser(url, true);
		TTBrowser browser = Robolectric.buildActivity(TTBrowser.class, shadowOf(TT365.instance).getNextStartedActivity()).setup().get();
		Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.rgb(30, 150, 60));
		shadowOf(TTBrowser.webView).getWebViewClient().onPageStarted(TTBrowser.webView, url, icon); // the page's icon, as the web view hands it over
		browser.togglePopup();
		PopMenu1 menu = (PopMenu1) browser.iconPopup.getContentView();
		long now = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, menu.itemHeight + 2, 0)); // 发送到朋友圈
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, menu.itemHeight + 2, 0));
		final HtmlEdit edit = com.tt365.browser.TTBrowserTest.post(browser, "好文章", "shared-page-note");
		until(() -> edit.isFinishing()); // sent (type 9): the editor closes
		browser.closeBrowser();

		TreeNode self = TT365.findItemInRoot(me); // my own row: a tap on it, then 打开, opens my friend circle
		GroupsTest.open(self.parent);
		Start.tap(self.left + 5, self.top + self.height / 2);
		Start.run(300);
		NearbyTest.pick(BackgroundScreen.blacklistMenu, "打开");
		until(() -> TT365.activePage != null && me.equals(TT365.activePage.name)); // opened on the touch worker
		final WeiboPage circle = TT365.activePage;
		until(() -> !circle.loading && circle.rows.size() == 1);
		save(circle, "target/weibo-circle-shared-page.png");
		com.tt365.util.Frame shared = ((ChatRow) circle.rows.get(0)).panel.bounds;
		tap(shared); // the shared page in the post opens in the browser
		until(() -> shadowOf(TT365.instance).peekNextStartedActivity() != null);
		android.content.Intent opened = shadowOf(TT365.instance).getNextStartedActivity();
		assertTrue("the browser opens on the page", opened != null && url.equals(opened.getStringExtra("url")));
		circle.close();

		logOut();
		login("wn");
		ChatRow row = (ChatRow) open(me, myId).rows.get(0);
		assertEquals("好文章", text(row));
		assertEquals("the shared link under it", url, row.panel.message.url);
		assertTrue("with the page's picture", row.panel.message.image != null && row.panel.message.image.bitmap != null);
		save(ChatManager.getContact(me), "target/weibo-shared-page.png");
	}

	@Test
	public void deletesAPhotoAndAFolderAndAnotherUserNoLongerSeesThem() throws Exception {
		Start.launch();
		String owner = login("ad");
		final PhotoAlbumView mine = myFolder("旅行", null, null);
		upload(mine, "sea.jpg");

		tapCell(mine, 3, true); // the photo's delete corner (after 返回, 添加 and 新目录)
		confirm();
		until(() -> mine.photos.isEmpty());
		tapCell(mine, 0, false); // 返回
		until(() -> "root".equals(mine.currentName));
		assertEquals("root", mine.currentName);
		tapCell(mine, 3, true); // the folder's delete corner
		confirm();
		until(() -> mine.folders.isEmpty());

		logOut();
		login("ae");
		PhotoAlbumView theirs = album(owner);
		assertEquals("no folder left", 0, theirs.folders.size());
	}

	/** Another user opens a photo on the top of my album, its small picture downloaded but the album's pictures folder gone: that picture shows, not fetched again (33). */
	@Test
	public void anotherUserOpensATopPhotoFromItsDownloadedPicture() throws Exception {
		Start.launch();
		String owner = login("at");
		final PhotoAlbumView mine = album(owner);
		TT365.photoCount = -1; // as a logout leaves it (TT365.shutdownTasks)
		press(mine, mine.editButton);
		until(() -> TT365.photoCount == 0 && TT365.retryCount == 200); // the album's limits read: 添加 opens
		upload(mine, "sun.jpg");

		logOut();
		login("au");
		final PhotoAlbumView theirs = album(owner);
		until(() -> theirs.photos.size() == 1 && ((PhotoItem) theirs.photos.get(0)).entry != null); // its small picture downloaded
		File pictures = new File(TT365.dirPictures, theirs.folderId + ""); // the album's pictures folder (its list, full pictures) removed
		for (File f : pictures.listFiles())
			f.delete();
		assertTrue(pictures.delete());
		tapCell(theirs, 0, false);
		until(() -> TT365View.overlay instanceof PageViewer);
		final PageViewer viewer = (PageViewer) TT365View.overlay;
		until(() -> viewer.pageWidth > 0);
		assertEquals(new File(new File(TT365.dirDownloads, theirs.folderId + ""), "sun.ttjpg"), ((PhotoItem) theirs.photos.get(0)).thumbFile);
	}

	/** 相册 of my avatar's menu, 编辑, then 点此添加图片: the upload panel covers the screen; its 返回 shows the album under the Square's tab strip again. */
	@Test
	public void theUploadPanelsBackLeavesTheTabStripAboveTheAlbum() throws Exception {
		PlazaTest.login(PlazaTest.register("au"));
		ContactsTest.avatarMenu("相册");
		until(() -> BackgroundScreen.albumWindow != null && BackgroundScreen.albumWindow.loading);
		final PhotoAlbumView mine = BackgroundScreen.albumWindow;
		TT365.photoCount = -1; // as a logout leaves it (TT365.shutdownTasks)
		press(mine, mine.editButton);
		until(() -> TT365.photoCount == 0 && TT365.retryCount == 200); // the album's limits read: 添加 opens
		tapCell(mine, 0, false);
		until(() -> TT365View.overlay instanceof SplitPanel);
		ChatTest.handled(); // its buttons are laid out as the touch worker then draws it
		AlbumPanel panel = ((SplitPanel) TT365View.overlay).bottomPanel;
		tap(panel, panel.backButton);
		until(() -> TT365View.overlay == null);
		ChatTest.handled(); // the touch worker then draws the album and the strip
		Start.run(300);
		DisplayShadow.save("target/album-upload-back.png");
		assertEquals("the strip's grey right of the tabs", "ff848484", Integer.toHexString(DisplayShadow.screen().getPixel(DisplayShadow.WIDTH - 5, 5)));
	}

	/** 拍照 hands the camera no file: address, which a device bars from leaving the program (SDK 24 on, for the manifest's target); the photo goes up. */
	@Test
	public void aPhotoTakenHandsTheCameraNoFileAddress() throws Exception {
		Start.launch();
		login("ph");
		PhotoAlbumView mine = myFolder("相机", null, null);
		List<Object> exposed = new java.util.ArrayList<>();
		android.os.StrictMode.setVmPolicy(new android.os.StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyListener(Runnable::run, exposed::add).build());
		try {
			upload(mine, null);
		} finally {
			android.os.StrictMode.setVmPolicy(android.os.StrictMode.VmPolicy.LAX);
		}
		assertEquals("[]", exposed.toString());
	}

	@Test
	public void anotherUserOpensAQuestionFolderOnlyWithTheAnswerAndZoomsAndSavesItsPhoto() throws Exception {
		Start.launch();
		final String owner = login("al");
		final PhotoAlbumView mine = myFolder("秘密", "猫叫什么", "咪咪");
		assertEquals("photos and folders so far", "0 1", TT365.photoCount + " " + TT365.dirCount);

		upload(mine, "cat.jpg");
		String shot = upload(mine, null); // 拍照

		logOut();
		login("bv");
		final PhotoAlbumView theirs = album(owner);
		assertEquals(1, theirs.folders.size());
		FolderItem folder = (FolderItem) theirs.folders.get(0);
		assertEquals("秘密", folder.name);
		assertEquals(2, folder.count);

		tapCell(theirs, 0, false); // another user's locked folder asks its question
		until(() -> theirs.folderPage != null);
		ChatTest.handled(); // its boxes are laid out as the touch worker then draws it
		assertEquals("猫叫什么", theirs.folderPage.question.password);
		tap(QuestionDialog.answerBox); // the answer typed into the box that opens over it
		until(() -> TT365.inputFieldType == InputIds.questionAnswer);
		Start.type("旺财");
		press(theirs, theirs.folderPage.okButton);
		until(() -> LobbyTest.question("答案不对！") != null);
		assertEquals("a wrong answer leaves the folder shut", "答案不对！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("root", theirs.currentName);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(QuestionDialog.answerBox);
		until(() -> TT365.inputField.isShown() && TT365.inputField.hasFocus());
		AccountTest.retype("咪咪");
		DisplayShadow.save("target/album-question.png");
		press(theirs, theirs.folderPage.okButton);
		until(() -> "秘密".equals(theirs.currentName) && theirs.photos.size() == 2);
		assertEquals("cat.jpg " + shot, ((PhotoItem) theirs.photos.get(0)).title + " " + ((PhotoItem) theirs.photos.get(1)).title);

		tapCell(theirs, 1, false); // the photo (after 返回) opens in the page viewer
		until(() -> TT365View.overlay instanceof PageViewer);
		final PageViewer viewer = (PageViewer) TT365View.overlay;
		until(() -> viewer.pageWidth > 0); // fetched (33) and shown at 100%
		int width = viewer.pageWidth;
		pick(viewer, "缩放200%");
		until(() -> viewer.zoomPercent == 200);
		assertEquals(width * 2, viewer.pageWidth);
		pick(viewer, "另存为");
		until(() -> viewer.overlay != null);
		File saved = new File(File.createTempFile("saved", "").getPath() + ".jpg");
		FileSavePanel.currentDir = saved.getParent();
		FileSavePanel.inputName = saved.getName(); // as typed in its name box
		viewer.overlay.draw(CANVAS);
		CellView save = viewer.overlay.saveButton;
		viewer.onPointerDown(save.left + save.width / 2, save.top + save.height / 2); // 保存
		viewer.onPointerUp(save.left + save.width / 2, save.top + save.height / 2);
		assertTrue("the photo saved", saved.length() > 0);
		FileInputStream in = new FileInputStream(saved);
		assertEquals(width, BitmapFactory.decodeStream(in).getWidth());
		in.close();
	}

	/** A tap on the page viewer's photo opens its menu; a tap on the label's row picks it. */
	static void pick(PageViewer viewer, String label) throws Exception {
		int x = viewer.bounds.left + viewer.bounds.width / 2, y = viewer.bounds.top + (viewer.bounds.height - viewer.toolbar.bounds.height) / 2;
		viewer.onPointerDown(x, y);
		viewer.onPointerUp(x, y);
		assertTrue("the menu is open", viewer.zoomMenu.dragging);
		ScrollableList menu = viewer.zoomMenu;
		y = menu.bounds.top + 2 + menu.getRowHeight() * Arrays.asList(menu.labels).indexOf(label) + menu.getRowHeight() / 2;
		viewer.onPointerDown(menu.bounds.left + menu.bounds.width / 2, y);
		viewer.onPointerUp(menu.bounds.left + menu.bounds.width / 2, y);
		Start.run(200);
	}
}
