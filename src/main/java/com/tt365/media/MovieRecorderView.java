/*
 * A LinearLayout that inflates a surface view and a progress bar and drives a MediaRecorder and
 * Camera pair for small, low-frame-rate clips. startRecording opens a camera (the HTC front camera
 * class via reflection when it exists), points the recorder at a new temp .mp4 file, starts it and
 * schedules a RecordTickTask. stopRecording cancels the timer, stops and releases the recorder and
 * the camera, and also runs when the surface is destroyed. Progress values and key events are
 * posted as Bundle messages to RecorderHandler. progress is reset to 0 at each start and read by
 * TTVideo to judge the clip length.
 */
package com.tt365.media;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tt365.R;
import com.tt365.TT365;
import com.tt365.util.FileUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Timer;

public class MovieRecorderView extends LinearLayout implements MediaRecorder.OnErrorListener,
		MediaRecorder.OnInfoListener, SurfaceHolder.Callback {

	public TTVideo video = null;

	private SurfaceView surfaceView = null;
	public Handler handler = null;
	private ProgressBar progressBar = null;

	/**
	 * Non-null only between a start and the next stop; startProgressTimer requires it.
	 */
	MediaRecorder recorder = null;
	private RecorderCallback recorderCallback = null;

	public File outputFile = null;
	/**
	 * Set by stopRecording and cleared on each start; while true, no progress timer is created.
	 */
	public boolean stopped = false;
	public Timer timer = null;
	public RecordTickTask timerTask = null;
	public int progress = 0;
	public boolean finished = false;

	private Camera camera = null;
	private boolean previewing = false; // 正在预览
	private boolean useHtcCamera = false;
	private boolean cameraEnabled = true;
	private int videoWidth = 320;
	private int videoHeight = 240;

	private boolean paused = true;

	/**
	 * Upper bound of the progress bar, applied in the constructor.
	 */
	int maxProgress = 40;

	private SurfaceHolder surfaceHolder;

	public MovieRecorderView(Context context) {
		this(context, null);
	}

	public MovieRecorderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MovieRecorderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.ttvideo_recorder_view, this);

		this.surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
		this.progressBar = (ProgressBar) findViewById(R.id.progressBar);

		progressBar.setMax(maxProgress);
		this.progress = 0;
		progressBar.setProgress(this.progress);

		surfaceHolder = this.surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Created in the constructor, so its messages are handled on the thread that builds the
		// view.
		this.handler = new RecorderHandler(this);

	}

	public static void showToast(String message) {
		if (message != null) {
			Toast.makeText(TT365.instance, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Cancel errors are ignored, and both fields are always nulled so startProgressTimer can
	 * create a new timer.
	 */
	private void cancelTimer() {
		try {
			if (this.timer != null) {
				this.timer.cancel();
			}
		} catch (Throwable ex) {
		}
		this.timerTask = null;
		this.timer = null;
	}

	public final void startProgressTimer() {

		// Only one timer at a time. schedule with a single delay runs the task once, 500 ms later.
		if (!this.stopped && (this.recorder != null) && (this.timer == null)) {
			this.timer = new Timer();
			this.timerTask = new RecordTickTask(this);
			this.timer.schedule(this.timerTask, 500);
		}
	}

	public final void setVideo(TTVideo video) {
		this.video = video;
	}

	public final void startRecording() {
		try {

			System.out.println("start click2!");

			try {
				// Whether this class loads decides which camera-opening path is taken below.
				Class.forName("android.hardware.HtcFrontFacingCamera");
				this.useHtcCamera = true;
			} catch (Throwable hc) {
				this.useHtcCamera = false;
			}

			this.recorder = new MediaRecorder();

			// A camera left from an earlier run is released before a new one is opened; on SDK 8
			// and above CameraUtil.reconnectCamera runs first.
			if (this.camera != null) {
				try {
					// 释放相机资源
					int sdk = Integer.parseInt(Build.VERSION.SDK);
					if (sdk >= 8) {
						CameraUtil.reconnectCamera(this.camera);
					}
					this.camera.release();
				} catch (Throwable t) {
				}
				this.camera = null;
			}

			// Below SDK 5, or with cameraEnabled false, no Camera object is attached and the
			// recorder opens the camera source itself.
			if (this.cameraEnabled && (Integer.parseInt(Build.VERSION.SDK) >= 5)) {
				if (this.useHtcCamera) {
					try {
						Class hc = Class.forName("android.hardware.HtcFrontFacingCamera");
						Method method = hc.getDeclaredMethod("getCamera");
						this.camera = (Camera) method.invoke(null);
					} catch (Throwable ignored) {
					}
				} else {
					{
						this.camera = Camera.open();
						Camera.Parameters cp = this.camera.getParameters();
						cp.set("camera-id", 2);
						this.camera.setParameters(cp);
					}
				}
				// MediaRecorder.setCamera needs an unlocked camera, so unlock comes first.
				this.camera.unlock();
				this.recorder.setCamera(this.camera);
			}

			this.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			// 文件路径
			outputFile = FileUtil.createTempFile("mp4");
			this.recorder.setOutputFile(outputFile.getAbsolutePath());

			// Starts from the low-quality profile and overrides it to 320x240 at 5 frames per
			// second.
			CamcorderProfile camcorder = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);

			camcorder.videoFrameHeight = videoHeight;
			camcorder.videoFrameWidth = videoWidth;
			camcorder.videoFrameRate = 5;

			this.recorder.setProfile(camcorder);
			this.recorder.setPreviewDisplay(surfaceHolder.getSurface());
			// MediaRecorder needs prepare before start. An exception anywhere in this sequence is
			// printed and leaves progress and stopped unchanged.
			this.recorder.prepare();

			// With both listeners cleared, onError and onInfo below are not called for this
			// recorder.
			recorder.setOnErrorListener(null);
			recorder.setOnInfoListener(null);

			// 开始
			this.recorder.start();

			this.progress = 0;
			this.stopped = false;
			this.startProgressTimer();

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * RecorderHandler hands the "ProgressBar" value to updateProgress on the handler's thread.
	 */
	public final void sendProgressMessage(String value) {

		Message message = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("ProgressBar", value);
		message.setData(b);
		handler.sendMessage(message);

	}

	/**
	 * Can run repeatedly: after the first call recorder and camera are null, and only the flag and
	 * timer reset repeat.
	 */
	public final void stopRecording() {

		stopped = true;
		cancelTimer();

		if (this.recorder != null) {
			try {
				this.recorder.setOnErrorListener(null);
				this.recorder.setPreviewDisplay(null);
				// Stop and release sit in separate try blocks, so release still runs when stop
				// throws, for instance when stop comes right after start.
				this.recorder.stop();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				this.recorder.release();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			this.recorder = null;
		}

		if (this.camera != null) {
			try {
				// 释放相机资源
				int sdk = Integer.parseInt(Build.VERSION.SDK);
				if (sdk >= 8) {
					CameraUtil.reconnectCamera(this.camera);
				}
				this.camera.release();
			} catch (Throwable t) {
			}
			this.camera = null;
		}

	}

	/**
	 * Text that is not an integer is printed and leaves the bar unchanged.
	 */
	public final void updateProgress(String text) {
		try {
			int i = Integer.parseInt(text);
			this.progressBar.setProgress(i);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Null keys are dropped; "OK" is the only key RecorderHandler acts on.
	 */
	public final void sendKeyMessage(String key) {
		if (key != null) {
			Message message = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("key", key);
			message.setData(b);
			handler.sendMessage(message);
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		if (null != mr) {
			try {
				mr.reset();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {

		// 达到最长录制时长
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			System.out.println("已经达到最长录制时间");
			if (this.recorder != null) {
				this.stopRecording();
			}
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Without a surface the preview target is gone, so recording stops before the holder is
		// dropped.
		stopRecording();
		surfaceHolder = null;
	}

}
