/*
 * Plays the URL given in the "vdURL" intent extra full-screen and in portrait, in a VideoView with
 * a MediaController. onCreate parses the URL once. onStart restarts playback from zero, onPause
 * records the position and stops, and onResume seeks back to a recorded position. Completion
 * clears the URL and finishes the activity.
 */
package com.tt365;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class MyVideoPlayer extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private Uri videoUri;
	private VideoView videoView;
	private MediaController mediaController;
	public String videoUrl = null;
	ProgressBar progressBar;
	ImageView coverImage;
	private int savedPosition = -1;

	@Override
	public void onCompletion(MediaPlayer mp) {
		videoUrl = null;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏播放
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.videoview);

		videoUrl = this.getIntent().getStringExtra("vdURL");
		System.out.println("onCreate, this.theURL=" + videoUrl);

		videoView = (VideoView) this.findViewById(R.id.videoview);
		coverImage = (ImageView) this.findViewById(R.id.image);
		progressBar = (ProgressBar) this.findViewById(R.id.progress);
		videoView.setOnPreparedListener(new VideoPreparedListener(this));

		// Uri.parse needs a non-null string, so the intent has to carry the "vdURL" extra.
		videoUri = Uri.parse(videoUrl);
		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		savedPosition = -1;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onPause() {
		// A position of zero or more marks a pending resume, and onResume sets it back to -1 so it
		// is used only once.
		savedPosition = videoView.getCurrentPosition();
		videoView.stopPlayback();
		super.onPause();
	}

	@Override
	public void onResume() {
		// When the activity also went through onStop, onStart runs before this and resets
		// savedPosition to -1, so playback starts over; only a pause without a stop resumes at the
		// saved position.
		if (savedPosition >= 0) {
			videoView.setVideoURI(videoUri);
			videoView.seekTo(savedPosition);
			savedPosition = -1;
			videoView.start();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		System.out.println("onStart, mUri=" + videoUri);
		System.out.println("theURL=" + videoUrl);
		videoView.setVideoURI(videoUri);
		videoView.seekTo(0);
		savedPosition = -1;
		videoView.start();

		super.onStart();
	}
}
