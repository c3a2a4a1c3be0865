/*
 * Keeps two single-byte values per item, an icon type and an icon cover, each in its own small
 * file. The files sit in a folder under TT365.dataDir2 named by the number TT365.getItemPages
 * returns for the item. A number of 0 means no folder is used: reads return their default and
 * writes do nothing. Writing a negative value deletes the file, and the read then returns its
 * default again.
 */
package com.tt365.storage;

import com.tt365.TT365;

public final class MsgIconFile
{
    /**
     * Returns the first byte of the type file, or -1 when the folder or file is missing, the file
     * is empty or longer than 10 bytes, or an error occurs before the byte is read.
     */
    public static byte readMsgIconType(String toItem)
    {
        byte iconType = (byte)-1;
        try
        {
            long itemPages = TT365.getItemPages(toItem);
            if (itemPages == 0) return iconType;
            java.io.File dirFile = new java.io.File(TT365.dataDir2, itemPages + "");
            if (!dirFile.exists()) return iconType;
            java.io.File iconTypeFile = new java.io.File(dirFile, "msgicontype.txt");
            if (!iconTypeFile.exists()) return iconType;
            int fileLength = (int)iconTypeFile.length();
            // A valid file holds one byte; the 10-byte limit only rejects larger files, and extra
            // bytes up to that limit are ignored.
            if (fileLength <= 0 || fileLength > 10) return iconType;
            byte[] iconTypeB = new byte[1];
            java.io.FileInputStream fis_iconType = null;
            try
            {
                fis_iconType = new java.io.FileInputStream(iconTypeFile);
                fis_iconType.read(iconTypeB, 0, iconTypeB.length);
                iconType = iconTypeB[0];
            }
            catch (Throwable tx) { }
            com.tt365.util.FileUtil.syncAndClose(fis_iconType);
        }
        catch (Throwable tx)
        {
            tx.printStackTrace();
        }
        return iconType;
    }

    public static void writeMsgIconType(String toItem, byte iconType)
    {
        try
        {
            long itemPages = TT365.getItemPages(toItem);
            if (itemPages == 0) return;
            java.io.File dirFile = new java.io.File(TT365.dataDir2, itemPages + "");
            // The folder is created on first write; mkdir makes only this last level, so dataDir2
            // must already exist.
            if (!dirFile.exists()) dirFile.mkdir();
            java.io.File iconTypeFile = new java.io.File(dirFile, "msgicontype.txt");
            if (iconTypeFile.exists()) iconTypeFile.delete();
            // The old file is already gone here, so a negative type leaves no file and
            // readMsgIconType then returns -1.
            if (iconType < 0) return;
            iconTypeFile.createNewFile();
            byte[] iconTypeB = new byte[1];
            iconTypeB[0] = iconType;
            java.io.FileOutputStream fos_iconType = null;
            try
            {
                fos_iconType = new java.io.FileOutputStream(iconTypeFile);
                fos_iconType.write(iconTypeB);
                fos_iconType.flush();
            }
            catch (Throwable tx) { }
            com.tt365.util.FileUtil.syncAndClose(fos_iconType);
        }
        catch (Throwable xc) { }
    }

    /**
     * Uses the same checks as readMsgIconType, but the default is 0 and a read error gives -1, so
     * a caller can tell a missing value from a failed read.
     */
    public static byte readMsgIconCover(String toItem)
    {
        byte iconCover = (byte)0;
        try
        {
            long itemPages = TT365.getItemPages(toItem);
            if (itemPages == 0) return iconCover;
            java.io.File dirFile = new java.io.File(TT365.dataDir2, itemPages + "");
            if (!dirFile.exists()) return iconCover;
            java.io.File iconCoverFile = new java.io.File(dirFile, "msgiconcover.txt");
            if (!iconCoverFile.exists()) return iconCover;
            int fileLength = (int)iconCoverFile.length();
            if (fileLength <= 0 || fileLength > 10) return iconCover;
            byte[] iconCoverB = new byte[1];
            java.io.FileInputStream fis_iconCover = null;
            try
            {
                fis_iconCover = new java.io.FileInputStream(iconCoverFile);
                fis_iconCover.read(iconCoverB, 0, iconCoverB.length);
                iconCover = iconCoverB[0];
            }
            catch (Throwable tx) { iconCover = -1; }
            com.tt365.util.FileUtil.syncAndClose(fis_iconCover);
        }
        catch (Throwable tx)
        {
            iconCover = -1;
            tx.printStackTrace();
        }
        return iconCover;
    }

    public static void writeMsgIconCover(String toItem, byte iconCover)
    {
        try
        {
            long itemPages = TT365.getItemPages(toItem);
            if (itemPages == 0) return;
            java.io.File dirFile = new java.io.File(TT365.dataDir2, itemPages + "");
            if (!dirFile.exists()) dirFile.mkdir();
            java.io.File iconCoverFile = new java.io.File(dirFile, "msgiconcover.txt");
            if (iconCoverFile.exists()) iconCoverFile.delete();
            // A negative cover removes the stored value, and readMsgIconCover then returns 0.
            if (iconCover < 0) return;
            iconCoverFile.createNewFile();
            byte[] iconCoverB = new byte[1];
            iconCoverB[0] = iconCover;
            java.io.FileOutputStream fos_iconCover = null;
            try
            {
                fos_iconCover = new java.io.FileOutputStream(iconCoverFile);
                fos_iconCover.write(iconCoverB);
                fos_iconCover.flush();
            }
            catch (Throwable tx) { }
            com.tt365.util.FileUtil.syncAndClose(fos_iconCover);
        }
        catch (Throwable xc) { }
    }
}
