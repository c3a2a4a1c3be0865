/*
 * Counts audio recording time on AudioRecorder's one-shot timer: each run adds one to
 * recordedSeconds and to the target's progress, redraws the progress when the target is ready, and
 * reschedules itself until progress reaches its maximum. At the maximum it releases the recorder,
 * clears the target's record panel and hands the output file with its duration to the target as an
 * attachment.
 */
package com.tt365.media;

import com.tt365.TT365;
import com.tt365.chat.msg.FileAttachment;

import java.util.TimerTask;

/**
 * Задание для таймера отсчета времени записи.
 *
 */
final class RecordTimerTask extends TimerTask
{

	public final void run()
	{
		if (AudioRecorder.recorder == null || AudioRecorder.target == null || AudioRecorder.target.recordProgress == null)
		{
			AudioRecorder.timer = null ;

			return ;
		}
		
		try
		{
			
			AudioRecorder.recordedSeconds++;
			
			AudioRecorder.target.recordProgress.progress++;
			
			try
			{
				
				if (
					AudioRecorder.target.isReady())
				{				

					AudioRecorder.target.recordProgress.drawFrame();
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}

			
			if (
				(AudioRecorder.target.recordProgress.progress  < AudioRecorder.target.recordProgress.max)
				)
			{
				// startTimer returns early while timer is non-null, so it is cleared first; each
				// schedule runs this task once, 500 ms later.
				AudioRecorder.timer = null ;
				
				AudioRecorder.startTimer();
			}
			else
			{
			
				// Reaching max ends the recording from the timer side. Clearing recordProgress
				// makes any further run exit at the first check.
				AudioRecorder.releaseRecorder() ;
				if (AudioRecorder.target != null)
				{
					AudioRecorder.target.recordProgress = null;
					AudioRecorder.target.recordPanel.mode = 0;
					AudioRecorder.target.recordPanel = null;
					
					FileAttachment file = new FileAttachment() ;
					file.file = AudioRecorder.outputFile ;
					file.duration = AudioRecorder.recordedSeconds ;
					
					AudioRecorder.target.addAttachment(file, false) ;
					
					TT365.mainView.isReady2();
					
				}
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();	
		}
	}

}
