/*
 * Draws a bar with a back button at its left end and a menu button at its right end, and sends
 * taps on them to the shared static browser: back calls closeBrowser, menu calls togglePopup. Bar
 * size is static and written in onMeasure, so every instance shares the last measured size, and
 * both hit boxes are recomputed on each draw, so touches use the boxes from the latest draw.
 * Result texts go through the static handler as "0-text" strings, the format showResultDialog
 * splits.
 */
package com.tt365.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tt365.Bevel;
import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;

public class TTBButView extends View {
    /**
     * Set through setBrowser; touch and key handling call it directly.
     */
    public static TTBrowser browser = null;
    
    /**
     * Static, written by whichever instance was measured last.
     */
    public static int buttonWidth = 50;
    public static int buttonHeight = 50;
    public boolean initialized = false;
    
    public BitmapHolder menuIcon = null;
    public HitBox menuButtonRect = new HitBox();
    public BitmapHolder backIcon = null;
    public HitBox backButtonRect = new HitBox();
    /**
     * 0 while back is held, 1 while menu is held, -1 otherwise.
     */
    public int pressedButton = -1;
    /**
     * When true onDraw draws nothing, though touches still test the last hit boxes.
     */
    public boolean hidden = false;
    /**
     * Replaced by each new instance in initIcons, since initialized is per instance.
     */
    public static Handler handler = null;
    
    public TTBButView(Context context) {
        super(context);
        initIcons();
    }
    
    public TTBButView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIcons();
    }
    
    public static void reserved() {
    }
    
    // "invisAll": closes the browser's popup windows.
    public static void hideAll() {
        // Does nothing before setBrowser.
        if (browser == null) {
            return;
        }
        // Each open popup is dismissed, then all three fields are cleared so the browser creates
        // them again from null.
        PopupWindow[] popups = { browser.iconPopup, browser.listPopup, browser.extraPopup };
        for (PopupWindow popup : popups) {
            if (popup != null) {
                popup.dismiss();
            }
        }
        browser.iconPopup = null;
        browser.listPopup = null;
        browser.extraPopup = null;
    }

    public static void setBrowser(TTBrowser b) {
        browser = b;
    }
    
    public static void showToast(String text)
    {
        if (text != null) {
            Toast.makeText(TTBrowser.instance, text, Toast.LENGTH_SHORT).show();
        }
    }
    
    public static void sendResult(String text, int code)
    {
        // handler exists only once an instance has been built.
        android.os.Message msg = handler.obtainMessage();
        Bundle b = new Bundle();
        // Sent under "OK" as "0-" plus the text: "Saved" goes out as "0-Saved".
        b.putString("OK", "" + 0 + "-" +text);
        msg.setData(b);
        handler.sendMessage(msg);
    }
    
    /**
     * Loads both button images from the app's assets through TT365.mainView's resources; a failure
     * is printed and may leave an icon or its drawable null, which onDraw checks.
     */
    private void initIcons() {
        try {
            if (!initialized) {
                initialized = true;
                menuIcon = new BitmapHolder();
                BitmapHolder.loadFromAssets(menuIcon, TT365.mainView.getResources().getAssets(), "images/browsermenu1.png", 1);
                backIcon = new BitmapHolder();
                BitmapHolder.loadFromAssets(backIcon, TT365.mainView.getResources().getAssets(), "images/browserback.png", 1);
                handler = new TTBButViewHandler(this);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void showResultDialog(String text) {
        // Splits at the first dash and shows the rest in a modal alert; a non-integer part before
        // it makes parseInt throw, and text with no dash shows nothing.
        int mark = text.indexOf("-");
        if (mark != -1) {
            String codeStr = text.substring(0, mark);
            String message = text.substring(mark + 1);
            Integer.parseInt(codeStr);
            AlertDialog dialog = new AlertDialog.Builder(TTBrowser.instance).
              setTitle("\u63d0\u793a").setMessage(message).setPositiveButton("\u786e\u5b9a",
                      new TTBButViewDismissListener(this)).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        if (!hidden) {
            try {
                super.onDraw(canvas); //调用父类的绘图方法;
                Paint paint = ChatLayout.getSizePaint();
                paint.setARGB(255, 32, 32, 32);
                // Background fills the whole buttonWidth by buttonHeight bar.
                canvas.drawRect(0, 0, buttonWidth, buttonHeight, paint);
                backButtonRect.left = 0;
                backButtonRect.top = 0;
                // Back box is 2.5 line heights wide, widened to at least the bar height:
                // lineHeight 20 in a 60-pixel bar gives 50, then 60.
                backButtonRect.width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight/2;
                backButtonRect.height = buttonHeight;
                if (backButtonRect.width < backButtonRect.height) {
                    backButtonRect.width = backButtonRect.height;
                }
                if ((backIcon != null) && (backIcon.drawable != null)) {
                    backIcon.drawable.setBounds(backButtonRect.left, backButtonRect.top,
                                                backButtonRect.left+backButtonRect.width,
                                                backButtonRect.top+backButtonRect.height);
                    backIcon.drawable.draw(canvas);
                }
                if (pressedButton == 0) {
                    Bevel.drawBevel(canvas, backButtonRect.left+2, backButtonRect.top+2, backButtonRect.width-4, backButtonRect.height-3, false, true);
                }
                menuButtonRect.top = 0;
                menuButtonRect.width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight/2;
                menuButtonRect.height = buttonHeight;
                // Right-aligned from the 2.5-line-height width of the line above: bar 480 wide and
                // width 50 give left 430.
                menuButtonRect.left = -menuButtonRect.width + buttonWidth;
                if (menuButtonRect.width < menuButtonRect.height) {
                    menuButtonRect.width = menuButtonRect.height;
                }
                if ((menuIcon != null) && (menuIcon.drawable != null)) {
                    menuIcon.drawable.setBounds(menuButtonRect.left, menuButtonRect.top,
                                                menuButtonRect.left+menuButtonRect.width,
                                                menuButtonRect.top+menuButtonRect.height);
                    menuIcon.drawable.draw(canvas);
                }
                if (pressedButton == 1) {
                    Bevel.drawBevel(canvas, menuButtonRect.left+2, menuButtonRect.top+2, menuButtonRect.width-4, menuButtonRect.height-3, false, true);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    /**
     * Same rule as PopMenu1's: EXACTLY takes the size, AT_MOST the smaller of 100 and the limit,
     * else 100.
     */
    private static int measureSize(int defaultSize, int measureSpec) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        } else {
            result = defaultSize;
        }
        
        return result;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Written to static fields, so every TTBButView shares this size.
        buttonWidth = measureSize(100, widthMeasureSpec);
        buttonHeight = measureSize(100, heightMeasureSpec);
        
        setMeasuredDimension(buttonWidth, buttonHeight);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){  
        try {
            int action = event.getAction();
            int x = (int)event.getX();
            int y = (int)event.getY();
            // A press outside both boxes leaves pressedButton unchanged.
            if (action == MotionEvent.ACTION_DOWN) {
                if (backButtonRect.contains(x, y)) {
                    pressedButton = 0;
                    invalidate();
                } else if (menuButtonRect.contains(x, y)) {
                    pressedButton = 1;
                    invalidate();
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // The highlight is cleared on any lift, but the action runs only if the finger
                // lifts inside the box it pressed.
                if (pressedButton == 0) {
                    pressedButton = -1;
                    invalidate();
                    if (backButtonRect.contains(x, y)) {
                        browser.closeBrowser();
                    }
                } else if (pressedButton == 1) {
                    pressedButton = -1;
                    invalidate();
                    if (menuButtonRect.contains(x, y)) {
                        browser.togglePopup();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            System.out.println("TTBButView, onKeyDown!");
            // Back calls closeBrowser; every key, back or not, is reported as handled.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                browser.closeBrowser();
            }
        } catch(Throwable exexception) {
        }
        return true;
    }
    
}
