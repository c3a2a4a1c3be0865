/*
 * Shows a scrollable list of audience rows, each with an avatar icon and a title under a header
 * showing the row count, and handles touch through setSize (press), setPosition (move) and
 * setScroll (release). Drawing and touch go first to an open profile, weibo or album subview, then
 * to the dialog button, popup list and row menu, and only then to the list itself. setFriends
 * installs the audience list and builds a parallel entries list, indexed the same way, that holds
 * each row's cached icon. draw recomputes sizes when layoutDirty is set, fills a pool of Pieces
 * for animated icons and calls release2, which schedules RedrawTask to advance their frames.
 * reset2 closes the view and releases every icon and subview.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public final class ContactListView extends ChatLayout implements VisibilityListener, Refreshable, LayoutPanel, ItemClickListener, ListActionListener, UpdateListener {
   /**
    * Passed unchanged into each subview constructor and into every new Piece.
    */
   public int mode = 0;
   public LayoutPanel parent = null;
   public Updatable listener = null;
   public Frame bounds = new Frame();
   public Frame visibleBounds = new Frame();
   public MoveType backButton = null;
   public int headerHeight = 30;
   public int baseHeight = 40;
   public int rowHeight = 48;
   /**
    * Total height of all rows, rowHeight times the audience size; it bounds scrolling and sizes
    * the scroll bar.
    */
   public int contentHeight = 0;
   public int iconSize = 40;
   /**
    * Vertical shift of the rows, kept at zero or below by onItemAction; the first row is drawn at
    * bounds.top + headerHeight + scrollOffset.
    */
   public int scrollOffset = 0;
   public int lastTouchX = 0;
   public int lastTouchY = 0;
   /**
    * Row highlighted while a press is held; -1 means none, and a drag past the threshold clears
    * it.
    */
   public int pressedIndex = -1;
   /**
    * Row whose action menu was last opened; onItemClick reads this row from entries and audience.
    */
   public int selectedIndex = -1;
   /**
    * The caller's list as given to setFriends; the row order of the whole view follows it.
    */
   private ArrayList audience = new ArrayList<>();
   /**
    * Icon files modified at or after this time are dropped from the cache in onVisibilityChanged
    * so that draw reloads them.
    */
   public long imageCheckTime = 0L;
   /**
    * Same length and order as audience; each item copies title and userId and owns the loaded icon
    * image.
    */
   private ArrayList entries = new ArrayList<>();
   private ScrollableList scrollableList = null;
   public int focusIndex = -1;
   public boolean closed = false;
   /**
    * Set by setBounds4 and setFriends; draw recomputes header, row and icon sizes only while it is
    * set.
    */
   public boolean layoutDirty = true;
   public boolean dragging = false;
   public boolean dragMoved = false;
   public long touchDownTime = 0L;
   public boolean touching = false;
   public boolean visible = true;
   public ScrollList menu = null;
   /**
    * Set when a press only closed a popup or the menu, so that the matching release in setScroll
    * does nothing else.
    */
   public boolean touchConsumed = false;
   public ProfileEditor profileView = null;
   public WeiboPage weiboView = null;
   public PhotoAlbumView albumView = null;
   /**
    * Pool of Pieces reused across draws; animCount counts how many of them the current draw has
    * used.
    */
   public ViewPool frameCache = null;
   public int animCount = 0;
   /**
    * At most one step is pending: release2 creates the timer only while this is null, and
    * RedrawTask compares itself with redrawTask before it acts.
    */
   public Timer redrawTimer = null;
   public RedrawTask redrawTask = null;

   public ContactListView(LayoutPanel parent, Updatable listener, int style) {
      this.parent = parent;
      this.listener = listener;
      mode = 0;
      // The back button becomes the bottom item; setScroll compares bottomItem with it to decide
      // when to close.
      backButton = new MoveType("返回", 2);
      setBottomItem(backButton);
      // The menu starts with all four actions; setScroll rebuilds its items for the selected row
      // before it is shown.
      menu = new ScrollList(0);
      menu.items = new String[4];
      menu.items[0] = "加为TT好友";
      menu.items[1] = "看资料";
      menu.items[2] = "看相册";
      menu.items[3] = "看微博";
      menu.anchor = -1;
      menu.listener = this;
      menu.pendingTap = false;
   }

   // Frees the cached icons of rows that lie well outside the visible range.
   private void releaseOffscreenImages(int first, int last) {
      // -1 means draw found no visible row, so no icon is released.
      if (first != -1) {
         int visibleCount = last - first + 1;
         if (visibleCount > 0) {
            // The margin is a quarter of the visible row count, at least 2; for rows 10 to 21 (12
            // rows) it is 3, so the icons of rows 0 to 6 and of rows 24 onward are freed and rows
            // 7 to 23 keep theirs.
            int margin = visibleCount / 4;
            if (margin < 2) {
               margin = 2;
            }
            int start = first - margin;
            for (int index = 0; index < start; index++) {
               // Each release is caught on its own, so one failure does not stop the rest of the
               // loop.
               try {
                  Book entry = (Book) entries.get(index);
                  FrameCursor.release(entry.image);
                  entry.image = null;
               } catch (Throwable e) {
               }
            }
            for (int index = last + margin; index < entries.size(); index++) {
               try {
                  Book entry = (Book) entries.get(index);
                  FrameCursor.release(entry.image);
                  entry.image = null;
               } catch (Throwable e) {
               }
            }
            return;
         }
      }
   }

   /**
    * Clears both references after cancelling so that release2 can schedule a new step.
    */
   private void cancelTimer() {
      try {
         if (redrawTimer != null) {
            redrawTimer.cancel();
         }
      } catch (Throwable e) {
      }
      redrawTask = null;
      redrawTimer = null;
   }

   @Override
   public final void layoutTopBox() {
   }

   @Override
   public final void setSize(int x, int y) {
      // Stays true until setScroll handles the release.
      touching = true;
      try {
         // Checked in priority order: an open subview takes the whole touch, then the popup list,
         // the dialog button, the bottom bar, the row menu and finally the rows.
         if (profileView != null && !profileView.destroyed) {
            profileView.setSize(x, y);
         } else if (weiboView != null && !weiboView.closed) {
            weiboView.setSize(x, y);
         } else if (albumView != null && !albumView.closed) {
            albumView.setSize(x, y);
         } else if (TT365.popupList.shown) {
            // A press outside the popup closes it and marks the touch as consumed, so the release
            // is ignored.
            if (TT365.popupList.contains(x, y)) {
               TT365.popupList.press(x, y);
            } else {
               TT365.popupList.shown = false;
               touchConsumed = true;
               TT365 app = TT365.instance;
               TT365.repaint((LayoutPanel) this);
            }
         } else if (TT365.getOpenDialogCount() > 0 && TT365.dialogButton.contains(x, y)) {
            TT365.dialogButton.pressed = true;
            TT365.dialogButton.refresh();
         } else if (y >= dividerY) {
            int hit = hitTest(x, y);
            if (hit != -1 && hit == 1) {
               bottomBox.disabled = true;
               bottomBox.drawToSurface();
            }
         } else if (menu.pendingTap) {
            // While the row menu is shown, a press outside it closes the menu and consumes the
            // touch instead of pressing a row.
            if (menu.contains(x, y)) {
               menu.onTouchDown(x, y);
            } else {
               menu.pendingTap = false;
               touchConsumed = true;
               drawToSurface();
            }
         } else if (y >= bounds.top + headerHeight) {
            // Row from y, e.g. bounds.top 0, header 30, scrollOffset -96, rowHeight 48 and y 60
            // give (60 - 30 + 96) / 48 = 2; an index past the last row becomes -1.
            int index = (y - bounds.top - headerHeight - scrollOffset) / rowHeight;
            if (index > audience.size() - 1) {
               index = -1;
            }
            if (index != -1) {
               pressedIndex = index;
               drawToSurface();
            }
            TT365.scroller.beginSession(this);
            // Drag tracking starts only if the list is already scrolled or its content is taller
            // than the visible area, which is bounds height minus header minus the strip below
            // dividerY.
            if (scrollOffset != 0 || bounds.height - headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY) < contentHeight) {
               this.lastTouchX = x;
               this.lastTouchY = y;
               dragMoved = false;
               dragging = true;
               TT365.scroller.setAxis(2);
               touchDownTime = System.currentTimeMillis();
               // Flag 0 opens the gesture in the scroller; setPosition adds flag 1 points and
               // setScroll closes the gesture with flag 2, with index holding the milliseconds
               // since the press.
               Layout event = new Layout();
               event.flags = 0;
               event.left = x;
               event.top = y;
               event.index = 0;
               TT365.scroller.addPoint(event);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   @Override
   public final void setBounds4(int left, int top, int width, int height) {
      // Marks layout dirty only on a real change, so draw does not recompute sizes on every call.
      if (bounds.left != left || bounds.top != top || bounds.width != width || bounds.height != height) {
         bounds.left = left;
         bounds.top = top;
         bounds.width = width;
         bounds.height = height;
         layoutDirty = true;
      }
   }

   @Override
   public final void onItemClick(int index, String label, Object source) {
      // Only clicks from the row menu are handled.
      if (source == menu) {
         menu.pendingTap = false;
         Book entry;
         if (selectedIndex != -1) {
            entry = (Book) entries.get(selectedIndex);
            // Refreshes the entry's userId from the matching audience row before use, since
            // audience ids can be updated after setFriends built entries.
            entry.userId = ((Book) audience.get(selectedIndex)).userId;
         } else {
            entry = null;
         }
         // Dispatch is by label text, so these strings must match the ones setScroll puts into
         // menu.items.
         if (label.equals("加为TT好友")) {
            TT365.addFriend(entry);
         } else if (label.equals("看资料")) {
            SaveData profile = ChatManager.getPeerInfo(entry.title);
            TreeNode contact = new TreeNode();
            contact.name = entry.title;
            contact.id = entry.userId;
            // Each subview fills the area below the title bar and is registered with ChatManager
            // under the entry title; once created, draw and the touch handlers route to it until
            // it is destroyed or closed.
            profileView = new ProfileEditor(contact, profile, true, this, this.mode);
            profileView.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.titleBarHeight);
            ChatManager.putGroupInfo(contact.name, profileView);
            profileView.loadProfile();
         } else if (label.equals("看相册")) {
            albumView = new PhotoAlbumView(entry.title, entry.userId, true, this, this.mode);
            albumView.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.titleBarHeight);
            ChatManager.putProfile(entry.title, albumView);
            albumView.redraw();
         } else if (label.equals("看微博")) {
            com.tt365.blacklist.data.TreeNode owner = new com.tt365.blacklist.data.TreeNode();
            owner.title = entry.title;
            weiboView = new WeiboPage(entry.title, entry.userId, owner, 2, this, this.mode);
            weiboView.setBounds4(0, TT365.titleBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.titleBarHeight);
            ChatManager.putContact(entry.title, weiboView);
            weiboView.load();
         } else {
            TT365.mainView.isReady2();
         }
      }
   }

   @Override
   public final void draw(Canvas canvas) {
      try {
         if (!closed) {
            // REPLACE resets any clip left by earlier drawing to the whole screen before this view
            // draws.
            canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
            if (profileView != null && !profileView.destroyed) {
               profileView.draw(canvas);
            } else if (weiboView != null && !weiboView.closed) {
               weiboView.draw(canvas);
            } else {
               // The list draws only when no subview is showing; otherwise the open subview draws
               // in its place.
               if (albumView == null || albumView.closed) {
                  // Cancels the pending step and deactivates every pooled Piece; pieces for icons
                  // still on screen are reactivated below, with animCount counting them from zero.
                  cancelTimer();
                  if (frameCache != null) {
                     int index = 0;
                     try {
                        for (; index < frameCache.size; index++) {
                           Piece piece = ViewPool.get(frameCache, index);
                           if (piece != null) {
                              piece.active = false;
                           }
                        }
                     } catch (Throwable e) {
                     }
                  }
                  this.animCount = 0;
                  if (layoutDirty && layoutDirty) {
                     layoutDirty = false;
                     // For example, with lineHeightBelow1 20 the header is 30, the row height 26
                     // is raised to 20 / 2 + 40 = 50 (70 if bounds are taller than 800) and the
                     // icon is 50 - 10 = 40.
                     headerHeight = ChatLayout.lineHeightBelow1 + 10;
                     if (headerHeight < 30) {
                        headerHeight = 30;
                     }
                     rowHeight = ChatLayout.lineHeightBelow1 + 6;
                     if (bounds.height > 800) {
                        if (rowHeight < ChatLayout.lineHeightBelow1 / 2 + 60) {
                           rowHeight = ChatLayout.lineHeightBelow1 / 2 + 60;
                        }
                     } else if (rowHeight < ChatLayout.lineHeightBelow1 / 2 + 40) {
                        rowHeight = ChatLayout.lineHeightBelow1 / 2 + 40;
                     }
                     iconSize = rowHeight - ChatLayout.lineHeightBelow1 / 2;
                     contentHeight = rowHeight * audience.size();
                     visibleBounds.set(bounds);
                     // Excludes the strip below dividerY; every Piece clips its drawing to this
                     // rectangle.
                     visibleBounds.height = bounds.height - (ChatLayout.screenHeight - ChatLayout.dividerY);
                  }
                  Paint fillPaint = ChatLayout.sizePaint;
                  Paint textPaint = ChatLayout.paintBelow1;
                  fillPaint.setARGB(255, 0, 132, 132);
                  canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + headerHeight, fillPaint);
                  fillPaint.setARGB(255, 255, 255, 255);
                  canvas.drawRect(bounds.left, bounds.top + headerHeight, bounds.left + bounds.width, bounds.top + bounds.height, fillPaint);
                  int rowTop = bounds.top + this.scrollOffset + headerHeight;
                  canvas.clipRect(bounds.left, bounds.top + headerHeight, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.INTERSECT);
                  int firstVisible = -1;
                  int lastVisible = -1;
                  for (int index = 0; index < audience.size(); index++) {
                     // Rows lying more than one row height above the header are skipped but still
                     // advance rowTop; firstVisible and lastVisible record the first and last rows
                     // actually drawn.
                     if (rowTop >= bounds.top + headerHeight - rowHeight) {
                        firstVisible = firstVisible == -1 ? index : firstVisible;
                        if (pressedIndex == index) {
                           fillPaint.setARGB(255, 0, 0, 255);
                           canvas.drawRect(bounds.left, rowTop, bounds.left + bounds.width, rowHeight + rowTop, fillPaint);
                           textPaint.setARGB(255, 255, 255, 255);
                        } else {
                           textPaint.setARGB(255, 0, 0, 0);
                        }
                        Book book = (Book) audience.get(index);
                        Book entry = (Book) entries.get(index);
                        // Icons load lazily from imageDir, falling back to cacheDir, under the
                        // userId plus .ttjpg; if neither file exists, the default icon is drawn
                        // and loading is tried again on the next draw.
                        if (entry.image == null) {
                           File file = new File(TT365.imageDir,
                                 new StringBuilder(String.valueOf(book.userId)).append(".ttjpg").toString());
                           if (!file.exists()) {
                              file = new File(TT365.cacheDir,
                                    new StringBuilder(String.valueOf(book.userId)).append(".ttjpg").toString());
                           }
                           if (file.exists()) {
                              entry.image = FrameCursor.load(file);
                           }
                        }
                        FrameCursor image = entry.image;
                        BitmapHolder frame;
                        if (!FrameCursor.isEmpty(image)) {
                           frame = image.currentFrame();
                        } else {
                           frame = null;
                        }
                        if (frame == null) {
                           frame = TT365.defaultIcon;
                        }
                        frame.drawable.setBounds(bounds.left + 10, (rowHeight - iconSize) / 2 + rowTop, bounds.left + 10 + iconSize, (rowHeight - iconSize) / 2 + rowTop + iconSize);
                        frame.drawable.draw(canvas);
                        // For each valid icon while animation is on, the Piece at position
                        // animCount is reused or a new one is added, then set to this icon's
                        // rectangle and marked active.
                        if (ChatManager.animateAvatars && FrameCursor.isValid(image)) {
                           int count = this.animCount;
                           if (frameCache == null) {
                              frameCache = new ViewPool();
                           }
                           Piece piece;
                           if (count < frameCache.size) {
                              piece = ViewPool.get(frameCache, count);
                           } else {
                              piece = new Piece(mode);
                              ViewPool.add(frameCache, piece);
                           }
                           this.animCount++;
                           piece.clip = visibleBounds;
                           piece.cursor = image;
                           piece.setBounds(bounds.left + 10, (rowHeight - iconSize) / 2 + rowTop, iconSize, iconSize);
                           piece.active = true;
                        }
                        canvas.drawText(book != null ? book.title : "", bounds.left + 10 + iconSize + 10,
                              (rowHeight - ChatLayout.lineHeightBelow1) / 2 + rowTop + ChatLayout.ascentBelow1, textPaint);
                        lastVisible = index;
                     }
                     // The loop stops once the next row would start at or below the bottom edge.
                     rowTop = rowHeight + rowTop;
                     if (rowTop >= bounds.top + bounds.height) {
                        break;
                     }
                  }
                  // Restores the clip to the full bounds so the header text is not cut off by the
                  // row clip.
                  canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.REPLACE);
                  Paint titlePaint = ChatLayout.paintBelow1;
                  titlePaint.setARGB(255, 255, 255, 0);
                  canvas.drawText("观众：" + audience.size(), bounds.left + 5, bounds.top + (headerHeight + ChatLayout.ascentBelow1) / 2, titlePaint);
                  // Scroll bar
                  if (contentHeight > 0 && contentHeight > bounds.height - headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY)) {
                     // The bar scales the offset and the visible height by content height, e.g.
                     // visible 300, content 600 and scrollOffset -150 give barTop = top + header +
                     // 75 and length 300 * 300 / 600 = 150, with a minimum of 5.
                     int barTop = bounds.top + headerHeight + -this.scrollOffset * (bounds.height - headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY)) / contentHeight;
                     int barLength = (bounds.height - headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY)) * (bounds.height - headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY)) / contentHeight;
                     int barHeight = barLength < 5 ? 5 : barLength;
                     int barWidth = TT365.getColumnCount();
                     textPaint.setARGB(255, 132, 132, 132);
                     canvas.drawRect(bounds.left + bounds.width - 1 - barWidth, barTop, bounds.left + bounds.width - 1, barHeight + barTop, textPaint);
                  }
                  if (menu.pendingTap) {
                     menu.draw(canvas);
                  }
                  super.draw(canvas);
                  int dialogCount = TT365.getOpenDialogCount();
                  if (dialogCount > 0) {
                     // The dialog button is a square 4 px smaller than the strip below dividerY,
                     // centered in it; the popup list is drawn over it only when more than one
                     // dialog is open.
                     int size = screenHeight - dividerY - 4;
                     TT365.dialogButton.setBounds((screenWidth - size) / 2, dividerY + (screenHeight - dividerY - size) / 2, size, size);
                     TT365.dialogButton.draw(canvas);
                     if (dialogCount > 1 && TT365.popupList.shown) {
                        TT365.popupList.draw(canvas);
                     }
                  }
                  // Frees off-screen icons after each full draw, and schedules the next animation
                  // step only if this draw activated at least one Piece.
                  releaseOffscreenImages(firstVisible, lastVisible);
                  if (this.animCount > 0) {
                     release2();
                  }
                  return;
               }
               albumView.draw(canvas);
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   @Override
   public final void onItemAction(Layout event, int type) {
      // Applies the scroll delta in event.height, clamping the offset; a positive target leaves
      // the offset at 0, so the list stops at its top.
      int offset = 0;
      if (event != null) {
         int delta = event.height;
         if (delta != 0) {
            int target = delta + scrollOffset;
            if (target <= 0) {
               // If the target would show empty space below the last row, it is clamped to visible
               // height minus contentHeight, e.g. visible 300, content 600, scrollOffset -250 and
               // delta -100 give target -350, clamped to -300.
               if (bounds.height - headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY) - target > contentHeight) {
                  target = bounds.height - headerHeight - (ChatLayout.screenHeight - ChatLayout.dividerY) - contentHeight;
                  if (scrollOffset <= 0) {
                     offset = target;
                  }
               } else {
                  offset = target;
               }
            }
            if (scrollOffset != offset) {
               scrollOffset = offset;
               drawToSurface();
            }
         }
      }
   }

   public final void setFriends(ArrayList list) {
      int index = 0;
      // Stores the given list itself, not a copy; a null list leaves entries null.
      audience = list;
      if (list != null) {
         entries = new ArrayList<>();
         for (int i = 0; i < audience.size(); i++) {
            Book book = (Book) list.get(i);
            // Ids below 1 are first looked up by title; rows that still have no id are gathered
            // below.
            if (book.userId < 1L) {
               book.userId = TT365.lookupUserId(book.title);
            }
            Book entry = new Book();
            entry.title = book.title;
            entry.userId = book.userId;
            entries.add(entry);
         }
         // Unresolved rows go to a ServerConnector with this view as callback; if every row has an
         // id, reset repaints at once.
         ArrayList pending = null;
         for (; index < audience.size(); index++) {
            try {
               Book book = (Book) audience.get(index);
               if (book != null && book.userId < 1L) {
                  if (pending == null) {
                     pending = new ArrayList<>();
                  }
                  pending.add(book);
               }
            } catch (Throwable e) {
            }
         }
         if (pending != null) {
            ServerConnector connector = new ServerConnector(pending);
            connector.callback = this;
            connector.start();
         } else {
            reset();
         }
         layoutDirty = true;
         return;
      }
      entries = null;
   }

   @Override
   public final void setVisible(boolean visible) {
   }

   @Override
   public final void onVisibilityChanged(boolean changed, boolean repaint) {
      // Drops each cached icon whose file changed at or after imageCheckTime, so draw reloads it;
      // the main view is refreshed only when repaint is asked and some icon was dropped.
      if (changed) {
         boolean updated = false;
         for (int index = 0; index < audience.size(); index++) {
            Book book = (Book) audience.get(index);
            Book entry = (Book) entries.get(index);
            File file = new File(TT365.imageDir, new StringBuilder(String.valueOf(book.userId)).append(".ttjpg").toString());
            if (!file.exists()) {
               file = new File(TT365.cacheDir, new StringBuilder(String.valueOf(book.userId)).append(".ttjpg").toString());
            }
            if (file.exists() && file.lastModified() >= imageCheckTime) {
               FrameCursor.release(entry.image);
               entry.image = null;
               updated = true;
            }
         }
         if (repaint && updated) {
            TT365.mainView.isReady2();
         }
         return;
      }
   }

   // Schedules the next animation frame of the list icons.
   public final void release2() {
      // Schedules a step 80 ms ahead only when none is pending; RedrawTask clears redrawTimer when
      // it runs, which allows the next call.
      if (!closed && redrawTimer == null) {
         redrawTimer = new Timer();
         redrawTask = new RedrawTask(this);
         redrawTimer.schedule(redrawTask, 80L);
      }
   }

   @Override
   public final void setPosition(int x, int y) {
      try {
         if (profileView != null && !profileView.destroyed) {
            profileView.setPosition(x, y);
         } else if (weiboView != null && !weiboView.closed) {
            weiboView.setPosition(x, y);
         } else if (albumView != null && !albumView.closed) {
            albumView.setPosition(x, y);
         } else if (dragging) {
            // Until the finger moves at least lineHeight vertically, the move is ignored and the
            // press can still become a tap; beyond that the row highlight is cleared and the
            // gesture becomes a drag.
            if (!dragMoved) {
               int distance = y > this.lastTouchY ? y - this.lastTouchY : this.lastTouchY - y;
               if (x > this.lastTouchX) {
                  int previousX = this.lastTouchX;
               } else {
                  int previousX = this.lastTouchX;
               }
               if (distance < ChatLayout.lineHeight) {
                  return;
               }
               pressedIndex = -1;
               dragMoved = true;
            }
            this.lastTouchX = x;
            this.lastTouchY = y;
            // Each move after the threshold adds a flag 1 point with the elapsed time since the
            // press.
            Layout event = new Layout();
            event.flags = 1;
            event.left = x;
            event.top = y;
            event.index = (int) (System.currentTimeMillis() - touchDownTime);
            TT365.scroller.addPoint(event);
         }
      } catch (Throwable e) {
      }
   }

   @Override
   public final void setEnabled(boolean enabled) {
   }

   @Override
   public final void reset() {
      TT365 app = TT365.instance;
      TT365.repaint((LayoutPanel) this);
   }

   @Override
   public final void setScroll(int x, int y) {
      try {
         // Ends the press started in setSize; routing follows the same priority order as the
         // press.
         touching = false;
         if (profileView != null && !profileView.destroyed) {
            profileView.setScroll(x, y);
         } else if (weiboView != null && !weiboView.closed) {
            weiboView.setScroll(x, y);
         } else if (albumView != null && !albumView.closed) {
            albumView.setScroll(x, y);
         } else if (TT365.dialogButton.pressed) {
            TT365.dialogButton.pressed = false;
            // Releasing on the dialog button opens the dialog list with this view as target;
            // releasing elsewhere just redraws the button unpressed.
            if (TT365.dialogButton.contains(x, y)) {
               TT365.openDialog((Refreshable) this);
            } else {
               drawToSurface();
            }
         } else if (TT365.popupList.shown) {
            TT365.popupList.release(x, y);
         } else if (touchConsumed) {
            touchConsumed = false;
         } else {
            // The bottom box was pressed in setSize; a release over hit area 1 while the back
            // button is the bottom item notifies the listener and closes this view with reset2.
            if (bottomBox.disabled) {
               bottomBox.disabled = false;
               bottomBox.drawToSurface();
               if (1 == hitTest(x, y)) {
                  MoveType button = bottomItem;
                  if (button != null && button == backButton) {
                     if (listener != null) {
                        listener.update();
                     }
                     reset2();
                  }
               }
            }
            if (menu.dragging) {
               menu.onTouchUp(y);
            } else if (dragging && dragMoved) {
               dragging = false;
               dragMoved = false;
               Layout event = new Layout();
               event.flags = 2;
               event.left = x;
               event.top = y;
               event.index = (int) (System.currentTimeMillis() - touchDownTime);
               TT365.scroller.addPoint(event);
            } else {
               // A tap opens the row menu only when the release falls on the same row as the
               // press.
               int pressed = this.pressedIndex;
               this.pressedIndex = -1;
               int index = (y - bounds.top - headerHeight - scrollOffset) / rowHeight;
               if (index > audience.size() - 1) {
                  index = -1;
               }
               if (pressed != -1) {
                  if (pressed == index) {
                     selectedIndex = pressed;
                     try {
                        if (menu != null && menu.pendingTap) {
                           menu.pendingTap = false;
                        }
                        int spacing = ChatLayout.lineHeight;
                        int itemHeight = ChatLayout.lineHeight + spacing;
                        menu.setItemHeight(itemHeight);
                        Book entry;
                        if (selectedIndex != -1) {
                           entry = (Book) entries.get(selectedIndex);
                        } else {
                           entry = null;
                        }
                        // Four items including the add-friend action when the entry is not marked
                        // added and its title is not already a friend; otherwise three.
                        if ((entry != null && !entry.added && !TT365.isFriend(entry.title) ? 4 : 3) == 4) {
                           menu.items = new String[4];
                           menu.items[0] = "加为TT好友";
                           menu.items[1] = "看资料";
                           menu.items[2] = "看相册";
                           menu.items[3] = "看微博";
                        } else {
                           menu.items = new String[3];
                           menu.items[0] = "看资料";
                           menu.items[1] = "看相册";
                           menu.items[2] = "看微博";
                        }
                        // Height is item count times item height plus 5; width is the widest label
                        // plus two line heights, at least 65, e.g. lineHeight 20 and three items
                        // give 3 * 40 + 5 = 125.
                        int menuHeight = menu.items.length * itemHeight + 5;
                        Paint textPaint = ChatLayout.paintBelow1;
                        int item = 0;
                        int menuWidth = 65;
                        while (item < menu.items.length) {
                           int width = ChatLayout.lineHeight * 2 + (int) textPaint.measureText(menu.items[item]);
                           if (menuWidth >= width) {
                              width = menuWidth;
                           }
                           item++;
                           menuWidth = width;
                        }
                        // The menu sits left of the touch but keeps at least 70 px from the right
                        // edge, e.g. screenWidth 480, x 450 and width 120 move left from 330 to
                        // 290; it also never starts left of 4.
                        int left = x - menuWidth;
                        if (screenWidth - left - menuWidth < 70) {
                           left = screenWidth - menuWidth - 70;
                        }
                        ScrollList popup = menu;
                        // Top starts a fifth of the menu height above the touch; height is capped
                        // to the band between the title bar and dividerY, and top is clamped into
                        // that band.
                        int top = y - menuHeight / 5;
                        int minTop = TT365.titleBarHeight + 1;
                        int maxBottom = ChatLayout.dividerY;
                        if (left + menuWidth > screenWidth) {
                           left = screenWidth - menuWidth;
                        }
                        if (left < 4) {
                           left = 4;
                        }
                        int boxWidth = left + menuWidth > screenWidth ? screenWidth : menuWidth;
                        if (menuHeight > maxBottom - minTop) {
                           menuHeight = maxBottom - minTop;
                        }
                        if (top < minTop) {
                           top = minTop;
                        }
                        if (top + menuHeight > maxBottom) {
                           top = maxBottom - menuHeight;
                        }
                        popup.setBounds(left, top >= minTop ? top : minTop, boxWidth, menuHeight);
                        menu.pendingTap = true;
                     } catch (Throwable e) {
                        Log.i("KKK", "ex1=" + e.toString());
                        e.printStackTrace();
                     }
                  }
                  drawToSurface();
               }
               dragging = false;
               dragMoved = false;
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }

   @Override
   public final void reset2() {
      // Marks the view closed first so pending RedrawTask steps and release2 stop, then frees
      // every icon and closes and drops each subview.
      closed = true;
      cancelTimer();
      if (entries != null) {
         int index = 0;
         try {
            for (; index < entries.size(); index++) {
               Book entry = (Book) entries.get(index);
               FrameCursor.release(entry.image);
               entry.image = null;
            }
         } catch (Throwable e) {
         }
      }
      if (profileView != null) {
         profileView.reset2();
         profileView = null;
      }
      if (weiboView != null) {
         weiboView.reset2();
         weiboView = null;
      }
      if (albumView != null) {
         albumView.reset2();
         albumView = null;
      }
   }

   @Override
   public final boolean isFinished() {
      return false;
   }

   @Override
   public final void drawToSurface() {
      try {
         // Draws only once the surface view has counted enough frames; before stage 3 it defers to
         // TT365.surfaceView.isReady2() instead of drawing directly.
         if (TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames)) {
            if (TT365.surfaceView.stage < 3) {
               TT365.surfaceView.isReady2();
            } else {
               Canvas canvas = null;
               boolean locked = false;
               try {
                  // Locks only this view's bounds, and posts the canvas only if the lock returned
                  // one.
                  canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
                  if (canvas != null) {
                     locked = true;
                     draw(canvas);
                  }
               } catch (Throwable e) {
               }
               if (locked) {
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

   @Override
   public final boolean isPlaying() {
      return false;
   }

   @Override
   public final boolean isReady() {
      // RedrawTask stops animating when this is false: parent not ready, view closed or view
      // hidden.
      return parent.isReady() && !closed && visible;
   }

   @Override
   public final void release() {
   }

   @Override
   public final Frame getController() {
      return bounds;
   }

   public final boolean hasOpenDialog() {
      // True while a subview, the row menu, or the popup list over several dialogs is showing;
      // RedrawTask skips frame steps while it holds.
      return profileView != null && !profileView.destroyed || weiboView != null && !weiboView.closed || albumView != null && !albumView.closed || menu.pendingTap || TT365.getOpenDialogCount() > 1 && TT365.popupList.shown;
   }

   @Override
   public final void refresh2() {
      // Sizes the popup list, e.g. lineHeightBelow1 18 gives width 156, item height 12 + 18 = 30
      // and, with one dialog, 2 * 30 + 5 = 65; height is capped to the space below the title bar
      // and the list is anchored to the right edge, ending at dividerY.
      int width = ChatLayout.lineHeightBelow1 * 7 + 30;
      int lineHeightBelow = ChatLayout.lineHeightBelow1;
      int itemHeight = ChatLayout.lineHeightBelow1 * 2 / 3 + lineHeightBelow;
      TT365.popupList.itemHeight = itemHeight;
      int count = TT365.getOpenDialogCount();
      int height = (count >= 2 ? count : 2) * itemHeight + 5;
      int bottom = ChatLayout.dividerY;
      if (height > bottom - TT365.titleBarHeight) {
         height = bottom - TT365.titleBarHeight;
      }
      TT365.popupList.setBounds(ChatLayout.screenWidth - width, bottom - height, width, height);
      TT365.popupList.shown = true;
      TT365.popupList.refresh();
   }
}
