/*
 * Dispatches pointer down, move and up events between a BoardPanel and an ExpressionEditor, and
 * carries out the editor's button actions on release. A press only arms a button by setting its
 * disabled or pressed flag and redrawing it. The matching release clears that flag and acts only
 * if the pointer is still inside the button, so each down must come before its up. Save scales the
 * editor's picture to at most 100 pixels on its longer side and writes a JPEG, or a GIF when the
 * animation cursor is valid. Take and album set a thumbnail size; take also registers this
 * controller as the result listener, so onResult passes the returned photo path to the board view.
 */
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
import com.tt365.filetree.MediaTreeView;
import com.tt365.util.AnimatedImage;
import com.tt365.util.FileUtil;
import com.tt365.util.ImageInfo;
import com.tt365.util.FrameCursor;
import com.tt365.util.Frame;

import java.io.File;

/**
 * Routes pointer events to the board view or the editor panel, and receives the path of an image
 * taken with the platform camera.
 */
public final class CaptureController implements CanvasRegion,ResultListener
{
	
	/**
	 * Sticker panel that owns this controller; cancel and save reach it through editor.host.host.
	 */
	public StickerPanel host = null;
	public Frame bounds = new Frame();
	
	public BoardPanel   view = null;
	public ExpressionEditor panel = null;
	public boolean visible = true;
	public boolean portrait = false;

	//layout.
	public boolean initPending = true;
	/**
	 * Set to true when the cancel button closes the overlay.
	 */
	public boolean saved = false;
	
	/**
	 * Set on every pointer down; this class never clears it.
	 */
	public boolean interacting = false;

	//constructor.
	public CaptureController(StickerPanel host)
	{
		this.host = host;
		view = new BoardPanel(1,35,35,0);
		panel = new ExpressionEditor(this, 0);
		// The editor fills both listener slots of the board view, so the board view calls back
		// into the same editor that is drawn over it.
		view.boardView.imageUpdater = this.panel;
		view.boardView.boardListener = this.panel;

	}

	//methods from CanvasRegion.
	@Override
	public final void draw(Canvas canvas)
	{
		if(initPending)
		{
			initPending = false;
		}
		
		// REPLACE widens the clip to the whole screen, so a clip left over from an earlier draw
		// cannot hide the view or the panel.
		canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight,Region.Op.REPLACE);
		
		// The view is drawn first, so the panel paints over it wherever they overlap.
		view.draw(canvas);
		panel.draw(canvas);
		
	}

	@Override
	public final void onPointerDown(int x,int y)
	{
		
		interacting=true;
		// The board view's controller area takes priority over the panel; a press there goes to
		// view.setSize and arms no editor button.
		if(view.controller.containsPoint(x, y))
		{
			view.setSize(x, y);
		}
		else if(panel.bounds.containsPoint(x, y))
		{
			ExpressionEditor editor=panel;
			// dirty records that this press started in the panel; up and move handle the editor
			// only while it is set, and up clears it.
			editor.dirty=true;
			// An open popup captures the press: inside it, the popup gets the press; outside it,
			// the popup closes and popupDismissed is set so the matching release is swallowed.
			if(editor.popupMenu!=null&&editor.popupMenu.dragging)
			{
				if(editor.popupMenu.contains(x, y))
				{
					editor.popupMenu.onTouchDown(x, y);
				}
				else
				{
					//a press outside the popup closes it
					editor.popupMenu.dragging=false;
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
			else if(editor.takeButton.containsPoint(x, y))
			{
				editor.takeButton.disabled=true;
				editor.takeButton.drawToSurface();
			}
			else if(editor.albumButton.containsPoint(x, y))
			{
				editor.albumButton.disabled=true;
				editor.albumButton.drawToSurface();
			}
			else if(editor.valueBoxes[0].contains(x, y))
			{
				editor.spinners[0].pressed=true;
				editor.spinners[0].drawToSurface();
			}
			else if(editor.valueBoxes[1].contains(x, y))
			{
				editor.spinners[1].pressed=true;
				editor.spinners[1].drawToSurface();
			}
		}
		
	}
	@Override
	public final void onPointerUp(int x,int y)
	{
		
		// While the board view is touching, the release goes to its scroll and the editor is left
		// untouched.
		if(view.touching)
		{
			view.setScroll(x, y);
		}
		else if(panel.dirty)
		{
			ExpressionEditor editor=panel;
			editor.dirty=false;
			// The release that follows a popup-dismissing press is consumed here and triggers
			// nothing.
			if(editor.popupDismissed)
			{
				editor.popupDismissed=false;
			}
			else if(editor.popupMenu!=null&&editor.popupMenu.touching)
			{
				editor.popupMenu.onRelease(x, y);
			}
			else if(editor.cancelButton.disabled)
			{
				editor.cancelButton.disabled=false;
				editor.cancelButton.drawToSurface();
				// The action runs only if the release is still inside the button, so sliding out
				// before lifting cancels it.
				if(editor.cancelButton.containsPoint(x, y))
				{
					// Stops the editor's timer, releases it, clears the sticker panel's pending
					// touch and pops the overlay; editor.host is then marked saved, and its panel
					// is released and its board view reset.
					editor.cancelTimer();
					editor.release();
					editor.host.host.pendingTouch=null;
					TT365View.popOverlay(true);
					CaptureController controller=editor.host;
					controller.saved=true;
					if(controller.panel!=null)
					{
						controller.panel.release();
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
					// Only an animation with a valid cursor is saved as GIF; anything else becomes
					// a JPEG of the first frame.
					String extension="jpg";
					if(FrameCursor.isValid(editor.animation))
					{
						extension="gif";
					}
					//pick a file name that is not taken yet.
					long time=System.currentTimeMillis();
					File file=new File(TT365.biaoqsDir, time+"."+extension);
					while(file.exists())
					{
						time++;
						file=new File(TT365.biaoqsDir, time+"."+extension);
					}
					if(!file.exists())
					{
						try
						{
							file.createNewFile();
						}
						catch(Throwable t)
						{
							// If creation fails, the exception text is shown in a dialog and
							// nothing is written.
							TT365.surfaceView.showDialog("保存失败！创建文件失败！ex="+t.toString(), 0, null);
							return;
						}
					}
					FileUtil.deleteQuietly(new File(TT365.tipDir, time+".tip"));
					//the saved image is at most 100 pixels wide and high.
					editor.imageWidth=editor.widthValue;
					editor.imageHeight=editor.heightValue;
					if(editor.widthValue==editor.heightValue)
					{
						if(editor.widthValue>100)
						{
							editor.imageWidth=100;
							editor.imageHeight=100;
						}
					}
					else if(editor.widthValue>editor.heightValue)
					{
						if(editor.widthValue>100)
						{
							editor.imageHeight=editor.heightValue*100/editor.widthValue;
							editor.imageWidth=100;
						}
					}
					else if(editor.heightValue>100)
					{
						editor.imageWidth=editor.widthValue*100/editor.heightValue;
						editor.imageHeight=100;
					}
					Throwable error;
					if(extension.equals("jpg"))
					{
						Bitmap bitmap=null;
						try
						{
							// An opaque drawable (Drawable.getOpacity returns PixelFormat.OPAQUE,
							// -1) gets RGB_565 with no alpha; any other opacity keeps alpha with
							// ARGB_8888.
							bitmap=Bitmap.createBitmap(editor.imageWidth, editor.imageHeight,
							editor.animation.frames.frames[0].drawable.getOpacity()!=-1
							?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
							Canvas canvas=new Canvas(bitmap);
							// Crop and size are mapped from view coordinates to output pixels by
							// imageSize/viewSize; offsetX 50 with viewWidth 200 and imageWidth 100
							// gives left 25. The drawable is placed at the negative offset so the
							// cropped area lands at the bitmap's origin.
							int left=editor.offsetX*editor.imageWidth/editor.viewWidth;
							int top=editor.offsetY*editor.imageHeight/editor.viewHeight;
							int width=editor.sourceWidth*editor.imageWidth/editor.viewWidth;
							int height=editor.sourceHeight*editor.imageHeight/editor.viewHeight;
							editor.animation.frames.frames[0].drawable.setBounds(-left, -top, -left+width, -top+height);
							editor.animation.frames.frames[0].drawable.draw(canvas);
							AnimatedImage.saveJpeg(bitmap, file);
							error=null;
						}
						catch(Throwable t)
						{
							error=t;
						}
						// Runs on both the success and the failure path.
						AnimatedImage.recycleBitmap(bitmap);
					}
					else
					{
						// Each frame gets its own bitmap, drawn with the same crop mapping; all of
						// them are then encoded together with the animation's delays.
						Bitmap[] bitmaps=new Bitmap[editor.animation.frames.frames.length];
						error=null;
						try
						{
							for(int frame=0;frame<editor.animation.frames.frames.length;frame++)
							{
								bitmaps[frame]=Bitmap.createBitmap(editor.imageWidth, editor.imageHeight,
								editor.animation.frames.frames[0].drawable.getOpacity()!=-1
								?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
								Canvas canvas=new Canvas(bitmaps[frame]);
								int left=editor.offsetX*editor.imageWidth/editor.viewWidth;
								int top=editor.offsetY*editor.imageHeight/editor.viewHeight;
								int width=editor.sourceWidth*editor.imageWidth/editor.viewWidth;
								int height=editor.sourceHeight*editor.imageHeight/editor.viewHeight;
								editor.animation.frames.frames[frame].drawable.setBounds(-left, -top, -left+width, -top+height);
								editor.animation.frames.frames[frame].drawable.draw(canvas);
							}
							AnimatedImage.saveGif(bitmaps, editor.animation.frames.delays, file);
						}
						catch(Throwable t)
						{
							error=t;
						}
						AnimatedImage.recycleBitmaps(bitmaps);
					}
					// On success, the name stem is recorded, the sticker panel receives the new
					// file and the method returns. On any failure, the partly written file is
					// deleted and the error is shown.
					if(error==null)
					{
						editor.lastSavedTime=time;
					}
					if(error==null)
					{
						TT365.surfaceView.showDialog("保存成功！", 0, null);
						editor.host.host.addSticker(file, "");
						return;
					}
					FileUtil.deleteQuietly(file);
					TT365.surfaceView.showDialog("保存失败！ex="+error.toString(), 0, null);
					return;
				}
			}
			else if(editor.takeButton.disabled)
			{
				editor.takeButton.disabled=false;
				editor.takeButton.drawToSurface();
				if(editor.takeButton.containsPoint(x, y))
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
					// Makes this controller receive the photo path in onResult.
					TT365.resultListener=editor.host;
					// The photo path comes back asynchronously through onResult on editor.host.
					TT365.instance.takePhoto();
				}
			}
			else if(editor.albumButton.disabled)
			{
				editor.albumButton.disabled=false;
				editor.albumButton.drawToSurface();
				if(editor.albumButton.containsPoint(x, y))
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
					// Opens an image media tree over the whole screen as an overlay, with the
					// board view set as treeSaver.
					MediaTreeView gallery=new MediaTreeView(MediaTreeView.MEDIA_IMAGE, editor.kind);
					MediaTreeView.treeSaver=view.boardView;
					gallery.setViewport(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight);
					TT365View.setOverlay(gallery, true);
				}
			}
			else if(editor.spinners[0].pressed)
			{
				editor.spinners[0].pressed=false;
				editor.spinners[0].drawToSurface();
				if(editor.valueBoxes[0].contains(x, y))
				{
					// Records which of the two value boxes was released on before the popup is
					// shown.
					editor.selectedIndex=0;
					editor.showPopup();
					editor.popupMenu.redraw();
				}
			}
			else if(editor.spinners[1].pressed)
			{
				editor.spinners[1].pressed=false;
				editor.spinners[1].drawToSurface();
				if(editor.valueBoxes[1].contains(x, y))
				{
					editor.selectedIndex=1;
					editor.showPopup();
					editor.popupMenu.redraw();
				}
			}
				   
		}
			
	}
	
	@Override
	public final void onPointerMove(int x,int y)
	{
		// Moves go to the board view while it is touching; otherwise they go only to a popup being
		// touched, and never after a dismissing press.
		if(view.touching)
		{
			view.setPosition(x, y);
		}
		else if(panel.dirty)
		{
			ExpressionEditor editor=panel;
			if(!editor.popupDismissed&&editor.popupMenu!=null&&editor.popupMenu.touching)
			{
				editor.popupMenu.onDrag(x, y);
			}
				   
		}
			 
	}
	@Override
	public final void onResult(String path,boolean cancel)
	{

		// Wraps the path as an ImageInfo captioned with the file name and hands it to the board
		// view's onImageLoaded.
		File file=new File(path);
		ImageInfo imageInfo=new ImageInfo();
		imageInfo.file=file;
		imageInfo.caption=imageInfo.file.getName();


		view.boardView.onImageLoaded(imageInfo, 2, 100, false);

	}
	
}
