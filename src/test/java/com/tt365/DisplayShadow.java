package com.tt365;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's display, which Robolectric does not have: every SurfaceView draws into one bitmap of
 * WIDTH x HEIGHT, and the host tells the program's view that its surface is ready.
 */
@Implements(SurfaceView.class)
public class DisplayShadow extends ShadowSurfaceView {
	public static final int WIDTH = 480, HEIGHT = 800;
	public static Bitmap screen;

	static final SurfaceHolder HOLDER = new SurfaceHolder() {
		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		public Canvas lockCanvas(Rect dirty) {
			Canvas canvas = new Canvas(screen());
			if (dirty != null)
				canvas.clipRect(dirty);
			return canvas;
		}

		public void unlockCanvasAndPost(Canvas canvas) {
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, WIDTH, HEIGHT);
		}

		public Surface getSurface() {
			return null;
		}
	};

	static synchronized Bitmap screen() {
		if (screen == null)
			screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		return screen;
	}

	@Implementation
	protected SurfaceHolder getHolder() {
		return HOLDER;
	}

	/** What the device does once the view is laid out: the surface is created and sized. */
	public static void surfaceReady(SurfaceHolder.Callback view) {
		view.surfaceCreated(HOLDER);
		view.surfaceChanged(HOLDER, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
	}

	/** Writes what the display shows as a PNG: the surface, and over it the window's other views shown (the text boxes). */
	public static File save(String path) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		Bitmap shown = screen().copy(Bitmap.Config.ARGB_8888, true);
		ViewGroup window = TT365.mainView == null ? null : (ViewGroup) TT365.mainView.getParent();
		for (int i = 0; window != null && i < window.getChildCount(); i++) {
			View v = window.getChildAt(i);
			if (!(v instanceof SurfaceView) && v.isShown()) {
				Canvas canvas = new Canvas(shown);
				canvas.translate(v.getLeft(), v.getTop());
				v.draw(canvas);
			}
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			shown.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
