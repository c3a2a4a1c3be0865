package com.tt365;

import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's video output: a VideoView is a SurfaceView on the one display (DisplayShadow, whose
 * holder Robolectric's own VideoView shadow cannot share), and it plays the address it is given.
 */
@Implements(VideoView.class)
public class VideoDisplayShadow extends DisplayShadow {
	public Uri uri;
	public boolean playing;

	@Implementation
	protected void setVideoURI(Uri uri) {
		this.uri = uri;
		playing = false;
	}

	@Implementation
	protected void start() {
		playing = uri != null;
	}

	@Implementation
	protected void stopPlayback() {
		playing = false;
	}
}
