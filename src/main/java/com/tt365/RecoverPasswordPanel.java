/*
 * Shows a modal dialog over a FileManagerView for recovering a password from a user name and a
 * phone number. draw lays out the dialog lazily when layoutPending is set, then stores the two
 * input rectangles and the button bounds that onPress hit-tests later. Tapping a field registers
 * the panel as keyboard callback and asks the main view to open native text input. commitInputText
 * copies the typed text into the static userName or phone, chosen by TT365.activeInputId. A press
 * on a button marks it disabled as its pressed look; the release re-enables it and acts only if
 * the finger is still inside. OK validates both values, closes the popup and starts a
 * ServerConnectThread.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.tt365.util.Frame;

public final class RecoverPasswordPanel implements Tickable
{
	/**
	 * The dialog clears owner.popup to close itself and then redraws the owner.
	 */
	public FileManagerView owner = null;
	public Frame bounds;
	
	public boolean touching = false;
	public boolean layoutPending = false;
	
	public int titleAreaHeight = 0;
	
	public int gap = 0;
	
	
	public CellView okButton = null;
	public CellView cancelButton = null;
	public int buttonHeight = 0;
	
	public boolean submitted = false;
	
	
	/**
	 * The field values and rectangles are static, so typed text survives between instances of the
	 * dialog.
	 */
	public static Frame userNameBox = new Frame();
	public static String userName = "";
	
	public static Frame phoneBox = new Frame();
	public static String phone = "";
	public int inputHeight = 0;
	
	
	/**
	 * Repaints only the dialog rectangle, with the same frame and stage gating as the other
	 * surface-drawn panels; every failure is swallowed.
	 */
	private final void drawToSurface()
	{
		try
		{
			if(TT365.surfaceView == null)
				return ;
			
				
			if(TT365.surfaceView != null)	{
				if(TT365.surfaceView.frameCounter	< TT365.surfaceView.maxFrames && TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames)
					return;
				
				if(TT365.surfaceView.stage < 3)	{
					TT365.surfaceView.isReady2();
					return;
				}
				
				boolean canvasDrawed = false;
				Canvas c = null;
				
				try	{
					c = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left,bounds.top,bounds.left + bounds.width,bounds.top + bounds.height));
					
					if(c != null)	{
						canvasDrawed = true;
						this.draw(c);
					}
				}
				catch(Throwable ex)	{
				}
				
				if(canvasDrawed)	{
					try	{
						TT365.surfaceView.holder.unlockCanvasAndPost(c);
					}
					catch(Throwable ex)	{
					}
				}
			}
		}
		catch(Throwable ex)	{
		}
	}

	public final void draw(Canvas c)
	{
		try
		{
			if(layoutPending) {
				layoutPending = false;

	            // Example with lineHeight 30 and lineHeightBelow1 24: title 36, button row 60,
	            // each input 45, gap 20, giving 36+60+90+60+10 = 256 rows in total.
	            titleAreaHeight	= ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2;
				buttonHeight		= ChatLayout.lineHeight + ChatLayout.lineHeight;
	            inputHeight		= ChatLayout.lineHeight + ChatLayout.lineHeight / 2;

	            
				gap = (ChatLayout.lineHeight + ChatLayout.lineHeight) / 3;
				//内容高度，分为1,2,3 3部分
				bounds.height = titleAreaHeight + buttonHeight + inputHeight * 2 + gap * 3;
				
				bounds.height += (ChatLayout.lineHeight) / 3;
				
				// The dialog is 12 lines wide, but never wider than the screen minus half a line.
				int tempWidth = ChatLayout.lineHeight * 12;
				if(tempWidth > ChatLayout.screenWidth - (ChatLayout.lineHeight) / 2)
					tempWidth = ChatLayout.screenWidth - (ChatLayout.lineHeight) / 2;
				
				//水平居中
				int tempX = (ChatLayout.screenWidth - tempWidth) / 2;

				//垂直居中
				int tempY = TT365.topInset + (ChatLayout.dividerY - TT365.topInset - bounds.height) / 2;

				bounds.left = tempX;
				bounds.top = tempY;
				bounds.width = tempWidth;
			}
			
			int tempWidth = ChatLayout.screenWidth;
			int tempHeight = ChatLayout.screenHeight;
			
			c.clipRect(0,0,tempWidth,tempHeight,Region.Op.REPLACE);
			
			Paint p = ChatLayout.getSizePaint();
			Paint pFont = ChatLayout.getPaintBelow1();
			
			RectF drawRect = new RectF(bounds.left, bounds.top, bounds.left + bounds.width - 1 + 1, bounds.top + bounds.height - 1 + 1);
			
			p.setARGB(255,255,255,255);
			c.drawRoundRect(drawRect,3,3,p);
			//////////////////////////////
			
			p.setARGB(255,  0,132,132);
			c.drawRect(bounds.left + 1, bounds.top + 1, bounds.left + bounds.width - 1, bounds.top + titleAreaHeight, p);
			
			//content color 
			p.setARGB(255,  66,69,74);			
			c.drawRect(bounds.left + 1, bounds.top + titleAreaHeight, bounds.left + bounds.width - 1, bounds.top + bounds.height - buttonHeight, p);
			
			//button foot
			p.setARGB(255, 189,190,189);
			c.drawRect(bounds.left + 1, bounds.top + bounds.height - buttonHeight, bounds.left + bounds.width - 1, bounds.top + bounds.height - 1, p);
			//-----------------------------------------------------------------------------------------
			int titleYText = (titleAreaHeight - ChatLayout.lineHeightBelow1) / 2;
			
			pFont.setARGB(255, 0, 0, 0);
			c.drawText("找回密码", bounds.left + 8, bounds.top + titleYText + ChatLayout.ascentBelow1, pFont);
			
			// Both row labels use the width of the first label, so the colons and input boxes of
			// the two rows line up.
			int widthTitle = (int)p.measureText("用户名");
			int widthTitle2 = (int)p.measureText("用户名：");
			
			//-----------------------------------------------------------------------------------------
			//用户名
			int userNameTop = bounds.top + titleAreaHeight + gap;
			int userNameLeft = bounds.left + (ChatLayout.lineHeight) / 2;
			
			int userNameTxtPlusY = (inputHeight - ChatLayout.lineHeight) / 2;
			int userNameTxtPlusY2 = userNameTxtPlusY + userNameTop + ChatLayout.ascent;
			
			p.setARGB(255,255,255,255);
			TT365.drawSpacedText2(c, p, "用户名", userNameLeft, userNameTxtPlusY2, widthTitle);
			c.drawText("：", userNameLeft + widthTitle, userNameTxtPlusY2, p);
			
			int userNameLeft2 = userNameLeft + widthTitle2;
			
			p.setARGB(255,255,255,255);
			c.drawRect(userNameLeft2, userNameTop, bounds.left + bounds.width - ChatLayout.lineHeight, userNameTop + inputHeight, p);
			
			String strUserName = userName;
			if(strUserName == null)
				strUserName = "";
			
			p.setARGB(255, 0, 0, 0);
			c.drawText(strUserName, userNameLeft2 + 2, userNameTxtPlusY2, p); 
			
			p.setARGB(255, 0, 128, 128);
			p.setStyle(Paint.Style.STROKE);
			c.drawRect(userNameLeft2, userNameTop, bounds.left + bounds.width - ChatLayout.lineHeight, userNameTop + inputHeight, p);
			p.setStyle(Paint.Style.FILL);
			
			// The rectangle stored here is what onPress tests, so a field cannot be tapped before
			// the first draw.
			userNameBox.left = userNameLeft2;
			userNameBox.top = userNameTop;
			userNameBox.height = inputHeight;
			userNameBox.width = bounds.left + bounds.width - ChatLayout.lineHeight - userNameLeft2;
			
			//-----------------------------------------------------------------------------------------
			//手机号 
			userNameTop = userNameTop + inputHeight + gap;
			userNameLeft = bounds.left + (ChatLayout.lineHeight) / 2;
			
			userNameTxtPlusY = (inputHeight - ChatLayout.lineHeight) / 2;
			userNameTxtPlusY2 = userNameTxtPlusY + userNameTop + ChatLayout.ascent;
			
			p.setARGB(255,255,255,255);
			TT365.drawSpacedText2(c, p, "手机号", userNameLeft, userNameTxtPlusY2, widthTitle);
			c.drawText("：", userNameLeft + widthTitle, userNameTxtPlusY2, p);
			
			userNameLeft2 = userNameLeft + widthTitle2;
			
			p.setARGB(255,255,255,255);
			c.drawRect(userNameLeft2, userNameTop, bounds.left + bounds.width - ChatLayout.lineHeight, userNameTop + inputHeight, p);
			
			String strPhone = phone;
			if(strPhone == null)
				strPhone = "";
			
			p.setARGB(255,  0,0,0);//黑！
			c.drawText(strPhone, userNameLeft2 + 2, userNameTxtPlusY2, p); 
			
			p.setARGB(255, 0, 128, 128);
			p.setStyle(Paint.Style.STROKE);
			c.drawRect(userNameLeft2, userNameTop, bounds.left + bounds.width - ChatLayout.lineHeight, userNameTop + inputHeight, p);
			p.setStyle(Paint.Style.FILL);
			
			phoneBox.left = userNameLeft2;
			phoneBox.top = userNameTop;
			phoneBox.height = inputHeight;
			phoneBox.width = bounds.left + bounds.width - ChatLayout.lineHeight - userNameLeft2;
			
			///////////////////////////////
			p.setARGB(255,192,192,192);
			c.drawRect(bounds.left, bounds.top + bounds.height - buttonHeight, bounds.left + bounds.width, bounds.top + bounds.height, p);
			int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
			int buttonHeight2 = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
			// The buttons are 1.5 lines tall, centred vertically in the button row.
			int buttonY = bounds.top + bounds.height - buttonHeight + (buttonHeight - buttonHeight2) / 2;
			
			int buttonSpace = ChatLayout.lineHeight * 2;
			int tempX = (bounds.width - (buttonWidth * 2) - buttonSpace) / 2;
			// Example with lineHeight 30: buttons are 90 wide and 60 apart. A 360-wide dialog
			// gives margins of 60, which is kept. A 300-wide dialog would give 30, so the spacing
			// becomes (300-180)/3 = 40 and both margins and the gap are 40.
			if(tempX < buttonSpace)	{
				buttonSpace = (bounds.width - (buttonWidth * 2)) / 3;
				tempX = buttonSpace;
			}
			
			tempX = tempX + bounds.left;
			
			okButton.setBounds(tempX, buttonY, buttonWidth,buttonHeight2 );
			cancelButton.setBounds(tempX + buttonWidth + buttonSpace,buttonY,buttonWidth,buttonHeight2 );
			
			this.okButton.draw(c);
			this.cancelButton.draw(c);
		}
		catch(Throwable ex)	{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Closes any open text input first, pausing the main view while the surface is playing. It
	 * returns true only if a field was active and its text was committed.
	 */
	private boolean prepareInput() {
		TT365.closingInput = true;
		if(TT365.surfaceView != null && TT365.surfaceView.playing)
			TT365.mainView.pause2();
		return commitInputText();
	}
	
	/**
	 * Returns false when no input is active (id <= 0). Otherwise it stores the text into the
	 * matching field, clears the keyboard callback and asks the main view to close input.
	 */
	private static boolean commitInputText() {
		if (TT365.activeInputId <= 0)
			return false;
		if (TT365.activeInputId == InputIds.recoverUser) {
			userName = TT365.inputField.getText().toString();
		} else if (TT365.activeInputId == InputIds.recoverPhone) {
			phone = TT365.inputField.getText().toString();
		}
		TT365.keyboardCallback = null;
		TT365.mainView.postEvent("TT_InputE", "N");
		return true;
	}
	
	public final void onPress(int x2,int y2)
	{
		touching = true;
		
		// Any open field is committed before hit testing, so tapping the other field both saves
		// the current one and opens the new one.
		if (prepareInput()) {
			drawToSurface();
		}
		if(this.okButton.containsPoint(x2,y2))
		{
			this.okButton.disabled = true;
			this.okButton.drawToSurface();
		}
		else if(this.cancelButton.containsPoint(x2,y2))
		{
			this.cancelButton.disabled = true;
			this.cancelButton.drawToSurface();
		
		} else if(userNameBox.containsPoint(x2, y2)) {
			// The panel registers itself as keyboardCallback, and the field id after the Y tells
			// the main view which input to open.
			TT365.keyboardCallback = this;
			TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.recoverUser);
			TT365.mainView.release();
		} else if(phoneBox.containsPoint(x2, y2)) {
			TT365.keyboardCallback = this;
			TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.recoverPhone);
			TT365.mainView.release();
		}
	}//public final void onPress(int x2,int y2) end
	
	@Override
	public final void tick() {
		// The main view is paused only when a field was actually committed.
		if(commitInputText()) {
			TT365.mainView.pause2();
		}
	}
	
	public final void onRelease(int x2,int y2)
	{
		
		
		touching = false;
		
		// Only a button that was pressed on this dialog reacts; the release re-enables it even if
		// the finger has moved off.
		if(this.okButton.disabled)
		{
			this.okButton.disabled = false;
			this.okButton.drawToSurface();
			
			if(this.okButton.containsPoint(x2,y2))
			{
				
				 
				try
				{
					// Both values are trimmed in place; an empty result shows a dialog and keeps
					// this popup open so the user can correct it.
					if(userName != null)
						userName = userName.trim();
					
					if(userName == null || userName.equals(""))
					{
						TT365.mainView.showDialog("请输入用户名！",0,null);
						return ;
					}
					
					if(phone != null)
						phone = phone.trim();
					
					if(phone == null || phone.equals(""))
					{
						TT365.mainView.showDialog("请输入手机号！",0,null);
						return ;
					}
					
					// The popup is closed before the request starts, so the waiting message is
					// shown over the owner and not over this dialog.
					this.owner.popup = null;
					this.owner.drawToSurface();
					this.submitted = true;
					
					
					// The user name goes to account and the phone number to hint; the message is
					// posted before start so it is on screen while the thread connects.
					TT365.connectThread = new ServerConnectThread(7);
					TT365.connectThread.account= this.userName;
					TT365.connectThread.hint = this.phone;
					
					TT365.mainView.postEventWithLevel(TT365.strings.lookup("wait"),TT365.strings.lookup("connecting"),TT365View.MODE_MAIN);

					//执行
					TT365.connectThread.start();
						
				}
				catch(Throwable ex)
				{
					TT365.mainView.showDialog("失败！" + "原因：ex="+ex.toString(),0,null);
				} 
			}
		}
		else if(this.cancelButton.disabled)
		{
			this.cancelButton.disabled = false;
			this.cancelButton.drawToSurface();
			
			if(this.cancelButton.containsPoint(x2,y2))
			{
				// Cancel closes the popup without any validation and sets submitted just as a
				// successful OK does.
				this.owner.popup = null;
				this.submitted = true;
				this.owner.drawToSurface();
			}
		}

	}//public final void onRelease(int x2,int y2) end

	/**
	 * Returns true and redraws the dialog when an open field was committed; otherwise it returns
	 * false.
	 */
	public final boolean dismissInput() {
		if (prepareInput()) {
			drawToSurface();
			return true;
		}
		return false;
	}
	
	
}//class end
