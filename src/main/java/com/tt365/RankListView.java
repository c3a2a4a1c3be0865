/*
 * Shows a scrollable ranking table of users, each row with an avatar and six text columns (user
 * name, points, total games, wins, draws, rank), plus a row popup menu that can open a profile,
 * photo album or microblog view on top of the table. Touches arrive in three steps: setSize on
 * press, setPosition on move and setScroll on release. Each step first hands the touch to
 * whichever overlay view is still open, and otherwise handles the popups, the bottom bar, row
 * selection or drag scrolling through TT365.scroller, whose deltas come back through onItemAction.
 * draw recomputes the layout lazily, loads avatars from disk for visible rows, frees those far off
 * screen, and, while animated avatars are shown, schedules another frame 80 ms later. setEntries
 * supplies the rows and starts one background download for missing or stale avatar files, and
 * reset2 tears everything down.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

/**
 * One instance is also the item listener of its own popup menu and the listener of the avatar
 * download thread it starts.
 */
public final class RankListView extends BaseView implements VisibilityListener, Refreshable, LayoutPanel, ItemClickListener, ListActionListener
{
  /**
   * Passed unchanged to every overlay view and animation piece this view creates.
   */
  public int mode = 0;
  public Frame bounds = new Frame();
  public Frame clipBounds = new Frame();
  public MoveType backButton = null;
  public AppBase navigator = null;
  public String userName = "";
  public String key = "";
  public int headerHeight = 30;
  public int defaultRowHeight = 40;
  public int rowHeight = 48;
  public int contentHeight = 0;
  /**
   * Zero or negative: rows are shifted up by its magnitude, and onItemAction keeps it between the
   * scroll limit and 0.
   */
  public int scrollOffset = 0;
  public int lastTouchX = 0;
  public int lastTouchY = 0;
  /**
   * Row highlighted while a finger is down on it, or -1; cleared when a drag starts or the finger
   * lifts.
   */
  public int selectedIndex = -1;
  /**
   * Row the popup menu acts on; set when a tap opens the menu and read again when a menu item is
   * chosen.
   */
  public int pressedIndex = -1;
  public ArrayList entries = new ArrayList();
  /**
   * Time the last avatar download started; cache files modified at or after it count as freshly
   * downloaded in onVisibilityChanged.
   */
  public long lastRefreshTime = 0L;
  /**
   * One box per text column; draw sets their left edge and width, and both header and rows draw
   * inside them.
   */
  public HitBox[] columns = new HitBox[6];
  public int activeColumn = -1;
  public boolean needsRedraw = false;
  public boolean destroyed = false;
  /**
   * Set whenever bounds or entries change, so the next draw recomputes row, header and column
   * sizes.
   */
  public boolean layoutDirty = true;
  public boolean dragging = false;
  public boolean dragMoved = false;
  public long pressTime = 0L;
  public boolean touched = false;
  public boolean enabled = true;
  public Listener callback = null;
  public ScrollList popupMenu = null;
  /**
   * Set when a press only dismissed a popup, so the matching release is swallowed instead of
   * acting as a tap.
   */
  public boolean suppressClick = false;
  public int avatarSize = 40;
  public int columnPadding = 5;
  public int fontIndex = 2;
  public ProfileEditor profileView = null;
  public WeiboPage weiboView = null;
  public PhotoAlbumView articleView = null;
  /**
   * Animation pieces reused by index across frames; spriteCount is how many of them the current
   * frame used.
   */
  public ViewPool spritePool = null;
  public int spriteCount = 0;
  public Timer timer = null;
  public PollTask timerTask = null;

  /**
   * The back button becomes the bottom bar item, and the popup menu starts with four entries that
   * setScroll rebuilds for each tap.
   */
  public RankListView(AppBase navigator, String userName, Listener callback, int mode)
  {
    this.navigator = navigator;
    this.userName = userName;
    this.key = AppBase.getGameName(userName.toLowerCase());
    this.callback = callback;
    this.mode = mode;
    this.backButton = new MoveType("返回", 2);
    setBottomItem(this.backButton);
    for (int i = 0; i < this.columns.length; i++)
      this.columns[i] = new HitBox();
    this.popupMenu = new ScrollList(0);
    this.popupMenu.items = new String[4];
    this.popupMenu.items[0] = "加为TT好友";
    this.popupMenu.items[1] = "看资料";
    this.popupMenu.items[2] = "看相册";
    this.popupMenu.items[3] = "看微博";
    this.popupMenu.anchor = -1;
    this.popupMenu.listener = this;
    this.popupMenu.pendingTap = false;
  }

  /**
   * Centres each title in its column's box, using the same colour per column as the row text in
   * draw.
   */
  private void drawHeader(Canvas canvas)
  {
    Paint paint = BaseView.paints[this.fontIndex];
    String[] titles = { "用户名", "积分", "总局数", "胜", "和", "排名" };
    paint.setARGB(255, 255, 124, 124);
    for (int i = 0; i < titles.length; i++)
    {
      if (i == 0)
        paint.setARGB(255, 255, 255, 0);
      else if (i == 1)
        paint.setARGB(255, 255, 0, 0);
      else if (i == 2)
        paint.setARGB(255, 0, 255, 255);
      else if (i == 3)
        paint.setARGB(255, 255, 0, 255);
      else if (i == 4)
        paint.setARGB(255, 255, 255, 255);
      else if (i == 5)
        paint.setARGB(255, 255, 128, 128);
      // Baseline is the header's vertical centre plus the font ascent; with headerHeight 30 and a
      // line height of 20 the text box starts 5 px below bounds.top.
      canvas.drawText(titles[i], this.columns[i].left + (this.columns[i].width - paint.measureText(titles[i])) / 2.0F, this.bounds.top + (this.headerHeight - BaseView.lineHeights[this.fontIndex]) / 2 + BaseView.ascents[this.fontIndex], paint);
    }
  }

  // Frees the avatar images of rows lying well outside the visible range.
  private void releaseOffscreenAvatars(int first, int last)
  {
    // first is -1 when draw painted no row, and then nothing is freed.
    if (first != -1)
    {
      int visible = last - first + 1;
      if (visible > 0)
      {
        // The kept margin is a quarter of the visible count, at least 2; with first 10 and last 17
        // (8 visible) rows 0..7 and 19 onwards are freed.
        int margin = visible / 4;
        if (margin < 2)
          margin = 2;
        int end = first - margin;
        for (int i = 0; i < end; i++)
        {
          // Each row is freed in its own try so one failing entry does not stop the rest.
          try
          {
            PendingItem item = (PendingItem)this.entries.get(i);
            FrameCursor.release(item.payload);
            item.payload = null;
          }
          catch (Throwable ignored)
          {
          }
        }
        for (int i = last + margin; i < this.entries.size(); i++)
        {
          try
          {
            PendingItem item = (PendingItem)this.entries.get(i);
            FrameCursor.release(item.payload);
            item.payload = null;
          }
          catch (Throwable ignored)
          {
          }
        }
      }
    }
  }

  private void cancelRedraw()
  {
    try
    {
      if (this.timer != null)
        this.timer.cancel();
    }
    catch (Throwable ignored)
    {
    }
    // Both fields are cleared so that scheduleRedraw sees no pending timer and can create a new
    // one.
    this.timerTask = null;
    this.timer = null;
  }

  @Override
  public final void layoutTopBox()
  {
  }

  /**
   * Press handler; the branches run in priority order: overlay view, list popup, popup button,
   * bottom bar, row menu, then the table itself.
   */
  @Override
  public final void setSize(int x, int y)
  {
    this.touched = true;
    try
    {
      if ((this.profileView != null) && (!this.profileView.destroyed))
        this.profileView.setSize(x, y);
      else if ((this.weiboView != null) && (!this.weiboView.closed))
        this.weiboView.setSize(x, y);
      else if ((this.articleView != null) && (!this.articleView.closed))
        this.articleView.setSize(x, y);
      else if (TT365.listPopup.visible)
      {
        // A press inside the list popup is passed on to it; a press outside only hides it and
        // marks the release to be ignored.
        if (TT365.listPopup.onTouchDown(x, y))
        {
          TT365.listPopup.onTouchMove(x, y);
        }
        else
        {
          TT365.listPopup.visible = false;
          this.suppressClick = true;
          TT365.instance.isCurrentMark(this);
        }
      }
      else if ((TT365.getOpenItemCount() > 0) && (TT365.popupButton.contains(x, y)))
      {
        // The popup button only arms here; setScroll decides on release whether it fires.
        TT365.popupButton.pending = true;
        TT365.popupButton.show();
      }
      else if (y >= BaseView.dividerY)
      {
        int hit = hitTest(x, y);
        // bottomBox.disabled serves as the pressed marker that setScroll checks on release to
        // trigger the back button.
        if ((hit != -1) && (hit == 1))
        {
          this.bottomBox.disabled = true;
          this.bottomBox.drawToSurface();
        }
      }
      else if (this.popupMenu.pendingTap)
      {
        if (this.popupMenu.contains(x, y))
        {
          this.popupMenu.onTouchDown(x, y);
        }
        else
        {
          // A press outside the open row menu closes it and is consumed, just like the list popup
          // case.
          this.popupMenu.pendingTap = false;
          this.suppressClick = true;
          TT365.mainView.isReady2();
        }
      }
      else
      {
        TT365.scroller.beginSession(this);
        if (y >= this.bounds.top + this.headerHeight)
        {
          // Row under the finger: with bounds.top 0, header 30, scrollOffset -48, rowHeight 48 and
          // y 100, (100 - 30 + 48) / 48 = 2; an index past the last entry becomes -1.
          int row = (y - this.bounds.top - this.headerHeight - this.scrollOffset) / this.rowHeight;
          if (row > this.entries.size() - 1)
            row = -1;
          if (row != -1)
          {
            this.selectedIndex = row;
            drawToSurface();
          }
          this.lastTouchX = x;
          this.lastTouchY = y;
          this.dragMoved = false;
          this.dragging = true;
          TT365.scroller.setAxis(2);
          // Touch samples sent to TT365.scroller use action 0 for press, 1 for move and 2
          // for release. elapsed counts milliseconds from this press.
          this.pressTime = System.currentTimeMillis();
          Layout event = new Layout();
          event.flags = 0;
          event.left = x;
          event.top = y;
          event.index = 0;
          TT365.scroller.addPoint(event);
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Layout is marked dirty only when a value actually changes, so repeated identical calls cost
   * nothing at the next draw.
   */
  @Override
  public final void setBounds4(int x, int y, int width, int height)
  {
    if ((this.bounds.left != x) || (this.bounds.top != y) || (this.bounds.width != width) || (this.bounds.height != height))
    {
      this.bounds.left = x;
      this.bounds.top = y;
      this.bounds.width = width;
      this.bounds.height = height;
      this.layoutDirty = true;
    }
  }

  @Override
  public final void onItemClick(int index, String label, Object source)
  {
    // Only choices from this view's own popup menu are handled; the menu is closed and the screen
    // repainted before acting on the row saved in pressedIndex.
    if (source == this.popupMenu)
    {
      this.popupMenu.pendingTap = false;
      TT365.mainView.isReady2();
      PendingItem item;
      if (this.pressedIndex != -1)
        item = (PendingItem)this.entries.get(this.pressedIndex);
      else
        item = null;
      if (label.equals("加为TT好友"))
      {
        TT365.startAddFriend(item);
      }
      else if (label.equals("看资料"))
      {
        // Each choice builds an overlay view for the row's user name and id, sizes it to the
        // screen below the title bar, registers it with ChatManager under that name and starts its
        // loading; from then on draw and touch go to it until it reports destroyed or closed.
        SaveData info = ChatManager.getPeerInfo(item.text);
        TreeNode node = new TreeNode();
        node.name = item.text;
        node.id = item.time;
        this.profileView = new ProfileEditor(node, info, true, this, this.mode);
        this.profileView.setBounds4(0, TT365.titleBarHeight, BaseView.screenWidth, BaseView.screenHeight - TT365.titleBarHeight);
        ChatManager.putGroupInfo(node.name, this.profileView);
        this.profileView.loadProfile();
      }
      else if (label.equals("看相册"))
      {
        this.articleView = new PhotoAlbumView(item.text, item.time, true, this, this.mode);
        this.articleView.setFolderId(item.time);
        this.articleView.setBounds4(0, TT365.titleBarHeight, BaseView.screenWidth, BaseView.screenHeight - TT365.titleBarHeight);
        ChatManager.putProfile(item.text, this.articleView);
        this.articleView.loadList();
      }
      else if (label.equals("看微博"))
      {
        com.tt365.blacklist.data.TreeNode target = new com.tt365.blacklist.data.TreeNode();
        target.title = item.text;
        this.weiboView = new WeiboPage(item.text, item.time, target, 2, this, this.mode);
        this.weiboView.setBounds4(0, TT365.titleBarHeight, BaseView.screenWidth, BaseView.screenHeight - TT365.titleBarHeight);
        ChatManager.putContact(item.text, this.weiboView);
        this.weiboView.load();
      }
      else
      {
        TT365.mainView.isReady2();
      }
    }
  }

  @Override
  public final void draw(Canvas canvas)
  {
    try
    {
      if (!this.destroyed)
      {
        // REPLACE resets whatever clip an earlier draw left behind, so each frame starts from the
        // whole screen.
        canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.REPLACE);
        if ((this.profileView != null) && (!this.profileView.destroyed))
        {
          this.profileView.draw(canvas);
        }
        else if ((this.weiboView != null) && (!this.weiboView.closed))
        {
          this.weiboView.draw(canvas);
        }
        else if ((this.articleView != null) && (!this.articleView.closed))
        {
          this.articleView.draw(canvas);
        }
        else
        {
          // Any pending redraw is cancelled, and every piece is deactivated and recounted, so only
          // avatars actually drawn in this frame stay animated.
          cancelRedraw();
          if (this.spritePool != null)
          {
            try
            {
              for (int i = 0; i < this.spritePool.size; i++)
              {
                Piece piece = ViewPool.get(this.spritePool, i);
                if (piece != null)
                  piece.active = false;
              }
            }
            catch (Throwable ignored)
            {
            }
          }
          this.spriteCount = 0;
          if ((this.layoutDirty) && (this.layoutDirty))
          {
            // Worked layout for a line height of 20: header 30, rowHeight 40, padding 6, avatar
            // 30, contentHeight 40 per entry; if the rows fit, the scroll is reset to 0, otherwise
            // one extra row of slack is added to the scrollable height.
            this.layoutDirty = false;
            this.headerHeight = BaseView.lineHeight + 10;
            if (this.headerHeight < 30)
              this.headerHeight = 30;
            this.rowHeight = BaseView.lineHeight * 2;
            this.columnPadding = BaseView.lineHeight / 3;
            if (this.columnPadding < 5)
              this.columnPadding = 5;
            this.avatarSize = this.rowHeight - BaseView.lineHeight / 2;
            this.contentHeight = this.rowHeight * this.entries.size();
            int width = this.bounds.width;
            if (this.bounds.height - this.headerHeight >= this.contentHeight)
              this.scrollOffset = 0;
            else
              this.contentHeight += this.rowHeight;
            int textWidth = width - (this.columnPadding * 2 + this.avatarSize);
            // Column widths are shares of the text area in proportion to these weights.
            int[] weights = { 14, 8, 8, 5, 5, 4 };
            int total = 0;
            for (int i = 0; i < weights.length; i++)
              total += weights[i];
            // The weights sum to 44, so a text area of 440 px gives 140, 80, 80, 50, 50 and 40;
            // integer division can leave a few pixels unused on the right.
            for (int i = 0; i < weights.length; i++)
              this.columns[i].width = weights[i] * textWidth / total;
            // Columns start after the avatar with padding on both of its sides and follow each
            // other with no gap.
            int left = this.avatarSize + this.columnPadding * 2;
            for (int i = 0; i < weights.length; i++)
            {
              this.columns[i].left = this.bounds.left + left;
              left += this.columns[i].width;
            }
            // The font size is the one that fits the rank title into the narrowest column, capped
            // at BaseView.maxIndex, and it is used for the whole table.
            this.fontIndex = BaseView.fitTextIndex("排名", this.columns[5].width, 1);
            if (this.fontIndex > BaseView.maxIndex)
              this.fontIndex = BaseView.maxIndex;
            this.clipBounds.set(this.bounds);
            // clipBounds excludes the strip below dividerY and serves as the clip of the animated
            // avatar pieces.
            this.clipBounds.height = this.bounds.height - (BaseView.screenHeight - BaseView.dividerY);
          }
          Paint paint = BaseView.paints[this.fontIndex];
          paint.setARGB(255, 0, 132, 132);
          canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.headerHeight, paint);
          paint.setARGB(255, 32, 32, 32);
          canvas.drawRect(this.bounds.left, this.bounds.top + this.headerHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, paint);
          // The first row starts just under the header, moved up by the scroll amount.
          int rowTop = this.bounds.top + this.scrollOffset + this.headerHeight;
          canvas.clipRect(this.bounds.left, this.bounds.top + this.headerHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.INTERSECT);
          int firstVisible = -1;
          int lastVisible = -1;
          for (int i = 0; i < this.entries.size(); i++)
          {
            // Rows wholly above the header are skipped but still advance rowTop; a row partly
            // under the header is drawn and clipped there.
            if (rowTop >= this.bounds.top + this.headerHeight - this.rowHeight)
            {
              firstVisible = firstVisible == -1 ? i : firstVisible;
              if (this.selectedIndex == i)
                paint.setARGB(255, 0, 0, 255);
              else
                paint.setColor((i % 2 == 1 ? new ArgbColor(0, 0, 0) : new ArgbColor(32, 32, 32)).getArgb());
              canvas.drawRect(this.bounds.left, rowTop, this.bounds.left + this.bounds.width, this.rowHeight + rowTop, paint);
              PendingItem item = (PendingItem)this.entries.get(i);
              BitmapHolder frame = null;
              // An avatar is read from avatarDir, else from avatarCacheDir, named by the row id
              // plus ".ttjpg", and kept in payload until it is released; rows without a positive
              // id or file get TT365.defaultAvatar.
              if (item.payload == null)
              {
                long id = item.time;
                if (id > 0L)
                {
                  File file = new File(TT365.avatarDir, String.valueOf(id) + ".ttjpg");
                  if (!file.exists())
                    file = new File(TT365.avatarCacheDir, String.valueOf(id) + ".ttjpg");
                  if (file.exists())
                    item.payload = FrameCursor.load(file);
                }
              }
              FrameCursor avatar = item.payload;
              if (!FrameCursor.isEmpty(avatar))
                frame = avatar.currentFrame();
              if (frame == null)
                frame = TT365.defaultAvatar;
              frame.drawable.setBounds(this.bounds.left + this.columnPadding, (this.rowHeight - this.avatarSize) / 2 + rowTop, this.bounds.left + this.columnPadding + this.avatarSize, (this.rowHeight - this.avatarSize) / 2 + rowTop + this.avatarSize);
              frame.drawable.draw(canvas);
              // Pieces are reused in draw order and created only when the pool is too small; each
              // active one gets the shared clip and this row's avatar cursor and position.
              if ((ChatManager.animateAvatars) && (FrameCursor.isValid(avatar)))
              {
                int spriteIndex = this.spriteCount;
                if (this.spritePool == null)
                  this.spritePool = new ViewPool();
                Piece piece;
                if (spriteIndex < this.spritePool.size)
                {
                  piece = ViewPool.get(this.spritePool, spriteIndex);
                }
                else
                {
                  piece = new Piece(this.mode);
                  ViewPool.add(this.spritePool, piece);
                }
                this.spriteCount++;
                piece.clip = this.clipBounds;
                piece.cursor = avatar;
                piece.setBounds(this.bounds.left + this.columnPadding, (this.rowHeight - this.avatarSize) / 2 + rowTop, this.avatarSize, this.avatarSize);
                piece.active = true;
              }
              String text = "";
              for (int column = 0; column < 6; column++)
              {
                if (column == 0)
                {
                  paint.setARGB(255, 255, 255, 0);
                  text = item.text;
                }
                else if (column == 1)
                {
                  paint.setARGB(255, 255, 0, 0);
                  text = String.valueOf(item.delay);
                }
                else if (column == 2)
                {
                  paint.setARGB(255, 0, 255, 255);
                  text = String.valueOf(item.retries);
                }
                else if (column == 3)
                {
                  paint.setARGB(255, 255, 0, 255);
                  text = String.valueOf(item.errorCode);
                }
                else if (column == 4)
                {
                  paint.setARGB(255, 255, 255, 255);
                  text = String.valueOf(item.sequence);
                }
                else if (column == 5)
                {
                  paint.setARGB(255, 255, 128, 128);
                  text = "" + (i + 1);
                }
                // Text is centred in its column; when it is wider than the column, the offset
                // becomes 0 so the text starts at the left edge and is cut off by the clip.
                int offset = (this.columns[column].width - (int)paint.measureText(text)) / 2;
                if (offset < 0)
                  offset = 0;
                // The clip top is held at the header's lower edge so partly scrolled rows never
                // draw text over the header.
                int clipTop = rowTop < this.bounds.top + this.headerHeight ? this.bounds.top + this.headerHeight : rowTop;
                canvas.clipRect(this.columns[column].left, clipTop, this.columns[column].left + this.columns[column].width, this.rowHeight + rowTop, Region.Op.INTERSECT);
                canvas.drawText(text, offset + this.columns[column].left, (this.rowHeight - BaseView.lineHeights[this.fontIndex]) / 2 + rowTop + BaseView.ascents[this.fontIndex], paint);
                // The clip is reset to the view bounds after each column, because INTERSECT clips
                // would otherwise pile up and hide the next column.
                canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.REPLACE);
              }
              lastVisible = i;
            }
            rowTop = this.rowHeight + rowTop;
            // Drawing stops at the first row that starts below the view, so lastVisible is the
            // last row on screen.
            if (rowTop >= this.bounds.top + this.bounds.height)
              break;
          }
          canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.REPLACE);
          drawHeader(canvas);
          if ((this.contentHeight > 0) && (this.contentHeight > this.bounds.height - this.headerHeight - (BaseView.screenHeight - BaseView.dividerY)))
          {
            // With a visible height H (view minus header minus the strip below dividerY), the
            // thumb starts at -scrollOffset * H / contentHeight and is H * H / contentHeight tall;
            // H 400, contentHeight 1000 and scrollOffset -300 give an offset of 120 and a height
            // of 160.
            int thumbTop = this.bounds.top + this.headerHeight + -this.scrollOffset * (this.bounds.height - this.headerHeight - (BaseView.screenHeight - BaseView.dividerY)) / this.contentHeight;
            int thumbHeight = (this.bounds.height - this.headerHeight - (BaseView.screenHeight - BaseView.dividerY)) * (this.bounds.height - this.headerHeight - (BaseView.screenHeight - BaseView.dividerY)) / this.contentHeight;
            if (thumbHeight < 5)
              thumbHeight = 5;
            int barWidth = TT365.getColumnCount();
            paint.setARGB(255, 132, 132, 132);
            canvas.drawRect(this.bounds.left + this.bounds.width - 1 - barWidth, thumbTop, this.bounds.left + this.bounds.width - 1, thumbHeight + thumbTop, paint);
          }
          // Row menu, bottom bar, popup button and list popup are painted after the table so they
          // sit on top of it.
          if (this.popupMenu.pendingTap)
            this.popupMenu.draw(canvas);
          super.draw(canvas);
          int openCount = TT365.getOpenItemCount();
          if (openCount > 0)
          {
            int size = BaseView.screenHeight - BaseView.dividerY - 4;
            TT365.popupButton.setBounds((BaseView.screenWidth - size) / 2, BaseView.dividerY + (BaseView.screenHeight - BaseView.dividerY - size) / 2, size, size);
            TT365.popupButton.draw(canvas);
            if ((openCount > 1) && (TT365.listPopup.visible))
              TT365.listPopup.drawContent(canvas);
          }
          // Freeing runs after drawing so it uses this frame's visible range; another frame is
          // scheduled only if some animated avatar was drawn.
          releaseOffscreenAvatars(firstVisible, lastVisible);
          if (this.spriteCount > 0)
            scheduleRedraw();
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The scroll delta comes in event.height; the target is clamped to 0 at the top and to H -
   * contentHeight at the bottom, so with H 400, contentHeight 1000 and scrollOffset -550, a delta
   * of -100 gives -650, which is clamped to -600.
   */
  @Override
  public final void onItemAction(Layout event, int unused)
  {
    int offset = 0;
    if (event != null)
    {
      int delta = event.height;
      if (delta != 0)
      {
        int target = delta + this.scrollOffset;
        if (target <= 0)
        {
          if (this.bounds.height - this.headerHeight - (BaseView.screenHeight - BaseView.dividerY) - target > this.contentHeight)
          {
            target = this.bounds.height - this.headerHeight - (BaseView.screenHeight - BaseView.dividerY) - this.contentHeight;
            if (target <= 0)
              offset = target;
          }
          else
          {
            offset = target;
          }
        }
        // A repaint happens only when the clamped offset actually changed.
        if (this.scrollOffset != offset)
        {
          this.scrollOffset = offset;
          drawToSurface();
        }
      }
    }
  }

  /**
   * The list is kept by reference, so reset2 later clears the caller's list as well.
   */
  public final void setEntries(ArrayList entries)
  {
    this.entries = entries;
    if (entries != null)
    {
      ArrayList missing = null;
      for (int i = 0; i < entries.size(); i++)
      {
        try
        {
          PendingItem item = (PendingItem)entries.get(i);
          long id = item.time;
          // Rows without an id get one looked up by user name before any file is checked.
          if (id < 1L)
          {
            item.time = TT365.getItemPages(item.text);
            id = item.time;
          }
          if (id >= 1L)
          {
            File file = new File(TT365.avatarDir, String.valueOf(id) + ".ttjpg");
            boolean cached;
            if (!file.exists())
            {
              file = new File(TT365.avatarCacheDir, String.valueOf(id) + ".ttjpg");
              cached = true;
            }
            else
            {
              cached = false;
            }
            // Avatars that are absent or stale in the cache are fetched again.
            if ((!file.exists()) || ((cached) && (file.lastModified() < TT365.lastTickTime)))
            {
              if (missing == null)
                missing = new ArrayList();
              TimedText request = new TimedText();
              request.text = item.text;
              request.time = item.time;
              missing.add(request);
            }
          }
        }
        catch (Throwable ignored)
        {
        }
      }
      // All missing avatars go to one ServerSyncThread with this view as its listener, and the
      // start time is recorded for onVisibilityChanged to compare against.
      if (missing != null)
      {
        this.lastRefreshTime = System.currentTimeMillis();
        ServerSyncThread loader = new ServerSyncThread(missing);
        loader.listener = this;
        loader.start();
      }
    }
    this.layoutDirty = true;
  }

  @Override
  public final void setVisible(boolean visible)
  {
  }

  /**
   * After a load, each row whose cache file was written at or after lastRefreshTime loses its
   * image, so the next draw reads the new file; a repaint is asked for only when repaint is set
   * and something changed.
   */
  @Override
  public final void onVisibilityChanged(boolean loaded, boolean repaint)
  {
    if (loaded)
    {
      boolean changed = false;
      for (int i = 0; i < this.entries.size(); i++)
      {
        PendingItem item = (PendingItem)this.entries.get(i);
        long id = item.time;
        if (id > 0L)
        {
          File file = new File(TT365.avatarCacheDir, String.valueOf(id) + ".ttjpg");
          if ((file.exists()) && (file.lastModified() >= this.lastRefreshTime))
          {
            FrameCursor.release(item.payload);
            item.payload = null;
            changed = true;
          }
        }
      }
      if ((repaint) && (changed))
        TT365.mainView.isReady2();
    }
  }

  /**
   * The timer doubles as a guard so at most one 80 ms task is pending; draw cancels it at its
   * start, so frames keep coming only while draw finds animated avatars, and none are started
   * after reset2.
   */
  public final void scheduleRedraw()
  {
    if ((!this.destroyed) && (this.timer == null))
    {
      this.timer = new Timer();
      this.timerTask = new PollTask(this);
      this.timer.schedule(this.timerTask, 80L);
    }
  }

  @Override
  public final void setPosition(int x, int y)
  {
    try
    {
      if ((this.profileView != null) && (!this.profileView.destroyed))
      {
        this.profileView.setPosition(x, y);
      }
      else if ((this.weiboView != null) && (!this.weiboView.closed))
      {
        this.weiboView.setPosition(x, y);
      }
      else if ((this.articleView != null) && (!this.articleView.closed))
      {
        this.articleView.setPosition(x, y);
      }
      else if (this.dragging)
      {
        // A drag begins only once vertical movement reaches one line height; until then the press
        // still counts as a tap on the selected row.
        if (!this.dragMoved)
        {
          int dy = y > this.lastTouchY ? y - this.lastTouchY : this.lastTouchY - y;
          int dx = x > this.lastTouchX ? x - this.lastTouchX : this.lastTouchX - x;
          if (dy < BaseView.lineHeight)
            return;
          this.selectedIndex = -1;
          this.dragMoved = true;
        }
        this.lastTouchX = x;
        this.lastTouchY = y;
        Layout event = new Layout();
        event.flags = 1;
        event.left = x;
        event.top = y;
        // Move samples carry the time in milliseconds since the press, as the press sample set up
        // in setSize.
        event.index = (int)(System.currentTimeMillis() - this.pressTime);
        TT365.scroller.addPoint(event);
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public final void setEnabled(boolean enabled)
  {
  }

  /**
   * Release handler; its branches mirror the press handler so that each release finishes the
   * action its press began.
   */
  @Override
  public final void setScroll(int x, int y)
  {
    try
    {
      this.touched = false;
      if ((this.profileView != null) && (!this.profileView.destroyed))
      {
        this.profileView.setScroll(x, y);
      }
      else if ((this.weiboView != null) && (!this.weiboView.closed))
      {
        this.weiboView.setScroll(x, y);
      }
      else if ((this.articleView != null) && (!this.articleView.closed))
      {
        this.articleView.setScroll(x, y);
      }
      else if (TT365.popupButton.pending)
      {
        TT365.popupButton.pending = false;
        // The popup button fires only when the finger lifts inside it; otherwise the view just
        // repaints to clear the pressed state.
        if (TT365.popupButton.contains(x, y))
          TT365.processNextOp(this);
        else
          drawToSurface();
      }
      else if (TT365.listPopup.visible)
      {
        TT365.listPopup.onTouchUp(x, y);
      }
      else if (this.suppressClick)
      {
        this.suppressClick = false;
      }
      else
      {
        if (this.bottomBox.disabled)
        {
          this.bottomBox.disabled = false;
          this.bottomBox.drawToSurface();
          // A release on the bottom item while it is the back button notifies the callback and
          // then tears this view down with reset2.
          if (1 == hitTest(x, y))
          {
            MoveType bottom = this.bottomItem;
            if ((bottom != null) && (bottom == this.backButton))
            {
              if (this.callback != null)
                this.callback.onEvent();
              reset2();
            }
          }
        }
        if (this.popupMenu.dragging)
        {
          this.popupMenu.onTouchUp(y);
        }
        else if ((this.dragging) && (this.dragMoved))
        {
          this.dragging = false;
          this.dragMoved = false;
          Layout event = new Layout();
          event.flags = 2;
          event.left = x;
          event.top = y;
          event.index = (int)(System.currentTimeMillis() - this.pressTime);
          TT365.scroller.addPoint(event);
        }
        else
        {
          int pressed = this.selectedIndex;
          this.selectedIndex = -1;
          // A tap opens the menu only when the release lands on the same row as the press.
          int row = (y - this.bounds.top - this.headerHeight - this.scrollOffset) / this.rowHeight;
          if (row > this.entries.size() - 1)
            row = -1;
          if (pressed != -1)
          {
            if (pressed == row)
            {
              this.pressedIndex = pressed;
              try
              {
                if ((this.popupMenu != null) && (this.popupMenu.pendingTap))
                  this.popupMenu.pendingTap = false;
                // Menu rows are two lines tall, and the menu is rebuilt with three or four entries
                // on every tap.
                int itemHeight = BaseView.lineHeight * 2;
                this.popupMenu.setItemHeight(itemHeight);
                PendingItem item;
                if (this.pressedIndex != -1)
                  item = (PendingItem)this.entries.get(this.pressedIndex);
                else
                  item = null;
                // The friend request entry is offered only for users who are not yet friends.
                if (((item != null) && (!item.sent) && (!TT365.isItemInRoot(item.text)) ? 4 : 3) == 4)
                {
                  this.popupMenu.items = new String[4];
                  this.popupMenu.items[0] = "加为TT好友";
                  this.popupMenu.items[1] = "看资料";
                  this.popupMenu.items[2] = "看相册";
                  this.popupMenu.items[3] = "看微博";
                }
                else
                {
                  this.popupMenu.items = new String[3];
                  this.popupMenu.items[0] = "看资料";
                  this.popupMenu.items[1] = "看相册";
                  this.popupMenu.items[2] = "看微博";
                }
                int menuHeight = this.popupMenu.items.length * itemHeight + 5;
                Paint menuPaint = BaseView.paintBelow1;
                // The width is at least 65 and otherwise the widest entry's text plus two line
                // heights.
                int menuWidth = 65;
                for (int i = 0; i < this.popupMenu.items.length; i++)
                {
                  int itemWidth = BaseView.lineHeight * 2 + (int)menuPaint.measureText(this.popupMenu.items[i]);
                  if (menuWidth < itemWidth)
                    menuWidth = itemWidth;
                }
                // The menu opens left of the finger, keeping 70 px free at the right, and is then
                // held inside the screen with a left margin of at least 4.
                int left = x - menuWidth;
                if (BaseView.screenWidth - left - menuWidth < 70)
                  left = BaseView.screenWidth - menuWidth - 70;
                ScrollList menu = this.popupMenu;
                // The menu top starts a fifth of its height above the finger and is held between
                // the title bar and dividerY, with its height capped to that space; y 300 with
                // four 40 px rows gives height 165 and top 267.
                int top = y - menuHeight / 5;
                int minTop = TT365.titleBarHeight + 1;
                int maxBottom = BaseView.dividerY;
                if (left + menuWidth > BaseView.screenWidth)
                  left = BaseView.screenWidth - menuWidth;
                if (left < 4)
                  left = 4;
                int width = left + menuWidth > BaseView.screenWidth ? BaseView.screenWidth : menuWidth;
                if (menuHeight > maxBottom - minTop)
                  menuHeight = maxBottom - minTop;
                if (top < minTop)
                  top = minTop;
                if (top + menuHeight > maxBottom)
                  top = maxBottom - menuHeight;
                menu.setBounds(left, top >= minTop ? top : minTop, width, menuHeight);
                // pendingTap marks the menu as open; draw paints it and the press handler routes
                // touches to it.
                this.popupMenu.pendingTap = true;
              }
              catch (Throwable e)
              {
                Log.i("KKK", "ex1=" + e.toString());
                e.printStackTrace();
              }
            }
            drawToSurface();
          }
          this.dragging = false;
          this.dragMoved = false;
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * True while any overlay view, the row menu or a multi-item list popup is still open.
   */
  public final boolean reset()
  {
    return ((this.profileView != null) && (!this.profileView.destroyed)) || ((this.weiboView != null) && (!this.weiboView.closed)) || ((this.articleView != null) && (!this.articleView.closed)) || (this.popupMenu.pendingTap) || ((TT365.getOpenItemCount() > 1) && (TT365.listPopup.visible));
  }

  @Override
  public final void reset2()
  {
    // destroyed is set first so that draw and scheduleRedraw stop at once, and then every avatar,
    // the entry list and any overlay view are released.
    this.destroyed = true;
    cancelRedraw();
    if (this.entries != null)
    {
      try
      {
        for (int i = 0; i < this.entries.size(); i++)
        {
          PendingItem item = (PendingItem)this.entries.get(i);
          FrameCursor.release(item.payload);
          item.payload = null;
        }
        this.entries.clear();
      }
      catch (Throwable ignored)
      {
      }
    }
    if (this.profileView != null)
    {
      this.profileView.reset2();
      this.profileView = null;
    }
    if (this.weiboView != null)
    {
      this.weiboView.reset2();
      this.weiboView = null;
    }
    if (this.articleView != null)
    {
      this.articleView.reset2();
      this.articleView = null;
    }
  }

  @Override
  public final boolean isFinished()
  {
    return false;
  }

  /**
   * Painting happens only once the surface's frameCounter has reached minFrames or maxFrames;
   * below stage 3 the work is handed to the surface's isReady2, otherwise only this view's bounds
   * are locked, drawn and posted.
   */
  @Override
  public final void drawToSurface()
  {
    try
    {
      if ((TT365.surfaceView != null) && ((TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames) || (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames)))
      {
        if (TT365.surfaceView.stage < 3)
        {
          TT365.surfaceView.isReady2();
        }
        else
        {
          Canvas canvas = null;
          boolean locked = false;
          try
          {
            canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
            if (canvas != null)
            {
              locked = true;
              draw(canvas);
            }
          }
          catch (Throwable ignored)
          {
          }
          // The canvas is posted only if the lock succeeded, and a failure while drawing still
          // reaches the unlock.
          if (locked)
          {
            try
            {
              TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
            }
            catch (Throwable ignored)
            {
            }
          }
        }
      }
    }
    catch (Throwable ignored)
    {
    }
  }

  @Override
  public final boolean isPlaying()
  {
    return false;
  }

  @Override
  public final boolean isReady()
  {
    // Touches are taken only while the navigator's session is ready, the view is not destroyed and
    // it is enabled.
    return (this.navigator.session.isReady()) && (!this.destroyed) && (this.enabled);
  }

  @Override
  public final void release()
  {
  }

  @Override
  public final Frame getController()
  {
    return this.bounds;
  }

  /**
   * Sizes the shared list popup: 7 line heights plus 30 wide, items one and two-thirds line
   * heights tall, room for at least two items, right-aligned and ending at dividerY; a line height
   * of 18 with 3 open items gives 156 by 95.
   */
  @Override
  public final void refresh2()
  {
    int width = BaseView.lineHeight * 7 + 30;
    int textHeight = BaseView.lineHeight;
    int itemHeight = BaseView.lineHeight * 2 / 3 + textHeight;
    TT365.listPopup.itemHeight = itemHeight;
    int count = TT365.getOpenItemCount();
    int height = (count >= 2 ? count : 2) * itemHeight + 5;
    int bottom = BaseView.dividerY;
    if (height > bottom - TT365.titleBarHeight)
      height = bottom - TT365.titleBarHeight;
    TT365.listPopup.setBounds(BaseView.screenWidth - width, bottom - height, width, height);
    TT365.listPopup.visible = true;
    TT365.listPopup.drawOnSurface();
  }
}
