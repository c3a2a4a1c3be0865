/*
 * Saves and restores a two-level list of names for each folder key as myzu/<key>.txt under
 * TT365.appDir: a count, then for each top node its name, a child count and the child names. Only
 * names survive the round trip; loadZuList builds fresh TreeNode objects whose other fields keep
 * their defaults. Both methods must keep the same field order, since the reader walks the bytes
 * with one running offset.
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
 * Per-folder tree node list persistence (one .txt per folder in the "myzu" dir).
 *
 * File format (encoded via ByteCodec):
 *   short  nodeCount
 *   repeat nodeCount times:
 *     length-prefixed string  node.name (empty if null)
 *     short  childCount
 *     repeat childCount times:
 *       length-prefixed string  child.name (empty if null)
 */
public final class ZuStore {
    /**
     * Saves the folder tree ({@code nodes}) under "myzu/<folderPKey>.txt".
     */
    public static void saveZuList(TreeNode[] nodes, long folderPKey) {
        if (nodes != null) {
            try {
                File dirMyZu = new File(TT365.appDir, "myzu");
                if (!dirMyZu.exists()) {
                    dirMyZu.mkdir();
                }

                // Any earlier list for the same key is deleted and recreated, so a save replaces
                // it rather than merging.
                File file = new File(dirMyZu, folderPKey + ".txt");
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    out.write(ByteCodec.encodeUnsignedShort(nodes.length));
                    // Every element of nodes must be non-null; a null entry throws, which is
                    // caught and printed, leaving the file with only the nodes written before it.
                    for (int i = 0; i < nodes.length; i++) {
                        // A null name is replaced on the caller's own node object, not just in the
                        // written data.
                        if (nodes[i].name == null) {
                            nodes[i].name = "";
                        }
                        final byte[] lByte = ByteCodec.encodeUtf8Prefixed(nodes[i].name);
                        out.write(lByte);

                        int childCount = 0;
                        if (nodes[i].children != null) {
                            childCount = nodes[i].children.length;
                        }
                        out.write(ByteCodec.encodeUnsignedShort(childCount));
                        for (int j = 0; j < childCount; j++) {
                            String childName = "";
                            // A null child slot is written as an empty name, so the child count
                            // still matches the number of entries that follow.
                            if (nodes[i].children[j] != null) {
                                childName = nodes[i].children[j].name;
                            }
                            if (childName == null) {
                                childName = "";
                            }
                            out.write(ByteCodec.encodeUtf8Prefixed(childName));
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                FileUtil.syncAndClose(out);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the folder tree for {@code folderPKey} from "myzu/<folderPKey>.txt".
     */
    public static TreeNode[] loadZuList(long folderPKey) {
        // Starting from an empty array means a missing, empty or unreadable file yields zero nodes
        // rather than null.
        TreeNode[] result = new TreeNode[0];
        FileInputStream in = null;
        try {
            File dirMyZu = new File(TT365.appDir, "myzu");
            File file = new File(dirMyZu, "" + folderPKey + ".txt");
            if (file.exists()) {
                int len = (int) file.length();
                if (len <= 0) {
                    return result;
                }
                // At most 100 * 1024 = 102400 bytes are read; a 150000-byte file is cut to its
                // first 102400 bytes, while a 500-byte file gets a 500-byte buffer.
                int maxBytes = 100 * 1024; // 100K
                if (len <= maxBytes) {
                    maxBytes = len;
                }

                byte[] data = new byte[maxBytes];
                in = new FileInputStream(file);
                int count = 0;
                // A single read may return fewer bytes than asked, so the loop keeps reading until
                // end of stream or a full buffer.
                while (true) {
                    int read = in.read(data, count, maxBytes - count);
                    if (read < 0) {
                        break;
                    }
                    count += read;
                    if (maxBytes - count <= 0) {
                        break;
                    }
                }

                short nodeCount = ByteCodec.decodeShort(data, 0);
                int off = 2;
                // A negative decoded count is treated as 0, giving an empty array instead of a
                // NegativeArraySizeException.
                if (nodeCount < 0) {
                    nodeCount = 0;
                }
                // result is assigned before the nodes are filled, so if decoding fails midway the
                // caller gets an array whose later slots are null.
                result = new TreeNode[nodeCount];
                int[] read2 = new int[1];
                for (int i = 0; i < nodeCount; i++) {
                    result[i] = new TreeNode();
                    result[i].name = ByteCodec.decodeUtf8Prefixed(data, off, read2);
                    off += read2[0];

                    short childCount = ByteCodec.decodeShort(data, off);
                    off += 2;
                    if (childCount < 0) {
                        childCount = 0;
                    }
                    result[i].children = new TreeNode[childCount];
                    for (int j = 0; j < childCount; j++) {
                        result[i].children[j] = new TreeNode();
                        result[i].children[j].name = ByteCodec.decodeUtf8Prefixed(data, off, read2);
                        off += read2[0];
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        FileUtil.syncAndClose(in);
        return result;
    }
}
