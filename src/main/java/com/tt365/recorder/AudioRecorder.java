/*
 * Records microphone audio as AMR narrowband into a given file through one shared static
 * MediaRecorder. A one-shot meter timer re-arms itself every 500 ms, and each run counts one tick.
 * startRecording prepares the recorder, starts it and arms the timer. RecordMeterTask ticks and
 * may end the recording itself. stopRecording and releaseRecorder tear everything down.
 * selectPanel must be set before starting so that ticks and stopping can update that panel.
 */
package com.tt365.recorder;

import android.media.MediaRecorder;
import android.os.Environment;

import com.tt365.TT365;

import com.tt365.util.FileUtil;

import java.io.File;
import java.util.Timer;

public final class AudioRecorder 
{
  static        MediaRecorder   recorder      = null;
  private static double         lastLevel     = 0;
  public static File            outputFile    = null;
  public static SoundSelectPanel    selectPanel = null; 
  public static boolean         stopping      = false;
  /**
   * Thirty seconds: the recorder stops writing on its own once this length is reached.
   */
  public static int             maxDurationMs = 1000*30;
  public static Throwable       lastError     = null;
  public static Timer           meterTimer    = null;
  public static RecordMeterTask meterTask     = null;
  /**
   * Ticks since start; stopRecording treats zero as a recording too short to keep.
   */
  public static int             tickCount     = 0;


  public final static void startMeterTimer()
  {
    // The schedule fires once and does not repeat. Each tick nulls meterTimer and calls this
    // again, so the null check keeps a second chain from starting. A released recorder ends the
    // chain.
    if ((recorder != null) && (meterTimer == null))
    {
      meterTimer = new Timer();
      meterTask = new RecordMeterTask();
      meterTimer.schedule(meterTask, 500);
    }
  }


  public final static boolean startRecording(File f)
  {
    boolean ret = false;
    
    lastError = null;
    File foldb = Environment.getExternalStorageDirectory();
    if ((foldb == null)  ||  !foldb.exists())
      TT365.mainView.showDialog("无sd卡，不能录音！", 0, null);
    else
    {
      if (f == null)
        TT365.mainView.showDialog("临时文件为空，不能录音！", 0, null);
      else
      {
        outputFile = f;
        String path = f.getAbsolutePath();
        // If a recorder already exists, no new one is started, yet the call still reports success.
        if(recorder == null)
        {
          try
          {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); 
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); 
            recorder.setMaxDuration(maxDurationMs);
            recorder.setOutputFile(path);
            outputFile = new File(path);
            // prepare must follow every setter and come before start. A failure anywhere here
            // drops to the catch, which releases the half-built recorder.
            recorder.prepare();
            recorder.start();   // Recording is now started
            lastLevel = 0.0;
            tickCount = 0;
            stopping = false;
            // Cleared first so that startMeterTimer's null check lets the new tick chain begin.
            meterTimer = null;
            startMeterTimer();
          }  
          catch (Throwable ex)
          {
            TT365.mainView.showDialog("ex="+ex.toString(), 0, null);
            lastError = ex;
            ex.printStackTrace();
            releaseRecorder();
            return false;
          }
        } // if recorder==null
        ret = true;
      } // f!=null
    } // sdcard found
    
    return ret;
  }


  public final static boolean stopRecording()
  {
    boolean ret = false;
    
    // Repeat calls return false until startRecording clears the stopping flag.
    if (!stopping)
    {
      stopping = true;
      long t0 = System.currentTimeMillis();

      releaseRecorder();
  
      // No tick has fired, so less than the first 500 ms delay passed, and the file is deleted.
      if (tickCount <= 0)
      {
        TT365.mainView.showDialog("录音时间太短，无效！", 0, null);
        FileUtil.deleteQuietly(outputFile);
      }
      else
      {
        selectPanel.selectedFile = outputFile;
        if (selectPanel.page.isActive())
          selectPanel.refresh();
        ret = true;
      }
    }
    return ret;
  }


  final static void releaseRecorder()
  {
    if (recorder!=null)
    {
      // stop and release are guarded separately so release still runs when stop throws.
      try{recorder.stop();} catch (Throwable t) {}
      try{recorder.release();} catch (Throwable t) {}
      // With recorder null, a pending meter task returns without ticking.
      recorder = null;
      try
      {
        if (meterTimer != null)
          meterTimer.cancel();
      }
      catch (Throwable ex) {}
      meterTask = null;
      meterTimer = null;
    } // if recorder!=null
  } // releaseRecorder()
    

} // class AudioRecorder
