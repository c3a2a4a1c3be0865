/*
 * Paints the footer under a post: a highlightable icon at the right edge, the read count, an
 * optional expand or collapse link and an optional strip of action buttons. drawToSurface locks
 * the component's rectangle and calls drawContent, which lays everything out again from
 * ChatLayout's line metrics on each call. Besides drawing, drawContent records the icon, link and
 * action rectangles in iconBounds, readMoreBounds and actionBounds, so other code can hit-test
 * them. Buttons are created lazily on the first pass that has showActions set. The buttons are
 * delete, edit and comment when the post's caption equals the current user name, and otherwise
 * like and comment, whose label updateLikeLabel sets.
 */
package com.tt365.blacklist.data;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.CellView;
import com.tt365.util.Frame;

/**
 * 说说 页脚控件
 * */
public final class PostFooterBar {

	/**
	 * 控件的样式
	 * */
	public int style = 0;
	/**
	 * 所属对话行
	 * */
	public ChatRow owner = null;
	/**
	 * 显示区域
	 * */
	public Frame bounds = new Frame();
	
	
	// 当前用户的控件
	/**
	 * 评论按钮
	 * */
	public CellView commentButton = null;
	/**
	 * 修改按钮
	 * */
	public CellView editButton = null;
	/**
	 * 删除按钮
	 * */
	public CellView deleteButton = null;
	// 其他用户的控件
	/**
	 * 赞或者取消赞
	 * */
	public CellView likeButton = null;
	
	/**
	 * 首次绘制标记
	 * */
	public boolean firstDraw = true;	
	
	public boolean selected = false;
	
	
    /**
     * 状态控制。是否处于高亮显示状态
     * */
    public boolean highlighted = false;
    /**
     * 图标区域
     * */
    public Frame iconBounds = new Frame();
    
    /**
     * 是否显示操作按钮
     * */
    public boolean showActions = false;
    /**
     * 动作按钮区域
     * */
    public Frame actionBounds = new Frame();
    /**
     * 展开/收缩
     * */
    public Frame readMoreBounds = new Frame();
    
    /**
     * 展开/收起文字是否用黑色显示
     * */
    public boolean darkText = false;

    /**
     * 构造
     * */
	public PostFooterBar(ChatRow owner, int style) {
		super();
		this.owner = owner;
		this.style = style;
	}

	
	/**
	 * 锁定画布区域并绘制
	 * */
	public final void drawToSurface() {
		try {
			if (TT365.surfaceView == null) return;
			// Returns without drawing while the surface's frame counter is below both the maximum
			// and the minimum thresholds.
			if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames
					&& TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames)
				return;

			// 试图重新布局
			if (TT365.surfaceView.stage < 3) {
				// Before layout stage 3 the surface is only asked to continue its setup, and
				// nothing is painted.
				TT365.surfaceView.isReady2();
				return;
			}

			// 准备画布
			Canvas canvas = null;
			boolean lockResult = false;
			try {
				canvas = TT365.surfaceView.holder.lockCanvas(new Rect(
						bounds.left, bounds.top, bounds.left + bounds.width,
						bounds.top + bounds.height));
				if (canvas != null) {
					lockResult = true;
					drawContent(canvas);
				}
			} catch (Throwable T) {
				T.printStackTrace();
			}
			// The canvas is posted only if the lock returned one.
			if (lockResult) {
				try {
					TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
				} catch (Throwable T) {
				}
			}

		} catch (Throwable T) {
		}
	}

	/**
	 * 绘制内容
	 * */
	public final void drawContent(final Canvas canvas) {
		try {
			if (firstDraw) {
				firstDraw = false;	
			}
			
			// 准备画笔
			canvas.clipRect(0.0f, 0.0f, ChatLayout.screenWidth,
					ChatLayout.screenHeight, Region.Op.REPLACE);
			Paint linkPaint = ChatLayout.getPaintBelow2();
			// One capped slot indexes the paint, line height and ascent tables together, so the
			// base text is measured and placed with matching font metrics.
			int linkSlot = ChatLayout.getCappedIndex();
			Paint basePaint = ChatLayout.paints[linkSlot];
			int baseLineHeight = ChatLayout.lineHeights[linkSlot];
			int baseAscent = ChatLayout.ascents[linkSlot];
			
			// 用背景色填充
			basePaint.setARGB(255, 255, 255, 255);			
			canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width,
					bounds.top + bounds.height, basePaint);
			
			// 先绘制图标
			int avatarHeight = ChatLayout.lineHeightBelow2;
			// Worked example with lineHeightBelow2 16 and lineHeight 20: the icon is 32 wide and
			// 16 high and the padding is 5, so in a 300-wide footer at x 0 the icon starts at x
			// 263.
			int avatarSize = ChatLayout.lineHeightBelow2 * 2;
			int avatarPadding = ChatLayout.lineHeight / 4;
			// Padding never drops below 2 pixels, even for small fonts.
			if (avatarPadding < 2) avatarPadding = 2;
			int avatarLeft = bounds.left + bounds.width - avatarPadding - avatarSize;
			int avatarTop = bounds.top + (bounds.height - avatarHeight) / 2;
			// When highlighted, a blue frame one padding wider on every side is painted behind the
			// icon.
			if (highlighted) {
				basePaint.setARGB(255, 0, 0, 255);
				canvas.drawRect(avatarLeft - avatarPadding, avatarTop - avatarPadding, 
						avatarLeft + avatarSize + avatarPadding, avatarTop + avatarHeight 
						+ avatarPadding, basePaint);
			}
			try {
				// Any failure while drawing the page's placeholder icon is swallowed, and layout
				// continues.
				owner.page.placeholder.drawable.setBounds(
						avatarLeft, 
						avatarTop, 
						avatarLeft + avatarSize, 
						avatarTop + avatarHeight);
				owner.page.placeholder.drawable.draw(canvas);
			} catch (Throwable t) {}
			// iconBounds keeps the icon rectangle for later hit tests even if the icon failed to
			// draw.
			iconBounds.left = avatarLeft;
			iconBounds.top = avatarTop;
			iconBounds.width = avatarSize;
			iconBounds.height = avatarHeight;
			
			
			// 然后填上阅读数量
			String readText = "阅读：" + owner.message.flags;
			int readTextWidth = (int) basePaint.measureText(readText) + 1;
			
			int readGap = 0;
			if (owner.layoutMode > 0) {
				// With a link present, the free width is split into three gaps instead of two.
				// Continuing the example with a 60-pixel label, the gap is (300 − 32 − 60 − 16) /
				// 3 = 64, or (300 − 32 − 60) / 2 = 104 without the link.
				readGap = (bounds.width - avatarSize - readTextWidth 
						- ChatLayout.lineHeightBelow2) / 3; 
			} else {
				readGap = (bounds.width - avatarSize - readTextWidth) / 2;
			}
			int readLeft = bounds.left + readGap;
			basePaint.setARGB(255, 0x60, 0x60, 0x60);
			// The label is centred vertically by placing its baseline at the centred line top plus
			// the font's ascent.
			canvas.drawText(readText, readLeft, 
					bounds.top + (bounds.height - baseLineHeight) / 2 
					+ baseAscent, basePaint);
			if (owner.layoutMode > 0) {
				// 说说可展开/收起
				String moreText;
				// layoutMode 1 shows the expand label; any larger value shows the collapse label.
				if (owner.layoutMode == 1) {
					moreText = "全文";	
				} else {
					moreText = "收起";
				}
				// The link starts one gap after the read label's right edge.
				readLeft += (readGap + readTextWidth);
				if (darkText) {
					linkPaint.setARGB(255, 0, 0, 0);
				} else {
					linkPaint.setARGB(255, 0, 0, 255);
				}
				canvas.drawText(moreText, readLeft, 
						bounds.top + (bounds.height - ChatLayout.lineHeightBelow2) / 2 
						+ ChatLayout.ascentBelow2, linkPaint);
				readMoreBounds.height = bounds.height;
				readMoreBounds.top = bounds.top;
				// The link's tap area spans the full footer height, starts half a line left of the
				// text, and is lineHeightBelow2 plus lineHeight wide.
				readMoreBounds.left = readLeft - ChatLayout.lineHeight / 2;
				readMoreBounds.width = ChatLayout.lineHeightBelow2 + ChatLayout.lineHeight;
			}
			
			// 需要时显示操作按钮
			if (showActions) {
				actionBounds.height = bounds.height;
				actionBounds.top = bounds.top;
				// In the example a button is 16·2 + 8 = 40 wide; a 40-high footer gives 40 − 10 =
				// 30, which equals the 1.5-line cap, so 30 is kept.
				int actionButtonWidth = ChatLayout.lineHeightBelow2 * 2 + ChatLayout.lineHeightBelow2 / 2;
				int actionButtonHeight = bounds.height - bounds.height / 4;
				if (ChatLayout.lineHeight + ChatLayout.lineHeight / 2 <= actionButtonHeight) {
					actionButtonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
				}
				// The strip always reserves room for three buttons plus four gaps of
				// lineHeightBelow2, which is 3·40 + 64 = 184 in the example.
				actionBounds.width = actionButtonWidth * 3
					+ ChatLayout.lineHeightBelow2 * 4;
				if (owner.message.caption.equals(TT365.currentName)) {
					// 自己的说说：删除、修改、评论
					if (editButton == null) {
						deleteButton = new CellView("删除", style);
						deleteButton.paintSlot = ChatLayout.indexBelow2;
						editButton = new CellView("修改", style);
						editButton.paintSlot = ChatLayout.indexBelow2;
						commentButton = new CellView("评论", style);
						commentButton.paintSlot = ChatLayout.indexBelow2;
					}
				} else {
					// 别人的说说，既可以 点赞，也可以评论
					if (likeButton == null) {
						likeButton = new CellView("赞", style);
						updateLikeLabel();
						likeButton.paintSlot = ChatLayout.indexBelow2;
						commentButton = new CellView("评论", style);
						commentButton.paintSlot = ChatLayout.indexBelow2;
					}
				}
				
				// The strip sits immediately left of the icon's padding; if it would cross the
				// footer's left edge it is pinned there and narrowed to at most the footer width.
				actionBounds.left = avatarLeft - avatarPadding 
						- actionBounds.width;
				if (actionBounds.left < bounds.left) {
					actionBounds.left = bounds.left;
					if (actionBounds.width > bounds.width) {
						actionBounds.width = bounds.width;
					}
				}
				basePaint.setARGB(255, 164, 164, 164);
				canvas.drawRect(actionBounds.left, 
						actionBounds.top, 
						actionBounds.left + actionBounds.width, 
						actionBounds.top + actionBounds.height, 
						basePaint);
				if (owner.message.caption.equals(TT365.currentName)) {
					// Three equal buttons share the strip: (184 − 120) / 4 = 16 pixels of padding
					// in the example, placing them at left + 16, left + 72 and left + 128; a
					// negative result is clamped to zero.
					int freeActionSpace = actionBounds.width - 3 * actionButtonWidth;
					int actionPadding = freeActionSpace / 4;
					if (actionPadding < 0) actionPadding = 0;
					int proposedActionLeft = actionBounds.left + actionPadding;
					int proposedActionTop = actionBounds.top 
							+ (actionBounds.height - actionButtonHeight) / 2;

					// 布置按钮
					deleteButton.setBounds(proposedActionLeft, proposedActionTop, actionButtonWidth, actionButtonHeight);
					proposedActionLeft += (actionPadding + actionButtonWidth);
					editButton.setBounds(proposedActionLeft, proposedActionTop, actionButtonWidth, actionButtonHeight);
					proposedActionLeft += (actionPadding + actionButtonWidth);
					commentButton.setBounds(proposedActionLeft, proposedActionTop, actionButtonWidth, actionButtonHeight);

					// 绘制按钮
					deleteButton.draw(canvas);
					editButton.draw(canvas);
					commentButton.draw(canvas);
				} else {
					// The like button is 3.5 lines wide, 56 pixels in the example, and the
					// leftover (184 − 48 − 8 − 40) / 3 = 29 pixels is used before it and between
					// it and the comment button.
					int freeActionSpace = actionBounds.width - ChatLayout.lineHeightBelow2 * 3
							- (ChatLayout.lineHeightBelow2 / 2)
							- actionButtonWidth;
					int actionPadding = freeActionSpace / 3;
					if (actionPadding < 0) actionPadding = 0;
					int proposedActionLeft = actionBounds.left + actionPadding;
					int proposedActionTop = actionBounds.top 
							+ (actionBounds.height - actionButtonHeight) / 2;
					// 布置按钮
					likeButton.setBounds(proposedActionLeft, proposedActionTop, ChatLayout.lineHeightBelow2 * 3
							+ (ChatLayout.lineHeightBelow2 / 2), actionButtonHeight);
					proposedActionLeft += (ChatLayout.lineHeightBelow2 * 3
							+ (ChatLayout.lineHeightBelow2 / 2) + actionPadding);
					commentButton.setBounds(proposedActionLeft, proposedActionTop, actionButtonWidth, actionButtonHeight);
					
					// 绘制按钮
					likeButton.draw(canvas);
					commentButton.draw(canvas);
				}	
			}
		} catch (Throwable T) {
			T.printStackTrace();
		}
	}	

	/**
	 * 根据说说状态刷新赞按钮
	 * */
	public final void updateLikeLabel() {
		try {
			// The cancel form is shown when the post already contains a link for the current user
			// name; any exception, such as likeButton not existing yet, leaves the text unchanged.
			if (owner.containsLink(TT365.currentName)) {
				likeButton.text =  "赞取消";
			} else {
				likeButton.text =  " 赞 ";
			}
		} catch (Throwable T) {
			
		}
	}

}
