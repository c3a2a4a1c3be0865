package com.tt365.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.CellView;
import com.tt365.ChatMediaTest;
import com.tt365.ChatTest;
import com.tt365.DisplayShadow;
import com.tt365.Start;
import com.tt365.TT365;
import com.tt365.blacklist.data.PostComposer;
import com.tt365.chat.msg.ImageMessage;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.net.ChatManager;
import com.tt365.util.Frame;
import com.tt365.server.StandInServer;

/**
 * In-app browser: a chat link opens TTBrowser on that address; its menu copies the address, sends the
 * page to a friend chosen in FrList, and posts it to the friend circle, both through HtmlEdit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class TTBrowserTest {
	static final String PAGE = "http://127.0.0.1:" + Integer.getInteger("tt365.port", 81) + "/page.html";
	ChatMediaTest friends;

	@After
	public void logOut() throws Exception {
		if (friends != null)
			friends.logOut();
	}

	static void tap(View view, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
	}

	static TTBrowser open() {
		TT365.openBrowser(PAGE, true);
		Intent intent = shadowOf(TT365.instance).getNextStartedActivity();
		return Robolectric.buildActivity(TTBrowser.class, intent).setup().get();
	}

	/** Opens the menu and taps its row. */
	static void choose(TTBrowser browser, int row) {
		browser.togglePopup();
		PopMenu1 menu = (PopMenu1) browser.iconPopup.getContentView();
		tap(menu, 10, menu.itemHeight * row + 2);
	}

	/**
	 * The send editor the browser opened, its surface made and sized as the device does once the activity is laid out
	 * (as Start.launch does for the main view); a tap on its note box, the note typed into the text box that opens, then its 发送.
	 */
	public static HtmlEdit post(TTBrowser browser, String note, String shot) throws Exception {
		HtmlEdit edit = Robolectric.buildActivity(HtmlEdit.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		DisplayShadow.surfaceReady(HtmlEdit.editView);
		PostComposer composer = HtmlEdit.editView.renderer;
		ChatTest.until(() -> composer.inputView.bounds.height > 0); // the note box drawn
		Frame box = composer.inputView.bounds;
		tap(HtmlEdit.editView, box.left + box.width / 2, box.top + box.height / 2);
		ChatTest.until(() -> HtmlEdit.listener == composer.inputView && HtmlEdit.inputField.isShown() && HtmlEdit.inputField.hasFocus()); // the note's text box opens, its typing going to the note
		for (char c : note.toCharArray()) // typed: the input method commits each character
			HtmlEdit.inputField.onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(c), 1);
		Start.run(300);
		DisplayShadow.save("target/browser-" + shot + ".png");
		CellView send = composer.midPanel.submitButton;
		assertTrue("发送 on the screen", send.left >= 0 && send.left + send.width <= DisplayShadow.WIDTH);
		tap(HtmlEdit.editView, send.left + send.width / 2, send.top + send.height / 2);
		return edit;
	}

	@Test
	public void loadsTheLinkAndTheMenuCopiesItsAddress() throws Exception {
		Start.launch();
		TTBrowser browser = open();
		assertEquals(PAGE, shadowOf(TTBrowser.webView).getLastLoadedUrl());

		choose(browser, 3);
		ClipboardManager clip = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(PAGE, clip.getPrimaryClip().getItemAt(0).getText().toString());
		browser.closeBrowser();
	}

	@Test
	public void thePageIsSentToAFriendAndPostedToTheFriendCircle() throws Exception {
		ChatMediaTest m = friends = new ChatMediaTest();
		m.openChat();
		TTBrowser browser = open();
		StringBuffer log = ChatTest.log();

		choose(browser, 0); // 发送给朋友: tick the friend in the list, then 确定
		FrList list = (FrList) browser.listPopup.getContentView();
		list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		for (int i = 0; i < list.items.length; i++) {
			assertTrue("friends and chat groups: no friend group, not A", list.items[i].nodeType != 1 && !list.items[i].name.equals(m.a));
			if (list.items[i].name.equals(m.b) || list.items[i].name.equals(m.c)) // B, whose chat is open, and C, whose is not
				tap(list, 10, list.headerHeight + i * list.itemHeight + list.itemHeight / 2);
		}
		tap(list, list.okButton.left + 2, list.okButton.top + 2);
		post(browser, "看看", "send-to-friends");
		for (ChatTest.Peer friend : new ChatTest.Peer[] { m.peerB, m.peerC }) {
			DataInputStream got = new DataInputStream(new ByteArrayInputStream(friend.expect('&')));
			assertEquals(m.a, got.readUTF());
			got.readByte();
			got.readLong();
			int n = got.readShort();
			got.readShort();
			for (int i = 1; i < n; i++)
				got.skipBytes(got.readShort());
			byte[] link = new byte[got.readShort()];
			got.readFully(link);
			assertEquals(PAGE, ((ImageMessage) MessageBlock.parse(link)).url);
		}
		assertTrue(ChatManager.getChatFrame(TT365.findItemInRoot(m.c), 0, false) != null); // a chat with C is open
		assertFalse(log.toString().contains("NullPointerException"));

		choose(browser, 1); // 发送到朋友圈
		post(browser, "好文章", "send-to-circle");
		Field f = StandInServer.class.getDeclaredField("posts");
		f.setAccessible(true);
		List<?> posts = (List<?>) f.get(null);
		ChatTest.until(() -> {
			synchronized (posts) {
				byte[] post = posts.isEmpty() ? new byte[0] : (byte[]) posts.get(posts.size() - 1);
				String last = new String(post, StandardCharsets.ISO_8859_1);
				return last.contains(m.a) && last.contains(PAGE) && new String(post, StandardCharsets.UTF_8).contains("好文章"); // with the note typed
			}
		});
		ChatTest.until(() -> HtmlEdit.instance.isFinishing());
		browser.closeBrowser();
	}
}
