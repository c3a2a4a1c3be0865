/*
 * Shows a block for each of the two players (a general piece, an avatar, a name and a score).
 * Tapping an avatar opens a popup of actions on that player, and the chosen action opens a
 * profile, album or blog sub-screen. While a sub-screen is open, drawing, touch down (setSize),
 * touch up (setScroll) and moves go to it, checked in the fixed order data, blog, album. draw
 * records avatar hit boxes that later touches test against. It also registers animated avatars in
 * a reusable pool, and scheduleRefresh then starts RefreshTask steps that advance their frames
 * until none stays active.
 */
package com.tt365.chess2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.AppBase;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.SaveData;
import com.tt365.TT365;
import com.tt365.MoveType;
import com.tt365.TreeNode;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.util.Timer;

public final class PlayerMenuScreen extends ChatLayout implements Refreshable, LayoutPanel, ItemClickListener {
    public AppBase parentHost = null;

    /**
     * Area given by setBounds4. draw uses it as the origin and background rectangle.
     */
    public Frame controller = new Frame();

    /**
     * Copy of controller with the bottom bar's height removed. It is used as the clip for animated
     * avatars so they do not paint over the bar.
     */
    public Frame contentBounds = new Frame();

    public MoveType backButton = null;

    public ChessGame game = null;

    /**
     * One hit box per display slot. draw fills each with its avatar's drawn square, and both touch
     * handlers test points against the positions from the last draw.
     */
    public HitBox[] slotHitAreas = new HitBox[2];

    public ScrollList popupMenu = null;

    /**
     * Set when a touch down only closes a menu, so the matching touch up is swallowed instead of
     * acting on what lies beneath.
     */
    public boolean skipRelease = false;

    public int pendingIndex = -1;

    /**
     * Slot of the avatar last tapped. It maps to a player side as (slot + colorOffset) % 2.
     */
    public int selectedIndex = -1;

    /**
     * Slot under the current touch down, or -1 for none. draw outlines this slot's avatar in red.
     */
    public int pressedSlot = -1;

    public boolean needsRedraw = true;

    /**
     * True between a touch down (setSize) and the next touch up (setScroll).
     */
    public boolean touching = false;

    public ProfileEditor dataScreen = null;

    public WeiboPage blogScreen = null;

    public PhotoAlbumView albumScreen = null;

    /**
     * Edge of the square avatar in pixels. The constructor derives it and keeps it within 40..150.
     */
    public int slotSize = 60;

    public boolean disposed = false;

    /**
     * Pool reused across draws. Each plain draw deactivates every entry, then reclaims entries
     * from index 0 for the avatars that animate this pass.
     */
    public ViewPool animations = null;

    /**
     * Number of pool entries claimed in the current draw. A value above zero after drawing starts
     * a refresh step.
     */
    public int pieceCount = 0;

    /**
     * A non-null timer means a refresh step is pending, which blocks scheduleRefresh from starting
     * a second one.
     */
    public Timer refreshTimer = null;

    /**
     * The current task. RefreshTask compares itself to this field so that a replaced task exits
     * without stepping.
     */
    public RefreshTask refreshTask = null;

    public PlayerMenuScreen(ChessGame chessGame) {
        this.game = chessGame;
        // The back button is the bottom-bar item that setScroll checks before leaving this
        // screen's selection state.
        this.backButton = new MoveType("返回", 2);
        setTopItem(ChatLayout.emptyTop);
        setBottomItem(this.backButton);
        for (int i = 0; i < 2; i++)
            this.slotHitAreas[i] = new HitBox();
        this.popupMenu = new ScrollList(0);
        this.popupMenu.items = new String[4];
        this.popupMenu.items[0] = "加为TT好友";
        this.popupMenu.items[1] = "看资料";
        this.popupMenu.items[2] = "看相册";
        this.popupMenu.items[3] = "看微博";
        // The popup starts hidden (pendingTap false) and opens only on a release over the same
        // avatar that was pressed.
        this.popupMenu.anchor = -1;
        this.popupMenu.listener = this;
        this.popupMenu.pendingTap = false;
        // slotSize is the larger of two line heights and two piece sizes, clamped to 40..150. For
        // example, lineHeight 18 and pieceSize 30 give max(36, 60) = 60, which stays 60.
        // lineHeight 15 and pieceSize 15 give 30, which is raised to 40.
        this.slotSize = 2 * ChatLayout.lineHeight;
        if (this.slotSize < 2 * chessGame.pieceSize)
            this.slotSize = 2 * chessGame.pieceSize;
        if (this.slotSize < 40) {
            this.slotSize = 40;
        } else if (this.slotSize > 150) {
            this.slotSize = 150;
        }
    }

    // Runs the avatar animation step once after 80 ms; the task checks it is still the current one.
    public final void scheduleRefresh() {
        if (this.disposed)
            return;
        // Only one timer is pending at a time. RefreshTask clears refreshTimer before calling back
        // here, so the chain goes one step at a time.
        if (this.refreshTimer != null)
            return;
        this.refreshTimer = new Timer();
        this.refreshTask = new RefreshTask(this);
        this.refreshTimer.schedule(this.refreshTask, 80L);
    }

    /**
     * Touch-down handler. An open sub-screen takes the event first, then the open-items menu and
     * its button. After that a press lands on the bottom bar (y at or below dividerY) or, above
     * it, on the popup or an avatar.
     */
    @Override
    public final void setSize(final int x, final int y) {
        try {
            this.touching = true;
            if (this.dataScreen != null && !this.dataScreen.destroyed) {
                this.dataScreen.setSize(x, y);
                return;
            }
            if (this.blogScreen != null && !this.blogScreen.closed) {
                this.blogScreen.setSize(x, y);
                return;
            }
            if (this.albumScreen != null && !this.albumScreen.closed) {
                this.albumScreen.setSize(x, y);
                return;
            }
            if (TT365.openItemsMenu.visible) {
                if (TT365.openItemsMenu.contains(x, y)) {
                    TT365.openItemsMenu.onTouchDown(x, y);
                    return;
                }
                // A touch outside the visible open-items menu closes it and sets skipRelease so
                // the following release is ignored.
                TT365.openItemsMenu.visible = false;
                this.skipRelease = true;
                TT365.mainView.isReady2();
                return;
            }
            // The open-items button only reacts when there is at least one open item. Arming it
            // here lets setScroll act on the matching release.
            if (TT365.getOpenItemCount() > 0 && TT365.openItemsButton.contains(x, y)) {
                TT365.openItemsButton.armed = true;
                TT365.openItemsButton.open();
                return;
            }
            // Cleared first so that a press on the bar or outside every avatar leaves no slot
            // outlined.
            this.pressedSlot = -1;
            if (y >= ChatLayout.dividerY) {
                final int i = hitTest(x, y);
                // hitTest index 0 is the top box and any other index is the bottom box. Their
                // disabled flag serves as a pressed marker, which setScroll clears and redraws.
                if (i != -1) {
                    if (i == 0) {
                        this.topBox.disabled = true;
                        this.topBox.drawToSurface();
                    } else {
                        this.bottomBox.disabled = true;
                        this.bottomBox.drawToSurface();
                    }
                    return;
                }
            } else {
                // While the popup is open, a press inside it is forwarded to it. A press outside
                // closes it and swallows the release.
                if (this.popupMenu.pendingTap) {
                    if (this.popupMenu.contains(x, y)) {
                        this.popupMenu.onTouchDown(x, y);
                        return;
                    }
                    this.popupMenu.pendingTap = false;
                    this.skipRelease = true;
                    TT365.mainView.isReady2();
                    return;
                }
                // Takes the first slot whose hit box contains the point. A redraw is requested
                // only on a hit, so the red outline appears.
                int slot = 0;
                while (slot < this.slotHitAreas.length) {
                    if (this.slotHitAreas[slot].contains(x, y)) {
                        this.pressedSlot = slot;
                        break;
                    }
                    slot++;
                }
                if (this.pressedSlot != -1)
                    TT365.mainView.isReady2();
                return;
            }
            return;
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public final void setBounds4(final int left, final int top, final int width, final int height) {
        // Updates only on an actual change. For example, height 700 with screenHeight 800 and
        // dividerY 740 gives contentBounds.height = 700 - 60 = 640.
        if (this.controller.left != left || this.controller.top != top
                || this.controller.width != width || this.controller.height != height) {
            this.controller.left = left;
            this.controller.top = top;
            this.controller.width = width;
            this.controller.height = height;
            this.contentBounds.set(this.controller);
            this.contentBounds.height = this.controller.height
                    - (ChatLayout.screenHeight - ChatLayout.dividerY);
            this.needsRedraw = true;
        }
    }

    @Override
    public final void onItemClick(final int i, final String text, final Object src) {
        // Clicks from any list other than this screen's popup are ignored.
        if (src != this.popupMenu)
            return;
        this.popupMenu.pendingTap = false;
        PendingItem pendingItem = null;
        if (this.selectedIndex != -1) {
            // Maps the tapped slot to a player side: slot 1 with colorOffset 1 gives (1 + 1) % 2 =
            // 0.
            final int side = (this.selectedIndex + this.game.colorOffset) % 2;
            pendingItem = new PendingItem();
            pendingItem.text = this.game.players[side].title;
        }
        // With no slot selected there is no player to act on, so the screen only redraws.
        if (pendingItem != null) {
            // Items are matched by label rather than index because the popup holds three or four
            // items, and the positions shift when the first label is left out.
            if (text.equals("加为TT好友")) {
                TT365.startAddFriend(pendingItem);
            } else if (text.equals("看资料")) {
                // Each sub-screen is sized to the full width below the top bar, registered with
                // ChatManager under the player's title, and then started loading. From then on
                // draw and the touch handlers forward to it.
                final SaveData info = ChatManager.getPeerInfo(pendingItem.text);
                TreeNode treeNode = new TreeNode();
                treeNode.name = pendingItem.text;
                this.dataScreen = new ProfileEditor(treeNode, info, true, this, 0);
                this.dataScreen.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth,
                        ChatLayout.screenHeight - TT365.topBarHeight);
                ChatManager.putGroupInfo(treeNode.name, this.dataScreen);
                this.dataScreen.loadProfile();
            } else if (text.equals("看相册")) {
                this.albumScreen = new PhotoAlbumView(pendingItem.text, pendingItem.time, true,
                        this, 0);
                this.albumScreen.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth,
                        ChatLayout.screenHeight - TT365.topBarHeight);
                ChatManager.putProfile(pendingItem.text, this.albumScreen);
                this.albumScreen.loadList();
            } else if (text.equals("看微博")) {
                com.tt365.blacklist.data.TreeNode blogNode = new com.tt365.blacklist.data.TreeNode();
                blogNode.title = pendingItem.text;
                this.blogScreen = new WeiboPage(pendingItem.text, pendingItem.time, blogNode, 2, this,
                        0);
                this.blogScreen.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth,
                        ChatLayout.screenHeight - TT365.topBarHeight);
                ChatManager.putContact(pendingItem.text, this.blogScreen);
                this.blogScreen.load();
            } else {
                // A label that matches no branch only triggers a redraw.
                TT365.mainView.isReady2();
            }
        } else {
            TT365.mainView.isReady2();
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        try {
            // While a sub-screen is open, draw renders only that sub-screen, so this screen's
            // timer and pool are left untouched.
            if (this.dataScreen != null && !this.dataScreen.destroyed) {
                this.dataScreen.draw(canvas);
            } else if (this.blogScreen != null && !this.blogScreen.closed) {
                this.blogScreen.draw(canvas);
            } else if (this.albumScreen != null && !this.albumScreen.closed) {
                this.albumScreen.draw(canvas);
            } else {
                // Cancels any pending refresh and deactivates every pooled avatar, so only avatars
                // re-registered in this pass keep animating. Resetting pieceCount makes
                // registration reuse pool entries from index 0.
                try {
                    if (this.refreshTimer != null)
                        this.refreshTimer.cancel();
                } catch (Throwable throwable) {
                }
                this.refreshTask = null;
                this.refreshTimer = null;
                if (this.animations != null) {
                    try {
                        for (int index = 0; index < this.animations.size; index++) {
                            Piece piece = ViewPool.get(this.animations, index);
                            if (piece != null)
                                piece.active = false;
                        }
                    } catch (Throwable throwable) {
                    }
                }
                this.pieceCount = 0;
                // REPLACE resets any clip left from earlier drawing to the full screen before
                // painting the white background.
                canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight,
                        Region.Op.REPLACE);
                sizePaint.setARGB(255, 255, 255, 255);
                canvas.drawRect(this.controller.left, this.controller.top,
                        this.controller.left + this.controller.width,
                        this.controller.top + this.controller.height, sizePaint);
                sizePaint.setARGB(255, 0, 0, 0);
                int x = this.controller.left + 10;
                int y = this.controller.top + 10;
                // Rows are as tall as the largest of line height, piece size and avatar size. For
                // example, 18, 30 and 60 give 60.
                int rowHeight = ChatLayout.lineHeight;
                if (this.game.pieceSize > rowHeight)
                    rowHeight = this.game.pieceSize;
                if (this.slotSize >= rowHeight)
                    rowHeight = this.slotSize;
                // One block per player: piece, avatar, name, score.
                for (int slot = 1; slot >= 0; slot--) {
                    // Slot 1 is drawn first, so it is the upper block. colorOffset decides which
                    // player each slot shows.
                    int side = (slot + this.game.colorOffset) % 2;
                    int colorCode = side * 7;
                    // Centers the piece vertically in the row: rowHeight 60 and pieceSize 30 put
                    // its top at y + 15. The INTERSECT clip keeps the piece drawing inside its
                    // square until the clip is replaced below.
                    int clipTop = y + (rowHeight - this.game.pieceSize) / 2;
                    canvas.clipRect(x, clipTop, x + this.game.pieceSize, clipTop + this.game.pieceSize,
                            Region.Op.INTERSECT);
                    this.game.drawPieceStyle(canvas, RankNames.rankArmyGeneral, x + this.game.pieceSize / 2, clipTop + this.game.pieceSize / 2, side, this.game.pieceStyles[side]);
                    sizePaint.setARGB(255, 0, 0, 0);
                    int pieceHeight = this.game.pieceSize;
                    pieceHeight += this.game.pieceSize;
                    if (colorCode < 7)
                        pieceHeight = this.game.pieceSize;
                    canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight,
                            Region.Op.REPLACE);
                    // The avatar starts 5 px to the right of the piece.
                    x += this.game.pieceSize + 5;
                    BitmapHolder bitmapHolder = null;
                    // Uses the player's current cursor frame when the cursor has frames, otherwise
                    // the shared default icon. Nothing is drawn if neither has a drawable.
                    if (!FrameCursor.isEmpty(this.game.pieceCursors[side]))
                        bitmapHolder = this.game.pieceCursors[side].currentFrame();
                    if (bitmapHolder == null)
                        bitmapHolder = TT365.getDicon150();
                    if (bitmapHolder != null && bitmapHolder.drawable != null) {
                        int avatarTop = y + (rowHeight - this.slotSize) / 2;
                        bitmapHolder.drawable.setBounds(x, avatarTop, x + this.slotSize, avatarTop + this.slotSize);
                        bitmapHolder.drawable.draw(canvas);
                        // The hit box is set to exactly the drawn avatar square, so taps are
                        // tested against where the avatar actually appears.
                        this.slotHitAreas[slot].left = x;
                        this.slotHitAreas[slot].top = avatarTop;
                        this.slotHitAreas[slot].width = this.slotSize;
                        this.slotHitAreas[slot].height = this.slotSize;
                        // An avatar is registered for animation only while ChatManager.sending is
                        // set and the player's cursor is valid. The pool entry at index pieceCount
                        // is reused if it exists, otherwise a new one is appended.
                        if (ChatManager.sending && FrameCursor.isValid(this.game.pieceCursors[side])) {
                            int index = this.pieceCount;
                            if (this.animations == null)
                                this.animations = new ViewPool();
                            Piece piece = null;
                            if (index < this.animations.size) {
                                piece = ViewPool.get(this.animations, index);
                            } else {
                                piece = new Piece(0);
                                ViewPool.add(this.animations, piece);
                            }
                            this.pieceCount++;
                            // Clipping to contentBounds keeps the animated frames above the bottom
                            // bar.
                            piece.clip = this.contentBounds;
                            piece.cursor = this.game.pieceCursors[side];
                            piece.setBounds(x, avatarTop, this.slotSize, this.slotSize);
                            piece.active = true;
                        }
                        if (this.pressedSlot == slot) {
                            // Outlines the pressed avatar 2 px outside its box, then restores FILL
                            // and black for the text that follows.
                            sizePaint.setARGB(255, 255, 0, 0);
                            sizePaint.setStyle(Paint.Style.STROKE);
                            canvas.drawRect(this.slotHitAreas[slot].left - 2, this.slotHitAreas[slot].top - 2,
                                    this.slotHitAreas[slot].left + this.slotHitAreas[slot].width + 2,
                                    this.slotHitAreas[slot].top + this.slotHitAreas[slot].height + 2,
                                    sizePaint);
                            sizePaint.setStyle(Paint.Style.FILL);
                            sizePaint.setARGB(255, 0, 0, 0);
                        }
                    }
                    // The text lines sit below the row, with the baseline at textY + ascent. For
                    // example, with y = 10, rowHeight 60 and lineHeight 18: the name is at 70, the
                    // score at 93, the last line at 111, and the next block starts at 111 + 36 +
                    // 18 + 20 = 185.
                    int textY = y + rowHeight;
                    String str = "红方：";
                    // colorCode is side * 7, so side 0 (colorCode 0) gets the second prefix label
                    // and side 1 gets the first.
                    if (colorCode < 7)
                        str = "黑方：";
                    canvas.drawText(
                            String.valueOf(str) + this.game.players[side].title,
                            this.controller.left + 10, textY + ChatLayout.ascent, sizePaint);
                    x = this.controller.left + 10;
                    textY += ChatLayout.lineHeight + 5;
                    canvas.drawText(
                            "比分：" + (int) this.game.scores[side],
                            x, textY + ChatLayout.ascent, sizePaint);
                    textY += ChatLayout.lineHeight;
                    canvas.drawText("26", x, textY + ChatLayout.ascent, sizePaint);
                    y = textY + (ChatLayout.lineHeight + ChatLayout.lineHeight)
                            + ChatLayout.lineHeight + 20;
                }
                // The popup is drawn over the player blocks, before the inherited drawing.
                if (this.popupMenu.pendingTap)
                    this.popupMenu.draw(canvas);
                super.draw(canvas);
                int openCount = TT365.getOpenItemCount();
                if (openCount > 0) {
                    // The open-items button is a square 4 px shorter than the bar, centered in it.
                    // For example, screenHeight 800 and dividerY 740 give size 56 at y = 742.
                    int size = ChatLayout.screenHeight - ChatLayout.dividerY - 4;
                    TT365.openItemsButton.setBounds((ChatLayout.screenWidth - size) / 2,
                            ChatLayout.dividerY
                                    + (ChatLayout.screenHeight - ChatLayout.dividerY - size) / 2, size, size);
                    TT365.openItemsButton.draw(canvas);
                    // The open-items menu is drawn only when there is more than one open item.
                    if (openCount > 1 && TT365.openItemsMenu.visible) {
                        TT365.openItemsMenu.draw(canvas);
                    }
                }
                // A refresh step is started only when at least one avatar registered for animation
                // in this pass.
                if (this.pieceCount > 0) {
                    scheduleRefresh();
                }
            }
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public final void setVisible(final boolean b) {
    }

    @Override
    public final void setPosition(final int x, final int y) {
        // Move events go only to an open sub-screen, and errors are dropped without logging.
        try {
            if (this.dataScreen != null && !this.dataScreen.destroyed) {
                this.dataScreen.setPosition(x, y);
                return;
            }
            if (this.blogScreen != null && !this.blogScreen.closed) {
                this.blogScreen.setPosition(x, y);
                return;
            }
            if (this.albumScreen != null && !this.albumScreen.closed)
                this.albumScreen.setPosition(x, y);
        } catch (final Throwable throwable) {
        }
    }

    @Override
    public final void setEnabled(final boolean b) {
    }

    /**
     * True while any overlay is up: an open sub-screen, the popup, or a visible open-items menu
     * with more than one item. RefreshTask stops stepping while this holds.
     */
    public final boolean release2() {
        return ((this.dataScreen != null && !this.dataScreen.destroyed)
                || (this.blogScreen != null && !this.blogScreen.closed)
                || (this.albumScreen != null && !this.albumScreen.closed)
                || this.popupMenu.pendingTap || (TT365.getOpenItemCount() > 1 && TT365.openItemsMenu.visible));
    }

    /**
     * Touch-up handler that follows the same priority order as setSize. A release counts as a tap
     * on an avatar only when it lands on the slot pressed at touch down.
     */
    @Override
    public final void setScroll(final int x, final int y) {
        try {
            // The popup has three items unless the player qualifies for the extra first item
            // below.
            int itemCount = 3;
            this.touching = false;
            if (this.dataScreen != null && !this.dataScreen.destroyed) {
                this.dataScreen.setScroll(x, y);
                return;
            }
            if (this.blogScreen != null && !this.blogScreen.closed) {
                this.blogScreen.setScroll(x, y);
                return;
            }
            if (this.albumScreen != null && !this.albumScreen.closed) {
                this.albumScreen.setScroll(x, y);
                return;
            }
            // A release after arming the button runs processNextOp only if it is still inside the
            // button. A release elsewhere just disarms it.
            if (TT365.openItemsButton.armed) {
                TT365.openItemsButton.armed = false;
                if (TT365.openItemsButton.contains(x, y))
                    TT365.processNextOp((Refreshable) this);
                return;
            }
            if (TT365.openItemsMenu.visible) {
                TT365.openItemsMenu.onTouchUp(x, y);
                return;
            }
            // Consumes the release that pairs with a touch down that only closed a menu.
            if (this.skipRelease) {
                this.skipRelease = false;
                return;
            }
            // Releases the pressed bar box and redraws it. Only the bottom box, released over
            // itself while it shows the back button, clears the game's selection and highlight and
            // passes the game to TT365.isCurrentMark.
            int button = -1;
            if (this.topBox.disabled) {
                this.topBox.disabled = false;
                this.topBox.drawToSurface();
                button = 0;
            } else if (this.bottomBox.disabled) {
                this.bottomBox.disabled = false;
                this.bottomBox.drawToSurface();
                button = 1;
            }
            if (button != -1 && button == hitTest(x, y) && button == 1 && this.bottomItem != null
                    && this.bottomItem == this.backButton)
                try {
                    this.game.selectedPiece = null;
                    this.game.setHighlight(false);
                    TT365.isCurrentMark((LayoutPanel) this.game);
                } catch (final Throwable throwable) {
                }
            // There is no return after the bar handling. pressedSlot was reset on the matching
            // touch down, so the slot logic below does nothing for a bar release.
            if (this.popupMenu.dragging) {
                this.popupMenu.onTouchUp(y);
                return;
            }
            int previousSlot = this.pressedSlot;
            this.pressedSlot = -1;
            int releasedSlot;
            search : {
                // The labeled block leaves releasedSlot at the first slot containing the point, or
                // -1 if none does.
                for (releasedSlot = 0; releasedSlot < this.slotHitAreas.length; releasedSlot++) {
                    if (this.slotHitAreas[releasedSlot].contains(x, y))
                        break search;
                }
                releasedSlot = -1;
            }
            if (previousSlot != -1) {
                if (previousSlot == releasedSlot) {
                    this.selectedIndex = previousSlot;
                    try {
                        if (this.popupMenu != null && this.popupMenu.pendingTap)
                            this.popupMenu.pendingTap = false;
                        int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
                        this.popupMenu.setItemHeight(itemHeight);
                        PendingItem pendingItem = null;
                        if (this.selectedIndex != -1) {
                            final int side = (this.selectedIndex + this.game.colorOffset) % 2;
                            pendingItem = new PendingItem();
                            pendingItem.text = this.game.players[side].title;
                        }
                        // The extra first item is added only when the player's title is not in
                        // TT365's root list and the item is not marked sent.
                        if (pendingItem != null && !pendingItem.sent
                                && !TT365.isItemInRoot(pendingItem.text))
                            itemCount = 4;
                        if (itemCount == 4) {
                            this.popupMenu.items = new String[4];
                            this.popupMenu.items[0] = "加为TT好友";
                            this.popupMenu.items[1] = "看资料";
                            this.popupMenu.items[2] = "看相册";
                            this.popupMenu.items[3] = "看微博";
                        } else {
                            this.popupMenu.items = new String[3];
                            this.popupMenu.items[0] = "看资料";
                            this.popupMenu.items[1] = "看相册";
                            this.popupMenu.items[2] = "看微博";
                        }
                        // The menu is one double-line row per item plus 5 px tall, and at least 65
                        // px wide or as wide as the widest label plus two line heights.
                        int menuHeight = (itemHeight * this.popupMenu.items.length) + 5;
                        int menuWidth = 65;
                        final Paint paint = ChatLayout.paintBelow1;
                        for (int index = 0; index < this.popupMenu.items.length; index++) {
                            int textWidth = (int) paint.measureText(this.popupMenu.items[index])
                                    + 2 * ChatLayout.lineHeight;
                            if (menuWidth < textWidth)
                                menuWidth = textWidth;
                        }
                        // Places the menu left of the touch point while keeping at least 70 px
                        // free on the right. For example, screen 480, x 450 and width 120 give
                        // 330, and 480 - 330 - 120 = 30 < 70, so it moves to 290.
                        int menuX = x - menuWidth;
                        if (ChatLayout.screenWidth - menuX - menuWidth < 70)
                            menuX = ChatLayout.screenWidth - menuWidth - 70;
                        // The menu's top sits a fifth of its height above the touch point.
                        int menuY = y - menuHeight / 5;
                        int minY = 1 + TT365.topBarHeight;
                        final int maxY = ChatLayout.dividerY;
                        // Clamps the menu horizontally to between 4 px and the screen edge, and
                        // vertically to between one pixel below the top bar and dividerY. The
                        // height is shortened to that span first, so the vertical clamps can fit
                        // it.
                        if (menuX + menuWidth > ChatLayout.screenWidth)
                            menuX = ChatLayout.screenWidth - menuWidth;
                        if (menuX < 4)
                            menuX = 4;
                        int width = menuX + menuWidth > ChatLayout.screenWidth ? ChatLayout.screenWidth : menuWidth;
                        if (menuHeight > maxY - minY)
                            menuHeight = maxY - minY;
                        if (menuY < minY)
                            menuY = minY;
                        if (menuY + menuHeight > maxY)
                            menuY = maxY - menuHeight;
                        this.popupMenu.setBounds(menuX, menuY >= minY ? menuY : minY, width, menuHeight);
                        // Marks the popup open. draw shows it, and the next touch down is routed
                        // to it.
                        this.popupMenu.pendingTap = true;
                    } catch (final Throwable throwable) {
                        Log.i("KKK", "ex1=" + throwable.toString());
                        throwable.printStackTrace();
                    }
                }
                // Redraws after any release that followed a press on a slot, whether or not the
                // menu opened.
                TT365.mainView.isReady2();
            }
            return;
        } catch (final Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public final void reset2() {
    }

    @Override
    public final boolean isFinished() {
        return false;
    }

    @Override
    public final void drawToSurface() {
    }

    @Override
    public final boolean isPlaying() {
        return true;
    }

    @Override
    public final boolean isReady() {
        // The refresh chain continues only while the game is ready and has a selected piece.
        return (this.game.isReady() && this.game.selectedPiece != null);
    }

    @Override
    public final void release() {
    }

    @Override
    public final Frame getController() {
        return this.controller;
    }

    @Override
    public final void refresh2() {
        // Lays out the open-items menu at the bottom right, just above the bar, with at least two
        // rows and its height capped to the space between the top bar and dividerY. For example,
        // lineHeightBelow1 18 gives width 156, row height 30, and height 95 for three items.
        int width = 7 * ChatLayout.lineHeightBelow1 + 30;
        int rowHeight = ChatLayout.lineHeightBelow1
                + 2 * ChatLayout.lineHeightBelow1 / 3;
        TT365.openItemsMenu.rowHeight = rowHeight;
        int rows = TT365.getOpenItemCount();
        if (rows < 2)
            rows = 2;
        int height = rowHeight * rows + 5;
        int bottom = ChatLayout.dividerY;
        if (height > bottom - TT365.topBarHeight)
            height = bottom - TT365.topBarHeight;
        TT365.openItemsMenu.setBounds(ChatLayout.screenWidth - width, bottom - height, width, height);
        TT365.openItemsMenu.visible = true;
        TT365.openItemsMenu.open();
    }
}
