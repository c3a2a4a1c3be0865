/*
 * Contract for a panel that can be positioned, sized, scrolled, shown, enabled and released. It
 * draws itself on a canvas, exposes a Frame controller, and reports whether it is ready, playing
 * or finished.
 */
package com.tt365;

import android.graphics.Canvas;

import com.tt365.util.Frame;

public interface LayoutPanel {
    void draw(Canvas c);

    Frame getController();

    boolean isFinished();

    boolean isPlaying();

    boolean isReady();

    void release();

    void reset2();

    void setBounds4(int left, int top, int width, int height);

    void setEnabled(boolean enabled);

    void setPosition(int x, int y);

    void setScroll(int offset, int clip);

    void setSize(int width, int height);

    void setVisible(boolean visible);
}
