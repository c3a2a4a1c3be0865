/*
 * Draws a fixed-size card with a title bar, a left pane listing fields read from the profile
 * dialog above three stacked buttons, and a right pane with wrapped prompt text, a message box and
 * two buttons along the bottom. onDraw recomputes every button's bounds on each pass, and
 * onTouchEvent hit-tests against those bounds, so touches depend on at least one draw having
 * happened. A press marks the touched button through its disabled flag. The release clears that
 * flag and, if the finger is still inside, either dismisses the profile dialog and opens another
 * screen registered with ChatManager, or sends a type 42 or 43 DataBlock built from the host
 * dialog's strings.
 */
package com.tt365.net;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.tt365.TT365;
import com.tt365.BackgroundScreen;
import com.tt365.ChatLayout;
import com.tt365.SaveData;
import com.tt365.TreeNode;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.album.PhotoAlbumView;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.TextWrapper;

final class ProfileCardView extends View {

	/**
	 * Supplies every value drawn on the card, and is the dialog that all five button actions
	 * dismiss.
	 */
	final InfoDialog profile;
	
	/**
	 * Supplies the title, subtitle and timestamp used when a button acts, while the drawn fields
	 * come from profile instead.
	 */
	private InfoDialog host = null;
	
	/**
	 * Set once by the constructor from the given size; onDraw lays everything out from it and
	 * onMeasure reports its width and height.
	 */
	public com.tt365.util.Frame bounds = new com.tt365.util.Frame();
	
	/**
	 * Left-pane buttons; their positions are assigned in onDraw just before each is drawn.
	 */
	public CellView viewProfileButton = new CellView("\u770b\u8d44\u6599", 0);
	public CellView albumButton = new CellView("\u770b\u76f8\u518c", 0);
	public CellView weiboButton = new CellView("\u770b\u5fae\u535a", 0);
	
	/**
	 * Bottom buttons whose release sends a DataBlock instead of opening a screen.
	 */
	public CellView confirmButton = new CellView("\u786e\u5b9a", 0);
	public CellView cancelButton = new CellView("\u53d6\u6d88", 0);
	
	/**
	 * 四周空白的宽度
	 */
	public int padding = 50;
	/**
	 * 左侧窗格的宽度
	 */
	public int leftPaneWidth = 120;
	/**
	 * 标题栏的高度
	 */
	public int headlineHeight = 28;
	
	public String title = "";
	
	/**
	 * 构造函数。
	 * @param context 应用程序的Context对象
	 * @param width 组件的宽度
	 * @param height 组件的高度
	 */
	public ProfileCardView(InfoDialog profile, InfoDialog host, Context context, int width, int height) {
		super(context);
		
		this.profile = profile;
		
		this.host = host;
		
		this.bounds.left = 0;
		this.bounds.top = 0;
		this.bounds.width = width;
		this.bounds.height = height;
		
		setMinimumHeight(height);
		setMinimumWidth(width);
		
		title = "\u88ab\u6dfb\u52a0";
		
		// The left pane is widened to fit a fixed sample label plus 4 px, then capped at three
		// sevenths of the card width; for example, a width of 480 caps it at 205, so a 150 px
		// measure gives 154 but 260 is cut to 205.
		int width3 = (int)ChatLayout.getPaintBelow1().measureText("\u8ddd  \u79bb\uff1a1000.999km") + 4;
		if (leftPaneWidth < width3) {
			leftPaneWidth = width3;
		}
		if (leftPaneWidth > this.bounds.width * 3 / 7) {
			leftPaneWidth = this.bounds.width * 3 / 7;
		}
		
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		Paint paint = ChatLayout.getPaintBelow1();
		ChatLayout.getPaintBelow2();
		
		// Recomputed on every draw so the bar follows the current ChatLayout line height plus 6
		// px.
		headlineHeight = ChatLayout.lineHeightBelow1 + 6;
		
		// 绘制标题
		paint.setARGB(255, 0, 0, 0xA4);
		canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + headlineHeight, paint);
		paint.setARGB(255, 255, 255, 255);
		// The baseline is centred in the bar by averaging its height with the font ascent, then
		// raised 2 px.
		canvas.drawText(title, this.bounds.left + 5, this.bounds.top + (headlineHeight + ChatLayout.ascentBelow1)/ 2 - 2, paint);
		
		// 填充边框的背景色
		paint.setARGB(255, 0x60, 0x60, 0x60);
		canvas.drawRect(this.bounds.left, this.bounds.top + headlineHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, paint);
		
		// 填充左侧窗格的背景色
		paint.setARGB(255, 164, 192, 192);
		canvas.drawRect(this.bounds.left, this.bounds.top + headlineHeight, this.bounds.left + leftPaneWidth, this.bounds.top + this.bounds.height, paint);
		// 绘制左侧窗格和右侧窗格之间的分隔线
		paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
		canvas.drawLine(this.bounds.left + leftPaneWidth - 1, this.bounds.top + headlineHeight, this.bounds.left + leftPaneWidth - 1, this.bounds.top + this.bounds.height - 1, paint);
		
		
		// Running y cursor advanced after each row; the three buttons later share whatever height
		// it leaves below.
		int leftControlTop = this.bounds.top + 2 + headlineHeight;
		paint.setARGB(255, 0, 0, 0);
		canvas.drawText("\u7528\u6237\u540d\uff1a", this.bounds.left + 2, leftControlTop + ChatLayout.ascentBelow1, paint);
		leftControlTop += ChatLayout.lineHeightBelow1;
		// The name is indented by the width of one glyph under its label.
		canvas.drawText(profile.title, this.bounds.left + 2 + (int)paint.measureText("\u7528"), leftControlTop + ChatLayout.ascentBelow1, paint);
		leftControlTop += ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2;
		String sGender;
		// kind 1 picks the first label for sGender, and any other value picks the second.
		if (profile.kind == 1) {
			sGender = "\u6027  \u522b\uff1a" + "\u7537";
		}
		else {
			sGender = "\u6027  \u522b\uff1a" + "\u5973";
		}
		paint.setARGB(255, 0, 0, 0);
		canvas.drawText(sGender, this.bounds.left + 2, leftControlTop + ChatLayout.ascentBelow1, paint);
		leftControlTop += ChatLayout.lineHeightBelow1 + 2;
		String sAge = "\u5e74  \u9f84\uff1a" + profile.moves;
		paint.setARGB(255, 0, 0, 0);
		canvas.drawText(sAge, this.bounds.left + 2, leftControlTop + ChatLayout.ascentBelow1, paint);
		leftControlTop += ChatLayout.lineHeightBelow1 + 2;
		String sHeight = "\u8eab  \u9ad8\uff1a" + profile.score + "cm";
		paint.setARGB(255, 0, 0, 0);
		canvas.drawText(sHeight, this.bounds.left + 2, leftControlTop + ChatLayout.ascentBelow1, paint);
		leftControlTop += ChatLayout.lineHeightBelow1 + 2;
		paint.setARGB(255, 0, 0, 0);
		canvas.drawText("\u8ddd  \u79bb\uff1a0.0km", this.bounds.left + 2, leftControlTop + ChatLayout.ascentBelow1, paint);
		leftControlTop += ChatLayout.lineHeightBelow1 + 2;
		
		String[] lines;
		// The note is split at its first space only, so "A B C" draws as "A" and "B C"; without a
		// space it draws as one row.
		int spacePos = profile.note != null ? profile.note.indexOf(" ") : -1;
		if (spacePos == -1) {
			lines = new String[1];
			lines[0] = profile.note;
		}
		else {
			lines = new String[2];
			lines[0] = profile.note.substring(0, spacePos);
			lines[1] = profile.note.substring(spacePos + 1);
		}
		paint.setARGB(255, 0, 0, 0);
		int xw = this.bounds.left + 2;
		canvas.drawText("\u6240\u5728\u5730\uff1a", xw, leftControlTop + ChatLayout.ascentBelow1, paint);
		xw += (int)paint.measureText("\u6240\u5728\u5730\uff1a");
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], xw, leftControlTop + ChatLayout.ascentBelow1, paint);
			leftControlTop += ChatLayout.lineHeightBelow1 + 2;
		}
		
		//绘制<查看详细>
		
		int button1Width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 1;
		int button1Height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
		// Four equal gaps around three buttons share the space left below the rows; with a bottom
		// of 400, a cursor at 250 and 30 px buttons that is (400-250-90)/4 = 15. A negative result
		// is clamped to 0 so the buttons stack without gaps.
		int yInterval = (this.bounds.top + this.bounds.height - leftControlTop 
				- button1Height * 3) / 4;
		if (yInterval < 0) {
			yInterval = 0;
		}
		// Centres the buttons horizontally within the left pane.
		int xw5 = (leftPaneWidth - button1Width) / 2;
		
		leftControlTop += yInterval;
		viewProfileButton.setBounds(xw5, leftControlTop, button1Width, button1Height);
		
		leftControlTop += button1Height + yInterval;
		albumButton.setBounds(xw5, leftControlTop, button1Width, button1Height);

		leftControlTop += button1Height + yInterval;
		weiboButton.setBounds(xw5, leftControlTop, button1Width, button1Height);

		viewProfileButton.draw(canvas);
		albumButton.draw(canvas);
		weiboButton.draw(canvas);

		int xOrigin = this.bounds.left + leftPaneWidth + 3;
		int yOrigin = this.bounds.top + headlineHeight + 5;
		
		paint.setARGB(255, 0xff, 0xff, 0xff);
		String text = "[" + profile.title + "]\u8981\u6dfb\u52a0\u60a8\u4e3aTT\u597d\u53cb\uff0c\u60a8\u7b54\u5e94\u5417\uff1f";
		// The wrap width is the right pane minus edge margins and a quarter line.
		int lineLength = this.bounds.width - this.leftPaneWidth - 10 - ChatLayout.lineHeight / 4;
		String[] lines2 = TextWrapper.wrapText(text, lineLength, paint);
		for (int i = 0; i < lines2.length; i++) {
			canvas.drawText(lines2[i], xOrigin, yOrigin + ChatLayout.ascentBelow1, paint);
			yOrigin += ChatLayout.lineHeightBelow1 + 5;
		}
		
			String detail = profile.detail;
			// A null or empty detail is replaced by a placeholder so the box always has text.
			if (detail == null || detail.equals("")) {
				detail = "\u65e0";
			}
			String[] lines3 = TextWrapper.wrapText(detail, lineLength, paint);
			// 口信框至少按三行计算高度
			int lineCount = lines3 != null ? lines3.length : 0;
			if (lineCount < 3) {
				lineCount = 3;
			}
			// Places the label and box halfway down the free space above the bottom button row;
			// the result is kept only when it is not above the end of the prompt, so the box never
			// moves up over that text.
			int yOrigin2 = this.bounds.height - ChatLayout.lineHeight * 2 - yOrigin 
					- (lineCount + 1) * ChatLayout.lineHeightBelow1 - 13;
			yOrigin2 = yOrigin2 / 2 + yOrigin;
			if (yOrigin2 < yOrigin) {
				
			}
			else {
				yOrigin = yOrigin2;
			}
			
			paint.setARGB(255, 0x00, 0x00, 0xFF);
			canvas.drawText("\u53e3\u4fe1\uff1a", xOrigin, yOrigin + ChatLayout.ascentBelow1, paint);
			
			yOrigin += ChatLayout.lineHeightBelow1 + 3;
			
			paint.setARGB(255, 0x40, 0x40, 0x40);
			// Box height is lineCount rows plus 10 px of padding.
			canvas.drawRoundRect(new RectF(this.bounds.left + leftPaneWidth + 2, yOrigin, this.bounds.left + this.bounds.width - 2, yOrigin + lineCount * ChatLayout.lineHeightBelow1 + 10), 3, 3, paint);
			
			if (lines3 != null) {
				paint.setARGB(255, 0xFF, 0x00, 0x00);
				for (int i = 0; i < lines3.length; i++) {
					canvas.drawText(lines3[i], this.bounds.left + leftPaneWidth + 5, yOrigin + ChatLayout.ascentBelow1, paint);
					yOrigin += ChatLayout.lineHeightBelow1;
				}
			}
		
		int button2Width = ChatLayout.lineHeight * 2;
		button2Width += ChatLayout.lineHeight / 2;
		int button2Height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
		// Two buttons with three equal gaps across the right pane; with width 480, left pane 154
		// and lineHeight 20 the buttons are 50 wide, the gap is 75, and they sit at x 229 and 354.
		int button2Interval = (this.bounds.width - leftPaneWidth - button2Width * 2) / 3;
		if (button2Interval < 0) {
			button2Interval = 0;
		}
		// Both buttons' bottom edges sit one and a half lines above the card's bottom.
		confirmButton.setBounds(leftPaneWidth + button2Interval,
				this.bounds.top + this.bounds.height - ChatLayout.lineHeight - ChatLayout.lineHeight / 2 - button2Height, button2Width, button2Height);
		cancelButton.setBounds(leftPaneWidth + button2Interval + button2Width + button2Interval,
				this.bounds.top + this.bounds.height - ChatLayout.lineHeight - ChatLayout.lineHeight / 2 - button2Height, button2Width, button2Height);
		confirmButton.draw(canvas);
		cancelButton.draw(canvas);
		
		super.onDraw(canvas);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The bounds size is passed in place of the incoming measure specs, so the parent's
		// constraints do not change the size.
		super.onMeasure(bounds.width, bounds.height);
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		try {
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only the first hit in this order is marked; disabled serves as the pressed
				// state, and invalidate redraws it.
				if (this.viewProfileButton.containsPoint(x, y)) {
					this.viewProfileButton.disabled = true;
					invalidate();
				}
				else if (this.albumButton.containsPoint(x, y)) {
					this.albumButton.disabled = true;
					invalidate();
				}
				else if (this.weiboButton.containsPoint(x, y)) {
					this.weiboButton.disabled = true;
					invalidate();
				}
				else if (this.confirmButton.containsPoint(x, y)) {
					this.confirmButton.disabled = true;
					invalidate();
				}
				else if (this.cancelButton.containsPoint(x, y)) {
					this.cancelButton.disabled = true;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// On release, the first marked button in the same order is cleared, and its action
				// runs only if the finger is still inside, so sliding off cancels it.
				if (this.viewProfileButton.disabled) {
					this.viewProfileButton.disabled = false;
					invalidate();
					
					if (this.viewProfileButton.containsPoint(x, y)) {
						this.profile.dismiss();
						
						// Peer data is looked up by the host title and handed to the editor.
						SaveData peerInfo = ChatManager.getPeerInfo(this.host.title);
						
						final TreeNode node = new TreeNode();
						node.name = this.host.title;
						// The node takes its name from the host but its id from the profile's
						// timestamp.
						node.id = this.profile.timestamp;
						ProfileEditor pd = new ProfileEditor(node, peerInfo, true, TT365View.plazaScreen, 0);
						BackgroundScreen.chatWindow = pd;
						// Each opened screen goes into a BackgroundScreen slot sized to the area
						// below the top bar, is registered under the host title, and
						// TT365View.currentIndex is reset to 0 before its load call.
						BackgroundScreen.chatWindow.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
						BackgroundScreen.chatWindow.callback = TT365.mainView;
						
						ChatManager.putGroupInfo(node.name, pd);
						TT365View.currentIndex = 0;
						pd.loadProfile();
					}
				}
				else if (this.albumButton.disabled) {
					this.albumButton.disabled = false;
					invalidate();
					
					if (this.albumButton.containsPoint(x, y)) {
						this.profile.dismiss();
						
						// The album is opened for the host's title and timestamp.
						PhotoAlbumView ac = new PhotoAlbumView(this.host.title, this.host.timestamp, 
								true, TT365View.plazaScreen, 0);
						
						BackgroundScreen.albumWindow = ac;
						BackgroundScreen.albumWindow.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
						BackgroundScreen.albumWindow.loader = TT365.mainView;
						
						ChatManager.putProfile(this.host.title, ac);
						TT365View.currentIndex = 0;
						ac.loadList();
					}
				}
				else if (this.weiboButton.disabled) {
					this.weiboButton.disabled = false;
					invalidate();
					
					if (this.weiboButton.containsPoint(x, y)) {
						this.profile.dismiss();
						
						// A fresh node carrying only the host title identifies the user for the
						// page.
						com.tt365.blacklist.data.TreeNode weiboUser = new com.tt365.blacklist.data.TreeNode();
						weiboUser.title = this.host.title;
						com.tt365.blacklist.data.WeiboPage ac = new com.tt365.blacklist.data.WeiboPage(this.host.title, this.host.timestamp, weiboUser, 0, TT365View.plazaScreen, 0);
						BackgroundScreen.chatScreen = ac;
						BackgroundScreen.chatScreen.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
						BackgroundScreen.chatScreen.mainView = TT365.mainView;
						
						ChatManager.putContact(this.host.title, ac);
						TT365View.currentIndex = 0;
						ac.load();
					}
				}
				//处理【确定】按钮。
				else if (this.confirmButton.disabled) {
					this.confirmButton.disabled = false;
					invalidate();
					
					if (this.confirmButton.containsPoint(x, y)) {
						DataBlock mb = new DataBlock();
						byte[] data1 = ByteCodec.encodeUtf8Prefixed(this.host.title);
						byte[] data2 = ByteCodec.encodeUtf8Prefixed(this.host.subtitle);
						mb.type = 42;
						// Payload layout: one quote byte, then the prefixed title, then the
						// prefixed subtitle, so its length is one more than both encodings
						// together.
						mb.data = new byte[data1.length + data2.length+1];
						mb.data[0] = '\'';
						System.arraycopy(data1, 0, mb.data, 1, data1.length);
						System.arraycopy(data2, 0, mb.data, 1+data1.length, data2.length);
						
						// The current operation is cleared and the dialog dismissed before the
						// message is sent.
						TT365.currentOp = null;
						this.profile.dismiss();
						ChatManager.sendMessage(mb);
					}
				}
				else if (this.cancelButton.disabled) {
					this.cancelButton.disabled = false;
					invalidate();
					
					if (this.cancelButton.containsPoint(x, y)) {
						DataBlock mb = new DataBlock();
						byte[] data1 = ByteCodec.encodeUtf8Prefixed(this.host.title);
						
						mb.type = 43;
						// The type 43 payload is the quote byte followed by the prefixed title
						// only.
						mb.data = new byte[data1.length + 1];
						mb.data[0] = '\'';
						
						System.arraycopy(data1, 0, mb.data, 1, data1.length);
						
						TT365.currentOp = null;
						this.profile.dismiss();
						ChatManager.sendMessage(mb);
					}
				}
				break;
			}
		}
		catch (Throwable t) {
		    t.printStackTrace();
		}
		// Returning true for every event keeps the later move and up events coming to this view
		// after a down.
		return true;
	}
}
