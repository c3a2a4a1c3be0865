package com.tt365;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.server.StandInServer;

/**
 * Starts the program in Robolectric, its host: the stand-in server, then TT365 through its
 * lifecycle on a 480x800 display. It saves the screen as target/screen-0.png, then taps each point
 * of -Dtaps="x,y;x,y" and saves target/screen-N.png after each. Run: see README.md.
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

	public static void launch() throws Exception {
		server();
		Robolectric.setupContentProvider(MediaScanner.class, android.provider.MediaStore.AUTHORITY);
		Robolectric.buildActivity(TT365.class).setup();
		DisplayShadow.surfaceReady(TT365.mainView);
		run(1500);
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
			tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
			run(1500);
			System.out.println("tapped " + point + ", screen saved to "
					+ DisplayShadow.save("target/screen-" + (++n) + ".png").getAbsolutePath());
		}
	}
}
