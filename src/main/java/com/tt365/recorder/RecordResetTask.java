/*
 * Timer task that stops the recording, then resets the panel to idle so it can record again.
 */
package com.tt365.recorder;

import java.util.TimerTask;

final class RecordResetTask
extends TimerTask 
{
  final RecordPanel panel;
  RecordResetTask(RecordPanel panel) 
  {
    this.panel = panel;
  }
  
  @Override
  public final void run() 
  {
    AudioRecorder.stopRecording();
    panel.recordState = 0;
  }

};
