/*
 * Robolectric tests that launch the app, have TT365 open a cached video file, then build
 * MyVideoPlayer from the intent that call started and check the VideoView's shadow for the URI set
 * and for playback running. The second test also pauses and resumes the activity, with no stop
 * between, and checks that playback still runs.
 */
package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/** Video message playback: MyVideoPlayer plays the file it is given in "vdURL". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { DisplayShadow.class, VideoDisplayShadow.class })
public class MyVideoPlayerTest {

	@Test
	public void playsTheGivenFile() throws Exception {
		Start.launch();
		File file = new File(TT365.instance.getCacheDir(), "clip.mp4");
		TT365.openVideoFile(file);
		// The intent is taken from the app's queue of started activities, so the player gets the
		// same extras openVideoFile put there.
		Intent intent = shadowOf(TT365.instance).getNextStartedActivity();
		MyVideoPlayer player = Robolectric.buildActivity(MyVideoPlayer.class, intent).setup().get();
		VideoDisplayShadow video = Shadow.extract((VideoView) player.findViewById(R.id.videoview));
		// The URI's text must equal the plain absolute path, with no scheme added.
		assertEquals(file.getAbsolutePath(), video.uri.toString());
		assertTrue(video.playing);
	}

	@Test
	public void playsOnAfterAPauseWithoutAStop() throws Exception {
		Start.launch();
		File file = new File(TT365.instance.getCacheDir(), "clip.mp4");
		TT365.openVideoFile(file);
		Intent intent = shadowOf(TT365.instance).getNextStartedActivity();
		// The controller is kept so the test can drive later lifecycle steps.
		ActivityController<MyVideoPlayer> c = Robolectric.buildActivity(MyVideoPlayer.class, intent).setup();
		VideoDisplayShadow video = Shadow.extract((VideoView) c.get().findViewById(R.id.videoview));
		c.pause().resume(); // e.g. a dialog over the player
		assertTrue(video.playing);
	}
}
