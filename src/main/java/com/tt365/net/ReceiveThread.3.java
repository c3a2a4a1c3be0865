package com.tt365.net;

import com.tt365.BackgroundThread;
import com.tt365.ChatHistory;
import com.tt365.ContactEntry;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.TreeNode;
import com.tt365.editor.EditorPanel;
import com.tt365.album.FolderItem;
import com.tt365.album.PhotoAlbumView;
import com.tt365.album.PhotoItem;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.EtagStore;
import com.tt365.storage.FidStore;
import com.tt365.storage.ThumbnailCache;
import com.tt365.storage.ZuStore;
import com.tt365.util.AnimatedImage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.DownloadEntry;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public final class ReceiveThread extends Thread {

    public ConnectionThread connection = null;

    public InputStream input = null;

    public boolean connected = false;

    public boolean cancelled = false;

    public byte[] buffer = new byte[10240];

    public int bufferLength = 0;

    public boolean errored = false;

    public DownloadEntry activeTransfer = null;

    public long lastActiveTime = System.currentTimeMillis();

    private void processBuffer() throws Exception {

        // 处理缓冲中的数据
        while (bufferLength > 0) {

            // 接收文件数据块
            if (activeTransfer != null) {

                int needed = (int) (activeTransfer.totalSize - activeTransfer.received);
                int toWrite = (needed > bufferLength) ? bufferLength : needed;

                activeTransfer.output.write(buffer, 0, toWrite);
                activeTransfer.received += toWrite;

                discardBytes(toWrite);

                // 计算百分比
                int percent = 0;
                if (TT365.timeFn > 0) {
                    if (activeTransfer.received >= activeTransfer.totalSize) {
                        percent = 100;
                    } else {
                        percent = (int) (activeTransfer.received * 100 / TT365.timeFn);
                        if (percent > 100) {
                            percent = 100;
                        }
                    }
                }
                TT365View.sendProgressBar2Pro(percent + "");

                // 文件接收完毕
                if (activeTransfer.received >= activeTransfer.totalSize) {

                    FileUtil.syncAndClose(activeTransfer.output);
                    activeTransfer.output = null;

                    if (activeTransfer.background) {

                        if (TT365.objectFc != null) {
                            try {
                                TT365.objectFc.flag = false;
                                TT365View.sendProgressBar2("Hide");
                                TT365View.sendProgressBar1("Hide");
                                TT365.objectFc.media.file = new File(activeTransfer.file.getAbsolutePath());
                                TT365.objectFc.close();
                            } catch (Throwable e) {
                            }
                            TT365.objectFc = null;
                        }

                        // 将视频文件复制到聊天记录的图片目录
                        if (TT365.objectFb != null) {
                            try {
                                ChatFrame chat = TT365.objectFb;
                                if (chat.session.history.quota == 1) {
                                    boolean grouped = false;
                                    String contact = chat.session.name;
                                    if (chat.chatType == 1) {
                                        grouped = true;
                                        contact = chat.session.groupId;
                                    }
                                    try {
                                        short curPageN = chat.session.history.pageIndex;
                                        File rootDir;
                                        if (grouped) {
                                            rootDir = new File(TT365.fileBV, chat.session.id + "");
                                        } else {
                                            rootDir = new File(TT365.dataDir2, chat.session.id + "");
                                        }
                                        File chatHisDir = new File(rootDir, "chatHis");
                                        File pageDir = new File(chatHisDir, "page" + curPageN);
                                        File imgsDir = new File(pageDir, "imgs");
                                        if (!imgsDir.exists()) {
                                            imgsDir.mkdirs();
                                        }

                                        String targetName = activeTransfer.file.getName();
                                        int index = targetName.lastIndexOf("_");
                                        if (index != -1) {
                                            targetName = targetName.substring(index + 1);
                                        }

                                        File toFile = new File(imgsDir, targetName);
                                        if (toFile.exists()) {
                                            toFile.delete();
                                        }
                                        if (!toFile.exists()) {
                                            toFile.createNewFile();
                                        }
                                        FileUtil.copyFile(activeTransfer.file, toFile);
                                    } catch (Throwable e) {
                                        TT365.mainView.showMessage("保存视频文件失败！原因：" + e.toString(), 0, null);
                                    }
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            TT365.objectFb = null;
                        }

                        activeTransfer = null;

                        continue;
                    }

                    // 添加文件到聊天窗口
                    TreeNode node = null;
                    ChatFrame chat = null;

                    if (activeTransfer.chatType == 0
                            || activeTransfer.chatType == 2) {
                        if (activeTransfer.chatType == 0) {
                            node = TT365.findItemInRoot(activeTransfer.peer);
                        } else {
                            node = TT365.findNode(activeTransfer.peer, activeTransfer.groupId);
                        }

                        chat = ChatManager.getChatFrame(node,
                                activeTransfer.chatType, false);
                    } else if (activeTransfer.chatType == 1) {
                        node = TT365.findItemInGroup(activeTransfer.groupId);
                        chat = ChatManager.getGroupChatFrame(node);
                    }
                    if (chat != null) {
                        chat.attachFile(activeTransfer.peer, activeTransfer.fileInfo, this);
                        if (!chat.isReady()) {
                            node.selected = true;

                            if (node.history.version > 0) {
                                ContactEntry op = new ContactEntry(
                                        ContactEntry.TYPE_CHAT, activeTransfer.chatType);
                                op.node = node;
                                TT365.enqueueOp(op);
                            }
                        } else {
                            if (chat.chatPanel.state == 1) {
                                chat.chatPanel.state = 0;
                            }
                        }
                    }
                    activeTransfer = null;
                    TT365.mainView.refresh();
                }
                continue;
            }

            // 读取消息ID
            byte id = buffer[0];

            if (id == (byte) -128) {
                discardBytes(1);
                Packet p = new Packet();
                p.type = 127;
                connection.enqueue(p);
                continue;
            }

            // 消息确认
            else if (id == (byte) 9) {
                if (bufferLength < 3) {
                    break;
                } else {
                    short clientId = readShortAt(1);
                    discardBytes(3);
                    synchronized (connection.sentMsgs) {
                        connection.backlogWarned = false;
                    }
                    connection.removeAcked(clientId);
                    continue;
                }
            }

            // 执行心跳
            else if (id == (byte) 8) {
                discardBytes(1);
                Packet p = new Packet();
                p.type = 9;
                p.data = ByteCodec.encodeShort(connection.clientId);
                connection.enqueue(p);
                continue;
            }

            // 读取消息内容
            if (3 <= bufferLength) {

                // 'J'、'3'、'T' 的长度为4字节，其余为2字节
                int length, len;
                if (id == 'J' || id == '3' || id == 'T') {

                    length = readLength(1);
                    len = 1 + 4;
                } else {

                    length = readShortAt(1);
                    len = 1 + 2;
                }

                if (length < 0 || length > 204800) {

                    System.out.println("???, 2, throw Exception, msgL=" + length);
                    throw new Exception("msgID=" + id + ", msgL=" + length);
                }

                if (len + length + 2 > bufferLength) {
                    break;
                }

                short msgID = readShortAt(len);
                len += 2;

                byte[] msg = new byte[length];
                System.arraycopy(buffer, len, msg, 0, length);
                len += length;

                discardBytes(len);

                synchronized (TT365.childLock) {
                    if (connection.failCount > 0) {
                        connection.failCount = 0;
                    }
                }

                if ((msgID != 1 && msgID <= connection.clientId)) {
                    continue;
                }

                if (connection.clientId != msgID) {
                    Packet p = new Packet();
                    p.type = 9;
                    p.data = ByteCodec.encodeShort(msgID);
                    connection.enqueue(p);
                }
                connection.clientId = msgID;

                if (id == '&') {
                    handleRecord(msg, msgID);
                }

                else if (id == 'z') {
                    handleStatusUpdate(msg);
                }

                // 设置聊天窗口状态
                else if (id == 'L') {
                    try {
                        int[] temp = new int[1];
                        String name = ByteCodec.decodeUtf8Prefixed(msg, 0, temp);

                        byte b = msg[0 + temp[0]];

                        TreeNode node = TT365.findItemInRoot(name);

                        ChatFrame chat = ChatManager.getChatFrame(node, 0, false);
                        if (chat != null) {
                            chat.chatPanel.state = b;
                            if (chat.isReady()) {
                                chat.chatPanel.refresh();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }

                // 读取登录验证返回码
                else if (id == (byte) 3) {

                    int[] temp = new int[1];
                    String nickname = ByteCodec.decodeUtf8Prefixed(msg, 0,
                            temp);
                    TT365.currentTitle = nickname;

                    ChatManager.statusCode = ChatManager.defaultStatus;
                    ChatManager.statusText = ChatManager.statusNames[ChatManager.statusCode];

                    TT365.mainView.rebuild();

                    TT365.clickState = 0;
                    errored = true;

                    connection.socket.setSoTimeout(180 * 1000);
                }

                // 读取联系人组
                else if (id == (byte) 10) {

                    // 从Disk中读取分组
                    String fid = FidStore.readFid(TT365.currentName);
                    TreeNode[] nodes = null;
                    nodes = ZuStore.loadZuList(fid);

                    // 初始化分组
                    FeedItem[] zus = null;
                    if (nodes == null || nodes.length <= 0) {
                        zus = new FeedItem[1];
                        zus[0] = new FeedItem();
                        zus[0].title = "我的好友";
                    } else {
                        zus = new FeedItem[nodes.length];
                        for (int i = 0; i < zus.length; i++) {
                            zus[i] = new FeedItem();
                            zus[i].title = nodes[i].name;
                        }
                    }

                    // 读取好友信息
                    short num = ByteCodec.decodeShort(msg, 4);
                    int pos = 4 + 2;
                    int[] temp = new int[1];

                    for (int i = 0; i < num; i++) {

                        ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                        pos += temp[0];

                        short subNum = ByteCodec.decodeShort(msg, pos);
                        pos += 2;

                        if (subNum > 0) {
                            StatusInfo[] sinfos = null;
                            sinfos = new StatusInfo[subNum];
                            for (int j = 0; j < subNum; j++) {

                                sinfos[j] = new StatusInfo();
                                sinfos[j].name = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                sinfos[j].faceId = ByteCodec.decodeShort(msg, pos);
                                pos += 2;

                                sinfos[j].flag = msg[pos];
                                pos++;

                                sinfos[j].state = msg[pos];
                                pos++;

                                byte b1 = msg[pos];
                                pos++;
                                sinfos[j].text = new String(msg, pos, b1);
                                pos += b1;

                                sinfos[j].title = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                sinfos[j].note = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                sinfos[j].time = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                sinfos[j].number = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                byte l1 = msg[pos];
                                pos++;
                                String lat = new String(msg, pos, l1);
                                pos += l1;

                                l1 = msg[pos];
                                pos++;
                                String lng = new String(msg, pos, l1);
                                pos += l1;

                                sinfos[j].updated = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                try {
                                    sinfos[j].latitude = Double.parseDouble(lat);
                                    sinfos[j].longitude = Double.parseDouble(lng);
                                } catch (Throwable e) {
                                    sinfos[j].latitude = -1;
                                    sinfos[j].longitude = -1;
                                }
                            }

                            // 在线的好友排在前面
                            for (int p1 = 0; p1 < sinfos.length; p1++) {
                                for (int p2 = p1 + 1; p2 < sinfos.length; p2++) {
                                    boolean v1 = false;
                                    boolean v2 = false;
                                    if (sinfos[p1].state >= '\000'
                                            && sinfos[p1].state < '\006') {
                                        v1 = true;
                                    }
                                    if (sinfos[p2].state >= '\000'
                                            && sinfos[p2].state < '\006') {
                                        v2 = true;
                                    }

                                    if (!v1 && v2) {
                                        StatusInfo tmp = sinfos[p1];
                                        sinfos[p1] = sinfos[p2];
                                        sinfos[p2] = tmp;
                                    }
                                }
                            }

                            for (int j = 0; j < sinfos.length; j++) {

                                // 分组序号
                                int zu = -1;

                                if (nodes != null) {
                                    for (int k = 0; k < nodes.length; k++) {
                                        if (nodes[k].children != null) {
                                            for (int l = 0; l < nodes[k].children.length; l++) {
                                                if (nodes[k].children[l].name.equals(sinfos[j].name)) {
                                                    zu = k;
                                                    break;
                                                }
                                            }
                                        }

                                        if (zu != -1) {
                                            break;
                                        }
                                    }
                                }

                                // 默认为第1分组
                                if (zu == -1) {
                                    zu = 0;
                                }

                                if (zus[zu].members == null) {
                                    zus[zu].members = new ArrayList<StatusInfo>();
                                }

                                zus[zu].members.add(sinfos[j]);
                            }
                        }
                    }

                    // 刷新分组的在线数量
                    for (int i = 0; i < zus.length; i++) {

                        int count = 0;
                        if (zus[i] != null && zus[i].members != null) {
                            for (int k = 0; k < zus[i].members.size(); k++) {
                                StatusInfo sinfo = null;
                                sinfo = (StatusInfo) zus[i].members.get(k);
                                if (sinfo != null && sinfo.state >= '\000'
                                        && sinfo.state < '\006') {
                                    count++;
                                }
                            }
                        }

                        if (zus[i] != null) {
                            zus[i].onlineCount = count;
                        }
                    }

                    TT365.rebuildTree(zus);

                    // 设置默认展开的分组
                    if (TT365.rootNode.children != null && TT365.rootNode.children.length > 0
                            && TT365.rootNode.children[0] != null) {
                        TT365.rootNode.children[0].expanded = true;
                        if (TT365.rootNode.children[0].children[0] != null) {
                            TT365.rootNode.children[0].children[0].expanded = true;
                        }

                    }

                    TT365.clickState = 0;
                    TT365.mainView.refresh();

                    // 保存到Disk
                    TT365.saveGroupFile(zus);
                }

                // 读取我的分组列表
                else if (id == (byte) 13) {

                    short num = 0;
                    try {
                        num = ByteCodec.decodeShort(msg, 0);

                        int pos = 2;
                        int[] temp = new int[1];

                        ArrayList<FeedItem> groups = new ArrayList<FeedItem>();

                        for (int i = 0; i < num; i++) {

                            FeedItem info = new FeedItem();
                            info.key = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            groups.add(info);
                        }

                        TT365.saveMyGGroup(groups);
                        TT365.rebuildMyGroups(groups);

                        TT365.hasValidThumb(TT365.selfNode);
                        TT365.allChildrenHaveThumbs(TT365.rootNode.children[0].children[0]);

                        if (num <= 0) {
                            ChatManager.resetConnection();
                        }

                        TT365.mainView.refresh();

                    } catch (Throwable e) {
                        System.out.println("ex2=" + e.toString());
                        e.printStackTrace();
                    }

                    ChatManager.loggedOut = false;

                    if (num <= 0) {
                        try {
                            if (!BackgroundThread.running) {
                                BackgroundThread bt = new BackgroundThread();
                                bt.start();
                            }
                        } catch (Throwable e) {
                        }
                    }

                }

                // 读取分组成员信息
                else if (id == (byte) 16) {

                    try {
                        int pos = 2;
                        int[] temp = new int[1];

                        short groupN = ByteCodec.decodeShort(msg, pos);
                        pos += 2;

                        String groupName = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                        pos += temp[0];

                        short num = ByteCodec.decodeShort(msg, pos);
                        pos += 2;

                        long update = ByteCodec.decodeLong(msg, pos);
                        pos += 8;

                        StatusInfo[] sinfos = new StatusInfo[num];

                        int online = 0;
                        for (int i = 0; i < num; i++) {

                            sinfos[i] = new StatusInfo();
                            sinfos[i].name = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            sinfos[i].faceId = ByteCodec.decodeShort(msg, pos);
                            pos += 2;

                            sinfos[i].flag = msg[pos];
                            pos++;

                            sinfos[i].state = msg[pos];
                            pos++;

                            byte b = msg[pos];
                            pos++;

                            sinfos[i].text = new String(msg, pos, b);
                            pos += b;

                            sinfos[i].title = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            sinfos[i].note = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            sinfos[i].time = ByteCodec.decodeLong(msg, pos);
                            pos += 8;

                            sinfos[i].number = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            b = msg[pos];
                            pos++;
                            String lat = new String(msg, pos, b);
                            pos += b;

                            b = msg[pos];
                            pos++;
                            String lng = new String(msg, pos, b);
                            pos += b;

                            sinfos[i].updated = ByteCodec.decodeLong(msg, pos);
                            pos += 8;

                            try {
                                sinfos[i].latitude = Double.parseDouble(lat);
                                sinfos[i].longitude = Double.parseDouble(lng);
                            } catch (Throwable e) {
                                sinfos[i].latitude = -1;
                                sinfos[i].longitude = -1;
                            }

                            if (sinfos[i].state >= '\000' && sinfos[i].state < '\006') {
                                online++;
                            }
                        }

                        TT365.updateChildren(groupN, sinfos, online);
                        TT365.saveGroupMembers(groupN, groupName, sinfos, update);

                        ChatManager.resetConnection();

                        TT365.mainView.refresh();

                    } catch (Throwable e) {
                        System.out.println("ex2=" + e.toString());
                        e.printStackTrace();
                    }

                    try {
                        if (!BackgroundThread.running) {
                            BackgroundThread bt = new BackgroundThread();
                            bt.start();
                        }
                    } catch (Throwable e) {
                    }
                }

                // 不让看
                else if (id == (byte) 111) {

                    int[] temp = new int[1];
                    int pos = 0;

                    short num = ByteCodec.decodeShort(msg, pos);
                    pos += 2;

                    System.out.println("GetMoDeny, num=" + num + ", bs.length=" + msg.length);

                    WeiboPage.clearDenyList();

                    if (num >= 0) {
                        for (int i = 0; i < num; i++) {
                            String name = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            byte chk = msg[pos];
                            pos++;

                            if (!name.equals(TT365.currentName)) {
                                WeiboPage.addDeny(name, chk);
                            }
                        }
                    }
                }

                // 读取朋友圈信息
                else if (id == (byte) 110) {

                    System.out.println("----It is GetMomentsed!");

                    int[] temp = new int[1];
                    int pos = 0;

                    byte type = msg[pos];
                    pos++;

                    byte ret = msg[pos];
                    pos++;

                    System.out
                            .println("type=" + type + ", ret=" + ret + ", bs.length=" + msg.length);

                    if (type == 0) {

                        if (ret == 1) {
                            String lastwhopub = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];

                            long lastpubtime = ByteCodec.decodeLong(msg, pos);
                            pos += 8;

                            short num = ByteCodec.decodeShort(msg, pos);
                            pos += 2;

                            System.out.println("num=" + num + ", lastwhopub=" + lastwhopub
                                    + ", lastpubtime=" + lastpubtime);

                            String[] nwwhopubs = new String[num];
                            long[] nwpubtimes = new long[num];
                            long[] nwfids = new long[num];
                            for (int i = 0; i < num; i++) {

                                nwwhopubs[i] = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                nwpubtimes[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                nwfids[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                System.out.println("nwwhopubs[" + i + "]=" + nwwhopubs[i]
                                        + ", nwpubtimes[" + i + "]=" + nwpubtimes[i] + ", nwfids["
                                        + i + "]=" + nwfids[i]);
                            }

                            if (num > 0) {

                                System.out.println("==================================");

                                BitmapHolder[] bimgs = new BitmapHolder[num];
                                int[] time = new int[num];
                                for (int i = 0; i < num; i++) {
                                    time[i] = 1000;

                                    TreeNode found = new TreeNode();
                                    found.history = new ChatHistory();
                                    found.name = nwwhopubs[i];
                                    found.id = nwfids[i];
                                    TT365.updateFriendField(found, TT365.currentIndex);

                                    FrameCursor iigrp = TreeNode.pickImage(found);
                                    System.out.println("IImageGroup.isNull(iigrp)="
                                            + FrameCursor.isEmpty(iigrp));
                                    if (!FrameCursor.isEmpty(iigrp)) {
                                        bimgs[i] = iigrp.frames.frames[0];

                                        for (int k = 1; k < iigrp.frames.frames.length; k++) {
                                            try {

                                                BitmapHolder.recycle(iigrp.frames.frames[k]);
                                            } catch (Throwable e) {
                                            } finally {

                                                iigrp.frames.frames[k] = null;
                                            }
                                        }
                                    } else {
                                        bimgs[i] = TT365.getDicon150();
                                    }
                                }

                                AnimatedImage bimgg0 = new AnimatedImage();
                                bimgg0.frames = bimgs;
                                bimgg0.delays = time;
                                bimgg0.width = TT365.currentIndex;
                                bimgg0.height = TT365.currentIndex;

                                if (TT365.objectFu != null) {

                                    FrameCursor.release(TT365.objectFu);
                                    TT365.objectFu = null;
                                }
                                TT365.objectFu = new FrameCursor(bimgg0);

                                TT365.fpText = nwwhopubs[0];
                                TT365.timeFq = nwpubtimes[0];

                                TT365.stringFs = lastwhopub;
                                TT365.timeFt = lastpubtime;
                            }
                        } else {
                            String why = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            System.out.println("0, ret=" + ret + ", why why="
                                    + why);
                        }
                    }

                    // 刷新朋友圈条目
                    else if (type == 1) {

                        if (ret == 1) {
                            long minpubtime = ByteCodec.decodeLong(msg, pos);
                            pos += 8;

                            int totalNum = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            int offset = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            int num = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            System.out.println("totalNum=" + totalNum + ", offset=" + offset
                                    + ", num=" + num + ", minpubtime=" + minpubtime);

                            int[] nos = new int[num];
                            int[] commentNums0 = new int[num];
                            int[] commentNums = new int[num];
                            int[] likeNums = new int[num];
                            short[] ppsTypes = new short[num];
                            long[] ppsFids = new long[num];
                            long[] ppsDates = new long[num];
                            String[] bywhos = new String[num];
                            long[] fids = new long[num];
                            for (int i = 0; i < num; i++) {

                                nos[i] = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                commentNums0[i] = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                commentNums[i] = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                likeNums[i] = ByteCodec.decodeInt(msg, pos);
                                pos += 4;

                                ppsTypes[i] = ByteCodec.decodeShort(msg, pos);
                                pos += 2;

                                ppsFids[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                ppsDates[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                bywhos[i] = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                                pos += temp[0];

                                fids[i] = ByteCodec.decodeLong(msg, pos);
                                pos += 8;

                                System.out.println("nos[" + i + "]=" + nos[i] + ", commentNums["
                                        + i + "]=" + commentNums[i]
                                        + ", bywhos[" + i + "]=" + bywhos[i] + ", fids[" + i + "]="
                                        + fids[i]);
                            }

                            // 朋友圈列表
                            if (totalNum != -1) {
                                TT365.objectFv.stats.count = totalNum;
                            }
                            TT365.objectFv.stats.time = minpubtime;
                            TT365.objectFv.updateList(offset, num, bywhos, fids, nos, commentNums0,
                                    commentNums, likeNums, ppsTypes, ppsFids, ppsDates);
                            TT365.objectFv.updateCache(offset, num, bywhos, fids, nos, commentNums0,
                                    commentNums, likeNums, ppsTypes, ppsFids, ppsDates);

                            TT365.timeFt = TT365.timeFq;

                            TT365.stringFs = TT365.fpText;

                            if (TT365.objectFu != null) {

                                FrameCursor.release(TT365.objectFu);
                                TT365.objectFu = null;
                            }
                        } else {
                            String why = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            System.out.println("1, ret=" + ret + ", why why="
                                    + why);
                        }

                    }
                }

                // 头像更新
                else if (id == (byte) '3') {

                    int pos = 0;
                    int[] temp = new int[1];

                    short width = ByteCodec.decodeShort(msg, pos);
                    pos += 2;

                    short height = ByteCodec.decodeShort(msg, pos);
                    pos += 2;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    if (width == 100 && height == 100 || width == 150 && height == 150) {
                        ThumbnailCache.save(TT365.portraitDir, who, msg, pos, msg.length - pos);
                        ThumbnailCache.invalidate(who);

                        ChatHistory history = ChatManager.findHistory(who);
                        if (history != null) {
                            EtagStore.put(who, history);
                        }

                        if (who.equals(TT365.currentName)) {
                            FrameCursor.release(TT365.selfPortrait);
                            TT365.selfPortrait = null;
                            if (!FrameCursor.isEmpty(EditorPanel.portrait)) {
                                EditorPanel.portrait.frames.persistent = true;
                                TT365.selfPortrait = EditorPanel.portrait;
                            }
                            TT365.selfNode.portraitLarge = null;
                            TT365.selfNode.portraitMedium = null;
                            TT365.selfNode.portraitSmall = null;
                            TT365.selfNode.portraitGray = null;
                            TT365.selfNode.portraitRound = null;
                            TT365.mainView.refresh();
                        } else {
                            TT365.refreshPortrait(who);
                        }
                    }
                }

                // 读取相册
                else if (id == (byte) 24) {
                    System.out.println("----It is GetPhotosed!");

                    int[] temp = new int[1];
                    int pos = 0;

                    byte ret = msg[pos];
                    pos++;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    PhotoAlbumView photos = ChatManager.getProfile(who);
                    if (photos != null) {
                        TT365.mainView.rebuild();
                    }

                    System.out.println("ret=" + ret + ", who=" + who);

                    if (ret == 1) {
                        long lastPubDate = ByteCodec.decodeLong(msg, pos);
                        pos += 8;

                        int filen = ByteCodec.decodeInt(msg, pos);
                        pos += 4;

                        int dirn = ByteCodec.decodeInt(msg, pos);
                        pos += 4;

                        ArrayList<PhotoItem> photoItems = new ArrayList<PhotoItem>();
                        ArrayList<FolderItem> albumLnks = new ArrayList<FolderItem>();

                        System.out.println("filen=" + filen + ", dirn=" + dirn);
                        for (int i = 0; i < filen; i++) {
                            PhotoItem item = new PhotoItem();
                            item.name = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];
                            item.time = ByteCodec.decodeLong(msg, pos);
                            pos += 8;
                            item.width = ByteCodec.decodeInt(msg, pos);
                            pos += 4;
                            item.height = ByteCodec.decodeInt(msg, pos);
                            pos += 4;
                            item.size = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            photoItems.add(item);
                        }
                        for (int i = 0; i < dirn; i++) {
                            FolderItem link = new FolderItem();
                            link.name = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];
                            link.title = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];
                            link.cover = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                            pos += temp[0];
                            link.count = ByteCodec.decodeInt(msg, pos);
                            pos += 4;

                            albumLnks.add(link);
                        }

                        if (photos != null) {
                            photos.setLastPubDate(lastPubDate);
                            photos.setPhotos(photoItems);
                            photos.folders = albumLnks;
                            photos.loaded = true;

                            TT365.mainView.refresh();

                            TT365.addRecentItem(who, lastPubDate);

                            FileOutputStream fos = null;
                            try {
                                // save photos file
                                File fileN = new File(TT365.dirPictures, lastPubDate + "");
                                if (!fileN.exists()) {
                                    fileN.mkdir();
                                }

                                if (photos.parentAlbum != null) {
                                    fileN = new File(fileN, photos.albumDir);
                                    if (!fileN.exists()) {
                                        fileN.mkdir();
                                    }
                                }

                                fileN = new File(fileN, "photos.list");
                                if (fileN.exists()) {
                                    fileN.delete();
                                }
                                fileN.createNewFile();

                                fos = new FileOutputStream(fileN);
                                fos.write(ByteCodec.encodeInt(filen));
                                fos.write(ByteCodec.encodeInt(dirn));
                                for (int i = 0; i < filen; i++) {
                                    PhotoItem item = photoItems.get(i);
                                    fos.write(ByteCodec.encodeUtf8Prefixed(item.name));
                                    fos.write(ByteCodec.encodeLong(item.time));
                                    fos.write(ByteCodec.encodeInt(item.width));
                                    fos.write(ByteCodec.encodeInt(item.height));
                                    fos.write(ByteCodec.encodeInt(item.size));
                                }
                                for (int i = 0; i < dirn; i++) {
                                    FolderItem link = albumLnks.get(i);
                                    fos.write(ByteCodec.encodeUtf8Prefixed(link.name));
                                    fos.write(ByteCodec.encodeUtf8Prefixed(link.title));
                                    fos.write(ByteCodec.encodeUtf8Prefixed(link.cover));
                                    fos.write(ByteCodec.encodeInt(link.count));
                                }
                                fos.flush();

                            } catch (Throwable e) {

                            } finally {

                                FileUtil.syncAndClose(fos);
                            }
                        }
                    } else {
                        ByteCodec.decodeUtf8Prefixed(msg, 1, new int[1]);
                    }
                }

                else if (id == (byte) 28) {
                    try {
                        handleUserInfo(msg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                else if (id == (byte) 'T') {
                    try {
                        handleCommand(msg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // 读取微博
                else if (id == (byte) 26) {

                    System.out.println("----It is GetWeiBoed!");
                    handleItemUpdate(msg);
                }

                // 微博点赞
                else if (id == (byte) 63) {

                    System.out.println("----It is GetWeiBoAgree!");
                    handleDataBatch(msg);
                }

                // 赞评论
                else if (id == (byte) 54) {

                    System.out.println("----It is GetWeiBoCommentAgree!");
                    parseDataBatch(msg);
                }

                // 微博评论
                else if (id == (byte) 61) {
                    System.out.println("----It is GetWeiBoCommented!");
                    handleGroupList(msg);
                }

                else if (id == (byte) 40) {
                    handleFriendRequest(msg);
                }

                else if (id == (byte) 96) {
                    handleFriendAdded(msg);
                }

                else if (id == (byte) 86) {
                    handleChatInvite(msg);
                }

                else if (id == (byte) 99) {
                    handleChatGroupDissolved(msg);
                }

                else if (id == (byte) 45) {
                    handleRequestRejected(msg);
                }

                else if (id == (byte) 46) {
                    handleGroupInfo(msg);
                }

                else if (id == (byte) 17) {

                    int pos = 0;
                    int[] temp = new int[1];

                    String id1 = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    byte flag = msg[pos];
                    pos++;

                    String info = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    String info2 = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    byte b1 = msg[pos];
                    pos++;
                    String extra1 = new String(msg, pos, b1);
                    pos += b1;

                    byte b2 = msg[pos];
                    pos++;
                    String extra2 = new String(msg, pos, b2);

                    TT365.updateFriendDetails(id1, flag, info, info2, extra1, extra2);
                }

                else if (id == (byte) 80) {

                    int[] temp = new int[1];
                    int pos = 0;

                    String name = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    TT365.removeEntry(name);
                }

                // 朋友状态
                else if (id == (byte) 58) {

                    int[] temp = new int[1];
                    int pos = 0;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    byte state = msg[pos];
                    pos++;

                    String statTxt = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);

                    if (state < 0 || state >= ChatManager.statusNames.length - 2) {
                        statTxt = "离线";
                    } else if (statTxt == null || statTxt.length() <= 0) {
                        statTxt = ChatManager.statusNames[state];
                    }

                    TreeNode node = TT365.findItemInRoot(who);
                    if (node != null && node.history != null) {

                        node.history.onlineState = state;
                        node.status = statTxt;
                        TT365.updateUnreadCount(node.parent);

                        if (TT365View.currentTab == 0) {
                            TT365.mainView.refresh();
                        }
                    }

                    try {
                        if (!who.equals(TT365.currentName)) {
                            ChatManager.doNothing();
                        }
                    } catch (Throwable e) {
                    }
                }

                // 朋友状态文本
                else if (id == (byte) 56) {

                    int[] temp = new int[1];
                    int pos = 0;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    String statTxt = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);

                    TreeNode node = TT365.findItemInRoot(who);
                    if (node != null && node.history != null) {

                        node.status = statTxt;

                        if (TT365View.currentTab == 0) {
                            TT365.mainView.refresh();
                        }
                    }
                }

                // 朋友extraInfo
                else if (id == (byte) '9') {

                    int[] temp = new int[1];
                    int pos = 0;

                    String who = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);
                    pos += temp[0];

                    String extraInfo = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);

                    TreeNode node = TT365.findItemInRoot(who);
                    if (node != null && node.history != null) {

                        node.extraInfo = extraInfo;

                        if (TT365View.currentTab == 0) {
                            TT365.mainView.refresh();
                        }
                    }
                }

                else if (id == (byte) 103) {
                    handleSessionOpen(msg, msgID);
                }

                else if (id == (byte) 7) {

                    int[] temp = new int[1];
                    int pos = 0;
                    String who2 = ByteCodec.decodeUtf8Prefixed(msg, pos, temp);

                    TT365.markEntryFailed(who2);
                }

                else if (id == (byte) 48) {
                    sendFile(msg);
                }

                else if (id == (byte) 49) {
                    handleFileChunk(msg);
                }

                else if (id == (byte) 60) {
                    handleFileStart(msg);
                }

                else if (id == (byte) 'l') {
                    handleFileOpen(msg);
                }

                else if (id == (byte) 65) {

                    handleIncoming(id, msg);
                }

                else if (id == (byte) 64) {

                    handleIncoming(id, msg);
                }

                else if (id == (byte) 68) {

                    handleSetTime(msg);
                }

                else if (id == (byte) 69) {

                    handleAck(msg);
                }

                // 读取注销返回码
                else if (id == '{') {

                    ChatManager.loggedOut = true;
                    connected = true;

                    if (ChatManager.connection != null) {

                        ChatManager.connection.stopped = true;
                        ChatManager.connection.cancel();
                        ChatManager.connection.wakeUp();

                        TT365.clickState = 0;

                        ChatManager.connection = null;
                    }
                }

                else if (id == (byte) '}') {
                    handleSubscribe(msg);
                }

                else if (id == (byte) 'H') {
                    handleDetailList(msg);
                }

                else if (id == (byte) 'X') {
                    handleItemList(msg);
                }

                else if (id == (byte) 'N') {

                    notifyMessage(msg);
                }

                else if (id == (byte) '\\') {
                    updateContactText(msg);
                }

                else if (id == (byte) 'Y') {
                    handleStatusNotice(msg);
                }

                else if (id == 'Z') {
                    handleOpenClose(msg);
                }

                else if (id == '^') {
                    handleSession(msg);
                }

                else if (id == (byte) 'a') {

                    handleMessage(msg);
                }

                // 已从另一个客户端登录，被迫下线
                else if (id == (byte) 5) {

                    boolean isOffline = true;
                    if (isOffline && connected) {
                        isOffline = false;
                    }

                    try {
                        if (ChatManager.connection != null) {

                            ChatManager.connection.stopped = true;
                            ChatManager.connection.cancel();
                            ChatManager.connection = null;
                        }
                    } catch (Throwable e) {
                    }

                    if (isOffline) {
                        try {
                            ChatManager.statusCode = (byte) (ChatManager.statusNames.length - 1);
                            ChatManager.statusText = TT365.resources.getString("offlined");

                            if (TT365View.currentTab == 0) {
                                TT365.mainView.refresh();
                            }
                        } catch (Throwable e) {
                        }

                        TT365.mainView.showMessage("断线！你已从另外一个客户端登录了。", 0, null);
                    }
                }

                else {
                    System.out.println("----What is this? msgID=" + id);
                }

            } else {
                break;
            }
        }
    }
}
