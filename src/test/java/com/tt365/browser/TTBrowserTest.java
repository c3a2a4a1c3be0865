package com.tt365.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.DisplayShadow;
import com.tt365.Start;
import com.tt365.TT365;

/** In-app browser: a chat link opens TTBrowser on that address, and its menu copies the address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class TTBrowserTest {

	@Test
	public void loadsTheLinkAndTheMenuCopiesItsAddress() throws Exception {
		Start.launch();
		String url = "http://127.0.0.1:18081/page.html";
		TT365.openBrowser(url, true);
		Intent intent = shadowOf(TT365.instance).getNextStartedActivity();
		TTBrowser browser = Robolectric.buildActivity(TTBrowser.class, intent).setup().get();
		assertEquals(url, shadowOf(TTBrowser.webView).getLastLoadedUrl());

		browser.togglePopup();
		PopMenu1 menu = (PopMenu1) browser.iconPopup.getContentView();
		int y = menu.itemHeight * 3 + 2;
		long now = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, y, 0));
		ClipboardManager clip = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
		browser.closeBrowser();
	}
}
