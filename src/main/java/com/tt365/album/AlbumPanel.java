/*
 * Shows the images picked for upload as a scrolling grid of thumbnails with captions and file
 * sizes, above a bottom bar of four buttons, and sends them through an UploadThread. Images arrive
 * through onImageLoaded, which checks count, duplicates, size and decoding before adding to
 * photos; each change sets dirty so the next draw recomputes the grid layout. Touch down, move and
 * up arrive in setSize, setPosition and setScroll; grid moves and releases are queued on
 * TT365.touchDispatcher, while onDrag and onRelease take Layout values carrying the point to
 * scroll or hit-test. Animated thumbnails are drawn through pooled Pieces, and while any is shown
 * a one-shot timer is re-armed after each draw.
 */
package com.tt365.album;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.LayoutPanel;
import com.tt365.ResultListener;
import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.filetree.BoardListener;
import com.tt365.filetree.MediaTreeView;
import com.tt365.filetree.TreeNode;
import com.tt365.net.UploadThread;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.ImagePreview;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.util.TaskCallback;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;

public final class AlbumPanel implements LayoutPanel, BoardListener, ResultListener, ItemClickListener, ScrollListener, TaskCallback {
	/**
	 * Passed unchanged to the popup list, to each new Piece and to the MediaTreeView this panel
	 * creates.
	 */
	public int mode = 0;

	/**
	 * Enclosing panel; its own owner supplies the folder id, paths, photo list and folder list
	 * used when uploading and after each finished upload.
	 */
	public SplitPanel owner = null;

	/**
	 * Panel rectangle; setBounds4 changes it and draw lays out everything inside it. getController
	 * returns this same object.
	 */
	public Frame bounds = new Frame();

	/**
	 * The panel minus the bottom button bar; set during layout and used as the clip for animated
	 * thumbnails so they stay out of the bar.
	 */
	public Frame contentBounds = new Frame();

	/**
	 * Vertical step between grid rows: cell height, one caption line and padding above and below.
	 */
	public int rowHeight = 0;

	/**
	 * When true, the next draw recomputes sizes, button positions, columns and content height,
	 * then clears it.
	 */
	public boolean dirty = true;

	public int albumId = 0;

	/**
	 * Vertical scroll in pixels, 0 at the top and negative when scrolled down; onDrag keeps it
	 * between the visible height minus contentHeight and 0.
	 */
	public int scrollOffset = 0;

	public int thumbSize = 100;

	public int cellHeight = 100;

	public boolean touchActive = false;

	public int hotIndex = -1;

	public int pressedIndex = -1;

	public int downX = 0;

	public int downY = 0;

	public boolean pressed = false;

	/**
	 * Set once a drag passes one line height; the following release then ends the scroll instead
	 * of counting as a tap.
	 */
	public boolean scrolling = false;

	/**
	 * Height of all rows plus top padding; compared with the visible height to decide whether
	 * scrolling and the scroll bar apply.
	 */
	public int contentHeight = 0;

	public int visibleCount = 0;

	public int columnCount = 0;

	public TreeNode scrollListener = null;

	/**
	 * Thumbnails per row, kept between 1 and 4 by layout.
	 */
	public int columns = 1;

	/**
	 * Horizontal space between cells and at both edges; at least 10 after layout.
	 */
	public int gap = 20;

	public int padding = 10;

	/**
	 * ImageInfo entries waiting to upload, in selection order. Several readers and writers lock on
	 * the list itself, and the same list object is handed to the UploadThread.
	 */
	public ArrayList photos = new ArrayList();

	public Object photoLock = new Object();

	public boolean busy = false;

	public File cacheDir = null;

	public BitmapHolder closeIcon = null;

	public BitmapHolder deleteIcon = null;

	/**
	 * Height of the bar at the bottom of the panel that holds the four buttons; the grid's visible
	 * height is bounds.height minus this.
	 */
	public int titleHeight = 45;

	/**
	 * Buttons use disabled as the pressed highlight between touch down and up, and enabled to
	 * decide whether they react; the upload button is turned on when a photo is added with no
	 * upload running and turned off when an upload starts.
	 */
	public CellView uploadButton = new CellView("上传", 0);

	public CellView backButton = new CellView("返回", 0);

	public CellView cameraButton = new CellView("拍照", 0);

	public CellView albumButton = new CellView("相册", 0);

	public int selectedIndex = -1;

	public int lastIndex = -1;

	public int menuIndex = -1;

	public int actionIndex = -1;

	/**
	 * Non-null from the start of an upload until onFinish.
	 */
	public UploadThread uploader = null;

	public long holdStart = 1L;

	public long holdEnd = 0L;

	/**
	 * Index into ChatLayout.paints and lineHeights for the caption font, chosen so the sample
	 * "150x150" fits half a thumbnail.
	 */
	public int sizeIndex = 5;

	public ScrollableList popupMenu = null;

	/**
	 * Set when a touch down dismisses the popup, so the moves of that touch are skipped and its
	 * release is swallowed.
	 */
	public boolean ignoreTouch = false;

	/**
	 * Thumbnail hit at the last touch down, and after a tap the one the popup acts on; -1 for
	 * none.
	 */
	public int pendingIndex = -1;

	public boolean destroyed = false;

	/**
	 * Pool of Pieces reused across frames for animated thumbnails, indexed by the order they are
	 * drawn.
	 */
	public ViewPool thumbCache = null;

	public int drawnThumbs = 0;

	/**
	 * At most one one-shot timer is pending; draw cancels it and schedules a new one when animated
	 * thumbnails were shown.
	 */
	public Timer redrawTimer = null;

	public ScrollPaintTask redrawTask = null;

	public long touchTime = 0L;

	/**
	 * Loads the two popup icons from assets and sets up the popup list with two entries, each
	 * paired with its icon by index; the popup starts hidden, since its dragging flag is what draw
	 * and the touch handlers treat as shown.
	 */
	public AlbumPanel(SplitPanel paramdialog, int paramInt) {
		this.owner = paramdialog;
		this.mode = paramInt;
		this.deleteIcon = new BitmapHolder();
		BitmapHolder.loadFromAssets(this.deleteIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/del.png", 1);
		this.closeIcon = new BitmapHolder();
		BitmapHolder.loadFromAssets(this.closeIcon, TT365.mainView.getResources().getAssets(), "tt/iimages/lookbiger3.png", 1);
		this.popupMenu = new ScrollableList(0, ChatLayout.lineHeight, paramInt);
		String[] arrayOfString = new String[] { "全图", "删除" };
		this.popupMenu.labels = arrayOfString;
		BitmapHolder[] arrayOfBitmapHolder = new BitmapHolder[arrayOfString.length];
		for (Integer localInteger = Integer.valueOf(0); localInteger.intValue() < arrayOfBitmapHolder.length; localInteger = Integer.valueOf(localInteger.intValue() + 1))
			arrayOfBitmapHolder[localInteger.intValue()] = null;
		arrayOfBitmapHolder[0] = this.closeIcon;
		arrayOfBitmapHolder[1] = this.deleteIcon;
		this.popupMenu.itemIcons = arrayOfBitmapHolder;
		this.popupMenu.listener = this;
		this.popupMenu.dragging = false;
	}

	@Override
	public final void setBounds4(int x, int y, int width, int height) {
		// Only a real change marks the layout dirty, so repeated calls with the same frame do not
		// force a relayout.
		if ((this.bounds.left != x) || (this.bounds.top != y) || (this.bounds.width != width) || (this.bounds.height != height)) {
			this.bounds.left = x;
			this.bounds.top = y;
			this.bounds.width = width;
			this.bounds.height = height;
			this.dirty = true;
		}
	}

	@Override
	public final void draw(Canvas canvas) {
		try {
			Integer photoCount;
			Integer localInteger1;
			// Cancelling first means the timer is re-armed at the end of this draw only if an
			// animated thumbnail is still visible.
			stopRedrawTimer();
			// Every pooled Piece is switched off; only those reused for visible animated photos
			// below are switched back on, so scrolled-away or removed photos stop animating.
			if (this.thumbCache != null) {
				int i12;
				localInteger1 = Integer.valueOf(0);
				try {
					for (i12 = localInteger1.intValue(); i12 < this.thumbCache.size; i12++) {
						Piece localPiece = ViewPool.get(this.thumbCache, i12);
						if (localPiece != null)
							localPiece.active = false;
					}
				} catch (Throwable localThrowable2) {
				}
			}
			this.drawnThumbs = 0;
			if (this.dirty) {
				Integer buttonWidth;
				this.dirty = false;
				// Thumbnail size follows the width of a sample label, but at least four line
				// heights, plus 4; with a line height of 20 and a narrower label that gives 84.
				int labelWidth = (int) ChatLayout.getPaintBelow2().measureText("点此添加照");
				if (labelWidth < 4 * ChatLayout.lineHeight)
					labelWidth = 4 * ChatLayout.lineHeight;
				this.thumbSize = (labelWidth + 4);
				this.cellHeight = this.thumbSize;
				this.sizeIndex = ChatLayout.fitTextIndex("150x150", this.thumbSize / 2, 1);
				this.titleHeight = (ChatLayout.lineHeight + 8 + ChatLayout.lineHeight / 2);
				// Buttons are three line heights wide, with height and spacing of one and a half;
				// gap is the left margin that centres the row. With screen width 480 and line
				// height 20, width 60 and spacing 30 give gap (480-240-90)/2 = 75, so buttons
				// start at 75, 165, 255 and 345. When the margin would be smaller than the
				// spacing, both become equal fifths of the leftover width.
				buttonWidth = Integer.valueOf(2 * ChatLayout.lineHeight + ChatLayout.lineHeight);
				int buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				int buttonSpacing = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				int gap = (ChatLayout.screenWidth - 4 * buttonWidth.intValue() - 3 * buttonSpacing) / 2;
				if (gap < buttonSpacing) {
					gap = (ChatLayout.screenWidth - 4 * buttonWidth.intValue()) / 5;
					buttonSpacing = gap;
				}
				// the buttons sit vertically centered in the bottom bar
				int buttonTop = this.bounds.top + this.bounds.height - this.titleHeight + (this.titleHeight - buttonHeight) / 2 + 1;
				// Horizontal positions count from the screen's left edge, while the top follows
				// bounds.
				this.uploadButton.setBounds(gap, buttonTop, buttonWidth.intValue(), buttonHeight);
				this.backButton.setBounds(gap + (buttonSpacing + buttonWidth.intValue()), buttonTop, buttonWidth.intValue(), buttonHeight);
				this.cameraButton.setBounds(gap + (2 * (buttonSpacing + buttonWidth.intValue())), buttonTop, buttonWidth.intValue(), buttonHeight);
				this.albumButton.setBounds(gap + (3 * (buttonSpacing + buttonWidth.intValue())), buttonTop, buttonWidth.intValue(), buttonHeight);
				// Columns are first counted with a gap of one line height, clamped to 1..4, then
				// the gap is widened to spread the spare width over columns+1 spaces. Width 480
				// and thumbnail 84 with line height 20 give (480-20)/104 = 4 columns and gap
				// (480-336)/5 = 28.
				this.gap = ChatLayout.lineHeight;
				this.columns = ((this.bounds.width - this.gap) / (this.thumbSize + this.gap));
				if (this.columns > 4)
					this.columns = 4;
				if (this.columns <= 0)
					this.columns = 1;
				this.gap = ((this.bounds.width - this.thumbSize * this.columns) / (this.columns + 1));
				if (this.gap < 10)
					this.gap = 10;
				this.rowHeight = (this.cellHeight + ChatLayout.lineHeights[this.sizeIndex] + this.padding + this.padding);
				synchronized (this.photos) {
					photoCount = Integer.valueOf(this.photos.size());
				}
				// Row count is rounded up, so 5 photos in 4 columns take 2 rows and contentHeight
				// is padding + 2 * rowHeight.
				localInteger1 = Integer.valueOf(photoCount.intValue() / this.columns);
				if (photoCount.intValue() % this.columns != 0)
					localInteger1 = Integer.valueOf(localInteger1.intValue() + 1);
				this.contentHeight = (this.padding + localInteger1.intValue() * this.rowHeight);
				this.contentBounds.set(this.bounds);
				this.contentBounds.height = (this.bounds.height - this.titleHeight);
			}
			// REPLACE discards any earlier clip on this canvas and opens the full screen for
			// drawing.
			canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			try {
				Paint localPaint = ChatLayout.getSizePaint();
				// The caption paint is a shared entry in ChatLayout.paints, so colours set here
				// stay on it after drawing.
				Paint captionPaint = ChatLayout.paints[sizeIndex];
				localPaint.setARGB(255, 32, 32, 32);
				localPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, localPaint);
				synchronized (photos) {
					photoCount = Integer.valueOf(photos.size());
				}
				if (photoCount.intValue() > 0) {
					// scrollOffset is zero or negative, so scrolling moves the first row above the
					// panel top.
					int rowTop = bounds.top + scrollOffset + padding;
					// Width reserved for the size label, measured on a sample, when deciding
					// whether the caption must be shortened.
					int sizeLabelWidth = (int) captionPaint.measureText("  [111.00K]") + 1;
					int rowStart = 0;
					// Walks row by row from the scrolled top, stepping rowStart by one row of photos,
					// and stops once a row starts under the button bar or all photos are drawn.
					do {
						// only rows whose bottom reaches into the panel are drawn
						if (rowTop + cellHeight + ChatLayout.lineHeights[sizeIndex] >= bounds.top) {
							int cellLeft = bounds.left + gap;
							for (int column = 0; (column < columns) && (rowStart + column < photoCount.intValue()); column++) {
								try {
									ImageInfo localImageInfo = (ImageInfo) photos.get(rowStart + column);
									if ((localImageInfo != null) && (!AnimatedImage.isEmpty(localImageInfo.frames))) {
										int drawWidth = localImageInfo.frames.width;
										int drawHeight = localImageInfo.frames.height;
										BitmapHolder firstFrame = localImageInfo.frames.frames[0];
										if (firstFrame != null) {
											// Images larger than the cell are scaled so the longer
											// side equals thumbSize, keeping the aspect ratio;
											// 400x200 in an 84 cell becomes 84x42, drawn 21 pixels
											// below the cell top. Smaller images keep their size
											// and are centred.
											if ((drawWidth > thumbSize) || (drawHeight > thumbSize)) {
												if (localImageInfo.frames.width >= localImageInfo.frames.height) {
													drawWidth = thumbSize;
													drawHeight = localImageInfo.frames.height * drawWidth
															/ localImageInfo.frames.width;
												} else {
													drawHeight = thumbSize;
													drawWidth = localImageInfo.frames.width * drawHeight
															/ localImageInfo.frames.height;
												}
											}
											firstFrame.drawable.setBounds(cellLeft + (thumbSize - drawWidth) / 2,
													rowTop + (cellHeight - drawHeight) / 2, cellLeft + (thumbSize - drawWidth) / 2
															+ drawWidth, rowTop + (cellHeight - drawHeight) / 2 + drawHeight);
											firstFrame.drawable.draw(canvas);
											if (AnimatedImage.isAnimated(localImageInfo.frames)) {
												// Pieces are handed out by draw order, reusing
												// pooled ones before adding new ones, so the pool
												// grows to the largest number of animated thumbnails
												// seen at once.
												Integer pieceIndex = Integer.valueOf(drawnThumbs);
												if (thumbCache == null)
													thumbCache = new ViewPool();
												Piece piece = null;
												if (pieceIndex.intValue() < thumbCache.size) {
													piece = ViewPool.get(thumbCache,
															pieceIndex.intValue());
												} else {
													piece = new Piece(mode);
													ViewPool.add(thumbCache, piece);
												}
												drawnThumbs += 1;
												// Clipping to contentBounds keeps the animation out
												// of the button bar.
												piece.clip = contentBounds;
												piece.cursor = new FrameCursor(localImageInfo.frames);
												piece.setBounds(cellLeft + (thumbSize - drawWidth) / 2, rowTop
														+ (cellHeight - drawHeight) / 2, drawWidth, drawHeight);
												piece.active = true;
											}
										}
									}
									localPaint.setARGB(255, 192, 192, 192);
									localPaint.setStyle(Paint.Style.STROKE);
									// One-pixel border drawn just outside the cell.
									canvas.drawRect(cellLeft - 1, rowTop - 1, thumbSize + cellLeft + 1, cellHeight + rowTop + 1, localPaint);
									localPaint.setStyle(Paint.Style.FILL);
									captionPaint.setARGB(255, 255, 255, 255);
									String caption = localImageInfo.caption;
									// The caption loses one trailing character at a time until it
									// and the reserved size label fit in the thumbnail width; the
									// ellipsis is added after the check.
									if (captionPaint.measureText(caption) + sizeLabelWidth >= thumbSize) {
										while (captionPaint.measureText(caption) + sizeLabelWidth >= thumbSize) {
											int i11 = caption.length();
											if (i11 > 1)
												caption = caption.substring(0, i11 - 1);
										}
										caption = caption + "...";
									}
									// Sizes of 1 MiB or more show as megabytes, others as
									// kilobytes, each with two truncated decimals padded to two
									// digits: 1572864 bytes gives "  [1.50M]", 5000 bytes gives "
									// [4.88K]" and 1030 bytes gives "  [1.00K]".
									long l = localImageInfo.file.length();
									String sizeLabel;
									if (l >= 1048576L) {
										int i12 = (int) (l / 1024L);
										int i13 = i12 / 1024;
										int i14 = i12 % 1024 * 100 / 1024;
										String localString3 = "  [" + i13 + ".";
										if (i14 < 10)
											localString3 = localString3 + "0";
										sizeLabel = localString3 + i14 + "M]";
									} else {
										int i12 = (int) (l / 1024L);
										int i13 = (int) (l % 1024L * 100L / 1024L);
										String localString3 = "  [" + i12 + ".";
										if (i13 < 10)
											localString3 = localString3 + "0";
										sizeLabel = localString3 + i13 + "K]";
									}
									// Caption and size label are centred together under the cell,
									// the label drawn right after the caption in a second colour
									// on the same baseline.
									int i15 = (thumbSize - (int) captionPaint.measureText(caption + sizeLabel)) / 2 + cellLeft;
									canvas.drawText(caption, i15, cellHeight + rowTop + ChatLayout.lineHeights[sizeIndex], captionPaint);
									int i16 = (int) captionPaint.measureText(caption) + 1 + i15;
									captionPaint.setARGB(255, 0, 255, 255);
									canvas.drawText(sizeLabel, i16, cellHeight + rowTop + ChatLayout.lineHeights[sizeIndex], captionPaint);
								} catch (Throwable localThrowable5) {
									localThrowable5.printStackTrace();
								}
								cellLeft += thumbSize + gap;
							}
						}
						// The row step equals rowHeight, matching the rows hitTestIndex computes.
						rowTop += cellHeight + ChatLayout.lineHeights[sizeIndex] + padding + padding;
						rowStart += columns;
					} while ((rowTop < bounds.top + bounds.height - titleHeight) && (rowStart <= photoCount.intValue() - 1));
					// scroll bar on the right edge
					if (((contentHeight > bounds.height - titleHeight) || (scrollOffset != 0)) && (contentHeight > 0)) {
						// Bar length is visible height squared over content height and its top is
						// the scrolled distance scaled the same way; visible 400, content 800 and
						// scrollOffset -200 give a 200-pixel bar starting 100 pixels down. Its
						// width comes from TT365.getColumnCount().
						int i1 = -scrollOffset;
						int n = bounds.height - titleHeight;
						Integer localInteger4 = Integer.valueOf(n * n / contentHeight);
						Integer localInteger5 = Integer.valueOf(i1 * n / contentHeight);
						Integer localInteger6 = Integer.valueOf(TT365.getColumnCount());
						captionPaint.setARGB(255, 0, 132, 132);
						canvas.drawRect(bounds.left + bounds.width - 1 - localInteger6.intValue(),
								bounds.top + localInteger5.intValue(),
								bounds.left + bounds.width - 1, localInteger5.intValue() + bounds.top
										+ localInteger4.intValue(), captionPaint);
					}
				}
			} catch (Throwable localThrowable3) {
				localThrowable3.printStackTrace();
			}
		} catch (Throwable localThrowable1) {
			localThrowable1.printStackTrace();
			// A failure outside the inner blocks skips the button bar, popup and timer for this
			// frame.
			return;
		}
		try {
			// The bar is painted after the grid so rows that scroll under it are covered.
			Paint localPaint3 = ChatLayout.getSizePaint();
			localPaint3.setARGB(255, 192, 192, 192);
			canvas.drawRect(this.bounds.left, this.bounds.top + this.bounds.height
					- this.titleHeight, this.bounds.left + this.bounds.width, this.bounds.top
					+ this.bounds.height, localPaint3);
			this.uploadButton.draw(canvas);
			this.backButton.draw(canvas);
			this.cameraButton.draw(canvas);
			this.albumButton.draw(canvas);
			// The popup is drawn last so it sits above the grid and the bar.
			if (this.popupMenu.dragging)
				this.popupMenu.draw(canvas);
			if (this.drawnThumbs > 0)
				scheduleRedraw();
		} catch (Throwable localThrowable4) {
			localThrowable4.printStackTrace();
		}
	}

	/**
	 * Adds one image after five checks, each ending with a dialog and no change on failure: the
	 * selected count against TT365.retryCount, selected plus TT365.photoCount against the same
	 * limit, a duplicate path, file size against TT365.pageIndex bytes, and whether
	 * FrameCursor.load yields frames of positive size. With a limit of 10 and 7 stored, a fourth
	 * pick is refused because 7 + 3 reaches 10. On success the frames and size go on the
	 * ImageInfo, layout is marked dirty, and the panel repaints at once only when paramBoolean is
	 * true.
	 */
	@Override
	public final void onImageLoaded(ImageInfo paramImageInfo, int paramInt1, int paramInt2,
			boolean paramBoolean) {
		try {
			Integer i1 = Integer.valueOf(0);
			synchronized (photos) {
				i1 = Integer.valueOf(photos.size());
			}
			if (i1 > TT365.retryCount) {
				TT365.mainView.showDialog("目前，一次最多只能上传" + TT365.retryCount + "张图片！", 0, null);
			} else if (TT365.photoCount + i1 >= TT365.retryCount) {
				TT365.mainView.showDialog("您的相册图片总数将是" + (i1 + TT365.photoCount) + "，达到了最大数"
						+ TT365.retryCount + "，不能再上传图片了！", 0, null);
			} else {
				Boolean localBoolean;
				synchronized (photos) {
					localBoolean = Boolean.valueOf(false);
					// Two entries count as the same photo when their File objects denote the
					// same path.
					for (int i = 0; (i < photos.size()) && (!localBoolean.booleanValue()); i++) {
						ImageInfo localImageInfo3 = (ImageInfo) photos.get(i);
						if (localImageInfo3.file.equals(paramImageInfo.file))
							localBoolean = Boolean.valueOf(true);
					}
				}
				if (localBoolean.booleanValue()) {
					TT365.mainView.showDialog("本图片已入选！", 0, null);
				} else {
					paramImageInfo.file.length();
					if (paramImageInfo.file.length() > TT365.pageIndex) {
						TT365.mainView.showDialog("本图片体积超过了" + TT365.pageIndex / 1024 + "K，不允许上传！",
								0, null);
					} else {
						FrameCursor localAnimatedImage1 = FrameCursor
								.load(paramImageInfo.file);
						if ((FrameCursor.isEmpty(localAnimatedImage1))
								|| (localAnimatedImage1.frames.width <= 0)
								|| (localAnimatedImage1.frames.height <= 0)) {
							TT365.mainView.showDialog("本文件不是图片！", 0, null);
						} else {
							int j = localAnimatedImage1.frames.width;
							int k = localAnimatedImage1.frames.height;
							paramImageInfo.width = j;
							paramImageInfo.height = k;
							paramImageInfo.frames = localAnimatedImage1.frames;
							synchronized (photos) {
								photos.add(paramImageInfo);
							}
							// The upload button is switched on only when no upload is running.
							if ((!this.uploadButton.enabled) && (this.uploader == null)) {
								this.uploadButton.enabled = true;
							}
							this.dirty = true;
							if (paramBoolean)
								postCanvasUpdate();
						}
					}
				}
			}
		} catch (Throwable localThrowable3) {
			localThrowable3.printStackTrace();
		}
	}

	@Override
	public final void setVisible(boolean paramBoolean) {
	}

	@Override
	public final void setEnabled(boolean paramBoolean) {
	}

	/**
	 * Handles touch moves. An open popup gets the move only while its own touch is active;
	 * otherwise the move is queued on the dispatcher with flags 1 and the time since touchTime,
	 * and only when the content is taller than the visible grid.
	 */
	@Override
	public final void setPosition(int paramInt1, int paramInt2) {
		Layout localLayout;
		if (!this.ignoreTouch) {
			if (this.popupMenu.dragging) {
				if (this.popupMenu.touching)
					this.popupMenu.onDrag(paramInt1, paramInt2);
			} else {
				if (this.contentHeight <= this.bounds.height - this.titleHeight)
					return;
				localLayout = new Layout();
				localLayout.flags = 1;
				localLayout.left = paramInt1;
				localLayout.top = paramInt2;
				localLayout.index = (int) (System.currentTimeMillis() - this.touchTime);
				TT365.touchDispatcher.enqueue(localLayout);
			}
		}
	}

	/**
	 * Scrolls the grid by the vertical distance from the last recorded point. Until scrolling
	 * starts, moves shorter than one line height are ignored without updating downY, so small
	 * jitters add up against the touch-down point. The new offset is clamped to [visible -
	 * contentHeight, 0]: visible 400 and content 700 allow -300 to 0. The panel repaints only when
	 * the offset changes.
	 */
	@Override
	public final void onDrag(Layout paramLayout) {
		if (contentHeight <= bounds.height - titleHeight) {
			return;
		}
		int i = paramLayout.top;
		int i2 = i - downY;
		if (i2 == 0) {
			return;
		}
		if (!scrolling) {
			int i1 = i2;
			if (i2 < 0)
				i1 = 0 - i2;
			if (i1 < ChatLayout.lineHeight)
			{
				return;
			}
			scrolling = true;
		}
		downY = i;

		int i3 = scrollOffset + i2;
		if (bounds.height - titleHeight - i3 > contentHeight)
			i3 = bounds.height - titleHeight - contentHeight;
		if (i3 > 0)
			i3 = 0;
		if (scrollOffset != i3) {
			scrollOffset = i3;
			postCanvasUpdate();
		}
	}

	/**
	 * Ends a touch. A release after scrolling only clears state. Otherwise the index hit at touch
	 * down is compared with the one under the release point, and when both name the same thumbnail
	 * the popup opens beside it.
	 */
	@Override
	public final void onRelease(Layout paramLayout) {
		this.touchActive = false;
		this.pressed = false;
		if (this.scrolling) {
			this.scrolling = false;
			return;
		}
		int i = this.pendingIndex;
		int j = paramLayout.left;
		int k = paramLayout.top;
		this.pendingIndex = hitTestIndex(j, k);
		// a second tap on the same thumbnail opens the popup menu
		if ((this.pendingIndex != -1) && (this.pendingIndex == i)) {
			// Rows are two line heights tall, height is rows * m + 5 and width at least 130 or the
			// widest label plus two line heights; with line height 20 the two entries give height
			// 85 and the top moves up by 17. The box is then pushed and trimmed to stay inside
			// bounds.
			int m = ChatLayout.lineHeight + ChatLayout.lineHeight;
			this.popupMenu.setRowHeight(m);
			int n = m * this.popupMenu.labels.length + 5;
			int i1 = 130;
			Paint localPaint = ChatLayout.getPaintBelow1();
			for (int i2 = 0; i2 < this.popupMenu.labels.length; i2 += 1) {
				int i3 = (int) localPaint.measureText(this.popupMenu.labels[i2])
						+ 2 * ChatLayout.lineHeight;
				if (i1 < i3)
					i1 = i3;
			}
			k -= n / 5;
			if (j + i1 > this.bounds.left + this.bounds.width - 1)
				j = this.bounds.left + this.bounds.width - 1 - i1;
			if (j < this.bounds.left)
				j = this.bounds.left;
			if (j + i1 > this.bounds.left + this.bounds.width)
				i1 = this.bounds.left + this.bounds.width - j;
			if (n > this.bounds.height)
				n = this.bounds.height;
			if (k < this.bounds.top)
				k = this.bounds.top;
			if (k + n > this.bounds.top + this.bounds.height)
				k = this.bounds.top + this.bounds.height - n;
			this.popupMenu.setBounds(j, k, i1, n);
			this.popupMenu.dragging = true;
			this.popupMenu.redraw();
		}
	}

	@Override
	public final void onStart(long paramLong) {
		this.holdEnd = paramLong;
		if (paramLong < this.holdStart) {
			long l = this.holdStart;
		}
	}

	@Override
	public final void release() {
	}

	/**
	 * Handles a touch release. Checks run in order: a release after a popup dismissal is
	 * swallowed, then the popup gets it, then whichever button was highlighted at touch down is
	 * cleared and acts only if the release is still inside it, so sliding off cancels. Any other
	 * release is queued on the dispatcher with flags 2.
	 */
	@Override
	public final void setScroll(int paramInt1, int paramInt2) {
		this.touchActive = false;
		if (this.ignoreTouch) {
			this.touchActive = false;
			this.ignoreTouch = false;
		} else if (this.popupMenu.dragging) {
			this.popupMenu.onRelease(paramInt1, paramInt2);
		} else if (this.backButton.disabled) {
			this.backButton.disabled = false;
			this.backButton.drawToSurface();
			if (this.backButton.containsPoint(paramInt1, paramInt2)) {
				// Back closes the overlay, hides the owner, stops the redraw timer and destroys
				// the owner's top panel when present.
				TT365View.popOverlay(true);
				SplitPanel localDialog = this.owner;
				localDialog.hidden = true;
				stopRedrawTimer();
				if (localDialog.topPanel != null)
					localDialog.topPanel.destroy();
			}
		} else if ((this.uploadButton.disabled) && (this.uploadButton.enabled)) {
			this.uploadButton.disabled = false;
			this.uploadButton.drawToSurface();
			if (this.uploadButton.containsPoint(paramInt1, paramInt2)) {
				int i;
				synchronized (this.photos) {
					i = this.photos.size();
				}
				if (i <= 0) {
					TT365.mainView.showDialog("未选择图片。请点击左边文件树里的图片文件，先选择图片！", 0, null);
				} else {
					// The button stays off until a photo is added after onFinish clears uploader.
					// The thread gets the photos list object itself, so removals here are seen by
					// both.
					this.uploadButton.enabled = false;
					this.uploader = new UploadThread(this.owner.owner, this.owner.owner.folderId);
					this.uploader.imageFiles = this.photos;
					this.uploader.sessionId = this.owner.owner.parentPath;
					this.uploader.path = this.owner.owner.currentName;
					this.uploader.listener = this;
					TT365.mainView.postEventWithLevel(TT365.strings.lookup("Please.Wait"), TT365.strings.lookup("Uploading..."),
							TT365View.waitType);
					this.uploader.start();
				}
				// Called whenever the release lands on the upload button, whether or not an upload
				// started.
				TT365.mainView.isReady2();
			}
		} else if ((this.cameraButton.disabled) && (this.cameraButton.enabled)) {
			this.cameraButton.disabled = false;
			this.cameraButton.drawToSurface();
			if (this.cameraButton.containsPoint(paramInt1, paramInt2)) {
				// Crop size -1 is set on both the camera and the album paths; here this panel is
				// registered as the camera callback.
				TT365.cropWidth = -1;
				TT365.cropHeight = -1;
				TT365.cameraCallback = this;
				TT365.activity.takePhoto();
			}
		} else if ((this.albumButton.disabled) && (this.albumButton.enabled)) {
			this.albumButton.disabled = false;
			this.albumButton.drawToSurface();
			if (this.albumButton.containsPoint(paramInt1, paramInt2)) {
				TT365.cropWidth = -1;
				TT365.cropHeight = -1;
				// Opens a full-screen image tree with this panel registered as its treeSaver.
				MediaTreeView mediaTree = new MediaTreeView(MediaTreeView.MEDIA_IMAGE, this.mode);
				MediaTreeView.treeSaver = this;
				mediaTree.setViewport(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight);
				TT365View.setOverlay(mediaTree, true);
			}
		} else {
			Layout localLayout = new Layout();
			localLayout.flags = 2;
			localLayout.left = paramInt1;
			localLayout.top = paramInt2;
			localLayout.index = (int) (System.currentTimeMillis() - this.touchTime);
			TT365.touchDispatcher.enqueue(localLayout);
		}
	}

	/**
	 * Handles a touch down. With the popup open, a touch inside goes to it and one outside closes
	 * it and sets ignoreTouch for the rest of that touch. Otherwise the back button highlights
	 * whenever hit, the others only when enabled, and a touch on the grid records the hit
	 * thumbnail and start point and resets the dispatcher with this panel.
	 */
	@Override
	public final void setSize(int paramInt1, int paramInt2) {
		this.touchActive = true;
		if (this.popupMenu.dragging) {
			if (this.popupMenu.bounds.containsPoint(paramInt1, paramInt2))
				this.popupMenu.onTouchDown(paramInt1, paramInt2);
			else {
				this.ignoreTouch = true;
				this.popupMenu.dragging = false;
				postCanvasUpdate();
			}
		} else {
			if (this.backButton.containsPoint(paramInt1, paramInt2)) {
				this.backButton.disabled = true;
				this.backButton.drawToSurface();
			} else {
				if ((this.uploadButton.enabled)
						&& (this.uploadButton.containsPoint(paramInt1, paramInt2))) {
					this.uploadButton.disabled = true;
					this.uploadButton.drawToSurface();
					return;
				}
				if ((this.cameraButton.enabled)
						&& (this.cameraButton.containsPoint(paramInt1, paramInt2))) {
					this.cameraButton.disabled = true;
					this.cameraButton.drawToSurface();
					return;
				}
				if ((this.albumButton.enabled)
						&& (this.albumButton.containsPoint(paramInt1, paramInt2)))

				{
					this.albumButton.disabled = true;
					this.albumButton.drawToSurface();
				} else {
					
					this.pendingIndex = hitTestIndex(paramInt1, paramInt2);

					this.downX = paramInt1;
					this.downY = paramInt2;

					TT365.touchDispatcher.reset(this);
					this.pressed = true;
				}
			}
		}
	}

	@Override
	public final void onProgress2(long paramLong) {
		// Values below 1 are stored as 1.
		if (paramLong < 1L)
			paramLong = 1L;
		this.holdStart = paramLong;
		this.holdEnd = 0L;
	}

	// Writes a 150x150 JPEG preview of the first frame, copied into the ".ttjpg" file.
	private boolean saveThumbnail(ImageInfo paramImageInfo) {
		try {
			ByteArrayOutputStream localByteArrayOutputStream = null;
			// The caption without its last extension names the target; a caption without a dot is
			// used whole.
			int i = paramImageInfo.caption.lastIndexOf(".");
			String localString = paramImageInfo.caption;
			if (i != -1)
				localString = localString.substring(0, i);
			// The target is downloads/folderId/name.ttjpg, recreated empty each time.
			File localFile1 = new File(TT365.dirDownloads, owner.owner.folderId + "");
			if (!localFile1.exists())
				localFile1.mkdir();
			File localFile2 = new File(localFile1, localString + ".ttjpg");
			if (localFile2.exists())
				localFile2.delete();
			if (!localFile2.exists())
				localFile2.createNewFile();
			// The temporary file in TT365.dataDir is named after the current time in milliseconds,
			// counting up until an unused name is found.
			long l = System.currentTimeMillis();
			File localFile3;
			for (localFile3 = new File(TT365.dataDir, l + ".jpg"); localFile3.exists(); localFile3 = new File(
					TT365.dataDir, l + ".jpg"))
				l += 1L;
			localFile3.createNewFile();
			FileOutputStream localFileOutputStream = null;
			Bitmap localBitmap = null;
			boolean written = false;
			try {
				// The first frame is drawn unscaled at the origin, so only its top-left 150x150
				// corner lands in the bitmap; the quality-100 JPEG bytes go to the temporary file.
				localBitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.RGB_565);
				new Canvas(localBitmap).drawBitmap(paramImageInfo.frames.frames[0].bitmap, 0.0F, 0.0F, null);
				localByteArrayOutputStream = new ByteArrayOutputStream();
				localBitmap.compress(Bitmap.CompressFormat.JPEG, 100, localByteArrayOutputStream);
				byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
				localFileOutputStream = new FileOutputStream(localFile3);
				localFileOutputStream.write(arrayOfByte);
				localFileOutputStream.flush();
				written = true;
			} catch (Throwable localThrowable2) {
				localThrowable2.printStackTrace();
			}
			try {
				localBitmap.recycle();
			} catch (Throwable localThrowable3) {
			}
			FileUtil.closeQuietly(localByteArrayOutputStream);
			FileUtil.syncAndClose(localFileOutputStream);
			// The target gets the bytes only when writing succeeded and is deleted otherwise; the
			// temporary file is then removed. Both return paths give false, and onFinish ignores
			// the result.
			if (written)
				FileUtil.copyWithHeader(localFile3, localFile2);
			else
				localFile2.delete();
			localFile3.delete();
			return false;
		}
		catch (Throwable localThrowable1) {
			localThrowable1.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies the original file into pictures/folderId/ under the caption with its extension
	 * replaced by .ttjpg (a caption without a dot keeps its name) and stores that name in the
	 * item's path. Returns true only when every step ran without throwing.
	 */
	private boolean saveThumbnailMeta(ImageInfo paramImageInfo, PhotoItem paramPhotoItem) {
		boolean bool = false;
		try {
			File localFile1 = new File(TT365.dirPictures, owner.owner.folderId + "");
			if (!localFile1.exists())
				localFile1.mkdir();
			String localString = paramImageInfo.caption;
			int i = localString.lastIndexOf(".");
			if (i != -1)
				localString = localString.substring(0, i) + ".ttjpg";
			File localFile2 = new File(localFile1, localString);
			if (localFile2.exists())
				localFile2.delete();
			if (!localFile2.exists())
				localFile2.createNewFile();
			FileUtil.copyWithHeader(paramImageInfo.file, localFile2);

			paramPhotoItem.path = localString;
			bool = true;
		} catch (Throwable localThrowable) {
		}
		return bool;
	}

	/**
	 * Repaints just this panel's rectangle straight onto the surface holder. Nothing happens until
	 * the surface's frame counter reaches minFrames or maxFrames, and before stage 3 it calls
	 * isReady2 instead. The canvas is unlocked only if locking returned one, and failures are
	 * swallowed.
	 */
	private void postCanvasUpdate() {
		try {
			if ((TT365.surfaceView != null)
					&& ((TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames)
					|| (TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames))) {
				if (TT365.surfaceView.stage < 3) {
					TT365.surfaceView.isReady2();
				} else {
					Canvas localCanvas = null;
					int i3 = 0;
					try {
						localCanvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left,
								bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
						if (localCanvas != null) {
							i3 = 1;

							draw(localCanvas);
						}
					} catch (Throwable localThrowable3) {
					}
					try {
						if (i3 != 0) {
							TT365.surfaceView.holder.unlockCanvasAndPost(localCanvas);
						}
					} catch (Throwable localThrowable2) {
					}
				}
			}
		} catch (Throwable localThrowable1) {
		}
	}

	/**
	 * Clearing both fields lets scheduleRedraw arm a new timer.
	 */
	private void stopRedrawTimer() {
		try {
			if (this.redrawTimer != null)
				this.redrawTimer.cancel();
		} catch (Throwable localThrowable) {
		}
		this.redrawTask = null;
		this.redrawTimer = null;
	}

	// Index of the thumbnail under the point, or -1.
	private int hitTestIndex(int paramInt1, int paramInt2) {
		int i = -1;
		// Column and row come from dividing the offset by the cell pitch; then the point must fall
		// inside the thumbnail square itself, so gaps, padding and the caption line miss. With
		// left 0, gap 28 and thumbnail 84, x = 150 gives column (150-28)/112 = 1, whose cell spans
		// 140 to 223, so it hits.
		int j = (paramInt1 - this.bounds.left - this.gap)
				/ (this.thumbSize + this.gap);
		int k = (paramInt2 - this.bounds.top - this.scrollOffset - this.padding)
				/ this.rowHeight;
		if ((j >= 0) && (j <= this.columns - 1) && (k >= 0)) {
			int m = this.photos.size();
			int n = k * this.columns + j;
			if (n < m) {
				int i1 = this.bounds.left + this.gap;
				int i2 = i1 + j * (this.thumbSize + this.gap);
				int i3 = this.bounds.top + this.scrollOffset + this.padding;
				int i4 = i3 + k * this.rowHeight;
				if ((paramInt1 >= i2) && (paramInt1 < i2 + this.thumbSize)
						&& (paramInt2 >= i4) && (paramInt2 < i4 + this.cellHeight)) {
					return n;
				}
			}
		}

		return i;
	}

	/**
	 * Acts on the popup's choice for pendingIndex, hiding the popup first: entry 0 opens the
	 * photo's file in a full-screen ImagePreview overlay and returns without repainting, falling
	 * back to a repaint on failure; entry 1 removes the photo, marks the layout dirty and
	 * repaints.
	 */
	@Override
	public final void onItemClick(int paramInt, String paramString, Object paramObject) {
		if (paramObject == popupMenu) {
			if (paramInt == 0) {
				// 查看原始图
				popupMenu.dragging = false;
				if (pendingIndex != -1) {
					try {
						ImageInfo localImageInfo = null;
						synchronized (photos) {
							localImageInfo = (ImageInfo) photos.get(pendingIndex);
						}
						ImagePreview localImagePreview = new ImagePreview(false);
						localImagePreview.load(localImageInfo.file);
						TT365View.setOverlay(localImagePreview, true);
						return;
					} catch (Throwable localThrowable) {
						localThrowable.printStackTrace();
					}
				}
				this.postCanvasUpdate();
			} else if (paramInt == 1) {
				// 删除图片
				popupMenu.dragging = false;
				if (pendingIndex != -1) {
					try {
						synchronized (photos) {
							photos.remove(pendingIndex);
						}
					} catch (Throwable localThrowable) {
					}
					this.dirty = true;
				}
				this.postCanvasUpdate();
			}
		}
	}

	@Override
	public final void reset2() {
		// destroyed keeps scheduleRedraw from arming new timers after teardown; a failure
		// releasing one photo's frames does not stop the rest.
		this.destroyed = true;
		stopRedrawTimer();
		AnimatedImage.recycleFrame(this.closeIcon);
		this.closeIcon = null;
		AnimatedImage.recycleFrame(this.deleteIcon);
		this.deleteIcon = null;
		try {
			for (int i = 0; i < this.photos.size(); i += 1)
				try {
					ImageInfo.releaseFrames((ImageInfo) this.photos.get(i));
				} catch (Throwable localThrowable3) {
				}
		} catch (Throwable localThrowable2) {
		}
	}

	@Override
	public final void onError(String paramString) {
	}

	/**
	 * Wraps a returned file path as a new photo named after the file and adds it through the same
	 * checks, without an immediate repaint.
	 */
	@Override
	public final void onResult(String paramString, boolean paramBoolean) {
		ImageInfo localImageInfo = new ImageInfo();
		localImageInfo.file = new File(paramString);
		localImageInfo.caption = localImageInfo.file.getName();
		onImageLoaded(localImageInfo, 2, 100, false);
	}

	/**
	 * Arms a single 80 ms one-shot task holding this panel; does nothing after teardown or while
	 * one is already pending.
	 */
	public final void scheduleRedraw() {
		if ((this.destroyed) || (this.redrawTimer != null))
			return;
		this.redrawTimer = new Timer();
		this.redrawTask = new ScrollPaintTask(this);
		this.redrawTimer.schedule(this.redrawTask, 80L);
	}

	/**
	 * Runs when an upload reports a file. Only when the last photo's caption matches paramString
	 * is it removed, its preview saved, and a PhotoItem built from its size, frames, file and
	 * length added at the front of the owner's list; the photo total goes up by one and, inside a
	 * folder, the folder named currentName gets one more. uploader is cleared in every case, so
	 * the next added photo can enable the upload button again.
	 */
	@Override
	public final void onFinish(String paramString, long paramLong) {
		ImageInfo localImageInfo3;
		PhotoItem localPhotoItem;
		int i = this.photos.size();
		if (i > 0) {
			localImageInfo3 = (ImageInfo) this.photos.get(i - 1);
			if (paramString.equals(localImageInfo3.caption)) {
				this.photos.remove(i - 1);
				saveThumbnail(localImageInfo3);
				localPhotoItem = new PhotoItem();
				localPhotoItem.title = localImageInfo3.caption;
				localPhotoItem.groupId = localImageInfo3.width;
				localPhotoItem.priority = localImageInfo3.height;
				localPhotoItem.entry = new FrameCursor(localImageInfo3.frames);
				localPhotoItem.thumbFile = localImageInfo3.file;
				localPhotoItem.order = (int) localImageInfo3.file.length();
				// The full original is kept beside the preview only when it exceeds 150 pixels on
				// a side.
				if ((localImageInfo3.width > 150) || (localImageInfo3.height > 150)) {
					saveThumbnailMeta(localImageInfo3, localPhotoItem);
				}
				postCanvasUpdate();
				this.owner.owner.photos.add(0, localPhotoItem);
				this.owner.owner.dirty = true;

				TT365.photoCount += 1;
				try {
					if (this.owner.owner.parentPath != null) {
						for (i = 0; i < this.owner.owner.folders.size(); i += 1) {
							FolderItem localFolderItem = (FolderItem) this.owner.owner.folders
									.get(i);
							if (localFolderItem.name
									.equals(this.owner.owner.currentName)) {
								localFolderItem.count += 1;
								break;
							}
						}
					}
				} catch (Throwable localThrowable1) {
					localThrowable1.printStackTrace();
				}
			}
		}

		this.uploader = null;
	}

	@Override
	public final boolean isPlaying() {
		return false;
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	/**
	 * True only while the owner is the overlay shown by TT365View.
	 */
	@Override
	public final boolean isReady() {
		return (TT365View.overlay != null) && (TT365View.overlay == this.owner);
	}

	@Override
	public final Frame getController() {
		return this.bounds;
	}
}
