/*
 * Shows a scrolling list of saved game records for one game type, read from a "qipus" folder under
 * the app data directory and sorted newest first. Touches arrive through setSize (press),
 * setPosition (move) and setScroll (release). A drag is passed to TT365.scroller, which calls back
 * onItemAction to move the list. A tap that is pressed and released on the same row opens a
 * three-item context menu. Its choice, reported to onItemClick, either opens the record in a game
 * panel for that type or posts a confirmation event, and reset and release2 then delete one file
 * or all of them. The list and header are painted by draw, and drawToSurface pushes that onto the
 * shared surface.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import com.tt365.board.SaveRecord;
import com.tt365.chess3.GameRecord;
import com.tt365.game2.RecordLoader;
import com.tt365.game2.SavedGame;
import com.tt365.game4.SaveLoader;
import com.tt365.board2.FilterPanel;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.io.File;
import java.util.ArrayList;

public final class QiPuPanel extends BaseView implements LayoutPanel, ItemClickListener, ListActionListener {
	public int state = 0;
	public Frame bounds = new Frame();
	public String gameType = null;
	public QiPuListener listener = null;
	public MoveType backButton = null;
	
	/**
	 * Held only while loadRecords scans the folder and builds the record list.
	 */
	public Object lock = new Object();	
	/**
	 * Null until the first load. It is replaced by a fresh array after every load or delete, so
	 * indices such as pendingIndex are only valid against the current array.
	 */
	public FileCacheItem[] records = null;
	public boolean dirty = true; // Needs relayout	
	public int headerHeight = 0;
	public int rowHeight = 0;
	public int totalHeight = 0;		
	public int selectedIndex = -1; // Index of pressed row
	public int pendingIndex = -1; // Index of row the context menu was opened for	
	/**
	 * Vertical shift of the rows in pixels. This class only ever sets it to zero or a negative
	 * value, so rows move up as the user scrolls down.
	 */
	public int scrollOffset = 0;	
	public int lastX = 0;
	public int lastY = 0;
	public boolean dragging = false;
	public boolean scrolled = false;
	public long pressTime = 0L;
	
	public boolean touchDown = false;
	public boolean busy = false;			
	public ScrollList contextMenu = null;
	
	/**
	 * Set when a press outside the open context menu closes it, so that the release belonging to
	 * the same touch is swallowed by setScroll.
	 */
	public boolean skipNextUp = false;
	/**
	 * Records whether the last confirmation posted was for deleting all records (release2) or only
	 * the pendingIndex record (reset).
	 */
	public boolean deleteAllPending = false;	
	
	/**
	 * Normalizes the short type codes to the names used both as the data subfolder and in every
	 * type dispatch below. Records are loaded eagerly, and the context menu is built hidden.
	 */
	public QiPuPanel(String type, QiPuListener listener, int mode) {
		// Lowercasing first means "CCH" is also mapped, to "cchess".
		this.gameType = type.toLowerCase();
		this.state = 0;
		if(this.gameType.equals("cch")) {
			this.gameType = "cchess";
		} else if(this.gameType.equals("ddz")) {
			this.gameType = "doudz";
		} else if(this.gameType.equals("ch")) {
			this.gameType = "chess";
		}
		this.listener = listener;
		this.backButton = new MoveType("\u8fd4\u56de", 2);
		setBottomItem(backButton);
		this.loadRecords();
		String[] menuItems = new String[]{"\u6253\u5f00", "\u5220\u9664", "\u5220\u9664\u5168\u90e8\u68cb\u8c31"};
		// pendingTap doubles as the menu's visibility flag throughout this class: draw paints the
		// menu and the touch handlers route to it only while it is true.
		this.contextMenu = new ScrollList(0);
		this.contextMenu.items = menuItems;
		this.contextMenu.anchor = -1;
		this.contextMenu.listener = this;
		this.contextMenu.pendingTap = false;
	}
	
	/**
	 * Reads every file under dataDir/<gameType>/qipus into a type-specific FileCacheItem. If that
	 * folder or its parent is missing, records is left unchanged. On an unexpected error it
	 * becomes an empty array.
	 */
	private void loadRecords() {
		try {
			ArrayList list = new ArrayList();
			synchronized(this.lock) {
				File gameDir = new File(TT365.dataDir, this.gameType);
				if(gameDir.exists()) {
					File qipuDir = new File(gameDir, "qipus");
					if(qipuDir.exists()) {
						File[] files = qipuDir.listFiles();
						if(files != null) {
							for(int i = 0; i < files.length; ++i) {
								if(files[i].isFile()) {
									// Files shorter than 25 bytes are skipped, as is any file with
									// the wrong suffix. For example, a 30-byte "a.xq" is loaded
									// for cchess but ignored for ncchess, which expects ".qp".
									int length = (int)files[i].length();
									String extension = ".qp";
									if(this.gameType.equals("cchess")) {
										extension = ".xq";
									}
									if(length >= 25 && files[i].getAbsolutePath().endsWith(extension)) {
										// Types without a branch here, such as "doudz", produce no
										// record, so their list stays empty.
										FileCacheItem record = null;
										if(this.gameType.equals("cchess")) {
											record = new GameRecord();
										} else if(this.gameType.equals("chess")) {
											record = new SaveRecord();
										} else if(this.gameType.equals("go")) {
											record = new SavedGame();
										} else if(this.gameType.equals("hbq")) {
											record = new com.tt365.game3.GameRecord();
										} else if(this.gameType.equals("junqi")) {
											record = new com.tt365.chess2.SaveFile();
										} else if(this.gameType.equals("ncchess")) {
											record = new com.tt365.chess3.GameRecord();
										} else if(this.gameType.equals("sg")) {
											record = new com.tt365.game4.SaveFile();
										} else if(this.gameType.equals("tiaoqi")) {
											record = new com.tt365.board2.GameRecord();
										} else if(this.gameType.equals("wzq")) {
											record = new com.tt365.chess4.GameRecord();
										}
										if(record != null) {
											// cacheFile is set before loadFrom because the sort
											// and the delete paths rely on it. A file that fails
											// to parse is logged and left out of the list.
											try {
												record.cacheFile = files[i];
												record.loadFrom(files[i]);
												list.add(record);
											} catch(Throwable t) {
												t.printStackTrace();
											}
										}
									}
								}
							}
						}
						// Copies the loaded records into an array. Then a pairwise swap sort puts
						// larger lastModified first, and records without a cacheFile are moved
						// behind those that have one.
						int count = list.size();
						this.records = new FileCacheItem[count];
						for(int i = 0; i < count; ++i) {
							this.records[i] = ((FileCacheItem)list.get(i));
						}
						// Newest files first
						for(int i = 0; i < count; ++i) {
							for(int j = i + 1; j < count; ++j) {
								FileCacheItem first = this.records[i];
								FileCacheItem second = this.records[j];
								if(second != null && second.cacheFile != null) {
									if(first != null && first.cacheFile != null) {
										if(second.cacheFile.lastModified() > first.cacheFile.lastModified()) {
											this.records[i] = this.records[j];
											this.records[j] = first;
										}
									} else {
										this.records[i] = this.records[j];
										this.records[j] = first;
									}
								}
							}
						}
						return;
					}
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
			this.records = new FileCacheItem[0];
		}
	}
	
	@Override
	public final void layoutTopBox() {
	}
	
	@Override
	public final void setSize(int x, int y) {
		this.touchDown = true;
		// Below dividerY is the bottom bar. Disabling bottomBox marks the press so that the
		// release in setScroll can check for the back button.
		if(y >= dividerY) {
			if(this.hitTest(x, y) == 1) {
				this.bottomBox.disabled = true;
				this.bottomBox.drawToSurface();
			}
		} else if(this.contextMenu.pendingTap) {
			if(this.contextMenu.contains(x, y)) {
				this.contextMenu.onTouchDown(x, y);
			} else {
				this.contextMenu.pendingTap = false;
				// The menu closes on this press, and the matching release must not be taken as a
				// tap on a row.
				this.skipNextUp = true;
				this.drawToSurface();
			}
		} else {
			TT365.scroller.beginSession(this);
			if(y >= this.bounds.top + this.headerHeight) {
				// Row under the finger. For example, with top 40, header 22, rowHeight 40,
				// scrollOffset -80 and y 100: (100-40-22+80)/40 = 2. An index past the last record
				// becomes -1 and highlights nothing.
				int index = (y - this.bounds.top - this.headerHeight - this.scrollOffset) / this.rowHeight;
				if(index > this.records.length - 1) {
					index = -1;
				}
				if(index != -1) {
					this.selectedIndex = index;
					this.drawToSurface();
				}
				this.lastX = x;
				this.lastY = y;
				this.scrolled = false;
				this.dragging = true;
				TT365.scroller.setAxis(2);
				// pressTime is the base for the elapsed times sent with later move and release
				// points.
				this.pressTime = System.currentTimeMillis();
				Layout event = new Layout();
				event.flags = 0;
				event.left = x;
				event.top = y;
				event.index = 0;
				// flags 0 marks this as the first point of the drag for the scroller. Flags 1
				// marks a move and flags 2 a release.
				TT365.scroller.addPoint(event);
			}
		}
	}
	
	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		if(this.bounds.left != left || this.bounds.top != top || this.bounds.width != width || this.bounds.height != height) {
			this.bounds.left = left;
			this.bounds.top = top;
			this.bounds.width = width;
			this.bounds.height = height;
			this.dirty = true;
		}
	}
	
	@Override
	public final void onItemClick(int which, String text, Object source) {
		try {
			if(source == this.contextMenu) {
				this.contextMenu.pendingTap = false;
				LayoutPanel panel;
				if(which == 0) {
					// Open the selected record
					this.busy = false;
					FileCacheItem selectedRecord = this.records[this.pendingIndex];
					panel = null;
					// Each game type has its own loader, which builds a panel from the record. An
					// unmatched type leaves panel null and nothing happens.
					if(this.gameType.equals("cchess")) {
						panel = (new com.tt365.chess3.GameLoader(selectedRecord)).game;
					} else if(this.gameType.equals("chess")) {
						panel = (new com.tt365.board.GameSession(selectedRecord)).game;
					} else if(this.gameType.equals("go")) {
						panel = (new RecordLoader(selectedRecord)).game;
					} else if(this.gameType.equals("hbq")) {
						panel = (new com.tt365.game3.GameSession(selectedRecord)).board;
					} else if(this.gameType.equals("junqi")) {
						panel = (new com.tt365.chess2.GameLoader(selectedRecord)).game;
					} else if(this.gameType.equals("ncchess")) {
						panel = (new com.tt365.chess3.GameLoader(selectedRecord)).game;
					} else if(this.gameType.equals("sg")) {
						panel = (new SaveLoader(selectedRecord)).state;
					} else if(this.gameType.equals("tiaoqi")) {
						panel = (new FilterPanel(selectedRecord)).game;
					} else if(this.gameType.equals("wzq")) {
						panel = (new com.tt365.chess4.GameLoader(selectedRecord)).game;
					}
					if(panel != null) {
						// Captured before the new panel is added, so it still refers to the panel
						// that was showing.
						LayoutPanel previous = TT365View.getSelectedListener();
						panel.setBounds4(0, TT365.topBarHeight, screenWidth, screenHeight - TT365.topBarHeight);
						ListItem item = new ListItem(panel, "\u6253\u8c31");
						item.flag = 5;
						TT365View.addPanel(item);
						int count = TT365View.panelCount();
						// Makes the new panel the current one. mainView.stage is reset only when
						// the index actually changes.
						if(TT365View.currentIndex != count - 1) {
							TT365View.currentIndex = count - 1;
							TT365.mainView.stage = 0;
						}
						TT365View.mode = TT365View.waitType;
						TT365.mainView.isReady2();
						if(previous != null) {
							previous.setEnabled(true);
						}
						return;
					}
				} else if(which == 1) {   // Delete this game record
					// Builds the same "n. filename" label that draw shows for the row, then asks
					// for confirmation. The deletion itself is done later by reset.
					FileCacheItem record = this.records[this.pendingIndex];
					String label = new StringBuilder(String.valueOf(this.pendingIndex + 1)).append(". ").append(record.getFileName()).toString();
					this.deleteAllPending = false;
					// Storing this panel lets the confirmation handling find it again.
					TT365.layoutStore = this;
					TT365.mainView.postEvent("TT_AskDia2", "QiPuDel:" + label);
					return;
				} else if(which == 2) {   // Delete all saved games
					this.deleteAllPending = true;
					TT365.layoutStore = this;
					TT365.mainView.postEvent("TT_AskDia2", "QiPuDel:all");
					return;
				} else {
					// Any other index just refreshes the main view.
					TT365.mainView.isReady2();
				}
			}
		} catch(Throwable t) {
		}
	}
	
	@Override
	public final void draw(Canvas canvas) {
		// The REPLACE clip widens the clip to the full screen first. The INTERSECT clip then limits
		// the list drawing to bounds.
		canvas.clipRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
		canvas.clipRect((float)this.bounds.left, (float)this.bounds.top, (float)(this.bounds.left + this.bounds.width), (float)(this.bounds.top + this.bounds.height), Region.Op.INTERSECT);
		Paint paint = sizePaint;
		Paint smallPaint = paintBelow1;
		paint.setARGB(255, 0, 0, 0);
		canvas.drawRect((float)this.bounds.left, (float)this.bounds.top, (float)(this.bounds.left + this.bounds.width), (float)(this.bounds.top + this.bounds.height), paint);
		try {
			// Loads lazily when a delete has cleared the records. If the folder is missing, the
			// list is shown empty instead of null.
			if(this.records == null) {
				try {
					this.loadRecords();
				} catch(Throwable t) {
				}
			}
			if(this.records == null) {
				this.records = new FileCacheItem[0];
			}
			if(this.dirty && this.dirty) {
				this.dirty = false;
				this.layoutHints();
				// For example, lineHeight 20 and lineHeightBelow1 14 give a header of 22 and rows
				// of 40. Ten records then make totalHeight 400.
				this.headerHeight = lineHeight + 2;
				this.rowHeight = lineHeight + lineHeightBelow1 + 6;
				int count;
				if(this.records != null) {
					count = this.records.length;
				} else {
					count = 0;
				}
				this.totalHeight = count * this.rowHeight;
				this.scrollOffset = 0;
			}
			int rowY = this.bounds.top + this.scrollOffset;
			rowY = this.headerHeight + rowY;
			for(int i = 0; i < this.records.length; ++i) {
				// Rows whose bottom lies above headerHeight are not painted, but rowY still
				// advances past them.
				if(this.rowHeight + rowY >= this.headerHeight) {
					// Stops at the bottom of bounds minus the bottom-bar height (screenHeight -
					// dividerY), so rows never paint over that bar.
					if(rowY >= this.bounds.top + this.bounds.height - (screenHeight - dividerY)) {
						break;
					}
					FileCacheItem record = this.records[i];
					// The pressed row is blue and odd rows get a dark stripe. Even rows keep the
					// black background.
					if(this.selectedIndex == i) {
						paint.setARGB(255, 0, 0, 255);
						canvas.drawRect(0.0F, (float)rowY, (float)screenWidth, (float)(this.rowHeight + rowY), paint);
					} else if(i % 2 == 1) {
						paint.setARGB(255, 32, 32, 32);
						canvas.drawRect(0.0F, (float)rowY, (float)screenWidth, (float)(this.rowHeight + rowY), paint);
					}
					// Centers the two text lines in the row. With the sizes above, (40-20-2-14)/2
					// = 2 pixels of top margin, and the second line starts lineHeight+2 lower.
					int textY = (this.rowHeight - lineHeight - 2 - lineHeightBelow1) / 2 + rowY;
					paint.setARGB(255, 255, 255, 255);
					// Draw record number + filename
					canvas.drawText((new StringBuilder(String.valueOf(i + 1))).append(". ").append(record.getFileName()).toString(), 2.0F, ascent + textY, paint);
					int labelY = textY + (lineHeight + 2);
					smallPaint.setARGB(255, 0, 128, 128);
					// Draw record label
					canvas.drawText(record.label, 2.0F, labelY + ascentBelow1, smallPaint);
				}
				rowY += this.rowHeight;
			}
			// The bar is drawn only when the content is taller than the visible list height V =
			// bounds.height - header - bottom bar.
			if(this.totalHeight > 0 && this.totalHeight > this.bounds.height - this.headerHeight - (screenHeight - dividerY)) {
				// Position and length are scaled by V/totalHeight. For example, with V 300,
				// totalHeight 600 and scrollOffset -150, the bar starts 75 below the header and is
				// 150 long. The length never goes below 5.
				int barTop = this.bounds.top + this.headerHeight + -this.scrollOffset * (this.bounds.height - this.headerHeight - (screenHeight - dividerY)) / this.totalHeight;
				int barLength = (this.bounds.height - this.headerHeight - (screenHeight - dividerY)) * (this.bounds.height - this.headerHeight - (screenHeight - dividerY)) / this.totalHeight;
				int barHeight = barLength < 5 ? 5 : barLength;
				int barWidth = TT365.getColumnCount();
				paint.setARGB(255, 132, 132, 132);
				canvas.drawRect((float)(this.bounds.left + this.bounds.width - 1 - barWidth), (float)barTop, (float)(this.bounds.left + this.bounds.width - 1), (float)(barHeight + barTop), paint);
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
		smallPaint.setARGB(255, 0, 134, 132);
		// The header is drawn after the rows, so it covers any row that has scrolled up beneath
		// it.
		canvas.drawRect((float)this.bounds.left, (float)this.bounds.top, (float)(this.bounds.left + this.bounds.width), (float)(this.bounds.top + this.headerHeight), smallPaint);
		smallPaint.setARGB(255, 255, 255, 0);
		canvas.drawText((new StringBuilder("\u68cb\u8c31\u603b\u6570\uff1a")).append(this.records.length).toString(), 2.0F, this.bounds.top + (this.headerHeight - lineHeightBelow1) / 2 + ascentBelow1, smallPaint);
		// The full-screen clip lets the context menu extend outside the list bounds.
		canvas.clipRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
		if(this.contextMenu.pendingTap) {
			this.contextMenu.draw(canvas);
		}
		super.draw(canvas);
	}
	
	@Override
	public final void onItemAction(Layout event, int mode) {
		int offset = 0;
		if(event != null) {
			int delta = event.height;
			if(delta != 0) {
				// A positive sum leaves offset at 0, which pins the first row to the top.
				int newOffset = delta + this.scrollOffset;
				if(newOffset <= 0) {
					// Keep the last row from scrolling above the visible area
					if(this.bounds.height - this.headerHeight - (screenHeight - dividerY) - newOffset > this.totalHeight) {
						// For example, V 300, totalHeight 600, scrollOffset -250 and delta -100
						// give -350. Since 300+350 > 600, it is clamped to -300.
						newOffset = this.bounds.height - this.headerHeight - (screenHeight - dividerY) - this.totalHeight;
						// When the list is shorter than V, the clamp is positive and the offset
						// stays 0.
						if(newOffset <= 0) {
							offset = newOffset;
						}
					} else {
						offset = newOffset;
					}
				}
				// Redraws only when the offset really changes.
				if(this.scrollOffset != offset) {
					this.scrollOffset = offset;
					this.drawToSurface();
				}
			}
		}
	}
	
	@Override
	public final void setVisible(boolean visible) {
	}
	
	public final void release2() {
		// Delete all records
		try {
			// Each file is deleted on its own. One failure is logged and the loop goes on with the
			// rest.
			for(int i = this.records.length - 1; i >= 0; --i) {
				try {
					FileCacheItem record = this.records[i];
					if(record.cacheFile.exists()) {
						record.cacheFile.delete();
					}
					// Chinese-chess records also have a sibling with the same base name. For
					// example, "/d/a.xq" also removes "/d/a.xqf".
					if(this.gameType.equals("cchess") || this.gameType.equals("ncchess")) {
						String path = record.cacheFile.getAbsolutePath();
						if(path != null) {
							int dot = path.lastIndexOf(".");
							if(dot != -1) {
								path = (new StringBuilder(String.valueOf(path.substring(0, dot)))).append(".xqf").toString();
								File xqfFile = new File(path);
								if(xqfFile.exists()) {
									xqfFile.delete();
								}
							}
						}
					}
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
			// Rereads the folder rather than editing the array, so the list shows what remains on
			// disk.
			this.pendingIndex = -1;
			this.records = null;
			this.loadRecords();
			this.dirty = true;
			this.drawToSurface();
			return;
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public final void setEnabled(boolean enabled) {
	}
	
	@Override
	public final void setPosition(int x, int y) {
		if(this.dragging) {
			if(!this.scrolled) {
				int distance = y > this.lastY ? y - this.lastY : this.lastY - y;
				if(distance < lineHeight) {
					return;
				}
				// Once the threshold is crossed, the highlight is dropped so that the release
				// cannot open the menu.
				this.selectedIndex = -1;
				this.scrolled = true;
			}
			this.lastX = x;
			this.lastY = y;
			Layout event = new Layout();
			event.flags = 1;
			event.left = x;
			event.top = y;
			// Elapsed milliseconds since the press let the scroller derive the speed.
			event.index = (int)(System.currentTimeMillis() - this.pressTime);
			TT365.scroller.addPoint(event);
		}
	}
	
	/**
	 * Deletes only the record at pendingIndex, plus its .xqf sibling for chess types. It then
	 * reloads the list, and does nothing when no row is pending.
	 */
	public final void reset() {
		// Delete the selected file
		try {
			if(this.pendingIndex != -1) {
				try {
					FileCacheItem record = this.records[this.pendingIndex];
					if(record.cacheFile.exists()) {
						record.cacheFile.delete();
					}
					if(this.gameType.equals("cchess") || this.gameType.equals("ncchess")) {
						String path = record.cacheFile.getAbsolutePath();
						if(path != null) {
							int dot = path.lastIndexOf(".");
							if(dot != -1) {
								path = (new StringBuilder(String.valueOf(path.substring(0, dot)))).append(".xqf").toString();
								File xqfFile = new File(path);
								if(xqfFile.exists()) {
									xqfFile.delete();
								}
							}
						}
					}
				} catch(Throwable t) {
					t.printStackTrace();
				}
				this.pendingIndex = -1;
				this.records = null;
				this.loadRecords();
				this.dirty = true;
				this.drawToSurface();
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public final void setScroll(int x, int y) {
		this.touchDown = false;
		// Consumes the release whose press just closed the context menu.
		if(this.skipNextUp) {
			this.skipNextUp = false;
			return;
		} else if(this.bottomBox.disabled) {
			this.bottomBox.disabled = false;
			this.bottomBox.drawToSurface();
			if(1 == this.hitTest(x, y)) {
				MoveType item = this.bottomItem;
				if(item != null && item == this.backButton && this.listener != null) {
					this.listener.onBack2();
				}
			}
		} else {
			// A drag inside the menu belongs to the menu.
			if(this.contextMenu.dragging) {
				this.contextMenu.onTouchUp(y);
				return;
			}
			// Sends the final point so the scroller can finish the drag.
			if(this.dragging && this.scrolled) {
				this.dragging = false;
				this.scrolled = false;
				Layout event = new Layout();
				event.flags = 2;
				event.left = x;
				event.top = y;
				event.index = (int)(System.currentTimeMillis() - this.pressTime);
				TT365.scroller.addPoint(event);
				return;
			} else {
				// Tap: the row under the release is computed as in setSize. The menu opens only if
				// it matches the row highlighted at the press.
				int pressedIndex = this.selectedIndex;
				this.selectedIndex = -1;
				int index = (y - this.bounds.top - this.headerHeight - this.scrollOffset) / this.rowHeight;
				if(index > this.records.length - 1) {
					index = -1;
				}
				if(pressedIndex != -1) {
					if(pressedIndex == index) {
						this.pendingIndex = pressedIndex;
						try {
							if(this.contextMenu != null && this.contextMenu.pendingTap) {
								this.contextMenu.pendingTap = false;
							}
							// With lineHeight 20, each menu item is 40 high and the three-item
							// menu is 125 high. Its width is the larger of 65 and 2*lineHeight
							// plus the widest item text.
							int itemHeight = lineHeight + lineHeight;
							this.contextMenu.setItemHeight(itemHeight);
							int menuHeight = itemHeight * this.contextMenu.items.length + 5;
							int menuWidth = 65;
							Paint smallPaint = paintBelow1;
							for(int i = 0; i < this.contextMenu.items.length; ++i) {
								int itemWidth = lineHeight * 2 + (int)smallPaint.measureText(this.contextMenu.items[i]);
								menuWidth = menuWidth >= itemWidth ? menuWidth : itemWidth;
							}
							// Place the menu left of the touch point, inside the list area
							int menuX = x - menuWidth;
							if(screenWidth - menuX - menuWidth < 70) {
								menuX = screenWidth - menuWidth - 70;
							}
							// Places the touch point about a fifth of the way down the menu.
							int menuY = y - menuHeight / 5;
							int minY = TT365.topBarHeight + 1;
							int maxY = dividerY;
							if(menuX + menuWidth > screenWidth) {
								menuX = screenWidth - menuWidth;
							}
							if(menuX < 4) {
								menuX = 4;
							}
							int width = menuX + menuWidth > screenWidth ? screenWidth : menuWidth;
							// The menu is kept between the top bar and dividerY. It is shortened
							// if taller than that band and moved up if it would cross dividerY.
							if(menuHeight > maxY - minY) {
								menuHeight = maxY - minY;
							}
							if(menuY < minY) {
								menuY = minY;
							}
							if(menuY + menuHeight > maxY) {
								menuY = maxY - menuHeight;
							}
							this.contextMenu.setBounds(menuX, menuY >= minY ? menuY : minY, width, menuHeight);
							this.contextMenu.pendingTap = true;
						} catch(Throwable t) {
							Log.i("KKK", "ex1=" + t.toString());
							t.printStackTrace();
						}
					}
					// Redraws whenever a row was highlighted, so the highlight is cleared even
					// when no menu opens.
					this.drawToSurface();
				}
				this.dragging = false;
				this.scrolled = false;
				return;
			}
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
		try {
			if(TT365.surfaceView != null && (TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames)) {
				if(TT365.surfaceView.stage < 3) {
					TT365.surfaceView.isReady2();
				} else {
					Canvas canvas = null;
					boolean locked = false;
					try {
						canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
						if(canvas != null) {
							locked = true;
							this.draw(canvas);
						}
					} catch(Throwable t) {
					}
					// Posts only a canvas that was actually locked. Otherwise the holder would be
					// asked to unlock nothing.
					if(locked) {
						try {
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						} catch(Throwable t) {
						}
					}
				}
			}
		} catch(Throwable t) {
		}
	}
	
	@Override
	public final boolean isPlaying() {
		return true;
	}
	
	@Override
	public final boolean isReady() {
		return true;
	}
	
	@Override
	public final void release() {
	}
	
	@Override
	public final Frame getController() {
		Frame area = new Frame();
		area.left = 0;
		area.top = TT365.topBarHeight;
		area.width = screenWidth;
		area.height = screenHeight - area.top;
		return area;
	}
}
