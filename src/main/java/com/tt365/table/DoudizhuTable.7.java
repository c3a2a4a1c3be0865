package com.tt365.table;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.Book;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputIds;
import com.tt365.LayoutPanel;
import com.tt365.MessageLogView;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.MoveType;
import com.tt365.CellView;
import com.tt365.UpdateListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.menu.MenuListener;
import com.tt365.widget.ScrollableList;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.util.ShuffleCodec;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;

import java.io.File;
import java.util.Timer;

public final class DoudizhuTable extends ChatLayout implements FileCallback,
        VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener,
        ItemClickListener, ValueHolder, ScrollListener, UpdateListener,
        Runnable {

    public static BitmapHolder tableBitmap = null;

    public int cardWidth, cardHeight;

    public int cardGap;

    public int boardX;

    public short[] playerCardIds = new short[3];

    public FrameCursor[] avatars = new FrameCursor[3];// 头像位图

    public HitBox[] hitRects = new HitBox[3];

    public int selectedSeat = -1;

    public Book[] friendList = new Book[3];

    public CardRenderer cardLayout = null;// 扑克样式

    public int bidCount = 0;

    public int boardCols = 0;

    public CellView[] actionButtons = new CellView[4];

    public MoveType chatPanel = null;

    public CellView[] seatInfoPanel = new CellView[1];

    private CellView actionButtonA = null;

    private CellView actionButtonB = null;

    private CellView btnSend = null;

    private CellView btnSkip = null;

    private CellView btnBid = null;

    public byte bidLevel = -1;

    public byte currentSeat = -1;

    public byte lastBidder = -1;

    public byte bidRound = 0;

    public byte phase = 0;

    public byte lastSeat = -1;

    public byte lastPlayer = 0;

    public MessageType[] lastCards = null;// 本地扑克

    public MessageType[] leftHand = null;// 居左边的扑克

    public MessageType[] discardHands = null;

    public MessageType[] bidHands = null;
    public MessageType[] lastHandNext = null;
    public MessageType[] bottomCards = null;


    public short[][] scoreTable;

    public short roundCount;

    public short[] scoreDelta;


    public short[] playCounts;//出牌次数


    public byte mySeat;// 我方位置

    public boolean autoPlay;// 自动进行

    private Thread animThread;

    private CardBoard cardDealer2;

    public byte bidState;

    public byte actionIndex;

    public byte playPhase;

    public int hoveredCard;

    public ScrollableList messageBox;
    public boolean dirty;

    public boolean isAnimating;

    public Frame tableArea;

    public Frame rightArea, topRect, centerArea, chatArea;

    public MessageLogView chatPanel2;

    public boolean dragging;

    public int dragMode, dragDirX, dragStartX, dragStartY;

    public Frame dragRect;

    public GridTable bidPanel, cardBoardOther;

    public boolean showGridPanel;

    public CellView aiPlayer;

    public int buttonGap, touchStartX, touchStartY;

    public boolean layoutDirty, layoutDirty2, boundsDirty;

    public DoudizhuGame cardData;
    public String configName;// 当前皮肤

    public BitmapHolder backgroundImage;
    public boolean backgroundChanged;

    public int filterMode;

    public int backgroundY;// 背景色调参数

    public ScrollableList bidMenu, confirmPopup;
    public BrightnessPopup brightnessBar;
    public ScrollableList actionMenu;
    public boolean hasCustomSkin;
    public boolean hasStoredFlag, soundEnabled;
    public ChatInputPanel overlay;

    public ContactListView audienceDialog;
    public int drawMode;

    public Frame chatArea2;

    public boolean autoSwitched, fullScreen;

    public long lastLoadTime;
    public String chatInput;
    public ProfileEditor animator;

    public WeiboPage cardDealer;
    public PhotoAlbumView albumDialog;
    public ViewPool cardCache;
    public int cardSeq;
    public Timer blinkTimer;
    public TimeoutTask blinkTask;
    public byte avatarAnimFlag;

    public Frame handArea;

    @Override
    public final void draw(Canvas canvas) {
        // 停掉所有定时器

        try {

            // Every frame cancels and drops the blink timer. Drawing ends any pending blink.
            if (blinkTimer != null) {
                blinkTimer.cancel();
            }
        } catch (Throwable e) {
        }

        try {
            blinkTask = null;
            blinkTimer = null;

            // 释放所有Piece
            if (cardCache != null) {
                int i = 0;
                try {
                    // Marks all cached pieces as free and restarts cardSeq at 0. Pieces in use
                    // this frame must be claimed again during the draw.
                    for (; i < cardCache.count; ++i) {
                        Piece piece = ViewPool.get(cardCache, i);
                        if (piece != null) {
                            piece.inUse = false;
                        }
                    }
                } catch (Throwable t) {
                }
            }
            cardSeq = 0;

            if (layoutDirty) {
                layoutPanels();
            }
            if (layoutDirty2) {
                layoutHand();
            }
            if (boundsDirty) {
                refreshBoard();
            }
            // Full-screen views are checked in a fixed order: overlay, audience dialog, animator,
            // dealer, album. The first one open takes the whole frame and nothing of the table is
            // drawn.
            if (overlay != null) {
                overlay.draw(canvas);
                return;
            }
            if (audienceDialog != null) {
                audienceDialog.draw(canvas);
                return;
            }
            if (animator != null && !animator.destroyed) {
                animator.draw(canvas);
                return;
            }
            if ((cardDealer != null) && !cardDealer.done) {
                cardDealer.draw(canvas);
                return;
            } else {
                if (albumDialog != null) {
                    if (albumDialog.closed == false) {
                        albumDialog.draw(canvas);
                        return;
                    }
                }
            }

            // A UNION clip resets the clip to the full screen, so table drawing is not limited by
            // a clip left on the canvas. The same reset is done again before the popups.
            canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);

            if (backgroundImage == null || backgroundChanged) {
                loadBackground();
                if (backgroundImage != null) {
                    TT365.mainView.pendingState = 0;
                }
            }
            if (backgroundImage != null && backgroundImage.bitmap != null) {
                ColorMatrixColorFilter colorFilter = null;
                if (filterMode != 0 && backgroundY != 0) {
                    ColorMatrix colorMatrix = new ColorMatrix();
                    float param;
                    if (filterMode == 1) {
                        // Background tint: mode 1 brightens and any other non-zero mode darkens.
                        // Example: backgroundY 20 scales red, green and blue by 1.2 or 0.8. Alpha
                        // and offsets stay unchanged.
                        param = 1.0F + backgroundY / 100F;
                    } else {
                        param = 1.0F - backgroundY / 100F;
                    }

                    // A 4x5 row-major color matrix. Only the R, G and B diagonal entries are
                    // scaled, and alpha stays at 1.
                    float[] mat = new float[]{param, 0, 0, 0, 0, 0, param, 0,
                            0, 0, 0, 0, param, 0, 0, 0, 0, 0, 1, 0};
                    colorMatrix.set(mat);
                    colorFilter = new ColorMatrixColorFilter(colorMatrix);
                }
                TT365.drawTiled(canvas, backgroundImage, tableArea.x, tableArea.y,
                        tableArea.width, tableArea.height, colorFilter);
            } else {
                // 矩形绘图颜色
                rectPaint.setARGB(0xff, 0, 0x40, 0);
                canvas.drawRect(tableArea.x, tableArea.y, tableArea.x
                        + tableArea.width, tableArea.y + tableArea.height, rectPaint);
            }
            if (hasStoredFlag && tableBitmap != null) {
                tableBitmap.drawable
                        .setBounds(
                                tableArea.x + (tableArea.width - tableBitmap.width) / 2,
                                tableArea.y + (tableArea.height - tableBitmap.height) / 2,
                                tableArea.x + (tableArea.width + tableBitmap.width) / 2,
                                tableArea.y + (tableArea.height + tableBitmap.height) / 2);
                tableBitmap.drawable.draw(canvas);
            }

            if (phase == 4) {
                MessageType[] hand = cardDealer2.getSeatRow(mySeat);
                int count = cardDealer2.countCards(mySeat);
                int x1 = cardHeight;
                // Cards that fit in one column of a side hand. Example: cardHeight 400, card
                // height 80, vspace 4 gives (400 - 80 - 8) / 16 + 1 = 20. Hands wrap only at x2
                // and 2*x2, so there are at most three columns and later cards keep going down.
                int x2 = (x1 - cardLayout.cardHeight - (cardLayout.vspace + 4))
                        / (cardLayout.vspace + 12) + 1;

                int x3 = (cardLayout.vspace + 12);

                // The seat two after mine is drawn from the left edge and the seat one after mine
                // from the right edge, matching the slot mapping in onPlayReceived.
                hand = cardDealer2.getSeatRow((mySeat + 2) % 3);
                count = cardDealer2.countCards((mySeat + 2) % 3);
                int x = tableArea.x;
                int y = (cardLayout.vspace + 4) + tableArea.y;
                for (int i = 0; i < count; i++) {
                    if ((i == x2) || (i == x2 * 2)) {
                        x += (cardLayout.vspace + 4);
                        y = (cardLayout.vspace + 4) + tableArea.y;
                    }
                    cardLayout.drawCard(canvas, x, y, hand[i].label,
                            hand[i].sendCode);
                    y += x3;
                }

                hand = cardDealer2.getSeatRow((mySeat + 1) % 3);
                count = cardDealer2.countCards((mySeat + 1) % 3);
                x = tableArea.x + tableArea.width - cardLayout.cardWidth;
                y = (cardLayout.vspace + 4) + tableArea.y;
                // The right-hand seat starts as many columns left of the edge as it will wrap
                // into, so its last column ends flush with the right edge. Example: 25 cards with
                // x2 = 20 starts one column to the left.
                x -= (count / x2) * (cardLayout.vspace + 4);
                for (int i = 0; i < count; i++) {
                    if (i == x2 || i == x2 * 2) {// 右边
                        x += (cardLayout.vspace + 4);
                        y = (cardLayout.vspace + 4) + tableArea.y;
                    }

                    cardLayout.drawCard(canvas, x, y, hand[i].label,
                            hand[i].sendCode);
                    y += x3;
                }
                drawSeatHands(canvas);

                drawTable(canvas, false);
            } else {
                drawSeats(canvas, false);
                drawTable(canvas, false);
            }

            // 绘制各种按钮
            if (!autoPlay) {
                if (bidState == 3) {
                    if (actionButtonB.enabled) {
                        actionButtonB.draw(canvas);
                    }
                    actionButtonA.draw(canvas);
                } else if (bidState == 2) {
                    actionButtons[0].draw(canvas);
                    actionButtons[1].draw(canvas);
                    actionButtons[2].draw(canvas);
                    actionButtons[3].draw(canvas);
                }
            }
            drawTurnArrow(canvas);
            if (!autoPlay) {
                if (bidState == 2) {
                    // playPhase holds the previously highlighted button and actionIndex the
                    // current one. The old one gets a dark outline only when the choice has
                    // changed. After the red outline is drawn, playPhase is set to actionIndex, so
                    // playPhase only ever takes 0 to 3 or stays -1.
                    if (playPhase != -1 && playPhase != actionIndex) {
                        rectPaint.setStyle(Paint.Style.STROKE);
                        rectPaint.setARGB(0xff, 0, 0x40, 0);
                        canvas.drawRect(actionButtons[playPhase].left,
                                actionButtons[playPhase].top,
                                actionButtons[playPhase].left
                                        + actionButtons[playPhase].width,
                                actionButtons[playPhase].top
                                        + actionButtons[playPhase].height,
                                rectPaint);
                        rectPaint.setStyle(Paint.Style.FILL);
                    }
                    if (actionIndex >= 0 && actionIndex < 4) {
                        rectPaint.setStyle(Paint.Style.STROKE);
                        rectPaint.setARGB(0xff, 0xff, 0, 0);
                        canvas.drawRect(actionButtons[actionIndex].left,
                                actionButtons[actionIndex].top,
                                actionButtons[actionIndex].left
                                        + actionButtons[actionIndex].width,
                                actionButtons[actionIndex].top
                                        + actionButtons[actionIndex].height,
                                rectPaint);
                        rectPaint.setStyle(Paint.Style.FILL);
                        playPhase = actionIndex;
                    }
                }
            }

            if (btnBid.visible) {
                int x = actionButtonA.width;
                int y = actionButtonA.height;
                // Centers btnBid in the gap between button A's right edge and button B's left
                // edge. Example: A at 10 with width 60 and B at 200 gives (10 + 60 + 200 - 60) / 2
                // = 105. That is the gap midpoint 135 minus half of 60.
                x = (actionButtonA.left + actionButtonA.width + actionButtonB.left - x) / 2;
                y = actionButtonA.top;
                btnBid.setBounds(x, y, actionButtonA.width, actionButtonA.height);
                btnBid.draw(canvas);
            }

            hoveredCard = -1;

            if (fullScreen) {
                bidPanel.draw(canvas);
                MessageLogView.fillBox(canvas, topRect);
                MessageLogView.drawView(canvas, chatPanel2);

                btnSend.draw(canvas);

                ArgbColor c1 = new ArgbColor(ArgbColor.LINE, true);

                // 绘制背景
                rectPaint.setARGB(0xff, 0, 0x84, 0x84);
                rectPaint.setStyle(Paint.Style.FILL);

                canvas.drawRect(rightArea.x, rightArea.y, rightArea.x
                        + rightArea.width, rightArea.y + rightArea.height, rectPaint);

                ArgbColor c2 = c1.lighten();
                rectPaint.setColor(c2.getArgb());
                if (dragging) {
                    canvas.drawLine(rightArea.x, rightArea.y,
                            rightArea.x,
                            rightArea.y + rightArea.height - 1, rectPaint);
                }
                int x = rightArea.x + (rightArea.width - seatInfoPanel[0].width) / 2;
                // The panel is 4 pixels shorter than the right strip, so y always works out to 2
                // below the strip's top.
                seatInfoPanel[0].height = (rightArea.height - 4);
                int y = (rightArea.height - seatInfoPanel[0].height) / 2;
                x = x < 2 ? 2 : x;
                y = y < 2 ? 2 : y;
                y += rightArea.y;
                seatInfoPanel[0].setPosition(x, y);
                seatInfoPanel[0].draw(canvas);

                TT365View.fillLeftRect(canvas, centerArea);
                TT365View.fillLeftRect(canvas, chatArea);

                if (dragMode != -1) {
                    TT365View.fillRightRect(canvas, dragRect);
                    if (dragDirX != -1) {
                        TT365View.drawArrowButton(canvas, dragStartX, dragStartY,
                                dragDirX);
                    }
                }
            } else {
                if (drawMode == 1) {
                    layoutSideButtons();
                    MessageLogView.fillBox(canvas, topRect);
                    MessageLogView.drawView(canvas, chatPanel2);
                    ChatLayout.drawDivider(canvas);
                    int x = TT365.getOpenItemCount();
                    if (x > 0) {
                        TT365.itemsIcon.draw(canvas);
                    }
                    btnSend.draw(canvas);
                    btnSkip.draw(canvas);
                    if (x > 1 && TT365.itemsBadge.active) {
                        TT365.itemsBadge.draw(canvas);
                    }
                } else {
                    super.draw(canvas);
                }

            }

            if (showGridPanel) {

                cardBoardOther.draw(canvas);

                // 绘制背景
                rectPaint.setARGB(0xff, 0xc0, 0xc0, 0xc0);
                canvas.drawRect(cardBoardOther.bounds.x,
                        cardBoardOther.bounds.y + cardBoardOther.bounds.height,
                        cardBoardOther.bounds.x + cardBoardOther.bounds.width,
                        cardBoardOther.bounds.y + cardBoardOther.bounds.height
                                + buttonGap, rectPaint);

                // The AI button is 3 line heights wide and 1.5 high, centered in the buttonGap
                // strip under the board. Example: lineHeight 20 and buttonGap 40 give 60x30 at 5
                // pixels down.
                int x = lineHeight * 2 + lineHeight;
                int y = lineHeight + lineHeight / 2;
                x = (cardBoardOther.bounds.width - x) / 2;
                x += cardBoardOther.bounds.x;
                y = (buttonGap - y) / 2;
                y += cardBoardOther.bounds.y + cardBoardOther.bounds.height;
                aiPlayer.setBounds(x, y, lineHeight * 2 + lineHeight,
                        lineHeight + lineHeight / 2);
                aiPlayer.draw(canvas);

            }
            canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);
            // Popups are drawn last so they cover the table, buttons and chat.
            if (bidMenu != null && bidMenu.dragging) {
                bidMenu.draw(canvas);
            }

            if (confirmPopup != null && confirmPopup.dragging) {
                confirmPopup.draw(canvas);
            }

            if (brightnessBar != null && brightnessBar.pressed) {
                brightnessBar.draw(canvas);
            }

            if (actionMenu != null && actionMenu.dragging) {
                actionMenu.draw(canvas);
            }

            if (messageBox.dragging) {
                messageBox.draw(canvas);
            }
            canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.UNION);

            int x = TT365.getOpenItemCount();
            if (x > 0) {
                int size;
                int top;
                int left;
                if (fullScreen) {
                    size = rightArea.height - 4;// 还要有边线
                    top = rightArea.y + (rightArea.height - size) / 2;
                    left = rightArea.x + rightArea.width - lineHeight / 2 - size;
                } else {
                    size = screenHeight - dividerY - 4;// 还要有边线
                    top = dividerY + (screenHeight - dividerY - size) / 2;
                    left = screenWidth - lineHeight / 2 - size;
                }

                TT365.itemsIcon.setBounds(left, top, size, size);
                TT365.itemsIcon.draw(canvas);
                if (x > 1 && TT365.itemsBadge.active) {
                    TT365.itemsBadge.draw(canvas);
                }
            }
            if (cardSeq > 0) {
                layoutTopBox();
            }
            if (animThread == null) {
                restartThread();
            }
        } catch (Throwable t) {
            Log.i("KKK", "DB paint, ex1=" + t.toString());
            t.printStackTrace();
        }
    }

    @Override
    public final void onDrag(Layout e) {
        int x = e.left;
        int y = e.top;
        if (dragging) {
            // While dragging in full screen, mode 1 moves vertically between the top bar and the
            // bottom edge. Mode 2 moves horizontally and stays 4 pixels clear of the seat panel.
            // The touch origin is reset after each step, so moves are applied as increments.
            if (dragMode == 1) {
                int n = y - touchStartY;
                if (n != 0) {
                    dragRect.y += n;
                    if (dragRect.y < TT365.topBarHeight) {
                        dragRect.y = TT365.topBarHeight;
                    }
                    if ((dragRect.y + dragRect.height) > screenHeight - 1) {
                        dragRect.y = screenHeight - 1 - dragRect.height;
                    }
                    touchStartY = y;
                    dragStartY = dragRect.y + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            } else if (dragMode == 2) {
                int n = x - touchStartX;
                if (n != 0) {
                    dragRect.x += n;
                    if (dragRect.x < 0) {
                        dragRect.x = 0;
                    }
                    if ((dragRect.x + dragRect.width) > screenWidth
                            - seatInfoPanel[0].width - 4) {
                        dragRect.x = screenWidth - seatInfoPanel[0].width
                                - 4 - dragRect.width;
                    }
                    touchStartX = x;
                    dragStartX = dragRect.x + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            }
        } else {
            // Outside that state, mode 1 moves horizontally within the screen. Mode 2 moves
            // vertically between the bottom of the right strip and the top of topRect. A repaint
            // is requested only when the position changed.
            if (dragMode == 1) {
                int n = x - touchStartX;
                if (n != 0) {
                    dragRect.x += n;
                    if (dragRect.x < 0) {
                        dragRect.x = 0;
                    }
                    if ((dragRect.x + dragRect.width) > screenWidth) {
                        dragRect.x = screenWidth - dragRect.width;
                    }
                    touchStartX = x;
                    dragStartX = dragRect.x + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            } else if (dragMode == 2) {
                int n = y - touchStartY;
                if (n != 0) {
                    dragRect.y += n;
                    if (dragRect.y < rightArea.y + rightArea.height) {
                        dragRect.y = rightArea.y + rightArea.height;
                    }
                    if ((dragRect.y + dragRect.height) > topRect.y) {
                        dragRect.y = topRect.y - dragRect.height;
                    }
                    touchStartY = y;
                    dragStartY = dragRect.y + 1;
                    TT365.isCurrentMark((LayoutPanel) this);
                }
            }
        }
    }

    @Override
    public final void onFileReady(String name, File file) {
        String fileName = name;
        File tmpFile = file;
        if (!tmpFile.exists()) {
            return;
        }
        File destFile = new File(TT365.backgroundDir, name);
        if (destFile.exists()) {
            // 产生新名字
            try {
                String prefix;
                String suffix;
                String save = fileName;

                // The first dot splits the name. "prefix" holds the extension, so "a.b.png"
                // becomes "a_2.b.png" and a name without a dot becomes "a_2". Numbers are tried
                // from 2 upward until a free name is found.
                int n = save.indexOf(".");
                if (n != -1) {
                    // 有后缀名
                    prefix = save.substring(n + 1);
                    save = save.substring(0, n);
                } else {
                    prefix = "";
                }

                int i = 2;
                while (true) {
                    suffix = save + "_" + i;
                    if (!prefix.equals("")) {
                        suffix = suffix + "." + prefix;
                    }
                    File file1 = new File(TT365.backgroundDir, suffix);
                    if (!file1.exists()) {
                        fileName = suffix;
                        destFile = file1;
                        break;
                    }
                    i++;
                }
            } catch (Throwable e1) {
            }
        }
        try {
            destFile.createNewFile();
            FileUtil.copyFile(tmpFile, destFile);
        } catch (Throwable t) {
            t.printStackTrace();
            // 文件保存失败
            return;
        }
        // 删除原文件，并更新配置
        try {
            tmpFile.delete();
        } catch (Throwable t) {
        }
        // 更新配置
        configName = fileName;
        // A new background starts with no tint. backgroundChanged makes the next draw load it.
        filterMode = 0;
        backgroundY = 0;
        hasCustomSkin = false;
        backgroundChanged = true;
        if (bidMenu != null) {
            // bidMenu.enabled is kept equal to the number of background names.
            if (bidMenu.enabled != TT365.backgroundNames.length) {
                bidMenu.enabled = TT365.backgroundNames.length;
            }
        }
        if (brightnessBar != null && brightnessBar.pressed) {
            brightnessBar.pressed = false;
        }
        TT365.mainView.pendingState = 0;
        TT365.isCurrentMark((LayoutPanel) this);
    }

    @Override
    public final void setVisible(boolean visible) {
        if (overlay != null || audienceDialog != null) {
            return;
        }
        if (drawMode == 1) {
            autoSwitched = true;
        }
        // Runs only when drawMode was 1 or the table is full screen. Outside full screen it forces
        // drawMode back to 1. The visible flag only decides whether the main view is cleared.
        if (autoSwitched || fullScreen) {
            autoSwitched = false;
            if (!fullScreen) {
                drawMode = 1;
            }
            if (visible) {
                TT365.mainView.clear();
            }
            layoutButtons();
            TT365.configHolder.apply(chatArea2);
            TT365.bannerText = chatInput;
            TT365.mainView.postEvent("TT_InputE2", "Y" + InputIds.SUFFIX);
        }
    }

    @Override
    public final void onVisibilityChanged(boolean visible, boolean forceDraw) {
        if (!visible) {
            return;
        }
        boolean refreshNeeded = false;
        try {
            // 更新头像
            for (int index = 0; index < 3; ++index) {
                // All three friend entries are read, so a null one ends the loop through the catch
                // and skips the later seats. A timestamp of 0 means no photo.
                long timestamp = friendList[index].timestamp;
                if (timestamp == 0) {
                    continue;
                }

                // 获取保存头像的文件
                File photoFile = new File(TT365.photoCacheDir, timestamp + ".ttjpg");
                if (!photoFile.exists()) {
                    continue;
                }

                // 比较文件时间
                long modificationTime = photoFile.lastModified();
                // A cached photo is reloaded only if it changed at or after lastLoadTime. That
                // time is not updated here.
                if (modificationTime < lastLoadTime) {
                    continue;
                }

                // 释放原有图片
                FrameCursor.release(avatars[index]);
                avatars[index] = FrameCursor.load(photoFile);
                refreshNeeded = true;
            }
        } catch (Throwable e) {
        }

        // 请求重画
        if (forceDraw && refreshNeeded) {
            TT365.isCurrentMark((LayoutPanel) this);
        }
    }

    /**
     * 收到发牌
     * @param data
     */
    public final void onCardsReceived(byte[] data) {
        resetRound();

        // The ids start after the first byte. The first id is the seat that opens. If no seat
        // matches it, lastBidder keeps the value resetRound gave it.
        short[] ids = ShuffleCodec.decodeShorts(data, 1);
        for (byte i = 0; i < 3; i++) {
            if (playerCardIds[i] == ids[0]) {
                lastBidder = i;
                break;
            }
        }

        setCountdown(17);

        // 设置界面状态
        phase = 1;

        TT365.isCurrentMark((LayoutPanel) this);
        setCountdown(17);

        // 发送ACK
        if (autoPlay) {
            return;
        }
        // The ACK carries only mySeat, and it is sent only by the client whose player id opens the
        // round.
        if (ids[0] == cardData.playerId) {
            byte[] message = {mySeat};
            cardData.sendPacket(Commands.ACK, message);
        }
    }

    /**
     * 玩家不出
     *
     * @param data
     * @param playSound
     */
    public final void onPlayReceived(byte[] data, boolean playSound) {
        setCountdown(17);

        byte seat = data[1];

        // A pass from the seat two after the last player means both other seats passed, so the
        // trick is over. The last player leads next, unless that player's hand is empty. The shown
        // hands move to the previous-trick slots and are cleared.
        if (seat == (lastPlayer + 2) % 3) {
            synchronized (this) {
                lastSeat = currentSeat;
                if (cardDealer2.countCards(lastPlayer) != 0) {
                    lastBidder = lastPlayer;
                }
                bidRound = 0;
                currentSeat = lastBidder;

                bidHands = lastCards;
                lastHandNext = leftHand;
                bottomCards = discardHands;

                lastCards = null;
                leftHand = null;
                discardHands = null;
            }
        } else {
            // If the leading seat passes before playing anything in this trick, the lead moves to
            // the next seat.
            if (seat == lastBidder && bidRound == 0) {
                lastBidder = (byte) ((lastBidder + 1) % 3);
            }

            // Seat slots are relative to mySeat: mySeat uses lastCards, mySeat+1 uses
            // discardHands, mySeat+2 uses leftHand. Example: with mySeat 0, seat 1 is drawn on the
            // right and seat 2 on the left. onHandReceived must keep the same mapping.
            if (seat == mySeat) {// 我方位置
                lastCards = null;
            } else if (seat == (mySeat + 1) % 3) {
                discardHands = null;
            } else {
                leftHand = null;
            }

            lastSeat = seat;
            advanceTurn(seat);
        }

        if (!autoPlay) {
            updateTurnState();

        }
        // Repaint and sound happen only when playSound is set. The pass sound plays for other
        // seats, or for every seat under auto play.
        if (playSound) {

            TT365.isCurrentMark((LayoutPanel) this);
            if (seat != mySeat || autoPlay) {
                if (soundEnabled) {
                    TT365.recordEvent(R.raw.ddz_pass);
                }
            }
        }

    }

    /**
     * 打出了牌
     *
     * @param data
     * @param forceNext 是否本局结束
     * @param playSound
     */
    public final void onHandReceived(byte[] data, boolean forceNext, boolean playSound) {
        setCountdown(17);
        try {
            dirty = false;

            // 获取手牌
            int offset = 1;
            if (forceNext) {// 前面是各家分数
                // At the end of a round, bytes 1 to 12 hold three 4-byte scores, one per seat, so
                // the seat byte moves to 13. Example: 20 bytes with forceNext gives seat at 13 and
                // six cards from bytes 14 to 19.
                offset = 12 + 1;
            }

            byte seat = data[offset++];// 出牌座位
            MessageType[] cards;
            // The three shown-hand slots are changed under this object's lock, so any code that
            // locks the same object sees them in step.
            synchronized (this) {
                // 转换
                cards = new MessageType[data.length - offset];
                // One card is built from each remaining byte, and a round-ending packet has no
                // cards after the seat byte.
                for (int i = 0, j = offset; j < data.length; i++, j++) {
                    cards[i] = new MessageType(data[j]);
                }

                matchCombo(seat, cards);// 匹配牌型

                if (seat == mySeat) {
                    lastCards = cards;
                } else if (seat == (mySeat + 2) % 3) {
                    leftHand = cards;
                } else {
                    discardHands = cards;
                }
            }

            // 本局统计的出牌次数
            playCounts[seat]++;

            // bidRound goes up only on the leading seat's first play of the trick. It stays at 1
            // after that, and the pass handler relies on it to tell an opening pass from a later
            // one.
            if (seat == lastBidder && bidRound <= 0) {
                bidRound++;
            }

            // 本地扑克牌去除
            cardDealer2.removeCards(seat, cards);

            lastPlayer = seat;

            lastSeat = currentSeat;
            // A round-ending hand clears the current seat. Phase 4 makes draw show every hand face
            // up.
            if (forceNext) {
                currentSeat = -1;
                phase = 4;

                synchronized (this) {
                    // The score table grows by 20 rows once the next round index would reach its
                    // end. It copies rows 0 through roundCount. Rounds are counted up before their
                    // row is written, so the first round lands in row 1 and row 0 stays zero.
                    if (roundCount + 1 >= scoreTable.length) {// 容量不足
                        short newArray[][] = new short[scoreTable.length + 20][3];

                        for (short i = 0; i <= roundCount; i++) {
                            for (short j = 0; j < 3; j++) {
                                newArray[i][j] = scoreTable[i][j];
                            }
                        }
                        scoreTable = newArray;
                    }
                    roundCount++;
                    int x = 1;
                    for (int i = 0; i < 3; i++) {
                        // Each seat's score is decoded from 4 bytes starting at byte 1 and cut
                        // down to a short. It is also added to that seat's running total in
                        // scoreDelta.
                        scoreTable[roundCount][i] = (short) ByteCodec.decodeInt(
                                data, x);
                        scoreDelta[i] += scoreTable[roundCount][i];
                        x += 4;
                    }

                }
            } else {
                advanceTurn(seat);
            }
            if (!autoPlay) {
                updateTurnState();

            }
            if (playSound) {
                TT365.isCurrentMark((LayoutPanel) this);

                if (soundEnabled) {
                    TT365.recordEvent(R.raw.ddz_putout);
                }
            }

            // At round end, manual play shows btnBid and turns hints off. The animation loop is
            // woken in every case.
            if (phase == 4) {

                if (!autoPlay) {
                    btnBid.visible = true;
                    disableHints();
                }
                isAnimating = true;
                wakeLoop();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
