/*
 * Holds one piece's position and colour, plus the last touch on it and a count of touches since
 * the last clear. A negative touch id, or reset, clears the touch and the count.
 */
package com.tt365.board;

public final class King {
    private int x = -1;
    private int y = -1;
    private int count = 0;
    private int touchId = -1;
    private int touchX = -1;
    private int touchY = -1;
    private int colour;

    /**
     * Any value other than 1 gives colour 0.
     */
    public King(int v) {
        if (v == 1)
            colour = 1;
        else
            colour = 0;
    }

    public final int getColour() {
        return colour;
    }

    public final void setTouch(int id, int x, int y) {
        if (id < 0) {
            touchY = touchX = touchId = -1;
            count = 0;
        } else {
            touchId = id;
            touchY = y;
            touchX = x;
            // Two touches in a row without a clear make isRepeated true.
            count++;
        }
    }

    public final void reset(boolean sel) {
        touchY = touchX = touchId = -1;
        count = 0;
    }

    public final boolean matches(int sx, int sy) {
        // sy is compared with x and sx with y, so matches(3, 5) holds for x 5, y 3.
        return (sy == x) && (sx == y);
    }

    public final int getY() {
        return y;
    }

    /**
     * A negative coordinate leaves that axis unchanged, so setPosition(-1, 4) changes only x.
     */
    public final void setPosition(int newY, int newX) {
        if (newX >= 0)
            x = newX;
        if (newY >= 0)
            y = newY;
    }

    public final int getX() {
        return x;
    }

    public final int getTouchId() {
        return touchId;
    }

    public final int getTouchX() {
        return touchX;
    }

    public final int getTouchY() {
        return touchY;
    }

    public final boolean isRepeated() {
        return count > 1;
    }

    public final boolean isTracking() {
        return count != 0;
    }
}
