/*
 * Holds one entry of a displayed tree together with its children, parent, per-row geometry, chat
 * history, thumbnails and server details for room entries. Static helpers measure row heights.
 * measureSelf gives one row; measureTotal adds every expanded descendant; measureLast is the same
 * except the last child counts only its own row. updateCounts fills the online and total counters
 * from the children's history states. pickImage returns the largest loaded thumbnail, and
 * releaseImages and recycleChildren free thumbnail and cache images.
 */
package com.tt365;

import com.tt365.storage.IconCacheFile;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;

public final class TreeNode
{
	public static int TYPE_FOLDER = 0;
	public static int TYPE_FILE = 1;
	public static int TYPE_GROUP = 2;
	public static int TYPE_PLAYLIST = 3;
	public static int TYPE_SONG = 4;
	
	public String name = "";
	public String label = "";
	public byte flags = 0x00;
	public int count = 0;
	public boolean selected = false;
	public String key = "";
	public String sortName = null;
	public String title = "";
	public String signature = "";
	public long id = 0;
	/**
	 * -1 until updateCounts fills them for a node with a history.
	 */
	public int matchingChildren = -1, childCount = -1;
	public String filePath = "", url = null;
	public String pathSeparator = "/";
	public int type;
	public int index = 0;
	public TreeNode[] children = null;
	public short sortIndex = -1;
	public TreeNode parent = null;
	public String version = "1.00";
	public  BitmapHolder meta = null;
    public long size = 0;
    public int dataSize = 0;
    public boolean expanded = false;
	public short scoreA = 0, scoreB = 0, scoreC = 0, scoreD=0, scoreE=0, scoreF=0, scoreG=0;
    public byte kind = 0;
	public byte depth = 0, level = 0;
	public short order = -1;
	public boolean visible = true;
	public ChatHistory history = null;
	public FrameCursor thumbTiny = null, thumbSmall = null, thumbMedium = null, thumbLarge = null, thumbXLarge = null, thumbHuge = null;
	public FrameCursor cacheA = null, cacheB = null, cacheC = null, cacheD = null, cacheE = null, cacheF = null;
	public boolean cacheF_flag = false;
	// Row geometry of the last layout and draw: padX and depth pad the icon, editX/editY place the in-place editor.
	public short left = 0, top = 0, height = 0, totalWidth = 0, measuredWidth = 0, editX = 0, editY = 0, iconSize = 0;
	public byte padX = 0;
	// Contacts and groups: nodeType 1 is a friend group, 2 a chat group or its member; ggPid is the chat group id.
	public byte nodeType = 0;
	public int total = -1, capacity = 0;
	public String statusText = null, alias = null, ownerName = null, ggPid = null, address = null;
	public boolean showDetail = false, thumbPending = false;
	// Square entries (login levels 2-4): logo name and short name of a game, a room's detail, score and extra.
	public String logoName = null, shortName = null, detail = null, extra = null;
	public int score = 0;
	

	public static boolean hasChildren(TreeNode node)
	{
		// True only when the node is expanded and has at least one child slot.
		return node.expanded && (node.children != null && node.children.length > 0);
	}

	public static int measureSelf(TreeNode node)
	{
		int result = 0;
		if (node == null)
			result = 0;
		else
		{		
			// The default row is two text lines. Playlist rows at levels 1 and 2, song rows at
			// level 2, and every level-3 row use the icon size plus two pixels per depth step
			// instead.
			result = ChatLayout.lineHeight*2;
			if (node.level > 0)
			{
				if ((node.level==2 && (node.type == TreeNode.TYPE_PLAYLIST || node.type == TreeNode.TYPE_SONG)) || 
					(node.level==1 && node.type == TreeNode.TYPE_PLAYLIST))
					result = IconCacheFile.iconSizeFor(node) + node.depth*2;
				else if (node.level == 3)
					result = IconCacheFile.iconSizeFor(node) + node.depth*2;
			}
			
		}
		return result;
	}

	public static int measureTotal(TreeNode node)
	{
		int result = measureSelf(node);
		// Collapsed nodes contribute only their own row, and null child slots are skipped.
		if (node.children != null && node.expanded)
			for (int i=0;i<node.children.length;i++)
				if (node.children[i] != null)
					result += measureTotal(node.children[i]);
		return result;	
	}

	/**
	 *    Return the height of the node and its expanded children, where the
	 *  last child counts only its own row, not its descendants.
	 *  
	 */
	public static int measureLast(TreeNode node)
	{
		int result = measureSelf(node);
		if (node.children != null && node.children.length > 0 && node.expanded)
		{
			for (int i=0;i<node.children.length-1;i++)		
				if (node.children[i] != null)
					result += measureTotal(node.children[i]);
			// measureSelf returns 0 for null, so a null last slot adds nothing. Example: two
			// 40-pixel children, the second expanded over one 40-pixel grandchild, under a
			// 40-pixel parent give 120 here against 160 from measureTotal.
			result += measureSelf(node.children[node.children.length-1]);
		}
		return result;	
	}
	
	public static boolean firstChildIsFolder(TreeNode node)
	{
		// True only when the node itself is a folder with children and its first child is
		// expanded.
		return node != null && node.type == TYPE_FOLDER && node.children != null && node.children.length > 0 && node.children[0].expanded;
	}

	/**
	 *    Update the child counts of a node that has a history.
	 * 
	 */
	public static void updateCounts(TreeNode node)
	{
		if (node.history != null)
		{
			if (node.children != null)
			{
				node.childCount = node.children.length;
				int tempCount = 0;
				for (int i=0;i<node.children.length;i++)
				{
					// A child counts as online only when its history state is from 0 to 5; a child
					// without a history never counts.
					if (node.children[i].history != null && node.children[i].history.state >= 0 && node.children[i].history.state < 6)
						tempCount++;
				}
				node.matchingChildren = tempCount;
			}
			else
			{
				node.childCount= 0;
				node.matchingChildren = 0;
			}
			// count and total mirror matchingChildren and childCount, so a node without children
			// shows 0 of 0.
			node.count = node.matchingChildren; // what the row draws: [online/total], as TT365.rebuildTree sets them
			node.total = node.childCount;
		}
	}
	
	/**
	 * Frees images of the direct children only, not of the node itself or of deeper descendants.
	 */
	public static void recycleChildren(TreeNode node)
	{
        try
        {
        	if (node.children != null)
				for (int i=0;i<node.children.length;i++)
				{
					TreeNode element = node.children[i];
					if (element != null)
						releaseImages(element);
				}										
        }
        catch (Throwable t)
        {
        }
	}
	
    public static FrameCursor pickImage(TreeNode node)
    {
    	// Checks sizes from huge down to tiny and returns the first one loaded, or null when none
    	// are or the node is null.
    	FrameCursor image = null;
    	if (node != null)
			if (node.thumbHuge != null)
				image = node.thumbHuge;
			else if (node.thumbXLarge != null)
				image = node.thumbXLarge;
			else if (node.thumbLarge != null)
				image = node.thumbLarge;
			else if (node.thumbMedium != null)
				image = node.thumbMedium;
			else if (node.thumbSmall != null)
				image = node.thumbSmall;
			else if (node.thumbTiny != null)
				image = node.thumbTiny;
    	return image;
    }

    /**
     * Each field is cleared after its release, so pickImage returns null for a released node.
     */
    public static void releaseImages(TreeNode node)
    {
    	try
	    {
    		FrameCursor.release(node.thumbTiny);
			node.thumbTiny = null;
    		
	    	FrameCursor.release(node.thumbSmall);
			node.thumbSmall = null;
    		
	    	FrameCursor.release(node.thumbMedium);
			node.thumbMedium = null;
    		
	    	FrameCursor.release(node.thumbLarge);
			node.thumbLarge = null;
    		
	    	FrameCursor.release(node.thumbXLarge);
			node.thumbXLarge = null;
    		
	    	FrameCursor.release(node.thumbHuge);
			node.thumbHuge = null;
    		
	    	FrameCursor.release(node.cacheA);
			node.cacheA = null;
    		
	    	FrameCursor.release(node.cacheB);
			node.cacheB = null;
    		
	    	FrameCursor.release(node.cacheC);
			node.cacheC = null;
    		
	    	FrameCursor.release(node.cacheD);
			node.cacheD = null;
    		
	    	FrameCursor.release(node.cacheE);
			node.cacheE = null;
    		
	    	FrameCursor.release(node.cacheF);
			node.cacheF = null;
	    }
	    catch (Throwable t)
	    {
	    }
    }	

	// A room leaf's server, parsed from its detail "host:port/path" by TT365.openGame.
	public String host = null, path = "/";
	/**
	 * Stays 80 and host stays null until the detail string is parsed.
	 */
	public int port = 80;
}
