/*
 * Draws the two-seat info screen of a game with black and white sides (piece colour, avatar, name,
 * score and time left for each seat) and turns a tap on an avatar into a popup menu that opens a
 * profile, album or microblog view or starts adding a friend. Touch down (setSize), move
 * (setPosition) and release (setScroll) share pressedIndex, menuJustClosed and the bar boxes'
 * disabled flags, so a release acts only on what its own press started. An open sub view gets
 * every touch and draw call first. Each full draw rebuilds the animated avatar sprites and, when
 * any are active, starts a RedrawTask timer that steps them.
 */
package com.tt365.chess4;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.AppBase;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.MoveType;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.SaveData;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.util.TimeFormat;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.util.Timer;

public final class GamePanel extends ChatLayout implements Refreshable, LayoutPanel, ItemClickListener {
    public AppBase host = null;
    /**
     * Area the panel paints; set by setBounds4 and returned by getController.
     */
    public Frame boardRect = new Frame();
    /**
     * Clip for avatar sprites: boardRect with the bottom bar's height removed, so animation frames
     * stay above the divider.
     */
    public Frame dirtyRect = new Frame();

    public MoveType backItem = null;
    public GameSession2 game = null;
    
    /**
     * Avatar hit boxes indexed like the draw loop, where index 1 is drawn first as the upper
     * block; draw sets them to where each avatar lands.
     */
    public HitBox[] hitRects = new HitBox[2];
    
    public ScrollList menu = null;
    
    /**
     * Set when a touch down closes a popup, so setScroll swallows the matching release instead of
     * acting on it.
     */
    public boolean menuJustClosed = false;
    
    public int hoverIndex = -1;
    /**
     * Hit box index of the avatar whose menu is open; it is mapped to a seat by adding
     * game.seatOffset modulo 2.
     */
    public int selectedSide = -1;
    
    /**
     * Avatar hit box under the current press, or -1; draw outlines that box in red.
     */
    public int pressedIndex = -1;
    
    public boolean needsRedraw = true;
    public boolean touching = false;

    public ProfileEditor profileView = null;
    public WeiboPage weiboView = null;
    public PhotoAlbumView albumView = null;
    /**
     * Avatar edge length in pixels; the constructor clamps it to 40..150.
     */
    public int rowHeight=60;
	public boolean finished = false;
    public ViewPool spriteList = null;
    /**
     * Number of pool sprites used by the latest draw; pool slots beyond it are inactive.
     */
    public int spriteCount = 0;
    public Timer redrawTimer = null;
    /**
     * RedrawTask steps sprites only when it is this task; draw resets it to null.
     */
    public RedrawTask pendingTask = null;
    
	/**
	 * Puts the back item in the bottom bar and fills the avatar menu with the four-entry list.
	 * rowHeight starts at twice the line height, is raised to twice the avatar size, then clamped:
	 * line height 20 and avatar 30 give 60, line height 10 and avatar 15 give 40, and anything
	 * above 150 becomes 150.
	 */
	public GamePanel(GameSession2 game) {
        this.game = game;
        this.backItem = new MoveType("返回", 2);
        setTopItem(emptyTop);
        setBottomItem(backItem);

        for(int i=0;i<2;i++) this.hitRects[i] = new HitBox();

        this.menu = new ScrollList(0);
        this.menu.items = new String[4];
        this.menu.items[0] = "加为TT好友";
        this.menu.items[1] = "看资料";
        this.menu.items[2] = "看相册";
        this.menu.items[3] = "看微博";
        this.menu.anchor = -1;
        this.menu.listener = this;
        this.menu.pendingTap = false;
        
        this.rowHeight = ChatLayout.lineHeight*2;
        if(this.rowHeight<game.avatarSize*2) this.rowHeight = game.avatarSize*2;
        if(this.rowHeight<40) this.rowHeight = 40;
        else if(this.rowHeight>150) this.rowHeight = 150;
	}

    // Starts a one-shot timer that advances the animated avatars.
    public final void layoutTopBox() {
    		// Nothing is scheduled while a timer is pending, so repeated calls start at most one
    		// timer; callers must clear redrawTimer before asking for the next step.
    		if(!finished&&redrawTimer==null) {
	    		redrawTimer = new Timer();
	    		redrawTimer.schedule(new RedrawTask(GamePanel.this),80);
    		}
    }

    // Touch down: an open sub view or popup gets the event first.
    @Override
    public final void setSize(int offX, int offY) {
    try {
        this.touching = true;
    	
        if(profileView!=null&&!profileView.destroyed) {
        	this.profileView.setSize(offX,offY);
            return;
        }
        if(weiboView!=null&&!weiboView.closed) {
        	this.weiboView.setSize(offX,offY);
            return;
        }
    	if(albumView!=null&&!albumView.closed) {
    		this.albumView.setSize(offX,offY);
    		return;
    	}
       // A touch outside the open item list closes it and marks the press as used, so its release
       // does nothing.
       if(TT365.openItemList.shown) {
        	if(TT365.openItemList.contains(offX,offY)) TT365.openItemList.onTouchDown(offX,offY);
        	else {
		        TT365.openItemList.shown = false;             
		        this.menuJustClosed = true;
		        TT365.mainView.isReady2();
        	}
        	return;
       }
        if(TT365.getOpenItemCount()>0) {
	        // Pressing the open-item button only marks it; setScroll runs the operation if the
	        // release is still inside.
	        if(TT365.openItemButton.contains(offX,offY)) {
	            TT365.openItemButton.pressed = true;
	            TT365.openItemButton.refresh();
	            return;
	        }
    	}
    	
    	// Cleared before every hit test, so a press that misses both avatars leaves no red frame.
    	this.pressedIndex = -1;
    	
        // A press on the bottom bar only shows a pressed state (position 0 marks the top box, any
        // other hit the bottom box); setScroll decides whether it acts.
        if(offY>=GamePanel.dividerY) {
            int pos = this.hitTest(offX,offY);
            if(pos!=-1) {
                if(pos==0) {
                	this.topBox.disabled = true;
        		    this.topBox.drawToSurface();
                } else {
                	this.bottomBox.disabled = true;
        		    this.bottomBox.drawToSurface();
                }
            }
            return;
        }
    	
    	// pendingTap set means the avatar menu is open; otherwise the press picks an avatar hit
    	// box, and a redraw is requested only when one is hit.
    	if(!this.menu.pendingTap) {
    	    for(int i=0;i<this.hitRects.length;i++) {
    	    	if(this.hitRects[i].contains(offX,offY)) {
    	    		this.pressedIndex = i;
    	    		break;
    	    	}
    	    }
    	    if(this.pressedIndex!=-1) TT365.mainView.isReady2();
    	    return;
    	}
        // With the menu open, a press outside it closes the menu and is swallowed like a popup
        // close.
        if(this.menu.contains(offX,offY)) {
        	this.menu.onTouchDown(offX,offY);
        }else {
        	this.menu.pendingTap = false;
        	this.menuJustClosed = true;
	        TT365.mainView.isReady2();
        }
    }catch(Throwable e) { e.printStackTrace(); }
    }

    @Override
    public final void setBounds4(int rectx,int recty,int w,int h) {
			// Only a real change resets the rects and flags a redraw. Example: board height 800,
			// screen height 800 and divider 720 give a sprite clip 720 tall.
			if(this.boardRect.left!=rectx||this.boardRect.top!=recty||this.boardRect.width!=w||this.boardRect.height!=h) {
				this.boardRect.left = rectx;
				this.boardRect.top = recty;
				this.boardRect.width = w;
				this.boardRect.height = h;
				this.dirtyRect.set(this.boardRect);
				this.dirtyRect.height = this.boardRect.height - (ChatLayout.screenHeight-ChatLayout.dividerY);
				this.needsRedraw = true;
			}
    }

	@Override
	public final void onItemClick(int index,String x,Object doing) {
        // Only the avatar menu is handled, and it closes before the chosen action runs.
        if(doing==this.menu) {
            this.menu.pendingTap = false;

            PendingItem channelIcon = null;
        	if(this.selectedSide!=-1) {
	            // Same seat mapping as the draw loop, so the menu acts on the player whose avatar
	            // was tapped.
	            final int side = (this.selectedSide+this.game.seatOffset)%2;
        		channelIcon = new PendingItem();
        		channelIcon.text = this.game.seats[side].title;
        	}
        	if(channelIcon!=null) {
	        	// Actions are matched by label text, not index, because setScroll builds the list
	        	// with three or four entries; the labels here must equal those there.
	        	if(x.equals("加为TT好友")) {
	        			TT365.startAddFriend(channelIcon);
	        	}else if(x.equals("看资料")) {
	        		SaveData info = ChatManager.getPeerInfo(channelIcon.text);
	        		TreeNode node = new TreeNode();
	        		node.name = channelIcon.text;
	        		// Each view gets the area below the title bar, is registered with ChatManager
	        		// under the player name and then told to load; from then on it takes touches
	        		// and drawing until it is destroyed or closed.
	        		this.profileView = new ProfileEditor(node,info,true,this,0);
	        		this.profileView.setBounds4(0,TT365.titleBarHeight,ChatLayout.screenWidth,ChatLayout.screenHeight-TT365.titleBarHeight);
	        		ChatManager.putGroupInfo(node.name,this.profileView);
	        		this.profileView.loadProfile();
	        	}else if(x.equals("看相册")) {
	        		this.albumView = new PhotoAlbumView(channelIcon.text,channelIcon.time,true,this,0);
	        		this.albumView.setBounds4(0,TT365.titleBarHeight,ChatLayout.screenWidth,ChatLayout.screenHeight-TT365.titleBarHeight);
	        		ChatManager.putProfile(channelIcon.text,this.albumView);
	        		this.albumView.loadList();
	        	}else if(x.equals("看微博")) {
	        		com.tt365.blacklist.data.TreeNode query = new com.tt365.blacklist.data.TreeNode();
	        		query.title = channelIcon.text;
	        		this.weiboView = new WeiboPage(channelIcon.text,channelIcon.time,query,2,this.game,0);
	        		this.weiboView.setBounds4(0,TT365.titleBarHeight,ChatLayout.screenWidth,ChatLayout.screenHeight-TT365.titleBarHeight);
	        		ChatManager.putContact(channelIcon.text,this.weiboView);
	        		this.weiboView.load();
	        	}else {
	        		TT365.mainView.isReady2();
	        	}
        	}else {
        		TT365.mainView.isReady2();
        	}
        }
    }

    @Override
    public final void draw(Canvas menuCanvas) {
        try {
        	// An open sub view replaces this screen and returns before the sprite reset below.
        	if(profileView!=null&&!this.profileView.destroyed) {
	        	this.profileView.draw(menuCanvas);
	        	return;
	        }
	        if(weiboView!=null&&!this.weiboView.closed) {
	        	this.weiboView.draw(menuCanvas);
            	return;
	        }
	    	if(albumView!=null&&!albumView.closed) {
	    		albumView.draw(menuCanvas);
	    		return;
	    	}
        
        	// The timer is cancelled, pendingTask cleared and every sprite deactivated so this
        	// pass rebuilds the animation list from zero; the layoutTopBox call at the end
        	// restarts stepping if needed.
        	if(this.redrawTimer!=null) {
        		try {
        			this.redrawTimer.cancel();
        		}catch(Throwable e) {}
	        	this.redrawTimer = null;
    		}
    		this.pendingTask = null;
        	if(this.spriteList!=null) {
    		try {
    		for(int i=0;i<this.spriteList.size;i++) {
    			Piece piece = ViewPool.get(this.spriteList,i);
    			if(piece!=null) piece.active = false;
    		}
    		}catch(Throwable e) {}
    		}
    		this.spriteCount = 0;
    	
	        // REPLACE with the full screen undoes the INTERSECT clip used for the piece icon.
	        menuCanvas.clipRect(0,0,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);

            // The board area is cleared to white, then the paint is left black for the text.
            sizePaint.setARGB(255,255,255,255);
            menuCanvas.drawRect(this.boardRect.left,this.boardRect.top,this.boardRect.left+this.boardRect.width,this.boardRect.top+this.boardRect.height,sizePaint);
            sizePaint.setARGB(255,0,0,0);
        
            int x = this.boardRect.left+10;
            int y = this.boardRect.top+10;

            // Rows grow to fit the avatar: lineHeight is the larger of the text line height and
            // avatarSize, and rowH is the larger of that and rowHeight.
            int lineHeight = GamePanel.lineHeight;
        	if(this.game.avatarSize>GamePanel.lineHeight) lineHeight = this.game.avatarSize;
        	
            int rowH = this.rowHeight<lineHeight ? lineHeight : this.rowHeight;
            int size = this.game.avatarSize;
		
        	int side;
        	BitmapHolder idx;
            // One block per player: piece colour, avatar, name, score and remaining time.
            for(int i=1;i>=0;i--) {
                // i runs 1 then 0, so hit box 1 is the upper block, and side maps each index to a
                // seat.
                side = (this.game.seatOffset+i)%2;
                
                // The skin drawable holds two icons side by side, each size wide; clipping to a
                // size square and shifting left by size for the non-black side shows the right
                // half. Example: size 30 and rowH 60 give margin 15, and for white the drawable
                // spans x-30 to x+30 with only x to x+30 visible.
                int margin2 = (rowH-size)/2;
                menuCanvas.clipRect(x,y+margin2,x+size,y+margin2+size,Region.Op.INTERSECT);
                int surplus = side==this.game.blackSide ? 0 : 1;
                int offX = size*surplus;
                this.game.skin.drawable.setBounds(x-offX,y+margin2+0,(x-offX)+size*2, y+margin2+0+size);
                this.game.skin.drawable.draw(menuCanvas);
                menuCanvas.clipRect(0,0,ChatLayout.screenWidth,ChatLayout.screenHeight,Region.Op.REPLACE);
                // The avatar sits right of the piece icon; an empty frame cursor falls back to the
                // default icon.
                int offX1 = x + (this.game.avatarSize+5);
                idx = null;
                if(!FrameCursor.isEmpty(this.game.avatars[side])) idx = this.game.avatars[side].currentFrame();
                if(idx==null) idx = TT365.getDicon150();
                if(idx!=null&&idx.drawable!=null) {
                	// Nonzero only when the line height exceeds rowHeight, which centres the
                	// avatar in rowH.
                	int offY1 = (rowH-this.rowHeight)/2;
                    idx.drawable.setBounds(offX1,y+offY1, offX1+this.rowHeight,y+offY1+this.rowHeight);
                    idx.drawable.draw(menuCanvas);
                    // The hit box follows the drawn avatar so touches match the screen; without a
                    // drawable it keeps its earlier bounds.
                    this.hitRects[i].left = offX1;
                    this.hitRects[i].top = y+offY1;
                    this.hitRects[i].width = this.rowHeight;
                    this.hitRects[i].height = this.rowHeight;
                	// While ChatManager.sending is set and the cursor is valid, pool slot
                	// spriteCount is reused or a new Piece appended; it animates that seat's
                	// cursor at the avatar's bounds, clipped to dirtyRect.
                	if(ChatManager.sending&&FrameCursor.isValid(this.game.avatars[side])) {
                		int slot = this.spriteCount;
                		if(this.spriteList==null) this.spriteList = new ViewPool();
                		Piece sprite = slot<this.spriteList.size ? ViewPool.get(this.spriteList,slot) : new Piece(0);
                		if(slot>=this.spriteList.size) ViewPool.add(this.spriteList,sprite);
                		this.spriteCount++;
                		sprite.clip = this.dirtyRect;
                		sprite.cursor = this.game.avatars[side];
                		sprite.setBounds(offX1,y+offY1,this.rowHeight,this.rowHeight);
                		sprite.active = true;
                	}
                    // A red outline 2 pixels outside the hit box marks the pressed avatar; paint
                    // style and colour are restored for the text below.
                    if(this.pressedIndex==i) {
                	sizePaint.setARGB(255,255,0,0);
                	sizePaint.setStyle(Paint.Style.STROKE);
                   	menuCanvas.drawRect(this.hitRects[i].left-2,this.hitRects[i].top-2,this.hitRects[i].left+this.hitRects[i].width+2,this.hitRects[i].top+this.hitRects[i].height+2,sizePaint);
                	sizePaint.setStyle(Paint.Style.FILL);
            		sizePaint.setARGB(255,0,0,0);
                    }
                }
                int x1 = this.boardRect.left+10;
                int y1 = y + rowH;
                // The side prefix follows surplus, so it matches the icon half shown.
                String s = surplus==1?"白方：":"黑方：";
                menuCanvas.drawText(s+this.game.seats[side].title,x1,y1+(lineHeight-GamePanel.lineHeight)/2+ascent,sizePaint);
                x = this.boardRect.left+10;
                y1 += GamePanel.lineHeight+5;
                menuCanvas.drawText("比分："+((int)this.game.scores[side]),x,y1+ascent,sizePaint);
                y1 += GamePanel.lineHeight;
                // Time left is that seat's limit minus its used time.
                menuCanvas.drawText("剩余时间："+TimeFormat.formatDuration((this.game.timeLimits[side]-this.game.timeUsed[side])),x,y1+ascent,sizePaint);
                y1 += GamePanel.lineHeight+GamePanel.lineHeight;
                y1 += 20+GamePanel.lineHeight;
                y = y1;
            }
            
            // The menu is painted over the player blocks, before the inherited drawing and the
            // open-item controls.
            if(this.menu.pendingTap) {
            	this.menu.draw(menuCanvas);
            }
            
            super.draw(menuCanvas);
            
	        int openCount = TT365.getOpenItemCount();
	        if(openCount>0) {
	            // The open-item button is a square 4 pixels shorter than the bottom bar and
	            // centred in it: screen height 800 and divider 720 give a 76 pixel button at y
	            // 722.
	            final int btnSize = ChatLayout.screenHeight-ChatLayout.dividerY-4;
	            TT365.openItemButton.setBounds((ChatLayout.screenWidth-btnSize)/2,ChatLayout.dividerY+(ChatLayout.screenHeight-ChatLayout.dividerY-btnSize)/2,btnSize,btnSize);
	        	TT365.openItemButton.draw(menuCanvas);
	        	// The list shows only with more than one open item, matching release2.
	        	if(openCount>1&&TT365.openItemList.shown) TT365.openItemList.draw(menuCanvas);
	        }
	        
	        // Any sprite registered in this pass restarts the step timer.
	        if(this.spriteCount>0) {
	        	this.layoutTopBox();
	        }
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public final void setVisible(boolean b) {
    }

    @Override
    public final void setPosition(int offX,int offY) {
    // Moves go only to an open sub view; this screen does nothing with them.
    try {
    	if(profileView!=null&&!this.profileView.destroyed) {
    		this.profileView.setPosition(offX,offY);
    		return;
    	}
       if(weiboView!=null&&!this.weiboView.closed) {
    	this.weiboView.setPosition(offX,offY);
    	return;
        }
    	if(albumView!=null&&!albumView.closed) {
    		albumView.setPosition(offX,offY);
    		return;
    	}
    }catch(Throwable e) {
    }
    }
    
    @Override
    public final void setEnabled(boolean paramboolean) {
    }
    
    // Touch up: sub views, popups, the back item, then the avatar menu.
    @Override
    public final void setScroll(int offX,int offY) {
    try {
    	this.touching = false;
       if(this.profileView!=null&&!this.profileView.destroyed) {
       	this.profileView.setScroll(offX,offY);
	        return;
        }
    	if(weiboView!=null&&!this.weiboView.closed) {
        	this.weiboView.setScroll(offX,offY);
	        return;
        }
    	if(albumView!=null&&!albumView.closed) {
    		albumView.setScroll(offX,offY);
    		return;
    	}
        // The open-item operation runs only if the release stays on the button pressed in setSize.
        if(TT365.openItemButton.pressed) {
            TT365.openItemButton.pressed = false;
            if(TT365.openItemButton.contains(offX,offY)) TT365.processNextOp(this);
            return;
       }
       if(TT365.openItemList.shown) {
            TT365.openItemList.onTouchUp(offX,offY);
            return;
       }
       // Consumes the release of a touch that closed a popup.
       if(this.menuJustClosed) {
    	    this.menuJustClosed = false;
    	    return;
       }
       
       // A bar press from setSize is cleared and redrawn; only a release on the same bottom box
       // triggers its action.
       if(this.topBox.disabled||this.bottomBox.disabled) {
    	   int i1;
    	   if(this.topBox.disabled) {
               i1 = 0;
               this.topBox.disabled = false;
       		   this.topBox.drawToSurface();
    	   } else {
               i1 = 1;
               this.bottomBox.disabled = false;
       		   this.bottomBox.drawToSurface();
    	   }
           int i = this.hitTest(offX,offY);
           // Back item released on the bottom bar.
           if(i1==i&&i1==1) {
               // When the bottom item is the back item, the game drops its active view, hides
               // itself and is passed to TT365.instance.isCurrentMark; isReady then returns false.
               MoveType button=this.bottomItem;
               if(button!=null&&button==this.backItem) {
	        		  try {
		      	           this.game.activeView = null;
		       	       	   this.game.setVisible(false);
				           TT365.instance.isCurrentMark((LayoutPanel)this.game);
			          } catch (Throwable th) {}
               }
          }
       }
       // Unless the menu is open, a tap on an avatar needs press and release on the same
       // hit box.
       if(!this.menu.pendingTap) {
     	   // pressedIndex is cleared on every release, so the next redraw drops the red frame.
     	   int pressed = this.pressedIndex;
	       this.pressedIndex = -1;
	       int released = -1;
	       for(int i=0;i<this.hitRects.length;i++) {
	    	   	if(this.hitRects[i].contains(offX,offY)) {
		    	   released = i;
	    		   break;    		    
	    	   }
	       }
    	   if(pressed!=-1) {
	           if(pressed==released) {
	        	   this.selectedSide = pressed;
		    	   try {
		        		if(this.menu!=null&&this.menu.pendingTap) {
		        			this.menu.pendingTap = false;
		        		}
		    			
		    			int width_m = 65;
		    			int height_menu = ChatLayout.lineHeight*2;
		    			this.menu.setItemHeight(height_menu);
		    			PendingItem channelIcon = null;
		    			if(this.selectedSide!=-1) {
				            final int side = (this.selectedSide+this.game.seatOffset)%2;
			        		channelIcon = new PendingItem();
			        		channelIcon.text = this.game.seats[side].title;
		    			}
		    			
		    			// The add-friend entry is left out when the item is marked sent or
		    			// TT365.isItemInRoot finds the player's name, leaving three entries.
		    			int len = (channelIcon!=null&&!channelIcon.sent&&!TT365.isItemInRoot(channelIcon.text) ? 4 : 3);
	    				if(len==4) {
	    					this.menu.items = new String[4];
	    					this.menu.items[0] = "加为TT好友";
	    					this.menu.items[1] = "看资料";
	    					this.menu.items[2] = "看相册";
	    					this.menu.items[3] = "看微博";
	    				}else {
	    					this.menu.items = new String[3];
	    					this.menu.items[0] = "看资料";
	    					this.menu.items[1] = "看相册";
	    					this.menu.items[2] = "看微博";
	    				}
		    			
		    			Paint menuFont = ChatLayout.paintBelow1;
		    			// Menu height is one item per entry plus 5, and width is the widest label
		    			// plus two line heights, at least 65. Example: line height 20 and four
		    			// items give 4*40+5 = 165.
		    			int n2 = height_menu*this.menu.items.length+5;
		    			int stringWidth;
		    			for(int item = 0;item<this.menu.items.length;item++) { 
		    				stringWidth = ChatLayout.lineHeight*2+(int)menuFont.measureText(this.menu.items[item]);
				    		if(width_m<stringWidth) width_m = stringWidth;
				    	}
				    		
				    	// The menu opens left of the touch; a touch within 70 pixels of the right
				    	// edge moves it so its right edge sits 70 pixels in.
				    	int x1 = offX-width_m;
				    	if(ChatLayout.screenWidth-x1-width_m<70) x1 = ChatLayout.screenWidth-width_m-70;
	    				
		    			// Popup menu for the tapped player, kept between the title bar and the divider.
		    			int top = offY-n2/5;
		    			// The touch lands a fifth of the way down the menu; height is capped to
		    			// the space between title bar and divider, then top is clamped. Example:
		    			// offY 100, height 165 and title bar 49 give top 67, while offY 60 gives
		    			// 27, raised to 50.
		    			int minTop = TT365.titleBarHeight+1;
		    			int bottom = ChatLayout.dividerY;
				    	if(x1+width_m>ChatLayout.screenWidth) x1 = ChatLayout.screenWidth-width_m;
				    	// Keeps at least 4 pixels free on the left.
				    	if(x1<4) x1 = 4;
				    	if(x1+width_m>ChatLayout.screenWidth) width_m = ChatLayout.screenWidth;
				    		
		    			if(n2>bottom-minTop) n2 = bottom-minTop;
		    			if(top<minTop) top = minTop;
		    			if(top+n2>bottom) top = bottom-n2;
		    			this.menu.setBounds(x1,top >= minTop ? top : minTop, width_m, n2);
		    			// Opening the menu switches later touches to the menu branches of setSize
		    			// and setScroll.
		    			this.menu.pendingTap = true;
		    	    }catch(Throwable t0) {
		    	        Log.i("KKK","ex1="+t0.toString());
		    	        t0.printStackTrace();
		    	    }
	                }
	        		// Every press that began on an avatar ends with a redraw, whether or not the
	        		// menu opened.
	        		TT365.mainView.isReady2();
    	   }
    	   return;
       }
       // With the menu open, the release goes to the menu, whose listener is this panel.
       this.menu.onTouchUp(offY);
    }catch(Throwable throwable) { throwable.printStackTrace(); }
    }

    @Override
    public final void reset2() {
    }

    /**
     * True while any overlay is open: a sub view, the avatar menu, or the open item list with more
     * than one item. RedrawTask stops stepping sprites while this holds.
     */
    public final boolean release2() {
    	return this.profileView!=null&&!this.profileView.destroyed || this.weiboView!=null&&!this.weiboView.closed || this.albumView!=null&&!this.albumView.closed ||
    	this.menu.pendingTap || TT365.getOpenItemCount()>1&&TT365.openItemList.shown;
    }

    @Override
    public final boolean isFinished() {
    	return false;
    }

	@Override
	public final void drawToSurface() {
    }

    @Override
    public final boolean isPlaying() {
        return true;
    }

    @Override
    public final boolean isReady() {
    	// Ready only while the game is ready and has an active view; the back item clears that
    	// view.
    	return this.game.isReady()&&this.game.activeView!=null;
    }

    @Override
    public final void release() {
	}

	@Override
	public final Frame getController() {
		return this.boardRect;
	}

	@Override
	public final void refresh2() {
		// Lays out and shows the open item list at the right edge with its bottom on the divider.
		// Item height is lineHeightBelow1 plus two thirds of it, and the list fits at least two
		// items plus 5, capped at the space below the title bar. Example: lineHeightBelow1 24
		// gives width 198, item height 40 and, for three items, height 125.
		int w = ChatLayout.lineHeightBelow1*7+30;
		int height = ChatLayout.lineHeightBelow1;
		height += ChatLayout.lineHeightBelow1*2/3;
		TT365.openItemList.itemHeight = height;
    	int itemLen = TT365.getOpenItemCount();
		int rowHeight = (itemLen<2 ? 2 : itemLen)*height+5;
		int bottom = ChatLayout.dividerY;
		if(rowHeight>bottom-TT365.titleBarHeight) rowHeight = bottom-TT365.titleBarHeight;
		TT365.openItemList.setBounds(ChatLayout.screenWidth-w,bottom-rowHeight,w,rowHeight);
		TT365.openItemList.shown = true;
		TT365.openItemList.refresh();
	}
}
