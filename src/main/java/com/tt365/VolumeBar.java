/*
 * Volume row for the music stream: a label, a red fill bar inside an outline, and a current/max
 * readout. The volume values are static, shared by every bar and read from AudioManager at
 * construction. draw lays out sliderBounds, which onDrag then maps x against, so a drag works only
 * after a draw; SettingsPanel calls setBounds and draw on each paint. onDrag converts x to a
 * volume, repaints the bar straight onto the surface and writes the new value to the system
 * stream.
 */
package com.tt365;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.AudioManager;

import com.tt365.util.ArgbColor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;

public final class VolumeBar {
    /**
     * These defaults stay in use if reading from AudioManager fails.
     */
    public static double maxVolume = 100;
    public static double currentVolume = 60;

    public int menuId = 0;
    public Frame bounds = new Frame();
    public ArgbColor bgColor = new ArgbColor(255, 255, 255);
    public ArgbColor textColor = new ArgbColor(0, 0, 0);
    public ArgbColor accentColor = new ArgbColor(0, 0, 255);
    /**
     * Filled in by draw on each call; onDrag reads it for hit mapping.
     */
    public HitBox sliderBounds = new HitBox();
    public boolean pressed = false;
    /**
     * SettingsPanel.onTouchUp checks this flag to route the finger lift to endDrag.
     */
    public boolean dragging = false;
    public boolean enabled = true;

    public VolumeBar(int id) {
        this.menuId = id;

        try {
            AudioManager audio = (AudioManager) TT365.instance.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = (double) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = (double) audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // A floor of 1 keeps the division by maxVolume in draw away from zero.
            if (maxVolume < 1) {
                maxVolume = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        TT365.getWifiRssi();

    }

    public void endDrag() {
        this.dragging = false;
    }

    public void onDrag(int x) {

        this.dragging = true;
        // The old value is truncated so that only a change of a whole step counts.
        int oldVolume = (int) currentVolume;

        // Example: with slider left 100, width 200 and maxVolume 15, x = 180 gives 15 * 80 / 200 =
        // 6.0.
        if (x < this.sliderBounds.left) {
            currentVolume = 0.0;
        } else if (x >= this.sliderBounds.left + this.sliderBounds.width) {
            currentVolume = maxVolume;
        } else {
            currentVolume = maxVolume * (x - this.sliderBounds.left) / (double) this.sliderBounds.width;
        }

        // Values below 1 snap to 0.
        if (currentVolume < 1) {
            currentVolume = 0;
        } else if (currentVolume > maxVolume) {
            currentVolume = maxVolume;
        }


        // If the whole-step value did not change, the system volume is left alone and a tip says
        // the change is under one step.
        if (oldVolume != (int) currentVolume) {
            if (this.enabled) {

						/*重绘音量条*/
                try {
                    // Uses the same gating as SettingsPanel.drawToSurface: it paints only once
                    // frameCounter has reached maxFrames or minFrames, and defers to isReady2
                    // before stage 3.
                    if (TT365.surfaceView != null && this.enabled
                            && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {

                        if (TT365.surfaceView.stage < 3) {
                            TT365.surfaceView.isReady2();
                        } else {
                            Canvas canvas = null;
                            boolean ok2 = false;
                            try {
                                // Only this row's rectangle is locked, and the canvas is posted
                                // only when the lock succeeded.
                                canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                                if (canvas != null) {
                                    ok2 = true;
                                    this.draw(canvas);
                                }
                            } catch (Throwable e) {
                            }
                            if (ok2) {
                                try {
                                    TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                }

            }
            try {
                AudioManager audio = (AudioManager) TT365.instance.getSystemService(Context.AUDIO_SERVICE);
                // The truncated step is written to the music stream, and FLAG_PLAY_SOUND asks the
                // system to play its feedback sound.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, AudioManager.FLAG_PLAY_SOUND);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {

            // Also reached when a drag lands on the same step, for example when the finger is held
            // still.
            TT365.mainView.showTip("增减量太小，不足1格！");
        }

    }


    public void setBounds(int x, int y, int w, int h) {
        // Nothing is written when the rectangle is unchanged.
        if (this.bounds.left != x || this.bounds.top != y || this.bounds.width != w || this.bounds.height != h) {
            this.bounds.left = x;
            this.bounds.top = y;
            this.bounds.width = w;
            this.bounds.height = h;
        }
    }


    public void draw(Canvas canvas) {


        // REPLACE drops any clip set by the caller; SettingsPanel paints its header afterwards,
        // covering any overlap.
        canvas.clipRect(0, 0, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
        Paint sizePaint = BaseView.getSizePaint();
        sizePaint.setColor(this.bgColor.getArgb());
        canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, sizePaint);

        sizePaint.setColor(this.textColor.getArgb());
        canvas.drawText("音量：", this.bounds.left, this.bounds.top + (this.bounds.height - BaseView.lineHeight) / 2 + BaseView.ascent, sizePaint);

        int textW = (int) sizePaint.measureText("音量：");
        // Slider layout example: bounds.left 0, width 320, a label 60 px wide and lineHeight 20
        // give a slider starting at 60 that is 320 - 60 - 60 = 200 px wide and 12 px tall, centred
        // in the row; the 3 * lineHeight left over on the right holds the readout.
        this.sliderBounds.left = textW + this.bounds.left;
        this.sliderBounds.width = this.bounds.left + this.bounds.width - this.sliderBounds.left - BaseView.lineHeight * 3;
        this.sliderBounds.height = BaseView.lineHeight * 3 / 5;
        this.sliderBounds.top = this.bounds.top + (this.bounds.height - this.sliderBounds.height) / 2;

        // Fill width example: 200 * 6 / 15 = 80 px, clamped to the range 0 to the slider width.
        int volumeWidth = (int) (this.sliderBounds.width * currentVolume / maxVolume);
        if (volumeWidth < 0) {
            volumeWidth = 0;
        } else if (volumeWidth > this.sliderBounds.width) {
            volumeWidth = this.sliderBounds.width;
        }

        sizePaint.setARGB(255, 255, 0, 0);
        canvas.drawRect(this.sliderBounds.left, this.sliderBounds.top, this.sliderBounds.left + volumeWidth, this.sliderBounds.top + this.sliderBounds.height, sizePaint);

        sizePaint.setColor(this.textColor.getArgb());
        // px, one less than TT365.getColumnCount(), moves the outline corners outward by px on
        // each side.
        int px = TT365.getColumnCount() - 1;
        sizePaint.setStyle(Paint.Style.STROKE);
        TT365.drawFrame(canvas, sizePaint, this.sliderBounds.left + 1 - px, this.sliderBounds.top + 1 - px, this.sliderBounds.left + this.sliderBounds.width + px, this.sliderBounds.top + this.sliderBounds.height + px, px);
        sizePaint.setStyle(Paint.Style.FILL);

        //绘制当前音量信息
        Paint sizePaint2 = BaseView.getPaintBelow2();

        sizePaint2.setColor(this.accentColor.getArgb());
        // The readout uses the smaller font, sits px * 5 to the right of the slider and shows both
        // values truncated to whole steps.
        canvas.drawText((int) currentVolume + "/" + (int) maxVolume, this.sliderBounds.left + this.sliderBounds.width + px * 5, this.sliderBounds.top + (this.sliderBounds.height - BaseView.lineHeightBelow2) / 2 + BaseView.ascentBelow2, sizePaint2);

    }

}
