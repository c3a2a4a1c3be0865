/*
 * Sorts the children array of one tree node in place and then moves pinned children to fixed
 * positions. loadSortOrder reads the sort key and direction from a per-node two-byte file, and
 * reorderChildren applies them. Call it first, or the defaults of a name sort in ascending order
 * are used. compareNodes decides the order for quickSort. reorderChildren holds the node's monitor
 * while it reads and rewrites node.children, so other code that locks the node sees either the old
 * or the new order.
 */
package com.tt365;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public final class TreeSorter
{
	
	public TreeNode node = null;
	public TreeNode[] children = null;
	/**
	 * 2 sorts by history status and 3 by lastId; every other value sorts by name. 1000 makes
	 * quickSort use the ascending direction whatever ascending holds.
	 */
	public int sortKey = 0;
	public boolean ascending = true;
	
	public TreeSorter(TreeNode node)
	{
		super();
		this.node = node;
	}

	private int compareNodes(TreeNode a, TreeNode b)
	{
		int result = 0;
	   
		if (a == null)
			if (b == null)
				result = 0;
			else
				result = -1;
		else
			if (b == null)
				result = 1;
			else if (a.history == null && b.history == null)
				result = 0;
	        else if (a.history == null)
	        	result = -1;
	        else if (b.history == null)
	        	result = 1;
			else
			{
		    	int tempResult = 0;
		    	if (!(node.level==2 && node.type==TreeNode.TYPE_GROUP)) // level 2 group lists skip the state ordering
		    	{
		    		boolean aFlag = a.history.state >= 0 && a.history.state <= 5;
		    		boolean bFlag = b.history.state >= 0 && b.history.state <= 5;
		    		// The result is flipped with ascending and quickSort flips again when
		    		// descending. Online nodes (state 0-5) therefore come first in both
		    		// directions, e.g. descending gives +1, which the descending partition puts
		    		// first.
		    		if (aFlag && !bFlag)
		    		{
		    			if (ascending)
		    				tempResult = -1;
		    			else
		    				tempResult = 1;
		    			return tempResult;
		    		}
		    		else if (!aFlag && bFlag)
		    		{
		    			if (ascending)
		    				tempResult = 1;
		    			else
		    				tempResult = -1;
		    			return tempResult;
		    		}
		    	}
		    	
	            if (sortKey == 2)
	            {
	            	if (!(node.level==2 && node.type==TreeNode.TYPE_GROUP))
	            	{
	            		// Status difference gives the order, lower first when ascending; equal
	            		// status falls through to the name comparison.
	            		int tempResult2 = a.history.status - b.history.status;				
		            	if (tempResult2 != 0)
		            		return tempResult2; // equal status falls through to the name comparison
	            	}
	            }
	            else if (sortKey == 3)
	            {
	            	if (a.history.lastId < 0 && b.history.lastId < 0)
	            		return 0;
	            	else if (b.history.lastId < 0)
	            	{
	            		// As with the online rule, the double flip keeps nodes with a non-negative
	            		// lastId ahead of those with a negative one in either direction.
	            		if (ascending)
		    				tempResult = -1;
		    			else
		    				tempResult = 1;
		    			return tempResult;	            		
	            	}
	            	else if (a.history.lastId < 0)
	            	{
	            		if (ascending)
		    				tempResult = 1;
		    			else
		    				tempResult = -1;
		    			return tempResult;	            		
	            	}
	            	else if (a.history.lastId>b.history.lastId)
	            		return 1;
	            	else if (a.history.lastId<b.history.lastId)
	            		return -1;
	            	else
	            		return 0;	            	
	            }
		            
	            String a2 = null;
	            String b2 = null;
	            if (node.level==2 && node.type==TreeNode.TYPE_GROUP) 
	            {
	            	a2 = a.name;
	            	b2 = b.name;
	            }
	            else
	            {
	            	// An empty or null sortName falls back to the key; null names sort before
	            	// non-null ones.
	            	a2 = a.sortName;
	            	if (a2 == null || a2.equals(""))
	            		a2 = a.key;
	            	b2 = b.sortName;
	            	if (b2 == null || b2.equals(""))
	            		b2 = b.key;
	            }
	            
	            if (a2 == null && b2 == null)
	            	result = 0;
	            else if (a2 == null)
	            	result = -1;
	            else if (b2 == null)
	            	result = 1;
	            else
	            	result = a2.toLowerCase().compareTo(b2.toLowerCase());
			}
		
		return result;
	}

	private void quickSort(int beginning, int end)
	{
		// Hole-filling partition: the first element is the pivot, elements from the right and left
		// are moved into the hole alternately, and the pivot lands where i and j meet.
		while ( beginning < end )
		{  
  			TreeNode temp = children[beginning];
			int i = beginning, j = end;
			while ( i < j )
			{
				// For a descending sort the comparisons are reversed, so larger elements end up on
				// the left.
				if (ascending || sortKey == 1000)
				{
					while((i < j) && 
							(compareNodes(children[j], temp)>=0))
						j--;  
					children[i] = children[j];	
					
	  				while((i < j) && 
							(compareNodes(children[i], temp)<=0))
						i++;
					children[j] = children[i]; 
				}
				else
				{
					while((i < j) && 
							(compareNodes(children[j], temp)<=0))
						j--;  
					children[i] = children[j];	
					
	  				while((i < j) && 
							(compareNodes(children[i], temp)>=0))
						i++;
					children[j] = children[i]; 
				}
			}
			children[i] = temp;               
			quickSort(beginning,i-1);      // 递归调用   
			// The right part is handled by the outer loop rather than a second recursive call, so
			// only left parts add stack depth.
			beginning=i+1;
		}
	}
	
    public final void loadSortOrder()
    {
       	FileInputStream input = null;
    	try
    	{
    		File sortFile = null;
			// Level 1 nodes and level 2 nodes each have their own file named by id, and level 2
			// group lists share one file. Other levels keep the defaults.
			if (node.level == 1)
				sortFile = new File(TT365.dataDir2, "gp_"+node.id+".sort");
			else if (node.level == 2)
			{
		    	if (node.type == TreeNode.TYPE_GROUP)
		    		sortFile = new File(TT365.dataDir2, "ggroup.sort");
		    	else
					sortFile = new File(TT365.dataDir2, "ggp_"+node.id+".sort");
			}
			if (sortFile != null && sortFile.exists())
			{
				byte[] buf = new byte[2];
				input = new FileInputStream(sortFile);
				int size = input.read(buf,0,buf.length);
				// The first byte is the sort key, read as a signed byte, and a positive second
				// byte means ascending. A file shorter than two bytes leaves both fields
				// unchanged.
				if (size >= 2)
				{
					sortKey = buf[0];
					if (buf[1]>0)
						ascending = true;
					else
						ascending = false;
				}
			}
    	}
    	catch (Throwable t)
    	{
    	}
    	finally
    	{
    		try
    		{
    			input.close();
    		}
    		catch (Throwable t)
    		{
    		}
    	}    
    }
	
	public boolean reorderChildren()
	{
		// Returns false when there are fewer than two children or anything throws, and true
		// otherwise.
		boolean result = true;
		ArrayList<TreeNode> orderedChildren = null;
		try
		{
			synchronized (node)
			{
				if (node.children == null || node.children.length < 2)
					return false;
									
				for (int i=0;i<node.children.length;i++)					
				{
					// Collects children whose history has a lastSayNo other than -1; only those
					// with lastSayNo of 0 or more are moved later.
					if (node.children[i].history != null && node.children[i].history.lastSayNo != -1)
					{
						if (orderedChildren == null)
							orderedChildren = new ArrayList<TreeNode>();
						orderedChildren.add(node.children[i]);
					}
				}
				
                // Aliases the node's own array, so sorting rearranges node.children directly.
                children = node.children;
                quickSort(0, children.length-1);
                
                if (orderedChildren != null && orderedChildren.size() > 0)
                {
					int orderedCount = orderedChildren.size();
					TreeNode[] sortedChildren = new TreeNode[orderedCount];
					for (int i=0;i<orderedCount;i++)
						sortedChildren[i] = orderedChildren.get(i);
					
					// Orders the pinned children by lastSayNo, lowest first, so lower target
					// positions are placed first.
					for (int i=0;i<orderedCount;i++)
						for (int j=i+1;j<orderedCount;j++)
							if (sortedChildren[i].history.lastSayNo > sortedChildren[j].history.lastSayNo) 
							{
								TreeNode temp = sortedChildren[i];
								sortedChildren[i] = sortedChildren[j];
								sortedChildren[j] = temp;								
							}
					
					// Repeats up to one pass per pinned child, since moving one child can shift
					// another away from its slot; the loop stops early after a pass with no moves.
					for (int i=0;i<orderedCount;i++)
					{
						boolean anyChanges = false;
						for (int j=0;j<orderedCount;j++)
							if (sortedChildren[j].history.lastSayNo >= 0)
							{
								int newIndex = sortedChildren[j].history.lastSayNo;
								if (newIndex < 0)
									newIndex = 0;
								// Targets past the end go to the last slot, e.g. lastSayNo 9 among
								// 5 children becomes index 4.
								if (newIndex > children.length-1)
									newIndex = children.length-1;
								
    							int currentIndex = -1;							
								// Finds the child by key, not by reference; when no child has the
								// key, nothing is moved.
								for (int k=0;k<children.length;k++)
									if (sortedChildren[j].key.equals(children[k].key))
									{
										currentIndex = k;
										break;
									}

								if (currentIndex != -1 && newIndex != currentIndex)
								{
									TreeNode temp = children[currentIndex];
									children[currentIndex] = null;
									// Removes the child by shifting later ones left, then opens
									// its new slot by shifting right. Moving D from 3 to 1 in
									// [A,B,C,D] gives [A,B,C,null], then [A,B,B,C], then
									// [A,D,B,C].
									for (int k=currentIndex;k<children.length-1;k++)
										children[k] = children[k+1];
									for (int k=children.length-1;k>=newIndex+1;k--)
										children[k] = children[k-1];
									children[newIndex] = temp;
									anyChanges = true;
								}
							}
						if (!anyChanges)
							break;
					}
                }
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			result = false;
		}
		return result;
	}
	

}
