/*
 * Shows a request to join a group inside a UserInfoDialog and turns taps on its five buttons into
 * actions. onDraw paints a title bar, a left label column with the applicant's name and three
 * buttons for opening pages, and a right column with the wrapped request, a remark box and
 * accept/decline buttons. onDraw also sets every button's bounds, so onTouchEvent can only match
 * taps after a draw. A press marks one button through its disabled flag, and a release on that
 * same button runs its action: opening the target's profile, album or weibo page, or sending an
 * accept or decline block through ChatManager.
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
import com.tt365.SaveData;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.TextWrapper;

/**
 * 群组申请显示区
 * 
 */
final class GroupApplyView extends View {

	/**
	 * Owning dialog. Its userName, remark and signature fill the text and the reply payload, and
	 * every button action dismisses it first.
	 */
	final UserInfoDialog host;
	// 目标加群对象
	private UserInfoDialog target = null;
	// 显示区域
	public com.tt365.util.Frame bounds = new com.tt365.util.Frame();
	// 看资料，看相册，看微博，确定，取消
	public CellView profileButton = new CellView("看资料", 0);
	public CellView albumButton = new CellView("看相册", 0);
	public CellView weiboButton = new CellView("看微博", 0);
	public CellView okButton = new CellView("确定", 0);
	public CellView cancelButton = new CellView("取消", 0);
	public int defaultHeight = 50;
	/**
	 * Width of the left label column. The constructor widens it to fit a sample distance string
	 * and then caps it at 3/7 of the view width.
	 */
	public int labelWidth = 120;
	/**
	 * onDraw recomputes this as lineHeightBelow1 + 6 on every draw, so 28 only holds before the
	 * first draw.
	 */
	public int titleHeight = 28;
	/**
	 * Set in the constructor. It is drawn in the title bar, placed in the request sentence and
	 * encoded as the last field of both replies.
	 */
	public String title = "";

	// 设置basics
	public GroupApplyView(UserInfoDialog host, UserInfoDialog target, Context context, int w, int h) {
		super(context);
		this.host = host;
		this.target = target;
		this.bounds.left = 0;
		this.bounds.top = 0;
		this.bounds.width = w;
		this.bounds.height = h;
		// Minimum size is the requested w×h, and onMeasure reports the same bounds.
		this.setMinimumHeight(h);
		this.setMinimumWidth(w);
		this.title = "申请加入群";
		// 调整标签区域宽度
		int ww = (int) ChatLayout.getPaintBelow1().measureText("距  离：1000.999km") + 4;
		if (this.labelWidth < ww) {
			this.labelWidth = ww;
		}
		// 最宽为界面的3/7
		if (this.labelWidth > (this.bounds.width * 3 / 7)) {
			// The cap wins over the text width. Example: a 150 px sample on a 300 px wide view
			// gives 900/7 = 128 by integer division, so labelWidth ends at 128.
			this.labelWidth = this.bounds.width * 3 / 7;
		}
	}

	/**
	 * Repaints the whole panel and repositions all five buttons each time, because their bounds
	 * come from the current ChatLayout metrics and this view's bounds.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		int x = 0;
		int y = 0;
		Paint paint = ChatLayout.getPaintBelow1();
		ChatLayout.getPaintBelow2();
		this.titleHeight = ChatLayout.lineHeightBelow1 + 6;
		// 标题
		paint.setARGB(255, 0, 0, 164);
		canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left
				+ this.bounds.width, this.bounds.top + this.titleHeight, paint);
		paint.setARGB(255, 255, 255, 255);
		// Title baseline is half of titleHeight plus ascentBelow1, raised by 2 px.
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
		// Each text row treats y as the row top and adds ascentBelow1 to get the baseline. Every
		// row below follows the same convention.
		canvas.drawText("用户名：", x, y + ChatLayout.ascentBelow1, paint);
		// The name is indented by the width of one character under its label.
		x = this.bounds.left + 2 + (int) paint.measureText("用");
		y += ChatLayout.lineHeightBelow1;
		canvas.drawText(this.host.userName, x, y + ChatLayout.ascentBelow1,
				paint);
		// 左侧按钮
		int h = ChatLayout.lineHeight + (ChatLayout.lineHeight / 2);
		int w = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
		x = (this.labelWidth - w) / 2;
		y += ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2; // 加大留空距离
		// 平均分隔剩余空间
		int ss = this.bounds.top + this.bounds.height - y - (h * 3);
		ss /= 4;
		if (ss < 0) {
			ss = 0;
		}
		// One gap goes above each button. The fourth gap stays empty below the last button.
		y += ss;
		this.profileButton.setBounds(x, y, w, h);
		y += ss + h;
		this.albumButton.setBounds(x, y, w, h);
		y += ss + h;
		this.weiboButton.setBounds(x, y, w, h);
		this.profileButton.draw(canvas);
		this.albumButton.draw(canvas);
		this.weiboButton.draw(canvas);
		// 申请说明
		x = this.bounds.left + this.labelWidth + 3;
		y = this.bounds.top + 5 + this.titleHeight;
		paint.setARGB(255, 255, 255, 255);
		// Request text wraps to the right column width minus 10 px and a quarter line height. Each
		// wrapped row advances lineHeightBelow1 + 5.
		String note = "[" + host.userName + "]申请加入群" + "[" + title
				+ "]，您答应吗？";
		String[] ss1 = TextWrapper.wrapText(note, this.bounds.width
				- this.labelWidth - 10 - (ChatLayout.lineHeight / 4), paint);
		for (int i = 0; i < ss1.length; i++) {
			canvas.drawText(ss1[i], x, y + ChatLayout.ascentBelow1, paint);
			y += ChatLayout.lineHeightBelow1 + 5;
		}
		// 口信
		String signature = this.host.remark;
		// A null or empty remark is shown as the fallback word, so the box is never blank.
		if (signature == null || signature.equals("")) {
			signature = "无";
		}
		ss1 = TextWrapper.wrapText(signature, this.bounds.width
				- this.labelWidth - 10 - (ChatLayout.lineHeight / 4), paint);
		int n = (ss1 != null) ? ss1.length : 0;
		// The box always reserves at least three rows, even when the remark wraps to fewer lines
		// or wrapText returns null.
		if (n < 3) {
			n = 3;
		}
		// 将口信框定位于中部
		int mid = (this.bounds.height - ChatLayout.lineHeight * 2 - y - ((n + 1) * ChatLayout.lineHeightBelow1) - 13) / 2
				+ y;
		// mid centres the "口信" label plus the box in the space above the bottom buttons. When that
		// space is negative, mid lands above y and y is kept, so the box never moves up over the
		// request text.
		if (mid >= y) {
			y = mid;
		}
		paint.setARGB(255, 0, 0, 255);
		canvas.drawText("口信：", x, y + ChatLayout.ascentBelow1, paint);
		y += ChatLayout.lineHeightBelow1 + 3;
		paint.setARGB(255, 64, 64, 64);
		// Box height is 10 px plus n rows. It spans the right column with 2 px margins.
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
		// Bottom buttons are 2.5 line heights wide and keep the 1.5 line height height.
		w = (ChatLayout.lineHeight * 2) + (ChatLayout.lineHeight / 2);
		// 平均分隔剩余空间
		x = (this.bounds.width - this.labelWidth - (w * 2));
		x /= 3;
		if (x < 0) {
			x = 0;
		}
		// 设置按钮坐标
		y = this.bounds.top + this.bounds.height - ChatLayout.lineHeight
				- (ChatLayout.lineHeight / 2) - h;
		// y puts the buttons one and a half line heights above the bottom edge.
		this.okButton.setBounds(this.labelWidth + x, y, w, h);
		this.cancelButton.setBounds(this.labelWidth + x + w + x, y, w, h);
		this.okButton.draw(canvas);
		this.cancelButton.draw(canvas);
		super.onDraw(canvas);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reports the fixed bounds from the constructor instead of the specs passed in by the
		// parent.
		super.onMeasure(this.bounds.width, this.bounds.height);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		// disabled acts as the pressed flag. DOWN sets it on the button hit, and UP reads it to
		// decide which button was pressed.
		switch (event.getAction()) {
		// Buttons are checked in a fixed order and only the first hit is marked. A press outside
		// all five buttons marks nothing.
		case MotionEvent.ACTION_DOWN: {
			// 看资料，看相册，看微博，确定，取消
			if (this.profileButton.containsPoint(x, y)) {
				this.profileButton.disabled = true;
				this.invalidate();
				break;
			}
			if (this.albumButton.containsPoint(x, y)) {
				this.albumButton.disabled = true;
				this.invalidate();
				break;
			}
			if (this.weiboButton.containsPoint(x, y)) {
				this.weiboButton.disabled = true;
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
		// Only one button can be flagged per press. That flag is cleared and the view redrawn, and
		// the action runs only if the release is still inside the button, so dragging off cancels
		// it.
		case MotionEvent.ACTION_UP: {
			if (this.profileButton.disabled) {
				this.profileButton.disabled = false;
				this.invalidate();
				// 看资料
				if (this.profileButton.containsPoint(x, y)) {
					// Closes the dialog, then builds a TreeNode from the target's name and id and
					// opens a ProfileEditor with the stored peer info for that name.
					this.host.dismiss();
					// 查看资料
					SaveData sd = ChatManager
							.getPeerInfo(this.target.userName);
					TreeNode tn = new TreeNode();
					tn.name = this.target.userName;
					tn.id = this.target.userId;
					BackgroundScreen.chatWindow = new ProfileEditor(tn,
							sd, true, TT365View.mainScreen, 0);
					// Every page opened here fills the screen below the top bar, is registered
					// with ChatManager under the target's name, resets currentIndex to 0 and then
					// starts loading.
					BackgroundScreen.chatWindow.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth,
							ChatLayout.screenHeight - TT365.topBarHeight);
					BackgroundScreen.chatWindow.callback = TT365.mainView;
					ChatManager.putGroupInfo(tn.name, BackgroundScreen.chatWindow);
					TT365View.currentIndex = 0;
					BackgroundScreen.chatWindow.loadProfile();
				}
				break;
			}
			if (this.albumButton.disabled) {
				this.albumButton.disabled = false;
				this.invalidate();
				// 看相册
				if (this.albumButton.containsPoint(x, y)) {
					// Closes the dialog and opens the target's photo album with its list loading.
					this.host.dismiss();
					// 查看相册
					BackgroundScreen.albumWindow = new com.tt365.album.PhotoAlbumView(this.target.userName,
							this.target.userId, true, TT365View.mainScreen, 0);
					BackgroundScreen.albumWindow.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth,
							ChatLayout.screenHeight - TT365.topBarHeight);
					BackgroundScreen.albumWindow.loader = TT365.mainView;
					ChatManager.putProfile(this.target.userName, BackgroundScreen.albumWindow);
					TT365View.currentIndex = 0;
					BackgroundScreen.albumWindow.loadList();
				}
				break;
			}
			if (this.weiboButton.disabled) {
				this.weiboButton.disabled = false;
				this.invalidate();
				// 看微博
				if (this.weiboButton.containsPoint(x, y)) {
					this.host.dismiss();
					// 查看微博
					com.tt365.blacklist.data.TreeNode tn = new com.tt365.blacklist.data.TreeNode();
					tn.title = this.target.userName;
					BackgroundScreen.chatScreen = new com.tt365.blacklist.data.WeiboPage(
							this.target.userName, this.target.userId, tn, 0, TT365View.mainScreen, 0);
					BackgroundScreen.chatScreen.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth,
							ChatLayout.screenHeight - TT365.topBarHeight);
					BackgroundScreen.chatScreen.mainView = TT365.mainView;
					ChatManager.putContact(this.target.userName, BackgroundScreen.chatScreen);
					TT365View.currentIndex = 0;
					BackgroundScreen.chatScreen.load();
				}
				break;
			}
			if (this.okButton.disabled) {
				this.okButton.disabled = false;
				this.invalidate();
				if (this.okButton.containsPoint(x, y)) {
					// Accept payload: marker byte 0x4d, then the encoded applicant name, signature
					// and title copied back to back, with i tracking the write offset. Type is
					// 0x2a here and 0x2b in the decline branch.
					try {
						byte[] b_userName = ByteCodec
								.encodeUtf8Prefixed(host.userName);
						byte[] b_signature = ByteCodec
								.encodeUtf8Prefixed(host.signature);
						byte[] b_title = ByteCodec.encodeUtf8Prefixed(title);
						DataBlock block = new DataBlock();
						block.type = 0x2a;
						// 内容：标识，用户名，签名，标题
						block.data = new byte[1 + b_userName.length
								+ b_signature.length + b_title.length];
						block.data[0] = 0x4d;
						System.arraycopy(b_userName, 0, block.data, 1,
								b_userName.length);
						int i = 1 + b_userName.length;
						System.arraycopy(b_signature, 0, block.data, i,
								b_signature.length);
						i += b_signature.length;
						System.arraycopy(b_title, 0, block.data, i,
								b_title.length);
						// currentOp is cleared and the dialog dismissed before the block is sent.
						// Any throwable from encoding or sending is caught and dropped.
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
						byte[] b_signature = ByteCodec
								.encodeUtf8Prefixed(host.signature);
						byte[] b_title = ByteCodec.encodeUtf8Prefixed(title);
						DataBlock block = new DataBlock();
						// Decline sends the same body as accept, differing only in the type byte.
						block.type = 0x2b;
						// 内容：标识，用户名，签名，标题
						block.data = new byte[1 + b_userName.length
								+ b_signature.length + b_title.length];
						block.data[0] = 0x4d;
						System.arraycopy(b_userName, 0, block.data, 1,
								b_userName.length);
						int i = 1 + b_userName.length;
						System.arraycopy(b_signature, 0, block.data, i,
								b_signature.length);
						i += b_signature.length;
						System.arraycopy(b_title, 0, block.data, i,
								b_title.length);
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
