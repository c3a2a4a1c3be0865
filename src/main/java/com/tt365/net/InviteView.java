/*
 * Draws a fixed-size invitation panel for joining a temporary chat between two peers and turns
 * taps on it into actions. The left column shows the inviter and three lookup buttons, and the
 * right column shows the invitation text, the message and the accept and decline buttons. onDraw
 * recomputes every button's bounds on each pass, and onTouchEvent hit-tests against whatever the
 * latest draw set. A press marks a button through its disabled flag. A release inside the same
 * button runs its action: either opening a full-screen profile, album or weibo window, or sending
 * a type 42 or 43 DataBlock through ChatManager after dismissing the dialog.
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
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.SaveData;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.TextWrapper;

final class InviteView extends View{
	/**
	 * Source of every name, the message, inviterPk and inviteToken shown or sent here, and the
	 * dialog that each action dismisses.
	 */
	final InviteDialog dialog;
	private InviteDialog inviter=null;
	/**
	 * Panel rectangle; width and height come from the constructor and are also reported by
	 * onMeasure.
	 */
	public com.tt365.util.Frame bounds=new com.tt365.util.Frame();
	public CellView profileButton=new CellView("看资料",0);
	public CellView albumButton=new CellView("看相册",0);
	public CellView weiboButton=new CellView("看微博",0);
	public CellView okButton=new CellView("确定",0);
	public CellView cancelButton=new CellView("取消",0);
	public int rowHeight=50;
	public int titleHeight=28;
	/**
	 * Width of the left column; the constructor widens or caps this starting value.
	 */
	public int inviterColumnWidth=120;
	public String titleText="";
	
	/**
	 * x0 is the panel width and x1 its height; both are also set as the view's minimum size.
	 */
	public InviteView(InviteDialog model,InviteDialog iv,Context context,int x0,int x1){
		super(context);
		this.dialog=model;
		this.inviter=iv;
		bounds.left=0;
		bounds.top=0;
		bounds.width=x0;
		bounds.height=x1;
		this.setMinimumHeight(x1);
		this.setMinimumWidth(x0);
		this.titleText="被邀请参加临时聊天组";
		Paint p1=ChatLayout.getPaintBelow1();
		// Widen the column to fit a sample distance line plus 4 px margin.
		int x9=(int)p1.measureText("距  离：1000.999km")+4;
		if(inviterColumnWidth<x9){
			inviterColumnWidth=x9;
		}
		// Cap applied after widening, so it wins: a 280 px wide panel limits the column to 120 px
		// even if the sample text needs more.
		if(inviterColumnWidth>(bounds.width*3)/7){
			inviterColumnWidth=(bounds.width*3)/7;
		}
	}

	@Override
	protected final void onDraw(Canvas dc){
		Paint p=ChatLayout.getSizePaint();
		Paint p1=ChatLayout.getPaintBelow1();
		ChatLayout.getPaintBelow2();
		// Recomputed from font metrics on every draw, so the initial 28 is replaced before any use
		// in this class.
		this.titleHeight=ChatLayout.lineHeightBelow1+6;
		p1.setARGB(255,0,0,164);
		dc.drawRect(bounds.left,bounds.top,bounds.left+bounds.width,bounds.top+titleHeight,p1);
		p1.setARGB(255,255,255,255);
		dc.drawText(this.titleText,bounds.left+5,bounds.top+(titleHeight+ChatLayout.ascentBelow1)/2-2,p1);
		p1.setARGB(255,96,96,96);
		// Grey body fill first, then the left column is overdrawn in a lighter colour; reversing
		// the order would hide the column.
		dc.drawRect(bounds.left,bounds.top+this.titleHeight,bounds.left+bounds.width,bounds.top+bounds.height,p1);
		p1.setARGB(255,164,192,192);
		dc.drawRect(bounds.left,bounds.top+this.titleHeight,bounds.left+inviterColumnWidth,bounds.top+bounds.height,p1);
		ArgbColor ac=new ArgbColor(ArgbColor.PALETTE_21,true);
		p1.setColor(ac.getArgb());
		// Separator sits on the column's last pixel so the right-hand content starting at column+2
		// or +3 does not overlap it.
		dc.drawLine(bounds.left+inviterColumnWidth-1,bounds.top+this.titleHeight,bounds.left+inviterColumnWidth-1,bounds.top+bounds.height-1,p1);
		p1.setARGB(255,0,0,0);
		int _x=bounds.left+2;
		int _y=bounds.top+2+this.titleHeight;
		dc.drawText("邀请者",_x,_y+ChatLayout.ascentBelow1,p1);
		_y+=ChatLayout.lineHeightBelow1+ChatLayout.lineHeightBelow1/2;
		// Indent the inviter name by the width of one CJK glyph.
		float f=p1.measureText("用");
		_x+=(int)f;
		p.setARGB(255,0,0,0);
		dc.drawText(this.dialog.inviterName,_x,_y+ChatLayout.ascent,p);
		// left column: profile, album and weibo buttons stacked below the inviter name
		_y+=ChatLayout.lineHeight+ChatLayout.lineHeight/2;
		// Lookup buttons are 1.5 line heights tall and 3 line heights wide.
		int buttonHeight=ChatLayout.lineHeight/2+ChatLayout.lineHeight;
		int buttonWidth=ChatLayout.lineHeight+ChatLayout.lineHeight*2;
		// Free height below the name minus three buttons, split into four equal gaps: e.g. bottom
		// 300, _y 100, buttons 30 tall give (300-100-90)/4 = 27.
		int _yc=bounds.top+bounds.height-_y-buttonHeight*3;
		_yc=_yc/4;
		// Negative space means the buttons do not fit, so gaps become 0 and the stack may run past
		// the bottom.
		if(_yc<0){
			_yc=0;
		}
		else if(_yc>ChatLayout.lineHeight){
			_y+=(_yc-ChatLayout.lineHeight)*3;
			_yc=ChatLayout.lineHeight;
		}
		_x=bounds.top+(inviterColumnWidth-buttonWidth)/2;
		// Each next button is offset by one button height plus one gap.
		this.profileButton.setBounds(_x,_y+_yc,buttonWidth,buttonHeight);
		this.albumButton.setBounds(_x,_y+_yc+(buttonHeight+_yc),buttonWidth,buttonHeight);
		this.weiboButton.setBounds(_x,_y+_yc+(buttonHeight+_yc)+(buttonHeight+_yc),buttonWidth,buttonHeight);
		profileButton.draw(dc);
		this.albumButton.draw(dc);
		this.weiboButton.draw(dc);
		_x=bounds.left+inviterColumnWidth+3;
		_y=bounds.top+5+this.titleHeight;
		// Wrap width is the right column minus 10 px and a quarter line height; the same width is
		// reused for the message below.
		String[] items=TextWrapper.wrapText("["+this.dialog.inviterName+"]邀请您参加["+this.dialog.firstPeer+"]与["+this.dialog.secondPeer+"]之间的临时对话。您参加吗？",bounds.width-inviterColumnWidth-10-ChatLayout.lineHeight/4,p1);
		p1.setARGB(255,0,255,255);
		for(String s0:items){
			dc.drawText(s0,_x,_y+ChatLayout.ascentBelow1,p1);
			_y+=ChatLayout.lineHeightBelow1+5;
		}
		String s2=this.dialog.message;
		// Null or empty message is replaced by a placeholder so the box always shows something.
		if(s2==null||s2.equals("")){
			s2="无";
		}
		items=TextWrapper.wrapText(s2,bounds.width-inviterColumnWidth-10-ChatLayout.lineHeight/4,p1);
		int lc=0;
		if(items!=null){
			lc=items.length;
		}
		// Box height is at least three lines even when the message wraps to fewer; a null wrap
		// result counts as 0 lines.
		if(lc<3){
			lc=3;
		}
		// Centre the label and box between _y and the 2 line heights kept for the bottom buttons;
		// block height is (lc+1) lines plus 13 px. E.g. height 300, lineHeight 20, _y 100, lc 3,
		// lineHeightBelow1 16 gives (260-100-64-13)/2+100 = 141.
		int by=bounds.height-(ChatLayout.lineHeight*2);
		by-=_y;
		by-=(lc+1)*ChatLayout.lineHeightBelow1;
		by-=13;
		by/=2;
		by+=_y;
		// Only move down; if there is no room the block stays right under the invitation text.
		if(by>=_y){
			_y=by;
		}
		p1.setARGB(255,0,0,255);
		dc.drawText("口信：",_x,_y+ChatLayout.ascentBelow1,p1);
		_y+=ChatLayout.lineHeightBelow1+3;
		p1.setARGB(255,64,64,64);
		// Box spans the right column with 2 px inset and is lc lines plus 10 px tall.
		RectF rf=new RectF(bounds.left+inviterColumnWidth+2,_y,bounds.left+bounds.width-2,_y+(ChatLayout.lineHeightBelow1*lc)+10);
		dc.drawRoundRect(rf,3,3,p1);
		if(items!=null){
			p1.setARGB(255,255,0,0);
			for(int i=0;i<items.length;i++){
				_x=bounds.left+inviterColumnWidth+5;
				dc.drawText(items[i],_x,_y+ChatLayout.ascentBelow1,p1);
				_y+=ChatLayout.lineHeightBelow1;
			}
		}
		// accept / decline buttons along the bottom of the right column
		int _w=ChatLayout.lineHeight*2+ChatLayout.lineHeight/2;
		int _h=ChatLayout.lineHeight+(ChatLayout.lineHeight/2);
		// Three equal gaps across the right column: left, between and right. E.g. width 400,
		// column 120, lineHeight 20 give (400-120-100)/3 = 60, so OK starts at x 180 and cancel at
		// 290.
		int gap=(bounds.width-inviterColumnWidth-(_w*2))/3;
		if(gap<0){
			gap=0;
		}
		_x=inviterColumnWidth+gap;
		// Bottom edge of the buttons sits 1.5 line heights above the panel's bottom.
		_y=bounds.top+bounds.height-ChatLayout.lineHeight-(ChatLayout.lineHeight/2)-_h;
		this.okButton.setBounds(_x,_y,_w,_h);
		this.cancelButton.setBounds(_x+(_w+gap),_y,_w,_h);
		this.okButton.draw(dc);
		this.cancelButton.draw(dc);
		super.onDraw(dc);
	}

	@Override
	protected final void onMeasure(int x,int y){
		// Passes the fixed panel size in place of the parent's measure specs.
		super.onMeasure(this.bounds.width,this.bounds.height);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event){
		int x=(int)event.getX();
		int y=(int)event.getY();
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// else-if chain, so one down event marks at most one button as pressed.
				if(this.profileButton.containsPoint(x,y)){
					this.profileButton.disabled=true;
					this.invalidate();
				}
				else if(this.albumButton.containsPoint(x,y)){
					this.albumButton.disabled=true;
					this.invalidate();
				}
				else if(this.weiboButton.containsPoint(x,y)){
					this.weiboButton.disabled=true;
					this.invalidate();
				}
				else if(this.okButton.containsPoint(x,y)){
					this.okButton.disabled=true;
					this.invalidate();
				}
				else if(this.cancelButton.containsPoint(x,y)){
					this.cancelButton.disabled=true;
					this.invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Release clears the first pressed flag found and repaints; the action runs only
				// if the finger is still inside that button, so dragging off cancels it.
				if(this.profileButton.disabled){
					this.profileButton.disabled=false;
					this.invalidate();
					if(this.profileButton.containsPoint(x,y)){
						// Each lookup closes the dialog and opens a full-screen window below the
						// TT365.topBarHeight strip.
						dialog.dismiss();
						// Looks up stored data for the inviter; the node carries the name and
						// inviterPk into the ProfileEditor.
						SaveData contact0=ChatManager.getPeerInfo(dialog.inviterName);
						TreeNode item=new TreeNode();
						item.name=dialog.inviterName;
						item.id=dialog.inviterPk;
						BackgroundScreen.chatWindow=new ProfileEditor(item,contact0,true,TT365View.plazaScreen,0);
						BackgroundScreen.chatWindow.setBounds4(0,TT365.topBarHeight,ChatLayout.screenWidth,ChatLayout.screenHeight-TT365.topBarHeight);
						BackgroundScreen.chatWindow.callback=TT365.mainView;
						// Registered with ChatManager under the inviter name before loading
						// starts, and currentIndex is reset to 0, as in the album and weibo
						// branches.
						ChatManager.putGroupInfo(item.name,BackgroundScreen.chatWindow);
						TT365View.currentIndex=0;
						BackgroundScreen.chatWindow.loadProfile();
					}
				}
				else if(this.albumButton.disabled){
					this.albumButton.disabled=false;
					this.invalidate();
					if(this.albumButton.containsPoint(x,y)){
						dialog.dismiss();
						// Album window for the inviter, opened with the same bounds and
						// registration pattern as the profile window.
						BackgroundScreen.albumWindow=new PhotoAlbumView(dialog.inviterName,dialog.inviterPk,true,TT365View.plazaScreen,0);
						BackgroundScreen.albumWindow.setBounds4(0,TT365.topBarHeight,ChatLayout.screenWidth,ChatLayout.screenHeight-TT365.topBarHeight);
						BackgroundScreen.albumWindow.loader=TT365.mainView;
						ChatManager.putProfile(dialog.inviterName,BackgroundScreen.albumWindow);
						TT365View.currentIndex=0;
						BackgroundScreen.albumWindow.loadList();
					}
				}
				else if(this.weiboButton.disabled){
					this.weiboButton.disabled=false;
					this.invalidate();
					if(this.weiboButton.containsPoint(x,y)){
						dialog.dismiss();
						com.tt365.blacklist.data.TreeNode node=new com.tt365.blacklist.data.TreeNode();
						node.title=dialog.inviterName;
						// Weibo page uses a data TreeNode whose title is the inviter name.
						BackgroundScreen.chatScreen=new WeiboPage(dialog.inviterName,dialog.inviterPk,node,0,TT365View.plazaScreen,0);
						BackgroundScreen.chatScreen.setBounds4(0,TT365.topBarHeight,ChatLayout.screenWidth,ChatLayout.screenHeight-TT365.topBarHeight);
						BackgroundScreen.chatScreen.mainView=TT365.mainView;
						ChatManager.putContact(dialog.inviterName,BackgroundScreen.chatScreen);
						TT365View.currentIndex=0;
						BackgroundScreen.chatScreen.load();
					}
				}
				else if(this.okButton.disabled){
					this.okButton.disabled=false;
					this.invalidate();
					if(this.okButton.containsPoint(x,y)){
						try{
							// Accept payload concatenates the ByteCodec encodings of inviter,
							// first peer, second peer and token in this order; offsets below are
							// running sums of the earlier lengths.
							byte[] _a=ByteCodec.encodeUtf8Prefixed(this.dialog.inviterName);
							byte[] _c=ByteCodec.encodeUtf8Prefixed(this.dialog.firstPeer);
							byte[] _d=ByteCodec.encodeUtf8Prefixed(this.dialog.secondPeer);
							byte[] _f=ByteCodec.encodeUtf8Prefixed(this.dialog.inviteToken);
							DataBlock m2=new DataBlock();
							// Type 42 is sent by the accept button and 43 by decline.
							m2.type=42;
							// payload: marker byte, then inviter, both peers and the invite token
							m2.data=new byte[1+_a.length+_c.length+_d.length+_f.length];
							m2.data[0]=(byte)85;
							System.arraycopy(_a,0,m2.data,1,_a.length);
							System.arraycopy(_c,0,m2.data,1+_a.length,_c.length);
							System.arraycopy(_d,0,m2.data,1+_a.length+_c.length,_d.length);
							System.arraycopy(_f,0,m2.data,1+_a.length+_c.length+_d.length,_f.length);
							// currentOp is cleared and the dialog dismissed before sending; if
							// encoding throws first, neither happens and the dialog stays open.
							TT365.currentOp=null;
							this.dialog.dismiss();
							ChatManager.sendMessage(m2);
						}
						catch(Throwable ex){}
					}
				}
				else if(this.cancelButton.disabled){
					this.cancelButton.disabled=false;
					this.invalidate();
					if(this.cancelButton.containsPoint(x,y)){
						try{
							byte[] _a=ByteCodec.encodeUtf8Prefixed(this.dialog.inviterName);
							DataBlock m2=new DataBlock();
							m2.type=43;
							// Decline payload holds only the same first byte and the encoded
							// inviter name.
							m2.data=new byte[1+_a.length];
							m2.data[0]=(byte)85;
							System.arraycopy(_a,0,m2.data,1,_a.length);
							TT365.currentOp=null;
							this.dialog.dismiss();
							ChatManager.sendMessage(m2);
						}
						catch(Throwable ex){}
					}
				}
				break;
		}
		// Every event is consumed, so after a down this view keeps receiving the move and up
		// events of that gesture.
		return true;
	}
}
