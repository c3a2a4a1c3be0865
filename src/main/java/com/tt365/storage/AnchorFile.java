/*
 * Reads a two-byte anchor value for a tree node and returns -1 whenever it cannot. The node's
 * folder is dataDir2/<id> for levels 0 and 1 and parentDataDir/<parentId>/<id> for deeper levels.
 * The file name comes from the page key of TT365.currentName.
 */
package com.tt365.storage;

import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * Reader of the per-node {@code <key>_anchor.txt} file.
 */
public final class AnchorFile {
	public static short readAnchor(TreeNode node) {
		short anchorValue = -1;
		try {
			File anchorShopDir;
			if(node.level <= 1) {
				if(node.id < 1) {
					return anchorValue;
				}
				anchorShopDir = new File(TT365.dataDir2, ""+node.id);
			}
			else {
				if(node.parent.id < 1) {
					return anchorValue;
				}
				File shopDir = new File(TT365.parentDataDir, ""+node.parent.id);
				if(!shopDir.exists()) {
					return anchorValue;
				}
				if(node.id < 1) {
					return anchorValue;
				}
				anchorShopDir = new File(shopDir, ""+node.id);
			}
			if(!anchorShopDir.exists()) {
				return anchorValue;
			}
			// A key of 0 means the current name has no page key, so no file name can be built.
			long lr = TT365.getItemPages(TT365.currentName);
			if(lr == 0L) {
				return anchorValue;
			}
			File f = new File(anchorShopDir, lr+"_anchor.txt");
			if(!f.exists()) {
				return anchorValue;
			}
			int length = (int)f.length();
			// At least two bytes are needed for decodeShort, and only the first two are decoded.
			if(length < 2 || length > 10) {
				return anchorValue;
			}
			byte[] b = new byte[length];
			FileInputStream fInputStream = null;
			try {
				fInputStream = new FileInputStream(f);
				fInputStream.read(b, 0, b.length);
				anchorValue = ByteCodec.decodeShort(b, 0);
			}
			catch(Throwable e) {
				
			}
			finally {
				FileUtil.syncAndClose(fInputStream);
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
		return anchorValue;
	}

}
