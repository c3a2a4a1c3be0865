/*
 * Shows a CallView as the whole content of an untitled dialog and routes the back key to the
 * hang-up confirmation.
 */
package com.tt365.call;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.tt365.ChatLayout;

public final class CallDialog extends Dialog {
    public Context context;
    public CallView view;
    /**
     * Call state read by CallView: 1 to 5 pick a status line, 2 adds the accept button, below 4
     * shows the volume bar, 1000 shows the error.
     */
    public int layoutMode;
    public String peerName;

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Feature 1 drops the title bar; it must be requested before setContentView.
        requestWindowFeature(1);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float density = metrics.density;
        int densityDpi = metrics.densityDpi;
        int screenWidth = ChatLayout.screenWidth;
        // Full screen width and three quarters of the height, taken from ChatLayout.
        int dialogHeight = ChatLayout.screenHeight * 3 / 4;
        // The dialog passes itself twice, so CallView's dialog and owner are the same object.
        view = new CallView(this, context, dialogHeight, screenWidth, this);
        setContentView(view);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key 4 is back: it shows the confirmation and returns false; if that throws, and for
        // other keys, the result is true.
        if (keyCode == 4) {
            try {
                view.confirmHangup();
                return false;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    protected CallDialog(Context context) {
        super(context);
        this.context = context;
    }
}
