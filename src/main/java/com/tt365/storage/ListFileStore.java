/*
 * Stores lists of names in files under TT365.dataDir2, each file being a 2-byte total byte length
 * followed by length-prefixed UTF-8 strings. readList turns such a file back into an ArrayList of
 * strings. writeChain builds the list from a tree node's ancestors and writePathChain from the
 * folders of a path, and both write the names root first.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.filetree.TreeNode;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

public final class ListFileStore
{
   /**
    * Returns null for a null name, a missing file, a file under 5 bytes or a stored length outside
    * 2..10240; otherwise it returns the decoded strings. An error part way through the loop still
    * returns the strings read so far, since the list exists before decoding starts.
    */
   public static java.util.ArrayList readList(String fileName)
   {
      if (fileName == null) return null;
      java.util.ArrayList sourceList = null;
      java.io.FileInputStream fis = null;
      try
      {
         java.io.File file = new java.io.File(TT365.dataDir2, fileName);
         if (file.exists() && file.length() >= 5)
         {
            fis = new java.io.FileInputStream(file);
            byte[] temp = new byte[2];
            fis.read(temp, 0, 2);
            int length = ByteCodec.decodeShort(temp, 0);
            if (length >= 2 && length <= 10240)
            {
               temp = new byte[length];
               fis.read(temp, 0, length);
               int[] size = new int[1];
               sourceList = new java.util.ArrayList();
               for (int i = 0; i < length; )
               {
                  String itemName = ByteCodec.decodeUtf8Prefixed(temp, i, size);
                  sourceList.add(itemName);
                  i += size[0];
                  // Stops on a zero or negative step, which would otherwise keep i in place and
                  // loop forever.
                  if (size[0] <= 0) break;
               }
            }
         }
      }
      catch (Throwable tx) { tx.printStackTrace(); }
      FileUtil.syncAndClose(fis);
      return sourceList;
   }


   /**
    * Writes the names of the ancestors of head (head itself is skipped), root first. When head
    * has no parent nothing is written and any existing file is left untouched.
    */
   public static void writeChain(TreeNode head, String fileName)
   {
      if (head == null || fileName == null) return;
      java.io.FileOutputStream fos = null;
      try
      {
         int length = 0;
         java.util.ArrayList chain = new java.util.ArrayList();
         TreeNode node = head.parent;
         while (node != null)
         {
            chain.add(node.name);
            node = node.parent;
         }
         int size = chain.size();
         if (size <= 0) return;
         byte[][] cache = new byte[size][];
         // Reverses the order. For head with parent a, grandparent b and root c the file holds c, b, a.
         int i = chain.size()-1;
         int j = 0;
         for (; i >= 0; i--, j++)
         {
            cache[j] = ByteCodec.encodeUtf8Prefixed((String)chain.get(i));
            length += cache[j].length;
         }
         // The summed byte count is cast to short to fill the 2-byte header that readList reads;
         // readList accepts only values up to 10240.
         byte[] listLength = ByteCodec.encodeShort((short)length);
         java.io.File logicFile = new java.io.File(TT365.dataDir2, fileName);
         if (!logicFile.exists()) logicFile.createNewFile();
         // Opening the stream truncates any existing file, so the old list is replaced rather than
         // appended to.
         fos = new java.io.FileOutputStream(logicFile);
         fos.write(listLength, 0, listLength.length);
         for (int x = 0; x < cache.length; x++)
         {
            fos.write(cache[x], 0, cache[x].length);
         }
         fos.flush();
      }
      catch (Throwable tx) { /*ignored*/ }
      FileUtil.syncAndClose(fos);
   }

   /**
    * Writes the folder names of path root first, dropping the last segment as the file name. For
    * a\b/c.txt the path becomes a/b/c.txt, then a/b, and the file holds a then b. A path with no
    * separator is written as a single entry holding the whole path.
    */
   public static void writePathChain(String path, String fileName)
   {
      if (path == null || fileName == null) return;
      java.io.FileOutputStream fos = null;
      try
      {
         int length = 0;
         java.util.ArrayList chain = new java.util.ArrayList();
         String temp = path.replace('\\', '/');
         int t = temp.lastIndexOf('/');
         if (t != -1) temp = temp.substring(0, t);
         int slashAt = temp.lastIndexOf('/');
         // Peels segments off the end, so chain holds them deepest first; the leftover head is
         // added after the loop, and the reversal below puts it first.
         while (slashAt != -1)
         {
            chain.add(temp.substring(slashAt+1));
            temp = temp.substring(0, slashAt);
            slashAt = temp.lastIndexOf('/');
         }
         chain.add(temp);
         int size = chain.size();
         if (size <= 0) return;
         byte[][] cache = new byte[size][];
         int i = chain.size()-1;
         int j = 0;
         for (; i >= 0; i--, j++)
         {
            cache[j] = ByteCodec.encodeUtf8Prefixed((String)chain.get(i));
            length += cache[j].length;
         }
         byte[] listLength = ByteCodec.encodeShort((short)length);
         java.io.File logicFile = new java.io.File(TT365.dataDir2, fileName);
         if (!logicFile.exists()) logicFile.createNewFile();
         fos = new java.io.FileOutputStream(logicFile);
         fos.write(listLength, 0, listLength.length);
         for (int x = 0; x < cache.length; x++)fos.write(cache[x], 0, cache[x].length);
         fos.flush();
      }
      catch (Throwable tx) { /*ignored*/ }
      FileUtil.syncAndClose(fos);
   }
}
