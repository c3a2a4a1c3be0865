/*
 * Shows a video attachment inside the chat input editor as a thumbnail or a dark green box, with a
 * drawn play button and a pop-up menu. A press on the button repaints it at once on the surface
 * view. The release goes through onTouchUp into onTouchMove, which plays the video if the release
 * stays on the button and otherwise opens a menu above the touch point. Menu rows play, open a
 * save panel whose callbacks onItem and onDone copy the file and close the panel, or cancel.
 * Playback opens a local copy in the player activity, or sends a play request and sets shared
 * TT365 state.
 */
package com.tt365.chat.msg;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.SurfaceHolder;

import com.tt365.ChatLayout;
import com.tt365.MyVideoPlayer;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.net.ChatManager;
import com.tt365.net.DataBlock;
import com.tt365.net.Frame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.message.element.Tokens;
import com.tt365.message.element.Widget;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.ItemListener;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;

public final class VideoElement extends Widget implements ItemClickListener, ItemListener{
  public int index = 0;
  public ChatInputEditor owner = null;
  public FilePacket element = null;
  public com.tt365.util.Frame bounds = new com.tt365.util.Frame();
  public byte state = 0;
  public byte mode = 0; // display mode the editor measured the element for
  public boolean playButtonPressed = false;
  /**
   * Written by draw on each paint, so hit tests and the progress bar layout use the position where
   * the button was last drawn.
   */
  public com.tt365.util.Frame playButtonBounds = new com.tt365.util.Frame();
  public boolean videoShowing = false;
  public ScrollableList menu = null;
  /**
   * Set when a press lands outside the open menu and closes it, so that onTouchMove swallows the
   * matching release instead of reopening the menu or playing.
   */
  public boolean suppressTap = false;
  
  public VideoElement(FilePacket element, ChatInputEditor owner, int index){
    this.element = element;
    this.owner = owner;
    this.index = index;
    this.kind = Tokens.CODE_8;
  }
  
  public static com.tt365.util.Frame createDefaultBounds(){
    com.tt365.util.Frame bounds = new com.tt365.util.Frame();
    bounds.height = 160;
    bounds.width = 160;
    return bounds;
  }
  
  private void tryPlayVideo(){
    try{
    // A non-null objectFc marks a network play request already in progress, so further taps are
    // ignored until it is cleared, which the catch block below does on failure.
    if (TT365.objectFc != null) return;
    System.out.println("=========tryPlayVideo, ele.file=" + element.localFile);
    if (element.localFile != null){
    	System.out.println("=========ele.file.exists()=" + element.localFile.exists());
    }
    if (element.localFile != null && element.localFile.exists()){
      playVideo();
    }
    else if (!element.finished){
      TT365.mainView.showDialog("本视频文件不存在！", 0, null);
    }
    else{
      // The payload is the caption, the offset as a decimal string and the local name, each
      // encoded by ByteCodec and joined in that order.
      byte[] b1 = ByteCodec.encodeUtf8Prefixed(element.caption);
	    byte[] b2 = ByteCodec.encodeUtf8Prefixed(String.valueOf(element.offset));
	    byte[] b3 = ByteCodec.encodeUtf8Prefixed(element.localName);
	    byte[] data = new byte[b1.length + b2.length + b3.length];
	    System.arraycopy(b1, 0, data, 0, b1.length);
	    int pos = b1.length;
	    System.arraycopy(b2, 0, data, pos, b2.length);
	    pos += b2.length;
	    System.arraycopy(b3, 0, data, pos, b3.length);
      //send the play video request
      DataBlock packet;

      TT365.playTime = 0;
      System.out.println("===========ele.rfL=" + element.totalSize);
      
      TT365.playingChat = TT365.objectFb = TT365.currentChat;
      TT365.objectFc = this;
      videoShowing = true;
      // The bar sits 5 pixels in from each side of the play button, is half a line high and is
      // centered vertically; with lineHeight 40 and a button at top 100 that is 71 high, the bar
      // is 20 high at top 100 + (71 - 20) / 2 = 125.
      TT365.progressBarLeft = (playButtonBounds.left + 5);
      TT365.progressBarWidth = (playButtonBounds.width - 10);
      TT365.progressBarHeight = (ChatLayout.lineHeight / 2);
      TT365.progressBarTop = (playButtonBounds.top + (playButtonBounds.height - TT365.progressBarHeight) / 2);
      TT365.mainView.sendProgressBar2("Show");

      TT365.progressFrameLeft = (playButtonBounds.left -2);
      TT365.progressFrameTop = (playButtonBounds.top - 2);
      TT365.progressFrameWidth = (playButtonBounds.width + 2 + 1);
      TT365.progressFrameHeight = (playButtonBounds.height + 2 + 1);
    	TT365.mainView.sendProgressBar1("Show");

      // Chats of type 4 go through the relay as a frame of kind 'p'; every other chat sends a
      // DataBlock of type 107.
      if (TT365.playingChat.chatType == 4){
        Frame p3 = new Frame();
        p3.kind = 'p';
        p3.data = data;
        
        ChatManager.sendRelayMessage(p3);
      }
      else{
        packet = new DataBlock();
        packet.type = 107;
        packet.data = data;
        ChatManager.sendMessage(packet);
      }
    }
  }
  catch (Throwable err){
    TT365.playingChat = TT365.objectFb = null;
    TT365.objectFc = null;
    videoShowing = false;
  	TT365.mainView.sendProgressBar1("Hide");
    TT365.mainView.sendProgressBar2("Hide");
  }
  }
  
  /**
   * Paints the element straight onto the surface view's canvas, locked to the part of bounds
   * inside the host controller, so a press shows without a full redraw. While the stage is below
   * 3, or frameCounter is below both maxFrames and minFrames, it calls isReady2 instead and draws
   * nothing.
   */
  private void drawOnSurface(){
  	try{
    if (TT365.surfaceView == null) return;
    if (!owner.host.isReady()) return; 
    if (TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames &&
        TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames){
      TT365.surfaceView.isReady2();
      return;
    }
    else if (TT365.surfaceView.stage < 3){
      TT365.surfaceView.isReady2();
      return;
    }
    boolean dirty = false;
    Canvas v = null;
    try{
      
      final com.tt365.util.Frame bounds = com.tt365.util.Frame.intersect(this.bounds, owner.host.getController());
      if (bounds == null) return;
      if (bounds.width <= 0 || bounds.height <= 0) return;

      SurfaceHolder holder = TT365.surfaceView.holder;
      v = holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
    
      // lockCanvas may return null; only a canvas that was actually obtained is posted back, and
      // all errors are swallowed.
      if (v != null){
        dirty = true;
        draw(v);
      }
    }
    catch (Throwable err){
    }
    if (dirty){
      try{
        TT365.surfaceView.holder.unlockCanvasAndPost(v);
        owner.host.refresh();
      }
      catch (Throwable err){
        
      }
    }
  }
  catch (Throwable err){}
  }
  
  /**
   * Hands the local file's absolute path to MyVideoPlayer under the extra vdURL; failures are only
   * printed.
   */
  public final void playVideo(){
    try{
      System.out.println("=======playVideo, ele.file.length=" + element.localFile.length());
      Intent intent = new Intent(TT365.instance, MyVideoPlayer.class);
      intent.putExtra("vdURL", element.localFile.getAbsolutePath());
      TT365.instance.startActivity(intent);
    }
    catch (Throwable err){
      err.printStackTrace();
    }
  }
  
  @Override
  public final void onTouchDown(int x, int y){
    try{ 
    focused = false;
    visible = false;
    active = true;
    suppressTap = false;
    pressed = false;
    if (menu != null && menu.dragging){
      if (menu.bounds.containsPoint(x, y)){
        pressed = true;
        menu.onTouchDown(x, y);
      }
      else{
        menu.dragging = false;
        suppressTap = true;
        owner.invalidateView();
      }
    }
    else if (playButtonBounds.containsPoint(x, y)){
      playButtonPressed = true;
      drawOnSurface(); //render ui directly
    }
  }
  catch (Throwable err){
    err.printStackTrace();
  }
  }
  
  @Override
  public final void onItemClick(int listId, String item, Object source){
    try{
    if (source == menu){
      if (listId == 0){
        menu.dragging = false;
        	owner.invalidateView();
        	
        	TT365.speakerWasOn = TT365.isSpeakerOn();
        	TT365.speakerOn = TT365.speakerWasOn;
        	if (!TT365.speakerWasOn){
        		TT365.setSpeakerphone(true);
        		TT365.speakerOn = true;
        	}
        	tryPlayVideo(); 
      }
      else if (listId == 1){
        menu.dragging = false;
        // The panel reports back through onItem and onDone, and its file name starts as the local
        // file's name when there is one.
        FileSavePanel panel = new FileSavePanel(this, FileSavePanel.MODE_SAVE, index);
        owner.host.setSettings(panel);
          if (element != null && element.localFile != null){
            owner.host.getSettings().inputName = element.localFile.getName();
          }
            
          // The panel reaches from the host's top to the editor's bottom but is at least five
          // sixths of the host's height, for example 500 for a host 600 high.
          int totalHeight = owner.bounds.top + owner.bounds.height - owner.host.getBounds().top;
          if (totalHeight < 5*owner.host.getBounds().height/6){
            totalHeight = 5*owner.host.getBounds().height/6;
          }
          FileSavePanel filePanel = owner.host.getSettings();
          com.tt365.util.Frame bounds = owner.host.getBounds();
          filePanel.setBounds4(bounds.left, bounds.top, bounds.width, totalHeight);
          
        TT365.mainView.isReady2();
      }
      else{
        menu.dragging = false;
        owner.invalidateView();
      }
    }
  }
  catch (Throwable err){
  err.printStackTrace();
  }
}
  
  /**
   * Clips to the part of bounds inside the owner, paints the thumbnail or a dark green box, then
   * the play button outline, and the menu while it is open.
   */
  public final void draw(Canvas v){
    final com.tt365.util.Frame clip = com.tt365.util.Frame.intersect(this.bounds, owner.bounds);
    if (clip == null) return;
    if (clip.width <= 0 || clip.height <= 0) return;
    v.clipRect(clip.left, clip.top, clip.left + clip.width, clip.top + clip.height, Region.Op.INTERSECT);
    
    Paint paint = ChatLayout.getSizePaint();
    if (element != null && element.fileInfo != null && element.fileInfo.bitmap != null){
      element.fileInfo.drawable.setBounds(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height);
      element.fileInfo.drawable.draw(v);
    }
    else{
      paint.setARGB(255, 0, 64, 0);
      v.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);      
    }
    
    // play button: a circle with a triangle in its center
    int radius = (ChatLayout.lineHeight + ChatLayout.lineHeight*3/4) / 2;
    // With lineHeight 40 the radius is (40 + 30) / 2 = 35; the triangle's tip sits 10 right of
    // center, its back edge sits 8 left, and it reaches 13 above and below.
    int centerX = bounds.left + bounds.width / 2;
    int centerY = bounds.top + bounds.height / 2;
    paint.setStyle(Paint.Style.STROKE);
    if (playButtonPressed){
      paint.setARGB(255, 64, 64, 64);
    }
    else{
      paint.setARGB(255, 255, 255, 255);
    }
    RectF rect = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    v.drawArc(rect, 0, 360, true, paint);
    
    Path triangle = new Path();
    triangle.moveTo(centerX + radius*5/16, centerY);
    triangle.lineTo(centerX - radius/4, centerY + radius*3/8);
    triangle.lineTo(centerX - radius/4, centerY - radius*3/8);
    triangle.lineTo(centerX + radius*5/16, centerY);
    v.drawPath(triangle, paint);    
    paint.setStyle(Paint.Style.FILL);
    
    // Recorded after drawing so that hit tests match the paint; with radius 35 the square is 71
    // wide.
    playButtonBounds.left = centerX - radius;
    playButtonBounds.top = centerY - radius;
    playButtonBounds.width = radius*2 + 1;
    playButtonBounds.height = radius*2 + 1;
    
    // Resets the clip to the whole screen so the menu can draw outside the element.
    v.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    
    if (menu != null && menu.dragging){
    	menu.draw(v);
    }
  } 

  @Override
  public final void onItem(String fileName, int listId, boolean ticket){
    try{
    if (element.localFile != null && element.localFile.exists()){
      File file = new File(fileName);
      if (file.exists()) file.delete();
      file.createNewFile();
      
      TT365.insertRecord(file.getAbsolutePath());
          
      FileUtil.copyFile(element.localFile, file);
    }
  }
  catch (Throwable err){
    TT365.mainView.showDialog("保存失败！原因：" + err.toString(), 0, null);
  }
}


  @Override
  public final void onTouchUp(int x, int y){
    try{
    if (menu != null && menu.dragging){
      menu.onRelease(x, y);
    }
    else{
      onTouchMove(x, y); // the editor moves only a pressed item, so a release on the play button plays, elsewhere opens the menu
    }
  }
  catch (Throwable err){
  }
  }
  
  @Override
  public final void onTouchMove(int x, int y){
    try{
    active = false;
    if (suppressTap){
      suppressTap = false;
    }
    else if (menu != null && menu.dragging){
      menu.onDrag(x, y);
    }
    else if (playButtonPressed){  //a button is pressed down and movement stopped
      playButtonPressed = false;
      drawOnSurface(); //render ui directly
      if (playButtonBounds.containsPoint(x, y)){
          tryPlayVideo();
      }
    }
    else if (bounds.containsPoint(x, y)){
      
      owner.animating = true;
      
      if (menu == null){
        menu = new ScrollableList(0, ChatLayout.lineHeight, index);
        menu.listener = this;
        menu.dragging = false;
      }
  
      if (menu.labels == null || menu.labels.length <= 0){
        menu.labels = new String[3];
        menu.labels[0] = "播放";
        menu.labels[1] = "另存为";
        menu.labels[2] = "取消";
      }
    
      // Rows are two lines high, and the menu is at least 90 wide or the widest label plus two
      // lines; with lineHeight 40, three rows give 3 * 80 + 5 = 245, capped at the owner's height.
      int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
      menu.setRowHeight(rowHeight);
      
      int width = 90;
      int totalHeight = rowHeight * menu.labels.length + 5;
      Paint paint = ChatLayout.getPaintBelow1();
      
      int nextWidth = 0;
      for (int i = 0; i < menu.labels.length; i++ ){
        nextWidth = ChatLayout.lineHeight * 2 + (int)paint.measureText(menu.labels[i]);
        if (width < nextWidth){
        	width = nextWidth;
        }
      }

      if (totalHeight > owner.bounds.height){
        totalHeight = owner.bounds.height;
      }

      // the menu opens above the touch point, kept inside the owner's bounds
      y = y - totalHeight;
      // The right edge is clamped before the left, so the left edge wins when the menu is wider
      // than the owner; a touch at y 100 with height 245 gives -145, which is raised to the
      // owner's top.
      if (x + width > owner.bounds.left + owner.bounds.width){
        x = owner.bounds.left + owner.bounds.width - width;
      }    
      if (x < owner.bounds.left) x = owner.bounds.left;
      if (y + totalHeight > owner.bounds.top + owner.bounds.height){
        y = owner.bounds.top + owner.bounds.height - totalHeight;
      }      
      
      if (y < owner.bounds.top){
        y = owner.bounds.top;
      }
      menu.setBounds(x, y, width, totalHeight);
      menu.dragging = true;
      
      menu.redraw();
      return;
    }
  }
  catch (Throwable err){
    err.printStackTrace();
  }
  }

  
  /**
   * Closes the menu if it is open and reports whether it did.
   */
  public final boolean hideMenu(){
    if (menu != null && menu.dragging){
      menu.dragging = false;
      return true;
    }
    else{
      return false;
    }
  }

  @Override
  public final void onTouchCancel(){
    active = false;
    pressed = false;
    playButtonPressed = false;
  }

  @Override
  public final void onDone(){
      FileSavePanel filePanel = owner.host.getSettings();
      owner.host.setSettings(null);
      
      TT365.mainView.isReady2();
        
      if (filePanel != null){
        filePanel.deleteFile();
      }
  }

  
}
