package com.tt365.net;

import com.tt365.ChatHistory;
import com.tt365.ContactEntry;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.ImageException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 接收并处理收到的数据的线程。
 */
public final class ReceiveThread extends Thread {

	public long lastActiveTime = System.currentTimeMillis();

	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath += File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 把表情文件的信息打包成类型为49的数据发出去；本地已有该文件时，再附上它的最后修改时间、大小和内容。
	 */
	private static void sendFile(byte[] msgContent) throws ImageException {
		int[] strLength = new int[1];
		int offset = 0;
		String biaoq = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		byte flag = msgContent[offset];
		offset += 1;
		String name = "";
		if (flag == 1) {
			name = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
			offset += strLength[0];
		} else if (flag == 2) {
			name = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
			offset += strLength[0];
		}

		String renameFile = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);

		File file = new File(TT365.biaoqsDir, biaoq);

		byte[] fname = ByteCodec.encodeUtf8Prefixed(renameFile);
		byte[] biaoqname = ByteCodec.encodeUtf8Prefixed(name);
		byte[] currentName = ByteCodec.encodeUtf8Prefixed(TT365.currentName);// 当前用户名字
		byte[] temp = ByteCodec.encodeUtf8Prefixed(biaoq);// 表情名

		if (!file.exists() || !isInsideDir(new File(TT365.biaoqsDir, "."), file)) {// 本地没有该表情文件
			int len = fname.length + 1 + 1 + currentName.length + temp.length;
			if (flag == 1) {
				len += biaoqname.length;
			} else if (flag == 2) {
				len += biaoqname.length;
			}

			byte[] content = new byte[len];

			System.arraycopy(fname, 0, content, 0, fname.length);
			offset = fname.length + 0;

			content[offset] = 0;// 是否本地存在，0为不存在，1为存在。
			offset += 1;

			System.arraycopy(currentName, 0, content, offset, currentName.length);
			offset += currentName.length;

			content[offset] = flag;
			offset += 1;
			if (flag == 1) {
				System.arraycopy(biaoqname, 0, content, offset, biaoqname.length);
				offset += biaoqname.length;
			} else if (flag == 2) {
				System.arraycopy(biaoqname, 0, content, offset, biaoqname.length);
				offset += biaoqname.length;
			}

			System.arraycopy(temp, 0, content, offset, temp.length);// 表情名

			DataBlock db = new DataBlock();
			db.type = 49;
			db.data = content;

			ChatManager.sendMessage(db);
		} else {
			long time = file.lastModified();

			FileInputStream fis = null;
			int flen = (int) file.length();
			int len = fname.length + 1 + 1 + 12 + currentName.length + temp.length + flen;
			if (flag == 1) {
				len += biaoqname.length;
			} else if (flag == 2) {
				len += biaoqname.length;
			}
			byte[] content = new byte[len];

			System.arraycopy(fname, 0, content, 0, fname.length);
			offset = fname.length + 0;

			content[offset] = 1;// 是否本地存在，0为不存在，1为存在。
			offset += 1;

			System.arraycopy(currentName, 0, content, offset, currentName.length);
			offset += currentName.length;

			content[offset] = flag;
			offset += 1;
			if (flag == 1) {
				System.arraycopy(biaoqname, 0, content, offset, biaoqname.length);
				offset += biaoqname.length;
			} else if (flag == 2) {
				System.arraycopy(biaoqname, 0, content, offset, biaoqname.length);
				offset += biaoqname.length;
			}

			System.arraycopy(temp, 0, content, offset, temp.length);// 表情名
			offset += temp.length;

			byte[] ftime = ByteCodec.encodeLong(time);
			byte[] fleng = ByteCodec.encodeInt(flen);
			System.arraycopy(ftime, 0, content, offset, ftime.length);// 文件最后修改时间。
			offset += ftime.length;

			System.arraycopy(fleng, 0, content, offset, fleng.length);// 文件大小
			offset += fleng.length;

			try {
				fis = new FileInputStream(file);
				fis.read(content, offset, flen);// 文件内容
			} catch (Throwable t) {
			}
			FileUtil.syncAndClose(fis);

			DataBlock db = new DataBlock();
			db.type = 49;
			db.data = content;

			ChatManager.sendMessage(db);
		}
	}

	// 接收状态更新结果
	private static void handleStatusUpdate(byte[] msgContent) throws IOException {
		int offset = 0;
		ChatFrame chat = null;
		int[] strLength = new int[1];
		short cnt = ByteCodec.decodeShort(msgContent, offset);
		offset += 2;
		byte lov = msgContent[offset];
		offset += 1;
		byte tyt = msgContent[offset];
		offset += 1;// 聊天类型

		String uname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		TreeNode nd = null;
		String myname = "";
		if (tyt == 2) {
			myname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		}
		if (tyt == 0 || tyt == 2) {
			if (tyt == 0) {
				nd = TT365.instance.findItemInRoot(uname);
			} else {
				nd = TT365.instance.findNode(uname, myname);
			}
			chat = ChatManager.getChatFrame(nd, tyt, false);
		}

		if (chat == null) {
			return;
		}

		if (chat.leftPanel.updateStatus(cnt, lov)) {// 如果结果有状态改变
			if (chat.isReady()) {
				chat.leftPanel.refresh();
			}
		}

		if (nd.history.quota == 1) {
			ChatHistory.appendSayNo(uname, nd.id, nd.history, cnt, lov);
		}
	}

	// 拒绝添加好友请求，或者拒绝进入群
	private static void handleRequestRejected(byte[] msgContent) {
		byte tp = msgContent[0];

		int[] strLength = new int[1];
		String uname = ByteCodec.decodeUtf8Prefixed(msgContent, 1, strLength);

		if (tp == 39) {// 别人拒绝了自己的好友邀请
			TT365.mainView.showMessage("[" + uname + "]拒绝了您的添加好友邀请！", 0, null);
		} else if (tp == 77) {// 群主拒绝了申请
			TT365.mainView.showMessage("群主[" + uname + "]拒绝了您的申请！", 0, null);
		} else if (tp == 95 ||
				tp == 85) {
			TT365.mainView.showMessage( "[" + uname + "]拒绝了您的要求！",0,null);
		}
	}

	/**
	 * 接收一个用户的资料并加入列表。
	 */
	private static void handleGroupInfo(byte[] msgContent) {
		int[] strLength = new int[1];
		int offset = 0;

		String uname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		StatusInfo si = new StatusInfo();
		si.identity = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		si.parentId = ByteCodec.decodeShort(msgContent, offset);
		offset += 2;
		si.sex = msgContent[offset];
		offset += 1;
		si.provinceId = msgContent[offset];
		offset += 1;
		si.areaName = new String(msgContent, offset + 1, (int) msgContent[offset]);// 长度在前一个字节
		offset += msgContent[offset] + 1;
		si.signature = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		si.remark = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		si.addTime = ByteCodec.decodeLong(msgContent, offset);
		offset += 8;
		si.userNo = ByteCodec.decodeInt(msgContent, offset);

		TT365.instance.addItem(uname, si);
	}

	/**
	 * 收到被添加为好友的通知，记入待处理消息。
	 */
	private static void handleFriendAdded(byte[] msgContent) {
		ContactEntry data;

		int[] strLength = new int[1];
		int offset = 0;
		byte jdtp = msgContent[offset];// 交友类别
		offset += 1;
		String uname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		String myIdentity = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String skname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String uid = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);// 用户ID
		offset += strLength[0];
		String myMark = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		long time = ByteCodec.decodeLong(msgContent, offset);
		offset += 8;
		int id = ByteCodec.decodeInt(msgContent, offset);

		data = new ContactEntry(ContactEntry.TYPE_NOTICE, jdtp);
		data.senderName = uname;
		data.senderIdentity = myIdentity;
		data.defaultRemark = skname;
		data.userId = uid;
		data.remark = myMark;// 备注名
		data.time = time;
		data.userNo = id;

		TT365.enqueueOp(data);
		TT365.mainView.refresh();
		if(TT365.bkgRunning){
			TT365.showNotification("被添加", uname, "添加...");
		}
		if (ChatManager.canSend) {
			TreeNode myfriend = TT365.findItemInRoot(uname);
			if (myfriend == null) {
				myfriend = TT365.findItemInTree(uname);
			}
			if (myfriend == null) {
				myfriend = new TreeNode();
				myfriend.name = uname;
				myfriend.history = new ChatHistory();
			}
			TT365.playJoinSound(uname, myfriend.id,myfriend.history);
		}
	}

	/**
	 * 收到聊天组解散或成员离开的消息后，更新对应的聊天窗口。
	 */
	private static void handleChatGroupDissolved(byte[] msgContent) {
		int[] strLength = new int[1];
		int offset = 0;
		boolean removegroup = false;
		boolean removeitemmode = false;
		ChatFrame cf;

		String unm = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		String chatgp_1 = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];

		String chatgp_2 = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);

		String removeitem = "";

		// 当前用户是聊天组的一方时，按另一方查找窗口
		if (chatgp_1.equals(TT365.currentName)) {
			removeitemmode = true;
			removeitem = chatgp_2;
		} else if (chatgp_2.equals(TT365.currentName)) {
			removeitemmode = true;
			removeitem = chatgp_1;
		}
		// 离开的是聊天组的一方时，聊天组解散
		if (unm.equals(chatgp_1) || unm.equals(chatgp_2)) {
			removegroup = true;
		}
		if (removeitemmode) {
			TreeNode nd = TT365.instance.findItemInRoot(removeitem);
			if (nd == null) {
				nd = TT365.instance.findItemInTree(removeitem);
			}
			cf = ChatManager.getChatFrame(nd, (byte) 0, false);
		} else {
			cf = ChatManager.findPairFrame(chatgp_1, chatgp_2);
		}
		if (cf != null) {
			cf.removeContact(unm);
			if (cf.groupPanel != null)
				TT365.mainView.refresh();
			if (removegroup) {
				cf.dissolved = true;
				if (!removeitemmode) {
					ChatManager.removeChatFrame(chatgp_1, chatgp_2);
				}
				TT365.mainView.showMessage("本[" + chatgp_1 + "]---[" + chatgp_2 + "]聊天组已解散！您可以关掉窗口了。", 0, null);
			}
		}
	}

	private static void handleChatInvite(byte[] msgContent) {
		int[] strLength = new int[1];
		int offset = 0;
		String inviter = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String chatgp_1 = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String chatgp_2 = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		String uid = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		long lov = ByteCodec.decodeLong(msgContent, offset);
		ContactEntry data = new ContactEntry(ContactEntry.TYPE_PROMPT, (byte) 0x00);
		data.senderName = inviter;
		data.groupFirst = chatgp_1;
		data.groupSecond = chatgp_2;
		data.remark = uid;
		data.inviteTime = lov;
		TT365.enqueueOp(data);
		
		if(TT365.bkgRunning ){
			TT365.showNotification("被邀请聊天", inviter, "邀请你参加聊天组...");
		}
		TT365.mainView.refresh();
		if (ChatManager.canSend) {
			TreeNode myfriend = TT365.findItemInRoot(inviter);
			if (myfriend == null) {
				myfriend = TT365.findItemInTree(inviter);
			}
			if (myfriend == null) {
				myfriend = new TreeNode();
				myfriend.name = inviter;
				myfriend.history = new ChatHistory();
			}
			TT365.playJoinSound(inviter, myfriend.id,myfriend.history);
		}
	}

	/**
	 * 接收对方添加好友的请求。
	 */
	private static void handleFriendRequest(byte[] msgContent) throws ImageException {

		byte jdtp;

		String uname, skname, myIdentity;
		int myheadid, myid;
		String mysign;
		String contryp, areap;
		long mffs_day;
		int[] strLength = new int[1];
		int offset = 0;
		jdtp = msgContent[offset];
		offset += 1;
		uname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);// 对方用户名字
		offset += strLength[0];
		myIdentity = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		skname = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		myheadid = ByteCodec.decodeInt(msgContent, offset);
		offset += 4;
		myid = ByteCodec.decodeInt(msgContent, offset);
		offset += 4;
		mysign = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
		offset += strLength[0];
		// 省份与地区，各自前面一个字节是长度
		int qt1 = msgContent[offset];
		offset += 1;
		contryp = new String(msgContent, offset, qt1);
		offset += qt1;
		int qt2 = msgContent[offset];
		offset += 1;
		areap = new String(msgContent, offset, qt2);
		offset += qt2;
		mffs_day = ByteCodec.decodeLong(msgContent, offset);

		if (TT365.containsMember(uname, myIdentity)) { //符合条件时直接回复同意。
			byte[] trequest1 = ByteCodec.encodeUtf8Prefixed(uname);
			byte[] ttname1 = ByteCodec.encodeUtf8Prefixed(myIdentity);
			DataBlock dbb = new DataBlock();
			dbb.type = 42;
			dbb.data = new byte[trequest1.length + 1 + ttname1.length];
			dbb.data[0] = 39;
			System.arraycopy(trequest1, 0, dbb.data, 1,
					trequest1.length);
			System.arraycopy(ttname1, 0, dbb.data, 1
					+ trequest1.length, ttname1.length);
			ChatManager.sendMessage(dbb);
			return;
		}

		ContactEntry data = new ContactEntry(ContactEntry.TYPE_REQUEST,
				(byte) 0x00);
		data.requesterName = uname;
		data.requesterIdentity = myIdentity;
		data.remark = skname;
		data.friendType = jdtp;
		data.headId = myheadid;
		data.requesterNo = myid;
		data.signature = mysign;
		data.province = contryp;
		data.area = areap;
		data.time = mffs_day;
		TT365.enqueueOp(data);
		if(TT365.bkgRunning){
			TT365.showNotification("被添加", uname, "要添加你为好友...");
		}
		TT365.mainView.refresh();
		if (ChatManager.canSend) {
			TreeNode myfriend = TT365.findItemInRoot(uname);
			if (myfriend == null) {
				myfriend = TT365.findItemInTree(uname);
			}
			if (myfriend == null) {
				myfriend = new TreeNode();
				myfriend.name = uname;
				myfriend.history = new ChatHistory();
			}
			TT365.playJoinSound(uname, myfriend.id,myfriend.history);
		}
	}

	private static void handleDataBatch(byte[] msgContent) {
		System.out.println("TTPL, getWeiBoAgreeed!");
		byte diatype;
		long[][] uplen;
		long[][] downlen;

		String[] tltitles;
		String[][] ders1;
		int[] tlids;
		short[] ziders;
		short gpnum;
		int ii;
		int jj;
		int[] strLength = new int[1];
		int offset = 0;

		diatype = msgContent[offset];
		offset += 1;
		gpnum = ByteCodec.decodeShort(msgContent, offset);// 组的个数。
		offset += 2;

		tltitles = new String[gpnum];
		tlids = new int[gpnum];// 组的ID
		ziders = new short[gpnum];// 目录数量
		ders1 = new String[gpnum][];
		uplen = new long[gpnum][];
		downlen = new long[gpnum][];
		for (ii = 0; ii < gpnum; ii++) {
			tltitles[ii] = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
			offset += strLength[0];
			tlids[ii] = ByteCodec.decodeInt(msgContent, offset);
			offset += 4;
			ziders[ii] = ByteCodec.decodeShort(msgContent, offset);
			offset += 2;

			ders1[ii] = new String[ziders[ii]];
			uplen[ii] = new long[ziders[ii]];
			downlen[ii] = new long[ziders[ii]];

			for (jj = 0; jj < ziders[ii]; jj++) {
				ders1[ii][jj] = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
				offset += strLength[0];
				uplen[ii][jj] = ByteCodec.decodeLong(msgContent, offset);
				offset += 8;
				downlen[ii][jj] = ByteCodec.decodeLong(msgContent, offset);
				offset += 8;
			}

		}
		if (gpnum > 0) {
			WeiboPage page;
			if (diatype == 1) {
				page = TT365.weiboPage;
			} else {
				page = ChatManager.findWeiboPage(tltitles[0]);
			}
			if (page != null) {
				page.setGroupData(tltitles, tlids, ders1, uplen, downlen);
			}
		}
	}

	private static void parseDataBatch(byte[] msgContent) {
		System.out.println("TTPL, getWeiBoAgreeed!");
		byte diatype;
		long[][] uplen;
		long[][] downlen;

		String[] tltitles;
		String[][] ders1;
		int[] tlids;
		int[] tlnums;
		short[] ziders;
		short gpnum;
		int ii;
		int jj;
		int[] strLength = new int[1];
		int offset = 0;

		diatype = msgContent[offset];
		offset += 1;
		gpnum = ByteCodec.decodeShort(msgContent, offset);// 组的个数。
		offset += 2;
		System.out.println("diatype=" + diatype + ", gpnum=" + gpnum);

		tltitles = new String[gpnum];
		tlids = new int[gpnum];// 组的ID
		tlnums = new int[gpnum];
		ziders = new short[gpnum];// 目录数量
		ders1 = new String[gpnum][];
		uplen = new long[gpnum][];
		downlen = new long[gpnum][];
		for (ii = 0; ii < gpnum; ii++) {
			tltitles[ii] = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
			offset += strLength[0];
			tlids[ii] = ByteCodec.decodeInt(msgContent, offset);
			offset += 4;
			tlnums[ii] = ByteCodec.decodeInt(msgContent, offset);
			offset += 4;
			ziders[ii] = ByteCodec.decodeShort(msgContent, offset);
			offset += 2;

			ders1[ii] = new String[ziders[ii]];
			uplen[ii] = new long[ziders[ii]];
			downlen[ii] = new long[ziders[ii]];

			for (jj = 0; jj < ziders[ii]; jj++) {
				ders1[ii][jj] = ByteCodec.decodeUtf8Prefixed(msgContent, offset, strLength);
				offset += strLength[0];
				uplen[ii][jj] = ByteCodec.decodeLong(msgContent, offset);
				offset += 8;
				downlen[ii][jj] = ByteCodec.decodeLong(msgContent, offset);
				offset += 8;
			}

		}
	}
}
