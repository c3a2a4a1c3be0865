/*
 * Panel below the chat area with a record button and a file button. onPress handles the button
 * whose disabled flag is set: it starts recording, requests a stop, or opens a file browser. state
 * moves from 0 to 1 only when AudioRecorder starts without error, and from 1 to 2 when a stop is
 * requested. It returns to 0 when RecordResetTask runs on a timer thread 500 ms later. drawPanel
 * takes the record label from state on each draw, and redraw locks the panel rectangle on the
 * surface view to paint it.
 */
package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.media.AudioRecorder;
import com.tt365.util.FilePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.ImageInfo;
import com.tt365.util.ProgressView;
import com.tt365.util.Frame;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public final class RecordPanel implements BoardListener
{
   public int  mode=0;
   
   /**
    * Seeds the shared chatFont size and ascent from ChatLayout.textSize only while chatFontLoaded
    * is still false.
    */
   public RecordPanel(ChatFrame p,int aa)
      {
        host=p;
        mode=aa;
        if (!TT365.chatFontLoaded)
          {
              TT365.chatFont.fontSize=ChatLayout.textSize;
              TT365.chatFont.ascentOffset=ChatLayout.textSize;
              TT365.chatFontLoaded=true;
          }//if
      }
    /**
     * Paints nothing when the surface view is missing or the host is not ready. While frameCounter
     * is below both minFrames and maxFrames, or stage is under 3, it calls isReady2() on the
     * surface view instead.
     */
    public final void redraw()
    {
        try
        {
            if (TT365.surfaceView==null)
                return;
            
             if (!host.isReady())
                 return;
            
            if ((TT365.surfaceView.frameCounter<TT365.surfaceView.maxFrames)
                 &&(TT365.surfaceView.frameCounter<TT365.surfaceView.minFrames))
             {
                 TT365.surfaceView.isReady2();
                 return;
             }
             
             if (TT365.surfaceView.stage<3)
             {
                 TT365.surfaceView.isReady2();
                 return;
             }   

             
             // bFlag guards the unlock, so unlockCanvasAndPost runs only after lockCanvas has
             // returned a canvas.
             boolean bFlag=false;
             Canvas canvas = null;
             try
             {
               canvas = TT365.surfaceView.holder.lockCanvas(
                    new Rect(bounds.left,bounds.top,
                             bounds.left+bounds.width,bounds.top+bounds.height));

               if (canvas!=null)
               {
                 bFlag=true;
                 drawPanel(canvas);
               }
             }
             catch(Throwable th)
             {
             }
             
             if (bFlag)
             {
                try
                {
                  TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                }
                catch(Throwable th)
                {
                }
             }
           }
           catch(Throwable th)
           {
           }
    }
   
    public Frame  bounds=new Frame();
    
   public ChatFrame  host=null;
 
    public CellView recordButton=new CellView("录音开始",0),fileButton=new CellView("文件",0);
    
     // 0: idle, 1: recording, 2: stopping
     public int state=0;
    
    public boolean pressed=false;    

    public final void onPress(int x, int y)
      {
          try
          {
              pressed=false;
              
              // Only the button whose disabled flag is set is handled, and the record button is
              // checked first. The flag is cleared and the button redrawn before the point is
              // tested, so a point outside the button still restores its look.
              if (recordButton.disabled)
              {
                  recordButton.disabled=false;
                  recordButton.drawToSurface();
                  
                  if (recordButton.containsPoint(x,y))
                  {
                      if (state==1)
                      {
                          // Stopping detaches the progress view and this panel from the host at
                          // once. state 2 holds until the reset task runs.
                          host.recordProgress=null;
                          host.recordPanel=null;
                          state=2;
                          TT365.mainView.isReady2();
                          // A one-shot Timer runs the stop 500 ms later. cancel in finally ends
                          // the timer's thread even if stopping throws.
                          final Timer timer=new Timer();
                          final TimerTask resetTask=new RecordResetTask(this);
                          timer.schedule(new TimerTask()
                          {
                              @Override
                              public void run()
                              {
                                  try
                                  {
                                      resetTask.run();
                                  }
                                  finally
                                  {
                                      timer.cancel();
                                  }
                              }
                          },500L);
                          
                      }//if1
                      else if (state==0)
                      {
                          // The progress view counts 0 of 40 and sits in a strip directly above
                          // the panel, three pixels high per column count, e.g. 12 px when
                          // getColumnCount() returns 4.
                          host.recordProgress=new ProgressView(mode);
                          host.recordProgress.max=40;
                          host.recordProgress.progress=0;
                          
                          int progressHeight=TT365.getColumnCount()*3,progressWidth=bounds.width;
                          host.recordProgress.setBounds(bounds.left,bounds.top-progressHeight,bounds.left+progressWidth,progressHeight);
                   
                          host.recordProgress.drawFrame();
                          
                          File audioFile=FileUtil.createTempFile("amr");
                          
                          AudioRecorder.target=host;
                          boolean ret=AudioRecorder.startRecording(audioFile);
                          if (ret)
                              System.out.println("ret="+ret);
                          // state becomes 1 only when startRecording succeeds; a failed
                          // recorder setup still returns true and is told by lastError.
                          if (!ret || AudioRecorder.lastError != null)
                          {
                              host.recordProgress=null;
                              TT365.mainView.isReady2();
                              return;
                          }
                          // This is reached only when recording has started, and the label is
                          // switched at once rather than at the next draw.
                          state=1;
                          recordButton.text="录音结束";
                          recordButton.drawToSurface();
                      }//if
                  }//if
              }//if
              else if (fileButton.disabled)
              {
                  fileButton.disabled=false;
                  fileButton.drawToSurface();
                  if (fileButton.containsPoint(x,y))
                  {
                      // Sets the host's sendTarget to 4. A browse-mode FilePanel opens only when
                      // no other panel is active. It spans the chat area's width, from the chat
                      // area's top down to this panel's top: 800 px high for a chat top of 100 and
                      // a panel top of 900.
                      host.sendTarget=4;
                      if (ChatFrame.activePanel==null)
                      {
                          ChatFrame.activePanel=new FilePanel(3,host,FilePanel.MODE_BROWSE,mode);
                          ChatFrame.activePanel.setBounds4(host.chatArea.left,host.chatArea.top,host.chatArea.width,bounds.top-host.chatArea.top);
                          ChatFrame.activePanel.drawFrame();  
                        }//if
                  }//if
              }//if
          }
          catch(Throwable th)
          {
              th.printStackTrace();
          }
      }
   
    public final void drawPanel(Canvas c)
    {
          try
          {
              c.clipRect(0,0,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);
             
              Paint p=ChatLayout.getPaintBelow1();
              p.setARGB(255,210,221,240);
    
              
              c.drawRect(bounds.left,bounds.top,bounds.left+bounds.width,bounds.top+bounds.height,p);
            
              // The label follows state on each draw, so the reset task's change back to 0 shows
              // the next time the panel is drawn.
              if (state==0)//Not recording yet
                  recordButton.text="录音开始";
              else if (state==1)
                  recordButton.text="录音结束";
              else //state==2
                  recordButton.text="稍等";
              
              recordButton.draw(c);
              
              fileButton.draw(c);
              
          }
          catch(Throwable th)
          {
              th.printStackTrace();
          }
      }
   
    /**
     * Ignores callbacks with no info or no file; otherwise it only calls the main view's
     * isReady2().
     */
    @Override
    public final void onImageLoaded(ImageInfo info,int type,int offset,boolean correct)
    {
      if ((info==null)||(info.file==null))
          return;
      
      TT365.mainView.isReady2();
    }
}
