/*
 * Draws a five-row popup menu and runs the chosen row's action on the shared TTBButView.browser.
 * Each row is itemHeight tall, with an icon at the left and its label beside it, and the row under
 * a held finger is drawn in cyan. A choice counts only when the finger lifts on the same row it
 * went down on.
 */
package com.tt365.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.util.BitmapHolder;

public class PopMenu1 extends View {
    /**
     * Replaced by the measured size in onMeasure; 50 only until then.
     */
    public int width = 50;
    public int height = 50;
    
    public int itemHeight = 30;
    /**
     * Row under the current press, or -1 when none.
     */
    public int pressedIndex = -1;
    public String[] items = null;
    /**
     * Guards initItems so the labels are filled only once.
     */
    public boolean initialized = false;
    /**
     * When true, onDraw draws nothing.
     */
    public boolean disabled = false;
    
    public PopMenu1(Context context) {
        super(context);
        initItems();
    }
    
    public PopMenu1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initItems();
    }

    private void initItems() {
        if (!initialized) {
            initialized = true;
            // lineHeight 20 gives 40-pixel rows; onTouchEvent finds rows with this same value.
            itemHeight = ChatLayout.lineHeight * 2;
            items = new String[5];
            items[0] = "发送给朋友";
            items[1] = "发送到朋友圈";
            items[2] = "用浏览器打开";
            items[3] = "复制网址";
            items[4] = "关闭本菜单";
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        if (!disabled) {
            try {
                System.out.println("VideoButView onDraw!");
                super.onDraw(canvas); //调用父类的绘图方法;
                Paint paint = ChatLayout.getSizePaint();
                int top = 0;
                paint.setARGB(255, 64, 64, 64);
                canvas.drawRect(0, top, width, top+height, paint);
                paint.setARGB(255, 255, 255, 255);
                int side = ChatLayout.lineHeight;
                int padding = ChatLayout.lineHeight/2;
                // Text starts after left padding, icon and one more padding: side 20 and padding
                // 10 give x 40.
                int audioIconRight = side+padding+padding;
                BitmapHolder art = null;
                for (int i = 0; i < items.length; i++) {
                    art = null;
                    if (i == 0) {
                        art = TT365.getDicon150();
                    } else if (i == 1) {
                        art = TT365.currentNode;
                    } else if (i == 2) {
                        art = TTBrowser.browserIcon;
                    } else if (i == 3) {
                        art = TTBrowser.copyIcon;
                    } else if (i == 4) {
                        art = TTBrowser.closeIcon;
                    }
                    // Centres the icon in its row: itemHeight 40 and side 20 in the second row
                    // (top 40) give iconTop 50.
                    int iconTop = (itemHeight-side)/2 + top;
                    // A row whose icon is null still gets its label.
                    if (art != null) { 
                        art.drawable.setBounds(padding, iconTop, padding+side, iconTop+side);
                        art.drawable.draw(canvas);
                    }
                    if (pressedIndex == i) {
                        paint.setARGB(255, 0, 255, 255);
                    } else {
                        paint.setARGB(255, 255, 255, 255);
                    }
                    // Baseline is the row top plus half the height left over after one line, plus
                    // the ascent.
                    canvas.drawText(items[i], audioIconRight, (itemHeight-ChatLayout.lineHeight)/2+top+ChatLayout.ascent, paint);
                    top += itemHeight;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
    
    /**
     * EXACTLY takes the given size, AT_MOST the smaller of default and limit, anything else the
     * default: default 100 under AT_MOST 80 gives 80.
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
        // setMeasuredDimension below replaces what this call set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        width = measureSize(100, widthMeasureSpec);
        height = measureSize(100, heightMeasureSpec);
        
        setMeasuredDimension(width, height);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){  
        try {
            int action = event.getAction();
            int x = (int)event.getX();
            int y = (int)event.getY();
            if (action == MotionEvent.ACTION_DOWN) { //按下;
                // y divided by the row height picks the row: y 95 with 40-pixel rows is row 2; a
                // press below the last row leaves nothing pressed.
                this.pressedIndex = y / itemHeight;
                if (this.pressedIndex >= 0 && this.pressedIndex < items.length) {
                    invalidate();
                } else {
                    this.pressedIndex = -1;
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // The highlight is cleared on any lift, but only a lift on the pressed row acts.
                if (this.pressedIndex != -1) {
                    int oldIndex = this.pressedIndex;
                    this.pressedIndex = -1;
                    invalidate();
                    int newIndex = y / itemHeight;
                    System.out.println("nwIndex=" + newIndex + ", opressIndex=" + oldIndex);
                    // Row 4 closes the popup, 3 copies TTBrowser.currentUrl to the clipboard, 2
                    // calls openInBrowser, and rows 0 and 1 close the popup before acting.
                    if (newIndex == oldIndex) {
                        if (newIndex == 4) {
                            TTBButView.browser.iconPopup.dismiss();
                            TTBButView.browser.iconPopup = null;
                        } else if (newIndex == 3) {
                            ((android.content.ClipboardManager) getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE)).setText(TTBrowser.currentUrl);
                        } else if (newIndex == 2) {
                            TTBrowser.openInBrowser();
                        } else { // 0, 1:
                            System.out.println("TTBButView.par.firstIconURL=" + TTBrowser.firstIconUrl);
                            // Rows 0 and 1 first start a download of the first icon when none is
                            // held yet and a URL is known.
                            if ((TTBrowser.downloadedIcon == null) && (TTBrowser.firstIconUrl != null)) {
                                TTBButView.browser.downloadFirstIcon();
                            }
                            if (TTBButView.browser.iconPopup != null) {
                                TTBButView.browser.iconPopup.dismiss();
                                TTBButView.browser.iconPopup = null;
                            }
                            // Row 0 shows the friend list; row 1 opens the editor with 1.
                            if (newIndex == 0) { //  发送给朋友;
                                TTBButView.browser.showFrList();
                            } else if (newIndex == 1) {
                                TTBButView.browser.openEditor(1);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }
    
}
