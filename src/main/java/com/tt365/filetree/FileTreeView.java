/*
 * Shows a scrollable, collapsible tree of device folders on a canvas, with per-kind file filters
 * (all files, images, videos or audio) and optional thumbnails. Touch input flows through onPress,
 * onDrag and onRelease. These hit-test the rows laid out by the last draw, toggle directories,
 * hand chosen files to the listeners, feed the shared scroller or open a settings popup, and the
 * scroller reports back through onItemAction. Drawing recurses from an undrawn root over expanded
 * nodes and records each row's rectangle for later hit tests. A worker thread started from draw
 * loads thumbnails queued while drawing and frees those under collapsed folders, while the filter
 * flags are static and shared by all instances and the opened path is saved and restored by node
 * name.
 */
package com.tt365.filetree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Environment;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.storage.ChatSendStore;
import com.tt365.storage.ListFileStore;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.AudioFormats;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class FileTreeView implements ItemClickListener, ListActionListener, Runnable
{
	/**
	 * Current filter and display flags, static so every instance shares them; each is 0 or 1 and
	 * is tested as > 0. The saved* twins hold the values last written by saveSettings, which
	 * compares the two sets to decide whether to write the settings file.
	 */
	public static byte showThumbnails = 0;
	public static byte filesFirst = 1;
	public static byte imagesOnly = 1;
	public static byte savedShowThumbnails = 0;
	public static byte savedFilesFirst = 1;
	public static byte savedImagesOnly = 1;
	public static byte videosOnly = 1;
	public static byte videoByExtension = 1;
	public static byte savedVideosOnly = 1;
	public static byte savedVideoByExtension = 1;
	public static byte audioOnly = 1;
	public static byte audioByExtension = 1;
	public static byte savedAudioOnly = 1;
	public static byte savedAudioByExtension = 1;
	/**
	 * Only MODE_STORAGE_ROOT is tested, in rebuildRoots, where it selects four system directories
	 * as roots instead of external storage plus the app files directory.
	 */
	public static int MODE_STORAGE_ROOT = 1;
	public static int MODE_SECOND = 2;
	public static int MODE_THIRD = 3;
	/**
	 * Set by rebuildRoots to the roots it used, so they reflect the most recent rebuild.
	 */
	public static File externalRootDir = null;
	public static File appFilesDir = null;
	public int tabIndex = 0;
	/**
	 * listKind picks the filter: 0 and 1 share the image branch of loadChildren, 2 is video and 3
	 * is audio; only kinds above 0 get a popup menu. It is also appended to the saved path file
	 * name, so each kind keeps its own path.
	 */
	public int listKind = 0;
	public Frame viewport = new Frame();
	public int iconColumnWidth = 0;
	public boolean firstLoad = true;
	/**
	 * Scroll offsets are 0 or negative: content is drawn shifted up and left by them, and
	 * onItemAction clamps them to that range.
	 */
	public int scrollX = 0;
	public int scrollY = 0;
	/**
	 * Press coordinates, -1 while no press is active; drawNodeRow uses pressX == -1 to choose the
	 * selection rectangle it paints.
	 */
	public int pressX = -1;
	public int pressY = -1;
	/**
	 * Set by findNodeAt when a row or an expander was hit, so the search over siblings and roots
	 * can stop early.
	 */
	public boolean hitFound = false;
	public int lastX = 0;
	public int lastY = 0;
	public boolean scrolling = false;
	public boolean dragging = false;
	/**
	 * contentHeight is set by drawNode on the root; contentWidth is copied from maxTextX2 after
	 * each draw, the rightmost text end measured without scrollX.
	 */
	public int contentHeight = 0;
	public int contentWidth = 0;
	public int maxTextX2 = 0;
	public int textLeft = 16;
	/**
	 * Side of the plus and minus expander icons; the constructor sets it to lineHeight - 2,
	 * rounded up to an even number.
	 */
	public int iconSize = 22;
	public BitmapHolder verticalLineIcon = null;
	public BitmapHolder horizontalLineIcon = null;
	public BitmapHolder plusIcon = null;
	public BitmapHolder minusIcon = null;
	public BitmapHolder drive = null;
	public BitmapHolder folder = null;
	public BitmapHolder openFolder = null;
	/**
	 * treeRoot is an undrawn type-3 node whose children are type-2 storage roots; below them type
	 * 1 marks directories and type 0 files.
	 */
	public TreeNode treeRoot = null;
	/**
	 * selectedFileNode is the highlighted row, pressedNode is the selection as it was when the
	 * current press began, and hitNode is the row under the press that onRelease may activate.
	 */
	public TreeNode selectedFileNode = null;
	public TreeNode pressedNode = null;
	public TreeNode hitNode = null;
	/**
	 * The popup's dragging flag serves as its open state throughout this class.
	 */
	public ScrollableList popupMenu = null;
	public BoardListener fileOpener = null;
	public SelectionListener selectionListener = null;
	public TreeNode lastChosenFile = null;
	public TreeNode lastActedImage = null;
	public TreeNode lastSelected = null;
	/**
	 * Path to restore, as node names from the top down: the first entry is a root's full path and
	 * the rest are single folder or file names.
	 */
	public ArrayList hierarchyStack = null;
	public boolean active = true;
	public boolean destroyed = false;
	public boolean pointerDown = false;
	public boolean suppressTap = false;
	public boolean moved = false;
	public int scrollDirection = 0;
	public boolean screenActive = false;
	public long gestureStartTime = 0L;
	public int listMode = 1;
	public boolean stopped = false;
	/**
	 * Worker state: drawing queues nodes whose thumbnails should load, collapsing queues nodes
	 * whose subtree thumbnails should be freed, and both producers notify this object's monitor,
	 * on which run waits.
	 */
	public Thread rowUpdaterThread = null;
	public ArrayList thumbnailQueue = new ArrayList();
	public ArrayList rowUpdateQueue = new ArrayList();
	public TreeNode loadingItem = null;

	/**
	 * Kind 0 resets the shared flags to show every file with files first; other kinds call
	 * ChatSendStore.loadChatSend instead. The tree is then built, the saved path for this kind is
	 * expanded, and the popup menu is prepared for kinds above 0.
	 */
	public FileTreeView(int listKind, int listMode, int tabIndex)
	{
		this.listKind = listKind;
		this.listMode = listMode;
		this.tabIndex = tabIndex;
		if (listKind == 0)
		{
			showThumbnails = 0;
			filesFirst = 1;
			imagesOnly = 0;
			savedShowThumbnails = 0;
			savedFilesFirst = 1;
			savedImagesOnly = 0;
			videosOnly = 0;
			videoByExtension = 1;
			savedVideosOnly = 0;
			savedVideoByExtension = 1;
			audioOnly = 0;
			audioByExtension = 1;
			savedAudioOnly = 0;
			savedAudioByExtension = 1;
		}
		else
		{
			ChatSendStore.loadChatSend();
		}
		rebuildRoots();
		try
		{
			// The saved path is read from the same file name that activateNode and saveSelection
			// write; a missing or empty list falls back to DCIM/Camera under external storage, or
			// under /mnt/sdcard when there is none.
			hierarchyStack = ListFileStore.readList("filetree2.ser" + listKind);
			if (hierarchyStack == null || hierarchyStack.size() <= 0)
			{
				hierarchyStack = new ArrayList();
				File exfile = Environment.getExternalStorageDirectory();
				if (exfile == null)
				{
					hierarchyStack.add("/mnt/sdcard");
				}
				else
				{
					hierarchyStack.add(exfile.getAbsolutePath());
				}
				hierarchyStack.add("DCIM");
				hierarchyStack.add("Camera");
			}
			TreeNode restored = restoreSelection();
			if (restored != null)
			{
				// scrollY becomes minus TreeNode.rowsHeight of the restored node at a row height
				// of lineHeight plus two thirds of lineHeightBelow1, capped at 0.
				scrollY = 0 - TreeNode.rowsHeight(restored, ChatLayout.lineHeight + ChatLayout.lineHeightBelow1 * 2 / 3);
				if (scrollY > 0)
				{
					scrollY = 0;
				}
			}
		}
		catch (Throwable t1)
		{
			t1.printStackTrace();
		}

		if (listKind > 0)
		{
			// Each kind gets its own labels, and the checked array mirrors the shared flags at the
			// positions saveSettings reads back. The last label has no flag and closes the menu.
			popupMenu = new ScrollableList(0, ChatLayout.lineHeight, 0);
			if (listKind == 1)
			{
				String[] mitems = {"显示图片缩略图", "文件在前", "只显示图片文件", "关闭"};
				popupMenu.labels = mitems;
				boolean[] checked = new boolean[mitems.length];
				if (showThumbnails > 0)
				{
					checked[0] = true;
				}
				else
				{
					checked[0] = false;
				}
				if (filesFirst > 0)
				{
					checked[1] = true;
				}
				else
				{
					checked[1] = false;
				}
				if (imagesOnly > 0)
				{
					checked[2] = true;
				}
				else
				{
					checked[2] = false;
				}
				popupMenu.checked = checked;
			}
			else if (listKind == 2)
			{
				String[] mitems = {"显示视频缩略图", "文件在前", "只显示视频文件", "按扩展名判断视频", "关闭"};
				popupMenu.labels = mitems;
				boolean[] checked = new boolean[mitems.length];
				if (showThumbnails > 0)
				{
					checked[0] = true;
				}
				else
				{
					checked[0] = false;
				}
				if (filesFirst > 0)
				{
					checked[1] = true;
				}
				else
				{
					checked[1] = false;
				}
				if (videoByExtension > 0)
				{
					checked[3] = true;
				}
				else
				{
					checked[3] = false;
				}
				// The by-extension option is shown unchecked whenever videos-only is off, even if
				// videoByExtension is set.
				if (videosOnly > 0)
				{
					checked[2] = true;
				}
				else
				{
					checked[2] = false;
					checked[3] = false;
				}
				popupMenu.checked = checked;
			}
			else if (listKind == 3)
			{
				String[] mitems = {"文件在前", "只显示声音文件", "按扩展名判断声音", "关闭"};
				popupMenu.labels = mitems;
				boolean[] checked = new boolean[mitems.length];
				if (filesFirst > 0)
				{
					checked[0] = true;
				}
				else
				{
					checked[0] = false;
				}
				if (audioOnly > 0)
				{
					checked[1] = true;
				}
				else
				{
					checked[1] = false;
				}
				if (audioByExtension > 0)
				{
					checked[2] = true;
				}
				else
				{
					checked[2] = false;
				}
				popupMenu.checked = checked;
			}
			popupMenu.listener = this;
			popupMenu.dragging = false;
		}
		// Example: lineHeight 25 gives 23, which is bumped to 24.
		iconSize = ChatLayout.lineHeight - 2;
		if (iconSize % 2 == 1)
		{
			iconSize++;
		}
		if (firstLoad)
		{
			firstLoad = false;
		}
	}

	// Draws a node and its expanded children; returns the height used.
	private int drawNode(Canvas canvas, TreeNode node, int left, int top, boolean visible)
	{
		int consumed;
		if (node == null)
		{
			consumed = 0;
		}
		else if (destroyed)
		{
			consumed = 0;
		}
		else
		{
			// Files hang their connector a full iconSize left of the text column, and other rows
			// half of it.
			int lineX = left - iconSize / 2;
			if (node.type == 0)
			{
				lineX = left - iconSize;
			}
			node.height = -1;
			boolean onScreen = false;
			if (visible)
			{
				// A row counts as on screen when its first text line is not above y = 0. Rows
				// below the screen are cut off by the loop break further down instead.
				if (ChatLayout.lineHeight + top >= 0 || node.type == 0 && showThumbnails > 0 && node.hasThumbnail > 0 && top + 42 >= 0)
				{
					onScreen = true;
				}
				node.y = (short)top;
				// Thumbnail rows are at least 44 pixels tall and other rows two lines. With
				// lineHeight 20 a plain row is 40 and a thumbnail row 44; with lineHeight 30 both
				// are 60.
				if (node.type == 0 && showThumbnails > 0 && node.hasThumbnail > 0)
				{
					node.height = 44;
					if (ChatLayout.lineHeight * 2 > 44)
					{
						node.height = (short)(ChatLayout.lineHeight * 2);
					}
				}
				else
				{
					node.height = (short)(ChatLayout.lineHeight * 2);
				}
				node.x = (short)lineX;
				if (onScreen)
				{
					// An on-screen row provisionally spans to the viewport's right edge, and
					// drawNodeRow then narrows width to the text and size label. Off-screen rows
					// get -1, so no x falls inside them.
					node.width = (short)(viewport.left + viewport.width - node.x);
				}
				else
				{
					node.width = -1;
				}
				if (onScreen)
				{
					drawNodeRow(node, canvas);
					canvas.drawBitmap(horizontalLineIcon.bitmap, lineX - horizontalLineIcon.width, node.y + node.height / 2, null);
					if (node.type > 0)
					{
						if (node.children != null && node.expanded)
						{
							// The expander sits left of the horizontal connector, iconSize square
							// and centred on the row; findNodeAt accepts presses up to 1.5
							// lineHeight left of the row's x as hits on it.
							int buttonX = left - horizontalLineIcon.width - iconSize - iconSize / 2;
							minusIcon.drawable.setBounds(buttonX, node.y + node.height / 2 - iconSize / 2, iconSize + buttonX, node.y + node.height / 2 - iconSize / 2 + iconSize);
							minusIcon.drawable.draw(canvas);
						}
						else
						{
							int buttonX = left - horizontalLineIcon.width - iconSize - iconSize / 2;
							plusIcon.drawable.setBounds(buttonX, node.y + node.height / 2 - iconSize / 2, iconSize + buttonX, node.y + node.height / 2 - iconSize / 2 + iconSize);
							plusIcon.drawable.draw(canvas);
						}
					}
				}
			}
			else
			{
				// The root draws no row: it gets zero height and a negative width so it can never
				// be hit, and its children start at the given top.
				node.x = 0;
				node.width = -100;
				node.y = (short)top;
				node.height = 0;
			}
			if (TreeNode.hasVisibleChildren(node))
			{
				// The connector's span is computed with two-line rows even where thumbnail rows
				// are taller.
				int rowHeight = ChatLayout.lineHeight * 2;
				int blockBottom = TreeNode.blockBottom(node, rowHeight);
				int blockTop = TreeNode.blockTop(node, rowHeight);
				int blockSpan = blockBottom - blockTop;
				int lineLength;
				int lineY;
				// For a drawn row the line starts at its bottom edge; for the root it starts at
				// top plus half of blockTop and covers the block span minus blockTop.
				if (visible)
				{
					lineY = node.y + node.height;
					lineLength = blockSpan - TreeNode.blockTop(node.children[0], rowHeight) / 2;
				}
				else
				{
					lineY = blockTop / 2 + top;
					lineLength = blockSpan - blockTop;
				}
				if (node.type == 3)
				{
					int previousHeight = contentHeight;
					// Only the root sets contentHeight, so on each draw it measures the whole
					// expanded tree at two-line rows.
					contentHeight = TreeNode.blockHeight(node, rowHeight);
				}
				// Tiles are lineLength divided by tile height, rounded up: 130 pixels with
				// 40-pixel tiles is 3 whole tiles plus one for the remaining 10, so 4.
				int tiles = lineLength / verticalLineIcon.thumbHeight;
				if (lineLength % verticalLineIcon.thumbHeight != 0)
				{
					tiles++;
				}
				int clipTop;
				// When the line starts above y = 0, clipping starts at 0 and the length is cut by
				// the part above.
				if (lineY < 0)
				{
					clipTop = 0;
					lineLength -= 0 - lineY;
				}
				else
				{
					clipTop = lineY;
				}
				int clipBottom = lineLength + clipTop;
				if (clipBottom > viewport.top + viewport.height)
				{
					clipBottom = viewport.top + viewport.height;
				}
				int clipStart = clipTop < viewport.top ? viewport.top : clipTop;
				// The vertical line is clipped to its own span inside the viewport. The REPLACE
				// below widens the clip again to the viewport so later rows are not cut.
				canvas.clipRect(viewport.left, clipStart, viewport.left + viewport.width, clipBottom, Region.Op.INTERSECT);
				for (int tile = 0; tile < tiles; tile++)
				{
					if (lineY < clipBottom && verticalLineIcon.thumbHeight + lineY > 0)
					{
						canvas.drawBitmap(verticalLineIcon.bitmap, left, lineY, null);
					}
					lineY += verticalLineIcon.thumbHeight;
				}
				canvas.clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height, Region.Op.REPLACE);
			}
			int childLeft = horizontalLineIcon.width + left + iconSize;
			int childTop = node.y + node.height;
			if (node.type > 0 && node.expanded && node.children != null)
			{
				for (int item = 0; item < node.children.length; item++)
				{
					// Siblings stop being laid out once the running top reaches the screen height,
					// and consumed then covers only the rows laid out.
					childTop += drawNode(canvas, node.children[item], childLeft, childTop, true);
					if (childTop >= ChatLayout.screenHeight)
					{
						break;
					}
				}
			}
			consumed = childTop - top;
		}
		return consumed;
	}

	// Hit test: selects a row or toggles a directory when its expander is pressed.
	private TreeNode findNodeAt(TreeNode node, int x, int y)
	{
		// Rows are tested against the rectangles recorded by the last drawNode, so results follow
		// what was drawn.
		if (y >= node.y && y < node.y + node.height)
		{
			if (x >= node.x && x < node.x + node.width)
			{
				selectedFileNode = node;
				hitFound = true;
			}
			else
			{
				// A press left of the row within 1.5 lineHeight toggles a directory: with
				// lineHeight 20 and node.x 100, x from 70 to 99 counts.
				if (node.type > 0 && x < node.x && x >= node.x - ChatLayout.lineHeight - ChatLayout.lineHeight / 2)
				{
					node.expanded = !node.expanded;
					if (!node.expanded)
					{
						try
						{
							// loadingItem is set before queueing. The worker releases it when it
							// frees the queued node's thumbnails.
							synchronized (this)
							{
								loadingItem = node;
							}
							enqueueCollapse(node);
						}
						catch (Throwable ignore)
						{
						}
					}
					TT365.mainView.frameCounter = 0;
					// A folder's children are listed on its first opening only. When a collapsed
					// folder is, by TreeNode.isRelated, related to the selection held at press
					// time, the folder becomes the selection.
					if (node.expanded && node.children == null)
					{
						loadChildren(node);
					}
					else if (!node.expanded && pressedNode != null && TreeNode.isRelated(node, pressedNode))
					{
						selectedFileNode = node;
					}
					hitFound = true;
					if (selectionListener != null)
					{
						lastSelected = selectedFileNode;
						selectionListener.onFileSelected(selectedFileNode);
					}
				}
				// A toggle or a miss beside the row returns null; hitFound tells the caller
				// whether to stop searching.
				node = null;
			}
		}
		else
		{
			// Presses outside this row's height descend into expanded children in order and stop
			// at the first hit or toggle.
			if (node.type > 0 && node.expanded && node.children != null && node.children.length > 0)
			{
				for (int index = 0; index < node.children.length; index++)
				{
					TreeNode found = findNodeAt(node.children[index], x, y);
					if (found != null)
					{
						return found;
					}
					if (hitFound)
					{
						return null;
					}
				}
			}
			node = null;
		}
		return node;
	}

	/**
	 * Recycles the thumbnail of the node and of every descendant while keeping the tree's
	 * structure. An error stops the walk of that node's own subtree only.
	 */
	private void releaseNode(TreeNode node)
	{
		if (node != null)
		{
			try
			{
				if (node.image != null)
				{
					BitmapHolder.recycle(node.image);
					node.image = null;
				}
				if (node.children != null)
				{
					for (int index = 0; index < node.children.length; index++)
					{
						releaseNode(node.children[index]);
					}
				}
			}
			catch (Throwable ignore)
			{
			}
		}
	}

	/**
	 * Draws one row (icon, name, and for files a size in KB) and sets node.width to its measured
	 * extent, which findNodeAt and onRelease then test against. It also widens maxTextX2, which
	 * draw turns into contentWidth.
	 */
	private void drawNodeRow(TreeNode node, Canvas canvas)
	{
		StringBuffer sbuf = new StringBuffer();
		sbuf.setLength(0);
		sbuf.append(node.name);
		short left = node.x;
		short top = node.y;
		Paint textPaint = ChatLayout.getSizePaint();
		int sizeIndex = ChatLayout.getSizeIndex();
		Paint sizePaint = ChatLayout.paints[sizeIndex];
		BitmapHolder icon;
		int iconSide;
		// Drives and folders use drawables sized to half a line, but at least 16 pixels.
		if (node.type == 2)
		{
			icon = drive;
			iconSide = ChatLayout.lineHeight / 2;
			if (iconSide < 16)
			{
				iconSide = 16;
			}
		}
		else if (node.type == 1)
		{
			if (node.expanded)
			{
				icon = openFolder;
			}
			else
			{
				icon = folder;
			}
			iconSide = ChatLayout.lineHeight / 2;
			if (iconSide < 16)
			{
				iconSide = 16;
			}
		}
		else if (node.type == 0 && showThumbnails > 0 && node.hasThumbnail > 0)
		{
			icon = node.image;
			iconSide = 16;
			// A file row whose thumbnail is not loaded yet is queued on every draw; run skips
			// later duplicates because it gives the node an image holder before loading.
			if (node.image == null && listKind != 3 && node != null)
			{
				// queue the thumbnail for the loader thread
				try
				{
					synchronized (thumbnailQueue)
					{
						thumbnailQueue.add(node);
					}
					synchronized (this)
					{
						notify();
					}
				}
				catch (Throwable ignore)
				{
				}
			}
		}
		else
		{
			icon = null;
			iconSide = 16;
		}
		boolean hasIcon;
		int textX;
		if (icon != null)
		{
			// A loaded file bitmap puts the text at its width plus 5, and a drawable at iconSide
			// plus 5.
			if (node.type == 0 && icon.bitmap != null)
			{
				textX = icon.width + 5 + left;
				textLeft = icon.width;
				hasIcon = true;
			}
			else if (icon.drawable != null)
			{
				textLeft = iconSide;
				textX = iconSide + 5 + left;
				hasIcon = true;
			}
			else
			{
				hasIcon = false;
				textX = left;
			}
		}
		else
		{
			hasIcon = false;
			textX = left;
		}
		// Folders and drives without an icon still indent their text by 21 pixels.
		if (!hasIcon && node.type > 0)
		{
			textX += 21;
			textLeft = 16;
		}
		// Row width runs from x to the end of the name plus 1; for files it also covers the size
		// label, 3 pixels and half a line.
		node.width = (short)(int)(textX - left + textPaint.measureText(sbuf.toString()) + 1.0F);
		String kb;
		if (node.type == 0)
		{
			// Size is rounded to the nearest kilobyte: 1536 bytes gives (1536 + 512) / 1024 = 2KB
			// and 511 bytes gives 0KB. A node without a file shows 0KB.
			int kilobytes = (int)(((node.file != null ? node.file.length() : 0L) + 512L) / 1024L);
			kb = kilobytes + "KB";
			node.width += (int)sizePaint.measureText(kb) + 3 + ChatLayout.lineHeight / 2;
		}
		else
		{
			kb = null;
		}
		textPaint.setARGB(255, 0, 0, 0);
		// The selected row gets a blue rectangle with white text, padded 2 pixels on each side
		// without an active press and 3 pixels during one.
		if (selectedFileNode != null && selectedFileNode == node)
		{
			textPaint.setARGB(255, 0, 0, 255);
			if (pressX == -1)
			{
				canvas.drawRect(node.x - 2, node.y, node.x - 2 + node.width + 4, node.y + node.height, textPaint);
			}
			else
			{
				canvas.drawRect(left - 3, node.y, left - 3 + node.x + node.width - left + 6, node.y + node.height, textPaint);
			}
			textPaint.setARGB(255, 255, 255, 255);
		}
		if (icon != null)
		{
			if (node.type == 0 && icon.bitmap != null)
			{
				canvas.drawBitmap(icon.bitmap, left, (node.height - icon.height) / 2 + top, null);
			}
			else if (icon.drawable != null)
			{
				icon.drawable.setBounds(left, (node.height - iconSide) / 2 + top, left + iconSide, (node.height - iconSide) / 2 + top + iconSide);
				icon.drawable.draw(canvas);
			}
		}
		canvas.drawText(sbuf.toString(), textX, top + 2 + ChatLayout.lineHeight, textPaint);
		int textWidth = (int)textPaint.measureText(sbuf.toString());
		// Adding scrollX back makes maxTextX2 a content width that does not depend on horizontal
		// scrolling.
		int right = textX - scrollX + textWidth + 3 + ChatLayout.lineHeight / 2;
		if (kb != null)
		{
			if (selectedFileNode != null && selectedFileNode == node)
			{
				sizePaint.setARGB(255, 255, 255, 255);
			}
			else
			{
				sizePaint.setARGB(255, 0, 0, 0);
			}
			canvas.drawText(kb, textWidth + textX + ChatLayout.lineHeight / 2, top + 2 + ChatLayout.lineHeight, sizePaint);
			right += (int)sizePaint.measureText(kb) + 3;
		}
		if (maxTextX2 < right)
		{
			maxTextX2 = right;
		}
	}

	// Frees the thumbnails below a collapsed node.
	private void clearChildren(TreeNode node)
	{
		if (node != null)
		{
			try
			{
				if (node.children != null)
				{
					for (int index = 0; index < node.children.length; index++)
					{
						if (node.children[index] != null)
						{
							// Each descendant's image is recycled and cleared before the
							// recursion, and imagesLoaded is reset on every visited node; the
							// collapsed node's own image is kept.
							AnimatedImage.recycleFrame(node.children[index].image);
							node.children[index].image = null;
						}
					}
					for (int index = 0; index < node.children.length; index++)
					{
						if (node.children[index] != null)
						{
							clearChildren(node.children[index]);
						}
					}
				}
				node.imagesLoaded = false;
			}
			catch (Throwable ignore)
			{
			}
		}
	}

	/**
	 * Re-sorts every loaded children array in the subtree by the current filesFirst, leaving
	 * arrays of one element as they are. saveSettings uses it when only the order option changed.
	 */
	private void sortChildren(TreeNode node)
	{
		if (node != null && node.children != null)
		{
			if (node.children.length >= 2)
			{
				new NodeSorter(node.children).sort(filesFirst == 0);
			}
			for (int index = 0; index < node.children.length; index++)
			{
				sortChildren(node.children[index]);
			}
		}
	}

	/**
	 * Queues a collapsed node so run frees its subtree's thumbnails, then wakes the worker through
	 * this object's monitor.
	 */
	private void enqueueCollapse(TreeNode node)
	{
		if (node != null)
		{
			try
			{
				synchronized (rowUpdateQueue)
				{
					rowUpdateQueue.add(node);
				}
				synchronized (this)
				{
					notify();
				}
			}
			catch (Throwable ignore)
			{
			}
		}
	}

	/**
	 * Handles a completed tap on a row. A directory toggles as with an expander press, but it also
	 * redraws at once and reports the selection. A file is reported to selectionListener as opened
	 * and passed to fileOpener as an ImageInfo, after which its path is saved for the next
	 * construction. The method always returns false.
	 */
	private boolean activateNode(TreeNode node)
	{
		if (node.type > 0)
		{
			node.expanded = !node.expanded;
			if (!node.expanded)
			{
				try
				{
					synchronized (this)
					{
						loadingItem = node;
					}
					enqueueCollapse(node);
				}
				catch (Throwable ignore)
				{
				}
			}
			TT365.mainView.frameCounter = 0;
			// Unlike findNodeAt, every expand calls loadChildren, which returns at once when
			// children are already loaded.
			if (node.expanded)
			{
				loadChildren(node);
			}
			else if (!node.expanded && pressedNode != null && TreeNode.isRelated(node, pressedNode))
			{
				selectedFileNode = node;
			}
			invalidateView();
			if (selectionListener != null)
			{
				try
				{
					lastSelected = selectedFileNode;
					selectionListener.onFileSelected(selectedFileNode);
				}
				catch (Throwable ignore)
				{
				}
			}
		}
		else
		{
			try
			{
				if (selectionListener != null)
				{
					lastSelected = node;
					lastChosenFile = node;
					selectionListener.onFileOpened(node);
				}
				if (fileOpener != null)
				{
					lastActedImage = node;
					ImageInfo info = new ImageInfo();
					info.file = node.file;
					info.caption = node.name;
					fileOpener.onImageLoaded(info, 1, 100, true);
					ListFileStore.writeChain(node, "filetree2.ser" + listKind);
				}
			}
			catch (Throwable t1)
			{
				t1.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Drops a node with a loaded parent from the parent's children array by identity and recycles
	 * its thumbnail; a node not in the array leaves it unchanged. Example: removing index 2 of 5
	 * copies 0..1, then 3..4 into 2..3.
	 */
	private static void removeNode(TreeNode node)
	{
		if (node != null)
		{
			try
			{
				TreeNode parent = node.parent;
				if (parent != null && parent.type > 0 && parent.children != null)
				{
					int selectedIndex = -1;
					for (int k = 0; k < parent.children.length; k++)
					{
						if (parent.children[k] != null && parent.children[k] == node)
						{
							selectedIndex = k;
							break;
						}
					}
					if (selectedIndex != -1)
					{
						TreeNode[] remaining = new TreeNode[parent.children.length - 1];
						if (selectedIndex > 0)
						{
							System.arraycopy(parent.children, 0, remaining, 0, selectedIndex);
						}
						if (selectedIndex < parent.children.length - 1)
						{
							System.arraycopy(parent.children, selectedIndex + 1, remaining, selectedIndex, parent.children.length - selectedIndex - 1);
						}
						parent.children = remaining;
					}
					if (node.image != null)
					{
						BitmapHolder.recycle(node.image);
					}
				}
			}
			catch (Throwable t1)
			{
				t1.printStackTrace();
			}
		}
	}

	// Lists a directory into child nodes, applying the current filters.
	private boolean loadChildren(TreeNode parent)
	{
		boolean loaded = false;
		// Only directories and roots without children are listed. It returns true only when it
		// filled children, so a loaded folder is not listed again until the tree is rebuilt.
		if (parent.type > 0 && parent.children == null)
		{
			// A node without a file becomes an empty, expanded folder.
			if (parent.file == null)
			{
				parent.children = new TreeNode[0];
				parent.expanded = true;
				return true;
			}
			File[] files = parent.file.listFiles();
			// listFiles returns null for an unreadable folder, and that case and an empty folder
			// both yield an empty array.
			if (files != null && files.length > 0)
			{
				ArrayList fileItems = new ArrayList();
				ArrayList dirs = new ArrayList();
				for (int l = 0; l < files.length; l++)
				{
					// Directories are kept whatever the filters say.
					if (files[l].isDirectory())
					{
						dirs.add(files[l]);
					}
					else
					{
						long fileSize = files[l].length();
						// Kinds 0 and 1 share the image filter. With imagesOnly off every file is
						// kept with an empty hint, which later means no thumbnail. With it on,
						// files under 20480000 bytes are kept only when readMimeType returns a
						// type, which is stored as the hint.
						if (listKind <= 1)
						{
							if (imagesOnly == 0)
							{
								try
								{
									ImageInfo item = new ImageInfo();
									item.caption = files[l].getName();
									item.hint = "";
									item.file = files[l];
									fileItems.add(item);
								}
								catch (Throwable ignore)
								{
								}
							}
							else if (fileSize < 20480000L)
							{
								String mimeType = BitmapHolder.readMimeType(files[l].getAbsolutePath());
								if (mimeType != null)
								{
									ImageInfo item = new ImageInfo();
									item.caption = files[l].getName();
									item.hint = mimeType;
									item.file = files[l];
									fileItems.add(item);
								}
							}
						}
						else if (listKind == 2)
						{
							if (videosOnly == 0)
							{
								try
								{
									ImageInfo item = new ImageInfo();
									item.caption = files[l].getName();
									item.hint = "";
									item.file = files[l];
									fileItems.add(item);
								}
								catch (Throwable ignore)
								{
								}
							}
							else if (videoByExtension > 0)
							{
								String name = files[l].getName();
								int lastDot = name.lastIndexOf('.');
								String ext;
								if (lastDot != -1)
								{
									ext = name.substring(lastDot + 1).toUpperCase();
								}
								else
								{
									ext = null;
								}
								boolean isVideo = AudioFormats.isVideoFormat(ext);
								if (!isVideo)
								{
									ext = null;
								}
								if (isVideo && ext != null)
								{
									try
									{
										ImageInfo item = new ImageInfo();
										item.caption = files[l].getName();
										item.hint = ext;
										item.file = files[l];
										fileItems.add(item);
									}
									catch (Throwable ignore)
									{
									}
								}
							}
						}
						else if (listKind == 3)
						{
							if (audioOnly == 0)
							{
								try
								{
									ImageInfo item = new ImageInfo();
									item.caption = files[l].getName();
									item.hint = "";
									item.file = files[l];
									fileItems.add(item);
								}
								catch (Throwable ignore)
								{
								}
							}
							else if (audioByExtension > 0)
							{
								String name = files[l].getName();
								int lastDot = name.lastIndexOf('.');
								String ext;
								if (lastDot != -1)
								{
									ext = name.substring(lastDot + 1).toUpperCase();
								}
								else
								{
									ext = null;
								}
								boolean isAudio = AudioFormats.isAudioFormat(ext);
								if (!isAudio)
								{
									ext = null;
								}
								if (isAudio && ext != null)
								{
									try
									{
										ImageInfo item = new ImageInfo();
										item.caption = files[l].getName();
										item.hint = ext;
										item.file = files[l];
										fileItems.add(item);
									}
									catch (Throwable ignore)
									{
									}
								}
							}
						}
					}
				}

				int fileCount = fileItems.size();
				int dirCount = dirs.size();
				// Files fill the array first and directories after them, and NodeSorter then
				// reorders the whole array by filesFirst.
				TreeNode[] children = new TreeNode[fileCount + dirCount];
				int next = 0;
				for (int n = 0; n < fileCount; n++)
				{
					ImageInfo item = (ImageInfo)fileItems.get(n);
					children[next] = new TreeNode();
					children[next].name = item.caption;
					children[next].file = item.file;
					if (item.frames != null && item.frames.frames != null && item.frames.frames.length > 0)
					{
						children[next].image = item.frames.frames[0];
					}
					else
					{
						children[next].image = null;
					}
					children[next].type = 0;
					// A non-empty hint marks a file for thumbnails, except in the audio list.
					if (listKind != 3 && item.hint != null && !item.hint.equals(""))
					{
						children[next].hasThumbnail = 1;
					}
					else
					{
						children[next].hasThumbnail = 0;
					}
					children[next].parent = parent;
					next++;
				}
				for (int n = 0; n < dirCount; n++)
				{
					File dir = (File)dirs.get(n);
					children[next] = new TreeNode();
					children[next].name = dir.getName();
					children[next].file = dir;
					children[next].type = 1;
					children[next].parent = parent;
					next++;
				}
				NodeSorter sorter = new NodeSorter(children);
				sorter.sort(filesFirst == 0);
				parent.children = children;
			}
			else
			{
				parent.children = new TreeNode[0];
			}
			// Listing marks the node expanded, so callers that list a folder also open it.
			parent.expanded = true;
			loaded = true;
		}
		return loaded;
	}

	// Applies the popup menu choices and stores them when they differ from the saved ones.
	private boolean saveSettings()
	{
		File settingsFile;
		try
		{
			// Runs only while the menu is open, and closes it. It returns false when the menu was
			// already closed and true otherwise, even when writing fails.
			if (!popupMenu.dragging)
			{
				return false;
			}
			popupMenu.dragging = false;
			boolean filterChanged;
			boolean orderChanged;
			if (listKind == 1)
			{
				int newShowThumbnails = popupMenu.checked[0] ? 1 : 0;
				int newFilesFirst = popupMenu.checked[1] ? 1 : 0;
				int newImagesOnly = popupMenu.checked[2] ? 1 : 0;
				// In the image list a change to thumbnails alone counts as neither a filter nor an
				// order change, and the next draw picks it up. The video list treats a thumbnail
				// change as a filter change.
				filterChanged = imagesOnly != newImagesOnly;
				orderChanged = filesFirst != newFilesFirst;
				showThumbnails = (byte)newShowThumbnails;
				filesFirst = (byte)newFilesFirst;
				imagesOnly = (byte)newImagesOnly;
				// Turning the type filter on resets vertical scroll to the top.
				if (newImagesOnly == 1)
				{
					scrollY = 0;
				}
			}
			else if (listKind == 2)
			{
				int newShowThumbnails = popupMenu.checked[0] ? 1 : 0;
				int newFilesFirst = popupMenu.checked[1] ? 1 : 0;
				int newVideosOnly = popupMenu.checked[2] ? 1 : 0;
				int newVideoByExtension = popupMenu.checked[3] ? 1 : 0;
				filterChanged = !(showThumbnails == newShowThumbnails && videosOnly == newVideosOnly && videoByExtension == newVideoByExtension);
				orderChanged = filesFirst != newFilesFirst;
				showThumbnails = (byte)newShowThumbnails;
				filesFirst = (byte)newFilesFirst;
				videosOnly = (byte)newVideosOnly;
				videoByExtension = (byte)newVideoByExtension;
				if (videosOnly == 1)
				{
					scrollY = 0;
				}
			}
			else if (listKind == 3)
			{
				int newFilesFirst = popupMenu.checked[0] ? 1 : 0;
				int newAudioOnly = popupMenu.checked[1] ? 1 : 0;
				int newAudioByExtension = popupMenu.checked[2] ? 1 : 0;
				filterChanged = !(audioOnly == newAudioOnly && audioByExtension == newAudioByExtension);
				orderChanged = filesFirst != newFilesFirst;
				filesFirst = (byte)newFilesFirst;
				audioOnly = (byte)newAudioOnly;
				audioByExtension = (byte)newAudioByExtension;
				if (audioOnly == 1)
				{
					scrollY = 0;
				}
			}
			else
			{
				orderChanged = false;
				filterChanged = false;
			}
			// An order-only change re-sorts the loaded tree in place. A filter change rebuilds
			// every root, which drops loaded folders and thumbnails, and then re-expands the saved
			// path.
			if (orderChanged && !filterChanged)
			{
				sortChildren(treeRoot);
			}
			else if (filterChanged)
			{
				rebuildRoots();
				restoreSelection();
			}
			try
			{
				boolean changed = false;
				// Writing is skipped when the settings version and all seven flags equal their
				// saved copies.
				if (TT365.savedSettingsVersion != TT365.settingsVersion)
				{
					changed = true;
				}
				else if (savedShowThumbnails != showThumbnails)
				{
					changed = true;
				}
				else if (savedFilesFirst != filesFirst)
				{
					changed = true;
				}
				else if (savedImagesOnly != imagesOnly)
				{
					changed = true;
				}
				else if (savedVideosOnly != videosOnly)
				{
					changed = true;
				}
				else if (savedVideoByExtension != videoByExtension)
				{
					changed = true;
				}
				else if (savedAudioOnly != audioOnly)
				{
					changed = true;
				}
				else if (savedAudioByExtension != audioByExtension)
				{
					changed = true;
				}
				if (!changed)
				{
					return true;
				}
				settingsFile = new File(TT365.appDir, "TT365_ChatSend.txt");
				if (!settingsFile.exists())
				{
					settingsFile.createNewFile();
				}
			}
			catch (Throwable ignore)
			{
				return true;
			}
		}
		catch (Throwable t1)
		{
			t1.printStackTrace();
			return true;
		}
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(settingsFile);
			// Eight bytes in this order: settings version, showThumbnails, filesFirst, imagesOnly,
			// videosOnly, videoByExtension, audioOnly, audioByExtension. The saved copies are
			// updated only after the write and flush succeed.
			byte[] settings = {TT365.settingsVersion, showThumbnails, filesFirst, imagesOnly, videosOnly, videoByExtension, audioOnly, audioByExtension};
			fos.write(settings, 0, settings.length);
			fos.flush();
			TT365.savedSettingsVersion = TT365.settingsVersion;
			savedShowThumbnails = showThumbnails;
			savedFilesFirst = filesFirst;
			savedImagesOnly = imagesOnly;
			savedVideosOnly = videosOnly;
			savedVideoByExtension = videoByExtension;
			savedAudioOnly = audioOnly;
			savedAudioByExtension = audioByExtension;
		}
		catch (Throwable ignore)
		{
		}
		try
		{
			FileUtil.syncAndClose(fos);
		}
		catch (Throwable ignore)
		{
		}
		return true;
	}

	/**
	 * Releases the old tree's thumbnails and builds a new root. In MODE_STORAGE_ROOT the roots are
	 * external storage, data, download cache and the system root. Otherwise they are external
	 * storage when TT365.hasExternalStorage is set, then the app files directory. Each root is
	 * named by its File's string form, and is listed and expanded at once.
	 */
	private void rebuildRoots()
	{
		if (treeRoot != null)
		{
			releaseNode(treeRoot);
			treeRoot = null;
		}
		File[] roots;
		if (listMode == MODE_STORAGE_ROOT)
		{
			roots = new File[4];
			roots[0] = Environment.getExternalStorageDirectory();
			externalRootDir = roots[0];
			roots[1] = Environment.getDataDirectory();
			roots[2] = Environment.getDownloadCacheDirectory();
			roots[3] = Environment.getRootDirectory();
		}
		else
		{
			roots = new File[TT365.hasExternalStorage ? 2 : 1];
			int index;
			if (TT365.hasExternalStorage)
			{
				roots[0] = Environment.getExternalStorageDirectory();
				externalRootDir = roots[0];
				index = 1;
			}
			else
			{
				index = 0;
			}
			roots[index] = TT365.instance.getFilesDir();
			appFilesDir = roots[index];
		}
		TreeNode root;
		if (roots.length > 0)
		{
			root = new TreeNode();
			TreeNode[] children = new TreeNode[roots.length];
			for (int n = 0; n < roots.length; n++)
			{
				children[n] = new TreeNode();
				children[n].file = roots[n];
				children[n].name = roots[n].toString();
				children[n].type = 2;
				children[n].children = null;
				loadChildren(children[n]);
				children[n].expanded = true;
			}
			root.children = children;
			root.type = 3;
			root.expanded = true;
		}
		else
		{
			root = null;
		}
		treeRoot = root;
	}

	// Expands the tree along the saved path and returns the deepest node reached.
	private TreeNode restoreSelection()
	{
		// Each name is matched in order against the current node's children, and a match is
		// listed, expanded and becomes the current node. The walk stops at the first name without
		// a match and returns the deepest node reached, which is the root when the first name
		// fails; an empty or null path returns null.
		if (hierarchyStack != null && hierarchyStack.size() > 0)
		{
			TreeNode node = treeRoot;
			for (int i = 0; i < hierarchyStack.size(); i++)
			{
				String part = (String)hierarchyStack.get(i);
				boolean found = false;
				if (node != null && node.children != null)
				{
					for (int k = 0; k < node.children.length; k++)
					{
						if (part.equals(node.children[k].name))
						{
							node = node.children[k];
							loadChildren(node);
							node.expanded = true;
							found = true;
							break;
						}
					}
				}
				if (!found)
				{
					return node;
				}
			}
			return node;
		}
		return null;
	}

	/**
	 * Resetting scrollDirection to 0 makes draw show no scroll bar until onDrag picks an axis
	 * again.
	 */
	@Override
	public void layoutTopBox()
	{
		scrollDirection = 0;
	}

	/**
	 * Starts a touch. With the popup open, a press inside goes to the menu, while a press outside
	 * applies the settings, closes the menu and sets suppressTap so the rest of the gesture is
	 * ignored. Otherwise it hit-tests the roots, then redraws fully when the selection changed or
	 * repaints only the pressed row, and arms scrolling.
	 */
	public void onPress(int clickX, int clickY)
	{
		try
		{
			pointerDown = true;
			moved = false;
			if (popupMenu != null && popupMenu.dragging)
			{
				if (popupMenu.bounds.containsPoint(clickX, clickY))
				{
					popupMenu.onTouchDown(clickX, clickY);
				}
				else
				{
					suppressTap = true;
					saveSettings();
					invalidateView();
				}
			}
			else
			{
				// The old selection moves to pressedNode and the selection is cleared, so
				// findNodeAt sets it again only when the press lands on a row.
				pressedNode = selectedFileNode;
				pressX = clickX;
				pressY = clickY;
				hitFound = false;
				selectedFileNode = null;
				lastX = clickX;
				lastY = clickY;
				scrolling = false;
				dragging = false;
				TreeNode foundNode = null;
				for (int n1 = 0; n1 < treeRoot.children.length; n1++)
				{
					foundNode = findNodeAt(treeRoot.children[n1], clickX, clickY);
					if (foundNode != null)
					{
						break;
					}
					if (hitFound)
					{
						break;
					}
				}
				hitNode = null;
				boolean changed;
				if (foundNode != null)
				{
					hitNode = foundNode;
					changed = false;
				}
				else
				{
					changed = hitFound;
				}
				// Any difference between the selection before and after the press, including
				// gaining or losing one, needs a full redraw.
				if (pressedNode == null && selectedFileNode != null)
				{
					changed = true;
				}
				else if (pressedNode != null && selectedFileNode == null)
				{
					changed = true;
				}
				else if (pressedNode != selectedFileNode)
				{
					changed = true;
				}
				if (changed)
				{
					invalidateView();
				}
				else if (hitNode != null)
				{
					// redraw only the pressed row
					TreeNode node = hitNode;
					if (node.width > 0 && node.height > 0)
					{
						boolean locked = false;
						Canvas canvas = null;
						try
						{
							// The row rectangle, padded 2 pixels left and right, is clipped to the
							// viewport, and the canvas is locked and posted only when the clipped
							// area is not empty.
							int left = node.x - 2;
							int right = node.x + node.width + 2;
							int top = node.y;
							int bottom = node.y + node.height;
							if (left < viewport.left)
							{
								left = viewport.left;
							}
							if (right > viewport.left + viewport.width)
							{
								right = viewport.left + viewport.width;
							}
							if (top < viewport.top)
							{
								top = viewport.top;
							}
							if (bottom > viewport.top + viewport.height)
							{
								bottom = viewport.top + viewport.height;
							}
							if (left < right && top < bottom)
							{
								canvas = TT365.mainView.holder.lockCanvas(new Rect(left, top, right, bottom));
								if (canvas != null)
								{
									locked = true;
									drawNodeRow(node, canvas);
								}
							}
						}
						catch (Throwable ignore)
						{
						}
						if (locked)
						{
							try
							{
								TT365.mainView.holder.unlockCanvasAndPost(canvas);
							}
							catch (Throwable ignore)
							{
							}
						}
					}
				}
				if (!moved)
				{
					screenActive = TT365.scroller.beginSession(this);
					// Scrolling is armed only when content exceeds the viewport in either
					// direction or is already scrolled. The press becomes the scroller's first
					// point, with flags 0 and time index 0.
					if (contentHeight > viewport.height || contentWidth > viewport.width || scrollY < 0 || scrollX < 0)
					{
						lastY = clickY;
						dragging = false;
						scrolling = true;
						TT365.scroller.setAxis(2);
						gestureStartTime = System.currentTimeMillis();
						Layout gp = new Layout();
						gp.flags = 0;
						gp.left = clickX;
						gp.top = clickY;
						gp.index = 0;
						TT365.scroller.addPoint(gp);
					}
				}
			}
		}
		catch (Throwable t1)
		{
			t1.printStackTrace();
		}
	}

	/**
	 * Stores the rectangle used for drawing, clipping, scroll clamping and menu placement.
	 */
	public void setViewport(int x, int y, int width, int height)
	{
		if (viewport.left != x || viewport.top != y || viewport.width != width || viewport.height != height)
		{
			viewport.left = x;
			viewport.top = y;
			viewport.width = width;
			viewport.height = height;
		}
	}

	/**
	 * Menu callback. The last label applies the settings and closes the menu, and any other valid
	 * index toggles its check mark. In the video list, checking the by-extension item also checks
	 * videos-only, because loadChildren reads videoByExtension only when videosOnly is on.
	 */
	@Override
	public void onItemClick(int itemnumber, String itemstring, Object itemOBJ)
	{
		if (itemnumber == popupMenu.labels.length - 1)
		{
			saveSettings();
			invalidateView();
		}
		else if (itemnumber < popupMenu.checked.length && itemnumber >= 0)
		{
			popupMenu.checked[itemnumber] = !popupMenu.checked[itemnumber];
			if (listKind == 2 && itemnumber != 0 && itemnumber != 2 && itemnumber == 3 && popupMenu.checked[3])
			{
				popupMenu.checked[2] = true;
			}
			popupMenu.redraw();
		}
		else
		{
			saveSettings();
			invalidateView();
		}
	}

	/**
	 * Paints the background, the tree, a scroll bar while scrolling, and the popup when open. It
	 * starts the worker thread when rowUpdaterThread is null.
	 */
	public void draw(Canvas canvas)
	{
		try
		{
			if (!destroyed)
			{
				// Icons load lazily on the first draw, when TT365.mainView's assets are used.
				// destroy recycles them and sets them to null, so a later draw reloads them.
				if (verticalLineIcon == null && !destroyed)
				{
					// iconColumnWidth is at least lineHeight + 20.
					iconColumnWidth = ChatLayout.lineHeight + ChatLayout.lineHeightBelow1 * 2 / 3;
					if (iconColumnWidth < ChatLayout.lineHeight + 20)
					{
						iconColumnWidth = ChatLayout.lineHeight + 20;
					}
					verticalLineIcon = new BitmapHolder();
					horizontalLineIcon = new BitmapHolder();
					plusIcon = new BitmapHolder();
					minusIcon = new BitmapHolder();
					drive = new BitmapHolder();
					folder = new BitmapHolder();
					openFolder = new BitmapHolder();
					BitmapHolder.loadFromAssets(verticalLineIcon, TT365.mainView.getResources().getAssets(), "images/vvline.png", 1);
					BitmapHolder.loadFromAssets(horizontalLineIcon, TT365.mainView.getResources().getAssets(), "images/vhline.png", 1);
					BitmapHolder.loadFromAssets(plusIcon, TT365.mainView.getResources().getAssets(), "images/plus.png", 1);
					BitmapHolder.loadFromAssets(minusIcon, TT365.mainView.getResources().getAssets(), "images/minus.png", 1);
					BitmapHolder.loadFromAssets(drive, TT365.mainView.getResources().getAssets(), "filetree/iimages/drive.png", 1);
					BitmapHolder.loadFromAssets(folder, TT365.mainView.getResources().getAssets(), "filetree/iimages/dir.png", 1);
					BitmapHolder.loadFromAssets(openFolder, TT365.mainView.getResources().getAssets(), "filetree/iimages/opdir.png", 1);
				}

				// The clip is reset to the whole screen, narrowed to the viewport for the tree,
				// and reset again afterwards so the popup can draw outside the viewport.
				canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
				if (!destroyed)
				{
					Paint paint = ChatLayout.getSizePaint();
					paint.setARGB(255, 255, 255, 240);
					canvas.drawRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height, paint);
					int viewLeft = viewport.left;
					int viewTop = viewport.top;
					if (treeRoot != null)
					{
						int rootTop = viewport.top + scrollY;
						// Roots start 7 pixels plus half an expander right of the viewport edge,
						// shifted by the scroll offsets.
						int rootLeft = viewport.left + scrollX + 7 + iconSize / 2;
						canvas.clipRect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height, Region.Op.INTERSECT);
						try
						{
							maxTextX2 = 0;
							drawNode(canvas, treeRoot, rootLeft, rootTop, false);
							int previousWidth = contentWidth;
							contentWidth = maxTextX2;
							if (scrolling)
							{
								// A vertical bar shows when the axis is 2 or 3 and content is
								// taller than the viewport or already scrolled. Otherwise a
								// horizontal bar shows for axis 1 or 3 when content is wider.
								if (scrollDirection != 3 && scrollDirection != 2 || contentHeight <= viewport.height && scrollY >= 0)
								{
									if ((scrollDirection == 3 || scrollDirection == 1) && contentWidth > viewport.width && contentWidth > 0)
									{
										int barX = viewport.left + viewport.width * (0 - scrollX) / contentWidth;
										int barLength = viewport.width * viewport.width / contentWidth;
										int barWidth = TT365.getColumnCount();
										paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
										canvas.drawRect(barX, viewport.top + viewport.height - 1 - barWidth, barX + barLength, viewport.top + viewport.height - 1, paint);
									}
								}
								else if (contentHeight > 0)
								{
									// Bar position and length scale by viewport over content:
									// viewport height 400, content 1600 and scrollY -400 give a
									// bar starting 100 pixels down and 100 long. Its thickness
									// comes from TT365.getColumnCount.
									int barY = viewport.top + viewport.height * (0 - scrollY) / contentHeight;
									int barLength = viewport.height * viewport.height / contentHeight;
									int barWidth = TT365.getColumnCount();
									paint.setColor(new ArgbColor(ArgbColor.PALETTE_21, true).getArgb());
									canvas.drawRect(viewport.left + viewport.width - 1 - barWidth, barY, viewport.left + viewport.width - 1, barY + barLength, paint);
								}
							}
						}
						catch (Throwable t1)
						{
							t1.printStackTrace();
						}
						canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
					}
				}
				if (popupMenu != null && popupMenu.dragging)
				{
					popupMenu.draw(canvas);
				}
				if (rowUpdaterThread == null)
				{
					stopped = false;
					rowUpdaterThread = new Thread(this);
					rowUpdaterThread.start();
				}
			}
		}
		catch (Throwable t1)
		{
			t1.printStackTrace();
		}
	}

	/**
	 * Scroller callback with deltas in the Layout's width (x) and height (y); idx 2 scrolls
	 * vertically and idx 1 horizontally.
	 */
	@Override
	public void onItemAction(Layout gp, int idx)
	{
		if (gp != null)
		{
			int dx = gp.width;
			int dy = gp.height;
			if (dy != 0 || dx != 0)
			{
				boolean invalidated;
				if (idx == 2)
				{
					int newScrollY = scrollY + dy;
					// Clamped so content's bottom never rises above the viewport bottom and its
					// top never moves below 0. Example: viewport 400, content 1000, scrollY -550
					// and dy -100 give -650, corrected to 400 - 1000 = -600. Content shorter than
					// the viewport always clamps to 0.
					if (viewport.height - newScrollY > contentHeight)
					{
						newScrollY = viewport.height - contentHeight;
					}
					if (newScrollY > 0)
					{
						newScrollY = 0;
					}
					if (newScrollY != scrollY)
					{
						scrollY = newScrollY;
						invalidated = true;
					}
					else
					{
						invalidated = false;
					}
				}
				else if (idx == 1)
				{
					int newScrollX = dx + scrollX;
					if (viewport.width - newScrollX > contentWidth)
					{
						newScrollX = viewport.width - contentWidth;
					}
					if (newScrollX > 0)
					{
						newScrollX = 0;
					}
					if (newScrollX != scrollX)
					{
						scrollX = newScrollX;
						invalidated = true;
					}
					else
					{
						invalidated = false;
					}
				}
				else
				{
					invalidated = false;
				}
				if (invalidated)
				{
					TT365.mainView.frameCounter = 0;
					invalidateView();
				}
			}
		}
	}

	/**
	 * Removes a deleted file's row by name: first the last file opened, otherwise a sibling of it
	 * with that name. Nothing happens when no file has been opened through activateNode.
	 */
	public void onFileDeleted(File file)
	{
		if (lastChosenFile != null)
		{
			String sName = file.getName();
			if (sName.equals(lastChosenFile.name))
			{
				removeNode(lastChosenFile);
			}
			else
			{
				TreeNode parent = lastChosenFile.parent;
				TreeNode match = null;
				if (parent != null && parent.type > 0)
				{
					if (parent.children == null)
					{
						return;
					}
					for (int m = 0; m < parent.children.length; m++)
					{
						if (parent.children[m] != null && sName.equals(parent.children[m].name))
						{
							match = parent.children[m];
							break;
						}
					}
				}
				if (match != null)
				{
					removeNode(match);
				}
			}
		}
	}

	/**
	 * Turns an absolute path into hierarchyStack and expands it. Backslashes become slashes and a
	 * trailing slash is dropped. A prefix equal to the external storage or app files path becomes
	 * one whole first entry, matching a root node's name, and the rest is split at slashes.
	 * Example with external root /sd: /sd/DCIM/Camera gives /sd, DCIM, Camera.
	 */
	public void setPath(String relPath)
	{
		if (relPath != null)
		{
			try
			{
				hierarchyStack = new ArrayList();
				String rest = relPath.replace('\\', '/');
				if (rest.endsWith("/"))
				{
					rest = rest.substring(0, rest.length() - 1);
				}
				String sExt = Environment.getExternalStorageDirectory().getAbsolutePath();
				String sAs = TT365.instance.getFilesDir().getAbsolutePath();
				int pos = rest.indexOf('/');
				if (rest.startsWith(sExt))
				{
					pos = sExt.length();
				}
				else if (rest.startsWith(sAs))
				{
					pos = sAs.length();
				}
				// A path with no slash and no known prefix leaves hierarchyStack empty and
				// restores nothing.
				if (pos != -1)
				{
					for (; pos != -1; pos = rest.indexOf('/'))
					{
						String piece = rest.substring(0, pos);
						hierarchyStack.add(piece);
						pos++;
						rest = rest.substring(pos);
					}
					pos++;
					rest.substring(pos);
					// The loop leaves the text after the last slash in rest, and it is added as
					// the final entry.
					hierarchyStack.add(rest);
					restoreSelection();
				}
			}
			catch (Throwable t1)
			{
				t1.printStackTrace();
			}
		}
	}

	/**
	 * Prepends a node for parent/fname to the selected node's children, as a directory or a file.
	 * Nothing happens without a selection, and the new node is not sorted into place.
	 */
	public void addChild(String parent, String fname, boolean isDirectory)
	{
		if (selectedFileNode != null)
		{
			TreeNode[] old = selectedFileNode.children;
			int length;
			if (old != null)
			{
				length = old.length;
			}
			else
			{
				length = 0;
			}
			TreeNode[] cdn = new TreeNode[length + 1];
			if (length > 0)
			{
				System.arraycopy(old, 0, cdn, 1, length);
			}
			cdn[0] = new TreeNode();
			cdn[0].file = new File(parent + "/" + fname);
			cdn[0].name = fname;
			if (isDirectory)
			{
				cdn[0].type = 1;
			}
			else
			{
				cdn[0].type = 0;
			}
			selectedFileNode.children = cdn;
		}
	}

	/**
	 * Marks the view destroyed and the worker stopped, interrupts the worker, then recycles every
	 * thumbnail in the tree and the seven icon bitmaps. draw and drawNode check destroyed and
	 * paint nothing afterwards.
	 */
	public void destroy()
	{
		destroyed = true;
		stopped = true;
		try
		{
			notifyAll();
		}
		catch (Throwable ignore)
		{
		}
		try
		{
			rowUpdaterThread.interrupt();
		}
		catch (Throwable ignore)
		{
		}
		rowUpdaterThread = null;
		if (treeRoot != null)
		{
			releaseNode(treeRoot);
		}
		BitmapHolder.recycle(verticalLineIcon);
		verticalLineIcon = null;
		BitmapHolder.recycle(horizontalLineIcon);
		horizontalLineIcon = null;
		BitmapHolder.recycle(plusIcon);
		plusIcon = null;
		BitmapHolder.recycle(minusIcon);
		minusIcon = null;
		BitmapHolder.recycle(drive);
		drive = null;
		BitmapHolder.recycle(folder);
		folder = null;
		BitmapHolder.recycle(openFolder);
		openFolder = null;
	}

	/**
	 * Continues a touch; dx and dy are the current pointer coordinates and are compared with lastX
	 * and lastY. It is ignored after a press that closed the menu, and with the menu open it is
	 * forwarded while the menu reports touching.
	 */
	public void onDrag(int dx, int dy)
	{
		if (!suppressTap)
		{
			if (popupMenu != null && popupMenu.dragging)
			{
				if (popupMenu.touching)
				{
					popupMenu.onDrag(dx, dy);
				}
			}
			else
			{
				int distanceY;
				if (dy > lastY)
				{
					distanceY = dy - lastY;
				}
				else
				{
					distanceY = lastY - dy;
				}
				int distanceX;
				if (dx > lastX)
				{
					distanceX = dx - lastX;
				}
				else
				{
					distanceX = lastX - dx;
				}
				// Travel of one line height or more in either direction marks the gesture as
				// moved.
				if (distanceY >= ChatLayout.lineHeight || distanceX >= ChatLayout.lineHeight)
				{
					moved = true;
				}
				if (scrolling)
				{
					// Until an axis is chosen, lastX and lastY stay at the press point, so the
					// distances measure total travel. An axis is chosen only once travel reaches a
					// line height: horizontal when only width can scroll, vertical when only
					// height can, otherwise the larger movement decides, with ties going vertical.
					if (!dragging)
					{
						// pick the scroll axis from the first significant movement
						if (contentHeight <= viewport.height && scrollY >= 0 || contentWidth > viewport.width || scrollX < 0)
						{
							if (contentHeight <= viewport.height && scrollY >= 0 && (contentWidth > viewport.width || scrollX < 0))
							{
								if (distanceX < ChatLayout.lineHeight)
								{
									return;
								}
								scrollDirection = 1;
							}
							else
							{
								if (distanceY < ChatLayout.lineHeight && distanceX < ChatLayout.lineHeight)
								{
									return;
								}
								if (distanceY >= distanceX && (contentHeight > viewport.height || scrollY < 0))
								{
									scrollDirection = 2;
								}
								else if (contentWidth > viewport.width)
								{
									scrollDirection = 1;
								}
								else if (distanceY >= ChatLayout.lineHeight && (contentHeight > viewport.height || scrollY < 0))
								{
									scrollDirection = 2;
								}
								else
								{
									if (distanceX < ChatLayout.lineHeight || contentWidth <= viewport.width && scrollX >= 0)
									{
										return;
									}
									scrollDirection = 1;
								}
							}
						}
						else
						{
							if (distanceY < ChatLayout.lineHeight)
							{
								return;
							}
							scrollDirection = 2;
						}
						// Once an axis is set, the press turns into a scroll: press state and
						// selection are cleared so onRelease does not activate a row.
						TT365.scroller.setAxis(scrollDirection);
						dragging = true;
						hitFound = false;
						pressY = -1;
						pressX = -1;
						hitNode = null;
						selectedFileNode = null;
						pressedNode = null;
						moved = true;
					}
					lastX = dx;
					lastY = dy;
					// Each move goes to the scroller with flags 1 and the milliseconds since the
					// press as its index.
					Layout gp2 = new Layout();
					gp2.flags = 1;
					gp2.left = dx;
					gp2.top = dy;
					gp2.index = (int)(System.currentTimeMillis() - gestureStartTime);
					TT365.scroller.addPoint(gp2);
					screenActive = false;
				}
			}
		}
	}

	public String getSelectedPath()
	{
		return TreeNode.pathOf(selectedFileNode);
	}

	/**
	 * Ends a touch. A scroll ends by sending the scroller a final point with flags 2. A tap
	 * activates hitNode only when the release is still inside that row, a tap that toggled an
	 * expander just redraws, and a tap on empty space more than four line heights from the left
	 * opens the settings menu for kinds above 0.
	 */
	public void onRelease(int clickX, int clickY)
	{
		pointerDown = false;
		if (suppressTap)
		{
			suppressTap = false;
		}
		else if (popupMenu != null && popupMenu.dragging)
		{
			popupMenu.onRelease(clickX, clickY);
		}
		else
		{
			int prevPressX = pressX;
			int prevPressY = pressY;
			boolean wasHit = hitFound;
			pressX = -1;
			pressY = -1;
			lastX = -1;
			lastY = -1;
			boolean wasDragging = dragging;
			if (scrolling && dragging)
			{
				hitNode = null;
				scrolling = false;
				dragging = false;
				Layout gp = new Layout();
				gp.flags = 2;
				gp.left = clickX;
				gp.top = clickY;
				gp.index = (int)(System.currentTimeMillis() - gestureStartTime);
				TT365.scroller.addPoint(gp);
			}
			else
			{
				scrolling = false;
				dragging = false;
				if (hitNode != null)
				{
					TreeNode hit = hitNode;
					boolean validHit;
					if (clickY >= hit.y && clickY < hit.y + hit.height && clickX >= hit.x)
					{
						short hitX = hit.x;
						if (clickX < hit.width + hitX)
						{
							validHit = true;
						}
						else
						{
							validHit = false;
						}
					}
					else
					{
						validHit = false;
					}
					if (validHit)
					{
						activateNode(hitNode);
					}
				}
				else if (hitFound)
				{
					invalidateView();
				}
				else if (!dragging && clickX > ChatLayout.lineHeight * 4)
				{
					if (listKind > 0)
					{
						// Menu rows are two lines high, and the width is the widest label plus two
						// lines, at least 130. Example: lineHeight 20 and 4 labels give rows of
						// 40, a height of 165 and a menu top 33 above the tap.
						int itemHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
						popupMenu.setRowHeight(itemHeight);
						int menuHeight = itemHeight * popupMenu.labels.length + 5;
						Paint paint = ChatLayout.getPaintBelow1();
						int menuWidth = 130;
						for (int idx = 0; idx < popupMenu.labels.length; idx++)
						{
							int textW = ChatLayout.lineHeight * 2 + (int)paint.measureText(popupMenu.labels[idx]);
							if (menuWidth < textW)
							{
								menuWidth = textW;
							}
						}
						int menuX = clickX;
						int menuY = clickY - menuHeight / 5;
						// The menu is pushed left to fit, pinned to the viewport's left edge,
						// narrowed if still too wide, capped to the viewport height and moved up
						// so its bottom stays inside.
						if (menuX + menuWidth > viewport.left + viewport.width - 1)
						{
							menuX = viewport.left + viewport.width - 1 - menuWidth;
						}
						if (menuX < viewport.left)
						{
							menuX = viewport.left;
						}
						if (menuX + menuWidth > viewport.left + viewport.width)
						{
							menuWidth = viewport.left + viewport.width - menuX;
						}
						if (menuHeight > viewport.height)
						{
							menuHeight = viewport.height;
						}
						if (menuY < viewport.top)
						{
							menuY = viewport.top;
						}
						int menuTop = menuY + menuHeight > viewport.top + viewport.height ? viewport.top + viewport.height - menuHeight : menuY;
						popupMenu.setBounds(menuX, menuTop, menuWidth, menuHeight);
						popupMenu.dragging = true;
					}
					if (popupMenu != null)
					{
						popupMenu.redraw();
					}
				}
				hitFound = false;
			}
		}
	}

	/**
	 * Removes the selected row from its parent's children array and clears the selection, with
	 * nothing done on disk here. A node not found in its parent's array stays in place and stays
	 * selected.
	 */
	public void deleteSelected()
	{
		if (selectedFileNode != null)
		{
			TreeNode parent = selectedFileNode.parent;
			if (parent != null)
			{
				TreeNode[] siblings = parent.children;
				if (siblings != null && siblings.length > 0)
				{
					int selectedIndex = -1;
					for (int k = 0; k < siblings.length; k++)
					{
						if (siblings[k] == selectedFileNode)
						{
							selectedIndex = k;
							break;
						}
					}
					if (selectedIndex != -1)
					{
						TreeNode[] remaining = new TreeNode[siblings.length - 1];
						if (selectedIndex > 0)
						{
							System.arraycopy(siblings, 0, remaining, 0, selectedIndex);
						}
						if (selectedIndex < siblings.length - 1)
						{
							System.arraycopy(siblings, selectedIndex + 1, remaining, selectedIndex, siblings.length - 1 - selectedIndex);
						}
						parent.children = remaining;
						selectedFileNode = null;
					}
				}
			}
		}
	}

	/**
	 * Joins hierarchyStack with slashes, and since the first entry is a root's full path the
	 * result is absolute: /sd, DCIM, Camera gives /sd/DCIM/Camera. Without a stack it returns the
	 * external storage path, or /mnt/sdcard when there is none.
	 */
	public String getPath()
	{
		if (hierarchyStack != null && hierarchyStack.size() > 0)
		{
			StringBuffer sbuf2 = new StringBuffer();
			for (int q = 0; q < hierarchyStack.size(); q++)
			{
				String part = (String)hierarchyStack.get(q);
				if (q > 0)
				{
					sbuf2.append("/");
				}
				sbuf2.append(part);
			}
			return sbuf2.toString();
		}
		File exfile = Environment.getExternalStorageDirectory();
		return exfile == null ? "/mnt/sdcard" : exfile.getAbsolutePath();
	}

	/**
	 * Repaints the viewport at once when a surface exists and the main view's frameCounter has
	 * reached its minimum or maximum frame count. It locks the surface over the viewport and calls
	 * draw, or calls isReady2 instead while the counter is below 3. Failures are ignored, so a
	 * missed repaint waits for the next one.
	 */
	public void invalidateView()
	{
		try
		{
			if (TT365.surfaceView != null && (TT365.mainView.frameCounter >= TT365.mainView.maxFrames || TT365.mainView.frameCounter >= TT365.mainView.minFrames))
			{
				if (TT365.mainView.frameCounter < 3)
				{
					TT365.mainView.isReady2();
				}
				else
				{
					Canvas canvas = null;
					boolean locked = false;
					try
					{
						canvas = TT365.mainView.holder.lockCanvas(new Rect(viewport.left, viewport.top, viewport.left + viewport.width, viewport.top + viewport.height));
						if (canvas != null)
						{
							locked = true;
							draw(canvas);
						}
					}
					catch (Throwable ignore)
					{
					}
					if (locked)
					{
						try
						{
							TT365.mainView.holder.unlockCanvasAndPost(canvas);
						}
						catch (Throwable ignore)
						{
						}
					}
				}
			}
		}
		catch (Throwable ignore)
		{
		}
	}

	/**
	 * Saves the path to the selected node under this kind's file name, which the constructor reads
	 * back as hierarchyStack.
	 */
	public void saveSelection()
	{
		try
		{
			if (selectedFileNode != null)
			{
				ListFileStore.writeChain(selectedFileNode, "filetree2.ser" + listKind);
			}
		}
		catch (Throwable t1)
		{
			t1.printStackTrace();
		}
	}

	/**
	 * Removes the row of the last file handed to fileOpener.
	 */
	public void removeLastActedImage()
	{
		removeNode(lastActedImage);
	}

	/**
	 * Worker loop. Each pass loads every queued thumbnail, then frees the thumbnails under every
	 * queued collapsed folder, then waits on this object's monitor while both queues are empty.
	 * The emptiness check and the wait hold the same monitor that producers take to notify, so no
	 * notify falls between them.
	 */
	@Override
	public void run()
	{
		while (!stopped)
		{
			try
			{
				// load queued thumbnails
				while (true)
				{
					TreeNode target;
					synchronized (thumbnailQueue)
					{
						if (thumbnailQueue.size() <= 0)
						{
							break;
						}
						target = (TreeNode)thumbnailQueue.remove(0);
					}
					// A node loads once, because its image holder is set before loading.
					// Thumbnails are squares of max(lineHeight, 40): scaled images for kinds 0 and
					// 1 and video frames for kind 2.
					if (target != null && target.file != null && target.file.isFile() && target.hasThumbnail > 0 && target.image == null)
					{
						target.image = new BitmapHolder();
						int thumbSize;
						if (ChatLayout.lineHeight > 40)
						{
							thumbSize = ChatLayout.lineHeight;
						}
						else
						{
							thumbSize = 40;
						}
						if (listKind != 0 && listKind != 1)
						{
							if (listKind == 2)
							{
								BitmapHolder.loadVideoThumbnail(target.image, target.file.getAbsolutePath(), thumbSize, thumbSize, 1);
							}
						}
						else
						{
							BitmapHolder.loadScaled(target.image, target.file.getAbsolutePath(), thumbSize, thumbSize, 1);
						}
						// Only rows laid out on screen, which have a positive width, trigger a
						// redraw.
						if (target.width > 0)
						{
							invalidateView();
						}
					}
				}
			}
			catch (Throwable t1)
			{
				t1.printStackTrace();
			}
			try
			{
				// free thumbnails of collapsed directories
				while (true)
				{
					TreeNode collapsed;
					synchronized (rowUpdateQueue)
					{
						if (rowUpdateQueue.size() <= 0)
						{
							break;
						}
						collapsed = (TreeNode)rowUpdateQueue.remove(0);
					}
					// A folder re-expanded before the worker reached it keeps its thumbnails. For
					// one still collapsed, clearChildren runs in either case, and when it is the
					// current loadingItem that field is cleared first.
					if (collapsed != null && !collapsed.expanded)
					{
						boolean notLoadingItem;
						synchronized (this)
						{
							notLoadingItem = collapsed != loadingItem;
							// The collapsed node was claimed as loadingItem when queued; the
							// claim is released here and its thumbnails are freed.
							if (!notLoadingItem)
							{
								loadingItem = null;
								notLoadingItem = true;
							}
						}
						if (notLoadingItem)
						{
							clearChildren(collapsed);
						}
					}
				}
			}
			catch (Throwable ignore)
			{
			}
			try
			{
				synchronized (this)
				{
					if (thumbnailQueue.isEmpty() && rowUpdateQueue.isEmpty())
					{
						wait();
					}
				}
			}
			catch (Throwable ignore)
			{
			}
		}
	}
}
