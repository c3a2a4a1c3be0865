/*
 * Shows one PhotoItem page at a time on a black area above a ThumbnailStrip. The user can pan a
 * page that is larger than that area by dragging, or tap to open a zoom and save-as popup list.
 * Pointer input goes first to an open FileSavePanel, then to the strip or the open zoom menu.
 * Otherwise it starts a drag whose events are queued on TT365.touchDispatcher and come back
 * through onDrag. selectPage either takes a page's frames at once or asks host.loadPages with this
 * viewer as callback, and onFinish then retries. draw registers the shown page as a Piece in
 * tileCache, and a PaintTask timer advances the active pieces every 80 ms.
 */
package com.tt365.album;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.CanvasRegion;
import com.tt365.ChatLayout;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileSavePanel;
import com.tt365.util.ItemListener;
import com.tt365.util.Frame;
import com.tt365.util.TaskCallback;
import com.tt365.util.Layout;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

/**
 * onItem receives a destination path and writes the shown page's frames there; onFinish and
 * onError end the asynchronous page loads that selectPage starts.
 */
public final class PageViewer implements CanvasRegion,
	ItemClickListener, ScrollListener, TaskCallback, ItemListener {
	
	/**
	 * Whole viewer area, placed at 0,0 by layoutViews; the toolbar occupies its bottom strip, and
	 * its height is subtracted wherever the page area is computed.
	 */
	public Frame bounds = new Frame();
	/**
	 * Same as bounds minus the toolbar height; draw uses it as the clip of the page's Piece so
	 * frames stay above the strip.
	 */
	public Frame contentBounds = new Frame();
	
	public PageListener host = null;
	public ArrayList pages = null; /*array of PhotoItem*/
	public ThumbnailStrip toolbar = null;
	/**
	 * Index into pages of the shown page, or -1 when none; selectPage does nothing when asked for
	 * the index already shown.
	 */
	public int currentIndex = -1;
	/**
	 * File of the last item that prepareItem accepted; its name seeds the save-as file name.
	 */
	private File cacheFile = null;
	
	/**
	 * Frames of the shown page; on a page switch or release they are freed only when they are not
	 * the same object as previousTile (the item's entry), which the item keeps.
	 */
	private com.tt365.util.FrameCursor currentTile = null;
	private com.tt365.util.FrameCursor previousTile = null;
	public int frameCount = 0;
	
	public int downSlop = 0;
	/**
	 * Start of the press, then overwritten with each drag event's position in onDrag, so each drag
	 * step moves the page only by the distance since the previous event.
	 */
	public int downX = 0, downY = 0;
	/**
	 * touching is set when a press lands outside the strip on a page that overflows the area;
	 * dragging is set once the pointer has moved more than a line height along an axis that can
	 * scroll.
	 */
	public boolean touching = false;
	public boolean dragging = false;
	public int lastScrollX = 0, lastScrollY = 0;
	/**
	 * Time of the press; each queued touch event carries the milliseconds elapsed since then in
	 * its index field.
	 */
	public long downTime = 0;
	
	public int zoomAnchorX = 0, zoomAnchorY = 0;
	
	/**
	 * Pan offset added to pageX/pageY when drawing; reset to 0 whenever the page or zoom changes.
	 */
	public int offsetX = 0, offsetY = 0;
	/**
	 * Top-left corner of the page centred in the area above the strip; negative when the page is
	 * larger than that area.
	 */
	public int pageX = 0, pageY = 0;
	/**
	 * Displayed page size, the frame size scaled by zoomPercent/100.
	 */
	public int pageWidth = 0, pageHeight = 0;
	
	/**
	 * Popup list of zoom levels and save-as; its dragging flag is used throughout as "menu is
	 * shown".
	 */
	public ScrollableList zoomMenu = null;
	public int zoomPercent = 100;
	
	/**
	 * Page that reset() selects.
	 */
	public int pendingIndex = -1;
	public boolean firstLayout = true;
	/**
	 * Set when a press outside the open zoom menu closed it, so that the matching release is
	 * ignored instead of reopening the menu.
	 */
	public boolean menuOpen = false;
	/**
	 * Axis chosen for the current drag: 2 is vertical and 1 is horizontal. It stays at its last
	 * value until the next drag chooses again.
	 */
	public int scrollAxis = 0;
	/**
	 * When true, the first zoom menu entry is save-as, and onItemClick treats index 0 as that
	 * entry.
	 */
	public boolean canSaveAs = true;
	
	/**
	 * Open save panel; while it is non-null it receives all pointer input and is the only thing
	 * drawn.
	 */
	public FileSavePanel overlay = null;
	
	/**
	 * Set by release(); afterwards scheduleRedraw starts nothing, and a pending PaintTask exits.
	 */
	public boolean released = false;
	/**
	 * Pool of reusable Piece objects; each draw deactivates all of them and then activates the
	 * first visibleTiles entries.
	 */
	public ViewPool tileCache = null;
	public int visibleTiles = 0;
	
	/**
	 * Non-null while a redraw is pending; scheduleRedraw starts a new timer only when this is
	 * null.
	 */
	public Timer redrawTimer = null;
	public PaintTask redrawTask = null;
	
	/**
	 * Marks the viewer released and stops any pending redraw. It then frees the current frames
	 * unless the item still owns them as its entry, resets and drops the strip, and asks the host
	 * to clear its cache.
	 */
	public final void release() {
		released = true;
		cancelRedraw();
		
		if (currentTile != null) {
			if (currentTile != previousTile) {
				com.tt365.util.FrameCursor.release(currentTile);
				currentTile = null;
			}
		}
		
		if (toolbar != null) {
			toolbar.reset2();
			toolbar = null;
		}
		
		if (host != null)
			host.clearCache();
	}
	
	/**
	 * When groupId and priority both lie in 1..150, the item's thumbFile and entry become the page
	 * directly; for example, groupId 3 with priority 10 takes this path, while groupId 0 goes to
	 * host.loadPage. On success the file and frames are recorded, and entry is remembered as
	 * previousTile so that later releases skip it. Without a host the result is false.
	 */
	private boolean prepareItem(PhotoItem item) {
		boolean ret = false;
		
		if (host != null) {
			
			if (item.groupId > 0 && item.groupId <= 150
					&& item.priority > 0 && item.priority <= 150) {
				
				item.file = item.thumbFile;
				item.thumb = item.entry;
				ret = true;
			} else {
				ret = host.loadPage(item);
			}
			
			if (ret) {
				cacheFile = item.file;
				currentTile = item.thumb;
				previousTile = item.entry;
			}
		}
		
		return ret;
	}
	
	/**
	 * Clears every page's checked flag, so a page whose load finished or failed can be requested
	 * again by selectPage; any error while iterating is ignored.
	 */
	private void clearDirtyFlags() {
		
		try {
			if (pages != null) {
				
				for (int index = 0; index < pages.size(); index++) {
					PhotoItem item = (PhotoItem) pages.get(index);
					if (item != null)
						item.checked = false;
				}
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Cancels the timer and drops both references, so that scheduleRedraw can start fresh; a task
	 * already running sees it is no longer redrawTask and neither animates nor reschedules.
	 */
	private void cancelRedraw() {
		
		try {
			if (redrawTimer != null)
				redrawTimer.cancel();
		} catch (Throwable e) {
		}
		
		redrawTask = null;
		redrawTimer = null;
	}
	
	/**
	 * One-shot 80 ms timer; because it is only created when none is pending, repeated draws never
	 * stack timers.
	 */
	public final void scheduleRedraw() {
		
		if (released == false) {
			
			if (redrawTimer == null) {
			
				redrawTimer = new Timer();
				redrawTask = new PaintTask(this);
				redrawTimer.schedule(redrawTask, 80);
			}
		}
	}
	
	/**
	 * True while the save panel or the zoom menu is shown; PaintTask stops animating in that case.
	 */
	public final boolean isBusy() {
		
		if (overlay != null)
			return true;
		
		if (zoomMenu.dragging)
			return true;
		
		return false;
	}
	
	/**
	 * Ignores the index already shown and indexes outside the list, including -1. Otherwise it
	 * resets zoom and pan and frees the old frames unless the item still owns them. It then shows
	 * the item at once if prepareItem succeeds, or else sends a single asynchronous load request.
	 */
	public final void selectPage(int position) {
		
		if (currentIndex != position
				&& position >= 0 && position <= pages.size() - 1) {
			
			currentIndex = position;
			toolbar.selectedIndex = position;
			
			PhotoItem item = (PhotoItem) pages.get(position);
			if (item != null) {
			
				com.tt365.util.FrameCursor old;
				
				old = currentTile;
				currentTile = null;
				zoomPercent = 100;
				offsetX = 0;
				offsetY = 0;
				
				if (old != null) {
					if (old != previousTile) {
						com.tt365.util.FrameCursor.release(old);
					}
				}
				
				// checked marks a load request already sent for this item, so no duplicate
				// requests go out until onFinish or onError clears the flags.
				if (item.checked == false) {
					
					if (prepareItem(item)) {
						
						pageWidth = currentTile.frames.width;
						pageHeight = currentTile.frames.height;
						
						// Centres the page; for example, bounds width 480 with page width 600
						// gives pageX = 0 + (480 - 600) / 2 = -60, so the page overflows by 60 on
						// each side.
						pageX = this.bounds.left
							+ (this.bounds.width - pageWidth) / 2;
						pageY = this.bounds.top
							+ (this.bounds.height - toolbar.bounds.height - pageHeight) / 2;
						
						TT365.mainView.isReady2();
					} else {
						
						ArrayList batch;
						
						batch = new ArrayList();
						// Stores the position plus one, so the first page stores 1 rather than 0.
						item.loadState = position + 1;
						batch.add(item);
						
						if (host != null) {
							// checked is set only when a request actually goes out; with no host
							// the item stays unchecked and is tried again on the next selection.
							item.checked = true;
							host.loadPages(batch, this);
						}
					}
				}
			}
		}
	}

	public void draw(Canvas canvas) {
		
		try {
			if (overlay != null) {
				overlay.draw(canvas);
				
			} else {
				
				// Any pending redraw is cancelled here and restarted at the end only if a piece is
				// active, so a frame with nothing animated leaves no timer running.
				cancelRedraw();
				
				if (tileCache != null) {
					
					try {
						// Deactivates every pooled piece; only the pieces this frame registers
						// stay active for PaintTask.
						for (int i = 0; i < tileCache.size; i++) {
							Piece piece;
							
							piece = ViewPool.get(tileCache, i);
							if (piece != null)
								piece.active = false;
						}
					} catch (Throwable e) {
					}
				}
				
				this.visibleTiles = 0;
				
				if (firstLayout)
					firstLayout = false;
				
				// REPLACE widens the clip to the whole screen so the viewer paints over any narrower
				// clip set by the caller.
				canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,
					Region.Op.REPLACE);
				
				Paint tmpPaint;
				
				ChatLayout.getSizePaint();
				// The paint's colour is set to black and then blue below, and it is left blue
				// after this method.
				tmpPaint = ChatLayout.getPaintBelow1();
				ChatLayout.getPaintBelow2();
				
				tmpPaint.setARGB(0xff, 0, 0, 0);
				canvas.drawRect(this.bounds.left, this.bounds.top,
					this.bounds.left + this.bounds.width,
					this.bounds.top + this.bounds.height - this.toolbar.bounds.height,
					tmpPaint);
				
				if (this.currentIndex >= 0 && this.currentIndex < this.pages.size()) {
					
					PhotoItem item;
					
					item = (PhotoItem) this.pages.get(this.currentIndex);
					
					if (item != null) {
					
						// Frames may be missing if they were freed or have not loaded yet, so each
						// draw tries to prepare them again.
						if (com.tt365.util.FrameCursor.isEmpty(item.thumb))
							this.prepareItem(item);
						
						if (com.tt365.util.FrameCursor.isEmpty(item.thumb) == false) {
						
							//draw fitted frame
							BitmapHolder frame = item.thumb.currentFrame();
							if (frame != null) {
								frame.drawable.setBounds(this.offsetX + this.pageX,
									this.offsetY + this.pageY,
									this.offsetX + this.pageX + this.pageWidth,
									this.offsetY + this.pageY + this.pageHeight);
								frame.drawable.draw(canvas);
								
								// Only frames that FrameCursor.isValid accepts get a Piece, so
								// only those keep the redraw timer running.
								if (com.tt365.util.FrameCursor.isValid(item.thumb)) {
																
									int tIndex;
									Piece valid;
									
									tIndex = this.visibleTiles;
									
									if (tileCache == null)
										tileCache = new ViewPool();
									
									// Reuses pool entries by position and grows the pool only when
									// this frame needs more pieces than before.
									if (tIndex < tileCache.size){
									
										valid = ViewPool.get(tileCache,
											tIndex);
									} else {
									
										valid = new Piece(0);
										ViewPool.add(tileCache, valid);
									}
									
									this.visibleTiles++;
									
									valid.clip = contentBounds;
									valid.cursor = item.thumb;
									valid.setBounds(this.offsetX + this.pageX,
										this.offsetY + this.pageY,
										this.pageWidth, this.pageHeight);
									
									valid.active = true;
								}
							}
						}//~! isEmpty(item.thumb)
					}//~!= null
					
				}//~in a valid range
				
				// Blue background behind the thumbnail strip.
				tmpPaint.setARGB(0xff, 0, 0, 255);
				canvas.drawRect(this.bounds.left, 
					this.bounds.top + this.bounds.height - this.toolbar.bounds.height,
					this.bounds.left + this.bounds.width,
					this.bounds.top + this.bounds.height, tmpPaint);
				
				this.toolbar.draw(canvas);
				
				if (this.zoomMenu.dragging)
					this.zoomMenu.draw(canvas);
				
				if (visibleTiles > 0)
					scheduleRedraw();
			}
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * The photo list is kept as given, and selectPage checks positions against its size at that
	 * time. The zoom menu starts hidden, and this viewer is its listener.
	 */
	public PageViewer(PageListener parent, ArrayList photos) {
		
		host = parent;
		pages = photos; /*array of PhotoItem*/
		
		toolbar = new ThumbnailStrip(this, 0);
		
		zoomMenu = new ScrollableList(0, ChatLayout.lineHeight, 0);
		zoomMenu.listener = this;
		zoomMenu.dragging = false;
	}
	
	/**
	 * Acts only when the area is not at the origin or its size changed, and it always places the
	 * viewer at 0,0. The toolbar is 2.5 line heights tall, at least 110 when the area is taller
	 * than 800 and at least 50 otherwise; with lineHeight 30 that gives 75, raised to 110 on a
	 * 1200-high area. contentBounds is then the area above it.
	 */
	public void layoutViews(int parentLeft, int parentTop, int parentWidth, int parentHeight) {
		
		int my_height;
		my_height = 110;
		
		if (this.bounds.left != 0 || this.bounds.top != 0
				|| this.bounds.width != parentWidth
				|| this.bounds.height != parentHeight) {
			
			this.bounds.left = 0;
			this.bounds.top = 0;
			this.bounds.width = parentWidth;
			this.bounds.height = parentHeight;
			
			my_height = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
			
			if (this.bounds.height > 800) {
				if (my_height < 110)
					my_height = 110;
			} else {
				if (my_height < 50)
					my_height = 50;
			}
			
			this.toolbar.setBounds4(0, (this.bounds.top + this.bounds.height - my_height),
				parentWidth, my_height);
			
			this.contentBounds.set(this.bounds);
			this.contentBounds.height = this.bounds.height - this.toolbar.bounds.height;
		}
	}

	/**
	 * Clears menuOpen first, so only the release that follows a menu-closing press is ignored.
	 */
	public void onPointerDown(int x, int y) {
		
		try {
			
			this.menuOpen = false;
			
			if (this.overlay != null) {
				this.overlay.setSize(x, y);
				
			} else {
				if ((this.zoomMenu.dragging)) {
				
					if (this.zoomMenu.contains(x, y)) {
						
						this.zoomMenu.onTouchDown(x, y);
						
					} else {
						
						//a tap outside closes the menu; its release is then ignored
						this.zoomMenu.dragging = false;
						this.menuOpen = true;
						TT365.mainView.isReady2();
					}
					
				} else {
					
					if (this.toolbar.bounds.containsPoint(x, y)) {
						
						this.toolbar.setSize(x, y);
						
					} else {
						
						// Any earlier drag state is reset on the dispatcher before a new press is
						// considered.
						TT365.touchDispatcher.reset(this);
						
						// Panning is armed only when the page overflows the area on some axis;
						// otherwise the press is left to onPointerUp, which treats it as a tap.
						if ((pageWidth > bounds.width || pageHeight > bounds.height - toolbar.bounds.height)) {
							
							this.downY = y;
							this.downX = x;
							this.dragging = false;
							this.touching = true;
							TT365.touchDispatcher.setLimit(2);
							
							this.downTime = System.currentTimeMillis();
							
							Layout event = new Layout();
							
							// flags 0 marks a press, 1 a move, and 2 the end of a drag.
							event.flags = 0;
							event.left = x;
							event.top = y;
							event.index = (int) (System.currentTimeMillis() - this.downTime);
								
							TT365.touchDispatcher.enqueue(event);
						}
					}
				}
			}
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Before a drag starts, movement must exceed one line height along an axis where the page
	 * overflows. Vertical is chosen first, but horizontal wins when it also qualifies and moved
	 * further. Example with lineHeight 30, dx 50 and dy 40, both axes overflowing: vertical
	 * qualifies (40 > 30) and is then replaced by horizontal because 50 > 40.
	 */
	public void onPointerMove(int x, int y) {
		
		if (this.overlay != null) {
			this.overlay.setPosition(x, y);
			
		} else if (this.toolbar.touchActive) {
			
			this.toolbar.setPosition(x, y);
			
		} else {
			
			if (this.touching) {
				
				int v_dist;
				int h_dist;
				
				if (this.dragging == false) {
				
					int wait;
					int tmp;
					
					wait = -1;
					
					if (y > this.downY) {
						tmp = y - this.downY;
					} else {
						tmp = this.downY - y;
					}
					
					v_dist = tmp;
					
					if (x > this.downX) {
						tmp = x - this.downX;
					} else {
						tmp = this.downX - x;
					}
					
					h_dist = tmp;
					
					//2 = vertical scrolling, 1 = horizontal scrolling
					if (v_dist > ChatLayout.lineHeight && this.pageHeight > this.bounds.height - this.toolbar.bounds.height) {
						
						wait = 2;
					}
					
					if (h_dist > ChatLayout.lineHeight && pageWidth > this.bounds.width) {
						
						if (wait == -1) {
							wait = 1;
							
						} else if (h_dist > v_dist) {
							
							wait = 1;
						}
					}
					
					// Returning here leaves dragging false, so small moves queue nothing and the
					// release counts as a tap.
					if (wait == -1)
						return;
					
					this.scrollAxis = wait;
					
					TT365.touchDispatcher.setLimit(this.scrollAxis);
					
					this.dragging = true;
				}
				
				Layout event = new Layout();
				
				event.flags = 1;
				event.left = x;
				event.top = y;
				event.index = (int) (System.currentTimeMillis() - this.downTime);
				
				TT365.touchDispatcher.enqueue(event);
			}
		}
	}

	/**
	 * A release after a drag queues the end event. A release without a drag builds and opens the
	 * zoom menu, provided the shown frames have a size.
	 */
	public void onPointerUp(int x, int y) {
		
		try {
			boolean isMoved;
		
			if (this.menuOpen == false) {
				
				if (this.overlay != null) {
					
					this.overlay.setScroll(x, y);
					
				} else if (this.toolbar.touchActive) {
					
					this.toolbar.setScroll(x, y);
					
				} else {
					
					if (zoomMenu.dragging) {
						
						this.zoomMenu.onRelease(x, y);
						
					} else {
						
						isMoved = dragging;
						
						if (touching && dragging) {
						
							touching = false;
							dragging = false;
						
							Layout event = new Layout();
						
							event.flags = 2;
							event.left = x;
							event.top = y;
							event.index = (int) (System.currentTimeMillis() - this.downTime);
						
							TT365.touchDispatcher.enqueue(event);
							
						} else {
							
							touching = false;
							dragging = false;
							
							int xFactor, yFactor;
							int factor;
							
							if (com.tt365.util.FrameCursor.isEmpty(currentTile) == false
									&& currentTile.frames.width > 0
									&& currentTile.frames.height > 0) {
								
								int max = 0;
								
								final int cw, ch;
								
								cw = currentTile.frames.width;
								ch = currentTile.frames.height;
								
								// Screen-to-frame ratios in tenths. For example, screen width 480
								// over frame width 960 gives 5, and dividerY 700 over height 350
								// gives 20. The larger value decides which enlargements are
								// offered: 20 allows every entry up to 500%.
								xFactor = ChatLayout.screenWidth * 10 / cw;
								yFactor = ChatLayout.dividerY * 10 / ch;
								
								max = xFactor > yFactor ? xFactor : yFactor;
								
								ArrayList actions;
								
								actions = new ArrayList();
								
								if (this.canSaveAs)
									actions.add("另存为");
								
								actions.add("缩放100%");
								
								// Reductions are offered only when the reduced frame is at least
								// 100 pixels on both sides. A 1200x800 frame at 10% would be
								// 120x80, so that entry is left out; at 25% it is 300x200, so that
								// entry is added.
								if (cw / 10 >= 100 && ch / 10 >= 100)
									actions.add("缩放10%");
								
								if (cw / 4 >= 100 && ch / 4 >= 100)
									actions.add("缩放25%");
								
								if (cw / 2 >= 100 && ch / 2 >= 100)
									actions.add("缩放50%");
								
								if (cw * 3 / 4 >= 100 && ch * 3 / 4 >= 100)
									actions.add("缩放75%");
								
								if (max >= 5)
									actions.add("缩放150%");
								
								if (max >= 10)
									actions.add("缩放200%");
								
								if (max >= 13)
									actions.add("缩放300%");
								
								if (max >= 16)
									actions.add("缩放400%");
								
								if (max >= 20)
									actions.add("缩放500%");
								
								String[] labels;
								int count;
								
								count = actions.size();
								
								labels = new String[count];
								
								for (int labelNo = 0; labelNo < count; labelNo++) {
									labels[labelNo] = (String) actions.get(labelNo);
								}
								
								boolean[] checkedArray;
								
								this.zoomMenu.labels = labels;
								
								checkedArray = new boolean[labels.length];
								
								for (factor = 0; factor < checkedArray.length; factor++) {
									checkedArray[factor] = false;
								}
								
								String selName;
								
								// Marks the entry equal to the current zoom; the 100% entry is
								// always present, so the default zoom always finds its match.
								selName = "缩放" + this.zoomPercent + "%";
								
								for (factor = 0; factor < count; factor++) {
									
									if (selName.equals(labels[factor])) {
										
										checkedArray[factor] = true;
										break;
									}
								}
								
								this.zoomMenu.checked = checkedArray;
						
								int menuWidth, menuHeight;
						
								// Rows are two line heights tall; the menu height is the rows plus
								// 5 pixels.
								menuHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
								this.zoomMenu.setRowHeight(menuHeight);
								menuHeight = this.zoomMenu.labels.length * menuHeight + 5;
						
								// The width starts at 90 and grows to the widest label plus two
								// line heights, which leaves room for padding and the check icon.
								menuWidth = 90;
						
								Paint paint = ChatLayout.getPaintBelow1();
						
								for (int labelNo = 0; labelNo < this.zoomMenu.labels.length; labelNo++) {
							
									String label = this.zoomMenu.labels[labelNo];
							
									xFactor = (int) paint.measureText(label);
							
									//more space for paddings, icon, ...
									xFactor += ChatLayout.lineHeight * 2;
							
									if (xFactor > menuWidth)
										menuWidth = xFactor;
								}
						
								xFactor = x;
								yFactor = y;
							
								// Places the menu a fifth of its height above the touch point. It
								// is then kept left of the right edge, at x 0 or more, above the
								// strip and at y 1 or more.
								yFactor -= menuHeight / 5;
							
								if (xFactor + menuWidth > this.bounds.left + this.bounds.width) {
									xFactor = this.bounds.left + this.bounds.width - menuWidth;
								}
								if (xFactor < 0)
									xFactor = 0;
														
								if (yFactor + menuHeight > this.bounds.top + this.bounds.height
										- this.toolbar.bounds.height - 1) {
									yFactor = this.bounds.top + this.bounds.height
										- this.toolbar.bounds.height - 1 - menuHeight;
								}
								if (yFactor <= 0)
									yFactor = 1;
						
								this.zoomMenu.setBounds(xFactor, yFactor, menuWidth, menuHeight);
								this.zoomMenu.dragging = true;
							}//~ currentTile has a valid size
							
							// Runs even when the frames have no size, in which case the menu stays
							// hidden.
							this.zoomMenu.redraw();
						}
					}//~not zoom menu
				}//~not overlay
				
			}//~not menuOpen
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry 0 opens the save panel when save-as is offered. Any other entry is matched against the
	 * zoom labels, falling back to 100 when none matches; the checks are updated and, if the zoom
	 * changed, the page is rescaled, recentred and unpanned. Example: an 800x600 frame at 25
	 * becomes 200x150, and in a 480x800 area with a 110 strip it sits at pageX 140 and pageY (690
	 * - 150) / 2 = 270.
	 */
	public void onItemClick(int index, String label, Object source) {
		
		if (source == this.zoomMenu) {
			
			if (index != 0 || !this.canSaveAs) {
				
				int newZoom = 100;
				int[] levels = {100, 10, 25, 50, 75, 150, 200, 300, 400, 500};
				
				for (int valNo = 0; valNo < levels.length; valNo++) {
					int level = levels[valNo];
					
					if (label.equals("缩放" + level + "%")) {
						newZoom = level;
						break;
					}
				}
				
				for (index = 1; index < this.zoomMenu.checked.length; index++) {
					
					if (this.zoomMenu.labels[index].equals(label)) {
						this.zoomMenu.checked[index] = true;
						
					} else {
						this.zoomMenu.checked[index] = false;
					}
				}
				
				if (this.zoomPercent != newZoom) {
					
					this.zoomPercent = (short) newZoom;
					
					if (newZoom == 100) {
						this.pageWidth = currentTile.frames.width;
						this.pageHeight = currentTile.frames.height;
						
					} else {
						
						this.pageWidth = currentTile.frames.width * newZoom / 100;
						this.pageHeight = currentTile.frames.height * newZoom / 100;
					}
					
					this.pageX = this.bounds.left
						+ (this.bounds.width - pageWidth) / 2;
					this.pageY = this.bounds.top
						+ (this.bounds.height - toolbar.bounds.height - pageHeight) / 2;
					
					this.offsetX = 0;
					this.offsetY = 0;
					
					this.zoomMenu.dragging = false;
					
					TT365.mainView.isReady2();
				}
				
			} else {//fileSaveAs
				
				// The save panel covers the whole viewer, and while it is open draw and all
				// pointer input go to it.
				this.overlay = new FileSavePanel(this, FileSavePanel.MODE_SAVE, 0);
					
				this.overlay.setBounds4(this.bounds.left, this.bounds.top,
					this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height);
				
				if (this.cacheFile != null) {
					String name;
					name = this.cacheFile.getName();
					// A name ending in .ttjpg is offered with .jpg instead, so "a.ttjpg" becomes
					// "a.jpg"; other names are offered unchanged.
					index = name.lastIndexOf(".ttjpg");
					if (index != -1)
						name = name.substring(0, index) + ".jpg";
					
					FileSavePanel.inputName = name;
				}
				
				TT365.mainView.isReady2();
			}
		}
	}
	
	/**
	 * Moves the page along the chosen axis by the distance since the last event, clamped so that
	 * at most a quarter of the area can show past either page edge. Example with height 800, strip
	 * 110, top 0, pageY -200 and pageHeight 1090: the upper clamp gives offsetY at most 200 -
	 * (-200) = 400, and the lower clamp gives at least 690 + 200 - 1090 - 200 = -400.
	 */
	public void onDrag(Layout event) {
		
		if (event == null)
			return;
		
		boolean changed = false;
		int newVal;
		int delta;
		
		if (this.scrollAxis == 2) {
			
			delta = event.top - this.downY;
			
			if (delta == 0)
				return;
			
			newVal = this.offsetY + delta;
		
			if ((this.bounds.height - this.toolbar.bounds.height
				- newVal - (this.pageY - this.bounds.top))
				> this.pageHeight + this.bounds.height / 4) {
				
				newVal = this.bounds.height - this.toolbar.bounds.height
					- (this.pageY - this.bounds.top) - this.pageHeight
					- this.bounds.height / 4;
			}
			
			if ((this.pageY - this.bounds.top + newVal) > this.bounds.height / 4) {
				
				newVal = this.bounds.height / 4 - (this.pageY - this.bounds.top);
			}
			
			if (newVal != this.offsetY) {
				
				this.offsetY = newVal;
				changed = true;
			}
			
		} else if ((this.scrollAxis == 1)) {
			
			delta = event.left - this.downX;
			
			if (delta == 0)
				return;
		
			newVal = this.offsetX + delta;
			
			if (this.bounds.width
				- newVal - (this.pageX - this.bounds.left)
				> this.pageWidth + this.bounds.width / 4) {
				
				newVal = this.bounds.width - (this.pageX - this.bounds.left)
					- this.pageWidth - this.bounds.width / 4;
			}
			
			if ((this.pageX - this.bounds.left + newVal) > this.bounds.width / 4) {
				
				newVal = this.bounds.width / 4 - (this.pageX - this.bounds.left);
			}
			
			if (newVal != this.offsetX) {
				
				this.offsetX = newVal;
				changed = true;
			}
		}
		
		// Updated even when the clamp kept the offset unchanged, so pulling past a limit does not
		// build up extra movement.
		this.downX = event.left;
		this.downY = event.top;
		
		if (changed) {
			
			TT365.mainView.isReady2();
		}
	}
	
	public void onRelease(Layout event) {
	}
	
	/**
	 * Clears the checked flags so the failed page can be requested again.
	 */
	public void onError(String source) {
		
		this.clearDirtyFlags();
	}
	
	/**
	 * Writes the shown page's frames to the given path, replacing any existing file, and registers
	 * the path with TT365.instance. Frames that FrameCursor.isValid accepts also get a "saving"
	 * toast; any failure is shown in a dialog with the exception text.
	 */
	public void onItem(String path, int index, boolean fail) {
		
		try {
			
			if (this.currentIndex >= 0
					&& this.currentIndex < this.pages.size()) {
				
				PhotoItem item;
				
				item = (PhotoItem) this.pages.get(this.currentIndex);
				
				if (item != null && item.thumb != null && item.thumb.frames != null
						&& item.thumb.frames.frames[0].drawable != null) {
					
					File dest = new File(path);
					
					if (dest.exists())
						dest.delete();
					
					dest.createNewFile();
					
					TT365 instance;
					
					instance = TT365.instance;
					
					instance.insertRecord(dest.getAbsolutePath());
					
					if (com.tt365.util.FrameCursor.isValid(item.thumb)) {
						
						TT365.mainView.showToast("保存中...");
					}
					
					AnimatedImage.saveImage(item.thumb.frames, dest);
				}//~item.thumb != null
			}
		} catch (Throwable t) {
			
			String text = "保存失败！原因：" + t.toString();
			
			TT365.mainView.showDialog(text, 0, null);
		}
	}

	public void onStart(long bytes) {
		
	}
	
	/**
	 * After a load finishes, clears the checked flags. If nothing is shown yet, it prepares the
	 * current page and centres it at 100% with no pan.
	 */
	public void onFinish(String callback, long response) {
		
		this.clearDirtyFlags();
		
		if (this.currentTile == null && this.currentIndex >= 0) {
			PhotoItem item;
			
			item = (PhotoItem) this.pages.get(this.currentIndex);
			if (item != null) {
				if (prepareItem(item)){
					
					this.zoomPercent = 100;
					this.offsetX = 0;
					this.offsetY = 0;
					
					this.pageWidth = currentTile.frames.width;
					this.pageHeight = currentTile.frames.height;
					
					this.pageX = this.bounds.left
						+ (this.bounds.width - pageWidth) / 2;
					this.pageY = this.bounds.top
						+ (this.bounds.height - toolbar.bounds.height - pageHeight) / 2;
					
					TT365.mainView.isReady2();
				}
			}
		}//~!currentTile
	}

	public void onProgress2(long uploaded) {
	
	}

	/**
	 * The overlay is cleared before the redraw request and the panel's release, so the next draw
	 * no longer uses the panel.
	 */
	public final void onDone() {
		FileSavePanel panel;
		
		panel = this.overlay;
		this.overlay = null;
		
		TT365.mainView.isReady2();
		
		if (panel != null) {
			panel.release();
		}
	}
	
	/**
	 * Setting currentIndex to -1 first stops selectPage from skipping pendingIndex when it equals
	 * the page already shown.
	 */
	public final void reset() {
		
		this.currentIndex = -1;
		
		TT365.mainView.isReady2();
		
		selectPage(pendingIndex);
	}
	
	/**
	 * True only while this viewer is the view's current overlay; PaintTask stops animating
	 * otherwise.
	 */
	public final boolean isActiveView() {
		
		return (TT365View.overlay != null)
			&& (TT365View.overlay == this);
	}
}
