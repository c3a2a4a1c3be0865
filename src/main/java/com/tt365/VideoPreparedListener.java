/*
 * When the MediaPlayer reports it is prepared, hides the player's progress bar and cover image and
 * starts playback.
 */
package com.tt365;

import android.media.MediaPlayer;

final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final MyVideoPlayer player;

    VideoPreparedListener(MyVideoPlayer player) {
        this.player = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        try {
            // 8 is View.GONE, so both views stop taking layout space. If hiding either view
            // throws, start is skipped and the error is only printed.
            this.player.progressBar.setVisibility(8);
            this.player.coverImage.setVisibility(8);
            mediaPlayer.start();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
