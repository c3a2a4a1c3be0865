/*
 * Pins the active tree item to a fixed position among its siblings, using the number typed into
 * the dialog. The number must be at least 1, at most the sibling count, and not already taken by
 * another sibling; it is stored zero-based in history.lastSayNo. Any invalid or empty entry shows
 * a message and sets lastSayNo to -1, which unpins the item. When the value changes, the parent's
 * children are re-sorted with TreeSorter, the view is redrawn, and the slot is written to an
 * anchor file in the item's data folder, or that file is deleted when the item is unpinned.
 */
package com.tt365;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

final class FixedPositionListener implements DialogInterface.OnClickListener {

  private final View dialogView;
  final TT365View view;

  FixedPositionListener(TT365View view, View dialogView)
  {
    this.view = view;
    this.dialogView = dialogView;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    EditText editSlot = (EditText)this.dialogView.findViewById(R.id.pos_et);
    try
    {
      String strSlot = editSlot.getText().toString();
      if (strSlot != null) {
        strSlot = strSlot.trim();
      }
      
      // The dialog is closed before validation, so each error shows as a new message dialog.
      dialog.dismiss();
      boolean isDone = false;
      int parsedSlot = -1;
      // The previous slot is saved so the code can skip re-sorting and saving when nothing
      // changed.
      short oldSlot = BackgroundScreen.activeItem.history.lastSayNo;
      if ((strSlot == null) || (strSlot.equals("")))
      {
        TT365.mainView.showDialog("未填写位置号，不固定位置！", 0, null);
        BackgroundScreen.activeItem.history.lastSayNo = -1;
        isDone = true;
      }
      else if (strSlot.length() > 10)
      {
        TT365.mainView.showDialog("无效！位置号太长。不固定位置！", 0, null);
        BackgroundScreen.activeItem.history.lastSayNo = -1;
        isDone = true;
      }
      if (!isDone)
      {
        try {
          parsedSlot = Integer.parseInt(strSlot);
        } catch (Throwable t) {
          TT365.mainView.showDialog("无效！位置号必是数字。不固定位置！", 0, null);
          BackgroundScreen.activeItem.history.lastSayNo = -1;
          isDone = true;
        }
      }
      if ((!isDone) && parsedSlot <= 0)
      {
        TT365.mainView.showDialog("无效！位置号最小是1。不固定位置！", 0, null);
        BackgroundScreen.activeItem.history.lastSayNo = -1;
        isDone = true;
      }
      else 
      	if (!isDone)
      	{
      	  int childCount;
	      // The sibling array is read under the parent's lock, both for the count here and for the
	      // scan below.
	      synchronized(BackgroundScreen.activeItem.parent) {
     		  childCount = BackgroundScreen.activeItem.parent.children.length;
     	  }
     	  if (parsedSlot > childCount)
	      {
	          TT365.mainView.showDialog("无效！位置号最大只能是" + childCount + "。不固定位置！", 0, null);
	        BackgroundScreen.activeItem.history.lastSayNo = -1;
	        isDone = true;
	      }
     	  else
	      {
    		  // 查找已固定在该位置的其他用户
    		  String strName = null;
    		  synchronized (BackgroundScreen.activeItem.parent) {
	    		  for (int i = 0; i < BackgroundScreen.activeItem.parent.children.length; i++) {
	    			  TreeNode child = BackgroundScreen.activeItem.parent.children[i];
	    			  // Stored slots are zero-based, so an entry of 3 matches a sibling whose
	    			  // lastSayNo is 2; the active item itself is skipped, so re-entering its own
	    			  // slot is allowed.
	    			  if ((child.history.lastSayNo == parsedSlot - 1) 
	    					  && (BackgroundScreen.activeItem != BackgroundScreen.activeItem.parent.children[i])) {
	    				  strName = BackgroundScreen.activeItem.parent.children[i].name;
	    				  if ((strName == null) || (strName.equals(""))) {
	    					  strName = BackgroundScreen.activeItem.parent.children[i].name;
	    				  }
	    				  break;
	    			  }
	    		  }
    		  }
	    	  if (strName != null)
	          {
	              TT365.mainView.showDialog("无效！已有用户[" + strName + "]固定在第" + parsedSlot + "的位置。不固定位置！", 0, null);
	              BackgroundScreen.activeItem.history.lastSayNo = -1;
	            isDone = true;
	          } else {
	        	  // For example, an entry of 1 stores 0, the first position.
	        	  BackgroundScreen.activeItem.history.lastSayNo = ((short)(parsedSlot - 1));
	          }
	      }
      }
      // Nothing more is done when the slot is unchanged; an error unfixes the item like a change.
      if (oldSlot == BackgroundScreen.activeItem.history.lastSayNo)
        return;
      // The parent's children are re-sorted so the new or removed pin takes effect; sorting errors
      // are only printed, and the redraw and save still follow.
      TreeSorter sorter = new TreeSorter(BackgroundScreen.activeItem.parent);
      try {
          sorter.loadSortOrder();
          sorter.reorderChildren();
      } catch (Throwable t) {
          t.printStackTrace();
      }
      
      TT365.mainView.isReady2();
      TreeNode item = BackgroundScreen.activeItem;
      short slot = BackgroundScreen.activeItem.history.lastSayNo;
      try
      {
	      File dirFile = null;
	      // Top-level items, with level 1 or less, save under contactDataDir/id; deeper items save
	      // under groupDataDir/parentId/id. An id below 1 means nothing is saved.
	      if (item.level <= 1)
		  {
			  if (item.id < 1L)
				  return;
			  dirFile = new File(TT365.contactDataDir, String.valueOf(item.id));
		  }
		  else
		  {
			  if (item.parent.id < 1L)
				  return;
			  File groupDir = new File(TT365.groupDataDir, String.valueOf(item.parent.id));
			  if (!groupDir.exists())
				  groupDir.mkdir();
			  if (item.id < 1L)
				  return;
			  dirFile = new File(groupDir, String.valueOf(item.id));
		  }
		  if (!dirFile.exists())
			  dirFile.mkdir(); // the contact's folder, as the display name's save makes it
	      // The anchor file name starts with the page count for TT365.currentName, and a count of
	      // 0 skips saving.
	      long itemPages = TT365.getItemPages(TT365.currentName);
	      if (itemPages == 0L) {
	        return;
	      }
	      // 固定位置号保存在锚点文件中，未固定则删除该文件
	      File anchorFile = new File(dirFile, itemPages + "_anchor.txt");
		  if (anchorFile.exists()) {
		     anchorFile.delete();
		  }
		  // The old file is always deleted first, and a new one is written only when the item is
		  // pinned, so a slot of -1 leaves no file.
		  if (slot >= 0) {
	      anchorFile.createNewFile();
	      FileOutputStream out = null;
	      try
	      {
	        out = new FileOutputStream(anchorFile);
	      } catch (Throwable t) {
	      }
	      if (out != null) {
		      try
		      {
		        // The zero-based slot is written as the bytes of ByteCodec.encodeShort.
		        out.write(ByteCodec.encodeShort(slot));
		        out.flush();
		      } catch (Throwable t) {
		      }
	      }
	      FileUtil.syncAndClose(out);
		  }
      }
      catch (Throwable t) {
      }
    }
    catch (Throwable t) {
    	return;
    }
  }
}
