/*
 * Drives an image-editing panel inside area: a label column on the left shows a preview and its
 * output size, and a two-by-two grid of OK, cancel, camera and album buttons sits to its right.
 * Pictures arrive through three callbacks: onPositionChanged supplies a cropped AnimatedImage,
 * onImageLoaded a file picked in a grid, and onItemSelected a cell of a sticker sheet; drawPreview
 * shows whichever the flags select. onTouchDown marks a button pressed through its disabled flag,
 * and onTouchUp on the same button acts; OK renders the chosen picture at output size into a
 * temporary GIF or JPEG file and hands it to the FileCache before popping the overlay. Animated
 * previews repaint through a single 80 ms Timer task that each draw cancels and may reschedule,
 * and halt releases the timer and every held image.
 */
package com.tt365.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.CanvasRegion;
import com.tt365.ChatLayout;
import com.tt365.FileCache;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.PositionListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.filetree.MediaTreeView;
import com.tt365.imagepicker.PickListener;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Frame;

import java.io.File;
import java.util.Timer;

public final class EditorPanel implements PositionListener, BoardListener, PickListener {
	
	public static void reserve() {
	}
	
	/**
	 * 视图索引
	 */
	public int editIndex = 0;
	public CanvasRegion project = null;
	public FileCache saver = null;
	/**
	 * Screen rectangle of the panel; all drawing coordinates, the button layout and the canvas
	 * region locked in drawOnSurface derive from it.
	 */
	public Frame area = new Frame();
	/**
	 * Cleared by the first drawPreview, so button bounds and label size are computed once, from
	 * area as it is at that moment.
	 */
	public boolean needsLayout = true;
	/**
	 * 最大允许文件字节数；为-1时改为限制图片面积
	 */
	public int maxBytes = -1;
	/**
	 * Set by each preview of currentImage to the on-screen rectangle of the scaled picture.
	 */
	public Frame scaledArea = new Frame();
	/**
	 * Set to one second after each accepted onPositionChanged.
	 */
	public long holdUntil = 0;
	/**
	 * Static, so every EditorPanel shares this picture; halt or onItemSelected on any instance
	 * releases it, and drawPreview draws its frame at index.
	 */
	public static FrameCursor currentImage = null;
	/**
	 * Preview size of currentImage, recomputed by each drawPreview that draws it.
	 */
	public int drawWidth = 60, drawHeight = 60;
	/**
	 * Size of the whole picture behind the crop, in the same units as offsetX, offsetY,
	 * originalWidth and originalHeight.
	 */
	public int sourceWidth = 150, sourceHeight = 150;
	/**
	 * Top-left corner of the crop within the picture.
	 */
	public int offsetX = 0, offsetY = 0;
	/**
	 * Crop size; it is also the output size unless sourceMode is 1.
	 */
	public int originalWidth = 150, originalHeight = 150;
	/**
	 * 为1时使用指定的宽高，否则使用原始宽高。
	 */
	public int sourceMode = 0;
	/**
	 * Output size used when sourceMode is 1, taken from the constructor's sourceWidth and
	 * sourceHeight.
	 */
	public int customWidth = 0, customHeight = 0;
	/**
	 * 模式：1表示表情头像，4表示GIF动画。
	 */
	public int mode = 0;
	/**
	 * Only when set does drawPreview schedule repaints for an animated currentImage.
	 */
	public boolean animated = false;
	/**
	 * 功能按钮，包括拍照、相册、确定、取消
	 */
	public CellView takePhotoButton = new CellView("拍照", 0);
	public CellView albumButton = new CellView("相册", 0);
	public CellView okButton = new CellView("确定", 0);
	public CellView cancelButton = new CellView("取消", 0);
	/**
	 * Size of the label strip; labelWidth is also the width of the preview column below it, at
	 * least 120.
	 */
	public int labelWidth = 120, labelHeight = 24;
	public int scrollX = 0, scrollY = 0;
	public int prevScrollX = 0, prevScrollY = 0;
	public BitmapHolder pendingSticker = null;
	public long startTime = 0;
	/**
	 * 已载入的相册文件
	 */
	public ImageInfo loadedFile = null;
	public String baseName = "", extension = "";
	public int fileSize = 0;
	/**
	 * 是否显示已载入的相册文件
	 */
	public boolean showingFile = false;
	public boolean closed = false;//已释放标记
	public boolean touching = false, stickerShown = false;
	/**
	 * Sticker sheet and the selected cell index; drawn only in mode 1 while stickerShown is set.
	 */
	public BitmapHolder stickerItem = null;
	public int stickerIndex = -1;
	public int fontSizeIndex = 5;
	/**
	 * Each drawPreview marks every piece in this pool inactive before drawing.
	 */
	public ViewPool tiles = null;
	public int drawCount = 0;
	/**
	 * At most one repaint is pending: scheduleRepaint returns while timer is set, and cancelTimer
	 * clears both fields.
	 */
	public Timer timer = null;
	public FrameTickTask repaintTask = null;
	
	/**
	 * The sourceWidth and sourceHeight arguments become customWidth and customHeight, not the crop
	 * fields; uploadMaxSize of -1 makes OK check picture area instead of file size.
	 */
	public EditorPanel(CanvasRegion region, boolean animated, FileCache saver, int sourceMode, int sourceWidth, int sourceHeight, int modeType, int uploadMaxSize) {
		this.project = region;
		this.animated = animated;
		this.saver = saver;
		this.sourceMode = sourceMode;
		customWidth = sourceWidth;
		customHeight = sourceHeight;
		this.editIndex = 0;
		this.mode = modeType;
		this.maxBytes = uploadMaxSize;
	}
	
	/**
	 * 释放资源。
	 */
	public final void halt() {
		// closed goes first so drawPreview, onPositionChanged and scheduleRepaint return early
		// from now on.
		closed = true;
		cancelTimer();
		
		//释放动画、表情及已载入文件
		FrameCursor.release(currentImage);currentImage = null;
		BitmapHolder.recycle(pendingSticker);pendingSticker = null;
		ImageInfo.releaseFrames(loadedFile);loadedFile = null;
		BitmapHolder.recycle(stickerItem);stickerItem = null;
	}

	/**
	 * 触屏时：数据准备。
	 * 
	 * @param x int 按下点x坐标
	 * @param y int 按下点y坐标
	 */
	public final void onTouchDown(int x, int y) {
		touching = true;
		// Saver readiness is read once; the whole preview redraws only when it is ready, while the
		// pressed button redraws itself regardless.
		boolean ready = saver.isReady();
		try
		{
			// Only the first button containing the point is marked; its disabled flag acts as the
			// pressed state that onTouchUp looks for.
			if(okButton.containsPoint(x, y)) {
				okButton.disabled = true;
				okButton.drawToSurface();
			} else if(cancelButton.containsPoint(x, y)) {
				cancelButton.disabled = true;
				cancelButton.drawToSurface();
			} else if(takePhotoButton.containsPoint(x, y)) {
				takePhotoButton.disabled = true;
				takePhotoButton.drawToSurface();
			} else if(albumButton.containsPoint(x, y)) {
				albumButton.disabled = true;
				albumButton.drawToSurface();
			}
			if(ready)
				drawOnSurface();
		} catch (Throwable ignore) {
		}
	}
	
	/**
	 * 绘制到画布上；无返回值。
	 * 
	 * @param g Canvas 图形操作对象。
	 */
	public final void drawPreview(Canvas g) {
		// cancelTimer drops any pending repaint so redraws never stack; the end of this method
		// schedules a fresh one if the picture is still animated.
		if(this.closed) return;
		cancelTimer();
		
		//开始绘画准备
		if(tiles != null) {
			try {
				for(int i = 0; i < tiles.size; i++) {
					Piece finePiece = ViewPool.get(tiles, i);
					if(finePiece != null) finePiece.active = false;
				}
			} catch (Throwable ignore) {
			}
		}
		drawCount = 0;
		
		//按钮布局
		if(needsLayout) {
			// Buttons are 3 line heights wide and 1.5 high, with the free width split into three
			// equal gaps: area width 480, labelWidth 120 and lineHeight 20 give bw 60 and h
			// (480-120-120)/3 = 80. OK and cancel form the top row, camera and album the bottom.
			needsLayout = false;
			fontSizeIndex = ChatLayout.indexBelow2;
			labelHeight = ChatLayout.lineHeights[fontSizeIndex] + 4;
			labelWidth = (int)ChatLayout.paints[fontSizeIndex].measureText("最终单元") + 4;if(labelWidth < 120) labelWidth = 120;
			ChatLayout.getSizePaint();
			int bw = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
			int bh = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
			int h = (area.width - labelWidth - 2 * bw) / 3;
			int v = (area.height - 2 * bh) / 3;
			if(h <= 0) h = 1;
			okButton.setBounds(area.left + labelWidth + h, area.top + v, bw, bh);
			cancelButton.setBounds(area.left + labelWidth + h + (bw + h), area.top + v, bw, bh);
			takePhotoButton.setBounds(area.left + labelWidth + h, area.top + v + bh + v, bw, bh);
			albumButton.setBounds(area.left + labelWidth + h + (bw + h), area.top + v + bh + v, bw, bh);
		}
		
		//外围范围
		g.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
		// The REPLACE clip just above discards any clip left on this canvas from an earlier draw
		// before the panel background is filled.
		Paint p = ChatLayout.paints[fontSizeIndex];
		p.setARGB(255, 255, 255, 255);
		p.setStyle(Paint.Style.FILL);
		g.drawRect(area.left, area.top, area.left + area.width, area.top + area.height, p);
		
		//基本预览框
		p.setARGB(255, 00, 0x84, 0x84);
		g.drawRect(area.left, area.top, area.left + labelWidth, area.top + labelHeight, p);
		p.setARGB(255, 00, 00, 00);
		g.drawText("最终单元", area.left + 2, area.top + (labelHeight - ChatLayout.lineHeights[fontSizeIndex]) / 2 + ChatLayout.ascents[fontSizeIndex], p);
		
		//预览之下的尺寸框
		p.setARGB(255, 255, 255, 255);
		g.drawRect(area.left, area.top + labelHeight, area.left + labelWidth, area.top + area.height, p);
		p.setARGB(255, 255, 255, 192);
		g.drawRect(area.left + labelWidth, area.top, area.left + area.width, area.top + area.height, p);
		
		//立即绘画操作
		try {
			// One source is drawn, chosen in order: the sticker in mode 1, then the loaded file,
			// then currentImage with a usable first frame.
			if(this.mode == 1 && this.stickerShown) {
				//尺寸
				int w = this.area.height - labelHeight - 2 * ChatLayout.lineHeights[fontSizeIndex];
				if(w > 150) {
					w = 150;
				} else if(w < ChatLayout.lineHeights[fontSizeIndex]) {
					w = ChatLayout.lineHeights[fontSizeIndex];
				}
				
				int x = (labelWidth - w) / 2;
				int y = (this.area.height - labelHeight - w - ChatLayout.lineHeights[fontSizeIndex]) / 2;
				if(y < 0) y = 0;
				
				//画表情：表情图为7列5行
				int rows = stickerIndex / 7;
				// The whole sheet is scaled to 7w by 5w and shifted up and left by the cell's row
				// and column so that cell fills the clipped square: index 9 gives row 1, column 2.
				int columns = stickerIndex % 7;
				g.clipRect(area.left + x, area.top + labelHeight + y, area.left + x + w, area.top + labelHeight + y + w, Region.Op.INTERSECT);
				stickerItem.drawable.setBounds(area.left + x - columns * w, area.top + labelHeight + y - rows * w, area.left + x - columns * w + w * 7, area.top + labelHeight + y - rows * w + w * 5);
				stickerItem.drawable.draw(g);
				//恢复可以调框的画区
				g.clipRect(area.left, area.top, area.left + area.width, area.top + area.height, Region.Op.REPLACE);
				
				//尺寸文字
				p.setARGB(255, 00, 00, 00);
				// The gap under the picture starts at half a line and shrinks by one until the
				// text line fits inside area height or the gap reaches 0; it then becomes an
				// absolute baseline.
				int xx = ChatLayout.lineHeights[fontSizeIndex] / 2;
				// The text is fixed because a sticker is exported as a 150 by 150 bitmap.
				String drawText = "" + 150 + "x" + 150;
				while(xx > 0) {
					if(labelHeight + y + w + xx + ChatLayout.lineHeights[fontSizeIndex] < this.area.height) {
						break;
					}
					else {
						xx--;
					}
				}//while
				xx += y + (area.top + labelHeight) + w + ChatLayout.ascents[fontSizeIndex];
				g.drawText(drawText, area.left + (labelWidth - (int)p.measureText(drawText)) / 2, xx, p);

			} else if(this.showingFile) {
				// The picked file's first frame is drawn unscaled, centred in the label column and
				// clipped to its own size; the text shows the file's recorded width and height.
				if(this.loadedFile != null && this.loadedFile.frames != null && this.loadedFile.frames.frames[0].bitmap != null) {
					int x = (labelWidth - this.loadedFile.frames.frames[0].width) / 2;
					int y = (this.area.height - labelHeight - this.loadedFile.frames.frames[0].height - ChatLayout.lineHeights[fontSizeIndex]) / 2;
					if(y < 0) y = 0;
					
					g.clipRect(area.left + x, area.top + labelHeight + y, area.left + x + this.loadedFile.frames.frames[0].width, area.top + labelHeight + y + this.loadedFile.frames.frames[0].height, Region.Op.INTERSECT);
					g.drawBitmap(this.loadedFile.frames.frames[0].bitmap, area.left + x, area.top + labelHeight + y, null);
					//恢复可以调框的画区
					g.clipRect(area.left, area.top, area.left + area.width, area.top + area.height, Region.Op.REPLACE);
					
					//尺寸文字
					p.setARGB(255, 00, 00, 00);
					int xx = ChatLayout.lineHeights[fontSizeIndex] / 2;
					String drawText = "" + this.loadedFile.width + "x" + this.loadedFile.height;
					while(xx > 0) {
						if(labelHeight + y + this.loadedFile.frames.frames[0].height + xx + ChatLayout.lineHeights[fontSizeIndex] < this.area.height) {
							break;
						}
						else {
							xx--;
						}
					}//while
					xx += y + (area.top + labelHeight) + this.loadedFile.frames.frames[0].height + ChatLayout.ascents[fontSizeIndex];
					g.drawText(drawText, area.left + (labelWidth - (int)p.measureText(drawText)) / 2, xx, p);
				}
			} else if(currentImage != null && currentImage.frames != null && currentImage.frames.frames != null && currentImage.frames.frames.length > 0 && currentImage.frames.frames[0].bitmap != null && currentImage.frames.frames[0].drawable != null){
				//动画/静态
				int _originalWidth = 0, _originalHeight = 0;
				// The size shown and used for the aspect ratio is the custom size in sourceMode 1,
				// otherwise the crop size.
				if(this.sourceMode == 1) {
					_originalWidth = this.customWidth;
					_originalHeight = this.customHeight;
				} else {
					_originalWidth = this.originalWidth;
					_originalHeight = this.originalHeight;
				}
				
				//尺寸
				int w = this.area.height - labelHeight - 2 * ChatLayout.lineHeights[fontSizeIndex];
				if(w > 150) {
					w = 150;
				} else if(w < ChatLayout.lineHeights[fontSizeIndex]) {
					w = ChatLayout.lineHeights[fontSizeIndex];
				}
				
				// Fits the output aspect ratio into the square: 300 by 200 with w 150 gives 150 by
				// 100.
				if(_originalWidth == _originalHeight) {
					this.drawWidth = w;
					this.drawHeight = w;
				} else if(_originalWidth < _originalHeight) { //高一些
					this.drawHeight = w;
					this.drawWidth = this.drawHeight * _originalWidth / _originalHeight;
				} else {//宽一些
					this.drawWidth = w;
					this.drawHeight = this.drawWidth * _originalHeight / _originalWidth;
				}
				// The label column can be narrower than w, so the width is clamped again: 150 by
				// 100 against labelWidth 120 becomes 120 by 80.
				if(this.drawWidth > labelWidth) {
					this.drawWidth = labelWidth;
					this.drawHeight = this.drawWidth * _originalHeight / _originalWidth;
				}
				
				int x = (labelWidth - this.drawWidth) / 2;
				int y = (this.area.height - labelHeight - this.drawHeight - ChatLayout.lineHeights[fontSizeIndex]) / 2;
				if(y < 0) y = 0;
				scaledArea.setBounds(area.left + x, area.top + labelHeight + y, this.drawWidth, this.drawHeight);
				//画动画
				g.clipRect(area.left + x, area.top + labelHeight + y, area.left + x + this.drawWidth, area.top + labelHeight + y + this.drawHeight, Region.Op.INTERSECT);
				
				// Offset and picture size are scaled from crop units to preview pixels, then the
				// whole picture is drawn shifted so the crop's top-left lands on the clipped box's
				// corner; a crop 300 wide with offsetX 60 and drawWidth 150 gives an offset of 30.
				int offsetX = this.offsetX * this.drawWidth / this.originalWidth;
				int offsetY = this.offsetY * this.drawHeight / this.originalHeight;
				int drawableWidth = this.sourceWidth * this.drawWidth / this.originalWidth;
				int drawableHeight = this.sourceHeight * this.drawHeight / this.originalHeight;
				// The frame at currentImage.index is drawn, so successive repaints can step
				// through the animation.
				currentImage.frames.frames[currentImage.index].drawable.setBounds(area.left + x - offsetX, area.top + labelHeight + y - offsetY, area.left + x - offsetX + drawableWidth, area.top + labelHeight + y - offsetY + drawableHeight);
				currentImage.frames.frames[currentImage.index].drawable.draw(g);
				
				//恢复可以调框的画区
				g.clipRect(area.left, area.top, area.left + area.width, area.top + area.height, Region.Op.REPLACE);
				
				//尺寸文字
				p.setARGB(255, 00, 00, 00);
				int xx = ChatLayout.lineHeights[fontSizeIndex] / 2;
				String drawText = "" + _originalWidth + "x" + _originalHeight;
				while(xx > 0) {
					if(labelHeight + y + this.drawHeight + xx + ChatLayout.lineHeights[fontSizeIndex] < this.area.height) {
						break;
					}
					else {
						xx--;
					}
				}//while
				xx += y + (area.top + labelHeight) + this.drawHeight + ChatLayout.ascents[fontSizeIndex];
				g.drawText(drawText, area.left + (labelWidth - (int)p.measureText(drawText)) / 2, xx, p);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		//点钮
		okButton.draw(g);
		cancelButton.draw(g);
		takePhotoButton.draw(g);
		albumButton.draw(g);
		
		//动画时安排下一次刷新
		if(this.animated && currentImage != null && AnimatedImage.isAnimated(currentImage.frames)) {
			// Animation continues only through this one-shot timer, which the next drawPreview
			// cancels before deciding again.
			this.scheduleRepaint();
		}
	}

	/**
	 * 载入相册文件，记录文件名、扩展名及大小。
	 * 
	 * @param file ImageInfo 已载入的文件
	 * @param instant boolean 为真时立即重绘
	 */
	@Override
	public final void onImageLoaded(ImageInfo file, int messageFormat, int displayMode,
			boolean instant) {
		this.loadedFile = file;
		
		String fileName = file.file.getName();
		// Splits at the first dot: photo.edit.png gives baseName photo and extension edit.png;
		// baseName later names the saved file.
		int ii = fileName.indexOf('.');
		if(ii != -1) {
			this.baseName = fileName.substring(0, ii);
			this.extension = fileName.substring(ii + 1);
		} else {
			this.baseName = fileName;
			this.extension = "";
		}
		// The file length is cast to int.
		this.fileSize = (int)file.file.length();
		
		// Only a positive format hides the file view; otherwise showingFile keeps its value.
		// The grid sets it before this call; a crop view picture clears it in onPositionChanged.
		if(messageFormat > 0) {
			this.showingFile = false;
		}
		
		// With instant false only the fields change and the caller must redraw.
		if(instant) {
			drawOnSurface();
		}
	}

	/**
	 * 更新当前图片及其取景位置、尺寸。
	 */
	@Override
	public final void onPositionChanged(AnimatedImage bitmaps, int sWidth, int sHeight, int soX, int soY, int oWidth, int oHeight, boolean instant) {
		//更新动画
		if(this.closed) return;
		// An empty image is ignored and the previous picture stays.
		if(AnimatedImage.isEmpty(bitmaps))
			return;
		holdUntil = System.currentTimeMillis() + 1000;
		// Assigns the shared static picture, then zeroes the scroll offsets for it.
		this.currentImage = new FrameCursor(bitmaps);
		this.sourceWidth = sWidth;
		this.sourceHeight = sHeight;
		this.offsetX = soX;
		this.offsetY = soY;
		this.originalWidth = oWidth;
		this.originalHeight = oHeight;
		this.prevScrollY = this.scrollY = 0;
		this.prevScrollX = this.scrollX = 0;
		
		//取消表情显示
		if(mode == 1) {
			// In mode 1 a new crop hides the sticker, so both the preview and OK use the picture.
			this.stickerShown = false;
		}
		// The crop view's picture replaces a file picked in the grid, in the preview and on OK.
		this.showingFile = false;
		
		if(instant) {
			drawOnSurface();
		}
	}

	/**
	 * 若当前视图可以绘画，则锁定本区域重绘预览。
	 */
	private void drawOnSurface() {
		// Draws only when this panel's view is TT365's active surface view and its frame counter
		// has reached minFrames or maxFrames; before stage 3 it calls isReady2 instead of drawing.
		try {
			Canvas g = null;
			if(TT365.surfaceView != null && TT365.getView(this.editIndex) == TT365.surfaceView) {
				if(TT365.surfaceView.frameCounter >= TT365.surfaceView.maxFrames || TT365.surfaceView.frameCounter >= TT365.surfaceView.minFrames) {
					if(TT365.surfaceView.stage < 3) {
						TT365.surfaceView.isReady2();
					} else {
						boolean locked = false;
						try {
							// Only the panel's rectangle is locked, and the canvas is posted only
							// when the lock returned one.
							g = TT365.surfaceView.holder.lockCanvas(new Rect(this.area.left, this.area.top, this.area.left + this.area.width, this.area.top + this.area.height));
							if(g != null) {
								locked = true;
								drawPreview(g);
							}
						} catch (Throwable ignore) {
						}
						if(locked) {
							try {
								TT365.surfaceView.holder.unlockCanvasAndPost(g);
							} catch (Throwable ignore) {
							}
						}
					}
				}
			}
		} catch (Throwable ignore) {
		}
	}

	/**
	 * 选中表情
	 * @param item BitmapHolder 表情图
	 * @param imageIndex int 表情序号
	 */
	@Override
	public final void onItemSelected(BitmapHolder item, int imageIndex, boolean instant) {
		//正常的表情选择
		stickerItem = item;
		// The animation is released so drawPreview and OK fall through to the sticker; in modes
		// other than 1 neither draws the sticker.
		stickerIndex = imageIndex;
		stickerShown = true;
		
		//释放动画
		FrameCursor.release(currentImage);
		currentImage = null;
		
		drawOnSurface();
	}
	
	/**
	 * 安排80毫秒后执行的刷新任务
	 */
	public final void scheduleRepaint() {

		// The timer check keeps at most one pending task; a new one can only be scheduled after
		// cancelTimer has cleared timer.
		if(this.closed || timer != null) return;
		timer = new Timer();
		repaintTask = new FrameTickTask(this);
		timer.schedule(repaintTask,80);
	}
	
	/**
	 * 触笔弹起进行合成
	 *  
	 * @param x int 弹起点x坐标
	 * @param y int 弹起点y坐标
	 */
	public final void onTouchUp(int x, int y) {
		// Only the button onTouchDown marked reacts: it is restored and redrawn, and acts only if
		// the release is still inside it; the method returns after that first marked button.
		touching = false;
		try
		{
			if(okButton.disabled) {
				okButton.disabled = false;
				okButton.drawToSurface();
				if(okButton.containsPoint(x, y)) {
					//检测模式，以判定是输出一幅动画，还是第一帧画面的图片。
					boolean yesOrNo = true;
					Bitmap bmp = null;
					
					try {
						do {
							//1、文件浏览状态，直接复制文件保存
							if(this.mode == 0 && this.showingFile) {
								// Mode 0 with a picked file copies it unchanged to a temporary
								// jpg, hands it to the saver under its own name and returns,
								// closing the overlay itself.
								File file = FileUtil.createTempFile("jpg");
								FileUtil.copyFile(this.loadedFile.file, file);
								this.saver.store(this.loadedFile.file.getName(), file);
								TT365View.popOverlay(true);
								this.saver.clear();
								return;
							}
							
							//2、GIF动画或者表情头像模式，且图片为动画，则保存为GIF文件
							if(((this.mode == 4) || (this.mode == 1 && !this.stickerShown)) && currentImage != null && AnimatedImage.isAnimated(currentImage.frames)) {
								//提示内容
								if(TT365.surfaceView != null) {
									TT365.surfaceView.showTip("保存中...");
								}

								// Reached for animated pictures in mode 4, or in mode 1 when no
								// sticker is shown.
								File file = FileUtil.createTempFile("gif");
								int _originalWidth = 0, _originalHeight = 0;
								if(this.sourceMode == 1) {
									_originalWidth = this.customWidth;
									_originalHeight = this.customHeight;
								} else {
									_originalWidth = this.originalWidth;
									_originalHeight = this.originalHeight;
								}
								// Every frame is rendered into its own output-size bitmap;
								// ARGB_8888 is used when the first frame's drawable is not opaque,
								// RGB_565 otherwise.
								Bitmap[] bitmaps = new Bitmap[currentImage.frames.frames.length];
								try {
									for(int i = 0; i < bitmaps.length; i++) {
										bitmaps[i] = Bitmap.createBitmap(_originalWidth, _originalHeight, currentImage.frames.frames[0].drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
										Canvas g = new Canvas(bitmaps[i]);
										// Crop offset and picture size are scaled from crop units
										// to output pixels; in sourceMode 0 the factor is 1, and a
										// 200-wide crop exported 100 wide halves offsetX 40 to 20.
										int offsetX = this.offsetX * _originalWidth / this.originalWidth;
										int offsetY = this.offsetY * _originalHeight / this.originalHeight;
										int drawableWidth = this.sourceWidth * _originalWidth / this.originalWidth;
										int drawableHeight = this.sourceHeight * _originalHeight / this.originalHeight;
										currentImage.frames.frames[i].drawable.setBounds(0 - offsetX, 0 - offsetY, 0 - offsetX + drawableWidth, 0 - offsetY + drawableHeight);
										currentImage.frames.frames[i].drawable.draw(g);
									}
								} catch (Throwable e) {
									// Frames made so far are recycled and the failure rethrown to
									// the outer catch, after which the bitmap release and overlay
									// close below still run.
									AnimatedImage.recycleBitmaps(bitmaps);
									throw new RuntimeException(e);
								}
								AnimatedImage.saveGif(bitmaps,currentImage.frames.delays, file);
								AnimatedImage.recycleBitmaps(bitmaps);
								// Mode 4 stores the GIF under baseName; mode 1 passes it to
								// saver.remove.
								if(this.mode == 4) {
									this.saver.store(this.baseName + ".gif", file);
								} else {
									this.saver.remove(this.baseName + ".gif", file);
								}
								TT365View.popOverlay(true);
								this.saver.clear();
								return;
							}
							
							//3、静态图片合成阶段
							if(this.mode == 1 && this.stickerShown) {
								//表情头像模式且有表情板块，则直接输出表情图片
								bmp = Bitmap.createBitmap(150, 150, Bitmap.Config.RGB_565);
								Canvas g = new Canvas(bmp);
								
								// A sticker is exported at 150 by 150, with the sheet drawn at
								// 1050 by 750 and shifted to the chosen cell.
								int rows = stickerIndex / 7;
								int columns = stickerIndex % 7;
								stickerItem.drawable.setBounds(0 - columns * 150, 0 - rows * 150, 0 - columns * 150 + 150 * 7, 0 - rows * 150 + 150 * 5);
								stickerItem.drawable.draw(g);
							} else {
								if(currentImage == null || currentImage.frames == null || currentImage.frames.frames == null || currentImage.frames.frames.length <= 0 || currentImage.frames.frames[0].bitmap == null || currentImage.frames.frames[0].drawable == null) {
									//未选定图片
									yesOrNo = false;
									if(TT365.surfaceView != null) {
										TT365.surfaceView.showDialog("未选定图片，本次操作无效！", 0, null);
									}
									break;
								}
								
								int _originalWidth = 0, _originalHeight = 0;
								if(this.sourceMode == 1) {
									_originalWidth = this.customWidth;
									_originalHeight = this.customHeight;
								} else {
									_originalWidth = this.originalWidth;
									_originalHeight = this.originalHeight;
								}
								// The area limit applies only when maxBytes is -1: a 480 by 800
								// screen allows 576000 pixels, so an 800 by 800 output is refused.
								if(this.maxBytes != -1 || _originalWidth * _originalHeight <= ChatLayout.screenWidth * ChatLayout.screenHeight * 3 / 2) {
								} else {
									if(TT365.surfaceView != null) {
										TT365.surfaceView.showDialog("图片面积太大，超过了屏幕面积的3/2，本次操作无效。可用取景框将图片编辑得更小。", 0, null);
									}
									yesOrNo = false;
									break;
								}
								bmp = Bitmap.createBitmap(_originalWidth, _originalHeight, currentImage.frames.frames[0].drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
								Canvas g = new Canvas(bmp);
								int offsetX = this.offsetX * _originalWidth / this.originalWidth;
								int offsetY = this.offsetY * _originalHeight / this.originalHeight;
								int drawableWidth = this.sourceWidth * _originalWidth / this.originalWidth;
								int drawableHeight = this.sourceHeight * _originalHeight / this.originalHeight;
								currentImage.frames.frames[0].drawable.setBounds(0 - offsetX, 0 - offsetY, 0 - offsetX + drawableWidth, 0 - offsetY + drawableHeight);
								currentImage.frames.frames[0].drawable.draw(g);
							}
						}while(false);
						
						//4、保存到文件。
						if(yesOrNo) {
							File file = FileUtil.createTempFile("jpg");
							// Every non-GIF result is written as JPEG; a positive maxBytes then
							// rejects larger files, the dialog giving both sizes in whole
							// kilobytes.
							AnimatedImage.saveJpeg(bmp, file);
							//检测大小
							if(this.maxBytes > 0 && file.length() > this.maxBytes) {
								yesOrNo = false;
								if(TT365.surfaceView != null) {
									TT365.surfaceView.showDialog("图片体积太大（" + (file.length() / 1024) + "K），超过了（" + (this.maxBytes / 1024) + "K），本次操作无效。可用取景框将图片编辑得更小。", 0, null);
								}
							}
							if(yesOrNo) {
								// Mode 1 passes the JPEG to saver.remove, all other modes to
								// saver.store.
								if(this.mode == 1) {
									this.saver.remove(this.baseName + ".jpg", file);
								} else {
									this.saver.store(this.baseName + ".jpg", file);
								}
							}
						}
					} catch (Throwable e1) {
						e1.printStackTrace();
					}
					//释放画板，返回父板块
					AnimatedImage.recycleBitmap(bmp);
					TT365View.popOverlay(true);
					this.saver.clear();
				}
				return;
			}
			if(cancelButton.disabled) {
				cancelButton.disabled = false;
				cancelButton.drawToSurface();
				if(cancelButton.containsPoint(x, y)) {
					//回到上一界面
					TT365View.popOverlay(true);
					this.saver.clear();
				}
				return;
			}
			if(takePhotoButton.disabled) {
				takePhotoButton.disabled = false;
				takePhotoButton.drawToSurface();
				if(takePhotoButton.containsPoint(x, y)) {
					//照相
					TT365.objectEb = this.saver.getSettings();
					// The saver's settings are left in the static TT365.objectEb just before the
					// camera is started.
					TT365.instance.takePhoto();
				}
				return;
			}
			if(albumButton.disabled) {
				albumButton.disabled = false;
				albumButton.drawToSurface();
				if(albumButton.containsPoint(x, y)) {
					//相册
					MediaTreeView imageTree = new MediaTreeView(MediaTreeView.MEDIA_IMAGE, 0);
					// The saver's statistics are handed to the image tree through a static field
					// before it opens as a full-screen overlay.
					MediaTreeView.treeSaver = this.saver.getStatistics();
					imageTree.setViewport(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight);
					TT365View.setOverlay(imageTree, true);
				}
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 停止刷新定时器。
	 */
	private void cancelTimer() {
		try {
			if(timer != null) timer.cancel();
		} catch (Throwable ignore) {
		}
		// Both fields are cleared so scheduleRepaint can create a fresh timer.
		repaintTask = null;
		timer = null;
	}
}
