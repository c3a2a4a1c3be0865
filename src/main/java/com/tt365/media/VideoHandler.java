package com.tt365.media;

import android.os.Handler;
import android.os.Message;

/**
 * Обработчик сообщений для записи видео
 */
final class VideoHandler extends Handler

{
			/** Ссылка на родительский объект.*/
			final TTVideo video;
	
			VideoHandler(TTVideo video)
			{
				super();
				this.video = video;
			}
	
			/**
			 * Every message, whatever its content, stops the recording, if the activity is resumed, on the thread of
			 * this handler's looper.
			 */
			public final void handleMessage(Message msg)
			{	
				TTVideo.stopIfResumed(video);
	
			}

}
