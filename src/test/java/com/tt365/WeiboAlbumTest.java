package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.album.CreateDirDialog;
import com.tt365.album.FolderItem;
import com.tt365.album.PhotoAlbumView;
import com.tt365.album.PhotoItem;
import com.tt365.album.QuestionDialog;
import com.tt365.blacklist.data.ChatRow;
import com.tt365.blacklist.data.PostComposer;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.message.element.Cell;
import com.tt365.net.ChatManager;
import com.tt365.net.UploadThread;
import com.tt365.server.StandInServer;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.TaskCallback;

/**
 * Weibo and album (jobs 58-61): a post sent through PostComposer/UploadTask reads back on the user's
 * WeiboPage; an album folder with a question, a photo uploaded into it, and another user who opens it
 * only with the right answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class WeiboAlbumTest {

	@After
	public void logOut() {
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
		until(new Callable<Boolean>() {
			public Boolean call() {
				return online.containsKey(me);
			}
		});
		return name;
	}

	/** Draws the view once (it lays out its buttons there), then presses and releases at the middle of the button. */
	static void press(PhotoAlbumView view, CellView button) {
		view.draw(new Canvas(Bitmap.createBitmap(DisplayShadow.WIDTH, DisplayShadow.HEIGHT, Bitmap.Config.ARGB_8888)));
		view.setSize(button.left + button.width / 2, button.top + button.height / 2);
		view.setScroll(button.left + button.width / 2, button.top + button.height / 2);
	}

	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++)
			Start.run(100);
		assertTrue("timed out", done.call());
	}

	static String text(ChatRow row) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < row.viewport.elementCount; i++)
			s.append(((Cell) row.viewport.elements[i]).symbol);
		return s.toString();
	}

	@Test
	public void postsAWeiboAndReadsItBack() throws Exception {
		Start.launch();
		String me = login("wb");
		final WeiboPage page = new WeiboPage(me, TT365.currentItem.id, null, 0, TT365View.plazaScreen, 0); // as 微博 on a contact
		page.setBounds4(0, 0, DisplayShadow.WIDTH, DisplayShadow.HEIGHT);
		ChatManager.putContact(me, page);

		WeiboPage.composer = new PostComposer(page, 1, 0); // as its 发表 button
		WeiboPage.composer.setBounds(0, 0, DisplayShadow.WIDTH, DisplayShadow.HEIGHT);
		WeiboPage.composer.inputView.appendText("今天天气好", true);
		WeiboPage.composer.publish();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return WeiboPage.composer == null && !page.rows.isEmpty(); // stored, then fetched (25) on top
			}
		});
		assertEquals("the new post on top", "今天天气好", text((ChatRow) page.rows.get(0)));

		page.load(); // message 26 on the chat connection, then each post (25) from the side service
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !page.rows.isEmpty();
			}
		});
		assertEquals(1, page.rows.size());
		assertEquals("the post read back from the server", "今天天气好", text((ChatRow) page.rows.get(0)));
	}

	@Test
	public void createsAQuestionFolderUploadsAPhotoAndAnotherUserOpensItWithTheAnswer() throws Exception {
		Start.launch();
		final String owner = login("al");
		final PhotoAlbumView mine = new PhotoAlbumView(owner, 0, true, TT365View.plazaScreen, 0);
		mine.setBounds4(0, 0, DisplayShadow.WIDTH, DisplayShadow.HEIGHT);
		ChatManager.putProfile(owner, mine);
		mine.loadList();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return mine.folderId != 0;
			}
		});

		press(mine, mine.editButton);
		assertTrue(mine.selectMode);
		until(() -> TT365.retryCount == 200); // edit mode asks for the album's limits (34): at most 200 photos, so 添加 opens
		assertEquals("photos and folders so far", "0 0", TT365.photoCount + " " + TT365.dirCount);
		mine.createPage = new CreateDirDialog(mine, 0); // as the "new folder" cell does
		CreateDirDialog.dirName = "秘密";
		CreateDirDialog.question = "猫叫什么";
		CreateDirDialog.answer = "咪咪";
		mine.createPage.questionMode = true;
		mine.draw(new Canvas(Bitmap.createBitmap(DisplayShadow.WIDTH, DisplayShadow.HEIGHT, Bitmap.Config.ARGB_8888)));
		press(mine, mine.createPage.okButton);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return "秘密".equals(mine.currentName) && mine.loading;
			}
		});

		File file = File.createTempFile("cat", ".jpg");
		Bitmap cat = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
		cat.eraseColor(Color.rgb(200, 120, 40));
		FileOutputStream out = new FileOutputStream(file);
		cat.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ImageInfo photo = new ImageInfo(); // as AlbumPanel's picker fills it
		photo.file = file;
		photo.caption = "cat.jpg";
		photo.frames = FrameCursor.load(file).frames;
		photo.width = photo.frames.width;
		photo.height = photo.frames.height;
		final ArrayList<ImageInfo> photos = new ArrayList<ImageInfo>();
		photos.add(photo);
		final String[] finished = new String[1];
		UploadThread upload = new UploadThread(mine, mine.folderId); // as AlbumPanel's upload button
		upload.imageFiles = photos;
		upload.sessionId = mine.parentPath;
		upload.path = mine.currentName;
		upload.listener = new TaskCallback() {
			public void onStart(long total) { }
			public void onProgress2(long level) { }
			public void onError(String msg) { }
			public void onFinish(String name, long id) {
				finished[0] = name;
			}
		};
		upload.start();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return finished[0] != null;
			}
		});
		assertEquals("cat.jpg", finished[0]);

		logOut();
		login("bv");
		final PhotoAlbumView theirs = new PhotoAlbumView(owner, 0, true, TT365View.plazaScreen, 0);
		theirs.setBounds4(0, 0, DisplayShadow.WIDTH, DisplayShadow.HEIGHT);
		ChatManager.putProfile(owner, theirs);
		theirs.loadList();
		until(new Callable<Boolean>() {
			public Boolean call() {
				return theirs.folders != null && theirs.folders.size() == 1;
			}
		});
		FolderItem folder = (FolderItem) theirs.folders.get(0);
		assertEquals("秘密", folder.name);
		assertEquals(1, folder.count);

		theirs.folderPage = new QuestionDialog(theirs, folder); // as a tap on a locked folder of another user
		QuestionDialog.typedAnswer = "旺财";
		press(theirs, theirs.folderPage.okButton);
		assertEquals("a wrong answer leaves the folder shut", "root", theirs.currentName);
		QuestionDialog.typedAnswer = "咪咪";
		press(theirs, theirs.folderPage.okButton);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return "秘密".equals(theirs.currentName) && theirs.photos.size() == 1;
			}
		});
		assertEquals("cat.jpg", ((PhotoItem) theirs.photos.get(0)).title);
	}
}
