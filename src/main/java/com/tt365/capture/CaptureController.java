package com.tt365.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Region;

import com.tt365.BoardPanel;
import com.tt365.CanvasRegion;
import com.tt365.ChatLayout;
import com.tt365.ResultListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.gallery.GalleryView;
import com.tt365.util.AnimatedImage;
import com.tt365.util.FileUtil;
import com.tt365.util.ImageInfo;
import com.tt365.util.ImageUtil;
import com.tt365.util.Frame;

import java.io.File;

/**
 * Routes pointer events to the board view or the editor panel, and receives the path of an image
 * picked through the platform picker.
 */
public final class CaptureController implements CanvasRegion,ResultListener
{
	
	public StickerPanel host = null;
	public Frame bounds = new Frame();
	
	public BoardPanel   view = null;
	public ExpressionEditor panel = null;
	public boolean visible = true;

	//layout.
	public boolean initPending = true;
	public boolean saved = false;
	
	public boolean interacting = false;

	//constructor.
	public CaptureController(StickerPanel host)
	{
		this.host = host;
		view = new BoardPanel(1,35,35,0);
		panel = new ExpressionEditor(this, 0);
		view.boardView.overlay = this.panel;
		view.boardView.callback = this.panel;

	}

	//methods from CanvasRegion.
	@Override
	public final void draw(Canvas canvas)
	{
		if(initPending)
		{
			initPending = false;
		}
		
		// UNION widens the clip to the whole screen, so a clip left over from an earlier draw
		// cannot hide the view or the panel.
		canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,Region.Op.UNION);
		
		view.draw(canvas);
		panel.draw(canvas);
		
	}

	@Override
	public final void onPointerDown(int x,int y)
	{
		
		interacting=true;
		// A press inside the board view never reaches the editor, even where the two overlap.
		if(view.viewBounds.containsPoint(x, y))
		{
			view.setSize(x, y);
		}
		else if(panel.bounds.containsPoint(x, y))
		{
			ExpressionEditor editor=panel;
			editor.dirty=true;
			// While the popup is visible, the buttons under it get no press, even where the popup
			// does not cover them.
			if(editor.popup!=null&&editor.popup.visible)
			{
				if(editor.popup.contains(x, y))
				{
					editor.popup.onPress(x, y);
				}
				else
				{
					//a press outside the popup closes it
					editor.popup.visible=false;
					// The press that closes the popup sets this flag, so the matching release and
					// moves do nothing else.
					editor.popupDismissed=true;
					TT365.surfaceView.isReady2();
				}
			}
			else if(editor.cancelButton.containsPoint(x, y))
			{
				editor.cancelButton.disabled=true;
				editor.cancelButton.drawToSurface();
			}
			else if(editor.saveButton.containsPoint(x, y))
			{
				editor.saveButton.disabled=true;
				editor.saveButton.drawToSurface();
			}
			else if(editor.pickButton.contains(x, y))
			{
				editor.pickButton.pressed=true;
				editor.pickButton.repaint();
			}
			else if(editor.galleryButton.contains(x, y))
			{
				editor.galleryButton.pressed=true;
				editor.galleryButton.repaint();
			}
			else if(editor.tabBounds[0].containsPoint(x, y))
			{
				editor.tabs[0].pressed=true;
				editor.tabs[0].repaint();
			}
			else if(editor.tabBounds[1].containsPoint(x, y))
			{
				editor.tabs[1].pressed=true;
				editor.tabs[1].repaint();
			}
		}
		
	}
	@Override
	public final void onPointerUp(int x,int y)
	{
		
		if(view.touching)
		{
			view.setScroll(x, y);
		}
		else if(panel.dirty)
		{
			ExpressionEditor editor=panel;
			editor.dirty=false;
			if(editor.popupDismissed)
			{
				editor.popupDismissed=false;
			}
			else if(editor.popup!=null&&editor.popup.touching)
			{
				editor.popup.onRelease(x, y);
			}
			else if(editor.cancelButton.disabled)
			{
				editor.cancelButton.disabled=false;
				editor.cancelButton.drawToSurface();
				if(editor.cancelButton.containsPoint(x, y))
				{
					editor.clear();
					editor.remove();
					// Cancel detaches this capture from the host and marks it saved before the
					// panel is removed and the view reset.
					editor.controller.host.activeCapture=null;
					TT365View.popView(true);
					CaptureController controller=editor.controller;
					controller.saved=true;
					if(controller.panel!=null)
					{
						controller.panel.remove();
					}
					if(controller.view!=null)
					{
						controller.view.reset2();
					}
				}
			}
			else if(editor.saveButton.disabled)
			{
				editor.saveButton.disabled=false;
				editor.saveButton.drawToSurface();
				if(editor.saveButton.containsPoint(x, y))
				{
					String extension="jpg";
					if(ImageUtil.isAnimated(editor.source))
					{
						extension="gif";
					}
					//pick a file name that is not taken yet.
					long time=System.currentTimeMillis();
					File file=new File(TT365.imageDir, time+"."+extension);
					// The millisecond stamp is bumped until no file uses it, and the same stamp
					// names the tip file deleted below.
					while(file.exists())
					{
						time++;
						file=new File(TT365.imageDir, time+"."+extension);
					}
					if(!file.exists())
					{
						try
						{
							file.createNewFile();
						}
						catch(Throwable t)
						{
							TT365.surfaceView.showMessage("保存失败！创建文件失败！ex="+t.toString(), 0, null);
							return;
						}
					}
					FileUtil.deleteFile(new File(TT365.tipDir, time+".tip"));
					//the saved image is at most 100 pixels wide and high.
					editor.outputWidth=editor.cropWidth;
					editor.outputHeight=editor.cropHeight;
					// The longer side is cut to 100 and the other side kept in proportion, using
					// integer division: 300x150 gives 100x50, 80x200 gives 40x100, 60x60 is kept.
					if(editor.cropWidth==editor.cropHeight)
					{
						if(editor.cropWidth>100)
						{
							editor.outputWidth=100;
							editor.outputHeight=100;
						}
					}
					else if(editor.cropWidth>editor.cropHeight)
					{
						if(editor.cropWidth>100)
						{
							editor.outputHeight=editor.cropHeight*100/editor.cropWidth;
							editor.outputWidth=100;
						}
					}
					else if(editor.cropHeight>100)
					{
						editor.outputWidth=editor.cropWidth*100/editor.cropHeight;
						editor.outputHeight=100;
					}
					Throwable error;
					if(extension.equals("jpg"))
					{
						Bitmap bitmap=null;
						try
						{
							// -1 is PixelFormat.OPAQUE, so only a frame that may have transparency
							// gets the alpha-capable config.
							bitmap=Bitmap.createBitmap(editor.outputWidth, editor.outputHeight,
							editor.source.animation.frames[0].drawable.getOpacity()!=-1
							?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
							Canvas canvas=new Canvas(bitmap);
							// Offsets and sizes are rescaled from crop-view pixels to output
							// pixels, e.g. offset 50, output 100, crop view 200 gives 25. The
							// drawable is shifted by -left,-top so the crop corner lands at the
							// bitmap origin.
							int left=editor.imageOffsetX*editor.outputWidth/editor.cropViewWidth;
							int top=editor.imageOffsetY*editor.outputHeight/editor.cropViewHeight;
							int width=editor.imageViewWidth*editor.outputWidth/editor.cropViewWidth;
							int height=editor.imageViewHeight*editor.outputHeight/editor.cropViewHeight;
							editor.source.animation.frames[0].drawable.setBounds(-left, -top, -left+width, -top+height);
							editor.source.animation.frames[0].drawable.draw(canvas);
							AnimatedImage.saveJpeg(bitmap, file);
							error=null;
						}
						catch(Throwable t)
						{
							error=t;
						}
						// Runs on both success and failure.
						AnimatedImage.recycleBitmap(bitmap);
					}
					else
					{
						// Every frame uses frame 0's opacity to choose its bitmap config.
						Bitmap[] bitmaps=new Bitmap[editor.source.animation.frames.length];
						error=null;
						try
						{
							for(int frame=0;frame<editor.source.animation.frames.length;frame++)
							{
								bitmaps[frame]=Bitmap.createBitmap(editor.outputWidth, editor.outputHeight,
								editor.source.animation.frames[0].drawable.getOpacity()!=-1
								?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
								Canvas canvas=new Canvas(bitmaps[frame]);
								int left=editor.imageOffsetX*editor.outputWidth/editor.cropViewWidth;
								int top=editor.imageOffsetY*editor.outputHeight/editor.cropViewHeight;
								int width=editor.imageViewWidth*editor.outputWidth/editor.cropViewWidth;
								int height=editor.imageViewHeight*editor.outputHeight/editor.cropViewHeight;
								editor.source.animation.frames[frame].drawable.setBounds(-left, -top, -left+width, -top+height);
								editor.source.animation.frames[frame].drawable.draw(canvas);
							}
							AnimatedImage.saveGif(bitmaps, editor.source.animation.delays, file);
						}
						catch(Throwable t)
						{
							error=t;
						}
						// Runs even when the loop stopped partway, leaving later entries null.
						AnimatedImage.recycle(bitmaps);
					}
					if(error==null)
					{
						// Only a successful save records the stamp and adds the sticker.
						editor.lastSavedTime=time;
					}
					if(error==null)
					{
						TT365.surfaceView.showMessage("保存成功！", 0, null);
						editor.controller.host.addSticker(file, "");
						return;
					}
					TT365.surfaceView.showMessage("保存失败！ex="+error.toString(), 0, null);
					return;
				}
			}
			else if(editor.pickButton.pressed)
			{
				editor.pickButton.pressed=false;
				editor.pickButton.repaint();
				if(editor.pickButton.contains(x, y))
				{
					//round the line height to a thumbnail size between 20 and 100.
					int size=ChatLayout.lineHeight;
					if(size<=20)
					{
						size=20;
					}
					else if(size<=30)
					{
						size=30;
					}
					else if(size<=40)
					{
						size=40;
					}
					else if(size>100)
					{
						size=100;
					}
					TT365.thumbWidth=size;
					TT365.thumbHeight=size;
					// Makes this controller receive the picked path in onResult.
					TT365.resultListener=editor.controller;
					TT365.instance.pickImage();
				}
			}
			else if(editor.galleryButton.pressed)
			{
				editor.galleryButton.pressed=false;
				editor.galleryButton.repaint();
				if(editor.galleryButton.contains(x, y))
				{
					//round the line height to a thumbnail size between 20 and 100.
					int size=ChatLayout.lineHeight;
					if(size<=20)
					{
						size=20;
					}
					else if(size<=30)
					{
						size=30;
					}
					else if(size<=40)
					{
						size=40;
					}
					else if(size>100)
					{
						size=100;
					}
					TT365.thumbWidth=size;
					TT365.thumbHeight=size;
					GalleryView gallery=new GalleryView(GalleryView.pickMode, editor.owner);
					GalleryView.editor=editor;
					gallery.setBounds(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight);
					TT365View.pushView(gallery, true);
				}
			}
			else if(editor.tabs[0].pressed)
			{
				editor.tabs[0].pressed=false;
				editor.tabs[0].repaint();
				if(editor.tabBounds[0].containsPoint(x, y))
				{
					editor.tabIndex=0;
					editor.updatePopup();
					editor.popup.show();
				}
			}
			else if(editor.tabs[1].pressed)
			{
				editor.tabs[1].pressed=false;
				editor.tabs[1].repaint();
				if(editor.tabBounds[1].containsPoint(x, y))
				{
					editor.tabIndex=1;
					editor.updatePopup();
					editor.popup.show();
				}
			}
				   
		}
			
	}
	
	@Override
	public final void onPointerMove(int x,int y)
	{
		if(view.touching)
		{
			view.setPosition(x, y);
		}
		else if(panel.dirty)
		{
			ExpressionEditor editor=panel;
			if(!editor.popupDismissed&&editor.popup!=null&&editor.popup.touching)
			{
				editor.popup.onDrag(x, y);
			}
				   
		}
			 
	}
	/**
	 * The cancel flag is not read here, and the caption is the file name.
	 */
	@Override
	public final void onResult(String path,boolean cancel)
	{

		File file=new File(path);
		ImageInfo imageInfo=new ImageInfo();
		imageInfo.file=file;
		imageInfo.caption=imageInfo.file.getName();


		view.boardView.loadImage(imageInfo, 2, 100, false);

	}
	
}
