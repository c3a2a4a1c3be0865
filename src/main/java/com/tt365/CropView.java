/*
 * Shows a decoded image inside the screen rectangle cropArea and overlays a crop frame that can be
 * resized, moved, panned, zoomed and rotated. Touch input arrives through onDrag and onRelease.
 * onDrag changes the crop rectangle (cropX/cropY/cropW/cropH, in zoomed image pixels) or the pan
 * offset, then calls postRedraw. postRedraw locks only cropArea on the shared surface and calls
 * onDraw. A release that follows no edge drag builds a context menu, and its choices come back
 * through onItemClick. onImageLoaded resets all state for a new image and records a baseline
 * (ratioW/ratioH/baseX/baseY). Crop changes are reported to imageUpdater only while they differ
 * from that baseline.
 */
package com.tt365;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.filetree.BoardListener;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Position;
import com.tt365.util.Frame;
import com.tt365.util.Layout;

import java.util.ArrayList;

/**
 * onDraw and the touch and load handlers lock this instance while they read or write the crop
 * geometry and decodedImage.
 */
public final class CropView implements BoardListener, ItemClickListener, ScrollListener { // 取景框
	
	/**
	 * lastX/lastY hold the previous pointer position. Each drag step is the difference from them,
	 * and onRelease sets them back to -1.
	 */
	public int mode=0, lastX, lastY;
	public ImageInfo imageSource;
	public FrameCursor decodedImage;
	public boolean imageValid;
	/**
	 * imageX/imageY are the screen position of the image before the pan offset is added.
	 * imageW/imageH are the decoded size times zoom/100.
	 */
	public int imageX, imageY, imageW, imageH;
	/**
	 * offsetX/offsetY hold the pan added to the image position when drawing. defaultW/defaultH are
	 * the crop size the constructor and onImageLoaded start from.
	 */
	public int offsetX, offsetY, defaultW, defaultH;
	/**
	 * cropX/cropY are relative to the image's top-left corner. ratioW/ratioH give the aspect kept
	 * while fitFlag>0, and together with baseX/baseY they also form the baseline that
	 * notifyCropChanged compares against.
	 */
	public int cropW, cropH, cropX, cropY, ratioW, ratioH, baseX, baseY, fixedW, fixedH;
	public boolean dragging, showCenter, edgeDragged, edgeMode, wasDragged;
	public Frame cropArea = new Frame();
	/**
	 * Handles run clockwise from the top-left: 0 top-left, 1 top middle, 2 top-right, 3 right
	 * middle, 4 bottom-right, 5 bottom middle, 6 bottom-left, 7 left middle. edgeHandles are the
	 * apexes of the top, right, bottom and left triangle markers.
	 */
	public Position[] corners=new Position[8], edgeHandles=new Position[4];
	/**
	 * activeHandle is -1 when no handle is being dragged, otherwise it indexes corners.
	 * updateHandleSize recomputes handleSize before the first draw.
	 */
	public int activeHandle, gridX, gridY, handleSize=5;
	public BitmapHolder hLine, vLine, dot;
	public PositionListener imageUpdater;
	public ScrollableList contextMenu;
	public boolean needHandleSize=true;
	public int cropMode=0;
	/**
	 * fitFlag>0 locks the crop to the ratioW:ratioH aspect during handle drags.
	 */
	public byte fitFlag=(byte)1, spareFlag=(byte)1;
	/**
	 * zoom is a percentage applied to the decoded size. lastZoom keeps its own entry in the
	 * release menu even when the size thresholds would drop it.
	 */
	public short lastZoom=100, zoom=100;
	public BoardListener boardListener;
	public boolean recycled, paused;
	/**
	 * rotation is absolute, in 90-degree steps below 360. Setting rotated makes the next onDraw
	 * reload the file and apply it.
	 */
	public int rotation;
	public boolean rotated;
	public int pressX=-1, pressY=-1;
	public boolean pendingFlag=false;
	public long timestamp;
	
	/**
	 * The first group of assignments is mostly overwritten by the default size. cropMode 1 starts
	 * with the aspect lock on at the default size. TT365.mainView must already exist, because the
	 * three line and dot bitmaps are read from its assets.
	 */
	public CropView(int aMode, int def_w, int def_h) {
		imageValid=true;
		imageX=0;
		imageY=0;
		cropW=100;
		cropH=100;
		cropX=0;
		cropY=0;
		ratioW=100;
		ratioH=100;
		baseX=0;
		baseY=0;
		dragging=false;
		showCenter=false;
		activeHandle=-1;
		edgeMode=false;
		wasDragged=false;
		
		cropMode=aMode;
		defaultW=def_w;
		defaultH=def_h;
		cropW=defaultW;
		cropH=defaultH;
		ratioW=defaultW;
		ratioH=defaultH;
		if(cropMode==1) {
			fitFlag=(byte)1;
			fixedW=defaultW;
			fixedH=defaultH;
		}
		for(int i=0; i<corners.length; i++) {
			corners[i]=new Position();
		}
		for(int i=0; i<edgeHandles.length; i++) {
			edgeHandles[i]=new Position();
		}
		// contextMenu reports selections back to onItemClick. Its dragging field serves as the
		// menu's visibility flag for onDraw.
		contextMenu=new ScrollableList(0, ChatLayout.lineHeight, mode);
		contextMenu.listener=this;
		contextMenu.dragging=false;
		
		updateHandleSize();

		hLine=new BitmapHolder();
		BitmapHolder.loadFromAssets(hLine, TT365.mainView.getResources().getAssets(), "images/vhline2.png", 1);
		vLine=new BitmapHolder();
		BitmapHolder.loadFromAssets(vLine, TT365.mainView.getResources().getAssets(), "images/vvline2.png", 1);
		dot=new BitmapHolder();
		BitmapHolder.loadFromAssets(dot, TT365.mainView.getResources().getAssets(), "images/bvdot2.png", 1);
	}
	
	/**
	 * Tiles the line bitmaps along the four edges. Tile counts round up: w=50 with 8-pixel tiles
	 * gives 7 tiles (56 px), and the INTERSECT clip trims the overhang. The closing REPLACE with the
	 * whole screen widens the clip again for later drawing.
	 */
	private void drawBorderLines(Canvas g2, int x, int y, int w, int h) {
		if(hLine==null || vLine==null) return;
		int cx=w/hLine.width;
		if(w%hLine.width!=0) {
			cx++;
		}
		int cy=h/vLine.height;
		if(h%vLine.height!=0) {
			cy++;
		}
		g2.clipRect(x, y, x+w, y+h, Region.Op.INTERSECT);
		// 上下横线
		int px=x;
		for(int i=0; i<cx; i++) { // 上横线
			g2.drawBitmap(hLine.bitmap, px, y, null);
			px+=hLine.width;
		}
		px=x;
		for(int i=0; i<cx; i++) { // 下横线
			// The bottom row goes at y+h-1 so it stays inside the intersect clip, which ends at
			// y+h.
			g2.drawBitmap(hLine.bitmap, px, y+h-1, null);
			px+=hLine.width;
		}
		// 左右竖线
		int py=y;
		for(int i=0; i<cy; i++) { // 左竖线
			g2.drawBitmap(vLine.bitmap, x, py, null);
			py+=vLine.height;
		}
		for(int i=0; i<cy; i++) { // 右竖线
			// This loop advances the y parameter itself, which is safe only because the top and
			// left loops have already finished with it.
			g2.drawBitmap(vLine.bitmap, x+w-1, y, null);
			y+=vLine.height;
		}
		g2.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
	}

	/**
	 * Reports only when the crop differs from the baseline recorded by onImageLoaded, and only
	 * while an image is loaded and the view is not recycled.
	 */
	private void notifyCropChanged(boolean flag) {
		if((ratioW!=cropW || ratioH!=cropH) || (baseX!=cropX || baseY!=cropY)) {
			if(imageUpdater!=null && decodedImage!=null && !recycled) {
				imageUpdater.onPositionChanged(decodedImage.frames, imageW, imageH, cropX, cropY, cropW, cropH, true);
			}
		}
	}
	
	/**
	 * Shrinks the crop to the image size, then slides it left and up one pixel at a time until it
	 * fits. For example, imageW 200 with cropX 150 and cropW 80 ends at cropX 120. The 16-pixel
	 * minimum is applied after the bounds checks and does not set the returned flag.
	 */
	private boolean clampCrop() {
		boolean changed=false;
		if(cropW>imageW) {
			cropW=imageW;
			changed=true;
		}
		if(cropH>imageH) {
			cropH=imageH;
			changed=true;
		}
		while((cropX+cropW>imageW) && cropX>0) {
			cropX--;
			changed=true;
		}
		while((cropY+cropH>imageH) && cropY>0) {
			cropY--;
			changed=true;
		}
		// If the crop still overflows with its origin at 0, it shrinks into a square one pixel at
		// a time.
		while(cropX+cropW>imageW) {
			cropW--;
			cropH=cropW;
			changed=true;
		}
		while(cropY+cropH>imageH) {
			cropH--;
			cropW=cropH;
			changed=true;
		}
		if(cropW<16) cropW=16;
		if(cropH<16) cropH=16;
		return changed;
	}

	/**
	 * Runs once per needHandleSize request. For example, lineHeight 30 gives 10, which is raised
	 * to the odd value 11 so that handleSize/2 lands on a centre pixel.
	 */
	private void updateHandleSize() {
		if(needHandleSize) {
			needHandleSize=false;
			handleSize=ChatLayout.lineHeight/3;
			if(handleSize<5) handleSize=5;
			if(handleSize%2==0) handleSize++; // 跨度必须是奇数
		}
	}

	// 在取景区域内重画
	public final void postRedraw() {
		// Draws only once the surface frame counter has reached minFrames or maxFrames. Before
		// stage 3 it calls isReady2 instead of drawing.
		try {
			if(TT365.surfaceView!=null && (TT365.surfaceView.frameCounter>=TT365.surfaceView.minFrames || TT365.surfaceView.frameCounter>=TT365.surfaceView.maxFrames)) {
				if(TT365.surfaceView.stage<3) {
					TT365.surfaceView.isReady2();
				} else {
					Canvas canvas=null;
					boolean locked=false;
					try {
						// The dirty rectangle is cropArea, so only that part of the surface is
						// redrawn.
						canvas=TT365.surfaceView.holder.lockCanvas(new Rect(cropArea.left, cropArea.top, cropArea.left+cropArea.width, cropArea.top+cropArea.height));
						if(canvas!=null) {
							locked=true;
							onDraw(canvas);
						}
					} catch(Throwable e) {}
					// The canvas is posted only if lockCanvas returned one. Every Throwable is
					// swallowed so a failed draw does not escape to the touch handler.
					if(locked) {
						try {
							TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
						} catch(Throwable e) {}
					}
				}
			}
		} catch(Throwable e) {}
	}
	
	/**
	 * Fills cropArea with grey, draws the image, size label, frame, handles and markers, and then
	 * the menu if it is open. Drawing is clipped to cropArea throughout, and the clip is widened
	 * to the whole screen on exit.
	 */
	public final void onDraw(Canvas g2) {
		if(recycled) return;
		if(needHandleSize) updateHandleSize();
		g2.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		Paint paint=ChatLayout.getSizePaint();
		paint.setARGB(255, 96, 96, 96);
		paint.setStyle(Paint.Style.FILL);
		g2.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		g2.clipRect(cropArea.left, cropArea.top, cropArea.left+cropArea.width, cropArea.top+cropArea.height, Region.Op.INTERSECT);
		g2.drawRect(cropArea.left, cropArea.top, cropArea.left+cropArea.width, cropArea.top+cropArea.height, paint);
		try {
			synchronized(this) {
				if(FrameCursor.isEmpty(decodedImage)) return;
				if(recycled) return;
				// Rotation is rebuilt from the source file each time, so 180 is one 180-degree
				// turn of the original, not two 90-degree turns. Only the first frame is rotated.
				// The old cursor is released only after the new file loads.
				if(rotated) {
					rotated=false;
					java.io.File src_path=imageSource.file;
					FrameCursor sourceCursor=FrameCursor.load(src_path);
					if(!FrameCursor.isEmpty(sourceCursor)) {
						FrameCursor.release(decodedImage);
						if(rotation==0) {
							decodedImage=sourceCursor;
						} else {
							Matrix sourceMatrix=new Matrix();
							sourceMatrix.setRotate(rotation);
							int sourceW=sourceCursor.frames.width;
							int sourceH=sourceCursor.frames.height;
							Bitmap sourceBmp=Bitmap.createBitmap(sourceCursor.frames.frames[0].bitmap, 0, 0, sourceW, sourceH, sourceMatrix, true);
							BitmapHolder holder=new BitmapHolder();
							BitmapHolder.setBitmap(holder, sourceBmp, 1);
							decodedImage=new FrameCursor(holder);
							FrameCursor.release(sourceCursor);
						}
						// imageX/imageY are not recomputed here, so a rotated image keeps its old
						// top-left corner on screen.
						imageW=decodedImage.frames.width*zoom/100;
						imageH=decodedImage.frames.height*zoom/100;
						clampCrop();
					}
				}
				if(imageValid==true) {
					BitmapHolder holder=decodedImage.currentFrame();
					if(holder==null) return;
					// The drawable is scaled by its bounds, so the zoom takes effect purely in
					// drawing.
					holder.drawable.setBounds(offsetX+imageX, offsetY+imageY, offsetX+imageX+imageW, offsetY+imageY+imageH);
					holder.drawable.draw(g2);
					// The text size is the one that fits "100x100" into 75 px. The image size
					// label is centred below the image.
					int index=ChatLayout.fitTextIndex("100x100", 75, 1);
					Paint textPaint=ChatLayout.paints[index];
					textPaint.setARGB(255, 0, 255, 255);
					String sizeText=imageW+"x"+imageH;
					g2.drawText(sizeText, offsetX+imageX+(imageW-(int)textPaint.measureText(sizeText))/2, offsetY+imageY+imageH+ChatLayout.lineHeights[index]/2+ChatLayout.ascents[index], textPaint);
					// If the crop is as large as the image on an axis, it is pinned to the full
					// image on that axis before drawing.
					if(cropW>=imageW) {
						cropX=0;
						cropW=imageW;
					}
					if(cropH>=imageH) {
						cropY=0;
						cropH=imageH;
					}
					paint.setARGB(255, 0, 0, 255); // 画标记切图框的线
					// X/Y are the screen coordinates of the crop's top-left corner. The image
					// offset, pan offset and crop offset all add up.
					int X=offsetX+imageX+cropX, Y=offsetY+imageY+cropY;
					drawBorderLines(g2, X, Y, cropW, cropH);
					int right =X+cropW;
					int bottom=Y+cropH;
					// 约束框的拖拽点全部从左上角开始
					corners[0].posX =X-(handleSize-1);
					corners[0].posY =Y-(handleSize-1);
					corners[1].posX =(X+right)/2-handleSize/2;
					corners[1].posY =Y-(handleSize-1);
					corners[2].posX =right;
					corners[2].posY =Y-(handleSize-1);
					corners[3].posX =right;
					corners[3].posY =(Y+bottom)/2-handleSize/2;
					corners[4].posX =right;
					corners[4].posY =bottom;
					corners[5].posX =(X+right)/2-handleSize/2;
					corners[5].posY =bottom;
					corners[6].posX =X-(handleSize-1);
					corners[6].posY =bottom;
					corners[7].posX =X-(handleSize-1);
					corners[7].posY =(Y+bottom)/2-handleSize/2;
					for(int i=0; i<corners.length; i++) { // 画各个拖拽点
						if(dot==null || dot.bitmap==null) {
							g2.drawRect(corners[i].posX, corners[i].posY, corners[i].posX+handleSize, corners[i].posY+handleSize, paint);
						} else {
							// The dot bitmap is clipped to the handle square. Region.Op.REPLACE
							// then resets to the full screen, so cropArea must be intersected
							// again.
							g2.clipRect(corners[i].posX, corners[i].posY, corners[i].posX+handleSize, corners[i].posY+handleSize, Region.Op.INTERSECT);
							g2.drawBitmap(dot.bitmap, corners[i].posX, corners[i].posY, null);
							g2.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
							g2.clipRect(cropArea.left, cropArea.top, cropArea.left+cropArea.width, cropArea.top+cropArea.height, Region.Op.INTERSECT);
						}
					}
					// One Path collects all four triangles and is filled and stroked after each
					// one is added. The apex touches the frame edge and the base lies handleSize
					// outside it. With handleSize 11 the half-base is 11*3/4=8.
					Path path=new Path();
					int triangle=handleSize;
					int top=triangle*3/4;
					// Markers sit at a quarter of the way along the top and right edges and three
					// quarters along the bottom and left edges.
					for(int i=0; i<4; i++) { // 画抓取三角形
						switch(i) {
						case 0:
							edgeHandles[0].posX =X+cropW/4;
							edgeHandles[0].posY =Y;
							path.moveTo(edgeHandles[0].posX, edgeHandles[0].posY);
							path.lineTo(edgeHandles[0].posX+top, edgeHandles[0].posY-triangle);
							path.lineTo(edgeHandles[0].posX-top, edgeHandles[0].posY-triangle);
							break;
						case 1:
							edgeHandles[1].posX =X+cropW;
							edgeHandles[1].posY =Y+cropH/4;
							path.moveTo(edgeHandles[1].posX, edgeHandles[1].posY);
							path.lineTo(edgeHandles[1].posX+triangle, edgeHandles[1].posY-top);
							path.lineTo(edgeHandles[1].posX+triangle, edgeHandles[1].posY+top);
							break;
						case 2:
							edgeHandles[2].posX =X+cropW*3/4;
							edgeHandles[2].posY =Y+cropH;
							path.moveTo(edgeHandles[2].posX, edgeHandles[2].posY);
							path.lineTo(edgeHandles[2].posX-top, edgeHandles[2].posY+triangle);
							path.lineTo(edgeHandles[2].posX+top, edgeHandles[2].posY+triangle);
							break;
						case 3:
							edgeHandles[3].posX =X;
							edgeHandles[3].posY =Y+cropH*3/4;
							path.moveTo(edgeHandles[3].posX, edgeHandles[3].posY);
							path.lineTo(edgeHandles[3].posX-triangle, edgeHandles[3].posY-top);
							path.lineTo(edgeHandles[3].posX-triangle, edgeHandles[3].posY+top);
							break;
						}
						path.lineTo(edgeHandles[i].posX, edgeHandles[i].posY);
						paint.setARGB(255, 255, 255, 0);
						g2.drawPath(path, paint);
						paint.setARGB(255, 0, 0, 255);
						paint.setStyle(Paint.Style.STROKE);
						g2.drawPath(path, paint);
						paint.setStyle(Paint.Style.FILL); // 恢复填充状态
					}
					// The line through the active handle shows its resize direction. Handles 0/4
					// get a back-slash diagonal, 1/5 a vertical line, 2/6 a slash diagonal and 3/7
					// a horizontal line. Each line is anchored at the handle pixel that touches
					// the frame.
					int L=ChatLayout.lineHeight/2; // 画选择提示十字或+形
					if(activeHandle>=0) {
						paint.setARGB(255, 0, 128, 255);
						if(activeHandle%4==0) {
							int trans_x;
							int cross_y;
							if(activeHandle==0) {
								trans_x=corners[activeHandle].posX+handleSize-1;
								cross_y=corners[activeHandle].posY+handleSize-1;
							} else {
								trans_x=corners[activeHandle].posX;
								cross_y=corners[activeHandle].posY;
							}
							g2.drawLine(trans_x-L, cross_y-L, trans_x+L, cross_y+L, paint);
						} else if(activeHandle%4==1) {
							int trans_x;
							int cross_y;
							if(activeHandle==1) {
								trans_x=corners[activeHandle].posX+handleSize/2;
								cross_y=corners[activeHandle].posY+handleSize-1;
							} else {
								trans_x=corners[activeHandle].posX+handleSize/2;
								cross_y=corners[activeHandle].posY;
							}
							g2.drawLine(trans_x, cross_y-L-2, trans_x, cross_y+L+2, paint);
						} else if(activeHandle%4==2) {
							int cross_x;
							int trans_y;
							if(activeHandle==2) {
								cross_x=corners[activeHandle].posX;
								trans_y=corners[activeHandle].posY+handleSize-1;
							} else {
								cross_x=corners[activeHandle].posX+handleSize-1;
								trans_y=corners[activeHandle].posY;
							}
							g2.drawLine(cross_x-L, trans_y+L, cross_x+L, trans_y-L, paint);
						} else if(activeHandle%4==3) {
							int cross_x;
							int trans_y;
							if(activeHandle==3) {
								cross_x=corners[activeHandle].posX;
								trans_y=corners[activeHandle].posY+handleSize/2;
							} else {
								cross_x=corners[activeHandle].posX+handleSize-1;
								trans_y=corners[activeHandle].posY+handleSize/2;
							}
							g2.drawLine(cross_x-L-2, trans_y, cross_x+L+2, trans_y, paint);
						}
					} else if(showCenter==true) {
						int x=offsetX+imageX+cropX+cropW/2, y=offsetY+imageY+cropY+cropH/2;
						paint.setARGB(255, 0, 128, 255);
						g2.drawLine(x-L-2, y, x+L+2, y, paint);
						g2.drawLine(x, y-L-2, x, y+L+2, paint);
					}
				}
			}
			// The menu is drawn while its dragging flag is set. onRelease sets it when the menu is
			// built, and onItemClick clears it when a choice closes the menu.
			if(contextMenu!=null && contextMenu.dragging) {
				contextMenu.draw(g2);
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
		g2.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE); // 设置成全屏幕
	}

	@Override
	public final void onDrag(Layout event) {
		boolean refresh_flag=false;
		if(activeHandle!=-1) {
			int difX=event.left-lastX, difY=event.top-lastY; // 记录差值
			synchronized(this) {
				switch(activeHandle) {
				case 0: // 左上角
					// Corner handles react only when both deltas have the sign of the corner's
					// diagonal. Top-left and bottom-right need equal signs, the other two need
					// opposite signs, and a move along a single axis is ignored.
					if((difX<0 && difY<0) || (difX>0 && difY>0)) {
						int max_x=cropX+cropW;
						int max_y=cropY+cropH;
						int left_x=cropX+difX;
						int top_y =cropY+difY;
						// The opposite corner (max_x, max_y) stays fixed, and the dragged corner
						// stays at least 16 px from it.
						if(max_x-left_x<16) left_x=max_x-16; // 右下角距离不能小于16
						if(max_y-top_y<16) top_y=max_y-16; // 右下角距离不能小于16
						if(left_x<0 ) left_x=0;
						if(top_y<0) top_y=0;
						if(fitFlag>0) {
							int width =max_x-left_x;
							int height=max_y-top_y;
							// The axis that changed more drives the other through ratioW:ratioH.
							// For example, ratio 200:100 with a crop of 200x100 at (50,50) dragged
							// by (-20,-10) gives width 220 and height 110, and the crop becomes
							// 220x110 at (30,40). The loops then shrink it to fit the image but
							// keep it at least 16 px.
							if(Math.abs(width-cropW)>Math.abs(height-cropH)) {
								height=width*ratioH/ratioW;
								while(height>imageH && height>16) {
									width--;
									height=width*ratioH/ratioW;
								}
								while(height<16) {
									width++;
									height=width*ratioH/ratioW;
								}
							} else {
								width=height*ratioW/ratioH;
								while(width>imageW && width>16) {
									height--;
									width=height*ratioW/ratioH;
								}
								while(width<16) {
									height++;
									width=height*ratioW/ratioH;
								}
							}
							cropW=width;
							cropH=height;
							// A square ratio forces width to equal height after integer rounding.
							if(ratioW==ratioH) {
								cropW=cropH;
							}
							// The fixed corner sets the new origin, which is then pushed back
							// inside the image and floored at 0.
							int trans_x=max_x-width;
							if(trans_x+cropW>imageW) {
								trans_x=imageW-cropW;
							}
							if(trans_x<0) {
								trans_x=0;
							}
							int trans_y=max_y-height;
							if(trans_y+cropH>imageH) {
								trans_y=imageH-cropH;
							}
							if(trans_y<0) {
								trans_y=0;
							}
							cropX=trans_x;
							cropY=trans_y;
							refresh_flag=true;
						} else {
							cropX=left_x;
							cropY=top_y;
							cropW=max_x-cropX;
							cropH=max_y-cropY;
							refresh_flag=true;
						}
					}
					break;
				case 2: // 右上角
					if((difX>0 && difY<0) || (difX<0 && difY>0)) {
						// The bottom edge and cropX stay fixed, so the width grows straight from
						// cropW.
						int max_y=cropY+cropH;
						int right_x=cropW+difX;
						int top_y =cropY+difY;
						if(cropX+right_x>imageW) right_x=imageW-cropX;
						if(top_y<0) top_y=0;
						if(right_x<16) right_x=16; // 左下角距离不能小于16
						if(max_y-top_y<16) top_y=max_y-16; // 左下角距离不能小于16
						if(fitFlag>0) {
							int width =right_x;
							int height=max_y-top_y;
							if(Math.abs(width-cropW)>Math.abs(height-cropH)) {
								height=width*ratioH/ratioW;
								while(height>imageH && height>16) {
									width--;
									height=width*ratioH/ratioW;
								}
								while(height<16) {
									width++;
									height=width*ratioH/ratioW;
								}
							} else {
								width=height*ratioW/ratioH;
								while(width>imageW && width>16) {
									height--;
									width=height*ratioW/ratioH;
								}
								while(width<16) {
									height++;
									width=height*ratioW/ratioH;
								}
							}
							cropW=width;
							cropH=height;
							if(ratioW==ratioH) {
								cropW=cropH;
							}
							int trans_y=max_y-height;
							if(trans_y+cropH>imageH) {
								trans_y=imageH-cropH;
							}
							if(trans_y<0) {
								trans_y=0;
							}
							cropY=trans_y;
							// In ratio mode the crop keeps its left edge unless the new width
							// would cross the image's right side.
							if(cropX+cropW>imageW) {
								cropX=imageW-cropW;
							}
							if(cropX<0) cropX=0;
							
							refresh_flag=true;
						} else {
							cropW=right_x;
							cropY=top_y;
							cropH=max_y-cropY;
							refresh_flag=true;
						}
					}
					break;
				case 4: // 右下角
					if((difX<0 && difY<0) || (difX>0 && difY>0)) {
						// The top-left corner stays fixed. Width and height are capped to the
						// image space right of and below it.
						int left_x=cropX;
						int top_y =cropY;
						int right_x=cropW+difX;
						int max_y  =cropH+difY;
						if(left_x+right_x>imageW) right_x=imageW-left_x;
						if(top_y+max_y>imageH) max_y=imageH-top_y;
						if(right_x<16) right_x=16; // 左上角距离不能小于16
						if(max_y<16) max_y=16; // 左上角距离不能小于16
						if(fitFlag>0) {
							int width =right_x;
							int height=max_y;
							if(Math.abs(width-cropW)>Math.abs(height-cropH)) {
								height=width*ratioH/ratioW;
								while(height>imageH && height>16) {
									width--;
									height=width*ratioH/ratioW;
								}
								while(height<16) {
									width++;
									height=width*ratioH/ratioW;
								}
							} else {
								width=height*ratioW/ratioH;
								while(width>imageW && width>16) {
									height--;
									width=height*ratioW/ratioH;
								}
								while(width<16) {
									height++;
									width=height*ratioW/ratioH;
								}
							}
							cropW=width;
							cropH=height;
							if(ratioW==ratioH) {
								cropW=cropH;
							}
							if(cropX+cropW>imageW) {
								cropX=imageW-cropW;
							}
							if(cropY+cropH>imageH) {
								cropY=imageH-cropH;
							}
							refresh_flag=true;
						} else {
							cropW=right_x;
							cropH=max_y;
							refresh_flag=true;
						}
					}
					break;
				case 6: // 左下角
					if((difX>0 && difY<0) || (difX<0 && difY>0)) {
						// The top-right corner (max_x, cropY) stays fixed while the left edge and
						// height follow the drag.
						int max_x=cropX+cropW;
						int old_top_y=cropY;
						int left_x=cropX+difX;
						int max_y =cropH+difY;
						if(left_x<0) left_x=0;
						if(old_top_y+max_y>imageH) max_y=imageH-old_top_y;
						if(max_x-left_x<16) left_x=max_x-16; // 右上角距离不能小于16
						if(max_y<16) max_y=16; // 右上角距离不能小于16
						if(fitFlag>0) {
							int width =max_x-left_x;
							int height=max_y;
							if(Math.abs(width-cropW)>Math.abs(height-cropH)) {
								height=width*ratioH/ratioW;
								while(height>imageH && height>16) {
									width--;
									height=width*ratioH/ratioW;
								}
								while(height<16) {
									width++;
									height=width*ratioH/ratioW;
								}
							} else {
								width=height*ratioW/ratioH;
								while(width>imageW && width>16) {
									height--;
									width=height*ratioW/ratioH;
								}
								while(width<16) {
									height++;
									width=height*ratioW/ratioH;
								}
							}
							cropW=width;
							cropH=height;
							if(ratioW==ratioH) {
								cropW=cropH;
							}
							int trans_x=max_x-cropW;
							if(trans_x+cropW>imageW) {
								trans_x=imageW-cropW;
							}
							if(trans_x<0) {
								trans_x=0;
							}
							cropX=trans_x;
							if(cropY+cropH>imageH) {
								cropY=imageH-cropH;
							}
							if(cropY<0) cropY=0;
							refresh_flag=true;
						} else {
							cropX=left_x;
							cropW=max_x-cropX;
							cropH=max_y;
							refresh_flag=true;
						}
					}
					break;
				case 1: // 上边中点
					// A top-edge drag changes only the height. In ratio mode the width follows and
					// is centred on the baseline centre baseX+ratioW/2. For example, baseX 50 with
					// ratioW 100 and a new width 80 gives cropX 60, floored only at 0.
					if(difY!=0) {
						int max_y=cropY+cropH;
						int top_y=cropY+difY;
						if(top_y<0) top_y=0;
						if(max_y-top_y<16) top_y=max_y-16; // 下边距离不能小于16
						if(fitFlag>0) {
							int height=max_y-top_y;
							int width=height*ratioW/ratioH;
							while(width>imageW && width>16) {
								height--;
								width=height*ratioW/ratioH;
							}
							while(width<16) {
								height++;
								width=height*ratioW/ratioH;
							}
							cropH=height;
							cropY=max_y-cropH;
							int trans_x=baseX+ratioW/2-width/2;
							if(trans_x<0) {
								trans_x=0;
							}
							cropX=trans_x;
							cropW=width;
							if(ratioW==ratioH) {
								cropW=cropH;
							}
							refresh_flag=true;
						} else {
							cropY=top_y;
							cropH=max_y-cropY;
							refresh_flag=true;
						}
					}
					break;
				case 3: // 右边中点
					if(difX!=0) {
						int left_x=cropX;
						// A right-edge drag keeps cropX and limits the width to the image's right
						// side.
						int right_x=cropW+difX;
						if(right_x<16) right_x=16; // 宽度不能小于16
						if(left_x+right_x>imageW) right_x=imageW-left_x;
						if(fitFlag>0) {
							int width =right_x;
							int height=width*ratioH/ratioW;
							while(height>imageH && height>16) {
								width--;
								height=width*ratioH/ratioW;
							}
							while(height<16) {
								width++;
								height=width*ratioH/ratioW;
							}
							cropW=width;
							// The derived height is centred on the baseline's vertical centre
							// baseY+ratioH/2, the same way handles 1 and 5 centre horizontally.
							int trans_y=baseY+ratioH/2-height/2;
							if(trans_y<0) trans_y=0;
							cropY=trans_y;
							cropH=height;
							if(ratioW==ratioH) cropH=cropW;
							refresh_flag=true;
						} else {
							cropW=right_x;
							refresh_flag=true;
						}
					}
					break;
				case 5: // 下边中点
					if(difY!=0) {
						// A bottom-edge drag keeps cropY and limits the height to the image's
						// bottom.
						int top_y=cropY;
						int max_y=cropH+difY;
						if(max_y<16) max_y=16;
						if(top_y+max_y>imageH) max_y=imageH-top_y;
						if(fitFlag>0) {
							int height=max_y;
							int width=height*ratioW/ratioH;
							while(width>imageW && width>16) {
								height--;
								width=height*ratioW/ratioH;
							}
							while(width<16) {
								height++;
								width=height*ratioW/ratioH;
							}
							cropH=height;
							int trans_x=baseX+ratioW/2-width/2;
							if(trans_x<0) trans_x=0;
							cropX=trans_x;
							cropW=width;
							if(ratioW==ratioH) cropW=cropH;
							refresh_flag=true;
						} else {
							cropH=max_y;
							refresh_flag=true;
						}
					}
					break;
				case 7: // 左边中点
					if(difX!=0) {
						// A left-edge drag keeps the right edge max_x. The left edge is floored at
						// 0, and the width is limited to imageW.
						int max_x=cropX+cropW;
						int left_x=cropX+difX;
						if(left_x<0) left_x=0;
						if(max_x-left_x>imageW) left_x=max_x-imageW;
						if(fitFlag>0) {
							int width=max_x-left_x;
							int height=width*ratioH/ratioW;
							while(height>imageH && height>16) {
								width--;
								height=width*ratioH/ratioW;
							}
							while(height<16) {
								width++;
								height=width*ratioH/ratioW;
							}
							cropX=left_x;
							cropW=width;
							int trans_y=baseY+ratioH/2-height/2;
							if(trans_y<0) trans_y=0;
							cropY=trans_y;
							cropH=height;
							if(ratioW==ratioH) cropH=cropW;
							refresh_flag=true;
						} else {
							cropX=left_x;
							cropW=max_x-cropX;
							refresh_flag=true;
						}
					}
					break;
				}
			}
			// lastX/lastY advance after every handle event, including ignored ones, so a rejected
			// movement is dropped rather than saved for the next step.
			lastX=event.left;
			lastY=event.top;
		} else if(showCenter==true) {
			synchronized(this) {
				// The whole crop moves by the delta and is clamped inside the image, with the
				// right and bottom checks applied last.
				cropX+=(event.left-lastX);
				cropY+=(event.top-lastY);
				if(cropX<0) {
					cropX=0;
				}
				if(cropX+cropW>imageW) {
					cropX=imageW-cropW;
				}
				if(cropY<0) {
					cropY=0;
				}
				if(cropY+cropH>imageH) {
					cropY=imageH-cropH;
				}
			}
			lastX=event.left;
			lastY=event.top;
			refresh_flag=true;
		} else if(edgeMode==true) {
			int difX=event.left-lastX, difY=event.top-lastY;
			// Until the first real pan, moves under one lineHeight on both axes are ignored
			// without updating lastX/lastY. The threshold therefore measures total distance from
			// the press. With lineHeight 30, moves of 10 and then 25 px reach 35 and start
			// panning.
			if(wasDragged==false && Math.abs(difX)<ChatLayout.lineHeight && Math.abs(difY)<ChatLayout.lineHeight) ;
			else {
				wasDragged=true;
				edgeDragged=true;
				int trans_x=offsetX+event.left-lastX;
				int trans_y=offsetY+event.top-lastY;
				// At least 40 px of the image stays on screen on each side, whatever the direction
				// of the pan.
				if(imageX+trans_x+imageW<40) { // 防止拖到屏幕外面去找不到了
					trans_x=40-imageX-imageW;
				}
				if(imageY+trans_y+imageH<40) { // 防止拖到屏幕外面去找不到了
					trans_y=40-imageY-imageH;
				}
				if(imageX+trans_x>ChatLayout.screenWidth-40) { // 防止拖到屏幕外面去找不到了
					trans_x=ChatLayout.screenWidth-40-imageX;
				}
				if(imageY+trans_y>ChatLayout.screenHeight-40) {
					trans_y=ChatLayout.screenHeight-40-imageY;
				}
				if(offsetX==trans_x && offsetY==trans_y) ; // 没变化
				else {
					refresh_flag=true;
					offsetX=trans_x;
					offsetY=trans_y;
				}
				lastX=event.left;
				lastY=event.top;
			}
		}
		// Panning only redraws. Resizing and moving also report the crop, since only they change
		// it.
		if(refresh_flag==true) {
			postRedraw();
			if(activeHandle>=0 || showCenter==true) {
				notifyCropChanged(true);
			}
		}
	}

	@Override
	public final void onRelease(Layout event) {
		int oldPressX=pressX, oldPressY=pressY;
		pressX=-1;
		pressY=-1;
		lastX=-1;
		lastY=-1;
		int old_activeHandle=activeHandle; // 把以前的值悄悄保存起来
		boolean flag=showCenter;
		activeHandle=-1;
		showCenter=false;
		// After an edge drag, the release only redraws to erase the highlight of a resize or move
		// that was in progress.
		if(edgeDragged) {
			if(old_activeHandle>=0 || flag==true) postRedraw();
		} else {
			int X=event.left;
			int Y=event.top;
			if(!FrameCursor.isEmpty(decodedImage)) {
				int width=decodedImage.frames.width;
				int height=decodedImage.frames.height;
				if(width>0 && height>0) {
					// temp holds the larger of the two area-to-image size ratios, in tenths. For
					// example, a 480x800 area with a 200x300 image gives 24 and 26, so temp is 26
					// and every zoom-in step above 100% is offered (thresholds 5, 10, 13, 17, 20).
					int max_x=cropArea.width*10/width;
					int max_y=cropArea.height*10/height;
					int temp=(max_x>max_y)? max_x: max_y;
					ArrayList lines=new ArrayList();
					// Rows 0, 1 and, in cropMode 1, row 2 are positional and matched by index in
					// onItemClick. Every other row is matched by its label text.
					lines.add("取景框约束比例");
					lines.add("取景框=图片宽高");
					if(cropMode==1) {
						lines.add("取景框默认宽高"+defaultW+"x"+defaultH);
					}
					lines.add("旋转90度");
					lines.add("缩放100%");
					// A zoom-out entry appears only if the scaled image keeps both sides at 100 px
					// or more, or if it is the last zoom used.
					if(lastZoom==10 || (width/10>=100 && height/10>=100)) lines.add("缩放10%");
					if(lastZoom==25 || (width/4 >=100 && height/4 >=100)) lines.add("缩放25%");
					if(lastZoom==50 || (width/2 >=100 && height/2 >=100)) lines.add("缩放50%");
					if(lastZoom==75 || (width*3/4>=100 && height*3/4>=100)) lines.add("缩放75%");
					if(lastZoom==150|| temp>=5) lines.add("缩放150%");
					if(lastZoom==200|| temp>=10) lines.add("缩放200%");
					if(lastZoom==300|| temp>=13) lines.add("缩放300%");
					if(lastZoom==400|| temp>=17) lines.add("缩放400%");
					if(lastZoom==500|| temp>=20) lines.add("缩放500%");
					lines.add("取消");
					String[] options=new String[lines.size()];
					for(int i=0; i<options.length; i++) {
						options[i]=(String)lines.get(i);
					}
					contextMenu.labels=options;
					boolean[] checked=new boolean[options.length];
					for(int i=0; i<checked.length; i++) {
						checked[i]=false;
					}
					if(cropW==imageW && cropH==imageH) {
						checked[1]=true;
						checked[0]=false;
					}
					if(cropMode==1) {
						if(cropW==defaultW && cropH==defaultH) {
							checked[2]=true;
						} else {
							checked[2]=false;
						}
					}
					// The aspect lock tick is set after the size checks, so it overrides clearing
					// row 0 when the crop equals the image.
					if(fitFlag>0) checked[0]=true;
					String zoomText="缩放"+zoom+"%";
					// The search starts after the positional rows, so only the zoom row matching
					// the current zoom is ticked.
					for(int i=((cropMode==1)? 3: 2); i<options.length; i++) {
						if(zoomText.equals(options[i])) {
							checked[i]=true;
							break;
						}
					}
					contextMenu.checked=checked;
					// Rows are two lineHeights tall. The menu is at least 130 px wide, or the
					// widest label plus two lineHeights.
					int height_1=ChatLayout.lineHeight+ChatLayout.lineHeight;
					contextMenu.setRowHeight(height_1);
					height=height_1*contextMenu.labels.length+5;
					width=130;
					
					Paint paint=ChatLayout.getPaintBelow1();
					for(int i=0; i<contextMenu.labels.length; i++) {
						int current_width=ChatLayout.lineHeight*2+(int)paint.measureText(contextMenu.labels[i]);
						if(width<current_width) width=current_width;
					}
					// The menu opens at the touch, shifted left to end inside cropArea and raised
					// by a fifth of its height. For example, 10 rows of 60 px give height 605, so
					// a touch at Y 400 opens at 279, then it is clamped into cropArea.
					if(cropArea.left+cropArea.width-X-width<0) {
						X=cropArea.left+cropArea.width-width;
					}
					if(X<cropArea.left) {
						X=cropArea.left;
					}
					if(height>cropArea.height) {
						height=cropArea.height;
					}
					Y=Y-height/5;
					if(Y<cropArea.top) {
						Y=cropArea.top;
					}
					if(Y+height>cropArea.top+cropArea.height) {
						Y=cropArea.top+cropArea.height-height;
					}
					if(Y<cropArea.top) {
						Y=cropArea.top;
					}
					contextMenu.setBounds(X, Y, width, height);
					contextMenu.dragging=true;
				}
			}
			// Runs even without an image, when the menu keeps its previous labels and visibility.
			contextMenu.redraw();
		}
	}

	@Override
	public final void onImageLoaded(ImageInfo source, int angle, int aZoom, boolean refresh) {
		// State is reset under the lock, but the file is decoded outside it.
		synchronized(this) {
			rotation=0;
			rotated=false;
			imageValid=true;
			FrameCursor.release(decodedImage);
			decodedImage=null;
			offsetX=0;
			offsetY=0;
			cropW=defaultW;
			cropH=defaultH;
			zoom=100;
			lastZoom=zoom;
			imageSource=source;
		}
		try {
			decodedImage=FrameCursor.load(imageSource.file);
			// A failed or zero-size decode shows a dialog and clears imageValid, so onDraw skips
			// the image.
			if(FrameCursor.isEmpty(decodedImage) || decodedImage.frames.width<=0 || decodedImage.frames.height<=0) { // 图片有问题
				imageValid=false;
				TT365.mainView.showDialog("必须是图片文件！", 0, null);
			}
			if(imageValid) {
				ratioW=-1;
				ratioH=-1;
				imageW=decodedImage.frames.width;
				imageH=decodedImage.frames.height;
				if(zoom!=100) {
					imageW=imageW*zoom/100;
					imageH=imageH*zoom/100;
				}
				// The image is centred in cropArea. For example, area left 0 and width 480 with a
				// 200-px image gives imageX 140. The crop is then centred in the image.
				imageX=cropArea.left+(cropArea.width-imageW)/2;
				imageY=cropArea.top+(cropArea.height-imageH)/2;
				if(cropW>imageW) cropW=imageW;
				if(cropH>imageH) cropH=imageH;
				// cropMode 2 starts with the whole decoded image and the aspect lock off. cropMode
				// 1 starts at the default size with the lock on.
				if(cropMode==2) {
					fitFlag=(byte)0;
					cropW=decodedImage.frames.width;
					cropH=decodedImage.frames.height;
				}
				cropX=(imageW-cropW)/2;
				cropY=(imageH-cropH)/2;
				if(cropMode==1) {
					fixedW=defaultW;
					fixedH=defaultH;
					fitFlag=(byte)1;
				}
				clampCrop();
				if(refresh==true) {
					postRedraw();
				}
				if(boardListener!=null) {
					try {
						// Listeners are told angle 0 and zoom 100, matching the reset just made.
						boardListener.onImageLoaded(imageSource, 0, 100, refresh);
					} catch(Throwable e) {
						e.printStackTrace();
					}
				}
				// ratioW/ratioH were set to -1 above, so this check always passes and the first
				// crop of each image is always reported. The baseline is recorded afterwards.
				if((ratioW!=cropW || ratioH!=cropH) || (baseX!=cropX || baseY!=cropY)) {
					if(imageUpdater!=null && decodedImage!=null && !recycled) {
						imageUpdater.onPositionChanged(decodedImage.frames, imageW, imageH, cropX, cropY, cropW, cropH, refresh);
					}
				}
				ratioW=cropW;
				ratioH=cropH;
				baseX=cropX;
				baseY=cropY;
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void onItemClick(int command, String menu_name, Object dialog) {
		if(dialog==contextMenu) {
			if(command==0) { // 取景框约束比例
				// Toggling the aspect lock keeps the menu open and only redraws it.
				contextMenu.checked[0]=!contextMenu.checked[0];
				if(contextMenu.checked[0]) {
					fitFlag=(byte)1;
					fixedW=imageW;
					fixedH=imageH;
				} else {
					fitFlag=(byte)0;
				}
				contextMenu.redraw();
			} else if(command==1) {
				// Setting the crop to the whole image turns the lock off and closes the menu. It
				// reports only when the rectangle actually changed.
				int old_w=cropW;
				int old_h=cropH;
				int old_x=cropX;
				int old_y=cropY;
				contextMenu.checked[1]=true;
				fitFlag=(byte)0;
				contextMenu.checked[0]=false;
				cropW=imageW;
				cropH=imageH;
				cropX=0;
				cropY=0;
				if(cropMode==1) {
					if(cropW==defaultW && cropH==defaultH) {
						contextMenu.checked[2]=true;
					} else {
						contextMenu.checked[2]=false;
					}
				}
				contextMenu.dragging=false;
				if(cropW!=old_w || cropH!=old_h || cropX!=old_x || cropY!=old_y) {
					notifyCropChanged(true);
				}
				postRedraw();
			} else if(command==2 && cropMode==1) {
				// The default size is applied and clamped to the image. For example, default
				// 300x300 on a 200x400 image ends at 200x300, clears row 2, and a dialog names the
				// short side.
				if(!contextMenu.checked[2]) {
					int old_w=cropW;
					int old_h=cropH;
					int old_x=cropX;
					int old_y=cropY;
					contextMenu.checked[2]=true;
					cropW=defaultW;
					cropH=defaultH;
					fitFlag=(byte)0;
					clampCrop();
					if(cropW==defaultW && cropH==defaultH) {
						fitFlag=(byte)1;
						contextMenu.checked[0]=true;
					} else {
						contextMenu.checked[2]=false;
					}
					if(cropW==imageW && cropH==imageH) {
						contextMenu.checked[1]=true;
					} else {
						contextMenu.checked[1]=false;
					}
					contextMenu.dragging=false;
					if(cropW!=old_w || cropH!=old_h || cropX!=old_x || cropY!=old_y) {
						notifyCropChanged(true);
					}
					postRedraw();
					if(cropW<defaultW || cropH<defaultH) {
						StringBuffer buts=new StringBuffer();
						if(imageW<defaultW) buts.append("图片宽度只有"+imageW+"，");
						if(imageH<defaultH) buts.append("图片高度只有"+imageH+"，");
						buts.append("无法把取景框设置成"+defaultW+"x"+defaultH+".");
						TT365.mainView.showDialog(buts.toString(), 0, null);
					}
				} else if(cropW==defaultW && cropH==defaultH) {
					TT365.mainView.showDialog("目前取景框已是默认的"+defaultW+"x"+defaultH+".", 0, null);
				}
			} else if(menu_name.equals("旋转90度")) {
				// When FrameCursor.isValid holds for the image, the rotation is refused with a
				// dialog.
				if(FrameCursor.isValid(decodedImage)) {
					TT365.mainView.showDialog("这是一张动画图片，不能旋转！", 0, null);
				} else {
					// Only the angle and the rotated flag change here. onDraw performs the reload
					// and the rotation.
					rotation=(rotation+90)%360;
					rotated=true;
					contextMenu.dragging=false;
					postRedraw();
				}
			} else if(menu_name.equals("删除")) {
				TT365.askDialogId=DialogType.DELETE;
				TT365.mainView.log("TT_AskDia");
			} else if(menu_name.equals("取消")) {
				contextMenu.dragging=false;
				postRedraw();
			} else {
				int source_zoom=zoom;
				int[] possible_zooms={100, 10, 25, 50, 75, 150, 200, 300, 400, 500};
				// This local shadows the field. A label that matches no listed zoom leaves it at
				// 100.
				int zoom=100;
				for(int i=0; i<possible_zooms.length; i++) {
					if(menu_name.equals("缩放"+possible_zooms[i]+"%")) {
						zoom=possible_zooms[i];
						break;
					}
				}
				// Ticks the chosen row and clears the others after the positional rows.
				for(int i=((cropMode==1)? 3: 2); i<contextMenu.checked.length; i++) {
					if(contextMenu.labels[i].equals(menu_name)) {
						contextMenu.checked[i]=true;
					} else {
						contextMenu.checked[i]=false;
					}
				}
				if(source_zoom!=zoom) {
					this.zoom=(short)zoom;
					// The crop centre's screen position is recorded so it can be restored after
					// rescaling.
					int center_x=offsetX+imageX+cropX+cropW/2;
					int center_y=offsetY+imageY+cropY+cropH/2;
					try {
						imageW=decodedImage.frames.width;
						imageH=decodedImage.frames.height;
						if(this.zoom!=100) {
							imageW=imageW*this.zoom/100;
							imageH=imageH*this.zoom/100;
						}
						if(contextMenu.checked[1]) {
							fitFlag=(byte)0;
							cropW=imageW;
							cropH=imageH;
							cropX=0;
							cropY=0;
						} else {
							// The crop is rescaled by the zoom ratio. For example, 100 to 200
							// turns 100x80 at (20,10) into 200x160 at (40,20). If row 1 is ticked,
							// the crop follows the whole image instead.
							cropW=cropW*this.zoom/source_zoom;
							cropH=cropH*this.zoom/source_zoom;
							cropX=cropX*this.zoom/source_zoom;
							cropY=cropY*this.zoom/source_zoom;
							if(cropW<16) cropW=16;
							if(cropH<16) cropH=16;
							clampCrop();
						}
						// 保持取景框中心在屏幕上的位置不变
						while(offsetX+imageX+cropX+cropW/2>center_x && offsetX>0) offsetX--;
						while(offsetX+imageX+cropX+cropW/2>center_x) imageX--;
						while(offsetX+imageX+cropX+cropW/2<center_x && offsetX<0) offsetX++;
						while(offsetX+imageX+cropX+cropW/2<center_x) imageX++;
						while(offsetY+imageY+cropY+cropH/2>center_y && offsetY>0) offsetY--;
						while(offsetY+imageY+cropY+cropH/2>center_y) imageY--;
						while(offsetY+imageY+cropY+cropH/2<center_y && offsetY<0) offsetY++;
						while(offsetY+imageY+cropY+cropH/2<center_y) imageY++;
					} catch(Throwable e2) {
						e2.printStackTrace();
					}
					if(cropMode==1) {
						if(cropW==defaultW && cropH==defaultH) {
							contextMenu.checked[2]=true;
						} else {
							contextMenu.checked[2]=false;
						}
					}
					// lastZoom is not updated here. It keeps the value set when the image was
					// loaded.
					notifyCropChanged(true);
				}
				contextMenu.dragging=false;
				postRedraw();
				return;
			}
		}
	}
}
