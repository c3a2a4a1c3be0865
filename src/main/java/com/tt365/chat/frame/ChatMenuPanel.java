/*
 * Draws a scrollable help panel inside a rectangle of the surface: a wrapped hint paragraph, then
 * 19 rows that each pair an icon with a label, then a footer strip with a close button and an
 * optional scrollbar. draw works out its metrics once from the ChatLayout line heights and stores
 * the total content height. It then paints every row shifted by scrollOffset and skips rows that
 * fall outside the panel. onItemAction moves scrollOffset by the height of the reporting view,
 * clamped so the content cannot scroll past either end, and calls redraw, which locks only the
 * panel's region of the surface and runs draw on it.
 */
package com.tt365.chat.frame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.CellView;
import com.tt365.ListActionListener;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.util.TextWrapper;

/**
 * Serves as the list listener for its own scrolling. The same fields hold the metrics computed in
 * draw, which onItemAction and layoutTopBox then read, so scrolling has no effect until draw has
 * run once.
 */
final public class ChatMenuPanel implements ListActionListener{
    
    public int mode = 0;
    /**
     * Supplies the readiness check in redraw, the chat type that picks the first row's label, and
     * that row's icon through chatPanel.
     */
    public ChatFrame owner = null;
    
    public CellView closeButton = null;
    /**
     * Panel rectangle in surface coordinates. Every clip, background, row visibility test and the
     * locked region in redraw are derived from it.
     */
    public Frame bounds = new Frame();
    /**
     * Height of the bottom strip holding the close button. The default is replaced during layout,
     * and both scroll clamping and the scrollbar subtract it from the panel height.
     */
    public int footerHeight = 40;
    public int padding = 2;
    public int itemSpacing = 6;
    /**
     * Fixed at 30 and not recomputed in layout, so on small rows the icon is larger than its row
     * square and overhangs it.
     */
    public int iconSize = 30;
    public int rowHeight = 34;
    /**
     * Starts empty and is filled with the wrapped hint text during layout.
     */
    public String lines[] = new String[0];
    /**
     * Vertical shift applied to all content. onItemAction keeps it at or below zero, so content
     * only moves up from its resting place.
     */
    public int scrollOffset = 0;
    /**
     * Starts true so the first draw computes the layout. draw clears it, so setting it again makes
     * the next draw recompute the metrics, for example after bounds changes.
     */
    public boolean needsLayout = true;
    public boolean isDragging = false;
    /**
     * Stays 0 until the first layout, so onItemAction ignores scrolling until then unless
     * scrollOffset is already non-zero.
     */
    public int contentHeight = 0;    
    public int touchY = 0;
    public int touchStartY = 0;
    public boolean showScrollbar = false;
    public boolean pendingRedraw = false;
    public boolean sizeChanged = false;
    public long lastTouchTime = 0;   
    
	/**
	 * Starts in mode 0 with a close button labelled "close". The button gets its real bounds only
	 * during the first layout in draw.
	 */
	public ChatMenuPanel(ChatFrame owner, int sc){
		this.owner = owner;
		this.mode = 0;
    	closeButton = new CellView("关闭", 0);
	}
	
	/**
	 * Repaints only when the content is taller than the whole panel or is already scrolled;
	 * otherwise it does nothing.
	 */
	@Override
	public final void layoutTopBox(){
	       if ((contentHeight > bounds.height)||(scrollOffset != 0)){
	             redraw();
	       }		
	}
	
	/**
	 * Paints the whole panel onto g in four layers: white background, hint text and rows,
	 * scrollbar, then footer and close button. Content errors are swallowed so the footer and
	 * button still appear, and any other error is printed.
	 */
	public final void draw(Canvas g)
    {
		try{
          if (needsLayout) {
            needsLayout = false;
            // The close button is three line heights wide and one and a half high. With lineHeight
            // 20 that gives bw 60, bh 30 and footerHeight 40.
            int bw = ChatLayout.lineHeight*2 + ChatLayout.lineHeight;
            int bh = ChatLayout.lineHeight + ChatLayout.lineHeight/2;
            footerHeight = bh + ChatLayout.lineHeight/2;
            int bx = bounds.left + (bounds.width - bw) / 2;
            // Centres the button vertically within the footer. With the numbers above, by is
            // bounds.top + bounds.height - 40 + 5.
            int by = bounds.top + bounds.height - footerHeight + (footerHeight - bh) / 2;
            closeButton.setBounds(bx, by, bw, bh);

            padding = ChatLayout.lineHeightBelow1/2 + 2;
            itemSpacing = ChatLayout.lineHeightBelow1*2/3 + 2;
            // The row height is lineHeightBelow1 - 2, raised to at least 18, plus 4, so it is
            // never below 22. With lineHeightBelow1 16 that gives padding 10, itemSpacing 12 (32/3
            // is 10, plus 2) and rowHeight 22.
            rowHeight =  ChatLayout.lineHeightBelow1 - 2;
            if(rowHeight <18)rowHeight = 18;
            rowHeight += 4;
            if(rowHeight < ChatLayout.lineHeightBelow1)rowHeight = ChatLayout.lineHeightBelow1;
            Paint paint = ChatLayout.getPaintBelow1();
            // Wraps the hint text (press and hold an icon button, then drag it, to see its
            // function) to the panel width minus padding on both sides.
            lines =TextWrapper.wrapText("如果您不知道某个图标按钮的功能，请按住它，然后拖动它，就会弹出它的功能提示。", (bounds.width - padding * 2), paint);
            // The total covers the wrapped lines plus two more line heights, plus 19 rows each
            // with its spacing. That count matches the 19 row blocks drawn below.
            contentHeight = (lines.length + 2) * ChatLayout.lineHeightBelow1 + (rowHeight +itemSpacing)*19;
          }
          
	      // The REPLACE with the full screen widens any clip already on the canvas first. The
	      // intersect then limits drawing to the panel, so rows scrolled past the edges cannot
	      // paint outside it.
	      g.clipRect(0,0,ChatLayout.screenWidth, ChatLayout.screenHeight,Region.Op.REPLACE);
          g.clipRect(bounds.left, bounds.top, bounds.left+bounds.width, bounds.top+bounds.height, Region.Op.INTERSECT);


          
          Paint paint = ChatLayout.getPaintBelow1();
          paint.setARGB(255,255,255,255);
    	  // Clears the full panel before drawing content, because only this region is locked and
    	  // repainted.
    	  g.drawRect(bounds.left,bounds.top,bounds.left+bounds.width,bounds.top+bounds.height,paint);
         
    	  int xpos = bounds.left + padding;
          // Adding the non-positive scrollOffset moves the content's start above the panel top as
          // the user scrolls down.
          int ypos = bounds.top + scrollOffset;
          try{

            
            paint.setARGB(255, 0,0,0);
            for (int i = 0; i < lines.length; i++) {
              // A line whose bottom lies above the panel is not drawn, but ypos still advances so
              // everything after it keeps its position.
              if (ypos + ChatLayout.lineHeightBelow1 < bounds.top) {
                ypos += ChatLayout.lineHeightBelow1;
              }
              else{
                // Stopping at the first line below the panel is enough, because ypos only
                // increases and every later row fails its own visibility test.
                if (ypos >= bounds.top + bounds.height) break;
            	g.drawText(lines[i], xpos, ChatLayout.ascentBelow1+ypos, paint);    
                ypos += ChatLayout.lineHeightBelow1;
              }
            }
            
        	// Leaves one blank line height between the hint text and the first row.
        	ypos += ChatLayout.lineHeightBelow1;
        	// A row is skipped when its bottom edge is at or above the panel top or its top edge
        	// is at or below the panel bottom. Partly visible rows are drawn and cut off by the
        	// clip.
        	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
        		//ignored
        	}
        	else{
                paint.setARGB(255, 210,221,240);
                g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                // Centres the icon in the row square. With rowHeight 22 and iconSize 30 this gives
                // -4, so the icon extends 4 pixels past each side of the square.
                int x = xpos + (rowHeight - iconSize)/2;
                int y = ypos + (rowHeight - iconSize)/2;
                // Unlike the other rows, the first row's icon comes from the owner's chat panel
                // rather than from ChatFrame's static icon sets.
                owner.chatPanel.icons[0].drawable.setBounds(x, y, x+ iconSize, y+ iconSize);
                owner.chatPanel.icons[0].drawable.draw(g);
                paint.setARGB(255, 0,0,0);
                // chatType 1 shows the label for toggling the participant list; any other value
                // shows the label for calling the other person.
                if (owner.chatType == 1){
                    // The baseline places one text line of height lineHeightBelow1 vertically
                    // centred in the row, then adds the ascent to reach the baseline.
                    g.drawText("弹出/关闭当前参与聊天者列表", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
                }
                else{
                    g.drawText("拨打他的TT电话", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);            	
                }
        	}
        	          
        	//2.软键盘
        	ypos += rowHeight + itemSpacing;
        	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
        		//ignored
        	}
        	else{
                paint.setARGB(255, 210,221,240);
                g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                int x = xpos + (rowHeight - iconSize)/2;
                int y = ypos + (rowHeight - iconSize)/2;
      		    // The six tool rows use toolIcons 0 to 5 in order and assume that array is already
      		    // populated, because no load call precedes them.
      		    ChatFrame.toolIcons[0].drawable.setBounds(x, y, x+ iconSize, y + iconSize);
                ChatFrame.toolIcons[0].drawable.draw(g);
                paint.setARGB(255, 0,0,0);
                g.drawText("弹出/关闭软键盘", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
        	}
        	
        	ypos += rowHeight + itemSpacing;
        	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
        		//ignored
        	}
        	else{
                paint.setARGB(255, 210,221,240);
                g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                int x = xpos + (rowHeight - iconSize)/2;
                int y = ypos + (rowHeight - iconSize)/2;
      		    ChatFrame.toolIcons[1].drawable.setBounds(x, y, x+ iconSize, y + iconSize);
                ChatFrame.toolIcons[1].drawable.draw(g);
                paint.setARGB(255, 0,0,0);
                g.drawText("弹出/关闭字体菜单", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
        	}

        	ypos += rowHeight + itemSpacing;
        	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
        		//ignored
        	}
        	else{
                paint.setARGB(255, 210,221,240);
                g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                int x = xpos + (rowHeight - iconSize)/2;
                int y = ypos + (rowHeight - iconSize)/2;
                ChatFrame.toolIcons[2].drawable.setBounds(x, y, x+ iconSize, y+ iconSize);
                ChatFrame.toolIcons[2].drawable.draw(g);
                paint.setARGB(255, 0,0,0);
            	g.drawText("弹出/关闭表情", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
        	}

        	ypos += rowHeight + itemSpacing;
        	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
        		//ignored
        	}
        	else{
                paint.setARGB(255, 210,221,240);
                g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                int x = xpos + (rowHeight - iconSize)/2;
                int y = ypos + (rowHeight - iconSize)/2;
                ChatFrame.toolIcons[3].drawable.setBounds(x, y, x+ iconSize, y+ iconSize);
                ChatFrame.toolIcons[3].drawable.draw(g);
                paint.setARGB(255, 0,0,0);
                g.drawText("（拍照）发送显示图片", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
        	}

        	ypos += rowHeight + itemSpacing;
        	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
        		//ignored
        	}
        	else{
                paint.setARGB(255, 210,221,240);
                g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                int x = xpos + (rowHeight - iconSize)/2;
                int y = ypos + (rowHeight - iconSize)/2;
                ChatFrame.toolIcons[4].drawable.setBounds(x, y, x+ iconSize, y+ iconSize);
                ChatFrame.toolIcons[4].drawable.draw(g);
                paint.setARGB(255, 0,0,0);
                g.drawText("（录制）发送音频留言", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
        	}

        	ypos += rowHeight + itemSpacing;
        	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
        		//ignored
        	}
        	else{
                paint.setARGB(255, 210,221,240);
                g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                int x = xpos + (rowHeight - iconSize)/2;
                int y = ypos + (rowHeight - iconSize)/2;
                ChatFrame.toolIcons[5].drawable.setBounds(x, y, x+ iconSize, y+ iconSize);
                ChatFrame.toolIcons[5].drawable.draw(g);
                paint.setARGB(255, 0,0,0);
                g.drawText("弹出/关闭工具菜单", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		// Loads the format icon set on first use. Only element 0 is checked, so the
            		// whole set is treated as loaded once that element exists.
            		if (ChatFrame.formatIcons[0] == null){
               		   ChatFrame.loadFormatIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;
          		    ChatFrame.formatIcons[0].drawable.setBounds(x, y, x + iconSize, y + iconSize);
                    ChatFrame.formatIcons[0].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("字体加粗", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.formatIcons[0] == null){
               		   ChatFrame.loadFormatIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;
          		    // This row and the next two reuse the element-0 check before indexing 1, 2 and
          		    // 3, which relies on the loader filling the whole array together.
          		    ChatFrame.formatIcons[1].drawable.setBounds(x, y, x + iconSize, y + iconSize);
                    ChatFrame.formatIcons[1].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("字体倾斜", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.formatIcons[0] == null){
               		   ChatFrame.loadFormatIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;
          		    ChatFrame.formatIcons[2].drawable.setBounds(x, y, x + iconSize, y + iconSize);
                    ChatFrame.formatIcons[2].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("字体下划线", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.formatIcons[0] == null){
               		   ChatFrame.loadFormatIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;
                    // Paints a swatch in the current chat font's foreground colour under the icon,
                    // so the row shows the colour that is in effect.
                    paint.setColor(TT365.chatFont.foreColor.getArgb());
                    g.drawRect(x, y, x + iconSize, y + iconSize, paint);
          		    ChatFrame.formatIcons[3].drawable.setBounds(x, y, x + iconSize, y + iconSize);
                    ChatFrame.formatIcons[3].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("文字前景颜色", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.formatIcons[0] == null){
               		   ChatFrame.loadFormatIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;
                    // Same swatch pattern with the background colour, reusing formatIcons[3] on
                    // top of it.
                    paint.setColor(TT365.chatFont.backColor.getArgb());
                    g.drawRect(x, y, x + iconSize, y + iconSize, paint);
          		    ChatFrame.formatIcons[3].drawable.setBounds(x, y, x + iconSize, y + iconSize);
                    ChatFrame.formatIcons[3].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("文字背景颜色", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		// The seven menu-icon rows load that set lazily, keyed on element 0 in the
            		// same way as the format icons.
            		if (ChatFrame.menuIcons[0] == null){
               		   ChatFrame.loadMenuIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;

                    // The menu rows also paint a background-colour square behind their icon before
                    // drawing it.
                    paint.setColor(TT365.chatFont.backColor.getArgb());
                    g.drawRect(x, y, x+iconSize, y + iconSize, paint);
                    ChatFrame.menuIcons[0].drawable.setBounds(x, y,x+iconSize, y + iconSize);
                    ChatFrame.menuIcons[0].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("发送位置", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}

        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.menuIcons[0] == null){
               		   ChatFrame.loadMenuIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;

                    paint.setColor(TT365.chatFont.backColor.getArgb());
                    g.drawRect(x, y, x+iconSize, y + iconSize, paint);
                    ChatFrame.menuIcons[1].drawable.setBounds(x, y,x+iconSize, y + iconSize);
                    ChatFrame.menuIcons[1].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("发送普通文件", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.menuIcons[0] == null){
               		   ChatFrame.loadMenuIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;

                    paint.setColor(TT365.chatFont.backColor.getArgb());
                    g.drawRect(x, y, x+iconSize, y + iconSize, paint);
                    ChatFrame.menuIcons[2].drawable.setBounds(x, y,x+iconSize, y + iconSize);
                    ChatFrame.menuIcons[2].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("（录制）发送视频", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.menuIcons[0] == null){
               		   ChatFrame.loadMenuIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;

                    paint.setColor(TT365.chatFont.backColor.getArgb());
                    g.drawRect(x, y, x+iconSize, y + iconSize, paint);
                    ChatFrame.menuIcons[3].drawable.setBounds(x, y,x+iconSize, y + iconSize);
                    ChatFrame.menuIcons[3].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("（拍照）发送显示阅后即焚图片", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.menuIcons[0] == null){
               		   ChatFrame.loadMenuIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;

                    paint.setColor(TT365.chatFont.backColor.getArgb());
                    g.drawRect(x, y, x+iconSize, y + iconSize, paint);
                    ChatFrame.menuIcons[4].drawable.setBounds(x, y,x+iconSize, y + iconSize);
                    ChatFrame.menuIcons[4].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("打开聊天历史记录", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.menuIcons[0] == null){
               		   ChatFrame.loadMenuIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;

                    paint.setColor(TT365.chatFont.backColor.getArgb());
                    g.drawRect(x, y, x+iconSize, y + iconSize, paint);
                    ChatFrame.menuIcons[5].drawable.setBounds(x, y,x+iconSize, y + iconSize);
                    ChatFrame.menuIcons[5].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("邀请他人加入本聊天", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	{
            	ypos += rowHeight + itemSpacing;
            	if ((ypos + rowHeight <= bounds.top) || (ypos >= bounds.top + bounds.height)){
            		//ignored
            	}
            	else{
            		if (ChatFrame.menuIcons[0] == null){
               		   ChatFrame.loadMenuIcons();
               		}
                    paint.setARGB(255, 210,221,240);
                    g.drawRect(xpos, ypos, xpos+rowHeight, ypos+rowHeight, paint);

                    int x = xpos + (rowHeight - iconSize)/2;
                    int y = ypos + (rowHeight - iconSize)/2;

                    paint.setColor(TT365.chatFont.backColor.getArgb());
                    g.drawRect(x, y, x+iconSize, y + iconSize, paint);
                    ChatFrame.menuIcons[6].drawable.setBounds(x, y,x+iconSize, y + iconSize);
                    ChatFrame.menuIcons[6].drawable.draw(g);
                    paint.setARGB(255, 0,0,0);
                    g.drawText("设置", xpos + rowHeight + padding, ypos + (rowHeight - ChatLayout.lineHeightBelow1)/2 + ChatLayout.ascentBelow1, paint);       
            	}        		
        	}
        	
        	ypos += rowHeight + itemSpacing;

        } catch (Throwable t) {
        }
        // The scrollbar is drawn only when showScrollbar is true, contentHeight is non-zero (which
        // also guards the divisions below), and the content overflows the panel or is scrolled.
        if ((showScrollbar) && (contentHeight > 0) && ((contentHeight > bounds.height)||(scrollOffset != 0))) {
          int sbOffset = footerHeight;
          int sbY = -scrollOffset;
          int sbH = bounds.height - sbOffset;
          // The bar's length and position are proportional to the visible track over the total
          // content. With a panel height of 440 and footer 40 the track is 400. With contentHeight
          // 800 the bar is 200 long, and at scrollOffset -200 it starts 100 down.
          int barHeight = (sbH * sbH) / contentHeight;
          int barY = (sbY * sbH) / contentHeight;
          // The bar width comes from TT365.getColumnCount(), and the bar is placed against the
          // right edge, inset by one pixel.
          final int barWidth = TT365.getColumnCount();
          paint.setARGB(255, 0,132,132);
          g.drawRect(bounds.left + bounds.width- 1 - barWidth, bounds.top + barY, bounds.left + bounds.width - 1, bounds.top + barY + barHeight, paint);
        }

        // The footer is painted after the content and scrollbar so it covers any row or bar that
        // extends into the bottom strip.
        int ty = bounds.top + bounds.height - footerHeight;
        paint.setARGB(255, 192,192,192);
        g.drawRect(bounds.left, ty, bounds.left + bounds.width, bounds.top + bounds.height,paint);
        // Drawn last so the button sits on top of the grey footer.
        closeButton.draw(g);
        
		}catch(Throwable t) {
			t.printStackTrace();
		}
  }
  
  /**
   * Treats the reporting view's height as a scroll delta: positive values move content down toward
   * the start, negative values move it up. It repaints only when the clamped offset actually
   * changes.
   */
  @Override
  public final void onItemAction(Layout view, int action)
  {
    // Scrolling is allowed only if the content is taller than the area above the footer, or if it
    // is already scrolled, so an earlier offset can still be undone.
    if ((contentHeight > bounds.height - footerHeight)||(scrollOffset != 0)) {
      int value = view.height;
      // A zero delta cannot change the offset, so the method returns before doing any work.
      if (value == 0) return;
      final int prevVal = scrollOffset;
      int nextVal = scrollOffset + value;
      // Clamps at the top: the offset never goes above 0, so the start of the content cannot move
      // below the panel top.
      if (nextVal > 0) {
        nextVal = 0;
      }
      else if (bounds.height - footerHeight - nextVal > contentHeight) {
        nextVal = bounds.height - contentHeight - footerHeight;
      }
      if (prevVal != nextVal) {
        scrollOffset = nextVal;
        redraw();
      }
    }
  }
  
  /**
   * Repaints the panel at once on the surface when the surface view allows direct drawing;
   * otherwise it calls isReady2 and draws nothing here. Every error is swallowed.
   */
  public final void redraw() {
      try{
      	if (TT365.surfaceView == null)return;
      	// Nothing is drawn while the owning chat frame reports it is not ready.
      	if (!this.owner.isReady())return;
    	
     	// Draw directly only when the queue limits are reached and the surface view has failed three times or more
     	if ((TT365.surfaceView.frameCounter < TT365.surfaceView.maxFrames)&&(TT365.surfaceView.frameCounter < TT365.surfaceView.minFrames)){
     		TT365.surfaceView.isReady2();
     		return;
     	}
     	// Direct drawing also waits until the surface view's stage reaches at least 3.
     	if (TT365.surfaceView.stage < 3){
     		TT365.surfaceView.isReady2();
     		return;
     	}
        Canvas g = null;
        boolean posted = false;
        try {
            // Locks only the panel's rectangle as the dirty region. lockCanvas can return null, in
            // which case nothing is drawn or posted.
            g = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
            if(g!=null){
            	// The flag is set before draw runs, so a canvas that was locked is always unlocked
            	// and posted, even if drawing throws.
            	posted = true;
            	draw(g);
            }
        }catch(Throwable t){
        	
        }
    	try {
    	     // unlockCanvasAndPost must be paired with a successful lock, so it runs only when a
    	     // canvas was obtained.
    	     if (posted) TT365.surfaceView.holder.unlockCanvasAndPost(g);
    	  }catch(Throwable t){
     	}
      }catch(Throwable t){
      }
  }
}
