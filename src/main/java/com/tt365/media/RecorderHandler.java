/*
 * Handles messages from MovieRecorderView by their Bundle keys. "key" equal to "OK" toggles
 * recording through TTVideo, "ProgressBar" updates the bar and "MakeText" shows a toast. The keys
 * are checked in that order, so a bundle holding several of them uses only the first one present.
 */
package com.tt365.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class RecorderHandler extends Handler {

	final MovieRecorderView recorderView;

	RecorderHandler(MovieRecorderView mrv) {
		this.recorderView = mrv;
	}

	@Override
	public final void handleMessage(Message message) {

		Bundle data = null;
		try {
			data = message.getData();
			if (data == null) {
				return;
			}
		} catch (Throwable t) {
			// If getData throws, data stays null and the lookup below throws into the second
			// catch.
			t.printStackTrace();
		}

		try {
			String key = data.getString("key");
			if (key != null) {
				// 只有一个确定回车按钮，开始或停止
				if (key.equals("OK")) {
					// VideoButView flips finishing before sending "OK", so true here means a start
					// was requested and false means a finish.
					if (recorderView.video.finishing) {
						this.recorderView.video.startRecording();
					} else {
						this.recorderView.video.finishRecording();
					}
				}
			} else {

				String pTxt = data.getString("ProgressBar");
				if (pTxt != null) {
					this.recorderView.updateProgress(pTxt);
				} else {
					String mText = data.getString("MakeText");
					if (mText != null) {
						MovieRecorderView.showToast(mText);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
