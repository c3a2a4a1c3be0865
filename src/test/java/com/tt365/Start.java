package com.tt365;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.tt365.server.StandInServer;

/**
 * Starts the program in Robolectric, its host: the stand-in server, then TT365 through its
 * lifecycle on a 480x800 display. It saves the screen as target/screen-0.png, then takes each entry
 * of -Dtaps="x,y;text:abc;key:BACK" (a tap, text typed into the box that has focus, a key pressed
 * there) and saves target/screen-N.png after each. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class Start {

	/** Starts the stand-in server once for this JVM. */
	static void server() throws Exception {
		try {
			StandInServer.main(new String[0]);
		} catch (BindException running) {
		}
	}

	/** Lets the main looper and the program's threads run for the given time. */
	public static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** A finger down and up at (x, y) on the program's view. */
	public static void tap(int x, int y) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		TT365.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		run(150);
		TT365.mainView.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The host's media player, as a device has it: each of the program's raw sounds plays for a second. */
	static void media() throws Exception {
		for (java.lang.reflect.Field raw : R.raw.class.getFields())
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.tt365/" + raw.getInt(null)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The text box that has focus; it must be on screen, as a user types only into a box they see. */
	public static View box() {
		View box = TT365.mainView.getRootView().findFocus();
		if (!(box instanceof android.widget.EditText) || !box.isShown())
			throw new IllegalStateException("no text box on screen has focus: " + box);
		return box;
	}

	/** Types text into the box that has focus: key events, and the input method's commit for what no key types. */
	public static void type(String text) throws InterruptedException {
		View box = box();
		KeyCharacterMap keyboard = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
		for (char c : text.toCharArray()) {
			KeyEvent[] keys = c < 128 ? keyboard.getEvents(new char[] { c }) : null;
			if (keys == null)
				box.onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(c), 1);
			for (int i = 0; keys != null && i < keys.length; i++)
				if (!box.dispatchKeyEventPreIme(keys[i]))
					box.dispatchKeyEvent(keys[i]);
		}
		run(300);
	}

	/** A key (KeyEvent.KEYCODE_...) pressed and released on the box that has focus, before the input method as the device does. */
	public static void key(int code) throws InterruptedException {
		View box = box();
		for (KeyEvent k : new KeyEvent[] { new KeyEvent(KeyEvent.ACTION_DOWN, code), new KeyEvent(KeyEvent.ACTION_UP, code) })
			if (!box.dispatchKeyEventPreIme(k))
				box.dispatchKeyEvent(k);
		run(300);
	}

	public static void launch() throws Exception {
		server();
		media();
		synchronized (TT365.touchTasks) {
			TT365.touchTasks.clear(); // touches the last test left are not this one's
		}
		synchronized (TT365.noticeQueue) {
			TT365.noticeQueue.clear(); // nor are its notices: a started program has none (ChatTest's answer, handled as its chat closed, left B's, and ChatToolsTest's menu listed it first)
		}
		TT365.rootNode = null; // nor is the tree of its login: a started program has none, so no heartbeat (SyncTask) starts the chat connection before the next login's tree, whose friends (10) would go to the old one
		Robolectric.buildActivity(TT365.class).setup();
		DisplayShadow.surfaceReady(TT365.mainView);
		run(1500);
		com.tt365.net.ChatManager.shutdownThreads(); // nor is a chat connection of the last test's user: a heartbeat that fired after it ended, while its tree stood, started one, which a guest's login then kept
	}

	@Test
	public void start() throws Exception {
		launch();
		System.out.println("screen saved to " + DisplayShadow.save("target/screen-0.png").getAbsolutePath());
		String taps = System.getProperty("taps", "");
		int n = 0;
		for (String point : taps.split(";")) {
			if (point.trim().isEmpty())
				continue;
			String[] xy = point.split(",");
			if (point.startsWith("text:"))
				type(point.substring(5));
			else if (point.startsWith("key:"))
				key(KeyEvent.keyCodeFromString("KEYCODE_" + point.substring(4).trim()));
			else
				tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			run(1500);
			System.out.println("did " + point + ", screen saved to "
					+ DisplayShadow.save("target/screen-" + (++n) + ".png").getAbsolutePath());
		}
	}
}
