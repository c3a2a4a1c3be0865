/*
 * Shows a group invitation inside a GroupInvite dialog, worded for being added by a group owner
 * (type 0) or invited by a member (type 1), and reacts to three buttons. onDraw paints the title,
 * the inviter's name, a group-detail button in the left column, the wrapped invitation, a remark
 * box and accept/decline buttons, and sets each button's bounds there, so taps are only matched
 * after a draw. A press marks a button through its disabled flag. A release inside that button
 * opens the group info screen, joins locally or sends an accept block, or sends a decline block
 * through ChatManager.
 */
package com.tt365.net;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.tt365.BackgroundScreen;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.TextWrapper;

/**
 * 群组申请显示区
 * 
 */
final class GroupDetailView extends View {

	/**
	 * Dialog supplying the inviter name, group id and title, owner id, remark and type. Every
	 * button action dismisses it.
	 */
	final GroupInvite host;
	// 目标
	private GroupInvite group = null;
	// 显示区域
	public com.tt365.util.Frame bounds = new com.tt365.util.Frame();
	// 群详情，确定，取消
	public CellView detailButton = new CellView("群详情", 0);
	public CellView okButton = new CellView("确定", 0);
	public CellView cancelButton = new CellView("取消", 0);
	public int defaultHeight = 50;
	public int labelWidth = 120;
	public int titleHeight = 28;
	public String title = "";

	// 设置basics
	public GroupDetailView(GroupInvite host, GroupInvite group, Context context, int w, int h) {
		super(context);
		this.host = host;
		this.group = group;
		this.bounds.left = 0;
		this.bounds.top = 0;
		this.bounds.width = w;
		this.bounds.height = h;
		this.setMinimumHeight(h);
		this.setMinimumWidth(w);
		// Type picks the title bar text. Any type other than 0 or 1 leaves it empty.
		if (group.type == 0) {
			this.title = "被群主添加";
		} else if (group.type == 1) {
			this.title = "被邀请入群";
		} else {
			this.title = "";
		}
		// 调整标签区域宽度
		int ww = (int) ChatLayout.getPaintBelow1().measureText("距  离：1000.999km") + 4;
		if (this.labelWidth < ww) {
			this.labelWidth = ww;
		}
		// 最宽为界面的3/7
		if (this.labelWidth > (this.bounds.width * 3 / 7)) {
			this.labelWidth = this.bounds.width * 3 / 7;
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		int x = 0;
		int y = 0;
		// The inviter name uses this second paint and ChatLayout.ascent instead of ascentBelow1.
		Paint paint1 = ChatLayout.getSizePaint();
		Paint paint = ChatLayout.getPaintBelow1();
		ChatLayout.getPaintBelow2();
		this.titleHeight = ChatLayout.lineHeightBelow1 + 6;
		// 标题
		paint.setARGB(255, 0, 0, 164);
		canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left
				+ this.bounds.width, this.bounds.top + this.titleHeight, paint);
		paint.setARGB(255, 255, 255, 255);
		canvas.drawText(this.title, this.bounds.left + 5, this.bounds.top
				+ (this.titleHeight + ChatLayout.ascentBelow1) / 2 - 2, paint);
		// 灰色背景
		paint.setARGB(255, 96, 96, 96);
		canvas.drawRect(this.bounds.left, this.bounds.top + this.titleHeight,
				this.bounds.left + this.bounds.width, this.bounds.top
						+ this.bounds.height, paint);
		// 深青色背景
		paint.setARGB(255, 164, 192, 192);
		canvas.drawRect(this.bounds.left, this.bounds.top + this.titleHeight,
				this.bounds.left + this.labelWidth, this.bounds.top
						+ this.bounds.height, paint);
		paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
		canvas
				.drawLine(this.bounds.left + this.labelWidth - 1,
						this.bounds.top + this.titleHeight, this.bounds.left
								+ this.labelWidth - 1, this.bounds.top
								+ this.bounds.height - 1, paint);
		// 用户名
		paint.setARGB(255, 0, 0, 0);
		x = this.bounds.left + 2;
		y = this.bounds.top + 2 + this.titleHeight;
		String str = "";
		// The label follows host.type, and other types draw an empty label.
		if(this.host.type == 0) {
			str = "添加者";
		} else if(this.host.type == 1) {
			str = "邀请者";
		}
		canvas.drawText(str, x, y + ChatLayout.ascentBelow1, paint);
		x = this.bounds.left + 2 + (int) paint.measureText("用");
		y += ChatLayout.lineHeightBelow1;
		// An extra half row separates the label from the name.
		y += ChatLayout.lineHeightBelow1 / 2;
		paint1.setARGB(255, 0, 0, 0);
		canvas.drawText(this.host.userName, x, y + ChatLayout.ascent,
				paint1);
		// 群详情按钮
		int h = ChatLayout.lineHeight + (ChatLayout.lineHeight / 2);
		int w = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
		// Detail button is centred in the label column, offset by bounds.top, which the
		// constructor sets to 0. It sits one line height above the bottom edge.
		x = this.bounds.top + (this.labelWidth - w) / 2;
		y = this.bounds.top + this.bounds.height - ChatLayout.lineHeight - h;
		// 设置按钮坐标
		this.detailButton.setBounds(x, y, w, h);
		this.detailButton.draw(canvas);
		// 邀请说明
		x = this.bounds.left + this.labelWidth + 3;
		y = this.bounds.top + 5 + this.titleHeight;
		String qq = "";
		// The sentence embeds the inviter, group id and group title, and its wording depends on
		// type. Other types give an empty sentence.
		if(host.type == 0) {
			qq = "群主[" + host.userName + "]要添加您为群[ID: " + host.groupId + ", 标题：" + host.groupTitle + "]的成员，您答应吗？";
		} else if(host.type == 1) {
			qq = "[" + host.userName + "]邀请您加入群[ID: " + host.groupId + ", 标题：" + host.groupTitle + "]，您答应吗？";
		}
		String[] ss1 = TextWrapper.wrapText(qq, this.bounds.width
				- this.labelWidth - 10 - (ChatLayout.lineHeight / 4), paint);
		paint.setARGB(255, 0, 255, 255);
		for (int i = 0; i < ss1.length; i++) {
			canvas.drawText(ss1[i], x, y + ChatLayout.ascentBelow1, paint);
			y += ChatLayout.lineHeightBelow1 + 5;
		}
		// 口信
		String signature = this.host.remark;
		if (signature == null || signature.equals("")) {
			signature = "无";
		}
		ss1 = TextWrapper.wrapText(signature, this.bounds.width
				- this.labelWidth - 10 - (ChatLayout.lineHeight / 4), paint);
		// The box reserves at least three rows, whatever the remark's wrapped length.
		int n = (ss1 != null) ? ss1.length : 0;
		if (n < 3) {
			n = 3;
		}
		// 将口信框定位于中部
		int mid = (this.bounds.height - ChatLayout.lineHeight * 2 - y - ((n + 1) * ChatLayout.lineHeightBelow1) - 13) / 2
				+ y;
		// Centres the label plus the box above the bottom buttons. y is kept when the free space
		// is negative.
		if (mid >= y) {
			y = mid;
		}
		paint.setARGB(255, 0, 0, 255);
		canvas.drawText("口信：", x, y + ChatLayout.ascentBelow1, paint);
		y += ChatLayout.lineHeightBelow1 + 3;
		paint.setARGB(255, 64, 64, 64);
		RectF rect = new RectF(this.bounds.left + this.labelWidth + 2, y,
				this.bounds.left + this.bounds.width - 2, y + 10 + n
						* ChatLayout.lineHeightBelow1);
		canvas.drawRoundRect(rect, 3, 3, paint);
		// 口信
		if (ss1 != null) {
			paint.setARGB(255, 255, 0, 0);
			for (int i = 0; i < ss1.length; i++) {
				canvas.drawText(ss1[i], this.bounds.left + this.labelWidth + 5,
						y + ChatLayout.ascentBelow1, paint);
				y += ChatLayout.lineHeightBelow1;
			}
		}
		// 按钮区域
		h = ChatLayout.lineHeight + (ChatLayout.lineHeight / 2);
		w = (ChatLayout.lineHeight * 2) + (ChatLayout.lineHeight / 2);
		// 平均分隔剩余空间
		x = (this.bounds.width - this.labelWidth - (w * 2));
		// Example: width 360, labelWidth 154, lineHeight 24 gives w = 60 and (360 - 154 - 120) / 3
		// = 28. OK then sits at 182 and Cancel at 270.
		x /= 3;
		if (x < 0) {
			x = 0;
		}
		// 设置按钮坐标
		y = this.bounds.top + this.bounds.height - ChatLayout.lineHeight
				- (ChatLayout.lineHeight / 2) - h;
		this.okButton.setBounds(this.labelWidth + x, y, w, h);
		this.cancelButton.setBounds(this.labelWidth + x + w + x, y, w, h);
		this.okButton.draw(canvas);
		this.cancelButton.draw(canvas);
		super.onDraw(canvas);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reports the constructor's bounds instead of the parent's specs.
		super.onMeasure(this.bounds.width, this.bounds.height);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		// Marks only the first of the three buttons hit.
		case MotionEvent.ACTION_DOWN: {
			// 群详情，确定，取消
			if (this.detailButton.containsPoint(x, y)) {
				this.detailButton.disabled = true;
				this.invalidate();
				break;
			}
			if (this.okButton.containsPoint(x, y)) {
				this.okButton.disabled = true;
				this.invalidate();
				break;
			}
			if (this.cancelButton.containsPoint(x, y)) {
				this.cancelButton.disabled = true;
				this.invalidate();
				break;
			}
			break;
		}
		// Clears the one flagged button, and acts only when the release is still inside it.
		case MotionEvent.ACTION_UP: {
			if (this.detailButton.disabled) {
				this.detailButton.disabled = false;
				this.invalidate();
				// 群详情
				if (this.detailButton.containsPoint(x, y)) {
					// 发起群详情请求
					BackgroundScreen.errorScreen = new GroupInfoScreen(this.host.ownerId, 0, 0);
					// GroupInfoScreen is built from the owner id, parented to the main view and
					// placed below the top bar. The dialog is then dismissed and the main screen
					// shown.
					BackgroundScreen.errorScreen.parentScreen = TT365.mainView;
					BackgroundScreen.errorScreen.setArea(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
					TT365View.currentIndex = 0;
					this.host.dismiss();
					TT365 app = TT365.instance;
					TT365.showScreen((LayoutPanel) TT365View.mainScreen);
				}
				break;
			}
			if (this.okButton.disabled) {
				this.okButton.disabled = false;
				this.invalidate();
				if (this.okButton.containsPoint(x, y)) {
					// 将成员加入群
					if(group.type != 0 && group.memberCount < 16) {
						TT365.currentOp = null;
						this.host.dismiss();
						TT365.pendingGroupName = this.host.groupId;
						TT365.mainView.log("TT_AddGGroup");
						break;
					}
					try {
						byte[] b_userName = ByteCodec
								.encodeUtf8Prefixed(host.userName);
						byte[] b_groupId = ByteCodec
								.encodeUtf8Prefixed(host.groupId);
						byte[] b_ownerId = ByteCodec
								.encodeUtf8Prefixed(host.ownerId);
						DataBlock block = new DataBlock();
						// Accept payload: marker 0x5f, then the encoded inviter name, group id and
						// owner id back to back, with type 0x2a.
						block.type = 0x2a;
						// 内容：标识，用户名，群ID，创建者ID
						block.data = new byte[1 + b_userName.length
								+ b_groupId.length + b_ownerId.length];
						block.data[0] = 0x5f;
						System.arraycopy(b_userName, 0, block.data, 1,
								b_userName.length);
						int i = 1 + b_userName.length;
						System.arraycopy(b_groupId, 0, block.data, i,
								b_groupId.length);
						i += b_groupId.length;
						System.arraycopy(b_ownerId, 0, block.data, i,
								b_ownerId.length);
						// The dialog is closed before sending. Any throwable is caught and
						// dropped.
						TT365.currentOp = null;
						// 移除
						this.host.dismiss();
						ChatManager.sendMessage(block);
					} catch (Throwable t) {
					}
				}
				break;
			}
			if (this.cancelButton.disabled) {
				this.cancelButton.disabled = false;
				this.invalidate();
				if (this.cancelButton.containsPoint(x, y)) {
					try {
						byte[] b_userName = ByteCodec
								.encodeUtf8Prefixed(host.userName);
						DataBlock block = new DataBlock();
						// Decline carries only marker 0x5f and the encoded inviter name, with type
						// 0x2b.
						block.type = 0x2b;
						// 内容：标识，用户名
						block.data = new byte[1 + b_userName.length];
						block.data[0] = 0x5f;
						System.arraycopy(b_userName, 0, block.data, 1,
								b_userName.length);
						TT365.currentOp = null;
						// 移除
						this.host.dismiss();
						ChatManager.sendMessage(block);
					} catch (Throwable t) {
					}
				}
			}
			break;
		}
		}
		// Every event is reported as consumed.
		return true;
	}
}
