/*
 * An activity that links the recorder view, the button view and the chat that receives the clip.
 * finishRecording stops the recorder. If progress reached at least 3, it packs the file into a
 * FilePacket with a 160x160 JPEG thumbnail and inserts it into targetChat. It then closes the
 * activity and clears the chat's filePanel, showing a too-short dialog otherwise. Saving instance
 * state stops recording; the Back key only closes.
 */
package com.tt365.media;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.tt365.R;
import com.tt365.TT365;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.FilePacket;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;

/**
 * Hosts the recorder view and buttons. targetChat must be set before finishing or cancelling,
 * since both dereference it.
 */
public class TTVideo extends Activity {

	/**
	 * Static, so shared by every instance and kept after the activity closes.
	 */
	public static ChatFrame targetChat = null;

	public MovieRecorderView recorderView = null;
	public VideoButView buttonView = null;

	/**
	 * Cleared when instance state is saved and set again on resume; stopIfResumed checks it.
	 */
	public boolean resumed = true;
	/**
	 * True means a recording is meant to be running; VideoButView flips it before each "OK".
	 */
	public boolean finishing = false;

	private Handler handler = new VideoHandler(this);

	// 仅在界面处于前台时停止录制
	static void stopIfResumed(TTVideo video) {
		if (video.resumed) {
			video.recorderView.stopRecording();
		}
	}

	public final void startRecording() {
		this.recorderView.startRecording();
	}

	public final void finishRecording() {

		this.recorderView.stopRecording();

		long shuttle = this.recorderView.outputFile.length();
		if (this.recorderView.progress >= 3) {

			FilePacket fp = new FilePacket();
			fp.localFile = this.recorderView.outputFile;
			fp.caption = TT365.currentName;
			fp.localName = fp.localFile.getName();
			// Half the progress, rounded up: progress 7 gives 3 + 1 = 4, progress 6 gives 3.
			fp.fileType = this.recorderView.progress / 2;
			if ((this.recorderView.progress % 2) != 0) {
				fp.fileType++;
			}

			fp.fileInfo = new BitmapHolder();
			BitmapHolder.loadVideoThumbnail(fp.fileInfo, fp.localFile.getAbsolutePath(), 160, 160, 1);

			// 然后把这个图保存到本地作为缩略图
			fp.thumbFile = FileUtil.createTempFile("jpg");
			fp.remoteName = fp.thumbFile.getName();
			AnimatedImage.saveJpeg(fp.fileInfo.bitmap, fp.thumbFile);

			targetChat.rightPanel.insertVideo(fp, true);
		}

		// Runs whether or not a clip was inserted, so the chat panel is cleared on both paths.
		this.closeActivity();
		targetChat.filePanel = null;
		TT365.mainView.isReady2();

		if (this.recorderView.progress < 3) {
			TT365.mainView.showDialog("本视频文件时间太短，无效！", 0, null);
		}

	}

	public final void stopRecording() {
		this.recorderView.stopRecording();
	}

	public final void closeActivity() {
		try {
			this.finish();
		} catch (Throwable ex1) {
		}
		// Runs even if finish throws, so TT365.surfaceView always returns to the main view.
		TT365.surfaceView = TT365.mainView;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		System.out.println("=======TTVideo onCreate!");

		super.onCreate(savedInstanceState);

		// 把这个UI给载入进来
		setContentView(R.layout.ttvideo_main);

		// 获取资源
		this.recorderView = (MovieRecorderView) this.findViewById(R.id.movieRecorderView);
		this.recorderView.setVideo(this);

		this.buttonView = (VideoButView) this.findViewById(R.id.videoButView);
		this.buttonView.setActivity(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			System.out.println("TTVideo, onKeyDown!");

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				this.closeActivity();
				break;
			}

		} catch (Throwable gt) {
		}
		// Every key is reported as handled; only Back has an effect.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stops the recorder whenever state is saved, so the camera is released before the
		// activity goes to the background.
		this.resumed = false;
		this.recorderView.stopRecording();
	}

}
