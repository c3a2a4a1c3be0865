/*
 * Plays queued audio commands one at a time on a background thread using one static MediaPlayer.
 * enqueue appends to a FIFO list and wakes the thread; run takes commands from the front and waits
 * when the list is empty. Commands with looping set are played from their file after a reset of
 * the player. Other commands get a new player created from resId. When playback throws, a short
 * sound effect chosen by kind is played instead. stop ends the loop and releases the player. start
 * must be called before queued commands are played.
 */
package com.tt365;

import android.media.MediaPlayer;

import java.util.ArrayList;

public final class SoundPlayer implements Runnable
{
	public static MediaPlayer player = null;
	public Thread thread = null;
	public boolean stopped = false;
	/**
	 * Guarded by its own monitor, while sleeping and waking use the monitor of this object.
	 */
	public ArrayList<AudioCommand> queue = new ArrayList<AudioCommand>();

	public final void start()
	{
        this.stopped = false;
 		thread = new Thread(this);
 		thread.start();		
	}

	public final void enqueue(AudioCommand command)
	{
		try
		{
            // Commands are dropped, not queued, while sound is disabled, and null commands are
            // ignored.
            if (TT365.soundEnabled && command != null)
            {
				synchronized (this.queue)
				{
					queue.add(command);
				}
			
				// The notify happens under the same monitor that run waits on, after the command
				// is already in the queue.
				synchronized (this)
				{
					notify();
				}	
            }
		}
		catch (Throwable t)
		{
		}
	}
		
	private static void handleCommand(AudioCommand command)
	{
		try
		{
			if (command != null)
				if (command.kind > 0)
				{
					// Only kinds 1 and 2 produce a sound, both as effect 1 with a different flag;
					// other kinds do nothing.
					if (command.kind == 1)
						ChatHistory.playSoundEffect(1, true);
					else if (command.kind == 2)
						ChatHistory.playSoundEffect(1, false);
				}
		}
		catch (Throwable t)
		{
		}    	
		
	}
		
	public final void stop()
	{
		try
		{
			synchronized (this)
			{
				// Setting the flag under the monitor and notifying wakes a waiting run thread so
				// its loop sees stopped and exits.
				stopped = true;
				notify();
			}
		}
		catch (Throwable t)
		{
		}
        if (player != null)
        	try
        	{
     			player.stop();
    			player.release();
    			player = null;
        	}
        	catch (Throwable t)
        	{
        	}
	}
	
	public final void run()
	{
		while (!stopped)
		{
			try
			{
				AudioCommand command = null;
				synchronized (queue)
				{
					// Removes from the front, so commands play in the order they were enqueued.
					if (queue.size() > 0)
					{
						command = queue.get(0);
						queue.remove(0);					
					}
				}
				
				if (command == null)
				{
					// Sleep indefinitely
					synchronized (this)
					{
						// Rechecked under this object's monitor: a command added after the queue
						// was read makes the size non-zero, or its notify waits until wait()
						// releases the monitor, so no wake-up is lost.
						if (!stopped && queue.size() == 0)
							wait();
					}
				}
				else
				{
					if (TT365.soundEnabled)
						try
						{
			        		if (player != null)
			        		{
			        			try
			        			{
			        				if (player.isPlaying())
			        					player.stop();
			        				
			        				// looping selects file-based playback, reusing the player
			        				// after reset(); other commands release it and create a new
			        				// one from resId.
			        				if (command.looping)
			        					player.reset();
			        				else
			        				{
			        					player.release();
			        					player = null;
			        				}
			        			}
			        			catch (Throwable t)
			        			{
			        			}
			        		}
  
			        		// No new player is made once stop has been requested.
			        		if (player == null && !stopped)
			        		{
			        			if (command.looping)
			        			{
			        				player = new MediaPlayer();
			        			}
			        			else
			        				player = MediaPlayer.create(TT365.instance, command.resId);
			        			// The player itself never loops; each command plays once.
			        			player.setLooping(false);
			        		}
       		
			        		if (command.looping)
			        		{
			                    // MediaPlayer.create already returns a prepared player, so only
			                    // the file path needs setDataSource and a synchronous prepare
			                    // before start.
			                    player.setDataSource(command.file.getAbsolutePath());
			                    player.prepare();
			        		}
			                 
		        			player.start();
						}
						catch (Throwable t)
						{
							// The fallback plays the kind-based sound effect for the same command.
							t.printStackTrace();
							// Fall back to a sound effect
							handleCommand(command); 
						}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}		
	}
}
