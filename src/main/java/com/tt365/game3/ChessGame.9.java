package com.tt365.game3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.Button;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.Packet;
import com.tt365.PopupListener;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.FrameInfo;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.editor.FileCallback;
import com.tt365.board.ui.BoardScreen;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.Vector;

/**
 * Game screen drawn over ChatLayout. Each frame draws either the first open full-screen view or
 * the board with its overlays, and the class also serves as the target for the listed callbacks.
 */
public final class ChessGame extends ChatLayout implements FileCallback, VisibilityListener, ScrollListener, ToolbarListener,
        Refreshable, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener,
        PanelHost, PopupListener, PanelListener, Runnable {
    public int moveCount;
    public byte[][] history;
    public int cellSize = 22;

    boolean paused = false;
    public ArrayList history2 = new ArrayList();

    boolean paused2 = false;

    boolean running = true;
    Thread worker = null;
    public byte hoverPiece = -1;

    int[] animRow = new int[2];

    public int selectedIndex = -1;

    CellView[] buttons = new CellView[1];
    public ScrollableList menuPanel = null;

    public BitmapHolder boardImage = null;
    public int boardHalfWidth = 0;
    public boolean keepBoard = true;

    public ImageInfo leftColor = null;
    public ImageInfo loadSource = null;

    public Frame boardRect2 = new Frame();
    public Frame bottomPanel = new Frame();
    public boolean blackToMove = false;

    public Frame colorMenu = new Frame(), colorTitle = new Frame();
    public int dragMode = -1;
    public Frame dragRect = new Frame();
    public int dragIndex = -1;
    public int dragX = 0;
    public int dragY = 0;
    public GridTable chatPanel2 = null;
    int downX = 0;
    int downY = 0;
    public boolean boardDirty = true;
    public boolean frameDirty = true;


    public ScrollableList backgroundMenu;
    public BrightnessPopup actionButton;
    public ScrollableList brightMenu;
    public ScrollableList alertDialog;
    public ArgbColor bgColor;
    public BitmapHolder backImage;
    public BoardScreen dialogA;
    public MatchPanel boardView;
    public ChatInputPanel helpView;
    public ContactListView boardSettingsView;
    public int turnState;
    public boolean fullScreenSetting;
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
    public CellView[] emotes;
    public GameRecord gameRecord2;
    public int emoteMax;
    public int emoteBalance;
    public Vector eventQueue;
    public ViewPool moveList;
    public int overlayIndex;

    public Timer refreshTimer;
    public PollTask animator;

    @Override
    public final void draw(Canvas canvas) {
        // Cancelling the timer first drops any refresh still pending from the previous frame. A
        // failure here is ignored so drawing still goes ahead.
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
        } catch (Throwable ex) { }
        try {
            animator = null;
            refreshTimer = null;
            // Every piece is marked inactive at the start of a frame. The first exception ends the
            // loop but not the frame.
            if (moveList != null) {
                int i = 0;
                try {
                    for (; i < moveList.size; i++) {
                        Piece piece = ViewPool.getPiece(moveList, i);
                        if (piece != null) piece.active = false;
                    }
                } catch (Throwable ex) { }
            }
            // Reset before drawing, so the scheduleRefresh at the end runs only when this frame
            // raised overlayIndex again.
            overlayIndex = 0;

            // Board and clock layout are recomputed only when flagged dirty.
            if (boardDirty) {
                layoutBoard();
            }
            if (frameDirty) {
                layoutClock();
            }
            // Full-screen views are checked in a fixed order, and only the first open one is
            // drawn. Each of these branches returns, which also skips the worker check at the end
            // of draw.
            if (dialogA != null && (dialogA.visible)) {
                // enabled works as a one-shot "needs layout" flag. It is cleared here so the split
                // below is computed once, until something sets it again.
                if (dialogA.enabled) {
                    dialogA.enabled = false;

                    // The side strip is at least 120 px and never narrower than lineHeightBelow2 +
                    // 6 + sidebarMin. Example: lineHeightBelow1=20, lineHeight=24,
                    // lineHeightBelow2=30 gives sidebarMin = max(48, 42, 103) = 103 and rightW =
                    // max(120, 139) = 139.
                    int rightW = 120;
                    int sidebarMin = ChatLayout.lineHeightBelow1 * 2 + 8;
                    if (sidebarMin < ChatLayout.lineHeight + 10 + 8) sidebarMin = ChatLayout.lineHeight + 10 + 8;
                    if (sidebarMin < ChatLayout.lineHeightBelow2 + 73) sidebarMin = ChatLayout.lineHeightBelow2 + 73;
                    if (rightW < ChatLayout.lineHeightBelow2 + 6 + sidebarMin) rightW = ChatLayout.lineHeightBelow2 + 6 + sidebarMin;

                    BoardScreen panel = dialogA;
                    // In landscape the controller strip sits along the right edge, rightW wide. In
                    // portrait it runs along the bottom, rightW tall. The window gets whatever
                    // remains.
                    if (panel.panelBounds.width >= panel.panelBounds.height) {
                        panel.controller.setBounds4(panel.panelBounds.left + panel.panelBounds.width - rightW, panel.panelBounds.top, rightW, panel.panelBounds.height);
                        panel.windowBounds.left = panel.panelBounds.left;
                        panel.windowBounds.top = panel.panelBounds.top;
                        panel.windowBounds.width = panel.panelBounds.width - rightW;
                        panel.windowBounds.height = panel.panelBounds.height;
                    } else {
                        panel.controller.setBounds4(panel.panelBounds.left, panel.panelBounds.top + panel.panelBounds.height - rightW, panel.panelBounds.width, rightW);
                        panel.windowBounds.left = panel.panelBounds.left;
                        panel.windowBounds.top = panel.panelBounds.top;
                        panel.windowBounds.width = panel.panelBounds.width;
                        panel.windowBounds.height = panel.panelBounds.height - rightW;
                    }

                    // The panes sit side by side only when the window is at least 1.5 times as
                    // wide as it is tall. Otherwise they are stacked.
                    if (panel.windowBounds.width >= panel.windowBounds.height * 3 / 2) {
                        panel.stackedLayout = false;
                        panel.topPanel.setBounds4(panel.windowBounds.left, panel.windowBounds.top, panel.windowBounds.width * 2 / 3, panel.windowBounds.height);
                        panel.dragBounds.width = 3;
                        panel.dragBounds.left = panel.topPanel.bounds.left + panel.topPanel.bounds.width;
                        panel.dragBounds.top = panel.windowBounds.top;
                        panel.dragBounds.height = panel.windowBounds.height;
                        // The picker width is total minus the two-thirds share, so rounding loses
                        // no pixel. Example: width 301 gives 200 for topPanel and 101 for the
                        // picker.
                        panel.picker.setBounds4(panel.windowBounds.left + panel.windowBounds.width * 2 / 3, panel.windowBounds.top, panel.windowBounds.width - panel.windowBounds.width * 2 / 3, panel.windowBounds.height);
                    } else {
                        panel.stackedLayout = true;
                        panel.topPanel.setBounds4(panel.windowBounds.left, panel.windowBounds.top, panel.windowBounds.width, panel.windowBounds.height * 2 / 3);
                        panel.dragBounds.height = 3;
                        panel.dragBounds.top = panel.topPanel.bounds.top + panel.topPanel.bounds.height;
                        panel.dragBounds.left = panel.windowBounds.left;
                        panel.dragBounds.width = panel.windowBounds.width;
                        // The picker starts just below the 3 px divider and takes the rest of the
                        // window height.
                        panel.picker.setBounds4(panel.windowBounds.left, panel.dragBounds.top + panel.dragBounds.height, panel.windowBounds.width, panel.windowBounds.top + panel.windowBounds.height - panel.dragBounds.top - panel.dragBounds.height);
                    }
                }

                // A union with the whole screen widens the clip back to full size, so clip changes
                // made by earlier drawing cannot cut off what follows.
                canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, android.graphics.Region.Op.UNION);
                dialogA.topPanel.draw(canvas);
                dialogA.picker.draw(canvas);
                dialogA.controller.draw(canvas);

                TT365View view = TT365.mainView;
                TT365View.fillLeftRect(canvas, dialogA.dragBounds);
                if (dialogA.dragMode != -1) {
                    TT365View view1 = TT365.mainView;
                    TT365View.fillRightRect(canvas, dialogA.dragRect);
                    if (dialogA.dragAxis != -1) {
                        TT365View view2 = TT365.mainView;
                        TT365View.drawArrowButton(canvas, dialogA.dragX, dialogA.dragY, dialogA.dragAxis);
                    }
                }
                return;
            }
            if (boardView != null) {
                boardView.draw(canvas);
                return;
            }
            if (helpView != null) {
                helpView.draw(canvas);
                return;
            }
            if (boardSettingsView != null) {
                boardSettingsView.draw(canvas);
                return;
            }
            if (boardPanel != null && boardPanel.destroyed == false) {
                boardPanel.draw(canvas);
                return;
            }
            if (blogDialog != null && blogDialog.closed == false) {
                blogDialog.draw(canvas);
                return;
            }
            if (aboutScreen != null && aboutScreen.closed == false) {
                aboutScreen.draw(canvas);
                return;
            }

            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, android.graphics.Region.Op.UNION);
            drawBoard2(canvas);

            if (aiMode) {
                super.draw(canvas);
                for (int i = 0; i < emotes.length; i++) {
                    emotes[i].draw(canvas);
                }
            } else {
                if (fullScreenSetting == false) {
                    if (turnState == 1) {
                        drawOverlays(canvas);
                        int openCount = TT365.getOpenItemCount();
                        // With turnState 1 the badge is sized to the input toolbar, 4 px shorter
                        // than it, and placed half a line to the left of the send button.
                        if (openCount > 0) {
                            int side = boardLayout.bounds.height - 4;
                            int left = boardLayout.sendButton.left - side - ChatLayout.lineHeight / 2;
                            TT365.openItemsBadge.setBounds(left, boardLayout.bounds.top + 2, side, side);
                            TT365.openItemsBadge.draw(canvas);
                        }
                        // The list of open items is drawn only when there is more than one.
                        if (openCount > 1) {
                            if (TT365.openItemsPanel.visible) {
                                TT365.openItemsPanel.draw(canvas);
                            }
                        }
                    } else {
                        super.draw(canvas);
                    }
                } else {
                    chatPanel2.draw(canvas);
                    drawOverlays(canvas);

                    ArgbColor fill = new ArgbColor(ArgbColor.PALETTE_17, true);
                    sizePaint.setARGB(255, 0, 132, 132);
                    sizePaint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(boardRect2.left, boardRect2.top, boardRect2.left + boardRect2.width, boardRect2.top + boardRect2.height, sizePaint);

                    ArgbColor fillLight = fill.lighten();
                    sizePaint.setColor(fillLight.getArgb());
                    // The left edge line of the bar is drawn only while blackToMove is set.
                    if (blackToMove == true) {
                        canvas.drawLine(boardRect2.left, boardRect2.top, boardRect2.left, boardRect2.top + boardRect2.height - 1, sizePaint);
                    }

                    // The button is centred horizontally in the bar and made 4 px shorter than it.
                    // Both offsets are kept at least 2. Example: bar height 30 gives button height
                    // 26 and y offset 2.
                    int x = boardRect2.left + (boardRect2.width - buttons[0].width) / 2;
                    buttons[0].height = boardRect2.height - 4;
                    int y = (boardRect2.height - buttons[0].height) / 2;
                    if (x < 2) x = 2;
                    if (y < 2) y = 2;
                    buttons[0].setPosition(x, boardRect2.top + y);
                    buttons[0].draw(canvas);

                    TT365View view3 = TT365.mainView;
                    TT365View.fillLeftRect(canvas, colorMenu);
                    TT365View view4 = TT365.mainView;
                    TT365View.fillLeftRect(canvas, colorTitle);
                }

                // The drag rectangle and its arrow are shown only for drag modes 1 and 2. The
                // arrow appears only when dragIndex is set.
                if (dragMode == 1 || dragMode == 2) {
                    TT365View view5 = TT365.mainView;
                    TT365View.fillRightRect(canvas, dragRect);
                    if (dragIndex != -1) {
                        TT365View view6 = TT365.mainView;
                        TT365View.drawArrowButton(canvas, dragX, dragY, dragIndex);
                    }
                }
            }

            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, android.graphics.Region.Op.UNION);
            if (backgroundMenu != null && backgroundMenu.dragging) {
                backgroundMenu.draw(canvas);
            }
            if (alertDialog != null && alertDialog.dragging) {
                alertDialog.draw(canvas);
            }
            if (actionButton != null && actionButton.pressed) {
                actionButton.draw(canvas);
            }
            if (brightMenu != null && brightMenu.dragging) {
                brightMenu.draw(canvas);
            }
            if (menuPanel.dragging) {
                menuPanel.draw(canvas);
            }

            canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth, ChatLayout.screenHeight, android.graphics.Region.Op.UNION);
            int openCount = TT365.getOpenItemCount();
            if (openCount > 0) {
                // In the turnState 1 case the badge was already drawn above, so here it is drawn
                // only in full screen or when turnState is 0 or less.
                if (fullScreenSetting || turnState <= 0) {
                    int left, y, side;
                    if (fullScreenSetting) {
                        side = boardRect2.height - 4;
                        y = boardRect2.top + (boardRect2.height - side) / 2;
                        // The badge is centred on the midpoint between the bar's right edge and
                        // the button's right edge. Example: bar right 300, button right 280, side
                        // 26 gives left = (580 - 26) / 2 = 277.
                        left = (boardRect2.left + boardRect2.width + buttons[0].left + buttons[0].width - side) / 2;
                    } else {
                        // Outside full screen the badge fills the strip below dividerY, minus 4
                        // px, and sits half a line from the right screen edge.
                        side = screenHeight - dividerY - 4;
                        y = dividerY + (screenHeight - dividerY - side) / 2;
                        left = screenWidth - ChatLayout.lineHeight / 2 - side;
                    }
                    TT365.openItemsBadge.setBounds(left, y, side, side);
                    TT365.openItemsBadge.draw(canvas);
                }
                if (openCount > 1) {
                    if (TT365.openItemsPanel.visible) {
                        TT365.openItemsPanel.draw(canvas);
                    }
                }
            }
            if (friendList != null) {
                friendList.drawButton(canvas);
            }
            if (dragItem != null) {
                dragItem.drawPanel(canvas);
            }
            if (dialogPanelA != null) {
                dialogPanelA.draw(canvas);
            }
            if (clockPanel != null) {
                clockPanel.draw(canvas);
            }
            if (chatPanel3 != null) {
                chatPanel3.draw(canvas);
            }
            if (overlayIndex > 0) {
                scheduleRefresh();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // A worker thread running this object is started only when none is recorded. The flags are
        // set before start(), so the thread sees them from its first step.
        if (worker == null) {
            stopWorker();

            int attempts = 0;
            while (attempts < 2 && worker != null) {
                attempts++;
                try {
                    Thread.sleep(250L);
                } catch (Throwable ex) { }
            }
            worker = null;

            if (worker == null) {
                worker = new Thread(this);
                paused2 = false;
                running = false;
                worker.start();
            }
        }
    }

    /**
     * The packet is added under the queue's own lock before notify, so a thread woken on this
     * object finds it. notify must be called while holding this object's monitor.
     */
    public final void queueEvent(Packet event) {
        synchronized (eventQueue) {
            eventQueue.addElement(event);
        }
        synchronized (this) {
            notify();
        }
    }

    /**
     * emoteMax becomes the move count, or 0 when the record or its move array is null.
     * emoteBalance always starts again at 0.
     */
    public final void setPageData(GameRecord record) {
        gameRecord2 = record;
        if (gameRecord2 == null || gameRecord2.moves == null) {
            emoteMax = 0;
        } else {
            emoteMax = gameRecord2.moves.length;
        }
        emoteBalance = 0;
    }

    @Override
    public final void placeDropdown(ScrollableList popup, int x, int y, int width, int height, boolean anchorA) {
        if (x + width > boardPanelA.bounds.left + boardPanelA.bounds.width) {
            x = boardPanelA.bounds.left + boardPanelA.bounds.width - width;
        }
        if (x < boardPanelA.bounds.left) {
            x = boardPanelA.bounds.left;
        }
        if (x + width > boardPanelA.bounds.left + boardPanelA.bounds.width) {
            x = boardPanelA.bounds.left;
            width = boardPanelA.bounds.width;
        }

        // Height is capped at the span from the top of boardPanelA to the bottom of boardPanelB,
        // less 2 px.
        int maxHeight = boardPanelB.bounds.top + boardPanelB.bounds.height - boardPanelA.bounds.top - 2;
        if (height > maxHeight) {
            height = maxHeight;
        }
        // anchorA keeps the popup inside boardPanelA vertically. Otherwise it is kept inside
        // boardPanelB.
        if (anchorA) {
            if (y + height > boardPanelA.bounds.top + boardPanelA.bounds.height) {
                y = boardPanelA.bounds.top + boardPanelA.bounds.height - height;
            }
            if (y < boardPanelA.bounds.top) {
                y = boardPanelA.bounds.top;
            }
        } else {
            if (y + height > boardPanelB.bounds.top + boardPanelB.bounds.height) {
                y = boardPanelB.bounds.top + boardPanelB.bounds.height - height;
            }
            if (y < boardPanelB.bounds.top) {
                y = boardPanelB.bounds.top;
            }
        }

        // Whichever anchor applies, the bottom edge never passes boardPanelB's bottom.
        if (y + height > boardPanelB.bounds.top + boardPanelB.bounds.height) {
            y = boardPanelB.bounds.top + boardPanelB.bounds.height - height;
        }
        popup.setBounds(x, y, width, height);
    }

    @Override
    public final void setPage(FrameInfo frame, boolean flag) {
        FileElement element = new FileElement();
        element.title = frame.name;
        element.file = frame.file;
        element.header = new FrameCursor(frame.image);
        element.widthHint = frame.width;
        element.heightHint = frame.height;
        boardPanelB.addCustomEmoticon(element, false);
    }

    @Override
    public final void setSettings(FileSavePanel settings) { }

    @Override
    public final void onDragMove(Layout pos) {
        int x = pos.left;
        int y = pos.top;

        // Mode 3 moves the divider vertically. It stays between boardPanelA's top and the bottom
        // panel's bottom edge, with room left for the toolbar below it.
        if (dragMode == 3) {
            int delta = y - downY;
            if (delta != 0) {
                dragRect.top += delta;
                if (dragRect.top < boardPanelA.bounds.top) {
                    dragRect.top = boardPanelA.bounds.top;
                } else if (dragRect.top + dragRect.height + boardLayout.bounds.height > bottomPanel.top + bottomPanel.height - 1) {
                    dragRect.top = bottomPanel.top + bottomPanel.height - 1 - dragRect.height - boardLayout.bounds.height;
                }
                // downX and downY follow the pointer, so every move applies only the change since
                // the last event.
                downY = y;
                // The arrow is drawn 1 px inside the dragged rectangle.
                dragY = dragRect.top + 1;
                // Mode 3 redraws straight away, but only when the view is ready.
                if (isReady()) {
                    drawFrame();
                }
            }
        } else if (blackToMove) {
            if (dragMode == 1) {
                int delta = y - downY;
                if (delta != 0) {
                    dragRect.top += delta;
                    if (dragRect.top < TT365.contentTop) {
                        dragRect.top = TT365.contentTop;
                    }
                    if (dragRect.top + dragRect.height > screenHeight - 1) {
                        dragRect.top = screenHeight - 1 - dragRect.height;
                    }
                    downY = y;
                    dragY = dragRect.top + 1;
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((Refreshable) this);
                }
            } else if (dragMode == 2) {
                int delta = x - downX;
                if (delta != 0) {
                    dragRect.left += delta;
                    if (dragRect.left < 0) {
                        dragRect.left = 0;
                    }
                    // The horizontal drag stops short of the right-hand button, leaving its width
                    // plus 4 px free.
                    if (dragRect.left + dragRect.width > screenWidth - buttons[0].width - 4) {
                        dragRect.left = screenWidth - buttons[0].width - 4 - dragRect.width;
                    }
                    downX = x;
                    dragX = dragRect.left + 1;
                    TT365 app = TT365.instance;
                    TT365.isCurrentMark((Refreshable) this);
                }
            }
        } else if (dragMode == 1) {
            int delta = x - downX;
            if (delta != 0) {
                dragRect.left += delta;
                if (dragRect.left < 0) {
                    dragRect.left = 0;
                }
                if (dragRect.left + dragRect.width > screenWidth) {
                    dragRect.left = screenWidth - dragRect.width;
                }
                downX = x;
                dragX = dragRect.left + 1;
                TT365 app = TT365.instance;
                TT365.isCurrentMark((Refreshable) this);
            }
        } else if (dragMode == 2) {
            int delta = y - downY;
            if (delta != 0) {
                dragRect.top += delta;
                // Here the rectangle cannot move above the bottom of the board bar.
                if (dragRect.top < boardRect2.top + boardRect2.height) {
                    dragRect.top = boardRect2.top + boardRect2.height;
                }
                if (dragRect.top + dragRect.height > screenHeight) {
                    dragRect.top = screenHeight - dragRect.height;
                }
                downY = y;
                dragY = dragRect.top + 1;
                TT365 app = TT365.instance;
                TT365.isCurrentMark((Refreshable) this);
            }
        }
    }

    /**
     * Recycles the previous background before loading the new one. bgColor and saveSettings are
     * applied only if loading does not throw, and all errors are swallowed.
     */
    public final void loadSettings(ImageInfo source, ArgbColor color) {
        loadSource = source;
        BitmapHolder.recycle(backImage);
        try {
            backImage = new BitmapHolder();
            if (source.fileName != null) {
                BitmapHolder.loadFromAssets(backImage, TT365.mainView.getResources().getAssets(), source.fileName, 1);
            } else {
                BitmapHolder.loadFromFile(backImage, source.file, 1);
            }
            bgColor = color;
            if (loadSource != null) {
                try {
                    int flag = 0;
                    String name = null;
                    if (loadSource.fileName != null) {
                        name = loadSource.fileName;
                        flag = 1;
                    } else if (loadSource.file != null) {
                        flag = 0;
                        name = loadSource.file.getName();
                    }
                    // Only names of at least 4 characters are recorded. Any previous qpset.tt is
                    // deleted and rewritten.
                    if (name != null && name.length() >= 4) {
                        File root = new File(TT365.dataDir, "hbq");
                        if (root.exists() == false) {
                            root.mkdir();
                        }
                        File stores = new File(root, "stores");
                        if (stores.exists() == false) {
                            stores.mkdir();
                        }
                        File target = new File(stores, "qpset.tt");
                        if (target.exists()) {
                            target.delete();
                        }
                        target.createNewFile();
                        // One byte (1 = asset, 0 = file) followed by the encoded name
                        byte[] header = new byte[1];
                        header[0] = (byte) flag;
                        byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(name);
                        FileOutputStream stream = null;
                        try {
                            stream = new FileOutputStream(target);
                            stream.write(header);
                            stream.write(nameBytes);
                            stream.flush();
                        } catch (Throwable ex) { }
                        // Called even when writing failed, so the stream opened above is always
                        // passed on for closing.
                        FileUtil.syncAndClose(stream);
                    }
                } catch (Throwable ex) { }
            }
            saveSettings();
        } catch (Throwable ex) { }
    }

    /**
     * boardImage is replaced only when the new bitmap loaded. frameDirty makes the next draw rerun
     * layoutClock.
     */
    public final void loadPieceSet(ImageInfo pieceSet, boolean keep) {
        leftColor = pieceSet;
        keepBoard = keep;
        BitmapHolder.recycle(boardImage);
        try {
            int flag = 0;
            BitmapHolder board = new BitmapHolder();
            if (pieceSet.fileName != null) {
                BitmapHolder.loadFromAssets(board, TT365.mainView.getResources().getAssets(), pieceSet.fileName, 1);
            } else {
                BitmapHolder.loadFromFile(board, pieceSet.file, 1);
            }
            if (board.bitmap != null) {
                boardImage = board;
                // Example: a 441 px wide image gives boardHalfWidth 220.
                boardHalfWidth = boardImage.width / 2;
            }
            frameDirty = true;
            saveSettings();
            String name = null;
            if (leftColor.fileName != null) {
                name = leftColor.fileName;
                flag = 1;
            } else if (leftColor.file != null) {
                flag = 0;
                name = leftColor.file.getName();
            }
            // Same record format as qpset.tt, written to qiziset.tt for the piece set.
            if (name != null && name.length() >= 4) {
                File root = new File(TT365.dataDir, "hbq");
                if (root.exists() == false) {
                    root.mkdir();
                }
                File stores = new File(root, "stores");
                if (stores.exists() == false) {
                    stores.mkdir();
                }
                File target = new File(stores, "qiziset.tt");
                if (target.exists()) {
                    target.delete();
                }
                target.createNewFile();
                // One byte (1 = asset, 0 = file) followed by the encoded name
                byte[] header = new byte[1];
                header[0] = (byte) flag;
                byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(name);
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(target);
                    stream.write(header);
                    stream.write(nameBytes);
                    stream.flush();
                } catch (Throwable ex) { }
                FileUtil.syncAndClose(stream);
            }
        } catch (Throwable ex) { }
    }

    public final void setTheme(ArgbColor color) {
        try {
            // Errors from saveSettings are ignored, but the colour is set first and stays applied.
            bgColor = color;
            saveSettings();
        } catch (Throwable ex) { }
    }

    @Override
    public final void setItem(BitmapHolder image, int code, boolean flag) {
        CommandPacket packet = new CommandPacket(code);
        packet.attachment = image;
        packet.priority = ChatLayout.lineHeight;
        packet.channel = ChatLayout.lineHeight;
        boardPanelB.addSticker(packet, false);
    }

    @Override
    public final void showPopup(String text, int left, int top, int width, int height, boolean flag) {
        friendList = new Button(0);
        friendList.caption = text;
        friendList.setBounds(left, top, width, height);
        friendList.redraw();
    }
}
