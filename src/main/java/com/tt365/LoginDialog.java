/*
 * Draws a registration dialog over the main menu surface and collects a user name, a password, a
 * digits field and a gender choice. drawDialog lays out the panel once and builds the tinted
 * background and button bitmaps once. Each time it draws, it stores the rectangles of every box
 * and gender option, and the touch handlers hit-test those rectangles, so a draw must come before
 * any touch. onTouchDown records what was pressed and onTouchUp acts on it. Keyboard text is
 * copied into the static fields by saveInputText, which prepareInput, tick and tryCommit call.
 * release frees the bitmaps.
 */
package com.tt365;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;

import java.io.File;

/**
 * 注册对话框：输入用户名、密码、显示数字和性别。
 */
public final class LoginDialog implements Tickable {
    /** 用户名输入框的位置 */
    public static Frame userNameBox = new Frame();
    /**
     * Screen rectangle of the password field. Each drawDialog call rewrites it, and onTouchDown
     * hit-tests it to open the password keyboard.
     */
    public static Frame passwordBox = new Frame();
    /**
     * Screen rectangle of the digits field. Its width also sets the width of the grey placeholder
     * drawn to its right when there is no photo.
     */
    public static Frame digitsBox = new Frame();
    /**
     * Radio-plus-label rectangle of the first gender option. Both touch handlers widen it by 10
     * pixels above and below and by 5 pixels on each side.
     */
    public static Frame maleBox = new Frame();
    /**
     * Rectangle of the second gender option, rewritten on every draw and widened by the same
     * margins in the touch tests.
     */
    public static Frame femaleBox = new Frame();
    /**
     * Filled from inputField by saveInputText when the digits input mode was open, and drawn as
     * is.
     */
    public static String digitsText = "";
    /**
     * Changes only in onTouchUp, when the same option was pressed and released: pressedIndex 12
     * gives 0 and 13 gives 1. The option that matches is drawn with radioOn.
     */
    public static byte gender = 0; // 性别：0-男，1-女
    /**
     * Static, so the entered name outlives a dialog instance. The register button trims leading
     * and trailing spaces, line breaks and tabs from it in place.
     */
    public static String userName = "";
    /**
     * Filled from inputField3 when connectRetries is 2. It is drawn only as one asterisk per
     * character.
     */
    public static String password = "";

    /** 对话框模式 */
    public int mode = 0;
    public MainMenuScreen host = null;
    /** 对话框的位置和大小信息 */
    public Frame panel = new Frame();
    /** 对话框的文本 */
    public String text = "";
    /** 对话框的背景图片 */
    public BitmapHolder bgImage = null;
    public String hint = "";
    /**
     * Loaded in the constructor from images/radio.png. drawDialog uses it for the gender option
     * that is not selected.
     */
    public BitmapHolder radioOff = null;
    /**
     * Loaded from images/radiochk.png and drawn for the option that matches gender.
     */
    public BitmapHolder radioOn = null;
    /** 对话框内的按钮组件的列表 */
    public TextLabel[] buttons = new TextLabel[2];
    /**
     * Button rectangles, created in drawDialog only when the background picture is built. Until
     * that happens the entries are null, so the touch handlers need such a draw first.
     */
    public HitBox[] hotspots = new HitBox[2];

    /** 按下的按钮区或性别选项的编号（10-13），未按下时为-1 */
    public int pressedIndex = -1;
    /** 对话框头部的高度 */
    public int rowHeight = 36;
    /** 对话框中部输入区的高度 */
    public int formHeight = 235;
    /** 对话框底部按钮区的高度 */
    public int footerHeight = 50;
    /** 分割线图片 */
    public BitmapHolder separatorImage = null;
    /**
     * Set by setPhoto. It is drawn to the right of the digits box, scaled to a height of the line
     * height plus 5.
     */
    public BitmapHolder avatarImage = null;
    public int lastHit = -1;
    public boolean inputActive = false;
    /**
     * True between a touch down and the next touch up.
     */
    public boolean dragging = false;
    /**
     * Cleared by the first drawDialog. After that the panel size and position are kept as first
     * computed.
     */
    public boolean needsLayout = true;
    /**
     * Set by release. setPhoto checks it, so nothing is decoded into a released dialog.
     */
    public boolean released = false;
    public boolean showing = false;

    /**
     * Creates the two buttons, "注册" and "取消", and loads the separator and radio images from
     * assets. Any failure while loading is swallowed, which can leave those holders without
     * bitmaps.
     */
    public LoginDialog(MainMenuScreen host_, int mode_) {
        host = host_;
        mode = 0;

        buttons[0] = new TextLabel("注册", 0);
        buttons[1] = new TextLabel("取消", 0);

        if (separatorImage == null) {
            try {
                separatorImage = new BitmapHolder();
                BitmapHolder.loadFromAssets(separatorImage, TT365.mainView.getResources().getAssets(), "images/ln_line.png", 1);
                radioOff = new BitmapHolder();
                radioOn = new BitmapHolder();
                BitmapHolder.loadFromAssets(radioOff, TT365.mainView.getResources().getAssets(), "images/radio.png", 1);
                BitmapHolder.loadFromAssets(radioOn, TT365.mainView.getResources().getAssets(), "images/radiochk.png", 1);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * 显示等待提示并启动连接服务器的线程
     */
    public static void startLogin() {
        // Called from onTouchUp only after the name and password pass validation and checkNetwork
        // reports a network. connectStep is reset to 0 before the new thread with argument 0 is
        // started.
        String localStr = TT365.strings.lookup("Connecting.wait");
        TT365.mainView.postEventWithLevel("请稍等", localStr, TT365View.waitType);
        TT365.connectStep = 0;
        TT365.connectThread = new ServerConnectThread(0);
        TT365.connectThread.start();
    }

    /**
     * 画更新后的注册对话框，而不是重画整个界面。
     */
    private void redrawOverlay() {
        try {
            // Draws only when the surface view exists and its frame counter has reached minFrames
            // or maxFrames; otherwise the call does nothing.
            if (TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames
                    || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
                // Before stage 3 the whole view is asked to redraw through isReady2, instead of a
                // partial canvas being locked.
                if (TT365.surfaceView.stage < 3) {
                    TT365.surfaceView.isReady2();
                } else {
                    Canvas canvas = null;
                    boolean drawed = false;
                    try {
                        // Only the panel rectangle is locked, so just the dialog area is repainted
                        // and posted.
                        canvas = TT365.surfaceView.holder.lockCanvas(new Rect(panel.left, panel.top, panel.left + panel.width, panel.top + panel.height));
                        if (canvas != null) {
                            // drawed is set before drawing, so the locked canvas is still posted
                            // if drawing throws.
                            drawed = true;
                            // 画对话框
                            drawDialog(canvas);
                        }
                    } catch (Throwable e) {
                    }

                    // Posting is paired with a successful lockCanvas, since a canvas that was
                    // never locked cannot be unlocked and posted.
                    if (drawed) {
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

    /**
     * 结束键盘输入，取回输入框里的文字。
     * @return 如果刚进行了键盘输入则返回true。
     */
    private boolean prepareInput() {
        // Sets inputFinished and pauses the surface if it is playing, then hands off to
        // saveInputText. The result tells callers whether a keyboard session was just closed.
        TT365.inputFinished = true;
        if (TT365.surfaceView != null && TT365.surfaceView.playing) TT365.mainView.pause2();

        // 获取最近一次输入框内用户输入的文字
        boolean inputSaved = saveInputText();
        return inputSaved;
    }

    // 从输入框读取文字并结束输入状态
    private static boolean saveInputText() {
        boolean inputSaved = false;
        // A positive textInputMode means a plain text field is open, and its id decides whether
        // the text goes to userName or to digitsText.
        if (TT365.textInputMode > 0) {
            if (TT365.textInputMode == InputIds.dialogName) {
                userName = TT365.inputField.getText().toString();
            }
            else if (TT365.textInputMode == InputIds.dialogDigits) {
                digitsText = TT365.inputField.getText().toString();
            }
            // Any open text mode counts as saved, even when its id matches neither field. The
            // keyboard is then closed by posting TT_InputE with N.
            inputSaved = true;
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputE", "N");
        }
        else if (TT365.connectRetries > 0) {
            if (TT365.connectRetries == 2) {
                password = TT365.inputField3.getText().toString();
            }
            inputSaved = true;
            TT365.keyboardCallback = null;
            TT365.mainView.postEvent("TT_InputPSWE", "N");
        }
        return inputSaved;
    }

    /**
     * Handles a press. It first closes any open keyboard and keeps its text, then tests the padded
     * buttons, the hotspots, the gender options and the input boxes in that order, and the first
     * match wins.
     */
    public final void onTouchDown(int x, int y) {
        dragging = true;
        // 获取最近一次输入框内用户输入的文字
        boolean inputSaved = prepareInput();
        // 计算按钮点击范围的垂直放大量
        int circleBuffer = panel.top+panel.height-buttons[0].bounds.top-buttons[0].bounds.height;
        if (circleBuffer < 0) circleBuffer = 0;
        // 计算按钮点击范围的水平放大量
        int circleBufferX = circleBuffer;
        // When padding both sides would make the two areas meet, the horizontal padding becomes
        // half the gap. For example, a gap of 30 with padding 20 gives 15 on each side.
        boolean tooClose = buttons[0].bounds.left + buttons[0].bounds.width + circleBuffer > buttons[1].bounds.left - circleBuffer;
        if (tooClose) {
            // 两按钮比较靠近甚至相交，缩小水平放大量
            circleBufferX = (buttons[1].bounds.left - buttons[0].bounds.left - buttons[0].bounds.width)/2;
            // Overlapping buttons give a negative gap, which is clamped to no horizontal padding.
            if (circleBufferX < 0) circleBufferX = 0;
        }
        // 遍历对话框内的button列表
        for (int i = 0; i < buttons.length; i++) {
            if (y >= buttons[i].bounds.top - circleBuffer
                    && y < buttons[i].bounds.top + buttons[i].bounds.height + circleBuffer
                    && x >= buttons[i].bounds.left - circleBufferX
                    && x < buttons[i].bounds.left + buttons[i].bounds.width + circleBufferX) {
                // 当前点到了button
                buttons[i].highlighted = true;
                // If a keyboard was just closed, the whole view is refreshed so the saved text
                // shows; otherwise only the button is repainted. The early return leaves
                // pressedIndex unchanged.
                if (inputSaved) TT365.mainView.isReady2();
                else buttons[i].drawOnSurface();
                return;
            }
        }
        // 检查是否点击了按钮区、性别选项或输入框之一
        boolean toupdate = true;
        // Hotspots hold the button rectangles as codes 10 and 11, and they are reached only when
        // the padded button test has failed.
        if (hotspots[0].contains(x, y)) {
            pressedIndex = 10;
        }
        else if (hotspots[1].contains(x, y)) {
            pressedIndex = 11;
        }
        else if (y > maleBox.top-10 && y < maleBox.top + maleBox.height+10 && x > maleBox.left-5 && x < maleBox.left + maleBox.width+5) {
            pressedIndex = 12;
        }
        else if (y > femaleBox.top-10 && y < femaleBox.top + femaleBox.height+10 && x > femaleBox.left-5 && x < femaleBox.left + femaleBox.width+5) {
            pressedIndex = 13;
        }
        else if (userNameBox.containsPoint(x, y)) {
            // Opening the name keyboard makes this dialog the keyboard callback, posts Y plus the
            // field id, and pauses the surface while typing.
            TT365.keyboardCallback = this;
            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.dialogName);
            TT365.mainView.pause2();
            // Redraws only if an earlier keyboard session was just saved, so its text appears in
            // the dialog.
            toupdate = inputSaved;
        }
        else if (digitsBox.containsPoint(x, y)) {
            TT365.keyboardCallback = this;
            TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.dialogDigits);
            TT365.mainView.pause2();
            toupdate = inputSaved;
        }
        else {
            // The password field posts its own event with Y2. A press on empty space still redraws
            // when a keyboard session was just closed.
            if (passwordBox.containsPoint(x, y)) {
                TT365.keyboardCallback = this;
                TT365.mainView.postEvent("TT_InputPSWE", "Y2");
                TT365.mainView.pause2();
            }
            toupdate = inputSaved;
        }
        // 如果需要画更新后的注册对话框则调用redrawOverlay()
        if (toupdate) redrawOverlay();
    }

    /**
     * 画整个注册对话框。
     * @param canvas
     */
    public final void drawDialog(Canvas canvas) {
        // Paints the panel, the title, four labelled rows and the buttons. While doing so it
        // stores the screen rectangles that the touch handlers test. The first successful call
        // builds bgImage and the button backgrounds from a picture, and later calls reuse them.
        // Every exception is caught and printed, so a failure leaves a partly drawn dialog.
        try {
            if (needsLayout) {
                // 只在第一次画时计算对话框的位置和大小
                needsLayout = false;
                // 对话框的最小宽度
                int minWidth = ChatLayout.lineHeightBelow1 * 9 + 160;
                // A portrait screen gets 5/6 of its width (720 gives 600) but no less than the
                // minimum, and a landscape screen always uses the minimum.
                if (ChatLayout.screenWidth < ChatLayout.screenHeight) {
                    // 屏幕宽度小于高度时对话框宽度取屏幕宽度的5/6，但不小于最小宽度
                    panel.width = ChatLayout.screenWidth * 5/6;
                    if (panel.width < minWidth) panel.width = minWidth;
                }
                else {
                    panel.width = minWidth;
                }
                // 对话框宽度不超过屏幕宽度减4像素
                if (panel.width > ChatLayout.screenWidth - 4) panel.width = ChatLayout.screenWidth - 4;
                // 对话框头部的高度
                rowHeight = 36;
                // The header is 36 pixels or the line height plus 6, whichever is larger.
                if (rowHeight < ChatLayout.lineHeight+6) rowHeight = ChatLayout.lineHeight+6;
                // 对话框底部按钮区的高度
                footerHeight = 50;
                // The footer must hold two line heights plus 10; for example, a line height of 30
                // needs 70 instead of 50.
                if (footerHeight < ChatLayout.lineHeight + 10 + ChatLayout.lineHeight) {
                    footerHeight = ChatLayout.lineHeight + 10 + ChatLayout.lineHeight;
                }
                // 对话框中部输入区的高度，至少容下四行输入框
                formHeight = 235;
                // The form must hold four fields of 1.5 line heights plus 2.5 line heights of
                // spacing. With a line height of 40 that is 60*4+100 = 340, replacing 235.
                if (formHeight < (ChatLayout.lineHeight+ChatLayout.lineHeight/2)*4+ChatLayout.lineHeight*5/2) formHeight = (ChatLayout.lineHeight+ChatLayout.lineHeight/2)*4+ChatLayout.lineHeight*5/2;
                // 对话框的高度计算
                panel.height = rowHeight + formHeight + footerHeight;
                // Height is capped at the screen height minus 10, so on a short screen the three
                // sections together can be taller than the panel.
                if (panel.height > ChatLayout.screenHeight - 10) panel.height = ChatLayout.screenHeight - 10;
                // 对话框的居中位置计算
                panel.left = (ChatLayout.screenWidth - panel.width)/2;
                panel.top = (ChatLayout.screenHeight - panel.height)/2;
            }
            // 取消剪切域
            canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            // 取多尺寸 画笔
            Paint textPainter = ChatLayout.getSizePaint();
            // 字高和字的基线偏移
            int chessLineHeight = ChatLayout.lineHeight, chessLineAscent = ChatLayout.ascent;
            // 输入框的高度
            int fieldHeight = chessLineHeight + chessLineHeight/2;
            // 输入区内各行之间的间隔
            int lineSpace = (formHeight - fieldHeight*4) / 5;
            // 间隔不够时缩小输入框的高度，但不小于字高
            while (lineSpace < 0 && fieldHeight > chessLineHeight) {
                // This loop is reached only when lineHeight is larger than it was at layout time.
                // Java's truncating division ends it once the overflow is under 5; for example,
                // 235-4*59 = -1 divides to 0.
                fieldHeight -= 1;
                lineSpace = (formHeight - fieldHeight*4) / 5;
            }
            if (lineSpace < 0) lineSpace = 0;
            Paint fillPainter2 = ChatLayout.getPaintBelow1();
            // bgImage is built only once. If the picture fails to load it stays null, so each draw
            // tries again and falls back to flat colours.
            if (bgImage == null) {
                // 背景图片缩放到至少对话框大小
                {
                    BitmapHolder bitmap = new BitmapHolder();
                    try {
                        // A login2.jpg in the app files directory takes precedence over the
                        // bundled images/BG3.jpg.
                        File file = new File(TT365.filesDir, "login2.jpg");
                        if (file.exists()) {
                            BitmapHolder.loadFromFile(bitmap, file, 1);
                        } else {
                            BitmapHolder.loadFromAssets(bitmap, TT365.mainView.getResources().getAssets(), "images/BG3.jpg", 1);
                        }
                        int pw = bitmap.width;
                        int ph = bitmap.height;
                        if (pw <= 0 || ph <= 0) {
                            BitmapHolder.recycle(bitmap);
                            bitmap.bitmap = null;
                        }
                        // A picture smaller than the panel in either direction is scaled up by the
                        // branches below. Each side is then raised to at least the panel size.
                        if (pw < panel.width || ph < panel.height) {
                            // 生成适合对话框尺寸的位图
                            int w1;
                            int h1;
                            if (pw >= panel.width) {
                                h1 = panel.width;
                                w1 = panel.width * pw / ph;
                            } else if (ph >= panel.height) {
                                w1 = panel.height;
                                h1 = panel.height * ph / pw;
                            } else {
                                // When both sides are too small, the picture is first scaled to
                                // the panel height: 200x100 for a 600x400 panel gives 800x400. If
                                // it is still too narrow, it is scaled to the panel width instead,
                                // so 100x200 gives 600x1200.
                                h1 = panel.height;
                                w1 = panel.height * pw / ph;
                                if (w1 < panel.width) {
                                    w1 = panel.width;
                                    h1 = panel.width * ph / pw;
                                }
                            }
                            // These clamps make the picture at least as large as the panel,
                            // because the code below reads its pixels at panel-relative positions.
                            if (w1 < panel.width) {
                                w1 = panel.width;
                            }
                            if (h1 < panel.height) {
                                h1 = panel.height;
                            }
                            Bitmap sampleBitmap = null;
                            try {
                                sampleBitmap = Bitmap.createScaledBitmap(bitmap.bitmap, w1, h1, false);
                            } catch (Throwable e) {
                            }
                            // The unscaled original is recycled once the scaled copy replaces it
                            // in the same holder.
                            BitmapHolder.recycle(bitmap);
                            bitmap.bitmap = sampleBitmap;
                            bitmap.width = bitmap.bitmap.getWidth();
                            bitmap.height = bitmap.bitmap.getHeight();
                            bitmap.thumbWidth = bitmap.width;
                            bitmap.thumbHeight = bitmap.height;
                        }

                    } catch (Throwable e) {
                        Log.i("KKK", "ex1=" + e.toString());
                        e.printStackTrace();
                    }
                    if (bitmap.bitmap != null) {
                        // 生成按钮背景和对话框背景
                        try {
                            int w = bitmap.bitmap.getWidth();
                            int h = bitmap.bitmap.getHeight();
                            // All pixels are read into one ARGB array. It is used first to cut out
                            // the button backgrounds and then tinted in place for the panel
                            // background.
                            int[] pixels = new int[w * h];
                            bitmap.bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                            // Running source index shared by both buttons. It also stops the row
                            // loops from reading past the array.
                            int x3 = 0;

                            // build buttons
                            {
                                // Buttons are 1.5 line heights tall and 3 wide, centred in the
                                // footer but kept at least 5 pixels above the panel bottom.
                                int h3Share = chessLineHeight + chessLineHeight/2;
                                int w3Share = chessLineHeight*2 + chessLineHeight;
                                int y3Share = rowHeight+formHeight;
                                y3Share += (panel.height-y3Share-h3Share)/2;
                                if (y3Share + h3Share > (panel.height-5)) {
                                    y3Share = panel.height-5-h3Share;
                                }
                                // Two buttons share the width with three equal gaps. For example,
                                // a panel of 600 and a line height of 30 give a button width of 90
                                // and a gap of (600-180)/3 = 140, so the buttons start at 140 and
                                // 370.
                                int gapX = (panel.width-w3Share*2)/3;

                                // Hotspots are recreated here in panel-relative coordinates and
                                // moved to screen coordinates after their background has been cut.
                                for (int i = 0; i < hotspots.length; i++) {
                                    hotspots[i] = new HitBox();
                                }
                                int x3Share = gapX;
                                for (int i = 0; i < buttons.length; i++) {
                                    hotspots[i].left = x3Share;
                                    hotspots[i].width = w3Share;
                                    hotspots[i].top = y3Share;
                                    hotspots[i].height = h3Share;
                                    x3Share += w3Share + gapX;
                                }

                                // 按钮背景按设置调亮
                                int intensity = LoginScreen.skinGrade * 20 + 5;

                                // Each button background copies its rectangle from the picture and
                                // moves it toward white by intensity percent. skinGrade 1 gives
                                // 25, so a channel of 55 becomes 255-200*75/100 = 105.
                                for (int i = 0; i < buttons.length; i++) {
                                    int[] pixelsBtn = new int[w3Share * h3Share];
                                    int pixdx = 0;
                                    for (int ry = 0; ry < h3Share && x3 < pixels.length; ry++) {
                                        // The row start in the flat array is left + (top+ry)*w,
                                        // using panel-relative values, which is why the panel
                                        // offset is added only after the copy.
                                        x3 = hotspots[i].left + (hotspots[i].top + ry) * w;
                                        for (int rx = 0; rx < w3Share && x3 < pixels.length; x3++) {
                                            int r = (pixels[x3] >> 16) & 0xff;
                                            int g = (pixels[x3] >> 8) & 0xff;
                                            int b = (pixels[x3] >> 0) & 0xff;
                                            r = 255 - (255 - r) * (100 - intensity) / 100;
                                            g = 255 - (255 - g) * (100 - intensity) / 100;
                                            b = 255 - (255 - b) * (100 - intensity) / 100;
                                            // These clamps matter only when intensity falls
                                            // outside 0..100, which happens for skinGrade values
                                            // of 5 and above or below 0.
                                            if (r < 0) {
                                                r = 0;
                                            }
                                            if (r > 255) {
                                                r = 255;
                                            }
                                            if (g < 0) {
                                                g = 0;
                                            }
                                            if (g > 255) {
                                                g = 255;
                                            }
                                            if (b < 0) {
                                                b = 0;
                                            }
                                            if (b > 255) {
                                                b = 255;
                                            }
                                            // Alpha is kept from the source pixel and the tinted
                                            // channels are ORed in. The pixdx bound keeps the
                                            // writes inside the button array.
                                            if (pixdx < pixelsBtn.length) {
                                                pixelsBtn[pixdx] = pixels[x3];
                                                pixelsBtn[pixdx] &= 0xff000000;
                                                pixelsBtn[pixdx] |= (r << 16);
                                                pixelsBtn[pixdx] |= (g << 8);
                                                pixelsBtn[pixdx] |= (b << 0);
                                            }
                                            rx++;
                                            pixdx++;
                                        }
                                    }
                                    buttons[i].background = new BitmapHolder();
                                    // RGB_565 stores no alpha, so the kept alpha byte has no
                                    // effect on the button bitmap.
                                    buttons[i].background.bitmap = Bitmap.createBitmap(pixelsBtn, w3Share, h3Share, Bitmap.Config.RGB_565);
                                    buttons[i].bounds.width = w3Share;
                                    buttons[i].bounds.height = h3Share;
                                    // From here on, hotspot positions are in screen coordinates,
                                    // the same space as the touch coordinates compared against
                                    // them.
                                    hotspots[i].left += panel.left;
                                    hotspots[i].top += panel.top;
                                }
                            }

                            // 调整对话框背景的明暗
                            int intensity = 100 - (LoginScreen.skinGrade * 20 + 5);
                            // The panel tint uses the complement, so skinGrade 1 gives 75 percent.
                            // Picture row i lines up with panel row i because the picture is drawn
                            // at the panel's top-left corner.
                            int idx = 0;
                            for (int i = 0; i < h && idx < pixels.length; i++) {
                                for (int n = 0; n < w && idx < pixels.length; n++, idx++) {
                                    // Header rows scale red and green and force blue to full; for
                                    // example, red 200 at 75 percent becomes 150.
                                    if (i < rowHeight) { // 头部变暗，蓝色取满
                                        int r = (pixels[idx] >> 16) & 0xff;
                                        int g = (pixels[idx] >> 8) & 0xff;
                                        r = r * intensity / 100;
                                        g = g * intensity / 100;
                                        int b = 0xff;
                                        pixels[idx] &= 0xff000000;
                                        pixels[idx] |= (r << 16);
                                        pixels[idx] |= (g << 8);
                                        pixels[idx] |= (b << 0);
                                    } else if (i < rowHeight + formHeight) { // 输入区调亮
                                        int r = (pixels[idx] >> 16) & 0xff;
                                        int g = (pixels[idx] >> 8) & 0xff;
                                        int b = (pixels[idx] >> 0) & 0xff;
                                        // Form rows keep only 20 percent of their distance from
                                        // white, so a channel of 55 becomes 255-200*20/100 = 215.
                                        r = 255 - (255 - r) * 20 / 100;
                                        g = 255 - (255 - g) * 20 / 100;
                                        b = 255 - (255 - b) * 20 / 100;
                                        if (r < 0) {
                                            r = 0;
                                        }
                                        if (r > 255) {
                                            r = 255;
                                        }
                                        if (g < 0) {
                                            g = 0;
                                        }
                                        if (g > 255) {
                                            g = 255;
                                        }
                                        if (b < 0) {
                                            b = 0;
                                        }
                                        if (b > 255) {
                                            b = 255;
                                        }
                                        pixels[idx] &= 0xff000000;
                                        pixels[idx] |= (r << 16);
                                        pixels[idx] |= (g << 8);
                                        pixels[idx] |= (b << 0);
                                    } else { // 底部按钮区变暗
                                        int r = (pixels[idx] >> 16) & 0xff;
                                        int g = (pixels[idx] >> 8) & 0xff;
                                        int b = (pixels[idx] >> 0) & 0xff;
                                        // Footer rows are scaled by half the intensity; at 75, a
                                        // channel of 200 becomes 200*75/200 = 75.
                                        b = b * intensity / 200;
                                        r = r * intensity / 200;
                                        g = g * intensity / 200;
                                        pixels[idx] &= 0xff000000;
                                        pixels[idx] |= (r << 16);
                                        pixels[idx] |= (g << 8);
                                        pixels[idx] |= (b << 0);
                                    }
                                }
                            }

                            bgImage = new BitmapHolder();
                            // The new bitmap is built from the tinted array, so bgImage does not
                            // share the source bitmap that is recycled below.
                            bgImage.bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.RGB_565);
                            bgImage.width = bgImage.bitmap.getWidth();
                            bgImage.height = bgImage.bitmap.getHeight();
                            bgImage.thumbWidth = bgImage.width;
                            bgImage.thumbHeight = bgImage.height;

                        } catch (Throwable e) {
                            Log.i("KKK", "ex1=" + e.toString());
                            e.printStackTrace();
                        }
                        // The source holder is recycled whether or not building succeeded.
                        BitmapHolder.recycle(bitmap);
                    }
                }
            }
            fillPainter2.setARGB(255, 255, 255, 255);

            // Without a background image the panel falls back to a white rounded border, a dark
            // grey header and form, a light grey footer and the separator line. No buttons are
            // drawn in this branch.
            if (bgImage == null || bgImage.bitmap == null) {
                // 圆角矩形的圆角半径为3像素
                canvas.drawRoundRect(new RectF(panel.left, panel.top, panel.left + panel.width, panel.top + panel.height), 3, 3, fillPainter2);

                // 头部和输入区的背景
                fillPainter2.setARGB(255, 66, 69, 74);
                canvas.drawRect(panel.left+1, panel.top+1, panel.left + panel.width-1, panel.top + rowHeight + formHeight, fillPainter2);

                // 底部按钮区的背景
                fillPainter2.setARGB(255, 189, 190, 189);
                canvas.drawRect(panel.left+1, panel.top + rowHeight + formHeight, panel.left + panel.width-1, panel.top + panel.height-1, fillPainter2);

                // 画分隔线
                separatorImage.drawable.setBounds(panel.left+1, panel.top + rowHeight-1, panel.left+1 + panel.width-2, panel.top + rowHeight-1 + 1);
                separatorImage.drawable.draw(canvas);
            }
            else {
                // A white rounded rectangle one pixel larger than the panel forms the border
                // around the picture.
                canvas.drawRoundRect(new RectF(panel.left-1, panel.top-1, panel.left + panel.width+1, panel.top + panel.height+1), 3, 3, fillPainter2);
                // 剪切到对话框范围
                canvas.clipRect(panel.left, panel.top, panel.left + panel.width, panel.top + panel.height, Region.Op.INTERSECT);
                // draw background
                canvas.drawBitmap(bgImage.bitmap, panel.left, panel.top, null);
                // draw buttons
                for (int i = 0; i < buttons.length; i++) {
                    // Buttons are placed at the hotspot rectangles on every draw, before being
                    // painted over the background.
                    buttons[i].setBounds(hotspots[i].left, hotspots[i].top, hotspots[i].width, hotspots[i].height);
                    buttons[i].drawContent(canvas);
                }
                // 取消剪切域
                canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            }

            // 标题
            textPainter.setARGB(255, 255, 255, 255);
            // The title baseline centres one line of text in the header: top + (rowHeight -
            // lineHeight)/2 + ascent.
            canvas.drawText("注册", panel.left + 8, panel.top + (rowHeight-chessLineHeight)/2 + chessLineAscent, textPainter);

            // 各行标签都按“显示数字”的宽度对齐
            int labelWidth = (int)textPainter.measureText("显示数字");
            // Every label is spread across the width of the widest label, and each input box
            // starts after that width plus the colon.
            int labelColonWidth = (int)textPainter.measureText("显示数字：");

            // 用户名

            {
                String hint = "用户名";
                String hintf = "：";
                // Row k starts at top + rowHeight + lineSpace + k*(fieldHeight + lineSpace), and
                // this first row uses k = 0.
                int dy = panel.top + rowHeight + lineSpace;
                int x1 = panel.left + 15;
                int y1 = dy + (fieldHeight-chessLineHeight)/2 + chessLineAscent;
                textPainter.setARGB(255, 0, 0, 0);
                TT365.drawSpacedText(canvas, textPainter, hint, x1, y1, labelWidth);
                canvas.drawText(hintf, x1+labelWidth, y1, textPainter);
                x1 += labelColonWidth;
                fillPainter2.setARGB(255, 255, 255, 255);
                // Input boxes end 25 pixels before the panel's right edge, and the same edge sets
                // the stored width.
                canvas.drawRect(x1, dy, panel.left + panel.width-25, dy + fieldHeight, fillPainter2);
                String username = userName;
                if (username == null) username = "";
                canvas.drawText(username, x1+2, y1, textPainter);
                fillPainter2.setARGB(255, 0, 64, 0);
                fillPainter2.setStyle(Paint.Style.STROKE);
                canvas.drawRect(x1, dy, panel.left + panel.width-25, dy + fieldHeight, fillPainter2);
                fillPainter2.setStyle(Paint.Style.FILL);
                // Recording the box while drawing keeps the touch test in step with what is on
                // screen.
                userNameBox.left = x1;
                userNameBox.top = dy;
                userNameBox.height = fieldHeight;
                userNameBox.width = panel.left + panel.width-25 - x1;
            }

            // 密码

            {
                String hint = "密码";
                String hintf = "：";
                // The second row adds one step of fieldHeight + lineSpace.
                int dy = panel.top + rowHeight + lineSpace + (fieldHeight + lineSpace);
                int x1 = panel.left + 15;
                int y1 = dy + (fieldHeight-chessLineHeight)/2 + chessLineAscent;
                textPainter.setARGB(255, 0, 0, 0);
                TT365.drawSpacedText(canvas, textPainter, hint, x1, y1, labelWidth);
                canvas.drawText(hintf, x1+labelWidth, y1, textPainter);
                x1 += labelColonWidth;
                fillPainter2.setARGB(255, 255, 255, 255);
                canvas.drawRect(x1, dy, panel.left + panel.width-25, dy + fieldHeight, fillPainter2);
                // 密码显示为星号
                StringBuffer buf = new StringBuffer();
                if (password == null) password = "";
                // Only the length of the password reaches the screen.
                for (int i = 0; i < password.length(); i++) buf.append("*");
                String masked = buf.toString();
                if (masked == null) masked = "";
                textPainter.setARGB(255, 0, 0, 0);
                canvas.drawText(masked, x1+2, y1+3, textPainter);
                fillPainter2.setARGB(255, 0, 64, 0);
                fillPainter2.setStyle(Paint.Style.STROKE);
                canvas.drawRect(x1, dy, panel.left + panel.width-25, dy + fieldHeight, fillPainter2);
                fillPainter2.setStyle(Paint.Style.FILL);
                passwordBox.left = x1;
                passwordBox.width = panel.left + panel.width-25 - x1;
                passwordBox.top = dy;
                passwordBox.height = fieldHeight;
            }

            // 显示数字

            {
                String hint = "显示数字";
                String hintf = "：";
                // The third row adds two steps.
                int dy = panel.top + rowHeight + lineSpace + (fieldHeight + lineSpace) + (fieldHeight + lineSpace);
                int x1 = panel.left + 15;
                int y1 = dy + (fieldHeight-chessLineHeight)/2 + chessLineAscent;
                textPainter.setARGB(255, 0, 0, 0);
                TT365.drawSpacedText(canvas, textPainter, hint, x1, y1, labelWidth);
                canvas.drawText(hintf, x1+labelWidth, y1, textPainter);
                x1 += labelColonWidth;
                fillPainter2.setARGB(255, 255, 255, 255);
                // The digits box takes half the space between the label and the right margin,
                // minus 10 pixels, which leaves room for the picture.
                canvas.drawRect(x1, dy, x1 + (panel.left + panel.width-25-x1)/2 - 10, dy + fieldHeight, fillPainter2);
                String digits = digitsText;
                if (digits == null) digits = "";
                textPainter.setARGB(255, 0, 0, 0);
                canvas.drawText(digits, x1+2, y1, textPainter);
                fillPainter2.setARGB(255, 0, 64, 0);
                fillPainter2.setStyle(Paint.Style.STROKE);
                canvas.drawRect(x1, dy, x1 + (panel.left + panel.width-25-x1)/2 - 10, dy + fieldHeight, fillPainter2);
                fillPainter2.setStyle(Paint.Style.FILL);
                digitsBox.left = x1;
                digitsBox.width = (panel.left + panel.width-25-x1)/2 - 10;
                digitsBox.top = dy;
                digitsBox.height = fieldHeight;

                // 输入框右边的图片，没有图片时画灰色方块
                if (avatarImage != null && avatarImage.bitmap != null) {
                    // The picture keeps its aspect ratio at a height of the line height plus 5; a
                    // 100x50 picture at a line height of 30 is 70 wide.
                    x1 = digitsBox.left + digitsBox.width + 20;
                    int sx = (chessLineHeight+5)*avatarImage.width/avatarImage.height;
                    dy = dy + (fieldHeight-chessLineHeight-5)/2;
                    avatarImage.drawable.setBounds(x1, dy, sx+x1, dy + chessLineHeight + 5);
                    avatarImage.drawable.draw(canvas);
                }
                else {
                    // The placeholder is as wide as the digits box and starts 20 pixels to its
                    // right.
                    fillPainter2.setARGB(255, 64, 64, 64);
                    dy = dy + (fieldHeight-chessLineHeight-5)/2 + 1;
                    canvas.drawRect(digitsBox.left + digitsBox.width + 20, dy, digitsBox.left + digitsBox.width + 20 + digitsBox.width, dy + chessLineHeight + 5, fillPainter2);
                }
            }

            // 性别

            {
                String hint = "性别";
                String hintf = "：";
                // The fourth row adds three steps.
                int dy = panel.top + rowHeight + lineSpace + (fieldHeight + lineSpace) + (fieldHeight + lineSpace) + (fieldHeight + lineSpace);
                int x1 = panel.left + 15;
                int y1 = dy + (fieldHeight-chessLineHeight)/2 + chessLineAscent;
                textPainter.setARGB(255, 0, 0, 0);
                TT365.drawSpacedText(canvas, textPainter, hint, x1, y1, labelWidth);
                canvas.drawText(hintf, x1+labelWidth, y1, textPainter);
                // The radio options start half a line height after the colon.
                x1 += (labelColonWidth + chessLineHeight/2);

                {
                    // 单选框的边长不小于25像素
                    int x2 = x1;
                    int w2 = chessLineHeight < 25 ? 25 : chessLineHeight;
                    // The radio is centred in the row by (fieldHeight - w2)/2.
                    int y2 = dy + (fieldHeight-w2)/2;
                    BitmapHolder bitmap = radioOff;
                    if (gender == 0) bitmap = radioOn;
                    // While this option is pressed (pressedIndex 12), the radio is inset 2 pixels
                    // on each side.
                    int xShift = (pressedIndex == 12 ? 2 : 0);
                    bitmap.drawable.setBounds(x2+xShift, y2+xShift, x2+w2-xShift, y2+w2-xShift);
                    bitmap.drawable.draw(canvas);
                    y1 = dy + (fieldHeight-chessLineHeight)/2 + chessLineAscent;
                    textPainter.setARGB(255, 0, 0, 0);
                    canvas.drawText("男", x2+w2+4, y1, textPainter);
                    maleBox.left = x1;
                    // The hit box covers the radio, a 4-pixel gap and one line height for the
                    // label.
                    maleBox.width = w2+4+chessLineHeight;
                    maleBox.top = dy;
                    maleBox.height = fieldHeight;
                    // The next option starts after that box plus two thirds of a line height.
                    x1 += (w2+4+chessLineHeight+chessLineHeight*2/3);
                }

                {
                    int x2 = x1;
                    int w2 = chessLineHeight < 25 ? 25 : chessLineHeight;
                    int y2 = dy + (fieldHeight-w2)/2;
                    BitmapHolder bitmap = radioOff;
                    if (gender == 1) bitmap = radioOn;
                    // The inset for this option shows while pressedIndex is 13.
                    int xShift = (pressedIndex == 13 ? 2 : 0);
                    bitmap.drawable.setBounds(x2+xShift, y2+xShift, x2+w2-xShift, y2+w2-xShift);
                    bitmap.drawable.draw(canvas);
                    y2 = dy + (fieldHeight-chessLineHeight)/2 + chessLineAscent;
                    textPainter.setARGB(255, 0, 0, 0);
                    canvas.drawText("女", x2+w2+4, y2, textPainter);
                    femaleBox.left = x1;
                    femaleBox.width = w2+4+chessLineHeight;
                    femaleBox.top = dy;
                    femaleBox.height = fieldHeight;
                }
            }
            return;
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * 用字节数据设置输入框旁显示的图片
     *
     * @param picData
     */
    public final void setPhoto(byte[] picData) {
        // Does nothing after release. Otherwise the old picture is recycled and the holder reused,
        // and picData must not be null because its length is read.
        if (!released) {
            BitmapHolder.recycle(avatarImage);
            if (avatarImage == null) {
                avatarImage = new BitmapHolder();
            }
            avatarImage.bitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length);
            // Bytes that do not decode leave the holder without a bitmap, so the grey placeholder
            // is drawn and the old drawable is not redrawn.
            if (avatarImage.bitmap == null) {
                redrawOverlay();
                return;
            }
            avatarImage.drawable = new BitmapDrawable(avatarImage.bitmap);
            avatarImage.width = avatarImage.bitmap.getWidth();
            avatarImage.height = avatarImage.bitmap.getHeight();
            avatarImage.thumbWidth = avatarImage.width;
            avatarImage.thumbHeight = avatarImage.height;
            redrawOverlay();
        }
    }

    // 取回输入框里的文字，有输入时重画界面
    @Override
    public final void tick() {
        // Called through Tickable. It polls for keyboard text and refreshes the whole view when
        // any was taken, without the surface pause that prepareInput does.
        if (saveInputText()) TT365.mainView.isReady2();
    }

    /**
     * Handles a release. A highlighted button acts only if the release lands inside its padded
     * area. Otherwise a gender option takes effect when the press and the release hit the same
     * option.
     */
    public final void onTouchUp(int x, int y) {
        dragging = false;
        // 遍历对话框内的button列表
        for (int i = 0; i < buttons.length; i++) {
            // Only a button highlighted by onTouchDown is considered. It is unhighlighted and
            // repainted before acting.
            if (!buttons[i].highlighted) continue;
            buttons[i].highlighted = false;
            buttons[i].drawOnSurface();
            // 计算按钮点击范围的垂直放大量
            int circleBuffer = panel.top+panel.height-buttons[0].bounds.top-buttons[0].bounds.height;
            if (circleBuffer < 0) circleBuffer = 0;
            // 计算按钮点击范围的水平放大量
            int circleBufferX = circleBuffer;
            boolean tooClose = buttons[0].bounds.left + buttons[0].bounds.width + circleBuffer > buttons[1].bounds.left - circleBuffer;
            if (tooClose) {
                // 两按钮比较靠近甚至相交，缩小水平放大量
                circleBufferX = (buttons[1].bounds.left - buttons[0].bounds.left - buttons[0].bounds.width)/2;
                if (circleBufferX < 0) circleBufferX = 0;
            }
            if (y >= buttons[i].bounds.top - circleBuffer
                    && y < buttons[i].bounds.top + buttons[i].bounds.height + circleBuffer
                    && x >= buttons[i].bounds.left - circleBufferX
                    && x < buttons[i].bounds.left + buttons[i].bounds.width + circleBufferX) {
                // The register button checks, in order, for an empty name, reserved prefixes,
                // whitespace trimming and embedded whitespace, an empty password, and then the
                // network. It shows one message for the first failure.
                if (i == 0) {
                    // 检查用户名，去掉开头和结尾的空白字符
                    String str2;
                    if (userName == null || userName.equals("")) str2 = null;
                    else if (userName.startsWith("sol_")) str2 = "用户名不能以\"sol_\"开头！";
                    else if (userName.startsWith("游客")) str2 = "用户名不能以\"游客\"开头！";
                    else {
                        // Spaces are trimmed first, then line breaks, then tabs, each at the start
                        // and then the end, and each trim shows a tip. For example, "\t abc" loses
                        // only its tab and then fails the space check.
                        if (userName.startsWith(" ")) {
                            TT365.mainView.showTip("自动删除用户名里开头的空格。");
                            while (userName.startsWith(" ")) userName = userName.substring(1);
                        }
                        if (userName.endsWith(" ")) {
                            TT365.mainView.showTip("自动删除用户名里结尾的空格。");
                            while (userName.endsWith(" ")) {
                                int st = userName.length();
                                userName = userName.substring(0, st-1);
                            }
                        }
                        if (userName.startsWith("\r") || userName.startsWith("\n")) {
                            TT365.mainView.showTip("自动删除用户名里开头的回车符。");
                            while (userName.startsWith("\r") || userName.startsWith("\n")) userName = userName.substring(1);
                        }
                        if (userName.endsWith("\r") || userName.endsWith("\n")) {
                            TT365.mainView.showTip("自动删除用户名里结尾的回车符。");
                            while (userName.endsWith("\r") || userName.endsWith("\n")) {
                                int st = userName.length();
                                userName = userName.substring(0, st-1);
                            }
                        }
                        if (userName.startsWith("\t")) {
                            TT365.mainView.showTip("自动删除用户名里开头的Tab符。");
                            while (userName.startsWith("\t")) userName = userName.substring(1);
                        }
                        if (userName.endsWith("\t")) {
                            TT365.mainView.showTip("自动删除用户名里结尾的Tab符。");
                            while (userName.endsWith("\t")) {
                                int st = userName.length();
                                userName = userName.substring(0, st-1);
                            }
                        }
                        if (userName.indexOf(" ") != -1 || userName.indexOf(" ") != -1) str2 = "用户名里不能含有空格！";
                        else if (userName.indexOf("\t") != -1 || userName.indexOf("\t") != -1) str2 = "用户名里不能含有Tab符！";
                        else if (userName.indexOf("\r") != -1 || userName.indexOf("\n") != -1) str2 = "用户名里不能含有回车符！";
                        else str2 = null;
                    }
                    // Emptiness is tested again after trimming, so a name made only of spaces asks
                    // for a user name.
                    if (userName == null || userName.equals("")) {
                        TT365.mainView.showDialog("请输入用户名！", 0, null);
                    }
                    else if (str2 != null) {
                        TT365.mainView.showDialog(str2, 0, null);
                    }
                    else if (password == null || password.equals("")) {
                        TT365.mainView.showDialog("请输入密码！", 0, null);
                    }
                    else {
                        // Network state is refreshed before each attempt. When offline,
                        // askWhenOffline decides between the ask dialog with askAction 5 and the
                        // network problem message.
                        TT365.networkAvailable = TT365.checkNetwork();
                        if (!TT365.networkAvailable) {
                            if (TT365.askWhenOffline) {
                                TT365.instance.askAction = 5;
                                TT365.askDialogId = DialogType.noNetwork;
                                TT365.mainView.log("TT_AskDia");
                            }
                            else {
                                String localStr = TT365.strings.lookup("Net.Set.Problem.");
                                TT365.mainView.showDialog(localStr, 11, null);
                            }
                        }
                        else startLogin();
                    }
                }
                else if (i == 1) {
                    // Cancel drops the keyboard callback, clears MainMenuScreen.chessBoard,
                    // refreshes the view and releases this dialog's bitmaps.
                    TT365.keyboardCallback = null;
                    inputActive = false;
                    MainMenuScreen.chessBoard = null;
                    TT365.mainView.isReady2();
                    release();
                }
            }
            return;
        }
        // pressedIndex is cleared and the dialog redrawn so that the pressed inset on a radio
        // disappears.
        int prevIndex = pressedIndex;
        pressedIndex = -1;
        if (prevIndex != -1) {
            // 重画对话框
            redrawOverlay();
        }
        // The release position is classified with the same targets and margins as onTouchDown.
        int hitIndex = -1;
        for (int i = 0; i < hotspots.length; i++) {
            if (hotspots[i].contains(x, y)) {
                hitIndex = 10 + i;
                break;
            }
        }
        if (hitIndex == -1) {
            if (y > maleBox.top-10 && y < maleBox.top + maleBox.height+10 && x > maleBox.left-5 && x < maleBox.left + maleBox.width+5) {
                hitIndex = 12;
            }
            else if (y > femaleBox.top-10 && y < femaleBox.top + femaleBox.height+10 && x > femaleBox.left-5 && x < femaleBox.left + femaleBox.width+5) {
                hitIndex = 13;
            }
        }
        // Gender changes only when the release hits the option that was pressed. A prevIndex of -1
        // never equals 12 or 13, so a release with no press changes nothing.
        if (prevIndex == -1 || prevIndex == hitIndex) {
            if (prevIndex == 12) {
                gender = 0;
                // 重画对话框
                redrawOverlay();
            }
            else if (prevIndex == 13) {
                gender = 1;
                // 重画对话框
                redrawOverlay();
            }
        }
    }

    /**
     * Frees every bitmap and sets the buttons to null. The touch handlers read buttons[0], so the
     * dialog must not get touches afterward. The static input fields are kept.
     */
    public final void release() {
        released = true;
        BitmapHolder.recycle(bgImage);
        bgImage = null;
        BitmapHolder.recycle(radioOff);
        radioOff = null;
        BitmapHolder.recycle(radioOn);
        radioOn = null;
        for (int i=0; i<buttons.length; i++) {
            BitmapHolder.recycle(buttons[i].background);
            buttons[i].background = null;
            buttons[i] = null;
        }
        BitmapHolder.recycle(separatorImage);
        separatorImage = null;
        BitmapHolder.recycle(avatarImage);
        avatarImage = null;
    }

    /**
     * Closes any open keyboard, keeps its text and repaints only the dialog. It returns whether
     * text was taken.
     */
    public final boolean tryCommit() {
        // 获取最近一次输入框内用户输入的文字
        boolean inputSaved = prepareInput();
        if (inputSaved) redrawOverlay();
        return inputSaved;
    }
}
