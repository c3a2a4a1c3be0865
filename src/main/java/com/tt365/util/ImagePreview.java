/*
 * Shows one image file in the area above ChatLayout.dividerY, with a close button and an optional
 * scale indicator in the strip below it. Pointer events go first to an open save panel, then to
 * the close button, then to an open scale menu. Only after that can a press on an image larger
 * than its area start a drag, which is queued as Layout events on TT365.touchDispatcher; onDrag
 * then moves the image along the chosen axis. A release that ends no drag opens the scale menu,
 * whose entries either open a FileSavePanel (which reports back through onItem) or rescale and
 * recentre the image. While draw finds a valid cursor it claims a tile and schedules a RedrawTask;
 * release stops that and frees the cursor.
 */
package com.tt365.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.CanvasRegion;
import com.tt365.ChatLayout;
import com.tt365.MenuListener;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public final class ImagePreview implements CanvasRegion, ItemClickListener, MenuListener, ItemListener, ScrollListener {
	/**
	 * bounds covers the whole screen; frame is the same rectangle cut to dividerY height, which
	 * makes it the image area, and it is handed to each tile as its clip.
	 */
	public Frame bounds = new Frame(), frame = new Frame();
	private File imageFile = null;
	private FrameCursor imageCursor = null;
	public int scrollX = 0;
	public int scrollY = 0;
	// 手势检测：最近一次触点坐标
	public int downX = 0;
	public int downY = 0;
	// 图片拖动相关
	public boolean touchActive = false;
	public boolean dragging = false;
	public int pendingScale = 0;
	public int frameCount = 0;
	public long touchDownTime = 0;
	public int tapCount = 0;
	public int maxScrollX = 0;
  /**
   * Drag displacement added to the centred imageLeft/imageTop when drawing; onItemClick resets
   * both to zero after a rescale.
   */
  public int offsetX = 0, offsetY = 0;
  /**
   * Image rectangle at the current scale, centred on the screen width and on dividerY, so it goes
   * negative when the image is larger than the area.
   */
  public int imageLeft=0, imageTop=0, imageWidth=0, imageHeight=0;
	/** 多尺寸菜单 */
	public ScrollableList scaleMenu = null;
	public int scalePercent = 100;
  /**
   * Once set, draw, scheduleRedraw and RedrawTask all stop doing work.
   */
  public boolean released = false;
	public CellView closeButton = new CellView("关闭", 0);
  public boolean needsLayout = true;
  /**
   * Set when a press outside the open menu closes it, so that the matching pointer-up does not
   * reopen the menu; it is cleared on the next press.
   */
  public boolean menuJustClosed = false;
  /**
   * 1 means horizontal and 2 means vertical, fixed by onPointerMove once a drag starts.
   */
  public int gestureMode = 0;
	/** 是否显示另存为菜单项 */
	public boolean saveAsEnabled = true;
	/** 缩放比例指示器 */
	public boolean showScale = false;
	public int indicatorValue = 30;
	public int indicatorWidth = 0;

	/** 保存面板 */
	public FileSavePanel savePanel = null;

	public ViewPool tilePool = null;
	/**
	 * Pool entries claimed in the current draw pass; a nonzero count at the end of draw schedules
	 * a redraw.
	 */
	public int tilesUsed = 0;
	public Timer redrawTimer = null;
  public RedrawTask refreshTask = null;

  public ImagePreview() {
		this(true);
	}

	/**
	 * With saveAs false the "另存为" entry is left out, and onItemClick then treats row 0 as a scale
	 * entry.
	 */
	public ImagePreview(boolean saveAs) {
		saveAsEnabled = saveAs;
		scaleMenu = new ScrollableList(0, ChatLayout.lineHeight, 0);
		scaleMenu.listener = this;
		scaleMenu.dragging = false;

		bounds.left = 0; bounds.width = ChatLayout.screenWidth;
		bounds.top = 0; bounds.height = ChatLayout.screenHeight;  // 全屏
		frame.set(bounds);
		frame.height = ChatLayout.dividerY;
	}

	/**
	 * Timer.cancel drops the pending task, and clearing both fields lets scheduleRedraw create a
	 * fresh timer. A task that still runs sees that refreshTask no longer matches it and quits.
	 */
	private void cancelRedraw() {
		try {
			if (redrawTimer != null) {
				redrawTimer.cancel();
			}
		} catch (Throwable ie) {}
		refreshTask = null;
		redrawTimer = null;
	}

	public final void scheduleRedraw() {
		if (released) return;
		// Only one run is pending at a time, so a request made while a timer exists is dropped;
		// each run uses a new Timer with a single 80 ms delay.
		if (redrawTimer == null) {
			redrawTimer = new Timer();
			refreshTask = new RedrawTask(this);
			redrawTimer.schedule(refreshTask, 80L);
		}
	}

	public final void release() {
		released = true;
		cancelRedraw();
		FrameCursor.release(imageCursor);
    imageCursor = null;
	}

	@Override
	public final void draw(Canvas g) {
		if (released) return;
		try {
			// REPLACE discards any clip left from an earlier pass.
			g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

			// 保存面板
			if (savePanel != null) {
				savePanel.draw(g);
				return;
			}

			// A full draw supersedes any pending run; a new one is scheduled at the end if a tile
			// was claimed.
			cancelRedraw();

			// Every tile is marked inactive first and then reclaimed from index 0 via tilesUsed,
			// so tiles not reused in this pass are skipped by RedrawTask.
			if (tilePool != null) {
				try {
					for (int i = 0; i < tilePool.size; i++) {
						Piece tile = ViewPool.get(tilePool, i);
						if (tile != null) tile.active = false;
					}
				} catch (Throwable ie) {}
			}
			tilesUsed = 0;

			// 关闭按钮布局
			if (needsLayout) {
				needsLayout = false;
				int labelWidth = (int) ChatLayout.sizePaint.measureText("关闭");
				int btnW = labelWidth + ChatLayout.lineHeight;
				int btnX = (ChatLayout.screenWidth - btnW) / 2;
				int btnH = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				int maxH = ChatLayout.screenHeight - ChatLayout.dividerY - 2;
				if (btnH > maxH) btnH = maxH;
				int btnY = ChatLayout.dividerY + (ChatLayout.screenHeight - ChatLayout.dividerY - btnH) / 2;
				closeButton.setBounds(btnX, btnY, btnW, btnH);
			}

			Paint fill = ChatLayout.getSizePaint();
			fill.setARGB(255, 64, 64, 64);
			g.drawRect(0, 0, ChatLayout.screenWidth, ChatLayout.dividerY, fill);

			// 绘制图片
			if (!FrameCursor.isEmpty(imageCursor)) {
				BitmapHolder frame = imageCursor.currentFrame();
				if (frame != null) {
					// Clipping to the image area keeps a large or dragged image off the strip; the
					// full-screen clip is restored right after.
					g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.dividerY, Region.Op.INTERSECT);
					frame.drawable.setBounds(offsetX + imageLeft, offsetY + imageTop,
						offsetX + imageLeft + imageWidth, offsetY + imageTop + imageHeight);
					frame.drawable.draw(g);
					g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

					if (FrameCursor.isValid(imageCursor)) {
						// At most one tile is claimed per pass, so tilesUsed is 0 or 1 after draw.
						int idx = tilesUsed;
						if (tilePool == null) tilePool = new ViewPool();
						Piece tile;
						if (idx < tilePool.size) {
							tile = ViewPool.get(tilePool, idx);
						} else {
							tile = new Piece(0);
							ViewPool.add(tilePool, tile);
						}
						tilesUsed++;

						tile.clip = this.frame;
						tile.cursor = this.imageCursor;
						tile.setBounds(offsetX + imageLeft, offsetY + imageTop, imageWidth, imageHeight);
						tile.active = true;
					}
				}
			}

			fill.setARGB(255, 192, 192, 192);
			g.drawRect(0, ChatLayout.dividerY, ChatLayout.screenWidth, ChatLayout.screenHeight, fill);

			closeButton.draw(g);

			// 缩放比例指示器
			if (showScale) drawScaleIndicator(g);

      if (scaleMenu != null && scaleMenu.dragging) {
				scaleMenu.draw(g);
			}

      if (tilesUsed > 0) {
				scheduleRedraw();
      }
		} catch (Throwable e) { e.printStackTrace(); }
  }

	// 缩放比例指示器
	public final void drawScaleIndicator(Canvas g) {
		if (!showScale) return;
		Paint p = ChatLayout.getSizePaint();
		// The width is measured for the first value and kept; it is not re-measured if
		// indicatorValue changes later.
		if (indicatorWidth == 0) {
			indicatorWidth = (int) p.measureText("" + indicatorValue) + 1;
		}
		p.setARGB(255, 192, 192, 192);
		g.drawRect(ChatLayout.lineHeight / 2, ChatLayout.dividerY,
			ChatLayout.lineHeight / 2 + indicatorWidth, ChatLayout.screenHeight, p);
		p.setARGB(255, 255, 0, 0);
		g.drawText("" + indicatorValue, ChatLayout.lineHeight / 2,
			ChatLayout.dividerY + (ChatLayout.screenHeight - ChatLayout.dividerY - ChatLayout.lineHeight) / 2 + ChatLayout.ascent, p);
	}

	//图片拖动
  @Override
  public final void onDrag(Layout evt) {
    // Moves by the distance since the previous event, then clamps so that at most a quarter of the
    // area can be left empty on either side. For example, with frame.top 0, frame.height 400,
    // imageHeight 600 and imageTop -100, offsetY is held within -200..200.
    if (evt == null) return;
    boolean scrolled = false;
    if (gestureMode == 2) {
      // 纵向拖动
      int delta = evt.top - downY;
      if (delta == 0) return;
      int newOffsetY = offsetY + delta;
      if (frame.height - newOffsetY - (imageTop - frame.top) > imageHeight + frame.height / 4)
        newOffsetY = frame.height - (imageTop - frame.top) - imageHeight - frame.height / 4;
      if (imageTop - frame.top + newOffsetY > frame.height / 4)
        newOffsetY = frame.height / 4 - (imageTop - frame.top);
      if (newOffsetY != offsetY) {
        offsetY = newOffsetY;
        scrolled = true;
      }
    } else if (gestureMode == 1) {
      // 横向拖动
      int delta = evt.left - downX;
      if (delta == 0) return;
      int newOffsetX = offsetX + delta;
      if (bounds.width - newOffsetX - (imageLeft - bounds.left) > imageWidth + bounds.width / 4)
        newOffsetX = bounds.width - (imageLeft - bounds.left) - imageWidth - bounds.width / 4;
      if (imageLeft - bounds.left + newOffsetX > bounds.width / 4)
        newOffsetX = bounds.width / 4 - (imageLeft - bounds.left);
      if (newOffsetX != offsetX) {
        offsetX = newOffsetX;
        scrolled = true;
      }
    }
    // Updated even when nothing moved, so each delta is measured from the latest event.
    downX = evt.left;
    downY = evt.top;
    if (scrolled) TT365.mainView.isReady2();
  }

  @Override
  public final void onRelease(Layout evt) {
	}

	/**
	 * The image starts centred at 100%. A failure, such as a cursor without frames, is only
	 * printed and can leave the fields partly set.
	 */
	public final void load(File file) {
		try {
			imageFile = file;
			scalePercent = 100;
			imageCursor = FrameCursor.load(imageFile);

			imageWidth = imageCursor.frames.width;
			imageHeight = imageCursor.frames.height;
			imageLeft = (ChatLayout.screenWidth - imageWidth)/2;
			imageTop = (ChatLayout.dividerY - imageHeight)/2;
		} catch (Throwable ex) {ex.printStackTrace();}
	}

	/**
	 * 另存为回调：把当前图片复制到目标路径
	 */
	@Override
	public final void onItem(String path, int length, boolean fromAlbum) {
		try {
			// Without an existing source this returns silently. insertRecord runs before the copy,
			// so the record is made even if the copy then throws and the dialog appears.
			if (imageFile == null || !imageFile.exists()) return;
			File target = new File(path);
			if (target.exists()) target.delete();
			target.createNewFile();
			TT365.insertRecord(target.getAbsolutePath());
			FileUtil.copyFile(imageFile, target);
		} catch (Throwable ex) {
			TT365.mainView.showDialog("保存失败！原因：" + ex.toString(), 0, null);
		}
	}

  // 关闭保存面板
  @Override
  public final void onDone() {
		// savePanel is cleared before reset2 so the next draw no longer routes to the panel.
		FileSavePanel node = this.savePanel;
		this.savePanel = null;
		TT365.mainView.isReady2();
		if (node != null) node.reset2();
  }

	@Override
	public final void onPointerDown(int dx, int dy) {
		menuJustClosed = false;
		if (savePanel != null) {
			savePanel.setSize(dx, dy);
			return;
		}
		// A press marks the button disabled; onPointerUp reads that as "pressed" and closes only
		// if the release is still inside the button.
		if (closeButton.containsPoint(dx, dy)) {
			closeButton.disabled = true;
			closeButton.drawToSurface();
			return;
		}
		// A press outside an open menu only closes it and consumes the event.
		if (scaleMenu.dragging) {
			if (scaleMenu.contains(dx, dy)) scaleMenu.onTouchDown(dx, dy);
			else {
				scaleMenu.dragging = false;
				menuJustClosed = true;
				TT365.mainView.isReady2();
			}
			return;
		}

		// 手势监听
		TT365.touchDispatcher.reset(this);

		// 图片超出显示区域时可拖动
    if (imageWidth > ChatLayout.screenWidth || imageHeight > ChatLayout.dividerY) {
      downY = dy;
      downX = dx;
      dragging = false;
      touchActive = true;
      TT365.touchDispatcher.setLimit(2);
      touchDownTime = System.currentTimeMillis();
      Layout ev = new Layout();
      ev.flags = 0;
      ev.left = dx;
      ev.top = dy;
      ev.index = (int) (System.currentTimeMillis() - touchDownTime);
      TT365.touchDispatcher.enqueue(ev);
    }
	}

	@Override
	public final void onPointerMove(int dx, int dy) {
		if (savePanel != null) {
			savePanel.setPosition(dx, dy);
			return;
		}

		if (!touchActive) return;

		// The axis is chosen only after the pointer moves more than lineHeight along an axis where
		// the image overflows. If both qualify, the larger move wins and a tie goes vertical; for
		// example, deltaY 50 and deltaX 60 with lineHeight 40 give horizontal.
		if (!dragging) {
			// 判断纵向或横向拖动
      int deltaY = dy > downY ? dy - downY : downY - dy;
      int deltaX = dx > downX ? dx - downX : downX - dx;

			int mode = -1;
      if (deltaY > ChatLayout.lineHeight && imageHeight > ChatLayout.dividerY) {
        mode = 2;
      }
      if (deltaX > ChatLayout.lineHeight && imageWidth > ChatLayout.screenWidth) {
        if (mode == -1) {
          mode = 1;
        } else if (deltaX > deltaY) {
          mode = 1;
        }
      }
      if (mode == -1) return;

      gestureMode = mode;
      TT365.touchDispatcher.setLimit(gestureMode);

			dragging = true;
		}

		// flags 1 marks a move, with index as the milliseconds since the press.
		Layout ev = new Layout();
		ev.flags = 1;
		ev.left = dx;
		ev.top = dy;
		ev.index = (int) (System.currentTimeMillis() - touchDownTime);
		TT365.touchDispatcher.enqueue(ev);
  }

	@Override
	public final void onPointerUp(int x, int y) {
		if (savePanel != null) {
			savePanel.setScroll(x, y);
			return;
		}
		if (menuJustClosed) return; // 过滤菜单关闭后的残留指针事件
		if (closeButton.disabled) {
			closeButton.disabled = false;
			closeButton.drawToSurface();
			if (closeButton.containsPoint(x, y)) {
				TT365View.popOverlay(true);
				this.release();
			}
			return;
		}
		if (scaleMenu.dragging) {
			scaleMenu.onRelease(x, y);
			return;
		}
		// Ending a drag queues a flags 2 event and does not open the menu.
		if (touchActive && this.dragging) {
			touchActive = false;
			this.dragging = false;
			Layout evRelease = new Layout();
			evRelease.flags = 2;
			evRelease.left = x;
			evRelease.top = y;
			evRelease.index = (int) (System.currentTimeMillis() - touchDownTime);
			TT365.touchDispatcher.enqueue(evRelease);
			return;
		}
		touchActive = false;
		this.dragging = false;

			final int MARGIN = 10;

      final boolean saveAs = saveAsEnabled;

			// The menu is built only for an image of positive size; otherwise the code goes
			// straight to the redraw.
			boolean lacksImage = FrameCursor.isEmpty(imageCursor)
        || imageCursor.frames.width <= 0 || imageCursor.frames.height <= 0;
			if (!lacksImage) {
				int imgW = imageCursor.frames.width;
				int imgH = imageCursor.frames.height;

				// maxScale is ten times the larger fit ratio, in integer division. Downscale
				// entries need both scaled sides of at least 100 px. For example, a 200x150 image
				// on a 480-wide screen with dividerY 600 gives 24 and 40, so maxScale is 40; every
				// upscale entry is offered, and among the downscales only 75% (150x112) qualifies.
				int maxScaleX = (ChatLayout.screenWidth * MARGIN) / imgW;
				int maxScaleY = (ChatLayout.dividerY * MARGIN) / imgH;
				int maxScale = maxScaleX > maxScaleY ? maxScaleX : maxScaleY;

				ArrayList items = new ArrayList();
        if (saveAs) items.add("另存为");
				items.add("缩放100%");
				if (imgW / MARGIN >= 100 && imgH / MARGIN >= 100) {
					items.add("缩放10%");
				}
				if (imgW / 4 >= 100 && imgH / 4 >= 100) {
					items.add("缩放25%");
				}
				if (imgW / 2 >= 100 && imgH / 2 >= 100) {
					items.add("缩放50%");
				}
				if (imgW * 3 / 4 >= 100 && imgH * 3 / 4 >= 100) {
					items.add("缩放75%");
				}
				if (maxScale >= 5) {
					items.add("缩放150%");
				}
				if (maxScale >= 10) {
					items.add("缩放200%");
				}
				if (maxScale >= 13) {
					items.add("缩放300%");
				}
				if (maxScale >= 16) {
					items.add("缩放400%");
				}
				if (maxScale >= 20) {
					items.add("缩放500%");
				}

				Object[] objSizes = items.toArray();
				String[] sizes = new String[objSizes.length];
				System.arraycopy(objSizes, 0, sizes, 0, sizes.length);
				scaleMenu.labels = sizes;
				boolean[] ar = new boolean[scaleMenu.labels.length];
				for (int i = 0; i < ar.length; i++) {
					ar[i] = false;
				}
				// Ticks the entry that matches the current scale, at most one.
				String check = "缩放" + scalePercent + "%";
				for (int i = 0; i < sizes.length; i++) {
					if (check.equals(sizes[i])) {
						ar[i] = true;
						break;
					}
				}
				scaleMenu.checked = ar;

        // Rows are 2 lineHeight tall. The height is rows times that plus 5, and the width is at
        // least 90 or the widest label plus 2 lineHeight.
        scaleMenu.setRowHeight(ChatLayout.lineHeight + ChatLayout.lineHeight);
        int h = scaleMenu.labels.length * (ChatLayout.lineHeight + ChatLayout.lineHeight) + 5;
        int w = 90;
        Paint fontM = ChatLayout.getPaintBelow1();
        for (int i = 0; i < scaleMenu.labels.length; i++) {
          int menuWidth = (int) fontM.measureText(scaleMenu.labels[i]);
          menuWidth += 2 * ChatLayout.lineHeight;
          if (w < menuWidth) {
            w = menuWidth;
          }
        }

        // The menu is placed near the release point, raised by a fifth of its height, then pushed
        // inside the screen width and above dividerY, with its height capped at dividerY - 2. For
        // example, h 400, dividerY 600 and y 500 give y 420, then 199.
        y -= h / 5;
        if (x + w > ChatLayout.screenWidth) {
          x = ChatLayout.screenWidth - w;
        }
        if (x < 0) x = 0;
        if (h > ChatLayout.dividerY - 1 - 1) {
          h = ChatLayout.dividerY - 1 - 1;
        }
        if (y + h > ChatLayout.dividerY - 1) {
          y = ChatLayout.dividerY - 1 - h;
        }
        if (y <= 0) y = 1;

        scaleMenu.setBounds(x, y, w, h);
        scaleMenu.dragging = true;
			}

				scaleMenu.redraw();
  }

	@Override
	public final void onItemClick(final int row, final String s, Object src) {
		if (src == scaleMenu) {
			if (row == 0 && saveAsEnabled) {
					// The panel covers the full bounds; the suggested name is a static field on
					// FileSavePanel.
					savePanel = new FileSavePanel(this, FileSavePanel.MODE_SAVE, 0);
					savePanel.setBounds4(bounds.left, bounds.top,
						bounds.left + bounds.width, bounds.top + bounds.height);
          if (imageFile != null) {
            FileSavePanel.inputName = imageFile.getName();
          }
					TT365.mainView.isReady2();
			} else {
				int reqPercent = 100;
				int[] sizeValues = new int[] {100, 10, 25, 50, 75, 150, 200, 300, 400, 500};
				for (int i = 0; i < sizeValues.length; i++) {
					if (s.equals("缩放" + sizeValues[i] + "%")) {
						reqPercent = sizeValues[i];
						break;
					}
				}
        // Starting at 1 leaves the flag of row 0 as it is.
        for (int i = 1; i < scaleMenu.checked.length; i++) {
          if (scaleMenu.labels[i].equals(s)) {
            scaleMenu.checked[i] = true;
          } else {
            scaleMenu.checked[i] = false;
          }
        }
				// Picking the current scale changes nothing and leaves the menu open. For example,
				// 75% of 800x600 gives 600x450.
				if (scalePercent != reqPercent) {
					scalePercent = reqPercent;
					if (reqPercent == 100) {
            imageWidth = imageCursor.frames.width;
            imageHeight = imageCursor.frames.height;
					} else {
            imageWidth = reqPercent * imageCursor.frames.width / 100;
            imageHeight = reqPercent * imageCursor.frames.height / 100;
					}

          imageLeft = (ChatLayout.screenWidth - imageWidth)/2;
          imageTop = (ChatLayout.dividerY - imageHeight)/2;
          offsetX = offsetY = 0;
          scaleMenu.dragging = false;

					TT365.mainView.isReady2();
				}
			}
		}
  }
}
