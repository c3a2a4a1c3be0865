/*
 * Shows a record/close strip above the sound panel's bottom bar and drives AudioRecorder through
 * recordState. On pointer down, VoiceRecordPage marks a button by setting its disabled flag plus
 * touchPending. On pointer up it calls onTouch, which acts only on a marked button whose bounds
 * hold the release point. Starting a recording builds a ten-step ProgressView and a temporary AMR
 * file. Stopping detaches the strip at once and leaves the real stop to a RecordResetTask half a
 * second later.
 */
package com.tt365.recorder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.CellView;

import com.tt365.util.FileUtil;
import com.tt365.util.ProgressView;
import com.tt365.util.Frame;

import java.io.File;
import java.util.Timer;

public final class RecordPanel
{
  public int            mode           = 0;
  public SoundSelectPanel   parent         = null;
  public Frame          bounds         = new Frame();

  public  CellView      recordButton   = new CellView("录音开始", 0); 
  public  int           recordState    = 0;        // 0=idle, 1=recording, 2=stopping
  public  CellView      closeButton    = new CellView("关闭", 0); 
  public  boolean       touchPending   = false;


  public RecordPanel(SoundSelectPanel parent, int mode)
  {
    this.parent = parent;
    this.mode = mode;
  }


  public final void redraw()
  {
    try
    {
      if ((TT365.surfaceView == null) || !parent.page.isActive())
        return;
      // While the main view is still in its early frames or below stage 3, it is asked to get
      // ready instead of being drawn here.
      if ((TT365.mainView.frameCounter < TT365.mainView.maxFrames) && (TT365.mainView.frameCounter < TT365.mainView.minFrames))
        TT365.mainView.isReady2();
      else if (TT365.mainView.stage < 3)
        TT365.mainView.isReady2();
      else
      {
        boolean b = false;
        Canvas c = null;
        // Only the strip's rectangle is locked, and a post happens only when a canvas was
        // obtained.
        try {c = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height)); if (c != null) b = true;} catch (Throwable error) {}
        if (b)
        {
          drawContent(c);
          try{TT365.mainView.holder.unlockCanvasAndPost(c);} catch (Throwable error) {}
        }
      }
    }
    catch (Throwable ex) {}
  }


  public final void onTouch(int screenx, int screeny)
  {
    try
    {
      touchPending = false;
      // disabled serves as the pressed mark set on pointer down. It is cleared and redrawn whether
      // or not the release lands on the button.
      if (recordButton.disabled)
      {
        recordButton.disabled = false;
        recordButton.drawToSurface();
        if (recordButton.containsPoint(screenx, screeny))
        {
          // State 1 means recording. The strip and meter detach at once, and state 2 shows the
          // wait label. RecordResetTask stops the recorder 500 ms later and returns the state to
          // 0. In state 2 a press does nothing.
          if (recordState == 1)
          {
            parent.meter = null;
            parent.recordPanel = null;
            recordState = 2;
            parent.refresh();
            new Timer().schedule(new RecordResetTask(this), 500);
          }
          else if (recordState == 0)
          {
            System.out.println("to SoundMeter2.start...");
            parent.meter = new ProgressView(0);
            parent.meter.max = 10;
            parent.meter.progress = 0;
            // The meter sits directly above the strip, and its height is three times the column
            // count.
            int h0 = (TT365.getColumnCount() * 3);
            parent.meter.setBounds(bounds.left, bounds.top-h0, bounds.left+bounds.width, h0);
            parent.meter.drawFrame();
            File f = FileUtil.createTempFile("amr");
            
            // Set before starting so that the meter task and stopRecording can reach the panel.
            AudioRecorder.selectPanel = parent;
            boolean ok = AudioRecorder.startRecording(f);
            if (ok)
              System.out.println("ret="+ok);
            else
            {
              parent.meter = null;
              parent.refresh();
              return;
            }
            recordState = 1;
            recordButton.text = "录音结束";
            recordButton.drawToSurface();
          }
        }
      }
      else if (closeButton.disabled)
      {
        closeButton.disabled = false;
        closeButton.drawToSurface();
        if (closeButton.containsPoint(screenx, screeny))
        {
          // Closing while recording still stops the recorder, through the same delayed task.
          if (recordState == 1)
          {
            recordState = 2;
            new Timer().schedule(new RecordResetTask(this), 500);
          }
          parent.meter = null;
          parent.recordPanel = null;
          parent.refresh();
        }
      }
    }
    catch (Throwable ex) {ex.printStackTrace();}
  }


  public final void drawContent(Canvas canvas)
  {
    try
    {
      // The REPLACE with the full screen widens the clip that lockCanvas set on the canvas.
      canvas.clipRect(0,0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
      Paint p = ChatLayout.getPaintBelow1();
      p.setARGB(0xff,0xd2,0xdd,0xf0);
      canvas.drawRect(bounds.left,  bounds.top,  bounds.left+bounds.width,  bounds.top+bounds.height, p);
      
      // The label follows the state: 0 shows start, 1 shows end, and any other value shows the
      // wait text.
      if (recordState == 0)
        recordButton.text = "录音开始";
      else if (recordState == 1)
        recordButton.text = "录音结束";   
      else
        recordButton.text = "稍等";            
      recordButton.draw(canvas);
      closeButton.draw(canvas);
    }
    catch (Throwable ex) {ex.printStackTrace();}
  }


}
