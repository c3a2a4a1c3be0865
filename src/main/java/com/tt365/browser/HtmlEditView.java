/*
 * Surface view that hosts a PostComposer editor and hands UI work to a shared static handler.
 * Touches are not handled where they arrive: onTouchEvent queues them on HtmlEdit as (action, x,
 * y) records, and dispatchTouch later turns them into press, release and move calls on the
 * renderer. Tips, result dialogs, events and wait requests are packed into a Bundle under one key
 * each and sent to the handler. isReady2 draws one frame straight onto the surface and starts the
 * background thread. That thread wakes every six seconds or on wakeUp and, while frames are
 * pending, keeps the chat input focused and reposts its state.
 */
package com.tt365.browser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.tt365.ColorPickerDialog;
import com.tt365.InputIds;
import com.tt365.IntTriple;
import com.tt365.MySurfaceView;
import com.tt365.Resettable;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.ValueHolder;
import com.tt365.blacklist.data.EditorView;
import com.tt365.blacklist.data.PostComposer;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FrameCursor;
import com.tt365.util.Frame;
import com.tt365.widget.ScrollableList;

import java.util.ArrayList;
import java.util.Timer;

public class HtmlEditView extends MySurfaceView implements SurfaceHolder.Callback, EditorView, Runnable
{
    /**
     * The result dialog now on screen, kept so hideAll can dismiss it; being static, it is shared
     * by every HtmlEditView.
     */
    public static AlertDialog alertDialog = null;

    public Context context = null;
    public int width = 0;
    public int height = 0;
    /**
     * Replaced by each constructor call, so all messages from any instance go to the handler of
     * the most recently built view.
     */
    public static Handler handler = null;
    /**
     * Cleared by resetState.
     */
    public static boolean waiting = false;
    public static ProgressDialog progressDialog = null;
    public static ColorPickerDialog colorPickerDialog = null;
    /**
     * Must be set before showColorPicker runs, which reads its value as the picker's starting
     * color.
     */
    public static ValueHolder colorProvider = null;
    /**
     * Set when a touch-down arrives while HtmlEdit's queue holds more than 100 entries; every
     * later event is dropped until the next ACTION_UP.
     */
    public boolean ignoreTouch = false;
    /**
     * Background thread made by startThread; its loop runs while stopped stays false, and
     * startThread does nothing once stopped is true.
     */
    public Thread thread = null;
    public boolean stopped = false;
    public ArrayList firstList = new ArrayList<>();
    public ArrayList secondList = new ArrayList<>();
    /**
     * Draws the content in onDraw and receives the pointer calls from dispatchTouch; size is given
     * to it in surfaceChanged.
     */
    public PostComposer renderer = null;
    public boolean marked = false;
    
    /**
     * Registers as its own surface holder's callback so surfaceChanged supplies the size, then
     * builds the renderer and the shared handler.
     */
    public HtmlEditView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.context = context;
        
        // holder is the inherited field that isReady2 locks and draws through.
        holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);

        renderer = new PostComposer(this, 4, 1);
        // The link panel takes TTBrowser.saveRequest as it is at construction time.
        renderer.linkPanel.message = TTBrowser.saveRequest;
        
        handler = new HtmlEditViewHandler(this);
    }

    // Shows a progress dialog that can only be closed with its cancel button.
    static void showWait(HtmlEditView view, String title, String message, int level) {
        // Any earlier progress dialog is dismissed first, so only one is ever referenced.
        dismissProgress();
        progressDialog = new ProgressDialog(HtmlEdit.instance);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        // The cancel button's listener is given this view.
        progressDialog.setButton(TT365.language.lookup("Cancel"), new HtmlEditViewDialogListener(view));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    
    public static void showToast(String text)
    {
        if (text != null) {
            Toast.makeText(HtmlEdit.instance, text, Toast.LENGTH_SHORT).show();
        }
    }
    
    public static void reservedE() {
    }
    
    /**
     * Reads the current color from colorProvider and opens a picker on the editor view's context;
     * the dialog is stored statically so resetState can drop it.
     */
    public static void showColorPicker() {
        int lvsColor = colorProvider.getValue();
        colorPickerDialog = new ColorPickerDialog(HtmlEdit.editView.context, lvsColor, 
                "color_picker", new HtmlEditViewCallback());
        colorPickerDialog.show();
    }
    
    public static void reservedG() {
    }
    
    // "N" hides the chat input field, "Y<id>" positions and shows it, "C" clears it.
    public static void handleChatInput(String strcmd) {
        if (strcmd != null) {
            if (strcmd.equals("N")) {
                try {
                    if (HtmlEdit.inputField.getVisibility() == View.VISIBLE) {
                        HtmlEdit.inputField.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Counter 0 means no input field is active; run only refocuses the field when
                // counter is above zero.
                HtmlEdit.counter = 0;
            } else if (strcmd.startsWith("Y")) {
                try {
                    // The id follows the Y: "Y12" gives 12. A non-number makes parseInt throw,
                    // which is reported through showDialog below.
                    strcmd = strcmd.substring(1);
                    int lviMark = Integer.parseInt(strcmd);
                    // Ids of zero or less are ignored.
                    if (lviMark > 0) {
                        // True when the field is hidden now, that is, it is about to be shown
                        // fresh rather than moved.
                        boolean lvbInited = false;
                        if (HtmlEdit.inputField.getVisibility() == View.INVISIBLE) {
                            lvbInited = true;
                        }
                        AbsoluteLayout.LayoutParams layoutParams = null;
                        // Only the chat input id gets a layout; for any other id layoutParams
                        // stays null and the field is left as it is.
                        if (lviMark == InputIds.chatInput) {
                            if (lvbInited) {
                                HtmlEdit.inputField.setText("");
                                HtmlEdit.placeholder = null; // the emptied box starts over: what is typed next is all new
                            }
                            // The field's rectangle comes from the area's bounds and a box a
                            // quarter of the area's height below inputArea.y, inputWidth wide:
                            // area y 400 and height 80 give a box starting at y 420.
                            Frame buttonRect = Frame.clipRect(TT365.inputArea.bounds,
                                    TT365.inputArea.x, TT365.inputArea.y+TT365.inputArea.height/4, TT365.inputWidth, TT365.inputArea.height);
                            // A top-aligned area instead pins the field 2 pixels below the bounds'
                            // top.
                            if (TT365.inputArea.alignTop) {
                                buttonRect.top = TT365.inputArea.bounds.top + 2;
                            }
                            layoutParams = new AbsoluteLayout.LayoutParams(TT365.inputWidth,
                                    buttonRect.height, buttonRect.left, buttonRect.top);
                            // inputX and inputY record the position used, with the same 2-pixel
                            // offset when the area is top-aligned.
                            TT365.inputX = TT365.inputArea.x;
                            if (TT365.inputArea.alignTop) {
                                TT365.inputY = 2 + TT365.inputArea.bounds.top;
                            } else {
                                TT365.inputY = TT365.inputArea.y;
                            }
                        }
                        
                        if (layoutParams != null) {
                            HtmlEdit.inputField.setLayoutParams(layoutParams);
                            // busy false lets run repost the field's state, and counter records
                            // which id is on screen.
                            HtmlEdit.busy = false;
                            HtmlEdit.counter = lviMark;
                            // A field that is already visible only needs redrawing with its new
                            // layout.
                            if (HtmlEdit.inputField.getVisibility() == View.INVISIBLE) {
                                HtmlEdit.inputField.setVisibility(View.VISIBLE);
                            } else {
                                HtmlEdit.inputField.invalidate();
                            }
                            
                            HtmlEdit.inputField.requestFocus();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Goes out through the handler as code 0, like any showDialog call.
                    HtmlEdit.editView.showDialog("\u51fa\u9519\uff01ex=" + t.toString(), 0, null);
                }
            } else if (strcmd.equals("C")) {
                try {
                    if (HtmlEdit.inputField.getVisibility() == View.VISIBLE) {
                        HtmlEdit.inputField.setText("");
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Drawing goes only through the renderer; an exception is printed instead of leaving the draw
     * call.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (renderer != null) {
                renderer.draw(canvas);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Empty: width and height are taken from surfaceChanged instead.
     */
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is forwarded to HtmlEdit's own key handling and other keys to the default view
        // handling; true is returned either way, so every key counts as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            System.out.println("2, It is KeyCode_Back!");
            HtmlEdit.instance.onKeyDown(keyCode, event);
        } else {
            super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        super.onKeyUp(keyCode, event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not acted on here: each one is queued to HtmlEdit as (action, x, y) and
        // later handed to dispatchTouch.
        try {
            int action = event.getAction();
            // While ignoring, events are dropped; the ACTION_UP that ends the gesture is dropped
            // too and ends the ignoring.
            if (ignoreTouch) {
                if (action == MotionEvent.ACTION_UP) {
                    ignoreTouch = false;
                }
            } else {
                // Too many queued touches: drop this gesture until the finger is lifted.
                if (HtmlEdit.getQueueSize() > 100 && event.getAction() == MotionEvent.ACTION_DOWN) {
                    ignoreTouch = true;
                    Toast.makeText(HtmlEdit.instance,
                            "\u89e6\u6478\u5c4f\u70b9\u51fb\u592a\u9891\u7e41\uff0c\u4e0d\u5904\u7406\u672c\u6b21\u89e6\u6478\u5c4f\u70b9\u51fb\uff01",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Coordinates are cut to whole pixels: x 12.7 becomes 12.
                    IntTriple args = new IntTriple();
                    args.first = event.getAction();
                    args.second = (int) event.getX();
                    args.third = (int) event.getY();
                    HtmlEdit.enqueue(args);
                }
            }
            // The default handler still runs, but true is returned whatever it answers.
            super.onTouchEvent(event);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }

    /**
     * The EditorView methods that return a fixed 0, null, false or nothing say that this view has
     * no chat screen, chat info, settings, body or users to offer.
     */
    @Override
    public final byte getMode() {
        return 0;
    }

    @Override
    public final ChatInputEditor getChatScreen() {
        return null;
    }

    /**
     * Uses the size from the last surfaceChanged; both are 0 before the first one.
     */
    @Override
    public final Frame getBounds() {
        return new Frame(0, 0, width, height);
    }

    @Override
    public final TreeNode getChatInfo() {
        return null;
    }

    @Override
    public final FileSavePanel getSettings() {
        return null;
    }

    @Override
    public final int getType() {
        return 0;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final FrameCursor findUser(long id) {
        return null;
    }
    
    /**
     * Runs one queued touch: action 0 (ACTION_DOWN) presses, 1 (ACTION_UP) releases and 2
     * (ACTION_MOVE) moves; any other action, such as cancel, is ignored, as is everything while
     * renderer is null.
     */
    public final void dispatchTouch(IntTriple args) {
        try {
            int type = args.first;
            if (type == 0) {
                int x = args.second;
                int y = args.third;
                if (renderer != null) {
                    renderer.onPointerPressed(x, y);
                }
            } else if (type == 1) {
                int x = args.second;
                int y = args.third;
                if (renderer != null) {
                    renderer.onPointerReleased(x, y);
                }
            } else if (type == 2) {
                int x = args.second;
                int y = args.third;
                if (renderer != null) {
                    renderer.onPointerMoved(x, y);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void drawSprite(ScrollableList sprite, int x, int y, int width, int height, boolean repaint) {
    }

    @Override
    public final void setSettings(FileSavePanel panel) {
    }

    /**
     * Puts the text under "MakeText" and sends it to the shared handler rather than touching the
     * UI from the calling thread.
     */
    @Override
    public final void showTip(String text) {
        android.os.Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("MakeText", text);
        msg.setData(b);
        handler.sendMessage(msg);
    }
    
    @Override
    public final void showDialog(String text, int code, Resettable resettable) {
        // Encodes code and text as "code-text": code 0 with "Saved" gives "0-Saved", which
        // showResultDialog splits at the first dash.
        android.os.Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("OK", "" + code + "-" +text);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    public final void postEvent(String eventType, String content) {
        // A null eventType sends nothing; a null content is appended as the text "null".
        if (eventType != null) {
            android.os.Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            // eventType and content are joined by one space under "key", the same key log uses.
            b.putString("key", eventType + " " + content);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    @Override
    public final void postEventWithLevel(String par1, String par2, int level) {
        try {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            // The two strings and the level are joined with TT365.appDataPath between them: "A",
            // "B" and 3 give A, appDataPath, B, appDataPath, 3 run together.
            b.putString("ShowWait", par1 + TT365.appDataPath + par2 + TT365.appDataPath + level);
            msg.setData(b);
            handler.sendMessage(msg);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public final void setMode(short mode) {
    }

    /**
     * Returns false without drawing while running is set or when no canvas can be locked;
     * otherwise draws one frame, starts the background thread if none exists and stopping was not
     * asked for, and returns true.
     */
    @Override
    public final boolean isReady2() {
        try {
            if(running) {
                return false;
            }
            // Locking on holder makes concurrent callers draw one at a time; the canvas is posted
            // even if drawing threw.
            synchronized (holder) {
                Canvas canvas = holder.lockCanvas(null);
                if(canvas == null){
                    return false;
                }
                try {
                    onDraw(canvas);
                    // stage counts drawn frames up to 5; surfaceChanged, hideAll and the run loop
                    // set it back to 0.
                    if (stage < 5) {
                        stage++;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        if (thread == null) {
            if (!stopped) {
                startThread();
            }
        }
        return true;
    }
    
    @Override
    public final void release() {
        // Sends the command "ShowSoftInput" through log.
        log("ShowSoftInput");
    }

    @Override
    public final void log(String modelName) {
        // A null name is ignored; otherwise it goes to the handler under "key", as a command
        // string like postEvent's.
        if (modelName != null) {
            android.os.Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("key", modelName);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    @Override
    public final void pause2() {
        // Sends the command "HideSoftInput" through log.
        log("HideSoftInput");
    }

    @Override
    public final void resume() {
        try {
            // Sends a "KillWait" message; any failure while sending is swallowed.
            android.os.Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("KillWait", "KillWait");
            msg.setData(b);
            handler.sendMessage(msg);
        } catch (Throwable t) {
        }
    }

    /**
     * Shows a "code-text" string from showDialog as a modal alert. The part before the first dash
     * must be an integer or parseInt throws, and a string with no dash shows nothing; "0-Done"
     * shows "Done", and later dashes stay in the message.
     */
    public final void showResultDialog(String text) {
        // Any wait dialog is closed first.
        dismissProgress();
        int mark = text.indexOf("-");
        if (mark != -1) {
            String codeStr = text.substring(0, mark);
            String message = text.substring(mark + 1);
            int code = Integer.parseInt(codeStr);
            AlertDialog dialog = new AlertDialog.Builder(HtmlEdit.instance).
              setTitle("\u63d0\u793a").setMessage(message).setPositiveButton("\u786e\u5b9a",
                      new HtmlEditViewDismissListener(this)).create();
            
            dialog.setCanceledOnTouchOutside(false);
            // Kept so hideAll can dismiss it.
            alertDialog = dialog;
            dialog.show();
        }
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final Frame getController() {
        return new Frame(0, 0, width, height);
    }

    /**
     * Starts the thread only when none exists and stopped is false; this method does not clear
     * thread, so a second call does nothing.
     */
    public final void startThread() {
        if (thread == null && !stopped) {
            thread = new Thread(this);
            stopped = false;
            thread.start();
        }
    }

    /**
     * Every wait in run is on this view's monitor, so this wakes the loop early instead of letting
     * it sit out its 6 s, 350 ms or 2 s.
     */
    public final void wakeUp() {
        try {
            synchronized (this) {
                notify();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public final void pause() {
        // Pausing only redraws a frame through isReady2.
        isReady2();
    }

    @Override
    public final void reset() {
        TT365.surfaceView = TT365.mainView; // as while the browser shows: no chat draws on the editor it closes
        try {
            // If finish() throws, destroy() is skipped, but activeEditor is cleared either way.
            HtmlEdit.instance.finish();
            renderer.destroy();
        } catch (Throwable t) {
        }
        TT365.activeEditor = null;
    }

    @Override
    public final WeiboPage getBody() {
        return null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        try {
            // stage restarts at 0 and the new size is stored before drawing, so getBounds and the
            // renderer both see it.
            stage = 0;
            this.width = width;
            this.height = height;
            if (renderer != null) {
                renderer.setBounds(0, 0, width, height);
            }
            // Draws at once, which on the first call also starts the background thread.
            isReady2();
            // One-off task, run once after 1000 ms with this view; each size change schedules
            // another.
            new Timer().schedule(new HtmlEditViewTimerTask(this), 1000);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

    // A new HtmlEdit starts with no dialog of an earlier one still referenced.
    public static void resetState() {
        dismissProgress();
        alertDialog = null;
        colorPickerDialog = null;
        waiting = false;
    }

    // "invisAll": closes the dialogs and hides the input field.
    public final void hideAll() {
        dismissProgress();
        // Each step has its own catch, so a failure dismissing the dialog still lets the field be
        // hidden.
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Throwable t) {
        }
        try {
            if (HtmlEdit.inputField != null && HtmlEdit.inputField.getVisibility() == View.VISIBLE) {
                HtmlEdit.inputField.setVisibility(View.INVISIBLE);
                // stage is reset only when the field was actually hidden.
                stage = 0;
            }
        } catch (Throwable t) {
        }
    }

    // The input field closed the soft keyboard: tells HtmlEdit's keyboard callback, as
    // HtmlEdit.hideSoftKeyboard does.
    public final void onClose() {
        if (HtmlEdit.callback != null) {
            HtmlEdit.callback.tick();
        }
    }

    // Frees HtmlEdit's mode lock and its pending mark, such as the one the handler keeps while a
    // wait dialog is shown.
    public final void clearPending() {
        HtmlEdit.releaseMode(0);
    }

    public static void dismissProgress() {
        // Does nothing when no dialog exists; the reference is dropped even if dismiss throws, so
        // the next showWait starts from null.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {
            progressDialog = null;
        }
    }

    @Override
    public void run() {
        try {
            System.currentTimeMillis();
            // Loops until stopped: each pass waits up to 6 s or until wakeUp, then works through
            // pending frames by counting frameCounter up to minFrames.
            while(!stopped)
            {
                try {
                    synchronized(this) {
                        wait(6 * 1000);
                    }
                } catch(Throwable throwable) { }
                // While frames are pending, keep the chat input focused and report its state.
                while(frameCounter < minFrames)
                {
                    frameCounter++;
                    try {
                        // With more than one frame pending, steps up to maxFrames wait 350 ms and
                        // later steps refocus the chat input (if it is the active field) and wait
                        // 2 s. From 0 with minFrames 5 and maxFrames 3, steps 1 to 3 wait 350 ms
                        // and steps 4 and 5 wait 2 s.
                        if(minFrames > 1) {
                            if (frameCounter <= maxFrames) {
                                try {
                                    synchronized(this) {
                                        wait(350);
                                    }
                                } catch(Throwable throwable) { }
                            } else {
                                try {
                                    if (HtmlEdit.counter > 0) {
                                        if (HtmlEdit.counter == InputIds.chatInput) {
                                            try {
                                                HtmlEdit.inputField.requestFocus();
                                            } catch (Throwable t) {
                                            }
                                        }
                                    }
                                    synchronized(this) {
                                        wait(2000);
                                    }
                                } catch(Throwable throwable) {
                                }
                            }
                        }
                        // Unless HtmlEdit is busy, a visible field is reported as "TT_ChatInputE"
                        // with "Y" plus the chat id, the same command form handleChatInput reads.
                        if (!HtmlEdit.busy) {
                            if (HtmlEdit.inputField.getVisibility() == View.VISIBLE) {
                                HtmlEdit.editView.postEvent("TT_ChatInputE", "Y"+InputIds.chatInput);
                            }
                        }
                        // Reset after every step, whether or not the step failed.
                        HtmlEdit.editView.stage = 0;
                    } catch(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
}
