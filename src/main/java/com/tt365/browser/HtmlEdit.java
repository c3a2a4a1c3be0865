/*
 * Hosts an HTML edit view together with a text input field, and keeps its state in static fields
 * so other classes can reach the current screen. Touch items reach the view through enqueue, which
 * adds to queue and wakes a single background worker; run takes items one at a time and dispatches
 * each to editView while holding lock mode 3. acquireMode and releaseMode form a small wait/notify
 * lock on stateLock, with a pending slot that lets modes 1 and 2 go ahead of other callers. The
 * soft keyboard is shown or hidden through InputMethodManager, with TT365.surfaceView.playing
 * tracking whether it is up, and each change wakes the view so it redraws.
 */
package com.tt365.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tt365.IntTriple;
import com.tt365.R;
import com.tt365.TT365;
import com.tt365.TTEditText;
import com.tt365.Tickable;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.util.Frame;

import java.util.ArrayList;

public class HtmlEdit extends Activity implements Runnable
{
  public boolean stopped = false;
  public Thread thread = null;
  
  public static Frame inputState = new Frame();
  public static String text = "";
  public static boolean active = false;
  public static String lastText = null;
  public static String lastKey = null;
  public static int lastState = -1;
  
  public static Thread workerThread = null;
  /**
   * Pending touch items, guarded by its own monitor; queueMonitor is separate and used only to
   * wake the worker.
   */
  public static ArrayList<IntTriple> queue = new ArrayList<>();
  public static Object queueMonitor = new Object();
  
  /**
   * Mode holding the lock, 0 when free; pendingState records a waiting mode 1 or 2 so other modes
   * step aside.
   */
  public static int lockState = 0;
  public static Object stateLock = new Object();
  public static int pendingState = 0;
  
  public static HtmlEditView editView = null;
  public static HtmlEdit instance = null;
  public static TTEditText inputField = null;
  static String placeholder = "";
  public static boolean busy = false;
  
  public static int counter = 0;
  
  public static Tickable callback = null;
  
  public static ChatInputEditor listener = null;
  
  /**
   * Reports 0 if reading the size throws.
   */
  public static int getQueueSize() {
    try {
      synchronized(queue) {
        return queue.size();
      } } catch (Throwable x) {}
    return 0;
  }
  
  // Waits up to five rounds of 100 ms for the lock; modes 1 and 2 get priority. Returns -1 on failure.
  public static int acquireMode(int mode)
  {
    try
    {
      synchronized (stateLock)
      {
        if ((lockState == 0) || (lockState == mode))
        {
          lockState = mode;
          return mode;
        }
        if ((mode == 1) || (mode == 2)) {
          pendingState = mode;
        }
        try {
          stateLock.wait(100L); } catch (Throwable x2) { x2.printStackTrace();
        }
      }
      // After the first wait, modes 1 and 2 take the lock without checking lockState. Other modes
      // take it only when it is free or already theirs and nothing is pending.
      for (int i = 1; i < 5; i++) {
        synchronized (stateLock)
        {
          if ((mode == 1) || (mode == 2))
          {
            if (mode == pendingState) {
              pendingState = 0;
            }
            lockState = mode;
            return mode;
          }
          if ((pendingState == 0) && ((lockState == 0) || (lockState == mode)))
          {
            lockState = mode;
            return mode;
          }
          try {
            stateLock.wait(100L); } catch (Throwable x1) { x1.printStackTrace();
          }
        }
      }
      mode = -1;
    }
    catch (Throwable x) {
      x.printStackTrace();
      mode = -1;
    }
    return mode;
  }
  
  public static void enqueue(IntTriple it)
  {
    try
    {
      synchronized (queue)
      {
        // The item is added before the monitor is notified, so a woken worker always finds it.
        queue.add(it);
      }
      synchronized (queueMonitor)
      {
        queueMonitor.notify();
      }
    }
    catch (Throwable x2)
    {
      x2.printStackTrace();
    }
  }
  
  /**
   * Frees the lock whoever holds it, clears the pending slot if it matches mode or mode is 0 or
   * less, and wakes every waiting acquireMode caller.
   */
  public static void releaseMode(int mode)
  {
    try
    {
      synchronized (stateLock)
      {
        lockState = 0;
        if ((pendingState == mode) || 
          (mode <= 0)) {
          pendingState = 0;
        }
        
        stateLock.notifyAll();
      }
    }
    catch (Throwable localThrowable) {}
  }
  
  public static void closeEditor()
  {
    try
    {
      instance.finish();
      editView.renderer.destroy();
    }
    catch (Throwable x)
    {
      x.printStackTrace();
    }
    // Cleared even if finishing or destroying the renderer throws.
    TT365.surfaceView = null;
  }
  
  public final void showSoftKeyboard()
  {
    System.out.println("showSoftInput!");
    long cTime = System.currentTimeMillis();
    try
    {
      // Debounce: a call within 1000 ms of the last accepted one is ignored. Example: last start
      // at 5000 ms, a call at 5600 returns, one at 6000 proceeds.
      if ((TT365.surfaceView.startTime <= 0L) || (cTime - TT365.surfaceView.startTime >= 1000L))
      {
        TT365.surfaceView.startTime = cTime;
        System.out.println("HtmlEdit.softkeybshow=" + TT365.surfaceView.playing);
        // playing stands for the keyboard being up; once set it blocks further show requests until
        // hideSoftKeyboard clears it.
        if (TT365.surfaceView.playing) {
          return;
        }
        // Resetting the frame counters and waking the view makes it redraw for the layout change.
        TT365.surfaceView.minFrames = 4;
        TT365.surfaceView.frameCounter = 0;
        InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
        
        TT365.surfaceView.playing = true;
        imm.toggleSoftInput(0, 2);
        

        System.out.println("so, shown imm!");
        TT365.surfaceView.minFrames = 4;
        TT365.surfaceView.frameCounter = 0;
        editView.wakeUp();
      }
      else
      {
        System.out.println("?, 1, return, lastshowsoftkeyb=" + TT365.surfaceView.startTime);
        return;
      }
    }
    catch (Throwable localThrowable) {}
  }
  
  public final void hideSoftKeyboard()
  {
    try
    {
      // Does nothing unless the keyboard is marked as shown; with no decor view the flag stays
      // set.
      if (!TT365.surfaceView.playing) {
        return;
      }
      View view = instance.getWindow().peekDecorView();
      if (view != null)
      {
        InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
        

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        TT365.surfaceView.playing = false;
        // The callback runs after the flag is cleared, and any error it throws is ignored.
        if (callback != null) {
          try {
            callback.tick();
          }
          catch (Throwable localThrowable1) {}
        }
        TT365.surfaceView.minFrames = 4;
        TT365.surfaceView.frameCounter = 0;
        editView.wakeUp();
      }
    }
    catch (Throwable localThrowable2) {}
  }
  
  @Override
  public void onConfigurationChanged(Configuration config)
  {
    super.onConfigurationChanged(config);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    try
    {
      getIntent().getExtras();
      super.onCreate(savedInstanceState);
      // Full-screen flag (1024) and no-title feature (1); the feature request has to come before
      // setContentView.
      getWindow().setFlags(1024, 1024);
      requestWindowFeature(1);
      
      setContentView(R.layout.htmledit);
      if (editView != null) {
        editView.running = true;
      }
      editView = ((HtmlEditView)findViewById(R.id.htmleditview));
      
      // This activity's view becomes the shared surface so TT365 can reach it.
      HtmlEditView.resetState();
      TT365.surfaceView = editView;
      
      inputField = (TTEditText)findViewById(R.id.tt_inputhtml);
      
      inputField.setOnEditorActionListener(new HtmlEditActionListener(this));
      
      inputField.addTextChangedListener(new HtmlEditTextWatcher(this));
      
      inputField.setOnKeyListener(new HtmlEditKeyListener(this));
      

      instance = this;
      active = true;
      
      if (queue == null) {
        queue = new ArrayList<>();
      }
      // The worker is static and started once; later instances reuse it, and it runs on the
      // instance that created it.
      if (workerThread == null)
      {
        workerThread = new Thread(this);
        workerThread.start();
      }
      editView.startThread();
      System.gc();
    } catch (Throwable x) {
      x.printStackTrace();
    }
  }
  
  @Override
  protected void onDestroy() {
    Log.i("KKK", "===========onDestroy===========");
    super.onDestroy();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
  }
  
  @Override
  protected void onRestart() {
    // Restores the shared surface to this editor when the activity comes back into view.
    super.onRestart();
    if (editView != null) {
      TT365.surfaceView = editView;
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    if (editView != null) {
      TT365.surfaceView = editView;
    }
  }
  
  @Override
  protected void onStop() {
    super.onStop();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    try {
      System.out.println("1, HtmlEdit, onKeyDown!");
      if (keyCode == 4)
      {
        System.out.println("1, keycode_back!");
      }
    }
    catch (Throwable localThrowable) {}
    
    // Every key, back (4) included, is reported as handled, so the default back handling never
    // closes the activity.
    return true;
  }
  
  // Worker loop: drains the queue, then waits for enqueue() to signal new items.
  @Override
  public void run()
  {
    while (!stopped)
    {
      try
      {
        while (true)
        {
          try
          {
            while (true)
            {
              IntTriple obj = null;
              if (queue == null)
              {
                stopped = true;
                break;
              }
              synchronized (queue)
              {
                if (queue.size() > 0)
                {
                  obj = queue.remove(0);
                }
              }
              if (obj == null)
              {
                break;
              }
              // Retries until mode 3 is granted, since each attempt can give up after about half a
              // second.
              int mode = acquireMode(3);
              while (mode == -1) {
                mode = acquireMode(3);
              }
              try
              {
                // Dispatch errors are caught here so the lock below is still released.
                editView.dispatchTouch(obj);
              }
              catch (Throwable x2) {
                x2.printStackTrace();
              }
              releaseMode(mode);
            }
            break;
          }
          catch (Throwable x2) {
            x2.printStackTrace();
          }
        }
      }
      catch (Throwable x)
      {
        x.printStackTrace();
      }
      if (!stopped) {
        try
        {
          // The size is checked while holding the monitor, so an item added after the queue was
          // drained either skips the wait or has its notify delivered once the worker is waiting.
          synchronized (queueMonitor)
          {
            if (getQueueSize() == 0) {
              queueMonitor.wait();
            }
          }
        }
        catch (Throwable x1)
        {
          x1.printStackTrace();
        }
      }
    }
  }
}
