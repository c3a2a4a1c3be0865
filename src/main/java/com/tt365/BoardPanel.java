/*
 * Splits a rectangular panel between a file tree and an image crop view, with a draggable 3-pixel
 * splitter bar between them. setBounds4 stores the panel rectangle and picks a stacked or
 * side-by-side layout from its aspect ratio. draw clips each child to its own rectangle and paints
 * the splitter last. Pointer input arrives through setSize (press), setPosition (move) and
 * setScroll (release), which route it in priority order to a splitter drag, the file tree or the
 * crop view. Splitter and crop-view moves are posted as Layout events to the shared event queue;
 * onDrag moves a preview rectangle and onRelease commits it to both child rectangles.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.filetree.FileTreeView;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Frame;
import com.tt365.util.Layout;

public final  class BoardPanel extends Object  implements  LayoutPanel,ScrollListener  {
	public int mode = 0;
	public int x = 0;
	public int y = 100;
	public int size = 100;
	public Frame controller =new Frame();
	/**
	 * True when setBounds4 stacked the tree above the crop view; it decides which axis the
	 * splitter hit test, drag and commit use.
	 */
	public boolean vertical = false;
	public Frame splitter = new Frame();
	/**
	 * 1 while the splitter is being dragged, -1 otherwise; every pointer handler checks it first,
	 * so a splitter drag takes precedence over both children.
	 */
	public int dragMode = -1;
	/**
	 * Preview copy of the splitter that moves during a drag; it is copied back into splitter only
	 * in onRelease.
	 */
	public Frame movingRect = new Frame();
	public int dragStartX = 0;
	public int dragStartY = 0;
	/**
	 * 2 when the splitter moves vertically (stacked layout), 1 when it moves horizontally, -1 when
	 * idle; draw also passes it to drawArrowButton.
	 */
	public int movingMode = -1;
	public int movingX = 0;
	public int movingY = 0;
	public int titleHeight = 28;
	public FileTreeView managerView = null;
	public CropView boardView = null;
	public boolean touching = false;
	public boolean disposed = false;
	public boolean splitterNodge = true;
	public long down = 0;
 	/**
 	 * The child views are created here but their rectangles stay empty until setBounds4 runs. The
 	 * crop view is registered as the tree's fileOpener. The mode argument is not stored.
 	 */
 	public BoardPanel(int posx, int posy, int size,int mode) {

		x = posx;
		y = posy;
		this.size = size;
		this.mode = 0;

		managerView = new FileTreeView(1, FileTreeView.MODE_STORAGE_ROOT, 0);
		boardView  =new CropView(x,y,size);
		managerView.fileOpener = boardView;

	}

 	/**
 	 * Repaints only this panel's rectangle straight onto the shared surface; every failure is
 	 * swallowed, so a missed frame is simply skipped.
 	 */
 	private void drawToSurface()	{
		try {

			if(TT365.surfaceView != null)	{
				// Returns while the frame counter is below both limits, that is, below the smaller
				// of maxFrames and minFrames.
				if(TT365.surfaceView.frameCounter	< TT365.surfaceView.maxFrames &&
						TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames) {
					return;
				}

				// Before stage 3 the surface is only nudged with isReady2 and nothing is drawn.
				if(TT365.surfaceView.stage < 3) {
					TT365.surfaceView.isReady2();
					return;
				}

				boolean canvasDrawed = false;
				Canvas c = null;

				try	{
					c = TT365.surfaceView.holder.lockCanvas(new
							Rect(controller.left,controller.top,controller.left + controller.width,controller.top + controller.height));
					if(c != null)	{
						canvasDrawed = true;
						this.draw(c);
					}
				}
				catch(Throwable ex)	{
					//不处理
				}

				// Posting happens only when lockCanvas returned a canvas, so an unlock is never
				// attempted without a lock.
				if(canvasDrawed)	{
					try	{
						TT365.surfaceView.holder.unlockCanvasAndPost(c);
					}
					catch(Throwable ex)	{
						//不处理
					}
				}
			}
		}
		catch(Throwable ex)	{
			//不处理
		}
	}//drawToSurface() end

	/**
	 * Acts as the press handler: width and height are the touch coordinates, not a size.
	 */
	@Override
	public final void setSize(int width, int height) {

		touching = true;
		dragMode = -1;

		if(vertical)	{

			// The bar is 3 pixels thick, so the hit zone is widened by 8 pixels on each side
			// across it; with splitter.top 250 a press at rows 242 to 260 starts a drag.
			if(width >= splitter.left && width < splitter.left + splitter.width &&
					height >= splitter.top  - (9 - 1) && height < splitter.top + splitter.height + (9 - 1))	{
				dragMode = 1;
				movingMode = 2;
			}
		}
		else	{

			if(width >= splitter.left - 8 && width < splitter.left + splitter.width + 8 &&
					height >= splitter.top && height < splitter.top + splitter.height)	{
				dragMode = 1;
				movingMode = 1;
			}
		}

		if(dragMode == 1)	{

			movingRect.set(splitter);

			dragStartX = width;
			dragStartY = height;

			movingX = width;
			movingY = height;

			// The arrow is kept one pixel inside the bar on the moving axis and follows the finger
			// on the other.
			if(movingMode == 2)
				movingY = movingRect.top + 1;
			else
				movingX = movingRect.left + 1;

			drawToSurface();

			//发送到异步队列
			TT365.eventQueue.reset(this);
			return ;
		}

		else if(managerView.viewport.containsPoint(width, height))	{
			managerView.onPress(width, height);
		}
		else if(boardView.cropArea.containsPoint(width, height))	{
			CropView view = boardView;
			view.dragging = true;
			view.pendingFlag = false;

			// A press while the context menu is open never starts a crop edit: inside the menu it
			// is forwarded; outside it closes the menu and sets paused, so the rest of this
			// gesture is ignored.
			if(view.contextMenu.dragging)	{
				view.pendingFlag = true;
				if(view.contextMenu.contains(width, height))
					view.contextMenu.onTouchDown(width, height);
				else	{
					view.contextMenu.dragging = false;
					view.postRedraw();
					view.paused = true;
				}
			}
			else	{
				// Saves the press point and the current crop rectangle as the baseline for the
				// drag that follows.
				view.pressX = width;
				view.pressY = height;
				view.wasDragged = false;
				view.lastX = width;
				view.lastY = height;
				view.ratioW = view.cropW;
				view.ratioH = view.cropH;
				view.baseX = view.cropX;
				view.baseY = view.cropY;
				view.activeHandle = -1;
				view.edgeMode = false;
				view.edgeDragged = false;

				//先检测八个缩放手柄，再检测四个方向按钮，最后检测裁剪区域
				int range = ChatLayout.lineHeight * 5 / 8;
				if(width >= view.corners[0].posX - range && width < view.corners[0].posX + range + view.handleSize
						&& height >= view.corners[0].posY - range && height < view.corners[0].posY + range + view.handleSize)	{
					view.activeHandle = 0;
				}
				else if(width >= view.corners[1].posX - range && width < view.corners[1].posX + range + view.handleSize
						&& height >= view.corners[1].posY - range && height < view.corners[1].posY + range + view.handleSize)	{
					// Handles 1 and 5 record the crop's horizontal centre in gridX, and handles 3
					// and 7 record its vertical centre in gridY.
					view.gridX = view.cropX + view.cropW / 2;
					view.activeHandle = 1;
				}
				else if(width >= view.corners[2].posX - range && width < view.corners[2].posX + range + view.handleSize
						&& height >= view.corners[2].posY - range && height < view.corners[2].posY + range + view.handleSize)	{
					view.activeHandle = 2;
				}
				else if(width >= view.corners[3].posX - range && width < view.corners[3].posX + range + view.handleSize
						&& height >= view.corners[3].posY - range && height < view.corners[3].posY + range + view.handleSize)	{
					view.gridY = view.cropY + view.cropH / 2;
					view.activeHandle = 3;
				}
				else if(width >= view.corners[4].posX - range && width < view.corners[4].posX + range + view.handleSize
						&& height >= view.corners[4].posY - range && height < view.corners[4].posY + range + view.handleSize)	{
					view.activeHandle = 4;
				}
				else if(width >= view.corners[5].posX - range && width < view.corners[5].posX + range + view.handleSize
						&& height >= view.corners[5].posY - range && height < view.corners[5].posY + range + view.handleSize)	{
					view.gridX = view.cropX + view.cropW / 2;
					view.activeHandle = 5;
				}
				else if(width >= view.corners[6].posX - range && width < view.corners[6].posX + range + view.handleSize
						&& height >= view.corners[6].posY - range && height < view.corners[6].posY + range + view.handleSize)	{
					view.activeHandle = 6;
				}
				else if(width >= view.corners[7].posX - range && width < view.corners[7].posX + range + view.handleSize
						&& height >= view.corners[7].posY - range && height < view.corners[7].posY + range + view.handleSize)	{
					view.gridY = view.cropY + view.cropH / 2;
					view.activeHandle = 7;
				}
				else if(width >= view.edgeHandles[0].posX - range && width < view.edgeHandles[0].posX + range
						&& height >= view.edgeHandles[0].posY - range && height < view.edgeHandles[0].posY + range)	{
					// The four edge buttons each shift the crop by one pixel, but only while it
					// stays inside the image: 0 and 3 increase cropY or cropX, 1 and 2 decrease
					// them.
					if(view.cropY + view.cropH < view.imageH)
						view.cropY++;
					view.pendingFlag = true;
				}
				else if(width >= view.edgeHandles[1].posX - range && width < view.edgeHandles[1].posX + range
						&& height >= view.edgeHandles[1].posY - range && height < view.edgeHandles[1].posY + range)	{
					if(view.cropX > 0)
						view.cropX--;
					view.pendingFlag = true;
				}
				else if(width >= view.edgeHandles[2].posX - range && width < view.edgeHandles[2].posX + range
						&& height >= view.edgeHandles[2].posY - range && height < view.edgeHandles[2].posY + range)	{
					if(view.cropY > 0)
						view.cropY--;
					view.pendingFlag = true;
				}
				else if(width >= view.edgeHandles[3].posX - range && width < view.edgeHandles[3].posX + range
						&& height >= view.edgeHandles[3].posY - range && height < range + view.edgeHandles[3].posY)	{
					if(view.cropX + view.cropW < view.imageW)
						view.cropX++;
					view.pendingFlag = true;
				}
				else if(view.cropW >= view.imageW && view.cropH >= view.imageH
						|| width < view.offsetX + view.imageX + view.cropX
						|| width >= view.offsetX + view.imageX + view.cropX + view.cropW
						|| height < view.offsetY + view.imageY + view.cropY
						|| height >= view.offsetY + view.imageY + view.cropY + view.cropH)	{
					view.showCenter = false;
					view.edgeMode = true;
				}
				else	{
					view.showCenter = true;
				}

				// pendingFlag marks presses that hit a handle, a button or the crop interior; a
				// press in edge mode leaves it false.
				if(view.activeHandle >= 0 || view.showCenter)
					view.pendingFlag = true;

				view.postRedraw();

				//发送到异步队列
				TT365.eventQueue.reset(view);
			}
		}

	}//setSize end


	/**
	 * The first argument is stored as controller.left and the second as controller.top. Any change
	 * resets the splitter to the middle of the panel.
	 */
	@Override
	public final void setBounds4(int top, int left, int width, int height) {

		// Identical bounds return at once, so a repeated call keeps a splitter position the user
		// has dragged.
		if(controller.left == top && controller.top == left && controller.width == width && controller.height == height)
			return;

		controller.left	= top;
		controller.top	= left;
		controller.width	= width;
		controller.height	= height;

		// Panels no wider than 1.5 times their height are stacked: 600x500 gives 600 <= 750, so
		// the tree is 250 tall, the splitter starts at top+250 and the crop view takes the
		// remaining 247 rows.
		if(controller.width <= (controller.height * 3) / 2)	{

			vertical = true;

			managerView.viewport.left = controller.left;
			managerView.viewport.width = controller.width;

			managerView.viewport.top = controller.top;
			managerView.viewport.height = controller.height / 2;

			splitter.height = 3;
			splitter.top 		= managerView.viewport.top + managerView.viewport.height;
			splitter.left 		= controller.left;
			splitter.width 	= controller.width;

			boardView.cropArea.left = controller.left;
			boardView.cropArea.width = controller.width;

			boardView.cropArea.top = splitter.top + splitter.height;
			boardView.cropArea.height = controller.top + controller.height - boardView.cropArea.top;

		}
		else	{

			vertical = false;

			managerView.viewport.left = controller.left;
			managerView.viewport.width = controller.width / 2;

			managerView.viewport.top = controller.top;
			managerView.viewport.height = controller.height;

			splitter.width = 3;
			splitter.left 	= managerView.viewport.left + managerView.viewport.width;
			splitter.top 	= controller.top;
			splitter.height 	= controller.height;

			boardView.cropArea.left = splitter.left + splitter.width;
			// The crop view takes whatever width is left after the tree half and the splitter,
			// which absorbs the odd pixel when the width is odd.
			boardView.cropArea.width = controller.left + controller.width - boardView.cropArea.left;

			boardView.cropArea.top = controller.top;
			boardView.cropArea.height 	= controller.height;
		}

	}//setSize(x,y,w,h) end


	@Override
	public final void draw(Canvas c) {
		try {
			// After reset2 the children are gone, so drawing stops here.
			if (disposed)
				return;
			int tempW = ChatLayout.screenWidth;
			int tempH = ChatLayout.screenHeight;
			// Each child draws inside its own clip; the REPLACE with the panel rect widens the clip
			// again before the next child.
			c.clipRect(0, 0, tempW, tempH, Region.Op.REPLACE);

			c.clipRect(managerView.viewport.left, managerView.viewport.top, managerView.viewport.left +
					managerView.viewport.width, managerView.viewport.top + managerView.viewport.height, Region.Op.INTERSECT);
			managerView.draw(c);

			c.clipRect(controller.left, controller.top, controller.left + controller.width,
					controller.top + controller.height, Region.Op.REPLACE);
			c.clipRect(boardView.cropArea.left, boardView.cropArea.top, boardView.cropArea.left + boardView.cropArea.width,
					boardView.cropArea.top + boardView.cropArea.height, Region.Op.INTERSECT);
			boardView.onDraw(c);

			c.clipRect(controller.left, controller.top, controller.left + controller.width,
					controller.top + controller.height, Region.Op.REPLACE);

			// The splitter is painted after the last REPLACE clip, so neither child's clip can
			// hide it.
			TT365View.fillLeftRect(c, splitter);

			// While a drag is in progress, the preview bar and its arrow are drawn over the old
			// splitter position.
			if (dragMode != -1) {
				TT365View.fillRightRect(c, movingRect);

				if (movingMode != -1) {
					TT365View.drawArrowButton(c, movingX, movingY, movingMode);
				}
			}
		} catch (Throwable ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Moves the preview bar by the distance since the last event, on one axis only, and redraws.
	 */
	@Override
	public final void onDrag(Layout event)	{

		if(dragMode == 1)	{

			int d = 0;

			if(movingMode == 2)	{

				// A zero move returns without redrawing.
				d = event.top - dragStartY;

				if(d == 0)
					return;

				movingRect.top += d;

				if(movingRect.top < controller.top)
					movingRect.top = controller.top;

				// The bar must end at least one pixel before the panel's far edge; with top 0,
				// height 500 and a 3-pixel bar, its top is clamped to 496.
				if((movingRect.top + movingRect.height) > (controller.top + controller.height - 1))
					movingRect.top = (controller.top + controller.height - 1) - movingRect.height;

				// The reference point moves with each event, so every delta is measured from the
				// previous event rather than from the press.
				dragStartY = event.top;
				movingY = movingRect.top  + 1;
			}
			else	{

				d = event.left - dragStartX;

				if(d == 0)
					return;

				movingRect.left += d;

				if(movingRect.left < controller.left)
					movingRect.left = controller.left;

				if((movingRect.left + movingRect.width) > (controller.left + controller.width - 1))
					movingRect.left = (controller.left + controller.width - 1) - movingRect.width;

				dragStartX = event.left;
				movingX = movingRect.left + 1;
			}

			drawToSurface();

			return ;
		}//if(dragMode == 1) end

	}//onDrag(Layout) end

	/**
	 * Acts as the move handler for the gesture that setSize started.
	 */
	@Override
	public final void setPosition(int x, int y)	{

		if(dragMode == 1)	{
			Layout event = new Layout();
			event.flags = 1;
			event.left = x;
			event.top = y;
			// index carries the milliseconds elapsed since down.
			event.index = (int) (System.currentTimeMillis() - down);

			//发送到异步队列
			TT365.eventQueue.enqueue(event);
		}

		else if(managerView.pointerDown)	{
			managerView.onDrag(x,y);
		}

		else if(boardView.dragging)	{
			CropView view = boardView;
			// A paused crop view drops every move until the release that clears paused.
			if(!view.paused)	{
				if(view.contextMenu.dragging && view.contextMenu.touching)
					view.contextMenu.onDrag(x, y);
				else	{
					Layout event = new Layout();
					event.flags = 1;
					event.left = x;
					event.top = y;
					event.index = (int) (System.currentTimeMillis() - view.timestamp);

					//发送到异步队列
					TT365.eventQueue.enqueue(event);
				}
			}
		}

	}//onDrag(int,int) end



	/**
	 * Commits a finished splitter drag by giving the tree everything before the bar and the crop
	 * view everything after it.
	 */
	@Override
	public final void onRelease(Layout event)	{
		if(dragMode == 1){
			dragMode = -1;

			movingMode = -1;

			splitter.set(movingRect);

			if(vertical)	{

				managerView.viewport.left = controller.left;
				managerView.viewport.width = controller.width;

				managerView.viewport.top = controller.top;
				managerView.viewport.height = splitter.top - controller.top;

				boardView.cropArea.left = controller.left;
				boardView.cropArea.width = controller.width;

				boardView.cropArea.top = splitter.top + splitter.height;
				boardView.cropArea.height = controller.top + controller.height - boardView.cropArea.top;
			}
			else	{

				managerView.viewport.left = controller.left;
				// Example: with controller.left 0 and the bar moved to left 300, the tree is 300
				// wide and the crop view starts at 303.
				managerView.viewport.width = splitter.left - controller.left;

				managerView.viewport.top = controller.top;
				managerView.viewport.height = controller.height;

				boardView.cropArea.left = splitter.left + splitter.width;
				boardView.cropArea.width = controller.left + controller.width - boardView.cropArea.left;

				boardView.cropArea.top = controller.top;
				boardView.cropArea.height = controller.height;
			}

			drawToSurface();
			return ;
		}


	}//onRelease(event) end

	/**
	 * Acts as the release handler; a splitter release is queued as a flags 2 event instead of
	 * being committed here.
	 */
	@Override
	public final void setScroll(int x, int y)	{

		touching = false;

		//--------------------------------------------------------------------------------------------------------------------------------

		if(dragMode == 1){

			Layout event = new Layout();
			event.flags = 2;
			event.left = x;
			event.top = y;
			event.index = (int) (System.currentTimeMillis() - down);

			//发送到异步队列
			TT365.eventQueue.enqueue(event);
		}

		//--------------------------------------------------------------------------------------------------------------------------------

		else if(managerView.pointerDown)	{
			managerView.onRelease(x,y);
		}

		else if(boardView.dragging)	{
			try {
				boardView.dragging = false;
				// This release ends the gesture whose press closed the context menu; it only
				// clears paused.
				if (boardView.paused) {
					boardView.paused = false;
				} else {
					if (boardView.contextMenu.dragging && boardView.contextMenu.touching)
						boardView.contextMenu.onRelease(x, y);
					else {
						Layout event = new Layout();
						event.flags = 2;
						event.left = x;
						event.top = y;
						event.index = (int) (System.currentTimeMillis() - boardView.timestamp);

						//发送到异步队列
						TT365.eventQueue.enqueue(event);
					}
				}
			}catch (Throwable ex){
				ex.printStackTrace();
			}
		}

	}//setScroll(int,int) end



	/**
	 * Marks the panel disposed before tearing down, so draw returns early from then on. It
	 * destroys the tree, releases the crop view's decoded image, bitmaps and frames, and drops
	 * both child references.
	 */
	@Override
	public final void reset2()	{

		disposed = true;

		if(managerView != null)	{
			managerView.destroy();
			managerView = null;
		}

		if(boardView != null)	{
			boardView.recycled=true;
			FrameCursor.release(boardView.decodedImage);
			boardView.decodedImage = null;

			com.tt365.util.BitmapHolder.recycle(boardView.hLine);
			boardView.hLine = null;

			com.tt365.util.BitmapHolder.recycle(boardView.vLine);
			boardView.vLine = null;

			com.tt365.util.BitmapHolder.recycle(boardView.dot);
			boardView.dot = null;

			if(boardView.imageSource != null)	{
				ImageInfo.releaseFrames(boardView.imageSource);
				boardView.imageSource = null;
			}

			boardView = null;
		}

	}//destroy2() end


	/**
	 * Fixed answers for the LayoutPanel interface: always playing and ready, never finished.
	 * release, setEnabled and setVisible do nothing.
	 */
	@Override
	public final boolean isPlaying()	{
		return true;
	}

	@Override
	public final void release() {

	}

	@Override
	public final void setEnabled(boolean val) {

	}

	@Override
	public final void setVisible(boolean val) {

	}

	@Override
	public final boolean isReady() {
		return true;
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final Frame getController() {
		return controller;
	}

}//class end
