/*
 * Contract for a region that draws onto a canvas and handles pointer down, move and up events.
 */
package com.tt365;

import android.graphics.Canvas;

public interface CanvasRegion {
    void draw(Canvas c);

    void onPointerDown(int x, int y);

    void onPointerMove(int x, int y);

    void onPointerUp(int x, int y);
}
