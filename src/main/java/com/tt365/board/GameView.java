/*
 * Shows the two players of a ChessGame as stacked rows, each with one piece cell cut from the
 * game's sprite sheet, an avatar, a name, a score and a remaining time. Tapping an avatar opens a
 * popup whose entries open a profile, album or weibo page for that player. While such a page is
 * open, draw, press, release and position calls go to it instead. Presses arrive in setSize and
 * releases in setScroll, both with touch coordinates; selectedSlot, consumed and the bar boxes'
 * disabled flags carry state from press to release. draw records animating avatars in photoList,
 * and layoutTopBox with RefreshTask keeps stepping their frames.
 */
package com.tt365.board;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.AppBase;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.PendingItem;
import com.tt365.SaveData;
import com.tt365.Refreshable;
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
import com.tt365.util.TimeFormat;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.util.Timer;

public final class GameView extends ChatLayout implements Refreshable, LayoutPanel, ItemClickListener {
    public AppBase owner = null;

    public Frame bounds = new Frame();
    public Frame scrollArea = new Frame();
    public MoveType backButton = null;

    public ChessGame game = null;
    /**
     * Avatar hit boxes for display rows 0 and 1, written by draw, so touch tests use the positions
     * of the most recent draw.
     */
    public HitBox[] playerSlots = new HitBox[2];
    public ScrollList popupMenu = null;
    /**
     * Set when a press only dismissed a menu, so that setScroll swallows the matching release.
     */
    public boolean consumed = false;
    public int lastIndex = -1;

    /**
     * Display row the popup was opened for; (chosenSlot + game.activeSlot) % 2 turns it into a
     * player index.
     */
    public int chosenSlot = -1;
    /**
     * Display row under the last press, or -1; setScroll opens the popup only if the release lands
     * on the same row.
     */
    public int selectedSlot = -1;
    public boolean needsRedraw = true;
    /**
     * True between a press in setSize and its release in setScroll.
     */
    public boolean touchDown = false;

    public ProfileEditor profileView = null;
    public WeiboPage weiboView = null;
    public PhotoAlbumView photoView = null;

    public int slotSize = 60;

    public boolean destroyed = false;

    /**
     * Pool of Piece objects reused across draws; photoIndex counts how many the current draw has
     * claimed.
     */
    public ViewPool photoList = null;
    public int photoIndex = 0;

    /**
     * At most one timer is pending at a time: layoutTopBox schedules only while this is null, and
     * draw and RefreshTask reset it to null.
     */
    public Timer refreshTimer = null;
    public RefreshTask refreshTask = null;

    public GameView(ChessGame game) {
        this.game = game;

        // The back button is installed as the bottom bar item; setScroll compares bottomItem
        // against it to decide whether a bar release closes the game.
        this.backButton = new MoveType("\u8fd4\u56de", 2);
        this.setTopItem(emptyTop);
        this.setBottomItem(this.backButton);

        for (int i = 0; i < this.playerSlots.length; i++) {
            this.playerSlots[i] = new HitBox();
        }

        // pendingTap doubles as the popup's shown flag: draw paints the popup only while it is
        // true, and press and release route to the popup first when it is set.
        this.popupMenu = new ScrollList(0);
        this.popupMenu.items = new String[4];
        this.popupMenu.items[0] = "\u52a0\u4e3aTT\u597d\u53cb";
        this.popupMenu.items[1] = "\u770b\u8d44\u6599";
        this.popupMenu.items[2] = "\u770b\u76f8\u518c";
        this.popupMenu.items[3] = "\u770b\u5fae\u535a";
        this.popupMenu.anchor = -1;
        this.popupMenu.listener = this;
        this.popupMenu.pendingTap = false;

        // Avatar side is twice the line height, raised to at least two board cells, then held to
        // 40..150. For example, line height 18 and cell 30 give 36, raised to 60. The 150 cap is
        // applied last, so it overrides the cell rule.
        this.slotSize = ChatLayout.lineHeight * 2;
        if (this.slotSize < game.cellSize * 2) this.slotSize = game.cellSize * 2;
        if (this.slotSize < 40) this.slotSize = 40;
        else if (this.slotSize > 150) this.slotSize = 150;
    }

    // Schedules the next animation step of the player avatars.
    public void layoutTopBox() {
        // Once destroyed, no timer is started and the animation chain ends.
        if (this.destroyed) return;
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
            this.refreshTask = new RefreshTask(this);
            // One-shot 80 ms delay. RefreshTask calls back here to continue the chain, which works
            // only because it nulls refreshTimer before doing so.
            this.refreshTimer.schedule(this.refreshTask, 80L);
        }
    }

    /**
     * setSize handles a press, using w and h as the touch x and y. It tries targets in this order:
     * open page, open-items menu, open-items button, bottom bar, popup, avatars. The first target
     * that takes the press returns.
     */
    @Override
    public void setSize(int w, int h) {
        try {
            this.touchDown = true;
            if (this.profileView != null && !this.profileView.destroyed) {
                this.profileView.setSize(w, h);
                return;
            }
            if (this.weiboView != null && !this.weiboView.closed) {
                this.weiboView.setSize(w, h);
                return;
            }
            if (this.photoView != null && !this.photoView.closed) {
                this.photoView.setSize(w, h);
                return;
            }
            if (TT365.openItemsMenu.visible) {
                if (TT365.openItemsMenu.contains(w, h)) {
                    TT365.openItemsMenu.onTouchDown(w, h);
                    return;
                }
                // A press outside the open-items menu only hides it, and consumed makes setScroll
                // ignore the release.
                TT365.openItemsMenu.visible = false;
                this.consumed = true;
                TT365.mainView.isReady2();
                return;
            }
            if (TT365.getOpenItemCount() > 0 && TT365.openItemsButton.contains(w, h)) {
                // armed records the press so setScroll fires processNextOp only if the release
                // also lands on the button.
                TT365.openItemsButton.armed = true;
                TT365.openItemsButton.show();
                return;
            }
            // Cleared before the bar check so a press on the bar leaves no avatar selected for the
            // release.
            this.selectedSlot = -1;
            if (h >= dividerY) {
                int zone = hitTest(w, h);
                if (zone != -1) {
                    if (zone == 0) {
                        // The disabled flag marks the pressed bar box, which is redrawn; setScroll
                        // clears it on release. hitTest 0 means the top box, and any other non -1
                        // zone the bottom box.
                        topBox.disabled = true;
                        topBox.drawToSurface();
                    } else {
                        bottomBox.disabled = true;
                        bottomBox.drawToSurface();
                    }
                }
                return;
            }
            if (this.popupMenu.pendingTap) {
                if (this.popupMenu.contains(w, h)) {
                    this.popupMenu.onTouchDown(w, h);
                    return;
                }
                this.popupMenu.pendingTap = false;
                this.consumed = true;
                TT365.mainView.isReady2();
                return;
            }
            for (int i = 0; i < this.playerSlots.length; i++) {
                if (this.playerSlots[i].contains(w, h)) {
                    this.selectedSlot = i;
                    break;
                }
            }
            // isReady2 is called only when a press lands on an avatar.
            if (this.selectedSlot != -1) TT365.mainView.isReady2();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setBounds4(int x, int y, int w, int h) {
        // Unchanged bounds return early, so needsRedraw stays as it was.
        if (this.bounds.left == x && this.bounds.top == y
                && this.bounds.width == w && this.bounds.height == h) return;
        this.bounds.left = x;
        this.bounds.top = y;
        this.bounds.width = w;
        this.bounds.height = h;
        this.scrollArea.set(this.bounds);
        // scrollArea is the bounds minus the bar below dividerY: height 700, screen 800 and
        // divider 740 give 640. It clips the animated avatar pieces.
        this.scrollArea.height = this.bounds.height - (ChatLayout.screenHeight - dividerY);
        this.needsRedraw = true;
    }

    @Override
    public void onItemClick(int index, String label, Object sender) {
        // Clicks from any other list are ignored.
        if (sender != this.popupMenu) return;
        this.popupMenu.pendingTap = false;
        PendingItem item = null;
        if (this.chosenSlot != -1) {
            // Maps display row to player: with activeSlot 1, row 1 maps to player 0 and row 0 to
            // player 1.
            int actual = (this.chosenSlot + this.game.activeSlot) % 2;
            item = new PendingItem();
            item.text = this.game.playerInfos[actual].title;
        }
        // item is null only when no row was chosen, and then the popup simply closes.
        if (item == null) {
            TT365.mainView.isReady2();
            return;
        }
        // Each entry opens a page at full width below the top bar, registers it with ChatManager
        // under the player's name, then starts its load. Until the page reports destroyed or
        // closed, draw and all touch input go to it.
        if (label.equals("\u52a0\u4e3aTT\u597d\u53cb")) {
            TT365.startAddFriend(item);
            return;
        }
        if (label.equals("\u770b\u8d44\u6599")) {
            SaveData pr = ChatManager.getPeerInfo(item.text);
            TreeNode node = new TreeNode();
            node.name = item.text;
            this.profileView = new ProfileEditor(node, pr, true, this, 0);
            this.profileView.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
            ChatManager.putGroupInfo(node.name, this.profileView);
            this.profileView.loadProfile();
            return;
        }
        if (label.equals("\u770b\u76f8\u518c")) {
            this.photoView = new PhotoAlbumView(item.text, item.time, true, this, 0);
            this.photoView.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
            ChatManager.putProfile(item.text, this.photoView);
            this.photoView.loadList();
            return;
        }
        if (label.equals("\u770b\u5fae\u535a")) {
            com.tt365.blacklist.data.TreeNode wn = new com.tt365.blacklist.data.TreeNode();
            wn.title = item.text;
            this.weiboView = new WeiboPage(item.text, item.time, wn, 2, this, 0);
            this.weiboView.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
            ChatManager.putContact(item.text, this.weiboView);
            this.weiboView.load();
            return;
        }
        // A label matching none of the entries only closes the popup.
        TT365.mainView.isReady2();
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // An open page draws itself in place of the whole panel.
            if (this.profileView != null && !this.profileView.destroyed) {
                this.profileView.draw(canvas);
                return;
            }
            if (this.weiboView != null && !this.weiboView.closed) {
                this.weiboView.draw(canvas);
                return;
            }
            if (this.photoView != null && !this.photoView.closed) {
                this.photoView.draw(canvas);
                return;
            }

            // Each panel draw cancels the pending refresh and deactivates every pooled piece. The
            // row loop reactivates only avatars that are still animating, and the end of draw
            // restarts the timer if any were.
            try { if (this.refreshTimer != null) this.refreshTimer.cancel(); } catch (Throwable ignored) {}
            this.refreshTask = null;
            this.refreshTimer = null;
            if (this.photoList != null) {
                try {
                    for (int i = 0; i < this.photoList.size; i++) {
                        Piece p = ViewPool.get(this.photoList, i);
                        if (p != null) p.active = false;
                    }
                } catch (Throwable ignored) {}
            }
            this.photoIndex = 0;

            // REPLACE with the full screen widens the clip back out. The avatar loop does the same
            // after each single-cell clip.
            canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            // sizePaint is shared: white fill for the panel background, then black for all text.
            // The selection frame below restores black fill after use.
            sizePaint.setARGB(255, 255, 255, 255);
            canvas.drawRect(this.bounds.left, this.bounds.top,
                    this.bounds.left + this.bounds.width,
                    this.bounds.top + this.bounds.height, sizePaint);
            sizePaint.setARGB(255, 0, 0, 0);

            int curY = this.bounds.top + 10;
            int tx = this.bounds.left + 10;
            int bandH = ChatLayout.lineHeight;
            if (this.game.cellSize > bandH) bandH = this.game.cellSize;
            int ss = this.slotSize;
            if (ss < bandH) ss = bandH;

            // Row 1 is drawn first, so it sits at the top of the panel.
            for (int row = 1; row >= 0; row--) {
                int actual = (this.game.activeSlot + row) % 2;
                boolean flip = (this.game.activeSlot == this.game.defaultPerspective);
                // bi picks a cell in a 6-by-2 sprite sheet: column 4 of the sheet row of this
                // row's player (row 1 white, side 0; row 0 black), (0+1)%2*6+4 = 10 or 4. The side
                // label later tests bi >= 7, so it follows the sheet row.
                int bi = (actual + 1) % 2 * 6 + 5 - 1;
                // Centres the piece cell in the ss band: ss 60 with cell 30 places it 15 pixels
                // below curY.
                int cy = curY + (ss - this.game.cellSize) / 2;

                // Narrows the clip to the one cell so only that part of the sheet shows.
                canvas.clipRect(tx, cy, tx + this.game.cellSize, cy + this.game.cellSize, Region.Op.INTERSECT);

                int sheetCol = bi % 6;
                int sheetRow = bi / 6;
                int ox = sheetCol * this.game.cellSize;
                int oy = sheetRow * this.game.cellSize;

                // The whole 6-by-2 sheet is drawn shifted so cell (sheetCol, sheetRow) lands at
                // tx, cy. With bi 10 and cell 30 that is column 4, row 1, so the sheet starts at
                // tx - 120, cy - 30.
                this.game.backgroundImage.drawable.setBounds(tx - ox, cy - oy,
                        tx - ox + this.game.cellSize * 6, cy - oy + this.game.cellSize * 2);
                this.game.backgroundImage.drawable.draw(canvas);

                canvas.clipRect(0f, 0f, (float) ChatLayout.screenWidth, (float) ChatLayout.screenHeight, Region.Op.REPLACE);
                int avatarX = tx + this.game.cellSize + 5;

                // Uses the player's current image frame, else the shared default avatar. If
                // neither has a drawable, the avatar is skipped and the row's hit box keeps its
                // old position.
                BitmapHolder avatar = null;
                if (!FrameCursor.isEmpty(this.game.boardImages[actual])) {
                    avatar = this.game.boardImages[actual].currentFrame();
                }
                if (avatar == null) avatar = TT365.getDicon150();
                if (avatar != null && avatar.drawable != null) {
                    // The offset is zero when the avatar itself sets ss, and positive when a
                    // taller board cell or text line does.
                    int ay = curY + (ss - this.slotSize) / 2;
                    avatar.drawable.setBounds(avatarX, ay, avatarX + this.slotSize, ay + this.slotSize);
                    avatar.drawable.draw(canvas);
                    this.playerSlots[row].left = avatarX;
                    this.playerSlots[row].top = ay;
                    this.playerSlots[row].width = this.slotSize;
                    this.playerSlots[row].height = this.slotSize;

                    // Only while ChatManager.sending and the cursor is valid does the avatar get a
                    // pooled Piece, reused by index or appended. The piece is clipped to
                    // scrollArea and marked active, which is what RefreshTask steps.
                    if (ChatManager.sending && FrameCursor.isValid(this.game.boardImages[actual])) {
                        int pi = this.photoIndex;
                        if (this.photoList == null) this.photoList = new ViewPool();
                        Piece pic;
                        if (pi < this.photoList.size) {
                            pic = ViewPool.get(this.photoList, pi);
                        } else {
                            pic = new Piece(0);
                            ViewPool.add(this.photoList, pic);
                        }
                        this.photoIndex++;
                        pic.clip = this.scrollArea;
                        pic.cursor = this.game.boardImages[actual];
                        pic.setBounds(avatarX, ay, this.slotSize, this.slotSize);
                        pic.active = true;
                    }

                    // Draws a red frame 2 pixels outside the pressed avatar, then returns the
                    // paint to black fill for the text.
                    if (this.selectedSlot == row) {
                        sizePaint.setARGB(255, 255, 0, 0);
                        sizePaint.setStyle(Paint.Style.STROKE);
                        canvas.drawRect(this.playerSlots[row].left - 2, this.playerSlots[row].top - 2,
                                this.playerSlots[row].left + this.playerSlots[row].width + 2,
                                this.playerSlots[row].top + this.playerSlots[row].height + 2, sizePaint);
                        sizePaint.setStyle(Paint.Style.FILL);
                        sizePaint.setARGB(255, 0, 0, 0);
                    }
                }

                // The side label follows the sprite-sheet row through bi.
                String sideLabel = (bi >= 7) ? "\u7ea2\u65b9\uff1a" : "\u9ed1\u65b9\uff1a";
                // The name baseline sits below the band, shifted by half the space bandH leaves
                // over one line, plus ascent.
                int ny = curY + ss + (bandH - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
                canvas.drawText(sideLabel + this.game.playerInfos[actual].title, this.bounds.left + 10, ny, sizePaint);
                curY += ss;
                int sy = curY + ChatLayout.lineHeight + 5 + ChatLayout.ascent;
                int statX = this.bounds.left + 10;
                // The score is cast to int; the remaining time is ids minus draws for that player,
                // formatted by TimeFormat.
                canvas.drawText("\u6bd4\u5206\uff1a" + (int) this.game.scores[actual], statX, sy, sizePaint);
                sy = sy - ChatLayout.ascent + ChatLayout.lineHeight;
                canvas.drawText("\u5269\u4f59\u65f6\u95f4\uff1a" + TimeFormat.formatDuration(this.game.ids[actual] - this.game.draws[actual]), statX, sy + ChatLayout.ascent, sizePaint);
                // The next row starts three lines plus 20 pixels below the time line.
                curY = sy + (ChatLayout.lineHeight + ChatLayout.lineHeight) + ChatLayout.lineHeight + 20;
            }

            if (this.popupMenu.pendingTap) this.popupMenu.draw(canvas);
            super.draw(canvas);
            int openCount = TT365.getOpenItemCount();
            if (openCount > 0) {
                // The open-items button is a square 4 pixels shorter than the bar below dividerY,
                // centred in it. Screen 800 and divider 740 give a side of 56 and a top of 742.
                int actSize = ChatLayout.screenHeight - dividerY - 4;
                TT365.openItemsButton.setBounds4((ChatLayout.screenWidth - actSize) / 2,
                        dividerY + (ChatLayout.screenHeight - dividerY - actSize) / 2,
                        actSize, actSize);
                TT365.openItemsButton.draw(canvas);
                if (openCount > 1 && TT365.openItemsMenu.visible) TT365.openItemsMenu.draw(canvas);
            }
            // Any avatar still animating restarts the refresh chain cancelled earlier in this
            // draw.
            if (this.photoIndex > 0) this.layoutTopBox();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setVisible(boolean v) {}

    @Override
    public void setPosition(int x, int y) {
        // Only an open page receives position updates; the panel itself ignores them.
        try {
            if (this.profileView != null && !this.profileView.destroyed) {
                this.profileView.setPosition(x, y);
                return;
            }
            if (this.weiboView != null && !this.weiboView.closed) {
                this.weiboView.setPosition(x, y);
                return;
            }
            if (this.photoView != null && !this.photoView.closed) {
                this.photoView.setPosition(x, y);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void setEnabled(boolean e) {}

    /**
     * True while an overlay is up: an open page, the popup, or the open-items menu holding more
     * than one item. RefreshTask steps no frames while this holds.
     */
    public boolean release2() {
        return (this.profileView != null && !this.profileView.destroyed)
                || (this.weiboView != null && !this.weiboView.closed)
                || (this.photoView != null && !this.photoView.closed)
                || this.popupMenu.pendingTap
                || (TT365.getOpenItemCount() > 1 && TT365.openItemsMenu.visible);
    }

    @Override
    public void setScroll(int x, int y) {
        // setScroll handles a release at x, y. It routes in the same order as the press, and each
        // overlay consumes the release.
        try {
            this.touchDown = false;
            if (this.profileView != null && !this.profileView.destroyed) {
                this.profileView.setScroll(x, y);
                return;
            }
            if (this.weiboView != null && !this.weiboView.closed) {
                this.weiboView.setScroll(x, y);
                return;
            }
            if (this.photoView != null && !this.photoView.closed) {
                this.photoView.setScroll(x, y);
                return;
            }
            if (TT365.openItemsButton.armed) {
                TT365.openItemsButton.armed = false;
                // processNextOp fires only if the release is still on the button that was pressed.
                if (TT365.openItemsButton.contains(x, y)) TT365.processNextOp(this);
                return;
            }
            if (TT365.openItemsMenu.visible) {
                TT365.openItemsMenu.onTouchUp(x, y);
                return;
            }
            if (this.consumed) {
                this.consumed = false;
                return;
            }

            // A release after a bar press clears the pressed flag and redraws. Only a release on
            // the bottom box, with the back button as the bottom item, acts: it clears
            // activeDialog, which also makes isReady false and stops RefreshTask, hides the game
            // and calls isCurrentMark. There is no return, but the bar press left selectedSlot at
            // -1, so the avatar check below ends early.
            if (this.topBox.disabled || this.bottomBox.disabled) {
                int zone;
                if (this.topBox.disabled) {
                    zone = 0;
                    this.topBox.disabled = false;
                    this.topBox.drawToSurface();
                } else {
                    zone = 1;
                    this.bottomBox.disabled = false;
                    this.bottomBox.drawToSurface();
                }
                if (zone == this.hitTest(x, y) && zone == 1) {
                    MoveType bb = this.bottomItem;
                    if (bb != null && bb == this.backButton) {
                        try {
                            this.game.activeDialog = null;
                            this.game.setVisible(false);
                            TT365.isCurrentMark(this.game);
                        } catch (Throwable ignored) {}
                    }
                }
            }

            if (this.popupMenu.dragging) {
                this.popupMenu.onTouchUp(y);
                return;
            }

            int prev = this.selectedSlot;
            this.selectedSlot = -1;
            int hit = -1;
            for (int i = 0; i < this.playerSlots.length; i++) {
                if (this.playerSlots[i].contains(x, y)) { hit = i; break; }
            }
            // A release with no pressed avatar does nothing more; press and release must hit the
            // same row to open the popup.
            if (prev == -1) return;
            if (prev == hit) {
                this.chosenSlot = prev;
                try {
                    if (this.popupMenu != null && this.popupMenu.pendingTap) this.popupMenu.pendingTap = false;
                    int ih = ChatLayout.lineHeight + ChatLayout.lineHeight;
                    this.popupMenu.setItemHeight(ih);
                    PendingItem target = null;
                    if (this.chosenSlot != -1) {
                        int a = (this.chosenSlot + this.game.activeSlot) % 2;
                        target = new PendingItem();
                        target.text = this.game.playerInfos[a].title;
                    }
                    boolean full;
                    // The startAddFriend entry is offered only when target.sent is false and
                    // isItemInRoot does not find the name. Otherwise the popup has three entries.
                    if (target == null || target.sent || TT365.isItemInRoot(target.text)) full = false;
                    else full = true;

                    if (full) {
                        this.popupMenu.items = new String[4];
                        this.popupMenu.items[0] = "\u52a0\u4e3aTT\u597d\u53cb";
                        this.popupMenu.items[1] = "\u770b\u8d44\u6599";
                        this.popupMenu.items[2] = "\u770b\u76f8\u518c";
                        this.popupMenu.items[3] = "\u770b\u5fae\u535a";
                    } else {
                        this.popupMenu.items = new String[3];
                        this.popupMenu.items[0] = "\u770b\u8d44\u6599";
                        this.popupMenu.items[1] = "\u770b\u76f8\u518c";
                        this.popupMenu.items[2] = "\u770b\u5fae\u535a";
                    }
                    int ph = this.popupMenu.items.length * ih;
                    ph = ph + 4 + 1;
                    int minPW = 65;
                    Paint pnt = ChatLayout.paintBelow1;
                    for (int k = 0; k < this.popupMenu.items.length; k++) {
                        int nw = ChatLayout.lineHeight * 2 + (int) pnt.measureText(this.popupMenu.items[k]);
                        if (minPW < nw) minPW = nw;
                    }
                    // The popup opens left of the touch point and keeps at least 70 pixels clear
                    // on the right. Its left edge is then held at 4 or more, and its right edge
                    // within the screen.
                    int ppx = x - minPW;
                    if (ChatLayout.screenWidth - ppx - minPW < 70) ppx = ChatLayout.screenWidth - minPW - 70;
                    // The top starts a fifth of the height above the touch: y 500 with height 113
                    // gives 478. Height is capped to the space between the top bar and dividerY,
                    // and the box is then pushed down, then up, to fit.
                    int ppy = y - ph / 5;
                    int minY = TT365.topBarHeight + 1;
                    int maxY = dividerY;
                    if (ppx + minPW > ChatLayout.screenWidth) ppx = ChatLayout.screenWidth - minPW;
                    if (ppx < 4) ppx = 4;
                    int pw = ppx + minPW > ChatLayout.screenWidth ? ChatLayout.screenWidth : minPW;
                    if (ph > maxY - minY) ph = maxY - minY;
                    if (ppy < minY) ppy = minY;
                    if (ppy + ph > maxY) ppy = maxY - ph;
                    this.popupMenu.setBounds(ppx, ppy >= minY ? ppy : minY, pw, ph);
                    // Setting pendingTap makes draw show the popup and routes the next press to
                    // it.
                    this.popupMenu.pendingTap = true;
                } catch (Throwable ex1) {
                    Log.i("KKK", "ex1=" + ex1.toString());
                    ex1.printStackTrace();
                }
            }
            // Reached after every release that no overlay consumed.
            TT365.mainView.isReady2();
        } catch (Throwable ex2) {
            ex2.printStackTrace();
        }
    }

    @Override
    public void reset2() {}

    @Override
    public boolean isFinished() { return false; }

    @Override
    public void drawToSurface() {}

    @Override
    public boolean isPlaying() { return true; }

    /**
     * activeDialog is cleared by the back button, so closing the game makes this false and ends
     * the refresh chain.
     */
    @Override
    public boolean isReady() { return this.game.isReady() && this.game.activeDialog != null; }

    @Override
    public void release() {}

    /**
     * Returns the live bounds frame that setBounds4 updates.
     */
    @Override
    public Frame getController() { return this.bounds; }

    @Override
    public void refresh2() {
        // Shows the open-items menu against the right edge with its bottom on dividerY. Width is 7
        // small lines plus 30, rows are about 5/3 of a small line, and there is room for at least
        // two rows, capped to the height above. With a small line of 15: width 135 and row 25, so
        // three items give 80 pixels.
        int cw = ChatLayout.lineHeightBelow1 * 7 + 30;
        int ccy = dividerY;
        int ih = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 * 2 / 3;
        TT365.openItemsMenu.rowHeight = ih;
        int n = TT365.getOpenItemCount();
        if (n < 2) n = 2;
        int ch2 = n * ih + 5;
        if (ch2 > ccy - TT365.topBarHeight) ch2 = ccy - TT365.topBarHeight;
        TT365.openItemsMenu.setBounds4(ChatLayout.screenWidth - cw, ccy - ch2, cw, ch2);
        TT365.openItemsMenu.visible = true;
        TT365.openItemsMenu.show();
    }
}
