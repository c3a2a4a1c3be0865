package com.tt365.game3;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.Book;
import com.tt365.Button;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.HelpView;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.Packet;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.editor.FileCallback;
import com.tt365.game3.dialog.GameDialog;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.util.Layout;
import com.tt365.widget.ActionButton;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;
import java.util.Timer;

public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable
{
    public int boardX;
    public int boardY;
    public byte[][] board;
    public byte[][] history;
    public RoomConnection connection;
    public int cellSize = 22;
    public int margin = 15;
    public int majorboardframecur = 0;
    public ArrayList moveHistory = null;
    boolean paused2 = false;
    public byte currentPlayer = 0;
    public byte currentSide = 0;
    public boolean gameOver2 = false;
    public boolean clockRunning = false;
    public ArrayList history2 = new ArrayList();
    boolean showHint = false;
    Thread worker = null;
    public byte activeSide = -1;
    public byte hoverPiece = -1;
    public Book players[] = new Book[2];
    int[] flipStartRow = new int[2];
    int[] flipStartCol = new int[2];
    int[] animRow = new int[2];
    int[] configMinutes = new int[2];
    int[] configCounts = new int[2];
    int[] movesLeft = new int[2];
    int[] periodsUsed = new int[2];
    public int selectedIndex = -1;
    public int hintCol = -1;
    boolean countdownActive = false;
    int passCount = 0;
    boolean autoMark = false;
    int[] animFrom = new int[2];
    int[] animTo = new int[2];
    int elapsedMillis = 0;
    long startTime = 0L;
    boolean flags[] = new boolean[4];
    public ScrollableList menuPanel = null;
    public HitBox hitRects[] = new HitBox[2];
    public int selectedSeat = -1;
    public BitmapHolder boardImage = null;
    public boolean hasChat = false;
    public int dragMode = -1;
    long lastTick = 0L;
    public byte layoutMode = 0;
    public short userId = 0;
    public ListItem panelItem;
    public ScrollableList backgroundMenu;
    public ActionButton actionButton;
    public ScrollableList brightMenu;
    public ScrollableList alertDialog;
    public GameDialog dialogA;
    public BoardView boardView;
    public HelpView helpView;
    public ContactListView boardSettingsView;
    public AlertDialog promptDialog;
    public ArgbColor timerA;
    public ArgbColor timerB;
    public ArgbColor timerC;
    public ArgbColor timerD;
    public boolean destroyed;
    public ProfileEditor boardPanel;
    public WeiboPage blogDialog;
    public PhotoAlbumView aboutScreen;
    public ChatInputEditor boardPanelA;
    public InputToolbar boardLayout;
    public ChatInputEditor boardPanelB;
    public StyleBar dragItem;
    public ScrollableList dialogPanelA;
    public ScrollableList clockPanel;
    public TabBar chatPanel3;
    public Button friendList;
    public boolean aiMode;
    public boolean fitBoard;
    public CellView emotes[];
    public int emoteMax;
    public int emoteBalance;
    public Timer refreshTimer;
    public PollTask animator;
    public byte avatarAnimation;

    private void drawPieces(Canvas canvas)
    {
        int boardframecur = currentPlayer+1;
        // A piece is drawn at 7/8 of a cell and centred. With cellSize 22 that is wc=19 and hc=1.
        int wc = (cellSize * 7)/8;
        int hc = (cellSize-wc)/2; // align

        // The board is read under the same lock that handleTap holds while it checks a move.
        synchronized (this)
        {
            for (int col = 0; col < 8; col++)
            {
                for (int row = 0; row < 8; row++)
                {
                    // The board is indexed [x][y], and 0 marks an empty cell.
                    if (this.board[row][col] == 0) continue;
                    int ix = row, iy = col;
                    int px = 0, py = 0;
                    if(currentSide!=1)
                    {
                        px = boardX + margin + ((7-ix) * cellSize);
                        py = boardY + margin + ((7-iy) * cellSize);
                    }
                    else
                    {
                        px = boardX + margin + ((ix) * cellSize);
                        py = boardY + margin + ((iy) * cellSize);
                    }
                    int cx1 = px+hc, cy1 = py+hc;
                    int boardframefrw = 0;
                    // A piece whose value is not currentPlayer+1 shifts the image left by one
                    // piece width.
                    if(this.board[ix][iy] != boardframecur)
                        boardframefrw = wc;

                    if(boardImage!=null)
                    {
                        canvas.clipRect(cx1, cy1, cx1 + wc, cy1 + wc, Region.Op.INTERSECT);
                        // the image holds both piece colours side by side; the offset picks one half
                        boardImage.drawable.setBounds(cx1-boardframefrw, cy1, cx1-boardframefrw + wc*2, cy1 + wc);
                        boardImage.drawable.draw(canvas);
                        // Uniting with the whole screen undoes the per-piece clip, so later
                        // drawing is not cut off.
                        canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
                    }
                }
            }
        }
    }


    private void showFriendList(boolean lowercase)
    {
        try
        {
            // Only one friend list is built at a time.
            if (boardSettingsView != null)
            {
                return;
            }
            // history2 holds user ids as decimal strings. A non-numeric entry throws, the catch
            // below swallows it, and no list is shown.
            int cnt = history2.size();
            ArrayList ls = new ArrayList();
            for (int i = 0; i < cnt; i++)
            {
                String name = (String) history2.get(i);
                Book c = connection.findUser(Short.parseShort(name));
                if (c!=null)
                    ls.add(c);
                else
                {
                    Short.parseShort(name);
                    // An unknown id gets an empty Book, so the list keeps one entry per history
                    // entry.
                    ls.add(new Book());
                }
            }
            boardSettingsView = new ContactListView(this,this,0);
            boardSettingsView.setBounds4(0,TT365.titleBarHeight,screenWidth,screenHeight-TT365.titleBarHeight);
            boardSettingsView.setFriends(ls);
            ListItem item = TT365View.getSelectedPanel();
            // This panel disables itself and takes the mark only while it is the selected one.
            if (item!=null && item==panelItem)
            {
                this.setEnabled(false);
                TT365.setCurrentItemMark((LayoutPanel) this);
            }
        }
        catch (Throwable error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Acts only while menuPanel is showing. drawFrame decides whether this panel takes the mark.
     */
    private void finishPendingDialog(boolean drawFrame)
    {
        if (menuPanel.dragging)
        {
            menuPanel.dragging = false;

            if(drawFrame) TT365.setCurrentItemMark((LayoutPanel) this);
            sendSoundState();
        }
    }

    private void drawSeatMenu(int x, int y)
    {
        try {
            this.clearDirtyFlags();

            // The four timer colours go into the slots before the last one. With fewer than five
            // colours the exception is logged and no menu opens.
            int colorCount = backgroundMenu.itemColors.length;
            backgroundMenu.itemColors[colorCount - 5] = this.timerA;
            backgroundMenu.itemColors[colorCount - 4] = this.timerB;
            backgroundMenu.itemColors[colorCount - 3] = this.timerC;
            backgroundMenu.itemColors[colorCount - 2] = this.timerD;

            int rowHeight = lineHeight + lineHeight;
            backgroundMenu.setRowHeight(rowHeight);
            int menuHeight = rowHeight * backgroundMenu.labels.length + 5;
            int menuWidth = 130;
            Paint paint = paintBelow1;
            int i = 0;
            while(i < backgroundMenu.labels.length) {
                // The menu is at least 130 wide and grows to the widest label plus three line
                // heights.
                int itemWidth = lineHeight * 3 + (((int)paint.measureText(backgroundMenu.labels[i])));
                if(menuWidth < itemWidth) {
                    menuWidth = itemWidth;
                }

                ++i;
            }

            // The menu opens left of x. The check keeps its right edge 2 px in from the screen
            // edge.
            int left = x - menuWidth;
            if(screenWidth - left - menuWidth < 2) {
                left = screenWidth - menuWidth - 2;
            }

            this.placePopup(backgroundMenu, left, y - menuHeight / 5, menuWidth, menuHeight, TT365.titleBarHeight+1, dividerY);
            backgroundMenu.dragging = true;
        }
        catch(Throwable e) {
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
        }
    }

    private void updateEmoteStates(boolean lowercase)
    {
        // This local boardX hides the field and starts as index 1. emotes needs at least four
        // entries.
        int boardX = 1;
        boolean localChanged = false;
        // fitBoard is read under the lock, and the emote updates run outside it.
        synchronized (this)
        {
            localChanged= fitBoard;
        }

        // Without fitBoard, emote 0 is enabled while the balance is below the max and is never
        // disabled here. Emotes 1-3 are all disabled.
        if(!localChanged)
        {
            if (emoteBalance < emoteMax)
            {
                if(!emotes[boardX-1].enabled) { emotes[boardX-1].enabled = true; if(lowercase && isReady()) emotes[boardX-1].drawToSurface(); }
            }
            while(boardX<4)
            {
                if(emotes[boardX].enabled) { emotes[boardX].enabled = false; if(lowercase && isReady()) emotes[boardX].drawToSurface(); }
                boardX++;
            }
        }
        else
        {
            // With fitBoard, emotes 0 and 2 follow balance < max and emotes 1 and 3 follow balance
            // > 0. An emote is redrawn only when its state flips, and only when lowercase is set
            // and isReady() holds.
            if (emoteBalance < emoteMax)
            {
                if(!emotes[boardX-1].enabled) { emotes[boardX-1].enabled = true; if(lowercase && isReady()) emotes[boardX-1].drawToSurface(); }
                if(!emotes[2].enabled) { emotes[2].enabled = true; if(lowercase && isReady()) emotes[2].drawToSurface(); }
            }
            else
            {
                if(emotes[boardX-1].enabled) { emotes[boardX-1].enabled = false; if(lowercase && isReady()) emotes[boardX-1].drawToSurface(); }
                if(emotes[2].enabled) { emotes[2].enabled = false; if(lowercase && isReady()) emotes[2].drawToSurface(); }
            }

            if (emoteBalance > 0)
            {
                if(!emotes[boardX].enabled) { emotes[boardX].enabled = true; if(lowercase && isReady()) emotes[boardX].drawToSurface(); }
                if(!emotes[3].enabled) { emotes[3].enabled = true; if(lowercase && isReady()) emotes[3].drawToSurface(); }
            }
            else
            {
                if(emotes[boardX].enabled) { emotes[boardX].enabled = false; if(lowercase && isReady()) emotes[boardX].drawToSurface(); }
                if(emotes[3].enabled) { emotes[3].enabled = false; if(lowercase && isReady()) emotes[3].drawToSurface(); }
            }
        }
    }

    private void drawContextMenu(int x, int y)
    {
        try
        {
            int itemCount = 3;
            this.clearDirtyFlags();
            int baseHeight = lineHeight;
            alertDialog.setRowHeight(baseHeight * 2);

            PendingItem pending = null;
            // The title of the selected seat's player decides whether the extra entry appears.
            if (this.selectedSeat != -1)
            {
                pending = new PendingItem();
                pending.text = players[selectedSeat].title;
            }

            // strangers get an extra "add as friend" entry
            if (pending!=null && !pending.sent && !TT365.isItemInRoot(pending.text))
            {
                itemCount = 4;
            }
            // "头像动画" is always last, so its check mark sits at length-1 in both layouts.
            if(itemCount==4)
            {
                alertDialog.labels = new String[5];
                alertDialog.labels[0] = "加为TT好友";
                alertDialog.labels[1] = "看资料";
                alertDialog.labels[2] = "看相册";
                alertDialog.labels[3] = "看微博";
                alertDialog.labels[4] = "头像动画";
            }
            else
            {
                alertDialog.labels = new String[4];
                alertDialog.labels[0] = "看资料";
                alertDialog.labels[1] = "看相册";
                alertDialog.labels[2] = "看微博";
                alertDialog.labels[3] = "头像动画";
            }


            alertDialog.checked = new boolean[alertDialog.labels.length];
            for(int i = 0; i < alertDialog.checked.length; ++i)
            {
                alertDialog.checked[i] = false;
            }

            if(this.avatarAnimation>0) alertDialog.checked[alertDialog.checked.length - 1] = true;

            int menuHeight = 5 + baseHeight * 2 * alertDialog.labels.length;
            int menuWidth = 65;

            Paint paint = paintBelow1;
            int i = 0;
            while(i < alertDialog.labels.length)
            {
                int itemWidth = lineHeight * 2 + (((int)(paint.measureText(alertDialog.labels[i]))));
                if(menuWidth < itemWidth)
                {
                    menuWidth = itemWidth;
                }

                ++i;
            }

            // With a seat selected, the menu sits 3 px beside the seat's hit box, left of it in
            // layoutMode 2 and right of it otherwise. With no seat selected, x is used as given.
            if(selectedSeat!=-1)
            {
                if(layoutMode==2) x = hitRects[selectedSeat].left-3-menuWidth;
                else x = hitRects[selectedSeat].left+hitRects[selectedSeat].width+3;
            }

            this.placePopup(alertDialog, x, y - menuHeight / 5, menuWidth, menuHeight, TT365.titleBarHeight+1, dividerY);
            alertDialog.dragging = true;
        }
        catch(Throwable e)
        {
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
        }
    }

    private void sendClick(int x, int y)
    {
        this.hasChat = false;

        // dragMode 3 forwards a release (action 2) with the time since lastTick. Otherwise the
        // touch-up goes only to the first component with an active touch, in this order.
        if (dragMode==3)
        {
            Layout packet = new Layout();
            packet.action = 2;
            packet.x = x;
            packet.y = y;
            packet.duration = (int)(System.currentTimeMillis()-lastTick);
            TT365.touchHandler.handle(packet);
        }
        else
        if (boardLayout.touching)
        {
            boardLayout.onTouchUp(x, y);
        }
        else
        if (boardPanelA.touchActive)
        {
            boardPanelA.onTouchUp(x, y);
        }
        else
        if (boardPanelB.touchActive)
        {
            boardPanelB.onTouchUp(x, y);
        }
    }

    private void handleTap(int x, int y)
    {
        int bored;
        int boreh;
        int snd = 0;
        if (aiMode) return;
        if (selectedIndex == -1 || hintCol == -1) return;

        try
        {
            synchronized (this)
            {
                if (activeSide != currentSide || gameOver2 || !(this.clockRunning) || aiMode)
                {
                    snd = 1;
                }
            }
            if (snd==1)
            {
                playWarning();
                return;
            }

            bored = x-(boardX + margin);
            boreh = y-(boardY + margin);
            bored/=cellSize;
            boreh/=cellSize;

            if( (bored>7||bored<0) || (boreh>7||boreh<0))
            {
                playWarning();
                return;
            }

            // Side 0 sees the board rotated, matching drawPieces, which mirrors both axes for any
            // side other than 1. With margin 15, cellSize 22 and boardX 0, a tap at x=100 gives
            // (100-15)/22 = 3, stored as column 4.
            if(currentSide==0)
            {
                bored = 7-bored;
                boreh = 7-boreh;
            }

            // a move is only sent when the tap confirms the selected cell
            if ((this.selectedIndex != bored || hintCol != boreh))
            {
                playWarning();
                return;
            }

            long time1 = System.currentTimeMillis();

            // The cell and the turn are checked again under the lock because they may have changed
            // since the first check. Any failure here returns without a warning sound.
            synchronized (this)
            {
                if (board[bored][boreh] != 0) return;
                if (activeSide != currentSide) return;
                if (!checkLine(currentSide, bored, boreh) ) return;

                hoverPiece = activeSide;

                // Clearing activeSide makes the first check fail for later taps, so only one move
                // goes out per turn.
                this.activeSide = -1;
                flags[0] = false;
                flags[1] = false;

                // Once the pass count reaches the second period's move count, the time budget
                // restarts from the second limit and the counters are zeroed. Otherwise the time
                // since startTime is charged, or 100 ms when the clock reads at or before
                // startTime.
                if (autoMark && this.passCount-1>=flipStartCol[1])
                {
                    this.animRow[currentSide] = flipStartRow[1];
                    elapsedMillis = 0;
                    animTo[currentSide] = 0;
                    animFrom[currentSide] = 0;
                    passCount = 0;
                }
                else
                {
                    if (time1>startTime) elapsedMillis = (int) (time1 - startTime);
                    else elapsedMillis = 100;
                }

                // animTo accumulates the time charged to this side, and animFrom is kept equal to
                // it.
                animTo[currentSide] += elapsedMillis;
                animFrom[currentSide] = animTo[currentSide];
            }

            // move packet: user id, side, column, row, clock values and pass count
            Packet packet = new Packet();
            packet.type = 77;
            // Byte layout of the 15-byte move packet: 0-1 user id, 2 side, 3 column (x cell), 4
            // row (y cell), 5-8 period time limit, 9-12 accumulated time, 13-14 pass count. The
            // clock values are read after the update above, so a period reset sends the reset
            // values and a pass count of 0.
            byte[] payload = new byte[15];
            byte[] temp = ByteCodec.encodeShort(userId);
            System.arraycopy(temp, 0, payload, 0, 2);
            payload[2] = currentSide;
            payload[3] = (byte)(bored);
            payload[4] = (byte)(boreh);

            temp = ByteCodec.encodeInt(animRow[currentSide]);
            byte[] temp2 = ByteCodec.encodeInt(animTo[currentSide]);
            System.arraycopy(temp, 0, payload, 5, 4);
            System.arraycopy(temp2, 0, payload, 9, 4);
            temp2 = ByteCodec.encodeShort(passCount);
            System.arraycopy(temp2, 0, payload, 13, 2);

            packet.payload = payload;
            // The move is queued locally before it is sent on the connection.
            queueEvent(packet);
            connection.send(packet);
        }
        catch(Throwable e2){}
    }

    @Override
    public final void onClose()
    {
        if (clockPanel == null)
        {
            clockPanel = new ScrollableList(1, lineHeight, 0);
            clockPanel.enabled = true;

            // Labels run from minSpacing to maxSpacing inclusive, so 2..6 gives 5 entries.
            String[] s = new String[maxSpacing - minSpacing + 1];
            for (int i = minSpacing; i <= maxSpacing; i++)
            {
                s[i - minSpacing] = "" + i;
            }
            clockPanel.labels = s;

            boolean[] checks = new boolean[s.length];
            for (int i = minSpacing; i <= maxSpacing; i++)
            {
                if (TT365.settings.spacing == i)
                {
                    checks[i - minSpacing] = true;
                }
                else  checks[i - minSpacing] = false;
            }
            clockPanel.checked = checks;

            clockPanel.listener = this;
        }
        else
        {
            // When the list is reused, all checks are cleared before the current setting is
            // checked. A setting outside the range leaves nothing checked.
            for (int i=0; i<clockPanel.checked.length; i++) clockPanel.checked[i]=false;
            for (int i = minSpacing; i <= maxSpacing; i++)
            {
                if (TT365.settings.spacing == i) { clockPanel.checked[i-minSpacing] = true; break; }
            }
        }

        int rowHeight = lineHeight + lineHeight;
        clockPanel.setRowHeight(rowHeight);
        int h = rowHeight * clockPanel.labels.length + 5;
        // The popup sits above dragItem, aligned to its third button and at least that button's
        // width.
        int top = dragItem.bounds.top - h;
        int width = dragItem.buttons[2].width;
        int left = dragItem.buttons[2].left;

        Paint paint = paintBelow1;
        int i = 0;
        while(i < clockPanel.labels.length)
        {
            int itemWidth = lineHeight + 20 + iconSize * 4 / 5 + (((int) paint.measureText(clockPanel.labels[i])));
            if(width < itemWidth) width = itemWidth;
            ++i;
        }
        // keep the popup below the title bar
        if (top < TT365.titleBarHeight) { top = TT365.titleBarHeight; h = dragItem.bounds.top - top; }
        // After the clamp, the popup's bottom still meets the top of dragItem.
        clockPanel.setBounds(left, top, width, h);

        clockPanel.dragging = true;
        clockPanel.redraw();
    }

    @Override
    public final byte getMode()
    {
        return 0;
    }

    @Override
    public final ChatInputEditor getChatScreen()
    {
        return boardPanelA;
    }

    @Override
    public final Frame getBounds()
    {
        // The chat area reaches down to dragItem when it exists, and otherwise to the panel's own
        // bottom.
        int topY = boardPanelA.bounds.top + boardPanelA.bounds.height;

        if (dragItem!=null) topY = dragItem.bounds.top;
        return new Frame(boardPanelA.bounds.left ,boardPanelA.bounds.top,boardPanelA.bounds.width,topY - boardPanelA.bounds.top);
    }

    @Override
    public final TreeNode getChatInfo()
    {
        return null;
    }

    @Override
    public final FileSavePanel getSettings()
    {
        return null;
    }

    @Override
    public final int getType()
    {
        return 0;
    }

    @Override
    public final void onDismiss() {}

    @Override
    public final boolean isBusy()
    {
        // True while any dialog, menu or panel is open. menuPanel is dereferenced without a check,
        // so it must be non-null. The popup window counts only when more than one item is open.
        return (dialogA!=null && dialogA.visible) || this.boardView!=null || this.helpView!=null || this.boardSettingsView!=null
                || (this.boardPanel!=null && !boardPanel.destroyed) || (this.blogDialog!=null && !blogDialog.closed)
                || (this.aboutScreen!=null && !aboutScreen.closed) || this.dragMode==1 || this.dragMode==2
                || (this.backgroundMenu!=null && this.backgroundMenu.dragging) || (this.alertDialog!=null && this.alertDialog.dragging)
                || (this.actionButton!=null && this.actionButton.pressed) || (this.brightMenu!=null && this.brightMenu.dragging)
                || menuPanel.dragging || (TT365.getOpenItemCount()>1 && TT365.popupWindow.showing)
                || friendList!=null || dragItem!=null || dialogPanelA!=null || clockPanel!=null || chatPanel3!=null;
    }

    public final void scheduleRefresh()
    {
        // One run after 80 ms. While refreshTimer is non-null, further calls do nothing.
        if (!destroyed && refreshTimer == null)
        {
            refreshTimer = new Timer();
            animator = new PollTask(this);
            refreshTimer.schedule(animator, 80L);
        }
    }

    public final boolean hasOpenPopup()
    {
        // Same conditions as isBusy, except that dragMode is ignored.
        boolean busy = true;
        if ((dialogA == null || !dialogA.visible) && boardView == null && helpView == null && boardSettingsView == null
                && (boardPanel == null || boardPanel.destroyed) && (blogDialog == null || blogDialog.closed)
                && (aboutScreen == null || aboutScreen.closed))
        {
            boolean menuShown = menuPanel.dragging
                    || backgroundMenu != null && backgroundMenu.dragging
                    || alertDialog != null && alertDialog.dragging
                    || actionButton != null && actionButton.pressed
                    || brightMenu != null && brightMenu.dragging;
            if (!menuShown && friendList == null && dragItem == null && dialogPanelA == null && clockPanel == null
                    && chatPanel3 == null && (TT365.getOpenItemCount() <= 1 || !TT365.popupWindow.showing))
            {
                busy = false;
            }
        }
        return busy;
    }

    @Override
    public final void hideBrightMenu()
    {
        if (brightMenu.dragging)
        {
            brightMenu.dragging = false;
        }
    }

    public final boolean closePopups()
    {
        // Returns true while menuPanel is showing, and otherwise whether any other popup was open.
        // menuPanel itself never sets anyClosed.
        boolean closed = true;
        boolean anyClosed = false;
        if (backgroundMenu != null && backgroundMenu.dragging)
        {
            backgroundMenu.redraw();
            anyClosed = true;
        }
        if (alertDialog != null && alertDialog.dragging)
        {
            alertDialog.redraw();
            anyClosed = true;
        }
        if (actionButton != null && actionButton.pressed)
        {
            actionButton.release();
            anyClosed = true;
        }
        if (brightMenu != null && brightMenu.dragging)
        {
            brightMenu.redraw();
            anyClosed = true;
        }
        if (menuPanel.dragging)
        {
            menuPanel.redraw();
        }
        else
        {
            closed = anyClosed;
        }
        return closed;
    }

    public final boolean hasOpenDialog()
    {
        return dialogA != null || boardView != null || helpView != null || boardSettingsView != null || promptDialog != null;
    }

    public final void sendStatus()
    {
        // Command format is "room:user:ST:0".
        String command = connection.roomId + ":" + userId + ":ST:0";
        TT365View.sendCommand(command);
    }

    public final void initClocks()
    {
        countdownActive = true;
        // time limits in milliseconds and move counts, with defaults when unset
        flipStartRow[0] = configMinutes[0] * 60000;
        flipStartCol[0] = configCounts[0];
        flipStartRow[1] = configMinutes[1] * 60000;
        flipStartCol[1] = configCounts[1];
        // A non-positive limit or count replaces both values of its pair: 3 minutes/10 moves for
        // the first pair, 2 minutes/5 moves for the second.
        if (flipStartRow[0] <= 0 || flipStartCol[0] <= 0)
        {
            flipStartRow[0] = 180000;
            flipStartCol[0] = 10;
        }
        if (flipStartRow[1] <= 0 || flipStartCol[1] <= 0)
        {
            flipStartRow[1] = 120000;
            flipStartCol[1] = 5;
        }
        // Both sides start with the move count of the first pair.
        for (int i = 0; i < 2; i++)
        {
            movesLeft[i] = flipStartCol[0];
            periodsUsed[i] = 0;
        }
    }

    public final void sendChessInfo()
    {
        try
        {
            if (connection.session!=null)
            {
                // Type 23 carries 4 bytes, the user id and then the table id, each as an encoded
                // short. It is sent only while a session exists, and errors are dropped.
                Packet packet = new Packet();
                packet.type = 23;
                packet.payload = new byte[4];
                byte b[] = ByteCodec.encodeShort(userId);
                packet.payload[0] = b[0]; packet.payload[1] = b[1];
                b = ByteCodec.encodeShort(connection.tableId);
                packet.payload[2]=b[0]; packet.payload[3]=b[1];
                connection.send(packet.type,packet.payload);
            }
        }
        catch(Throwable e){}
    }
}
