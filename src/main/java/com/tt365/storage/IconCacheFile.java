/*
 * Keeps icon sizes in two files under TT365.dataDir2: an 8-byte settings file holding four shared
 * static sizes, and a record file with one record per tree node giving its level, type, name and
 * icon size. saveSettings and loadSettings move the static fields to and from disk. saveIconTree
 * writes the records, and findIconIndex scans them for the first one matching a node. iconSizeFor
 * works from memory only, taking a size from the node's level and parent and clamping it to a
 * range.
 */
package com.tt365.storage;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.net.GroupList;
import com.tt365.net.SearchPage;
import com.tt365.net.SearchResultPage;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

public final class IconCacheFile
{
   /**
    * Writes four 2-byte values: listIconSize, avatarSize, thumbSize, currentIndex. loadSettings
    * reads them at offsets 0, 2, 4, 6, so the order here must match.
    */
   public static void saveSettings()
   {
      java.io.FileOutputStream fos = null;
      try
      {
         java.io.File iconSizeSet = new java.io.File(TT365.dataDir2, "iconwOs.txt");
         // Deleting first drops any older content before the new values are written.
         if (iconSizeSet.exists()) iconSizeSet.delete();
         iconSizeSet.createNewFile();
         fos = new java.io.FileOutputStream(iconSizeSet);

         byte[] b_iconTopMargin_iconSize = ByteCodec.encodeShort(SearchPage.listIconSize);
         byte[] b_thumbOrBigThumb_iconSize = ByteCodec.encodeShort(SearchResultPage.avatarSize);
         byte[] b_textIconHeight_iconSize = ByteCodec.encodeShort(GroupList.thumbSize);
         byte[] b_iconWidth = ByteCodec.encodeShort(TT365.currentIndex);

         fos.write(b_iconTopMargin_iconSize);
         fos.write(b_thumbOrBigThumb_iconSize);
         fos.write(b_textIconHeight_iconSize);
         fos.write(b_iconWidth);

         fos.flush();
      }
      catch (Throwable tx) { /* ignored*/ }
      // Runs after the try whether the writes succeeded or threw, so the stream opened above is
      // closed on both paths; a swallowed error can leave a partial or empty file.
      FileUtil.syncAndClose(fos);
   }


   /**
    * Only the direct children of treeRoot at level 1 or 2 become records, and each level-2 child
    * is followed by records for all of its own children, whatever their level. Records sit back to
    * back with no count or header, so findIconIndex reads until the data runs out. A null root or
    * child array returns before the file is touched, leaving any old file in place.
    */
   public static void saveIconTree(TreeNode treeRoot)
   {
      java.io.FileOutputStream fos = null;
      try
      {
         if (treeRoot == null || treeRoot.children == null) return;
         java.io.File iconTree = new java.io.File(TT365.dataDir2, "iconws.txt");
         if (iconTree.exists()) iconTree.delete();
         iconTree.createNewFile();
         fos = new java.io.FileOutputStream(iconTree);
         // each record: level, type, name, icon size
         for (int i = 0; i < treeRoot.children.length; i++)
         {
            TreeNode node_1 = treeRoot.children[i];
            if (node_1 == null)continue;
            if (node_1.level == 1 || node_1.level == 2)
            {
               byte[] b_level_type = new byte[2];
               b_level_type[0] = node_1.level;
               b_level_type[1] = (byte)node_1.type;
               byte[] b_level_fileName_iconSizeB = (node_1.level == 1) ? ByteCodec.encodeUtf8Prefixed(node_1.name) : ByteCodec.encodeUtf8Prefixed(node_1.name);
               byte[] b_iconSize = ByteCodec.encodeShort(node_1.iconSize);
               fos.write(b_level_type);
               fos.write(b_level_fileName_iconSizeB);
               fos.write(b_iconSize);

            }
            if (node_1.level == 2 && node_1.children != null)
            {
               for (int j = 0; j < node_1.children.length; j++)
               {
                  TreeNode node_2 = node_1.children[j];
                  byte[] b_level_type_2 = new byte[2];
                  b_level_type_2[0] = node_2.level;
                  b_level_type_2[1] = (byte)node_2.type;
                  byte[] b_level_fileName_iconSize_2 = ByteCodec.encodeUtf8Prefixed(node_2.name);
                  byte[] b_iconSize_2 = ByteCodec.encodeShort(node_2.iconSize);
                  fos.write(b_level_type_2);
                  fos.write(b_level_fileName_iconSize_2);
                  fos.write(b_iconSize_2);
               }
            }
         }
      }
      catch (Throwable th) { th.printStackTrace(); }
      FileUtil.syncAndClose(fos);
   }


   /**
    * Reads at most the first 8 bytes and decodes them in the order saveSettings wrote them,
    * storing the values straight into the static fields. The result is -1 on every path, so
    * callers rely on the fields, not on the return value.
    */
   public static short loadSettings()
   {
      java.io.FileInputStream fis_setting = null;
      try
      {
         java.io.File iconSizeSet = new java.io.File(TT365.dataDir2, "iconwOs.txt");
         if (!iconSizeSet.exists()) return -1;
         int length = (int)iconSizeSet.length();
         // Caps the read at the 8 bytes saveSettings writes; any trailing bytes are ignored.
         if (length > 8) length = 8;
         byte[] temp = new byte[length];
         fis_setting = new java.io.FileInputStream(iconSizeSet);
         fis_setting.read(temp);
         SearchPage.listIconSize = ByteCodec.decodeShort(temp, 0);
         SearchResultPage.avatarSize = ByteCodec.decodeShort(temp, 2);
         GroupList.thumbSize = ByteCodec.decodeShort(temp, 4);
         TT365.currentIndex = ByteCodec.decodeShort(temp, 6);
      }
      catch (Throwable tx) { tx.printStackTrace(); }
      FileUtil.syncAndClose(fis_setting);
      return -1;
   }

   /**
    * Scans the records written by saveIconTree for one whose type, level and name match node_x,
    * and returns that record's 2-byte value. Returns -1 when the file is missing, no record
    * matches or the read fails.
    */
   public static short findIconIndex(TreeNode node_x)
   {
      java.io.FileInputStream fis_record = null;
      short iconIndex = -1;
      try
      {
         java.io.File iconIndexFile = new java.io.File(TT365.dataDir2, "iconws.txt");
         if (!iconIndexFile.exists()) return -1;
         int length = (int)iconIndexFile.length();
         // Only the first 10240 bytes are read, so records beyond that point are never found.
         if (length > 10240) length = 10240;
         byte[] record = new byte[length];
         fis_record = new java.io.FileInputStream(iconIndexFile);
         fis_record.read(record);
         int[] size = new int[1];
         // decodeUtf8Prefixed reports the bytes it used in size[0], so i lands on the 2-byte value
         // and then on the start of the next record.
         for (int i = 0; i < record.length; )
         {
            byte level = record[i++];
            byte type = record[i++];
            String name = ByteCodec.decodeUtf8Prefixed(record, i, size);
            i += size[0];
            iconIndex = ByteCodec.decodeShort(record, i);
            i += 2;
            if (type == node_x.type && level == node_x.level)
            {
               if ((level == 1 && name.equals(node_x.name)) || (level == 2 && name.equals(node_x.name)))
               {
                  break;
               }
            }
            // Reached only when the record did not match, so a loop that ends without a break
            // returns -1.
            iconIndex = -1;
         }
      }
      catch (Throwable tx) { tx.printStackTrace(); iconIndex = -1; }
      FileUtil.syncAndClose(fis_record);
      return iconIndex;
   }

   /**
    * Level-3 nodes take TT365.currentIndex unchanged. Other nodes start from the parent's
    * iconSize, or -1 at level 0 or with no parent. Any value below ChatLayout.lineHeight or above
    * twice TT365.sizeEm is then replaced by sizeEm. With sizeEm 20 and lineHeight 10, a parent
    * size of 30 is kept and 45 becomes 20.
    */
   public static int iconSizeFor(TreeNode node)
   {
      int iconSize = -1;
      if (node.level == 3)
      {
         iconSize = TT365.currentIndex;
      }
      else
      {
         if (node.level > 0 && node.parent != null) iconSize = node.parent.iconSize;
         if (iconSize < ChatLayout.lineHeight || iconSize > (TT365.sizeEm << 1)) iconSize = TT365.sizeEm;
      }
      return iconSize;
   }
}
