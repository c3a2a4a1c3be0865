/*
 * One tick of a video recording's progress timer: each run bumps the owner's progress, sends it as
 * text, and either schedules the next tick or, once maxProgress is reached, marks the owner
 * stopped and finishes the recording.
 */
package com.tt365.media;

import java.util.TimerTask;

final class RecordTickTask extends TimerTask
{
	
	/** Ссылка на родительский объект.*/
	final MovieRecorderView owner;
	
	RecordTickTask(MovieRecorderView owner)
	{
		super();
		this.owner = owner;
	}
	
	public final void run()
	{
		if (owner.stopped || owner.recorder == null)
		{
			owner.timer = null ;

			return ;
		}
		
		try
		{
			owner.progress++;
			
			owner.sendProgressMessage(""+owner.progress);
			
			if (owner.progress  < owner.maxProgress)
			{
				owner.timer = null ;
				
				owner.startProgressTimer();
			}
			else
			{
				owner.stopped = true;
				owner.video.finishRecording();
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();	
		}
	}

}
