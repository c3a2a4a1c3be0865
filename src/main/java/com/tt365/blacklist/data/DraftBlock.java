/*
 * Builds and draws one list row from a PageEntry. The constructor decodes the entry's data into
 * styled text and embedded items inside a ChatInputEditor, then clears that data. getHeight and
 * setBounds size the row from the editor's wrapped height plus an optional thumbnail view, with
 * the editor placed to the right of a left strip that is gap wide. draw paints the strip, a
 * stretched background, the editor, the thumbnail and, when showButtons is set, the two buttons
 * over buttonRect.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.BackgroundScreen;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.net.ChatManager;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.msg.CallItem;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.LinkItem;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.ProfilePacket;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.Frame;
import com.tt365.util.TextStyle;

public final class DraftBlock
{
	public int state=0;
	public PageNavigatorView page=null;
	public Frame bounds=new Frame();
	public int gap=0;

	public PageEntry item=null;

	public boolean dirty=true;

	public boolean selected=false;
	public boolean pressed=false;

	public Frame clipBounds=new Frame();

	public boolean visible=false;

	// 删除，顶
	public CellView deleteButton=null;
	public CellView topButton=null;
	public boolean showButtons=false;// 是否显示按钮
	public Frame buttonRect=new Frame();

	// 文档头
	public ChatInputEditor layout=null;

	// 缩略图
	public ThumbnailPageView child=null;

	public DraftBlock(PageNavigatorView page,PageEntry item,int i)
	{
		this.page=page;
		this.item=item;

		// 计算参数
		{
			this.state=0;
			// One and a half line heights, so a line height of 20 gives a 30-pixel strip.
			this.gap=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
		}

		// 删除，顶
		{
			this.deleteButton=new CellView("删除",0);
			this.topButton=new CellView("顶",0);
		}

		// 文档头
		{
			layout=new ChatInputEditor(0,page.row.page,0);

			layout.backgroundColor=new ArgbColor(180,180,180);

			layout.scrollDisabled=true;

			layout.background=page;

			// 解析条目数据
			try
			{
				// Data layout: a two-byte element count, then for each element a two-byte length
				// followed by that many bytes for MessageBlock.parse.
				if(item.data!=null)
				{
					// 条目数量
					short len=ByteCodec.decodeShort(item.data,0);
					int pos=2;

					// The styles are static and built only once, using the font size index that is
					// current at that moment.
					if(blackPaint==null&&blackPaint==null)
					{
						blackPaint=new TextStyle(ChatLayout.textSize);
						blackPaint.fontSize=ChatLayout.textSizes[ChatLayout.getCappedIndex()];
						blackPaint.bold=0;
						blackPaint.italic=0;
						blackPaint.underline=0;
						blackPaint.foreColor=new ArgbColor(0,0,0);
						blackPaint.backColor=null;
					}

					if(tealPaint==null&&tealPaint==null)
					{
						tealPaint=new TextStyle(ChatLayout.textSize);
						tealPaint.fontSize=ChatLayout.textSizes[ChatLayout.getCappedIndex()];
						tealPaint.bold=0;
						tealPaint.italic=0;
						tealPaint.underline=0;
						tealPaint.foreColor=new ArgbColor(0,128,128);
						tealPaint.backColor=null;
					}

					if(len>0)
					{
						layout.appendText(item.url+"：",tealPaint,false);
					}

					for(int idx=0;idx<len;idx++)
					{
						// A negative or overlong length makes the allocation or arraycopy throw,
						// which ends decoding; elements already appended stay in the editor.
						short itemLen=ByteCodec.decodeShort(item.data,pos);
						pos+=2;
						byte[] itemData=new byte[itemLen];
						System.arraycopy(item.data,pos,itemData,0,itemLen);
						pos+=itemLen;

						MessageBlock child=MessageBlock.parse(itemData);

						// Kinds other than the four handled below are skipped.
						if(child.kind==MessageBlock.TYPE_PROFILE)
						{
							ProfilePacket profileItem=(ProfilePacket)child;

							// 用户昵称
							layout.appendText(profileItem.nickname,blackPaint,false);
						}

						else if(child.kind==MessageBlock.TYPE_LINK)
						{
							LinkPacket contactItem=(LinkPacket)child;

							LinkItem ci=new LinkItem(contactItem,layout,0);
							ci.bounds=ci.measure();
							layout.insertElement(ci,false);
						}

						else if(child.kind==MessageBlock.TYPE_CONTACT)
						{
							ContactPacket commandItem=(ContactPacket)child;

							CallItem callItem=new CallItem(commandItem,layout,0);
							callItem.bounds=callItem.measure();
							layout.insertElement(callItem,false);
						}

						else if(child.kind==MessageBlock.TYPE_COMMAND)
						{
							CommandPacket commandItem=(CommandPacket)child;
							if(ChatManager.emoticonImage==null)
							{
								ChatManager.loadEmoticonImage();
							}
							commandItem.attachment=ChatManager.emoticonImage;
							int index=ChatLayout.getCappedIndex();
							// All four sizing fields take the same line height.
							commandItem.priority=ChatLayout.lineHeights[index];
							commandItem.channel=ChatLayout.lineHeights[index];
							commandItem.extraCount=ChatLayout.lineHeights[index];
							commandItem.extraFlags=ChatLayout.lineHeights[index];
							layout.insertEmoticon(commandItem,false);
						}
					}
				}
			} catch(Throwable ex)
			{
				ex.printStackTrace();
			}

			// item.data=null
			item.data=null;
		}
	}

	/**
	 * Editor part height: wraps to the row width if not yet wrapped, then uses the content height,
	 * never less than a line height plus 2. With a line height of 20 and content 12 tall, this
	 * gives 22.
	 */
	private int computeHeight()
	{
		// 文档头高度
		int height=0;
		{
			if(!layout.wrapped)
			{
				// 自动换行
				layout.layoutLines(0,false,bounds.width);
				layout.wrapped=false;
			}

			height=layout.contentHeight;
			int index=ChatLayout.getCappedIndex();
			if(height<ChatLayout.lineHeights[index]+2) height=ChatLayout.lineHeights[index]+2;
		}

		return height;
	}

	/**
	 * Row height for the list: the editor part plus the thumbnail height when a thumbnail is
	 * attached.
	 */
	public final int getHeight()
	{
		// 文档头高度
		int height=computeHeight();

		// 缩略图高度
		if(child!=null)
		{
			int imgHeight=child.computeHeight();
			height+=imgHeight;
		}

		return height;
	}

	// 设置显示矩形
	public final void setBounds(int left,int top,int width,int height)
	{
		// Layout is redone only when the rectangle changes, so repeated calls with equal values
		// cost nothing.
		if(bounds.left!=left||bounds.top!=top||bounds.width!=width||bounds.height!=height)
		{
			bounds.left=left;
			bounds.top=top;
			bounds.width=width;
			bounds.height=height;

			int x=bounds.left;
			int y=bounds.top;

			// 文档头高度
			int height2=computeHeight();
			// The editor starts after the strip; the thumbnail goes under it and spans the full
			// row width, strip included.
			layout.setBounds(x+gap,y,bounds.width-gap,height2);
			y+=height2;

			// 缩略图高度
			if(child!=null)
			{
				int imgHeight=child.computeHeight();
				child.setBounds(x,y,bounds.width,imgHeight);
			}
		}
	}

	// 页面绘制回调处理
	public final void draw(Canvas canvas)
	{
		try
		{
			// A row with no height, as before setBounds, draws nothing.
			if(bounds.height<=0) return;

			// 清除状态
			if(dirty)
			{
				dirty=false;
			}

			// clip
			canvas.clipRect(0,0,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);

			// 字体
			ChatLayout.getPaintBelow2();
			Paint paint=ChatLayout.paints[ChatLayout.getCappedIndex()];
			int[] heights=ChatLayout.lineHeights;
			int[] ascents=ChatLayout.ascents;

			// 边框
			paint.setARGB(255,255,255,255);
			// The left strip is filled white over the full row height.
			canvas.drawRect(bounds.left,bounds.top,bounds.left+gap,bounds.top+bounds.height,paint);

			// 背景
			{
				BackgroundScreen.hbgImage3.drawable.setBounds(bounds.left+gap,bounds.top,bounds.left+bounds.width,bounds.top+bounds.height);
				BackgroundScreen.hbgImage3.drawable.draw(canvas);
			}

			// 文档头
			layout.draw(canvas);

			// 缩略图
			if(child!=null)
			{
				child.draw(canvas);
			}

			// 删除，顶
			if(showButtons)
			{
				// 背景
				paint.setARGB(255,164,164,164);
				// Each button then draws only if its own visible flag is set.
				canvas.drawRect(buttonRect.left,buttonRect.top,buttonRect.left+buttonRect.width,buttonRect.top+buttonRect.height,paint);

				// 删除
				if(deleteButton.visible) deleteButton.draw(canvas);
				// 置顶
				if(topButton.visible) topButton.draw(canvas);
			}
		} catch(Throwable ex)
		{
			// Errors are logged and swallowed, so draw never throws to its caller.
			ex.printStackTrace();
		}
	}

	public static TextStyle blackPaint=null;

	public static TextStyle tealPaint=null;
}
