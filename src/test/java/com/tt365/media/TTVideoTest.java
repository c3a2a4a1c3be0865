package com.tt365.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import com.tt365.DisplayShadow;
import com.tt365.Start;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.VideoElement;
import com.tt365.net.ChatManager;

/** Video message: TTVideo records through MovieRecorderView, and stopping puts the clip in the chat input. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class TTVideoTest {

	private static void pressRecord(TTVideo video) throws Exception {
		video.buttonView.draw(new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888)));
		int x = video.buttonView.recordButton.x + 5, y = video.buttonView.recordButton.y + 5;
		long now = SystemClock.uptimeMillis();
		video.buttonView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		video.buttonView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
		video.buttonView.draw(new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888)));
		Start.run(100);
	}

	@Test
	public void recordsAndPutsTheClipInTheChatInput() throws Exception {
		// The device: one back camera with a low-quality recording profile.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
				CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 192000, 15,
				176, 144, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
		Start.launch();
		TreeNode friend = new TreeNode();
		friend.name = "videotest";
		ChatFrame chat = ChatManager.getChatFrame(friend, 0, true);
		chat.show();
		TTVideo.sessionState = chat;
		TT365.instance.openVideo();
		Intent intent = shadowOf(TT365.instance).getNextStartedActivity();
		TTVideo video = Robolectric.buildActivity(TTVideo.class, intent).setup().get();

		int before = chat.rightPanel.elementCount;
		pressRecord(video);
		assertTrue(video.recorderView.recorder != null);
		Start.run(2200);
		assertTrue(video.recorderView.progress >= 3);
		pressRecord(video);
		assertEquals(before + 1, chat.rightPanel.elementCount);
		VideoElement clip = (VideoElement) chat.rightPanel.elements[before];
		assertEquals(video.recorderView.outputFile, clip.element.localFile);
		assertTrue(video.isFinishing());
	}
}
