/*
 * Draws the app's one drawing surface and routes input to it. Each full repaint (isReady2 calling
 * onDraw) shows one of three things, in order of priority: an overlay region, the main menu screen
 * when mode is MODE_MAIN, or the selected entry of a shared panel list with a scrollable tab strip
 * across the top. onTouchEvent packs touches into IntTriple tasks for handleTouchAction, which
 * sends them to the same target onDraw would draw. Most state is static and shared with other
 * classes, and requests for widget work are posted to the static handler as a Bundle under a
 * string key. A background thread, started by the first paint, keeps re-posting the show command
 * for the open text box, which is an EditText laid over a drawn box with AbsoluteLayout
 * parameters.
 */
package com.tt365;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.Toast;

import com.tt365.call.CallDialog;
import com.tt365.call.CallListener;
import com.tt365.call.PhoneCallPanel;
import com.tt365.call.Settings;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.net.Callback;
import com.tt365.net.ChatManager;
import com.tt365.net.ContactPicker;
import com.tt365.net.DoneCallback;
import com.tt365.net.GroupInfoScreen;
import com.tt365.net.GroupNewsPanel;
import com.tt365.net.ProfileEditor;
import com.tt365.net.Task;
import com.tt365.album.CreateDirDialog;
import com.tt365.album.QuestionDialog;
import com.tt365.chat.frame.ChatPanel;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileSavePanel;
import com.tt365.util.Frame;

import java.util.ArrayList;
import java.util.Timer;

/**
 * onDone, onFinished and execute are three completion callbacks with the same body, and run() is
 * the background loop started by startUpdateThread.
 */
public class TT365View extends MySurfaceView implements SurfaceHolder.Callback,
        Callback, Task, DoneCallback, Runnable {
    /**
     * At most one spinner exists at a time: showProgressDialog dismisses the previous one before
     * creating another, and dismissProgressDialog sets this to null even when dismiss fails.
     */
    public static ProgressDialog progressDialog = null;
    public static AlertDialog alertDialog = null;
    /**
     * Every constructor call replaces this, so every static posting method sends to the handler of
     * the most recently built view. It is null until the first view is constructed.
     */
    public static Handler handler = null;
    /**
     * Drawn and given touches while mode is MODE_MAIN and no overlay is set. createMainScreen
     * replaces it.
     */
    public static MainMenuScreen mainScreen = null;
    /**
     * Must be set before createPlazaPanel runs. Its hit areas also place the status and note input
     * boxes in updateInputField.
     */
    public static BackgroundScreen plazaScreen = null;
    /**
     * While non-null, this region takes all drawing and touch input from both the main screen and
     * the panels.
     */
    public static CanvasRegion overlay = null;
    /**
     * Stack of overlays hidden by newer ones. setOverlay pushes the current overlay here and
     * popOverlay restores the last one pushed, so nested overlays unwind in reverse order.
     */
    public static ArrayList pendingOverlays = new ArrayList();

    /**
     * The mode value that makes onDraw and handleTouchAction use mainScreen. Any other value
     * selects panel mode with the tab strip.
     */
    public static int MODE_MAIN = 1;
    public static int waitType = 2;
    /**
     * Monitor for mode in setMode and getMode.
     */
    public static Object lock = new Object();
    public static int mode = TT365View.MODE_MAIN;
    public static byte[] buffer = new byte[15];
    public static int counter = 0;
    public static boolean flagW = false;
    public static byte flagByte = 0;
    public static boolean initialized = false;
    /**
     * Index of the selected entry in panels. It can point past the end after removals; getPanel
     * pulls it back to the last entry when asked for exactly this index, and clampSelectedIndex
     * does the same directly.
     */
    public static int currentIndex = 0;
    /**
     * Shared list of ListItem tabs. Every method that walks it synchronizes on the list itself, so
     * resetPanels must have created it first. Entry 0 is the fixed first tab and is never scrolled
     * out of the strip.
     */
    public static ArrayList panels = null;
    /**
     * How many tabs after entry 0 are scrolled off the left of the strip. onDraw lays out entries
     * 1 to scrollOffset off screen.
     */
    public static int scrollOffset = 0;
    /**
     * How many tabs after entry 0 fit in the strip. Each panel-mode draw recomputes it, and touch
     * handling uses it to hit-test tabs and to decide whether the right arrow is live.
     */
    public static int visibleCount = 4;
    public static String textE = "";
    public static BitmapHolder imageF = null;
    public static BitmapHolder imageG = null;
    /**
     * Picks the title in showAddGroupMemberDialog. 0 and 1 select the two titles; any other value
     * leaves the title empty.
     */
    public static int inviteMode = 0;
    public static ColorPickerDialog colorPicker = null;
    /**
     * Supplies the starting colour for showColorPicker and must be set before that call.
     */
    public static ValueHolder colorSource = null;
    public static CallDialog dialogHost = null;
    public static CallListener callListener = null;
    public static String textS = "";
    public static String textT = "";
    public static int layoutMode = 1;
    public static byte touchState = 0;
    public static boolean active = true;

    public static boolean paused = false;

    /**
     * Holds a DialogHolder for each dialog shown by showMessageDialog, newest last. Entries leave
     * through removeDialog, or when a newer state 10 dialog replaces older ones.
     */
    public static ArrayList dialogQueue = new ArrayList();

    /**
     * Prefilled into the name box by showAddFriendDialog.
     */
    public static String pendingFriendName = "";
    public static String pendingMessage = "";

    public Context context = null;
    /**
     * Set when a press is rejected for coming too fast. While it is set, onTouchEvent drops every
     * event until the matching ACTION_UP clears it.
     */
    public boolean touchBusy = false;
    /**
     * The thread running run(). startUpdateThread creates it once, and isReady2 calls
     * startUpdateThread after a successful paint.
     */
    public Thread uiThread = null;
    /**
     * Ends the loop in run() once set, and stops startUpdateThread from starting a thread.
     */
    public boolean stopped = false;
    /**
     * Runs parallel to pendingTargets: entry i holds "OK:" plus a message meant for the panel at
     * entry i there. showDialog fills both when that panel was not selected.
     */
    public ArrayList pendingCommands = new ArrayList();
    public ArrayList pendingTargets = new ArrayList();
    public BoardView chatView = null;
    /**
     * Set when a press lands in the tab strip. Later moves are then ignored, and the release is
     * treated as the end of a strip press even if the finger ends below the strip.
     */
    public boolean tabBarTouch = false;

    // 构造函数，传入activity上下文，初始化表面视图
    public TT365View(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        // The drawing methods lock the holder inherited from MySurfaceView. Registering this view
        // as its callback makes surfaceChanged run whenever the surface gets a size, and layout is
        // done there.
        super.holder = getHolder();
        super.holder.addCallback(this);
        setFocusable(true);
        // Rebinds the static handler to this view. Every posting method below reads the static
        // field when it is called, not when it was built.
        handler = new MessageDispatchHandler(this);
        GridTable.pcIcon = new BitmapHolder();
        GridTable.otherIcon = new BitmapHolder();
        GridTable.defaultIcon = new BitmapHolder();
        GridTable.altIcon = new BitmapHolder();
        // The four icons go into static GridTable holders on each construction, so building a
        // second view reloads and replaces them.
        BitmapHolder.loadFromAssets(GridTable.pcIcon, getResources().getAssets(),
                "images/gpc.png", 1);
        BitmapHolder.loadFromAssets(GridTable.otherIcon, getResources().getAssets(),
                "images/gphone.png", 1);
        BitmapHolder.loadFromAssets(GridTable.defaultIcon, getResources().getAssets(),
                "images/gmen.png", 1);
        BitmapHolder.loadFromAssets(GridTable.altIcon, getResources().getAssets(),
                "images/gwomen.png", 1);
    }

    // 获取帮助文本，说明如何使用应用功能
    public static String getHelpText() {
        // Fixed Chinese help text of questions and answers: taking a seat, raising a hand,
        // starting a game, viewing a player, watching a game, scrolling, the chat icon buttons and
        // typing in chat. Entries are separated by newline characters.
        return "如何坐在凳子上？\n用手指点空凳子。\n\n如何举手？\n在您成功坐下后，屏幕上会出现一个'开始'图标，按之。\n\n如何开始一局游戏？\n当游戏桌的凳子上都坐上人，并且都举手后，游戏便开始了。\n\n如何查看玩家信息？\n用手指点人像。\n\n如何观牌或观棋或观战？\n用手指点人像，出现一个信息框，点'观牌'或'观棋'或'观战'一项。\n\n如何滚屏？\n用手指上下拖屏幕。\n\n在聊天时，有几个图标按钮，它们是什么功能？\n如果您不知道某个图标按钮的功能，用手指按住它，然后拖动，就会弹出它的功能提示。\n\n在聊天时，如何进行文字输入？\n如果聊天框附近有键盘图标按钮，用手指点键盘图标按钮，就弹出软键盘；如果聊天框附近没有键盘图标按钮，用手指点聊天输入框，就弹出软键盘。\n";
    }

    // 请求屏幕旋转方向变更
    public static void requestScreenRotation() {
        // Only posts the request. The handler gets a bundle whose "function" entry names the
        // screen direction change, so the change happens after this returns.
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("function", "setScreenDir");
        message.setData(bundle);
        handler.sendMessage(message);
    }

    // 绘制左侧滚动按钮
    private void drawLeftScroller() {
        // A partial repaint of the button is done only after at least two full paints since stage
        // was last reset to 0, since isReady2 counts them. Before that the whole screen is
        // repainted, and that also draws the button.
        if (TT365.mainView.stage < 2) {
            TT365.mainView.isReady2();
            return;
        }
        Canvas canvas = null;
        boolean success = false;
        try {
            int left = TT365.leftArrow.x;
            int right = TT365.leftArrow.x + TT365.leftArrow.width;
            int top = TT365.leftArrow.y;
            int bottom = TT365.leftArrow.y + TT365.leftArrow.height;
            // Locking just the arrow's rectangle lets the button change colour without redrawing
            // the panel or the other tabs.
            Rect rect = new Rect(left, top, right, bottom);
            canvas = TT365.mainView.holder.lockCanvas(rect);
            // lockCanvas can return null when the surface is not available. success records
            // whether a canvas was really locked, so the unlock below is tried only for a locked
            // canvas. Drawing errors are ignored.
            if (canvas != null) {
                success = true;
                drawLeftScrollerButton(canvas);
            }
        } catch (Throwable t) {

        }
        if (success) {
            try {
                TT365.mainView.holder.unlockCanvasAndPost(canvas);
            } catch (Throwable t) {

            }
        }
    }

    // 绘制右侧滚动按钮
    private void drawRightScroller() {
        // Mirror of drawLeftScroller for the right arrow: the same stage test, the same
        // dirty-rectangle lock and the same unlock guard.
        if (TT365.mainView.stage < 2) {
            TT365.mainView.isReady2();
            return;
        }
        Canvas canvas = null;
        boolean success = false;
        try {
            int left = TT365.rightArrow.x;
            int right = TT365.rightArrow.x + TT365.rightArrow.width;
            int top = TT365.rightArrow.y;
            int bottom = TT365.rightArrow.y + TT365.rightArrow.height;
            Rect rect = new Rect(left, top, right, bottom);
            canvas = TT365.mainView.holder.lockCanvas(rect);
            if (canvas != null) {
                success = true;
                drawRightScrollerButton(canvas);
            }
        } catch (Throwable t) {

        }
        if (success) {
            try {
                TT365.mainView.holder.unlockCanvasAndPost(canvas);
            } catch (Throwable t) {

            }
        }
    }

    // 向面板列表添加面板，返回新索引
    public static int addPanel(ListItem panel) {
        // A null panel adds nothing and returns currentIndex, not an error value, so the result
        // alone cannot tell the two cases apart.
        if (panel == null)
            return currentIndex;
        synchronized (panels) {
            panels.add(panel);
            // Read inside the lock, so the returned index is the new entry's even when other
            // threads add panels at the same time.
            return TT365View.panels.size() - 1;
        }
    }

    // 在第二个位置插入面板，返回实际插入位置
    public static int insertPanel(ListItem panel, int index) {
        if (panel == null)
            return currentIndex;
        synchronized (panels) {
            // The new tab always goes to position 1, right after the fixed first tab, so it shows
            // first among the scrollable tabs. With fewer than two entries it is appended.
            // Example: [plaza, A, B] becomes [plaza, new, A, B] and 1 is returned; an empty list
            // gets it at 0.
            int target = 1;
            if (target < panels.size()) {
                panels.add(target, panel);
                return target;
            } else {
                panels.add(panel);
                return TT365View.panels.size() - 1;
            }
        }
    }

    // 根据用户名在列表中查找位置，插入面板并返回其索引
    public static int insertPanelAfterKey(ListItem panel, String targetKey) {
        if (panel == null)
            return currentIndex;
        synchronized (panels) {
            // Only entries with flag 3 are matched, by comparing their subtitle with targetKey;
            // the first match wins.
            int targetIndex = -1;
            for (int i = 0; i < panels.size(); i++) {
                ListItem item = (ListItem) panels.get(i);
                if (item.flag == 3 && targetKey.equals(item.subtitle)) {
                    targetIndex = i;
                    break;
                }
            }
            // Appending covers both no match and a match at the end. Example: with [plaza, A (flag
            // 3, subtitle "bob"), B], key "bob" inserts at 2 and returns 2, while a key that
            // matches nothing appends and returns 3.
            if (targetIndex == -1 || targetIndex == panels.size() - 1) {
                panels.add(panel);
                return TT365View.panels.size() - 1;
            }
            TT365View.panels.add(targetIndex + 1, panel);
            return targetIndex + 1;
        }
    }

    // 根据索引设置当前选中的面板
    public static void setCurrentIndex(int index) {
        try {
            // Out-of-range values are ignored, not clamped. stage is not reset, so the new
            // selection appears only at the next full repaint.
            if (index < 0)
                return;
            synchronized (panels) {
                if (index >= panels.size())
                    return;
                currentIndex = index;
            }
        } catch (Throwable t) {

        }
    }

    // 用户确认关闭对话框后的回调
    public static void removeDialog(AlertDialog dialog) {
        try {
            if (dialog == null)
                return;
            synchronized (dialogQueue) {
                // Scans from the newest entry and removes only the first holder whose dialog is
                // the same object. The dialog itself is not dismissed here.
                for (int i = dialogQueue.size() - 1; i >= 0; i--) {
                    DialogHolder holder = (DialogHolder) dialogQueue.get(i);
                    if (holder == null || holder.dialog != dialog)
                        continue;
                    dialogQueue.remove(i);
                    break;
                }
            }
        } catch (Throwable t) {

        }
    }

    // 绘制左侧按钮样式，包含箭头图标和背景颜色
    private static void drawLeftScrollerButton(Canvas canvas) {
        // Called by the partial repaint in drawLeftScroller and by onDraw. Both read the rectangle
        // from TT365.leftArrow, which onDraw sets with setRect before it calls this.
        int left = TT365.leftArrow.x;
        int right = TT365.leftArrow.x + TT365.leftArrow.width;
        int top = TT365.leftArrow.y;
        int bottom = TT365.leftArrow.y + TT365.leftArrow.height;
        Paint paint = ChatLayout.getSizePaint();
        // Blue while a press on the arrow is in progress, grey otherwise. The arrow image is then
        // stretched over the whole rectangle on top of that fill.
        if (TT365.leftArrow.pressed) {
            paint.setARGB(255, 0, 0, 255);
        } else {
            paint.setARGB(255, 134, 134, 134);
        }
        canvas.drawRect(left, top, right, bottom, paint);
        TT365.leftArrowImage.drawable.setBounds(left, top, right, bottom);
        TT365.leftArrowImage.drawable.draw(canvas);
    }

    // 绘制方向箭头按钮（水平或垂直方向）
    public static void drawArrowButton(Canvas canvas, int centerX, int centerY, int dir) {
        // Draws a double-headed arrow 20 px long centred on (centerX, centerY): horizontal for dir
        // 1, vertical for dir 2. Any other dir draws nothing.
        Paint paint = ChatLayout.getSizePaint();
        // In Android's ARGB int format, -16777216 is opaque black and -1 is opaque white.
        paint.setColor(-16777216);
        if (dir == 1) {
            canvas.drawLine(centerX - 10, centerY, centerX + 10, centerY, paint);
            // Each head is a white triangle 5 px deep and 10 px wide with a black triangle only 6
            // px wide drawn over it, which leaves a white rim around a black head. Example: for
            // dir 1 at (100, 50), the left head spans x 90 to 95 and y 45 to 55.
            Path path = new Path();
            path.moveTo(centerX - 10, centerY);
            path.lineTo(centerX - 5, centerY - 5);
            path.lineTo(centerX - 5, centerY + 5);
            paint.setColor(-1);
            canvas.drawPath(path, paint);
            Path path2 = new Path();
            path2.moveTo(centerX - 10, centerY);
            path2.lineTo(centerX - 5, centerY - 3);
            path2.lineTo(centerX - 5, centerY + 3);
            paint.setColor(-16777216);
            canvas.drawPath(path2, paint);
            Path path3 = new Path();
            path3.moveTo(centerX + 10, centerY);
            path3.lineTo(centerX + 5, centerY - 5);
            path3.lineTo(centerX + 5, centerY + 5);
            paint.setColor(-1);
            canvas.drawPath(path3, paint);
            Path path4 = new Path();
            path4.moveTo(centerX + 10, centerY);
            path4.lineTo(centerX + 5, centerY - 3);
            path4.lineTo(centerX + 5, centerY + 3);
            paint.setColor(-16777216);
            canvas.drawPath(path4, paint);
        } else if (dir == 2) {
            canvas.drawLine(centerX, centerY - 10, centerX, centerY + 10, paint);
            Path path = new Path();
            path.moveTo(centerX, centerY - 10);
            path.lineTo(centerX - 5, centerY - 5);
            path.lineTo(centerX + 5, centerY - 5);
            paint.setColor(-1);
            canvas.drawPath(path, paint);
            Path path2 = new Path();
            path2.moveTo(centerX, centerY - 10);
            path2.lineTo(centerX - 3, centerY - 5);
            path2.lineTo(centerX + 3, centerY - 5);
            paint.setColor(-16777216);
            canvas.drawPath(path2, paint);
            Path path3 = new Path();
            path3.moveTo(centerX, centerY + 10);
            path3.lineTo(centerX - 5, centerY + 5);
            path3.lineTo(centerX + 5, centerY + 5);
            paint.setColor(-1);
            canvas.drawPath(path3, paint);
            Path path4 = new Path();
            path4.moveTo(centerX, centerY + 10);
            path4.lineTo(centerX - 3, centerY + 5);
            path4.lineTo(centerX + 3, centerY + 5);
            paint.setColor(-16777216);
            canvas.drawPath(path4, paint);
        }
    }

    // 用默认颜色填充矩形
    public static void fillLeftRect(Canvas canvas, Frame rect) {
        // Fills with the ArgbColor palette entry PALETTE_21. fillRightRect does exactly the same,
        // so either works for any Frame.
        Paint paint = ChatLayout.getSizePaint();
        paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
        paint.setStyle(Paint.Style.FILL);
        // Frame stores width and height, converted here to right and bottom edges.
        canvas.drawRect(rect.left, rect.top, rect.left + rect.width, rect.top + rect.height, paint);
    }

    // 显示进度对话框
    void showProgressDialog(String title, String message, int type) {
        // The previous progress dialog is dismissed first, which also resets TT365.waitState, so
        // only one is ever held.
        dismissProgressDialog();
        (progressDialog = new ProgressDialog(TT365.instance)).setCanceledOnTouchOutside(false);
        progressDialog.setTitle(title);
        // Style 0 is ProgressDialog's spinner style.
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(message);
        // The Cancel label comes from the localizer. Touch-outside and back are both disabled, so
        // this button is the only way for the user to close the dialog.
        progressDialog.setButton(TT365.localizer.lookup("Cancel"), new ResetViewListener(this));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    // 以覆盖层方式打开TreeGenH界面
    public static void startTreeGen(FileCallback listener) {
        // The screen becomes the overlay with an immediate repaint. It hides any current overlay,
        // and popOverlay brings that one back later.
        GameScreen screen = new GameScreen("TreeGenH", BackgroundScreen.colorNone);
        screen.listener = listener;
        setOverlay(screen, true);
    }

    // 设置覆盖层，传入自定义绘制区域
    public static void setOverlay(CanvasRegion region, boolean resetHolder) {
        // An overlay already on screen is saved, not dropped, so popOverlay can return to it.
        if (overlay != null) {
            synchronized (pendingOverlays) {
                pendingOverlays.add(overlay);
            }
        } else {
            try {
                // With no overlay showing yet, the selected panel gets setEnabled(true) before it
                // is covered. Failures here, such as an unset panel list, are ignored, so the
                // overlay is still installed.
                ListItem selected = getSelectedPanel();
                if (selected != null) {
                    selected.panel.setEnabled(true);
                }
            } catch (Throwable t) {

            }
        }
        overlay = region;
        // stage 0 makes the next paint a full one. When resetHolder is false, the caller must
        // trigger that repaint itself.
        TT365.mainView.stage = 0;
        if (resetHolder) {
            TT365.mainView.isReady2();
        }
    }

    // 从面板列表中删除特定监听器绑定的面板
    public static void removePanelByListener(LayoutPanel panel) {
        if (panel == null)
            return;
        try {
            synchronized (panels) {
                // Matches the LayoutPanel by identity and removes the first entry holding it.
                // currentIndex is left alone; getPanel moves it back to the last entry if it now
                // points past the end.
                for (int i = 0; i < panels.size(); i++) {
                    ListItem item = (ListItem) panels.get(i);
                    if (item.panel == panel) {
                        panels.remove(i);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // 弹出最近的覆盖层并重绘
    public static void popOverlay(boolean forceExit) {
        // Pops the most recently saved overlay. When the stack is empty the overlay is cleared,
        // and panel mode or the main screen is visible again.
        synchronized (pendingOverlays) {
            int count = pendingOverlays.size();
            if (count > 0) {
                overlay = (CanvasRegion) pendingOverlays.remove(count - 1);
            } else {
                overlay = null;
            }
        }
        if (overlay == null) {
            // The uncovered panel is notified only when no overlay remains. The repaint that
            // follows is a full one in both cases.
            activateCurrentPanel();
        }
        TT365.mainView.stage = 0;
        TT365.mainView.isReady2();
    }

    // 通过索引获取面板
    public static ListItem getPanel(int index) {
        try {
            // Negative indexes give null.
            if (index < 0)
                return null;
            synchronized (panels) {
                if (index >= panels.size()) {
                    // Only a request for exactly currentIndex past the end is repaired:
                    // currentIndex becomes the last index and stage is reset for a full repaint.
                    // Example: with 3 panels and currentIndex 5, getPanel(5) sets currentIndex to
                    // 2 and returns entry 2, while getPanel(4) returns null.
                    if (index != currentIndex)
                        return null;
                    currentIndex = panels.size() - 1;
                    TT365.mainView.stage = 0;
                    index = currentIndex;
                }
                return (ListItem) panels.get(index);
            }
        } catch (Throwable t) {
            // With an empty list, currentIndex becomes -1 and get(-1) throws, so the caller gets
            // null here.
            return null;
        }
    }

    // 绘制右侧按钮样式，和左边类似
    private static void drawRightScrollerButton(Canvas canvas) {
        // Same colours and image drawing as drawLeftScrollerButton, using the right arrow's
        // rectangle and pressed flag.
        int left = TT365.rightArrow.x;
        int right = TT365.rightArrow.x + TT365.rightArrow.width;
        int top = TT365.rightArrow.y;
        int bottom = TT365.rightArrow.y + TT365.rightArrow.height;
        Paint paint = ChatLayout.getSizePaint();
        if (TT365.rightArrow.pressed) {
            paint.setARGB(255, 0, 0, 255);
        } else {
            paint.setARGB(255, 134, 134, 134);
        }
        canvas.drawRect(left, top, right, bottom, paint);
        TT365.rightArrowImage.drawable.setBounds(left, top, right, bottom);
        TT365.rightArrowImage.drawable.draw(canvas);
    }

    // 用默认颜色填充矩形
    public static void fillRightRect(Canvas canvas, Frame rect) {
        // Same fill as fillLeftRect; Frame's width and height are again converted to right and
        // bottom edges.
        Paint paint = ChatLayout.getSizePaint();
        paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect.left, rect.top, rect.left + rect.width, rect.top + rect.height, paint);
    }

    // 选中某个面板，将其置于当前
    public static void selectPanel(ListItem panel) {
        // indexOfPanel returns currentIndex for a null or unknown panel, so such a call changes
        // nothing. A real change resets stage but does not repaint on its own.
        int index = indexOfPanel(panel);
        if (index == -1 || currentIndex == index)
            return;
        currentIndex = index;
        TT365.mainView.stage = 0;
    }

    // 删除指定面板并回到第一个面板
    public static void removePanelAt(ListItem panel, int index) {
        if (panel == null)
            return;
        synchronized (panels) {
            // Removes by identity. Only when the panel is found does it select the first tab and
            // ask for a full repaint; an unknown panel leaves everything as it was.
            for (int i = 0; i < panels.size(); i++) {
                ListItem item = (ListItem) panels.get(i);
                if (item != panel)
                    continue;
                panels.remove(i);
                currentIndex = 0;
                TT365.mainView.stage = 0;
                return;
            }
        }
    }

    // 判断某个监听器是否是当前选中项
    public static boolean isSelectedListener(LayoutPanel panel) {
        // If currentIndex is out of range or the list is unset, get throws; the exception is
        // swallowed and the answer is false.
        ListItem selected = null;
        try {
            synchronized (panels) {
                selected = (ListItem) panels.get(currentIndex);
            }
        } catch (Throwable t) {

        }
        if (selected != null) {
            return panel == selected.panel;
        }
        return false;
    }

    // 返回指定面板的索引，如果不存在则返回当前索引
    public static int indexOfPanel(ListItem panel) {
        try {
            // Returns currentIndex, not -1, for null or for a panel not in the list, so the result
            // cannot tell a missing panel from the selected one. indexOfKeyPanel uses -1 instead.
            if (panel == null)
                return currentIndex;
            int index = -1;
            synchronized (panels) {
                for (int i = 0; i < panels.size(); i++) {
                    ListItem item = (ListItem) panels.get(i);
                    if (item != panel)
                        continue;
                    index = i;
                    break;
                }
            }
            if (index != -1)
                return index;
            return currentIndex;
        } catch (Throwable t) {
            return currentIndex;
        }
    }

    // 根据用户名查找面板索引
    public static int indexOfKeyPanel(String key) {
        // Returns -1 for a null or unmatched key. It matches with the same flag 3 and subtitle
        // test as insertPanelAfterKey and handleResponse.
        int result = -1;
        if (key == null)
            return result;
        synchronized (panels) {
            for (int i = 0; i < panels.size(); i++) {
                ListItem item = (ListItem) panels.get(i);
                if (item.flag == 3 && key.equals(item.subtitle)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    // 设置当前模式（线程安全）
    public static void setMode(int newMode) {
        // Locking on lock pairs this with getMode. onDraw still reads and writes the field
        // directly.
        synchronized (lock) {
            mode = newMode;
        }
    }

    // 从面板列表中删除指定面板
    public static void removePanel(ListItem panel) {
        if (panel == null)
            return;
        // Removes only the first identical entry and leaves currentIndex and stage untouched,
        // unlike removePanelAt.
        synchronized (panels) {
            for (int i = 0; i < panels.size(); i++) {
                ListItem item = (ListItem) panels.get(i);
                if (item != panel)
                    continue;
                panels.remove(i);
                break;
            }
        }
    }

    // 发送DBF消息
    public static void sendDBF(String message) {
        // A null message is dropped; otherwise the text is posted under the "DBF" key for the
        // handler.
        if (message == null)
            return;
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("DBF", message);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // 解析“用户名:编号:数据”，转交给对应的面板
    public static void handleResponse(String response) {
        if (response == null)
            return;
        try {
            // Only the first two colons split fields, so the data part may contain colons itself.
            // Example: "bob:3:a:b" gives username "bob", level 3 and data "a:b".
            int pos1 = response.indexOf(":");
            if (pos1 == -1)
                return;
            String username = response.substring(0, pos1);
            String remaining = response.substring(pos1 + 1);
            int pos2 = remaining.indexOf(":");
            if (pos2 == -1)
                return;
            String levelStr = remaining.substring(0, pos2);
            String data = remaining.substring(pos2 + 1);
            // A middle field that is not a number throws NumberFormatException. The catch below
            // prints it and the response is dropped.
            int level = Integer.parseInt(levelStr);

            ListItem panel = null;
            // The lock covers only the search; onTextReceived runs after it is released, so the
            // panel's handler cannot hold up other list users.
            synchronized (panels) {
                for (int i = 0; i < panels.size(); i++) {
                    ListItem item = (ListItem) panels.get(i);
                    if (item.flag == 3 && username.equals(item.subtitle)) {
                        panel = item;
                        break;
                    }
                }
            }
            if (panel != null) {
                // Entries with flag 3 are expected to hold a BoardView. Any other panel type
                // throws ClassCastException, and the response is dropped with a stack trace.
                BoardView board = (BoardView) panel.panel;
                board.gameState.onTextReceived(level, data);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // 显示Toast提示消息
    public static void showToast(String message) {
        if (message == null)
            return;
        // Duration 0 is the short toast length.
        // The file and game threads call this too, so the toast is shown on the UI thread.
        TT365.instance.runOnUiThread(() -> Toast.makeText(TT365.instance, message, 0).show());
    }

    // 发送第一个进度条数据
    public static void sendProgressBar1(String data) {
        // Posts the text under "ProgressBar1". Unlike sendDBF, a null value is posted as well.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("ProgressBar1", data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // 控制加载条可见性并设置位置
    public static void setLoadingBarVisible(String state) {
        // Does nothing until TT365.loadingBar exists.
        if (state == null || TT365.loadingBar == null)
            return;
        // "Show" places the bar at the saved progress frame coordinates and makes it VISIBLE (0).
        // Any other text makes it INVISIBLE (4): hidden, but it keeps its layout space.
        if (state.equals("Show")) {
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(TT365.progressFrameWidth,
                    TT365.progressFrameHeight, TT365.progressFrameLeft, TT365.progressFrameTop);
            TT365.loadingBar.setLayoutParams(params);
            TT365.loadingBar.setVisibility(0);
        } else {
            TT365.loadingBar.setVisibility(4);
        }
    }

    // 判断是否有覆盖层
    public static boolean hasOverlay() {
        return overlay != null;
    }

    // 获取当前覆盖层
    public static CanvasRegion getOverlayRegion() {
        return overlay;
    }

    // 发送第二个进度条数据
    public static void sendProgressBar2(String data) {
        // Same as sendProgressBar1, under the "ProgressBar2" key.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("ProgressBar2", data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // 通知当前选中的面板重新激活
    public static void activateCurrentPanel() {
        try {
            // Calls setVisible(false) on the selected panel, the same call handleTouchAction makes
            // on a newly chosen tab. popOverlay uses it when the last overlay goes away. Failures,
            // such as an unset list, are ignored.
            ListItem selected = getSelectedPanel();
            if (selected != null) {
                selected.panel.setVisible(false);
            }
        } catch (Throwable t) {

        }
    }

    // 控制进度条可见性
    public static void setProgressVisible(String state) {
        if (state == null || TT365.progressBar == null)
            return;
        // On "Show" the progress is reset to 0 before the bar is placed and shown, so each showing
        // starts empty.
        if (state.equals("Show")) {
            TT365.progressBar.setProgress(0);
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(TT365.progressBarWidth,
                    TT365.progressBarHeight, TT365.progressBarLeft, TT365.progressBarTop);
            TT365.progressBar.setLayoutParams(params);
            TT365.progressBar.setVisibility(0);
        } else {
            TT365.progressBar.setVisibility(4);
        }
    }

    // 根据屏幕高度调整标签栏高度
    public static void updateLayoutHeight() {
        // Base tab strip height by screen height: 40 above 750 px, 34 from 600 px, 26 from 320 px,
        // otherwise 22.
        if (ChatLayout.screenHeight > 750) {
            TT365.tabBarHeight = 40;
        } else if (ChatLayout.screenHeight >= 600) {
            TT365.tabBarHeight = 34;
        } else if (ChatLayout.screenHeight >= 320) {
            TT365.tabBarHeight = 26;
        } else {
            TT365.tabBarHeight = 22;
        }
        // The strip must also fit two text ascents plus 8 px, one pixel more on screens 600 px or
        // taller, and ChatLayout.lowIndex2 must be at least 1 for the second lookup. Example:
        // height 800 gives 40, but with ascents of 20 and 18 the minimum is 20 + 8 + 18 + 1 = 47,
        // so 47 is used.
        int minHeight = ChatLayout.ascents[ChatLayout.lowIndex2] + 7 + 1
                + ChatLayout.ascents[ChatLayout.lowIndex2 - 1];
        if (ChatLayout.screenHeight >= 600)
            minHeight++;
        if (TT365.tabBarHeight < minHeight) {
            TT365.tabBarHeight = minHeight;
        }
    }

    // 发送第二个进度条的进度值
    public static void sendProgressBar2Pro(String data) {
        // Same posting pattern as the other progress bar methods, under the "ProgressBar2Pro" key.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("ProgressBar2Pro", data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // 重建面板列表
    public static void resetPanels() {
        // Replaces the list with a new empty one instead of clearing it, so any code still holding
        // the old list keeps a separate object. clearPanels empties the list in place instead.
        panels = new ArrayList();
    }

    // 更新进度条进度值
    public static void setProgressValue(String valueStr) {
        try {
            // Text that is not an integer, null included, is logged and the bar keeps its value.
            int progress = Integer.parseInt(valueStr);
            TT365.progressBar.setProgress(progress);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // 创建广场面板并放在列表最前
    public static void createPlazaPanel() {
        // plazaScreen must be set before this. The ListItem gets the title "广场" (plaza) and is
        // linked back through plazaItem.
        ListItem plaza = new ListItem(plazaScreen, "广场");
        plazaScreen.plazaItem = plaza;
        synchronized (panels) {
            // Both branches put the plaza at index 0, the fixed first tab that onDraw never
            // scrolls away. Existing entries shift up by one and currentIndex is not adjusted.
            if (panels.size() <= 0) {
                panels.add(plaza);
            } else {
                panels.add(0, plaza);
            }
        }
    }

    // 确保选中的面板索引不越界
    public static void clampSelectedIndex() {
        try {
            synchronized (panels) {
                // Only ever lowers currentIndex. With an empty list it becomes -1, which onDraw
                // raises back to 0. A full repaint is requested only if the value changed.
                int oldIndex = currentIndex;
                if (currentIndex > panels.size() - 1) {
                    currentIndex = panels.size() - 1;
                }
                if (oldIndex != currentIndex) {
                    TT365.mainView.stage = 0;
                }
            }
        } catch (Throwable t) {

        }
    }

    // 更新普通输入框的状态（显示隐藏、座标）
    public static void updateInputField(String cmd) {
        // Commands are "N" to hide the box, "Y" plus an input id to place and show the box over
        // that id's drawn box, and "C" to empty a visible box. Anything else is ignored.
        if (cmd == null)
            return;
        int height = -1;
        if (cmd.equals("N")) {
            try {
                if (TT365.inputField.getVisibility() == 0) {
                    TT365.inputField.setVisibility(4);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // The type is cleared even if hiding failed, so reshowInput no longer brings this box
            // back.
            TT365.setInputFieldType(0);
            return;
        }
        if (cmd.startsWith("Y")) {
            try {
                // An id that is not a number throws and is reported by the error dialog in the
                // catch below. Zero or negative ids return with no change.
                int typeId = Integer.parseInt(cmd.substring(1));
                if (typeId <= 0)
                    return;
                // 输入框原本隐藏时才填入初始文本
                boolean setText = TT365.inputField.getVisibility() == 4;
                int width;
                int startX;
                int startY;
                // Each branch takes one drawn box's geometry. Most pad it by 6 px in width and 12
                // or 15 px in height, shifted 3 px left and 3 or 4 px up, so the EditText frame
                // surrounds the drawn box. Example: a user name box at left 100, top 200, size 150
                // x 30 gives a field 156 x 42 at (97, 196).
                if (typeId == InputIds.loginName) {
                    if (setText) {
                        TT365.inputField.setText(MainMenuScreen.userName);
                    }
                    width = LoginScreen.userNameBox.width + 6;
                    height = LoginScreen.userNameBox.height + 12;
                    startX = LoginScreen.userNameBox.left - 3;
                    startY = LoginScreen.userNameBox.top - 4;
                } else if (typeId == InputIds.dialogName) {
                    if (setText) {
                        // A null stored text is replaced by "" before use, so setText gets a
                        // string and later readers of the field see an empty value.
                        if (LoginDialog.userName == null) {
                            LoginDialog.userName = "";
                        }
                        TT365.inputField.setText(LoginDialog.userName);
                    }
                    width = LoginDialog.userNameBox.width + 6;
                    height = LoginDialog.userNameBox.height + 12;
                    startX = LoginDialog.userNameBox.left - 3;
                    startY = LoginDialog.userNameBox.top - 4;
                } else if (typeId == InputIds.dialogDigits) {
                    if (setText) {
                        if (LoginDialog.digitsText == null) {
                            LoginDialog.digitsText = "";
                        }
                        TT365.inputField.setText(LoginDialog.digitsText);
                    }
                    width = LoginDialog.digitsBox.width + 6;
                    height = LoginDialog.digitsBox.height + 12;
                    startX = LoginDialog.digitsBox.left - 3;
                    startY = LoginDialog.digitsBox.top - 4;
                } else if (typeId == InputIds.dirName) {
                    if (setText) {
                        if (CreateDirDialog.dirName == null) {
                            CreateDirDialog.dirName = "";
                        }
                        TT365.inputField.setText(CreateDirDialog.dirName);
                    }
                    width = CreateDirDialog.dirArea.width + 6;
                    height = CreateDirDialog.dirArea.height + 12;
                    startX = CreateDirDialog.dirArea.left - 3;
                    startY = CreateDirDialog.dirArea.top - 4;
                } else if (typeId == InputIds.dirQuestion) {
                    if (setText) {
                        if (CreateDirDialog.question == null) {
                            CreateDirDialog.question = "";
                        }
                        TT365.inputField.setText(CreateDirDialog.question);
                    }
                    width = CreateDirDialog.questionTextArea.width + 6;
                    height = CreateDirDialog.questionTextArea.height + 12;
                    startX = CreateDirDialog.questionTextArea.left - 3;
                    startY = CreateDirDialog.questionTextArea.top - 4;
                } else if (typeId == InputIds.dirAnswer) {
                    if (setText) {
                        if (CreateDirDialog.answer == null) {
                            CreateDirDialog.answer = "";
                        }
                        TT365.inputField.setText(CreateDirDialog.answer);
                    }
                    width = CreateDirDialog.answerTextArea.width + 6;
                    height = CreateDirDialog.answerTextArea.height + 12;
                    startX = CreateDirDialog.answerTextArea.left - 3;
                    startY = CreateDirDialog.answerTextArea.top - 4;
                } else if (typeId == InputIds.questionAnswer) {
                    if (setText) {
                        if (QuestionDialog.typedAnswer == null) {
                            QuestionDialog.typedAnswer = "";
                        }
                        TT365.inputField.setText(QuestionDialog.typedAnswer);
                    }
                    width = QuestionDialog.answerBox.width + 6;
                    height = QuestionDialog.answerBox.height + 12;
                    startX = QuestionDialog.answerBox.left - 3;
                    startY = QuestionDialog.answerBox.top - 4;
                } else if (typeId == InputIds.status) {
                    if (setText) {
                        if (ChatManager.statusText == null) {
                            ChatManager.statusText = "";
                        }
                        TT365.inputField.setText(ChatManager.statusText);
                    }
                    // The status and note boxes stretch from the drawn area's left edge to 10 px
                    // before the screen's right edge, with 15 px added to the height.
                    width = ChatLayout.screenWidth - 10 - plazaScreen.hitAreaB.left;
                    height = plazaScreen.hitAreaB.height + 15;
                    startX = plazaScreen.hitAreaB.left - 2;
                    startY = plazaScreen.hitAreaB.top - 2;
                } else if (typeId == InputIds.note) {
                    if (setText) {
                        if (TT365.currentItem.signature == null) {
                            TT365.currentItem.signature = "";
                        }
                        TT365.inputField.setText(TT365.currentItem.signature);
                    }
                    width = ChatLayout.screenWidth - 10 - plazaScreen.hitAreaD.left;
                    height = plazaScreen.hitAreaD.height + 15;
                    startX = plazaScreen.hitAreaD.left - 2;
                    startY = plazaScreen.hitAreaD.top - 3;
                } else if (typeId == InputIds.itemAlias) {
                    if (setText) {
                        // A non-empty alias is shown in preference to the name.
                        if (BackgroundScreen.activeItem.alias != null
                                && !BackgroundScreen.activeItem.alias.equals("")) {
                            TT365.inputField.setText(BackgroundScreen.activeItem.alias);
                        } else {
                            TT365.inputField.setText(BackgroundScreen.activeItem.name);
                        }
                    }
                    width = BackgroundScreen.activeItem.measuredWidth;
                    height = ChatLayout.lineHeight + 15;
                    startX = BackgroundScreen.activeItem.editX;
                    startY = BackgroundScreen.activeItem.editY;
                } else if (typeId == InputIds.friendAlias) {
                    if (setText) {
                        // The selected user's path, when non-empty, is shown instead of the name.
                        if (TT365.friendStore.selectedUser().path == null
                                || TT365.friendStore.selectedUser().path.equals("")) {
                            TT365.inputField.setText(TT365.friendStore.selectedUser().name);
                        } else {
                            TT365.inputField.setText(TT365.friendStore.selectedUser().path);
                        }
                    }
                    width = TT365.friendStore.selectedUser().nameWidth + 45;
                    height = ChatLayout.lineHeight + 15;
                    startX = TT365.friendStore.selectedUser().nameX - 2;
                    startY = TT365.friendStore.selectedUser().nameY - 8;
                } else if (typeId == InputIds.itemName) {
                    if (setText) {
                        TT365.inputField.setText(BackgroundScreen.activeItem.name);
                    }
                    width = BackgroundScreen.activeItem.measuredWidth;
                    height = ChatLayout.lineHeight + 15;
                    startX = BackgroundScreen.activeItem.editX;
                    startY = BackgroundScreen.activeItem.editY;
                } else if (typeId == InputIds.newGroupName) {
                    if (setText) {
                        TT365.inputField.setText(BackgroundScreen.newGroup.name);
                    }
                    // The x position and width come from the active item, and the y position from
                    // BackgroundScreen.scrollOffset2.
                    width = BackgroundScreen.activeItem.measuredWidth;
                    height = ChatLayout.lineHeight + 15;
                    startX = BackgroundScreen.activeItem.editX;
                    startY = BackgroundScreen.scrollOffset2;
                } else if (typeId == InputIds.profileField) {
                    if (setText) {
                        TT365.inputField.setText(ProfileEditor.editingText);
                    }
                    // The profile and group info boxes are used at their exact size and place,
                    // with no padding.
                    width = ProfileEditor.inputBox.width;
                    height = ProfileEditor.inputBox.height;
                    startX = ProfileEditor.inputBox.left;
                    startY = ProfileEditor.inputBox.top;
                } else if (typeId == InputIds.groupInfo) {
                    if (setText) {
                        TT365.inputField.setText(GroupInfoScreen.editText);
                    }
                    width = GroupInfoScreen.touchArea.width;
                    height = GroupInfoScreen.touchArea.height;
                    startX = GroupInfoScreen.touchArea.left;
                    startY = GroupInfoScreen.touchArea.top;
                } else if (typeId == InputIds.groupNews) {
                    if (setText) {
                        TT365.inputField.setText(GroupNewsPanel.draft);
                    }
                    width = GroupNewsPanel.newsList.width + 6;
                    height = GroupNewsPanel.newsList.height + 15;
                    startX = GroupNewsPanel.newsList.left - 3;
                    startY = GroupNewsPanel.newsList.top - 3;
                } else if (typeId == InputIds.settingsField) {
                    if (setText) {
                        // Only focus positions 0, 3 and 4 have a stored text to prefill; at other
                        // positions the box keeps its current text. Position and size come from
                        // fieldBounds at the focused index.
                        if (TT365.settingsScreen.form.focusIndex == 0) {
                            TT365.inputField.setText(TT365.settingsScreen.form.firstFieldText);
                        } else if (TT365.settingsScreen.form.focusIndex == 3) {
                            TT365.inputField.setText(TT365.settingsScreen.form.fourthFieldText);
                        } else if (TT365.settingsScreen.form.focusIndex == 4) {
                            TT365.inputField.setText(TT365.settingsScreen.form.fifthFieldText);
                        }
                    }
                    int fieldIndex = TT365.settingsScreen.form.focusIndex;
                    width = TT365.settingsScreen.form.fieldBounds[fieldIndex].width + 6;
                    height = TT365.settingsScreen.form.fieldBounds[fieldIndex].height + 15;
                    startX = TT365.settingsScreen.form.fieldBounds[fieldIndex].left - 3;
                    startY = TT365.settingsScreen.form.fieldBounds[fieldIndex].top - 3;
                } else if (typeId == InputIds.optionField) {
                    // Only focus position 11 has a stored text to prefill.
                    if (setText && TT365.optionsScreen.focusIndex == 11) {
                        TT365.inputField.setText(TT365.optionsScreen.inputText);
                    }
                    int fieldIndex = TT365.optionsScreen.focusIndex;
                    width = TT365.optionsScreen.fieldBounds[fieldIndex].width + 6;
                    height = TT365.optionsScreen.fieldBounds[fieldIndex].height + 15;
                    startX = TT365.optionsScreen.fieldBounds[fieldIndex].left - 3;
                    startY = TT365.optionsScreen.fieldBounds[fieldIndex].top - 3;
                } else if (typeId == InputIds.timeLimit) {
                    if (setText) {
                        // editIndex 0 edits the left time and any other value the right one, each
                        // shown as a whole number of seconds over its own label.
                        if (ChatPanel.editIndex == 0) {
                            TT365.inputField.setText("" + ChatPanel.leftSeconds);
                        } else {
                            TT365.inputField.setText("" + ChatPanel.rightSeconds);
                        }
                    }
                    if (ChatPanel.editIndex == 0) {
                        width = ChatPanel.labelBounds[0].width + 6;
                        height = ChatPanel.labelBounds[0].height + 15;
                        startX = ChatPanel.labelBounds[0].left - 3;
                        startY = ChatPanel.labelBounds[0].top - 3;
                    } else {
                        width = ChatPanel.labelBounds[1].width + 6;
                        height = ChatPanel.labelBounds[1].height + 15;
                        startX = ChatPanel.labelBounds[1].left - 3;
                        startY = ChatPanel.labelBounds[1].top - 3;
                    }
                } else if (typeId == InputIds.contactNote) {
                    if (setText) {
                        TT365.inputField.setText(ContactPicker.inputText);
                    }
                    width = ContactPicker.noteBox.width + 6;
                    height = ContactPicker.noteBox.height + 15;
                    startX = ContactPicker.noteBox.left - 3;
                    startY = ContactPicker.noteBox.top - 3;
                } else if (typeId == InputIds.fileName) {
                    if (setText) {
                        TT365.inputField.setText(FileSavePanel.inputName);
                    }
                    width = FileSavePanel.nameBox.width + 6;
                    height = FileSavePanel.nameBox.height + 15;
                    startX = FileSavePanel.nameBox.left - 3;
                    startY = FileSavePanel.nameBox.top - 3;
                } else if (typeId == InputIds.callName) {
                    if (setText) {
                        TT365.inputField.setText(Settings.password);
                    }
                    width = PhoneCallPanel.nameInputArea.width + 6;
                    height = PhoneCallPanel.nameInputArea.height + 15;
                    startX = PhoneCallPanel.nameInputArea.left - 3;
                    startY = PhoneCallPanel.nameInputArea.top - 3;
                } else if (typeId == InputIds.changePasswordUser) {
                    if (setText) {
                        TT365.inputField.setText(ChangePasswordPanel.usernameText);
                    }
                    width = ChangePasswordPanel.usernameBox.width + 6;
                    height = ChangePasswordPanel.usernameBox.height + 15;
                    startX = ChangePasswordPanel.usernameBox.left - 3;
                    startY = ChangePasswordPanel.usernameBox.top - 3;
                } else if (typeId == InputIds.oldPassword) {
                    if (setText) {
                        TT365.inputField.setText(ChangePasswordPanel.oldPasswordText);
                    }
                    width = ChangePasswordPanel.oldPasswordBox.width + 6;
                    height = ChangePasswordPanel.oldPasswordBox.height + 15;
                    startX = ChangePasswordPanel.oldPasswordBox.left - 3;
                    startY = ChangePasswordPanel.oldPasswordBox.top - 3;
                } else if (typeId == InputIds.newPassword) {
                    if (setText) {
                        TT365.inputField.setText(ChangePasswordPanel.newPasswordText);
                    }
                    width = ChangePasswordPanel.newPasswordBox.width + 6;
                    height = ChangePasswordPanel.newPasswordBox.height + 15;
                    startX = ChangePasswordPanel.newPasswordBox.left - 3;
                    startY = ChangePasswordPanel.newPasswordBox.top - 3;
                } else if (typeId == InputIds.recoverUser) {
                    if (setText) {
                        TT365.inputField.setText(RecoverPasswordPanel.userName);
                    }
                    width = RecoverPasswordPanel.userNameBox.width + 6;
                    height = RecoverPasswordPanel.userNameBox.height + 15;
                    startX = RecoverPasswordPanel.userNameBox.left - 3;
                    startY = RecoverPasswordPanel.userNameBox.top - 3;
                } else if (typeId == InputIds.recoverPhone) {
                    if (setText) {
                        TT365.inputField.setText(RecoverPasswordPanel.phone);
                    }
                    width = RecoverPasswordPanel.phoneBox.width + 6;
                    height = RecoverPasswordPanel.phoneBox.height + 15;
                    startX = RecoverPasswordPanel.phoneBox.left - 3;
                    startY = RecoverPasswordPanel.phoneBox.top - 3;
                } else if (typeId == InputIds.banner) {
                    if (setText) {
                        if (TT365.bannerText == null) {
                            TT365.bannerText = "";
                        }
                        TT365.inputField.setText(TT365.bannerText);
                    }
                    // The banner box is used at its exact size and place.
                    width = TT365.bannerBox.width;
                    height = TT365.bannerBox.height;
                    startX = TT365.bannerBox.left;
                    startY = TT365.bannerBox.top;
                } else {
                    // An unknown id leaves width at -1, so no layout is built and the call has no
                    // effect.
                    width = -1;
                    startY = 0;
                    startX = 0;
                }
                AbsoluteLayout.LayoutParams params = null;
                if (width > 0 && height > 0) {
                    // A box shorter than two text lines grows to that height and moves up by half
                    // the growth, keeping its centre. Example: lineHeight 20 and height 30 give a
                    // 40 px box that starts 5 px higher.
                    if (height < ChatLayout.lineHeight + ChatLayout.lineHeight) {
                        int limitHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
                        int delta = (limitHeight - height) / 2;
                        startY -= delta;
                        height = limitHeight;
                    }
                    params = new AbsoluteLayout.LayoutParams(width, height, startX, startY);
                }
                if (params != null) {
                    TT365.inputField.setLayoutParams(params);
                    // Clearing inputHandled lets the replay loop in run() post reshow requests
                    // again.
                    TT365.inputHandled = false;
                    TT365.setInputFieldType(typeId);
                    // A hidden box is made visible. A visible one only needs invalidate to redraw
                    // at its new layout.
                    if (TT365.inputField.getVisibility() == 4) {
                        TT365.inputField.setVisibility(0);
                    } else {
                        TT365.inputField.invalidate();
                    }
                    TT365.inputField.requestFocus();
                }
            } catch (Throwable t) {
                // Any failure is reported through showDialog with id 0 and no target panel, so it
                // is posted at once as an "OK" message.
                TT365.mainView.showDialog("出错！ex=" + t.toString(), 0, null);
                t.printStackTrace();
            }
        } else if (cmd.equals("C")) {
            try {
                // Only a visible box is cleared; a hidden one keeps its text for the next "Y".
                if (TT365.inputField.getVisibility() == 0) {
                    TT365.inputField.setText("");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // 获取当前选中的面板
    public static ListItem getSelectedPanel() {
        // Goes through getPanel, so a currentIndex past the end is pulled back to the last tab
        // here, unlike getSelectedListener.
        return getPanel(currentIndex);
    }

    // 更新第二个输入框
    public static void updateInputField2(String cmd) {
        if (cmd == null)
            return;
        // Takes the same "N", "Y" and "C" commands as updateInputField, applied to the second box.
        if (cmd.equals("N")) {
            try {
                if (TT365.inputField2.getVisibility() == 0) {
                    TT365.inputField2.setVisibility(4);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            TT365.inputField2Type = 0;
            return;
        }
        if (cmd.startsWith("Y")) {
            try {
                int typeId = Integer.parseInt(cmd.substring(1));
                if (typeId <= 0)
                    return;
                boolean setText = TT365.inputField2.getVisibility() == 4;
                AbsoluteLayout.LayoutParams params = null;
                // Only the banner id is placed on this box, at the banner's exact bounds. Other
                // positive ids build no layout and change nothing.
                if (typeId == InputIds.banner) {
                    if (setText) {
                        if (TT365.bannerText == null) {
                            TT365.bannerText = "";
                        }
                        TT365.inputField2.setText(TT365.bannerText);
                    }
                    params = new AbsoluteLayout.LayoutParams(TT365.bannerBox.width, TT365.bannerBox.height,
                            TT365.bannerBox.left, TT365.bannerBox.top);
                }
                if (params != null) {
                    TT365.inputField2.setLayoutParams(params);
                    TT365.inputHandled = false;
                    TT365.inputField2Type = typeId;
                    if (TT365.inputField2.getVisibility() == 4) {
                        TT365.inputField2.setVisibility(0);
                    } else {
                        TT365.inputField2.invalidate();
                    }
                    TT365.inputField2.requestFocus();
                }
            } catch (Throwable t) {
                TT365.mainView.showDialog("出错！ex=" + t.toString(), 0, null);
                t.printStackTrace();
            }
        } else if (cmd.equals("C")) {
            try {
                if (TT365.inputField2.getVisibility() == 0) {
                    TT365.inputField2.setText("");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // 清空所有面板
    public static void clearPanels() {
        try {
            // Empties the list in place under its lock; an unset list is ignored. currentIndex is
            // not reset, and getPanel handles it later.
            synchronized (panels) {
                panels.clear();
            }
        } catch (Throwable t) {

        }
    }

    // 控制聊天输入框可见性
    public static void updateChatInput(String action) {
        if (action == null)
            return;
        if (action.equals("N")) {
            try {
                if (TT365.chatInput.getVisibility() == 0) {
                    TT365.chatInput.setVisibility(4);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            TT365.chatInputType = 0;
            return;
        }
        if (action.startsWith("Y")) {
            try {
                int inputId = Integer.parseInt(action.substring(1));
                if (inputId <= 0)
                    return;
                boolean setText = TT365.chatInput.getVisibility() == 4;
                AbsoluteLayout.LayoutParams params = null;
                // Only the chat input id is placed; other ids change nothing.
                if (inputId == InputIds.chatInput) {
                    if (setText) {
                        TT365.chatInput.setText("");
                        TT365.inputText = null; // the emptied box starts over: what is typed next is all new
                    }
                    // Starts from the chat frame's input area moved down by a quarter of its
                    // height, then passes it through Frame.clipRect together with the frame.
                    Frame buttonRect = Frame.clipRect(TT365.chatFrame.frame, TT365.chatFrame.inputX,
                            TT365.chatFrame.inputY + TT365.chatFrame.inputHeight / 4, TT365.chatInputWidth,
                            TT365.chatFrame.inputHeight);
                    // A top-aligned chat frame pins the box 2 px below the frame's top instead.
                    if (TT365.chatFrame.topAligned) {
                        buttonRect.top = TT365.chatFrame.frame.top + 2;
                    }
                    // Moves the box 3 px left, but never past the screen's left edge.
                    buttonRect.left -= 3;
                    if (buttonRect.left < 0)
                        buttonRect.left = 0;
                    // The width is chatInputWidth itself, while the height comes from the clipped
                    // rectangle.
                    params = new AbsoluteLayout.LayoutParams(TT365.chatInputWidth, buttonRect.height,
                            buttonRect.left, buttonRect.top);
                    // The recorded y is the frame's input line, or the top-aligned position; it is
                    // not the quarter-height offset used for the layout.
                    TT365.chatInputX = buttonRect.left;
                    if (TT365.chatFrame.topAligned) {
                        TT365.chatInputY = TT365.chatFrame.frame.top + 2;
                    } else {
                        TT365.chatInputY = TT365.chatFrame.inputY;
                    }
                }
                if (params != null) {
                    TT365.chatInput.setLayoutParams(params);
                    TT365.inputHandled = false;
                    TT365.chatInputType = inputId;
                    if (TT365.chatInput.getVisibility() == 4) {
                        TT365.chatInput.setVisibility(0);
                    } else {
                        TT365.chatInput.invalidate();
                    }
                    TT365.chatInput.requestFocus();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                TT365.mainView.showDialog("出错！ex=" + t.toString(), 0, null);
            }
        } else if (action.equals("C")) {
            try {
                if (TT365.chatInput.getVisibility() == 0) {
                    TT365.chatInput.setText("");
                    TT365.inputText = null; // as in "Y": what is typed next is all new
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // 获取面板总数
    public static int panelCount() {
        // Returns 0 when the list is unset: locking a null list throws and the catch answers 0.
        // onDraw relies on this to fall back to the main screen.
        try {
            int size = 0;
            synchronized (panels) {
                size = panels.size();
            }
            return size;
        } catch (Throwable t) {
            return 0;
        }
    }

    // 控制密码输入框可见性
    public static void updatePasswordInput(String cmd) {
        if (cmd == null)
            return;
        int width = -1;
        int startX = 0;
        int startY = 0;
        int height = -1;
        // Takes the same commands as updateInputField. Hiding resets TT365.connectRetries to 0
        // along with the field type.
        if (cmd.equals("N")) {
            try {
                if (TT365.passwordField.getVisibility() == 0) {
                    TT365.passwordField.setVisibility(4);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            TT365.passwordFieldType = TT365.connectRetries = 0;
            return;
        }
        if (cmd.startsWith("Y")) {
            try {
                int typeId = Integer.parseInt(cmd.substring(1));
                if (typeId <= 0)
                    return;
                boolean setText = TT365.passwordField.getVisibility() == 4;
                // Type 1 is the login screen's password box and type 2 the login dialog's. Any
                // other type leaves width at -1, so nothing is shown.
                if (typeId == 1) {
                    if (setText) {
                        TT365.passwordField.setText(MainMenuScreen.password);
                    }
                    width = LoginScreen.passwordBox.width + 6;
                    height = LoginScreen.passwordBox.height + 12;
                    startX = LoginScreen.passwordBox.left - 3;
                    startY = LoginScreen.passwordBox.top - 4;
                } else if (typeId == 2) {
                    if (setText) {
                        if (LoginDialog.password == null) {
                            LoginDialog.password = "";
                        }
                        TT365.passwordField.setText(LoginDialog.password);
                    }
                    width = LoginDialog.passwordBox.width + 6;
                    height = LoginDialog.passwordBox.height + 12;
                    startX = LoginDialog.passwordBox.left - 3;
                    startY = LoginDialog.passwordBox.top - 4;
                }
                AbsoluteLayout.LayoutParams params = null;
                if (width > 0 && height > 0) {
                    if (height < ChatLayout.lineHeight + ChatLayout.lineHeight) {
                        int limitHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
                        int delta = (limitHeight - height) / 2;
                        startY -= delta;
                        height = limitHeight;
                    }
                    params = new AbsoluteLayout.LayoutParams(width, height, startX, startY);
                }
                if (params != null) {
                    TT365.passwordField.setLayoutParams(params);
                    TT365.inputHandled = false;
                    // The type is written both to the password field type and to
                    // TT365.connectRetries, as in the "N" branch.
                    TT365.passwordFieldType = TT365.connectRetries = typeId;
                    if (TT365.passwordField.getVisibility() == 4) {
                        TT365.passwordField.setVisibility(0);
                    } else {
                        TT365.passwordField.invalidate();
                    }
                    TT365.passwordField.requestFocus();
                }
            } catch (Throwable t) {
                // Errors are reported through the "OK" dialog, as in updateInputField.
                TT365.mainView.showDialog("出错！ex=" + t.toString(), 0, null);
            }
        }
    }

    // 获取当前选中面板的监听器
    public static LayoutPanel getSelectedListener() {
        // Gives null when currentIndex is out of range, because get throws and the catch leaves
        // selected null. Unlike getSelectedPanel, it does not clamp currentIndex.
        ListItem selected = null;
        try {
            synchronized (panels) {
                selected = (ListItem) panels.get(currentIndex);
            }
        } catch (Throwable t) {

        }
        return selected != null ? selected.panel : null;
    }

    // 显示颜色选择器对话框
    public static void showColorPicker() {
        // colorSource must be set before this is called. The picked colour is delivered to
        // IntCallbackForwarder.
        int initialColor = colorSource.getValue();
        // The dialog is kept in colorPicker; "color_picker" is passed to its constructor as it
        // stands.
        IntCallbackForwarder callback = new IntCallbackForwarder();
        colorPicker = new ColorPickerDialog(TT365.mainView.context, initialColor, "color_picker",
                callback);
        colorPicker.show();
    }

    // 创建主菜单面板
    public static void createMainScreen() {
        // Replaces any earlier main screen. onDraw and touch handling use whatever mainScreen
        // holds when they run.
        mainScreen = new MainMenuScreen();
    }

    // 关闭进度对话框
    public static void dismissProgressDialog() {
        try {
            // TT365.waitState is reset to 0 only when a dialog existed.
            if (progressDialog != null) {
                TT365.waitState = 0;
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable t) {
            // The reference is dropped even when dismiss throws, so the next showProgressDialog
            // starts from nothing.
            progressDialog = null;
        }
    }

    // 获取当前模式（线程安全）
    public static int getMode() {
        synchronized (lock) {
            return mode;
        }
    }

    // 显示添加联系人对话框
    public final void showAddFriendDialog() {
        // Builds the dialog from the addfriend layout and stores it in the static alertDialog,
        // where resetDialogs can find and dismiss it.
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.addfriend, null);
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("添加联系人").setView(dialogView)
                .setPositiveButton("确定", new AddContactListener(this, dialogView))
                .setNegativeButton("取消", new CloseNoticeListener(this))
                .create();
        // Touch-outside and back are both disabled, so only the two buttons close it.
        // AddContactListener gets the inflated view so it can read the fields.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            // The name is prefilled from pendingFriendName and the message box starts empty. A
            // missing view only skips the prefill; the dialog is still shown.
            EditText nameEtr = (EditText) dialogView.findViewById(R.id.friendname_tx);
            nameEtr.setText(pendingFriendName);
            EditText msgEtr = (EditText) dialogView.findViewById(R.id.msg_tx);
            msgEtr.setText("");
        } catch (Throwable t) {
        }
        alertDialog.show();
    }

    // 显示设置固定位置对话框
    public final void showFixedPositionDialog() {
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        // Built the same way as the add-contact dialog, from the anchor layout, with
        // FixedPositionListener reading the view on confirm.
        View dialogView = inflater.inflate(R.layout.anchor, null);
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("固定位置").setView(dialogView)
                .setPositiveButton("确定", new FixedPositionListener(this, dialogView))
                .setNegativeButton("取消", new DismissNoticeListener(this))
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            EditText posEditText = (EditText) dialogView.findViewById(R.id.pos_et);
            // The box shows lastSayNo plus one, so a zero-based number appears one-based. Example:
            // lastSayNo 4 shows "5". A negative value, or a missing active item, leaves it empty.
            if (BackgroundScreen.activeItem.history.lastSayNo >= 0) {
                posEditText.setText(String.valueOf(BackgroundScreen.activeItem.history.lastSayNo + 1));
            }
        } catch (Throwable t) {
        }
        alertDialog.show();
    }

    // 显示头像尺寸设置对话框
    public final void showIconSizeDialog() {
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.iconbig, null);
        String title = "修改成员头像尺寸";
        // iconSizeTarget 5 selects the title about the node's own icon; every other value gives
        // the member icon title.
        if (TT365.iconSizeTarget == 5) {
            title = "修改本节点自己头像尺寸";
        }
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle(title).setView(dialogView)
                .setPositiveButton("确定", new IconWidthListener(this, dialogView))
                .setNegativeButton("取消", new CancelNoticeListener(this))
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            EditText posEditText = (EditText) dialogView.findViewById(R.id.pos_et);
            // Prefilled by the same lastSayNo plus one rule as showFixedPositionDialog.
            if (BackgroundScreen.activeItem.history.lastSayNo >= 0) {
                posEditText.setText(String.valueOf(BackgroundScreen.activeItem.history.lastSayNo + 1));
            }
        } catch (Throwable t) {
        }
        alertDialog.show();
    }

    // 在父目录下新建的对话框
    public final void showCreateFolderDialog() {
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.create, null);
        // The title shows TT365.createParentPath after the "父目录：" label, and the name box starts
        // empty each time.
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("父目录：" + TT365.createParentPath)
                .setView(dialogView)
                .setPositiveButton("确定", new CreateFileListener(this, dialogView))
                .setNegativeButton("取消", new TT365ViewDismissListener(this))
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            EditText nameEtr = (EditText) dialogView.findViewById(R.id.filename);
            nameEtr.setText("");
        } catch (Throwable t) {
        }
        alertDialog.show();
    }

    // 设置群聊中的个人签名
    public final void showGroupSignDialog() {
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.qqianm, null);
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("群中签名").setView(dialogView)
                .setPositiveButton("确定", new SignatureDialogListener(this, dialogView))
                .setNegativeButton("取消", new SignatureCancelListener(this))
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            // Prefilled by the same lastSayNo plus one rule as the fixed position dialog.
            EditText posEditText = (EditText) dialogView.findViewById(R.id.pos_et);
            if (BackgroundScreen.activeItem.history.lastSayNo >= 0) {
                posEditText.setText(String.valueOf(BackgroundScreen.activeItem.history.lastSayNo + 1));
            }
        } catch (Throwable t) {
        }
        alertDialog.show();
    }

    // 设置密码
    public final void showSetPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.setpass, null);
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("请输入").setView(dialogView)
                .setPositiveButton("确定", new PasswordDialogListener(this, dialogView))
                .setNegativeButton("取消", new PasswordCancelListener(this))
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            // The password box is cleared so that no earlier entry shows.
            EditText passwordEt = (EditText) dialogView.findViewById(R.id.pass_et);
            passwordEt.setText("");
        } catch (Throwable t) {
        }
        alertDialog.show();
    }

    // 输入布局名称
    public final void showJqbujuDialog() {
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.jqbuju, null);
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("请输入").setView(dialogView)
                .setPositiveButton("确定", new LayoutNameDialogListener(this, dialogView))
                .setNegativeButton("取消", new LayoutNameCancelListener(this))
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            EditText jqbujuEt = (EditText) dialogView.findViewById(R.id.jqbuju_et);
            // Prefilled with TT365.layoutName, so confirming without changes keeps the current
            // name.
            jqbujuEt.setText(TT365.layoutName);
        } catch (Throwable t) {
        }
        alertDialog.show();
    }

    // 删除确认对话框
    public final void showDeleteUserDialog() {
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.deluser, null);
        // Nothing is prefilled. ConfigCheckboxDialogListener gets the inflated view so it can read
        // its contents on confirm.
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("删除确认").setView(dialogView)
                .setPositiveButton("确定", new ConfigCheckboxDialogListener(this, dialogView))
                .setNegativeButton("取消", new DeleteUserCancelListener(this))
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    // 添加群组对话框
    public final void showAddGroupDialog() {
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.addggroup, null);
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle("添加群").setView(dialogView)
                .setPositiveButton("确定", new AddGroupDialogListener(this, dialogView))
                .setNegativeButton("取消", new AddGroupCancelListener(this))
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            EditText nameEtr = (EditText) dialogView.findViewById(R.id.friendname_tx);
            // A pending group name is used once and then replaced by "", so reopening shows an
            // empty box. A null name also gives an empty box.
            if (TT365.pendingGroupName != null) {
                nameEtr.setText(TT365.pendingGroupName);
                TT365.pendingGroupName = "";
            } else {
                nameEtr.setText("");
            }
            EditText msgEtr = (EditText) dialogView.findViewById(R.id.msg_tx);
            msgEtr.setText("");
        } catch (Throwable t) {
        }
        alertDialog.show();
    }

    // 添加群成员（邀请他人）
    public final void showAddGroupMemberDialog() {
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.ggadd, null);
        String title = "";
        // The title depends on inviteMode, and both text boxes start empty.
        if (inviteMode == 0) {
            title = "添加成员";
        } else if (inviteMode == 1) {
            title = "邀请他人加入";
        }
        alertDialog = new AlertDialog.Builder(TT365.instance).setTitle(title).setView(dialogView)
                .setPositiveButton("确定", new AddFriendListener(this, dialogView))
                .setNegativeButton("取消", new ClearNoticeListener(this))
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        try {
            EditText nameEtr = (EditText) dialogView.findViewById(R.id.friendname_tx);
            nameEtr.setText("");
            EditText msgEtr = (EditText) dialogView.findViewById(R.id.msg_tx);
            msgEtr.setText("");
        } catch (Throwable t) {
        }
        alertDialog.show();
    }

    // 显示“更新中”等待框
    public final void showUpdatingWait() {
        // Posts a wait request at the configured waitType level; the message format is described
        // in postEventWithLevel.
        postEventWithLevel("请稍等", "更新中...", waitType);
    }

    // 设置时间限制对话框
    public final void showSetTimeDialog() {
        // Any progress dialog is closed first. This dialog lives only in a local variable, not in
        // alertDialog, so resetDialogs does not close it.
        dismissProgressDialog();
        LayoutInflater inflater = LayoutInflater.from(TT365.instance);
        View dialogView = inflater.inflate(R.layout.settime, null);
        AlertDialog dialog = new AlertDialog.Builder(TT365.instance).setTitle("请设置").setView(dialogView)
                .setPositiveButton("确定", new SetTimeListener(this, dialogView))
                .setNegativeButton("取消", new DismissListener(this))
                .create();
        try {
            EditText timeEt = (EditText) dialogView.findViewById(R.id.set_time_et);
            // TT365.activeTimeLimit is in milliseconds and is shown in whole minutes. Example:
            // 150000 shows "2".
            timeEt.setText("" + (TT365.activeTimeLimit / 60000));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    // 启动后台更新线程
    public final void startUpdateThread() {
        // Starts at most one thread. Once a thread exists or stopped is set, the call does
        // nothing.
        if (uiThread == null && !stopped) {
            uiThread = new Thread(this);
            stopped = false;
            uiThread.start();
        }
    }

    // 唤醒后台更新线程
    public final void wakeUpThread() {
        try {
            synchronized (this) {
                // notify needs this object's monitor, hence the synchronized block. It ends
                // whichever wait in run() is in progress: the 6 s idle wait or a 350 ms or 2000 ms
                // replay wait.
                notify();
            }
        } catch (Throwable t) {
        }
    }

    // 处理触摸事件：按下、抬起、移动
    public final void handleTouchAction(IntTriple triple) {
        try {
            // first holds the MotionEvent action as packed by onTouchEvent: 0 is down, 1 is up and
            // 2 is move. Other actions are ignored. second and third are the pixel coordinates.
            int eventType = triple.first;
            if (eventType == 0) { // 按下
                int x = triple.second;
                int y = triple.third;
                int currentMode = getMode();
                // Targets are tried in onDraw's order: overlay first, then the main screen in
                // MODE_MAIN, then in panel mode the tab strip for presses above tabBarHeight, else
                // the selected panel. Down is passed on as setSize, up as setScroll and move as
                // setPosition.
                if (overlay != null) {
                    overlay.onPointerDown(x, y);
                } else if (currentMode == MODE_MAIN) {
                    if (mainScreen != null) {
                        mainScreen.setSize(x, y);
                    }
                } else if (y < TT365.tabBarHeight) {
                    tabBarTouch = true;
                    int totalPanels;
                    synchronized (panels) {
                        totalPanels = panels.size();
                    }
                    // The left arrow is live only when tabs are scrolled off, and the right arrow
                    // only while tabs remain beyond the visible ones. Example: 8 panels,
                    // scrollOffset 2 and visibleCount 4 give 2 + 1 + 4 = 7 < 8, so the right arrow
                    // is live.
                    if (scrollOffset > 0 && TT365.leftArrow.contains(x, y)) {
                        // A press only marks the arrow and redraws that button blue; the scroll
                        // waits for the release.
                        TT365.leftArrow.pressed = true;
                        drawLeftScroller();
                    } else if (scrollOffset + 1 + visibleCount < totalPanels
                            && TT365.rightArrow.contains(x, y)) {
                        TT365.rightArrow.pressed = true;
                        drawRightScroller();
                    } else {
                        ListItem currentPanel = getPanel(currentIndex);
                        // Tapping the selected tab does nothing. Otherwise tab 0 is tested first,
                        // then the visible tabs from scrollOffset + 1 on, at most visibleCount of
                        // them.
                        if (currentPanel == null || !currentPanel.contains(x, y)) {
                            ListItem newPanel = getPanel(0);
                            int newIndex;
                            if (newPanel != null && newPanel.contains(x, y)) {
                                newIndex = 0;
                            } else {
                                newIndex = -1;
                                newPanel = null;
                                for (int i = 0; i < visibleCount; i++) {
                                    int idx = scrollOffset + 1 + i;
                                    ListItem p = getPanel(idx);
                                    // A null entry means the list ended before visibleCount tabs,
                                    // so the search stops.
                                    if (p == null) {
                                        break;
                                    }
                                    if (p.contains(x, y)) {
                                        newIndex = idx;
                                        newPanel = p;
                                        break;
                                    }
                                }
                            }
                            if (newIndex != -1 && newIndex != currentIndex) {
                                // Before the switch and a full repaint, the tab being left gets
                                // setEnabled(false) and the new one gets setVisible(false).
                                if (currentPanel != null && currentPanel.panel != null) {
                                    currentPanel.panel.setEnabled(false);
                                }
                                if (newPanel != null && newPanel.panel != null) {
                                    newPanel.panel.setVisible(false);
                                }
                                currentIndex = newIndex;
                                stage = 0;
                                isReady2();
                            }
                        }
                    }
                } else {
                    ListItem selected = getPanel(currentIndex);
                    if (selected != null) {
                        selected.panel.setSize(x, y);
                    }
                }
            } else if (eventType == 1) { // 抬起
                int x = triple.second;
                int y = triple.third;
                // A press that began in the tab strip ends here wherever the finger is lifted, so
                // it never reaches the panel.
                if (tabBarTouch) {
                    tabBarTouch = false;
                    if (TT365.leftArrow.pressed) {
                        TT365.leftArrow.pressed = false;
                        // The scroll happens only if the release is still on the arrow and the
                        // arrow is still live, and it is followed by a full repaint. Otherwise
                        // only the button is redrawn, now grey.
                        if (scrollOffset > 0 && TT365.leftArrow.contains(x, y)) {
                            synchronized (panels) {
                                scrollOffset--;
                            }
                            isReady2();
                        } else {
                            drawLeftScroller();
                        }
                    } else if (TT365.rightArrow.pressed) {
                        TT365.rightArrow.pressed = false;
                        int total = 0;
                        synchronized (panels) {
                            total = panels.size();
                        }
                        // The same rule for the right arrow, with the panel count read again under
                        // the lock.
                        if (scrollOffset + 1 + visibleCount < total && TT365.rightArrow.contains(x, y)) {
                            synchronized (panels) {
                                scrollOffset++;
                            }
                            isReady2();
                        } else {
                            drawRightScroller();
                        }
                    }
                } else {
                    int currentMode = getMode();
                    if (overlay != null) {
                        overlay.onPointerUp(x, y);
                    } else if (currentMode == MODE_MAIN) {
                        if (mainScreen != null) {
                            mainScreen.setScroll(x, y);
                        }
                    } else {
                        ListItem selected = getPanel(currentIndex);
                        if (selected != null) {
                            selected.panel.setScroll(x, y);
                        }
                    }
                }
            } else if (eventType == 2) { // 移动
                // Moves during a tab strip press are dropped, so a drag that starts on a tab does
                // not scroll the panel.
                if (!tabBarTouch) {
                    int x = triple.second;
                    int y = triple.third;
                    int currentMode = getMode();
                    if (overlay != null) {
                        overlay.onPointerMove(x, y);
                    } else if (currentMode == MODE_MAIN) {
                        if (mainScreen != null) {
                            mainScreen.setPosition(x, y);
                        }
                    } else {
                        ListItem selected = getPanel(currentIndex);
                        if (selected != null) {
                            selected.panel.setPosition(x, y);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure in a target's handler is printed and that event is dropped.
            t.printStackTrace();
        }
    }

    // 显示提示消息（通过Handler）
    @Override
    public final void showTip(String message) {
        // The message is posted under "MakeText" for the handler to show.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("MakeText", message);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    // 显示提示对话框；目标面板不是当前面板时先放入待处理队列
    @Override
    public final void showDialog(String message, int dialogId, Resettable targetPanel) {
        // A message for a panel that is not selected is parked in pendingCommands and
        // pendingTargets as "OK:" plus the text. dialogId is not kept in this case.
        if (targetPanel != null && getSelectedListener() != targetPanel) {
            String key = "OK";
            if (key != null && message != null && targetPanel != null) {
                String pendingKey = key + ":" + message;
                synchronized (pendingCommands) {
                    pendingCommands.add(pendingKey);
                    pendingTargets.add(targetPanel);
                }
            }
        } else {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            // The value "id-message" is the format showMessageDialog splits at its first '-'.
            // Example: id 10 and text "x" give "10-x".
            bundle.putString("OK", dialogId + "-" + message);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public final void postEvent(String key, String value) {
        // Posts key and value joined by one space under "key". A null value is appended as the
        // text "null".
        if (key == null)
            return;
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("key", key + " " + value);
        message.setData(bundle);
        TT365View.handler.sendMessage(message);
    }

    // 请求显示等待对话框
    @Override
    public final void postEventWithLevel(String title, String body, int level) {
        try {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            // The three parts are joined with TT365.appDataPath between them, so whoever reads
            // "ShowWait" must split on that same string. The level is appended in decimal.
            bundle.putString("ShowWait", title + TT365.appDataPath + body + TT365.appDataPath + level);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // 重绘整个界面，并确保后台线程已启动
    @Override
    public final boolean isReady2() {
        try {
            // While the inherited running flag is set, nothing is painted and false is returned.
            if (running) {
                return false;
            }
            // Locking on the holder stops paints from different threads overlapping on the same
            // surface.
            synchronized (holder) {
                Canvas canvas = holder.lockCanvas(null);
                // lockCanvas returns null while the surface is not ready. false is then returned
                // before the background thread is considered.
                if (canvas == null)
                    return false;
                try {
                    onDraw(canvas);
                    // stage counts full paints since it was last reset to 0, capped at 5. The
                    // partial arrow repaints wait until it reaches 2.
                    if (stage < 5) {
                        stage++;
                    }
                } catch (Throwable t) {
                    // A drawing failure is printed, and the canvas is still unlocked and posted
                    // below, so the surface does not stay locked.
                    t.printStackTrace();
                }
                holder.unlockCanvasAndPost(canvas);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The first successful paint starts the background thread that runs run().
        if (uiThread == null && !stopped) {
            startUpdateThread();
        }
        return true;
    }

    // 请求显示软键盘
    @Override
    public final void release() {
        // Posts "ShowSoftInput" through log as a command for the handler.
        log("ShowSoftInput");
    }

    // 通过Handler发送按键命令
    @Override
    public final void log(String msg) {
        if (msg == null)
            return;
        // Posts msg unchanged as a command under "key". postEvent uses the same key with a value
        // appended, and release, pause2 and the replay loop in run() all go through here.
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("key", msg);
        message.setData(bundle);
        TT365View.handler.sendMessage(message);
    }

    // 请求隐藏软键盘
    @Override
    public final void pause2() {
        // Posts "HideSoftInput" through log.
        log("HideSoftInput");
    }

    // 取消等待对话框
    @Override
    public final void resume() {
        try {
            // Posts a "KillWait" request; a failure while posting is ignored.
            Message message = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("KillWait", "KillWait");
            message.setData(bundle);
            TT365View.handler.sendMessage(message);
        } catch (Throwable t) {
        }
    }

    // 取消等待对话框并重画屏幕
    public final void dismissCurrent() {
        // The close request is only posted, while the repaint runs at once on the calling thread.
        resume();
        isReady2();
    }

    // 按当前操作的类型分别处理
    @Override
    public final void onDone() {
        // Dispatches on the current operation's type: a request goes to showAddedDialog, a notice
        // to addGGUser and a prompt to addToChat. Other types and a null operation do nothing.
        if (TT365.currentOp != null) {
            if (TT365.currentOp.type == ContactEntry.TYPE_REQUEST) {
                TT365.showAddedDialog(TT365.currentOp);
            } else if (TT365.currentOp.type == ContactEntry.TYPE_NOTICE) {
                TT365.addGGUser(TT365.currentOp);
            } else if (TT365.currentOp.type == ContactEntry.TYPE_PROMPT) {
                TT365.addToChat(TT365.currentOp);
            }
        }
    }

    // 另一个完成回调，与onDone逻辑相同
    @Override
    public final void onFinished() {
        // Same dispatch as onDone, reached through another callback.
        if (TT365.currentOp != null) {
            if (TT365.currentOp.type == ContactEntry.TYPE_REQUEST) {
                TT365.showAddedDialog(TT365.currentOp);
            } else if (TT365.currentOp.type == ContactEntry.TYPE_NOTICE) {
                TT365.addGGUser(TT365.currentOp);
            } else if (TT365.currentOp.type == ContactEntry.TYPE_PROMPT) {
                TT365.addToChat(TT365.currentOp);
            }
        }
    }

    // 操作执行回调，与onDone逻辑相同
    @Override
    public final void execute() {
        // The third copy of onDone's dispatch, so all three callbacks behave alike.
        if (TT365.currentOp != null) {
            if (TT365.currentOp.type == ContactEntry.TYPE_REQUEST) {
                TT365.showAddedDialog(TT365.currentOp);
            } else if (TT365.currentOp.type == ContactEntry.TYPE_NOTICE) {
                TT365.addGGUser(TT365.currentOp);
            } else if (TT365.currentOp.type == ContactEntry.TYPE_PROMPT) {
                TT365.addToChat(TT365.currentOp);
            }
        }
    }

    // 打开一个URL（用默认浏览器）
    public final void openUri(String uriString) {
        // Any failure, such as a null string or no app able to view the link, is ignored without a
        // message.
        try {
            // 创建Uri对象
            Uri uri = Uri.parse(uriString);
            // 创建Intent，指定动作为ACTION_VIEW
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Same priority as touch handling: the overlay, then the main screen in MODE_MAIN,
            // otherwise the selected panel with the tab strip drawn over its top band.
            if (overlay != null) {
                overlay.draw(canvas);
            } else if (mode == MODE_MAIN) {
                if (mainScreen != null) {
                    mainScreen.draw(canvas);
                }
            } else {
                // 面板模式，绘制选中面板和顶部标签栏
                if (currentIndex < 0)
                    currentIndex = 0;
                // A negative currentIndex, such as -1 left by clampSelectedIndex on an empty list,
                // is raised to 0 first. getPanel then pulls a too-large one back to the last tab.
                ListItem selected = getPanel(currentIndex);
                if (selected != null) {
                    // The panel is drawn first over the whole screen. The strip is then painted
                    // over its top tabBarHeight pixels.
                    selected.panel.draw(canvas);
                    canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE); // the panel may leave its own clip (the album's ends at its bounds, under the strip)
                    Paint paint = ChatLayout.getSizePaint();
                    paint.setARGB(255, 132, 132, 132);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(0, 0, ChatLayout.screenWidth, TT365.tabBarHeight, paint);

                    // Each tab starts 22 px after the previous tab's right edge. These seeds put
                    // tab 0 at x = -10 + (-22) + 22 = -10.
                    int lastLeft = -10;
                    int lastWidth = -22;
                    int prevLeft = -10;
                    int prevWidth = -22;
                    int itemHeight = TT365.tabBarHeight - 6;
                    // Arrow buttons are tabBarHeight - 6 high, drawn from y 2, and 5/4 as wide as
                    // they are high. Example: tabBarHeight 34 gives itemHeight 28 and arrowWidth
                    // 35.
                    int arrowWidth = itemHeight * 5 / 4;
                    // Left edge of the grey block when both arrows show: two arrow widths, a gap
                    // of sizeLevel / 3 and 2 px from the right edge.
                    int twoButtonsLeft = ChatLayout.screenWidth - 2 - arrowWidth * 2 - ChatLayout.sizeLevel / 3;
                    int oneButtonLeft = ChatLayout.screenWidth - 2 - arrowWidth * 1;

                    int totalPanels;
                    synchronized (panels) {
                        totalPanels = panels.size();
                        int fittingCount = 0;
                        boolean foundOverflow = false;
                        for (int i = 0; i < panels.size(); i++) {
                            ListItem item = (ListItem) panels.get(i);
                            // Tabs 1 to scrollOffset are parked a full screen width to the left
                            // and do not advance the layout, so the first visible scrollable tab
                            // sits right after tab 0.
                            if (i != 0 && i < scrollOffset + 1) {
                                item.left = -ChatLayout.screenWidth;
                            } else {
                                item.left = lastLeft + lastWidth + 22;
                                int currentLeft = item.left;
                                int currentWidth = item.textWidth;
                                if (i != 0) {
                                    // A tab after tab 0 counts as fitting when its right edge plus
                                    // 18 px is within the screen. Any tab that does not fit sets
                                    // foundOverflow.
                                    if (item.textWidth + item.left + 22 - 4 <= ChatLayout.screenWidth) {
                                        fittingCount++;
                                    } else {
                                        foundOverflow = true;
                                    }
                                }
                                // The prev and last values keep the two most recently laid-out
                                // tabs; below they decide how many tabs the arrow block pushes
                                // out.
                                prevWidth = lastWidth;
                                lastWidth = currentWidth;
                                prevLeft = lastLeft;
                                lastLeft = currentLeft;
                            }
                        }
                        int extraCount;
                        if (!foundOverflow) {
                            // With no overflow, extraCount estimates how many more tabs as wide as
                            // the last one would fit, after a 10 px margin. Example: screen 480,
                            // last tab at 300 and 60 wide gives (480 - 300 - 60 - 22 - 10) / 82 =
                            // 1.
                            extraCount = (ChatLayout.screenWidth - lastLeft - lastWidth - 22 - 10) / (lastWidth + 22);
                        } else {
                            extraCount = 0;
                        }
                        // Arrows are only considered when not every tab fits or the strip is
                        // already scrolled.
                        if (fittingCount + 1 + extraCount > totalPanels || scrollOffset > 0) {
                            int needArrowButtons = 0;
                            if (scrollOffset > 0)
                                needArrowButtons = 1;
                            if (scrollOffset + 1 + fittingCount + extraCount < totalPanels)
                                needArrowButtons++;
                            if (needArrowButtons > 0) {
                                // Example: two buttons with arrowWidth 35 and ChatLayout.sizeLevel 9
                                // give 2*35 - (1*9)/3 = 67 px.
                                int width = needArrowButtons * arrowWidth - (needArrowButtons - 1) * ChatLayout.sizeLevel / 3;
                                // If the arrow block does not fit after the next-to-last tab, two
                                // tabs give way; if it fails only after the last tab, one does. At
                                // least one scrollable tab stays counted.
                                if (ChatLayout.screenWidth - 2 - prevLeft - prevWidth - 22 - 10 < width) {
                                    fittingCount -= 2;
                                } else if (ChatLayout.screenWidth - 2 - lastLeft - lastWidth - 22 - 10 < width) {
                                    fittingCount--;
                                }
                                if (fittingCount <= 0)
                                    fittingCount = 1;
                            }
                        }
                        // handleTouchAction uses the visibleCount written here for tab hit tests
                        // and the right arrow test, so touch follows the most recent paint.
                        visibleCount = fittingCount + extraCount;
                        for (int i = 0; i < panels.size(); i++) {
                            // The selected tab is skipped here and drawn last with the selected
                            // flag, so it lies on top of its neighbours. Tabs starting beyond the
                            // screen edge are not drawn.
                            if (i == currentIndex || (i != 0 && i < scrollOffset + 1))
                                continue;
                            ListItem item = (ListItem) panels.get(i);
                            if (item.left < ChatLayout.screenWidth) {
                                item.draw(canvas, false);
                            }
                        }
                        if (currentIndex < panels.size()) {
                            ListItem current = (ListItem) panels.get(currentIndex);
                            current.draw(canvas, true);
                        }
                    }
                    // Counted again outside the lock, now with the final visibleCount.
                    int needScrollButtons = 0;
                    if (scrollOffset > 0)
                        needScrollButtons++;
                    if (scrollOffset + 1 + visibleCount < totalPanels)
                        needScrollButtons++;

                    if (needScrollButtons > 0) {
                        int buttonLeft;
                        if (needScrollButtons == 1) {
                            buttonLeft = oneButtonLeft;
                        } else {
                            buttonLeft = twoButtonsLeft;
                        }
                        paint.setARGB(255, 134, 134, 134);
                        // The grey block from buttonLeft to the right edge is painted before the
                        // arrows, covering any tab drawn under them.
                        canvas.drawRect(buttonLeft, 0, ChatLayout.screenWidth, TT365.tabBarHeight - 2, paint);
                        if (needScrollButtons == 1) {
                            if (scrollOffset > 0) {
                                // The arrow rectangles are stored in TT365.leftArrow and
                                // TT365.rightArrow, where touch handling and the partial repaints
                                // read them back.
                                TT365.leftArrow.setRect(buttonLeft, 2, arrowWidth, itemHeight);
                                drawLeftScrollerButton(canvas);
                            } else if (scrollOffset + 1 + visibleCount < totalPanels) {
                                TT365.rightArrow.setRect(buttonLeft, 2, arrowWidth, itemHeight);
                                drawRightScrollerButton(canvas);
                            }
                        } else if (needScrollButtons == 2) {
                            // With both arrows, the right one sits 2 px from the screen edge and
                            // the left one sizeLevel / 3 px before it, which puts it exactly at
                            // twoButtonsLeft.
                            int rightButtonLeft = ChatLayout.screenWidth - 2 - arrowWidth;
                            TT365.rightArrow.setRect(rightButtonLeft, 2, arrowWidth, itemHeight);
                            drawRightScrollerButton(canvas);
                            int leftButtonLeft = rightButtonLeft - (ChatLayout.sizeLevel / 3 + arrowWidth);
                            TT365.leftArrow.setRect(leftButtonLeft, 2, arrowWidth, itemHeight);
                            drawLeftScrollerButton(canvas);
                        }
                    }
                } else if (panelCount() <= 0) {
                    // With no selected panel and no panels at all, the view falls back to
                    // MODE_MAIN and draws the main screen. mode is written directly here, not
                    // through setMode.
                    mode = MODE_MAIN;
                    if (mainScreen != null) {
                        mainScreen.draw(canvas);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handed to the activity's own key handling. Every key is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            TT365.instance.onKeyDown(keyCode, event);
        } else {
            super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The key goes to the parent first and is then reported as handled regardless.
        super.onKeyUp(keyCode, event);
        return true;
    }

    // 忽略尺寸变化
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // The wifi reset warning does not stop the event; it is still processed below.
            if (TT365.isWifiResetting()) {
                Toast.makeText(TT365.instance, "wifi重新设置进行中，请稍后操作！", Toast.LENGTH_SHORT).show();
            }
            int action = event.getAction();
            // After a rejected press, every event is dropped until the finger lifts, so the rest
            // of that gesture never reaches any target.
            if (touchBusy) {
                if (action == MotionEvent.ACTION_UP) {
                    touchBusy = false;
                }
            } else {
                // 点击过于频繁时忽略本次触摸，直到抬起
                if (TT365.touchRate() > 100 && event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchBusy = true;
                    Toast.makeText(TT365.instance, "触摸屏点击太频繁，不处理本次触摸屏点击！", Toast.LENGTH_SHORT).show();
                } else {
                    // Accepted events are only queued with TT365.enqueueTask, as an IntTriple of
                    // action, x and y in the form handleTouchAction reads. Nothing is dispatched
                    // here.
                    IntTriple triple = new IntTriple();
                    triple.first = event.getAction();
                    triple.second = (int) event.getX();
                    triple.third = (int) event.getY();
                    TT365.enqueueTask(triple);
                }
            }
            // super gets every event, and true is returned so the view keeps receiving the rest of
            // the gesture.
            super.onTouchEvent(event);
        } catch (Throwable t) {
            Log.i("KKK", "onTouch, ex1=" + t.toString());
            t.printStackTrace();
        }
        return true;
    }

    // 解析“状态码-消息”并显示提示对话框
    public final void showMessageDialog(String message) {
        // Any progress dialog is closed first, even when the text has no '-' and nothing is shown.
        dismissProgressDialog();
        // Splits at the first '-', so the message may contain more of them. Example: "10-a-b"
        // gives state 10 and message "a-b". A state that is not a number throws
        // NumberFormatException to the caller.
        int i1 = message.indexOf("-");
        if (i1 != -1) {
            String state = message.substring(0, i1);
            String actualMessage = message.substring(i1 + 1);
            int dialogState = Integer.parseInt(state);
            AlertDialog dialog = new AlertDialog.Builder(TT365.instance)
                    .setTitle("提示")
                    .setMessage(actualMessage)
                    .setPositiveButton("确定", new ModeConfirmListener(this, dialogState))
                    .create();
            // Touch outside is blocked, but cancelable is not turned off, so the back key can
            // still close it.
            dialog.setCanceledOnTouchOutside(false);
            DialogHolder holder = new DialogHolder();
            holder.state = dialogState;
            holder.dialog = dialog;
            // 状态码为10时，先关闭之前同类的对话框
            if (dialogState == 10) {
                try {
                    synchronized (dialogQueue) {
                        // Walks from the newest entry down, so removing by index does not skip the
                        // next entry.
                        for (int i = dialogQueue.size() - 1; i >= 0; i--) {
                            DialogHolder other = (DialogHolder) dialogQueue.get(i);
                            if (other != null && other.state == 10) {
                                try {
                                    dialogQueue.remove(i);
                                    if (other.dialog != null) {
                                        other.dialog.dismiss();
                                        other.dialog = null;
                                    }
                                } catch (Throwable th) {
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                }
            }
            try {
                synchronized (dialogQueue) {
                    // Every shown dialog is queued so that removeDialog and the state 10 rule
                    // can find it by identity.
                    dialogQueue.add(holder);
                }
            } catch (Throwable th) {
            }
            dialog.show();
        }
    }

    // 检查各个输入框的可见性并重新显示（在消息处理时读取）
    // Only the first visible box in this order is shown again: input, input 2, chat, password.
    static void reshowInput() {
        // Each replay sends "Y" with the saved type, which moves the box to its drawn box's
        // current place. The box's text survives because the update methods fill text only into a
        // hidden box. The chat box is matched by visibility alone.
        if (TT365.inputFieldType > 0 && TT365.inputField.getVisibility() == 0) {
            updateInputField("Y" + TT365.inputFieldType);
        } else if (TT365.inputField2Type > 0 && TT365.inputField2.getVisibility() == 0) {
            updateInputField2("Y" + TT365.inputField2Type);
        } else if (TT365.chatInput.getVisibility() == 0) {
            updateChatInput("Y" + InputIds.chatInput);
        } else if (TT365.passwordFieldType > 0 && TT365.passwordField.getVisibility() == 0) {
            updatePasswordInput("Y" + TT365.passwordFieldType);
        }
    }

    // 后台线程：定期唤醒，并反复重新发送可见输入框的位置
    @Override
    public void run() {
        try {
            // lastActivityTime starts 295 s in the past. While there are no panels, or exactly two
            // with TT365.plazaOnly set, it moves to now once more than 300 s have passed.
            long lastActivityTime = System.currentTimeMillis() + 5000;
            lastActivityTime -= 300000;
            while (!stopped) {
                try {
                    try {
                        synchronized (this) {
                            // Waits up to 6 s per round; wakeUpThread cuts the wait short.
                            this.wait(6000);
                        }
                    } catch (Throwable t) {
                    }
                    int count = panelCount();
                    if (count <= 0
                            || (count == 2 && TT365.plazaOnly)) {
                        long now = System.currentTimeMillis();
                        if (now - lastActivityTime > 300000) {
                            lastActivityTime = now;
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Replays the show command for the visible input box until frameCounter reaches
                // minFrames. With minFrames > 1, the first maxFrames rounds wait 350 ms and
                // the rest wait 2000 ms. Example: total 5 and quick 2 gives 2*350 + 3*2000 = 6.7
                // s. With a total of 1 there is one immediate round.
                while (TT365.inputRefresh != null
                        && frameCounter < minFrames) {
                    frameCounter++;
                    try {
                        if (minFrames > 1) {
                            if (frameCounter <= maxFrames) {
                                try {
                                    synchronized (this) {
                                        this.wait(350);
                                    }
                                } catch (Throwable th) {
                                }
                            } else {
                                try {
                                    // The slow rounds also give focus back to the chat box when it
                                    // is the open box.
                                    if (TT365.chatInputType > 0
                                            && TT365.chatInputType == InputIds.chatInput) {
                                        try {
                                            TT365.chatInput.requestFocus();
                                        } catch (Throwable th) {
                                        }
                                    }
                                    synchronized (this) {
                                        this.wait(2000);
                                    }
                                } catch (Throwable th) {
                                }
                            }
                        }
                        // Once inputHandled is set, the rounds still run but post nothing. Which
                        // box is shown is read where the message is handled (reshowInput), not
                        // here: a box closed after this round began, its "N" already queued, is
                        // not shown again.
                        if (!TT365.inputHandled) {
                            log("TT_ReshowInput");
                        }
                        // Each round also resets stage, so the next paint is a full one.
                        TT365.mainView.stage = 0;
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // 关闭所有对话框并隐藏输入框
    public final void resetDialogs() {
        // Closes the progress dialog and the static alertDialog, and hides the first input box and
        // the password box. The second box, the chat box and dialogs held elsewhere stay as they
        // are.
        dismissProgressDialog();
        try {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        } catch (Throwable th) {
        }
        try {
            if (TT365.inputField != null && TT365.inputField.getVisibility() == 0) {
                TT365.inputField.setVisibility(4);
                // Whenever a box was hidden, a full repaint is requested so the area under it gets
                // drawn.
                TT365.mainView.stage = 0;
            }
        } catch (Throwable th) {
        }
        try {
            if (TT365.passwordField != null && TT365.passwordField.getVisibility() == 0) {
                TT365.passwordField.setVisibility(4);
                TT365.mainView.stage = 0;
            }
        } catch (Throwable th) {
        }
        // Rebuilds TT365.atPrefix from prefixBytes with the platform's default charset.
        // surfaceChanged sets those bytes on its first run, before it calls this.
        TT365.atPrefix = new String(TT365.prefixBytes);
    }

    // SurfaceView回调
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // Every size change forces a full repaint and records the new size as the screen size
            // for all layout code.
            stage = 0;
            ChatLayout.screenWidth = width;
            ChatLayout.screenHeight = height;
            // size ends up as the shorter side of the screen.
            int size = ChatLayout.screenWidth;
            if (size > ChatLayout.screenHeight) {
                size = ChatLayout.screenHeight;
            }
            // Icons are an eleventh of the screen height, capped at 150 px and then raised to at
            // least two text lines. The raise comes last, so it wins over the cap. Example: height
            // 800 with lineHeight 20 gives 72.
            TT365.iconSize = ChatLayout.screenHeight / 11;
            if (TT365.iconSize > 150) {
                TT365.iconSize = 150;
            }
            if (TT365.iconSize < ChatLayout.lineHeight * 2) {
                TT365.iconSize = ChatLayout.lineHeight * 2;
            }
            // rowHeight takes the icon size only when it is smaller than one line.
            if (TT365.rowHeight < ChatLayout.lineHeight) {
                TT365.rowHeight = TT365.iconSize;
            }
            if (size <= 320) {
                TT365.scale = 1.0;
            } else {
                // Integer division makes the scale a whole number: 1 up to 639 px, 2 from 640 to
                // 959 px, and so on. Example: 480 gives 160 / 320 = 0, so 1.0; 720 gives 400 / 320
                // = 1, so 2.0.
                int diff = size - 320;
                TT365.scale = (double) (diff / 320 + 1);
            }
            // The prefix bytes are set before resetDialogs below reads them.
            if (!initialized) {
                TT365.prefixBytes = new byte[] { 43, 65, 84 };
            }
            // Paints are rebuilt on every size change; the arrow images are loaded only on the
            // first.
            ChatLayout.initPaints();
            if (!initialized) {
                initialized = true;
                TT365.loadArrowImages();
            }
            // Open dialogs and input boxes were placed for the old size, so they are closed.
            resetDialogs();
            try {
                if (panels != null) {
                    synchronized (panels) {
                        // Each panel, and the main screen after them, gets the area below the tab
                        // strip. One panel that fails does not stop the others.
                        for (int k = 0; k < panels.size(); k++) {
                            try {
                                ListItem item = (ListItem) panels.get(k);
                                if (item != null && item.panel != null) {
                                    item.panel.setBounds4(0, TT365.tabBarHeight,
                                            ChatLayout.screenWidth,
                                            ChatLayout.screenHeight - TT365.tabBarHeight);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            if (mainScreen != null) {
                mainScreen.setBounds4(0, TT365.tabBarHeight, ChatLayout.screenWidth,
                        ChatLayout.screenHeight - TT365.tabBarHeight);
            }
            ChatManager.layoutPending = true;
            // Repaints now, and schedules RepaintTask on a new Timer to run once after 1000 ms.
            isReady2();
            Timer timer = new Timer();
            timer.schedule(new RepaintTask(this), 1000L);
        } catch (Throwable T) {
            T.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public final void showBaiduMap() {
        log("BaiDuMap");
    }

    // 把保存的账号信息填入登录界面并显示
    public final void applyTitles() {
        // A missing name, or one starting with "sol_", clears both the name and the description.
        if (TT365.currentName == null || TT365.currentName.startsWith("sol_")) {
            TT365.currentName = "";
            TT365.currentDescription = "";
        }
        MainMenuScreen.userName = TT365.currentName;
        // The stored description fills the password only while TT365.savePassword is positive;
        // otherwise the password starts empty.
        if (TT365.savePassword > 0) {
            MainMenuScreen.password = TT365.currentDescription;
        } else {
            MainMenuScreen.password = "";
        }
        // The login screen is created once and reused. It is marked pendingLogin before the
        // repaint.
        if (MainMenuScreen.gameBoard == null) {
            MainMenuScreen.gameBoard = new LoginScreen(mainScreen, 0);
        }
        MainMenuScreen.gameBoard.pendingLogin = true;
        isReady2();
    }

    // 创建并显示登录对话框
    public final void initChatPanel() {
        (MainMenuScreen.chessBoard = new LoginDialog(mainScreen, 0)).showing = true;
        // A new LoginDialog is built on every call, marked showing and shared as TT365.loginDialog
        // before the repaint.
        TT365.loginDialog = MainMenuScreen.chessBoard;
        isReady2();
    }

}
