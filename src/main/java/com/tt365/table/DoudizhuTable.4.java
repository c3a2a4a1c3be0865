package com.tt365.table;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.MoveType;
import com.tt365.Updatable;
import com.tt365.UpdateListener;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.editor.FileCallback;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;

public final class DoudizhuTable extends ChatLayout implements FileCallback,VisibilityListener,Refreshable,LayoutPanel,Updatable,MenuListener,ItemClickListener,ValueHolder,ScrollListener,UpdateListener,Runnable{
	public static BitmapHolder sharedDialog=null;
	public static BitmapHolder dealerMark=null;						//地主标志图片
	
	public int cardWidth,cardHeight,cardGap,handTop;
	public String[] playerNames=new String[3];						//存储各个玩家的昵称	
	public FrameCursor[] avatars=new FrameCursor[3];				//存储各个玩家的头像
	public HitBox[] hitRects=new HitBox[3];						//存储各个玩家的头像的点击区域
	public int avatarSize=60;										//玩家头像尺寸
	public int selectedSeat=-1;									//选中的玩家座位
	public Book[] friendList = new Book[3];
	
	public CardRenderer cardLayout=null;							//绘制扑克牌的对象			
	
	public int boardCols=0;
	public MoveType chatPanel=null;
	
	public byte[] bidValues=new byte[3];							//每个人的叫分
	public byte bidLevel=(byte)-1;									//地主座位
	public byte currentSeat=(byte)-1;								//当前拥有接牌权的玩家座位
	public byte phase=0x00;
	public boolean busy=false;

	public short[][] scoreTable = null;	
	public short roundCount;										//已记录的局数
	public short[] scoreDelta;
	public short[] playCounts;
	public byte mySeat;											//我方座位
	private CardBoard cardDealer2;
	public short bombMultiplier;									//当前倍数
	public short countdown;										//当前读秒	
	public int cardIndex;
	public boolean dirty;
	public Frame dealArea;										//读秒区域
	public Layout[] cardRects;										//各个座位读秒提示的位置
	public Frame tableArea;										//游戏区域
	public boolean compactCards;
	public BitmapHolder backgroundImage;							//背景图片
	public int filterMode;										//背景亮度调节方式，1为调亮，其余为调暗
	public int backgroundY;										//背景亮度调节的百分比
	public ArgbColor timerA;
	public ArgbColor timerB;
	public ArgbColor timerC;	 		
	public boolean fullScreen;
	public ViewPool cardCache;										//头像动画对象的缓存
	public int cardSeq;											//本次绘制已使用的动画对象数
	public byte avatarAnimFlag;									//为零则禁用头像动画

	/**
	 * 绘制底牌、叫分以及三个座位的昵称、头像和剩余牌数
	 */
	private void drawSeats(Canvas canvas,boolean realStat){
		Paint labelPaint;
		int labelH;
		int labelAscent; 
		
		//确定当前的文本画笔、文字高度以及基线偏移
		if(sizeLevel<4){
			labelPaint=sizePaint;
			labelH=lineHeight;
			labelAscent=ascent;
		}
		else if(!fullScreen){
			labelPaint=paintBelow1;
			labelH=lineHeightBelow1;
			labelAscent=ascentBelow1;
		}
		else{
			labelPaint=paintBelow2;
			labelH=lineHeightBelow2;
			labelAscent=ascentBelow2;
		}
		
		// The font is the largest one that fits the sample string within one card width.
		int fontIndex=fitTextIndex("这是大王", cardLayout.cardWidth, 1);
		int textH=lineHeights[fontIndex];
		int textAscent=ascents[fontIndex];
		Paint paint=paints[fontIndex];
		
		//绘制底牌或者是叫分提示
		if(phase>=(byte)2){
			// Narrow layouts space the three cards by step, capped at one card width plus 2.
			int step=(tableArea.width-labelH*2-cardLayout.cardWidth)/2;
			if(step>cardLayout.cardWidth+2) step=cardLayout.cardWidth+2;
			// Three card widths plus 20 px centres the three bottom cards with the 10 px gaps used
			// when sizeLevel is above 1.
			int x=tableArea.left+(tableArea.width-cardLayout.cardWidth*3-20)/2;
			if(phase==(byte)2){
				if(!busy){
					for(int i=0;i<3;i++,x=(sizeLevel>1)?(x+cardLayout.cardWidth+10):(x+step)){
						cardLayout.drawCard(canvas,x,tableArea.top,"BG",0);
					}
				}

				//绘制各玩家的叫分
				labelPaint.setColor(timerA.getArgb());
				// Bids are listed starting from landlordFlag's seat. The loop stops after the
				// current seat, so seats that have not bid yet show nothing. The current seat
				// shows "??" and a zero bid shows "//".
				for(int i=0;i<3;i++){
					int seat=(cardDealer2.landlordFlag+i)%3;
					String s;
					if(seat==currentSeat) s="??";
					else if(bidValues[seat]==(byte)0) s="//";
					else s=""+bidValues[seat];
					int centerX=tableArea.left+tableArea.width/2;
					int textY=tableArea.top+cardLayout.cardHeight+(cardHeight-tableArea.top-cardLayout.cardHeight-40)/2;
					if(seat==mySeat) canvas.drawText(s,(float)centerX-(labelPaint.measureText(s)/2.0F),labelAscent+textY+30,labelPaint);
					else if(seat==(mySeat+1)%3) canvas.drawText(s,centerX+30,labelAscent+textY,labelPaint);
					else canvas.drawText(s,(float)(centerX-30)-labelPaint.measureText(s),labelAscent+textY,labelPaint);
					if(seat==currentSeat) break;
				}
			}
			else{
				if(sizeLevel>1||dirty){
					
					MessageType[] pCards=cardDealer2.getBottomCards();
					if(pCards!=null&&pCards.length==3){
						for(int i=0;i<3;i++){
							cardLayout.drawCard(canvas,x,tableArea.top,pCards[i].label,pCards[i].sendCode);
							x=(sizeLevel>1)?(x+cardLayout.cardWidth+10):(x+step);
						}
					}
				}
				int textY=tableArea.top+(cardLayout.cardHeight-labelH)/2;
				if(sizeLevel<2) textY=tableArea.top;
				labelPaint.setColor(timerB.getArgb());
				// From phase 3 onward bidLevel must be a valid seat. The label reads like "3x2",
				// meaning the bid times the multiplier.
				canvas.drawText(new StringBuilder().append(bidValues[bidLevel]).append("x").append(bombMultiplier).toString(),tableArea.left,textY+labelAscent,labelPaint);
			}
		}
		//绘制左侧座位
		int nameTop=tableArea.top+cardLayout.cardHeight+((cardHeight-tableArea.top-cardLayout.cardHeight-textH*3)/2);
		// The left seat is mySeat+2 and the right seat is mySeat+1, modulo 3.
		int j=(mySeat+2)%3;
		if(sizeLevel<2){
			nameTop=tableArea.top+labelH+((cardHeight-tableArea.top-labelH-textH*3)/2);
			if(nameTop<tableArea.top+labelH) nameTop=tableArea.top+labelH;
		}
		int nameY;
		if(sizeLevel>1){
			int y=nameTop+(textH-2);
			int nameX=tableArea.left;
			if(compactCards){
				nameX+=cardLayout.cardWidth+6;
				y+=avatarSize/2+20;
			}
			canvas.clipRect(nameX,y,tableArea.left+tableArea.width/2-5,y+textH,Region.Op.INTERSECT);
			paint.setColor(timerC.getArgb());
			canvas.drawText(playerNames[j],nameX,y+textAscent,paint);
			// This records where this seat's countdown is drawn later by drawSelection.
			cardRects[j].left=nameX+2;
			cardRects[j].top=y+textH+2;
			// Unioning with the full screen undoes the half-width clip that kept the left name out
			// of the right half.
			canvas.clipRect(0.0F,0.0F,screenWidth,screenHeight,Region.Op.UNION);
			nameY=y-(textH-2);
		}
		else nameY=nameTop;
		int gap=0;
		int count;
		int stackY;
		if(compactCards){
			count=(phase>=(byte)2)?(cardDealer2.countCards(j)):0;
			int reserved=avatarSize+lineHeight/2;
			// 37 px is the 32 px landlord mark plus a 5 px gap. The right seat subtracts them
			// separately.
			if(phase>=(byte)2&&j==bidLevel) reserved+=37;
			int top=tableArea.top+cardLayout.cardHeight;
			top+=cardLayout.cardHeight/4;
			int bottom=cardHeight-cardLayout.cardHeight/4;
			gap=0;
			// The face-down cards are spread over the height left after the avatar and mark. For
			// example, 320 px free for 17 cards gives 20, which is then capped at cardHeight/6 and
			// never goes below 2.
			if(count>1) gap=(bottom-top-cardLayout.cardHeight-reserved)/(count-1);
			if(gap>cardLayout.cardHeight/6) gap=cardLayout.cardHeight/6;
			if(gap<2) gap=2;
			int y=top+((bottom-top-cardLayout.cardHeight-reserved-(count-1)*gap)/2);
			if(phase>=(byte)2&&j==bidLevel){
				if(dealerMark!=null){
					dealerMark.drawable.setBounds(tableArea.left+2+(cardLayout.cardWidth-32)/2,y,tableArea.left+2+(cardLayout.cardWidth-32)/2+32-1,y+32-1);
					dealerMark.drawable.draw(canvas);
				}
				y+=37;
			}
			BitmapHolder trend = null;
			if(!FrameCursor.isEmpty(avatars[j])) trend=avatars[j].currentFrame();
			// When there is no avatar frame, the default icon is drawn instead.
			if(trend==null||trend.drawable==null) trend=TT365.getDicon150();
			int x=tableArea.left+4+(cardLayout.cardWidth-avatarSize)/2;
			if(x<tableArea.left+4) x=tableArea.left+4;
			if(trend!=null&&trend.drawable!=null){
				trend.drawable.setBounds(x,y,x+avatarSize,y+avatarSize);
				trend.drawable.draw(canvas);
				// cardSeq counts the animation pieces used in this draw. Pieces are reused by that
				// index.
				if(avatarAnimFlag>0&&FrameCursor.isValid(avatars[j])){
					Piece ap=obtainPiece(cardSeq);
					cardSeq++;
					ap.area=tableArea;
					ap.image=avatars[j];
					ap.setBounds(x,y,x+avatarSize,y+avatarSize);
					ap.active=true;
				}
			}
			// The hit box is refreshed on every draw so avatar taps match the current layout.
			hitRects[j].left = x;
			hitRects[j].top = y;
			hitRects[j].width = avatarSize;
			hitRects[j].height = avatarSize;
			if(selectedSeat==j){
				sizePaint.setStyle(Paint.Style.STROKE);
				sizePaint.setARGB(255,255,0,0);
				canvas.drawRect(x-2,y-2,x+avatarSize+2,y+avatarSize+2,sizePaint);
				sizePaint.setStyle(Paint.Style.FILL);
			}
			stackY=y+avatarSize+lineHeight/2;
		}
		else{
			count=0;
			stackY=nameTop;
		}
		if(phase>=(byte)2){
			if(!compactCards){
				String s="x"+cardDealer2.countCards(j);
				if(phase>(byte)2&&j==bidLevel) s+=",地主";
				paint.setColor(timerB.getArgb());
				canvas.drawText(s,tableArea.left,nameY+textAscent,paint);
			}
			else if (!busy) for(int i=0;i<count;i++,stackY+=gap)
				cardLayout.drawCard(canvas,tableArea.left+2,stackY,"BG",0);
		}	
		
		//接着绘制右侧座位
		nameY=nameTop+textH;
		j=(mySeat+1)%3;
		if(sizeLevel>1){
			int y=nameY+(textH-2);
			int nameX=tableArea.left+tableArea.width-2-(int)paint.measureText(playerNames[j]);
			if(compactCards){
				nameX-=cardLayout.cardWidth+6;
				y-=avatarSize/2+20;
			}
			// The right name is clamped so it never starts in the left half.
			if(nameX<tableArea.left+tableArea.width/2+5) nameX=tableArea.left+tableArea.width/2+5;
			paint.setColor(timerC.getArgb());
			canvas.drawText(playerNames[j],nameX,y+textAscent,paint);
			cardRects[j].left=tableArea.left+tableArea.width-3-dealArea.width;
			if(compactCards) cardRects[j].left-=cardLayout.cardWidth+6;
			cardRects[j].top=y+textH+2;
			nameY=y-(textH-2);
		}
		if(compactCards){
			count=(phase>=(byte)2)?(cardDealer2.countCards(j)):0;
			int reserved=avatarSize+lineHeight/2;
			if(phase>=(byte)2&&j==bidLevel) reserved+=37;
			int top=tableArea.top+cardLayout.cardHeight;
			top+=cardLayout.cardHeight/4;
			int bottom=cardHeight-cardLayout.cardHeight/4;
			if(count>1) gap=(bottom-top-cardLayout.cardHeight-reserved)/(count-1);
			else gap=0;
			if(gap>cardLayout.cardHeight/6) gap=cardLayout.cardHeight/6;
			if(gap<2) gap=2;
			// The right stack is measured up from the bottom and is later drawn upward with stackY
			// -= gap.
			int y=bottom-((bottom-top-cardLayout.cardHeight-reserved-(count-1)*gap)/2);
			if(phase>=(byte)2&&j==bidLevel){
				y-=32;
				if(dealerMark!=null){
					dealerMark.drawable.setBounds(tableArea.left+tableArea.width-cardLayout.cardWidth-3+(cardLayout.cardWidth-32)/2,y,tableArea.left+tableArea.width-cardLayout.cardWidth-3+(cardLayout.cardWidth-32)/2+32-1,y+32-1);
					dealerMark.drawable.draw(canvas);
				}
				y-=5;
			}
			y=y-avatarSize;
			BitmapHolder trend=null;
			if(!FrameCursor.isEmpty(avatars[j])) trend= avatars[j].currentFrame();
			if(trend==null||trend.drawable==null) trend=TT365.getDicon150();
			int x=tableArea.left+tableArea.width-cardLayout.cardWidth-5+(cardLayout.cardWidth-avatarSize)/2;
			if(x+avatarSize>tableArea.left+tableArea.width-5) x=tableArea.left+tableArea.width-5-avatarSize;
			if(trend!=null&&trend.drawable!=null){
				trend.drawable.setBounds(x,y,x+avatarSize,y+avatarSize);
				trend.drawable.draw(canvas);
				if(avatarAnimFlag>0&&FrameCursor.isValid(avatars[j])){
					Piece ap=obtainPiece(cardSeq);
					cardSeq++;
					ap.area=tableArea;
					ap.image=avatars[j];
					ap.setBounds(x,y,x+avatarSize,y+avatarSize);
					ap.active=true;
				}
			}
			hitRects[j].left=x;
			hitRects[j].top=y;
			hitRects[j].width=avatarSize;
			hitRects[j].height=avatarSize;
			if(selectedSeat==j){
				sizePaint.setStyle(Paint.Style.STROKE);
				sizePaint.setARGB(255,255,0,0);
				canvas.drawRect(x-2,y-2,x+avatarSize+2,y+avatarSize+2,sizePaint);
				sizePaint.setStyle(Paint.Style.FILL);
			}
			stackY=y-lineHeight/2-cardLayout.cardHeight;
		}
		else{
			count=0;
			gap=0;
		}
		if(phase>=(byte)2){

			if(!compactCards){
				String s="x"+cardDealer2.countCards(j);
				if(phase>(byte)2&&j==bidLevel) s+=",地主";
				paint.setColor(timerB.getArgb());
				canvas.drawText(s,(float)(tableArea.left+tableArea.width)-paint.measureText(s)-2,nameY+textAscent,paint);
			}
			else if(!busy) for(int i=0;i<count;i++,stackY-=gap)
				cardLayout.drawCard(canvas,tableArea.left+tableArea.width-cardLayout.cardWidth-2,stackY,"BG",0);
		}
		
		
		//最后绘制自己的昵称、手牌和读秒
		String s=sizeLevel>1?playerNames[mySeat]:"";
		if(phase>(byte)2){
		if(mySeat==bidLevel&&!compactCards) {s+="[地主]";paint.setColor(timerB.getArgb());}
		else paint.setColor(timerC.getArgb());
		}
		int nameX=tableArea.left+(int)(tableArea.width-paint.measureText(s))/2;
		if(nameX<tableArea.left) nameX=tableArea.left;
		canvas.drawText(s,nameX,cardHeight-textH-3+textAscent,paint);
		// My countdown box sits to the left of my name, but never past the table's left edge.
		cardRects[mySeat].left=nameX-dealArea.width-3;
		cardRects[mySeat].top=cardHeight-3-lineHeights[lowIndex1];
		if(cardRects[mySeat].left<tableArea.left+2) cardRects[mySeat].left=tableArea.left+2;
		// My hand is drawn only after bidding. The countdown is drawn last so it sits on top.
		if(phase>(byte)2) drawSeatHands(canvas);
		drawSelection(canvas);
	}
	
	/**
	 * 取出第index个头像动画对象，不足时新建并加入缓存
	 */
	private Piece obtainPiece(int index){
		if(cardCache==null) cardCache=new ViewPool();
		Piece piece;
		// A cached piece is reused when index is in range; otherwise a new one is appended.
		if(index<cardCache.size) piece=ViewPool.get(cardCache,index);
		else{
			piece=new Piece(0);
			ViewPool.add(cardCache,piece);
		}
		return piece;
	}
	
	/**
	 * 绘制指向当前接牌玩家的箭头
	 */
	private void drawTurnArrow(Canvas canvas){
	
		// 只在阶段2、3绘制箭头
		if(phase!=(byte)2&&phase!=(byte)3) return;
		// Any error while drawing the arrow is swallowed.
		try{
		
		if(sizeLevel<2){
		int i=tableArea.left+(tableArea.width/2);
		int j=tableArea.top+lineHeight;
		sizePaint.setARGB(255,0,255,255);
		if(!dirty){
		// The arrow points down for my seat, right for the next seat, and left for the seat after
		// that.
		if(currentSeat==mySeat){
		canvas.drawLine(i,j,i,j+5,sizePaint);
		canvas.drawLine(i,j+5,i-3,j+2,sizePaint);
		canvas.drawLine(i,j+5,i+3,j+2,sizePaint);
		}
		else if(currentSeat==(mySeat+1)%3){
		j=j+2;
		canvas.drawLine(i-3,j,i+3,j,sizePaint);
		canvas.drawLine(i+3,j,i+1,j-2,sizePaint);
		canvas.drawLine(i+3,j,i+1,j+2,sizePaint);
		}
		else if(currentSeat==(mySeat+2)%3){
		j=j+2;
		canvas.drawLine(i-3,j,i+3,j,sizePaint);
		canvas.drawLine(i-3,j,i-1,j-2,sizePaint);
		canvas.drawLine(i-3,j,i-1,j+2,sizePaint);
		}
		}
		}
		}catch(Throwable me){}
		
	}	
	
	
	/**
	 * 在当前接牌玩家处绘制读秒
	 */
	private void drawSelection(Canvas canvas){
		// 只在阶段1至3绘制读秒
		if(phase!=(byte)1&&phase!=(byte)2&&phase!=(byte)3) return;
		Paint paint;		
		byte seat=currentSeat;
		// currentSeat indexes cardRects, so anything outside 0 to 2, including -1, draws nothing.
		if(seat<(byte)0||seat>(byte)2) return;
		// The box follows the cardRects position that drawSeats stored for this seat, so drawSeats
		// must run first.
		if(sizeLevel>=2){
			dealArea.left=cardRects[seat].left;
			dealArea.top=cardRects[seat].top;
		}
		paint=paints[lowIndex1];
		if(backgroundImage!=null&&backgroundImage.bitmap!=null){
			ColorMatrixColorFilter colorFilter = null;
			if(filterMode!=0&&backgroundY!=0) {
				ColorMatrix cMatrix = new ColorMatrix();
				// The factor scales the RGB channels and leaves alpha alone. For example,
				// backgroundY 20 gives 1.2 when filterMode is 1, and 0.8 otherwise.
				float f=filterMode==1?backgroundY/100f+1:1-backgroundY/100f;
				cMatrix.set(new float[] { f, 0, 0, 0,0, 0, f, 0, 0,0, 0, 0, f, 0,0, 0, 0, 0, 1, 0 });
				colorFilter = new ColorMatrixColorFilter(cMatrix);
				
			}
			// The background under the countdown box is repainted first so the previous number is
			// erased.
			TT365.drawTiled(canvas,backgroundImage,tableArea.left,tableArea.top,dealArea.left,dealArea.top,dealArea.width,dealArea.height,colorFilter);
		}
		else{
			paint.setARGB(255,0,64,0);
			canvas.drawRect(dealArea.left,dealArea.top,dealArea.left+dealArea.width,dealArea.top+dealArea.height,paint);
		}
		paint.setColor(timerA.getArgb());
		if(sizeLevel<2)
			canvas.drawText(countdown+"",dealArea.left+1,1+dealArea.top+lineHeights[lowIndex1],paint);
		else
			canvas.drawText(countdown+"",dealArea.left,dealArea.top+lineHeights[lowIndex1],paint);
		
		
	}	
	
	/**
	 * 界面未就绪时请求稍后重绘，否则锁定画布重绘牌桌
	 */
	private void paintFrame(boolean realStat){
		boolean hasSurface=false;
		if(TT365.surfaceView==null) return;
		// Until the main view reaches its ready state, the redraw is rescheduled instead of drawn.
		if(TT365.mainView.state<TT365.mainView.readyState){
			TT365.scheduleRedraw((LayoutPanel)this);
		}
		else if(isIdle()&&isPlaying()){
			Canvas canvas=null;
			try{
			// Only the strip from cardHeight to cardHeight+handTop, up to cardGap wide, is locked
			// and redrawn.
			canvas=	TT365.mainView.holder.lockCanvas(new Rect(0,cardHeight,cardGap,cardHeight+handTop));
			if(canvas!=null){hasSurface=true;drawTable(canvas,realStat);}			
			}catch(Throwable t){}
			// unlockCanvasAndPost is called only after lockCanvas returned a canvas. Drawing
			// errors are swallowed, and the canvas is still posted.
			if(hasSurface){
				try{
				TT365.mainView.holder.unlockCanvasAndPost(canvas);
				}catch(Throwable t){}
			}
		}
	}
	
	

	/**
	 * 玩家出完手牌时结算本局得分
	 * @return 本局是否已结束
	 */
	private boolean playCard(int seat){
		boolean needDetect = false;
		if(cardDealer2.countCards(seat)==0){
			// Score writes and table growth happen under this instance's lock, so other code that
			// synchronizes on it never sees a half-copied table.
			synchronized(this){
			//扩展得分表的长度
			if(roundCount+1>=scoreTable.length){
				short[][] table=new short[scoreTable.length+20][3];
				for(int kk=0;kk<=roundCount;kk++){
					for(int kz=0;kz<3;kz++) table[kk][kz]=scoreTable[kk][kz];
				}
				this.scoreTable=table;
			}
			if(seat==bidLevel){
				phase = (byte)4;//地主赢
				this.roundCount++;
				//两个农民都没出过牌时倍数翻倍
				boolean spring=true;
				for(int kx=1;kx<3;kx++) 
					if(playCounts[(seat+kx)%3]!=0) spring=false;
				// bombMultiplier is changed in place, so the doubled value stays for any later use
				// in this round.
				if(spring) bombMultiplier *= 2;
				for(int k1=0;k1<3;k1++){
					// The landlord gains twice what each farmer loses, so every row sums to zero.
					// For example, a bid of 3 with multiplier 2 gives +12, -6 and -6. The short
					// cast truncates values outside the short range.
					if(k1==bidLevel) scoreTable[roundCount][k1]=(short)(bidValues[bidLevel]*2*bombMultiplier);
					else scoreTable[roundCount][k1]=(short)(0-bidValues[bidLevel]*bombMultiplier);
					scoreDelta[k1]+=scoreTable[roundCount][k1];
				}
			}
			else {
				phase = (byte)4;//农民赢
				this.roundCount++;
				//地主最多出过一次牌时倍数翻倍
				boolean spring=false;
				for(int kz=0;kz<3;kz++){
					// Only the landlord's play count is checked. Fewer than two plays by the
					// landlord doubles the multiplier.
					if(kz==bidLevel) {if(playCounts[kz]<2) spring=true;}
				}
				if(spring) bombMultiplier *= 2;
				for(int k2=0;k2<3;k2++){
					if(k2==bidLevel) scoreTable[roundCount][k2]=(short)(0-bidValues[bidLevel]*2*bombMultiplier);
					else scoreTable[roundCount][k2]=(short)(bidValues[bidLevel]*bombMultiplier);
					scoreDelta[k2]+=scoreTable[roundCount][k2];
				}
			}
			}
		}

		// This is checked outside the empty-hand branch, so it also returns true when phase was
		// already 4 from an earlier call.
		if(phase==(byte)4){
			cardIndex=-1;
			needDetect =true;
		}
		return needDetect;
	}
	
	/**
	 * 下一个人有接牌权
	 * @param loser
	 */
	private void advanceTurn(int loser){
		int s=(loser+1)%3;
		// A seat with no cards left does not get the turn. Instead a NEXT_TURN message for that
		// seat is fed back through onPlayReceived.
		if(cardDealer2.countCards(s)!=0) currentSeat=(byte)s;
		else{
			byte[] output = new byte[2];
			output[0] = Commands.NEXT_TURN;
			output[1] = (byte)s; //玩家座位
			onPlayReceived(output,false);
		}
	}
}
