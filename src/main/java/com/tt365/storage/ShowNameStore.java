/*
 * Stores one trimmed text per tree node as a length-prefixed string in a file named
 * "<n>_showname.txt", where n is what TT365.getItemPages returns for TT365.currentName. Both
 * methods resolve the same directory from the node's level and ids. A name written by saveShowName
 * is found by getShowName only while that returned number is unchanged.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Per-node "show name" persistence, keyed by the current user.
 */
public final class ShowNameStore {
    /**
     * Returns the stored show name for the current user (TT365.currentName) in {@code node},
     * or null when none is recorded.
     */
    public static String getShowName(TreeNode node) {
        String name = null;
        try {
            File bv;
            // Nodes at level 1 or below live directly under TT365.dataDir2; deeper nodes live
            // under TT365.childNodeDir/<parent id>/<id>, e.g. level 2, id 7, parent id 3 resolves
            // to childNodeDir/3/7.
            if (node.level <= 1) {
                if (node.id < 1L) {
                    return null;
                }
                bv = new File(TT365.dataDir2, "" + node.id);
            } else {
                // For a node above level 1 the parent must be set; a null parent throws, which the
                // outer catch prints before null is returned.
                if (node.parent.id < 1L) {
                    return null;
                }
                File last = new File(TT365.childNodeDir, "" + node.parent.id);
                if (!last.exists()) {
                    return null;
                }
                if (node.id < 1L) {
                    return null;
                }
                bv = new File(last, "" + node.id);
            }
            if (bv.exists()) {
                final long maxNum = TT365.getItemPages(TT365.currentName);
                // A result of 0 means no file name can be formed, so no name is returned.
                if (maxNum == 0L) {
                    return null;
                }
                File f = new File(bv, maxNum + "_showname.txt");
                if (f.exists()) {
                    int len1 = (int) f.length();
                    // Only files of 2 to 1000 bytes are decoded; anything else yields null.
                    if (len1 >= 2 && len1 <= 1000) {
                        byte[] dt = new byte[len1];
                        FileInputStream fin = null;
                        try {
                            fin = new FileInputStream(f);
                            fin.read(dt, 0, dt.length);
                            name = ByteCodec.decodeUtf8Prefixed(dt, 0, new int[1]);
                        } catch (Throwable e) {
                        }
                        FileUtil.syncAndClose(fin);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Stores {@code infoName} as the show name for the current user (TT365.currentName) in {@code node}.
     */
    public static void saveShowName(TreeNode node, String infoName) {
        try {
            File bv;
            if (node.level <= 1) {
                if (node.id < 1L) {
                    return;
                }
                bv = new File(TT365.dataDir2, "" + node.id);
            } else {
                if (node.parent.id < 1L) {
                    return;
                }
                File last = new File(TT365.childNodeDir, "" + node.parent.id);
                if (!last.exists()) {
                    // mkdir creates only this last directory, so TT365.childNodeDir itself must
                    // already exist.
                    last.mkdir();
                }
                if (node.id < 1L) {
                    return;
                }
                bv = new File(last, "" + node.id);
            }
            if (!bv.exists()) {
                bv.mkdir();
            }

            final long maxNum = TT365.getItemPages(TT365.currentName);
            if (maxNum == 0L) {
                return;
            }
            File f = new File(bv, maxNum + "_showname.txt");
            // The old file is removed before the null and blank checks, so passing null or
            // whitespace clears the stored name instead of leaving it unchanged.
            if (f.exists()) {
                f.delete();
            }
            if (infoName == null) {
                return;
            }
            infoName = infoName.trim();
            if (infoName.equals("")) {
                return;
            }
            f.createNewFile();
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(f);
                fout.write(ByteCodec.encodeUtf8Prefixed(infoName));
                fout.flush();
            } catch (Throwable e) {
            }
            FileUtil.syncAndClose(fout);
        } catch (Throwable e) {
        }
    }
}
