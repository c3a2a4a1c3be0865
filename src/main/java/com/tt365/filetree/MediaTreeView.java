/*
 * Builds a browsable tree of the phone's media files (images, videos or audio), draws it onto the
 * shared surface with connector lines, plus/minus boxes and thumbnails, and turns taps into
 * expand, collapse, select and open actions. The constructor fills the tree from the MediaStore
 * rows for the chosen media kind and then re-expands a saved chain of node names. Each draw
 * records every visible row's rectangle in its TreeNode, and the pointer handlers hit-test against
 * those rectangles, so a draw must come before taps can hit anything. A worker thread, started by
 * the first draw, loads thumbnails that drawing queued and frees images under collapsed folders.
 * Opening a file notifies the static listeners, saves the chain of names and calls reset, which
 * stops the worker and releases every bitmap.
 */
package com.tt365.filetree;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.tt365.CanvasRegion;
import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.MoveType;
import com.tt365.storage.ListFileStore;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;

import java.io.File;
import java.util.ArrayList;

/**
 * A tree view that shows the media files of the phone storage (e.g. SDcard)
 * 
 */
public final class MediaTreeView extends ChatLayout implements CanvasRegion, ListActionListener, Runnable {

	/**
	 * Values for mediaType, which pick the MediaStore collection to query; only IMAGE and VIDEO
	 * file rows get thumbnails, and loadChildren treats NONE like IMAGE because it tests
	 * mediaType<=1.
	 */
	public static int MEDIA_NONE= 0;
	public static int MEDIA_IMAGE= 1;
	public static int MEDIA_VIDEO= 2;
	public static int MEDIA_AUDIO= 3;
	
	/**
	 * Shared by all instances: onItemClick reports folder taps and file opens to selectionListener
	 * and hands the opened file to treeSaver, recording the node involved in the three static node
	 * fields.
	 */
	public static BoardListener treeSaver= null;
	public static SelectionListener selectionListener= null;
	public static TreeNode lastHeld= null;
	public static TreeNode pendingSave= null;	
	public static TreeNode lastTapped= null;
	
	public static int MODE_FOLDER= 1;
	public static int MODE_FILE= 2;
	public static int MODE_BOTH= 3;
	
	public int viewId= 0;
	public int mediaType= 0;
	
	public static File storageRoot= null;
	public static File dcimDir= null;
	
	/**
	 * setViewport always puts the origin at 0,0, so drawing, clipping and hit tests all measure
	 * from the view's top-left corner.
	 */
	public Frame viewport= new Frame();
	public int headerHeight= 0;
	public boolean firstLayout= true;	
	/**
	 * Scroll offsets are kept at zero or below (clamped in onItemAction and the constructor) and
	 * added to the viewport origin when the tree is drawn.
	 */
	public int scrollX= 0;
	public int scrollY= 0;
	/**
	 * -1 means no press is in progress; drawNode uses pressX to choose the width of the highlight
	 * box.
	 */
	public int pressX= -1;
	public int pressY= -1;
	public boolean hitFound= false;
	public int downX= 0;
	public int downY= 0;
	public boolean scrolling= false;
	public boolean scrollLocked= false;
	/**
	 * contentHeight comes from the root's block height in drawNodeTree, contentExtent is the
	 * widest row right edge measured by drawNode during one draw, and draw copies it into
	 * contentWidth afterwards; scroll clamping and scroll bars use both.
	 */
	public int contentHeight= 0;
	public int contentWidth= 0;
	public int contentExtent= 0;
	public int rowIconSize= 16;
	public int rowHeight= 22;
	public BitmapHolder vLineIcon= null;
	public BitmapHolder hLineIcon= null;
	public BitmapHolder plusIcon= null;
	public BitmapHolder minusIcon= null;
	public BitmapHolder driveIcon= null;
	public BitmapHolder dirIcon= null;
	public BitmapHolder openDirIcon= null;
	
	// node kinds: 0 file, 1 folder, 2 drive, 3 root
	public TreeNode rootNode= null;
	/**
	 * hitNode is the highlighted row set by hitTest; onPointerDown saves the old value in
	 * prevHitNode so it can tell whether the highlight moved and a full redraw is needed.
	 */
	public TreeNode hitNode= null;
	public TreeNode prevHitNode= null;	
	/**
	 * Row under the current press; onPointerUp fires a click only if the release is still inside
	 * this node's recorded rectangle.
	 */
	public TreeNode activeNode= null;	
	/**
	 * Names to follow from the root downward when the view opens; the default chain is the storage
	 * path, then "DCIM", then "Camera".
	 */
	public ArrayList rootPaths= null;
	
	public boolean ready= true;
	public boolean disposed= false;
	public boolean pressing= false;
	public boolean dragging= false;
	public int scrollDirection= 0;
	public boolean inputAccepted= false;
	public long pressTime= 0;	
	public int scale= 1;
	
	/**
	 * Set by reset to end the worker loop in run.
	 */
	public boolean stopped= false;
	public Thread workerThread= null;
	/**
	 * thumbQueue holds file nodes that drawNode found without a thumbnail; saveQueue holds folders
	 * that were just collapsed and whose descendants' images the worker may free.
	 */
	public ArrayList thumbQueue= new ArrayList();
	public ArrayList saveQueue= new ArrayList();
	public TreeNode pendingNode= null;
	/**
	 * Absolute path of external storage, used as the name of the root's single top-level folder
	 * and as the prefix that addPath strips.
	 */
	public String sdRootPath= null;
	public MoveType backButton;
	
	/**
	 * loadMedia must run first so that rootNode exists before restoreSavedPath walks it by name.
	 */
	public MediaTreeView(int mediaType, int viewId) {
		
		super();		
		this.mediaType= mediaType;
		this.viewId= viewId;
		this.loadMedia(TT365.instance);
		
		try {
			// The key carries the media type, so images, videos and audio each remember their own
			// last path; it is the same key onItemClick writes.
			this.rootPaths= ListFileStore.readList("sysmediatree.ser"+mediaType);			
			if(this.rootPaths==null || this.rootPaths.size()<=0) {
				this.rootPaths= new ArrayList();
				File storage= Environment.getExternalStorageDirectory();
				if(storage==null) this.rootPaths.add("/mnt/sdcard");
				else this.rootPaths.add(storage.getAbsolutePath());					
				this.rootPaths.add("DCIM");
				this.rootPaths.add("Camera");
			}
		
			// Scrolls so the restored node is in view: scrollY becomes minus the height of the
			// rows down to that node and is clamped to zero or below, because positive offsets are
			// never allowed.
			TreeNode bNode= this.restoreSavedPath();
			if(bNode!=null) {
				this.scrollY= 0-TreeNode.rowsHeight(bNode, ChatLayout.lineHeight+((ChatLayout.lineHeightBelow1*2)/3));
				if(this.scrollY>0) this.scrollY= 0;
			}
		}
		catch(Throwable t) {}

		// An even rowHeight lets rowHeight/2 centre the plus/minus boxes and connectors exactly;
		// for example lineHeight 25 gives 23, which is raised to 24.
		this.rowHeight= ChatLayout.lineHeight-2;
		if(this.rowHeight%2==1) this.rowHeight++;
		
		// onBackButton acts only when it receives this exact MoveType, so the reference is kept.
		this.backButton= new MoveType("\u8fd4\u56de", 2);
		this.setBottomItem(this.backButton);

		if(this.firstLayout==true) {
			this.firstLayout= false;
		}
	}
	
	/**
	 * Recursively lays out and paints one node and its expanded children, returning the pixels of
	 * height they take up. It stores each node's x, y, width and height, which hitTest and
	 * onPointerUp depend on. The root is called with drawData false: it gets height 0 and width
	 * -100, so it never matches a hit test and takes no row.
	 */
	private int drawNodeTree(Canvas canvas, TreeNode node, int left, int top, boolean drawData) {		
		
		if(node==null) return 0;
		if(this.disposed==true) return 0;
		// Folders sit half a row left of the column's left edge and files a full row left, leaving
		// room for the plus/minus box that only folders have.
		int x= left-(this.rowHeight/2);
		if(node.type==0) x= left-this.rowHeight;
		node.height= -1;
		boolean drawn= false;
		if(drawData==true) {		
			// A row is painted only if its bottom part can reach the screen: top+lineHeight >= 0
			// for any row, or top+42 >= 0 for the taller file rows.
			if((ChatLayout.lineHeight+top>=0) || (node.type==0 && top+42>=0)) drawn= true;
			node.y= (short)top;
			// File rows are at least 44 px tall so thumbnails fit, or twice the line height when
			// that is larger; with lineHeight 30 a file row is 60 px, the same as a folder row.
			if(node.type==0) {
				node.height= 44;
				if((ChatLayout.lineHeight*2)>44) node.height= (short)(ChatLayout.lineHeight*2);
			}
			else node.height= (short)(ChatLayout.lineHeight*2);
			node.x= (short)x;
			if(drawn==true) node.width= (short)((this.viewport.left+this.viewport.width)-node.x);
			else node.width= -1;		
			if(drawn==true) {				
				this.drawNode(node, canvas);
				// handle the horizontal line
				canvas.drawBitmap(this.hLineIcon.bitmap, x-this.hLineIcon.thumbWidth, node.y+(node.height/2), null);
				if(node.type>0) {
					// Left edge of the plus/minus box, placed to the left of the connector; the
					// box is a rowHeight square centred on the row.
					int cnt= (left-this.hLineIcon.thumbWidth-this.rowHeight)-(this.rowHeight/2);
					// Minus only when the children are loaded and shown; a folder whose children
					// were never listed shows plus.
					if(node.children!=null && node.expanded==true) {
						this.minusIcon.drawable.setBounds(cnt, node.y+(node.height/2)-(this.rowHeight/2), cnt+this.rowHeight, (node.y+(node.height/2)-(this.rowHeight/2))+this.rowHeight);
						this.minusIcon.drawable.draw(canvas);						
					}
					else {
						this.plusIcon.drawable.setBounds(cnt, node.y+(node.height/2)-(this.rowHeight/2), cnt+this.rowHeight, (node.y+(node.height/2)-(this.rowHeight/2))+this.rowHeight);
						this.plusIcon.drawable.draw(canvas);
					}						
				}
			}			
		}
		else {
			node.x= 0;
			node.width= -100;
			node.y= (short)top;
			node.height= 0;
		}
		// vertical line along the children
		if(TreeNode.hasVisibleChildren(node)==true) {			
			int lineHeight= ChatLayout.lineHeight*2;
			int extent= TreeNode.blockBottom(node, lineHeight);
			int minus= TreeNode.blockTop(node, lineHeight);
			int width= extent-minus;
			int lineY;
			if(drawData==true) {
				lineY= node.y+node.height;
				width-= TreeNode.blockTop(node.children[0], lineHeight)/2;
			}
			else {
				lineY= (minus/2)+top;
				width-= minus;
			}
			// Only the root's call sets contentHeight, so it measures the whole expanded tree, not
			// the visible part.
			if(node.type==3) {
				this.contentHeight= TreeNode.blockHeight(node, lineHeight);
			}
			int cnt= width/this.vLineIcon.thumbHeight;
			if(width%this.vLineIcon.thumbHeight!=0) cnt++;
			int clipTop;
			// When the line starts above the screen, the clip starts at 0 and the lost part is
			// subtracted from its length, and the clip is then limited to the viewport.
			if(lineY<0) {
				clipTop= 0;
				width-= 0-lineY;
			}
			else clipTop= lineY;
			int clipBottom= width+clipTop;
			if(clipBottom>(this.viewport.top+this.viewport.height)) {
				clipBottom= this.viewport.top+this.viewport.height;
			}
			if(clipTop<this.viewport.top) clipTop= this.viewport.top;
			// The clip is narrowed to the line's span for the tile loop and widened back to the
			// whole viewport afterwards with REPLACE, so the last tile cannot run past the end of
			// the line.
			canvas.clipRect(this.viewport.left, clipTop, this.viewport.left+this.viewport.width, clipBottom, Region.Op.INTERSECT);
			for(int i=0;i<cnt;i++) {
				if(lineY<clipBottom && this.vLineIcon.thumbHeight+lineY>0) {
					canvas.drawBitmap(this.vLineIcon.bitmap, left, lineY, null);
				}				
				lineY+= this.vLineIcon.thumbHeight;
			}
			canvas.clipRect(this.viewport.left, this.viewport.top, this.viewport.left+this.viewport.width, this.viewport.top+this.viewport.height, Region.Op.REPLACE);
		}
		
		// Children are indented one connector width plus one row height to the right of this
		// column.
		int x2= this.hLineIcon.thumbWidth+left+this.rowHeight;
		int maxY= node.y+node.height;		
		if(node.type>0 && node.expanded==true && node.children!=null) {
			for(int i=0;i<node.children.length;i++) {
				int y= this.drawNodeTree(canvas, node.children[i], x2, maxY, true);
				maxY+= y;
				// Once the running bottom reaches the screen height, the remaining siblings are
				// not laid out this frame and are left out of the returned height.
				if(maxY>=ChatLayout.screenHeight) break;
			}
		}
		return maxY-top;		
	}

	/**
	 * Returns the node whose label rectangle holds the point and marks it hit. If the point is in
	 * a folder's row but up to 1.5 line heights left of the label, where the plus/minus box is,
	 * the folder is toggled here and null is returned with hitFound set. hitFound tells callers to
	 * stop searching siblings.
	 */
	private TreeNode hitTest(TreeNode node, int x, int y) {		
		
		if(y>=node.y && y<(node.y+node.height)) {
			if(x>=node.x && x<(node.x+node.width)) {
				this.hitNode= node;
				this.hitFound= true;
				return node;
			}
			else if(node.type>0 && x<node.x && x>=(node.x-ChatLayout.lineHeight-(ChatLayout.lineHeight/2))) {
				// A collapsed folder goes onto saveQueue so the worker can free its descendants'
				// thumbnails.
				node.expanded= !node.expanded;
				if(node.expanded==false) {
					try {
					synchronized(this) {
						this.pendingNode= node;
					}
					this.queueThumbnail(node);
					}
					catch(Throwable t) {}
				}
				TT365.mainView.stage= 0;
				// Expanding a folder that was never listed reads its directory now, so the next
				// draw can show its children.
				if(node.expanded==true && node.children==null) this.loadChildren(node);
				else if(node.expanded==false && this.prevHitNode!=null && TreeNode.isRelated(node, this.prevHitNode)) {
					this.hitNode= node;
				}
				this.hitFound= true;
				if(MediaTreeView.selectionListener!=null) {
					MediaTreeView.lastTapped= this.hitNode;
					MediaTreeView.selectionListener.onFileSelected(this.hitNode);					
				}
			}
			// The point fell in this row's band, and children lie below it, so the subtree is not
			// searched.
			return null;
		}
		
		if(node.type>0 && node.expanded==true && node.children!=null && node.children.length>0) {
			for(int i=0;i<node.children.length;i++) {				
				TreeNode node2= this.hitTest(node.children[i], x, y);
				if(node2!=null) return node2;
				if(this.hitFound==true) return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Frees the image of every node in the subtree, depth first; an error stops the walk quietly,
	 * leaving later nodes untouched.
	 */
	private void recycleNode(TreeNode node) {
		try {
			if(node==null) return;
			if(node.image!=null) {
				BitmapHolder.recycle(node.image);
				node.image= null;
			}
			if(node.children!=null) {
				for(int i=0;i<node.children.length;i++) {
					this.recycleNode(node.children[i]);
				}
			}			
		}
		catch(Throwable t) {
			;
		}
	}

	/**
	 * Paints one row: icon or thumbnail, name and, for files, a size in KB, inside a blue
	 * highlight if it is hitNode. It also replaces node.width with the measured label width, so
	 * taps hit only the icon and text, and it raises contentExtent.
	 */
	private void drawNode(TreeNode node, Canvas canvas) {
		
		StringBuffer buff= new StringBuffer();
		buff.setLength(0);
		buff.append(node.name);
		
		int x1= node.x;
		int y2= node.y;
		Paint sizePaint= ChatLayout.sizePaint;
		int txtSizeIdx= ChatLayout.getSizeIndex();
		Paint txtPaint= ChatLayout.paints[txtSizeIdx];
		int[] lineDims= ChatLayout.lineHeights;
		BitmapHolder icon= null;
		int iconSize= 16;
		if(node.type==2) {
			icon= this.driveIcon;
			// Folder and drive icons are half the line height, but never below 16 px.
			iconSize= ChatLayout.lineHeight/2;
			if(iconSize<16) iconSize= 16;
		}
		else if(node.type==1) {
			if(node.expanded==true) icon= this.openDirIcon;
			else icon= dirIcon;
			iconSize= ChatLayout.lineHeight/2;
			if(iconSize<16) iconSize= 16;
		}
		else if(node.type==0 && (this.mediaType==MediaTreeView.MEDIA_IMAGE || this.mediaType==MediaTreeView.MEDIA_VIDEO)) {
			icon= node.image;
			// A node can be queued by several draws before its thumbnail arrives; the worker skips
			// entries whose image is already set.
			if(node.image==null && node!=null) {
				// thumbnails are loaded by the worker thread
				try {
					synchronized(this.thumbQueue) {
						this.thumbQueue.add(node);
					}
					synchronized(this) {
						this.notify();
					}
				}
				catch(Throwable t) {}
			}			
		}
		
		// handle the icon size variations
		int x2;
		// x2 is where the text starts: the icon width plus a 5 px gap, 21 px for a folder whose
		// icon is missing, or the row's left edge for a file with no thumbnail.
		if(icon!=null) {
			if(node.type==0) {
				x2= icon.thumbWidth+5+x1;
				this.rowIconSize= icon.thumbWidth;
			}
			else {
				this.rowIconSize= iconSize;
				x2= iconSize+5+x1;			
			}
		}
		else if(node.type>0) {
			this.rowIconSize= 16;
			x2= x1+21;
		}
		else x2= x1;
		// Hit width covers the icon span plus the name width measured with sizePaint, plus one,
		// with the fraction dropped by the cast.
		node.width= (short)(int)(x2-x1+sizePaint.measureText(buff.toString())+1.0F);
		String mediaSize= null;
		if(node.type==0) {
			long len= 0;
			if(node.file!=null) len= node.file.length();
			// Rounds to the nearest kilobyte: 1536 bytes gives 2048/1024 = 2KB, while 1535 bytes
			// gives 1KB.
			len+= (long)512; // nearest kb
			len= len/1024;
			mediaSize= new StringBuilder().append((int)len).append("KB").toString();
			// The size label and its gap are added to the hit width, so tapping the size also
			// selects the row.
			node.width+= (int)txtPaint.measureText(mediaSize)+3+(ChatLayout.lineHeight/2);
		}
		else mediaSize= null;
		// set color
		sizePaint.setARGB(255, 0, 0, 0);		
		// The highlight is a filled blue box with the text switched to white; while a press is in
		// progress the box is one pixel wider on each side.
		if(this.hitNode!=null && this.hitNode==node) {
			sizePaint.setARGB(255, 0, 0, 255);
			if(this.pressX==-1) {
				canvas.drawRect(node.x-2, node.y, (node.x-2)+node.width+4, node.y+node.height, sizePaint);
			}
			else {
				canvas.drawRect(x1-3, node.y, (x1-3)+node.x+node.width-x1+6, node.y+node.height, sizePaint);
			}
			sizePaint.setARGB(255, 255, 255, 255);
		}
		// note: icons should be drawn above the background paint
		if(icon!=null && icon.bitmap!=null) {
			if(node.type==0) {
				canvas.drawBitmap(icon.bitmap, x1, ((node.height-icon.thumbHeight)/2)+y2, null);
			}
			else {
				icon.drawable.setBounds(x1, ((node.height-iconSize)/2)+y2, x1+iconSize, (((node.height-iconSize)/2)+y2)+iconSize);
				icon.drawable.draw(canvas);
			}
		}
		canvas.drawText(buff.toString(), x2, y2+2+ChatLayout.lineHeight, sizePaint);
		int rw= (int)sizePaint.measureText(buff.toString());
		// Subtracting scrollX gives the right edge in unscrolled content coordinates, so
		// contentExtent does not change with scroll position; with x2 50, scrollX -30, text width
		// 100 and lineHeight 20 this is 80+100+3+10 = 193.
		int right= (x2-this.scrollX)+rw+3+(ChatLayout.lineHeight/2);
		if(mediaSize!=null) {
			if(this.hitNode!=null && this.hitNode==node) {
				txtPaint.setARGB(255, 255, 255, 255);
			}
			else txtPaint.setARGB(255, 0, 0, 0);
			canvas.drawText(mediaSize, rw+x2+(ChatLayout.lineHeight/2), y2+2+ChatLayout.lineHeight, txtPaint);
			right+= (int)txtPaint.measureText(mediaSize)+3;
		}
		if(this.contentExtent<right) this.contentExtent= right;
		return;
	}
	
	/**
	 * Adds one file row under rootNode, creating any missing folder nodes along its path. A path
	 * under sdRootPath uses the whole storage path as its first folder name, matching the node
	 * loadMedia created; any other path splits at the first '/' after position 0. For
	 * "/mnt/sdcard/DCIM/Camera/a.jpg" with sdRootPath "/mnt/sdcard" this gives folders
	 * "/mnt/sdcard", "DCIM" and "Camera", then leaf "a.jpg".
	 */
	private void addPath(String path) {
		
		if(path==null) return;		
		File file= new File(path);
		int dirId= 0;
		TreeNode node= null;
		TreeNode parentNode= this.rootNode;
		String name= null;
		if(path.startsWith(this.sdRootPath)) {
			name= this.sdRootPath;
			path= path.substring(this.sdRootPath.length()+1);
		}
		else {
			// With no further '/', as in "/a.jpg", name stays null, the loop is skipped and the
			// leaf, named with the whole path, goes straight under the root.
			dirId= path.indexOf('/', 1);
			if(dirId!=-1) {
				name= path.substring(0, dirId);
				path= path.substring(dirId+1);
			}
		}

		while(name!=null) {
			node= TreeNode.findChild(parentNode, name);			
			dirId= -1;
			// Both branches move one level down the same way; the first also creates the missing
			// folder, without a File, so its children come only from MediaStore rows and never
			// from a directory listing.
			if(node==null) {
				node= new TreeNode();
				node.name= name;
				node.type= 1;
				node.hasThumbnail= 0;
				TreeNode.addChild(parentNode, node);				
				dirId= path.indexOf('/', 1);
				if(dirId!=-1) {
					name= path.substring(0, dirId);
					path= path.substring(dirId+1);
					parentNode= node;
				}
				else {
					parentNode= node;
					name= null;
				}
			}
			else {
				dirId= path.indexOf('/', 1);
				if(dirId!=-1) {
					name= path.substring(0, dirId);
					path= path.substring(dirId+1);
					parentNode= node;
				}
				else {
					parentNode= node;
					name= null;
				}
			}
		}
		TreeNode leaf= new TreeNode();
		leaf.name= path;
		leaf.type= 0;
		// hasThumbnail is 1 only for image and video leaves, the same kinds drawNode queues for
		// thumbnails.
		if(this.mediaType!=MediaTreeView.MEDIA_IMAGE && this.mediaType!=MediaTreeView.MEDIA_VIDEO) leaf.hasThumbnail= 0;
		else leaf.hasThumbnail= 1;		
		leaf.file= file;
		TreeNode.addChild(parentNode, leaf);
		return;		
	}
	
	/**
	 * Rebuilds rootNode as a type-3 root with one folder named after the storage path, then calls
	 * addPath for each row of the chosen MediaStore collection whose "_data" file still exists.
	 * Errors are printed and leave whatever tree was built so far.
	 */
	private void loadMedia(Context context) {
	
		try {
			
			TreeNode node= null;
			Uri sourceMedia= null;
			// drawToSurface only paints when stage is at least 3, so lowering stage puts off
			// surface drawing while the tree is being built.
			if(this.mediaType==MediaTreeView.MEDIA_IMAGE || this.mediaType==MediaTreeView.MEDIA_VIDEO) TT365.mainView.stage= 1;
			this.rootNode= new TreeNode();		
			this.rootNode.name= "root";
			this.rootNode.type= 3;
			File root= Environment.getExternalStorageDirectory();
			if(root==null) this.sdRootPath= "/mnt/sdcard";
			else this.sdRootPath= root.getAbsolutePath();
			node= new TreeNode();
			node.name= this.sdRootPath;
			node.type= 1;
			TreeNode.addChild(this.rootNode, node);
			if(this.mediaType==MediaTreeView.MEDIA_IMAGE) {		
				sourceMedia= MediaStore.Images.Media.EXTERNAL_CONTENT_URI;			
			}
			else if(this.mediaType==MediaTreeView.MEDIA_VIDEO) {
				sourceMedia= MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			}
			else if(this.mediaType==MediaTreeView.MEDIA_AUDIO) {
				sourceMedia= MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}		
			ContentResolver resolver= context.getContentResolver();
			Cursor cursor= resolver.query(sourceMedia, null, null, null, null);
			// With no rows, the storage folder is marked expanded with an empty child array, so it
			// shows minus and loadChildren never tries to list it.
			if(cursor==null || cursor.getCount()<=0) {				
				this.rootNode.expanded= true;
				this.rootNode.children[0].children= new TreeNode[0];
				this.rootNode.children[0].expanded= true;
				if(cursor!=null) cursor.close();
				return;
			}
			String filename= null;
			int filenameIndex= -1;
			try {
			while(cursor.moveToNext()) {
				filenameIndex= -1;
				if(this.mediaType==MediaTreeView.MEDIA_IMAGE) {
					filenameIndex= cursor.getColumnIndexOrThrow("_data");
				}
				else if(this.mediaType==MediaTreeView.MEDIA_VIDEO) {
					filenameIndex= cursor.getColumnIndexOrThrow("_data");
				}
				else if(this.mediaType==MediaTreeView.MEDIA_AUDIO) {
					filenameIndex= cursor.getColumnIndexOrThrow("_data");
				}
				filename= cursor.getString(filenameIndex);				
				File file= new File(filename);
				// Rows whose file no longer exists are skipped, so deleted media that is still
				// indexed does not appear.
				if(file.exists()) this.addPath(filename);
			}
			}
			finally {
				// The cursor is closed even when a column lookup throws; the outer catch then
				// prints the error.
				cursor.close();
			}
			// Root and storage folder start expanded so the media folders are visible at once.
			this.rootNode.expanded= true;
			this.rootNode.children[0].expanded= true;
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}	
	
	/**
	 * Follows rootPaths by name from the root downward, listing and expanding each match, and
	 * stops at the first name that no child has. It returns the deepest node reached, or the root
	 * if the first name fails; loadChildren leaves folders that already have children untouched.
	 */
	private TreeNode restoreSavedPath() {
		
		if(this.rootPaths==null || this.rootPaths.size()<=0) return null;
		boolean skip= false;
		TreeNode node= this.rootNode;
		String path;
		for(int j=0;j<this.rootPaths.size();j++) {
			path= (String)this.rootPaths.get(j);
			skip= false;			
			if(node!=null && node.children!=null) {
				for(int i=0;i<node.children.length;i++) {
					if(path.equals(node.children[i].name)) {
						node= node.children[i];
						this.loadChildren(node);
						node.expanded= true;
						skip= true;
						break;
					}
				}
			}
			if(skip==false) return node; // we return the last completed path node
		}		
		return node;
	}

	/**
	 * Frees the images of all descendants but not the node's own, and clears imagesLoaded down the
	 * tree; freed thumbnails come back through thumbQueue the next time their rows are drawn,
	 * because image is then null.
	 */
	private void recycleChildren(TreeNode node) {
		
		try {
			if(node==null) return;
			if(node.children!=null) {
				for(int j=0;j<node.children.length;j++) {
					if(node.children[j]==null) continue;
					AnimatedImage.recycleFrame(node.children[j].image);
					node.children[j].image= null;
				}
				for(int i=0;i<node.children.length;i++) {
					if(node.children[i]!=null) this.recycleChildren(node.children[i]);
				}
			}
			node.imagesLoaded= false;
		}
		catch(Throwable t) {;}
	}

	/**
	 * Closes the view: it pops the overlay, sets disposed so draw returns at once and never
	 * restarts the worker, ends the worker loop, and releases the tree's images and all the icons.
	 */
	private void reset() {
		
		TT365View.popOverlay(true);
		this.disposed= true;		
		this.stopped= true;
		try {
			this.notifyAll();
		}
		catch(Throwable t) {}
		try {
			// interrupt wakes the worker from wait so it can see stopped and leave run.
			this.workerThread.interrupt();
		}
		catch(Throwable t) {}
		this.workerThread= null;
		
		if(this.rootNode!=null) {
			this.recycleNode(this.rootNode);
		}
		BitmapHolder.recycle(this.vLineIcon);
		this.vLineIcon= null;
		BitmapHolder.recycle(this.hLineIcon);
		this.hLineIcon= null;
		BitmapHolder.recycle(this.plusIcon);
		this.plusIcon= null;
		BitmapHolder.recycle(this.minusIcon);
		this.minusIcon= null;
		BitmapHolder.recycle(this.driveIcon);
		this.driveIcon= null;		
		BitmapHolder.recycle(this.dirIcon);
		this.dirIcon= null;
		BitmapHolder.recycle(this.openDirIcon);
		this.openDirIcon= null;		
	}
	
	/**
	 * Puts a collapsed folder on saveQueue and wakes the worker, which frees the images under it
	 * if it is still collapsed.
	 */
	private void queueThumbnail(TreeNode node) {		
		
		if(node!=null) {
			try {
			synchronized(this.saveQueue) {
				this.saveQueue.add(node);
			}
			synchronized(this) {
				this.notify();
			}
			}
			catch(Throwable t) {}
		}
	}

	/**
	 * Only the view's own back button closes it.
	 */
	private void onBackButton(MoveType q) {
		
		if(q!=null && q==this.backButton) {
			this.reset();
		}
	}

	/**
	 * Handles a release on a row. A folder is toggled as in hitTest, redrawn and reported through
	 * onFileSelected. A file is reported through onFileOpened; if treeSaver is set it also
	 * receives the file and caption, the node chain is written under the key the constructor
	 * reads, and the view is reset. The result is always false.
	 */
	private boolean onItemClick(TreeNode node) {
				
		if(node.type>0) {
			node.expanded= !node.expanded;			
			if(node.expanded==false) {
				try {
				synchronized(this) {
					this.pendingNode= node;
				}
				this.queueThumbnail(node);
				}
				catch(Throwable t) {}
			}
			TT365.mainView.stage= 0;			
			if(node.expanded==true) this.loadChildren(node);
			else if(node.expanded==false && this.prevHitNode!=null && TreeNode.isRelated(node, this.prevHitNode)) {
				this.hitNode= node;
			}
			this.drawToSurface();
			if(MediaTreeView.selectionListener!=null) {
				try {
					MediaTreeView.lastTapped= this.hitNode;
					MediaTreeView.selectionListener.onFileSelected(this.hitNode);
				}
				catch(Throwable t) {}
			}		
		}
		else {
			try {
				if(MediaTreeView.selectionListener!=null) {
					MediaTreeView.lastTapped= node;
					MediaTreeView.lastHeld= node;
					MediaTreeView.selectionListener.onFileOpened(node);
				}
				if(MediaTreeView.treeSaver!=null) {
					MediaTreeView.pendingSave= node;
					ImageInfo info= new ImageInfo();
					info.file= node.file;
					info.caption= node.name;					
					MediaTreeView.treeSaver.onImageLoaded(info, 1, 100, true);
					ListFileStore.writeChain(node, "sysmediatree.ser"+this.mediaType);
					this.reset();
				}
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
		}		
		return false;
	}
	
	// returns true when the children were loaded by this call
	private boolean loadChildren(TreeNode node) {
				
		// Files never get children, and a folder that already has children keeps them, so
		// expanding it again reuses the existing nodes.
		if(node.type<=0) return false;
		if(node.children!=null) return false;
		// Folders without a File, such as those built from MediaStore rows, are marked as loaded
		// and empty.
		if(node.file==null) {
			node.children= new TreeNode[0];
			node.expanded= true;
			return true;
		}
		// listFiles returns null when the directory can't be read; that case is treated like an
		// empty folder.
		File[] files= node.file.listFiles();		
		if(files==null || files.length<=0) {
			node.children= new TreeNode[0];
			node.expanded= true;
			return true;
		}
		ImageInfo info;
		ArrayList list= new ArrayList();
		ArrayList dirsList= new ArrayList();
		long size;
		String mimeType;
		for(int i=0;i<files.length;i++) {			
			if(files[i].isDirectory()==true) {
				dirsList.add(files[i]);
				continue;
			}
			size= files[i].length();			
			// Image mode (and mode 0): when FileTreeView.imagesOnly is 0 every file is listed,
			// otherwise only files under 20480000 bytes whose MIME type readMimeType can read.
			if(this.mediaType<=1) {
				if(FileTreeView.imagesOnly==0) {
					try {
						info= new ImageInfo();
						info.caption= files[i].getName();
						info.hint= "";
						info.file= files[i];
						list.add(info);
					}
					catch(Throwable t) {
						;
					}
				}
				else {
					if(size<20480000L) {
						mimeType= BitmapHolder.readMimeType(files[i].getAbsolutePath());
						if(mimeType!=null) {
							info= new ImageInfo();
							info.caption= files[i].getName();
							info.hint= mimeType;
							info.file= files[i];
							list.add(info);
						}
					}
				}
			}
			else if(this.mediaType==2) {
				if(FileTreeView.videosOnly==0) {
					try {
						info= new ImageInfo();
						info.caption= files[i].getName();
						info.hint= "";
						info.file= files[i];
						list.add(info);
					}
					catch(Throwable t) {
						;
					}
				}
				else {				
					// When filtering, a video is listed only if extension checks are enabled, it
					// is under 2048000 bytes and its upper-cased extension is in the list;
					// "clip.mp4" gives "MP4" and is kept.
					if(size<2048000L && FileTreeView.videoByExtension>0) {
						String name= files[i].getName();
						int index= name.lastIndexOf('.');
						boolean done= false;
						String fileType= null;
						if(index!=-1) fileType= name.substring(index+1).toUpperCase();
						if(fileType!=null) {
							if(fileType.equals("3GP") || fileType.equals("MP4") || fileType.equals("M4V")) done= true;
							else if(fileType.equals("3GPP") || fileType.equals("3G2") || fileType.equals("3GPP2") || fileType.equals("WMV")) done= true;
							if(done==false) fileType= null;
						}
						if(done==true && fileType!=null) {
							try {
								info= new ImageInfo();
								info.caption= files[i].getName();
								info.hint= fileType;
								info.file= files[i];
								list.add(info);
							}
							catch(Throwable t) {
								;
							}
						}
					}			
				}
			}// end video
			else if(this.mediaType==3) {
				if(FileTreeView.audioOnly==0) {
					try {
						info= new ImageInfo();
						info.caption= files[i].getName();
						info.hint= "";
						info.file= files[i];
						list.add(info);
					}
					catch(Throwable t) {
						;
					}
				}
				else {				
					// Audio follows the video rule, with its own size limit, switch and extension
					// list.
					if(size<2048000L && FileTreeView.audioByExtension>0) {
						String name= files[i].getName();
						int index= name.lastIndexOf('.');
						boolean done= false;
						String fileType= null;
						if(index!=-1) fileType= name.substring(index+1).toUpperCase();
						if(fileType!=null) {
							if(fileType.equals("OGG") || fileType.equals("MID") || fileType.equals("AMR")) done= true;
							else if(fileType.equals("MP3") || fileType.equals("WAV") || fileType.equals("M4A")) done= true;
							else if(fileType.equals("AWB") || fileType.equals("WMA") || fileType.equals("XMF")) done= true;
							else if(fileType.equals("RTTTL") || fileType.equals("SMF") || fileType.equals("IMY")) done= true;
							else if(fileType.equals("M3U") || fileType.equals("PLS")) done= true;
							if(done==false) fileType= null;
						}
						if(done==true && fileType!=null) {
							try {
								info= new ImageInfo();
								info.caption= files[i].getName();
								info.hint= fileType;
								info.file= files[i];
								list.add(info);
							}
							catch(Throwable t) {
								;
							}
						}
					}			
				}
			}// end audio
		}// end for	
		// create the children array
		int sz= list.size()+dirsList.size();
		// Files fill the array first and folders follow; NodeSorter then reorders it, with the
		// order chosen by FileTreeView.filesFirst.
		TreeNode[] nodes= new TreeNode[sz];
		sz= 0;
		for(int i=0;i<list.size();i++) {
			info= (ImageInfo)list.get(i);			
			nodes[sz]= new TreeNode();
			nodes[sz].name= info.caption;
			nodes[sz].file= info.file;
			if(info.hoverFrames!=null && info.hoverFrames.frames!=null && info.hoverFrames.frames.length>0) nodes[sz].image= info.hoverFrames.frames[0];
			else nodes[sz].image= null;
			nodes[sz].type= 0;
            nodes[sz].parent= node;
			sz++;
			
		}
		File file;
		for(int i=0;i<dirsList.size();i++) {
			file= (File)dirsList.get(i);			
			nodes[sz]= new TreeNode();
			nodes[sz].name= file.getName();
			nodes[sz].file= file;
			nodes[sz].type= 1;
            nodes[sz].parent= node;
			sz++;			
		}
		// sort the children array
		NodeSorter sorter= new NodeSorter(nodes);
		sorter.sort(FileTreeView.filesFirst==0);
		node.children= nodes;
		node.expanded= true;		
		return true;
	}// end load children

	@Override
    public final void layoutTopBox() {		
		
    	// Only clears the scroll direction.
    	this.scrollDirection= 0;
        return;		
	}
    
	/**
	 * Presses above the list's lower limit (viewport bottom minus the area below dividerY) go to
	 * the tree; others go to the inherited box hit test, which shows a top or bottom box as
	 * pressed until onPointerUp. In the tree, hitNode is cleared before the hit test, so only a
	 * new match stays highlighted.
	 */
	@Override
	public final void onPointerDown(int x, int y) {
		
		try {
			boolean lock= false;
			TreeNode node= null;
			boolean invalidate= false;
			if(y<(this.viewport.top+this.viewport.height) - (ChatLayout.screenHeight-ChatLayout.dividerY)) {
				this.pressing= true;
				this.dragging= false;
				this.prevHitNode= this.hitNode;
				this.pressX= x;
				this.pressY= y;
				this.hitFound= false;
				this.hitNode= null; // important
				this.downX= x;
				this.downY= y;
				this.scrolling= false;
				this.scrollLocked= false;				
				for(int i=0;i<this.rootNode.children.length;i++) {				
					// hitTest may toggle a folder here, before any release, when the press lands
					// on its plus/minus box.
					node= this.hitTest(this.rootNode.children[i], x, y); // runs onclick events
					if(node!=null) break;
					if(this.hitFound==true) {
						node= null;
						break;
					}
				}
				this.activeNode= null;
				if(node!=null) {
					this.activeNode= node;
					invalidate= false;
				}
				else if(this.hitFound==true) invalidate= true;
				// A full redraw is needed when a folder was toggled or the highlight moved; when
				// the same row is pressed again only that row is repainted.
				if(this.prevHitNode==null && this.hitNode!=null) invalidate= true;
				else if(this.prevHitNode!=null && this.hitNode==null) {
					invalidate= true;
				}
				else if(this.prevHitNode!=this.hitNode) invalidate= true;
				if(invalidate==true) {				
					this.drawToSurface();
				}
				else {
					if(this.activeNode!=null) {
						node= this.activeNode;					
						if(node.width>0 && node.height>0) {
							Canvas canvas= null;
							// The pressed row is repainted inside a locked rectangle limited to
							// the viewport, so the rest of the surface is left as it is.
							int x1= node.x-2;
							int x2= node.x+node.width+2;
							int y1= node.y;
							int y2= node.y+node.height;
							if(x1<this.viewport.left) x1= this.viewport.left;
							if(x2>(this.viewport.left+this.viewport.width)) x2= this.viewport.left+this.viewport.width;
							if(y1<this.viewport.top) y1= this.viewport.top;
							if(y2>(this.viewport.top+this.viewport.height)) y2= this.viewport.top+this.viewport.height;
							if(x1<x2 && y1<y2) {
								try {
									canvas= TT365.mainView.holder.lockCanvas(new Rect(x1, y1, x2, y2));
									if(canvas!=null) {
										lock= true;
										this.drawNode(node, canvas);
									}					
								}
								catch(Throwable t) {
									t.printStackTrace();
								}
								if(lock==true) {
									try {
									TT365.mainView.holder.unlockCanvasAndPost(canvas);
									}
									catch(Throwable t) {}
								}
							}
						}
					}
				}
				if(this.dragging==true) return;
				this.inputAccepted= TT365.scroller.beginSession(this);
				// When everything fits and nothing is scrolled, no scroll points are recorded and
				// scrolling stays false, so later moves only set dragging.
				if(this.contentHeight<=this.viewport.height && this.contentWidth<=this.viewport.width && this.scrollY>=0 && this.scrollX>=0) return;
				this.downY= y;
				this.scrollLocked= false;
				this.scrolling= true;
				// Vertical axis by default; onPointerMove may switch it once the drag direction is
				// known.
				TT365.scroller.setAxis(2);
				this.pressTime= System.currentTimeMillis();
				Layout layout= new Layout();
				layout.flags= 0; // pointer down
				layout.left= x;
				layout.top= y;
				layout.index= 0;
				TT365.scroller.addPoint(layout);
				return;
			}
			int index= this.hitTest(x, y);			
			if(index!=-1) {			
				if(index==0) {	
					this.topBox.disabled= true;
					this.topBox.drawToSurface();
				}
				else {
					this.bottomBox.disabled= true;
					this.bottomBox.drawToSurface();
				}
			}			
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}// end pointer down
	
	/**
	 * x and y are ignored, so the viewport origin is always 0,0; fields change only when the size
	 * changes.
	 */
	public final void setViewport(int x, int y, int width, int height) {
		
		if(this.viewport.left!=0 || this.viewport.top!=0 || this.viewport.width!=width || this.viewport.height!=height) {
			this.viewport.left= 0;
			this.viewport.top= 0;
			this.viewport.width= width;
			this.viewport.height= height;
		}
	}
	
	@Override
	public final void draw(Canvas canvas) {
		
		try {
		
			if(this.disposed==true) return;
			
			// Icons load on the first draw only; after reset the method returns earlier, so they
			// are not reloaded.
			if(this.vLineIcon==null && this.disposed==false) {
				this.headerHeight= ChatLayout.lineHeight+((ChatLayout.lineHeightBelow1*2)/3);
				if(this.headerHeight<ChatLayout.lineHeight+20) this.headerHeight= ChatLayout.lineHeight+20;
				this.vLineIcon= new BitmapHolder(); 
				this.hLineIcon= new BitmapHolder();
				this.plusIcon= new BitmapHolder();
				this.minusIcon= new BitmapHolder();
				this.driveIcon= new BitmapHolder();
				this.dirIcon= new BitmapHolder();
				this.openDirIcon= new BitmapHolder();				
				BitmapHolder.loadFromAssets(this.vLineIcon, TT365.mainView.getResources().getAssets(), "images/vvline.png", 1);
				BitmapHolder.loadFromAssets(this.hLineIcon, TT365.mainView.getResources().getAssets(), "images/vhline.png", 1);
				BitmapHolder.loadFromAssets(this.plusIcon, TT365.mainView.getResources().getAssets(), "images/plus.png", 1);
				BitmapHolder.loadFromAssets(this.minusIcon, TT365.mainView.getResources().getAssets(), "images/minus.png", 1);
				BitmapHolder.loadFromAssets(this.driveIcon, TT365.mainView.getResources().getAssets(), "filetree/iimages/drive.png", 1);
				BitmapHolder.loadFromAssets(this.dirIcon, TT365.mainView.getResources().getAssets(), "filetree/iimages/dir.png", 1);
				BitmapHolder.loadFromAssets(this.openDirIcon, TT365.mainView.getResources().getAssets(), "filetree/iimages/opdir.png", 1);
			}
	
			// REPLACE drops any clip left by earlier drawing before this view sets its own.
			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
			if(this.disposed==false) {	
				Paint paint= ChatLayout.sizePaint;
				paint.setARGB(255, 255, 255, 240);
				canvas.drawRect(this.viewport.left, this.viewport.top, this.viewport.left+this.viewport.width, this.viewport.top+this.viewport.height, paint);
				int x= this.viewport.left;
				int y= this.viewport.top;
			
				if(this.rootNode!=null) {
					int top= this.viewport.top+this.scrollY;
					// The extra 7 px plus half a row leave room for the top-level plus/minus boxes
					// left of the first column.
					int left= this.viewport.left+this.scrollX+7+(this.rowHeight/2);
					canvas.clipRect(this.viewport.left, this.viewport.top, this.viewport.left+this.viewport.width, this.viewport.top+this.viewport.height, Region.Op.INTERSECT);
					try {
						// Reset before the walk so contentWidth reflects only the rows drawn in
						// this frame.
						this.contentExtent= 0;
						this.drawNodeTree(canvas, this.rootNode, left, top, false);
						int cw= this.contentWidth;
						this.contentWidth= this.contentExtent;
						if(this.scrolling==true) {
							if((this.scrollDirection==3 || this.scrollDirection==2) && (this.contentHeight>this.viewport.height || this.scrollY<0)) {
								if(this.contentHeight>0) {
									// Thumb size and position are proportional: viewport 800,
									// content 2000 and scrollY -500 give a top of 800*500/2000 =
									// 200 and a height of 800*800/2000 = 320; bar thickness is
									// TT365.getColumnCount() pixels.
									int top2= this.viewport.top+this.viewport.height*(0-this.scrollY)/this.contentHeight;
									int height= this.viewport.height*this.viewport.height/this.contentHeight;
									int vsbarw2= TT365.getColumnCount();	
									paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());	
									canvas.drawRect(this.viewport.left+this.viewport.width-1-vsbarw2, top2, this.viewport.left+this.viewport.width-1, top2+height, paint);
								}
							}
							else if((this.scrollDirection==3 || this.scrollDirection==1) && this.contentWidth>this.viewport.width && this.contentWidth>0) {
								int left2= this.viewport.left+this.viewport.width*(0-this.scrollX)/this.contentWidth;
								int width= this.viewport.width*this.viewport.width/this.contentWidth;
								int vsbarw2= TT365.getColumnCount();	
								paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());	
								canvas.drawRect(left2, this.viewport.top+this.viewport.height-1-vsbarw2, left2+width, this.viewport.top+this.viewport.height-1, paint);
							}
						}
					}
					catch(Throwable t) {
						t.printStackTrace();
					}
					canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);				
				}
			}
			
			super.draw(canvas);
			// The worker starts with the first draw that gets this far and stays running until
			// reset.
			if(this.workerThread==null && this.workerThread==null) {
				this.stopped= false;
				this.workerThread= new Thread(this);
				this.workerThread.start();
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}// end draw

	/**
	 * Scroller callback carrying drag deltas in layout.height and layout.width. The new offset is
	 * clamped to [viewport size - content size, 0]: viewport 800 and content 2000 allow scrollY
	 * down to -1200, while content shorter than the viewport gives a positive bound, so the offset
	 * stays at 0.
	 */
	@Override
	public final void onItemAction(Layout layout, int axis) { 

		if(layout!=null) {
            
			boolean invalidate= false;
			if(layout.height!=0 || layout.width!=0) {
				if(axis==2) { // vertical scroll
					int scrollY= this.scrollY+layout.height;
					if(this.viewport.height-scrollY>this.contentHeight) scrollY= this.viewport.height-this.contentHeight;
					if(scrollY>0) scrollY= 0;
					if(scrollY!=this.scrollY) {
						this.scrollY= scrollY;
						invalidate= true;
					}
				}
				else if(axis==1) { // horizontal scroll
					int scrollX= this.scrollX+layout.width;					
					if(this.viewport.width-scrollX>this.contentWidth) scrollX= this.viewport.width-this.contentWidth;
					if(scrollX>0) scrollX= 0;
					if(scrollX!=this.scrollX) {
						this.scrollX= scrollX;
						invalidate= true;
					}					
				}
				if(invalidate==true) {
					TT365.mainView.stage= 0;
					this.drawToSurface();
				}
			}
		}
	}// end on item action
	
	/**
	 * A move of a full line height in either direction counts as a drag. During a scroll session
	 * the first big enough move fixes the axis: the only scrollable one, or the one with the
	 * larger move when both scroll, and nothing when neither does. Fixing it clears the press and
	 * highlight so the release is not taken as a click.
	 */
	@Override
	public final void onPointerMove(int x, int y) {	
		
		try {
			int ydelta= (y>this.downY)?y-this.downY:this.downY-y;
			int xdelta= (x>this.downX)?x-this.downX:this.downX-x;
			if(ydelta>=ChatLayout.lineHeight || xdelta>=ChatLayout.lineHeight) {
				this.dragging= true;
			}
			if(this.scrolling==true) {
				if(this.scrollLocked==false) {
					if((this.contentHeight>this.viewport.height || this.scrollY<0) && (this.contentWidth<=this.viewport.width && this.scrollX>=0)) {
						if(ydelta<ChatLayout.lineHeight) return;
						this.scrollDirection= 2;
					}
					else if((this.contentHeight<=this.viewport.height && this.scrollY>=0) && (this.contentWidth>this.viewport.width || this.scrollX<0)) {
						if(xdelta<ChatLayout.lineHeight) return;
						this.scrollDirection= 1;
					}
					else if((this.contentHeight<=this.viewport.height && this.scrollY>=0) && (this.contentWidth<=this.viewport.width || this.scrollX>=0)) return; // nothing to do
					else if(ydelta<ChatLayout.lineHeight && xdelta<ChatLayout.lineHeight) return;
					else {
						if(ydelta>=xdelta && (this.contentHeight>this.viewport.height || this.scrollY<0)) this.scrollDirection= 2;
						else if(this.contentWidth>this.viewport.width) this.scrollDirection= 1;
						else if(ydelta>=ChatLayout.lineHeight && (this.contentHeight>this.viewport.height || this.scrollY<0)) this.scrollDirection= 2;
						else if(xdelta>=ChatLayout.lineHeight) {
							if(this.contentWidth<=this.viewport.width && this.scrollX>=0) return;
							this.scrollDirection= 1;
						}
						else return;
					}
					TT365.scroller.setAxis(this.scrollDirection);
					this.scrollLocked= true;
					this.hitFound= false;
					this.pressY= -1;
					this.pressX= -1;
					this.activeNode= null;
					this.hitNode= null;
					this.prevHitNode= null;
					this.dragging= true;
				}
				// actual event generation and handling here
				this.downX= x;
				this.downY= y;
				Layout layout= new Layout();
				layout.flags= 1; // pointer drag
				layout.left= x;
				layout.top= y;
				// index carries milliseconds since the press, so the scroller can judge drag
				// speed.
				layout.index= (int)(System.currentTimeMillis()-this.pressTime);
				TT365.scroller.addPoint(layout);
				this.inputAccepted= false;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}// end pointer move

	/**
	 * A press on a top or bottom box is released visually, and the back action runs only if the
	 * release lands on the same box. A locked scroll ends with a final point (flags 2). Otherwise
	 * the release clicks activeNode if it is still inside that node's rectangle from the last
	 * draw.
	 */
	@Override
	public final void onPointerUp(int x, int y) {
		
		try {
			int index= 0;
			int ptrX= this.pressX;
			int ptrY= this.pressY;
			this.pressing= false;			
			boolean prevLocked= this.scrollLocked;
			if(this.topBox.disabled==true || this.bottomBox.disabled==true) {
				if(this.topBox.disabled==true) {
					this.topBox.disabled= false;
					this.topBox.drawToSurface();
				}
				else {
					this.bottomBox.disabled= false;
					this.bottomBox.drawToSurface();
					index= 1;
				}
				if(index==this.hitTest(x, y)) {
					if(index==0) this.onBackButton(this.topItem);
					else this.onBackButton(this.bottomItem);
				}
				return;
			}
			this.pressX= -1;
			this.pressY= -1;
			this.downX= -1;
			this.downY= -1;
			if(this.scrolling==true && this.scrollLocked==true) {
				this.activeNode= null;
				this.scrolling= false;
				this.scrollLocked= false;
				Layout layout= new Layout();
				layout.flags= 2; // pointer up
				layout.left= x;
				layout.top= y;
				layout.index= (int)(System.currentTimeMillis()-this.pressTime);
				TT365.scroller.addPoint(layout);
			}
			else {			
				this.scrolling= false;
				this.scrollLocked= false;
				if(this.activeNode!=null) {
					TreeNode node= this.activeNode;
					boolean actionFound= false;
					if(y>=node.y && y<node.y+node.height) {
						if(x>=node.x && x<node.x+node.width) actionFound= true;
					}
					if(actionFound==true) {
						this.onItemClick(this.activeNode);					
					}
				}
				else if(this.hitFound==true) this.drawToSurface();
				this.hitFound= false;
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Repaints the viewport through the surface holder once the frame counter has passed a
	 * threshold and stage is at least 3; before that it calls isReady2 and draws nothing.
	 */
	@Override
	public final void drawToSurface() {		
		
		try {
		if(TT365.surfaceView==null) return;
		if(TT365.mainView.frameCounter>=TT365.mainView.maxFrames || TT365.mainView.frameCounter>=TT365.mainView.minFrames) {
			if(TT365.mainView.stage<3) {
				TT365.mainView.isReady2();
				return;
			}	
			boolean lock= false;
			Canvas canvas= null;
			try {
				canvas= TT365.mainView.holder.lockCanvas(new Rect(this.viewport.left, this.viewport.top, this.viewport.left+this.viewport.width, this.viewport.top+this.viewport.height));
				if(canvas!=null) {
					lock= true;					
					this.draw(canvas);
				}					
			}
			catch(Throwable t) {}	
			if(lock==true) {
				try {
					TT365.mainView.holder.unlockCanvasAndPost(canvas);	
				}
				catch(Throwable t) {}
			}
		}
		}
		catch(Throwable t) {}
	}
	
	/**
	 * Worker loop, running until stopped. It first loads thumbnails for queued file nodes, at
	 * least 40 px or one line height, and redraws when the node was laid out with a positive
	 * width. Then it frees the images under queued folders that are still collapsed. Then it waits
	 * while both queues are empty, until drawNode, queueThumbnail or reset wakes it.
	 */
	@Override
	public void run() {
				
		while(this.stopped==false) {
			try {
			
				while(true) {
					TreeNode node= null;					
					synchronized(this.thumbQueue) {
						int sz= this.thumbQueue.size();
						if(sz<=0) break;
						node= (TreeNode)this.thumbQueue.remove(0);
					}				
					if(this.mediaType==MediaTreeView.MEDIA_IMAGE || this.mediaType==MediaTreeView.MEDIA_VIDEO) {
						if(node!=null && node.file!=null && node.file.isFile()) {
							if(node.image==null) {
								int reqsz= 40;
								// image is set before loading, so any later copy of this node in
								// the queue is skipped.
								node.image= new BitmapHolder();
								if(ChatLayout.lineHeight>reqsz) reqsz= ChatLayout.lineHeight;
								if(this.mediaType==MediaTreeView.MEDIA_IMAGE) BitmapHolder.loadScaled(node.image, node.file.getAbsolutePath(), reqsz, reqsz, 1);
								else BitmapHolder.loadVideoThumbnail(node.image, node.file.getAbsolutePath(), reqsz, reqsz, 1);
								if(node.width>0) this.drawToSurface(); // redraw
							}
						}
					}				
				}// end while			
			}
			catch(Throwable t) {
				t.printStackTrace();
			}
			try {
				while(true) {
					TreeNode node= null;			
					synchronized(this.saveQueue) {
						int sz= this.saveQueue.size();
						if(sz<=0) break;
						node= (TreeNode)this.saveQueue.remove(0);
					}				
					if(node!=null && node.expanded==false) {
						boolean proceed= false;
						synchronized(this) {
							// Recycling proceeds only if the node is still collapsed when the
							// worker reaches it; pendingNode is read and written under this
							// object's monitor.
							if(node.expanded==false) proceed= true;
						}
						if(proceed==true) this.recycleChildren(node);
					}
				}// end while			
			}
			catch(Throwable t) {
				;
			}
			try {
				synchronized(this) {
					if(this.thumbQueue.isEmpty() && this.saveQueue.isEmpty()) this.wait();
				}
			}
			catch(Throwable t) {
				;
			}
		}
	
	}// end run	
}
