/*
 * Draws TT365.noticeQueue as fixed-height rows straight onto the shared surface, clipped to
 * bounds, and turns touches into scrolling or opening a row. beginPress selects the row under the
 * finger, and onDrag scrolls once the finger has moved a third of a line. onRelease either ends
 * the scroll or, when the lift lands on the pressed row, removes that entry from the queue and
 * opens it by type. scrollY is never positive. drawList refreshes itemCount and contentHeight,
 * which the touch methods then use for hit tests and clamping.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.tt365.net.ChatListView;
import com.tt365.net.ContactListPanel;
import com.tt365.net.PhotoInfo;
import com.tt365.net.SearchPage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

// 列表视图
public final class MessageListView implements MenuListener, ScrollListener {
	/**
	 * Scrollable list of ContactEntry rows from TT365.noticeQueue, drawn straight onto the shared
	 * surface within bounds.
	 */
	public int scrollOffset = 0;
	public Frame   bounds = new Frame();
	public String title = "新消息";
	public int columnIndex = 0;
	public int rowIndex    = 0;
	public int itemWidth   = 160;
	public int itemHeight  = 100;

	public int scrollY = 0;
	public int contentHeight = 100;
	public int itemCount   = 0;
	public int rowHeight   = ChatLayout.lineHeight * 2;
	public int      selectedIndex = -1;

	/**
	 * Does nothing while the surface is missing or its frameCounter is below both maxFrames and
	 * minFrames, and before stage 3 it only calls isReady2. The canvas is unlocked only if the
	 * lock succeeded, and all errors are swallowed so they never reach callers.
	 */
	public void drawToSurface() {
		try {
			if (TT365.surfaceView == null ||
					TT365.surfaceView.frameCounter <  TT365.surfaceView.maxFrames &&
					TT365.surfaceView.frameCounter <  TT365.surfaceView.minFrames) {
				return;
			}
			if (TT365.surfaceView.stage < 3) {
				TT365.surfaceView.isReady2();
				return;
			}
			Canvas canvas = null;
			boolean needUnlockCanvas = false;
			try {
				canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
				if (canvas != null) {
					needUnlockCanvas = true;
					drawList(canvas);
				}
			} catch (Throwable e) {}
			if (needUnlockCanvas) {
				try {
					TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable e) {}
			}
		} catch (Throwable e) {
		}
	}

	public void setBounds(int left, int top, int width, int height) {
		// Only copies the values; nothing is redrawn here.
		if (bounds.left != left || bounds.top != top || bounds.width != width || bounds.height != height) {
			bounds.left = left;
			bounds.top = top;
			bounds.width = width;
			bounds.height = height;
		}
	}

	public void drawList(Canvas canvas) {
		try {
			Paint paint = ChatLayout.getPaintBelow1();
			int cx = 0;
			int cy = 0;

			// 背景
			paint.setARGB(255, 32, 32, 32);
			canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
			int unit_height = rowHeight;
			int padding_left = 5;
			cx = bounds.left + padding_left;
			// Rows start 2 pixels below the top, shifted up by -scrollY.
			cy = bounds.top + scrollY + 2;
			synchronized (TT365.noticeQueue) {
				itemCount = TT365.noticeQueue.size();
				contentHeight = unit_height * itemCount;
				// A list that fits is pinned to the top.
				if (bounds.height >= contentHeight) {
					scrollY = 0;
				}
				for (int i = 0; i < TT365.noticeQueue.size(); i++) {
					// Rows wholly above the top are skipped, and drawing stops at the first row
					// starting at or past the bottom. With rowHeight 40, top 0 and scrollY -100,
					// rows 0 and 1 are skipped and row 2 is drawn from y -18.
					if (cy + unit_height < bounds.top) {
						cy += unit_height;
						continue;
					}
					if (cy >= bounds.top + bounds.height) {
						break; // The next row is displayed partial or blank
					}
					// 项目
					if (selectedIndex == i) {
						paint.setARGB(255, 0, 0, 255);
						canvas.drawRect(bounds.left + 2, cy, bounds.left + bounds.width - 2, cy + unit_height, paint);
					}
					paint.setARGB(255, 255, 255, 255);
					ContactEntry entry = (ContactEntry) TT365.noticeQueue.get(i);
					if (entry.type != ContactEntry.TYPE_USER && entry.type != ContactEntry.TYPE_REQUEST) { // a group's notice: who, and what for
						canvas.drawBitmap(TT365.childNodes[1].bitmap, cx, cy + (unit_height - TT365.childNodes[1].height) / 2, null);
						canvas.drawText(entry.name + (entry.type == ContactEntry.TYPE_PROMPT ? "邀请您加入群聊" : entry.source == 95 ? "邀请您加入群" : entry.source == 77 ? "申请加入群" : "：" + entry.message),
								(cx + 20 + padding_left), cy + (unit_height + ChatLayout.ascentBelow1) / 2, paint);
					} else if (entry.type == ContactEntry.TYPE_REQUEST) {
						canvas.drawBitmap(TT365.childNodes[1].bitmap, cx, cy + (unit_height - TT365.childNodes[1].height) / 2, null);
						canvas.drawText(new StringBuilder(String.valueOf(entry.name)).append("要加您为好友").toString(), (cx + 20 + padding_left),
								cy + (unit_height + ChatLayout.ascentBelow1) / 2, paint);
					} else {
						BitmapHolder icon = null;
						if (entry.type == ContactEntry.TYPE_USER) {
							TreeNode userData = entry.user;
							// Avatar size follows row height less padding: 60 from 68 pixels, 40
							// from 46, 20 from 24. A null thumbnail field calls
							// TT365.updateFriendField for that size, and an empty cursor falls
							// back to the matching default icon.
							if (unit_height - 4 * 2 >= 60) {
								if (userData.thumbMedium == null) {
									TT365.updateFriendField(userData,60);
								}
								FrameCursor cursor = userData.thumbMedium;
								if (FrameCursor.isEmpty(cursor)) {
									icon = TT365.dicon60Image;
								} else {
									icon = cursor.frames.frames[0];
								}
							} else if (unit_height - 3 * 2 >= 40) {
								if (userData.thumbSmall == null) {
									TT365.updateFriendField(userData,40);
								}
								FrameCursor cursor = userData.thumbSmall;
								if (FrameCursor.isEmpty(cursor)) {
									icon = TT365.dicon40Image;
								} else {
									icon = cursor.frames.frames[0];
								}
							} else if (unit_height - 2 * 2 >= 20) {
								if (userData.thumbTiny == null) {
									TT365.updateFriendField(userData,20);
								}
								FrameCursor cursor = userData.thumbTiny;
								if (FrameCursor.isEmpty(cursor)) {
									icon = TT365.dicon20Image;
								} else {
									icon = cursor.frames.frames[0];
								}
							}
						}
						canvas.drawBitmap(icon.bitmap, cx, cy + (unit_height - icon.height) / 2, null);
						String subject  = "";
						if (entry.source == 4) {
							subject = "［附近］";
						}
						subject = new StringBuilder(String.valueOf(subject)).append(entry.user.name).append("说：......").toString();
						canvas.drawText(subject, (cx + padding_left + icon.width),
								cy + (unit_height + ChatLayout.ascentBelow1) / 2, paint);
					}
					cy += unit_height;
				}
			}
			// 滚动条
			if (rowHeight * itemCount > bounds.height - 4 || scrollY != 0) {
				int unit_remain = rowHeight * itemCount;
				if (unit_remain > 0) {
					int offx = -scrollY;
					int pager_height = (bounds.height - 4) * (bounds.height - 4) / unit_remain;
					int pager_offx = offx * (bounds.height - 4) / unit_remain;
					paint.setARGB(255, 0, 132, 132);
					canvas.drawRect(bounds.left + bounds.width - 3, bounds.top + 2 + pager_offx,
							bounds.left + bounds.width - 2, bounds.top + 2 + pager_offx + pager_height, paint);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDrag(Layout event) {
		if (!scrollEnabled) return;
		int increment = 0;
		increment = event.top - touchY;
		if (increment == 0) return;
		// Scrolling starts only after a move of a third of a line height; after that every move
		// applies, and touchY follows so each step is relative to the last.
		if (isScrolling || (increment < 0 ? 0 - increment : increment) >= ChatLayout.lineHeight / 3) {
			touchY = event.top;
			isScrolling = true;
			selectedIndex = -1;
			int newOffset = scrollY + increment;
			// Clamps to the bottom first and then to 0, so a list shorter than the view stays at
			// the top; height 204 and content 800 allow -600 to 0.
			if (bounds.height - 4 - newOffset > contentHeight) {
				newOffset = bounds.height - 4 - contentHeight;
			}
			if (newOffset > 0) {
				newOffset = 0;
			}
			increment = newOffset - scrollY;
			if (increment != 0) {
				scrollY = newOffset;
				drawToSurface();
			}
		}
	}

	/**
	 * The bounds are half-open: the right and bottom edges fall outside.
	 */
	public boolean contains(int x, int y) {
		if (x < bounds.left || x >= bounds.left + bounds.width) {
			return false;
		}
		if (y < bounds.top || y >= bounds.top + bounds.height) {
			return false;
		}
		return true;
	}

	/**
	 * Touch state: touchY is the last y used for scrolling, isScrolling marks a drag past the
	 * threshold, and pressTime is read by postClick.
	 */
	public boolean isPressed = false;
	public boolean isLongPress = false;
	public boolean isTouching = false;
	public long pressTime = 0;
	public int touchX = 0;
	public int touchY = 0;
	public boolean isScrolling = false;
	public boolean scrollEnabled = false;

	public void beginPress(int x, int y) {
		int itemIndex = -1;
		isTouching = true;
		touchX = x;
		touchY = y;
		isScrolling = false;
		// Uses the same row layout as drawList: top 0, scrollY -100, rowHeight 40 and y 50 give
		// (50-2+100)/40 = 3.
		itemIndex = (y - bounds.top - 2 - scrollY) / rowHeight;
		if (itemIndex < 0 || itemIndex >= itemCount) {
			selectedIndex = -1;
		} else {
			selectedIndex = itemIndex;
		}
		drawToSurface();
		TT365.touchDispatcher.reset(this);
	}

	@Override
	public void onRelease(Layout event) {
		isTouching = false;
		if (isScrolling) {
			isScrolling = false;
		} else {
			int pressedIndex = selectedIndex;
			// Maps the lift point the way beginPress maps the press, giving -1 above the first
			// row.
			int off = event.top - bounds.top - 2 - scrollY;
			int itemIndex = off < 0 ? -1 : off / rowHeight;
			selectedIndex = -1;
			drawToSurface();
			// only a release on the row that was pressed opens it
			if (itemIndex == pressedIndex && itemIndex >= 0 && itemIndex < itemCount) {
				isLongPress = false;
				// The entry leaves the queue before it is opened, so the row is gone on the next
				// draw.
				ContactEntry entry = TT365.removeFromQueue(itemIndex);
				if (entry != null) {
					if (entry.type == ContactEntry.TYPE_USER) {
						// Source 4 opens through friendStore with mode 0 when friendStore exists,
						// otherwise resets the user's flags in SearchPage, ContactListPanel and
						// ChatListView and opens the user, then selects index 1; other sources
						// open a chat frame and select index 0.
						if (entry.source == 4) {
							if (TT365.friendStore != null) {
								PhotoInfo info = SearchPage.findUser(entry.user.name);
								if (info == null) {
									info = new PhotoInfo();
									info.name = entry.user.name;
								}
								info.mode = 0;
								SearchPage.setStatus(info.name, info.mode);
								TT365.friendStore.openChat(info);
							} else {
								SearchPage.setFollowed(entry.user.name, false);
								ContactListPanel.setContactStarred(entry.user.name, false);
								ChatListView.setNewMessage(entry.user.name, false);
								TT365.openUser(entry.user);
							}
							TT365View.setCurrentIndex(1);
						} else {
							BackgroundScreen.activeGame = TT365.connection.openChatFrame(entry.user, entry.source, true);
							TT365View.setCurrentIndex(0);
						}
					} else if (entry.type == ContactEntry.TYPE_REQUEST) {
						TT365.showAddedDialog(entry);
					} else {
						TT365.openOp(entry); // a group's application or invitation: its card
					}
				}

				TT365.mainView.isReady2();
			}
		}
	}

	/**
	 * Queues a Layout for TT365.touchDispatcher with flags 2 at the point, its index set to the
	 * milliseconds since pressTime.
	 */
	public void postClick(int x, int y) {
		Layout event = new Layout();
		event.flags = 2;
		event.left = x;
		event.top = y;
		event.index = (int) (System.currentTimeMillis() - pressTime);
		TT365.touchDispatcher.enqueue(event);
	}
}
