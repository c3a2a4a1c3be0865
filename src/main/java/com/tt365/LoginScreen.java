/*
 * Shows the login panel and runs it: layout sizes a centered box from the screen and font metrics,
 * draw paints it, and the three touch handlers route each press and release to the open popup, the
 * two buttons or one of the hit boxes. draw stores the geometry of each control in the static
 * Frame boxes, in buttonRects and in phoneIconRect, and onTouchDown and onTouchUp test touches
 * against those stored values, so a touch is always judged by the last drawn frame. The background
 * comes from a user image under TT365.imageDir, or from a bundled asset when there is none, and is
 * tinted by skinGrade. needLayout makes the first draw call layout, and layout drops bgImage so
 * that the same draw rebuilds it. pressedButton is set on touch down and read and cleared on touch
 * up, and login copies the entered credentials into TT365 and either connects or raises a dialog.
 */
package com.tt365;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.call.PhoneCallPanel;
import com.tt365.editor.FileCallback;
import com.tt365.net.ChatManager;
import com.tt365.storage.FidStore;
import com.tt365.storage.LoginBgGradeFile;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.view.ItemListView;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;

/**
 * FileCallback delivers the image file picked for a custom skin, Tickable lets the main loop poll
 * the edit fields through tick, and ItemClickListener receives row clicks from the settings,
 * language and skin popups, which onItemClick tells apart by comparing the sender.
 */
public final class LoginScreen implements FileCallback, Tickable, ItemClickListener {

    /**
     * The background tint level, read from a file in the constructor and written back by
     * onItemClick. Code that indexes skinMenu.checked resets any value outside 0 to 2 to 2 first.
     * Grade 0, 1 and 2 give button lightening of 5, 25 and 45 percent in loadBackground.
     */
    public static byte skinGrade = 1;
    public static byte sessionFlag = 1;
    /**
     * The static boxes are overwritten on every draw pass and read by the touch handlers, so a hit
     * test is only correct after at least one draw with the current layout.
     */
    public static Frame userNameBox = new Frame();
    /**
     * Rectangle below the user name field, sized by draw; onTouchUp copies it into the account
     * list only when that list is first created.
     */
    public static Frame accountListBox = new Frame();
    public static Frame passwordBox = new Frame();
    public static Frame settingsBox = new Frame();
    public static Frame rememberBox = new Frame();
    public static Frame serverBox = new Frame();

    /**
     * Passed to every widget this screen creates. The constructor sets it to 0 whatever mode
     * argument it is given.
     */
    public int mode = 0;
    public MainMenuScreen host = null;
    public Frame bounds = new Frame();
    public String pendingText = "";
    public BitmapHolder bgImage = null;
    public String hint = "";
    /**
     * Drawn in red, centered in the input band under the title.
     */
    public String welcomeText = "TT\u6b22\u8fce\u60a8\uff01";
    /**
     * Loaded lazily by draw from the stored avatar of the current user name. releaseAvatar sets it
     * to null, so the next draw loads the avatar again.
     */
    public FrameCursor avatar = null;
    /**
     * Recomputed on every draw as bodyHeight minus avatarMargin, capped at 150 pixels.
     */
    public int avatarSize = 100;
    /**
     * Index 0 is the login button and index 1 the cancel button; loadBackground creates both the
     * first time it runs.
     */
    public TextLabel[] buttons = new TextLabel[2];
    /**
     * Entries 0 and 1 mirror the two buttons; entry 2 covers the logo and title text and opens the
     * skin menu. A hit on entry i is recorded in pressedButton as 10 + i.
     */
    public HitBox[] buttonRects = new HitBox[3];
    /**
     * -1 means nothing is pressed; 0 is the account arrow, 4 the status arrow, 5 the language
     * arrow, and 10 to 12 the buttonRects entries.
     */
    public int pressedButton = -1;
    /**
     * Set by draw around the phone icon; it stays empty until an icon has been drawn.
     */
    public HitBox phoneIconRect = new HitBox();
    public BitmapHolder phoneIcon = null;
    /**
     * Set when a press lands on the phone icon, which draw then shows with a bevel; onTouchUp
     * clears it and opens the call panel if the release is still inside the icon.
     */
    public boolean phoneMode = false;
    /**
     * Skin popup; its dragging flag is what this class uses to mean the popup is open.
     */
    public ScrollableList skinMenu = null;
    public ItemListView screen = null;
    /**
     * These defaults are replaced by layout before the first draw uses them.
     */
    public int titleHeight = 36;
    public int inputHeight = 45;
    public int bodyHeight = 190;
    public int footerHeight = 50;
    public int avatarMargin = 40;
    public BitmapHolder logoIcon = null;
    public BitmapHolder lineImage = null;
    public BitmapHolder checkIcon = null;
    public BitmapHolder deleteIcon = null;
    public BitmapHolder deleteIconPressed = null;
    public ArrowButton accountArrow = null;
    /**
     * Height of one account row, set by draw to the sum of two line heights and used as the
     * account list item height.
     */
    public int rowHeight = 20;
    public ArrowButton settingsButton = null;
    /**
     * Default-status popup; as with skinMenu, dragging true means it is open.
     */
    public ScrollableList settingsMenu = null;
    public ArrowButton serverArrow = null;
    /**
     * Language popup; pendingTap true means it is open.
     */
    public ScrollList serverMenu = null;
    public ListPanel accountList = null;
    /**
     * Cleared by the cancel button; isReady requires it to be true.
     */
    public boolean pendingLogin = false;
    public boolean touching = false;
    /**
     * Set only by release; once true, draw and scheduleRedraw return at once, so nothing touches
     * the bitmaps that release has recycled.
     */
    public boolean released = false;
    /**
     * Starts true so that the first draw runs layout before any size is read.
     */
    public boolean needLayout = true;
    /**
     * Pieces that animate the avatar, kept between draws. usedItems counts how many of them the
     * current draw pass has claimed.
     */
    public ViewPool itemPool = null;
    public int usedItems = 0;
    /**
     * At most one pending one-shot timer: draw cancels and clears it on entry, and scheduleRedraw
     * only creates one when the field is null.
     */
    public Timer refreshTimer = null;
    public RefreshTask refreshTask = null;

    /**
     * Also fills the static ChatManager.workers and TT365.lightIcons arrays, replacing what
     * they held. One try covers every load, so a failure skips the remaining loads and leaves
     * those holders without a bitmap.
     */
    public LoginScreen(MainMenuScreen host, int mode) {
        this.host = host;
        // The constructor argument is not stored, so every widget created later receives mode 0.
        this.mode = 0;
        for (int i = 0; i < buttonRects.length; i++) {
            buttonRects[i] = new HitBox();
        }
        // skinGrade is static, so loading it here also changes the value seen by every other
        // instance.
        skinGrade = LoginBgGradeFile.loadLoginBgGrade();
        // logoIcon is always null in a new instance, so every construction loads all the icons
        // again.
        if (logoIcon == null) {
            try {
                logoIcon = new BitmapHolder();
                lineImage = new BitmapHolder();
                checkIcon = new BitmapHolder();
                ChatManager.workers[0] = new BitmapHolder();
                ChatManager.workers[1] = new BitmapHolder();
                ChatManager.workers[2] = new BitmapHolder();
                ChatManager.workers[3] = new BitmapHolder();
                deleteIcon = new BitmapHolder();
                deleteIconPressed = new BitmapHolder();
                TT365.lightIcons[0] = new BitmapHolder();
                TT365.lightIcons[1] = new BitmapHolder();
                BitmapHolder.loadFromAssets(logoIcon, TT365.mainView.getResources().getAssets(), "images/ln_icon.png", 1);
                BitmapHolder.loadFromAssets(lineImage, TT365.mainView.getResources().getAssets(), "images/ln_line.png", 1);
                BitmapHolder.loadFromAssets(checkIcon, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
                BitmapHolder.loadFromAssets(ChatManager.workers[0], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_sicon0.png", 1);
                BitmapHolder.loadFromAssets(ChatManager.workers[1], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_sicon1.png", 1);
                BitmapHolder.loadFromAssets(ChatManager.workers[2], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_sicon2.png", 1);
                BitmapHolder.loadFromAssets(ChatManager.workers[3], TT365.mainView.getResources().getAssets(), "tt/iimages/tt_sicon3.png", 1);
                BitmapHolder.loadFromAssets(deleteIcon, TT365.mainView.getResources().getAssets(), "images/del0.png", 1);
                BitmapHolder.loadFromAssets(deleteIconPressed, TT365.mainView.getResources().getAssets(), "images/del1.png", 1);
                BitmapHolder.loadFromAssets(TT365.lightIcons[0], TT365.mainView.getResources().getAssets(), "tt/iimages/light0.png", 1);
                BitmapHolder.loadFromAssets(TT365.lightIcons[1], TT365.mainView.getResources().getAssets(), "tt/iimages/light1.png", 1);
                // The second light icon becomes the current one.
                TT365.currentLightIcon = TT365.lightIcons[1];
                phoneIcon = new BitmapHolder();
                BitmapHolder.loadFromAssets(phoneIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/phone01.png", 1);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the credentials the user entered from the static fields of MainMenuScreen; onTouchUp
     * only calls this after checking that both are non-empty.
     */
    public static void login() {
        TT365.currentName = MainMenuScreen.userName;
        TT365.currentDescription = MainMenuScreen.password;
        // The single network check is stored as both the current and the last known state.
        TT365.lastNetworkAvailable = TT365.networkAvailable = TT365.checkNetwork();
        if (TT365.networkAvailable) {
            // When online, the saved server pair becomes active before MainMenuScreen.connect
            // runs.
            TT365.activeServer = TT365.savedServer;
            TT365.activeServerAlt = TT365.savedServerAlt;
            MainMenuScreen.connect();
        } else {
            // When offline, the active servers are cleared; a network settings event is posted if
            // that setup has not been done, otherwise the no-network question dialog is raised
            // with askMode 1.
            TT365.activeServer = null;
            TT365.activeServerAlt = null;
            if (!TT365.netSetDone) {
                TT365.mainView.log("TT_LoginNetSet");
            } else {
                TT365.instance.askMode = 1;
                TT365.askDialogId = DialogType.NO_NETWORK;
                TT365.mainView.log("TT_AskDia");
            }
        }
    }

    /**
     * Builds the tinted background from the user image or the bundled asset, and cuts a lightened
     * patch behind each button. It needs bounds to be set by layout, because bounds decide both
     * the scaling and the band positions.
     */
    private void loadBackground() {
        BitmapHolder img = new BitmapHolder();

        try {
            // The button labels are created only once; later calls reuse them and replace only
            // their backgrounds.
            if (buttons[0] == null) {
                final String[] labels = {TT365.strings.lookup("Login"), TT365.strings.lookup("Cancel")};
                for (int i = 0; i < buttons.length; i++) {
                    buttons[i] = new TextLabel(labels[i], this.mode);
                }
            }
            // load image
            File file = new File(TT365.imageDir, "login2.jpg");

            // A custom image saved by onFileReady takes precedence over the bundled asset.
            if (file.exists()) {
                BitmapHolder.loadFromFile(img, file, 1);
            } else {
                BitmapHolder.loadFromAssets(img, TT365.mainView.getResources().getAssets(), "images/BG3.jpg", 1);
            }
            int width = img.width;
            int height = img.height;
            if (width > 0 && height > 0) {
                // The image is only enlarged, never shrunk, and only when it is smaller than the
                // panel in either direction, keeping its aspect ratio. With a 400x300 panel and a
                // 320x480 image the width is short and the height fits, so w = 400 and h =
                // 400*480/320 = 600.
                if (width < bounds.width || height < bounds.height) {
                    int w, h;
                    if (width >= bounds.width) {
                        h = bounds.height;
                        w = bounds.height * width / height;
                    } else if (height >= bounds.height) {
                        w = bounds.width;
                        h = bounds.width * height / width;
                    } else {
                        h = bounds.height;
                        w = h * width / height;
                        if (w < bounds.width) {
                            w = bounds.width;
                            h = w * height / width;
                        }
                    }
                    // These clamps absorb integer rounding, so the scaled image always covers the
                    // whole panel.
                    if (w < bounds.width) {
                        w = bounds.width;
                    }
                    if (h < bounds.height) {
                        h = bounds.height;
                    }
                    // If scaling throws, scaledImg stays null and so does img.bitmap; the getWidth
                    // call that follows then throws into the outer catch, and the tint stage below
                    // is skipped because the bitmap is null.
                    Bitmap scaledImg = null;
                    try {
                        scaledImg = Bitmap.createScaledBitmap(img.bitmap, w, h, false);
                    } catch (Throwable ex) {
                    }
                    BitmapHolder.recycle(img);
                    img.bitmap = scaledImg;
                    img.width = img.bitmap.getWidth();
                    img.height = img.bitmap.getHeight();
                    img.thumbWidth = img.width;
                    img.thumbHeight = img.height;
                }
            } else {
                // An image with no size is discarded, so the tint stage is skipped and draw falls
                // back to plain colors.
                BitmapHolder.recycle(img);
                img.bitmap = null;
            }
        } catch (Throwable ex) {
            Log.i("KKK", "ex1=" + ex.toString());
            ex.printStackTrace();
        }
        // Tint stage: works on an ARGB copy of every pixel and ends by building bgImage from it.
        if (img.bitmap != null) {
            try {
                final int width = img.bitmap.getWidth();
                final int height = img.bitmap.getHeight();
                final int[] raw = new int[width * height];
                img.bitmap.getPixels(raw, 0, width, 0, 0, width, height);
                // compute button rectangles
                int pos = 0;

                // Button height is 1.5 line heights and width is 3 line heights. With a line
                // height of 20 that gives 30 by 60; the flat fallback in draw uses a narrower 2.5
                // line heights.
                final int by = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                final int bx = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
                final int yy = titleHeight + inputHeight + bodyHeight;
                // Centers the buttons vertically in the footer band, but keeps their bottom at
                // least 5 pixels above the panel edge.
                int ty = yy + (bounds.height - yy - by) / 2;
                if (ty + by > bounds.height - 5) {
                    ty = bounds.height - 5 - by;
                }
                // Splits the remaining width into three equal gaps: left, between and right. For a
                // panel 420 wide and buttons 60 wide, bgap = 100, so the buttons start at 100 and
                // 260.
                final int bgap = (bounds.width - bx * 2) / 3;
                int gap = bgap;
                for (int i = 0; i < buttons.length; i++) {
                    // local coordinates, shifted into the screen below
                    buttonRects[i].left = gap;
                    buttonRects[i].width = bx;
                    buttonRects[i].top = ty;
                    buttonRects[i].height = by;
                    gap += bx + bgap;
                }

                // lighten the background behind the buttons
                final int darken = skinGrade * 20 + 5;
                for (int i = 0; i < buttons.length; i++) {
                    final int[] buff = new int[bx * by];
                    int j = 0;
                    // pos is recomputed from the rect for every row, and the pos and j guards stop
                    // reading at the end of the pixel array or of the patch. Any part of the patch
                    // left unfilled stays zero, which is black.
                    for (int y = 0; y < by && pos < raw.length; y++) {
                        pos = (buttonRects[i].top + y) * width;
                        pos += buttonRects[i].left;
                        for (int x = 0; x < bx && pos < raw.length; x++, pos++) {
                            final int r = (raw[pos] >> 16) & 0xFF;
                            final int g = (raw[pos] >> 8) & 0xFF;
                            final int b = (raw[pos] >> 0) & 0xFF;
                            int rr = 255 - (255 - r) * (100 - darken) / 100;
                            int gg = 255 - (255 - g) * (100 - darken) / 100;
                            int bb = 255 - (255 - b) * (100 - darken) / 100;
                            if (rr < 0) {
                                rr = 0;
                            }
                            if (rr > 255) {
                                rr = 255;
                            }
                            if (gg < 0) {
                                gg = 0;
                            }
                            if (gg > 255) {
                                gg = 255;
                            }
                            if (bb < 0) {
                                bb = 0;
                            }
                            if (bb > 255) {
                                bb = 255;
                            }
                            if (j < buff.length) {
                                buff[j] = raw[pos] & 0xFF000000 | (rr << 16) | (gg << 8) | (bb << 0);
                            }
                            j++;
                        }
                    }
                    // The old patch is recycled before a new one is made, so repeated rebuilds do
                    // not keep earlier bitmaps.
                    BitmapHolder.recycle(buttons[i].background);
                    buttons[i].background = null;
                    buttons[i].background = new BitmapHolder();
                    // RGB_565 keeps no alpha, so the alpha carried into buff has no effect on the
                    // patch.
                    buttons[i].background.bitmap = Bitmap.createBitmap(buff, bx, by, Bitmap.Config.RGB_565);
                    buttons[i].bounds.width = bx;
                    buttons[i].bounds.height = by;
                    // The rects were kept in image coordinates to index the pixels; they are
                    // shifted to screen coordinates only after their patch has been read.
                    buttonRects[i].left += bounds.left;
                    buttonRects[i].top += bounds.top;
                }

                // status scales the title and footer, status2 is the lightening at the edges of
                // the middle band, and status3 (70, 85 or 100 for grades 0 to 2) is its peak. f is
                // half the middle band height and is forced to at least 1, because it is used as a
                // divisor.
                final int status = 100 - darken;
                int status2 = darken;
                int status3 = skinGrade * 15 + 70;
                int f = (bodyHeight + this.inputHeight) / 2;
                if (f <= 0) {
                    f = 1;
                }
                // darken the title, fade the input/body area, darken the footer
                for (int y = 0, i = 0; y < height && i < raw.length; y++) {
                    for (int x = 0; x < width && i < raw.length; x++, i++) {
                        // Title band: red and green are scaled to status percent and blue is set
                        // to 255.
                        if (y < titleHeight) {
                            final int r = (raw[i] >> 16) & 0xFF;
                            final int g = (raw[i] >> 8) & 0xFF;
                            raw[i] &= 0xFF000000;
                            raw[i] |= (r * status / 100) << 16;
                            raw[i] |= (g * status / 100) << 8;
                            raw[i] |= 0xFF;
                        } else if (y < titleHeight + this.inputHeight + bodyHeight) {

                            final int r = (raw[i] >> 16) & 0xFF;
                            final int g = (raw[i] >> 8) & 0xFF;
                            final int b = (raw[i] >> 0) & 0xFF;
                            int st;
                            int y2 = y - titleHeight;
                            // The lightening rises from status2 at the top and bottom edges of the
                            // middle band to status3, which it reaches two thirds of f in from
                            // each edge. With input 45 and body 110, f = 77; with grade 1, a row
                            // 20 pixels in gives y3 = 30 and st = 25 + 60*30/77 = 48.
                            if (y2 <= f) {
                                final int y3 = (y2) * 3 / 2;
                                if (y3 >= f) {
                                    st = status3;
                                } else {
                                    st = status2 + (status3 - status2) * y3 / f;
                                }
                            } else {
                                int y3 = (this.inputHeight + bodyHeight - y2) * 3 / 2;
                                if (y3 >= f) {
                                    st = status3;
                                } else {
                                    st = status2 + (status3 - status2) * y3 / f;
                                }
                            }
                            int rr = 255 - (255 - r) * (100 - st) / 100;
                            int gg = 255 - (255 - g) * (100 - st) / 100;
                            int bb = 255 - (255 - b) * (100 - st) / 100;
                            if (rr < 0) {
                                rr = 0;
                            }
                            if (rr > 255) {
                                rr = 255;
                            }
                            if (gg < 0) {
                                gg = 0;
                            }
                            if (gg > 255) {
                                gg = 255;
                            }
                            if (bb < 0) {
                                bb = 0;
                            }
                            if (bb > 255) {
                                bb = 255;
                            }
                            raw[i] &= 0xFF000000;
                            raw[i] |= rr << 16;
                            raw[i] |= gg << 8;
                            raw[i] |= bb;

                        } else {
                            // Footer band: every channel is scaled by status/200. With grade 1
                            // that is 75/200, leaving about 37 percent of the original brightness.
                            final int r = (raw[i] >> 16) & 0xFF;
                            final int g = (raw[i] >> 8) & 0xFF;
                            final int b = ((raw[i] >> 0) & 0xFF) * status / 200;
                            raw[i] &= 0xFF000000;
                            raw[i] |= (r * status / 200) << 16;
                            raw[i] |= (g * status / 200) << 8;
                            raw[i] |= b;
                        }
                    }
                }
                BitmapHolder.recycle(bgImage);
                bgImage = null;
                bgImage = new BitmapHolder();
                // bgImage gets its own bitmap built from raw, so the source image can be recycled
                // below.
                bgImage.bitmap = Bitmap.createBitmap(raw, width, height, Bitmap.Config.RGB_565);
                bgImage.width = bgImage.bitmap.getWidth();
                bgImage.height = bgImage.bitmap.getHeight();
                bgImage.thumbWidth = bgImage.width;
                bgImage.thumbHeight = bgImage.height;
            } catch (Throwable ex) {
                Log.i("KKK", "ex1=" + ex.toString());
                ex.printStackTrace();
            }
            // The source bitmap is released whether or not the tint stage succeeded.
            BitmapHolder.recycle(img);
        }
    }

    /**
     * Marks input as finished, pauses the surface if it is playing, then collects the edit field
     * text. onTouchDown and handleBack call it before doing anything else, so typed text is
     * committed first.
     */
    private boolean prepareInputs() {
        TT365.inputDone = true;

        if (TT365.surfaceView != null && TT365.surfaceView.playing) {
            TT365.mainView.pause2();
        }
        return readInputs();
    }

    /**
     * Copies text from the edit fields back into MainMenuScreen and closes their input state. A user
     * name change also drops the avatar, so draw loads the one for the new name. tick and
     * handleBack use the result to decide on a redraw.
     */
    private boolean readInputs() {
        boolean change = false;
        // TT365.userInputActive greater than zero is the condition this code uses for reading the
        // name field.
        if (TT365.userInputActive > 0) {
            MainMenuScreen.userName = TT365.inputField.getText().toString();
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
            releaseAvatar();
            change = true;
        }
        // TT365.connectRetries greater than zero is the condition this code uses for reading the
        // password field.
        if (TT365.connectRetries > 0) {
            MainMenuScreen.password = TT365.inputField3.getText().toString();
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputPSWE", "N");
            change = true;
        }
        return change;
    }

    /**
     * Commits any open text input first, then gives the touch to the first open popup in the order
     * account list, status, language, skin. A touch outside that popup closes it and goes no
     * further. Only when no popup is open does it check the buttons and the other hit boxes.
     */
    public final void onTouchDown(int x, int y) {
        boolean redraw = true;

        touching = true;

        boolean change = prepareInputs();

        // rx is the vertical tolerance around the buttons: the distance from the button bottom to
        // the panel bottom, and never less than zero.
        int rx = bounds.top + bounds.height - buttons[0].bounds.top - buttons[0].bounds.height;
        if (rx < 0) {
            rx = 0;
        }
        int exxm;
        // The horizontal tolerance is rx, unless the two buttons would then overlap, in which case
        // it is half the gap between them. Buttons at 100 to 160 and 260 to 320 with rx 20 give
        // 180, which is not past 240, so exxm = 20.
        if (buttons[0].bounds.left + buttons[0].bounds.width + rx > buttons[1].bounds.left - rx) {
            exxm = (buttons[1].bounds.left - buttons[0].bounds.left - buttons[0].bounds.width) / 2;
            if (exxm < 0) {
                exxm = 0;
            }
        } else {
            exxm = rx;
        }

        boolean handled;
        boolean fullRedraw;
        if (accountList != null && accountList.visible) {
            if (accountList.bounds.containsPoint(x, y)) {
                ListPanel list = accountList;
                list.hasFocus = true;
                list.lastX = x;
                list.dragStartY = y;
                list.dragging = false;
                list.enabled = false;
                list.selectedIndex = -1;
                list.markedIndex = -1;
                // Turns y into a row by removing the list top, the scroll offset and a 2-pixel
                // border, then dividing by the row height. With top 200, offset -40, height 40 and
                // y 250 this gives (250 - 200 + 40 - 2) / 40 = 2.
                int row = (y - list.bounds.top - list.scrollOffset - 2) / list.itemHeight;
                boolean hit;
                if (row >= 0 && row < TT365.itemNames.length) {
                    // A touch within 15 pixels left of the icon column, or anywhere right of it,
                    // marks the row for deletion; any other touch selects it.
                    if (x > list.iconX - 15) {
                        list.markedIndex = row;
                    } else {
                        list.selectedIndex = row;
                    }
                    hit = true;
                } else {
                    hit = false;
                }
                if (hit) {
                    list.redraw();
                }
                list.needsRedraw = TT365.scroller.beginSession(list);
                // Scrolling starts only when the rows are taller than the panel; the first point
                // is recorded with flags 0 and time 0, and onTouchMove and onTouchUp add later
                // points against lastTime.
                if (list.bounds.height < list.contentHeight) {
                    list.enabled = true;
                    TT365.scroller.setAxis(2);
                    list.lastTime = System.currentTimeMillis();
                    Layout event = new Layout();
                    event.flags = 0;
                    event.left = x;
                    event.top = y;
                    event.index = 0;
                    TT365.scroller.addPoint(event);
                }
                handled = true;
                fullRedraw = false;
                change = false;
            } else {
                accountList.visible = false;
                redrawSurface();
                handled = true;
                fullRedraw = false;
                change = true;
            }
        } else if (settingsMenu != null && settingsMenu.dragging) {
            if (settingsMenu.bounds.containsPoint(x, y)) {
                settingsMenu.onTouchDown(x, y);
                handled = true;
                fullRedraw = false;
                change = false;
            } else {
                // The status popup is closed by a full view redraw, unlike the other popups, which
                // redraw only the panel.
                settingsMenu.dragging = false;
                redrawSurface();
                handled = true;
                fullRedraw = true;
                change = true;
            }
        } else if (serverMenu != null && serverMenu.pendingTap) {
            if (serverMenu.bounds.containsPoint(x, y)) {
                serverMenu.onTouchDown(x, y);
                handled = true;
                fullRedraw = false;
                change = false;
            } else {
                serverMenu.pendingTap = false;
                redrawSurface();
                handled = true;
                fullRedraw = false;
                change = true;
            }
        } else if (skinMenu != null && skinMenu.dragging) {
            if (skinMenu.bounds.containsPoint(x, y)) {
                skinMenu.onTouchDown(x, y);
                handled = true;
                fullRedraw = false;
                change = false;
            } else {
                skinMenu.dragging = false;
                redrawSurface();
                handled = true;
                fullRedraw = false;
                change = true;
            }
        } else {
            fullRedraw = false;
            handled = false;
        }
        // The buttons are tested before the other hit boxes, with the rx and exxm tolerance. A hit
        // only highlights the button and returns, leaving pressedButton unchanged, because
        // onTouchUp finds the button through its highlighted flag.
        if (!handled) {
            for (int i = 0; i < buttons.length; i++) {
                if (y >= buttons[i].bounds.top - rx && y < buttons[i].bounds.top + buttons[i].bounds.height + rx
                        && x >= buttons[i].bounds.left - exxm && x < buttons[i].bounds.left + buttons[i].bounds.width + exxm) {
                    buttons[i].highlighted = true;
                    // When the inputs changed, the whole view is redrawn instead of just the
                    // button.
                    if (change) {
                        TT365.mainView.isReady2();
                        return;
                    }
                    buttons[i].drawOnSurface();
                    return;
                }
            }

            if (buttonRects[0].contains(x, y)) {
                pressedButton = 10;
            } else if (buttonRects[1].contains(x, y)) {
                pressedButton = 11;
            } else if (buttonRects[2].contains(x, y)) {
                pressedButton = 12;
            } else if (y > rememberBox.top - 10 && y < rememberBox.top + rememberBox.height + 10
                    && x > rememberBox.left - 5 && x < rememberBox.left + rememberBox.width + 5) {
                // If the current name and password are exactly the stored credentials of the
                // selected account, unticking the box first asks for confirmation; in every other
                // case the box simply toggles between 0 and 1.
                if (TT365.rememberPassword > 0 && TT365.currentItemIndex != -1 && TT365.itemNames.length > 0
                        && MainMenuScreen.userName != null && MainMenuScreen.userName.equals(TT365.itemNames[TT365.currentItemIndex])
                        && MainMenuScreen.password != null && MainMenuScreen.password.equals(TT365.accountPasswords[TT365.currentItemIndex])) {
                    TT365.askDialogId = DialogType.CLEAR_REMEMBER;
                    TT365.mainView.log("TT_AskDia");
                    redraw = change;
                } else {
                    TT365.rememberPassword = (byte) (1 - TT365.rememberPassword);
                    redrawSurface();
                }
            } else if (accountArrow != null && TT365.itemNames.length > 1 && x >= accountArrow.left
                    && x < bounds.left + bounds.width - 2 && y >= accountArrow.top - ChatLayout.lineHeight / 2
                    && y < accountArrow.top + accountArrow.height + ChatLayout.lineHeight / 2) {
                pressedButton = 0;
                accountArrow.pressed = true;
                accountArrow.drawToSurface();
                redraw = false;
            } else if (y > settingsBox.top - ChatLayout.lineHeight / 3
                    && y < settingsBox.top + settingsBox.height + ChatLayout.lineHeight / 3
                    && x > settingsBox.left - ChatLayout.lineHeight / 3
                    && x < settingsButton.left + settingsButton.width + ChatLayout.lineHeight / 3) {
                pressedButton = 4;
                settingsButton.pressed = true;
                settingsButton.drawToSurface();
                redraw = false;
            } else if (y > serverBox.top - ChatLayout.lineHeight / 3
                    && y < serverBox.top + serverBox.height + ChatLayout.lineHeight / 3
                    && x > serverArrow.left - ChatLayout.lineHeight / 3
                    && x < serverBox.left + serverBox.width + ChatLayout.lineHeight / 3) {
                pressedButton = 5;
                serverArrow.pressed = true;
                serverArrow.drawToSurface();
                redraw = false;
            } else if (userNameBox.containsPoint(x, y)) {
                // Registers this screen as the keyboard callback and posts the event that opens
                // the name editor.
                TT365.keyboardCallback = this;
                TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.loginName);
                TT365.mainView.release();
                redraw = change;
            } else if (passwordBox.containsPoint(x, y)) {
                TT365.keyboardCallback = this;
                TT365.mainView.postEvent("TT_InputPSWE", "Y1");
                TT365.mainView.release();
                redraw = change;
            } else if (this.phoneIconRect.contains(x, y)) {
                // redraw is still true here, so the redrawSurface below draws the pressed bevel
                // around the icon.
                this.phoneMode = true;
            } else {
                redraw = change;
            }
        } else {
            redraw = change;
        }
        // Hits on buttonRects also keep redraw true, so the redraw shows the shifted logo for
        // pressedButton 12.
        if (redraw) {
            if (fullRedraw) {
                TT365.mainView.isReady2();
            } else {
                redrawSurface();
            }
        }
    }

    @Override
    public final void onItemClick(int index, String text, Object sender) {
        try {
            // A language change reloads the strings and status names and lays out the top box
            // again before the panel is redrawn.
            if (sender == serverMenu) {
                serverMenu.pendingTap = false;
                TT365.languageIndex = index;
                TT365.loadStrings();
                ChatManager.loadStatusNames();
                TT365View.mainScreen.layoutTopBox();
                redrawSurface();
            } else if (sender == settingsMenu) {
                // The row index becomes the default status and is shown as focused in the popup;
                // closing it needs a full view redraw.
                ChatManager.defaultStatus = (byte) index;
                settingsMenu.focusedRow = (byte) index;
                settingsMenu.dragging = false;
                TT365.mainView.isReady2();
            } else if (sender == skinMenu) {
                // Row 0 returns to the bundled skin. The popup only closes and the backgrounds are
                // only discarded when a custom file existed; otherwise the click changes nothing.
                if (index == 0) {
                    try {
                        File bgFile = new File(TT365.imageDir, "login2.jpg");
                        if (bgFile.exists()) {
                            bgFile.delete();
                            skinMenu.dragging = false;
                            skinMenu.checked[0] = true;
                            for (int i = 0; i < buttons.length; i++) {
                                BitmapHolder.recycle(buttons[i].background);
                                buttons[i].background = null;
                            }
                            BitmapHolder.recycle(bgImage);
                            bgImage = null;
                            redrawSurface();
                            return;
                        }
                    } catch (Throwable ex) {
                    }
                } else if (index == 1) {
                    // Row 1 opens a crop overlay sized to the panel and with the panel's aspect
                    // ratio; this screen is given to the overlay as its touch region.
                    final ItemListView touchView = new ItemListView("Screen", new ArgbColor(0, true), bounds.width, bounds.height);
                    TT365.cropView = touchView;
                    TT365.cropAspectX = bounds.width;
                    TT365.cropAspectY = bounds.height;
                    touchView.touchRegion = this;
                    skinMenu.dragging = false;
                    this.screen = touchView;
                    TT365View.setOverlay(touchView, true);
                } else {
                    // Rows from 2 up set a grade of index - 2, so row 3 gives grade 1; any result
                    // outside 0 to 2 becomes 2.
                    skinMenu.dragging = false;
                    byte oldSkinGrade = skinGrade;
                    skinGrade = (byte) (index - 2);
                    if (skinGrade < 0 || skinGrade > 2) {
                        skinGrade = 2;
                    }
                    byte newSkinGrade = skinGrade;
                    FileOutputStream stream = null;
                    try {
                        // The grade is stored as a single byte; a failed write is ignored and the
                        // grade stays in effect in memory.
                        File file = new File(TT365.dataDir2, "loginbggrade.txt");
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        stream = new FileOutputStream(file);
                        stream.write(new byte[]{newSkinGrade});
                        stream.flush();
                    } catch (Throwable ex) {
                    }
                    FileUtil.syncAndClose(stream);
                    // Only the grade ticks from index 2 up are cleared, so the tick on row 0 is
                    // kept.
                    for (int i = 2; i < skinMenu.checked.length; i++) {
                        skinMenu.checked[i] = false;
                    }
                    skinMenu.checked[skinGrade + 2] = true;
                    // The background is rebuilt only when the grade really changed, because that
                    // rebuild repaints every pixel.
                    if (oldSkinGrade != skinGrade) {
                        try {
                            for (int i = 0; i < buttons.length; i++) {
                                BitmapHolder.recycle(buttons[i].background);
                                buttons[i].background = null;
                            }
                        } catch (Throwable ex) {
                        }
                        BitmapHolder.recycle(bgImage);
                        bgImage = null;
                        redrawSurface();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the whole panel and stores the geometry that the touch handlers test. The order of
     * steps matters: layout may discard the background, the avatar and background are then loaded,
     * and the popups are painted last so they cover the fields. Any exception ends the pass
     * silently.
     */
    public final void draw(Canvas canvas) {
        try {
            if (this.released) {
                return;
            }

            // Cancelling the pending refresh here means at most one timer is ever waiting, and
            // scheduleRedraw can start a new one at the end of this pass.
            try {
                if (this.refreshTimer != null) {
                    this.refreshTimer.cancel();
                }
            } catch (Throwable ex) {
            }
            this.refreshTask = null;
            this.refreshTimer = null;

            // All avatar pieces are marked inactive and the count reset, so only pieces claimed
            // again in this pass keep animating.
            if (this.itemPool != null) {
                try {
                    for (int i = 0; i < this.itemPool.size; i++) {
                        Piece piece = ViewPool.get(this.itemPool, i);
                        if (piece != null) {
                            piece.active = false;
                        }
                    }
                } catch (Throwable ex) {
                }
            }
            this.usedItems = 0;

            if (this.needLayout) {
                layout();
            }

            // The canvas from redrawSurface is locked to the panel rectangle. REPLACE widens the
            // clip to the whole screen so popups reaching outside the panel still draw.
            canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

            Paint smallPn = ChatLayout.getSizePaint();
            final int smallH = ChatLayout.lineHeight;
            final int smallAsc = ChatLayout.ascent;
            final int smallH2 = ChatLayout.lineHeightBelow1;
            final int smallAsc2 = ChatLayout.ascentBelow1;

            final int w = bounds.width;
            final int h = bounds.height;
            int x = bounds.left;
            int y = bounds.top;

            Paint p = ChatLayout.getPaintBelow1();
            Paint p2 = ChatLayout.getPaintBelow2();

            // load avatar if there is none
            if (this.avatar == null && MainMenuScreen.userName != null && !MainMenuScreen.userName.equals("")) {
                // A stored id of 0 means no saved avatar for that name, so the default avatar
                // below is used.
                long lf = FidStore.readFid(MainMenuScreen.userName);
                if (lf != 0) {
                    this.avatar = FrameCursor.load(new File(TT365.avatarDir, lf + ".ttjpg"));
                }
            }
            // The bundled default avatar replaces an avatar that is missing or has no frames, so
            // the avatar block below normally runs.
            if (this.avatar == null || FrameCursor.isEmpty(this.avatar)) {
                BitmapHolder pendingAvatar = new BitmapHolder();
                BitmapHolder.loadFromAssets(pendingAvatar, TT365.mainView.getResources().getAssets(), "tt/iimages/dicon150.png", 1);
                AnimatedImage rcAvatar = new AnimatedImage(pendingAvatar);
                this.avatar = new FrameCursor(rcAvatar);
            }

            if (this.bgImage == null) {
                loadBackground();
            }

            p.setARGB(255, 255, 255, 255);

            // Textured path: a white rounded rect one pixel larger than the panel gives it a
            // border, and the buttonRects are already in screen coordinates because loadBackground
            // shifted them.
            if (this.bgImage != null && this.bgImage.bitmap != null) {
                canvas.drawRoundRect(new RectF(x - 1, y - 1, x + w + 1, y + h + 1), 3, 3, p);
                canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
                canvas.drawBitmap(this.bgImage.bitmap, x, y, null);

                // layout and draw buttons
                for (int i = 0; i < buttons.length; i++) {
                    buttons[i].setBounds(buttonRects[i].left, buttonRects[i].top, buttonRects[i].width, buttonRects[i].height);
                    buttons[i].drawContent(canvas);
                }
                // The clip is widened again after the bitmap and buttons so that the controls and
                // popups drawn later are not cut at the panel edge.
                canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            } else {
                // Flat fallback when no background could be built: a dark top area, a light footer
                // and a line under the title. The button rects are computed here directly in
                // screen coordinates.
                canvas.drawRoundRect(new RectF(x, y, x + w, y + h), 3, 3, p);

                p.setARGB(255, 66, 69, 74);
                canvas.drawRect(x + 1, y + 1, x + w - 1, y + titleHeight + this.inputHeight + bodyHeight, p);
                p.setARGB(255, 189, 190, 189);
                canvas.drawRect(x + 1, y + titleHeight + this.inputHeight + bodyHeight, x + w - 1, y + h - 1, p);
                lineImage.drawable.setBounds(x + 1, y + titleHeight - 1, x + 1 + w - 2, y + titleHeight - 1 + 1);
                lineImage.drawable.draw(canvas);

                final int by = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
                final int bx = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
                final int yy = titleHeight + this.inputHeight + bodyHeight;

                int ty = yy + (bounds.height - yy - by) / 2;
                if (ty + by > bounds.height - 5) {
                    ty = bounds.height - 5 - by;
                }
                final int bgap = (bounds.width - bx * 2) / 3;
                int gap = bgap;

                for (int i = 0; i < buttons.length; i++) {
                    buttonRects[i].left = bounds.left + gap;
                    buttonRects[i].width = bx;
                    buttonRects[i].top = bounds.top + ty;
                    buttonRects[i].height = by;

                    buttons[i].setBounds(bounds.left + gap, bounds.top + ty, bx, by);

                    gap += (bx + bgap);
                }
                for (int i = 0; i < buttons.length; i++) {
                    buttons[i].drawContent(canvas);
                }
            }
            // The logo hit rect spans the logo, 16 pixels of padding and two line heights of title
            // text, over the full title height.
            buttonRects[2].left = x;
            buttonRects[2].width = logoIcon.thumbWidth + 8 + 8 + smallH * 2;
            buttonRects[2].top = y;
            buttonRects[2].height = titleHeight;
            // While the logo is pressed it is drawn 2 pixels smaller on each side as press
            // feedback.
            if (this.pressedButton == 12) {
                logoIcon.drawable.setBounds(x + 2 + 8, y + 2 + (titleHeight - logoIcon.thumbHeight) / 2, x + 8 + logoIcon.thumbWidth - 2, y + (titleHeight - logoIcon.thumbHeight) / 2 + logoIcon.thumbHeight - 2);
            } else {
                logoIcon.drawable.setBounds(x + 8, y + (titleHeight - logoIcon.thumbHeight) / 2, x + 8 + logoIcon.thumbWidth, y + (titleHeight - logoIcon.thumbHeight) / 2 + logoIcon.thumbHeight);
            }
            logoIcon.drawable.draw(canvas);
            smallPn.setARGB(255, 255, 255, 255);
            canvas.drawText(TT365.strings.lookup("Login"), x + 8 + logoIcon.thumbWidth + 10, y + (this.titleHeight - smallH) / 2 + smallAsc, smallPn);
            // The avatar fills the body height minus the margin, at most 150 pixels: body 110 and
            // margin 40 give 70.
            this.avatarSize = bodyHeight - avatarMargin;
            if (this.avatarSize > 150) {
                this.avatarSize = 150;
            }
            if (!FrameCursor.isEmpty(this.avatar)) {
                // x moves half a line right of the panel edge here, and the field right edges
                // computed below from x + w move with it.
                x = bounds.left + ChatLayout.lineHeight / 2;
                y = bounds.top + titleHeight + this.inputHeight;
                y += (bodyHeight - avatarMargin - this.avatarSize) / 2;

                final BitmapHolder bm = avatar.currentFrame();
                if (bm != null && bm.drawable != null) {
                    bm.drawable.setBounds(x, y, x + this.avatarSize, y + this.avatarSize);
                    bm.drawable.draw(canvas);

                    // An animated avatar claims the next pooled piece or adds a new one. The piece
                    // is clipped to the panel, and the count it raises makes the end of draw
                    // schedule a refresh.
                    if (FrameCursor.isValid(avatar)) {
                        int np = this.usedItems;
                        if (this.itemPool == null) {
                            this.itemPool = new ViewPool();
                        }
                        Piece npiece;
                        if (np < this.itemPool.size) {
                            npiece = ViewPool.get(this.itemPool, np);
                        } else {
                            npiece = new Piece(this.mode);
                            ViewPool.add(this.itemPool, npiece);
                        }
                        this.usedItems++;

                        npiece.clip = bounds;
                        npiece.cursor = avatar;
                        npiece.setBounds(x, y, this.avatarSize, this.avatarSize);
                        npiece.active = true;
                    }
                }
            }

            // draw welcome
            Paint pd = ChatLayout.getSizePaint();
            pd.setARGB(255, 255, 0, 0);
            String ctp = this.welcomeText;
            int textWidth = (int) pd.measureText(ctp);
            // The welcome text is centered horizontally on the panel and vertically in the input
            // band.
            int s = (bounds.width - textWidth) / 2 + bounds.left;
            int d = bounds.top + titleHeight + (this.inputHeight - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
            canvas.drawText(ctp, s, d, pd);

            if (this.phoneIcon != null && this.phoneIcon.drawable != null) {
                int iconWidth = ChatLayout.lineHeight * 2;
                int d4;
                // The icon is drawn at two line heights, but never taller than the input band
                // minus 2. With a line height of 20 and an input band of 45 it stays 40.
                if (iconWidth > this.inputHeight - 2) {
                    d4 = this.inputHeight - 2;
                } else {
                    d4 = iconWidth;
                }
                // The icon sits left of the welcome text, but never closer than 2 pixels to the
                // panel edge.
                int cx = s - (ChatLayout.lineHeight * 4 / 3 + iconWidth);
                if (cx < bounds.left + 2) {
                    cx = bounds.left + 2;
                }
                int cy = bounds.top + titleHeight + (this.inputHeight - d4) / 2;

                this.phoneIcon.drawable.setBounds(cx, cy, cx + d4, cy + d4);
                this.phoneIcon.drawable.draw(canvas);

                // The hit rect keeps the full icon width, centered on the drawn square, so it
                // stays wide enough to touch when the icon shrinks.
                this.phoneIconRect.left = cx + (d4 - iconWidth) / 2;
                this.phoneIconRect.top = cy;
                this.phoneIconRect.width = iconWidth;
                this.phoneIconRect.height = d4;

                if (this.phoneMode) {
                    Bevel.drawBevel(canvas, this.phoneIconRect.left, this.phoneIconRect.top, this.phoneIconRect.width, this.phoneIconRect.height, false, this.phoneMode);
                }
            }
            // Each field is 1.5 line heights tall with half a line between the two. ord centers
            // both fields and the gap in the body above the avatar margin, and isu is the column
            // to the right of the avatar.
            final int context_h = smallH + smallH / 2;
            final int mid = smallH / 2;
            final int ord = bounds.top + titleHeight + this.inputHeight + (bodyHeight - avatarMargin - context_h * 2 - mid) / 2;
            final int isu = bounds.left + ChatLayout.lineHeight / 2 + this.avatarSize + ChatLayout.lineHeight / 2;
            p.setARGB(255, 255, 255, 255);
            canvas.drawRect(isu, ord, x + w - smallH - context_h, ord + context_h, p);
            String ns = MainMenuScreen.userName;
            if (ns != null && ns.length() > 0) {
                smallPn.setARGB(255, 0, 0, 0);
                canvas.drawText(ns, isu + 2, ord + (context_h - smallH) / 2 + smallAsc - 2, smallPn);
            } else {
                p2.setColor(0xFFD0D0D0);
                canvas.drawText("\u70b9\u6b64\u8f93\u5165\u7528\u6237\u540d", isu + 2,
                        ord + (context_h - ChatLayout.lineHeightBelow2) / 2 + ChatLayout.ascentBelow2, p2);
            }
            p.setARGB(255, 0, 64, 0);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(isu, ord, x + w - smallH - context_h, ord + context_h, p);
            p.setStyle(Paint.Style.FILL);

            // The account arrow appears only when more than one account exists; it is created once
            // and placed just right of the name field.
            if (TT365.itemNames.length > 1) {
                if (this.accountArrow == null) {
                    this.accountArrow = new ArrowButton(ArrowButton.DIR_DOWN, this.mode);
                    this.accountArrow.arrowWidth = (smallH + 5) * 2 / 3;
                    this.accountArrow.arrowHeight = accountArrow.arrowWidth * 2 / 3;
                    this.accountArrow.backgroundColor = new ArgbColor(255, 255, 255);
                }
                this.accountArrow.setBounds(x + w - smallH - context_h + 5, ord + 0, context_h, context_h);
            }

            userNameBox.left = isu;
            userNameBox.top = ord;
            userNameBox.height = context_h;
            userNameBox.width = x + w - smallH - context_h - isu;

            if (TT365.itemNames.length > 1) {
                if (this.pressedButton == 0) {
                    this.accountArrow.pressed = true;
                } else {
                    this.accountArrow.pressed = false;
                }
                this.accountArrow.drawButton(canvas);
            }

            accountListBox.left = isu - 2;
            // The account list starts one pixel below the name field and is a few pixels wider
            // than it. Three rows of 36 pixels make it 112 pixels tall, but it never reaches past
            // the body band and is always at least tall enough to cover the password field.
            accountListBox.width = (x + w + 4) - smallH - context_h - 1 - isu;
            accountListBox.top = ord + context_h + 1;

            rowHeight = smallH2 + smallH;
            int k = bounds.top + titleHeight + inputHeight + bodyHeight - accountListBox.top - 1;
            accountListBox.height = TT365.itemNames.length * rowHeight + 4;
            if (accountListBox.height > k) {
                accountListBox.height = k;
            }

            int py = ord + (context_h + mid);
            p.setARGB(255, 255, 255, 255);
            canvas.drawRect(isu, py, x + w - smallH - context_h - 1, py + context_h, p);
            if (accountListBox.top + accountListBox.height < py + context_h) {
                accountListBox.height = py + context_h - accountListBox.top;
            }

            // One asterisk per password character. MainMenuScreen.password must not be null here,
            // otherwise the outer catch ends the pass before the footer is drawn.
            StringBuffer passwordBuff = new StringBuffer();
            for (int i = 0; i < MainMenuScreen.password.length(); i++) {
                passwordBuff.append("*");
            }
            ns = passwordBuff.toString();
            if (ns != null && ns.length() > 0) {
                smallPn.setARGB(255, 0, 0, 0);
                canvas.drawText(ns, isu + 2, py + (context_h - smallH) / 2 + smallAsc + 4, smallPn);
            } else {
                p2.setColor(0xFFD0D0D0);
                canvas.drawText("\u70b9\u6b64\u8f93\u5165\u5bc6\u7801", isu + 2,
                        py + (context_h - ChatLayout.lineHeightBelow2) / 2 + ChatLayout.ascentBelow2, p2);
            }
            p.setARGB(255, 0, 64, 0);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(isu, py, x + w - smallH - context_h - 1, py + context_h, p);
            p.setStyle(Paint.Style.FILL);

            passwordBox.left = isu;
            passwordBox.width = x + w - smallH - context_h - 1 - isu + 1;
            passwordBox.top = py;
            passwordBox.height = context_h;

            // fy is the bottom of the password field, and hh is the space from there down to the
            // footer band; the status row is centered in it.
            int fy = py + context_h;

            int hh = bounds.top + bounds.height - footerHeight - fy;
            int sx = x + 30;

            // status icon: 1 and 4 share one icon, 6 another, any other non-zero status a third
            int aindex = 0;
            // Status 0 keeps the first icon.
            if (ChatManager.defaultStatus != 1 && ChatManager.defaultStatus != 4) {
                if (ChatManager.defaultStatus == 6) {
                    aindex = 3;
                } else if (ChatManager.defaultStatus != 0) {
                    aindex = 2;
                }
            } else {
                aindex = 1;
            }
            int dds = ChatLayout.lineHeight;
            int iconY = (hh - dds) / 2 + fy;
            ChatManager.workers[aindex].drawable.setBounds(sx, iconY, sx + dds, iconY + dds);
            ChatManager.workers[aindex].drawable.draw(canvas);

            // settingsBox records the status icon, which onTouchDown and onTouchUp use together
            // with the arrow as one hit area.
            settingsBox.left = sx;
            settingsBox.width = dds;
            settingsBox.top = iconY;
            settingsBox.height = dds;

            if (this.settingsButton == null) {
                this.settingsButton = new ArrowButton(ArrowButton.DIR_DOWN, this.mode);
                this.settingsButton.arrowWidth = (smallH + 5) * 2 / 3;
                this.settingsButton.arrowHeight = settingsButton.arrowWidth * 2 / 3;
                this.settingsButton.backgroundColor = new ArgbColor(255, 255, 255);
            }
            this.settingsButton.setBounds(settingsBox.left + settingsBox.width + 1, fy + (hh - context_h) / 2, context_h, context_h);

            if (this.pressedButton == 4) {
                this.settingsButton.pressed = true;
            } else {
                this.settingsButton.pressed = false;
            }
            this.settingsButton.drawButton(canvas);

            int cbx = sx + (settingsBox.width + 2 + context_h + smallH);
            // draw checkbox
            p.setARGB(255, 255, 255, 255);
            // The checkbox is one small line tall, but never smaller than 14 pixels.
            final int sw = 14;
            int si = ChatLayout.lineHeightBelow1;
            if (si < sw) {
                si = sw;
            }
            int cby = fy + (hh - si) / 2;
            canvas.drawRect(cbx - 1, cby - 1, cbx + si + 2, cby + si + 2, p);
            p.setARGB(255, 0, 0, 255);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(cbx - 1, cby - 1, cbx + si + 2, cby + si + 2, p);
            p.setStyle(Paint.Style.FILL);

            if (TT365.rememberPassword > 0) {
                checkIcon.drawable.setBounds(cbx + 1, cby + 1, cbx + si, cby + si);
                checkIcon.drawable.draw(canvas);
            }
            rememberBox.left = cbx;
            // The tick box hit area also covers roughly four characters of its label and is a line
            // height plus 4 tall, centered on the box.
            rememberBox.width = si + 4 + ChatLayout.lineHeightBelow1 * 4;
            rememberBox.top = cby - (smallH + 4 - si) / 2;
            rememberBox.height = smallH + 4;
            p.setARGB(255, 0, 0, 0);
            String rsttt = TT365.strings.lookup("remember");
            canvas.drawText(rsttt, cbx + si + 4, fy + (hh - smallH2) / 2 + smallAsc2, p);

            if (serverArrow == null) {
                serverArrow = new ArrowButton(ArrowButton.DIR_DOWN, this.mode);
                serverArrow.arrowWidth = (smallH + 5) * 2 / 3;
                serverArrow.arrowHeight = serverArrow.arrowWidth * 2 / 3;
                serverArrow.backgroundColor = new ArgbColor(255, 255, 255);
            }
            // The language arrow sits 20 pixels after the label and shares its top with the status
            // arrow.
            int xx = (int) p.measureText(rsttt) + (cbx + si + 4) + 20;
            serverArrow.setBounds(xx, this.settingsButton.top, context_h, context_h);
            if (this.pressedButton == 5) {
                this.serverArrow.pressed = true;
            } else {
                this.serverArrow.pressed = false;
            }
            this.serverArrow.drawButton(canvas);
            p.setARGB(255, 0, 0, 0);
            String enter = TT365.languageNames[TT365.languageIndex];
            serverBox.left = serverArrow.left + serverArrow.width;
            serverBox.top = fy + (hh - smallH2) / 2;
            serverBox.height = smallH2;
            canvas.drawText(enter, serverBox.left, serverBox.top + smallAsc2, p);
            // serverBox gets its width from the text just drawn, so the language hit area matches
            // the name shown.
            serverBox.width = (int) p.measureText(enter) + 1;

            // Popups are painted after every field so they cover them, in reverse order of the
            // priority the touch handlers use.
            if (settingsMenu != null && settingsMenu.dragging) {
                settingsMenu.draw(canvas);
            }
            if (accountList != null && accountList.visible) {
                accountList.drawList(canvas);
            }
            if (serverMenu != null && serverMenu.pendingTap) {
                serverMenu.draw(canvas);
            }
            if (skinMenu != null && skinMenu.dragging) {
                skinMenu.draw(canvas);
            }

            // Only an animated avatar claims pieces, so only then is a repaint scheduled.
            if (this.usedItems > 0) {
                this.scheduleRedraw();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void onFileReady(String taskId, File file) {
        try {
            if (file.exists()) {
                File bgFile = new File(TT365.imageDir, "login2.jpg");
                if (bgFile.exists()) {
                    bgFile.delete();
                }
                bgFile.createNewFile();
                FileUtil.copyFile(file, bgFile);
                loadBackground();
                redrawSurface();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void tick() {
        if (readInputs()) {
            TT365.mainView.isReady2();
        }
    }

    public final void onTouchMove(int x, int y) {
        // Only an account list that has focus and is taller than its panel scrolls.
        if (accountList != null && accountList.visible && accountList.hasFocus) {
            ListPanel list = accountList;
            if (list.bounds.height < list.contentHeight && list.enabled) {
                if (!list.dragging) {
                    // The finger must move at least one line height before a drag starts; starting
                    // one cancels the row selection, so the release does not also pick a row.
                    int diff = y > list.dragStartY ? y - list.dragStartY : list.dragStartY - y;
                    if (diff < ChatLayout.lineHeight) {
                        return;
                    }
                    list.dragging = true;
                    list.selectedIndex = -1;
                }
                list.lastX = x;
                // dragStartY follows the finger once dragging, and each point is recorded with
                // flags 1 and the milliseconds elapsed since the touch down.
                list.dragStartY = y;
                final Layout touchView = new Layout();
                touchView.flags = 1;
                touchView.left = x;
                touchView.top = y;
                touchView.index = (int) (System.currentTimeMillis() - list.lastTime);
                TT365.scroller.addPoint(touchView);
                list.needsRedraw = false;
            }
        }
    }

    /**
     * Closes the open popup, checked in the same order as onTouchDown, or else commits pending
     * text input. It returns false only when neither applied, so the caller can handle the back
     * key itself.
     */
    public final boolean handleBack() {
        boolean processed = true;
        if (this.accountList != null && this.accountList.visible) {
            this.accountList.visible = false;
            redrawSurface();
        } else if (settingsMenu != null && settingsMenu.dragging) {
            settingsMenu.dragging = false;
            TT365.mainView.isReady2();
        } else if (this.serverMenu != null && this.serverMenu.pendingTap) {
            this.serverMenu.pendingTap = false;
            redrawSurface();
        } else if (this.skinMenu != null && this.skinMenu.dragging) {
            this.skinMenu.dragging = false;
            redrawSurface();
        } else if (prepareInputs()) {
            redrawSurface();
        } else {
            processed = false;
        }
        return processed;
    }

    /**
     * Sizes and centers the panel from the screen size and font metrics, then discards the
     * background so the next draw rebuilds it at the new size.
     */
    public final void layout() {
        this.needLayout = false;

        // Minimum width from font metrics: a small line height of 16 and a line height of 20 give
        // 144 + 160 + 23 = 327.
        final int welcomeWidth1 = ChatLayout.lineHeightBelow1 * 9 + 160 + (ChatLayout.lineHeight + 3);
        // In portrait the panel takes five sixths of the screen width, but no less than the
        // minimum; in landscape it uses the minimum exactly. A 720-wide portrait screen gives 600.
        if (ChatLayout.screenWidth < ChatLayout.screenHeight) {
            bounds.width = ChatLayout.screenWidth * 5 / 6;
            if (bounds.width < welcomeWidth1) {
                bounds.width = welcomeWidth1;
            }
        } else {
            bounds.width = welcomeWidth1;
        }

        // The width always leaves at least 4 pixels of screen free.
        if (bounds.width > ChatLayout.screenWidth - 4) {
            bounds.width = ChatLayout.screenWidth - 4;
        }

        titleHeight = 36;
        inputHeight = 45;
        bodyHeight = 110;
        footerHeight = 50;
        avatarMargin = 40;
        if (titleHeight < ChatLayout.lineHeight + ChatLayout.lineHeight / 4) {
            titleHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 4;
        }
        // The logo is enlarged to a square at least the title height minus a quarter line, and its
        // bounds in draw follow this size.
        if (logoIcon.thumbWidth < titleHeight - ChatLayout.lineHeight / 4) {
            logoIcon.thumbWidth = titleHeight - ChatLayout.lineHeight / 4;
            logoIcon.thumbHeight = logoIcon.thumbWidth;
        }
        if (inputHeight < ChatLayout.lineHeightAbove1 * 2) {
            inputHeight = ChatLayout.lineHeightAbove1 * 2;
        }
        if (footerHeight < ChatLayout.lineHeight + ChatLayout.lineHeight / 2 + ChatLayout.lineHeight) {
            footerHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2 + ChatLayout.lineHeight;
        }
        if (avatarMargin < ChatLayout.lineHeight * 2) {
            avatarMargin = ChatLayout.lineHeight * 2;
        }
        // The body must hold four lines plus the avatar margin.
        if (bodyHeight < ChatLayout.lineHeight * 4 + avatarMargin) {
            bodyHeight = ChatLayout.lineHeight * 4 + avatarMargin;
        }
        bounds.height = titleHeight + inputHeight + bodyHeight + footerHeight;
        // The panel never takes more than the screen height minus half a line.
        if (bounds.height > ChatLayout.screenHeight - ChatLayout.lineHeight / 2) {
            bounds.height = ChatLayout.screenHeight - ChatLayout.lineHeight / 2;
        }
        // minH is the smallest footer the layout will accept, two line heights; footerHeight
        // itself is not changed, and the footer takes whatever height is left.
        int minH = ChatLayout.lineHeight + ChatLayout.lineHeight;
        if (titleHeight + this.inputHeight + bodyHeight + minH > bounds.height) {
            // To fit, the input band shrinks one pixel at a time, down to a floor of one large
            // line plus half a line.
            while (this.inputHeight > ChatLayout.lineHeightAbove1 + ChatLayout.lineHeight / 2) {
                this.inputHeight--;
                if (titleHeight + this.inputHeight + bodyHeight + minH <= bounds.height) {
                    break;
                }
            }
        }

        if (titleHeight + this.inputHeight + bodyHeight + minH > bounds.height) {
            // If that is not enough, the avatar margin and body shrink together one pixel at a
            // time, down to a margin of 1.5 lines; the panel may still end up too tall.
            while (this.avatarMargin > ChatLayout.lineHeight + ChatLayout.lineHeight / 2) {
                this.avatarMargin--;
                this.bodyHeight--;
                if (titleHeight + this.inputHeight + bodyHeight + minH <= bounds.height) {
                    break;
                }
            }
        }

        bounds.left = (ChatLayout.screenWidth - bounds.width) / 2;
        bounds.top = (ChatLayout.screenHeight - bounds.height) / 2;

        // eliminate pre-rendered background
        BitmapHolder.recycle(this.bgImage);
        this.bgImage = null;
    }

    /**
     * Ends a gesture. pressedButton is cleared at once but its value is kept in lastPressed; the
     * touch goes first to a highlighted button, then to an open popup, then to the arrow or logo
     * that was pressed, and last to the phone icon.
     */
    public final void onTouchUp(int x, int y) {
        touching = false;
        int lastPressed = this.pressedButton;
        this.pressedButton = -1;
        int index = 0;
        // The highlighted button is drawn unhighlighted again, but acts only if the release falls
        // inside the same tolerance area used on touch down.
        while (index < buttons.length) {
            if (!buttons[index].highlighted) {
                index++;
                continue;
            }
            buttons[index].highlighted = false;
            buttons[index].drawOnSurface();
            int rx = bounds.top + bounds.height - buttons[0].bounds.top - buttons[0].bounds.height;
            if (rx < 0) {
                rx = 0;
            }
            int exxm;
            if (buttons[0].bounds.left + buttons[0].bounds.width + rx > buttons[1].bounds.left - rx) {
                exxm = (buttons[1].bounds.left - buttons[0].bounds.left - buttons[0].bounds.width) / 2;
                if (exxm < 0) {
                    exxm = 0;
                }
            } else {
                exxm = rx;
            }
            if (y >= buttons[index].bounds.top - rx && y < rx + (buttons[index].bounds.top + buttons[index].bounds.height)
                    && x >= buttons[index].bounds.left - exxm && x < buttons[index].bounds.left + buttons[index].bounds.width + exxm) {
                if (index == 0) {
                    if (MainMenuScreen.userName != null && !MainMenuScreen.userName.equals("")) {
                        if (MainMenuScreen.userName != null && !MainMenuScreen.userName.equals("")) {
                            // A name beginning with "sol_" or an empty password shows a message
                            // and does not log in.
                            if (MainMenuScreen.userName.startsWith("sol_")) {
                                TT365.mainView.showDialog(TT365.strings.lookup("username.start.sol"), 0, null);
                                return;
                            }
                            if (MainMenuScreen.password == null || MainMenuScreen.password.equals("")) {
                                TT365.mainView.showDialog(TT365.strings.lookup("password.is.null"), 0, null);
                                return;
                            }
                        }
                        login();
                    } else {
                        // An empty name raises the question dialog instead.
                        TT365.askDialogId = DialogType.EMPTY_USER_NAME;
                        TT365.mainView.log("TT_AskDia");
                    }
                } else if (index == 1) {
                    // Cancel clears the keyboard callback and pendingLogin, and redraws the whole
                    // view.
                    TT365.keyboardCallback = null;
                    pendingLogin = false;
                    TT365.mainView.isReady2();
                }
            }
            return;
        }
        if (accountList != null && accountList.visible && accountList.hasFocus) {
            ListPanel list = accountList;
            // The end of a drag is recorded as a point with flags 2, leaving the scroller to
            // finish the motion.
            if (list.enabled && list.dragging) {
                list.enabled = false;
                list.dragging = false;
                Layout event = new Layout();
                event.flags = 2;
                event.left = x;
                event.top = y;
                event.index = (int) (System.currentTimeMillis() - list.lastTime);
                TT365.scroller.addPoint(event);
            } else {
                list.enabled = false;
                list.dragging = false;
                list.hasFocus = false;
                // The rows noted on touch down are kept here before the list is reset, because a
                // row is only acted on when the release falls on the same row in the same column.
                int pressedRow = list.selectedIndex;
                int pressedDelete = list.markedIndex;
                list.selectedIndex = -1;
                list.markedIndex = -1;
                list.redraw();
                int row = (y - list.bounds.top - list.scrollOffset - 2) / list.itemHeight;
                int deleteRow;
                int selectRow;
                if (row >= 0 && row < TT365.itemNames.length) {
                    if (x > list.iconX - 15) {
                        deleteRow = row;
                        selectRow = -1;
                    } else {
                        deleteRow = -1;
                        selectRow = row;
                    }
                } else {
                    deleteRow = -1;
                    selectRow = -1;
                }
                if (pressedRow != -1 && pressedRow == selectRow) {
                    // The account is switched in TT365 only when a different row is picked.
                    if (TT365.currentItemIndex != row) {
                        TT365.selectAccount(row);
                    }
                    MainMenuScreen.userName = TT365.itemNames[row];
                    // The remembered flag comes from the picked account, and its stored password
                    // is filled in only when that flag is set.
                    if ((TT365.rememberPassword = TT365.accountRememberFlags[row]) > 0) {
                        MainMenuScreen.password = TT365.accountPasswords[row];
                    } else {
                        MainMenuScreen.password = "";
                    }
                    list.visible = false;
                    // The avatar is released so the next draw loads the one for the new name.
                    list.owner.releaseAvatar();
                    list.owner.redrawSurface();
                } else if (pressedDelete != -1 && pressedDelete == deleteRow) {
                    // Deletion waits for confirmation in the dialog, with the row parked in
                    // MainMenuScreen.noSelection.
                    MainMenuScreen.noSelection = row;
                    TT365.askDialogId = DialogType.DELETE_ACCOUNT;
                    TT365.mainView.log("TT_AskDia");
                }
            }
        } else if (settingsMenu != null && settingsMenu.dragging && settingsMenu.touching) {
            // Releases inside an open popup are forwarded only while that popup is tracking a
            // touch.
            settingsMenu.onRelease(x, y);
        } else if (serverMenu != null && serverMenu.pendingTap && serverMenu.dragging) {
            serverMenu.onTouchUp(y);
        } else if (skinMenu != null && skinMenu.dragging && skinMenu.touching) {
            skinMenu.onRelease(x, y);
        } else if (accountArrow != null && accountArrow.pressed) {
            accountArrow.pressed = false;
            accountArrow.drawToSurface();
            // The list opens only if the release is still inside the arrow's hit area.
            if (x >= accountArrow.left && x < bounds.left + bounds.width - 2
                    && y >= accountArrow.top - ChatLayout.lineHeight / 2
                    && y < accountArrow.top + accountArrow.height + ChatLayout.lineHeight / 2) {
                // The list takes its bounds from accountListBox only when it is first created, so
                // later layout changes do not move it.
                if (accountList == null) {
                    accountList = new ListPanel(this, this.mode);
                    accountList.itemHeight = rowHeight;
                    ListPanel list = accountList;
                    int left = accountListBox.left;
                    int top = accountListBox.top;
                    int width = accountListBox.width;
                    int height = accountListBox.height;
                    if (list.bounds.left != left || list.bounds.top != top || list.bounds.width != width
                            || list.bounds.height != height) {
                        list.bounds.left = left;
                        list.bounds.top = top;
                        list.bounds.width = width;
                        list.bounds.height = height;
                    }
                }
                accountList.visible = true;
                accountList.redraw();
                redrawSurface();
            }
        } else if (settingsButton.pressed) {
            settingsButton.pressed = false;
            settingsButton.drawToSurface();
            if (y > settingsBox.top - ChatLayout.lineHeight / 3
                    && y < settingsBox.top + settingsBox.height + ChatLayout.lineHeight / 3
                    && x > settingsBox.left - ChatLayout.lineHeight / 3
                    && x < settingsButton.left + settingsButton.width + ChatLayout.lineHeight / 4) {
                if (settingsMenu == null) {
                    settingsMenu = new ScrollableList(0, ChatLayout.lineHeight / 3, this.mode);
                    // The last status name is left out of the menu. The eight icons map statuses
                    // to the same icons as draw: 1 and 4 share one, 6 and 7 another.
                    String[] names = new String[ChatManager.statusNames.length - 1];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = ChatManager.statusNames[i];
                    }
                    settingsMenu.labels = names;
                    BitmapHolder[] icons = {ChatManager.workers[0], ChatManager.workers[1],
                            ChatManager.workers[2], ChatManager.workers[2], ChatManager.workers[1],
                            ChatManager.workers[2], ChatManager.workers[3], ChatManager.workers[3]};
                    settingsMenu.itemIcons = icons;
                    settingsMenu.listener = this;
                }
                settingsMenu.setRowHeight(ChatLayout.lineHeight + ChatLayout.lineHeight);
                settingsMenu.bounds.height = settingsMenu.getRowHeight() * (ChatManager.statusNames.length - 1) + 5;
                settingsMenu.bounds.width = ChatLayout.lineHeightBelow1 * 6 + ChatLayout.lineHeight / 2;
                // The status menu opens above the status icon, centered on the icon and arrow, and
                // no closer than 5 pixels to the panel's left edge.
                settingsMenu.bounds.top = settingsBox.top - 2 - settingsMenu.bounds.height;
                settingsMenu.bounds.left = settingsBox.left
                        + (settingsBox.width + 2 + ChatLayout.lineHeight + 3 - settingsMenu.bounds.width) / 2;
                if (settingsMenu.bounds.left < bounds.left + 5) {
                    settingsMenu.bounds.left = bounds.left + 5;
                }
                settingsMenu.focusedRow = ChatManager.defaultStatus;
                settingsMenu.dragging = true;
                settingsMenu.redraw();
                redrawSurface();
            }
        } else if (serverArrow.pressed) {
            serverArrow.pressed = false;
            serverArrow.drawToSurface();
            if (y > serverBox.top - ChatLayout.lineHeight / 2
                    && y < serverBox.top + serverBox.height + ChatLayout.lineHeight / 2
                    && x > serverArrow.left - ChatLayout.lineHeight / 4
                    && x < serverBox.left + serverBox.width + ChatLayout.lineHeight / 2) {
                if (serverMenu == null) {
                    serverMenu = new ScrollList(this.mode);
                    serverMenu.items = TT365.languageNames;
                    serverMenu.listener = this;
                }
                serverMenu.setItemHeight(ChatLayout.lineHeight + ChatLayout.lineHeight);
                serverMenu.bounds.height = serverMenu.getItemHeight() * TT365.languageNames.length + 5;
                serverMenu.bounds.width = ChatLayout.lineHeightBelow1 * 6 + 5;
                serverMenu.bounds.top = serverBox.top - 2 - serverMenu.bounds.height;
                // A language menu that would end short of 5 pixels inside the panel's right edge
                // is moved right to end there; a wider menu keeps its centered position.
                serverMenu.bounds.left = serverArrow.left + (serverArrow.width + serverBox.width - serverMenu.bounds.width) / 2;
                if (serverMenu.bounds.left + serverMenu.bounds.width < bounds.left + bounds.width - 5) {
                    serverMenu.bounds.left = bounds.left + bounds.width - 5 - serverMenu.bounds.width;
                }
                serverMenu.pendingTap = true;
                serverMenu.redraw();
                redrawSurface();
            }
        } else {
            if (!phoneMode) {
                // find the hit rectangle; 10 + its index, or -1
                int hit = 0;
                // A walk over buttonRects that yields 10 + index for the first rect containing the
                // release, or -1.
                while (true) {
                    if (hit >= buttonRects.length) {
                        hit = -1;
                        break;
                    }
                    if (buttonRects[hit].contains(x, y)) {
                        hit += 10;
                        break;
                    }
                    hit++;
                }
                // The skin menu opens only when the logo was both pressed and released; its ticks
                // show the current grade, plus row 0 when no custom background file exists.
                if (lastPressed != -1 && lastPressed == hit && lastPressed == 12) {
                    if (skinMenu != null) {
                        for (int i = 0; i < skinMenu.checked.length; i++) {
                            skinMenu.checked[i] = false;
                        }
                        if (skinGrade < 0 || skinGrade > 2) {
                            skinGrade = 2;
                        }
                        skinMenu.checked[skinGrade + 2] = true;
                        if (!new File(TT365.imageDir, "login2.jpg").exists()) {
                            skinMenu.checked[0] = true;
                        }
                    } else {
                        skinMenu = new ScrollableList(0, ChatLayout.lineHeight, this.mode);
                        String[] labels = {"\u9ed8\u8ba4\u80a4\u76ae", "\u6362\u80a4",
                                "\u80a4\u76ae\u8f7b\u5ea6\u892a\u8272", "\u80a4\u76ae\u4e2d\u5ea6\u892a\u8272",
                                "\u80a4\u76ae\u6df1\u5ea6\u892a\u8272"};
                        skinMenu.labels = labels;
                        boolean[] checked = new boolean[5];
                        if (skinGrade < 0 || skinGrade > 2) {
                            skinGrade = 2;
                        }
                        checked[skinGrade + 2] = true;
                        if (!new File(TT365.imageDir, "login2.jpg").exists()) {
                            checked[0] = true;
                        }
                        skinMenu.checked = checked;
                        skinMenu.listener = this;
                    }
                    int rowH = ChatLayout.lineHeight + ChatLayout.lineHeight;
                    skinMenu.setRowHeight(rowH);
                    int menuHeight = rowH * skinMenu.labels.length + 5;
                    // The menu is at least 130 pixels wide, and widened to two line heights plus
                    // the widest label.
                    int menuWidth = 130;
                    Paint paint = ChatLayout.getPaintBelow1();
                    for (int i = 0; i < skinMenu.labels.length; i++) {
                        int labelWidth = ChatLayout.lineHeight * 2 + (int) paint.measureText(skinMenu.labels[i]);
                        if (menuWidth < labelWidth) {
                            menuWidth = labelWidth;
                        }
                    }
                    // The skin menu opens at the release point; the method returns after redrawing
                    // the menu, without redrawing the panel.
                    skinMenu.setBounds(x, y, menuWidth, menuHeight);
                    skinMenu.dragging = true;
                    skinMenu.redraw();
                    return;
                }
                // Any other release redraws the panel, which also clears the pressed logo.
                redrawSurface();
                return;
            }
            phoneMode = false;
            // The call panel opens only if the release is inside the icon; the whole view is
            // redrawn either way, to remove the bevel.
            if (phoneIconRect.contains(x, y)) {
                PhoneCallPanel panel = new PhoneCallPanel(true, this.mode);
                TT365.netClient = panel;
                panel.layoutPanel();
                TT365View.setOverlay(panel, false);
            }
            TT365.mainView.isReady2();
        }
    }

    /**
     * Starts a one-shot refresh 80 milliseconds ahead, giving RefreshTask this screen. A second
     * call before draw clears the timer does nothing.
     */
    public final void scheduleRedraw() {
        if (this.released) {
            return;
        }

        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
            this.refreshTask = new RefreshTask(this);
            this.refreshTimer.schedule(this.refreshTask, 80);
        }
    }

    public final boolean isReady() {
        // Every condition must hold: no overlay, a pending login, the main view mode, and both the
        // main screen and the game board present.
        return TT365View.overlay == null && this.pendingLogin && TT365View.mode == TT365View.MODE_MAIN
                && TT365View.mainScreen != null && MainMenuScreen.gameBoard != null;
    }

    /**
     * True when any of the four popups is open, using the same flags each popup uses for being
     * open.
     */
    public final boolean hasOpenMenu() {
        return settingsMenu != null && settingsMenu.dragging
                || accountList != null && accountList.visible
                || serverMenu != null && serverMenu.pendingTap
                || skinMenu != null && skinMenu.dragging;
    }

    public final void redrawSurface() {

        // try to redraw surface
        try {
            // Nothing is drawn without a surface, or while its frame counter is below both the
            // maximum and the minimum frame counts.
            if (TT365.surfaceView == null || TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames
                    && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
                return;
            }

            // Before stage 3 the whole view is asked to redraw; from stage 3 on only the panel
            // rectangle is locked and repainted by draw.
            if (TT365.surfaceView.stage < 3) {
                TT365.surfaceView.isReady2();
            } else {
                // draw on surface
                Canvas canvas = null;
                boolean canvasReady = false;
                try {
                    canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
                    if (canvas != null) {
                        canvasReady = true;
                        this.draw(canvas);
                    }
                } catch (Throwable ex) {
                }

                // A canvas is unlocked only if it was obtained, and any error in the draw or in
                // posting it is swallowed.
                if (canvasReady) {
                    try {
                        TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
                    } catch (Throwable ex) {
                    }
                }
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * After this, draw loads the avatar again for the current name, or uses the default one.
     */
    public final void releaseAvatar() {
        FrameCursor.release(this.avatar);
        this.avatar = null;
    }

    /**
     * Frees the bitmaps this screen owns. released is set first, so a draw or refresh that arrives
     * later returns before reaching the nulled buttons. The shared icons in ChatManager.workers
     * and TT365.lightIcons are not recycled here.
     */
    public final void release() {
        this.released = true;

        // release bitmaps
        BitmapHolder.recycle(this.bgImage);
        this.bgImage = null;
        FrameCursor.release(this.avatar);
        this.avatar = null;
        for (int i = 0; i < buttons.length; i++) {
            BitmapHolder.recycle(buttons[i].background);
            buttons[i].background = null;
            buttons[i] = null;
        }

        BitmapHolder.recycle(logoIcon);
        logoIcon = null;
        BitmapHolder.recycle(lineImage);
        lineImage = null;
        BitmapHolder.recycle(checkIcon);
        checkIcon = null;
        BitmapHolder.recycle(deleteIcon);
        deleteIcon = null;
        BitmapHolder.recycle(deleteIconPressed);
        deleteIconPressed = null;
        BitmapHolder.recycle(phoneIcon);
        phoneIcon = null;
    }
}
