/*
 * Draws a voice-message bubble, plays its audio and runs a popup menu for playing, choosing the
 * speaker or earpiece, and saving a copy. A single static MediaPlayer serves every bubble, so
 * starting playback in one bubble releases whatever any bubble was playing. drawBubble computes
 * iconBounds and durationBounds on each paint; onTouchDown and onTouchUp hit-test against them,
 * and startPlayback reuses iconBounds and the lazily loaded static animation cursors, so a bubble
 * must have been drawn before it can play. During playback a background thread polls the player
 * every 500 ms to step the speaker animation and clear the playing state when the audio ends.
 */
package com.tt365.chat.msg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.MediaPlayer;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.anim.Piece;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.message.element.Tokens;
import com.tt365.message.element.Widget;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.ItemListener;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;

/**
 * Voice message bubble: plays the attached audio and offers a popup menu.
 */
public final class VoicePlayerView extends Widget implements ItemClickListener, ItemListener, Runnable
{

    /**
     * Static, so all bubbles share them; drawBubble loads the pair for a side the first time that
     * side is drawn, and startPlayback reads the animation cursor for its side.
     */
    public static FrameCursor rightSpeakerIcon = null;
    public static FrameCursor rightAnimation   = null;
    public static FrameCursor leftSpeakerIcon  = null;
    public static FrameCursor leftAnimation    = null;

    /**
     * Stops and releases the shared player and clears the field. Each step has its own empty
     * catch, so a player that throws from isPlaying is still released and the field is still set
     * to null. Once player is null, the polling loop in run stops on its next pass.
     */
    public static final void stopPlayer()
    {
        if (player != null)
        {
            try
            {
                if (player.isPlaying())
                    player.stop();
            }
            catch (final Throwable tre)
            {
            }
            try
            {
                player.release();
            }
            catch (final Throwable tre)
            {
            }
            player = null;
        }
    }

    /**
     * Shared by every bubble; startPlayback releases any existing instance before creating a new
     * one, so only the latest playback runs.
     */
    public static MediaPlayer player = null;

    /**
     * The default bubble is six lines wide and two lines tall; with lineHeight 20 that gives 120
     * by 40.
     */
    public static final Frame createDefaultBounds()
    {
        final Frame r = new Frame();
        r.height = ChatLayout.lineHeight * 2;
        r.width = ChatLayout.lineHeight * 6;
        return r;
    }

    /**
     * Passed on to the menu list, the save panel and the playback animator.
     */
    public int             index     = 0;
    public ChatInputEditor message   = null;
    public byte mode = 0; // display mode the editor measured the bubble for
    public FileAttachment  file      = null;
    public Frame           bounds    = new Frame();

    public byte            flag      = 0;

    // speaker at left or right?
    public boolean         isRightSide = true;
    /**
     * Set true when playback starts; isAudioPlaying and run set it back to false once the player
     * is found stopped.
     */
    public boolean         playing   = false;
    /**
     * Reset when playback is started from the menu; for 2000 ms after this time isAudioPlaying
     * reports playing without asking the player.
     */
    public long            startTime = System.currentTimeMillis();

    /**
     * Created on the first tap inside the bubble; menu.dragging is used throughout as the flag
     * that the menu is open.
     */
    public ScrollableList  menu             = null;
    public boolean         skipNextTouch    = false;

    public VoicePlayerView(final FileAttachment file, final ChatInputEditor message, final int index)
    {
        super();

        this.file = file;
        this.message = message;
        this.index = index;
        kind = Tokens.CODE_9;

    }

    /**
     * All three are rewritten on every drawBubble call. iconBounds becomes the animator's clip and
     * bounds, and durationBounds is the hit area that starts playback.
     */
    public Frame   iconBounds     = new Frame();
    public Frame   speakerBounds  = new Frame();
    public Frame   durationBounds = new Frame();
    /**
     * Set on a press inside durationBounds, drawn as a sunken border, used by onTouchUp to start
     * playback and cleared by onTouchCancel.
     */
    public boolean durationPressed       = false;

    /**
     * When an open menu is touched outside its bounds, it closes and skipNextTouch makes the
     * following release (onTouchUp) do nothing.
     */
    @Override
    public final void onTouchDown(final int x, final int y)
    {
        try
        {
            // Each press starts with the pressed and skip flags cleared, so a state left over from
            // an earlier gesture cannot carry into this one.
            visible = focused = false;
            active = true;
            skipNextTouch = false;
            pressed = false;

            // touched menu (for selecting)
            if ((menu != null) && menu.dragging)
            {
                // A press inside the open menu goes to the list for item selection and is marked
                // as pressed.
                if (menu.bounds.containsPoint(x, y))
                {
                    menu.onTouchDown(x, y);
                    pressed = true;
                }
                else
                {
                    // A press outside the open menu only closes it, and skipNextTouch makes the
                    // matching release do nothing.
                    menu.dragging = false;
                    skipNextTouch = true;
                    message.invalidateView();
                }
            }

            // clicked speaker area
            if (!skipNextTouch && durationBounds.containsPoint(x, y))
            {
                // Repaints at once so the sunken border shows while the finger is still down.
                durationPressed = true;
                redrawBubble();
                pressed = true;
            }
        }
        catch (final Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When true, the run loop ends and startPlayback starts no new polling thread.
     */
    public boolean stopped = false;

    /**
     * Decides in order. It returns false if playing is unset. It returns true inside the 2000 ms
     * window after startTime. It returns false and clears playing if there is no player. Otherwise
     * it follows player.isPlaying(). Example: 1500 ms after startTime it returns true without
     * asking the player, and 2500 ms after with a stopped player it returns false and clears
     * playing.
     */
    private boolean isAudioPlaying()
    {
        boolean yes = false;
        System.out.println("AudioPanle, isPlaying, isplaying=" + playing);
        if (!playing)
        {
            System.out.println("1, return false");
        }
        else if (System.currentTimeMillis() - startTime < 2000)
        {
            // playing
            System.out.println("2, return true");
            yes = true;
        }
        else if (player == null)
        {
            System.out.println("3, return false");
            // Clearing the flag makes later calls return at the first check.
            playing = false;
        }
        else
        {
            try
            {
                if (player.isPlaying())
                {
                    System.out.println("5, return true");
                    yes = true;
                }
                else
                {
                    System.out.println("4, return false");
                    // The player has finished, so the flag is cleared the same way and the bubble
                    // falls back to the still icon.
                    playing = false;
                }
            }
            catch (final Throwable tr)
            {
                // An exception leaves playing set, so the next call asks the player again.
                System.out.println("6, return false");
            }
        }
        return yes;
    }

    /**
     * Item numbers follow the label order set in onTouchUp: 0 play, 1 speaker, 2 earpiece, 3
     * save, anything else closes the menu. Items 1 and 2 act only when the mode actually changes,
     * and they keep checked[1] and checked[2] opposite.
     */
    @Override
    public final void onItemClick(final int item, final String option, final Object source)
    {
        try
        {
            // from the popup menu
            if ((source == menu))
            {
                // Play closes the menu, then restarts the 2000 ms window in isAudioPlaying before
                // starting playback.
                if (item == 0)
                {
                    // play
                    menu.dragging = false;
                    startTime = System.currentTimeMillis();
                    message.invalidateView();

                    startPlayback();
                }
                else if (item == 1)
                {
                    // speaker mode
                    if (!TT365.speakerMode)
                    {
                        // The flag and the platform setting change together. The menu stays open,
                        // so the user can switch back at once.
                        TT365.speakerMode = true;

                        TT365.setSpeakerphone(true);

                        // Only one of the two mode items is checked at a time.
                        menu.checked[1] = true;
                        menu.checked[2] = false;

                        menu.redraw();
                    }
                }
                else if (item == 2)
                {
                    // earpiece mode
                    if (TT365.speakerMode)
                    {
                        // Mirrors the speaker branch: the mode is turned off and checked[2] takes
                        // the mark.
                        TT365.speakerMode = false;
                        TT365.setSpeakerphone(false);

                        menu.checked[1] = false;
                        menu.checked[2] = true;

                        menu.redraw();
                    }
                }
                else if (item == 3)
                {
                    // save
                    menu.dragging = false;

                    // This view is passed as the first argument; it implements ItemListener, and
                    // its onItem and onDone below copy the file and close the panel.
                    final FileSavePanel fp2 = new FileSavePanel(this, FileSavePanel.MODE_SAVE, index);

                    message.host.setSettings(fp2);
                    if (file != null && file.file != null)
                    {
                        message.host.getSettings();
                        // Fills the panel's static name field with the audio file's own name when
                        // a file is present.
                        FileSavePanel.inputName = file.file.getName();
                    }
                    // The panel height is the distance from the host top to the bottom of the
                    // message area, but no less than 5/6 of the host height. Example: host top 100
                    // and height 600, message top 100 and height 400 gives 400, which is raised to
                    // 500.
                    int top = message.bounds.top + message.bounds.height - message.host.getBounds().top;
                    if (top < message.host.getBounds().height * 5 / 6)
                        top = message.host.getBounds().height * 5 / 6;

                    final FileSavePanel fp = message.host.getSettings();
                    final Frame rect = message.host.getBounds();
                    // The panel takes the host's left, top and width, with the height computed
                    // above.
                    fp.setBounds4(rect.left, rect.top, rect.width, top);

                    TT365.mainView.isReady2();
                }
                else
                {
                    // Any other item, including cancel at 4, just closes the menu.
                    menu.dragging = false;
                    message.invalidateView();
                }
            }
        }
        catch (final Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the panel before the host slot is set to null, so it can still be reset after it is
     * detached.
     */
    @Override
    public final void onDone()
    {
        final FileSavePanel panel = message.host.getSettings();
        message.host.setSettings(null);
        TT365.mainView.isReady2();

        // reset input
        if (panel != null)
            panel.reset2();
    }

    /**
     * Repaints only this bubble on the surface. While the surface has not reached its frame or
     * stage thresholds, it hands off to surfaceView.isReady2 instead. Otherwise it locks just the
     * part of the surface the bubble occupies, draws into it and posts it. Errors are swallowed,
     * since this runs from touch handling.
     */
    private void redrawBubble()
    {
        try
        {
            if ((TT365.surfaceView != null) && message.host.isReady())
            {
                // Both limits must still be unreached, which is the same as counter below the
                // smaller limit. Example: max 10, min 5 and counter 3 defers, while counter 7 goes
                // on to the stage check.
                if ((TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames)
                        && (TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames))
                {
                    TT365.surfaceView.isReady2();
                }
                else if (TT365.surfaceView.stage < 3)
                {
                    TT365.surfaceView.isReady2();
                }
                else
                {
                    Canvas canvas = null;
                    boolean ork = false;
                    try
                    {
                        // Nothing is drawn when the intersection is missing or empty. The Frame's
                        // width and height become a Rect's right and bottom: (10,50,120,20) locks
                        // Rect(10,50,130,70).
                        Frame redrawRegion = Frame.intersect(bounds, message.bounds);
                        if ((redrawRegion != null) && (redrawRegion.width > 0) && (redrawRegion.height > 0))
                        {
                            canvas = TT365.surfaceView.holder.lockCanvas(new Rect(redrawRegion.left, redrawRegion.top,
                                    redrawRegion.left + redrawRegion.width, redrawRegion.top + redrawRegion.height));
                            if (canvas != null)
                            {
                                ork = true;
                                drawBubble(canvas);
                            }
                        }
                    }
                    catch (final Throwable tr)
                    {
                    }
                    // ork is set only after lockCanvas returned a canvas, so unlockCanvasAndPost
                    // is called only for a canvas that was actually locked. drawBubble catches its
                    // own errors, so ork stays true even if drawing fails.
                    if (ork)
                    {
                        try
                        {
                            TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                            message.host.refresh();
                        }
                        catch (final Throwable tr)
                        {
                        }
                    }
                }
            }
        }
        catch (final Throwable e)
        {
        }
    }

    /**
     * Paints the bubble and recomputes the hit areas. It fills the bounds in green, then draws the
     * animation frame and the speaker icon scaled to 2/3 of the bubble height and inset by 1/6 of
     * it. It then draws the duration label in the remaining space, and finally the open menu after
     * the clip has been reset.
     */
    public final void drawBubble(final Canvas canvas)
    {
        try
        {
            Frame region = bounds;
            // clip to the message area
            if (kind == 0)
                region = Frame.intersect(bounds, message.host.getController());
            // The clip limits all bubble drawing to this region; nothing is drawn when the region
            // is null or empty.
            if ((region != null) && (region.width > 0) && (region.height > 0))
            {
                canvas.clipRect(region.left, region.top, region.left + region.width, region.top + region.height,
                        Region.Op.INTERSECT);
                final Paint p = ChatLayout.getSizePaint();

                p.setARGB(255, 64, 192, 64);
                canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, p);

                // duration label
                String duration = (file.duration / 2) + "\"";
                // The label is file.duration halved, with integer division: 9 shows 4". A value of 0
                // or below shows x".
                if (file.duration <= 0)
                    duration = "x\"";
                // On the right side, icons run leftward from the right edge and the label sits
                // between the bubble's left edge and the speaker icon.
                if (isRightSide)
                {
                    // load image
                    if (rightSpeakerIcon == null)
                    {
                        final AnimatedImage ai = AnimatedImage.loadFromAssets(TT365.mainView.getResources().getAssets(),
                                "tt/iimages/laba2r.png");
                        rightSpeakerIcon = new FrameCursor(ai);
                        final AnimatedImage ai2 = AnimatedImage.loadFromAssets(TT365.mainView.getResources().getAssets(),
                                "tt/iimages/ssr.gif");
                        rightAnimation = new FrameCursor(ai2);
                    }

                    // speaker at right hand
                    final int frameHeight = bounds.height * 2 / 3;

                    // Widths keep the source aspect ratio. Example: bubble height 60 gives
                    // frameHeight 40 and top inset 10; a 30x40 animation then gets firstWidth 30,
                    // placed so it ends 10 pixels from the right edge.
                    final int firstWidth = rightAnimation.frames.width * frameHeight / rightAnimation.frames.height;
                    final int left1 = bounds.left + bounds.width - bounds.height / 6;
                    final int top = bounds.top + bounds.height / 6;

                    BitmapHolder icon;
                    if (isAudioPlaying())
                    {
                        // While playing, the cursor frame advanced by run is shown; otherwise
                        // frame 0 serves as the still image, and run never lands on index 0 during
                        // playback.
                        icon = rightAnimation.currentFrame();
                    }
                    else
                    {
                        icon = rightAnimation.frames.frames[0];
                    }
                    icon.drawable.setBounds(left1 - firstWidth, top, left1, top + frameHeight);
                    icon.drawable.draw(canvas);
                    iconBounds.setBounds(left1 - firstWidth, top, firstWidth, frameHeight);

                    System.out.println("icn=" + icon);

                    final int secondWidth = rightSpeakerIcon.frames.width * frameHeight
                            / rightSpeakerIcon.frames.height;
                    final int left2 = left1 - firstWidth - secondWidth;
                    icon = rightSpeakerIcon.currentFrame();
                    icon.drawable.setBounds(left2, top, left1 - firstWidth, top + frameHeight);
                    icon.drawable.draw(canvas);
                    speakerBounds.setBounds(left2, top, secondWidth, frameHeight);

                    // The hit area encloses both icons with height/9 of horizontal padding on each
                    // side and height/18 of vertical inset. Example: height 60 gives 6 pixels of
                    // horizontal padding, a top inset of 3 and a height of 54.
                    durationBounds.left = left2 - bounds.height / 9;
                    durationBounds.width = firstWidth + secondWidth + bounds.height * 2 / 9;
                    durationBounds.top = bounds.top + bounds.height / 18;
                    durationBounds.height = bounds.height - bounds.height / 9;

                    // Dark top and left edges with light right and bottom edges give the pressed
                    // area a sunken look. The -1 keeps the lines inside the box.
                    if (durationPressed)
                    {
                        p.setARGB(255, 164, 164, 164);
                        canvas.drawLine(durationBounds.left, durationBounds.top,
                                durationBounds.left + durationBounds.width - 1, durationBounds.top, p);
                        canvas.drawLine(durationBounds.left, durationBounds.top, durationBounds.left,
                                durationBounds.top + durationBounds.height - 1, p);

                        p.setARGB(255, 240, 240, 240);
                        canvas.drawLine(durationBounds.left + durationBounds.width - 1, durationBounds.top
                                + durationBounds.height - 1, durationBounds.left + durationBounds.width - 1,
                                durationBounds.top, p);
                        canvas.drawLine(durationBounds.left + durationBounds.width - 1, durationBounds.top
                                + durationBounds.height - 1, durationBounds.left, durationBounds.top
                                + durationBounds.height - 1, p);
                    }

                    // Centers the label between the bubble's left edge and left2. Example: left
                    // 10, left2 80 and text width 30 give x2 = 10 + (70 - 30) / 2 = 30. The y2
                    // baseline centers one line of lineHeight and then adds the ascent.
                    final int x2 = bounds.left + (left2 - bounds.left - (int) p.measureText(duration)) / 2;
                    final int y2 = bounds.top + (bounds.height - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
                    p.setARGB(255, 0, 0, 0);
                    canvas.drawText(duration, x2, y2, p);
                }
                else
                {
                    // load image
                    if (leftSpeakerIcon == null)
                    {
                        final AnimatedImage ai = AnimatedImage.loadFromAssets(TT365.mainView.getResources().getAssets(),
                                "tt/iimages/laba2l.png");
                        leftSpeakerIcon = new FrameCursor(ai);
                        final AnimatedImage ai2 = AnimatedImage.loadFromAssets(TT365.mainView.getResources().getAssets(),
                                "tt/iimages/ssl.gif");
                        leftAnimation = new FrameCursor(ai2);
                    }

                    // speaker at left side
                    final int frameHeight = bounds.height * 2 / 3;

                    final int firstWidth = leftAnimation.frames.width * frameHeight / leftAnimation.frames.height;
                    // On the left side, the animation starts height/6 from the left edge and the
                    // speaker icon follows to its right. Here the hit area starts height/18 from
                    // the left edge instead of being padded around left2.
                    final int left1 = bounds.left + bounds.height / 6;
                    final int top = bounds.top + bounds.height / 6;

                    BitmapHolder icon;
                    if (isAudioPlaying())
                    {
                        icon = leftAnimation.currentFrame();
                    }
                    else
                    {
                        icon = leftAnimation.frames.frames[0];
                    }
                    icon.drawable.setBounds(left1, top, left1 + firstWidth, top + frameHeight);
                    icon.drawable.draw(canvas);
                    iconBounds.setBounds(left1, top, firstWidth, frameHeight);

                    final int left2 = left1 + firstWidth;
                    final int secondWidth = leftSpeakerIcon.frames.width * frameHeight
                            / leftSpeakerIcon.frames.height;
                    icon = leftSpeakerIcon.currentFrame();
                    icon.drawable.setBounds(left2, top, left2 + secondWidth, top + frameHeight);
                    icon.drawable.draw(canvas);
                    speakerBounds.setBounds(left2, top, secondWidth, frameHeight);
                    final int left3 = left2 + secondWidth;

                    durationBounds.left = bounds.left + bounds.height / 18;
                    durationBounds.width = firstWidth + secondWidth + bounds.height * 2 / 9;
                    durationBounds.top = bounds.top + bounds.height / 18;
                    durationBounds.height = bounds.height - bounds.height / 9;

                    if (durationPressed)
                    {
                        p.setARGB(255, 164, 164, 164);
                        canvas.drawLine(durationBounds.left, durationBounds.top,
                                durationBounds.left + durationBounds.width - 1, durationBounds.top, p);
                        canvas.drawLine(durationBounds.left, durationBounds.top, durationBounds.left,
                                durationBounds.top + durationBounds.height - 1, p);

                        p.setARGB(255, 240, 240, 240);
                        canvas.drawLine(durationBounds.left + durationBounds.width - 1, durationBounds.top
                                + durationBounds.height - 1, durationBounds.left + durationBounds.width - 1,
                                durationBounds.top, p);
                        canvas.drawLine(durationBounds.left + durationBounds.width - 1, durationBounds.top
                                + durationBounds.height - 1, durationBounds.left, durationBounds.top
                                + durationBounds.height - 1, p);
                    }

                    // Centers the label between the end of the speaker icon and the bubble's right
                    // edge.
                    final int x2 = left3 + (bounds.left + bounds.width - left3 - (int) p.measureText(duration)) / 2;
                    final int y2 = bounds.top + (bounds.height - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
                    p.setARGB(255, 0, 0, 0);
                    canvas.drawText(duration, x2, y2, p);
                }

                // restore
                canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

                // draw menu
                if ((menu != null) && menu.dragging)
                {
                    // Drawn after the clip is reset to the whole screen, so the menu can extend
                    // past the bubble.
                    menu.draw(canvas);
                }
            }
        }
        catch (final Throwable tr)
        {
            tr.printStackTrace();
        }
    }

    /**
     * run compares thread with the current thread, so an older polling thread stops once
     * startPlayback stores a newer one.
     */
    public boolean interrupted = false;
    public Thread  thread      = null;

    /**
     * Copies the audio file to the chosen path. Any existing file at that path is deleted and a
     * new one is created and registered through insertRecord before the copy. If the source is
     * missing, nothing happens. Any failure shows a dialog with the exception text.
     */
    @Override
    public final void onItem(final String path, final int item, final boolean checked)
    {
        // save the data to file
        try
        {
            if (file.file != null && file.file.exists())
            {
                final File f = new File(path);
                if (f.exists())
                    f.delete();
                f.createNewFile();
                TT365.instance.insertRecord(f.getAbsolutePath());

                FileUtil.copyFile(file.file, f);
            }
        }
        catch (final Throwable tre)
        {
            TT365.mainView.showDialog("保存失败！原因：" + tre.toString(), 0, null);
        }
    }

    /**
     * Drag motion matters only while the menu is open.
     */
    @Override
    public final void onTouchMove(final int x, final int y)
    {
        try
        {
            if ((menu != null) && menu.dragging)
            {
                menu.onDrag(x, y);
            }
        }
        catch (final Throwable tre)
        {
        }
    }

    /**
     * A release is handled in priority order. A skip left by onTouchDown is consumed first, then
     * an open menu gets the release. A pressed duration area starts playback. Any other release
     * inside the bubble opens the menu.
     */
    @Override
    public final void onTouchUp(final int x, final int y)
    {
        try
        {
            active = false;
            if (skipNextTouch)
            {
                skipNextTouch = false;
            }
            else if ((menu != null) && menu.dragging)
            {
                menu.onRelease(x, y);
            }
            else if (durationPressed)
            {
                durationPressed = false;
                // start to play
                playing = true;
                redrawBubble();

                startPlayback();
            }
            else if (bounds.containsPoint(x, y))
            {
                message.animating = true;
                if (menu == null)
                {
                    menu = new ScrollableList(0, ChatLayout.lineHeight, index);
                    menu.listener = this;
                    menu.dragging = false;
                }

                // The labels are built once; their order sets the item numbers handled in
                // onItemClick.
                if ((menu.labels == null) || (menu.labels.length <= 0))
                {
                    menu.labels = new String[5];
                    menu.labels[0] = "播放";
                    menu.labels[1] = "扬声器模式";
                    menu.labels[2] = "听筒模式";
                    menu.labels[3] = "另存为";
                    menu.labels[4] = "取消";

                    menu.checked = new boolean[menu.labels.length];
                    for (int i = 0; i < menu.checked.length; i += 1)
                    {
                        menu.checked[i] = false;
                    }
                }

                // The device's speakerphone state is read each time the menu opens, so the check
                // marks match it even if the setting changed elsewhere.
                TT365.speakerMode = TT365.initialSpeakerMode = TT365.isSpeakerOn();
                if (TT365.speakerMode)
                {
                    menu.checked[1] = true;
                    menu.checked[2] = false;
                }
                else
                {
                    menu.checked[1] = false;
                    menu.checked[2] = true;
                }

                // Rows are two lines tall. The height covers all rows plus 5, and the width is at
                // least 90 or the widest label plus two line heights. Example: lineHeight 20 gives
                // rows of 40 and a height of 205, and an 80-pixel label needs a width of 120.
                final int height = ChatLayout.lineHeight + ChatLayout.lineHeight;
                menu.setRowHeight(height);
                int w = 90;
                int h = height * menu.labels.length + 5;
                final Paint p = ChatLayout.getPaintBelow1();
                for (int i = 0; i < menu.labels.length; i += 1)
                {
                    final int w2 = ChatLayout.lineHeight * 2 + (int) p.measureText(menu.labels[i]);
                    if (w < w2)
                        w = w2;
                }

                // limit
                if (h > message.bounds.height)
                    h = message.bounds.height;
                // The menu opens above the touch point and is then clamped into the message area.
                // Example: message (0,0,300,500), touch (250,100), w 120 and h 205 give y2 -105
                // raised to 0, and x2 250 pulled back to 180.
                int y2 = y - h;
                int x2 = x;
                if (x2 + w > message.bounds.left + message.bounds.width)
                    x2 = message.bounds.left + message.bounds.width - w;
                if (x2 < message.bounds.left)
                    x2 = message.bounds.left;
                if (y2 + h > message.bounds.top + message.bounds.height)
                    y2 = message.bounds.top + message.bounds.height - h;
                if (y2 < message.bounds.top)
                    y2 = message.bounds.top;

                // reset bounds
                menu.setBounds(x2, y2, w, h);

                // Marks the menu as open, which routes later touches and drawing to it.
                menu.dragging = true;
                menu.redraw();
            }
        }
        catch (final Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes the menu without redrawing and reports whether one was open.
     */
    public final boolean dismissMenu()
    {
        boolean dismissed = false;
        if ((menu != null) && menu.dragging)
        {
            menu.dragging = false;
            dismissed = true;
        }
        return dismissed;
    }

    /**
     * Clears only the press state; an open menu and a pending skipNextTouch are left as they are.
     */
    @Override
    public final void onTouchCancel()
    {
        active = false;
        durationPressed = false;
        pressed = false;
    }

    /**
     * Polls every 500 ms while the shared player exists and this thread is still the current one.
     * It steps the animation while the player plays, and it resets to the still frame once
     * playback ends.
     */
    @Override
    public void run()
    {
        while (!interrupted && !stopped && (player != null))
        {
            try
            {
                Thread.sleep(500);
            }
            catch (final Throwable tre)
            {
            }
            // startPlayback clears interrupted again as soon as it starts a replacement thread, so
            // this identity check is what stops the older thread.
            if (thread != Thread.currentThread())
                break;
            try
            {
                if (player.isPlaying())
                {
                    // animation
                    if (message.host.isReady())
                    {
                        // Frame 0 is skipped while playing. Example: with 4 frames, index 3 wraps
                        // to 0 and is bumped to 1.
                        animator.cursor.index = (animator.cursor.index + 1) % animator.cursor.frames.frames.length;
                        if (animator.cursor.index == 0)
                            animator.cursor.index = 1;
                        animator.redraw();
                    }
                }
                else
                {
                    // quit
                    interrupted = true;
                    // Playback has ended: the state is cleared and the cursor goes back to the
                    // still frame 0.
                    playing = false;
                    if (message.host.isReady())
                    {
                        animator.cursor.index = 0;
                        animator.redraw();
                    }
                    break;
                }
            }
            catch (final Throwable tr)
            {
                // Any error, such as the player being released by another bubble, ends this
                // thread.
                interrupted = true;
                break;
            }
        }
    }

    /**
     * Created anew for each playback, clipped to iconBounds and driven by the cursor for this
     * bubble's side.
     */
    public Piece animator = null;

    /**
     * Releases any current player, then creates one for this file, prepares it on the calling
     * thread and starts it. It then sets up the animator, shows the first animated frame at once
     * and replaces the polling thread. Any failure clears playing.
     */
    private void startPlayback()
    {
        try
        {
            if ((file != null) && (file.file != null))
            {
                file.file.getName();
                if (player != null)
                {
                    try
                    {
                        if (player.isPlaying())
                            player.stop();
                    }
                    catch (final Throwable tr2)
                    {
                    }
                    try
                    {
                        player.release();
                    }
                    catch (final Throwable tr2)
                    {
                    }
                    player = null;
                }
                if (player == null)
                {
                    player = new MediaPlayer();
                    player.setLooping(false);
                }
                System.out.println("ele.file=" + file.file.getAbsolutePath());
                // The file is passed by absolute path; setDataSource and prepare throw on an
                // unreadable file, and that is handled by the outer catch.
                player.setDataSource(file.file.getAbsolutePath());

                // play
                player.prepare();
                player.start();
                System.out.println("after mediaPlayer.start!");

                animator = new Piece(index);
                animator.clip = iconBounds;
                if (isRightSide)
                    animator.cursor = rightAnimation;
                else
                    animator.cursor = leftAnimation;
                animator.setBounds(iconBounds.left, iconBounds.top, iconBounds.width, iconBounds.height);

                playing = true;
                // The frame is advanced once here so the animation shows without waiting for the
                // first 500 ms poll.
                if (message.host.isReady())
                {
                    animator.cursor.index = (animator.cursor.index + 1) % animator.cursor.frames.frames.length;
                    if (animator.cursor.index == 0)
                        animator.cursor.index = 1;
                    animator.redraw();
                }

                // 加动画调度
                if (thread != null)
                {
                    try
                    {
                        // The old thread is interrupted out of its sleep; it then exits on the
                        // thread identity check, because interrupted is cleared again for the new
                        // thread.
                        interrupted = true;
                        thread.interrupt();
                    }
                    catch (final Throwable tr2)
                    {
                    }
                }
                // No polling thread is started once stopped is set, so the animation stays on its
                // current frame.
                if (!stopped)
                {
                    thread = new Thread(this);
                    interrupted = false;
                    thread.start();
                }
            }
        }
        catch (final Throwable tr)
        {
            playing = false;
            tr.printStackTrace();
        }
    }
}
