/*
 * Draws a message row's image attachments as a grid of centred thumbnails inside a viewport, with
 * horizontal scrolling, a selection outline and a scroll bar, and opens a detail viewer on an
 * item. draw lays out the cells, records each animated thumbnail as a pooled Piece and calls
 * scheduleRefresh; RefreshTask then advances those pieces and reschedules while any stays active.
 * onItemAction changes the scroll offset and repaints only the viewport through refreshCanvas,
 * which locks that rectangle and calls draw. As a PageListener it also builds the PhotoItem list
 * for PageViewer and resolves each page's full image file.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.net.PhotoSyncThread;
import com.tt365.album.PageListener;
import com.tt365.album.PageViewer;
import com.tt365.album.PhotoItem;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.util.TaskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public final class ThumbnailGrid implements ListActionListener, PageListener {
	public int viewType = 0;
	public ChatRow host = null;
	/**
	 * The screen rectangle the grid fills and clips to; refreshCanvas locks exactly this area.
	 */
	public Frame viewport = new Frame();
	public int anchor = 0;
	public int scrollStart = 0;
	public int touchDown = 0;
	public int pageIndex = 0;
	public int selectedIndex = -1;
	public PageViewer detailView = null;
	public ArrayList labels = null;
	public int columns = 4;
	public int rows = 2;
	public int cellHeight = 150;
	public int cellWidth = 150;
	public int gapX = 10;
	public int gapY = 10;
	public int itemCount = 0;
	/**
	 * Width of all items laid out in one line, set in draw while needsLayout is true: 10 +
	 * n*(cellWidth+gapX) - gapX, so 3 items of 150 with gap 10 give 480.
	 */
	public int contentWidth = 0;
	/**
	 * Added to every cell's x in draw and used for the scroll bar position; onItemAction sets it.
	 */
	public int scrollOffset = 0;
	public boolean ready = false;
	public boolean needsLayout = true;
	public boolean active = false;
	public long lastTime = 0L;
	public int scratchX = 0;
	public int scratchY = 0;
	public boolean busy = false;
	public boolean hidden = false;
	public boolean stopped = false;
	/**
	 * Pieces reused across draws; only the first frameCount entries are filled by the latest draw,
	 * and the rest stay inactive.
	 */
	public ViewPool frameCache = null;
	public int frameCount = 0;
	public Timer timer = null;
	/**
	 * Identifies the current tick, so a RefreshTask that no longer matches ignores itself.
	 */
	public RefreshTask timerTask = null;

	/**
	 * Cells are square at WeiboPage.cellSize, and both gaps are a quarter of the line height.
	 */
	public ThumbnailGrid(ChatRow aChatRow, int aIndex) {
		this.host = aChatRow;
		this.viewType = 0;
		this.cellHeight = WeiboPage.cellSize;
		this.cellWidth = WeiboPage.cellSize;
		this.gapX = ChatLayout.lineHeight / 4;
		this.gapY = ChatLayout.lineHeight / 4;
	}

	/**
	 * Builds one PhotoItem per tag of the host, titled from labels at the same index when labels
	 * is set and otherwise from the packet's imageId, then opens a full-screen PageViewer at
	 * anIndex. An out-of-range index does nothing, and any failure is printed and swallowed.
	 */
	public final void openDetail(int anIndex) {
		try {
			int count = this.host.tags.size();
			if ((anIndex >= 0) && (anIndex < count)) {
				ArrayList items = new ArrayList();
				int index = 0;
				while (index < this.host.tags.size()) {
					ImagePacket packet = (ImagePacket) this.host.tags
							.get(index);
					PhotoItem item = new PhotoItem();
					if (this.labels != null) {
						item.title = (String) this.labels.get(index);
					} else {
						item.title = packet.imageId;
					}
					try {
						// order takes the source file's length cast to int; a failure here leaves
						// order unset.
						item.order = (int) packet.sourceFile
								.length();
					} catch (Throwable ignored) {
					}
					item.groupId = packet.fromId;
					item.priority = packet.toId;
					item.file = packet.sourceFile;
					item.thumb = packet.mediaInfo;
					item.entry = packet.mediaSource;
					item.thumbFile = packet.sourceFile;
					items.add(item);
					index++;
				}
				this.detailView = new PageViewer(this,
						items);
				this.detailView.pendingIndex = anIndex;
				this.detailView.layoutViews(0, 0,
						ChatLayout.screenWidth,
						ChatLayout.screenHeight);
				TT365View.setOverlay(this.detailView,
						false);
				this.detailView.reset();
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public final void layoutTopBox() {
	}

	/**
	 * Cancels any pending tick and marks every pooled piece inactive first, so only pieces touched
	 * in this pass keep animating; the clip is reset to the full screen on exit, even after an
	 * error.
	 */
	public final void draw(Canvas canvas) {
		try {
			stopTimer();
			if (frameCache != null) {
				int index = 0;
				try {
					while (index < frameCache.size) {
						Piece piece = ViewPool
								.get(frameCache, index);
						if (piece != null) {
							piece.active = false;
						}
						index++;
					}
				} catch (Throwable ignored) {
				}
			}
			frameCount = 0;
			if (needsLayout) {
				needsLayout = false;
				contentWidth = 10;
				if (host.tags != null) {
					contentWidth = contentWidth
							+ (host.tags.size()
									* (cellWidth + gapX) - gapX);
				}
			}
			// REPLACE with the full screen drops any clip left by earlier drawing before the
			// background is filled.
			canvas.clipRect(0.0F, 0.0F,
					ChatLayout.screenWidth,
					ChatLayout.screenHeight,
					Region.Op.REPLACE);
			Paint paint = ChatLayout.getSizePaint();
			paint.setARGB(255, 255, 255, 255);
			canvas.drawRect(viewport.left, viewport.top,
					viewport.left + viewport.width,
					viewport.top + viewport.height, paint);
			if (host.tags == null) {
				return;
			}
			canvas.clipRect(viewport.left, viewport.top,
					viewport.left + viewport.width - 1,
					viewport.top + viewport.height,
					Region.Op.INTERSECT);

			int left = viewport.left;
			int gap = gapX;
			int offset = scrollOffset;
			int top = viewport.top + gapY;

			BitmapHolder holder;
			int itemIndex = 0;
			itemCount = host.tags.size();
			int row = 0;
			// Items fill rows left to right; items beyond rows × columns (8 with the defaults) are
			// not drawn.
			while ((row < rows) && (itemIndex < itemCount)) {
				left = viewport.left + gapX;
				int cellLeft = left + scrollOffset;
				int column = 0;
				while ((column < columns)
						&& (itemIndex < itemCount)) {
					ImagePacket packet = (ImagePacket) host.tags
							.get(itemIndex);
					if ((packet != null)
							&& (!FrameCursor
									.isEmpty(packet.mediaSource))) {
						int imageWidth = packet.mediaSource.currentFrame().thumbWidth;
						int imageHeight = packet.mediaSource.currentFrame().thumbHeight;
						int[] size = new int[2];
						// Images that fit keep their size and others go through FileUtil.fitSize;
						// a height equal to cellHeight also goes there. Either way the image is
						// centred: 100×60 in a 150 cell gets insets of 25 and 45.
						if ((imageWidth <= cellWidth)
								&& (imageHeight < cellHeight)) {
							size[0] = imageWidth;
							size[1] = imageHeight;
						} else
							size = FileUtil.fitSize(
									imageWidth, imageHeight, cellWidth);
						holder = packet.mediaSource.currentFrame();
						if (holder != null) {
							holder.drawable
									.setBounds(
											cellLeft
													+ (cellWidth
															- size[0])
													/ 2,
											top
													+ (cellHeight
															- size[1])
													/ 2,
											cellLeft
													+ (cellWidth
															- size[0])
													/ 2
													+ size[0],
											top
													+ (cellHeight
															- size[1])
													/ 2
													+ size[1]);
							holder.drawable
									.draw(canvas);
							// animated thumbnails get a pooled piece so the timer can advance them
							if (FrameCursor
									.isValid(packet.mediaSource)) {
								// Pool entries are reused in order before new pieces are added.
								int poolIndex = frameCount;
								if (frameCache == null) {
									frameCache = new ViewPool();
								}
								Piece piece;
								if (poolIndex < frameCache.size) {
									piece = ViewPool
											.get(
													frameCache,
													poolIndex);
								} else {
									piece = new Piece(
											viewType);
									ViewPool.add(
											frameCache,
											piece);
								}
								frameCount += 1;
								piece.clip = this.viewport;
								piece.cursor = packet.mediaSource;
								piece.setBounds(
										cellLeft
												+ (cellWidth
														- size[0])
												/ 2,
										top
												+ (cellHeight
														- size[1])
												/ 2,
										size[0],
										size[1]);
								piece.active = true;
							}
						}
						// The outline runs from 2 pixels outside the cell to 1 pixel beyond its
						// far edges; the style goes back to FILL for later fills.
						if (selectedIndex == itemIndex) {
							paint.setStyle(Paint.Style.STROKE);
							paint.setARGB(255,
									255, 0, 0);
							canvas.drawRect(
									cellLeft - 2,
									top - 2,
									cellLeft - 2
											+ cellWidth
											+ 3,
									top - 2
											+ cellHeight
											+ 3,
									paint);
							paint.setStyle(Paint.Style.FILL);
						}
					}
					itemIndex++;
					column++;
					cellLeft = cellLeft + (cellWidth + gapX);
				}
				top = top + (cellHeight + gapY);
				row++;
			}
			// Bar width is the viewport width scaled by viewport/content, and its left is the
			// scrolled-off amount scaled the same way: viewport 300, content 600 and offset -150
			// give a bar 150 wide starting at 75. The contentWidth > 0 check guards the division.
			if (((contentWidth > viewport.width) || (scrollOffset != 0))
					&& (contentWidth > 0)) {
				int start = -scrollOffset;
				int barWidth = viewport.width * viewport.width
						/ contentWidth;
				int barLeft = start * viewport.width
						/ contentWidth;
				paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true)
						.getArgb());
				canvas.drawRect(
						viewport.left + barLeft,
						viewport.top + viewport.height - 3,
						barLeft + viewport.left + barWidth,
						viewport.top + viewport.height - 2,
						paint);
			}

			if (frameCount > 0)
				scheduleRefresh();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		canvas.clipRect(0.0F, 0.0F,
				ChatLayout.screenWidth,
				ChatLayout.screenHeight,
				Region.Op.REPLACE);
	}

	/**
	 * Uses wp.width as a horizontal drag delta, but only when the content overflows or is already
	 * scrolled. A positive result becomes 0; otherwise the content's right end may not pass the
	 * viewport's right edge, so viewport 300, content 600, offset -250 and delta -100 give -350,
	 * clamped to -300. It repaints only when the offset changed.
	 */
	@Override
	public final void onItemAction(Layout wp, int mx) {
		if ((contentWidth > viewport.width)
				|| (scrollOffset != 0)) {
			int deltaX = wp.width;
			if (deltaX == 0) {
				return;
			}
			deltaX = deltaX + scrollOffset;
			if (deltaX > 0)
				deltaX = 0;
			else if (viewport.width
					- deltaX > contentWidth)
				deltaX = viewport.width
						- contentWidth;
			if (scrollOffset != deltaX) {
				scrollOffset = deltaX;
				refreshCanvas();
			}
		}
	}

	@Override
	public final void loadPages(ArrayList entries
			, TaskCallback listener) {
		// Hands entries and listener to a new thread built from the host message's timestamp,
		// caption and index; the call returns as soon as the thread starts.
		PhotoSyncThread photoSyncThread = new PhotoSyncThread(
				2, host.message.timestamp);
		photoSyncThread.key = host.message.caption;
		photoSyncThread.sessionId = host.message.index;

		photoSyncThread.entries = entries;
		photoSyncThread.listener = listener;
		photoSyncThread.start();
	}

	@Override
	public final boolean loadPage(PhotoItem info) {
		// Looks two directories above info.file, under imgs, for a file named after the title
		// without its last extension: a/b/c/x.jpg with title p.png gives a/b/imgs/p.ttjpg. Only
		// when that file exists are info.file and info.thumb replaced and true returned.
		boolean isLoaded = false;
		try {
			String path = info.file.getAbsolutePath()
					.replace('\\', '/');
			int pos = path.lastIndexOf('/');
			if (pos != -1) {
				path = path.substring(0, pos);

				pos = path.lastIndexOf('/');
				if (pos != -1) {
					path = path.substring(0, pos);
				}
			}

			String base = info.title;
			pos = info.title.lastIndexOf(".");
			if (pos != -1) {
				base = info.title.substring(0, pos);
			}

			File file = new File(path + "/" + "imgs" + "/" + base + ".ttjpg");
			if (file.exists()) {
				info.file = file;

				info.thumb = FrameCursor.load(file);
				isLoaded = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return isLoaded;
	}

	@Override
	public final void clearCache() {
		this.detailView = null;
	}

	/**
	 * Clearing timerTask makes an already-running RefreshTask treat itself as stale.
	 */
	public final void stopTimer() {
		try {
			if (this.timer != null)
				this.timer.cancel();
		} catch (Throwable ignored) {
		}
		this.timerTask = null;
		this.timer = null;
	}

	/**
	 * Schedules one tick 80 ms ahead unless the grid is stopped or a timer is already pending, so
	 * repeated calls do not stack ticks.
	 */
	public final void scheduleRefresh() {
		if (this.stopped) {
			return;
		}
		if (this.timer == null) {
			this.timer = new Timer();
			this.timerTask = new RefreshTask(this);
			this.timer.schedule(this.timerTask,
					80L);
		}
	}

	/**
	 * Works only once the surface frame counter has reached minFrames or maxFrames. Before stage 3
	 * it calls isReady2 instead; from stage 3 on it locks the viewport, draws and posts, and posts
	 * only a canvas it actually locked.
	 */
	public final void refreshCanvas() {
		try {
			if (TT365.surfaceView != null) {
				int frames = TT365.surfaceView.frameCounter;
				int maxFrames = TT365.surfaceView.maxFrames;
				if ((frames >= maxFrames)
						|| (TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
					if (TT365.surfaceView.stage < 3) {
						TT365.surfaceView
								.isReady2();
					} else {
						Canvas canvas = null;
						boolean locked = false;
						try {
							canvas = TT365.surfaceView.holder
									.lockCanvas(new Rect(
											this.viewport.left,
											this.viewport.top, this.viewport.left
													+ this.viewport.width,
											this.viewport.top + this.viewport.height));
							if (canvas != null) {
								locked = true;
								draw(canvas);
							}
						} catch (Throwable ignored) {
						}
						if (locked)
							try {
								TT365.surfaceView.holder
										.unlockCanvasAndPost(canvas);
							} catch (Throwable ignored) {
							}
					}
				}
			}
		} catch (Throwable ignored) {
		}
	}

}
