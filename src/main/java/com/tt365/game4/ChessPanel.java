/*
 * Draws a four-player table panel: for each player, an avatar (animated, from the player's frame
 * cursor, or the shared default), a name line and label lines, with the bottom bar and shared
 * open-items button on top. setSize acts as the press handler and setScroll as the release
 * handler. Both route a touch first to an open profile, weibo or album sub-view, then to the
 * open-items menu or button, then to the bottom bar, and last to the avatar hit boxes. A release
 * on the same avatar that was pressed shows popupMenu, and onItemClick then opens a sub-view for
 * that player. draw marks animated avatars in pieceList and calls layoutTopBox, whose RedrawTask
 * advances their frames.
 */
package com.tt365.game4;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.AppBase;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.MoveType;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.SaveData;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.util.BitmapHolder;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.util.Timer;

/**
 * Panel of a four-country army chess table showing the four players' avatars and names.
 */
public final class ChessPanel extends ChatLayout implements Refreshable, LayoutPanel, ItemClickListener {
    public AppBase host = null;

    /** Panel bounds */
    public Frame boardRect = new Frame();

    /** Panel bounds without the bottom bar */
    public Frame dragRect = new Frame();

    /** Back button of the bottom bar */
    public MoveType backButton = null;

    /**
     * Table state supplying players, turnOffset, pieceSize and pieceFrames. It is also the panel
     * the back button returns to, and its cachedView is cleared on the way.
     */
    public GameState game = null;

    /** Player avatar hit-test areas */
    public HitBox[] slots = new HitBox[4];

    /** Menu shown when an avatar is tapped */
    public ScrollList popupMenu = null;

    /** Ignore the next touch release */
    public boolean skipTouch = false;

    public int selectedSlot = -1;

    /** Slot whose avatar opened the menu */
    public int pressedSlot = -1;

    /** Avatar slot currently pressed */
    public int hoverSlot = -1;

    /** Set when the bounds change */
    public boolean dirty = true;

    /** A touch is in progress */
    public boolean touching = false;

    /**
     * Profile sub-view from the menu. While it is set and not destroyed, draw, setPosition,
     * setSize and setScroll all go to it and nothing else.
     */
    public ProfileEditor childScreen = null;

    /**
     * Weibo sub-view. It covers the panel in the same way while it is not closed, and is checked
     * after childScreen.
     */
    public WeiboPage forumScreen = null;

    /**
     * Album sub-view. It is checked last of the three sub-views.
     */
    public PhotoAlbumView manualScreen = null;

    /** Avatar side length, clamped to 40..150 */
    public int slotSize = 60;

    /** Stops the redraw timer */
    public boolean destroyed = false;

    /** Animated avatar views */
    public ViewPool pieceList = null;

    /** Number of avatar views in use */
    public int pieceCount = 0;

    /** 重绘计时器 */
    public Timer timer = null;

    /**
     * RedrawTask.run advances frames only when the running task is this object. draw resets it to
     * null.
     */
    public RedrawTask timerTask = null;

    /**
     * Avatar size is twice lineHeight, raised to twice game.pieceSize, then clamped to 40..150.
     * For example, lineHeight 18 and pieceSize 25 give max(36, 50) = 50. pieceSize 90 would give
     * 180, which the clamp cuts to 150.
     */
    public ChessPanel(GameState gameState) {
        game = gameState;
        backButton = new MoveType("返回", 2);
        setTopItem(emptyTop);
        setBottomItem(backButton);
        for (int i = 0; i < 4; i++) slots[i] = new HitBox();

        popupMenu = new ScrollList(0);
        popupMenu.items = new String[4];
        popupMenu.items[0] = "加为TT好友";
        popupMenu.items[1] = "看资料";
        popupMenu.items[2] = "看相册";
        popupMenu.items[3] = "看微博";
        popupMenu.anchor = -1;
        popupMenu.listener = this;
        // pendingTap serves as the menu's shown flag: draw paints the menu only while it is true,
        // and setSize routes presses to it.
        popupMenu.pendingTap = false;

        slotSize = lineHeight * 2;
        if( slotSize < gameState.pieceSize * 2)
            slotSize = gameState.pieceSize * 2;
        if( slotSize < 40)
            slotSize = 40;
        else if( slotSize > 150)
            slotSize = 150;
    }

    /**
     * Places the shared open-items menu at the right edge, ending at dividerY. Width is
     * lineHeightBelow1*7+30, each row is lineHeightBelow1*2/3 + lineHeightBelow1, and there are at
     * least two rows. Height is capped so the top never goes above titleHeight. Example:
     * lineHeightBelow1 15 and 3 open items give width 135, row 25 and height 25*3+5 = 80.
     */
    @Override
    public final void refresh2() {
        int w_childMenu = lineHeightBelow1 * 7 + 30;
        int rowH_menu = lineHeightBelow1 * 2 / 3 + lineHeightBelow1;
        TT365.openItemsMenu.rowHeight = rowH_menu;
        int num2 = TT365.getOpenItemCount();
        int maxNumLines = (num2 >= 2) ? num2 : 2;
        int h = rowH_menu * maxNumLines + 5;
        int ceil = dividerY;
        if( h > ceil - TT365.titleHeight)
            h = ceil - TT365.titleHeight;
        TT365.openItemsMenu.setBounds(screenWidth - w_childMenu, ceil - h, w_childMenu, h);
        TT365.openItemsMenu.active = true;
        TT365.openItemsMenu.start();
    }

    /** 启动重绘计时器, 80ms 后刷新头像动画 */
    public final void layoutTopBox() {
        // The timer == null test keeps at most one pending tick. draw and RedrawTask set timer
        // back to null, so the next call can schedule again. The delay is a one-shot schedule, not
        // a repeating one.
        if (!destroyed && timer == null) {
            timer = new Timer();
            timer.schedule(new RedrawTask(this), 80L);
        }
    }

    @Override
    public final void setBounds4(int x, int y, int w, int h) {
        // Acts only on a real change. dragRect is the panel minus the bottom bar: with height 800,
        // screenHeight 800 and dividerY 740, dragRect height is 740.
        if( boardRect.left != x || boardRect.top != y || boardRect.width != w || boardRect.height != h ) {
            boardRect.left = x; boardRect.top = y; boardRect.width = w; boardRect.height = h;
            dragRect.set(boardRect);
            dragRect.height = boardRect.height - (screenHeight - dividerY);
            dirty = true;
        }
    }

    /**
     * Handles a selection in the avatar menu.
     * @param index index of selection
     * @param item selected item text
     * @param source menu that sent the selection
     */
    @Override
    public final void onItemClick(int index, String item, Object source) {
        // Selections from any other source are ignored.
        if(source == popupMenu) {
            popupMenu.pendingTap = false;

            PendingItem item2 = null;
            if( pressedSlot != -1 ) {
                // Slots are numbered in panel order, so adding turnOffset mod 4 gives the player
                // index, the same mapping draw uses. Example: slot 1 with turnOffset 3 maps to
                // player (1+3)%4 = 0.
                int index2 = (pressedSlot + game.turnOffset) % 4;
                item2 = new PendingItem();
                item2.text = game.players[index2].title;
            }

            if( item2 != null) {
                // Entries are matched by their displayed text, so these strings must stay
                // identical to the ones set in the constructor and in setScroll.
                if( item.equals("加为TT好友") ) {
                    TT365.startAddFriend(item2);
                }
                else if( item.equals("看资料") ) {
                    SaveData info = ChatManager.getPeerInfo(item2.text);
                    TreeNode curNode = new TreeNode();
                    curNode.name = item2.text;
                    childScreen = new ProfileEditor(curNode, info, true, this, 0);
                    // Each sub-view is sized to the area below the title bar and registered with
                    // ChatManager under the player's name before its load call.
                    childScreen.setBounds4(0, TT365.titleHeight, screenWidth, screenHeight - TT365.titleHeight);
                    ChatManager.putGroupInfo(curNode.name, childScreen);
                    childScreen.loadProfile();
                }
                else if( item.equals("看相册") ) {
                    manualScreen = new PhotoAlbumView(item2.text, item2.time, true, this, 0);
                    manualScreen.setBounds4(0, TT365.titleHeight, screenWidth, screenHeight - TT365.titleHeight);
                    ChatManager.putProfile(item2.text, manualScreen);
                    manualScreen.loadList();
                }
                else if( item.equals("看微博") ) {
                    com.tt365.blacklist.data.TreeNode curNode = new com.tt365.blacklist.data.TreeNode();
                    curNode.title = item2.text;
                    forumScreen = new WeiboPage(item2.text, item2.time, curNode, 2, this, 0);
                    forumScreen.setBounds4(0, TT365.titleHeight, screenWidth, screenHeight - TT365.titleHeight);
                    ChatManager.putContact(item2.text, forumScreen);
                    forumScreen.load();
                }
                else
                    TT365.mainView.isReady2();
            }
            else
                TT365.mainView.isReady2();
        }
    }

    /**
     * @param canvas where to draw
     */
    @Override
    public final void draw(Canvas canvas) {
        // Any Throwable during drawing is printed and swallowed, so it does not leave draw.
        try {
            // An open sub-view replaces the whole panel. The order (profile, weibo, album) matches
            // the touch handlers.
            if( childScreen != null && !childScreen.destroyed ) {
                childScreen.draw(canvas);
                return;
            }

            if( forumScreen != null && !forumScreen.closed ) {
                forumScreen.draw(canvas);
                return;
            }

            if( manualScreen != null && !manualScreen.closed ) {
                manualScreen.draw(canvas);
                return;
            }

            // Stop the animation timer while the panel is redrawn
            try { if(timer != null)
                timer.cancel();
            }catch(Throwable th){}
            // Clearing both fields lets layoutTopBox schedule a fresh task at the end of this
            // draw, if any avatar is animated.
            timerTask = null;
            timer = null;

            // Hide all avatar animations; the visible ones are marked again below
            if (pieceList != null) {
                // Pool entries are reused, never removed. All are deactivated here, pieceCount
                // restarts at 0, and the avatar loop reactivates entries from index 0 upward.
                int pci = 0;
                try {
                    while (pci < pieceList.size) {
                        Piece piece = ViewPool.get(pieceList, pci);
                        if (piece != null) piece.active = false;
                        pci++;
                    }
                }catch(Throwable th){}
            }
            pieceCount = 0;

            // A REPLACE with the full screen widens the clip so the whole screen is drawable again.
            canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);

            // White background first, then the shared paint is set back to black for the text
            // below.
            sizePaint.setARGB(255, 255, 255, 255);
            canvas.drawRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width,
                    boardRect.top + boardRect.height, sizePaint);
            sizePaint.setARGB(255, 0, 0, 0);

            int curX = boardRect.left + 10;
            int yPos = boardRect.top + 10;

            // Row height: the taller of text line and piece
            int rowH = lineHeight;
            // Example: lineHeight 20, pieceSize 30 and slotSize 60 give rowH 30 and slotH 60, so
            // the avatar box is never shorter than a row.
            if( game.pieceSize > lineHeight )
                rowH = game.pieceSize;
            int slotH = slotSize;
            if( slotH < rowH )
                slotH = rowH;

            // pi runs 3 down to 0, so slots[3] is the top avatar and slots[0] the lowest one.
            for (int pi = 3; pi >= 0; --pi) {
                // Maps panel slot pi to a player by rotating with turnOffset. Example: pi 3 with
                // turnOffset 2 shows player 1.
                int playerIdx = (game.turnOffset + pi) % 4;

                // Centers the piece vertically in the slot row. With slotH 60 and pieceSize 30,
                // clipY is yPos + 15.
                int clipY = (slotH - game.pieceSize) / 2 + yPos;
                canvas.clipRect(curX, clipY, game.pieceSize + curX, clipY + game.pieceSize, Region.Op.INTERSECT);
                canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
                // The avatar starts one piece width plus a 5px gap to the right of curX.
                int avatarX = curX + (game.pieceSize + 5);
                BitmapHolder ca = null;
                // Falls back to the shared default avatar when the player's cursor is empty or
                // yields no current frame.
                if( !FrameCursor.isEmpty(game.pieceFrames[playerIdx]) )
                    ca = game.pieceFrames[playerIdx].currentFrame();
                if( ca == null )
                    ca = TT365.getDicon150();

                // If no drawable is found, this slot's hit box keeps the bounds from an earlier
                // draw.
                if (ca != null && ca.drawable != null) {
                    // slotH is at least slotSize, so this offset is never negative and centers the
                    // avatar in the row.
                    int avatarY = (slotH - slotSize) / 2 + yPos;
                    ca.drawable.setBounds(avatarX, avatarY, slotSize + avatarX, slotSize + avatarY);
                    ca.drawable.draw(canvas);
                    slots[pi].left = avatarX;
                    slots[pi].top = avatarY;
                    slots[pi].width = slotSize;
                    slots[pi].height = slotSize;

                    // An animated Piece is attached only while ChatManager.sending is set and the
                    // cursor is valid. Entry pieceCount is reused if it exists, otherwise a new
                    // one is appended, so the pool only grows to the largest count seen.
                    if( ChatManager.sending && FrameCursor.isValid(game.pieceFrames[playerIdx]) ) {
                        int numPieces = pieceCount;
                        if( pieceList == null )
                            pieceList = new ViewPool();
                        Piece drawableOld;
                        if( numPieces < pieceList.size )
                            drawableOld = ViewPool.get(pieceList, numPieces);
                        else {
                            drawableOld = new Piece(0);
                            ViewPool.add(pieceList, drawableOld);
                        }
                        pieceCount++;
                        // The piece is given dragRect, the panel area above the bottom bar, as its
                        // clip.
                        drawableOld.clip = dragRect;
                        drawableOld.cursor = game.pieceFrames[playerIdx];
                        drawableOld.setBounds(avatarX, avatarY, slotSize, slotSize);
                        drawableOld.active = true;
                    }

                    // Highlight the pressed avatar
                    if (hoverSlot == pi) {
                        // Draws a red outline 2px outside the hit box. Style and color are
                        // restored afterwards because sizePaint is shared with the text drawing.
                        sizePaint.setARGB(255, 255, 0, 0);
                        sizePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(slots[pi].left - 2, slots[pi].top - 2,
                                slots[pi].left + slots[pi].width + 2,
                                slots[pi].top + slots[pi].height + 2, sizePaint);
                        sizePaint.setStyle(Paint.Style.FILL);
                        sizePaint.setARGB(255, 0, 0, 0);
                    }
                }

                int clabeW = boardRect.left + 10;
                int ly = yPos + slotH;
                // Label uses the 1-based player number, e.g. player index 2 shows 第3家：.
                String label = "第" + (playerIdx + 1) + "家：";
                // Baseline centers one text line inside rowH just below the avatar row.
                canvas.drawText(label + game.players[playerIdx].title, clabeW, (rowH - lineHeight) / 2 + ly + ascent, sizePaint);

                curX = boardRect.left + 10;
                int lineY = lineHeight + 5 + ly;
                canvas.drawText(label, curX, ascent + lineY, sizePaint);
                lineY = lineHeight + lineY;
                canvas.drawText("26", curX, ascent + lineY, sizePaint);
                lineY = lineY + (lineHeight + lineHeight);
                // Each player block advances yPos by slotH + 5*lineHeight + 25. Example: slotH 60
                // and lineHeight 20 give 185 pixels per player.
                yPos = lineHeight + 20 + lineY;
            }

            // Drawn after all avatars so the menu covers them, and before super.draw, which paints
            // the bars.
            if( popupMenu.pendingTap )
                popupMenu.draw(canvas);

            super.draw(canvas);

            int numItems = TT365.getOpenItemCount();
            if( numItems > 0 ) {
                // The button is a square 4px shorter than the bottom bar, centered in it. Example:
                // screenWidth 480, screenHeight 800 and dividerY 740 give side 56 at (212, 742).
                int wh = screenHeight - dividerY - 4;
                TT365.openItemsButton.setBounds((screenWidth - wh) / 2, dividerY + (screenHeight - dividerY - wh) / 2, wh, wh);
                TT365.openItemsButton.draw(canvas);
                if( numItems > 1 && TT365.openItemsMenu.active )
                    TT365.openItemsMenu.draw(canvas);
            }

            // The timer restarts only if at least one avatar was marked animated in this pass.
            if( pieceCount > 0 )
                layoutTopBox();
        }catch(Throwable th){
            th.printStackTrace();
        }
    }

    @Override
    public final void setVisible(boolean visible) {
    }

    /**
     * Positions are forwarded only to an open sub-view; otherwise they are ignored.
     */
    @Override
    public final void setPosition(int x, int y) {
        try {
            if( childScreen != null && !childScreen.destroyed ) {
                childScreen.setPosition(x, y);
                return;
            }

            if( forumScreen != null && !forumScreen.closed ) {
                forumScreen.setPosition(x, y);
                return;
            }

            if( manualScreen != null && !manualScreen.closed ) {
                manualScreen.setPosition(x, y);
                return;
            }
        }catch(Throwable th){}
    }

    @Override
    public final void setEnabled(boolean enabled) {}

    @Override
    public final void setSize(int x, int y) {
        try {
            // touching stays true until setScroll clears it.
            touching = true;

            if( childScreen != null && !childScreen.destroyed ) {
                childScreen.setSize(x, y);
                return;
            }

            if( forumScreen != null && !forumScreen.closed ) {
                forumScreen.setSize(x, y);
                return;
            }

            if( manualScreen != null && !manualScreen.closed ) {
                manualScreen.setSize(x, y);
                return;
            }

            // While the open-items menu is active it owns the press: a press inside drags it, and
            // a press outside closes it.
            if( TT365.openItemsMenu.active ) {
                if( TT365.openItemsMenu.contains(x, y) )
                    TT365.openItemsMenu.onDrag(x, y);
                else {
                    // Touch outside the open item menu closes it
                    TT365.openItemsMenu.active = false;
                    // skipTouch makes setScroll swallow this touch's release, so the closing tap
                    // triggers nothing else.
                    skipTouch = true;
                    TT365.mainView.isReady2();
                }
                return;
            }

            if( TT365.getOpenItemCount() > 0 && TT365.openItemsButton.contains(x, y) ) {
                // visible acts as the button's pressed state. setScroll acts on it only if the
                // release is also over the button.
                TT365.openItemsButton.visible = true;
                TT365.openItemsButton.start();
                return;
            }

            // hoverSlot is reset on every press, so a bottom-bar press leaves it at -1.
            hoverSlot = -1;
            // Presses at or below dividerY belong to the bar. hitTest 0 marks topBox, and any
            // other non -1 result marks bottomBox. The disabled flag serves as the pressed state
            // that setScroll clears.
            if (y >= dividerY) {
                int border = hitTest(x, y);
                if (border != -1) {
                    if (border == 0) {
                        topBox.disabled = true;
                        topBox.drawToSurface();
                    } else {
                        bottomBox.disabled = true;
                        bottomBox.drawToSurface();
                    }
                }
            } else if (!popupMenu.pendingTap) {
                // Without the menu, the first avatar hit box containing the point becomes
                // hoverSlot.
                for (int i = 0; i < slots.length; ++i) {
                    if (slots[i].contains(x, y)) {
                        hoverSlot = i;
                        break;
                    }
                }
                if (hoverSlot != -1) TT365.mainView.isReady2();
            } else if (popupMenu.contains(x, y)) {
                popupMenu.onTouchDown(x, y);
            } else {
                // A press outside the open menu closes it, and skipTouch swallows the release.
                popupMenu.pendingTap = false;
                skipTouch = true;
                TT365.mainView.isReady2();
            }
        }catch(Throwable th){th.printStackTrace();}
    }

    @Override
    public final void setScroll(int x, int y) {
        try {
            // Release handling follows the same routing order as setSize.
            touching = false;

            if( childScreen != null && !childScreen.destroyed ) {
                childScreen.setScroll(x, y);
                return;
            }

            if( forumScreen != null && !forumScreen.closed ) {
                forumScreen.setScroll(x, y);
                return;
            }

            if( manualScreen != null && !manualScreen.closed ) {
                manualScreen.setScroll(x, y);
                return;
            }

            if( TT365.openItemsButton.visible ) {
                TT365.openItemsButton.visible = false;
                if( TT365.openItemsButton.contains(x, y) )
                    TT365.processNextOp((Refreshable) this);
                return;
            }

            if( TT365.openItemsMenu.active ) {
                TT365.openItemsMenu.onRelease(x, y);
                return;
            }

            // Set by a press that closed a menu; it consumes exactly one release.
            if( skipTouch ) {
                skipTouch = false;
                return;
            }

            // Only one of the two flags can be set per press. The pressed bar box is redrawn
            // unpressed whether or not the release lands on it.
            if( topBox.disabled || bottomBox.disabled ) {
                int border;
                if( topBox.disabled ) {
                    topBox.disabled = false;
                    topBox.drawToSurface();
                    border = 0;
                } else {
                    bottomBox.disabled = false;
                    bottomBox.drawToSurface();
                    border = 1;
                }

                // Released on the same bottom-bar button that was pressed
                if( border == hitTest(x, y) && border == 1 ) {
                    MoveType bi = bottomItem;
                    if( bi != null && bi == backButton ) {
                        try {
                            // Clearing cachedView makes isReady false, which also stops
                            // RedrawTask.
                            game.cachedView = null;
                            game.setVisible(false);
                            TT365.showPanel((LayoutPanel) game);
                        }catch(Throwable th){}
                    }
                }
            }

            // idx is -1 after a bottom-bar press, since setSize reset hoverSlot, so that path just
            // returns here.
            if( !popupMenu.dragging ) {
                int idx = hoverSlot;
                hoverSlot = -1;
                int released = -1;
                for (int i = 0; i < slots.length; ++i) {
                    if (slots[i].contains(x, y)) {
                        released = i;
                        break;
                    }
                }
                // Show the menu only when released on the pressed avatar
                if( idx != -1 ) {
                    // A release on a different avatar or on empty space only clears the highlight.
                    if( idx == released ) {
                        pressedSlot = idx;

                        try {
                            if(popupMenu != null && popupMenu.pendingTap)
                                popupMenu.pendingTap = false;
                            int h = lineHeight + lineHeight;
                            popupMenu.setItemHeight(h);

                            PendingItem pi = null;
                            if( pressedSlot != -1 ) {
                                int index2 = (pressedSlot + game.turnOffset) % 4;
                                pi = new PendingItem();
                                pi.text = game.players[index2].title;
                            }

                            int nMenuCount = 3;
                            // The add-friend entry is offered only when pi.sent is false and
                            // TT365.isItemInRoot does not find the player's name.
                            if( pi != null && !pi.sent && !TT365.isItemInRoot(pi.text) )
                                nMenuCount = 4;

                            if( nMenuCount == 4 ) {
                                popupMenu.items = new String[4];
                                popupMenu.items[0] = "加为TT好友";
                                popupMenu.items[1] = "看资料";
                                popupMenu.items[2] = "看相册";
                                popupMenu.items[3] = "看微博";
                            } else {
                                popupMenu.items = new String[3];
                                popupMenu.items[0] = "看资料";
                                popupMenu.items[1] = "看相册";
                                popupMenu.items[2] = "看微博";
                            }

                            // 菜单高度=菜单项个数*项高度
                            int menuHeight = popupMenu.items.length * h + 5;

                            // 菜单宽度=最宽一项
                            String s;
                            // Width is at least 65, else the widest entry plus 2*lineHeight of
                            // padding. Example: lineHeight 20 and a widest entry of 60px give 100.
                            int dw = 65;
                            Paint p = paintBelow1;
                            for (int i = 0; i < popupMenu.items.length; ++i) {
                                s = popupMenu.items[i];
                                float tw = p.measureText(s);
                                if(dw < lineHeight * 2 + (int)tw)
                                    dw = lineHeight * 2 + (int)tw;
                            }

                            int menuWidth = dw;

                            // The menu opens left of the touch, keeping a 70px right margin.
                            // Example: screenWidth 480, menuWidth 100 and x 450 give left 350;
                            // 480-350-100 = 30 < 70, so left becomes 310.
                            int left = x - menuWidth;
                            if (screenWidth - left - menuWidth < 70) {
                                left = screenWidth - menuWidth - 70;
                            }
                            int top = y - menuHeight / 5;
                            int minTop = TT365.titleHeight + 1;
                            int maxBottom = dividerY;
                            if (left + menuWidth > screenWidth)
                                left = screenWidth - menuWidth;
                            if (left < 4)
                                left = 4;
                            // Width falls back to screenWidth only when the menu is wider than
                            // screenWidth - 4, since left has already been clamped.
                            int width = left + menuWidth > screenWidth ? screenWidth : menuWidth;
                            // Height is capped to the band between titleHeight+1 and dividerY, and
                            // top is then kept inside that band. The setBounds guard below covers
                            // a cap that leaves top below minTop.
                            if (menuHeight > maxBottom - minTop)
                                menuHeight = maxBottom - minTop;
                            if (top < minTop)
                                top = minTop;
                            if (top + menuHeight > maxBottom)
                                top = maxBottom - menuHeight;
                            popupMenu.setBounds(left, top >= minTop ? top : minTop, width, menuHeight);
                            // Marks the menu shown, so draw paints it and setSize routes presses
                            // to it.
                            popupMenu.pendingTap = true;
                        }catch(Throwable th){
                            Log.i("KKK", "ex1=" + th.toString());
                            th.printStackTrace();
                        }
                    }
                    // Runs whenever an avatar had been pressed, matched or not, after hoverSlot
                    // was cleared.
                    TT365.mainView.isReady2();
                }
                return;
            }
            // While the menu is being dragged, the release goes to it instead.
            popupMenu.onTouchUp(y);

        }catch(Throwable th){th.printStackTrace();}
    }

    @Override
    public final void reset2() {}

    @Override
    public final boolean isFinished() { return false; }

    @Override
    public final void drawToSurface() {}

    @Override
    public final boolean isPlaying() { return true; }

    /**
     * Both conditions must hold for RedrawTask to keep animating.
     */
    @Override
    public final boolean isReady() { return game.isReady() && game.cachedView != null; }

    /** TRUE while a sub-view or menu covers the panel */
    public final boolean release2() { return childScreen != null && !childScreen.destroyed
                                || forumScreen != null && !forumScreen.closed
                                || manualScreen != null && !manualScreen.closed
                                || popupMenu.pendingTap
                                || TT365.getOpenItemCount() > 1 && TT365.openItemsMenu.active; }

    @Override
    public final void release() {}

    /**
     * Returns the live boardRect, so callers share this panel's bounds object.
     */
    @Override
    public final Frame getController() { return boardRect; }
}
