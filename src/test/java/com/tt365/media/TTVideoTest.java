/*
 * Tests video messages through TTVideo, its record button and MyVideoPlayer, using Robolectric
 * shadows for the camera, the recorder profile and the video view. camera() must run before the
 * video screen is built, so that recording has a back camera and a profile to use. openVideo sets
 * the static target chat, starts the screen through TT365 and builds the activity from the
 * recorded intent. pressRecord draws the button view, taps it and draws again, and is used once to
 * start and once to stop. The last test also acts as the friend: it reads the sent file packet,
 * fetches the clip and thumbnail from the server with fetch, sends them back, and checks that the
 * player plays the same bytes.
 */
package com.tt365.media;

import static com.tt365.ChatTest.concat;
import static com.tt365.ChatTest.pstr;
import static com.tt365.ChatTest.until;
import static org.junit.Assert.assertArrayEquals;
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
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import com.tt365.ChatMediaTest;
import com.tt365.DisplayShadow;
import com.tt365.MyVideoPlayer;
import com.tt365.R;
import com.tt365.Start;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.VideoDisplayShadow;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.FilePacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.VideoElement;
import com.tt365.net.ChatManager;
import com.tt365.util.ByteCodec;

/**
 * Video message: TTVideo records through MovieRecorderView, stopping puts the clip in the chat input,
 * the clip reaches the friend, and MyVideoPlayer plays a clip that arrives from the friend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { DisplayShadow.class, VideoDisplayShadow.class })
public class TTVideoTest {
	// Kept in a field so that @After can log out even if the test fails partway; only the last
	// test sets it.
	ChatMediaTest friends;

	@After
	public void logOut() throws Exception {
		if (friends != null)
			friends.logOut();
	}

	/** The device: one back camera with a low-quality recording profile. */
	private static void camera() {
		// Registers camera 0 as back-facing and gives it a QUALITY_LOW profile: MPEG-4 output,
		// H.264 video at 176x144, 15 fps and 192000 bps, and AAC audio at 12200 bps, 8 kHz, one
		// channel.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30,
				CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 192000, 15,
				176, 144, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
	}

	private static TTVideo openVideo(ChatFrame chat) {
		// Static and read by the video screen, so it must be set before the screen starts.
		TTVideo.targetChat = chat;
		TT365.instance.openVideo();
		// The started intent is only recorded, so the test builds and sets up the activity itself
		// from it.
		Intent intent = shadowOf(TT365.instance).getNextStartedActivity();
		return Robolectric.buildActivity(TTVideo.class, intent).setup().get();
	}

	private static void pressRecord(TTVideo video) throws Exception {
		// Drawing first gives recordButton its position; drawing again after the tap shows the
		// button's new state before queued work runs.
		video.buttonView.draw(new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888)));
		// A point 5 pixels inside the button's corner.
		int x = video.buttonView.recordButton.x + 5, y = video.buttonView.recordButton.y + 5;
		long now = SystemClock.uptimeMillis();
		video.buttonView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		video.buttonView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
		video.buttonView.draw(new Canvas(Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888)));
		Start.run(100);
	}

	@Test
	public void recordsAndPutsTheClipInTheChatInput() throws Exception {
		camera();
		Start.launch();
		TreeNode friend = new TreeNode();
		friend.name = "videotest";
		ChatFrame chat = ChatManager.getChatFrame(friend, 0, true);
		chat.show();
		TTVideo video = openVideo(chat);

		// The input's element count before recording, so the new clip sits at this index.
		int before = chat.rightPanel.elementCount;
		pressRecord(video);
		// After the first press a recorder exists, which shows recording has started.
		assertTrue(video.recorderView.recorder != null);
		// After 2200 ms the progress must have reached at least 3, before the second press stops
		// recording.
		Start.run(2200);
		assertTrue(video.recorderView.progress >= 3);
		pressRecord(video);
		assertEquals(before + 1, chat.rightPanel.elementCount);
		VideoElement clip = (VideoElement) chat.rightPanel.elements[before];
		// The clip in the input points at the recorder's own output file.
		assertEquals(video.recorderView.outputFile, clip.element.localFile);
		assertTrue(video.isFinishing());
	}

	/** The user leaves the video screen (Home) and comes back, then records: the clip still goes in. */
	@Test
	public void recordsAfterTheScreenWasLeftAndShownAgain() throws Exception {
		camera();
		Start.launch();
		TreeNode friend = new TreeNode();
		friend.name = "videotest";
		ChatFrame chat = ChatManager.getChatFrame(friend, 0, true);
		chat.show();
		TTVideo.targetChat = chat;
		TT365.instance.openVideo();
		// Going through pause, save state, stop, restart, start and resume is what pressing Home
		// and coming back does to the activity.
		TTVideo video = Robolectric.buildActivity(TTVideo.class, shadowOf(TT365.instance).getNextStartedActivity()).setup()
				.pause().saveInstanceState(new android.os.Bundle()).stop().restart().start().resume().get();

		int before = chat.rightPanel.elementCount;
		pressRecord(video);
		Start.run(2200);
		pressRecord(video);
		assertEquals(before + 1, chat.rightPanel.elementCount);
	}

	/** B fetches a file of A's message from the server (59 → 60 and the file). */
	private static byte[] fetch(ChatMediaTest m, String file) throws IOException {
		// Asks for a file under A's name. Reply 60 carries a header whose fields up to the length
		// are skipped; the file's bytes then follow raw on the stream, outside the frame.
		m.peerB.send(59, pstr(m.a), new byte[] { 0 }, pstr(file));
		DataInputStream head = new DataInputStream(new ByteArrayInputStream(m.peerB.expect(60)));
		head.readByte();
		head.readUTF();
		head.readByte();
		head.readUTF();
		head.readUTF();
		byte[] bytes = new byte[head.readInt()];
		m.peerB.in.readFully(bytes);
		return bytes;
	}

	@Test
	public void aRecordedClipReachesTheFriendAndAClipFromTheFriendPlays() throws Exception {
		camera();
		ChatMediaTest m = friends = new ChatMediaTest();
		m.openChat();
		TTVideo video = openVideo(m.chat);
		pressRecord(video);
		byte[] clip = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 1, 2, 3 }; // what the camera gave (the host's recorder writes nothing)
		// Written after recording starts and before it stops, so stopping sends these bytes.
		Files.write(video.recorderView.outputFile.toPath(), clip);
		Start.run(2200);
		pressRecord(video);

		byte[] element = m.sendAndReceive()[0];
		FilePacket sent = (FilePacket) MessageBlock.parse(element);
		// The packet's size matches the clip, fetching its localName returns the clip itself, and
		// remoteName returns the thumbnail that is sent back below.
		assertEquals(clip.length, sent.totalSize);
		assertArrayEquals(clip, fetch(m, sent.localName));
		byte[] thumb = fetch(m, sent.remoteName);

		// B sends the clip back, A taps its play button and MyVideoPlayer plays the clip A fetched.
		m.peerB.send(37, new byte[] { 0 }, pstr(m.a), new byte[] { 0 }, ByteCodec.encodeShort((short) 1), ByteCodec.encodeShort((short) 1),
				ByteCodec.encodeShort((short) 0), ByteCodec.encodeShort((short) element.length), element);
		// The thumbnail and the clip follow the frame raw, in the same order fetch read them.
		m.peerB.out.write(concat(thumb, clip));
		VideoElement[] got = new VideoElement[1];
		// The panel is filled by another thread, so it is scanned under elementLock. A clip with
		// no local file is the one from B, since A's own clip is in the input panel.
		until(() -> {
			synchronized (m.chat.leftPanel.elementLock) {
				for (int i = 0; i < m.chat.leftPanel.elementCount; i++)
					if (m.chat.leftPanel.elements[i] instanceof VideoElement && ((VideoElement) m.chat.leftPanel.elements[i]).element.localFile == null)
						got[0] = (VideoElement) m.chat.leftPanel.elements[i]; // B's, not yet fetched
			}
			return got[0] != null;
		});
		Start.run(300);
		Start.tap(got[0].bounds.left + got[0].bounds.width / 2, got[0].bounds.top + got[0].bounds.height / 2); // its play button
		Intent[] play = new Intent[1];
		// Lambdas need effectively final locals, so the intent is passed out through a one-slot
		// array.
		until(() -> (play[0] = shadowOf(TT365.instance).getNextStartedActivity()) != null);
		MyVideoPlayer player = Robolectric.buildActivity(MyVideoPlayer.class, play[0]).setup().get();
		// The shadow of the player's VideoView shows whether it is playing and which uri it was
		// given.
		VideoDisplayShadow screen = Shadow.extract((VideoView) player.findViewById(R.id.videoview));
		assertTrue(screen.playing);
		// The uri is a plain file path, and its bytes must equal the clip.
		assertArrayEquals(clip, Files.readAllBytes(new File(screen.uri.toString()).toPath()));
	}
}
