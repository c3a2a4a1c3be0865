/*
 * Timer task that stops AudioRecorder and puts its RecordPanel back in state 0, ending the
 * stopping phase.
 */
package com.tt365.chat.frame;

import com.tt365.media.AudioRecorder;

import java.util.TimerTask;

final class RecordResetTask extends TimerTask
{
    final RecordPanel panel;
    RecordResetTask(RecordPanel p)
    {
        panel=p;
    }
  
    @Override
    public final void run()
    {
        AudioRecorder.stopRecording();
        panel.state=0;
        
    }
};
