/*
 * Timer task behind the recording meter. Each run adds a tick, advances the panel's progress meter
 * and redraws it. It then either schedules the next run or, once progress reaches the meter's max,
 * releases the recorder and hands the file to the panel.
 */
package com.tt365.recorder;

import java.util.TimerTask;

final class RecordMeterTask 
extends TimerTask
{
  @Override
  public final void run() 
  {
    
    if ((AudioRecorder.recorder == null)
    ||  (AudioRecorder.selectPanel == null)
    ||  (AudioRecorder.selectPanel.meter == null))
    {
      AudioRecorder.meterTimer = null;
      return;
    }
    
    try
    {
      AudioRecorder.tickCount++;
      AudioRecorder.selectPanel.meter.progress++;
      try
      {
        if (AudioRecorder.selectPanel.page.isActive())
          AudioRecorder.selectPanel.meter.drawFrame();
      }
      catch (Throwable ex) {ex.printStackTrace();}
      
      // RecordPanel sets max to 10 with a 500 ms delay, so this ends recording after about five
      // seconds. recordState returns to 0 here without going through stopRecording.
      if (AudioRecorder.selectPanel.meter.progress >= AudioRecorder.selectPanel.meter.max)
      {
        AudioRecorder.releaseRecorder();
        if (AudioRecorder.selectPanel != null)
        {
          AudioRecorder.selectPanel.meter = null;
          AudioRecorder.selectPanel.recordPanel.recordState = 0;
          AudioRecorder.selectPanel.recordPanel = null;
          AudioRecorder.selectPanel.selectedFile = AudioRecorder.outputFile;
          if (AudioRecorder.selectPanel.page.isActive())
            AudioRecorder.selectPanel.refresh();
        }
      }
      else
      {
        AudioRecorder.meterTimer = null;
        AudioRecorder.startMeterTimer();
      }
    }
    catch (Throwable ex) {ex.printStackTrace();}
  } // run
  
};
