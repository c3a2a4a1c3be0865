/*
 * Horizontally scrolling strip of image thumbnails, followed by an add cell that shows the count
 * and a prompt while fewer than maxItems are held. draw cancels the redraw timer, marks every
 * pooled animation Piece inactive, recomputes sizes when needsLayout is set, paints the visible
 * cells left to right, and re-arms a Piece for each thumbnail whose frame cursor is valid. It then
 * draws a scrollbar and restarts the timer if any Piece was armed. onItemAction shifts scrollX by
 * a reported width change and redraws through refresh, which locks only this view's rectangle on
 * the shared surface. RedrawTask calls redraw on the active Pieces between draws.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.util.ArrayList;
import java.util.Timer;

public final class PicEditView implements ListActionListener
{
	public int slot=0;

	public PostComposer host=null;

	public Frame bounds=new Frame();

	public int dragIndex=-1;

	// 选择
	public int selectedIndex=-1;
	/**
	 * Defaults only; the first layout pass in draw replaces both with six line heights.
	 */
	public int thumbSize=150;
	public int cellSize=150;
	public int gap=10,spacing=10;

	// 滚动
	public boolean scrolling=false;
	/**
	 * Horizontal scroll offset, kept at zero or below; more negative values move the content
	 * further left.
	 */
	public int scrollX=0;

	// 总范围，计算水平滚动条时使用
	public int contentWidth=0;

	// 重新计算布局
	public boolean needsLayout=true;

	/**
	 * Cached items.size(), refreshed at each point where draw uses it.
	 */
	public int itemCount=0;

	public int maxItems=8;
	/**
	 * Holds ImagePacket objects; draw casts each element to ImagePacket.
	 */
	public ArrayList items=new ArrayList();

	// +
	public BitmapHolder addIcon=null;
	public BitmapHolder delIcon=null;
	public BitmapHolder zoomIcon=null;

	public boolean invalid=false;

	public long lastTick=0;

	public int downX=0,downY=0;

	public boolean dragging=false;

	public boolean hidden=false;
	public boolean destroyed=false;

	/**
	 * Requests that the next draw scroll so the add cell at the end comes into view.
	 */
	public boolean scrollPending=false;

	// 动态视图
	public ViewPool animations=null;
	/**
	 * Number of pooled Pieces armed during the current draw; the pool keeps its Pieces between
	 * draws and reuses them in order.
	 */
	public int animCount=0;

	// 重画定时器
	public Timer timer=null;

	public RedrawTask timerTask=null;

	/**
	 * Loads the three icons from assets, sizing delete and zoom to one and a half line heights. A
	 * load failure is only logged, and any icon not yet created stays null.
	 */
	public PicEditView(PostComposer host,int slot)
	{
		this.host=host;
		this.slot=slot;

		try
		{
			this.addIcon=new BitmapHolder();
			BitmapHolder.loadFromAssets(this.addIcon,TT365.mainView.getResources().getAssets(),"images/addpic.png",1);

			this.delIcon=new BitmapHolder();
			BitmapHolder.loadFromAssets(this.delIcon,TT365.mainView.getResources().getAssets(),"tt/iimages/del.png",1);
			this.delIcon.thumbWidth=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
			this.delIcon.thumbHeight=ChatLayout.lineHeight+ChatLayout.lineHeight/2;

			this.zoomIcon=new BitmapHolder();
			BitmapHolder.loadFromAssets(this.zoomIcon,TT365.mainView.getResources().getAssets(),"tt/iimages/lookbiger3.png",1);
			this.zoomIcon.thumbWidth=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
			this.zoomIcon.thumbHeight=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
		} catch(Throwable ex)
		{
			ex.printStackTrace();
		}

	}

	@Override
	public final void layoutTopBox()
	{
	}

	// 页面绘制回调处理
	public final void draw(Canvas canvas)
	{
		try
		{
			// 关闭定时器
			{
				// Any pending timer is cancelled here; the end of draw starts a new one only when
				// some thumbnail was armed.
				try
				{
					if(timer!=null)
					{
						timer.cancel();
					}
				} catch(Throwable ex)
				{
				}

				this.timer=null;
				timerTask=null;
			}

			// 动态视图
			{
				// All Pieces are switched off first, and the cell loop switches back on only those
				// it draws in this pass, so thumbnails scrolled out of view stop animating.
				if(this.animations!=null)
				{
					try
					{
						for(int e=0;e<this.animations.size;e++)
						{
							Piece mt=ViewPool.get(this.animations,e);
							if(mt!=null)
							{
								mt.active=false;
							}
						}
					} catch(Throwable ex)
					{
					}
				}
				animCount=0;
			}

			// 重新计算布局
			if(needsLayout)
			{
				needsLayout=false;

				{
					thumbSize=ChatLayout.lineHeight*6;
					cellSize=thumbSize;

					this.gap=ChatLayout.lineHeight/2;

					itemCount=items.size();
					// Covers the items plus the add cell: with a line height of 20, the cell is
					// 120 and the gap 10, so three items give 10+4*(120+10)=530.
					contentWidth=gap+(itemCount+1)*(cellSize+gap);
				}
			}

			if(scrollPending)
			{
				scrollPending=false;

				itemCount=items.size();
				// If the content including the add cell overflows the width, scroll so the last
				// cell ends at the right edge, never past zero. For example, a width of 400 with
				// the 530 above gives 400-10-520=-130.
				if(this.gap+this.scrollX+(itemCount+1)*(cellSize+gap)>this.bounds.width)
				{
					int x=this.bounds.width-this.gap-(itemCount+1)*(cellSize+gap);
					if(x>0) x=0;

					if(this.scrollX!=x)
					{
						this.scrollX=x;
					}
				}
			}

			// clip
			canvas.clipRect(0,0,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);

			// 背景区域
			Paint paint=ChatLayout.getPaintBelow1();
			// 边框
			{
				paint.setARGB(255,164,164,164);
				canvas.drawRect(bounds.left,bounds.top,bounds.left+bounds.width,bounds.top+bounds.height,paint);
			}

			// 从左到右绘制图片列表
			{
				int x=this.bounds.left+this.gap+this.scrollX;
				int y=this.bounds.top+this.spacing;
				itemCount=items.size();
				// Runs one past the last item so the add cell can be drawn; cells wholly left of
				// the view are skipped, and the loop stops once x passes the right edge.
				for(int idx=0;idx<=itemCount;idx++)
				{
					if(x+cellSize<this.bounds.left)
					{
						x+=gap+cellSize;
						continue;
					}
					// Cells are centred vertically, which overwrites the spacing-based y set
					// above.
					y=this.bounds.top+(this.bounds.height-cellSize)/2;

					// +
					if(idx==itemCount&&itemCount<maxItems)
					{
						// "点此添加图片"
						int fontIndex=ChatLayout.fitTextIndex("点此添加图片",cellSize,1);
						if(fontIndex>ChatLayout.indexBelow2) fontIndex=ChatLayout.indexBelow2;

						Paint textPaint=ChatLayout.sizePaint;
						Paint strokePaint=ChatLayout.paints[fontIndex];

						// 背景
						strokePaint.setARGB(255,32,32,32);
						canvas.drawRect(x,y,x+cellSize,y+cellSize,strokePaint);

						// 数量
						int textY=y-5+(cellSize-(ChatLayout.lineHeight+ChatLayout.lineHeight/2)-this.addIcon.height-ChatLayout.lineHeight/2-ChatLayout.lineHeights[fontIndex])/2;
						textPaint.setARGB(255,255,255,255);
						String text=items.size()+" / 8";
						int textWidth=(int)textPaint.measureText(text);
						canvas.drawText(text,x+(cellSize-textWidth)/2,textY+ChatLayout.lineHeight,textPaint);
						textY+=ChatLayout.lineHeight+ChatLayout.lineHeight/2;

						// addpic.png
						canvas.drawBitmap(this.addIcon.bitmap,x+(cellSize-this.addIcon.width)/2,textY,null);
						textY+=this.addIcon.height;
						textY+=ChatLayout.lineHeight/2;

						// "点此添加图片"
						strokePaint.setARGB(255,0,255,255);
						textWidth=(int)strokePaint.measureText("点此添加图片");
						canvas.drawText("点此添加图片",x+(cellSize-textWidth)/2,textY+ChatLayout.lineHeights[fontIndex],strokePaint);

						if(dragIndex==idx)
						{
							// 红色线框
							strokePaint.setARGB(255,255,0,0);
							strokePaint.setStyle(Paint.Style.STROKE);
							canvas.drawRect(x-1,y-1,x+cellSize+1,y+cellSize+1,strokePaint);
							strokePaint.setStyle(Paint.Style.FILL);
						}
					} else if(idx<itemCount)
					{
						// 背景
						{
							paint.setARGB(255,32,32,32);
							canvas.drawRect(x,y,x+cellSize,y+cellSize,paint);
						}

						// 缩略图
						try
						{
							ImagePacket fii=(ImagePacket)items.get(idx);
							if(fii==null||FrameCursor.isEmpty(fii.mediaSource))
							{
								System.out.println("WeiBoEditAddPic, paint, fii.imgThumb==null");
							} else
							{
								BitmapHolder tn=fii.mediaSource.currentFrame();
								if(tn==null)
								{
									System.out.println("WeiBoEditAddPic, paint, fii.imgThumb.bitmap and drawable are null");
								} else
								{
									// 图片缩略图原图宽度
									int width=fii.mediaSource.frames.width;
									// 图片缩略图原图高度
									int height=fii.mediaSource.frames.height;

									int[] whs={width,height};
									// A thumbnail smaller than the cell draws at its natural size;
									// otherwise it takes the size FileUtil.fitSize returns for
									// cellSize.
									if(width<=cellSize&&height<cellSize)
									{
										whs[0]=width;
										whs[1]=height;
									} else
									{
										whs=FileUtil.fitSize(width,height,cellSize);
									}
									tn.drawable.setBounds(x+(cellSize-whs[0])/2,y+(cellSize-whs[1])/2,x+(cellSize-whs[0])/2+whs[0],y+(thumbSize-whs[1])/2+whs[1]);
									tn.drawable.draw(canvas);

									// Only a valid cursor gets a Piece. It is taken from the pool
									// at animCount, or created and added when the pool runs out,
									// so the pool grows to the largest number of thumbnails armed
									// in one draw.
									if(FrameCursor.isValid(fii.mediaSource))
									{
										// 分配手柄
										Piece mt;
										{
											if(this.animations==null)
											{
												this.animations=new ViewPool();
											}
											if(this.animCount<this.animations.size)
											{
												mt=ViewPool.get(this.animations,this.animCount);
											} else
											{
												mt=new Piece(0);
												ViewPool.add(this.animations,mt);
											}
											this.animCount++;
										}

										// The Piece gets the view bounds as its clip and the same
										// centred rectangle the thumbnail was drawn in.
										mt.clip=this.bounds;
										mt.cursor=fii.mediaSource;

										int x2=x+(cellSize-whs[0])/2;
										int y2=y+(cellSize-whs[1])/2;
										mt.setBounds(x2,y2,whs[0],whs[1]);
										mt.active=true;
									}
								}
							}
						} catch(Throwable ex)
						{
							ex.printStackTrace();
						}

						// 删除
						// 绿色边框
						if(selectedIndex==idx)
						{
							paint.setARGB(255,0,255,0);
							canvas.drawRect(x+cellSize-1-this.delIcon.thumbWidth,y+cellSize-1-this.delIcon.thumbWidth,x+cellSize-1,y+cellSize-1,paint);
						}
						this.delIcon.drawable.setBounds(x+cellSize-1-this.delIcon.thumbWidth,y+cellSize-1-this.delIcon.thumbWidth,x+cellSize-1,y+cellSize-1);
						this.delIcon.drawable.draw(canvas);

						// The red drag outline is drawn only when the cell is not also selected.
						if(selectedIndex!=idx&&dragIndex==idx)
						{
							// 红色线框
							paint.setARGB(255,255,0,0);
							paint.setStyle(Paint.Style.STROKE);
							canvas.drawRect(x-2,y-2,x+cellSize+3,y+cellSize+3,paint);
							paint.setStyle(Paint.Style.FILL);
						}
					}

					x+=cellSize;
					x+=this.gap;
					if(x>=this.bounds.left+this.bounds.width)
					{
						break;
					}
				}
			}

			// 绘制水平滚动条
			// 如果所有内容的宽度大于显示区域宽度，就要绘制滚动条
			// 或者，滚动条已经滚动起来
			if((contentWidth>this.bounds.width||scrollX!=0)&&contentWidth>0)
			{
				int bottom=TT365.getColumnCount();

				int x=-this.scrollX;
				int w=this.bounds.width*this.bounds.width/contentWidth;
				int left=x*this.bounds.width/contentWidth;

				paint.setARGB(255,0,192,192);
				canvas.drawRect(this.bounds.left+left,this.bounds.top+this.bounds.height-1-bottom,this.bounds.left+left+w,this.bounds.top+this.bounds.height-1,paint);
			}

			// 启动定时器
			if(animCount>0)
			{
				startTimer();
			}
		} catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public final void onItemAction(Layout item,int itemIndex)
	{
		// Treats item.width as a horizontal delta and clamps the result between width-contentWidth
		// and 0. For example, with a width of 400, content of 530, scrollX of -100 and dx of -50,
		// the result is -150, which is clamped to -130.
		if(contentWidth>this.bounds.width||scrollX!=0)
		{
			int dx=item.width;
			if(dx!=0)
			{
				int x=this.scrollX+dx;
				if(x>0) x=0;
				else if(this.bounds.width-x>contentWidth) x=this.bounds.width-contentWidth;

				if(this.scrollX!=x)
				{
					this.scrollX=x;

					refresh();
				}
			}
		}
	}

	public final void startTimer()
	{
		// Schedules one RedrawTask 80 ms ahead unless a timer is already held or the view is
		// destroyed; RedrawTask comes back through here while Pieces stay active.
		if(!destroyed)
		{
			// 定时器
			if(timer==null)
			{
				timer=new Timer();

				timerTask=new RedrawTask(this);

				timer.schedule(timerTask,80);
			}
		}
	}

	// 触发重绘
	public final void refresh()
	{
		try
		{
			// Returns early when there is no surface, or while the frame counter is below both
			// thresholds.
			if(TT365.surfaceView==null||TT365.surfaceView.frameCounter<TT365.surfaceView.maxFrames&&TT365.surfaceView.frameCounter<TT365.surfaceView.minFrames) return;

			// Before stage 3, only isReady2 is called and nothing is drawn.
			if(TT365.surfaceView.stage<3)
			{
				TT365.surfaceView.isReady2();
			} else
			{
				Canvas canvas=null;
				boolean err=true;
				try
				{
					// Locks only this view's rectangle as the dirty area.
					canvas=TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left,this.bounds.top,this.bounds.left+this.bounds.width,this.bounds.top+this.bounds.height));
					if(canvas!=null)
					{
						err=false;
						// draw
						draw(canvas);
					}
				} catch(Throwable ex)
				{
				}

				// The canvas is posted whenever the lock returned one, even if draw failed,
				// because err is cleared before drawing.
				if(!err)
				{
					try
					{
						TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
					} catch(Throwable ex)
					{
					}
				}
			}
		} catch(Throwable ex)
		{
		}
	}
}
